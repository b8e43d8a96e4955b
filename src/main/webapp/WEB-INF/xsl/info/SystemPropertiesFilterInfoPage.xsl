<?xml version="1.0" encoding="UTF-8"?>
<!--
  The system properties a class shows on the info pages (PropertiesFilterInfoPage in the system
  properties pop-up): one table row per system property of the class descriptions (as
  SystemPropertiesFilterUtil.updateProps selects them, less excludePropertiesList) with a
  <symname>Show box, ticked for those in propertiesFilter, its label from propertyLabels or its name;
  and a link that posts the form to orgranizePropertiesURL (Organize Properties).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="formName" select="''"/>
  <xsl:param name="orgranizePropertiesURL" select="''"/>
  <xsl:param name="propertiesFilter" select="/.."/>
  <xsl:param name="propertyLabels" select="/.."/>
  <xsl:param name="excludePropertiesList" select="/.."/>

  <xsl:template match="/">
    <xsl:for-each select="//*[local-name()='propdesc'][*[local-name()='issysgen']=1 or *[local-name()='issysowned']=1
        or (*[local-name()='isreadonly']=1 and *[local-name()='setability']=3)]
        [*[local-name()='ishidden']!=1 or *[local-name()='symname']='CompoundDocumentState'][*[local-name()='datatype']!=1]">
      <xsl:variable name="symname" select="string(*[local-name()='symname'])"/>
      <xsl:if test="not($excludePropertiesList[string(.) = $symname])">
        <tr>
          <td>
            <input type="checkbox" name="{$symname}Show" value="1">
              <xsl:if test="$propertiesFilter[string(.) = $symname]">
                <xsl:attribute name="checked">checked</xsl:attribute>
              </xsl:if>
            </input>
          </td>
          <td>
            <xsl:choose>
              <xsl:when test="$propertyLabels//property[@name = $symname]">
                <xsl:value-of select="$propertyLabels//property[@name = $symname]"/>
              </xsl:when>
              <xsl:otherwise><xsl:value-of select="*[local-name()='name']"/></xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
      </xsl:if>
    </xsl:for-each>
    <tr>
      <td colspan="2">
        <a href="javascript:document.forms['{$formName}'].action='{$orgranizePropertiesURL}';document.forms['{$formName}'].submit();">Organize Properties</a>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
