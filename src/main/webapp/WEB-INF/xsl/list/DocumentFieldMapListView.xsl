<?xml version="1.0" encoding="UTF-8"?>
<!-- The document policy's map of form fields to entry template properties (DocumentFieldMapListView):
     a row for each entry map, the field a link to the page that maps it (PropertyMap.jsp). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java" exclude-result-prefixes="java">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="propertyMapURL" select="''"/>
  <xsl:param name="returnURL" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="maps" select="//*[local-name()='entrymaps']/*[local-name()='entrymap']"/>
    <div class="wcmItemsFound"><xsl:value-of select="count($maps)"/> item(s) found</div>
    <table class="wcmListView" cellspacing="0" cellpadding="2">
      <tr><th>Form Field</th><th>Property</th><th>Direction</th></tr>
      <xsl:for-each select="$maps">
        <xsl:call-template name="row"/>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- An entry map: the field links to its map page with the field's name, symbolic name and type. -->
  <xsl:template name="row">
    <xsl:variable name="field" select="*[local-name()='field']"/>
    <xsl:variable name="property" select="*[local-name()='property']"/>
    <tr>
      <td>
        <a href="{$propertyMapURL}&amp;fieldName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($field/*[local-name()='name']))}&amp;fieldSymName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($field/*[local-name()='symname']))}&amp;fieldType={$field/*[local-name()='type']}&amp;returnUrl={$returnURL}">
          <xsl:value-of select="$field/*[local-name()='name']"/>
        </a>
      </td>
      <td><xsl:value-of select="$property/*[local-name()='name']"/></td>
      <td><xsl:value-of select="*[local-name()='direction']"/></td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
