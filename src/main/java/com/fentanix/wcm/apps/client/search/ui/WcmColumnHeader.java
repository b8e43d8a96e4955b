package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.datatransfer.IVWCBData;

import java.awt.datatransfer.DataFlavor;

/**
 * This class manages the Column Header state and contents.
 * 
 */
public class WcmColumnHeader  implements IVWCBData
{
	/**
	 * Identifies column headers on the clipboard during drag and drop; getDataFlavor returns it.
	 */
	public final static DataFlavor HEADER_DATAFLAVOR = new DataFlavor(WcmColumnHeader.class, "Column Header");
	
	// constants for column header settings
	public final static String XML_LEFT = "left";

	public final static String XML_RIGHT = "right";

	public final static String XML_CENTER = "center";

	public final static String XML_NONE = "none";

	public final static String XML_ASC = "ascending";

	public final static String XML_DESC = "descending";

	private int m_itemId = 0; // unique identifier for this header

			// used for the dnd clipboard stream
	private String m_propertyName = null;

	private WcmWrappedPD m_propertyDesc = null;

	private String m_propertyLabel = null;

	private String m_alignment = null;

	private String m_sortOrder = null;

	private int m_sortPriority = 0;

	private boolean m_isOrderable = true;

	private int m_sourceObjType = 1;

	/**
	 * Static and shared by all headers, so IDs from initializePropertyID differ across instances.
	 * The copy constructor and setItemId do not use it.
	 */
	private static int m_idCounter = 0;

	/*
	 * default constructor
	 */
	public WcmColumnHeader() {
		super();
	}

	/*
	 * constructor with a WcmPropertyDesc item
	 */
	public WcmColumnHeader(WcmWrappedPD propDesc) throws WcmException {
		super();

		try {
			m_propertyDesc = propDesc;
			initProperties();
		}
		catch (Exception ex) {
			// Any failure while reading the description is rethrown as a WcmException carrying the
			// cause's message.
			throw new WcmException("client.WcmColumnHeader.constructor1", "Error occurred constructing WcmProperty with a PropertyDescription {0}",
					ex.getMessage());
		}
	}

	/*
	 * constructor with a PropertyDescription item
	 */
	public WcmColumnHeader(SearchPropertyDescription propDesc) throws WcmException {
		super();

		try {
			m_propertyDesc = new WcmWrappedPD(propDesc);
			initProperties();
		}
		catch (Exception ex) {
			throw new WcmException("client.WcmColumnHeader.constructor2", "Error occurred constructing WcmProperty with a PropertyDescription {0}",
					ex.getMessage());
		}
	}
	
	/*
	 * Copy Constructor
	 */
	public WcmColumnHeader(WcmColumnHeader otherCondition)
	{
		// The copy keeps the same item ID and shares the same WcmWrappedPD instance as the source.
		m_itemId = otherCondition.m_itemId;
		m_propertyName = otherCondition.m_propertyName;
		m_propertyDesc = otherCondition.m_propertyDesc;
		m_propertyLabel = otherCondition.m_propertyLabel;
		m_alignment = otherCondition.m_alignment;
		m_sortOrder = otherCondition.m_sortOrder;
		m_sortPriority = otherCondition.m_sortPriority;
		m_isOrderable = otherCondition.m_isOrderable;
		m_sourceObjType = otherCondition.m_sourceObjType;
	}

	/**
	 * This method assigns the next ID from the shared ID counter.
	 * 
	 * 
	 */
	public void initializePropertyID() {
		// Increments before assigning, so the first ID handed out is 1, distinct from the default
		// 0.
		m_idCounter++;
		m_itemId = m_idCounter;
	}

	/**
	 * This method checks to see if the item is empty.
	 * 
	 */
	public boolean isEmpty() {
		// The label, sort priority, orderable flag and object type are not considered.
		if ( (m_propertyName == null) && (m_alignment == null) && (m_sortOrder == null) && (m_propertyDesc == null)) {
			return true;
		}
		return false;
	}

