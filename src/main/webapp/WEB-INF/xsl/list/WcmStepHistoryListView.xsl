<?xml version="1.0" encoding="UTF-8"?>
<!--
  The history of a workflow (WcmStepHistoryListView): one row for each participant of each step
  occurrence of the StepHistory document, with the step name and the displayed properties (the
  participant history's attributes named by namesOfProperties) and the comments.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="namesOfProperties" select="/.."/>
  <xsl:param name="labelsOfProperties" select="/.."/>
  <xsl:param name="showItemsFound" select="false()"/>

  <xsl:variable name="items" select="//*[local-name()='ParticipantHistory']"/>

  <xsl:template match="/">
    <xsl:if test="$showItemsFound">
      <div class="wcmItemsFound"><xsl:value-of select="count($items)"/> item(s) found</div>
    </xsl:if>
    <xsl:if test="$items">
      <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
        <tr>
          <th align="left">Step</th>
          <xsl:for-each select="$labelsOfProperties"><th align="left"><xsl:value-of select="."/></th></xsl:for-each>
          <th align="left">Comments</th>
        </tr>
        <xsl:for-each select="$items">
          <xsl:variable name="item" select="."/>
          <tr>
            <td><xsl:value-of select="@StepName"/></td>
            <xsl:for-each select="$namesOfProperties">
              <td><xsl:value-of select="$item/@*[name() = string(current())]"/></td>
            </xsl:for-each>
            <td><xsl:value-of select="@Comments"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
