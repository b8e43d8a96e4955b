<?xml version="1.0" encoding="UTF-8"?>
<!--
  The documents a search found (a rowset, one row per document, WcmSearchDataProvider.executeSearch)
  as the object set the item lists show: each document of the object store ($objectStore) with its
  id, version series, version numbers, MIME type and its other columns as properties.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:param name="objectStore" select="''"/>

  <xsl:template match="/">
    <response xmlns="http://fentanix.com/namespaces/wcm/apps/1.0">
      <objectset>
        <xsl:for-each select="//*[local-name() = 'row']">
          <document>
            <id><xsl:value-of select="@Id"/></id>
            <objectstore><name><xsl:value-of select="$objectStore"/></name></objectstore>
            <verserid><xsl:value-of select="@VersionSeries"/></verserid>
            <majorvernum><xsl:value-of select="@MajorVersionNumber"/></majorvernum>
            <minorvernum><xsl:value-of select="@MinorVersionNumber"/></minorvernum>
            <mimetype><xsl:value-of select="@MimeType"/></mimetype>
            <properties>
              <xsl:for-each select="@*">
                <property>
                  <symname><xsl:value-of select="local-name()"/></symname>
                  <value><xsl:value-of select="."/></value>
                </property>
              </xsl:for-each>
            </properties>
          </document>
        </xsl:for-each>
        <count><xsl:value-of select="count(//*[local-name() = 'row'])"/></count>
      </objectset>
    </response>
  </xsl:template>

</xsl:stylesheet>
