package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseRuntimeException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Static lookup tables linking object types, metadata class names, implementation classes and
 * server class names. All tables except the constructor cache are filled once during class
 * initialization. After that, the server class table only swaps its name strings for loaded Class
 * objects.
 */
public class InternalClassMap
{
    
    static {
        // Each init method creates and fills only its own maps, so these calls do not depend on
        // one another's order. Server class names are kept as Strings, so those classes are loaded
        // at first lookup rather than here.
        InternalClassMap.initBuzzImplToDaphneImpl();
        InternalClassMap.initMapClassnameToObjectType();
        InternalClassMap.initMapObjectTypeToBuzzClass();
    }
    private InternalClassMap() {
        // do nothing
    }
    
    // No initializers here: the static block above fills these maps first.
    private static Map objectTypeTometadataClassnameMap;
    private static Map metadataClassnameToObjectTypeMap;
    private static Map objectTypeToJavaClassMap;
    /**
     * Filled lazily, and read or written only inside the synchronized
     * getBoiConstructorForObjectType.
     */
    private static Map objectTypeToBoiConstructorMap;
    /**
     * This initializer runs after the static block above, so boiParam is still null while the init
     * methods execute and they must not read it.
     */
    private static final Class [] boiParam = new Class[] { BaseObjectImpl.class };
    /**
     * Values start as fully qualified String names and are replaced by the loaded Class on first
     * lookup, so a value may be either type.
     */
    private static Map buzzImplToDaphneImpl;
    
    /**
     * Registers both directions. The forward key is lowercased, so lookups ignore case. A later
     * call with the same name replaces the earlier type. The reverse map keeps the name as given
     * and holds only the last name put for each type: 1055 maps back to "PropertyTemplateString"
     * and 24 to "PropertyDescription".
     */
    private static void putMetadataClassnameToObjectType(int   objectType, 
                                                         String classname)
    {
        // create a facile key from the metadataClassname
        String cName = classname.toLowerCase();
        Integer iOT = new Integer(objectType);
        metadataClassnameToObjectTypeMap.put(cName, iOT);
        objectTypeTometadataClassnameMap.put(iOT, classname);
    }
    
    /**
     * Return the integer ObjectType for a given Classname
     * 
     * @param classname - String name of the class in metadata land
     * @return integer objectType (-1 for ain't got one)
     */
    public static int getObjectTypeForClassname(String classname)
    {
        // A null classname throws NullPointerException. The argument's case does not matter, since
        // keys were lowercased on insert.
        Integer ot = (Integer)metadataClassnameToObjectTypeMap.get(classname.toLowerCase());
        // -1 is the only not-found value. 0 is a registered type for names such as "Action", and
        // -100 to -103 are real types, so callers must test for exactly -1 rather than for
        // negative values.
        return (ot == null ) ? -1 : ot.intValue();
    }   
    
    /**
     * Return the class name for a given object type.  This is the opposite of
     * getObjectTypeForClassname.
     * 
     * @param objectType - type of object
     * @return String representing class name as the type is know in metadata
     *         land
     */
    public static String getClassnameForObjectType(Integer objectType)
    {
       // Returns null for an unregistered or null type. Where several names share a type, the last
       // one registered is returned: 1 gives "Document" and 1180 gives "Event".
       return (String)objectTypeTometadataClassnameMap.get(objectType);
    }
    
    private static void putObjectTypeToBuzzClass(int    objectType, 
                                                 Class  implClass)
    {
        // A repeated type replaces the earlier class, and several types may share one class.
        objectTypeToJavaClassMap.put(new Integer(objectType), 
                                                 implClass);
    }
    
