/*
 * Models one node of a browsing tree over a content repository: the network root, an object store,
 * a folder, a document or one of its versions, or a custom object, each wrapping a repository
 * metadata object except the network item. The constructors call init, which sets the item type,
 * the directory flags and the id, and hands property loading to WcmItemProperty; object store
 * items also build property description sets from the site preferences. list fills the cached
 * children through initContents, and the dirty flag and the stored filter types decide when that
 * cache is rebuilt. For stores and folders, initContents runs one XML search per normalized object
 * type, built by constructSingleObjectTypeSearchXMLString; for documents it lists versions. A
 * static session and static site preferences are shared by every item and are read by searches,
 * store lookup, user lookup and name-property lookup.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.ReadableMetadataObjects;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgIcons;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.WcmItemProperty;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.ColumnLocalizationUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.VWSessionInfo;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Each instance is one tree node: m_parent links lead up toward the network item, and m_contents
 * caches the children built from the repository.
 */
public class WcmDlgItemImpl implements WcmDlgItem {
    
	/**
	 * FROM-clause targets for the search query; the trailing d is the table alias that the
	 * querystatement element declares and that the SELECT, WHERE and ORDER BY clauses refer to.
	 */
	private static final String SRCHXML_DOCTYPE = "Document d";
	private static final String SRCHXML_FOLDERTYPE = "Folder d";

	/**
	 * Fixed fragments of a single-object-type search request: a request element wrapping one
	 * object store under a union merge, then a query statement aliased d.
	 */
	private static final String SRCHXML_REQUEST_BEG = "<request>";
	private static final String SRCHXML_REQUEST_END = "</request>";
	private static final String SRCHXML_OBJSTORES_BEG = "<objectstores  mergeoption='union'>";
	private static final String SRCHXML_OBJSTORES_END = "</objectstores>";
	private static final String SRCHXML_QUERYSTATEMENT_BEG = "<querystatement tablealias=\"d\">";
	private static final String SRCHXML_QUERYSTATEMENT_END = "</querystatement>";
	
    /**
     * Fallback cap on search results, used when the site preferences throw or give zero or less;
     * each search then asks for one record more than the cap.
     */
    public static final int DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS = 500;
    public static final int DEFAULT_DETAILED_COLUMNS = 5;
    public static final int DEFAULT_VERSIONS_COLUMNS = 5;
    
    /**
     * Static, so every item in the tree shares it; set through setSession, which both network
     * constructors call, and read by searches, store lookup by id and user name lookup.
     */
    private static Session m_sess;	
	
	/**
	 * Static site preferences shared by every item; name properties, column lists and the result
	 * cap come from it, with fixed defaults whenever reading it throws.
	 */
	private static WcmSitePrefs m_sitePrefs;
    
    /**
     * Set only on the network item; initContents reads its domains to find the object stores to
     * list.
     */
    private EntireNetwork m_networkObj;
    
    /**
     * Cache for getRoot on non-network items, taken from the parent of the resolved object store.
     */
    private WcmDlgItemImpl m_networkItem;    
    
    /**
     * Repository object this item wraps; stays null on the network item, which works from
     * m_networkObj instead.
     */
    private ReadableMetadataObject m_wcmObject;
    
    /**
     * Item kind, per the code's own comments: 1 network, 2 object store, 3 folder, 4 document or
     * version, 5 custom object; init and initContents branch on it.
     */
    private int m_itemType = 0;
    
    /**
     * Transient, so Java serialization does not keep it; null on the network item and on items
     * built without a parent, such as stores made inside getObjectStore.
     */
    private transient WcmDlgItemImpl  m_parent;
    
    private String       m_label;    
    
    /**
     * Reservation state, filled in by the property loaders through the setters below and refreshed
     * by refreshVersionState.
     */
    private boolean		m_isReserved;
    private boolean		m_isVersioningEnabled; 
    private boolean		m_isReservation;
    private boolean 	m_isDirectory;			// true 	item is Folder and Directory
												// false 	item is Document, or item is File 
    private boolean		m_isRoot;
    private boolean 	m_isCompoundDocument;
   
    // data cache
    private WcmDlgItemImpl  m_objectStore;
    /**
     * Cache for getObjectStoreLabel; getCanonicalName and fetchDisplayNames read the field itself,
     * so they see only what has been cached so far.
     */
    private String          m_objectStoreLabel;
    private ClassDescription m_classDescription;
    private String          m_className;
    private String          m_versionNumber;
    private String          m_id;
    private String          m_mimeType;
    
    private ImageIcon   m_icon;
    private ImageIcon   m_bigIcon;
    
    /**
     * Cache for getCheckedOutIcon; isCheckedout also writes it as a side effect while canCheckout
     * runs.
     */
    private Icon		m_checkoutIcon;
    
    private String	    m_majorVersionNumber;
    private String	    m_minorVersionNumber;
    
    private String	    m_currentState;
    
    private VersionSeries m_versionSeries;
        
    /**
     * Minus one means no row has been remembered for this item yet.
     */
    private int  m_lastSelectedRow = -1;
    
    /**
     * When set, the next list call drops and reloads the children.
     */
    private boolean     m_dirty;
    /**
     * Cached children; null means they are not loaded, were cleared, or the last load found none.
     */
    private WcmDlgItemImpl[] m_contents;
    /**
     * Filter types the current children were loaded with, as passed by the caller, not the
     * normalized form.
     */
    private int[]       m_filterTypes;
    /**
     * Property description sets, filled only on object store items, by createFolderPropDescs and
     * createDocumentPropDescs during init; null on every other item.
     */
    private PropertyDescriptions m_folderBasePropDescs;
    private PropertyDescriptions m_folderDetailPropDescs;
    private PropertyDescriptions m_folderDefaultDetailPropDescs;
    private PropertyDescriptions m_documentBasePropDescs ;
    private PropertyDescriptions m_documentDetailPropDescs;
    private PropertyDescriptions m_documentDefaultDetailPropDescs;
    private PropertyDescriptions m_documentVersionsPropDescs;
    private PropertyDescriptions m_documentDefaultVersionsPropDescs;
    
    /**
     * Name properties from the store preferences, or the fixed defaults when the preferences
     * cannot be read.
     */
    private String m_documentNamePropName;
    private String m_folderNamePropName;
    
    /**
     * Column property names are set on store items in createDocumentPropDescs; values come through
     * the setters; display names are cached on first request.
     */
    private String[] m_detailedNames;
    private String[] m_versionsNames;
    private String[] m_detailedValues;
    private String[] m_versionsValues;
    private String[] m_detailedDisplayNames;
    private String[] m_versionsDisplayNames;
    
    /**
     * Set by setObjectStoreIsDown, which makes itemIcon pick a different icon for a store item.
     */
    private boolean 	m_objectStoreIsDown;
    
    /**
     * Caches for getUserName and getUserDisplayName.
     */
    private String  m_userName;
    private String  m_userDisplayName;
    
    /**
     * Index of the last matched lifecycle state; checked first so a repeated lookup skips the
     * scan.
     */
    private int m_currentStateIndex = 0;
    
    /**
     * Lifecycle states of the wrapped document, loaded once by getCurrentLifecycleState.
     */
    private String[] m_lifecycleStates;
    
    // version choice used by the check-in dialog, default is 0
    private int m_nVersionChoice = 0; 
    
    /**
     * Set by canCheckout when the current version is already reserved by the current user.
     */
    private boolean m_assumeCheckout = false;
    
   // ****************************************
   // Construction
   // ****************************************
    
    public WcmDlgItemImpl(Session sess) 
    {
    	// The network item
    	// It has no wcmObject
    	
    	setSession(sess);
		// create EntireNetwork object and store it
    	m_networkObj = ObjectFactory.getEntireNetwork( m_sess );
    	// The network item has no wrapped object; marked root and directory with type 1, so
    	// initContents lists object stores from m_networkObj.
    	m_label  = WcmResourceString.s_theNetwork;
    	m_isRoot = true;
    	m_isDirectory = true;
    	m_itemType = 1;    	
    	
    }

