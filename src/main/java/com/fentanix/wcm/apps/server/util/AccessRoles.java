package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Functionality for working with access role information as it pertains to the Workplace.
 * 
 * Each role is stored as a secured access role object and an unsecured copy of it; the members
 * of a role are the grantees in the permissions of the secured object.
 */
public class AccessRoles
{

	
	// *************************************************************************************
	// Strings
	// *************************************************************************************

	private static final WcmString wsAuthenticatedUsers 	= new WcmString("server.AccessRoles.authenticatedUsers", "#AUTHENTICATED-USERS");
	private static final WcmString wsRoleTypeAEAdmins 		= new WcmString("server.AccessRoles.AEAdmins",			"Application Engine Administrators");
	private static final WcmString wsRoleTypePWAdministrator= new WcmString("server.AccessRoles.PWAdministrator",	"PWAdministrator");
	private static final WcmString wsRoleTypePWConfiguration= new WcmString("server.AccessRoles.PWConfiguration",	"PWConfiguration");
	private static final WcmString wsRoleTypePWDesigner		= new WcmString("server.AccessRoles.PWDesigner",			"PWDesigner");
	private static final WcmString wsRoleTypePSConsole		= new WcmString("server.AccessRoles.PSConsole",			"PSConsole");
	private static final WcmString wsRoleTypePSDesigner		= new WcmString("server.AccessRoles.PSDesigner",		"PSDesigner");
	private static final WcmString wsRoleTypePWDiagram	= new WcmString("server.AccessRoles.PWDiagram",		"PWDiagram");

	
	// *************************************************************************************
	// Constants
	// *************************************************************************************
	
	public static final String ROLE_TYPE_AE_ADMINS		= "AEAdmin";
	public static final String ROLE_TYPE_PW_ADMINISTRATOR= "PWAdministrator";
	public static final String ROLE_TYPE_PW_CONFIGURATION= "PWConfiguration";
	public static final String ROLE_TYPE_PW_DESIGNER		= "PWDesigner";
	public static final String ROLE_TYPE_PS_CONSOLE		= "PSConsole";
	public static final String ROLE_TYPE_PS_DESIGNER		= "PSDesigner";
	public static final String ROLE_TYPE_PW_DIAGRAM		= "PWDiagram";
	
	private static final String PROPERTY_ROLE_NAME							= "RoleName";
	private static final String PROPERTY_ROLE_TYPE							= "RoleType";
	private static final String PROPERTY_APPLICATION_NAME					= "ApplicationName";
	private static final String PROPERTY_UNSECURED_ROLE						= "UnsecuredRole";
	private static final String PROPERTY_SECURED_ROLE						= "SecuredRole";
	private static final String PROPERTY_DESCRIPTION						= "Description";
	private static final String ACCESS_ROLE_CLASS							= "AccessRole";
	private static final String ACCESS_ROLES_FOLDER_NAME					= "Access Roles";
	private static final String ACCESS_ROLES_KEY							= "_accessRoles";
	private static final String ACCESS_ROLES_EMPTY_KEY						= "_accessRolesEmpty";
	private static final int LEVEL_VIEW = 131073;
	private static final int LEVEL_FULL_CONTROL = 995603;
	/**
	 * Authenticated users get view access. This entry is shared by every unsecured permission set
	 * built here.
	 */
	private static final Permission AU_VIEW_PERMISSION = ObjectFactory.getPermission( LEVEL_VIEW, Permission.TYPE_ALLOW, "#AUTHENTICATED-USERS", BaseObject.TYPE_GROUP );

	
	// *************************************************************************************
	// Instance Data
	// *************************************************************************************
	
	/**
	 * The data store.
	 */
	private WcmDataStore ds;
	
	/**
	 * The bootstrap settings.
	 */
	private WcmBootstrapPrefs bootstrap;

	/**
	 * The user's session.
	 */
	private Session session;
	
	/**
	 * The Workplace access roles folder in the target object store.
	 */
	private Folder rolesFolder;
	
	/**
	 * The Application Engine Administrators role object.
	 */
	private Role adminRole;
	
	/**
	 * The list of all access roles pertaining to this application.
	 */
	private List roleList;
	
	/** 
	 * The list of well-defined roles for Workplace actions.
	 */
	private List definedRoles;
	
	/**
	 * The role map.
	 */
	
	private Map roleMap;
	
	/**
	 * The role set.
	 */
	private Set roleSet;
	
	/**
	 * The system role map.
	 */
	private Map systemRoles;

	/**
	 * The client's locale.
	 */
	private Locale locale;

	
	// *************************************************************************************
	// Constructor
	// *************************************************************************************

	/**
	 * Create an instance connected to a data store.
	 * 
	 * @param dataStore The data store.
	 */
	private AccessRoles( WcmDataStore dataStore ) {
		ds = dataStore;
		locale = ds.getClientLocale();
		bootstrap = WcmConfiguration.getBootstrapPrefs();
		// The session comes from the server credentials, not from a per-user login.
		session = dataStore.getServerCredentials().getSession();
	}

	
	// *************************************************************************************
	// Inner Classes
	// *************************************************************************************
	
	public class Role implements Comparable
	{
		/**
		 * Members are the grantees in the secured object's permissions. The unsecured copy mirrors
		 * the name and description with wider read access.
		 */
		CustomObject securedObject;
		CustomObject unsecuredObject;
		List members;
		String securedId;
		String unsecuredId;
		String id;
		String name;
		String type;
		String description;
		boolean modified;
		boolean toBeDeleted;
		boolean temporary;
		
		private Role() {
		}
		
		private Role( CustomObject securedObject, CustomObject unsecuredObject, String roleName, String roleType, String roleDescription ) {
			this.securedObject = securedObject;
			this.unsecuredObject = unsecuredObject;
			id = securedObject.getId();
			unsecuredId = unsecuredObject.getId();
			name = roleName;
			type = roleType;
			description = roleDescription;
		}
		
