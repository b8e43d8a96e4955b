<?xml version="1.0" encoding="UTF-8"?>
<!--
  The items of the selected attachment of a step (WcmAttachmentsListView): the documents, folders
  and other objects of the response/objectset document, each with its content or information link
  (a UNC/URL reference: its path) and, where the step may change the attachment, Unassign and Remove;
  with no item other than unassigned ones, the Assign links (assignLinkURL, assignExternalLinkURL).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="baseURL" select="''"/>
  <xsl:param name="documentNameProperty" select="'DocumentTitle'"/>
  <xsl:param name="folderNameProperty" select="'FolderName'"/>
  <xsl:param name="assignLinkURL" select="''"/>
  <xsl:param name="assignExternalLinkURL" select="''"/>
  <xsl:param name="unassignLinkURL" select="''"/>
  <xsl:param name="removeLinkURL" select="''"/>

  <xsl:variable name="items"
      select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='id']][not(*[local-name()='mimetype'] = 'application/x-filenet-unassigned')]"/>
  <!-- an unassigned item (an emptied or empty slot): the Assign links fill it -->
  <xsl:variable name="slot"
      select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='mimetype'] = 'application/x-filenet-unassigned']/*[local-name()='id']"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$items">
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <xsl:apply-templates select="$items"/>
        </table>
      </xsl:when>
      <xsl:when test="$assignLinkURL != ''">
        <div>
          <a href="{$assignLinkURL}&amp;id={$slot}">Assign</a>
          <xsl:if test="$assignExternalLinkURL != ''">
            <xsl:text> | </xsl:text>
            <a href="{$assignExternalLinkURL}&amp;id={$slot}">Assign UNC/URL</a>
          </xsl:if>
        </div>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*">
    <xsl:variable name="id" select="string(*[local-name()='id'])"/>
    <xsl:variable name="objectStoreName" select="string(*[local-name()='objectstore']/*[local-name()='name'])"/>
    <xsl:variable name="properties" select="*[local-name()='properties']/*[local-name()='property']"/>
    <xsl:variable name="name">
      <xsl:choose>
        <xsl:when test="local-name() = 'folder'"><xsl:value-of select="$properties[*[local-name()='symname'] = $folderNameProperty]/*[local-name()='value']"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$properties[*[local-name()='symname'] = $documentNameProperty]/*[local-name()='value']"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="item"
        select="concat('&amp;objectStoreName=', java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($objectStoreName),
            '&amp;id=', $id, '&amp;vsId=', *[local-name()='verserid'], '&amp;objectType=', local-name(), '&amp;position=', count(preceding-sibling::*[*[local-name()='id']]) + 1)"/>
    <tr>
      <td>
        <xsl:choose>
          <xsl:when test="*[local-name()='mimetype'] = 'application/x-filenet-reference'"><xsl:value-of select="$id"/></xsl:when>
          <xsl:when test="local-name() = 'document'">
            <a href="{$baseURL}/getContent?objectStoreName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($objectStoreName)}&amp;id={$id}&amp;objectType=document" target="_blank">
              <xsl:value-of select="$name"/>
            </a>
          </xsl:when>
          <xsl:when test="string($name) != ''"><xsl:value-of select="$name"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="$id"/></xsl:otherwise>
        </xsl:choose>
      </td>
      <xsl:if test="$unassignLinkURL != ''">
        <td><a href="{$unassignLinkURL}{$item}">Unassign</a></td>
      </xsl:if>
      <xsl:if test="$removeLinkURL != ''">
        <td><a href="{$removeLinkURL}{$item}">Remove</a></td>
      </xsl:if>
    </tr>
  </xsl:template>

</xsl:stylesheet>
