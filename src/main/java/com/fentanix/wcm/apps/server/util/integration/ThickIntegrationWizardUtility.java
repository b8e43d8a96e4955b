package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmAddObjectWizard;
import com.fentanix.wcm.apps.server.ui.wizard.WcmAddWizard;
import com.fentanix.wcm.apps.server.ui.wizard.WcmCheckinWizard;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryWizard;
import com.fentanix.wcm.apps.server.util.WcmAddToWebUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmUploadInputStream;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finishes add and checkin wizards for thick client integration: stores the uploaded content,
 * updates the authoring state and creates any requested links. Also builds the first response or
 * redirect that hands the client its upload status and resume URLs.
 */
public class ThickIntegrationWizardUtility
{
    private WcmAuthoringState authorState = null;
    private WcmController controller = null;
    private WcmAuthoringDataProvider authoringDataProvider = null;
    /**
     * Set at the start of each finish, from the authoring state or the site preferences. Add and
     * checkin calls receive its negation.
     */
    private boolean checkinAsMajor = false;

    protected static final WcmString wsNone = new WcmString(
            "server.ThickIntegrationWizardUtility.none", "None:");
    protected static final WcmString wsUndefined = new WcmString(
            "server.ThickIntegrationWizardUtility.UndefinedName",
            "undefined name");

    /**
     * Creates the utility for the given authoring state.
     * 
     * @param authorState Author state
     * @param controller Controller
     * @param authDataProvider Author data provider
     */
    public ThickIntegrationWizardUtility(final WcmAuthoringState authorState,
            final WcmController controller,
            final WcmAuthoringDataProvider authDataProvider)
    {
        this.authorState = authorState;
        this.controller = controller;
        this.authoringDataProvider = authDataProvider;
    }

