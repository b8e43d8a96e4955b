package com.fentanix.wcm.api;

import java.util.Vector;

/**
 *  An object store
 */
public interface ObjectStore extends BaseObject, ReadableMetadataObject
{
    /**
    * Indicates that object store supports annotations
    */
    public static final int SUPPORTS_ANNOTATIONS = 1;
    /**
    * Indicates that object store supports logical document deletion
    */
    public static final int SUPPORTS_DOC_DELETE = 2;
    /**
    * Indicates that object store supports logical page deletion
    */
    public static final int SUPPORTS_DOC_PAGES = 3;
    /**
    * Indicates that object store supports document versions
    */
    public static final int SUPPORTS_DOC_VERSIONS = 4;
    /**
    * Indicates that object store supports remote print
    */
    public static final int SUPPORTS_REMOTE_PRINT = 5;
    /**
    * Indicates that object store supports acl modifications
    */
    public static final int SUPPORTS_ACL_MODIFICATIONS = 6;
    /**
    * Indicates that object store supports queues
    */
    public static final int SUPPORTS_QUEUES = 7;
    /**
    * Indicates that object store supports content search
    */
    public static final int SUPPORTS_CONTENT_SEARCH = 8;
    /**
    * Indicates that object store supports installing custom objects
    */
    public static final int SUPPORTS_CUSTOM_OBJECT = 9;
    /**
    * Indicates that object store supports installing stored searches
    */
    public static final int SUPPORTS_STORED_SEARCH = 10;

    /**
    * Identifier of the application defined templates
    */
    public static final String APPLICATION_DEFINED_TEMPLATES = "{B5C56D91-CD7D-493B-BE36-A21360F34D8C}";
    /**
    * Identifier of the version status lookup
    */
    public static final String VERSION_STATUS_LOOKUP = "{BFF36187-91DF-4F90-BAC5-CD5B3F3C6D8A}";

     /**
      *  Returns the work flow definitions defined in this object store
      *
      *@return    the work flow definitions
      */
    public WorkflowDefinitions getWorkflowDefinitions();

    /**
      *  Returns named work flow definitions defined in this object store
      *
      *@param names string array containing WF names
      *@return    the work flow definitions
      */
    public WorkflowDefinitions getWorkflowDefinitions(String[] names);

    /**
      *  Returns the event actions defined in this object store
      *
      *@return    the event actions
      */
    public EventActions getEventActions();

    /**
      *  Returns the event actions defined in this object store
      *
      *@param names names of the event actions
      *@return    named event actions
      */
    public EventActions getEventActions(String[] names);

    /**
      *  Returns the mime types used by the classifier API for this object store
      *
      *@return    the classifier mime type strings
      */
    public String[] getClassifierMimeTypes();

    /**
	  *  Returns all classes described by this metadata object
      *
      *@return the class descriptions of the specified class type
      */
    public ClassDescriptions getClassDescriptions();

    /**
	  *  Returns all classes described by this metadata object
      * @param exclusiveChoice how to  get the class. false get all directly
      *    derived subclasses</br> true get all subclasses.
      *@return the class descriptions of the specified class type
     */
    public ClassDescriptions getClassDescriptions(boolean exclusiveChoice);

   /**
	  *  Returns property descriptions based on an array of property descriptions
      *
	  *@param propertyIds Array of property Ids.
      *@return array property list.
      */
    public PropertyDescriptions getPropertyDescriptions(int[] propertyIds)  ;

    /**
	  *  Returns property descriptions based on an array of property descriptions
      *
	  *@param propertyIds Array of property Ids.
      * @param exclusiveChoice how to get the properties. true get only inherited properties.
      * false get all properties.
      *@return array property list.
      */
    public PropertyDescriptions getPropertyDescriptions(int[] propertyIds, boolean exclusiveChoice)  ;

    /**
      *  Returns class descriptions of the classes with the given ids
      *
      *@param ids class ids
      *@return the class descriptions specified.
      */
    public ClassDescriptions getClassDescriptions(int[] ids);

    /**
      *  Returns class descriptions of the classes with the given ids
      *
      *@param ids class ids
      *@param includeSubClasses whether to include subclasses
      *@return the class descriptions specified.
      */
    public ClassDescriptions getClassDescriptions(int[] ids, boolean includeSubClasses);

    /**
	  *  Returns property descriptions based on an array of property descriptions
      *
      *@param classDescription classDescriptions.
      *@return array property list.
      */
    public PropertyDescriptions getPropertyDescriptions(ClassDescriptions classDescription)  ;

    /**
	  *  Returns property descriptions based on an array of property descriptions
      *
      *@param classDescriptions classDescriptions.
      * @param exclusiveChoice how to get the properties. true get only inherited properties.
      * false get all properties.
      *@return array property list.
      */
    public PropertyDescriptions getPropertyDescriptions(ClassDescriptions classDescriptions, boolean exclusiveChoice)  ;

    /**
      *  Returns class descriptions determined by passed in parameters
      *
      *@param classDescriptions class descriptions
      *@return the class descriptions specified.
      */
    public ClassDescriptions getClassDescriptions(ClassDescriptions classDescriptions);

