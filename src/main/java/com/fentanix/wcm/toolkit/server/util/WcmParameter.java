/*
 * Defines the query parameter names and fixed parameter values that WCM request URLs use, as
 * string constants. It also converts object types between their lower-case string names and int
 * codes. getObjectTypeInt lower-cases its input and looks it up in a static table filled once when
 * the class loads. getObjectTypeString, and its alias getObjectType, go the other way through a
 * switch over the BaseObject type constants. Both fall back to a neutral result, 0 or the empty
 * string, for input they do not recognise, and a static server-mode flag is shared by every caller
 * of the class.
 */
package com.fentanix.wcm.toolkit.server.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import com.fentanix.wcm.api.BaseObject;

/**
 * Defines constants for the WCM URL query parameters.
 */
public class WcmParameter
{
    // REGION specific parameters
    public static final String ACCESS_LEVEL = "accessLevel";

    public static final String ACCESS_NAME = "accessName";

    public static final String ACCESS_TYPE = "accessType";

    public static final String APPLICATION_ID = "appId";

    public static final String APPLICATION_NAME = "appName";

    public static final String APPINT_MODE = "appintMode";

    public static final String APPLICATION_TYPE = "appType";

    public static final String APPLY_STATE_ID = "applyStateId";
    
    public static final String ATTACHMENT_ID = "attachmentId";
    
    public static final String ATTACHMENT_NAME = "attachmentName";
    
    /**
     * This key and ATTACHMENT_TYPE below spell their wire names out in full,
     * attachmentObjectStoreName and attachmentObjectType, so the short constant names do not match
     * the text that appears in a URL.
     */
    public static final String ATTACHMENT_OSNAME = "attachmentObjectStoreName";
    
    public static final String ATTACHMENT_TYPE = "attachmentObjectType";

    public static final String AUTHORING_STATE_KEY = "authoringStateKey";

    public static final String CAN_DECLARE = "canDeclare";

    public static final String CHECKIN_AS_MAJOR = "checkinAsMajor";

    public static final String CHOICE_ID = "choiceId";

    public static final String CLASS = "class";

    public static final String CLASS_ID = "classId";

    public static final String CLASS_SYMNAME = "classSymName";

    public static final String CLASS_TYPE = "classType";

    public static final String CLASSES_XML_KEY = "classesXMLKey";

    public static final String CLASSIFICATION_IDS = "classificationIds";

    public static final String CLEAR_PROPERTY = "clearProperty";

    public static final String CONFIGURATION_ID = "configId";

    public static final String CONTAINER_TYPE = "containerType"; 

    /**
     * The constant's name differs from the wire name: requests carry the command under the short
     * key op, so any URL built by hand must use op, not command.
     */
    public static final String COMMAND = "op";

    public static final String CONVERT_FOR_WEB = "convertForWeb";

    /**
     * This key and CREATE_POPUP_KEY below are written in upper case, unlike most names here.
     * Servlet request parameter names are matched case-sensitively, so only the exact spelling
     * CREATE_INLINE or CREATE_POPUP is found.
     */
    public static final String CREATE_INLINE_KEY = "CREATE_INLINE";

    public static final String CREATE_POPUP_KEY = "CREATE_POPUP";

    public static final String CD_STATE_KEY = "compoundDocumentStateKey";

    public static final String CUSTOM_OBJECT_TYPE = "customObjectType";

    public static final String DATA_ID = "dataId";

    public static final String DATA_OSNAME = "dataObjectStoreName";

    public static final String DELETE_CONTENT = "deleteContent";

    public static final String DELETE_TEMPLATE = "deleteTemplate";

    public static final String DIALOG = "dialog";

    public static final String DISPLAY_NAME = "displayName";

    public static final String DISPLAY_FORM = "displayForm";

    public static final String DISPLAY_WORKFLOW = "displayWorkflow";
    
    public static final String DISPLAY_COMPOUND_ERROR = "displayCompoundDocumentError";
    
    public static final String DOMAIN = "domain";

