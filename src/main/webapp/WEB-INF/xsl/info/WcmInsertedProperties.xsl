<?xml version="1.0" encoding="UTF-8"?>
<!-- The properties a client has inserted (WcmSelectPropertiesPage with insertedProperties, command
     3020): those of the page's rows whose symbolic names the inserted properties XML holds, checked,
     for the client to take their values again. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">
  <xsl:import href="/WEB-INF/xsl/info/WcmSelectProperties.xsl"/>

  <xsl:param name="InsertedPropertiesXml" select="/.."/>

  <xsl:variable name="propdescs" select="//w:propdesc[w:symname = $InsertedPropertiesXml//*[not(*)]]"/>
  <xsl:variable name="selectedItemSymname">
    <xsl:for-each select="$propdescs"><xsl:value-of select="concat(w:symname, ' ')"/></xsl:for-each>
  </xsl:variable>
</xsl:stylesheet>