    /**
     * Same as the session-only constructor, but also installs site preferences; a null sitePrefs
     * leaves any static preferences set earlier in place.
     */
    public WcmDlgItemImpl(Session sess, WcmSitePrefs sitePrefs) throws WcmException
	{
    	// The network item
    	// It has no wcmObject

    	setSession(sess);
		// set site perferences object to be used everywhere in this application.
    	if(sitePrefs!=null) 
    	    setSitePreferences(sitePrefs);
		
		// create EntireNetwork object and store it
    	m_networkObj = ObjectFactory.getEntireNetwork( m_sess );
    	m_label  = WcmResourceString.s_theNetwork;
    	m_isRoot = true;
    	m_isDirectory = true;
    	m_itemType = 1;    	
	}

    /**
     * Construction.
     * 
     * @param wo    The wcm object this item represents.
     * @throws WcmException 
     */
    public WcmDlgItemImpl(ReadableMetadataObject wo)  throws WcmException
    {
        // Maps the repository object type to an item type: -101, -100, 1 and 1160 become
        // documents, 2 a folder, 15 a custom object; any other type throws.
        m_wcmObject = wo;
        int type = wo.getObjectType();
        try {
	        switch (type) {
	        case -101:
	        case -100:
	        case 1:
	        case 1160:
	            // document and document-derived objects
	            init(4);
	            break;
	
	        case 2:
	            // folder
	            init(3);
	            break;
	
	        case 15:
	            // custom object
	            init(5);
	            break;
	
	        default:
	            System.out.println("WcmDlgItemImpl: unsupported type" + type);
	            throw new WcmException("client.WcmDlgItemImpl.unsupportedType", "Unsupported WcmObjectType encountered");                
	        }
        } catch (Exception e) {
        	// Every failure, including the unsupported-type exception thrown just above, is
        	// rewrapped here, so callers only see the FailInitItem key carrying the inner message.
        	throw new WcmException("client.WcmDlgItem.FailInitItem", "Fail to initialize item. Exception {0}.", e.getMessage());	
        }
    }

    /**
     * Construction.
     * initialize an item with an WcmObject
     * @param wo    
     * @param type
     */
    public WcmDlgItemImpl(ReadableMetadataObject wo, int type)  throws WcmException
    {
        // The caller picks the item type; with no parent, getObjectStore resolves the store by id
        // through the static session.
        m_wcmObject = wo;
        try {
	        init(type);
        } catch (Exception e) {
        	throw new WcmException("client.WcmDlgItem.FailInitItem", "Fail to initialize item. Exception {0}.", e.getMessage());	
        }
    }

    /**
     * Construction.
     * initialize an item with an WcmObject
     * @param wo    
     * @param type
     * @param parent
     */
    public WcmDlgItemImpl(ReadableMetadataObject wo, int type, WcmDlgItemImpl parent)  throws WcmException
    {
        // The parent is set before init because the folder, document and custom object branches
        // call getObjectStore, which walks the parent chain, and the document branch checks the
        // parent for version items.
        m_wcmObject = wo;
        m_parent    = parent;
        try {
	        init(type);
        } catch (Exception e) {
        	throw new WcmException("client.WcmDlgItem.FailInitItem", "Fail to initialize item. Exception {0}.", e.getMessage());	
        }
    }    
    
    // ****************************************
    // WcmDlgItem interface
    // ****************************************
    
    /**
     * recursively mark contents dirty
     */
    public void clearContents()
    {
        // Drops the cached subtree depth first: each child is cleared and its slot nulled, then
        // the array is released; the item stays dirty so the next list reloads.
        m_dirty = true;
        if (m_contents != null)
        {
            for (int i=0;i<m_contents.length;i++)
            {
                if (m_contents[i] != null)
                    m_contents[i].clearContents();
                m_contents[i] = null;
            }
        }
        m_contents = null;        
    }

    /**
     * Mark dirty
     */
    public void setDirty()
    {
        m_dirty = true;
    }

    public void clearDirty()
    {
        m_dirty = false; 
    }
    
    public boolean isDirty()
    {
        return m_dirty;
    }
    
    public void setObjectStoreDirty(String objStoreId){
    	// Acts only on the network item, whose children are stores: marks the first child whose id
    	// matches, ignoring case, so its next list reloads; does nothing when children are not
    	// loaded or no id matches.
    	if (m_itemType == 1){
    		if (m_contents != null){
    			for (int i=0; i<m_contents.length; i++){
    				if (m_contents[i].getId().equalsIgnoreCase(objStoreId)){
    					m_contents[i].setDirty();
    					return;
    				}
    			}
    		}
    	}
    }
    
    public WcmDlgItemImpl getRoot() throws WcmException {
    	// The network item is its own root; other items resolve their store and take its parent,
    	// caching the result. A store built without a parent yields null here.
    	if(m_itemType==1)
    		return this;
    	if(m_networkItem == null){
    		m_objectStore = (WcmDlgItemImpl)getObjectStore();
    		if(m_objectStore != null)
    			m_networkItem = m_objectStore.getParent();
    	}
    	return m_networkItem;
    }
    /**
     * The item's canonical name
     */
    public String getCanonicalName()
    {
    	// Store label, item type and label joined by colons; for example store "OS1", type 3,
    	// label "Docs" gives "OS1:3:Docs".
    	String s = m_objectStoreLabel + ":" +
    		Integer.toString(m_itemType) + ":" +
    		m_label;
    	return s;
    }

    /**
     * The item's canonical name
     */    
    public String toString()
    {
    	return getCanonicalName();
    }    

    public ImageIcon getIcon()
    {
        // Built on first use and cached; setObjectStoreIsDown is the only code shown that rebuilds
        // it.
        if (m_icon == null)
        {
            m_icon = itemIcon();
        }
        return m_icon;
    }
    
    public ImageIcon getBigIcon()
    {
        if (m_bigIcon == null)
        {
            m_bigIcon = itemBigIcon();
        }
        return m_bigIcon;
    }
    
    public Icon getCheckedOutIcon()
    {
        // The icon is computed once per item and then reused, unless an exception below kept it
        // from being cached.
        if (m_checkoutIcon != null)
        {
            return m_checkoutIcon;
        }
        
        // item is a version
        if (this.isVersionItem()) {
            // Version items only distinguish reserved from not reserved.
            if(m_isReserved)
                m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(7);
            else
                m_checkoutIcon = this.getBlankIcon();
            
            return m_checkoutIcon;
        }
        
        // item is a document item
        try {
		    //if _documentVersionNumber == 0.0 then the icon is checkout by owner
	    	if(m_majorVersionNumber.equalsIgnoreCase("0"))
	        {
	    		m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(10);
	        }
		    else if(m_wcmObject.getPropertyBooleanValue("IsCurrentVersion"))
		    {
		    	 if(m_isReserved)
		        {
		    		m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(7);
		        }
		        else
		        {
		           m_checkoutIcon = this.getBlankIcon();
		        }
		    }
		    else
		    {
		    	m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(11);
		    }
		} catch (Exception ex) {
			// On failure the blank icon is returned but not cached, so the next call tries again.
			System.out.println("WcmDlgItemImpl: getCheckoutIcon exception " + ex.getMessage());
			return this.getBlankIcon();
		}
            
        return m_checkoutIcon;
    }
    
    public Icon getBlankIcon(){
    	return WcmDlgIcons.getSmallTypIcon(12);
    }
    
    public int getVersionChoice(){
    	return m_nVersionChoice;
    }
    
    public void setVersionChoice(int versionChoice){
    	m_nVersionChoice = versionChoice;
    }
    
    /**
     * Returns the cached children, rebuilding them when the item is dirty, when none are loaded,
     * or, except on the network item, when the request holds a type the stored filter lacks.
     * Example: loaded with {1, 2}, list({2}) reuses the cache while list({15}) reloads.
     */
    public WcmDlgItem[] list(int[] types)  throws WcmException 
    {
        try  
        {
            if (m_dirty)
            {
                clearContents();
            }
            if (m_contents == null)
            {
                initContents(types);
            }    
            else if (m_itemType != 1)
            {
                if (filterTypesChanged(types))
                {
                    clearContents();
                    initContents(types);
                }
            }
            // initContents leaves the item dirty when it finds no children, but this clears it
            // anyway; m_contents stays null then, so the next call loads again.
            m_dirty = false;
        }    
        catch (WcmException e)
        {
        	// WcmExceptions pass through unchanged; any other exception is wrapped with the list
        	// key.
        	throw e;
        }
        catch (Exception e) 
        {
    		throw new WcmException("client.WcmDlgItem.list", "Failed to get containees. Exception {0}.", e.getMessage());
        }
        // Null when the load found no children.
        return m_contents;
    }
    
