/*
 * Holds, as public string constants, the exact names this API layer uses for object types (O_),
 * operations (M_), request parameters (P_), one field (F_) and the elements of its message
 * structures (S_), plus the namespace string those structures belong to. The class has no logic
 * and no state. Each name exists only as a literal, so it is the literal text, not the Java
 * identifier, that has to match whatever reads or sends it. Several identifiers in different
 * groups carry the same text, and some carry text that differs from their own wording, so each
 * value should be checked before it is relied on.
 */
package com.fentanix.wcm.api.impl;

/**
 * Every member is a public static final String set from a literal, so each is a compile-time
 * constant that javac copies into the classes that use it. After a value changes, every dependent
 * class must be recompiled, or it keeps the old text. Because they are constants, they can also
 * serve as case labels in a switch on a String, but two constants with equal text cannot both
 * appear there.
 */
public class ASConstants {

	/**Object types*/
	public static final String O_ANNOTATION = "Annotation";
	/**
	 * The text is the same as S_AUDIT_DEFINITION, so an equality check on the string alone cannot
	 * tell this object type from that structure element.
	 */
	public static final String O_AUDIT_DEFINITION = "AuditDefinition";
	public static final String O_CHOICELIST = "ChoiceList";
	public static final String O_CLASSDESCRIPTION = "ClassDescription";
	public static final String O_CUSTOMOBJECT = "CustomObject";
	public static final String O_DOCUMENT = "Document";
	public static final String O_DOMAIN = "Domain";
	public static final String O_DYNAMIC_REFERENTIAL_CONTAINMENT_RELATIONSHIP = "DynamicReferentialContainmentRelationship";
	/**
	 * The value is "TheNetwork", not the wording of the identifier, and any matching has to use
	 * the value.
	 */
	public static final String O_ENTIRENETWORK = "TheNetwork";
	public static final String O_EVENT = "Event";
	/**
	 * The value is "WorkflowAction", although the identifier speaks of an event action.
	 */
	public static final String O_EVENTACTION = "WorkflowAction";
	public static final String O_FEATURE_ADDON = "FeatureAddOn";
	public static final String O_FOLDER = "Folder";
	public static final String O_GROUP = "Group";
	public static final String O_LINK = "Link";
	public static final String O_LOCKABLEOBJECT = "LockableObject";
	public static final String O_MARKINGSET = "MarkingSet";
	public static final String O_META = "Meta";
	/**
	 * The object store type is named "Library" in its value, while P_LIBRARIES below goes the
	 * other way and has the value "objectStores".
	 */
	public static final String O_OBJECTSTORE = "Library";
	public static final String O_PROPERTYDESCRIPTION = "PropertyDescription";
	public static final String O_PUBLISHREQUEST = "PublishRequest";
	public static final String O_PUBLISHTEMPLATE = "PublishTemplate";
	public static final String O_REALM = "Realm";
	public static final String O_REFERENTIAL_CONTAINMENT_RELATIONSHIP = "ReferentialContainmentRelationship";
	public static final String O_SEARCH = "Search";
	/**
	 * This has the same text as O_PROPERTYDESCRIPTION, so any map, set or switch keyed on the
	 * value treats the two as one type. Changing only one of them would make them two different
	 * names.
	 */
	public static final String O_SEARCHPROPERTYDESCRIPTION = "PropertyDescription";
	public static final String O_SECURITYPOLICY = "SecurityPolicy";
	public static final String O_STOREDSEARCH = "StoredSearch";
	public static final String O_STYLETEMPLATE = "StyleTemplate";
	public static final String O_UNIMPLEMENTED = "Unimplemented";
	public static final String O_USER = "User";
	public static final String O_VERSIONSERIES = "VersionSeries";
	public static final String O_WORKFLOWDEFINITION = "WorkflowDefinition";
	public static final String O_WORKFLOWSUBSCRIPTION = "WorkflowSubscription";

