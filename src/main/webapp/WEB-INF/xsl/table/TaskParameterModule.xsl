<?xml version="1.0" encoding="UTF-8"?>
<!--
  The data fields and workflow groups of a task form (TaskParameterModule): a single value the
  step may write is a text field named with ep_prefix and the parameter name; an array field and a
  workflow group list their values and link to their pages (fieldSelectUrl, groupSelectUrl).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="fieldSelectUrl" select="''"/>
  <xsl:param name="groupSelectUrl" select="''"/>
  <xsl:param name="ep_prefix" select="'Ep]'"/>

  <xsl:variable name="parameters"
      select="//*[local-name()='Parameter'][@IsSystemField != 'true' and @Type != 'attachment']"/>

  <xsl:template match="/">
    <xsl:if test="$parameters">
      <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
        <xsl:apply-templates select="$parameters"/>
      </table>
    </xsl:if>
  </xsl:template>

  <xsl:template match="*">
    <xsl:variable name="values" select="*[local-name()='Values']/*[local-name()='Value']"/>
    <tr>
      <td><xsl:value-of select="@DisplayName"/>:</td>
      <td>
        <xsl:choose>
          <xsl:when test="@Type = 'participant' or @IsArray = 'true'">
            <xsl:for-each select="$values">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:value-of select="."/>
            </xsl:for-each>
            <xsl:if test="@Mode != 'in'">
              <xsl:text> </xsl:text>
              <xsl:choose>
                <xsl:when test="@Type = 'participant'"><a href="{$groupSelectUrl}&amp;groupName={@Name}">Modify</a></xsl:when>
                <xsl:otherwise><a href="{$fieldSelectUrl}&amp;fieldName={@Name}">Modify</a></xsl:otherwise>
              </xsl:choose>
            </xsl:if>
          </xsl:when>
          <xsl:when test="@Mode = 'in'"><xsl:value-of select="$values[1]"/></xsl:when>
          <xsl:otherwise><input type="text" name="{$ep_prefix}{@Name}" size="40" value="{$values[1]}"/></xsl:otherwise>
        </xsl:choose>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