    public boolean isDirectory()
    {
        return m_isDirectory;
    }
  
    public boolean isVirtualDirectory() {
    	// True for directories, and for versioning-enabled items whose parent is a directory; the
    	// parent is only read when the flag is set.
    	return (m_isDirectory || (m_isVersioningEnabled && m_parent.isDirectory()));
    }    
    
    public boolean isRoot()
    {
    	return m_isRoot;
    }    
    
    public boolean isReserved(){
    	return m_isReserved;
    }
    
    public boolean isVersionItem(){
    	// A version item is a document whose parent is also a document, which is how the document
    	// branch of initContents builds version children.
    	if (m_parent == null)
    		return false;
    	else
    		return ((this.getItemType() == 4)&&(m_parent.getItemType() == 4));    	    	
    }
    
    public boolean getIsReservation(){
    	return m_isReservation;
    }
    
    public ReadableMetadataObject getWcmObject()
    {
        return m_wcmObject;
    }   
    
    public void setWcmObject(ReadableMetadataObject bsObj){
        m_wcmObject = bsObj; 
    }
    
    public String getLabel()
    {
        return m_label;
    }        
    
    public WcmDlgItemImpl getParent()
    {
        return m_parent;
    }
    
    public int getItemType()
    {
    	return m_itemType;
    }    
    
    public WcmDlgItem getObjectStore() throws WcmException
    {
    	// Store items answer with themselves without caching; other items reuse the cache, then
    	// ask their parent, and only when parentless look up the store by id through the session.
    	if (m_objectStore == null)
    	{
    		if (m_itemType == 2)
    			return this;

    		WcmDlgItemImpl parent = m_parent;
    		if (parent != null)
    		{
    			m_objectStore = (WcmDlgItemImpl)parent.getObjectStore();    			
    			return m_objectStore;    			
    		}
    		else
    		{
                if(getSession() != null )
                {
                    // Builds a fresh store item with no parent; getRoot on items under it
                    // therefore gets null.
                    String objStoreId = m_wcmObject.getObjectStoreId();
                    ObjectStore objStoreObject = ObjectFactory.getObjectStore( objStoreId, m_sess );
                    WcmDlgItemImpl objStoreItem = new WcmDlgItemImpl( objStoreObject, 2 );
                    m_objectStore = objStoreItem;
                    return m_objectStore;
                }
    			else{
        			// Reached only when no session has been set.
        			System.out.println(" No ObjectStore item found for " + this.getLabel());
	                throw new WcmException("client.WcmDlgItemImpl.ObjectStoreFindError", "Failed to locate ObjectStore");    				
    			}
    		}
    	}  
    	
    	return m_objectStore;
    }    
    
    public String getObjectStoreLabel() 
    {
    	// Store items use their own label; others take the label of the nearest store ancestor.
    	// With no such ancestor it returns null and, leaving the cache empty, walks again next
    	// time.
    	if (m_objectStoreLabel == null)
    	{
    		if (m_itemType == 2)
    		{
    			m_objectStoreLabel = m_label;
    			return m_objectStoreLabel;
    		}

    		WcmDlgItemImpl parent = m_parent;
    		while (parent != null)
    		{
    			if (parent.getItemType() == 2)
    			{
    				m_objectStoreLabel = parent.getLabel();
        			return m_objectStoreLabel;
    			}
    			parent = parent.getParent();    			
    		}
    	}
    	
    	return m_objectStoreLabel;
    }
    
    public ClassDescription getClassDescription() 
    {
        return m_classDescription;
    }
    
    public String getClassName() 
    {
        return m_className;
    }
    
    public String getId()
    {
    	return m_id;
    }

    public String getMimeType()
    {
    	return m_mimeType;
    }
    
    public WcmDlgItemImpl getLastContainee(){
    	
    	// Assumes children are loaded and at least one exists, as does getContaineeCount.
    	return m_contents[m_contents.length -1];
    }
    
    public int getContaineeCount(){
    	return m_contents.length;
    }
    
    public String getMajorVersionNumber(){
    	return m_majorVersionNumber;
    }
    
    public String getMinorVersionNumber(){
    	return m_minorVersionNumber;	
    }
    
    public String getCurrentLifecycleState()
    {
    	// Null when no state is set. Otherwise the cached index is checked first, then the list is
    	// scanned and the index updated. Example: states {Draft, Review, Approved}, state
    	// "review": index 0 fails, the scan sets it to 1.
    	if((m_currentState==null) || (m_currentState.equalsIgnoreCase("")))
    		return null;
    	else{
    	    // getting  LifeCycleStates values
    	    if(m_lifecycleStates == null){
    	    	// Cast to Document, so lifecycle lookups only suit items wrapping documents.
    	    	m_lifecycleStates = ((Document)m_wcmObject).getLifeCycleStates();
    	    }
   	    	if(m_lifecycleStates[m_currentStateIndex].equalsIgnoreCase(m_currentState))
   	    	    return m_currentState;
    	    else{
   	    	    for(int i=0; i<m_lifecycleStates.length; i++){
   	    	    	if(m_lifecycleStates[i].equalsIgnoreCase(m_currentState)){
   	    	    		m_currentStateIndex = i;
   	    	    		break;
   	    	    	}
   	    	    }
   	    	    // A state missing from the list is still returned, with the index left unchanged;
   	    	    // the previous and next lookups then answer null.
   	    	    return m_currentState;
    	    }
        }
    }
    
    public String getLastLifecycleState()
    {
    	if(this.getCurrentLifecycleState()==null)
    	   return null;
    	else{
    		// Null when there is no state, at the first position, or when the current state was
    		// not found. Example: index 1 in {Draft, Review, Approved} gives "Draft".
    		if(m_currentStateIndex<=0 || !m_lifecycleStates[m_currentStateIndex].equalsIgnoreCase(m_currentState))
    			return null;
    		else
    			return m_lifecycleStates[m_currentStateIndex -1];
    	}
    }
    
    public String getNextLifecycleState()
    {
    	if(this.getCurrentLifecycleState()==null)
    	   return null;
    	else{
    		// Null at the last position or when the state was not found; index 1 in the same list
    		// gives "Approved".
    		if(m_currentStateIndex>=(m_lifecycleStates.length -1) || !m_lifecycleStates[m_currentStateIndex].equalsIgnoreCase(m_currentState))
    			return null;
    		else
    			return m_lifecycleStates[m_currentStateIndex+1];
    	}
    }
    
    public VersionSeries getVersionSeries(){
    	return m_versionSeries;
    }
    
    public boolean canCheckout(){
        // Only document items can be checked out.
        if (m_itemType != 4){
            return false;
        }
        
        try 
        {
        	
        	// if Current Version and non-reserved, version Object item can be check out.
            if(((Document)m_wcmObject).getPropertyBooleanValue("IsCurrentVersion"))
		    {
		   	    // A reserved current version can be checked out again only when its reservation
		   	    // has type 32 and was created by the current user, compared ignoring case; that
		   	    // case also sets m_assumeCheckout.
		   	    if(m_isReserved){
		         // if checkout document not belong to current user, it can not be checkout again
		         Document resvDoc = ((Document)m_wcmObject).getReservation();
		         if(resvDoc.getPropertyIntValue("ReservationType") == 32)
		         {
		             String resvOwner = resvDoc.getPropertyStringValue("Creator");
		             if(WcmString.compareIgnoreCase(getUserName(), resvOwner)==0)
		             {
		            	     // The doc was checkout by myself, so it can be checked out again
		            	 m_assumeCheckout = true;
		                 return true;
		             }
		         }
		   	    }
		   	    // Any other reserved current version is refused; an unreserved one is allowed.
		   	    return !m_isReserved; // Current Version is reservation or IsReservation, so it can not be checkout. 
		    }
       		else
            {
           		// if current version is not a reserved object, then this version Object can be check out.
           		if(this.isVersionItem()){
           			return false;
           		}	
           		Document curDoc = (Document)m_versionSeries.getCurrentVersion();
           		return (!isCheckedout(curDoc));
            }
         } catch (Exception ex) {
        	 // version not exist in parent(as highlighted item) container
			 if (m_parent != null)
				 m_parent.setDirty();
			 return false;
		 }
    }
    
    public int getLastSelectedRow()
    {
        return m_lastSelectedRow;
    }
    
    public void setLastSelectedRow(int nIndex)
    {
    	m_lastSelectedRow = nIndex;
    }    
    
