/*
 * Exposes one controller's configuration, read by key from the stored preference values: page
 * names, flags, policy class names and event lists. initialize builds lookup maps from the loaded
 * values. It indexes home pages both by keyword and by URL and turns the two event-name arrays
 * into maps, so it must run before getHomePage, isValidHome or the event checks give answers.
 * persist writes the keyword-indexed home pages back as a list under homePages.
 */
package com.fentanix.wcm.toolkit.server.util.prefs;

import com.fentanix.wcm.toolkit.server.base.UserTokenPolicy;
import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicy;
import com.fentanix.wcm.toolkit.server.ui.WcmHeaderModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Preferences for a system controller.
 */
public class ControllerPrefs extends WcmPrefsObject 
{
    public static final String CONFIGURATION_NAME_KEY   = "configurationName";
    public static final String SIGNIN_POLICY_KEY        = "signInPolicy";
    public static final String USER_TOKEN_POLICY_KEY    = "userTokenPolicy";
    public static final String HEADER_MODULE_KEY        = "headerModule";
    public static final String STATIC_INITIALIZER_KEY   = "staticInitializer";
    public static final String PREFS_CONFIG_KEY         = "configuration";  // access via getString()
    public static final String BOOTSTRAP_PAGE_KEY       = "bootstrapPage";
    public static final String DEFAULT_PAGE_KEY         = "defaultPage";
    public static final String SIGNIN_PAGE_KEY          = "signInPage";
    public static final String ERROR_PAGE_KEY           = "errorPage";
    public static final String BOOTSTRAP_REQUIRED_KEY   = "bootstrapRequired";
    public static final String SIGNIN_REQUIRED_KEY      = "signInRequired";
    public static final String DEFAULT_HOME_KEYWORD_KEY = "defaultHomeKeyword";
    public static final String PRE_CONTROLLER_EVENTS_KEY= "preControllerEvents";
    public static final String CONTROLLER_EVENTS_KEY    = "controllerEvents";
    public static final String HOME_PAGES_KEY           = "homePages";
    public static final String DEFAULT_ROUTER_KEY       = "defaultRouter";
    public static final String INTERNAL_TOKENS_ENABLED	= "internalTokensEnabled";
    public static final String WINDOW_ID_COMPATIBILITY	= "windowIdCompatibility";
    public static final String IGNORE_FILTER_CREDENTIALS = "ignoreFilterCredentials";

    /**
     * The raw home page list as loaded; null when the stored values have none.
     */
    protected List                          homePagesList;
    /**
     * Maps each keyword to its HomePagePrefs; filled by initialize, and the source that persist
     * writes back.
     */
    protected Map                           homePages           = new HashMap();
    /**
     * Maps each URL to its HomePagePrefs, used by isValidHome.
     */
    protected Map                           homePagesByName     = new HashMap();
    /**
     * Event names are mapped to themselves so membership is a hash lookup; duplicate names
     * collapse to one entry.
     */
    protected Map                           controllerEvents    = new HashMap();
    protected Map                           preControllerEvents = new HashMap();


    /**
     * Identifies this object by its configuration name, the same value AllControllerPrefs uses as
     * its map key.
     */
    public String getKey() 
    {
        return getConfigurationName();
    }



// ACCESS METHODS

    public String getConfigurationName() 
    {
        return getString(CONFIGURATION_NAME_KEY);
    }

    public Class getSignInPolicyClass() throws ClassNotFoundException 
    {
        return getClass(getString(SIGNIN_POLICY_KEY), WcmSignInPolicy.class);
    }

    public Class getUserTokenPolicyClass() throws ClassNotFoundException
    {
        return getClass(getString(USER_TOKEN_POLICY_KEY), UserTokenPolicy.class);
    }

    public Class getHeaderModuleClass() throws ClassNotFoundException 
    {
        return getClass(getString(HEADER_MODULE_KEY), WcmHeaderModule.class);
    }

    public Class getConfigurationClass() throws ClassNotFoundException 
    {
        return getClass(getString(PREFS_CONFIG_KEY), WcmConfiguration.class);
    }

    public Class getStaticInitializerClass() throws ClassNotFoundException 
    {
        return getClass(getString(STATIC_INITIALIZER_KEY), null);
    }

    /**
     * A null name yields the default, so a missing signInPolicy gives WcmSignInPolicy and a
     * missing staticInitializer gives null; a name that cannot be loaded throws
     * ClassNotFoundException rather than falling back.
     */
    protected Class getClass(String className, Class defaultClass ) throws ClassNotFoundException
    {
        return (className != null ? Class.forName(className) : defaultClass);
    }

