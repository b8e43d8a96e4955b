package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.util.WcmString;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WcmXMLSorterProcess sorts a given XML document by a specified Field Name in ascending or descending order.
 * A document needs to be set to sort.
 */
public class WcmXMLSorterProcess
{
    private static final WcmString wsInProcess = new WcmString ("server.WcmXMLSorterProcess.InProgress", "In Progress");
    private static final WcmString wsReminderSent = new WcmString ("server.WcmXMLSorterProcess.ReminderSent", "Reminder Sent");
    private static final WcmString wsOverdue = new WcmString ("server.WcmXMLSorterProcess.Overdue", "Overdue");
    private static final WcmString wsCompleted = new WcmString ("server.WcmXMLSorterProcess.Completed", "Completed");

	/**
	 * sortField states the field to be used to sort, default to "F_Subject".
	 */
	private String		sortField = "F_Subject";

	/**
	 * The document to be sorted
	 */
	private Document	sortedDocument;

	/**
	 * queryResultTag tells this object the name of the node to be sorted.
	 * The child elements of this node are the items to be sorted.
	 */
	private String		queryResultTag = "QueueQueryResult";

    /**
     * Used only to localize the F_Overdue labels.
     */
    private Locale locale;

    /**
     * Create a WcmXMLSorterProcess that will sort documents on the QueueQueryResult node under the document element, by the "F_Subject" field
     */
    public WcmXMLSorterProcess()
    {
        locale = Locale.getDefault();
    }

    /**
     * Create a WcmXMLSorterProcess that will sort documents on the QueueQueryResult node under the document element, by the "F_Subject" field
     * using the given Locale object for the localized overdue status sort keys.
     */
    public WcmXMLSorterProcess(Locale locale)
    {
        this.locale = locale;
    }

	/**
	 * Sort the given document using the given field name, in ascending or descending order.
	 * By default, nodes under the "QueueQueryResult" child of the document element will be sorted.
	 * To sort on a different node use setQueryResultTag() method.
	 * @param	doc			The document to be sorted
	 * @param	sortField	The name to the field to sort by
	 * @param	accending	true to sort in ascending order, and false for descending order.
	 */
	public void sortXML (Document doc, String sortField, boolean accending)
	{
		setDocument (doc);
		setSortField (sortField);
		sortXML (accending);
	}

	/**
	 * This method sorts the given xml according to the Field Name, in Ascending or Descending order.
	 * By default, sorts on the "F_Subject" field name. To sort with another filed name use
	 * setSortField() method.
	 * By default, nodes under the "QueueQueryResult" child of the document element will be sorted.
	 * To sort on a different node use setQueryResultTag() method.
	 * @param	doc			the Document to sort.
	 * @param	accending	true to sort in ascending order, and false for descending order.
	 */
	public void sortXML (Document doc, boolean accending)
	{
		setDocument (doc);
		sortXML (accending);
	}

	/**
	 * Sets the field name to sort for each item in given document.
	 * @param	fieldName	Name of the field. e.g. "F_Subject"
	 */
	public void setSortField (String fieldName)
	{
		this.sortField = fieldName;
	}

	/**
	 * Sets the document to sort.
	 */
	public void setDocument (Document doc)
	{
		this.sortedDocument = doc;
	}

	/**
	 * Sets the node to sort. By default it is "QueueQueryResult".
	 * This tag should contain the elements to be sorted.
	 */
	public void setQueryResultTag (String tagName)
	{
		queryResultTag = tagName;
	}

    /**
     * This method sorts the xml document stored in this object. To set the xml document use
     * one of the sortXML(Document, ...) methods or setDocument() method.
     * By default it sorts on the "F_Subject" field name. To sort with a different Field Name use
     * setSortField().
     * By default, nodes under the "QueueQueryResult" child of the document element will be sorted.
     * To sort on a different node use setQueryResultTag() method.
     * @param accending true to sort in ascending order, and false for descending order.
     */
	public void sortXML (boolean accending)
	{
		Element docElement, queryResult;
		// Needs a document to be set, with a queryResultTag child under its document element.
		docElement = sortedDocument.getDocumentElement();
		queryResult = WcmXMLUtil.getChildElement (docElement, queryResultTag);

		NodeList children;
		Node childNode;
		Element childElement, sortElement;

		children = queryResult.getChildNodes();
		int childCount = children.getLength();
		ArrayList sortedItems = new ArrayList (childCount);

		for (int i=0; i < childCount; i++)
		{
			childNode = children.item (i);

			if (childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				childElement = (Element)childNode;
				WcmSortedItem sortedItem = createSortedItem (childElement);
				sortedItems.add (sortedItem);
			}
		}

		// sort...
		Collections.sort (sortedItems);
		// Reversing the list also moves null keys to the end and reverses the order of items with
		// equal keys.
		if (! accending)
			Collections.reverse (sortedItems);
		// Update the xml
		WcmXMLUtil.removeAllChildren (queryResult);
		int itemsCount = sortedItems.size();
		WcmSortedItem sortedItem;

		for (int i=0; i < itemsCount; i++)
		{
			sortedItem = (WcmSortedItem)sortedItems.get(i);
			sortElement = sortedItem.sortElement;
			queryResult.appendChild (sortElement);
		}
	}


