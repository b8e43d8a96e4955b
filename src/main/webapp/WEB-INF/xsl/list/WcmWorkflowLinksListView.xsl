<?xml version="1.0" encoding="UTF-8"?>
<!--
  The workflows to launch (WcmWorkflowLinksListView, Launch Workflow): the transferred workflow
  definition, or the workflow subscriptions of the selected object, of the response/objectset
  document. Each opens its launch step processor through getProcessor (the ProcessorId and the
  version the list adds), or, with a workflow policy (the PolicyId the list adds), the policy's launch
  form through getForm; a subscription launches with the object as attachment and its property map.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="baseURL" select="''"/>
  <xsl:param name="returnURL" select="''"/>
  <xsl:param name="attachmentId" select="''"/>
  <xsl:param name="showSubscriptions" select="true()"/>
  <xsl:param name="documentNameProperty" select="'DocumentTitle'"/>
  <xsl:param name="wsNoItemsMessage" select="''"/>
  <xsl:param name="selectMode" select="false()"/>
  <xsl:param name="eventURL" select="''"/>

  <xsl:variable name="items"
      select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='ProcessorId']]"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$selectMode">
        <!-- the workflow subscriptions of an object store (WcmSubscriptionsListView): each selects itself -->
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <xsl:for-each select="/*[local-name()='response']/*[local-name()='objectset']/*[local-name()!='count']">
            <xsl:variable name="label" select="string(*[local-name()='properties']/*[local-name()='property'][*[local-name()='symname']='DisplayName']/*[local-name()='value'])"/>
            <tr><td><a href="{$eventURL}&amp;eventName=Select&amp;id={*[local-name()='id']}&amp;label={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($label)}"><xsl:value-of select="$label"/></a></td></tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:when test="$items">
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <xsl:apply-templates select="$items"/>
        </table>
      </xsl:when>
      <xsl:otherwise><div><xsl:value-of select="$wsNoItemsMessage"/></div></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*">
    <xsl:variable name="properties" select="*[local-name()='properties']/*[local-name()='property']"/>
    <xsl:variable name="subscription" select="$showSubscriptions and local-name() = 'workflowsubscription'"/>
    <xsl:variable name="version">
      <xsl:choose>
        <xsl:when test="*[local-name()='vwversion']"><xsl:value-of select="*[local-name()='vwversion']"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$properties[*[local-name()='symname'] = 'VWVersion']/*[local-name()='value']"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="name">
      <xsl:choose>
        <xsl:when test="$properties[*[local-name()='symname'] = $documentNameProperty]">
          <xsl:value-of select="$properties[*[local-name()='symname'] = $documentNameProperty]/*[local-name()='value']"/>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="$properties[*[local-name()='symname'] = 'Name']/*[local-name()='value']"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="url">
      <xsl:value-of select="$baseURL"/>
      <xsl:choose>
        <xsl:when test="*[local-name()='PolicyId']">
          <xsl:text>/getForm?objectStoreName=</xsl:text>
          <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(*[local-name()='PolicyOsId']))"/>
          <xsl:text>&amp;id=</xsl:text>
          <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(string(*[local-name()='PolicyId']))"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:text>/getProcessor?processorType=launch&amp;workflowVersion=</xsl:text>
          <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($version))"/>
          <xsl:text>&amp;stepProcId=</xsl:text>
          <xsl:value-of select="*[local-name()='ProcessorId']"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:if test="$subscription">
        <xsl:text>&amp;attachmentId=</xsl:text>
        <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(string($attachmentId))"/>
        <xsl:text>&amp;propertyMap=</xsl:text>
        <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($properties[*[local-name()='symname'] = 'PropertyMap']/*[local-name()='value'])))"/>
      </xsl:if>
      <xsl:text>&amp;windowIdMode=CREATE_POPUP&amp;returnUrl=</xsl:text>
      <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(string($returnURL))"/>
    </xsl:variable>
    <tr>
      <td><a href="{$url}" target="_blank" rel="opener"><xsl:value-of select="$name"/></a></td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
