package com.fentanix.wcm.toolkit.server.util.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  All Controller preferences object. Contains all of the configuration
 *  information for a controller. This object is loaded from the
 *  preferences file.
 */
public class AllControllerPrefs extends WcmPrefsObject 
{
 	public static final String CONTROLLER_PREFS_KEY = "controllerConfigs";
 	
    protected Map	controllerPrefs	= new HashMap();

// Register the classes associated with each main element tag.
//
    public static void registerP8ControllerPrefsClasses() 
    {
    	registerKey("p8controller", AllControllerPrefs.class);
    	registerKey("controllerConfig", ControllerPrefs.class);
    	registerKey("homePage", HomePagePrefs.class);
    }

    public ControllerPrefs getControllerPrefs(String controllerName) 
    {
    	return (ControllerPrefs) getControllerPrefsMap().get(controllerName);
    }

    public Map getControllerPrefsMap() 
    {
    	return controllerPrefs;
    }
    
    
//PRIVATE OR FAMILY METHODS

    protected void initialize() 
    {
    	super.initialize();

    	// Every entry must be a ControllerPrefs. Entries are keyed by configuration name, so a
    	// later entry with the same name replaces an earlier one.
    	List prefsList = (List) get(CONTROLLER_PREFS_KEY);
    	if (prefsList != null) 
    	{
    		int len = prefsList.size();
    		// The map is cleared only when the key is present; with no list, the existing entries
    		// stay.
    		controllerPrefs.clear();
    		for (int i = 0; i < len; i++) {
    			ControllerPrefs prefs = (ControllerPrefs) prefsList.get(i);
    			String key = prefs.getConfigurationName();
    				controllerPrefs.put(key, prefs);
    			}
    		}
    	return;
    	}

    protected void persist() 
    {
    	super.persist();

    	// The stored list is rebuilt from the map, so its order follows the HashMap rather than
    	// the file.
    	List prefsList = new ArrayList(controllerPrefs.size());
    	prefsList.addAll(controllerPrefs.values());
    	put(CONTROLLER_PREFS_KEY, prefsList);
    	return;
    }


//STATIC (CONVENIENCE) METHODS

// Use this method when you have a file name and need to read in the contents
// of the P8 portion of the preferences file.
//
  public static AllControllerPrefs getP8Prefs(String fileName) throws Exception
  {
    StringBuffer  pathBuffer  = new StringBuffer();
    pathBuffer.append(WcmConfiguration.getBasePath());
    pathBuffer.append(File.separator);
    pathBuffer.append(fileName);
    // The stream is handed to loadPreferences and is not closed in this method.
    FileInputStream is  = new FileInputStream(pathBuffer.toString());
    AllControllerPrefs prefs  = (AllControllerPrefs) loadPreferences(is);

    return prefs;
  }

// This is another approach to reading in preferences from a file by passing
// in an InputStream directly rather than a file name or path.
//
  public static AllControllerPrefs getP8Prefs(InputStream is) throws Exception
  {
    AllControllerPrefs prefs  = (AllControllerPrefs) loadPreferences(is);

    return prefs;
  }
}
