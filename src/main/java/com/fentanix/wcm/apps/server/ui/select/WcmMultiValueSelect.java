package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * WcmMultiValueSelect: This module supports selection of multiple values.
 * The module uses a PropertyDescs XML as input.
 * XSL/select/WcmMultiValueSelect.xsl is the formatting stylesheet. The module
 * reads and modifies a PropertyValues XML.
 */

public class WcmMultiValueSelect extends WcmWorkplaceLayoutModule {

    private WcmString wsOperationTitle = new WcmString("server.WcmMultiValueSelect.operationTitle",
    "Select Values");
 
    private WcmPropertiesUtil propertiesUtil;
    private WcmXSLModule xslModule = new WcmXSLModule();
    private  WcmTextLinksBar textLinksBar = new WcmTextLinksBar();;
    
    private WcmAuthoringDataProvider dp;
    private static final String sFormName = "WcmMultiValueSelect";
    protected String sReturnURL = null;
    
    private WcmAuthoringState authorState;
    
    // the key for the properties.
    private String propertiesXMLKey = null;
 
    /**
     * Constructor
     */
    public WcmMultiValueSelect() throws Exception {
        super();
        propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
        setName(sFormName);
    }

    /*
     * initialize the Module. Add XSL and Text Links Bar modules. Read the
     * properties XML
     */
    public void initialize() throws Exception {
        WcmController controller = getController();
        dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        
        // see if authoring state key is provided
        String authoringStateKey = controller.getPageParameter("authoringStateKey");
        if (authoringStateKey != null && authoringStateKey.length() > 0) {
            WcmAuthoringState.setKey(authoringStateKey, this);
        }

        authorState = WcmAuthoringState.getInstance(dp, controller);
        
        // add modules
        addModule(xslModule, "xslModule");
        addModule(textLinksBar, "textLinksBar");

        // pass the event URL and form name to the stylesheet
        xslModule.setXSLParameter("eventURL", getEventUrl());
        xslModule.setXSLParameter("formName", getName()); 
        
        sReturnURL = controller.getPageParameter("returnUrl");
       
        // set the stylesheet
        xslModule.setXSL("select" + File.separator + "WcmMultiValueSelect.xsl");

        // step 1: get CVL size from site property (customized for site)
        WcmWorkplaceConfig wpconfig = WcmWorkplaceConfig.getInstance(getController());
        int nCVLSize = wpconfig.getSitePrefs().getChoiceListSize();
        String cvlSize = Integer.toString(nCVLSize);

        xslModule.setXSLParameter("cvlSize", cvlSize);
        
        propertiesXMLKey = controller.getPageParameter("PropertiesXMLKey");
        Document docOutput = (Document) controller.getDataStore().getValue(propertiesXMLKey);
         authorState.classID = WcmXMLProperties.getXMLProperties(docOutput).getClassId();
        
        String propertyDescsXMLKey = controller.getPageParameter("propertyDescsXMLKey");
        Document propertiesXML = null;

        if (propertyDescsXMLKey != null) {
            propertiesXML = (Document) dp.getClassProperty(propertyDescsXMLKey);
        }

        if (propertiesXML == null) {
            propertiesXML = dp.getClassProperties(authorState.objectStoreName,
                    authorState.classID, false);
        }

        xslModule.setXML(propertiesXML);

        // push the properties document into the module property
        // for easy access to the values.
        setModuleProperty("xmlprops", propertiesXML);

        Document values = (Document) getModuleProperty("Values");

        // initialize value set if necessary
        if (values == null) {
            values = propertiesUtil.addDefaultValues(docOutput, propertiesXML,
                    authorState.propertySymname, locale);
        }
        
        // after initialization
        // restore the "chosen values" list on this page
        // to what it was before

        setModuleProperty("Values", values);
        xslModule.setXSLParameter("ChosenValues", values);
        xslModule.setXSLParameter("symname", authorState.propertySymname);
        
        // use compact mode (no Dock bar, etc).
        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle,false);
        super.initialize();

    }

    /**
     * Create the html for this module within a form
     * 
     * @param w
     *            html output stream
     */
    public void render(Writer w) throws Exception {
        // show finish to accept changes go back
        WcmString wsFinishText = new WcmString(locale, "server.WcmMultiValueSelect.acceptText",
                "To proceed with changes, click {0}Accept{1}");
        WcmString wsExitText = new WcmString(locale, "server.WcmMultiValueSelect.closeText",
                "To exit Select Values, click {0}Close{1}");
        textLinksBar.addItem(wsFinishText, getEventUrl("Save"));
        textLinksBar.addItem(wsExitText, getEventUrl("Cancel"));
        
        // write a form with the correct event url and event form fields
        // in order for events to get dispatched correctly
        w.write("<form name=\"");
        w.write(sFormName);
        w.write("\" method=\"POST\" action=\"");
        w.write(getEventUrl());
        w.write("\">");
        w.write(getEventFormFields());
        super.render(w);
        w.write("</form>");
    }


    /**
     * Cancels changes and returns to the parent Window
     */
    public void onCancel(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // no changes saved.
        // cleanup module
        cleanup();
        // return to the parent
        getController().sendRedirect(localReturnUrl(sReturnURL));
    }

    
    /**
     * onSave()
     * Sets the document property from values on the page.
     * @throws Exception 
     */
    public boolean onSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean bChanged = false;

        // step 3: set the propertyvalues XML back on the module.
        WcmDataStore ds = getController().getDataStore();

        Document docOutput = (Document) ds.getValue(propertiesXMLKey);
        Document values = getValues();
        Document xmlprops = (Document) getModuleProperty("xmlprops");

        bChanged = propertiesUtil.updatePropValues(docOutput, xmlprops,
                values, authorState.propertySymname, locale);
        ds.setValue(propertiesXMLKey, docOutput, false);

        // cleanup
        cleanup();
        // return to the parent
        getController().sendRedirect(localReturnUrl(sReturnURL));    
        return bChanged;
    }
    
    /**
     * All values need to be saved as well.
     * 
     * @throws Exception
     */
    public void onAddAll(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document values = getValues();
        Document xmlprops = (Document) getModuleProperty("xmlprops");

        // if the property requires unique elements, clear the existing values first
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(xmlprops);
        
        boolean bRequnielem = xmlPropDescs.getBooleanPropBySymname(
                    authorState.propertySymname, "/wcm:requnielem");
        
        if (bRequnielem) {
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(values);
            xmlProperties.removeAllPropValues(authorState.propertySymname);           
        }
        // add all values from CVL
        int nCVLSize = WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getChoiceListSize();
        
        values = propertiesUtil.addAllPropValues(values,
                xmlprops, authorState.propertySymname, nCVLSize, locale);
        
        setModuleProperty("Values", values);
        xslModule.setXSLParameter("ChosenValues", values);
    }

    /**
     * All chosen values need to be saved as well. The correct values are
     * obtained via a selection in the list of Choices.
     * 
     * @throws Exception
     */
    public void onAdd(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // save all values
        Document values = getValues();

        String[] choices = request.getParameterValues("AvailableChoices");

        // property descs
        Document props = (Document) getModuleProperty("xmlprops");

        values = propertiesUtil.addPropValues(values, props,
                authorState.propertySymname, choices, locale);
        setModuleProperty("Values", values);
        xslModule.setXSLParameter("ChosenValues", values);
    }

    /**
     * All values need to be saved as well.
     * 
     * @throws Exception
     */
    public void onRemoveAll(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document oValues = getValues();

        // remove all values
        WcmXMLProperties.getXMLProperties(oValues).removeAllPropValues(authorState.propertySymname);

        setModuleProperty("Values", oValues);
        xslModule.setXSLParameter("ChosenValues", oValues);
    }

    /**
     * All chosen values need to be saved as well. The correct values are
     * obtained via a selection in the list of Chosen.
     * 
     * @throws Exception
     */
    public void onRemove(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Document oValues = getValues();

        String[] chosen = request.getParameterValues("Chosen");

        WcmXMLProperties.getXMLProperties(oValues).removePropValues(
                authorState.propertySymname, chosen);

        setModuleProperty("Values", oValues);
        xslModule.setXSLParameter("ChosenValues", oValues);

    }
    
    /**
     * All chosen values need to be saved as well. The correct values are
     * obtained via a selection in the list of Chosen.
     * 
     * @throws Exception
     */
    public void onMoveUp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // save all values
        Document values = getValues();

        // the chosen items to move up
        String[] chosen = request.getParameterValues("Chosen");

        // property descs
        Document props = (Document) getModuleProperty("xmlprops");
        values = propertiesUtil.moveUp(values, props, authorState.propertySymname,
                chosen, locale);

        setModuleProperty("Values", values);
        xslModule.setXSLParameter("ChosenValues", values);
    }

    /**
     * All chosen values need to be saved as well. The correct values are
     * obtained via a selection in the list of Chosen.
     * 
     * @throws Exception
     */
    public void onMoveDown(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Document oValues = getValues();

        String[] chosen = request.getParameterValues("Chosen");

        Document props = (Document) getModuleProperty("xmlprops");

        oValues = propertiesUtil.moveDown(oValues, props,
                authorState.propertySymname, chosen, locale);

        setModuleProperty("Values", oValues);
        xslModule.setXSLParameter("ChosenValues", oValues);
    }

 
    /**
     * Gets the XML representation of current property values as defined on page.
     * 
     * @return the property values document
     * @throws Exception
     */
    protected Document getValues() throws Exception {
        Document oValues = (Document) getModuleProperty("Values");
        WcmXMLProperties oXMLValues = WcmXMLProperties.getXMLProperties(oValues);
        return oXMLValues.getThis();
    }

    /**
     * Cleans up the Module
     */
    public void cleanup() throws Exception {
        // remove old data
        setModuleProperty("xmlprops", null);
        setModuleProperty("Values", null);
    }

 

    private String localReturnUrl(String url) {
        return url != null && !getController().isLocalTarget(url) ? null : url;
    }

    public WcmXSLModule getXSLModule() {
        return xslModule;
    }

    public WcmTextLinksBar getTextLinksBar() {
        return textLinksBar;
    }


}
