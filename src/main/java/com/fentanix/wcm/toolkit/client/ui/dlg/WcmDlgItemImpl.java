/*
 * Models one node of a repository browse tree: a network root (item type 1), an object store (2),
 * a folder (3), a document-like object (4) or a custom object (5), each wrapping a
 * ReadableMetadataObject. Children are loaded lazily by list(). It calls initContents, which runs
 * one search per requested object type through SearchContainees and wraps each hit in a new item
 * whose parent is this one. The children stay cached in m_contents until the item is marked dirty
 * or the filter asks for a new type. Each constructor calls init, which sets the item's flags and
 * hands it, with its object store item, to WcmItemProperty; object store items also build the
 * property descriptions used for list columns from site preferences. The Session and site
 * preferences are static, so every item shares whichever were set last.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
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
import com.fentanix.wcm.api.Permission;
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
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * One instance per visible node. Items link upward through m_parent and downward through
 * m_contents, and most lookups (object store, pathname, label) walk the parent chain.
 */
public class WcmDlgItemImpl implements WcmDlgItem
{


	// Properties
    private EntireNetwork m_networkObj = null;
    /**
     * Cached result of getRoot for items below the network node. It is filled once from the object
     * store item's parent.
     */
    private  WcmDlgItemImpl m_networkItem = null;
	private ReadableMetadataObject	m_wcmObject = null;
    private int m_itemType = 0;
	/**
	 * Transient, so it is not serialized with the item. Versions are told apart from plain
	 * documents by a document parent, and getObjectStore, getPathname and getObjectStoreLabel all
	 * walk upward through this link.
	 */
	private transient WcmDlgItemImpl m_parent;
	private String m_label;
	private boolean m_isReserved;
	private boolean m_isVersioningEnabled;
	private boolean m_isReservation;		// created as reservation equivalent
	private boolean m_isDirectory;
	private boolean m_isRoot;
	private boolean m_isCompoundDocument;
	/**
	 * Cached object store item for this node. It stays null on object store items themselves,
	 * because getObjectStore returns this for them without caching.
	 */
	private WcmDlgItemImpl m_objectStore;
	/**
	 * Filled lazily by getObjectStoreLabel. getCanonicalName reads the field directly, so it sees
	 * null until that getter has run on this item.
	 */
	private String m_objectStoreLabel;
	private ClassDescription m_classDescription;
	private String m_className;
	private String m_versionNumber;
	private String m_id;
	private String m_mimeType;
	private ImageIcon m_icon;
	private ImageIcon m_bigIcon;
	/**
	 * Shared cache for getCheckedOutIcon, which is also written as a side effect by isCheckedout.
	 * Whichever of the two runs first decides the icon that later calls return.
	 */
	private Icon m_checkoutIcon;
	private String m_majorVersionNumber;
	private String m_minorVersionNumber;
	private String m_currentState;
	private VersionSeries m_versionSeries;
	/**
	 * Starts at -1 until setLastSelectedRow stores a row index; this class only stores and returns
	 * it.
	 */
	private int m_lastSelectedRow = -1;
	/**
	 * When set, the next list() call discards m_contents and reloads it. initContents raises it at
	 * its start and clears it only on success, so a failed load stays dirty and is retried.
	 */
	private boolean m_dirty;
	/**
	 * Child items in display order, or null when never loaded, cleared, or when the load found
	 * nothing.
	 */
	private WcmDlgItemImpl[]  m_contents;
	/**
	 * The filter types used to build m_contents. filterTypesChanged compares new requests against
	 * it.
	 */
	private int[] m_filterTypes;

	// property descriptions
	private PropertyDescriptions m_folderBasePropDescs;
	private PropertyDescriptions m_folderDetailPropDescs;
	private PropertyDescriptions m_folderDefaultDetailPropDescs;
	private PropertyDescriptions m_documentBasePropDescs;
	private PropertyDescriptions m_documentDetailPropDescs;
	private PropertyDescriptions m_documentDefaultDetailPropDescs;
	private PropertyDescriptions m_documentVersionsPropDescs;
	private PropertyDescriptions m_documentDefaultVersionsPropDescs;

	// names of user-selectable document/folder properties
	// decided according to user preferences (using ObjectStorePrefs)
	private String m_documentNamePropName;
	private String m_folderNamePropName;
	private String[] m_detailedNames;
	private String[] m_versionsNames;

	// values for user-selectable document/folder properties
	// decided according to user preferences (using ObjectStorePrefs)
	private String[] m_detailedValues;
	private String[] m_versionsValues;

	private boolean m_objectStoreIsDown;

	// The signed in user's name
	private String m_userName;
	private String m_userDisplayName;

	/**
	 * Static, so every item in the process shares one session and one set of site preferences.
	 * Each session-taking constructor overwrites them for all existing items.
	 */
	private static Session m_sess =null;
	private static WcmSitePrefs m_sitePrefs =null;

	// cursor, index into m_lifecycleStates
	private int m_currentStateIndex = 0;
	private String[] m_lifecycleStates;

    /**
     * Stored and returned unchanged by the version choice accessors; no logic here reads it.
     */
    private int m_nVersionChoice = 0;

    /**
     * Becomes true only in canCheckout, when a current version is reserved by a reservation of
     * type 32 whose Creator matches the signed-in user. It is never reset to false.
     */
    private boolean m_assumeCheckout = false;

    public static final int DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS = 500;    // Document List/Column View, Default value of Maximum Results found
    public static final int DEFAULT_FOLDER_LIST_VIEW_MAX_RESULTS = 500;    // Folder List/Column View, Default value of Maximum Results found
    public static final int DEFAULT_DETAILED_COLUMNS = 5;                                // Document Detailed View, Default value of Detailed Property columns
    public static final int DEFAULT_VERSIONS_COLUMNS = 5;                               // Versions Details View, Default value of Version Property columns

    /**
     * Fragments of the search request XML built by constructSingleObjectTypeSearchXMLString. The
     * trailing "d" in the type strings is the table alias that the querystatement tag and the
     * SELECT clause refer to.
     */
    private static final String SRCHXML_DOCTYPE = "Document d";
    private static final String SRCHXML_FOLDERTYPE = "Folder d";
    private static final String SRCHXML_REQUEST_BEG = "<request>";
    private static final String SRCHXML_REQUEST_END = "</request>";
    private static final String SRCHXML_OBJSTORES_BEG = "<objectstores  mergeoption='union'>";
    private static final String SRCHXML_OBJSTORES_END = "</objectstores>";
    private static final String SRCHXML_QUERYSTATEMENT_BEG = "<querystatement tablealias=\"d\">";
    private static final String SRCHXML_QUERYSTATEMENT_END = "</querystatement>";

	/**
	 * Builds the network root item (type 1) and installs sess as the shared static session. It
	 * must therefore be constructed before any item that searches or looks up its object store
	 * through the session.
	 */
	public WcmDlgItemImpl(Session sess)
	{
        setSession(sess);
		m_networkObj = ObjectFactory.getEntireNetwork(m_sess);
		m_label = WcmResourceString.s_theNetwork;
		m_isRoot = true;
		m_isDirectory = true;
  		m_itemType = 1;
	}

    /**
     * Same as the one-argument root constructor, but also installs site preferences when given.
     * Passing null keeps whatever preferences are already stored statically.
     */
    public WcmDlgItemImpl(Session sess, WcmSitePrefs sitePrefs) throws WcmException
    {
        setSession(sess);

        if (sitePrefs != null) 
        {
            setSitePreferences(sitePrefs);
        }
        
        m_networkObj = ObjectFactory.getEntireNetwork(m_sess);
        m_label = WcmResourceString.s_theNetwork;
        m_isRoot = true;
        m_isDirectory = true;
        m_itemType = 1;
    }


	/**
	 * Maps the repository object type to an item type. The four listed codes become document items
	 * (4), 2 becomes a folder (3) and 15 a custom object (5). No parent is set here, so init later
	 * resolves the object store from the session.
	 */
	public WcmDlgItemImpl(ReadableMetadataObject wo) throws WcmException
	{
        m_wcmObject = wo;
        int type =wo.getObjectType();
		try
		{
			// The unsupported-type WcmException thrown in the default branch is also caught by the
			// catch below. The caller therefore always receives the generic FailInitItem
			// exception, with the original message embedded.
			switch (type)
			{
				// documents, stored searches, publish templates and workflow definitions
				case -101:
				case -100:
				case 1:
				case 1160:
                    init(4);
					break;
				// folders
				case 2:
					init(3);
					break;
				// custom objects
				case 15:
					init(5);
					break;
				default:
					System.out.println("WcmDlgItemImpl: unsupported type" + type);
					throw new WcmException("client.WcmDlgItemImpl.unsupportedType", "Unsupported WcmObjectType encountered");
			}
		}
		catch(Exception e)
		{
			// Any failure in init, including PropertyNotFoundException from property loading, is
			// rethrown as a WcmException, so callers only have to handle one exception type.
			throw new WcmException("client.WcmDlgItem.FailInitItem",  "Fail to initialize item. Exception {0}.", e.getMessage());
		}
	}

