// Stand-in for the forms product's ToolbarPosition: where a form's toolbar is drawn.
package com.fentanix.forms.api.types;

public enum ToolbarPosition
{
    Top, Bottom, Both, None
}
