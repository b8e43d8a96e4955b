/*
 * Lets a user build an ordered list of repository objects and hands it back to the calling client
 * window as encoded XML, together with an object store name. The list is a DOM document with a
 * response/objectset root; it is kept as a module property, so initialize reuses it instead of
 * rebuilding it from the page parameters. onStartPage builds the select-page URL from the page
 * parameters and wires the Up, Down, Remove, Replace and Submit event URLs into the list view.
 * Submit and Replace open a popup that later calls SelectObject or SelectReplacementObject; these
 * import the chosen object into the document and redirect to a close-window page. Accept returns
 * the result and Cancel reports cancellation.
 */
package com.fentanix.wcm.apps.server.ui.operation.select;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.SelectedObjectsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lets the user select several objects and provides an XML of the selected
 * objects to the calling application.
 */
public class MultiSelectOperation extends WcmWorkplaceLayoutModule {

	/**
	 * Static labels are shared by every instance; the accept and cancel texts go to the links bar
	 * in onStartPage, and the remove, replace, up and down texts go to the list view.
	 */
	private static final WcmString wsAccept = new WcmString(
			"server.MultiSelectOperation.accept", "{0}Accept{1}");
	private static final WcmString wsCancel = new WcmString(
			"server.MultiSelectOperation.exitText", "{0}Cancel{1}");

	/**
	 * Unlike the static labels, these instance labels can be replaced per module through setLabel,
	 * setSelectLinkLabel and setClearLinkLabel.
	 */
	private WcmString wsSelectedObject = new WcmString(
			"server.MultiSelectOperation.selectedObject", "Selected Object:");
	private WcmString wsSelectObject = new WcmString(
			"server.MultiSelectOperation.selectObject", "Select Object");
	private WcmString wsClearObject = new WcmString(
			"server.MultiSelectOperation.clearObject", "Clear Object");
	private static final WcmString wsRemove = new WcmString(
			"server.MultiSelectOperation.remove", "Remove");
	private static final WcmString wsReplace = new WcmString(
			"server.MultiSelectOperation.replace", "Replace");
	private static final WcmString wsUp = new WcmString(
			"server.MultiSelectOperation.up", "Move Up");
	private static final WcmString wsDown = new WcmString(
			"server.MultiSelectOperation.down", "Move Down");
	protected static final WcmString wsTitle = new WcmString(
			"server.MultiSelectOperation.title", "Multi Select");

	protected static final WcmString wsVersionInfo = new WcmString(
			"server.MultiSelectOperation.versionInfo", "(Version {0}.{1})");
	protected WcmString wsNotSelected = new WcmString(
			"server.MultiSelectOperation.noneSelected", "[none selected]");

	/**
	 * Page parameter read in initialize to seed the list, and also the key under which onAccept
	 * returns the encoded list XML.
	 */
	public static final String PARAM_SELECTED_OBJECTS = "selectedObjects";
	/**
	 * Page parameter passed through unchanged to the list view as a stylesheet parameter of the
	 * same name.
	 */
	public static final String ALTERNATE_NAME_PROPERTY = "alternateNameProperty";
	/**
	 * Looked up in initialize; used to resolve the "current" and "release" pseudo ids and to load
	 * folder properties.
	 */
	protected WcmAuthoringDataProvider adp;
	/**
	 * Shared authoring state; both select handlers overwrite its fields with the popup's choice,
	 * and onAccept, getIconUrl and getMimeType read them back.
	 */
	protected WcmAuthoringState authorState;
	protected WcmTextLinksBar textLinksBarModule = new WcmTextLinksBar();
	protected WcmController controller;
	/**
	 * Rebuilt on every onStartPage from the page parameters; onSubmit and onReplace rebuild their
	 * own copy from a request parameter instead.
	 */
	protected WcmURLBuilder selectUrl, infoUrl;
	protected boolean showClearButton;
	protected String eventTargetName;
	/**
	 * Data store key whose value the select handlers parse as an XML list of candidate objects; it
	 * is kept as the module property "key".
	 */
	protected String objectsListKey;
	protected String refreshUrl;
	protected String selectPageUrl;
	protected SelectedObjectsListView itemsListView;
	/**
	 * Working list of selected objects that every event handler edits in place and the list view
	 * renders.
	 */
	protected Document domTempSelectedObjects;
	private Map pageParams;
	/**
	 * Required page parameter: onStartPage throws when it is absent.
	 */
	public static final String PARAM_OBJECT_STORE_NAME = "objectStoreName";

