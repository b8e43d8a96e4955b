/*
 * Runs a multi-page wizard that adds a document, folder or custom object to an object store,
 * chosen by the objectType page parameter. initialize reads the page parameters and creates the
 * pages. It registers them as panels in a fixed order and seeds the authoring and navigation state
 * objects that later methods read and write. On Finish, onFinish dispatches by type. Folders and
 * custom objects are created directly through the authoring data provider, while documents go
 * through the file page or the thick-client utility and then onComplete. Each finish path ends by
 * returning through the base module, redirecting to a confirmation prompt URL, or sending an
 * integration ResponseCall to a client window, according to the confirm-view preference and the
 * kind of window.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.UniquenessConstraintException;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.integration.ThickIntegrationWizardUtility;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webcontent.CFWUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Wizard UI module used to add a document, folder or custom object
 */

public class WcmAddObjectWizard extends WcmWizardModule
{
    //////////////////////////////////////////////////////////////////////////////
    //
    //	Static Data Members
    //
    //////////////////////////////////////////////////////////////////////////////
    private static final WcmString wsClass = new WcmString(
            "server.WcmAddObjectWizard.Class",
            "Object {0}");

    /**
     * initialize sets wsAddDocument, wsAddFolder or wsAddCustomObject as the module title
     * according to objectType. An objectType that matches none of the three leaves the title
     * unset.
     */
    private static final WcmString wsAddDocument = new WcmString(
            "server.WcmAddObjectWizard.addDocument",
            "Add Document");

    private static final WcmString wsFolder = new WcmString(
            "server.WcmAddObjectWizard.folder",
            "Parent Folder");

    /**
     * Fallback text shown wherever a store, folder or class value is null, both in the summary and
     * in the confirmation folder label.
     */
    private static final WcmString wsNotSelected = new WcmString(
            "server.WcmAddObjectWizard.notSelected",
            "(Not Selected)");


    /**
     * The Exit texts are chosen when the controller is not a popup. The {0} and {1} placeholders
     * surround the word that becomes the link.
     */
    private static final WcmString wsExitTextGeneric = new WcmString(
            "server.WcmAddObjectWizard.Exit",
            "To exit, click {0}Exit{1}");

    private static final WcmString wsExitAddDocument = new WcmString(
            "server.WcmAddObjectWizard.ExitAddDocument",
            "To exit Add Document, click {0}Exit{1}");

    private static final WcmString wsExitAddCustomObject = new WcmString(
            "server.WcmAddObjectWizard.ExitAddCustomObject",
            "To exit Add Custom Object, click {0}Exit{1}");


    private static final WcmString wsExitAddFolder = new WcmString(
            "server.WcmAddObjectWizard.ExitAddFolder",
            "To exit Add Folder, click {0}Exit{1}");


    /**
     * The Cancel texts are chosen instead of the Exit texts when the controller reports a popup
     * window.
     */
    private static final WcmString wsCancelAddDocument = new WcmString(
            "server.WcmAddObjectWizard.cancelAddDocument",
            "To cancel Add Document, click {0}Cancel{1}");

    private static final WcmString wsCancelAddCustomObject = new WcmString(
            "server.WcmAddObjectWizard.cancelAddCustomObject",
            "To cancel Add Custom Object, click {0}Cancel{1}");


    private static final WcmString wsCancelAddFolder = new WcmString(
            "server.WcmAddObjectWizard.cancelAddFolder",
            "To cancel Add Folder, click {0}Cancel{1}");

    /**
     * Used only for a popup whose objectType matches none of document, folder or customobject. The
     * Exit counterpart wsExitTextGeneric covers the same case outside popups.
     */
    private static final WcmString wsCancelTextGeneric = new WcmString(
            "server.WcmAddObjectWizard.Cancel",
            "To exit, click {0}Cancel{1}");


    /**
     * wsFileName and wsUnspecified appear only in the summary of a thick-client document add.
     * wsUnspecified is shown when the fileName page parameter is absent.
     */
    private static final WcmString wsFileName = new WcmString(
            "server.WcmAddObjectWizard.fileName",
            "Filename");

    private static final WcmString wsUnspecified = new WcmString(
            "server.WcmAddObjectWizard.unspecified",
            "Unspecified");

    private static final WcmString wsAddFolder = new WcmString(
            "server.WcmAddObjectWizard.addFolder",
            "Add Folder");

    private static final WcmString wsAddCustomObject = new WcmString(
            "server.WcmAddObjectWizard.addCustomObject",
            "Add Custom Object");

    //////////////////////////////////////////////////////////////////////////////
    //
    //	Data Members
    //
    //////////////////////////////////////////////////////////////////////////////
    private WcmAuthoringDataProvider authoringDataProvider;
    /**
     * The three data providers are looked up in initialize by class name through
     * queryDataProvider. The authoring provider also serves the permission check, property lookups
     * and the creation of folders and custom objects.
     */
    private WcmNavigationDataProvider navigationDataProvider;
    /**
     * cddp and cdState are set only for documents. cdState otherwise stays null, and that null is
     * what makes the op handling and onComplete skip all compound document work.
     */
    private CompoundDocumentDataProvider cddp;
    /**
     * authState carries the store name, the selected parent ID and label, the parent type and the
     * class ID between panels. onFinishAddCustomObject overwrites selectedID with the new object's
     * ID, and onComplete reads objectID and objectLabel from it.
     */
    private WcmAuthoringState authState;
    /**
     * naviState is filled from authState whenever the folder selection page is not shown, so
     * summary and confirmation code reading navigation state sees the same store and folder.
     */
    private WcmNavigationState naviState;
    private CompoundDocumentState cdState = null;
    /**
     * folderPage exists only when no objectStoreName page parameter was given. filePage exists
     * only for documents. Both stay null otherwise.
     */
    private WcmFolderSelectionWizardPage folderPage;
    private WcmPropertiesWizardPage propertyPage;
    private WcmSecurityWizardPage securityPage;
    private WcmFileSelectWizardPage filePage;
    /**
     * Return URL from the page parameters, URL-encoded into the returnUrl part of every
     * confirmation URL built by the finish handlers.
     */
    private String sRetURL;
    /**
     * True when the op page parameter is absent or exactly StartWizard. configureSummary then
     * reads the chosen store and folder from navigation state rather than authoring state.
     */
    private boolean bAddFirstPage = false;
    private String objectType;
    /**
     * objectStoreName, parentFolderName and parentFolderId start as page parameters. Both folder
     * values are forced to null when no store is passed. onFinishAddFolder fills the store and
     * folder ID from authoring state when all three are null.
     */
    private String objectStoreName;
    private String parentFolderName;
    private String parentFolderId;

