package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * A permission on an object
 */
public interface Permission extends Serializable
{

    /**
     * Access type constant
     */
    public final int TYPE_ALLOW=1;
    /**
     * Access type constant
     */
    public final int TYPE_DENY=2;


    /**
     * Right bit
     */
    public final int RIGHT_READ=1;
    /**
     * Right bit
     */
    public final int RIGHT_RESERVED_12=0x1000;
    /**
     * Right bit
     */
    public final int RIGHT_RESERVED_13=0x2000;
    /**
     * Right bit
     */
    public final int RIGHT_MAJOR_VERSION=4;
    /**
     * Right bit
     */
    public final int RIGHT_WRITE=2; //  write properties
    /**
     * Right bit
     */
    public final int RIGHT_LINK=16; // link an object to containers
    /**
     * Right bit
     */
    public final int RIGHT_UNLINK=32;
    /**
     * Right bit
     */
    public final int RIGHT_MINOR_VERSION=64;
    /**
     * Right bit
     */
    public final int RIGHT_VIEW_CONTENT=128;
    /**
     * Right bit
     */
    public final int RIGHT_CREATE_INSTANCE=256;
    /**
     * Right bit
     */
    public final int RIGHT_CREATE_CHILD=512;
    /**
     * Right bit
     */
    public final int RIGHT_CHANGE_STATE=1024;
    /**
     * Right bit
     */
    public final int RIGHT_PUBLISH=2048;
    /**
     * Right bit
     */
    public final int RIGHT_DELETE=65536;
    /**
     * Right bit
     */
    public final int RIGHT_READ_ACL=0x20000;    // Can read ACL
    /**
     * Right bit
     */
    public final int RIGHT_WRITE_ACL=0x40000;
    /**
     * Right bit
     */
    public final int RIGHT_WRITE_OWNER=0x80000;
    /**
     * Right bit
     */
    public final int RIGHT_ADD_MARKING=0x2000000;
    /**
     * Right bit
     */
    public final int RIGHT_REMOVE_MARKING=0x4000000;
    /**
     * Right bit
     */
    public final int RIGHT_USE_MARKING=0x8000000;

    /**
      * Combination accessright constants (mask)
      */

    /**
      * <code>LEVEL_READ</code> is a convenient constant for full read access
      */
    public final int LEVEL_READ = 131073;

    /**
      * <code>LEVEL_VIEW_PROPERTIES</code> is a convenient synonym for
      *     <code>LEVEL_READ</code>
      */
    public final int LEVEL_VIEW_PROPERTIES = LEVEL_READ;

    /**
      * <code>LEVEL_WRITE_DEFAULT</code> is a convenient constant for write access
      */
    public final int LEVEL_WRITE_DEFAULT = 131331;

    /**
      * <code>LEVEL_MODIFY_PROPERTIES_DEFAULT</code> is a convenient synonym for
      *     <code>LEVEL_WRITE_DEFAULT</code>
      */
    public final int LEVEL_MODIFY_PROPERTIES_DEFAULT = LEVEL_WRITE_DEFAULT;

    /**
      * <code>LEVEL_FULL_CONTROL_DEFAULT</code> is a convenient constant for full
      *     write access: used as the default level of access
      */
    public final int LEVEL_FULL_CONTROL_DEFAULT = 995587;

    /**
      * <code>LEVEL_VIEW</code> is a convenient constant for viewing properties
      *     and contents of objects
      */
    public final int LEVEL_VIEW = 131201;

    /**
      * <code>LEVEL_VIEW_CONTENT</code> is a convenient synonym for <code>LEVEL_VIEW</code>
      */
    public final int LEVEL_VIEW_CONTENT = LEVEL_VIEW;

    /**
      * <code>LEVEL_LINK_CLASSDEF</code> is a convenient constant for giving
      *     access to link custom objects into folders
      */
    public final int LEVEL_LINK_CLASSDEF = 131089;

    /**
      * <code>LEVEL_LINK_CUSTOM</code> is a convenient synonym for
      *      <code>LEVEL_LINK_CLASSDEF</code>
      */
    public final int LEVEL_LINK_CUSTOM = LEVEL_LINK_CLASSDEF;

    /**
      * <code>LEVEL_LINK_FOLDER</code> is a convenient constant for giving
      *     access to link folders into folders
      */
    public final int LEVEL_LINK_FOLDER = 131121;

    /**
      * <code>LEVEL_ADD_TO_FOLDER</code> is a convenient synonym for
      *     <code>LEVEL_LINK_FOLDER</code>
      */
    public final int LEVEL_ADD_TO_FOLDER = LEVEL_LINK_FOLDER;

    /**
      * <code>LEVEL_PUBLISH</code> is a convenient constant for giving
      *     publish access to documents
      */
    public final int LEVEL_PUBLISH = 133265;

    /**
      * <code>LEVEL_PUBLISH_DOCUMENT</code> is a convenient synonym
      *     for <code>LEVEL_PUBLISH</code>
      */
    public final int LEVEL_PUBLISH_DOCUMENT = LEVEL_PUBLISH;

