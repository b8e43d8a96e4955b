<?xml version="1.0" encoding="UTF-8"?>
<!-- The workflow policy's steps (WorkflowStepTable) in a form of check boxes for the actions on the
     checked steps; each step's name opens its step map (defineStepMapURL), with the form template it has. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java" exclude-result-prefixes="java">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="formName" select="'WorkflowStepTable'"/>
  <xsl:param name="defineStepMapURL" select="''"/>

  <xsl:template match="/">
    <form name="{$formName}" method="post" action="">
      <table class="wcmListView" cellspacing="0" cellpadding="2">
        <tr><th></th><th>Map</th><th>Step</th><th>Form Template</th></tr>
        <xsl:for-each select="//*[local-name()='map']/*[local-name()='steps']/*[local-name()='step']">
          <xsl:variable name="sheet" select="string(../../*[local-name()='name'])"/>
          <xsl:variable name="step" select="string(*[local-name()='name'])"/>
          <xsl:variable name="stepId" select="string(*[local-name()='stepid'])"/>
          <tr>
            <td><input type="checkbox" name="selectCheckBox"
                value="{java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(concat($sheet, ':', $step, ':', $stepId, ':multi:', $stepId))}"/></td>
            <td><xsl:value-of select="$sheet"/></td>
            <td><a href="{$defineStepMapURL}&amp;sheetName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($sheet)}&amp;stepName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($step)}&amp;stepId={$stepId}">
              <xsl:value-of select="$step"/></a></td>
            <td><xsl:value-of select="*[local-name()='formtemplate']/*[local-name()='name']"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </form>
  </xsl:template>
</xsl:stylesheet>
