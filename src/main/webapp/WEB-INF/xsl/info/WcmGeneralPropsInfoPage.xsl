<?xml version="1.0" encoding="UTF-8"?>
<!--
  The general properties of an object (WcmGeneralPropsInfoPage, and WcmGeneralPropsInfoViewPage in
  the property print view): its response/objectset properties, one row each with its name and value.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="lifecycleState" select="''"/>

  <xsl:template match="/">
    <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
      <xsl:for-each select="w:response/w:objectset/*[not(self::w:count)]/w:properties/w:property[w:value]">
        <tr>
          <td><xsl:value-of select="w:name"/>:</td>
          <td>
            <xsl:for-each select="w:value">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:choose>
                <xsl:when test="w:namevalue"><xsl:value-of select="w:namevalue"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
              </xsl:choose>
            </xsl:for-each>
          </td>
        </tr>
      </xsl:for-each>
      <xsl:if test="$lifecycleState != ''">
        <tr><td>Lifecycle State:</td><td><xsl:value-of select="$lifecycleState"/></td></tr>
      </xsl:if>
    </table>
  </xsl:template>

</xsl:stylesheet>
