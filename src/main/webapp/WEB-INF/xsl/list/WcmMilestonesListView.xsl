<?xml version="1.0" encoding="UTF-8"?>
<!--
  The milestones of a workflow (WcmMilestonesListView): each Milestone of the Milestones document
  with its level, message and the date it was reached.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="items" select="//*[local-name()='Milestone']"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$items">
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <tr><th align="left">Milestone</th><th align="left">Level</th><th align="left">Message</th><th align="left">Reached</th></tr>
          <xsl:for-each select="$items">
            <tr>
              <td><xsl:value-of select="@Name"/></td>
              <td><xsl:value-of select="@Level"/></td>
              <td><xsl:value-of select="@Message"/></td>
              <td><xsl:value-of select="@ReachedDate"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><div>There are no milestones to display.</div></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