    /**
      * <code>LEVEL_WRITE_ANNOTATION</code> is a convenient constant for full
      *     write permission in addition to viewing properties and contents
      */
    public final int LEVEL_WRITE_ANNOTATION = 131459;

    /**
      * <code>LEVEL_MODIFY_PROPERTIES_ANNOTATION</code> is a convenient constant
      *     for the <code>LEVEL_WRITE_ANNOTATION</code> access level.
      */
    public final int LEVEL_MODIFY_PROPERTIES_ANNOTATION =
                     LEVEL_WRITE_ANNOTATION;

    /**
      * <code>LEVEL_WRITE_CLASSDEF</code> is a convenient constant for full
      *     write permission in addition to viewing properties and contents
      */
    public final int LEVEL_WRITE_CLASSDEF = 131859;

    /**
      * <code>LEVEL_MODIFY_PROPERTIES_CLASSDEF</code> is a convenient constant
      *     for the <code>LEVEL_WRITE_CLASSDEF</code> access level.
      */
    public final int LEVEL_MODIFY_PROPERTIES_CLASSDEF =
                     LEVEL_WRITE_CLASSDEF;

    /**
      * <code>LEVEL_WRITE_CUSTOM</code> is a convenient constant for full
      *     write permission in addition to viewing properties and contents
      */
    public final int LEVEL_WRITE_CUSTOM = 131347;

    /**
      * <code>LEVEL_MODIFY_PROPERTIES_CUSTOM</code> is a convenient constant for
      *     the <code>LEVEL_WRITE_CUSTOM</code> access level.
      */
    public final int LEVEL_MODIFY_PROPERTIES_CUSTOM =
                     LEVEL_WRITE_CUSTOM;

    /**
      * <code>LEVEL_WRITE_DOCUMENT</code> is a convenient constant for full
      *     write permission in addition to viewing properties and contents
      */
    public final int LEVEL_WRITE_DOCUMENT = 132499;

    /**
      * <code>LEVEL_MODIFY_PROPERTIES_DOCUMENT</code> is a convenient constant
      *     for the <code>LEVEL_WRITE_DOCUMENT</code> access level.
      */
    public final int LEVEL_MODIFY_PROPERTIES_DOCUMENT = LEVEL_WRITE_DOCUMENT;

    /**
      * <code>LEVEL_WRITE_FOLDER</code> is a convenient constant for
      *     full write permission to a folder
      */
    public final int LEVEL_WRITE_FOLDER = 135159;

    /**
      * <code>LEVEL_MODIFY_PROPERTIES_FOLDER</code> is a convenient synonym for
      *     <code>LEVEL_WRITE_FOLDER</code>
      */
    public final int LEVEL_MODIFY_PROPERTIES_FOLDER = LEVEL_WRITE_FOLDER;

    /**
      * <code>LEVEL_MODIFY_PROPERTIES_FOLDER_INHERITABLE</code> is a convenient
      *     synonym for <code>LEVEL_WRITE_FOLDER</code>
      */
    public final int LEVEL_MODIFY_PROPERTIES_FOLDER_INHERITABLE =
                     LEVEL_WRITE_FOLDER;

    /**
      * <code>LEVEL_MAJOR_VERSION_DOCUMENT</code> is a convenient constant for full
      *     write permission in addition to viewing properties and contents
      */
    public final int LEVEL_MAJOR_VERSION_DOCUMENT = 132567;


    /**
      * <code>LEVEL_MINOR_VERSION_DOCUMENT</code> is a convenient constant for full
      *     write permission in addition to viewing properties and contents
      */
    public final int LEVEL_MINOR_VERSION_DOCUMENT = 132563;

    /**
      * <code>LEVEL_MODIFY_CONTENT_DOCUMENT</code> is a convenient constant for
      *     the <code>LEVEL_MAJOR_VERSION_DOCUMENT</code> access level
      */
    public final int LEVEL_MODIFY_CONTENT_DOCUMENT = LEVEL_MAJOR_VERSION_DOCUMENT;

    /**
      * <code>LEVEL_FULL_CONTROL_ANNOTATION</code> is a convenient constant
      *     for full control over an annotation
      */
    public final int LEVEL_FULL_CONTROL_ANNOTATION = 983427;

    /**
      * <code>LEVEL_FULL_CONTROL_CLASSDEF</code> is a convenient constant
      *     for full control over a class definition
      */
    public final int LEVEL_FULL_CONTROL_CLASSDEF = 983827;

    /**
      * <code>LEVEL_FULL_CONTROL_CUSTOM</code> is a convenient constant
      *     for full control over a custom object
      */
    public final int LEVEL_FULL_CONTROL_CUSTOM = 995603;

    /**
      * <code>LEVEL_FULL_CONTROL_DOCUMENT</code> is a convenient constant
      *     for full control over a document
      */
    public final int LEVEL_FULL_CONTROL_DOCUMENT = 998871;

