package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.PropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentConstants;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Info page that shows the property filter for the current class and lets the user reorder its
 * properties. RM_RECORD_TYPE works through PropertiesFilterUtil with locale-aware lists. Every
 * other type works through SystemPropertiesFilterUtil with symbolic names.
 */
public class PropertiesFilterInfoPage extends WcmXSLModule implements
		WcmViewPanelInterface, WcmPanelValidationInterface {
	/**
	 * These codes are compared both with the page type nType and with aState.objectType.
	 */
	public final static int RM_RECORD_TYPE = 0;

	public final static int DOCUMENT_TYPE = 1;

	public final static int FOLDER_TYPE = 2;

	public final static int CUSTOM_OBJECT_TYPE = 15;

	protected final static String NAME = "PropertiesFilterInfoPage";

	/**
	 * This resolves to "PropertiesFilterInfoPageKey", the module property that holds the filter
	 * document.
	 */
	protected final static String PROPERTIES_FILTERED_KEY = NAME + "Key";

	/**
	 * An object type string is appended to this prefix to form the per-type cache key.
	 */
	protected final static String PROPERTY_DESCRIPTIONS_KEY = "PropertyDescriptionsKey";

	protected final static int READONLY = 1;

	protected final static int NORMAL = 0;

	protected int nType;

	protected String mode;

	protected boolean defaultMode;

	protected WcmController controller;

	protected WcmAuthoringDataProvider adp;

	protected RecordsManageDataProvider rdp;

	protected WcmNavigationDataProvider ndp;

	protected WcmAuthoringState aState;

	protected WcmNavigationState nState;

	protected PropertiesFilterUtil propertiesUtil = new PropertiesFilterUtil();

	// preferred Object store name
	protected String objectStoreName;

	// Form name
	protected String formName;

	// Fallback labels for the form properties, used when the server's
	// property descriptions do not contain them.
	private static final WcmString wsFormPolicy = new WcmString("server.PropertiesFilterInfoPage.formPolicy", "Form Policy");

	private static final WcmString wsFormTemplate = new WcmString("server.PropertiesFilterInfoPage.formTemplate", "ITX Form Template");

	public PropertiesFilterInfoPage() throws Exception {
		// Without an argument, the page is treated as a document page.
		this(DOCUMENT_TYPE);
	}

	/**
	 * 
	 * @param type
	 * @throws Exception
	 */
	public PropertiesFilterInfoPage(int type) throws Exception {
		setName(NAME);
		nType = type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fentanix.wcm.toolkit.server.ui.WcmXSLModule#initialize()
	 */
	public void initialize() throws Exception {
		super.initialize();
		// first of all, get controller
		controller = getController();

		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		rdp = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");

		// initialize properties
		aState = WcmAuthoringState.getInstance(adp);
		nState = WcmNavigationState.getInstance(ndp);

		// RM records use their own stylesheet. All other types share the system variant.
		if (nType == RM_RECORD_TYPE) {
			setXSL("info" + File.separator + "PropertiesFilterInfoPage.xsl");
		} else {
			setXSL("info" + File.separator + "SystemPropertiesFilterInfoPage.xsl");
		}
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// XSL Parameters
		String eventString = getEventUrl("ChangePage",
				"targetUrl=" + getBasePath());
		// This parameter name must match the one the stylesheet reads, so keep its spelling as is.
		setXSLParameter("orgranizePropertiesURL", eventString
				+ "/operations/OrganizeProperties.jsp?removeParen=1");

		// get organized property names
		if (aState.objectStoreName != null
				&& aState.objectStoreName.length() > 0 && aState.classID != null
				&& aState.classID.length() > 0) {
			String objStore = aState.objectStoreName;
			String objType = getObjectTypeString(aState.objectType);

			// Organizing runs once per module instance. The Init property records that it has been
			// done, so a page refresh does not reorder again.
			String initValue = (String) getModuleProperty(getName() + "Init");
			if (initValue == null || !initValue.equalsIgnoreCase("yes")) {
				// initially organize available properties
				String[] temp = null;
				if (nType == RM_RECORD_TYPE) {
					temp = PropertiesFilterUtil.getPropDescsList(
							getFilteredPropertiesXML(), objStore, objType,
							locale);
					organizePropertyDescritions(temp);
				} else {
					temp = SystemPropertiesFilterUtil.getPropDescsList(
							getFilteredPropertiesXML(), objStore, objType);
					// Only document classes get the four listed properties unhidden and the
					// FormPolicy and ITXFormTemplate entries guaranteed. Other types are only
					// reordered.
					if (aState.objectType == DOCUMENT_TYPE) {
						String[] redefineProps = {
								"MimeType",
								"SourceDocument",
								"DestinationDocuments",
								"RecordInformation" };
						// need to redefine hidelist for this object type
						org.w3c.dom.Document domPropDescs = getPropDescsXML(nType);
						organizePropertyDescritions(domPropDescs, temp,
								redefineProps);
					} else {
						organizePropertyDescritions(temp);
					}
				}
				// The cached name list is dropped so that the block below rebuilds it from the
				// freshly organized filter.
				controller.getDataStore().remove("organizeSymbolicNamesList");

				// set property value to avoid duplicated organized property
				// names
				setModuleProperty(getName() + "Init", "yes");
			}

			// getPropDescsXML can return null for a type outside its four handled codes.
			setXML(getPropDescsXML(nType));

			// set form name string to the template
			setXSLParameter("formName", formName);

			if (nType == RM_RECORD_TYPE) {
				// get properties list
				setXSLParameter("propertiesFilter",
						getFilteredPropertiesXML());
			} else {
				// get properties list
				NodeList nl = null;
				String[] props = (String[]) controller
						.getDataStore().getValue("organizeSymbolicNamesList");
				// The name list is cached in the data store. If the filter XML has no entry for
				// this store and object type, the entry under "default" is used instead. A null
				// result is not cached, so the lookup runs again on the next start.
				if (props == null) {
					if (!SystemPropertiesFilterUtil.isObjectExist(objStore,
							objType, getFilteredPropertiesXML())) {
						objStore = "default";
					}
					props = SystemPropertiesFilterUtil.getPropDescsList(
							getFilteredPropertiesXML(), objStore, objType);
					if (props != null) {
						// set value to the properties name list
						controller.getDataStore().setValue(
								"organizeSymbolicNamesList", props, false);
					}
				}
				nl = WcmXSLUtil.convertToNodeList(props);

				setXSLParameter("propertiesFilter", nl);

				// Get the custom property labels to display
				Document xmlLabels = SystemPropertiesFilterUtil
						.getCustomLabels(getPropDescsXML(nType), locale);
				setXSLParameter("propertyLabels", xmlLabels);

				// Get excluded properties
				NodeList nlExcludeProps = getExcludePropertiesList(aState.objectType);
				setXSLParameter("excludePropertiesList", nlExcludeProps);
			}

			// The preferred store name is XML-encoded before it reaches the stylesheet.
			setXSLParameter("objectStoreName", WcmXMLUtil
					.encodeForXML((String) getModuleProperty("prefObjectStoreName")));
			setXSLParameter("locale", locale.getLanguage());
			setXSLParameter("objectType", getObjectTypeString(aState.objectType));
		}
	}

	/**
	 * Defines the list of properties to exclude from the organize properties page.
	 * 
	 * @param objectType
	 * @return
	 */
	private NodeList getExcludePropertiesList(int objectType) {

		NodeList nl = null;
		// ActiveMarkings is excluded for every type except the component relationship type.
		switch (objectType) {

			case CompoundDocumentConstants.TYPE_COMPONENT_RELATIONSHIP:
			{
				String[] strTypes = {
						"Name",
						"ParentComponent",
						"ChildComponent",
						"CopyToReservation",
						"URIValue",
						"ChildVersionSeries",
						"VersionBindType",
						"LabelBindValue",
						"ComponentRelationshipType",
						"ComponentCascadeDelete",
						"ComponentPreventDelete" };
				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;

			case BaseObject.TYPE_DOCUMENT:
			case BaseObject.TYPE_CUSTOMOBJECT:
			{
				String[] strTypes = {
						"ActiveMarkings",
						"IndexationId" };

				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;

			// folder list
			case BaseObject.TYPE_FOLDER: {
				String[] strTypes = {
						"ActiveMarkings",
						"FolderName",
						"IndexationId", };

				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;

			// object store
			case BaseObject.TYPE_OBJECT_STORE: {
				String[] strTypes = {
						"ActiveMarkings", "DisplayName", "DescriptiveText",
						"ClassDescriptions", "ObjectStoreId", "ObjectType",
						"TopFolders", "SystemType", "RootClassDefinitions",
						"PropertyTemplates", "ChoiceLists", "StoragePolicies",
						"DatabaseConnectionString", "DatabaseServerName",
						"DatabaseName", "EnumBatchSize", "DefaultQueryBatchSize",
						"DefaultQueryRowLimit", "DefaultQueryTimeLimit",
						"MaxQueryRowLimit", "MaxQueryTimeLimit", "RootFolder",
						"EventActions", "Subscriptions",
						"DocumentLifecyclePolicies", "DocumentLifecycleActions",
						"DocumentClassificationActions",
						"XMLPropertyMappingScripts", "WorkflowDefinitions",
						"TableDefinitions", "SecurityPolicies", "SymbolicName",
						"DefaultReservationType", "ContentAccessRecordingLevel",
						"AuditLevel", "InstalledAddOns",
						"MaximumFolderCacheEntries", "MaximumSecurityCacheEntries",
						"ForceCaseInsensitiveSearch", "JNDIDataSource",
						"JNDIXADataSource", "FullTextRowMax", "FullTextRowDefault",
						"AddOnInstallationRecords", "StorageAreas", "IndexAreas",
						"SecurityDescCacheMaxEntries",
						"ObjectSecurityCacheMaxEntries",
						"ObjectSecurityCacheEntryTTL", "FolderCacheMaxEntries",
						"FolderCacheReapFrequency", "FolderCacheMaxAgeDelta" };
				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;

			case BaseObject.TYPE_LINK: {
				String[] strTypes = {
						"ActiveMarkings",
						"Head",
						"Tail" };
				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;

			case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION: {
				String[] strTypes = {
						"ActiveMarkings",
						"DisplayName",
						"DescriptiveText",
						"PropertyMap",
						"EnableManualLaunch",
						"Expression",
						"Subject",
						"IsolatedRegion",
						"WorkflowDefinition",
						"IncludeSubclassesRequested",
						"SubscribedEvents",
						"UserString",
						"FilteredPropertyId",
						"FilterExpression",
						"IsEnabled",
						"Priority",
						"SubscriptionTarget",
						"EventAction" };
				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;

			case BaseObject.TYPE_SECURITY_POLICY: {
				String[] strTypes = {
						"ActiveMarkings",
						"DisplayName",
						"DescriptiveText",
						"PreserveDirectPermissions",
						"SecurityTemplates" };
				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;

			default: {
				String[] strTypes = { "ActiveMarkings" };
				nl = WcmXSLUtil.convertToNodeList(strTypes);
			}
				break;
		}

		// return the list of properties
		return nl;
	}

	public void onChangePage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		onSubmit(request, response);

		// get property descriptions
		Document propDescs = getPropDescsXML(nType);
		// When no descriptions can be loaded, nothing further happens and no popup opens.
		if (propDescs != null) {
			// isModified reads this flag from the authoring data provider, not from this module.
			// onSubmit sets it on both, but only when the filter changed.
			adp.setModuleProperty("isChanged", Boolean.TRUE);
			adp.setModuleProperty("propertyDescsXMLKey", propDescs, false);

			String targetUrl = request.getParameter("targetUrl");
			WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(
					controller.getWindowId(), getPageUrl(targetUrl, null)));

			// The target must contain OrganizeProperties.jsp after its first character. A match at
			// index 0, or any other target, throws.
			if (targetUrl.indexOf("OrganizeProperties.jsp") > 0) {
				String[] temp = null;
				String objType = getObjectTypeString(aState.objectType);

				String objStore = aState.objectStoreName;
				if (nType == RM_RECORD_TYPE) {
					temp = PropertiesFilterUtil.getPropDescsList(
							getFilteredPropertiesXML(), objStore, objType,
							locale);
					controller.getDataStore().setValue("organizePropertiesList",
							temp, false);
				} else {
					temp = SystemPropertiesFilterUtil.getPropDescsList(
							getFilteredPropertiesXML(), objStore, objType);
					controller.getDataStore().setValue(
							"organizeSymbolicNamesList", temp, false);

					String[] labels = null;
					// Get user default locale and the user custom
					// locale labels
					if (temp != null && temp.length > 0
							&& temp[0].length() > 0) {
						labels = SystemPropertiesFilterUtil
								.getPropDefaultAndCustomLabelsList(propDescs,
										temp, locale);
					} else {
						labels = new String[] {};
					}
					// Labels are stored in the same order as the symbolic names above.
					controller.getDataStore().setValue("organizePropertiesList",
							labels, false);
				}

				// goto organize properties wizard
				url.addParameter("op", "StartWizard");
				url.addParameter("objectStoreName", aState.objectStoreName,
						true);
				url.addParameter("classId", aState.classID);

				// use callback to flush property descriptions properly
				String refreshUrl = WcmUi.encodeWindowId(controller
						.getWindowId(), getEventUrl("OrganizePropertyDescritions"));
				WcmURLBuilder myurl = new WcmURLBuilder(WcmUi.encodeWindowId(
						controller.getWindowId(),
						getBasePath() + "/" + "WcmCloseWindow.jsp"));
				myurl.addParameter("refreshUrl", WcmEncodingUtil
						.encodeURL(refreshUrl));
				url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(myurl
						.toString()));
				url.addParameter("windowIdMode", "CREATE_POPUP");
				getController().openPopup(url.toString());
			} else {
				throw new WcmException(locale,
						"server.PropertiesFilterInfoPage.invalidEvent",
						"unhandled event - onChangePage");
			}
		}
	}

	public void onOrganizePropertyDescritions(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Only RM records reorder here. For other types organizePropertiesList holds display
		// labels rather than symbolic names, so it cannot be matched against symname.
		if (nType == RM_RECORD_TYPE) {
			// get parameters
			String[] organziedList = (String[]) controller.getDataStore()
					.getValue("organizePropertiesList");

			organizePropertyDescritions(organziedList);
		}
	}

	/**
	 * Moves the listed property descriptions to the top, in list order.
	 * 
	 * @param organziedList
	 * @throws Exception
	 */
	protected void organizePropertyDescritions(String[] organziedList)
			throws Exception {
		// Ordering is applied to the cached descriptions for the current object type.
		WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(
				getPropDescsXML(nType));

		// get class description and property descriptions nodes
		Element classdesc = xmlPropDescs.getElement("//wcm:classdesc");
		Element propDescs = xmlPropDescs.getElement("//wcm:propdescs");

		// This does nothing if either node is missing or the list is null or empty. The document
		// is then left in its original order.
		if (classdesc != null && propDescs != null && organziedList != null
				&& organziedList.length > 0) {
			// insert "it's visible" properties first
			Element newPropdescs = xmlPropDescs.createChildElement(classdesc,
					"propdescs");

			// A name is looked up only while its node is still in the original propdescs. Each
			// match is removed, so a repeated name finds nothing the second time and is placed
			// only once. Names with no match are ignored.
			for (int i = 0; i < organziedList.length; i++) {
				// get node from original xml
				Element propdesc = xmlPropDescs
						.getElement("//wcm:propdescs/wcm:propdesc[wcm:symname='"
								+ organziedList[i] + "']");

				// check if it exists
				if (propdesc != null) {
					// import the property description node into the new node
					newPropdescs.appendChild(xmlPropDescs.getThis()
							.importNode(propdesc, true));

					// remove original node
					propDescs.removeChild(propdesc);
				}
			}

			// insert remainders properties
			NodeList remainderList = propDescs.getChildNodes();
			// importNode copies and never detaches, so this live child list keeps its length while
			// it is walked. Every child node is copied, not just propdesc elements.
			for (int i = 0; i < remainderList.getLength(); i++) {
				// import the remaining node into the new node
				newPropdescs.appendChild(xmlPropDescs.getThis().importNode(
						remainderList.item(i), true));
			}

			// remove and append new property descriptions
			classdesc.removeChild(propDescs);
			classdesc.appendChild(newPropdescs);
		}
	}

	/**
	 * Organizes property descriptions and redefines the hide settings of the
	 * given properties.
	 * 
	 * @param domPropDescs
	 * @param organizedPropDescs
	 * @param redefineProps
	 * @throws Exception
	 */
	protected void organizePropertyDescritions(Document domPropDescs,
			String[] organizedPropDescs, String[] redefineProps)
			throws Exception {
		// get class description and property descriptions nodes
		Element classdesc = (Element) XMLNodeUtil.getSelectNode(domPropDescs
				.getDocumentElement(), "objectset/objectstore/classdesc");
		Element propDescs = WcmXMLUtil
				.getChildElement(classdesc, "propdescs");

		if (classdesc != null && propDescs != null && organizedPropDescs != null
				&& organizedPropDescs.length > 0) {

			// create a set to hold all the prop descs that should appear at the top of the list
			Set topPropNames = new HashSet(Arrays.asList(organizedPropDescs));

			// create a set to hold all the prop descs that should be redefined
			Set redefinePropNames = new HashSet(Arrays.asList(redefineProps));

			// a map of prop descs keyed by their names
			Map m = new HashMap();

			// the list of all the prop descs
			List propDescNodes = new ArrayList();

			// the list of all the prop descs that should appear at the top of the list
			List topPropDescs = new ArrayList();
			
			// the list of all the prop desce that should appear at the bottom of the list
			List bottomPropDescs = new ArrayList();

			// the list of prop descs that are under the propdescs node in the DOM tree
			NodeList props = propDescs.getElementsByTagName("propdesc");

			// Get the number of prop descs
			int size = props.getLength();
			
			// Iterate through each prop and
			// 1. redefine the hideList if necessary
			// 2. save each prop desc
			for (int i = 0; i < size; i++) {

				Element prop = (Element) props.item(i);

				// determine the symname of the prop
				String symName = WcmXMLUtil.getChildElementText(prop,
						"symname");

				// check to see if the hidelist needs to be redefined for this specific prop
				if (redefinePropNames.contains(symName)) {
					// The redefined property is forced to system-owned 1 and hidden 0. This
					// happens only when both elements exist; otherwise it is left unchanged.
					Element issysowned = WcmXMLUtil.getChildElement(prop, "issysowned");
					Element ishidden = WcmXMLUtil.getChildElement(prop, "ishidden");
					if (issysowned != null && ishidden != null) {
						WcmXMLUtil.removeAllChildren(issysowned);
						WcmXMLUtil.setElementText(issysowned, "1");
						WcmXMLUtil.removeAllChildren(ishidden);
						WcmXMLUtil.setElementText(ishidden, "0");
					}
				}

				// add prop desc to a list
				propDescNodes.add(prop);

				// add prop desc to a map keyed by the symbolic name of the
				// corresponding property
				m.put(symName, prop);
			}

			// Get the number of top level props
			int size1 = organizedPropDescs.length;
			
			// Make a list in the desired order that contains all the top level prop desc nodes
			for (int i = 0; i < size1; i++) {
				String symName = organizedPropDescs[i];
				// If a name occurs twice in the organized list, the same element is added twice.
				// appendChild then moves it, so it ends up where its last occurrence puts it.
				// Names with no matching propdesc are skipped.
				Element prop = (Element) m.get(symName);
				if (prop != null) {
					topPropDescs.add(prop);
				}
			}

			// remove all the prop desc nodes from the DOM tree. Also, create a list of "remaining" props
            // that should go at the bottom of the list (i.e. those not in topPropNames).
			int size2 = propDescNodes.size();
			for (int i = 0; i < size2; i++) {
				Element prop = (Element) propDescNodes.get(i);
				String symName = WcmXMLUtil.getChildElementText(prop,"symname");
				if (!topPropNames.contains(symName)){
					bottomPropDescs.add(prop);
				}
				// Every propdesc found by the descendant search must be a direct child of
				// propdescs, or removeChild throws. Removal waits until after the first loop
				// because the NodeList from getElementsByTagName is live, and removing while
				// indexing it would skip entries.
				propDescs.removeChild(prop);
			}

			// insert all the top level props first
			int size3 = topPropDescs.size();
			for (int i = 0; i < size3; i++) {
				Element prop = (Element) topPropDescs.get(i);
				propDescs.appendChild(prop);
			}

			// Get the symbolic name prop nodes of FormPolicy and
			// ITXFormTemplate.
			WcmDocumentImpl xmlPropDescs = new WcmDocumentImpl(domPropDescs);
			// At this point only the top entries are attached to propdescs; the remaining ones
			// were detached above and are appended last. So this search covers the top entries
			// alone, and a created entry goes in after them and before the remainder.
			Element propFormPolicy = xmlPropDescs
					.getElement("//wcm:propdescs/wcm:propdesc[wcm:symname='"
							+ "FormPolicy"
							+ "']");
			// Create a propdesc node for FormPolicy if node doesn't exist in
			// the property descriptions. Then assign FormPolicy symbolic names.
			if (propFormPolicy == null && !m.containsKey("FormPolicy")) {
				propFormPolicy = xmlPropDescs.createChildElement(propDescs, "propdesc");
				xmlPropDescs.createChildElement(propFormPolicy, "symname",
						"FormPolicy");
				xmlPropDescs.createChildElement(propFormPolicy, "ishidden", "0");
				xmlPropDescs.createChildElement(propFormPolicy, "issysowned", "1");
				xmlPropDescs.createChildElement(propFormPolicy, "issysgen", "1");
				xmlPropDescs.createChildElement(propFormPolicy, "datatype", "0");
				xmlPropDescs.createChildElement(propFormPolicy, "name", wsFormPolicy
								.toString(locale));
			}

			// Get the ITX template symbolic name node or create one if it doesn't exist
			Element propFormTemplate = xmlPropDescs
					.getElement("//wcm:propdescs/wcm:propdesc[wcm:symname='"
							+ "ITXFormTemplate"
							+ "']");
			if (propFormTemplate == null && !m.containsKey("ITXFormTemplate")) {
				propFormTemplate = xmlPropDescs.createChildElement(propDescs, "propdesc");
				xmlPropDescs.createChildElement(propFormTemplate,
						"symname",
						"ITXFormTemplate");
				xmlPropDescs.createChildElement(propFormTemplate, "ishidden", "0");
				xmlPropDescs.createChildElement(propFormTemplate, "issysowned", "1");
				xmlPropDescs.createChildElement(propFormTemplate, "issysgen", "1");
				xmlPropDescs.createChildElement(propFormTemplate, "datatype", "0");
				xmlPropDescs.createChildElement(propFormTemplate, "name",
								wsFormTemplate.toString(locale));
			}
			
			// insert the remaining at the end
			int size4 = bottomPropDescs.size();
			for (int i = 0; i < size4; i++) {
				Element prop = (Element) bottomPropDescs.get(i);
				WcmXMLUtil.getChildElementText(prop, "symname");
				propDescs.appendChild(prop);
			}			
			
		}
	}

	public void onSubmit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String prefObjectStoreName = (String) getModuleProperty("prefObjectStoreName");
		String objType = getObjectTypeString(aState.objectType);
		Document filteredPropsXml = getFilteredPropertiesXML();
		Document propDescsXML = getPropDescsXML(nType);
		boolean changed = false;
		// RM records are updated in place, and the util reports whether anything changed. Other
		// types get back a new filter document: a non-null result is stored in the data store and
		// as the module's filter, and it counts as a change.
		if (nType == RM_RECORD_TYPE) {
			if (propDescsXML != null) { // Do not call update if
										// propDescsXML is null.
				changed = propertiesUtil.updateProps(prefObjectStoreName,
						objType, locale, filteredPropsXml, propDescsXML,
						request);
			}
		} else {
			Document newXml = null;
			newXml = SystemPropertiesFilterUtil.updateProps(prefObjectStoreName,
					objType, filteredPropsXml, propDescsXML, request);
			if (newXml != null) {
				controller.getDataStore().setValue("organizedPropertiesXml",
						newXml, false);
				setFilteredPropertiesXML(newXml);
				changed = true;
			}
		}

		// The flag is only ever set here, never cleared.
		if (changed) {
			setModuleProperty("isChanged", Boolean.TRUE);
			adp.setModuleProperty("isChanged", Boolean.TRUE);
		}
	}

	/**
	 * get property description nodes for the current object type
	 * 
	 * @param type
	 * @throws Exception
	 */
	protected Document getPropDescsXML(int type) throws Exception {
		String objType = getObjectTypeString(aState.objectType);

		// set current object type
		controller.getDataStore().setValue("objecttype", objType);

		// access saved property descriptions
		Document propDescXML = (Document) controller.getDataStore()
				.getValue(
						PropertiesFilterInfoPage.PROPERTY_DESCRIPTIONS_KEY + objType);
		// if there are no saved property descriptions, then access server
		if (propDescXML == null) {
			try {
				// Only these four type codes load anything. For any other type, null is returned
				// and nothing is cached.
				switch (type) {
				case RM_RECORD_TYPE:
				case DOCUMENT_TYPE:
				case FOLDER_TYPE:
				case CUSTOM_OBJECT_TYPE: {
					Document tempPropDescXML = adp.getClassProperties(aState.objectStoreName,
							aState.classID, false);
					// use clone node so the public document should not be changed
					propDescXML = (Document) tempPropDescXML.cloneNode(true);
					controller.getDataStore().setValue(
							PROPERTY_DESCRIPTIONS_KEY + objType, propDescXML);
				}
					break;
				}
			} catch (BadReferenceException e) {
				throw new WcmException(locale,
						"server.PropertiesFilterInfoPage.BadReferenceException",
						"Could not access properties");
			}
		}

		return propDescXML;
	}

	/**
	 * 
	 * @return
	 * @throws Exception
	 */
	protected Document getFilteredPropertiesXML() throws Exception {
		return (Document) getModuleProperty(PROPERTIES_FILTERED_KEY);
	}

	/**
	 * set filtered property values
	 * 
	 * @param xml
	 * @throws Exception
	 */
	public void setFilteredPropertiesXML(Document xml) throws Exception {
		setModuleProperty(PROPERTIES_FILTERED_KEY, xml);
	}

	/**
	 * set preferred objectStoreName
	 * 
	 * @param prefObjectStoreName
	 * @throws Exception
	 */
	public void setPrefObjectStoreName(String prefObjectStoreName)
			throws Exception {
		setModuleProperty("prefObjectStoreName", prefObjectStoreName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#panelSave
	 * (javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		onSubmit(request, response);

		// get property descriptions
		Document propDescs = getPropDescsXML(nType);
		// After a submit, both name lists are rebuilt from the updated filter, so the next start
		// page or wizard sees the saved state.
		if (propDescs != null) {
			String[] temp = null;
			String objType = getObjectTypeString(aState.objectType);

			String objStore = aState.objectStoreName;
			if (nType == RM_RECORD_TYPE) {
				temp = PropertiesFilterUtil
						.getPropDescsList(getFilteredPropertiesXML(), objStore,
								objType, locale);
				controller.getDataStore().setValue("organizePropertiesList",
						temp, false);
			} else {
				temp = SystemPropertiesFilterUtil
						.getPropDescsList(getFilteredPropertiesXML(), objStore,
								objType);
				controller.getDataStore().setValue("organizeSymbolicNamesList",
						temp, false);
			}
		}
	}

	private String getObjectTypeString(int objType) {
	    // -9999 is the component relationship type, which gets its own string here. All other
	    // codes go through WcmParameter.
	    if ( objType == CompoundDocumentConstants.TYPE_COMPONENT_RELATIONSHIP ) {
	        return "componentrelationship";
	    }
		return WcmParameter.getObjectTypeString(aState.objectType);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#panelFinish
	 * (javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		onSubmit(request, response);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#panelValidate
	 * ()
	 */
	public boolean panelValidate() throws Exception {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#pageValidate
	 * ()
	 */
	public boolean pageValidate() throws Exception {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#isModified
	 * ()
	 */
	public boolean isModified() throws Exception {
		Boolean isChanged = (Boolean) adp.getModuleProperty("isChanged");
		if (isChanged != null && isChanged.booleanValue()) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#
	 * isApplyButtonRequired()
	 */
	public boolean isApplyButtonRequired() throws Exception {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#getValidationErrors
	 * ()
	 */
	public Iterator getValidationErrors() {
		return null;
	}

	/**
	 * Set the form name string
	 * 
	 * @param formName
	 *            - set the form name string
	 */
	public void setFormName(String formName) {
		this.formName = formName;
	}

	/**
	 * @return the form name string
	 */
	public String getFormName() {
		return this.formName;
	}
}
