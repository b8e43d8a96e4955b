/*
 * Fills dialog tree items with labels and property values read from the repository. A public
 * setter exists for each item kind (object store, folder, document, versions view, custom object);
 * each fetches a set of properties from the item's repository object and passes them to a private
 * init routine that copies the matching ones onto the item. The object store item passed to most
 * setters supplies the property descriptions to fetch and the ordered column names that the
 * results are matched against. When a detail fetch fails, the setters step down to smaller
 * property sets and finally an empty set, so the item still gets a full array of column values.
 * Version status labels are loaded once per object store and kept in a static table shared by
 * every call.
 */
package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.util.Name;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Class to encapsulate all the work of getting properties for a dialog item.
 * This class will look up a specific property based on its symbolic name.
 *
 */
public class WcmItemProperty {

    /**
     * Cache of version status label arrays keyed by object store id. It is created on first use in
     * getVersionStatusLookups and is never cleared, so labels read once for a store are reused for
     * the life of the class.
     */
    static private Hashtable   versionStatusLabelMap;

    /**
     * Not instantiable.
     */
    private WcmItemProperty() {
        // Only static members are used, so the private constructor just blocks instances.
        super();
    }

    /**
     * Sets the label of an object store item from its DisplayName property. Any failure, including
     * a cast failure when the wrapped object is not an ObjectStore, is logged and replaced by one
     * generic WcmException, so callers can skip that store without seeing the cause.
     */
    public static void setObjStoreItemProperty(WcmDlgItemImpl obstoreItem) throws WcmException {
        try {
            ObjectStore objStore = (ObjectStore)obstoreItem.getWcmObject();
            PropertyDescriptions propDescs = createObjStorePropDescs();
            Properties props = objStore.getProperties(getPropNames(propDescs));
            initObjStoreProps(obstoreItem, props);
        }
        catch (Exception e) {
            System.out.println("ObjectStore WcmItemProperty got Exception! " + e.toString());
            System.out.println("Encountered bad ObjectStore.  Skip adding this ObjectStore.");
            // The original exception's message is not passed on here; only the console line above
            // keeps it.
            WcmException detailedExc = new WcmException("client.WcmItemProperty.EncounteredBadObjectStore",
                    "Encountered Bad ObjectStore.");
            throw detailedExc;
        }
        return;
    }

    /**
     * Loads a folder item in three steps: label, base properties, then detail column values. The
     * first two steps throw WcmException on failure; the detail step never fails outright, because
     * it falls back to smaller property sets.
     */
    public static void setFolderItemProperty(WcmDlgItemImpl folderItem, WcmDlgItemImpl objStoreItem) throws WcmException, PropertyNotFoundException {
        Folder fldr = (Folder)folderItem.getWcmObject();
        String name;

        Properties props = null;
        PropertyDescriptions propDescs = null;
        try {
            // The property holding a folder's name is chosen by the object store item, not fixed
            // here.
            String propName = objStoreItem.getFolderNamePropName();
            name = fldr.getPropertyStringValue(propName);
            folderItem.setLabel(name);
        } catch (Exception e) {
            System.out.println("Folder WcmItemProperty got Exception! " + e.toString());
            WcmException detailedExc = new WcmException("client.WcmItemProperty.FailGetName",
                    "Failed getting name. Exception {0}.", e.getMessage());
            throw detailedExc;
        }
        try {
            propDescs = objStoreItem.getFolderBasePropDescs();
            props = fldr.getProperties(getPropNames(propDescs));
            initFolderBaseProps(folderItem, props, objStoreItem);
        } catch (Exception e) {
            System.out.println("Folder WcmItemProperty got Exception! " + e.toString());
            WcmException detailedExc = new WcmException("client.WcmItemProperty.FailGetProps",
                    "Failed getting properties. Exception {0}.", e.getMessage());
            throw detailedExc;
        }

        // The detail properties are the configured columns for folders; a fetch error here starts
        // the fallback chain below instead of aborting.
        try {
            propDescs = objStoreItem.getFolderDetailPropDescs();
            props = fldr.getProperties(getPropNames(propDescs));
            initFolderDetailProps(folderItem, props, objStoreItem);
        } catch (Exception e) {
            // Fall back to the default detail properties, then to a minimal set
            propDescs = objStoreItem.getFolderDefaultDetailPropDescs();
            try {
              props = fldr.getProperties( getPropNames( propDescs ) );
            }
            catch ( Exception e2 ) {
              // Last non-empty attempt asks only for Creator, which keeps at least one column
              // filled when the configured sets cannot be read.
              propDescs = ObjectFactory.getPropertyDescriptions( new String[] { "Creator" } );
              try {
                props = fldr.getProperties( getPropNames( propDescs ) );
              }
              catch ( Exception e3 ) {
                // An empty Properties object still lets initFolderDetailProps run, so every column
                // value becomes an empty string rather than staying unset.
                props = ObjectFactory.getProperties();
              }
            }
            initFolderDetailProps(folderItem, props, objStoreItem);
        }
        return;
    }

