package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * This component is used to render, edit, and save properties of WCM
 * objects. It is used either as an input page (create or checkin) or as an
 * info page that displays the properties of an existing object.
 *
 * Editable pages are rendered inside an HTML form. The edited properties xml
 * is cached in the window properties under the property cache key, which is
 * either "OutputXML" or "OutputXML" + object store name + selected object ID.
 */

public class WcmSelectPropertiesPage extends WcmXSLModule implements
		WcmViewPanelInterface, WcmPanelValidationInterface {

	/**
	 * Key to store restricting class on Select Object. Used to limit the
	 * objects that can be selected for generic object attributes,
	 */
	private static final String CLASS_KEY = "_CLASS_KEY_";

	private static final WcmString selectObject = new WcmString(
			"server.WcmPropertiesInfoPage.selectObject", "Select Object");

	private static final String sName = "WcmPropertiesInfoPage";

	/**
	 * Name of the form the properties are rendered in.
	 */
	private String sFormName = "WcmPropertiesInfoPage";

	/**
	 * The mode of this page, an input type or an info page type.
	 */
	private int nType;

	private WcmAuthoringDataProvider adp;
	private WcmNavigationDataProvider ndp;
	private WcmAuthoringState aState = null;

	private WcmPropertiesUtil propertiesUtil;
	private WcmWorkplaceConfig config; // access to user prefs and default item
										// labels

	/**
	 * When singleProperty is non-null, only that property is shown in the
	 * properties editor
	 */
	private String singleProperty = null;

	/**
	 * The key in the window data store cache for the properties xml: either
	 * "OutputXML", or "OutputXML" + object store name + selected object ID
	 * for checkin and info pages.
	 */
	protected String propCacheKey;
	private boolean bRender = false; // render page
	private boolean bRenderProps = false; // render props - false if none
	private Document xmlPropdescs = null;
	private Document xmlProperties = null;

	/**
	 * Used to determine if the UI is used to create an object or view properties
	 * of an existing object
	 */
	private boolean isInfoPage = false;
	// if the object can be changed by the current user
	private boolean isReadOnly = false;
	
	private String showSystemProperties;
	WcmController controller;
	String[] selectedItem;
	private Locale locale; // write an l10n error message in this locale
	private PrefsLabel classLabel;
	private PrefsLabel subclassesLabel;

	/**
	 * Constructor called internally only
	 */
	protected WcmSelectPropertiesPage() throws Exception {
		setName(sName);
		propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
		this.nType = 1;
	}

	/**
	 * Constructor used to create either an info page or an input page.
	 *
	 * @param type
	 *            The page type; types 5, 6, 7, 15 and 26 are info pages.
	 */
	public WcmSelectPropertiesPage(int type) throws Exception {
		this();
		this.nType = type;
		if (nType == 5
				|| nType == 6
				|| nType == 7
				|| nType == 15
				|| nType == 26) {
			isInfoPage = true;
		}

	}

	/*************************************************************************
	 * Load data providers and other core objects
	 *************************************************************************/
	public void initialize() throws Exception {
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		aState = WcmAuthoringState.getInstance(adp);

		controller = getController();
		locale = controller.getClientLocale();
		// these labels are always the same once they get "configured", so
		// they are convenient to store as member variables.
		classLabel = LabelConfiguration.getConfiguredLabel("Class");
		subclassesLabel = LabelConfiguration.getConfiguredLabel("Subclasses");

		// establish read only state
		if (aState.mode != null && aState.mode.equals("readonly"))
			isReadOnly = true;

		// Determine the cache key
		if (nType != 2
				&& nType != 5
				&& nType != 6
				&& nType != 22
				&& nType != 23
				&& nType != 15
				&& nType != 14
				&& nType != 7
				&& nType != 26)
			propCacheKey = "OutputXML";
		else
			propCacheKey = "OutputXML" + aState.objectStoreName + aState.selectedID;

		// info pages are read only unless the user has write rights
		if (isInfoPage && !isReadOnly) {
			boolean canWrite = adp
					.getSecurityRight(aState.objectStoreName, aState.selectedID, aState.objectType,
							2L, false);
			if (!canWrite)
				isReadOnly = true;
		}

		// Make sure the xml is loaded from the server only the first time
		// (ignore forward/back
		if (controller.peekNewPageParameters())
			reset();

		String appIntCommandName = controller.getPageParameter("commandName");
		// if this is a thick client integration scenario, use WcmSelectProperties.xsl
		if (IntegrationUtil.isClientWindow(controller) && appIntCommandName != null) {
			String insertedPropertiesXml = getController()
					.getPageParameter("insertedProperties");
			String columnMode = getController().getPageParameter("columnMode");
			if (insertedPropertiesXml != null && columnMode != null) {
				setXSL("info" + File.separator + "WcmInsertedProperties.xsl");
			} else {
				setXSL("info" + File.separator + "WcmSelectProperties.xsl");
			}
		} else {
			// Set the correct XSL on this control
			setXSL("info" + File.separator + "WcmPropertiesInfoPage.xsl");

		}
		// Set defaults
		config = WcmWorkplaceConfig.getInstance(controller);
		setXSLParameter("cvlSize", config.getSitePrefs().getChoiceListSize());

		// Set the event url properties
		setXSLParameter("eventURL", getEventUrl());

		if (!isReadOnly) {
			// Set up and configure date control
			DateTimeControl.includeHeaders(controller, DateControlUtil
					.getLocale(controller));
			DateControlUtil.setXSLParameters(controller, this, null);
		}
	}

	/**
	 * Do a final save on the page in case the event is while standing on the
	 * property that has edits, then clear the expand info.
	 */
	public void onCollapse(HttpServletRequest request, HttpServletResponse response) throws Exception {
		onSubmit(request, response); // save before collapsing
		adp.setModuleProperty("expandedPropID", null);
		adp.setModuleProperty("expandedProperties", null);
		adp.setModuleProperty("expandedPropdescs", null);
	}

	/**
	 * This event is used to expand any object in the properties page. Go out to
	 * the WCM Server and get the content. If there is a objectID available in
	 * the request, all properties of that object are fetched together with the
	 * data dictionary for that object.
	 */
	public void onExpand(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String sOSName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String objectId = request.getParameter("id");
		String sPropID = request.getParameter("propertySymname");
		String sObjectType = request.getParameter("objectType");
		int nObjectType = 0;

		String[] props = { sPropID };

		if (objectId != null && !objectId.equals("")) {
			// expanding another object, get the data dictionary and return
			// all properties
			props = null;
			nObjectType = WcmParameter.getObjectTypeInt(sObjectType);
		} else {
			// expanding the object currently being edited
			objectId = aState.selectedID;
			nObjectType = aState.objectType;
		}

		//Save the current properties
		onSubmit(request, response);

		if ((sOSName != null && !sOSName.equals("")) && nObjectType != 0) {
			try {
				xmlProperties = adp.getProperties(sOSName, objectId, nObjectType, props, true);
			}
			catch (Exception e) {
				throw new WcmException(locale, "server.WcmPropertiesInfoPage.cannotgetproperties",
						"Error: Cannot access this object");
			}
			adp.setModuleProperty("expandedProperties", xmlProperties);

		}
		// Get the data dictionary for this object, store the xmlPropdescs
		String sClassID = (WcmXMLProperties.getXMLProperties(xmlProperties))
				.getClassId();

		if ((props == null && (sOSName != null && !sOSName.equals("")))
				&& (sClassID != null && !sClassID.equals(""))) {
			xmlPropdescs = adp.getClassProperties(sOSName, sClassID, false);
			adp.setModuleProperty("expandedPropdescs", xmlPropdescs);
		}

		// Set the property ID in the context
		adp.setModuleProperty("expandedPropID", sPropID);
	}

	/**
	 * Invokes the object select dialog using the objectType determined in the
	 * per-page javascript method.
	 */
	public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
		onSubmit(request, response);

		String sObjectStoreName = request.getParameter("objectStoreName");
		String sPropertySymname = request.getParameter("propertySymname");
		String sClass = request.getParameter("class");
		String sObjectType = request.getParameter("objectType");
		String dataObjectStore = request.getParameter("dataObjectStoreName");

		// if the server sends back a null class name or the generic one, null
		// it out
		if (sClass != null
				&& (sClass.equalsIgnoreCase("") || sClass
						.equalsIgnoreCase("GenericObject")))
			sClass = null;

		// Store the restricting class reference key as a property
		setModuleProperty(CLASS_KEY, sClass);

		WcmURLBuilder url = null;

		// If a label is given, go to the object property page, otherwise go to
		// the standard select object page
		String sLabel = request.getParameter("label");
		String sTargetUrl = getBasePath();

		if (sLabel != null && !sLabel.equals("")) {
			sTargetUrl += "/operations/WcmObjectProperty.jsp";
			url = new WcmURLBuilder(WcmUi.encodeWindowId(controller
					.getWindowId(), getPageUrl(sTargetUrl, null)));

			int mode = 0;
			String sObjectId = null;
			if (propCacheKey.equals("OutputXML")) {
				if (sObjectType.equals("document"))
					mode = 1;
				else if (sObjectType.equals("folder"))
					mode = 4;
				else if (sObjectType.equals("customobject"))
					mode = 8;
				sObjectId = aState.selectedID;
			} else {
				if (sObjectType.equals("document"))
					mode = 5;
				else if (sObjectType.equals("folder"))
					mode = 6;
				else if (sObjectType.equals("customobject"))
					mode = 7;
				sObjectId = request.getParameter("id");
			}

			url.addParameter("mode", mode);
			url.addParameter("id", sObjectId);
			url.addParameter("showTabs", "false");
			url.addParameter("objectType", sObjectType);

			String retrnUrl = WcmUi.encodeWindowId(controller.getWindowId(),
					getBaseUrl());

			WcmURLBuilder returl = new WcmURLBuilder(WcmUi.encodeWindowId(
					controller.getWindowId(), getBasePath()
							+ "/WcmCloseWindow.jsp"));
			returl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(retrnUrl));

			url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returl.toString()));
			url.addParameter("dataObjectStoreName", dataObjectStore);
			url.addParameter("objectStoreName", sObjectStoreName);
		} else {
			sTargetUrl += "/operations/WcmSelectObject.jsp";
			url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getPageUrl(sTargetUrl, null)));
			if (dataObjectStore != null && !dataObjectStore.equals(""))
				url.addParameter("objectStoreName", dataObjectStore);

			url.addParameter("showTabs", "false");
		}

		url.addParameter("path", selectObject.toString(locale), true);

		String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl());
		WcmURLBuilder closeurl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath()+ "/WcmCloseWindow.jsp"));
		closeurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));

		// After selection, wrap with WcmCloseWindow.jsp
		url.addParameter("selectUrl", WcmEncodingUtil
				.encodeURL(closeurl.toString()));

		url.addParameter("selectEventTarget", getName());
		url.addParameter("selectEventName", "SetObject");
		url.addParameter("propertySymname", sPropertySymname);
		url.addParameter("windowIdMode", "CREATE_POPUP");
		if (sClass != null)
			url.addParameter("class", sClass);

		// Update the data store with latest Properties xml
		// The parent page on Info page will look for full key with timestamp
		String key = "global.PropertiesXML" + System.currentTimeMillis();
		controller.getDataStore().setValue(key, getOutputXML());
		url.addParameter("PropertiesXMLKey", key);

		// Clear the expanded property in the context
		adp.setModuleProperty("expandedPropID", null);
		adp.setModuleProperty("expandedProperties", null);
		adp.setModuleProperty("expandedPropdescs", null);

		getController().openPopup(url.toString());
	}

	/**
	 * Called from the context of a newly opened select object dialog
	 */
	public void onSetObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String sObjectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String symname = request.getParameter("propertySymname");
		String sId = request.getParameter("id");
		String sVsId = request.getParameter("vsId");
		String sNameValue = request.getParameter("label");
		String sObjectType = request.getParameter("objectType");
		int objectType = WcmParameter.getObjectTypeInt(sObjectType);

		// if a version is requested, save under the correct id
		if (sId.equals("current"))
			sId = adp.getCurrentVersionDocID(sObjectStoreName, sVsId);
		else if (sId.equals("release"))
			sId = adp.getCurrentMajorVersionDocID(sObjectStoreName, sVsId);

		// Disallow linking to the same object, cannot create links to itself
		if (nType == 25
				&& sObjectStoreName.equalsIgnoreCase(aState.objectStoreName)
				&& sId.equalsIgnoreCase(aState.selectedID)) {
			throw new WcmException(locale, "server.WcmPropertiesInfoPage.linkToSelf",
				"Cannot link an object to itself, pick another object or cancel");
		}

		// see if there is an object type restriction constraint on the selection
		String sClass = (String) getModuleProperty(CLASS_KEY);
		if (sClass != null) {
			// Check if this is a subclass of the given class
			boolean isClassOk = adp.isSubclassOf(sObjectStoreName, sId, objectType,
					sClass);
			if (!isClassOk) {
				throw new WcmException(locale,
                        "server.WcmSelectPropertiesPage.wrongclass",
                        "The selected object is not of the correct {0} type, {1}, or one of its {2}",
                        classLabel.getResource(locale), sClass,
                        subclassesLabel.getResource(locale));
			}
		}

		// get the current output props and include the new object
		Document output = getOutputXML();
		WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(output);
		boolean bChanged = propsXML.setObjectElement(symname, sId,
				sObjectStoreName, WcmEncodingUtil.decodeLabel(sNameValue), objectType); // save
		if (bChanged)
			adp.setModuleProperty("isChanged", Boolean.TRUE);

		String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(),
				getBaseUrl());
		WcmURLBuilder closeurl = new WcmURLBuilder(WcmUi.encodeWindowId(
				controller.getWindowId(), getBasePath()
						+ "/WcmCloseWindow.jsp"));
		closeurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));

		response.sendRedirect(refreshUrl);
	}

	/*************************************************************************
	 * Renders the Properties panel
	 *************************************************************************/
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Try to retrieve (ShowProps) value from class properties.
		Boolean bShowProps = (Boolean) adp.getClassProperty("ShowProps");
		// If (ShowProps) is not found, initialize it to "false".
		if (bShowProps == null)
			bShowProps = Boolean.FALSE;

		// Render the page only if one of these three is true
		if (isInfoPage || !isReadOnly || bShowProps) {
			// get the properties descriptions
			Document propdescs = getPropertiesXML();
			Document output = getOutputXML();
			bRender = true;

			// Determine if the properties will be rendered after the data is
			// fetched
			if (propdescs != null && (output != null || (isInfoPage == false && isReadOnly == true))) {
				bRenderProps = true;

				// "objectType" is a generic setting for all internal references
				switch (nType) {
					// creation types fall through to their info types
					case 1:
						setXSLParameter("isCreate", "1");
					case 5:
						setXSLParameter("objectType", "document");
						break;
					case 2:
						setXSLParameter("isCheckin", "1");
						setXSLParameter("objectType", "document");
						break;
					case 4:
						setXSLParameter("isCreate", "1");
					case 6:
						setXSLParameter("objectType", "folder");
						break;
					case 8:
						setXSLParameter("isCreate", "1");
					case 7:
						setXSLParameter("objectType", "customobject");
						break;
					case 13:
						setXSLParameter("isCreate", "1");
					case 14:
					case 15:
						setXSLParameter("objectType", "securitypolicy");
						break;
					case 22:
						setXSLParameter("isCheckin", "1");
						setXSLParameter("objectType", "folder");
						break;
					case 23:
						setXSLParameter("isCheckin", "1");
						setXSLParameter("objectType", "customobject");
						break;
					case 25:
						setXSLParameter("isCreate", "1");
					case 26:
						setXSLParameter("objectType", "link");
						break;

					default:
						break;
				}
				String eventString = getEventUrl("ChangePage",
						"returnUrl=" + getBaseUrl() + "&targetUrl=" + getBasePath());

				// set the big multivalue select page path
				setXSLParameter("multiValueSelectPage", eventString
						+ "/properties/WcmMultiValueSelect.jsp");
				setXSLParameter("choiceNavigationPage", eventString
						+ "/properties/WcmChoiceNavigationSelect.jsp");
				setXSLParameter("multiValueDataInputPage", eventString
						+ "/properties/WcmMultiValueDataInput.jsp");
				// Set multi value hier select page path parameter to be used in
				// the xsl
				setXSLParameter("multiValueHierSelectPage", eventString
						+ "/properties/WcmMultiValueHierSelect.jsp");
				setXSLParameter("addToWebPage", eventString
						+ "/operations/WcmAddToWebProperties.jsp");

				setXSLParameter("formName", getFormName());

				setXSLParameter("clientLocale", locale);

				// For Thick Client Integration, pass the selection settings,
				// type filter and system property settings to the xsl.
				String appIntCommandName = controller.getPageParameter("commandName");
				String insertedPropertiesXml = getController().getPageParameter("insertedProperties");
				if (IntegrationUtil.isClientWindow(controller) && appIntCommandName != null) {
					String multiSelect = getController().getPageParameter("multiSelect");
					if (multiSelect != null) {
						setXSLParameter("multiSelect",multiSelect);
					}else{
						setXSLParameter("multiSelect","true");
					}
					String[] filterTypes = getController().getPageParameters("filterTypes");
					String dataTypeFilter = null;
					for (int x = 0; x < filterTypes.length; x++) {
						if (x == 0)
							dataTypeFilter = filterTypes[x];
						else
							dataTypeFilter = dataTypeFilter + " "+ filterTypes[x];
					}
					
					if(insertedPropertiesXml==null){
						if (showSystemProperties==null){// first time on the page
							showSystemProperties = getController().getPageParameter("showSystemProperties");
						}
					
						if (showSystemProperties!=null) {
							setXSLParameter("showSystemProperties", showSystemProperties);
						} else {
							setXSLParameter("showSystemProperties", "false");
						}
						if (dataTypeFilter != null) {
							setXSLParameter("dataTypeFilter", dataTypeFilter);	
						}
						String selectedItemSymname =GetSelectedItemSymName(selectedItem);
						if(selectedItemSymname!=null){
							setXSLParameter("selectedItemSymname", selectedItemSymname);	
						}
					} else{// inserted properties page
						String symnameString = getController().getPageParameter("symnameStringArray");
						String propertyIdString = getController().getPageParameter("propertyIdStringArray");
						if (propertyIdString!=null){
							setXSLParameter("propertyIdString", propertyIdString);
						}
						if(symnameString!=null){
							setXSLParameter("symnameString", symnameString);
						}
						// get the property labels
						Document xmlLabels = SystemPropertiesFilterUtil
								.getCustomLabels(propdescs, locale);
						setXSLParameter("propertyLabels", xmlLabels);
						Document doc = WcmXMLUtil
						.getDocumentFromString(insertedPropertiesXml);
					    setXSLParameter("InsertedPropertiesXml", doc);
					    
					}
					// get the version status text
					String[] versionStatusText = adp.getVersionStatusLookups(aState.objectStoreName);
					setXSLParameter("releaseText", versionStatusText[0]);
					setXSLParameter("inProcessText", versionStatusText[1]);
					setXSLParameter("reservationText", versionStatusText[2]);
					setXSLParameter("supercededText", versionStatusText[3]);
				}

				// Set the property ID in the context
				String propID = (String) adp.getModuleProperty("expandedPropID");
				setXSLParameter("expandedPropID", propID);

				// PROPERTIES Properties
				if (xmlProperties == null)//check any expanded property
					xmlProperties = (Document) adp.getModuleProperty("expandedProperties");
				if (xmlPropdescs == null)//check any expanded property desc
					xmlPropdescs = (Document) adp.getModuleProperty("expandedPropdescs");

				setXSLParameter("expandedProperties", xmlProperties);
				setXSLParameter("expandedPropdescs", xmlPropdescs);

				// set the current page params
				setXSLParameter("currentPageURL", getBaseUrl());
				setXSLParameter("locale", WcmUi.encodeLocale(DateControlUtil
						.getLocale(getController())));

				// add user access rights for info page only, constrained by
				// readonly-ness of the parent window
				if (isInfoPage && !isReadOnly)
					setXSLParameter("userAccess", adp.getUserAccess(aState.objectStoreName, aState.selectedID, aState.objectType, false));

				/////////////////////////////////////////////////////////////////
				//filter properties - (so that they show "System Properties")
				/////////////////////////////////////////////////////////////////
				if (insertedPropertiesXml == null) {// not filter inserted props to show system props
					String objStore = aState.objectStoreName;
					String objType = WcmParameter
							.getObjectTypeString(aState.objectType);
					// check if object store object types are defined in the filter file
					if (!SystemPropertiesFilterUtil.isObjectExist(objStore,
							objType)) {
						objStore = "default";
					}
					String[] arrNames = SystemPropertiesFilterUtil
							.getPropDescsList(objStore, objType);
					boolean bShowSP;
					if (arrNames == null) {
						bShowSP = true;
						arrNames = new String[0];
					} else if (arrNames.length == 0) {
						bShowSP = false;
					} else {
						bShowSP = true;
					}
					if (bShowSP) {
						Document tmpDomCopy =  (Document) propdescs.cloneNode(true);
						//filter the property descriptions by the listed symbolic names
						SystemPropertiesFilterUtil
								.filterPropertyDescritionsBySymbolicName(
										tmpDomCopy,
										arrNames,
										// exclude Compound Document state only by default
										new String[] { "CompoundDocumentState", },
										locale);
						setXSLParameter("filteredPropDescs", tmpDomCopy);
						setXSLParameter("useSystemProperties", "true");
					}
				}
				setXML(propdescs);

				setXSLParameter("output", output);

				// if the page is readonly, set the readonly for formatting
				if (isReadOnly)
					setXSLParameter("readonly", "1");
				else // reservation check - does this user have the reservation?
				 if (aState.versionStatus == 3) {
					// if not disable fields
					WcmXMLProperties propertiesXML = WcmXMLProperties.getXMLProperties(output);
					String reservationType = propertiesXML.getPropertyValueByName("ReservationType");
					if (Integer.parseInt(reservationType) == 32) {
						// Get the Reservation Creator and make the dictionary
						// readonly if the logged in user is not the same
						String creator = propertiesXML.getPropertyValueByName("Creator");

						WcmServerCredentials cred = getDataStore().getServerCredentials();
						String authenticatedUser = cred.getUserShortName();
						if (!authenticatedUser.equalsIgnoreCase(creator)) {
							setXSLParameter("readonly", "1");
							setReadOnly(true);
						}
					}
				}
			}

			// Set version promotion or link head/tail settings.
			WcmWorkplaceConfig config = WcmWorkplaceConfig
					.getInstance(getController());
			if (nType == 1
					|| nType == 2) {
				boolean canPromote = true;
				// get promote right for checkin pages
				if (nType == 2) {
					canPromote = adp
							.getSecurityRight(
									aState.objectStoreName,
									aState.selectedID,
									aState.objectType,
									4L,
									false);
					setXSLParameter("rightToPromote", canPromote);
				}

				Object promoteVersion = getModuleProperty("promoteVersion");
				if (promoteVersion != null) {
					setXSLParameter("promoteAsMajorVersion",
							((Boolean) promoteVersion).booleanValue());
				} else {
					boolean defaultPromote = false;
					if (nType == 1)
						defaultPromote = config.getSitePrefs()
								.getAddAsMajorVersion();
					else if (canPromote)
						defaultPromote = config.getSitePrefs()
								.getCheckinAsMajorVersion();
					setXSLParameter("promoteAsMajorVersion", defaultPromote);
				}
			} else if (nType == 26
					|| nType == 25) {
				String objectId = null;
				if (nType == 26) {
					objectId = (String) aState.getValue("referenceObjectId");
				} else
					objectId = aState.selectedID;
				XMLLinks xmlLinks = XMLLinks.getXMLLinks(output);
				String headOrTailId = xmlLinks.getPropertyValueIdByName("Head");
				if (headOrTailId.equalsIgnoreCase(objectId)) {
					setXSLParameter("filterProperty2", "Head");
					setXSLParameter("propertyToRename", "Tail");
				}
				headOrTailId = xmlLinks.getPropertyValueIdByName("Tail");
				if (headOrTailId.equalsIgnoreCase(objectId)) {
					setXSLParameter("filterProperty2", "Tail");
					setXSLParameter("propertyToRename", "Head");
				}
				setXSLParameter("passLinkMode", true);
			}
		}
	}

	/**
	 * Control the read only state.
	 */
	public void setReadOnly(boolean bReadOnly) throws Exception {
		isReadOnly = bReadOnly;

	}

	/**
	 * Set a property symname value to show as a single property rendering
	 */
	public void showSingleProperty(String propertySymname) throws Exception {
		singleProperty = propertySymname;
	}

	/**
	 * Removes the single property from the properties xml stored under the
	 * PropertiesXMLKey page parameter.
	 */
	public void removeSingleProperty() throws Exception {
		String key = controller.getPageParameterString("PropertiesXMLKey");
		Document output = (Document) controller.getDataStore().getValue(key);
		WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(output);
		propsXML.removePropertyByName(singleProperty);
	}

	/*************************************************************************
	 * Override the render function to add the form fields
	 *************************************************************************/
	@Override
	public void render(Writer w) throws Exception {
		if (bRender) {
			w.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>");

			String formName = getFormName();
			if (formName != null) {
				w.write("<form name='");
				w.write(formName);
				w.write("' method='POST' action='");
				String sURL = (String) getModuleProperty("action");
				if (sURL != null && !sURL.equals(""))
					w.write(sURL);
				else
					w.write(getBaseUrl());
				w.write("'>");
				w.write(getEventFormFields());
			}

			if (bRenderProps)
				super.render(w);
			else {
				WcmString sNoProps = new WcmString(locale,
						"server.WcmPropertiesInfoPage.sNoProps",
						"No&#160;Properties&#160;Available&#160;on&#160;this&#160;object");
				// write the message "No Properties available on this object"
				w.write("<br />");
				w.write("<table cellSpacing='0' cellPadding='0' width='100%' border='0'>");
				w.write("<tbody><tr height='21' bgColor='#666666'>");
				w.write("<td class='wcmFormRowEven' width='12'>&#160;</td>");
				w.write("<td class='wcmFormRowEven'>");
				w.write(sNoProps.toString());
				w.write("</td></tr></tbody></table>");
			}

			if (formName != null)
				w.write("</form>");
			w.write("</table>");
		}
	}

	/*************************************************************************
	 * Methods to access the property description and current properties
	 * documents
	 *************************************************************************/
	protected Document getPropertiesXML() throws Exception {
		Document PropertiesXML = null;
		Document docOutput = null;
		try {

			switch (nType) {
			case 1:
			case 4:
			case 8:
			case 13:
			case 25:
				if (aState.classID != null)
					PropertiesXML = adp.getClassProperties(aState.objectStoreName, aState.classID, false);
				break;

			case 2:
			case 5:
			case 6:
			case 7:
			case 14:
			case 15:
			case 22:
			case 23:
			case 26:
				docOutput = getOutputXML();
				aState.classID = WcmXMLProperties.getXMLProperties(docOutput).getClassId();
				if (aState.classID != null)
					PropertiesXML = adp.getClassProperties(aState.objectStoreName,
							aState.classID, false);
				// cache the output for editable pages
				if (!isReadOnly && docOutput != null)
					adp.setWindowProperty(propCacheKey, docOutput, false);
				break;
			}
			return PropertiesXML;
		} catch (BadReferenceException e) {
			throw new WcmException(locale, "server.WcmPropertiesInfoPage.BadReferenceException",
					"Could not access properties");
		}
	}

	/**
	 * Returns the output xml for the page. For checkin and info pages it is
	 * loaded from the server when it is not cached yet.
	 */
	protected Document getOutputXML() throws Exception {
		Document docOutput = null;
		// editable pages use the cached xml
		if (!isReadOnly)
			docOutput = (Document) adp.getWindowProperty(propCacheKey);

		// determine whether to load the properties from the server
		if (docOutput == null && (nType == 2 || isInfoPage)) {
			try {
				// check the cache, then load from the server
				docOutput = (Document) adp.getWindowProperty(propCacheKey);
				if (docOutput == null) {
					docOutput = adp.getProperties(aState.objectStoreName, aState.selectedID,
							aState.objectType, null, false);
				}
			} catch (Exception e) {
				throw new WcmException(locale, "server.WcmPropertiesInfoPage.cannotgetproperties",
					"Error: Cannot access this object");
			}
			// cache the output for editable pages
			if (!isReadOnly && docOutput != null)
				adp.setWindowProperty(propCacheKey, docOutput, false);
		}
		return docOutput;
	}

	public String getFormName() {
		if (IntegrationUtil.isClientWindow(getController()))
			return sFormName;
		if (!isReadOnly)
			return sFormName;
		return null;
	}

	public void setFormName(String formName) {
		sFormName = formName;
	}

	/*************************************************************************
	 * Pass a get info event onto the next window.
	 *************************************************************************/
	public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

		onSubmit(request, response); // save before leaving the page

		String sReturnUrl = request.getParameter("returnUrl");
		String sObjectStoreName = request.getParameter("objectStoreName");
		String sId = request.getParameter("id");
		String sObjectType = request.getParameter("objectType");
		String sSelectedLabel = request.getParameter("label");

		WcmURLBuilder url = new WcmURLBuilder(getEventUrl("WcmController",
				"GetInfo", null));

		url.addParameter("returnUrl", sReturnUrl);
		url.addParameter("objectStoreName", sObjectStoreName);
		url.addParameter("id", sId);
		url.addParameter("objectType", sObjectType);
		url.addParameter("label", sSelectedLabel);

		response.sendRedirect(url.toString());
	}

	/*************************************************************************
	 * Change page event. Used by the multi-value and choice pages to open
	 * the target page in a popup with the parent object ID and object store.
	 *************************************************************************/
	public void onChangePage(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		onSubmit(request, response);
		String sTargetUrl = request.getParameter("targetUrl");
		String sReturnUrl = request.getParameter("returnUrl");
		String sObjectStoreName = request.getParameter("objectStoreName");
		String sPropertySymname = request.getParameter("propertySymname");
		String sPropertyValue = request.getParameter("propertyValue");
		String sChoiceId = request.getParameter("choiceId");
		String sId = request.getParameter("id");
		String sObjectType = request.getParameter("objectType");
		String sSelectedLabel = request.getParameter("label");
		String sMode = request.getParameter("mode");
		String authoringStateKey = request.getParameter("authoringStateKey");

		WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller
				.getWindowId(), getPageUrl(sTargetUrl, null)));
		url.addParameter("op", "SaveReturnURL");
		url.addParameter("returnUrl", sReturnUrl);
		url.addParameter("objectStoreName", sObjectStoreName);
		url.addParameter("propertySymname", sPropertySymname);
		url.addParameter("propertyValue", sPropertyValue);
		url.addParameter("choiceId", sChoiceId);
		url.addParameter("id", sId);
		url.addParameter("objectType", sObjectType);
		url.addParameter("label", sSelectedLabel);
		url.addParameter("mode", sMode);
		url.addParameter("webFolder", aState.selectedID);

		// Update the data store with latest Properties xml
		// The parent page on Info page will look for full key with timestamp
		String key = "global.PropertiesXML" + System.currentTimeMillis();
		controller.getDataStore().setValue(key, getOutputXML());
		url.addParameter("PropertiesXMLKey", key);

		if (authoringStateKey != null && authoringStateKey.length() > 0)
			url.addParameter("authoringStateKey", authoringStateKey);

		// this navigated page will return to WcmCloseWindow, which refreshes
		// the return url
		String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(),
				sReturnUrl);
		WcmURLBuilder myurl = new WcmURLBuilder(WcmUi.encodeWindowId(
				controller.getWindowId(), getBasePath()
						+ "/WcmCloseWindow.jsp"));
		myurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));

		url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(myurl
				.toString()));

		url.addParameter("windowIdMode", "CREATE_POPUP");
		getController().openPopup(url.toString());
	}

	/*************************************************************************
	 * Save the values in properties - set document props
	 *************************************************************************/
	public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Document docProps = null;
		Document output = null;
		// Read only pages are not saved
		if (isReadOnly){
			return;
		}

		output = getOutputXML();
		if (output != null) {

			docProps = getPropertiesXML();

			boolean bChanged = false;
			Boolean initFromXML = (Boolean) adp.getModuleProperty("initPropsXML");

			if (docProps != null) {
				if (initFromXML != null && initFromXML) {
					// Get parameters passed in from App Integration
					@SuppressWarnings("unchecked")
					Map properties = (Map)IntegrationUtil.getCommandCall(controller).getParameters().get("propertiesXml");
					if (null != properties && properties.size() > 0) {
						bChanged = propertiesUtil.initializeClientProps(output, docProps, request,
								properties, getController());
					}
				} else {
					bChanged = propertiesUtil.updateProps(output, docProps,
										request, DateControlUtil.getLocale(getController()), getController(), getName());
				}

				if (bChanged)
					adp.setModuleProperty("isChanged", Boolean.TRUE);
			}

			// Store the updated xml in the window cache
			adp.setWindowProperty(propCacheKey, output, false);
		}

		// check the version promotion for document create and checkin
		if (nType == 1
				|| nType == 2) {
			String promoteValue = request.getParameter("promoteVersion");

			Boolean checkinAsMajorVersion = Boolean.FALSE;
			if (promoteValue != null) {
				if (promoteValue.equalsIgnoreCase("yes"))
					checkinAsMajorVersion = Boolean.TRUE;
			} else {
				Boolean promoteVersion = (Boolean) getModuleProperty("promoteVersion");
				if (promoteVersion != null)
					checkinAsMajorVersion = promoteVersion;

			}
			aState.setValue("checkinAsMajorVersion",
					checkinAsMajorVersion);
			setModuleProperty("promoteVersion", checkinAsMajorVersion);
		}
	}

	/*************************************************************************
	 * Used by Web Client Integration to initialize the properties from the
	 * client properties Map.
	 *************************************************************************/
	public void panelInitClientProperties(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// only done once; onSubmit loads from the client properties Map
		// while the flag is set
		if (adp.getModuleProperty("initPropsXML") == null) {
			adp.setModuleProperty("initPropsXML", Boolean.TRUE);
			onSubmit(request, response);
			adp.setModuleProperty("initPropsXML", Boolean.FALSE);
		}
	}

	/**
	 * Simplified version of on submit to call non-navigation save code
	 */
	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// call onSubmit for the save
		onSubmit(request, response);
	}

	/**
	 * Validate the current data on the page by doing validation against the
	 * data dictionary.
	 */
	public boolean panelValidate() throws Exception {
		Document props = getPropertiesXML();
		Document output = getOutputXML();
		try {

			/////////////////////////////////////////////////////////////////
			// validate the data
			/////////////////////////////////////////////////////////////////
			ArrayList exceptions = propertiesUtil.validate(output, props,
					nType == 4
							|| nType == 6
							|| nType == 22,
					DateControlUtil.getLocale(getController()), getName(),
					getController());

			// return false if there are any errors
			return exceptions.size() == 0;
		} catch (WcmException e) {
			// In a thick client window, wrap the exception with the
			// command call
			if (IntegrationUtil.isThickClientWindow(controller)) {
				CommandCall cc = (CommandCall) controller
						.getWindowProperty("_COMMAND");
				ThickClientIntegrationException tce = new ThickClientIntegrationException(
						e, controller, cc);
				throw tce;
			}

			// otherwise - rethrow the exception as usual
			throw e;
		}
	}

	/**
	 * This method is called by the receivers of the panelValidate when their
	 * is an error located on this page.
	 */
	public Iterator getValidationErrors() {
		return null; // validation error messes are passed out from
						// panelValidate
	}

	/**
	 * Saves the properties of info pages to the server and clears the cached
	 * data.
	 */
	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Document output = getOutputXML();
		switch (nType) {

		case 2:
		case 5:
			// Go out to the server to save the data explicitly
			adp.setProperties(aState.objectStoreName, aState.selectedID,
					1);
			aState.selectedLabel = propertiesUtil.getDocumentName(output,
					config);
			// must clear the output so the correct instance xml is reloaded
			adp.setWindowProperty("objProps" + aState.objectStoreName
					+ aState.selectedID, null, true);
			break;

		case 6:
			adp.setProperties(aState.objectStoreName, aState.selectedID,
					2);
			aState.selectedLabel = propertiesUtil.getFolderName(output, config);
			// must clear the output so the correct instance xml is reloaded
			adp.setWindowProperty("objProps" + aState.objectStoreName
					+ aState.selectedID, null, true);
			break;

		case 7:
			adp.setProperties(aState.objectStoreName, aState.selectedID,
					15);
			aState.selectedLabel = propertiesUtil.getCustomObjectName(output,
					config);
			// must clear the output so the correct instance xml is reloaded
			adp.setWindowProperty("objProps" + aState.objectStoreName
					+ aState.selectedID, null, true);
			break;

		case 26:
			adp.setProperties(aState.objectStoreName, aState.selectedID,
					1156);
			// must clear the output so the correct instance xml is reloaded
			adp.setWindowProperty("objProps" + aState.objectStoreName
					+ aState.selectedID, null, true);

			// clean up the link related attributes in the link cache to force
			// the links to reload
			XMLLinks linksXML = XMLLinks.getXMLLinks(output);
			String linkId = linksXML
					.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property"
							+ "[wcm:symname='Head']/wcm:value/wcm:id");
			String linkOS = linksXML
					.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property"
							+ "[wcm:symname='Head']/wcm:value/wcm:objectstore/wcm:name");
			getController().getDataStore().remove(
					"_REFRESH_LINKS_INFO_PAGE_" + linkOS
							+ linkId);
			linkId = linksXML
					.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property"
							+ "[wcm:symname='Tail']/wcm:value/wcm:id");
			linkOS = linksXML
					.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property"
							+ "[wcm:symname='Tail']/wcm:value/wcm:objectstore/wcm:name");
			getController().getDataStore().remove(
					"_REFRESH_LINKS_INFO_PAGE_" + linkOS
							+ linkId);
			break;

		default:
			break;
		}
		reset();
	}

	/*************************************************************************
	 * Clear the cached object properties of the selected object.
	 *************************************************************************/
	public void cleanup() throws Exception {

		if (adp == null) {
			adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
			aState = WcmAuthoringState.getInstance(adp);
		}
		adp.setWindowProperty("objProps" + aState.objectStoreName
				+ aState.selectedID, null, true);
	}

	/**
	 * Called once to clean up the adp from the information cached for this set
	 * of pages.
	 */
	public void reset() throws Exception {
		// This data is cached for editable pages only
		if (!isReadOnly && adp != null && singleProperty == null) {
			adp.setWindowProperty(propCacheKey, null, false);
			adp.setModuleProperty("isChanged", null);
			adp.setModuleProperty("expandedXML", null);

			adp.setModuleProperty("expandedProperties", null);
			adp.setModuleProperty("expandedPropdescs", null);
			adp.setModuleProperty("expandedPropID", null);

			setModuleProperty("promoteVersion", null);
		}
		// clean up previously cached restricting class
		setModuleProperty(CLASS_KEY, null);
	}

	/*************************************************************************
	 * Return whether the data has changed on the page
	 *************************************************************************/
	public boolean isModified() throws Exception {
		Boolean isChanged = (Boolean) adp.getModuleProperty("isChanged");
		if (isChanged != null && isChanged)
			return true;
		return false;
	}

	/**
	 * Determine if the page should have a "Apply" button if used by the
	 * properties panel.
	 */
	public boolean isApplyButtonRequired() throws Exception {
		String multiSelect = getController().getPageParameter("multiSelect");
		if(multiSelect==null){
			multiSelect = "true";
		}
		if(IntegrationUtil.isClientWindow(getController())&& multiSelect!=null){
			return isReadOnly;
		}
		return !isReadOnly;
		
	}

	/**
     * Event method to store the selected items and toggle the
     * showSystemProperties flag.
     */
	public void onSelectSystemProperties(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String multiSelect = controller.getPageParameter("multiSelect");
		if (multiSelect == null || multiSelect.equalsIgnoreCase("true")) {
			selectedItem = request.getParameterValues("selectCheckBox");
		} else {
			selectedItem = request.getParameterValues("selectRadio");
		}
		// get system properties flag
		showSystemProperties = request
		.getParameter("showSystemProperties");
		if (showSystemProperties != null) {
			if (showSystemProperties.equalsIgnoreCase("true")) {
				showSystemProperties = "false";
			}//toggle
			else {
				showSystemProperties = "true";
			}
		}
		else{
			showSystemProperties = "false";
		}
	}

	private String GetSelectedItemSymName(String[] selectedItem)throws Exception {
		String SymName = null;
		String SymNameString = null;
		String sPropertyData = null;
		if (selectedItem != null) {
			for (int i = 0; i < selectedItem.length; i++) {
				sPropertyData = selectedItem[i];
				int iPos = sPropertyData.indexOf("dn:=");
				SymName = sPropertyData.substring(4, iPos);
				if (i == 0) {
					SymNameString = SymName;
				} else {
					 SymNameString = SymNameString + " " + SymName;
				}
			}
		}
		return SymNameString;
	}
}
