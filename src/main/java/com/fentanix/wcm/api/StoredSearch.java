package com.fentanix.wcm.api;

/**
 * This is an interface class that represents a stored search.
 */
public interface StoredSearch extends Document
{
    /**
     * Stored search types: 1 is a search and 2 is a template, so 0 matches neither.
     */
    public final static int TYPE_SEARCH = 1;
    public final static int TYPE_TEMPLATE = 2;
    
    /**
     * Returns uiContent
     */
    public TransportInputStream getUIContent();


    /**
     * Runs a search. The parameter content is the definition of a query or
     * view in XQ XML form.
     *
     * @param  request XML containing a "query" element
     * @return  The results will be the results of the search as a
     *          resultsObjectStoresXML element per the XQ schema definition.
     */
    public String executeXML(String request);

    /**
     * Run the Query method.
     *
     * @return     the objects found by the search.
     */
    public BaseObjects execute(String request);
    /**
     * Get the content property descriptions for the Search.
     *
     * @param  propertyList properties to add to returned property descriptions.
     * @return               Retrieves content property information.
     */
    public SearchPropertyDescriptions getContentPropertyDescriptions(
           String[] propertyList);

    /**
     * Returns the selectable choice lists for the properties in a document
     *
     * @param  propertyList  symbolic property names to use for choice list
     *                      information
     * @return              Collection of selectable choice list elements relating propeties to xml containing their information
     */
    public ChoiceLists getChoiceLists(String[] propertyList);

    /**
     * @param propertyList  list of properties to include in the return xml
     * @return xml string containing information about the selectable choice list associated with properties
     */
    public String getChoiceListsXML(String[] propertyList);

    /**
     * Names each property together with its class. A bare null argument is ambiguous with the
     * String[] overload and needs a cast.
     */
    public ChoiceLists getChoiceLists(SearchPropInfo[] arPropInfo);

    /**
     * @param arPropInfo  list of properties to include in the return xml
     * @return xml string containing information about the selectable choice list associated with properties
     */
    public String getChoiceListsXML(SearchPropInfo[] arPropInfo);

    /*
     * Gets the property descriptions of the content of a search or template object.
     *
     * @return               Retrieves content property information.
     */
    public SearchPropertyDescriptions getContentPropertyDescriptions(SearchPropInfo[] arPropInfo);


}