    public static final String DOWNLOAD = "download";

    public static final String ELEMENT = "element";

    public static final String ENCODED_SESSION_ID = "encodedSessionId";

    /**
     * WcmRequestMap.putAll removes this key, together with EVENT_TARGET, after every copy. A value
     * under either name therefore never survives into a WcmRequestMap built from a parameter map.
     */
    public static final String EVENT_NAME = "eventName";

    public static final String EVENT_PARAM1 = "eventParam1";

    public static final String EVENT_PARAM2 = "eventParam2";
    
    public static final String EVENT_PARAM3 = "eventParam3";
    
    public static final String EVENT_TARGET = "eventTarget";

    public static final String FIELD_NAME = "fieldName";

    public static final String FILE_NAME = "fileName";

    public static final String FILE_PLAN = "filePlan";

    public static final String FOLDER_NAME = "folderName";

    public static final String FOLDER_ID = "folderId";

    public static final String FORM_URL = "formUrl";

    /**
     * The wire key is the bare word from, not fromId, so it can clash with any other component
     * that also reads a parameter named from.
     */
    public static final String FROM_ID = "from";
    
    public static final String GRANTEE_LIST_KEY = "granteeListKey";
    
    public static final String GRANTEE_NAME = "granteeName";
    
    public static final String GRANTEE_ID = "granteeId";
    
    public static final String GRANTEE_TYPE = "granteeType";

    public static final String GROUP_NAME = "groupName";

    public static final String HEIGHT = "height";
    
    public static final String HIDDEN_TAB = "hiddenTab";

    public static final String HIDE_BUTTONS = "hideButtons";
    
    public static final String HIDE_PATH = "hidePath";

    public static final String HOME_PAGE_MODE = "homePageMode";

    public static final String HTML_CONTENT = "htmlContent";

    public static final String IGNORE_REDIRECT = "ignoreRedirect";

    public static final String IMPERSONATE = "impersonate";
    
    public static final String INHERIT_DEPTH = "inheritDepth";

    public static final String INDENT = "indent";

    public static final String IS_COMPOUND_DOCUMENT = "isCompoundDocument";

    public static final String IS_FILEMANAGEMENT = "isFileManagement";

    public static final String IS_GUEST = "isGuest";

    public static final String LAUNCH_OBJECT_ID = "launchObjectId";

    public static final String LAUNCH_OBJECT_VS_ID = "launchObjectVsId";

    public static final String LAUNCH_OBJECT_LABEL = "launchObjectLabel";
    
    public static final String LAUNCH_OBJECT_OSNAME = "launchObjectStoreName";
    
    public static final String LAUNCH_OBJECT_TYPE = "launchObjectType";

    public static final String LAYOUT_ID = "layoutId";

    public static final String LIBRARY_NAME = "libraryName";

    public static final String LINK_FROM = "linkFrom";

    public static final String LINK_TO = "linkTo";

    public static final String LOCAL_SECTION_ID = "localSectionId";

    public static final String LOCATION = "location";

    public static final String MAJOR_VERSION = "majorVersion";

    public static final String MINOR_VERSION = "minorVersion";

    public static final String MERGE_DATA = "mergeData";
    
    public static final String MIME_TYPE = "mimeType";
    
    public static final String MODE = "mode";
    
    public static final String MULTI_CONTENTS_MODE = "multiContentsMode";
    
    /**
     * SMODE and MODE are separate keys, smode and mode. Reading one never returns a value sent
     * under the other.
     */
    public static final String SMODE = "smode";

    public static final String MODE_SHORTCUTS = "shortcutsMode";
    
    public static final String NAME = "name";

    public static final String OBJECT = "object";

    /**
     * The single and multiple object id parameters differ only by a trailing s. A slip between id
     * and ids reads a different parameter, and returns null instead of failing.
     */
    public static final String OBJECT_ID = "id";

    public static final String OBJECT_IDS = "ids";

    public static final String OBJECT_TYPE = "objectType";
    
    public static final String OBJECT_LABEL = "label";
    
