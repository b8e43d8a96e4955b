package com.fentanix.wcm.api;

/**
 * This is a class that contains the methods to run searches and to obtain
 * class, property and choice list information for search usage.
 */
public interface Search
{
    /**
     * Merge types are named by lowercase strings, not by int codes like the options elsewhere in
     * this interface. Compare them with equals. None, union and intersection are the only values
     * defined here.
     */
    public static final String MERGE_TYPE_NONE        = "none";
    public static final String MERGE_TYPE_UNION       = "union";
    public static final String MERGE_TYPE_INTERSECTION= "intersection";

    /**
     * Perform a search of the object stores using a query or view definition.
     * The parameter content is the definition of a query or view in XQ
     * XML form.
     *
     * @return The results will be the results of the search as a
     * resultsObjectStoresXML element per the XQ schema definition.
     */
    public String executeXML(String request);

    /**
     * This method supports access to the Class Descriptions for a Search
     * definition Xml passed in
     *
     * @param  objectStores Object Stores to query for classes.
     * @param  searchXML set of classes to search for
     */
    public ClassDescriptions getClassDescriptions(ObjectStores objectStores,
                                                  String searchXML);

    /**
     * This method supports access to the Class Descriptions useable for
     * a search definition. This method can also be used to retrieve metadata to
     * construct GUI search interface dialogs.
     *
     * @param  objectStores Object Stores to query for classes.
     * @param  queryXML set of classes to query for
     * @param  options Accumulated options for this search
     */
    public ClassDescriptions getClassDescriptions(ObjectStores objectStores,
                             String queryXML, int[] options);

    /**
     * This method supports access to the Property Descriptions for a Search
     * definition. This method can also be used to retrieve metadata to
     * construct GUI search interface dialogs.
     *
     * @param  objectStores Object Stores to query for property data.
     * @param  searchXML set of classes to search for
     * @param  options is a set of accumulated options
     */
    public SearchPropertyDescriptions getPropertyDescriptions(
                               ObjectStores objectStores,
                               String searchXML ,
                               int[] options);

    /**
     * This method supports access to the Property Descriptions for a Search
     * definition using an array of class information.
     *
     * @param   objectStores Object Stores to query for property data.
     * @param   searchXML set of classes to search for
     * @param   arClassNames array of classes to return properties
     */
    public SearchPropertyDescriptions getPropertyDescriptions(
                               ObjectStores objectStores,
                               String searchXML ,
                               SearchClassInfo[] arClassNames);

    /**
     * This method supports access to the Property Descriptions for a Search
     * definition using an array of property information.
     *
     * @param   objectStores Object Stores to query for property data.
     * @param   searchXML set of classes to search for
     * @param   arPropNames array of properties to return
     */
    public SearchPropertyDescriptions getPropertyDescriptions(
                               ObjectStores objectStores,
                               String searchXML ,
                               SearchPropInfo[] arPropNames);

    /**
     * This method supports access to the Property Descriptions for a Search
     * definition using an array of class information and a mode.
     *
     * @param   objectStores Object Stores to query for property data.
     * @param   searchXML set of classes to search for
     * @param   mode Get schema info (base) or property information (property)
     * @param   arIds is an array of IDs to get
     */
    public SearchPropertyDescriptions getPropertyDescriptions(
                               ObjectStores objectStores,
                               String searchXML ,
                               int mode,
                               SearchClassInfo[] arIds);

    /**
     * This method returns the choice lists of the given properties for a
     * search definition.
     *
     * @param   objectStore Object Stores to query for property data.
     * @param   xmlDoc Definition of token properties in XML
     * @param   arPropDefs the properties to get choice lists for
     */
    public ChoiceLists getChoiceLists(ObjectStores objectStore,
               String xmlDoc,
               SearchPropInfo[] arPropDefs);

    /**
     * Runs a query and returns the results for a single object type as XML.
     *
     * @param  query Query definition in XQ form as noted above in the
     *              executeXML method.
     * @param  position position of the object type in the results
     */
    public String singleObjectTypeExecuteXML(String query, int position);

    /**
     * Runs a query and returns the results for a single object type.
     *
     * @param  query Query definition in XQ form as noted above in the
     *              executeXML method.
     * @param  position position of the object type in the results
     */
    public BaseObjects singleObjectTypeExecute(String query, int position);

}