		public int getAccessMask() {
			return securedObject.getAccessMask();
		}
		
		public String getType() {
			return type;
		}
		
		public boolean isAdminRole() {
			return type != null && type.equals( AccessRoles.ROLE_TYPE_AE_ADMINS );
		}
		
		public boolean isModified() {
			return modified;
		}
		
		public boolean isTemporary() {
			return temporary;
		}
		
		public void setModified( boolean value ) {
			modified = value;
		}
		
		/**
		 * Both the secured object and its unsecured copy are deleted. Roles without server objects
		 * (temporary or empty roles) are skipped.
		 */
		public void delete() {
			if ( securedObject != null ) {
				securedObject.delete();
			}
			if ( unsecuredObject != null ) {
				unsecuredObject.delete();
			}
		}
		
		/**
		 * Rereads members from the server, discarding unsaved in-memory member changes.
		 */
		public void refresh() throws Exception {
			String permissionsXML = securedObject.getPermissionsXML();
			members = loadRoleMembers( permissionsXML );
		}
		
		List loadRoleMembers( String permissionsXML ) throws Exception
		{
			Document doc = WcmXMLUtil.getDocumentFromString( permissionsXML );
			NodeList permissionElements = doc.getElementsByTagNameNS( "http://fentanix.com/namespaces/wcm/apps/1.0", "permission" );
			List grantees = new ArrayList();
			int len = permissionElements.getLength();
			for ( int i = 0; i < len; i++ ) {
				Element granteeNode = (Element) permissionElements.item( i );
				String mask = WcmXMLUtil.getChildElementText( granteeNode, "accessmask" );
				int accessMask = Integer.parseInt( mask );
				// LEVEL_VIEW is the level membersToPermissions gives members. Every
				// role's secured object also carries admin grantees at LEVEL_FULL_CONTROL, so
				// filtering on the view level keeps them from being read back as members. The
				// admin role's secured object holds only admin entries, so every entry there
				// counts.
				if ( accessMask == LEVEL_VIEW || isAdminRole() ) {
					GranteeRef granteeRef = new GranteeRef();
					String granteeType = WcmXMLUtil.getChildElementText( granteeNode, "granteetype" );
					granteeRef.Type = Integer.parseInt( granteeType );
					String accessType = WcmXMLUtil.getChildElementText( granteeNode, "accesstype" );
					granteeRef.AccessType = Integer.parseInt( accessType );
					granteeRef.Name = WcmXMLUtil.getChildElementText( granteeNode, "granteename" );
					granteeRef.Id = WcmXMLUtil.getChildElementText( granteeNode, "granteeid" );
					granteeRef.DisplayName = WcmXMLUtil.getChildElementText( granteeNode, "dispname" );
					// A null display name is replaced by the localized name only for the id that
					// addAuthenticatedUsers assigns.
					if ( granteeRef.DisplayName == null && granteeRef.Id.equals( "S-1-5-11" ) ) {
						granteeRef.DisplayName = wsAuthenticatedUsers.toString( locale );
					}
					grantees.add( granteeRef );
				}
			}
			return grantees;
		}
		
		public String getName() {
			return name;
		}
		
		public String getDescription() {
			return description;
		}
		
		public boolean isSystemRole() {
			// A null or empty type marks an application role rather than a system role.
			return this.type != null && type.length() != 0;
		}
		
		public boolean isToBeDeleted() {
			return toBeDeleted;
		}
		
		public void setNameAndDescription( String name, String description ) {
			this.name = name;
			this.description = description;
			// The change reaches the server on the next saveRoles.
			this.modified = true;
		}
		
		public String getId() {
			return id;
		}
		
		/**
		 * Members are loaded from the secured object on first use.
		 */
		public List getMembers() throws Exception {
			checkMembers();
			return members;
		}
		
		private void checkMembers() throws Exception {
			if ( members == null ) {
				refresh();
			}
		}
		
		public void addGrantee( GranteeRef newGrantee ) throws Exception {
			checkMembers();
			boolean found = false;
			// Grantees are matched by Id. A grantee with a null Id is always appended, even if an
			// equal one is already present.
			if ( newGrantee.Id != null ) {
				int size = members.size();
				for ( int i = 0; i < size; i++ ) {
					GranteeRef granteeRef = (GranteeRef) members.get( i );
					if ( granteeRef.Id.equals( newGrantee.Id ) ) {
						found = true;
						break;
					}
				}
			}
			if ( !found ) {
				members.add( newGrantee );
				this.modified = true;
			}
		}
		
		public void addAuthenticatedUsers() throws Exception {
			GranteeRef au = new GranteeRef();
			au.DisplayName = wsAuthenticatedUsers.toString( locale );
			au.Id = "S-1-5-11";
			au.Name = "#AUTHENTICATED-USERS";
			au.Type = BaseObject.TYPE_GROUP;
			addGrantee( au );
		}
		
		public GranteeRef getGrantee( String granteeId ) {
			int size = members.size();
			for ( int i = 0; i < size; i++ ) {
				 GranteeRef current = (GranteeRef) members.get( i );
				 if ( granteeId.equals( current.Id ) ) {
					 return current;
				 }
			}
			return null;
		}
		
		/**
		 * modified is set even when no member matched.
		 */
		public void removeGrantee( String granteeId ) {
			int size = members.size();
			for ( int i = 0; i < size; i++ ) {
				 GranteeRef current = (GranteeRef) members.get( i );
				 if ( granteeId.equals( current.Id ) ) {
					members.remove( i );
					break;
				 }
			}
			modified = true;
		}
		
