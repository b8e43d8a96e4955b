<?xml version="1.0" encoding="UTF-8"?>
<!--
  The lists of the site preferences (process designer palettes, reference services, author links):
  one row per object of the objects document, its line1 and line2 attributes, and links to the
  module's Modify and Remove events with the 1-based position as pos; noItemsMessage when empty.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="noItemsMessage" select="''"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="/objects/object">
        <table class="wcmListView" border="0" cellspacing="0" cellpadding="2">
          <xsl:for-each select="/objects/object">
            <tr>
              <td><xsl:value-of select="@line1"/></td>
              <td><xsl:value-of select="@line2"/></td>
              <td><a href="{$eventURL}&amp;eventName=Modify&amp;pos={position()}">Modify</a></td>
              <td><a href="{$eventURL}&amp;eventName=Remove&amp;pos={position()}">Remove</a></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise>
        <div><xsl:value-of select="$noItemsMessage"/></div>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
