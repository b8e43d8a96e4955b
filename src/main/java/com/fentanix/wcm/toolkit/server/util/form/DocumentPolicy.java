package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Form-side view of an object policy XML document whose root is wcm:objectpolicy and holds a
 * single "object" element. Every getter and setter works below that "object" element. Getters that
 * check doc first return null without creating anything. Setters that go through getObject() on an
 * empty policy create the document and the "object" element first.
 */
public class DocumentPolicy extends XMLFormObject
{

	public static final String KEY				 = "_documentPolicy";

	public static final String MIME_TYPE		 = "application/x-filenet-documentpolicy";

	/**
	 * Default returned by getProcessorName when no name has been stored.
	 */
	public static final String PROCESSOR_NAME	 = "Form (FileNet)";

	/** XPath of the root element */
	protected static final String XPATH_OBJECTPOLICY   = "/wcm:objectpolicy";

	/** XML elements */
	protected static final String ELEM_OBJECTPOLICY    = "objectpolicy";

	protected static final String ELEM_OBJECT		   = "object";

	protected static final String ELEM_ENTRYMAPS	   = "entrymaps";

	protected static final String ELEM_ENTRYMAP 	   = "entrymap";

	protected static final String ELEM_LINK    		   = "link";

	protected static final String ELEM_DOCUMENT		   = "document";

	protected static final String ELEM_NAME 		   = "name";

	protected static final String ELEM_TYPE 		   = "type";

	protected static final String ELEM_DATATYPE 		   = "datatype";

	protected static final String ELEM_DIRECTION 	   = "direction";

	protected static final String ELEM_FIELD 		   = "field";

	protected static final String ELEM_ISMULTIVALUE    = "ismultivalue";

	protected static final String ELEM_PARAMETER 	   = "parameter";

	protected static final String ELEM_PROPERTY 	   = "property";

	protected static final String ELEM_SYMNAME 		   = "symname";

	protected static final String ELEM_ENTRYTEMPLATE   = "entrytemplate";

	protected static final String ELEM_FORMTEMPLATE    = "formtemplate";

	protected static final String ELEM_REGIONS 	       = "regions";

	protected static final String ELEM_REGION 		   = "region";

	protected static final String ELEM_TOOLBAR 		   = "toolbar";
	
	/** Constructor */
	public DocumentPolicy()
	{
	}

	/** Constructor */
	public DocumentPolicy(Document doc)
	{
		// The given document is wrapped as it is. Lookups later expect its root to be
		// wcm:objectpolicy with an "object" child.
		super.doc = new WcmDocumentImpl(doc);
	}

	/**
	 * This method is used to load this object from the given node.
	 *
	 * @param node The Node object from which to load.
	 */
	public void doLoadFromNode(Node node)
		throws Exception
	{
		XMLFormObject.checkParam(node);
		
		// Loading always starts from a fresh document, so anything held before, including a
		// Document given to the constructor, is discarded rather than merged.
		doc = null;
		
		/** Create the ObjectPolicy node hierarchy if not present already. */
		getObjectPolicy();

		Node objectNode  = XMLNodeUtil.getChildNode(node, ELEM_OBJECT);
		if(objectNode != null)
		{
			/** This will create an Object node as well */
			setObject(objectNode);
		}		
	}
	
	/**
	 * This method returns the "object" node in this DocumentPolicy.
	 * If no document exists yet, the document and the "object" node
	 * get created as well.
	 *
	 * @return An object of type Node representing the "object" node.
	 */
	public Node getObject()
		throws Exception
	{
		// The "object" element is created only when there is no document yet. If a document exists
		// but has no "object" child, this returns null, and callers either skip their work or
		// throw NoObject.
		if(doc == null)
		{
			/** Just return the created node. */
			Node objectPolicyNode = getObjectPolicy();
			Element object = doc.getThis().createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", ELEM_OBJECT);
			objectPolicyNode.appendChild(object);

			return object;
		}
		else
		{
			Element docElem = doc.getThis().getDocumentElement();
			return XMLNodeUtil.getChildNode(docElem, ELEM_OBJECT);
		}
	}

	/**
	 * Method to copy the given object node as the new "object" node in
	 * this DocumentPolicy. If an "object" node is present, it is 
	 * replaced by the new object.
	 *
	 * @param objectNode The Node to be set as the "object"
	 * node.
	 */
	public void setObject(Node objectNode)
		throws Exception
	{
		XMLFormObject.checkParam(objectNode);

		// On a policy with no document, getObject() has just created an empty "object" element, so
		// the replace branch below swaps that placeholder for the copy. importNode is needed
		// because objectNode usually belongs to another Document.
		Element object = (Element)getObject();

		/** If an object node does not exist, add the node */
		if(object == null)
		{
			Node newObjNode = doc.getThis().importNode(objectNode, true);
			Element docElem = doc.getThis().getDocumentElement();			
			docElem.appendChild(newObjNode);
		}
		else
		{
			/** Replace the old object with the new one */
			Node newObjNode = doc.getThis().importNode(objectNode, true);
			object.getParentNode().replaceChild(newObjNode, object);
		}
	}

	/**
	 * This method returns the "name" for this document policy.  Returns
	 * "Form (FileNet)" as default if there is no name present.
	 *
	 * @return String name of this document policy
	 */
	public String getProcessorName()
		throws Exception
	{
		// The default is returned both when there is no document and when the object has no "name"
		// child.
		String name = PROCESSOR_NAME;

		/** Return name of the src processor, 
		 * if there is a node present in the document policy */
		if(doc != null)
		{
			Node objectNode = getObject();
			Node nameNode = XMLNodeUtil.getChildNode(objectNode, ELEM_NAME);
			if (nameNode != null)
			{
				name = XMLNodeUtil.getNodeText(nameNode);
			}
		}

		return name;
	}

	/**
	 * This method sets the name of the source processor for this document 
	 * policy. It creates the "name" node if it does not exist.
	 * 
	 * @param name The name of the source processor
	 */
	public void setProcessorName(String name)
		throws Exception
	{
		// With no document, the name is silently dropped. This method never creates the policy.
		if(doc != null)
		{
			Node objectNode = getObject();
			Node nameNode = XMLNodeUtil.getChildNode(objectNode, ELEM_NAME);

			/** If a node exists, set the name. Otherwise create a 'name' node */
			if(nameNode != null)
			{
				XMLNodeUtil.setNodeText(nameNode, name);
			}
			else
			{
				doc.createChildElement((Element)objectNode, ELEM_NAME, name);
			}
		}
	}

