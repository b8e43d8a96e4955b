// Part of the stand-in for the content repository server's client API: the system classes and
// their property descriptions, created in every object store and in the domain.
package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

public final class Metadata {

    private Metadata() {
    }

    /** Shared property sets, expanded where a class lists "@NAME". */
    private static final String[][] MACROS = {
        {"@BASE", "Id G r;ClassDescription O ClassDescription r;Name S r;Creator S r;DateCreated D r;LastModifier S r;DateLastModified D r;This O r"},
        {"@SEC", "Owner S;Permissions L AccessPermission;SecurityPolicy O SecurityPolicy"},
        {"@CONT", "Containers E ReferentialContainmentRelationship r;FoldersFiledIn E Folder r;LockToken G r;LockOwner S r;LockTimeout I r;DateLocked D r;WorkflowSubscriptions E InstanceWorkflowSubscription r"},
        {"@META", "Id G r;Name S r;SymbolicName S r;DisplayName S r;DescriptiveText S r"},
    };

    /**
     * The system classes: name, superclass, scope (O = object store, D = domain, C = both) and
     * properties. A property is "Name Type [RequiredClass] [r]" with the types S string, I integer,
     * F float, B boolean, D date, G id, X binary, O object, E object set, L dependent-object list,
     * and a trailing * for a list of scalars; r marks a property the repository maintains, ! one that needs a value, and
     * "=value" gives the value a new object gets when it is created without one.
     */
    private static final String[][] CLASSES = {
        {"Containable", "", "O", "@BASE;@SEC;@CONT"},
        {"Document", "Containable", "O", "DocumentTitle S;MimeType S;ContentElements L ContentElement;ContentElementsPresent S* r;ContentSize F r;VersionSeries O VersionSeries r;"
            + "MajorVersionNumber I r;MinorVersionNumber I r;VersionStatus I r;IsCurrentVersion B r;IsReserved B r;Reservation O Document r;"
            + "CurrentVersion O Document r;ReleasedVersion O Document r;Versions E Document r;IsVersioningEnabled B r;ReservationType I r;"
            + "DateCheckedIn D r;CompoundDocumentState I =0;ChildRelationships E ComponentRelationship r;ParentRelationships E ComponentRelationship r;"
            + "CurrentState S r;DocumentLifecyclePolicy O DocumentLifecyclePolicy;Annotations E Annotation r;SourceDocument O Document r;PublicationInfo X r;"
            + "RecordInformation O RecordInfo;CanDeclare B r;"
            // the properties the application adds to documents when it is installed: the entry template a document was added with
            + "EntryTemplateId S;EntryTemplateObjectStoreName S;EntryTemplateLaunchedWorkflowNumber S"},
        {"StoredSearch", "Document", "O", "SearchingObjectType I"},
        {"PublishTemplate", "Document", "O", "Description S"},
        {"WorkflowDefinition", "Document", "O", "VWVersion S;WorkflowSourceSubscriptions E InstanceWorkflowSubscription r"},
        // The document classes the forms product installs: templates, their policies and form data.
        {"FormTemplate", "Document", "O", "FormPolicies E FormPolicy r"},
        {"FormPolicy", "Document", "O", "FormType S;FormTemplate O FormTemplate;FormPolicyWorkflowId S"},
        {"FormData", "Document", "O", "ITXFormTemplate O FormTemplate;FormPolicy O FormPolicy;FormPolicyStepDescriptor S;FormPolicyLaunchedWorkflowNumber S"},
        {"WebFormTemplate", "FormTemplate", "O", ""},
        // The record classes the records product installs: a record filed in the file plan, and its
        // e-mail records and markers (records of documents without content).
        {"RecordInfo", "Document", "O", "RecordedDocuments E Document r"},
        {"EmailRecord", "RecordInfo", "O", ""},
        {"Marker", "RecordInfo", "O", ""},
        // The class the application keeps entry templates in, installed with it.
        {"EntryTemplate", "Document", "O", "TargetObjectStoreName S"},
        {"Folder", "Containable", "O", "FolderName S;Parent O Folder;PathName S r;SubFolders E Folder r;Containees E ReferentialContainmentRelationship r;"
            + "ContainedDocuments E Document r;IsHiddenContainer B =false;ContainerType S"},
        // The file plan folder class the records product installs, with the states its searches for open folders ask for.
        {"RecordFolder", "Folder", "O", "IsDeleted B =false;Inactive B =false;DateClosed D;ReOpenedDate D"},
        {"CustomObject", "Containable", "O", ""},
        // the forms product's record of a launched workflow's policy, in its hidden folder
        {"FormProxy", "CustomObject", "O", "FormPolicy O FormPolicy;FormPolicyLaunchedWorkflowNumber S"},
        {"FormProxyFolder", "Folder", "O", ""},
        // The classes the application keeps its preferences and access roles in, installed with it.
        {"PreferencesDocument", "Document", "O", "ApplicationName S;PreferenceType S"},
        {"PreferencesFolder", "Folder", "O", ""},
        {"AccessRole", "CustomObject", "O", "ApplicationName S;RoleName S;RoleType S;UnsecuredRole O CustomObject;SecuredRole O CustomObject;Description S"},
        // A list of display names with the ids they stand for, such as the names of the version states.
        {"StringLookupList", "CustomObject", "O", "LookupList S*;LookupIDList S*"},
        {"PublishRequest", "CustomObject", "O", "PublishingStatus I;RetryCount I;InputDocument O Document;PublishTemplate O PublishTemplate;PublishOptions S;OutputDocument O Document"},
        {"PublishStyleTemplate", "CustomObject", "O", "DisplayName S;DescriptiveText S;OutputFormat S;InputFormats S*"},
        {"Annotation", "", "O", "@BASE;@SEC;AnnotatedObject O;AnnotatedContentElement I;ContentElements L ContentElement;DescriptiveText S"},
        {"ReferentialContainmentRelationship", "", "O", "@BASE;Head O;Tail O Folder;ContainmentName S"},
        {"DynamicReferentialContainmentRelationship", "ReferentialContainmentRelationship", "O", ""},
        // a link joins any two objects: its ends name the generic class, which the property pages take as no class to choose from; both need a value
        {"Link", "", "O", "@BASE;@SEC;Head O GenericObject !;Tail O GenericObject !"},
        // The link the web-content product installs between a converted document and its target.
        {"WcmConversionLink", "Link", "O", "WcmAutoReCFWBehavior I;WcmEmailAddresses S*;WcmProcessors S*;WcmCreateTargetAsMajor B"},
        {"ComponentRelationship", "", "O", "@BASE;@SEC;ParentComponent O Document;ChildComponent O Document;ChildVersionSeries O VersionSeries r;"
            + "ComponentRelationshipType I;ComponentSortOrder I;CopyToReservation B =true;ComponentCascadeDelete I =0;ComponentPreventDelete I =0;"
            + "LabelBindValue S;URIValue S;VersionBindType I"},
        {"VersionSeries", "", "O", "Id G r;ClassDescription O ClassDescription r;Name S r;This O r;CurrentVersion O Document r;ReleasedVersion O Document r;"
            + "Versions E Document r;IsReserved B r;Reservation O Document r;IsVersioningEnabled B r;WorkflowSubscriptions E InstanceWorkflowSubscription r"},
        {"Subscription", "", "O", "@BASE;@SEC;DisplayName S;DescriptiveText S;SubscriptionTarget O Subscribable;EventAction O EventAction;FilterExpression S;"
            + "IsEnabled B;SubscribedEvents L SubscribedEvent;IncludeSubclassesRequested B;PropertyMap S*;Priority I;EnableManualLaunch B;UserString S"},
        {"InstanceWorkflowSubscription", "Subscription", "O", "IsolatedRegionNumber I;WorkflowDefinition O WorkflowDefinition"},
        {"ClassWorkflowSubscription", "Subscription", "O", "IsolatedRegionNumber I;WorkflowDefinition O WorkflowDefinition"},
        {"Event", "", "O", "@BASE;SourceObject O;EventStatus I"},
        {"CustomEvent", "Event", "O", ""},
        // The events the repository records on objects (Engine.recordEvent); SourceObject keeps the object as it was then.
        {"ObjectChangeEvent", "Event", "O", "SourceObjectId G;SourceClassId G"},
        {"CreationEvent", "ObjectChangeEvent", "O", ""},
        {"UpdateEvent", "ObjectChangeEvent", "O", "ModifiedProperties S*"},
        {"CheckinEvent", "ObjectChangeEvent", "O", ""},
        {"FileEvent", "ObjectChangeEvent", "O", "ContainmentRelationship O ReferentialContainmentRelationship"},
        {"EventAction", "", "O", "@BASE;@SEC;DisplayName S;ProgId S;IsEnabled B"},
        {"WorkflowEventAction", "EventAction", "O", ""},
        {"DocumentClassificationAction", "", "O", "@BASE;@SEC;DisplayName S;MimeType S;ProgId S;IsEnabled B"},
        {"DocumentLifecyclePolicy", "", "O", "@BASE;@SEC;DisplayName S;DocumentStates L DocumentState"},
        {"ChoiceList", "", "O", "@BASE;@SEC;DisplayName S;DescriptiveText S;DataType I;ChoiceValues L Choice;HasHierarchy B r"},
        {"SecurityPolicy", "", "O", "@BASE;@SEC;DisplayName S;DescriptiveText S;PreserveDirectPermissions B =true;SecurityTemplates L SecurityTemplate"},
        {"Domain", "", "D", "Id G r;Name S;ObjectStores E ObjectStore r;AddOns E AddOn r;"
            + "PEConnectionPoints E PEConnectionPoint r;MarkingSets E MarkingSet r"},
        {"ObjectStore", "", "D", "Id G r;ClassDescription O ClassDescription r;Name S r;DisplayName S;DescriptiveText S;SymbolicName S r;This O r;DateCreated D r;"
            + "DateLastModified D r;Creator S r;LastModifier S r;Domain O Domain r;RootFolder O Folder r;TopFolders E Folder r;"
            + "ClassDescriptions E ClassDescription r;ChoiceLists E ChoiceList r;SecurityPolicies E SecurityPolicy r;EventActions E EventAction r;"
            + "DocumentClassificationActions E DocumentClassificationAction r;WorkflowDefinitions E WorkflowDefinition r;DefaultReservationType I"},
        {"User", "", "D", "Id S r;Name S r;ShortName S r;DisplayName S r;DistinguishedName S r;Email S r;"
            + "MemberOfGroups E Group r"},
        {"Group", "", "D", "Id S r;Name S r;ShortName S r;DisplayName S r;DistinguishedName S r;"
            + "Users E User r;Groups E Group r;MemberOfGroups E Group r"},
        {"Realm", "", "D", "Id S r;Name S r"},
        {"AddOn", "", "D", "@BASE;DisplayName S;DescriptiveText S;AddOnType I;ScriptType S;Prerequisites G*"},
        {"PEConnectionPoint", "", "D", "Id G r;Name S;DisplayName S"},
        {"MarkingSet", "", "D", "Id G r;ClassDescription O ClassDescription r;Name S r;DisplayName S;Markings L Marking"},
        {"ClassDescription", "", "C", "@META;ClassDescription O ClassDescription r;SuperclassDescription O ClassDescription r;PropertyDescriptions L PropertyDescription r;"
            + "ProperSubclassPropertyDescriptions L PropertyDescription r;ImmediateSubclassDescriptions E ClassDescription r;IsHidden B r;"
            + "AllowsInstances B r;DefaultInstancePermissions L AccessPermission r"},
        {"ClassDefinition", "", "C", "@META;ClassDescription O ClassDescription r;SuperclassDefinition O ClassDefinition r;IsHidden B r;AllowsInstances B r;"
            + "WorkflowSubscriptions E ClassWorkflowSubscription r"},
        {"SubscribableClassDefinition", "ClassDefinition", "C", "AuditDefinitions L AuditDefinition r"},
        {"EventClassDefinition", "SubscribableClassDefinition", "C", ""},
        {"PropertyDescription", "", "C", "@META;Ids G* r;DataType I r;Cardinality I r;ChoiceList O ChoiceList r;IsHidden B r;IsOrderable B r;IsReadOnly B r;"
            + "IsSearchable B r;IsSelectable B r;IsSystemGenerated B r;IsSystemOwned B r;IsValueRequired B r;RequiresUniqueElements B r;Settability I r"},
        {"PropertyDescriptionBinary", "PropertyDescription", "C", "MaximumLengthBinary I r"},
        {"PropertyDescriptionBoolean", "PropertyDescription", "C", "PropertyDefaultBoolean B r"},
        {"PropertyDescriptionDateTime", "PropertyDescription", "C", "PropertyDefaultDateTime D r;PropertyMaximumDateTime D r;PropertyMinimumDateTime D r"},
        {"PropertyDescriptionFloat64", "PropertyDescription", "C", "PropertyDefaultFloat64 F r;PropertyMaximumFloat64 F r;PropertyMinimumFloat64 F r"},
        {"PropertyDescriptionId", "PropertyDescription", "C", "PropertyDefaultId G r"},
        {"PropertyDescriptionInteger32", "PropertyDescription", "C", "PropertyDefaultInteger32 I r;PropertyMaximumInteger32 I r;PropertyMinimumInteger32 I r"},
        {"PropertyDescriptionObject", "PropertyDescription", "C", "AllowsForeignObject B r;SecurityProxyType I r;RequiredClass O ClassDescription r;PropertyDefaultObject O r"},
        {"PropertyDescriptionString", "PropertyDescription", "C", "MaximumLengthString I r;PropertyDefaultString S r;UsesLongColumn B r;IsCBREnabled B r;MarkingSet O MarkingSet r"},
        {"AccessPermission", "", "C", "AccessMask I;AccessType I;GranteeName S;GranteeType I r;InheritableDepth I;PermissionSource I r"},
        {"ContentElement", "", "C", "ContentType S;ElementSequenceNumber I r"},
        {"ContentTransfer", "ContentElement", "C", "RetrievalName S;ContentSize F r"},
        {"ContentReference", "ContentElement", "C", "ContentLocation S"},
        {"Choice", "", "C", "Id G r;Name S r;DisplayName S;ChoiceType I;ChoiceStringValue S;ChoiceIntegerValue I;ChoiceValues L Choice"},
        {"DocumentState", "", "C", "Name S r;StateName S;CanBeDemoted B;CanBeExceptioned B"},
        {"SubscribedEvent", "", "C", "EventClass O EventClassDefinition"},
        {"AuditDefinition", "", "C", "Id G r;EventClass O ClassDefinition;AuditSuccess B;AuditFailure B;IncludeSubclassesRequested B"},
        {"SecurityTemplate", "", "C", "Id G r;DisplayName S;ApplyStateID G;IsEnabled B;TemplatePermissions L AccessPermission;"
            + "TemplatePermissionDescriptions L PermissionDescription r"},
        {"ApplicationSecurityTemplate", "SecurityTemplate", "C", ""},
        {"VersioningSecurityTemplate", "SecurityTemplate", "C", ""},
        {"PermissionDescription", "", "C", "DisplayName S r;DescriptiveText S r;AccessMask I r"},
        {"Marking", "", "C", "Id G r;MarkingValue S;ConstraintMask I;MarkingUseGranted B r;Permissions L AccessPermission"},
        {"ActiveMarking", "", "C", "Marking O Marking;PropertyDisplayName S"},
    };

