// Stand-in for the forms product's FormatStyle: the text form cell values are written in.
// Canonized is the locale-free form: numbers as plain decimals, dates yyyy-MM-dd, times HH:mm:ss, booleans true/false.
package com.fentanix.forms.api.types;

public enum FormatStyle
{
    Canonized
}