    /**
     * Returns the pathname of this item.
     * 
     * @return path name of item.
     */
    public String getPathname()
    {
        // Store items give "label:\"; others climb to the nearest store and prefix it. Example:
        // store "OS1", folder "A", document "b.txt" gives "OS1:\A\b.txt". With no store ancestor
        // the path has no prefix.
        String str = getLabel();

    	if(getItemType()==2){
    	    return str+":\\";
    	}
    
    	WcmDlgItemImpl parent = getParent();    	
    	while (parent != null && parent.getItemType() != 2)
    	{
    		str = parent.getLabel() + "\\" +  str;
    		parent = parent.getParent();    	
    		
    	}

    	// prefix the object store label
    	if (parent != null && parent.getItemType() == 2)
    	{
    		str = parent.getLabel() + ":\\" + str;
    	}

    	return str;
    }
    
    /**
     * Returns the pathname of this item for folder item.
     * For call from edit->copy and edit->cut
     * @return path name of item.
     */
    public String getPathnameWithoutOS(){
         // Climbs until it meets a store item, so it needs one in the parent chain; the example
         // above gives "\A\b.txt".
         StringBuffer  buff =new StringBuffer();
         WcmDlgItemImpl dlgItem = this;
         while(dlgItem.getItemType() != 2){
           buff.insert(0,"\\"+dlgItem.getLabel());
           dlgItem = dlgItem.getParent();
         }
         return buff.toString();
    }
    
    public String getContainmentPath()
    {
    	// Joins ancestor labels with "/", stopping before the root; the immediate parent is always
    	// included, even when it is the root. Example: network, OS1, A, then this document gives
    	// "OS1/A".
    	String str = "";
    	WcmDlgItemImpl parent = getParent();
    	if (parent != null)
    	{
    		str = parent.getLabel();
    		parent = parent.getParent();
    	}

    	while (parent != null && !parent.isRoot())
    	{
    		str = parent.getLabel() + "/" + str;
    		parent = parent.getParent();    			
    	}
    	return str;
    }
    
    /**
     * These property description getters return null except on object store items.
     */
    public PropertyDescriptions getFolderBasePropDescs(){
        return m_folderBasePropDescs;
    }
    
    public PropertyDescriptions getFolderDetailPropDescs(){
        return m_folderDetailPropDescs;
    }
    
    public PropertyDescriptions getFolderDefaultDetailPropDescs(){
        return m_folderDefaultDetailPropDescs;
    }
    
    public PropertyDescriptions getDocumentBasePropDescs(){
        return m_documentBasePropDescs;
    }    
    
    public PropertyDescriptions getDocumentDetailPropDescs(){
        return m_documentDetailPropDescs;
    }    
    
    public PropertyDescriptions getDocumentVersionsPropDescs(){    	
        return m_documentVersionsPropDescs;
    } 
    public PropertyDescriptions getDocumentDefaultDetailPropDescs(){
        return m_documentDefaultDetailPropDescs;
    }   
    
    public PropertyDescriptions getDocumentDefaultVersionsPropDescs(){        
        return m_documentDefaultVersionsPropDescs;
    }     
    
    public String getFolderNamePropName(){
        return m_folderNamePropName;
    }    
    
    public String getDocumentNamePropName(){
        return m_documentNamePropName;
    } 
    
    /**
     * Column property names are filled on store items by createDocumentPropDescs, from preferences
     * or the fixed defaults.
     */
    public String[] getDetailedNames(){
        return m_detailedNames;
    }    
    
    public String[] getVersionsNames(){
        return m_versionsNames;
    } 
    
    public String[] getDetailedValues(){
    	return m_detailedValues;
    }
    
    public String[] getVersionsValues(){
    	return m_versionsValues;
    }    
   
    // setter functions
    public void setLabel(String label){
    	m_label = label;
    }
    
    public void setClassDescription(ClassDescription cd){
    	m_classDescription = cd;
    }
    
    public void setIsReserved(boolean isReserved){
    	m_isReserved = isReserved;
    }
    
    public void setMimeType(String mimeType){
    	m_mimeType = mimeType;
    }
    
	public void setVersionSeries(VersionSeries vs){
		m_versionSeries = vs;
	}
	
	public void setIsReservation(boolean isReservation){
		m_isReservation = isReservation;
	}
	
	public void setIsCompoundDocument(boolean isCompound) {
	    m_isCompoundDocument = isCompound;
	}
	
	public void setCurrentLifecycleState(String currentState){
		m_currentState = currentState;		
	}
	
	public void setMajorVersionNumber(String majorVersionNumber){
		m_majorVersionNumber = majorVersionNumber;
	}
	
	public void setMinorVersionNumber(String minorVersionNumber){
		m_minorVersionNumber = minorVersionNumber;
	}	

	public void setDetailedValues(String[] detailedValues){
		m_detailedValues = detailedValues;
	}
	
	public void setVersionsValues(String[] versionsValues){
		m_versionsValues = versionsValues;
	}
	
    public void appendChild(WcmDlgItemImpl child, int[] filterTypes)
    {
        if (m_contents == null)
        {
            m_contents = new WcmDlgItemImpl[1];
            m_contents[0] = child;
            m_filterTypes = filterTypes;
        }
        else
        {
            WcmDlgItemImpl[] newContents = new WcmDlgItemImpl[m_contents.length+1];
            if (m_contents.length > 0)
            {
                System.arraycopy(m_contents,0,newContents,0,m_contents.length);
            }
            newContents[m_contents.length] = child;
            m_contents = newContents;
        }
    }
    
    public WcmDlgItem getChildById(String Id) throws WcmException
    {
    	// Loads children with filter {1, 2} when none are loaded, then matches ids ignoring case;
    	// null when nothing matches.
    	if (m_contents == null)
    	{
	        int [ ] types = { 1, 2 };
	        initContents( types );
    	}
    	if (m_contents != null)
    	{
    		for (int i = 0; i < m_contents.length; i ++) 
    		{
    			if (m_contents[i].getId().equalsIgnoreCase(Id))
    			{
    				return m_contents[i];
    			}
    		}
    	}
    	return null;
    }

   // Returns true if there are contents, no contents return false
     
    public boolean hasContents()
    {
    	// False also after clearContents or when the last load found no children.
    	if (m_contents == null)
    		return false;
    	else
    		return true;
    }
    
    public boolean getObjectStoreIsDown(){
    	return m_objectStoreIsDown;
    }
    
    public void setObjectStoreIsDown(){
    	// Rebuilds the small icon at once so a store item shows the down icon; the big icon is not
    	// touched.
    	m_objectStoreIsDown = true;
    	m_icon = itemIcon();
    }
    
    public WcmDlgItemImpl [ ] getContents()
    {
        return m_contents;
    }
    
	/**
	 * Method refreshItem.
	 */
	public void refreshItem() throws WcmException {
		// Only document items refresh: children are dropped, the wrapped object reloaded, and init
		// run again so all properties are read anew. A ClassCastException from refresh is ignored.
		if(m_itemType != 4)
			return;

		// reinitialize all the values
	    clearContents();
        try{
        m_wcmObject.refresh();
        } catch( ClassCastException c ){}
        try {
	        init( m_itemType );
        } catch (Exception e) {
        	throw new WcmException("client.WcmDlgItem.FailInitItem", "Fail to initialize item. Exception {0}.", e.getMessage());
        }
	}

	public boolean refreshVersionState(){
		// Detects a change in IsReserved after reloading the object and marks the item dirty when
		// it changed.
		boolean stateChanged = false;
		
		try{
			if(m_itemType != 4)
				return stateChanged;
		 		
			boolean old_isReserved = m_isReserved;
			try
			{
				m_wcmObject.refresh();
			}
			catch( ClassCastException c )
			{}
			
			m_isReserved = ( (Document)m_wcmObject ).getPropertyBooleanValue( "IsReserved" );
			if(old_isReserved != m_isReserved){
				stateChanged = true;
				m_dirty = true;
				// When a reservation is released, the series' current version replaces the wrapped
				// object: on the parent when this is a version item, else on this item; then that
				// item is refreshed.
				if(!m_isReserved){
					ReadableMetadataObject newObj = ((Document)m_wcmObject).getVersionSeries().getCurrentVersion();
					if(m_parent!=null && (m_parent.getItemType()==4)){
						m_parent.setWcmObject(newObj);
						m_parent.refreshItem();
					}
					else{
				    	m_wcmObject =newObj;
					    refreshItem();
					}	
				}				
			}	
		} catch (Exception e) {
			// Errors are logged and the flag reached so far is returned.
			System.out.println("[Internal Error]Failed to refresh property - " + e.getMessage());
		}
		
		return stateChanged;
	}
	