    public static final String OBJECT_STORE_ID = "objectStoreId";

    public static final String OBJECT_STORE_NAME = "objectStoreName";

    public static final String ORIGIN_IP = "originIp";

    public static final String ORIGIN_PORT = "originPort";
    
    public static final String ORIGIN_SCHEME = "originScheme";
    
    /**
     * PAGE_ID goes out as page and PAGE_NUMBER as pageNumber. They are two independent parameters,
     * even though both name a page.
     */
    public static final String PAGE_ID = "page";

    public static final String PAGE_NUMBER = "pageNumber";

    public static final String PARENT_ID = "parentId";

    public static final String PASSWORD = "password";

    public static final String PATH = "path";
    
    public static final String PATH_NAME = "pathName";
    
    public static final String PATH_VALUE = "pathValue";

    public static final String PATH_LABEL_INFO = "pathLabelInfo";

    public static final String PERMISSION_SOURCE = "permissionSource";

    public static final String PERSIST = "persist";

    public static final String POLICY_ID = "policyId";

    public static final String POLICY_OSNAME = "policyObjectStoreName";

    public static final String POSITION = "position";

    public static final String PRESERVE_DIRECT_ACES = "preserveDirectAces";

    public static final String PREFILL = "prefill";
    
    /**
     * Holds the same string as DIALOG, dialog. Both constants therefore read and write one request
     * parameter, and in a map keyed by name, setting one replaces the other.
     */
    public static final String POPUP = "dialog";
    
    public static final String POPUP_WITH_RETURN_URL = "popupWithRetUrl";

    public static final String PROCESSOR_TYPE = "processorType";

    public static final String PROMPT = "prompt";

    public static final String PROPERTY_ID = "propertyId";

    public static final String PROPERTY_NAME = "propertyName";

    public static final String PROPERTY_SYMNAME = "propertySymname";

    public static final String PROPERTY_VALUE = "propertyValue";

    public static final String PROPERTY_MAP = "propertyMap";

    /**
     * Begins with an upper-case P, while PROPERTY_DESCS_XML_KEY and CLASSES_XML_KEY begin in lower
     * case. Because parameter names are case-sensitive, lookups must use this exact spelling.
     */
    public static final String PROPERTIES_XML_KEY = "PropertiesXMLKey";

    public static final String PROPERTY_DESCS_XML_KEY = "propertyDescsXMLKey";

    public static final String QUEUE = "queue";

    public static final String QUEUE_TYPE = "queueType";

    public static final String QUEUE_NAME = "queueName";

    public static final String QUEUE_NAME_LOCALIZED = "queueNameLocalized";
    
    public static final String QUICK_CHECKIN = "quickCheckin";

    public static final String RECORD_CLASS = "recordClass";
    
    public static final String RECORDINFO_ID = "recordInfoId";

    public static final String REDIRECTS = "redirects";
    
    public static final String REFERENCE_OBJECT_ID = "referenceObjectId";
    
    public static final String REFERENCE_OBJECT_NAME = "referenceObjectName";
    
    public static final String REFERENCE_OBJECT_TYPE = "referenceObjectType";
    
    public static final String REFERENCE_VALUE_ID = "referenceValueId";
    
    public static final String REFRESH = "refresh";

    public static final String REFRESH_URL = "refreshUrl";

    public static final String REGION = "region";

    public static final String REQUESTED_WINDOW_ID = "requestedWindowId";

    public static final String RESERVATION_ID = "reservationId";

    public static final String RETURN_URL = "returnUrl";
    
    public static final String RETURN_TARGET = "returnTarget";
    
    public static final String RETURN_EVENT_NAME = "returnEventName";

    /**
     * Holds the same text as OBJ_SEARCH_TEMPLATE, one serving as a parameter name and the other as
     * an object type value. Passing this constant to getObjectTypeInt therefore yields -100 as
     * well.
     */
    public static final String SEARCH_TEMPLATE = "searchtemplate";
    
    public static final String PORTLET_SEARCH_TEMPLATE = "portletSearchTemplate";