	/**Methods*/
	public static final String M_APPLY_SECURITY_TEMPLATE = "ApplySecurityTemplate";
	/**
	 * M_BATCH, P_BATCH and S_BATCH are "Batch", "batch" and "batch". String.equals is
	 * case-sensitive, so the method name is not equal to the other two, while those two are equal
	 * to each other.
	 */
	public static final String M_BATCH = "Batch";
	public static final String M_CANCEL_CHECKOUT = "CancelCheckout";
	public static final String M_CAN_DEMOTE_STATE = "CanDemoteState";
	public static final String M_CHANGE_CLASS = "ChangeClass";
	public static final String M_CHANGE_STATE = "ChangeState";
	public static final String M_CHECKIN = "Checkin";
	public static final String M_CHECKOUT = "Checkout";
	/**
	 * The identifier is scoped to class descriptions, but the value has no such prefix and is just
	 * "IsInstantiableByUser".
	 */
	public static final String M_CLASSDESC_ISINSTANTIABLE = "IsInstantiableByUser";
	public static final String M_CONTAINEES = "Containees";
	/**
	 * Many operations come in pairs whose second value is the first plus the suffix "XML", as with
	 * Containees here. The two are distinct strings, and each must be matched on its own.
	 */
	public static final String M_CONTAINEES_XML = "ContaineesXML";
	public static final String M_CONTAINERS = "Containers";
	public static final String M_CONTAINERS_XML = "ContainersXML";
	public static final String M_COPY_TO_FOLDER = "CopyToFolder";
	public static final String M_CREATE_ADDON = "CreateFeatureAddOn";
	public static final String M_CREATE_DOCUMENT = "CreateDocument";
	public static final String M_CREATE_SUB_FOLDER = "CreateSubfolder";
	public static final String M_DELETE = "Delete";
	public static final String M_DELETE_CONTENT_ELEMENT = "DeleteContentElement";
	public static final String M_DEMOTE_VERSION = "DemoteVersion";
	/**
	 * These three values begin with "Get" while their identifiers do not. The value, for example
	 * "GetFilename" for the retrieval-name constant, is the text that gets matched.
	 */
	public static final String M_DOC_CONTREF_CONTENTLOCATION = "GetContentReferenceLocation";
	public static final String M_DOC_CONTREF_CONTENTTYPE = "GetContentReferenceMimeType";
	public static final String M_DOC_CONTTRANSFER_RETRIEVALNAME = "GetFilename";
	public static final String M_EXECUTE = "Execute";
	public static final String M_EXECUTE_XML = "ExecuteXML";
	public static final String M_EXPORT_OBJECT = "ExportObject";
	public static final String M_EXPORT_OBJECTS = "ExportObjects";
	public static final String M_FETCH_OBJECT = "FetchObject";
	public static final String M_FREEZE = "Freeze";
	public static final String M_GET_ACCESS_MASK = "GetAccessMask";
	public static final String M_GET_ADDONS = "GetFeatureAddOns";
	public static final String M_GET_AUDIT_DEFINITIONS = "GetAuditDefinitions";
	public static final String M_GET_CHECKOUT_LIST = "GetCheckoutList";
	public static final String M_GET_CHECKOUT_LIST_XML = "GetCheckoutListXML";
	public static final String M_GET_CLASSIFIER_MIME_TYPES = "GetClassifierMimeTypes";
	public static final String M_GET_CLASS_DESCRIPTIONS = "GetClassDescriptions";
	public static final String M_GET_CLASS_DESCRIPTIONS_XML = "GetClassDescriptionsXML";
	public static final String M_GET_COMMAND_LIST = "GetCommandList";
	public static final String M_GET_CONTAINMENT_NAME = "GetContainmentName";
	public static final String M_GET_CONTAINMENT_PATHS = "GetContainmentPaths";
	public static final String M_GET_CONTENT = "GetContent";
	public static final String M_GET_CONTENT_ELEMENT_OBJ_TYPES = "GetContentElementObjectTypes";
	public static final String M_GET_CONTENT_ELEMENT_SEQ_NBRS = "GetContentElementSequenceNumbers";
	public static final String M_GET_CONTREF_ELEMENT_SEQ_NBR = "GetContentReferenceElementSequenceNumber";
	public static final String M_GET_CVL_VALUES = "GetCVLValues";
	public static final String M_GET_CVL_VALUES_XML = "GetCVLValuesXML";
	public static final String M_GET_DEFAULT_PERMISSIONS = "GetDefaultPermissions";
	public static final String M_GET_DEFAULT_PERMISSIONS_XML = "GetDefaultPermissionsXML";
	public static final String M_GET_DOMAINS = "GetDomains";
	public static final String M_GET_DOMAINS_XML = "GetDomainsXML";
	public static final String M_GET_GROUPS = "GetGroups";
	public static final String M_GET_GROUPS_XML = "GetGroupsXML";
	public static final String M_GET_LIBRARIES = "GetLibraries";
	public static final String M_GET_LIBRARIES_XML = "GetLibrariesXML";
	public static final String M_GET_LINKS = "GetLinks";
	public static final String M_GET_LINKS_XML = "GetLinksXML";
	public static final String M_GET_PARENT_FOLDER_XML = "GetParentFolderXML";
	public static final String M_GET_PERMISSIONS = "GetPermissions";
	public static final String M_GET_PERMISSIONS_XML = "GetPermissionsXML";
	public static final String M_GET_PROPERTIES = "GetProperties";
	public static final String M_GET_PROPERTIES_XML = "GetPropertiesXML";
	public static final String M_GET_PROPERTY_CVL_VALUES = "GetPropertyCVLValues";
	public static final String M_GET_PROPERTY_CVL_VALUES_XML = "GetPropertyCVLValuesXML";
	public static final String M_GET_PROPERTY_DESCRIPTIONS = "GetPropertyDescriptions";
	/**
	 * The value shortens its ending to "ByObjType", unlike the spelled-out suffix of the
	 * identifier.
	 */
	public static final String M_GET_PROPERTY_DESCRIPTIONS_BY_OBJECT_TYPE = "GetPropertyDescriptionsByObjType";
	public static final String M_GET_PROPERTY_DESCRIPTIONS_XML = "GetPropertyDescriptionsXML";
	public static final String M_GET_PUBLICATIONS = "GetPublications";
	public static final String M_GET_PUBLICATIONS_XML = "GetPublicationsXML";
	public static final String M_GET_PUBLISH_REQUESTS = "GetPublishRequests";
	public static final String M_GET_PUBLISH_TEMPLATES = "GetPublishTemplates";
	public static final String M_GET_PUBLISH_TEMPLATES_XML = "GetPublishTemplatesXML";
	public static final String M_GET_REALMS = "GetRealms";
	public static final String M_GET_REGISTERED_EVENTS_XML = "GetRegisteredEventsXML";
	public static final String M_GET_SECURITY_PARENT = "GetSecurityParent";
	public static final String M_GET_SECURITY_POLICIES = "GetSecurityPolicies";
	public static final String M_GET_SECURITY_POLICIES_XML = "GetSecurityPoliciesXML";
	public static final String M_GET_SECURITY_POLICY_XML = "GetSecurityPolicyXML";
	public static final String M_GET_SOURCEOBJECT_PERMISSIONS = "GetSourceObjectPermissions";
	public static final String M_GET_SOURCEOBJECT_PROPERTIES = "GetSourceObjectProperties";
	public static final String M_GET_SOURCEOBJECT_PROPERTIESXML = "GetSourceObjectPropertiesXML";
	public static final String M_GET_STATES = "GetStates";
	public static final String M_GET_STORED_SEARCHES = "GetStoredSearches";
	public static final String M_GET_STORED_SEARCHES_XML = "GetStoredSearchesXML";
	public static final String M_GET_STYLE_TEMPLATES = "GetStyleTemplates";
	public static final String M_GET_SUBSCRIPTIONS = "GetSubscriptions";
	public static final String M_GET_TEMPLATES_XML = "GetTemplatesXML";
	public static final String M_GET_USERS = "GetUsers";
	public static final String M_GET_USERS_XML = "GetUsersXML";
	public static final String M_GET_USER_ACCESS = "GetUserAccess";
	public static final String M_GET_USER_REALM = "GetUserRealm";
	public static final String M_GET_USER_REALM_XML = "GetUserRealmXML";
	public static final String M_GET_WORKFLOW_ACTIONS = "GetWorkflowActions";
	public static final String M_GET_WORKFLOW_DEFINITIONS = "GetWorkflowDefinitions";
	public static final String M_GET_WORKFLOW_SOURCE_SUBSCRIPTIONS = "GetWorkflowSourceSubscriptions";
	public static final String M_GET_WORKFLOW_SUBSCRIPTIONS = "GetWorkflowSubscriptions";
	public static final String M_GET_WORKFLOW_SUBSCRIPTIONS_XML = "GetWorkflowSubscriptionsXML";
	public static final String M_IMPORT_BASE_OBJECT = "ImportBaseObject";
	public static final String M_IMPORT_OBJECTS = "ImportObjects";
	public static final String M_INSTALL_ADDON = "InstallFeatureAddOn";
	public static final String M_IS_DEPENDENT = "IsDependent";
	public static final String M_IS_LOCKED = "IsLocked";
	public static final String M_IS_PUBLICATION = "IsPublication";
	public static final String M_IS_SUBCLASSOF = "IsSubclassOf";
	public static final String M_LOCK = "Lock";
	public static final String M_MEMBER_OF_GROUPS = "MemberOfGroups";
	public static final String M_MOVE = "Move";
	/**
	 * The value is "NoOp", with a capital O in the middle, and that case must be kept exactly in
	 * any comparison.
	 */
	public static final String M_NOOP = "NoOp";
	/**
	 * The value is just "Supports", with nothing about object stores in it. The parameter with a
	 * similar name, P_OBJSTORE_SUPPORTS, is "objStoreSupports".
	 */
	public static final String M_OBJECT_STORE_SUPPORTS = "Supports";
	public static final String M_PROMOTE_VERSION = "PromoteVersion";
	public static final String M_PUBLISH = "Publish";
	public static final String M_RAISE_EVENT = "RaiseEvent";
	public static final String M_REPUBLISH = "Republish";
	public static final String M_RETRY = "Retry";
	public static final String M_SET_CONTAINMENT_NAME = "SetContainmentName";
	public static final String M_SET_CONTENT = "SetContent";
	public static final String M_SET_CONTENT_REFERENCE = "SetContentReference";
	public static final String M_SET_PROPERTIES = "SetProperties";
	public static final String M_SET_SECURITY_PARENT = "SetSecurityParent";
	public static final String M_SINGLE_OBJECT_TYPE_EXECUTE = "SingleObjectTypeExecute";
	public static final String M_SINGLE_OBJECT_TYPE_EXECUTE_XML = "SingleObjectTypeExecuteXML";
	public static final String M_UNFILE = "Unfile";
	public static final String M_UNLOCK = "Unlock";
	public static final String M_VERSIONS = "Versions";
	public static final String M_VERSIONS_XML = "VersionsXML";