    /**
     * Adds or checks in the uploaded document and creates the requested links.
     * 
     * @param wizard Wizard
     * @throws Exception Exception
     */
    public void ThickClientWizardFinish(final WcmWizardModule wizard)
            throws Exception
    {

        // Stays null for every wizard that is not a WcmEntryWizard. Each later intValue() call
        // sits behind an instanceof test, so it is never reached with null. The value 1 selects
        // the create path and any other value the checkin path.
        Integer entryWizardType = null;
        if (wizard instanceof WcmEntryWizard)
        {
            entryWizardType = (Integer) wizard
                    .getWindowProperty("wizardType");
        }
        // Get checkinAsMajorVersion Flag, either from prefs or from the user
        // param
        setCheckinAsMajorVersion();

        String strWindowID = controller.getWindowId();

        // The uploader is looked up under "putContent#" followed by the current window id, so it
        // must have been stored under that same key.
        WcmUploadInputStream uploader = (WcmUploadInputStream) controller
                .getWindowProperty("putContent#" + strWindowID);

        // Client locale, used for the undefined-name text and the error message.
        Locale locale = wizard.getController().getClientLocale();

        // validate the uploader. If the uploader is not valid, an exception
        // with the error message is thrown.
        if (null != uploader && uploader.isValid())
        {

            // Runs before the add or checkin so that a "{FILENAME}" name is already replaced in
            // the properties document that gets stored.
            updateLabel(wizard, uploader);

            Document permissions = null;

            String classID = null;

            Document properties = null;

            String propertiesID = authorState.selectedID;

            // Get the properties to store with the document

            if (!(wizard instanceof WcmAddWizard)
                    && !((wizard instanceof WcmEntryWizard) && (entryWizardType
                            .intValue() == 1))
                    && !(wizard instanceof WcmAddObjectWizard))
            {

                // Only pass the class ID if it differs from the original one
                if ((authorState.originalClassID != null)
                        && authorState.originalClassID
                                .equals(authorState.classID))
                {
                    classID = null;
                }
                else
                {
                    // Also reached when no original class ID is recorded, so the current class is
                    // then always passed.
                    classID = authorState.classID;
                }
                // Wizards that work on an existing object read properties stored under the object
                // store name plus the selected id, while create wizards read the plain "OutputXML"
                // key. The same split is repeated for the key lookup after the add or checkin, and
                // the two must stay in step.
                properties = (Document) authoringDataProvider
                        .getWindowProperty("OutputXML"
                                + authorState.objectStoreName
                                + authorState.selectedID);

            }
            else
            {
                properties = (Document) authoringDataProvider
                        .getWindowProperty("OutputXML");
            }

            // Preserve permission saved in the authoring state
            String preservedDirectPermission = (String) authorState
                    .getValue("PreservedDirectPermissions");

            // Use the cached permissions unless preservation is set to a
            // value other than "1"
            if (preservedDirectPermission == null
                    || preservedDirectPermission
                            .equalsIgnoreCase("1"))
            {

                // Checkin wizards, including entry wizards of type 2, take permissions cached for
                // the existing object, and all other wizards take those cached for the chosen
                // class. When the preserved flag holds any value other than "1", permissions stays
                // null and null is passed on.
                if ((wizard instanceof WcmCheckinWizard)
                        || ((wizard instanceof WcmEntryWizard) && entryWizardType
                                .intValue() == 2))
                {

                    permissions = (Document) authoringDataProvider
                            .getWindowProperty("objPerms"
                                    + authorState.objectStoreName
                                    + authorState.selectedID);
                }
                else
                {

                    permissions = (Document) authoringDataProvider
                            .getWindowProperty("objPerms"
                                    + authorState.objectStoreName
                                    + authorState.classID);

                }
            }
            // ***********************************
            // Add or Checkin the document
            // ***********************************

            // ***********************************
            // Entry template case
            // ***********************************

            try
            {
            if (wizard instanceof WcmEntryWizard)
            {
                WcmEntryWizard entryWizard = (WcmEntryWizard) wizard;
                WcmEntryTemplate entryTemplate = entryWizard
                        .getEntryTemplate();
                String autoClassify =
                        entryTemplate
                                .getInstructionValue("autoclassify");

                // Type 1 adds a new document from the template, first stamping the template id and
                // object store name into the properties. Any other type checks in. Only an
                // autoclassify instruction of "1", in any case, turns auto-classification on, and
                // the last argument of both calls is the negated major-version flag.
                if (entryWizardType.intValue() == 1)
                {
                    // Add the entry template id and object store name to
                    // the document properties
                    WcmXMLProperties xmlProperties = WcmXMLProperties
                            .getXMLProperties(properties);
                    String entryTemplateId = (String) authoringDataProvider
                            .getWindowProperty("EntryTemplateId");
                    if (entryTemplateId != null)
                    {
                        // The value is set first, then the element found by that name is marked
                        // with state "1". A new element is created only when none exists.
                        xmlProperties.setPropertyByName(
                                "EntryTemplateId",
                                "/wcm:value",
                                entryTemplateId);
                        Element propertyId = xmlProperties
                                .getPropertyByName("EntryTemplateId");
                        if (propertyId != null)
                            xmlProperties.createChildElement(propertyId,
                                    "state",
                                    "1");
                        else
                            xmlProperties.createPropertyElement(null,
                                    entryTemplateId,
                                    "EntryTemplateId",
                                    "5",
                                    false);
                    }

                    String entryTemplateObjectStoreName =
                            (String) authoringDataProvider
                                    .getWindowProperty("EntryTemplateObjectStoreName");
                    if (entryTemplateObjectStoreName != null)
                    {
                        xmlProperties
                                .setPropertyByName(
                                        "EntryTemplateObjectStoreName",
                                        "/wcm:value",
                                        entryTemplateObjectStoreName);
                        Element propertyName = xmlProperties
                                .getPropertyByName("EntryTemplateObjectStoreName");
                        if (propertyName != null)
                            xmlProperties.createChildElement(propertyName,
                                    "state",
                                    "1");
                        else
                            xmlProperties
                                    .createPropertyElement(
                                            null,
                                            entryTemplate.getObjectStoreName(),
                                            "EntryTemplateObjectStoreName",
                                            "8",
                                            false);
                    }

                    // Create a new document based on the entry template
                    authorState.selectedID = authoringDataProvider
                            .addDocument(authorState.objectStoreName,
                                    authorState.selectedID,
                                    authorState.classID, properties,
                                    permissions, uploader, null,
                                    autoClassify.equalsIgnoreCase("1"),
                                    !checkinAsMajor);

                }
                else // CHECKIN
                {
                    // Check in an entry template copy
                    authorState.selectedID = authoringDataProvider
                            .doCheckinDocument(authorState.objectStoreName,
                                    authorState.selectedID,
                                    BaseObject.TYPE_DOCUMENT, properties,
                                    permissions, uploader, null, null,
                                    autoClassify.equalsIgnoreCase("1"),
                                    !checkinAsMajor);
                }

            }

            // ***********************************
            // Add case
            // ***********************************

            else if (wizard instanceof WcmAddWizard
                    || wizard instanceof WcmAddObjectWizard)
            {

                // Plain add wizards never auto-classify. selectedID takes the id returned here,
                // and every key built from it afterwards uses that id.
                authorState.selectedID = authoringDataProvider.addDocument(
                        authorState.objectStoreName, authorState.selectedID,
                        authorState.classID, properties, permissions, uploader,
                        null, false, !checkinAsMajor);

            }

            // ***********************************
            // Checkin case
            // ***********************************

            else
            {
                // Only this path passes classID, which is null when the class did not change.
                authorState.selectedID = authoringDataProvider
                        .doCheckinDocument(authorState.objectStoreName,
                                authorState.selectedID,
                                BaseObject.TYPE_DOCUMENT, properties,
                                permissions, uploader, classID, null, false,
                                !checkinAsMajor);
            }
            }
            catch (Exception ex)
            {
                uploader.close();
                throw ex;
            }

            // From here on, objectID and selectedID name the same object.
            authorState.objectID = authorState.selectedID;

            authorState.objectType = 1;
            authorState.mimeType = uploader.getMimeType();

            // Close the uploader
            uploader.close();

            // Clear the uploader
            wizard.setModuleProperty(
                    "uploader", null);

            WcmWorkplaceConfig config = WcmWorkplaceConfig
                    .getInstance(controller);
            WcmObjectStorePrefs prefs = config.getSitePrefs()
                    .getDefaultObjectStorePrefs();

            // Add wizards and Entry Wizards for CREATE use the plain key
            String key;
            // Same test as for the properties lookup before the add or checkin. For checkins the
            // key holds the id the properties were stored under.
            if (!(wizard instanceof WcmAddWizard)
                    && !((wizard instanceof WcmEntryWizard) && (entryWizardType
                            .intValue() == 1))
                    && !(wizard instanceof WcmAddObjectWizard))
            {
                key = "OutputXML"
                        + authorState.objectStoreName + propertiesID;
            }
            else
            {
                key = "OutputXML";
            }
            Document docProperties = (Document) authoringDataProvider
                    .getWindowProperty(key);

            WcmXMLProperties xmlProperties =
                    WcmXMLProperties.getXMLProperties(docProperties);

            // Read the document label from the properties
            String label = xmlProperties.getPropertyValueByName(prefs
                    .getDocumentNameProperty());

            // A missing or empty name falls back to the "undefined name" text in the client
            // locale.
            if (label == null || label.equals(""))
            {
                label = wsUndefined.toString(locale);
            }

            // The label is set before the state is cloned into the global instance, so the clone
            // carries it.
            authorState.objectLabel = label;
            // Save the document to authoring data provider

            WcmAuthoringState.setGlobalInstance(authoringDataProvider,
                    (WcmAuthoringState) authorState.clone());

            // Clear the cached permissions
            authoringDataProvider.setWindowProperty(
                    "objPerms"
                            + authorState.objectStoreName + authorState.classID,
                    null, false);

            // Create links if necessary
            // Get command call object
            CommandCall cc = IntegrationUtil.getCommandCall(controller);

            // Maps each target object id to a descriptor map with "objectstorename", "classid",
            // "relationshiptype" and "properties". The last maps property names to String arrays,
            // of which only the first element is read. A missing or empty map means no links are
            // created.
            Map m = (Map) cc.getParameters().get("linkDescriptors");

            if (null != m && !m.isEmpty())
            {
                Iterator it = m.keySet().iterator();
                while (it.hasNext())
                {
                    String objectId = (String) it.next();

                    Map linkMap = (Map) m.get(objectId);

                    String objectStoreId = (String) linkMap
                            .get("objectstorename");
                    String linkClass = (String) linkMap.get("classid");
                    String linkType = (String) linkMap.get("relationshiptype");

                    String head;
                    String tail;

                    // "head", in any case, makes the new document the head and the listed object
                    // the tail; every other value reverses them.
                    if (linkType.equalsIgnoreCase("head"))
                    {
                        head = authorState.selectedID;
                        tail = objectId;
                    }
                    else
                    {
                        head = objectId;
                        tail = authorState.selectedID;
                    }

                    Properties props = ObjectFactory.getProperties();

                    Map propMap = (Map) linkMap.get("properties");
                    Iterator pit = propMap.keySet().iterator();

                    boolean cascadeDelete = false;

                    while (pit.hasNext())
                    {
                        String propKey = (String) pit.next();

                        Property prop = ObjectFactory.getProperty(propKey);
                        String[] values = (String[]) propMap.get(propKey);

                        // EmailDependentReference is never set as a link property. Instead, a
                        // first value of exactly "1" turns on cascading delete for the link.
                        if (propKey.equalsIgnoreCase("EmailDependentReference"))
                        {
                            if (values[0].equals("1"))
                            {
                                cascadeDelete = true;
                            }
                        }
                        else
                        {
                            prop.setValue(values[0]);
                            props.add(prop);
                        }
                    }
                    authoringDataProvider.createLink(objectStoreId, linkClass,
                            head, tail, cascadeDelete, props);
                }
            }
        }

        // no uploader, or it's not valid
        else
        {
            // Reached when no uploader is stored for this window or it reports itself invalid;
            // nothing is added or checked in.
            WcmString msg = new WcmString(
                    locale,
                    "server.WcmAddWizard.fileNotFound",
                    "The add operation failed because the uploaded file could not be found");
            Exception e = new Exception(msg.toString());
            throw new ThickClientIntegrationException(e, controller,
                    1300);
        }

    }

