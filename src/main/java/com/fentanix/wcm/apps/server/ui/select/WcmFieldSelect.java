/*
 * Lets a user edit the list of values of one data field of a step element in a separate page or
 * window. initialize loads the step element document from the data provider and keeps a deep copy
 * in a module property keyed by the field name, so edits made by onAdd and onSelectRemove persist
 * across requests. onAccept validates the submitted form and writes the values into the original
 * document, or into the copy with an error popup when validation fails. onClose and onBannerClose
 * drop the copy. Form inputs are tied to value positions by the prefixes "Ep]", "DT]" and "RM]"
 * followed by a 1-based index.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.FieldUtil;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * It allows user to modify data field
 */
public class WcmFieldSelect extends WcmWorkplaceLayoutModule
{
    /**
     * Serves as the module name and builds the stylesheet path "select/WcmFieldSelect.xsl" in
     * initialize.
     */
    private static final String MODULE_NAME = "WcmFieldSelect";
    private static final String FORM_NAME = "FieldSelect";
    /**
     * Prefix of request parameters that mark a value for removal, followed by its 1-based index;
     * for example "RM]2" refers to value index 1. The same string is handed to the XSL as
     * remove_prefix so the form and the parser agree.
     */
    private static final String REMOVE_PREFIX = "RM]";
    
    /**
     * Localizable title; toString(locale) yields the text for the current locale.
     */
    private static final WcmString wsTitle =
            new WcmString("server.WcmFieldSelect.Title",
                          "Modify Data Field");
    
    /**
     * Link texts for the links bar, resolved with toString(locale) before being added.
     */
    private static final WcmString wsAddNewText =
            new WcmString("server.WcmFieldSelect.AddNewText",
                          "To add a new item, click {0}Add New{1}");

    private static final WcmString wsAcceptText = 
            new WcmString("server.WcmFieldSelect.AcceptText",
                          "To save your changes, click {0}Accept{1}");

    private static final WcmString wsExitText = 
            new WcmString("server.WcmFieldSelect.ExitText",
                          "To exit Modify Data Field, click {0}Exit{1}");

    private static final WcmString wsCloseText =
            new WcmString("server.WcmFieldSelect.closeText",
                          "To close Modify Data Field, click {0}Close{1}");

    /**
     * Obtained in initialize, which throws a WcmException if the provider cannot be found.
     */
    private WcmEProcessDataProvider eProcessDataProvider = null;
    /**
     * Shared state object in which setIsModified records the "Fields.modified" flag.
     */
    private WcmStepElementState stepElementState = null;
    private WcmXSLModule xslModule = null;
    private WcmTextLinksBar linksBar = null;
    /**
     * Decoded from the "fieldName" page parameter; also the key of the module property that holds
     * workDoc.
     */
    private String fieldName;
    /**
     * When null, the links bar shows the Close text instead of Exit, and onClose closes the window
     * instead of redirecting.
     */
    private String returnUrl;

    /**
     * The provider's step element; onAccept writes accepted values into it.
     */
    private Document xmlDoc = null;
    /**
     * Deep copy of xmlDoc that holds edits in progress; it is what the page renders.
     */
    private Document workDoc = null;

    /**
     * Set by saveChanges from the FieldUtil error list and read right after by onAdd and onAccept;
     * null until saveChanges has run.
     */
    private ArrayList exceptions;
    
    /**
     * Constructor of WcmFieldSelect class
     */
    public WcmFieldSelect() throws Exception
    {
        // The name is set here so getName works later for the eventTarget XSL parameter and the
        // exception key.
        setName(MODULE_NAME);
    }