    /**
     * Static and synchronized, so every item in the tree sees one session and one preferences
     * object.
     */
    public static synchronized void setSession( Session sess ) 
    { 
    	m_sess = sess; 
    }
    
    public static synchronized Session getSession() 
    { 
    	return m_sess; 
    }
    
    /**
     * Set the site preference object reference.
     * 
     * @param sitePrefs
     */
    public static synchronized void setSitePreferences(WcmSitePrefs sitePrefs){
    	m_sitePrefs = sitePrefs;
    }
    
    /**
     * Get the site preference object reference.
     */
    public static synchronized WcmSitePrefs getSitePreferences(){
    	return m_sitePrefs;
    }
    
    /**
     * getUserName caches its value in m_userName and getUserDisplayName caches its value in
     * m_userDisplayName. An empty or failed lookup falls back to the userid entry of the session token.
     */
    public String getUserName()
	{
		if ( m_userName == null )
		{
			if( m_sess != null )
			{
				// verify runs outside the try, so its failures reach the caller; only the property
				// read is guarded. With no session the name stays null and is looked up again next
				// call.
				User user = m_sess.verify();
				try {
					if(user != null)
						m_userName = user.getPropertyStringValue( "ShortName" );
				} catch (Exception e) {
					System.out.println("Error in WcmDlgItemImpl::getUserName(): " + e.getMessage() );
				}
				if((m_userName == null) ||(m_userName.length ()== 0)) {
					String sToken =	m_sess.getToken();
					HashMap oTokenMap = m_sess.fromToken( sToken );
					m_userName = (String)oTokenMap.get( "userid" );
				}
			}
		} 
		
		return m_userName;
	}

    public String getUserDisplayName()
	{
		if ( m_userDisplayName == null )
		{
			if( m_sess != null )
			{
				// Same lookup as getUserName, using the user's name instead of its short name; the
				// fallback is the same userid token entry.
				User user = m_sess.verify();
				try {
					if(user != null)
						m_userDisplayName = user.getName();
				} catch (Exception e) {
					System.out.println("Error in WcmDlgItemImpl::getUserDisplayName(): " + e.getMessage() ); 
				}
				if((m_userDisplayName == null) ||(m_userDisplayName.length ()== 0)) {
					String sToken =	m_sess.getToken();
					HashMap oTokenMap = m_sess.fromToken( sToken );
					m_userDisplayName = (String)oTokenMap.get( "userid" );
				}
			}
		} 
		
		return m_userDisplayName;
	}
    
    public void initObjectStores( ObjectStores objStores ) throws Exception
    {
    	int i = 0;

    	// Only the network item holds object stores as children.
    	if( m_itemType != 1 )
    	{
    		throw new WcmException("client.WcmDlgItem.ObjectMustBeNetworkItem", "Object must be network item.");
    	}

        // Null or empty input leaves m_contents as it was; stores are sorted by PropertyUtil, and
        // each becomes a child of this item.
        if( ( objStores != null ) && ( objStores.size() > 0 ) )
        {
            objStores = PropertyUtil.sort( objStores );

            int size = objStores.size();
            Vector objStoreItems = new Vector();

            for ( i = 0; i < size; i++ )
            {
                try 
                {
                	WcmDlgItemImpl objStoreItem = new WcmDlgItemImpl((ObjectStore)objStores.get( i ), 2, this );
                	objStoreItems.add(objStoreItem);
                } catch (WcmException e) {
                	// object stores that fail to initialize are left out
                }
            }
            
            // Only stores that initialized are kept, so the array can be shorter than the input.
            m_contents = new WcmDlgItemImpl[objStoreItems.size()];
            m_contents = (WcmDlgItemImpl[] )objStoreItems.toArray(m_contents);
        }
    }

    /**
     * Get the EntireNetwork object associated with this WcmDlgItemImpl
     * 
     */
    public EntireNetwork getEntireNetworkObject()
    {
    	return m_networkObj;
    	
    }
    
	/**
     * get the Document PropertyName from the object store preferences.
     */
    public String getDocumentNameProperty()
    {
        String nameProp;
        try {
            // Preferences are looked up by store label; any exception, including missing
            // preferences, falls back to "DocumentTitle".
            nameProp =m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDocumentNameProperty();
        } catch ( Exception ex ) {
            System.out.print("Got exception from sitePref - getDocumentNameProperty().  Use 'Document Title'.");
            ex.printStackTrace();
            nameProp = "DocumentTitle";
        }
        return nameProp;
    }
    
    /**
     * get the Folder PropertyName from the object store preferences.
     */
    public String getFolderNameProperty()
    {
        String nameProp;
        try {
            // Same lookup for folders; any failure falls back to "FolderName".
            nameProp = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getFolderNameProperty();
        } catch ( Exception ex ) {
            System.out.print("Got exception from sitePref - getFolderNameProperty().  Use 'FOLDER'.");
            ex.printStackTrace();            
        	nameProp = "FolderName";
        }
        return nameProp;
    }

    public boolean isAssumeCheckout(){
    	return m_assumeCheckout;
    }
    /**
     * init item
     */
    private void init(int type)  throws WcmException, PropertyNotFoundException
    {
        // The type is stored first because getObjectStore, called by the branches below, reads it;
        // for a store item it returns the item itself.
        m_itemType = type;
        switch (type)
        {

        case 2:
            // object store
            m_isRoot = false;            
            m_isDirectory = true;
            m_id = m_wcmObject.getId();
        	// Store items load their own properties, then build the folder and document property
        	// description sets from the store preferences.
        	WcmItemProperty.setObjStoreItemProperty(this);    		
        	// folderBasePropDescs
        	createFolderPropDescs();
        	// documentBasePropDescs
        	createDocumentPropDescs();
        	
            break;
            
        case 3:
            // folder
        	m_isRoot = false;
            m_isDirectory = true;
            m_id = m_wcmObject.getId();
            WcmItemProperty.setFolderItemProperty(this, (WcmDlgItemImpl)getObjectStore());
            break;
            
        case 4:
            // document
        	m_isRoot = false;
        	m_isDirectory = false;
        	m_id = m_wcmObject.getId();
            WcmItemProperty.setDocItemProperty(this, (WcmDlgItemImpl)getObjectStore());
            // A document whose parent is not a directory, which means a version listed under a
            // document, also gets version properties.
            if((m_parent!= null) && (! m_parent.isDirectory()))
                WcmItemProperty.setVersionItemProperty(this, (WcmDlgItemImpl)getObjectStore());
        	break;

        case 5:
            // custom object
            m_isRoot = false;            
            m_isDirectory = false;
            m_id = m_wcmObject.getId();
            WcmItemProperty.setCustomObjProperty( this, (WcmDlgItemImpl)getObjectStore() );
            break;
            
        default:
            System.out.println("Error! Unsupported item type " + type);
            throw new WcmException("client.WcmDlgItemImpl.UnsupportedItemType", "Unsupported Item Type");
        }               
    } 