	/**Parameters */

	public static final String P_ADDON_OBJ = "featureAddOnObj";
	public static final String P_ADDON_TYPE = "featureAddOnType";
	public static final String P_ALL_VERSIONS = "allVersions";
	/**
	 * Most parameter values begin lower-case, but this one and others such as AutoClassify,
	 * CollectionType, ContentType, GUID, Location, ResolveUniqueness and SecurityParent begin
	 * upper-case. Names compare case-sensitively, so the capital must be kept.
	 */
	public static final String P_APPLY_STATE_ID = "ApplyStateId";
	public static final String P_APP_ID = "appId";
	public static final String P_AS_SECURITY_PARENT = "asSecurityParent";
	public static final String P_AUTO_CLASSIFY = "AutoClassify";
	public static final String P_BATCH = "batch";
	public static final String P_CHECKOUT_FLAGS = "checkoutFlags";
	public static final String P_CLASS_DESC = "classDescription";
	public static final String P_CLASS_DESCS = "classDescriptions";
	/**
	 * This is spelled "classid" in lower case, while S_CLASS_ID is "classId". They are different
	 * strings, so this parameter and that structure element cannot be swapped for each other.
	 */
	public static final String P_CLASS_ID = "classid";
	public static final String P_CLASS_NAMES = "classNames";
	public static final String P_COLLECTION_TYPE = "CollectionType";
	public static final String P_CONTAINMENT_NAME = "containmentName";
	public static final String P_CONTENT = "content";
	public static final String P_CONTENT_ELEMENT = "contentElement";
	public static final String P_CONTENT_ELEMENTS = "contentElements";
	public static final String P_CONTENT_TYPE = "ContentType";
	public static final String P_DEFERRED_OPEN = "deferredOpen";
	public static final String P_DEPTH = "depth";
	/**
	 * The value is just "folder", shorter than the identifier suggests.
	 */
	public static final String P_DESTINATION_FOLDER = "folder";
	public static final String P_DOMAIN_NAME = "domainName";
	public static final String P_DO_CHECKIN = "doCheckin";
	public static final String P_EXECUTE_DATA = "executeData";
	public static final String P_FILENAME = "filename";
	public static final String P_FILTER = "filter";
	public static final String P_FLAGS = "flags";
	/**
	 * This shares the text "Name" with P_OBJ_NAME, so both identifiers stand for one and the same
	 * parameter key.
	 */
	public static final String P_FOLDER_NAME = "Name";
	public static final String P_GET_ALL = "getAll";
	public static final String P_GET_ALL_SUBSCRIPTIONS = "GetAllSubscriptions";
	public static final String P_GUID = "GUID";
	public static final String P_HTTP_CONTENT_TYPE = "HttpContentType";
	public static final String P_HTTP_HEADERS = "HttpHeaders";
	public static final String P_HTTP_PAYLOAD = "HttpPayload";
	public static final String P_HTTP_RESPONSE = "HttpResponse";
	public static final String P_IMPORT_XML = "importXML";
	public static final String P_INCLUDE_HIDDEN = "includeHidden";
	public static final String P_INCLUDE_INHERITED = "includeInherited";
	public static final String P_INCLUDE_SUBCLASSES = "includeSubclasses";
	public static final String P_ISOLATED_REGION = "isolatedRegion";
	/**
	 * The parameter is "objectStores", whereas the object type for a store is O_OBJECTSTORE with
	 * the value "Library".
	 */
	public static final String P_LIBRARIES = "objectStores";
	public static final String P_LIFECYCLE_STATE = "lifecycleState";
	public static final String P_LINK_TYPE = "linktype";
	public static final String P_LOCAL_ONLY = "localOnly";
	public static final String P_LOCATION = "Location";
	public static final String P_LOCK_TIMEOUT = "lockTimeout";
	public static final String P_LOCK_TOKEN = "lockToken";
	/**
	 * This has the same text as P_SEARCH_MAX_RESULTS, so both identifiers name a single
	 * "maxResults" key.
	 */
	public static final String P_MAX_RESULTS = "maxResults";
	public static final String P_MERGE_OPTION = "mergeOption";
	public static final String P_MIME_TYPES = "mimeTypes";
	public static final String P_MINOR_VERSION = "minorVersion";
	public static final String P_OBJECT_PATH = "objectPath";
	/**
	 * The value "objType" is the same as S_OBJTYPE, and "objTypes" on the next line is a separate
	 * key that differs only by the trailing s.
	 */
	public static final String P_OBJECT_TYPE = "objType";
	public static final String P_OBJECT_TYPES = "objTypes";
	public static final String P_OBJSTORE_SUPPORTS = "objStoreSupports";
	public static final String P_OBJ_NAME = "Name";
	public static final String P_PERMISSIONS = "permissions";
	public static final String P_POSTIMPORT = "postImport";
	public static final String P_PREDECESSORS = "predecessors";
	public static final String P_PREIMPORT = "preImport";
	public static final String P_PROPERTIES = "properties";
	public static final String P_PROPERTY_DESCRIPTIONS = "propertyDescriptions";
	public static final String P_PROPERTY_NAMES = "propertyNames";
	public static final String P_PROP_DESCS = "propDescs";
	public static final String P_PROVIDER_ID = "providerId";
	public static final String P_PUBLISHED_DOCUMENT = "publishedDocument";
	public static final String P_PUBLISH_OPTIONS = "publishOptions";
	public static final String P_PUBLISH_TEMPLATE = "publishTemplate";
	public static final String P_RESOLVE_UNIQUENESS = "ResolveUniqueness";
	/**
	 * These four parameters name what a call returns. Their values ("classlist", "cvlids",
	 * "proplist", "objTypesReturned") differ from the identifiers, and the first three are
	 * entirely lower-case.
	 */
	public static final String P_RETURN_CLASSES = "classlist";
	public static final String P_RETURN_CVLS = "cvlids";
	public static final String P_RETURN_PROPS = "proplist";
	public static final String P_RETURN_TYPES = "objTypesReturned";
	public static final String P_SCRIPT_TYPE = "scriptType";
	public static final String P_SEARCHED_ATTR = "searchedAttr";
	public static final String P_SEARCH_MAX_RESULTS = "maxResults";
	public static final String P_SEARCH_PATTERN = "searchPattern";
	public static final String P_SEARCH_STATEMENT = "searchStatement";
	public static final String P_SEARCH_TYPE = "searchType";
	public static final String P_SECURITY_PARENT = "SecurityParent";
	public static final String P_SORT_TYPE = "sortType";
	public static final String P_STOP_ON_EXCEPTION = "stopOnException";
	public static final String P_TAKE_FEDERATED_OWNERSHIP = "takeFederatedOwnership";
	public static final String P_TARGET_CONTAINMENT_NAME = "targetContainmentName";
	/**
	 * The value "objRef" is the same as S_OBJREF, so the target-object parameter and the object
	 * reference element share one name.
	 */
	public static final String P_TARGET_OBJECT = "objRef";
	public static final String P_TRANSACTION = "transaction";
	public static final String P_USER_ID = "userId";
	public static final String P_WORKFLOW_DEFINITION_DOC = "wfDef";


