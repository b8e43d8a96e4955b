/*
 * Shows the attachments of the current workflow step as a magazine-style list and caches their XML
 * in the shared step element state under "_step.attachments.XML". initialize looks up the two data
 * providers and creates and registers one WcmEProcessUtil helper. It then sets the stylesheet and
 * its URL parameters. onStartPage chooses the object store preferences, then rebuilds the cached
 * XML from the translated step element when no copy exists or a refresh was requested. onRefresh,
 * onStateChanged and selectAttachment read that same cached document and pass it to the helper to
 * update, and the setters pass toolbar link URLs to the stylesheet.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.File;
import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//==================================================
//  Web Content Application - List View of Step Attachments
//==================================================

/**
 * This module's view is responsible for displaying the step attachment items.
 */
public class TaskAttachmentsListView extends WcmItemsListView
{
    // This component's name
    private static final String name = "TaskAttachmentsListView";
    /**
     * Both providers are resolved in initialize; edp also supplies the step element that
     * getObjectStoreName searches when no other source gives a name.
     */
    private WcmEProcessDataProvider edp = null;
    private WcmAuthoringDataProvider adp = null;
    /**
     * Built in initialize with the module locale; it yields the translated step element each time
     * the attachments XML is built or items are fetched.
     */
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    /**
     * Shared step state from getGlobalInstance; it holds the cached attachments XML and a
     * per-attachment "true" flag for items already fetched.
     */
    private WcmStepElementState stepElementState = null;
    /**
     * Created on the first initialize only; the null check keeps a repeated initialize from
     * registering a second helper with the controller.
     */
    private WcmEProcessUtil eProcessUtil = null;
    /**
     * Set through setRefresh; it makes the next onStartPage rebuild the cached attachments XML,
     * and onStartPage then clears it.
     */
    private boolean refresh = false;
    /**
     * Form name taken from the constructor argument and passed to the stylesheet as the formName
     * parameter.
     */
    private String formName=null;

    /**
     * The argument becomes the form name, not the module name; the module is always named
     * "TaskAttachmentsListView".
     */
    public TaskAttachmentsListView(String name) throws Exception
    {
        this.formName=name;
        setName("TaskAttachmentsListView");
    }

    public void initialize() throws Exception
    {
        // Get the data provider
        edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        // Kept so it can be handed to the helper below together with edp.
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        eProcessMultilingualUtil = new EProcessMultilingualUtil(edp, locale);
        // Must be set before onStartPage, onRefresh and the other handlers run, because each of
        // them reads the cached XML through it.
        stepElementState = WcmStepElementState.getGlobalInstance(edp);

        if(eProcessUtil == null)
        {
            // Create and register a step attachment utility module
            eProcessUtil = new WcmEProcessUtil();
            eProcessUtil.setName("WcmEProcessUtilList");
            // The helper is registered with the controller and given both providers before
            // super.initialize runs.
            getController().registerModule(eProcessUtil);
            eProcessUtil.addDataProvider(edp);
            eProcessUtil.addDataProvider(adp);
        }

        super.initialize();

        // Setup url for modules reference to display object info
        String objectInfoUrl = getPageUrl(getBaseUrl(), "eventTarget=WcmController&eventName=GetInfo");
        // Object info links in the stylesheet post the GetInfo event to the controller.
        setXSLParameter("infoObjectURL", objectInfoUrl);

        // Set xsl parameters
        setXSLParameter("formName", formName);
        // Set select attachment url
        setXSLParameter("selectAttachmentUrl", this.getEventUrl(getUiParent().getName(), "SelectAttachment", null));

        // Set refresh event url
        setXSLParameter("eventURL", this.getEventUrl());
        // Gives the stylesheet the URL of this module's Refresh event, whose request carries the
        // objectStoreName, vsId, id, objectType and attachmentName parameters.
        setXSLParameter("refreshPageURL", this.getEventUrl("Refresh", null));

        // set browser and version info
        WcmController controller = this.getController();
        String browserName = controller.getUserAgent().getName().toLowerCase();
        String browserVersion = controller.getUserAgent().getVersion();
        // Matches any agent name that contains "ie" after lowercasing; for example, "MSIE" with
        // version "6.0" sets browserName to "msie6.0", and other browsers get no parameter.
        if (browserName.indexOf("ie") >= 0)
        {
            setXSLParameter("browserName", browserName + browserVersion);
        }

        // Magazine view xsl stylesheet
        // set the xsl file for the main window
        setXSL("list" + File.separator + "TaskAttachmentsListView.xsl");

        // Set to show the number of items found
        setShowItemsFound(true);
        // Subscribe to a global event
        subscribeGlobalEvent("StateChanged");
    }

