/*
 * Reads and edits one object entry inside a wcm:response/wcm:objectset DOM tree, using the XPath
 * held in objectXPath to find that entry. Each lookup builds its path from this shared field, so a
 * subclass that changes it through setObjectXPath redirects every getter and setter. The getters
 * return null when the target element is absent. The setters create any missing child element and
 * otherwise overwrite its text. getXMLObject builds an empty response/objectset skeleton, and
 * setClassDescription can attach the first object entry to it.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WcmXMLObject extends WcmDocumentImpl
{
	/**
	 * Matches every objectset child except one named count, so a count element beside the object
	 * entries is never taken for an object.
	 */
	public static final String ELEM_OBJECT = 
			"/wcm:response/wcm:objectset/*[name()!='count']";
	public static final String ELEM_OBJECTSTORE = 
			"/wcm:response/wcm:objectset/*[name()!='count']/wcm:objectstore";
	public static final String ELEM_CLASSID = 
			"/wcm:response/wcm:objectset/*[name()!='count']/wcm:classdesc/wcm:id";
	public static final String ELEM_CLASSNAME = 
			"/wcm:response/wcm:objectset/*[name()!='count']/wcm:classdesc/wcm:name";
			
	/**
	 * The default targets the object entry; each lookup below appends its sub-path to whatever
	 * value this holds at call time.
	 */
	private String objectXPath = ELEM_OBJECT;
	
	/**
	 * Wraps an existing XML object Document
	 **/
	public WcmXMLObject(Document newXMLObject)
	{
		super(newXMLObject);		
	}

	/**
	 * Getter for an empty XML object Document
	 * @return the newly created WcmXMLObject Object
	 **/
	public static WcmXMLObject getXMLObject()
	{
		Document newDoc = null;
		try
		{
			newDoc = WcmXMLUtil.getNewDocument();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Element oResponse = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "response");
		// The xmlns attribute is set explicitly so that serialized output declares the default
		// namespace on the root.
		oResponse.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
		newDoc.appendChild(oResponse);
		WcmXMLObject xmlObject = new WcmXMLObject(newDoc);
		// The new objectset has no children, so getObjectElement finds nothing until an object
		// element is appended, for example by setClassDescription.
		xmlObject.createChildElement(oResponse, "objectset");
		return xmlObject;
	}

	/**
	 * Getter for WcmXMLObject from a Document Object
	 * @param newXMLObject a Document containing the XML for the new Document
	 * @return the newly created WcmXMLObject Object
	 **/
	public static WcmXMLObject getXMLObject(Document newXMLObject)
	{
		// A null document falls back to the empty skeleton instead of wrapping null.
		if(newXMLObject == null)
			return getXMLObject();
		return new WcmXMLObject(newXMLObject);
	}
	
	protected String getObjectXPath() throws Exception
	{
		return objectXPath;
	}
	
	protected void setObjectXPath(String newObjectXPath) throws Exception
	{
		objectXPath = newObjectXPath;
	}

	public Element getObjectElement()  throws Exception
	{
		return getElement(objectXPath);
	}

	public String getObjectTagValue(String sTag) throws Exception
	{
		String sName = null;
		Element oElement = getObjectElement();
		if(oElement != null)
			sName = WcmXMLUtil.getChildElementText(oElement, sTag);
		return sName;
	}

	public Element setObjectTagValue(String sTag, String sValue)  throws Exception
	{
		Element oElement = null;
	    Element oObject = getObjectElement();
	    Element oChildElement = null;
	    if(oObject != null)
	    {
	    	oChildElement = WcmXMLUtil.getChildElement(oObject, sTag);
	    	if(oChildElement != null)
	        		WcmXMLUtil.setElementText(oChildElement, sValue);
	    	else
	       			oChildElement = createChildElement(oObject, sTag, sValue);
	    }
	    // Returns null when there is no object element; otherwise returns the updated or newly
	    // created child.
	    return oChildElement;
	}

	public Element getObjectStoreElement() throws Exception
	{
		Element oObjectstore = null;
		Element oElement = null;
		// The objectstore is looked up directly first; only when it is absent is one created under
		// the object element, so the result is null only when there is no object element at all.
		oObjectstore = getElement(objectXPath + "/wcm:objectstore");
		if(oObjectstore == null)
		{
			oElement = getObjectElement();
			if(oElement != null)
				oObjectstore = createChildElement(oElement, "objectstore");
		}
		return oObjectstore;
	}

    public String getObjectStoreId() throws Exception
    {
      String sName = null;
      // Unlike getObjectStoreElement, this does not create the objectstore; it returns the text of
      // its name child, or null.
      Element oObjectstore = getElement(objectXPath + "/wcm:objectstore");
      if (oObjectstore != null)
      {
          sName = WcmXMLUtil.getChildElementText(oObjectstore, "name");
      }
      return sName;
    }
    
    public String getObjectId() throws Exception
    {
      String id = null;
      final String NS_PREFIX = "wcm:";
      // Reads the id element directly under the object, not the one inside classdesc.
      Element theObject = getElement(objectXPath + "/" +  NS_PREFIX + "id");
      if (theObject != null)
      {
    	  id = XMLNodeUtil.getNodeText(theObject);
      }    
      return id;
    }    

	public Element setObjectStoreId(String sObjectStoreName) throws Exception
    {
      Element oElement = null;
      Element oObjectstore = null;

      // This call creates an empty objectstore if none exists, even when the result is then
      // cleared.
      oObjectstore = getObjectStoreElement();
      if(oObjectstore != null)
      {
    	  // A null name clears every child of the objectstore and returns null; otherwise the name
    	  // child is updated or created.
    	  if (sObjectStoreName == null)
    		  WcmXMLUtil.removeAllChildren(oObjectstore);
    	  else
    	  {
    	      oElement = WcmXMLUtil.getChildElement(oObjectstore, "name");
    	      if(oElement != null)
    	        WcmXMLUtil.setElementText(oElement, sObjectStoreName);
    	      else
    	    	oElement = createChildElement(oObjectstore, "name", sObjectStoreName);
    	  }
      }
    return oElement;
  }	
	
	public String getClassId() throws Exception
	{
		Element oClassId = getElement(objectXPath + "/wcm:classdesc/wcm:id");
		if(oClassId != null)
			return WcmXMLUtil.getElementText(oClassId);
		return null;
	}

	public String getClassName() throws Exception
	{
		Element oClassName = getElement(objectXPath + "/wcm:classdesc/wcm:name");
		if(oClassName != null)
			return WcmXMLUtil.getElementText(oClassName);
		return null;
	}

	public Element getClassdescElement()  throws Exception
	{
		Element oElement = null;
		oElement = getObjectElement();
		if(oElement != null)
			oElement = WcmXMLUtil.getChildElement(oElement, "classdesc");
		return oElement;
	}
	
  public boolean setClassDescription(Element oRoot, String sId,
    String sLabel, String sAllowsInst, String sSelectable) throws Exception
  {
    boolean bChanged = false;
    Element classDescElem = getClassdescElement();
    // Precondition: oRoot must belong to this document and /wcm:response/wcm:objectset must exist,
    // as it does after getXMLObject().
    if (classDescElem == null)
    {
    	classDescElem = createChildElement(oRoot, "classdesc");
    	createChildElement(classDescElem, "id", sId);
    	//no object carries a classdesc yet - attach the given root with its new classdesc to the objectset
    	Element objectsetElem = getElement("/wcm:response/wcm:objectset");
    	objectsetElem.appendChild(oRoot);
    }
    else
    {
		Element classIdElem = WcmXMLUtil.getChildElement(classDescElem, "id");
		if (classIdElem != null)
			WcmXMLUtil.setElementText(classIdElem, sId);
		else
			createChildElement(classDescElem, "id", sId);    	
    }
    Element subElem = WcmXMLUtil.getChildElement(classDescElem, "name");
    if (subElem == null)
      subElem = createChildElement(classDescElem, "name", sLabel);
	else
	{
		String sClassName = WcmXMLUtil.getElementText(subElem);
		// Only an existing name with non-null text that differs sets the result to true. For
		// example, "Doc" replaced by "Document" returns true, while a newly created name returns
		// false.
		if (sClassName != null && !sClassName.equals(sLabel))
		{
		  bChanged = true;
		  WcmXMLUtil.setElementText(subElem, sLabel);
		}
	}	  

    // allowinst and selectable are always written but never affect the returned flag.
    subElem = WcmXMLUtil.getChildElement(classDescElem, "allowinst");
    if (subElem == null)
      subElem = createChildElement(classDescElem, "allowinst", sAllowsInst);
    else
      WcmXMLUtil.setElementText(subElem, sAllowsInst);

    subElem = WcmXMLUtil.getChildElement(classDescElem, "selectable");
    if (subElem == null)
      subElem = createChildElement(classDescElem, "selectable", sSelectable);
    else
      WcmXMLUtil.setElementText(subElem, sSelectable);
    return bChanged;
  }

}
