/*
 * Renders an HTML form around an XSL view of a workflow subscription document and writes posted
 * form values back into that document. initialize takes the document from the authoring data
 * provider's window property "OutputXML", which other panels share. When the target id differs
 * from the cached "classId" window property, onStartPage prunes subscribed events and records the
 * target's object kind. The ShowTriggerProps and SelectEvents handlers call onSubmit first so that
 * typed values survive. onSelectEvents parks the document in the controller data store under a
 * generated key, and onEventSelected reads it back after the popup returns.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.select.SubscribedEventSelect;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//////////////////////////////////////////////////////////////////////////////

/**
 * WcmSubscriptionPropertiesInfoPage module - this modules is used to display
 * the workflow system subscription properties form
 */

public class WcmSubscriptionPropertiesInfoPage extends
        WcmXSLModule implements
        WcmViewPanelInterface, WcmPanelValidationInterface
{
    /**
     * Serves as both the module name and the form name, so the form tag and the "formName" XSL
     * parameter carry the same value.
     */
    private static final String sName = "WcmSubscriptionPropertiesInfoPage";

    /**
     * Module property key for a Boolean that toggles the trigger fields; onStartPage,
     * onShowTriggerProps and onSubmit all read null as false.
     */
    private static final String ShowTriggerProps = "_SHOW_TRIGGER_PROPERTIES_";

    private WcmAuthoringDataProvider dp;

    private WcmController controller;

    /**
     * Wraps the shared "OutputXML" document; onEventSelected may swap it for the copy edited in
     * the event selection popup.
     */
    private WcmXMLSubscription xmlSubscription = null;

    private String sObjectStoreName = null;
    
    /**
     * Set in initialize; isFinished reloads it from "OutputXML" only while it is still null.
     */
    private Document subDoc = null;

    /**
     * WcmSubscriptionPropertiesInfoPage Module Constructor.
     * 
     * @throws Exception
     */

    public WcmSubscriptionPropertiesInfoPage() throws Exception
    {
        // set name
        setName(sName);
    }


    /**
     * initialize - called automatically just once before the page is rendered.
     * Initializes callbacks and xml.
     */

    public void initialize() throws Exception
    {
        controller = getController();
        dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        WcmNavigationState navState = WcmNavigationState
                .getInstance(ndp);
        // The object store name is read once here, and every later class lookup,
        // isDocument/isFolder check and search cache key depends on it.
        sObjectStoreName = navState.objectStoreName;

        // This window property is shared with other panels of the same window, and reset clears
        // it.
        subDoc = (Document) dp.getWindowProperty("OutputXML");
        xmlSubscription = WcmXMLSubscription.getXMLSubscription(subDoc);
        setXSL("info"+File.separator+"WcmSubscriptionPropertiesInfoPage.xsl");
    }


    /**
     * render - renders the module. output cannot be streamed.
     */

    public void render(Writer w) throws Exception
    {
        // write form tag
        w.write("<form name='");
        w.write(this.getFormName());
        w.write("' method='POST' action='");

        // A non-empty "action" module property replaces the post target; null or "" posts back to
        // getBaseUrl.
        String sURL = (String) getModuleProperty("action");
        if (sURL != null && sURL.equals("") == false)
            w.write(sURL);
        else
            w.write(getBaseUrl());

        w.write("'>");

        // Written after the opening form tag and before the XSL output, so these fields are posted
        // together with the rendered inputs.
        w.write(getEventFormFields());

        // render module
        super.render(w);

        // write form tag
        w.write("</form>");
    }


    public String getFormName()
    {
        return sName;
    }


    /**
     * onStartPage - sets up the xml and xsl parameters for the page.
     */

    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // set current system classes
        Document classXML = dp.getObjectStoreClasses(sObjectStoreName,
                new String[]
                { "{FF430BE3-6019-4464-B87C-53CDD9F01BBB}" }, false);
        // The class list fetched for the fixed class id is handed to the XSL; onSelectEvents
        // repeats the same query for the popup.
        setXSLParameter("systemEventsXML", classXML);

        Boolean bShow = (Boolean) getModuleProperty(ShowTriggerProps);
        // The flag flips to true only after onShowTriggerProps has run an odd number of times
        // since the last reset.
        if(bShow != null && bShow.booleanValue())
        {
            setXSLParameter("ShowTriggerProperties",true);
        }
        else
        {
            setXSLParameter("ShowTriggerProperties",false);
        }
        setXSLParameter("formName", getFormName());
        // These links fire onShowTriggerProps and onSelectEvents on this module.
        setXSLParameter("triggerPropsLink", getEventUrl("ShowTriggerProps"));
        setXSLParameter("subscribedEventLink", getEventUrl("SelectEvents"));
        setXML(xmlSubscription.getThis());
        
        String targetID = xmlSubscription.getTargetId();
        // The window property "classId" remembers the last target id handled, so the
        // isDocument/isFolder lookups run only on the first start page or after the target
        // changes.
        String cachedID = (String) getWindowProperty("classId");
        if (cachedID == null || cachedID.equals(targetID) == false)
        {
            // isFolder is asked only when the target is not a document; when both are false the
            // target is treated as a custom object.
            boolean isDocument = dp.isDocument(sObjectStoreName, targetID);

            boolean isFolder = false;
            if (isDocument == false)
                isFolder = dp.isFolder(sObjectStoreName, targetID);

            // On the first pass (cachedID null) the existing events are kept. Only a target change
            // removes the excluded ids: for example, a target that moves from a folder class to a
            // document class loses documentExcludedEventIds from SubscribedEvents.
            if (cachedID != null)
            {
                // remove all excluded event ids
                if (isDocument)
                {
                    xmlSubscription.removeObjectValuesByName("SubscribedEvents",
                            SubscribedEventSelect.documentExcludedEventIds);
                } else if (isFolder)
                {
                    xmlSubscription.removeObjectValuesByName("SubscribedEvents",
                            SubscribedEventSelect.folderExcludedEventIds);

                } else
                {
                    xmlSubscription.removeObjectValuesByName("SubscribedEvents",
                            SubscribedEventSelect.customObjectExcludedEventIds);
                }
            }
            setWindowProperty(
                    "classId",
                    targetID, false);
            // Stored as an Integer for onSelectEvents, which maps it to the popup's "type"
            // parameter.
            setWindowProperty("objectType", isDocument ? new Integer(BaseObject.TYPE_DOCUMENT)
                    : (isFolder ? new Integer(BaseObject.TYPE_FOLDER) : new Integer(BaseObject.TYPE_CUSTOMOBJECT)), false);
        }
    }

    /**
     * onShowTriggerProps - Shows the trigger properties for the system
     * trigger/event.
     */

    public void onShowTriggerProps(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // save off current data
        this.onSubmit(request, response);
        
        // get current status
        Boolean bShow = (Boolean) getModuleProperty(ShowTriggerProps);        
        // onSubmit ran before this toggle, so trigger fields posted with this request were saved
        // while the flag still matched the form that was shown.
        if(bShow != null && bShow.booleanValue())
        {
            setModuleProperty(ShowTriggerProps,Boolean.FALSE);
        }
        else
        {
            setModuleProperty(ShowTriggerProps,Boolean.TRUE);
        }
    }

    /**
     * onSelectEvents - select subscribed events.
     */

    public void onSelectEvents(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // save off current data
        this.onSubmit(request, response);

        // set up URL
        WcmURLBuilder url = new WcmURLBuilder(getBasePath()
                + "/select/SelectSubscribedEvent.jsp");
        url.addParameter("windowIdMode", "CREATE_POPUP");

        // save xml
        Document subscriptionXML = xmlSubscription.getThis();
        WcmDataStore dataStore = controller.getDataStore();
        // The key joins the current millisecond time with the request's window id, so stores from
        // separate windows do not share a key. It is also saved as the "PropertiesXMLKey" window
        // property so onEventSelected can find the document again.
        String key = "PropertiesXMLKey" + System.currentTimeMillis() + WcmController.getWindowId(request);
        dataStore.setValue(key, subscriptionXML);
        setWindowProperty("PropertiesXMLKey", key, false);
        url.addParameter("PropertiesXMLKey", key);
        url.addParameter("objectStoreName", sObjectStoreName, true);

        Document classXML = dp.getObjectStoreClasses(sObjectStoreName,
                new String[]
                { "{FF430BE3-6019-4464-B87C-53CDD9F01BBB}" }, false);
        // This second key uses only the time; the popup receives both keys as URL parameters.
        key = "classesXMLKey"+System.currentTimeMillis();
        dataStore.setValue(key,classXML);
        url.addParameter("classesXMLKey", key);

        // set content element                        
        int objectType = ((Integer) getWindowProperty("objectType")).intValue();
        // This needs onStartPage to have stored "objectType" for this window already, since the
        // value above is unboxed without a null check.
        if (objectType == BaseObject.TYPE_DOCUMENT)
        {
            url.addParameter("type", 0); // document
        } else if (objectType == BaseObject.TYPE_FOLDER)
        {
            url.addParameter("type", 1); // folder
        } else
        {
            url.addParameter("type", 2); // system
        }

        // Return chain: the popup finishes at WcmCloseWindow.jsp with a refreshUrl that fires
        // EventSelected here. Each nested URL is encoded so that it travels as a single parameter
        // value.
        WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath()
                + "/WcmCloseWindow.jsp");
        returnUrl
                .addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("EventSelected")));

        url
                .addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl
                        .toString()));

        
        controller.openPopup(url.toString(), "SelectSystemEvents", 725, 525);
    }

    /**
     * onEventSelected
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void onEventSelected(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // This is the key that onSelectEvents saved; the popup is expected to have left its edited
        // document under it.
        String key = (String) getWindowProperty("PropertiesXMLKey");
        Document workflowSubscriptionXML = (Document) controller
                .getDataStore().getValue(key);

        // make sure it was changed
        if (xmlSubscription.getThis().hashCode() != workflowSubscriptionXML
                .hashCode())
        {
            // The check compares the hashCode of the two Document objects. When they differ, the
            // popup's document is published back to "OutputXML" and rewrapped so that later
            // renders and saves use it.
            dp.setWindowProperty("OutputXML", workflowSubscriptionXML, false);

            xmlSubscription = WcmXMLSubscription
                    .getXMLSubscription(workflowSubscriptionXML);
        }
    }

    /**
     * onSubmit - updates form data in the xml.
     */

    public void onSubmit(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // save form property values.
        String sNewValue = request.getParameter("DisplayName");
        // Text properties are written with type code "8" and the module locale, checkbox
        // properties with "2" and no locale, and Priority with "6".
        xmlSubscription.setPropertyElement(null, "DisplayName",
                sNewValue, "8", false, locale);
        sNewValue = request.getParameter("DescriptiveText");

        if (sNewValue != null && sNewValue.length() > 0)
        {
            // Carriage returns are stripped from the description, so a browser's "\r\n" line
            // breaks are stored as "\n".
            sNewValue = WcmStringEditor.replace(sNewValue, "\r", "", true);
        }
        xmlSubscription.setPropertyElement(null, "DescriptiveText",
                sNewValue, "8", false, locale);
        // Checkbox values go through setBool, which turns presence or absence in the request into
        // "1" or "0".
        setBool(request, "IncludeSubclassesRequested");
        setBool(request, "IsEnabled");
        
        // Manual Launch Property
        sNewValue = request.getParameter("EnableManualLaunch");
        xmlSubscription.setPropertyElement(null, "EnableManualLaunch",
                sNewValue, "2", false, null);
        
        Boolean bShow = (Boolean) getModuleProperty(ShowTriggerProps);        
        // UserString and Priority are read only while the trigger fields are shown, because only
        // then does the form contain those inputs.
        if(bShow != null && bShow.booleanValue())
        {
            sNewValue = request.getParameter("UserString");
            xmlSubscription.setPropertyElement(null, "UserString",
                    sNewValue, "8", false, locale);
            //TODO: need to add check for numeric value.
            sNewValue = request.getParameter("Priority");
            xmlSubscription.setPropertyElement(null, "Priority", sNewValue,
                    "6", false, locale);
        }
    }

    /**
     * setBool - stores a checkbox value as a boolean property.
     * 
     * @throws Exception
     */
    private boolean setBool(HttpServletRequest request, String symName)
            throws Exception
    {
        
        // Browsers leave unchecked checkboxes out of a post, so any value that is present, even
        // "", counts as checked. The result of setPropertyElement is returned, though onSubmit
        // ignores it.
        String sNewValue = request.getParameter(symName);
        // if it is null then it has just become false.
        if (sNewValue == null)
        {
            sNewValue = "0";
        } else
        {
            sNewValue = "1";
        }
        return xmlSubscription.setPropertyElement(null, symName,
                sNewValue, "2", false, null);
    }

    /**
     * panels implemented methods
     * @param request
     * @param response
     * @throws Exception
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Saving a panel is the same as a form submit: request values are copied into the
        // subscription XML.
        onSubmit(request, response);
    }
    
    public boolean panelValidate() throws Exception
    {
        // Validation reads the name from the XML, so it checks the value from the most recent
        // onSubmit rather than the raw request.
        String displayName = xmlSubscription.getPropertyValueByName("DisplayName");
        if(displayName != null && displayName.length() != 0)
        {
            String sPlainName = displayName;
            // The XML-encoded name is used only in the error message; the XPath below uses the
            // plain name through xpathLiteral.
            displayName = WcmXMLUtil.encodeForXML(displayName);
            
            // check for duplicate name 
            // cache the initial search just in case
        
            // note changes made when user selects new object store.
            String WFSubCacheKey = "SearchWorkflowSubscriptions"+sObjectStoreName;
            // The search result is cached on the data provider as a module property keyed by
            // object store name, so repeated validations against one store run the search only
            // once.
            Document xmlSubscriptions = (Document)dp.getModuleProperty(WFSubCacheKey);
            if(xmlSubscriptions == null)
            {
                WcmSearchDataProvider sdp = (WcmSearchDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");                
                String XSLFile = File.separator + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "WcmAdoTransform.xsl";
                xmlSubscriptions = WcmXMLSubscription.getXMLSubscriptionsRelative(sdp,XSLFile,sObjectStoreName);
                dp.setModuleProperty(WFSubCacheKey,xmlSubscriptions);
            }
                    
            if(xmlSubscriptions != null)
            {
                // The XPath matches any objectset child other than count whose id differs from
                // this subscription's id and whose name equals the entered name. Excluding its own
                // id lets an existing subscription keep its name.
                String workflowID = xmlSubscription.getObjectTagValue("id");
                WcmXMLObject xmlObject = WcmXMLObject.getXMLObject(xmlSubscriptions);
                Element WFElement = xmlObject.getElement("/wcm:response/wcm:objectset/*[name()!='count']" + 
                                               "[wcm:id!='" + workflowID + "' and " +
                                               "wcm:name=" + WcmPropertiesUtil.xpathLiteral(sPlainName) +
                                               "]");
                if(WFElement != null)
                {
                    throw new WcmException(locale, "server.WcmSubscriptionPropertiesInfoPage.duplicateName", "Duplicate Name: {0}, Please enter a unique name", displayName);
                }
            }
            
            return true;
        }
        else
        {
            // A missing or empty DisplayName fails validation here instead of returning false.
            throw new WcmException(locale, "server.WcmSubscriptionPropertiesInfoPage.noname", "Invalid Name.");
        }
    }
    
    public Iterator getValidationErrors()
    {
        return null;
    }
    
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        onSubmit(request,response);
        // Saving first and then resetting means the final form values reach the XML before the
        // shared "OutputXML" and the trigger flag are cleared.
        this.reset();
    }
    
    public void reset() throws Exception
    {
        dp.setWindowProperty("OutputXML", null, false);
        setModuleProperty(ShowTriggerProps, null);
    }
    
    public boolean isFinished() throws Exception
    {
        // An active panel counts as finished. Otherwise the panel is finished only when the shared
        // subscription already has a non-empty DisplayName.
        if (getActive())
        {
            return true;
        }
        else 
        {
            if (subDoc == null) 
            {
                subDoc = (Document) dp.getWindowProperty("OutputXML");
                if (subDoc != null)
                {
                    xmlSubscription = WcmXMLSubscription.getXMLSubscription(subDoc);
                }
            }
           
            String val = xmlSubscription.getPropertyValueByName("DisplayName");
            if (val != null && val.length() != 0)
            {
                return true;
            }
        }        
        return false;
    }
    
    public boolean isModified() throws Exception
    {
        return true;
    }
    
    public boolean isApplyButtonRequired()throws Exception
    {
        return false;
    }
}
