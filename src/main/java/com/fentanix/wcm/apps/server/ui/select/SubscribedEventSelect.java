/*
 * Drives a workplace page where the user picks which events a subscription covers. initialize
 * loads a properties XML document from the controller's data store under the PropertiesXMLKey page
 * parameter. It keeps a deep-cloned working copy in a window property so that edits build up
 * across requests, and it loads class definitions under classesXMLKey. onStartPage passes the
 * working copy, the class XML and a quoted list of excluded event ids, chosen by the type
 * parameter, to an XSL module for rendering. The Add, Add All, Remove and Remove All handlers
 * change only the SubscribedEvents values in the working copy; onAccept writes that copy back to
 * the data store, and both onAccept and onClose then drop the window copy before leaving.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implementation of select subscribed events in the workplace
 *
 */
public class SubscribedEventSelect extends WcmWorkplaceLayoutModule
{
    /**
     * Values of the type page parameter; any other number falls back to the document exclusion
     * list in both onStartPage and addAllEvents.
     */
    public static final int DOCUMENT_EVENT_TYPE = 0;
    public static final int FOLDER_EVENT_TYPE = 1;
    public static final int CUSTOM_OBJECT_EVENT_TYPE = 2;

    /**
     * Event ids that the XSL is told to hide and that Add All skips when type is
     * DOCUMENT_EVENT_TYPE; all three also appear in the folder and custom-object lists.
     */
    public static final String[] documentExcludedEventIds = {
        "{FD9E4663-4EA5-4086-A4A1-8D545F1031A3}",
        "{5F226A05-E9EB-44E7-B86C-25786AA7C1A5}",
        "{BC0CE005-48C2-4175-9E64-C1C0D4942026}"
    };

    /**
     * Used when type is FOLDER_EVENT_TYPE, both for the XSL parameter and for Add All.
     */
    public static final String[] folderExcludedEventIds = {
        "{38B66F78-35E1-441C-8095-D91F11DFCA59}",
        "{980A014B-5DFB-4D07-AD3B-D504C04AD469}",
        "{C2CE40E5-2033-444E-BD76-3D523964D520}",
        "{BD3EA56E-02D1-4B5F-AA44-5FBE549FD9D5}",
        "{DBDF9C0E-F870-4BE9-9D51-60B33C7AD3E8}",
        "{00185CB3-5661-420A-BFB0-08B6D1B20B56}",
        "{FD9E4663-4EA5-4086-A4A1-8D545F1031A3}",
        "{5F226A05-E9EB-44E7-B86C-25786AA7C1A5}",
        "{DDFE92F5-95BC-498C-A51D-46C22EEB3A34}",
        "{54768F83-D902-4C22-9DD5-55AA3279772E}",
        "{75115C8D-7A55-46A7-9632-0192E7B54016}",
        "{BC0CE005-48C2-4175-9E64-C1C0D4942026}",
        "{7E0962BB-067B-4784-A8B1-1D8FE0E17DC3}"
    };

    /**
     * Holds the same thirteen ids as the folder list in a different order, so folder and
     * custom-object pages exclude the same events.
     */
    public static final String[] customObjectExcludedEventIds = {
        "{38B66F78-35E1-441C-8095-D91F11DFCA59}",
        "{980A014B-5DFB-4D07-AD3B-D504C04AD469}",
        "{C2CE40E5-2033-444E-BD76-3D523964D520}",
        "{BD3EA56E-02D1-4B5F-AA44-5FBE549FD9D5}",
        "{DBDF9C0E-F870-4BE9-9D51-60B33C7AD3E8}",
        "{00185CB3-5661-420A-BFB0-08B6D1B20B56}",
        "{DDFE92F5-95BC-498C-A51D-46C22EEB3A34}",
        "{54768F83-D902-4C22-9DD5-55AA3279772E}",
        "{FD9E4663-4EA5-4086-A4A1-8D545F1031A3}",
        "{5F226A05-E9EB-44E7-B86C-25786AA7C1A5}",
        "{75115C8D-7A55-46A7-9632-0192E7B54016}",
        "{BC0CE005-48C2-4175-9E64-C1C0D4942026}",
        "{7E0962BB-067B-4784-A8B1-1D8FE0E17DC3}"
    };
////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance variables

