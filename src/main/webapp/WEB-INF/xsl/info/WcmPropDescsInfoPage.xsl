<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties step of the entry template designer (WcmPropDescsInfoPage): the template's class
  with a link to the class chooser, then one row for each property the user may set (the module's
  property descriptions, as WcmDesignerPropertiesUtil.isValidPropDesc takes them) with its default
  value (a field named by its symbolic name), its access ("<name>Edit": 1 editable, 2 read-only,
  4 hidden, 3 both) and whether it is required ("<name>Required"), as the template ("output") holds them.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="w java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="output" select="/.."/>
  <xsl:param name="formName" select="''"/>
  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="objectType" select="''"/>
  <xsl:param name="className" select="''"/>
  <xsl:param name="rootClassId" select="''"/>
  <xsl:param name="showSelectClassLink" select="'1'"/>
  <xsl:param name="propertyExceptions" select="/.."/>

  <xsl:variable name="object" select="$output/w:response/w:objectset/*[not(self::w:count)][1]"/>

  <xsl:template match="/">
    <xsl:for-each select="$propertyExceptions//w:error">
      <div class="wcmError"><xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(string(w:message))"/></div>
    </xsl:for-each>
    <table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
      <tr>
        <td>Class:</td>
        <td colspan="3">
          <xsl:value-of select="$object/w:classdesc/w:name"/>
          <xsl:if test="$showSelectClassLink != '0' and $formName != ''">
            <xsl:variable name="chooser"
                select="concat('operations/SelectClass.jsp?windowIdMode=CREATE_POPUP&amp;objectType=', $objectType,
                  '&amp;objectStoreName=', java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($object/w:objectstore/w:name)),
                  '&amp;rootClass=', java:java.net.URLEncoder.encode(string($rootClassId), 'UTF-8'),
                  '&amp;parentFormId=', $formName,
                  '&amp;returnUrl=', java:java.net.URLEncoder.encode(concat($eventURL, '&amp;eventName=SetClass'), 'UTF-8'))"/>
            <xsl:text> </xsl:text>
            <a href="#" onclick="window.open('{$chooser}', 'selectClass', 'width=400,height=500,resizable=yes,scrollbars=yes'); return false;">Select Class</a>
          </xsl:if>
        </td>
      </tr>
      <tr><th align="left">Property</th><th align="left">Default Value</th><th align="left">Access</th><th align="left">Required</th></tr>
      <xsl:apply-templates select="//w:propdesc[not(w:issysgen = 1) and not(w:datatype = 1) and not(w:ishidden = 1)
          and not(w:isreadonly = 1) and not(w:issysowned = 1 and w:setability = 3)]"/>
    </table>
  </xsl:template>

  <xsl:template match="w:propdesc">
    <xsl:variable name="symname" select="string(w:symname)"/>
    <xsl:variable name="property" select="$object/w:properties/w:property[w:symname = $symname]"/>
    <xsl:variable name="access">
      <xsl:choose>
        <xsl:when test="$property/w:isreadonly = 1 and $property/w:ishidden = 1">3</xsl:when>
        <xsl:when test="$property/w:isreadonly = 1">2</xsl:when>
        <xsl:when test="$property/w:ishidden = 1">4</xsl:when>
        <xsl:otherwise>1</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <tr>
      <td><xsl:value-of select="w:name"/>:</td>
      <td>
        <xsl:choose>
          <xsl:when test="w:cardinality = 0 and w:datatype != 3 and w:datatype != 7">
            <input type="text" name="{$symname}" value="{$property/w:value}"/>
          </xsl:when>
          <xsl:otherwise>
            <!-- an object value with no id is the empty value the designer writes to keep the access and
                 required settings (its name text is null): no value to show -->
            <xsl:for-each select="$property//w:value[not(ancestor::w:value) and not(w:id = '')]">
              <xsl:if test="position() &gt; 1">, </xsl:if>
              <xsl:value-of select="."/>
            </xsl:for-each>
          </xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <select name="{$symname}Edit">
          <option value="1">Editable</option>
          <option value="2"><xsl:if test="$access = 2"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Read only</option>
          <option value="4"><xsl:if test="$access = 4"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Hidden</option>
          <option value="3"><xsl:if test="$access = 3"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Read only and hidden</option>
        </select>
      </td>
      <td>
        <input type="checkbox" name="{$symname}Required" value="1">
          <xsl:if test="w:isvalreq = 1 or $property/w:isvalreq = 1"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
