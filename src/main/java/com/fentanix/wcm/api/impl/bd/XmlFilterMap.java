/*
 * Builds a PropertyFilter from requested names, expanding known filter names into property lists
 * with recursion levels. A static map, keyed by lower-cased name and filled once at class load,
 * ties each filter name to FilterProp entries (a property plus a level offset) and FilterRef
 * entries (another filter name plus an offset). Each setFilterProperty call walks that graph depth
 * first and records every property it reaches in the per-instance list, merged by exact name at
 * its highest level. getPropertyFilter turns that list, along with any setFilterType entries, into
 * include calls, and clear empties it for reuse.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.property.PropertyFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each instance holds only its own request list; all expansion data is static and shared, and the
 * map is written only during class initialization through initElementMap.
 */
public class XmlFilterMap {
	// HashMap that maps abstracted XML name (lower-cased key) to
	// an array of FilterElement objects (element).
	// The FilterElement objects consist of FilterProps
	// and FilterRefs which are property name & recursion offsets 
	// or references to other XML names which contain other FilterElements
	private static Map elementMap = new HashMap();
	
	// Array list of property names and types with recursion levels to include in PropertyFilter
	private ArrayList elements = null;
		
	//
	// Non entity Properties
	//
	private static final String ACCESS_ALLOWED	= "AccessAllowed";	// non entity - the access that is allowed
	/**
	 * Neither this name nor ACCESS_ALLOWED is a map key, so both reach the filter as plain
	 * property names, through VALUE_2 and ACCESS_ALLOWED_1.
	 */
	private static final String VALUE			= "Value";			// non entity - the value
	
	//
	// XML Object filter names
	//
	public static final String AUDIT_DEFINITION_PROPS				= "AuditDefinitionProps";
	/**
	 * These public names are map keys; passing any of them, in any letter case, to
	 * setFilterProperty expands the matching array instead of adding the name itself as a
	 * property.
	 */
	public static final String CHOICE_LIST_PROPS					= "ChoiceListProps";
	public static final String CLASS_DEFINITION_PROPS				= "ClassDefinitionProps";
	public static final String CLASS_DESCRIPTION_FULL_PROPS			= "ClassDescriptionFullProps";
	public static final String CLASS_DESCRIPTION_PROPS				= "ClassDescriptionProps";
	public static final String CONTAINED_DOCUMENTS_PROPS			= "ContainedDocumentsProps";
	public static final String CONTAINEES_PROPS						= "ContaineesProps";
	public static final String CUSTOM_OBJECT_PROPS					= "CustomObjectProps";
	public static final String DEFAULT_OBJECT_PROPS					= "DefaultObjectProps";
	public static final String DOCUMENT_PROPS						= "DocumentProps";
	public static final String FOLDER_PROPS							= "FolderProps";
	public static final String GROUP_PROPS							= "GroupProps";
	public static final String LINK_PROPS							= "LinkProps";
	public static final String MARKING_PROPS						= "MarkingProps";
	public static final String OBJECT_STORE_PROPS					= "ObjectStoreProps";
	public static final String PARENT_FOLDER_PROPS					= "ParentFolderProps";
	public static final String PERMISSIONS							= "Permissions";
	public static final String PROPERTIES_PROPS						= "PropertiesProps";
	public static final String PROPERTY_DESC_PROPS					= "PropertyDescriptionProps";
	/**
	 * The lower-case first letter has no effect, since keys are lower-cased both when stored and
	 * when looked up.
	 */
	public static final String PUBLISH_REQUEST_PROPS				= "publishRequestProps";
	public static final String SECURITY_POLICIES_PROPS				= "SecurityPoliciesProps";
	public static final String SECURITY_POLICY_PROPS				= "SecurityPolicyProps";
	public static final String SECURITY_POLICY_PROPSII				= "SecurityPolicyPropsII";
	public static final String SECURITY_TEMPLATE_PROPS				= "SecurityTemplateProps";
	public static final String STYLETEMPLATE_PROPS					= "StyleTemplateProps";
	public static final String SUBFOLDERS_PROPS						= "SubFoldersProps";
	/**
	 * This key equals the property name carried by SUBSCRIBED_EVENTS_0, as PERMISSIONS and
	 * TEMPLATEPERMISSIONS equal theirs, so a caller cannot request that bare property alone: the
	 * name always expands to the full array. The inner FilterProp is added directly and never
	 * looked up again, so no loop results.
	 */
	public static final String SUBSCRIBED_EVENT_PROPS				= "SubscribedEvents";
	public static final String SUBSCRIPTION_PROPS					= "SubscriptionProps";
	public static final String SUBSCRIPTION_TARGET_PROPS			= "SubscriptionTargetProps";
	public static final String TEMPLATEPERMISSIONS					= "TemplatePermissions";
	public static final String USER_PROPS							= "UserProps";
	public static final String VERSION_SERIES_PROPS					= "VersionSeriesProps";
	public static final String WORKFLOW_DEFINITION_PROPS			= "WorkflowDefinitionProps";
	public static final String WORKFLOW_SUBSCRIPTION_PROPS			= "WorkflowSubscriptionProps";
	public static final String WORKFLOW_SUBSCRIPTION_PROPS2			= "WorkflowSubscriptionProps2";
	public static final String WORKFLOW_SUB_TARGET_PROPS			= "WorkflowSubscriptionTargetProps";
	