	/**
	 * This method indicates whether the object property is orderable.
	 */
	public boolean isOrderable()
	{
		return m_isOrderable;
	}
	
	/**
	 * This method sets the orderable flag.
	 * 
	 * @param isOrderable
	 * 					whether the object property is orderable or not
	 */
	public void setIsOrderable(boolean isOrderable)
	{
		m_isOrderable = isOrderable;
	}
	
	/**
	 * This method returns the header property unique item ID.
	 *  return the item Id.
	 */
	public int getItemId() {
		return m_itemId;
	}

	/**
	 * This method sets the header property unique item ID.
	 * 
	 */
	public void setItemId(int id) {
		m_itemId = id;
	}

	/**
	 * This method returns the header property name which is unique. This is also used for drag and drop.
	 *  return the Property Name;
	 */
	public String getPropertyName() {
		return m_propertyName;
	}

	/**
	 * This method sets the header property name.
	 * 
	 */
	public void setPropertyName(String name) {
		m_propertyName = name;
	}

	/**
	 * This method sets the object type which must be set AFTER
	 * 			the property definition is set.
	 * 
	 */
	public void setObjType(int objType)
	{
		m_sourceObjType = objType;
		// Only a description already set receives the type; one set later keeps its own.
		if (m_propertyDesc != null)
		{
			m_propertyDesc.setSourceObjType(objType);
		}
	}
	
	/**
	 * This method returns the object type.
	 *  the object type.
	 */
	public int getObjType()
	{
		return m_sourceObjType;
	}
	
	/**
	 * This method returns the header property description.
	 *  the WcmWrappedPD object.
	 */
	public WcmWrappedPD getPropertyDescription() {
		return m_propertyDesc;
	}

	/**
	 * This method sets the header property PropertyDescription object.
	 * 
	 */
	public void setPropertyDescription(WcmWrappedPD propDesc) {
		WcmWrappedPD oldDesc = m_propertyDesc;
		String oldName = m_propertyName;
		String oldLabel = m_propertyLabel;
		boolean oldOrderable = m_isOrderable;
		try {
			// If initProperties fails, the previous description, name, label and orderable flag
			// are restored.
			m_propertyDesc = propDesc;
			initProperties();
		}
		catch (Exception ex) {
			m_propertyDesc = oldDesc;
			m_propertyName = oldName;
			m_propertyLabel = oldLabel;
			m_isOrderable = oldOrderable;
			System.out.println("Error occurred in WcmColumnHeader::setPropertyDescription(): " + ex.getMessage());
		}
	}

	/**
	 * This method sets the header property description using the SearchPropertyDescription object.
	 * 
	 */
	public void setPropertyDescription(SearchPropertyDescription propDesc) {
		setPropertyDescription(new WcmWrappedPD(propDesc));
	}

	/**
	 * This method returns the header property label.
	 *  the property label.
	 */
	public String getPropertyLabel() {
		return m_propertyLabel;
	}

	/**
	 * This method sets the header property label.
	 * 
	 */
	public void setPropertyLabel(String label) {
		m_propertyLabel = label;
	}

	/**
	 * This method returns the header alignment state in xml format.
	 *  the xml alignment setting.
	 */
	public String getXMLAlignment() {
		return m_alignment;
	}

	/**
	 * This method returns the appropriately localized header alignment string.
	 *  the view alignment setting.
	 */
	public String getViewAlignment() {
		if (m_alignment != null) {
			// Matching ignores case. An unknown or null alignment gives an empty string.
			if (WcmString.compareIgnoreCase(m_alignment, XML_LEFT) == 0)
				return new String(WcmResource.s_leftStr);
			else if (WcmString.compareIgnoreCase(m_alignment, XML_RIGHT) == 0)
				return new String(WcmResource.s_rightStr);
			else if (WcmString.compareIgnoreCase(m_alignment, XML_CENTER) == 0)
				return new String(WcmResource.s_centerStr);
		}
		return new String("");
	}

