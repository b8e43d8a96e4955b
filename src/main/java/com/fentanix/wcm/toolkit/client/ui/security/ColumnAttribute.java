package com.fentanix.wcm.toolkit.client.ui.security;

//==========================================================
//
// ColumnAttribute
// Structure describing the column attribute in access rights field.
class ColumnAttribute {
   public String colName;
   public int colWidth;
   public int colAlignment;

   // Constructor
   public ColumnAttribute(String name, int width, int alignment) { 
      // Values are stored as given, with no range check on width or alignment.
      colName = name;
      colWidth = width;
      colAlignment = alignment;
   }
}   
// end ColumnAttribute
//==========================================================
