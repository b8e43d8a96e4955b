<?xml version="1.0" encoding="UTF-8"?>
<!--
  The layout of a portal page being designed (PrefPortletsManagementInfoPage), inside its form:
  the portlets of the response/objectset/portlets document in a left (placement 1) and a right
  (placement 2) list, LeftChoices and RightChoices, the left column's width (LeftColumnWidth),
  and buttons that post the form to eventURL with the event they name. mode 1 is read only.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="leftColumnWidth" select="'50'"/>
  <xsl:param name="rightColumnWidth" select="'50'"/>
  <xsl:param name="mode" select="''"/>

  <xsl:template match="/">
    <table border="0" cellspacing="0" cellpadding="4">
      <tr>
        <td>Left column (<input type="text" name="LeftColumnWidth" size="3" value="{$leftColumnWidth}"/>%)</td>
        <td/>
        <td>Right column (<xsl:value-of select="$rightColumnWidth"/>%)</td>
      </tr>
      <tr>
        <td><xsl:call-template name="column"><xsl:with-param name="name" select="'LeftChoices'"/><xsl:with-param name="placement" select="'1'"/></xsl:call-template></td>
        <td valign="middle">
          <xsl:call-template name="button"><xsl:with-param name="event" select="'MiddleMoveRight'"/><xsl:with-param name="label" select="'&gt;&gt;'"/></xsl:call-template><br/>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'MiddleMoveLeft'"/><xsl:with-param name="label" select="'&lt;&lt;'"/></xsl:call-template>
        </td>
        <td><xsl:call-template name="column"><xsl:with-param name="name" select="'RightChoices'"/><xsl:with-param name="placement" select="'2'"/></xsl:call-template></td>
      </tr>
      <tr>
        <td><xsl:call-template name="buttons"><xsl:with-param name="side" select="'Left'"/></xsl:call-template></td>
        <td/>
        <td><xsl:call-template name="buttons"><xsl:with-param name="side" select="'Right'"/></xsl:call-template></td>
      </tr>
    </table>
  </xsl:template>

  <xsl:template name="column">
    <xsl:param name="name"/>
    <xsl:param name="placement"/>
    <select name="{$name}" multiple="multiple" size="8" style="width: 15em">
      <xsl:for-each select="//*[local-name()='portlet'][*[local-name()='placement'] = $placement]">
        <option value="{*[local-name()='id']}"><xsl:value-of select="*[local-name()='title']"/></option>
      </xsl:for-each>
    </select>
  </xsl:template>

  <xsl:template name="buttons">
    <xsl:param name="side"/>
    <xsl:call-template name="button"><xsl:with-param name="event" select="concat($side, 'ShuffleUp')"/><xsl:with-param name="label" select="'Up'"/></xsl:call-template>
    <xsl:call-template name="button"><xsl:with-param name="event" select="concat($side, 'ShuffleDown')"/><xsl:with-param name="label" select="'Down'"/></xsl:call-template>
    <xsl:call-template name="button"><xsl:with-param name="event" select="concat($side, 'Edit')"/><xsl:with-param name="label" select="'Rename'"/></xsl:call-template>
    <xsl:call-template name="button"><xsl:with-param name="event" select="concat($side, 'Remove')"/><xsl:with-param name="label" select="'Remove'"/></xsl:call-template>
  </xsl:template>

  <xsl:template name="button">
    <xsl:param name="event"/>
    <xsl:param name="label"/>
    <xsl:if test="$mode != '1'">
      <input type="submit" value="{$label}" onclick="this.form.action='{$eventURL}&amp;eventName={$event}'"/>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
