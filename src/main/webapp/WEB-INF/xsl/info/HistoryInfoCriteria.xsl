<?xml version="1.0" encoding="UTF-8"?>
<!--
  The criteria of an object's history (HistoryInfoPage, HistoryInfoViewPage), from its request XML:
  the kinds of event to list (eventBox), the creator and status to match and the options, posted
  to the module's Query event.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://fentanix.com/namespaces/wcm/apps/1.0"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="formName" select="''"/>
  <xsl:param name="queryOnClick" select="''"/>
  <xsl:param name="errorMessageNoEvents" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="events" select="w:request/w:eventdescs/w:eventdesc"/>
    <xsl:choose>
      <xsl:when test="not($events)">
        <div><xsl:value-of select="$errorMessageNoEvents"/></div>
      </xsl:when>
      <xsl:otherwise>
        <form name="{$formName}" method="POST" action="{$queryOnClick}">
            <div>
              <xsl:for-each select="$events">
                <label>
                  <input type="checkbox" name="eventBox" value="{w:symname}">
                    <xsl:if test="w:symname/@checked = 'yes'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
                  </input>
                  <xsl:value-of select="w:name"/>
                </label>
                <xsl:text> </xsl:text>
              </xsl:for-each>
            </div>
            <xsl:for-each select="w:request/w:where//*[w:whereprop/@symname = 'Creator' or w:whereprop/@symname = 'EventStatus']">
              <div>
                <xsl:value-of select="w:whereprop/@name"/>:
                <input type="text" name="{w:whereprop/@symname}" value="{w:literal/@displayvalue}"/>
              </div>
            </xsl:for-each>
            <xsl:for-each select="w:request/w:options/w:option[@optiontype != 'Checkbox']">
              <div>
                <xsl:value-of select="w:name"/>
                <input type="text" name="{w:symname}" value="{w:value}"/>
              </div>
            </xsl:for-each>
          <input type="submit" value="Find"/>
        </form>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
