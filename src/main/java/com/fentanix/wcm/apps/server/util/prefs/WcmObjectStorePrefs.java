/*
 * Holds the display and records-management settings for one object store. initialize() loads them
 * from the inherited key/value store and saveToXML() writes them back out as XML settings. While
 * loading, initialize() removes each known key and turns it into a typed field: a string, a string
 * array, a PrefsLabel, a boolean array, a boolean or a role set. It then calls
 * calculateQueryProps(), so the derived query arrays match the loaded names. Role sets are
 * HashSets in memory and String arrays in storage.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Web Content Management Applications - quick support for objectstores
 */

public class WcmObjectStorePrefs extends WcmPrefsObject implements Cloneable
{
    private String objectStoreName;
    private String documentNameProperty;
    private String customObjectNameProperty;
    private String folderNameProperty;
    private PrefsLabel magazineFormatString;
    private String [] magazineProps;
    private String [] magazinePropsCustomObject;
    private String [] detailedProps;
    private String [] detailedPropsCustomObject;
    private String [] versionProps;
    private boolean supportFilePlan;
    private boolean supportDeclareRecords;
    private String defaultFilePlan;
    private String defaultFilePlanId;

    /**
     * Roles for the RM property view, held as a set. initialize() rebuilds it from a stored String
     * array, or makes it an empty set when the key is absent. saveToXML() turns it back into an
     * array.
     */
    private Set rmPropertyViewRoles = new HashSet();

    private boolean webContentManagementEnabled;
    private boolean customObjectTypeEnabled;

    //These fields are not serialized to XML, they are computed from ones that are
    private String [] detailedQueryProps;
    /**
     * Derived only by calculateQueryProps(). The setters for names and property lists do not
     * refresh these, so after changing them call calculateQueryProps() or the query getters keep
     * returning the old union.
     */
    private String [] magazineQueryProps;
    private String [] versionQueryProps;

    protected int allowedRMContainees;

    private String [] linkClassNames;
    private String [] linkClassIDs;
    /**
     * initialize() fills the boolean arrays from stored String arrays, one element at a time. An
     * absent or empty stored array leaves the field as it was.
     */
    private boolean [] includeLinkSubclasses;
    private boolean [] allowCreate;
    private boolean [] allowModify;
    private boolean [] allowDelete;

    /**
     * Roles for object store access. After initialize() this is never null, because an absent key
     * gives an empty set. saveToXML() calls size() on it.
     */
    private Set objectStoreAccess = new HashSet();

    /**
     * Recomputes the three query arrays from the current property lists plus the name properties.
     * For example, detailedProps {"A","B"} with the document, folder and custom-object name
     * properties "B","F","C" gives a four-element detailedQueryProps. It holds A, B, F and C in
     * HashSet order, with the duplicate B written once.
     */
    public void calculateQueryProps()
    {
        detailedQueryProps = addArrays(detailedProps, new String [] { documentNameProperty, folderNameProperty, customObjectNameProperty });
        magazineQueryProps = addArrays(magazineProps, new String [] { documentNameProperty, folderNameProperty, customObjectNameProperty });
        // The version query list adds only the document name property. addToArray skips that
        // property when it is null.
        versionQueryProps = addToArray(versionProps, documentNameProperty);
    }

