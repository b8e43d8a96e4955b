package com.fentanix.wcm.apps.server.ui.wizard.records;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.apps.server.ui.list.SelectedClassificationListView;
import com.fentanix.wcm.apps.server.ui.select.WcmEditPage;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.BaseTemplate;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RMClassificationWizardPage used together with recording declaration
 */
public class RMClassificationWizardPage extends WcmUiModule implements
		WcmSequencePanelInterface, WcmPanelValidationInterface {

	/**
	 * These names serve as window property keys and as form field names. RECORD_CLASS_ACCESS and
	 * CLASSIFICATION_LIST_ACCESS are also event names routed to onRecordClassAccess and
	 * onClassificationListAccess, so renaming one breaks the round trip.
	 */
	public static final String RECORD_CLASS_ACCESS = "RecordClassAccess";
	public static final String CLASSIFICATION_LIST_ACCESS = "ClassificationListAccess";
	public static final String PRIMARY_CLASSIFICATION_ID = "PrimaryClassificationId";

// localized labels
	protected static final WcmString wsDisplay = 
		new WcmString("server.RMClassificationWizardPage.display", "Select {0} step display setting");
	protected static final WcmString wsNone = 
		new WcmString("server.RMClassificationWizardPage.none", "None Selected");
	protected static final WcmString wsRecordClassLabel = 
		new WcmString("server.RMClassificationWizardPage.recordClassLabel", "Record {0}:");
	protected static final WcmString wsAddNew =		
		new WcmString("server.RMClassificationWizardPage.addNew", "Add New");
	protected static final WcmString wsRemove =		
		new WcmString("server.RMClassificationWizardPage.remove", "Remove");
	protected static final WcmString wsClassifications =		
		new WcmString("server.RMClassificationWizardPage.classifications", "{0}:");
	protected static final WcmString wsPrimary =		
		new WcmString("server.RMClassificationWizardPage.primary", "Primary");
	protected static final WcmString wsSelectClassification = 
		new WcmString("server.RMClassificationWizardPage.selectClassifications", "Select {0}");
	protected static final WcmString wsRecordClass = 
		new WcmString("server.RMClassificationWizardPage.recordClass", "Record {0}");
	protected static final WcmString wsSelectClass = 
		new WcmString("server.RMClassificationWizardPage.selectClass", "Select {0}");
	protected static final WcmString wsHideMsg = 
		new WcmString("server.RMClassificationWizardPage.hideMsg", "Hide Record {0} step");
	protected static final WcmString wsShowMsg = 
		new WcmString("server.RMClassificationWizardPage.showMsg", "Show Record {0} step");
	protected static final WcmString wsProperty =		
		new WcmString("server.RMClassificationWizardPage.property", "Property");
	protected static final WcmString wsDefaultValue =	
		new WcmString("server.RMClassificationWizardPage.defaultValue", "Default Value");
	protected static final WcmString wsAccess =	
		new WcmString("server.RMClassificationWizardPage.access", "Access Level ");
	protected static final WcmString wsEditable =	
		new WcmString("server.RMClassificationWizardPage.editable", "Editable");
	protected static final WcmString wsReadonly =	
		new WcmString("server.RMClassificationWizardPage.readOnly", "Read only");
	protected static final WcmString wsHide =	
		new WcmString("server.RMClassificationWizardPage.hide", "Hide");
	protected static final WcmString wsConstrainMsg = 
		new WcmString("server.RMClassificationWizardPage.Constrain", "Constrain to folder selected or its sub-folders.");
	protected static final WcmString wsNotSelected = 
		new WcmString("server.RMClassificationWizardPage.noneSelected", "[none selected]");
	protected static final WcmString wsSelectValue =	
		new WcmString("server.RMClassificationWizardPage.selectValue", "Select Value");
	protected static final WcmString wsChangeValue =	
		new WcmString("server.RMClassificationWizardPage.changeValue", "Change Value");
	protected static final WcmString wsClear =	
		new WcmString("server.RMClassificationWizardPage.clear", "Clear");
	
	// well known Record Class Names
	protected static final String EMAIL_CLASS = "{95D9616A-1800-4499-BE69-8F6B64B82D91}";
	protected static final String RECORDINFO_CLASS = "{85250B48-1D34-435C-908B-53048714A445}";
	protected static final String MARKERS_CLASS = "{0ACAB956-D0D0-4A03-B7BE-CEFD6FF2F994}";

	// access option masks
	public static final int MASK_EDITABLE = 1;
	public static final int MASK_READONLY = 1<<1;
	public static final int MASK_HIDE = 1<<2;

// member data
	/*Possible values are "Add" and "Modify"*/
	protected String sMode;
	protected Document domSelectedClassification;
	protected WcmUserPrefs userPrefs;
	protected WcmAuthoringDataProvider adp;
	protected RecordsManageDataProvider rdp;
	protected WcmNavigationState navState;
	protected WcmAuthoringState authState;
	protected WcmEditPage editPage;
	protected SelectedClassificationListView listView;

	protected DeclareRecordsTemplate template;
	// Locale used to access localized String resources
	protected Locale locale;
	protected SelectStartingClassificationFolder selectStartingFolder;
	protected PrefsLabel classificationsLabel, classificationLabel, primaryLabel, classLabel;
	protected String subFolderBrowsing;
	
	private static final String MODULE_NAME = "RMClassificationWizardPage";
	/**
	 * All children post through this single form name.
	 */
	private static final String FORM_NAME = "RMClassificationForm";

	/**
	 * Constructor
	 */
	public RMClassificationWizardPage() throws Exception {
		super();
		setName(MODULE_NAME);
		listView = new SelectedClassificationListView(2, null);
	}

	/**
	 * Initialize Module
	 */
	public void initialize() throws Exception {
		super.initialize();
		// CHECK: cache the locale, as we will need it later for access to resources
		locale = getController().getClientLocale();

		// Get locale labels
		classificationsLabel = LabelConfiguration.getConfiguredLabel("Classifications");
		classificationLabel = LabelConfiguration.getConfiguredLabel("Classification");
		primaryLabel = LabelConfiguration.getConfiguredLabel("PrimaryClassificationKey");
		classLabel = LabelConfiguration.getConfiguredLabel("Class");

		// create scoped data store keys
		WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
		WcmNavigationState.setKey("_declareRecordsTemplateRMClassificationNaviState", this);

		// Get DataProvider
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		rdp = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
		// dataProvider must defined
		// CHECK: use a reusable error message here
		if (adp == null || rdp == null)
			throw new WcmException(locale, "server.RMClassificationWizardPage.DataProviderUndefined", "DataProviderUndefined undefined: {0}", getName());

		navState = WcmNavigationState.getInstance(rdp);
		authState = WcmAuthoringState.getInstance(adp);

		// tie in the activation properties XML
		template = (DeclareRecordsTemplate) adp.getWindowProperty("_declareRecordsTemplate");

		// define the children
		addChild(listView, "listView");
		selectStartingFolder =  new SelectStartingClassificationFolder();
		addChild(selectStartingFolder, "SelectStartingClassificationFolder");
		
		// define the child: pages, which share the selected classifications
		editPage = new WcmEditPage(getFormName(),
				wsDisplay.toString(locale, classificationsLabel.getResource(locale)), 
				wsShowMsg.toString(locale, classificationsLabel.getResource(locale)),
				wsHideMsg.toString(locale, classificationsLabel.getResource(locale)));
		editPage.addDataProvider(adp);
		addChild(editPage, "showorHideClassificationPage");
	}

	/**
	 * On start page
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// get the classification dom to be persisted
		domSelectedClassification = (Document) getDataStore().getValue("domSelectedClassification");
		// Created once and kept in the data store, so later events and renders share the same
		// document.
		if (domSelectedClassification == null) {
			domSelectedClassification = rdp.getEmptyXMLDoc();
			getDataStore().setValue("domSelectedClassification", domSelectedClassification);
		}
		
		// check if primary classification id is set.
		setupPrimaryClassfication();
		
		// no properties to show yet. as we have no class selected yet.
		adp.setClassProperty("ShowProps", Boolean.FALSE);
		adp.setClassProperty("usePropDesc", null);
		super.onStartPage(request, response);

		// update the child components
		selectStartingFolder.setObjectStore(authState.objectStoreName);
		editPage.setEventModuleName(getName());
		editPage.setFormName(getFormName());
		listView.setFormName(getFormName());
		
		// URL for Remove
		WcmURLBuilder removeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("Remove")));		
		listView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());
		
		// Rebuilt on every page start, after setupPrimaryClassfication, so the list view marks the
		// current primary id.
		setupPrimaryLinkURL();   							
	}

	/*
	 * Set up Primary classification. if PrimaryClassificationId is not specified set PrimaryClassificationId to be first one. 
	 */
	protected void setupPrimaryClassfication() throws Exception {
		String primaryClassificationId = (String) adp.getWindowProperty(PRIMARY_CLASSIFICATION_ID);
		// An id that is null or shorter than 10 characters counts as unset. The first selected
		// classification then becomes primary. If nothing is selected, the property stays as it
		// was.
		if ((primaryClassificationId == null || primaryClassificationId.length() < 10) && domSelectedClassification != null) {			
			String[] ids = WPRMUtil.getClassifications(domSelectedClassification);
			if (ids != null && ids.length > 0) {
				adp.setWindowProperty(PRIMARY_CLASSIFICATION_ID, ids[0], false);
				primaryClassificationId = ids[0];
			}
		}		
	}

	/*
	 * Since the primary classification id is dynamically changed, we need to update the URL.
	 */
	protected void setupPrimaryLinkURL() throws Exception {
		String url = getFormSubmitUrl(getFormName(), getName(), "SelectAsPrimary", null);
		String primaryClassificationId = (String) adp.getWindowProperty(PRIMARY_CLASSIFICATION_ID);
		listView.setSelectAsPrimaryUrl(primaryClassificationId, url);   							
	}

	/**
	 * Render the panel
	 */
	public void render(Writer w) throws Exception {

    	// Set at render time because event handlers may replace or clear the field.
    	listView.setXML(domSelectedClassification);

		// Render the sub-View Start
		w.write(getEventFormTag(null));
		w.write(getEventFormFields()); 
		w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>"); 		
		
		// Render the Access selection for required Record class
		w.write("<tr>");
		w.write("<td>");
		// The mask is 2|4 = 6, so the record class offers only Read only and Hide, never Editable.
		renderTitle(w, wsRecordClassLabel.toString(locale, classLabel.getResource(locale)), RECORD_CLASS_ACCESS, (String)adp.getWindowProperty(RECORD_CLASS_ACCESS), MASK_READONLY | MASK_HIDE);
		w.write("</td>");
		w.write("</tr>");
		
		w.write("<tr>");
		w.write("<td>");
		renderSeperator(w);
		w.write("</td>");
		w.write("</tr>");
		
		// Render the selected Record class here
		w.write("<tr>");
		w.write("<td>");
		renderCommand(w, true, "RecordClass", wsSelectClass.toString(locale, classLabel.getResource(locale)), (String)authState.getValue("className"));
		w.write("</td>");
		w.write("</tr>");
		
		w.write("</table>");
		w.write("<br />");
		w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>"); 
		w.write("<tr>");

		w.write("<td>");
		// Render the Classifications List here
		// Pass in parameters for the tree view
		listView.setXSLParameter("mainTitle", wsClassifications.toString(locale, classificationsLabel.getResource(locale)));

		// add parameters for primary and delete
		listView.setXSLParameter("primaryTitle", wsPrimary.toString(locale));
		listView.setXSLParameter("accessTitle", wsAccess.toString(locale));
	
		listView.setXSLParameter("accessLinkURL", getFormSubmitUrl(getFormName(), getName(), "ClassificationListAccess", null));
		listView.setXSLParameter("accessLevelValue", adp.getWindowProperty("ClassificationListAccess"));
		
		// An empty selection suppresses the list's error message.
		if (domSelectedClassification == null || WPRMUtil.getClassificationCount(domSelectedClassification) == 0) {
			listView.setXSLParameter("showErrorMessage", false);
		} 
		
		listView.render(w);

		// An empty selection shows a "Select" text link. Otherwise an "Add New" button appears
		// under the list.
		if (domSelectedClassification == null || WPRMUtil.getClassificationCount(domSelectedClassification)==0) {
			renderCommand(w, false, "AddNew", wsSelectClassification.toString(locale, classificationLabel.getResource(locale)), null);	
		} else {
			renderButton(w, "AddNew", wsAddNew.toString(locale));
		}
		
		w.write("</td>");
		w.write("</tr>");
		w.write("</table>");    

		
		if (template != null) {

			w.write("<br />");
			selectStartingFolder.render(w);

			w.write("<br />");
			w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
			w.write("<tr>");
			w.write("<td width='2%'><img alt='' height='1' width='24' src='images/web/common/Spacer.gif'></td>");
			w.write("<td class='wcmFormText'>");
			w.write("<input type='checkbox' ");
			String value = "";
			subFolderBrowsing = (String)adp.getWindowProperty("subfolderbrowsing");
			// The link carries the next state, not the current one. When browsing is "on" the box
			// is checked and clicking submits "off", and the other way round.
			if(subFolderBrowsing!=null && subFolderBrowsing.equalsIgnoreCase("on")){
				w.write(" checked ");
				value = "off";		
			}else{
				value = "on";
			}

			w.write("name='SubFolderBrowsing' " + "onClick=\"" + getFormSubmitUrl(getFormName(), getName(), "SubFolderBrowsing", "subfolderbrowsing="+value) + "\">");
			w.write(wsConstrainMsg.toString(locale));									
			w.write("</input>");
			w.write("</td>");
			w.write("</tr>");    
			w.write("</table>");
			
			editPage.render(w);
		}

		w.write("</form>\n");
	}
	
	protected void renderCommand(Writer w, boolean requiredOn, String linkName, WcmString linkLabel, String selectedItem) throws Exception{
		renderCommand(w, requiredOn, linkName, linkLabel.toString(locale), selectedItem);
	}
	
	protected void renderCommand(Writer w, boolean requiredOn, String linkName, String linkLabel, String selectedItem) throws Exception{
		w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>");
		w.write("<tr>");
		// First column is Required or not
		w.write("<td class='wcmFormText' width='16'>");
		if(requiredOn) 
			w.write("<img alt='" + "" + "' " + "src='" + "images/state/Required16.gif" + "'  "  + "width='" + 16 + "' height='" + 16 +"' />");
		else
			w.write("<img alt='' src='images/web/common/Spacer.gif' width='16' height='1' /> ");
		w.write("</td>");
		
		w.write("<td class='wcmFormText' width='50%'>");
		// A null link name renders the label as plain text.
		if (linkName == null) {
			w.write(linkLabel.toString());
		} else {
			w.write("<a class='wcmFormLink' href=\"" + getFormSubmitUrl(getFormName(), getName(), linkName, "") + "\">" + 
					linkLabel.toString() + "</a> ");								
		}				
		w.write("</td>");
		
		w.write("<td class='wcmFormText' width='50%'>");

		if(selectedItem!=null && selectedItem.length() > 0){
			// The selected name is escaped because it is written into HTML as text.
			w.write(escapeHtml(selectedItem));
			
			w.write("<img alt='' height='1' width='24' src='images/web/common/Spacer.gif'>");
			
			// The Change link fires the same event as the main link. Clear always fires
			// ResetValue.
			w.write("<a class='wcmFormLink' href=\"" + getFormSubmitUrl(getFormName(), getName(), linkName, "") + "\">" + 
					wsChangeValue.toString(locale) + "</a> ");								
			w.write("<a class='wcmFormLink' href=\"" + getFormSubmitUrl(getFormName(), getName(), "ResetValue", "") + "\">" + 
					wsClear.toString(locale) + "</a> ");								
		}
		else{
			w.write(wsNone.toString(locale));
		}
		w.write("</td>");
		
		w.write("</tr>");
		w.write("</table>"); 
	}
	
	/**
	 * Replaces the five HTML special characters, so "A&B" becomes "A&amp;B". s must not be null.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected void renderSeperator(Writer w) throws Exception{
		w.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>"); 
		w.write("<td>");

		w.write("<td class='wcmToolBarTop'>");
		w.write("<img alt='' src='images/web/common/Spacer.gif' width='1' height='1'>");						
		w.write("</td>");
		w.write("</td>"); 
		w.write("</table>"); 
	}

	protected void renderTitle(Writer w, WcmString title, String fieldName, String value, int displayMask) throws Exception{
		w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>");	
		w.write("<tr>");	
		// Title;
		w.write("<td width='90%' valign='bottom' align='left' class='wcmPathLabel'>");
		w.write(title.toString(locale));
		w.write("</td>");
		
		// Render Access only if fieldName is specified		
		if (fieldName != null && fieldName.length() > 0) {
			renderAccess(w, fieldName, value, displayMask);
		}
		
		w.write("</tr>");	
		w.write("</table>");
	}

	protected void renderTitle(Writer w, String title, String fieldName, String value, int displayMask) throws Exception{
		w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>");	
		w.write("<tr>");	
		// Title;
		w.write("<td width='90%' valign='bottom' align='left' class='wcmPathLabel'>");
		w.write(title);
		w.write("</td>");
		
		// Render Access only if fieldName is specified		
		if (fieldName != null && fieldName.length() > 0) {
			renderAccess(w, fieldName, value, displayMask);
		}
		
		w.write("</tr>");	
		w.write("</table>");
	}
	
	protected void renderAccess(Writer w, String fieldName, String value, int displayMask) throws Exception {
		// Access Level
		w.write("<td class='wcmPathLabel' valign='center' height='8' align='right' nowrap='true'>");
		w.write(wsAccess.toString(locale) + " ");
		w.write("</td>"); 									
		w.write("<td class='wcmPathLabel' valign='center' height='8' align='right' width='1'>"); 
		w.write("<select " + "name='" + fieldName +
				"' size='1' " + "onChange=\"" + getFormSubmitUrl(getFormName(), getName(), fieldName, null) + "\">");
		// Each bit adds one option, and any combination is allowed. A mask of 0 renders an empty
		// select.
		if ((displayMask & MASK_EDITABLE) == MASK_EDITABLE) {
			// The options carry no value attribute, so the browser submits the label text. Stored
			// access values are therefore localized labels, which is why they are compared to
			// wsHide.toString(locale) and friends elsewhere.
			w.write("<option " + ((value!=null && value.equalsIgnoreCase(wsEditable.toString(locale)))?"selected":"") + ">" + wsEditable.toString(locale) + "</option>");							
		}
		if ((displayMask & MASK_READONLY) == MASK_READONLY) {
			w.write("<option " + ((value!=null && value.equalsIgnoreCase(wsReadonly.toString(locale)))?"selected":"") + ">" + wsReadonly.toString(locale) + "</option>");
		}
		if ((displayMask & MASK_HIDE) == MASK_HIDE) {
			w.write("<option " + ((value!=null && value.equalsIgnoreCase(wsHide.toString(locale)))?"selected":"") + ">" + wsHide.toString(locale) + "</option>");
		}
		w.write("</select>");
		w.write("</td>"); 
	}

	/********************************************************************
	 * Render the button for add
	 * @param w Writer on which to perform rendering
	 * @param eventName the event name. 
	 * @param label Button label
	 ********************************************************************/
	protected void renderButton(Writer w, String eventName, String label) throws Exception {
		w.write("<table align='right' height='27'' border='0' cellPadding='2' cellSpacing='2'>");
		w.write("<tr>");
		String url = getFormSubmitUrl(getFormName(), getName(), eventName, null);
		w.write("<td valign='center' owrap>");
		w.write("<button onClick=\"" + url + "\">" + label + "</button>");
		w.write("</td>");
		w.write("</tr>");
		w.write("</table>");
	}

	public void onSubFolderBrowsing( HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Stores the raw parameter, which is null when it is absent.
		subFolderBrowsing = request.getParameter("subfolderbrowsing");
		adp.setWindowProperty( "subfolderbrowsing", subFolderBrowsing, false );
	}

	/**
	 * Open the Record Class selector
	 * @throws Exception
	 */
	public void onRecordClass(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Get the ID and objectStore for the object to be selected
		String mimeType = null;
		String objectId = (String) authState.getValue("id");
		String objectStoreName = (String) authState.getValue("DOCobjectStoreName");
		// The MIME type is looked up only when both the object id and its store are non-empty.
		// Otherwise mimeType stays null.
		if (objectStoreName != null && objectStoreName.length() > 0 && objectId!= null && objectId.length()>0) {
			// Determine the MIME type
			String[] props = {"MimeType"};
			Hashtable propValues = adp.getPropertyValue(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, props);
			if (propValues.containsKey("MimeType")) {
				mimeType = (String) propValues.get("MimeType");
			}
		}
		
		// build the select class url
		WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectClass.jsp?");
		url.addParameter("parentFormId", getFormName());
		url.addParameter("objectType", WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT));
		url.setParameter("windowIdMode", "CREATE_POPUP");
		
		// in Absense of a select File Plan Object Store page, get the configured FPOS and determine
		// the root class for the select classification/folder pages
		String fpObjectStore = configureFPOS(url);
		
		// based on selected ojbect, determine the root class for the Select Class page
		// CHECK: What is '300' below?  Can these constants be referenced from somewhere?
		if(objectStoreName == null || objectStoreName.length() == 0 || objectId == null || objectId.length()==0){
			configureRecordClass(url, fpObjectStore, 300);
		}else if(mimeType == null || mimeType.length()==0 || (mimeType != null && mimeType.equalsIgnoreCase("application/x-filenet-external"))){
			configureRecordClass(url, fpObjectStore, 303);
		}else{
			// check if it is email classified object
	  		// check the EMAIL_CLASS, if yes, make the email class as root.
			if (adp.isSubclassOf(objectStoreName, objectId, 1, EMAIL_CLASS )) {
				configureRecordClass(url, fpObjectStore, 302);
		  	} else {
				configureRecordClass(url, fpObjectStore, 300);
		  	}	
		}
		
		// setup a title for the dialog
	 	WcmString wsTitle = new WcmString(locale, "server.RMClassificationWizardPage.selectClassTitle", "Record Class Selection");

		// URL to after selecting a class
		WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("SetClass")));

		// Apppend the return URL and title
		url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
		url.setParameter("title", WcmEncodingUtil.encodeLabel(wsTitle.toString(locale)));

		// Open a popup window.
		getController().openPopup(url.toString());
	}

	protected void configureRecordClass( WcmURLBuilder url, String fpos, int recordType) throws Exception{
		// With no file plan object store, no class name or root class parameter is added.
		if(fpos != null && fpos.length()>0){
			// Configure the root class
	  		Document domClasses = rdp.getObjectStoreClasses(fpos, recordType, false);
	  		WcmDocumentImpl classes = WcmDocumentImpl.getDocumentImpl(domClasses);
	  		String className = classes.getElementText("//wcm:classdescs/wcm:classdesc/wcm:symname");
	  		String classId = classes.getElementText("//wcm:classdescs/wcm:classdesc/wcm:id");
	  		url.addParameter("classSymName", className);	
	  		// set root of classes
	  		url.addParameter("rootClass", classId);
		}
	}

	/*
	 * Configure the filePlanObjectStore in the WPRM Pref UI
	*/
	protected String configureFPOS(WcmURLBuilder url ) throws Exception{
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		// get the FPOS 
		rdp.setFilePlanObjectStores(config.getSitePrefs().getFilePlanObjectStoreMap());
		Document objectStoresDom = rdp.getObjectStoresDoc(false, null);
		WcmDocumentImpl objectStores = WcmDocumentImpl.getDocumentImpl(objectStoresDom);
		// CHECK: Should use a constant, rather than a literal below, for the key name
		NodeList objectStoreList = objectStores.getNodeList("//wcm:objectstore");
		String objectStoreName = null;
		// Every named store adds its own objectStoreName parameter. The return value is the name
		// read from the last node, and it is null when the list is empty.
		for (int i=0; i<objectStoreList.getLength(); i++) {
			Node objectStoreNode = objectStoreList.item(i);
			// CHECK: use a constant, not a literal, below
			objectStoreName = WcmXMLUtil.getChildElementText((Element) objectStoreNode,
			"name");
			if (objectStoreName != null) {
				url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
			}
		}
		
		return objectStoreName;
	}

	/**
	 * Handle the result from the Record Class selector
	 */
	public void onSetClass(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// get selected objectstore
		String fpos = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		// Runs when no object store came back or when it differs, ignoring case, from the current
		// one. Selected classifications, class, starting folder and primary id all belong to the
		// old store, so they are dropped together. If no store was set before and one arrives now,
		// nothing is cleared.
		if (fpos == null ||(authState.objectStoreName != null && !authState.objectStoreName.equalsIgnoreCase(fpos))) {
			// clear the class properties, when objectStore changes
			getDataStore().remove("domSelectedClassification");
			domSelectedClassification = null;			
			authState.classID = null;
			authState.setValue("className", null);
			if(selectStartingFolder !=null)
				selectStartingFolder.onClearObject(request, response);
			adp.setWindowProperty(PRIMARY_CLASSIFICATION_ID, null, false);
		}
		// Recorded after the change check above, which compares against the previous store.
		authState.objectStoreName = fpos;
		authState.setValue("RMobjectStoreName", fpos);

		// get class
		String className = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		authState.setValue("className", className);
		
		String path = request.getParameter("path");
		String classId = null;
		if (path != null) {
			// The class id is the last segment of the selector's path. For example
			// "/root/sub/{ABC}" gives "{ABC}". A path with no '/' or a trailing '/' leaves no id,
			// and the page falls through to onResetValue.
			int pos = path.lastIndexOf("/");
			if (pos != -1) {
				classId = path.substring(pos+1, path.length());
			}
		}

		if (classId != null && classId.length() > 0) {
			// Choosing the same class again (compared ignoring case) keeps the current
			// classifications and properties. Only a real change resets them.
			if (authState.classID == null || !authState.classID.equalsIgnoreCase(classId)) {
				
				// when authState.classID is null, which means that RecordClass is selected for the first time.
				// in this case, we need to clear off the secondary pages' info.
				// (CHECK: but should we consider to keep selected classifications?)
				getDataStore().remove("domSelectedClassification");
				domSelectedClassification = null;			
				// The new class id must be stored before the property descriptions and properties
				// are built, because both read authState.classID.
				authState.classID = classId;
				
				// provide defaults and derive symbolic name
		 		// set this point, we derive the properties first as the first page to be displayed will
				// always be the properties page.
				String[] props = {"RMEntityType"};
				Document propdescs = rdp.getClassProperties(authState.objectStoreName,
																authState.classID, props, false);
				WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(propdescs);

				String value = xmlPropDescs.getElementText("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:symname='RMEntityType']/wcm:propdef");
			
				adp.setClassProperty("RMEntityType", value);
				
		 		// set the new propdescXML 
		 		Document newPropDescs = getPropertyDescriptionsXML();
	 			adp.setWindowProperty("recordTemplatePropDescs", newPropDescs, false);
				

				// set the XML for the properties --- reset the properties for the class, reapply any defaults from the activation values
				adp.setWindowProperty("recordTemplateProperties", getPropertiesXML(newPropDescs), false);
				
				// clear the initRMProperties marker
				authState.setValue("initRMProperties", null);
			}
		} else {
			// reset value
			onResetValue(request, response);
		} 
	}

	/**
	* Handle ResetValue
	*/
	public void onResetValue(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Clears the selection, the class, the object store, the starting folder and every derived
		// class property.
		getDataStore().remove("domSelectedClassification");
		domSelectedClassification = null;			

		authState.objectStoreName = null;// CHECK: do we really want to blank this out, eventhough the cancel doesn't necssarily empty out the object store?		
		authState.classID = null;// CHECK: do we really want to blank this out, eventhough the cancel doesn't necssarily empty out the object store?		
		authState.setValue("className", null);// CHECK: do we really want to blank this out, eventhough the cancel doesn't necessarily clear the 'name' field?

		if(selectStartingFolder !=null)
			selectStartingFolder.onClearObject(request, response);
		
		authState.setValue("className", null);						
		adp.setWindowProperty("recordTemplateProperties", null, false);
		adp.setWindowProperty("recordTemplatePropDescs", null, false);
		authState.setValue("initRMProperties", null);
		adp.setClassProperty("RMEntityType", null);
	}	

	/**
	 * Open the classification selector in Add mode
	 */
	public void onAddNew(HttpServletRequest request, HttpServletResponse response) throws Exception {
			// check the objectStore and class.
			// if the objectStore and classId are not selected yet, can not select class
			if(authState.objectStoreName == null || authState.objectStoreName.length() == 0 || authState.classID == null|| authState.classID.length() == 0) {
				WcmPropertiesUtil propUtil = new WcmPropertiesUtil();
				propUtil.openExceptionPage(new WcmException(locale, "server.RMClassificationWizardPage.NoObjectStore", 
						"Please select a Record {0} first before adding new {1}", 
						classLabel.getResource(locale), classificationsLabel.getResource(locale)), getController(), getName());
				return;
			} 

			// set RMEntityType
			String entityType = (String) adp.getClassProperty("RMEntityType");
			if(entityType == null || entityType.length()==0 ) {
				String[] props = {"RMEntityType"};
				Document propdescs = rdp.getClassProperties(authState.objectStoreName, authState.classID, props, false);
				WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(propdescs);
				// Derives RMEntityType only when it is not already cached in the class property.
				// onSetClass normally sets it.
				String value = xmlPropDescs.getElementText("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:symname='RMEntityType']/wcm:propdef");
				adp.setClassProperty("RMEntityType", value);				
			}

			// Refresh the current page.
			WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("Dummy")));
	
			// Create a URL that calls back to Close popup window.
			// The refresh url is then passed as a return URL parameter
			WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
					getBasePath() + "/WcmCloseWindow.jsp"));
			// URL-encoded so the refresh URL travels as one parameter of the close window page.
			// That page then fires the "Dummy" event on this window.
			returnUrl.addParameter("refreshUrl", URLEncoder.encode(refreshUrl.toString()));
	
			// Form the select classification URL
			String url = getBasePath() + "/operations/SelectClassification.jsp?" +
						"windowIdMode" + "=" + "CREATE_POPUP" + "&" +
						"mode" + "=" + "Add" + "&" + 
						"objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authState.objectStoreName) + "&" + 
						"returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl.toString());
			
			// The URL is returned unchanged here. Overriding classes can append query parameters
			// before the popup opens.
			url = addAdditionalParameters(url);
			// Open a popup window and wait for user selection
			getController().openPopup(url);
	}

	protected String addAdditionalParameters(String url ) throws Exception{
		
		return url;
	}

	/**
	 * Handle set of Record Class access
	 */
	public void onRecordClassAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String value = request.getParameter(RECORD_CLASS_ACCESS);
		// Empty or missing submissions leave the stored access unchanged.
		if (value != null && value.length() > 0) {
			adp.setWindowProperty(RECORD_CLASS_ACCESS, value, false);
		}
	}

	/**
	 * Handle set of Classification List access
	 */
	public void onClassificationListAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// handle change to user security for the ClassificationsList access
		String value = request.getParameter(CLASSIFICATION_LIST_ACCESS);
		if (value != null && value.length() > 0) {
			adp.setWindowProperty(CLASSIFICATION_LIST_ACCESS, value, false);
		}		
	}
	
	/** 
	 * Handle select of primary classification
	 * Set the primary classification id into the window property.
	 * @param request
	 * @param response
	 */
	public void onSelectAsPrimary(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getParameter("classificationCheckBox");
		// Empty or missing ids leave the primary id unchanged.
		if (id != null && id.length() > 0) {
			adp.setWindowProperty(PRIMARY_CLASSIFICATION_ID, id, false);
		}
	}
		
	
	
	/*
	 * Event handler to handle Edit; delegates to the edit page.
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {
		editPage.onSelect(request, response);				
	}
	
	/**
	 * Handle Remove 
	 * Remove the selected item from the selected classifications.
	 */
	public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Reloaded from the data store because this event can arrive before onStartPage has
    	// refreshed the field.
    	domSelectedClassification = (Document) getDataStore().getValue("domSelectedClassification");
		String id = request.getParameter("id");
		if (id != null && id.length() > 0) {
			// If the removed item was primary, the primary id is cleared. The next onStartPage
			// then promotes the first remaining classification.
			String primaryClassificationId = (String) adp.getWindowProperty(PRIMARY_CLASSIFICATION_ID);
			if (primaryClassificationId != null && primaryClassificationId.equalsIgnoreCase(id)) {
				adp.setWindowProperty(PRIMARY_CLASSIFICATION_ID, null, false);
			}
			domSelectedClassification = WPRMUtil.removeFolder(id, domSelectedClassification);	
		}
	}

	
	/**
	 * Return the template properties XML using the template properties descriptions
	 */
	protected Document getPropertiesXML(Document propdescs) throws Exception {
		// create a template as the basis of the properties so we can prepopulate fix values and/or
		// defaults
		BaseTemplate template = new BaseTemplate();

		// set the object type
		template.setType("document");

		// set the object store
		template.setObjectStore(authState.objectStoreName, authState.objectStoreName);

		// set the document class
		if (authState.classID != null && authState.classID.length() > 0) {
			template.setClassDesc(authState.classID, (String) authState.getValue("className"));
		}

		// merge template with default and fixed values
		Document propertiesXML = null;
		if (propdescs != null) {
			// Each propdesc of the class is merged into the template so that fixed and default
			// values are pre-filled.
			List propDescs = XPathUtil.selectNodes(propdescs, "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc", XPathUtil.WCM_NS);
			propertiesXML = template.getPropertiesNormalized(propDescs, false);
		} else {
			// Without descriptions, the template's own properties are normalized instead.
			propertiesXML = template.getPropertiesNormalized();
		}

		return propertiesXML;
	}

	/**
	 * Return the template properties description XML.
	 * Fetch the descriptions fromthe repository
	 */
	protected Document getPropertyDescriptionsXML() throws Exception {
		Document propDescsXML = null;

		// get the properties descriptions
		if (authState.classID != null && authState.classID.length() > 0 && authState.objectStoreName != null && authState.objectStoreName.length() > 0) {
			propDescsXML = rdp.getClassProperties(authState.objectStoreName, authState.classID, false);
		}

		// return the new descriptions
		return propDescsXML;
	}

	/**
	 * Initialize the panel.<br>
	 * 
	 * Hides the properties until a class is selected.
	 */
	public void panelInit() throws Exception {
		// no properties to show yet. as we have no class selected yet.
		adp.setClassProperty("ShowProps", Boolean.FALSE);
	}

	/**
	 * Persist the panel changes.
	 */
	public void panelSave(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	}

	/**
	 * Called when the user finishes  the panel
	 */
	public void panelFinish(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {


	}

	/**
	 * Validate the panel content and store the settings into the template.
	 */
	public boolean panelValidate() throws Exception {
		String reqValues = "";
		// With no template, nothing is checked or stored and validation passes.
		if (template != null) {
	    	// Read from the data store so the check sees the selection as last persisted.
	    	domSelectedClassification = (Document) getDataStore().getValue("domSelectedClassification");
	    	String classAccess = (String)adp.getWindowProperty(RECORD_CLASS_ACCESS);
	    	String classificationAccess = (String)adp.getWindowProperty(CLASSIFICATION_LIST_ACCESS);
	    	String classificationPageShowHide = editPage.getHideShow();
	    	
	    	// Rejects the single combination of a hidden record class, a classification list
	    	// access other than "1", and an edit page show/hide value of "1". The message states
	    	// that nothing on the page would then be displayable.
	    	if (classAccess != null && classAccess.equalsIgnoreCase(wsHide.toString(locale)) 
         			&& classificationAccess != null && !classificationAccess.equalsIgnoreCase("1")
         			&& classificationPageShowHide != null && classificationPageShowHide.equals("1")) {
	    		throw new WcmException(locale, "server.RMClassificationWizardPage.InvalidChoice", "RMClassificationWizardPage.validate: No fields in this page are displayable");
	    	}

	    	 // With no access chosen, the record class defaults to the localized Read only label.
	    	 if (classAccess != null && classAccess.length() > 0) {
	    		 template.setInstruction("recordclassaccess", classAccess);
	    	 } else {
				template.setInstruction("recordclassaccess", wsReadonly.toString(locale));	 
	    	 }
	    	 
	    	 // CHECK: Use constant instead, and consider what the default should be
	    	 if (classificationAccess != null && classificationAccess.length() > 0) {
	    		 template.setInstruction("classificationlistaccess", classificationAccess);
	    	 } else {
					template.setInstruction("classificationlistaccess", "1");	 
	    	 }
	    	 
		    // CHECK: Use constant instead
	    	 template.setInstruction("recordsclassifications", classificationPageShowHide);
	    	 
	    	 // set object store
			 if(authState.objectStoreName != null && authState.objectStoreName.length() > 0) {
				template.setObjectStore(authState.objectStoreName, authState.objectStoreName);			 	
			 }	 
			 
			 // Classifications and the primary id are written only when at least one
			 // classification is selected.
			 if (domSelectedClassification != null && WPRMUtil.getClassificationCount(domSelectedClassification) != 0) {
			 	template.setClassifications(domSelectedClassification);
			 	String primaryClassificationId = (String)adp.getWindowProperty(PRIMARY_CLASSIFICATION_ID);
			 	// CHECK: Use constant instead
			 	template.setInstruction("primaryclassification", primaryClassificationId);			 	
			 } 
			 
			 // set record class
			 // CHECK: These checks should not append to the reqValues string, as validate() is supposed
			 // to get set up a widget (pane) in the UI.  Instead, each value should be checked separately,
			 // and an appropriate exception thrown.  We don't want more than one missing value to presented
			 // together in a single exception.  Also, we should not use the getValue() accessor here, as
			 // validate() really should not change any values, nor set up anything else in the UI we intend
			 // should remain.
			 if(authState.classID  == null || authState.classID.length() == 0 || authState.getValue("className") == null) {
				reqValues += (reqValues.length()==0)?"":", ";
				reqValues += wsRecordClass.toString(locale, classLabel.getResource(locale));		
			 } else {
				 template.setClassDesc(authState.classID, (String)authState.getValue("className"));
			 }
			 
		     // select start folder
			 template.setFolder(selectStartingFolder.getStartingFolderId());
			 // CHECK: Use constant instead
			 // CHECK: Why is this a String, rather than Boolean?  Changes to templates aren't really part
			 //			 of WPRM, they should go in the toolkit.
			 template.setInstruction("selectfolder", getEditPage().getHideShow());
		     
			 // CHECK: Use constant instead
			 subFolderBrowsing = (String)adp.getWindowProperty("subfolderbrowsing");
			 // Only the exact string "on" yields "1". Any other value, including null, yields "0".
			 if(subFolderBrowsing!=null && subFolderBrowsing.equals("on")){
				 template.setInstruction("constrainfolder", "1");
			 }
			else{
				template.setInstruction("constrainfolder", "0");
			}
			 
			 // if user missed some required fields, 
			 if (reqValues.length() > 0) {
					throw new WcmException(locale, "server.RMClassificationWizardPage.RequiredPropsMissing", "RMClassificationWizardPage.validate: The following Required Properties were not set:<br>{0}", reqValues);
			 }
		}
		return true;
	}

	public void setStartingFolderId(String folderId) {

	}
	
	public void panelCancel(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
	}

	/**
	 * Access the validation error messages
	 * <br>
	 *  @return iterator to the collection of ValidationError
	 */
	public Iterator getValidationErrors() {
		return null;
	}

	/**
	 * Determine if the panel is finished, that is, the user
	 * has entered ALL the data required to run the panel.<br>
	 * This includes all required fields.
	 * @return true if the panel is finished, otherwise false
	 */
	public boolean isFinished() throws Exception {
		// Finished exactly when a class id is set and a class name exists, the same rule
		// panelValidate enforces.
		if (authState.classID != null && authState.classID.length() > 0 && authState.getValue("className") != null) {
			return true;
		}
		 
		return false;
	}
	
	/**
	 * Sets the mode (Add or Modify) of this module (all panels)
	 * @param mode Either "Add" or "Modify"
	*/
	public void setMode(String mode) {
		sMode = mode;
	}

	public String getFormName() {
		return FORM_NAME;
	}
	
	public WcmEditPage getEditPage() {
		return this.editPage;
	}
	
	public SelectedClassificationListView getSelectedClassificationListView() {
		return this.listView;
	}
	
	protected String getStartingFolderUrl() throws Exception {
		return getFormSubmitUrl(getFormName(), getName(), "AddNew", "");										
	}

	public void setStartingFolder(String objectStore, String folderId) {
		selectStartingFolder.setStartingFolder(objectStore, folderId);
	}

	/**
	 * Class: SelectStartingClassificationFolder
	 */
	public class SelectStartingClassificationFolder extends SelectObjectModule {
		protected final WcmString wsStartingFolder =
			new WcmString("server.SelectStartingClassificationFolder.startingFolder", "Starting {0}:");
		protected final WcmString wsSelectLabel =
			new WcmString("server.SelectStartingClassificationFolder.selectLabel", "Select {0}");
		/**
		* Constructor
		*/
		public SelectStartingClassificationFolder() throws Exception {	
			super();
			setName("SelectStartingClassificationFolder");
		}
	
		/**
		* Initialize method
		*/
		public void initialize() throws Exception {
			WcmAuthoringState.setKey("SelectStartingClassificationFolder", this);
			super.initialize();
			
			// labels
			setLabel(wsStartingFolder.toString(locale, RMClassificationWizardPage.this.classificationLabel.getResource(locale)));
			setSelectLinkLabel(wsSelectLabel.toString(locale, RMClassificationWizardPage.this.classificationLabel.getResource(locale)));				
			setTitle(wsStartingFolder.toString(locale, RMClassificationWizardPage.this.classificationLabel.getResource(locale)));
		}
	
		/**
		* onStartPage method
	   	*/
		public void onStartPage(HttpServletRequest request,
								HttpServletResponse response) throws Exception {
			// Store the Edit Link URL
			this.selectPageUrl =  getEventUrl("StartingFolder");
			this.toolBar.addAnchor(this.selectPageUrl,  wsSelectLabel.toString(locale, RMClassificationWizardPage.this.classificationLabel.getResource(locale)), "images/action/SelectContainer16.gif");
			
			// Everything below applies only once a starting folder is chosen.
			if(authorState.objectID != null && authorState.objectID.length() > 0) {
				
				// The folder label and container type are fetched only once per selection.
				// onSetStartingFolder and setStartingFolder reset the label to force a new lookup.
				if (authorState.selectedLabel == null) {
					WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(authorState.objectStoreName);
					String folderNameProp = osp.getFolderNameProperty();
					String[] props = {"ContainerType", folderNameProp};
					try {
						Hashtable propValues = adp.getPropertyValue(authorState.objectStoreName, authorState.objectID, authorState.objectType, props);
						if (propValues.containsKey("ContainerType")) {
							authorState.mimeType = (String) propValues.get("ContainerType");
						}
						if (propValues.containsKey(folderNameProp)) {
							authorState.selectedLabel = (String) propValues.get(folderNameProp);
						}
					}
					// in some case, when objectstore has been changed, the above call will throw exception, as the id and objectstore may not be registered.
					catch(Exception e) {
						authorState.objectID = null;
						authorState.objectType = 0;
						return;
					}
				}
				
						
				// The clear button needs both a folder id and an object store.
				if(authorState.objectID != null && authorState.objectID.length() > 0
						 && authorState.objectStoreName != null && authorState.objectStoreName.length() > 0) {
					setShowClearButton(true);
					this.setClearLinkLabel(RMClassificationWizardPage.wsRemove);
					eventTargetName = getName();
				}
				
				this.infoUrl = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
				this.infoUrl.addParameter("objectStoreName", authorState.objectStoreName, true);
				this.infoUrl.addParameter("id", authorState.objectID); 
				this.infoUrl.addParameter("objectType", WcmParameter.getObjectTypeString(authorState.objectType));
				this.infoUrl.addParameter("mimeType", authorState.mimeType); 
				this.infoUrl.addParameter("mode", "readonly"); 
				this.infoUrl.addParameter("returnUrl", getBaseUrl());
		
				// The clear link goes to eventTargetName, which is set to this module's name
				// above.
				if(this.showClearButton){
					String clearUrl = getEventUrl(eventTargetName, "ClearObject", null);
					this.toolBar.addAnchor(clearUrl, getClearLinkLabel(),  "images/action/UnAssign16.gif");
				}
			}
		}
		
		/*
		 * Open the starting classification folder selector
		 */
		public void onStartingFolder( HttpServletRequest request, HttpServletResponse response) throws Exception 
		{
			if(authorState.objectStoreName == null || authorState.objectStoreName.length() == 0) {
				WcmPropertiesUtil propUtil = new WcmPropertiesUtil();
				propUtil.openExceptionPage(
					new WcmException(locale, "server.SelectStartingClassificationFolder.invalidNoObjectStore", 
					"Please select a Record {0} first before adding starting {1} folder", 
					RMClassificationWizardPage.this.classLabel.getResource(locale), RMClassificationWizardPage.this.classificationLabel.getResource(locale)), 
					getController(), getName());
				return;
			} 

			WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("SetStartingFolder")));		
			WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
					getBasePath() + "/WcmCloseWindow.jsp"));
			returnUrl.addParameter("refreshUrl", URLEncoder.encode(refreshUrl.toString()));
			
			String url = getBasePath()+"/operations/SelectStartingClassification.jsp?"
							+ "objectStoreName" + "="
							+ WcmEncodingUtil.encodeLabel(RMClassificationWizardPage.this.authState.objectStoreName)
							+ "&"+ "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl.toString());
			
			// get the starting folder
			if(authorState.objectID != null && authorState.objectID.length() > 0) {
				// The current starting folder is passed on so the selector can open at it.
				url += "&folderId=" + authorState.objectID;
			}
			
			String rmEntityType = (String) adp.getClassProperty("RMEntityType");
			// The entity type derived in onSetClass or onAddNew is passed on as the selector
			// style.
			if (rmEntityType != null && rmEntityType.length() > 0) {
				url += "&style=" + rmEntityType;
			}
			
			getController().openPopup(url);

		}
		
		public void onSetStartingFolder( HttpServletRequest request, HttpServletResponse response) throws Exception{
			String startingFolder = request.getParameter("id");
		  	setModuleProperty("startingFolder", startingFolder);
		  	// The cached label is dropped only when the new id differs, ignoring case.
		  	if(authorState.objectID != null && !authorState.objectID.equalsIgnoreCase(startingFolder)) {
		  		authorState.selectedLabel = null;
			}	  
		  	authorState.objectID = startingFolder;
		  	authorState.objectType = BaseObject.TYPE_FOLDER;
		}

		public void setObjectStore(String objectStore) {
			authorState.objectStoreName = objectStore;
		}

		public String getStartingFolderId() {
			return authorState.objectID;
		}

		/**
		 * The label is reset so the next onStartPage reads the folder's name again.
		 */
		public void setStartingFolder(String objectStore, String folderId) {
			authorState.objectStoreName = objectStore;
			authorState.objectID = folderId;
			authorState.selectedLabel = null;
			authorState.objectType = BaseObject.TYPE_FOLDER;
		}
	}
}