    /**
     * Loads a document item: label first, which is required, then base properties and detail
     * columns. Unlike the folder setter, a base property failure is only logged, so the item can
     * still show with its label and details.
     */
    public static void setDocItemProperty(WcmDlgItemImpl docItem, WcmDlgItemImpl objStoreItem) throws WcmException, PropertyNotFoundException {
        ReadableMetadataObject doc = docItem.getWcmObject();
        String name;

        Properties props = null;
        PropertyDescriptions propDescs = null;
        try {
            String propName = objStoreItem.getDocumentNamePropName();
            name = doc.getPropertyStringValue(propName);
            docItem.setLabel(name);
        }
        catch (Exception e) {
            System.out.println("Document WcmItemProperty got Exception! " + e.toString());
            WcmException detailedExc = new WcmException("client.WcmItemProperty.FailGetName",
                    "Failed getting name. Exception {0}.", e.getMessage());
            throw detailedExc;
        } // try

        try {
            propDescs = objStoreItem.getDocumentBasePropDescs();
            // The cast assumes the wrapped object is a Document; a different type makes this step
            // fail and be logged.
            props = ((Document)doc).getProperties(getPropNames(propDescs));
            initDocumentBaseProps(docItem, props, objStoreItem);
        }
        catch (Exception e) {
            System.out.println("Document WcmItemProperty got Exception! " + e.toString());
        }
        try {
            propDescs = objStoreItem.getDocumentDetailPropDescs();
            props = ((Document)doc).getProperties(getPropNames(propDescs));
            initDocumentDetailProps(docItem, props, objStoreItem);
        }
        catch (Exception e) {
            // Fall back to the default detail properties, then to a minimal set
            propDescs = objStoreItem.getDocumentDefaultDetailPropDescs();
            try {
              props = ((Document)doc).getProperties( getPropNames( propDescs ) );
            }
            catch ( Exception e2 ) {
              // Minimal fallback set used when both the configured and the default detail
              // descriptions fail to load.
              propDescs = ObjectFactory.getPropertyDescriptions( new String[] { "ContentSize", "Creator", "MajorVersionNumber" } );
              try {
                props = ((Document)doc).getProperties( getPropNames( propDescs ) );
              }
              catch ( Exception e3 ) {
                props = ObjectFactory.getProperties();
              }
            }
            initDocumentDetailProps(docItem, props, objStoreItem);
        }
        return;
    }

    /**
     * Fills the versions columns of a document item. A failed fetch falls back to the object
     * store's default versions descriptions and then to an empty set, so initDocumentVersionsProps
     * always runs and the item always gets a values array.
     */
    public static void setVersionItemProperty(WcmDlgItemImpl docItem, WcmDlgItemImpl objStoreItem) throws WcmException, PropertyNotFoundException {
        ReadableMetadataObject doc = docItem.getWcmObject();

        Properties props = null;
        PropertyDescriptions propDescs = null;

        try {
            propDescs = objStoreItem.getDocumentVersionsPropDescs();
            props = ((Document)doc).getProperties(getPropNames(propDescs));
            initDocumentVersionsProps(docItem, props, objStoreItem);
        }
        catch (Exception e) {
            // Fall back to the default versions properties
            propDescs = objStoreItem.getDocumentDefaultVersionsPropDescs();
            try {
              props = ((Document)doc).getProperties( getPropNames( propDescs ) );
            }
            catch ( Exception e2 ) {
              props = ObjectFactory.getProperties();
            }
            initDocumentVersionsProps(docItem, props, objStoreItem);
        }
        return;
    }

