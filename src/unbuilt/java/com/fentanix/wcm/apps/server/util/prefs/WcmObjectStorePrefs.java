package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Preferences for one object store, loaded by initialize from parsed XML entries and written back
 * by saveToXML.
 */
public class WcmObjectStorePrefs extends WcmPrefsObject implements Cloneable
{
	/**
	 * Name of this ObjectStore
	 */
	private String objectStoreName;

	/**
	 * Name of the column (property) used for document names
	 */
	private String documentNameProperty;
	
  /**
   * Name of the column (property) used for custom objects names
   */
  private String customObjectNameProperty;

	/**
	 * name of the column (property) used for folder names
	 */
	private String folderNameProperty;

  /**
   * Format for the magazine's label.
   */
	private PrefsLabel magazineFormatString;
	
	/** Array of object's properties to display in magazine view */
	private String[] magazineProps;

  /** Array of object's properties to display in magazine view for a CE Custom Object */
  private String[] magazinePropsCustomObject;
  
	/** Array of object's properties to display in detailed view */
	private String[] detailedProps;

  /** Array of object's properties to display in detailed view for a CE Custom Object */
  private String[] detailedPropsCustomObject;
  
	/** Array of object's properties to display in View History view */
	private String[] versionProps;
	
	/** True if ObjectStore supports File Plan */
	private boolean supportFilePlan;
	
	/** True if support Declare Record */
	private boolean supportDeclareRecords;

	/** Default File Plan for this ObjectStore */
	private String defaultFilePlan;
	
	/** Default File Plan id for this ObjectStore */
  private String defaultFilePlanId;
  
	/** Set of roles that should see RM properties */
  private Set rmPropertyViewRoles = new HashSet();
  
	/** True if object stores has WCM class pre-deployed. */
	private boolean webContentManagementEnabled;
	
	/** True if object stores has Custom Object class pre-deployed. */
	private boolean customObjectTypeEnabled;
	
	/** All the properties used in the detailed view, including the name properties */
	private String[] detailedQueryProps;

	/** All the properties used in the magazine view, including the name properties */
	private String[] magazineQueryProps;

	/** All the properties used in the version view, including the document name property */
	private String[] versionQueryProps;

	/** represents the containees ID that are displayed at the docs view. */
  protected int allowedRMContainees;
		
  /** 
   * Link Class names
   */
  private String [] linkClassNames;

  /** 
   * Link Class IDs
   */
  private String [] linkClassIDs;
  
  /**
   * Include Link Subclasses
   */
  private boolean[] includeLinkSubclasses;

  /**
   * allowCreate
   */
  private boolean allowCreate[];

  /**
   * allowModify 
   */
  private boolean allowModify[];

  /**
   * allowDelete
   */
  private boolean allowDelete[];
  
  /**
   * Contains set of allowed Roles for this object store.
   * This is a promotion of object store access roles to site level.
   *
   */
  private Set objectStoreAccess = new HashSet();
  
  /**
   * Calculate the query properties
   */
  public void calculateQueryProps()
  {
	  // The query arrays are derived data. Setters do not update them, so call this again after
	  // changing any view props or name property. Example: detailedProps {"A","Title"}, document
	  // name "Title", folder name "FolderName" and a null custom object name give
	  // {"A","Title","FolderName",null} in set order.
	  detailedQueryProps = addArrays(
				  detailedProps, new String[] { 
					  documentNameProperty, 
					  folderNameProperty,
					  customObjectNameProperty
				  });
	  magazineQueryProps = addArrays(
			  magazineProps, new String[] { 
				  documentNameProperty, 
				  folderNameProperty,
          customObjectNameProperty
			  });
	  // Only the document name is added. A null document name adds nothing here.
	  versionQueryProps = addToArray(versionProps, documentNameProperty);
  }

  /**
   * Clone method for site prefs 
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Should never happen
      return null;
    }
  }
	
	/**
	 * Add two string arrays 
	 */
	private static String[] addArrays(String[] first, String[] second)
	{
		// Collect unique properties
		Set set = new HashSet();

		// Either array may be null, and both null gives an empty array. Duplicates collapse to one
		// entry, and null elements are kept as a single null. The result follows HashSet iteration
		// order, not input order.
		if (first != null)
			for (int i = 0; i < first.length; i++)
				set.add(first[i]);

		if (second != null)
			for (int i = 0; i < second.length; i++)
				set.add(second[i]);

		// Build the final query properties array
		String[] retVal = new String[set.size()];

		set.toArray(retVal);
		return retVal;
	}
	
