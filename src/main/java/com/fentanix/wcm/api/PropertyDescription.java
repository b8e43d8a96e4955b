/*
 * Property metadata type that joins three parent interfaces and adds a lookup of choice lists by
 * an int selector.
 */
package com.fentanix.wcm.api;

public interface PropertyDescription extends BaseObject, ReadableMetadataObject, GettableObject {
   
   public ChoiceList getChoices(int choiceListType);
}