	//
	// XML Meta Data Object filter names
	//
	private static final String DOCUMENT_META	= "DocumentMeta";
	/**
	 * Though private, these keys can still be requested by callers, since setFilterProperty looks
	 * up any string; inside the map they are reached through REF_DOCUMENT_META and
	 * REF_WORKFLOW_META.
	 */
	private static final String WORKFLOW_META	= "WorkflowMeta";

	//
	// Element Map Entries
	//
	private static final FilterRef REF_CLASSDEF					= new FilterRef(CLASS_DEFINITION_PROPS,1);					// ClassDefinition Object -> ClassDescription Object
	/**
	 * Each FilterRef names another map key, and its offset is added to the current level before
	 * that key is expanded, so an offset of 1 puts the referenced properties one level deeper.
	 */
	private static final FilterRef REF_CLASSDESC				= new FilterRef(CLASS_DESCRIPTION_PROPS,1);					// ClassDescription Object
	private static final FilterRef REF_DOCUMENT					= new FilterRef(DOCUMENT_PROPS,1);							// Document Object -> DocumentMeta + ClassDescription Object
	/**
	 * Offset 0 expands DocumentMeta at the same level as the DocumentProps entry that refers to
	 * it, so its Id at offset 2 lands one level below DocumentProps' own Id at offset 1.
	 */
	private static final FilterRef REF_DOCUMENT_META			= new FilterRef(DOCUMENT_META,0);							// DocumentMeta -> Properties
	private static final FilterRef REF_FOLDER					= new FilterRef(FOLDER_PROPS,1);							// Folder Object -> ClassDescription Object
	private static final FilterRef REF_PERMISSIONS				= new FilterRef(PERMISSIONS,1);								// List of Permission Objects
	private static final FilterRef REF_SUBSCRIPTION_TARGET		= new FilterRef(SUBSCRIPTION_TARGET_PROPS,1);				// SubscriptionTarget Object -> Document + Folder + VersionSeries Object
	private static final FilterRef REF_TEMPLATEPERMISSIONS		= new FilterRef(TEMPLATEPERMISSIONS,1);						// List of TemplatePermission Objects
	private static final FilterRef REF_VERSION_SERIES			= new FilterRef(VERSION_SERIES_PROPS,1);					// VersionSeries Object
	private static final FilterRef REF_WORKFLOW_DEF				= new FilterRef(WORKFLOW_DEFINITION_PROPS,1);				// WorkflowDefinition Object
	private static final FilterRef REF_WORKFLOW_META			= new FilterRef(WORKFLOW_META,1);							// WorkflowDefinition MetaData
	private static final FilterRef REF_WORKFLOW_SUB_TARGET		= new FilterRef(WORKFLOW_SUB_TARGET_PROPS,1);
	
