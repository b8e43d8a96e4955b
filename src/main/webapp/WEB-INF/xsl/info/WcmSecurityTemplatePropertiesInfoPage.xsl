<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of the security template being edited (WcmSecurityTemplatePropertiesInfoPage): the
  policy's buffered template (state 1) gives its name (DisplayName, at most maxLength characters)
  and whether it is disabled (Disable); an application template also has its id (TemplateId).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="templateLabel" select="''"/>
  <xsl:param name="maxLength" select="64"/>
  <xsl:param name="isApplicationTemplate" select="false()"/>

  <xsl:template match="/">
    <xsl:variable name="template" select="//*[local-name()='securitytemplate'][string(*[local-name()='state']) = '1']"/>
    <xsl:variable name="name" select="string($template/*[local-name()='name'])"/>
    <table border="0" cellspacing="0" cellpadding="2">
      <tr>
        <td>Name:</td>
        <td>
          <input type="text" name="DisplayName" maxlength="{$maxLength}">
            <xsl:attribute name="value">
              <xsl:choose>
                <xsl:when test="$name != ''"><xsl:value-of select="$name"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="$templateLabel"/></xsl:otherwise>
              </xsl:choose>
            </xsl:attribute>
          </input>
        </td>
      </tr>
      <xsl:if test="$isApplicationTemplate">
        <tr>
          <td>Template Id:</td>
          <td><input type="text" name="TemplateId" value="{$template/*[local-name()='applystateid']}"/></td>
        </tr>
      </xsl:if>
      <tr>
        <td>Disable:</td>
        <td>
          <input type="checkbox" name="Disable" value="1">
            <xsl:if test="string($template/*[local-name()='isenabled']) = '0'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
          </input>
        </td>
      </tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
