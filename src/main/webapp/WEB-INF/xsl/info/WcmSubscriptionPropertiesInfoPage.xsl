<?xml version="1.0" encoding="UTF-8"?>
<!--
  The properties of a workflow subscription (WcmSubscriptionPropertiesInfoPage): name, description,
  the enabled and subclasses switches, manual launch, the subscribed events with the link that opens
  their chooser and, when shown, the trigger's user string and priority. The links post the form.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="formName" select="''"/>
  <xsl:param name="triggerPropsLink" select="''"/>
  <xsl:param name="subscribedEventLink" select="''"/>
  <xsl:param name="ShowTriggerProperties" select="false()"/>

  <xsl:variable name="props" select="//*[local-name()='properties']/*[local-name()='property']"/>

  <xsl:template match="/">
    <table border="0" cellspacing="0" cellpadding="3">
      <tr><td>Name:</td><td><input type="text" name="DisplayName" size="50" value="{$props[*[local-name()='symname']='DisplayName']/*[local-name()='value']}"/></td></tr>
      <tr><td>Description:</td><td><textarea name="DescriptiveText" rows="3" cols="50"><xsl:value-of select="$props[*[local-name()='symname']='DescriptiveText']/*[local-name()='value']"/></textarea></td></tr>
      <xsl:call-template name="check"><xsl:with-param name="name" select="'IsEnabled'"/><xsl:with-param name="label" select="'Enabled'"/></xsl:call-template>
      <xsl:call-template name="check"><xsl:with-param name="name" select="'IncludeSubclassesRequested'"/><xsl:with-param name="label" select="'Include subclasses'"/></xsl:call-template>
      <xsl:call-template name="check"><xsl:with-param name="name" select="'EnableManualLaunch'"/><xsl:with-param name="label" select="'Enable manual launch'"/></xsl:call-template>
      <tr>
        <td valign="top"><a href="javascript:document.forms.{$formName}.action='{$subscribedEventLink}';document.forms.{$formName}.submit();">Subscribed Events:</a></td>
        <td>
          <xsl:for-each select="$props[*[local-name()='symname']='SubscribedEvents']//*[local-name()='value']">
            <div><xsl:value-of select="*[local-name()='namevalue']"/></div>
          </xsl:for-each>
        </td>
      </tr>
      <tr><td colspan="2"><a href="javascript:document.forms.{$formName}.action='{$triggerPropsLink}';document.forms.{$formName}.submit();">Trigger Properties</a></td></tr>
      <xsl:if test="$ShowTriggerProperties">
        <tr><td>User String:</td><td><input type="text" name="UserString" value="{$props[*[local-name()='symname']='UserString']/*[local-name()='value']}"/></td></tr>
        <tr><td>Priority:</td><td><input type="text" name="Priority" value="{$props[*[local-name()='symname']='Priority']/*[local-name()='value']}"/></td></tr>
      </xsl:if>
    </table>
  </xsl:template>

  <xsl:template name="check">
    <xsl:param name="name"/>
    <xsl:param name="label"/>
    <tr>
      <td colspan="2">
        <input type="checkbox" name="{$name}" value="1">
          <xsl:if test="string($props[*[local-name()='symname']=$name]/*[local-name()='value']) = '1' or $props[*[local-name()='symname']=$name]/*[local-name()='value'] = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:value-of select="$label"/>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