	/**
	 * The trailing digit of each FilterProp constant is its offset from the level at which its
	 * array is expanded; a property may appear with several offsets, such as Name from 0 to 3, and
	 * the merge keeps the highest level reached.
	 */
	private static final FilterProp ACCESS_ALLOWED_1			= new FilterProp(ACCESS_ALLOWED,1);
	private static final FilterProp ACCESS_MASK_1				= new FilterProp("AccessMask",1);
	private static final FilterProp ACCESS_TYPE_1				= new FilterProp("AccessType",1);							// used in permissions
	private static final FilterProp ALLOW_FOREIGN_OBJECT_1		= new FilterProp("AllowsForeignObject",1);
	private static final FilterProp ALLOW_INSTANCES_1			= new FilterProp("AllowsInstances",1);
	private static final FilterProp APPLYSTATEID_1				= new FilterProp("ApplyStateID",1);
	private static final FilterProp AUDITDEFINITIONS_0			= new FilterProp("AuditDefinitions",0);
	private static final FilterProp AUDIT_FAILURE_1				= new FilterProp("AuditFailure",1);
	private static final FilterProp AUDIT_SUCCESS_1				= new FilterProp("AuditSuccess",1);
	private static final FilterProp CARDINALITY_1				= new FilterProp("Cardinality",1);
	private static final FilterProp CHOICELIST_0				= new FilterProp("ChoiceList",0);
	private static final FilterProp CHOICELISTS_0				= new FilterProp("ChoiceLists",0);
	private static final FilterProp CHOICETYPE_1				= new FilterProp("ChoiceType",1);
	private static final FilterProp CHOICEINTEGERVALUE_1		= new FilterProp("ChoiceIntegerValue",1);
	private static final FilterProp CHOICESTRINGVALUE_1			= new FilterProp("ChoiceStringValue",1);
	private static final FilterProp CHOICEVALUES_1				= new FilterProp("ChoiceValues",1);
	private static final FilterProp CLASSDESC_0					= new FilterProp("ClassDescription",0);
	private static final FilterProp CONSTRAINT_MASK_2			= new FilterProp("ConstraintMask",2);
	private static final FilterProp MARKING_USE_GRANTED_2		= new FilterProp("MarkingUseGranted",2);
	private static final FilterProp CONTAINED_DOCUMENTS_1		= new FilterProp("ContainedDocuments",1);
	private static final FilterProp CONTAINEES_1				= new FilterProp("Containees",1);
	private static final FilterProp CURRENT_VERSION_1			= new FilterProp("CurrentVersion",1);
	private static final FilterProp DATA_TYPE_1					= new FilterProp("DataType",1);
	private static final FilterProp DESCRIPTION_1				= new FilterProp("Description",1);
	private static final FilterProp DESCRIPTIVE_TEXT_1			= new FilterProp("DescriptiveText",1);
	private static final FilterProp DISPLAY_NAME_1				= new FilterProp("DisplayName",1);
	private static final FilterProp DISPLAY_NAME_2				= new FilterProp("DisplayName",2);
	private static final FilterProp EVENT_CLASS_2				= new FilterProp("EventClass",2);
	private static final FilterProp FILTEREXPRESSION_1			= new FilterProp("FilterExpression",1);
	private static final FilterProp GRANTEE_NAME_1				= new FilterProp("GranteeName",1);
	private static final FilterProp GRANTEE_TYPE_1				= new FilterProp("GranteeType",1);
	private static final FilterProp ID_1						= new FilterProp("Id",1);
	private static final FilterProp ID_2						= new FilterProp("Id",2);
	private static final FilterProp IDS_1						= new FilterProp("Ids",1);
	private static final FilterProp INCLUDESUBCLASS_REQ_1		= new FilterProp("IncludeSubclassesRequested",1);
	private static final FilterProp INHERITABLE_DEPTH_1			= new FilterProp("InheritableDepth",1);
	private static final FilterProp ISHIDDENCONTAINER_1			= new FilterProp("IsHiddenContainer",1);
	private static final FilterProp ISMANLAUNCH_1				= new FilterProp("EnableManualLaunch",1);
	private static final FilterProp ISOREGION_1					= new FilterProp("IsolatedRegionNumber",1);
	private static final FilterProp IS_CURRENT_VERSION_1		= new FilterProp("IsCurrentVersion",1);
	private static final FilterProp IS_ENABLED_1				= new FilterProp("IsEnabled",1);
	private static final FilterProp IS_HIDDEN_1					= new FilterProp("IsHidden",1);
	private static final FilterProp IS_ORDERABLE_1				= new FilterProp("IsOrderable",1);
	private static final FilterProp IS_READ_ONLY_1				= new FilterProp("IsReadOnly",1);
	private static final FilterProp IS_RESERVED_1				= new FilterProp("IsReserved",1);
	private static final FilterProp IS_SEARCHABLE_1				= new FilterProp("IsSearchable",1);
	private static final FilterProp IS_SELECTABLE_1				= new FilterProp("IsSelectable",1);
	private static final FilterProp IS_SYSGEN_1					= new FilterProp("IsSystemGenerated",1);
	private static final FilterProp IS_VALUE_REQUIRED_1			= new FilterProp("IsValueRequired",1);
	private static final FilterProp IS_SYSOWNED_1				= new FilterProp("IsSystemOwned",1);
	private static final FilterProp IS_VERSIONING_ENABLED_1		= new FilterProp("IsVersioningEnabled",1);
	private static final FilterProp MAJOR_VERSION_NUMBER_1		= new FilterProp("MajorVersionNumber",1);
	private static final FilterProp MARKING_SET_1				= new FilterProp("MarkingSet",1);
	private static final FilterProp MARKING_VALUE_1				= new FilterProp("MarkingValue",1);
	private static final FilterProp MARKINGS_1					= new FilterProp("Markings",1);
	private static final FilterProp MAX_DATE_1					= new FilterProp("PropertyMaximumDateTime",1);
	private static final FilterProp MAX_DOUBLE_1				= new FilterProp("PropertyMaximumFloat64",1);
	private static final FilterProp MAX_LENGTH_BINARY_1			= new FilterProp("MaximumLengthBinary",1);
	private static final FilterProp MAX_LENGTH_STRING_1			= new FilterProp("MaximumLengthString",1);
	private static final FilterProp MAX_LONG_1					= new FilterProp("PropertyMaximumInteger32",1);
	private static final FilterProp MIN_DATE_1					= new FilterProp("PropertyMinimumDateTime",1);
	private static final FilterProp MIN_DOUBLE_1				= new FilterProp("PropertyMinimumFloat64",1);
	private static final FilterProp MIN_LONG_1					= new FilterProp("PropertyMinimumInteger32",1);
	private static final FilterProp MIME_TYPE_1					= new FilterProp("MimeType",1);
	private static final FilterProp MIME_TYPE_2					= new FilterProp("MimeType",2);
	private static final FilterProp MINOR_VERSION_NUMBER_1		= new FilterProp("MinorVersionNumber",1);
	private static final FilterProp NAME_0						= new FilterProp("Name",0);
	private static final FilterProp NAME_1						= new FilterProp("Name",1);
	private static final FilterProp NAME_2						= new FilterProp("Name",2);
	private static final FilterProp NAME_3						= new FilterProp("Name",3);
	private static final FilterProp PARENT_0					= new FilterProp("Parent",0);
	private static final FilterProp PERMISSIONS_0				= new FilterProp("Permissions",0);
	private static final FilterProp PERMISSION_SOURCE_1			= new FilterProp("PermissionSource",1);
	private static final FilterProp PRESERVE_DIRECT_PERMS_1		= new FilterProp("PreserveDirectPermissions",1);
	private static final FilterProp PROP_DESCS_0				= new FilterProp("PropertyDescriptions",0);
	private static final FilterProp PROP_DISPLAY_NAME_1			= new FilterProp("PropertyDisplayName",1);
	private static final FilterProp PROPERTY_DEFAULT_BINARY_1	= new FilterProp("PropertyDefaultBinary",1);
	private static final FilterProp PROPERTY_DEFAULT_BOOLEAN_1	= new FilterProp("PropertyDefaultBoolean",1);
	private static final FilterProp PROPERTY_DEFAULT_DATE_TIME_1= new FilterProp("PropertyDefaultDateTime",1);
	private static final FilterProp PROPERTY_DEFAULT_FLOAT64_1	= new FilterProp("PropertyDefaultFloat64",1);
	private static final FilterProp PROPERTY_DEFAULT_ID_1		= new FilterProp("PropertyDefaultId",1);
	private static final FilterProp PROPERTY_DEFAULT_INTEGER32_1= new FilterProp("PropertyDefaultInteger32",1);
	private static final FilterProp PROPERTY_DEFAULT_OBJECT_1	= new FilterProp("PropertyDefaultObject",1);
	private static final FilterProp PROPERTY_DEFAULT_STRING_1	= new FilterProp("PropertyDefaultString",1);
	private static final FilterProp REQUIRED_CLASS_2			= new FilterProp("RequiredClass",2);
	private static final FilterProp REQUIRES_UNIQUE_ELEM_1		= new FilterProp("RequiresUniqueElements",1);
	private static final FilterProp SECURITY_POLICY_0			= new FilterProp("SecurityPolicy",0);
	private static final FilterProp SECURITY_POLICIES_0			= new FilterProp("SecurityPolicies",0);
	private static final FilterProp SECURITY_PROXY_TYPE_1		= new FilterProp("SecurityProxyType",1);
	private static final FilterProp SECURITY_TEMPLATES_1		= new FilterProp("SecurityTemplates",1);
	private static final FilterProp SETTABILITY_1				= new FilterProp("Settability",1);
	private static final FilterProp SHORT_NAME_1				= new FilterProp("ShortName",1);
	private static final FilterProp SUB_FOLDERS_1				= new FilterProp("SubFolders",1);
	private static final FilterProp SUBJECT_1					= new FilterProp("Subject",1);
	private static final FilterProp SUBSCRIBED_EVENTS_0			= new FilterProp("SubscribedEvents",0);
	private static final FilterProp SUBSCRIPTION_TARGET_1		= new FilterProp("SubscriptionTarget",1);
	private static final FilterProp SUPERCLASS_DEF_1			= new FilterProp("SuperclassDefinition",1);
	private static final FilterProp SYMBOLIC_NAME_1				= new FilterProp("SymbolicName",1);
	private static final FilterProp SYMBOLIC_NAME_2				= new FilterProp("SymbolicName",2);
	private static final FilterProp SYMBOLIC_NAME_3				= new FilterProp("SymbolicName",3);
	private static final FilterProp TEMPLATEPERMISSIONS_0		= new FilterProp("TemplatePermissions",0);
	private static final FilterProp VALUE_2						= new FilterProp(VALUE,2);
	private static final FilterProp VERSION_SERIES_1			= new FilterProp("VersionSeries",1);
	private static final FilterProp VERSION_STATUS_1			= new FilterProp("VersionStatus",1);
	private static final FilterProp VWVERSION_1					= new FilterProp("VWVersion",1);
	private static final FilterProp WORKFLOW_DEF_0				= new FilterProp("WorkflowDefinition",0);
	private static final FilterProp WORKFLOW_SUBS_1				= new FilterProp("WorkflowSubscriptions",1);
	
