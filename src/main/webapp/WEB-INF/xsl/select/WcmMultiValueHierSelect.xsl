<?xml version="1.0" encoding="UTF-8"?>
<!--
  The values of a multi-valued property whose choice list has groups (WcmMultiValueHierSelect): the
  chosen values (the module's XML) with Add, which opens the choice tree, Remove, Move Up and Move
  Down. The buttons post the module's form to its event.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="symname" select="''"/>
  <xsl:param name="PropName" select="''"/>
  <xsl:param name="eventURL" select="''"/>

  <xsl:template match="/">
    <div><xsl:value-of select="$PropName"/>:</div>
    <select name="Chosen" multiple="multiple" size="8">
      <xsl:for-each select="//w:property[w:symname = $symname]//w:value">
        <option value="{position()}"><xsl:value-of select="."/></option>
      </xsl:for-each>
    </select>
    <div>
      <input type="submit" value="Add" onclick="this.form.action='{$eventURL}&amp;eventName=Add'"/>
      <input type="submit" value="Remove" onclick="this.form.action='{$eventURL}&amp;eventName=Remove'"/>
      <input type="submit" value="Move Up" onclick="this.form.action='{$eventURL}&amp;eventName=MoveUp'"/>
      <input type="submit" value="Move Down" onclick="this.form.action='{$eventURL}&amp;eventName=MoveDown'"/>
    </div>
  </xsl:template>

</xsl:stylesheet>
