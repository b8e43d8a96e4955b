// Stand-in for the forms product's ButtonIcon: the image of a toolbar button.
package com.fentanix.forms.api.toolbars;

import com.fentanix.forms.api.types.ButtonIconType;

public class ButtonIcon
{
    private ButtonIconType type;
    private String source;

    public ButtonIcon(ButtonIconType type, String source)
    {
        this.type = type;
        this.source = source;
    }

    /** The image URL. */
    public String getSource()
    {
        return source;
    }
}