    /**
     * init containees
     */
    private void initContents(int[] filterTypes)  throws WcmException
    {
        try {

            // A null filter becomes an empty array, which normalizeType then turns into the folder
            // type alone, {2}.
            if (filterTypes == null)
            {
                // all children
                filterTypes = new int[] { };
            }
            
            // Searches use a copy, while m_filterTypes keeps the caller's array.
            int[] localTypes = (int[]) filterTypes.clone();
            
            // Marked dirty first, so an early return or a failure below leaves the item dirty.
            setDirty();
            
            int i=0;
            int size =0;
            int j=0;
            
            BaseObjects objs;            
            switch (m_itemType)
            {
                case 1:                
                    // network: list the object stores of the first domain
                    ObjectStores oss = null;

                    // Only the first domain is used; with no domains, null is passed and no stores
                    // are listed.
                    Domains domains = m_networkObj.getDomains();
                    if (domains.size() > 0)
                    {
                    	Domain curDomain = (Domain) domains.get(0);
                    	oss = curDomain.getObjectStores();
                    }

            	    initObjectStores( oss ); 
             	    
                    break;
                    
                case 2:
                    // object store: list the contents of the root folder
                    Folder fldr = null;
                    try{
                      // A failed root folder lookup becomes a not-found or permissions error.
                      fldr = ((ObjectStore)m_wcmObject).getRootFolder();
                    } catch (Exception ex) {
                    	throw new WcmException("client.WcmDlgItemImpl.NoObjOrPermissionsError", "Object not found or permissions error.  Exception message: {0}", ex.getMessage());
                    }
                    
                    if(fldr == null)
                    	return;
                    
                    try{
                    	objs = SearchContainees(normalizeType(localTypes), fldr);                    
                    } catch (Exception ex) {
                    	                    	
                        // A failed search is classified: if the access mask cannot be read, a
                        // permissions error; if bit 0x80 of it is clear, insufficient permissions;
                        // otherwise the search exception is rethrown. The outer catch rewraps all
                        // three.
                        int asMask = 0;
                        try {
                            asMask = fldr.getAccessMask();
                        } catch (Exception ex1) {
                            throw new WcmException("client.WcmDlgItemImpl.PermissionsError", "Permissions Error");
                        }
                        
                        if( (asMask & 0x80) == 0) {
                            throw new WcmException("client.WcmDlgItemImpl.InsufficientPermissions", "Insufficient Permissions");
                        }else{
                            throw ex;
                        }
                    }
                    
                    if(objs!= null && objs.size()>0)
                    {
                    	size = objs.size();
                    	Vector folderItems = new Vector();
                    	
                    	// At the store root only folders and stored searches are kept, stored
                    	// searches as document items; any other result is dropped.
                    	for(i=0; i < size; i++){
                    		if (objs.get( i ) instanceof Folder){
                    			WcmDlgItemImpl item = new WcmDlgItemImpl((Folder)objs.get(i), 3, this);
                    			folderItems.add(item);
                    		}
                    		else if(objs.get( i ) instanceof StoredSearch){
                    			WcmDlgItemImpl item = new WcmDlgItemImpl((ReadableMetadataObject)objs.get(i), 4, this);
                    		    folderItems.add(item);
                    		}
                    	}
                    	m_contents = new WcmDlgItemImpl[folderItems.size()];
                    	m_contents = (WcmDlgItemImpl[]) folderItems.toArray(m_contents);
                    }else{
                 	    return;
                    }
                    break;
                    
                case 3:
                    // folder
                    objs = SearchContainees(normalizeType(localTypes), (Folder)m_wcmObject);
                	
                    if(objs!= null && objs.size()>0)
                    {
                        size = objs.size();
                        ReadableMetadataObjects RMDObjs = (ReadableMetadataObjects)objs;
                        
                        // Results are ordered by the Name property before items are built.
                        RMDObjs.orderByProperty("Name");
                        objs = RMDObjs;
                        
                        m_contents = new WcmDlgItemImpl[size];
                        
                        // Tests run in this order, so an object passing an earlier test never
                        // reaches a later one; an object matching none aborts the whole listing.
                        for(i=0; i < size; i++){
                           if (objs.get( i ) instanceof Folder){
                              m_contents[i] = new WcmDlgItemImpl((Folder)objs.get(i), 3, this);
                           }else if (objs.get( i ) instanceof CustomObject)
                           {                        	   
                               m_contents[i] = new WcmDlgItemImpl( (ReadableMetadataObject)objs.get( i ), 5, this );
                           }
                           else if (objs.get( i ) instanceof ReadableMetadataObject){
                              m_contents[i] = new WcmDlgItemImpl( (ReadableMetadataObject)objs.get( i ), 4, this );                           
                        	}
                            else{                            	
                        	   System.out.println("Unknown objects from Folder.containees()!!");
                               throw new WcmException("client.WcmDlgItemImpl.UnsupportedItemType", "Unsupported Item Type");                       	   
                            }
                        }
                    }else{
                 	    return;
                    }
                    break;                    
               
                case 4:
                    // document: list its versions, skipping reservations
                    objs = ((Document)m_wcmObject).getVersions();
                 
                    if(objs!= null && objs.size()>0)
                    {
                    	size = objs.size();
                    	Vector items = new Vector();
                    	for(i=0; i < size; i++)
                    	{
                    		WcmDlgItemImpl item = new WcmDlgItemImpl((ReadableMetadataObject)objs.get(i), 4, this);
                    		if (!item.getIsReservation())
                    			items.add(item);
                    	}	
                    	m_contents = new WcmDlgItemImpl[items.size()];
                    	m_contents = (WcmDlgItemImpl[]) items.toArray(m_contents);
                    }else{
                 	    return;
                    }
                    break;                    
                default:
                    System.out.println("Invalid WcmDlgItem type " + m_itemType);
                    throw new WcmException("client.WcmDlgItemImpl.UnsupportedItemType", "Unsupported Item Type");
            }
            
            // did this update
            clearDirty();

            // Reached only when children were found; the caller's types, or the empty array for
            // null, are stored rather than the normalized list.
            m_filterTypes = filterTypes;
            
        } 
        catch (Exception e) 
        {            
            // Every failure, including WcmExceptions thrown in the branches, is rewrapped with
            // this item's label and the inner message.
            throw new WcmException("client.WcmDlgItemImpl.InitContentsException", "Failed to get contents from {0} due to - {1}.", m_label, e.getMessage());
        } 
        
    }    
    
   /**
     * Runs one singleObjectType search per requested type under the given folder
     * and merges the results.
     * 
     * @param types   the Object Types
     * @param fldr    the Folder being searched under
     */
    
    private BaseObjects SearchContainees(int[] types, Folder fldr)
    {
        // Runs one search per type and merges results into the first non-null result with addAll.
        // Folders run with 2; document types and custom objects run with 1; other types build a
        // query that is never run. Null when no session or nothing found.
        BaseObjects retBaseObj = null;
        
        // Get ObjectStore Label
        String strObjLabel = getObjectStoreLabel();
        // Get SitePref MaxDocs info
        getSitePreferenceDocumentMaxSize();        
        
        // If session is valid
        if (m_sess != null)
        {
            // Get a new Search for the Session
            Search mySearch = ObjectFactory.getSearch(m_sess);        
            // One Search object serves every type in the loop.
            BaseObjects baseObj = null;
            
            for (int i = 0; i < types.length; i ++) 
            {
                // Construct the XML String, based on ObjectType, Folder Id, ObjectStore Name and Max Document List View Setting
                String strSearchXML = constructSingleObjectTypeSearchXMLString(types[i], fldr.getId(), strObjLabel);

                // Clear return base objects
                baseObj = null;   
                
                if (types[ i ] == 2)
                    baseObj = mySearch.singleObjectTypeExecute(strSearchXML, 2);
                else if ((types[ i ] == -101) ||
						 (types[ i ] == -100) ||
						 (types[ i ] == 1160) ||  
						 (types[ i ] == 1) || 
                         (types[ i ] == 15))
                    baseObj = mySearch.singleObjectTypeExecute(strSearchXML, 1);
                                    
                if (baseObj != null)
                {
                    if (retBaseObj == null)
                        retBaseObj = baseObj;
                    else
                        retBaseObj.addAll(baseObj);
                }
            }
        }
        
        return retBaseObj;
    }   

