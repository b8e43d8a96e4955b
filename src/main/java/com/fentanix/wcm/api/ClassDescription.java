package com.fentanix.wcm.api;

/**
 * <p/>
 * Defines the appearance and behavior of the target object.  Use this object to make these prototypes available for reuse, by adding member properties and defining the default security characteristics.
 * <p/>
 * This interface also provides "read-only" information about the selected ClassDescription instance.
 */
public interface ClassDescription extends GettableObject, BaseObject, WorkflowTarget, ReadableMetadataObject {

    /**
     * Object class
     */
    public static final String DOCUMENT = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";

    /**
     * Object class
     */
    public static final String STORED_SEARCH = "{D508E302-7E74-42F4-A7D7-B985DD333509}";

    /**
     * Object class
     */
    public static final String PUBLISH_TEMPLATE = "{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}";

    /**
     * Object class
     */
    public static final String PUBLISH_REQUEST = "{05F49D01-C7B5-4A98-BBA0-907D776DD251}";

    /**
     * Object class
     */
    public static final String PUBLISH_TRANSFORM_ENGINE = "{C32F0EBF-94A4-4072-BE71-C76438B0EF69}";

    /**
     * Object class
     */
    public static final String CUSTOM_OBJECT = "{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String WORKFLOWDEFINITION = "{A5C636CD-11BD-455D-9E1A-604A356ABFBA}";

    /**
     * Object class
     */
    public static final String OBJECT_STORE = "{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}";

    /**
     * Object class
     */
    public static final String FOLDER = "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";

    /**
     * Object class
     */
    public static final String TRANSIENT = "{D32E4F59-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String VERSIONING_SECURITY_TEMPLATE = "{07B27C4E-E018-4AC8-9C5C-45F211986EB4}";

    /**
     * Object class
     */
    public static final String VERSION_SERIES = "{01A3A8C8-7AEC-11D1-A31B-0020AF9FBB1C}";

    /**
     * Object class
     */
    public static final String SECURITY_POLICY = "{9C78F00D-E098-419A-AE10-5D854757EC79}";

    /**
     * Object class
     */
    public static final String XML_PROPERTY_MAPPING_SCRIPT = "{B88E2937-CCAD-4BD1-8920-54C6D1B9331F}";

    /**
     * Object class
     */
    public static final String ANNOTATION = "{D54A3E9C-0704-11D3-8A0E-00104B6CB1DA}";

    /**
     * Object class
     */
    public static final String APPLICATION_SECURITY_TEMPLATE = "{5CE0407C-AAC6-48B9-9CE3-DEC3A2D4DF1F}";

