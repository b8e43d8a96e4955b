<?xml version="1.0" encoding="UTF-8"?>
<!--
  The content elements of a document (MultiTransferItemsListView, from MultiTransferElementUtil):
  one row per element with its file name and the displayed properties (its size). With
  showCheckboxColumn each row gets a check box selectCheckBox valued "documentId:element"; the
  file name links to the element's content (getContent, element).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="baseURL" select="''"/>
  <xsl:param name="listViewLabel" select="''"/>
  <xsl:param name="mainColumeLabel" select="''"/>
  <xsl:param name="showCheckboxColumn" select="false()"/>
  <xsl:param name="documentNameProperty" select="''"/>
  <xsl:param name="namesOfProperties" select="/.."/>
  <xsl:param name="labelsOfProperties" select="/.."/>

  <xsl:template match="/">
    <xsl:if test="$listViewLabel != ''"><div class="wcmFormText"><xsl:value-of select="$listViewLabel"/></div></xsl:if>
    <table border="0" cellpadding="2" cellspacing="0">
      <tr>
        <xsl:if test="$showCheckboxColumn"><th/></xsl:if>
        <th><xsl:value-of select="$mainColumeLabel"/></th>
        <xsl:for-each select="$labelsOfProperties"><th><xsl:value-of select="."/></th></xsl:for-each>
      </tr>
      <xsl:for-each select="//*[local-name()='objectset']/*[*[local-name()='element']]">
        <xsl:variable name="id" select="string(*[local-name()='id'])"/>
        <xsl:variable name="element" select="string(*[local-name()='element'])"/>
        <xsl:variable name="properties" select="*[local-name()='properties']/*[local-name()='property']"/>
        <tr>
          <xsl:if test="$showCheckboxColumn">
            <td><input type="checkbox" name="selectCheckBox" value="{$id}:{$element}"/></td>
          </xsl:if>
          <td>
            <a href="{$baseURL}/getContent?objectStoreName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(*[local-name()='objectstore']/*[local-name()='name']))}&amp;id={$id}&amp;objectType=document&amp;element={$element}">
              <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(string($properties[string(*[local-name()='symname']) = $documentNameProperty]/*[local-name()='value']))"/>
            </a>
          </td>
          <xsl:for-each select="$namesOfProperties">
            <xsl:variable name="name" select="string(.)"/>
            <td><xsl:value-of select="$properties[string(*[local-name()='symname']) = $name]/*[local-name()='value']"/></td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