    /**
     * Loads a custom object item using fixed property names rather than the object store's
     * configuration: the ID becomes the label, ClassDescription is the only base property, and
     * three detail properties fill the columns.
     */
    public static void setCustomObjProperty(WcmDlgItemImpl docItem, WcmDlgItemImpl objStoreItem) throws WcmException, PropertyNotFoundException {
        ReadableMetadataObject doc = docItem.getWcmObject();
        String name;

        Properties props = null;
        PropertyDescriptions propDescs = null;
        try {
            // use the ID as the label
            name = doc.getPropertyStringValue("ID");
            docItem.setLabel(name);
        }
        catch (Exception e) {
            System.out.println("Document WcmItemProperty got Exception! " + e.toString());
            WcmException detailedExc = new WcmException("client.WcmItemProperty.FailGetName",
                    "Failed getting name. Exception {0}.", e.getMessage());
            throw detailedExc;
        } // try

        try {
            String[] baseProps = new String[] { "ClassDescription"};
            propDescs = ObjectFactory.getPropertyDescriptions(baseProps );
            props = ((CustomObject)doc).getProperties(getPropNames(propDescs));
            // The document base routine is reused; of its handled names only ClassDescription is
            // requested here, so the other setters in it do not run.
            initDocumentBaseProps(docItem, props, objStoreItem);
        }
        catch (Exception e) {
            System.out.println("Document WcmItemProperty got Exception! " + e.toString());
        }
        try {
            String[] detailProps = new String[] { "Creator", "LastModifier", "DateLastModified"};
            propDescs = ObjectFactory.getPropertyDescriptions(detailProps);
            props = ((CustomObject)doc).getProperties(getPropNames(propDescs));
            initDocumentDetailProps(docItem, props, objStoreItem);
        }
        catch (Exception e) {
            // Retry the same detail properties before giving up with an empty set
            String[] detailProps = new String[] { "Creator", "LastModifier", "DateLastModified"};
            propDescs = ObjectFactory.getPropertyDescriptions( detailProps );
            try {
              props = ((CustomObject)doc).getProperties( getPropNames( propDescs ) );
            }
            catch ( Exception e2 ) {
              propDescs = ObjectFactory.getPropertyDescriptions( detailProps );
              try {
                props = ((CustomObject)doc).getProperties( getPropNames( propDescs ) );
              }
              catch ( Exception e3 ) {
                props = ObjectFactory.getProperties();
              }
            }
            initDocumentDetailProps(docItem, props, objStoreItem);
        }
        return;
    }

    /**
     * Returns the DisplayName property of a class description. Any failure is printed with its
     * stack trace and rethrown as a WcmException carrying the original message.
     */
    public static String getClassDescDisplayName( ClassDescription cd ) throws WcmException {
        try {
            String dispName = cd.getPropertyStringValue("DisplayName");
            return dispName;
        }
        catch (Exception e) {
            System.out.println("ClassDesc WcmItemProperty got Exception! " + e.toString() );
            e.printStackTrace();
            WcmException detailedExc = new WcmException("client.WcmItemProperty.FailGetProps",
                    "Failed getting properties. Exception {0}.", e.getMessage());
            throw detailedExc;
        }
    }

    /**
     * Scans the fetched properties for DisplayName and stops at the first match; if none is
     * present the item's label is left unchanged.
     */
    private static void initObjStoreProps(WcmDlgItemImpl objStoreItem, Properties props) {

        int cnt = props.size();
        for (int i= 0; i<cnt; i++ ) {
            Property prop = (Property)props.get(i);
            Object propVal = prop.getValue();
            if (prop.getName().equalsIgnoreCase("DisplayName")) {
                // there should be only one
                objStoreItem.setLabel((String)propVal);
                break;
            }
        }
    }

    /**
     * The object store fetch requests just one property, DisplayName.
     */
    private static PropertyDescriptions createObjStorePropDescs() {
        String[] objstoreProps = new String[] {
            "DisplayName"
        };
        PropertyDescriptions propDescs = ObjectFactory.getPropertyDescriptions(objstoreProps);
        return propDescs;
    }