	/**
	 * Add element to an array 
	 */
	private static String[] addToArray(String[] array, String str)
	{
		// A null str contributes nothing, so the result is the deduplicated array.
		String[] second = str != null ? new String[] { str } : null;
		String[] retVal = addArrays(array, second);
		
		return retVal;
	}
	
	/**
	 * Constructor
	 */
	public WcmObjectStorePrefs()
	{
		super();
	}

	/**
	 * Set object store name
	 */
	public void setObjectStoreName(String newName)
	{
		objectStoreName = newName;
	}

	/**
	 * Get object store name 
	 * @return
	 */
	public String getObjectStoreName()
	{
		return objectStoreName;
	}

	/**
	 * Get doc name property
	 * @return
	 */
	public String getDocumentNameProperty()
	{
		return documentNameProperty;
	}

	/**
	 * Set doc name property
	 * @param newDocumentNameProperty
	 */
	public void setDocumentNameProperty(String newDocumentNameProperty)
	{
		documentNameProperty = newDocumentNameProperty;
	}
	
	/**
	 * Set folder name property
	 * @param newFolderNameProperty
	 */
	public void setFolderNameProperty(String newFolderNameProperty)
	{
		folderNameProperty = newFolderNameProperty;
	}

	/**
	 * Get folder name property 
	 * @return
	 */
	public String getFolderNameProperty()
	{
		return folderNameProperty;
	}
	
  /**
   * Set Custom Object name property
   * @param newCustomObjectNameProperty
   */
  public void setCustomObjectNameProperty(String newCustomObjectNameProperty)
  {
    customObjectNameProperty = newCustomObjectNameProperty;
  }

  /**
   * Get Custom Object name property 
   * @return
   */
  public String getCustomObjectNameProperty()
  {
    return customObjectNameProperty;
  }
	
	/**
	 * Set detailed properties.
	 */
	public void setDetailedProps(String[] newDetailedProps)
	{
		detailedProps = newDetailedProps;
	}
	
  /**
   * Set detailed properties for custom object.
   */
  public void setDetailedPropsForCustomObject(String[] newDetailedProps)
  {
    detailedPropsCustomObject = newDetailedProps;
  }
  
	/**
	 * Get detailed properties
	 * @return Array of detailed properties
	 */
	public String[] getDetailedProps()
	{
		return detailedProps;
	}
	
  /**
   * Get detailed properties for custom object
   * @return Array of detailed properties
   */
  public String[] getDetailedPropsForCustomObject()
  {
    return detailedPropsCustomObject;
  }
  
	/**
	 * Null until calculateQueryProps runs. After that, never null.
	 */
	public String[] getDetailedQueryProps()
	{
		return detailedQueryProps;
	}
	
  /**
   *  Set Magazine Format String
   *  
   *  @param newMagazineFormatStringPrefsLabel PrefsLabel instance
   */

  public void setMagazineFormatStringPrefsLabel(PrefsLabel newMagazineFormatStringPrefsLabel)
  {
    magazineFormatString = newMagazineFormatStringPrefsLabel;
    // Bundle resource formatting is turned off here, as in initialize. A null label throws
    // NullPointerException.
    magazineFormatString.setFormatBundleResources(false);
  }

  /**
   *  Get Magazine Format String Prefs Label
   *  
   *  @return PrefsLabel instance
   */

  public PrefsLabel getMagazineFormatStringPrefsLabel()
  {
    return magazineFormatString;
  }

  /**
   *  Get Magazine Format String for given locale
   *  
   *  @param locale Locale instance
   *  @return String instance
   */
  
	public String getMagazineFormatString(Locale locale)
	{
	  // Requires a label set by initialize or setMagazineFormatStringPrefsLabel.
	  return magazineFormatString.getResource(locale);
	}

	/**
	 * Set array of column names
	 * @param newMagazineProps
	 */
	public void setMagazineProps(String[] newMagazineProps)
	{
		magazineProps = newMagazineProps;
	}