    public static final String SELECT_EVENT_COMMAND = "selectEventCommand";

    public static final String SELECT_EVENT_TARGET = "selectEventTarget";

    public static final String SELECT_EVENT_NAME = "selectEventName";

    public static final String SELECT_MODE = "selectMode";
    
    public static final String SELECT_TEXT = "selectText";
    
    public static final String SELECT_URL = "selectUrl";

    public static final String SELECT_WORD = "selectWord";

    public static final String SERVLET_NAME = "servletName";

    public static final String SESSION_ID = "sessionId";

    public static final String SET_WINDOW_ID = "setWindowId";

    public static final String SHOW_BANNER = "showBanner";

    public static final String SHOW_HELP = "showHelp";
    
    public static final String SHOW_HIDDEN_CLASS = "showHiddenClass";

    public static final String SHOW_PERSIST = "showPersist";

    public static final String SHOW_TABS = "showTabs";
    
    public static final String SHEET_NAME = "sheetName";
    
    public static final String SIGNIN_LABEL = "signInLabel";
    
    public static final String SIGNIN_MESSAGE = "signInMessage";
    
    public static final String SITE_ID = "siteId";
    
    public static final String SITE_NAME = "siteName";

    public static final String SOURCE_ID = "sourceId";

    public static final String SOURCE_LABEL = "sourceLabel";

    public static final String STATUS = "status";

    public static final String STEP_ID = "stepId";

    public static final String STEP_NAME = "stepName";
    
    public static final String STEP_PROC_ID = "stepProcId";

    public static final String STEP_REF = "stepRef";

    public static final String STYLE = "style";
    
    public static final String SUBJECT = "subject";

    public static final String TAB = "tab";

    public static final String TARGET_BASE = "targetBase";
    
    public static final String TARGET_TYPE = "targetType"; // for view doc and content assets

    public static final String TARGET_URL = "targetUrl";
    
    public static final String TARGET_OBJECT_CLASS_ID = "targetObjectClassId";

    public static final String TIME_ZONE = "timeZone";

    public static final String TITLE = "title";

    public static final String TOKEN = "token";

    public static final String TOKEN_URL = "tokenURL";

    public static final String TOTAL_PAGES = "totalPages";

    public static final String TYPE = "type";

    public static final String USE_TEMPLATE_FOR_CHECKIN = "useEntryTemplateForCheckin";

    /**
     * The constant is named USER but the wire key is userId. The two token keys that follow use
     * the short forms ut and iut, so the constant, not its name, must be used when building URLs.
     */
    public static final String USER = "userId";

    public static final String USER_TOKEN = "ut";
    
    public static final String USER_TOKEN_EXCEPTION = "userTokenException";

    public static final String INTERNAL_USER_TOKEN = "iut";

    public static final String VERIFY = "verify";

    public static final String VERSION_SERIES = "versionSeriesMode";
    
    public static final String VERSION_NUMBER = "vernum";
    
    public static final String VERSION_STATUS = "versionStatus";
    
    /**
     * The wire key vsId is shared by no other constant here. LAUNCH_OBJECT_VS_ID and
     * TEMPLATE_VS_ID use their own longer keys, so each version series id travels under a distinct
     * name.
     */
    public static final String VS_ID = "vsId";

    public static final String WARNING = "warning";
    
    public static final String WCM_CHOICELIST_XML = "wcmChoiceListXML";

    public static final String WCM_OBJECT_KEY = "wcmObjectKey";

    public static final String WEB_FOLDER = "webFolder";

    /**
     * The wire key webAddToWeb is longer than the constant name suggests. Searching request logs
     * for webAddTo alone still finds it, but an exact match needs the full text.
     */
    public static final String WEB_ADD_TO = "webAddToWeb";

    public static final String WIDTH = "width";
    
    public static final String WINDOW_ID_MODE = "windowIdMode";

    public static final String WINDOW_ID = "windowId";

    public static final String WINDOW_KEY = "windowKey";

