package com.fentanix.wcm.apps.server.ui.list.form;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/***********************************************************************
 * WCM Attachments List View Module.  This module displays files in 
 * attachments XML subfolder as a list of items.
 *
 **********************************************************************/
public class AttachmentsListView extends WcmItemsListView {
    private static final String name = "AttachmentsListView";
    private WcmEProcessDataProvider edp = null;
	private WcmAuthoringDataProvider adp = null;
	private WcmStepElementState stepElementState = null;
    private WcmEProcessUtil eProcessUtil=null;
    /**
     * When true, the cached attachments XML is ignored and rebuilt on the next start page.
     * onStartPage always clears it afterwards, so a forced rebuild happens only once.
     */
    private boolean refresh = false;
    
    /***********************************************************************
     * Create a new AttachmentListView module.
     **********************************************************************/
    public AttachmentsListView() throws Exception {
        super();
        setName(name);
    }

    /***********************************************************************
     * Initialize this module.  
     * Look up the references to the WcmEProcessDataProvider and the 
     * WcmAuthoringDataProvider instances.  Create an instance of the 
     * WcmEProcessUtil to fetch the document properties of each item in an 
     * attachments List XML.  Create a WcmStepElementState instance.
     * 
     * @param - None
     * @return - void
     **********************************************************************/
    public void initialize() throws Exception 
    {
        // Locate the data provider.
        edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        stepElementState = WcmStepElementState.getGlobalInstance(edp);
        // Create an instance of a WcmEProcessUtil to holds all the common code for
        // retrieving Document pathnames, attachments/file list XML, etc. 
        if (eProcessUtil==null){
		    eProcessUtil = new WcmEProcessUtil();
		    eProcessUtil.setName("eProcessUtilAttachmentsListView");
		    getController().registerModule(eProcessUtil);
		    eProcessUtil.addDataProvider(edp);
		    eProcessUtil.addDataProvider(adp);
        }
        
        // Call super initialize to set up XSLModule.
        super.initialize();
        
    	// Set parameters and other attributes needed by the XSL.
    	setXSLParameter("eventURL", getEventUrl());
        // The refresh link raises the "Refresh" event on this page.
        setXSLParameter("refreshPageURL", getEventUrl("Refresh", null /*the Java module name*/));
    	setXSL("list"+File.separator+"FormAttachmentsListView.xsl");

        setShowItemsFound( false );
        // Lets the module hear "StateChanged" events raised elsewhere on the page.
        subscribeGlobalEvent("StateChanged");
    }

    /***********************************************************************
     * This method is invoked when the page is refreshed.  We retrieve 
     * the name of the attachments XML subfolder and step element data
     * that was established in init(), and use to WcmEProcessUtil to 
     * fetch or retrieve the XML to generate the list on the Start page.
     * 
     * @param request, HttpServletRequest
     * @param response, HttpServletResponse
     * @return - void
     *********************************************************************/
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	// pull the WcmObjectStorePrefs from the WcmWorkplaceConfig
        WcmWorkplaceConfig ac = WcmWorkplaceConfig.getInstance(getController());  
        // Attachments always use the site's default object store preferences, whatever store each
        // item comes from.
        WcmObjectStorePrefs osp = ac.getSitePrefs().getDefaultObjectStorePrefs();

        // Set the page size with the magazine view page size.
        setDetailedView(false);
        setPageSize(ac.getSitePrefs().getMagazinePageSize());

     	// Get magazine prop list.
        setDisplayedProperties(osp.getMagazineProps());
		setMagazineViewFormatString(osp.getMagazineFormatString(locale));
   		setDocumentNameProperty( osp.getDocumentNameProperty() );
   		setFolderNameProperty( osp.getFolderNameProperty() );
		setCustomObjectNameProperty(osp.getCustomObjectNameProperty());
        // pass values to WcmEProcessUtil
		eProcessUtil.setNameProperties(osp.getDocumentNameProperty(), osp.getFolderNameProperty(), osp.getCustomObjectNameProperty());
   		eProcessUtil.setQueryProperties( osp.getMagazineQueryProps() );

   		Document xmlDoc = null;
	    // Read on every start page because even the cached attachments are checked again against
	    // the current step XML.
	    Document stepXMLDoc = (Document)edp.getStepElement(true); 
	    Document stepAttachments = (Document)stepElementState.getValue("_step.attachments.XML");
		// Reuses the XML cached in the step element state unless a refresh was forced, which
		// avoids rebuilding the attachment list on each page.
		if (stepAttachments!= null && !refresh){ 
			// need to check this against current step XML
			xmlDoc = stepAttachments;
			eProcessUtil.fetchAllAttachmentItemsXML(xmlDoc, stepXMLDoc, true);
		}
		else{
			// Fetch XML that has all the properties
			xmlDoc = eProcessUtil.getStepAttachmentsXML(stepXMLDoc);

			eProcessUtil.fetchAllAttachmentItemsXML(xmlDoc, stepXMLDoc, true);
			// Save this in the step element state
			stepElementState.setValue("_step.attachments.XML", xmlDoc);
		}
		refresh=false;
		setXML(xmlDoc);
    }
    
    /***********************************************************************
     * Render method for the the form attachments list
     * Render the content and displays to the user in the response of the 
     * outputStream.
     * 
     * @param writer
     * @return - void
     **********************************************************************/
    public void render(Writer out) throws Exception {
    	super.render(out);
    }

    /***********************************************************************
     * Handles the "Refresh" event raised by the refresh link.  Forces the
     * attachments XML to be rebuilt on the next start page.
     *
     * @param request, HttpServletRequest
     * @param response, HttpServletResponse
     * @return - void
     **********************************************************************/
    public void onRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception {
        refresh = true;
    }

    /***********************************************************************
     * Handles the global "StateChanged" event.  Forces the attachments XML
     * to be rebuilt on the next start page.
     *
     * @param globalEvent, GlobalEvent
     * @return - void
     **********************************************************************/
    public void onStateChanged(GlobalEvent globalEvent) throws Exception {
        refresh = true;
    }

}
