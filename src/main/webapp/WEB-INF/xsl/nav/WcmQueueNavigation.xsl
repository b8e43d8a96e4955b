<?xml version="1.0" encoding="UTF-8"?>
<!--
  The inboxes of the Tasks page (TasksNavigation): the user's inboxes or the public inboxes of the
  Queues document; each links to the module's Select event with its type and names.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="title" select="''"/>

  <xsl:variable name="queues" select="//*[local-name()='Queue']"/>

  <xsl:template match="/">
    <div class="wcmNavigationLabel"><xsl:value-of select="$title"/></div>
    <xsl:choose>
      <xsl:when test="$queues">
        <table class="wcmNavigationList" border="0" cellspacing="0" cellpadding="2">
          <xsl:for-each select="$queues">
            <tr>
              <td>
                <a href="{$eventURL}&amp;eventName=Select&amp;queueType={@Type}&amp;queueName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(@Name))}&amp;queueNameLocalized={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(@LocalizedName))}">
                  <xsl:value-of select="@LocalizedName"/>
                </a>
              </td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><div>There are no inboxes.</div></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
