// Stand-in for the forms product's ButtonIconType: how a toolbar button's icon is given.
package com.fentanix.forms.api.types;

public enum ButtonIconType
{
    Url
}