    public String getBootstrapPage() 
    {
        return getString(BOOTSTRAP_PAGE_KEY);
    }

    public String getDefaultPage() 
    {
        return getString(DEFAULT_PAGE_KEY);
    }

    public String getSignInPage() 
    {
        return getString(SIGNIN_PAGE_KEY);
    }

    public String getErrorPage() 
    {
        return getString(ERROR_PAGE_KEY);
    }

    public boolean getBootstrapRequired() 
    {
        return getBoolean(BOOTSTRAP_REQUIRED_KEY);
    }

    public boolean getSignInRequired() 
    {
        return getBoolean(SIGNIN_REQUIRED_KEY);
    }

    public String getDefaultHomeKeyword() 
    {
        return getString(DEFAULT_HOME_KEYWORD_KEY);
    }

    public String[] getPreControllerEvents() 
    {
        return getStringArray(PRE_CONTROLLER_EVENTS_KEY);
    }

    public String[] getControllerEvents() 
    {
        return getStringArray(CONTROLLER_EVENTS_KEY);
    }

    public String getDefaultRouter()
	{
	 	return getString(DEFAULT_ROUTER_KEY);
    }
    
  public boolean getInternalTokensEnabled() 
  {
    return getBoolean(INTERNAL_TOKENS_ENABLED);
  }
  
  /**
   * Defaults to false when unset; any text other than a case-insensitive "true" also gives false.
   */
  public boolean ignoreFilterCredentials()
  {
	  String s = getString(IGNORE_FILTER_CREDENTIALS);
	  if(s == null) return false;
	  return Boolean.valueOf(s).booleanValue();
  }
  
  public boolean getWindowIdCompatibility()
  {
	  String s = getString(WINDOW_ID_COMPATIBILITY);
	  // Unlike ignoreFilterCredentials, an unset value means true, while a set value still needs
	  // "true" to stay true, so "yes" gives false.
	  if(s == null) return true;
	  return Boolean.valueOf(s).booleanValue();
  }
    

    public boolean isPreControllerEvent(String event) 
    {
        return preControllerEvents.containsKey(event);
    }

    public boolean isControllerEvent(String event) 
    {
        return controllerEvents.containsKey(event);
    }

    /**
     * Looks the page up by URL, not keyword. An unknown URL is never valid; a known one is valid
     * for any non-guest, and for a guest only when its guestAllowed flag is set.
     */
    public boolean isValidHome(boolean isGuest, String pageName) throws Exception 
    {
        HomePagePrefs hp = (HomePagePrefs) homePagesByName.get(pageName);
    	boolean returnValue = false;
        
        if (hp != null) 
			returnValue = !isGuest || (isGuest && hp.getGuestAllowed());

        return returnValue;
    }

    public HomePagePrefs getHomePage(String keyword) 
    {
        return (HomePagePrefs) homePages.get(keyword);
    }

	public List getHomePageList()
	{
		// Returns an empty list before any home pages are loaded, otherwise a read-only view that
		// callers cannot modify.
		return homePagesList == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(homePagesList);
	}

    public Iterator getHomePageKeys() 
    {
        return homePages.keySet().iterator();
    }


// PRIVATE OR FAMILY METHODS

    protected void initialize() 
    {
        super.initialize();

        // The stored list is kept as is and indexed twice, so a keyword or URL shared by two
        // entries keeps only the later one in that map.
        homePagesList = (List) get(HOME_PAGES_KEY);
        if (homePagesList != null) 
        {
            int len = homePagesList.size();
            homePages.clear();
            for (int i = 0; i < len; i++) 
            {
                HomePagePrefs prefs = (HomePagePrefs) homePagesList.get(i);

                String key = prefs.getKey();
                homePages.put(key, prefs);

                key = prefs.getURL();
                homePagesByName.put(key, prefs);
            }
        }
        // The event arrays are copied into maps here so isPreControllerEvent and isControllerEvent
        // do not scan the arrays on each call.
        String[] events = getPreControllerEvents();
        for (int i=0; i < events.length; i++) preControllerEvents.put(events[i], events[i]);
        events = getControllerEvents();
        for (int i=0; i < events.length; i++) controllerEvents.put(events[i], events[i]);
        return;
    }

    protected void persist() 
    {
        super.persist();

        // Rebuilds the list from the keyword map, so list order follows the HashMap rather than
        // the loaded order, and entries dropped by duplicate keywords are not written.
        List prefsList = new ArrayList(homePages.size());
        prefsList.addAll(homePages.values());
        put(HOME_PAGES_KEY, prefsList);
        return;
    }
}