	/**
	 * This method returns all the information about the Form Template
	 * in an ObjectRef object.
	 *
	 * @return An object of type ObjectRef.
	 */
	public ObjectRef getFormTemplateData()
		throws Exception
	{
		// Return early so that reading does not create a document through getObject().
		if(doc == null)
		{
			return null;
		}

		ObjectRef objRef = null;

		/** Get the node "formtemplate" */
		Node formTemplateNode = XMLNodeUtil.getChildNode(getObject(), ELEM_FORMTEMPLATE);

		if(formTemplateNode != null)
		{
			objRef = new ObjectRef();

			/** Read the object store name */
			Node currentNode = XMLNodeUtil.getSelectNode(formTemplateNode, "objectstore/name");
			if(currentNode != null)
			{
				objRef.objectStoreName = currentNode.getFirstChild().getNodeValue();
			}

			/** Read the id */
			currentNode = XMLNodeUtil.getChildNode(formTemplateNode, "id");
			if(currentNode != null)
			{
				objRef.objectId = currentNode.getFirstChild().getNodeValue();
			}

			/** Read the version series id */
			currentNode = XMLNodeUtil.getChildNode(formTemplateNode, "verserid");
			if(currentNode != null)
			{
				objRef.versionId = currentNode.getFirstChild().getNodeValue();
			}

			/** Read the name */
			currentNode = XMLNodeUtil.getChildNode(formTemplateNode, "name");
			if(currentNode != null)
			{
				objRef.objectLabel = currentNode.getFirstChild().getNodeValue();
			}
			
			// Both template readers always report the type "document".
			objRef.objectType = "document";
		}

		return objRef;
	}

	/**
	 * Method to set the contents of the node representing the form 
	 * template, given objectstore, id, version id and name of the 
	 * form template.
	 * 
	 * @param objectStore The name of the object store where the form
	 * template is stored.
	 * @param docId The id of the form template.
	 * @param verId The version id of the form template.
	 * @param name The name of the form template.
	 */
	public void setFormTemplateData(String objectStore, String docId,
		String verId, String name)
		throws Exception
	{
		setFormTemplateData(objectStore, docId, verId, name, null, null);
	}
	
	/**
	 * Method to set the contents of the node representing the form 
	 * template, given objectstore, id, version id and name of the 
	 * form template.
	 * 
	 * @param objectStore The name of the object store where the form
	 * template is stored.
	 * @param docId The id of the form template.
	 * @param verId The version id of the form template.
	 * @param name The name of the form template.
	 * @param majorVerNum The major version number of the form template.
	 * @param minorVerNum The minor version number of the form template.
	 */
	public void setFormTemplateData(String objectStore, String docId,
		String verId, String name, String majorVerNum, String minorVerNum)
		throws Exception
	{
		// Only objectStore and verId are checked. docId and name may be null and are written as
		// given.
		XMLFormObject.checkParam(objectStore);
		XMLFormObject.checkParam(verId);

		/** Get the object node */
		Element formTemplateNode = (Element)getObject();
		if(formTemplateNode != null)
		{
			Node formTemplate = XMLNodeUtil.getChildNode(formTemplateNode, ELEM_FORMTEMPLATE);
			if(formTemplate == null)
			{
				// From here on, formTemplateNode holds the new "formtemplate" element, not the
				// "object" element.
				formTemplateNode = doc.createChildElement(formTemplateNode, ELEM_FORMTEMPLATE);
				doc.createChildElement(formTemplateNode, 
					"id", docId);
				doc.createChildElement(formTemplateNode, 
					"verserid", verId);
				doc.createChildElement(formTemplateNode, 
					ELEM_NAME, name);

				// Children are created in the order id, verserid, name, majorvernum, minorvernum,
				// objectstore. The update branch appends missing version nodes after objectstore.
				// Readers look children up by name, so this order difference is harmless.
				if(majorVerNum != null)
				{
					doc.createChildElement(formTemplateNode, 
						"majorvernum", majorVerNum);
				}
				
				if(minorVerNum != null)
				{
					doc.createChildElement(formTemplateNode, 
						"minorvernum", minorVerNum);
				}

				Element objectStoreNode = doc.createChildElement(formTemplateNode, 
					"objectstore");
				doc.createChildElement(objectStoreNode, 
					ELEM_NAME, objectStore);
	
			}
			else
			{
				// The update path expects id, verserid, name and objectstore/name to be present
				// already. Only the two version numbers are created when they are missing.
				Node temp = XMLNodeUtil.getChildNode(formTemplate, "id");
				XMLNodeUtil.setNodeText(temp, docId);

				temp = XMLNodeUtil.getChildNode(formTemplate, "verserid");
				XMLNodeUtil.setNodeText(temp, verId);

				temp = XMLNodeUtil.getChildNode(formTemplate, ELEM_NAME);
				XMLNodeUtil.setNodeText(temp, name);

				temp = XMLNodeUtil.getSelectNode(formTemplate, "objectstore/name");
				XMLNodeUtil.setNodeText(temp, objectStore);

				// A null version number leaves any stored value untouched. The four-argument
				// overload therefore never clears version numbers.
				if(majorVerNum != null)
				{
					temp = XMLNodeUtil.getChildNode(formTemplate, "majorvernum");
					if(temp != null)
					{
						XMLNodeUtil.setNodeText(temp, majorVerNum);
					}
					else
					{
						doc.createChildElement((Element)formTemplate, 
							"majorvernum", majorVerNum);
					}
				}
				
				if(minorVerNum != null)
				{
					temp = XMLNodeUtil.getChildNode(formTemplate, "minorvernum");
					if(temp != null)
					{
						XMLNodeUtil.setNodeText(temp, minorVerNum);
					}
					else
					{
						doc.createChildElement((Element)formTemplate, 
							"minorvernum", minorVerNum);
					}
				}
			}
		}
		else
		{
			throw new WcmException("server.DocumentPolicy.NoObject",
				"Invalid object");
		}
	}