    /**
     * Get required resources for the opeartion
     * @throws Exception
     *     error occured
     */
    public void initialize() throws Exception
    {
        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider(
            "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        if (eProcessDataProvider == null)
        {
            throw new WcmException(locale,
                                    "server.WcmFieldSelect.dataProviderUndefined",
                                    "WcmEProcessDataProvider undefined: {0}",
                                    getName());
        }
        // The state instance is fetched through the data provider, so every module using the same
        // provider sees the same flags.
        stepElementState = WcmStepElementState.getGlobalInstance(
                                                      eProcessDataProvider);
        xmlDoc = (Document) eProcessDataProvider.getStepElement(false);

        WcmController controller = getController();
        
        // Registers for the global BannerClose event, which onBannerClose handles by closing like
        // the Close link.
        subscribeGlobalEvent("BannerClose");
        fieldName = WcmEncodingUtil.decodeLabel(
                                    controller.getPageParameter("fieldName"));
        returnUrl = controller.getPageParameter("returnUrl");
        
        xslModule = new WcmXSLModule();
        addModule(xslModule, "XSLModule");
        
        linksBar = new WcmTextLinksBar();
        addChild(linksBar, "linksBar");
        
        // Each link submits FORM_NAME with an event name, so the current form inputs travel with
        // Accept, Add and Close.
        String acceptUrl = getFormSubmitUrl(FORM_NAME, "Accept", null);
        linksBar.addItem(wsAcceptText.toString(locale), acceptUrl);

        String addNewUrl = getFormSubmitUrl(FORM_NAME, "Add", null);
        linksBar.addItem(wsAddNewText.toString(locale), addNewUrl);
        
        String cancelUrl = getFormSubmitUrl(FORM_NAME, "Close", null);
        // Exit and Close differ only in text; both use the same Close submit URL.
        if (returnUrl != null)
            linksBar.addItem(wsExitText.toString(locale), cancelUrl);
        else
            linksBar.addItem(wsCloseText.toString(locale), cancelUrl);
        
        addModule(linksBar, "LinksBar");
        
        setOperationTitle(wsTitle, false);
        setMode(OPERATION_MODE);
        
        super.initialize();

        xslModule.setXSL("select"+File.separator+MODULE_NAME+".xsl");
        xslModule.setXSLParameter("baseUrl", getPageUrl(null, null));
        xslModule.setXSLParameter("eventURL", getEventUrl());
        xslModule.setXSLParameter("eventTarget", getName());
        xslModule.setXSLParameter("returnUrl", returnUrl);
        xslModule.setXSLParameter("fieldName", fieldName);
        xslModule.setXSLParameter("formName", FORM_NAME);
        // These prefixes must match the strings parsed in saveChanges, otherwise submitted inputs
        // would be ignored.
        xslModule.setXSLParameter("ep_prefix", "Ep]");
        xslModule.setXSLParameter("date_prefix", "DT]");
        xslModule.setXSLParameter("remove_prefix", REMOVE_PREFIX);
        DateTimeControl.includeHeaders(controller, locale);
        DateControlUtil.setXSLParameters(controller, xslModule, null);
        xslModule.setXSLParameter("locale", WcmUi.encodeLocale(locale));
        
        // Reuses the copy from an earlier request so pending adds and removals survive; only the
        // first visit clones xmlDoc and stores it.
        workDoc = (Document)getModuleProperty(fieldName);
        if (workDoc == null)
        {
            workDoc = (Document) xmlDoc.cloneNode(true);
            setModuleProperty(fieldName, workDoc);
        }
    }
    
    /**
     * Render the page
     * @param request
     *     HttpServletRequest object
     * @param response
     *     HttpServletResponse object
     * @throws Exception
     *     error occured
     */
    public void onStartPage(HttpServletRequest request,
                            HttpServletResponse response) throws Exception
    {
        // Falls back to an empty eProcessRtXML root when there is no working copy.
        if (workDoc != null)
            xslModule.setXML(workDoc);
        else
        {
            xslModule.setXML(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
        }
        
        super.onStartPage(request, response);
        // The banner is adjusted after the superclass has handled the page start.
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
    }
    
    /**
     * Get name of the form the operation displays
     * @return
     *     name of the form
     */
    public String getFormName()
    {
        return FORM_NAME;
    }

    /**
     * Add a new value to the field
     * @param request
     *     HttpServletRequest object
     * @param response
     *     HttpServletResponse object
     * @throws Exception
     *     error occured
     */
    public void onAdd(HttpServletRequest request,
                      HttpServletResponse response) throws Exception
    {
        // Writes every submitted value, including ones marked for removal, into the copy so typed
        // edits are not lost when a value is added. On validation errors a popup lists them and
        // the method still goes on to add the value.
        saveChanges(request, workDoc, true);
        if (exceptions.size() > 0)
        {
            openExceptionPage();
        }

        // set NodeValues for the parameter
        Element fieldElement = (Element)
                          eProcessDataProvider.getParameterNode(workDoc,
                                                                fieldName);
        // The Type attribute picks the default for the new value: "0", "", "true", "0.0" or the
        // current time in GMT in yyyyMMdd'T'HHmmss'Z' form; any other type leaves the value null.
        String sType = fieldElement.getAttribute("Type");
        
        String[] sValues = new String [1];
        if (WcmString.compare(sType, "int") == 0)
        {
            sValues[0] = "0";
        }
        else if (WcmString.compare(sType, "string") == 0)
        {
            sValues[0] = "";
        }
        else if (WcmString.compare(sType, "boolean") == 0)
        {
            sValues[0] = "true";
        }
        else if (WcmString.compare(sType, "float") == 0)
        {
            sValues[0] = "0.0";
        }
        else if (WcmString.compare(sType, "time") == 0)
        {
            Date theDate = new Date();
            OptimizedDateFormat sdf = new OptimizedDateFormat(
                                             "yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            sValues[0] = sdf.format(theDate);
        }
        
        eProcessDataProvider.addParameterValues(workDoc, fieldName, sValues);

        // Because saveChanges ran with bAddOnly true and kept every value, each checked "RM]n" is
        // applied again here by setting state "3" on index n-1, so the value stays marked for
        // removal.
        Enumeration pNames = request.getParameterNames();
        String sElem;
        String sIdx;
        while (pNames.hasMoreElements())
        {
            sElem = (String)pNames.nextElement();
            if (sElem.startsWith(REMOVE_PREFIX))
            {
                if (request.getParameter(sElem) != null)
                {
                    sIdx = sElem.substring(REMOVE_PREFIX.length());
                    eProcessDataProvider.setParameterValueState(workDoc, fieldName,
                   	                                       Integer.parseInt(sIdx)-1,
                   	                                       "3");
                }
            }
        }
    }

    /** Remove the selected value
     * @param request
     *     HttpServletRequest object
     * @param response
     *     HttpServletResponse object
     * @throws Exception
     *     error occured
     */
    public void onSelectRemove(HttpServletRequest request,
                               HttpServletResponse response) throws Exception
    {
        // eventParam1 carries the 1-based index, so "2" becomes index 1.
        int idx = Integer.parseInt(URLDecoder.decode(
                                   request.getParameter("eventParam1")))-1;
        String sStatus = eProcessDataProvider.getParameterValueState(workDoc,
        		                                                fieldName, idx);
        // Toggles the mark: a value with no state or state "3" gets an empty state, any other
        // state gets "3", so a second click undoes a removal.
        if (sStatus == null || sStatus.equals("3"))
        {
        	eProcessDataProvider.setParameterValueState(workDoc, fieldName, idx, "");
        }
        else
        {
        	eProcessDataProvider.setParameterValueState(workDoc, fieldName, idx,
        			"3");
        }
    }

    /**
     * User clicks "Accept" button
     * @param request
     *     HttpServletRequest object
     * @param response
     *     HttpServletResponse object
     * @throws Exception
     *     error occured
     */
    public void onAccept(HttpServletRequest request,
                         HttpServletResponse response) throws Exception
    {
        // With bAddOnly false, values whose "RM]n" box is checked are skipped and so drop out of
        // the list. On validation errors saveChanges writes into workDoc instead, leaving xmlDoc
        // unchanged.
        boolean modified = saveChanges(request, xmlDoc, false);
        setIsModified(modified);
        if(exceptions.size() > 0)
        {
            openExceptionPage();
        }
        else
        {
            // Clearing the property makes the next opening start from a fresh clone of the step
            // element.
            setModuleProperty(fieldName, null);
            cleanup();

            WcmController controller = getController();

            String targetUrl =
                    controller.getPageParameterString("targetUrl");
            
            // With a target page, the window goes through WcmCloseWindow.jsp with a refresh URL;
            // eventTarget and eventName are added only when both are present.
            if ((targetUrl != null) && (targetUrl.length() > 0))
            {
                String eventTarget =
                        controller.getPageParameterString("selectEventTarget");
                
                String eventName =
                        controller.getPageParameterString("selectEventName");
                
                WcmURLBuilder refreshUrl = new WcmURLBuilder(getPageUrl(targetUrl, null));
                
                if ((eventTarget != null) &&
                    (eventName != null))
                {
                    refreshUrl.addParameter("eventTarget", eventTarget);
                    refreshUrl.addParameter("eventName", eventName);
                }
                
                WcmURLBuilder url = new WcmURLBuilder(
                                                  WcmUi.encodeWindowId(
                    getController().getWindowId(), 
                    getBasePath()+"/WcmCloseWindow.jsp"));
                
                // The refresh URL is encoded so its own query string stays inside the single
                // refreshUrl parameter.
                url.addParameter("refreshUrl", URLEncoder.encode(
                                                          refreshUrl.toString()));
                controller.sendRedirect(url.toString());
            }
            else
            {
                controller.closeWindow();
            }
        }
    }

    /**
     * User clicks "Close" button
     * @param request
     *     HttpServletRequest object
     * @param response
     *     HttpServletResponse object
     * @throws Exception
     *     error occured
     */
    public void onClose(HttpServletRequest request,
                        HttpServletResponse response) throws Exception
    {
        // Dropping the stored copy discards all edits not yet accepted.
        setModuleProperty(fieldName, null);
        cleanup();
        
        // Redirects only to a returnUrl the controller accepts as a local target; otherwise the
        // window is closed.
        if (returnUrl == null || !getController().isLocalTarget(returnUrl))
            getController().closeWindow(response);
        else
            getController().sendRedirect(returnUrl);
    }

    public void onBannerClose(GlobalEvent e)
                              throws Exception
    {
        // Runs the same path as the Close link, then deactivates the module.
        onClose(e.request, e.response);
        setActive(false);
    }
    
    /**
     * Render the form
     * @param w
     *     Writer to be rendered output to client
     * @throws Exception
     *     error occured
     */
    public void render(Writer w) throws Exception
    {
        super.render(w);
    }

    /**
     * Save the action
     * @param request
     *     HttpServletRequest object
     * @param theDocument
     *     Document to be saved
     * @param bAddOnly
     *     if add only operation
     * @return boolean
     *     if changes had been made
     * @throws Exception
     *     error occured
     */
    private boolean saveChanges(HttpServletRequest request, Document theDocument,
                             boolean bAddOnly) throws Exception
    {
        
        WcmController controller = getController();
        Enumeration pNames = request.getParameterNames();
        // Maps the index text after a prefix, such as "3", to the value to store.
        Hashtable hTable = new Hashtable();
        String[] values = null;

        FieldUtil fieldUtil = new FieldUtil();
        fieldUtil.clearExceptions();
        
        String idx;
        String sElem;
        while (pNames.hasMoreElements())
        {
            sElem = (String)pNames.nextElement();
            
            if (sElem.startsWith("Ep]"))
            {
                idx = sElem.substring(
                           "Ep]".length());
                // Values marked for removal are kept only in add mode, where removal is shown by
                // state instead.
                if ((bAddOnly) || (request.getParameter(REMOVE_PREFIX+idx) == null))
                {
                    Element theParameter = (Element)
                          eProcessDataProvider.getParameterNode(theDocument, fieldName);
                    // The type is read again for each parameter; it decides which validation runs.
                    String type = theParameter.getAttribute("Type");
                    String value = request.getParameter(sElem);
                    // to validate field data here
                    if (WcmString.compare(type, "int") == 0)
                    {   // integer field
                        // Integer input is only checked and stored as typed; errors collect in
                        // fieldUtil.
                        fieldUtil.validateInteger(locale, fieldName, value);
                    }
                    else if (WcmString.compare(type, "float") == 0)
                    {   // double field
                    	String[] formatedValues = new String[1]; 
                    	// Float input is replaced by the string validateDouble returns for the
                    	// controller's locale.
                    	formatedValues[0] = fieldUtil.validateDouble(fieldName, value,
                                                          DateControlUtil.getLocale(controller));
                    	value = formatedValues[0];
                    }
                    
                    hTable.put(idx, value);
                }
            }
            else if (sElem.startsWith("DT]") &&
                     sElem.endsWith("DT]"))
            {   // time/date data
                // Date inputs are named with the prefix on both sides, for example "DT]3DT]",
                // which gives the index "3".
                idx = sElem.substring("DT]".length(),
                                      sElem.length()-"DT]".length());
                if ((bAddOnly) || (request.getParameter(REMOVE_PREFIX+idx) == null))
                {
                    String dateValue = request.getParameter(sElem);
                    String pattern = null;
                    String isoDate = null;
                    // When the date control reports a pattern, the input is converted with the
                    // controller's locale and time zone; if that yields null the raw text is
                    // stored.
                    DateTimeControl.FormValues formValues = DateTimeControl.getFormValues(request, sElem);
                    
                    if (formValues != null)
                    {
                        pattern = formValues.getPattern();
                        isoDate = fieldUtil.validateDate(fieldName, dateValue, pattern,
                                                  DateControlUtil.getLocale(controller), DateControlUtil.getTimeZone(controller));
                    }
                    
                    if (isoDate != null)
                        hTable.put(idx, isoDate);
                    else
                        hTable.put(idx, dateValue);
                }
            }
        }

        // collect the values
        int arraySize = hTable.size();
        // values stays null when no value was submitted.
        if (arraySize > 0)
            values = new String[arraySize];
        int offset = 1;
        String key = null;
        for(int i=0; i<arraySize; i++)
        {
            // Keys may skip numbers where values were removed, so each slot looks ahead for the
            // next key. Keys {1,3,4}: slot 0 takes "1", slot 1 finds "2" missing and moves offset
            // to 2 to take "3", slot 2 takes "4", giving [v1,v3,v4].
            key = String.valueOf(i+offset);
            while(!hTable.containsKey(key))
            {
              offset++;
              key = String.valueOf(i+offset);
            }
            values[i] = (String)hTable.get(key);
        }

        boolean modified = false;
        exceptions = fieldUtil.getExceptions();
        // On validation errors the values go into the working copy with parameter state "2" so the
        // page can show them again; otherwise they go into the given document.
        if(exceptions.size() > 0)
        {
            modified = eProcessDataProvider.setParameterValues(workDoc, fieldName, values);
            eProcessDataProvider.setParameterState(workDoc, fieldName, "2");
        }
        else
        {
            modified = eProcessDataProvider.setParameterValues(theDocument, fieldName, values);
        }

        return modified;
    }
    
    /**
     * Set the "Fields.modified" value in the step element state
     * @param        modified
     *     "true" if changes had been made.
     *     "false" if no changes had been made.
     * @throws Exception
     *     error occured
     */
    public void setIsModified(boolean modified) throws Exception
    {
        // The flag is sticky: it is written only while absent or false, so once true, a later
        // false does not reset it.
        Boolean modifiedCurrent = (Boolean)stepElementState.getValue(
                                                 "Fields.modified");
        if (modifiedCurrent == null || !modifiedCurrent.booleanValue())
            stepElementState.setValue("Fields.modified",
                                      new Boolean(modified));
    }
    
    /**
     * Opent exception page to display error(s)
     * @throws Exception
     *     error occured
     */
    private void openExceptionPage() throws Exception
    {
        WcmController controller = getController();

        WcmDataStore dataStore = controller.getDataStore();

        // The key joins the module name and window id so exception lists from different windows
        // are stored apart.
        String key = "_exceptionsKey."+getName()+"."+
                         controller.getWindowId();
        dataStore.setValue(key, exceptions);
        String exeUrl = getBasePath() + "/utils/ExceptionPage.jsp?" +
                               "exceptionKey" + "=" +
                               WcmEncodingUtil.encodeLabel(key) + "&" +
                               "windowId" + "=" +
                               getController().getWindowId();
        // The exception page gets only the key and window id and reads the list from the data
        // store; the popup is 700 by 350.
        controller.openPopup(exeUrl, WcmEncodingUtil.getRandomNumber(),
                             700, 350, true);
    }

}
