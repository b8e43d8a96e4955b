package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.AccessRoles.Role;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UI Module for viewing and modifying the Access Roles preferences
 */
public class PrefAccessRolesInfoPage extends WcmUiModule implements WcmViewPanelInterface
{

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	// Data

	private static final WcmString wsAccessRoles      = new WcmString ("server.PrefAccessRolesInfoPage.accessRoles", "Access Roles");
	private static final WcmString wsAddNewMembers    = new WcmString ("server.PrefAccessRolesInfoPage.addNewMembers", "Add new members");
	private static final WcmString wsDeleteRole       = new WcmString ("server.PrefAccessRolesInfoPage.deleteRole", "Delete Role");
	private static final WcmString wsAddRole          = new WcmString ("server.PrefAccessRolesInfoPage.addRole", "{0}Add Role{1}");
	private static final WcmString wsRenameRole       = new WcmString ("server.PrefAccessRolesInfoPage.renameRole", "Rename Role");
	private static final WcmString wsRemove           = new WcmString ("server.PrefAccessRolesInfoPage.remove", "remove");
	private static final WcmString wsAllow            = new WcmString ("server.PrefAccessRolesInfoPage.allowAccess", "allow access");
	private static final WcmString wsDeny             = new WcmString ("server.PrefAccessRolesInfoPage.denyAccess", "deny access");
	private static final WcmString wsNoMembers        = new WcmString ("server.PrefAccessRolesInfoPage.noMembers", "This access role has no members");
	private static final WcmString wsAllowedAccess    = new WcmString ("server.PrefAccessRolesInfoPage.allowedAccess", "Allowed access");
	private static final WcmString wsDeniedAccess     = new WcmString ("server.PrefAccessRolesInfoPage.deniedAccess" , "Denied access");
	private static final WcmString wsNoPermission     = new WcmString ("server.PrefAccessRolesInfoPage.noPermissionError", "You do not have permissions to view or modify Access Roles");

	// The AccessRoles
	private AccessRoles accessRoles;

	// The link bar at the bottom
	private WcmTextLinksBar links;

	// The WcmPreferenceSetting used for rendering
	private WcmPreferenceSetting prefSetting;

	private final static String DEFAULT_FORM_NAME = "accessRolesPrefsForm";

	private boolean hasPermissions = true;

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	// Methods 

	/**
	 * Initializes the form
	 */
	public void initialize() throws Exception
	{
		WcmDataStore ds = getDataStore();

		accessRoles = AccessRoles.getInstance (ds);

		// Link Bar
		links = new WcmTextLinksBar (); 
		addChild (links, "linksBar");
		links.setNoExit (true);
		links.setRenderSeparator (false);

		// add the add role button 
		WcmURLBuilder url = new WcmURLBuilder (getBasePath () + "/operations/RoleProperties.jsp");

		String addRoleWorkEvent   = WcmEncodingUtil.encodeURL (getEventUrl ("AddRoleWork"));
		url.addParameter("formName", DEFAULT_FORM_NAME);
		url.addParameter("selectUrl", addRoleWorkEvent);

		// generate the onclick builder
		String windowURL          = url.toString ();
		String addURL = "javascript:createNewWindow('" + windowURL
				+ "', 'Add_Role', 'no', 'no', 'yes', 'yes', 600, 280, 'center', 'middle', 'yes')";

		links.addItem (wsAddRole, addURL);

		/*
		 * Test access to see what can be shown!
		 * if no access to user's management, don't show anything
		 */
		Object loaded = getModuleProperty ("loaded");
		if (loaded == null)
		{
			// Get the administrators role 
			Role adminRole = accessRoles.getAdminRole ();

			// If no access to user manage (bit 0x20000 of the access mask)
			int mask = adminRole.getAccessMask ();
			if ((mask & 0x20000) != 0x20000)
			{
				// The use does not have visibility!
				hasPermissions = false;
			}
			else
			{
				// Load the Access Roles objects
				accessRoles.loadPermissions ();
			}

			setModuleProperty ("loaded", Boolean.TRUE);
			setModuleProperty ("hasPermissions", (hasPermissions ? Boolean.TRUE : Boolean.FALSE));

		}
		Boolean hasPermissionsObj = (Boolean) getModuleProperty ("hasPermissions");
		if (hasPermissionsObj != null)
		{
			hasPermissions = hasPermissionsObj.booleanValue ();
		}
		// initial the preference setting for rendering
		prefSetting = new WcmPreferenceSetting ();
		prefSetting.setParent(this);
		prefSetting.setActive(false);


		// Initializes the super
		super.initialize ();
	}




