<?xml version="1.0" encoding="UTF-8"?>
<!--
  The Workflow Groups panel of a step or launch step (WcmGroupInfoPage): each participant
  parameter with its members, and for one the step may write a link to the group page
  (groupSelectUrl, which ends with groupName=).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="baseUrl" select="''"/>
  <xsl:param name="formName" select="'GroupInfoPage'"/>
  <xsl:param name="groupSelectUrl" select="''"/>

  <xsl:variable name="groups" select="//*[local-name()='Parameter'][@Type = 'participant']"/>

  <xsl:template match="/">
    <form name="{$formName}" id="{$formName}" method="POST" action="{$baseUrl}">
      <xsl:choose>
        <xsl:when test="$groups">
          <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
            <xsl:for-each select="$groups">
              <tr>
                <td><xsl:value-of select="@DisplayName"/>:</td>
                <td>
                  <xsl:for-each select="*[local-name()='Values']/*[local-name()='Value']">
                    <xsl:if test="position() &gt; 1">, </xsl:if>
                    <xsl:value-of select="."/>
                  </xsl:for-each>
                </td>
                <td>
                  <xsl:if test="@Mode != 'in'"><a href="{$groupSelectUrl}{@Name}">Modify</a></xsl:if>
                </td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:when>
        <xsl:otherwise><div>There are no workflow groups.</div></xsl:otherwise>
      </xsl:choose>
    </form>
  </xsl:template>

</xsl:stylesheet>
