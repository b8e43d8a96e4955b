package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.api.PropertyDescription;

/**
 * This class is used internally and is used to communicate data across screens
 * in the wizard. It defines a data-member which signifies the field to which
 * the value belongs and another data-member which holds the value itself. The
 * wizard screens create this object to pass this data back and to the main
 * forms.
 */
public class DescribedValue
{
	/**
	 * Identifies which field the value belongs to; receivers read both public fields directly.
	 */
	public PropertyDescription propDesc = null; // property description

	public Object value = null; // corresponding value

	/**
	 * This constructor is used to initialize the object.
	 * 
	 * @param propDesc
	 *            The property description to which the value belongs.
	 * @param value
	 *            The corresponding value.
	 */
	public DescribedValue(
			PropertyDescription propDesc,
			Object value)
	{
		// Both references are stored as given; either may be null.
		this.propDesc = propDesc;
		this.value = value;
	}
}
