<?xml version="1.0" encoding="UTF-8"?>
<!--
  The annotations of a document as the image viewer reads them (WcmAnnotXSLModule.getAnnotationINI,
  for WcmCEAnnotServlet and WcmISAnnotServlet): the FnDocAnnoList the module builds from the stored
  annotations, one FnAnno each, becomes an INI text with one section per annotation. The section is
  named by the annotation's class; its lines are the PropDesc attributes and values the viewer sent
  when it saved the annotation (with the repository id in F_ID and F_ANNOTATEDID), and
  FNEDITSECURITY, 1 when the user may change the annotation's security (level delete), else 0.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="//FnAnno"/>
  </xsl:template>

  <xsl:template match="FnAnno">
    <xsl:text>[</xsl:text>
    <xsl:value-of select="PropDesc/@F_CLASSNAME"/>
    <xsl:text>]&#10;</xsl:text>
    <xsl:for-each select="PropDesc/@*">
      <xsl:value-of select="name()"/>
      <xsl:text> = </xsl:text>
      <xsl:value-of select="."/>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
    <xsl:for-each select="PropDesc/*">
      <xsl:value-of select="name()"/>
      <xsl:text> = </xsl:text>
      <xsl:value-of select="."/>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
    <xsl:text>FNEDITSECURITY = </xsl:text>
    <xsl:choose>
      <xsl:when test="security/securityobject/permission/@level = 'delete'">1</xsl:when>
      <xsl:otherwise>0</xsl:otherwise>
    </xsl:choose>
    <xsl:text>&#10;&#10;</xsl:text>
  </xsl:template>

</xsl:stylesheet>
