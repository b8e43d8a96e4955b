/*
 * Models one search condition: a view level, property, label, operator, value, zone and an
 * optional list of near items, which can also be passed around as clipboard data under its own
 * DataFlavor. Views are kept as the integers 1 to 4, and each view has both a localized display
 * string and a lowercase keyword; setView accepts either form and pushes the new view down into
 * every near item. toString and getContent write the condition as semicolon-separated text, and
 * setContent reads that text back by taking one field at a time with getNextParam and removeParam.
 * isEmpty and isValid behave differently depending on whether the value field is required and on
 * the caller's mode. IDs come from a static counter that every instance shares.
 */
package com.fentanix.wcm.apps.client.search.base;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.datatransfer.IVWCBData;

import java.awt.datatransfer.DataFlavor;
import java.util.Iterator;
import java.util.Vector;

public class WcmCondition implements IVWCBData
{
	/**
	 * Identifies condition objects in data transfer; its representation class is WcmCondition and
	 * its human-readable name is "Condition".
	 */
	public static final DataFlavor CONDITION_DATAFLAVOR = new DataFlavor(WcmCondition.class, "Condition");

	/**
	 * View codes are ordered 0 to 4; setView(int) rejects 0 and any number outside 1 to 4, so
	 * VIEW_UNINITIALIZED can only come from construction.
	 */
	public final static int	VIEW_UNINITIALIZED = 0;
	public final static int	VIEW_REQUIRED = 1;
	public final static int	VIEW_EDITABLE = 2;
	public final static int	VIEW_READONLY = 3;
	public final static int	VIEW_HIDDEN = 4;

	//static strings for views
	private final static String	VIEW_UNINITIALIZED_STRING = "Uninitialized";
	/**
	 * Localized display forms; setView(String) matches these as well as the XML keywords below,
	 * ignoring case.
	 */
	private final static String	VIEW_REQUIRED_STRING = new String(WcmResource.s_requiredStr);
	private final static String	VIEW_EDITABLE_STRING = new String(WcmResource.s_editableStr);
	private final static String	VIEW_READONLY_STRING = new String(WcmResource.s_readOnlyStr);
	private final static String	VIEW_HIDDEN_STRING = new String(WcmResource.s_hiddenStr);

	//static strings for views stored in the XML document
	private final static String XML_REQUIRED_STRING = "required";
	/**
	 * Keywords written by getViewString and therefore by toString, so setContent can parse them
	 * back through setView(String).
	 */
	private final static String XML_EDITABLE_STRING = "editable";
	private final static String XML_READONLY_STRING = "readonly";
	private final static String XML_HIDDEN_STRING = "hidden";

	/**
	 * Marks where serialized near-item properties begin; setContent compares it ignoring case.
	 */
	private static final String NEAR_ITEMS_TAG = "near items=";

	/**
	 * Static and shared by every instance; initializePropertyID pre-increments it, so the first
	 * generated ID is 1.
	 */
	private static int m_idCounter = 0;
	private int conditionID = 0;
	private String conditionProperty = null;
	private String conditionLabel = null;
	private String conditionOperator = null;
	private String conditionValue = null;
	private int conditionView = 0;
	/**
	 * Holds WcmCondition elements only; setViewInNearList and toString cast each element and would
	 * throw ClassCastException on anything else.
	 */
	private Vector m_nearList = null;
	private String conditionZone = null;

	/**
	 * Can only change from true to false (through setValueFieldNotRequired); it decides whether
	 * setValue accepts non-empty text, whether toString writes a value field and which validation
	 * path runs.
	 */
	private boolean isValueFieldRequired = true;
	private boolean isPropertyCondition = true;
	private boolean m_singleWordCBR = false;
	private boolean m_isCommonCondition = false;

	private WcmWrappedPD propDesc = null;
	private boolean hasError = false;

	/**
	 * All strings start as empty, not null, and the view is uninitialized, so a new instance
	 * reports isEmpty() as true and isValid() as true.
	 */
	public WcmCondition()
	{
		conditionView = VIEW_UNINITIALIZED;
		conditionProperty = new String("");
		conditionLabel =  new String("");
		conditionOperator =  new String("");
		conditionValue = new String("");
		conditionZone = new String("");

		isValueFieldRequired = true;
		isPropertyCondition = true;
		m_singleWordCBR = false;
	}

