/*
 * Backs a records-management page where a user picks record folders or categories from a browse
 * list, filters them by a security right and a repository search, and gathers the allowed ones
 * into a shared selection document. initialize resolves the three data providers, the navigation
 * state and the object store's folder-name property, and must run before the event handlers, which
 * read that state. Selection handlers reload the selection document from the data store, search
 * for the checked IDs, copy the matches in and report the names that could not be added. Shortcut
 * handlers add or remove per-user "rm" shortcuts and save user preferences only when something
 * changed.
 */
package com.fentanix.wcm.apps.server.ui.info.records;

import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class RMInfoPage extends WcmXSLModule {

	public static final WcmString wsClassificationID = new WcmString(
			"server.RMInfoPage.wsClassificationID", "{0} Identifier");

	public static final String CLASSIFICATION_ID = "Classification ID";
	public static final String RMCLASSIFICATION_ID = "RMClassificationID";
	/**
	 * Requested in both property lists built by getRMProperties(int), together with
	 * RECORD_FOLDER_ID.
	 */
	public static final String RECORD_CATEGORY_ID = "RecordCategoryIdentifier";
	public static final String RECORD_FOLDER_ID = "RecordFolderIdentifier";

	protected static final WcmString wsRemove = new WcmString(
			"server.RMInfoPage.remove", "Remove");

	protected static final WcmString wsAddToSelection = new WcmString(
			"server.RMInfoPage.addToSelection", "Add to Selection");

	protected static final WcmString wsAddToShortcuts = new WcmString(
			"server.RMInfoPage.addToShortcuts", "Add to Shortcuts");

	protected static final WcmString wsBrowseLabel = new WcmString(
			"server.RMInfoPage.browseLabel", "Selected {0}:");

	protected WcmController controller;
	protected WcmWorkplaceConfig config;
	protected WcmAuthoringDataProvider adp;
	protected RecordsManageDataProvider rdp;
	protected WcmNavigationDataProvider ndp;
	protected WcmNavigationState state;
	/**
	 * Latest browse-list result. onAddToSelection loads it lazily from the window property named
	 * getName() + "latestXML" and passes it to WPRMUtil to mark checked rows and look up names.
	 */
	protected Document latestXML;
	/**
	 * Selection built up across requests. Each handler that uses it first rereads it from the data
	 * store key "domTempSelectedClassification".
	 */
	protected Document domTempSelectedClassification;
	/**
	 * Folder-name property of the current object store. initialize sets it only when an object
	 * store is known; otherwise it stays null when passed to getUnqualifyNames.
	 */
	protected String fieldName;

	protected PrefsLabel classificationsLabel;
	protected PrefsLabel classificationLabel;

	protected Locale locale;

	public void initialize() throws Exception {
		controller = getController();
		locale = controller.getClientLocale();
		config = WcmWorkplaceConfig.getInstance(controller);

		classificationsLabel = LabelConfiguration.getConfiguredLabel("Classifications");
		classificationLabel = LabelConfiguration.getConfiguredLabel("Classification");
		
		adp = (WcmAuthoringDataProvider) queryDataProvider(
				"com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		rdp = (RecordsManageDataProvider) queryDataProvider(
				"com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider(
				"com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		// Fails at initialization rather than leaving null providers for the handlers.
		if (adp == null || rdp == null || ndp == null) {
			throw new WcmException(locale, "server.RMInfoPage.NoDataProvider",
					"No data provider");
		}

		state = WcmNavigationState.getInstance(ndp);

		String temp = controller.getNewPageParameter("objectStoreName");

		if (temp != null && temp.length() > 0) {
			// An object store already held in the navigation state wins. The page parameter only
			// seeds an empty state, and in that case it also becomes the selected ID and label.
			if (state.objectStoreName == null
					|| state.objectStoreName.length() == 0) {
				state.objectStoreName = WcmEncodingUtil.decodeLabel(temp);
				state.objType = 4;
				state.selectedID = state.objectStoreName;
				state.selectedLabel = state.objectStoreName;
			}
		}

		// The folder-name lookup needs an object store, so with none known fieldName keeps its
		// previous value.
		if (state.objectStoreName != null && state.objectStoreName.length() > 0) {
			WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(
					getController()).getObjectStorePrefs(state.objectStoreName);
			fieldName = osp.getFolderNameProperty();
		}

	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Makes the field hold this request's data-store value rather than one left over from an
		// earlier request.
		domTempSelectedClassification = (Document) getDataStore().getValue(
				"domTempSelectedClassification");
	}

	/**
	 * Resolves the property list from the object store's AllowedRMContainees setting, probing
	 * objectId while that setting is 0. If the read returns the property, the setting becomes 2
	 * (ten columns); if the read throws, it becomes 1 (nine columns). The chosen value is written
	 * back to the prefs object. If the read succeeds without the key, the setting stays 0 and the
	 * result is null.
	 */
	public static String[] getRMProperties(WcmController controller,
			String objectStoreName, String objectId,
			WcmAuthoringDataProvider adp) throws Exception {
		WcmObjectStorePrefs objectStorePref = WcmWorkplaceConfig.getInstance(
				controller).getSitePrefs()
				.getObjectStorePrefs(objectStoreName);

		if (objectStorePref.getAllowedRMContainees() == 0) {
			try {
				Hashtable propValues = adp.getPropertyValue(objectStoreName,
						objectId, 2,
						new String[] { "AllowedRMContainees" });
				if (propValues.containsKey("AllowedRMContainees")) {
					objectStorePref
							.setAllowedRMContainees(2);
				}
			} catch (Exception e) {
				objectStorePref
						.setAllowedRMContainees(1);
			}
		}

		return getRMProperties(objectStorePref.getAllowedRMContainees());
	}

	/**
	 * Maps the containee setting to the search columns: 1 gives nine names, 2 gives the same nine
	 * plus AllowedRMContainees, and any other value gives null.
	 */
	public static String[] getRMProperties(int type) {
		if (type == 1) {
			return new String[] { "FolderName", "PathName",
					RECORD_CATEGORY_ID, RECORD_FOLDER_ID, "ContainerType",
					"ClassDescription", "OIID", "ReOpenedDate", "Inactive" };
		} else if (type == 2) {
			return new String[] { "FolderName", "PathName",
					RECORD_CATEGORY_ID, RECORD_FOLDER_ID, "ContainerType",
					"ClassDescription", "OIID", "ReOpenedDate", "Inactive",
					"AllowedRMContainees" };
		}

		return null;
	}

	public void onAddToSelection(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		domTempSelectedClassification = (Document) getDataStore().getValue(
				"domTempSelectedClassification");
		// IDs of the rows the user ticked in the "selectCheckBox" inputs.
		List folderList = WPRMUtil.getCheckboxList(request, "selectCheckBox");

		if (latestXML == null) {
			latestXML = (Document) getWindowProperty(getName() + "latestXML");
		}

		if (folderList != null && folderList.size() > 0) {
			String[] folderIds = WPRMUtil.transformToStringArray(folderList);
			// Stops when the first converted ID is missing, leaving the selection unchanged.
			if (folderIds == null || folderIds[0] == null) {
				return;
			}
			// Marks the rows in latestXML using the full checkbox list, before the security filter
			// narrows folderIds.
			WPRMUtil.markSelectedFolders(folderList, latestXML, false);
			// Returns null when no folder passes, which skips the search below and leaves
			// domAllowedEntity null.
			folderIds = checkSecurityRights(folderIds);

			Document domAllowedEntity = null;
			if (folderIds != null && folderIds[0] != null) {
				String entityType = (String) adp
						.getClassProperty("RMEntityType");
				// A missing RMEntityType class property counts as 0; a non-numeric one makes
				// parseInt throw.
				int entityValue = (entityType == null) ? 0 : Integer
						.parseInt(entityType);
				String[] rmProperties = null;
				WcmObjectStorePrefs objectStorePref = config.getSitePrefs()
						.getObjectStorePrefs(state.objectStoreName);

				// Reads the prefs again here so that the probe against folderIds[0] runs only
				// while the setting is still 0.
				if (objectStorePref.getAllowedRMContainees() == 0) {
					rmProperties = getRMProperties(controller,
							state.objectStoreName, folderIds[0], adp);
				} else {
					rmProperties = getRMProperties(objectStorePref
							.getAllowedRMContainees());
				}

				// Builds the query from the permitted IDs, the chosen columns and the entity
				// value; the rows it returns are what the selection may receive.
				String sqlStatement = WPRMUtil.prepareFolderSQLStatement(
						state.objectStoreName, rmProperties, folderIds,
						entityValue);
				domAllowedEntity = ndp.executeSearch(sqlStatement,
						2);
			}

			// Stays empty when the search did not run, so getUnqualifyNames sees no allowed IDs.
			String[] selectedIds = new String[0];
			if (domAllowedEntity != null) {
				WPRMUtil.copySelectedFolders(folderList,
						domTempSelectedClassification, domAllowedEntity);
				selectedIds = WPRMUtil.getClassifications(domAllowedEntity);
			}

			String names = WPRMUtil.getUnqualifyNames(selectedIds, folderList,
					latestXML, this.fieldName);
			// A non-null result holds names to report, shown on the exception page together with
			// the plural classification label.
			if (names != null) {
				WcmPropertiesUtil util = WcmPropertiesUtil.getPropertiesUtil();
				util.openExceptionPage(
						new WcmException(
								locale,
								"server.RMBrowseInfoPage.NotAllAdded",
								"User does not have permission to add these {0}: {1} to selection.",
								classificationsLabel.getResource(locale), names),
						getController(), getName());
			}
		}
	}

	public void onRemoveFavorites(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		List folderList = WPRMUtil.getCheckboxList(request, "selectCheckBox");

		WcmUserPrefs userPrefs = config.getUserPrefs();

		boolean any = false;
		for (int i = 0; i < folderList.size(); i++) {
			String id = (String) folderList.get(i);
			// Uses the same key shape as onAddToShortcuts (object store, ID, null, "rm"), so
			// removal finds the shortcuts that handler created.
			String key = WcmShortcut.getKey(state.objectStoreName, id, null,
					"rm");
			WcmShortcut shortcut = userPrefs.removeShortcut(key);
			if (shortcut != null) {
				any = true;
			}
		}

		// Writes preferences only if at least one shortcut was actually removed. IDs with no
		// shortcut are ignored.
		if (any) {
			config.saveUserPreferences();
		}

	}

	public void onRemove(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		domTempSelectedClassification = (Document) getDataStore().getValue(
				"domTempSelectedClassification");

		String id = request.getParameter("id");
		// A missing or empty id leaves the selection untouched.
		if (id != null && id.length() > 0) {
			domTempSelectedClassification = WPRMUtil.removeFolder(id,
					domTempSelectedClassification);
		}
	}

	public void onAddToShortcuts(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		if (id != null && id.length() > 0) {
			WcmWorkplaceConfig config = WcmWorkplaceConfig
					.getInstance(getController());
			WcmUserPrefs userPrefs = config.getUserPrefs();

			String key = WcmShortcut.getKey(state.objectStoreName, id, null,
					"rm");
			WcmShortcut shortcut = userPrefs.getShortcut(key);
			// An existing shortcut for this key is left as it is, so repeated clicks neither
			// duplicate it nor rewrite preferences.
			if (shortcut == null) {
				shortcut = new WcmShortcut();
				// Alias and original name both start as the object's label, as resolved by the
				// workplace config.
				String name = config.getObjectLabel(state.objectStoreName, id,
						2);
				shortcut.setAlias(name);
				shortcut.setObjectStoreName(state.objectStoreName);
				shortcut.setId(id);
				shortcut.setOriginalName(name);
				shortcut.setObjectType(2);
				shortcut.setMimeType("application/x-filenet-declarerecordentrytemplate");
				shortcut.setCategory("rm");
				userPrefs.addShortcut(shortcut);
				config.saveUserPreferences();
			}
		}

	}

	// Keeps only the folders on which the user holds the required security right.
	protected String[] checkSecurityRights(String[] folderList)
			throws Exception {
		// Null or empty input is returned unchanged. Otherwise the result keeps the input order,
		// and null means no folder passed.
		if (folderList != null && folderList.length > 0) {
			List checkedList = new ArrayList();
			for (int i = 0; i < folderList.length; i++) {
				boolean canWrite = true;
				// Each ID costs one security-right query against the current object store.
				canWrite = adp.getSecurityRight(this.state.objectStoreName,
						folderList[i], 2,
						16L, null);
				if (canWrite) {
					checkedList.add(folderList[i]);
				}
			}

			if (checkedList.size() == 0) {
				return null;
			}

			String[] result = new String[checkedList.size()];
			for (int x = 0; x < checkedList.size(); x++) {
				result[x] = (String) checkedList.get(x);
			}

			return result;
		}
		return folderList;
	}
}
