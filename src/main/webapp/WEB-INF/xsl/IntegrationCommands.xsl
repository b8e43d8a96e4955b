<?xml version="1.0" encoding="UTF-8"?>
<!--
  The help page of the web-based integration command servlet (IntegrationServlet, called without
  _commandId): the commands of Integration.xml, each with the page or command service it runs.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>Integration commands</title></head>
      <body>
        <table border="1">
          <tr><th>_commandId</th><th>Page or command service</th></tr>
          <xsl:for-each select="object/list[@key='commands']/object">
            <tr>
              <td><xsl:value-of select="setting[@key='id']"/></td>
              <td>
                <xsl:value-of select="setting[@key='url']"/>
                <xsl:value-of select="object[@key='commandService']/setting[@key='className']"/>
              </td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
