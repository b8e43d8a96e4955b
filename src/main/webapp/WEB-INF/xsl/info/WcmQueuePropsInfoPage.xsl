<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of a task or of a running workflow (WcmQueuePropsInfoPage): the step or roster
  element's subject, step, originator and dates, then its parameters or fields with their values.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="theSubject" select="''"/>

  <xsl:variable name="element" select="/*/*[local-name()='StepElement' or local-name()='RosterElement']"/>

  <xsl:template match="/">
    <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
      <tr>
        <td>Subject:</td>
        <td>
          <xsl:choose>
            <xsl:when test="$theSubject != ''"><xsl:value-of select="$theSubject"/></xsl:when>
            <xsl:otherwise><xsl:value-of select="$element/@Subject"/></xsl:otherwise>
          </xsl:choose>
        </td>
      </tr>
      <xsl:for-each select="$element/@StepName | $element/@LaunchedBy | $element/@Originator | $element/@LaunchedOn | $element/@LaunchDate | $element/@ReceivedOn | $element/@Deadline | $element/@WorkflowNumber">
        <tr><td><xsl:value-of select="name()"/>:</td><td><xsl:value-of select="."/></td></tr>
      </xsl:for-each>
      <xsl:for-each select="$element/*/*[local-name()='Parameter' or local-name()='Field'][@Type != 'attachment']">
        <tr>
          <td><xsl:value-of select="@Name"/>:</td>
          <td>
            <xsl:for-each select="*[local-name()='Values']/*[local-name()='Value']">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:value-of select="."/>
            </xsl:for-each>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