    /**
     * Resolves the object store name in three steps. First it uses a non-empty "objectStoreName"
     * page parameter, decoded. Next it takes the first customobject in the cached attachments XML
     * whose objectstore child has a non-empty name. Last it takes the first step element
     * Attachment whose Type is "customObject" in any case and whose Library is non-empty. Returns
     * null when all three fail.
     */
    private String getObjectStoreName() throws Exception
    {
        String objectStoreName = getController().getPageParameter("objectStoreName");
        WcmObjectStorePrefs objectStorePrefs = null;
        if ((objectStoreName != null) && (objectStoreName.length() > 0))
        {
            objectStoreName = WcmEncodingUtil.decodeLabel(objectStoreName);
        }
        else
        {
            // get the attachments xml from step element
            Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
            if (stepAttachmentsXML != null)
            {
                // get the customobject elements
                NodeList coList = stepAttachmentsXML.getElementsByTagName("customobject");
                int j = coList.getLength();
                boolean found = false;
                
                // loop through customobject elements looking for objectstore name
                for (int i = 0; ((i < j) && (found == false)); i++)
                {
                    // pick out the objectstore element
                    Element coElement = (Element)coList.item(i);
                    Element osElement = WcmXMLUtil.getChildElement(coElement, "objectstore");
                    if (osElement != null)
                    {
                        // usually have objectstore name stored in <name> element
                        objectStoreName = WcmXMLUtil.getChildElementText(osElement, "name");
                        // An empty name leaves found false and the search goes on; if no later
                        // element has a name, the empty string is cleared below.
                        found = ((objectStoreName != null) && (objectStoreName.length() > 0));
                    }
                }
            }

            // The step element is searched only if the cached XML was absent or gave no
            // non-empty name.
            if ((objectStoreName == null) || (objectStoreName.length() == 0))
            {
                // Clears an empty string left by the XML search, so that a failed step element
                // search returns null rather than "".
                objectStoreName = null;
                //  search the data element for an object store name
                WcmStepElementState stepElementState = edp.getStepElementState();
                stepElementState.getAttachmentsMap();

                // get the step element of the current (selected) queue item
                Document stepElementXML = (Document)edp.getStepElement(true);

                // search for customobject
                NodeList attachmentList = stepElementXML.getElementsByTagName("Attachment");
                int j = attachmentList.getLength();
                for (int i=0; i<j; i++)
                {
                    Element row = (Element)attachmentList.item(i);
                    // DOM getAttribute returns "" for an absent attribute, so the length check
                    // below is what skips attachments without a Library.
                    String type = row.getAttribute("Type");
                    String osName = row.getAttribute("Library");
                    if ((type!=null) && type.equalsIgnoreCase("customObject") && (osName!=null) && (osName.length() > 0))
                    {
                        objectStoreName = osName;  // first attachment with objectstore name
                        break;
                    }
                }
            }
        }
        return objectStoreName;
    }
    
