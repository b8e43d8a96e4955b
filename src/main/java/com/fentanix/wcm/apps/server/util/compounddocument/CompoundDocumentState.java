package com.fentanix.wcm.apps.server.util.compounddocument;

import com.fentanix.api.collection.PageIterator;
import com.fentanix.wcm.toolkit.server.base.WcmDpModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;

/**
 * Per-window editing state, stored as a class property of the data provider under getKey. Most
 * values are keyed by objectID, so one instance can hold data for several documents.
 */
public class CompoundDocumentState implements Cloneable
{
    // Operation Modes for Views
    public final static int INFO_MODE = 0;
    public final static int WIZARD_MODE = 1;
    
    public final static String KEY = "_compoundDocumentState";
    
    /**
     * These maps are created lazily by their getters. The temp getters fall back to the main maps
     * when no temp map has been set.
     */
    private ListOrderedMap modifiedItemMap;
    private ListOrderedMap tempModifiedItemMap;
    private ListOrderedMap newItemMap;
    private ListOrderedMap tempNewItemMap;
    private Hashtable ht;
    private int mode = INFO_MODE;
    private boolean isReadOnly = false;
    
    // Properties of the current compound document
    public String objectStoreName;
    public String selectedLabel;
    public String verSerID;
    public String objectLabel;
    public String objectID;
    public int    majorVersion;
    public int    minorVersion;
    public int    versionStatus;
    public String classID;
    public boolean isCompoundDocument;
    
    /**
     * Private so that instances are obtained and registered through getInstance.
     */
    private CompoundDocumentState()
    {
        ht = new Hashtable(10);
    }
    
    public void setMode(int operationMode)
    {
        this.mode = operationMode;
    }
    
    public int getMode()
    {
        return this.mode;
    }
    
    public void setIsReadOnly(boolean yes)
    {
        this.isReadOnly = yes;
    }

    public boolean getIsReadOnly()
    {
        return this.isReadOnly;
    }

    
    /**
     * Set the page iterator for the Component Relationship List
     * 
     * @param it the PageIterator for this Compound Document
     */
    public void setCRListPageIterator(PageIterator it)
    {
        // The key includes objectID, so objectID must be set before this call. With objectID null
        // the key becomes "CRListPageIterator_null", and entries for different documents collide
        // there.
        setValue("CRListPageIterator_" + this.objectID, it);
    }
    
    /**
     * Gets the page iterator for the Component Relationship List
     *  
     * @return the page iterator for the this Compound Document
     */
    public PageIterator getCRListPageIterator()
    {
        return (PageIterator) getValue("CRListPageIterator_" + this.objectID);
    }   
    
    /**
     * Set Component Relationship List for a Compound Document
     * 
     * @param crList is the List of Component Relationship objects
     */
    public void setCRList(List crList)
    {
        setValue("CRList_" + this.objectID, crList);
    }
    
    /**
     * Gets the Component Relationship List for a Compound Document
     * 
     * @return the Component Relationship List for a Compound Document
     */
    public List getCRList()
    {
        return (List) getValue("CRList_" + this.objectID);
        
    }
    
    /**
     * Set temporary Component Relationship List for a Compound Document
     * 
     * @param crList is the List of Component Relationship objects
     */
    public void setTempCRList(List crList)
    {
        setValue("tempCRList_" + this.objectID, crList);
    }
    
    /**
     * Gets temporary the Component Relationship List for a Compound Document
     *       or the regular Component Relationship List if there is not temp list
     *       
     * @return the Component Relationship List for a Compound Document
     */
    public List getTempCRList()
    {
        // With no temp list, the stored main list itself is returned, so changes to it alter the
        // main list.
        List crTempList = (List) getValue("tempCRList_" + this.objectID);
        if ( crTempList == null )
        {
            return getCRList();
        }
        else
        {
            return crTempList;
        }
    }
    
