/*
 * Decides which actions are offered for an object by checking site preferences, guest status, the
 * shortcuts-page flag and the user's roles, then deferring to the base class's own validation. The
 * constructor caches the site preferences, the guest flag, a merged role set and the client
 * locale, and validateAction reads them on every call. setShortcutsPage must be called before
 * validating for the shortcuts-page rules to apply. Some checks also rewrite an action's title
 * with configured labels, so validating can change the ActionDefinition passed in.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.ui.filemanagement.FileManagementModule;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class WorkplaceActionConfiguration extends ActionConfiguration {
	private WcmSitePrefs sitePrefs = null;
	private boolean isGuest = false;
	private boolean isOnShortcutsPage = false;
	/**
	 * Union of the user's roles and the system roles; while null, role filtering is skipped in
	 * both validateAction and checkAccessRoles.
	 */
	private Set currentUserRoles = null;
	private WcmController controller = null;
	private Locale locale = null;

	public WorkplaceActionConfiguration(WcmWorkplaceConfig config, WcmDataStore dataStore, WcmController controller) throws Exception {
		sitePrefs = config.getSitePrefs();

		isGuest = dataStore.getServerCredentials().isGuest();

		AccessRoles roles = AccessRoles.getInstance(dataStore);
		// A fresh HashSet merges both role collections, so a role present in both appears once.
		Set userRoles = new HashSet();
		userRoles.addAll(roles.getUserRoles());
		userRoles.addAll(roles.getSystemRoleSet());
		setCurrentUserRoles(userRoles);
		this.controller = controller;
		locale = controller.getClientLocale();
	}

	public void setCurrentUserRoles(Set currentUserRoles)
	{
		this.currentUserRoles = currentUserRoles;
	}

	/**
	 * Returns true unless both definitions exist and the user lacks roles for either one; if only
	 * one definition exists, neither is checked.
	 */
	public boolean getInfoLinkRenderingAllowed()
	{
		boolean infoPageLinkAllowed = true;
		boolean infoPageCustomLinkAllowed = true;
		ActionDefinition adInformation = ActionConfiguration
				.getActionDefinition("information");
		ActionDefinition adInformationCustom = ActionConfiguration
				.getActionDefinition("informationCustom");
		if (adInformation != null && adInformationCustom != null) {
			infoPageLinkAllowed = checkAccessRoles(adInformation);
			infoPageCustomLinkAllowed = checkAccessRoles(adInformationCustom);

		}
		return infoPageLinkAllowed && infoPageCustomLinkAllowed;
	}


	/**
	 * Returns false at the first failed constraint. Only when every constraint and the role check
	 * pass does the base class decide. An extraInfo of "CompoundDocument" selects a separate
	 * branch where only compound-document actions survive, retitled with the configured "Child"
	 * label.
	 */
	public boolean validateAction(ActionDefinition ad, String objectType, String contentType, String classId, int versionStatus, boolean noMajorVersion, String objectStoreName, String objectId, String declaredInfo, String extraInfo) throws Exception
	{
		if (extraInfo != null && extraInfo.equals("CompoundDocument"))
		{
			// Child Document Actions Category.
			if (!ad.isForCompoundDocumentOnly())
				return false;
			String actionId = ad.getId();
			if (actionId.equals("addChild"))
				ad.setTitle(new WcmString(locale,
						"server.WorkplaceActionConfiguration.addChild",
						"Add {0}", LabelConfiguration
						.getConfiguredLabelResource("Child", locale)));
			else if (actionId.equals("insertChild"))
				ad.setTitle(new WcmString(locale,
						"server.WorkplaceActionConfiguration.insertChild",
						"Insert {0}", LabelConfiguration
						.getConfiguredLabelResource("Child", locale)));
			else if (actionId.equals("modifyChild"))
				ad.setTitle(new WcmString(locale,
						"server.WorkplaceActionConfiguration.modifyChild",
						"Modify {0}", LabelConfiguration
						.getConfiguredLabelResource("Child", locale)));
			else if (actionId.equals("removeChild"))
				ad.setTitle(new WcmString(locale,
						"server.WorkplaceActionConfiguration.removeChild",
						"Remove {0}", LabelConfiguration
						.getConfiguredLabelResource("Child", locale)));
		}
		else
		{
			// email constraint
			if (ad.isForMailConfigured() && (sitePrefs.getMailHost() == null || sitePrefs.getMailHost().length() == 0))
				return false;

			// wcm constraint
			if (ad.isForWcmOnly() && !sitePrefs.getIsWebContentManagementInstalled())
				return false;

			// records management
			if (ad.isForRecordsManagementOnly() && objectType != null && objectType.equalsIgnoreCase("document"))
			{
				WcmObjectStorePrefs osp = sitePrefs.getObjectStorePrefs(objectStoreName);
				// Record checks apply only to documents. If the object store does not support
				// declaring records, the action is hidden. A declaredInfo longer than one
				// character counts as already declared, so "" or "x" keep the action and "ab"
				// hides it.
				if (!osp.getSupportDeclareRecords())
					return false;
				else if (ad.isHiddenIfAlreadyDeclared())
				{
					// checking if the document is declared as a record
					if (declaredInfo != null && declaredInfo.length() > 1)
						return false;
				}
			}

			// adding directly to an object store is not allowed when a folder selection is required
			String actionId = ad.getId();
			if (actionId.equals("addDocument") || actionId.equals("addCustomObject")) {
				if (objectType != null && objectType.equalsIgnoreCase("objectstore"))
					if (sitePrefs.getRequireFolderSelection())
						return false;
			}

			// Outside the compound-document branch, compound-only actions are always hidden,
			// mirroring the check at the top of that branch.
			if (ad.isForCompoundDocumentOnly())
				return false;

			actionId = ad.getId();
			if ((actionId.equals("createLink")  || actionId.equals("infoLinks")) && !sitePrefs.getShowLinkObjects())
				return false;
			else if (actionId.equals("infoChildDocuments")) {
				// Here extraInfo works as a child count: null or "0" hides the action, "1" takes
				// the configured label, and any other value keeps the existing title.
				if (extraInfo == null || extraInfo.equals("0"))
					return false;
				else if (extraInfo.equals("1"))
					ad.setTitle(new WcmString(locale, "server.WorkplaceActionConfiguration.infoChildDocuments", "{0}",
							LabelConfiguration.getConfiguredLabelResource("ChildDocuments", locale)));
			}
			else if (actionId.equals("infoParentDocuments")) {
				if (extraInfo != null && extraInfo.length() > 0)
					ad.setTitle(new WcmString(locale, "server.WorkplaceActionConfiguration.infoParentDocuments", "{0}",
							LabelConfiguration.getConfiguredLabelResource("ParentDocuments", locale)));
			}

			// setting constraint
			if (ad.isForCustomObjectsOnly() && !sitePrefs.getShowCustomObjects())
				return false;

			// guest constraint
			if (ad.isHiddenForGuests() && isGuest)
				return false;

			// if this is on shortcuts page
			if (ad.isHiddenInShortcutsPage() && isOnShortcutsPage)
				return false;

			// An action flagged both hidden-in-shortcuts and shortcuts-only fails one of these two
			// checks either way, so it is never shown.
			if (ad.isForShortcutsPageOnly() && !isOnShortcutsPage)
				return false;

			// this is an information link
			String id = ad.getId();
			// At most one of the two information links passes. If isDefaultInfoPage fails it
			// returns false, so the standard link is hidden and the custom one kept.
			if (id.startsWith("information"))
			{
				// the standard information link is only shown for the default info page
				if (id.equals("information") && !isDefaultInfoPage(objectType, contentType, classId, objectStoreName))
					return false;
				// the custom information link is hidden for the default info page
				if (id.equals("informationCustom") && isDefaultInfoPage(objectType, contentType, classId, objectStoreName))
					return false;
			}

			// this is a download
			id = ad.getId();
			if (id.equals("download"))
			{
				WcmDataStore dataStore = controller.getDataStore();
				// Each call fetches the data store from the controller. Whether file tracking is
				// on decides which of the two download actions passes: plain download only without
				// tracking, the tracked one only with it.
				if (FileManagementModule.useFileTracking( dataStore, sitePrefs, controller))
					return false;
			}

			// this is a download with file tracking
			id = ad.getId();
			if (id.equals("downloadWithFileManagement"))
			{
				WcmDataStore dataStore = controller.getDataStore();
				if (!FileManagementModule.useFileTracking( dataStore, sitePrefs, controller))
					return false;
			}
		}
		Set roles = ad.getRoles();
		// An action with a null or empty role set is unrestricted; otherwise the user needs at
		// least one of its roles.
		if (roles != null && roles.size() != 0 && currentUserRoles != null)
		{
			if (!containsAny(currentUserRoles, roles))
				return false;
		}
		return super.validateAction(ad, objectType, contentType, classId, versionStatus, noMajorVersion, objectStoreName, objectId, declaredInfo, extraInfo);
	}

	public void setShortcutsPage(boolean on)
	{
		isOnShortcutsPage = on;
	}

	/**
	 * Compares the resolved preferences with the default by object identity, not equality. Any
	 * exception during lookup counts as not the default page.
	 */
	public boolean isDefaultInfoPage(String objectType, String contentType, String classId, String objectStoreName)
	{
		try
		{
			InfoPageConfig.InfoPagePrefs ipp = InfoPageConfig.getInfoPage(objectType, contentType, classId, objectStoreName, sitePrefs);
			return (ipp == InfoPageConfig.getDefaultInfoPage());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Applies the same role rule as validateAction without the other constraints; a null
	 * definition grants access.
	 */
	public boolean checkAccessRoles(ActionDefinition ad)
	{
		boolean hasAccess = true;
		if (ad != null)
		{
			Set roles = ad.getRoles();
			if (roles != null && roles.size() != 0 && currentUserRoles != null)
			{
				hasAccess = containsAny(currentUserRoles, roles);
			}
		}
		return hasAccess;
	}
}
