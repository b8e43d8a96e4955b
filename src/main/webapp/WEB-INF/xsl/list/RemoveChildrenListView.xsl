<?xml version="1.0" encoding="UTF-8"?>
<!-- The child documents checked for removal (RemoveChildrenOperation's list): listed as the child documents are. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="/WEB-INF/xsl/list/ChildDocumentsListView.xsl"/>
  <!-- the ids of the checked rows, separated by spaces -->
  <xsl:param name="selectedItems" select="''"/>
  <xsl:variable name="items" select="/*[local-name()='response']/*[local-name()='objectset']/*[contains(concat(' ', $selectedItems, ' '), concat(' ', *[local-name()='id'], ' '))]"/>
</xsl:stylesheet>