	/**
	 * Displays the content of the Access Roles 
	 */
	public void render (Writer writer) throws Exception
	{

		// render the header
		prefSetting.renderMainHeader (writer, wsAccessRoles);

		if (hasPermissions)
		{
			// Render the Access Roles 
			prefSetting.renderStartTable (writer);

			List roles = accessRoles.getRoleList ();

			// Sort the list
			List sorted = AccessRoles.sortRoleList (roles);

			int size = sorted.size ();
			for (int i = 0; i < size; i++)
			{
				Role role = (Role) sorted.get (i);

				if (!role.isToBeDeleted ())
				{
					renderRole (this, role, writer, prefSetting, true, i);
				}
			}

			prefSetting.renderEndTable (writer);

			// Renders the left link part
			links.render (writer);
		}
		else
		{
			// Render the error message saying that the user does not have permission
			prefSetting.renderStartTable (writer);
			prefSetting.renderSubHeader (writer, wsNoPermission);
			prefSetting.renderEndTable (writer);	          
		}

		// Render the hidden form that will trigger the events 
		writer.write (getEventFormTag (null));

		writer.write ("<input type='hidden' name='"	  +  "newName" + "' id='"       + "newName" + "' />\n");
		writer.write ("<input type='hidden' name='"      +  "newDescription" + "' id='"	+ "newDescription" + "' />\n");

		writer.write ("</form>\n");
	}