    public static final String WOB_NUM = "wobNum";
    
    public static final String WORK_CLASS_ID = "workClassId";

    public static final String WORK_SPACE_ID = "workSpaceId";

    public static final String WORKFLOW_DEF_ID = "workflowDefId";   
    
    public static final String WORKFLOW_NAME = "workflowName";

    public static final String WORKFLOW_NUMBER = "workflowNumber";
    
    public static final String WORKFLOW_VERSION = "workflowVersion"; 
    
    // Generic parameters
    public static final String APPINT_COMMAND_NAME = "commandName";
    
    public static final String COMMAND_ID = "commandId";
    
    public static final String INSERTED_PROPERTIES = "insertedProperties";

    public static final String MULTI_SELECT = "multiSelect";

    public static final String SELECT_PROPERTIES = "selectProperties";
    
    public static final String SHOW_PROPERTIES = "showProperties";

    public static final String SHOW_SYSTEM_PROPERTIES = "showSystemProperties";

    public static final String SYMNAME_STRINGARRAY = "symnameStringArray";
    
    public static final String PROPERTYID_STRINGARRAY = "propertyIdStringArray";
    
    public static final String COLUMN_MODE = "columnMode";
    
    /**
     * The constant name is singular but the wire key is plural, filterTypes. A URL written with
     * filterType is not seen under this constant.
     */
    public static final String FILTER_TYPE = "filterTypes";
    
    public static final String ENTRY_TEMPLATE_TYPES = "entryTemplateTypes";
    
    // Parameters for GlobalConfigs PageRange
    public static final String PARAM_SHOW_SHORTCUTS = "showShortcuts";
    
    public static final String PARAM_SHOW_SELECT_RELEASED = "showSelectReleased";
    
    public static final String PARAM_SHOW_SELECT_CURRENT = "showSelectCurrent";
    
    public static final String PARAM_SHOW_SELECT_FROM_VERSIONS = "showSelectFromVersions";
   
    // Publish/Stage wizard specific parameters
    public static final String TRACK_FILE = "trackFile";
    
    /**
     * StartWizard, UsePageParams, ModifyWizard and DeleteWizard start with a capital letter,
     * unlike the other keys in this class, and must be matched with that exact case.
     */
    public static final String START_WIZARD = "StartWizard";
    
    public static final String USE_PAGE_PARAMS = "UsePageParams";
    
    public static final String MODIFY_WIZARD = "ModifyWizard";
    
    public static final String DELETE_WIZARD = "DeleteWizard";
    
    public static final String CONFIRMATION_URL = "confirmationURL";
    
    public static final String HAS_CONTENT = "hasContent";
    
    public static final String FINISH_URL = "finishURL";
    
    public static final String TEMPLATE_OBJECTSTORE_NAME = "templateObjectStoreName";
    
    public static final String TEMPLATE_ID = "templateId";
    
    public static final String TEMPLATE_TYPE = "templateType";
    
    public static final String TEMPLATE_VS_ID = "templateVsId";
    
    public static final String FINAL_RESPONSE = "finalResponse";
    
    // custom specific parameters
    public static final String ROOT_DOC_CLASS = "rootDocClass";
    
    /**
     * The constant mentions a document but the wire key is rootClassSymname. It is still a
     * separate parameter from ROOT_CLASS, rootClass, and from ROOT_DOC_CLASS, rootDocClass.
     */
    public static final String ROOT_DOC_SYMNAME = "rootClassSymname";

    public static final String ROOT_CLASS = "rootClass";
    
    public static final String UPLOAD_STATUS_URL = "uploadStatusURL";
    
    public static final String RESTRICT_DOC_CLASS = "restrictDocClass";
    
    public static final String RESTRICT_CLASS = "restrictClass";
    
    public static final String TARGET_DOC_CLASS = "targetDocClass";
    
    public static final String FILE_PATH = "filePath";
    
    public static final String DOCUMENT_IDS = "documentIDs";
    
    public static final String DECLARE_RECORDS_ON = "declareRecordOn";
    