    /** Class ids the application itself names; the others are derived from the class name. */
    private static final String[][] KNOWN_IDS = {
        {"Document", "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}"},
        {"Folder", "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}"},
        {"ObjectStore", "{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}"},
        {"CustomObject", "{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}"},
        {"StoredSearch", "{D508E302-7E74-42F4-A7D7-B985DD333509}"},
        {"PublishTemplate", "{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}"},
        {"ComponentRelationship", "{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}"},
        {"ClassWorkflowSubscription", "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}"},
        {"InstanceWorkflowSubscription", "{C4984168-0059-4FDD-9826-979D44C7E3D2}"},
        {"ObjectChangeEvent", "{FF430BE3-6019-4464-B87C-53CDD9F01BBB}"},
        {"WorkflowDefinition", "{A5C636CD-11BD-455D-9E1A-604A356ABFBA}"},
        {"EntryTemplate", "{0D6EE258-EC6A-4366-9DB5-257584686044}"},
        {"FormTemplate", "{F9A1F1E9-354B-4965-AEC5-8FC81F2B3A11}"},
        {"FormPolicy", "{AACA69EF-30E9-44DB-A9F9-0C6157A1AFBA}"},
        {"FormData", "{F007569B-B179-40CB-8EE8-D236AEA6C157}"},
        {"FormProxy", "{7FEAC4C8-CB63-41C1-B7DC-19C7AB9E1882}"},
        {"Link", "{21036306-574C-4917-B0F3-F181E215A536}"},
        {"WcmConversionLink", "{146A31EA-781F-4E78-9A70-3D10C4B25683}"},
        {"Annotation", "{D54A3E9C-0704-11D3-8A0E-00104B6CB1DA}"},
        {"SecurityPolicy", "{9C78F00D-E098-419A-AE10-5D854757EC79}"},
        {"VersioningSecurityTemplate", "{07B27C4E-E018-4AC8-9C5C-45F211986EB4}"},
        {"ApplicationSecurityTemplate", "{5CE0407C-AAC6-48B9-9CE3-DEC3A2D4DF1F}"},
    };

