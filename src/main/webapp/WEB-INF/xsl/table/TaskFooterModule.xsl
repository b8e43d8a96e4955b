<?xml version="1.0" encoding="UTF-8"?>
<!--
  The foot rows of a task form (TaskFooterModule): the step's responses to choose from
  (STEP_RESPONSES) and the comment (STEP_COMMENT).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="step" select="//*[local-name()='StepElement']"/>
  <xsl:variable name="responses" select="$step/*[local-name()='Responses']"/>

  <xsl:template match="/">
    <xsl:if test="$responses/*[local-name()='Response']">
      <tr>
        <td>
          <xsl:text>Response: </xsl:text>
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
      <td>
        <xsl:text>Comments:</xsl:text><br/>
        <textarea name="STEP_COMMENT" rows="4" cols="50">
          <xsl:value-of select="$step//*[local-name()='Parameter'][@Name='F_Comment']/*[local-name()='Values']/*[local-name()='Value']"/>
        </textarea>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