    /**
     * Only ClassDescription is copied; other properties in the list are ignored. The object store
     * item parameter is not read.
     */
    private static void initFolderBaseProps(WcmDlgItemImpl folderItem, Properties props, WcmDlgItemImpl objStoreItem) throws WcmException {
        int cnt = props.size();
        for (int i= 0; i<cnt; i++ ) {
            Property prop = (Property)props.get(i);
            Object propVal = prop.getValue();
            if (prop.getName().equalsIgnoreCase("ClassDescription")) {
                // there should be only one
                folderItem.setClassDescription((ClassDescription)propVal);
            }

        }
    }

    /**
     * Builds the folder's detail values aligned by index with the object store's detailed names.
     * For example, with names [Creator, DateCreated] and fetched properties containing only
     * Creator, the result is [creator string, ""]. Names are compared without case, and a name
     * with no fetched property keeps the empty string.
     */
    private static void initFolderDetailProps(WcmDlgItemImpl folderItem, Properties props, WcmDlgItemImpl objStoreItem) throws WcmException {

        // Default the values we care about.
        String[] detailedNames = objStoreItem.getDetailedNames();
        // Every slot is filled with an empty string first so the item never receives null entries.
        String[] detailedValues = new String[detailedNames.length];
        for (int j=0; j<detailedNames.length; j++) {
            detailedValues[j] = "";
        }

        int cnt = props.size();
        for (int i= 0; i<cnt; i++ ) { // Each property
            Property prop = (Property)props.get(i);
            Object propVal = prop.getValue();
            // Do we want this one? So loop through detailNames and find a match
            for (int j=0; j<detailedNames.length; j++) {
                if (prop.getName().equalsIgnoreCase(detailedNames[j])) {
                    // Got a match!
                    try {
                        // Formatting goes through PropertyUtil; a value it cannot convert leaves
                        // that slot empty while the loop continues.
                        detailedValues[j] = PropertyUtil.getStringValue(propVal, true);
                    }
                    catch (Exception ex) {
                        // Ignore values that cannot be converted.
                    }
                    break;
                }
            } // got one? Now go get next prop.
        }
        folderItem.setDetailedValues(detailedValues);

    }

    /**
     * Copies known document properties onto the item by name, ignoring case. Each property has its
     * own try block, so a value of an unexpected type, such as a null where an Integer is cast,
     * skips only that property.
     */
    private static void initDocumentBaseProps(WcmDlgItemImpl docItem, Properties props, WcmDlgItemImpl objStoreItem) throws WcmException {
        int cnt = props.size();

        for (int i= 0; i<cnt; i++ ) {
            Property prop = (Property)props.get(i);
            Object propVal = prop.getValue();
            try { // ignore improperly set values
                if (prop.getName().equalsIgnoreCase("ClassDescription")) {
                    // there should be only one
                    docItem.setClassDescription((ClassDescription)propVal);
                    }
                else if (prop.getName().equalsIgnoreCase("MimeType")) {
                    // there should be only one
                    docItem.setMimeType((String)propVal);
                    }
                else if (prop.getName().equalsIgnoreCase("IsReserved")) {
                    // there should be only one
                    docItem.setIsReserved((Boolean)propVal);
                    }
                else if (prop.getName().equalsIgnoreCase("CompoundDocumentState")) {
                    // there should be only one
                    docItem.setIsCompoundDocument(((Integer)propVal).intValue() != 0 );
                    }
                else if (prop.getName().equalsIgnoreCase("CurrentState")) {
                    // there should be only one
                    docItem.setCurrentLifecycleState((String)propVal);
                    }
                else if (prop.getName().equalsIgnoreCase("VersionStatus")) {
                    // 3 is the reservation status
                    docItem.setIsReservation(((Integer)propVal).intValue() == 3);
                    }
                else if (prop.getName().equalsIgnoreCase("VersionSeries")) {
                    // there should be only one
                    docItem.setVersionSeries((VersionSeries)propVal);
                    }
                else if (prop.getName().equalsIgnoreCase("MajorVersionNumber")) {
                    // there should be only one
                    docItem.setMajorVersionNumber(((Integer)propVal).toString());
                    }
                else if (prop.getName().equalsIgnoreCase("MinorVersionNumber")) {
                    // there should be only one
                    docItem.setMinorVersionNumber(((Integer)propVal).toString());
                    }
            }
            catch (Exception e) {
            }
        }

    }