    /**
     * Copies through super.clone(), then replaces objectStoreAccess with a new set built from the
     * "objectStoreAccess" entry read through get(). With no such entry the copy gets a new set
     * holding the current roles, or an empty set if there are none.
     */
    public Object clone()
    {
        try
        {
            WcmObjectStorePrefs clonePref = (WcmObjectStorePrefs) super.clone();

            //deep clone
            Object o = this.get("objectStoreAccess");
            if (o != null)
            {
                String [] roles = (String []) o;
                clonePref.objectStoreAccess = new HashSet(Arrays.asList(roles));
            }
            else
            {
                clonePref.objectStoreAccess = (objectStoreAccess != null) ? new HashSet(objectStoreAccess) : new HashSet();
            }

            return clonePref;
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * Merges both arrays through a HashSet. Duplicates collapse to one entry, and the result
     * follows the set's iteration order, not the input order. A null array is skipped, so two null
     * arrays give an empty array rather than null. For example, {"A","B"} and {"B","C"} give three
     * elements.
     */
    private static String [] addArrays(String [] first, String [] second)
    {
        Set set = new HashSet();

        if (first != null)
        {
            for (int i = 0; i < first.length; i++)
            {
                set.add(first[i]);
            }
        }

        if (second != null)
        {
            for (int i = 0; i < second.length; i++)
            {
                set.add(second[i]);
            }
        }

        // The target array is sized to the set, so toArray fills it exactly and returns this same
        // array.
        String [] retVal = new String[set.size()];
        set.toArray(retVal);
        return retVal;
    }

    /**
     * Wraps a single string as a one-element array so it can go through addArrays. A null string
     * turns into a null array, so the result is just the deduplicated first array.
     */
    private static String [] addToArray(String [] array, String str)
    {
        String [] second = null;

        if (str != null)
        {
            second = new String [] { str };
        }

        String [] retVal = addArrays(array, second);
        return retVal;
    }

    public void setObjectStoreName(String newName)
    {
        objectStoreName = newName;
    }

    public String getObjectStoreName()
    {
        return objectStoreName;
    }

    public String getDocumentNameProperty()
    {
        return documentNameProperty;
    }

    public void setDocumentNameProperty(String newDocumentNameProperty)
    {
        documentNameProperty = newDocumentNameProperty;
    }

    public void setFolderNameProperty(String newFolderNameProperty)
    {
        folderNameProperty = newFolderNameProperty;
    }

    public String getFolderNameProperty()
    {
        return folderNameProperty;
    }

    public void setCustomObjectNameProperty(String newCustomObjectNameProperty)
    {
        customObjectNameProperty = newCustomObjectNameProperty;
    }

    public String getCustomObjectNameProperty()
    {
        return customObjectNameProperty;
    }

    public void setDetailedProps(String [] newDetailedProps)
    {
        detailedProps = newDetailedProps;
    }

    public void setDetailedPropsForCustomObject(String [] newDetailedProps)
    {
        detailedPropsCustomObject = newDetailedProps;
    }

    public String [] getDetailedProps()
    {
        return detailedProps;
    }

    public String [] getDetailedPropsForCustomObject()
    {
        return detailedPropsCustomObject;
    }

    public String [] getDetailedQueryProps()
    {
        return detailedQueryProps;
    }

    /**
     * Formatting of bundle resources is switched off on the new label, as initialize() does for a
     * loaded label.
     */
    public void setMagazineFormatStringPrefsLabel(PrefsLabel newMagazineFormatString)
    {
        magazineFormatString = newMagazineFormatString;
        magazineFormatString.setFormatBundleResources(false);
    }

    public PrefsLabel getMagazineFormatStringPrefsLabel()
    {
        return magazineFormatString;
    }
	
    /**
     * Delegates to the label's getResource for the given locale.
     */
    public String getMagazineFormatString(Locale locale)
    {
        return magazineFormatString.getResource(locale);
    }

    public void setMagazineProps(String [] newMagazineProps)
    {
        magazineProps = newMagazineProps;
    }

    public String [] getMagazineProps()
    {
        return magazineProps;
    }

    public void setMagazinePropsForCustomObject(String [] newMagazineProps)
    {
        magazinePropsCustomObject = newMagazineProps;
    }

    public String [] getMagazinePropsForCustomObject()
    {
        return magazinePropsCustomObject;
    }

    public String [] getMagazineQueryProps()
    {
        return magazineQueryProps;
    }

    public String [] getVersionQueryProps()
    {
        return versionQueryProps;
    }

    public void setVersionProps(String [] newVersionProps)
    {
        versionProps = newVersionProps;
    }

    public String [] getVersionProps()
    {
        return versionProps;
    }

    public boolean getSupportDeclareRecords()
    {
        return supportDeclareRecords;
    }

    public void setSupportDeclareRecords(boolean value)
    {
        supportDeclareRecords = value;
    }

    public boolean getSupportFilePlan()
    {
        return supportFilePlan;
    }

    public void setSupportFilePlan(boolean value)
    {
        supportFilePlan = value;
    }

    public String getDefaultFilePlan()
    {
        return defaultFilePlan;
    }

    public void setDefaultFilePlan(String filePlan)
    {
        defaultFilePlan = filePlan;
    }

    public String getDefaultFilePlanId()
    {
        return defaultFilePlanId;
    }

    public void setDefaultFilePlanId(String Id)
    {
        defaultFilePlanId = Id;
    }


    public boolean getCustomObjectTypeEnabled()
    {
        return customObjectTypeEnabled;
    }

    public void setAllowedRMContainees(int value)
    {
        allowedRMContainees = value;
    }

    public int getAllowedRMContainees()
    {
        return allowedRMContainees;
    }

    public void setCustomObjectTypeEnabled(boolean state)
    {
        customObjectTypeEnabled = state;
    }

    public boolean getWebContentManagementEnabled()
    {
        return false;
    }

    public void setWebContentManagementEnabled(boolean state)
    {
        webContentManagementEnabled = false;
    }
	
	public String [] getLinkClassIDs()
	{
		return linkClassIDs;
	}

	public void setLinkClassIDs(String [] newLinkClassIDs)
	{
		linkClassIDs = newLinkClassIDs;
	}

	public void setincludeLinkSubclasses(boolean [] newincludeLinkSubclasses)
	{
		includeLinkSubclasses = newincludeLinkSubclasses;
	}
	
	public boolean [] getincludeLinkSubclasses()
	{
		return includeLinkSubclasses;
	}

	public boolean [] getAllowCreate()
	{
		return allowCreate;
	}

	public void setAllowCreate(boolean [] newAllowCreate)
	{
		allowCreate = newAllowCreate;
	}

	public boolean [] getAllowModify()
	{
		return allowModify;
	}

	public void setAllowModify(boolean [] newAllowModify)
	{
		allowModify = newAllowModify;
	}

	public boolean [] getAllowDelete()
	{
		return allowDelete;
	}

	public void setAllowDelete(boolean [] newAllowDelete)
	{
		allowDelete = newAllowDelete;
	}

    public void setObjectStoreAccess(Set objStoreAccess)
    {
        objectStoreAccess = objStoreAccess;
    }

    public Set getObjectStoreAccess()
    {
        return objectStoreAccess;
    }

    public void setRMPropertyViewAccess(Set propertyViewAccess)
    {
        rmPropertyViewRoles = propertyViewAccess;
    }

    public Set getRMPropertyViewAccess()
    {
        return rmPropertyViewRoles;
    }
	
    /**
     * Takes each known key out of the store with remove() and casts or converts it into a field.
     * Plain string and array values are cast directly, so a stored value of another type throws
     * ClassCastException. The order matters only in that calculateQueryProps() must run after the
     * names and property arrays are set.
     */
    protected void initialize()
    {
        objectStoreName = (String) remove("objectStoreName");
        documentNameProperty = (String) remove("documentNameProperty");
        customObjectNameProperty = (String) remove("customObjectNameProperty");
        folderNameProperty = (String) remove("folderNameProperty");

        // The stored value can be whatever convertToPrefsLabel accepts. Bundle formatting is then
        // turned off on the result.
        Object mfs = remove("magazineFormatString");
        magazineFormatString = convertToPrefsLabel(mfs);
        magazineFormatString.setFormatBundleResources(false);

        magazineProps = (String []) remove("magazineProps");
        magazinePropsCustomObject = (String []) remove("magazinePropsCustomObject");
        detailedProps = (String []) remove("detailedProps");
        detailedPropsCustomObject = (String []) remove("detailedPropsCustomObject");
        versionProps = (String []) remove("versionProps");
        defaultFilePlan = (String) remove("defaultFilePlan");
        defaultFilePlanId = (String) remove("defaultFilePlanId");

        linkClassNames = (String []) remove("linkClassNames");
		linkClassIDs = (String []) remove("linkClassIDs");

		String [] includeLinkSubclassesStr  = (String []) remove("includeLinkSubclasses");
		if (includeLinkSubclassesStr != null && includeLinkSubclassesStr.length > 0)
		{
			// A new array sized to the stored list is made only when the field is still null.
			if (includeLinkSubclasses == null)
			{
				 includeLinkSubclasses = new boolean[includeLinkSubclassesStr.length];
			}
			for (int i = 0; i < includeLinkSubclassesStr.length; i++)
			{
				// Only the exact, case-sensitive string "true" gives true. "TRUE", "yes" or any
				// other text gives false.
				includeLinkSubclasses[i] = includeLinkSubclassesStr[i].equals("true");
			}
		}

		String [] allowCreateStr = (String []) remove("allowCreate");
		if (allowCreateStr != null && allowCreateStr.length > 0)
		{
			if (allowCreate == null)
			{
				allowCreate = new boolean[allowCreateStr.length];
			}
			for (int i = 0; i < allowCreateStr.length; i++)
			{
				allowCreate[i] = allowCreateStr[i].equals("true");
			}
		}


		String [] allowModifyStr = (String []) remove("allowModify");
		if (allowModifyStr != null && allowModifyStr.length > 0)
		{
			if (allowModify == null)
			{
				allowModify = new boolean[allowModifyStr.length];
			}
			for (int i = 0; i < allowModifyStr.length; i++)
			{
				allowModify[i] = allowModifyStr[i].equals("true");
			}
		}

		String [] allowDeleteStr = (String []) remove("allowDelete");
		if (allowDeleteStr != null && allowDeleteStr.length > 0)
		{
			if (allowDelete == null)
			{
				allowDelete = new boolean[allowDeleteStr.length];
			}
			for (int i = 0; i < allowDeleteStr.length; i++)
			{
				allowDelete[i] = allowDeleteStr[i].equals("true");
			}
		}

        // True when absent; a saved value is read back.
        customObjectTypeEnabled = convertToBoolean(remove("customObjectTypeEnabled"), true);
        webContentManagementEnabled = false;

        // Absent means false. A present value goes through the one-argument convertToBoolean.
        Object o = remove("supportFilePlan");
        supportFilePlan = false;

        if (o != null)
        {
            supportFilePlan = convertToBoolean(o);
        }

        o = remove("supportDeclareRecords");
        supportDeclareRecords = false;

        if (o != null)
        {
            supportDeclareRecords = convertToBoolean(o);
        }

        // Runs here, once the name properties and prop arrays have been read, so the derived
        // arrays reflect the loaded values.
        calculateQueryProps();

        // Rebuilds the access set from the stored String array, dropping duplicate roles. An
        // absent key gives an empty set.
        o = remove("objectStoreAccess");
        if (o != null)
        {
            String [] roles = (String []) o;
            objectStoreAccess = new HashSet(Arrays.asList(roles));
        }
        else
        {
            objectStoreAccess = new HashSet();
        }

        o = remove("rmPropertyViewAccess");

        if (o != null)
        {
            String [] roles = (String []) o;
            rmPropertyViewRoles = new HashSet(Arrays.asList(roles));
        }
        else
        {
            rmPropertyViewRoles = new HashSet();
        }
    }

    /**
     * Writes the stored settings under the same key names that initialize() reads. The role sets
     * are converted to arrays at the end.
     */
    protected void saveToXML(Writer w) throws IOException
    {
        writeSetting(w, "objectStoreName", objectStoreName);
        writeSetting(w, "documentNameProperty", documentNameProperty);
        writeSetting(w, "customObjectNameProperty", customObjectNameProperty);
        writeSetting(w, "folderNameProperty", folderNameProperty);
        writeSetting(w, "magazineFormatString", magazineFormatString);
        writeSetting(w, "magazineProps", magazineProps);
        writeSetting(w, "magazinePropsCustomObject", magazinePropsCustomObject);
        writeSetting(w, "detailedProps", detailedProps);
        writeSetting(w, "detailedPropsCustomObject", detailedPropsCustomObject);
        writeSetting(w, "versionProps", versionProps);
        writeSetting(w, "defaultFilePlan", defaultFilePlan);
        writeSetting(w, "defaultFilePlanId", defaultFilePlanId);
        writeSetting(w, "supportDeclareRecords", supportDeclareRecords);
        writeSetting(w, "supportFilePlan", supportFilePlan);

        writeSetting(w, "linkClassNames", linkClassNames);
        writeSetting(w, "linkClassIDs", linkClassIDs);
		writeSetting(w, "includeLinkSubclasses", this.includeLinkSubclasses);

		writeSetting(w, "allowCreate", this.allowCreate);
		writeSetting(w, "allowModify", this.allowModify);
		writeSetting(w, "allowDelete", this.allowDelete);

        writeSetting(w, "customObjectTypeEnabled", customObjectTypeEnabled);
        writeSetting(w, "webContentManagementEnabled", false);

        // Each set is copied into a String array of exactly its size, the form initialize() casts
        // back to String[]. Element order follows the set's iteration order.
        String [] rmPropertyViewRolesArray = new String[rmPropertyViewRoles.size()];
        (rmPropertyViewRoles).toArray(rmPropertyViewRolesArray);
        writeSetting(w, "rmPropertyViewAccess", rmPropertyViewRolesArray);

        String [] objectStoreAccessArray = new String[objectStoreAccess.size()];
        (objectStoreAccess).toArray(objectStoreAccessArray);
        writeSetting(w, "objectStoreAccess", objectStoreAccessArray);
    }
}
