/*
 * Runs a multi-step wizard that adds a document, folder or custom object, or checks in an existing
 * document, following an entry template. initialize reads the page parameters and loads the entry
 * template from an uploaded file, an object id or a version series. It also loads an optional
 * records template, sets wizardType, and adds only the panels the template's instructions enable.
 * onStartPage prepares the records-template data and finishes at once when no panel was added.
 * onFinish saves the current panel and performs the add or check-in, and onComplete and
 * completeWizard declare records, run the workflow, and redirect to a confirmation page or answer
 * an integrated client. State moves between requests through authoring-provider window properties,
 * the data store and WcmAuthoringState/WcmNavigationState instances selected by this module's
 * keys.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.rm.api.RecordInfo;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.UniquenessConstraintException;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.info.records.RMInfoPage;
import com.fentanix.wcm.apps.server.ui.wizard.records.DeclareRecordsClassificationWizardPage;
import com.fentanix.wcm.apps.server.ui.wizard.records.DeclareRecordsPropertiesWizardPage;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAddToWebUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.integration.CheckinCommandService;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.integration.ThickIntegrationWizardUtility;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webcontent.CFWUtil;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * initialize fills the fields in one of two ways. When op is present it reads them from page
 * parameters; when op is absent it reads window properties written by an earlier request. Anything
 * that must outlive a request is written back to those stores rather than kept only in fields.
 */
