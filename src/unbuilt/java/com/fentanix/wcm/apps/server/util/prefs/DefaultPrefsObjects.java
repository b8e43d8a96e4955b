package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * Objects used by Prefs cloning when a new site is creating and needs a 
 * reasonable initial copy of common objects.
 */

public class DefaultPrefsObjects extends WcmPrefsObject
{	
  /**
   * The default ObjectStore for this site
   */
  private WcmObjectStorePrefs defaultObjectStorePrefs;
  
	/** Get Default ObjectStorePrefs for this site
	 *
	 *  @return The ObjectStorePrefs instance
	 */
	public WcmObjectStorePrefs getDefaultObjectStorePrefs()
	{
		return defaultObjectStorePrefs;
	}

	
	/**
	 * WcmBasePrefs registers "defaultObjectStore" to be parsed as WcmObjectStorePrefs, which the
	 * cast relies on. The field is null if the entry is absent.
	 */
	protected void initialize()
	{
		defaultObjectStorePrefs = 
				(WcmObjectStorePrefs) get("defaultObjectStore");
	}
	
}
