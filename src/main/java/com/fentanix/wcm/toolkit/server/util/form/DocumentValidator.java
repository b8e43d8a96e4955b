/*
 * Reconciles a document policy's entry map, an XML list of field-to-property mappings, with a form
 * template and an entry template, and adds a validation message for each change it makes. The
 * first validateEntryMap overload works from the form template's fields: it adds new fields,
 * rewrites a field whose data type or multi-value flag changed, and removes or narrows property
 * mappings the entry template no longer supports. It then deletes map nodes whose field is gone
 * from the form. The second overload works from the existing maps against the entry template
 * alone. Both share the nameSpace field, which is built from the policy on first need and reused
 * afterwards.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentValidator extends Validator
{
	/**
	 * Namespace node for the "wcm:" XPath lookups. It stays null until a method first needs it and
	 * is then kept for later calls on this validator.
	 */
	Node nameSpace = null;
	
	public DocumentValidator()
	{
		super();
	}
	
	public DocumentValidator(Locale locale)
	{
		super(locale);
	}
	
	public void validateEntryMap(DocumentPolicy policy, WcmEntryTemplate entryTemplate,FormTemplate formTemplate) throws Exception
	{
		ArrayList fields = formTemplate.getFormFields();
		int size = fields.size();
		
		// Every message in this overload is keyed by the form template's object id.
		ObjectRef itemData = policy.getFormTemplateData();
		
		for (int x=0;x<size;x++)
		{	
			FieldRef fref = (FieldRef)fields.get(x);
			
			Node entryMapField = policy.getEntryMapField(fref.symName);
			// A null result means the entry map has no entry yet for this symbolic name. The field
			// is added with a null direction and, when an entry template is given, mapped through
			// DocumentUtil.
			if (entryMapField == null)
			{
				//field has been newly added to the form template, just add to the entry map.
				policy.setEntryMapFieldData(fref.dispName, fref.symName, fref.dataType, fref.isMultiValue, null);
				DocumentUtil util = new DocumentUtil();
				if (entryTemplate != null)
					util.mapEntryMapField(fref,policy,entryTemplate);
			}
			else
			{
				//check if there are any field changes that need to go into the entry map
				boolean dataTypeChange = updateFieldDataType(fref, entryMapField);
				if(dataTypeChange)
				{
					addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapUpdateDataType",
					"Document Map - Update type for field: {0}", fref.symName));
				}
				boolean multiValueChange = updateFieldMultiValue(fref,entryMapField);
				if(multiValueChange)
				{
					addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapUpdateMultiValue",
					"Document Map - Update multi-value setting for field: {0}", fref.symName));
				}	
				if (dataTypeChange || multiValueChange)
				{
					policy.setEntryMapFieldData(fref.dispName, fref.symName, fref.dataType, fref.isMultiValue,null);
				}
				
				//check if this field is mapped
				boolean removeMapping = false;
				// The property mapped in the policy is looked up again in the entry template by
				// its symbolic name. The first of the three checks below that matches decides the
				// removal. For example, a multi-value field mapped to an IN-mode property is
				// unmapped.
				PropertyRef mappedProp = policy.getEntryMapPropertyDataFromField(fref.symName);
				if(mappedProp != null)
				{	
					PropertyRef propRef = DocumentUtil.getEntryTemplatePropertyDesc(entryTemplate, mappedProp.propertySymName);
					//check for changes that may require immediate remapping
					if(propRef == null)
					{
						removeMapping = true;
						addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapRemoveFieldMap",
						"Document Map - Removing field map for field: {0}", fref.symName));
					}
					//check for existing entry type mapping that is now invalid
					else if(fref.isMultiValue && propRef.propertyMode.equalsIgnoreCase(PropertyRef.TYPE_IN))
					{
						removeMapping = true;
						addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapValidateEntryTypeMapping",
						"Document Map - Invalid entry type mapping, removing mapping for field: {0}", fref.symName));
					}
					else if((fref.isMultiValue && !propRef.getIsMultiValue()) || (!fref.isMultiValue && propRef.getIsMultiValue()))
					{						
						removeMapping = true;
						addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapValidateMultiValueMapping",
						"Document Map - Invalid multi value mapping, removing mapping for field: {0}", fref.symName));
					}
								
					if(!removeMapping)
					{
						// INOUT compatibility is tried first. If it fails, a single-value field
						// whose type is still valid as IN keeps its mapping with the direction
						// narrowed to IN. The direction is only rewritten, and the message only
						// added, when the mode is not IN already. Anything else is unmapped.
						boolean dataTypeMatch = Validator.validateDataTypes(fref.dataType, PropertyRef.TYPE_INOUT, DocumentUtil.getPropertyDataType(propRef.propertyType));						
						if (!dataTypeMatch)
						{
							//not valid as INOUT; keep it as an IN mapping if the data type allows that
							if(Validator.validateDataTypes(fref.dataType, PropertyRef.TYPE_IN, DocumentUtil.getPropertyDataType(propRef.propertyType)) && !fref.isMultiValue)
							{
								if(!mappedProp.propertyMode.equalsIgnoreCase(PropertyRef.TYPE_IN))
								{
									policy.setEntryMapFieldData(fref.dispName, fref.symName, fref.dataType, fref.isMultiValue, PropertyRef.TYPE_IN);
									addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapUpdateDirection",
									"Document Map - Update field mapping direction for field: {0}", fref.symName));
								}									
							}
							else
							{
								//no need to update, just remove the mapping
								removeMapping = true;
								addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapValidateDataType",
								"Document Map - Invalid datatype mapping, removing mapping for field: {0}", fref.symName));
							}
						}
					}				
					
					// Unmapping strips the wcm:property and wcm:direction children from the map
					// element that holds the field, so the field itself stays in the entry map.
					if(removeMapping)
					{
						//remove field mapping					
						if (nameSpace == null)
						{
							nameSpace = policy.createNamespace();
						}							
						Node createmap = entryMapField.getParentNode();
						Node propNode = WcmXPathUtil.getNode(createmap, "wcm:property", nameSpace);
						if (propNode != null)
						{
							createmap.removeChild(propNode);
						}
						Node directionNode = WcmXPathUtil.getNode(createmap, "wcm:direction", nameSpace);
						if (directionNode != null)
						{
							createmap.removeChild(directionNode);
						}						
					}
				}
			}
		}
	
		//everything has been resolved, now validate the field and fieldmaps match
		if (nameSpace == null)
		{
			nameSpace = policy.createNamespace();
		}			
		NodeList maps = policy.getEntryMaps();
		Node node;
		int mapsLength = maps.getLength();
		
		// Walks from the last index down, so removing node i leaves the indices still to visit
		// unchanged.
		for (int i=mapsLength-1;i>=0;i--)
		{
			node = maps.item(i);
			//get field symname
			Node fieldNode = WcmXPathUtil.getNode(node, "wcm:field/wcm:symname",nameSpace);
			if (fieldNode != null)
			{				
				//remove if the form template does not have the same field
				String symname = fieldNode.getFirstChild().getNodeValue();
				FieldRef field = formTemplate.getField(symname);
				if (field == null)
				{
					// Unlike the unmapping above, this drops the whole map node from its parent.
					node.getParentNode().removeChild(node);
					addValidationMessage(itemData.objectId, new WcmString(locale, "server.Validator.entryMapRemoveFieldMap",
					"Document Map - Removing field map for field: {0}", symname));
				}
			}
		}	
	}
	
	/**
	 * Checks each existing map against the current entry template only, so fields not in the form
	 * template are never added here. Messages are keyed by the entry template's object id.
	 */
	public void validateEntryMap(DocumentPolicy policy, FormTemplate formTemplate, WcmEntryTemplate entryTemplate) throws Exception
	{
		if (nameSpace == null)
		{
			nameSpace = policy.createNamespace();
		}			
		ObjectRef etData = policy.getEntryTemplateData();
		NodeList maps = policy.getEntryMaps();
		Node node;
		int mapsLength = maps.getLength();
		
		for (int i=mapsLength-1;i>=0;i--)
		{
			node = maps.item(i);
			boolean removeMap = false;
			//get field symname
			Node fieldNode = WcmXPathUtil.getNode(node, "wcm:field/wcm:symname",nameSpace);
			if (fieldNode != null)
			{				
				String symname = fieldNode.getFirstChild().getNodeValue();
				// Maps with no property mapped are skipped unchanged.
				PropertyRef propRef = policy.getEntryMapPropertyDataFromField(symname);
				if(propRef != null)
				{
					FieldRef fieldRef = formTemplate.getField(symname);
					PropertyRef entryTemplateProp = DocumentUtil.getEntryTemplatePropertyDesc(entryTemplate, propRef.propertySymName);
					if(entryTemplateProp != null)
					{
						// When the property is IN-only, a single-value field has its direction set
						// to IN and a message added on every call. A multi-value field is unmapped
						// instead. If the field is absent from the form template, nothing changes
						// here.
						if(fieldRef != null && entryTemplateProp.propertyMode.equalsIgnoreCase(PropertyRef.TYPE_IN))
						{
							if(!fieldRef.isMultiValue)
							{	
								policy.setEntryMapFieldData(fieldRef.dispName, fieldRef.symName, fieldRef.dataType, fieldRef.isMultiValue, PropertyRef.TYPE_IN);
								addValidationMessage(etData.objectId, new WcmString(locale, "server.Validator.entryMapUpdateDirection",
								"Document Map - Update field mapping direction for field: {0}", fieldRef.symName));
							}
							else
							{
								//multiple field and single property - not valid
								removeMap = true;	
								addValidationMessage(etData.objectId, new WcmString(locale, "server.Validator.entryMapValidateEntryTypeMapping",
								"Document Map - Invalid entry type mapping, removing mapping for field: {0}", fieldRef.symName));
							}	
						}
					}
					else
					{
						//mapped property not in the entry template, remove mapping and log
						removeMap = true;
						addValidationMessage(etData.objectId, new WcmString(locale, "server.Validator.entryMapRemoveFieldMap",
						"Document Map - Removing field map for field: {0}", symname));
					}
				}
				
				if(removeMap)
				{
					if (nameSpace == null)
					{
						nameSpace = policy.createNamespace();
					}					
					// Here node is the map element itself, so property and direction are its
					// direct children.
					Node propNode = WcmXPathUtil.getNode(node, "wcm:property", nameSpace);
					if (propNode != null)
					{
						node.removeChild(propNode);
					}
					Node directionNode = WcmXPathUtil.getNode(node, "wcm:direction", nameSpace);
					if (directionNode != null)
					{
						node.removeChild(directionNode);
					}						
				}
			}
		}
	}
}
