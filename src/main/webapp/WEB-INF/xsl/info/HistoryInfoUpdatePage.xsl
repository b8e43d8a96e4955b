<?xml version="1.0" encoding="UTF-8"?>
<!-- The properties an update event changed, with their values then (ModifiedPropertiesInfoPage,
     HistoryInfoUpdatePage): listed as the general properties page lists properties. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="/WEB-INF/xsl/info/WcmGeneralPropsInfoPage.xsl"/>
</xsl:stylesheet>
