package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;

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
    public String results, propNames[], propAlignments[];
    public boolean updateResults;
    public boolean collapsed, showRanking, showSummary, showTime;
    public int majorVersion; 
    public int minorVersion;
    public int versionStatus;
    public String sortProperty;
    public boolean sortOrder;

    public boolean classUpdated;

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
        showTime = false;
        propNames = null;
        propAlignments = null;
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
}
