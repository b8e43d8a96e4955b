package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionDateTime;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionFloat64;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionInteger32;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionString;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * Utility class consolidating the code needed by multiple UI controls.
 *
 */
public class WcmCtrlFactoryUtil {

	/**
	 * Produces a descriptive output of the control for use in debugging.
	 * 
	 * @param clsName 
	 * @param verbosePropertyDesc 
	 * @return a String containing the class name, property name and data type.
	 * */
	public static String toString(String clsName, VerbosePropertyDescription verbosePropertyDesc) {
		String propName = null;
		int dataType = -1;
		
		// With a null description the output shows "null" as the name and -1 as the data type.
		if(verbosePropertyDesc != null) {
			propName = verbosePropertyDesc.getName();
			dataType = verbosePropertyDesc.getDataType();
		}
		return "[Component: " + clsName + ", Property Name: " + propName + ", Data Type: " + dataType
				+ "]";
	}

	/**
	 * Checks a String to ensure it does not exceed the maximum length settings of the property.
	 * @param data Property Description
	 * @param strValue String
	 * @return WcmException null if the string length does not exceed the maximum length
	 * as defined in the property description
	 */
	public static WcmException checkStringLength(VerbosePropertyDescription data, String strValue) {
		// Only data type 8 is checked, the one whose description is cast to
		// VerbosePropertyDescriptionString. Other types return null.
		if(strValue != null && data.getDataType() == Property.TYPE_STRING) {
			Integer maxLength = ((VerbosePropertyDescriptionString)data).getMaximumLengthString();
			// -1 and null both mean no maximum. The length is counted in UTF-16 chars; e.g. with a
			// maximum of 5, "abcdef" (6) fails.
			if(maxLength != null && maxLength != -1) {
				if(strValue.length() > maxLength){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateStringLengthError", "Length of string {0} is longer than {1}", 
							strValue, maxLength);
				}
			}
		}
		return null;
	}

	/**
	 * Validates a string to ensure it is a valid folder name.
	 * 
	 * @param data
	 *            property description.
	 * @param strValue
	 *            String to be evaluated
	 * @return WcmException null if the string is a valid folder name.
	 * */
	public static WcmException checkFolderName(VerbosePropertyDescription data, String strValue) {
		if(strValue != null && data.getDataType() == Property.TYPE_STRING) {
			char [] folderName = strValue.toCharArray();
			// Characters not allowed in Windows folder names.
			String invalidStrings = new String("\\/:*?\"<>|");
			char [] invalidChars = invalidStrings.toCharArray();
			
			// Returns on the first forbidden character found; the error message lists the whole
			// forbidden set, not the character.
			for (int i = folderName.length - 1; i >= 0; i--){
				for (int j = invalidChars.length - 1; j >= 0; j--) {
					if(folderName[i] == invalidChars[j]){
						return new WcmException("client.WcmCtrlFactoryUtil.ValidateFolderNameError", "String \"{0}\" contains invalid characters ({1})", 
								strValue, invalidStrings);
					}
				}
			}
		}
		return null;
	}


	/**
	 * Evaluates a string to ensure it is in GUID format.
	 * @param data property description.
	 * @param strValue String to be evaluated
	 * @return WcmException null if the string is in proper GUID format.
	 */
	public static WcmException checkGUIDFormat(VerbosePropertyDescription data, String strValue) {
		// Null or empty strings and data types other than 5 pass without checking.
		if(strValue != null && strValue.length() != 0 && data.getDataType() == Property.TYPE_GUID) {
			WcmException retExp = null;
			// Valid GUID can be either 38 (with braces) or 36 characters.  
			// Both formats use hexadecimals (a-f, A-F, 0-9) and contain dashes to separate GUID fields.
			// Examples:   {c5e74666-bda9-4094-9d4c-aef1fb8638d4}  
			//             c5e74666-bda9-4094-9d4c-aef1fb8638d4
			
			int guidLen = strValue.length();
			if (guidLen == 38 || guidLen == 36) {
				// Initialize local variables. offsets set for the 36 char GUID format.
				char [] guid = strValue.toCharArray();
				int o1 = 8;  // off set for first dash separator
				int o2 = 13; // offset for second dash separator
				int o3 = 18; // offset for third dash separator
				int o4 = 23; // offset for fourth dash separator
				boolean isErrorFree = true;
				
				// Validate the braces on 38 character GUID format.  For 36 char format assume all is well.
				if (guidLen == 38) {
					if (guid[0] == '{' && guid[37] == '}') {
						// Braces are valid so shift all the dash separator pointers to account for extra char.
						o1++;
						o2++;
						o3++;
						o4++;
						// With braces guidLen becomes 37, so the scan starts at index 36, the last
						// hex digit before '}', and stops at index 1, after '{'.
						guidLen--; // Ignore the right brace from here on out.
					}
					else {
						isErrorFree = false;
					}
				}
				
				if (isErrorFree) {

					// Validate only valid characters exist in the GUID.
					// 0-9, A-F, a-f and separator dashes in the correct places.
					if (guid[o1] == '-' && guid[o2] == '-' && guid[o3] == '-' && guid[o4] == '-') {
						int i = guidLen - 1;
						// Without braces the first character is a hex digit too.
						int firstHex = (guidLen == 36) ? 0 : 1;
			
						// Loop to check the whole string
			            for (; i >= firstHex; i--) {
		        			// Reset i if we pass an expected dash separator
		            		if (i == o4 || i == o3 || i == o2 || i == o1) {
		            			// Step over the dash, so the character just before it is the one
		            			// checked. Dashes sit at 8, 13, 18, 23, or at 9, 14, 19, 24 with
		            			// braces.
		            			i--;
		            		}
		            		// Look for any character outside of the valid range.
		                    // If any are found 'break' immediately.
		                    if ( (guid[i] < 'a' || guid[i] > 'f') &&
		                         (guid[i] < 'A' || guid[i] > 'F') &&
		                         (guid[i] < '0' || guid[i] > '9')) {
		                        break;
		                    }
		            	}
			            
			            // The loop ends at firstHex - 1 only when every character passed; a break
			            // leaves i at the first bad character.
			            if (i < firstHex) {
			            	retExp = null;
			            }
			            else {
			            	isErrorFree = false;
			            }
					}
					else {
						isErrorFree = false;
					}
				}
				if (!isErrorFree) {
					retExp = new WcmException("client.WcmCtrlFactoryUtil.ValidateGUIDFormatError", "String {0} is not a valid GUID", strValue);
				}
			}
			else {
				retExp = new WcmException("client.WcmCtrlFactoryUtil.ValidateGUIDFormatError", "String {0} is not a valid GUID", strValue);
			}
			return retExp;
		}
		return null;
	}

	/**
	 * Evaluates an integer to ensure it is in the permissible range. 
	 * 
	 * @param data
	 *            Property Description
	 * @param value
	 *            String
	 * @return WcmException null if the value is in allowable range
	 * */
	public static WcmException checkIntegerRange(VerbosePropertyDescription data, String value) {
		if(data.getDataType() == Property.TYPE_INTEGER) {
			Integer minValue = ((VerbosePropertyDescriptionInteger32)data).getPropertyMinimumInteger32();
			Integer maxValue = ((VerbosePropertyDescriptionInteger32)data).getPropertyMaximumInteger32();
			if(maxValue != null && minValue != null ){
				// Bounds are inclusive. A value that is not an integer, including null, throws
				// NumberFormatException from Integer.valueOf, which is not caught here. Parsing
				// happens only when at least one bound is set.
				if(Integer.valueOf(value).intValue() < minValue || Integer.valueOf(value).intValue() > maxValue){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateIntegerRangeError", "The value is not within the range of {0} to {1}.",
							minValue, maxValue);
				}
			}else if(minValue != null){
				if(Integer.valueOf(value).intValue() < minValue.intValue()){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateMinIntegerError", "Value {0} is less than {1}", value, minValue);
				}
			}else if(maxValue != null){
				if(Integer.valueOf(value).intValue() > maxValue.intValue()){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateMaxIntegerError", "Value {0} is greater than {1}.", value, maxValue);
				}
			}
		}
		return null;
	}

	/**
	 * Evaluates a double to ensure it is in the permissible range.
	 * 
	 * @param data
	 *            Property Description
	 * @param value
	 *            String
	 * @return WcmException null if the value is in the allowable range
	 * */
	public static WcmException checkDoubleRange(VerbosePropertyDescription data, String value) {
		if(data.getDataType() == Property.TYPE_DOUBLE) {
			Double minValue = ((VerbosePropertyDescriptionFloat64)data).getPropertyMinimumFloat64();
			Double maxValue = ((VerbosePropertyDescriptionFloat64)data).getPropertyMaximumFloat64();
			if(maxValue != null && minValue != null ){
				// Bounds are inclusive. Double.valueOf throws on a non-numeric string and on null.
				if(Double.valueOf(value) < minValue || Double.valueOf(value) > maxValue){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateDoubleRangeError", "The value is not within the range of {0} to {1}.",
							minValue, maxValue);
				}
			}else if(minValue != null){
				if(Double.valueOf(value) < minValue){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateMinDoubleError", "Value {0} is less than {1}.", value, minValue);
				}
			}else if(maxValue != null){
				if(Double.valueOf(value) > maxValue){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateMaxDoubleError", "Value {0} is greater than {1}.", value, maxValue);
				}
			}
		}
		return null;
	}

	/**
	 * Evaluates a date to ensure it is within the allowable range.
	 * 
	 * @param data
	 *            Property Description
	 * @param value
	 *            Date
	 * @return WcmException null if the date is within the allowable range
	 * */
	public static WcmException checkMinMaxDate(VerbosePropertyDescription data, Date value) {
		// A null date is never checked against the range.
		if(data.getDataType() == Property.TYPE_DATE && value != null) {
			Date minValue = ((VerbosePropertyDescriptionDateTime)data).getPropertyMinimumDateTime();
			Date maxValue = ((VerbosePropertyDescriptionDateTime)data).getPropertyMaximumDateTime();
			if(maxValue != null && minValue != null ){
				// Dates equal to either bound pass, because before() and after() are strict.
				if(value.before(minValue) || value.after(maxValue)){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateDateRangeError", "The value is not within the range of {0} to {1}.",
							minValue, maxValue);
				}
			}else if(minValue != null){
				if(value.before(minValue)){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateMinDateError", "Value {0} is less than {1}", value, minValue);
				}
			}else if(maxValue != null){
				if(value.after(maxValue)){
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateMaxDateError", "Value {0} is greater than {1}.", value, maxValue);
				}
			}
		}
		return null;
	}

	/**
	 * Gets the value of the list element. This method evaluates whether the
	 * input object is an instance of the class 'Value'. If yes, then we extract
	 * the value from this object. Dates are formatted as strings.
	 * 
	 * @param value
	 *            value
	 * @return An object.
	 */
	public static Object getListElement(Object value) {

		Object listElem = value;

		// The Value is unwrapped before the Date test, so a Value holding a Date is also
		// formatted.
		if (listElem instanceof Value) {
			listElem = ((Value) value).getValue();
		}

		if (listElem instanceof Date) {
			// Uses the default locale's date-time format, so the text differs between locales.
			listElem = DateFormat.getDateTimeInstance().format((Date) listElem);
		}

		return listElem;
	}

	/**
	 * Converts an input object to a data type specified by the property description. 
	 * 
	 * @param data
	 *            property description
	 * @param value
	 *            value
	 * @return An object.
	 */
	public static Object getObject(VerbosePropertyDescription data, Object value) {
		Object objValue = value;
		// When conversion fails the original value is returned unchanged. Data types other than 6,
		// 4, 2 and 3 also pass through as given.
		try {

			if (data.getDataType() == Property.TYPE_INTEGER) {
				objValue = PropertyUtil.getInteger(value);
			}

			else if (data.getDataType() == Property.TYPE_DOUBLE) {
				objValue = PropertyUtil.getDouble(value);
			}

			else if (data.getDataType() == Property.TYPE_BOOLEAN) {
				objValue = PropertyUtil.getBoolean(value);
			}

			else if (data.getDataType() == Property.TYPE_DATE) {
				objValue = PropertyUtil.getDate(value);
			}

		} catch (WcmException ex) {
			System.out.println("ControlFactoryUtil:getObject:WcmException : " + ex.getMessage());
		} catch (NumberFormatException ex) {
			System.out.println("ControlFactoryUtil:getObject:NumberFormatException : " + ex.getMessage());
		}
		return objValue;
	}

	/**
	 * Converts the input object to a data type specified by the property description. 
	 * 
	 * @param data
	 *            property description
	 * @param value
	 *            value
	 * @return An object.
	 */
	public static Object getObject(VerbosePropertyDescription data, String value) {
		return getObject(data, (Object) value);
	}

	/**
	 * Method processes Choice list data elements for a given property. 
	 * Single level choice lists are targeted. 
	 * 
	 * @param property 
	 * 				Choice list property
	 * @return the choice values, an array holding a single empty string when the choice list
	 *         has no items, or null when the choice list is null
	 */
	public static Object[] getChoiceItems(VerbosePropertyDescription property) {

		Object[] values = null;
		ChoiceList choiceList = null;

		try {
			PropertyDescription propDesc = property.getPropertyDescription();
			// Any failure reading the choices is printed and leads to a null return, not an
			// exception.
			choiceList = propDesc.getChoices(0);
		} catch (Exception e) {
			System.out.println("Control Factory Util:getSingleLevelChoiceException: " + e.getLocalizedMessage());
		}

		if (choiceList != null) {

			Object value = populateChoiceItems(choiceList, property);
			// populateChoiceItems returns null only for an empty list, which becomes a single ""
			// entry.
			if (value == null) {

				values = new Object[1];
				values[0] = new String("");

			} else {
				values = (Object[]) value;
			}

		} else {
			System.out.println("Control Factory Util:getChoiceListValues: null choice list");
		}

		return values;
	}

	/**
	 * Checks whether the marking item with the given value may be removed.
	 * Returns true when the value is empty, the marking set cannot be read
	 * or the item is not found.
	 */
	public static boolean hasMarkingItemRemoveRight(VerbosePropertyDescription property, String markingItemValue)
	{
		Object[] markingValues = null;
		MarkingSet mSet = null;
		Values vals = null;
		
        if(markingItemValue == null || markingItemValue.length() == 0)
           	return true;

		try{
			mSet = property.getMarkingSet();
			// Falls back to the "MarkingSet" property value of the underlying description when the
			// verbose description holds no set.
			if (mSet == null)
				mSet = (MarkingSet)property.getPropertyDescription().getPropertyValue("MarkingSet");
			if( mSet != null)
				vals = mSet.getPropertyValuesValue( "Markings" );
		}
		catch (Exception e)
		{
			return true;
		}
		
		if(vals != null)
		{
			Iterator it = vals.iterator();
	  		while(it.hasNext())
	  		{
				  Value vMarking = (Value) it.next();
				  Marking marking = (Marking) vMarking.getValue();
				  if(marking.getMarkingValue().compareTo(markingItemValue)== 0)			//We find out the target mark item
				  {
					  int nAccessMask = marking.getAccessMask();
					  // Only the first marking whose value matches exactly (case-sensitive)
					  // decides the result; later duplicates are ignored.
					  return (nAccessMask & Permission.RIGHT_REMOVE_MARKING) != 0;
				  }
	  		}
		}
		
		// An empty value, an unreadable marking set, a null set or no matching item all count as
		// permission to remove.
		return true;

	}
	/**
	 * Method processes data elements of a marking set for a given property.
	 * @param property - Property to evaluate.
	 * @param bFilterAccess The value is True if the items which has no right to update will be filtered.
	 *        So the length of the return value may not just be the marking set's member number.  
	 * @return the marking values, an array holding a single empty string when no items remain,
	 *         or null when the marking set values are null
	 * 
	 */
	public static Object[] getMarkingItems(VerbosePropertyDescription property, boolean bFilterAccess) {

		Object[] markingValues = null;
		MarkingSet mSet = null;
		Values vals = null;

		try {
			mSet = property.getMarkingSet();
			if (mSet == null)
				mSet = (MarkingSet)property.getPropertyDescription().getPropertyValue("MarkingSet");

			if (mSet != null) {
				vals = mSet.getPropertyValuesValue("Markings");
			}

		} catch (Exception e) {
			System.out.println("Control Factory Util:getMarkingSetItemsException: " + e.getLocalizedMessage());
		}

		if (vals != null) {

			// An empty set, or a filter that drops every item, yields a one-element array holding
			// "" instead of an empty array.
			if (vals.size() == 0) {
				markingValues = new String[1];
				markingValues[0] = "";
			} else {
				// Count how many marking item need to be added.
				int nMarkingItemNum = 0;
				if (bFilterAccess) {
					Iterator it = vals.iterator();
					while (it.hasNext()) {
						Value vMarking = (Value) it.next();
						Marking marking = (Marking) vMarking.getValue();
						int nAccessMask = marking.getAccessMask();
						// This test must match the one in the fill loop exactly. Otherwise the
						// array is sized to one count and filled to another, overrunning it or
						// leaving null slots.
						if ((nAccessMask & Permission.RIGHT_ADD_MARKING) != 0
								&& (nAccessMask & Permission.RIGHT_REMOVE_MARKING) != 0
								&& (nAccessMask & Permission.RIGHT_USE_MARKING) != 0) {
							nMarkingItemNum++;
						}
					}
				} else {
					nMarkingItemNum = vals.size();
				}

				if (nMarkingItemNum == 0) {
					markingValues = new String[1];
					markingValues[0] = "";
				} else {
					// The array holds exactly the counted items, so the second pass writes every
					// slot only when its filter agrees with the first.
					markingValues = new String[nMarkingItemNum];
					int idx = 0;
					Iterator it = vals.iterator();
					while (it.hasNext()) {
						Value vMarking = (Value) it.next();
						Marking marking = (Marking) vMarking.getValue();
						int nAccessMask = marking.getAccessMask();
						if (bFilterAccess) {
							if ((nAccessMask & Permission.RIGHT_ADD_MARKING) != 0
									&& (nAccessMask & Permission.RIGHT_REMOVE_MARKING) != 0
									&& (nAccessMask & Permission.RIGHT_USE_MARKING) != 0) {
								markingValues[idx++] = marking
										.getMarkingValue();
							}
						} else {
							markingValues[idx++] = marking.getMarkingValue();
						}
					}

				}
			}

		} else {
			System.out.println("Control Factory Util:getMarkingSetItems: null marking set.");
		}

		return markingValues;
	}

	/**
	 * Method populates a choice list for a given property 
	 * @param cList - Choice List to evaluate
	 * @param property - Property Description
	 * @return Values from the populated choice list
	 */
	private static Object populateChoiceItems(ChoiceList cList,
			VerbosePropertyDescription property) {

		Iterator it = null;
		Choice choice = null;

		int i = 0;

		Object[] cValues = null;

		if (cList != null) {

			if (cList.size() > 0) {

				// Sized to the whole list. Entries are filled only for data types 8 and 6, so
				// other types leave null slots.
				cValues = new String[cList.size()];
				it = cList.iterator();

				while (it.hasNext()) {

					// Evaluate data type and extract choices accordingly
					choice = (Choice) it.next();
					if (property.getDataType() == Property.TYPE_STRING) {
						cValues[i++] = choice.getStringValue();
					}

					else if (property.getDataType() == Property.TYPE_INTEGER) {
						cValues[i++] = choice.getValue().toString();
					}
				}
			}

		}

		return cValues;
	}

	/**
	 * Populates the description for the editable combobox
	 * 
	 * @param propDesc 
	 * @param prefix
	 * 			  A boolean flag to indicate whether the return string needs the choice title prefix.
	 * 
	 * @return The string containing the choice list name
	 */
	public static String getChoiceTitle(VerbosePropertyDescription propDesc, boolean prefix) {

		String title = "";
		ChoiceList cList = null;

		// The prefix is kept even when there is no list or it is empty; the list name is appended
		// only when it has items.
		if (prefix)
			title = WcmUIComponentResource.ChoiceTitle;

		if (propDesc != null) {

			// propDesc.getPropertyDescription() must not be null once propDesc is non-null.
			cList = propDesc.getPropertyDescription().getChoices(0);
			if (cList != null) {

				if (cList.size() > 0) {
					title = title + cList.getName();
				}

			}

		}

		return title;
	}

	/**
	 * getSelectedItems returns selected Items in the model.
	 */
	public static Object[] getSelectedItems(WcmMVCtrl mvCtrl) {

		Object objValue = mvCtrl.getValue();
		Object[] arrayItems = null;

		if (objValue != null) {

			// A single Date becomes a one-element array of its formatted text. A null model value
			// returns null.
			if (objValue instanceof Date) {
				arrayItems = new Object[1];
				arrayItems[0] = getListElement(objValue);
			}

			else if (objValue instanceof Object[]) {
				Object[] values = (Object[]) objValue;
				arrayItems = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					arrayItems[i] = getListElement(values[i]);
				}
			}

			else if (objValue instanceof List) {
				// copy all the elements of the list into the array

				List values = (List) objValue;
				arrayItems = new Object[values.size()];
				for (int i = 0; i < values.size(); i++) {
					arrayItems[i] = getListElement(values.get(i));
				}
			}

			else {
				arrayItems = new Object[1];
				arrayItems[0] = getListElement(objValue);
			}
		}

		return arrayItems;
	}
	
	/*
	 * Notifies every registered WcmCtrlfActionListener
	 * through ctrlEditingStopped().
	 */
	public static void fireEditingStopped(EventListenerList listenerList, JComponent comp, ActionEvent evt){
		// Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // Matches the exact class object, so listeners registered under any other type are not
            // notified.
            if (listeners[i]==WcmCtrlfActionListener.class) {
            	((WcmCtrlfActionListener)listeners[i+1]).ctrlEditingStopped(comp, evt);
            }    
        }

	}
}