    /**
     * Return a constructor for a BOI for the given object type.
     *  
     * @param objectType - int ObjectType of the BOI
     * @return Constructor For the BOI 
     */
    public static synchronized Constructor getBoiConstructorForObjectType(int objectType)
    {
        // An unregistered type looks up UnimplementedImpl's constructor here rather than failing.
        Class cls = getJavaClassForObjectType(objectType);
        if (objectTypeToBoiConstructorMap == null)
            objectTypeToBoiConstructorMap = new HashMap();
        // See if we've got it cached
        Constructor con = (Constructor) objectTypeToBoiConstructorMap.get(cls);
        
        if (null != con)
            return con;
        
        // Don't have one - make one.
        try 
        {
            // getDeclaredConstructor finds a constructor of any access level declared on cls
            // itself, with exactly one BaseObjectImpl parameter. Superclass constructors are not
            // considered.
            con = cls.getDeclaredConstructor(boiParam);
        }
        catch (SecurityException e)
        {
            // Both failures are logged, wrapped with the original as cause and rethrown unchecked.
            // Nothing is cached on failure, so each later call for the same class repeats the
            // reflection lookup.
            ExceptionUtil.logCatch(e);
            BaseRuntimeException bre = (BaseRuntimeException) ExceptionUtil.logMe(new BaseRuntimeException(e.getLocalizedMessage()));
            ExceptionUtil.initCause(bre, e);
            throw (bre);
        }
        catch (NoSuchMethodException e)
        {
            ExceptionUtil.logCatch(e);
            BaseRuntimeException bre = (BaseRuntimeException) ExceptionUtil.logMe(new BaseRuntimeException(e.getLocalizedMessage()));
            ExceptionUtil.initCause(bre, e);
            throw (bre);
        }
        
        
        // Reached only on success, so the cache never holds null.
        objectTypeToBoiConstructorMap.put(cls, con);
        return con;
    }
    
    /**
     * Get the java class that represents this object type.
     * 
     * @param objectType int representing the object Type
     * @return Class object for the requested type
     */
    public static Class getJavaClassForObjectType(int objectType)
    {
        // Never returns null. Unregistered types, such as 0 or 1055 which have only metadata
        // names, fall back to UnimplementedImpl. This map is written only during class
        // initialization.
        Class buzzClass = (Class)objectTypeToJavaClassMap.get(new Integer(objectType));
        if (buzzClass == null)
        {
            // unknown object type
            buzzClass = UnimplementedImpl.class; 
        }
        return buzzClass;
    }
    
    private static void putBuzzImplToDaphneImpl(Class buzzImpl, 
                                                String daphneImplName)
    {
        buzzImplToDaphneImpl.put(buzzImpl,daphneImplName);
    }
    
    /**
     * Returns null when buzzImpl has no entry, as for EntireNetworkImpl or UnimplementedImpl. The
     * first successful lookup loads the class with Class.forName and stores the Class in place of
     * the name, so later calls skip the load.
     */
    public static Class getBuzzImplToDaphneImpl(Class buzzImpl)
    {
        Object o = buzzImplToDaphneImpl.get(buzzImpl);
        if (o instanceof String)
        {
            // convert to Class obj
            try 
            {
                o = Class.forName((String)o);
            }
            catch (ClassNotFoundException e)
            {
                // The entry stays a String on failure, so every later call for this class tries
                // the load again and throws again while the class is missing.
                IllegalStateException ise = new IllegalStateException("Can't find Daphne class " + (String)o);
                ExceptionUtil.initCause(ise, e);
                throw ise;
            }
            buzzImplToDaphneImpl.put(buzzImpl, o);
        }
        Class daphneImpl = (Class)o;  
        return daphneImpl;
    }
    
    public static String getBuzzImplToDaphneShortName(Class buzzClass)
    {
        Class daphneClass = getBuzzImplToDaphneImpl(buzzClass);
        // Unlike getBuzzImplToDaphneImpl, a missing mapping is an error here.
        if (null == daphneClass)
        {
            throw new IllegalStateException("No server class for " + buzzClass);
        }
        String longName = daphneClass.getName();        
        String shortName = null;
        Package pkg = daphneClass.getPackage();

        // Getting the Package from a class may return null. Both branches
        // produce the same result.
        if (null != pkg)
        {
            String packageName = daphneClass.getPackage().getName();
            // Strips the package and its trailing dot. "com.fentanix.api.core.Document" has a
            // 20-character package, so substring(21) gives "Document". A nested class keeps its
            // '$'-joined outer name.
            shortName = longName.substring(packageName.length() + 1);
        }
        else
        {
            // No Package available; strip everything up to the last dot.
            int i = longName.lastIndexOf('.');
            if (i >= 0)
                shortName = longName.substring(i + 1);
            else
                shortName = longName;
        }

        return shortName;
        
    }
    
