// Stand-in for the forms product's NotificationLevel: the level of a message shown above a form.
package com.fentanix.forms.api.types;

public enum NotificationLevel
{
    Warning
}