    /**
     * Update the document label
     * @param wizard the wizard instance
     * @param uploader the uploaded file
     * @throws Exception Exception
     */
    private void updateLabel(final WcmWizardModule wizard,
            WcmUploadInputStream uploader) throws Exception
    {
        WcmWorkplaceConfig config = WcmWorkplaceConfig
                .getInstance(controller);
        WcmObjectStorePrefs prefs = config.getSitePrefs()
                .getDefaultObjectStorePrefs();

        String key = "OutputXML";

        // Only a checkin wizard or a checkin entry wizard reads the properties stored per object
        // store and selected id here. Every other wizard reads the plain "OutputXML" key.
        if (wizard instanceof WcmCheckinWizard
                || ((wizard instanceof WcmEntryWizard) && ((Integer) wizard
                        .getWindowProperty("wizardType")).intValue() != 1))
            key = key
                    + authorState.objectStoreName
                    + authorState.selectedID;
        Document docProperties = (Document) authoringDataProvider
                .getWindowProperty(key);

        WcmXMLProperties xmlProperties = WcmXMLProperties
                .getXMLProperties(docProperties);

        String label = xmlProperties.getPropertyValueByName(prefs
                .getDocumentNameProperty());

        if (uploader != null)
        {
            String fileName = uploader.getFilename();

            // Check if user has selected "{FILENAME}" as the document name
            label = checkFileNameMacro(xmlProperties, label, fileName,
                    prefs.getDocumentNameProperty());
        }

        // Only null falls back here; an empty name is kept.
        if (label == null)
        {
            label = wsUndefined.toString();
        }

        authorState.objectLabel = label;
        // Save the document to authoring data provider
        WcmAuthoringState.setGlobalInstance(authoringDataProvider,
                (WcmAuthoringState) authorState.clone());
        
    }
    