    /**
      *  Returns class descriptions determined by passed in parameters
      *
      *@param classDescription class descriptions
      *@param includeSubClasses whether to include subclasses
      *@return the class descriptions specified.
      */
    public ClassDescriptions getClassDescriptions(ClassDescriptions classDescription, boolean includeSubClasses);

    /**
      *  Returns class descriptions determined by passed in parameters
      *
      *@param classDescription class descriptions
      *@param includeSubClasses whether to include subclasses
      *@param names names to return
      *@return the class descriptions specified.
      */
    public ClassDescriptions getClassDescriptions(ClassDescriptions classDescription, boolean includeSubClasses, String[] names);

    /**
	  *  Returns the document list of documents checked out by current user
      *
      *@return the object of RetrievedObjects that checked out by current user
      */
    public Documents  getCheckoutList();

    /**
	  *  Returns the document list of documents checked out by current user
      *
      * @param propertyNames array of strings of property names to return
      *@return the object of RetrievedObjects that checked out by current user
      */
    public Documents  getCheckoutList(String[] propertyNames);

    /**
	  * Get a Java object from the input GUID or path which must be in full
      * path style starting from the root: "/abc/def/doc"
      * @param type type of the object
      * @param pathOrId full path or the GUID
      * @return the returned object pointed to by the path or GUID
      */
     public GettableObject getObject(int type, String pathOrId);

    /**
	  *  Returns the root folder of the object store
      *
      *@return the root folder object of this ObjectStore object
      */
    public Folder getRootFolder();

    /**
      *  Create a new persistent object and add it to the object store. This object is not
      *  saved to the disk. To save the object to the disk, use the save() method on the object.
      *
      *@param symbolicClassName Name of the class by its standard name
      *@param properties A new property list
      *@param permissions A new set of permissions you give to this object
      *@return    The new object which is not yet saved
      */
    public CreatableObject createObject(
        String symbolicClassName,
        Properties properties,
        Permissions permissions);

    /**
      *  Create a new persistent object and add it to the object store. This object is not
      *  saved to the disk. To save the object to the disk, use the save() method on the object.
      *
      *@param symbolicClassName Name of the class by its standard name
      *@param properties A new property list
      *@param permissions A new set of permissions you give to this object
      *@param intent The creation intent of this object
      *@return    The new object which is not yet saved
      */
    public CreatableObject createObject(
        String symbolicClassName,
        Properties properties,
        Permissions permissions,
        String intent);

    /**
      * Get a set of stored searches
      * @param objTypes the stored search types to return (StoredSearch.TYPE_SEARCH, TYPE_TEMPLATE)
      * @param names the property names to fetch for each stored search
      * @return    A set of stored searches
      */
    public StoredSearches getStoredSearches(int[] objTypes, String[] names);

    /**
      * Gets the choice list for the requested database property names.
      * @param propertyNames a set of property names to get lists for, or null to mean get all lists
      * @param maxRows Max allowed rows for each lookup list.
      * @return    A set of choice lists for the selected names.
      */
    public ChoiceLists getChoiceLists(Vector propertyNames, int maxRows);

    /**
      * Gets the choice list as XML for the requested database property names.
      * @param propertyNames a set of property names to get lists for, or null to mean get all lists
      * @param maxRows Max allowed rows for each lookup list.
      * @return    A set of choice lists for the selected names as XML.
      */
    public String getChoiceListsXML(Vector propertyNames, int maxRows);

   /**
	  *  Returns class descriptions as XML
      *
      *@param classDescriptions paramter input.
      *@return xml string class description.
      */
    public String getClassDescriptionsXML(ClassDescriptions classDescriptions)  ;

   /**
	  *  Returns class descriptions based on input parameters.
      *
	  *@param classDescriptions paramter input.
      * @param subClassFlag how to find the classes. For true the returned
      * classes will include subclass, otherwise it will only show the named class.
      *@return XML string class description list.
      */
    public String getClassDescriptionsXML(ClassDescriptions  classDescriptions, boolean subClassFlag)  ;

   /**
	  *  Returns class descriptions of the classes with the given ids as XML
      *
      *@param classID class ids
      *@return xml string class description.
      */
    public String getClassDescriptionsXML(int[] classID)  ;

   /**
	  *  Returns class descriptions based on input parameters.
      *
	  *@param classIds paramter input.
      * @param subClassFlag how to find the classes. For true the returned
      * classes will include subclass, otherwise it will only show the named class.
      *@return XML string class description list.
      */
    public String getClassDescriptionsXML(int[] classIds, boolean subClassFlag)  ;

   /**
	  *  Returns array of property descriptions based on an array of property descriptions
      *
	  *@param classDescriptions paramter input.
      *@return XML string formatted values.
      */
    public String getPropertyDescriptionsXML(ClassDescriptions classDescriptions) ;

   /**
	  *  Returns array of property descriptions based on an array of property descriptions
      *
	  *@param classDescriptions paramter input.
      * @param exclusiveChoice how to get the properties. true get only inherited properties.
      * false get all properties.
      *@return XML string formatted values.
      */
    public String getPropertyDescriptionsXML(ClassDescriptions classDescriptions, boolean exclusiveChoice) ;

