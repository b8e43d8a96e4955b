<?xml version="1.0" encoding="UTF-8"?>
<!--
  The expression builder of a workflow subscription (WorkflowExpressionModule): the expression's
  parts (expressionArray, or the read-only expression), and a condition made of a property of the
  target class (the property descriptions document), an operator (expressionOperators) and a value,
  added or inserted before the chosen part; And, Or, Not, the brackets, Remove and the moves post
  the form to the module's events.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="formAction" select="''"/>
  <xsl:param name="formName" select="''"/>
  <xsl:param name="expressionText" select="''"/>
  <xsl:param name="builderLabel" select="''"/>
  <xsl:param name="expressionArray" select="/.."/>
  <xsl:param name="expression" select="''"/>
  <xsl:param name="expressionOperators" select="/.."/>
  <xsl:param name="propSymname" select="''"/>
  <xsl:param name="selectedOperator" select="''"/>
  <xsl:param name="currentValue" select="''"/>
  <xsl:param name="exceptionUrl" select="''"/>

  <xsl:template match="/">
    <p><xsl:value-of select="$expressionText"/></p>
    <xsl:choose>
      <xsl:when test="$expression != ''"><p><xsl:value-of select="$expression"/></p></xsl:when>
      <xsl:otherwise>
        <select name="Expression" multiple="multiple" size="6">
          <xsl:for-each select="$expressionArray">
            <option value="{position()}"><xsl:value-of select="."/></option>
          </xsl:for-each>
        </select>
        <xsl:if test="$exceptionUrl != ''"><p><a href="{$exceptionUrl}">Errors</a></p></xsl:if>
        <p><xsl:value-of select="$builderLabel"/></p>
        <select name="property" onchange="{concat('document.forms.', $formName, &quot;.action='&quot;, $formAction, &quot;&amp;eventName=SelectProperty';document.forms.&quot;, $formName, '.submit();')}">
          <xsl:for-each select="//*[local-name()='propdesc'][string(*[local-name()='ishidden']) != '1' and *[local-name()='datatype'] != '1' and *[local-name()='datatype'] != '7']">
            <option value="{*[local-name()='symname']}">
              <xsl:if test="*[local-name()='symname'] = $propSymname"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
              <xsl:value-of select="*[local-name()='name']"/>
            </option>
          </xsl:for-each>
        </select>
        <select name="operator">
          <xsl:for-each select="$expressionOperators">
            <option value="{.}"><xsl:if test=". = $selectedOperator"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
          </xsl:for-each>
        </select>
        <input type="text" name="newValue" value="{$currentValue}"/>
        <div>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Add'"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'And'"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Or'"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Not'"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Left'"/><xsl:with-param name="label" select="'('"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Right'"/><xsl:with-param name="label" select="')'"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Remove'"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'MoveUp'"/><xsl:with-param name="label" select="'Up'"/></xsl:call-template>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'MoveDown'"/><xsl:with-param name="label" select="'Down'"/></xsl:call-template>
          <input type="hidden" name="maxIndex" value="{count($expressionArray)}"/>
        </div>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="button">
    <xsl:param name="event"/>
    <xsl:param name="label" select="$event"/>
    <a href="javascript:document.forms.{$formName}.action='{$formAction}&amp;eventName={$event}';document.forms.{$formName}.submit();">[<xsl:value-of select="$label"/>]</a>
    <xsl:text> </xsl:text>
  </xsl:template>

</xsl:stylesheet>
