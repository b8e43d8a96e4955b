<?xml version="1.0" encoding="UTF-8"?>
<!--
  The access levels of one grantee (WcmSecurityAccessSelect): a row for each acl with an Allow and
  a Deny check box. A box is checked when the grantee's own permission allows (allowValue) or
  denies (denyValue) that level, and checked but fixed when the level comes from a security policy
  or a parent (systemAllowValues, systemDenyValues). Clicking a box sends SelectAccess with the
  level, the access type and, when the box was checked, its value (so that it is revoked).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="displayName" select="''"/>
  <xsl:param name="readOnly" select="false()"/>
  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="typeAllow" select="'1'"/>
  <xsl:param name="typeDeny" select="'2'"/>
  <xsl:param name="allowValue" select="'1'"/>
  <xsl:param name="denyValue" select="'2'"/>
  <xsl:param name="systemAllowValues" select="'3 5 7'"/>
  <xsl:param name="systemDenyValues" select="'4 6 8'"/>

  <xsl:template match="/">
    <p>Set access for: <b><xsl:value-of select="$displayName"/></b></p>
    <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
      <tr><th align="left">Access</th><th>Allow</th><th>Deny</th><th/></tr>
      <xsl:for-each select="/*/*[local-name()='acl']">
        <xsl:variable name="access" select="string(*[local-name()='access'])"/>
        <xsl:variable name="explicit" select="string(*[local-name()='explicitvalue'])"/>
        <xsl:variable name="inherited" select="string(*[local-name()='inheritedvalue'])"/>
        <tr>
          <td><xsl:value-of select="*[local-name()='name']"/></td>
          <td align="center">
            <xsl:call-template name="box">
              <xsl:with-param name="access" select="$access"/>
              <xsl:with-param name="type" select="$typeAllow"/>
              <xsl:with-param name="value" select="$allowValue"/>
              <xsl:with-param name="explicit" select="$explicit"/>
              <xsl:with-param name="system" select="contains(concat(' ', $systemAllowValues, ' '), concat(' ', $inherited, ' '))"/>
            </xsl:call-template>
          </td>
          <td align="center">
            <xsl:call-template name="box">
              <xsl:with-param name="access" select="$access"/>
              <xsl:with-param name="type" select="$typeDeny"/>
              <xsl:with-param name="value" select="$denyValue"/>
              <xsl:with-param name="explicit" select="$explicit"/>
              <xsl:with-param name="system" select="contains(concat(' ', $systemDenyValues, ' '), concat(' ', $inherited, ' '))"/>
            </xsl:call-template>
          </td>
          <td><xsl:value-of select="*[local-name()='sysnote']"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template name="box">
    <xsl:param name="access"/>
    <xsl:param name="type"/>
    <xsl:param name="value"/>
    <xsl:param name="explicit"/>
    <xsl:param name="system"/>
    <xsl:variable name="checked" select="$explicit = $value"/>
    <input type="checkbox" name="access{$type}" value="{$access}">
      <xsl:if test="$checked or ($system and $explicit = '0')"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      <xsl:choose>
        <xsl:when test="$readOnly or ($system and $explicit = '0')"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:when>
        <xsl:otherwise>
          <xsl:attribute name="onclick">location.href='<xsl:value-of select="$eventURL"/>&amp;eventName=SelectAccess&amp;eventParam1=<xsl:value-of select="$access"/>&amp;eventParam2=<xsl:value-of select="$type"/>&amp;eventParam3=<xsl:choose><xsl:when test="$checked"><xsl:value-of select="$explicit"/></xsl:when><xsl:otherwise>0</xsl:otherwise></xsl:choose>'; return false;</xsl:attribute>
        </xsl:otherwise>
      </xsl:choose>
    </input>
  </xsl:template>

</xsl:stylesheet>
