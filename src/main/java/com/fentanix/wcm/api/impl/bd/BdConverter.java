package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.admin.EventClassDefinition;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.PermissionDescriptionList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.core.Scope;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyBinary;
import com.fentanix.api.property.PropertyBinaryList;
import com.fentanix.api.property.PropertyBoolean;
import com.fentanix.api.property.PropertyBooleanList;
import com.fentanix.api.property.PropertyContent;
import com.fentanix.api.property.PropertyDateTime;
import com.fentanix.api.property.PropertyDateTimeList;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyFloat64;
import com.fentanix.api.property.PropertyFloat64List;
import com.fentanix.api.property.PropertyId;
import com.fentanix.api.property.PropertyIdList;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.property.PropertyInteger32;
import com.fentanix.api.property.PropertyInteger32List;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.PermissionDescription;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.SecurityTemplate;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.wcm.api.AccessPermissionDescription;
import com.fentanix.wcm.api.ActiveMarking;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.PermissionDescriptions;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.SubscribedEvent;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.impl.AccessPermissionDescriptionImpl;
import com.fentanix.wcm.api.impl.ActiveMarkingImpl;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.MarkingImpl;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;
import com.fentanix.wcm.api.impl.PermissionDescriptionsImpl;
import com.fentanix.wcm.api.impl.PermissionImpl;
import com.fentanix.wcm.api.impl.PropertyImpl;
import com.fentanix.wcm.api.impl.SecurityTemplateImpl;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.Util;
import com.fentanix.wcm.api.impl.ValueImpl;
import com.fentanix.wcm.api.impl.ValuesImpl;
import com.fentanix.wcm.api.impl.WcmString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Methods to convert between CPE and CIS (DAPHNE and BUZZ).
 * <p>
 * CIS property type codes used below: 0 unknown, 1 binary, 2 boolean, 3 date,
 * 4 float, 5 id, 6 integer, 7 object, 8 string.
 */
public class BdConverter {
  /**
   * No instances.
   */
  private BdConverter() { }  
  
  /** Commonly-used invocation of daphne2buzz and buzz2daphne: use a convenient set of properties.
   */
  static final String[] PROPS_CONVENIENT = new String[0];
  /** Commonly-used invocation of daphne2buzz and buzz2daphne: don't try to retrieve any properties.
   */
  static final String[] PROPS_NONE = new String[0];

  /** Class to hold the results of sliceAndDiceIdStuff().
   */
  static class IdResidue {
    /**
     * Filled by sliceAndDiceIdStuff. Fields no source supplies stay null, and objectType stays -1
     * when neither the class nor a superclass is mapped.
     */
    public Id id;
    public String idString;
    public String classname;
    public String[] superclasses;
    public Class buzzImpl;
    public ObjectStore daphneObjectStore;
    public ObjectStoreImpl buzzObjectStore;
    public String path;
    public String name;
    public int objectType;
  }
  
  /** Get classname and id (in their various forms).
   */
  static IdResidue sliceAndDiceIdStuff(MiContext mctx, EngineObject eo) {
    // Fields are derived in order: class name, object type, Java class, id, object stores. Later
    // steps read earlier results; e.g. the session-aware test uses buzzImpl.
    IdResidue idr = new IdResidue();

    // Class name, and the "actual" object type
    idr.classname = eo.getClassName(); // Might need to map Id to symbolic name
    // For ObjectStore, use the CPE class name "ObjectStore"
    if (eo instanceof ObjectStore) {
      // This must precede the GUID test below, so an object store always gets this fixed class
      // name.
      idr.classname = "ObjectStore";
    }

    // If the object is only known via id, the class name is a guid
    if (Util.looksLikeAGuid(idr.classname)) {
      // A class name in GUID form is resolved to its symbolic name through the class description.
      // The lookup is scoped by the object's store or, for objects outside a store, by the domain.
      Scope cdScope;
      // Look up the symbolic name from the class description
      if (eo instanceof RepositoryObject) {
        cdScope = ((RepositoryObject)eo).getObjectStore();
      }
      else {
        cdScope = Factory.Domain.getInstance(eo.getConnection(), null);
      }
      ClassDescription dapCD = MC.getCachedCD(cdScope, idr.classname);
      idr.classname = dapCD.get_SymbolicName();
    }

    idr.objectType = InternalClassMap.getObjectTypeForClassname(idr.classname);
    // Unknown class: try the superclasses
    if(idr.objectType == -1){
      String[] sSuperClasses = eo.getSuperClasses();
      if (sSuperClasses != null){
        for(int i=0; i<sSuperClasses.length; i++){
          idr.objectType = InternalClassMap.getObjectTypeForClassname(sSuperClasses[i]);
          if (idr.objectType != -1){
            break;
          }
        }
      }
    }

    // Corresponding class object
    idr.buzzImpl = InternalClassMap.getJavaClassForObjectType(idr.objectType);

    // ID
    // first see if ID is a property of the object
    Properties eoProps = eo.getProperties();
    // The Id property wins over the object reference. If it is present but neither an Id nor a
    // String, idString stays null, since the reference is not consulted then.
    if (eoProps.isPropertyPresent("Id")) {
      Object o = eoProps.getObjectValue("Id");
      if (o instanceof Id) {
        idr.id = (Id)o;
        idr.idString = idr.id.toString();
      }
      else if (o instanceof String) {
          idr.idString = (String)o;
        }
    }
    // next see if ID is part of the object reference
    else if (eo instanceof IndependentObject) {
      IndependentObject indobj = (IndependentObject)eo;
      ObjectReference objref = indobj.getObjectReference();
      idr.idString = objref.getObjectIdentity();
    }
    // special case for Realm
    else if (eo instanceof Realm) {
      // For a Realm without Name, idString stays null.
      if (eoProps.isPropertyPresent("Name")) {
        idr.idString = eoProps.getStringValue("Name");
      }
    }

    // ObjectStore for this object IFF it's a CPE object
    if (eo instanceof RepositoryObject) {
      idr.daphneObjectStore = ((RepositoryObject)eo).getObjectStore();
    }
    // Or if it's a schema object, infer it from the target object of the method call
    else if (eo instanceof ClassDescription) {
      // Store sources in order: the target's object store, its store id, the ClassDescription's
      // own reference, and finally the fixed id below.
      BaseObjectImpl boi = mctx.getTargetObject();
      com.fentanix.wcm.api.ObjectStore os = boi.getObjectStore();
      if (os == null) {
        String objectStoreId = boi.getObjectStoreId();
        if (objectStoreId == null) {
          // A ClassDescription may carry its object store in its ObjectReference, e.g. from getSubclassDescriptions
          ClassDescription eoCD = (ClassDescription)eo;
          ObjectReference eoOR = eoCD.getObjectReference();
          if (eoOR != null) {
            objectStoreId = eoOR.getObjectStoreIdentity();
          }
        }
        if (objectStoreId == null) {
          objectStoreId = "{00000000-0000-0000-0000-000000000000}"; // the object store can't be inferred
        }
        os = ObjectFactory.getObjectStore(objectStoreId, mctx.rctx.getSessionForPropagation());
      }
      idr.buzzObjectStore = (ObjectStoreImpl)os;
    }
    // Or if it's the object store itself
    else if (eo instanceof ObjectStore) {
      idr.daphneObjectStore = (ObjectStore)eo;
    }

    // Session-aware CIS objects get the null-guid objectstore
    if (SessionImpl.isSessionAware(idr.buzzImpl)) {
      idr.buzzObjectStore = (ObjectStoreImpl)ObjectStoreImpl.getNullGuidObjectStore(mctx.rctx.getSessionForPropagation());
    }

    // Convert ObjectStore if necessary
    if (idr.buzzObjectStore == null && idr.daphneObjectStore != null) {
      BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, idr.daphneObjectStore, BdConverter.PROPS_NONE, null);
      idr.buzzObjectStore = (ObjectStoreImpl)boi;
    }