	//
	// Define Filters for XML objects as a list of FilterElements
	//
	private static FilterElement auditDefinitionProps[] = {
		AUDITDEFINITIONS_0,INCLUDESUBCLASS_REQ_1,EVENT_CLASS_2,ID_2,NAME_2,SYMBOLIC_NAME_2,AUDIT_FAILURE_1,AUDIT_SUCCESS_1,SUPERCLASS_DEF_1
	};
	
	/**
	 * Expanded at level 1, this gives ChoiceLists, ChoiceList and Name at 1 and the other six
	 * properties at 2.
	 */
	private static FilterElement choiceListProps[] = {
		CHOICELISTS_0, CHOICELIST_0, NAME_0, CHOICEVALUES_1, CHOICETYPE_1, ID_1, DISPLAY_NAME_1, 
		CHOICESTRINGVALUE_1, CHOICEINTEGERVALUE_1
	};
	
	/**
	 * Holds only a reference, so ClassDefinitionProps at level 1 yields ClassDescription at 2 and
	 * SymbolicName, Id and Name at 3.
	 */
	private static FilterElement classDefinitionProps[] = { REF_CLASSDESC };
	
	/**
	 * Unlike classDescriptionProps, nothing here sits at the request level; Name and SymbolicName
	 * land three levels below it.
	 */
	private static FilterElement classDescriptionFullProps[] = {
		ALLOW_INSTANCES_1, ID_1, NAME_3, SYMBOLIC_NAME_3, DESCRIPTIVE_TEXT_1, IS_HIDDEN_1
	};
	
	private static FilterElement classDescriptionProps[] = {
		CLASSDESC_0, SYMBOLIC_NAME_1, ID_1, NAME_1
	};

	/**
	 * Both container arrays put their own property one level down and expand DocumentProps one
	 * level down as well, so from level 1 the document Id ends at 3 and the DocumentMeta Id at 4.
	 */
	private static FilterElement containedDocumentsProps[] = {
		CONTAINED_DOCUMENTS_1, REF_DOCUMENT 
	};

