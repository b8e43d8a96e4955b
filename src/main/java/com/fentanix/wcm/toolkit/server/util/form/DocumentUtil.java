package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Property;

/**
 * Builds and maintains a document policy: the form template it uses, and how form fields map to
 * entry-template properties and linked documents. setAuthoringDataProvider must be called first;
 * most public methods throw WcmException without it.
 */
public class DocumentUtil
{
	private WcmAuthoringDataProvider authoringDataProvider = null;

	public void setAuthoringDataProvider (WcmAuthoringDataProvider authoringDataProvider)
	{
		this.authoringDataProvider = authoringDataProvider;
	}
	/**
	* Populate document policy template parameters from the passed value
	* @param objectStoreName Object store of the wcm form template
	* @param objectId Object id prop value of the wcm form template
	* @param versionId Version Id for the wcm form template
	* @param objectLabel Name of the form
	* @throws Exception Base object exception
	* @return The corresponding Document policy object.
	*
 	* @category Document Policy Management
	*/
	public DocumentPolicy createDocumentPolicyFromFormTemplate(String objectStoreName,
		String objectId,
		String versionId,
		String objectLabel
		) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException (
				"server.DocumentUtil.NoDataProvider",
				"No data provider set");
		}
		FormState formState = FormState.getInstance(authoringDataProvider);
		DocumentPolicy documentPolicy = formState.getDocumentPolicy();
		// The policy is kept in the form state and created on first use, so later calls edit the
		// same object.
		if (documentPolicy == null)
		{
			documentPolicy = new DocumentPolicy ();
			formState.setDocumentPolicy(documentPolicy);
		}
		ObjectRef formTemplate = documentPolicy.getFormTemplateData();
		// Ids are compared ignoring case. Reselecting the same template keeps the existing entry
		// maps; only a different object or version id drops them.
		if (formTemplate != null && (!formTemplate.versionId.equalsIgnoreCase(versionId)
			|| !formTemplate.objectId.equalsIgnoreCase(objectId)))
		{
			// We're replacing the template with something different, so all old
			// mappings are invalid.
			documentPolicy.removeEntryMaps();
		}

		// set the formtemplate in the documentpolicy
		documentPolicy.setFormTemplateData(objectStoreName, objectId, versionId, objectLabel);

		// Clear out the old viewPolicy, if any, since it may no longer be valid.
		authoringDataProvider.setClassProperty("viewPolicy", null);
		return documentPolicy;
	}

	/**
	* Initializes the Form map based on form fields definition from
	* the passed in Form template
	* @param formTemplate Populated wcm:formTemplate object
	* @param viewPolicyName Name of the view policy
	* @param viewPolicyId Object id prop value of the view policy
	* @throws Exception Base object exception.
	*
	* @category Document Policy Management
	*/
	public void initializeFormMapFromTemplate (
		FormTemplate formTemplate,
		String viewPolicyName,
		String viewPolicyId
		) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException (
				"server.DocumentUtil.NoDataProvider",
				"No data provider set");
		}
		FormState formState = FormState.getInstance(authoringDataProvider);
		// The form state must already hold a document policy, as
		// createDocumentPolicyFromFormTemplate sets up. Otherwise the loop fails on the first
		// published field.
		DocumentPolicy documentPolicy = formState.getDocumentPolicy();

		ArrayList formFields = formTemplate.getFormFields();
		for (int i=0; i < formFields.size(); i++)
		{
			// For each form field
			FieldRef fieldRef = (FieldRef)formFields.get(i);

			// If the field is published and has an appropriate type, add an
			// entry to the new Entry map
			if (fieldRef.isPublished && FormTemplate.isLegalFieldType (fieldRef.dataType) == true)
			{
				// No direction is set for the field.
				documentPolicy.setEntryMapFieldData (
					fieldRef.dispName,
					fieldRef.symName,
					fieldRef.dataType,
					fieldRef.isMultiValue,
					(String) null
					);
			}
		}
	}

	/**
	* Initializes the entry map by mapping the form fields of the passed in
	* Form template to the properties of the entry template
	* @param formTemplate Populated wcm:formTemplate object
	* @param documentPolicy Document policy object to be initialized
	* @throws Exception Base object exception.
	*
 	* @category Document Policy Management
	*/
	public void initializeEntryMapFromTemplate (FormTemplate formTemplate, DocumentPolicy documentPolicy) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException (
				"server.DocumentUtil.NoDataProvider",
				"No data provider set");
		}
		ObjectRef entryTemplate = documentPolicy.getEntryTemplateData();
		// Passing true stores the template in the form state, so later getEntryTemplate calls
		// return it instead of loading again.
		WcmEntryTemplate wcmEntryTemplate = getEntryTemplate (entryTemplate.objectStoreName, entryTemplate.objectId, entryTemplate.versionId, true);

		ArrayList formFields = formTemplate.getFormFields();
		int numFields = formFields.size();
		for (int i=0; i < numFields; i++)
		{
			FieldRef fieldRef = (FieldRef)formFields.get(i);
			mapEntryMapField (fieldRef, documentPolicy, wcmEntryTemplate);
		}
	}
	/**
	 * This method maps a FieldRef to a PropertyRef by examining the
	 * entry template and using some simple heuristics. If a match is in fact
	 * encountered, the default policy will be used for in/out settings.
	 *
 	 * @category Document Policy Management
	 */
	public void mapEntryMapField (FieldRef fieldRef, DocumentPolicy documentPolicy, WcmEntryTemplate wcmEntryTemplate)
		throws Exception
	{
		Document propDescsNormalized = wcmEntryTemplate.getPropDescsNormalized();
		WcmXMLPropDescs wcmXMLPropDescs = new WcmXMLPropDescs(propDescsNormalized);
		if (fieldRef.isPublished && FormTemplate.isLegalFieldType (fieldRef.dataType) == true)
		{
			String fieldSymName = fieldRef.symName;
			String fieldType = null;
			String fieldDataType = fieldRef.dataType;
			// Fields are matched to entry-template properties by identical symbolic name. A field
			// without such a property gets no mapping.
			Node propDesc = wcmXMLPropDescs.getPropByName(fieldSymName);
			if (propDesc != null)
			{
				String propertyDataType = wcmXMLPropDescs.getPropTypeByName(fieldSymName);
				String propertyName = wcmXMLPropDescs.getPropNameBySymName(fieldSymName);
				String isReadOnly = null;
				String propertyCardinality = wcmXMLPropDescs.getPropCardinalityByName(fieldSymName);
				// isreadonly is compared as text: "0" means writable, and any other value is
				// treated as read-only.
				isReadOnly = wcmXMLPropDescs.getPropByName(fieldSymName, "/wcm:isreadonly").getFirstChild().getNodeValue();

				if (isReadOnly.equalsIgnoreCase("0"))
				{
					// A writable property takes its default mode from cardinality. A multi-valued
					// property with a multi-value field gets TYPE_OUT, and a single-valued
					// property with a single-value field gets TYPE_INOUT. Any mismatch leaves
					// fieldType null, so the field stays unmapped.
					if (!propertyCardinality.equalsIgnoreCase("0"))
					{
						if (fieldRef.isMultiValue)
							fieldType = PropertyRef.TYPE_OUT;
					}
					else if (propertyCardinality.equalsIgnoreCase("0"))
					{
						if (!fieldRef.isMultiValue)
							fieldType = PropertyRef.TYPE_INOUT;
					}
				}
				else if (!fieldRef.isMultiValue)
				{
					// A read-only property can only feed the field, so it maps as TYPE_IN, and
					// only for a single-value field.
					fieldType = PropertyRef.TYPE_IN;
				}

				// Now we need to verify that fieldType is valid based on what we just determined (which gave us our default guess based
				// on access to the field and the multiValued property). 
				if (fieldType != null) // if null, no property mapping is made for this field
				{
					// validate correctness of use, else bump down or set null if invalid
					boolean b = Validator.validateDataTypes(fieldDataType, fieldType, getPropertyDataType(propertyDataType));
					// When the default mode fails validation, TYPE_IN is tried instead. A guess
					// that already was TYPE_IN has no weaker mode to fall back to.
					if (!b && !fieldType.equalsIgnoreCase(PropertyRef.TYPE_IN))
					{
						b = Validator.validateDataTypes(fieldDataType, PropertyRef.TYPE_IN, getPropertyDataType(propertyDataType));
						if (b)
						{
							// Only TYPE_INOUT may be downgraded to TYPE_IN. A TYPE_OUT guess came
							// from a multi-valued pair, so passing TYPE_IN validation does not
							// rescue it and the field stays unmapped.
							if (!fieldType.equalsIgnoreCase(PropertyRef.TYPE_OUT))
								fieldType = PropertyRef.TYPE_IN;
							else
								b = false;
						}
					}

					// Nothing is written for a field whose mode could not be validated, so any
					// earlier mapping for that field is left as it is.
					if (b)
						documentPolicy.setEntryMapPropertyDataForField(fieldSymName, fieldSymName, propertyName, propertyDataType, fieldType);
				}
			}
		}
	}

	/**
	 * This method returns a notion of the in /out /inout mode of the
	 * property passed
	 *
 	 * @category Document Policy Management
	 */
	private static String getPropertyMode (int iMode)
	{
		String propertyMode = null;

		// Maps an isreadonly value: 0 (writable) gives TYPE_INOUT, 1 gives TYPE_IN, and any other
		// value gives null.
		switch (iMode)
		{
		case 0:
			propertyMode = PropertyRef.TYPE_INOUT;
			break;
		case 1:
			propertyMode = PropertyRef.TYPE_IN;
			break;
		}

		return propertyMode;
	}

	/**
	 * This method returns a notion of the java data type of the
	 * property passed
	 * @param propertyDataType Data type of the wcm property
	 * @throws Exception Base object exception
	 * @return The corresponding java data type.
 	 * @category Document Policy Management
	 */
	public static String getPropertyDataType (String propertyDataType) throws Exception
	{
		String dataType = null;
		int iDataType = 0;
		// A null type counts as code 0 and yields FIELD_TYPE_UNSPECIFIED. A non-numeric string
		// throws NumberFormatException, and a code outside 0 to 8 returns null. For example "8"
		// gives FIELD_TYPE_STRING.
		if (propertyDataType != null)
			iDataType = Integer.parseInt(propertyDataType);

		switch (iDataType)
		{
		case Property.TYPE_UNSPECIFIED:
			dataType = PolicyUtil.FIELD_TYPE_UNSPECIFIED;
			break;
    	case Property.TYPE_BINARY:
    		dataType = PolicyUtil.FIELD_TYPE_BINARY;
    		break;
		case Property.TYPE_BOOLEAN:
			dataType = PolicyUtil.FIELD_TYPE_BOOLEAN;
			break;
		case Property.TYPE_DATE:
			dataType = PolicyUtil.FIELD_TYPE_DATE;
			break;
		case Property.TYPE_DOUBLE:
			dataType = PolicyUtil.FIELD_TYPE_FLOAT;
			break;
		case Property.TYPE_GUID:
			dataType = PolicyUtil.FIELD_TYPE_GUID;
			break;
		case Property.TYPE_INTEGER:
			dataType = PolicyUtil.FIELD_TYPE_INT;
			break;
		// Code 7 is the type createAvailablePropertyArray leaves out.
		case Property.TYPE_OBJECT:
			dataType = PolicyUtil.FIELD_TYPE_OBJECT;
			break;
		case Property.TYPE_STRING:
			dataType = PolicyUtil.FIELD_TYPE_STRING;
			break;
		}

		return dataType;
	}

	/**
	 * This method returns a notion of the property data type
	 *
 	 * @category Document Policy Management
	 */
	public static String getPropertyDataTypeLabel (String dataType)
	{
		return getPropertyDataTypeLabel (dataType, Locale.getDefault());
	}

	/**
	 * This method returns a notion of the property data type
	 *
 	 * @category Document Policy Management
	 */
	public static String getPropertyDataTypeLabel (String dataType, Locale locale)
	{
		String label = null;
		int iDataType = 0;
		// Uses the same codes as getPropertyDataType: null gives the "unspecified" label, a code
		// outside 0 to 8 returns null, and a non-numeric string throws NumberFormatException.
		if (dataType != null)
			iDataType = Integer.parseInt(dataType);

		switch (iDataType)
		{
		case Property.TYPE_UNSPECIFIED:
			label = WcmString.localize(locale, "server.DocumentUtil.unspecified", "unspecified");
			break;
    	case Property.TYPE_BINARY:
    		label = WcmString.localize(locale, "server.DocumentUtil.binary", "binary");
    		break;
		case Property.TYPE_BOOLEAN:
			label = WcmString.localize(locale, "server.DocumentUtil.boolean", "boolean");
			break;
		case Property.TYPE_DATE:
			label = WcmString.localize(locale, "server.DocumentUtil.date", "date");
			break;
		case Property.TYPE_DOUBLE:
			label = WcmString.localize(locale, "server.DocumentUtil.float", "float");
			break;
		case Property.TYPE_GUID:
			label = WcmString.localize(locale, "server.DocumentUtil.guid", "guid");
			break;
		case Property.TYPE_INTEGER:
			label = WcmString.localize(locale, "server.DocumentUtil.int", "int");
			break;
		case Property.TYPE_OBJECT:
			label = WcmString.localize(locale, "server.DocumentUtil.object", "object");
			break;
		case Property.TYPE_STRING:
			label = WcmString.localize(locale, "server.DocumentUtil.string", "string");
			break;
		}

		return label;
	}

	/**
	 * This method returns a notion of the field data type
	 *
 	 * @category Document Policy Management
	 */
	public static String getFieldDataTypeLabel (String fieldDataType)
	{
		return getFieldDataTypeLabel (fieldDataType, Locale.getDefault());
	}

	/**
	 * This method returns a notion of the field data type
	 *
 	 * @category Document Policy Management
	 */
	public static String getFieldDataTypeLabel (String fieldDataType, Locale locale)
	{
		// An unrecognised type is returned unchanged as its own label. fieldDataType must not be
		// null, since it is compared before any check.
		String label = fieldDataType;

		if (fieldDataType.equalsIgnoreCase("Boolean"))
			label = WcmString.localize(locale, "server.DocumentUtil.Boolean", "Boolean");

		else if (fieldDataType.equalsIgnoreCase("Character"))
			label = WcmString.localize(locale, "server.DocumentUtil.Character", "Character");

		else if (fieldDataType.equalsIgnoreCase("Date"))
			label = WcmString.localize(locale, "server.DocumentUtil.Date", "Date");

		else if (fieldDataType.equalsIgnoreCase("Name"))
			label = WcmString.localize(locale, "server.DocumentUtil.Name", "Name");

		else if (fieldDataType.equalsIgnoreCase("Number"))
			label = WcmString.localize(locale, "server.DocumentUtil.Number", "Number");

		else if (fieldDataType.equalsIgnoreCase("Picture"))
			label = WcmString.localize(locale, "server.DocumentUtil.Picture", "Picture");

		else if (fieldDataType.equalsIgnoreCase("Signature"))
			label = WcmString.localize(locale, "server.DocumentUtil.Signature", "Signature");

		else if (fieldDataType.equalsIgnoreCase("Text"))
			label = WcmString.localize(locale, "server.DocumentUtil.Text", "Text");

		else if (fieldDataType.equalsIgnoreCase("Time"))
			label = WcmString.localize(locale, "server.DocumentUtil.Time", "Time");


		return label;
	}

	/**
	* Updates one or more field maps with link objects.
	* @param documentPolicy Document policy object that needs to be updated
	* @throws Exception Base object exception
	*
 	* @category Document Policy Management
	*/
	public void createEntryMapLinkFieldView (DocumentPolicy documentPolicy) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException (
				"server.DocumentUtil.NoDataProvider",
				"No data provider set");
		}
		Element namespace = documentPolicy.createNamespace();
		NodeList nlEntryMaps = documentPolicy.getEntryMaps();
		Node entryNode = null;
		Node nodeProperty = null;
		Node nodeLink = null;
		String fieldType = null;
		String fieldName = null;

		for (int i=0; i < nlEntryMaps.getLength(); i++)
		{
			entryNode = nlEntryMaps.item(i);
			// Every entry map must hold a wcm:field/wcm:type with text, since its first child is
			// read directly.
			fieldType = WcmXPathUtil.getNode(entryNode, "wcm:field/wcm:type", namespace).getFirstChild().getNodeValue();

			// Only link-type fields are revisited, matched case-sensitively. A link field without
			// a mapped property gets the linked document attached; one with a property has its
			// display name rewritten.
			if (fieldType.equals("link"))
			{
				fieldName = WcmXPathUtil.getNode(entryNode, "wcm:field/wcm:name", namespace).getFirstChild().getNodeValue();
				nodeProperty = WcmXPathUtil.getNode(entryNode, "wcm:property", namespace);

				if (nodeProperty == null)
				{
					nodeLink = WcmXPathUtil.getNode(entryNode, "wcm:link", namespace);
					retrieveLinkObjectInformation (documentPolicy, fieldName, nodeLink, namespace);
				}
				else
					retrievePropertyFieldView (documentPolicy, nodeProperty, namespace);
			}
		}
	}

	/**
	* Creates an array of all available Entry Template properties.
	* @param wcmEntryTemplate The Entry Template object
	* @throws Exception Base object exception
	* @return ArrayList of available Entry Template properties
 	*
 	* @category Document Policy Management
	*/
	public ArrayList createAvailablePropertyArray (WcmEntryTemplate wcmEntryTemplate) throws Exception
	{
		ArrayList listPropertyArray = new ArrayList();
		ArrayList allPropertyDescs = wcmEntryTemplate.getPropDescsList();
		String propertyName = null;
		String symName = null;
		String typeId = null;
		String isReadOnly = null;
		String propertyCardinality = null;

		int numProp = allPropertyDescs.size();
		for (int i=0; i < numProp; i++)
		{
			// Child elements are matched by node name ignoring case. Text and other non-element
			// children are skipped.
			Node propDesc = (Node) allPropertyDescs.get (i);
			NodeList propertyChildNL = propDesc.getChildNodes();

			for (int j=0; j < propertyChildNL.getLength(); j++)
			{
				Node node = propertyChildNL.item (j);

				if (node instanceof Element)
				{
					String name = node.getNodeName();

					if (name.equalsIgnoreCase("name"))
						propertyName = node.getFirstChild().getNodeValue();
					else if (name.equalsIgnoreCase("symname"))
						symName = node.getFirstChild().getNodeValue();
					else if (name.equalsIgnoreCase("datatype"))
						typeId = node.getFirstChild().getNodeValue();
					else if (name.equalsIgnoreCase("isreadonly"))
						isReadOnly = node.getFirstChild().getNodeValue();
					else if (name.equalsIgnoreCase("cardinality"))
						propertyCardinality = node.getFirstChild().getNodeValue();
				}
			}
			// Object-valued properties and the MimeType property are not offered
			if (!typeId.equals("7") && !symName.equals("MimeType"))
			{
				// isreadonly must be numeric, or parseInt throws. getPropertyMode then turns it
				// into the mode.
				PropertyRef prop = new PropertyRef(symName, propertyName, typeId, propertyCardinality, getPropertyMode(Integer.parseInt(isReadOnly)));
				listPropertyArray.add(prop);
			}
		}
		// Sorted by natural order, so PropertyRef must be Comparable or the sort throws
		// ClassCastException.
		Collections.sort(listPropertyArray);
		return listPropertyArray;
	}

	/**
	* Returns a <code>PropertyRef</code> object that is referenced by the passed
	* in property name from for passed in Entry Template
	* @param entryTemplate Fully populated Entry Template object
	* @param propertyName Name of the Entry Template Property for information is
	* being requested
	* @throws Exception Base object exception
	* @see PropertyRef
 	*
 	* @category Document Policy Management
	*/
	public static PropertyRef getEntryTemplatePropertyDesc (WcmEntryTemplate entryTemplate, String propertyName) throws Exception
	{
		String newPropName = null;
		String symName = null;
		String propertyType = null;
		String propertyCardinality = null;
		String isReadOnly = null;

		Node propDesc = entryTemplate.getPropDesc(propertyName);
		// The entry template no longer has this property: callers unmap it.
		if (propDesc == null)
			return null;

		NodeList propertyChildNL = propDesc.getChildNodes();

		for (int i=0; i < propertyChildNL.getLength(); i++)
		{
			Node node = propertyChildNL.item(i);

			if (node instanceof Element)
			{
				if (node.getNodeName().equalsIgnoreCase("name"))
					newPropName = node.getFirstChild().getNodeValue();
				else if (node.getNodeName().equalsIgnoreCase("symname"))
					symName = node.getFirstChild().getNodeValue();
				else if (node.getNodeName().equalsIgnoreCase("datatype"))
					propertyType = node.getFirstChild().getNodeValue();
				else if (node.getNodeName().equalsIgnoreCase("isreadonly"))
					isReadOnly = node.getFirstChild().getNodeValue();
				else if (node.getNodeName().equalsIgnoreCase("cardinality"))
					propertyCardinality = node.getFirstChild().getNodeValue();
			}
		}
		// Uses the same mode mapping as createAvailablePropertyArray, but no property type is
		// filtered out here.
		return new PropertyRef(symName, newPropName, propertyType, propertyCardinality, getPropertyMode(Integer.parseInt(isReadOnly)));
	}

	/**
	* Private utility method called by the <code>createEntryMapLinkFieldView</code> method.
	* Allows for information to be added to the document policy object.
	* @param documentPolicy Document policy object
	* @param fieldName Name of the field
	* @param nodeLink Link node
	* @param namespace Namespace
	* @throws Exception Base object exception
	*/
	private void retrieveLinkObjectInformation (
		DocumentPolicy documentPolicy,
		String fieldName,
		Node nodeLink,
		Node namespace
		) throws Exception
	{
		// A link field with no wcm:link node is skipped.
		if (nodeLink != null)
		{
			String objectStore = null;
			String objectId = null;
			String version = null;
			Document returnDoc = null;

			// Any part of the link that is absent stays null and is passed on as null.
			Node nodeObjectStore = WcmXPathUtil.getNode(nodeLink, "wcm:document/wcm:objectstore/wcm:name", namespace);
			if (nodeObjectStore != null)
				objectStore = nodeObjectStore.getFirstChild().getNodeValue();

			Node nodeVersionId = WcmXPathUtil.getNode(nodeLink, "wcm:document/wcm:verserid", namespace);
			if (nodeVersionId != null)
				version = nodeVersionId.getFirstChild().getNodeValue();

			// The version id is read before the object id because getDocumentId needs it to
			// resolve the "release" and "current" tags.
			Node nodeObjectId = WcmXPathUtil.getNode(nodeLink, "wcm:document/wcm:id", namespace);
			if (nodeObjectId != null)
				objectId = getDocumentId(objectStore, nodeObjectId.getFirstChild().getNodeValue(), version);

			String[] properties = null;
			returnDoc = authoringDataProvider.getProperties(objectStore,
				objectId,
				BaseObject.TYPE_DOCUMENT,
				properties,
				false);

			if (returnDoc != null)
			{
				Element documentElement = returnDoc.getDocumentElement();
				// The returned document is separate from the policy, so it gets its own element
				// declaring the wcm prefix for the XPath query below.
				Element namespaceRoot = returnDoc.createElement("ns");
				namespaceRoot.setAttribute( "xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
				// Only the first document of the returned object set is attached to the field. If
				// none is found, the field gets no link data.
				Node nodeLinkFlat = WcmXPathUtil.getNode(documentElement, "wcm:objectset/wcm:document", namespaceRoot);

				if (nodeLinkFlat != null)
					documentPolicy.setEntryMapLinkDataForField(fieldName, nodeLinkFlat);
			}
		}
	}

	/**
	* Private utility method called by the <code>createEntryMapLinkFieldView</code> method.
	* Allows for information to be added to the document policy object.
	* @param documentPolicy Document policy object
	* @param nodeProperty Property node
	* @param namespace Namespace
	* @throws Exception Base object exception
	*/
	private void retrievePropertyFieldView (
		DocumentPolicy documentPolicy,
		Node nodeProperty,
		Node namespace) throws Exception
	{
		String symName = null;
		String propertyName = null;
		Node node = WcmXPathUtil.getNode(nodeProperty, "wcm:symname", namespace);
		if (node != null)
		{
			symName = node.getFirstChild().getNodeValue();
			ObjectRef obj = documentPolicy.getEntryTemplateData ();
			// If the form state already holds an entry template, that one is used regardless of
			// the ids stored in the policy.
			WcmEntryTemplate entryTemplate = getEntryTemplate (obj.objectStoreName, obj.objectId, obj.versionId, true);
			Document doc = entryTemplate.getPropDescsNormalized();
			WcmXMLPropDescs wcmXMLPropDescs = new WcmXMLPropDescs(doc);
			propertyName = wcmXMLPropDescs.getPropNameBySymName(symName);

			// Falls back to the symbolic name when the entry template gives no display name for
			// it.
			if (propertyName == null || propertyName.length() == 0)
			{
				propertyName = symName;
			}
			// The new node is created from the policy's own document, because DOM appendChild
			// rejects a node owned by another document.
			Document returnDoc = documentPolicy.getDocumentElement();
			Element nodeField = returnDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "name");
			Node textNode = returnDoc.createTextNode (propertyName);
			nodeField.appendChild(textNode);
			// An existing wcm:name is removed so the property is not left with both the old and
			// the new name node.
			Node nodeTitle = WcmXPathUtil.getNode(nodeProperty, "wcm:name", namespace);
			if (nodeTitle != null)
				nodeProperty.removeChild(nodeTitle);
			nodeProperty.appendChild(nodeField);
		}
	}

	/**
	 * Constructs a <code>WcmEntryTemplate</code> object using the parameters
	 * passed in, unless one is already held in the form state.
	 * @param objectStoreName Object store name of the entry template
	 * @param objectId Object Id of the entry template
	 * @param versionId Version Id of the entry template
	 * @param flag Whether the loaded entry template is stored in the form state
	 * @throws Exception Base object exception
	 * @return Entry template object.
 	 *
 	 * @category General Document Management
	 */
	public WcmEntryTemplate getEntryTemplate(String objectStoreName, String objectId, String versionId, boolean flag) throws Exception
	{
		FormState formState = FormState.getInstance(authoringDataProvider);
		WcmEntryTemplate wcmEntryTemplate = formState.getEntryTemplate();

		// Any entry template already held in the form state is returned as is, whatever store and
		// ids are passed. The arguments matter only on the first load.
		if (wcmEntryTemplate == null)
		{
			String localObjectId = objectId;

			// "release" matches in any letter case here, while "current" must match exactly.
			if (objectId.equalsIgnoreCase("release"))
			{
				String docId = authoringDataProvider.getCurrentMajorVersionDocID(objectStoreName, versionId);
				localObjectId = docId;
			}
			else if (objectId.equals("current"))
			{
				String docId = authoringDataProvider.getCurrentVersionDocID(objectStoreName, versionId);
				localObjectId = docId;
			}

			wcmEntryTemplate = new WcmEntryTemplate();
			wcmEntryTemplate.setAuthoringDataProvider(authoringDataProvider);
			wcmEntryTemplate.doLoadFromId(objectStoreName, localObjectId);
			// With flag false nothing is cached, so the template is loaded again on every such
			// call.
			if (flag)
				formState.setEntryTemplate(wcmEntryTemplate);
		}
		return wcmEntryTemplate;

	}

	/**
	 * Resolves the document id, mapping the "release" and "current" tags to
	 * the id of the current major version or the current version.
	 * @param objectStoreName Object store name of the document
	 * @param objectId Object Id of the document or a version tag
	 * @param versionId Version Id of the document
	 * @throws Exception Base object exception
	 * @return Document id of the matching document
	 *
	 * @category General Document Management
	 */
	public String getDocumentId(String objectStoreName, String objectId, String versionId) throws Exception
	{
		// Both tags must match exactly in case here. Any other value is returned unchanged as the
		// id.
		if (objectId.equals("release"))
		{
			String docId = authoringDataProvider.getCurrentMajorVersionDocID(objectStoreName, versionId);
			return docId;
		}
		else if (objectId.equals("current"))
		{
			String docId = authoringDataProvider.getCurrentVersionDocID(objectStoreName, versionId);
			return docId;
		}
		else
		{
			return objectId;
		}
	}

	/**
	 * Updates the form template and entry template references of the
	 * document policy to the passed in object store.
	 * @param documentPolicy Document policy object
	 * @param objectStoreName Object store name
	 * @throws Exception Base object exception
 	 *
 	 * @category Document Policy Management
	 */
	public void updateDocumentPolicy (DocumentPolicy documentPolicy, String objectStoreName) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException (
				"server.DocumentUtil.NoDataProvider",
				"No data provider set");
		}
		ObjectRef objectRef = documentPolicy.getFormTemplateData();
		String[] propertyeNames = new String[] {"MajorVersionNumber","MinorVersionNumber"};
		if (objectRef != null)
		{
			// The form template's version numbers are reread from the target object store, keyed
			// by the form template's object id.
			Hashtable propertyValues = authoringDataProvider.getPropertyValue(objectStoreName,
				objectRef.objectId,
				BaseObject.TYPE_DOCUMENT,
				propertyeNames);
			Integer majorNumber = (Integer) propertyValues.get("MajorVersionNumber");
			Integer minorNumber = (Integer) propertyValues.get("MinorVersionNumber");

			// Only the store name and the version numbers change; the ids and label are carried
			// over from objectRef.
			documentPolicy.setFormTemplateData(objectStoreName, objectRef.objectId, objectRef.versionId, objectRef.objectLabel, majorNumber.toString(), minorNumber.toString());
		}

		objectRef = documentPolicy.getEntryTemplateData();
		if (objectRef != null)
		{
			documentPolicy.setEntryTemplateData(objectStoreName, objectRef.objectId, objectRef.versionId, objectRef.objectLabel);
			// Besides updating the policy, this writes TargetObjectStoreName onto the entry
			// template object in the store itself.
			authoringDataProvider.setProperty(objectStoreName, objectRef.objectId, BaseObject.TYPE_DOCUMENT, "TargetObjectStoreName", objectStoreName);
		}
	}
}
