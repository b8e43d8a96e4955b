/*
 * Implements a page that edits the list of values of one multi-valued property. The values are
 * typed into a form and kept in a working "Values" module property. initialize loads the output
 * properties document from the controller data store and the class property descriptions. It seeds
 * the working values from defaults when none exist yet and hands both to an XSL form. The Add,
 * Remove, MoveUp and MoveDown events each rewrite the working document and republish it as the
 * "ChosenValues" XSL parameter. Save merges the working values into the data-store document, and
 * Save and Cancel both clear the module properties and redirect to the return URL.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceException;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmMultiValueDataInput extends WcmWorkplaceLayoutModule {

    /**
     * Localized title passed to setOperationTitle at the end of initialize.
     */
    private WcmString wsOperationTitle = new WcmString("server.WcmMultiValueDataInput.operationTitle",
        "Select Values");

    private WcmPropertiesUtil propertiesUtil;

    private WcmAuthoringDataProvider dp;

    /**
     * Uses the inner WcmInputForm rather than a plain WcmXSLModule, so the XSL output is wrapped
     * in a form that posts back to this module's event URL.
     */
    private WcmInputForm xslModule = new WcmInputForm();

    private WcmTextLinksBar textLinksBar = new WcmTextLinksBar();

    /**
     * Holds the caller's returnUrl only when the controller reports it as a local target;
     * otherwise it stays null, and that null value is what onSave and onCancel redirect to.
     */
    private String sReturnURL = null;

    private static final String sFormName = "WcmMultiValueDataInput";

    /**
     * Window-property key under which onSave stores the updated properties document; derived from
     * the authoring state in initialize.
     */
    private String propCacheKey;

    private WcmAuthoringState authorState;

    /**
     * Data-store key of the properties document being edited; set in initialize and read again by
     * onSave.
     */
    private String propertiesXMLKey = null;

    public WcmMultiValueDataInput() throws Exception {
        propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
        setName(sFormName);
    }

    /**
     * The data provider and authoring state are resolved first because every later step reads
     * objectStoreName, selectedID, classID or propertySymname from them.
     */
    public void initialize() throws Exception {

        WcmController controller = getController();

        // intialize our data provider.
        dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Fails fast with a localized error naming this module when no authoring data provider is
        // registered.
        if (dp == null) { throw new WcmException(locale,
            "server.WcmMultiValueDataInput.dataProviderUndefined", "WcmAuthoringDataProvider undefined: {0}",
            getName()); }

        // set a key for pageParam that the state will be stored on.
        String authoringStateKey = controller.getPageParameter("authoringStateKey");
        // An empty or absent key is ignored; a non-empty one is registered before getInstance is
        // called below.
        if (authoringStateKey != null && authoringStateKey.length() > 0) {
            WcmAuthoringState.setKey(authoringStateKey, this);

        }

        authorState = WcmAuthoringState.getInstance(dp, controller);

        // With no selected object the plain key "OutputXML" is used; otherwise the store name and
        // ID are appended, e.g. store "OS1" and ID "{A}" give "OutputXMLOS1{A}".
        if (authorState.selectedID == null || authorState.selectedID.equals("")) {
            propCacheKey = "OutputXML";
        }
        else {
            propCacheKey = new StringBuffer().append("OutputXML").append(authorState.objectStoreName).append(
                authorState.selectedID).toString();
        }

        // fetch the eventUrl
        xslModule.setXSLParameter("eventURL", getEventUrl());
        // fetch the return URL
        sReturnURL = controller.getPageParameter("returnUrl");
        if (sReturnURL != null && !controller.isLocalTarget(sReturnURL))
            sReturnURL = null;

        Locale locale = DateControlUtil.getLocale(controller);
        xslModule.setXSLParameter("locale", WcmUi.encodeLocale(locale));

        // Relative stylesheet path, e.g. "select/WcmMultiValueDataInput.xsl" where the file
        // separator is "/".
        String sFile = new StringBuffer().append("select").append(File.separator).append(sFormName).append(
            ".xsl").toString();
        xslModule.setXSL(sFile);
        addModule(xslModule, "xslModule");
        addModule(textLinksBar, "textLinksBar");

        // get the xml passed in with key propertiesXMLKey. We are getting value from
        // datastore here
        propertiesXMLKey = controller.getPageParameter("PropertiesXMLKey");
        Document docOutput = (Document) controller.getDataStore().getValue(propertiesXMLKey);

        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docOutput);

        // classID is taken from the document being edited and must be set before the
        // getClassProperties fallback below uses it.
        authorState.classID = xmlProperties.getClassId();

        // property descs xml key passed in as page parameter
        String propertyDescsXMLKey = controller.getPageParameter("propertyDescsXMLKey");
        Document propertiesXML = null;
        // A cached descriptions document under the passed key is preferred; if there is no key or
        // nothing cached, the descriptions are loaded for the store and class.
        if (propertyDescsXMLKey != null) propertiesXML = (Document) dp.getClassProperty(propertyDescsXMLKey);
        if (propertiesXML == null) propertiesXML = dp.getClassProperties(authorState.objectStoreName,
            authorState.classID, false);
        xslModule.setXML(propertiesXML);
        // Stored as "xmlprops" so the event handlers can reach the descriptions on later requests
        // without reloading them.
        setModuleProperty("xmlprops", propertiesXML);

        // Get the values from the module properties
        Document values = (Document) getModuleProperty("Values");
        // An existing Values document is kept, so edits made by the event handlers are not
        // replaced by defaults; only when none exists are defaults derived from the output
        // document for this property.
        if (values == null) {
            values = propertiesUtil.addDefaultValues(docOutput, propertiesXML, authorState.propertySymname,
                locale);
        }
        setModuleProperty("Values", values);
        xslModule.setXSLParameter("ChosenValues", values);
        xslModule.setXSLParameter("symname", authorState.propertySymname);

        setMode(OPERATION_MODE);

        setOperationTitle(wsOperationTitle, true);

        super.initialize();

        // Adds the date-control headers and XSL parameters for the request locale after the layout
        // is initialized.
        DateTimeControl.includeHeaders(controller, DateControlUtil.getLocale(controller));

        DateControlUtil.setXSLParameters(controller, xslModule, null);
    }

    /**
     * Adds the Accept and Close links, which point to the Save and Cancel events, and then renders
     * the layout.
     */
    public void render(Writer w) throws Exception {
        // Create data for the text links bar.
        WcmString wsFinishText = new WcmString(locale,
            "server.WcmMultiValueDataInput.acceptText", "To proceed with changes, click {0}Accept{1}");
        WcmString wsExitText = new WcmString(locale, "server.WcmMultiValueDataInput.closeText",
            "To close Select Values, click {0}Close{1}");
        textLinksBar.addItem(wsFinishText, getEventUrl("Save"));
        textLinksBar.addItem(wsExitText, getEventUrl("Cancel"));

        super.render(w);
    }

    /**
     * Drops the working values without touching the data-store document.
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        cleanup();
        getController().sendRedirect(sReturnURL);
    }

    /**
     * updatePropValues writes the working values for this property into the data-store document
     * and reports whether anything changed, which is returned. The same document is then stored as
     * a window property under propCacheKey.
     */
    public boolean onSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document values = getValues();
        Document xmlprops = (Document) getModuleProperty("xmlprops");

        Document docOutput = (Document) getController().getDataStore().getValue(propertiesXMLKey);
        boolean bChanged = propertiesUtil.updatePropValues(docOutput, xmlprops, values, authorState.propertySymname,
            locale);
        dp.setWindowProperty(propCacheKey, docOutput, false);

        cleanup();
        getController().sendRedirect(sReturnURL);
        return bChanged;
    }

    /**
     * Reads the single value typed into the field named after the property symbolic name; an empty
     * or missing value does nothing.
     */
    public void onAdd(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Get the selected items
        String input = request.getParameter(authorState.propertySymname);
        // Collects conversion and validation failures so they are shown together on the exception
        // page instead of being thrown.
        ArrayList strExceptions = new ArrayList();
        if (input != null && !input.equals("")) {

            Document props = (Document) getModuleProperty("xmlprops");
            String dataType = WcmXMLPropDescs.getXMLPropDescs(props)
                .getPropTypeByName(authorState.propertySymname);

            String name = WcmXMLPropDescs.getXMLPropDescs(props).getPropNameBySymName(
                authorState.propertySymname);
            // Stays null unless the date branch fills it, and is then passed to validate.
            TimeZone tz = null; //a local variable to hold the timezone in case we need multiple dates
            try {
                // Convert date input to ISO form
                if (dataType.charAt(0) == '3' && input != null) {
                    // Per the type code check above, date input is re-read from the request as an
                    // ISO string, and the controller's time zone is captured for validation.
                    input = DateTimeControl.getISODate(DateControlUtil.getLocale(getController()), request,
                        authorState.propertySymname, false);
                    if (tz == null) tz = DateControlUtil.getTimeZone(getController());
                }

                // Checked again because the date conversion can replace the input with null or an
                // empty string.
                if (input != null && !input.equals("")) {
                    // validate returns the value to store, and that returned value, not the raw
                    // input, is appended to the working values.
                    input = propertiesUtil.validate(props, authorState.propertySymname, dataType, input,
                        locale, tz);

                    Document values = getValues();
                    String[] toAdd = { input };
                    values = propertiesUtil.addPropValues(values, props, authorState.propertySymname, toAdd,
                        locale);
                    setModuleProperty("Values", values);
                    xslModule.setXSLParameter("ChosenValues", values);
                }
            }
            catch (WcmException e) {
                // WcmException messages are localized with the module locale, while other
                // exceptions use getLocalizedMessage; both are tagged with the property's symbolic
                // and display names.
                strExceptions.add(new WorkplaceException("server.WcmPropertiesUtil.invalidateValue",
                    "{0}", e.toString(locale), authorState.propertySymname, name));

            }
            catch (Exception e) {
                strExceptions.add(new WorkplaceException("server.WcmPropertiesUtil.invalidateValue",
                    "{0}", e.getLocalizedMessage(), authorState.propertySymname, name));

            }
        }

        // Open the exception page if errors occur
        if (strExceptions.size() > 0) WcmPropertiesUtil.openExceptionPage(strExceptions, getController(),
            getName());
    }

    /**
     * Removes every value listed in the posted "Chosen" parameters from the working document in
     * place, then republishes it.
     */
    public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document valueDoc = getValues();

        String[] chosen = request.getParameterValues("Chosen");

        WcmXMLProperties.getXMLProperties(valueDoc).removePropValues(authorState.propertySymname, chosen);

        setModuleProperty("Values", valueDoc);
        xslModule.setXSLParameter("ChosenValues", valueDoc);
    }

    /**
     * moveUp returns the reordered document, which replaces both the module property and the XSL
     * parameter.
     */
    public void onMoveUp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document values = getValues();
        String[] chosen = request.getParameterValues("Chosen");

        Document props = (Document) getModuleProperty("xmlprops");

        values = propertiesUtil.moveUp(values, props, authorState.propertySymname, chosen, locale);
        setModuleProperty("Values", values);
        xslModule.setXSLParameter("ChosenValues", values);
    }

    public void onMoveDown(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document values = getValues();
        String[] chosen = request.getParameterValues("Chosen");
        Document props = (Document) getModuleProperty("xmlprops");
        values = propertiesUtil.moveDown(values, props, authorState.propertySymname, chosen, locale);
        setModuleProperty("Values", values);
        xslModule.setXSLParameter("ChosenValues", values);
    }

    /**
     * Wraps the working Values document and returns the underlying document, so callers edit the
     * same stored values.
     */
    protected Document getValues() throws Exception {
        Document oValues = (Document) getModuleProperty("Values");

        WcmXMLProperties oXMLValues = WcmXMLProperties.getXMLProperties(oValues);
        return oXMLValues.getThis();
    }

    /**
     * Clearing both properties means the next initialize reseeds Values from defaults.
     */
    public void cleanup() throws Exception {
        setModuleProperty("xmlprops", null);
        setModuleProperty("Values", null);

    }

    /**
     * XSL module whose output is enclosed in a POST form named sFormName, with the enclosing
     * module's event URL and event form fields, so submitted buttons reach the on* handlers above.
     */
    private class WcmInputForm extends WcmXSLModule {
        public void render(Writer w) throws Exception {
            // Render form tag
            w.write("<form name=\"");
            w.write(sFormName);
            w.write("\" method=\"POST\" action=\"");
            w.write(WcmMultiValueDataInput.this.getEventUrl());
            w.write("\">");

            // Include required form fields
            w.write(WcmMultiValueDataInput.this.getEventFormFields());

            // Call super's render method
            super.render(w);

            // Render end form tag
            w.write("</form>");
        }
    }

    /**
     * Exposes the links bar that render fills with the Accept and Close items.
     */
    public WcmTextLinksBar getTextLinksBar() {
        return textLinksBar;
    }
}
