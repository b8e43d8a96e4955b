<?xml version="1.0" encoding="UTF-8"?>
<!--
  The links of an object (LinkListView on the information page's Links tab). Without links in the
  module's XML it lists the link classes that have some, each a link to the Select event; with
  links, those of the chosen class (filterClass, or all of them for allLinksString): the object at
  the other end, the link's class and a link to the RemoveLink event.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="w java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="filterClass" select="''"/>
  <xsl:param name="allLinksString" select="''"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="not(//w:link)">
        <ul>
          <xsl:for-each select="//w:classdesc">
            <li><a href="{$eventURL}&amp;eventName=Select&amp;id={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(w:id))}"><xsl:value-of select="w:name"/></a></li>
          </xsl:for-each>
        </ul>
      </xsl:when>
      <xsl:otherwise>
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <xsl:for-each select="//w:link[$filterClass = $allLinksString or w:classdesc/w:id = $filterClass]">
            <xsl:variable name="end" select="w:properties/w:property[w:symname != current()/@*[local-name() = 'linktype']][w:symname = 'Head' or w:symname = 'Tail']/w:value"/>
            <tr>
              <td><xsl:value-of select="$end/w:namevalue"/></td>
              <td><xsl:value-of select="w:classdesc/w:name"/></td>
              <td><a href="{$eventURL}&amp;eventName=RemoveLink&amp;objectStoreName={java:java.net.URLEncoder.encode(string(w:objectstore/w:name), 'UTF-8')}&amp;id={w:id}&amp;objectType=link">Remove</a></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
