<?xml version="1.0" encoding="UTF-8"?>
<!--
  The General panel of a step or launch step (WcmGeneralStepInfoPage): the step element's subject,
  originator, dates and instructions, with the form (formName) that posts the subject (launch step
  only), the comment and the chosen response.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="baseUrl" select="''"/>
  <xsl:param name="formName" select="'GeneralStepInfoPage'"/>
  <xsl:param name="operationType" select="''"/>

  <xsl:variable name="step" select="//*[local-name()='StepElement']"/>
  <xsl:variable name="parameters" select="$step/*[local-name()='Parameters']/*[local-name()='Parameter']"/>

  <xsl:template match="/">
    <form name="{$formName}" id="{$formName}" method="POST" action="{$baseUrl}">
      <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
        <tr>
          <td>Subject:</td>
          <td>
            <xsl:variable name="subject" select="$parameters[@Name='F_Subject']/*[local-name()='Values']/*[local-name()='Value']"/>
            <xsl:choose>
              <xsl:when test="$operationType = 'LaunchProcessor'">
                <input type="text" name="WORKFLOW_SUBJECT" size="50" value="{$subject}"/>
              </xsl:when>
              <xsl:otherwise><xsl:value-of select="$step/@Subject"/></xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
        <tr><td>Step:</td><td><xsl:value-of select="$step/@StepName"/></td></tr>
        <xsl:if test="$step/@LaunchedBy"><tr><td>Launched by:</td><td><xsl:value-of select="$step/@LaunchedBy"/></td></tr></xsl:if>
        <xsl:if test="$step/@LaunchedOn"><tr><td>Launched on:</td><td><xsl:value-of select="$step/@LaunchedOn"/></td></tr></xsl:if>
        <xsl:if test="$step/@ReceivedOn"><tr><td>Received on:</td><td><xsl:value-of select="$step/@ReceivedOn"/></td></tr></xsl:if>
        <xsl:if test="$step/@Deadline"><tr><td>Deadline:</td><td><xsl:value-of select="$step/@Deadline"/></td></tr></xsl:if>
        <xsl:variable name="responses" select="$step/*[local-name()='Responses']"/>
        <xsl:if test="$responses/*[local-name()='Response']">
          <tr>
            <td>Response:</td>
            <td>
              <select name="STEP_RESPONSES">
                <option value="Select a response">Select a response</option>
                <xsl:for-each select="$responses/*[local-name()='Response']">
                  <option value="{.}">
                    <xsl:if test=". = $responses/@Selected"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                    <xsl:value-of select="."/>
                  </option>
                </xsl:for-each>
              </select>
            </td>
          </tr>
        </xsl:if>
        <tr>
          <td valign="top">Comments:</td>
          <td>
            <textarea name="STEP_COMMENT" rows="4" cols="50">
              <xsl:value-of select="$parameters[@Name='F_Comment']/*[local-name()='Values']/*[local-name()='Value']"/>
            </textarea>
          </td>
        </tr>
      </table>
    </form>
  </xsl:template>

</xsl:stylesheet>