	private static FilterElement containeesProps[] = {
		CONTAINEES_1, REF_DOCUMENT 
	};
	
	private static FilterElement customObjectProps[] = {
		ID_1, REF_CLASSDESC, REF_PERMISSIONS
	};
	
	private static FilterElement defaultObjectProps[] = {
		DISPLAY_NAME_1, MARKING_VALUE_1, ACCESS_ALLOWED_1, PROP_DISPLAY_NAME_1
	};

	/**
	 * Traced at level 1: Id goes in at 2, DocumentMeta expands at 1 and raises Id to 3 and adds
	 * MimeType at 3, then ClassDescriptionProps expands at 2, adding ClassDescription at 2 and
	 * SymbolicName and Name at 3.
	 */
	private static FilterElement documentProps[] = {
		ID_1, REF_DOCUMENT_META, REF_CLASSDESC
	};

	private static FilterElement documentMeta[] = {
		ID_2, IS_CURRENT_VERSION_1, IS_RESERVED_1, 
		VERSION_STATUS_1, IS_VERSIONING_ENABLED_1, 
		MIME_TYPE_2, MAJOR_VERSION_NUMBER_1, 
		MINOR_VERSION_NUMBER_1, VERSION_SERIES_1, CURRENT_VERSION_1  
	};

	private static FilterElement folderProps[] = {
		ISHIDDENCONTAINER_1, REF_CLASSDESC 
	};
	
	private static FilterElement groupProps[] = {
		ID_1,NAME_1,DISPLAY_NAME_1,SHORT_NAME_1
	};
	
	private static FilterElement linkProps[] = {
		ID_1,NAME_1,REF_CLASSDESC
	};
	
	private static FilterElement markingProps[] = {
		MARKING_SET_1,MARKINGS_1,ID_2,VALUE_2,CONSTRAINT_MASK_2,MARKING_USE_GRANTED_2
	};

	private static FilterElement objectStoreProps[] = {
		ID_1,DISPLAY_NAME_1
	};
	
	private static FilterElement parentFolderProps[] = {
		PARENT_0, REF_CLASSDESC 
	};

	/**
	 * Identical to templatePermissions except for the leading property, which names the collection
	 * and stays at the request level.
	 */
	private static FilterElement permissions[] = {
		PERMISSIONS_0, ACCESS_MASK_1, ACCESS_TYPE_1, GRANTEE_NAME_1,
		GRANTEE_TYPE_1, INHERITABLE_DEPTH_1, PERMISSION_SOURCE_1
	};
	
	private static FilterElement propertiesProps[] = {
		ID_1, NAME_1, REF_CLASSDESC 
	};

	/**
	 * Only PropertyDescriptions sits at the request level; most fields are one level down, while
	 * Id, RequiredClass, SymbolicName and DisplayName are two down.
	 */
	private static FilterElement propertyDescriptionProps[] = {
		PROP_DESCS_0, CARDINALITY_1, DATA_TYPE_1, DESCRIPTIVE_TEXT_1,
		ID_2, IS_HIDDEN_1, IS_ORDERABLE_1, IS_READ_ONLY_1, IS_RESERVED_1,
		IS_SEARCHABLE_1, IS_SELECTABLE_1, IS_SYSGEN_1, IS_VALUE_REQUIRED_1,
		IS_SYSOWNED_1, REQUIRES_UNIQUE_ELEM_1, SETTABILITY_1, NAME_1,
		MAX_LENGTH_STRING_1, MAX_LENGTH_BINARY_1, MAX_DATE_1, MIN_DATE_1,
		MAX_LONG_1, MIN_LONG_1, MAX_DOUBLE_1, MIN_DOUBLE_1, 
		ALLOW_FOREIGN_OBJECT_1, SECURITY_PROXY_TYPE_1, REQUIRED_CLASS_2, 
		SYMBOLIC_NAME_2, DISPLAY_NAME_2, IDS_1, PROPERTY_DEFAULT_BINARY_1, 
		PROPERTY_DEFAULT_BOOLEAN_1, PROPERTY_DEFAULT_DATE_TIME_1, 
		PROPERTY_DEFAULT_FLOAT64_1, PROPERTY_DEFAULT_ID_1, 
		PROPERTY_DEFAULT_INTEGER32_1, PROPERTY_DEFAULT_OBJECT_1, PROPERTY_DEFAULT_STRING_1
	};

	private static FilterElement publishRequestProps[] = {
		ID_1, REF_CLASSDESC, REF_PERMISSIONS
	};
	
	/**
	 * The three security policy arrays differ only in their leading request-level property:
	 * SecurityPolicies, none, or SecurityPolicy.
	 */
	private static FilterElement securityPoliciesProps[] = {
		SECURITY_POLICIES_0, ID_1, NAME_1, DESCRIPTIVE_TEXT_1, PRESERVE_DIRECT_PERMS_1, REF_CLASSDESC
	};
	
	private static FilterElement securityPolicyProps[] = {
		ID_1, NAME_1, DESCRIPTIVE_TEXT_1, PRESERVE_DIRECT_PERMS_1, REF_CLASSDESC
	};
	
	private static FilterElement securityPolicyPropsII[] = {
		SECURITY_POLICY_0, ID_1, NAME_1, DESCRIPTIVE_TEXT_1, PRESERVE_DIRECT_PERMS_1, REF_CLASSDESC
	};

