package com.fentanix.wcm.api;

/**
 *
 * Class used to retrieve users and groups in a realm.
 */
public interface Realm extends ReadableMetadataObject
{
    /**
     * Each constant group here (search type, search attribute, sort) uses 0 for NONE, so an int
     * left at zero selects none.
     */
    public final static int PRINCIPAL_SEARCH_TYPE_NONE         = 0;

    /*
     * Performs a custom user/group filtering.
     */
    public final static int PRINCIPAL_SEARCH_TYPE_CUSTOM       = 1;

    /**
     * Perform a wildcarded search that matches a user/group which starts
     * with the specified prefix
     */
    public final static int PRINCIPAL_SEARCH_TYPE_PREFIX_MATCH = 2;

    /**
     * Perform a wildcarded search that matches the user/group which ends with
     * the specified suffix
     */
    public final static int PRINCIPAL_SEARCH_TYPE_SUFFIX_MATCH = 3;

    /**
     * Search for a user/group which contains the specified substring
     */
    public final static int PRINCIPAL_SEARCH_TYPE_CONTAINS     = 4;

     /**
     * Search for a user/group which matches the tested string exactly
     */    
    public final static int PRINCIPAL_SEARCH_TYPE_EXACT        = 5;

    public final static int PRINCIPAL_SEARCH_ATTR_NONE         = 0;

    /**
     * Perform the search on the ShortName attribute
     */    
    public final static int PRINCIPAL_SEARCH_ATTR_SHORT_NAME   = 1;

    /**
     * Perform the search on the DisplayName attribute
     */    
    public final static int PRINCIPAL_SEARCH_ATTR_DISPLAY_NAME = 2;
        
    /**
     * Constants for the sorting option
     */
    
    public final static int PRINCIPAL_SEARCH_SORT_NONE             = 0;
        
    public final static int PRINCIPAL_SEARCH_SORT_ASCENDING        = 1;

    public final static int PRINCIPAL_SEARCH_SORT_DESCENDING       = 2;
        

    /**
     * searchSpec, propSpec and sortProp are plain ints, so any value compiles. Only the constants
     * above have names.
     */
    public Users findUsers(String pattern, int searchSpec, int propSpec, int sortProp,
                           int maxResults);

    public Groups findGroups(String pattern, int searchSpec, int propSpec, int sortProp,
                             int maxResults);


    /**
     * The XML forms of findUsers and findGroups take the same five arguments but return a String.
     */
    public String findUsersXML(String pattern, int searchSpec, int propSpec, int sortProp,
                               int maxResults);

    public String findGroupsXML(String pattern, int searchSpec, int propSpec, int sortProp,
                                int maxResults);

}