    // Parameters for qc_documents app
    public static final String INITIALIZE_CLIENT_PROPERTIES =  "initClientProps";
    
    public static final String CANCEL_COMMAND = "cancelCommand";

    // Parameters attached to the incoming request for WCM Library: i.e. servlet/serverlet etc.
    public static final String FILTER_CUSTOM_OBJECTS = "filterCustomObjects";

    // Parameter values
    
    // for param: VERSION_SERIES
    public static final String CURRENT = "current";
    
    /**
     * These are values for a parameter, not object type names. getObjectTypeInt finds no entry for
     * current, release or reservation and returns 0 for each.
     */
    public static final String RELEASE = "release";

    public static final String RESERVATION = "reservation";

    // values must be all lower case.
    public static final String OBJ_OBJECT_STORE = "objectstore";

    public static final String OBJ_FOLDER = "folder";

    public static final String OBJ_DOCUMENT = "document";

    public static final String OBJ_VERSION_SERIES = "versionseries";

    public static final String OBJ_STORED_SEARCH = "storedsearch";

    /**
     * Used both as an object type value and, via getObjectTypeInt, as a key mapped to -100. It
     * shares that code with storedsearch.
     */
    public static final String OBJ_SEARCH_TEMPLATE = "searchtemplate";

    public static final String OBJ_SECURITY_POLICY = "securitypolicy";
    
    public static final String OBJ_SECURITY_TEMPLATE = "securitytemplate";

    public static final String OBJ_PUBLISH_TEMPLATE = "publishtemplate";
    
    public static final String OBJ_CUSTOM_OBJECT = "customobject";
    
    public static final String OBJ_ENTRY_TEMPLATE = "entrytemplate";
    
    public static final String OBJ_LINK = "link";
    
    public static final String OBJ_WORKFLOW_CLASS_SUBSCRIPTION = "workflowclasssubscription" ;

    public static final String OBJ_EVENT = "event";
    
    /**
     * Neither this value nor OBJ_ENTRY_TEMPLATE is entered in stringToIntegerMap or in the switch
     * of getObjectTypeString. getObjectTypeInt returns 0 for both, the same result as for an
     * unknown name.
     */
    public static final String OBJ_RELATIONSHIP = "relationship";

    // Use JAAS instead of UserContext.SetSubject
    public static final String USE_JAAS = "useJAAS";

    /** Maps lowercase string constants for supported object types to int values. */
    private static final Map stringToIntegerMap = new Hashtable();

    static {
        // Every key is one of the lower-case OBJ_ constants, because getObjectTypeInt lower-cases
        // its argument before the lookup; a key containing a capital letter could never be
        // matched. The Hashtable is filled only here, during class initialisation, and is only
        // read afterwards.
        stringToIntegerMap.put(OBJ_OBJECT_STORE, new Integer(4));
        stringToIntegerMap.put(OBJ_FOLDER, new Integer(2));
        stringToIntegerMap.put(OBJ_DOCUMENT, new Integer(1));
        stringToIntegerMap.put(OBJ_VERSION_SERIES, new Integer(1140));
        // Stored search and search template share the code -100, so the int alone cannot tell them
        // apart. Passing either name through getObjectTypeInt loses the distinction between them.
        stringToIntegerMap.put(OBJ_STORED_SEARCH, new Integer(-100));
        stringToIntegerMap.put(OBJ_SEARCH_TEMPLATE, new Integer(-100));
        stringToIntegerMap.put(OBJ_SECURITY_POLICY, new Integer(1170));
        stringToIntegerMap.put(OBJ_SECURITY_TEMPLATE, new Integer(1175));
        stringToIntegerMap.put(OBJ_PUBLISH_TEMPLATE, new Integer(-101));
        stringToIntegerMap.put(OBJ_CUSTOM_OBJECT, new Integer(15));
        stringToIntegerMap.put(OBJ_LINK, new Integer(1156));
        stringToIntegerMap.put(OBJ_WORKFLOW_CLASS_SUBSCRIPTION, new Integer(1166));
        stringToIntegerMap.put(OBJ_EVENT, new Integer(1180));
    }