    /**
     * Object class
     */
    public static final String CHOICELIST = "{D32E4F70-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String CLASSDEFINITION = "{D32E4F5A-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String SUBSCRIBABLE_CLASSDEFINITION = "{F028E2D2-C18C-407D-A5A2-38C6D383F4BC}";

    /**
     * Object class
     */
    public static final String VERSIONABLE_CLASSDEFINITION = "{ED70B437-135A-488E-997D-285CF6D63C3B}";

    /**
     * Object class
     */
    public static final String DOCUMENT_CLASSDEFINITION = "{C57469A4-1592-4428-B7EE-0C970E4DB76A}";

    /**
     * Object class
     */
    public static final String CLASS_SUBSCRIPTION = "{8A782BAB-E5EE-4914-94C7-B4481A54E385}";

    /**
     * Object class
     */
    public static final String CLASS_WORKFLOW_SUBSCRIPTION = "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}";

    /**
     * Object class
     */
    public static final String PUBLISH_STYLE_TEMPLATE = "{468E5D1F-DBB2-485A-A96B-8E4781D5EAB5}";

    /**
     * Object class
     */
    public static final String STYLE_TEMPLATE = "{468E5D1F-DBB2-485A-A96B-8E4781D5EAB5}";

    /**
     * Object class
     */
    public static final String DOCUMENT_CLASSIFICATION_ACTION = "{BF416C8B-FD3D-4998-97D1-EB110F912FBE}";

    /**
     * Object class
     */
    public static final String DOCUMENT_LIFECYCLE_ACTION = "{9C1E8B0B-4490-4B06-85E5-C686502733C8}";

    /**
     * Object class
     */
    public static final String DOCUMENT_LIFECYCLE_POLICY = "{FD923C38-5C1B-442C-956B-8A0585FAA1F2}";

    /**
     * Object class
     */
    public static final String EVENT_ACTION = "{A21F7DA0-012A-4AEE-8894-F9CB1389D061}";

    /**
     * Object class
     */
    public static final String WORKFLOW_EVENT_ACTION = "{A8A9A512-F479-43E1-BCDC-9EB395C54F3B}";

    /**
     * Object class
     */
    public static final String INSTANCE_SUBSCRIPTION = "{B504B8D1-BD9D-44BD-BF53-D6221EFF203C}";

    /**
     * Object class
     */
    public static final String INSTANCE_WORKFLOW_SUBSCRIPTION = "{C4984168-0059-4FDD-9826-979D44C7E3D2}";

    /**
     * Object class
     */
    public static final String LINK = "{21036306-574C-4917-B0F3-F181E215A536}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION = "{D32E4F64-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_BINARY = "{D32E4F66-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_BOOLEAN = "{D32E4F65-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_DATETIME = "{D32E4F67-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_FLOAT64 = "{D32E4F68-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_ID = "{D32E4F69-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_INTEGER32 = "{D32E4F6A-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_OBJECT = "{D32E4F6B-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String GLOBAL_PROPERTY_DEFINITION_STRING = "{D32E4F6C-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String REFERENTIAL_CONTAINMENT_RELATIONSHIP = "{01A3A8CE-7AEC-11D1-A31B-0020AF9FBB1C}";

    /**
     * Object class
     */
    public static final String DYNAMIC_REFERENTIAL_CONTAINMENT_RELATIONSHIP = "{D32E4F77-AFB2-11D2-8BD6-00E0290F729A}";

    /**
     * Object class
     */
    public static final String PUBLISH_SUBSIDIARY_FOLDER_OWNER = "{A1B237AD-0C25-4AFC-BE07-B3581DB20F11}";

    /**
     * Object class
     */
    public static final String STRING_LOOKUP = "{65CC2041-96D5-4FB9-88F1-8C568B29E4CD}";

    /**
     * Object class
     */
    public static final String SCENARIO_DEFINITION = "{902C0C1F-65DC-4925-B8FA-B4ECA4AD752A}";

    /**
     * Object class
     */
    public static final String SIMULATION = "{193E5683-C724-4C3B-8D55-F4091B9B7222}";

    /**
     * Object class
     */
    public static final String AUDIT_DEFINITION = "{B834E360-DFE6-4D53-B029-1EFC3CCE1DB1}";

    /**
     * Object class
     */
    public static final String AUDIT_CONFIGURATION_EVENT = "{3A08ED68-73EB-4251-BBC3-1EF64BDF7D04}";

    /**
     * Object class
     */
    public static final String CANCEL_CHECKOUT_EVENT = "{38B66F78-35E1-441C-8095-D91F11DFCA59}";

    /**
     * Object class
     */
    public static final String CHANGE_CLASS_EVENT = "{B3E5C65E-A01E-4BBD-ABCA-99D481677016}";

    /**
     * Object class
     */
    public static final String CHANGE_STATE_EVENT = "{980A014B-5DFB-4D07-AD3B-D504C04AD469}";

    /**
     * Object class
     */
    public static final String CHECKIN_EVENT = "{C2CE40E5-2033-444E-BD76-3D523964D520}";

    /**
     * Object class
     */
    public static final String CHECKOUT_EVENT = "{BD3EA56E-02D1-4B5F-AA44-5FBE549FD9D5}";

    /**
     * Object class
     */
    public static final String CLASSIFY_COMPLETE_EVENT = "{DBDF9C0E-F870-4BE9-9D51-60B33C7AD3E8}";

    /**
     * Object class
     */
    public static final String CREATION_EVENT = "{01231877-2806-4B03-AC08-E14AF1A638AC}";

    /**
     * Object class
     */
    public static final String CUSTOM_EVENT = "{05C3A286-B4AD-4E39-87E3-978901E29FE8}";

    /**
     * Object class
     */
    public static final String DELETION_EVENT = "{0DA61E9D-106C-42A8-A2A1-2531EFC233D3}";

    /**
     * Object class
     */
    public static final String DEMOTE_VERSION_EVENT = "{00185CB3-5661-420A-BFB0-08B6D1B20B56}";

    /**
     * Object class
     */
    public static final String EVENT = "{63A15878-F36A-4902-A6EA-E31C1721C1F2}";

    /**
     * Object class
     */
    public static final String FILE_EVENT = "{FD9E4663-4EA5-4086-A4A1-8D545F1031A3}";

    /**
     * Object class
     */
    public static final String FREEZE_EVENT = "{DDFE92F5-95BC-498C-A51D-46C22EEB3A34}";

    /**
     * Object class
     */
    public static final String GET_CONTENT_EVENT = "{4C533A99-F11D-474B-839C-E0C4751AD05C}";

    /**
     * Object class
     */
    public static final String GET_OBJECT_EVENT = "{1382A379-824B-4D44-8F30-DBE11491E504}";

    /**
     * Object class
     */
    public static final String LOCK_EVENT = "{2AEA1324-72AB-4200-A307-405CFFC2B1D9}";

    /**
     * Object class
     */
    public static final String OBJECT_CHANGE_EVENT = "{FF430BE3-6019-4464-B87C-53CDD9F01BBB}";

    /**
     * Object class
     */
    public static final String PROMOTE_VERSION_EVENT = "{54768F83-D902-4C22-9DD5-55AA3279772E}";

    /**
     * Object class
     */
    public static final String QUERY_EVENT = "{6F9D0E77-9185-4A6C-ADE9-808DF5E0ED10}";

    /**
     * Object class
     */
    public static final String RETRIEVAL_EVENT = "{FB0D700B-3723-44B0-B2E8-A511410C643C}";

    /**
     * Object class
     */
    public static final String UNFILE_EVENT = "{5F226A05-E9EB-44E7-B86C-25786AA7C1A5}";

    /**
     * Object class
     */
    public static final String UNLOCK_EVENT = "{CB209EE9-196F-4DF3-93C0-7C9C33639BAD}";

    /**
     * Object class
     */
    public static final String UPDATE_EVENT = "{A10C9B4E-1917-45A9-91E9-29D346637273}";

    /**
     * Object class
     */
    public static final String UPDATE_SECURITY_EVENT = "{4D8B6222-E3A6-4301-AD2B-639B1C8FDA9B}";

    /**
     * Object class
     */
    public static final String MARKING = "{393EE9AC-9A7F-43A9-BB15-37125F096A7C}";

    /**
     * Object class
     */
    public static final String MARKING_SET = "{82ACC971-7A17-4E8C-9A90-4DDCAF7D7C30}";

    /**
     * Object class
     */
    public static final String CONTENT_SEARCH = "{31A2E04B-B0AB-11D2-B2B3-0060081F2DFA}";

    /**
     * <p/>
     * Retrieve the property descriptions for all possible properties that instances of this class can have.
     *
     * @return a description of possible supported properties
     */
    public abstract PropertyDescriptions getPropertyDescriptions();

    /**
     * <p/>
     * Retrieve the description of the indicated property for this class.
     *
     * @param propertyNames Array of property names
     * @return a collection of subset of property descriptions
     */
    public abstract PropertyDescriptions getPropertyDescriptions(String[] propertyNames);

    /**
     * <p/>
     * Retrieve the property descriptions for this class, optionally including hidden properties.
     *
     * @param boolIncludeHidden A boolean value that indicates whether hidden property descriptions are included
     * @return a collection of property descriptions
     */
    public abstract PropertyDescriptions getPropertyDescriptions(boolean boolIncludeHidden);

    //get the property descriptions for the given property names

    /**
     * Retrieve the property descriptions for the indicated property names.
     *
     * @param propertyNames the names of the properties that should have their descriptions populated
     * @return String representing XML schema for the properties
     */
    public abstract String getPropertyDescriptionsXML(String[] propertyNames);

    /**
     * <p/>
     * Retrieve the property descriptions for indicated property names.
     *
     * @param propertyNames the names of the properties that should have their descriptions populated
     * @param boolValue     If true returns EffectiveXML for all ClassDescriptions in the inheritance hierarchy, otherwise returns abstract XML
     * @return The Effective XML representation of the properties of a class definition
     */
    public abstract String getPropertyDescriptionsXML(String[] propertyNames, boolean boolValue);

    /**
     * Get the default security permissions for objects of this class.
     *
     * @return a collection of default permissions for objects of this class.
     */
    public abstract Permissions getDefaultPermissions();

    /**
     * Get the permissions that the executing user has permissions to see on default security for objects of this class.
     *
     * @param scopeName Server name for which you want to set the permissions
     * @return a collection of default permissions for objects of this class.
     */
    public abstract Permissions getDefaultPermissions(String scopeName);

    /**
     * Returns the permissions that the executing user has permissions to see on default security for objects of this
     * class as a string representing the XML schema.
     *
     * @return a String representing XML schema for the default permissions
     */
    public abstract String getDefaultPermissionsXML();

    /**
     * Returns a boolean value indicating if a user has permission to directly create instances of this ClassDescription.
     *
     * @return a boolean value indicating if a user has permission to directly create instances of this ClassDescription.
     */
    public abstract boolean isInstantiableByUser();

    /**
     * <p/>
     * Returns a value indicating whether this class definition is a subclass of the specified class.
     *
     * @param classIDOrName the ID or symbolic name of the class definition that you are testing as an ancestor of the class definition
     * @return returns <b>true</b> if the class definition is a subclass of the indicated class otherwise returns <b>false</b>
     */
    public abstract boolean isSubclassOf(String classIDOrName);


    /**
     * Returns the audit definitions as an AuditDefinitions list, whose elements are
     * AuditDefinition objects. Each definition names an event class and says whether success
     * events, failure events and subclass events are recorded. The list implements List and
     * Serializable, so it can be iterated and passed across serialization boundaries like the
     * other collections in this package. The inherited flag is passed straight to the
     * implementation, which decides which definitions it selects.
     */
    public abstract AuditDefinitions getAuditDefinitions(boolean inherited);

    /**
     * Like getPropertyDescriptionsXML and getDefaultPermissionsXML, this returns its result as a
     * String rather than as a typed collection. Callers must parse that string themselves to read
     * the registered events.
     */
    public abstract String getRegisteredEventsXML();


}