	/**
	 * Get The array of column names used in the magazine.
	 * @return
	 */
	public String[] getMagazineProps()
	{
		return magazineProps;
	}

	/**
	 * Set array of properties to be used in the magazine for custom object type
	 * @param newMagazineProps
	 */
  public void setMagazinePropsForCustomObject(String[] newMagazineProps)
  {
    magazinePropsCustomObject = newMagazineProps;
  }

  /**
   * Get the array of properties used in the magazine for custom object type.
   * @return
   */
  public String[] getMagazinePropsForCustomObject()
  {
    return magazinePropsCustomObject;
  }
	
    /**
     * Null until calculateQueryProps runs. It holds magazineProps plus the name properties.
     */
    public String[] getMagazineQueryProps(){
    	return magazineQueryProps;
    }

   /**
    * Null until calculateQueryProps runs. It holds versionProps plus the document name property.
    */
   public String[] getVersionQueryProps(){
        return versionQueryProps;
    }

	/**
	 * Sets the version property ID's used in the version view.
	 * @param newVersionProps
	 */
	public void setVersionProps(String[] newVersionProps)
	{
		versionProps = newVersionProps;
	}

	/**
	 *  Gets the version property ID's used in the version view.
	 */
	public String[] getVersionProps()
	{
		return versionProps;
	}
	
	/**
	 * 
	 * @return the supportDeclareRecords
	 */
	public boolean getSupportDeclareRecords()
  {
	  return supportDeclareRecords;
  }
  
	/**
	 * 
	 * @param value to set supportDeclareRecords
	 */
  public void setSupportDeclareRecords(boolean value)
  {
	  this.supportDeclareRecords = value;
  }
  
	/**
	 * 
	 * @return the SupportFilePlan
	 */
  public boolean getSupportFilePlan()
  {
    return supportFilePlan;
  }
  
	/**
	 * 
	 * @param value to set SupportFilePlan
	 */
  public void setSupportFilePlan(boolean value)
  {
    this.supportFilePlan = value;
  }
  
  /**
   * Get the defaultFilePlan
   * @return the defaultFilePlan
   */
  public String getDefaultFilePlan()
  {
    return defaultFilePlan;
  }
  
  /**
   * Sets the default file plan
   * @param filePlan - the default File Plan to set
   */
  public void setDefaultFilePlan(String filePlan)
  {
    this.defaultFilePlan = filePlan;
  }
  
   /**
   * Get the defaultFilePlanId
   * @return the defaultFilePlanId
   */
  public String getDefaultFilePlanId()
  {
    return defaultFilePlanId;
  }
  
  /**
   * Sets the default file plan id
   * @param Id - the default File Plan id to set
   */
  public void setDefaultFilePlanId(String Id)
  {
    this.defaultFilePlanId = Id;
  }
  
  
	/**
	 * When true, this includes Custom Object as an option in the Content Manager UI.
	 * @return getCustomObjectEnabled
	 */
  public boolean getCustomObjectTypeEnabled() 
  {
    return customObjectTypeEnabled;
  }
  
  /**
   * Sets the allowed RM containees
   * @param value
   */
  public void setAllowedRMContainees (int value)
  {
    allowedRMContainees = value;
  }
  
	/**
	 * Returns the allowed RM containees.
	 * @return the allowedRMContainees
	 */
	 public int getAllowedRMContainees() 
	 {
		 return allowedRMContainees;
	 }
	 
  /**
   * Set the value for Custom Object switch.
   * 
   * Use the getter to determine the current value of the switch.
   */
  public void setCustomObjectTypeEnabled(boolean state) 
  {
    this.customObjectTypeEnabled = state;
  }
  
	/**
	 * When true, this includes the WebContentManagement UI.
	 * @return getWebContentManagementEnabled
	 */
  public boolean getWebContentManagementEnabled() 
  {
    return webContentManagementEnabled;
  }
  
  /**
   * Set the value for Web Content Management switch.
   * 
   * Use the getter to determine the current value of the switch.
   */
  public void setWebContentManagementEnabled(boolean state) 
  {
    this.webContentManagementEnabled = state;
  }
  
  /**
   * Get the GUIDs of link classes that are supported
   * for the Related Links tab of the CM UI
   */
  public String[] getLinkClassIDs() 
  {
    return linkClassIDs;
  }
  
