/*
 * Renders and processes the General tab of the site preferences: a form that shows each setting's
 * working value beside its default, then validates the posted values back into an in-memory copy
 * until they are saved. initialize loads the live site preferences and keeps two copies of them as
 * module properties: state holds the edits, and original is the baseline that isModified compares
 * against. Each event handler first calls panelSave to pull the posted fields into state, then
 * applies its own change, such as adding or removing roles, resetting the file plan or opening a
 * popup. panelFinish copies state into the live preferences, makes the saved values the new
 * baseline and persists them through the workplace configuration. Connection point names come from
 * a Process Engine domain that is fetched once and cached, along with the session.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.api.admin.PEConnectionPoint;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.TimeZoneChoices;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.text.Collator;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Site Preferences: General Tab
 */
public class PrefSiteGeneralInfoPage extends WcmUiModule implements WcmViewPanelInterface
{
    // state constants
    private static final String STATE_KEY = "_pageState";
    /**
     * Module property key for the baseline copy that isModified compares against and that
     * panelFinish replaces after each save.
     */
    private static final String ORIGINAL_STATE_KEY = "_originalState";
    /**
     * Module property key for the cached array of connection point names, so the domain is queried
     * only while the cached value is still null.
     */
    private static final String CONN_PT_KEY = "_ConnectionPoints";

    // headings
    private static final WcmString wsApplication = new WcmString(
            "server.PrefSiteGeneralInfoPage.application", "Application"); //$NON-NLS-1$
    /**
     * Labels such as these are built from a key and a text; render turns them into row text with
     * toString(locale), and getRequestParameterInt uses several of them to name the setting in its
     * error messages.
     */
    private static final WcmString wsGeneralSettings = new WcmString(
            "server.PrefSiteGeneralInfoPage.generalSettings", "General Settings"); //$NON-NLS-1$

