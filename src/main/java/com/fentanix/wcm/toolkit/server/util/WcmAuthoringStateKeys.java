/*
 * Defines fixed string constants that name entries in shared state; code that stores an entry and
 * code that reads it must use the same constant, since a literal with different case or spelling
 * names a different entry.
 */
package com.fentanix.wcm.toolkit.server.util;

/**
 * All WCM API hashmap keys used for document/content higher level state objects.
 */
public class WcmAuthoringStateKeys {
    /**
     * Constant names don't always echo their values: PROPERTIES_KEY holds "OutputXML" and
     * PROPERTIES_BUFFER_KEY holds "BufferXML", so search by value when matching keys written as
     * literals.
     */
    public static final String PROPERTIES_KEY = "OutputXML";
    public static final String PROPERTIES_BUFFER_KEY = "BufferXML";
    public static final String SECUIRTY_UTILITY_KEY = "SecurityUtility";
    /**
     * DOC_VERS ("docVers") and DOCUMENT_VERSION ("documentVersion") further down are distinct
     * keys, and swapping one for the other reaches a different entry.
     */
    public static final String DOC_VERS = "docVers";
    public static final String DOC_CLASSES = "docClasses";
    public static final String CLASS_PROPS = "classProps";
    public static final String OBJ_PROPS = "objProps";
    public static final String OBJ_PERMS = "objPerms";
    public static final String USER_MASK = "userMask";
    public static final String OBJECT_STORE_USERS = "objectStoreUsers";
    public static final String OBJECT_STORE_GROUPS = "objectStoreGroups";
    public static final String CHECKEDOUT_LIST = "checkedOutList";
    public static final String FOLDERS_FILEIN = "foldersFileIn";
    public static final String PUBLISH_TEMPLATE = "publishTemplate";
    public static final String DOC_PUBLISHED = "docPublished";
    public static final String PROP_CHOICE_LIST = "propChoiceList";
    public static final String WORKFLOW_SUBSCRIPTIONS =
            "workflowSubscriptions";
    public static final String SEARCH_WORKFLOW_SUBSCRIPTIONS =
            "SearchWorkflowSubscriptions";
    /**
     * These realm keys start with a capital letter, unlike most keys above; string keys match
     * case-sensitively, so "realmUsers" would not find this entry.
     */
    public static final String REALM_USERS = "RealmUsers";
    public static final String REALM_GROUPS = "RealmGroups";
    public static final String REALMS_LIST = "RealmsList";
    public static final String ENTIRE_NETWORK_REALMS = "EntireNetworkRealms";
    public static final String PROPERTY_DESCRIPTIONS_XML =
            "PropertyDescriptionsXML";
    public static final String SEC_TEMPLATE = "secTemplate";
    public static final String SEC_POLICIES = "secPolicies";
    public static final String CONVERT_DOCUMENT = "convertDocument";
    public static final String ADD_TO_WEB_BEHAVIOR = "addToWebBehavior";
    public static final String ADD_TO_WEB_OPTIONS = "addToWebOptions";
    /**
     * The value is "securityPolicyID", spelled out in full, unlike the SEC_ prefix of its name.
     */
    public static final String SEC_POLICY_ID =
            "securityPolicyID";
    public static final String DOCUMENT_VERSION =
            "documentVersion";
    public static final String PUBLISH_SELECTED_OBJECT_ID =
            "publishSelectedObjectId";
    public static final String PUBLISH_SELECTED_OBJECT_TYPE =
            "publishSelectedObjectType";
    public static final String PUBLISH_SELECTED_OBJECT_LABEL =
            "publishSelectedObjectLabel";
    public static final String PUBLISH_TYPE =
            "publishType";
    public static final String CHECKIN_AS_MAJOR_VESRION =
            "checkinAsMajorVersion";
    /**
     * Both grantee keys drop the "selected" part in their values: "GranteeList" and "GranteeType".
     */
    public static final String SELECTED_GRANTEE_LIST =
            "GranteeList";
    public static final String SELECTED_GRANTEE_TYPE =
            "GranteeType";
    public static final String PRESERVED_DIRECT_PERMISSIONS =
            "PreservedDirectPermissions";
    /**
     * Changing either links value moves that entry under a new key that existing readers of the
     * old value won't find.
     */
    public static final String HEAD_LINKS_XML =
            "HeadLinksXML";
    public static final String TAIL_LINKS_XML =
            "TailLinksXML";
}