  /**
   * Set the GUIDs of link classes that are supported
   * for the Related Links tab of the CM UI
   */
  public void setLinkClassIDs(String[] newLinkClassIDs)
  {
    linkClassIDs = newLinkClassIDs;
  }
  
  /**
   * Set if subclasses of the link class should be included as well.
   * This corresponds to the link class GUID on the same index.
   */
  public void setincludeLinkSubclasses(boolean[] newincludeLinkSubclasses) 
  {
    includeLinkSubclasses = newincludeLinkSubclasses;
  }
  
  /**
   * Get if subclasses of the link class should be included as well.
   * This corresponds to the link class GUID on the same index.
   */
  public boolean[] getincludeLinkSubclasses()
  {
    return includeLinkSubclasses;
  }
  
  /**
   * Get the allowCreate flags
   */
  public boolean[] getAllowCreate()
  {
    return allowCreate;
  }
  
  /**
   * Set the allowCreate flags
   */
  public void setAllowCreate(boolean[] newAllowCreate) 
  {
    allowCreate = newAllowCreate;
  }
  
  /**
   * Get the allowModify flags
   */
  public boolean[] getAllowModify()
  {
    return allowModify;
  }
  
  /**
   * Set the allowModify flags
   */
  public void setAllowModify(boolean[] newAllowModify) 
  {
    allowModify = newAllowModify;
  }
  
  /**
   * Get the allowDelete flags
   */
  public boolean[] getAllowDelete() 
  {
    return allowDelete;
  }
  
  /**
   * Set the allowDelete flags
   */
  public void setAllowDelete(boolean[] newAllowDelete)
  {
    allowDelete = newAllowDelete;
  }
  /**
    * Set objectStore access roles
    */
  public void setObjectStoreAccess(Set objStoreAccess){
       // The given set is stored as is. saveToXML calls size() on it, so it must not be null.
       objectStoreAccess = objStoreAccess;
   }

   /**
    * Get objectStore access roles
    */
  public Set getObjectStoreAccess(){
      return objectStoreAccess;
   }
  /**
   * Set objectStore RM property view access roles
   */
  public void setRMPropertyViewAccess(Set propertyViewAccess)
  {
      // Stored as is. It must not be null, because saveToXML calls size() on it.
      this.rmPropertyViewRoles = propertyViewAccess;
  }