	/**
	 * Renders a role
	 * 
	 * @param writer			The writer
	 * @param role				THe role 
	 * @param enableRename		True if the role can be renamed
	 * @param pos				The position of the role
	 */
	public static void renderRole (WcmUiModule module, Role role, Writer writer, WcmPreferenceSetting prefSetting, boolean enableRename, int pos) throws Exception
	{
		Locale locale = module.getController ().getClientLocale ();

		String trClass = ((pos % 2) != 1 ? "wcmListViewRowOdd" : "wcmListViewRowEven");
		String roleName = role.getName (); 
		String id = role.getId ();

		// Gets the rolemembers 
		List grantees = role.getMembers ();

		// sort the members
		Collections.sort (grantees);

		// Render the role name + set access rights

		// Use dark red for a system role, red for the admin role
		String style = (role.isSystemRole () ? "color: darkred;" : null);
		if (role.isAdminRole ())
		{
			style = "color: red;";
		}

		prefSetting.renderSubHeader (writer, escapeHtml (roleName), null, style, null, null, trClass);

		// Render the defined memberships 
		writer.write ("<tr class='"+trClass + "'>\n");

		writer.write ("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='25%'>");

		// Add new members
		if (! module.getFormName ().equals (DEFAULT_FORM_NAME))
		{
			// use a form 
			String sAddNewMembersLink = module.getFormSubmitUrl (module.getFormName (), "AddGranteePopup", "roleId="+id);
			writer.write ("<a class='wcmFormLink' href=\"" + sAddNewMembersLink + "\">" + wsAddNewMembers.toString (locale) + "</a><br>");
		}
		else
		{
			// Use the OOB Select Grantee
			// add new members event
			WcmURLBuilder selectGranteeUrl = new WcmURLBuilder (module.getBasePath () + "/operations/SelectGrantee.jsp");

			selectGranteeUrl.addParameter ("excludeCreatorOwner", true);

			// add selectUrl
			String addGranteeEvent = WcmEncodingUtil.encodeURL (
					module.getEventUrl ("AddGrantee",
							"roleId=" + id
					)
			);
			selectGranteeUrl.addParameter ("selectUrl", addGranteeEvent);

			// add new requested window id
			selectGranteeUrl.addParameter ("searchMode", 2);
			selectGranteeUrl.addParameter ("windowIdMode", "CREATE_POPUP");			

			// generate url
			String sAddNewWindowURL = selectGranteeUrl.toString ();

			// generate the onclick builder
			String sAddNewMembersLink = "createNewWindow('" + sAddNewWindowURL
					+ "', 'add_members', 'no', 'no', 'yes', 'yes', 600, 465, 'center', 'middle', 'yes')";

			sAddNewMembersLink += "; return false;";

			writer.write ("<a class='wcmFormLink' href='#' onclick=\"" + 
					sAddNewMembersLink + "\">" 
					+ wsAddNewMembers.toString (locale) + "</a><br>");
		}

		// Delete role link
		String deleteRoleURL = module.getEventUrl ("DeleteRole", "id="+id);
		if (! role.isSystemRole ())
		{
			writer.write ("<a href=\"" + deleteRoleURL + "\" class='wcmFormLink'>" + wsDeleteRole.toString (locale) + "</a><br>");
		}

		if (enableRename)
		{
			// Rename role
			WcmURLBuilder renameWindowURL = new WcmURLBuilder (module.getBasePath () + "/operations/RoleProperties.jsp");

			// add selectUrl
			String renameWorkEvent = WcmEncodingUtil.encodeURL (
					module.getEventUrl ("RenameRoleWork",
							"id=" + role.getId ()
					)
			);
			renameWindowURL.addParameter ("renameMode", "true");
			renameWindowURL.addParameter ("selectUrl", renameWorkEvent);

			// Add the label as a parameter
			renameWindowURL.addParameter ("label", roleName, true);

			// Add the description (if any)
			String description = role.getDescription ();
			if (description != null)
			{
				renameWindowURL.addParameter ("description", description, true);
			}

			// add the formName (this is done so that the submit is done on the current form
			renameWindowURL.addParameter ("formName", module.getFormName ());


			// generate the onclick builder
			String windowURL  = renameWindowURL.toString ();
			String sRenameURL = "createNewWindow('" + windowURL
					+ "', 'rename_role', 'no', 'no', 'yes', 'yes', 600, 280, 'center', 'middle', 'yes')";

			sRenameURL += "; return false;";

			writer.write ("<a href='#' "
					+ "onclick=\"" + sRenameURL + "\""
					+ " class='wcmFormLink'>" 
					+ wsRenameRole.toString (locale) + "</a>");			
		}


		writer.write ("</td>\n");

		writer.write ("<td valign='top' colspan='2' class='wcmPrefsRow' width='50%'>");

		// ---- Show the list of members for this role ----

		int len = grantees.size ();

		if (len == 0)
		{
			writer.write (wsNoMembers.toString (locale));
		}
		else
		{
			List allowed = new ArrayList<> ();
			List denied = new ArrayList<> ();

			// Separate in 2 categories: the ilst of all grantees that are allowed and the list of all deneid grantees
			for (int i = 0; i < len; i++)
			{
				GranteeRef grantee = (GranteeRef) grantees.get (i);

				// Access type 2 is deny
				if (grantee.AccessType == Permission.TYPE_DENY)
				{
					denied.add (grantee);
				}
				else
				{
					allowed.add (grantee);
				}
			}

			if (allowed.size () != 0)
			{
				// Sort the lists
				Collections.sort (allowed);

				renderRoleMembers (allowed, true, writer, module, role, locale);
			}
			if (allowed.size () != 0 && denied.size () != 0)
			{
				// put back a space 
				writer.write ("<br>\n");
			}
			if (denied.size () != 0)
			{
				Collections.sort (denied);

				renderRoleMembers (denied, false, writer, module, role, locale);
			}
		}
		writer.write ("</td>\n");

		writer.write ("</tr>\n");
	}