   /**
	  *  Returns array of property descriptions based on an array of property Ids
      *
	  *@param propertyIds Array of property Ids.
      *@return XML string formatted values.
      */
    public String getPropertyDescriptionsXML(int[] propertyIds) ;

   /**
	  *  Returns array of property descriptions based on an array of property Ids
      *
	  *@param propertyIds Array of property Ids.
      * @param exclusiveChoice how to get the properties. true get only inherited properties.
      * false get all properties.
      *@return XML string formatted values.
      */
    public String getPropertyDescriptionsXML(int[] propertyIds, boolean exclusiveChoice) ;

   /**
	  *  Returns the document list of documents checked out by current user
      *
      * @param propertyNames array of strings of property names to return
      *@return the documents checked out by current user as XML
      */
    public String getCheckoutListXML(String[] propertyNames) ;

   /**
	  *  Returns the list of top folders as XML
      *
      * @param propertyNames array of strings of property names to return
      *@return the top folders as XML
      */
    public String getTopFoldersXML(String[] propertyNames) ;

    /**
      * Get a set of stored searches
      * @param objTypes the stored search types to return (StoredSearch.TYPE_SEARCH, TYPE_TEMPLATE)
      * @param names the property names to fetch for each stored search
      * @return    A set of stored searches in XML format
      */
    public String getStoredSearchesXML(int[] objTypes, String[] names);

    /**
      * Get a set of publish requests matching the provided list of events
      * @param filter filter object that defines the list of requests
      * @return    A set of publish requests
      */
    public PublishRequests getPublishRequests(PublishRequestFilter filter);

    /**
      * Get a set of publish requests matching the provided list of events, with specific limits
      * @param filter filter object that defines the list of requests
      * @param userID currently viewing user (access check)
      * @param maxRows maximum number of items to return
      * @return    A set of publish requests
      */
    public PublishRequests getPublishRequests(PublishRequestFilter filter,
        String userID, int maxRows);

   /**
	  *  Returns the style templates of this object store
      *
      *@return the style templates
      */
    public StyleTemplates getStyleTemplates();

   /**
	  *  Check if a feature is supported
      *
      * @param featureBitNumber Bit number of feature, or object ID of custom action
      *@return true if supported
      */
    public boolean supports(int featureBitNumber);

   /**
      *  Create a new persistent object and add it to the object store AND filed it in
      *  the specified folder. This object is not
      *  saved to the disk. To save the object to the disk, use the save() method on the object.
      *
      *@param symbolicClassName Name of the class by its standard name
      *@param properties A new property list
      *@param permissions A new set of permissions you give to this object
      *@param folder A folder in which to file the object
      *@return    The new object which is not yet saved
      */
    public ContainableObject createAndFileObject(
        String symbolicClassName,
        Properties properties,
        Permissions permissions,
        Folder folder);

   /**
	  *  Returns list of all security policies defined in this object store
      *
      *@return list of security policy objects
      */
    public SecurityPolicies getSecurityPolicies();

   /**
      *  Returns list of security policy objects defined in this object store, that apply
      *  to the specified class
      *
      *@param theClass Class object to filter by
      *@param exclusive Whether to be exclusive about comparing classes
      *@return list of security policies
      */
    public SecurityPolicies getSecurityPolicies(
        ClassDescription theClass,
        boolean exclusive);

   /**
	  *  Returns XML representation of all security policies defined in this object store
      *
      *@return XML-formatted list of security policy objects
      */
    public String getSecurityPoliciesXML();

   /**
      *  Returns XML representation of security policy objects defined in this object store, that apply
      *  to the specified class
      *
      *@param theClass Class object to filter by
      *@param exclusive Whether to be exclusive about comparing classes
      *@return XML-formatted list of security policies
      */
    public String getSecurityPoliciesXML(
        ClassDescription theClass,
        boolean exclusive);

   /**
      *  Given input names of a category of value lists, return a list of all associated lookup list names and values.
      *
      *
      *@param lookupCategoryName - a category of value list
      *@return 2-dimensional string array - list of of lookup list names and values
      */
     public String[][] getStringLookupLists(String lookupCategoryName);
     /**
      * Returns the export as a String. The two import methods below take their input as a String
      * named zapData, and all three methods take an int zapFlags.
      */
     public String exportObjects(String zapType, int zapFlags);
     /**
      * Unlike importObjects, this returns one BaseObject rather than a String. It also takes the
      * kind of object as the int baseObjectType, in addition to zapData and zapFlags.
      */
     public BaseObject importBaseObject(int baseObjectType, String zapData, int zapFlags);
     /**
      * Takes the same zapData and zapFlags as importBaseObject but needs no object type, and
      * answers with a String instead of a BaseObject.
      */
     public String importObjects(String zapData, int zapFlags);
     /**
      * The add-on is passed as a FeatureAddOn object rather than as text, and the result comes
      * back as a String.
      */
     public String installFeatureAddOn(FeatureAddOn addOn);
}