  /**
   * Get objectStore RM property view access roles
   */
  public Set getRMPropertyViewAccess(){
      return rmPropertyViewRoles;
   }
  /**
   * Initialize Object Store Prefs from XML
   */
  protected void initialize()
  {
    // Plain string settings are null when absent.
    objectStoreName = (String) remove("objectStoreName");
    documentNameProperty = (String) remove("documentNameProperty");
    customObjectNameProperty = (String) remove("customObjectNameProperty");
    folderNameProperty = (String) remove("folderNameProperty");

    // Read data from an XML file
    Object mfs = remove("magazineFormatString");
    magazineFormatString = convertToPrefsLabel(mfs);
    magazineFormatString.setFormatBundleResources(false);
    
    magazineProps =  (String[])(String[]) remove("magazineProps");
    magazinePropsCustomObject =  (String[])(String[]) remove("magazinePropsCustomObject"); 
    detailedProps =  (String[])(String[]) remove("detailedProps");
    detailedPropsCustomObject =  (String[])(String[]) remove("detailedPropsCustomObject");
    versionProps =  (String[])(String[]) remove("versionProps");
    defaultFilePlan = (String) remove("defaultFilePlan");
    defaultFilePlanId = (String) remove("defaultFilePlanId");
    linkClassNames = (String[]) remove("linkClassNames");
    linkClassIDs = (String[]) remove("linkClassIDs");
    // Entries line up by index with linkClassIDs. An entry is true only for the exact,
    // case-sensitive string "true", so {"true","TRUE"} becomes {true,false}. A missing or empty
    // list leaves the field unchanged. An existing array is reused, so it must be at least as long
    // as the list.
    String[] includeLinkSubclassesStr = (String[]) remove("includeLinkSubclasses");
    if (includeLinkSubclassesStr != null && includeLinkSubclassesStr.length > 0) {
      if (includeLinkSubclasses == null) {
        includeLinkSubclasses = new boolean[includeLinkSubclassesStr.length];
      }
      for (int i = 0; i < includeLinkSubclassesStr.length; i++) {
        includeLinkSubclasses[i] = includeLinkSubclassesStr[i].equals("true");
      }
    }
    // Parsed by the same rules as includeLinkSubclasses.
    String[] allowCreateStr = (String[]) remove("allowCreate");
    if (allowCreateStr != null && allowCreateStr.length > 0) {
      if (allowCreate == null) {
        allowCreate = new boolean[allowCreateStr.length];
      }
      for (int i = 0; i < allowCreateStr.length; i++) {
        allowCreate[i] = allowCreateStr[i].equals("true");
      }
    }
    // Parsed by the same rules as includeLinkSubclasses.
    String[] allowModifyStr = (String[]) remove("allowModify");
    if (allowModifyStr != null && allowModifyStr.length > 0) {
      if (allowModify == null) {
        allowModify = new boolean[allowModifyStr.length];
      }
      for (int i = 0; i < allowModifyStr.length; i++) {
        allowModify[i] = allowModifyStr[i].equals("true");
      }
    }
    // Parsed by the same rules as includeLinkSubclasses.
    String[] allowDeleteStr = (String[]) remove("allowDelete");
    if (allowDeleteStr != null && allowDeleteStr.length > 0) {
      if (allowDelete == null) {
        allowDelete = new boolean[allowDeleteStr.length];
      }
      for (int i = 0; i < allowDeleteStr.length; i++) {
        allowDelete[i] = allowDeleteStr[i].equals("true");
      }
    }

    // Support Custom Object by default.
    Object value = remove("customObjectTypeEnabled");
    customObjectTypeEnabled = value == null || convertToBoolean(value);

    // These flags default to false when absent. customObjectTypeEnabled, read just above, defaults
    // to true when absent.
    value = remove("webContentManagementEnabled");
    if (value == null)
      webContentManagementEnabled = false;
    else
      webContentManagementEnabled = convertToBoolean(value);
    
    value = remove("supportFilePlan");
    if (value == null)
      supportFilePlan = false;
    else
      supportFilePlan = convertToBoolean(value);
    
    value = remove("supportDeclareRecords");
    if (value == null)
      supportDeclareRecords = false;
    else
      supportDeclareRecords = convertToBoolean(value);

    // Must run after the name and view props are loaded, because the query arrays are built from
    // them.
    calculateQueryProps();
	
	// Role lists become sets, so duplicate roles collapse. A missing entry gives an empty set, so
	// the field is never null after loading.
	value=remove("objectStoreAccess");
	if(value != null)
	{
		 String[] roles = (String[]) value;
		 objectStoreAccess = new HashSet(Arrays.asList(roles));
	}
	else
	{
		objectStoreAccess = new HashSet();
	}
  
	value = remove("rmPropertyViewAccess");
	if(value != null)
	{
		String[] roles = (String[]) value;
		rmPropertyViewRoles = new HashSet(Arrays.asList(roles));
	}
	else 
	{
		rmPropertyViewRoles = new HashSet();
	}
	
  }

  
  /**
   * The query arrays are not written; initialize rebuilds them on load. Role sets are written as
   * arrays in set iteration order.
   */
  protected void saveToXML(Writer w)
  throws IOException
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
	writeSetting(w, "includeLinkSubclasses", includeLinkSubclasses);
	writeSetting(w, "allowCreate", allowCreate);
	writeSetting(w, "allowModify", allowModify);
	writeSetting(w, "allowDelete", allowDelete);
	writeSetting(w, "customObjectTypeEnabled", customObjectTypeEnabled);
	writeSetting(w, "webContentManagementEnabled", webContentManagementEnabled);
	// Write Roles that can see RM Properties
    String[] rmPropertyViewRolesArray = new String[rmPropertyViewRoles.size()]; 
    // The presized array is filled in place.
    rmPropertyViewRoles.toArray(rmPropertyViewRolesArray);
    writeSetting(w, "rmPropertyViewAccess", rmPropertyViewRolesArray);
	// Write Roles that can access Objectstore information
    String objectStoreAccess_array[] = new String[objectStoreAccess.size()];
	objectStoreAccess.toArray(objectStoreAccess_array);
	writeSetting(w, "objectStoreAccess", objectStoreAccess_array);
	
  }
	
}