    public static String getDaphneShortNameForObjectType(int objectType)
    {
        // Unregistered types become UnimplementedImpl and 2004 becomes EntireNetworkImpl. Neither
        // has a server class entry, so for both the next call throws IllegalStateException.
        Class buzzClass = getJavaClassForObjectType(objectType);
        return getBuzzImplToDaphneShortName(buzzClass);
    }
    
    // A Map that provides a quick lookup of Buzz implementation class => 
    // Daphne implementing class, 
    private static void initBuzzImplToDaphneImpl()
    {
        // Create base map of Buzz impl => Daphne impl Strings
        if (null == buzzImplToDaphneImpl)
            buzzImplToDaphneImpl = new HashMap();
        
        // Publishing
        putBuzzImplToDaphneImpl(StoredSearchImpl.class, // StoredSearch
                                "com.fentanix.api.core.Document"); 
        putBuzzImplToDaphneImpl(WFDefImpl.class, // WorkflowDefinition
                                "com.fentanix.api.core.WorkflowDefinition");
        putBuzzImplToDaphneImpl(PublishTemplateImpl.class, // PublishTemplate
                                "com.fentanix.api.publishing.PublishTemplate"); 
        putBuzzImplToDaphneImpl(PublishRequestImpl.class, // PublishRequest
                                "com.fentanix.api.publishing.PublishRequest"); 
        putBuzzImplToDaphneImpl(StyleTemplateImpl.class, // StyleTemplate
                                "com.fentanix.api.publishing.PublishStyleTemplate"); 

        // Document
        putBuzzImplToDaphneImpl(DocumentImpl.class, // Document
                                "com.fentanix.api.core.Document");   
        
        putBuzzImplToDaphneImpl(ClassDescImpl.class, // ClassDescription
                                "com.fentanix.api.meta.ClassDescription"); 
        
        putBuzzImplToDaphneImpl(FolderImpl.class, 
                                "com.fentanix.api.core.Folder");  
            
        putBuzzImplToDaphneImpl(GroupImpl.class, 
                                "com.fentanix.api.security.Group"); 
        
        putBuzzImplToDaphneImpl(ObjectStoreImpl.class, // ObjectStore
                                "com.fentanix.api.core.ObjectStore");  
        putBuzzImplToDaphneImpl(PropertyDescriptionImpl.class, // PropertyDescription
                                "com.fentanix.api.meta.PropertyDescription"); 
        putBuzzImplToDaphneImpl(UserImpl.class, 
                                "com.fentanix.api.security.User"); 
        putBuzzImplToDaphneImpl(DomainImpl.class, 
                                "com.fentanix.api.core.Domain");  
        putBuzzImplToDaphneImpl(RealmImpl.class, 
                                "com.fentanix.api.security.Realm");  
        
        putBuzzImplToDaphneImpl(CustomObjImpl.class, 
                                "com.fentanix.api.core.CustomObject");  
        putBuzzImplToDaphneImpl(VersionSeriesImpl.class,
                                "com.fentanix.api.core.VersionSeries");  
        putBuzzImplToDaphneImpl(EventActionImpl.class,
                                "com.fentanix.api.events.EventAction");  
        putBuzzImplToDaphneImpl(ChoiceListImpl.class,
                                "com.fentanix.api.admin.ChoiceList");  
        putBuzzImplToDaphneImpl(LinkImpl.class,
                                "com.fentanix.api.core.Link");  
        
        // Security Classes
        putBuzzImplToDaphneImpl(SecurityPolicyImpl.class,
                                "com.fentanix.api.security.SecurityPolicy");  
        putBuzzImplToDaphneImpl(SecurityTemplateImpl.class,
                                "com.fentanix.api.security.SecurityTemplate");  
        
        // Workflow Classes
        putBuzzImplToDaphneImpl(WorkflowSubscriptionImpl.class,
                                "com.fentanix.api.events.Subscription");  
            
        putBuzzImplToDaphneImpl(AnnotationImpl.class,
                                "com.fentanix.api.core.Annotation");  
        putBuzzImplToDaphneImpl(ReferentialContainmentRelationshipImpl.class,
                                "com.fentanix.api.core.ReferentialContainmentRelationship");  
        putBuzzImplToDaphneImpl(DynamicReferentialContainmentRelationshipImpl.class,
                                "com.fentanix.api.core.DynamicReferentialContainmentRelationship");  
        
        putBuzzImplToDaphneImpl(EventImpl.class,
                                "com.fentanix.api.events.Event");  
        putBuzzImplToDaphneImpl(FeatureAddOnImpl.class,
                                "com.fentanix.api.admin.AddOn");  
        putBuzzImplToDaphneImpl(MarkingSetImpl.class,
                                "com.fentanix.api.security.MarkingSet");  
               
        putBuzzImplToDaphneImpl(AuditDefinitionImpl.class,
                                "com.fentanix.api.admin.AuditDefinition");
        putBuzzImplToDaphneImpl(SubscribedEventImpl.class,
                                "com.fentanix.api.events.SubscribedEvent");
        
    }
    