    /**
     * Returns the string constant that corresponds to specified object type constant.
     * @param objectType a supported object type constant
     * @return the string constant for the object type
     */
    public static String getObjectTypeString(int objectType) {
        // Each case label must be a compile-time constant and no two labels may be equal, so the
        // BaseObject type constants used here are distinct compile-time ints. The switch covers
        // twelve of them, with no case of its own for search template, entry template or
        // relationship.
        switch (objectType) {
        case BaseObject.TYPE_OBJECT_STORE:
            return OBJ_OBJECT_STORE;
        case BaseObject.TYPE_FOLDER:
            return OBJ_FOLDER;
        case BaseObject.TYPE_DOCUMENT:
            return OBJ_DOCUMENT;
        case BaseObject.TYPE_VERSIONSERIES:
            return OBJ_VERSION_SERIES;
        case BaseObject.TYPE_SECURITY_POLICY:
            return OBJ_SECURITY_POLICY;
        case BaseObject.TYPE_SECURITY_TEMPLATE:
            return OBJ_SECURITY_TEMPLATE;
        case BaseObject.TYPE_CUSTOMOBJECT:
            return OBJ_CUSTOM_OBJECT;
        case BaseObject.TYPE_LINK:
            return OBJ_LINK;
        case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
            return OBJ_WORKFLOW_CLASS_SUBSCRIPTION;
        case BaseObject.TYPE_EVENT:
            return OBJ_EVENT;
        // This is the only case for the two search kinds, and it returns storedsearch, never
        // searchtemplate.
        case BaseObject.TYPE_STORED_SEARCH:
            return OBJ_STORED_SEARCH;
        case BaseObject.TYPE_PUBLISH_TEMPLATE:
            return OBJ_PUBLISH_TEMPLATE;
        default:
            // Unlisted types give the empty string rather than null, so callers can append or
            // compare the result without a null check. An empty result still means the type is not
            // supported, and getObjectTypeInt turns it back into 0.
            return "";
        }
    }

    // not instantiable
    private WcmParameter() {
    }

    /**
     * Returns the int constant representing the object type specified by the parameter.
     * @param sObjectType the object type constant
     * @return the int value of the object type, or 0 if it is null or not supported
     */
    public static int getObjectTypeInt(String sObjectType) {
        // Null returns 0 here, before toLowerCase is reached; that call would otherwise throw
        // NullPointerException.
        if (sObjectType == null) {
            return 0;
        }

        // Locale.ENGLISH keeps the case mapping independent of the default locale. Under a Turkish
        // default, for example, LINK would lower to a dotless i and miss the link entry.
        String key = sObjectType.toLowerCase(Locale.ENGLISH);
        // The cast is needed because the map is a raw Map. The map is private and filled only by
        // the static block, where every value is an Integer, so the cast cannot throw.
        Integer value = (Integer)stringToIntegerMap.get(key);
        // Folder becomes folder and returns 2, SEARCHTEMPLATE returns -100, and entrytemplate has
        // no entry and returns 0. Since 0 is not among the stored codes, a 0 result always means
        // null or unknown input.
        return (value != null) ? value.intValue() : 0;
    }

    /**
     * Returns the string representing the object type specified by the parameter.
     * @param objectType integer constant representing an object type
     * @return a string representing an object type
     */
    public static String getObjectType(int objectType) {
        // Pure alias of getObjectTypeString, so both give the same answer for every input, the
        // empty string included.
        return getObjectTypeString(objectType);
    }

    /**
     * Static, so one value is seen by every caller of the class loaded by the same class loader.
     * It stays false until setServerMode changes it.
     */
    private static boolean isServerMode = false;

    public static boolean isServerMode() {
        return isServerMode;
    }

    /**
     * Changes the flag for all callers at once. Within this class only isServerMode reads it.
     */
    public static void setServerMode(boolean serverMode) {
        isServerMode = serverMode;
    }
}