    /**
     * If user chooses to use the built in macro {FILENAME}, replace it with the
     * actual file name
     * 
     * @param xmlProperties the document properties
     * @param label the current label
     * @param fileName the uploaded file name
     * @param nameProperty the name of the document name property
     * @return the resulting label
     * @throws Exception Exception
     */
    private String checkFileNameMacro(WcmXMLProperties xmlProperties,
            String label, String fileName, String nameProperty)
            throws Exception
    {
        String newLabel = label;

        // Only a name that is exactly "{FILENAME}" (case-sensitive) is replaced. A backslash is
        // looked for before any slash, so "a\b/c.txt" gives "b/c.txt". "C:\docs\report.doc" gives
        // "report.doc", "/tmp/a.txt" gives "a.txt", and a name with neither separator is used
        // whole.
        if (fileName != null && label != null && label.equals("{FILENAME}"))
        {
            int pos = fileName.lastIndexOf("\\");
            // no backslash, try front slash
            if (pos == -1)
                pos = fileName.lastIndexOf("/");

            if (pos != -1)
            {
                newLabel = fileName.substring(pos + 1);
            }
            else
            {
                newLabel = fileName;
            }

            // The new name is written back into the same properties document, so the add or
            // checkin that follows stores the file name and not the macro.
            xmlProperties.setPropertyElement(null, nameProperty, newLabel,
                    "8", false, null);
        }

        return newLabel;
    }