		private void save( Permissions adminPermissions, Permissions copyPermissions ) {
			Permissions permissions = membersToPermissions( members );
			// Admin grantees get full control of every role besides their membership grants.
			permissions.addAll( adminPermissions );
			Properties props = ObjectFactory.getProperties();
			Property nameProperty = ObjectFactory.getProperty( PROPERTY_ROLE_NAME );
			Property descriptionProperty = ObjectFactory.getProperty( PROPERTY_DESCRIPTION );
			nameProperty.setValue( name );
			descriptionProperty.setValue( description );
			props.add( nameProperty );
			props.add( descriptionProperty );
			// Permissions and properties of both objects are sent in one batch. modified is
			// cleared only after executeBatch returns.
			session.startBatch( false, true, false );
			securedObject.setPermissions( permissions );
			unsecuredObject.setPermissions( copyPermissions );
			// The same Properties instance is applied to both objects, so name and description
			// stay identical on the copy.
			securedObject.setProperties( props );
			unsecuredObject.setProperties( props );
			session.executeBatch();
			modified = false;
			debugTrace( "Role saved: " + name );
		}

		/**
		 * Compare two roles by name for sort purposes.
		 */
		public int compareTo( Object o ) {
			// other object types compare as equal
			if ( o instanceof Role ) {
				Role anotherRole = (Role) o;
				// locale-sensitive sort
				return Collator.getInstance().compare( name, anotherRole.name );
			}
			return 0;
		}

	}
	
	public static class DefinedRole
	{
		String id;
		String name;
		
		public String getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
	}
	
	
	// *************************************************************************************
	// Public API
	// *************************************************************************************

	/**
	 * Look up a role name given its unique id.
	 * 
	 * @param roleId The role id.
	 * @return The role's name, or null if not found.
	 */
	public String getRoleName( String roleId ) {
	    Role r = (Role) roleMap.get( roleId );
	    if ( r == null ) {
	    	r = (Role) systemRoles.get( roleId );
	    }
	    if ( r != null ) {
	    	return r.getName();
	    }
	    else {
	    	return null;
	    }
	}

	/**
	 * Look up a role given the unique id.
	 * 
	 * @param roleId The role id.
	 * @return The role object, or null if not found.
	 */
	public Role getRole( String roleId ) {
		Role r = (Role) roleMap.get( roleId );
		if ( r == null ) {
			r = (Role) systemRoles.get( roleId );
		}
		return r;
	}
	
	/**
	 * Look up a system role given its unique type.
	 * 
	 * @param systemRoleType The system role type (one of the ROLE_TYPE_* constants).
	 * @return The system role object, or null if not found.
	 */
	public Role getSystemRole( String systemRoleType ) {
		return (Role) systemRoles.get( systemRoleType );
	}

	/**
	 * Get the complete list of all roles.
	 * 
	 * @return The list of roles.
	 */
	public List getRoleList() {
		return roleList;
	}
	
	/**
	 * Get the complete map of all roles (no duplicates).
	 * 
	 * @return The map of roles.
	 */
	public Map getRoleMap() {
		return roleMap;
	}
	
	/**
	 * Get the complete set of system role types.
	 * 
	 * @return The set of system roles.
	 */
	public Set getSystemRoleSet() {
		// This is a live view of the system role map's keys.
		return systemRoles.keySet();
	}

	/**
	 * Get the administrator role.
	 * 
	 * @return The administrator role.
	 */
	public Role getAdminRole() {
		return adminRole;
	}
	
	/**
	 * Get an instance of this class, connected to a data store.
	 * 
	 * @param ds The data store.
	 * @return The access roles instance.
	 */
	public static AccessRoles getInstance( WcmDataStore ds ) throws Exception {
		// One instance is cached per data store. The first call queries the store and may create
		// the system roles.
		AccessRoles accessRoles = (AccessRoles) ds.getValue( ACCESS_ROLES_KEY );
		if ( accessRoles == null ) {
			accessRoles = new AccessRoles( ds );
			accessRoles.refresh();
			ds.setValue( ACCESS_ROLES_KEY, accessRoles );
		}
		return accessRoles;
	}
	
	/**
	 * Always builds a fresh instance and replaces any cached one. If definedRoles is non-empty but
	 * no admin role was loaded, nothing is created or merged.
	 */
	public static AccessRoles initializeRoles( WcmDataStore ds, Role adminRoleTemplate ) throws Exception {
		AccessRoles accessRoles = new AccessRoles( ds );
		// Passing false stops refresh from creating system roles from an empty store before the
		// supplied admins are known.
		accessRoles.refresh( false );  // don't autocreate system roles yet
        List definedRoles = accessRoles.definedRoles;
		if ( definedRoles.size() == 0 ) {

			// create system roles from scratch
			// this will copy current members of the admin role
			// if none still exist, it will make the current user an admin
			accessRoles.createSystemRoles( adminRoleTemplate );

		}
		else if ( accessRoles.adminRole != null ) {
				
			// there's already an admin role; just ensure that the supplied
			// admins are also in the old admin role
			accessRoles.adminRole.refresh();
			List newMembers = adminRoleTemplate.getMembers();
			int size = newMembers.size();
			for ( int i = 0; i < size; i++ ) {
				GranteeRef grantee = (GranteeRef) newMembers.get( i );
				accessRoles.adminRole.addGrantee( grantee );
			}
			accessRoles.saveRoles();
			
		}

		ds.setValue( ACCESS_ROLES_KEY, accessRoles );
		return accessRoles;
	}
	
	/**
	 * Empty the collections in preparation for repopulation.
	 */
	private void emptyRoleCollections() {
		// New collections are created rather than cleared, so lists and maps handed out by the
		// getters keep their old contents.
		definedRoles = new ArrayList();
		roleList = new ArrayList();
		roleMap = new HashMap();
		roleSet = new HashSet();
		systemRoles = new HashMap();
		adminRole = null;
	}

	/**
	 * Print a debug string on the console.
	 * 
	 * @param obj The object whose string value should be traced.
	 */
	private static void debugTrace( Object obj ) {
		System.out.println( obj );
	}
	