	/**
	 * Stores the view number unchecked, unlike setView(int), so 0 or an out-of-range number can be
	 * kept here.
	 */
	public WcmCondition(int view, String prop, String label, String op, String value)
	{
		conditionView = view;
		conditionProperty = prop;
		conditionLabel = label;
		conditionOperator = op;
		conditionValue = value;

		isValueFieldRequired = true;
		isPropertyCondition = true;
		m_singleWordCBR = false;
		conditionZone = new String("");
	}

	/**
	 * Checks the view text through setView(String) and throws WcmException for unknown text; the
	 * near list is still null, so nothing is propagated.
	 */
	public WcmCondition(String view, String prop, String label, String op, String value) throws WcmException
	{
		setView(view);
		conditionProperty = prop;
		conditionLabel = label;
		conditionOperator = op;
		conditionValue = value;

		isValueFieldRequired = true;
		isPropertyCondition = true;
		m_singleWordCBR = false;
		conditionZone = new String("");
	}

	/**
	 * Shallow copy: the near-list Vector and propDesc are shared with the source, so changing near
	 * items through one object affects the other; hasError is not copied and starts false.
	 */
	public WcmCondition(WcmCondition otherCondition)
	{
		conditionView = otherCondition.conditionView;
		conditionProperty = otherCondition.conditionProperty;
		conditionLabel = otherCondition.conditionLabel;
		conditionOperator = otherCondition.conditionOperator;
		conditionValue = otherCondition.conditionValue;
		conditionZone = otherCondition.conditionZone;
		isValueFieldRequired = otherCondition.isValueFieldRequired;
		isPropertyCondition = otherCondition.isPropertyCondition;
		propDesc = otherCondition.propDesc;
		conditionID = otherCondition.conditionID;
		m_nearList = otherCondition.m_nearList;
		m_singleWordCBR = otherCondition.m_singleWordCBR;
		m_isCommonCondition = otherCondition.m_isCommonCondition;
	}

	public void setHasError(boolean hasError)
	{
		this.hasError = hasError;
	}

	public boolean hasError()
	{
		return hasError;
	}

	public int getView()
	{
		return conditionView;
	}

	/**
	 * Example: setView(7) throws, and the message shows "Uninitialized" because getViewString maps
	 * unknown numbers to that text.
	 */
	public void setView(int newView) throws WcmException
	{
		// verify the view int
		if ((newView != VIEW_REQUIRED) && (newView != VIEW_EDITABLE) && (newView != VIEW_READONLY) && (newView != VIEW_HIDDEN) )
			throw new WcmException("client.WcmCondition.invalidView", "\"{0}\" is not a valid view", getViewString(newView));

		conditionView = newView;
		// Runs only after the view is stored, so each nested near item receives the same view.
		setViewInNearList(newView);
	}

	public void setView(String newView) throws WcmException
	{
		// Each view may be matched by its localized display form or its XML keyword, so text
		// written by toString and text chosen in the UI both parse; e.g. "READONLY" yields
		// VIEW_READONLY.
		if (WcmString.compareIgnoreCase(newView, VIEW_REQUIRED_STRING) == 0 || WcmString.compareIgnoreCase(newView, XML_REQUIRED_STRING) == 0)
			conditionView = VIEW_REQUIRED;
		else if (WcmString.compareIgnoreCase(newView, VIEW_EDITABLE_STRING) == 0 || WcmString.compareIgnoreCase(newView, XML_EDITABLE_STRING) == 0)
			conditionView = VIEW_EDITABLE;
		else if (WcmString.compareIgnoreCase(newView, VIEW_READONLY_STRING) == 0 || WcmString.compareIgnoreCase(newView, XML_READONLY_STRING) == 0)
			conditionView = VIEW_READONLY;
		else if (WcmString.compareIgnoreCase(newView, VIEW_HIDDEN_STRING) == 0 || WcmString.compareIgnoreCase(newView, XML_HIDDEN_STRING) == 0)
			conditionView = VIEW_HIDDEN;
		else
			throw new WcmException("client.WcmCondition.invalidView", "\"{0}\" is not a valid view", newView);

		setViewInNearList(conditionView);
	}