	/**
	 * Method to set Field Data for the given field.  This will create the nodes
	 * for the field if they were not present.
	 * 
	 * @param fieldName The name of the field for the entry map to be mapped.
	 * @param symName The symbolic name of the field for the entry map to be mapped.
	 * @param type The type of the field.
	 * @param isMultiValue If the field is multi value.
	 * @param direction The direction of the propagation.
	 */
	public void setEntryMapFieldData(String fieldName, String symName, String type,
		boolean isMultiValue, String direction)
		throws Exception
	{
		XMLFormObject.checkParam(symName);

		
		Element object = (Element)getObject();
		if(object != null)
		{
			// This must run before the query below, because that query reads the nameSpace field
			// rather than the return value of createNamespace().
			createNamespace();
			String multiValueStr = "0";
			if(isMultiValue)
			{
				multiValueStr = "1";
			}

			Node entryMaps = XMLNodeUtil.getChildNode(object, ELEM_ENTRYMAPS);
			if(entryMaps == null)
			{
				entryMaps = doc.createChildElement(object, ELEM_ENTRYMAPS);
			}
			
			/** Only add this if the field does not exist */
			Element fieldNode = (Element)WcmXPathUtil.getNode(entryMaps, 
				"wcm:" + ELEM_ENTRYMAP + "/wcm:" + ELEM_FIELD + "[wcm:" + ELEM_SYMNAME + "='" + symName + "']",
				nameSpace);
			// Each new field gets an entrymap of its own, so one entrymap holds exactly one field.
			// Its property, link and direction are siblings of that field.
			if(fieldNode == null)
			{
				/** Create a new entry map and another field node */
				Element entryMap = doc.createChildElement((Element)entryMaps,
					ELEM_ENTRYMAP);
				fieldNode = doc.createChildElement(entryMap, ELEM_FIELD);

				/** Add all of the children for the field node */
				doc.createChildElement(fieldNode, ELEM_NAME, fieldName);
				doc.createChildElement(fieldNode, ELEM_SYMNAME, symName);
				if(type != null)
				{
					doc.createChildElement(fieldNode, ELEM_TYPE, type);
				}
				doc.createChildElement(fieldNode, ELEM_ISMULTIVALUE, multiValueStr);

				if(direction != null)
				{
					// The direction is stored on the entrymap, not on the field.
					// getEntryMapPropertyDataFromField reads it from there as the property mode.
					doc.createChildElement(entryMap, ELEM_DIRECTION, direction);
				}
			}
			else
			{				
				/** Set the different values inputed */
				if(type != null)
				{
					// When the field already exists, its name and symname are left as they are, so
					// fieldName is not used on this path. A null type keeps the stored type.
					Node temp = XMLNodeUtil.getChildNode(fieldNode, ELEM_TYPE);

					if(temp != null)
					{
						XMLNodeUtil.setNodeText(temp, type);
					}
					else
					{
						doc.createChildElement(fieldNode, ELEM_TYPE, type);
					}
				}

				/** Simply set the multi value */
				Node temp = XMLNodeUtil.getChildNode(fieldNode, ELEM_ISMULTIVALUE);

				// The multi-value flag is always overwritten, as "1" for true and "0" for false,
				// because a boolean cannot mean "leave unchanged".
				XMLNodeUtil.setNodeText(temp, multiValueStr);

				if(direction != null)
				{
					Node entryMapNode = fieldNode.getParentNode();
					temp = XMLNodeUtil.getChildNode(entryMapNode, ELEM_DIRECTION);

					if(temp != null)
					{
						XMLNodeUtil.setNodeText(temp, direction);
					}
					else
					{
						doc.createChildElement((Element)entryMapNode, ELEM_DIRECTION, direction);
					}
				}
			}
		}
		else
		{
			throw new WcmException("server.DocumentPolicy.NoObject",
				"Invalid Object");
		}
	}

	/**
	 * Method to set ObjectRef data (firstClass object) on the field if a data object is found 
	 * corresponding to it.
	 * 
	 * @param fieldSymName The symbolic name of the field within the entry map.
	 * @param osName The name of the object store where the first class object is located.
	 * @param id The id of the first class object.
	 * @param verId The version id of the first class object.
	 * @param name The name of the first class object.
	 */
	public void setEntryMapLinkDataForField(String fieldSymName, 
		String osName, String id, String verId, String name)
		throws Exception
	{
		XMLFormObject.checkParam(fieldSymName);

		/** Get the field node */
		Node fieldNode = getEntryMapField(fieldSymName);

		if(fieldNode != null)
		{
			/** Get the entry map node */
			Node parentNode = fieldNode.getParentNode();

			/** If there is no link then just delete the node */
			if(osName == null)
			{
				/** Find the replacing node */
				Node objNode = XMLNodeUtil.getChildNode(parentNode, ELEM_LINK);

				// A null osName means "unlink". The remaining arguments are ignored, and an
				// existing link is removed.
				if(objNode != null)
				{
					/** Remove the object node */
					parentNode.removeChild(objNode);
				}
			}
			else
			{
				/** Update any nodes to the new value if they exist */
				Node objNode = XMLNodeUtil.getChildNode(parentNode, "link");
				if(objNode == null)
				{
					/** Create a link to the data object */
					Element linkNode = doc.createChildElement((Element)parentNode, ELEM_LINK);

					/** Create first class info */
					Element documentNode = doc.createChildElement(linkNode, ELEM_DOCUMENT);
					doc.createChildElement(documentNode, "id", id);
					doc.createChildElement(documentNode, "verserid", verId);
					doc.createChildElement(documentNode, ELEM_NAME, name);
					Element objectStoreNode = doc.createChildElement(documentNode, "objectstore");
					doc.createChildElement(objectStoreNode, ELEM_NAME, osName);
				}
				else
				{
					// If the link has no "document" child, nothing is updated and no new document
					// element is added.
					objNode = XMLNodeUtil.getChildNode(objNode, ELEM_DOCUMENT);

					/** Update the document data */
					if(objNode != null)
					{
						Node tempNode = XMLNodeUtil.getChildNode(objNode, "id");
						XMLNodeUtil.setNodeText(tempNode, id);

						tempNode = XMLNodeUtil.getChildNode(objNode, "verserid");
						XMLNodeUtil.setNodeText(tempNode, verId);

						tempNode = XMLNodeUtil.getChildNode(objNode, ELEM_NAME);
						XMLNodeUtil.setNodeText(tempNode, name);

						tempNode = XMLNodeUtil.getSelectNode(objNode, "objectstore/name");
						XMLNodeUtil.setNodeText(tempNode, osName);
					}
				}
			}
		}
		else
		{
			// Unlike the Node overload below, a missing field here is an error.
			throw new WcmException("server.DocumentPolicy.NoField",
				"Invalid field {0}", fieldSymName);
		}
	}