	/**Fields*/
	public static final String F_OBJECTSET_PAYLOAD = "ObjectSet.Payload";

	
	/**Structure */

	/***Permissions*/
	public static final String S_ACCESS_PERMISSION_DESCRIPTION = "AccessPermissionDescription";
	public static final String S_ACL = "acl";
	/**
	 * S_PERMISSIONS and S_PERMISSION differ only by the trailing s. The plural also has the same
	 * text as P_PERMISSIONS.
	 */
	public static final String S_PERMISSIONS = "permissions";
	public static final String S_PERMISSION = "permission";

	/**Markings*/
	public static final String S_ACTIVE_MARKING = "ActiveMarking";

	/**Audit Definition */
	public static final String S_AUDIT_DEFINITION = "AuditDefinition";

	/**Batch*/
	public static final String S_BATCH = "batch";
	/**
	 * "batchFault", "batchRequestItem" and "batchResultItem" all extend the plain "batch" of
	 * S_BATCH. A prefix test such as startsWith("batch") would match all four, while equals
	 * matches only one.
	 */
	public static final String S_BATCH_FAULT = "batchFault";
	public static final String S_BATCH_REQUEST_ITEM = "batchRequestItem";
	public static final String S_BATCH_RESULT_ITEM = "batchResultItem";
	public static final String S_BATCH_RESULT_ITEM_NUMBER = "number";
	/**
	 * "label" has the same text as S_PROPERTY_LABEL, so a lookup by that word alone cannot tell a
	 * batch result label from a property label.
	 */
	public static final String S_BATCH_RESULT_ITEM_LABEL = "label";
	public static final String S_BATCH_RESULT_ITEM_RESULT = "result";

