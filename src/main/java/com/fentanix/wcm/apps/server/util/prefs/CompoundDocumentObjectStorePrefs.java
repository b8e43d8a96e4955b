package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Holds compound document-related settings for a particular object store.
 */
public class CompoundDocumentObjectStorePrefs extends WcmPrefsObject
{
    private String objectStoreName;
    private List compoundDocumentAccessList = new ArrayList();


    /**
     *  Constructors
     */

    public CompoundDocumentObjectStorePrefs()
    { }


    /**
     * Creates the object store preferences object with default values.
     */
    public CompoundDocumentObjectStorePrefs(String objectStoreName)
    {
        // Initialize the object store name.
        this();
        // this() does nothing extra; the list is already empty from its field initializer, so the
        // default class ID becomes the only entry.
        this.objectStoreName = objectStoreName;

        // Add access for the default compound document class.
        addCompoundDocumentAccess("{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}");
    }


    /**
     * WcmPrefsObject methods
     */

    protected void initialize()
    {
        // Initialize the object store name.
        objectStoreName = (String) remove("objectStoreName");

        // Initialize the list of compound document accesses.
        Object value = remove("compoundDocumentAccessList");
        // A missing key keeps the empty list; the other methods assume every element is a
        // CompoundDocumentAccess.
        if (value != null)
            compoundDocumentAccessList = (List) value;
    }


    /**
     * The live list is stored, not a copy, so later changes to it show in the stored value.
     */
    protected void persist()
    {
        // Save the object store name.
        put("objectStoreName", objectStoreName);

        // Save the list of compound document accesses.
        put("compoundDocumentAccessList", compoundDocumentAccessList);
    }


    /**
     * Accessor methods
     */

    // -- Object store name ----
    public String getObjectStoreName()
    {
        return objectStoreName;
    }

    public void setObjectStoreName(String newObjectStoreName)
    {
        objectStoreName = newObjectStoreName;
    }


    // -- Compound document access management ----
    public void setCompoundDocumentAccessList(List accessList)
    {
        // The given list is kept as is; add and remove later work on it directly.
        compoundDocumentAccessList = accessList;
    }

    public List getCompoundDocumentAccessList()
    {
        // Returns the live list, so callers' changes alter this object.
        return compoundDocumentAccessList;
    }

    public Map getCompoundDocumentAccessMap()
    {
        // ListOrderedMap keeps the list's order; for a duplicate class ID the later entry replaces
        // the value but the key stays at its first position.
        Map accessMap = new ListOrderedMap();
        for (int i=0; i<compoundDocumentAccessList.size(); i++) {
            CompoundDocumentAccess cdAccess = (CompoundDocumentAccess) compoundDocumentAccessList.get(i);
            accessMap.put(cdAccess.getClassId(), cdAccess);
        }
        return accessMap;
    }

    public CompoundDocumentAccess getCompoundDocumentAccess(String classId)
    {
        for (int i=0; i<compoundDocumentAccessList.size(); i++) {
            CompoundDocumentAccess cdAccess = (CompoundDocumentAccess) compoundDocumentAccessList.get(i);
            // The first match wins; an entry whose class ID is null throws NullPointerException
            // here.
            if (cdAccess.getClassId().equals(classId))
                return cdAccess;
        }
        return null;
    }

    public void addCompoundDocumentAccess(String classId)
    {
        // Looking up first keeps each class ID in the list at most once.
        CompoundDocumentAccess cdAccess = getCompoundDocumentAccess(classId);
        if (cdAccess == null) {
            cdAccess = new CompoundDocumentAccess();
            cdAccess.setClassId(classId);
            compoundDocumentAccessList.add(cdAccess);
        }
    }

    public void removeCompoundDocumentAccess(String classId)
    {
        CompoundDocumentAccess cdAccess = getCompoundDocumentAccess(classId);
        if (cdAccess != null) {
            if (compoundDocumentAccessList.contains(cdAccess))
                compoundDocumentAccessList.remove(cdAccess);
        }
    }


    public Object clone() throws CloneNotSupportedException
    {
        // Clone the superclass.
        CompoundDocumentObjectStorePrefs cdObjectStorePrefs = (CompoundDocumentObjectStorePrefs) super.clone();

        // List items are mutable, so we have to clone them.  Clone the compound document access list
        // and assign the new list to the cloned instance.
        List cdAccessList = cdObjectStorePrefs.getCompoundDocumentAccessList();
        List newList = new ArrayList(cdAccessList.size());
        for (int i=0; i<cdAccessList.size(); i++) {
            CompoundDocumentAccess item = (CompoundDocumentAccess) cdAccessList.get(i);
            // CompoundDocumentAccess.clone also copies its roles list, so the two instances share
            // no mutable state.
            newList.add(item.clone());
        }
        cdObjectStorePrefs.compoundDocumentAccessList = newList;

        // Return the cloned instance.
        return cdObjectStorePrefs;
    }

}
