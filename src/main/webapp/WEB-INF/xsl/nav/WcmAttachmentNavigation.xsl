<?xml version="1.0" encoding="UTF-8"?>
<!--
  The attachment fields of a step (WcmAttachmentNavigation): each attachment parameter of the step
  element links to the module's Select event, which shows its items.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="title" select="''"/>

  <xsl:variable name="attachments" select="//*[local-name()='Parameter'][@Type = 'attachment']"/>

  <xsl:template match="/">
    <div class="wcmNavigationLabel"><xsl:value-of select="$title"/></div>
    <xsl:choose>
      <xsl:when test="$attachments">
        <table class="wcmNavigationList" border="0" cellspacing="0" cellpadding="2">
          <xsl:for-each select="$attachments">
            <tr>
              <td>
                <a href="{$eventURL}&amp;eventName=Select&amp;attachmentName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(@Name))}">
                  <xsl:value-of select="@DisplayName"/>
                </a>
                <xsl:text> (</xsl:text>
                <xsl:value-of select="count(*[local-name()='Attachments']/*[local-name()='Attachment'][@Name])"/>
                <xsl:text>)</xsl:text>
              </td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><div>There are no attachments.</div></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
