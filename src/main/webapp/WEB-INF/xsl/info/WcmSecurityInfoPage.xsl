<?xml version="1.0" encoding="UTF-8"?>
<!--
  The security of an object or template (WcmSecurityInfoPage): one row for each permission item
  (theItems) with its grantee, whether it allows or denies, the highest access level of
  valuesOfAccessLevels its mask holds, and where it comes from. Unless readOnly, a grantee opens
  its access settings (SelectItem), a direct permission can be removed or, once removed, restored
  (SelectRemove), and Add opens the grantee chooser (AddNew). pageSize items a page (PageChange).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java"
    exclude-result-prefixes="java">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="theItems" select="/.."/>
  <xsl:param name="valuesOfAccessLevels" select="/.."/>
  <xsl:param name="eventURL" select="''"/>
  <xsl:param name="readOnly" select="false()"/>
  <xsl:param name="typeDeny" select="'2'"/>
  <xsl:param name="typeUser" select="'2000'"/>
  <xsl:param name="templateSource" select="2"/>
  <xsl:param name="parenteSource" select="3"/>
  <xsl:param name="creatorOwnerId" select="'S-1-3-0'"/>
  <xsl:param name="hideCreatorOwner" select="true()"/>
  <xsl:param name="page" select="'1'"/>
  <xsl:param name="pageSize" select="20"/>
  <xsl:param name="pagingLabel" select="'Pages:'"/>
  <xsl:param name="wsNoPermission" select="''"/>
  <xsl:param name="isSecurityProxySet" select="false()"/>
  <xsl:param name="showEntryTemplateWarning" select="false()"/>

  <xsl:template match="/">
    <xsl:variable name="items" select="$theItems[not($hideCreatorOwner and string(*[local-name()='granteeid']) = $creatorOwnerId)]"/>
    <xsl:variable name="first" select="(number($page) - 1) * $pageSize"/>
    <tr><td>
    <xsl:if test="$isSecurityProxySet"><p>The security of this object comes from another object.</p></xsl:if>
    <xsl:if test="$showEntryTemplateWarning"><p>Without permissions of its own the entry template takes those of the system template.</p></xsl:if>
    <xsl:if test="not($items) and $wsNoPermission != ''"><p><xsl:value-of select="$wsNoPermission"/></p></xsl:if>
    <table class="wcmList" border="0" cellspacing="0" cellpadding="2">
      <tr><th align="left">Name</th><th align="left">Type</th><th align="left">Access</th><th align="left">Source</th><th/></tr>
      <xsl:for-each select="$items[position() &gt; $first and position() &lt;= $first + $pageSize]">
        <xsl:call-template name="item"/>
      </xsl:for-each>
    </table>
    <xsl:if test="count($items) &gt; $pageSize">
      <p>
        <xsl:value-of select="$pagingLabel"/>
        <xsl:for-each select="$items[(position() - 1) mod $pageSize = 0]">
          <xsl:text> </xsl:text>
          <xsl:choose>
            <xsl:when test="position() = number($page)"><xsl:value-of select="position()"/></xsl:when>
            <xsl:otherwise><a href="{$eventURL}&amp;eventName=PageChange&amp;page={position()}"><xsl:value-of select="position()"/></a></xsl:otherwise>
          </xsl:choose>
        </xsl:for-each>
      </p>
    </xsl:if>
    <xsl:if test="not($readOnly)">
      <p><a href="{$eventURL}&amp;eventName=AddNew">Add Users and Groups</a></p>
    </xsl:if>
    </td></tr>
  </xsl:template>

  <xsl:template name="item">
    <xsl:variable name="name" select="string(*[local-name()='granteename'])"/>
    <xsl:variable name="display" select="string(*[local-name()='dispname'])"/>
    <xsl:variable name="id" select="string(*[local-name()='granteeid'])"/>
    <xsl:variable name="depth" select="string(*[local-name()='inheritdepth'])"/>
    <xsl:variable name="source" select="number(*[local-name()='permissionsource'])"/>
    <xsl:variable name="state" select="string(*[local-name()='state'])"/>
    <xsl:variable name="mask" select="number(*[local-name()='accessmask'])"/>
    <xsl:variable name="level" select="$valuesOfAccessLevels[java:com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil.getSecurityRight($mask, number(.))][1]"/>
    <tr>
      <td>
        <xsl:variable name="label">
          <xsl:choose>
            <xsl:when test="$display != ''"><xsl:value-of select="$display"/></xsl:when>
            <xsl:otherwise><xsl:value-of select="$name"/></xsl:otherwise>
          </xsl:choose>
        </xsl:variable>
        <xsl:choose>
          <xsl:when test="$state = '2'"><del><xsl:value-of select="$label"/></del></xsl:when>
          <xsl:otherwise>
            <a href="{$eventURL}&amp;eventName=SelectItem&amp;granteeName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel($name)}&amp;granteeId={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL($id)}&amp;displayName={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(string($label))}&amp;granteeType={*[local-name()='granteetype']}&amp;inheritDepth={$depth}&amp;permissionSource={$source}&amp;page={$page}"><xsl:value-of select="$label"/></a>
          </xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:choose>
          <xsl:when test="string(*[local-name()='granteetype']) = $typeUser">User</xsl:when>
          <xsl:otherwise>Group</xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:if test="string(*[local-name()='accesstype']) = $typeDeny">Deny </xsl:if>
        <xsl:choose>
          <xsl:when test="$level"><xsl:value-of select="java:com.fentanix.wcm.apps.server.util.WcmSecurityUtil.mapAccessLevelToName(java:java.util.Locale.getDefault(), number($level))"/></xsl:when>
          <xsl:otherwise>Custom</xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:choose>
          <xsl:when test="$source = $templateSource">Security policy</xsl:when>
          <xsl:when test="$source = $parenteSource">Parent</xsl:when>
          <xsl:otherwise>Direct</xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:if test="not($readOnly) and $source != $templateSource and $source != $parenteSource">
          <a href="{$eventURL}&amp;eventName=SelectRemove&amp;eventParam1={java:com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL($id)}&amp;eventParam2={$depth}&amp;eventParam3={$state}&amp;page={$page}">
            <xsl:choose>
              <xsl:when test="$state = '2'">Restore</xsl:when>
              <xsl:otherwise>Remove</xsl:otherwise>
            </xsl:choose>
          </a>
        </xsl:if>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
