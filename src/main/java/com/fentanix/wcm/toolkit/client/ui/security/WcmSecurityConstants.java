package com.fentanix.wcm.toolkit.client.ui.security;

/**
 * The KEY_ strings are the exact text callers get. For example, KEY_ADDTOFOLDER is "Add to Folder"
 * with a lowercase "to", unlike its doc comment.
 */
public class WcmSecurityConstants {
    /** Nothing. */
    public final static int SHOW_NONE = 0;
    /** Add button. */
    public final static int SHOW_ADDBUTTON = 1;
    /** Update button. */
    public final static int SHOW_UPDATEBUTTON = 2;
    /** Full Control.*/
    public final static String KEY_FULLCTRL = "Full Control";
    /** Promote Version. */
    public final static String KEY_MAJOR_VERSION = "Promote Version";
    /** Modify Content.*/
    public final static String KEY_MODIFYCONTENT = "Modify Content";
    /** Modify Properties.*/
    public final static String KEY_MODIFYPROPS = "Modify Properties";
    /** View Content.*/
    public final static String KEY_VIEWCONTENT = "View Content";
    /** View Properties.*/
    public final static String KEY_VIEWPROPS = "View Properties";
    /** Add To Folder.*/
    public final static String KEY_ADDTOFOLDER = "Add to Folder";
    /** Publish.*/
    public final static String KEY_PUBLISH = "Publish";
    /** Status.*/
    public final static String KEY_STATUS = "Status";
}