	/**
	 * Method to replace the link of the given field with a copy of the
	 * given object reference node.
	 * 
	 * @param fieldSymName The symbolic name of the field within the entry map.
	 * @param objRefNode The node to be copied into the new link node.
	 */
	public void setEntryMapLinkDataForField(String fieldSymName, 
		Node objRefNode)
		throws Exception
	{
		XMLFormObject.checkParam(fieldSymName);

		/** Get the field node */
		Node fieldNode = getEntryMapField(fieldSymName);

		// A missing field is silently ignored here instead of raising NoField.
		if(fieldNode != null)
		{
			/** Get the entry map node */
			Node parentNode = fieldNode.getParentNode();

			/** Find the replacing node */
			Node objNode = XMLNodeUtil.getChildNode(parentNode, ELEM_LINK);

			if(objNode != null)
			{
				/** Remove the object node */
				parentNode.removeChild(objNode);
			}

			/** Now add a new Link node */
			Element linkNode = doc.createChildElement((Element)parentNode, "link");
			// Deep import copies objRefNode into this document. The given node stays with its own
			// document.
			linkNode.appendChild(doc.getThis().importNode(objRefNode, true));
		}
	}

	/**
	 * This method return the node "entrytemplate" present in this
	 * DocumentPolicy.
	 *
	 * @return An object of type Node representing the entry template
	 * node.
	 */
	public Node getEntryTemplate()
		throws Exception
	{
		// Reading must not create a document as a side effect.
		if(doc == null)
		{
			return null;
		}

		Node entryTemplate = null;

		/** Get the node "object" */
		Element object = (Element)getObject();
		if(object != null)
		{
			entryTemplate = XMLNodeUtil.getChildNode(object, ELEM_ENTRYTEMPLATE);
		}

		return entryTemplate;
	}

	/**
	 * This method is passed in the name of the field and returns the 
	 * entry map field node associated with that field.  Null is returned
	 * if no such entry map exists for that field
	 *
	 * @param symbolicName The symbolic name of the entry map field.
	 * @return The Node of the field
	 */
	public Node getEntryMapField(String symbolicName)
		throws Exception
	{
		XMLFormObject.checkParam(symbolicName);
		
		Node fieldNode = null;

		/** Get the node "object" */
		Element object = (Element)getObject();
		if(object != null)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("wcm:").append(ELEM_ENTRYMAPS).append("/wcm:").append(ELEM_ENTRYMAP);
			buf.append("/wcm:").append(ELEM_FIELD).append("[wcm:");
			buf.append(ELEM_SYMNAME).append("='").append(symbolicName);			
			buf.append("']");
			
			// For symbolicName "Title", the path is
			// wcm:entrymaps/wcm:entrymap/wcm:field[wcm:symname='Title'], evaluated relative to the
			// "object" element.
			fieldNode = WcmXPathUtil.getNode(object, buf.toString(), createNamespace());
		}