	/**
	 * Renders the role's members list according to criteria 
	 */
	private static void renderRoleMembers (List grantees, boolean allow, Writer writer, WcmUiModule module, Role role, Locale locale) throws Exception
	{
		// Render the title only if there are members
		WcmString header  = (allow ? wsAllowedAccess : wsDeniedAccess);


		int len = grantees.size ();

		// Render the header title
		writer.write (header.toString (locale)+ "<br>\n");

		for (int i = 0; i < len; i++)
		{
			GranteeRef grantee = (GranteeRef) grantees.get (i);

			String img = (grantee.Type == BaseObject.TYPE_GROUP ? "images/type/Groups16.gif" : "images/type/Users16.gif");

			String style = (grantee.AccessType == Permission.TYPE_DENY ? " style='color: red;' " : "");

			writer.write ("<span title='" + escapeHtml (grantee.Name) + "' " + style + ">");

			writer.write ("<img src='" + img + "' height='16' width='16' align='absbottom' /> ");	          


			writer.write (escapeHtml (grantee.DisplayName));

			// End the span tag
			writer.write ("</span>");

			// Allow (if reverse sens) or deny link
			WcmString wsSwitch = (grantee.AccessType == Permission.TYPE_DENY ? wsAllow : wsDeny);

			if (role.isAdminRole () && len == 1 && allow)
			{
				// cannot remove the last allow admin role
			}
			else
			{
				// request parameters for event
				String requestParameters = "id=" + grantee.Id + "&roleId=" + role.getId ();

				String switchEventUrl;

				// Switch the access rights between deny/allow
				// Not used for the admin role!
				if (! role.isAdminRole ())
				{
					// Is OOB Access Roles implementation
					switchEventUrl = module.getEventUrl ("SwitchAccessType", requestParameters);

					writer.write ("&nbsp;&nbsp;<a href=\"" + switchEventUrl + "\" class='wcmFormLink'>" + wsSwitch.toString (locale) + "</a>");	          				
				}

				// Remove link
				String formName = module.getFormName ();
				String removeEventUrl;
				// Is OOB Access Roles implementation
				if (! formName.equals (DEFAULT_FORM_NAME))
				{
					// The event will be on the calling form!
					removeEventUrl = module.getFormSubmitUrl (formName, "RemoveGrantee", requestParameters);
				}
				else
				{
					removeEventUrl = module.getEventUrl ("RemoveGrantee", requestParameters);	        		
				}

				writer.write ("&nbsp;&nbsp;<a href=\"" + removeEventUrl + "\" class='wcmFormLink'>" + wsRemove.toString (locale) + "</a>");	          
			}

			writer.write ("<br>\n");
		}
	}



	/**
	 * Encodes plain text for use in HTML content and attribute values
	 */
	private static String escapeHtml (String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder (text.length ());
		for (int i = 0; i < text.length (); i++)
		{
			char c = text.charAt (i);
			switch (c)
			{
				case '&':  sb.append ("&amp;");  break;
				case '<':  sb.append ("&lt;");   break;
				case '>':  sb.append ("&gt;");   break;
				case '"':  sb.append ("&quot;"); break;
				case '\'': sb.append ("&#39;");  break;
				default:   sb.append (c);
			}
		}
		return sb.toString ();
	}