	/**
	 * Recurses: each item's setView(int) calls this method again for that item's own near list; a
	 * null or empty list ends the recursion.
	 */
	protected void setViewInNearList(int newView) throws WcmException
	{
		if ((newView == VIEW_REQUIRED) || (newView == VIEW_EDITABLE) || (newView == VIEW_READONLY) || (newView == VIEW_HIDDEN) )
		{
			if ( (m_nearList != null) && (m_nearList.size() > 0) )
			{
				Iterator it = m_nearList.iterator();
				while( it.hasNext() )
				{
					WcmCondition item = (WcmCondition)it.next();
					item.setView(newView);
				}
			}
		}
	}

	/**
	 * Returns the localized label, falling back to an empty string for an uninitialized view,
	 * whereas getViewStr returns the lowercase keyword or "Uninitialized".
	 */
	public String getDisplayableViewStr()
	{
		switch ( conditionView ) {
		case VIEW_REQUIRED:
			return VIEW_REQUIRED_STRING;
		case VIEW_EDITABLE:
			return VIEW_EDITABLE_STRING;
		case VIEW_READONLY:
			return VIEW_READONLY_STRING;
		case VIEW_HIDDEN:
			return VIEW_HIDDEN_STRING;
		}

		return new String("");
	}

	public String getViewStr()
	{
		return getViewString(conditionView);
	}

	public String getProperty()
	{
		return conditionProperty;
	}

	public void setProperty(String newProperty)
	{
		conditionProperty = newProperty;
	}

	public String getPropertyLabel()
	{
		return conditionLabel;
	}

	public void setPropertyLabel(String newLabel)
	{
		conditionLabel = newLabel;
	}

	public String getOperator()
	{
		return conditionOperator;
	}

	/**
	* Get the displayable operator string. If the operator is not a zone then we can simply return
	* the value in conditionOperator. However if it is a zone, it must be in the form WcmResource.s_inZoneStr: <zonename>
	*/
	public String getDisplayableOperator()
	{
		// English keywords stored in the operator are compared ignoring case and swapped for
		// localized resource text; e.g. operator "in zone" with zone "Title" yields s_inZoneStr
		// followed by ": Title". Unrecognized operators are returned unchanged.
		if (conditionOperator != null)
		{
			if (WcmString.compareIgnoreCase(conditionOperator, "In Zone") == 0)
			{
				StringBuffer buf = new StringBuffer(WcmResource.s_inZoneStr);
				buf.append(": ");
				buf.append(conditionZone);
				return buf.toString();
			}
			else if (WcmString.compareIgnoreCase(conditionOperator, "None") == 0)
			{
				return new String(WcmResource.s_verityNoneStr);
			}
			else if (WcmString.compareIgnoreCase(conditionOperator, "All") == 0)
			{
				return new String(WcmResource.s_allStr);
			}
			else if (WcmString.compareIgnoreCase(conditionOperator, "Any") == 0)
			{
				return new String(WcmResource.s_anyStr);
			}
			else if (WcmString.compareIgnoreCase(conditionOperator, "Near") == 0)
			{
				return new String(WcmResource.s_nearStr);
			}
			else if (WcmString.compareIgnoreCase(conditionOperator, "Paragraph") == 0)
			{
				return new String(WcmResource.s_paragraphStr);
			}
			else if (WcmString.compareIgnoreCase(conditionOperator, "Sentence") == 0)
			{
				return new String(WcmResource.s_sentenceStr);
			}
			else if (WcmString.compareIgnoreCase(conditionOperator, "VQL") == 0)
			{
				return new String(WcmResource.s_vqlStr);
			}
			else
				return conditionOperator;
		}
		else // leave it up to calling routine as to what to show if there's no operator
		{
			return conditionOperator;
		}
	}

	public void setOperator(String newOperator)
	{
		conditionOperator = newOperator;
	}

	/**
	* Get the zone name
	*/
	public String getZone() 
	{
		return conditionZone;
	}

	/**
	* Set the zone name
	*
	* @param newZone The new zone name
	*/
	public void setZone(String newZone)
	{
		conditionZone = newZone;
	}

	public String getValue()
	{
		return conditionValue;
	}

	public boolean getIsPropertyCondition()
	{
		return isPropertyCondition;
	}

	/**
	 * Delegates to the property descriptor and reports false when none has been attached.
	 */
	public boolean isOVP()
	{
		if (propDesc != null)
			return propDesc.isOVP();
		
		return false;
	}

