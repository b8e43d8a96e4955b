<?xml version="1.0" encoding="UTF-8"?>
<!--
  The portlet and group page lists of the portal preferences, one row per item of the
  response/objectset document:
  - portlets (PrefRegisterPortletsInfoPage, PrefPortletsManagementInfoPage): the title opens
    selectLinkURL in a pop-up (the portlet's settings; in operationMode AddToLayout the title
    it takes on the page, returning to returnURL); readonly shows titles only; with unregisterUrl
    each row has an Unregister link.
  - grouppages (PrefGroupHomeInfoPage, operationMode selectGroup): the title opens the group page
    (selectLinkURL with groupId and title), with Preview and Setup and Set as Master links; the
    master group page (masterid) is marked.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java" exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="selectLinkURL" select="''"/>
  <xsl:param name="returnURL" select="''"/>
  <xsl:param name="unregisterUrl" select="''"/>
  <xsl:param name="operationMode" select="''"/>
  <xsl:param name="masterid" select="''"/>

  <xsl:template match="/">
    <table class="wcmListView" border="0" cellspacing="0" cellpadding="2">
      <xsl:for-each select="//*[local-name()='portlet']">
        <xsl:variable name="id" select="*[local-name()='id']"/>
        <xsl:variable name="title" select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(*[local-name()='title']))"/>
        <tr>
          <td>
            <xsl:choose>
              <xsl:when test="$operationMode='readonly'">
                <xsl:value-of select="*[local-name()='title']"/>
              </xsl:when>
              <xsl:when test="$operationMode='AddToLayout'">
                <a href="{$selectLinkURL}?op=startWizard&amp;windowIdMode=CREATE_POPUP&amp;id={$id}&amp;title={$title}&amp;returnUrl={$returnURL}" target="_blank" rel="opener"><xsl:value-of select="*[local-name()='title']"/></a>
              </xsl:when>
              <xsl:otherwise>
                <a href="{$selectLinkURL}?op=startWizard&amp;windowIdMode=CREATE_POPUP&amp;homePageMode=select&amp;id={$id}&amp;returnUrl={$returnURL}" target="_blank" rel="opener"><xsl:value-of select="*[local-name()='title']"/></a>
              </xsl:otherwise>
            </xsl:choose>
          </td>
          <td><xsl:value-of select="*[local-name()='description']"/></td>
          <td><xsl:value-of select="*[local-name()='portletServlet']"/></td>
          <xsl:if test="$unregisterUrl != ''">
            <td><a href="{$unregisterUrl}&amp;portletId={$id}">Unregister</a></td>
          </xsl:if>
        </tr>
      </xsl:for-each>
      <!-- the site pages' own container (PrefPortalPagesInfo.PLACE_ID) is no group page -->
      <xsl:for-each select="//*[local-name()='grouppage'][*[local-name()='id'] != 'groupId']">
        <xsl:variable name="id" select="*[local-name()='id']"/>
        <xsl:variable name="link" select="concat($selectLinkURL, '&amp;groupId=', $id, '&amp;title=', java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(string(*[local-name()='title'])))"/>
        <tr>
          <td><a href="{$link}"><xsl:value-of select="*[local-name()='title']"/></a>
            <xsl:if test="$id = $masterid"> (Master)</xsl:if></td>
          <td><xsl:value-of select="*[local-name()='description']"/></td>
          <td><a href="{$link}&amp;PreviewAndSetup=1">Preview and Setup</a></td>
          <td><a href="{$link}&amp;SelectAsMaster=1">Set as Master</a></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
