<?xml version="1.0" encoding="UTF-8"?>
<!--
  The events of an object's history (EventListView): one row per event with its name, which opens
  the event's information (getInfoPage), and the displayed properties.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="w java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="getInfoPage" select="''"/>
  <xsl:param name="namesOfProperties" select="/.."/>
  <xsl:param name="labelsOfProperties" select="/.."/>
  <xsl:param name="showItemsFound" select="false()"/>

  <xsl:template match="/">
    <xsl:variable name="events" select="//w:objectset/w:event"/>
    <xsl:if test="$showItemsFound">
      <div><xsl:value-of select="count($events)"/> events</div>
    </xsl:if>
    <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
      <tr>
        <th align="left">Event</th>
        <xsl:for-each select="$labelsOfProperties"><th align="left"><xsl:value-of select="."/></th></xsl:for-each>
      </tr>
      <xsl:for-each select="$events">
        <xsl:variable name="event" select="."/>
        <xsl:variable name="kind" select="translate(w:name, ' ', '')"/>
        <tr>
          <td>
            <a href="{$getInfoPage}&amp;op={$kind}&amp;id={w:id}&amp;displayName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(w:name))}">
              <xsl:value-of select="w:name"/>
            </a>
          </td>
          <xsl:for-each select="$namesOfProperties">
            <xsl:variable name="name" select="string(.)"/>
            <td><xsl:value-of select="$event/w:properties/w:property[w:symname = $name]/w:value"/></td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
