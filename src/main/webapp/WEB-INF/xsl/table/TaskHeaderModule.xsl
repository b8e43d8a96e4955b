<?xml version="1.0" encoding="UTF-8"?>
<!--
  The head rows of a task form (TaskHeaderModule): the subject, a text field WORKFLOW_SUBJECT on a
  launch step (processorType LaunchProcessor), then the step's name and instructions.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="processorType" select="''"/>
  <xsl:param name="subject" select="''"/>

  <xsl:variable name="step" select="//*[local-name()='StepElement']"/>

  <xsl:template match="/">
    <tr>
      <td>
        <xsl:text>Subject: </xsl:text>
        <xsl:choose>
          <xsl:when test="$processorType = 'LaunchProcessor'"><input type="text" name="WORKFLOW_SUBJECT" size="50" value="{$subject}"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="$subject"/></xsl:otherwise>
        </xsl:choose>
      </td>
    </tr>
    <tr><td>Step: <xsl:value-of select="$step/@StepName"/></td></tr>
    <xsl:if test="string($step/@StepDescription) != ''">
      <tr><td><xsl:value-of select="$step/@StepDescription"/></td></tr>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
