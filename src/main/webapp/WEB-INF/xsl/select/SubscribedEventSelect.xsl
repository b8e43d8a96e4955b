<?xml version="1.0" encoding="UTF-8"?>
<!--
  Choosing the events a workflow subscription listens for (SubscribedEventSelect): the event classes
  of eventsXML (the object change event's subclasses), less the excluded ones and those chosen, on
  the left; the chosen SubscribedEvents of the subscription on the right; Add, Add All, Remove and
  Remove All post the form to the module's events. Option values are "id_name".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="formName" select="''"/>
  <xsl:param name="eventTarget" select="''"/>
  <xsl:param name="eventsXML"/>
  <xsl:param name="excludedEventIds" select="''"/>

  <xsl:variable name="chosen" select="//*[local-name()='property'][*[local-name()='symname']='SubscribedEvents']//*[local-name()='value']"/>

  <xsl:template match="/">
    <table border="0" cellspacing="0" cellpadding="4">
      <tr>
        <td valign="top">Available events:<br/>
          <select name="availableSubscribedEvents" multiple="multiple" size="12">
            <xsl:for-each select="$eventsXML//*[local-name()='classdesc']/*[local-name()='classdescs']//*[local-name()='classdesc']">
              <xsl:variable name="id" select="string(*[local-name()='id'])"/>
              <xsl:if test="not(contains($excludedEventIds, concat($apos, $id, $apos))) and not($chosen[*[local-name()='id'] = $id])">
                <option value="{$id}_{*[local-name()='name']}"><xsl:value-of select="*[local-name()='name']"/></option>
              </xsl:if>
            </xsl:for-each>
          </select>
        </td>
        <td valign="middle">
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Add'"/><xsl:with-param name="label" select="'Add &gt;'"/></xsl:call-template><br/>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'AddAll'"/><xsl:with-param name="label" select="'Add All &gt;&gt;'"/></xsl:call-template><br/>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'Remove'"/><xsl:with-param name="label" select="'&lt; Remove'"/></xsl:call-template><br/>
          <xsl:call-template name="button"><xsl:with-param name="event" select="'RemoveAll'"/><xsl:with-param name="label" select="'&lt;&lt; Remove All'"/></xsl:call-template>
        </td>
        <td valign="top">Subscribed events:<br/>
          <select name="selectedSubscribedEvents" multiple="multiple" size="12">
            <xsl:for-each select="$chosen">
              <option value="{*[local-name()='namevalue']}"><xsl:value-of select="*[local-name()='namevalue']"/></option>
            </xsl:for-each>
          </select>
        </td>
      </tr>
    </table>
  </xsl:template>

  <xsl:variable name="apos">'</xsl:variable>

  <xsl:template name="button">
    <xsl:param name="event"/>
    <xsl:param name="label"/>
    <a href="javascript:document.forms.{$formName}.eventTarget.value='{$eventTarget}';document.forms.{$formName}.eventName.value='{$event}';document.forms.{$formName}.submit();"><xsl:value-of select="$label"/></a>
  </xsl:template>

</xsl:stylesheet>