	/**
	 * Obtains the form name
	 */
	public String getFormName() 
	{
		return DEFAULT_FORM_NAME;
	}




	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#panelSave(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void panelSave (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Nothing to do here; the roles are saved in panelFinish
	}



	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#isModified()
	 */
	public boolean isModified() 
	{
		List roles = accessRoles.getRoleList ();

		int size = roles.size ();

		for (int i = 0; i < size; i++)
		{
			Role role = (Role) roles.get (i);

			if (role.isModified () || role.isToBeDeleted ())
			{
				return true;
			}
		}
		return false;
	}



	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#panelFinish(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Save the roles 
		boolean adminModified = accessRoles.getAdminRole ().isModified ();

		accessRoles.saveRoles ();

		/**
		 * Check if admin role was modified.
		 * If so, update the site preferences security
		 */
		if (adminModified)
		{
			WcmWorkplaceConfig config = (WcmWorkplaceConfig) getConfiguration ();

			config.updateSitePreferencesSecurity ();
		}
	}

	/**
	 * @return true if an apply button is required
	 */
	public boolean isApplyButtonRequired () throws Exception
	{
		return hasPermissions;
	}


	/* ************************************************
	 * 
	 * 
	 * 
	 * 			EVENTS
	 * 
	 * 
	 * 
	 * 
	 **************************************************/

	/**
	 * Check if the name is a valid one. Used in rename or add
	 * 
	 * @param roleName		The name to check
	 * 
	 * @throws Exception		If name not OK
	 */
	private void checkRoleName (String roleName) throws Exception
	{
		if (roleName == null || roleName.length () == 0)
		{
			throw new WcmException (locale, "server.PrefAccessRolesInfoPage.nameIsRequired", "Access Role name is required");
		}
	}

	/**
	 * Called from the Rename Role window
	 */
	public void onRenameRoleWork (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String roleId            = request.getParameter ("id");
		String roleName          = request.getParameter ("newName");
		checkRoleName (roleName);

		String roleDescription   = request.getParameter ("newDescription");

		// Rename this one!
		Role currentRole = accessRoles.getRole (roleId);
		if (currentRole != null)
		{
			// Check that there is no duplicate!
			List roles = accessRoles.getRoleList ();

			int size = roles.size ();

			for (int i = 0; i < size; i++)
			{
				Role role = (Role) roles.get (i);

				if (role != currentRole)
				{
					if (role.getName ().equalsIgnoreCase (roleName))
					{
						throw new WcmException (locale, "server.PrefAccessRolesInfoPage.duplicateName", "Duplicate role names are not allowed");
					}
				}
			}

			// All OK rename the role
			currentRole.setNameAndDescription (roleName, roleDescription);
		}
	}



	public void onAddRoleWork (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String roleName          = request.getParameter ("newName");
		checkRoleName (roleName);

		String roleDescription   = request.getParameter ("newDescription");

		// Check that there is no duplicate!
		List roles = accessRoles.getRoleList ();

		int size = roles.size ();

		for (int i = 0; i < size; i++)
		{
			Role role = (Role) roles.get (i);

			if (role.getName ().equalsIgnoreCase (roleName))
			{
				throw new WcmException (locale, "server.PrefAccessRolesInfoPage.duplicateName", "Duplicate role names are not allowed");           
			}
		}

		// Add this one!
		Role newRole = accessRoles.createTemporaryRole (roleName, null, roleDescription);

		/**
		 * By default, the Authenticated Users group to be part of it!
		 */
		newRole.addAuthenticatedUsers ();
	}



	public void onDeleteRole (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String roleId = request.getParameter ("id");

		// delete this role 
		accessRoles.deleteRole (roleId);
	}



	public void onRemoveGrantee (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String granteeId = request.getParameter ("id");
		String roleId    = request.getParameter ("roleId");

		// Obtain the role
		Role role = accessRoles.getRole (roleId);

		// Remove the grantee		
		role.removeGrantee (granteeId);
	}

	public void onSwitchAccessType (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String granteeId = request.getParameter ("id");
		String roleId    = request.getParameter ("roleId");

		// Obtain the role
		Role role = accessRoles.getRole (roleId);

		GranteeRef grantee = role.getGrantee (granteeId);
		if (grantee != null)
		{
			// Toggle between allow (1) and deny (2)
			if (grantee.AccessType == Permission.TYPE_ALLOW)
			{
				grantee.AccessType = Permission.TYPE_DENY;
			}
			else
			{
				grantee.AccessType = Permission.TYPE_ALLOW;
			}

			// Set as modified to allow saving
			role.setModified (true);
		}
	}

	/**
	 * Adds grantees to the Role
	 */
	public void onAddGrantee (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		addGranteeWork (request, accessRoles, this);
	}


	/**
	 * add the grantees to the role
	 * 
	 * @param request
	 * @param accessRoles
	 */
	public static void addGranteeWork (HttpServletRequest request, AccessRoles accessRoles, WcmUiModule module) throws Exception
	{
		String roleId = request.getParameter ("roleId");

		Role role = accessRoles.getRole (roleId);

		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) module.queryDataProvider (WcmAuthoringDataProvider.class.getName ());

		GranteeRef[] granteeRefs = (GranteeRef[]) adp.getClassProperty ("GranteeList");

		if (granteeRefs != null)
		{
			for (int i=0; i<granteeRefs.length; i++)
			{
				GranteeRef granteeRef = granteeRefs[i];

				role.addGrantee (granteeRef);
			}			
		}
	}
}
