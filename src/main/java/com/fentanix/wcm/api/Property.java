package com.fentanix.wcm.api;

import java.io.Serializable;
import java.util.Date;

/**
* The <code>Property</code> interface represents a property of a content engine object.
* <p />
* A <code>Property</code> represents a property of a content engine object. In general, a property 
* is a string, integer, double, or date-time value that is associated with an object.
*/
public interface Property extends Serializable
{
   //////////////////////////////////////////////////////////////////////////////////////////////
   //
   // constants...
   //
   //////////////////////////////////////////////////////////////////////////////////////////////
   
   /**
   * Indicates that the specified property 
   * does not have any underlying data type.
   */
   public static final int TYPE_UNSPECIFIED = 0;
   
   /** 
   * Indicates that the specified property holds binary data. 
   */
   public static final int TYPE_BINARY = 1;
   /** 
   * Indicates that the specified property holds a boolean value. 
   */
   public static final int TYPE_BOOLEAN = 2;
   /** 
   * Indicates that the specified property holds a date-time value. 
   */
   public static final int TYPE_DATE = 3;
   /** 
   * Indicates that the specified property holds a floating-point value. 
   */
   public static final int TYPE_DOUBLE = 4;
   /** 
   * Indicates that the specified property holds a GUID. 
   */
   public static final int TYPE_GUID = 5;
   /** 
   * Indicates that the specified property holds an integer value. 
   */
   public static final int TYPE_INTEGER = 6;
   /** 
   * Indicates that the specified property holds an object value. 
   */
   public static final int TYPE_OBJECT = 7;
   /** 
   * Indicates that the specified property holds a string value. 
   */
   public static final int TYPE_STRING = 8;

