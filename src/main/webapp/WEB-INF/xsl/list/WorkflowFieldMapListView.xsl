<?xml version="1.0" encoding="UTF-8"?>
<!-- The workflow policy step's map of form fields to step parameters (WorkflowFieldMapListView): a row
     for each form map of the step, the field a link to the page that maps it (ParameterMap.jsp). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java" exclude-result-prefixes="java">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="fieldMapURL" select="''"/>
  <xsl:param name="returnURL" select="''"/>
  <xsl:param name="sheetName" select="''"/>
  <xsl:param name="stepId" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="maps" select="//*[local-name()='map'][string(*[local-name()='name']) = $sheetName]/*[local-name()='steps']
        /*[local-name()='step'][string(*[local-name()='stepid']) = $stepId]/*[local-name()='formmaps']/*[local-name()='formmap']"/>
    <div class="wcmItemsFound"><xsl:value-of select="count($maps)"/> item(s) found</div>
    <table class="wcmListView" cellspacing="0" cellpadding="2">
      <tr><th>Form Field</th><th>Step Parameter</th><th>Direction</th></tr>
      <xsl:for-each select="$maps">
        <xsl:variable name="field" select="*[local-name()='field']"/>
        <xsl:variable name="parameter" select="*[local-name()='parameter']"/>
        <tr>
          <td><a href="{$fieldMapURL}&amp;symName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($field/*[local-name()='symname']))}&amp;dispName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($field/*[local-name()='name']))}&amp;dataType={$field/*[local-name()='type']}&amp;multiValue={$field/*[local-name()='ismultivalue']}&amp;returnUrl={$returnURL}">
            <xsl:value-of select="$field/*[local-name()='name']"/></a></td>
          <td><xsl:value-of select="$parameter/*[local-name()='name']"/></td>
          <td><xsl:value-of select="$parameter/*[local-name()='direction'] | *[local-name()='direction']"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