    /**
     * Set the last Component Relationship Reference that was inserted to the List        
     * 
     * @param crRef is the Component Relationship Reference object that was inserted
     */
    public void setLastCRRef(ComponentRelationshipRef crRef)
    {
        setValue("lastCRRef_" + this.objectID, crRef);
    }
    
    /**
     * Gets the last Component Relationship Reference that was inserted to the List        
     * 
     * @return crRef is the Component Relationship Reference object that was inserted
     */
    public ComponentRelationshipRef getLastCRRef()
    {
        return (ComponentRelationshipRef) getValue("lastCRRef_" + this.objectID);
    }
    
    public void setModifiedItemMap(ListOrderedMap itemMap)
    {
        this.modifiedItemMap = itemMap;
    }

    public ListOrderedMap getModifiedItemMap()
    {
        if ( modifiedItemMap == null )
        {
            modifiedItemMap = new ListOrderedMap();
        }
        return this.modifiedItemMap;
    }
    
    public void setTempModifiedItemMap(ListOrderedMap itemMap)
    {
        this.tempModifiedItemMap = itemMap;
    }
    
    public ListOrderedMap getTempModifiedItemMap()
    {
        if ( tempModifiedItemMap == null )
        {
            // Returns the main map itself when no temp map is set, so entries added here land in
            // the main map.
            return getModifiedItemMap();
        }
        else
        {
            return this.tempModifiedItemMap;
        }
    }
    
    public void setNewItemMap(ListOrderedMap itemMap)
    {
        this.newItemMap = itemMap;
    }

    public ListOrderedMap getNewItemMap()
    {
        if ( newItemMap == null )
        {
            newItemMap = new ListOrderedMap();
        }
        return this.newItemMap;
    }
    
    public void setTempNewItemMap(ListOrderedMap itemMap)
    {
        this.tempNewItemMap = itemMap;
    }
    
    public ListOrderedMap getTempNewItemMap()
    {
        if ( tempNewItemMap == null )
        {
            return getNewItemMap();
        }
        else
        {
            return this.tempNewItemMap;
        }
    }

    public static CompoundDocumentState getInstance(WcmDpModuleInterface dp) throws Exception
    {
        return getInstance(dp, getKey((WcmModule)dp));
    }
    
    public static void setInstance(WcmDpModuleInterface dp, CompoundDocumentState state) throws Exception
    {
        ((CompoundDocumentDataProvider)dp).setClassProperty(getKey((WcmModule)dp), state, false);
    }
    
    /**
     * A null or empty key falls back to the window key. When nothing is stored, a new state is
     * created and registered, so this never returns null.
     */
    public static CompoundDocumentState getInstance(WcmDpModuleInterface dp, String key) throws Exception
    {
        CompoundDocumentDataProvider cddp = (CompoundDocumentDataProvider)dp;
        CompoundDocumentState cdState = null;
        
        // access the state object from the dp.
        // The state is kept in class properties, not module properties.
        
        if (key != null && key.length() > 0)
        {
            cdState = (CompoundDocumentState)cddp.getClassProperty(key);
        }
        else
        {
            // The resolved key is reused below so that a new state is stored under the same key it
            // was looked up by.
            key = getKey((WcmModule)dp);
            cdState = (CompoundDocumentState)cddp.getClassProperty(key);
        }
        if (cdState == null)
        {
            cdState = new CompoundDocumentState();
            
            cddp.setClassProperty(key, cdState, false);
        }
        
        return cdState;
    }
    
    /**
     * Shallow copy. The clone shares the Hashtable and the item maps, so setValue on either
     * instance changes both.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

	public static void setKey(String key, WcmModule module) throws Exception
	{	
        module.getController().setWindowProperty(KEY, key);
	}
	
	public static String getKey(WcmModule module) throws Exception
	{
        String key = (String)module.getController().getWindowProperty(KEY);
        // Windows with no key set all share the default KEY and therefore the same state.
        return key == null ? KEY : key;
	}

    /**
     * @param xml the parentDocumentsXML to set
     */
    public void setParentDocumentsXML(Document xml)
    {
        setValue("parentXML_" + this.objectID, xml);
    }