	/**Choicelist*/
	public static final String S_CHOICE = "choice";
	/**
	 * "choiceList" differs from O_CHOICELIST ("ChoiceList") only in the case of its first letter,
	 * so the two do not compare equal.
	 */
	public static final String S_CHOICELIST = "choiceList";

	/**Class Description*/
	public static final String S_CLASS_ID = "classId";

	/**Content*/
	public static final String S_CONTENT_ELEMENT = "contentElement";
	public static final String S_CONTENT_SIZE = "contentSize";
	/**
	 * This has the same text as P_DEFERRED_OPEN, so the parameter and the structure element share
	 * one name.
	 */
	public static final String S_DEFERRED_OPEN = "deferredOpen";
	public static final String S_CONTENT_STREAM = "contentStream";
	public static final String S_CONTENT_TRANSPORT = "contentTransport";

	/**Generic constituent items*/
	public static final String S_DATE_TIME = "dateTime";
	public static final String S_ELEM_SEQ_NBR = "elementSequenceNumber";
	public static final String S_FILENAME = "filename";
	/**
	 * The bare "id" is distinct from every longer name that ends in Id or ID, such as "classId",
	 * "objectStoreId" and "typeID". Only an exact match selects it.
	 */
	public static final String S_ID = "id";
	/**
	 * Unlike the other values in this group, which begin lower-case, "Marking" begins upper-case,
	 * as does "ActiveMarking" above.
	 */
	public static final String S_MARKING = "Marking";
	public static final String S_MIME_TYPE = "mimeType";
	public static final String S_OBJECTSTORE_ID = "objectStoreId";
	public static final String S_OBJLIST = "objList";
	public static final String S_OBJREF = "objRef";
	public static final String S_OBJTYPE = "objType";
	public static final String S_PARAMETERS = "parameters";
	public static final String S_PARENT_CLASS_ID = "parentClassId";

	/**Properties*/
	public static final String S_PROPERTIES = "properties";
	public static final String S_PROPERTY = "property";
	/**
	 * "elttype" is written entirely in lower case, while its neighbour S_PROPERTY_TYPEID ends in
	 * an upper-case "ID".
	 */
	public static final String S_PROPERTY_ELTTYPE = "elttype";
	public static final String S_PROPERTY_LABEL = "label";
	public static final String S_PROPERTY_NAME = "name";
	public static final String S_PROPERTY_TYPEID = "typeID";
	public static final String S_PROPERTY_VALUE = "value";

	/**Security*/
	public static final String S_SECURITY_TEMPLATE = "securityTemplate";

	/**Common, non-generic, (possibly extended schema) NS Prefix constituent items*/
	public static final String S_TIME_INSTANT = "timeInstant";
	/**
	 * The value is the plain word "item", not the wording of the identifier, so any element named
	 * "item" will match it.
	 */
	public static final String S_VECTOR_ITEM = "item";


	/**Events*/
	public static final String S_SUBSCRIBED_EVENT = "SubscribedEvent";

	/**The Namespace associated with it all*/
	public static final String OUR_NAMESPACE = "urn:javaapi0";

}
