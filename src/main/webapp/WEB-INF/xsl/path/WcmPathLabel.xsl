<?xml version="1.0" encoding="UTF-8"?>
<!--
  The path label of an operation or information page (WcmPathLabel): the title and the name of the
  object whose properties document (response/objectset) the module sets, then the label info.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="documentNameProperty" select="''"/>
  <xsl:param name="folderNameProperty" select="''"/>
  <xsl:param name="customObjectNameProperty" select="''"/>
  <xsl:param name="wsPathTitle" select="''"/>
  <xsl:param name="pathTitleCssClass" select="'wcmPathText'"/>
  <xsl:param name="pathLabelInfo" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="object" select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='id']][1]"/>
    <xsl:variable name="type" select="local-name($object)"/>
    <xsl:variable name="nameProperty">
      <xsl:choose>
        <xsl:when test="$type = 'folder'"><xsl:value-of select="$folderNameProperty"/></xsl:when>
        <xsl:when test="$type = 'customobject'"><xsl:value-of select="$customObjectNameProperty"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$documentNameProperty"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="name"
        select="string($object/*[local-name()='properties']/*[local-name()='property'][string(*[local-name()='symname']) = $nameProperty]/*[local-name()='value'])"/>
    <table cellpadding="2" cellspacing="0" border="0">
      <tr>
        <td class="{$pathTitleCssClass}">
          <xsl:if test="string($wsPathTitle) != ''"><xsl:value-of select="$wsPathTitle"/>&#160;</xsl:if>
          <b>
            <xsl:choose>
              <xsl:when test="$name != ''"><xsl:value-of select="$name"/></xsl:when>
              <xsl:otherwise><xsl:value-of select="$object/*[local-name()='name']"/></xsl:otherwise>
            </xsl:choose>
          </b>
          <xsl:if test="string($pathLabelInfo) != ''">&#160;<xsl:value-of select="$pathLabelInfo"/></xsl:if>
        </td>
      </tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
