<?xml version="1.0" encoding="UTF-8"?>
<!--
  The values of a multi-valued property typed in by the user (WcmMultiValueDataInput): a field for
  a new value with Add, and the chosen values (ChosenValues) with Remove, Move Up and Move Down.
  The buttons post the module's form with their event name.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="symname" select="''"/>
  <xsl:param name="ChosenValues" select="/.."/>

  <xsl:template match="/">
    <xsl:variable name="propdesc" select="//w:propdesc[w:symname = $symname]"/>
    <div><xsl:value-of select="$propdesc/w:name"/>:</div>
    <input type="text" name="{$symname}"/>
    <xsl:text> </xsl:text>
    <input type="submit" value="Add" onclick="this.form.eventName.value='Add'"/>
    <div>
      <select name="Chosen" multiple="multiple" size="8">
        <xsl:for-each select="$ChosenValues//w:property[w:symname = $symname]//w:value">
          <option value="{position()}"><xsl:value-of select="."/></option>
        </xsl:for-each>
      </select>
    </div>
    <input type="submit" value="Remove" onclick="this.form.eventName.value='Remove'"/>
    <input type="submit" value="Move Up" onclick="this.form.eventName.value='MoveUp'"/>
    <input type="submit" value="Move Down" onclick="this.form.eventName.value='MoveDown'"/>
  </xsl:template>

</xsl:stylesheet>