		return fieldNode;
	}
	
	/**
	 * This method is passed in the name of the symbol name and returns the 
	 * entry map property node associated with that map.  Null is returned
	 * if no such entry map exists for that field.
	 *
	 * @param symbolicName entry map field
	 *			
	 * @return The Node of the field
	 */
	public Node getEntryMapPropertyField(String symbolicName)
		throws Exception
	{
		XMLFormObject.checkParam(symbolicName);
		
		Node propertyNode = null;

		/** Get the node "object" */
		Node object = getObject();
		if(object != null)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("wcm:").append(ELEM_ENTRYMAPS);
			buf.append("/wcm:").append(ELEM_ENTRYMAP);
			buf.append("[wcm:").append(ELEM_FIELD).append("[wcm:");
			buf.append(ELEM_SYMNAME).append("='").append(symbolicName);			
			buf.append("']]/wcm:").append(ELEM_PROPERTY);
            
			// For symbolicName "Title", the path is
			// wcm:entrymaps/wcm:entrymap[wcm:field[wcm:symname='Title']]/wcm:property. It selects
			// the property that sits next to the matching field.
			propertyNode = WcmXPathUtil.getNode(object, 
				buf.toString(), createNamespace());
		}

		return propertyNode;
	}

	/**
	 * This method is passed in the symbol name and returns the PropertyRef
	 * object associated to a field via a property node
	 *
	 * @param symbolicName This is the symbolic of the entry map field.
	 * @return The PropertyRef object
	 */
	public PropertyRef getEntryMapPropertyDataFromField(String symbolicName)
		throws Exception
	{
		XMLFormObject.checkParam(symbolicName);

		PropertyRef propRef = null;

		/** Get the node "object" */
		Node object = getObject();
		if(object != null)
		{
			// Sets up the nameSpace field that the query at the end of this block reads.
			createNamespace();
			
			StringBuffer buf = new StringBuffer();
			buf.append("wcm:").append(ELEM_ENTRYMAPS);
			buf.append("/wcm:").append(ELEM_ENTRYMAP);
			buf.append("/wcm:").append(ELEM_FIELD).append("[wcm:");
			buf.append(ELEM_SYMNAME).append("='").append(symbolicName);			
			buf.append("']");
			
			Node fieldNode = WcmXPathUtil.getNode(object, buf.toString(), nameSpace);
			if(fieldNode != null)
			{
				Node entryMap = fieldNode.getParentNode();

				Node propertyNode = XMLNodeUtil.getSelectNode(entryMap, "property/symname");
				if(propertyNode != null)
				{
					propRef = new PropertyRef();

					propRef.propertySymName = XMLNodeUtil.getNodeText(propertyNode);
					// The display name is taken from the symbolic name, not from any property/name
					// element.
					propRef.propertyName = propRef.propertySymName;
					
					propertyNode = XMLNodeUtil.getSelectNode(entryMap, "property/datatype");
					propRef.propertyType = XMLNodeUtil.getNodeText(propertyNode);

					propertyNode = XMLNodeUtil.getChildNode(entryMap, ELEM_DIRECTION);
					// The mode comes from the entrymap's direction element, which is shared with
					// the field data.
					propRef.propertyMode = XMLNodeUtil.getNodeText(propertyNode);
				}
			}
		}

		return propRef;
	}

	/**
	 * This method returns the contents of the entry template
	 * node in the form of an ObjectRef object.
	 *
	 * @return An object of type ObjectRef, containing data from the EntryTemplate
	 * node.
	 */
	public ObjectRef getEntryTemplateData()
		throws Exception
	{
		// Same guard as getFormTemplateData, so reading stays free of side effects.
		if(doc == null)
		{
			return null;
		}

		ObjectRef objRef = null;

		/** Get the node "entrytemplate" */
		Node entryTemplate = getEntryTemplate();

		if(entryTemplate != null)
		{
			objRef = new ObjectRef();

			objRef.objectStoreName = XMLNodeUtil.getNodeText(
				XMLNodeUtil.getSelectNode(entryTemplate, "objectstore/name"));
			objRef.objectId = XMLNodeUtil.getNodeText(
				XMLNodeUtil.getChildNode(entryTemplate, "id"));
			objRef.versionId = XMLNodeUtil.getNodeText(
				XMLNodeUtil.getChildNode(entryTemplate, "verserid"));
			objRef.objectLabel = XMLNodeUtil.getNodeText(
				XMLNodeUtil.getChildNode(entryTemplate, ELEM_NAME));
			objRef.objectType = "document";
		}

		return objRef;
	}

	/**
	 * Method to set entry template info by using objectstore name, 
	 * id, version id and name of the entry template.
	 * 
	 * @param osName The name of the objectstore where the entry template
	 * is stored.
	 * @param id The id of the entry template.
	 * @param verId The version id of the entry template.
	 * @param name The name of the entry template.
	 */
	public void setEntryTemplateData(String osName, String id,
		String verId, String name)
		throws Exception
	{
		// name is not checked and may be null.
		XMLFormObject.checkParam(osName);
		XMLFormObject.checkParam(id);
		XMLFormObject.checkParam(verId);

		/** Check that the document representation is there. */
		Node object = getObject();
		if(object != null)
		{
			/** Get the entrytemplate node */
			createNamespace();
			
			Element fieldNode = (Element)XMLNodeUtil.getChildNode(object, ELEM_ENTRYTEMPLATE);
			if(fieldNode == null)
			{
				fieldNode = doc.createChildElement((Element)object, ELEM_ENTRYTEMPLATE);
				doc.createChildElement(fieldNode, 
					"id", id);
				doc.createChildElement(fieldNode, 
					"verserid", verId);
				doc.createChildElement(fieldNode, 
					ELEM_NAME, name);
				// fieldNode now refers to the "objectstore" element, so the next call writes
				// objectstore/name.
				fieldNode = doc.createChildElement(fieldNode, 
					"objectstore");
				doc.createChildElement(fieldNode, 
					ELEM_NAME, osName);
	
			}
			else
			{
				Node temp = XMLNodeUtil.getChildNode(fieldNode, "id");
				XMLNodeUtil.setNodeText(temp, id);

				temp = XMLNodeUtil.getChildNode(fieldNode, "verserid");
				XMLNodeUtil.setNodeText(temp, verId);

				temp = XMLNodeUtil.getChildNode(fieldNode, ELEM_NAME);
				XMLNodeUtil.setNodeText(temp, name);
				
				temp = XMLNodeUtil.getSelectNode(fieldNode, "objectstore/name");
				XMLNodeUtil.setNodeText(temp, osName);
			}
		}
		else
		{
			throw new WcmException("server.DocumentPolicy.NoObject",
				"Invalid object");
		}
	}

	/**
	 * This method removes the entry template node from this Document
	 * Policy.
	 */
	public void removeEntryTemplateData()
		throws Exception
	{
		/** If this doc representation does not exist return */
		if(doc == null)
		{
			return;
		}

		/** 
		 * Remove all of the nodes of the
		 * entry template that are currently in place.
		 */
		Node entryTemplate = getEntryTemplate();

		/** If it exists then remove the node */
		if(entryTemplate != null)
		{
			/** Remove all the children */
			Node parentNode = entryTemplate.getParentNode();
			parentNode.removeChild(entryTemplate);
		}
	}

	/**
	 * This method returns a NodeList for all of the entry maps in
	 * the document policy.
	 *
	 * @return A NodeList of enrymap nodes
	 */
	public NodeList getEntryMaps()
		throws Exception
	{
		/** If the document does not exists then just return null */
		if(doc == null)
		{
			return null;
		}

		NodeList entryMaps = null;

		/** Get the object node */
		Node object = getObject();
		if(object != null)
		{
			entryMaps = WcmXPathUtil.getNodeList(object, 
				"wcm:" + ELEM_ENTRYMAPS + "/wcm:" + ELEM_ENTRYMAP, createNamespace());
		}

		return entryMaps;
	}
	
	/**
	 * Method to return an arraylist of all the entry maps.
	 * 
	 * @return An arraylist containing all of the entry maps
	 */
	public ArrayList getEntryMapList()
		throws Exception
	{
		/** If the document does not exists then just return null */
		if(doc == null)
		{
			return null;
		}

		ArrayList entryMaps = null;

		/** Get the object node */
		Node object = getObject();
		if(object != null)
		{
			entryMaps = XMLNodeUtil.getSelectNodeList(object, 
				"entrymaps/entrymap");
		}

		return entryMaps;
	}


	/**
	 * This method is used to set the propertyRef information and associate
	 * it with the given field.  To disassociate the PropertyRef with the
	 * field pass in null or an empty string as the symbolic name.  Also if
	 * the symbolic name exists then the name and type are optional.
	 *
	 * @param fieldSymName The symbolic name of the field that these data objects
	 * will be associated with.
	 * @param symName The symbolic name of the data object found on the entry template.
	 * @param name The name of the data object found on the entry template.
	 * @param type The type of the data object.
	 * @param direction The direction of the property that this value will be associated with.
	 */
	public void setEntryMapPropertyDataForField(String fieldSymName, 
		String symName, String name, String type, String direction)
		throws Exception
	{
		XMLFormObject.checkParam(fieldSymName);

		Node node = getEntryMapField(fieldSymName);
		if(node != null)
		{
			createNamespace();
			
			/** Get the entry map node */
			Node entryMap = node.getParentNode();

			/** If no symbolic name is given */
			if((symName == null) || (symName.length() == 0))
			{
				/** Remove any property nodes that exist */
				Node propertyNode = XMLNodeUtil.getChildNode(entryMap, ELEM_PROPERTY);
				if(propertyNode != null)
				{
					entryMap.removeChild(propertyNode);
				}

				/** Also remove any direction nodes */
				propertyNode = XMLNodeUtil.getChildNode(entryMap, ELEM_DIRECTION);
				// An entrymap holds a single direction element, shared with setEntryMapFieldData.
				// Unlinking the property therefore also drops any direction that was set together
				// with the field.
				if(propertyNode != null)
				{
					entryMap.removeChild(propertyNode);
				}
			}
			else
			{
				/** If the property node does not exist then add it and all of the children */
				Node propertyNode = XMLNodeUtil.getChildNode(entryMap, ELEM_PROPERTY);
				if(propertyNode == null)
				{
					/** Add the property and the children*/
					propertyNode = doc.createChildElement((Element)entryMap, ELEM_PROPERTY);
					doc.createChildElement((Element)propertyNode, ELEM_SYMNAME, symName);

					if(name != null)
					{
						doc.createChildElement((Element)propertyNode, ELEM_NAME, name);
					}
					
					if(type != null)
					{
						doc.createChildElement((Element)propertyNode, ELEM_DATATYPE, type);
					}

					if(direction != null)
					{
						Node dirNode = XMLNodeUtil.getChildNode(entryMap, ELEM_DIRECTION);
						if(dirNode != null)
						{
							XMLNodeUtil.setNodeText(dirNode, direction);
						}
						else
						{
							doc.createChildElement((Element)entryMap, ELEM_DIRECTION, direction);
						}
					}
				}
				else
				{
					/** Update any nodes to the new value if they exist */
					Node temp = XMLNodeUtil.getChildNode(propertyNode, ELEM_SYMNAME);
					XMLNodeUtil.setNodeText(temp, symName);

					if(name != null)
					{
						temp = XMLNodeUtil.getChildNode(propertyNode, ELEM_NAME);
						XMLNodeUtil.setNodeText(temp, name);
					}
					
					if(type != null)
					{
						temp = XMLNodeUtil.getChildNode(propertyNode, ELEM_DATATYPE);
						XMLNodeUtil.setNodeText(temp, type);
					}

				
					if(direction != null)
					{
						temp = XMLNodeUtil.getChildNode(entryMap, ELEM_DIRECTION);
						XMLNodeUtil.setNodeText(temp, direction);
					}
				}
			}
		}
		else
		{
			throw new WcmException("server.DocumentPolicy.NoField",
				"Invalid field {0}", fieldSymName);
		}
	}


	/**
	 * This method removes all the entry maps from the DocumentPolicy.
	 */
	public void removeEntryMaps()
		throws Exception
	{
		// There is no doc check here, so on an empty policy this first creates the document and an
		// empty "object" element. It then finds no entrymaps to remove.
		Element object = (Element)getObject();
		if(object != null)
		{
			/** Find the entry maps Node */
			Element entryMaps = 
				(Element)WcmXPathUtil.getNode(object, "wcm:" + ELEM_ENTRYMAPS, createNamespace());
			if(entryMaps != null)
			{
				object.removeChild(entryMaps);
			}
		}
		else
		{
			throw new WcmException("server.DocumentPolicy.NoObject",
				"Invalid object");
		}
	}

	/**
	 * This method goes through and removes the properties and direction nodes for 
	 * each entrymap in the DocumentPolicy.
	 */
	public void removeEntryMapPropertyData()
		throws Exception
	{
		Element object = (Element)getObject();
		if(object != null)
		{
			// This removes the property and direction children of every entrymap in one call.
			// Fields, links and the entrymaps themselves are kept.
			WcmXPathUtil.removeNodeList(object, "wcm:" + ELEM_ENTRYMAPS + "/wcm:" + ELEM_ENTRYMAP + 
				"/*[name() = '" + ELEM_PROPERTY + "' or name()='" + ELEM_DIRECTION + "']", 
				createNamespace());
		}
		else
		{
			throw new WcmException("server.DocumentPolicy.NoObject",
				"Invalid object");
		}
	}

	/**
	 * This method returns the ObjectPolicy element
	 */
	protected Element getObjectPolicy()
		throws Exception
	{
		Element objectPolicyElem = null;

		/** Create the document if it is not there */
		if(doc == null)
		{
			Document objectPolicyDoc = WcmXMLUtil.getNewDocument();
			objectPolicyElem = objectPolicyDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", ELEM_OBJECTPOLICY);
			// The explicit xmlns attribute makes wcm-namespace elements serialize without a
			// prefix.
			objectPolicyElem.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
			objectPolicyDoc.appendChild(objectPolicyElem);
		
			doc = new WcmDocumentImpl(objectPolicyDoc);
		}
		else
		{
			/** Otherwise return the root */
			objectPolicyElem = doc.getElement(XPATH_OBJECTPOLICY);
		}		

		return objectPolicyElem;
	}
	
	/**
	 * This method returns the region type being used by the 
	 * DocumentPolicy.
	 * 
	 * @return A string representing the type.
	 */
	public String getRegionType()
		throws Exception
	{
		if(doc == null)
		{
			return null;
		}
		
		String type = null;
		
		/** Get the object */
		Node object = getObject();
		if(object != null)
		{
			/** Get the regions node */
			type = XMLNodeUtil.getNodeText(XMLNodeUtil.getSelectNode(object, 
				ELEM_REGIONS + "/" + ELEM_TYPE));			
		}
		
		return type;
	}

	/**
	 * This method sets the value on the region type based on the given
	 * string.  No validation of the string is done.
	 * 
	 * @param type The region type of the document policy.
	 */
	public void setRegionType(String type)
		throws Exception
	{
		// Unlike setToolbarLocation, this creates the document and the "object" element when they
		// are missing.
		Node object = getObject();
		if(object != null)
		{
			Node regionTypeNode = XMLNodeUtil.getSelectNode(object, 
				ELEM_REGIONS + "/" + ELEM_TYPE);
			
			if(regionTypeNode == null)
			{
				Element regions = doc.createChildElement((Element)object, ELEM_REGIONS);
				doc.createChildElement(regions, ELEM_TYPE, type);
			}
			else
			{
				XMLNodeUtil.setNodeText(regionTypeNode, type);
			}
		}		
	}
	
	/**
	 * This method returns a NodeList for all of the regions in
	 * the document policy.
	 *
	 * @return A NodeList of region nodes
	 */
	public NodeList getRegions()
		throws Exception
	{
		/** If the document does not exists then just return null */
		if(doc == null)
		{
			return null;
		}

		NodeList regions = null;

		/** Get the object node */
		Node object = getObject();
		if(object != null)
		{
			regions = WcmXPathUtil.getNodeList(object, 
				"wcm:" + ELEM_REGIONS + "/wcm:" + ELEM_REGION, createNamespace());
		}

		return regions;
	}

	/**
	 * Method to get list of region definitions from xml
	 * 
	 * @return An arraylist containing the region definitions
	 */
	public ArrayList getRegionList()
		throws Exception
	{
		/** If the document does not exists then just return null */
		if(doc == null)
		{
			return null;
		}

		ArrayList regions = null;

		/** Get the object node */
		Node object = getObject();
		if(object != null)
		{
			regions = XMLNodeUtil.getSelectNodeList(object, 
				"regions/region");
		}

		return regions;
	}


	/**
	 * Method to get a hashtable of the regions in this customized document policy.
	 * 
	 * @return A Hashtable of the regions in this policy.
	 */
	public Hashtable getRegionRefs()
		throws Exception
	{
		/** If the document does not exists then just return null */
		if(doc == null)
		{
			return null;
		}

		Hashtable regRefs = null;

		/** Do the xpath query to get the regions */
		ArrayList regions = getRegionList();		
		if(regions != null)
		{
			int len = regions.size();
			// Regions are keyed by name. A later region with the same name replaces an earlier one
			// in the table.
			regRefs = new Hashtable(len);
			Node currentNode = null;

			/** Go through the list of nodes and create the new RegionRef */
			for(int i=0; i<len; i++)
			{
				currentNode = (Node)regions.get(i);
				RegionRef currentRef = new RegionRef();
				currentRef.name = XMLNodeUtil.getChildNodeText(currentNode, ELEM_NAME);				
				currentRef.url = XMLNodeUtil.getChildNodeText(currentNode, "url");
				currentRef.height = XMLNodeUtil.getChildNodeText(currentNode, "height");
				currentRef.width = XMLNodeUtil.getChildNodeText(currentNode, "width");

				// Every region that has a node is marked for rendering.
				currentRef.render = true;

				/** Add it to the hashtable */
				regRefs.put(currentRef.name, currentRef);
			}
		}

		return regRefs;
	}
	
	/**
	 * This method sets the region data for a single region.  If the 
	 * region was already defined, then it is just updated.  If the region
	 * was not there before, then a new region node is added with these
	 * parameters.
	 * 
	 * @param name The name of the region to be modified/created.
	 * @param url The url of this region.
	 * @param height The height parameter of the region.
	 * @param width The width parameter of the region.
	 */
	public void setRegionData(String name, String url, String height, String width)
		throws Exception
	{		
		ArrayList regionList = getRegionList();

		// With no document, getRegionList returns null, so no region is added. Call another
		// creating setter first.
		if(regionList != null)
		{
			boolean regionFound = false;
			Node currentNode = null;
			for(int i=0, len=regionList.size(); i<len; i++)
			{
				currentNode = (Node)regionList.get(i);
				String curName = XMLNodeUtil.getChildNodeText(currentNode, ELEM_NAME);

				// The match is case-insensitive, and only the first matching region is updated.
				if(curName.equalsIgnoreCase(name))
				{
					regionFound = true;

					/** Set the url */
					Node temp = XMLNodeUtil.getChildNode(currentNode, "url");
					// The url is always overwritten, even with null. Height and width are written
					// only when non-empty, so blank values never clear stored ones.
					XMLNodeUtil.setNodeText(temp, url);

					/**
					 * Set the height, if there is one. 
					 * If no node exists and height is set add node.
					 */
					if((height != null) && (height.length() > 0))
					{
						temp = XMLNodeUtil.getChildNode(currentNode, "height");
						if(temp != null)
						{
							XMLNodeUtil.setNodeText(temp, height);
						}
						else
						{
							doc.createChildElement((Element)currentNode, "height", height);
						}
					}
					
					/**
					 * Set the width, if there is one. 
					 * If no node exists and width is set add node.
					 */
					if((width != null) && (width.length() > 0))
					{
						temp = XMLNodeUtil.getChildNode(currentNode, "width");
						if(temp != null)
						{
							XMLNodeUtil.setNodeText(temp, width);
						}
						else
						{
							doc.createChildElement((Element)currentNode, "width", width);
						}
					}
					break;
				}
			}

			if(!regionFound)
			{
				/** Add a region to the end of the list */
				Node objectNode = getObject();
				if(objectNode != null)
				{
					/** Check if the regions node exists */
					Node regionsNode = XMLNodeUtil.getChildNode(objectNode, ELEM_REGIONS);
					if(regionsNode == null)
					{
						/** Add a regions node */
						regionsNode = doc.createChildElement((Element)objectNode, ELEM_REGIONS);

						/** Also add the type of "default" */
						doc.createChildElement((Element)regionsNode, ELEM_TYPE, "default");
					}

					Element region = doc.createChildElement((Element)regionsNode, ELEM_REGION);
					doc.createChildElement(region, ELEM_NAME, name);
					doc.createChildElement(region, "url", url);

					if((height != null) && (height.length() > 0))
					{
						doc.createChildElement(region, "height", height);
					}
					
					if((width != null) && (width.length() > 0))
					{
						doc.createChildElement(region, "width", width);
					}
				}
			}
		}
	}

	/**
	 * This method is called to remove regions based on their name.
	 * 
	 * @param name The name of the region to be removed from the DocumentPolicy.
	 */
	public void removeRegion(String name)
		throws Exception
	{
		ArrayList regionList = getRegionList();

		if(regionList != null)
		{
			/** Go through the list and find the element to remove */
			Node currentNode = null;
			for(int i=0, len=regionList.size(); i<len; i++)
			{
				currentNode = (Node)regionList.get(i);
				String curName = XMLNodeUtil.getChildNodeText(currentNode, ELEM_NAME);

				if(curName.equalsIgnoreCase(name))
				{
					// Only the first case-insensitive match is removed. The break stops the loop
					// right after the node is detached.
					currentNode.getParentNode().removeChild(currentNode);
					break;
				}
			}
		}
	}

	/**
	 * This method is called to remove the regions node from the 
	 * Object.
	 */
	public void removeRegions()
		throws Exception
	{
		// With no document there is nothing to remove, and none is created.
		if(doc != null)
		{
			Element alt = null;

			/** Get the object node */
			Node object = getObject();
			if(object != null)
			{
				/** Get the regions node */
				Node regionsNode = XMLNodeUtil.getChildNode(object, ELEM_REGIONS);
				if(regionsNode != null)
				{
					object.removeChild(regionsNode);
				}
			}
		}
	}

	/**
	 * This method returns an arraylist of the toolbar command nodes
	 * present in this custom document policy.
	 *
	 * @return ArrayList of toolbar command nodes
	 */
	public ArrayList getToolbarCommandList()
		throws Exception
	{
		/** If the document does not exists then just return null */
		if(doc == null)
		{
			return null;
		}

		ArrayList commands = null;

		/** Get the object node */
		Node object = getObject();
		if(object != null)
		{
			commands = XMLNodeUtil.getSelectNodeList(object, 
				"toolbar/command");
		}

		return commands;
	}

	/**
	 * This method returns a hashtable of the toolbar commands
	 * present in this custom document policy.  They are hashed
	 * by their name.
	 *
	 * @return Hashtable of ToolbarButton objects
	 */
	public Hashtable getToolbarCommands()
		throws Exception
	{
		/** If the document does not exists then just return null */
		if(doc == null)
		{
			return null;
		}

		Hashtable commands = null;

		/** Get the toolbar command nodes */
		ArrayList commandList = getToolbarCommandList();
		if(commandList != null)
		{
			int len = commandList.size();
			// Commands are keyed by name. A duplicate name replaces the earlier entry.
			commands = new Hashtable(len);
			Node currentNode = null;
			
			/** Go through the list and create toolbar buttons */
			for(int i=0; i<len; i++)
			{
				currentNode = (Node)commandList.get(i);
				ToolbarButton currentBtn = new ToolbarButton();
				currentBtn.name = XMLNodeUtil.getChildNodeText(currentNode, ELEM_NAME);
				currentBtn.alias = XMLNodeUtil.getChildNodeText(currentNode, "alias");

				String tooltip = XMLNodeUtil.getChildNodeText(currentNode, "tooltip");
				// An empty or missing tooltip leaves the button's own default in place.
				if((tooltip != null) && (tooltip.length() > 0))
				{
					currentBtn.tooltip = tooltip;
				}

				/** A command with a node is always displayed */
				currentBtn.display = true;
				// Commands read from the policy are shown but are not marked as configurable.
				currentBtn.configDisplay = false;

				/** Add it to the table */
				commands.put(currentBtn.name, currentBtn);
			}
		}

		return commands;
	}
	
	/**
	 * This method is used to either set the data on the toolbar
	 * or to add a new toolbar command node of this name is 
	 * not present.
	 * 
	 * @param name The name of the toolbar command to be 
	 * modified/created.
	 * @param alias The alias of the toolbar button.
	 * @param tooltip The tooltip of the toolbar button.
	 */
	public void setToolbarCommandData(String name, String alias, String tooltip)
		throws Exception
	{
		/** Get all of the current toolbar nodes */
		ArrayList commandList = getToolbarCommandList();
		if(commandList != null)
		{
			boolean commandFound = false;
			Node currentNode = null;

			/** Search through for the given command */
			for(int i=0, len=commandList.size(); i<len; i++)
			{
				currentNode = (Node)commandList.get(i);
				String nodeName = XMLNodeUtil.getChildNodeText(currentNode, ELEM_NAME);

				// The match is case-insensitive, and only the first matching command is updated.
				// The alias is always overwritten. The tooltip is written only when non-empty.
				if(nodeName.equalsIgnoreCase(name))
				{
					commandFound = true;

					/** Set the alias */
					Node temp = XMLNodeUtil.getChildNode(currentNode, "alias");
					XMLNodeUtil.setNodeText(temp, alias);

					/**
					 * Set the tooltip, if there is one. 
					 * If no node exists and tooltip is set add node.
					 */
					if((tooltip != null) && (tooltip.length() > 0))
					{
						temp = XMLNodeUtil.getChildNode(currentNode, "tooltip");
						if(temp == null)
						{
							doc.createChildElement((Element)currentNode, "tooltip", tooltip);
						}
						else
						{
							XMLNodeUtil.setNodeText(temp, tooltip);
						}
					}					

					break;
				}
			}

			if(!commandFound)
			{
				/** The command needs to be added to the end of the toolbar */
				Node objectNode = getObject();
				if(objectNode != null)
				{
					/** Add the toolbar node if there is not one */
					Node toolbarNode = XMLNodeUtil.getChildNode(objectNode, ELEM_TOOLBAR);
					if(toolbarNode == null)
					{
						// A toolbar created here has no location until setToolbarLocation is
						// called.
						toolbarNode = doc.createChildElement((Element)objectNode, "toolbar");
					}

					/** Now add the command to the end of the list */
					Element commandNode = doc.createChildElement((Element)toolbarNode, "command");
					doc.createChildElement(commandNode, ELEM_NAME, name);
					doc.createChildElement(commandNode, "alias", alias);

					if((tooltip != null) && (tooltip.length() > 0))
					{
						doc.createChildElement(commandNode, "tooltip", tooltip);
					}
				}
			}
		}
	}

	/**
	 * This method searches through the toolbar buttons that exist
	 * and removes the one with the same name.
	 *
	 * @param name The name of the toolbar button to be removed.
	 */
	public void removeToolbarCommand(String name)
		throws Exception
	{
		/** Get all of the current toolbar nodes */
		ArrayList commandList = getToolbarCommandList();
		if(commandList != null)
		{
			Node currentNode = null;

			/** Search through for the given command */
			for(int i=0, len=commandList.size(); i<len; i++)
			{
				currentNode = (Node)commandList.get(i);
				String nodeName = XMLNodeUtil.getChildNodeText(currentNode, ELEM_NAME);

				// Only the first case-insensitive match is removed.
				if(nodeName.equalsIgnoreCase(name))
				{
					/** Remove the current command */
					currentNode.getParentNode().removeChild(currentNode);
					break;
				}
			}
		}
	}

	/**
	 * This method is called to remove the toolbar node for the
	 * object.
	 */
	public void removeToolbarCommands()
		throws Exception
	{
		// Same guard as removeRegions, so an empty policy stays without a document.
		if(doc != null)
		{
			Element alt = null;

			/** Get the object node */
			Node object = getObject();
			if(object != null)
			{
				/** Get the toolbar node */
				Node toolbarNode = XMLNodeUtil.getChildNode(object, ELEM_TOOLBAR);
				if(toolbarNode != null)
				{
					object.removeChild(toolbarNode);
				}
			}
		}
	}

	/**
	 * This method returns the location of the toolbar if present
	 * in the document policy.
	 *
	 * @return String String description of the location.
	 */
	public String getToolbarLocation()
		throws Exception
	{
		String location = null;

		// Reading the location never creates a document.
		if(doc != null)
		{
			Node object = getObject();
			if(object != null)
			{
				/** Get the location node */
				Node locationNode = XMLNodeUtil.getSelectNode(object, "toolbar/location");
				if(locationNode != null)
				{
					location = XMLNodeUtil.getNodeText(locationNode);
				}
			}
		}

		return location;
	}

	/**
	 * This method is for setting the toolbar location of the 
	 * document policy.  If no toolbar node exists then it is
	 * created.
	 *
	 * @param location String description of the location.
	 */
	public void setToolbarLocation(String location)
		throws Exception
	{
	
		// With no document this does nothing, unlike setRegionType, which creates the policy.
		if(doc != null)
		{
			Node object = getObject();
			if(object != null)
			{
				/** Check if there is already a toolbar node */
				Node toolbarNode = XMLNodeUtil.getChildNode(object, ELEM_TOOLBAR);
				if(toolbarNode == null)
				{
					toolbarNode = doc.createChildElement((Element)object, "toolbar");
				}

				/** Check if there is already a location node */
				Node locationNode = XMLNodeUtil.getChildNode(toolbarNode, "location");
				if(locationNode == null)
				{
					doc.createChildElement((Element)toolbarNode, "location", location);
				}
				else
				{
					XMLNodeUtil.setNodeText(locationNode, location);
				}
			}
		}
	}
	
}