    /**
     * Same alignment as initFolderDetailProps, but null values are skipped before matching and
     * conversion errors are logged with the property name instead of being silently dropped.
     */
    private static void initDocumentDetailProps(WcmDlgItemImpl docItem, Properties props, WcmDlgItemImpl objStoreItem) throws WcmException {
        // Default the values we care about.
        String[] detailedNames = objStoreItem.getDetailedNames();
        String[] detailedValues = new String[detailedNames.length];
        for (int j=0; j<detailedNames.length; j++) {
            detailedValues[j] = "";
        }

        int cnt = props.size();
        for (int i= 0; i<cnt; i++ ) {
            Property prop = (Property)props.get(i);
            Object propVal = prop.getValue();
            try { // ignore improperly set values
            // Skipping null values keeps the slot at its empty-string default rather than passing
            // null to PropertyUtil.
            if (propVal == null)
                  continue;
              for (int j=0; j<detailedNames.length; j++) {
                  if (prop.getName().equalsIgnoreCase(detailedNames[j])) {
                      detailedValues[j] = PropertyUtil.getStringValue(propVal, true);
                      break;
                  }
              } // got one? Now go get next prop.
            } // try
            catch (Exception e) {
                System.out.println("Exception on " + prop.getName() + " " + e.getMessage());
            } // catch
        } // for
        docItem.setDetailedValues(detailedValues);
    } // initDocumentDetailProps


    /**
     * Builds the versions column values aligned by index with the object store's versions names.
     * VersionStatus is turned into a label from the per-store lookup; every other matched value is
     * stored with toString.
     */
    private static void initDocumentVersionsProps(WcmDlgItemImpl docItem, Properties props, WcmDlgItemImpl objStoreItem) throws WcmException, PropertyNotFoundException {
        // The labels are fetched before the loop so that each VersionStatus property only needs an
        // array lookup.
        String[] versionStatusLabels = getVersionStatusLookups(objStoreItem);

        // Default the values we care about.
        String[] versionsNames = objStoreItem.getVersionsNames();
        String[] versionsValues = new String[versionsNames.length];
        for (int j=0; j<versionsNames.length; j++) {
            versionsValues[j] = "";
        }

        int cnt = props.size();
        for (int i= 0; i<cnt; i++ ) {
            Property prop = (Property)props.get(i);
            Object propVal = prop.getValue();
            try { // ignore improperly set values
              if (propVal == null)
                  continue;
              for (int j=0; j<versionsNames.length; j++) {
                  if (prop.getName().equalsIgnoreCase(versionsNames[j])) {
                      if (prop.getName().equalsIgnoreCase("VersionStatus")) {
                          // Get user-friendly label
                          versionsValues[j] = versionStatusLabels[((Integer)propVal).intValue()-1];
                          } else {
                            versionsValues[j] = propVal.toString();
                          }
                      break;
                  }
              } // got one? Now go get next prop.
            } // try
            catch (Exception e) {
                System.out.println("Exception on " + prop.getName() + " " + e.getMessage());
            }
        }
        docItem.setVersionsValues(versionsValues);

    } // initDocumentVersionsProps


    /**
     * Returns the first DisplayName value found in the list, or null after printing a notice when
     * none exists. A property with a null name is skipped.
     */
    private static String getDisplayName(Properties props) {
        String name = null;
        int cnt = props.size();
        for (int i=0; i < cnt; i++) {
            Property prop = (Property)props.get(i);
            String str = prop.getName();
            if (str != null) {
                if (str.equalsIgnoreCase("DisplayName")) {
                    Object propVal = prop.getValue();
                    name = (String)propVal;
                    return name;
                }
            }
        }
        System.out.println(" No Display Name found in properties.");
       return null;
    }


    /**
     * Maps a base object type code to a display string. Four types have their own resource
     * strings; any other code is described through the w_BaseObjectOf format, filled with the
     * type's name from Name.objectTypeAsName.
     */
    public static String convertObjectTypeToName(int objType) {
  switch (objType) {
    case BaseObject.TYPE_STORED_SEARCH:
      return WcmResourceString.s_search;
    case BaseObject.TYPE_PUBLISH_TEMPLATE:
      return WcmResourceString.s_publishTemplate;
    case BaseObject.TYPE_WORKFLOWDEFINITION:
      return WcmResourceString.s_processDefinition;
    case BaseObject.TYPE_DOCUMENT:
      return WcmResourceString.s_document;
  }
  // Otherwise describe it as a base object of its type name.
  String sObjType = Name.objectTypeAsName(objType);
  com.fentanix.wcm.toolkit.util.WcmString sBaseObjectOf = WcmResourceString.w_BaseObjectOf;
  return sBaseObjectOf.toString(sObjType);
    }

