<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of an object for an integration client to pick (WcmSelectPropertiesPage, command
  3020): one row for each visible property description of its class (the module's XML), of the
  data types in dataTypeFilter when it is set, with the object's value from the "output" document.
  Each row has a check box (selectCheckBox), or a radio button (selectRadio) when multiSelect is
  false, whose value WcmSelectedObjectInfo.onSelectProperties reads back:
  sn:=symname dn:=name dt:=data type vl:=value dc:=class, written without spaces; the values of a
  multi-valued property are written 'a'; 'b'.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="output" select="/.."/>
  <xsl:param name="multiSelect" select="'true'"/>
  <xsl:param name="dataTypeFilter" select="''"/>
  <xsl:param name="selectedItemSymname" select="''"/>

  <xsl:variable name="object" select="$output/w:response/w:objectset/*[not(self::w:count)][1]"/>
  <xsl:variable name="className" select="string($object/w:classdesc/w:name)"/>
  <!-- the properties shown -->
  <xsl:variable name="propdescs" select="//w:propdesc[w:ishidden != 1][w:cardinality != 1]
      [$dataTypeFilter = '' or contains(concat(' ', $dataTypeFilter, ' '), concat(' ', w:datatype, ' '))]"/>

  <xsl:template match="/">
    <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
      <xsl:apply-templates select="$propdescs"/>
    </table>
  </xsl:template>

  <xsl:template match="w:propdesc">
    <xsl:variable name="symname" select="string(w:symname)"/>
    <xsl:variable name="property" select="$object/w:properties/w:property[w:symname = $symname]"/>
    <xsl:variable name="multi" select="w:cardinality = 2"/>
    <xsl:variable name="value">
      <xsl:for-each select="$property//w:value[not(ancestor::w:value)]">
        <xsl:if test="position() &gt; 1">; </xsl:if>
        <xsl:if test="$multi">'</xsl:if>
        <xsl:choose>
          <xsl:when test="w:namevalue"><xsl:value-of select="w:namevalue"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
        </xsl:choose>
        <xsl:if test="$multi">'</xsl:if>
      </xsl:for-each>
    </xsl:variable>
    <tr>
      <td>
        <input name="selectCheckBox" type="checkbox"
            value="sn:={$symname}dn:={w:name}dt:={w:datatype}vl:={$value}dc:={$className}">
          <xsl:if test="$multiSelect = 'false'">
            <xsl:attribute name="name">selectRadio</xsl:attribute>
            <xsl:attribute name="type">radio</xsl:attribute>
          </xsl:if>
          <xsl:if test="contains(concat(' ', $selectedItemSymname, ' '), concat(' ', $symname, ' '))">
            <xsl:attribute name="checked">checked</xsl:attribute>
          </xsl:if>
        </input>
      </td>
      <td><xsl:value-of select="w:name"/>:</td>
      <td><xsl:value-of select="$value"/></td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