	/**
	 * Get an empty instance of this class for use where the object store does not
	 * have any system roles in it.  This instance will not create the roles, and will therefore
	 * not modify the object store in any way.
	 * 
	 * @param ds The data store.
	 * @return The fake access roles instance.
	 */
	public static AccessRoles getEmptyInstance( WcmDataStore ds ) throws Exception {
		// This instance is cached under its own key. It never touches the object store, and its
		// admin role has no secured object.
		AccessRoles accessRoles = (AccessRoles) ds.getValue( ACCESS_ROLES_EMPTY_KEY );
		if ( accessRoles == null ) {
			
			accessRoles = new AccessRoles( ds );
			accessRoles.emptyRoleCollections();
			
			// create a fake admin role containing the current user
			accessRoles.adminRole = accessRoles.createEmptyRole( wsRoleTypeAEAdmins.toString(), ROLE_TYPE_AE_ADMINS );
			// createEmptyRole leaves the id null, and roleMap is keyed by id.
			accessRoles.adminRole.id = "emptyAdminRole";
            GranteeRef currentUser = getCurrentUser( ds );
            accessRoles.adminRole.members.add( currentUser );
			accessRoles.registerRole( accessRoles.adminRole, false );
			ds.setValue( ACCESS_ROLES_EMPTY_KEY, accessRoles );
			
		}
		return accessRoles;
	}

	private static GranteeRef getCurrentUser( WcmDataStore ds )
	{
		WcmServerCredentials cs = ds.getServerCredentials();
		String userName = cs.getUser();
		GranteeRef currentUser = new GranteeRef();
		currentUser.Name = userName;
		currentUser.Type = BaseObject.TYPE_USER;
		currentUser.Id = cs.getUserGuid();
		currentUser.DisplayName = cs.getUserDisplayName();
		return currentUser;
	}
	
	// *************************************************************************************
	// Helpers
	// *************************************************************************************

	/**
	 * Get the set of role ids for the Workplace roles known to the current user.
	 * 
	 * @return The set of role ids.
	 */
	public Set getUserRoles() {
		return roleSet;
	}


	/**
	 * Convert the current list of admin members into a traditional Permissions object
	 * for use on access role objects.
	 * 
	 * @return The access rights assigned to the Application Engine Administrators access
	 * role as a Permissions object.
	 */
	private Permissions getAdminPermissions() throws Exception {
		// Requires adminRole to be non-null. Its members are loaded on demand.
		adminRole.checkMembers();
		Permissions permissions = ObjectFactory.getPermissions();
		int size = adminRole.members.size();
		for ( int i = 0; i < size; i++ ) {
			GranteeRef grantee = (GranteeRef) adminRole.members.get( i );
			Permission p = grantee.getPermission( AccessRoles.LEVEL_FULL_CONTROL );
			permissions.add( p );
		}
		return permissions;
	}

	
	// *************************************************************************************
	// Saving Roles
	// *************************************************************************************


	/**
	 * Assign rights for the unsecured roles object.
	 * 	
	 * @return The unsecured Permissions object.
	 */
	private Permissions getUnsecuredPermissions() throws Exception
	{
		// Authenticated users get view access to the unsecured copies; all administrators
		// get full control.
		Permissions permissions = ObjectFactory.getPermissions();
		permissions.add( AU_VIEW_PERMISSION );
		permissions.addAll( getAdminPermissions() );
		return permissions;
	}
	
	
	/**
	 * Save just the admin role. This is done before the other roles are saved.
	 */
	private Permissions saveAdmin() throws Exception {
		adminRole.checkMembers();
		// The secured admin object gets only admin grants. The returned permissions are reused for
		// every other role in saveRoles.
		Permissions adminPermissions = getAdminPermissions();
		Permissions copyPermissions = getUnsecuredPermissions();
		session.startBatch( false, true, false );
		adminRole.securedObject.setPermissions( adminPermissions );
		adminRole.unsecuredObject.setPermissions( copyPermissions );
		session.executeBatch();
		adminRole.modified = false;
		debugTrace( "Role saved: " + adminRole.name );
		return adminPermissions;
	}
	
	
	// *************************************************************************************
	// Refreshing Role Objects
	// *************************************************************************************

	/**
	 * Reload role information from the repository.
	 */
	private void refresh() throws Exception
	{
		refresh( true );
	}
	
