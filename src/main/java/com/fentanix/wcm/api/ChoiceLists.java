package com.fentanix.wcm.api;

/**
 * <p/>
 * Represents a list of general, top level ChoiceList metadata objects.
 */
public interface ChoiceLists extends ReadableMetadataObjects {

}//end choicelists
