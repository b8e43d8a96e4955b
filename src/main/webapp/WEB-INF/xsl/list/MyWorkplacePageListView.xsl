<?xml version="1.0" encoding="UTF-8"?>
<!--
  The My Workplace pages of the preferences (PrefPortalPagesInfo): one row per page of the
  response/objectset/homepages document, with its label and description and links to the module's
  Modify, Preview and Setup and Delete events (the page id as the name parameter); with more
  than one page, a link to its Organize event.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="modifyUrl" select="''"/>
  <xsl:param name="deleteUrl" select="''"/>
  <xsl:param name="previewAndSetupUrl" select="''"/>

  <xsl:template match="/">
    <table class="wcmListView" border="0" cellspacing="0" cellpadding="2">
      <xsl:for-each select="//*[local-name()='homepages']/*[local-name()='object']">
        <xsl:variable name="id" select="*[@key='id']"/>
        <tr>
          <td><xsl:value-of select="*[@key='label']"/></td>
          <td><xsl:value-of select="*[@key='description']"/></td>
          <td><a href="{$modifyUrl}&amp;name={$id}">Modify</a></td>
          <td><a href="{$previewAndSetupUrl}&amp;name={$id}">Preview and Setup</a></td>
          <td><a href="{$deleteUrl}&amp;name={$id}">Delete</a></td>
        </tr>
      </xsl:for-each>
    </table>
    <!-- the module's Organize event, at the URL of its Modify event -->
    <xsl:if test="count(//*[local-name()='homepages']/*[local-name()='object']) &gt; 1">
      <a href="{substring-before($modifyUrl, 'eventName=Modify')}eventName=Organize{substring-after($modifyUrl, 'eventName=Modify')}">Organize Pages</a>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
