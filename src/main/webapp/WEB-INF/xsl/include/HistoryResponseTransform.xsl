<?xml version="1.0" encoding="UTF-8"?>
<!--
  The events a history search found (a rowset, one row per event) as the object set the event
  list shows (EventListView): each event with its id, name and properties.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    exclude-result-prefixes="">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <response xmlns="http://fentanix.com/namespaces/wcm/apps/1.0">
      <objectset>
        <xsl:for-each select="//*[local-name() = 'row']">
          <event>
            <id><xsl:value-of select="@Id"/></id>
            <name><xsl:value-of select="@Name"/></name>
            <properties>
              <xsl:for-each select="@*">
                <property>
                  <symname><xsl:value-of select="local-name()"/></symname>
                  <value><xsl:value-of select="."/></value>
                </property>
              </xsl:for-each>
            </properties>
          </event>
        </xsl:for-each>
        <count><xsl:value-of select="count(//*[local-name() = 'row'])"/></count>
      </objectset>
    </response>
  </xsl:template>

</xsl:stylesheet>
