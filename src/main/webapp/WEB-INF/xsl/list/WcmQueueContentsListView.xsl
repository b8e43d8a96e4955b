<?xml version="1.0" encoding="UTF-8"?>
<!--
  The contents of an inbox, of the task tracker or of My Active Workflows (TasksListView): one row
  for each queue or roster element, the main field (mainField, mainLabel) and the displayed fields.
  An inbox task opens its step processor through getProcessor, which returns to closePageURL; its
  Info link opens the queue item page (queueInfoURL) with the step's processor (stepProcessors).
  A tracked workflow and an active workflow open the milestone page (milestoneInfoURL), the
  tracker's with its delete action, the active one's with an empty queue name, which the page and
  its Milestones panel read as the roster's. These pages are reached through the module's redirect
  (redirectURL, which ends with targetUrl=).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="baseURL" select="''"/>
  <xsl:param name="redirectURL" select="''"/>
  <xsl:param name="closePageURL" select="''"/>
  <xsl:param name="returnURL" select="''"/>
  <xsl:param name="queueInfoURL" select="''"/>
  <xsl:param name="milestoneInfoURL" select="''"/>
  <xsl:param name="tracker" select="''"/>
  <xsl:param name="stepProcessors" select="/.."/>
  <xsl:param name="mainField" select="'F_Subject'"/>
  <xsl:param name="mainLabel" select="''"/>
  <xsl:param name="namesOfProperties" select="/.."/>
  <xsl:param name="labelsOfProperties" select="/.."/>
  <xsl:param name="enableSorting" select="false()"/>
  <xsl:param name="pageSize" select="0"/>
  <xsl:param name="currentPage" select="1"/>
  <xsl:param name="errmsg" select="''"/>
  <xsl:param name="wsNoItemsMessage" select="''"/>
  <xsl:param name="showItemsFound" select="false()"/>

  <xsl:variable name="result" select="/*/*[local-name()='QueueQueryResult' or local-name()='RosterQueryResult']"/>
  <xsl:variable name="items" select="$result/*[local-name()='QueueElement' or local-name()='RosterElement']"/>
  <xsl:variable name="queueName" select="string($result/@Name)"/>
  <xsl:variable name="encodedReturn" select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(string($returnURL))"/>
  <xsl:variable name="pageCount">
    <xsl:choose>
      <xsl:when test="$pageSize &gt; 0"><xsl:value-of select="ceiling(count($items) div $pageSize)"/></xsl:when>
      <xsl:otherwise>1</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="first" select="($currentPage - 1) * $pageSize + 1"/>

  <xsl:template match="/">
    <xsl:if test="string($errmsg) != ''">
      <div class="wcmError"><xsl:value-of select="$errmsg"/></div>
    </xsl:if>
    <xsl:if test="$showItemsFound">
      <div class="wcmItemsFound"><xsl:value-of select="count($items)"/> item(s) found</div>
    </xsl:if>
    <xsl:choose>
      <xsl:when test="$items">
        <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
          <tr>
            <th align="left"><xsl:call-template name="heading"><xsl:with-param name="column" select="$mainField"/><xsl:with-param name="label" select="$mainLabel"/></xsl:call-template></th>
            <xsl:for-each select="$namesOfProperties">
              <xsl:variable name="position" select="position()"/>
              <th align="left"><xsl:call-template name="heading"><xsl:with-param name="column" select="string(.)"/><xsl:with-param name="label" select="string($labelsOfProperties[$position])"/></xsl:call-template></th>
            </xsl:for-each>
            <th></th>
          </tr>
          <xsl:for-each select="$items[$pageSize = 0 or (position() &gt;= $first and position() &lt; $first + $pageSize)]">
            <xsl:apply-templates select="." mode="row"/>
          </xsl:for-each>
        </table>
        <xsl:if test="$pageCount &gt; 1">
          <div class="wcmPaging">
            <xsl:call-template name="pageLinks"><xsl:with-param name="page" select="1"/></xsl:call-template>
          </div>
        </xsl:if>
      </xsl:when>
      <xsl:when test="string($wsNoItemsMessage) != ''"><div><xsl:value-of select="$wsNoItemsMessage"/></div></xsl:when>
      <xsl:otherwise><div>There are no items to display.</div></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="heading">
    <xsl:param name="column"/>
    <xsl:param name="label"/>
    <xsl:variable name="text">
      <xsl:choose>
        <xsl:when test="$label != ''"><xsl:value-of select="$label"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$column"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="$enableSorting"><a href="{$eventURL}&amp;eventName=Sort&amp;sortColumn={$column}"><xsl:value-of select="$text"/></a></xsl:when>
      <xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*" mode="row">
    <xsl:variable name="element" select="."/>
    <xsl:variable name="wobNum" select="string(*[local-name()='Fields']/*[@Name='F_WobNum']/*/*)"/>
    <xsl:variable name="subject">
      <xsl:call-template name="value"><xsl:with-param name="name" select="$mainField"/></xsl:call-template>
    </xsl:variable>
    <xsl:variable name="milestonePage"
        select="concat($redirectURL, $milestoneInfoURL, '&amp;wobNum=', $wobNum, '&amp;returnUrl=', $encodedReturn)"/>
    <tr>
      <td>
        <xsl:choose>
          <xsl:when test="local-name() = 'RosterElement'">
            <a href="{$milestonePage}&amp;queueName=&amp;workflowNumber={*[local-name()='Fields']/*[@Name='F_WorkFlowNumber']/*/*}"><xsl:value-of select="$subject"/></a>
          </xsl:when>
          <xsl:when test="$tracker != ''">
            <a href="{$milestonePage}&amp;mode=Tracker&amp;queueName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($queueName)}"><xsl:value-of select="$subject"/></a>
          </xsl:when>
          <xsl:otherwise>
            <a target="_blank" rel="opener">
              <xsl:attribute name="href">
                <xsl:value-of select="$baseURL"/>
                <xsl:text>/getProcessor?processorType=step&amp;queueName=</xsl:text>
                <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($queueName)"/>
                <xsl:text>&amp;wobNum=</xsl:text><xsl:value-of select="$wobNum"/>
                <xsl:text>&amp;stepName=</xsl:text>
                <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(@StepName))"/>
                <xsl:text>&amp;stepProcId=</xsl:text><xsl:value-of select="@StepProcessorId"/>
                <xsl:text>&amp;windowIdMode=CREATE_POPUP&amp;returnUrl=</xsl:text>
                <xsl:value-of select="java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(string($closePageURL))"/>
              </xsl:attribute>
              <xsl:value-of select="$subject"/>
            </a>
          </xsl:otherwise>
        </xsl:choose>
      </td>
      <xsl:for-each select="$namesOfProperties">
        <td>
          <xsl:call-template name="value">
            <xsl:with-param name="name" select="string(.)"/>
            <xsl:with-param name="element" select="$element"/>
          </xsl:call-template>
        </td>
      </xsl:for-each>
      <td>
        <xsl:if test="local-name() = 'QueueElement' and $tracker = ''">
          <xsl:variable name="processor" select="$stepProcessors[@Id = current()/@StepProcessorId]"/>
          <a href="{$redirectURL}{$queueInfoURL}&amp;queueName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($queueName)}&amp;queueType={$result/@Type}&amp;wobNum={$wobNum}&amp;stepName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string(@StepName))}&amp;stepProcId={@StepProcessorId}&amp;width={$processor/@Width}&amp;height={$processor/@Height}&amp;returnUrl={$encodedReturn}">Info</a>
        </xsl:if>
      </td>
    </tr>
  </xsl:template>

  <!-- A field's value (the step name from the element when the field is not listed); F_Overdue as its status. -->
  <xsl:template name="value">
    <xsl:param name="name"/>
    <xsl:param name="element" select="."/>
    <xsl:variable name="field" select="$element/*[local-name()='Fields']/*[@Name = $name]"/>
    <xsl:choose>
      <xsl:when test="$name = 'F_Overdue' and $field">
        <xsl:variable name="v" select="string($field/*/*)"/>
        <xsl:choose>
          <xsl:when test="$v = '0'">In Progress</xsl:when>
          <xsl:when test="$v = '1'">Reminder Sent</xsl:when>
          <xsl:when test="$v = '2'">Overdue</xsl:when>
          <xsl:when test="$v = '3'">Completed</xsl:when>
          <xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="$field">
        <xsl:for-each select="$field/*/*">
          <xsl:if test="position() &gt; 1">, </xsl:if>
          <xsl:value-of select="."/>
        </xsl:for-each>
      </xsl:when>
      <xsl:when test="$name = 'StepName' or $name = 'F_StepName'"><xsl:value-of select="$element/@StepName"/></xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="pageLinks">
    <xsl:param name="page"/>
    <xsl:text> </xsl:text>
    <xsl:choose>
      <xsl:when test="$page = $currentPage"><xsl:value-of select="$page"/></xsl:when>
      <xsl:otherwise><a href="{$eventURL}&amp;eventName=PageChange&amp;page={$page}"><xsl:value-of select="$page"/></a></xsl:otherwise>
    </xsl:choose>
    <xsl:if test="$page &lt; $pageCount">
      <xsl:call-template name="pageLinks"><xsl:with-param name="page" select="$page + 1"/></xsl:call-template>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