	/**
	 * Builds an item of an explicit item type without a parent. Object store items made by
	 * getObjectStore are created this way.
	 */
	public WcmDlgItemImpl(ReadableMetadataObject wo, int type) throws WcmException
	{
        m_wcmObject = wo;
        try
		{
			init(type);
		}
		catch(Exception e)
		{
			throw new WcmException("client.WcmDlgItem.FailInitItem",  "Fail to initialize item. Exception {0}.", e.getMessage());
		}
	}

	/**
	 * The parent is assigned before init on purpose. init calls getObjectStore and checks
	 * m_parent.isDirectory() to spot version items, and both depend on the parent link.
	 */
	public WcmDlgItemImpl(ReadableMetadataObject wo, int type, WcmDlgItemImpl parent) throws WcmException
	{
        m_wcmObject = wo;
        m_parent = parent;
        try
		{
			init(type);
		}
		catch(Exception e)
		{
			throw new WcmException("client.WcmDlgItem.FailInitItem",  "Fail to initialize item. Exception {0}.", e.getMessage());
		}
	}


    /********************************************************************************************
    *  Name : clearContents
    *  Description : discard all cached data
    *
    ********************************************************************************************/
    public void clearContents()
    {
		// Recursively drops the whole cached subtree and marks this item dirty, so the next list()
		// rebuilds it. Children are cleared before their slots are nulled so their own caches are
		// released too.
		m_dirty = true;

		if (m_contents != null)
		{
			for (int i=0;i<m_contents.length;i++)
			{
				if (m_contents[i] != null)
				{
					m_contents[i].clearContents();
				}
				m_contents[i] = null;
			}
		}
		m_contents = null;
    }

    /********************************************************************************************
    *  Name : setDirty
    *  Description : mark as dirty
    *
    ********************************************************************************************/
    public void setDirty()
    {
		m_dirty = true;
    }

    /********************************************************************************************
    *  Name : clearDirty
    *  Description : mark as not dirty
    *
    ********************************************************************************************/
    public void clearDirty()
    {
		m_dirty = false;
    }

    /********************************************************************************************
    *  Name : isDirty
    *  Description : check dirty state
    *
    ********************************************************************************************/
    public boolean isDirty()
    {
		return m_dirty;
    }

    /********************************************************************************************
    *  Name : setObjectStoreDirty
    *  Description : mark the matching object store item dirty
    *  Parameters :
    *	objStoreId -	if this is a network item, objStoreId names the object store item
	*					to mark dirty. The name is an ObjectStore object's getId() value
    *
    ********************************************************************************************/
	public void setObjectStoreDirty(String objStoreId)
	{
		// can only be called on root item
		if (m_itemType == 1)
		{
			// Only the network item's direct children are searched; these are the object store
			// items built by initObjectStores. Ids are compared case-insensitively, and only the
			// first match is marked dirty.
			if (m_contents != null)
			{
				for(int i=0;i<m_contents.length;i++)
				{
					if (m_contents[i].getId().equalsIgnoreCase(objStoreId))
					{
						m_contents[i].setDirty();
						return;
					}
				}
			}
		}
	}

    /********************************************************************************************
    *  Name : getRoot
    *  Description : return the root item of the dialog tree
    *
    ********************************************************************************************/
    public WcmDlgItemImpl getRoot() throws WcmException
    {
		// The network item is its own root. Any other item reaches the root as the parent of its
		// object store item.
		if (m_itemType == 1)
		{
			return this;
		}
		else
		{
			// get network item
			if (m_networkItem == null)
			{
                m_objectStore = (WcmDlgItemImpl)getObjectStore();
                // An object store item built from the session by getObjectStore has no parent. In
                // that case this returns null and m_networkItem stays null, so later calls try
                // again.
                if(m_objectStore!=null)
                {
                    m_networkItem = m_objectStore.getParent();
                }
			}
            return m_networkItem;
		}
    }

    /********************************************************************************************
    *  Name : getCanonicalName
    *  Description : return a canonical (user independent) name for this item
    *
    ********************************************************************************************/
	public String getCanonicalName()
	{
		// Joins the object store label, the numeric item type and the label with colons. For
		// example, folder "Reports" in store "OS1" gives "OS1:3:Reports" once the store label has
		// been resolved.
		return m_objectStoreLabel + ":" + Integer.toString(m_itemType) + ":" + m_label;
	}

    /********************************************************************************************
    *  Name : toString
    *  Description : return the canonical name for this item
    *
    ********************************************************************************************/
    public String toString()
    {
        return getCanonicalName();
    }

    /********************************************************************************************
    *  Name : getIcon
    *  Description : return the default icon for this item's type
    *
    ********************************************************************************************/
	public ImageIcon getIcon()
	{
		// Computed once and cached. setObjectStoreIsDown replaces the cached value so the down
		// state shows.
		if (m_icon == null)
		{
			m_icon = itemIcon();
		}
		return m_icon;
	}

    /********************************************************************************************
    *  Name : getBigIcon
    *  Description : return the big icon for this item's type
    *
    ********************************************************************************************/
	public ImageIcon getBigIcon()
	{
		// Computed once from the item type, or from the MIME type for documents, and never
		// recomputed.
		if (m_bigIcon == null)
		{
			m_bigIcon = itemBigIcon();
		}
		return m_bigIcon;
	}