	public void setValue(String newValue) throws WcmException
	{
		// When the value is not required, only the empty string is accepted; in that state a null
		// newValue throws NullPointerException from equals. When the value is required, any text,
		// null included, is stored.
		if ( (isValueFieldRequired == false) && !newValue.equals(new String("")) )
		{
			throw new WcmException("client.WcmCondition.InvalidValue", "Value field must be empty.");
		}

		conditionValue = newValue;
	}

	public void initializePropertyID()
	{
		// Increments before assigning, so consecutive calls on different instances give 1, 2, 3
		// and so on across the whole program.
		m_idCounter++;
		conditionID = m_idCounter;		
	}

	/**
	 * Leaves the shared counter untouched, so a later initializePropertyID call may hand out an ID
	 * already set here.
	 */
	public void setID(int id)
	{
		conditionID = id;
	}

	public int getID()
	{
		return conditionID;
	}

	public void setValueFieldNotRequired()
	{
		isValueFieldRequired = false;
	}

	public void setIsPropertyCondition(boolean isPropCondition)
	{
		isPropertyCondition = isPropCondition;
	}

	/**
	* Set the field to flag whether the condition is a common condition
	*/
	public void setIsCommonCondition(boolean isCommonCondition)
	{
		m_isCommonCondition = isCommonCondition;
	}

	/**
	* Whether the condition is a common condition
	*/
	public boolean isCommonCondition()
	{
		return m_isCommonCondition;
	}

	public void setPropDesc( WcmWrappedPD pDesc )
	{
		propDesc = pDesc;
	}

	public WcmWrappedPD getPropDesc()
	{
		return propDesc;
	}

	public void setNearList(Vector nearList)
	{
		m_nearList = nearList;
	}

	public Vector getNearList()
	{
		return m_nearList;
	}

	/**
	* Does this CBR condition yield a single word condition
	*
	* @return Whether the CBR condition yields a single word search
	*/
	public boolean isSingleWordCBR()
	{
		return m_singleWordCBR;
	}

	/**
	* Set the field to flag whether the CBR condition yields a single word search
	*
	* @param singleWord Whether the cbr condition is a single word
	*/
	public void setSingleWordCBR(boolean singleWord)
	{
		m_singleWordCBR = singleWord;
	}

	/**
	 * Overloads, not overrides, Object.equals, so collections that call equals(Object) use
	 * identity instead. It compares view, property, label, operator, value (null-aware), the
	 * value-required flag and zone, and ignores ID, near list, propDesc and the remaining flags;
	 * every string field except value must be non-null on this side.
	 */
	public boolean equals( WcmCondition equalCondition )
	{
		boolean returnValue = false;

		if (conditionView == equalCondition.conditionView &&
			conditionProperty.equals(equalCondition.conditionProperty) &&
			conditionLabel.equals(equalCondition.conditionLabel) &&
			conditionOperator.equals(equalCondition.conditionOperator) &&
			(conditionValue == null ? equalCondition.conditionValue == null : conditionValue.equals(equalCondition.conditionValue)) &&
			isValueFieldRequired == equalCondition.isValueFieldRequired &&
			conditionZone.equals(equalCondition.conditionZone))
		{
			returnValue = true;
		}

		return returnValue;
	}

