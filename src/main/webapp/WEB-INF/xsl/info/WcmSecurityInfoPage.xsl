<?xml version="1.0" encoding="UTF-8"?>
<!--
  The security of an object (WcmSecurityInfoPage) as it is shown read-only, e.g. in the security
  steps of the add wizards and the entry template designer: one row for each permission of the
  module's object, its grantee and whether it allows or denies which access mask.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
      <tr><th align="left">Name</th><th align="left">Access</th></tr>
      <xsl:for-each select="//w:permission">
        <tr>
          <td>
            <xsl:choose>
              <xsl:when test="string(w:dispname) != ''"><xsl:value-of select="w:dispname"/></xsl:when>
              <xsl:otherwise><xsl:value-of select="w:granteename"/></xsl:otherwise>
            </xsl:choose>
          </td>
          <td>
            <xsl:choose>
              <xsl:when test="w:accesstype = 2">Deny </xsl:when>
              <xsl:otherwise>Allow </xsl:otherwise>
            </xsl:choose>
            <xsl:value-of select="w:accessmask"/>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
