<?xml version="1.0" encoding="UTF-8"?>
<!--
  The property map of a workflow subscription (WcmPropertyMapWizardPage): a data field of the
  workflow (the definition's fields in definitionXML, with F_Subject and F_Comment) and a property of
  the target class (targetProps) are added as "field=property"; the map's entries (the subscription's
  PropertyMap) are removed when chosen. Add and Remove post the form.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="definitionXML"/>
  <xsl:param name="targetProps"/>
  <xsl:param name="formAction" select="''"/>
  <xsl:param name="formName" select="''"/>
  <xsl:param name="dataFieldName" select="''"/>
  <xsl:param name="symName" select="''"/>

  <xsl:template match="/">
    <table border="0" cellspacing="0" cellpadding="4">
      <tr>
        <td>Data field:<br/>
          <select name="Field">
            <xsl:for-each select="$definitionXML//Field[@Name != 'PrimaryAttachment' and not(starts-with(@Name, 'WorkflowGroup'))]/@Name">
              <option value="{.}"><xsl:if test=". = $dataFieldName"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
            </xsl:for-each>
            <option value="F_Subject">F_Subject</option>
            <option value="F_Comment">F_Comment</option>
          </select>
        </td>
        <td>Property:<br/>
          <select name="propdesc">
            <xsl:for-each select="$targetProps//*[local-name()='propdesc'][string(*[local-name()='ishidden']) != '1']">
              <option value="{*[local-name()='symname']}"><xsl:if test="*[local-name()='symname'] = $symName"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="*[local-name()='name']"/></option>
            </xsl:for-each>
          </select>
        </td>
        <td><a href="javascript:document.forms.{$formName}.action='{$formAction}&amp;eventName=Add';document.forms.{$formName}.submit();">[Add]</a></td>
      </tr>
      <tr>
        <td colspan="2">Property map:<br/>
          <select name="PropMaps" multiple="multiple" size="6">
            <xsl:for-each select="//*[local-name()='property'][*[local-name()='symname']='PropertyMap']//*[local-name()='value']">
              <option value="{.}"><xsl:value-of select="."/></option>
            </xsl:for-each>
          </select>
        </td>
        <td><a href="javascript:document.forms.{$formName}.action='{$formAction}&amp;eventName=Remove';document.forms.{$formName}.submit();">[Remove]</a></td>
      </tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
