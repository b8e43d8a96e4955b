<?xml version="1.0" encoding="UTF-8"?>
<!--
  Security policies and their templates. With selectedObjects 'securitytemplate' (WcmTemplatesInfoPage)
  the document is one policy: a row for each version state (releaseId ... supercededId with their
  texts) and for each application template, with its template's name; unless infoPageMode, Add or
  Modify opens the template wizard (templateUrl, the LaunchTemplate event) and Remove takes the
  template out (removeLinkURL). Otherwise (SecurityPolicyListView) it lists the object store's
  policies, each name sending selectLinkEventName to selectLinkEventTarget at selectLinkURL in the same window.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="selectedObjects" select="''"/>
  <xsl:param name="infoPageMode" select="false()"/>
  <xsl:param name="pathString" select="''"/>
  <xsl:param name="templateUrl" select="''"/>
  <xsl:param name="removeLinkURL" select="''"/>
  <xsl:param name="releaseId" select="''"/>
  <xsl:param name="inProcessId" select="''"/>
  <xsl:param name="reservationId" select="''"/>
  <xsl:param name="supercededId" select="''"/>
  <xsl:param name="releaseText" select="''"/>
  <xsl:param name="inProcessText" select="''"/>
  <xsl:param name="reservationText" select="''"/>
  <xsl:param name="supercededText" select="''"/>
  <xsl:param name="selectLinkURL" select="''"/>
  <xsl:param name="selectLinkEventName" select="''"/>
  <xsl:param name="selectLinkEventTarget" select="''"/>
  <xsl:param name="wsNoItemsMessage" select="''"/>
  <xsl:param name="windowId" select="''"/>

  <xsl:variable name="policy" select="//*[local-name()='securitypolicy'][1]"/>
  <xsl:variable name="storeName" select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($policy/*[local-name()='objectstore']/*[local-name()='name']))"/>
  <xsl:variable name="templates" select="$policy/*[local-name()='securitytemplates']/*[local-name()='securitytemplate'][not(*[local-name()='state'])]"/>

  <xsl:template match="/">
    <xsl:if test="$pathString != ''"><p><b><xsl:value-of select="$pathString"/></b></p></xsl:if>
    <xsl:choose>
      <xsl:when test="$selectedObjects = 'securitytemplate'"><xsl:call-template name="templates"/></xsl:when>
      <xsl:otherwise><xsl:call-template name="policies"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="templates">
    <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
      <tr><th align="left">State</th><th align="left">Template</th><th/></tr>
      <xsl:call-template name="state"><xsl:with-param name="id" select="$releaseId"/><xsl:with-param name="text" select="$releaseText"/></xsl:call-template>
      <xsl:call-template name="state"><xsl:with-param name="id" select="$inProcessId"/><xsl:with-param name="text" select="$inProcessText"/></xsl:call-template>
      <xsl:call-template name="state"><xsl:with-param name="id" select="$reservationId"/><xsl:with-param name="text" select="$reservationText"/></xsl:call-template>
      <xsl:call-template name="state"><xsl:with-param name="id" select="$supercededId"/><xsl:with-param name="text" select="$supercededText"/></xsl:call-template>
      <xsl:for-each select="$templates">
        <xsl:variable name="id" select="string(*[local-name()='applystateid'])"/>
        <xsl:if test="$id != $releaseId and $id != $inProcessId and $id != $reservationId and $id != $supercededId">
          <xsl:call-template name="state"><xsl:with-param name="id" select="$id"/><xsl:with-param name="text" select="'Application'"/></xsl:call-template>
        </xsl:if>
      </xsl:for-each>
    </table>
    <xsl:if test="not($infoPageMode)">
      <p><a href="{$templateUrl}&amp;objectStoreName={$storeName}&amp;id={$policy/*[local-name()='id']}">Add Application Template</a></p>
    </xsl:if>
  </xsl:template>

  <xsl:template name="state">
    <xsl:param name="id"/>
    <xsl:param name="text"/>
    <xsl:variable name="template" select="$templates[string(*[local-name()='applystateid']) = $id]"/>
    <xsl:variable name="name" select="string($template/*[local-name()='name'])"/>
    <xsl:variable name="launch" select="concat($templateUrl, '&amp;objectStoreName=', $storeName, '&amp;id=', $policy/*[local-name()='id'], '&amp;applyStateId=', java:java.net.URLEncoder.encode($id, 'UTF-8'))"/>
    <tr>
      <td><xsl:value-of select="$text"/></td>
      <td>
        <xsl:value-of select="$name"/>
        <xsl:if test="$template and string($template/*[local-name()='isenabled']) = '0'"> (disabled)</xsl:if>
      </td>
      <td>
        <xsl:if test="not($infoPageMode)">
          <xsl:choose>
            <xsl:when test="$template">
              <a href="{$launch}&amp;op=ModifyWizard&amp;label={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($name)}">Modify</a>
              <xsl:text> </xsl:text>
              <a href="{$removeLinkURL}&amp;applyStateId={java:java.net.URLEncoder.encode($id, 'UTF-8')}">Remove</a>
            </xsl:when>
            <xsl:otherwise>
              <a href="{$launch}&amp;label={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($text))}">Add</a>
            </xsl:otherwise>
          </xsl:choose>
        </xsl:if>
      </td>
    </tr>
  </xsl:template>

  <xsl:template name="policies">
    <xsl:variable name="policies" select="//*[local-name()='securitypolicy']"/>
    <xsl:variable name="separator">
      <xsl:choose>
        <xsl:when test="contains($selectLinkURL, '?')">&amp;</xsl:when>
        <xsl:otherwise>?</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:if test="not($policies)"><p><xsl:value-of select="$wsNoItemsMessage"/></p></xsl:if>
    <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
      <xsl:for-each select="$policies">
        <xsl:variable name="name" select="string(*[local-name()='name'])"/>
        <tr>
          <td>
            <xsl:choose>
              <xsl:when test="$selectLinkURL != ''">
                <a href="{$selectLinkURL}{$separator}{$windowId}eventTarget={$selectLinkEventTarget}&amp;eventName={$selectLinkEventName}&amp;objectStoreName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(*[local-name()='objectstore']/*[local-name()='name']))}&amp;id={*[local-name()='id']}&amp;label={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($name)}"><xsl:value-of select="$name"/></a>
              </xsl:when>
              <xsl:otherwise><xsl:value-of select="$name"/></xsl:otherwise>
            </xsl:choose>
          </td>
          <td><xsl:value-of select="*[local-name()='desctext']"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
