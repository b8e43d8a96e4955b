package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple search module that turns the saved page state into a FilterData query and opens the
 * object chooser popup.
 */
public class WcmSimpleSearchPage extends WcmUiModule {
	protected static String CREATORPROP = "Creator";
	protected static String OWNERPROP = "Owner";
	protected static String LASTMODIFIERPROP = "LastModifier";
	protected static String CONTAINER_TYPE = "ContainerType";
	protected WcmSitePrefs sitePrefs;
	protected WcmController controller;
	protected WcmWorkplaceConfig config;
	protected WcmPageState pageState;
	protected WcmSimpleSearchResultsListView listView;
	protected String[] props;
	protected String foldersearchstring = null;
	protected boolean filterPage = false;
	protected String[] searchMimeTypes = null;
	protected String[] searchContainerTypes = null;

	// Builds the search filter from the current page state; returns null when
	// no criteria were entered and this is not the filter page.
	protected FilterData makeStatement() throws Exception {
		String objectClass = null;
		String andValue = "";
		String prevAndValue = "and";
		int containsCriteria = 0;
		FilterData filterData = new FilterData();
		pageState = (WcmPageState) getModuleProperty("state");
		filterData.setObjectStoreName(pageState.searchInObjectStore);
		WcmObjectStorePrefs objectStorePrefs = config
				.getObjectStorePrefs(pageState.searchInObjectStore);
		props = (String[]) getModuleProperty("props");
		// Folder searches always also read ContainerType.
		if (pageState.objectType.compareToIgnoreCase("1") == 0)
			props = addToArray(props, CONTAINER_TYPE);
		int numProps = 0;
		if (props != null)
			numProps = props.length;
		String folderNameProp = objectStorePrefs.getFolderNameProperty();
		String docNameProp = objectStorePrefs.getDocumentNameProperty();
		String custNameProp = objectStorePrefs.getCustomObjectNameProperty();
		if (pageState.objectType.compareToIgnoreCase("0") == 0) {
			objectClass = "DOCUMENT";
			if (searchMimeTypes != null && searchMimeTypes.length > 0) {
				int selectedcount = searchMimeTypes.length;
				// Several types become one "or" group: the first opens the clause, the middle ones
				// are added plainly and the last closes it. With 3 types that is begin [0], add
				// [1], end [2]; with 2 the middle loop does not run.
				if (selectedcount != 1) {
					filterData.addPropBeginClause("DOCUMENT", "MimeType",
							"typestring",
							operationWildCard(searchMimeTypes[0]), "or",
							mimeStringWildCard(searchMimeTypes[0]));
					for (int p = 1; p <= selectedcount - 2; p++)
						filterData.addProp("DOCUMENT", "MimeType", "typestring",
								operationWildCard(searchMimeTypes[p]), "or",
								mimeStringWildCard(searchMimeTypes[p]));
					filterData.addPropEndClause("DOCUMENT", "MimeType",
							"typestring",
							operationWildCard(searchMimeTypes[selectedcount - 1]),
							"or",
							mimeStringWildCard(searchMimeTypes[selectedcount - 1]));
				} else
					filterData.addProp("DOCUMENT", "MimeType", "typestring",
							operationWildCard(searchMimeTypes[0]), "or",
							mimeStringWildCard(searchMimeTypes[0]));
			} else
				filterData = addBrowseDocFilter(filterData);
			listView.setXSLParameter("showStateIcons", true);
			// Version "0" filters on VersionStatus 1 and "1" on current versions only; any other
			// value adds no version filter.
			if (pageState.version.compareToIgnoreCase("0") == 0)
				filterData.addProp(objectClass, "VersionStatus", "type", "eq",
						null, "1");
			else if (pageState.version.compareToIgnoreCase("1") == 0)
				filterData.addProp(objectClass, "IsCurrentVersion",
						"typeboolean", "eq", null, "true");
			filterData.addSelectProp(objectClass, "isReserved");
			filterData.addSelectProp(objectClass, "VersionStatus");
			filterData.addSelectProp(objectClass, "OIID");
			filterData.addSelectProp(objectClass, "VersionSeries");
			filterData.addSelectProp(objectClass, "MinorVersionNumber");
			filterData.addSelectProp(objectClass, "MimeType");
			filterData.addSelectProp(objectClass, docNameProp);
			for (int p = 0; p < numProps; p++)
				if (props[p] != null && props[p].length() > 0)
					filterData.addSelectProp(objectClass, props[p]);
			addAdditionalDocumentProps(filterData);
		} else if (pageState.objectType.compareToIgnoreCase("1") == 0) {
			objectClass = "folder";
			listView.setXSLParameter("showStateIcons", false);
			filterData.addSelectProp(objectClass, folderNameProp);
			filterData.addSelectProp("folder", CONTAINER_TYPE);
			int propsCount = pageState.queryOS.getProperties().length;
			if (searchContainerTypes != null && searchContainerTypes.length > 0) {
				int selectedcount = searchContainerTypes.length;
				if (selectedcount != 1) {
					filterData.addPropBeginClause(objectClass, CONTAINER_TYPE,
							"typestring", operationWildCard(searchContainerTypes[0]),
							"or", mimeStringWildCard(searchContainerTypes[0]));
					for (int p = 1; p <= selectedcount - 2; p++)
						filterData.addProp(objectClass,CONTAINER_TYPE,
								"typestring",operationWildCard(searchContainerTypes[p]),
								"or",mimeStringWildCard(searchContainerTypes[p]));
					filterData.addPropEndClause(objectClass, CONTAINER_TYPE,
							"typestring",operationWildCard(searchContainerTypes[selectedcount - 1]),
							"or",mimeStringWildCard(searchContainerTypes[selectedcount - 1]));
				} else
					filterData.addProp(objectClass, CONTAINER_TYPE,
							"typestring",operationWildCard(searchContainerTypes[0]),
							"or",mimeStringWildCard(searchContainerTypes[0]));
			}
			// Hidden folders are always excluded, whatever other criteria apply.
			filterData.addProp(objectClass, "IsHiddenContainer",
					"typeboolean", "eq", "and", "false");
			for (int p = 0; p < propsCount; p++)
				if (pageState.queryOS.getProperties()[p] != null
						&& pageState.queryOS.getProperties()[p].length() > 0)
					filterData.addSelectProp(objectClass, pageState.queryOS
							.getProperties()[p]);
		}
		// For an objectType other than "0", "1" or "2", objectClass stays null and is passed as
		// such to the later calls.
		if (pageState.objectType.compareToIgnoreCase("2") == 0) {
			objectClass = "customobject";
			filterData.addSelectProp(objectClass, custNameProp);
			listView.setXSLParameter("showStateIcons", false);
			int numDetailedProps = objectStorePrefs
					.getDetailedPropsForCustomObject().length;
			for (int p = 0; p < numDetailedProps; p++)
				filterData.addSelectProp(objectClass,
						objectStorePrefs.getDetailedPropsForCustomObject()[p]);
			int numMagazineProps = objectStorePrefs
					.getMagazinePropsForCustomObject().length;
			for (int p = 0; p < numMagazineProps; p++)
				filterData.addSelectProp(objectClass,
						objectStorePrefs.getMagazinePropsForCustomObject()[p]);
			int propsCount = pageState.queryOS.getProperties().length;
			for (int p = 0; p < propsCount; p++)
				if (pageState.queryOS.getProperties()[p] != null
						&& pageState.queryOS.getProperties()[p].length() > 0)
					filterData.addSelectProp(objectClass, pageState.queryOS
							.getProperties()[p]);
		}
		String[] table = pageState.queryOS.getProperties();
		for (int p = 0; p < table.length; p++) {
			// sortProp is an index into the property table; a non-numeric value throws, and an
			// index matching no non-empty entry sets no ordering.
			if (pageState.sortProp != null
					&& Integer.parseInt(pageState.sortProp) == p
					&& table[p] != null && table[p].length() > 0)
				filterData.setOrderBy(objectClass, table[p]);
		}
		// A folder scope includes subfolders unless a folder search string is set.
		if (pageState.searchInFolderPath != null
				&& pageState.searchInFolderPath.length() > 0) {
			filterData.setFolderIncludeSubfolders(true);
			if (foldersearchstring != null && foldersearchstring.length() > 0) {
				filterData.setFolderIncludeSubfolders(false);
			}
			filterData.setFolderName(pageState.searchInFolderPath);
		}
		int numProp = pageState.queryOS.getProperties().length;
		String exp = "and";
		for (int p = 0; p < numProp; p++) {
			String tableOrdinal = "";
			String filterpropOper = null;
			// On the filter page in collapsed view, one operator and one filter property apply to
			// every row instead of the per-row values.
			if (!pageState.showFull && filterPage)
				filterpropOper = pageState.filterpropOper;
			else
				filterpropOper = pageState.operValues[p];
			// Skip rows with no property name, or with no value unless the operator is 8
			// (isnotnull) or 7 (isnull), which need no value.
			if (!(pageState.queryOS.getProperties()[p] != null && pageState
					.queryOS.getProperties()[p].length() > 0)
					|| !((filterpropOper.equalsIgnoreCase("8")
							|| filterpropOper.equalsIgnoreCase("7") || (pageState.propValues[p][0] != null && pageState.propValues[p][0]
							.length() > 0))))
				continue;
			containsCriteria = 1;
			String bigAndValue = "and";
			// The connector chosen on a row joins it to the next one, so each criterion uses the
			// previous row's andValues entry. The first always uses "and"; with andValues
			// ["1","0"], row 0 is joined by "and" and row 1 by "or".
			if (prevAndValue != null
					&& prevAndValue.compareToIgnoreCase("1") == 0)
				bigAndValue = "or";
			String func = "eq";
			boolean isLikeFunc = false;
			String miscData = "";
			String pbvType = "type";
			Object pbvValue = null;
			String propValue;
			String propname;
			// Multi-valued rows always use "in", whatever operator was chosen.
			if (pageState.multiValues[p] != null
					&& pageState.multiValues[p].compareToIgnoreCase("1") == 0) {
				propValue = pageState.propValues[p][0];
				func = "in";
				propname = pageState.queryOS.getProperties()[p];
				if (!pageState.showFull && filterPage)
					propname = pageState.queryOS.getFilterprop();
				String propTypeTemp = pageState.propTypes[p];
				boolean isObject = false;
				if (!pageState.showFull && filterPage)
					propTypeTemp = pageState.queryOS.getFilterpropType();
				// Type "8" is sent as a string and "7" as an object; any other type keeps the
				// plain "type" value kind.
				if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("8") == 0) {
					pbvType = "typestring";
					isObject = false;
				} else if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("7") == 0) {
					pbvType = "typeobject";
					isObject = true;
				}
				if (isObject)
					propValue = pageState.propValues[p][1];
				else
					propValue = pageState.propValues[p][0];
			} else {
				String operValue;
				if (!pageState.showFull && filterPage)
					operValue = pageState.filterpropOper;
				else
					operValue = pageState.operValues[p];
				// Operator codes 0 to 8 map to query functions; unknown codes keep "eq". A
				// non-numeric code throws NumberFormatException.
				switch (Integer.parseInt(operValue)) {
				default:
					break;

				case 8:
					func = "isnotnull";
					break;

				case 7:
					func = "isnull";
					break;

				case 6:
					func = "like";
					isLikeFunc = true;
					break;

				case 3:
					func = "neq";
					break;

				case 0:
					func = "eq";
					break;

				case 1:
					func = "gt";
					break;

				case 4:
					func = "gte";
					break;

				case 2:
					func = "lt";
					break;

				case 5:
					func = "lte";
					break;
				}
				propname = pageState.queryOS.getProperties()[p];
				if (!pageState.showFull && filterPage)
					propname = pageState.queryOS.getFilterprop();
				String propTypeTemp = pageState.propTypes[p];
				boolean isObject = false;
				if (!pageState.showFull && filterPage)
					propTypeTemp = pageState.queryOS.getFilterpropType();
				if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("8") == 0) {
					pbvType = "typestring";
					isObject = false;
				} else if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("7") == 0) {
					pbvType = "typeobject";
					isObject = true;
				}
				boolean isUser = false;
				if (propname.compareToIgnoreCase(CREATORPROP) == 0
						|| propname.compareToIgnoreCase(OWNERPROP) == 0
						|| propname.compareToIgnoreCase(LASTMODIFIERPROP) == 0)
					isUser = true;
				// Creator, Owner and LastModifier (matched ignoring case) and object-typed
				// properties take their value from the second slot; everything else uses the
				// first.
				if (isUser || isObject)
					propValue = pageState.propValues[p][1];
				else
					propValue = pageState.propValues[p][0];
				// Wrap a like value in '%' on both ends unless already there, e.g. "abc" becomes
				// "%abc%".
				if (isLikeFunc) {
					if (propValue.charAt(propValue.length() - 1) != '%')
						propValue = (new StringBuffer(String
								.valueOf(String.valueOf(propValue))))
								.append("%").toString();
					if (propValue.charAt(0) != '%')
						propValue = (new StringBuffer(
								String.valueOf(String.valueOf("%"))))
								.append(propValue).toString();
				}
			}
			filterData.addProp(objectClass, propname, pbvType, func,
					bigAndValue, propValue);
			// Remember this row's connector for the next criterion that passes the skip check.
			prevAndValue = pageState.andValues[p];
		}

		if (prevAndValue != null
				&& prevAndValue.compareToIgnoreCase("1") == 0) {
			andValue = "or";
		} else {
			andValue = "and";
		}
		// filterClassID wins; filterClassValue is the fallback. The class filter is still only
		// applied when filterClassValue is non-empty.
		String classId = pageState.filterClassID;
		if (classId == null || classId.length() == 0)
			classId = pageState.filterClassValue;
		if (pageState.filterClassIncludeSubclasses != null
				&& pageState.filterClassIncludeSubclasses
						.equalsIgnoreCase("1")
				&& pageState.filterClassValue != null
				&& pageState.filterClassValue.length() > 0) {
			filterData.setFilterClass(objectClass, classId, "and", "yes");
			containsCriteria = 1;
		} else if (pageState.filterClassValue != null
				&& pageState.filterClassValue.length() > 0) {
			filterData.setFilterClass(objectClass, classId, "and", "no");
			containsCriteria = 1;
		}
		// The requested limit is used only when below the site maximum; otherwise the maximum
		// applies. With a maximum of 500, "1000" becomes "500", and an empty entry also gives
		// "500".
		if (pageState.maxResults != null && pageState.maxResults.length() > 0) {
			int maxResults = Integer.parseInt(pageState.maxResults);
			int absoluteMax = sitePrefs.getAbsoluteMaxResults();
			if (maxResults < absoluteMax)
				filterData.setMaxResults(objectClass, pageState.maxResults);
			else
				filterData.setMaxResults(objectClass, (new StringBuffer(String
						.valueOf(""))).append(absoluteMax).toString());
		} else {
			filterData.setMaxResults(objectClass, (new StringBuffer(String
					.valueOf(""))).append(sitePrefs.getAbsoluteMaxResults())
					.toString());
		}
		if (pageState.queryOS.getPhraseShow() != null
				&& pageState.queryOS.getPhraseShow().compareToIgnoreCase("1") == 0
				&& pageState.documentContainsValue != null
				&& pageState.documentContainsValue.length() > 0) {
			// A phrase of only whitespace adds no content search and clears documentContainsValue;
			// the untrimmed value is what gets passed on.
			String phrase = pageState.documentContainsValue.trim();
			if (phrase != null && phrase.length() > 0) {
				containsCriteria = 1;
				String phraseBvValue = pageState.phraseAnd;
				config.getUserPrefs();
				String scope = pageState.searchScope;
				// A "near" scope with a range becomes e.g. "near/5" for range "5".
				if (scope.equalsIgnoreCase("near") && pageState.range != null
						&& pageState.range.length() > 0)
					scope = (new StringBuffer(String.valueOf(String
							.valueOf(scope)))).append("/").append(
							pageState.range).toString();
				// phraseAnd "1" joins the content search with "or", anything else with "and".
				if (phraseBvValue != null
						&& phraseBvValue.compareToIgnoreCase("1") == 0) {
					filterData.setContentData(objectClass,
							pageState.documentContainsValue, "or", scope);
				} else {
					filterData.setContentData(objectClass,
							pageState.documentContainsValue, "and", scope);
				}
			} else {
				pageState.documentContainsValue = null;
			}
		}
		if (pageState.filterClassIncludeSubclasses != null
				&& pageState.filterClassIncludeSubclasses
						.equalsIgnoreCase("1")
				&& pageState.filterClassValue != null
				&& pageState.filterClassValue.length() > 0)
			containsCriteria = 1;
		// Mime type, version, hidden-folder and folder path filters never set containsCriteria, so
		// a search with only those still returns null here unless this is the filter page.
		if (containsCriteria == 0 && !filterPage)
			return null;
		else
			return filterData;
	}

	// Opens the object selection popup; the chosen object is sent back to
	// this module as a "SetObject" event.
	public void onSelectObject(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		pageState = (WcmPageState) getModuleProperty("state");
		// Save the open panel's inputs before leaving the page so they survive the popup round
		// trip.
		if (!pageState.collapsed)
			panelSave(request, response);
		String objectStoreName = WcmEncodingUtil
				.encodeLabel(pageState.searchInObjectStore);
		String propertySymname = null;
		String className = null;
		String objectType = pageState.objectType;
		String choiceId = request.getParameter("choiceId");
		String objectTypeString;
		// Object types "0", "1" and "2" map to their type strings; anything else searches "ANY".
		if (pageState.objectType.compareToIgnoreCase("0") == 0)
			objectTypeString = WcmParameter.getObjectTypeString(1);
		else if (pageState.objectType.compareToIgnoreCase("1") == 0)
			objectTypeString = WcmParameter.getObjectTypeString(2);
		else if (pageState.objectType.compareToIgnoreCase("2") == 0)
			objectTypeString = WcmParameter.getObjectTypeString(15);
		else
			objectTypeString = "ANY";
		Object selectedObject = null;
		request.getParameter("label");
		String selectPage = WcmUi.encodeWindowId(controller.getWindowId(),
				new StringBuffer().append(getBasePath())
						.append("/operations/WcmSelectObject.jsp").toString());
		WcmURLBuilder selectUrl = new WcmURLBuilder(getPageUrl(selectPage, null));
		selectUrl.addParameter("showTabs", "false");
		String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(),
				getBaseUrl());
		// After selection the popup goes to the close-window page, which reloads this module's
		// URL. Each nested URL is encoded because it travels as a parameter of the outer one.
		WcmURLBuilder closeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(
				controller.getWindowId(),
				new StringBuffer().append(getBasePath())
						.append("/WcmCloseWindow.jsp").toString()));
		closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
		selectUrl.addParameter("selectUrl",
				WcmEncodingUtil.encodeURL(closeUrl.toString()));
		// The popup sends the choice back to this module as a "SetObject" event, with choiceId as
		// the command to tell the rows apart.
		selectUrl.addParameter("selectEventTarget", getName());
		setModuleProperty("eventTarget", getName());
		selectUrl.addParameter("selectEventName", "SetObject");
		selectUrl.addParameter("objectStoreName", objectStoreName);
		selectUrl.addParameter("propertySymname", propertySymname);
		selectUrl.addParameter("selectEventCommand", choiceId);
		selectUrl.addParameter("windowIdMode", "CREATE_POPUP");
		if (className != null) {
			selectUrl.addParameter("class", className);
			selectUrl.addParameter("objectType", objectTypeString);
		}
		getController().openPopup(selectUrl.toString());
	}

}
