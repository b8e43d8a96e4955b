<?xml version="1.0" encoding="UTF-8"?>
<!-- The versions of a workflow definition to pick from (the entry template designer's workflow step): listed as the selectable list lists objects, each name a select link. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="/WEB-INF/xsl/list/WcmSelectableListView.xsl"/>
</xsl:stylesheet>
