package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The choice of how a document is declared as a record, as radio buttons inside the form of the
 * operation: "1" declares it, "2" declares it and has it classified. The classify choice can be
 * disabled. A click submits the form to this module, which keeps the choice as a module property.
 */
public class SelectDeclareMode extends WcmUiModule
{
    private static final String DECLARE = "1";
    private static final String CLASSIFY = "2";

    private static final WcmString wsDeclare = new WcmString("server.SelectDeclareMode.declare", "Declare as record");
    private static final WcmString wsClassify = new WcmString("server.SelectDeclareMode.classify", "Declare as record and classify");

    /**
     * Clicks are submitted under this event name, which pairs with the onSelectMode handler.
     */
    private static final String EVENT_NAME = "SelectMode";
    private static final String PARAM_NAME = "declareMode";

    private String formName;
    private String title;
    private boolean enableClassify = true;

    public SelectDeclareMode(String formName, String title)
    {
        this.formName = formName;
        this.title = title;
    }

    public void setEnableClassify(boolean enableClassify)
    {
        this.enableClassify = enableClassify;
    }

    /**
     * Selects a choice, "1" (declare) or "2" (declare and classify).
     */
    public void setSelectedItem(String item) throws Exception
    {
        setModuleProperty(getName(), item);
    }

    /**
     * The selected choice, or null when none has been selected (the page then shows "1").
     */
    public String getSelectedItem() throws Exception
    {
        return (String) getModuleProperty(getName());
    }

    public void render(Writer w) throws Exception
    {
        String selected = getSelectedItem();
        if (selected == null)
            selected = DECLARE;

        w.write("<table border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
        w.write("<tr>\n");
        w.write("<td class='wcmPathLabel'>" + title + "</td>\n");
        w.write("</tr>\n");
        renderChoice(w, DECLARE, wsDeclare, selected, true);
        renderChoice(w, CLASSIFY, wsClassify, selected, enableClassify);
        w.write("</table>\n");
    }

    private void renderChoice(Writer w, String value, WcmString label, String selected, boolean enabled) throws Exception
    {
        w.write("<tr>\n");
        w.write("<td class='wcmFormText'>");
        w.write("<input type='radio' name='" + getName() + "' value='" + value + "'");
        if (value.equals(selected))
            w.write(" checked");
        if (!enabled)
            w.write(" disabled");
        w.write(" onClick=\"" + getFormSubmitUrl(formName, getName(), EVENT_NAME, PARAM_NAME + "=" + value) + "\">");
        w.write("&nbsp;" + label.toString(locale));
        w.write("</td>\n");
        w.write("</tr>\n");
    }

    /**
     * Called when the user clicks a choice.
     */
    public void onSelectMode(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String value = request.getParameter(PARAM_NAME);
        if (DECLARE.equals(value) || CLASSIFY.equals(value))
            setSelectedItem(value);
    }
}