    private static void initMapObjectTypeToBuzzClass()
    {
        if (null == objectTypeToJavaClassMap)
            objectTypeToJavaClassMap = new HashMap();
        
        // -- classes defined in application tier --------------------------
        putObjectTypeToBuzzClass(-100,StoredSearchImpl.class);        	
        putObjectTypeToBuzzClass(1160,WFDefImpl.class);
        putObjectTypeToBuzzClass(-101,PublishTemplateImpl.class);
        putObjectTypeToBuzzClass(-102,PublishRequestImpl.class);
        putObjectTypeToBuzzClass(-103,StyleTemplateImpl.class);
        
        // -- classes defined in core tier ---------------------------------
        putObjectTypeToBuzzClass(1,DocumentImpl.class);
        putObjectTypeToBuzzClass(25,ClassDescImpl.class);
        putObjectTypeToBuzzClass(2,FolderImpl.class);
        putObjectTypeToBuzzClass(2001,GroupImpl.class);
        putObjectTypeToBuzzClass(4,ObjectStoreImpl.class);
        putObjectTypeToBuzzClass(24,PropertyDescriptionImpl.class);
        putObjectTypeToBuzzClass(2000,UserImpl.class);
        putObjectTypeToBuzzClass(2005,DomainImpl.class);
        putObjectTypeToBuzzClass(2006,RealmImpl.class);

        // -- classes defined in non-core tiers ----------------------------
        
        // Publishing
        putObjectTypeToBuzzClass(-100,StoredSearchImpl.class);
        // These repeat the -100 to -103 entries above with the same classes. Being later, they are
        // the ones that take effect if the two lists ever disagree.
        putObjectTypeToBuzzClass(-102,PublishRequestImpl.class);
        putObjectTypeToBuzzClass(-101,PublishTemplateImpl.class);
        putObjectTypeToBuzzClass(-103,StyleTemplateImpl.class);
        
        putObjectTypeToBuzzClass(15,CustomObjImpl.class);
        putObjectTypeToBuzzClass(1140,VersionSeriesImpl.class);
        putObjectTypeToBuzzClass(1143,EventActionImpl.class);
        putObjectTypeToBuzzClass(1026,ChoiceListImpl.class);
        putObjectTypeToBuzzClass(1156,LinkImpl.class);

        // Security Classes
        putObjectTypeToBuzzClass(1170,SecurityPolicyImpl.class);
        putObjectTypeToBuzzClass(1175,SecurityTemplateImpl.class);
        
        // Workflow Classes
        putObjectTypeToBuzzClass(1144,WorkflowSubscriptionImpl.class);
        // All three subscription types share this implementation, and so share one cached
        // constructor.
        putObjectTypeToBuzzClass(1165,WorkflowSubscriptionImpl.class);
        putObjectTypeToBuzzClass(1166,WorkflowSubscriptionImpl.class);

        putObjectTypeToBuzzClass(3,AnnotationImpl.class);
        putObjectTypeToBuzzClass(1124,ReferentialContainmentRelationshipImpl.class);
        putObjectTypeToBuzzClass(1050,DynamicReferentialContainmentRelationshipImpl.class);

        // EntireNetworkImpl has no entry in buzzImplToDaphneImpl, so 2004 has a Java class but no
        // server short name.
        putObjectTypeToBuzzClass(2004,EntireNetworkImpl.class);
        putObjectTypeToBuzzClass(1180,EventImpl.class);
        putObjectTypeToBuzzClass(1202,FeatureAddOnImpl.class);
        putObjectTypeToBuzzClass(1200,MarkingSetImpl.class);

        putObjectTypeToBuzzClass(1181, AuditDefinitionImpl.class);
        putObjectTypeToBuzzClass(1204, SubscribedEventImpl.class);
    }
    