    // Name of this control
    private static final String name = "SubscribedEventSelect";
    // Name of this HTML form
    private static final String formName = "SubscribedEventSelect";

    // Strings
    private static final WcmString wsTitle = new WcmString("server.SubscribedEventSelect.Title","Select Subscribed Events");
    private static final WcmString wsAcceptText = new WcmString("server.SubscribedEventSelect.AcceptText","To save your changes, click {0}Accept{1}");
    private static final WcmString wsCloseText = new WcmString("server.SubscribedEventSelect.CloseText","To close Select Subscribed Events, click {0}Close{1}");

    /**
     * Created in initialize, so onStartPage, which configures it, depends on initialize having run
     * first.
     */
    private WcmXSLModule xslModule = null;
    private WcmTextLinksBar textLinksBarModule = new WcmTextLinksBar();

    /**
     * Read once in initialize; onClose redirects here only when the controller reports it as a
     * local target, and otherwise closes the window.
     */
    private String returnUrl;

    /**
     * Deep clone of the data-store document, cached as a window property under the
     * PropertiesXMLKey value so edits from successive Add/Remove requests accumulate; the data
     * store only receives it on Accept.
     */
    private Document workDoc;  // Copy of properties
    /**
     * Taken from the data store without cloning; the XSL receives it as eventsXML and Add All
     * walks its nested classdesc elements.
     */
    private Document classXML;    // Class definitions XML

    // Controller passed into and used in this module
    private WcmController controller;

    /**
     * Set from the type page parameter in initialize; chooses which excluded-id list applies.
     */
    private int type = DOCUMENT_EVENT_TYPE;
////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    /*
     * Constructor
     * 
     */
    public SubscribedEventSelect() throws Exception
    {
        setName(name);
    }

    /*
     * Method Overridden from WcmWorkplaceLayoutModule to initialize this module.
     */
    @Override
    public void initialize() throws Exception
    {
        // Unpack parameters
        controller = getController();

        returnUrl = controller.getPageParameter("returnUrl");

        // Construct XML module
        xslModule = new WcmXSLModule();
        addModule(xslModule,"xslModule");

        String key = controller.getPageParameterString("PropertiesXMLKey");
        // The stored original, used only as the source of the clone when no working copy is cached
        // yet.
        Document xmlDoc = (Document) controller.getDataStore().getValue(key);

        // Get a working copy of the property XML to be modified
        workDoc = (Document) getWindowProperty(key);
        // If a copy already exists for this key it is reused, so earlier unsaved edits are kept;
        // the stored document is cloned only when none exists, and stays untouched until Accept.
        if (workDoc == null) {
            workDoc = (Document) xmlDoc.cloneNode(true);
            setWindowProperty(key, workDoc, false);
        }

        key = controller.getPageParameterString("classesXMLKey");
        classXML = (Document) controller.getDataStore().getValue(key);

        // Add text links bar
        addModule(textLinksBarModule,"textLinksBarModule");

        // Add accept text link
        textLinksBarModule.addItem(
            wsAcceptText.toString(locale),
            getFormSubmitUrl(getFormName(),"Accept",null));

        // Add close text link
        textLinksBarModule.addItem(
            wsCloseText.toString(locale),
            getFormSubmitUrl(getFormName(),"Close",null));

        setMode(OPERATION_MODE);
        setOperationTitle(wsTitle);

        // Set type
        String eventType = controller.getPageParameterString("type");
        // An absent or empty type keeps DOCUMENT_EVENT_TYPE; a non-numeric value makes parseInt
        // throw NumberFormatException, so initialization fails.
        if ((eventType != null) && (eventType.length() > 0)) {
            type = Integer.parseInt(eventType);
        }

        // Initialize superclass
        super.initialize();
    }

    /*
     * Method Overridden from WcmWorkplaceLayoutModule.
     */
    @Override
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        super.onStartPage(request,response);