    private WcmObjectStorePrefs getObjectStorePrefs() throws Exception
    {
    	String objectStoreName = getObjectStoreName();
    	// A null name falls back to the site default preferences; for example, with no page
    	// parameter and no customobject attachments, the default store's preferences are used.
    	return objectStoreName != null ? sitePrefs.getObjectStorePrefs(objectStoreName) : sitePrefs.getDefaultObjectStorePrefs();
    }
    
    
    /**
     * Runs before each page is drawn; it applies the object store preferences first, then supplies
     * the attachments XML that the list renders.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get the client config
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs prefs = getObjectStorePrefs();

        // Set view properties
        setDetailedView(false);
        // Page size comes from the common preferences, while the displayed properties and name
        // properties come from the resolved object store.
        setPageSize(config.getCommonPrefs().getMagazinePageSize());
        setDisplayedProperties(prefs.getMagazineProps());
        setMagazineViewFormatString(prefs.getMagazineFormatString(locale));
        setDocumentNameProperty(prefs.getDocumentNameProperty());
        setFolderNameProperty(prefs.getFolderNameProperty());
        setCustomObjectNameProperty(prefs.getCustomObjectNameProperty());
        // The helper gets the same document, folder and custom object name properties as the view,
        // so that the items it builds use the properties this list displays.
        eProcessUtil.setNameProperties(prefs.getDocumentNameProperty(), prefs.getFolderNameProperty(), prefs.getCustomObjectNameProperty());

        // Set the items xml
        Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
        // The XML is rebuilt only on the first page or after setRefresh(true); otherwise later
        // page turns reuse the cached document.
        if (stepAttachmentsXML == null || refresh)
        {
            Document stepElementXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(true);
            stepAttachmentsXML = eProcessUtil.getStepAttachmentsXML(stepElementXML);
            // Stored back in the shared state so that onRefresh, onStateChanged and
            // selectAttachment work on this same document.
            stepElementState.setValue("_step.attachments.XML", stepAttachmentsXML);
        }
        //reset flag to prevent refresh on next page turn
        refresh = false;
        
        setXML(stepAttachmentsXML);
    }

    public void render(Writer w) throws Exception
    {
        super.render(w);
    }

    /**
     * Does nothing when no attachments XML is cached; otherwise the request parameters name one
     * item, and the helper updates it in the cached document.
     */
    public void onRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get the attachments xml
        Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
        if (stepAttachmentsXML != null)
        {
            // Get the refreshed item properties
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            // Only the object store name and the attachment name are decoded; vsId, id and
            // objectType are passed as received.
            String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
            eProcessUtil.updateItemInAttachmentXML(objectStoreName, verSerId, objectId, objectType, attachmentName, stepAttachmentsXML);
        }
    }

    // Global event handling
    // State Changed
    public void onStateChanged(GlobalEvent globalEvent) throws Exception
    {
        // Get the attachments xml
        Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
        // Only attachments whose display state in the cached XML is "true" have their items
        // refreshed; all others are left as they are.
        if (stepAttachmentsXML != null)
        {
            // Refresh expanded (displayed) attachment items
            Iterator attachments = stepElementState.getAttachments();
            while (attachments.hasNext())
            {
                String attachmentName = (String)attachments.next();
                if (eProcessUtil.getAttachmentDisplayState(attachmentName, stepAttachmentsXML).equals("true"))
                {
                    // Refresh all object element states
                    eProcessUtil.updateItemsInAttachment(stepAttachmentsXML, attachmentName);
                }
            }
        }
    }

    /**
     * The "Expand" mode fetches an attachment's items into the cached XML the first time only, and
     * marks the attachment loaded with "true". Any mode, including null, is then passed on as the
     * attachment's display state.
     */
    public void selectAttachment(String mode, String attachmentName) throws Exception
    {
        Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
        if (mode != null)
        {
            if (mode.equals("Expand"))
            {
                // Set the attachment items
                String isAttachmentLoaded = (String)stepElementState.getAttachmentList(attachmentName);
                // A null flag means the items were never fetched; an attachment that has been
                // expanded once is not fetched again.
                if (isAttachmentLoaded == null)
                {
                    Document stepElementXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(true);
                    eProcessUtil.fetchAttachmentItemsXML(attachmentName, stepAttachmentsXML, stepElementXML);
                    stepElementState.setAttachmentList(attachmentName, "true");
                }
            }
        }
        // Set the appropriate xml element attribute
        eProcessUtil.setAttachmentDisplayState(mode, attachmentName, stepAttachmentsXML);
    }

    // Functions used for setting form toolbar button permissions
    public void setAssignLinkURL(String url)
    {
        // Each of these setters stores a toolbar URL under a fixed stylesheet parameter name, such
        // as "assignLinkURL", for the stylesheet to use.
        setXSLParameter("assignLinkURL", url);
    }

    public void setAssignExternalLinkURL(String url)
    {
        setXSLParameter("assignExternalLinkURL", url);
    }

    public void setUnassignLinkURL(String url)
    {
        setXSLParameter("unassignLinkURL", url);
    }

    public void setRemoveLinkURL(String url)
    {
        setXSLParameter("removeLinkURL", url);
    }

    public void setAddTemplateLinkURL(String url)
    {
        setXSLParameter("addtempLinkURL", url);
    }

    public void setReplaceTemplateLinkURL(String url)
    {
        setXSLParameter("replacetempLinkURL", url);
    }

    public void setAddFormTemplateLinkURL(String url)
    {
        setXSLParameter("addFormTempLinkURL", url);
    }

    public void setReplaceFormTemplateLinkURL(String url)
    {
        setXSLParameter("replaceFormTempLinkURL", url);
    }

    public void setDocmentFormTemplateXML(Document formTemplateXML)
    {
        setXSLParameter("formTemplateXML", formTemplateXML);
    }

    /**
     * True forces the next onStartPage to rebuild the attachments XML from the step element.
     */
    public void setRefresh(boolean refresh)
    {
        this.refresh = refresh;
    }

    /**
     * Returns the helper built in initialize, or null if initialize has not run yet.
     */
    public WcmEProcessUtil getEProcessUtil()
    {
        return this.eProcessUtil;
    }
}