	/**
	 * Reload role information from the repository.
	 */
	private void refresh( boolean createSystemRoles ) throws Exception
	{
		emptyRoleCollections();
		// With local preferences, no query runs, so every collection stays empty and adminRole
		// stays null.
		if ( !bootstrap.isUsingLocalPreferences() ) {
			String objectStoreName = bootstrap.getPrefsObjectStoreName();
			Search search = ObjectFactory.getSearch( session );
			String queryXML = getSQL( objectStoreName, bootstrap.getApplicationName() );
			String resultXML = search.executeXML( queryXML );
			List allRoles = extractRolesFromXML( resultXML );
			int size = allRoles.size();
			ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreName, session );
			boolean addPWDiagramRole = true;
			for ( int i = 0; i < size; i++ ) {
				Role r = (Role) allRoles.get( i );
				// a row that points to a secured role is an unsecured copy, so it only
				// goes to the defined list
				if ( r.securedId != null && r.securedId.length() != 0 ) {
					DefinedRole d = new DefinedRole();
					d.id = r.id;
					d.name = r.name;
					definedRoles.add( d );
				}
				// otherwise add the secured role 'r' to the list of actual access roles
				else {
					r.securedObject = (CustomObject) objectStore.getObject( BaseObject.TYPE_CUSTOMOBJECT, r.id );
					r.unsecuredObject = (CustomObject) objectStore.getObject( BaseObject.TYPE_CUSTOMOBJECT, r.unsecuredId );
					registerRole( r, false );
				}
				// This compares the role type with the type constant. It runs
				// for unsecured copies as well as secured roles.
				if ( ROLE_TYPE_PW_DIAGRAM.equals( r.getType() ) ) {
					addPWDiagramRole = false;
				}
			}

			// add the diagram role to existing role sets that lack it
			if ( addPWDiagramRole && size > 1 ) {
			    addNewRole( wsRoleTypePWDiagram.toString( locale ), ROLE_TYPE_PW_DIAGRAM );
			}
			
			if ( createSystemRoles && size == 0 ) {
				
				// create the roles from overall scratch; no admin roles yet
				createSystemRoles( null );

			}
		}
	}
	

	// *************************************************************************************
	// Creating and Deleting Roles
	// *************************************************************************************
	

	/**
	 * Add a role that has been created within Workplace since the default roles were created.
	 * The role is created without members.
	 * 
	 * @param roleTypeString The role name, translated into the current locale.
	 * @param roleType The role type to assign.
	 */
	private void addNewRole( String roleTypeString, String roleType ) throws Exception {
		createRole( roleTypeString, roleType, null, null );
	}

	/**
	 * Save all information about the roles to the server. This includes role name, description, and
	 * membership permissions.
	 */
	public void saveRoles() throws Exception
	{
		// save the admin role first
		Permissions adminPermissions;
		boolean adminModified = adminRole.isModified();
		if ( adminModified ) {
			adminPermissions = saveAdmin();
		}
		else {
			adminPermissions = getAdminPermissions();
		}

		// Roles are collected first and changed afterwards because deleteRoleWork removes entries
		// from roleList.
		List rolesToCreate = new ArrayList();
		List rolesToDelete = new ArrayList();
		
		Permissions copyPermissions = getUnsecuredPermissions();
		
		int size = roleList.size();
		for ( int i = 0; i < size; i++ ) {
			Role role = (Role) roleList.get( i );
			// skip admin role, which has already been done or is up-to-date
			if ( role != adminRole ) {
				if ( role.toBeDeleted ) {
					rolesToDelete.add( role );
				}
				else if ( role.temporary ) {
					rolesToCreate.add( role );
				}
				// save if it's been modified or the admin has been modified
				else if ( role.modified || adminModified ) {
					role.save( adminPermissions, copyPermissions );
				}
			}
		}
		
		// delete roles first
		int size1 = rolesToDelete.size();
		for ( int i = 0; i < size1; i++ ) {
			Role role = (Role) rolesToDelete.get( i );
			deleteRoleWork( role.id );
		}

		// create requested new roles in place of the temporary ones
		int size2 = rolesToCreate.size();
		for ( int i = 0; i < size2; i++ ) {
			Role role = (Role) rolesToCreate.get( i );
			// A temporary role has no server objects, so this only drops its placeholder id from
			// the collections. createRole then registers the real role under a server id.
			deleteRoleWork( role.id );
			Role newRole = createRole( role.name, role.type, role.description, role.members );
			newRole.save( adminPermissions, copyPermissions );
		}

	}

	/**
	 * Create the predefined system roles.
	 */
	private void createSystemRoles( Role adminRoleTemplate ) throws Exception
	{
		// When the template is supplied, its own member list is used. Adding the current user
		// below therefore also changes the template.
		List adminMembers = ( adminRoleTemplate != null ) ? adminRoleTemplate.getMembers() : new ArrayList();
		if ( adminMembers.size() == 0 ) {
			// administrative privileges go to the current user
            GranteeRef g = getCurrentUser( ds );
			adminMembers.add( g );
		}
		// The admin role must exist before createRole runs, since createRole reads adminRole's
		// members.
		adminRole = createAdminRole( adminMembers );
		createRole( wsRoleTypePSConsole.toString( locale ), ROLE_TYPE_PS_CONSOLE, null, null );
		createRole( wsRoleTypePSDesigner.toString( locale ), ROLE_TYPE_PS_DESIGNER, null, null );
		createRole( wsRoleTypePWAdministrator.toString( locale ), ROLE_TYPE_PW_ADMINISTRATOR, null, null );
		createRole( wsRoleTypePWConfiguration.toString( locale ), ROLE_TYPE_PW_CONFIGURATION, null, null );
		createRole( wsRoleTypePWDesigner.toString( locale ), ROLE_TYPE_PW_DESIGNER, null, null );
		createRole( wsRoleTypePWDiagram.toString( locale ), ROLE_TYPE_PW_DIAGRAM, null, null );
		debugTrace( "System access roles have been created on " + bootstrap.getPrefsObjectStoreName() + " for " + bootstrap.getApplicationName() );
	}

	/**
	 * Load permissions information for the secured copy of all roles in one batch.
	 * This method assumes that the roles have been refreshed already.
	 */
	public void loadPermissions() throws Exception
	{
		// set up batch of security loads that return XML
		session.startBatch( false, false, true );
		for ( int i = 0; i < roleList.size(); i++ )
		{
			Role role = (Role) roleList.get( i );
			role.securedObject.getPermissionsXML();
		}
		
		BatchResultItems items = session.executeBatch();

							
		// Batch results are index-aligned with roleList. Every role in the list needs a
		// securedObject, so temporary roles must not be present. A result that is neither a String
		// nor an exception leaves that role's members unchanged.
		for ( int i = 0; i < roleList.size(); i++ )
		{
			BatchResultItem batchItem = (BatchResultItem) items.get( i );
			Object result = batchItem.getResult();
			if ( result instanceof String ) {
				String permissionsXML = (String) result;
				Role role = (Role) roleList.get( i );
				role.members = role.loadRoleMembers( permissionsXML );
			}
			
			//if there was an exception throw it
			else if ( batchItem.isException() ) {
				throw (Exception) batchItem.getResult();
			}
		}
	}
	
	
	/**
	 * Delete all the roles associated with this application.
	 */
	public void deleteAllRoles()
	{
		// All deletions are sent as one batch. The collections are emptied afterwards even though
		// adminRole then becomes null.
		session.startBatch( false, true, false );
		int size = roleList.size();
		for ( int i = 0; i < size; i++ ) {
			Role role = (Role) roleList.get( i );
			role.delete();
		}
		session.executeBatch();
		
		emptyRoleCollections();
	}


	/**
	 * Delete a role from the repository, and remove it from the maps and lists.
	 * 
	 * @param roleId The role id.
	 */
	public void deleteRole( String roleId ) {
		Role r = (Role) roleMap.get( roleId );
		if ( r != null ) {
			// if it's a temporary role (not yet created on the server) we just change
			// the internal data structures; otherwise we wait until the role is saved
			if ( r.temporary ) {
				deleteRoleWork( roleId );
			}
			else {
				r.toBeDeleted = true;
			}
		}
	}


	/**
	 * The work that is done when deleting a role.
	 * 
	 * @param roleId The role id.
	 */
	private void deleteRoleWork( String roleId ) {
		Role r = (Role) roleMap.get( roleId );
		if ( r != null ) {
			r.delete();
			roleMap.remove( roleId );
			roleList.remove( r );
			roleSet.remove( roleId );
			if ( r.type != null ) {
				roleSet.remove( r.type );
			}
		}
		int size = definedRoles.size();
		for ( int i = 0; i < size; i++ ) {
			DefinedRole dr = (DefinedRole) definedRoles.get( i );
			if ( dr.id.equals( roleId ) ) {
				definedRoles.remove( dr );
				break;
			}
		}
	}
	

	// *************************************************************************************
	// Creating Role Objects
	// *************************************************************************************


	// this method is used for the "fake" case with incomplete information
	private Role createEmptyRole( String roleName, String roleType )
	{
		Role r = new Role();
		r.name = roleName;
		r.type = roleType;
		r.members = new ArrayList();
		return r;
	}


	/**
	 * Create a new role in the data store.
	 * 
	 * @param roleName The role name.
	 * @return The new role.
	 */
	public Role createRole( String roleName ) throws Exception
	{
		return createRole( roleName, null, null, null );
	}


	/**
	 * Get a property list with the default application properties for an access role.
	 * @param roleName  the name of the role
	 * @param roleType  the role can be a pre-defined type
	 * @param description  an optional description
	 * @return properties object configured for role attributes
	 */
	private Properties getRoleProperties( String roleName, String roleType, String description ) {
		Properties props = ObjectFactory.getProperties();
		Property p = ObjectFactory.getProperty( PROPERTY_ROLE_NAME );
		p.setValue( roleName ); 
		props.add( p );
		p = ObjectFactory.getProperty( PROPERTY_APPLICATION_NAME );
		p.setValue( bootstrap.getApplicationName() ); 
		props.add( p );
		p = ObjectFactory.getProperty( PROPERTY_ROLE_TYPE );
		p.setValue( roleType );
		props.add( p );
		p = ObjectFactory.getProperty( PROPERTY_DESCRIPTION );
		p.setValue( description );
		props.add( p );
		return props;
	}

	/**
	 * Create a new administrator's role in the data store.
	 * 
	 * @param members The grantees that get full control of the role.
	 * @return The new administrator role.
	 */
	private Role createAdminRole( List members )
	{
		ObjectStore objectStore = ObjectFactory.getObjectStore( bootstrap.getPrefsObjectStoreName(), session );
		String roleName = wsRoleTypeAEAdmins.toString( locale );
		// create the role properties
		Properties props = getRoleProperties( roleName, ROLE_TYPE_AE_ADMINS, null );
		// Create the permissions that will be assigned when the admin role is created
		Permissions permissions = ObjectFactory.getPermissions();
		// adminRole is not set yet, so getAdminPermissions cannot be used. The admin grants are
		// built straight from the supplied list.
		Permissions copyPermissions = ObjectFactory.getPermissions();
		copyPermissions.add( AU_VIEW_PERMISSION );
		int size = members.size();
		for ( int i = 0; i < size; i++ ) {
			GranteeRef grantee = (GranteeRef) members.get( i );
			Permission perm = grantee.getPermission( LEVEL_FULL_CONTROL );
			permissions.add( perm );
			Permission copyPerm = grantee.getPermission( LEVEL_FULL_CONTROL );
			copyPermissions.add( copyPerm );
		}
		// Create the unsecured copy, readable by authenticated users
		CustomObject unsecuredObject = (CustomObject) objectStore.createObject( ACCESS_ROLE_CLASS, props, copyPermissions );
		Property roleCopyProperty = (ObjectFactory.getProperty( PROPERTY_UNSECURED_ROLE ) );
		roleCopyProperty.setValue( unsecuredObject );
		props.add( roleCopyProperty );
		CustomObject securedObject = (CustomObject) objectStore.createObject( ACCESS_ROLE_CLASS, props, permissions );
		Properties newProperties = ObjectFactory.getProperties();
		Property securedRoleProperty = ObjectFactory.getProperty( PROPERTY_SECURED_ROLE );
		securedRoleProperty.setValue( securedObject );
		newProperties.add( securedRoleProperty );
		// now link the unsecured copy to the secured parent
		unsecuredObject.setProperties( newProperties );
		Role role = new Role( securedObject, unsecuredObject, roleName, ROLE_TYPE_AE_ADMINS, null );
		fileRole( role, objectStore );
		registerRole( role, true );  // register as a defined role and an admin role
		debugTrace( "created role " + roleName + " (" + bootstrap.getApplicationName() + "), id = " + role.id );
		return role;

	}
	
	/**
	 * Create a role in memory but don't save it to the server.
	 * 
	 * @param roleName The role name.
	 * @param roleType The role type (PW/PS). (Defined in AccessRoles class as constant.)
	 * @param description The role description.
	 */
	public Role createTemporaryRole( String roleName, String roleType, String description )
	{
		Role role = new Role();
		role.name = roleName;
		role.type = roleType;
		role.description = description;
		// temporary unique ID is used until the object is actually saved
		role.id = "role_" + System.currentTimeMillis();
		role.members = new ArrayList();
		role.temporary = true;
		// The role is not added to definedRoles until it is created on the server.
		registerRole( role, false );
		debugTrace( "created temporary role " + roleName + " (" + bootstrap.getApplicationName() + "), id = " + role.id );
		return role;
	}
	
	/**
	 * Create a new role in the data store.
	 * 
	 * @param roleName The role name.
	 * @param roleType The role type (PW/PS).
	 * @param description The role description.
	 * @param members A list of members.
	 * @return The new role.
	 */
	private Role createRole( String roleName, String roleType, String description, List members ) throws Exception
	{
		
		ObjectStore objectStore = ObjectFactory.getObjectStore( bootstrap.getPrefsObjectStoreName(), session );

		// create the role properties
		Properties props = getRoleProperties( roleName, roleType, description );

		// Create the permissions for the unsecured copy
		Permissions copyPermissions = getUnsecuredPermissions();
		
		// Create the unsecured copy, readable by authenticated users
		CustomObject unsecuredObject = (CustomObject) objectStore.createObject( ACCESS_ROLE_CLASS, props, copyPermissions );
		Property roleCopyProperty = (ObjectFactory.getProperty( PROPERTY_UNSECURED_ROLE ) );
		roleCopyProperty.setValue( unsecuredObject );
		props.add( roleCopyProperty );
		
		// Members go in at LEVEL_VIEW and admins at LEVEL_FULL_CONTROL. loadRoleMembers tells them
		// apart by that level.
		Permissions startingPermissions = membersToPermissions( members );
		Permissions adminPermissions = getAdminPermissions();
		startingPermissions.addAll( adminPermissions );

		// The secured object is created with no permissions. The member and admin set is applied
		// after filing.
		CustomObject securedObject = (CustomObject) objectStore.createObject( ACCESS_ROLE_CLASS, props, null );
		Properties newProperties = ObjectFactory.getProperties();
		Property securedRoleProperty = ObjectFactory.getProperty( PROPERTY_SECURED_ROLE );
		securedRoleProperty.setValue( securedObject );
		newProperties.add( securedRoleProperty );
		// now link the unsecured copy to the secured parent
		unsecuredObject.setProperties( newProperties );
		Role role = new Role( securedObject, unsecuredObject, roleName, roleType, description );
		// May be null when called from addNewRole or createSystemRoles. getMembers then reads the
		// members back from the secured object on first use.
		role.members = members;
		fileRole( role, objectStore );
		// the member and admin permissions are set after the role has been filed
		securedObject.setPermissions( startingPermissions );
		registerRole( role, true );
		debugTrace( "created role " + roleName + " (" + bootstrap.getApplicationName() + "), id = " + role.id );
		return role;
	}

	private void fileRole( Role r, ObjectStore objectStore ) {
		Folder f = getAccessRolesFolder( objectStore );
		// Both objects are filed into the shared roles folder in one batch.
		session.startBatch( false, true, false );
		r.securedObject.file( f, true );
		r.unsecuredObject.file( f, true );
		session.executeBatch();
	}

	/**
	 * Register the given role with the roleList, roleMap and roleSet.  Also records the
	 * administrator role and system roles by type, and if the regDefinedRole flag is true also
	 * registers it as a defined role with the definedRoles list.
	 * 
	 * @param r The role.
	 * @param regDefinedRole True if the role should also be registered in the defined roles
	 * list.
	 */
	private void registerRole( Role r, boolean regDefinedRole )
	{
		// The admin role is recognised only by its type.
		if ( r.type != null && r.type.equals( ROLE_TYPE_AE_ADMINS ) ) {
			adminRole = r;
		}
		roleList.add( r );
		roleMap.put( r.id, r );
		roleSet.add( r.id );
		// Roles loaded from the query have an empty rather than null type, so they are all stored
		// under the "" key. Only one role is kept per type; a later role replaces an earlier one.
		if ( r.type != null ) {
			systemRoles.put( r.type, r );
		}
		if ( regDefinedRole ) {
			DefinedRole d = new DefinedRole();
			d.id = r.id;
			d.name = r.name;
			definedRoles.add( d );
		}
	}

	/**
	 * Get the Workplace access roles folder for the target object store.
	 * 
	 * @param objectStore The object store.
	 * @return The folder.
	 */
	private Folder getAccessRolesFolder( ObjectStore objectStore )
	{
		// The folder is looked up once per instance and then reused.
		if ( rolesFolder != null ) {
			return rolesFolder;
		}
		else {
			try {
				rolesFolder = (Folder) objectStore.getObject( 0, "/" + ACCESS_ROLES_FOLDER_NAME );
			}
			catch ( Exception e ) {
				
				// the folder doesn't exist yet; create it as a hidden folder under the root
				Properties props = ObjectFactory.getProperties();
				Property isHiddenContainerProperty = ObjectFactory.getProperty( "IsHiddenContainer" );
				isHiddenContainerProperty.setValue( true );
				props.add( isHiddenContainerProperty );
				Folder root = objectStore.getRootFolder();
				String className = "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";
				rolesFolder = root.addSubFolder( ACCESS_ROLES_FOLDER_NAME, className, props, null );
				
				// give authenticated users access to the folder
				Permissions permissions = rolesFolder.getPermissions();
				Permission p = ObjectFactory.getPermission( Permission.LEVEL_LINK_FOLDER, Permission.TYPE_ALLOW, "#AUTHENTICATED-USERS", BaseObject.TYPE_GROUP );
				permissions.add( p );
				rolesFolder.setPermissions( permissions );
				
			}
			return rolesFolder;
		}
	}

	/**
	 * Check the user's access to a given list of roles.
	 * 
	 * @param roles A list of roles (Strings).
	 * @return True if the user has View access to at least one of the roles, else false.
	 */
	public boolean checkRoleAccess( Collection roles )
	{
		// no access roles
		if ( roles == null || roles.size() == 0 ) {
			return true;
		}
		// collection with roles returns true if the user has access
		else {
			Iterator iterator = roles.iterator();
			while ( iterator.hasNext() ) {
				String role = (String) iterator.next();
				if ( checkRoleAccess( role ) ) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Check the user's access to a given list of roles.
	 * 
	 * @param roles An array of roles (Strings).
	 * @return True if the user has View access to at least one of the roles, else false.
	 */
	public boolean checkRoleAccess( String[] roles )
	{
		// no access roles
		if ( roles == null || roles.length == 0 ) {
			return true;
		}
		// array of roles returns true if the user has access to at least one
		else {
			for ( int i = 0; i < roles.length; i++ ) {
				String role = roles[ i ];
				if ( checkRoleAccess( role ) ) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Check the user's access to a particular role.
	 * 
	 * @param roleId The role's id or type (type for a system role).
	 * @return True if the user has View access to the role, else false. 
	 */
	public boolean checkRoleAccess( String roleId )
	{
		// Matches either a role id or a system role type.
		return roleSet.contains( roleId ) || systemRoles.containsKey( roleId );
	}

	
	// *************************************************************************************
	// Server
	// *************************************************************************************


    /**
     * Get the SQL needed to get all the roles for a given application.
     * 
     * @param objectStoreName The object store name.
     * @param applicationName The current application name.
     * @return The query as an XML string.
     */
    private static String getSQL( String objectStoreName, String applicationName ) {
		StringBuffer sb = new StringBuffer( 400 );
		sb.append( "<request>\n" );
	  	sb.append( "<objectstores mergeoption='union'>\n" );
		// Names are XML-encoded before being placed in the request.
		sb.append( "<objectstore id='" + WcmXMLUtil.encodeForXML( objectStoreName ) + "'/>\n" );
		sb.append( "</objectstores>\n" );
		sb.append( "<querystatement> select o.Id, o.RoleName, o.RoleType, o.UnsecuredRole, o.SecuredRole, o.Description from customobject o where o.ApplicationName = '" + WcmXMLUtil.encodeForXML( applicationName ) + "' and " + " IsClass(o, " + ACCESS_ROLE_CLASS + ")</querystatement>\n" );
		// The query returns at most 1600 rows, that is at most 800 secured/unsecured pairs.
		sb.append( "<options maxrecords='1600' cursorlocation='client' objectasid='true'/>\n" );
		sb.append( "</request>\n" );
		return sb.toString();
	}
	
	
	/**
	 * Extract information about each role from the query's XML results.
	 * 
	 * @param resultsXML The results XML.
	 * @return The list of roles with minimal information (excluding the actual CustomObject
	 * references).
	 * @throws Exception 
	 */
	private List extractRolesFromXML( String resultsXML ) throws Exception
	{
		Document doc = WcmXMLUtil.getDocumentFromString( resultsXML );
		NodeList nodes = doc.getElementsByTagNameNS( "#RowsetSchema", "row" );
		int len = nodes.getLength();
		List results = new ArrayList( len );
		for ( int i = 0; i < len; i++ ) {
			Element row = (Element) nodes.item( i );
			Role role = new Role();
			// getAttribute returns an empty string, not null, for a missing attribute. Roles read
			// here never have a null type or securedId.
			role.id = row.getAttribute( "Id" );
			role.name = row.getAttribute( PROPERTY_ROLE_NAME );
			role.type = row.getAttribute( PROPERTY_ROLE_TYPE );
			role.unsecuredId = row.getAttribute( PROPERTY_UNSECURED_ROLE );
			role.securedId = row.getAttribute( PROPERTY_SECURED_ROLE );
			role.description = row.getAttribute( PROPERTY_DESCRIPTION );
			results.add( role );
		}
		return results;
	}
	
	
	/**
	 * Get the well-defined list of roles.
	 * 
	 * @return The well-defined list of roles.
	 */
	public List getDefinedRoles() {
		return definedRoles;
	}


	// *************************************************************************************
	// Utility Methods
	// *************************************************************************************


	private static Permissions membersToPermissions( List members )
	{
		Permissions permissions = ObjectFactory.getPermissions();
		// A null list gives empty permissions. Each member gets LEVEL_VIEW, the level
		// loadRoleMembers reads back as membership.
		if ( members != null ) {
			int size = members.size();
			for ( int i = 0; i < size; i++ ) {
				GranteeRef grantee = (GranteeRef) members.get( i );
				Permission p = grantee.getPermission( LEVEL_VIEW );
				permissions.add( p );
			}
		}
		return permissions;
	}

	
	/**
	 * Return a sorted list of all roles, from highest privilege to lowest.
	 * The administrator role occurs first, followed by system roles, followed by application roles.
	 * System roles and application roles are each sorted alphabetically.
	 * 
	 * @param roles The roles, from any order, not sorted.
	 */
	public static List sortRoleList( List roles )
	{
		List results = new ArrayList();
		List systemRoles = new ArrayList();
		List otherRoles = new ArrayList();
		int size = roles.size();
		for ( int i = 0; i < size; i++ )
		{
			Role role = (Role) roles.get( i );
			// Null entries are dropped. Every admin role found goes first, in input order.
			if ( role != null ) {
				if ( role.isAdminRole() )
				{
					results.add( role );
				}
				else if ( role.isSystemRole() )
				{
					systemRoles.add( role );
				}
				else if ( !role.isSystemRole() )
				{
					otherRoles.add( role );
				}
			}
		}
		// Both groups are sorted by Role.compareTo, which compares by name.
		Collections.sort( systemRoles );
		Collections.sort( otherRoles );
		results.addAll( systemRoles );
		results.addAll( otherRoles );
		return results;
	}
	

}
