// Stand-in for the forms product's CellEntryType: how a cell takes input.
// The names are those a form template gives in a cell's entrytype attribute.
package com.fentanix.forms.api.types;

public enum CellEntryType
{
    Optional, Required, DisplayOnly
}