	/**
	 * This method sets the header alignment setting from the xml format.
	 * 
	 * @param alignment
	 *            - The new header alignment setting.
	 */
	public void setXMLAlignment(String alignment) throws WcmException {
		if (WcmString.compareIgnoreCase(alignment, XML_LEFT) == 0 || WcmString.compareIgnoreCase(alignment, XML_RIGHT) == 0
				|| WcmString.compareIgnoreCase(alignment, XML_CENTER) == 0) {
			// Stored as given, so a value such as "LEFT" keeps its case.
			m_alignment = alignment;
		}
		else {
			throw new WcmException("client.WcmColumnHeader.setAlignment", "Incorrect alignment setting: {0}", alignment);
		}
	}

	/**
	 * This method sets the header alignment setting from the localized view format.
	 * 
	 * @param alignment
	 *            - The new header alignment setting.
	 */
	public void setViewAlignment(String alignment) throws WcmException {
		// Localized names map to the lowercase XML constants.
		if (WcmString.compareIgnoreCase(alignment, WcmResource.s_leftStr) == 0)
			m_alignment = XML_LEFT;
		else if (WcmString.compareIgnoreCase(alignment, WcmResource.s_rightStr) == 0)
			m_alignment = XML_RIGHT;
		else if (WcmString.compareIgnoreCase(alignment, WcmResource.s_centerStr) == 0)
			m_alignment = XML_CENTER;
		else {
			throw new WcmException("client.WcmColumnHeader.setAlignment", "Incorrect alignment setting: {0}", alignment);
		}
	}

	/**
	 * This method returns the header sort order state in the xml format.
	 * 
	 * @return The header sort order state in the xml format.
	 */
	public String getXMLOrder() {
		return m_sortOrder;
	}

	/**
	 * This method returns the appropriately localized header sort order state.
	 * 
	 * @return The localized sort order state.
	 */
	public String getViewOrder() {
		if (m_sortOrder != null) {
			if (WcmString.compareIgnoreCase(m_sortOrder, XML_NONE) == 0)
				return new String(WcmResource.s_noneStr);
			else if (WcmString.compareIgnoreCase(m_sortOrder, XML_ASC) == 0)
				return new String(WcmResource.s_ascendingStr);
			else if (WcmString.compareIgnoreCase(m_sortOrder, XML_DESC) == 0)
				return new String(WcmResource.s_descendingStr);
		}
		return new String("");
	}

	/**
	 * This method sets the sort order in the xml format.
	 * 
	 * @param order
	 *            - The new sort order setting.
	 */
	public void setXMLOrder(String order) throws WcmException {
		if (WcmString.compareIgnoreCase(order, XML_NONE) == 0 || WcmString.compareIgnoreCase(order, XML_ASC) == 0
				|| WcmString.compareIgnoreCase(order, XML_DESC) == 0) {
			m_sortOrder = order;
		}
		else {
			throw new WcmException("client.WcmColumnHeader.setOrder", "Incorrect sort order setting: {0}", order);
		}
	}

	/**
	 * This method sets the sort order using the appropriately localized strings.
	 * 
	 * @param order -
	 *            The new sort order setting.
	 */
	public void setViewOrder(String order) throws WcmException {
		if (WcmString.compareIgnoreCase(order, WcmResource.s_noneStr) == 0)
			m_sortOrder = XML_NONE;
		else if (WcmString.compareIgnoreCase(order, WcmResource.s_ascendingStr) == 0)
			m_sortOrder = XML_ASC;
		else if (WcmString.compareIgnoreCase(order, WcmResource.s_descendingStr) == 0)
			m_sortOrder = XML_DESC;
		else {
			throw new WcmException("client.WcmColumnHeader.setOrder", "Incorrect sort order setting: {0}", order);
		}
	}

	/**
	 * This method returns the header sort level.
	 * 
	 * @return The sort priority level of this item.
	 */
	public int getSortPriority() {
		return m_sortPriority;
	}

	/**
	 * This method sets the header sort level.
	 * 
	 */
	public void setSortPriority(int level) {
		m_sortPriority = level;
	}

