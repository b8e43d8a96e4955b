<?xml version="1.0" encoding="UTF-8"?>
<!--
  A category of favorites (ShortcutListView: entry templates, forms): the name of each shortcut of the
  response/objectset document, with a Remove link to the module's remove event (deleteLinkURL) when
  it is given.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="deleteLinkURL" select="''"/>
  <xsl:param name="wsNoItemsMessage" select="''"/>

  <xsl:variable name="items" select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='key']]"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$items">
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <xsl:for-each select="$items">
            <tr>
              <td><xsl:value-of select="*[local-name()='alias']"/></td>
              <xsl:if test="string($deleteLinkURL) != ''">
                <td><a href="{$deleteLinkURL}&amp;key={*[local-name()='key']}">Remove</a></td>
              </xsl:if>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><div><xsl:value-of select="$wsNoItemsMessage"/></div></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