public class WcmEntryWizard extends WcmWizardModule {

    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmEntryWizard.class);
    /**
     * Each WcmString pairs a resource key with default text. Placeholders such as {0} are filled
     * where the string is used; wsClass and wsRecordClass, for example, receive the configured
     * class label.
     */
    private static final WcmString wsAddDocumentTitle = new WcmString("server.WcmEntryWizard.AddDocumentTitle", "Add Document");
    private static final WcmString wsCheckinDocumentTitle = new WcmString("server.WcmEntryWizard.CheckinDocumentTitle", "Check In Document");
    private static final WcmString wsAddFolderTitle = new WcmString("server.WcmEntryWizard.AddFolderTitle", "Add Folder");
    private static final WcmString wsAddCustomObjectTitle = new WcmString("server.WcmEntryWizard.AddCustomObjectTitle", "Add Custom Object");
    private static final WcmString wsFolder = new WcmString("server.WcmEntryWizard.Folder", "Folder");
    private static final WcmString wsClass = new WcmString("server.WcmEntryWizard.Class", "{0}");
    private static final WcmString wsNotSelected = new WcmString("server.WcmEntryWizard.NotSelected", "(Not Selected)");
    private static final WcmString wsRecordClass = new WcmString("server.WcmEntryWizard.RecordClass", "Record {0}");
    private static final WcmString wsFileName = new WcmString("server.WcmEntryWizard.fileName", "Filename");
    private static final WcmString wsUnspecified = new WcmString("server.WcmEntryWizard.unspecified", "Unspecified");
    private static final WcmString wsUndefined = new WcmString("server.WcmEntryWizard.UndefinedName", "undefined name");
    private static final WcmString wsFinishText = new WcmString("server.WcmEntryWizard.FinishText", "To save, click {0}Finish{1}");
    /**
     * These three are compared by their Locale.US text. A template value spelled as the English
     * label, such as Read only, therefore matches whatever the user's locale is.
     * startupRecordTemplate maps them to the codes 1, 2 and 4.
     */
    private static final WcmString wsEditable = new WcmString("server.WcmEntryWizard.editable", "Editable");
    private static final WcmString wsReadonly = new WcmString("server.WcmEntryWizard.Readonly", "Read only");
    private static final WcmString wsHide = new WcmString("server.WcmEntryWizard.Hide", "Hide");
    private WcmAuthoringDataProvider authoringDataProvider;
    private WcmNavigationDataProvider navigationDataProvider;
    private RecordsManageDataProvider recordsManageDataProvider;
    /**
     * cddp and cdState are set only when the entry template's type is document. cdState stays null
     * for folders and custom objects, so completeWizard skips the compound-document update for
     * them.
     */
    private CompoundDocumentDataProvider cddp;
    private WcmAuthoringState authorState;
    private WcmNavigationState navState;
    private WcmEntryTemplate entryTemplate;
    private DeclareRecordsTemplate recordTemplate;
    private CompoundDocumentState cdState;
    /**
     * Each panel reference is created by its configure method only when the template's
     * instructions enable that step, so any of them can be null.
     */
    private WcmEntryFolderSelectionWizardPage folderPage;
    private DeclareRecordsPropertiesWizardPage rmPropertyPage;
    private WcmEntryPropertiesWizardPage propertyPage;
    private WcmEntrySecurityWizardPage securityPage;
    private WcmEntryFileSelectWizardPage filePage;
    /**
     * All three start as true and are then set by the configure methods. thickClientValidateSteps
     * reads showFolderSelectPage to decide whether the template's folder needs a write-access
     * check.
     */
    private boolean showFolderSelectPage;
    private boolean showSetPropertiesPage;
    private boolean showSecurityPage;
    /**
     * True only for a check-in started with quickCheckin=true whose template's recordstemplate
     * instruction is not 0. It suppresses the properties and security panels, and the template's
     * defaults for both are applied instead.
     */
    private boolean isQuickCheckin;
    /**
     * Holds -1 until getWizardType runs. Then 1 adds a document, 2 checks one in, 4 adds a folder
     * and 8 adds a custom object. It is persisted as the wizardType window property and cleared by
     * cleanData.
     */
    private int wizardType;
    /**
     * Read from the returnUrl page parameter. It is attached to error exceptions, appended to the
     * confirmation URL, and used as the redirect target when a workflow launch ends the wizard.
     */
    private String returnUrl;
    /**
     * initialize passes these same literal strings to setKey. Authoring and navigation state
     * lookups for this module then resolve to wizard-specific instances.
     */
    public static final String AUTH_STATE_KEY = "_entryWizardAuthState";
    public static final String NAVI_STATE_KEY = "_entryWizardNaviState";
    /**
     * Created lazily by getWorkflowUtil and registered with the controller once. completeWizard
     * and finishWorkflow reuse the same instance.
     */
    private WcmWorkflowUtil workflowUtil;
    /**
     * Configured display labels, resolved per locale whenever messages and summary rows are built.
     */
    private PrefsLabel objectStoreLabel;
    private PrefsLabel filePlanLabel;
    private PrefsLabel classificationsLabel;
    private PrefsLabel classificationLabel;
    private PrefsLabel classLabel;

    /**
     * Only defaults are set here, because the controller and data providers are not available
     * until initialize. entryTemplate is created now so initialize can load into it, though it may
     * later be replaced by one read from the data store or from window properties.
     */
    public WcmEntryWizard()
        throws Exception
    {
        cdState = null;
        folderPage = null;
        rmPropertyPage = null;
        propertyPage = null;
        securityPage = null;
        filePage = null;
        showFolderSelectPage = true;
        showSetPropertiesPage = true;
        showSecurityPage = true;
        isQuickCheckin = false;
        wizardType = -1;
        entryTemplate = new WcmEntryTemplate();
    }

    /**
     * Setup runs in a fixed order: data providers and labels, state keys, the template load chosen
     * by op, the wizard type, the panels, and finally titles. The configure calls must come after
     * wizardType and isQuickCheckin are known, because each reads them to decide whether to add
     * its panel. A WcmException is thrown when a required provider is absent, the template type is
     * unknown, or the user cannot check in. It is also thrown when a hidden folder step names a
     * folder the user cannot write to.
     */
    public void initialize()
        throws Exception
    {
        controller = getController();
        locale = controller.getClientLocale();
        // BannerClose events are routed to onBannerClose, which cancels the wizard.
        subscribeGlobalEvent("BannerClose");
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        recordsManageDataProvider = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
        // The authoring and navigation providers are required. The records provider may be absent
        // and is created below only when records management is installed.
        if(authoringDataProvider == null || navigationDataProvider == null)
            throw new WcmException(locale, "server.WcmEntryWizard.NoDataProvider", "No data provider");
        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        filePlanLabel = LabelConfiguration.getConfiguredLabel("FilePlan");
        classificationsLabel = LabelConfiguration.getConfiguredLabel("Classifications");
        classificationLabel = LabelConfiguration.getConfiguredLabel("Classification");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        // When records management is installed but no records provider is registered, one is
        // created, added and registered, so the records steps have a provider. Otherwise
        // recordsManageDataProvider stays null.
        if(recordsManageDataProvider == null && config.getSitePrefs().getIsRecordsManagementInstalled())
        {
            recordsManageDataProvider = new RecordsManageDataProvider("recordsManageDataProvider");
            addDataProvider(recordsManageDataProvider);
            controller.registerModule(recordsManageDataProvider);
        }
        entryTemplate.setAuthoringDataProvider(authoringDataProvider);
        // The keys must be set before getInstance, so that the two states fetched next are the
        // wizard's own instances rather than ones shared with other modules.
        WcmNavigationState.setKey("_entryWizardNaviState", this);
        WcmAuthoringState.setKey("_entryWizardAuthState", this);
        authorState = WcmAuthoringState.getInstance(authoringDataProvider);
        navState = WcmNavigationState.getInstance(navigationDataProvider);
        returnUrl = controller.getPageParameter("returnUrl");
        // op selects the path. StartWizard begins an add, UsePageParams begins a check-in of an
        // existing document, and null means a follow-up request that restores state stored by an
        // earlier one.
        String pageParam = controller.getNewPageParameter("op");
        if(pageParam != null)
        {
            if(pageParam.equalsIgnoreCase("StartWizard"))
            {
                // These options are kept as window properties so later requests can read them.
                // cleanUpEntryTemplateFiles reads deleteContent and deleteTemplate, and onCancel
                // and onFinish build the executedAdd flag name from executeAddKey.
                String mode = controller.getNewPageParameter("smode");
                authoringDataProvider.setWindowProperty("smode", mode, false);
                String deleteContent = controller.getNewPageParameter("deleteContent");
                String deleteTemplate = controller.getNewPageParameter("deleteTemplate");
                authoringDataProvider.setWindowProperty("deleteContent", deleteContent, false);
                authoringDataProvider.setWindowProperty("deleteTemplate", deleteTemplate, false);
                String executeAddKey = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("executeAddKey"));
                if(executeAddKey != null && executeAddKey.length() > 0)
                    authoringDataProvider.setWindowProperty("executeAddKey", executeAddKey, false);
                String objectStoreName;
                String objectId;
                // In a client window the template is named by templateObjectStoreName/templateId.
                // Those two parameters are removed from the command call once read. The plain
                // objectStoreName/id parameters are used only when both template values are null.
                if(IntegrationUtil.isClientWindow(controller))
                {
                    objectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("templateObjectStoreName"));
                    objectId = controller.getNewPageParameter("templateId");
                    CommandCall cc = IntegrationUtil.getCommandCall(controller);
                    cc.getParameters().remove("templateId");
                    cc.getParameters().remove("templateObjectStoreName");
                    // The & operator evaluates both sides, and the condition holds only when the
                    // store name and the id are both null.
                    if(objectStoreName == null & objectId == null)
                    {
                        objectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
                        objectId = controller.getNewPageParameter("id");
                    }
                } else
                {
                    objectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
                    objectId = controller.getNewPageParameter("id");
                }
                // A file path takes precedence over any id. The template is read from that file,
                // and the path is saved so that deleteTemplate can remove the file later.
                String filePath = controller.getNewPageParameter("path");
                if(filePath != null && filePath.length() > 0)
                {
                    filePath = URLDecoder.decode(filePath);
                    // the template is one written to the upload folder, and is deleted with deleteTemplate: a path outside it fails as a missing file does
                    if(!UploadDownloadFileUtil.isInUploadFolder(controller, filePath))
                        throw new FileNotFoundException(filePath);
                    // The stream chain is closed in finally, so the file is released even when
                    // doLoadFromStream throws.
                    FileInputStream fs = new FileInputStream(filePath);
                    BufferedInputStream bis = new BufferedInputStream(fs);
                    TransportInputStream tis = new TransportInputStream(bis);
                    try
                    {
                        entryTemplate.doLoadFromStream(tis);
                    }
                    finally
                    {
                        tis.close();
                    }
                    authoringDataProvider.setWindowProperty("path", filePath, false);
                } else
                if(objectStoreName != null && objectStoreName.length() > 0)
                {
                    // The template's version series id comes from templateVsId in client windows,
                    // falling back to vsId when that is absent.
                    String verSerId = null;
                    if(IntegrationUtil.isClientWindow(controller))
                        verSerId = controller.getNewPageParameter("templateVsId");
                    if(verSerId == null)
                        verSerId = controller.getNewPageParameter("vsId");
                    // A real objectId loads exactly that version. An empty id or the word current
                    // falls through to the branch below, which loads the current version of the
                    // series. The id release is first replaced by the current major version, so
                    // id=release&vsId=S loads the latest major version of S.
                    if(objectId != null && objectId.length() > 0 && !objectId.equals("current"))
                    {
                        if(objectId.equalsIgnoreCase("release") && verSerId != null && verSerId.length() > 0)
                            objectId = authoringDataProvider.getCurrentMajorVersionDocID(objectStoreName, verSerId);
                        if(IntegrationUtil.isClientWindow(controller))
                        {
                            // Client windows may name any object store, so the name is checked
                            // against the user's filtered store list. Thick clients receive a
                            // failure as a ThickClientIntegrationException with code 1060; other
                            // clients receive a WcmException that returns to returnUrl.
                            navigationDataProvider.initialize();
                            ObjectStoreAccessUtil OSaccessUtil = new ObjectStoreAccessUtil(getController(), navigationDataProvider);
                            List objectStores = OSaccessUtil.getFilteredObjectStoreList();
                            if(!objectStores.contains(objectStoreName))
                            {
                                WcmException e = new WcmException(locale, "server.WcmEntryWizard.invalidObjectStoreName", "{0} does not exist.", objectStoreName);
                                if(IntegrationUtil.isThickClientWindow(controller))
                                    throw new ThickClientIntegrationException(e, controller, 1060);
                                e.setReturnUrl(returnUrl);
                                throw e;
                            }
                        }
                        try
                        {
                            entryTemplate.doLoadFromId(objectStoreName, objectId);
                        }
                        catch(WcmException e)
                        {
                            // A template that fails to load sends the user back one page in
                            // browser history instead of to returnUrl.
                            e.setReturnUrl("javascript:window.history.back()");
                            throw e;
                        }
                    } else
                    if(verSerId != null && verSerId.length() > 0)
                    {
                        objectId = authoringDataProvider.getCurrentVersionDocID(objectStoreName, verSerId);
                        entryTemplate.doLoadFromId(objectStoreName, objectId);
                    }
                }
                if(IntegrationUtil.isThickClientWindow(controller))
                    controller.setWindowProperty("initializeProperties", Boolean.TRUE);
                // Follow-up requests restore the template, its id and its store name from these
                // window properties instead of reloading them.
                authoringDataProvider.setWindowProperty("_entryTemplate", entryTemplate, false);
                authoringDataProvider.setWindowProperty("EntryTemplateId", objectId, false);
                authoringDataProvider.setWindowProperty("EntryTemplateObjectStoreName", objectStoreName, false);
                if(entryTemplate != null)
                {
                    // With no mode, getWizardType yields 1, 4 or 8 from the template type, or
                    // throws. getRecordTemplate then loads a records template if the entry
                    // template asks for one.
                    wizardType = getWizardType(null);
                    getRecordTemplate();
                }
            } else
            if(pageParam.equals("UsePageParams"))
            {
                String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
                String objectId = controller.getNewPageParameter("id");
                String propXMLKey = controller.getNewPageParameter("PropertiesXMLKey");
                Document docProperties;
                ArrayList propList;
                if(propXMLKey != null)
                {
                    WcmDataStore ds = controller.getDataStore();
                    docProperties = (Document)ds.getValue(propXMLKey);
                    ds.remove(propXMLKey);
                    propList = XMLNodeUtil.getSelectNodeList(docProperties.getDocumentElement(), CheckinCommandService.PROPERTY_NODE_PATH);
                    authorState.majorVersion = Integer.parseInt(controller.getNewPageParameter("majorVersion"));
                    authorState.minorVersion = Integer.parseInt(controller.getNewPageParameter("minorVersion"));
                    authorState.versionStatus = Integer.parseInt(controller.getNewPageParameter("versionStatus"));
                    // The key appends a null reference, which StringBuilder writes as the text
                    // null. For store OS1 and id D1 the key is objPropsOS1D1null, and the
                    // handed-over properties are cached under it.
                    authoringDataProvider.setWindowProperty((new StringBuilder()).append("objProps").append(objectStoreName).append(objectId).append((Object)null).toString(), docProperties, true);
                } else
                {
                    // Without handed-over properties the document is read from the repository. If
                    // its VersionStatus is missing or is anything other than 3, the id is replaced
                    // by the reservation id and the properties are read again. From then on every
                    // value describes the reservation.
                    docProperties = authoringDataProvider.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, false);
                    propList = XMLNodeUtil.getSelectNodeList(docProperties.getDocumentElement(), CheckinCommandService.PROPERTY_NODE_PATH);
                    Node propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname", "VersionStatus");
                    String versionStatus = XMLNodeUtil.getChildNodeText(propNode, "value");
                    if(versionStatus == null || Integer.parseInt(versionStatus) != 3)
                    {
                        objectId = getReservationId(objectStoreName, objectId);
                        docProperties = authoringDataProvider.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, false);
                        propList = XMLNodeUtil.getSelectNodeList(docProperties.getDocumentElement(), CheckinCommandService.PROPERTY_NODE_PATH);
                    }
                    // Version numbers are taken from the properties when present. versionStatus is
                    // set to 3 in every case on this branch.
                    propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname", "MajorVersionNumber");
                    if(propNode != null)
                        authorState.majorVersion = Integer.parseInt(XMLNodeUtil.getChildNodeText(propNode, "value"));
                    propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname", "MinorVersionNumber");
                    if(propNode != null)
                        authorState.minorVersion = Integer.parseInt(XMLNodeUtil.getChildNodeText(propNode, "value"));
                    authorState.versionStatus = 3;
                }
                // Permission is checked on the final id, which may be the reservation. Without
                // permission the wizard stops, with returnUrl as its exit.
                boolean canCheckin = authoringDataProvider.canCheckIn(objectStoreName, objectId);
                if(!canCheckin)
                {
                    WcmException ce = new WcmException(locale, "server.WcmEntryWizard.permissionError", "User does not have permission to checkin this document.");
                    ce.setReturnUrl(returnUrl);
                    throw ce;
                }
                Node classDescIdNode = XMLNodeUtil.getSelectNode(docProperties.getDocumentElement(), "objectset/document/classdesc/id");
                authorState.originalClassID = XMLNodeUtil.getNodeText(classDescIdNode);
                authorState.objectStoreName = objectStoreName;
                authorState.selectedID = objectId;
                authorState.objectType = BaseObject.TYPE_DOCUMENT;
                String currentId = null;
                // The document's current security policy id is recorded under securityPolicyID_
                // plus the document id. An empty string records that it has none, so a later
                // lookup finds a value either way.
                Node propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname", "SecurityPolicy");
                if(propNode != null)
                {
                    Node idNode = XMLNodeUtil.getSelectNode(propNode, "/value/id");
                    if(idNode != null)
                        currentId = XMLNodeUtil.getNodeText(idNode);
                }
                if(currentId != null)
                    authorState.setValue((new StringBuilder()).append("securityPolicyID_").append(authorState.selectedID).toString(), currentId);
                else
                    authorState.setValue((new StringBuilder()).append("securityPolicyID_").append(authorState.selectedID).toString(), "");
                // From here objectStoreName and objectId name the entry template, not the
                // document; the document's identity is already held in authorState.
                objectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("templateObjectStoreName"));
                objectId = controller.getNewPageParameter("templateId");
                // A template handed over through the data store is used once and removed;
                // otherwise it is loaded by the template ids. The ids stored below are the
                // template parameters even when the data store supplied the template.
                String key = controller.getPageParameterString("_entryTemplate");
                if(key != null && key.length() > 0)
                {
                    WcmDataStore ds = controller.getDataStore();
                    entryTemplate = (WcmEntryTemplate)ds.getValue(key);
                    ds.remove(key);
                } else
                {
                    entryTemplate.doLoadFromId(objectStoreName, objectId);
                }
                authoringDataProvider.setWindowProperty("_entryTemplate", entryTemplate, false);
                authoringDataProvider.setWindowProperty("EntryTemplateId", objectId, false);
                authoringDataProvider.setWindowProperty("EntryTemplateObjectStoreName", objectStoreName, false);
                if(entryTemplate != null)
                {
                    // The mode checkin turns a document template into wizardType 2. Folder and
                    // custom-object templates still yield 4 and 8.
                    wizardType = getWizardType("checkin");
                    getRecordTemplate();
                }
            }
            // Persisting the type lets follow-up requests restore it in the else branch below.
            // Clearing the two global authoring states drops results left by an earlier run.
            setWindowProperty("wizardType", new Integer(wizardType), false);
            WcmAuthoringState.setGlobalInstance(authoringDataProvider, null);
            WcmAuthoringState.setGlobalInstance(authoringDataProvider, null, "_authorPageState");
        } else
        {
            // Follow-up request: the template, the records template and the type come back from
            // window properties. The default argument is evaluated on every call, so
            // getWizardType(null) runs against the restored template here as well.
            entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
            recordTemplate = (DeclareRecordsTemplate)authoringDataProvider.getWindowProperty("_declareRecordsTemplate");
            wizardType = ((Integer)getWindowProperty("wizardType", new Integer(getWizardType(null)), false, false)).intValue();
        }
        // For every type other than check-in the folder step is configured. On StartWizard,
        // authorState and navState are also seeded from the template's object store and folder.
        if(wizardType != 2)
        {
            configureFolderSelectionPage(pageParam);
            iaLogger.debug(DebugLevel.HIGH, "initialize(): wizardType is ADD_DOCUMENT; Show Select Folder step is {0}; Selected folder Id is {1}", showFolderSelectPage ? "TRUE" : "FALSE", authorState.selectedID);
            // When the folder step is hidden, the template's folder is the destination. Write
            // access (right 16) is therefore checked up front on StartWizard, and a failure closes
            // the window before the user fills in any later step.
            if(!showFolderSelectPage && pageParam != null && pageParam.equalsIgnoreCase("StartWizard") && authorState.selectedID != null)
            {
                iaLogger.debug(DebugLevel.HIGH, "initialize(): Adding document to a folder when Select Folder step is hidden. Will check user permission to add to the folder");
                boolean canWrite = authoringDataProvider.getSecurityRight(authorState.objectStoreName, authorState.selectedID, BaseObject.TYPE_FOLDER, 16L, null);
                if(!canWrite)
                {
                    iaLogger.debug(DebugLevel.HIGH, "initialize(): will show Error page - User does not have permission to add to the folder specified in the entry template");
                    WcmException ex = new WcmException(locale, "server.WcmEntryWizard.EntryTemplateFolderAccessError", "User does not have permission to add to the folder specified in the entry template");
                    ex.setReturnUrl("javascript:window.close()");
                    throw ex;
                }
            }
        } else
        {
            // quickCheckin is taken from the page parameter on first use and kept as a window
            // property. Later requests without the parameter read the stored value.
            String sQC = controller.getPageParameter("quickCheckin");
            if(sQC == null)
                sQC = (String)authoringDataProvider.getWindowProperty("isQuickCheckin");
            else
                authoringDataProvider.setWindowProperty("isQuickCheckin", sQC, false);
            // Quick check-in applies only when recordstemplate is not 0. For example,
            // quickCheckin=true with recordstemplate 0 leaves isQuickCheckin false, so the full
            // wizard with its records steps is kept.
            if(sQC != null && sQC.equalsIgnoreCase("true"))
            {
                String alwaysDeclare = entryTemplate.getInstructionValue("recordstemplate");
                boolean bAlwaysDeclare = false;
                if(alwaysDeclare != null && Integer.parseInt(alwaysDeclare) == 0)
                    bAlwaysDeclare = true;
                if(!bAlwaysDeclare)
                    isQuickCheckin = true;
            }
        }
        // The calls run in this order, so their panels follow the folder panel as classification,
        // record properties, properties, security, then file. Each reads isQuickCheckin and
        // wizardType, which are settled by this point.
        configureClassificationPage(pageParam);
        configureRMPropertyPage();
        configurePropertySelectionPage(pageParam);
        configureSecuritySelectionPage();
        configureFileSelectionPage();
        String entryType = entryTemplate.getTypeName();
        if(entryType.equals("document"))
        {
            // Document templates get a compound-document state. A check-in keys it by the document
            // being checked in, while an add uses a fresh instance. Any leftover entries are
            // cleared when a wizard starts.
            cddp = (CompoundDocumentDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
            if(wizardType == 2)
            {
                setMultiPanelModuleTitle(wsCheckinDocumentTitle);
                WcmString wsExitText = new WcmString(locale, "server.WcmEntryWizard.CheckinDocumentClickExit", "To cancel Checkin Document, click {0}Cancel{1}");
                setCancelLinkText(wsExitText);
                cdState = CompoundDocumentState.getInstance(cddp, authorState.selectedID);
            } else
            {
                setMultiPanelModuleTitle(wsAddDocumentTitle);
                WcmString wsExitText = new WcmString(locale, "server.WcmEntryWizard.AddDocumentClickExit", "To cancel Add Document, click {0}Cancel{1}");
                setCancelLinkText(wsExitText);
                cdState = CompoundDocumentState.getInstance(cddp);
            }
            if(pageParam != null)
                cdState.clear();
        } else
        if(entryType.equals("customobject"))
        {
            setMultiPanelModuleTitle(wsAddCustomObjectTitle);
            WcmString wsExitText = new WcmString(locale, "server.WcmEntryWizard.CusObjClickExit", "To cancel Add Custom Object, click {0}Cancel{1}");
            setCancelLinkText(wsExitText);
        } else
        {
            setMultiPanelModuleTitle(wsAddFolderTitle);
            WcmString wsExitText = new WcmString(locale, "server.WcmEntryWizard.FolderClickExit", "To cancel Add Folder, click {0}Cancel{1}");
            setCancelLinkText(wsExitText);
        }
        // Client windows create and register the workflow helper here, before any workflow step
        // runs.
        if(IntegrationUtil.isClientWindow(controller))
            getWorkflowUtil();
        super.initialize();
        // The add-object page uses the main wizard page's help.
        if(controller.getPageId().equals("wizards/WcmEntryWizardAddObject"))
            controller.setHelpPage("wizards/WcmEntryWizard");
    }

    /**
     * Loads the records template only when recordstemplate is 0 and no records template is cached
     * for the window yet. Earlier records data is cleared with cleanData(2) first. The id named by
     * the entry template is mapped to its version series and then to the current version, so the
     * newest version is loaded. The template is cached only if canUserExecuteDeclare(true) passes;
     * that check already sees the new recordTemplate field, so file-plan support of its store
     * counts. Otherwise recordTemplate becomes null.
     */
    private void getRecordTemplate()
        throws Exception
    {
        recordTemplate = (DeclareRecordsTemplate)authoringDataProvider.getWindowProperty("_declareRecordsTemplate");
        String value = entryTemplate.getInstructionValue("recordstemplate");
        if(recordTemplate == null && value != null && Integer.parseInt(value) == 0)
        {
            cleanData(2);
            String recordTemplateId = entryTemplate.getRecordsTemplateId();
            String recordTemplateObjectStoreName = entryTemplate.getRecordsTemplateObjectStoreName();
            if(recordTemplateId != null && recordTemplateId.length() > 0 && recordTemplateObjectStoreName != null && recordTemplateObjectStoreName.length() > 0)
            {
                String sVerSerId = authoringDataProvider.getVersionSeriesIDFromDocID(recordTemplateObjectStoreName, recordTemplateId);
                recordTemplateId = authoringDataProvider.getCurrentVersionDocID(recordTemplateObjectStoreName, sVerSerId);
                recordTemplate = new DeclareRecordsTemplate();
                recordTemplate.setAuthoringDataProvider(authoringDataProvider);
                recordTemplate.doLoadFromId(recordTemplateObjectStoreName, recordTemplateId);
                if(canUserExecuteDeclare(true))
                    authoringDataProvider.setWindowProperty("_declareRecordsTemplate", recordTemplate, false);
                else
                    recordTemplate = null;
                // Client windows set loadRecordTemplate to 1. onStartPage then runs the records
                // setup even on a request that carries no op.
                if(IntegrationUtil.isClientWindow(controller))
                    authoringDataProvider.setModuleProperty("loadRecordTemplate", "1");
            }
        }
    }

    /**
     * A failing lookup becomes a localized not-checked-out error, and a null id becomes a
     * cannot-access error; both return to returnUrl. Callers therefore get either a non-null id or
     * an exception.
     */
    private String getReservationId(String objectStoreName, String objectId)
        throws Exception
    {
        String reservationId;
        try
        {
            reservationId = authoringDataProvider.getReservationID(objectStoreName, objectId);
        }
        catch(WcmException we)
        {
            WcmException ce = new WcmException(locale, "server.WcmEntryWizard.DocumentNotCheckedOut", "Document is not currently checked out.");
            ce.setReturnUrl(returnUrl);
            throw ce;
        }
        if(reservationId == null)
        {
            WcmException ce = new WcmException(locale, "server.WcmEntryWizard.cannotAccessDocument", "Cannot access the checked out document.");
            ce.setReturnUrl(returnUrl);
            throw ce;
        } else
        {
            return reservationId;
        }
    }

    /**
     * On the wizard's first request this sets up the records-template data, or, for thick clients
     * without one, the property descriptions. It trims the banner when there is no return URL.
     * When no panel was added it finishes without showing any step.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        super.onStartPage(request, response);
        String pageParam = controller.getNewPageParameter("op");
        // A client window may arrive without op after getRecordTemplate set loadRecordTemplate. In
        // that case the persistent op parameter is used once and the flag is reset to 0, so the
        // setup runs a single time.
        if(pageParam == null && IntegrationUtil.isClientWindow(controller))
        {
            String clientLoadRecordTemplate = (String)authoringDataProvider.getModuleProperty("loadRecordTemplate");
            if(clientLoadRecordTemplate != null && clientLoadRecordTemplate.equalsIgnoreCase("1"))
            {
                pageParam = controller.getPageParameter("op");
                authoringDataProvider.setModuleProperty("loadRecordTemplate", "0");
            }
        }
        if(pageParam != null)
        {
            // The else pairs with the recordTemplate test: thick clients without a records
            // template still get their property descriptions updated.
            if(pageParam.equals("StartWizard") || pageParam.equals("UsePageParams"))
                if(recordTemplate != null)
                    startupRecordTemplate(request, response);
                else
                if(IntegrationUtil.isThickClientWindow(controller))
                    updatePropDescs(request);
        }
        String url = getController().getPageParameter("returnUrl");
        if(url == null || url.length() == 0)
        {
            // Without a return URL the footer's left anchors, the banner image and some banner
            // links are hidden.
            footerLinksBarModule.setHideLeftAnchors(true);
            bannerModule.setRenderImage(false);
            bannerModule.setVisibleLinks(true, false, false, false, true);
        }
        // With no panels, a thick client takes two passes. The first applies the template's
        // security defaults, validates the steps, sends the initial response and sets
        // initialResponseSent; the next pass, with that flag present, finishes. Browsers finish on
        // the first pass.
        if(panelList.size() == 0)
            if(IntegrationUtil.isThickClientWindow(controller))
            {
                Boolean initialResponseSent = (Boolean)controller.getWindowProperty("initialResponseSent");
                if(initialResponseSent == null)
                {
                    finishSecuritySelectionPage(request, response);
                    thickClientValidateSteps(request, response);
                    ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility(authorState, controller, authoringDataProvider);
                    tcwu.sendThickClientIntialResponse(request, response, getBasePath(), this);
                    controller.setWindowProperty("initialResponseSent", Boolean.TRUE);
                } else
                {
                    onFinish(request, response);
                }
            } else
            {
                onFinish(request, response);
            }
    }

    /**
     * With no panels there is nothing to draw; onStartPage has already finished the wizard.
     */
    public void render(Writer w)
        throws Exception
    {
        if(panelList != null && panelList.size() > 0)
            super.render(w);
    }

    /**
     * Prepares records data on the wizard's first request. It merges the records class's property
     * descriptions with the template's and stores the template's access instructions as window
     * properties. When the properties page is hidden, it also copies the document's properties
     * into the record's properties. It then resolves the template's classifications into
     * domSelectedClassification, and a count that differs from the template's ends in a warning
     * exception.
     */
    protected void startupRecordTemplate(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // The keys are switched before getInstance, so aState and nState are the
        // records-classification states, separate from the wizard's own authorState and navState.
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmNavigationState.setKey("_declareRecordsTemplateRMClassificationNaviState", this);
        WcmNavigationState nState = WcmNavigationState.getInstance(recordsManageDataProvider);
        WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
        String objectStoreName = recordTemplate.getObjectStoreName();
        if(objectStoreName != null && objectStoreName.length() > 0)
        {
            aState.objectStoreName = objectStoreName;
            // selectedID is set to the literal DeclareAsRecord rather than to an object id.
            aState.selectedID = "DeclareAsRecord";
            nState.objectStoreName = objectStoreName;
            nState.objType = BaseObject.TYPE_OBJECT_STORE;
        }
        aState.classID = recordTemplate.getClassDescId();
        if(aState.classID != null && aState.classID.length() > 0)
        {
            // The repository class's property descriptions are updated from the template's
            // normalized descriptions, then reordered by the template's symbolic-name list when it
            // has one. completeWizard validates the record properties against the stored result.
            WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
            Document docPropDescsCE = recordsManageDataProvider.getClassProperties(objectStoreName, aState.classID, true);
            Document docPropDescsET = recordTemplate.getPropDescsNormalized();
            propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, true);
            String propDescsOrderList[] = WcmDesignerPropertiesUtil.getPropDescsList(docPropDescsET);
            if(propDescsOrderList != null && propDescsOrderList.length > 0)
                propertiesUtil.organizePropertyDescritionsBySymbolicName(docPropDescsCE, propDescsOrderList);
            authoringDataProvider.setWindowProperty("recordTemplatePropDescs", docPropDescsCE, false);
            Document docProperties = recordTemplate.getPropertiesNormalized();
            authoringDataProvider.setWindowProperty("recordTemplateProperties", docProperties, false);
        }
        String value = recordTemplate.getInstructionValue("primaryclassification");
        if(value != null && value.length() > 0)
            authoringDataProvider.setWindowProperty("PrimaryClassificationId", value, false);
        value = recordTemplate.getInstructionValue("recordclassaccess");
        if(value != null && value.length() > 0)
            authoringDataProvider.setWindowProperty("RecordClassAccess", value, false);
        // List access is stored as a code: Editable becomes 1, Read only 2 and Hide 4, compared
        // case-insensitively with the US text. Any other value, such as one already given as 1, is
        // stored as it is.
        value = recordTemplate.getInstructionValue("classificationlistaccess");
        if(value != null && value.length() > 0)
            if(value.equalsIgnoreCase(wsEditable.toString(Locale.US)))
                authoringDataProvider.setWindowProperty("ClassificationListAccess", "1", false);
            else
            if(value.equalsIgnoreCase(wsReadonly.toString(Locale.US)))
                authoringDataProvider.setWindowProperty("ClassificationListAccess", "2", false);
            else
            if(value.equalsIgnoreCase(wsHide.toString(Locale.US)))
                authoringDataProvider.setWindowProperty("ClassificationListAccess", "4", false);
            else
                authoringDataProvider.setWindowProperty("ClassificationListAccess", value, false);
        aState.classID = recordTemplate.getClassDescId();
        aState.setValue("className", recordTemplate.getClassDescName());
        // This is the same test as in configureRMPropertyPage: the properties page is hidden
        // (missing or 0) or this is a quick check-in, and recordstemplate is 0. In that case the
        // document's properties are built now and copied into the record's properties.
        String displayPropertiesPage = entryTemplate.getInstructionValue("setproperties");
        String alwaysDeclare = entryTemplate.getInstructionValue("recordstemplate");
        if((isQuickCheckin || displayPropertiesPage == null || displayPropertiesPage.equals("0")) && alwaysDeclare != null && Integer.parseInt(alwaysDeclare) == 0)
        {
            authorState.classID = entryTemplate.getClassDescId();
            updatePropDescs(request);
            Document docProperties;
            // A check-in keeps its properties under OutputXML plus store name plus document id. An
            // add uses plain OutputXML, which is cleared below once copied.
            if(wizardType == 2)
                docProperties = (Document)authoringDataProvider.getWindowProperty((new StringBuilder()).append("OutputXML").append(authorState.objectStoreName).append(authorState.selectedID).toString());
            else
                docProperties = (Document)authoringDataProvider.getWindowProperty("OutputXML");
            Document docRecordTemplateProperties = (Document)authoringDataProvider.getWindowProperty("recordTemplateProperties");
            Document docRecordTemplatePropDescs = (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
            if(docRecordTemplateProperties != null && docRecordTemplatePropDescs != null && docProperties != null)
            {
                // Values from the document properties are applied to the record properties.
                // getDocumentTitlePattern may then set the record's name from the records class
                // pattern before the result is stored back.
                WcmEntryPropertiesWizardPage propertiesWizard = new WcmEntryPropertiesWizardPage(wizardType);
                propertiesWizard.updateRecordProperties(docProperties, docRecordTemplateProperties);
                getDocumentTitlePattern(docRecordTemplateProperties);
                authoringDataProvider.setWindowProperty("recordTemplateProperties", docRecordTemplateProperties, false);
            }
            authoringDataProvider.setWindowProperty("OutputXML", null, false);
        }
        int count = recordTemplate.getClassificationsCount();
        String rmProperties[] = null;
        Document domSelectedClassification = null;
        WcmObjectStorePrefs objectStorePref = WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getObjectStorePrefs(recordTemplate.getObjectStoreName());
        // Unknown containee support: try the extended property set once and remember the outcome
        if(objectStorePref.getAllowedRMContainees() == 0)
        {
            // The extended property set, level 2, is tried first. Success records level 2 and any
            // exception records level 1; the next step reads the recorded level. A result from a
            // successful first attempt is reused instead of querying again.
            rmProperties = RMInfoPage.getRMProperties(2);
            try
            {
                domSelectedClassification = recordTemplate.getClassifications(navigationDataProvider, rmProperties);
                objectStorePref.setAllowedRMContainees(2);
            }
            catch(Exception e)
            {
                objectStorePref.setAllowedRMContainees(1);
            }
        }
        rmProperties = RMInfoPage.getRMProperties(objectStorePref.getAllowedRMContainees());
        if(domSelectedClassification == null)
            domSelectedClassification = recordTemplate.getClassifications(navigationDataProvider, rmProperties);
        // A null result is an error only when the template listed classifications; otherwise the
        // resolved count must equal the template's count. For example, 3 listed and 2 resolved
        // throws a warning. Because the exception is thrown here, domSelectedClassification is not
        // stored on that path.
        if(domSelectedClassification == null)
        {
            if(count != 0)
            {
                WcmException ex = new WcmException(locale, "server.WcmEntryWizard.InvalidClassificaiton", "Invalid {0} have been removed", classificationsLabel.getResource(locale));
                ex.setStatus(WcmException.STATUS_WARNING);
                throw ex;
            }
        } else
        {
            int actualCount = WPRMUtil.getClassificationCount(domSelectedClassification);
            if(count != actualCount)
            {
                WcmException ex = new WcmException(locale, "server.WcmEntryWizard.InvalidClassificaiton", "Invalid {0} have been removed", classificationsLabel.getResource(locale));
                ex.setStatus(WcmException.STATUS_WARNING);
                throw ex;
            }
        }
        getDataStore().setValue("domSelectedClassification", domSelectedClassification);
    }

    /**
     * Adds the summary rows: the object store, the folder for non-check-in types, and the class.
     * For records declaration it adds the file plans and record class, and for thick clients the
     * file name. It also stores folderName and class as module properties, which completeWizard
     * reads when it builds the confirmation URL.
     */
    protected void configureSummary()
        throws Exception
    {
        String objectStoreName = authorState.objectStoreName;
        if(objectStoreName == null)
            objectStoreName = navState.objectStoreName;
        addSummaryItem(objectStoreLabel.getResource(locale), objectStoreName == null ? wsNotSelected.toString(locale) : objectStoreName);
        if(wizardType != 2)
        {
            String folderName = null;
            // The folder label is looked up only when the navigation state points at a folder that
            // has no label yet. The result is cached back into navState.selectedLabel.
            if(navState.objType == BaseObject.TYPE_FOLDER)
            {
                folderName = navState.selectedLabel;
                if(folderName == null && navState.selectedID != null && navState.selectedID.length() > 0)
                {
                    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
                    folderName = config.getObjectLabel(objectStoreName, navState.selectedID, navState.objType);
                    navState.selectedLabel = folderName;
                }
            }
            setModuleProperty("folderName", folderName);
            addSummaryItem(wsFolder, folderName == null ? wsNotSelected.toString(locale) : folderName);
        }
        String className = entryTemplate.getClassDescName();
        addSummaryItem(wsClass.toString(locale, classLabel.getResource(locale)), className == null ? wsNotSelected.toString(locale) : className);
        setModuleProperty("class", className);
        String value = entryTemplate.getInstructionValue("recordstemplate");
        // The records rows appear when recordstemplate is 0. The file plans come from the
        // classifications resolved in startupRecordTemplate, and the record class name from the
        // records-classification state that the key switch selects.
        if(value != null && Integer.parseInt(value) == 0)
        {
            Document domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification");
            String filePlan = null;
            if(domSelectedClassification != null)
                filePlan = WPRMUtil.getFilePlans(domSelectedClassification);
            addSummaryItem(filePlanLabel.getResource(locale), filePlan == null ? wsNotSelected.toString(locale) : filePlan);
            WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
            WcmAuthoringState authState = WcmAuthoringState.getInstance(authoringDataProvider);
            String recordClass = (String)authState.getValue("className");
            addSummaryItem(wsRecordClass.toString(locale, classLabel.getResource(locale)), recordClass == null ? wsNotSelected.toString(locale) : recordClass);
        }
        if(IntegrationUtil.isThickClientWindow(controller))
        {
            String fileName = controller.getPageParameter("fileName");
            addSummaryItem(wsFileName, fileName == null ? wsUnspecified.toString(locale) : fileName);
        }
    }

    /**
     * Closing the banner cancels the wizard, using the event's request and response.
     */
    public void onBannerClose(GlobalEvent e)
        throws Exception
    {
        onCancel(e.request, e.response);
    }

    /**
     * Undoes the wizard's state. It drops the cached templates and record data, clears the
     * webPublishing global state and resets the executedAdd flag. It deletes temporary template
     * files the start request marked for removal, then answers the client or lets the base class
     * cancel. Finally it clears the class property caches of both the records state and the wizard
     * state and deactivates the module.
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        authoringDataProvider.setWindowProperty("_entryTemplate", null, false);
        authoringDataProvider.setWindowProperty("recordTemplateProperties", null, false);
        authoringDataProvider.setWindowProperty("recordTemplatePropDescs", null, false);
        setModuleProperty("returnUrl", null);
        WcmAuthoringState.setGlobalInstance(authoringDataProvider, null, "webPublishing");
        // The flag name is executeAddKey plus .executedAdd, or plain executedAdd when there is no
        // key; for key K1 it is K1.executedAdd. It is set to false only when a value already
        // exists, so cancelling does not create the flag.
        String executeAddKey = (String)authoringDataProvider.getWindowProperty("executeAddKey");
        if(executeAddKey != null && executeAddKey.length() > 0)
            executeAddKey = (new StringBuilder()).append(executeAddKey).append(".executedAdd").toString();
        else
            executeAddKey = "executedAdd";
        if(authorState.getValue(executeAddKey) != null)
            authorState.setValue(executeAddKey, new Boolean(false));
        cleanUpEntryTemplateFiles();
        if(IntegrationUtil.isClientWindow(controller))
            IntegrationUtil.sendCancelledResponse(controller);
        else
            super.onCancel(request, response);
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmAuthoringState authState = WcmAuthoringState.getInstance(authoringDataProvider);
        // Cache keys are classProps plus store name plus class id, for example classPropsOS1C7.
        // Each is cleared only when both parts are known.
        if(authState != null && authState.objectStoreName != null && authState.classID != null)
            authoringDataProvider.setClassProperty((new StringBuilder()).append("classProps").append(authState.objectStoreName).append(authState.classID).toString(), null);
        if(authorState != null && authorState.objectStoreName != null && authorState.classID != null)
            authoringDataProvider.setClassProperty((new StringBuilder()).append("classProps").append(authorState.objectStoreName).append(authorState.classID).toString(), null, false);
        setActive(false);
    }

    /**
     * Completes the action for the current type. Browsers first apply the hidden-page defaults for
     * properties and, except on check-in, for security. Folders and custom objects save and
     * validate the current panel and stop if validation fails; documents go through the
     * thick-client exchange or finishFileSelectionPage. The executedAdd flag is then set and a
     * clone of authorState is published. Finally onComplete runs, unless a browser add still has
     * an unfinished file page.
     */
    public void onFinish(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        if(!IntegrationUtil.isThickClientWindow(controller))
        {
            finishPropertySelectionPage(request);
            if(wizardType != 2)
                finishSecuritySelectionPage(request, response);
        }
        if(wizardType == 4)
        {
            if(!finishWizardPage(request, response))
                return;
            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
            WcmObjectStorePrefs osp = config.getObjectStorePrefs(authorState.objectStoreName);
            // The folder name is read from the entered properties using the store's configured
            // name property. The new folder's id replaces the parent id in selectedID.
            String folderName = authoringDataProvider.getNamePropertyFromProperties(osp.getFolderNameProperty());
            try
            {
                authorState.selectedID = authoringDataProvider.addFolder(authorState.objectStoreName, authorState.selectedID, folderName, authorState.classID);
                authorState.objectLabel = folderName;
                authorState.objectType = BaseObject.TYPE_FOLDER;
            }
            catch(UniquenessConstraintException e)
            {
                WcmException newEx = new WcmException(locale, "server.WcmAddFolderWizard.duplicatekey", "Folder already exists with this name.");
                newEx.setTargetException(e);
                throw newEx;
            }
        } else
        if(wizardType == 8)
        {
            if(!finishWizardPage(request, response))
                return;
            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
            WcmObjectStorePrefs osp = config.getObjectStorePrefs(authorState.objectStoreName);
            String customObjectName = authoringDataProvider.getNamePropertyFromProperties(osp.getCustomObjectNameProperty());
            String id = authoringDataProvider.addCustomObject(authorState.objectStoreName, authorState.selectedID, authorState.classID);
            authorState.selectedID = id;
            // The custom object's label falls back to its new id when the name property is empty.
            if(customObjectName != null && customObjectName.length() > 0)
                authorState.objectLabel = customObjectName;
            else
                authorState.objectLabel = id;
            authorState.objectType = BaseObject.TYPE_CUSTOMOBJECT;
        } else
        if(wizardType == 1 || wizardType == 2)
            if(IntegrationUtil.isThickClientWindow(controller))
            {
                // Without hasContent the thick client is still between steps. If the current step
                // is a properties page, this is not a quick check-in and setsecurity is 1, that
                // page is saved and validated. All steps are then validated, the initial response
                // is sent again, and the request ends without completing.
                String hasContent = request.getParameter("hasContent");
                if(hasContent == null)
                {
                    WcmWizardModule.WcmWizardPanel currentPanel = (WcmWizardModule.WcmWizardPanel)getCurrentPanel();
                    if(currentPanel != null)
                    {
                        WcmUiModule currentStep = currentPanel.uiModule;
                        String displaySecurityPage = entryTemplate.getInstructionValue("setsecurity");
                        if(currentStep instanceof WcmPropertiesWizardPage && !isQuickCheckin && displaySecurityPage != null && displaySecurityPage.equals("1"))
                        {
                            propertyPage.panelSave(request, response);
                            propertyPage.panelValidate();
                        }
                    }
                    thickClientValidateSteps(request, response);
                    ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility(authorState, controller, authoringDataProvider);
                    tcwu.sendThickClientIntialResponse(request, response, getBasePath(), this);
                    return;
                }
                // With content present, the command's initClientProps parameter is dropped and the
                // utility finishes the add or check-in. The summary is then rebuilt, and
                // initialResponseSent is cleared for the next run.
                CommandCall cc = IntegrationUtil.getCommandCall(controller);
                cc.getParameters().remove("initClientProps");
                ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility(authorState, controller, authoringDataProvider);
                tcwu.ThickClientWizardFinish(this);
                configureSummary();
                controller.setWindowProperty("initialResponseSent", null);
            } else
            {
                finishFileSelectionPage(request, response);
            }
        String executeAddKey = (String)authoringDataProvider.getWindowProperty("executeAddKey");
        if(executeAddKey != null && executeAddKey.length() > 0)
            authorState.setValue((new StringBuilder()).append(executeAddKey).append(".executedAdd").toString(), Boolean.TRUE);
        else
            authorState.setValue("executedAdd", Boolean.TRUE);
        // A clone, not authorState itself, becomes the global instance, and that published
        // instance is also registered under _authorPageState.
        WcmAuthoringState.setGlobalInstance(authoringDataProvider, (WcmAuthoringState)authorState.clone());
        WcmAuthoringState globalState = WcmAuthoringState.getGlobalInstance(authoringDataProvider);
        WcmAuthoringState.setGlobalInstance(authoringDataProvider, globalState, "_authorPageState");
        // Completion waits only for a browser add whose file page exists and has not finished;
        // every other case completes now.
        if(IntegrationUtil.isThickClientWindow(controller) || wizardType != 1 || filePage == null || filePage.isFinished())
            onComplete(request, response);
    }

    /**
     * When the state asks to delete the local copy, the browser is sent to DeleteLocalFile.jsp
     * with a return URL for the LocalCopyDeleted event. That event's handler then calls
     * completeWizard. Otherwise completion happens directly.
     */
    public void onComplete(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        boolean deleteFile = false;
        Boolean deleteLocalCopy = (Boolean)authorState.getValue("deleteLocalCopy");
        if(deleteLocalCopy != null)
            deleteFile = deleteLocalCopy.booleanValue();
        if(deleteFile)
        {
            String localPath = (String)authorState.getValue("localPath");
            String fileName = (String)authorState.getValue("fileName");
            WcmURLBuilder deleteLocalCopyUrl = new WcmURLBuilder((new StringBuilder()).append(getBasePath()).append("/operations/DeleteLocalFile.jsp").toString());
            deleteLocalCopyUrl.addParameter("objectstore", authorState.objectStoreName, true);
            deleteLocalCopyUrl.addParameter("id", authorState.objectID);
            deleteLocalCopyUrl.addParameter("vsId", authorState.verSerID);
            deleteLocalCopyUrl.addParameter("fileName", fileName, true);
            deleteLocalCopyUrl.addParameter("filePath", localPath, true);
            deleteLocalCopyUrl.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("LocalCopyDeleted")));
            response.sendRedirect(deleteLocalCopyUrl.toString());
        } else
        {
            completeWizard(request, response);
        }
    }

    public void onLocalCopyDeleted(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        completeWizard(request, response);
    }

    /**
     * The final step updates compound-document relationships, declares records when required, and
     * decides whether a confirmation page is needed. It then redirects, replies to a client
     * window, runs the workflow or closes. confirmMode starts at 1; a check-in makes it 2, or 32
     * when a workflow launched earlier is still running, and a declaration adds 256. A declared
     * check-in with no running workflow therefore sends mode 258. cleanData(1) runs at the end of
     * every path that does not throw.
     */
    public void completeWizard(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        boolean isSucceeded = true;
        if(cdState != null)
            isSucceeded = CompoundDocumentUtil.updateComponentRelationshipItems(cddp, authorState, cdState, locale);
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        boolean convertForWeb = false;
        boolean declared = false;
        RecordInfo recInfo = null;
        String rmDocumentIds = "";
        boolean thickDeclareAsRecord = false;
        boolean canDeclare = false;
        int confirmMode = 1;
        String workflow = entryTemplate.getInstructionValue("runworkflow");
        boolean hasWorkflow = workflow != null && workflow.equalsIgnoreCase("1");
        String displayWorkflowPrompt = entryTemplate.getInstructionValue("promptworkflow");
        if(wizardType == 1 || wizardType == 2)
        {
            // Only a check-in looks for a running workflow. When one is found, the workflow prompt
            // is suppressed by forcing displayWorkflowPrompt to 0.
            if(wizardType != 1)
            {
                if(workflowUtil == null)
                    workflowUtil = getWorkflowUtil();
                boolean workflowIsRunning = isWorkflowRunning(workflowUtil);
                if(workflowIsRunning)
                {
                    displayWorkflowPrompt = "0";
                    confirmMode = 32;
                } else
                {
                    confirmMode = 2;
                }
            }
            // Thick clients request declaration through the declareRecordOn command parameter; the
            // first element of its array decides.
            if(!declared && canUserExecuteDeclare(true) && IntegrationUtil.isThickClientWindow(controller))
            {
                Map commandParams = IntegrationUtil.getCommandCall(controller).getParameters();
                String commandXmlDeclare[] = (String[])commandParams.get("declareRecordOn");
                String declareRecordOn = commandXmlDeclare[0];
                if(declareRecordOn != null && declareRecordOn.equalsIgnoreCase("true"))
                {
                    thickDeclareAsRecord = true;
                    String documentIds[];
                    // documentIDs may arrive as a single String or as a String[]. The ids are
                    // joined with commas, so {A, B, C} becomes A,B,C.
                    if(commandParams.get("documentIDs") instanceof String)
                    {
                        documentIds = new String[1];
                        documentIds[0] = (String)commandParams.get("documentIDs");
                    } else
                    {
                        documentIds = (String[])commandParams.get("documentIDs");
                    }
                    if(documentIds != null)
                    {
                        for(int i = 0; i < documentIds.length; i++)
                        {
                            rmDocumentIds = (new StringBuilder()).append(rmDocumentIds).append(documentIds[i]).toString();
                            if(i < documentIds.length - 1)
                                rmDocumentIds = (new StringBuilder()).append(rmDocumentIds).append(",").toString();
                        }

                    }
                } else
                {
                    thickDeclareAsRecord = false;
                }
            }
            String value = entryTemplate.getInstructionValue("recordstemplate");
            // Declaration runs when recordstemplate is 0 and the role-free checks pass. The new
            // document's id leads the list: selectedID D1 with thick-client ids A,B gives D1,A,B.
            // Classifications are ordered around the primary one and the record title may be
            // filled from the uploaded file name. The properties are validated, then declared with
            // the class id of the records-classification state.
            if(value != null && Integer.parseInt(value) == 0 && canUserExecuteDeclare(true))
            {
                String objectIds = authorState.selectedID;
                String ids = rmDocumentIds;
                if(ids != null && ids.length() > 0)
                    objectIds = (new StringBuilder()).append(objectIds).append(",").append(ids).toString();
                String docIds[] = WPRMUtil.transformToStringArray(objectIds);
                Document domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification");
                String folders[] = WPRMUtil.getClassifications(domSelectedClassification);
                String primaryClassificationId = (String)authoringDataProvider.getWindowProperty("PrimaryClassificationId");
                folders = WPRMUtil.sortClassification(folders, primaryClassificationId);
                Document Properties = (Document)authoringDataProvider.getWindowProperty("recordTemplateProperties");
                String filename = (String)authoringDataProvider.getModuleProperty("filename");
                UpdateRecordTitle(Properties, filename);
                Document PropDescs = (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
                WcmPropertiesUtil propsUtil = new WcmPropertiesUtil();
                propsUtil.validate(Properties, PropDescs, false, locale, getName(), getController());
                WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
                WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
                String classId = aState.classID;
                recInfo = recordsManageDataProvider.DeclareAsRecord(authorState.objectStoreName, docIds, aState.objectStoreName, folders, Properties, null, classId, false);
                if(recInfo != null)
                    declared = true;
                // The filename module property is cleared once used, so a later run does not reuse
                // it.
                authoringDataProvider.setModuleProperty("filename", null);
            }
            convertForWeb = CFWUtil.isDocumentValidForCFW(authorState, config);
            // When no label was set, the name property from the default store's prefs is read from
            // OutputXML. An empty or missing value becomes the localized undefined name text.
            if(authorState.objectLabel == null)
            {
                WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();
                Document docProperties = (Document)authoringDataProvider.getWindowProperty("OutputXML");
                WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
                String label = xmlProperties.getPropertyValueByName(prefs.getDocumentNameProperty());
                if(label == null || label.equalsIgnoreCase(""))
                    label = wsUndefined.toString(locale);
                authorState.objectLabel = label;
            }
            // canDeclare offers a manual declaration afterwards. It is true only when nothing was
            // declared here and the user's roles allow declaring; thick clients keep it only if
            // they asked to declare.
            canDeclare = !declared && canUserExecuteDeclare(false);
        }
        if(canDeclare && IntegrationUtil.isThickClientWindow(controller) && !thickDeclareAsRecord)
            canDeclare = false;
        int confirmView = config.getCommonPrefs().getConfirmView();
        // A confirmation is built when the site prefs ask for one (confirmView 1) or the document
        // can be converted for web. The same holds when a workflow is set, declaration is offered,
        // the compound update failed, or the wizard runs in a client window.
        if(confirmView == 1 || convertForWeb || hasWorkflow || canDeclare || !isSucceeded || IntegrationUtil.isClientWindow(getController()))
        {
            String folderName = wsNotSelected.toString(locale);
            // With a store and folder in the navigation state, the state's label is used, and an
            // empty label is replaced by the folderName module property from configureSummary.
            // Without a store and folder, the Not Selected text is kept.
            if(navState.objectStoreName != null && navState.selectedID != null)
                folderName = navState.selectedLabel;
            if(folderName == null || folderName.length() == 0)
                folderName = (String)getModuleProperty("folderName");
            if(declared)
                confirmMode += 256;
            String fileName = null;
            if(IntegrationUtil.isThickClientWindow(controller))
            {
                CommandCall cc = IntegrationUtil.getCommandCall(controller);
                String xmlFileName[] = (String[])cc.getParameters().get("fileName");
                fileName = xmlFileName[0];
            }
            // The confirmation URL fires ChangePage with op=startWizard, carries the object,
            // folder, workflow, mode and flag values, and targets WcmConfirmPrompt.jsp. Labels
            // pass through encodeLabel. canDeclare=off is added only when declaration is not
            // offered, and the ids and fileName only in the thick-client cases.
            String url = (new StringBuilder()).append(getControllerEventUrl("ChangePage")).append("&").append("op").append("=").append("startWizard").append("&").append("id").append("=").append(authorState.selectedID).append("&").append("label").append("=").append(WcmEncodingUtil.encodeLabel(authorState.objectLabel)).append("&").append("objectType").append("=").append(WcmParameter.getObjectTypeString(authorState.objectType)).append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authorState.objectStoreName)).append("&").append("class").append("=").append(WcmEncodingUtil.encodeLabel((String)getModuleProperty("class"))).append("&").append("folderName").append("=").append(WcmEncodingUtil.encodeLabel(folderName)).append("&").append("folderId").append("=").append(navState.selectedID).append("&").append("displayWorkflow").append("=").append(displayWorkflowPrompt != null ? displayWorkflowPrompt :"").append("&").append("workflowName").append("=").append(WcmEncodingUtil.encodeLabel(entryTemplate.getWorkflowName())).append("&").append("mode").append("=").append(confirmMode).append("&").append("convertForWeb").append("=").append(convertForWeb ? "1" : "0").append("&").append("displayCompoundDocumentError").append("=").append(isSucceeded ? "0" : "1").append("&").append(canDeclare ? "" : "&canDeclare=off").append(!thickDeclareAsRecord ? "" : (new StringBuilder()).append("&ids=").append(rmDocumentIds).toString()).append(IntegrationUtil.isThickClientWindow(controller) ? (new StringBuilder()).append("&fileName=").append(WcmEncodingUtil.encodeLabel(fileName)).toString() : "").append("&").append("targetUrl").append("=").append(getBasePath()).append("/operations/WcmConfirmPrompt.jsp").toString();
            // After a declaration, the file plans and the record class are appended so the
            // confirmation can show them.
            if(recInfo != null)
            {
                Document domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification");
                String filePlan = null;
                if(domSelectedClassification != null)
                    filePlan = WPRMUtil.getFilePlans(domSelectedClassification);
                WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
                WcmAuthoringState authState = WcmAuthoringState.getInstance(authoringDataProvider);
                String recordClass = (String)authState.getValue("className");
                url = (new StringBuilder()).append(url).append("&filePlan=").append(WcmEncodingUtil.encodeLabel(filePlan)).append("&").append("recordClass").append("=").append(WcmEncodingUtil.encodeLabel(recordClass)).toString();
            }
            url = WcmAddToWebUtil.appendSelectParametersToUrl(controller, url);
            if(returnUrl != null && returnUrl.length() > 0)
                url = (new StringBuilder()).append(url).append("&").append("returnUrl").append("=").append(URLEncoder.encode(returnUrl)).toString();
            // The entry template class's property cache is dropped now that the object exists.
            authoringDataProvider.setClassProperty((new StringBuilder()).append("classProps").append(entryTemplate.getObjectStoreName()).append(entryTemplate.getClassDescId()).toString(), null, false);
            if(IntegrationUtil.isClientWindow(controller))
            {
                String vsId = null;
                if(authorState.objectType == BaseObject.TYPE_DOCUMENT)
                    vsId = authoringDataProvider.getVersionSeriesIDFromDocID(authorState.objectStoreName, authorState.selectedID);
                CommandCall cc = IntegrationUtil.getCommandCall(controller);
                Map parameters = new HashMap();
                String autoConfirm = cc.getAutoConfirm();
                // Without auto-confirm, the client receives the new object's identity and a
                // confirmationURL. That URL is empty with finalResponse=true when no confirmation
                // is needed, raw with finalResponse=false for thick clients, and encoded
                // otherwise.
                if(autoConfirm == null || autoConfirm.equalsIgnoreCase("false"))
                {
                    parameters.put("objectStoreName", authorState.objectStoreName);
                    parameters.put("label", authorState.objectLabel);
                    parameters.put("id", authorState.objectID);
                    parameters.put("objectType", WcmParameter.getObjectTypeString(authorState.objectType));
                    if(vsId != null)
                        parameters.put("vsId", vsId);
                    cleanUpEntryTemplateFiles();
                    if(displayWorkflowPrompt != null && displayWorkflowPrompt.equals("1"))
                    {
                        WcmEProcessDataProvider eprocessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
                        entryTemplate.setEProcessDataProvider(eprocessDataProvider);
                    }
                    if(confirmView != 1 && !convertForWeb && !canDeclare && !hasWorkflow && isSucceeded)
                    {
                        if(IntegrationUtil.isThickClientWindow(controller))
                        {
                            parameters.put("confirmationURL", "");
                            parameters.put("finalResponse", "true");
                        }
                    } else
                    if(IntegrationUtil.isThickClientWindow(controller))
                    {
                        parameters.put("confirmationURL", url);
                        parameters.put("finalResponse", "false");
                    } else
                    {
                        parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url));
                    }
                    ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
                    IntegrationUtil.sendResponse(controller, responseCall);
                } else
                if(confirmView == 2 && hasWorkflow)
                {
                    if(!finishWorkflow(null))
                        cancelAll(request, response);
                    ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
                    responseCall.setReturnCode(0);
                    IntegrationUtil.sendResponse(controller, responseCall);
                } else
                if(confirmView == 1 || convertForWeb || canDeclare || hasWorkflow || !isSucceeded)
                {
                    if(vsId != null)
                        url = (new StringBuilder()).append(url).append("&").append("vsId").append("=").append(vsId).toString();
                    getController().sendRedirect(url);
                } else
                {
                    ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
                    responseCall.setReturnCode(0);
                    IntegrationUtil.sendResponse(controller, responseCall);
                }
            } else
            {
                // In browser windows with the workflow prompt enabled, finishWorkflow receives the
                // confirmation URL, and the browser is sent there only when it returns false. With
                // confirmView 2 and a workflow, a false result cancels everything and returns to
                // returnUrl or closes the window. In every other case the confirmation page is
                // shown.
                cleanUpEntryTemplateFiles();
                if(displayWorkflowPrompt != null && displayWorkflowPrompt.equals("1"))
                {
                    if(!finishWorkflow(url))
                        getController().sendRedirect(url);
                } else
                if(confirmView == 2 && hasWorkflow)
                {
                    if(!finishWorkflow(null))
                    {
                        cancelAll(request, response);
                        if(returnUrl != null && returnUrl.length() > 0)
                            getController().sendRedirect(returnUrl);
                        else
                            getController().closeWindow();
                    }
                } else
                {
                    getController().sendRedirect(url);
                }
            }
        } else
        if(!finishWorkflow(null))
        {
            authoringDataProvider.setClassProperty((new StringBuilder()).append("classProps").append(entryTemplate.getObjectStoreName()).append(entryTemplate.getClassDescId()).toString(), null, false);
            authoringDataProvider.setWindowProperty("_entryTemplate", null, false);
            cleanUpEntryTemplateFiles();
            if(wizardType == 1)
            {
                cancelAll(request, response);
                if(returnUrl != null && returnUrl.length() > 0)
                    getController().sendRedirect(returnUrl);
                else
                    getController().closeWindow();
            } else
            {
                onCancel(request, response);
            }
        }
        // Level 1 clears the records data and wizardType but keeps the records state's object
        // store data.
        cleanData(1);
    }

    /**
     * When selectfolder is 1, a folder panel is added, limited to subfolder browsing when
     * constrainfolder is 1. On StartWizard the navigation state is seeded with the template's
     * store and, if one is set, its folder, so the panel opens there. Otherwise the template's
     * folder becomes the destination directly: on StartWizard authorState and navState both point
     * at it, even when the template gives no folder id.
     */
    private void configureFolderSelectionPage(String pageParam)
        throws Exception
    {
        String displayFolderPage = entryTemplate.getInstructionValue("selectfolder");
        if(displayFolderPage != null && displayFolderPage.equals("1"))
        {
            showFolderSelectPage = true;
            folderPage = new WcmEntryFolderSelectionWizardPage(wizardType);
            folderPage.addDataProvider(navigationDataProvider);
            WcmString sFolderPageTitle = new WcmString(locale, "server.WcmEntryWizard.FolderPageTitle", "Select Folder");
            WcmString sFolderPageText = new WcmString(locale, "server.WcmEntryWizard.FolderPageText", "Select an {0} and a folder from the list below, and then click Next.", objectStoreLabel.getResource(locale));
            addPanel(folderPage, sFolderPageTitle, sFolderPageText);
            String subfolderBrowsingOnly = entryTemplate.getInstructionValue("constrainfolder");
            if(subfolderBrowsingOnly != null && subfolderBrowsingOnly.equals("1"))
                folderPage.setFolderBrowsingMode(1);
            if(pageParam != null && pageParam.equals("StartWizard"))
            {
                // The navigation state is cleared before seeding, so a previous selection does not
                // carry into a new wizard.
                navState.clearData();
                String objectStoreName = entryTemplate.getObjectStoreName();
                if(objectStoreName != null && objectStoreName.length() > 0)
                {
                    authorState.objectStoreName = objectStoreName;
                    navState.objectStoreName = objectStoreName;
                    navState.objType = BaseObject.TYPE_OBJECT_STORE;
                }
                String folderId = entryTemplate.getFolderId();
                if(folderId != null && folderId.length() > 0)
                {
                    navState.selectedID = folderId;
                    navState.objType = BaseObject.TYPE_FOLDER;
                }
            }
        } else
        {
            showFolderSelectPage = false;
            if(pageParam != null && pageParam.equals("StartWizard"))
            {
                navState.clearData();
                authorState.objectStoreName = entryTemplate.getObjectStoreName();
                authorState.selectedID = entryTemplate.getFolderId();
                authorState.objectType = BaseObject.TYPE_FOLDER;
                navState.objectStoreName = authorState.objectStoreName;
                navState.selectedID = authorState.selectedID;
                navState.objType = BaseObject.TYPE_FOLDER;
            }
        }
    }

    /**
     * On StartWizard with a records template and recordstemplate 0, the template's normalized
     * properties and descriptions are cached first. If the classification page or list is hidden
     * or not editable, the template must list at least one classification, or the wizard stops
     * with an error. When no returnUrl is given, that error's return URL closes the window. The
     * classification panel is added when recordsclassifications is 1, or when there is no records
     * template, provided the role-free declare check passes.
     */
    private void configureClassificationPage(String pageParam)
        throws Exception
    {
        String value = entryTemplate.getInstructionValue("recordstemplate");
        if(pageParam != null && pageParam.equals("StartWizard") && recordTemplate != null && value != null && value.equalsIgnoreCase("0"))
        {
            Document docProperties = recordTemplate.getPropertiesNormalized();
            authoringDataProvider.setWindowProperty("recordTemplateProperties", docProperties, false);
            Document docPropDescs = recordTemplate.getPropDescsNormalized();
            authoringDataProvider.setWindowProperty("recordTemplatePropDescs", docPropDescs, false);
        }
        if(value != null && Integer.parseInt(value) == 0)
        {
            if(recordTemplate != null)
            {
                String listAccess = recordTemplate.getInstructionValue("classificationlistaccess");
                String pageAccess = recordTemplate.getInstructionValue("recordsclassifications");
                // Because && binds tighter than ||, recordsclassifications 1 with list access
                // Editable passes this test. Recordsclassifications 1 with list access 2 triggers
                // the count check.
                if(pageAccess == null || pageAccess.equalsIgnoreCase("0") || listAccess != null && !listAccess.equalsIgnoreCase("1") && !listAccess.equalsIgnoreCase(wsEditable.toString(Locale.US)))
                {
                    int count = recordTemplate.getClassificationsCount();
                    if(count == 0)
                    {
                        WcmException ce = new WcmException(locale, "server.WcmEntryWizard.InvalidTemplateSettings", "Invalid record template settings: {0} page is marked hidden and there are no {1} defined. Please define a {2} in the declare record template.", classificationLabel.getResource(locale), classificationsLabel.getResource(locale), classificationLabel.getResource(locale));
                        if(returnUrl == null || returnUrl.length() == 0)
                            returnUrl = (new StringBuilder()).append(getBasePath()).append("/WcmCloseWindow.jsp").toString();
                        ce.setReturnUrl(returnUrl);
                        throw ce;
                    }
                }
            }
            String displayClassificationPage = recordTemplate == null ? "1" : recordTemplate.getInstructionValue("recordsclassifications");
            if(displayClassificationPage != null && displayClassificationPage.equals("1") && canUserExecuteDeclare(true))
            {
                DeclareRecordsClassificationWizardPage classificationPage = new DeclareRecordsClassificationWizardPage(8);
                classificationPage.addDataProvider(authoringDataProvider);
                classificationPage.addDataProvider(navigationDataProvider);
                classificationPage.addDataProvider(recordsManageDataProvider);
                WcmString sPropPageTitle = new WcmString(locale, "server.WcmEntryWizard.classificationPageTitle", "Select {0}", classificationsLabel.getResource(locale));
                WcmString sPropPageText = new WcmString(locale, "server.WcmEntryWizard.classificationPageText", "Select a record type and {0}, and then click Next.", classificationsLabel.getResource(locale));
                addPanel(classificationPage, sPropPageTitle, sPropPageText);
            }
        }
    }

    /**
     * True when any element of containees is in container. A null containees means no restriction
     * and returns true, a null container returns false, and an empty containees returns false. For
     * example, {A, B} with [C, B] returns true.
     */
    protected static boolean containsAny(Set container, Collection containees)
    {
        if(containees == null)
            return true;
        if(container == null)
            return false;
        for(Iterator iter = containees.iterator(); iter.hasNext();)
            if(container.contains(iter.next()))
                return true;

        return false;
    }

    /**
     * Returns false at the first failed rule. The rules are: records management installed; one of
     * the user's or system roles matches the declareAsRecord action, unless skipAccessCheck;
     * file-plan support in the records template's store; record declaration support in the entry
     * template's store; a class on the entry template that the action does not exclude;
     * recordstemplate not 4. A store with no prefs object passes its check.
     */
    protected boolean canUserExecuteDeclare(boolean skipAccessCheck)
        throws Exception
    {
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        new WorkplaceActionConfiguration(config, getDataStore(), getController());
        ActionDefinition ad = ActionConfiguration.getActionDefinition("declareAsRecord");
        AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
        Set userRoles = new HashSet();
        userRoles.addAll(accessRoles.getUserRoles());
        userRoles.addAll(accessRoles.getSystemRoleSet());
        if(!config.getSitePrefs().getIsRecordsManagementInstalled())
            return false;
        if(!skipAccessCheck && !containsAny(userRoles, ad.getRoles()))
            return false;
        if(recordTemplate != null)
        {
            String fpos = recordTemplate.getObjectStoreName();
            WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(fpos);
            if(objectStorePref != null && !objectStorePref.getSupportFilePlan())
                return false;
        }
        if(entryTemplate != null)
        {
            String os = entryTemplate.getObjectStoreName();
            WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(os);
            if(objectStorePref != null && !objectStorePref.getSupportDeclareRecords())
                return false;
            String docClass = entryTemplate.getClassDescId();
            Set excludedClass = ad.getExcludedClasses();
            if(docClass == null || excludedClass != null && excludedClass.contains(docClass))
                return false;
            String neverDeclare = entryTemplate.getInstructionValue("recordstemplate");
            if(neverDeclare != null && Integer.parseInt(neverDeclare) == 4)
                return false;
        }
        return true;
    }

    /**
     * Adds the record properties panel under the same test startupRecordTemplate uses: the
     * properties page is hidden (missing or 0) or this is a quick check-in, and recordstemplate is
     * 0. The panel appears when recordsproperties is 1, or when there is no records template.
     */
    private void configureRMPropertyPage()
        throws Exception
    {
        String displayPropertiesPage = entryTemplate.getInstructionValue("setproperties");
        String displayRMPropertyPage = entryTemplate.getInstructionValue("recordstemplate");
        if((isQuickCheckin || displayPropertiesPage == null || displayPropertiesPage.equals("0")) && displayRMPropertyPage != null && Integer.parseInt(displayRMPropertyPage) == 0)
        {
            displayRMPropertyPage = recordTemplate == null ? "1" : recordTemplate.getInstructionValue("recordsproperties");
            if(displayRMPropertyPage != null && displayRMPropertyPage.equals("1"))
            {
                rmPropertyPage = new DeclareRecordsPropertiesWizardPage(8);
                rmPropertyPage.addDataProvider(authoringDataProvider);
                rmPropertyPage.addDataProvider(navigationDataProvider);
                rmPropertyPage.addDataProvider(recordsManageDataProvider);
                WcmString sPropPageTitle = new WcmString(locale, "server.WcmEntryWizard.RMPropertyPageTitle", "Set Properties");
                WcmString sPropPageText = new WcmString(locale, "server.WcmEntryWizard.RMPropertyPageText", "Fill properties.  You must fill in all required properties (indicated with *). Click Next to proceed.");
                addPanel(rmPropertyPage, sPropPageTitle, sPropPageText);
            }
        }
    }

    /**
     * Adds the properties panel when setproperties is 1 and this is not a quick check-in;
     * otherwise the class comes straight from the template. On the first request it also copies
     * the template's web-publishing settings into the webPublishing global state (only when the
     * panel is shown). It copies the template's version settings into authorState in every case.
     */
    private void configurePropertySelectionPage(String pageParam)
        throws Exception
    {
        String displayPropertiesPage = entryTemplate.getInstructionValue("setproperties");
        if(displayPropertiesPage != null && displayPropertiesPage.equals("1") && !isQuickCheckin)
        {
            showSetPropertiesPage = true;
            propertyPage = new WcmEntryPropertiesWizardPage(wizardType);
            propertyPage.addDataProvider(authoringDataProvider);
            propertyPage.addDataProvider(navigationDataProvider);
            if(pageParam != null && (pageParam.equals("StartWizard") || pageParam.equals("UsePageParams")))
            {
                WcmAuthoringState gState = WcmAuthoringState.getGlobalInstance(authoringDataProvider, "webPublishing");
                gState.setValue("addToWebBehavior", entryTemplate.getWebBehavior());
                gState.setValue("addToWebOptions", entryTemplate.getWebDefined());
                gState.setValue("convertDocument", entryTemplate.getWebConvert());
            }
            WcmString sPropPageTitle = new WcmString(locale, "server.WcmEntryWizard.PropPageTitle", "Set Properties");
            WcmString sPropPageText = new WcmString(locale, "server.WcmEntryWizard.PropPageText", "Select a Object {0}, then click Show Properties to set the properties on the new object.  You must fill in all required properties (indicated with *). Click Next to proceed.", classLabel.getResource(locale));
            addPanel(propertyPage, sPropPageTitle, sPropPageText);
        } else
        {
            showSetPropertiesPage = false;
            authorState.classID = entryTemplate.getClassDescId();
        }
        if(pageParam != null && (pageParam.equals("StartWizard") || pageParam.equals("UsePageParams")))
        {
            String versionValue = entryTemplate.getVersionValue();
            if(versionValue != null)
            {
                // A version value of 0 means check in as a major version, and any other non-null
                // value means minor. No value stores null, so finishFileSelectionPage falls back
                // to the site default.
                if(versionValue.equals("0"))
                    authorState.setValue("checkinAsMajorVersion", Boolean.TRUE);
                else
                    authorState.setValue("checkinAsMajorVersion", Boolean.FALSE);
            } else
            {
                authorState.setValue("checkinAsMajorVersion", null);
            }
            boolean readonly = entryTemplate.getVersionReadOnly();
            if(readonly)
                authorState.setValue("VersionReadonly", Boolean.TRUE);
            else
                authorState.setValue("VersionReadonly", Boolean.FALSE);
        }
    }

    /**
     * For thick clients, the template's normalized properties become OutputXML, and the
     * client-supplied propertiesXml map is merged against the class's property descriptions.
     * isChanged is set when that merge reports a change.
     */
    private void initializeThickClientProperties(HttpServletRequest request)
        throws Exception
    {
        authorState.classID = entryTemplate.getClassDescId();
        Document docProperties = entryTemplate.getPropertiesNormalized();
        authoringDataProvider.setWindowProperty("OutputXML", docProperties, false);
        Document PropertiesXML = authoringDataProvider.getClassProperties(authorState.objectStoreName, authorState.classID, false);
        Map properties = (Map)IntegrationUtil.getCommandCall(controller).getParameters().get("propertiesXml");
        WcmPropertiesUtil propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
        if(propertiesUtil.initializeClientProps(docProperties, PropertiesXML, request, properties, controller))
            authoringDataProvider.setModuleProperty("isChanged", Boolean.TRUE);
    }

    /**
     * The security panel is added when setsecurity is 1 and this is not a quick check-in. The mode
     * passed to the page depends on wizardType: 2 for a check-in, 19 for a document add, 20 for a
     * folder and 21 for anything else.
     */
    private void configureSecuritySelectionPage()
        throws Exception
    {
        String displaySecurityPage = entryTemplate.getInstructionValue("setsecurity");
        if(displaySecurityPage != null && displaySecurityPage.equals("1") && !isQuickCheckin)
        {
            showSecurityPage = true;
            if(wizardType == 2)
                securityPage = new WcmEntrySecurityWizardPage(2);
            else
            if(wizardType == 1)
                securityPage = new WcmEntrySecurityWizardPage(19);
            else
            if(wizardType == 4)
                securityPage = new WcmEntrySecurityWizardPage(20);
            else
                securityPage = new WcmEntrySecurityWizardPage(21);
            securityPage.addDataProvider(authoringDataProvider);
            WcmString sSecurityPageTitle = new WcmString(locale, "server.WcmEntryWizard.SecurityPageTitle", "Set Security");
            WcmString sSecurityPageText = new WcmString(locale, "server.WcmEntryWizard.SecurityPageText", "Set security on the new object. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Next to proceed.");
            addPanel(securityPage, sSecurityPageTitle, sSecurityPageText);
        } else
        {
            showSecurityPage = false;
        }
    }

    /**
     * The file panel is created when selectfile is 1 but added only outside thick clients, so
     * filePage can exist without a matching panel.
     */
    private void configureFileSelectionPage()
        throws Exception
    {
        String displayFilePage = entryTemplate.getInstructionValue("selectfile");
        if(displayFilePage != null && displayFilePage.equals("1"))
        {
            filePage = new WcmEntryFileSelectWizardPage(wizardType);
            filePage.addDataProvider(authoringDataProvider);
            WcmString sFilePageTitle = new WcmString(locale, "server.WcmEntryWizard.FilePageTitle", "Select File");
            WcmString sFilePageText = new WcmString(locale, "server.WcmEntryWizard.FilePageText", "Select the new document to add. The document can be on your local computer, a web page, or a non-document (such as a video tape). Click Finish.");
            if(!IntegrationUtil.isThickClientWindow(getController()))
                addPanel(filePage, sFilePageTitle, sFilePageText);
        }
    }

    /**
     * Rebuilds the property XML for the entry template's class into the window properties. For
     * thick clients it then merges in the client's values.
     */
    protected void updatePropDescs(HttpServletRequest request)
        throws Exception
    {
        WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
        propertiesUtil.updateEntryTemplatePropertiesXMLs(authoringDataProvider, authorState, entryTemplate, wizardType);
        if(IntegrationUtil.isThickClientWindow(controller))
            initializeThickClientProperties(request);
    }

    /**
     * Only a quick check-in or an explicit setproperties of 0 triggers this; a missing instruction
     * leaves the class and properties to the panel path.
     */
    private void finishPropertySelectionPage(HttpServletRequest request)
        throws Exception
    {
        String displayPropertiesPage = entryTemplate.getInstructionValue("setproperties");
        if(isQuickCheckin || displayPropertiesPage != null && displayPropertiesPage.equals("0"))
        {
            authorState.classID = entryTemplate.getClassDescId();
            updatePropDescs(request);
        }
    }

    /**
     * With security hidden (an explicit 0, or a quick check-in), the template's permissions or
     * policy are applied, and a set policy is written into OutputXML. With the panel shown, the
     * template's permissions fill in only if none are cached for this store and class, and then
     * the panel's choices are saved. PreservedDirectPermissions is computed only when not yet
     * stored: from the policy's setting when a policy id exists, otherwise 1.
     */
    private void finishSecuritySelectionPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        String displaySecurityPage = entryTemplate.getInstructionValue("setsecurity");
        String securityPolicyId = entryTemplate.getSecurityPolicyId();
        if(isQuickCheckin || displaySecurityPage != null && displaySecurityPage.equals("0"))
        {
            setEntryTemplatePermissions(securityPolicyId);
            if(securityPolicyId != null && securityPolicyId.length() > 0)
            {
                String securityPolicyName = entryTemplate.getSecurityPolicyName();
                Document docProperties = (Document)authoringDataProvider.getWindowProperty("OutputXML");
                if(docProperties != null)
                {
                    WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(docProperties);
                    propsXML.setObjectElement("SecurityPolicy", securityPolicyId, securityPolicyName, BaseObject.TYPE_SECURITY_POLICY);
                }
            }
        } else
        {
            Document docPermissions = (Document)authoringDataProvider.getWindowProperty((new StringBuilder()).append("objPerms").append(authorState.objectStoreName).append(authorState.classID).toString());
            if(docPermissions == null)
                setEntryTemplatePermissions(securityPolicyId);
            if(securityPage != null)
                securityPage.panelSave(request, response);
        }
        String preservedDirectPermission = (String)authorState.getValue("PreservedDirectPermissions");
        if(preservedDirectPermission == null)
            if(securityPolicyId != null && securityPolicyId.length() > 0)
            {
                Document securityTemplateXml = authoringDataProvider.getSecurityTemplateXML(authorState.objectStoreName, securityPolicyId, true);
                WcmXMLSecurityPolicy securityPolicyXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(securityTemplateXml);
                preservedDirectPermission = securityPolicyXML.getPolicyPreservedDirectPermissions();
                authorState.setValue("PreservedDirectPermissions", preservedDirectPermission);
            } else
            {
                authorState.setValue("PreservedDirectPermissions", "1");
            }
    }

    private void setEntryTemplatePermissions(String securityPolicyId)
        throws Exception
    {
        // Permissions are cached under objPerms plus store name plus class id. The template's own
        // normalized list is used when it has any; otherwise an empty permission document is
        // stored when a policy id is set. With neither, nothing is written.
        NodeList listPermissions = entryTemplate.getPermissions();
        if(listPermissions != null && listPermissions.getLength() > 0)
            authoringDataProvider.setWindowProperty((new StringBuilder()).append("objPerms").append(authorState.objectStoreName).append(authorState.classID).toString(), WcmAuthoringUtil.getPermissionsNormalized(authoringDataProvider, entryTemplate), false);
        else
        if(securityPolicyId != null && securityPolicyId.length() > 0)
            authoringDataProvider.setWindowProperty((new StringBuilder()).append("objPerms").append(authorState.objectStoreName).append(authorState.classID).toString(), WcmAuthoringUtil.createEmptyDocumentPermissionXML(), false);
    }

    /**
     * Saves the current panel and returns its validation result. A panel without validation, or no
     * current panel at all, counts as valid.
     */
    private boolean finishWizardPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        WcmSequencePanelInterface ui = (WcmSequencePanelInterface)currentModule;
        if(ui != null)
        {
            ui.panelSave(request, response);
            if(currentModule instanceof WcmPanelValidationInterface)
                return ((WcmPanelValidationInterface)currentModule).panelValidate();
        }
        return true;
    }

    /**
     * Saves and validates the current panel, then either lets the panel finish (selectfile not 0)
     * or adds or checks in content from the template's file path. The direct path requires a file
     * path and, when a destination is set, write access (right 16) to it. It chooses major or
     * minor from the site default, overridden by checkinAsMajorVersion. Permissions are passed
     * only when PreservedDirectPermissions is 1, and for an add selectedID becomes the new
     * document's id.
     */
    private void finishFileSelectionPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        WcmSequencePanelInterface ui = (WcmSequencePanelInterface)currentModule;
        ui.panelSave(request, response);
        if(currentModule instanceof WcmPanelValidationInterface)
            ((WcmPanelValidationInterface)currentModule).panelValidate();
        try
        {
            String displayFilePage = entryTemplate.getInstructionValue("selectfile");
            if(displayFilePage == null || !displayFilePage.equals("0"))
                ui.panelFinish(request, response);
            else
            {
                String selectFile = entryTemplate.getFilePath();
                if(selectFile == null || selectFile.length() == 0)
                    throw new WcmException(locale, "server.WcmEntryWizard.NoFile", "No file specified");
                if(authorState.selectedID != null)
                {
                    boolean canWrite = authoringDataProvider.getSecurityRight(authorState.objectStoreName, authorState.selectedID, authorState.objectType, 16L, null);
                    if(!canWrite)
                        throw new WcmException(locale, "server.WcmEntryWizard.folderAccessError", "User does not have permission to add to this folder");
                }
                String autoClassify = entryTemplate.getInstructionValue("autoclassify");
                boolean bAutoClassify = autoClassify != null && autoClassify.equalsIgnoreCase("1");
                // The stream is closed in finally. The filename module property recorded here is
                // what completeWizard later uses to fill a {FILENAME} record title.
                FileInputStream fis = new FileInputStream(selectFile);
                TransportInputStream trans = new TransportInputStream(fis);
                try
                {
                    trans.setFilename(selectFile);
                    authoringDataProvider.setModuleProperty("filename", selectFile, false);
                    String preservedDirectPermission = (String)authorState.getValue("PreservedDirectPermissions");
                    Document properties = (Document)authoringDataProvider.getWindowProperty("OutputXML");
                    Document permissions = null;
                    if(preservedDirectPermission != null && preservedDirectPermission.equalsIgnoreCase("1"))
                        permissions = (Document)authoringDataProvider.getWindowProperty((new StringBuilder()).append("objPerms").append(authorState.objectStoreName).append(authorState.classID).toString());
                    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
                    boolean asMajor = config.getSitePrefs().getAddAsMajorVersion();
                    Object checkinAsMajorVersion = authorState.getValue("checkinAsMajorVersion");
                    if(checkinAsMajorVersion != null)
                        asMajor = ((Boolean)checkinAsMajorVersion).booleanValue();
                    String mimeType = controller.getPageParameter("mimeType");
                    if(wizardType == 1)
                        authorState.selectedID = authoringDataProvider.addDocument(authorState.objectStoreName, authorState.selectedID, authorState.classID, properties, permissions, trans, mimeType, bAutoClassify, !asMajor);
                    else
                        authoringDataProvider.doCheckinDocument(authorState.objectStoreName, authorState.selectedID, 1, properties, permissions, trans, authorState.classID, mimeType, false, !asMajor);
                    authorState.objectType = BaseObject.TYPE_DOCUMENT;
                }
                finally
                {
                    trans.close();
                }
                // The cached permission document for this store and class is cleared once the
                // object is saved.
                authoringDataProvider.setWindowProperty((new StringBuilder()).append("objPerms").append(authorState.objectStoreName).append(authorState.classID).toString(), null, false);
            }
        }
        catch(BadReferenceException e)
        {
            String securityPolicyId = entryTemplate.getSecurityPolicyId();
            if(securityPolicyId != null)
                authoringDataProvider.getSecurityTemplateXML(entryTemplate.getObjectStoreName(), securityPolicyId, false);
            throw e;
        }
    }

    /**
     * Deletes the template's content file when deleteContent is 1 and the loaded template file
     * when deleteTemplate is 1; both flags are set on StartWizard. File.delete returns false
     * rather than throwing when a file cannot be removed.
     */
    private void cleanUpEntryTemplateFiles()
        throws Exception
    {
        String deleteContent = (String)authoringDataProvider.getWindowProperty("deleteContent");
        String deleteTemplate = (String)authoringDataProvider.getWindowProperty("deleteTemplate");
        if(deleteContent != null && deleteContent.equals("1"))
        {
            String selectFile = entryTemplate.getFilePath();
            File file = new File(selectFile);
            file.delete();
        }
        if(deleteTemplate != null && deleteTemplate.equals("1"))
        {
            String sPath = (String)authoringDataProvider.getWindowProperty("path");
            File file = new File(sPath);
            file.delete();
        }
    }

    /**
     * Runs the template's workflow when runworkflow is 1 and returns what doProcessWorkflow
     * returns; without a workflow it returns false. The local authorState shadows the field, being
     * the instance for the module's current key, and a clone of it is published as the global
     * instance first. With a URL the workflow prompt points there; without one the return URL
     * comes from composeReturnUrl.
     */
    private boolean finishWorkflow(String url)
        throws Exception
    {
        boolean redirect = false;
        String runWorkflow = entryTemplate.getInstructionValue("runworkflow");
        if(runWorkflow != null && runWorkflow.equals("1"))
        {
            WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
            WcmAuthoringState authorStateClone = (WcmAuthoringState)authorState.clone();
            WcmAuthoringState.setGlobalInstance(authoringDataProvider, authorStateClone);
            workflowUtil = getWorkflowUtil();
            if(url != null)
            {
                workflowUtil.setWorkflowPromptUrl(url);
                redirect = workflowUtil.doProcessWorkflow(entryTemplate, null, authorState.objectStoreName, authorState.objectLabel, authorState.selectedID, authorState.objectType);
            } else
            {
                String newReturnUrl = WcmAddToWebUtil.composeReturnUrl(controller, returnUrl);
                redirect = workflowUtil.doProcessWorkflow(entryTemplate, newReturnUrl, authorState.objectStoreName, authorState.objectLabel, authorState.selectedID, authorState.objectType);
            }
        }
        return redirect;
    }

    /**
     * Maps the template type to a wizard type. document gives 1, or 2 with mode checkin; folder
     * gives 4; customobject gives 8. A null or unknown type throws, and a null template gives -1.
     */
    private int getWizardType(String mode)
        throws Exception
    {
        int type = -1;
        if(entryTemplate != null)
        {
            String sType = entryTemplate.getTypeName();
            if(sType != null && sType.equals("document"))
            {
                if(mode != null && mode.equals("checkin"))
                    type = 2;
                else
                    type = 1;
            } else
            if(sType != null && sType.equals("folder"))
                type = 4;
            else
            if(sType != null && sType.equals("customobject"))
                type = 8;
            else
            if(sType == null)
                throw new WcmException(locale, "server.WcmEntryWizard.EntryTypeIsNull", "The Entry Template type is undefined");
            else
                throw new WcmException(locale, "server.WcmEntryWizard.EntryType", "Unsupported Entry Template type: {0}", sType);
        }
        return type;
    }

    /**
     * The page getters return null for any step the template hides; the boolean getters report
     * which of the folder, properties and security steps are shown.
     */
    public WcmEntryFolderSelectionWizardPage getFolderSelectionWizardPage()
    {
        return folderPage;
    }

    public WcmEntryPropertiesWizardPage getPropertiesWizardPage()
    {
        return propertyPage;
    }

    public WcmEntrySecurityWizardPage getSecurityWizardPage()
    {
        return securityPage;
    }

    public WcmEntryFileSelectWizardPage getFileSelectWizardPage()
    {
        return filePage;
    }

    public boolean getShowFolderSelectPage()
    {
        return showFolderSelectPage;
    }

    public boolean getShowSetPropertiesPage()
    {
        return showSetPropertiesPage;
    }

    public boolean getShowSecurityPage()
    {
        return showSecurityPage;
    }

    /**
     * Validates what a thick client skipped. When the folder step is hidden, it checks write
     * access to the template's folder and reports a failure with code 1401. It then handles the
     * last panel: a folder page copies its choice into authorState and checks write access, and a
     * properties page is saved and validated. Finally the hidden-page defaults for properties and
     * security are applied.
     */
    private void thickClientValidateSteps(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        if(!getShowFolderSelectPage() && authorState.selectedID != null)
        {
            boolean canWrite = authoringDataProvider.getSecurityRight(authorState.objectStoreName, authorState.selectedID, authorState.objectType, 16L, null);
            if(!canWrite)
            {
                WcmString msg = new WcmString(locale, "server.WcmEntryWizard.thickClientFolderAccessError", "User does not have permission to add to this folder");
                Exception e = new Exception(msg.toString());
                throw new ThickClientIntegrationException(e, controller, 1401);
            }
        }
        if(panelList.size() > 0)
        {
            WcmWizardModule.WcmWizardPanel lastPanel = (WcmWizardModule.WcmWizardPanel)panelList.get(panelList.size() - 1);
            if(lastPanel != null)
            {
                WcmUiModule lastStep = lastPanel.uiModule;
                if(lastStep instanceof WcmFolderSelectionWizardPage)
                {
                    authorState.objectStoreName = navState.objectStoreName;
                    authorState.selectedID = navState.selectedID;
                    authorState.selectedLabel = navState.selectedLabel;
                    authorState.objectType = navState.objType;
                    boolean canWrite = authoringDataProvider.getSecurityRight(navState.objectStoreName, navState.selectedID, navState.objType, 16L, null);
                    if(!canWrite)
                    {
                        WcmString msg = new WcmString(locale, "server.WcmFolderSelectionWizardPage.validate", "User does not have permission to add to this folder");
                        Exception e = new Exception(msg.toString());
                        CommandCall cc = (CommandCall)getController().getWindowProperty("_COMMAND");
                        throw new ThickClientIntegrationException(e, getController(), cc);
                    }
                } else
                if(lastStep instanceof WcmEntryPropertiesWizardPage)
                {
                    propertyPage.panelSave(request, response);
                    propertyPage.panelValidate();
                } else
                if(lastStep instanceof DeclareRecordsPropertiesWizardPage)
                {
                    rmPropertyPage.panelSave(request, response);
                    rmPropertyPage.panelValidate();
                }
            }
        }
        finishPropertySelectionPage(request);
        finishSecuritySelectionPage(request, response);
    }

    /**
     * Thick clients whose current panel is a properties page, but not the last panel, get an extra
     * Finish link in the text links bar.
     */
    protected void setIsFinished()
        throws Exception
    {
        super.setIsFinished();
        if(IntegrationUtil.isThickClientWindow(controller))
        {
            WcmWizardModule.WcmWizardPanel currentPanel = (WcmWizardModule.WcmWizardPanel)getCurrentPanel();
            if(currentPanel != null)
            {
                WcmUiModule currentStep = currentPanel.uiModule;
                WcmWizardModule.WcmWizardPanel finalPanel = (WcmWizardModule.WcmWizardPanel)panelList.get(panelList.size() - 1);
                if(finalPanel != null)
                {
                    WcmUiModule finalStep = finalPanel.uiModule;
                    if(currentStep instanceof WcmPropertiesWizardPage && currentStep != finalStep)
                        addFinishButton();
                }
            }
        }
    }

    /**
     * The link's anchor comes from getAnchor for the Finish event. When there is a form, a script
     * is appended that empties the href of the element with id finishWizard, which is the id given
     * to this link.
     */
    private void addFinishButton()
        throws Exception
    {
        WcmTextLinksBar textLinksBar = getTextLinksBar();
        String formName = getFormName();
        String anchor = getAnchor("Finish", formName, currentPanelNumber);
        if(formName != null)
            anchor = (new StringBuilder()).append(anchor).append("document.getElementById('finishWizard').href='';").toString();
        textLinksBar.addItemWithId(0, wsFinishText, anchor, "finishWizard");
    }

    /**
     * Clears records-template data from window properties, class properties and the data store,
     * then resets the records-classification authoring state; level 2 also clears its object store
     * data. The module's state key is saved and restored around the switch, so the wizard's own
     * key stays in force. Missing providers are looked up, or created when records management is
     * installed, before anything is cleared. It ends by clearing wizardType.
     */
    protected void cleanData(int level)
        throws Exception
    {
        if(authoringDataProvider == null)
            authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if(authorState != null)
            authorState.setValue("VersionReadonly", null);
        if(recordsManageDataProvider == null)
        {
            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
            if(config.getSitePrefs().getIsRecordsManagementInstalled())
            {
                recordsManageDataProvider = new RecordsManageDataProvider("recordsManageDataProvider");
                addDataProvider(recordsManageDataProvider);
                controller.registerModule(recordsManageDataProvider);
            }
        }
        authoringDataProvider.setWindowProperty("_declareRecordsTemplate", null, false);
        authoringDataProvider.setWindowProperty("recordTemplateProperties", null, false);
        authoringDataProvider.setWindowProperty("recordTemplatePropDescs", null, false);
        authoringDataProvider.setWindowProperty("RecordsTemplateId", null, false);
        authoringDataProvider.setWindowProperty("RecordsTemplateObjectStoreName", null, false);
        authoringDataProvider.setClassProperty("RMEntityType", null);
        getDataStore().remove("domSelectedClassification");
        String oldKey = WcmAuthoringState.getKey(this);
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmAuthoringState authState = WcmAuthoringState.getInstance(authoringDataProvider);
        if(level == 2)
            authState.clearObjectStoreData();
        authoringDataProvider.setClassProperty((new StringBuilder()).append("classProps").append(authState.objectStoreName).append(authState.classID).toString(), null, false);
        if(recordsManageDataProvider != null)
            recordsManageDataProvider.setClassProperty((new StringBuilder()).append("classProps").append(authState.objectStoreName).append(authState.classID).toString(), null, false);
        authState.setValue("className", null);
        authState.setValue("initRMProperties", null);
        authState.setValue("classificationIds", null);
        authState.setValue("id", null);
        authState.setValue("objectStoreName", null);
        WcmAuthoringState.setKey(oldKey, this);
        setWindowProperty("wizardType", null, false);
    }

    /**
     * Creates the workflow helper once, wiring in the process and authoring providers and
     * registering it with the controller. Later calls return the same instance.
     */
    private WcmWorkflowUtil getWorkflowUtil()
        throws Exception
    {
        if(workflowUtil == null)
        {
            WcmEProcessDataProvider eprocessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
            if(authoringDataProvider == null)
                authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            workflowUtil = new WcmWorkflowUtil();
            workflowUtil.setName("WcmWorkflowUtil");
            workflowUtil.setEProcessDataProvider(eprocessDataProvider);
            workflowUtil.setAuthoringDataProvider(authoringDataProvider);
            getController().registerModule(workflowUtil);
        }
        return workflowUtil;
    }

    /**
     * Reads EntryTemplateLaunchedWorkflowNumber from the check-in's cached properties. A number
     * whose workflow is still running returns true. A stale number is cleared on the document by
     * setting the property to empty, and false is returned.
     */
    private boolean isWorkflowRunning(WcmWorkflowUtil workflowUtil)
        throws Exception
    {
        String propCacheKey = (new StringBuilder()).append("OutputXML").append(authorState.objectStoreName).append(authorState.selectedID).toString();
        Document docProperties = (Document)authoringDataProvider.getWindowProperty(propCacheKey);
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
        String workflowNumber = xmlProperties.getPropertyValueByName("EntryTemplateLaunchedWorkflowNumber");
        if(workflowNumber != null && workflowNumber.length() > 0)
        {
            if(workflowUtil.isWorkflowRunning(workflowNumber))
                return true;
            authoringDataProvider.setProperty(authorState.objectStoreName, authorState.selectedID, 1, "EntryTemplateLaunchedWorkflowNumber", "");
        }
        return false;
    }

    public WcmEntryTemplate getEntryTemplate()
    {
        return entryTemplate;
    }

    /**
     * Asks the records provider for the title pattern of the records class and primary
     * classification. The pattern's value for the store's document name property is written into
     * destXMLProperties, creating a value element when needed. Nothing changes when there is no
     * pattern, no such property or no value. The state key is switched to the records state for
     * the lookup and restored afterwards, and the same Document is returned.
     */
    protected Document getDocumentTitlePattern(Document destXMLProperties)
        throws Exception
    {
        String oldKey = WcmAuthoringState.getKey(this);
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(aState.objectStoreName);
        String docNameProp = osp.getDocumentNameProperty();
        WcmXMLProperties xDstProperties = WcmXMLProperties.getXMLProperties(destXMLProperties);
        String primaryClassificationId = (String)authoringDataProvider.getWindowProperty("PrimaryClassificationId");
        String patternPropertiesDesc = recordsManageDataProvider.getDocumentTitle(aState.objectStoreName, aState.classID, primaryClassificationId);
        if(patternPropertiesDesc != null)
        {
            WcmXMLPropDescs xPropDescs = WcmXMLPropDescs.getXMLPropDescs(WcmXMLUtil.getDocumentFromString(patternPropertiesDesc));
            Element propDesc = xPropDescs.getPropByName(docNameProp);
            if(propDesc != null)
            {
                Element value = WcmXMLUtil.getChildElement(propDesc, "value");
                if(value != null)
                {
                    String docTitle = WcmXMLUtil.getChildElementText(propDesc, "value");
                    if(docTitle != null)
                    {
                        Element docElement = xDstProperties.getPropertyByName(docNameProp);
                        Element valueElement = WcmXMLUtil.getChildElement(docElement, "value");
                        if(valueElement == null)
                        {
                            valueElement = xDstProperties.getThis().createElement("value");
                            docElement.appendChild(valueElement);
                        }
                        WcmXMLUtil.setElementText(valueElement, docTitle);
                    }
                }
            }
        }
        WcmAuthoringState.setKey(oldKey, this);
        return destXMLProperties;
    }

    /**
     * The record title is filled from the file name only when the name property is missing, empty
     * or the {FILENAME} macro.
     */
    private void UpdateRecordTitle(Document properties, String filename)
        throws Exception
    {
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
        WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(properties);
        String documentNameProperty = prefs.getDocumentNameProperty();
        String documentTitle = xmlProperties.getPropertyValueByName(documentNameProperty);
        if(documentTitle == null || documentTitle.length() == 0 || documentTitle.equalsIgnoreCase("{FILENAME}"))
            checkFileNameMacro(xmlProperties, filename, documentNameProperty);
    }

    /**
     * Takes the text after the last backslash or, if there is none, after the last slash.
     * C:\docs\a.txt gives a.txt, /tmp/b.pdf gives b.pdf, and a bare name is kept. A null file name
     * leaves the property unchanged.
     */
    private void checkFileNameMacro(WcmXMLProperties xmlProperties, String fileName, String nameProperty)
        throws Exception
    {
        String newLabel;
        if(fileName != null)
        {
            int pos = fileName.lastIndexOf("\\");
            if(pos == -1)
                pos = fileName.lastIndexOf("/");
            if(pos != -1)
                newLabel = fileName.substring(pos + 1);
            else
                newLabel = fileName;
            xmlProperties.setPropertyElement(null, nameProperty, newLabel, "8", false, null);
        }
    }

    /**
     * The Finish anchor becomes a submitEvent script when the file page uses its ActiveX control;
     * every other case uses the base class's anchor.
     */
    protected String getAnchor(String eventName, String sFormName, int nId)
        throws Exception
    {
        if(eventName.equals("Finish") && filePage != null && filePage.isUsingActiveXControl())
            return "javascript:submitEvent( this );";
        else
            return super.getAnchor(eventName, sFormName, nId);
    }
}
