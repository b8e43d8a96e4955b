<?xml version="1.0" encoding="UTF-8"?>
<!--
  The navigation tree (TreeModule): the object stores of the response/objectset document and their
  folders, nested as the document nests them (each folder's subfolders under its folders element).
  With rootNodeId only that object store or folder and what is below it is shown; with
  showObjectStoresOnly the folders are left out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="rootNodeId" select="''"/>
  <xsl:param name="showObjectStoresOnly" select="false()"/>

  <xsl:template match="/">
    <div class="treeView">
      <xsl:choose>
        <xsl:when test="string($rootNodeId) != ''">
          <xsl:apply-templates select="//*[local-name()='objectstore' or local-name()='folder'][string(*[local-name()='id']) = $rootNodeId][1]"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="/*[local-name()='response']/*[local-name()='objectset']/*[local-name()='objectstore']"/>
        </xsl:otherwise>
      </xsl:choose>
    </div>
  </xsl:template>

  <xsl:template match="*">
    <ul>
      <li>
        <xsl:choose>
          <xsl:when test="string(*[local-name()='name']) != ''"><xsl:value-of select="*[local-name()='name']"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="*[local-name()='id']"/></xsl:otherwise>
        </xsl:choose>
        <xsl:if test="not($showObjectStoresOnly)">
          <xsl:apply-templates select="*[local-name()='folders']/*[local-name()='folder'] | *[local-name()='folder']"/>
        </xsl:if>
      </li>
    </ul>
  </xsl:template>

</xsl:stylesheet>
