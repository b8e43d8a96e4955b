package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl;
import com.fentanix.wcm.toolkit.util.WcmException;

/**
 * A dialog box item is an object displayed in a GUI tree as a node or leaf.
 */
public interface WcmDlgItem {

    /** 0 Odd item type */
    public static final int ITEMTYPE_UNKNOWN = 0;
    /** 1 Network */
    public static final int ITEMTYPE_NETWORK = 1;
    /** 2 ObjectStore */
    public static final int ITEMTYPE_OBJECTSTORE = 2;
    /** 3 Folder */
    public static final int ITEMTYPE_FOLDER = 3;
    /** 4 Document */
    public static final int ITEMTYPE_DOCUMENT = 4;

    /** 5 Custom Object */
    public static final int ITEMTYPE_CUSTOMOBJECT = 5;

    /** 0 Unknown version choice */
    public static final int VERSIONCHOICE_UNKNOWN = 0;
    /** 1 Get released version */
    public static final int VERSIONCHOICE_RELEASED = 1;
    /** 2 Get current version */
    public static final int VERSIONCHOICE_CURRENT = 2;
    /** 3 Get specific version */
    public static final int VERSIONCHOICE_SPECIFIC = 3;



    /**
     * Returns the wcm object associated with this item.
     * @return the wcm object associated with this item
     */
    public ReadableMetadataObject getWcmObject();

    /**
     * Returns the WCM Container associated with the item.
     * @return the parent WCM dialog item
     */
    public WcmDlgItemImpl getParent();

    /**
     * Returns the item's type.
     * @return one of the ITEMTYPE_... values defined by this interface.
     */
    public int getItemType();

    /**
     * Returns the item's label.
     * @return the item's label
     */
    public String getLabel();

    /**
     * Returns the parent WcmDlgObjectStore item.
     * @return the parent WcmDlgObjectStore item.
     * @throws WcmException if could not get parent object store.
     */
    public WcmDlgItem getObjectStore() throws WcmException;

    /**
     * Returns the object store's name (not symbolic name!)
     * @return the object store's name (not symbolic name)
     */
    public String getObjectStoreLabel();


    /**
     * Returns the class description.
     * @return the class description
     */
    public ClassDescription getClassDescription();

    /**
     * Returns the class name.
     * @return the class name
     */
    public String getClassName();

    /**
     * Returns the major version #.
     * @return the major version number
     */
    public String getMajorVersionNumber();
    /**
     * Returns the minor version #.
     * @return the minor version number
     */
    public String getMinorVersionNumber();

    /**
     * Returns the id.
     * @return the id.
     */
    public String getId();

    /**
     * Returns the content mime type
     * @return the content mime type
     */
    public String getMimeType();

    /**
     * Returns the VersionChoice.
     * For objects with versions, this is their preferred version select mode.
     * @return the VersionChoice (one of the VERSIONCHOICE_... values)
     */
    public int getVersionChoice();

    /**
     * Returns whether object is a folder (which includes root folders).
     * @return whether object is a folder (which includes root folders)
     */
    public boolean isDirectory();

    /**
     * Returns whether object is the top level, either domain or objectStore.
     * @return whether object is the top level, either domain or objectStore
     */
    public boolean isRoot();


    /**
     * Clears the instance of any loaded information.
     */
    public void clearContents();

    /**
     * Returns pathname for this object in the folder tree.
     * @return the pathname for this object in the folder tree
     */
    public String getPathname();
    /**
     * Returns pathname for this object in the folder tree,
     * without its object store.
     * @return the pathname for this object in the folder tree
     * relative to its object store.
     */
    public String getPathnameWithoutOS();


    /**
     * Return a specific child of this object from its ID.
     * @param objId the id of the item to return
     * @return the WcmDlgItem with this Id, null if not found
     * @throws WcmException on failure
     */
    public WcmDlgItem getChildById(String objId) throws WcmException;


    /**
     * Returns whether object is reserved.
     * @return whether object is reserved
     */
    public boolean isReserved();


}