        // Common parameters to XSL
        xslModule.setXSLParameter("formName", name);

        // Add event target to parameters
        xslModule.setXSLParameter("eventTarget", getName());

        // Set the parameters for the control's XSL module
        xslModule.setXSLParameter("eventsXML", classXML);

        // Same type-to-list mapping as addAllEvents; the two must stay in step or the page would
        // show events that Add All skips, or the reverse.
        String[] excludedEventIds = documentExcludedEventIds;
        if (type == FOLDER_EVENT_TYPE) {
            excludedEventIds = folderExcludedEventIds;
        } else if (type == CUSTOM_OBJECT_EVENT_TYPE) {
            excludedEventIds = customObjectExcludedEventIds;
        }
        // Builds a space-separated list of single-quoted ids for the XSL; two ids A and B give 'A'
        // 'B' followed by a trailing space.
        int count = excludedEventIds.length;
        StringBuffer excludedIdsBuffer = new StringBuffer(count + (count*2));
        for (int i = 0; i < count; i++) {
            excludedIdsBuffer.append("'");
            excludedIdsBuffer.append(excludedEventIds[i]);
            excludedIdsBuffer.append("' ");
        }
        xslModule.setXSLParameter("excludedEventIds", excludedIdsBuffer.toString());

        xslModule.setXSL("select" + File.separator + "SubscribedEventSelect.xsl");
        // The working copy, not the data-store document, is rendered, so pending edits show before
        // Accept.
        xslModule.setXML(workDoc);
    }

    public String getFormName()
    {
        return formName;
    }

    /*
     * Method Overridden from WcmWorkplaceLayoutModule.
     */
    @Override
    protected void renderLayout(Writer w)
        throws Exception
    {
        // Append the form tag
        w.write(getEventFormTag(null));

        // Append hidden fields
        w.write(getEventFormFields());

        // Child modules render between the form tag with its hidden fields and the closing tag, so
        // their submit links post this form.
        super.renderLayout(w);

        w.write("</form>");
    }

    // Event Handler

    public void onAccept(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Same page parameter key as initialize, so the edited copy replaces the original entry.
        String key = controller.getPageParameterString("PropertiesXMLKey");

        // Update the data Store with changed values
        controller.getDataStore().setValue(key,workDoc);

        // Close window
        onClose(request,response);
    }

    public void onClose(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Clearing the window property means the next visit clones fresh data; on Close without
        // Accept this discards the edits.
        String key = controller.getPageParameterString("PropertiesXMLKey");

        // Release working document copy
        setWindowProperty(key,null,false);

        cleanup();

        // A null or non-local return URL closes the window instead of redirecting.
        if (returnUrl == null || !getController().isLocalTarget(returnUrl)) {
            getController().closeWindow(response);
        } else {
            getController().sendRedirect(returnUrl);
        }
    }

    /**
     * Triggered when the "Add All" button clicked.
     *
     * @param request A servlet request object.
     * @param response A servlet response object.
     * @throws Exception If any exceptional condition occurs.
     */
    public void onAddAll(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // The path starts below the top-level classdesc, so only its nested classdescs are
        // offered, never the top-level class itself.
        List classDescList = XMLNodeUtil.getSelectNodeList(classXML.getDocumentElement(),"objectset/objectstore/classdescs/classdesc/classdescs/classdesc");
        int count = classDescList.size();
        if (count > 0) {
            addAllEvents(classDescList);
        }
    }

    /**
     * Adds the id and name of each classdesc in the list, except one fixed id and the type's
     * excluded ids, and recurses into each node's nested classdescs. Each recursion level makes
     * its own addMultiObjectValues call for its own nodes after its loop, so deeper levels are
     * written before the level above; an empty list ends the recursion.
     */
    private void addAllEvents(List classDescList)
        throws Exception
    {
        int count = classDescList.size();
        if (count > 0) {
            Node classDescNode;
            String id;

            // Rebuilt on every recursive call from the same type-based choice as onStartPage.
            Vector excludedEventIds = new Vector();
            if (type == FOLDER_EVENT_TYPE) {
                excludedEventIds.addAll(Arrays.asList(folderExcludedEventIds));
            } else if (type == CUSTOM_OBJECT_EVENT_TYPE) {
                excludedEventIds.addAll(Arrays.asList(customObjectExcludedEventIds));
            } else {
                excludedEventIds.addAll(Arrays.asList(documentExcludedEventIds));
            }

            Vector vValue = new Vector();
            Vector vNameValue = new Vector();

            for (int i = 0; i < count; i++) {
                classDescNode = (Node)classDescList.get(i);

                id = XMLNodeUtil.getChildNodeText(classDescNode,"id");

                // ignore this fixed event id and the excluded event ids
                if ((!id.equals("{05C3A286-B4AD-4E39-87E3-978901E29FE8}")) &&
                    (!excludedEventIds.contains(id))) {
                    vValue.add(id);
                    // The name is added in the same branch as the id, so vNameValue stays
                    // index-aligned with vValue.
                    vNameValue.add(XMLNodeUtil.getChildNodeText(classDescNode,"name"));
                }

                // Do recursively to add sub-events
                addAllEvents(XMLNodeUtil.getSelectNodeList(classDescNode,"classdescs/classdesc"));
            }

            WcmXMLSubscription xmlSubscription = WcmXMLSubscription.getXMLSubscription(workDoc);
            String[] value = (String[]) vValue.toArray(new String[vValue.size()]);
            // vNameValue always has the same size as vValue, so sizing it from vValue is exact.
            String[] nameValue =  (String[]) vNameValue.toArray(new String[vValue.size()]);
            // The property name and the 7 match onAdd, so both paths store values in the same
            // form.
            xmlSubscription.addMultiObjectValues("SubscribedEvents", 7, value, nameValue);
        }
    }

    /**
     * Triggered when the "Add" button is clicked.
     *
     * @param request A servlet request object.
     * @param response A servlet response object.
     * @throws Exception If any exceptional condition occurs.
     */
    public void onAdd(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Each chosen value is split at its first underscore into id and name; "abc_My_Event"
        // gives id "abc" and name "My_Event", so underscores in the name survive. A value with no
        // underscore gives index -1, and substring then throws.
        String[] chosen = request.getParameterValues("availableSubscribedEvents");

        // Nothing selected leaves the parameter null and the working copy unchanged.
        if (chosen != null) {
            WcmXMLSubscription xmlSubscription = WcmXMLSubscription.getXMLSubscription(workDoc);

            String chosenValue;
            int index;
            String[] value;
            String[] nameValue;

            int count = chosen.length;

            value = new String[count];
            nameValue = new String[count];

            for (int i=0; i<chosen.length; i++) {
                chosenValue = chosen[i];
                index = chosenValue.indexOf("_");
                value[i] = chosenValue.substring(0, index);
                nameValue[i] = chosenValue.substring(index + 1, chosenValue.length());
            }

            xmlSubscription.addMultiObjectValues("SubscribedEvents", 7, value, nameValue);
        }
    }

    /**
     * Triggered when the "Remove All" button clicked.
     *
     * @param request A servlet request object.
     * @param response A servlet response object.
     */
    public void onRemoveAll(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        WcmXMLSubscription xmlSubscription = WcmXMLSubscription.getXMLSubscription(workDoc);
        // Only the working copy changes; Accept is still needed to reach the data store.
        xmlSubscription.removeAllPropValues("SubscribedEvents");
    }

    /**
     * Triggered when the "Remove" button clicked.
     *
     * @param request A servlet request object.
     * @param response A servlet response object.
     * @throws Exception If any exceptional condition occurs.
     */
    public void onRemove(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        String[] chosen = request.getParameterValues("selectedSubscribedEvents");

        if (chosen != null) {
            WcmXMLSubscription xmlSubscription = WcmXMLSubscription.getXMLSubscription(workDoc);
            // The submitted values are passed whole, without the id/name split done in onAdd.
            xmlSubscription.removeObjectValuesByName("SubscribedEvents", chosen);
        }
    }
}