	/**
	 * From level 1, REF_TEMPLATEPERMISSIONS expands at 2, so the TemplatePermissions property sits
	 * at 2 and the access and grantee fields at 3.
	 */
	private static FilterElement securityTemplateProps[] = {
		SECURITY_TEMPLATES_1, ID_1, NAME_1, DESCRIPTIVE_TEXT_1, 
		PRESERVE_DIRECT_PERMS_1, REF_CLASSDESC, IS_ENABLED_1,
		REF_TEMPLATEPERMISSIONS, APPLYSTATEID_1, DISPLAY_NAME_2
	};
	
	private static FilterElement styleTemplateProps[] = {
		ID_1, DESCRIPTION_1, REF_CLASSDESC, REF_PERMISSIONS
	};
	
	private static FilterElement subfoldersProps[] = {
		SUB_FOLDERS_1, REF_FOLDER 
	};

	private static FilterElement subscribedEvents[] = {
		SUBSCRIBED_EVENTS_0, EVENT_CLASS_2, ID_1, DISPLAY_NAME_1 
	};
	
	private static FilterElement subscriptionProps[] = {
		ID_1, DISPLAY_NAME_1, DESCRIPTIVE_TEXT_1, REF_CLASSDESC
	};

	/**
	 * FolderProps and VersionSeriesProps each reach ClassDescriptionProps, which is walked again
	 * for every reference; the merge absorbs the repeated names.
	 */
	private static FilterElement subscriptionTargetProps[] = {
		SUBSCRIPTION_TARGET_1, REF_DOCUMENT, REF_FOLDER, REF_VERSION_SERIES
	};

	private static FilterElement templatePermissions[] = {
		TEMPLATEPERMISSIONS_0, ACCESS_MASK_1, ACCESS_TYPE_1, GRANTEE_NAME_1,
		GRANTEE_TYPE_1, INHERITABLE_DEPTH_1, PERMISSION_SOURCE_1
	};

	private static FilterElement userProps[] = {
		ID_1,NAME_1,DISPLAY_NAME_1,SHORT_NAME_1
	};

	private static FilterElement versionSeriesProps[] = {
		ID_1, IS_RESERVED_1, IS_VERSIONING_ENABLED_1, REF_CLASSDESC
	};
	
	/**
	 * Shares most version fields with documentMeta but lists MimeType at offset 1 rather than 2,
	 * adds VWVersion, and has no VersionStatus or CurrentVersion.
	 */
	private static FilterElement workflowDefinitionProps[] = {
		WORKFLOW_DEF_0, ID_2, IS_CURRENT_VERSION_1, IS_RESERVED_1, 
		IS_VERSIONING_ENABLED_1, MIME_TYPE_1, MAJOR_VERSION_NUMBER_1, 
		MINOR_VERSION_NUMBER_1, VWVERSION_1, VERSION_SERIES_1  
	};
	
	private static FilterElement workflowMeta[] = {
		ID_1,NAME_1,DESCRIPTIVE_TEXT_1,ISOREGION_1,VWVERSION_1,FILTEREXPRESSION_1,ISMANLAUNCH_1,SUBJECT_1
	};

	/**
	 * This gives the deepest chain in the map: from level 1, WorkflowSubscriptionTargetProps
	 * expands at 2, SubscriptionTargetProps at 3, DocumentProps at 4, and the DocumentMeta Id ends
	 * at 6.
	 */
	private static FilterElement workflowSubscriptionProps[] = {
		REF_WORKFLOW_META, REF_WORKFLOW_DEF, REF_CLASSDESC, REF_WORKFLOW_SUB_TARGET, 
		WORKFLOW_SUBS_1, SUPERCLASS_DEF_1, INCLUDESUBCLASS_REQ_1
	};
	
	private static FilterElement workflowSubscriptionProps2[] = {
		REF_WORKFLOW_META, REF_WORKFLOW_DEF, REF_CLASSDESC 
	};

	/**
	 * Both entries are references, so this array contributes no property at its own level.
	 */
	private static FilterElement workflowSubTargetProps[] = {
		REF_SUBSCRIPTION_TARGET, REF_CLASSDEF 
	};

	
	//
	// Constructor
	//
	public XmlFilterMap() {
		// Each instance owns this list; the static map is shared by all instances.
		elements = new ArrayList();
	}

	//
	// Instance Methods
	//
	public void setFilterProperty(String[] propNames) {
		// Defaults the level to 1; every offset in the map is added on top of it.
		setFilterProperty(propNames,1);
	}
	/**
	 * A null array is ignored; names are expanded in order, and a null entry throws
	 * NullPointerException when it is lower-cased for lookup.
	 */
	public void setFilterProperty(String[] propNames, int recursionLevel) {
		if ( propNames != null )
			for ( int i=0; i < propNames.length; i++ )
				setFilterProperty(propNames[i],recursionLevel);
	}
	public void setFilterProperty(String propName) {
		setFilterProperty(propName,1);
	}
	/**
	 * A name with no map entry is added as a property unchanged, keeping the caller's letter case.
	 */
	public void setFilterProperty(String propName, int recursionLevel) {
		parseFilterRequest(propName, recursionLevel);
	}
	