    private static void initMapClassnameToObjectType()
    {
        if (null == metadataClassnameToObjectTypeMap)
            metadataClassnameToObjectTypeMap = new HashMap();
        if (null == objectTypeTometadataClassnameMap)
            objectTypeTometadataClassnameMap = new HashMap();
        
        // Order within a type matters, because the name put last becomes the reverse-lookup name.
        // For most groups the general name comes last, as with "ClassDefinition", "Event" and
        // "PropertyDescription". Reordering lines changes what getClassnameForObjectType returns.
        putMetadataClassnameToObjectType(1034,"ContentElement");
        putMetadataClassnameToObjectType(1052,"EnumerationOfObject");
        putMetadataClassnameToObjectType(1055,"PropertyTemplate");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateBinary");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateBoolean");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateDateTime");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateFloat64");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateId");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateInteger32");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateObject");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateString");
        putMetadataClassnameToObjectType(1067,"ListOfBinary");
        putMetadataClassnameToObjectType(1068,"ListOfBoolean");
        putMetadataClassnameToObjectType(1069,"ListOfDateTime");
        putMetadataClassnameToObjectType(1070,"ListOfFloat");
        putMetadataClassnameToObjectType(1071,"ListOfId");
        putMetadataClassnameToObjectType(1072,"ListOfInteger");
        putMetadataClassnameToObjectType(1074,"ListOfString");
        putMetadataClassnameToObjectType(1095,"Query");
        putMetadataClassnameToObjectType(1096,"QueryConstant");
        putMetadataClassnameToObjectType(1097,"QueryConstantBinaries");
        putMetadataClassnameToObjectType(1098,"QueryConstantBinary");
        putMetadataClassnameToObjectType(1099,"QueryConstantBoolean");
        putMetadataClassnameToObjectType(1100,"QueryConstantBooleans");
        putMetadataClassnameToObjectType(1101,"QueryConstantDateTime");
        putMetadataClassnameToObjectType(1102,"QueryConstantDateTimes");
        putMetadataClassnameToObjectType(1103,"QueryConstantFloat64");
        putMetadataClassnameToObjectType(1104,"QueryConstantFloat64s");
        putMetadataClassnameToObjectType(1105,"QueryConstantId");
        putMetadataClassnameToObjectType(1106,"QueryConstantIds");
        putMetadataClassnameToObjectType(1107,"QueryConstantInteger32");
        putMetadataClassnameToObjectType(1108,"QueryConstantInteger32s");
        putMetadataClassnameToObjectType(1109,"QueryConstantObject");
        putMetadataClassnameToObjectType(1110,"QueryConstantString");
        putMetadataClassnameToObjectType(1111,"QueryConstantStrings");
        putMetadataClassnameToObjectType(1112,"QueryJoinOperator");
        putMetadataClassnameToObjectType(1113,"QueryNode");
        putMetadataClassnameToObjectType(1113,"QueryNonterminalNode");
        putMetadataClassnameToObjectType(1115,"QueryOperandDescription");
        putMetadataClassnameToObjectType(1116,"QueryOperator");
        putMetadataClassnameToObjectType(1117,"QueryOperatorDescription");
        putMetadataClassnameToObjectType(1118,"QueryOrderByNode");
        putMetadataClassnameToObjectType(1119,"QueryProperty");
        putMetadataClassnameToObjectType(1122,"QueryRoot");
        putMetadataClassnameToObjectType(1123,"QuerySearchableClass");
        putMetadataClassnameToObjectType(1130,"Scope");
        putMetadataClassnameToObjectType(1177,"AccessPermissionDescription");
        putMetadataClassnameToObjectType(1177,"PermissionDescription");
        putMetadataClassnameToObjectType(1178,"DocumentClassificationQueueItem");
        putMetadataClassnameToObjectType(1178,"EventQueueItem");
        putMetadataClassnameToObjectType(1178,"QueueItem");
        putMetadataClassnameToObjectType(1178,"SecurityPropagationQueueItem");
        putMetadataClassnameToObjectType(1210,"ActiveMarking");
        putMetadataClassnameToObjectType(3,"Annotation");
        // Here 0 is a registered type, not a not-found marker. getJavaClassForObjectType(0) still
        // falls back to UnimplementedImpl.
        putMetadataClassnameToObjectType(0,"Action");
        putMetadataClassnameToObjectType(0,"ActionConsumer");
        putMetadataClassnameToObjectType(0,"Containable");
        putMetadataClassnameToObjectType(0,"ContainmentRelationship");
        putMetadataClassnameToObjectType(0,"ContentSearch");
        putMetadataClassnameToObjectType(0,"DiscretionaryPermission");
        putMetadataClassnameToObjectType(0,"Enumeration");
        putMetadataClassnameToObjectType(0,"GenericObject");
        putMetadataClassnameToObjectType(0,"Metadata");
        putMetadataClassnameToObjectType(0,"Permission");
        putMetadataClassnameToObjectType(0,"Relationship");
        putMetadataClassnameToObjectType(0,"Subscribable");
        putMetadataClassnameToObjectType(0,"VerityContentSearch");
        putMetadataClassnameToObjectType(0,"Versionable");
        putMetadataClassnameToObjectType(1181,"AuditDefinition");
        putMetadataClassnameToObjectType(1025,"Choice");
        putMetadataClassnameToObjectType(1026,"ChoiceList");
        putMetadataClassnameToObjectType(1027,"DocumentClassDefinition");
        putMetadataClassnameToObjectType(1027,"EventClassDefinition");
        putMetadataClassnameToObjectType(1027,"SubscribableClassDefinition");
        putMetadataClassnameToObjectType(1027,"VersionableClassDefinition");
        putMetadataClassnameToObjectType(1027,"ClassDefinition");
        putMetadataClassnameToObjectType(25,"ClassDescription");
        putMetadataClassnameToObjectType(1028,"ColumnDefinition");
        putMetadataClassnameToObjectType(1035,"ContentReference");
        putMetadataClassnameToObjectType(1038,"ContentTransfer");
        putMetadataClassnameToObjectType(15,"AccessRole");
        putMetadataClassnameToObjectType(15,"FormProxy");
        putMetadataClassnameToObjectType(15,"PublishKey");
        putMetadataClassnameToObjectType(15,"PublishRequest");
        putMetadataClassnameToObjectType(15,"PublishStyleTemplate");
        putMetadataClassnameToObjectType(15,"PublishTransformationEngine");
        putMetadataClassnameToObjectType(15,"StringLookup");
        putMetadataClassnameToObjectType(15,"CustomObject");
        putMetadataClassnameToObjectType(1,"Email");
        putMetadataClassnameToObjectType(1,"EntryTemplate");
        putMetadataClassnameToObjectType(1,"FormData");
        putMetadataClassnameToObjectType(1,"FormPolicy");
        putMetadataClassnameToObjectType(1,"FormTemplate");
        putMetadataClassnameToObjectType(1,"PreferencesDocument");
        putMetadataClassnameToObjectType(1,"PublishSubsidiaryFolderOwner");
        // The overlay at the end replaces this, so "PublishTemplate" finally resolves to -101.
        // StoredSearch, PublishRequest and PublishStyleTemplate work the same way. The reverse
        // entry for 1 stays "Document".
        putMetadataClassnameToObjectType(1,"PublishTemplate");
        putMetadataClassnameToObjectType(1,"RecordsTemplate");
        putMetadataClassnameToObjectType(1,"ScenarioDefinition");
        putMetadataClassnameToObjectType(1,"Simulation");
        putMetadataClassnameToObjectType(1,"StoredSearch");
        putMetadataClassnameToObjectType(1,"WebContentTemplate");
        putMetadataClassnameToObjectType(1,"WebFormTemplate");
        putMetadataClassnameToObjectType(1,"CodeModule");
        putMetadataClassnameToObjectType(1,"XMLPropertyMappingScript");
        putMetadataClassnameToObjectType(1,"Document");
        putMetadataClassnameToObjectType(1152,"DocumentState");
        putMetadataClassnameToObjectType(1161,"DocumentClassificationAction");
        putMetadataClassnameToObjectType(1154,"DocumentLifecycleAction");
        putMetadataClassnameToObjectType(1148,"DocumentLifecyclePolicy");
        putMetadataClassnameToObjectType(1050,"DynamicReferentialContainmentRelationship");
        putMetadataClassnameToObjectType(1180,"AuditConfigurationEvent");
        putMetadataClassnameToObjectType(1180,"CancelCheckoutEvent");
        putMetadataClassnameToObjectType(1180,"ChangeClassEvent");
        putMetadataClassnameToObjectType(1180,"ChangeStateEvent");
        putMetadataClassnameToObjectType(1180,"CheckinEvent");
        putMetadataClassnameToObjectType(1180,"CheckoutEvent");
        putMetadataClassnameToObjectType(1180,"ClassifyCompleteEvent");
        putMetadataClassnameToObjectType(1180,"CreationEvent");
        putMetadataClassnameToObjectType(1180,"CustomEvent");
        putMetadataClassnameToObjectType(1180,"DeletionEvent");
        putMetadataClassnameToObjectType(1180,"DemoteVersionEvent");
        putMetadataClassnameToObjectType(1180,"FileEvent");
        putMetadataClassnameToObjectType(1180,"GetContentEvent");
        putMetadataClassnameToObjectType(1180,"GetObjectEvent");
        putMetadataClassnameToObjectType(1180,"ObjectChangeEvent");
        putMetadataClassnameToObjectType(1180,"PromoteVersionEvent");
        putMetadataClassnameToObjectType(1180,"QueryEvent");
        putMetadataClassnameToObjectType(1180,"RetrievalEvent");
        putMetadataClassnameToObjectType(1180,"UnfileEvent");
        putMetadataClassnameToObjectType(1180,"UpdateEvent");
        putMetadataClassnameToObjectType(1180,"UpdateSecurityEvent");
        putMetadataClassnameToObjectType(1180,"Event");
        putMetadataClassnameToObjectType(1143,"WorkflowEventAction");
        putMetadataClassnameToObjectType(1143,"EventAction");
        putMetadataClassnameToObjectType(2,"Folder");
        putMetadataClassnameToObjectType(1156,"Link");
        putMetadataClassnameToObjectType(1075,"LocalizedString");
        putMetadataClassnameToObjectType(1200,"MarkingSet");
        putMetadataClassnameToObjectType(1066,"MultipleValues");
        putMetadataClassnameToObjectType(14,"ObjectSet");
        putMetadataClassnameToObjectType(4,"ObjectStore");
        putMetadataClassnameToObjectType(2012,"AccessPermission");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionBinary");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionBoolean");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionDateTime");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionFloat64");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionId");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionInteger32");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionObject");
        putMetadataClassnameToObjectType(24,"PropertyDescriptionString");
        putMetadataClassnameToObjectType(24,"PropertyDescription");
        putMetadataClassnameToObjectType(1142,"PropertyDescriptions");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionBinary");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionBoolean");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionDateTime");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionFloat64");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionId");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionInteger32");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionObject");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionString");
        putMetadataClassnameToObjectType(1077,"PropertyDefinition");
        putMetadataClassnameToObjectType(1124,"ReferentialContainmentRelationship");
        putMetadataClassnameToObjectType(1170,"SecurityPolicy");
        putMetadataClassnameToObjectType(1175,"ApplicationSecurityTemplate");
        putMetadataClassnameToObjectType(1175,"VersioningSecurityTemplate");
        putMetadataClassnameToObjectType(1175,"SecurityTemplate");
        putMetadataClassnameToObjectType(1037,"DatabaseStoragePolicy");
        putMetadataClassnameToObjectType(1037,"FileStoragePolicy");
        putMetadataClassnameToObjectType(1037,"StoragePolicy");
        putMetadataClassnameToObjectType(1204,"SubscribedEvent");
        putMetadataClassnameToObjectType(1144,"Subscription");
        putMetadataClassnameToObjectType(1135,"TableDefinition");
        putMetadataClassnameToObjectType(1137,"Transient");
        putMetadataClassnameToObjectType(1140,"VersionSeries");
        putMetadataClassnameToObjectType(1160,"WorkflowDefinition");
        putMetadataClassnameToObjectType(1166,"ClassWorkflowSubscription");
        putMetadataClassnameToObjectType(1166,"ClassSubscription");
        putMetadataClassnameToObjectType(1165,"InstanceWorkflowSubscription");
        putMetadataClassnameToObjectType(1165,"InstanceSubscription");
        // Replaces the 1 registered for this name above, so the forward map ends with 1162.
        putMetadataClassnameToObjectType(1162,"XMLPropertyMappingScript");
        
    
        // The overlays run last so that their entries take precedence over
        // the values above.
        nonrepositoryOverlay();
        applicationContentOverlay();
        
    }
    
    private static void applicationContentOverlay()
    {
        // Each name here was put earlier with 1 or 15. These puts replace the forward entry and
        // add reverse entries for the negative types.
        putMetadataClassnameToObjectType(-101,"PublishTemplate");
        putMetadataClassnameToObjectType(-100,"StoredSearch");
        putMetadataClassnameToObjectType(-103,"PublishStyleTemplate");
        putMetadataClassnameToObjectType(-102,"PublishRequest");
       
    }
    
    /**
     * None of these names appear in the main list, so this overlay only adds entries. Its position
     * relative to applicationContentOverlay does not matter.
     */
    private static void nonrepositoryOverlay()
    {
        // non repository stuff.
        putMetadataClassnameToObjectType(2004,"EntireNetwork");
        putMetadataClassnameToObjectType(2005,"Domain");
        putMetadataClassnameToObjectType(2000,"User");
        putMetadataClassnameToObjectType(2001,"Group");
        putMetadataClassnameToObjectType(2006,"Realm");
        putMetadataClassnameToObjectType(2007,"ObjectStoreService");
        putMetadataClassnameToObjectType(2008,"FileStore");
        putMetadataClassnameToObjectType(1202,"AddOn");
    }
}
