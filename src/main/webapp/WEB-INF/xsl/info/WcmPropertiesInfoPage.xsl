<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of an object (WcmPropertiesInfoPage, WcmSelectPropertiesPage): one row for each
  visible property description of its class (the module's XML), with the object's value from the
  "output" document. Settable single values are text fields named by their symbolic name, which
  the page's form posts; a multi-valued property links to its value page (the module's ChangePage
  event, which keeps the form's values first), as does a single value from a choice list with
  groups; other choice lists offer their values; a settable object value links to the object
  chooser (SelectObject). Required properties are marked with *. The add and check-in pages add
  the major or minor version choice.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="w java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="output" select="/.."/>
  <xsl:param name="readonly" select="''"/>
  <xsl:param name="formName" select="''"/>
  <xsl:param name="objectType" select="''"/>
  <xsl:param name="printViewURL" select="''"/>
  <xsl:param name="printViewCommand" select="''"/>
  <xsl:param name="multiValueDataInputPage" select="''"/>
  <xsl:param name="multiValueSelectPage" select="''"/>
  <xsl:param name="choiceNavigationPage" select="''"/>
  <xsl:param name="multiValueHierSelectPage" select="''"/>
  <xsl:param name="propertyExceptions" select="/.."/>
  <xsl:param name="showSelectClassLink" select="''"/>
  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="rootClassId" select="''"/>
  <!-- the compound document section of the add and check-in pages -->
  <xsl:param name="showCD" select="false()"/>
  <xsl:param name="canEditCD" select="true()"/>
  <xsl:param name="addChildLabel" select="''"/>
  <!-- the add and check-in pages' version choice, posted as promoteVersion (1 major, 0 minor): set
       by the module (a boolean) on those pages only, offered when the user may promote -->
  <xsl:param name="promoteAsMajorVersion" select="''"/>
  <xsl:param name="rightToPromote" select="true()"/>

  <xsl:variable name="object" select="$output/w:response/w:objectset/*[not(self::w:count)][1]"/>
  <xsl:variable name="encodedObjectStoreName"
      select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($object/w:objectstore/w:name))"/>

  <xsl:template match="/">
    <xsl:for-each select="$propertyExceptions//w:error">
      <div class="wcmError"><xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(string(w:message))"/></div>
    </xsl:for-each>
    <xsl:if test="$printViewURL != ''">
      <div><a href="{$printViewURL}" target="_blank"><xsl:value-of select="$printViewCommand"/></a></div>
    </xsl:if>
    <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
      <!-- a new object (add and check-in wizards): its class, with the class chooser, which posts the form to the SetClass event -->
      <xsl:if test="$showSelectClassLink = '1' and $formName != ''">
        <xsl:variable name="rootClassParameter">
          <xsl:if test="$rootClassId != ''">&amp;rootClass=<xsl:value-of select="java:java.net.URLEncoder.encode(string($rootClassId), 'UTF-8')"/></xsl:if>
        </xsl:variable>
        <tr>
          <td>Class:</td>
          <td>
            <xsl:value-of select="$object/w:classdesc/w:name"/>
            <xsl:text> </xsl:text>
            <a href="#" onclick="window.open('operations/SelectClass.jsp?windowIdMode=CREATE_POPUP&amp;objectType={$objectType}&amp;objectStoreName={$encodedObjectStoreName}{$rootClassParameter}&amp;parentFormId={$formName}&amp;returnUrl={java:java.net.URLEncoder.encode(concat($eventURL, '&amp;eventName=SetClass'), 'UTF-8')}', 'selectClass', 'width=400,height=500,resizable=yes,scrollbars=yes'); return false;">Select Class</a>
          </td>
        </tr>
      </xsl:if>
      <xsl:apply-templates select="//w:propdesc[w:ishidden != 1][w:cardinality != 1]"/>
      <xsl:if test="string($promoteAsMajorVersion) != '' and $rightToPromote and $readonly != '1' and $formName != ''">
        <tr>
          <td>Version:</td>
          <td>
            <input type="radio" name="promoteVersion" value="1">
              <xsl:if test="$promoteAsMajorVersion"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input>
            <xsl:text>Major version </xsl:text>
            <input type="radio" name="promoteVersion" value="0">
              <xsl:if test="not($promoteAsMajorVersion)"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input>
            <xsl:text>Minor version</xsl:text>
          </td>
        </tr>
      </xsl:if>
      <!-- its children: added, or shown on the Show Children page, each posting the form to its event -->
      <xsl:if test="$showCD and $formName != ''">
        <tr>
          <td>Children:</td>
          <td>
            <xsl:if test="$canEditCD and $addChildLabel != ''">
              <a href="javascript:document.forms.{$formName}.action='{$eventURL}&amp;eventName=AddChild';document.forms.{$formName}.submit();"><xsl:value-of select="$addChildLabel"/></a>
              <xsl:text> </xsl:text>
            </xsl:if>
            <a href="javascript:document.forms.{$formName}.action='{$eventURL}&amp;eventName=ShowChildren';document.forms.{$formName}.submit();">Show Children</a>
          </td>
        </tr>
      </xsl:if>
    </table>
  </xsl:template>

  <xsl:template match="w:propdesc">
    <xsl:variable name="symname" select="string(w:symname)"/>
    <xsl:variable name="property" select="$object/w:properties/w:property[w:symname = $symname]"/>
    <xsl:variable name="editable"
        select="$readonly != '1' and $formName != '' and w:isreadonly != 1 and w:setability = 0 and w:datatype != 1 and w:datatype != 3 and w:datatype != 7"/>
    <tr>
      <td>
        <xsl:value-of select="w:name"/>
        <xsl:if test="w:isvalreq = 1"> *</xsl:if>
        <xsl:text>:</xsl:text>
      </td>
      <td>
        <xsl:choose>
          <xsl:when test="$editable and w:cardinality = 0 and w:choices and w:ishierarchical != 1">
            <select name="{$symname}">
              <option value=""></option>
              <xsl:for-each select="w:choices//w:choice[w:value]">
                <option value="{w:value}">
                  <xsl:if test="string(w:value) = string($property/w:value)"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                  <xsl:value-of select="w:name"/>
                </option>
              </xsl:for-each>
            </select>
          </xsl:when>
          <xsl:when test="$editable and w:cardinality = 0 and not(w:choices)">
            <input type="text" name="{$symname}" value="{$property/w:value}"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:call-template name="values">
              <xsl:with-param name="property" select="$property"/>
            </xsl:call-template>
            <xsl:if test="$editable and (w:cardinality = 2 or w:choices)">
              <xsl:variable name="page">
                <xsl:choose>
                  <xsl:when test="w:cardinality = 0"><xsl:value-of select="$choiceNavigationPage"/></xsl:when>
                  <xsl:when test="w:choices and w:ishierarchical = 1"><xsl:value-of select="$multiValueHierSelectPage"/></xsl:when>
                  <xsl:when test="w:choices"><xsl:value-of select="$multiValueSelectPage"/></xsl:when>
                  <xsl:otherwise><xsl:value-of select="$multiValueDataInputPage"/></xsl:otherwise>
                </xsl:choose>
              </xsl:variable>
              <xsl:text> </xsl:text>
              <a href="javascript:document.forms.{$formName}.action='{$page}&amp;propertySymname={$symname}&amp;objectStoreName={$encodedObjectStoreName}&amp;id={$object/w:id}&amp;objectType={$objectType}&amp;choiceId={w:choices/w:id}&amp;label={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(w:name))}';document.forms.{$formName}.submit();">Edit</a>
            </xsl:if>
            <!-- a settable object value: the object chooser, opened by the module's SelectObject event (the form's values kept first), which sets it -->
            <xsl:if test="$readonly != '1' and $formName != '' and w:isreadonly != 1 and w:setability = 0 and w:datatype = 7 and w:cardinality = 0">
              <xsl:text> </xsl:text>
              <a href="javascript:document.forms.{$formName}.action='{$eventURL}&amp;eventName=SelectObject&amp;propertySymname={$symname}&amp;objectStoreName={$encodedObjectStoreName}&amp;class={w:reqclass/w:symname}';document.forms.{$formName}.submit();">Select</a>
            </xsl:if>
          </xsl:otherwise>
        </xsl:choose>
      </td>
    </tr>
  </xsl:template>

  <!-- The values of a property, separated by commas; an object value by its name. -->
  <xsl:template name="values">
    <xsl:param name="property"/>
    <xsl:for-each select="$property//w:value[not(ancestor::w:value)]">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:choose>
        <xsl:when test="w:namevalue"><xsl:value-of select="w:namevalue"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
      </xsl:choose>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
