<?xml version="1.0" encoding="UTF-8"?>
<!--
  The attachments of a form workflow step (FormAttachmentsListView): each attachment, under its alias
  when the policy gives one, which opens and closes (selectAttachmentUrl, posting the form formName)
  to show its items; an attachment whose commands hold Assign has its Assign link (assignLinkURL),
  under the command's alias when the policy gives one, with the attachment's entry template when the policy names one.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="formName" select="''"/>
  <xsl:param name="selectAttachmentUrl" select="''"/>
  <xsl:param name="assignLinkURL" select="''"/>
  <xsl:param name="documentNameProperty" select="'DocumentTitle'"/>

  <xsl:template match="/">
    <xsl:variable name="attachments" select="/*/*[local-name()='attachment']"/>
    <xsl:if test="$attachments">
      <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
        <xsl:for-each select="$attachments">
          <xsl:variable name="name" select="string(*[local-name()='name'])"/>
          <xsl:variable name="alias" select="string(*[local-name()='alias'])"/>
          <xsl:variable name="encodedName" select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($name)"/>
          <xsl:variable name="open" select="*[local-name()='isdisplayed'] = 'true'"/>
          <xsl:variable name="template" select="*[local-name()='entrytemplate']"/>
          <xsl:variable name="assignAlias" select="string(*[local-name()='commands']/*[local-name()='command'][*[local-name()='name'] = 'Assign']/*[local-name()='alias'])"/>
          <tr>
            <td>
              <a href="javascript:document.forms.{$formName}.action='{$selectAttachmentUrl}&amp;attachmentName={$encodedName}&amp;mode={substring('ExpandCollapse', 1 + 6 * $open, 6 + 2 * $open)}';document.forms.{$formName}.submit();">
                <xsl:choose>
                  <xsl:when test="$alias != ''"><xsl:value-of select="$alias"/></xsl:when>
                  <xsl:otherwise><xsl:value-of select="$name"/></xsl:otherwise>
                </xsl:choose>
              </a>
              <xsl:if test="*[local-name()='mode'] != 'in' and $assignLinkURL != '' and *[local-name()='commands']/*[local-name()='command'][*[local-name()='name'] = 'Assign']">
                <xsl:text> </xsl:text>
                <a>
                  <xsl:attribute name="href">
                    <xsl:value-of select="concat($assignLinkURL, '&amp;attachmentName=', $encodedName)"/>
                    <xsl:if test="$template">
                      <xsl:value-of select="concat('&amp;entrytemplate=', $template/*[local-name()='id'], '&amp;entrytemplateVerSerId=', $template/*[local-name()='verserid'],
                        '&amp;entrytemplateObjectStore=', java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($template/*[local-name()='objectstore']/*[local-name()='name'])))"/>
                    </xsl:if>
                  </xsl:attribute>
                  <xsl:choose>
                    <xsl:when test="normalize-space($assignAlias) != ''"><xsl:value-of select="$assignAlias"/></xsl:when>
                    <xsl:otherwise>Assign</xsl:otherwise>
                  </xsl:choose>
                </a>
              </xsl:if>
            </td>
          </tr>
          <xsl:if test="$open">
            <xsl:for-each select=".//*[*[local-name()='id']][*[local-name()='properties']]">
              <tr>
                <td>&#160;&#160;<xsl:value-of select="*[local-name()='properties']/*[*[local-name()='symname'] = $documentNameProperty]/*[local-name()='value']"/></td>
              </tr>
            </xsl:for-each>
          </xsl:if>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
