package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * The WcmSecurityResource module maintains all String literals required by the security
 * permission panel components.
 */
class WcmSecurityResource {

	/**
	  * Constant status OK
	  */
	static public final int STATUS_OK = 0;

	/**
	  * Constant status cancel
	  */
	static public final int STATUS_CANCEL = 1;

	/**
	  * Default security panel dimension
	  */
	static final public String
		secPanelDim = new WcmString("client.WcmSecurityResource.secPaneldim",
				"566,350").toString();

	/**
	  * Default dimension for secondary security panel dialog
	  */
	static final public String
		detailSecDialogDim = new WcmString(
				"client.WcmSecurityResource.detailsecdiagdim", "500,320").toString();

	/**
	  * Default combo box dimension
	  */
	static final public String
		userGroupCBDim = new WcmString("client.WcmSecurityResource.comboBoxDim",
				"240,20").toString();

	/**
	  * Default select user dialog dimension
	  */
	static final public String
		selectUserDialogDim = new WcmString(
				"client.WcmSecurityResource.selectUserDialogDim", "300,300").toString();

	/**
	  * Default select group dialog dimension
	  */
	static final public String
		selectUserGrpDialogDim = new WcmString(
				"client.WcmSecurityResource.selectUserGrpDialogDim", "600,350") .toString();

	/**
	  * Mnemonics for add button
	  */
	static final public String
		addMonic = new WcmString("client.WcmSecurityResource.addMonic", "A").toString();

	/**
	  * Mnemonics for remove button
	  */
	static final public String
		removeMonic = new WcmString("client.WcmSecurityResource.removeMonic", "R").toString();

	/**
	  * Mnemonics for modify button
	  */
	static final public String
		modifyMonic = new WcmString("client.WcmSecurityResource.modifyMonic", "M").toString();

	/**
	  * Mnemonics for group button
	  */
	static final public String
		groupMonic = new WcmString("client.WcmSecurityResource.groupMonic", "G").toString();

	/**
	  * Mnemonics for user button
	  */
	static final public String
		userMonic = new WcmString("client.WcmSecurityResource.userMonic", "U").toString();

	/**
	  * Mnemonics for OK button
	  */
	static final public String
		okMonic = new WcmString("client.WcmSecurityResource.okMonic", "O").toString();

	/**
	  * Mnemonics for cancel button
	  */
	static final public String
		cancelMonic = new WcmString("client.WcmSecurityResource.cancelMonic", "C").toString();

	/**
	  * Dialog title for adding a user/group to the SecuriyMap
	  */
	static final public String
		addUserDiagTitle = new WcmString("client.WcmSecurityResource.adduserdiagtitle",
									"Security - New User or Group").toString();

	/**
	  * Dialog title for updating a user/group in the SecuriyMap
	  */
	static final public String
		updateUserDiagTitle = new WcmString("client.WcmSecurityResource.updateuserdiagtitle",
									"Security - Modify User or Group").toString();

	/**
	  * Dialog title for Add User/Groups panel
	  */
	static final public String
		addUsersGroupsDlgTitle = new WcmString("client.WcmSecurityResource.addUsersGroupsDlgTitle",
									"Add New Users or Groups").toString();

	/**
	  * Dialog title for Select User panel
	  */
	static final public String
		selUsersDlgTitle = new WcmString("client.WcmSecurityResource.selUsersDlgTitle",
									"Search Criteria - Select User").toString();

	/**
	  * Dialog Message title for Add User/Groups panel
	  */
	static final public String
		addUsersGroupsDlgMsgTitle = new WcmString("client.WcmSecurityResource.addUsersGroupsDlgMsgTitle",
									"Add New Users or Groups Message").toString();

	/**
	  * Dialog Message title for Select User panel
	  */
	static final public String
		selUsersDlgMsgTitle = new WcmString("client.WcmSecurityResource.selUsersDlgMsgTitle",
									"Select User Message").toString();

	/**
	  * Fixed string template that is prepended to the new user's name
	  * in the detailed security dialog.
	  */
	static final public String
		addUserTitle = new WcmString("client.WcmSecurityResource.addusertitle",
					"Settings for New User:  ").toString();

	/**
	  * Fixed string template that is prepended to the new group's name
	  * in the detailed security dialog.
	  */
	static final public String
		addGroupTitle = new WcmString("client.WcmSecurityResource.addgrouptitle",
					"Settings for New Group: ").toString();

	/**
	  * Fixed string template that is prepended to the user's name
	  * in the detailed security dialog.
	  */
	static final public String
		updateUserTitle = new WcmString("client.WcmSecurityResource.updateusertitle",
					"Settings for User:  ").toString();

	/**
	  * Fixed string template that is prepended to the group's name
	  * in the detailed security dialog.
	  */
	static final public String
		updateGroupTitle = new WcmString("client.WcmSecurityResource.updategrouptitle",
					"Settings for Group:  ").toString();