	public boolean isEmpty()
	{
		// With the value not required, the value is ignored when testing for emptiness; otherwise
		// the value must be empty too.
		if (isValueFieldRequired == false)
		{
			if ( conditionView == 0 &&
				 conditionProperty.length() == 0 &&
				 conditionOperator.length() == 0)
			{
				return true;
			}
		}
		else if (conditionView == 0 &&
				 conditionProperty.length() == 0 &&
				 conditionOperator.length() == 0 &&
				 conditionValue.length() == 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Order matters: the empty check comes first so a blank row passes, then an uninitialized view
	 * fails, and a common condition passes before any field is inspected. Mode 1 is the only mode
	 * that demands a value for editable and required views.
	 */
	public boolean isValid(int curMode)
	{
		// value field not required: validate the rest of the content only
		if (isValueFieldRequired == false)
			return isContentValid(curMode);

		// value field is required
		// Empty condition is OK
		if (conditionView == 0 &&
		    conditionProperty.length() == 0 &&
		    conditionOperator.length() == 0 &&
		    conditionValue.length() == 0)
			return true;

		// can't require and be empty 
		if (conditionView == 0)
			return false;
		
		// common condition is always ok
		if (m_isCommonCondition)
			return true;
		
		// hidden/readonly views must have a property and an operator, and a value
		// unless the operator is null/not null or defined/not defined
		if (conditionView == VIEW_HIDDEN || conditionView == VIEW_READONLY)
		{
			// All three fields present means valid, and a missing property or operator means
			// invalid, so only a missing value reaches the operator tests below.
			if (conditionProperty.length() != 0 && conditionOperator.length() != 0 && conditionValue != null && conditionValue.length() != 0)
			{
				return true;
			}
			else if ( conditionProperty.length() == 0 || conditionOperator.length() == 0)
			{
				return false;
			}

			// Note that since conditionValue is empty here, we rely only on
			// the conditionOperator. If the operator is null/not null or defined/not
			// defined then OK, we support these empty values.
			if (isOperatorNullOrNotNull())
				return true;
			
			if (isOperatorDefinedOrNotDefined())
				return true;
			
			return false;
		}
		
		// All else must have a property and an operator
		if (conditionProperty.length() != 0 && conditionOperator.length() != 0)
		{
			// in mode 1 a value is needed unless the operator is null/not null
			if (curMode == 1 && (conditionValue == null  || conditionValue.length() <= 0) )
			{
				if (isOperatorNullOrNotNull() == false)
				{
					return false;
				}
				// we support a null value for the relaxed operators
				return true;
			}

			return true;
		}

		return false;
	}

	/**
	* Helper validation function used when value field is not required
	*/
	private boolean isContentValid(int curMode)
	{
		// Empty condition is OK
		if (conditionView == 0 && conditionProperty.length() == 0 && conditionOperator.length() == 0) 
			return true;

		// can't require and be empty 
		if (conditionView == 0)
			return false;
		
		// hidden/readonly views must have property and operator
		if (conditionView == VIEW_HIDDEN || conditionView == VIEW_READONLY)
		{
			if (conditionProperty.length() != 0 && conditionOperator.length()!= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		// All else must have an operator, and in mode 1 a property too
		if (curMode == 1 && conditionProperty.length() == 0)
			return false;

		if (conditionOperator.length() != 0)
			return true;

		return false;
	}

	/**
	 * Compares against shared resource strings ignoring case; an empty operator short-circuits to
	 * false.
	 */
	private boolean isOperatorNullOrNotNull()
	{
		if (conditionOperator.length() == 0)
			return false;
		
		if (WcmString.compareIgnoreCase(WcmResourceString.s_isNullStr, conditionOperator) == 0 
				|| WcmString.compareIgnoreCase(WcmResourceString.s_isNotNullStr, conditionOperator) == 0 )
		{
			return true;
		}
		
		// must be some other operator so no null support
		return false;
	}
	
	/**
	 * Same check as above, for the defined and not-defined operator texts.
	 */
	private boolean isOperatorDefinedOrNotDefined()
	{
		if (conditionOperator.length() == 0)
			return false;
		
		if (WcmString.compareIgnoreCase(WcmResourceString.s_isDefinedStr, conditionOperator) == 0 
				|| WcmString.compareIgnoreCase(WcmResourceString.s_isNotDefinedStr, conditionOperator) == 0 )
		{
			return true;
		}
		
		// must be some other operator
		return false;
	}

	/**
	 * Returns a shallow copy made by the copy constructor, so the copy shares the near list and
	 * property descriptor.
	 */
	public WcmCondition getCondition()
	{
		WcmCondition newone = new WcmCondition(this);
		return newone;
	}

	/**
	 * Produces the lowercase keywords used in serialized text and error messages. Because
	 * setView(String) does not accept "Uninitialized", text serialized from an uninitialized
	 * condition makes setContent stop after the ID.
	 */
	public String getViewString(int view)
	{
		switch (view)
		{
		case VIEW_REQUIRED:
			return XML_REQUIRED_STRING;
		case VIEW_EDITABLE:
			return XML_EDITABLE_STRING;
		case VIEW_READONLY:
			return XML_READONLY_STRING;
		case VIEW_HIDDEN:
			return XML_HIDDEN_STRING;
		case VIEW_UNINITIALIZED:
			return VIEW_UNINITIALIZED_STRING;
		}

		return VIEW_UNINITIALIZED_STRING;
	}

	/**
	 * Matches against WcmString objects built from each view's key and display text; anything
	 * unmatched yields VIEW_UNINITIALIZED (0).
	 */
	public int getViewInt(WcmString view)
	{
		int viewInt = 0;
		
		if ( view.equals(new WcmString("client.WcmCondition.required", VIEW_REQUIRED_STRING)))
			viewInt = VIEW_REQUIRED;
		else if ( view.equals(new WcmString("client.WcmCondition.editable", VIEW_EDITABLE_STRING)))
			viewInt = VIEW_EDITABLE;
		else if ( view.equals(new WcmString("client.WcmCondition.readOnly", VIEW_READONLY_STRING)))
			viewInt = VIEW_READONLY;
		else if ( view.equals(new WcmString("client.WcmCondition.hidden", VIEW_HIDDEN_STRING)))
			viewInt = VIEW_HIDDEN;
		else
			viewInt = VIEW_UNINITIALIZED;

		return viewInt;
	}

	/**
	 * Format: id;view;property;label;operator;zone;isPropertyCondition, then the value when it is
	 * required, then the near tag and each near item's property. Example: "1;required;Date;;is
	 * equal;;true;today". Fields must not contain ';', and near items keep only their property.
	 */
	public String toString()
	{
		String result = getID() + ";" + getViewString(conditionView) + ";" + getProperty() + ";" + getPropertyLabel() + ";" + getOperator() + ";" + getZone() + ";" + isPropertyCondition;

		if (isValueFieldRequired)
			result = result + ";" + getValue();

		if (m_nearList != null)
		{
			result = result + ";" + NEAR_ITEMS_TAG;

			Iterator it = m_nearList.iterator();
			while ( it.hasNext() )
			{
				WcmCondition item = (WcmCondition)it.next();
				result = result + ";" + item.getProperty();
			}
		}

		return result;
	}

	/**
	 * Parses the text written by toString, field by field. Any exception is printed and swallowed,
	 * so fields read before the failure stay changed. Empty content leaves the object untouched.
	 */
	public void setContent(String content)
	{
		try
		{
			if (content.length() == 0)
				return;
	
			String itemId =  getNextParam(content);
			

			// The literal "null" requests a fresh ID from the shared counter; a non-numeric ID
			// throws NumberFormatException, which the catch below handles, ending the parse.
			if (WcmString.compareIgnoreCase(itemId, "null") == 0 	)
				initializePropertyID(); // request a new id
			else
				conditionID = (new Integer(itemId)).intValue();

			content = removeParam(content, itemId );
			
			String view = getNextParam(content);
			if (view != null)
				setView(view);

			content = removeParam(content,view);

			// An empty field still parses: after "Date" is removed, the text ";is
			// equal;;true;today" yields "" here, and removeParam drops one character, leaving "is
			// equal;;true;today".
			conditionProperty= getNextParam(content);
			content = removeParam(content, conditionProperty);

			conditionLabel= getNextParam(content);
			content = removeParam(content, conditionLabel);

			conditionOperator= getNextParam(content);
			content = removeParam(content, conditionOperator);

			conditionZone = getNextParam(content);
			content = removeParam(content, conditionZone);

			String strIsPropertyCondition = getNextParam(content);
			// Boolean(String) gives true only for "true" ignoring case; any other text, null
			// included, gives false.
			Boolean bPropCondition = new Boolean(strIsPropertyCondition);
			isPropertyCondition = bPropCondition.booleanValue();
			content = removeParam(content, strIsPropertyCondition);

			boolean foundNearTag = false;
	
			// could either be near items.. or a value
			String nextParam = getNextParam(content);
			// Nothing after the flag means the writer omitted the value, which toString does only
			// when the value is not required, so that state is restored here.
			if (nextParam == null)
			{
				setValueFieldNotRequired();
				conditionValue = null;
			}
			else if (WcmString.compareIgnoreCase(nextParam, NEAR_ITEMS_TAG) == 0)
			{
				setValueFieldNotRequired();
				conditionValue = null;
				
				// remove near items tag and mark that we have to read the near items
				content = removeParam(content, nextParam );
				foundNearTag = true;	
			}
			else // location of the tag is where the value should be
			{
				// A trailing empty value parses as "": for example "true;" becomes "" after the
				// flag is removed, getNextParam returns "", and removeParam then returns null.
				conditionValue = nextParam;
				content = removeParam(content, conditionValue);
			}
			
			// if there are no near items, just return
			if (content == null)
				return;
	
			// if we didn't detect that there are near items, and there is
			// more to read check for it here
			if (foundNearTag == false)
			{
				// After a value has been read, the near tag may still follow.
				nextParam = getNextParam(content);
				if (nextParam == null)
					return;
	
				if (WcmString.compareIgnoreCase(nextParam, NEAR_ITEMS_TAG) == 0)
				{
					content = removeParam(content, nextParam);
					foundNearTag = true;
				}
			}
	
			// read near items if we located the tag somewhere along the way
			if (foundNearTag == true)
			{
				// Rebuilds the list with fresh conditions that carry only a property; their view
				// stays uninitialized and their ID stays 0, because setView ran before the list
				// existed.
				m_nearList = new Vector();
	
				nextParam = getNextParam(content);
	
				while ( nextParam != null )
				{
					WcmCondition item = new WcmCondition();
					item.setProperty(nextParam);
					m_nearList.addElement(item);
					content = removeParam(content, nextParam);
	
					nextParam = getNextParam(content);
				}
			}
		}
		catch ( Exception e )
		{
			// Failures are only printed to standard output and are not rethrown.
			System.out.println("Caught error in setContent(): " + e.getMessage());
		}
	}

	/**
	 * Returns the text before the first ';', or the whole remainder when there is no separator; an
	 * empty buffer therefore gives "" and a null buffer gives null.
	 */
	private String getNextParam(String buf)
	{
		int semiColonLoc = 0;
	
		if (buf == null)
			return null;

		semiColonLoc = buf.indexOf(";");
	
		if (semiColonLoc == -1)
			return buf;
	
		return buf.substring(0, semiColonLoc);
	}
	
	/**
	 * Assumes param is the prefix just returned by getNextParam and cuts it plus one separator;
	 * returns null when the remainder equals param ignoring case, marking the end of input.
	 */
	private String removeParam(String buf, String param)
	{
		if (buf == null)
			return null;

		if (WcmString.compareIgnoreCase(buf, param) == 0)
			return null;

		int len = param.length();
		
		if (len == -1)
			return buf;
	
		return buf.substring(len+1,buf.length());
	}
	
	/**
	 * Same text as toString, so getContent paired with setContent round-trips a condition through
	 * data transfer, with the losses noted on toString.
	 */
	public String getContent()
	{
		return toString();
	}

	public DataFlavor getDataFlavor()
	{
		return CONDITION_DATAFLAVOR;
	}

	/**
	 * Expects at least five elements: the value-required flag ("false" to clear it), the view as a
	 * number, the property, the operator and the value. It builds a condition from them and prints
	 * whether it is valid in testMode, along with its fields.
	 */
	private void argsTest(String[] args, int testMode) throws Exception
	{
		WcmCondition cond1 = new WcmCondition();
	
		if (args[0] != null && args[1] != null && args[2] != null)
		{
			if (args[0].equals(new String("false")))
			{
				cond1.setValueFieldNotRequired();
			}
	
			Integer view = new Integer(args[1]);
			// A number outside 1 to 4 makes setView throw WcmException out of this method.
			cond1.setView(view.intValue());
	
			cond1.setProperty(args[2]);
			cond1.setOperator(args[3]);
	
			if (args[4] != null)
			{
				// With the value not required, non-empty text here throws WcmException from
				// setValue.
				cond1.setValue(args[4]);
			}
	
			if (cond1.isValid(testMode))
				System.out.println("\n\nCondition is VALID");
			else
				System.out.println("\n\nCondition is INVALID");
	
			System.out.println(
				"do Gets:\n\tview\t\t= " + cond1.getViewString(cond1.conditionView)
				+ "\n\tproperty\t= " + cond1.getProperty()
				+ "\n\toperator\t= " + cond1.getOperator()
				+ "\n\tvalue\t\t= " + cond1.getValue()
				+ "\n\tisValueRequired = " + cond1.isValueFieldRequired
			);
			System.out.println(cond1.toString());
		}
		else
		{
			System.out.println("Formate:\n1. value field required true or false\n2. view (required, editable, readonly, hidden)\n3. property \n4. operator \n5. value \n");
		}
	}

	/**
	 * Round-trips three conditions through toString and setContent and prints both versions side
	 * by side: one with a value, one with near items and no value, and one with no value at all.
	 */
	private static void setContentTest() throws Exception
	{
		int counter = 1;
		
		WcmCondition item1 = new WcmCondition();
		
		System.out.println("Trying a simple condition...");
		item1.setID(counter++);
		item1.setView(VIEW_REQUIRED);
		item1.setProperty(new String("Date"));
		item1.setOperator("is equal");
		item1.setValue("today");
		WcmCondition newItem = new WcmCondition();
		// The parsed copy should print the same text, since each field of item1 survives the round
		// trip.
		newItem.setContent(item1.toString());
		System.out.println("Orig condition = " + item1);
		System.out.println("New condition = " + newItem);
		
		System.out.println("Trying a complex condition...");

		WcmCondition near1= new WcmCondition();
		WcmCondition near2= new WcmCondition();
		WcmCondition near3= new WcmCondition();
		
		near1.setID(counter++);
		near1.setView(VIEW_REQUIRED);
		near1.setProperty(new String("Chicken"));
 		near1.setOperator("false");
		
		near2.setID(counter++);
		near2.setView(VIEW_REQUIRED);
		near2.setProperty(new String("with"));
		near2.setOperator("false");

		near3.setID(counter++);
		near3.setView(VIEW_REQUIRED);
		near3.setProperty(new String("vegetables"));
		near3.setOperator(new String("false"));

		Vector nearList = new java.util.Vector();
		nearList.addElement(near1);
		nearList.addElement(near2);
		nearList.addElement(near3);
		
		WcmCondition item2 = new WcmCondition();
		item2.setID(counter++);
		item2.setView(VIEW_REQUIRED);
		item2.setProperty(new String("Chicken with vegetables"));
		item2.setOperator(new String("false"));
		item2.setValueFieldNotRequired();
		item2.setNearList(nearList);
		WcmCondition newItem2 = new WcmCondition();
		// The copy gets back only the property of each near item, not its ID, view or operator.
		newItem2.setContent(item2.toString());
		System.out.println("Orig condition = " + item2);
		System.out.println("New condition = " + newItem2);

		System.out.println("Trying a condition without a value...");
		WcmCondition item3 = new WcmCondition();
		item3.setID(counter++);
		item3.setView(VIEW_REQUIRED);
		item3.setProperty(new String("Chicken with vegetables"));
		item3.setOperator(new String("false"));
		item3.setValueFieldNotRequired();
		WcmCondition newItem3 = new WcmCondition();
		// toString omits the value here, so setContent takes the no-value branch and clears the
		// value-required flag on the copy.
		newItem3.setContent(item3.toString());
		System.out.println("Orig condition = " + item3);
		System.out.println("New condition = " + newItem3);
	}

	/**
	 * Builds a condition with three near items and prints it and then each near item; the value is
	 * still required, so the printed text has an empty value field before the near tag.
	 */
	private static void nearItemsTest() throws Exception
	{
		int counter = 1;
		
		WcmCondition item1 = new WcmCondition();
		WcmCondition item2 = new WcmCondition();
		WcmCondition item3 = new WcmCondition();
		
		item1.setID(counter++);
		item1.setView(VIEW_REQUIRED);
		item1.setProperty(new String("Chicken"));
 		item1.setOperator("false");
		
		item2.setID(counter++);
		item2.setView(VIEW_REQUIRED);
		item2.setProperty(new String("with"));
		item2.setOperator("false");

		item3.setID(counter++);
		item3.setView(VIEW_REQUIRED);
		item3.setProperty(new String("vegetables"));
		item3.setOperator(new String("false"));

		Vector nearList = new java.util.Vector();
		nearList.addElement(item1);
		nearList.addElement(item2);
		nearList.addElement(item3);
		
		WcmCondition contentItem = new WcmCondition();

		contentItem.setID(counter++);
		contentItem.setView(VIEW_REQUIRED);
		contentItem.setProperty(new String("Chicken with vegetables"));
		contentItem.setOperator(new String("false"));
		contentItem.setNearList(nearList);

		System.out.println("print the content condition...");
		System.out.println(contentItem);
	
		System.out.println("Printing the near list...");
		Vector newNearList = contentItem.getNearList();
		if (newNearList != null)
		{
			Iterator it = newNearList.iterator();
			while( it.hasNext() )
			{
				WcmCondition item = (WcmCondition)it.next();
				System.out.println("-->" + item);
			}
		}
	}
	
	/**
	 * Runs only the setContent round-trip test.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println("Begin testing...");
		
		setContentTest();
		
		System.out.println("Done testing...");
	}
}
