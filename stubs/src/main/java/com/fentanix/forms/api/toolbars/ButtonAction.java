// Stand-in for the forms product's ButtonAction: what a toolbar button does. A "custom" action runs
// the script in its "code" parameter.
package com.fentanix.forms.api.toolbars;

public class ButtonAction
{
    private String type;
    private ButtonActionParameterList parameters;

    public ButtonAction(String type, ButtonActionParameterList parameters)
    {
        this.type = type;
        this.parameters = parameters;
    }

    /** The script the button runs, or null. */
    public String getCode()
    {
        return (parameters != null) ? parameters.get("code") : null;
    }
}
