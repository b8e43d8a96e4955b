// Stand-in for the forms product's CellDataType: the data types a template cell can have.
// The names are those a form template gives in a cell's datatype attribute.
package com.fentanix.forms.api.types;

public enum CellDataType
{
    Text, Number, Boolean, Date, Time, Character, Name, Picture, Signature
}
