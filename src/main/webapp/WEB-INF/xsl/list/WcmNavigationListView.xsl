<?xml version="1.0" encoding="UTF-8"?>
<!--
  The navigation list (WcmNavigationListView, BrowseNavigation): the object stores, or the folders
  and stored searches of the selected object store or folder, as the response/objectset document
  the module sets. Each item links to the module's Select event, or to its own url (shortcuts); with
  maxRows, the items are paged through its PageChange event.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="extraParams" select="''"/>
  <xsl:param name="title" select="''"/>
  <xsl:param name="warningMsg" select="''"/>
  <xsl:param name="showNoItemMessage" select="false()"/>
  <xsl:param name="wsNoItemsMessage" select="''"/>
  <xsl:param name="documentNameProperty" select="''"/>
  <xsl:param name="folderNameProperty" select="''"/>
  <xsl:param name="customObjectNameProperty" select="''"/>
  <xsl:param name="maxRows" select="0"/>
  <xsl:param name="currentPage" select="1"/>
  <xsl:param name="pagingLabel" select="''"/>
  <!-- SelectableBrowseNavigation: a check box before each folder, named checkboxName, valued id:name -->
  <xsl:param name="showCheckboxColumn" select="false()"/>
  <xsl:param name="checkboxName" select="'selectCheckBox'"/>

  <!-- The listed objects: the children of the object set that have an id or their own url (not the
       counts). -->
  <xsl:variable name="items"
      select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='id'] or *[local-name()='url']]"/>
  <xsl:variable name="pageCount">
    <xsl:choose>
      <xsl:when test="$maxRows &gt; 0"><xsl:value-of select="ceiling(count($items) div $maxRows)"/></xsl:when>
      <xsl:otherwise>1</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="first">
    <xsl:choose>
      <xsl:when test="$maxRows &gt; 0"><xsl:value-of select="($currentPage - 1) * $maxRows + 1"/></xsl:when>
      <xsl:otherwise>1</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="last">
    <xsl:choose>
      <xsl:when test="$maxRows &gt; 0"><xsl:value-of select="$currentPage * $maxRows"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="count($items)"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>

  <xsl:template match="/">
    <xsl:if test="string($title) != ''">
      <div class="wcmNavigationLabel"><xsl:value-of select="$title"/></div>
    </xsl:if>
    <xsl:if test="string($warningMsg) != ''">
      <div class="wcmWarning"><xsl:value-of select="$warningMsg"/></div>
    </xsl:if>
    <xsl:choose>
      <xsl:when test="$items">
        <table class="wcmNavigationList" border="0" cellspacing="0" cellpadding="2">
          <xsl:for-each select="$items[position() &gt;= $first and position() &lt;= $last]">
            <tr>
              <xsl:if test="$showCheckboxColumn and local-name() = 'folder'">
                <td><input type="checkbox" name="{$checkboxName}"
                    value="{*[local-name()='id']}:{*[local-name()='properties']/*[local-name()='property'][string(*[local-name()='symname']) = $folderNameProperty]/*[local-name()='value']}"/></td>
              </xsl:if>
              <td><xsl:apply-templates select="." mode="link"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:if test="$pageCount &gt; 1">
          <div class="wcmPaging">
            <xsl:value-of select="$pagingLabel"/>
            <xsl:call-template name="pageLinks">
              <xsl:with-param name="page" select="1"/>
            </xsl:call-template>
          </div>
        </xsl:if>
      </xsl:when>
      <xsl:when test="$showNoItemMessage and string($wsNoItemsMessage) != ''">
        <div><xsl:value-of select="$wsNoItemsMessage"/></div>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <!-- An object store: selecting it shows its top folders. -->
  <xsl:template match="*[local-name()='objectstore']" mode="link">
    <xsl:variable name="name">
      <xsl:call-template name="objectStoreName"/>
    </xsl:variable>
    <a href="{$eventURL}&amp;eventName=Select&amp;objectType=objectstore&amp;objectStoreName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($name))}">
      <xsl:value-of select="$name"/>
    </a>
  </xsl:template>

  <!-- An item that names its own link and label (the favorites and their categories). -->
  <xsl:template match="*[*[local-name()='url']]" mode="link" priority="1">
    <a href="{*[local-name()='url']}"><xsl:value-of select="*[local-name()='alias']"/></a>
  </xsl:template>

  <!-- A folder, stored search or other object of an object store. -->
  <xsl:template match="*" mode="link">
    <xsl:variable name="type" select="local-name()"/>
    <xsl:variable name="id" select="string(*[local-name()='id'])"/>
    <xsl:variable name="objectStoreName">
      <xsl:for-each select="*[local-name()='objectstore']">
        <xsl:call-template name="objectStoreName"/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:variable name="nameProperty">
      <xsl:choose>
        <xsl:when test="$type = 'folder' or $type = 'select'"><xsl:value-of select="$folderNameProperty"/></xsl:when>
        <xsl:when test="$type = 'customobject'"><xsl:value-of select="$customObjectNameProperty"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$documentNameProperty"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="nameValue"
        select="string(*[local-name()='properties']/*[local-name()='property'][string(*[local-name()='symname']) = $nameProperty]/*[local-name()='value'])"/>
    <xsl:variable name="label">
      <xsl:choose>
        <xsl:when test="$nameValue != ''"><xsl:value-of select="$nameValue"/></xsl:when>
        <!-- a shortcut (WcmShortcut) has no properties: its alias names it -->
        <xsl:when test="string(*[local-name()='alias']) != ''"><xsl:value-of select="*[local-name()='alias']"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$id"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="mimeType">
      <xsl:choose>
        <xsl:when test="$type = 'folder'">
          <xsl:value-of select="*[local-name()='properties']/*[local-name()='property'][string(*[local-name()='symname']) = 'ContainerType']/*[local-name()='value']"/>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="*[local-name()='mimetype']"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="classId" select="string(*[local-name()='classdesc']/*[local-name()='id'])"/>
    <xsl:variable name="vsId" select="string(*[local-name()='verserid'])"/>
    <a>
      <xsl:attribute name="href">
        <xsl:value-of select="$eventURL"/>
        <xsl:text>&amp;eventName=Select&amp;objectType=</xsl:text>
        <xsl:value-of select="$type"/>
        <xsl:text>&amp;objectStoreName=</xsl:text>
        <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($objectStoreName))"/>
        <xsl:text>&amp;id=</xsl:text>
        <xsl:value-of select="$id"/>
        <xsl:text>&amp;label=</xsl:text>
        <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($label))"/>
        <xsl:if test="$classId != ''">
          <xsl:text>&amp;classId=</xsl:text>
          <xsl:value-of select="$classId"/>
        </xsl:if>
        <xsl:if test="$vsId != ''">
          <xsl:text>&amp;vsId=</xsl:text>
          <xsl:value-of select="$vsId"/>
        </xsl:if>
        <xsl:if test="string($mimeType) != ''">
          <xsl:text>&amp;mimeType=</xsl:text>
          <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(string($mimeType))"/>
        </xsl:if>
        <xsl:if test="string($extraParams) != ''">
          <xsl:text>&amp;</xsl:text>
          <xsl:value-of select="$extraParams"/>
        </xsl:if>
      </xsl:attribute>
      <xsl:value-of select="$label"/>
    </a>
  </xsl:template>

  <!-- The name of an object store element: its name, else its id. -->
  <xsl:template name="objectStoreName">
    <xsl:choose>
      <xsl:when test="string(*[local-name()='name']) != ''"><xsl:value-of select="*[local-name()='name']"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="*[local-name()='id']"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Page numbers from $page to the last page, the current one without a link. -->
  <xsl:template name="pageLinks">
    <xsl:param name="page"/>
    <xsl:text> </xsl:text>
    <xsl:choose>
      <xsl:when test="$page = $currentPage"><xsl:value-of select="$page"/></xsl:when>
      <xsl:otherwise>
        <a href="{$eventURL}&amp;eventName=PageChange&amp;page={$page}"><xsl:value-of select="$page"/></a>
      </xsl:otherwise>
    </xsl:choose>
    <xsl:if test="$page &lt; $pageCount">
      <xsl:call-template name="pageLinks">
        <xsl:with-param name="page" select="$page + 1"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
