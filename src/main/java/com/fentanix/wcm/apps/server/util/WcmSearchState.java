package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import org.w3c.dom.Document;

/**
 * Stores the shared state attributes for the search tool.
 */
public class WcmSearchState implements Cloneable{

    /**
     * Key under which the state is stored among the data provider's module properties, so each
     * module holds one shared instance.
     */
    private final static String stateKey = "_searchState";
        
    public String objectStoreName;
    public String searchID;
    public String searchVSID; 
    public String searchLabel;
    public Document request;
    public Document definition;
    public Document fullDefinition;
    public Document choiceList;
    public String results, propNames[], propLabels[], propAlignments[];
    /**
     * A copy of the results taken when the print view is opened, which the print view lists.
     */
    public Document printResults;
    public boolean updateResults;
    public boolean collapsed, showRanking, showSummary, showTime;
    public int majorVersion; 
    public int minorVersion;
    public int versionStatus;
    public String sortProperty;
    public boolean sortOrder;

    public boolean classUpdated;
    /**
     * The type of the objects searched for: 1 document, 2 folder, 15 custom object.
     */
    private int objectType;
    /**
     * Set when the user's search preferences changed, so the search page rebuilds its form from
     * them once and then clears the flag.
     */
    private boolean updatePrefs;

    /**
     * Clears all the state, including the objectStoreName
     */
    public void clear(){
        objectStoreName = null;
        clearSearchData();
    }

   /**
    * Clears all the data in the state, except for the objectStoreName and the
    * searchVSID.
    * @see #clear
    */
    public void clearSearchData(){
        searchID = null;
        searchLabel = null;
        definition = null;
        fullDefinition = null;
        choiceList = null;
        request = null;
        results = null;
        collapsed = false;
        showRanking = false;
        showSummary = false;
        showTime = false;
        propNames = null;
        propLabels = null;
        propAlignments = null;
        printResults = null;
        updateResults = false;
        classUpdated = false;
    }

    /**
     * Return a simple clone of this object.  Required for cloning the state.
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the instance of this class stored as a module property of the
     * given data provider, creating and storing a new one if none exists yet.
     * @param dp Module or data provider object instance that supports module properties
     */
    static public WcmSearchState getInstance(WcmSearchDataProvider dp) throws Exception{        
        // The first call creates and stores the state; later calls return that same object, so
        // changes made through it persist.
        WcmSearchState state = (WcmSearchState)dp.getModuleProperty(stateKey);
        if (state == null){
            state = new WcmSearchState();            
            dp.setModuleProperty(stateKey, state);
        }
           
        return state;
    }

    /**
     * Returns the instance shared by the search pages of the session, kept as a class property of
     * the navigation data provider and created there on first use.
     */
    static public WcmSearchState getGlobalInstance(WcmNavigationDataProvider dp) throws Exception{
        WcmSearchState state = (WcmSearchState)dp.getClassProperty(stateKey);
        if (state == null){
            state = new WcmSearchState();
            dp.setClassProperty(stateKey, state);
        }
        return state;
    }

    public boolean isUpdatePrefs() {
        return updatePrefs;
    }

    public void setUpdatePrefs(boolean updatePrefs) {
        this.updatePrefs = updatePrefs;
    }

    public String getObjectStoreName() {
        return objectStoreName;
    }

    public void setObjectStoreName(String objectStoreName) {
        this.objectStoreName = objectStoreName;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public String getSearchID() {
        return searchID;
    }

    public void setSearchID(String searchID) {
        this.searchID = searchID;
    }

    public void setSearchVSID(String searchVSID) {
        this.searchVSID = searchVSID;
    }

    public void setSearchLabel(String searchLabel) {
        this.searchLabel = searchLabel;
    }

    public Document getSearchRequest() {
        return request;
    }

    public Document getDefinition() {
        return definition;
    }

    public void setDefinition(Document definition) {
        this.definition = definition;
    }

    /**
     * Keeps the results as XML text, the form in which the search form and lists hold them; null
     * clears them.
     */
    public void setResults(Document results) throws Exception {
        this.results = (results == null) ? null : WcmXMLUtil.saveToString(results);
    }

    public String[] getPropertyNames() {
        return propNames;
    }

    public void setPropertyNames(String[] propNames) {
        this.propNames = propNames;
    }

    public String[] getPropertyLabels() {
        return propLabels;
    }

    public void setPropertyLabels(String[] propLabels) {
        this.propLabels = propLabels;
    }

    public String[] getColumnAlignments() {
        return propAlignments;
    }

    public void setShowRanking(boolean showRanking) {
        this.showRanking = showRanking;
    }

    public boolean getShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}