    /**
     * @return the parentDocumentsXML
     */
    public Document getParentDocumentsXML()
    {
        return (Document) getValue("parentXML_" + this.objectID);
    }
    
    /**
     * Sets the component relationships XML object, which contains information
     * about the component relationships between this Compound Document and its
     * component documents.
     * 
     * @param xml the componentRelationshipsXML to set
     */
    public void setComponentRelationshipsXML(Document xml)
    {
        setValue("componentRef_" + this.objectID, xml);
    }

    /**
     * Gets the Xml object
     * 
     * @return the component relationshipsXML
     */
    public Document getComponentRelationshipsXML()
    {
        return (Document) getValue("componentRef_" + this.objectID);
    }
    
    /**
     * @param xml the childDocumentsXML to set
     */
    public void setChildDocumentsXML(Document xml)
    {
        setValue("childXML_" + this.objectID, xml);
    }

    /**
     * @return the childDocumentsXML 
     */
    public Document getChildDocumentsXML()
    {
        return (Document) getValue("childXML_" + this.objectID);
    }    
    
    /**
     * @return the pathItems
     */
    public Vector getPathItems()
    {
        // Not keyed by objectID, so path items are shared by every document in this state.
        return (Vector) getValue("pathItems_");
    }

    /**
     * @param pathItems the pathItems to set
     */
    public void setPathItems(Vector pathItems)
    {
        setValue("pathItems_", pathItems);
    }

    /**
     * @return the currentPage
     */
    public int getCurrentPage()
    {
        Integer currentPage = (Integer) getValue("currentPage_" + this.objectID);
        // -1 means no page has been stored yet.
        return (currentPage == null) ? -1 : currentPage.intValue();
    }

    /**
     * @param page the currentPage to set
     */
    public void setCurrentPage(int page)
    {
        setValue("currentPage_" + this.objectID, new Integer(page));
    }

    /**
     * @return the pageSize
     */
    public int getPageSize()
    {
        Integer pageSize = (Integer) getValue("pageSize_" + this.objectID);
        return (pageSize == null) ? -1 : pageSize.intValue();
    }

    /**
     * @param pageSize the pageSize to set
     */
    public void setPageSize(int pageSize)
    {
        setValue("pageSize_" + this.objectID, new Integer(pageSize));
    }

    /**
     * @return the sortOrder
     */
    public boolean getSortOrder()
    {
        Boolean sortOrder = (Boolean)getValue("sortOrder_" + this.objectID);
        // Defaults to ascending (true) when unset.
        return (sortOrder == null) ? true : sortOrder.booleanValue();
    }

    /**
     * @param ascending the sortOrder to set
     */
    public void setSortOrder(boolean ascending)
    {
        setValue("sortOrder_" + this.objectID, ascending);
    }

    public void setValue(String key, Object obj)
    {
    	// Hashtable rejects null values, so null is treated as a request to delete the entry.
    	if (obj == null)
    	{	// remove any existing values
    		ht.remove(key);
    	}
    	else
    	{	// add or replace
    		ht.put(key, obj);
    	}
    }
    
    public Object getValue(String key)
    {
        return ht.get(key);
    }
    
    /**
     * Wipes stored values for every document, including path items, and resets the mode. The
     * instance stays registered under its key.
     */
    public void clear()
    {
    	ht.clear();
    	modifiedItemMap = null;
    	tempModifiedItemMap = null;
    	newItemMap = null;
    	tempNewItemMap = null;
    	selectedLabel = null;
    	objectStoreName = null;
    	objectLabel = null;
    	objectID = null;
    	majorVersion = 0;
    	minorVersion = 0;
    	versionStatus = 0;
    	classID = null;
    	verSerID = null;
    	isCompoundDocument = false;
    	isReadOnly = false;
        mode = INFO_MODE;
    }
}