	/**
	 * This routine is called to construct FWCM SingleObjectTypeSearch XML string.
	 * This string is then pass into Search.singleObjectTypeExecute() API to do the Search.
	 * 
	 * @param type          the Object Type being searched
	 * @param fldrId        the Folder Id being searched
	 * @param objectStoreName   the ObjectStore Name being searched
	 */
    private String constructSingleObjectTypeSearchXMLString(int type, String fldrId, String objectStoreName){
		// The folder type queries folders; every other type queries documents, narrowed below by
		// class.
		String strObjectType = SRCHXML_DOCTYPE;
		
		if (type == 2 ) {
		    strObjectType = SRCHXML_FOLDERTYPE;
		}else {
		    strObjectType = SRCHXML_DOCTYPE;
		}
		
		// Example for folders in folder F of store "OS1", name FolderName, cap 500:
		// <request><objectstores mergeoption='union'><objectstore
		// id='OS1'/></objectstores><querystatement tablealias="d">SELECT d.Id, FolderName FROM
		// Folder d Where d.This INFOLDER 'F' AND d.IsHiddenContainer = false ORDER BY
		// FolderName</querystatement><options maxrecords='501' cursorlocation='client'
		// objectasid='false'/></request>.
		StringBuffer sbfXML = new StringBuffer(256);
		
		sbfXML.append(SRCHXML_REQUEST_BEG);
		sbfXML.append(SRCHXML_OBJSTORES_BEG);
		// The store is named by its label, which this item gets from getObjectStoreLabel.
		sbfXML.append("<objectstore id=").append("'").append(objectStoreName).append("'/>");
		sbfXML.append(SRCHXML_OBJSTORES_END);
		sbfXML.append(SRCHXML_QUERYSTATEMENT_BEG);
		sbfXML.append("SELECT d.Id, ");
		
		String nameProp;
		// The selected and sorted column is the name property for the type, each read from the
		// store preferences with its own fallback.
		if (type== 2 )
			nameProp = this.getFolderNameProperty();
		else if (type == 15)
        	nameProp = this.getCustomObjectNameProperty();
		else
			nameProp = this.getDocumentNameProperty();

		sbfXML.append(nameProp).append(" FROM ").append(strObjectType).append(" Where d.This INFOLDER '").append(fldrId).append("'");
		
		// Append FROM-WHERE clause
		if (type == -101)
			sbfXML.append(" AND IsClass(d, PublishTemplate)");
		
		// Stored Query is a document
		else if (type == -100)
			sbfXML.append(" AND IsClass(d, StoredSearch)");
		
		// Workflow Template is a document
		else if (type == 1160)
			sbfXML.append(" AND IsClass(d, WorkflowDefinition)");
		
		else if (type == 2)
			sbfXML.append(" AND d.IsHiddenContainer = false");

		else if (type == 15)
			sbfXML.append(" AND IsClass(d, CustomObject)");
		
		// Append ORDER BY clause
		sbfXML.append(" ORDER BY ").append(nameProp);
	
		sbfXML.append(SRCHXML_QUERYSTATEMENT_END);
		
        // Get SitePref MaxDocs info
        int nPreferListSize = getSitePreferenceDocumentMaxSize();
        
		// One record more than the cap is requested; a cap of 500 gives maxrecords='501'.
		nPreferListSize = nPreferListSize+1;
		sbfXML.append("<options maxrecords=").append("'").append(nPreferListSize).append("'");
		sbfXML.append(" cursorlocation='client'").append(" objectasid='false'/>"); 
		
		sbfXML.append(SRCHXML_REQUEST_END);    		
		
		String strXML = sbfXML.toString();
    		
		return strXML;
	}    

    /**
     * Get current value of the custom objectproperty
     * 
     */
    public String getCustomObjectNameProperty()
    {
        String nameProp;
        try {
            nameProp = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getCustomObjectNameProperty();
        } catch ( Exception ex ) {
            System.out.print("Got exception from sitePref - getCustomObjectNameProperty().  Use 'ID'.");
            ex.printStackTrace();            
        	nameProp = "Id";
        }
        return nameProp;
    }

    /**
     * Get current value of the site preference for MaxDocumentList View Count
     * 
     */
    public static int getSitePreferenceDocumentMaxSize()
    {
        // Static, so it reads the shared preferences; any exception, including unset preferences,
        // or a value of zero or less gives 500.
        int nPreferListSize = 0;
        
        try {
            nPreferListSize = m_sitePrefs.getFilterDocumentMaxResults();         
        } catch ( Exception ex ) {
            System.out.print("Got exception from sitePref - getFilterDocumentMaxResults();.  Use 'DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS'.");
            ex.printStackTrace();            
        	nPreferListSize = DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS;
        }
        
        if (nPreferListSize <= 0){
            nPreferListSize = DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS;
        }

        return nPreferListSize;
    }        
    
    // auxillary functions

    /**
     * get the corresponding icon 
     */
    private ImageIcon itemIcon()
    {
        // Store items use another icon when marked down; documents are chosen by MIME type and
        // compound flag; every other item by its type.
        switch (m_itemType)
        {
            case 2:
            	if(m_objectStoreIsDown)
            	    return WcmDlgIcons.getSmallTypIcon(6);
                return WcmDlgIcons.getSmallTypIcon(m_itemType);
                                
            case 4:
                return WcmDlgIcons.getSmallDocIcon(m_mimeType, m_isCompoundDocument);

            default:            
                return WcmDlgIcons.getSmallTypIcon(m_itemType);
        }
    }
    
	private ImageIcon itemBigIcon(){
	    // Big icons choose documents by MIME type only, without the compound flag.
	    if(m_itemType != 4){
	    	return WcmDlgIcons.getBigTypIcon(m_itemType);
	    }else{
    	    return WcmDlgIcons.getBigDocIcon(m_mimeType);	        
	    }
	}
	
    
    private int[ ] normalizeType (int[ ] origTypes)
    {
    	// Ensures folders are always searched and drops document-derived types when the plain
    	// document type is present. Example: {1, -100} gives length 2 - 1 + 1 = 2, copies 1, skips
    	// -100, appends 2, giving {1, 2}; {} gives {2}; {2, 15} stays {2, 15}.
    	boolean bHasFolderType = false;
    	boolean bHasDocumentType = false;
		// nDocumentSubType here indicates the Document-derived class objects
		// , such as STORED_QUERY, etc...
        int nDocumentSubType = 0;
    	
		for (int i = 0; i < origTypes.length; i ++) 
		{
			if (origTypes[ i ] == 2)
			{
				bHasFolderType = true;
			}
			else if (origTypes[ i ] == 1)
			{
				bHasDocumentType = true;
			}
			else if (origTypes[ i ] == -101 || 
			         origTypes[ i ] == -100 ||
					 origTypes[ i ] == 1160)
			{
				nDocumentSubType ++;
			}
		}						
		
		int nNewTypeLen = origTypes.length;
		if (!bHasFolderType)
		{
			nNewTypeLen++;
		}
		
		if (bHasDocumentType)
		{
		    // -= document-derived-class object count:
			// PUBLISHTEMPLATE, STORED_QUERY, WORKFLOW_DEFINITION
			nNewTypeLen -= nDocumentSubType;
		}
			
		// The length counts the entries the copy loop keeps plus one slot for the added folder
		// type when it is missing.
		int[ ] types = new int[ nNewTypeLen ];
		int nNewIdx = 0;
		for (int nOrigIdx = 0; nOrigIdx < origTypes.length; nOrigIdx ++) 
		{
			// skip the Document-derived class object entry when the document type is present
			if (!bHasDocumentType || 
				!((origTypes[ nOrigIdx ] == -101) ||
				(origTypes[ nOrigIdx ] == -100) ||
				(origTypes[ nOrigIdx ] == 1160))
			   )
			{
				types[ nNewIdx ++ ] = origTypes[ nOrigIdx ];
			}			
		}

		if (!bHasFolderType) 
		{
			types[ nNewIdx ] = 2;
		}

		return types;
    }
    
    private void createFolderPropDescs() 
    {
        // Get Folder Base Prop Descs
        m_folderBasePropDescs = createBaseFolderPropDescs();
        
        // Get Folder Default Detail Prop Descs
        m_folderDefaultDetailPropDescs = createDefaultDetailFolderPropDescs();
        
        // Get Folder Detail Prop Descs
        Vector detailedNameList = new Vector();
        
        try {
            String[ ] detailedNames = null;              
            // Detail columns come from the store preferences, with ContentSize and
            // MajorVersionNumber left out and duplicates dropped in first-seen order.
            detailedNames = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDetailedProps();
            
            for (int i = 0; i < detailedNames.length; i ++)
            {
                if (!detailedNames[i].equalsIgnoreCase("ContentSize") &&
                    !detailedNames[i].equalsIgnoreCase("MajorVersionNumber") &&
                    !detailedNameList.contains(detailedNames[i]))
                {
                    detailedNameList.add(detailedNames[i]);
                }
            }
            
            m_folderNamePropName = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getFolderNameProperty();
        } catch ( Exception ex ) {
        	// Any failure, including missing preferences, falls back to the default detail set and
        	// "FolderName".
        	m_folderDetailPropDescs =createDefaultDetailFolderPropDescs();
        	m_folderNamePropName = "FolderName";
            return;
        }

        String[ ] newPropNames = new String[ detailedNameList.size() ];
        newPropNames = (String[])detailedNameList.toArray(newPropNames);       	
        m_folderDetailPropDescs = ObjectFactory.getPropertyDescriptions(newPropNames);
    }