    /**
      * <code>LEVEL_FULL_CONTROL_FOLDER</code> is a convenient constant
      *     for full control over a folder
      */
    public final int LEVEL_FULL_CONTROL_FOLDER = 999415;

    /**
      * <code>LEVEL_FULL_CONTROL_FOLDER_INHERITABLE</code> is a convenient
      *     synonym for <code>LEVEL_FULL_CONTROL_FOLDER</code>
      */
    public final int LEVEL_FULL_CONTROL_FOLDER_INHERITABLE =
                     LEVEL_FULL_CONTROL_FOLDER;

    /**
      * <code>LEVEL_FULL_CONTROL</code> is a convenient synonym for the
      *     <code>LEVEL_FULL_CONTROL_FOLDER</code> access level
      */
    public final int LEVEL_FULL_CONTROL = LEVEL_FULL_CONTROL_FOLDER;

    /**
     * level bit
     */
    public final int LEVEL_FULL_CONTROL_MARKING=0x0e000000;

     /**
       * Permission source indicator
       */
    public static final int PERMISSION_SOURCE_DIRECT = 0;

    /**
      * Permission source indicator
      */
    public static final int PERMISSION_SOURCE_DEFAULT = 1;

    /**
      * Permission source indicator
      */
    public static final int PERMISSION_SOURCE_TEMPLATE = 2;

    /**
      * Permission source indicator
      */
    public static final int PERMISSION_SOURCE_PARENT = 3;

     /**
      * Permission depth constants
      */
    public static final int INHERITABLE_DEPTH_NO_INHERITANCE = 0;

    /**
      * Permission depth constants
      */
    public static final int INHERITABLE_DEPTH_ONE_LEVEL = 1;

    /**
      * Permission depth constants
      */
    public static final int INHERITABLE_DEPTH_UNLIMITED = -1;

     /**
      * Permission type values
      */
     public static final int PERMISSION_TYPE_LEVEL = 0;

    /**
      * Permission type values
      */
     public static final int PERMISSION_TYPE_LEVEL_DEFAULT = 1;

    /**
      * Permission type values
      */
     public static final int PERMISSION_TYPE_RIGHT = 2;

    /**
      * Permission type values
      */
     public static final int PERMISSION_TYPE_RIGHT_INHERIT_ONLY = 3;

    /**
     * Access type
     */
    void setAccessType(int type);


    /**
     * Access type
     */
    int   getAccessType();

    /**
     * Access level
     */
    public void setAccess (int acc);

    /**
     * Access level
     */
    public int  getAccess ( );

    /**
     * Grantee type
     */
    public int  getGranteeType();

    /**
     * User/Group name
     */
    public String getGranteeName();

    /**
     * Whether this permission is inherited
     */
    boolean isInherited();

    /**
     * Setter
     */
    void  setGranteeType(int type);

    /**
     * Setter
     */
    void  setGranteeName(String name);

    /**
      * Sets the permission grantee.
      * @param grantee the permission grantee
      */
    public void setGrantee(SecurityGrantee grantee);

    /**
     * How was this permission determined?
     */
    int getPermissionSource();

    /**
     * Depth to which inheritance goes
     */
    int getInheritableDepth();

    /**
     * Set depth to which inheritance goes
     */
    void setInheritableDepth(int depth);

     /*
	  * <code>PRINCIPAL_NAME_CREATOR_OWNER</code> is the name of the special
	  * "creator owner" principal.
	  */
	public final static String PRINCIPAL_NAME_CREATOR_OWNER =
													 "#CREATOR-OWNER";

	/*
	  * <code>PRINCIPAL_NAME_AUTHENTICATED_USERS</code> is the name of the
	  * special "authenticated users" principal.
	  */
	public final static String PRINCIPAL_NAME_AUTHENTICATED_USERS =
													 "#AUTHENTICATED-USERS";
	/*
	  * <code>PRINCIPAL_NAME_SPECIAL</code> is the collection of of all of the
	  * known special principal names.
	  */
	public final static String PRINCIPAL_NAME_SPECIAL[] =
	{
		PRINCIPAL_NAME_CREATOR_OWNER,
		PRINCIPAL_NAME_AUTHENTICATED_USERS
	};  /* END public final static String PRINCIPAL_NAME_SPECIAL[] */

	/*
	  * <code>PRINCIPAL_ID_CREATOR_OWNER</code> is the unique identifier
	  * for the special "creator owner" principal.
	  */
	public final static String PRINCIPAL_ID_CREATOR_OWNER = "S-1-3-0";

	/*
	  * <code>PRINCIPAL_ID_AUTHENTICATED_USERS</code> is the unique identifier
	  * for the special "authenticated users" principal.
	  */
	public final static String PRINCIPAL_ID_AUTHENTICATED_USERS =
									 "S-1-5-11";

    /**this method gives back the special principal Ids.
     *
     * @return an array of unique principal identifiers representing the
     * special principals.
     */
    public String[] getSpecialPrincipalIds();

}
