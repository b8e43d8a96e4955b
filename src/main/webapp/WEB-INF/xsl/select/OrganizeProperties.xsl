<?xml version="1.0" encoding="UTF-8"?>
<!--
  The property order of Organize Properties (OrganizePropertiesOperation): the properties of the
  response/objectset/properties document in a multiple list whose values are their positions (0
  first), the selectedItems kept selected, and Up and Down buttons that post the enclosing form to
  the module's ShuffleUp and ShuffleDown events.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="selectedItems" select="/.."/>

  <xsl:template match="/">
    <table border="0" cellspacing="0" cellpadding="2">
      <tr>
        <td>
          <select name="propertiesList" multiple="multiple" size="12">
            <xsl:for-each select="//*[local-name()='properties']/*[local-name()='property']">
              <xsl:variable name="index" select="position() - 1"/>
              <option value="{$index}">
                <xsl:if test="$selectedItems[string(.) = string($index)]">
                  <xsl:attribute name="selected">selected</xsl:attribute>
                </xsl:if>
                <xsl:value-of select="."/>
              </option>
            </xsl:for-each>
          </select>
        </td>
        <td valign="middle">
          <button type="submit" onclick="this.form.action='{$eventURL}&amp;eventName=ShuffleUp';">Up</button><br/>
          <button type="submit" onclick="this.form.action='{$eventURL}&amp;eventName=ShuffleDown';">Down</button>
        </td>
      </tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