	protected Locale locale;

	public void initialize() throws Exception {
		controller = getController();
		locale = controller.getClientLocale();
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authorState = WcmAuthoringState.getInstance(adp);
		// The list view is registered as a child under the name SelectedCategories, and the links
		// bar under its own field name.
		itemsListView = new SelectedObjectsListView(
				2, "classificationCheckbox");
		addChild(itemsListView, "SelectedCategories");
		addChild(textLinksBarModule, "textLinksBarModule");

		// Get the page parameters to initialize this module
		pageParams = controller.getPageParameters();

		// Set the Operation Title from Page parameter.
		String value = (String) pageParams.get("path");
		// A path page parameter is decoded and used as the title; otherwise the localized default
		// title is used.
		if (value != null) {
			setOperationTitle(WcmEncodingUtil.decodeLabel(value));
		} else {
			setOperationTitle(wsTitle.toString(locale));
		}

		// The operation mode and the removed tree module apply to this layout before super.initialize runs.
		setMode(OPERATION_MODE);
		setRemoveTreeModule(true);

		// Preset the document with selected Objects
		domTempSelectedObjects = (Document) getModuleProperty("domTempSelectedObjects");
		// Runs only while no document is stored yet, so a later initialize keeps the user's edits
		// instead of reparsing the page parameter.
		if (domTempSelectedObjects == null) {

			value = (String) pageParams.get(PARAM_SELECTED_OBJECTS);

			if (value == null) {
				// Empty seed with the same response/objectset shape that the XPath lookups in the
				// event handlers navigate, starting with a count of 0.
				domTempSelectedObjects = WcmXMLUtil
						.getDocumentFromString("<?xml version='1.0'?>"
								+ "\n<response xmlns='"
								+ "http://fentanix.com/namespaces/wcm/apps/1.0"
								+ "'>\n<objectset><count>0</count></objectset>\n</response>\n");
			} else {
				// decodeLabel is the counterpart of the encodeLabel call in onAccept, so a list
				// returned by this operation can be passed back in to preset it.
				domTempSelectedObjects = WcmXMLUtil
						.getDocumentFromString(WcmEncodingUtil
								.decodeLabel(value));
			}
			setModuleProperty("domTempSelectedObjects",
					domTempSelectedObjects);
		}
		// The module's own setup, including mode, tree removal and the stored document, is in
		// place before the superclass initializes.
		super.initialize();
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The select page URL carries the window id, so the popup can be tied to this window.
		selectUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller
				.getWindowId(), getBasePath()
				+ "/operations/WcmSelectObject.jsp"));

		
		// for now just pass most parameters as are
		String value = (String) pageParams.get("path");
		// Unlike initialize, which turns the decoded path into the title, this forwards the raw
		// value, or falls back to the localized title text.
		if (value != null) {
			selectUrl.addParameter("path", value);
		}
		else{
			selectUrl.addParameter("path", wsTitle.toString(locale));
		}
		value = (String) pageParams.get("selectMode");
		if (value != null) {
			selectUrl.addParameter("selectMode", value);
		}
		value = (String) pageParams.get("showSelectCurrent");
		if (value != null) {
			selectUrl.addParameter("showSelectCurrent", value);
		}
		value = (String) pageParams.get("showSelectReleased");
		if (value != null) {
			selectUrl.addParameter("showSelectReleased", value);
		}
		
		value = (String) pageParams.get("showSelectFromVersions");
		if (value != null) {
			selectUrl.addParameter("showSelectFromVersions", value);
		}
		
		value = (String) pageParams.get("showReleasedOnly");
		if (value != null) {
			selectUrl.addParameter("showReleasedOnly", value);
		}

		// Multi-valued parameters are read as an array and added once per value, so the select
		// page sees them as repeated parameters.
		String[] values = controller.getPageParameters("mimeTypes");
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				selectUrl.addParameter("mimeTypes", values[i]);
			}
		}

		value = (String) pageParams.get("class");
		if (value != null) {
			selectUrl.addParameter("class", value);
		}
		value = (String) pageParams.get("hideMySearchFilterClass");
		if (value != null) {
			selectUrl.addParameter("hideMySearchFilterClass", value);
		}
		
		value = (String) pageParams.get("includeSubClass");
		if (value != null) {
			selectUrl.addParameter("includeSubClass", value);
		}

		values = controller.getPageParameters("containerTypes");
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				selectUrl.addParameter("containerTypes", values[i]);
			}
		}

		value = (String) pageParams.get("forceHideCustomObjects");
		if (value != null) {
			selectUrl.addParameter("forceHideCustomObjects", value);
		}
		
		// The map may hold hiddenTab as a single String or as a String array; both are forwarded,
		// and any other type is ignored.
		Object param = pageParams.get("hiddenTab");
		if(param != null) {
		    if (param instanceof String) {
		        selectUrl.addParameter("hiddenTab",(String) param);
		    }
		    else if (param instanceof String[]) {
	            values = (String[])param;
	            for (int i = 0; i < values.length; i++) {
	                selectUrl.addParameter("hiddenTab", values[i]);
	            }
		    }
		}
		// The search tab is always hidden as well, in addition to any tabs the caller asked to
		// hide.
		selectUrl.addParameter("hiddenTab","search");

		value = (String) pageParams.get("pathName");

		if (value != null) {
			selectUrl.addParameter("pathName", value);
		}
		value = (String) pageParams.get("folderId");
		if (value != null) {
			selectUrl.addParameter("folderId", value);
		}
		value = (String) pageParams.get("folderName");
		if (value != null) {
			selectUrl.addParameter("folderName", value);
		}
		String sObjectStoreName = (String) pageParams
				.get(PARAM_OBJECT_STORE_NAME);
		// Without an object store the page cannot be built, so a WcmException aborts it.
		if (sObjectStoreName != null) {
			selectUrl.addParameter(PARAM_OBJECT_STORE_NAME, sObjectStoreName);

			// The key is created once per module from the current time in milliseconds, e.g. 12345
			// gives "_objectsListKey12345"; later pages reuse the stored value, so the select page
			// and the select handlers agree on it.
			if (getModuleProperty("key") == null) {
				objectsListKey = "_objectsListKey"
						+ System.currentTimeMillis();
				selectUrl.addParameter("objectsListKey", objectsListKey);
				setModuleProperty("key", objectsListKey);
			} else {
				selectUrl.addParameter("objectsListKey",
						(String) getModuleProperty("key"));
			}
		} else {
			throw new WcmException(locale,
					"server.MutliSelectOperation.objectStoreSelection",
					"Must Select an Obejct Store");
		}

		// onUp, onDown and onRemove find the object to act on through an id request parameter on
		// these event URLs.
		WcmURLBuilder upUrl = new WcmURLBuilder(WcmUi
				.encodeWindowId(getController().getWindowId(),
						getEventUrl("Up")));
		itemsListView.setUpUrl(wsUp.toString(locale), upUrl.toString());

		WcmURLBuilder downUrl = new WcmURLBuilder(WcmUi
				.encodeWindowId(getController().getWindowId(),
						getEventUrl("Down")));
		itemsListView.setDownUrl(wsDown.toString(locale), downUrl.toString());

		itemsListView.setFormName(getFormName());

		WcmURLBuilder removeUrl = new WcmURLBuilder(WcmUi
				.encodeWindowId(getController().getWindowId(),
						getEventUrl("Remove")));
		itemsListView.setRemoveUrl(wsRemove.toString(locale), removeUrl
				.toString());

		WcmURLBuilder replaceUrl = new WcmURLBuilder(WcmUi
				.encodeWindowId(getController().getWindowId(),
						getEventUrl("Replace")));
		// The encoded select URL travels on the Replace and Submit URLs, so onReplace and onSubmit
		// can rebuild it from the request without the page parameters.
		replaceUrl.addParameter("selectUrl", WcmEncodingUtil
				.encodeURL(selectUrl.toString()));

		itemsListView.setReplaceUrl(wsReplace.toString(locale), replaceUrl
				.toString());

		// The list view renders the working document directly, so edits made by the event handlers
		// show on the next render.
		itemsListView.setXML(domTempSelectedObjects);

		value = (String) pageParams.get(ALTERNATE_NAME_PROPERTY);
		if (value != null) {
			// Set the Style sheet parameter for alternateNameProperty
			itemsListView.setXSLParameter(ALTERNATE_NAME_PROPERTY, value);
		}

		WcmURLBuilder submitUrl = new WcmURLBuilder(WcmUi
				.encodeWindowId(getController().getWindowId(),
						getEventUrl("Submit")));
		submitUrl.addParameter("selectUrl", WcmEncodingUtil
				.encodeURL(selectUrl.toString()));
		itemsListView.setSelectURL(submitUrl.toString());

		// Initialize Selected Categories Table and Links
		String acceptEventURL = getEventUrl(getName(),
				"Accept", null);
		textLinksBarModule.addItem(wsAccept, acceptEventURL);

		String cancelEventURL = getEventUrl(getName(),
				"Cancel", null);
		textLinksBarModule.addItem(wsCancel, cancelEventURL);

	}

	/**
	 * The event handler for select. When the button is pressed, this method
	 * opens the select object popup.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param rewponse
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onSubmit(HttpServletRequest request,
			HttpServletResponse rewponse) throws Exception {

		// The select URL comes from the request parameter set in onStartPage; selectEventTarget,
		// selectUrl and selectEventName tell the popup to call this module's SelectObject event.
		// The popup opens 800 by 600 via POST.
		WcmURLBuilder selectUrl = new WcmURLBuilder(request
				.getParameter("selectUrl"));
		selectUrl.addParameter("selectEventTarget", getName());

		WcmURLBuilder moduleUrl = new WcmURLBuilder(WcmUi.encodeWindowId(
				getController().getWindowId(), getBaseUrl()));
		selectUrl.addParameter("selectUrl", moduleUrl.toString());
		selectUrl.addParameter("selectEventName", "SelectObject");
		selectUrl.addParameter("windowIdMode",
				"CREATE_POPUP");

		controller.openPopupViaPOST(selectUrl.toString(), selectUrl
				.getParameters(), "Select_Object", 800, 600, true);

	}

	public void onCancel(HttpServletRequest request,
			HttpServletResponse rewponse) throws Exception {
		// Outside a client window nothing is sent.
		if (IntegrationUtil.isClientWindow(controller)) {
			IntegrationUtil.sendCancelledResponse(controller);
		}

	}

	public void onAccept(HttpServletRequest request,
			HttpServletResponse rewponse) throws Exception {

		// returns the object store name and the selected objects XML
		if (IntegrationUtil.isClientWindow(controller)) {

			// The object store name comes from authorState, which the select handlers overwrite
			// with the store of each object chosen.
			Map parameters = new HashMap();
			parameters.put(PARAM_OBJECT_STORE_NAME, authorState.objectStoreName);

			// encode it.
			parameters.put(PARAM_SELECTED_OBJECTS, WcmEncodingUtil
					.encodeLabel(WcmXMLUtil
							.saveToString(domTempSelectedObjects)));

			ResponseCall responseCall = IntegrationUtil.createResponseCall(
					controller, parameters);

			IntegrationUtil.sendResponse(controller, responseCall);
		}
	}

	public void render(Writer w) throws Exception {

		// The list and links bar are placed in the center region, and the browse, search and
		// favorites tree nodes are hidden before the layout renders.
		layout.addModule("center", itemsListView);
		layout.addModule("center", textLinksBarModule);

		treeModule.hideNode("browse");
		treeModule.hideNode("search");
		treeModule.hideNode("favorites");

		super.render(w);
	}

	/**
	 * The event handler for Move Up. When the button is pressed, this method
	 * is called.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param rewponse
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onUp(HttpServletRequest request, HttpServletResponse rewponse)
			throws Exception {

		String ID = request.getParameter("id");

		WcmDocumentImpl objectList = WcmDocumentImpl
				.getDocumentImpl(domTempSelectedObjects);
		// The object is found by its wcm:id child; xpathLiteral quotes the id so quotes inside it
		// cannot break the expression.
		Element objectSet = objectList.getElement("/wcm:response/wcm:objectset");
		Element object = objectList
				.getElement("/wcm:response/wcm:objectset/*[wcm:id="
						+ xpathLiteral(ID) + "]");

		// The immediately preceding sibling node is used; when there is none, the order stays
		// unchanged.
		Node prevObject = object.getPreviousSibling();

		if (prevObject != null) {
			// A deep copy goes in before the previous sibling and the original is then removed,
			// e.g. A,B,C moving C gives A,C',B,C and then A,C',B.
			Node clonedObject = objectList.getThis().importNode(object, true);
			objectSet.insertBefore(clonedObject, prevObject);
			objectSet.removeChild(object);
		}

	}

	/**
	 * The event handler for Move Down. When the button is pressed, this method
	 * is called.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param rewponse
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onDown(HttpServletRequest request, HttpServletResponse rewponse)
			throws Exception {

		String ID = request.getParameter("id");
		WcmDocumentImpl objectList = WcmDocumentImpl
				.getDocumentImpl(domTempSelectedObjects);
		Element objectSet = objectList.getElement("/wcm:response/wcm:objectset");

		Element object = objectList
				.getElement("/wcm:response/wcm:objectset/*[wcm:id="
						+ xpathLiteral(ID) + "]");

		// Two siblings ahead are needed, because insertBefore places the copy in front of its
		// reference node.
		Node nextObject = object.getNextSibling();
		Node nextnextObject = null;
		if (nextObject != null) {
			nextnextObject = object.getNextSibling().getNextSibling();
		}

		// E.g. A,B,C moving A: the copy goes before C, giving A,B,A',C, and removing the original
		// gives B,A',C.
		if (nextnextObject != null) {
			Node clonedObject = objectList.getThis().importNode(object, true);
			objectSet.insertBefore(clonedObject, nextnextObject);
			objectSet.removeChild(object);
		} else {
			// With a next sibling but none after it, the copy is appended, e.g. A,B,C moving B
			// gives A,C,B'; the last element has no next sibling and stays put.
			if (nextObject != null) {
				Node clonedObject = objectList.getThis().importNode(object,
						true);
				objectSet.appendChild(clonedObject);
				objectSet.removeChild(object);
			}
		}

	}

	/**
	 * The event handler for Replace. When the button is pressed, this method is
	 * called.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param rewponse
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onReplace(HttpServletRequest request,
			HttpServletResponse rewponse) throws Exception {

		// The id of the entry to replace rides on the module URL as replacementId, so the popup's
		// callback to SelectReplacementObject can find it.
		String ID = request.getParameter("id");

		WcmURLBuilder selectUrl = new WcmURLBuilder(request
				.getParameter("selectUrl"));
		selectUrl.addParameter("selectEventTarget", getName());

		WcmURLBuilder moduleUrl = new WcmURLBuilder(WcmUi.encodeWindowId(
				getController().getWindowId(), getBaseUrl()));

		moduleUrl.addParameter("replacementId", ID);
		selectUrl.addParameter("selectUrl", moduleUrl.toString());
		selectUrl.addParameter("selectEventName",
				"SelectReplacementObject");
		selectUrl.addParameter("windowIdMode",
				"CREATE_POPUP");

		controller.openPopupViaPOST(selectUrl.toString(), selectUrl
				.getParameters(), "Select_Object", 800, 600, true);

	}

	public void onSelectReplacementObject(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// find this object in the passed in list
		authorState.objectStoreName = WcmEncodingUtil.decodeLabel(request
				.getParameter("objectStoreName"));

		authorState.objectID = request.getParameter("id");

		authorState.verSerID = request.getParameter("vsId");
		authorState.objectType = WcmParameter.getObjectTypeInt(request
				.getParameter("objectType"));
		authorState.selectedLabel = WcmEncodingUtil.decodeLabel(request
				.getParameter("label"));
		authorState.objectLabel = authorState.selectedLabel;
		authorState.mimeType = request.getParameter("mimeType");
		if (authorState.mimeType == null) {
			authorState.mimeType = "";
		}

		// The pseudo ids "current" and "release" are resolved through the version series id to the
		// current version or the current major version document id.
		if (authorState.objectID.equals("current")) {
			authorState.objectID = adp.getCurrentVersionDocID(
					authorState.objectStoreName, authorState.verSerID);
		} else if (authorState.objectID.equals("release")) {
			authorState.objectID = adp.getCurrentMajorVersionDocID(
					authorState.objectStoreName, authorState.verSerID);
		}
		// Version fields are parsed only when present; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		String majorVersion = request.getParameter("majorVersion");
		if (majorVersion != null) {
			authorState.majorVersion = Integer.parseInt(majorVersion);
		}
		String minorVersion = request.getParameter("minorVersion");
		if (minorVersion != null) {
			authorState.minorVersion = Integer.parseInt(minorVersion);
		}
		String versionStatus = request.getParameter("versionStatus");
		if (versionStatus != null) {
			authorState.versionStatus = Integer.parseInt(versionStatus);
		}

		String ID = request.getParameter("replacementId");
		// Any object type other than folder, compared ignoring case, is looked up in the XML
		// string stored in the data store under the module's key.
		if (request.getParameter("objectType").compareToIgnoreCase("folder") != 0) {

			objectsListKey = (String) getModuleProperty("key");

			String objectsSelectionString = (String) controller.getDataStore()
					.getValue(objectsListKey);
			Document objectsSelectionList = WcmXMLUtil
					.getDocumentFromString(objectsSelectionString);

			WcmDocumentImpl selectionList = WcmDocumentImpl
					.getDocumentImpl(objectsSelectionList);
			Element object = selectionList
					.getElement("/wcm:response/wcm:objectset/*[wcm:id="
							+ xpathLiteral(authorState.objectID) + "]");

			WcmDocumentImpl objectList = WcmDocumentImpl
					.getDocumentImpl(domTempSelectedObjects);
			Element objectSet = objectList
					.getElement("/wcm:response/wcm:objectset");

			// When the chosen id is not in that stored list, the working list stays unchanged.
			if (object != null) {
				// replace the old object with the selected one
				Element oldObject = objectList
						.getElement("/wcm:response/wcm:objectset/*[wcm:id="
								+ xpathLiteral(ID) + "]");
				Node clonedObject = objectList.getThis()
						.importNode(object, true);
				// replaceChild keeps the replaced entry's position in the list.
				objectSet.replaceChild(clonedObject, oldObject);
			}

		} else {
			WcmDocumentImpl objectList = WcmDocumentImpl
					.getDocumentImpl(domTempSelectedObjects);
			Element objectSet = objectList
					.getElement("/wcm:response/wcm:objectset");

			// Folders are loaded through the data provider, and the folder element of the returned
			// property set is used.
			Document properties = adp.getProperties(
					authorState.objectStoreName, authorState.objectID,
					authorState.objectType, null, false);
			WcmXMLProperties XMLProperties = WcmXMLProperties
					.getXMLProperties(properties);
			Element object = XMLProperties
					.getElement("/wcm:response/wcm:objectset/wcm:folder");
			if (object != null) {
				// replace the old object with the selected folder
				Element oldObject = objectList
						.getElement("/wcm:response/wcm:objectset/*[wcm:id="
								+ xpathLiteral(ID) + "]");
				Node clonedObject = objectList.getThis()
						.importNode(object, true);
				objectSet.replaceChild(clonedObject, oldObject);
			}

		}

			
		// The response redirects to a close-window page; its refreshUrl sends the SelectObject
		// event to the module named by the eventTarget module property.
		WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(
				getController().getWindowId(), getBasePath()
						+ "/WcmCloseWindow.jsp"));

		String refreshUrl = getBaseUrl() + "?"
				+ "eventTarget" + "="
				+ getModuleProperty("eventTarget") + "&"
				+ "eventName" + "=" + "SelectObject";

		String windowId = controller.getWindowId();
		// The window id is added only outside the main window, so the refresh reaches the same
		// popup or client window.
		if (!windowId.equals("mainWindow")) {
			refreshUrl = refreshUrl + "&" + "windowId" + "="
					+ windowId;
		}

		url.addParameter("refreshUrl", WcmEncodingUtil
				.encodeURL(refreshUrl));

		response.sendRedirect(url.toString());

	}

	/**
	 * The event handler for Remove. When the button is pressed, this method is
	 * called.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param response
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onRemove(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// remove the item from the list
		String ID = request.getParameter("id");

		// Looks up the set and then the entry by its id, quoted through xpathLiteral, and removes
		// it from the working list.
		WcmDocumentImpl objectList = WcmDocumentImpl
				.getDocumentImpl(domTempSelectedObjects);

		Element objectSet = objectList
				.getElement("/wcm:response/wcm:objectset");
		Element object = objectList
				.getElement("/wcm:response/wcm:objectset/*[wcm:id="
						+ xpathLiteral(ID) + "]");

		objectSet.removeChild(object);
	}

	/**
	 * The event handler for Selected Objects. When the button is pressed, this
	 * method is called.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param response
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onSelectObject(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Fills authorState from the popup's request parameters; objectStoreName and label arrive
		// encoded, and a missing mimeType becomes an empty string.
		authorState.objectStoreName = WcmEncodingUtil.decodeLabel(request
				.getParameter("objectStoreName"));

		authorState.objectID = request.getParameter("id");

		authorState.verSerID = request.getParameter("vsId");
		authorState.objectType = WcmParameter.getObjectTypeInt(request
				.getParameter("objectType"));
		authorState.selectedLabel = WcmEncodingUtil.decodeLabel(request
				.getParameter("label"));
		authorState.objectLabel = authorState.selectedLabel;
		authorState.mimeType = request.getParameter("mimeType");
		if (authorState.mimeType == null) {
			authorState.mimeType = "";
		}

		if (authorState.objectID.equals("current")) {
			authorState.objectID = adp.getCurrentVersionDocID(
					authorState.objectStoreName, authorState.verSerID);
		} else if (authorState.objectID.equals("release")) {
			authorState.objectID = adp.getCurrentMajorVersionDocID(
					authorState.objectStoreName, authorState.verSerID);
		}
		String majorVersion = request.getParameter("majorVersion");
		if (majorVersion != null) {
			authorState.majorVersion = Integer.parseInt(majorVersion);
		}
		String minorVersion = request.getParameter("minorVersion");
		if (minorVersion != null) {
			authorState.minorVersion = Integer.parseInt(minorVersion);
		}
		String versionStatus = request.getParameter("versionStatus");
		if (versionStatus != null) {
			authorState.versionStatus = Integer.parseInt(versionStatus);
		}

		

		// Non-folder objects are copied from the stored candidate list under the key; folders are
		// built from the data provider's properties.
		if (request.getParameter("objectType").compareToIgnoreCase("folder") != 0) {

			objectsListKey = (String) getModuleProperty("key");

			String objectsSelectionString = (String) controller.getDataStore()
					.getValue(objectsListKey);
			Document objectsSelectionList = WcmXMLUtil
					.getDocumentFromString(objectsSelectionString);

			WcmDocumentImpl selectionList = WcmDocumentImpl
					.getDocumentImpl(objectsSelectionList);
			Element object = selectionList
					.getElement("/wcm:response/wcm:objectset/*[wcm:id="
							+ xpathLiteral(authorState.objectID) + "]");

			WcmDocumentImpl objectList = WcmDocumentImpl
					.getDocumentImpl(domTempSelectedObjects);
			Element objectSet = objectList
					.getElement("/wcm:response/wcm:objectset");

			// Found objects are appended, so repeated selections build the list in selection
			// order; an id missing from the candidate list adds nothing.
			if (object != null) {
			
				// now append it to the list
				Node clonedObject = objectList.getThis()
						.importNode(object, true);
				objectSet.appendChild(clonedObject);
			}

		} else {
			WcmDocumentImpl objectList = WcmDocumentImpl
					.getDocumentImpl(domTempSelectedObjects);
			Element objectSet = objectList
					.getElement("/wcm:response/wcm:objectset");

			Document properties = adp.getProperties(
					authorState.objectStoreName, authorState.objectID,
					authorState.objectType, null, false);
			WcmXMLProperties XMLProperties = WcmXMLProperties
					.getXMLProperties(properties);
			Element object = XMLProperties
					.getElement("/wcm:response/wcm:objectset/wcm:folder");
			if (object != null) {
				Node clonedObject = objectList.getThis()
						.importNode(object, true);
				objectSet.appendChild(clonedObject);
			}

		}

		// Same close-and-refresh redirect as onSelectReplacementObject.
		WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(
				getController().getWindowId(), getBasePath()
						+ "/WcmCloseWindow.jsp"));

		String refreshUrl = getBaseUrl() + "?"
				+ "eventTarget" + "="
				+ getModuleProperty("eventTarget") + "&"
				+ "eventName" + "=" + "SelectObject";

		String windowId = controller.getWindowId();
		if (!windowId.equals("mainWindow")) {
			refreshUrl = refreshUrl + "&" + "windowId" + "="
					+ windowId;
		}

		url
				.addParameter("refreshUrl", WcmEncodingUtil
						.encodeURL(refreshUrl));

		response.sendRedirect(url.toString());

	}

	/**
	 * The event handler for sets the selected object. When the button is
	 * pressed, this method is called.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param response
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onSetObject(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Handles SetObject exactly like SelectObject.
		onSelectObject(request, response);
	}

	/**
	 * The event handler for clearObject. When the button is pressed, this
	 * method is called.
	 * 
	 * 
	 * @param request
	 *            The HttpServletRequest object passed in by servlet container.
	 * @param response
	 *            The HttpServletResponse object passed in by servlet container.
	 * 
	 * @throws Exception
	 */
	public void onClearObject(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Only the authoring state is cleared; the working list of selected objects is left as it
		// is.
		authorState.clearObjectStoreData();
	}

	public void setLabel(WcmString label) {
		wsSelectedObject = label;
	}

	public void setSelectLinkLabel(WcmString label) {
		wsSelectObject = label;
	}

	public void setClearLinkLabel(WcmString label) {
		wsClearObject = label;
	}

	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
	}

	public void setRefreshUrl(String refreshUrl) throws Exception {
		this.refreshUrl = refreshUrl;
		// The URL is also stored as a module property, not only in the field.
		setModuleProperty("refreshUrl", refreshUrl);
	}

	public void setEventTargetName(String value) {
		eventTargetName = value;
	}

	public void setNotSelectedMessage(WcmString newMessage) {
		wsNotSelected = newMessage;
	}

	public void setSelectPageUrl(String url) {
		selectPageUrl = url;
	}

	

	// select object icon name
	protected String getIconUrl() {
		// Stored searches and documents share the icon for their mime type; any type not listed
		// gets an empty string.
		switch (authorState.objectType) {
		case BaseObject.TYPE_STORED_SEARCH:
		case BaseObject.TYPE_DOCUMENT:
			return WcmIcons.getSmallIcon(authorState.mimeType);
		case BaseObject.TYPE_FOLDER:
			return "images/type/Folder16.gif";
		case BaseObject.TYPE_CUSTOMOBJECT:
			return "images/type/CustomObject16.gif";
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
			return "images/type/PublishTemplate16.gif";
		case BaseObject.TYPE_SECURITY_POLICY:
			return "images/type/SecurityPolicy16.gif";
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			return "images/type/WorkflowSubscription16.gif";
		case BaseObject.TYPE_OBJECT_STORE:
			return "images/type/ObjectStore16.gif";
		default:
			return "";
		}
	}


	// select mime type
	protected String getMimeType() {

		// Documents and stored searches with a null mime type are labelled External Document;
		// other documents and any unlisted type show the mime type itself through the {0} pattern.
		WcmString mimeType;

		switch (authorState.objectType) {
		case BaseObject.TYPE_STORED_SEARCH:
		case BaseObject.TYPE_DOCUMENT:
			if (authorState.mimeType == null) {
				mimeType = new WcmString(locale,
						"server.SelectObjectModule.ExternalDocument",
						"External Document");
			} else {
				mimeType = new WcmString(locale,
						"server.SelectObjectModule.Document", "{0}",
						authorState.mimeType);
			}
			break;
		case BaseObject.TYPE_FOLDER:
			mimeType = new WcmString(locale,
					"server.SelectObjectModule.Folder", "Folder");
			break;
		case BaseObject.TYPE_CUSTOMOBJECT:
			mimeType = new WcmString(locale,
					"server.SelectObjectModule.CustomObject", "Custom object");
			break;
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
			mimeType = new WcmString(locale,
					"server.SelectObjectModule.PublishTemplate",
					"Publish template");
			break;
		default:
			mimeType = new WcmString(locale,
					"server.SelectObjectModule.Document", "{0}",
					authorState.mimeType);
			break;
		}
		return mimeType.toString(locale);
	}

	// builds an XPath string literal for the given value
	private static String xpathLiteral(String value) {
		// String.valueOf turns null into the text "null". Without a single quote, e.g. abc, the
		// result is 'abc'; with one but no double quote, e.g. it's, it is "it's".
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		// With both kinds of quote, each single quote becomes its own "'" argument to concat, e.g.
		// a'b"c gives concat('a',"'",'b"c').
		StringBuffer sb = new StringBuffer("concat(");
		int start = 0;
		int idx;
		while ((idx = text.indexOf('\'', start)) >= 0) {
			// An empty run before a quote is skipped, so 'x" gives concat("'",'x"').
			if (idx > start) {
				sb.append('\'').append(text.substring(start, idx)).append("',");
			}
			sb.append("\"'\",");
			start = idx + 1;
		}
		sb.append('\'').append(text.substring(start)).append("')");
		return sb.toString();
	}
}