    /**
     * Returns the version status labels for an object store, indexed by status number minus one. A
     * cached array is returned when present; otherwise the labels are read from the LookupList
     * property of a fixed custom object in that store.
     */
    public static String[] getVersionStatusLookups(WcmDlgItemImpl objStoreItem) throws WcmException,
            PropertyNotFoundException {
        // A null item throws WcmException here before its id is used; the boolean result is not
        // needed because failure is reported by the exception.
        checkParam(objStoreItem);
        String objectStoreID = objStoreItem.getId();
        if (versionStatusLabelMap == null)
            versionStatusLabelMap = new Hashtable();

        // if cached, return it
        String[] list = new String[] { "1", "2", "3", "4" };
        if (versionStatusLabelMap.containsKey(objectStoreID)) {
            list = (String[])versionStatusLabelMap.get(objectStoreID);
        } else {

            // Fixed id of the custom object that holds the lookup list.
            String id = "{BFF36187-91DF-4F90-BAC5-CD5B3F3C6D8A}";
            // The store is opened with the shared session from WcmDlgItemImpl, using the item's id
            // as the store id.
            ObjectStore objStore = ObjectFactory.getObjectStore(objectStoreID,
                    WcmDlgItemImpl.getSession());
            // 15 is the choice list object type
            CustomObject custObj = (CustomObject)objStore.getObject(BaseObject.TYPE_CUSTOMOBJECT, id);
            // When the object is not found nothing is cached, so later calls try the lookup again.
            if (custObj != null) {
                Properties props = custObj.getProperties(new String[] {"LookupList"});

                if (props != null) {
                    // One prop: LookupList. This
                    // contains a ConditionalValueList.
                    Property prop = (Property)props.get(0);

                    // Only the first returned property is read, since the fetch asks for
                    // LookupList alone.
                    Values values = prop.getValuesValue();
                    // An empty or missing value list leaves the default labels in place, and those
                    // defaults are still cached below for this store.
                    if (values != null && values.size() > 0) {
                        // Unwrap each ChoiceValue to a String

                        int count = values.size();
                        ArrayList labels = new ArrayList();
                        for (int i=0; i<count; i++) {
                            Value v = (Value)values.get(i);
                            labels.add(v.getStringValue());
                        }
                        // The array is sized to the number of values, so a store with more than
                        // four statuses yields more than four labels.
                        list = new String[count];
                        labels.toArray(list);
                    } // if list
                    // cache all we learned
                    versionStatusLabelMap.put(objectStoreID, list);
                } // if props
            } // if custObj
        }
        return list;
    }

    /**
     * Rejects null and, for String arguments, the empty string by throwing WcmException; any other
     * object passes and true is returned.
     */
    private static boolean checkParam(Object o) throws WcmException {
        if (o == null)
            throw new WcmException("client.WcmItemProperty.InvalidParameter",
                    "Invalid parameter.");
        if (o instanceof java.lang.String) {
            String str = (String)o;
            if (str.length() == 0)
                throw new WcmException("client.WcmItemProperty.InvalidParameter",
                        "Invalid parameter.");
        }
        return true;
    }

    /**
     * Turns property descriptions into the names passed to getProperties, keeping their order.
     * Each name is the description's SymbolicName when it can be read, otherwise its id. Null
     * descriptions give an empty array, which requests no properties.
     */
    private static String[] getPropNames(PropertyDescriptions propDescs) throws WcmException {
        String[] sPropNames;
        if ( propDescs != null ) {
            sPropNames = new String[propDescs.size()];
            Iterator iter = propDescs.iterator();
            int i = 0;
            while ( iter.hasNext() ) {
                PropertyDescription pd = null;
                pd = (PropertyDescription)iter.next();
                // Use the symbolic name instead of the id when available.
                String sName = pd.getId();
                try {
                  // A failure reading SymbolicName is ignored on purpose so the id already
                  // assigned above is used.
                  sName = pd.getPropertyStringValue( "SymbolicName" );
                }
                catch ( Exception e ) {
                }
                sPropNames[i++] = sName;
            }
        }
        else {
            sPropNames = new String[0];
        }
        return sPropNames;
    }


}