    private static final WcmString wsUserSettings = new WcmString(
            "server.PrefSiteGeneralInfoPage.userSettings", "User Settings"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Label of the list view row; its choices wsDetailed and wsMagazine post the values 1 and 2,
     * which panelSave stores as ints.
     */
    private static final WcmString wsDefaultLiewView = new WcmString(
            "server.PrefSiteGeneralInfoPage.defaultListView", "Default list view"); //$NON-NLS-1$
    private static final WcmString wsDefaultHomePage = new WcmString(
            "server.PrefSiteGeneralInfoPage.defaultHomePage", "Default home page"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Also passed to getRequestParameterInt, so an invalid magazine page size is reported with
     * this text; the accepted range is 5 to 500.
     */
    private static final WcmString wsMagazinePageSize = new WcmString(
            "server.PrefSiteGeneralInfoPage.magazinePageSize", "Magazine list view page size"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Named in the error when the detailed page size falls outside 10 to 500.
     */
    private static final WcmString wsDetailedPageSize = new WcmString(
            "server.PrefSiteGeneralInfoPage.detailedPageSize", "Detailed list view page size"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsDefaultObjectStore = new WcmString(
            "server.PrefSiteGeneralInfoPage.defaultObjectStore", "Default Object Store"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Named in the error when the folder limit falls outside 50 to 5000.
     */
    private static final WcmString wsListviewFolderMaxResults = new WcmString(
            "server.PrefSiteGeneralInfoPage.listviewFolderMaxResults", //$NON-NLS-1$
            "Maximum number of folders to display");
    private static final WcmString wsListviewDocMaxResults = new WcmString(
            "server.PrefSiteGeneralInfoPage.listviewDocMaxResults", //$NON-NLS-1$
            "Maximum number of documents before filtering");
    private static final WcmString wsListviewObjMaxResults = new WcmString(
            "server.PrefSiteGeneralInfoPage.listviewObjMaxResults", //$NON-NLS-1$
            "Maximum number of custom objects before filtering");
    /**
     * Its row shows a fixed default text of 500, and panelSave accepts 50 to 5000.
     */
    private static final WcmString wsAbsoluteMaxResults = new WcmString(
            "server.PrefSiteGeneralInfoPage.absoluteMaxResults", //$NON-NLS-1$
            "Maximum number of items returned by searches");
    /**
     * Navigation row size is accepted only from 1 to 25.
     */
    private static final WcmString wsNavigationRowSize = new WcmString(
            "server.PrefSiteGeneralInfoPage.navigationRowSize", //$NON-NLS-1$
            "Navigation row size"); //$NON-NLS-1$

    /**
     * Choice list size runs from 10 up to the bound read from the bootstrap preferences.
     */
    private static final WcmString wsChoiceListSize = new WcmString(
            "server.PrefSiteGeneralInfoPage.choiceListSize", //$NON-NLS-1$
            "Choice list size");
    
    /**
     * Grantee filter size is accepted from 50 to 1000.
     */
    private static final WcmString wsGranteeMaximumFilterSize = new WcmString(
            "server.PrefSiteGeneralInfoPage.granteeMaximumFilterSize", //$NON-NLS-1$
            "Group and User maximum filter size"); //$NON-NLS-1$
    
    private static final WcmString wsRequireFolderSelection = new WcmString(
            "server.PrefSiteGeneralInfoPage.requireFolderSelection", //$NON-NLS-1$
            "Require folder selection"); //$NON-NLS-1$
    private static final WcmString wsFileTracking = new WcmString(
            "server.PrefSiteGeneralInfoPage.fileTracking", "File Tracking");
    /**
     * Shown as extra text on the file tracking row when a single sign-on filter is configured, in
     * which case only the No choice is offered.
     */
    private static final WcmString wsNoFileTrackWithSSO = new WcmString(
            "server.PrefSiteGeneralInfoPage.noFileTrackingWithSSO",
            "(Files cannot be tracked when single sign-on is configured.)"); //$NON-NLS-1$
    private static final WcmString wsEnableFileTracking = new WcmString(
            "server.PrefSiteGeneralInfoPage.enableFileTracking", //$NON-NLS-1$
            "Enable File Tracking"); //$NON-NLS-1$
    private static final WcmString wsDefDocDir = new WcmString(
            "server.PrefSiteGeneralInfoPage.defDocDir", "Document directory"); //$NON-NLS-1$
    private static final WcmString wsQualifiedPath = new WcmString(
            "server.PrefSiteGeneralInfoPage.qualifiedPath", "Qualified path"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsMyDocs = new WcmString(
            "server.PrefSiteGeneralInfoPage.myDocs", "My Documents"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsHomePath = new WcmString(
            "server.PrefSiteGeneralInfoPage.home", "Home path"); //$NON-NLS-1$
    private static final WcmString wsExactPath = new WcmString(
            "server.PrefSiteGeneralInfoPage.current", "Exact Path"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsDeleteLocal = new WcmString(
            "server.PrefSiteGeneralInfoPage.deleteLocal", "Delete local copy"); //$NON-NLS-1$
    /**
     * wsYes and wsNo are shared by several rows whose list values are the strings true and false.
     */
    private static final WcmString wsYes = new WcmString(
            "server.PrefSiteGeneralInfoPage.Yes", "Yes"); //$NON-NLS-1$
    private static final WcmString wsNo = new WcmString(
            "server.PrefSiteGeneralInfoPage.No", "No"); //$NON-NLS-1$
    /**
     * Read-only and editable are the two options of the select that render builds by hand for the
     * delete local copy row.
     */
    private static final WcmString wsReadOnly = new WcmString(
            "server.PrefSiteGeneralInfoPage.ReadOnly", "Read-Only"); //$NON-NLS-1$
    private static final WcmString wsEditable = new WcmString(
            "server.PrefSiteGeneralInfoPage.Editable", //$NON-NLS-1$
            "Editable"); //$NON-NLS-1$
    private static final WcmString wsSecurityPageVisibility = new WcmString(
            "server.PrefSiteGeneralInfoPage.securityPageVisibility", //$NON-NLS-1$
            "Security page visibility"); //$NON-NLS-1$
    private static final WcmString wsShowCustomObjects = new WcmString(
            "server.PrefSiteGeneralInfoPage.showCustomObjects", "Enable custom objects"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsShowLinkObjects = new WcmString(
            "server.PrefSiteGeneralInfoPage.showLinkObjects", "Enable link objects"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsShowBrowseTreeview = new WcmString(
            "server.PrefSiteGeneralInfoPage.showBrowseTreeview", "Enable browse path tree control"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsUseFolderCaching = new WcmString(
            "server.PrefSiteGeneralInfoPage.useFolderCaching", "Use folder content caching"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsKeepFolderCacheInterval = new WcmString(
            "server.PrefSiteGeneralInfoPage.wsFolderCacheTimeout", "Folder cache timeout interval (minutes)"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsDefineFolderInheritance = new WcmString(
            "server.PrefSiteGeneralInfoPage.defineFolderInheritance", "Define folder inheritance"); //$NON-NLS-1$
    private static final WcmString wsShowFolderFilterAlways = new WcmString(
            "server.PrefSiteGeneralInfoPage.showFolderFilterAlways", //$NON-NLS-1$
            "Always show folder filtering"); //$NON-NLS-1$
    private static final WcmString wsUsePathBasedURLs = new WcmString(
            "server.PrefSiteGeneralInfoPage.usePathBasedURLs", //$NON-NLS-1$
            "Use path based URLs"); //$NON-NLS-1$
    private static final WcmString wsSitePublisherInstalled = new WcmString(
            "server.PrefSiteGeneralInfoPage.sitePublisherInstalled", //$NON-NLS-1$
            "Site Publisher installed"); //$NON-NLS-1$
    private static final WcmString wsRecordsManagamentInstalled = new WcmString(
            "server.PrefSiteGeneralInfoPage.webRecordsManagementInstalled",
            "Records Management Installed");
    private static final WcmString wsEformsInstalled = new WcmString(
            "server.PrefSiteGeneralInfoPage.eformsInstalled",
            "Eforms Installed");
    /**
     * Keep alive interval is accepted from 1 to 60 minutes.
     */
    private static final WcmString wsKeepAliveIntervalMinutes = new WcmString(
            "server.PrefSiteGeneralInfoPage.keepAliveIntervalMinutes", //$NON-NLS-1$
            "Keep alive interval (minutes)"); //$NON-NLS-1$
    private static final WcmString wsFolderFilter = new WcmString(
            "server.PrefSiteGeneralInfoPage.folderFilter", //$NON-NLS-1$
            "Folder Filter"); //$NON-NLS-1$
    /**
     * Its key ends in routerHost, the same name the form field for the connection point posts
     * under.
     */
    private static final WcmString wsConnectionPoint = new WcmString(
            "server.PrefSiteGeneralInfoPage.routerHost", //$NON-NLS-1$
            "Process Engine Connection Point"); //$NON-NLS-1$

    /**
     * Step milestone level is accepted from 1 to 99.
     */
    private static final WcmString wsStepMilestoneLevel = new WcmString(
            "server.PrefSiteGeneralInfoPage.stepMilestoneLevel", //$NON-NLS-1$
            "Step milestone level"); //$NON-NLS-1$

    private static final WcmString wsMailHost = new WcmString(
            "server.PrefSiteGeneralInfoPage.mailHost", "Mail SMTP host"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsMailUser = new WcmString(
            "server.PrefSiteGeneralInfoPage.mailUser", "Mail User"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsMailPass = new WcmString(
            "server.PrefSiteGeneralInfoPage.mailPassword", "Mail Password"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsMailZipFiles = new WcmString(
            "server.PrefSiteGeneralInfoPage.mailZipFiles", "Compress Multiple Files"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Range hint with two placeholders: wsRange.toString(locale, "1", "60") fills {0} and {1} and
     * gives (Range = 1 - 60) with this text. The bounds render passes repeat the limits panelSave
     * enforces, so change both together.
     */
    private static final WcmString wsRange = new WcmString(
            "server.PrefSiteGeneralInfoPage.range", "(Range = {0} - {1})"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Appended on a new line under the folder cache timeout range hint.
     */
    private static final WcmString wsRangeCache = new WcmString(
            "server.PrefSiteGeneralInfoPage.rangeCache", "Applied when use folder content caching"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsDetailed = new WcmString(
            "server.PrefSiteGeneralInfoPage.detailed", "Detailed"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsMagazine = new WcmString(
            "server.PrefSiteGeneralInfoPage.magazine", "Magazine"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsShow = new WcmString(
            "server.PrefSiteGeneralInfoPage.show", "Show"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsHide = new WcmString(
            "server.PrefSiteGeneralInfoPage.hide", "Hide"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Same Yes and No texts as wsYes and wsNo but under their own keys; used only for the expand
     * system properties row, where they map to 1 and 2.
     */
    private static final WcmString wsExpand = new WcmString(
            "server.PrefSiteGeneralInfoPage.expand", "Yes"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsCollapse = new WcmString(
            "server.PrefSiteGeneralInfoPage.collapse", "No"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsDisplay = new WcmString(
            "server.PrefSiteGeneralInfoPage.display", "Display"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final WcmString wsTasks = new WcmString(
            "server.PrefSiteGeneralInfoPage.tasks", "Tasks"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsMail = new WcmString(
            "server.PrefSiteGeneralInfoPage.mail", "Mail"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsAuthor = new WcmString(
            "server.PrefSiteGeneralInfoPage.author", "Author"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsCEAnnotationSecuritySettings = new WcmString(
            "server.PrefSiteGeneralInfoPage.CEAnnotationSecuritySettings", "CE Annotation Security"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Posted as true on the annotation security row; wsAnnotUseAnnotClassSecurity below posts
     * false.
     */
    private static final WcmString wsAnnotUseDocumentSecurity = new WcmString(
            "server.PrefSiteGeneralInfoPage.useDocumentSecurity", "Inherit from Document"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsAnnotUseAnnotClassSecurity = new WcmString(
            "server.PrefSiteGeneralInfoPage.useAnnotClassSecurity", "Use Annotation Class"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsDefaultAnnotSecurity = new WcmString(
            "server.PrefSiteGeneralInfoPage.defaultAnnotSecurity", "Annotation Security");

    private static final WcmString wsActiveWorkflows = new WcmString(
            "server.PrefSiteGeneralInfoPage.ActiveWorkflows", "My Active Workflows"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsShowStepName = new WcmString(
            "server.PrefSiteGeneralInfoPage.defaultShowStepName", "Show step name column"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsActiveWorkflowMaxResults = new WcmString(
            "server.PrefSiteGeneralInfoPage.ActiveWorkflowMaxResults", "Maximum number of rows to return"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsDefaultSettings = new WcmString(
            "server.PrefSiteGeneralInfoPage.defaultSettings", "Default Settings"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final WcmString wsConfirmationPageVisibility = new WcmString(
            "server.PrefSiteGeneralInfoPage.confirmPageVisibility", "Confirmation page visibility");
    private static final WcmString wsSystemPropertiesState = new WcmString(
            "server.PrefSiteGeneralInfoPage.systemPropertiesState", //$NON-NLS-1$
            "Show system properties view expanded"); //$NON-NLS-1$
    private static final WcmString wsSimulatorEngine = new WcmString(
            "server.PrefSiteGeneralInfoPage.simulatorEngine", "Simulator Engine");
    private static final WcmString wsHostPortName = new WcmString(
            "server.PrefSiteGeneralInfoPage.hostPortName", "Host:port/name");

    private static final WcmString wsDateFormat = new WcmString(
            "server.PrefSiteGeneralInfoPage.dateFormat", "Date format"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsTimeFormat = new WcmString(
            "server.PrefSiteGeneralInfoPage.timeFormat", "Time format"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final WcmString wsCalendarControlBehavior = new WcmString(
            "server.PrefSiteGeneralInfoPage.calendarControlBehavior", //$NON-NLS-1$
            "Edit date properties"); //$NON-NLS-1$
    private static final WcmString wsShowDateOnly = new WcmString(
            "server.PrefSiteGeneralInfoPage.showDateOnly", //$NON-NLS-1$
            "Show date only"); //$NON-NLS-1$
    private static final WcmString wsShowDateAndTime = new WcmString(
            "server.PrefSiteGeneralInfoPage.showDateAndTime", //$NON-NLS-1$
            "Show date and time"); //$NON-NLS-1$
    private static final WcmString wsRecordEntryTemplateAccess = new WcmString(
            "server.PrefSiteGeneralInfoPage.recordEntryTemplateAccess", //$NON-NLS-1$
            "Author Record Entry Template Access"); //$NON-NLS-1$

    private static final WcmString wsMultiSelectRoles = new WcmString(
            "server.PrefSiteGeneralInfoPage.multiSelectRoles",
            "Multi-Select action support");

    private static final WcmString wsMultiContentView = new WcmString(
            "server.PrefSiteGeneralInfoPage.multiContentView",
            "Multi-Content view support");

    private static final WcmString wsMultiContentSave = new WcmString(
            "server.PrefSiteGeneralInfoPage.multiContentSave",
            "Multi-Content save and delete support");

    private static final WcmString wsMultiSelectDownload = new WcmString(
            "server.PrefSiteGeneralInfoPage.multiSelectDownload",
            "Multi-Select download behavior");
    private static final WcmString wsMultiContentDownload = new WcmString(
            "server.PrefSiteGeneralInfoPage.multiContentDownload",
            "Multi-Content download behavior");
    private static final WcmString wsMultiSelectUseZip = new WcmString(
            "server.PrefSiteGeneralInfoPage.multiSelectUseZip",
            "Use Compressed File");
    private static final WcmString wsMultiContentUseZip = new WcmString(
            "server.PrefSiteGeneralInfoPage.multiContentUseZip",
            "Use Compressed File");
    private static final WcmString wsFolderInheritanceBehavior = new WcmString(
            "server.PrefSiteGeneralInfoPage.folderInheritanceBehavior",
            "Folder inheritance behavior");

    private static final WcmString wsNone = new WcmString("server.PrefSiteGeneralInfoPage.none",
            "None");
    private static final WcmString wsRecordsManagement = new WcmString(
            "server.PrefSiteGeneralInfoPage.recordsManagement", "Records Management");
    /**
     * {0} is filled with the configured FilePlan label, both here and in the reset text below.
     */
    private static final WcmString wsDefaultFilePlan = new WcmString(
            "server.PrefSiteGeneralInfoPage.defaultFilePlan", "Default {0}");
    private static final WcmString wsResetDefaultFilePlan = new WcmString(
            "server.PrefSiteGeneralInfoPage.ResetDefaultFilePlan", "Reset Default {0}");
    private static final WcmString wsReportServerPath = new WcmString(
            "server.PrefSiteGeneralInfoPage.reportServerPath", "Report application server path");
    /**
     * Shown as a hint next to the report server path box.
     */
    private static final WcmString wsReportServerPathMsg = new WcmString(
            "server.PrefSiteGeneralInfoPage.reportServerPathMsg", "(e.g. <shared server>)");

    private static final WcmString wsShowTasksFilter = new WcmString(
            "server.PrefSiteGeneralInfoPage.showTasksFilter", "Always show tasks filtering"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Tasks filter threshold is accepted from 50 to 5000; its form field is taskFilterThreshold.
     */
    private static final WcmString wsTasksFilterThreshold = new WcmString(
            "server.PrefSiteGeneralInfoPage.tasksFilterThreshold",
            "Maximum number of tasks before filtering");
    private static final WcmString wsTasksFilter = new WcmString(
            "server.PrefSiteGeneralInfoPage.tasksFilter", "Tasks Filter");
    
    private static final WcmString wsShowFooterLinks = new WcmString(
            "server.PrefSiteGeneralInfoPage.showFooterLinks", //$NON-NLS-1$
            "Show footer links"); //$NON-NLS-1$
    private static final WcmString wsShowTabBar = new WcmString(
            "server.PrefSiteGeneralInfoPage.showTabBar", //$NON-NLS-1$
            "Show tab bar"); //$NON-NLS-1$
    
    private static final WcmString wsDefaultSearchView = new WcmString(
        "server.PrefSiteGeneralInfoPage.defaultSearchView", "Default Search View");
    private static final WcmString wsTemplateMode = new WcmString(
        "server.PrefSiteGeneralInfoPage.searchTemplates", "Search Templates");
    private static final WcmString wsSimpleMode = new WcmString(
        "server.PrefSiteGeneralInfoPage.simpleSearch", "Simple Search");

    /**
     * Selection tree mode posts 1 for the flat list and 2 for folder navigation.
     */
    private static final WcmString wsSelectionTreeMode = new WcmString(
            "server.PrefSiteGeneralInfoPage.selectionTreeMode", "Search Selection Mode");
    private static final WcmString wsFlatMode = new WcmString(
            "server.PrefSiteGeneralInfoPage.flatMode", "Flat List");  
    private static final WcmString wsTreeMode = new WcmString(
            "server.PrefSiteGeneralInfoPage.treeMode", "Folder Navigation");

    /**
     * The time zone row starts with the browser and server entries below, then lists the time zone
     * choices.
     */
    private static final WcmString wsTimeZoneID = new WcmString(
            "server.PrefSiteGeneralInfoPage.timeZoneID",
            "Time Zone");
    /**
     * Posts the value useClientTimeZone.
     */
    private static final WcmString wsClientTimeZone = new WcmString(
            "server.PrefSiteGeneralInfoPage.clientTimeZone",
            "Browser Time Zone");
    /**
     * Posts the value useServerTimeZone.
     */
    private static final WcmString wsServerTimeZone = new WcmString(
            "server.PrefSiteGeneralInfoPage.serverTimeZone",
            "AE Server Time Zone");


    /**
     * Workplace configuration whose saveSitePreferences persists the live preferences; set in
     * initialize.
     */
    private WcmWorkplaceConfig config;
    /**
     * Live site preferences; only panelFinish writes into them, through copySettings(state,
     * sitePrefs).
     */
    private WcmSitePrefs sitePrefs;
    /**
     * Working copy that render reads and that panelSave and the event handlers write; kept under
     * STATE_KEY.
     */
    private WcmSitePrefs state;
    /**
     * Baseline for isModified; kept under ORIGINAL_STATE_KEY and replaced by a clone of state
     * after each save.
     */
    private WcmSitePrefs original;
    /**
     * Defaults shown beside most rows and copied into state by onRestoreDefaults.
     */
    private WcmSitePrefs defaultSitePrefs;
    private WcmPreferenceSetting s;
    /**
     * Configured FilePlan label; its resource text fills {0} in the default and reset file plan
     * link texts.
     */
    private PrefsLabel filePlanLabel;
    /**
     * Set by onSetPassword when the popup posts a password and cleared by panelFinish; passed to
     * renderPassword on every render.
     */
    private boolean newPassword = false;
    /**
     * Cached domain from getDomain; it stays null until a fetch succeeds, so a failed fetch is
     * retried on the next call.
     */
    private Domain domain;
    /**
     * Cached session from getSession; it stays null until the credentials return one.
     */
    private Session session;
    /**
     * Connection point names offered in the tasks section; null when the domain has none, which
     * render treats as no extra entries.
     */
    private String[] cpNames;
    /**
     * Navigation data provider handed to ObjectStoreAccessUtil when render builds the object store
     * list.
     */
    private WcmNavigationDataProvider navDataProvider;

    /**
     * Sets up every field the other methods use: the configuration, the live and default
     * preferences, the state, original and connection point values reused from module properties
     * or created, and the navigation provider. super.initialize() is called only after all of them
     * are set.
     */
    public void initialize() throws Exception
    {
        // get the workplace configuration instance
        config = WcmWorkplaceConfig.getInstance(getController());

        // The defaults come from a static accessor on WcmWorkplaceConfig, not from the config
        // instance.
        defaultSitePrefs = WcmWorkplaceConfig.getDefaultSitePreferences();

        // get the site preferences
        sitePrefs = config.getSitePrefs();

        s = new WcmPreferenceSetting();
        s.setParent(this);
        s.setActive(false);
        
        // get page specific state and save if not retrieved
        state = (WcmSitePrefs) getModuleProperty(STATE_KEY);
        // Only when nothing is stored under STATE_KEY is state built from sitePrefs; otherwise the
        // stored copy is reused, so edits made by panelSave and the event handlers are kept rather
        // than reloaded from the live preferences.
        if (state == null)
        {
            state = new WcmSitePrefs();
            // copySettings gives state its own role sets, so adding or removing roles in state
            // does not change sitePrefs.
            copySettings(sitePrefs, state);
            setModuleProperty(STATE_KEY, state);
        }

        // get the original state and save if not retrieved
        original = (WcmSitePrefs) getModuleProperty(ORIGINAL_STATE_KEY);
        // original is copied from sitePrefs separately rather than from state, so when both are
        // built here they start equal but share no role sets, and isModified is false until state
        // changes.
        if (original == null)
        {
            original = new WcmSitePrefs();
            copySettings(sitePrefs, original);
            setModuleProperty(ORIGINAL_STATE_KEY, original);
        }
        
        // The key FilePlan selects the configured label used in the records management row.
        filePlanLabel = LabelConfiguration.getConfiguredLabel("FilePlan");
            
        cpNames = (String[]) getModuleProperty(CONN_PT_KEY);
        // A null cached value triggers getCPNames, which contacts the domain. Because getCPNames
        // returns null when there are no connection points, that case is stored as null and
        // fetched again on the next initialize.
        if (cpNames == null)
        {
            cpNames = getCPNames();
            setModuleProperty(CONN_PT_KEY, cpNames);
        }
        // Looked up by fully qualified class name and cast; render passes it to
        // ObjectStoreAccessUtil.
        navDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider"); //$NON-NLS-1$
         
        super.initialize();
    }
    
    /**
     * Returns the cached session, otherwise takes one from the data store's server credentials and
     * caches it. When no session is available it throws a WcmException rather than returning null.
     */
    public Session getSession() throws Exception
    {
        // check if we've already been set
        if (session != null)
        {
            return session;
        }

        WcmServerCredentials credentials = getDataStore().getServerCredentials();

        session = credentials.getSession();
        if (session != null)
        {
            return session;
        }

        // A null session is not cached, so the next call asks the credentials again.
        throw new WcmException(locale, "server.PrefSiteGeneralInfoPage.missingSession", //$NON-NLS-1$
                "No session defined.");
    }

    /**
     * Fetches the domain once and caches it in domain. The property filter names five properties,
     * the object stores, the creation and modification dates, the name and the PE connection
     * points, and sets a recursion depth of 2. Errors from connecting or fetching are wrapped in a
     * WcmException with the original as its target, while an exception from getSession is raised
     * before the try and is not wrapped.
     */
    private Domain getDomain() throws Exception
    {
        if (domain == null)
        {

            // create PropertyFilter
            PropertyFilter propertyFilter = new PropertyFilter();
            propertyFilter.addIncludeProperty(new FilterElement(null, null, null,
                    "ObjectStores")); 
            propertyFilter.addIncludeProperty(new FilterElement(null, null, null,
                    "DateCreated"));
            propertyFilter.addIncludeProperty(new FilterElement(null, null, null,
                    "Name"));
            propertyFilter.addIncludeProperty(new FilterElement(null, null, null,
                    "PEConnectionPoints"));
            propertyFilter.addIncludeProperty(new FilterElement(null, null, null,
                    "DateLastModified")); 
            
            propertyFilter.setMaxRecursion(2);

            // getSession throws a WcmException when no session exists, so this call can fail
            // before any connection is attempted.
            String remoteServerUrl = getSession().getRemoteServerUrl();
            // create connection
            Connection connection;
            try
            {
                // The first five characters of the remote server URL are dropped before it is
                // passed to getConnection. A URL shorter than five characters throws
                // StringIndexOutOfBoundsException, which the catch below wraps.
                connection = Factory.Connection.getConnection(remoteServerUrl.substring(5));
               
                // domain is assigned only when fetchInstance returns, so after any failure it
                // stays null and the next call tries again.
                domain = Factory.Domain.fetchInstance(connection, null,
                        propertyFilter);
            }
            catch (Exception e)
            {
                // The exception message becomes the WcmException text, and setTargetException
                // attaches the cause for callers.
                WcmException internalErr = new WcmException(locale,
                        "server.PrefSiteGeneralInfoPage.internalErr", e.getMessage());
                internalErr.setTargetException(e);
                throw internalErr;
            }

        }

        return domain;
    }

    /**
     * Returns the names of the domain's PE connection points in iteration order, or null when
     * there are none. The array is sized from the set's underlying list and filled from the set's
     * iterator, so both must report the same entries. Any exception is printed to standard output
     * and rethrown unchanged.
     */
    private String[] getCPNames() throws Exception
    {

        Domain m_localDomain = getDomain();

        try
        {
            PEConnectionPointSet set = m_localDomain.get_PEConnectionPoints();
            // The cast to AbstractEngineSet exposes getList() for the count; a set of any other
            // class throws ClassCastException here.
            int nCPs = ((AbstractEngineSet)set).getList().size();
            // Null rather than an empty array; render checks cpNames for null before adding names.
            if (nCPs == 0)
                return null;

            Iterator iter = set.iterator();

            String[] res = new String[nCPs];
            int i = 0;
            while (iter.hasNext())
            {
                PEConnectionPoint connectionPoint = (PEConnectionPoint) iter.next();

                // Example: two connection points named A and B give {A, B}, which render lists
                // after its empty first entry.
                res[i] = connectionPoint.get_Name();
                i++;
            }
            return res;

        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            throw e;
        }
    }

    /**
     * Writes the whole form: the form tag, the time zone hidden fields, a User Settings table, a
     * General Settings table, a hand-built records management row and the closing form tag. Each
     * input name written here must match the name panelSave reads, such as listViewMode, startPage
     * and routerHost; renaming only one side makes panelSave read null. Each row shows the working
     * value from state and, where given, the matching value from defaultSitePrefs.
     */
    public void render(Writer w) throws Exception
    {
        w.write(getEventFormTag(null));
        // Passes getFormName(), the same form name later used for the file plan submit URLs.
        w.write(ClientTimeZoneUtil.getTimeZoneHiddenFields(getFormName(), null));

        // User Settings
        s.renderMainHeader(w, wsUserSettings);
        s.renderStartTable(w);

        // User settings - Display
        s.renderSubHeader(w, wsDisplay, wsDefaultSettings);

        // List View Mode - magazine or details
        s.setDescriptionColumnText(wsDefaultLiewView);
        s.addListBoxItem(wsDetailed, 1);
        s.addListBoxItem(wsMagazine, 2);
        // List values 1 and 2 are the ints panelSave reads back for listViewMode; a default other
        // than 1 is shown as Magazine.
        s.setSelectedListBoxItem(state.getListViewMode());
        s.setInputFieldName("listViewMode");
        WcmString defaultValue = (defaultSitePrefs.getListViewMode() == 1) ? wsDetailed
                : wsMagazine;
        s.setDefaultColumnText(defaultValue);
        s.render(w);
        
        // Show/Hide the confirmation form after saving
        s.setDescriptionColumnText(wsConfirmationPageVisibility);
        s.addListBoxItem(wsShow, 1);
        s.addListBoxItem(wsHide, 2);
        // 1 shows the confirmation page and 2 hides it; a default other than 1 is shown as Hide.
        s.setSelectedListBoxItem(state.getConfirmView());
        s.setInputFieldName("displayConfirmation");
        defaultValue = (defaultSitePrefs.getConfirmView() == 1) ? wsShow
                : wsHide;
        s.setDefaultColumnText(defaultValue);
        s.render(w);

        // expand system properties flag
        s.setDescriptionColumnText(wsSystemPropertiesState);
        s.addListBoxItem(wsExpand, 1);
        s.addListBoxItem(wsCollapse, 2);
        // Any stored value other than 1 selects the second entry, so 0 and 2 both show as No.
        s.setSelectedListBoxItem((state.getExpandSystemProperties() == 1) ? 1
                : 2);
        s.setInputFieldName("expandSystemProperties");
        defaultValue = (defaultSitePrefs.getExpandSystemProperties() == 1) ? wsExpand : wsCollapse;
        s.setDefaultColumnText(defaultValue);
        s.render(w);

        // Date format, i.e. M/d/yy vs. d/M/yy, etc.
        WcmController controller = getController();
        // The date styles depend on the client locale, and the stored date format is an index into
        // this array, so the list values are the positions 0, 1, 2 and onward as strings.
        String[] formats = DateTimeControl.getDateStyleStrings(controller.getClientLocale());

        s.setDescriptionColumnText(wsDateFormat);
        for (int i = 0; i < formats.length; i++)
            s.addListBoxItem(formats[i], String.valueOf(i));
        s.setSelectedListBoxItem(state.getDateFormat());
        s.setInputFieldName("dateFormat");
        // The default date format is used as an array index: a default of 1 shows the second style
        // string, and a default outside the array throws ArrayIndexOutOfBoundsException while
        // rendering.
        s.setDefaultColumnText(formats[defaultSitePrefs.getDateFormat()]);
        s.render(w);

        // Time format, i.e. HH:mm vs. KK:mm, etc.
        formats = DateTimeControl.getTimeStyleStrings(controller.getClientLocale());

        s.setDescriptionColumnText(wsTimeFormat);
        for (int i = 0; i < formats.length; i++)
            s.addListBoxItem(formats[i], String.valueOf(i));
        // Same index scheme as the date format, over the time styles for the client locale.
        s.setSelectedListBoxItem(state.getTimeFormat());
        s.setInputFieldName("timeFormat");
        // A default time format outside the array throws while rendering, as with the date format.
        s.setDefaultColumnText(formats[defaultSitePrefs.getTimeFormat()]);
        s.render(w);

        // set time zone ID to use
        List timeZoneChoices = TimeZoneChoices.getTimeZoneChoices(locale);
        s.setDescriptionColumnText(wsTimeZoneID);
        // The two fixed entries come first; every later entry posts a time zone ID, and panelSave
        // stores whichever string is posted as the time zone ID.
        s.addListBoxItem(wsClientTimeZone.toString(locale), "useClientTimeZone");
        s.addListBoxItem(wsServerTimeZone.toString(locale), "useServerTimeZone");
        Iterator i = timeZoneChoices.iterator();
        while (i.hasNext()) {
            TimeZoneChoices.Choice choice = (TimeZoneChoices.Choice)i.next();
            // Each choice shows its display name but posts its ID.
            s.addListBoxItem(choice.getDisplayName(), choice.getID());
        }
        s.setSelectedListBoxItem(state.getTimeZoneID());
        s.setInputFieldName("timeZoneID");
        // The default text follows three cases: browser, server, otherwise the display name of the
        // default ID in the page locale. TimeZone.getTimeZone returns GMT for an unknown ID, so an
        // unrecognised default still renders, as GMT.
        if (defaultSitePrefs.useClientTimeZone())
            s.setDefaultColumnText(wsClientTimeZone);
        else if (defaultSitePrefs.useServerTimeZone())
            s.setDefaultColumnText(wsServerTimeZone);
        else
            s.setDefaultColumnText(TimeZone.getTimeZone(defaultSitePrefs.getTimeZoneID()).getDisplayName(locale));
        s.render(w);

        // show always folder filtering
        s.renderBooleanSetting(w, wsShowFolderFilterAlways, "showFolderFilterAlways",
                state.getShowFolderFilterAlways(), defaultSitePrefs.getShowFolderFilterAlways());

        // The list values are ints while the selection is passed as a string; panelSave reads the
        // posted value as an int, 1 for simple search and 2 for search templates.
        s.setInputFieldName("defaultSearchMode");
        s.setDescriptionColumnText(wsDefaultSearchView);
        s.addListBoxItem(wsSimpleMode, 1);
        s.addListBoxItem(wsTemplateMode, 2);
        s.setSelectedListBoxItem(Integer.toString(state.getDefaultSearchMode()));
        defaultValue = (defaultSitePrefs.getDefaultSearchMode() == 1) ? wsSimpleMode
                : wsTemplateMode;
        s.setDefaultColumnText(defaultValue);
        s.render(w);

        // Same scheme for the selection tree mode: 1 flat list, 2 folder navigation, and a default
        // other than 1 is shown as folder navigation.
        s.setInputFieldName("selectionTreeMode");
        s.setDescriptionColumnText(wsSelectionTreeMode);   
        s.addListBoxItem(wsFlatMode, 1);
        s.addListBoxItem(wsTreeMode, 2);
        s.setSelectedListBoxItem(Integer.toString(state.getSelectionTreeMode()));
        defaultValue = (defaultSitePrefs.getSelectionTreeMode() == 1) ? wsFlatMode
                : wsTreeMode;
        s.setDefaultColumnText(defaultValue);
        s.render(w);

        // Default Home Page - note: this is retrieved from the PrimaryViewConfiguration class
        s.setDescriptionColumnText(wsDefaultHomePage);
        // The home page choices are the configured primary views; each posts its ID, which
        // panelSave stores through setHomePage from the startPage field.
        java.util.List items = PrimaryViewConfiguration.getPrimaryViews();
        int size = items.size();
        for (int index = 0; index < size; index++)
        {
            PrimaryView view = (PrimaryView) items.get(index);
            String label = view.getLabel().getResource(locale);
            String id = view.getId();
            s.addListBoxItem(label, id);
        }
        s.setSelectedListBoxItem(state.getHomePage());
        s.setInputFieldName("startPage");
        // find default value
        String homePage = defaultSitePrefs.getHomePage();
        // The default label is looked up from the configured page for the default home page ID,
        // and this chain needs that lookup to return a page.
        String homePageLabel = PrimaryViewConfiguration.getConfiguredPage(homePage).getLabel()
                .getResource(locale);

        s.setDefaultColumnText(homePageLabel);
        s.render(w);

        s.renderEndTable(w);

        s.renderSpacer(w);
        // General Settings
        s.renderMainHeader(w, wsGeneralSettings);
        s.renderStartTable(w);

        // Application settings
        s.renderSubHeader(w, wsApplication, wsDefaultSettings);

        // Path-based URLs
        s.renderBooleanSetting(w, wsUsePathBasedURLs, "usePathBasedURLs",
                state.getUsePathBasedURLs(), defaultSitePrefs.getUsePathBasedURLs());

        // Show custom objects
        s.renderBooleanSetting(w, wsShowCustomObjects, "showCustomObjects",
                state.getShowCustomObjects(), defaultSitePrefs.getShowCustomObjects());

        // Show link objects
        s.renderBooleanSetting(w, wsShowLinkObjects, "showLinkObjects",
                state.getShowLinkObjects(), defaultSitePrefs.getShowLinkObjects());

        // Installed Products - RM
        s.renderBooleanSetting(w, wsRecordsManagamentInstalled, "IsRecordsManagementInstalled",
                state.getIsRecordsManagementInstalled(),
                defaultSitePrefs.getIsRecordsManagementInstalled());

        // Installed Products - Eforms
        s.renderBooleanSetting(w, wsEformsInstalled, "IsEformsInstalled",
                state.getIsEformsInstalled(),
                defaultSitePrefs.getIsEformsInstalled());
        // Keep alive interval
        s.setDescriptionColumnText(wsKeepAliveIntervalMinutes);
        // Text box rows pair a range hint with the limits panelSave checks; here 1 to 60 minutes
        // matches the keepAliveInterval check.
        s.setTextBoxValue(state.getKeepAliveInterval());
        s.setAdditionalText(wsRange.toString(locale, "1", "60")); //$NON-NLS-1$
        s.setInputFieldName("keepAliveInterval");
        s.setDefaultColumnText(defaultSitePrefs.getKeepAliveInterval());
        s.render(w);
        
        // Default Object Store
        ObjectStoreAccessUtil objStoreAccessUtil = new ObjectStoreAccessUtil(controller, navDataProvider);
        // The filtered object store names are sorted in place with a Collator for the JVM default
        // locale, so they follow language collation rather than char codes.
        List objStoreNames = objStoreAccessUtil.getFilteredObjectStoreList();
        Collections.sort(objStoreNames, Collator.getInstance());
        s.setDescriptionColumnText(wsDefaultObjectStore);
        s.setInputFieldName("defaultObjectStoreName");
        // Add empty item
        s.addListBoxItem("","");
        // An empty first entry lets the default object store be left unset; choosing it makes
        // panelSave store an empty string.
        Iterator objStoreIterator = objStoreNames.iterator();
        while (objStoreIterator.hasNext())
        {
            String objStoreName = (String) objStoreIterator.next();
            s.addListBoxItem(objStoreName, objStoreName);
        }
        // select currently stored default object store
        String defaultObjStoreName = state.getDefaultObjectStoreName();
        // With no stored name, no selection is set for this row.
        if (defaultObjStoreName != null)
        {
            s.setSelectedListBoxItem(defaultObjStoreName);
        }
        s.render(w);
        
        // RM Record Template Access
        s.renderSubHeader(w, wsRecordEntryTemplateAccess, wsDefaultSettings);
        // The last argument is true when Records Management is not installed. The role list names
        // passed here are the page IDs that onAddRole and onRemoveRole switch on.
        WcmPreferenceSetting.renderSelectRoles(getController(), w, "rmrecordtemplateroles",
                state.getRMAuthorRecordTemplateAccess(), this,
                !state.getIsRecordsManagementInstalled());
        
        // Multi-Select Roles
        s.renderSubHeader(w, wsMultiSelectRoles);
        // multiselectroles must match the branch in onAddRole and onRemoveRole that edits the
        // multi-select role set; the two multi-content lists below follow the same rule.
        WcmPreferenceSetting.renderSelectRoles(getController(), w, "multiselectroles",
                state.getMultiSelectRoles(), this);

        // multi-select download behavior
        s.renderSubHeader(w, wsMultiSelectDownload);
        s.renderBooleanSetting(w, wsMultiSelectUseZip, "multiSelectUseZip",
                state.getMultiSelectDownloadZip(), defaultSitePrefs.getMultiSelectDownloadZip());
        
        // multi-content view
        s.renderSubHeader(w, wsMultiContentView);
        WcmPreferenceSetting.renderSelectRoles(getController(), w, "multiDownloadAccessRoles",
                state.getMultiDownloadAccessRoles(), this);

        // multi-content edit
        s.renderSubHeader(w, wsMultiContentSave);
        WcmPreferenceSetting.renderSelectRoles(getController(), w, "multiSaveAccessRoles",
                state.getMultiSaveAccessRoles(), this);

        // multi-content download behavior
        s.renderSubHeader(w, wsMultiContentDownload);
        s.renderBooleanSetting(w, wsMultiContentUseZip, "multiContentUseZip",
                state.getMultiContentDownloadZip(), defaultSitePrefs.getMultiContentDownloadZip());

        // Folder inheritance behavior
        if (WcmConfiguration.getBootstrapPrefs().getShowFolderInheritance())
        {
            // Folder inheritance behavior related settings.
            s.renderSubHeader(w, wsFolderInheritanceBehavior);
            // Rendered only when the bootstrap preferences enable folder inheritance, with a fixed
            // default of false. panelSave reads defineFolderInheritance on every post, and a field
            // that was not rendered reads as false.
            s.renderBooleanSetting(w, wsDefineFolderInheritance, "defineFolderInheritance",
                    state.getDefineFolderInheritance(), false);
            WcmPreferenceSetting.renderSelectRoles(getController(), w,
                    "defineFolderInheritanceRoles", state.getDefineFolderInheritanceRoles(), this);
        }

        // Display related settings
        s.renderSubHeader(w, wsDisplay, wsDefaultSettings);

        // Show tree view
        s.renderBooleanSetting(w, wsShowBrowseTreeview, "showBrowseTreeview",
                state.getShowBrowseTreeview(), defaultSitePrefs.getShowBrowseTreeview());

        // Use folder content caching
        s.renderBooleanSetting(w, wsUseFolderCaching, "useFolderCaching",
                state.getUseFolderCaching(), defaultSitePrefs.getUseFolderCaching());

        // Folder cache timeout interval
        s.setDescriptionColumnText(wsKeepFolderCacheInterval);
        // Same 1 to 60 minute limit as the keep alive interval.
        s.setTextBoxValue(state.getKeepFolderCacheInterval());
        s.setAdditionalText(wsRange.toString(locale, "1", "60")); //$NON-NLS-1$
        s.setInputFieldName("keepFolderCacheInterval");
        // The extra HTML puts the rangeCache note on a new line under the range hint.
        s.setAdditionalHtml(new StringBuffer().append("<br>").append(wsRangeCache.toString(locale)).toString()); //$NON-NLS-1$
        s.setDefaultColumnText(defaultSitePrefs.getKeepFolderCacheInterval());
        s.render(w);
        // Cleared right after this row's render so the note is not passed to the rows that follow.
        s.setAdditionalHtml(""); //$NON-NLS-1$

        // Magazine list view page size
        s.setDescriptionColumnText(wsMagazinePageSize);
        // 5 to 500 here and 10 to 500 for the detailed size below; panelSave rejects values
        // outside them and names the row in the error.
        s.setTextBoxValue(state.getMagazinePageSize());
        s.setAdditionalText(wsRange.toString(locale, "5", "500")); //$NON-NLS-1$
        s.setInputFieldName("magazinePageSize");
        s.setDefaultColumnText(defaultSitePrefs.getMagazinePageSize());
        s.render(w);

        // Detailed list view page size
        s.setDescriptionColumnText(wsDetailedPageSize);
        s.setTextBoxValue(state.getDetailedPageSize());
        s.setAdditionalText(wsRange.toString(locale, "10", "500")); //$NON-NLS-1$
        s.setInputFieldName("detailedPageSize");
        s.setDefaultColumnText(defaultSitePrefs.getDetailedPageSize());
        s.render(w);

        // Navigation row size
        s.setDescriptionColumnText(wsNavigationRowSize);
        // 1 to 25 rows, the same limits panelSave checks.
        s.setTextBoxValue(state.getNavigationRowSize());
        s.setAdditionalText(wsRange.toString(locale, "1", "25")); //$NON-NLS-1$
        s.setInputFieldName("navigationRowSize");
        s.setDefaultColumnText(defaultSitePrefs.getNavigationRowSize());
        s.render(w);
        
        // Choice List size
        String cvlDisplayRangeMax = WcmConfiguration.getBootstrapPrefs().getCvlDisplayRangeMax();
        s.setDescriptionColumnText(wsChoiceListSize);
        s.setTextBoxValue(state.getChoiceListSize());
        // The upper bound comes from the bootstrap preferences as a string and is shown as it is;
        // panelSave parses the same string for its check.
        s.setAdditionalText(wsRange.toString(locale, "10", cvlDisplayRangeMax)); //$NON-NLS-1$
        s.setInputFieldName("choiceListSize");
        s.setDefaultColumnText(defaultSitePrefs.getChoiceListSize());
        s.render(w);
        
        // grantee maximum filter size
        s.setDescriptionColumnText(wsGranteeMaximumFilterSize);
        s.setTextBoxValue(state.getGranteeMaximumFilterSize());
        s.setInputFieldName("granteeMaximumFilterSize"); //$NON-NLS-1$
        // 50 to 1000, the same range panelSave enforces for granteeMaximumFilterSize.
        s.setAdditionalText(wsRange.toString(locale, "50", "1000")); //$NON-NLS-1$
        s.setDefaultColumnText(defaultSitePrefs.getGranteeMaximumFilterSize());
        s.render(w);

        // Absolute maximum number of returned results
        s.setDescriptionColumnText(wsAbsoluteMaxResults);
        s.setTextBoxValue(state.getAbsoluteMaxResults());
        s.setAdditionalText(wsRange.toString(locale, "50", "5000")); //$NON-NLS-1$
        s.setInputFieldName("absoluteMaxResults");
        // The default text here is a fixed 500 rather than a value read from defaultSitePrefs.
        s.setDefaultColumnText("500"); //$NON-NLS-1$
        s.render(w);
        
        // Default filter size for listviews
        s.setDescriptionColumnText(wsListviewFolderMaxResults);
        // Folder, document and custom object limits all use 50 to 5000.
        s.setTextBoxValue(state.getFilterFolderMaxResults());
        s.setAdditionalText(wsRange.toString(locale, "50", "5000")); //$NON-NLS-1$
        s.setInputFieldName("filterFolderMaxResults");
        s.setDefaultColumnText(defaultSitePrefs.getFilterFolderMaxResults());
        s.render(w);

        // Edit date properties
        s.setDescriptionColumnText(wsCalendarControlBehavior);
        // Posts the strings false and true, which getRequestParameterBoolean maps back; the
        // default text is fixed to date only.
        s.addListBoxItem(wsShowDateOnly, "false"); //$NON-NLS-1$
        s.addListBoxItem(wsShowDateAndTime, "true"); //$NON-NLS-1$
        s.setSelectedListBoxItem(state.getShowTime());
        s.setInputFieldName("showTime"); //$NON-NLS-1$
        s.setDefaultColumnText(wsShowDateOnly);
        s.render(w);
        
        // show footer links flag
        s.setDescriptionColumnText(wsShowFooterLinks);
        // Boolean list values; panelSave reads the posted text with getRequestParameterBoolean.
        // The fixed default text is Hide for footer links and Show for the tab bar below.
        s.addListBoxItem(wsShow, true);
        s.addListBoxItem(wsHide, false);
        s.setSelectedListBoxItem(state.getShowFooterLinks());
        s.setInputFieldName("showFooterLinks"); //$NON-NLS-1$
        s.setDefaultColumnText(wsHide);
        s.render(w);
       
        // show tab bar
        s.setDescriptionColumnText(wsShowTabBar);
        s.addListBoxItem(wsShow, true);
        s.addListBoxItem(wsHide, false);
        s.setSelectedListBoxItem(state.getShowTabBar());
        s.setInputFieldName("showTabBar"); //$NON-NLS-1$
        s.setDefaultColumnText(wsShow);
        s.render(w);

        // Folder filter limits
        s.renderSubHeader(w, wsFolderFilter, wsDefaultSettings);

        // Default filter size for document listviews
        s.setDescriptionColumnText(wsListviewDocMaxResults);
        // Same 50 to 5000 range as the folder limit, checked again in panelSave.
        s.setTextBoxValue(state.getFilterDocumentMaxResults());
        s.setAdditionalText(wsRange.toString(locale, "50", "5000")); //$NON-NLS-1$
        s.setInputFieldName("filterDocumentMaxResults");
        s.setDefaultColumnText(defaultSitePrefs.getFilterDocumentMaxResults());
        s.render(w);

        // Default filter size for custom object listviews
        s.setDescriptionColumnText(wsListviewObjMaxResults);
        s.setTextBoxValue(state.getFilterCustomObjectMaxResults());
        s.setAdditionalText(wsRange.toString(locale, "50", "5000")); //$NON-NLS-1$
        s.setInputFieldName("filterCustomObjectMaxResults");
        s.setDefaultColumnText(defaultSitePrefs.getFilterCustomObjectMaxResults());
        s.render(w);

        // Author information
        s.renderSubHeader(w, wsAuthor, wsDefaultSettings);

        // Add as major version
        String majorVer = LabelConfiguration
                .getConfiguredLabelResource("MajorVersion", locale);
        // Built on each render with the configured MajorVersion label filling {0}, so both rows
        // follow that label; with a label of Major the texts read Add as Major and Check in as
        // Major.
        WcmString wsAddAsMajorVersion = new WcmString(
                locale,
                "server.PrefSiteGeneralInfoPage.addAsMajorVersion",
                "Add as {0}", majorVer); //$NON-NLS-1$
        WcmString wsCheckinAsMajorVersion = new WcmString(
                locale,
                "server.PrefSiteGeneralInfoPage.checkinAsMajorVersion",
                "Check in as {0}", majorVer); //$NON-NLS-1$
        s.renderBooleanSetting(w, wsAddAsMajorVersion, "addAsMajorVersion", state
                .getAddAsMajorVersion(), defaultSitePrefs.getAddAsMajorVersion());
        
        s.renderBooleanSetting(w, wsCheckinAsMajorVersion, "checkinAsMajorVersion", state
                .getCheckinAsMajorVersion(), defaultSitePrefs.getCheckinAsMajorVersion());

        // Require folder selection
        s.renderBooleanSetting(w, wsRequireFolderSelection, "requireFolderSelection", state
                .getRequireFolderSelection(), defaultSitePrefs.getRequireFolderSelection());

        // Display the security page for all clients
        s.setDescriptionColumnText(wsSecurityPageVisibility);
        s.addListBoxItem(wsShow, true);
        s.addListBoxItem(wsHide, false);
        s.setSelectedListBoxItem(state.getShowSecurityPage());
        s.setInputFieldName("showSecurityPage"); //$NON-NLS-1$
        // The boolean default picks the text: true shows Show, false shows Hide.
        WcmString defaultShowSecurity = defaultSitePrefs.getShowSecurityPage() ? wsShow : wsHide;
        s.setDefaultColumnText(defaultShowSecurity);
        s.render(w);
        
        // File Tracking
        s.renderSubHeader(w, wsFileTracking, wsDefaultSettings);

        // Enable file tracking
        s.setDescriptionColumnText(wsEnableFileTracking);
        s.setInputFieldName("enableFileTracking");
        
        // Don't allow file tracking when single sign-on is configured
        if (controller.isSSOFilterConfigured())
        {
            // With single sign-on configured only No is offered and selected, so the form can post
            // only false and panelSave stores file tracking as off whatever state held before.
            s.addListBoxItem(wsNo, "false");
            s.setSelectedListBoxItem(false);
            s.setAdditionalText(wsNoFileTrackWithSSO.toString(locale));   
        }
        else
        {
            s.addListBoxItem(wsYes, "true");
            s.addListBoxItem(wsNo, "false");
            // Without single sign-on both choices are offered and the stored flag is selected.
            s.setSelectedListBoxItem(state.getEnableFileTracking());
        }
        // The default text still follows defaultSitePrefs in both cases.
        s.setDefaultColumnText((defaultSitePrefs.getEnableFileTracking()) ? wsYes : wsNo);
        s.render(w);

        // Default file tracking directory
        String defaultDir;
        s.setDescriptionColumnText(wsDefDocDir);
        // The posted values HOMEPATH, MYDOCS and EXACTPATH are stored as given by panelSave.
        s.addListBoxItem(wsHomePath, "HOMEPATH");
        s.addListBoxItem(wsMyDocs, "MYDOCS");
        s.addListBoxItem(wsExactPath, "EXACTPATH");
        s.setSelectedListBoxItem(state.getDefaultDocumentDirectory());
        s.setInputFieldName("defaultDocDir");
        defaultDir = defaultSitePrefs.getDefaultDocumentDirectory();
        String defaultDocDirectory = wsMyDocs.toString(locale);
        // defaultDir must not be null. The match ignores case, so homepath also shows Home path;
        // any other value than HOMEPATH or EXACTPATH, MYDOCS included, shows My Documents.
        if (defaultDir.compareToIgnoreCase("HOMEPATH") == 0)
            defaultDocDirectory = wsHomePath.toString(locale);
        else if (defaultDir.compareToIgnoreCase("EXACTPATH") == 0)
            defaultDocDirectory = wsExactPath.toString(locale);
        s.setDefaultColumnText(defaultDocDirectory);
        s.render(w);

        // Qualified path appended to the document directory
        String appendedPath = state.getAppendedPath();
        // A null appended path is shown as an empty box; once posted, panelSave stores the empty
        // string rather than null.
        if (appendedPath == null)
            appendedPath = ""; //$NON-NLS-1$
        s.setDescriptionColumnText(wsQualifiedPath);
        s.setTextBoxValue(appendedPath);
        s.setInputFieldName("appendedPath");
        s.render(w);

        // delete local copy
        s.setDescriptionColumnText(wsDeleteLocal);
        s.addListBoxItem(wsYes, "true");
        s.addListBoxItem(wsNo, "false");
        s.setSelectedListBoxItem(state.getDeleteLocalCopy());
        s.setInputFieldName("deleteLocalCopy");
        
        // The default text covers both controls of this row and reads No, Editable with the
        // fallback texts.
        StringBuffer deleteLocalCopyDefaultText = new StringBuffer(wsNo.toString(locale)).append(", ").append(wsEditable.toString(locale));
        s.setDefaultColumnText(deleteLocalCopyDefaultText.toString());
        // add read-only control html for the tracked file
        StringBuffer readOnlyControlHtml = new StringBuffer();
        readOnlyControlHtml.append("&nbsp;&nbsp;"); //$NON-NLS-1$
        // This second select is written directly as HTML after the row's own list; its name
        // deleteLocalCopyReadOnly is the field panelSave reads, and its values true and false suit
        // getRequestParameterBoolean.
        readOnlyControlHtml.append("<select size='1' class='wcmFormMenu' name='deleteLocalCopyReadOnly'>\n"); //$NON-NLS-1$
        boolean isDeleteLocalCopyReadOnly = state.getDeleteLocalCopyReadOnly();
        // Exactly one of the two options is marked selected, chosen by the stored read-only flag.
        readOnlyControlHtml.append("<option value='true'").append(isDeleteLocalCopyReadOnly ? " selected>" : ">").append(wsReadOnly.toString(locale)).append("</option>\n");
        readOnlyControlHtml.append("<option value='false'").append(!isDeleteLocalCopyReadOnly ? " selected>" : ">").append(wsEditable.toString(locale)).append("</option>\n");
        readOnlyControlHtml.append("</select>\n"); //$NON-NLS-1$
        s.setAdditionalHtml(readOnlyControlHtml.toString()); 
        s.render(w);
        // Reset after the render so the select is not passed to later rows.
        s.setAdditionalHtml(null); 
        
        // task settings
        s.renderSubHeader(w, wsTasks, wsDefaultSettings);

        // display the connection point
        s.setDescriptionColumnText(wsConnectionPoint);
        // The empty first entry lets the connection point be left unset; when cpNames is null only
        // this entry appears.
        s.addListBoxItem("", "");
        if (cpNames != null)
        {
            int len = cpNames.length;
            for (int cpIndex = 0; cpIndex < len; cpIndex++)
            {
                s.addListBoxItem(cpNames[cpIndex], cpNames[cpIndex]);
            }
        }
        s.setSelectedListBoxItem(state.getConnectionPoint());
        s.setDefaultColumnText(defaultSitePrefs.getConnectionPoint());
        // Posts under routerHost, the name panelSave reads for the connection point.
        s.setInputFieldName("routerHost"); //$NON-NLS-1$
        s.render(w);

        // step milestone level
        s.setDescriptionColumnText(wsStepMilestoneLevel);
        s.setTextBoxValue(state.getStepMilestoneLevel());
        // 1 to 99, matching the stepMilestoneLevel check in panelSave.
        s.setAdditionalText(wsRange.toString(locale, "1", "99"));
        s.setDefaultColumnText(defaultSitePrefs.getStepMilestoneLevel());
        s.setInputFieldName("stepMilestoneLevel"); //$NON-NLS-1$
        s.render(w);
        
        // tasks filter settings
        s.renderSubHeader(w, wsTasksFilter);

        // Always show tasks filtering
        s.renderBooleanSetting(w, wsShowTasksFilter, "showTasksFilter", state.getShowTasksFilter(),
                defaultSitePrefs.getShowTasksFilter());
        
        // Maximum tasks number before filtering
        s.setDescriptionColumnText(wsTasksFilterThreshold);
        s.setTextBoxValue(state.getTasksFilterThreshold());
        s.setAdditionalText(wsRange.toString(locale, "50", "5000"));
        // The field name taskFilterThreshold differs from the setter name; panelSave reads this
        // same name with limits 50 to 5000.
        s.setInputFieldName("taskFilterThreshold"); //$NON-NLS-1$
        s.setDefaultColumnText(defaultSitePrefs.getTasksFilterThreshold());          
        s.render(w);
        
        // active workflow settings
        s.renderSubHeader(w, wsActiveWorkflows, wsDefaultSettings);

        // show step name column?
        s.setDescriptionColumnText(wsShowStepName);
        // Posts the strings true and false; the default text is a fixed Yes.
        s.addListBoxItem(wsYes, "true");
        s.addListBoxItem(wsNo, "false");
        s.setSelectedListBoxItem(state.getShowStepName());
        s.setInputFieldName("showStepName");
        s.setDefaultColumnText(wsYes);
        s.render(w);

        // Maximum active workflow rows to return
        s.setDescriptionColumnText(wsActiveWorkflowMaxResults);
        s.setTextBoxValue(state.getActiveWorkflowMaxResults());
        // 50 to 1000, the same limits panelSave applies to activeWorkflowMaxResults.
        s.setAdditionalText(wsRange.toString(locale, "50", "1000"));
        s.setInputFieldName("activeWorkflowMaxResults"); //$NON-NLS-1$
        s.setDefaultColumnText(defaultSitePrefs.getActiveWorkflowMaxResults());

        s.render(w);

        // mail server information
        s.renderSubHeader(w, wsMail, wsDefaultSettings);

        // mail host
        s.setDescriptionColumnText(wsMailHost);
        // A null host is shown as an empty box, and panelSave turns an empty posted host back into
        // null, so an unset host stays null across a save.
        s.setTextBoxValue((state.getMailHost() == null) ? "" : state.getMailHost());
        s.setDefaultColumnText(defaultSitePrefs.getMailHost());
        s.setInputFieldName("mailHost");
        s.render(w);

        // mail user
        s.setDescriptionColumnText(wsMailUser);
        // Same null and empty-string round trip as the mail host.
        s.setTextBoxValue((state.getMailUser() == null) ? "" : state.getMailUser());
        s.setDefaultColumnText(defaultSitePrefs.getMailUser());
        s.setInputFieldName("mailUser"); //$NON-NLS-1$
        s.render(w);

        // mail password
        WcmPreferenceSetting.renderPassword(getController(), w, wsMailPass, this, state
                .getMailPassword(), newPassword);

        // mail zip files
        s.renderBooleanSetting(w, wsMailZipFiles, "mailZipFiles", state.getMailZipFiles(),
                defaultSitePrefs.getMailZipFiles());
        
        // simulator engine host
        s.renderSubHeader(w, wsSimulatorEngine);
        s.setDescriptionColumnText(wsHostPortName);
        // The simulator engine host is shown as stored, and panelSave stores the posted text as it
        // is.
        s.setTextBoxValue((state.getSimulatorEngineHost()));
        s.setDefaultColumnText(defaultSitePrefs.getSimulatorEngineHost());
        s.setInputFieldName("simulatorEngineHost"); //$NON-NLS-1$
        s.render(w);

        // default records management settings
        s.renderSubHeader(w, wsRecordsManagement);
        // The records management row is written by hand as a three-cell table row: a link, the
        // current file plan and an empty defaults cell.
        w.write("<tr>"); //$NON-NLS-1$
        w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>"); //$NON-NLS-1$
        w.write("<a class='wcmListViewActionLink' href=\""); //$NON-NLS-1$
        // The link submits this form with the DefaultFilePlan event, the name matching
        // onDefaultFilePlan.
        w.write(getFormSubmitUrl(getFormName(), "DefaultFilePlan", null)); //$NON-NLS-1$
        w.write("\">"); //$NON-NLS-1$
        // The configured FilePlan label fills {0}, so the link reads Default followed by that
        // label.
        w.write(wsDefaultFilePlan.toString(locale, filePlanLabel.getResource(locale)));
        w.write("</a>"); //$NON-NLS-1$
        w.write("</td>"); //$NON-NLS-1$
        w.write("<td class='wcmPrefsRow wcmFormText' align='bottom' width='50%'>"); //$NON-NLS-1$
        
        // An unset file plan, meaning a null or empty name, shows None and no reset link.
        if ((state.getDefaultFilePlanName() == null) || (state.getDefaultFilePlanName().length() == 0)) {
            w.write(wsNone.toString(locale));
        } else {
            // Both names are stored text written straight into the page, so they pass through
            // escapeHtml; the result reads store:plan.
            w.write(escapeHtml(state.getDefaultFilePlanObjectStoreName() + ":" + state.getDefaultFilePlanName()));
            w.write("  (");
            w.write("<a class='wcmListViewActionLink' href=\""); //$NON-NLS-1$
            // The reset link submits the ResetDefaultFilePlan event, matching
            // onResetDefaultFilePlan, which clears all three file plan fields.
            w.write(getFormSubmitUrl(getFormName(), "ResetDefaultFilePlan", null)); //$NON-NLS-1$
            w.write("\">"); //$NON-NLS-1$
            w.write(wsResetDefaultFilePlan.toString(locale, filePlanLabel.getResource(locale)));
            w.write("</a>"); //$NON-NLS-1$
            w.write(")");
        }
        w.write("</td>"); //$NON-NLS-1$
        w.write("<td width='25%' class='wcmPrefsRow wcmPrefsDefaults'>&nbsp;</td>"); //$NON-NLS-1$
        w.write("</tr>"); //$NON-NLS-1$
        
        // Spacer
        w.write("<tr>"); //$NON-NLS-1$
        w.write("<td colspan='3'>"); //$NON-NLS-1$
        w.write("<img alt='' src='images/web/common/Spacer.gif' width='1' height='5'>"); //$NON-NLS-1$
        w.write("</td>"); //$NON-NLS-1$
        w.write("</tr>"); //$NON-NLS-1$
        
        // report application server path
        s.setDescriptionColumnText(wsReportServerPath);
        s.setTextBoxValue((state.getReportServerPath() == null) ? "" : state.getReportServerPath());
        // The hint is plain extra text; panelSave stores the posted path without checking it.
        s.setAdditionalText(wsReportServerPathMsg.toString(locale));
        s.setInputFieldName("reportServerPath");
        s.render(w);
        
        // CE Annotation Default setting
        s.renderSubHeader(w, wsCEAnnotationSecuritySettings, wsDefaultSettings);
        s.setDescriptionColumnText(wsDefaultAnnotSecurity);
        // true inherits security from the document and false uses the annotation class; the
        // default text is fixed to the document option.
        s.addListBoxItem(wsAnnotUseDocumentSecurity, "true");
        s.addListBoxItem(wsAnnotUseAnnotClassSecurity, "false");
        s.setSelectedListBoxItem(state.getAnnotUseSecurity());
        s.setInputFieldName("annotUseSecurity"); //$NON-NLS-1$
        s.setDefaultColumnText(wsAnnotUseDocumentSecurity);
        s.render(w);
        
        s.renderEndTable(w);

        // Closes the form opened by getEventFormTag at the start of render.
        w.write("</form>\n");
    }

    // -- escape text for output as HTML element content
    private static String escapeHtml(String text)
    {
        // Replaces the five characters that are special in HTML with entity references and copies
        // every other character as it is; for example O'Neil & <Co> becomes O&#39;Neil &amp;
        // &lt;Co&gt;. A null text throws NullPointerException on length(). The buffer starts at
        // the input length and grows as entities lengthen the output.
        StringBuffer escaped = new StringBuffer(text.length());
        for (int index = 0; index < text.length(); index++)
        {
            char c = text.charAt(index);
            switch (c)
            {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // -- remove a role from the role list identified by the "page" parameter
    public void onRemoveRole(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Saves the posted form fields into state first, so the other edits on the page are not
        // lost by this event.
        panelSave(request, response);

        // The role ID is removed, and when AccessRoles knows the role and its type is non-empty,
        // that type string is removed as well; for example ID r1 with type group removes both r1
        // and group.
        String roleId = request.getParameter("id");
        Set toRemove = new HashSet();
        toRemove.add(roleId);
        AccessRoles roles = AccessRoles.getInstance(getDataStore());
        AccessRoles.Role currentRole = roles.getRole(roleId);
        if (currentRole != null)
        {
            String type = currentRole.getType();
            if (type != null && type.length() != 0)
            {
                toRemove.add(type);
            }
        }

        // The page parameter names the role list and must be present, since equals is called on
        // it; an unknown name removes nothing. The names are those render passes to
        // renderSelectRoles.
        String pageId = request.getParameter("page");
        if (pageId.equals("rmrecordtemplateroles"))
        {
            // removeAll skips entries not in the set, so removing a role that is not listed
            // changes nothing.
            state.getRMAuthorRecordTemplateAccess().removeAll(toRemove);
        }
        else if (pageId.equals("multiselectroles"))
        {
            state.getMultiSelectRoles().removeAll(toRemove);
        }
        else if (pageId.equals("defineFolderInheritanceRoles"))
        {
            state.getDefineFolderInheritanceRoles().removeAll(toRemove);
        }
        else if (pageId.equals("multiDownloadAccessRoles"))
        {
            state.getMultiDownloadAccessRoles().removeAll(toRemove);
        }
        else if (pageId.equals("multiSaveAccessRoles"))
        {
            state.getMultiSaveAccessRoles().removeAll(toRemove);
        }
    }

    // -- add roles to the role list identified by the "op" parameter
    public void onAddRole(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Saves the posted fields first, as onRemoveRole does.
        panelSave(request, response);

        // Several id values can be posted at once; with none, the method only saves the form.
        String[] roleIds = request.getParameterValues("id");
        if (roleIds != null)
        {
            // The list name comes from op here, not from page as in onRemoveRole, and op must be
            // present whenever ids are posted.
            String pageId = request.getParameter("op");
            if (pageId.equals("rmrecordtemplateroles"))
            {
                // Add role to set (set handles dup)
                Set rmRecordTemplateAccessRoles = state.getRMAuthorRecordTemplateAccess();
                // Adding an ID that is already in the set leaves the set unchanged.
                for (int i = 0; i < roleIds.length; i++)
                    rmRecordTemplateAccessRoles.add(roleIds[i]);
            }
            else if (pageId.equals("multiselectroles"))
            {
                // Add role to set (set handles dup)
                Set multiSelectRoles = state.getMultiSelectRoles();
                for (int i = 0; i < roleIds.length; i++)
                    multiSelectRoles.add(roleIds[i]);
            }
            else if (pageId.equals("defineFolderInheritanceRoles"))
            {
                // Add role to set (set handles dup)
                Set defineFolderInheritanceRoles = state.getDefineFolderInheritanceRoles();
                for (int i = 0; i < roleIds.length; i++)
                    defineFolderInheritanceRoles.add(roleIds[i]);
            }
            else if (pageId.equals("multiDownloadAccessRoles"))
            {
                // Add role to set (set handles dup)
                Set multiDownloadAccessRoles = state.getMultiDownloadAccessRoles();
                for (int i = 0; i < roleIds.length; i++)
                    multiDownloadAccessRoles.add(roleIds[i]);
            }
            else if (pageId.equals("multiSaveAccessRoles"))
            {
                // Add role to set (set handles dup)
                Set multiSaveAccessRoles = state.getMultiSaveAccessRoles();
                for (int i = 0; i < roleIds.length; i++)
                    multiSaveAccessRoles.add(roleIds[i]);
            }
        }
    }

    /**
     * Saves the posted fields, then opens the operations/SetPassword.jsp popup, named set_password
     * with the sizes 300 and 350, with a returnUrl parameter that holds this module's SetPassword
     * event URL, the name matching onSetPassword. The event URL is encoded as a parameter so it
     * stays intact inside the popup URL.
     */
    public void onSetPasswordPopup(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // save the current page state, we are going to display a popup window.
        panelSave(request, response);

        String selectUrl = getEventUrl("SetPassword");
        WcmURLBuilder url = new WcmURLBuilder(WcmStringEditor.catPathParts(getBasePath(),
                "/operations/SetPassword.jsp", "/")); //$NON-NLS-1$
        url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(selectUrl)); //$NON-NLS-1$
        String windowURL = url.toString();

        WcmController controller = getController();
        controller.openPopup(windowURL, "set_password", 300, 350);
    }

    // -- handle event passed back from the set password popup
    public void onSetPassword(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Stores the password posted back from the popup directly in state; panelSave never reads
        // a password field, so a later form post does not overwrite it.
        state.setMailPassword(request.getParameter("password")); //$NON-NLS-1$
        // Marks the password as newly entered for renderPassword until panelFinish clears the
        // flag.
        newPassword = true;
    }

    // -- return this module's form name
    public String getFormName()
    {
        // Used by render for the time zone hidden fields and the file plan submit URLs.
        return "generalPrefsForm";
    }

    // -- save this module's state from the form
    public void panelSave(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // save this module's state from the form
        state.setListViewMode(getRequestParameterInt(request, "listViewMode")); //$NON-NLS-1$
        // Fields are read in a fixed order and each is written to state at once, so a WcmException
        // from a missing or out-of-range value stops the method with the fields before it already
        // updated. List fields use the two-argument int reader, which only checks for a number;
        // text fields use the range checks.
        state.setAnnotUseSecurity(getRequestParameterBoolean(request, "annotUseSecurity")); //$NON-NLS-1$
        state.setShowStepName(getRequestParameterBoolean(request, "showStepName"));
        // Range-checked reads take the label and limits that render shows; for example a posted 20
        // here fails the 50 to 1000 check and the error names the active workflow row.
        state.setActiveWorkflowMaxResults(getRequestParameterInt(request, "activeWorkflowMaxResults",
                wsActiveWorkflowMaxResults, 50, 1000));
        state.setHomePage(getRequestParameter(request, "startPage")); //$NON-NLS-1$
        state.setConfirmView(getRequestParameterInt(request, "displayConfirmation"));
        state.setExpandSystemProperties(getRequestParameterInt(request, "expandSystemProperties"));
        state.setDateFormat(getRequestParameterInt(request, "dateFormat"));
        state.setTimeFormat(getRequestParameterInt(request, "timeFormat"));
        // Stores the posted string as it is, including the values useClientTimeZone and
        // useServerTimeZone.
        state.setTimeZoneID(getRequestParameter(request, "timeZoneID"));
        state.setMagazinePageSize(getRequestParameterInt(request, "magazinePageSize",
                wsMagazinePageSize, 5, 500));
        state.setDetailedPageSize(getRequestParameterInt(request, "detailedPageSize",
                wsDetailedPageSize, 10, 500));
        state.setFilterDocumentMaxResults(getRequestParameterInt(request,
                "filterDocumentMaxResults", wsListviewDocMaxResults, 50, 5000));
        state.setFilterFolderMaxResults(getRequestParameterInt(request, "filterFolderMaxResults",
                wsListviewFolderMaxResults, 50, 5000));
        state.setFilterCustomObjectMaxResults(getRequestParameterInt(request,
                "filterCustomObjectMaxResults", wsListviewObjMaxResults, 50, 5000));
        state.setAbsoluteMaxResults(getRequestParameterInt(request, "absoluteMaxResults",
                wsAbsoluteMaxResults, 50, 5000));
        state.setNavigationRowSize(getRequestParameterInt(request, "navigationRowSize",
                wsNavigationRowSize, 1, 25));
        
        // The bootstrap upper bound is parsed outside the int reader, so a non-numeric configured
        // value throws NumberFormatException rather than a WcmException.
        String cvlDisplayRangeMax = WcmConfiguration.getBootstrapPrefs().getCvlDisplayRangeMax();
        state.setChoiceListSize(getRequestParameterInt(request, "choiceListSize",
                wsChoiceListSize, 10, Integer.parseInt(cvlDisplayRangeMax)));
        // Boolean fields never fail: a missing parameter or any text other than true stores false.
        state.setShowTime(getRequestParameterBoolean(request, "showTime"));
        state.setAddAsMajorVersion(getRequestParameterBoolean(request, "addAsMajorVersion"));
        state.setCheckinAsMajorVersion(getRequestParameterBoolean(request, "checkinAsMajorVersion"));
        state.setRequireFolderSelection(getRequestParameterBoolean(request, "requireFolderSelection"));
        state.setEnableFileTracking(getRequestParameterBoolean(request, "enableFileTracking"));
        state.setDefaultDocumentDirectory(getRequestParameter(request, "defaultDocDir"));
        state.setAppendedPath(getRequestParameter(request, "appendedPath"));
        state.setDeleteLocalCopy(getRequestParameterBoolean(request, "deleteLocalCopy"));
        // Read from the hand-built select in render.
        state.setDeleteLocalCopyReadOnly(getRequestParameterBoolean(request, "deleteLocalCopyReadOnly"));
        state.setShowSecurityPage(getRequestParameterBoolean(request, "showSecurityPage"));
        // saving footer link
        state.setShowFooterLinks(getRequestParameterBoolean(request, "showFooterLinks")); //$NON-NLS-1$
        state.setShowTabBar(getRequestParameterBoolean(request, "showTabBar")); //$NON-NLS-1$
        state.setShowCustomObjects(getRequestParameterBoolean(request, "showCustomObjects"));
        state.setShowLinkObjects(getRequestParameterBoolean(request, "showLinkObjects"));
        state.setShowBrowseTreeview(getRequestParameterBoolean(request, "showBrowseTreeview"));
        state.setUseFolderCaching(getRequestParameterBoolean(request, "useFolderCaching"));
        state.setDefineFolderInheritance(getRequestParameterBoolean(request,
                "defineFolderInheritance"));
        state.setShowFolderFilterAlways(getRequestParameterBoolean(request,
                "showFolderFilterAlways"));
        state.setUsePathBasedURLs(getRequestParameterBoolean(request, "usePathBasedURLs"));
        // Both product flags go through saveProductInstalledSetting, which can refuse the first
        // one; the Eforms flag is read directly.
        saveProductInstalledSetting(request, "IsWebContentManagementInstalled");
        saveProductInstalledSetting(request, "IsRecordsManagementInstalled");
        state.setIsEformsInstalled(getRequestParameterBoolean(request, "IsEformsInstalled"));
        state.setKeepAliveInterval(getRequestParameterInt(request, "keepAliveInterval",
                wsKeepAliveIntervalMinutes, 1, 60));
        state.setDefaultObjectStoreName(getRequestParameter(request, "defaultObjectStoreName"));
        state.setKeepFolderCacheInterval(getRequestParameterInt(request, "keepFolderCacheInterval",
                wsKeepFolderCacheInterval, 1, 60));
        // The connection point is posted under routerHost.
        state.setConnectionPoint(getRequestParameter(request, "routerHost"));
        String host = getRequestParameter(request, "mailHost");
        // An empty host or user becomes null; a missing one is null already.
        if ((host != null) && (host.length() == 0))
            host = null;
        String user = getRequestParameter(request, "mailUser");
        if ((user != null) && (user.length() == 0))
            user = null;
        state.setMailHost(host);
        state.setMailUser(user);
        
        state.setSimulatorEngineHost(getRequestParameter(request, "simulatorEngineHost"));
        
        state.setMailZipFiles(getRequestParameterBoolean(request, "mailZipFiles"));
        state.setStepMilestoneLevel(getRequestParameterInt(request, "stepMilestoneLevel",
                wsStepMilestoneLevel, 1, 99));
        state.setGranteeMaximumFilterSize(getRequestParameterInt(request, //$NON-NLS-1$
                "granteeMaximumFilterSize", wsGranteeMaximumFilterSize, 50, 1000)); //$NON-NLS-1$
        state.setReportServerPath(getRequestParameter(request, "reportServerPath"));
        state.setShowTasksFilter(getRequestParameterBoolean(request, "showTasksFilter"));
        // The field is taskFilterThreshold, as render writes it.
        state.setTasksFilterThreshold(getRequestParameterInt(request, //$NON-NLS-1$
				"taskFilterThreshold", wsTasksFilterThreshold, 50, 5000));
        // Both search modes use the int reader without a range check, so any posted integer is
        // stored.
        state.setDefaultSearchMode(getRequestParameterInt(request, "defaultSearchMode")); //$NON-NLS-1$
        state.setSelectionTreeMode(getRequestParameterInt(request, "selectionTreeMode")); //$NON-NLS-1$
        state.setMultiSelectDownloadZip(getRequestParameterBoolean(request, "multiSelectUseZip"));
        state.setMultiContentDownloadZip(getRequestParameterBoolean(request, "multiContentUseZip"));
    }

    /**
     * Reads the boolean for key and stores it in the matching installed flag. For
     * IsWebContentManagementInstalled, turning the flag on while state has no WCM base URL is
     * refused with a WcmException and the flag is left unchanged; a key other than the two handled
     * is read and then ignored.
     */
    private void saveProductInstalledSetting(HttpServletRequest request, String key) throws Exception
    {
        boolean value = getRequestParameterBoolean(request, key);
        if (key.equals("IsWebContentManagementInstalled"))
        {
            // Only true is checked, so setting the flag to false succeeds even without a base URL.
            if (value && (state.getWCMBaseURL() == null))
            {
                throw new WcmException(
                        locale,
                        "server.PrefSiteGeneralInfoPage.wcmConfigurationError",
                        "Unable to set Site Publisher Management Installed.  The configuration is incomplete.  Please verify valid value for the WCMBaseURL in the site preferences XML document.");
            }
            state.setIsWebContentManagementInstalled(value);
        }
        else if (key.equals("IsRecordsManagementInstalled"))
        {
            state.setIsRecordsManagementInstalled(value);
        }
    }
    
    /**
     * Copies each preference from source to target one setter at a time; it serves sitePrefs to
     * state and original, state to sitePrefs, and defaults to state. A preference left out here is
     * not carried by loading, restoring or saving. The five role lists are copied into new
     * HashSets so source and target never share a set.
     */
    private static void copySettings(WcmSitePrefs source, WcmSitePrefs target)
    {
        target.setListViewMode(source.getListViewMode());
        target.setHomePage(source.getHomePage());
        target.setConfirmView(source.getConfirmView());
        target.setExpandSystemProperties(source.getExpandSystemProperties());
        target.setDateFormat(source.getDateFormat());
        target.setTimeFormat(source.getTimeFormat());
        target.setTimeZoneID(source.getTimeZoneID());
        target.setMagazinePageSize(source.getMagazinePageSize());
        target.setDetailedPageSize(source.getDetailedPageSize());
        target.setNavigationRowSize(source.getNavigationRowSize());
        target.setFilterDocumentMaxResults(source.getFilterDocumentMaxResults());
        target.setFilterFolderMaxResults(source.getFilterFolderMaxResults());
        target.setFilterCustomObjectMaxResults(source.getFilterCustomObjectMaxResults());
        target.setAbsoluteMaxResults(source.getAbsoluteMaxResults());
        target.setChoiceListSize(source.getChoiceListSize());
        target.setAddAsMajorVersion(source.getAddAsMajorVersion());
        target.setAnnotUseSecurity(source.getAnnotUseSecurity());
        target.setShowStepName(source.getShowStepName());
        target.setActiveWorkflowMaxResults(source.getActiveWorkflowMaxResults());
        target.setCheckinAsMajorVersion(source.getCheckinAsMajorVersion());
        target.setRequireFolderSelection(source.getRequireFolderSelection());
        target.setEnableFileTracking(source.getEnableFileTracking());
        target.setDefaultDocumentDirectory(source.getDefaultDocumentDirectory());
        target.setAppendedPath(source.getAppendedPath());
        target.setDeleteLocalCopy(source.getDeleteLocalCopy());
        target.setDeleteLocalCopyReadOnly(source.getDeleteLocalCopyReadOnly());
        target.setShowSecurityPage(source.getShowSecurityPage());
        target.setShowFooterLinks(source.getShowFooterLinks());
        target.setShowTabBar(source.getShowTabBar());
        target.setShowCustomObjects(source.getShowCustomObjects());
        target.setShowLinkObjects(source.getShowLinkObjects());
        target.setShowBrowseTreeview(source.getShowBrowseTreeview());
        target.setDefineFolderInheritance(source.getDefineFolderInheritance());
        target.setShowFolderFilterAlways(source.getShowFolderFilterAlways());
        target.setIsWebContentManagementInstalled(source.getIsWebContentManagementInstalled());
        target.setWCMBaseURL(source.getWCMBaseURL());
        target.setWCMEJBServer(source.getWCMEJBServer());
        target.setWCMInitialContextFactory(source.getWCMInitialContextFactory());
        target
                .setIsRecordsManagementInstalled(source.getIsRecordsManagementInstalled());
        target.setRMbaseURL(source.getRMbaseURL());
        target.setDefaultFilePlanName(source.getDefaultFilePlanName());
        // A null report server path is copied as an empty string, so after any copy the target
        // holds no null here.
        String reportServerPath = source.getReportServerPath();
        if (reportServerPath == null)
            reportServerPath = "";
        target.setReportServerPath(reportServerPath);
        target.setDefaultFilePlanId(source.getDefaultFilePlanId());
        target.setDefaultFilePlanObjectStoreName(source.getDefaultFilePlanObjectStoreName());
        target.setIsEformsInstalled(source.getIsEformsInstalled());
        target.setUsePathBasedURLs(source.getUsePathBasedURLs());
        target.setKeepAliveInterval(source.getKeepAliveInterval());
        target.setDefaultObjectStoreName(source.getDefaultObjectStoreName());
        target.setKeepFolderCacheInterval(source.getKeepFolderCacheInterval());
        target.setUseFolderCaching(source.getUseFolderCaching());
        target.setConnectionPoint(source.getConnectionPoint());
        target.setMailHost(source.getMailHost());
        target.setMailUser(source.getMailUser());
        target.setMailPassword(source.getMailPassword());
        target.setMailZipFiles(source.getMailZipFiles());    
        target.setSimulatorEngineHost(source.getSimulatorEngineHost());
        target.setStepMilestoneLevel(source.getStepMilestoneLevel());
        target.setGranteeMaximumFilterSize(source.getGranteeMaximumFilterSize());
        target.setTimeZoneID(source.getTimeZoneID());
        target.setShowTime(source.getShowTime());
        
        // A new HashSet per role list means later add or remove calls on target leave source
        // unchanged; the source getters must not return null.
        Set rmRecordTemplateAccessRoles = new HashSet(source
                .getRMAuthorRecordTemplateAccess());
        target.setRMAuthorRecordTemplateAccess(rmRecordTemplateAccessRoles);

        Set multiSelectRoles = new HashSet(source.getMultiSelectRoles());
        target.setMultiSelectRoles(multiSelectRoles);

        Set multiDownloadAccessRoles = new HashSet(source.getMultiDownloadAccessRoles());
        target.setMultiDownloadAccessRoles(multiDownloadAccessRoles);

        Set multiSaveAccessRoles = new HashSet(source.getMultiSaveAccessRoles());
        target.setMultiSaveAccessRoles(multiSaveAccessRoles);

        Set defineFolderInheritanceRoles = new HashSet(source.getDefineFolderInheritanceRoles());
        target.setDefineFolderInheritanceRoles(defineFolderInheritanceRoles);
        target.setShowTasksFilter(source.getShowTasksFilter());
        target.setTasksFilterThreshold(source.getTasksFilterThreshold());
        target.setDefaultSearchMode(source.getDefaultSearchMode());
        target.setSelectionTreeMode(source.getSelectionTreeMode());
        target.setMultiSelectDownloadZip(source.getMultiSelectDownloadZip());
        target.setMultiContentDownloadZip(source.getMultiContentDownloadZip());
    }

    /**
     * True when state no longer equals the baseline by WcmSitePrefs.equals; edits, role changes
     * and restored defaults count once they make state differ from what was last loaded or saved.
     */
    public boolean isModified()
    {
        return !state.equals(original);
    }
    
    // -- save this module's state to the site preferences and save
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // reset the new password flag
        newPassword = false;

        // copy this module's state into the site preferences
        copySettings(state, sitePrefs);

        // remember the saved state as the original state
        original = (WcmSitePrefs) state.clone();
        // Stored again under ORIGINAL_STATE_KEY so a later initialize reuses this baseline rather
        // than building one from sitePrefs; isModified then compares against the values just
        // saved.
        setModuleProperty(ORIGINAL_STATE_KEY, original);

        // save site preferences
        config.saveSitePreferences();

        // Runs after the save, since the home page choice may have changed; the cast requires the
        // controller to be a WcmWorkplaceController.
        WcmWorkplaceController workplaceController = (WcmWorkplaceController) getController();
        workplaceController.resetHomePageUrl();
    }

    /**
     * Always true for this tab.
     */
    public boolean isApplyButtonRequired() throws Exception
    {
        return true;
    }

    // -- reset user state to the default site preferences
    public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Overwrites every copied field of state with the defaults, role sets and mail password
        // included. Nothing is saved until panelFinish, and original is left alone, so isModified
        // reports true if the defaults differ from the baseline.
        copySettings(defaultSitePrefs, state);
    }

    // -- retrieve a string value from the request by name
    private static String getRequestParameter(HttpServletRequest request, String key)
            throws Exception
    {
        // Returns null when the parameter was not posted and the empty string when it was posted
        // empty; callers treat the two cases differently.
        String value = request.getParameter(key);
        return value;
    }

    // -- retrieve an integer value from the request by name and validate it for a given min and max
    // range
    public static int getRequestParameterInt(HttpServletRequest request, String key,
            WcmString wsSetting, int min, int max) throws Exception
    {
        // Takes the client locale from the request, since this static method has no module locale
        // to use.
        Locale locale = WcmStringResources.getClientLocale(request);
        String sValue = getRequestParameter(request, key);

        // check for this item
        if ((sValue == null) || (sValue.length() == 0))
            throw new WcmException(locale, "server.PrefSiteGeneralInfoPage.missingValue", //$NON-NLS-1$
                    "You must enter a value for {0}", wsSetting);

        // validate the integer
        try
        {
            // Example with min 5 and max 500: 200 returns 200; 0 or 501 throws the out-of-range
            // error; abc throws the invalid-integer error; empty or missing throws the
            // missing-value error. Both bounds are inclusive, and the range WcmException is not a
            // NumberFormatException, so it passes through the catch below unchanged.
            int nValue = Integer.parseInt(sValue);
            if ((nValue > max) || (nValue < min))
                throw new WcmException(locale, "server.PrefSiteGeneralInfoPage.outOfRange",
                        "The value you entered ({0}) for {1} is out of range", sValue, wsSetting
                                .toString(locale));
            return nValue;
        }
        catch (NumberFormatException e)
        {
            throw new WcmException(locale, "server.PrefSiteGeneralInfoPage.invalidInteger",
                    "The value you entered ({0}) for {1} is invalid", sValue, wsSetting
                            .toString(locale));
        }
    }

    // -- retrieve an integer value from the request by name
    private int getRequestParameterInt(HttpServletRequest request, String key) throws Exception
    {
        // Same missing and parse checks without a range; the errors name the raw field key rather
        // than a label and use the module's locale field.
        String sValue = getRequestParameter(request, key);

        // check for this item
        if ((sValue == null) || (sValue.length() == 0))
            throw new WcmException(locale, "server.PrefSiteGeneralInfoPage.missingValue", //$NON-NLS-1$
                    "You must enter a value for {0}", key);

        // validate the integer
        try
        {
            // Integer.parseInt accepts a leading sign, so -1 is returned as it is.
            int nValue = Integer.parseInt(sValue);
            return nValue;
        }
        catch (NumberFormatException e)
        {
            throw new WcmException(locale, "server.PrefSiteGeneralInfoPage.invalidIntegerValue",
                    "Invalid integer value: {0}", sValue);
        }
    }

    // --- retrieve a boolean value from the request by name
    public static boolean getRequestParameterBoolean(HttpServletRequest request, String key)
            throws Exception
    {
        String value = getRequestParameter(request, key);
        // Case-sensitive: only exactly true gives true, so TRUE, yes or a missing parameter give
        // false.
        return ((value != null) && value.equals("true"));
    }

    // -- sets default file plan to a value from the File Plan Dialog
    public void onDefaultFilePlan(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // save this module's state from the form
        panelSave(request, response);

        // check that Records Management is installed and enabled
        if (!state.getIsRecordsManagementInstalled())
        {
            // Thrown after panelSave, so the form edits are already in state when the warning is
            // raised.
            WcmException exp = new WcmException(locale,
                    "server.PrefSiteGeneralInfoPage.RecordsManagementNotInstalled",
                    "This setting has been disabled since Records Management is not installed",
                    getName());
            // The warning status is set on this exception before it is thrown, and no dialog opens while
            // Records Management is off.
            exp.setStatus(WcmException.STATUS_WARNING);
            throw exp;
        }

        // Set up file plan return Url
        WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),getEventUrl("SetFilePlan"))); //$NON-NLS-1$

        // The URLs are nested: refreshUrl targets this module's SetFilePlan event, the name
        // matching onSetFilePlan, and is encoded into returnUrl, which points at
        // WcmCloseWindow.jsp; both carry the controller's window ID.
        WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),getBasePath() + "/WcmCloseWindow.jsp")); //$NON-NLS-1$
        returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString())); //$NON-NLS-1$

        // -- this should give us a popup window in which to set the file plan.
        String url = getBasePath() + "/operations/DefaultFilePlan.jsp?"
                + "windowIdMode" + "=CREATE_POPUP&"
                + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl.toString());

        // returnUrl is encoded once more as a query parameter of the DefaultFilePlan.jsp URL,
        // which also carries windowIdMode=CREATE_POPUP; state does not change here, only later in
        // onSetFilePlan.
        getController().openPopup(url);
    }

    /**
     * Saves the posted fields, then clears the file plan name, ID and object store name together;
     * render then shows None and no reset link.
     */
    public void onResetDefaultFilePlan(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        panelSave(request, response);
        state.setDefaultFilePlanName(null);
        state.setDefaultFilePlanId(null);
        state.setDefaultFilePlanObjectStoreName(null);
    }

    /**
     * Takes the file plan chosen in the popup from the label, id and objectStoreName parameters.
     * Each value replaces the stored one only when present and non-empty, so a missing parameter
     * keeps the previous value. The label and store name are decoded with decodeLabel and the ID
     * is used as posted; panelSave is not called here.
     */
    public void onSetFilePlan(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        String temp = WcmEncodingUtil.decodeLabel(request.getParameter("label")); //$NON-NLS-1$
        if ((temp != null) && (temp.length() > 0))
        {
            state.setDefaultFilePlanName(temp);
        }
        
        temp = request.getParameter("id"); //$NON-NLS-1$
        if ((temp != null) && (temp.length() > 0))
        {
            state.setDefaultFilePlanId(temp);
        }
        
        temp = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName")); //$NON-NLS-1$
        if ((temp != null) && (temp.length() > 0))
        {
            state.setDefaultFilePlanObjectStoreName(temp);
        }
    }
}
