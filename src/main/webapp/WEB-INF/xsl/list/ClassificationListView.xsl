<?xml version="1.0" encoding="UTF-8"?>
<!-- The file plan folders a record is filed in (SelectedClassificationListView): listed as the selectable list lists folders. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="/WEB-INF/xsl/list/WcmSelectableListView.xsl"/>
</xsl:stylesheet>
