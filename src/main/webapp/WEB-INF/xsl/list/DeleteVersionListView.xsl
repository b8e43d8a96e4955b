<?xml version="1.0" encoding="UTF-8"?>
<!--
  The versions of a document for Delete Versions (DeleteVersionOperation): one row per version with
  its check box (named checkboxName, checked for selectedIds), its version number and status and its
  displayed properties. In status mode (pageMode 1) only the selected versions are listed, each
  with its result; a failed one links to the module's SelectError event, which shows why.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="pageMode" select="0"/>
  <xsl:param name="checkboxName" select="'id'"/>
  <xsl:param name="selectedIds" select="/.."/>
  <xsl:param name="errorIds" select="/.."/>
  <xsl:param name="errorURL" select="''"/>
  <xsl:param name="namesOfProperties" select="/.."/>
  <xsl:param name="labelsOfProperties" select="/.."/>
  <xsl:param name="labelsOfVersionStatus" select="/.."/>

  <xsl:template match="/">
    <xsl:variable name="versions" select="//*[local-name()='objectset']/*[*[local-name()='id']]"/>
    <table border="0" cellpadding="2" cellspacing="0">
      <tr>
        <th/>
        <th>Version</th>
        <xsl:for-each select="$labelsOfProperties"><th><xsl:value-of select="."/></th></xsl:for-each>
      </tr>
      <xsl:choose>
        <xsl:when test="$pageMode = 1">
          <xsl:for-each select="$versions">
            <xsl:variable name="id" select="string(*[local-name()='id'])"/>
            <xsl:if test="$selectedIds[string(.) = $id]"><xsl:apply-templates select="."/></xsl:if>
          </xsl:for-each>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="$versions"/>
        </xsl:otherwise>
      </xsl:choose>
    </table>
  </xsl:template>

  <xsl:template match="*">
    <xsl:variable name="id" select="string(*[local-name()='id'])"/>
    <xsl:variable name="properties" select="*[local-name()='properties']/*[local-name()='property']"/>
    <xsl:variable name="major" select="string(*[local-name()='majorvernum'])"/>
    <xsl:variable name="minor" select="string(*[local-name()='minorvernum'])"/>
    <xsl:variable name="status" select="number(*[local-name()='verstatus'])"/>
    <tr>
      <td>
        <xsl:choose>
          <xsl:when test="$pageMode = 1 and $errorIds[string(.) = $id]">
            <a href="{$errorURL}&amp;id={$id}&amp;majorVersion={$major}&amp;minorVersion={$minor}">Failed</a>
          </xsl:when>
          <xsl:when test="$pageMode = 1">Succeeded</xsl:when>
          <xsl:when test="$selectedIds[string(.) = $id]">
            <input type="checkbox" name="{$checkboxName}" value="{$id}" checked="checked"/>
          </xsl:when>
          <xsl:otherwise>
            <input type="checkbox" name="{$checkboxName}" value="{$id}"/>
          </xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:value-of select="concat($major, '.', $minor, ' ')"/>
        <xsl:value-of select="$labelsOfVersionStatus[position() = $status]"/>
      </td>
      <xsl:for-each select="$namesOfProperties">
        <xsl:variable name="name" select="string(.)"/>
        <td><xsl:value-of select="$properties[string(*[local-name()='symname']) = $name]/*[local-name()='value']"/></td>
      </xsl:for-each>
    </tr>
  </xsl:template>

</xsl:stylesheet>
