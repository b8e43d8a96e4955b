/*
 * Implements a page that edits one multi-valued property whose values come from a choice list
 * rather than typed text. The working values are buffered in the "BufferXML" data-provider window
 * property, and the return URL is remembered in the "RetURL" module property across requests.
 * initialize branches on the "op" page parameter to capture or reuse that URL. It also resolves
 * the properties document and descriptions and gathers the choice list for the XSL form. Add opens
 * a choice-navigation popup fed with the current buffer, while Remove and the move events rewrite
 * the buffer. Save and Cancel clear the buffer, RetURL and the descriptions before redirecting
 * through checkedReturnUrl.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmMultiValueHierSelect extends WcmWorkplaceLayoutModule {
    /**
     * Static localized texts for the Accept and Close links and the title, shared by all
     * instances.
     */
    private static final WcmString wsFinishText = new WcmString("server.WcmMultiValueHierSelect.acceptText",
        "To proceed with changes, click {0}Accept{1}");

    private static final WcmString wsExitText = new WcmString("server.WcmMultiValueHierSelect.closeText",
        "To close Select Values, click {0}Close{1}");

    private static final WcmString wsOperationTitle = new WcmString(
        "server.WcmMultiValueHierSelect.operationTitle", "Select Values");

    private static final String FORM_NAME = "WcmMultiValueHierSelect";

    private WcmPropertiesUtil propertiesUtil;

    private WcmAuthoringDataProvider dp;

    /**
     * Authoring state that supplies the store name, selected ID and label, class, choice ID,
     * object type and property symbolic name used throughout.
     */
    private WcmAuthoringState state = null;

    private WcmXSLModule xslModule = new WcmXSLModule();

    private WcmTextLinksBar textLinksBar = new WcmTextLinksBar();

    /**
     * Window-property key under which onSave stores the updated properties document.
     */
    private String propCacheKey;

    /**
     * Data-store key of the document being edited; kept across requests through the "PropertyKey"
     * window property.
     */
    private String propertiesXMLKey = null;

    /**
     * Return URL, either just read from the request or restored from the "RetURL" module property.
     */
    private String sRetURL;

    public WcmMultiValueHierSelect() throws Exception {
        propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
        setName(FORM_NAME);
    }

    /**
     * Modules are added first, then state and keys are resolved, because the XSL parameters set
     * afterwards depend on them.
     */
    public void initialize() throws Exception {

        WcmController controller = getController();

        // intialize our data provider.
        dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        addModule(xslModule, "xslModule");
        addModule(textLinksBar, "textLinksBar");

        String authoringStateKey = controller.getPageParameter("authoringStateKey");
        if (authoringStateKey != null && authoringStateKey.length() > 0) {
            WcmAuthoringState.setKey(authoringStateKey, this);
        }
        // On the "SaveReturnURL" operation the state is obtained with the controller and a
        // non-empty returnUrl is saved to RetURL; on other requests the state is obtained from the
        // provider alone and the saved URL is reused.
        String sPageParam = controller.getNewPageParameter("op");
        if (sPageParam != null && sPageParam.equals("SaveReturnURL")) {
            state = WcmAuthoringState.getInstance(dp, controller);

            // read the return URL from the new page parameters and remember it
            sPageParam = controller.getNewPageParameter("returnUrl");
            if (sPageParam != null && !sPageParam.equals("")) {
                sRetURL = sPageParam;
                setModuleProperty("RetURL", sRetURL);
            }
        }
        else {
            state = WcmAuthoringState.getInstance(dp);

            // use the return URL remembered in the module properties
            sPageParam = (String) getModuleProperty("RetURL");
            if (sPageParam != null && !sPageParam.equals("")) {
                sRetURL = sPageParam;
            }
        }

        // With no selected ID the key is "OutputXML"; otherwise the store name and ID are
        // appended, e.g. "OS1" and "{A}" give "OutputXMLOS1{A}".
        if (state.selectedID == null || state.selectedID.equals("")) {
            propCacheKey = "OutputXML";
        }
        else {
            propCacheKey = new StringBuffer().append("OutputXML").append(state.objectStoreName).append(
                state.selectedID).toString();
        }

        // setup the choice navigation file reference
        String sParams = new StringBuffer().append("eventTarget=").append(getName()).append(
            "&eventName=ChangePage" + "&returnUrl=").append(getBaseUrl()).append("&targetUrl=").append(
            getBasePath()).toString();
        // The jsp path is appended after targetUrl, so for base path "/wcm" the page parameters
        // end with "&targetUrl=/wcm/properties/WcmChoiceNavigationSelect.jsp".
        xslModule.setXSLParameter("ChoiceNavigationPage", getPageUrl(null, new StringBuffer().append(
            sParams).append("/properties/WcmChoiceNavigationSelect.jsp").toString()));

        // set the event URL for the form submission
        xslModule.setXSLParameter("eventURL", getEventUrl());

        // set the form name
        xslModule.setXSLParameter("formName", getFormName());

        // set the base file for the control
        String sFile = new StringBuffer().append("select").append(File.separator).append(FORM_NAME).append(
            ".xsl").toString();
        xslModule.setXSL(sFile);

        // get the xml passed in with key propertiesXMLKey. We are getting value from
        // datastore here
        propertiesXMLKey = controller.getPageParameter("PropertiesXMLKey");
        // A passed key is remembered in the window; requests that lack it, such as event posts,
        // read it back from there.
        if (propertiesXMLKey != null)
            dp.setWindowProperty("PropertyKey", propertiesXMLKey, false);
        else propertiesXMLKey = (String) dp.getWindowProperty("PropertyKey");
        Document docOutput = (Document) controller.getDataStore().getValue(propertiesXMLKey);
        // classID must be set here before the descriptions fallback below loads class properties
        // with it.
        state.classID = WcmXMLProperties.getXMLProperties(docOutput).getClassId();

        String propertyDescsXMLKey = controller.getPageParameter("propertyDescsXMLKey");
        Document propertiesXML = null;
        if (propertyDescsXMLKey != null) {
            propertiesXML = (Document) dp.getClassProperty(propertyDescsXMLKey);
        }
        if (propertiesXML == null) propertiesXML = dp.getClassProperties(state.objectStoreName,
            state.classID, false);

        WcmXMLPropDescs propDescs = WcmXMLPropDescs.getXMLPropDescs(propertiesXML);

        // Both values are read from the descriptions for the current property and passed to the
        // stylesheet.
        String requnielem = propDescs.getPropValueBySymname(state.propertySymname, "/wcm:requnielem");
        xslModule.setXSLParameter("requnielem", requnielem);

        String propertyName = propDescs.getPropValueBySymname(state.propertySymname, "/wcm:name");
        xslModule.setXSLParameter("PropName", propertyName);

        // Kept for onSave and the move handlers; cleanup clears it.
        setModuleProperty("xmlprops", propertiesXML);

        // Get the values from the dp
        Document values = (Document) dp.getWindowProperty("BufferXML");
        // The buffer is seeded from defaults only once; later requests keep the edited buffer
        // until Save or Cancel clears it.
        if (values == null) {
            values = propertiesUtil.addDefaultValues(docOutput, propertiesXML, state.propertySymname,
                locale);
            dp.setWindowProperty("BufferXML", values, false);
        }
        xslModule.setXML(values);
        xslModule.setXSLParameter("symname", state.propertySymname);

        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle, false);

        // Looks first for a cached list under "propChoiceList" plus store name and choice ID.
        // Failing that it uses the list embedded in the descriptions and caches it, and otherwise
        // fetches the list from the provider without caching it.
        Document choicesXML = (Document) dp.getClassProperty("propChoiceList" + state.objectStoreName
            + state.choiceID);
        if (choicesXML == null) {
            choicesXML = propDescs.getChoiceListXML(state.propertySymname);
            if (choicesXML != null) {
                dp.setClassProperty("propChoiceList" + state.objectStoreName + state.choiceID, choicesXML,
                    true);
            }
            else choicesXML = dp.getPropertyChoiceList(state.objectStoreName, state.choiceID, -1, false);
        }

        xslModule.setXSLParameter("ChoicesXML", choicesXML);

        super.initialize();
    }

    /**
     * Name used for the form tag, the form-submit links and the formName XSL parameter.
     */
    public String getFormName() {
        return FORM_NAME;
    }

    /**
     * The Accept and Close links submit this form with the Save and Cancel events; the layout
     * output is enclosed in the POST form.
     */
    public void render(Writer w) throws Exception {

        textLinksBar.addItem(wsFinishText, getFormSubmitUrl(FORM_NAME, "Save", null));
        textLinksBar.addItem(wsExitText, getFormSubmitUrl(FORM_NAME, "Cancel", null));

        // Render form tag
        w.write("<form name=\"");
        w.write(FORM_NAME);
        w.write("\" method=\"POST\" action=\"");
        w.write(getEventUrl());
        w.write("\">");

        // call super's writer method
        super.render(w);

        // Render end form tag
        w.write("</form>");
    }

    /**
     * Clears the descriptions, the remembered return URL and the buffer so the next visit starts
     * from defaults, then redirects.
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {

        cleanup();
        // dereference all the objects
        setModuleProperty("RetURL", null);
        dp.setWindowProperty("BufferXML", null, false);
        response.sendRedirect(checkedReturnUrl(sRetURL));
    }

    /**
     * Merges the buffer into the data-store document and returns whether it changed. The updated
     * document is stored under propCacheKey before the module state is cleared.
     */
    public boolean onSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document values = getValues();
        Document xmlprops = (Document) getModuleProperty("xmlprops");

        Document docOutput = (Document) getController().getDataStore().getValue(propertiesXMLKey);
        boolean bChanged = propertiesUtil.updatePropValues(docOutput, xmlprops, values, state.propertySymname,
            locale);
        dp.setWindowProperty(propCacheKey, docOutput, false);

        cleanup();
        // dereference all the objects
        setModuleProperty("RetURL", null);
        dp.setWindowProperty("BufferXML", null, false);

        response.sendRedirect(checkedReturnUrl(sRetURL));
        return bChanged;
    }

    /**
     * Does not change the buffer itself; it opens a 400 by 450 popup on the choice-navigation page
     * with the context it needs.
     */
    public void onAdd(HttpServletRequest request, HttpServletResponse response) throws Exception {

        WcmController controller = getController();

        /* get the choices page */
        WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append(
            "/properties/WcmChoiceNavigationSelect.jsp").toString());
        url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(state.objectStoreName));
        url.addParameter("propertySymname", state.propertySymname);
        url.addParameter("label", WcmEncodingUtil.encodeLabel(state.selectedLabel));
        url.addParameter("choiceId", state.choiceID);
        url.addParameter("id", state.selectedID);
        url.addParameter("objectType", state.objectType);
        url.addParameter("requestedWindowId", new StringBuffer().append("choice_").append(state.choiceID).toString());

        // A fresh data-store key, "global.PropertiesXML" followed by the current millisecond
        // count, passes a snapshot of the buffered values to the popup.
        String key = new StringBuffer().append("global.PropertiesXML").append(System.currentTimeMillis()).toString();
        controller.getDataStore().setValue(key, getValues());
        url.addParameter("PropertiesXMLKey", key);
        WcmURLBuilder myurl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append(
            "/WcmCloseWindow.jsp").toString());
        // The popup returns to a close-window page whose refreshUrl reloads this page.
        myurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getPageUrl()));

        // The close-window URL is encoded once more because it becomes a parameter value of the
        // popup URL.
        url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(myurl.toString()));

        String destinationUrl = url.toString();

        controller.openPopup(destinationUrl, null, 400, 450);
    }

    /**
     * Removes the posted "Chosen" values from the buffer in place and stores the same document
     * back.
     */
    public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document oValues = getValues();

        WcmXMLProperties oXMLValues = WcmXMLProperties.getXMLProperties(oValues);
        String[] chosen = request.getParameterValues("Chosen");
        oXMLValues.removePropValues(state.propertySymname, chosen);
        dp.setWindowProperty("BufferXML", oXMLValues.getThis(), false);
        xslModule.setXSLParameter("ChosenValues", oXMLValues.getThis());

    }

    /**
     * moveUp returns the reordered document, which replaces the buffer and the XSL parameter.
     */
    public void onMoveUp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document values = getValues();
        String[] chosen = request.getParameterValues("Chosen");
        Document props = (Document) getModuleProperty("xmlprops");

        values = propertiesUtil.moveUp(values, props, state.propertySymname, chosen, locale);
        dp.setWindowProperty("BufferXML", values, false);
        xslModule.setXSLParameter("ChosenValues", values);
    }

    public void onMoveDown(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document valueDoc = getValues();
        String[] chosen = request.getParameterValues("Chosen");

        // move the chosen values down in valueDoc
        Document props = (Document) getModuleProperty("xmlprops");
        valueDoc = propertiesUtil.moveDown(valueDoc, props, state.propertySymname, chosen, locale);
        dp.setWindowProperty("BufferXML", valueDoc, false);
        xslModule.setXSLParameter("ChosenValues", valueDoc);
    }

    /**
     * Reads the current buffer; every handler that changes values starts here.
     */
    protected Document getValues() throws Exception {
        Document values = (Document) dp.getWindowProperty("BufferXML");
        WcmXMLProperties xmlValues = WcmXMLProperties.getXMLProperties(values);

        return xmlValues.getThis();
    }

    /**
     * A null URL passes through unchanged, a local target is kept, and any other URL is replaced
     * by the base URL.
     */
    private String checkedReturnUrl(String url) throws Exception {
        return url == null || getController().isLocalTarget(url) ? url : getBaseUrl();
    }

    /**
     * Only the descriptions are cleared here; onSave and onCancel also clear RetURL and BufferXML
     * themselves.
     */
    public void cleanup() throws Exception {

        setModuleProperty("xmlprops", null);
    }
}
