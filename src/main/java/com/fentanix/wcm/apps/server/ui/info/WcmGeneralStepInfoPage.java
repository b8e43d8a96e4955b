package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Ui page class for the step info general page info.
 *
 * @see #initialize()
 */
public class WcmGeneralStepInfoPage extends WcmXSLModule
    implements WcmViewPanelInterface {

    /**
     * A submitted response that contains this text, in the client locale, is the placeholder entry
     * and not a real choice.
     */
    private static final WcmString wsSelectResponse = new WcmString(
        "server.WcmGeneralStepInfoPage.SelectResponse", "Select a response");

    private static final String sName = "WcmGeneralStepInfoPage";
    private static final String sFormName = "GeneralStepInfoPage";

    private WcmEProcessDataProvider eProcessDataProvider = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    private WcmStepElementState stepElementState = null;

    private int processorType;
    private Locale locale;

    /**
     * Constructor.
     */
    public WcmGeneralStepInfoPage(int processorType) throws Exception {
        super();
        // Type 2 selects the launch processor; type 1 saves on finish and always shows Apply.
        this.processorType = processorType;
        //set the unique name
        setName(WcmGeneralStepInfoPage.sName);
    }

    /**
     * Initialize the object.
     *
     * @see #onStartPage(HttpServletRequest, HttpServletResponse)
     */
    public void initialize() throws Exception {
        locale = getController().getClientLocale();

        //get data provider
        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider(
            "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        // Stops here so the util and state below are never built on a null provider.
        if (eProcessDataProvider == null) {
            throw new WcmException(locale, "server.WcmGeneralStepInfoPage.dataProviderUndefined",
                                   "WcmEProcessDataProvider undefined: {0}", getName());
        }

        //create an eprocess multilingual support util
        this.eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider,
                                                                     locale);

        // The "General.modified" flag lives in this shared step element state, not in this object.
        this.stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        super.initialize();

        //set xsl to use
        setXSLParameter("baseUrl", getPageUrl(null, null));
        setXSLParameter("eventTarget", getName());
        setXSL("info" + File.separator + "WcmGeneralStepInfoPage.xsl");
        
        //set the form name
        setXSLParameter("formName", WcmGeneralStepInfoPage.sFormName);

        // Any type other than 2 is treated as the step processor.
        if (processorType == 2) {
          setXSLParameter("operationType", "LaunchProcessor");
        } else {
          setXSLParameter("operationType", "StepProcessor");
        }

        // set calendar window properties
        WcmController controller = getController();
        DateControlUtil.setXSLParameters(controller, this, null);
    }

    /**
     * Event handler that is called on each page refresh.
     *
     * @param request The current HTTP request.
     * @param response The current HTTP response.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        //set the XML to use
        Document xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);

        // With no step element, an empty root element still gives the XSL a document.
        if (xmlDoc != null) {
            setXML(xmlDoc);
        } else {
            setXML(
"<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
        }
    }

    /**
     * Renders the page content.
     *
     * @param w The writer to which the generated content is written.
     */
    public void render(Writer w) throws Exception {
        super.render(w);
    }

    public void onSubmit(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        /* copy the posted values into the step element */
        Enumeration pNames = request.getParameterNames();
        // A single-element array is reused for every parameter because setParameterValues takes an
        // array.
        String[] sValues = new String[1];

        // Every field below is written into this one translated step element document.
        Document xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);

        while (pNames.hasMoreElements()) {
            String sKey = (String)pNames.nextElement(); // get
            sValues[0] = request.getParameter(sKey); // get

            // map key to name of element and update if different
            boolean modified = false;

            if (sKey.equals("STEP_COMMENT")) {
                //remove carriage returns for browsers that add extra linefeeds
                if( UserAgent.getUserAgent( request ).addsExtraLinefeeds() ) {
                    StringBuffer sb = new StringBuffer( sValues[0] );
                    for (int i=0;i < sb.length(); i++) {
                        if (sb.charAt(i) == '\r' ) {
                            sb.deleteCharAt(i--);
                        }
                    }
                    sValues[0] = new String( sb );
                }
                //end of removal of carriage returns
                modified = eProcessMultilingualUtil.setParameterValues(xmlDoc, "F_Comment",
                                                           sValues); // set
            } else if (sKey.equals("WORKFLOW_SUBJECT")) {
                modified = eProcessMultilingualUtil.setParameterValues(xmlDoc, "F_Subject",
                                                           sValues); // set
            } else if (sKey.equals("STEP_RESPONSES")) {
                //if the user hasn't selected their response
                if (sValues[0] == null || sValues[0].indexOf(wsSelectResponse.toString(locale)) != -1) {
                    eProcessMultilingualUtil.setSelectedResponseTranslated(xmlDoc, sValues[0]);
                } else {
                    modified = eProcessMultilingualUtil.setSelectedResponseTranslated(xmlDoc, sValues[0]);
                }
            }
            // Runs once per request parameter; because setIsModified never lowers the flag, one
            // changed field keeps the panel modified.
            setIsModified(modified);
        }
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
        // Saving only copies the form into the step element; nothing is persisted until
        // panelFinish.
        onSubmit(request, response);
    }

    /**
     * Finish the panel: store the general info and, for processor type 1, save the step element.
     *
     * @param request The current HTTP request.
     * @param response The current HTTP response.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // update the cached copy of the document's properties
        eProcessMultilingualUtil.setStepElementGeneralInfoTranslated(processorType);
        // for processor type 1, save data now.
        if (processorType == 1) {
            //get xml stored in eprocess dp
            eProcessDataProvider.doStepElementSave(false);
            //set to false
            stepElementState.setValue("General.modified", Boolean.FALSE);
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
        // Copies the general info only when the flag is set, then clears it.
        if (isModified()) {
          eProcessMultilingualUtil.setStepElementGeneralInfoTranslated(processorType);
          stepElementState.setValue("General.modified", Boolean.FALSE);
      }
    }


    /**
     * Builds the provider, state and util lazily, because this may be called before initialize. A
     * missing flag counts as not modified.
     */
    public boolean isModified() throws Exception {
        if (eProcessDataProvider == null) {
            this.eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }
        if (stepElementState == null) {
            this.stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        }
        if (eProcessMultilingualUtil == null) {
            this.locale = getController().getClientLocale();
            this.eProcessMultilingualUtil = new EProcessMultilingualUtil(this.eProcessDataProvider,
                                                                         this.locale);
        }
        
        Boolean modified = (Boolean)stepElementState.getValue("General.modified");
        if (modified != null)
            return modified.booleanValue();
        return false;
    }

    /**
     * Only raises the flag: once true it stays true until panelFinish or setPageInfo writes
     * Boolean.FALSE.
     */
    public void setIsModified(boolean modified) throws Exception {
        Boolean modifiedCurrent = (Boolean)stepElementState.getValue("General.modified");
        //if modified is false and current is true, need to prevent the value from being set incorrectly.
        if (modifiedCurrent == null || modifiedCurrent.booleanValue() == false) {
            stepElementState.setValue("General.modified", modified);
        }
    }

    /**
     * Determines if the "Apply" button should be shown for this panel
     *
     * @return True if the "Apply" button should always be shown, false if the "Apply"
     * button should be shown only when the Panel is Modified
     */
    public boolean isApplyButtonRequired() throws Exception {
        // Other processor types show Apply only when the panel is modified.
        boolean bIsApplyAlwaysRequired = false;

        // always required for processor type 1
        if (processorType == 1)
            bIsApplyAlwaysRequired = true;

        return bIsApplyAlwaysRequired;
    }

    /**
     * Return the name of the form for panel and apply commands
     *
     * @return String that represents the name of the form
     */
    public String getFormName() {
        return WcmGeneralStepInfoPage.sFormName;
    }
}