	/**
	 * Appends a type entry without looking for an existing one, so repeated calls leave repeated
	 * entries; the string becomes a FilteredPropertyType only in getPropertyFilter.
	 */
	public void setFilterType( String type, int recursionLevel ) {
		type t = new type();
		t.typeName = type;
		t.recursion = recursionLevel;
		elements.add(t);
	}
	
	public void clear() {
		// Removes requested properties and types only; the shared map is untouched, so the
		// instance can be filled again.
		elements.clear();
	}
	
	// Resolves an XML filter name into its FilterElements (FilterProp and FilterRef),
	// following references recursively; names without a map entry are added as plain properties.
	// For example, ChoiceListProps expands to the properties to obtain for the list of ChoiceList elements
	private void parseFilterRequest( String propName, int recursionLevel ) {
		// Lookup ignores case: "documentprops" and "DocumentProps" reach the same array.
		FilterElement fe[] = (FilterElement[])getElementMapEntry(propName);
		// An unregistered name, including a FilterRef target that has no map entry, falls back to
		// a plain property at the current level.
		if ( fe != null ) {
			for ( int i=0; i < fe.length; i++ ) {
				// A FilterProp's name is added directly and never looked up again, even when it
				// equals a map key such as Permissions.
				if ( fe[i] instanceof FilterProp ) {
					int level = recursionLevel + ((FilterProp)fe[i]).recursionOffset;
					addFilterPropToElements(((FilterProp)fe[i]).propName, level);
				}
				else if ( fe[i] instanceof FilterRef ) {
					int level = recursionLevel + ((FilterRef)fe[i]).recursionOffset;
					// No visited set is kept: a key shared by several references is expanded each
					// time, and a cycle among references would recurse until StackOverflowError.
					// The references registered in initElementMap form no cycle.
					parseFilterRequest(((FilterRef)fe[i]).refName, level);
				}
			}
		}
		else
			addFilterPropToElements(propName, recursionLevel);
	}
	
	// Retrieve PropertyFilter which encompasses all of the Filter Element Extensions
	// which have been specified.
	public PropertyFilter getPropertyFilter() {
		// A new PropertyFilter is built on each call and the list is left intact, so calling again
		// without clear gives the same includes.
		PropertyFilter propFilter = new PropertyFilter();

		for ( Iterator iter = elements.iterator(); iter.hasNext(); ) {
			Object obj = iter.next();
			// Entries are passed in list order, which is first-request order, since merges update
			// entries in place.
			if ( obj instanceof element ) {
				element e = (element)obj;
				propFilter.addIncludeProperty(e.recursion,null,null,e.propName,null);
			}
			else if ( obj instanceof type ) {
				type t = (type)obj;
				// The stored string is converted here, once per type entry, repeated entries
				// included.
				propFilter.addIncludeType(t.recursion, null, null,
					FilteredPropertyType.getInstanceFromString(t.typeName), null);
			}
		}
		
		return propFilter;
	}

	// Method to add the non-deprecated replacements of deprecated properties in propList to the filter
	// Returns array of translated deprecated properties 
	public String[] deprecatedPropertiesParameterHack( String[] propList ) {
		// Stays null when no deprecated name is found, so callers get null rather than an empty
		// array.
		String depProps[] = null;
		
		// propList must be non-null; its length is read without a check.
		for ( int i=0; i < propList.length; i++ ) {
			//
			// Populate IsolatedRegion w/ IsolatedRegionNumber
			//
			if ( propList[i].equalsIgnoreCase("IsolatedRegion") ) {
				// The match ignores case, but the replacement is always requested at level 1 and
				// merged like any other property.
				setFilterProperty("IsolatedRegionNumber");
				
				// Populate Deprecated Property List
				depProps = new String[1];
				// The fixed spelling is returned, not the caller's: an input of "isolatedregion"
				// yields {"IsolatedRegion"}.
				depProps[0] = "IsolatedRegion";
				// Only the first match matters; the result never holds more than one name.
				break;
			}
		}
		return depProps;
	}

