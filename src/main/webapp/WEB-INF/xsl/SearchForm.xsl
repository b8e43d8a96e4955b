<?xml version="1.0" encoding="UTF-8"?>
<!-- A search template (its stored search XML) as the form SearchForm reads back: one field per
     property condition the user may fill in, named prop_<type>_<item>_<edit>_<object type>_<operator>;
     the values of the last run (executeData) fill them again. readonlyView shows the values only. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java" exclude-result-prefixes="java">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="eventURL"/>
  <xsl:param name="searchLabel"/>
  <xsl:param name="searchID"/>
  <xsl:param name="objectStoreName"/>
  <xsl:param name="readonlyView" select="false()"/>
  <xsl:param name="executeData" select="/.."/>
  <!-- the date control's settings (DateControlUtil.setXSLParameters) -->
  <xsl:param name="locale"/>
  <xsl:param name="timeZone"/>
  <xsl:param name="dateFormat"/>
  <xsl:param name="timeFormat"/>

  <xsl:template match="/">
    <xsl:variable name="conditions" select="//*[local-name()='searchclause'][not(*[local-name()='from']/*[local-name()='class']/@symname='common')]
        //*[*[local-name()='whereprop'][not(@editproperty='hidden')]]"/>
    <xsl:choose>
      <xsl:when test="$readonlyView = true() or $readonlyView = 'true'">
        <table class="wcmSearchForm">
          <xsl:for-each select="$conditions">
            <tr>
              <td class="wcmSearchFormText"><xsl:value-of select="*[local-name()='whereprop']/@name"/></td>
              <td class="wcmSearchFormText"><xsl:call-template name="operator"/></td>
              <td class="wcmSearchFormText"><xsl:call-template name="value"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise>
        <form name="searchForm" method="post" action="{$eventURL}">
          <input type="hidden" name="eventName" value="ExecuteSearch"/>
          <input type="hidden" name="searchLabel" value="{$searchLabel}"/>
          <input type="hidden" name="searchID" value="{$searchID}"/>
          <input type="hidden" name="currentObjectStoreName" value="{$objectStoreName}"/>
          <table class="wcmSearchForm">
            <xsl:for-each select="$conditions">
              <xsl:variable name="prop" select="*[local-name()='whereprop']"/>
              <xsl:variable name="operator"><xsl:call-template name="operator"/></xsl:variable>
              <tr>
                <td class="wcmSearchFormText"><xsl:value-of select="$prop/@name"/></td>
                <td class="wcmSearchFormText"><xsl:value-of select="$operator"/></td>
                <td class="wcmSearchFormText">
                  <xsl:variable name="type" select="$prop/*[local-name()='propdesc']/@datatype"/>
                  <xsl:choose>
                    <xsl:when test="$prop/@editproperty='readonly'"><xsl:call-template name="value"/></xsl:when>
                    <!-- a date as the date control, with its calendar and the fields SearchForm reads it by -->
                    <xsl:when test="$type='typedate'">
                      <xsl:variable name="value"><xsl:call-template name="value"/></xsl:variable>
                      <xsl:value-of disable-output-escaping="yes" select="java:com.fentanix.wcm.apps.server.presentation.util.DateTimeControl.getHTML(string($locale),
                          string($timeZone), string($dateFormat), string($timeFormat),
                          concat('prop_', $type, '_', $prop/@itemid, '_', $prop/@editproperty, '_', $prop/@objecttype, '_', $operator), string($value), 'wcmSearchFormInput', false())"/>
                      <xsl:if test="$prop/@editproperty='required'"> *</xsl:if>
                    </xsl:when>
                    <xsl:otherwise>
                      <input type="text" class="wcmSearchFormInput" size="40"
                          name="prop_{$type}_{$prop/@itemid}_{$prop/@editproperty}_{$prop/@objecttype}_{$operator}">
                        <xsl:attribute name="value"><xsl:call-template name="value"/></xsl:attribute>
                      </input>
                      <xsl:if test="$prop/@editproperty='required'"> *</xsl:if>
                    </xsl:otherwise>
                  </xsl:choose>
                </td>
              </tr>
            </xsl:for-each>
            <tr>
              <td class="wcmSearchFormText">Max Results</td>
              <td/>
              <td class="wcmSearchFormText">
                <input type="text" class="wcmSearchFormInput" size="6" name="maxRecords"
                    value="{//*[local-name()='options']/@maxrecords}"/>
              </td>
            </tr>
          </table>
          <input type="submit" class="wcmSearchFormButton" value="Search"/>
        </form>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The operator of a condition; a like of a literal with a trailing or leading % is a
       starts-with or ends-with, as SearchForm.getOperator reads it. -->
  <xsl:template name="operator">
    <xsl:variable name="literal" select="*[local-name()='literal']"/>
    <xsl:choose>
      <xsl:when test="local-name()='like' and substring($literal, string-length($literal))='%' and not(starts-with($literal, '%'))">startswith</xsl:when>
      <xsl:when test="local-name()='like' and starts-with($literal, '%') and not(substring($literal, string-length($literal))='%')">endswith</xsl:when>
      <xsl:otherwise><xsl:value-of select="local-name()"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The value of a condition: from the last run, else the template's literal, without wildcards. -->
  <xsl:template name="value">
    <xsl:variable name="item" select="$executeData//*[local-name()='templateitem'][@itemid=current()/*[local-name()='whereprop']/@itemid]"/>
    <xsl:variable name="text">
      <xsl:choose>
        <xsl:when test="$item"><xsl:value-of select="$item/*[local-name()='templateitemdata']"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="*[local-name()='literal']"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:value-of select="translate($text, '%', '')"/>
  </xsl:template>
</xsl:stylesheet>
