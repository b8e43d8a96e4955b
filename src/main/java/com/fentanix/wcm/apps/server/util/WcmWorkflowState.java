/*
 * Keeps the workflow page's current selection (object type, object store, selected item, version
 * series and version numbers) and stores one instance under a static key on a data provider
 * module, created on the first lookup. Instances are kept either as a module property or as a
 * class property, and clearData puts every field back to its starting value. Because the key is
 * static, setKey changes it for every later lookup, so the next lookup after a change creates and
 * stores a new instance under the new key.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmDpModule;

public class WcmWorkflowState implements Cloneable{

    private static String KEY = "_workflowPageState";
    
    public int objType = 1;
    public String objectStoreName;
    public String selectedId;
	public String verSerId;
    public String selectedLabel;
    public String selectedStyle;
    public int majorVersionNumber;
    public int minorVersionNumber;
    
    /**
     * Clears all the data in the state
     */
    public void clearData() {
        // Resets to 1, the same value the field starts with, not to 0.
        objType = 1;
        objectStoreName = null;
        verSerId = null;
        selectedId = null;
        selectedLabel = null;
        selectedStyle = null;
        majorVersionNumber = 0;
        minorVersionNumber = 0;
    }
    
    
    static public WcmWorkflowState getInstance(WcmDpModule dp) throws Exception
    {
        
        WcmWorkflowState workflowState = (WcmWorkflowState)dp.getModuleProperty(KEY);
        if (workflowState == null){
            workflowState = new WcmWorkflowState();            
            dp.setModuleProperty(KEY, workflowState);
        }        
        return workflowState;
    }
    
    static public WcmWorkflowState getGlobalInstance(WcmDpModule dp) throws Exception
    {
        
        // Same create-on-first-use lookup as getInstance, but through the module's class
        // properties.
        WcmWorkflowState workflowState = (WcmWorkflowState)dp.getClassProperty(KEY);
        
        if (workflowState == null){
            workflowState = new WcmWorkflowState();            
            dp.setClassProperty(KEY, workflowState);
        }
        return workflowState;
    }



    /*
     * Return a simple clone of this object.  Required for cloning the state.
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow field copy; the fields are all ints and strings, so the copy shares no
        // changeable data.
        return super.clone();
    }    
    
    public static synchronized void setKey(String key){
        KEY = key;
    }
    
    public static synchronized String getKey(){
        return KEY; 
    }
}