    /**
     * Configured display labels for the object store and class terms, used in the folder page text
     * and in the summary item captions.
     */
    private PrefsLabel objectStoreLabel;
    private PrefsLabel classLabel;

    //////////////////////////////////////////////////////////////////////////////
    //
    //	Constructors
    //
    //////////////////////////////////////////////////////////////////////////////
    /**
     * Creates an WcmAddObjectWizard object
     */
    public WcmAddObjectWizard() throws Exception
    {
    }

    /**
     * Called to setup this module instance.  This typically is called immediately before the
     * module will be used, and after the properties and data providers have been initialized.
     *
     */
    public void initialize() throws Exception
    {
        WcmController controller = getController();

        // The store and folder names pass through decodeLabel, while folderId is taken as it
        // arrives.
        objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
        parentFolderName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("folderName"));
        parentFolderId = controller.getPageParameter("folderId");

        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");

        // Without a store, a passed folder ID or name is discarded, so the parent must then be
        // picked on the folder selection page.
        if (objectStoreName == null)
        {
            // Reset parent folder attributes passed in page parameters when
            // an Object Store hasn't been passed in
            parentFolderId = null;
            parentFolderName = null;
        }

        // Each recognised objectType maps to its own mode value: 1 for document, 4 for folder, 8
        // for custom object. Any other type keeps 0. The value is passed unchanged to every page
        // constructor.
        int pageMode = 0;
        objectType = controller.getPageParameter("objectType");
        // objectType must be present, since a null parameter would make equalsIgnoreCase throw a
        // NullPointerException. Matching ignores case, so Document or FOLDER also select their
        // branches.
        if (objectType.equalsIgnoreCase("document"))
        {
            // The compound document provider and its state are fetched only for documents, the one
            // type whose completion updates component relationships.
            cddp =
                    (CompoundDocumentDataProvider)queryDataProvider(
                            "com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
            cdState = CompoundDocumentState.getInstance(cddp);
            pageMode = 1;
        }
        else if (objectType.equalsIgnoreCase("folder"))
        {
            pageMode = 4;
        }
        else if (objectType.equalsIgnoreCase("customobject"))
        {
            pageMode = 8;
        }

        // The folder page is created under the same condition that later adds it as a panel, so no
        // other code here touches a null folderPage.
        if (objectStoreName == null)
        {
            folderPage = new WcmFolderSelectionWizardPage(pageMode);
        }
        propertyPage = new WcmPropertiesWizardPage(pageMode);
        securityPage = new WcmSecurityWizardPage(pageMode);
        // filePage is created only for documents. Every later use of filePage in initialize and
        // onFinishAddDocument sits behind the same document check.
        if (objectType.equalsIgnoreCase("document"))
        {
            filePage = new WcmFileSelectWizardPage(pageMode);
        }
        authoringDataProvider =
                (WcmAuthoringDataProvider)queryDataProvider(
                        "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navigationDataProvider =
                (WcmNavigationDataProvider)queryDataProvider(
                        "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

        // authState is obtained with the controller while naviState is obtained from the provider
        // alone. Both are read and updated by the summary and finish methods.
        authState = WcmAuthoringState.getInstance(authoringDataProvider, controller);
        naviState = WcmNavigationState.getInstance(navigationDataProvider);

        // If a new op page parameter is present, check the add permission when it is
        // UsePageParams and clear the compound document state.
        String sPageParam = controller.getNewPageParameter("op");
        // getNewPageParameter is used here instead of getPageParameter, so this block runs only
        // when an op value arrives fresh. The permission check reads authState as it stands before
        // the store and folder from the page parameters are copied into it further down.
        if (sPageParam != null)
        {
            if (sPageParam.equals("UsePageParams"))
            {
                sequenceInit = true;

                // Make sure the user has permission to add object to this parent folder
                boolean canWrite =
                        authoringDataProvider.getSecurityRight(
                                authState.objectStoreName,
                                authState.selectedID,
                                authState.objectType,
                                16L,
                                null);
                // When getSecurityRight returns false the wizard stops with a localised
                // WcmException. In a popup its return URL closes the window rather than navigating
                // elsewhere.
                if (!canWrite)
                {
                    WcmException we = new WcmException(
                            locale,
                            "server.WcmAddObjectWizard.folderPermissionError",
                            "User does not have permission to add to this folder"
                    );
                    if (controller.isPopup())
                    {
                        we.setReturnUrl("javascript:window.close()");
                    }
                    throw we;
                }
            }

            // clear the CD state
            if (cdState != null)
            {
                // Any fresh op value, not only UsePageParams, clears the compound document state,
                // so relationships collected in an earlier run are not carried into a new add.
                cdState.clear();
            }
        }

        // Get the page parameters
        sPageParam = controller.getPageParameter("op");
        // Examples: op absent gives true, op StartWizard gives true, op UsePageParams gives false.
        // The comparison is case-sensitive, so startWizard gives false.
        bAddFirstPage = (sPageParam == null) || sPageParam.equals("StartWizard");

        sRetURL = controller.getPageParameter("returnUrl");

        // Setup the wizard panels
        if (objectStoreName == null)
        {
            // On the first pass the folder page gets both data providers and is registered before
            // every other panel. On later passes the folder already chosen is copied from
            // authoring into navigation state.
            if (bAddFirstPage)
            {
                folderPage.addDataProvider(authoringDataProvider);
                folderPage.addDataProvider(navigationDataProvider);

                // In a thick client window the folder page is told not to render its action links,
                // and only when adding a folder.
                if (objectType.equalsIgnoreCase("folder") &&
                        IntegrationUtil.isThickClientWindow(controller))
                {
                    folderPage.setRenderActionLinks(false);
                }

                WcmString sFolderPageTitle = new WcmString(
                        locale,
                        "server.WcmAddObjectWizard.FolderPageTitle",
                        "Select Folder"
                );
                WcmString sFolderPageText = new WcmString(
                        locale,
                        "server.WcmAddObjectWizard.FolderPageText",
                        "Select the {0} and a folder " +
                        "from the list below, and then click Next.",
                        objectStoreLabel.getResource(locale)
                );
                addPanel(folderPage, sFolderPageTitle, sFolderPageText);
            }
            else
            {
                naviState.objectStoreName = authState.objectStoreName;
                naviState.selectedID = authState.selectedID;
                naviState.selectedLabel = authState.selectedLabel;
                naviState.objType = authState.objectType;
            }
        }
        else
        {
            // A passed store fixes the target. With no folder ID the parent is the store itself
            // and gets TYPE_OBJECT_STORE; otherwise the parent type is TYPE_FOLDER. Navigation
            // state is then mirrored from it.
            authState.objectStoreName = objectStoreName;
            authState.selectedID = parentFolderId;
            authState.selectedLabel = parentFolderName;
            if (parentFolderId == null)
            {
                authState.objectType = BaseObject.TYPE_OBJECT_STORE;
            }
            else
            {
                authState.objectType = BaseObject.TYPE_FOLDER;
            }
            naviState.objectStoreName = authState.objectStoreName;
            naviState.selectedID = authState.selectedID;
            naviState.selectedLabel = authState.selectedLabel;
            naviState.objType = authState.objectType;
        }

        // The properties page is always present and receives both providers, whatever the object
        // type.
        propertyPage.addDataProvider(authoringDataProvider);
        propertyPage.addDataProvider(navigationDataProvider);

        WcmString sPropPageTitle = new WcmString(
                locale,
                "server.WcmAddObjectWizard.PropPageTitle",
                "Set Properties"
        );

        WcmString sDocumentPropPageText = new WcmString(
                locale,
                "server.WcmAddObjectWizard.PropPageText",
                "Set the properties on the new document.  " +
                "You must fill in all required properties (indicated " +
                "with *). Click Next to proceed."
        );

        WcmString sFolderPropPageText = new WcmString(
                locale,
                "server.WcmAddObjectWizard.PropPageText",
                "Set the properties on the new document.  " +
                "You must fill in all required properties (indicated " +
                "with *). Click Next to proceed."
        );

        WcmString sCustomObjecPropPageText = new WcmString(
                locale,
                "server.WcmAddObjectWizard.PropPageText",
                "Set the properties on the new document.  " +
                "You must fill in all required properties (indicated " +
                "with *). Click Next to proceed."
        );
        // For an objectType outside the three known values, sPropPageText stays null and addPanel
        // receives a null page text.
        WcmString sPropPageText = null;
        if (objectType.equalsIgnoreCase("document"))
        {
            sPropPageText = sDocumentPropPageText;
        }
        else if (objectType.equalsIgnoreCase("folder"))
        {
            sPropPageText = sFolderPropPageText;
        }
        else if (objectType.equalsIgnoreCase("customobject"))
        {
            sPropPageText = sCustomObjecPropPageText;
        }

        // Panels are registered in this order: folder selection (only without a store),
        // properties, security (only when the site preference allows it), and file selection
        // (documents outside thick client windows). addPanel order defines the wizard sequence.
        addPanel(propertyPage, sPropPageTitle, sPropPageText);

        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
        // The security panel depends on the site preference, but securityPage is always
        // constructed, and the thick-client document finish calls panelSave on it either way.
        if (config.getSitePrefs().getShowSecurityPage())
        {
            securityPage.addDataProvider(authoringDataProvider);

            WcmString sSecurityPageTitle = new WcmString(
                    "server.WcmAddObjectWizard.SecurityPageTitle",
                    "Set Security"
            );

            WcmString sDocumentSecurityPageText = new WcmString(
                    locale,
                    "server.WcmAddObjectWizard.DocumentSecurityPageText",
                    "Set security on the new document. If needed, add new users or groups, " +
                    "change the current settings for a user or group, or remove users or groups from the " +
                    "list. Click Next to proceed."
            );

            WcmString sFolderSecurityPageText = new WcmString(
                    locale,
                    "server.WcmAddObjectWizard.FolderSecurityPageText",
                    "Set security on the new folder. If needed, add new users or groups, " +
                    "change the current settings for a user or group, or remove users or groups from the " +
                    "list. Click Next to proceed."
            );

            WcmString sCustomObjectSecurityPageText = new WcmString(
                    locale,
                    "server.WcmAddObjectWizard.CustomObjectSecurityPageText",
                    "Set security on the new custom object. If needed, add new users or groups, " +
                    "change the current settings for a user or group, or remove users or groups from the " +
                    "list. Click Next to proceed."
            );

            WcmString sSecurityPageText = null;
            if (objectType.equalsIgnoreCase("document"))
            {
                sSecurityPageText = sDocumentSecurityPageText;
            }
            else if (objectType.equalsIgnoreCase("folder"))
            {
                sSecurityPageText = sFolderSecurityPageText;
            }
            else if (objectType.equalsIgnoreCase("customobject"))
            {
                sSecurityPageText = sCustomObjectSecurityPageText;
            }

            addPanel(securityPage, sSecurityPageTitle, sSecurityPageText);
        }

        if (objectType.equalsIgnoreCase("document"))
        {
            filePage.addDataProvider(authoringDataProvider);

            WcmString sFilePageTitle = new WcmString(
                    locale,
                    "server.WcmAddObjectWizard.FilePageTitle",
                    "Select File"
            );
            WcmString sFilePageText = new WcmString(
                    locale,
                    "server.WcmAddObjectWizard.FilePageText",
                    "Select the new document to add. The document can be on your " +
                    "local computer, a web page, or a non-document (such as a video tape). " +
                    "Click Finish."
            );

            // In a thick client window the file page is not shown. Content then arrives through
            // the thick-client branch of onFinishAddDocument instead of filePage.
            if (!IntegrationUtil.isThickClientWindow(controller))
            {
                addPanel(filePage, sFilePageTitle, sFilePageText);
            }
        }

        WcmString wsCancelLinkText;
        // Example: adding a folder in a popup gives "To cancel Add Folder, click Cancel". The same
        // add in a normal window gives "To exit Add Folder, click Exit".
        boolean isPopup = controller.isPopup();
        if (objectType.equalsIgnoreCase("document"))
        {
            setMultiPanelModuleTitle(wsAddDocument);
            wsCancelLinkText = isPopup
                               ? wsCancelAddDocument
                               : wsExitAddDocument;
        }
        else if (objectType.equalsIgnoreCase("folder"))
        {
            setMultiPanelModuleTitle(wsAddFolder);
            wsCancelLinkText = isPopup
                               ? wsCancelAddFolder
                               : wsExitAddFolder;

        }
        else if (objectType.equalsIgnoreCase("customobject"))
        {
            setMultiPanelModuleTitle(wsAddCustomObject);
            wsCancelLinkText = isPopup
                               ? wsCancelAddCustomObject
                               : wsExitAddCustomObject;
        }
        else
        {
            wsCancelLinkText = isPopup
                               ? wsCancelTextGeneric
                               : wsExitTextGeneric;
        }

        // Set the cancel link text
        setCancelLinkText(wsCancelLinkText);

        // The base initialize runs last, after every panel, the module title and the cancel text
        // have been registered.
        super.initialize();
    }

    /**
     * Configures the summary array for the wizard's summary panel.
     *
     * @throws Exception
     */
    protected void configureSummary() throws Exception
    {
        // When the folder page was shown, the chosen store and folder live in navigation state. If
        // that state has no folder label but a folder ID was passed, the FolderName property is
        // fetched instead.
        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
        String sFolder = null;
        String sObjectStore;
        if (bAddFirstPage)
        {
            sObjectStore = navState.objectStoreName;
            sFolder = navState.selectedLabel;
            if (sFolder == null && parentFolderId != null)
            {
                sFolder = getPropertyValue(
                        "FolderName",
                        authState.selectedID,
                        authState.objectType
                );
            }
        }
        else
        {
            sObjectStore = authState.objectStoreName;
            // On later passes the folder counts as selected only when authState.selectedID is
            // non-null and non-empty. An empty string therefore shows Not Selected.
            if ((authState.selectedID != null) && (authState.selectedID.length() > 0))
            {
                sFolder = authState.selectedLabel;
            }
        }
        //sFolder is null means (Not Selected)
        addSummaryItem(
                objectStoreLabel.getResource(locale),
                sObjectStore == null ? wsNotSelected.toString(locale) : WcmEncodingUtil.encodeHTML(sObjectStore)
        );
        // Store and folder values are HTML-encoded before display, while the Not Selected fallback
        // is inserted as localised text.
        addSummaryItem(
                wsFolder,
                sFolder == null ? wsNotSelected.toString(locale) : WcmEncodingUtil.encodeHTML(sFolder));

        // The class comes from the properties page. wsClass fills its {0} with the configured
        // class label, for example "Object Class". The class is also saved as the class module
        // property, which the confirmation URLs read back.
        String sClass = propertyPage.getPropertiesInfoPage().getClassName();
        addSummaryItem(
                wsClass.toString(locale, classLabel.getResource(locale)),
                sClass == null ? wsNotSelected.toString(locale) : WcmEncodingUtil.encodeHTML(sClass));

        setModuleProperty("class", sClass);
        // The file name row is added only for document adds in a thick client window, taking
        // fileName straight from the page parameters.
        if (IntegrationUtil.isThickClientWindow(controller) &&
                objectType.equalsIgnoreCase("document"))
        {
            String fileName = controller.getPageParameter("fileName");
            addSummaryItem(wsFileName, (fileName == null) ? wsUnspecified.toString(locale)
                           : WcmEncodingUtil.encodeHTML(fileName));
        }
    }

    /**
     * Fetches the properties XML of objectId from the authoring provider and returns the value for
     * symName. The store is always authState.objectStoreName, whatever object is named. The
     * callers here pass FolderName to build a folder label.
     */
    private String getPropertyValue(String symName, String objectId, int objectType)
            throws Exception
    {
        Document output = authoringDataProvider.getProperties(
                authState.objectStoreName,
                objectId,
                objectType,
                null,
                false
        );

        WcmXMLProperties propertiesXML =
                WcmXMLProperties.getXMLProperties(output);
        return propertiesXML.getPropertyValueByName(symName);
    }

    /**
     * Called to handle the situation where the user clicked on the cancel button for the
     * WcmWizardModule.
     *
     * @param request  the request to this page
     * @param response the response from this page
     * @throws Exception
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // In an integration client window the cancel is reported back to the client through a
        // cancelled response instead of the base module's cancel handling.
        if (IntegrationUtil.isClientWindow(getController()))
        {
            IntegrationUtil.sendCancelledResponse(getController());
        }
        else
        {
            super.onCancel(request, response);
        }
    }

    /**
     * Called to handle the situation where the user clicked on the finish button that requests the
     * action for this module is finished and the user is giving up access to the panels in this
     * module.  For instance, when clicked by the user, an action to add a document may take place,
     * and then the user does not have access to the panels in this container module.
     *
     * @param request  the request to this page
     * @param response the response for this page
     * @throws Exception
     */
    public void onFinish(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // An objectType other than document, folder or customobject leaves Finish with no effect.
        if (objectType.equalsIgnoreCase("document"))
        {
            onFinishAddDocument(request, response);
        }
        else if (objectType.equalsIgnoreCase("folder"))
        {
            onFinishAddFolder(request, response);
        }
        else if (objectType.equalsIgnoreCase("customobject"))
        {
            onFinishAddCustomObject(request, response);
        }
    }

    /**
     * Handles the Finish button for document objects.
     * In a thick client window, ThickClientWizardFinish is called to perform the
     * add document post-processing.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onFinishAddDocument(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // When both store and folder came in as page parameters, they are written back into
        // authState before the add, overriding any other selection made meanwhile.
        if (objectStoreName != null && parentFolderId != null)
        {
            authState.objectStoreName = objectStoreName;
            authState.selectedID = parentFolderId;
        }

        // Thick-client adds take two requests. Without a hasContent request parameter the security
        // page is saved and an initial response is sent. With hasContent, ThickClientWizardFinish
        // runs and then onComplete.
        if ((IntegrationUtil.isThickClientWindow(controller)))
        {
            String hasContent = request.getParameter("hasContent");
            if (null == hasContent)
            {
                securityPage.panelSave(request, response);
                // Returning from security page.
                ThickIntegrationWizardUtility tcwu =
                        new ThickIntegrationWizardUtility(authState,
                                                          controller,
                                                          authoringDataProvider);

                tcwu.sendThickClientIntialResponse(request, response, getBasePath(), this);
            }
            else
            {
                ThickIntegrationWizardUtility tcwu =
                        new ThickIntegrationWizardUtility(authState,
                                                          controller,
                                                          authoringDataProvider);
                tcwu.ThickClientWizardFinish(this);
                onComplete(request, response);
            }
        }
        else
        {
            // In a browser the file page is saved and finished. onComplete runs only if the file
            // page reports itself finished; otherwise the wizard stays in place.
            filePage.panelSave(request, response);
            filePage.panelFinish(request, response);
            if (filePage.isFinished())
            {
                onComplete(request, response);
            }
        }
    }

    /**
     * Handles the Finish button for folder objects.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onFinishAddFolder(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Save the Current Panel.
        WcmSequencePanelInterface ui = (WcmSequencePanelInterface)currentModule;
        // The current panel is saved, and validated when it supports validation, before any folder
        // is created, so its latest input reaches the add call.
        ui.panelSave(request, response);
        if (currentModule instanceof WcmPanelValidationInterface)
        {
            ((WcmPanelValidationInterface)currentModule).panelValidate();
        }

        WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
        WcmNavigationState nState = WcmNavigationState.getInstance(navigationDataProvider);
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        // The store preferences name which property holds a folder's name.
        // getNamePropertyFromProperties then reads that property's entered value to use as the new
        // folder's name.
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(aState.objectStoreName);
        String folderNameProp = osp.getFolderNameProperty();
        String folderName = authoringDataProvider.getNamePropertyFromProperties(folderNameProp);

        // let's try to add this folder now.
        String addedFolderId = null;
        try
        {
            // When the wizard began with no store or folder parameters, the target comes from
            // authState as chosen on the folder page. If only some of the three were passed, the
            // fields keep their current values.
            if (objectStoreName == null && parentFolderName == null && parentFolderId == null)
            {
                objectStoreName = aState.objectStoreName;
                parentFolderId = aState.selectedID;
            }
            addedFolderId = authoringDataProvider.addFolder(
                    objectStoreName,
                    parentFolderId,
                    folderName,
                    aState.classID
            );

        }
        catch (UniquenessConstraintException e)
        {
            // A uniqueness conflict from addFolder becomes a localised duplicate-name WcmException
            // with the original exception attached as its target.
            WcmException newEx = new WcmException(
                    locale,
                    "server.WcmAddObjectWizard.duplicatekey",
                    "Folder already exists with this name."
            );
            newEx.setTargetException(e);
            throw newEx;
        }

        // The parent label is taken from authState and fetched as the FolderName property when it
        // is null but a parent ID is known. The lookup uses authState.selectedID and
        // authState.objectType.
        parentFolderName = authState.selectedLabel;
        if (parentFolderId != null && parentFolderName == null)
        {
            parentFolderName = getPropertyValue(
                    "FolderName",
                    authState.selectedID,
                    authState.objectType
            );
        }

        // add folder success

        // show confirmation.
        if ((config.getCommonPrefs().getConfirmView() == 1) ||
                IntegrationUtil.isClientWindow(controller))
        {
            // The confirmation URL re-enters the controller with a ChangePage event and
            // op=startWizard, pointing targetUrl at WcmConfirmPrompt.jsp. Labels are encoded with
            // encodeLabel and returnUrl with encodeURL, while the ID values are appended as they
            // are.
            String url =
                    getControllerEventUrl("ChangePage") +
                    "&" + "op" + "=" + "startWizard" +
                    "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(sRetURL) +
                    "&" + "id" + "=" + addedFolderId +
                    "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(folderName) +
                    "&" + "objectType" + "=" +
                    WcmParameter.getObjectTypeString(BaseObject.TYPE_FOLDER) +
                    "&" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(aState.objectStoreName) +
                    "&" + "folderName" + "=" + WcmEncodingUtil.encodeLabel(parentFolderName) +
                    "&" + "class" + "=" + WcmEncodingUtil.encodeLabel((String)getModuleProperty("class")) +
                    "&" + "folderId" + "=" + nState.selectedID +
                    "&" + "mode" + "=" + 1 +
                    "&" + "targetUrl" + "=" + getBasePath() +
                    "/operations/WcmConfirmPrompt.jsp";

            if (IntegrationUtil.isClientWindow(controller))
            {
                Map parameters = new HashMap();
                CommandCall cc = IntegrationUtil.getCommandCall(controller);
                String autoConfirm = cc.getAutoConfirm();
                // With autoConfirm absent or false, the client receives the full object
                // description. confirmationURL is added only when confirm view equals 1, raw plus
                // finalResponse false for thick clients and URL-encoded otherwise. Any other
                // autoConfirm value gets a redirect or an empty response.
                if (null == autoConfirm || autoConfirm.equalsIgnoreCase("false"))
                {

                    parameters.put("objectStoreName", authState.objectStoreName);
                    parameters.put("label", folderName);
                    parameters.put("id", addedFolderId);
                    parameters.put("objectType", WcmParameter.getObjectTypeString(BaseObject.TYPE_FOLDER));
                    parameters.put("folderId", nState.selectedID);
                    parameters.put("vsId", "");

                    if (config.getCommonPrefs().getConfirmView() == 1)
                    {
                        if (IntegrationUtil.isThickClientWindow(controller))
                        {
                            parameters.put("confirmationURL", url);
                            parameters.put("finalResponse", "false");
                        }
                        else
                        {
                            parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url));
                        }
                    }

                    ResponseCall responseCall =
                            IntegrationUtil.createResponseCall(controller, parameters);
                    IntegrationUtil.sendResponse(controller, responseCall);
                }
                else
                {
                    // With auto-confirm on, confirm view 1 redirects to the prompt. Any other
                    // value sends a response with no parameters and return code 0, for example
                    // autoConfirm true with confirm view 0.
                    if (config.getCommonPrefs().getConfirmView() == 1)
                    {
                        getController().sendRedirect(url);
                    }
                    else
                    {

                        ResponseCall responseCall =
                                IntegrationUtil.createResponseCall(controller, parameters);
                        responseCall.setReturnCode(0);
                        IntegrationUtil.sendResponse(controller, responseCall);
                    }
                }
            }
            else
            {
                getController().sendRedirect(url);
            }
        }
        else
        {
            super.onFinish(request, response);
        }
    }

    /**
     * Handles the Finish button for custom objects.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onFinishAddCustomObject(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Save the Current Panel.
        WcmSequencePanelInterface ui = (WcmSequencePanelInterface)currentModule;
        ui.panelSave(request, response);
        if (currentModule instanceof WcmPanelValidationInterface)
        {
            ((WcmPanelValidationInterface)currentModule).panelValidate();
        }

        // addCustomObject returns the new object's ID, which replaces the parent ID held in
        // authState.selectedID. From here selectedID names the new object, so the parent label
        // lookup below uses parentFolderId.
        authState.selectedID = authoringDataProvider.addCustomObject(
                authState.objectStoreName,
                authState.selectedID,
                authState.classID
        );

        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());

        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);

        parentFolderName = authState.selectedLabel;
        if (parentFolderId != null && parentFolderName == null)
        {
            parentFolderName = getPropertyValue(
                    "FolderName",
                    parentFolderId,
                    authState.objectType
            );
        }

        // Without a store name no confirmation is attempted and control passes straight to the
        // base onCancel.
        if (authState.objectStoreName != null)
        {
            if ((config.getCommonPrefs().getConfirmView() == 1) ||
                    (IntegrationUtil.isClientWindow(controller)))
            {
                String url =
                        getControllerEventUrl("ChangePage") +
                        "&" + "op" + "=" + "startWizard" +
                        "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(sRetURL) +
                        "&" + "id" + "=" + authState.selectedID +
                        "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(authState.selectedID) +
                        "&" + "objectType" + "=" +
                        WcmParameter.getObjectTypeString(BaseObject.TYPE_CUSTOMOBJECT) +
                        "&" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authState.objectStoreName) +
                        "&" + "class" + "=" + WcmEncodingUtil.encodeLabel((String)getModuleProperty("class")) +
                        "&" + "folderName" + "=" + WcmEncodingUtil.encodeLabel(parentFolderName) +
                        "&" + "folderId" + "=" + navState.selectedID +
                        "&" + "mode" + "=" + 1 +
                        "&" + "targetUrl" + "=" + getBasePath() +
                        "/operations/WcmConfirmPrompt.jsp";

                if (IntegrationUtil.isClientWindow(controller))
                {

                    Map parameters = new HashMap();
                    CommandCall cc = IntegrationUtil.getCommandCall(controller);
                    // This is the same decision as in onFinishAddFolder written the other way
                    // round. autoConfirm set to anything but false leads to a redirect or an empty
                    // return-code-0 response. Absent or false leads to the full parameter
                    // response.
                    if ((cc.getAutoConfirm() != null) &&
                            !cc.getAutoConfirm().equalsIgnoreCase("false"))
                    {
                        if (config.getCommonPrefs().getConfirmView() == 1)
                        {
                            getController().sendRedirect(url);
                        }
                        else
                        {
                            ResponseCall responseCall =
                                    IntegrationUtil.createResponseCall(controller, parameters);
                            responseCall.setReturnCode(0);
                            IntegrationUtil.sendResponse(controller, responseCall);
                        }
                    }
                    else
                    {
                        parameters.put("objectStoreName", authState.objectStoreName);
                        parameters.put("label", WcmEncodingUtil.encodeLabel(authState.selectedID));
                        parameters.put("id", authState.selectedID);
                        parameters.put("objectType",
                                       WcmParameter.getObjectTypeString(BaseObject.TYPE_CUSTOMOBJECT)
                        );
                        parameters.put("folderId", navState.selectedID);
                        parameters.put("vsId", "");

                        if (config.getCommonPrefs().getConfirmView() == 1)
                        {
                            if (IntegrationUtil.isThickClientWindow(controller))
                            {
                                parameters.put("confirmationURL", url);
                                parameters.put("finalResponse", "false");
                            }
                            else
                            {
                                parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url));
                            }
                        }

                        ResponseCall responseCall =
                                IntegrationUtil.createResponseCall(controller, parameters);
                        IntegrationUtil.sendResponse(controller, responseCall);
                    }
                }
                else
                {
                    getController().sendRedirect(url);
                }
            }
        }
        // The base onCancel runs on every path through this method, including after a redirect or
        // integration response has already been sent.
        super.onCancel(request, response);

    }

    /**
     * Handles the finish page panels.  If the users views the confirmation page, onComplete
     * is called at that time.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onComplete(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        boolean isSucceeded = true;
        // Only document adds have a compound document state. A false result from the relationship
        // update forces the confirmation step and sets displayCompoundDocumentError=1 in its URL.
        if (cdState != null)
        {
            isSucceeded = CompoundDocumentUtil.updateComponentRelationshipItems(
                    cddp,
                    authState,
                    cdState,
                    locale
            );
        }

        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
        // Both the navigation state flag and the provider's updateContents class property are set,
        // so that the folder contents refresh after the add.
        navState.updateContents = true;
        navigationDataProvider.setClassProperty("updateContents", "YES");
        // When navigation state has no store, and again when no reason for confirmation applies,
        // the wizard ends through the base onCancel.
        if (navState.objectStoreName != null)
        {
            // Any one of five conditions leads to confirmation: confirm view equal to 1, a
            // document valid for convert-for-web, a client window, record declaration supported by
            // the store, or a failed compound document update.
            boolean convertForWeb = CFWUtil.isDocumentValidForCFW(authState, config);

            boolean canDeclare = false;
            WcmObjectStorePrefs objectStorePref =
                    config.getSitePrefs().getObjectStorePrefs(authState.objectStoreName);
            canDeclare = objectStorePref.getSupportDeclareRecords();
            if ((config.getCommonPrefs().getConfirmView() == 1)
                    || (convertForWeb) || (IntegrationUtil.isClientWindow(controller))
                    || (canDeclare) || !isSucceeded)
            {
                // The folder label defaults to Not Selected and is replaced only when both store
                // and folder ID are set. It falls back to a FolderName lookup on parentFolderId
                // when navigation state has no label.
                String sFolder = wsNotSelected.toString(locale);
                if ((navState.objectStoreName != null) && (navState.selectedID != null))
                {
                    sFolder = navState.selectedLabel;
                    if (sFolder == null && parentFolderId != null)
                    {
                        sFolder = getPropertyValue(
                                "FolderName",
                                parentFolderId,
                                authState.objectType
                        );
                    }
                }

                String rmDocumentIds = "";
                boolean thickDeclareAsRecord = false;
                // For thick clients on stores that support records, declareRecordOn=true gathers
                // documentIDs, a single String or a String[], into a comma list. For example
                // {"a1","b2","c3"} becomes "a1,b2,c3". Any other declareRecordOn value turns
                // canDeclare off.
                if (objectStorePref != null &&
                        objectStorePref.getSupportDeclareRecords() &&
                        IntegrationUtil.isThickClientWindow(controller))
                {
                    Map pageParams = controller.getPageParameters();
                    String declareRecordOn = (String)pageParams.get("declareRecordOn");
                    if (null != declareRecordOn &&
                            declareRecordOn.equalsIgnoreCase("true"))
                    {
                        thickDeclareAsRecord = true;
                        String[] documentIds = null;
                        if (pageParams.get("documentIDs") instanceof String)
                        {
                            documentIds = new String[1];
                            documentIds[0] = (String)pageParams.get("documentIDs");
                        }
                        else
                        {
                            documentIds = (String[])pageParams.get("documentIDs");
                        }
                        if (null != documentIds)
                        {
                            for (int i = 0; i < documentIds.length; i++)
                            {
                                rmDocumentIds = rmDocumentIds + documentIds[i];
                                if (i < (documentIds.length - 1))
                                {
                                    rmDocumentIds = rmDocumentIds + ",";
                                }
                            }
                        }
                    }
                    else
                    {
                        canDeclare = false;
                    }
                }

                // canDeclare=off is appended only when declaration is off. ids is appended only
                // for a thick-client declaration with a non-empty list. fileName is appended only
                // in thick client windows. convertForWeb and displayCompoundDocumentError are sent
                // as 1 or 0.
                String url =
                        getControllerEventUrl("ChangePage") +
                        "&" + "op" + "=" + "startWizard" +
                        "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(sRetURL) +
                        "&" + "id" + "=" + authState.objectID +
                        "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(authState.objectLabel) +
                        "&" + "objectType" + "=" +
                        WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT) +
                        "&" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authState.objectStoreName) +
                        "&" + "class" + "=" + WcmEncodingUtil.encodeLabel((String)getModuleProperty("class")) +
                        "&" + "folderName" + "=" + WcmEncodingUtil.encodeLabel(sFolder) +
                        "&" + "folderId" + "=" + navState.selectedID +
                        "&" + "convertForWeb" + "=" + (convertForWeb ? "1" : "0") +
                        "&" + "displayCompoundDocumentError" + "=" +
                        (isSucceeded ? "0" : "1") +
                        "&" + "mode" + "=" + 1 +
                        ((canDeclare) ? ""
                                      : "&canDeclare=off") +
                        ((!thickDeclareAsRecord || rmDocumentIds.equalsIgnoreCase(""))
                         ? ""
                         : "&ids=" + rmDocumentIds) +
                        (IntegrationUtil.isThickClientWindow(controller)
                         ? "&fileName=" + WcmEncodingUtil.encodeLabel(controller.getPageParameter("fileName"))
                         : "") +
                        "&" + "targetUrl" +
                        "=" + getBasePath() + "/operations/WcmConfirmPrompt.jsp";

                if (IntegrationUtil.isClientWindow(controller))
                {
                    CommandCall cc = IntegrationUtil.getCommandCall(controller);
                    Map parameters = new HashMap();
                    // With auto-confirm on, an empty return-code-0 response is sent only when none
                    // of the confirmation reasons apply; otherwise the client is redirected to the
                    // prompt. With it off, the client gets the document's details, including the
                    // version series ID looked up from the document ID.
                    if (cc.getAutoConfirm() != null && !cc.getAutoConfirm().equalsIgnoreCase("false"))
                    {
                        if ((config.getCommonPrefs().getConfirmView() != 1) &&
                                (convertForWeb == false) &&
                                (canDeclare == false) &&
                                (isSucceeded == true))
                        {
                            ResponseCall responseCall =
                                    IntegrationUtil.createResponseCall(controller, parameters);
                            responseCall.setReturnCode(0);
                            IntegrationUtil.sendResponse(controller, responseCall);
                        }
                        else
                        {
                            controller.sendRedirect(url);
                        }
                    }
                    else
                    {
                        parameters.put("objectStoreName", authState.objectStoreName);
                        parameters.put("label", authState.objectLabel);
                        parameters.put("id", authState.objectID);
                        parameters.put("vsId",
                                       authoringDataProvider
                                       .getVersionSeriesIDFromDocID(
                                               authState.objectStoreName,
                                               authState.objectID
                                       )
                        );
                        parameters.put("objectType",
                                       WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT)
                        );
                        parameters.put("folderId", navState.selectedID);
                        // The confirmation URL is attached only when a confirmation reason exists.
                        // It goes raw with finalResponse false to thick clients and URL-encoded to
                        // other client windows.
                        if ((config.getCommonPrefs().getConfirmView() == 1) ||
                                (convertForWeb == true) ||
                                (canDeclare == true) ||
                                (isSucceeded != true))
                        {
                            if (IntegrationUtil.isThickClientWindow(controller))
                            {
                                parameters.put("confirmationURL", url);
                                parameters.put("finalResponse", "false");
                            }
                            else
                            {
                                parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url));
                            }
                        }
                        ResponseCall responseCall =
                                IntegrationUtil.createResponseCall(controller, parameters);
                        IntegrationUtil.sendResponse(controller, responseCall);
                    }
                }
                else
                {
                    controller.sendRedirect(url);
                }
            }
            else
            {
                super.onCancel(request, response);
            }
        }
        else
        {
            super.onCancel(request, response);
        }
    }

    /**
     * Provides access to the folder selection wizard page.
     *
     * @return the folder selection wizard page
     */
    public WcmFolderSelectionWizardPage getFolderSelectionWizardPage()
    {
        // Returns null when the wizard was opened with an objectStoreName parameter, because the
        // folder page is then never created.
        return folderPage;
    }

    /**
     * Provides access to the properties wizard page.
     *
     * @return the properties wizard page
     */
    public WcmPropertiesWizardPage getPropertiesWizardPage()
    {
        return propertyPage;
    }

    /**
     * Provides access to the security wizard page.
     *
     * @return the security wizard page
     */
    public WcmSecurityWizardPage getSecurityWizardPage()
    {
        return securityPage;
    }

    /**
     * Provides access to the file select wizard page.
     *
     * @return the file select wizard page
     */
    public WcmFileSelectWizardPage getFileSelectWizardPage()
    {
        // Returns null unless the wizard is adding a document. In thick client windows the page
        // exists but is not a wizard panel.
        return filePage;
    }

    /**
     * Called to clean up the module at the end of its use during display generation.  This
     * method takes care of clearing out any module properties or other settings that should not
     * be kept across display generation's and user interactions.
     */
    public void cleanup() throws Exception
    {
        // The state reset runs only when initialize got as far as obtaining the authoring
        // provider. It passes a null state under the webPublishing name before the base cleanup
        // runs.
        if (authoringDataProvider != null)
        {
            WcmAuthoringState.setGlobalInstance(
                    authoringDataProvider,
                    null,
                    "webPublishing"
            );

        }
        super.cleanup();
    }

}
