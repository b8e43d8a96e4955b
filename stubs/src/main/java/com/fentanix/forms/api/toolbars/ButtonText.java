// Stand-in for the forms product's ButtonText: the label and tool tip of a toolbar button in one language.
package com.fentanix.forms.api.toolbars;

public class ButtonText
{
    private String language;
    private String label;
    private String toolTip;

    public ButtonText(String language, String label, String toolTip)
    {
        this.language = language;
        this.label = label;
        this.toolTip = toolTip;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getLabel()
    {
        return label;
    }

    public String getToolTip()
    {
        return toolTip;
    }
}