	// Method to associate XML Filter Strings to collections of FilterElements. The FilterElements
	// point to properties (names) and other FilterElements (via the reference type) to populate
	// the PropertyFilter object
	private static void initElementMap() {
		// The static block that calls this comes after every array declaration, so each array is
		// already built when stored; run earlier, it would store nulls, and every name would then
		// fall through to a plain property. The keys registered here all differ, ignoring case, so
		// their order does not change the map.
		putElementMapEntry(AUDIT_DEFINITION_PROPS, auditDefinitionProps);
		putElementMapEntry(CHOICE_LIST_PROPS, choiceListProps);
		putElementMapEntry(CLASS_DEFINITION_PROPS, classDefinitionProps);
		putElementMapEntry(CLASS_DESCRIPTION_FULL_PROPS, classDescriptionFullProps);
		putElementMapEntry(CLASS_DESCRIPTION_PROPS, classDescriptionProps);
		putElementMapEntry(CONTAINED_DOCUMENTS_PROPS, containedDocumentsProps);
		putElementMapEntry(CONTAINEES_PROPS, containeesProps);
		putElementMapEntry(CUSTOM_OBJECT_PROPS, customObjectProps);
		putElementMapEntry(DEFAULT_OBJECT_PROPS, defaultObjectProps);
		putElementMapEntry(DOCUMENT_PROPS, documentProps);
		putElementMapEntry(DOCUMENT_META, documentMeta);
		putElementMapEntry(FOLDER_PROPS, folderProps);
		putElementMapEntry(GROUP_PROPS, groupProps);
		putElementMapEntry(LINK_PROPS, linkProps);
		putElementMapEntry(MARKING_PROPS, markingProps);
		putElementMapEntry(OBJECT_STORE_PROPS, objectStoreProps);
		putElementMapEntry(PARENT_FOLDER_PROPS, parentFolderProps);
		putElementMapEntry(PERMISSIONS, permissions);
		putElementMapEntry(PROPERTIES_PROPS, propertiesProps);
		putElementMapEntry(PROPERTY_DESC_PROPS, propertyDescriptionProps);
		putElementMapEntry(PUBLISH_REQUEST_PROPS, publishRequestProps);
		putElementMapEntry(SECURITY_POLICIES_PROPS, securityPoliciesProps);
		putElementMapEntry(SECURITY_POLICY_PROPS, securityPolicyProps);
		putElementMapEntry(SECURITY_POLICY_PROPSII, securityPolicyPropsII);
		putElementMapEntry(SECURITY_TEMPLATE_PROPS, securityTemplateProps);
		putElementMapEntry(STYLETEMPLATE_PROPS, styleTemplateProps);
		putElementMapEntry(SUBFOLDERS_PROPS, subfoldersProps);
		putElementMapEntry(SUBSCRIBED_EVENT_PROPS, subscribedEvents);
		putElementMapEntry(SUBSCRIPTION_PROPS, subscriptionProps);
		putElementMapEntry(SUBSCRIPTION_TARGET_PROPS, subscriptionTargetProps);
		putElementMapEntry(TEMPLATEPERMISSIONS, templatePermissions);
		putElementMapEntry(USER_PROPS, userProps);
		putElementMapEntry(VERSION_SERIES_PROPS, versionSeriesProps);
		putElementMapEntry(WORKFLOW_DEFINITION_PROPS, workflowDefinitionProps);
		putElementMapEntry(WORKFLOW_META, workflowMeta);
		putElementMapEntry(WORKFLOW_SUB_TARGET_PROPS, workflowSubTargetProps);
		putElementMapEntry(WORKFLOW_SUBSCRIPTION_PROPS, workflowSubscriptionProps);
		putElementMapEntry(WORKFLOW_SUBSCRIPTION_PROPS2, workflowSubscriptionProps2);
	}
	static { initElementMap(); }
	
	//
	// Static Methods
	//
	private static void putElementMapEntry(String propName, FilterElement element[]) {
		// the first entry for a name is kept
		if ( !elementMap.containsKey(propName.toLowerCase()) )
			elementMap.put(propName.toLowerCase(),element);
	}
	private static Object getElementMapEntry(String propName) {
		// Lower-cases the same way as when storing, so lookups ignore case; an unregistered name
		// returns null, and a null name throws NullPointerException.
		return elementMap.get(propName.toLowerCase());
	}

	//
	// Private/Helper Methods
	//
	private void addFilterPropToElements(String propName, int recursion) {
		// The list does not grow during the scan, so its size can be read once.
		int size = elements.size();
		boolean add = true;
		
		for ( int i=0; i < size; i++ ) {
			Object obj = elements.get(i);
			if ( obj instanceof element ) {
				element e = (element)obj;
				// Matching here is exact and case-sensitive, unlike map lookup: requesting "id"
				// after a map entry added "Id" leaves two entries.
				if ( e.propName.compareTo(propName) == 0 ) {
					// Keeps the deepest level requested: Id at 2 and then Id at 3 leave one entry
					// at 3, and a later request at 1 changes nothing.
					if ( recursion > e.recursion )
						e.recursion = recursion;
					add = false;
					break;
				}
			}
			else if ( obj instanceof type ) {
				type t = (type)obj;
				// A type entry whose name equals the property also absorbs the request, raising
				// its level instead of adding a property.
				if ( t.typeName.compareTo(propName) == 0 ) {
					if ( recursion > t.recursion )
						t.recursion = recursion;
					add = false;
					break;
				}
			}
		}
		
		// New names go to the end, so each exact name appears at most once among property entries.
		if ( add ) {
			element e = new element();
			e.propName = propName;
			e.recursion = recursion;
			elements.add(e);
		}
	}

	
	//
	// Helper Classes
	//
	private static abstract class FilterElement {
	}
	/**
	 * A reference to another map key, expanded recursively by parseFilterRequest; a refName with
	 * no map entry would be added as a plain property.
	 */
	private static final class FilterRef extends FilterElement {
		String refName;
		int recursionOffset;
		FilterRef(String refName,int recursionOffset) {
			this.refName = refName;
			this.recursionOffset = recursionOffset;
		}
	}
	/**
	 * A single property name with its offset; parseFilterRequest adds it as given, without another
	 * lookup.
	 */
	private static final class FilterProp extends FilterElement {
		String propName;
		int recursionOffset;
		FilterProp(String propName,int recursionOffset) {
			this.propName = propName;
			this.recursionOffset = recursionOffset;
		}
	}
	
	/**
	 * A type request from setFilterType; recursion is an absolute level, not an offset, and a
	 * later property request with the same name can raise it.
	 */
	private static class type {
		String typeName;
		int recursion;
	}
	
	/**
	 * A resolved property request; recursion is the absolute level, the highest seen for that
	 * exact name.
	 */
	private static class element {
		String propName;
		int recursion;
	}
	
}
