<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of an object to read or print (WcmPropertiesInfoViewPage): one row for each
  visible property description of its class (the module's XML) with the object's values from the
  "output" document.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="output" select="/.."/>

  <xsl:variable name="object" select="$output/w:response/w:objectset/*[not(self::w:count)][1]"/>

  <xsl:template match="/">
    <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
      <xsl:for-each select="//w:propdesc[w:ishidden != 1][w:cardinality != 1]">
        <xsl:variable name="symname" select="string(w:symname)"/>
        <tr>
          <td><xsl:value-of select="w:name"/>:</td>
          <td>
            <xsl:for-each select="$object/w:properties/w:property[w:symname = $symname]//w:value[not(ancestor::w:value)]">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:choose>
                <xsl:when test="w:namevalue"><xsl:value-of select="w:namevalue"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
              </xsl:choose>
            </xsl:for-each>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