    return idr;
  }

  /* ************************************************************
   * CONVERTERS 
   * ************************************************************
   */

  /** BUZZ to daphne.
   * @param mctx Method context.
   * @param boi Input is a BOI (or any of its subclasses).
   * @param propnamesToTransfer Properties to transfer in this direction: an explicit list, or {@link #PROPS_CONVENIENT} or {@link #PROPS_NONE}.
   * @return Output is a daphne object.
   */
  static EngineObject buzz2daphne(MiContext mctx, BaseObjectImpl boi, String[] propnamesToTransfer) {
    // Input might be null
    if (boi == null) {
      return null;
    }

    // ObjectStore?
    com.fentanix.wcm.api.ObjectStore buzzObjectStore = boi.getObjectStore();
    ObjectStore daphneObjectStore = null;
    // An object store is not converted as its own store. Other objects get their store converted
    // first, without properties, for the lookups below.
    if (buzzObjectStore != null && !(boi instanceof ObjectStoreImpl)) {
      daphneObjectStore = (ObjectStore)buzz2daphne(mctx, (BaseObjectImpl)buzzObjectStore, PROPS_NONE);
    }

    // Class wrapper
    EngineObject eo = null;
    // A non-zero non-simplified type replaces getObjectType only for choosing the Java class; the
    // type tests below still use getObjectType.
    int nonSimple  = boi.getNonSimplifiedObjectType();
    int boiObjType = boi.getObjectType();
    if (nonSimple != 0) {
      boiObjType = nonSimple; // Use non-simplified object type if we have one
    }
    Class boiClass = InternalClassMap.getJavaClassForObjectType(boiObjType);
    boolean sessionAware = false;
    if (SessionImpl.isSessionAware(boiClass)) {
      sessionAware = true;
    }
    String sId = boi.getIdLocally();
    // Class description of ObjectStore: fetch it from the domain
    if (boi.getObjectType() == BaseObject.TYPE_CLASSDESCRIPTION && (sId.equalsIgnoreCase("ObjectStore") || sId.equalsIgnoreCase("{D32E4F5A-AFB2-11D2-8BD6-00E0290F729A}"))) {
      Connection conn = mctx.getDomain().getConnection();
      Domain dapDom = Factory.Domain.getInstance(conn, null);
      eo = Factory.ClassDescription.getInstance(dapDom, sId);
    }
    else if (!sessionAware && daphneObjectStore != null) {
      // A RootFolder id is looked up as the path "/".
      if (boi.getObjectType() == BaseObject.TYPE_FOLDER && sId.equalsIgnoreCase("RootFolder")) {
        sId = "/";
      }
      String className = boi.getClassIdLocally();
      // A missing or empty class id falls back to the CPE short name mapped from the Java class.
      if (className == null || className.length() == 0) {
        className = InternalClassMap.getBuzzImplToDaphneShortName(boiClass);
      }
      eo = BdConverter.getter(daphneObjectStore, boiClass, sId, className, mctx);
    }
    else {
      // No object for the null-guid object store
      if (boi.getObjectType() == BaseObject.TYPE_OBJECT_STORE && sId.compareToIgnoreCase("{00000000-0000-0000-0000-000000000000}") == 0) {
        return null;
      }
      // Session-aware classes and objects without a CIS store are looked up in domain scope.
      eo = getter(mctx, mctx.getDomain(), boiClass, sId); // domain scope (no object store)
    }

    // Is this an ObjectStore?  If so, and we didn't retrieve/create one just now, set it so.
    if (daphneObjectStore == null && eo instanceof ObjectStore) {
      daphneObjectStore = (ObjectStore)eo;
    }

    // Propagate properties
    String[] propNames = propnamesToTransfer;
    // PROPS_CONVENIENT and PROPS_NONE are both empty arrays and are told apart only by reference
    // (==). A caller's own empty array matches neither, so it is treated as an explicit list that
    // names no properties.
    if (propnamesToTransfer == BdConverter.PROPS_CONVENIENT) {
      propNames = null;
    }
    if (propnamesToTransfer != BdConverter.PROPS_NONE) {
      try {
        com.fentanix.wcm.api.Properties boiProps = boi.getPropsCachedAsCollection(propNames, false);
        Properties dapProps = eo.getProperties();
        buzz2daphneProps(mctx, boiProps, eo, daphneObjectStore);
        // Clear out the dirty flag
        PropertiesImpl dpi = (PropertiesImpl)dapProps;
        // Reset after the copy, so the transferred values don't leave the properties marked dirty.
        dpi.setDirty(false);
      }
      catch (PropertyNotFoundException pnf) {
        // Ignored
      }
    }
    return eo;
  }


  /** BUZZ to daphne Subscribed Events.
   */
  static void buzz2daphneSubscribedEvents(MiContext mctx, Property prop, Properties eoProps) {
    // Get target object
    BaseObjectImpl objRef = mctx.getTargetObject();
    // A target object is required; without one, an invalid-parameter exception is thrown in the
    // session's locale.
    if (objRef == null) {
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    }

    // ObjectStore?
    com.fentanix.wcm.api.ObjectStore buzzObjectStore = objRef.getObjectStore();
    ObjectStore daphneOS = null;
    // daphneOS stays null when the target is itself an object store or has none; the event class
    // lookups below then get a null store.
    if (buzzObjectStore != null && !(objRef instanceof ObjectStoreImpl)) {
      daphneOS = (ObjectStore)buzz2daphne(mctx, (BaseObjectImpl)buzzObjectStore, PROPS_NONE);
    }

    DependentObjectList newListVal = null;

    // If the property already exists, clear it
    if (eoProps.isPropertyPresent("SubscribedEvents")) {
      newListVal = eoProps.getDependentObjectListValue("SubscribedEvents");
      newListVal.clear();
    }
    // If the property does not exist, create it
    else {
      newListVal = Factory.SubscribedEvent.createList();
      eoProps.putValue("SubscribedEvents", newListVal);
    }

    // Get all the values from the input Property
    Values vals = prop.getValuesValue();
    Iterator itVals = vals.iterator();

    // For each Value, create a CPE SubscribedEvent and add it to the list
    while (itVals.hasNext()) {
      // Get the next Value
      Value val = (Value)itVals.next();

      // Values that are not SubscribedEvents are skipped
      if (newListVal != null && val.getValue() instanceof SubscribedEvent) {
        try {
          // Get ID of subscribed event
          String sECId = ((SubscribedEvent)val.getValue()).getEventClassId();

          // Create a new SubscribedEvent
          com.fentanix.api.events.SubscribedEvent newSE = Factory.SubscribedEvent.createInstance();

          // Put in the event class
          Id newECId = MC.getCdId(daphneOS, sECId);
          EventClassDefinition oECDef = Factory.EventClassDefinition.getInstance(daphneOS, newECId);
          newSE.set_EventClass(oECDef);

          // Add the CPE SubscribedEvent to the collection
          newListVal.add(newSE);
        }
        catch (EngineRuntimeException ere) {
          // Throw CPE exceptions directly
          throw ere;
        }
        catch (Exception e) {
          // Only the localized message is kept; the cause is not attached.
          throw new BaseRuntimeException(e.getLocalizedMessage());
        }
      }
    } // while additional Values to process
  }

  /** Security template, from CIS to CPE.
   */
  static SecurityTemplate buzz2daphneSecurityTemplate(Object buzzVal) {
    // Input that is not a CIS SecurityTemplate, including null, gives null.
    Object o = null;
    if (buzzVal instanceof com.fentanix.wcm.api.SecurityTemplate) {
      com.fentanix.wcm.api.SecurityTemplate buzzSecTemp = (com.fentanix.wcm.api.SecurityTemplate)buzzVal;
      // Only this class id yields a VersioningSecurityTemplate; every other yields an
      // ApplicationSecurityTemplate.
      if (buzzSecTemp.getClassId().compareToIgnoreCase("{07B27C4E-E018-4AC8-9C5C-45F211986EB4}") == 0) {
        o = Factory.VersioningSecurityTemplate.createInstance();
      }
      else {
        o = Factory.ApplicationSecurityTemplate.createInstance();
      }

      // Set properties
      ((SecurityTemplate)o).set_ApplyStateID(new Id(buzzSecTemp.getApplyStateId()));
      ((SecurityTemplate)o).set_DisplayName(buzzSecTemp.getDisplayName());
      ((SecurityTemplate)o).set_IsEnabled(new Boolean(buzzSecTemp.getIsEnabled()));

      // Add all permissions
      AccessPermissionList dapPerms = Factory.AccessPermission.createList();
      Permissions buzzPerms = buzzSecTemp.getPermissions();
      // With null permissions, TemplatePermissions is left unset rather than set to an empty list.
      if (buzzPerms != null) {
        Iterator it = buzzPerms.iterator();
        while (it.hasNext()) {
          Permission buzzPerm = (Permission)it.next();
          AccessPermission dapPerm = Factory.AccessPermission.createInstance();
          dapPerm.set_AccessMask(new Integer(buzzPerm.getAccess()));
          dapPerm.set_AccessType(AccessType.getInstanceFromInt(buzzPerm.getAccessType()));
          dapPerm.set_GranteeName(buzzPerm.getGranteeName());
          dapPerm.set_InheritableDepth(new Integer(buzzPerm.getInheritableDepth()));
          dapPerms.add(dapPerm);
        }
        ((SecurityTemplate)o).set_TemplatePermissions(dapPerms);
      }
    }
    return (SecurityTemplate)o;
  }

  /** Add on properties (string values written as streams).
   */
  static void buzz2daphneAddOnProps(Property prop, Properties eoProps) {
    Object propval = prop.getValue();
    // Null becomes an empty stream; a non-String value writes nothing.
    if (propval instanceof String || propval == null) {
      byte[] buff = new byte[0];
      if (propval != null) {
        String strval = (String)propval;
        // Encoded as UTF-8, matching dealWithStreamAsString.
        buff = strval.getBytes(Charset.forName("UTF-8"));
      }
      InputStream strm = new ByteArrayInputStream(buff);
      eoProps.putValue(prop.getName(), strm);
    }
  }


  /** Converting buzz properties to daphne.
   * @param mctx Method context.
   * @param boiProps Data from CIS.
   * @param eo   Recipient of the data, for CPE.
   * @param dapOS Object store of the target object.
   */
  static void buzz2daphneProps(MiContext mctx, com.fentanix.wcm.api.Properties boiProps, EngineObject eo, ObjectStore dapOS) {
    Properties eoProps = eo.getProperties();

    // For each CIS property, see if the corresponding CPE value needs to be set
    Iterator it = boiProps.iterator();
    while (it.hasNext()) {
      Property prop = (Property)it.next();
      String name = prop.getName();
      Object value = prop.getValue();

      boolean isNull = (value == null);

      // Check for SubscribedEvent list
      if (name.equalsIgnoreCase("SubscribedEvents") && value instanceof ValuesImpl) {
        buzz2daphneSubscribedEvents(mctx, prop, eoProps);
      }
      // Check for lists
      else if (value instanceof ValuesImpl) {
        buzz2daphneListProps(mctx, prop, eo, dapOS);
      }
      else {
        // Special treatment for strings-streams
        if (name.equalsIgnoreCase("PostImportScript") || name.equalsIgnoreCase("ImportData") || name.equalsIgnoreCase("PreImportScript")) {
          buzz2daphneAddOnProps(prop, eoProps);
          continue;
        }

        int datatype = prop.getType();

        // If the value is null and the type is unknown, treat it as a string
        if (value == null && datatype == 0) {
          datatype = Property.TYPE_STRING;
        }

        // This may turn an id into a string, or a numeric string into an integer or float, to
        // match the CPE property's declared type.
        datatype = checkPropertyType(datatype, name, dapOS, eo, value);

        switch (datatype) {
        case Property.TYPE_BINARY :
          eoProps.putValue(name, prop.getBinaryValue());
          break;

        case Property.TYPE_BOOLEAN :
          if (isNull) {
            eoProps.putValue(name, (Boolean)null);
          }
          else {
            eoProps.putValue(name, prop.getBooleanValue());
          }
          break;

        case Property.TYPE_DATE : {
            Date buzzDate = prop.getDateValue();
            // Drop the milliseconds
            buzzDate = nukeMillisLikeVariant(buzzDate, true/*writeToDB*/);
            eoProps.putValue(name, buzzDate);
          }
          break;

        case Property.TYPE_DOUBLE :
          if (isNull) {
            eoProps.putValue(name, (Double)null);
          }
          else {
            eoProps.putValue(name, prop.getDoubleValue());
          }
          break;

        case Property.TYPE_GUID :
          // After checkPropertyType, type 5 means the CPE property is not a string, so the value
          // is parsed as an Id.
          String strid = (String)value;
          if (strid != null) {
            eoProps.putValue(name, new Id(strid));
          }
          else {
            eoProps.putValue(name, (Id)null);
          }
          break;

        case Property.TYPE_INTEGER :
          if (isNull) {
            eoProps.putValue(name, (Integer)null);
          }
          else {
            eoProps.putValue(name, prop.getIntValue());
          }
          break;

        case Property.TYPE_OBJECT :
          BaseObjectImpl voi = (BaseObjectImpl)prop.getValue();
          EngineObject eov;
          // Class descriptions become ClassDefinition references in dapOS, found through
          // MC.getCdId; other objects are converted without properties.
          if (voi instanceof com.fentanix.wcm.api.ClassDescription) {
            String sId = voi.getId();
            // Look up the class definition id in the object store
            Id newCDId = MC.getCdId(dapOS, sId);
            eov = Factory.ClassDefinition.getInstance(dapOS, newCDId);
          }
          else {
            eov = buzz2daphne(mctx, voi, PROPS_NONE);
          }
          eoProps.putValue(name, eov);
          break;

        case Property.TYPE_STRING :
          eoProps.putValue(name, prop.getStringValue());
          break;

        // Values of unknown type are not written.
        default:
          // Nothing to do!
          break;
        }
      }
    }
  }

  /** Removes the milliseconds of a date.
   * <p>
   * When writing to the database, the milliseconds are truncated;
   * otherwise the date is rounded to the nearest second.
   * Negative times are handled by their absolute value.
   * @param preciseDate The date to convert, or null.
   * @param writeToDB    Whether the date is written to the database.
   * @return A copy of the date without milliseconds, or null if the input was null.
   */
  private static Date nukeMillisLikeVariant(Date preciseDate, boolean writeToDB) {
    // Null passes through; otherwise a new Date is built and the input is not modified.
    if (preciseDate == null) {
      return null;
    }
    long preciseMillis = preciseDate.getTime();
    long absMillis = Math.abs(preciseMillis);
    long fuzzyMillis;
    if (writeToDB) {
      // E.g. 1999 ms gives 1000 here, 2000 when rounding.
      fuzzyMillis = 1000L * (absMillis / 1000L); // round down
    }
    else {
      fuzzyMillis = 1000L * ((absMillis + (500L)) / 1000L); // round to nearest
    }
    // The sign is restored after rounding the absolute value, so rounding is symmetric about zero.
    // E.g. -1500 ms gives -2000 when rounding and -1000 when truncating.
    if (preciseMillis < 0) {
      fuzzyMillis = -fuzzyMillis;
    }
    Date fuzzyDate = new Date(fuzzyMillis);
    return fuzzyDate;
  }


  /* ************************************************************
   * CONVERTERS
   * ************************************************************
   */
  
  /** Daphne to buzz.
   * @param mctx Method context.
   * @param eo Input assumed to be a CPE object.
   * @param propnamesToTransfer Properties to transfer in this direction, or {@link #PROPS_CONVENIENT} or {@link #PROPS_NONE}.
   * @param parentClassId Parent class id passed to the new object.
   * @return Output matching the BUZZ model: an instance of {@link com.fentanix.wcm.api.impl.BaseObjectImpl}.
   */
  static BaseObjectImpl daphne2buzz(MiContext mctx, EngineObject eo, String[] propnamesToTransfer, String parentClassId) {
    // Starts with a fresh seen map.
    return daphne2buzz(mctx, eo, propnamesToTransfer, parentClassId, null);    
  }
  static BaseObjectImpl daphne2buzz(MiContext mctx, EngineObject eo, String[] propnamesToTransfer, String parentClassId, Map seen) {
    // Check for null list elements before dispatching
    if (eo == null) {
      // Null in gives null out, e.g. for null list elements.
      return null;
    }
    // seen is created once per top-level call and passed down. An object met twice within one call
    // maps to one instance; separate calls never share.
    if (seen == null) {
      seen = new HashMap();
    }
    // Objects already converted are reused
    Object saw = seen.get(eo);
    // The lookup keys on eo, so reuse relies on EngineObject's equals and hashCode.
    if (saw != null) {
      return (BaseObjectImpl)saw;
    }

    IdResidue idr = sliceAndDiceIdStuff(mctx, eo);

    // Live object
    BaseObjectImpl boi = new BaseObjectImpl(idr.idString, idr.classname, idr.objectType, idr.buzzObjectStore, parentClassId, null);
    // asSpecificJavaType may return a different instance; the returned object is the one stored in
    // seen and returned.
    boi = (BaseObjectImpl)boi.asSpecificJavaType(mctx.rctx.getSessionForPropagation());
    // The new object goes into seen before its properties are converted. A property that leads
    // back to eo then resolves to this same instance instead of recursing without end.
    seen.put(eo, boi);

    // Set properties
    com.fentanix.wcm.api.Properties buzzProperties = daphne2buzzProps(mctx, eo.getProperties(), propnamesToTransfer, seen);
    boi.replacePropsInCache(buzzProperties);

    return boi;
  }
  
  
  /** Daphne to buzz, Subscribed Event.
   */
  private static SubscribedEvent daphne2buzzSubscribedEvent(com.fentanix.api.events.SubscribedEvent eo) {
    if (eo == null) {
      return null;
    }

    // Class ID; empty if the event class is not set
    String clsId = "";
    // Any failure reading the event class, e.g. when it isn't set, leaves clsId empty.
    try {
      com.fentanix.api.events.SubscribedEvent oSE = eo;
      Id objId = oSE.get_EventClass().get_Id();
      clsId = objId.toString();
    } catch (Exception e) {
      // Ignore
    }

    // Create SubscribedEvent
    SubscribedEvent sei = ObjectFactory.getSubscribedEvent(clsId);
    return sei;
  }

  /** Daphne to buzz, marking.
   */
  private static Marking daphne2buzzMarking(com.fentanix.api.security.Marking dapMrk) {
    // Build marking, filling in props as available
    MarkingImpl buzzMrk = new MarkingImpl();

    // AccessAllowed (Integer32, short name 'accessMask')
    Properties markingProps = dapMrk.getProperties();
    // AccessAllowed takes precedence over MarkingUseGranted; with neither, the mask keeps
    // MarkingImpl's default.
    if (markingProps.isPropertyPresent("AccessAllowed")) {
      buzzMrk.setAccessMask(markingProps.getInteger32Value("AccessAllowed"));
    } else if (markingProps.isPropertyPresent("MarkingUseGranted")) {
      buzzMrk.setAccessMask(markingProps.getInteger32Value("MarkingUseGranted"));
    }

    // ConstraintMask
    if (markingProps.isPropertyPresent("ConstraintMask")) {
      buzzMrk.setConstraintMask(dapMrk.get_ConstraintMask());
    }

    // Class ID
    buzzMrk.setClassId(Constants.Class_Marking.toString());

    // Id (Id, short name 'markingId')
    if (markingProps.isPropertyPresent("Id")) {
      buzzMrk.setId(dapMrk.get_Id().toString());
    }

    // MarkingValue (String, short name 'markingValue')
    if (markingProps.isPropertyPresent("MarkingValue")) {
      buzzMrk.setMarkingValue(dapMrk.get_MarkingValue());
    }

    // Permissions (Collection, short name 'permissions')
    if (markingProps.isPropertyPresent("Permissions")) {
      buzzMrk.setPermissions(daphne2buzzPermissions(dapMrk.get_Permissions()));
    }

    return buzzMrk;
  }

  /** Daphne to buzz, permissions.
   */
  static Permissions daphne2buzzPermissions(AccessPermissionList dapPerms) {
    // Build permissions
    Permissions buzzPerms = ObjectFactory.getPermissions();

    // Iterate through all permssions
    Iterator it = dapPerms.iterator();
    while (it.hasNext()) {
      AccessPermission dapPerm = (AccessPermission)it.next();
      // Permissions of unconverted grantee types come back null and are dropped, so the result may
      // be shorter than the input.
      Permission buzzPerm = daphne2buzzPermission(dapPerm);
      if (buzzPerm != null) {
        buzzPerms.add(buzzPerm);
      }
    }

    return buzzPerms;
  }

  /** Daphne to buzz, permission.
   * Only grantee types 2000 and 2001 are converted; for all
   * others null is returned.
   */
  private static Permission daphne2buzzPermission(AccessPermission dapPerm) {
    // Missing properties default to 0 and the grantee name to null.
    int iAccessMask = 0, iAccessType = 0, iGranteeType = 0, iInheritableDepth = 0, iPermSource = 0;
    String sGranteeName = null;

    Properties props = dapPerm.getProperties();

    // AccessMask
    if (props.isPropertyPresent("AccessMask")) {
      iAccessMask = dapPerm.get_AccessMask();
    }

    // AccessType
    if (props.isPropertyPresent("AccessType")) {
      iAccessType = dapPerm.get_AccessType().getValue();
    }

    // GranteeName
    if (props.isPropertyPresent("GranteeName")) {
      sGranteeName = dapPerm.get_GranteeName();
    }

    // GranteeType
    if (props.isPropertyPresent("GranteeType")) {
      iGranteeType = dapPerm.get_GranteeType().getValue();
    }

    // Other grantee types are not converted
    if ((iGranteeType != BaseObject.TYPE_USER) && (iGranteeType != BaseObject.TYPE_GROUP)) {
      return null;
    }

    // InheritableDepth
    if (props.isPropertyPresent("InheritableDepth")) {
      iInheritableDepth = dapPerm.get_InheritableDepth();
    }

    // PermissionSource
    if (props.isPropertyPresent("PermissionSource")) {
      iPermSource = dapPerm.get_PermissionSource().getValue();
    }

    // Now create the actual CIS Permission object
    Permission buzzPerm = ObjectFactory.getPermission(iAccessMask, iAccessType, sGranteeName, iGranteeType);
    buzzPerm.setInheritableDepth(iInheritableDepth);

    // Set the Permission Source
    ((PermissionImpl)buzzPerm).beanSetPermissionSource(iPermSource);

    return buzzPerm;
  }

  /** Daphne to buzz security templates.
   */
  private static com.fentanix.wcm.api.SecurityTemplate daphne2buzzSecurityTemplate(SecurityTemplate dapTemplate) {
    Properties props = dapTemplate.getProperties();

    // Apply State
    String sApplyState = null;
    if (props.isPropertyPresent("ApplyStateID")) {
      sApplyState = dapTemplate.get_ApplyStateID().toString();
    }

    // ClassDescription
    String sClassId = null;
    if (props.isPropertyPresent("ClassDescription")) {
      ClassDescription cd = dapTemplate.get_ClassDescription();
      // A ClassDescription whose Id wasn't fetched leaves the class id null.
      if (cd.getProperties().isPropertyPresent("Id")) {
        sClassId = cd.get_Id().toString();
      }
    }

    // Create the CIS object
    com.fentanix.wcm.api.SecurityTemplate buzzTemplate = ObjectFactory.getSecurityTemplate(sClassId, sApplyState);

    // DisplayName
    if (props.isPropertyPresent("DisplayName")) {
      buzzTemplate.setDisplayName(dapTemplate.get_DisplayName());
    }

    // IsEnabled
    if (props.isPropertyPresent("IsEnabled")) {
      buzzTemplate.setIsEnabled(dapTemplate.get_IsEnabled());
    }

    // TemplatePermissions
    if (props.isPropertyPresent("TemplatePermissions")) {
      buzzTemplate.setPermissions(daphne2buzzPermissions(dapTemplate.get_TemplatePermissions()));
    }

    // TemplatePermissionDescriptions
    if (props.isPropertyPresent("TemplatePermissionDescriptions")) {
      ((SecurityTemplateImpl)buzzTemplate).setTemplatePermissionDescriptions(daphne2buzzPermissionDescriptions(dapTemplate.get_TemplatePermissionDescriptions()));
    }

    return buzzTemplate;
  }

  /** Daphne to buzz, permission descriptions.
   */
  private static PermissionDescriptions daphne2buzzPermissionDescriptions(PermissionDescriptionList dapPermDescs) {
    // Build permission descriptions
    PermissionDescriptions buzzPermDescs = new PermissionDescriptionsImpl();

    // Iterate through all permssion descriptions
    Iterator it = dapPermDescs.iterator();
    while (it.hasNext()) {
      PermissionDescription dapPermDesc = (PermissionDescription)it.next();
      AccessPermissionDescription buzzPermDesc = daphne2buzzPermissionDescription(dapPermDesc);
      buzzPermDescs.add(buzzPermDesc);
    }

    return buzzPermDescs;
  }

  /** Daphne to buzz, permission description.
   */
  private static AccessPermissionDescription daphne2buzzPermissionDescription(PermissionDescription dapPermDesc) {
    // Build description
    AccessPermissionDescriptionImpl buzzPermDesc = new AccessPermissionDescriptionImpl();

    Properties props = dapPermDesc.getProperties();

    // AccessMask
    if (props.isPropertyPresent("AccessMask")) {
      buzzPermDesc.setAccessMask(props.getInteger32Value("AccessMask"));
    }

    // DescriptiveText
    if (props.isPropertyPresent("DescriptiveText")) {
      buzzPermDesc.setDescriptiveText(dapPermDesc.get_DescriptiveText());
    }

    // DisplayName
    if (props.isPropertyPresent("DisplayName")) {
      buzzPermDesc.setDisplayName(dapPermDesc.get_DisplayName());
    }

    // PermissionType
    if (props.isPropertyPresent("PermissionType")) {
      buzzPermDesc.setPermissionType(props.getInteger32Value("PermissionType"));
    }

    return buzzPermDesc;
  }

  /** Daphne to buzz, Active Marking.
   */
  private static ActiveMarking daphne2buzzActiveMarking(com.fentanix.api.security.ActiveMarking dapActMrk) {
    // Build marking, filling in props as available
    ActiveMarkingImpl buzzActMrk = new ActiveMarkingImpl();

    Properties props = dapActMrk.getProperties();

    // Class ID
    buzzActMrk.setClassId(Constants.Class_ActiveMarking.toString());

    if (props.isPropertyPresent("Marking")) {
      com.fentanix.api.security.Marking dapMrk = dapActMrk.get_Marking();
      if (dapMrk != null) {
        Marking buzzMrk = daphne2buzzMarking(dapMrk);
        buzzActMrk.setMarking(buzzMrk);
      }
    }

    // PropertyDisplayName
    if (props.isPropertyPresent("PropertyDisplayName")) {
      buzzActMrk.setPropertyDisplayName(dapActMrk.get_PropertyDisplayName());
    }

    return buzzActMrk;
  }

  /** Daphne to buzz, bunch of properties.
   * @param mctx  Method context.
   * @param eoProps Properties of the input CPE object.
   * @param propnamesToTransfer List of properties to convert, if present
   *        in the input, or {@link com.fentanix.wcm.api.impl.bd.BdConverter#PROPS_CONVENIENT}
   *        for all properties that are not unevaluated.
   * @param seen Objects already converted.
   * @return Collection suitable for inclusion in a BaseObjectImpl.
   */
  private static com.fentanix.wcm.api.Properties daphne2buzzProps(MiContext mctx, Properties eoProps, String[] propnamesToTransfer, Map seen) {
    if (seen == null) {
      seen = new HashMap();
    }
    // Find all the important properties
    if (propnamesToTransfer == BdConverter.PROPS_CONVENIENT) {
      String[] newPropsList = new String[eoProps.size()];
      int ii = 0;
      Iterator it = eoProps.iterator();
      while (it.hasNext()) {
        com.fentanix.api.property.Property prop = (com.fentanix.api.property.Property)it.next();
        // add to the list of properties only if the property is not unevaluated;
        // other slots stay null
        PropertyState pState = prop.getState();
        if (pState != PropertyState.UNEVALUATED) {
          if (pState == PropertyState.REFERENCE) {
          }
          newPropsList[ii] = prop.getPropertyName();
        }
        ii ++;
      } // while iterator not empty
      if (ii != newPropsList.length) {
        for (int jj = ii; jj < newPropsList.length; jj ++) {
          newPropsList[jj] = null;
        }
      } // if we counted fewer props than the length
      propnamesToTransfer = newPropsList;
    } // if convenient

    com.fentanix.wcm.api.Properties buzzProps = ObjectFactory.getProperties();
    for (int ii = 0; ii < propnamesToTransfer.length; ii ++) {    
      String propName = propnamesToTransfer[ii];
      // Null slots and names the CPE object doesn't carry are skipped, so an explicit list may
      // name absent properties.
      if (propName == null || (! eoProps.isPropertyPresent(propName))) {
        continue;
      }
      com.fentanix.api.property.Property daphneProperty = eoProps.get(propName);
      Property buzzProperty = daphne2buzz(mctx, daphneProperty, seen);
      if (buzzProperty != null) {
        buzzProps.add(buzzProperty);
      }
    }
    return buzzProps;
  }

  /** Daphne to buzz, single property. */
  static Property daphne2buzz(MiContext mctx, com.fentanix.api.property.Property daphneProperty) {
    // Starts with a fresh seen map.
    return daphne2buzz(mctx, daphneProperty, (Map)null);
  }

  /** Daphne to buzz, single property.
   */
  private static Property daphne2buzz(MiContext mctx, com.fentanix.api.property.Property daphneProperty, Map seen) {
    if (daphneProperty == null) {
      return null;
    }
    
    // Skipped properties give null, which daphne2buzzProps drops.
    if (BdUtil.skipProperty(daphneProperty)) {
      // Ignore this CPE property
      return null;
    }

    PropertyState propState = daphneProperty.getState();
    
    if (seen == null) {
      seen = new HashMap();
    }

    Object bv = null;
    // Find property type
    int proptype = 0;
    // Object, object-set, list and content properties all get type 7; scalars get their own codes;
    // anything else stays 0.
    if (daphneProperty instanceof PropertyEngineObject) {
      proptype = Property.TYPE_OBJECT;
    }
    else if (daphneProperty instanceof PropertyDependentObjectList) {
      proptype = Property.TYPE_OBJECT;
    }
    else if (daphneProperty instanceof PropertyIndependentObjectSet) {
      proptype = Property.TYPE_OBJECT;
    }
    else if ((daphneProperty instanceof PropertyStringList) 
        || (daphneProperty instanceof PropertyBinaryList)
        || (daphneProperty instanceof PropertyBooleanList) 
        || (daphneProperty instanceof PropertyDateTimeList) 
        || (daphneProperty instanceof PropertyFloat64List) 
        || (daphneProperty instanceof PropertyIdList) 
        || (daphneProperty instanceof PropertyInteger32List) 
        || (daphneProperty instanceof PropertyContent)
    ) {
      proptype = Property.TYPE_OBJECT;
    }
    else if (daphneProperty instanceof PropertyBinary) {
      proptype = Property.TYPE_BINARY;
    }
    else if (daphneProperty instanceof PropertyBoolean) {
      proptype = Property.TYPE_BOOLEAN;
    }
    else if (daphneProperty instanceof PropertyDateTime) {
      proptype = Property.TYPE_DATE;
    }
    else if (daphneProperty instanceof PropertyFloat64) {
      proptype = Property.TYPE_DOUBLE;
    }
    else if (daphneProperty instanceof PropertyId) {
      proptype = Property.TYPE_GUID;
    }
    else if (daphneProperty instanceof PropertyInteger32) {
      proptype = Property.TYPE_INTEGER;
    }
    else if (daphneProperty instanceof PropertyString) {
      proptype = Property.TYPE_STRING;
    }

    // A property in REFERENCE state is taken to be a PropertyEngineObject. Its target is rebuilt
    // from the object reference, without fetching properties.
    if (daphneProperty.getState() == PropertyState.REFERENCE) {
      // Set reference
      ObjectReference dapOR = ((PropertyEngineObject)daphneProperty).getObjectReference();
      BaseObjectImpl boi = daphneOR2buzzBOI(mctx, seen, dapOR);
      bv = boi;
    }
    else {
      Object rawValue = null;
      // Not every property type supports getObjectValue
      try {
        rawValue = daphneProperty.getObjectValue();
      }
      catch (Exception e) {
        // ignore
      }

      // Recurse if child objects
      if (daphneProperty instanceof PropertyEngineObject) {
        // Child objects get the convenient property set and share seen. Nested objects are
        // expanded, while cycles stop at objects already converted.
        String[] whatProps = BdConverter.PROPS_CONVENIENT;
        if (propState == PropertyState.REFERENCE) {
          whatProps = BdConverter.PROPS_NONE;
        }
        BaseObjectImpl boi = daphne2buzz(mctx, (EngineObject)rawValue, whatProps, null, seen);
        bv = boi;
      }
      // See if collection types
      else if (rawValue instanceof EngineCollection || rawValue instanceof Collection) {
        bv = dealWithCollectionValues(mctx, seen, rawValue);
      }
      // Streams are treated as strings
      else if (rawValue instanceof InputStream) {
        String propname = daphneProperty.getPropertyName();
        // Every stream value is reported as a string (type 8), but only the three special names
        // are read. For any other stream bv is still null here, so the result is a string property
        // with a null value.
        proptype = Property.TYPE_STRING;
        bv = dealWithStreamAsString(mctx, bv, rawValue, propname);
      }
      else {
        // Object ID as string
        if (rawValue instanceof Id) {
          rawValue = ((Id)rawValue).toString();
        }
        // Strip the milliseconds
        if (rawValue instanceof Date) {
          // Reading rounds to the nearest second: 10:00:01.499 becomes 10:00:01 and 10:00:01.500
          // becomes 10:00:02. Writing, in buzz2daphneProps, truncates instead.
          rawValue = nukeMillisLikeVariant((Date)rawValue, false/*readFromDB*/);
        }
        bv = rawValue;
      }
    }

    // Set attributes
    final String name = daphneProperty.getPropertyName();
    PropertyImpl buzzProperty = new PropertyImpl(name, name, bv, proptype);
    return buzzProperty;
  }

  /** Helper method to read a stream value as a string, for the special stream properties.
   * @param mctx Method context.
   * @param bv Value returned when the property is not one of the special streams.
   * @param rawValue The stream.
   * @param propname The property name, in case it's one of the special streams.
   * @return The stream contents as UTF-8 text, or bv.
   */
  private static Object dealWithStreamAsString(MiContext mctx, Object bv, Object rawValue, String propname) {
    if (propname.equalsIgnoreCase("PostImportScript") || propname.equalsIgnoreCase("ImportData") || propname.equalsIgnoreCase("PreImportScript")) {
      InputStream inp = (InputStream)rawValue;
      try {
        byte[] buff = Util.gatherStreamToBytes(inp);
        bv = new String(buff, "utf8");
      } catch (IOException ioe) {
        // Convert to our exception type
        Locale locale = mctx.rctx.getSessionForCredentials().getLocale();
        throw new BaseRuntimeException(WcmString.localize(locale,"api.BdConverter.daphne2buzz2","Exception reading stream for property {0}: {1}",
          propname,ioe));
      }
    }
    return bv;
  }

  /** Helper method to convert from an ObjectReference to a BaseObjectImpl.
   * @param mctx Method context.
   * @param seen Objects already converted.
   * @param dapOR The reference.
   * @return The converted object.
   */
  private static BaseObjectImpl daphneOR2buzzBOI(MiContext mctx, Map seen, ObjectReference dapOR) {
    // Retrieve OR-provided info
    String classId         = dapOR.getClassIdentity();
    String identityString  = dapOR.getObjectIdentity();
    Id identityId = null;
    // An identity in Id form is passed as an Id, anything else as the string.
    if (Id.isId(identityString)) {
      identityId = new Id(identityString);
    }
    String osIdentityString = dapOR.getObjectStoreIdentity();
    Id osIdentityId = null;
    if (Id.isId(osIdentityString)) {
      osIdentityId = new Id(osIdentityString);
    }

    Domain dapDom = mctx.getDomain();
    EngineObject orEO = null;
    // Get ObjectStore-based or Domain-based object
    if (osIdentityString != null && osIdentityString.length() != 0) {
      ObjectStore dapOS = null;
      // Get ObjectStore
      if (osIdentityId != null) {
        dapOS = Factory.ObjectStore.getInstance(dapDom, osIdentityId);
      }
      else {
        dapOS = Factory.ObjectStore.getInstance(dapDom, osIdentityString);
      }
      // Get object
      if (identityId != null) {
        orEO = dapOS.getObject(classId, identityId);
      }
      else {
        orEO = dapOS.getObject(classId, identityString);
      }
    }
    else {
      if (identityId != null) {
        orEO = dapDom.getObject(classId, identityId);
      }
      else {
        orEO = dapDom.getObject(classId, identityString);
      }
    }

    // This shares seen with the caller and transfers no properties.
    BaseObjectImpl boi = daphne2buzz(mctx, orEO, BdConverter.PROPS_NONE, null, seen);
    return boi;
  }

  /** Helper method to convert a CPE collection value into CIS Values.
   * @param mctx Method context.
   * @param seen Objects already converted.
   * @param rawValue An EngineCollection or Collection.
   * @return The converted Values.
   */
  private static Object dealWithCollectionValues(MiContext mctx, Map seen, Object rawValue) {
    Iterator valIter = null;
    if (rawValue instanceof EngineCollection) {
      valIter = ((EngineCollection)rawValue).iterator();
    }
    else {
      valIter = ((Collection)rawValue).iterator();
    }

    // Create values
    Values buzzValues = ObjectFactory.getValues();

    Iterator itVals = valIter;
    while (itVals.hasNext()) {

      // Will hold the converted object
      ValueImpl buzzValue = (ValueImpl)ObjectFactory.getValue();

      Object dv = itVals.next();
      // SubscribedEvent
      if (dv instanceof com.fentanix.api.events.SubscribedEvent) {
        SubscribedEvent sei = daphne2buzzSubscribedEvent((com.fentanix.api.events.SubscribedEvent)dv);
        buzzValue.setValue(sei);
      }
      // Markings
      else if (dv instanceof com.fentanix.api.security.Marking) {
        Marking buzzMrk = daphne2buzzMarking((com.fentanix.api.security.Marking)dv);
        buzzValue.setValue(buzzMrk);
      }
      // Security Templates
      else if (dv instanceof SecurityTemplate) {
        com.fentanix.wcm.api.SecurityTemplate buzzTemplate = daphne2buzzSecurityTemplate((SecurityTemplate)dv);
        buzzValue.setValue(buzzTemplate);
      }
      // Permission Descriptions
      else if (dv instanceof PermissionDescription) {
        AccessPermissionDescription buzzPDesc = daphne2buzzPermissionDescription((PermissionDescription)dv);
        buzzValue.setValue(buzzPDesc);
      }
      // Active Marking
      else if (dv instanceof com.fentanix.api.security.ActiveMarking) {
        ActiveMarking buzzam = daphne2buzzActiveMarking((com.fentanix.api.security.ActiveMarking)dv);
        buzzValue.setValue(buzzam);
      }
      // Object
      else if (dv instanceof EngineObject) {
        String[] whatProps = BdConverter.PROPS_CONVENIENT;
        BaseObjectImpl boi = daphne2buzz(mctx, (EngineObject)dv, whatProps, null, seen);
        buzzValue.setValue(boi);
      }
      // InputStream: content values are not supported in lists
      else if (dv instanceof InputStream){
        Locale locale = mctx.rctx.getSessionForCredentials().getLocale();
        throw new IllegalStateException(WcmString.localize(locale,"api.BdConverter.daphne2buzz1","Not handling PropertyContent conversion"));
      }
      // Other value (Number, String, etc.)
      else {
        // Object ID as string
        if (dv instanceof Id) {
          dv = ((Id)dv).toString();
        }
        // Strip the milliseconds
        if (dv instanceof Date) {
          dv = nukeMillisLikeVariant((Date)dv, false/*readFromDB*/);
        }
        // Plain values get type 0 (unknown). Ids become strings and dates are rounded as for
        // single values.
        buzzValue.setTypeAndValue(0, dv);
      }
      buzzValues.add(buzzValue);
    }
    Object bv = buzzValues;
    return bv;
  }

  
  /* ************************************************************
   * OBJECT FACTORIES FOR CPE OBJECTS FROM BUZZ-WORLD
   * ************************************************************
   */
  
  /** BUZZ class to daphne object getter (Domain scope).
   */
  private static EngineObject getter(MiContext mctx, Domain daphneDomain, Class buzzClass, String idOrSomething) {
    String shortName = InternalClassMap.getBuzzImplToDaphneShortName(buzzClass);

    // Instantiate with an ID if it looks like one
    Object idValue = idOrSomething;
    idOrSomething = Util.extractIdFromOIID(idOrSomething);
    String cleanId = Util.startsWithAGuid(idOrSomething);
    if (cleanId != null) {
      idValue = new Id(cleanId);
    }

    Class idClass = ((idValue == null) ? String.class : idValue.getClass());

    // Retrieve object instance (outside the scope of a particular ObjectStore)
    Class[] paramTypes;
    if (shortName.equalsIgnoreCase("ClassDescription")) {
      paramTypes = new Class[] { Scope.class, idClass };
    }
    else {
      paramTypes = new Class[] { Connection.class, idClass };
    }
    Object[] paramValues = { shortName.equalsIgnoreCase("ClassDescription") ? (Object)daphneDomain : daphneDomain.getConnection(), idValue };
    Object o = null;
    // Try with the connection; if there is no such method, try again with the domain
    try {
      o = findAndInvokeFactoryGetMethod(mctx, shortName, paramTypes, paramValues, false);
    }
    catch (IllegalStateException ise) {
      paramTypes = new Class[] { Domain.class, idClass };
      paramValues = new Object[] { daphneDomain, idValue };
      o = findAndInvokeFactoryGetMethod(mctx, shortName, paramTypes, paramValues, true);
    }
    return (EngineObject)o;
  }

  /** BUZZ class to daphne object getter (ObjectStore scope).
   */
  private static EngineObject getter(ObjectStore daphneObjectStore, Class buzzClass, String idOrSomething, String className, MiContext mctx) {
    String shortName = InternalClassMap.getBuzzImplToDaphneShortName(buzzClass);

    // Instantiate with an ID if it looks like one
    idOrSomething = Util.extractIdFromOIID(idOrSomething);
    String cleanId = Util.startsWithAGuid(idOrSomething);
    Object idValue = idOrSomething;
    if (cleanId != null) {
      idValue = new Id(cleanId);
    }

    // Class of ID (assumed symbolic name)
    Class idClass = ( (idValue == null) ? String.class : idValue.getClass() );

    Class[] paramTypes = null;
    Object[] paramValues = null;
    if (shortName.equalsIgnoreCase("ClassDescription")) {
      paramTypes = new Class[] { Scope.class, idClass };
      paramValues = new Object[] { daphneObjectStore, idValue };
    }
    else {
      paramTypes = new Class[] { ObjectStore.class, String.class, idClass };
      paramValues = new Object[] { daphneObjectStore, className, idValue };
    }
    Object o = null;
    // Try with the class name; if there is no such method, try again without it
    try {
      o = findAndInvokeFactoryGetMethod(mctx, shortName, paramTypes, paramValues, false);
    }
    catch (IllegalStateException ise) {
      paramValues = new Object[] { daphneObjectStore, idValue };
      paramTypes = new Class[] { ObjectStore.class, idClass };
      o = findAndInvokeFactoryGetMethod(mctx, shortName, paramTypes, paramValues, true);
    }
    return (EngineObject)o;
  }  
  
  /** The name of the Factory getter method.
   */
  private static String GETTER_METHOD_NAME = "getInstance";

  /** Finds and invokes the getter of a nested Factory class by reflection.
   * If the method can't be found or called, throws an IllegalStateException,
   * or, if freakOut is set, a descriptive exception.
   */
  private static Object findAndInvokeFactoryGetMethod(MiContext mctx, String className, Class[] paramTypes, Object[] params, boolean freakOut) {
        
    // E.g. short name "Folder" gives "com.fentanix.api.core.Factory$Folder". The short name from
    // InternalClassMap must match a nested Factory class.
    String nestedClassName = Factory.class.getName() + "$" + className;
    
    String whereFailed = null;
    Class nestedClass = null;
    try {
      whereFailed = "(No Class)";
      nestedClass = Class.forName(nestedClassName);
      whereFailed = "(No Method)";
      // getMethod matches declared parameter types exactly. paramTypes must name the getter's
      // declared types (e.g. Scope, not ObjectStore), not the runtime classes of the values.
      Method method = nestedClass.getMethod(GETTER_METHOD_NAME, paramTypes);
      return method.invoke(null, params);
    }
    catch (InvocationTargetException e) {
      // Rethrow a runtime exception from inside, otherwise wrap it
      RuntimeException er = null;
      // Runtime exceptions thrown inside getInstance propagate unchanged, so the getter methods do
      // not retry. Only checked causes become IllegalStateException, which does trigger their
      // retry.
      Throwable ecause = e.getCause();
      if (ecause instanceof RuntimeException) {
        throw (RuntimeException)ecause;
      }
      er = new IllegalStateException();
      ExceptionUtil.initCause(er, e);
      throw er;
    }
    catch (Exception e) {
      RuntimeException er;
      // Without freakOut, every failure becomes a bare IllegalStateException, which the getters
      // read as "try the other signature". With it, the message holds the failing stage from
      // whereFailed and each parameter type and value.
      if (freakOut) {
        // Report a string vs. id mixup
        if (nestedClass != null) {
          // This may throw its own exception first, when only the Id form of the getter exists.
          checkForIdMixup(mctx, className, nestedClassName, paramTypes,  params);
        }
        // Add the parameter types to the message
        String extra = whereFailed;
        for (int ii = 0; ii < paramTypes.length; ii ++) {
          Class cls = paramTypes[ii];
          Object param = params[ii];
          extra += "; ";
          extra += cls.getName() + "=" + param;
        }
        er = ExceptionUtil.reflectionDisaster(nestedClassName, GETTER_METHOD_NAME, Locale.getDefault(), extra);
        ExceptionUtil.initCause(er, e);
      }
      else {
        er = new IllegalStateException();
      }
      throw er;
    }    
  }

  /** If the last parameter is a String, but the getter exists with an Id in its place, throw an exception saying that an ID is required.
   */
  private static void checkForIdMixup(MiContext mctx, String className, String nestedClassName, Class[] paramTypes, Object[] params) {
    int slot = paramTypes.length - 1;
    // Check the last type
    Class origClass = paramTypes[slot];
    if (origClass != String.class) {
      return;
    }
    // Check for the existence of the Id method
    try {
      // This changes the caller's paramTypes array in place. The finally restores the String
      // entry, which the caller's message loop reads afterwards.
      paramTypes[slot] = Id.class;
      Class.forName(nestedClassName).getMethod(GETTER_METHOD_NAME, paramTypes);
    }
    catch (Exception e) {
      return; // nope
    }
    finally {
      paramTypes[slot] = origClass;
    }

    String fakeId = (String)params[slot];
    Locale locale = mctx.rctx.getSessionForCredentials().getLocale();
    throw new BaseRuntimeException(WcmString.localize(locale,"api.BdConverter.idmixup","Class {0} requires an ID, but this was supplied: {1}",
      className, fakeId));
  }  
  
  /* ************************************************************
   * UTILITY AND SUPPORT
   * ************************************************************
   */
  
  /** Adjusts the CIS data type of a value to the CPE property's data type. */
  private static int checkPropertyType(int datatype, String propname, ObjectStore os, EngineObject eo, Object value) {
    // Only types 5 and 8 are adjusted, and a failed lookup (-1) leaves the type unchanged. E.g.
    // "42" for an integer property gives 6. "4.2" for an integer property fails to parse and stays
    // 8. "1e3" for a float property gives 4, with 1000.0.
    int newdatatype = datatype;
    int daphnedatatype = -1;
      switch (datatype) {
        case 5: // id
          // Keep strings as strings
          daphnedatatype = getPropertyDataType(os, eo, propname);
          if (daphnedatatype == 8) {
            newdatatype = 8;
          }
          break;

        case 8: // string
          String strval = null;
          if (value instanceof String) {
            strval = (String)value;
          }
          else if (value instanceof Value) {
            strval = ((Value)value).getStringValue();
          }
          // Convert numeric strings for numeric CPE properties
          if (strval != null) {
            daphnedatatype = getPropertyDataType(os, eo, propname);
            if (daphnedatatype == 6) {
              try {
                int intval = Integer.parseInt(strval);
                newdatatype = 6;
                // A Value is updated in place, so the caller's list sees the number.
                if (value instanceof Value) {
                  ((Value)value).setValue(intval);
                }
                else {
                  value = new Integer(intval);
                }
              }
              catch (Exception e) {
                // Keep the string type
              }
            }
            else if (daphnedatatype == 4) {
              try {
                double dblval = Double.parseDouble(strval);
                newdatatype = 4;
                if (value instanceof Value) {
                  ((Value)value).setValue(dblval);
                }
                else {
                  value = new Double(dblval);
                }
              }
              catch (Exception e) {
                // Keep the string type
              }
            } // if float
          }
          break;

        default:
          break;
      } // switch
    return newdatatype;
  } 

  /**
   * Buzz property to daphne, list version.
   * @param mctx  Method context.
   * @param prop  Buzz property, presumably a list of something.
   * @param eo    Daphne object to stuff values into.
   * @param dapOS Object store where stuff lives.
   */
  private static void buzz2daphneListProps(MiContext mctx, Property prop, EngineObject eo, ObjectStore dapOS) {
    int iValueType = 0;
    Values vals = prop.getValuesValue();
    String name = prop.getName();
    Object o = null;

    // The list type comes from the first Value alone; later values are added as they are.
    if (vals.size() > 0) {
      Value val = (Value)vals.get(0);
      iValueType = val.getType();
      iValueType = checkPropertyType(val.getType(), name, dapOS, eo, val);
      switch (iValueType) {
        case 8 : // string
          o = Factory.StringList.createList();
          break;

        case 6 : // integer
          o = Factory.Integer32List.createList();
          break;

        case 2 : // boolean
          o = Factory.BooleanList.createList();
          break;

        case 3 : // date
          o = Factory.DateTimeList.createList();
          break;

        case 4 : // float
          o = Factory.Float64List.createList();
          break;

        case 5 : // id
          o = Factory.IdList.createList();
          break;

        case 1 : // binary
          o = Factory.BinaryList.createList();
          break;

        case 7 : { // object
          Object objVal = val.getValue();

          // SubscribedEvent
          if (objVal instanceof SubscribedEvent) {
            o = Factory.SubscribedEvent.createList();
          }
          else {
            // An existing list property is cleared and refilled in place. Otherwise only
            // SecurityTemplates gets a new list; any other object list gets none and nothing is
            // written.
            if (eo.getProperties().isPropertyPresent(name)) {
              // If it is already present, clear the current list
              o = (List)eo.getProperties().getObjectValue(name);
              ((List)o).clear();
            }
            else if (name.compareToIgnoreCase("SecurityTemplates") == 0) {
              o = Factory.SecurityTemplate.createList();
            }
          }
          break;
        }
        default:
          break;
      } // switch
    }
    else {
      // Figure out data type of property from the class
      iValueType = MC.getPropertyDataType(dapOS, eo.getClassName(), name);

      if (eo.getProperties().isPropertyPresent(name)) {
        o = (List)eo.getProperties().getObjectValue(name);
        ((List)o).clear();
      }
      else if (name.compareToIgnoreCase("SecurityTemplates") == 0) {
        o = Factory.SecurityTemplate.createList();
      }
      else {
        // Create the list
        switch (iValueType) {
          case 8:
            o = Factory.StringList.createList();
            break;
          case 6:
            o = Factory.Integer32List.createList();
            break;
          case 2:
            o = Factory.BooleanList.createList();
            break;
          case 3:
            o = Factory.DateTimeList.createList();
            break;
          case 4:
            o = Factory.Float64List.createList();
            break;
          case 5:
            o = Factory.IdList.createList();
            break;
          case 1:
            o = Factory.BinaryList.createList();
            break;
          default:
            break;
        } // switch
      } // else we have a list
    } // if there were no values in the list

    // If there is a list, transfer the values
    if (o != null) {
      Iterator itVals = vals.iterator();
      while (itVals.hasNext()) {

        // Get the next Value
        Value val = (Value)itVals.next();

        Object newItem = null;
        // Each id string must parse as an Id.
        if (iValueType == 5) {
          String sIdVal = val.getStringValue();
          newItem = new Id(sIdVal);
        }
        else if (iValueType == 7) {
          if (name.compareToIgnoreCase("SecurityTemplates") == 0) {
            newItem = buzz2daphneSecurityTemplate(val.getValue());
          }
          else {
            Object objVal = val.getValue();
            // Values that are not BaseObjectImpl add null entries.
            if (objVal instanceof BaseObjectImpl) {
              BaseObjectImpl boi = (BaseObjectImpl)objVal;
              newItem = buzz2daphne(mctx, boi, BdConverter.PROPS_CONVENIENT);
            }
          }
        }
        else {
          newItem = val.getValue();
        }

        // Add to the list of values
        ((List)o).add(newItem);
      } // while more values

      // Set the list back into the daphne object
      if (iValueType == 7) {
        eo.getProperties().putValue(name, (DependentObjectList)o);
      }
      else if (iValueType == 1) {
        eo.getProperties().putValue(name, (BinaryList)o);
      }
      else {
        eo.getProperties().putObjectValue(name, o);
      }
    } // if there's anything to copy over
  }  
  
  
  /**
   * Property filter for an object store's Id and DisplayName.
   */
  private static final PropertyFilter OS_PF = new PropertyFilter(); 
  static {
    // Limits store fetches to Id and DisplayName.
    OS_PF.addIncludeProperty(1, null, null, "Id DisplayName", null);    
  }   
  
  /**
   * Extract CPE ObjectStore from any BaseObjectImpl.
   * @param mctx    Method context.
   * @param objRef  Object whose object store is wanted.
   * @return the CPE object store
   */
  protected final static ObjectStore getDaphneOS(MiContext mctx, BaseObjectImpl objRef) {
    ObjectStore dapOS;
    
    com.fentanix.wcm.api.ObjectStore buzzOS = objRef.getObjectStore();
    if (buzzOS instanceof BaseObjectImpl) {
      boolean wentToTheWell = false;
      BaseObjectImpl boiOS = (BaseObjectImpl)buzzOS;
      dapOS = (ObjectStore)buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);
      
      Properties dapOSProps = dapOS.getProperties();
      // A fetch happens only for a missing DisplayName, or for a missing Id that can't be taken
      // from the identity.
      if (!dapOSProps.isPropertyPresent("DisplayName")) {
        // Display name not loaded yet
        dapOS.refresh(OS_PF);
        wentToTheWell = true;
      }
      String osIdent = dapOS.getObjectReference().getObjectIdentity();
      if (!dapOSProps.isPropertyPresent("Id")) {
        // Use the identity as id if it's in guid form
        if (Util.looksLikeAGuid(osIdent)) {
          Id osId = new Id(osIdent);
          dapOSProps.putValue("Id", osId);
        }
        else {
          dapOS.refresh(OS_PF);
          wentToTheWell = true;
        }
      }
      
      // Copy the fetched properties into the buzz object's cache
      if (wentToTheWell) {
        PropertyImpl idProp = (PropertyImpl)ObjectFactory.getProperty("Id");
        idProp.setValue(dapOS.get_Id().toString());
        boiOS.addPropToCache(idProp);
        PropertyImpl dnProp = (PropertyImpl)ObjectFactory.getProperty("DisplayName");
        dnProp.setValue(dapOS.get_DisplayName());
        boiOS.addPropToCache(dnProp);
      }
    }
    else {
      // Without a CIS store object, the store is fetched from the domain by its local id, limited
      // to OS_PF.
      dapOS = Factory.ObjectStore.fetchInstance(mctx.getDomain(), objRef.getObjectStoreIdLocally(), OS_PF);
    }
    return dapOS;
  } 
  
  /**
   * Get property data type.
   * @param os  Object store of interest.
   * @param eo  Daphne object for which to match up the type (may not have been persisted)
   * @param propname  Just like it says
   * @return the data type, or -1 if it can't be determined
   */
  private static int getPropertyDataType(ObjectStore os, EngineObject eo, String propname) {
    int daphnedatatype = -1;
    String classname = eo.getClassName();
    // Use the new class of a pending class change
    if (eo instanceof IndependentlyPersistableObject) {
      PendingAction[] actions = ((IndependentlyPersistableObject)eo).getPendingActions();
      if (actions != null) {
        for (int i=0; i<actions.length; i++) {
          if (actions[i] instanceof ChangeClass) {
            classname = ((ChangeClass)actions[i]).getNewClass();
          }
        }
      }
    }
    try {
      daphnedatatype = MC.getPropertyDataType(os, classname, propname);
    }
    catch (Exception e) {
      // Lookup errors are logged and give -1.
      ExceptionUtil.logCatch(e);
    }
    return daphnedatatype;
  }
}