	/**
	  * String for "Show Users"
	  */
	static final public String
		showUsers = new WcmString("client.WcmSecurityResource.showUsers",
				"Show Users").toString();

	/**
	  * String for a null user or group given
	  */
	static final public String
		nullusergrp = new WcmString( "client.WcmSecurityResource.nullusergrp",
				"No user or group selected.").toString();

	/**
	  * String for existing user or group
	  */
	static final public String
		existingusergrp = new WcmString("client.WcmSecurityResource.existingusergrp",
				"User or group already has access rights to the object.").toString();

	/**
	  * String for a null security map
	  */
	static final public String
		nullsecmap = new WcmString("client.WcmSecurityResource.nullsecmap",
				"Security information for selected user/group is not available.").toString();

	/**
	  * String for the major instruction
	  */
	static final public String
		majorInstr = new WcmString("client.WcmSecurityResource.majorInstr",
				"Select Promote Version to enable the user or group to check in the object as a major version.").toString();

	/**
	  * String for no user found error message
	  */
	static final public String
		noUsersFound = new WcmString("client.WcmSecurityResource.noUsersFound",
				"No users were found with the search criteria.").toString();

	/**
	  * String for no group found error message
	  */
	static final public String
		noGroupsFound = new WcmString("client.WcmSecurityResource.noGroupsFound",
				"No groups were found with the search criteria.").toString();

    /**
     * Message template for a user search result that is too large
     */
    static final public WcmString
  	     moreUsersFound = new WcmString("client.WcmSecurityResource.moreUsersFound",
                    "The search result contains more than {0} items. Please revise your criteria to get a smaller result list.");

    /**
     * Message template for a group search result that is too large
     */
    static final public WcmString
	     moreGroupsFound = new WcmString("client.WcmSecurityResource.moreGroupsFound",
                    "The search result contains more than {0} items. Please revise your criteria to get a smaller result list.");
    /**
     * The string representation for the type of 'Users'
     */
     static final public String USER = new WcmString("client.WcmSecurityResource.users", "Users").toString();	
    /**
     * The string representation for the type of 'Groups'
     */    
     static final public String GROUP = new WcmString("client.WcmSecurityResource.groups", "Groups").toString();  
    /**
     * The string representation for the type of 'User Name'
     */    
     static final public String USERNAME = new WcmString("client.WcmSecurityResource.userName", "User Name").toString();    
    /**
     * The string representation for the type of 'Group Name'
     */    
     static final public String GROUPNAME = new WcmString("client.WcmSecurityResource.groupName", "Group Name").toString();         

    /**
     * The string representation for the grantee display name
     */
     static final public String NAME_GRANTEE = new WcmString("client.WcmSecurityResource.granteename", "User/ Group").toString();	
    /**
     * The string representation for the status 'Unknown'
     */    
     static final public String NAME_UNKNOWN = new WcmString("client.WcmSecurityResource.unknown", "Unknown").toString();  
    /**
     * The string representation for the 'Status' label 
     */    
     static final public String NAME_STATUS = new WcmString("client.WcmSecurityResource.status", "Status").toString();         


	/**
	  * String for "Access" column name
	  */
	static final public String
		COLNAME_ACCESS = new WcmString("client.WcmSecurityResource.access",
				"Permission").toString();

	/**
	  * String for "Allow" column name
	  */
	static final public String
		COLNAME_ALLOW = new WcmString("client.WcmSecurityResource.allow",
				"Allow").toString();

	/**
	  * String for "SystemAllow" column name
	  */
	static final public String
		COLNAME_SYSTEMALLOW = new WcmString("client.WcmSecurityResource.systemallow",
				"System Allow").toString();

	/**
	  * String for "Deny" column name
	  */
	static final public String COLNAME_DENY = new WcmString(
											"client.WcmSecurityResource.deny", "Deny").toString();

	/**
	  * String for "SystemDeny" column name
	  */
	static final public String COLNAME_SYSTEMDENY = new WcmString(
						"client.WcmSecurityResource.systemdeny", "System Deny").toString();

	/**
	  * String for "System Notes" column name
	  */
	static final public String COLNAME_SYSTEMNOTES = new WcmString(
						"client.WcmSecurityResource.notes", "System Notes").toString();

	/**
	  * Separator text " as "
	  */
	static final public String
		AS =
		new WcmString("client.WcmSecurityResource.as", " as ").toString();

	/**
	  * Warning message when user has Deny permissions
	  */
	static final public String
		DENYPERMWARNING =
		new WcmString("client.WcmSecurityResource.denypermwarning",
		"Deny entries take priority over Allow entries, \nwhich can cause unintended effects due to group memberships. \nClick the OK button to confirm the change.").toString();

	/**
	  * Label for the distinguished name
	  */
	static final public String
		DISTINGUISHED_NAME = new WcmString("client.WcmSecurityResource.distinguishedname",
									"Distinguished Name: ").toString();
}