    public static Id classId(String name) {
        for (int i = 0; i < KNOWN_IDS.length; i++) {
            if (KNOWN_IDS[i][0].equals(name)) {
                return new Id(KNOWN_IDS[i][1]);
            }
        }
        return idFor("class:" + name);
    }

    /** Property ids the application itself names (the documents of a record, which its FindRecordTarget reads). */
    private static final String[][] KNOWN_PROPERTY_IDS = {
        {"RecordedDocuments", "{B4BF9BC1-8562-4E4F-8FFA-241800487CE0}"},
    };

    static Id propertyId(String name) {
        for (int i = 0; i < KNOWN_PROPERTY_IDS.length; i++) {
            if (KNOWN_PROPERTY_IDS[i][0].equals(name)) {
                return new Id(KNOWN_PROPERTY_IDS[i][1]);
            }
        }
        return idFor("property:" + name);
    }

    /** A stable id for a system object, so that it is the same in every store and every run. */
    static Id idFor(String key) {
        return new Id(UUID.nameUUIDFromBytes(key.getBytes()).toString());
    }

    /** Creates the system classes of the scope in the store: O for an object store, D for the domain. */
    static void seed(StoreData store, String scope) {
        Map created = new HashMap();
        for (int i = 0; i < CLASSES.length; i++) {
            String[] c = CLASSES[i];
            if (!c[2].equals("C") && !c[2].equals(scope)) {
                continue;
            }
            ClassRecord superclass = c[1].length() == 0 ? null : (ClassRecord) created.get(c[1]);
            ClassRecord cr = new ClassRecord(store, c[0], classId(c[0]), superclass);
            if (c[2].equals("C") || c[0].equals("PublishTemplate")) {
                // Metadata and dependent-object classes are not searched by themselves; publish
                // templates are a hidden system class that only the publishing designer creates.
                cr.values.put("IsHidden", Boolean.TRUE);
            }
            String props = expand(c[3]);
            StringTokenizer st = new StringTokenizer(props, ";");
            while (st.hasMoreTokens()) {
                String spec = st.nextToken().trim();
                if (spec.length() > 0) {
                    cr.addProperty(spec);
                }
            }
            store.addClass(cr);
            created.put(c[0], cr);
        }
    }