   /**
    * These are property names, not the int data-type codes above. Each is a compile-time constant,
    * so Java copies its value into every class that uses it, and a changed value reaches callers
    * only after they are recompiled. Because they sit on an interface, every implementing class
    * and subinterface can use them unqualified, and a field of the same name declared there hides
    * the constant.
    */
   public static final String ACCESS_MASK = "AccessMask";
   public static final String ACCESS = "Access";
   public static final String ACCESS_TYPE = "AccessType";
   public static final String ALLOWS_INSTANCES = "AllowsInstances";
   public static final String ALL_REALMS = "AllRealms";
   public static final String ANNOTATIONS = "Annotations";
   public static final String APPLICATION_NAME = "ApplicationName";
   /**
    * This value ends in upper-case "ID", while FilteredPropertyId and ReflectivePropertyId end in
    * "Id". String equality in Java is case-sensitive, so copy each value exactly rather than
    * building it from the constant name.
    */
   public static final String ASSOCIATED_PROPERTY_ID = "AssociatedPropertyID";
   public static final String AUDIT_LEVEL = "AuditLevel";
   public static final String CAN_BE_DEMOTED = "CanBeDemoted";
   public static final String CARDINALITY = "Cardinality";
   public static final String CBR_ENGINE_TYPE = "CbrEngineType";
   public static final String CHOICE_INTEGER_VALUE = "ChoiceIntegerValue";
   /**
    * Singular and plural names sit side by side here and elsewhere, such as CHOICE_LIST and
    * CHOICE_LISTS, or OBJECT_STORE and OBJECT_STORES. Their values differ only by a trailing "s",
    * so picking the wrong one still compiles and names another property.
    */
   public static final String CHOICE_LIST = "ChoiceList";
   public static final String CHOICE_LISTS = "ChoiceLists";
   public static final String CHOICE_STRING_VALUE = "ChoiceStringValue";
   public static final String CHOICE_TYPE = "ChoiceType";
   public static final String CHOICE_VALUES = "ChoiceValues";
   public static final String CLASSIFICATION_STATUS = "ClassificationStatus";
   /**
    * The plural is declared before the singular. The declaration order of these constants has no
    * effect on their values.
    */
   public static final String CLASS_DESCRIPTIONS = "ClassDescriptions";
   public static final String CLASS_DESCRIPTION = "ClassDescription";
   public static final String COMPUTERS = "Computers";
   public static final String CONTAINED_DOCUMENTS = "ContainedDocuments";
   public static final String CONTAINEES = "Containees";
   public static final String CONTAINERS = "Containers";
   public static final String CONTAINMENT_NAME = "ContainmentName";
   public static final String CONTENT_ACCESS_RECORDING_LEVEL = "ContentAccessRecordingLevel";
   public static final String CONTENT_ELEMENTS = "ContentElements";
   public static final String CONTENT_ELEMENTS_PRESENT = "ContentElementsPresent";
   public static final String CONTENT_INDEX_FILE_STORE = "ContentIndexFileStore";
   public static final String CONTENT_LOCATION = "ContentLocation";
   public static final String CONTENT_RETENTION_DATE = "ContentRetentionDate";
   public static final String CONTENT_SIZE = "ContentSize";
   public static final String CONTENT_TYPE = "ContentType";
   public static final String COUNT = "Count";
   public static final String CREATOR = "Creator";
   public static final String CURRENT_STATE = "CurrentState";
   public static final String CURRENT_VERSION = "CurrentVersion";
   public static final String CUSTOM_TEMPLATE_CONTENT = "CustomTemplateContent";
   public static final String CUSTOM_TEMPLATE_NAME = "CustomTemplateName";
   public static final String DATABASE_CONNECTION_STRING = "DatabaseConnectionString";
   public static final String DATABASE_NAME = "DatabaseName";
   public static final String DATABASE_SERVER_NAME = "DatabaseServerName";
   public static final String DATABASE_TYPE = "DatabaseType";
   /**
    * DATA_TYPE is a property name string. It is not one of the int codes that getType() returns.
    */
   public static final String DATA_TYPE = "DataType";
   public static final String DATE_CONTENT_LAST_ACCESSED = "DateContentLastAccessed";
   public static final String DATE_CREATED = "DateCreated";
   public static final String DATE_LAST_MODIFIED = "DateLastModified";
   public static final String DEFAULT_INSTANCE_OWNER = "DefaultInstanceOwner";
   public static final String DEFAULT_INSTANCE_PERMISSIONS = "DefaultInstancePermissions";
   public static final String DEFAULT_QUERY_BATCH_SIZE = "DefaultQueryBatchSize";
   public static final String DEFAULT_QUERY_ROW_LIMIT = "DefaultQueryRowLimit";
   public static final String DEFAULT_QUERY_TIME_LIMIT = "DefaultQueryTimeLimit";
   public static final String DEFAULT_VALUE = "DefaultValue";
   public static final String DEFAULT_RESERVATION_TYPE = "DefaultReservationType";
   public static final String DELETION_ACTION = "DeletionAction";
   public static final String DEPENDENT_DOCUMENTS = "DependentDocuments";
   public static final String DESCRIPTION = "Description";
   public static final String DESCRIPTIVE_TEXT = "DescriptiveText";
   public static final String DESTINATION_DOCUMENTS = "DestinationDocuments";
   public static final String DISPLAY_NAME = "DisplayName";
   public static final String DOCUMENT_TITLE = "DocumentTitle";
   public static final String DOCUMENT_CLASSIFICATION_ACTIONS = "DocumentClassificationActions";
   public static final String DOCUMENT_LIFECYCLE_ACTIONS = "DocumentLifecycleActions";
   public static final String DOCUMENT_LIFECYCLE_POLICIES = "DocumentLifecyclePolicies";
   public static final String DOCUMENT_LIFECYCLE_POLICY = "DocumentLifecyclePolicy";
   public static final String DOCUMENT_STATES = "DocumentStates";
   public static final String DOMAIN = "Domain";
   public static final String ELEMENT_SEQUENCE_NUMBER = "ElementSequenceNumber";
   public static final String ENABLE_MANUAL_LAUNCH = "EnableManualLaunch";
   /**
    * EntryTemplateId ends in "Id", while the values of LOOKUP_ID_LIST and PROVIDER_ID use "ID".
    */
   public static final String ENTRY_TEMPLATE_ID = "EntryTemplateId";
   public static final String ENTRY_TEMPLATE_LAUNCHED_WORKFLOW_NUMBER = "EntryTemplateLaunchedWorkflowNumber";
   public static final String ENTRY_TEMPLATE_OBJECT_STORE_NAME = "EntryTemplateObjectStoreName";
   public static final String ENUM_BATCH_SIZE = "EnumBatchSize";
   public static final String ERROR_CATEGORY = "ErrorCategory";
   public static final String ERROR_DESCRIPTION = "ErrorDescription";
   public static final String EVENT_ACTION = "EventAction";
   public static final String EVENT_ACTIONS = "EventActions";
   public static final String EXPRESSION = "Expression";
   public static final String FILE_STORES = "FileStores";
   public static final String FILTERED_PROPERTY_ID = "FilteredPropertyId";
   public static final String FILTER_EXPRESSION = "FilterExpression";
   public static final String FOLDER_NAME = "FolderName";
   public static final String FOLDERS_FILED_IN = "FoldersFiledIn";
   public static final String GRANTEE_NAME = "GranteeName";
   public static final String GRANTEE_TYPE = "GranteeType";
   public static final String GROUPS = "Groups";
   public static final String HAS_CHOICES = "HasChoices";
   public static final String HAS_HIERARCHY = "HasHierarchy";
   public static final String HAS_INCLUDE_SUBCLASSES = "HasIncludeSubclasses";
   public static final String HAS_PROPER_SUBCLASS_PROPERTIES = "HasProperSubclassProperties";
   public static final String HEAD = "Head";
   /**
    * ID and IDS differ by one trailing letter, in both the name and the value.
    */
   public static final String ID = "Id";
   public static final String IDS = "Ids";
   public static final String IMMEDIATE_SUBCLASS_DESCRIPTIONS = "ImmediateSubclassDescriptions";
   public static final String INCLUDE_SUBCLASSES_REQUESTED = "IncludeSubclassesRequested";
   public static final String INHERITABLE_DEPTH = "InheritableDepth";
   public static final String INPUT_DOCUMENT = "InputDocument";
   public static final String INPUT_FORMATS = "InputFormats";
   public static final String INSTANCE_TYPE = "InstanceType";
   public static final String IS_CURRENT_VERSION = "IsCurrentVersion";
   public static final String IS_DIRTY = "IsDirty";
   public static final String IS_ENABLED = "IsEnabled";
   public static final String IS_FROZEN_VERSION = "IsFrozenVersion";
   public static final String IS_HIDDEN = "IsHidden";
   public static final String IS_HIDDEN_CONTAINER = "IsHiddenContainer";
   public static final String IS_HIERARCHICAL = "IsHierarchical";
   public static final String IS_IN_EXCEPTION_STATE = "IsInExceptionState";
   public static final String IS_INDEXING_PAUSED = "IsIndexingPaused";
   public static final String IS_NAME_PROPERTY = "IsNameProperty";
   /**
    * ISOLATED_REGION and ISOLATED_REGION_NUMBER sit among the IS_ names by spelling only, and
    * their constant names have no IS_ prefix. IS_SYSTEM_OWNED appears much further down, so search
    * the whole list before adding an IS_ name.
    */
   public static final String ISOLATED_REGION = "IsolatedRegion";
   public static final String ISOLATED_REGION_NUMBER = "IsolatedRegionNumber";
   public static final String IS_ORDERABLE = "IsOrderable";
   public static final String IS_ORDER_PRESERVING = "IsOrderPreserving";
   public static final String IS_PERSISTENT = "IsPersistent";
   public static final String IS_READ_ONLY = "IsReadOnly";
   public static final String IS_RESERVED = "IsReserved";
   public static final String IS_SEARCHABLE = "IsSearchable";
   public static final String IS_SELECTABLE = "IsSelectable";
   public static final String IS_SYNCHRONOUS = "IsSynchronous";
   public static final String IS_SYSTEM_GENERATED = "IsSystemGenerated";
   public static final String IS_VALUE_REQUIRED = "IsValueRequired";
   public static final String IS_VALUE_SET = "IsValueSet";
   public static final String IS_VERSIONING_ENABLED = "IsVersioningEnabled";
   public static final String LABEL = "Label";
   public static final String LAST_MODIFIER = "LastModifier";
   public static final String LIFECYCLE_OPERATION = "LifecycleOperation";
   public static final String LOOKUP_LIST = "LookupList";
   /**
    * The value has "ID" in the middle ("LookupIDList"), not "Id" as in PROPERTY_DEFAULT_ID.
    */
   public static final String LOOKUP_ID_LIST = "LookupIDList";
   public static final String OBJECT_STORE = "ObjectStore";
   public static final String OBJECT_STORES = "ObjectStores";
   public static final String OBJECT_STORE_ID = "ObjectStoreId";
   public static final String OPTIONS = "Options";
   /**
    * LOCAL_DOMAIN through LOCK_TOKEN follow OPTIONS out of alphabetical order. Nothing depends on
    * declaration order, and Java lets two constants share one value, so check for an existing
    * entry before adding one.
    */
   public static final String LOCAL_DOMAIN = "LocalDomain";
   public static final String LOCALE_NAME = "LocaleName";
   public static final String LOCALE_NAMES = "LocaleNames";
   public static final String LOCK_OWNER = "LockOwner";
   public static final String LOCK_TIMEOUT = "LockTimeout";
   public static final String LOCK_TOKEN = "LockToken";
   public static final String MAJOR_VERSION_NUMBER = "MajorVersionNumber";
   public static final String MARKINGS = "Markings";
   public static final String MARKING_SET = "MarkingSet";
   public static final String MARKING_SETS = "MarkingSets";
   public static final String MAXIMUM_ELEMENTS = "MaximumElements";
   public static final String MAXIMUM_FOLDER_CACHE_ENTRIES = "MaximumFolderCacheEntries";
   public static final String MAXIMUM_SECURITY_CACHE_ENTRIES = "MaximumSecurityCacheEntries";
   public static final String MAXIMUM_LENGTH_BINARY = "MaximumLengthBinary";
   public static final String MAXIMUM_LENGTH_STRING = "MaximumLengthString";
   public static final String MAX_QUERY_ROW_LIMIT = "MaxQueryRowLimit";
   public static final String MAX_QUERY_TIME_LIMIT = "MaxQueryTimeLimit";
   public static final String MIME_TYPE = "MimeType";
   public static final String MINIMUM_ELEMENTS = "MinimumElements";
   public static final String MINOR_VERSION_NUMBER = "MinorVersionNumber";
   public static final String MODIFIED_PROPERTIES = "ModifiedProperties";
   public static final String NAME = "Name";
   public static final String OBJECT_TYPE = "ObjectType";
   public static final String OIID = "OIID";
   public static final String OPTIMIZATION_HINT = "OptimizationHint";
   public static final String OUTPUT_FOLDER = "OutputFolder";
   public static final String OUTPUT_FORMAT = "OutputFormat";
   public static final String OWNER = "Owner";
   public static final String OWNER_DOCUMENT = "OwnerDocument";
   public static final String PARENT = "Parent";
   public static final String PATH_NAME = "PathName";
   public static final String PENDING_OPERATION = "PendingOperation";
   public static final String PERMISSIONS = "Permissions";
   public static final String PERMISSION_SOURCE = "PermissionSource";
   public static final String PROPERTY_LOOKUP_NAME = "PropertyLookupName";
   public static final String PRESERVE_DIRECT_PERMISSIONS = "PreserveDirectPermissions";
   public static final String PRIORITY = "Priority";
   public static final String PROG_ID = "ProgId";
   public static final String PROPERTIES = "Properties";
   /**
    * There are eight default-value names, equal in count to the TYPE_ codes other than
    * TYPE_UNSPECIFIED. Their suffixes spell the kinds as DateTime, Float64, Id and Integer32, so
    * they cannot be formed from the TYPE_ names by pasting strings.
    */
   public static final String PROPERTY_DEFAULT_BINARY = "PropertyDefaultBinary";
   public static final String PROPERTY_DEFAULT_BOOLEAN = "PropertyDefaultBoolean";
   /**
    * The constant name writes DATETIME as one word, unlike PROPERTY_MAXIMUM_DATE_TIME, but both
    * values use "DateTime".
    */
   public static final String PROPERTY_DEFAULT_DATETIME= "PropertyDefaultDateTime";
   public static final String PROPERTY_DEFAULT_FLOAT64 = "PropertyDefaultFloat64";
   public static final String PROPERTY_DEFAULT_ID = "PropertyDefaultId";
   public static final String PROPERTY_DEFAULT_INTEGER32 = "PropertyDefaultInteger32";
   public static final String PROPERTY_DEFAULT_OBJECT = "PropertyDefaultObject";
   public static final String PROPERTY_DEFAULT_STRING = "PropertyDefaultString";
   public static final String PROPERTY_DESCRIPTION = "PropertyDescription";
   public static final String PROPERTY_DESCRIPTIONS = "PropertyDescriptions";
   public static final String PROPERTY_MAP = "PropertyMap";
   /**
    * Minimum and maximum names exist here only for DateTime, Float64 and Integer32.
    */
   public static final String PROPERTY_MAXIMUM_DATE_TIME = "PropertyMaximumDateTime";
   public static final String PROPERTY_MAXIMUM_FLOAT64 = "PropertyMaximumFloat64";
   public static final String PROPERTY_MAXIMUM_INTEGER32 = "PropertyMaximumInteger32";
   public static final String PROPERTY_MINIMUM_DATE_TIME = "PropertyMinimumDateTime";
   public static final String PROPERTY_MINIMUM_FLOAT64 = "PropertyMinimumFloat64";
   public static final String PROPERTY_MINIMUM_INTEGER32 = "PropertyMinimumInteger32";
   /**
    * This value uses the singular "Selection", while the PropertySelections names below use the
    * plural. PROPERTY_TEMPLATES falls between them.
    */
   public static final String PROPERTY_SELECTION_BINARY = "PropertySelectionBinary";
   public static final String PROPERTY_TEMPLATES = "PropertyTemplates";
   public static final String PROPERTY_SELECTIONS_BOOLEAN = "PropertySelectionsBoolean";
   public static final String PROPERTY_SELECTIONS_DATE_TIME = "PropertySelectionsDateTime";
   public static final String PROPERTY_SELECTIONS_FLOAT64 = "PropertySelectionsFloat64";
   public static final String PROPERTY_SELECTIONS_ID = "PropertySelectionsId";
   public static final String PROPERTY_SELECTIONS_INTEGER32 = "PropertySelectionsInteger32";
   public static final String PROPERTY_SELECTIONS_OBJECT = "PropertySelectionsObject";
   public static final String PROPERTY_SELECTIONS_STRING = "PropertySelectionsString";
   /**
    * ProviderID ends in upper-case "ID".
    */
   public static final String PROVIDER_ID = "ProviderID";
   public static final String PUBLICATION_DOCUMENT = "PublicationDocument";
   public static final String PUBLICATION_INFO = "PublicationInfo";
   public static final String PUBLISH_TEMPLATE = "PublishTemplate";
   public static final String PUBLISHING_PLUGIN_SERVER = "PublishingPluginServer";
   public static final String PROPER_SUBCLASS_PROPERTY_DESCRIPTIONS = "ProperSubclassPropertyDescriptions";
   public static final String QUERY_OPERATOR_DESCRIPTIONS = "QueryOperatorDescriptions";
   public static final String QUERY_TEXT = "QueryText";
   public static final String REFLECTIVE_PROPERTY_ID = "ReflectivePropertyId";
   public static final String REQUIRED_CLASS = "RequiredClass";
   public static final String RELEASED_VERSION = "ReleasedVersion";
   public static final String REQUIRES_UNIQUE_ELEMENTS = "RequiresUniqueElements";
   public static final String RESERVATION = "Reservation";
   public static final String RESERVATION_TYPE = "ReservationType";
   public static final String RETRIEVAL_NAME = "RetrievalName";
   public static final String RETRY_NUMBER = "RetryNumber";
   public static final String ROOT_CLASS_DEFINITIONS = "RootClassDefinitions";
   public static final String ROOT_FOLDER = "RootFolder";
   public static final String SCRIPT_TEXT = "ScriptText";
   public static final String SEARCHING_OBJECT_STORES = "SearchingObjectStores";
   public static final String SEARCHING_OBJECT_TYPE = "SearchingObjectType";
   public static final String SEARCH_TYPE = "SearchType";
   public static final String SECURITY_PARENT = "SecurityParent";
   public static final String SECURITY_TEMPLATES = "SecurityTemplates";
   public static final String SECURITY_POLICY = "SecurityPolicy";
   public static final String SECURITY_POLICIES = "SecurityPolicies";
   public static final String SETTABILITY = "Settability";
   public static final String SOURCE_DOCUMENT = "SourceDocument";
   public static final String STATE_NAME = "StateName";
   public static final String STATUS = "Status";
   public static final String STATUS_DESCRIPTION = "StatusDescription";
   public static final String STORAGE_LOCATION = "StorageLocation";
   public static final String STORAGE_POLICIES = "StoragePolicies";
   public static final String STORAGE_POLICY = "StoragePolicy";
   public static final String STORAGE_REPOSITORY_TYPE = "StorageRepositoryType";
   public static final String STYLE_TEMPLATE = "StyleTemplate";
   public static final String SUB_FOLDERS = "SubFolders";
   public static final String SUBJECT = "Subject";
   public static final String SUBSCRIPTIONS = "Subscriptions";
   public static final String SUBSCRIPTION_TARGET = "SubscriptionTarget";
   public static final String SUPERCLASS_DESCRIPTION = "SuperclassDescription";
   public static final String SUPERCLASS_PROPERTY_COUNT = "SuperclassPropertyCount";
   public static final String SYMBOLIC_NAME = "SymbolicName";
   public static final String IS_SYSTEM_OWNED = "IsSystemOwned";
   public static final String SYSTEM_TYPE = "SystemType";
   public static final String TABLE_DEFINITIONS = "TableDefinitions";
   public static final String TAIL = "Tail";
   public static final String TARGET_DOCUMENT = "TargetDocument";
   public static final String THIS_COMPUTER = "ThisComputer";
   public static final String TITLE = "Title";
   public static final String TOP_FOLDERS = "TopFolders";
   public static final String TRANSFORMATION_ENGINE = "TransformationEngine";
   public static final String TRANSFORMATION_INSTRUCTIONS = "TransformationInstructions";
   public static final String TRANSFORMATION_OPTIONS = "TransformationOptions";
   /**
    * TYPE_ID shares the TYPE_ prefix with the int data-type codes, but it is a String property
    * name, and its value uses upper-case "ID".
    */
   public static final String TYPE_ID = "TypeID";
   public static final String USERS = "Users";
   public static final String USER_STRING = "UserString";
   public static final String USES_LONG_COLUMN = "UsesLongColumn";
   public static final String VALUE = "Value";
   public static final String VERSIONS = "Versions";
   public static final String VERSION_SERIES = "VersionSeries";
   public static final String VERSION_SERIES_ID = "VersionSeriesId";
   public static final String VERSION_STATUS = "VersionStatus";
   public static final String VWVERSION = "VWVersion";
   public static final String WORKFLOW_DEFINITION = "WorkflowDefinition";
   public static final String WORKFLOW_DEFINITIONS = "WorkflowDefinitions";
   public static final String WORKFLOW_SOURCE_SUBSCRIPTIONS = "WorkflowSourceSubscriptions";
   public static final String WORKFLOW_SUBSCRIPTIONS = "WorkflowSubscriptions";
   public static final String XML_PROPERTY_MAPPING_SCRIPTS = "XMLPropertyMappingScripts";
   /**
    * From here on, names are appended without alphabetical order. Search the whole interface
    * before adding one, so a value is not declared twice under different constants.
    */
   public static final String PERMISSION_DESCRIPTIONS = "PermissionDescriptions";
   public static final String INHERIT_PARENT_PERMISSIONS = "InheritParentPermissions";
   public static final String IS_SECURABLE = "IsSecurable";
   public static final String DISTINGUISHED_NAME = "DistinguishedName";
   public static final String SHORT_NAME = "ShortName";
   public static final String ANNOTATED_OBJECT = "AnnotatedObject";
   public static final String ANNOTATED_CONTENT_ELEMENT = "AnnotatedContentElement";
   public static final String AUTHENTICATION_PROVIDER_STRING = "AuthenticationProviderString";
   public static final String GCD_PROVIDER_STRING = "GCDProviderString";
   public static final String ACTIVE_MARKINGS = "ActiveMarkings";
   public static final String ALLOWS_FOREIGN_OBJECT = "AllowsForeignObject";
   /**
    * These values capitalize "AddOn", while the constant names write ADDON as one word.
    */
   public static final String INSTALLED_ADDONS = "InstalledAddOns";
   public static final String ADDON_TYPE = "AddOnType";
   public static final String XML_MANIFEST = "XMLManifest";
   public static final String PRE_IMPORT_SCRIPT = "PreImportScript";
   public static final String POST_IMPORT_SCRIPT = "PostImportScript";
   public static final String SCRIPT_TYPE = "ScriptType";
   public static final String PREDECESSORS = "Predecessors";
   public static final String SOURCE_OBJECT = "SourceObject";
   /**
    * SOURCE_CLASSID has no underscore before ID, unlike SOURCE_OBJECT_ID, and both values end in
    * "Id".
    */
   public static final String SOURCE_CLASSID = "SourceClassId";
   public static final String SOURCE_OBJECT_ID = "SourceObjectId";
   public static final String AUDITED_EVENTS = "AuditedEvents";
   public static final String EVENT_STATUS = "EventStatus";
   public static final String AUDIT_FAILURE = "AuditFailure";
   public static final String AUDIT_SUCCESS = "AuditSuccess";
   public static final String EVENT_CLASS_ID = "EventClassId";
   public static final String SUBSCRIBED_EVENTS = "SubscribedEvents";
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////
   //
   // methods...
   //
   //////////////////////////////////////////////////////////////////////////////////////////////      

