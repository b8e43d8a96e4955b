<?xml version="1.0" encoding="UTF-8"?>
<!--
  The list of items (ItemsListView, for Browse BrowseListView): the documents and custom objects
  of the response/objectset document the module sets, one row each, with a column for each
  displayed property. Documents and stored searches link to their content (getContent, which opens a
  stored search or search template on its bookmark page); column headings sort through
  the module's Sort event and, with a page size, the rows are paged through its PageChange event.
  When the module has opened a multi-select form around the list, each row gets its check box and
  the list ends with the module's closing HTML. With the module's action helper (contextMenuHelper),
  each row has an Actions link that opens the menu of the actions available on its object (a
  document's record, the RecordInformation the module selects, hides Declare as Record).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="baseURL" select="''"/>
  <xsl:param name="namesOfProperties" select="/.."/>
  <xsl:param name="labelsOfProperties" select="/.."/>
  <xsl:param name="showDetailedView" select="false()"/>
  <xsl:param name="documentNameProperty" select="''"/>
  <xsl:param name="folderNameProperty" select="''"/>
  <xsl:param name="customObjectNameProperty" select="''"/>
  <xsl:param name="enableSorting" select="false()"/>
  <xsl:param name="pageSize" select="0"/>
  <xsl:param name="currentPage" select="1"/>
  <xsl:param name="pagingLabel" select="''"/>
  <xsl:param name="errmsg" select="''"/>
  <xsl:param name="wsNoItemsMessage" select="''"/>
  <xsl:param name="showCheckboxColumn" select="false()"/>
  <xsl:param name="multiSelectButtonHTML" select="''"/>
  <xsl:param name="showItemsFound" select="false()"/>
  <xsl:param name="contextMenuHelper" select="/.."/>
  <xsl:param name="selectLinkURL" select="''"/>
  <xsl:param name="selectLinkURLParams" select="''"/>
  <xsl:param name="selectLinkEventURL" select="''"/>
  <xsl:param name="selectLinkTitle" select="''"/>
  <!-- the module event the select URL raises, when the chooser names one -->
  <xsl:param name="selectLinkEventTarget" select="''"/>
  <xsl:param name="selectLinkEventName" select="''"/>

  <!-- The listed objects: the children of the object set that have an id (not the counts). -->
  <xsl:variable name="items"
      select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='id']]"/>
  <!-- Objects listed beside the rows (a list that imports this one names them): a row shows the properties of those that refer to it, and its Actions menu is theirs. -->
  <xsl:variable name="rowCompanions" select="/.."/>
  <xsl:variable name="pageCount">
    <xsl:choose>
      <xsl:when test="$pageSize &gt; 0"><xsl:value-of select="ceiling(count($items) div $pageSize)"/></xsl:when>
      <xsl:otherwise>1</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="first">
    <xsl:choose>
      <xsl:when test="$pageSize &gt; 0"><xsl:value-of select="($currentPage - 1) * $pageSize + 1"/></xsl:when>
      <xsl:otherwise>1</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="last">
    <xsl:choose>
      <xsl:when test="$pageSize &gt; 0"><xsl:value-of select="$currentPage * $pageSize"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="count($items)"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>

  <xsl:template match="/">
    <xsl:if test="string($errmsg) != ''">
      <div class="wcmError"><xsl:value-of select="$errmsg"/></div>
    </xsl:if>
    <xsl:if test="$showItemsFound">
      <div class="wcmItemsFound"><xsl:value-of select="count($items)"/> item(s) found</div>
    </xsl:if>
    <xsl:choose>
      <xsl:when test="$items">
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <xsl:if test="$showDetailedView">
            <tr>
              <xsl:if test="$showCheckboxColumn"><th></th></xsl:if>
              <th align="left">
                <xsl:call-template name="heading">
                  <xsl:with-param name="column" select="'!'"/>
                  <xsl:with-param name="label" select="''"/>
                </xsl:call-template>
              </th>
              <xsl:for-each select="$namesOfProperties">
                <xsl:variable name="position" select="position()"/>
                <th align="left">
                  <xsl:call-template name="heading">
                    <xsl:with-param name="column" select="string(.)"/>
                    <xsl:with-param name="label" select="string($labelsOfProperties[$position])"/>
                  </xsl:call-template>
                </th>
              </xsl:for-each>
            </tr>
          </xsl:if>
          <xsl:for-each select="$items[position() &gt;= $first and position() &lt;= $last]">
            <xsl:apply-templates select="." mode="row"/>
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
      <xsl:when test="string($wsNoItemsMessage) != ''">
        <div><xsl:value-of select="$wsNoItemsMessage"/></div>
      </xsl:when>
    </xsl:choose>
    <xsl:if test="string($multiSelectButtonHTML) != ''">
      <xsl:value-of select="$multiSelectButtonHTML" disable-output-escaping="yes"/>
      <xsl:if test="not(contains($multiSelectButtonHTML, '&lt;/form&gt;'))">
        <xsl:text disable-output-escaping="yes">&lt;/form&gt;</xsl:text>
      </xsl:if>
    </xsl:if>
  </xsl:template>

  <!-- A column heading: with sorting, a link to the Sort event for the column. -->
  <xsl:template name="heading">
    <xsl:param name="column"/>
    <xsl:param name="label"/>
    <xsl:variable name="text">
      <xsl:choose>
        <xsl:when test="$label != ''"><xsl:value-of select="$label"/></xsl:when>
        <xsl:when test="$column != '!'"><xsl:value-of select="$column"/></xsl:when>
      </xsl:choose>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="$enableSorting and string($text) != ''">
        <a href="{$eventURL}&amp;eventName=Sort&amp;sortColumn={$column}"><xsl:value-of select="$text"/></a>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- A row's check box, valued id:type:object store (the multi-select menu's form), with its object's actions ([available ids, multi-select ids]): the menu offers those every checked object takes. -->
  <xsl:template match="*" mode="checkbox">
    <xsl:param name="value"/>
    <xsl:param name="actions"/>
    <input type="checkbox" name="selectCheckBox" value="{$value}" actions="{$actions}"/>
  </xsl:template>

  <!-- A row: the check box, the name and the displayed properties of an object. -->
  <xsl:template match="*" mode="row">
    <xsl:variable name="type" select="local-name()"/>
    <xsl:variable name="id" select="string(*[local-name()='id'])"/>
    <!-- the companion that refers to the row, if any, is the object of the row's Actions menu -->
    <xsl:variable name="companion" select="$rowCompanions[*[local-name()='properties']/*/*[local-name()='value']/*[local-name()='id'] = $id]"/>
    <xsl:variable name="menuObject" select="$companion | self::*[not($companion)]"/>
    <xsl:variable name="objectStoreName">
      <xsl:for-each select="$menuObject/*[local-name()='objectstore']">
        <xsl:choose>
          <xsl:when test="string(*[local-name()='name']) != ''"><xsl:value-of select="*[local-name()='name']"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="*[local-name()='id']"/></xsl:otherwise>
        </xsl:choose>
      </xsl:for-each>
    </xsl:variable>
    <xsl:variable name="encodedObjectStoreName"
        select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($objectStoreName))"/>
    <xsl:variable name="nameProperty">
      <xsl:choose>
        <xsl:when test="$type = 'folder'"><xsl:value-of select="$folderNameProperty"/></xsl:when>
        <xsl:when test="$type = 'customobject'"><xsl:value-of select="$customObjectNameProperty"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$documentNameProperty"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="properties" select="(. | $companion)/*[local-name()='properties']/*[local-name()='property']"/>
    <xsl:variable name="nameValue"
        select="string($properties[string(*[local-name()='symname']) = $nameProperty]/*[local-name()='value'])"/>
    <xsl:variable name="label">
      <xsl:choose>
        <xsl:when test="$nameValue != ''"><xsl:value-of select="$nameValue"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$id"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <tr>
      <xsl:if test="$showCheckboxColumn">
        <td>
          <xsl:apply-templates select="." mode="checkbox">
            <xsl:with-param name="value" select="concat($id, ':', $type, ':', $encodedObjectStoreName)"/>
            <xsl:with-param name="actions">
              <xsl:if test="string($contextMenuHelper) != ''">
                <xsl:value-of select="java:getActionsAsString($contextMenuHelper, $type, string(*[local-name()='mimetype']), string(*[local-name()='classdesc']/*[local-name()='id']),
                    number(concat('0', *[local-name()='verstatus'])), number(concat('0', *[local-name()='majorvernum'])) = 0, string($objectStoreName))"/>
              </xsl:if>
            </xsl:with-param>
          </xsl:apply-templates>
        </td>
      </xsl:if>
      <td>
        <xsl:choose>
          <!-- a chooser: the name opens the select URL (or raises the select event) with the object and the chooser's own parameters -->
          <xsl:when test="string($selectLinkURL) != '' or string($selectLinkEventURL) != ''">
            <xsl:variable name="select" select="concat($selectLinkURL, $selectLinkEventURL)"/>
            <a title="{$selectLinkTitle}" href="{$select}{substring('?&amp;', 1 + contains($select, '?'), 1)}objectStoreName={$encodedObjectStoreName}&amp;id={$id}&amp;objectType={$type}&amp;vsId={*[local-name()='verserid']}&amp;label={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($label))}&amp;mimeType={*[local-name()='mimetype']}&amp;majorVersion={*[local-name()='majorvernum']}&amp;minorVersion={*[local-name()='minorvernum']}&amp;versionStatus={*[local-name()='verstatus']}&amp;{$selectLinkURLParams}{substring(concat('&amp;eventTarget=', $selectLinkEventTarget, '&amp;eventName=', $selectLinkEventName), 1, 1000 * number($selectLinkEventTarget != ''))}">
              <xsl:value-of select="$label"/>
            </a>
          </xsl:when>
          <xsl:when test="$type = 'document' or $type = 'storedsearch'">
            <a href="{$baseURL}/getContent?objectStoreName={$encodedObjectStoreName}&amp;id={$id}&amp;objectType=document">
              <!-- a form (its template, policy or data, which /getForm opens) in a window of its own, which the form's close closes -->
              <xsl:if test="contains(' application/x-filenet-itxformtemplate application/x-filenet-documentpolicy application/x-filenet-workflowpolicy application/x-filenet-formdata ', concat(' ', *[local-name()='mimetype'], ' '))">
                <xsl:attribute name="target">_blank</xsl:attribute>
              </xsl:if>
              <xsl:value-of select="$label"/>
            </a>
          </xsl:when>
          <xsl:otherwise><xsl:value-of select="$label"/></xsl:otherwise>
        </xsl:choose>
        <xsl:if test="string($contextMenuHelper) != ''">
          <xsl:text> </xsl:text>
          <a href="#" class="wcmActionsMenu">
            <xsl:attribute name="onclick">
              <xsl:value-of select="java:getOnContextMenuJavaScript($contextMenuHelper, string($objectStoreName), string($menuObject/*[local-name()='id']), local-name($menuObject),
                  string($label), number(concat('0', $menuObject/*[local-name()='majorvernum'])), number(concat('0', $menuObject/*[local-name()='minorvernum'])),
                  number(concat('0', $menuObject/*[local-name()='verstatus'])), string($menuObject/*[local-name()='verserid']),
                  string($menuObject/*[local-name()='mimetype']),
                  string($properties[string(*[local-name()='symname']) = 'RecordInformation']/*[local-name()='value']/*[local-name()='id']),
                  string($menuObject/*[local-name()='classdesc']/*[local-name()='id']))"/>
              <xsl:text>return false;</xsl:text>
            </xsl:attribute>
            <xsl:text>Actions</xsl:text>
          </a>
        </xsl:if>
      </td>
      <xsl:for-each select="$namesOfProperties">
        <xsl:variable name="name" select="string(.)"/>
        <td>
          <xsl:for-each select="$properties[string(*[local-name()='symname']) = $name]">
            <xsl:value-of select="*[local-name()='value']"/>
            <xsl:for-each select="*[local-name()='values']/*[local-name()='value']">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:value-of select="."/>
            </xsl:for-each>
          </xsl:for-each>
        </td>
      </xsl:for-each>
      <xsl:apply-templates select="." mode="rowActions"/>
    </tr>
  </xsl:template>

  <!-- Cells a list that imports this one adds at the end of a row (none here). -->
  <xsl:template match="*" mode="rowActions"/>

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
