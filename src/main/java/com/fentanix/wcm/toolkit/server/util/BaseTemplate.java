package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class containing some basic methods for
 * working with Entry Templates and Properties XML files.
 */
public class BaseTemplate 
    {
    /**
     * Values meant for setType, which does not check them.
     */
    public static final String TYPE_DOCUMENT = "document";
	public static final String TYPE_FOLDER = "folder";
	public static final String TYPE_CUSTOM_OBJECT = "customobject";
	
	protected static final String XPATH_ENTRYTEMPLATE   =  "/wcm:entrytemplate";
	protected static final String XPATH_CLASSDESC       =  "/wcm:entrytemplate/wcm:classdesc";
	protected static final String XPATH_FOLDER          =  "/wcm:entrytemplate/wcm:folder";
	protected static final String XPATH_FILE            =  "/wcm:entrytemplate/wcm:file";
	protected static final String XPATH_OBJECTSTORE     =  "/wcm:entrytemplate/wcm:objectstore";
	protected static final String XPATH_PROPDESCS       =  "/wcm:entrytemplate/wcm:propdescs";
	protected static final String XPATH_PROPERTIES      =  "/wcm:entrytemplate/wcm:properties";
	protected static final String XPATH_PROPERTY        =  "/wcm:entrytemplate//wcm:property"; //use // for absolution path for namespace
	protected static final String XPATH_TYPE            =  "/wcm:entrytemplate/wcm:type";
	protected static final String XPATH_TEMPLATETYPE    =  "/wcm:entrytemplate/wcm:templatetype";
	protected static final String XPATH_VERSION         =  "/wcm:entrytemplate/wcm:version";
	protected static final String XPATH_INSTRUCTIONS       =  "/wcm:entrytemplate/wcm:instructions";
	protected static final String XPATH_INSTRUCTION     =  "/wcm:entrytemplate/wcm:instructions/wcm:instruction";
	protected static final String XPATH_INSTNAME        =  "/wcm:entrytemplate/wcm:instructions/wcm:instruction/wcm:name";
	protected static final String XPATH_INSTVALUE       =  "/wcm:entrytemplate/wcm:instructions/wcm:instruction/wcm:value";
    
	protected static final String ELEM_ENTRYTEMPLATE = "entrytemplate";
	protected static final String ELEM_TEMPLATETYPE = "templatetype";
	protected static final String ELEM_DEFINED = "defined";
	protected static final String ELEM_FILE = "file";
	protected static final String ELEM_INSTRUCTIONS = "instructions";
	protected static final String ELEM_INSTRUCTION = "instruction";
	protected static final String ELEM_NAME = "name";
	protected static final String ELEM_PROPERTIES = "properties";
	protected static final String ELEM_PROPERTY = "property";
	protected static final String ELEM_STYLE = "style";
	protected static final String ELEM_TYPE = "type";    
	protected static final String ELEM_VALUE = "value";    
	protected static final String ELEM_VERSION = "version";    
	
	/**
	 * Authoring data provider used to load Entry Templates by id
	 * and to read their properties.
	 */
	protected WcmAuthoringDataProvider adp = null;

	/**
	 * Wrapper of Document
	 */
	protected WcmDocumentImpl doc = null;
	
	/**
	 * Characters that checkInvalidChars rejects in file names.
	 */
	protected static final String invalidChars = "/:*?\"<>\\|";
	
	/**
	 * Sets AuthoringDataProvider for ET XML retrieval
	 * 
	 * Use this method to enable doLoadFromId() functionality without
	 * passing in Authoring Data Provider argument
	 * 
	 * @param dp AuthoringDataProvider
	 */
	public void setAuthoringDataProvider(WcmAuthoringDataProvider dp)
	{
		adp = dp;
	}

	/**
	 * Returns Entry Template Document Object
	 * @return Document (XML DOM)
	 */
	public Document getDocumentElement() throws Exception
	{
		if (doc == null)
			return null;
		
		// remove "choices" list before sending or writing ET out.
		removeChoicesList(); 
		
		return doc.getThis();
	}
	
	/**
	 * Loads Entry Template Document Object from TransportInputStream
	 * @param tis
	 */
     public void doLoadFromStream(TransportInputStream tis) throws Exception
	{    
		// Replaces any previously loaded document.
		BaseTemplate.checkParam(tis);
	
		// create a DOM representation of the Entry Template (XML)
		doc = new WcmDocumentImpl(
				WcmXMLUtil.getDocumentFromInputStream(tis));
	}
     
	/**
	 * Get contents of this Entry Template as TransportInputStream.
	 * 
	 * @param filename TransportInputStream
	 */
	public TransportInputStream getContents(String filename) throws Exception
	{
		// Null when nothing has been loaded or built.
		TransportInputStream tis = null;
		
		if (doc == null)
			return tis;

		// remove "choices" list before sending or writing ET out.
		removeChoicesList(); 
		
		// Serialized as UTF-8 bytes held in memory, so later edits to doc do not change the
		// returned stream.
		ByteArrayInputStream byteis = new ByteArrayInputStream(
				WcmXMLUtil.saveToString(doc.getThis()).getBytes("UTF-8"));
		BufferedInputStream bis = new BufferedInputStream(byteis);
		tis = new TransportInputStream(bis);
		tis.setFilename(filename);
        
		return tis;
	}
    /**
     * Get contents of this Entry Template as TransportInputStream
     * with default filename "entrytemplate.xml".
     */
    public TransportInputStream getContents() throws Exception
    {
    	return getContents("entrytemplate.xml");
    }


	/**
	 * Writes the this Entry Template XML contents
	 * (as Document) to a File
	 * 
	 * @param pathname - pathname of the file
	 */
	public void writeToFile(String pathname) throws Exception
	{
		BaseTemplate.checkParam(pathname);
    	// The file is created or truncated before the document is serialized.
    	File  file = new File(pathname);
        FileOutputStream fos = new FileOutputStream(file);

		// remove "choices" list before sending or writing ET out.
		removeChoicesList(); 
		
        fos.write(WcmXMLUtil.saveToString(doc.getThis()).getBytes("UTF-8"));
        fos.flush();
        fos.close();
    }

    /**
     * Loading XMLContentsStream into this class using a Entry Template Id.
     * @param objectStoreName - Name of site to which this object belongs.
     * @param id - Entry Template Id
     */
    public void doLoadFromId(String objectStoreName, String id) throws Exception
    {
		// adp must be set through setAuthoringDataProvider first; checkParam rejects null and
		// empty strings.
		BaseTemplate.checkParam(adp);
		BaseTemplate.checkParam(objectStoreName);
		BaseTemplate.checkParam(id);

		// Content rights are checked before any download, with the numeric arguments passed to the
		// provider as given. Without the right a WcmException is thrown and doc is left as it was.
		boolean canViewContent = adp.getSecurityRight(objectStoreName, id,
				BaseObject.TYPE_DOCUMENT, 131201L, null);
		if( !canViewContent)
		{
			throw new WcmException("toolkit.BaseTemplate.viewContentAccess","User does not have permission to view the Entry Template contents");
		}

		// A null stream leaves any previously loaded document in place.
		TransportInputStream tis = adp.doDownloadDocument(objectStoreName, id);
    	if (tis != null)
    	{
			// create a DOM representation of the Entry Template (XML)
			doc = new WcmDocumentImpl(
							WcmXMLUtil.getDocumentFromInputStream(tis));
			
			// set the correct object store of the entry template 
			Hashtable ht = adp.getPropertyValue(objectStoreName, id, BaseObject.TYPE_DOCUMENT, 
 					new String[]{"TargetObjectStoreName"});

			if((ht != null) && (ht.size() > 0))
			{
				String propertyObjectStoreName = (String)ht.get( "TargetObjectStoreName" );
				String contentObjectStoreName = getObjectStoreName();
				if(!propertyObjectStoreName.equalsIgnoreCase(contentObjectStoreName))
				{
					this.setObjectStore( propertyObjectStoreName, propertyObjectStoreName );
				}
			}
    	}
    }

    /**
     * Gets Entry Template Object Store XML Node
     * @return Node
     */
    public Node getObjectStore() throws Exception
    {
		if (doc == null)
			return null;
		
		return doc.getElement(XPATH_OBJECTSTORE);
    }

    /**
     * Gets Entry Template Object Store Name
     * @return String
     */
    public String getObjectStoreName() throws Exception
    {
		if (doc == null)
			return null;
		
		Node objectStoreName = XMLNodeUtil.getSelectNode(
				doc.getThis().getDocumentElement(), "objectstore/name" );
		return XMLNodeUtil.getNodeText(objectStoreName);
    }

    /**
     * Sets Object Store, using specified name and ID
     * @param id - Object Store Id
     * @param name - Object Store Name
     */
	public void setObjectStore(String id, String name) throws Exception
	{
		// getEntryTemplate creates the document if needed, so doc is non-null below.
		Element entryTemplate = getEntryTemplate();
		
		Element objectStore = doc.getElement(XPATH_OBJECTSTORE);
		if (objectStore == null)
		{
			objectStore = doc.createChildElement(entryTemplate, "objectstore");
			doc.createChildElement(objectStore, "id", id);
			doc.createChildElement(objectStore, ELEM_NAME, name);
		}
		else
		{
			// replaceValue updates only elements that exist; an objectstore lacking id or name
			// stays without it.
			replaceValue(XPATH_OBJECTSTORE + "/wcm:id", id);
			replaceValue(XPATH_OBJECTSTORE + "/wcm:name", name);
		}
	}
	
    /**
     * Get Object type Name
     * @return String
     */
	public String getTypeName() throws Exception
	{
		if (doc == null)
		{
			return null;
		}
		// Text of the root's direct type child.
		String typeName = XMLNodeUtil.getChildNodeText(doc.getThis().getDocumentElement(), ELEM_TYPE);

		return typeName;
	}
	
    /**
     * Get Object type Name
     * @return String
     */
    protected String getObjectTypeName() throws Exception
    {
		return getTypeName();
    }
	
    /**
     * Get Object Type XML Node
     * @return Node
     */
	public Node getType() throws Exception
	{
		if (doc == null)
		{
			return null;
		}
		return doc.getElement(XPATH_TYPE);
	}

	/**
	 * Set Object Type XML Node
	 * The following values are valid:
	 * <P>document
	 * <P>folder
	 * <P>customobject
	 */
	
	public void setType(String type) throws Exception
	{
		// Creates the document if needed; the type text is not checked against the TYPE_
		// constants.
		Element entryTemplate = getEntryTemplate();
		
		Element currentType = doc.getElement(XPATH_TYPE);
		if (currentType == null)
		{
			doc.createChildElement(entryTemplate, ELEM_TYPE, type);
		}
		else
		{
			WcmXMLUtil.setElementText(currentType, type);
		}
	}

    /**
     * Get Entry Template type XML Node
     * @return Node
     */
	public Node getTemplateType() throws Exception
	{
		if (doc == null)
			return null;
		
		return doc.getElement(XPATH_TEMPLATETYPE);
	}

	/**
	 * Set Entry Template Type XML Node
	 */
	
	protected void setTemplateType(String type) throws Exception
	{
		Element entryTemplate = getEntryTemplate();
		Element currentType = doc.getElement(XPATH_TEMPLATETYPE);
		if (currentType == null)
		{
			doc.createChildElement(entryTemplate, ELEM_TEMPLATETYPE, type);
		}
		else
		{
			WcmXMLUtil.setElementText(currentType, type);
		}
	}

    /**
     * Get Entry Template Class Description XML Node
     * @return Node
     */
    public Node getClassDesc() throws Exception
    {
		if (doc == null)
			return null;
			
		return doc.getElement(XPATH_CLASSDESC);
    }

    /**
     * Get Entry Template Class Description Id
     * @return String
     */
	 public String getClassDescId() throws Exception
	 {
	 	 if (doc == null)
		 return null;
		 
		 Node id = XMLNodeUtil.getSelectNode(doc.getThis().getDocumentElement(),
		 		"classdesc/id");
		 return XMLNodeUtil.getNodeText(id);
	 }
	 
    /**
     * Get Entry Template Class Description Name
     * @return String
     */
	 public String getClassDescName() throws Exception
	 {
	 	 if (doc == null)
		 return null;
		 
		 Node name = XMLNodeUtil.getSelectNode(doc.getThis().getDocumentElement(),
		 		"classdesc/name");
		 return XMLNodeUtil.getNodeText(name);
	 }
	 
    /**
     * Set Entry Template Class Description
     * @param id Id
     * @param name Name
     */
	public void setClassDesc(String id, String name) throws Exception
	{
		 
		Element entryTemplate = getEntryTemplate();
		Element classDesc = doc.getElement(XPATH_CLASSDESC);

		if (classDesc == null)
		{
			classDesc = doc.createChildElement(entryTemplate,"classdesc");
			doc.createChildElement(classDesc, "id", id);
			doc.createChildElement(classDesc, ELEM_NAME, name);
		}
		else
		{
			// As with the object store, a missing id or name under an existing classdesc is not
			// added.
			replaceValue(XPATH_CLASSDESC + "/wcm:id", id);
			replaceValue(XPATH_CLASSDESC + "/wcm:name", name);
		}
	}
	
    /**
     * Get Entry Template Folder XML Node
     * @return Node
     */
	public Node getFolder() throws Exception
	{
		if (doc == null)
			return null;
			
		return doc.getElement(XPATH_FOLDER);
	}

    /**
     * Get Entry Template Folder ID
     * @return String
     */
	public String getFolderId() throws Exception
	{
		if (doc == null)
		return null;

		Node id = XMLNodeUtil.getSelectNode(doc.getThis().getDocumentElement(),
				"folder/id");
		return XMLNodeUtil.getNodeText(id);
	}

	/**
	 * Set Entry Template Folder ID
	 * @param id Folder ID
	 */
	public void setFolder(String id) throws Exception
	{
		Element entryTemplate = getEntryTemplate();
		Element folder = doc.getElement(XPATH_FOLDER);
		if (folder == null)
		{
			folder = doc.createChildElement(entryTemplate,"folder");
			doc.createChildElement(folder, "id", id);
		}
		else
		{
			replaceValue(XPATH_FOLDER + "/wcm:id", id);
		}
	}
	
    /**
     * Get Entry Template Properties Description XML NodeList
     * @return NodeList
    */
	public NodeList getPropDescs() throws Exception
	{
		if (doc == null)
		return null;

		return doc.getNodeList(XPATH_PROPDESCS + "/wcm:propdesc");
	}

    /**
     * Get Entry Template Properties Description XML NodeList
     * @return ArrayList
     */
	public ArrayList getPropDescsList() throws Exception
	{
		if (doc == null)
			return null;
		
		ArrayList list;
		// A missing propdescs element gives an empty list; null is returned only when there is no
		// document.
		Node propDescs = XMLNodeUtil.getChildNode(doc.getThis().getDocumentElement(), "propdescs");
		if (propDescs != null)
			list = XMLNodeUtil.getChildList(propDescs, "propdesc");
		else
			list = new ArrayList();
		
		return list;
	}

    /**
     * Get Entry Template Properties Description XML NodeList with Normalized DOM Node
     * @return Document
     */
	public Document getPropDescsNormalized() throws Exception {
		// Normalized DOM Node
		WcmDocumentImpl docImpl = new WcmDocumentImpl(getNormalizedDOM());
		// The layout objectset/objectstore/classdesc/propdescs matches what
		// getPropertiesNormalized reads from propDescsCE.
		Element objectSet = docImpl.getElement("/wcm:response/wcm:objectset");
 
		// Object store part
		Element objectStore = docImpl.createChildElement(objectSet, "objectstore"); 
		Element classDesc = docImpl.createChildElement(objectStore, "classdesc"); 
 
		// propdescs part
		if (doc != null) {
			Element propDescs = doc.getElement(XPATH_PROPDESCS);
			if (propDescs != null) {
				// The deep import copies the propdescs, so edits to the result do not touch this
				// template.
				Node clonedPropDescs = docImpl.getThis().importNode(propDescs, true);
				classDesc.appendChild(clonedPropDescs);
			}
		}
		return docImpl.getThis();
	}

	/**
	 * Add or update Properties Description from
	 * given NodeList
	 * <p>if the propdesc has not defined in this entry template, the new one will be added into this template.
	 * if it is defined already, it is going to update the propdesc.
	 * 
	 * @param newPropDescs NodeList
	 */
	public void setPropDescs(NodeList newPropDescs) throws Exception
	{
		// Each node is merged by symname through setPropDesc; an empty list changes nothing.
		BaseTemplate.checkParam(newPropDescs);
		
		for (int i = 0; i < newPropDescs.getLength(); i++)
		{
			setPropDesc(newPropDescs.item(i));
		}
	}
	
	/**
	 * Get Entry Template property description XML node by using a property name.
	 * return null, if there is no property description found. 
	 * @param name Property name
	 * @return Node
	 */
	public Node getPropDesc(String name) throws Exception
	{
		if (doc == null)
			return null;

		BaseTemplate.checkParam(name);		
		ArrayList propDescsList = XMLNodeUtil.getSelectNodeList(
				doc.getThis().getDocumentElement(), "propdescs/propdesc");
		return XMLNodeUtil.getChildNodeWithValue(propDescsList,	"symname", name);
	}

	/**
	 * Add or update Properties Description from
	 * given Node
	 *
	 * @param propDesc propdesc Node
	 */
	public void setPropDesc(Node propDesc) throws Exception
	{
		BaseTemplate.checkParam(propDesc);
		Element entryTemplate = getEntryTemplate();
		Element propDescs = doc.getElement(XPATH_PROPDESCS);
		if(propDescs == null)
			propDescs = doc.createChildElement(entryTemplate,"propdescs");
		String name = WcmXMLUtil.getChildElementText((Element)propDesc, "symname");
		// A propdesc without symname is ignored, although an empty propdescs element may already
		// have been created above.
		if(name != null)
		{
			// Matching is by symname. The incoming node is imported as a copy into doc, so it may
			// come from another document and is not itself attached.
			Element oldPropdesc = doc.getElement(XPATH_PROPDESCS + "/wcm:propdesc"
					+ "[wcm:symname=" + xpathLiteral(name) + "]");
			if(oldPropdesc == null)
				propDescs.appendChild(doc.getThis().importNode(propDesc, true));
			else
				propDescs.replaceChild(doc.getThis().importNode(propDesc, true), oldPropdesc);
		}
	}

	/**
	 * Set Entry Template Property Description XML node with property value(s).
	 * <P>It uses internal property description information for setting its value.
	 * It also accept multiple values, however, it will set only first single value, if 
	 * the property is not multi-valued. 
	 * @param name Property name
	 * @param values String Array (Property values)
	 */
	public void setPropDescValue(String name, String[] values)
		throws Exception
	{
		// Throws ItemNotFound when no propdesc has this symname; apart from propdescs, nothing is
		// created.
		BaseTemplate.checkParam(name);
		Element entryTemplate = getEntryTemplate();
		Element propDescs = doc.getElement(XPATH_PROPDESCS);
		if(propDescs == null)
			propDescs = doc.createChildElement(entryTemplate,"propdescs");
		Element propdesc = doc.getElement(XPATH_PROPDESCS + "/wcm:propdesc"
				+ "[wcm:symname=" + xpathLiteral(name) + "]");

		if(propdesc == null)
			throw new WcmException("toolkit.BaseTemplate.ItemNotFound", "Item not found[{0}]", name);

		String cardinal = WcmXMLUtil.getChildElementText(propdesc, "cardinality");
		Element propdef = WcmXMLUtil.getChildElement(propdesc,"propdef");
        if(propdef == null)
        	propdef = doc.createChildElement(propdesc,"propdef");
        // Non-zero cardinality means multi-valued: propdef is cleared and rebuilt as values/value,
        // skipping null entries. Example: {"a", null, "b"} gives two value elements. A null array
        // leaves propdef empty, and a non-numeric cardinality throws NumberFormatException.
        if(cardinal != null && (Integer.parseInt(cardinal) != 0))
        {
        		WcmXMLUtil.removeAllChildren(propdef);
        		
        		if(values != null)
        		{
            		Element evalues = doc.createChildElement(propdef, "values");
                    for(int i = 0; i < values.length; i++)
                   	{
                   		if(values[i] != null)
                   		{
                    		Element value = doc.createChildElement(evalues,ELEM_VALUE);
                    		Node text = doc.getThis().createTextNode(values[i]);
                    		value.appendChild(text);
                    		evalues.appendChild(value);
                   		}
                   	}
        		}
        }
        else
        {
			// if a certain value already exists retrieve it and replace it
        	// with the specified value;
	    	if (propdef.getFirstChild() != null)
			{
				// Single-valued: only values[0] is used, so a non-null array must have at least
				// one element.
				if (values != null && values[0] != null)
				{
					WcmXMLUtil.setElementText(propdef, values[0]);
				}
				else
				{
					WcmXMLUtil.removeAllChildren(propdef);
				}
			}
			else if(values != null && values[0] != null)
				{
	    		Node text = doc.getThis().createTextNode(values[0]);
	    		propdef.appendChild(text);
				}
        }
	}

	/**
	 * Set Entry Template Property Description XML node with property value(s)
	 * and mark the property description as locally set.
	 * 
	 * It also accept multiple values, however, it will set only first single value, if 
	 * the property is not multi-valued. 
	 * @param propDesc Property description node
	 * @param values String Array (Property values)
	 */
	public void setPropDescValue(Node propDesc, String[] values)
		throws Exception
	{
		// propDesc must belong to doc, since new children are created through doc. Unlike the name
		// overload, this does not create a document.
		BaseTemplate.checkParam(propDesc);

		Node propdef = XMLNodeUtil.getChildNode(propDesc, "propdef");
        if(propdef == null)
        	propdef = doc.createChildElement((Element)propDesc,"propdef");
        
		String cardinal = XMLNodeUtil.getChildNodeText(propDesc, "cardinality");
        if(cardinal != null && (Integer.parseInt(cardinal) != 0))
        {
        	WcmXMLUtil.removeAllChildren(propdef);
        	
        		if(values != null)
        		{
            		Element evalues = doc.createChildElement((Element)propdef, "values");
                    for(int i = 0; i < values.length; i++)
                   	{
                   		if(values[i] != null)
                   		{
                    		Element value = doc.createChildElement(evalues,ELEM_VALUE);
                    		Node text = doc.getThis().createTextNode(values[i]);
                    		value.appendChild(text);
                    		evalues.appendChild(value);
                   		}
                   	}
        		}
        }
        else
        {
			// if a certain value already exists retrieve it and replace it
        	// with the specified value;
	    	if (propdef.getFirstChild() != null)
			{
				if (values != null && values[0] != null)
					XMLNodeUtil.setNodeText(propdef, values[0]);
				else
			    	WcmXMLUtil.removeAllChildren(propdef);
			}
			else if(values != null && values[0] != null)
				{
	    		Node text = doc.getThis().createTextNode(values[0]);
	    		propdef.appendChild(text);
				}
        }
        
        // Unlike the name overload, this also marks the propdesc as locally set.
        Node stateNode = XMLNodeUtil.getChildNode(propDesc, "state");
        if (stateNode != null)
        {
        	XMLNodeUtil.setNodeText(stateNode, "1"); // 1: local setting
        }
        else
        {
        	doc.createChildElement((Element)propDesc, "state", "1");
        }
	}

    /**
     * Set Entry Template Property XML node data
     * @param name Name
     * @param value Property value
     * @param required is required
     * @param editable is editable
     * @param hidden is hidden
    */
	public void setPropDescData(String name, String value, boolean required, boolean editable, boolean hidden)
		throws Exception
	{
		// Only updates an existing propdesc; with no match nothing changes apart from creating
		// propdescs. An empty value is rejected.
		BaseTemplate.checkParam(name);
		BaseTemplate.checkParam(value);
		
		Element entryTemplate = getEntryTemplate();
		Node propDescs = XMLNodeUtil.getChildNode(doc.getThis().getDocumentElement(), "propdescs");
		if (propDescs == null)
		{
			propDescs = doc.createChildElement(entryTemplate,"propdescs");
		}

		Node propDesc = getPropDesc(name);
		if (propDesc != null)
		{
			replaceValue(XPATH_PROPDESCS + "/wcm:propdesc"
					+ "[wcm:symname=" + xpathLiteral(name) + "]"
					+ "/wcm:propdef", value);
			replaceValue(XPATH_PROPDESCS + "/wcm:propdesc"
					+ "[wcm:symname=" + xpathLiteral(name) + "]"
					+ "/wcm:isvalreq", (required)?"1":"0");
			// editable maps inversely: true writes isreadonly 0.
			replaceValue(XPATH_PROPDESCS + "/wcm:propdesc"
					+ "[wcm:symname=" + xpathLiteral(name) + "]"
					+ "/wcm:isreadonly", (editable)?"0":"1");
			replaceValue(XPATH_PROPDESCS + "/wcm:propdesc"
					+ "[wcm:symname=" + xpathLiteral(name) + "]"
					+ "/wcm:ishidden", (hidden)?"1":"0");
		}
	}

	public void setPropDescData(String symName, String value, String dataType, String objectType, String nameValue, boolean required, boolean editable, boolean hidden)
		throws Exception
	{
		BaseTemplate.checkParam(symName);
		BaseTemplate.checkParam(value);
		
		Element entryTemplate = getEntryTemplate();
		Node propDescs = XMLNodeUtil.getChildNode(doc.getThis().getDocumentElement(), "propdescs");
		if (propDescs == null)
		{
			propDescs = doc.createChildElement(entryTemplate,"propdescs");
		}

		Node propDesc = getPropDesc(symName);
		if (propDesc != null)
		{
			Node propDef = XMLNodeUtil.getChildNode(propDesc, "propdef");
			if (propDef != null) {
				// Datatype "7" stores the value as propdef/id, with an optional namevalue beside
				// it and objecttype on the propdesc itself. This is the same layout
				// addPropDescData writes.
				if (dataType!=null && dataType.equals("7")) {
				// Set Object Stuff here
					Node id = XMLNodeUtil.getChildNode(propDef, "id");
					if (id != null) {
						XMLNodeUtil.setNodeText(id, value);
					}
					else
						doc.createChildElement((Element)propDef, "id", value);
					
					if (nameValue != null) {
						Node nodeNameValue = XMLNodeUtil.getChildNode(propDef, "namevalue");
						if (nodeNameValue != null) {
							XMLNodeUtil.setNodeText(nodeNameValue, nameValue);
						}
						else
							doc.createChildElement((Element)propDef, "namevalue", nameValue);
					}
					if (objectType != null) {
						Node nodeObjectType = XMLNodeUtil.getChildNode(propDesc, "objecttype");
						if (nodeObjectType != null) {
							XMLNodeUtil.setNodeText(nodeObjectType, objectType);
						}
						else
							doc.createChildElement((Element)propDesc, "objecttype", objectType);
					}
				} else {
					XMLNodeUtil.setNodeText(propDef, value);
				}
			}
			// The flags are written only through existing isvalreq, isreadonly and ishidden
			// children.
			Node node = XMLNodeUtil.getChildNode(propDesc, "isvalreq");
			XMLNodeUtil.setNodeText(node, (required)?"1":"0");

			node = XMLNodeUtil.getChildNode(propDesc, "isreadonly");
			XMLNodeUtil.setNodeText(node, (editable)?"0":"1");

			node = XMLNodeUtil.getChildNode(propDesc, "ishidden");
			XMLNodeUtil.setNodeText(node, (hidden)?"1":"0");
		}
	}
	
    /**
     * Add a new Entry Template Property XML node data
     * @param symName Symbolic name
     * @param dispName Display name
     * @param dataType Data Type
     * @param value Property value
     * @param required is required
     * @param editable is editable
     * @param hidden is hidden
    */
	public void addPropDescData(String symName, String dispName, String dataType, String objectType, String nameValue, String value, boolean required, boolean editable, boolean hidden)
		throws Exception
	{
		// fails if a propdesc with this symbolic name already exists
		addPropDescData(symName, dispName, dataType, objectType, nameValue, value, required, editable, hidden, false);
	}
	
	/**
	 * Add a new Entry Template Property XML node data
	 * @param symName Symbolic name
	 * @param dispName Display name
	 * @param dataType Data Type
	 * @param value Property value
	 * @param required is required
	 * @param editable is editable
	 * @param hidden is hidden
	 * @param overrideIfFound if true overrides
	*/
	public void addPropDescData(String symName, String dispName, String dataType, String objectType, String nameValue, String value, boolean required, boolean editable, boolean hidden, boolean overrideIfFound)
		throws Exception
	{
		// dataType and value must be non-empty; dispName, objectType and nameValue are not
		// checked.
		BaseTemplate.checkParam(symName);
		BaseTemplate.checkParam(dataType);
		BaseTemplate.checkParam(value);
		Element entryTemplate = getEntryTemplate();
		Node propDescs = XMLNodeUtil.getChildNode(doc.getThis().getDocumentElement(), "propdescs");
		if (propDescs == null)
		{
			propDescs = doc.createChildElement(entryTemplate,"propdescs");
		}
		Node propDesc = getPropDesc(symName);
		if (propDesc != null) {
			if (!overrideIfFound) {
				throw new WcmException("toolkit.BaseTemplate.ItemExists","Item already exists [{0}]",symName);
			}
			// Overriding updates through setPropDescData, then marks the propdesc as locally set.
			setPropDescData(symName,value,dataType,objectType,nameValue,required,editable,hidden);
			
			Node stateNode = XMLNodeUtil.getChildNode(propDesc, "state");
	        if (stateNode != null)
	        {
	        	XMLNodeUtil.setNodeText(stateNode, "1"); // 1: local setting
	        }
	        else
	        {
	        	doc.createChildElement((Element)propDesc, "state", "1");
	        }
	    } else {
  		    // A new propdesc gets no cardinality element, so readers here treat it as
  		    // single-valued. Its state is 1 from the start.
  		    Element newPropDesc = doc.createChildElement((Element)propDescs,"propdesc");
 			doc.createChildElement(newPropDesc, "symname", symName);
			doc.createChildElement(newPropDesc, ELEM_NAME, dispName);
			doc.createChildElement(newPropDesc, "datatype", dataType);
			// objecttype goes on the propdesc; id and namevalue go under propdef.
			if (dataType.equals("7")) {
				Element propDef = doc.createChildElement(newPropDesc, "propdef");
				doc.createChildElement(propDef, "id", value);
				if (objectType!=null)
					doc.createChildElement(newPropDesc, "objecttype", objectType);
				if (nameValue!=null)
					doc.createChildElement(propDef, "namevalue", nameValue);
			} else {
				doc.createChildElement(newPropDesc, "propdef", value);
			}
			doc.createChildElement(newPropDesc, "isvalreq", (required)?"1":"0");
			doc.createChildElement(newPropDesc, "isreadonly", (editable)?"0":"1");
			doc.createChildElement(newPropDesc, "ishidden", (hidden)?"1":"0");
			doc.createChildElement(newPropDesc, "state", "1");
		}
	}
	
    /**
     * Get Entry Template Property XML data
     * @param propDescsNodeList Properties Description XML NodeList
     * @param condensed boolean
     * @return Document
     */
	public Document getPropertiesNormalized(NodeList propDescsNodeList, boolean condensed)
		throws Exception
	{
    	return getPropertiesNormalized(propDescsNodeList, getObjectTypeName(), condensed);
	}
	
    /**
     * Get Entry Template Property XML data
     * @param propDescsNodeList Properties Description XML NodeList
     * @param propertiesCE Property XML Document
     * @param condensed boolean
     * @return Document
     */
	public Document getPropertiesNormalized(NodeList propDescsNodeList, Document propertiesCE,
			boolean condensed)
		throws Exception
		{
	    	// propertiesCE is passed as the third argument; propDescsCE stays null.
	    	return getPropertiesNormalized(propDescsNodeList, null, propertiesCE, getObjectTypeName(), condensed);
		}
	
    /**
     * Get Entry Template Property XML data
     * @param propDescsNodeList Properties Description XML NodeList
     * @param typeName Object type name
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	protected Document getPropertiesNormalized(NodeList propDescsNodeList, String typeName,
			boolean condensed)
		throws Exception
	{
		return getPropertiesNormalized(propDescsNodeList, null, null, typeName, condensed);
	}

    /**
     * Get Entry Template Property XML data
     * @param propDescsNodeList Properties Description XML NodeList
     * @param typeName Object type name
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	protected Document getPropertiesNormalized(NodeList propDescsNodeList, Document propDescsCE,
			String typeName, boolean condensed)
		throws Exception
	{
		return getPropertiesNormalized(propDescsNodeList, propDescsCE, null, typeName, condensed);
	}

    /**
     * Get Entry Template Property XML data
     * @param propDescsNodeList Properties Description XML NodeList
     * @param typeName Object type name
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	private Document getPropertiesNormalized(NodeList propDescsNodeList, Document propDescsCE,
			Document propertiesCE, String typeName, boolean condensed)
		throws Exception
	{
		// propertiesCE is optional; without it, or without a properties element in it, every
		// property is built from its propdesc.
		ArrayList cePropertyNodeList = null;
		String etClassId = null;
		String ceClassId = null;
		if(propertiesCE != null)
		{
			NodeList propertiesNodeList = propertiesCE.getElementsByTagName(ELEM_PROPERTIES);
			if(propertiesNodeList.getLength() != 0)
			{
				Node propertiesNode = propertiesNodeList.item(0);
				// Class ids are read only when the CE document has at least one property.
				cePropertyNodeList = XMLNodeUtil.getSelectNodeList(propertiesNode, "/" + ELEM_PROPERTY);
				if(cePropertyNodeList.size() > 0)
				{
					etClassId = this.getClassDescId();
				    Node classIdNode = XMLNodeUtil.getSelectNode(propertiesNode.getParentNode(), "/classdesc/id");
				    if(classIdNode != null)
				        ceClassId = XMLNodeUtil.getNodeText(classIdNode);
				    else
				    	ceClassId = etClassId;
				}
			}
		}
		ArrayList cePropDescsList = null;
		if(propDescsCE != null)
		{
			// propDescsCE uses the layout produced by getPropDescsNormalized: a response root with
			// objectset/objectstore/classdesc/propdescs/propdesc.
			cePropDescsList = XMLNodeUtil.getSelectNodeList(propDescsCE.getDocumentElement(), "objectset/objectstore/classdesc/propdescs/propdesc");
		}
		
		// Output layout: response/objectset with count 1, then an element named typeName holding
		// classdesc (id, name, allowinst 1, selectable 1), objectstore (name) and properties.
		WcmXMLProperties properties = WcmXMLProperties.getXMLProperties( getNormalizedDOM() );
		Element objectSet = properties.getElement( "/wcm:response/wcm:objectset" );
        
		// There is no null check on typeName on this path, unlike the public List overload.
		Element type = properties.createChildElement(objectSet, typeName);
         
		Element classDesc = properties.createChildElement( type, "classdesc" );
		properties.createChildElement(classDesc, "id", getClassDescId());
		properties.createChildElement(classDesc, ELEM_NAME, getClassDescName());
		properties.createChildElement(classDesc, "allowinst", "1" );
		properties.createChildElement(classDesc, "selectable", "1" );
        
		Element objectStore = properties.createChildElement( type, "objectstore" );
		properties.createChildElement(objectStore, ELEM_NAME, getObjectStoreName());
        
		Element property = null;
        
        // create properties root node
        properties.createChildElement(type, ELEM_PROPERTIES);
        Node cePropertyNode = null;
		Node etPropertiesNode = null;
		boolean validChoiceItem = true;
		boolean addNew = true;

        // walk through list of all propdescs
        for (int i = 0; i < propDescsNodeList.getLength(); i++)
        {
        	Node propDesc = propDescsNodeList.item(i);
    		String symName = WcmXMLUtil.getChildElementText((Element)propDesc, "symname");
			String cardinal = WcmXMLUtil.getChildElementText((Element)propDesc, "cardinality");
			cePropertyNode = XMLNodeUtil.getChildNodeWithValue(
    							cePropertyNodeList, "symname", symName);
			// A CE property with the same symname takes precedence over the template default, but
			// only when it holds a value; otherwise the property is built from the propdesc
			// further down.
			if(cePropertyNode != null)
			{
				Node ceTempPropertyNode = cePropertyNode;
				if(isValueSet(cePropertyNode))
				{
					Node choicesNode = XMLNodeUtil.getChildNode(propDesc, "choices");
					// Filtering works on a deep clone, so the caller's propertiesCE document keeps
					// all its values.
					if(choicesNode != null)
					{
						// remove the value that does not match with choices
						ceTempPropertyNode = cePropertyNode.cloneNode(true);
						// Non-zero cardinality means a values list. Each non-empty value missing
						// from choices is removed, and empty ones are kept. Example: values A and
						// X against choices A and B keep only A. A non-numeric cardinality makes
						// parseInt throw NumberFormatException.
						if (cardinal != null && (Integer.parseInt(cardinal) != 0)) 
						{
	            			Node valuesNode = XMLNodeUtil.getChildNode(ceTempPropertyNode, "values");
			    			ArrayList valueNodeList = XMLNodeUtil.getSelectNodeList(valuesNode, "/" + ELEM_VALUE);
			    			// valueNodeList is an ArrayList, not a live NodeList, so removing DOM
			    			// children inside the loop does not shift the indices.
			    			for(int j = 0; j < valueNodeList.size(); j++)
			    			{
			    				Node valueNode = (Node)valueNodeList.get(j);
			    				String propertyValue = XMLNodeUtil.getNodeText(valueNode);
			    				if(propertyValue != null && propertyValue.length() > 0)
		    					{
			    	            	String xpath = ".//wcm:choice[wcm:value=" + xpathLiteral(propertyValue) + "]";
									Node choiceNode = XPathUtil.selectSingleNode(choicesNode, xpath, XPathUtil.WCM_NS);
									if(choiceNode == null)
				    				{
			    						valuesNode.removeChild(valueNode);
			    						validChoiceItem = false;
				    				}
		    					}
			    			}
						}
						else
						{
							// Single-valued: the one value element is dropped when no choice
							// matches it.
							Node valueNode = XMLNodeUtil.getChildNode(ceTempPropertyNode, ELEM_VALUE);
		    				String propertyValue = XMLNodeUtil.getNodeText(valueNode);
		    				String xpath = ".//wcm:choice[wcm:value=" + xpathLiteral(propertyValue) + "]";
			    			Node choiceNode = XPathUtil.selectSingleNode(choicesNode, xpath, XPathUtil.WCM_NS);
		    				if(choiceNode == null)
		    				{
		    					ceTempPropertyNode.removeChild(valueNode);
			    				validChoiceItem = false;
		    				}
						}
					}
					// importNode makes a copy owned by the output document; the CE node belongs to
					// another document and cannot be appended directly.
					ceTempPropertyNode = properties.getThis().importNode(ceTempPropertyNode, true);
					property = (Element) ceTempPropertyNode;
					
					// When the CE data comes from a different class than the template, its
					// accessmask is dropped. If the CE document has no classdesc/id, ceClassId
					// equals etClassId and the mask is kept.
					if(ceClassId != null && !ceClassId.equals(etClassId))
					{
						Node ceMaskNode = XMLNodeUtil.getChildNode(ceTempPropertyNode, "accessmask");
						if(ceMaskNode != null)
							ceTempPropertyNode.removeChild(ceMaskNode);
					}
					
					if(etPropertiesNode == null)
						etPropertiesNode = properties.getPropertiesElement();
					
					etPropertiesNode.appendChild(ceTempPropertyNode);
					// state 1 marks the property as locally changed because choice filtering
					// discarded a value.
					if(!validChoiceItem)
						properties.createChildElement((Element)ceTempPropertyNode, "state", "1");
						
					// Skips building this property from the propdesc; validChoiceItem is reset for
					// the next propdesc.
					addNew = false;
					validChoiceItem = true;
				}
			}

			if(addNew)
			{
	           	String id = WcmXMLUtil.getChildElementText((Element)propDesc, "id");
				String dataType = WcmXMLUtil.getChildElementText((Element)propDesc, "datatype");
				String value = WcmXMLUtil.getChildElementText((Element)propDesc, "propdef");
				// if property is multivalue, copy the values
				// under the propdef
				if (cardinal != null && (Integer.parseInt(cardinal) != 0)) 
				{
					// the values element replaces the single value element
					property = properties.createPropertyElement(id, value, symName, dataType, false);

					Element oldValue = WcmXMLUtil.getChildElement(property, ELEM_VALUE);
					if (oldValue != null)
						property.removeChild(oldValue);
					
					Element propDef = WcmXMLUtil.getChildElement((Element)propDesc, "propdef");
					Element newValues = WcmXMLUtil.getChildElement( propDef, "values" );
					// With no propdef/values, a multi-valued property ends up with no value and no
					// state.
					if (newValues != null)
					{
						// create state element if it is missing
						Element stateElement = WcmXMLUtil.getChildElement(property, "state");
						if(stateElement == null)
							properties.createChildElement(property, "state", "1");
							
						Node importedNode = properties.getThis().importNode(newValues, true);
						property.appendChild(importedNode);
					}
				}
				else if ( dataType!=null && dataType.equals("7")) 
				{
					Element propDef = WcmXMLUtil.getChildElement((Element)propDesc, "propdef");
					String objectType = WcmXMLUtil.getChildElementText((Element)propDesc, "objecttype");
					String objectId = WcmXMLUtil.getChildElementText(propDef, "id");
					String nameValue = WcmXMLUtil.getChildElementText(propDef, "namevalue");
					Element os = WcmXMLUtil.getChildElement(propDef, "objectstore");
					
					// if objectType is not set, default it to 0
					if (objectType==null || objectType.length()==0) {
						objectType = "0";
					}
					
					// An objecttype that is not an integer makes parseInt throw.
					property = properties.createPropertyElement(id, objectId, nameValue, Integer.parseInt(objectType), symName, dataType, false);
					
					String osName = null;
					// The object element is set only when propdef carries an objectstore;
					// namevalue is decoded with decodeLabel for it.
					if ( os!=null ) {
						osName = WcmXMLUtil.getChildElementText(os, ELEM_NAME);
						properties.setObjectElement(symName, objectId, osName, WcmEncodingUtil.decodeLabel( nameValue ), Integer.parseInt(objectType));
					}
				}
				else if( dataType != null && dataType.equals("3") )
				{
					property = properties.createPropertyElement(id, value, symName, dataType, false);
					Element stateElement = WcmXMLUtil.getChildElement(property, "state");
					Node cePropDescNode = XMLNodeUtil.getChildNodeWithValue(
            							cePropDescsList, "symname", symName);
					// When CE propdescs are given, the state follows a comparison with the CE
					// default. A different value (null counts as empty) gives state 1; an equal
					// one removes the state. Otherwise the propdesc's own state decides, and with
					// no propdesc state an existing state is forced to 1.
					if(cePropDescNode != null)
					{
						String defCEValue = XMLNodeUtil.getChildNodeText(cePropDescNode, "propdef");
						if(isDifferent(value, defCEValue))
						{
							if(stateElement != null)
								XMLNodeUtil.setNodeText(stateElement, "1");
							else
								properties.createChildElement(property, "state", "1");
						}
						else
						{
							if(stateElement != null)
								property.removeChild(stateElement);
						}
					}
					else
					{
						Node propDescStateNode = XMLNodeUtil.getChildNode(propDesc, "state");
						if(propDescStateNode != null)
						{
							String stateValue = XMLNodeUtil.getNodeText(propDescStateNode);
							if(stateValue.equals("1"))
							{
								if(stateElement == null)
								{
									propDescStateNode = properties.getThis().importNode(propDescStateNode, true);
									property.appendChild(propDescStateNode);
								}
								else
								{
									XMLNodeUtil.setNodeText(stateElement, "1");
								}
							}
							else
							{
								if(stateElement != null)
									property.removeChild(stateElement);
							}
						}
						else
						{
							if(stateElement != null)
								XMLNodeUtil.setNodeText(stateElement, "1");
						}
					}
				}
		        else
		        {
					property = properties.createPropertyElement(id, value, symName, dataType, false);
					
					Element stateElement = WcmXMLUtil.getChildElement(property, "state");
					Node cePropDescNode = XMLNodeUtil.getChildNodeWithValue(
            							cePropDescsList, "symname", symName);
					// Same rules as the "3" branch, except that an existing state is left
					// unchanged when the value differs, and nothing is forced to 1 when the
					// propdesc has no state.
					if(cePropDescNode != null)
					{
						String defCEValue = XMLNodeUtil.getChildNodeText(cePropDescNode, "propdef");
						if(isDifferent(value, defCEValue))
						{
							if(stateElement == null)
								properties.createChildElement(property, "state", "1");
						}
						else
						{
							if(stateElement != null)
								property.removeChild(stateElement);
						}
					}
					else
					{
						Node propDescStateNode = XMLNodeUtil.getChildNode(propDesc, "state");
						if(propDescStateNode != null)
						{
							String stateValue = XMLNodeUtil.getNodeText(propDescStateNode);
							if(stateValue.equals("1"))
							{
								if(stateElement == null)
								{
									propDescStateNode = properties.getThis().importNode(propDescStateNode, true);
									property.appendChild(propDescStateNode);
								}
							}
							else
							{
								if(stateElement != null)
									property.removeChild(stateElement);
							}
						}
					}
		        }
			}
			
			// note: if condensed, these attributes will not be in properties template XML
			if (!condensed && property != null)
			{
				String value = WcmXMLUtil.getChildElementText((Element)propDesc, "ishidden");
				if (value != null)
					properties.createChildElement(property, "ishidden", value);
				
				value = WcmXMLUtil.getChildElementText((Element)propDesc, "isvalreq");
				if (value != null)
					properties.createChildElement(property, "isvalreq", value);
	            
				value = WcmXMLUtil.getChildElementText((Element)propDesc, "isreadonly");
				if (value != null)
					properties.createChildElement(property, "isreadonly", value);
			}
			// Reset for each propdesc so that one CE match does not suppress the next property.
			addNew = true;
		}
		return properties.getThis();
        
	}

	/**
	 * True when the property's direct value, or else the first value under values, has non-empty
	 * text or, failing that, a non-empty id child. Only the first entry of a values list is
	 * checked, so values "" and "x" count as unset.
	 */
	private static boolean isValueSet(Node propertyNode) throws Exception 
	{
		Node valueNode = XMLNodeUtil.getChildNode(propertyNode, ELEM_VALUE);
		Node valuesNode = null;
		if(valueNode == null)
		{
			valuesNode = XMLNodeUtil.getChildNode(propertyNode, "values");
			if(valuesNode != null)
				valueNode = XMLNodeUtil.getChildNode(valuesNode, ELEM_VALUE);
		}
		
		if(valueNode != null)
		{
			String value = XMLNodeUtil.getNodeText(valueNode);
			if(value == null || value.length() == 0)
				value = XMLNodeUtil.getChildNodeText(valueNode, "id");
			
			if(value != null && value.length() > 0)
				return true;
			else
				return false;

		}
		else
			return false;
	}

	/**
	 * null and empty count as equal: isDifferent(null, "") is false, isDifferent("a", null) is
	 * true.
	 */
	private boolean isDifferent(String value, String ceValue)
	{
		String v1 = (value == null)?"":value;
		String v2 = (ceValue == null)?"":ceValue;
		if(v1.equals(v2))
			return false;
		else
			return true;
	}

	/**
	 * Builds an XPath string literal, since XPath 1.0 has no escape inside quotes. With no single
	 * quote, abc becomes 'abc'. With a single quote but no double quote, it's becomes "it's". With
	 * both, a'b"c becomes concat('a',"'",'b"c'): the text is split at each single quote, and each
	 * quote is put back as a double-quoted piece. A null value becomes the literal 'null' through
	 * String.valueOf.
	 */
	private static String xpathLiteral(String value)
	{
		String s = String.valueOf(value);
		if (s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (s.indexOf('"') < 0)
			return "\"" + s + "\"";
		StringBuffer sb = new StringBuffer("concat(");
		int start = 0;
		int idx;
		while ((idx = s.indexOf('\'', start)) >= 0)
		{
			sb.append('\'').append(s.substring(start, idx)).append("',\"'\",");
			start = idx + 1;
		}
		sb.append('\'').append(s.substring(start)).append("')");
		return sb.toString();
	}

	
    /**
     * Get Entry Template Property XML data in normalized format
     * @return Document
     */
	public Document getPropertiesNormalized()
		throws Exception
	{
		return getPropertiesNormalized(false);
	}

    /**
     * Get Entry Template Property XML data
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	public Document getPropertiesNormalized(boolean condensed)
		throws Exception
	{
		// getPropDescsList returns an ArrayList, so this call resolves to the List overloads, not
		// the NodeList ones.
		return getPropertiesNormalized(this.getPropDescsList(), condensed);
	}
    /**
     * Get Entry Template Property XML data
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	public Document getPropertiesNormalized(boolean condensed, boolean addDefaultState)
		throws Exception
	{
		// propertiesCE is null here, so every property comes from the propdescs.
		return getPropertiesNormalized(this.getPropDescsList(), null, getObjectTypeName(), condensed,addDefaultState);
	}

    /**
     * Get Entry Template Property XML data
     * @param propDescsList Properties Description XML ArrayList
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	public Document getPropertiesNormalized(List propDescsList, boolean condensed)
		throws Exception
	{
		return getPropertiesNormalized(propDescsList, getObjectTypeName(), condensed);
	}
	
  /**
     * Get Entry Template Property XML data
     * @param propDescsList Properties Description XML ArrayList
     * @param propertiesCE Property XML Document
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	public Document getPropertiesNormalized(List propDescsList, Document propertiesCE,
			boolean condensed)
		throws Exception
	{
		return getPropertiesNormalized(propDescsList, propertiesCE, getObjectTypeName(), condensed);
	}

    /**
     * Get Entry Template Property XML data
     * @param propDescsList Properties Description XML ArrayList
     * @param typeName Object type name
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	public Document getPropertiesNormalized(List propDescsList, String typeName,
			boolean condensed)
		throws Exception
	{
		return getPropertiesNormalized(propDescsList, null, typeName, condensed);
	}

    /**
     * Get Entry Template Property XML data
     * @param propDescsList Properties Description XML ArrayList
     * @param propertiesCE Property XML Document
     * @param typeName Object type name
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	public Document getPropertiesNormalized(List propDescsList, Document propertiesCE,
			String typeName, boolean condensed)
		throws Exception
	{
		// addDefaultState defaults to true.
		return getPropertiesNormalized(propDescsList, propertiesCE, typeName, condensed, true);
	}


    /**
     * Get Entry Template Property XML data
     * @param propDescsList Properties Description XML ArrayList
     * @param propertiesCE Property XML Document
     * @param typeName Object type name
     * @param condensed Specifies to use condensed or normalized format
     * @return Document
     */
	public Document getPropertiesNormalized(List propDescsList, Document propertiesCE,
			String typeName, boolean condensed, boolean addDefaultState)
		throws Exception
	{  
		// typeName is required on this path because it becomes the element name under objectset.
		if( typeName==null ) {
			throw new WcmException("toolkit.BaseTemplate.TypeNameMissing", "Type name missing");
		}
	
		ArrayList cePropertyNodeList = null;
		String etClassId = null;
		String ceClassId = null;
   		if(propertiesCE != null)
			{
			NodeList propertiesNodeList = propertiesCE.getElementsByTagName(ELEM_PROPERTIES);
			if(propertiesNodeList.getLength() != 0)
				{
				Node propertiesNode = propertiesNodeList.item(0);
				cePropertyNodeList = XMLNodeUtil.getSelectNodeList(propertiesNode, "/" + ELEM_PROPERTY);
				if(cePropertyNodeList.size() > 0)
				{
					etClassId = this.getClassDescId();
				    Node classIdNode = XMLNodeUtil.getSelectNode(propertiesNode.getParentNode(), "/classdesc/id");
				    if(classIdNode != null)
				        ceClassId = XMLNodeUtil.getNodeText(classIdNode);
				    else
				    	ceClassId = etClassId;
				}
			}
		}
    		
		WcmXMLProperties properties = WcmXMLProperties.getXMLProperties( getNormalizedDOM() );
		Element objectSet = properties.getElement( "/wcm:response/wcm:objectset" );
        
		Element type = properties.createChildElement(objectSet, typeName);
    
		Element classDesc = properties.createChildElement( type, "classdesc" );
		properties.createChildElement(classDesc, "id", getClassDescId());
		properties.createChildElement(classDesc, ELEM_NAME, getClassDescName());
		properties.createChildElement(classDesc, "allowinst", "1" );
		properties.createChildElement(classDesc, "selectable", "1" );
        
		Element objectStore = properties.createChildElement( type, "objectstore" );
		properties.createChildElement(objectStore, ELEM_NAME, getObjectStoreName());

		Element property = null;
        
        // create properties root node
        properties.createChildElement(type, ELEM_PROPERTIES);
        Node cePropertyNode = null;
		Node etPropertiesNode = null;
		boolean validChoiceItem = true;
		boolean addNew = true;
		boolean useCEDefaultValue = false; // set when the CE property exists but has no value
		
		// walk through list of all propdescs
		for (int i = 0, size = propDescsList.size(); i < size; i++)
        {
        	Node propDesc = (Node)propDescsList.get(i);
    		String symName = XMLNodeUtil.getChildNodeText(propDesc, "symname");
			String cardinal = XMLNodeUtil.getChildNodeText(propDesc, "cardinality");
			cePropertyNode = XMLNodeUtil.getChildNodeWithValue(
    							cePropertyNodeList, "symname", symName);
			if(cePropertyNode != null)
			{
				Node ceTempPropertyNode = cePropertyNode;
				if(isValueSet(cePropertyNode))
				{
					Node choicesNode = XMLNodeUtil.getChildNode(propDesc, "choices");
					if(choicesNode != null)
					{
						// remove the value that does not match with choices
						ceTempPropertyNode = cePropertyNode.cloneNode(true);
						if (cardinal != null && (Integer.parseInt(cardinal) != 0)) 
						{
	            			Node valuesNode = XMLNodeUtil.getChildNode(ceTempPropertyNode, "values");
			    			ArrayList valueNodeList = XMLNodeUtil.getSelectNodeList(valuesNode, "/" + ELEM_VALUE);
			    			for(int j = 0; j < valueNodeList.size(); j++)
			    			{
			    				Node valueNode = (Node)valueNodeList.get(j);
			    				String propValue = XMLNodeUtil.getNodeText(valueNode);
			    				if(propValue != null && propValue.length() > 0)
		    					{
			    	            	String xpath = ".//wcm:choice[wcm:value=" + xpathLiteral(propValue) + "]";
									Node choiceNode = XPathUtil.selectSingleNode(choicesNode, xpath, XPathUtil.WCM_NS);
									if(choiceNode == null)
				    				{
			    						valuesNode.removeChild(valueNode);
			    						validChoiceItem = false;
				    				}
		    					}
			    			}
						}
						else
						{
							Node valueNode = XMLNodeUtil.getChildNode(ceTempPropertyNode, ELEM_VALUE);
		    				String propValue = XMLNodeUtil.getNodeText(valueNode);
		    				// An empty or missing single value is kept and not compared with
		    				// choices.
		    				if(propValue != null && propValue.length() > 0)
		    				{
		    					String xpath = ".//wcm:choice[wcm:value=" + xpathLiteral(propValue) + "]";
		    					Node choiceNode = XPathUtil.selectSingleNode(choicesNode, xpath, XPathUtil.WCM_NS);
		    					if(choiceNode == null)
		    					{
		    						ceTempPropertyNode.removeChild(valueNode);
		    						validChoiceItem = false;
		    					}
		    				}
						}
					}
					ceTempPropertyNode = properties.getThis().importNode(ceTempPropertyNode, true);
					
					if(ceClassId != null && !ceClassId.equals(etClassId))
					{
						Node ceMaskNode = XMLNodeUtil.getChildNode(ceTempPropertyNode, "accessmask");
						if(ceMaskNode != null)
							ceTempPropertyNode.removeChild(ceMaskNode);
					}
					
					if(etPropertiesNode == null)
						etPropertiesNode = properties.getPropertiesElement();
					
					etPropertiesNode.appendChild(ceTempPropertyNode);
					if(!validChoiceItem)
						properties.createChildElement((Element)ceTempPropertyNode, "state", "1");
						
					property = (Element) ceTempPropertyNode;
					addNew = false;
					validChoiceItem = true;
				}
				else
				{
					// The CE property exists but is empty, so the template's propdef default is
					// used. When the template has a value, this flag makes processStateInformation
					// keep the state written by createPropertyElement instead of applying the
					// propdesc state.
					useCEDefaultValue = true;
				}
			}

			if(addNew)
			{
				String id = XMLNodeUtil.getChildNodeText(propDesc, "id");
				String dataType = XMLNodeUtil.getChildNodeText(propDesc, "datatype");
				String value = XMLNodeUtil.getChildNodeText(propDesc, "propdef");
				
				// if property is multivalue, copy the values
				// under the propdef
				if (cardinal != null && (Integer.parseInt(cardinal) != 0)) 
				{
					// the values element replaces the single value element
					property = properties.createPropertyElement(id, value, symName, dataType, false);

					Node oldValue = XMLNodeUtil.getChildNode(property, ELEM_VALUE);
					if (oldValue != null)
						property.removeChild(oldValue);
					
					Node propDef = XMLNodeUtil.getChildNode( propDesc, "propdef" );
					Node newValues = XMLNodeUtil.getChildNode( propDef, "values" );
					// With no propdef/values, a multi-valued property gets no value and no state.
					if (newValues != null)
					{
						// copy state information from the propdesc
						processStateInformation(propDesc, property, properties.getThis(), false);
						
						Node importedNode = properties.getThis().importNode(newValues, true);
						property.appendChild(importedNode);
					}
				}
				else if ( dataType!=null && dataType.equals("7")) 
				{
					Element propDef = WcmXMLUtil.getChildElement((Element)propDesc, "propdef");
					String objectType = WcmXMLUtil.getChildElementText((Element)propDesc, "objecttype");
					String objectId = WcmXMLUtil.getChildElementText(propDef, "id");
					String nameValue = WcmXMLUtil.getChildElementText(propDef, "namevalue");
					
					// if objectType is not set, default it to 0
					if (objectType==null || objectType.length()==0) {
						objectType = "0";
					}

					// addDefaultState is passed to createPropertyElement in this and the next two
					// branches, but not in the multi-valued one.
					property = properties.createPropertyElement(id, objectId, nameValue, Integer.parseInt(objectType), symName, dataType, false, addDefaultState);
					
					Element os = WcmXMLUtil.getChildElement(propDef, "objectstore");
					if ( os!=null ) {
						String osName = XMLNodeUtil.getChildNodeText(os, ELEM_NAME);
						properties.setObjectElement(symName, objectId, osName, WcmEncodingUtil.decodeLabel( nameValue ), Integer.parseInt(objectType));
					}

					// The non-short-circuit & gives the same result as && here, since both
					// operands are plain booleans.
					processStateInformation(propDesc, property, properties.getThis(), (value != null) & useCEDefaultValue);
				}
				else if( dataType != null && dataType.equals("3") )
				{
					property = properties.createPropertyElement(id, value, symName, dataType, false, addDefaultState);

					// Returns the state node that processStateInformation kept or added; when it
					// is null, no state is forced to 1.
					Node stateNode =
						processStateInformation(propDesc, property, properties.getThis(), (value != null) & useCEDefaultValue);

					// property is always implicitly local set for boolean data type
					if (stateNode != null)
						XMLNodeUtil.setNodeText(stateNode, "1");
				}
		        else
		        {
					property = properties.createPropertyElement(id, value, symName, dataType, false, addDefaultState);
					processStateInformation(propDesc, property, properties.getThis(), (value != null) & useCEDefaultValue);
				}
			}
			
			// note: if condensed, these attributes will not be in properties template XML
			if (!condensed && property != null)
			{
				String value = XMLNodeUtil.getChildNodeText(propDesc, "ishidden");
				if (value != null)
					properties.createChildElement(property, "ishidden", value);
				
				value = XMLNodeUtil.getChildNodeText(propDesc, "isvalreq");
				if (value != null)
					properties.createChildElement(property, "isvalreq", value);
	            
				value = WcmXMLUtil.getChildElementText((Element)propDesc, "isreadonly");
				if (value != null)
					properties.createChildElement(property, "isreadonly", value);
			}
			// Both flags apply to one propdesc only and are reset here.
			addNew = true;
			useCEDefaultValue = false;
		}
		return properties.getThis();
        
	}

    /**
    * @param propDesc property description node
    * @param property property node to update
    * @param properties document owning the property node
    * @param ignorePropDescState if true, the propdesc state is not applied
    * @return the property's state node (1=local change), or null
    * @throws Exception
    */
  private Node processStateInformation(Node propDesc, Node property, Document properties, boolean ignorePropDescState) throws Exception {
	  // propdesc state "1" gives the property a state element, importing the propdesc's node when
	  // the property has none; an existing one keeps its own text. Any other propdesc state
	  // removes the property's state. With no propdesc state the property is left alone and null
	  // is returned even if it has a state. With ignorePropDescState the property's current state
	  // is returned unchanged.
	  Node stateNode = null;
	  if (!ignorePropDescState) {
		  Node propDescStateNode = XMLNodeUtil.getChildNode(propDesc, "state");
		  if(propDescStateNode != null)
		  {
			  stateNode = XMLNodeUtil.getChildNode(property, "state");
			  String stateValue = XMLNodeUtil.getNodeText(propDescStateNode);
			  if(stateValue.equals("1"))
			  {
				  if(stateNode == null)
				  {
					  stateNode = properties.importNode(propDescStateNode, true);
					  property.appendChild(stateNode);
				  }
			  }
			  else
			  {
				  if(stateNode != null)
				  {
					  property.removeChild(stateNode);
					  stateNode = null;
				  }
			  }
		  }
	  } else {
		  // keep the property's existing state element
		  stateNode = XMLNodeUtil.getChildNode(property, "state");
	  }
	  return stateNode;
  }
	
	public Node getFile() throws Exception
	{
		if (doc == null)
		return null;
		
		return doc.getElement(XPATH_FILE);
	}

	public String getFilePath() throws Exception
	{
		if (doc == null)
			return null;
		
		return doc.getElementText(XPATH_FILE);
	}

	public void setFile(String file) throws Exception
	{
		Element entryTemplate = getEntryTemplate();
		Element currentFile = doc.getElement(XPATH_FILE);
		if (currentFile == null)
		{
			doc.createChildElement(entryTemplate, ELEM_FILE, file);
		}
		else
		{
			WcmXMLUtil.setElementText(currentFile, file);
		}
	}

	public NodeList getInstructions() throws Exception
	{
		if (doc == null)
		return null;

		return doc.getNodeList(XPATH_INSTRUCTION);
	}

	public void setInstruction(String name, String value) throws Exception
	{
		Element entryTemplate = this.getEntryTemplate();
		Element insts = doc.getElement(XPATH_INSTRUCTIONS);
		if (insts == null)
		{
			insts = doc.createChildElement(entryTemplate, ELEM_INSTRUCTIONS);
		}
		
		// Matches by instruction name; an existing instruction with no value child is left
		// unchanged.
		Element inst = doc.getElement(XPATH_INSTRUCTION
				 + "[wcm:name=" + xpathLiteral(name) + "]");
		if (inst != null)
		{
			Node nodeValue = inst.getFirstChild();
			while (nodeValue != null)
			{
				if (nodeValue.getNodeName().equals(ELEM_VALUE))
				{
					WcmXMLUtil.setElementText((Element) nodeValue, value);
					return;
				}
				nodeValue = nodeValue.getNextSibling();
			}
		}
		else
		{
			inst = doc.createChildElement(insts, ELEM_INSTRUCTION);
			doc.createChildElement(inst, ELEM_NAME, name);
			doc.createChildElement(inst, ELEM_VALUE, value);
		}
	}

	public Node getInstruction(String name) throws Exception
	{
		if (doc == null)
			return null;
		
		ArrayList instructions = XMLNodeUtil.getSelectNodeList(doc.getThis().getDocumentElement(),
				ELEM_INSTRUCTIONS + "/" + ELEM_INSTRUCTION);
		return XMLNodeUtil.getChildNodeWithValue(instructions, ELEM_NAME, name);
	}

	public String getInstructionValue(String name) throws Exception
	{
		Node nodeInst = this.getInstruction(name);
		if (nodeInst != null)
		{
			// Returns the text of the first value child, or null when no instruction has that
			// name.
			Node nodeValue = nodeInst.getFirstChild();
			while (nodeValue != null)
			{
				if (nodeValue.getNodeName().equals(ELEM_VALUE))
				return (nodeValue.getFirstChild() != null) ? nodeValue.getFirstChild().getNodeValue() : "";
				nodeValue = nodeValue.getNextSibling();
			}
		}
		return null;
	}
	
	/**
	 * Get Property Value(s)
	 * 
	 * @param objectStoreName the object store name
	 * @param id document id
	 * @param type authoring class of the object
	 * @param property the matching property name
	 * @return property value matching property name
	 */
	public String getPropertyValue(String objectStoreName, String id, int type, String property) throws Exception
	{
		String name = null;
		String[] props = new String[1];

		props[ 0 ] = property;

		// adp must be set; returns null when the property is not in the result.
		Hashtable ht = adp.getPropertyValue(objectStoreName, id, type, props);
		if ( ht.containsKey( property ) )
		{
			name = ( String ) ht.get(property);
		}
		return name;
	}

	/**
	 * Get property value(s) for specified property description name.
	 * @param  symName property name 
	 * @return String[] property values
	 */
	public String[] getPropDescValue(String symName)
		throws Exception
	{
		BaseTemplate.checkParam(symName);
		String[] values = null;

		// Requires a loaded document; throws ItemNotFound when the symname is absent.
		ArrayList propDescsList = XMLNodeUtil.getSelectNodeList(
		    			doc.getThis().getDocumentElement(), "propdescs/propdesc");

		Node propDesc = XMLNodeUtil.getChildNodeWithValue(propDescsList, "symname", symName);

		if(propDesc == null)
			throw new WcmException("toolkit.BaseTemplate.ItemNotFound", "Item not found[{0}]", symName);

		values = getPropDescValue((Element)propDesc);
		return values;
	}

	/**
	 * Get property value(s) for specified property description given DOM Node.
	 * If the property does not have its values, it will return null.
	 * 
	 * @param  propDesc property description element 
	 * @return String[] property value
	 */
		public String[] getPropDescValue(Element propDesc)
		throws Exception
		{
		    BaseTemplate.checkParam(propDesc);
			String[] values = null;
			Node propdef = XMLNodeUtil.getChildNode(propDesc, "propdef");
			if(propdef != null)
			{
				String cardinal = XMLNodeUtil.getChildNodeText(propDesc, "cardinality");
				if(cardinal != null && (Integer.parseInt(cardinal) != 0))
				{
					ArrayList valuesArrayList = new ArrayList();
					// getElementsByTagName also finds value elements nested deeper in propdef. An
					// empty result gives null, not an empty array.
					NodeList valueNodeList = ((Element)propdef).getElementsByTagName(ELEM_VALUE);
					int count = valueNodeList.getLength();
					for(int i = 0; i < count; i++)
					{
						Node valueNode = valueNodeList.item(i);
						if(valueNode instanceof Element)
						{
							String value = (valueNode.getFirstChild() != null) ? valueNode.getFirstChild().getNodeValue() : null;
							if(value != null)
								valuesArrayList.add(valueNode.getFirstChild().getNodeValue());
						}
					}
					if(valuesArrayList.size() > 0)
					{
						values = new String[valuesArrayList.size()];
						valuesArrayList.toArray(values);
					}
				}
				else
				{
					// This is the first child's node value: for a text node it is the value, for
					// an element child it is null, so null is returned.
					Node valueNode = propdef.getFirstChild();
					if(valueNode != null)
					{
						String value = propdef.getFirstChild().getNodeValue();
						if(value != null)
						{
							values = new String[1];
							values[0] = value;
						}
					}
				}
			}
			return values;
		}

	/**
	 * Returns XML representation of Entry Template
	 * to StringBuffer
	 * @param buffer
	 */
	public void toXML(StringBuffer buffer) throws Exception
	{
		if ( buffer == null )
		{
			throw new WcmException("toolkit.BaseTemplate.NullBuffer","Buffer parameter cannot be null.");
		}
		
		// remove "choices" list before sending or writing ET out.
		removeChoicesList(); 
		
		buffer.append( WcmXMLUtil.saveToString( doc.getThis() ) );
	}

	/**
	 * Tests if object contains any value
	 * @param o
	 * @return true (if the object is valid)
	 */
	protected static boolean checkParam(Object o) throws Exception
	{
	    // Rejects null and, for strings, the empty string; other objects always pass. String is
	    // final, so the class-name check matches only String instances.
	    if(o == null) 
        {
        	throw new WcmException("toolkit.BaseTemplate.InvalidParameter", "Invalid parameter.");
        }
    	
        Class c = o.getClass();
        if (c.getName().equalsIgnoreCase("java.lang.String"))
        {
	        String str = (String)o;
	        if(str==null || str.length()==0) 
	        {
	        	throw new WcmException("toolkit.BaseTemplate.InvalidParameter", "Invalid parameter.");
	        }
        }
        return true;
	}

	protected static Document getNormalizedDOM() throws ParserConfigurationException
	{
		// create a new DOM with a root element labeled "response".
		Document newDoc = WcmXMLUtil.getNewDocument();
		
		// Skeleton shared by all normalized outputs: a response root in the wcm apps namespace and
		// an objectset with a count of 1.
		Element response = newDoc.createElementNS( "http://fentanix.com/namespaces/wcm/apps/1.0", "response" );
		response.setAttribute( "xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0" );
		newDoc.appendChild( response );
		
		WcmDocumentImpl docImpl = new WcmDocumentImpl(newDoc);
	
		// add objectset tag
		Element objectSet = docImpl.createChildElement( response, "objectset" );
			
		// add in dummy count tag to make doc consistent.
		docImpl.createChildElement(objectSet, "count", "1");
			
		return newDoc;
	}

	// used for building Entry Templates
	// creates Entry Template if one does not already exist
	protected Element getEntryTemplate() throws Exception
	{
		// Every setter goes through here, so a setter called on an empty object builds a fresh
		// document whose root is entrytemplate in the wcm apps namespace. The namespace is also
		// set as an xmlns attribute so the root declares it.
		Element entryTemplate = null;
		if (doc == null)
		{
			Document newDoc = WcmXMLUtil.getNewDocument();
			
			entryTemplate = newDoc.createElementNS( "http://fentanix.com/namespaces/wcm/apps/1.0", ELEM_ENTRYTEMPLATE );
			entryTemplate.setAttribute( "xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0" );
			newDoc.appendChild( entryTemplate );
			// doc must be assigned before setTemplateType runs, because setTemplateType calls
			// getEntryTemplate again; with doc still null that would recurse without end.
			doc = new WcmDocumentImpl(newDoc);

			// getTemplateName is the subclass hook; only a non-empty name produces a templatetype
			// element, and only when the document is first created.
			String templateType = getTemplateName();
			if (templateType !=null && templateType.length() > 0) 
			{
				setTemplateType(templateType);
			}
		}
		else
		{
			// otherwise, set variable entryTemplate to the existing value
			entryTemplate = doc.getThis().getDocumentElement();
		}
		return entryTemplate;
	}
	
	// used by getEntryTemplate()
	protected String getTemplateName() {
		// This class has no template type, so getEntryTemplate writes no templatetype element.
		return null;
	}

	protected boolean replaceValue(String xPath, String value) throws Exception
	{
		Element o;
		// Throws if no document exists; returns false and creates nothing when the path matches no
		// element.
		BaseTemplate.checkParam(doc);
		o = doc.getElement(xPath);
		if (o != null)
		{
			WcmXMLUtil.setElementText(o, value);
			return true;
		}
		return false;
	}
	
	protected void checkInvalidChars(String filename) throws Exception
	{
		// Rejects any of the nine characters in invalidChars: "a:b.xml" throws, "a-b.xml" passes,
		// and an empty filename passes.
		char[] chars = invalidChars.toCharArray();
		int len = chars.length;
		for (int i=0; i < len; i++)
		{
			for (int j=0; j < filename.length(); j++)
				if (filename.charAt(j) == chars[i])
					throw new WcmException("toolkit.BaseTemplate.InvalidChars", 
							"A filename[{0}] can not contains any of following characters\n \\/:*?\"<>|", filename);
		}
	}

	//This will remove the choice list from the doc before sending or writing it out.
	protected void removeChoicesList() throws Exception
	{
		// Runs before every export (getDocumentElement, getContents, writeToFile, toXML), so
		// exported XML carries no choices lists.
		if (doc != null)
		{
			ArrayList propDescsList = this.getPropDescsList();
			for (int i=0, size = propDescsList.size(); i < size; i++)
			{
				Node propDesc = (Node) propDescsList.get(i);
				Node choices = XMLNodeUtil.getChildNode(propDesc, "choices");
				if (choices != null)
					propDesc.removeChild(choices);
			}
		}
	}
}
