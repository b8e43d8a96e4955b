/*
 * Shows the items of one attachment as a magazine-style list; the attachment is the one named by
 * the "attachmentName" value in the shared step element state. initialize resolves the providers
 * and creates and registers one WcmEProcessUtil helper. It then sets the stylesheet parameters,
 * among them a thick client flag. onStartPage shows an empty object set when no attachment is
 * named. Otherwise it builds the item XML from the translated step element on first view or after
 * a refresh, and caches it per attachment through setAttachmentList. onRefresh has the helper
 * update one item in that cached document, and the panel methods have no save step and never
 * report changes.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

//==================================================
//  Web Content Application - Attachments List View
//==================================================

/**
 * This module's view is responsible for displaying the attachment items.
 */
public class WcmAttachmentsListView extends WcmItemsListView implements WcmViewPanelInterface
{
    // This component's name
    private static final String sName = "WcmAttachmentsListView";
    /**
     * Resolved in initialize and used to get the shared step state and the translated step
     * element.
     */
    private WcmEProcessDataProvider eProcessDataProvider = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    /**
     * Shared step state; "attachmentName" chooses the attachment, and getAttachmentList holds the
     * cached item document for each attachment name.
     */
    private WcmStepElementState stepElementState = null;
    /**
     * Created on the first initialize only, so that a repeated call does not register a second
     * helper.
     */
    private WcmEProcessUtil eProcessUtil = null;
    /**
     * Set through setRefresh; the next onStartPage that has an attachment rebuilds its items.
     */
    private boolean refresh = false;

    public WcmAttachmentsListView() throws Exception
    {
        setName(sName);
    }

    public void initialize() throws Exception
    {
        // Get the data provider
        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Get thick client flag
        String windowID = getController().getWindowId();
        // True when the window id marks either a thick client window or a thick sub-window; the
        // value is sent to the stylesheet as thickClientMode.
        boolean thickClient = IntegrationUtil.isThickClientWindow(windowID) || IntegrationUtil.isThickSubWindow(windowID);
        stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        if (eProcessUtil == null)
        {
            // Create and register a step attachment utility module
            eProcessUtil = new WcmEProcessUtil();
            eProcessUtil.setName("WcmEProcessUtilList");
            getController().registerModule(eProcessUtil);
            eProcessUtil.addDataProvider(eProcessDataProvider);
            eProcessUtil.addDataProvider(authoringDataProvider);
        }

        super.initialize();
        // Built after super.initialize with the module locale; onStartPage needs it to get the
        // translated step element.
        eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);

        // Setup url for modules reference to display object info
        String objectInfoUrl = getPageUrl(getBaseUrl(), "eventTarget=WcmController&eventName=GetInfo");
        setXSLParameter("infoObjectURL", objectInfoUrl);

        // Set xsl parameters
        // Set refresh event url
        setXSLParameter("eventURL", this.getEventUrl());
        setXSLParameter("refreshPageURL", this.getEventUrl("Refresh", null));
        setXSLParameter("thickClientMode", thickClient);
        // set browser and version info
        WcmController controller = this.getController();
        String browserName = controller.getUserAgent().getName().toLowerCase();
        String browserVersion = controller.getUserAgent().getVersion();
        // Any agent name that contains "ie" after lowercasing gets a browserName parameter built
        // from name and version; other browsers get none.
        if (browserName.indexOf("ie") >= 0)
        {
            setXSLParameter("browserName", browserName + browserVersion);
        }

        // Magazine view xsl stylesheet
        // set the xsl file for the main window
        setXSL("list" + File.separator + "WcmAttachmentsListView.xsl");

        // Set to show the number of items found
        setShowItemsFound(true);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get the client config
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        // The default object store preferences are always used here, whatever store holds the
        // attachment.
        WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();

        // Set view properties
        setDetailedView(false);
        setPageSize(config.getCommonPrefs().getMagazinePageSize());
        setDisplayedProperties(prefs.getMagazineProps());
        setMagazineViewFormatString(prefs.getMagazineFormatString(locale));
        setDocumentNameProperty(prefs.getDocumentNameProperty());
        setFolderNameProperty(prefs.getFolderNameProperty());
        setCustomObjectNameProperty(prefs.getCustomObjectNameProperty());
        eProcessUtil.setNameProperties(prefs.getDocumentNameProperty(), prefs.getFolderNameProperty(), prefs.getCustomObjectNameProperty());

        // Set the items xml
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        // With no attachment chosen, the list gets a response whose objectset count is 0, so it
        // renders as empty.
        if (attachmentName == null)
        {
            // Create an empty xml doc
            String xmlDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><count>0</count></objectset></response>";
            setXML(xmlDoc);
        }
        else
        {
            Document documentXML = (Document)stepElementState.getAttachmentList(attachmentName);
            // Items are built on the first view of this attachment or when a refresh is pending;
            // later page turns reuse the cached document.
            if (documentXML == null || refresh)
            {
                documentXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(true);
                // Replaces the step element document with the item document for just this
                // attachment, and that item document is the one cached.
                documentXML = (Document)eProcessUtil.getAttachmentItemsXML(attachmentName, documentXML);
                stepElementState.setAttachmentList(attachmentName, documentXML);
            //reset flag to prevent refresh on next page turn
                refresh = false;
            }
            setXML(documentXML);
        }
    }

    public void render(Writer w) throws Exception
    {
        super.render(w);
    }

    /**
     * Does nothing unless an attachment is chosen and its items are cached; the request parameters
     * then name the item the helper updates.
     */
    public void onRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get the attachment name
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        if (attachmentName != null)
        {
            // Get the attachment items
            Document attachmentsXML = (Document)stepElementState.getAttachmentList(attachmentName);
            if (attachmentsXML != null)
            {
                // Get the refreshed item properties
                String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
                String verSerId = request.getParameter("vsId");
                String objectId = request.getParameter("id");
                String objectType = request.getParameter("objectType");
                eProcessUtil.updateAttachmentItemXML(objectStoreName, verSerId, objectId, objectType, attachmentsXML);
            }
        }
    }

    // Panel event handling
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }

    /**
     * The panel has nothing to save or finish, so both handlers are empty.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }

    // Dirty or modified panel state
    public boolean isModified() throws Exception
    {
        // Always false, so the panel never reports unsaved changes.
        return false;
    }

    // Button state of panel
    public boolean isApplyButtonRequired() throws Exception
    {
        // Always false; the panel asks for no apply button.
        return false;
    }

    // Functions used for setting form toolbar button permissions
    public void setAssignLinkURL(String url)
    {
        // Each of these setters stores a toolbar URL under a fixed stylesheet parameter name.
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

    public void setRefresh(boolean refresh)
    {
        // True makes the next onStartPage with a chosen attachment rebuild its item XML.
        this.refresh = refresh;
    }

    public WcmEProcessUtil getEProcessUtil()
    {
        // Returns the helper built in initialize, or null before initialize has run.
        return this.eProcessUtil;
    }
}
