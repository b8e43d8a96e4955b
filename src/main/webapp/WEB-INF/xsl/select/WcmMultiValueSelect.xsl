<?xml version="1.0" encoding="UTF-8"?>
<!--
  The values of a multi-valued property chosen from its choice list (WcmMultiValueSelect): the
  choices (the property description's, from the module's XML) with Add and Add All, and the chosen
  values (ChosenValues) with Remove, Remove All, Move Up and Move Down. The buttons post the
  module's form with their event name.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="symname" select="''"/>
  <xsl:param name="ChosenValues" select="/.."/>
  <xsl:param name="cvlSize" select="10"/>

  <xsl:template match="/">
    <xsl:variable name="propdesc" select="//w:propdesc[w:symname = $symname]"/>
    <div><xsl:value-of select="$propdesc/w:name"/>:</div>
    <table border="0" cellspacing="0" cellpadding="4">
      <tr>
        <td>
          <select name="AvailableChoices" multiple="multiple" size="{$cvlSize}">
            <xsl:for-each select="$propdesc/w:choices//w:choice[not(w:choices)]">
              <option value="{w:value}"><xsl:value-of select="w:name"/></option>
            </xsl:for-each>
          </select>
        </td>
        <td>
          <div><input type="submit" value="Add" onclick="this.form.eventName.value='Add'"/></div>
          <div><input type="submit" value="Add All" onclick="this.form.eventName.value='AddAll'"/></div>
          <div><input type="submit" value="Remove" onclick="this.form.eventName.value='Remove'"/></div>
          <div><input type="submit" value="Remove All" onclick="this.form.eventName.value='RemoveAll'"/></div>
        </td>
        <td>
          <select name="Chosen" multiple="multiple" size="{$cvlSize}">
            <xsl:for-each select="$ChosenValues//w:property[w:symname = $symname]//w:value">
              <option value="{position()}"><xsl:value-of select="."/></option>
            </xsl:for-each>
          </select>
        </td>
        <td>
          <div><input type="submit" value="Move Up" onclick="this.form.eventName.value='MoveUp'"/></div>
          <div><input type="submit" value="Move Down" onclick="this.form.eventName.value='MoveDown'"/></div>
        </td>
      </tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
