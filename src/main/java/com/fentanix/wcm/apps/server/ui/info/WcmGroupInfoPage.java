package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Ui page class for the step info group info page.
 *
 * @see #initialize()
 */
public class WcmGroupInfoPage extends WcmXSLModule
    implements WcmViewPanelInterface {

    private static final String name = "WcmGroupInfoPage";
    private static final String formName = "GroupInfoPage";
    private WcmEProcessDataProvider eProcessDataProvider = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    private WcmStepElementState stepElementState = null;
    private int processorType;

    //if true, the panel always has the Apply button for processor type 1
    private boolean applyButtonRequired = true;

    /**
     * Constructor.
     */
    public WcmGroupInfoPage(int processorType) throws Exception {
        super();
        this.processorType = processorType;
        //set the unique name
        setName(WcmGroupInfoPage.name);
    }


    /**
     * Initialize the object.
     *
     * @see #onStartPage(HttpServletRequest, HttpServletResponse)
     */
    public void initialize() throws Exception {
        Locale locale = getController().getClientLocale();
        //get data provider
        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider(
            "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider(
            "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Both providers must exist, although only the eProcess provider is kept; the message
        // names only that one.
        if (eProcessDataProvider == null || authoringDataProvider == null) {
            throw new WcmException(locale, "server.WcmGroupInfoPage.dataProviderUndefined",
                                   "WcmEProcessDataProvider undefined: {0}", getName());
        }

        this.stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        // The util is built before super.initialize with the client locale read above.
        this.eProcessMultilingualUtil = new EProcessMultilingualUtil(this.eProcessDataProvider,
                                                   locale);
        super.initialize();

        //set xsl to use
        setXSL("info" + File.separator + "WcmGroupInfoPage.xsl");
        //set the base url
        setXSLParameter("baseUrl", getPageUrl(null, null));
        //set the return url
        setXSLParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("Return")));
        //set the group Select URL
        setXSLParameter("groupSelectUrl", getEventUrl("SelectGroup", "groupName="));
        //set the form name
        setXSLParameter("formName", WcmGroupInfoPage.formName);

    }


    /**
     * Event handler that is called on each page refresh.
     *
     * @param request The current HTTP request.
     * @param response The current HTTP response.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        Document xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);
        if (xmlDoc != null) {
            setXML(xmlDoc);
        } else {
            // With no step element, an empty root element still gives the XSL a document.
            setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
        }

    }



    // Update the group
    public void onSelectGroup(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // onSubmit reads nothing, so no form values are stored before the popup opens.
        onSubmit(request, response);
        // determine if a group was passed.
        String groupName = request.getParameter("groupName");
        // Opens the group select page in a 750x585 popup under a random window name. The target
        // URL carries this window's id so the popup can refresh this page.
        WcmURLBuilder modifyUrl = new WcmURLBuilder(this.getPageUrl(getBasePath() +
            "/eprocess/common/html/ootb/WcmGroupSelect.jsp", null));

        // groupName is added only when non-empty; otherwise the popup opens with no group
        // preselected.
        if (groupName != null && groupName.length() > 0) {
            modifyUrl.addParameter("groupName", groupName);
        }

        // add reference to our url, so we can refresh ourself.
        modifyUrl.addParameter("targetUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(getController().getWindowId(),getBaseUrl())));

        // open the group select window.

        getController().openPopup(modifyUrl.toString(), WcmEncodingUtil.getRandomNumber(), 750,
                                 585,true);
    }

    /**
     * Reads nothing from the request.
     *
     * @param request The current HTTP request.
     * @param response The current HTTP response.
     */
    public void onSubmit(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
    }

    /*
      Must implement WcmViewPanelInterface
    */

    /**
     * Update the server side information
     *
     * @param request The current HTTP request.
     * @param response The current HTTP response.
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        // onSubmit is empty, so saving changes nothing; participants are written only by
        // panelFinish or setPageInfo.
        onSubmit(request, response);
    }

    /**
     * Finish the panel: update the participants and, for processor type 1, save the step element.
     *
     * @param request The current HTTP request.
     * @param response The current HTTP response.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        //update participants
        eProcessDataProvider.setStepElementParameters("participant");
        // for processor type 1, save data now.
        if (processorType == 1) {
            //send xml to eprocess dp
            eProcessDataProvider.doStepElementSave(false);
            //set to false
            stepElementState.setValue("Groups.modified", Boolean.FALSE);
        }
    }

    /**
     * Update server side information
     *
     * @param request The current HTTP request.
     * @param response The current HTTP response.
     */
    public void setPageInfo(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Writes the translated participant parameters only when "Groups.modified" is set, then
        // clears it; this class never sets the flag to true.
        if (isModified()) {
            //update participants
            eProcessMultilingualUtil.setStepElementParametersTranslated("participant");
            //set to false
            stepElementState.setValue("Groups.modified", Boolean.FALSE);
        }
    }

    /**
    * Checks to see if the panel is modified.
    *
    * @return True if modified false if not
     */
    public boolean isModified() throws Exception {
        // Builds the provider, state and util lazily, because this may run before initialize. A
        // missing flag counts as not modified.
        if (eProcessDataProvider == null) {
            this.eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }
        if (stepElementState == null) {
            this.stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        }
        if (eProcessMultilingualUtil == null) {
            Locale locale = getController().getClientLocale();
            this.eProcessMultilingualUtil = new EProcessMultilingualUtil(this.eProcessDataProvider,
                                                                         locale);
        }

        Boolean modified = (Boolean)stepElementState.getValue("Groups.modified");
        if (modified != null)
            return modified.booleanValue();
        return false;
    }

    /**
    * Determines if the "Apply" button should be shown for this panel
    *
    * @return True if the "Apply" button should always be shown, false if the "Apply"
    * button should be shown only when the Panel is Modified
     */
    public boolean isApplyButtonRequired() throws Exception {
        // Other processor types always return false; type 1 returns applyButtonRequired, which
        // defaults to true.
        boolean bIsApplyAlwaysRequired = false;

        // only for processor type 1
        if (processorType == 1)
            bIsApplyAlwaysRequired = applyButtonRequired;

        return bIsApplyAlwaysRequired;
    }

    /**
    * Sets if the Apply button should be visible when the panel is not modified.
    *
    * @param applyButtonRequired true if apply should always be shown false if not
     */
    public void setApplyButtonRequired(boolean applyButtonRequired) {
        // Takes effect only for processor type 1.
        this.applyButtonRequired = applyButtonRequired;
    }

    /**
    * Return the name of the form for panel and apply commands
    *
    * @return String that represents the name of the form
     */
    public String getFormName() {
        return WcmGroupInfoPage.formName;
    }

}
