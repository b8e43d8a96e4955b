<?xml version="1.0" encoding="UTF-8"?>
<!--
  The members of a workflow group (WcmGroupSelect): the participants of the group parameter
  (groupName) in the working document, to remove, and the users or groups found (choicesValues),
  to add, each through the module's event on its form (formName).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventUrl" select="''"/>
  <xsl:param name="formName" select="''"/>
  <xsl:param name="groupName" select="''"/>
  <xsl:param name="workingDocument" select="/.."/>
  <xsl:param name="choicesValues" select="/.."/>

  <xsl:template match="/">
    <table border="0" cellspacing="0" cellpadding="2">
      <tr><th align="left">Found</th><th></th><th align="left">Members</th></tr>
      <tr>
        <td>
          <select name="AvailableParticipants" size="10" multiple="multiple">
            <xsl:for-each select="$choicesValues//*[local-name()='user' or local-name()='group']">
              <option value="{position() - 1}"><xsl:value-of select="*[local-name()='dispname']"/></option>
            </xsl:for-each>
          </select>
        </td>
        <td>
          <a href="javascript:document.forms.{$formName}.action='{$eventUrl}&amp;eventName=Add';document.forms.{$formName}.submit();">Add</a><br/>
          <a href="javascript:document.forms.{$formName}.action='{$eventUrl}&amp;eventName=Remove';document.forms.{$formName}.submit();">Remove</a>
        </td>
        <td>
          <select name="SelectedParticipants" size="10" multiple="multiple">
            <xsl:for-each select="$workingDocument//*[local-name()='Parameter'][@Name = $groupName]/*[local-name()='Values']/*[local-name()='Value']">
              <option value="{.}"><xsl:value-of select="."/></option>
            </xsl:for-each>
          </select>
        </td>
      </tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
