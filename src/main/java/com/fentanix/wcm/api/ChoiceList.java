package com.fentanix.wcm.api;

import java.io.Serializable;
import java.util.List;

/**
 * <p/>
 * Represents a list of choices for a given property.
 * <p/>
 * Use the methods in this class to access properties of all choices.
 * If you want to examine the details of an individual choice, or change the
 * value submitted for a property, you must use the
 * {@link Choice} interface.<br>
 *
 * @see Choice
 * @see Property
 */
public interface ChoiceList extends ReadableMetadataObject, List, Serializable {

}//choicelist