    /**
     * Redirects to the return url with the initial upload parameters.
     * 
     * @param request Request
     * @param response Response
     * @param basePath Base path
     * @param wizard Wizard
     * @param returnUrl Return url
     * @throws Exception Exception
     */
    public void sendThickClientIntialRedirectResponse(
            final HttpServletRequest request,
            final HttpServletResponse response, final String basePath,
            final WcmWizardModule wizard, final String returnUrl)
            throws Exception
    {
        String newReturnUrl = WcmAddToWebUtil.composeReturnUrl(controller,
                returnUrl);

        // Build the return url with initial parameters for the application
        if (newReturnUrl.indexOf("?") == -1)
        {
            // "return.jsp" becomes "return.jsp?" and "return.jsp?a=1" becomes "return.jsp?a=1&"
            // before the parameters are added.
            newReturnUrl += "?";
        }
        else
        {
            newReturnUrl += "&";
        }

        // The status page receives the operation as mode: "0" for add, "1" for checkin, "2" for
        // entry wizards.
        WcmURLBuilder uploadStatusUrl = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), basePath
                        + "/operations/UploadStatus.jsp"));
        // Add operation mode
        if (wizard instanceof WcmAddWizard)
            uploadStatusUrl.addParameter("mode", "0");
        if (wizard instanceof WcmCheckinWizard)
            uploadStatusUrl.addParameter("mode", "1");
        else if (wizard instanceof WcmEntryWizard)
            uploadStatusUrl.addParameter("mode", "2");

        // The resume URL is the current request URL and query with hasContent=1 added, so the
        // resumed request carries that flag.
        String resumeURL = request.getRequestURL().toString() + "?"
                + request.getQueryString() + "&" + "hasContent"
                + "=1";

        // Both nested URLs are URL-encoded because they hold their own "?" and "&"; the window id
        // is added as it stands.
        String windowId = wizard.getController().getWindowId();

        // Compose the return url to the application
        newReturnUrl += "uploadStatusURL" + "="
                + WcmEncodingUtil.encodeURL(uploadStatusUrl.toString()) + "&"
                + "windowKey" + "=" + windowId + "&"
                + "finishURL" + "="
                + WcmEncodingUtil.encodeURL(resumeURL) + "&"
                + "finalResponse" + "=false" + "&"
                + "smode" + "=" + "Inital";

        // Redirect directly instead of using sendResponse
        wizard.getController().sendRedirect(newReturnUrl);
    }

    /**
     * Send response to initiate thick client integration
     * 
     * @param request Request
     * @param response Response
     * @param basePath Base path
     * @param wizard Wizard
     * @throws Exception Exception
     */
    public void sendThickClientIntialResponse(
            final HttpServletRequest request,
            final HttpServletResponse response, final String basePath,
            final WcmWizardModule wizard) throws Exception
    {
        // Same as the five-argument form with no extras.
        sendThickClientIntialResponse(request, response, basePath, wizard, null);
    }

    /**
     * Send response to initiate thick client integration
     * 
     * @param request Request
     * @param response Response
     * @param basePath Base path
     * @param wizard Wizard
     * @param extras Extras appended to the resume url
     * @throws Exception Exception
     */
    public void sendThickClientIntialResponse(
            final HttpServletRequest request,
            final HttpServletResponse response, final String basePath,
            final WcmWizardModule wizard, final String extras)
            throws Exception
    {
        // Unlike the redirect form, the values go unencoded into a map handed to IntegrationUtil,
        // and the window id is sent as "windowId".
        Map parameters = new HashMap();
        WcmURLBuilder uploadStatusUrl = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), basePath
                        + "/operations/UploadStatus.jsp"));
        // Add operation mode
        if (wizard instanceof WcmAddWizard)
            uploadStatusUrl.addParameter("mode", "0");
        if (wizard instanceof WcmCheckinWizard)
            uploadStatusUrl.addParameter("mode", "1");
        else if (wizard instanceof WcmEntryWizard)
            uploadStatusUrl.addParameter("mode", "2");

        parameters.put("uploadStatusURL",
                uploadStatusUrl.toString());

        String resumeURL = request.getRequestURL().toString() + "?"
                + request.getQueryString();

        // Extras are appended straight after the query string, so they must start with "&": "&x=1"
        // gives "...?q&x=1&hasContent=1". Null, empty or blank extras are ignored.
        if (extras != null && !extras.trim().equals(""))
            resumeURL += extras;

        parameters.put("finishURL", resumeURL + "&"
                + "hasContent" + "=1");

        String windowId = wizard.getController().getWindowId();

        parameters.put("windowId", windowId);
        parameters.put("finalResponse", "false");

        ResponseCall responseCall = IntegrationUtil.createResponseCall(
                controller, parameters);

        IntegrationUtil.sendResponse(controller, responseCall);

    }
    
    /**
     * Am I checking in as major or minor version?
     * @throws Exception Exception
     */
    private void setCheckinAsMajorVersion() throws Exception
    {
        // Get the value explicitly set in the authoring state
        Object checkinAsMajorVersion = authorState
                .getValue("checkinAsMajorVersion");
                
        // The user explicitly set or unset the checkinAsMajorVersion flag;
        // use that value
        if (checkinAsMajorVersion != null
                && !checkinAsMajorVersion.toString().equalsIgnoreCase("default"))
        {
            // Any stored value other than "default" must be a Boolean, or the cast throws.
            checkinAsMajor = ((Boolean)checkinAsMajorVersion).booleanValue();
        }
        else
        {
            // The site preference is written back as a Boolean, so later calls for the same state
            // take the first branch.
            WcmWorkplaceConfig config = (WcmWorkplaceConfig) controller
                    .getConfiguration();
            checkinAsMajor = config.getSitePrefs().getCheckinAsMajorVersion();
            // save this back to the author state
            authorState.setValue("checkinAsMajorVersion",
                    new Boolean(checkinAsMajor));
        }
    }

}
