<?xml version="1.0" encoding="UTF-8"?>
<!--
  The Data Fields panel of a step or launch step (WcmFieldInfoPage): the step's data parameters
  (not the system, attachment and participant ones). A single value the step may write is a text
  field named with ep_prefix and the parameter name; an array field lists its values and links to
  the field page (fieldSelectUrl); a read-only (in) parameter shows its value.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="baseUrl" select="''"/>
  <xsl:param name="formName" select="'FieldInfoPage'"/>
  <xsl:param name="fieldSelectUrl" select="''"/>
  <xsl:param name="ep_prefix" select="'Ep]'"/>

  <xsl:variable name="fields"
      select="//*[local-name()='Parameter'][@IsSystemField != 'true' and @Type != 'attachment' and @Type != 'participant']"/>

  <xsl:template match="/">
    <form name="{$formName}" id="{$formName}" method="POST" action="{$baseUrl}">
      <xsl:choose>
        <xsl:when test="$fields">
          <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
            <tr><th align="left">Name</th><th align="left">Type</th><th align="left">Value</th></tr>
            <xsl:apply-templates select="$fields"/>
          </table>
        </xsl:when>
        <xsl:otherwise><div>There are no data fields.</div></xsl:otherwise>
      </xsl:choose>
    </form>
  </xsl:template>

  <xsl:template match="*">
    <xsl:variable name="values" select="*[local-name()='Values']/*[local-name()='Value']"/>
    <tr>
      <td><xsl:value-of select="@DisplayName"/>:</td>
      <td><xsl:value-of select="@Type"/></td>
      <td>
        <xsl:choose>
          <xsl:when test="@IsArray = 'true'">
            <xsl:for-each select="$values">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:value-of select="."/>
            </xsl:for-each>
            <xsl:if test="@Mode != 'in'">
              <xsl:text> </xsl:text>
              <a href="{$fieldSelectUrl}&amp;fieldName={@Name}">Modify</a>
            </xsl:if>
          </xsl:when>
          <xsl:when test="@Mode = 'in'"><xsl:value-of select="$values[1]"/></xsl:when>
          <xsl:otherwise>
            <input type="text" name="{$ep_prefix}{@Name}" size="40" value="{$values[1]}"/>
          </xsl:otherwise>
        </xsl:choose>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
