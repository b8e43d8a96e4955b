<?xml version="1.0" encoding="UTF-8"?>
<!--
  The entry template types to design (WcmSelectEntryTypeOperation): one row for each type of the
  response/objectset document, its name linking to the module's select event with the type's
  label, mime type and object type, and its description.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="selectLinkEventURL" select="''"/>
  <xsl:param name="selectLinkTitle" select="''"/>

  <xsl:template match="/">
    <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
      <xsl:for-each select="/*[local-name()='response']/*[local-name()='objectset']/*[*[local-name()='name']]">
        <xsl:variable name="name" select="string(*[local-name()='name'])"/>
        <tr>
          <td>
            <a title="{$selectLinkTitle}"
               href="{$selectLinkEventURL}&amp;objectType={local-name()}&amp;mimeType={*[local-name()='mimetype']}&amp;label={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($name)}">
              <xsl:value-of select="$name"/>
            </a>
          </td>
          <td>
            <xsl:value-of select="*[local-name()='properties']/*[local-name()='property'][*[local-name()='symname']='description']/*[local-name()='value']"/>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
