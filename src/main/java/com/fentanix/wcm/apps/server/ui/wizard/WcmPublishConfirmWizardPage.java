/*
 * Final step of a publish wizard: it shows the source document and a field where the user names
 * the publication document, then carries out the publish. init resolves the authoring and
 * navigation data providers and the global authoring state once, and render, panelFinish and
 * getSelectedTitle read the object store, object id, label and publish choices from that state.
 * panelFinish wraps the entered name in a small XML fragment and, depending on the stored
 * publishType, either republishes over an existing published document or applies a publishing
 * template. Finishing or cancelling clears the navigation state.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wizard page that confirms publishing and lets the user name the publication document.
 */
public class WcmPublishConfirmWizardPage extends WcmUiModule implements WcmSequencePanelInterface
{
	/**
	 * Child pane that draws the source document path and its command bar. Its parent is set in
	 * initialize.
	 */
	private WcmPathNavigation sourceDocPath = new WcmPathNavigation();
	private static final String sName = "WcmPublishConfirmWizardPage";
	public WcmPublishConfirmWizardPage() throws Exception {
		super();
		setName(sName);
	}

	/**
	 * init must run first so the providers and state exist before the child pane and the base
	 * class initialize.
	 */
	public void initialize() throws Exception {
		init();
		sourceDocPath.setParent(this);
		super.initialize();
	}

	/**
	 * Initialize the module.
	 *
	 * @exception  Exception  An exception is thrown if there is an error.
	 */
	private void init() throws Exception 
	{
        // The bInited flag makes init do its work once even though both initialize and panelInit
        // call it.
        if (bInited == false) {
            adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");		
            ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
            if((adp == null) || (ndp == null))
                throw new WcmException(locale, "server.WcmPublishConfirmWizardPage.NoDataProvider", "No data provider");

            // The shared global state carries the selections made on earlier wizard pages.
            state = WcmAuthoringState.getGlobalInstance(adp);
            bInited = true;
        }
	}

	public void panelInit() throws Exception
	{
		init();
	}
	
	/**
	 * Get publish target information.
	 * 
	 * @param objectStoreID the object store of the document
	 * @param docID the document to get the info about
	 * @param type the type of the document to get info about
	 * 
	 * @throws Exception  An exception is thrown if there is an error.
	 */
	private void getTitleAndVersion(String objectStoreID, String docID, int type) throws Exception{
		// The name property comes from the preferences of the state's object store, while the
		// values are read from objectStoreID.
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
		WcmObjectStorePrefs osp = config.getObjectStorePrefs( state.objectStoreName );			
		String sDocumentNameProperty = osp.getDocumentNameProperty();

		Map ht = adp.getPropertyValue(objectStoreID, docID, type,new String[] {sDocumentNameProperty,"MajorVersionNumber","MinorVersionNumber"});
		//Document name
		if(ht.containsKey(sDocumentNameProperty)){
			sSelectedTitle = (String)ht.get(sDocumentNameProperty);
			if (sSelectedTitle == null || sSelectedTitle.length() == 0){
				sSelectedTitle = wsUndefined.toString(locale);
			}
		} else {
			sSelectedTitle = wsUndefined.toString(locale);
		}		 		
		//Major Version
		String majorNumber = null; 
		String minorNumber = null;            
		if ( ht.containsKey("MajorVersionNumber") ) {   
	        // Version values are cast to Integer. Missing ones default to "0", so major 3 with no
	        // minor gives "3.0".
	        Integer temp = (Integer)ht.get("MajorVersionNumber");                    
	        majorNumber = temp.toString();
	    }
	    //Minor Version
		if ( ht.containsKey("MinorVersionNumber") ) {   
			Integer temp = (Integer)ht.get("MinorVersionNumber");        
			minorNumber = temp.toString();
	    }
		if (majorNumber==null){
			majorNumber="0";
		}
		if (minorNumber==null){
			minorNumber="0";
		}
		    		

		//compose version label
		sSelectedVersion = new StringBuffer().append(majorNumber).append(".").append(minorNumber).toString();
	}