    /********************************************************************************************
    *  Name : getCheckedOutIcon
    *  Description : return the checkout icon for this item's type
    *
    ********************************************************************************************/
	public Icon getCheckedOutIcon()
	{
		// A cached icon is returned as is. It may have been set earlier by isCheckedout through
		// canCheckout rather than by this method.
		if (m_checkoutIcon !=null)
		{
			return m_checkoutIcon;
		}

        // If this is a version, separate the logic and give it
        // a reservation icon or blank icon.
        if(isVersionItem())
        {
            // it's a reservation, regardless of version number
            if (m_isReserved)
            {
              // A version child that is reserved gets the reservation icon; any other version
              // child gets the blank icon.
              m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(7);
            }
            else
            {
                m_checkoutIcon = getBlankIcon();
            }
            return m_checkoutIcon;
        }

		try
		{
			// Throws NullPointerException when the major version number was never set. The catch
			// below then returns the blank icon without caching it, so the next call tries again.
			if (m_majorVersionNumber.equalsIgnoreCase("0"))
			{
				m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(10);
			}
			else
			{
				// Major version "0" takes icon 10. A current version gets the reservation icon
				// when reserved and the blank icon otherwise, and a non-current version takes icon
				// 11.
				if (m_wcmObject.getPropertyBooleanValue("IsCurrentVersion"))
				{
					// it's a reservation, regardless of version number
					if (m_isReserved)
					{
						m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(7);
					}
					else
					{
						m_checkoutIcon =  this.getBlankIcon();
					}
				}
				else
				{
					m_checkoutIcon =  WcmDlgIcons.getSmallTypIcon(11);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("WcmDlgItemImpl: getCheckoutIcon exception " + ex.getMessage());
			return this.getBlankIcon();
		}
		return m_checkoutIcon;
	}


	public Icon getBlankIcon() {
            return WcmDlgIcons.getSmallTypIcon(12);
	    	}

     public int getVersionChoice() {
         return m_nVersionChoice;
     }

    public void setVersionChoice(int versionChoice) {
        m_nVersionChoice = versionChoice;
    }

    /**
     * Returns the cached children unless the item is dirty or, for items other than the network
     * node, the filter now asks for a type that was not requested before. In either case the
     * contents are rebuilt. The result may be null when the item has no children.
     */
    public WcmDlgItem[] list(int[] types) throws WcmException
    {
		try
		{
            if (m_dirty)
            {
                clearContents();
            }
			if (m_contents == null)
			{
				// create containees
				initContents(types);
			}
			else if (m_itemType != 1)
			{
				// contents cached
				// check for type change (can ignore network node)
				if (filterTypesChanged(types))
				{
					// wipe out old stuff and recreate
					clearContents();
					initContents(types);
				}
			}
			// Reached only after contents are valid. Clearing the flag here also covers the cached
			// path, where initContents did not run.
			m_dirty = false;
		}
		catch(WcmException e)
		{
            // WcmExceptions are passed through unchanged, so messages from initContents are not
            // wrapped twice.
            throw e;
		}
        catch(Exception e)
        {
			throw new WcmException("client.WcmDlgItem.list",  "Failed to get containees. Exception {0}.", e.getMessage());
        }
        return m_contents;
    }

    public boolean isDirectory()
    {
        return m_isDirectory;
    }

    public boolean isVirtualDirectory()
    {
        // A document that has versioning enabled and sits directly under a directory also counts
        // as a directory, since its versions are listed as its children. This reads m_parent
        // without a null check, so it needs a parent in that case.
        return m_isDirectory ||
				(m_isVersioningEnabled && m_parent.isDirectory());
    }

    public boolean isRoot()
    {
        return m_isRoot;
    }

	public boolean isReserved()
	{
		return m_isReserved;
	}

	/**
	 * A version item is a document item whose parent is also a document item. These are the
	 * children that initContents builds in its type 4 branch.
	 */
	public boolean isVersionItem()
	{
		// just test parent for document type
		if(m_parent == null)
		{
             return false;
		}

		return (getItemType() == 4 && m_parent.getItemType() == 4);
	}

	public boolean getIsReservation()
	{
		return m_isReservation;
	}

    public ReadableMetadataObject getWcmObject()
    {
        return m_wcmObject;
    }

    public void setWcmObject(ReadableMetadataObject bsObj)
    {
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


    /**
     * Resolution order: an object store item returns itself; next the parent's object store is
     * used and cached; with no parent, a fresh parentless object store item is built from the
     * session using the wrapped object's store id. With neither a parent nor a session, it throws
     * ObjectStoreFindError.
     */
    public WcmDlgItem getObjectStore() throws WcmException
    {
		if (m_objectStore == null)
		{
			if (m_itemType == 2)
			{
				return this;
			}
			WcmDlgItemImpl parent = m_parent;
			if(parent!=null)
			{
				m_objectStore = (WcmDlgItemImpl)parent.getObjectStore();
                return  m_objectStore;
			}
		    if(getSession()!=null)
			{
                String objStoreId = m_wcmObject.getObjectStoreId();
                ObjectStore objStoreObject = ObjectFactory.getObjectStore(objStoreId, m_sess);
                // The new item runs init(2), which also builds its folder and document property
                // descriptions from site preferences.
                WcmDlgItemImpl objStoreItem = new WcmDlgItemImpl(objStoreObject, 2) ;
  			    m_objectStore = objStoreItem;
			    return  m_objectStore;
            }
            else
			{
			   if(parent == null)
			   {
                System.out.println(" No ObjectStore item found for " + this.getLabel());
			    throw new WcmException("client.WcmDlgItemImpl.ObjectStoreFindError",  "Failed to locate ObjectStore");
			   }
			}
		}
		return  m_objectStore;
    }


    public String getObjectStoreLabel()
    {
        // Walks up the parent chain to the first object store ancestor and caches its label. It
        // returns null, uncached, when there is no such ancestor, for example on items built
        // without a parent.
        if (m_objectStoreLabel == null)
		{
			if (m_itemType == 2)
			{
				m_objectStoreLabel = m_label;
				return m_objectStoreLabel;
			}

			WcmDlgItemImpl parent = m_parent;
			while(parent != null)
			{
				if (parent.getItemType() == 2)
				{
					// found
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

	public WcmDlgItemImpl getLastContainee()
	{
		// Requires m_contents to be loaded and non-empty; this and getContaineeCount do not check.
		return m_contents[m_contents.length - 1];
	}

	public int getContaineeCount()
	{
		return m_contents.length;
	}

	public String getMajorVersionNumber()
	{
		return m_majorVersionNumber;
	}

	public String getMinorVersionNumber()
	{
		return m_minorVersionNumber;
	}


    /***********************************************************************************************
    *  Name : getCurrentLifecycleState
    *  Description : get the current lifecycle state
    *				 returns null if the document doesn't have a LifeCycleState
    *
	***********************************************************************************************/
    public String getCurrentLifecycleState()
    {
		// Null or an empty current state both mean the document has no lifecycle state.
		if (m_currentState == null || m_currentState.equalsIgnoreCase(""))
		{
			return null;
		}

		// look for current state
		if (m_lifecycleStates == null)
		{
			// The state list is fetched from the Document once and kept. This assumes the wrapped
			// object is a Document.
			m_lifecycleStates = ((Document)m_wcmObject).getLifeCycleStates();
		}

		// m_currentStateIndex is a cursor into the state list that remembers where the current
		// state was last found. When it still points at the current state, the linear search is
		// skipped.
		if (m_lifecycleStates[m_currentStateIndex].equalsIgnoreCase(m_currentState))
		{
			// cursor still hits
			return m_currentState;
		}

		// With states {Draft, Review, Approved} and current state Review, the cursor moves to 1.
		// When the state is not in the list, the cursor keeps its old value.
		for(int i=0;i< m_lifecycleStates.length;i++)
		{
			if (m_lifecycleStates[i].equalsIgnoreCase(m_currentState))
			{
				// found
				m_currentStateIndex = i;
				break;
			}
		}

		// returns the current state regardless of it can be found in lifecycle state list or not
		return m_currentState;
    }

    public String getLastLifecycleState()
    {
		String s = getCurrentLifecycleState();
		if (s == null)
		{
			return null;
		}

		// Re-checks that the cursor actually points at the current state, because an unknown state
		// leaves the cursor on an older entry. With the example above, Review gives Draft, and
		// Draft gives null.
		if (m_currentStateIndex <= 0 ||
			!m_lifecycleStates[m_currentStateIndex].equalsIgnoreCase(s))
		{
			// current state is the first state or state not found
			return null;
		}

		return m_lifecycleStates[m_currentStateIndex - 1];
    }

    public String getNextLifecycleState()
    {
		String s = getCurrentLifecycleState();
		if (s == null)
		{
			return null;
		}

		// With states {Draft, Review, Approved}, Review gives Approved and Approved gives null. An
		// unknown state also gives null through the cursor check.
		if (m_currentStateIndex >= m_lifecycleStates.length - 1 ||
			!m_lifecycleStates[m_currentStateIndex].equalsIgnoreCase(s))
		{
			// current state is the last state or state not found
			return null;
		}

		return m_lifecycleStates[m_currentStateIndex + 1];
	}

	public VersionSeries getVersionSeries()
	{
		return m_versionSeries;
	}

    /**
     * Only document items can be checked out. The decision for the current version rests on the
     * reservation. For older versions it rests on whether the series' current version is checked
     * out.
     */
    public boolean canCheckout()
    {
        if(m_itemType!=4)
        {
            return false;
        }
        try
        {
            if(((Document)m_wcmObject).getPropertyBooleanValue("IsCurrentVersion"))
            {
			    if (m_isReserved)
				{
                    // check if the reservation owner matches the signed in user
                    Document resvDoc = ((Document)m_wcmObject).getReservation();
                    // A reservation of type 32 created by the signed-in user (names compared
                    // case-insensitively) counts as checkoutable. It also records that the user
                    // already holds the checkout.
                    if(resvDoc.getPropertyIntValue("ReservationType") == 32)
                    {
					    String resvOwner = resvDoc.getPropertyStringValue("Creator");
                        if(WcmString.compareIgnoreCase(getUserName(), resvOwner) == 0)
                        {
						    m_assumeCheckout = true;
                            // matched, return it checkoutable
                            return true;
                        }
					}
                }
                // the document itself is checked out already, return not checkoutable
                if(m_isReserved)
                {
                    return false;
                }
                return true;
            }

            // A non-current version listed under its document cannot be checked out itself.
            if(isVersionItem())
            {
                return false;
            }

            Document curDoc = m_versionSeries.getCurrentVersion();
            // isCheckedout also sets m_checkoutIcon as a side effect. After this call,
            // getCheckedOutIcon returns the icon chosen there.
            if(isCheckedout(curDoc))
            {
                return false;
            }
            return true;
        }
        catch (Exception ex)
        {
            // something goes wrong here, mark the parent dirty
            if (m_parent != null)
            {
                // On any failure, the parent is marked dirty so its children are reloaded on the
                // next list(), and checkout is refused.
                m_parent.setDirty();
            }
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


    /********************************************************************************************
    *  Name : getPathname
    *  Description : gets the pathname for this item
    *
    ********************************************************************************************/
    public String getPathname()
	{
		// Builds a backslash path from the object store down to this item. For store "OS1", folder
		// "A" and document "b" it gives "OS1:\A\b"; an object store item alone gives "OS1:\".
		// Without an object store ancestor, the labels are simply joined with backslashes.
		String str = getLabel();

		if (getItemType() == 2)
		{
			return str + ":\\";
		}

        WcmDlgItemImpl parent =getParent();
        while(parent!=null && (parent.getItemType() != 2))
        {
            str = parent.getLabel() + "\\" + str;
            parent = parent.getParent();
        }
        if(parent != null && parent.getItemType() == 2)
		{
            str = parent.getLabel() + ":\\" + str;
		}
		return str;
    }

    /********************************************************************************************
    *  Name : getPathnameWithoutOS
    *  Description : gets the pathname for this item (without OS name)
    *
    ********************************************************************************************/
    public String getPathnameWithoutOS()
	{
    	StringBuffer buff = new StringBuffer();

        // Prepends "\label" for each item up to, but not including, the object store. The example
        // above gives "\A\b". It needs an object store ancestor, because the loop reads the
        // parent's type without a null check.
        WcmDlgItemImpl dlgItem = this;
        while(dlgItem.getItemType() != 2)
        {
            buff.insert(0, "\\" + dlgItem.getLabel());
            dlgItem = dlgItem.getParent();
        }
		return buff.toString();
    }

    public String getContainmentPath()
	{
		// Joins ancestor labels with "/" from the top down, skipping the root. For document "b"
		// under "OS1\A" it gives "OS1/A". The direct parent is always included, and an item
		// without a parent gives "".
		String str = "";

        WcmDlgItemImpl parent =getParent();
        if(parent!=null)
        {
			str = parent.getLabel();
            parent = parent.getParent();
        }
        while (parent!=null && !parent.isRoot())
        {
			str = parent.getLabel() + "/" + str;
            parent = parent.getParent();
        }
		return str;
    }

    public PropertyDescriptions getFolderBasePropDescs()
    {
        return m_folderBasePropDescs;
    }

    public PropertyDescriptions getFolderDetailPropDescs()
    {
        return m_folderDetailPropDescs;
    }

	public PropertyDescriptions getFolderDefaultDetailPropDescs()
	{
		return m_folderDefaultDetailPropDescs;
	}

	public PropertyDescriptions getDocumentBasePropDescs()
	{
        return m_documentBasePropDescs;
    }

    public PropertyDescriptions getDocumentDetailPropDescs()
    {
        return m_documentDetailPropDescs;
    }

	public PropertyDescriptions getDocumentVersionsPropDescs()
	{
		return m_documentVersionsPropDescs;
	}

	public PropertyDescriptions getDocumentDefaultDetailPropDescs()
	{
        return m_documentDefaultDetailPropDescs;
    }

	public PropertyDescriptions getDocumentDefaultVersionsPropDescs()
	{
		return m_documentDefaultVersionsPropDescs;
	}

	public String getFolderNamePropName()
	{
		return m_folderNamePropName;
	}

	public String getDocumentNamePropName()
	{
		return m_documentNamePropName;
	}

	public String[] getDetailedNames()
	{
		return m_detailedNames;
	}

	public String[] getVersionsNames()
	{
		return m_versionsNames;
	}

	public String[] getDetailedValues()
	{
		return m_detailedValues;
	}

	public String[] getVersionsValues()
	{
		return m_versionsValues;
	}

    public void setLabel(String label)
    {
        m_label = label;
    }

    public void setClassDescription(ClassDescription cd)
    {
		m_classDescription = cd;
    }

    public void setIsReserved( boolean isReserved )
    {
		m_isReserved = isReserved;
    }

    public void setMimeType( String mimeType )
    {
		m_mimeType = mimeType;
    }

    public void setVersionSeries( VersionSeries vs )
    {
		m_versionSeries = vs;
    }

	public void setIsReservation(boolean isReservation)
	{
		m_isReservation = isReservation;
	}

    public void setIsCompoundDocument( boolean isCompound)
    {
    	m_isCompoundDocument = isCompound;
    }

    public void setCurrentLifecycleState(String currentState)
    {
    	m_currentState = currentState;
    }

    public void setMajorVersionNumber(String majorVersionNumber)
    {
    	m_majorVersionNumber = majorVersionNumber;
    }

    public void setMinorVersionNumber(String minorVersionNumber)
    {
    	m_minorVersionNumber = minorVersionNumber;
    }


    public void setDetailedValues(String[] detailedValues)
    {
    	m_detailedValues = detailedValues;
    }

    public void setVersionsValues(String[] versionsValues)
    {
    	m_versionsValues = versionsValues;
    }

    // add a new child object
    public void appendChild(WcmDlgItemImpl child, int[] filterTypes)
    {
        // The array grows by one slot per call, copying the old contents each time. The filter
        // types are recorded only when the first child is added.
        if (m_contents == null)
        {
            m_contents = new WcmDlgItemImpl[1];
            m_contents[0] = child;

			m_filterTypes = filterTypes;
        }
        else
        {
            WcmDlgItemImpl[] newContents =
                new WcmDlgItemImpl[m_contents.length + 1];
            if (m_contents.length > 0)
            {
                System.arraycopy(m_contents, 0, newContents, 0, m_contents.length);
            }
            newContents[m_contents.length] = child;
            m_contents = newContents;
        }
    }

    // look for a child object given it's ID
    public WcmDlgItem getChildById(String Id) throws WcmException
    {
        if (m_contents == null)
        {
            // load contents
			int[] types = { 1, 2 };
			// When contents are not yet loaded they are loaded with this fixed filter. Note that
			// this sets m_filterTypes, which a later list() compares against.
			initContents(types);
		}
        if (m_contents != null)
        {
            for(int i=0;i<m_contents.length;i++)
            {
                // Matches ids case-insensitively and returns the first hit, or null when nothing
                // matches or the load found no children.
                if (m_contents[i].getId().equalsIgnoreCase(Id))
                {
                    return m_contents[i];
                }
            }
		}

        return null;
    }

    public boolean hasContents()
    {
        return (m_contents != null);
    }

    public boolean getObjectStoreIsDown()
    {
        return m_objectStoreIsDown;
    }

    public void setObjectStoreIsDown()
    {
        m_objectStoreIsDown = true;
		// Recomputes the cached icon right away. For an object store item, itemIcon then returns
		// the down icon instead of the normal type icon.
		m_icon = itemIcon();
    }

	public WcmDlgItemImpl[]	getContents()
	{
        return 	m_contents;
	}

    public void refreshItem() throws WcmException
    {
        // Only document items are refreshed. The cached children are dropped first because they
        // may describe versions that have changed.
        if(m_itemType!=4)
        {
            return;
        }

        clearContents();
        try
        {
            // A ClassCastException from refresh is swallowed and the cached property data is
            // reused. init then re-reads the item's properties either way.
            m_wcmObject.refresh();
        }
        catch (ClassCastException c)
        {
            // ignored, keep the cached data
        }
        try
        {
            init(m_itemType);
        }
        catch(Exception e)
        {
			throw new WcmException("client.WcmDlgItem.FailInitItem",  "Fail to initialize item. Exception {0}.", e.getMessage());
		}
    }

    /********************************************************************************************
    *  Name : refreshVersionState
    *  Description : Update this node's Version related properties.
    *                This method updates the fields used to render version/reservation icons.
    *  Return value :
    *               Boolean value.
    *               true means the state changed
    *               false means state hadn't changed
    ********************************************************************************************/
    public boolean refreshVersionState()
    {
        // Returns true only when the reserved flag flipped. Any other exception is printed and
        // swallowed, so the result reflects what had changed before the failure.
        boolean stateChanged = false;

        try
        {
            if(m_itemType!=4)
            {
                return stateChanged;
            }

            boolean old_isReserved = m_isReserved;

            try
            {
                m_wcmObject.refresh();
            }
            catch (ClassCastException c)
            {
                // ignored, keep the cached data
            }

            // re-read the reservation state
            m_isReserved = ((Document)m_wcmObject).getPropertyBooleanValue("IsReserved");

            if(old_isReserved != m_isReserved)
            {
                stateChanged = true;

                // Marking dirty makes the next list() rebuild the version children, which change
                // with the reservation.
                m_dirty = true; // contents need reloading

                // A reservation that was checked in is replaced by the series' new current
                // version. If this item is a version child, its document parent is repointed and
                // refreshed; otherwise this item itself is repointed and refreshed.
                if(!m_isReserved)
                {
                    // Reservation node has been checked in, get the new
                    // current document and replace this node.
                    ReadableMetadataObject newObj =
                                ((Document) m_wcmObject).getVersionSeries().getCurrentVersion();

                    // If the parent is a document and this node is a reservation node
                    // make the parent the current version of us and refresh.
                    if(    (null != m_parent)
                        && (4 == m_parent.getItemType()))
                    {
                        // Point the parent at the current version and reload it.
                        m_parent.setWcmObject(newObj);
                        m_parent.refreshItem();
                    }
                    else
                    {
                        // Make the current version of reservation the top level object.
                        m_wcmObject = newObj;
                        refreshItem();
                    }
                }
            }
        }
        catch  (Exception e)
        {
            System.out.println("[Internal Error]Failed to refresh property - " + e.getMessage());
        }

        return stateChanged;
    }

    /**
     * The static setters and getters are synchronized on the class, so each change replaces the
     * session or preferences for every item at once.
     */
    public static synchronized void setSession(Session sess)
    {
        m_sess = sess;
    }

    public static synchronized Session getSession()
    {
        return (m_sess);
    }

    public static synchronized void setSitePreferences(WcmSitePrefs sitePrefs)
    {
        m_sitePrefs = sitePrefs;
    }

    public static synchronized WcmSitePrefs getSitePreferences()
    {
        return (m_sitePrefs);
    }

    /********************************************************************************************
    *  Name : getUserName
    *  Description : gets the signed in user's name
    *
    ********************************************************************************************/
    public String getUserName()
    {
        // getUserName caches the short name in m_userName, getUserDisplayName the full name in
        // m_userDisplayName. A null or empty name falls back to the "userid" entry of the session token.
        if((m_userName == null) && (m_sess != null))
        {
			// verify() is called outside the try block, so a failure there reaches the caller
			// instead of falling back to the token.
			User user = m_sess.verify();
			try
			{
				if (user != null)
				{
					m_userName = user.getPropertyStringValue("ShortName");
				}
			}
			catch (Exception e)
			{
				System.out.println("Error in WcmDlgItemImpl::getUserName(): " + e.getMessage());
			}
            if((m_userName == null) || (m_userName.length() == 0))
            {
    			String sToken = m_sess.getToken();

                HashMap oTokenMap = m_sess.fromToken(sToken);

                m_userName = (String) oTokenMap.get("userid");
            }
        }
        return (m_userName);
    }

    /********************************************************************************************
    *  Name : getUserDisplayName
    *  Description : gets the signed in user's full name
    *
    ********************************************************************************************/
    public String getUserDisplayName()
    {
        if((m_userDisplayName == null) && (m_sess != null))
        {
			// Same pattern as getUserName: the value is cached after the first lookup, and a null
			// or empty name is replaced by the token's userid entry.
			User user = m_sess.verify();
			try
			{
				if (user != null)
				{
					m_userDisplayName = user.getName();
				}
			}
			catch (Exception e)
			{
				System.out.println("Error in WcmDlgItemImpl::getUserDisplayName(): " + e.getMessage());
			}
            if((m_userDisplayName == null) || (m_userDisplayName.length() == 0))
            {
    			String sToken = m_sess.getToken();

                HashMap oTokenMap = m_sess.fromToken(sToken);

                m_userDisplayName = (String) oTokenMap.get("userid");
            }
        }
        return (m_userDisplayName);
    }

    /********************************************************************************************
    *  Name : initObjectStores
    *  Description : initialzie objectstore items
    *  Parameters :
    *
    *	objstores   ObjectStores object for current user
    *
    ********************************************************************************************/
	public void initObjectStores(ObjectStores objStores)
			throws Exception
	{
		// Object store items may only hang under the network item; calling this on any other item
		// throws.
		if (m_itemType != 1)
		{
			throw new WcmException("client.WcmDlgItem.ObjectMustBeNetworkItem",
									"Object must be network item.");
		}

		// With a null or empty store list, m_contents is left as it was. After clearContents that
		// means null, and list() returns null.
		if ((objStores != null) && (objStores.size() > 0))
		{
            // Stores are sorted first so that the child order is the sorted order.
            objStores = PropertyUtil.sort(objStores);

            int size = objStores.size();

            Vector objStoreItems = new Vector();
            for(int i=0;i<size;i++)
            {
				try
				{
					// Each object store item is created with this network item as its parent, so
					// getRoot and the label lookups work from below.
					WcmDlgItemImpl objStoreItem = new WcmDlgItemImpl((ObjectStore)objStores.get(i), 2, this);
					objStoreItems.add(objStoreItem);
				}
				catch(WcmException e)
				{
					// skip object stores that fail to initialize
				}
			}

            // initialize
            m_contents = new WcmDlgItemImpl[objStoreItems.size()];
            m_contents = (WcmDlgItemImpl[])objStoreItems.toArray(m_contents);
        }
    }

    public EntireNetwork getEntireNetworkObject()
    {
        return m_networkObj;
    }

   /**
    *
    * Try to get the name property from sitePref or
    * return "DocumentTitle"
    *
    */
    public String getDocumentNameProperty()
    {
		// The default is used when there are no site preferences or when the object store
		// preference lookup fails, for example because the store label is null.
		String nameProp = "DocumentTitle";
        try
        {
            if (m_sitePrefs != null)
            {
                nameProp = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDocumentNameProperty();
            }
		}
		catch(Exception ex)
		{
            System.out.print("Got exception from sitePref - getDocumentNameProperty().  Use 'Document Title'.");
		}
		return nameProp;
    }

   /**
    * Try to get the name property from sitePref or
    * return "FolderName"
    *
    */
    public String getFolderNameProperty()
    {
		String nameProp = "FolderName";
        try
        {
            if (m_sitePrefs != null)
            {
                nameProp = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getFolderNameProperty();
            }
		}
		catch(Exception ex)
		{
            System.out.print("Got exception from sitePref - getFolderNameProperty().  Use 'FOLDER'.");
            ex.printStackTrace();

		}
		return nameProp;
    }

   /**
    *
    * Try to get the name property from sitePref or
    * return "Id"
    *
    */
    public String getCustomObjectNameProperty()
    {
		String nameProp = "Id";
        try
        {
            if (m_sitePrefs != null)
            {
                nameProp = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getCustomObjectNameProperty();
            }
		}
		catch(Exception ex)
		{
            System.out.print("Got exception from sitePref - getCustomObjectNameProperty().  Use 'ID'.");
            ex.printStackTrace();
		}
		return nameProp;
    }

    public boolean isAssumeCheckout()
    {
        return m_assumeCheckout;
    }

    /////// private methods from here

    /********************************************************************************************
    *  Name : init
    *  Description : initialize the item
    *  Parameters : type - the item type
    *
    ********************************************************************************************/
	private void init(int type) throws WcmException, PropertyNotFoundException
	{
		// The type is stored before the switch, so the default branch leaves an item marked with
		// the unsupported type when it throws.
		m_itemType = type;
		switch(type)
		{
			case 2:
                m_isRoot = false;
                m_isDirectory = true;
				// An object store item computes its own property descriptions. Folders and
				// documents read them from their object store item through getObjectStore.
				m_id = m_wcmObject.getId();
				// set folder and document property descriptions
                WcmItemProperty.setObjStoreItemProperty(this);
				createFolderPropDescs();
				createDocumentPropDescs();
				break;

			case 3:
                m_isRoot = false;
                m_isDirectory = true;
				m_id = m_wcmObject.getId();
				WcmItemProperty.setFolderItemProperty(this, (WcmDlgItemImpl)getObjectStore());
				break;

			case 4:
                m_isRoot = false;
                m_isDirectory = false;
				m_id = m_wcmObject.getId();
				WcmItemProperty.setDocItemProperty(this, (WcmDlgItemImpl)getObjectStore());
                // A document whose parent is not a directory is a version or reservation under a
                // document, so it gets the extra version properties as well.
                if(m_parent != null && !m_parent.isDirectory())
	            {
	            	// version or reservation
                    WcmItemProperty.setVersionItemProperty(this, (WcmDlgItemImpl)getObjectStore());
	            }
				break;

			case 5:
                m_isRoot = false;
                m_isDirectory = false;
				m_id = m_wcmObject.getId();
                WcmItemProperty.setCustomObjProperty(this, (WcmDlgItemImpl)getObjectStore());
				break;

			default:
				System.out.println("Error! Unsupported item type " + type);
				throw new WcmException("client.WcmDlgItemImpl.UnsupportedItemType",
										"Unsupported Item Type");
		}
    }

    /********************************************************************************************
    *  Name : initContents
    *  Description : initialize the m_contents vector
    *  Parameters :
	*		types -	an array of valid types that the caller is interested in. A value of null
	*				is treated as an empty list
    *
    ********************************************************************************************/
	private void initContents(int[] filterTypes) throws WcmException
	{
		try
		{
			// A null filter is treated as empty. normalizeType then still adds the folder type, so
			// folders are listed in any case.
			if (filterTypes == null)
			{
				filterTypes = new int[0];
			}

			// work on a copy, filterTypes is kept as the cached filter
			int[] localTypes = filterTypes.clone();

			// Dirty stays set until clearDirty at the end of this method. Any failure or early
			// return therefore leaves the item dirty, and list() will reload.
			setDirty();

		    BaseObjects objs = null;
			int size = 0;
			int j = 0;
            int i = 0;

			switch(m_itemType)
			{
			case 1:
                ObjectStores oss = null;

                // Only the first domain of the network is browsed. Without domains,
                // initObjectStores receives null and leaves the contents empty.
                Domains domains = m_networkObj.getDomains();
                if(domains.size()>0)
                {
                    Domain curDomain = (Domain)domains.get(0);

                    oss = curDomain.getObjectStores();
                }
                // m_contents is set here
                initObjectStores(oss);
				break;

			case 2:
                Folder fldr =null;
                try
                {
                   fldr = ((ObjectStore)m_wcmObject).getRootFolder();
                }
                catch(Exception ex)
                {
                    throw new WcmException("client.WcmDlgItemImpl.NoObjOrPermissionsError",  "Object not found or permissions error.  Exception message: {0}", ex.getMessage());
                }
                // An object store without a root folder returns with m_contents null and the item
                // still dirty.
                if(fldr == null)
                {
                    // has no contents return
                    return;
                }

                try
                {
           			objs = SearchContainees(normalizeType(localTypes), fldr);
				}
                catch(Exception ex)
                {
                    // on any error check permission first
                    int asMask = 0;
                    try
                    {
                        asMask = fldr.getAccessMask();
                    }
                    catch(Exception ex1)
                    {
                        throw new WcmException("client.WcmDlgItemImpl.PermissionsError",  "Permissions Error");
                    }
		    		if((asMask & Permission.RIGHT_VIEW_CONTENT) == 0)
				    {
    					throw new WcmException("client.WcmDlgItemImpl.InsufficientPermissions",  "Insufficient Permissions");
                    }
                    throw ex;
                }

                if(objs == null || objs.size() <= 0)
                {
                    // no contents and return
                    return;
                }

                // set objs' size
                size = objs.size();

 	      		Vector folderItems = new Vector();
                for(i=0;i<size;i++)
                {
                    // At the object store level only folders and stored searches are kept; any
                    // other object found in the root folder is not listed.
                    if(objs.get(i) instanceof Folder)
                    {
						WcmDlgItemImpl item = new WcmDlgItemImpl((Folder)objs.get(i), 3, this);
    					folderItems.add(item);
                    }
                    else if(objs.get(i) instanceof StoredSearch)
                    {
						WcmDlgItemImpl item = new WcmDlgItemImpl((ReadableMetadataObject)objs.get(i), 4, this);
    					folderItems.add(item);
                    }
                 } // end for
                 // initialize
                 m_contents = new WcmDlgItemImpl[folderItems.size()];
                 m_contents = (WcmDlgItemImpl[])folderItems.toArray(m_contents);
				 break;


  			case 3:
                objs = SearchContainees(normalizeType(localTypes), (Folder)m_wcmObject);

                if(objs == null || objs.size() <= 0)
                {
                    // no contents and return
                    return;
                }
                // set objs' size
                size = objs.size();
				// The combined results are sorted by Name before items are built, so the displayed
				// order follows that property rather than the per-type search order.
				ReadableMetadataObjects RMDObjs = (ReadableMetadataObjects) objs;
				RMDObjs.orderByProperty("Name");
				objs = RMDObjs;

                m_contents = new WcmDlgItemImpl[size];
                for(i=0;i<size;i++)
                {
                    if (objs.get(i) instanceof Folder)
                    {
						m_contents[i] = new WcmDlgItemImpl((Folder)objs.get(i), 3, this);
                    }
					else if(objs.get(i) instanceof CustomObject)
					{
						m_contents[i] = new WcmDlgItemImpl((ReadableMetadataObject)objs.get(i), 5, this);
					}
                    else if(objs.get(i) instanceof ReadableMetadataObject)
                    {
						m_contents[i] = new WcmDlgItemImpl((ReadableMetadataObject)objs.get(i), 4, this);
                    }
					else
                    {
                        System.out.println("Unknown objects from Folder.containees()!!");
					    throw new WcmException("client.WcmDlgItemImpl.UnsupportedItemType",  "Unsupported Item Type");
                    }
                }
				break;

			case 4:
                // A document lists its versions. Children are built with this item as parent,
                // which makes them version items in init.
                objs = ((Document)m_wcmObject).getVersions();

                if(objs == null || objs.size() <= 0)
                {
                    // no contents and return
                    return;
                }
                // set objs' size
                size = objs.size();

		   		Vector items = new Vector();
				for(i=0;i<size;i++)
                {
					WcmDlgItemImpl item = new WcmDlgItemImpl((ReadableMetadataObject)objs.get(i), 4, this);
					// Items flagged as reservations are left out of the version list.
					if (!item.getIsReservation())
					{
						items.add(item);
					}
                }
                m_contents = new WcmDlgItemImpl[items.size()];
                m_contents = (WcmDlgItemImpl[])items.toArray(m_contents);
				break;

			default:
				System.out.println("Invalid WcmDlgItem type " + m_itemType);
				throw new WcmException("client.WcmDlgItemImpl.UnsupportedItemType",  "Unsupported Item Type");
			}

			// Only a complete load clears the dirty flag and records the filter. The early returns
			// above skip both steps.
			clearDirty();
			m_filterTypes = filterTypes;

		}
		catch(Exception e)
		{
			// Every failure, including WcmExceptions thrown above, is wrapped once more with the
			// item's label.
			throw new WcmException("client.WcmDlgItemImpl.InitContentsException",
									"Failed to get contents from {0} due to - {1}.", m_label, e.getMessage());
		}
    }

    /******************************************************************************************
    *  Name : SearchContainees()
    *  Description : Lists the containees of a folder by running a single object type search
    *                for each of the given types
    *
    ******************************************************************************************/
    private BaseObjects SearchContainees(int[] types, Folder fldr)
    {
        // Runs one search per type and merges the results into the first non-null result with
        // addAll. It returns null when there is no session or when every search returned null, and
        // initContents treats that as no contents.
        BaseObjects retBaseObj = null;
		String strSearchXML = "";
		String strObjLabel = getObjectStoreLabel();

		Search mySearch;
      	if(m_sess != null)
      	{
			mySearch = ObjectFactory.getSearch(m_sess);
            for(int i = 0; i < types.length; i++)
            {
				strSearchXML = constructSingleObjectTypeSearchXMLString(types[i], fldr.getId(), strObjLabel);

				BaseObjects baseObj = null;
				// Folders are searched as folders. Publish templates, stored searches, workflow
				// definitions, documents and custom objects are all run as document searches, and
				// any other type value is skipped.
				if (types[i] == BaseObject.TYPE_FOLDER)
				{
					baseObj = mySearch.singleObjectTypeExecute(strSearchXML, BaseObject.TYPE_FOLDER);
				}
				else
				{
					if (types[i] == BaseObject.TYPE_PUBLISH_TEMPLATE ||
						types[i] == BaseObject.TYPE_STORED_SEARCH ||
						types[i] == BaseObject.TYPE_WORKFLOWDEFINITION ||
						types[i] == BaseObject.TYPE_DOCUMENT ||
						types[i] == BaseObject.TYPE_CUSTOMOBJECT)
					{ // all of them are documents
						baseObj = mySearch.singleObjectTypeExecute(strSearchXML, BaseObject.TYPE_DOCUMENT);
					}
				}
				if (baseObj != null)
				{
                    if(retBaseObj == null)
					{
                        retBaseObj = baseObj;
					}
					else
					{
						retBaseObj.addAll(baseObj);
					}
				}
            }// next type
        }
      	return retBaseObj;
    }

    private String constructSingleObjectTypeSearchXMLString(int type, String fldrId, String objectStoreName)
    {
		// Every non-folder type uses the Document table; the IsClass condition added further down
		// narrows it to the requested class.
		String strObjectType = SRCHXML_DOCTYPE;
		if (type == BaseObject.TYPE_FOLDER)
		{
			strObjectType = SRCHXML_FOLDERTYPE;
		}
		else
		{
            strObjectType = SRCHXML_DOCTYPE;
		}
		StringBuffer sbfXML = new StringBuffer(256);
        sbfXML.append(SRCHXML_REQUEST_BEG);
        sbfXML.append(SRCHXML_OBJSTORES_BEG);
        // The object store is identified by its label, from getObjectStoreLabel, rather than by
        // its id.
        sbfXML.append("<objectstore id=").append("'").append(objectStoreName).append("'/>");
        sbfXML.append(SRCHXML_OBJSTORES_END);

        sbfXML.append(SRCHXML_QUERYSTATEMENT_BEG);
        sbfXML.append("SELECT d.Id, ");
        String nameProp;
		if(type == BaseObject.TYPE_FOLDER)
		{
			nameProp = getFolderNameProperty();
		}
		else if (type == BaseObject.TYPE_CUSTOMOBJECT)
		{
			nameProp = getCustomObjectNameProperty();
		}
		else
		{
			nameProp = getDocumentNameProperty();
		}
		// Selects Id and the preferred name property of the objects directly in the given folder.
		// Results are ordered by that same name property.
		sbfXML.append(nameProp).append(" FROM ").append(strObjectType).append(" Where d.This INFOLDER '").append(fldrId).append("'");
		if (type == BaseObject.TYPE_PUBLISH_TEMPLATE)
		{
			sbfXML.append(" AND IsClass(d, PublishTemplate)");
		}
		else if (type == BaseObject.TYPE_STORED_SEARCH)
		{
			sbfXML.append(" AND IsClass(d, StoredSearch)");
		}
		else if (type == BaseObject.TYPE_WORKFLOWDEFINITION)
		{
			sbfXML.append(" AND IsClass(d, WorkflowDefinition)");
		}
        else if(type == BaseObject.TYPE_FOLDER)
        {
            // Hidden containers are left out of folder listings.
            sbfXML.append(" AND d.IsHiddenContainer = false");
        }
		else if (type == BaseObject.TYPE_CUSTOMOBJECT)
		{
			sbfXML.append(" AND IsClass(d, CustomObject)");
		}

        sbfXML.append(" ORDER BY ").append(nameProp);
        sbfXML.append(SRCHXML_QUERYSTATEMENT_END);

		int nPreferListSize = 0;
		if(type == BaseObject.TYPE_FOLDER)
		{
			nPreferListSize = getSitePreferenceFolderMaxSize() ;
		}
		else
		{
			nPreferListSize = getSitePreferenceDocumentMaxSize() ;
		}
        // The record limit is one more than the preference; with the default of 500, maxrecords is
        // 501.
        nPreferListSize++;
		// cursor location is at client, objectasid is set to false so that the objects
		// are returned in the search result.
        sbfXML.append("<options maxrecords='").append(nPreferListSize).append("' cursorlocation='client' objectasid='false'/>");
        sbfXML.append(SRCHXML_REQUEST_END);

        String strXML = sbfXML.toString();
        return strXML;
    }

    /********************************************************************************************
    *  Name : getSitePreferenceDocumentMaxSize()
    *  Description : return the Max Result value for document lists
    *
    ********************************************************************************************/
    public static int getSitePreferenceDocumentMaxSize()
    {
		// Falls back to the default of 500 when there are no preferences, when the lookup throws,
		// or when the stored value is zero or negative.
		int nPreferListSize = 0;
        try
        {
            if (m_sitePrefs != null)
            {
                nPreferListSize = m_sitePrefs.getFilterDocumentMaxResults();
            }
		}
		catch(Exception ex)
		{
            System.out.print("Got exception from sitePref - getFilterDocumentMaxResults();.  Use 'DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS'.");
            ex.printStackTrace();
            nPreferListSize = DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS;
		}

        if (nPreferListSize <= 0)
        {
            nPreferListSize = DEFAULT_DOCUMENT_LIST_VIEW_MAX_RESULTS;
        }
        return nPreferListSize;
    }

    /********************************************************************************************
    *  Name : getSitePreferenceFolderMaxSize()
    *  Description : return the Max Result value for folder lists
    *
    ********************************************************************************************/
    public static int getSitePreferenceFolderMaxSize()
    {
		// Same rules as the document limit, applied to the folder preference.
		int nPreferListSize = 0;
        try
        {
            if (m_sitePrefs != null)
            {
                nPreferListSize = m_sitePrefs.getFilterFolderMaxResults();
            }
		}
		catch(Exception ex)
		{
            System.out.print("Got exception from sitePref - getFilterFolderMaxResults();.  Use 'DEFAULT_FOLDER_LIST_VIEW_MAX_RESULTS'.");
            ex.printStackTrace();
            nPreferListSize = DEFAULT_FOLDER_LIST_VIEW_MAX_RESULTS;
		}
        if (nPreferListSize <= 0)
        {
            nPreferListSize = DEFAULT_FOLDER_LIST_VIEW_MAX_RESULTS;
        }
        return nPreferListSize;
    }

    /********************************************************************************************
    *  Name : itemIcon
    *  Description : gets the default icon for this item
    *
    ********************************************************************************************/
	private ImageIcon itemIcon()
	{
	    switch(m_itemType)
		{
		case 2:
			// An object store item shows icon 6 once setObjectStoreIsDown has been called, and its
			// normal type icon otherwise.
			if (m_objectStoreIsDown)
			{
				// down
				return WcmDlgIcons.getSmallTypIcon(6);
			}
			else
			{
				// up
				return WcmDlgIcons.getSmallTypIcon(m_itemType);
			}

        case 4:
        	// Document icons depend on the MIME type and the compound-document flag rather than on
        	// the item type.
        	return WcmDlgIcons.getSmallDocIcon(m_mimeType, m_isCompoundDocument);

        default:
	 		// get icon based upon the item type
            return WcmDlgIcons.getSmallTypIcon(m_itemType);
		}
	}

    /********************************************************************************************
    *  Name : itemBigIcon
    *  Description : gets the default big icon for this item
    *
    ********************************************************************************************/
	private ImageIcon itemBigIcon()
	{
		if (m_itemType != 4)
		{
	 		// get icon based upon the item type
            return WcmDlgIcons.getBigTypIcon(m_itemType);
		}
		else
		{
            // Big document icons depend only on the MIME type; the compound flag is not used.
            return WcmDlgIcons.getBigDocIcon(m_mimeType);
		}
	}

    /********************************************************************************************
    *  Name : normalizeType
    *  Description : makes sure the folder type is searched; it is appended at the end of the
    *                list if missing.  When the document type is present, the document subtypes
    *                are removed since they are returned by the document search.
    *
    ********************************************************************************************/
	private int[] normalizeType(int[] origTypes)
	{
		// Counts the types in a first pass so the result array can be sized exactly. For example,
		// {DOCUMENT, STORED_SEARCH} has no folder type, has the document type and one subtype, so
		// the length is 2 + 1 - 1 = 2 and the result is {DOCUMENT, FOLDER}.
		boolean bHasFolderType = false;
		boolean bHasDocumentType = false;
		int nDocumentSubType = 0;
        for(int i = 0; i < origTypes.length; i++)
        {
			if (origTypes[i] == BaseObject.TYPE_FOLDER)
			{
				bHasFolderType = true;
			}
			else if (origTypes[i] == BaseObject.TYPE_DOCUMENT)
			{
				bHasDocumentType = true;
			}
			else if (origTypes[i] == BaseObject.TYPE_PUBLISH_TEMPLATE ||
					 origTypes[i] == BaseObject.TYPE_STORED_SEARCH ||
					 origTypes[i] == BaseObject.TYPE_WORKFLOWDEFINITION)
            {
				nDocumentSubType++;
			}
		}

		int nNewTypeLen = origTypes.length;
		if (!bHasFolderType) { nNewTypeLen++; }
		// Subtypes are only dropped when the document type is present. Without it, {STORED_SEARCH}
		// becomes {STORED_SEARCH, FOLDER}.
		if (bHasDocumentType) { nNewTypeLen -= nDocumentSubType; }

		int[] types = new int[nNewTypeLen];
		// now copy the int[]
		int nNewIdx = 0;
		for (int nOrigIdx = 0; nOrigIdx < origTypes.length; nOrigIdx++)
		{
			if (bHasDocumentType)
			{
				if (origTypes[nOrigIdx] == BaseObject.TYPE_PUBLISH_TEMPLATE ||
					origTypes[nOrigIdx] == BaseObject.TYPE_STORED_SEARCH ||
					origTypes[nOrigIdx] == BaseObject.TYPE_WORKFLOWDEFINITION)
				{
					// filter out these types since document type is included
					continue;
				}
			}
			types[nNewIdx++] = origTypes[nOrigIdx];
		}
		// add folder type at the end of the list if missing
		if (!bHasFolderType)
		{
			types[nNewIdx] = BaseObject.TYPE_FOLDER;
		}
		return types;
	}

    private void createFolderPropDescs()
    {
		// The base and default-detail descriptions are always built. Only the detail column set
		// depends on preferences.
		m_folderBasePropDescs = createBaseFolderPropDescs();
        m_folderDefaultDetailPropDescs = createDefaultDetailFolderPropDescs();

		// now create filtered property descriptions
		Vector detailedNameList = new Vector();
		try
		{
            if (m_sitePrefs != null)
            {
                String[] detailedNames = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDetailedProps();

                for(int i=0;i<detailedNames.length;i++)
                {
                    // Content size and major version number are dropped from folder columns,
                    // compared case-insensitively. Duplicates are removed by an exact
                    // Vector.contains check, keeping the first occurrence.
                    if (!(detailedNames[i].equalsIgnoreCase("ContentSize") ||
						  detailedNames[i].equalsIgnoreCase("MajorVersionNumber")) &&
						!detailedNameList.contains(detailedNames[i]))
                    {
                        detailedNameList.add(detailedNames[i]);
                    }
                }

                m_folderNamePropName = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getFolderNameProperty();

                String[] newPropNames = new String[detailedNameList.size()];
                newPropNames = (String[])detailedNameList.toArray(newPropNames);

                m_folderDetailPropDescs = ObjectFactory.getPropertyDescriptions(newPropNames);
			}
			else
			{
				m_folderDetailPropDescs = createDefaultDetailFolderPropDescs();
				m_folderNamePropName = "FolderName";

			}
		}
		catch(Exception ex)
		{
			// Any preference failure falls back to the default folder columns and the FolderName
			// property.
			m_folderDetailPropDescs = createDefaultDetailFolderPropDescs();
			m_folderNamePropName = "FolderName";
		}
    }

    private void createDocumentPropDescs()
    {
        m_documentBasePropDescs = createBaseDocumentPropDescs();
        m_documentDefaultDetailPropDescs = createDefaultDetailDocumentPropDescs();
        m_documentDefaultVersionsPropDescs = createDefaultVersionsDocumentPropDescs();

		// now create filtered property descriptions
		Vector detailedNameList = new Vector();
        Vector versionsNameList = new Vector();
		try
		{
            if (m_sitePrefs != null)
            {
                // The raw preference arrays, including any duplicates, are kept in m_detailedNames
                // and m_versionsNames. The descriptions below use de-duplicated copies that keep
                // the first-seen order.
                m_detailedNames = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDetailedProps();

                m_versionsNames = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getVersionProps();

                for(int i=0;i<m_detailedNames.length;i++)
                {
                    if (!detailedNameList.contains(m_detailedNames[i]))
                    {
                        detailedNameList.add(m_detailedNames[i]);
                    }
                }

				for(int i=0;i<m_versionsNames.length;i++)
                {
					if (!versionsNameList.contains(m_versionsNames[i]))
                    {
                        versionsNameList.add(m_versionsNames[i]);
                    }
                }

                m_documentNamePropName = m_sitePrefs.getObjectStorePrefs(getObjectStoreLabel()).getDocumentNameProperty();

                String[] tempNames = new String[detailedNameList.size()];
                tempNames = (String[])detailedNameList.toArray(tempNames);

                m_documentDetailPropDescs = ObjectFactory.getPropertyDescriptions(tempNames);

                tempNames = new String[versionsNameList.size()];
                tempNames = (String[])versionsNameList.toArray(tempNames);

                m_documentVersionsPropDescs = ObjectFactory.getPropertyDescriptions(tempNames);
			}
			else
			{
				m_documentDetailPropDescs = createDefaultDetailDocumentPropDescs();
				m_documentVersionsPropDescs = createDefaultVersionsDocumentPropDescs();
				m_documentNamePropName = "DocumentTitle";

				// These defaults repeat the property lists of createDefaultDetailDocumentPropDescs
				// and createDefaultVersionsDocumentPropDescs, so a change to one should be
				// mirrored in the other.
				m_detailedNames = new String[] {"ContentSize", "Creator", "LastModifier", "DateLastModified", "MajorVersionNumber"};
				m_versionsNames = new String[] {"VersionStatus", "MajorVersionNumber", "MinorVersionNumber", "LastModifier", "DateLastModified"};
			}
		}
		catch(Exception ex)
		{
			// Any preference failure resets all document column settings to the same defaults used
			// when there are no preferences.
			m_documentDetailPropDescs = createDefaultDetailDocumentPropDescs();
			m_documentVersionsPropDescs = createDefaultVersionsDocumentPropDescs();
			m_documentNamePropName = "DocumentTitle";

            m_detailedNames = new String[] {"ContentSize", "Creator", "LastModifier", "DateLastModified", "MajorVersionNumber"};
			m_versionsNames = new String[] {"VersionStatus", "MajorVersionNumber", "MinorVersionNumber", "LastModifier", "DateLastModified"};
		}
    }

    private PropertyDescriptions createBaseFolderPropDescs()
    {
        return ObjectFactory.getPropertyDescriptions(new String [] {"ClassDescription"});
    }

    private PropertyDescriptions createDefaultDetailFolderPropDescs()
    {
        return ObjectFactory.getPropertyDescriptions(new String [] {
						"Creator", "LastModifier", "DateLastModified"});
	}

    private PropertyDescriptions createBaseDocumentPropDescs()
    {
    	// Base document properties are the ones the item relies on for icons, reservation,
    	// lifecycle and version state.
    	return ObjectFactory.getPropertyDescriptions(
    		new String [] {
                "ClassDescription",
				"MimeType",
				"IsReserved",
				"CurrentState",
				"CompoundDocumentState",
				"VersionSeries",
                "VersionStatus",
    			"MajorVersionNumber",
    			"MinorVersionNumber"});
    }

    private PropertyDescriptions createDefaultDetailDocumentPropDescs()
    {
    	return  ObjectFactory.getPropertyDescriptions(
    		new String [] {
                "ContentSize",
        		"Creator", "LastModifier", "DateLastModified", "MajorVersionNumber"});
    }

    private PropertyDescriptions createDefaultVersionsDocumentPropDescs()
    {
        return ObjectFactory.getPropertyDescriptions(
            new String [] {"VersionStatus", "MajorVersionNumber", "MinorVersionNumber", "LastModifier", "DateLastModified"});
    }


    // return true if types changed
    private boolean filterTypesChanged(int[] types)
    {
		// The first comparison just records the filter and reports no change.
		if (m_filterTypes == null)
		{
			m_filterTypes = types;
			return false;
		}

		// compare types with m_filterTypes
		int[] newTypes = (types == null) ? new int[] { } : types;
		int[] oldTypes = m_filterTypes;

        // check if new types has types not in old types
		for(int i=0;i<newTypes.length;i++)
		{
			boolean found = false;
			for(int j=0;j<oldTypes.length;j++)
			{
				if (newTypes[i] == oldTypes[j])
				{
					found = true;
					break;
				}
			}
			if (! found)
			{
				// new type
				return true;
			}
		}
		return false;
    }

    /**
     * Decides whether the series' current version is checked out, and caches the matching checkout
     * icon for this item as a side effect. Any exception is printed and reported as not checked
     * out, leaving the icon as it was.
     */
    private boolean isCheckedout(Document curDoc)
    {
        boolean  checkedout = false;
        try
        {
			// For major version "0", the current version's IsReserved flag decides between icon 8
			// (checked out) and icon 10.
			if (m_majorVersionNumber.equalsIgnoreCase("0"))
			{
				if (curDoc.getPropertyBooleanValue("IsReserved"))
				{
					m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(8);
					checkedout = true;
                    }
				else
				{
					m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(10);
				}
			}
			else
			{
				// A current version is checked out exactly when this item is reserved. A
				// non-current version counts as checked out when the series' current version is
				// reserved, with icon 9; otherwise it gets icon 11.
				if (m_wcmObject.getPropertyBooleanValue("IsCurrentVersion"))
				{
					// it's a reservation, regardless of version number
					if (m_isReserved)
					{
						m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(7);
						checkedout = true;
					}
					else
					{
						m_checkoutIcon =  this.getBlankIcon();
					}
				}
				else if (curDoc.getPropertyBooleanValue("IsReserved"))
				{
					// version not current but current version is reserved
					m_checkoutIcon = WcmDlgIcons.getSmallTypIcon(9);
					checkedout = true;
				}
				else
				{
					m_checkoutIcon =  WcmDlgIcons.getSmallTypIcon(11);
				}
			}
    	}
		catch (Exception ex)
		{
			System.out.println("WcmDlgItemImpl: getCheckoutIcon exception " + ex.getMessage());
		}
        return checkedout;
    }

}
