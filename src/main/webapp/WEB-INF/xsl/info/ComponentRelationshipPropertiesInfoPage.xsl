<?xml version="1.0" encoding="UTF-8"?>
<!-- The properties of a child document's component relationship (ComponentRelationshipPropertiesInfoPage): shown as the properties page shows an object's. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="/WEB-INF/xsl/info/WcmPropertiesInfoPage.xsl"/>
</xsl:stylesheet>
