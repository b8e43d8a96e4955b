<?xml version="1.0" encoding="UTF-8"?>
<!--
  The classes of an object store to choose from (WcmClassNavigation): each class description,
  with its subclasses below it, links to the module's Select event; the selectedID class is shown
  in bold. Hidden classes are left out unless showHidden is set.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="selectedID" select="''"/>
  <xsl:param name="availableClassesText" select="''"/>
  <xsl:param name="showHidden" select="0"/>
  <xsl:param name="documentLink" select="''"/>
  <xsl:param name="folderLink" select="''"/>
  <xsl:param name="customObjectLink" select="''"/>

  <xsl:template match="/">
    <xsl:if test="$documentLink != ''">
      <!-- WcmClassTypeNavigation before a kind of class is chosen -->
      <p><a href="{$documentLink}">Document Classes</a> | <a href="{$folderLink}">Folder Classes</a> | <a href="{$customObjectLink}">Custom Object Classes</a></p>
    </xsl:if>
    <p><xsl:value-of select="$availableClassesText"/></p>
    <ul>
      <xsl:apply-templates select="//*[local-name()='objectstore']/*[local-name()='classdescs']/*[local-name()='classdesc']"/>
    </ul>
  </xsl:template>

  <xsl:template match="*[local-name()='classdesc']">
    <xsl:if test="$showHidden = 1 or string(*[local-name()='ishidden']) != '1'">
      <xsl:variable name="id" select="string(*[local-name()='id'])"/>
      <li>
        <xsl:choose>
          <xsl:when test="$id = $selectedID"><b><xsl:value-of select="*[local-name()='name']"/></b></xsl:when>
          <xsl:otherwise><a href="{$eventURL}&amp;eventName=Select&amp;id={$id}"><xsl:value-of select="*[local-name()='name']"/></a></xsl:otherwise>
        </xsl:choose>
        <xsl:if test="*[local-name()='classdescs']/*[local-name()='classdesc']">
          <ul><xsl:apply-templates select="*[local-name()='classdescs']/*[local-name()='classdesc']"/></ul>
        </xsl:if>
      </li>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
