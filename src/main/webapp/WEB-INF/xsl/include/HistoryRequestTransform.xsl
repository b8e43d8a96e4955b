<?xml version="1.0" encoding="UTF-8"?>
<!--
  The history request of an object (HistoryState's filter XML) as a repository search
  (HistoryDataProvider.getEvents): the events of the checked kinds whose source is the object,
  restricted by the criteria that have values (creation date from and to, creator, status), newest first.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:template match="/w:request">
    <xsl:variable name="id" select="string(w:object/@id)"/>
    <xsl:variable name="maxResults" select="string(w:options/w:option[w:symname = 'MaxResults']/w:value)"/>
    <request>
      <objectstores>
        <objectstore id="{w:objectstore/@name}"/>
      </objectstores>
      <querystatement>
        <xsl:text>SELECT e.Id, e.Name, e.DateCreated, e.Creator, e.EventStatus FROM Event e WHERE e.SourceObjectId = </xsl:text>
        <xsl:if test="not(starts-with($id, '{'))">{</xsl:if>
        <xsl:value-of select="$id"/>
        <xsl:if test="not(starts-with($id, '{'))">}</xsl:if>
        <xsl:text> AND (</xsl:text>
        <xsl:for-each select="w:eventdescs/w:eventdesc[w:symname/@checked = 'yes']">
          <xsl:if test="position() &gt; 1"> OR </xsl:if>
          <xsl:text>IsClass(e, </xsl:text><xsl:value-of select="w:symname"/><xsl:text>)</xsl:text>
        </xsl:for-each>
        <xsl:text>)</xsl:text>
        <xsl:for-each select="w:where//*[w:whereprop][string(w:literal) != '']">
          <xsl:variable name="symname" select="string(w:whereprop/@symname)"/>
          <xsl:text> AND e.</xsl:text>
          <xsl:value-of select="$symname"/>
          <xsl:choose>
            <xsl:when test="local-name() = 'gte'"> &gt;= </xsl:when>
            <xsl:when test="local-name() = 'lte'"> &lt;= </xsl:when>
            <xsl:otherwise> = </xsl:otherwise>
          </xsl:choose>
          <xsl:choose>
            <xsl:when test="$symname = 'Creator'">'<xsl:value-of select="w:literal"/>'</xsl:when>
            <xsl:otherwise><xsl:value-of select="w:literal"/></xsl:otherwise>
          </xsl:choose>
        </xsl:for-each>
        <xsl:text> ORDER BY e.DateCreated DESC</xsl:text>
      </querystatement>
      <xsl:if test="number($maxResults) &gt; 0">
        <options maxrecords="{$maxResults}"/>
      </xsl:if>
    </request>
  </xsl:template>

</xsl:stylesheet>
