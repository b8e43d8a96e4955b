<?xml version="1.0" encoding="UTF-8"?>
<!-- The child documents of a compound document (ChildDocumentsListView): listed as the selectable list lists objects,
     each check box valued id:index, the child's place on the page, as its multi-select menu reads it. A row is a
     component relationship; its name and version columns and its Actions menu are those of the child document
     (childDocumentsXML) whose ComponentRelationship property names it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java" exclude-result-prefixes="java">
  <xsl:import href="/WEB-INF/xsl/list/WcmSelectableListView.xsl"/>
  <xsl:param name="childDocumentsXML" select="/.."/>
  <xsl:variable name="rowCompanions" select="$childDocumentsXML/*/*/*[*[local-name()='id']]"/>

  <!-- Insert and Modify Child, when the tab offers them (ChildDocumentsInfoPage): for the row's relationship and its place -->
  <xsl:param name="insertChildURL" select="''"/>
  <xsl:param name="insertChildTitle" select="''"/>
  <xsl:param name="modifyChildURL" select="''"/>
  <xsl:param name="modifyChildTitle" select="''"/>

  <!-- a relationship's check box, with the actions of the child category (CompoundDocument) -->
  <xsl:template match="*" mode="checkbox">
    <xsl:variable name="actions">
      <xsl:if test="string($contextMenuHelper) != ''">
        <xsl:value-of select="java:getActionsAsString($contextMenuHelper, local-name(), '', '', 0, false(), '', string(*[local-name()='id']), '', 'CompoundDocument')"/>
      </xsl:if>
    </xsl:variable>
    <input type="checkbox" name="selectCheckBox" value="{*[local-name()='id']}:{count(preceding-sibling::*[local-name() = local-name(current())])}" actions="{$actions}"/>
  </xsl:template>

  <xsl:template match="*" mode="rowActions">
    <xsl:variable name="row" select="concat('&amp;id=', *[local-name()='id'], '&amp;element=', count(preceding-sibling::*[local-name() = local-name(current())]))"/>
    <xsl:if test="string($insertChildURL) != '' or string($modifyChildURL) != ''">
      <td>
        <xsl:if test="string($insertChildURL) != ''"><a href="{$insertChildURL}{$row}"><xsl:value-of select="$insertChildTitle"/></a><xsl:text> </xsl:text></xsl:if>
        <xsl:if test="string($modifyChildURL) != ''"><a href="{$modifyChildURL}{$row}"><xsl:value-of select="$modifyChildTitle"/></a></xsl:if>
      </td>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