	/**
	 * This method returns the header sort level as a string.
	 * 
	 * @return The sort priority level of this item as a string.
	 */
	public String getLevelStr() {
		String level = new String("0");
		if (m_sortPriority != 0)
			level = new Integer(m_sortPriority).toString();
		return level;
	}

	/*
	 * This method inits all of the private properties other than the propertyDescription property.
	 */
	private void initProperties() throws Exception {
		m_propertyName = m_propertyDesc.getName();
		m_propertyLabel = m_propertyDesc.getDisplayName();

		//make sure we can sort by the column
		m_isOrderable = m_propertyDesc.getPropertyDesc().getPropertyBooleanValue("IsOrderable");
	}

	/**
	 * Format is id;name;label;alignment;sortOrder;priority, for example
	 * "3;Name;Name;left;ascending;1". The description, orderable flag and object type are not
	 * included, so setContent cannot restore them.
	 */
	public String toString() {
		String tempStr = new String();
		tempStr = (new Integer(m_itemId).toString()) + ";";
		tempStr += m_propertyName + ";";
		tempStr += m_propertyLabel + ";";
		tempStr += m_alignment + ";";
		tempStr += m_sortOrder + ";";
		tempStr += (new Integer(m_sortPriority)).toString();

		return tempStr;
	}

	/**
	 * Reads the format written by toString. Empty content leaves the header unchanged, and an ID
	 * token "null" draws a new ID from the shared counter.
	 */
	public void setContent(String content) {
		if (content.length() == 0) return;

		String itemId = getNextParam(content);
		if (WcmString.compareIgnoreCase(itemId, "null") == 0) {
			initializePropertyID();
		}
		else {
			m_itemId = (new Integer(itemId)).intValue();
		}

		// Each token is removed from the front along with its trailing semicolon, so the next
		// getNextParam reads the following field.
		content = removeParam(content, itemId);
		m_propertyName = getNextParam(content);
		content = removeParam(content, m_propertyName);
		m_propertyLabel = getNextParam(content);
		content = removeParam(content, m_propertyLabel);
		m_alignment = getNextParam(content);
		content = removeParam(content, m_alignment);
		m_sortOrder = getNextParam(content);
		content = removeParam(content, m_sortOrder);
		m_propertyName = nullToken(m_propertyName);
		m_propertyLabel = nullToken(m_propertyLabel);
		m_alignment = nullToken(m_alignment);
		m_sortOrder = nullToken(m_sortOrder);
		String level = getNextParam(content);
		// An empty last token keeps the current priority.
		if (level.length() > 0) {
			m_sortPriority = (new Integer(level)).intValue();
		}
	}

	/**
	 * Returns the text before the first semicolon, or the whole buffer when there is none;
	 * "left;ascending;1" gives "left".
	 */
	private String getNextParam(String buf) {
		int semiColonLoc = 0;
		semiColonLoc = buf.indexOf(";");
		if (semiColonLoc == -1) {
			return buf;
		}
		else {
			return buf.substring(0, semiColonLoc);
		}
	}

	/**
	 * Drops the token's length plus one for the separator; "Name;Title" with "Name" gives "Title".
	 * Returns null when the buffer is exactly the token, ignoring case.
	 */
	private String removeParam(String buf, String param) {
		if (buf == null) return null;

		if (WcmString.compareIgnoreCase(buf, param) == 0) {
			return null;
		}
		else {
			int len = param.length();
			if (len == -1) {
				return buf;
			}
			else {
				return buf.substring(len + 1, buf.length());
			}
		}
	}

	/**
	 * Maps the token "null" written by toString for an unset field back to null.
	 */
	private static String nullToken(String token) {
		return "null".equals(token) ? null : token;
	}

	/**
	 * getContent and setContent share the semicolon format.
	 */
	public String getContent() {
		return toString();
	}

	public DataFlavor getDataFlavor() {
		return HEADER_DATAFLAVOR;
	}

}
