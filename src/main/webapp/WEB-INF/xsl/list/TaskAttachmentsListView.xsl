<?xml version="1.0" encoding="UTF-8"?>
<!--
  The attachments of a task form (TaskAttachmentsListView): each attachment of the document, which
  opens and closes (selectAttachmentUrl, posting the form formName) to show its items; an
  attachment the step may change has its Assign link (assignLinkURL).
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
          <xsl:variable name="encodedName" select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($name)"/>
          <xsl:variable name="open" select="*[local-name()='isdisplayed'] = 'true'"/>
          <tr>
            <td>
              <a href="javascript:document.forms.{$formName}.action='{$selectAttachmentUrl}&amp;attachmentName={$encodedName}&amp;mode={substring('ExpandCollapse', 1 + 6 * $open, 6 + 2 * $open)}';document.forms.{$formName}.submit();">
                <xsl:value-of select="$name"/>
              </a>
              <xsl:if test="*[local-name()='mode'] != 'in' and $assignLinkURL != ''">
                <xsl:text> </xsl:text>
                <a href="{$assignLinkURL}&amp;attachmentName={$encodedName}">Assign</a>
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