    private void createDocumentPropDescs() 
    {
        // Get Document Base Prop Descs
        m_documentBasePropDescs = createBaseDocumentPropDescs();
        
        // Get Document Default Detail Prop Descs
        m_documentDefaultDetailPropDescs = createDefaultDetailDocumentPropDescs();

        // Get Document Default Versions Prop Descs
        m_documentDefaultVersionsPropDescs = createDefaultVersionsDocumentPropDescs();
        
        // Get Document Detail Prop Descs
        Vector detailedNameList = new Vector();
        Vector versionsNameList = new Vector();
        
        try {
            // Detail and version column names are kept as read from preferences; the description
            // sets use deduplicated copies.
            m_detailedNames = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDetailedProps();
            m_versionsNames = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getVersionProps();
            
            for (int i = 0; i < m_detailedNames.length; i ++)
            {
                if (!detailedNameList.contains(m_detailedNames[i]))
                {
                    detailedNameList.add(m_detailedNames[i]);
                }
            }
            
            for (int i = 0; i < m_versionsNames.length; i ++)
            {
                if (!versionsNameList.contains(m_versionsNames[i]))
                {
                	versionsNameList.add(m_versionsNames[i]);
                }
            }
            m_documentNamePropName = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDocumentNameProperty();
        } catch ( Exception ex ) {
        	m_documentDetailPropDescs =createDefaultDetailDocumentPropDescs();
        	m_documentVersionsPropDescs =createDefaultVersionsDocumentPropDescs();
        	m_documentNamePropName = "DocumentTitle";
        	// The fallback names list the same properties, in the same order, as the default
        	// description sets, so names and descriptions line up.
        	m_detailedNames = new String[]{"ContentSize", "Creator",
        			"LastModifier", "DateLastModified", "MajorVersionNumber"};
        	m_versionsNames = new String[]{"VersionStatus", "MajorVersionNumber",
        			"MinorVersionNumber", "LastModifier", "DateLastModified"};         	
            return;
        }

        String[ ] tempNames = new String[ detailedNameList.size() ];
        tempNames = (String[])detailedNameList.toArray(tempNames);        
        m_documentDetailPropDescs = ObjectFactory.getPropertyDescriptions(tempNames);
        tempNames = new String[ versionsNameList.size() ];
        tempNames = (String[])versionsNameList.toArray(tempNames);
        m_documentVersionsPropDescs = ObjectFactory.getPropertyDescriptions(tempNames);
    }

    private PropertyDescriptions createBaseFolderPropDescs(){
    	String[ ] baseProps = {"ClassDescription"};
    	return ObjectFactory.getPropertyDescriptions(baseProps);
    }
    
    private PropertyDescriptions createDefaultDetailFolderPropDescs(){
    	String[ ] detailProps = {"Creator", "LastModifier",
    			"DateLastModified"};    	
    	return ObjectFactory.getPropertyDescriptions(detailProps);   	    	
    }    

    private PropertyDescriptions createBaseDocumentPropDescs(){
    	String[ ] baseProps = { "ClassDescription", "MimeType", "IsReserved",
    			"CurrentState", "CompoundDocumentState", "VersionSeries", "VersionStatus",
    			"MajorVersionNumber", "MinorVersionNumber" };
    	
    	return ObjectFactory.getPropertyDescriptions(baseProps);
    }

    private PropertyDescriptions createDefaultDetailDocumentPropDescs(){
    	String[ ] detailProps = { "ContentSize", "Creator", "LastModifier",	
    			"DateLastModified", "MajorVersionNumber" };
    	
    	return ObjectFactory.getPropertyDescriptions(detailProps);
    }

    private PropertyDescriptions createDefaultVersionsDocumentPropDescs(){
    	String[ ] versionsProps = { "VersionStatus", "MajorVersionNumber", "MinorVersionNumber",
    			"LastModifier", "DateLastModified" };
    	
    	return ObjectFactory.getPropertyDescriptions(versionsProps);
    }
    
    private boolean filterTypesChanged(int[] types)
    {
        // True only when a requested type is missing from the stored filter; subsets or a
        // reordered list answer false. With no stored filter, the types are recorded and false
        // returned.
        if (m_filterTypes == null)
        {
            m_filterTypes = types;
            return false;
        }
        // A null request counts as empty, which never changes the filter.
        int[] newTypes = (types == null) ? new int[] { } : types;
        int[] oldTypes = m_filterTypes;
        for (int i=0;i<newTypes.length;i++)
        {
            boolean found = false;
            for (int j=0;j<oldTypes.length;j++)
            {
                if (newTypes[i] == oldTypes[j])
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isCheckedout(Document curDoc)
    {
    	// Decides whether the series' current version is reserved, setting the checkout icon as a
    	// side effect; exceptions are logged and count as not checked out.
    	boolean checkedout = false;
    	
    	try{
        //if _documentVersionNumber == 0.0 then the icon is checkout by owner
    		if(m_majorVersionNumber.equalsIgnoreCase("0"))
            {
    			if(curDoc.getPropertyBooleanValue("IsReserved"))
    			{
    	           m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(8);
    	           checkedout = true;
    			}
    			else
    			{
    				m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(10);
    			}
            }
    		else if(m_wcmObject.getPropertyBooleanValue("IsCurrentVersion"))
    		{
    	    	 if(m_isReserved)
    	         {
    	        	m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(7);
    	            checkedout = true;
    	         }
    	         else
    	         {
    	            m_checkoutIcon = this.getBlankIcon();
    	         }
    	     }
    		else if(curDoc.getPropertyBooleanValue("IsReserved"))
    	    {
    		    m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(9);
    		    checkedout = true;
    	    }
    		else
    	    {
    	    	m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(11);
    	    }
		} catch (Exception ex) {
			System.out.println("WcmDlgItemImpl: getCheckoutIcon exception " + ex.getMessage());
		}
        		
    	return checkedout;
    }
    
    /************************************************************************************
     * Get the DisplayNames for columns in detailed list view
     * @param sessionInfo
     * @return
     */
    public String[] getDetailedDisplayNames(VWSessionInfo sessionInfo) {
    	// Computed once from the first session info and cached; later calls ignore their argument.
    	if (m_detailedDisplayNames == null) {
    		m_detailedDisplayNames = fetchDisplayNames(sessionInfo, m_detailedNames);
    	}
    	return m_detailedDisplayNames;
	}

    /************************************************************************************
     * Get the DisplayNames for columns in version list view
     * @param sessionInfo
     * @return
     */
    public String[] getVersionsDisplayNames(VWSessionInfo sessionInfo) {
    	if (m_versionsDisplayNames == null) {
    		m_versionsDisplayNames = fetchDisplayNames(sessionInfo, m_versionsNames);
    	}
    	return m_versionsDisplayNames;
	}    
    
    /************************************************************************************
     * fetch display names for the property names 
     * 
     * @param sessionInfo
     * @param propNames
     * @return
     *******************************************************/
    private String[] fetchDisplayNames(VWSessionInfo sessionInfo, String[] propNames){
	    	
		// Starts from a copy of the property names, so callers get raw names when localization is
		// skipped or fails; propNames must not be null.
		String[] dispNames = (String[]) propNames.clone();
			
		// Reads the label field directly, so localization runs only once getObjectStoreLabel has
		// cached a label on this item.
		if (sessionInfo != null && m_objectStoreLabel != null) {
			String sBaseURL = sessionInfo.getProperty("baseURL");
			if (sBaseURL != null) {
				StringBuffer sColLocServletURL = new StringBuffer(sBaseURL);
				if (!sBaseURL.endsWith("/")) {
					sColLocServletURL.append("/");
				}
				sColLocServletURL.append("AEApplet");
				
				try {
					// convert the display names from servlet
					ColumnLocalizationUtil columnDispNameUtil = new ColumnLocalizationUtil(sColLocServletURL.toString(), sessionInfo.getProperty("token"), sessionInfo.getProperty("sessionId"));
					String[] tempDispNames = columnDispNameUtil.getLocalizedColumnNames(m_objectStoreLabel, propNames);
					// Localized names replace the defaults only when one comes back for each
					// property; any exception keeps the defaults.
					if (tempDispNames != null && tempDispNames.length == propNames.length) {
						dispNames = tempDispNames;
					}
				} catch (Exception e) {
					// pass back default, eat the exception
				}
			}
		}
		return dispNames;
	}    
}