   /**
    * Returns the value of this <code>Property</code> instance.
    * @return an <code>Object</code> that contains the internal value of this
    * <code>Property</code>.
    */
   public abstract Object getValue();
   /**
    * Determines whether this <code>Property</code> instance represents a null value.
    * @return <code>true</code> if this <code>Property</code> object represents a null value,
    * <code>false</code> if it contains a non-null value.
    */
   public abstract boolean hasNullValue();
   /**
    * Gets the binary data that belongs to the <code>Property</code>.
    * This method can be used when the <code>getType</code> method returns <code>TYPE_BINARY</code>.
    * @return A byte array that contains the binary data.
   */
   public byte[] getBinaryValue();
   /**
    * Gets the Boolean data that belongs to the <code>Property</code>.
    * This method can be used when the <code>getType</code> method returns <code>TYPE_BOOLEAN</code>.
    * @return the boolean value of the <code>Property</code>.
    */
   public boolean getBooleanValue();
   /**
    * Retrieves the Date data that belongs to the <code>Property</code>.
    * This method can be used when the <code>getType</code> method returns <code>TYPE_DATE</code>.
    * @return the date value of the <code>Property</code>.
    */
   public Date getDateValue();
   /**
    * Gets the floating-point data that belongs to the <code>Property</code>.
    * This method can be used when the <code>getType</code> method returns <code>TYPE_DOUBLE</code>.
    * @return the floating-point value of the <code>Property</code>.
    */
   public double getDoubleValue();
   /**
    * Gets the integer data that belongs to the <code>Property</code>.
    * This method can be used when the <code>getType</code> method returns <code>TYPE_INTEGER</code>.
    * @return the integer value of the <code>Property</code>.
    */
   public int getIntValue();
   /**
    * Gets the String data that belongs to the <code>Property.</code>
    * This method can be used when the <code>getType()</code> method returns <code>TYPE_STRING</code>.
    * @return the string value of the <code>Property</code>.
    */
   public String getStringValue();
   /**
    * Returns the <code>Values</code> data that belongs to the <code>Property.</code>
    * @return the <code>Values</code> data that belongs to the <code>Property.</code>
    */
   public Values getValuesValue();
      
