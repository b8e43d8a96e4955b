// Stand-in for the forms product's FormState: whether a form shows new data or data read from a source.
package com.fentanix.forms.api.types;

public enum FormState
{
    NewForm, ExistingForm
}
