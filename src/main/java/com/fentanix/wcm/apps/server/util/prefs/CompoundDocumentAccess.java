package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides access to compound document objects based on a unique compound
 * document class ID.
 */
public class CompoundDocumentAccess extends WcmPrefsObject
{
    /**
     * Class ID that getCompoundDocumentAccess and getCompoundDocumentAccessMap match on; it starts
     * null until set or loaded.
     */
    private String classId;
    private boolean includeSubClasses = false;
    private List accessRoles = new ArrayList();


    /**
     * WcmPrefsObject methods
     */

    protected void initialize()
    {
        // Initialize the unique compound document class ID.
        classId = (String) remove("classId");

        // Initialize the includeSubClasses flag.
        Object value = remove("includeSubClasses");
        // A missing key keeps the default of false.
        if (value != null) {
            includeSubClasses = convertToBoolean(value);
        }

        // Initialize the list of access roles.
        value = remove("accessRoles");
        if (value != null) {
            // Arrays.asList gives a fixed-size list backed by the stored array, so add or remove
            // on a loaded instance throws UnsupportedOperationException until setAccessRoles
            // replaces the list.
            accessRoles = Arrays.asList((String[]) value);
        }
    }


    /**
     * Access roles are not put here; saveToXML writes them separately as a String array.
     */
    protected void persist()
    {
        // Save the unique compound document class ID.
        put("classId", classId);

        // Save the includeSubClasses flag.
        put("includeSubClasses", includeSubClasses);
    }


    /**
     * Saves the access roles array when writing the XML file.
     */
    protected void saveToXML(Writer w) throws IOException
    {
        // Save all the properties in this instance.
        super.saveToXML(w);

        // Save the access roles in an array.
        String[] accessRoleArray = new String[accessRoles.size()];
        // Every role must be a String, or toArray throws ArrayStoreException.
        accessRoles.toArray(accessRoleArray);
        writeSetting(w, "accessRoles", accessRoleArray);
    }


    /**
     * Accessor methods
     */

    // *** Required ********************************************************
    public String getClassId()
    { return classId; }

    public void setClassId(String id)
    { this.classId = id; }


    public boolean getIncludeSubClasses()
    { return includeSubClasses; }

    public void setIncludeSubClasses(boolean yes)
    { this.includeSubClasses = yes; }


    // *** Optional ********************************************************
    public List getAccessRoles()
    { return accessRoles; }

    /**
     * Returns the user's access roles as a String array.
     */
    public String[] getAccessRolesArray()
    {
        String[] rolesArray = new String[accessRoles.size()];
        return (String[]) accessRoles.toArray(rolesArray);
    }

    public void setAccessRoles(List accessRoles)
    { this.accessRoles = accessRoles; }


    public Object clone() throws CloneNotSupportedException
    {
        // Clone the superclass.
        CompoundDocumentAccess cdAccess = (CompoundDocumentAccess) super.clone();

        // Copy the access roles list and assign the new list to the cloned instance.
        List accessRoles = cdAccess.getAccessRoles();
        // Gives the clone its own list, so role changes on one instance don't show in the other; a
        // null role throws NullPointerException here.
        List newList = new ArrayList(accessRoles.size());
        for (int i=0; i<accessRoles.size(); i++) {
            String item = (String) accessRoles.get(i);
            newList.add(new String(item));
        }
        cdAccess.accessRoles = newList;

        // Return the cloned instance.
        return cdAccess;
    }

}
