<?xml version="1.0" encoding="UTF-8"?>
<!--
  The checked items of a multi-select action (MultiSelectOperationListView): the objects of the
  list the items were checked in whose ids are in selectedItems, one row each with its name. In
  operation status mode each row also shows its result: the items in failedItems link, in order,
  to the warnings in errURLs; the others succeeded once a batch has run (operationStatusMsgMode
  given).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="title" select="''"/>
  <xsl:param name="selectedItems" select="''"/>
  <xsl:param name="failedItems" select="''"/>
  <xsl:param name="errURLs" select="/.."/>
  <xsl:param name="operationStatusMode" select="false()"/>
  <xsl:param name="operationStatusMsgMode" select="''"/>
  <xsl:param name="documentNameProperty" select="''"/>
  <xsl:param name="folderNameProperty" select="''"/>
  <xsl:param name="customObjectNameProperty" select="''"/>

  <xsl:variable name="selected" select="concat(' ', $selectedItems, ' ')"/>
  <xsl:variable name="failed" select="concat(' ', $failedItems, ' ')"/>

  <xsl:template match="/">
    <div class="wcmFormText"><xsl:value-of select="$title"/></div>
    <table border="0" cellpadding="2" cellspacing="0">
      <xsl:for-each select="//*[local-name()='objectset']/*[*[local-name()='id'] and contains($selected, concat(' ', string(*[local-name()='id']), ' '))]">
        <xsl:variable name="id" select="string(*[local-name()='id'])"/>
        <tr>
          <td><xsl:apply-templates select="." mode="name"/></td>
          <xsl:if test="$operationStatusMode">
            <td>
              <xsl:choose>
                <xsl:when test="contains($failed, concat(' ', $id, ' '))">
                  <xsl:variable name="position"
                      select="string-length(substring-before($failed, concat(' ', $id, ' '))) - string-length(translate(substring-before($failed, concat(' ', $id, ' ')), ' ', '')) + 1"/>
                  <a href="{$errURLs[position() = $position]}">Failed</a>
                </xsl:when>
                <xsl:when test="string($operationStatusMsgMode) != ''">Succeeded</xsl:when>
              </xsl:choose>
            </td>
          </xsl:if>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- The object's name property, else its id. -->
  <xsl:template match="*" mode="name">
    <xsl:variable name="nameProperty">
      <xsl:choose>
        <xsl:when test="local-name() = 'folder'"><xsl:value-of select="$folderNameProperty"/></xsl:when>
        <xsl:when test="local-name() = 'customobject'"><xsl:value-of select="$customObjectNameProperty"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$documentNameProperty"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="name"
        select="string(*[local-name()='properties']/*[local-name()='property'][string(*[local-name()='symname']) = $nameProperty]/*[local-name()='value'])"/>
    <xsl:choose>
      <xsl:when test="$name != ''"><xsl:value-of select="$name"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="*[local-name()='id']"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
