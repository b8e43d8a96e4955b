<?xml version="1.0" encoding="UTF-8"?>
<!-- The workflow policy step's map of form fields to entry template properties (DocumentFieldMapListView
     of a step): the entry maps of the object policy whose index the step names, each field a link to
     the page that maps it (PropertyMap.jsp). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java" exclude-result-prefixes="java">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="propertyMapURL" select="''"/>
  <xsl:param name="returnURL" select="''"/>
  <xsl:param name="sheetName" select="''"/>
  <xsl:param name="stepId" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="index" select="string(//*[local-name()='map'][string(*[local-name()='name']) = $sheetName]/*[local-name()='steps']
        /*[local-name()='step'][string(*[local-name()='stepid']) = $stepId]/*[local-name()='objectpolicy']/*[local-name()='index'])"/>
    <xsl:variable name="maps" select="/*/*[local-name()='objectpolicies']/*[local-name()='objectpolicy'][string(*[local-name()='index']) = $index]
        /*[local-name()='object']/*[local-name()='entrymaps']/*[local-name()='entrymap']"/>
    <div class="wcmItemsFound"><xsl:value-of select="count($maps)"/> item(s) found</div>
    <table class="wcmListView" cellspacing="0" cellpadding="2">
      <tr><th>Form Field</th><th>Property</th><th>Direction</th></tr>
      <xsl:for-each select="$maps">
        <xsl:variable name="field" select="*[local-name()='field']"/>
        <tr>
          <td><a href="{$propertyMapURL}&amp;fieldName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($field/*[local-name()='name']))}&amp;fieldSymName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($field/*[local-name()='symname']))}&amp;fieldType={$field/*[local-name()='type']}&amp;returnUrl={$returnURL}">
            <xsl:value-of select="$field/*[local-name()='name']"/></a></td>
          <td><xsl:value-of select="*[local-name()='property']/*[local-name()='name']"/></td>
          <td><xsl:value-of select="*[local-name()='direction']"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
