<?xml version="1.0" encoding="UTF-8"?>
<!--
  The order of the portal pages (PrefOrganizePagesOperation), inside its form: the pages of the
  response/objectset/homepages document in one list (pageList) and buttons that post the form to
  eventURL with ShuffleUp or ShuffleDown.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="eventURL" select="''"/>

  <xsl:template match="/">
    <table border="0" cellspacing="0" cellpadding="4">
      <tr>
        <td>
          <select name="pageList" size="8" style="width: 15em">
            <xsl:for-each select="//*[local-name()='homepages']/*">
              <option value="{*[@key='id']}"><xsl:value-of select="*[@key='label']"/></option>
            </xsl:for-each>
          </select>
        </td>
        <td valign="middle">
          <input type="submit" value="Up" onclick="this.form.action='{$eventURL}&amp;eventName=ShuffleUp'"/><br/>
          <input type="submit" value="Down" onclick="this.form.action='{$eventURL}&amp;eventName=ShuffleDown'"/>
        </td>
      </tr>
    </table>
  </xsl:template>

</xsl:stylesheet>
