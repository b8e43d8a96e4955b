package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

/**
 * The body of an operation page: the path of the object the operation works on (title, path
 * anchors and label info, as in <code>WcmPathView</code>) and below it a message, such as why the
 * operation cannot be done, optionally after a warning icon.
 * <p>
 * The message is HTML. By default the content is centered in the height given to the module; with
 * setTopJustify(true) it starts at the top.
 *
 * @see com.fentanix.wcm.apps.server.ui.WcmPathView
 */
public class WcmOperationPathViewModule extends WcmPathView
{
    protected WcmString wsMessage;
    protected String warningIcon;
    protected boolean topJustify = false;
    protected boolean hidePath = false;

    /**
     * Sets the message shown below the path.
     */
    public void setMessage(WcmString message)
    {
        wsMessage = message;
    }

    /**
     * Sets the address of an icon shown before the message.
     */
    public void setWarningIcon(String icon)
    {
        warningIcon = icon;
    }

    public void setTopJustify(boolean topJustify)
    {
        this.topJustify = topJustify;
    }

    /**
     * With hidePath set, only the message is shown.
     */
    public void setHidePath(boolean hidePath)
    {
        this.hidePath = hidePath;
    }

    public void render(Writer w) throws Exception
    {
        if (topJustify)
            w.write("<table width='100%' cellpadding='0' cellspacing='0' border='0'>\n<tr>\n<td valign='top'>\n");
        else
            w.write("<table width='100%' height='100%' cellpadding='0' cellspacing='0' border='0'>\n<tr>\n<td valign='middle'>\n");

        if (!hidePath)
            super.render(w);

        if (wsMessage != null)
        {
            w.write("<table cellpadding='2' cellspacing='0' border='0'>\n<tr>\n");
            if (warningIcon != null)
                w.write("<td valign='top'><img src='" + warningIcon + "' border='0' alt=''></td>\n");
            w.write("<td class='wcmFormText'>" + wsMessage.toString(locale) + "</td>\n");
            w.write("</tr>\n</table>\n");
        }

        w.write("</td>\n</tr>\n</table>\n");
    }
}