   /**
    * Returns an object of type <code>Value</code> that belongs to the <code>Property.</code>
    * @return the <code>Value</code> that belongs to the <code>Property.</code>
    */
   public Value getValueObject();
   
   /**
    * Sets the <code>Integer</code> value associated with the <code>Property.</code>
    * @param value
    * @see #setValue(ValueObject)
    */
   public void setValue(Integer value);

   /**
    * Sets the <code>int</code> value associated with the <code>Property.</code>
    * @param value
    * @see #setValue(ValueObject)
    */
   public void setValue(int value);

   /**
    * Sets the <code>String</code> value that is associated with the <code>Property.</code>
    * @param value
    * @see #setValue(ValueObject)
    */
   public void setValue(String value);

   /**
    * Sets the <code>Double</code> value that is associated with the <code>Property.</code>
    * @param value
    * @see #setValue(ValueObject)
    */
   public void setValue(Double value);

   /**
    * Sets the <code>double</code> value that is associated with the <code>Property.</code>
    * @param value
    * @see #setValue(ValueObject)
    */
   public void setValue(double value);

   /**
    * Sets the value of the property from a value object.
    * 
    * @param value A value object. 
    */
   public void setValue(ValueObject value);

   /**
    * Sets the <code>Date</code> value that is associated with the <code>Property.</code>
    * @param value
    * @see #setValue(ValueObject)
    */
   public void setValue(Date value);
   
   /**
    * Sets the byte array value that is associated with the <code>Property.</code>
    * @see #setValue(ValueObject)
    */
   public void setValue(byte value[]);
   /**
    * Sets the <code>boolean</code> value that is associated with the <code>Property.</code>
    * @see #setValue(ValueObject)
    */
   public void setValue(boolean value);
   /**
    * Sets the <code>Boolean</code> value that is associated with the <code>Property.</code>
    * @see #setValue(ValueObject)
    */
   public void setValue(Boolean value);
   /**
    * Gets the name of this <code>Property</code> .
    * @return the name of this <code>Property</code>, as a string.
    */
   public String getName();
   /**
    * Gets the display name of this <code>Property</code>.
    * @return a display name (that is, a name suitable for display in an application's user interface).
    */
   public String getLabel();
   /**
    * Gets the type of this <code>Property</code>.
    * @return one of the <code>TYPE_</code> constants.
    */
   public int getType();
}
