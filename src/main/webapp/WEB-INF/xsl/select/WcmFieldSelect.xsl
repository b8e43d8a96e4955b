<?xml version="1.0" encoding="UTF-8"?>
<!--
  The values of an array data field (WcmFieldSelect): each value of the parameter fieldName in the
  working document as a text field named ep_prefix and its number from 1, with a remove check box
  (remove_prefix and the number), in the module's form (formName).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="baseUrl" select="''"/>
  <xsl:param name="formName" select="'FieldSelect'"/>
  <xsl:param name="fieldName" select="''"/>
  <xsl:param name="ep_prefix" select="'Ep]'"/>
  <xsl:param name="remove_prefix" select="'RM]'"/>

  <xsl:template match="/">
    <form name="{$formName}" id="{$formName}" method="POST" action="{$baseUrl}">
      <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
        <tr><th align="left"><xsl:value-of select="$fieldName"/></th><th align="left">Remove</th></tr>
        <xsl:for-each select="//*[local-name()='Parameter'][@Name = $fieldName]/*[local-name()='Values']/*[local-name()='Value']">
          <tr>
            <td><input type="text" name="{$ep_prefix}{position()}" size="40" value="{.}"/></td>
            <td><input type="checkbox" name="{$remove_prefix}{position()}" value="on"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </form>
  </xsl:template>

</xsl:stylesheet>