    /** The events audited on every containable object, as the audit definitions of Containable. */
    static List auditDefinitions(StoreData store) {
        String[] events = {"CreationEvent", "UpdateEvent", "CheckinEvent", "FileEvent"};
        List list = new ArrayList();
        for (int i = 0; i < events.length; i++) {
            ObjectRecord a = new ObjectRecord(store, "AuditDefinition", idFor("audit:" + events[i]));
            a.values.put("Id", a.getId());
            a.values.put("EventClass", store.classFor(events[i]));
            a.values.put("AuditSuccess", Boolean.TRUE);
            a.values.put("AuditFailure", Boolean.FALSE);
            a.values.put("IncludeSubclassesRequested", Boolean.TRUE);
            list.add(a);
        }
        return list;
    }

    /**
     * Adds the classes an administrator added to the store, from the settings: PREFIX.classes names
     * them, PREFIX.class.NAME gives the superclass and then the properties as in CLASSES.
     */
    static void addClasses(StoreData store, java.util.Properties settings, String prefix) {
        String[] lists = settings.getProperty(prefix + "choiceLists", "").split(",");
        for (int i = 0; i < lists.length; i++) {
            if (lists[i].trim().length() > 0) {
                store.register(choiceList(store, lists[i].trim(), settings.getProperty(prefix + "choiceList." + lists[i].trim(), "")));
            }
        }
        String[] names = settings.getProperty(prefix + "classes", "").split(",");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.length() == 0) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(settings.getProperty(prefix + "class." + name, ""), ";");
            ClassRecord cr = new ClassRecord(store, name, classId(name), store.classFor(st.nextToken().trim()));
            while (st.hasMoreTokens()) {
                cr.addProperty(st.nextToken().trim());
            }
            store.addClass(cr);
        }
    }

    /** A choice list of string values; "Group/Value" files the value under the group's mid-node. */
    private static ObjectRecord choiceList(StoreData store, String name, String values) {
        ObjectRecord list = choice(store, "ChoiceList", "choicelist:" + name, name);
        list.values.put("DataType", Integer.valueOf(8));
        StringTokenizer st = new StringTokenizer(values, ",");
        while (st.hasMoreTokens()) {
            String value = st.nextToken().trim();
            ObjectRecord parent = list;
            int slash = value.indexOf('/');
            if (slash > 0) {
                String group = value.substring(0, slash);
                parent = null;
                for (Iterator it = ((List) list.values.get("ChoiceValues")).iterator(); it.hasNext(); ) {
                    ObjectRecord c = (ObjectRecord) it.next();
                    if (group.equals(c.values.get("Name"))) {
                        parent = c;
                    }
                }
                if (parent == null) {
                    parent = choice(store, "Choice", "choice:" + name + "/" + group, group);
                    parent.values.put("ChoiceType", Integer.valueOf(3));
                    ((List) list.values.get("ChoiceValues")).add(parent);
                }
                value = value.substring(slash + 1);
            }
            ObjectRecord c = choice(store, "Choice", "choice:" + name + "/" + value, value);
            c.values.put("ChoiceType", Integer.valueOf(1));
            c.values.put("ChoiceStringValue", value);
            ((List) parent.values.get("ChoiceValues")).add(c);
        }
        return list;
    }

    private static ObjectRecord choice(StoreData store, String className, String key, String name) {
        ObjectRecord r = new ObjectRecord(store, className, idFor(key));
        r.values.put("Id", r.getId());
        r.values.put("Name", name);
        r.values.put("DisplayName", name);
        r.values.put("ChoiceValues", new ArrayList());
        return r;
    }

    private static String expand(String props) {
        for (int i = 0; i < MACROS.length; i++) {
            props = props.replace(MACROS[i][0], MACROS[i][1]);
        }
        return props;
    }
}