	/**
	 * Creates a WcmSortedItem for the given element, by reading the Field Name
	 * that is already set in this object.
	 * @param	element	The element to use to create a WcmSortedItem object
	 * @return	a WcmSortedItem object that is created from the given element.
	 */
	private WcmSortedItem createSortedItem (Element element)
	{
		WcmSortedItem sortedItem = null;
		String sortKey = null, type = null;
		Element fieldElement;
		if (sortField.equals ("StepName"))
		{
			// getAttribute returns "" when the attribute is missing, so a StepName key is never
			// null. The type stays null, so the comparison is "string".
			sortKey = element.getAttribute ("StepName");
		}
		else if (sortField.equals ("F_Overdue"))
		{
			// getElementsByTagName also finds nested Field elements; the first one in document
			// order with a matching Name wins.
			NodeList fields = element.getElementsByTagName ("Field");
			fieldElement = findFieldByName (fields, sortField);
			sortKey = (fieldElement == null) ? null : getFieldValue (fieldElement);

			if (sortKey != null)
			{
				// Maps the status codes 0 to 3 to localized labels, so items sort by label text
				// and not by code. In English that gives Completed, In Progress, Overdue, Reminder
				// Sent. Other numbers keep their digit string, and a value that is not a number
				// throws NumberFormatException.
				switch (Integer.parseInt (sortKey))
				{
				case 0:
					sortKey = wsInProcess.toString (locale);
					break;
				case 1:
					sortKey = wsReminderSent.toString (locale);
					break;
				case 2:
					sortKey = wsOverdue.toString (locale);
					break;
				case 3:
					sortKey = wsCompleted.toString (locale);
					break;
				}
			}
		}
		else
		{
			NodeList fields = element.getElementsByTagName ("Field");
			fieldElement = findFieldByName (fields, sortField);
			sortKey = (fieldElement == null) ? null : getFieldValue (fieldElement);
			type = (fieldElement == null) ? null : getFieldType (fieldElement);
		}
		sortedItem = new WcmSortedItem (sortKey, element, type);
		return sortedItem;
	}


	private String getFieldName (Element fieldElement)
	{
		return fieldElement.getAttribute ("Name");
	}


	/**
	 * Gets the type of the given Field element from its "Type" attribute.
	 */
	private String getFieldType (Element fieldElement)
	{
		return fieldElement.getAttribute ("Type");
	}


	/**
	 * Gets the string value of the given Field element.
	 * @param fieldElement an Element with tag of "Field".
	 */
	private String getFieldValue (Element fieldElement)
	{
		Element valuesElement, valueElement;
		valuesElement = WcmXMLUtil.getChildElement (fieldElement, "Values");
		valueElement = WcmXMLUtil.getChildElement (valuesElement, "Value");
		// Returns null when there is no Value element.
		String fieldValue = (valueElement != null) ? WcmXMLUtil.getElementText (valueElement) : null;
		return fieldValue;
	}


    /**
     * Helper method to get a Field Element by the Name attribute. If no such Field is found, returns null.
     */
	private Element findFieldByName (NodeList fieldNodes, String fieldName)
	{
		int count = fieldNodes.getLength();
		Element fieldElement;
		String currentFieldName;

		for (int i=0; i < count; i++)
		{
			fieldElement = (Element)fieldNodes.item(i);
			currentFieldName = getFieldName (fieldElement);
			// A null fieldName never matches, so the result is then null.
			if (currentFieldName.equals (fieldName))
				return fieldElement;
		}
		return null;
	}


	/**
	 * WcmSortedItem pairs an element of the xml document with its sort key.
	 */
	private static class WcmSortedItem implements Comparable
	{
		/**
		 * A key to be used for sorting.
		 */
		private String			sortKey;
		/**
		 * The element to be sorted
		 */
		private Element			sortElement;
		/**
		 * The sortkey data type. Default to "string".
		 */
		private String			dataType = "string";

		public WcmSortedItem (String key, Element element, String dataType)
		{
			sortElement	= element;
			sortKey 	= key;
			if (dataType != null)
				this.dataType = dataType;
		}

		/**
		 * Collator.getInstance() uses the JVM default locale, not the locale field, which only
		 * picks the F_Overdue labels.
		 */
		private final static Collator collator = Collator.getInstance();
		private static final Integer zeroInteger = new Integer (0);
		private static final Double zeroDouble = new Double (0.0);

		public int compareTo (Object o)
		{
			WcmSortedItem sortedItem = (WcmSortedItem)o;
			// Only this item's dataType picks the comparison. "int" and "float" parse both keys,
			// so "9" sorts before "10" here but after it as a string.
			if (dataType.equals ("int"))
			{
				return getInteger (sortKey).compareTo (getInteger (sortedItem.sortKey));
			}
			else if (dataType.equals ("float"))
			{
				return getDouble (sortKey).compareTo (getDouble (sortedItem.sortKey));
			}
			else if (sortKey == null && sortedItem.sortKey != null)
			{
				return -1;
			}
			else if (sortKey == null && sortedItem.sortKey == null)
			{
				return 0;
			}
			else if (sortKey != null && sortedItem.sortKey == null)
			{
				return 1;
			}
			else if (sortKey != null && sortedItem.sortKey != null)
			{
				return collator.compare (sortKey, sortedItem.sortKey);
			}
			return 0;
		}

		public String toString()
		{
			return new StringBuffer().append (sortElement.getNodeName())
									 .append (" '").append (sortKey).append ("'")
									 .toString();
		}

		private static Integer getInteger (String value)
		{
			// A null or empty value counts as 0, so a missing field sorts with real zeros. Text
			// that is not a number throws NumberFormatException.
			return (value == null || value.length() == 0) ? zeroInteger : new Integer (value);
		}

		private static Double getDouble (String value)
		{
			return (value == null || value.length() == 0) ? zeroDouble : new Double (value);
		}
	}


} // class WcmXMLSorterProcess