	public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Cancel drops only the navigation state and leaves the authoring state as it is.
		WcmNavigationState.getInstance(ndp).clearData();
	}

	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// An empty or absent name leaves strName null, so the publish calls below receive null
		// options. Otherwise the name is XML-encoded inside publishoptions/publicationname.
		publishDocName = request.getParameter("publishDocName");
		String strName = null;

		if((publishDocName != null) && (publishDocName.length() > 0)){
			strName = "<publishoptions><publicationname>";
			strName = strName + WcmXMLUtil.encodeForXML(publishDocName);
			strName = strName + "</publicationname></publishoptions>";
		}
	
		// REPUBLISH treats the selected object as the published document to replace, and
		// PUBLISH_NEW treats it as the publishing template. A null or other type publishes nothing
		// but still runs the cleanup below.
		Integer publishType = (Integer)state.getValue("publishType");
		if((publishType != null) && (publishType.intValue() == REPUBLISH)){
			String publishedDocId = (String)state.getValue("publishSelectedObjectId");
			adp.doRepublish(state.objectStoreName, state.objectID, publishedDocId, strName);
		} else if((publishType != null) && (publishType.intValue() == PUBLISH_NEW)){
			String publishTemplateId = (String)state.getValue("publishSelectedObjectId");
			adp.setPublishingTemplate(state.objectStoreName, state.objectID, publishTemplateId, strName);
		}

		// Clears the "docPublished" flag stored for this object store and object.
		adp.setModuleProperty("docPublished" + state.objectStoreName + state.objectID, null);

		WcmNavigationState.getInstance(ndp).clearData();
	}
		
	/*
	 * @param request a HttpServletRequest object that was sent through the action handler.
	 * @param response a HttpServletResponse object that was sent through the action handler.
	 * 
	 * @throws Exception
	 */
	public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Keeps the typed name so the next render shows it in the input.
		publishDocName = request.getParameter("publishDocName");
	}

	public void render(Writer w) throws Exception 
	{
		w.write("<form name='");
		// Same value that getFormName returns.
		w.write(WcmPublishConfirmWizardPage.sName);
		w.write("' method='POST' action='");
		w.write(getEventUrl());
		w.write("'>");
		w.write(getEventFormFields());

		//
		// render source doc nav pane
		//
		sourceDocPath.getPathView().setTitle(wsSource);
		String title = "";
		String documentVersion = (String)state.getValue("documentVersion");
			
		// With a version the title reads, e.g., label "Report", version "3.1" gives
		// "Report&nbsp;&nbsp;v3.1" using the default "v" text.
		if((documentVersion != null) && (documentVersion.length() != 0))
			title = new StringBuffer().append(state.objectLabel).append("&nbsp;&nbsp;").append(wsVersion.toString(locale)).append(documentVersion).toString();
		else 
			title = state.objectLabel;
		// The title is document data, so the anchor is not localized, and disabling it shows the
		// label as text rather than a link.
		WcmAnchor oPathAnchor = WcmAnchor.createNonLocalized(null, title);
		oPathAnchor.setDisabled(true);
		sourceDocPath.getPathView().addAnchor(oPathAnchor);
			
		//set-up the info link
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
		WcmDataStore ds = getDataStore();
		WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController() );
		// The info link appears only when the workplace configuration allows it. The return URL
		// and the object store name are encoded, and the id and object type are added as they are.
		if(helper.getInfoLinkRenderingAllowed()){
			//Get info link
			//Generate the url for this event
			String sURL = getControllerEventUrl("GetInfo",
			    new StringBuffer().append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(getPageUrl(getBaseUrl()))).append("&")
				.append("id").append("=").append(state.objectID).append("&")									
				.append("objectType").append("=").append(WcmParameter.getObjectTypeString(state.objectType)).append("&")
				.append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(state.objectStoreName))
				.toString());
			sourceDocPath.getCommandBar().addAnchor(sURL,WcmCommandString.GET_INFO,"images/action/GetInfo16.gif");			
		}
		// Only the path and command bar are drawn, with no navigation controls.
		sourceDocPath.setRenderNavigation(false);		
		sourceDocPath.render(w);

		w.write("<img alt='' border='0' width='4' height='10' src='images/web/common/Spacer.gif'/>");
		w.write("<table class='wcmFormText' align='center' bgcolor='#FFFFFF' width='100%' cellpadding='0' cellspacing='0' border='0'>");
		w.write("<tr height='20' >");
		w.write("<td align='left' colspan='2' class='wcmFormMainHeader'>");
		w.write(new StringBuffer().append("&nbsp;&nbsp;&nbsp;").append(wsConfirmation.toString(locale)).toString());
		w.write("</td>");
		w.write("</tr>");
		w.write("</table>");
			
   		w.write("<table width='100%' align='center' cellpadding='4' cellspacing='1' border='0'>");
		w.write("<tr class='wcmFormRowOdd' height='40'>");
			w.write("<td>");
			w.write(new StringBuffer().append("&nbsp;&nbsp;").append(wsName.toString(locale)).toString());
			w.write("</td>");
			w.write("<td>");
			// escape the value so quotes and markup in the name stay inside the attribute
			w.write(new StringBuffer().append("<input type='input' size='50' value='").append(publishDocName == null ? "" : publishDocName.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")).append("' name='publishDocName' maxlength='50'>").toString());			
			w.write("</td>");
		w.write("</tr>");
		w.write("<tr>");
			w.write("<td width='100%' height='3' colspan='2' class='wcmFormMainHeader'>");
			w.write("<spacer type='block' width='1' height='3'>");
			w.write("</td>");
		w.write("</tr>");
		w.write("</table>");

		w.write("</form>");
	}

	public String getSelectedTitle() throws Exception 
	{
		// State must hold both the selected object type and id, since the type is unboxed with
		// intValue. The version is computed along the way but only the title is returned.
		Integer templateType = (Integer)state.getValue("publishSelectedObjectType");
		String templateId = (String)state.getValue("publishSelectedObjectId");

		getTitleAndVersion(state.objectStoreName, templateId, templateType.intValue());
		return sSelectedTitle;
	}

	public boolean isFinished()
	{
		return true;
	}

	public String getFormName()
	{
		return "WcmPublishConfirmWizardPage";
	}

	//
	// Class Members
	//
	private static final WcmString wsConfirmation = 
		new WcmString("server.WcmPublishConfirmWizardPage.Confirmation", "Enter Name for the Document to be Published.");
	private static final WcmString wsName = 
		new WcmString("server.WcmPublishConfirmWizardPage.Name", "Publication Document Name:");
	private static final WcmString wsSource = 
		new WcmString("server.WcmPublishConfirmWizardPage.Source", "Source Document");
	private static final WcmString wsVersion = 
		new WcmString("server.WcmPublishConfirmWizardPage.Version", "v");
	private static final WcmString wsSelTarget = 
		new WcmString("server.WcmPublishConfirmWizardPage.SelectedTarget", "Selected Behavior:");
	private static final WcmString wsUndefined = 
		new WcmString("server.WcmPublishConfirmWizardPage.Undefined name", "undefined name");
	
	/**
	 * Values compared with the "publishType" entry of the authoring state.
	 */
	private static final int REPUBLISH = 1;
	private static final int PUBLISH_NEW = 2;

	private WcmAuthoringDataProvider adp = null;
	private WcmNavigationDataProvider ndp = null;
	private WcmAuthoringState state = null;
	private String publishDocName = null;
	private String templateTitle = "";
	private String templateDesc = "";
	private String sSelectedTitle = "";
	private String sSelectedVersion = "";
	/**
	 * Set once init has resolved the providers and state.
	 */
	private boolean bInited = false;
}
