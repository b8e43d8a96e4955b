package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 
 * This class provides object store access functionality to Layouts and UI Classes for object
 * stores not DataProviders.
 * 
 * It can be used in either of two contexts:
 * 
 * 1) New instance using WcmController and WcmNavigationDataProvider.
 * In this case, member variables are used.
 * 
 * 2) Static method calls using WcmSitePrefs and WcmDataStore.
 */
public class ObjectStoreAccessUtil
{
	/** WcmController used to reach the data store and the site preferences*/
	WcmController controller;

	/** WcmNavigationDataProvider for accessing object store information*/
	WcmNavigationDataProvider dp;

	/**
	 * Instance based constructor.
	 * @param control WcmController associated with this instance
	 * @param dataProvider WcmNavigationDataProvider reflecting the current state of the application
	 */
	public ObjectStoreAccessUtil(WcmController control, WcmNavigationDataProvider dataProvider)
	{
		controller = control;
		dp = dataProvider;
	}

	/**
	 * Main method for determining if an object store is accessible by the user.
	 * Checks the object store preferences against the user's roles.
	 * Final value is cached in the data store.
	 * 
	 * @param objectStoreName - Object Store to check access against
	 * @return True = user is allowed access False = user is prevented access
	 * @throws Exception
	 */
	public boolean canAccessObjectStore(String objectStoreName) throws Exception
	{
		// Stores with no preference entry stay accessible, and that result is cached as well.
		boolean access = true;
		WcmDataStore ds = controller.getDataStore();
		// The cache key is "Access" plus the store name and is shared with the static overload, so
		// a result stored by either method is returned by both.
		String cache = (String) ds.getValue("Access" + objectStoreName);
		if (cache != null)
		{
			return cache.equalsIgnoreCase("true"); // retrieve result from cache
		}
		WcmSitePrefs sp = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
		WcmObjectStorePrefs ostp = sp.getObjectStorePrefs(objectStoreName);
		if (ostp != null)
		{
			Set osta = ostp.getObjectStoreAccess();
			// A null access set means no restriction. The static overload passes such a set to
			// AccessRoles instead.
			if (osta == null)
			{
				ds.setValue("Access" + objectStoreName, "true");
				return true; // no access restriction configured
			}

			// check the user's roles against the allowed roles
			WcmDataStore datastore = controller.getDataStore();
			AccessRoles aroles = AccessRoles.getInstance(datastore);
			if (aroles.checkRoleAccess(osta))
			{
				access = true;
			}
			else
			{
				access = false;
			}
		}

		ds.setValue("Access" + objectStoreName, access ? "true" : "false"); // cache the result

		return access;
	}

	/**
	 * Looks up the store through ObjectFactory with the session from the data store's server
	 * credentials on every call. Nothing is cached here.
	 */
	public String getID(String objectStoreName)
	{
		Session session = controller.getDataStore().getServerCredentials().getSession();
		ObjectStore oObjectStore = ObjectFactory.getObjectStore(objectStoreName, session);
		String id = oObjectStore.getId();
		return id;
	}

	/**
	 * Filters a list of object store names by the user's access.
	 * The result is cached in the data store and returned on later calls.
	 * @param objectStoreList A list of object stores to filter.
	 * @return returns a list matching the inputed list but without any object stores
	 * the user does not have access to.
	 * @throws Exception
	 */
	public List filterObjectStoreList(List objectStoreList) throws Exception
	{
		List resultList = new ArrayList();
		WcmDataStore ds = controller.getDataStore();
		// Once "ObjectStoreList" is cached, it is returned whatever list is passed in. The static
		// array overload reads and writes the same key.
		List cache = (List) ds.getValue("ObjectStoreList");
		if (cache != null)
		{
			return cache;
		}
		WcmSitePrefs sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
		// Input order is kept. An empty input caches and returns an empty list.
		for (int idx = 0; idx < objectStoreList.size(); idx++)
		{
			if (canAccessObjectStore((String) objectStoreList.get(idx), sitePrefs, ds))
			{
				resultList.add(objectStoreList.get(idx));
			}
		}
		ds.setValue("ObjectStoreList", resultList);
		return resultList;
	}
	
	public List filterObjectStoreIDList(List objectStoreList) throws Exception
	{
		List resultList = new ArrayList();
		WcmDataStore ds = controller.getDataStore();
		// This key is separate from "ObjectStoreList", so the name and ID lists are cached
		// independently. IDs keep the input order.
		List cache = (List) ds.getValue("ObjectStoreIDList");
		if (cache != null)
		{
			return cache;
		}
		WcmSitePrefs sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
		for (int idx = 0; idx < objectStoreList.size(); idx++)
		{
			if (canAccessObjectStore((String) objectStoreList.get(idx), sitePrefs, ds))
			{
				// One server lookup per accessible store.
				resultList.add(getID((String) objectStoreList.get(idx)));
			}
		}
		ds.setValue("ObjectStoreIDList", resultList);
		return resultList;
	}	

	/**
	 * Static method for determining if an object store is accessible by the user.
	 * Checks the object store preferences against the user's roles.
	 * Final value is cached in the data store.
	 * 
	 * @param objectStoreName - Object Store to check access against
	 * @param sitePrefs - Site Preferences
	 * @param ds - WcmDataStore for getting values from session
	 * @return True = user is allowed access False = user is prevented access
	 * @throws Exception
	 */
	public static boolean canAccessObjectStore(String objectStoreName, WcmSitePrefs sitePrefs, WcmDataStore ds) throws Exception
	{
		boolean access = true;
		String cache = (String) ds.getValue("Access" + objectStoreName);
		if (cache != null)
		{
			return cache.equalsIgnoreCase("true"); // retrieve result from cache
		}
		WcmObjectStorePrefs ostp = sitePrefs.getObjectStorePrefs(objectStoreName);
		if (ostp != null)
		{
			// May be null when no roles are configured. It is passed to checkRoleAccess unchanged.
			Set osta = ostp.getObjectStoreAccess();
			AccessRoles aroles = AccessRoles.getInstance(ds);
			if (aroles.checkRoleAccess(osta))
			{
				access = true;
			}
			else
			{
				access = false;
			}
		}

		ds.setValue("Access" + objectStoreName, access ? "true" : "false"); // cache the result

		return access;
	}

	/**
	 * Filters an array of object store names by the user's access.
	 * The result is cached in the data store and returned on later calls.
	 * @param objectStoreList An array of object stores to filter.
	 * @param sitePrefs WcmSitePrefs
	 * @param dataStore WcmDataStore
	 * @return returns a list matching the inputed list but without any object stores
	 * the user does not have access to.
	 * @throws Exception
	 */
	public static List filterObjectStoreList(String objectStoreList[], WcmSitePrefs sitePrefs, WcmDataStore dataStore) throws Exception
	{
		List resultList = new ArrayList();
		List cache = (List) dataStore.getValue("ObjectStoreList");
		if (cache != null)
		{
			return cache;
		}

		// An empty array caches and returns an empty list.
		for (int idx = 0; idx < objectStoreList.length; idx++)
		{

			if (canAccessObjectStore(objectStoreList[idx], sitePrefs, dataStore))
			{
				resultList.add(objectStoreList[idx]);
			}
		}
		dataStore.setValue("ObjectStoreList", resultList);
		return resultList;
	}

	/**
	 * Convenience method to to filter the results of 
	 * dp.getObjectStoreNames(false);
	 * then calling
	 * filterObjectStoreList(List)
	 * with result of getObjectStoreNames
	 * 
	 * @return List of string object store names
	 * @throws Exception
	 */
	public List getFilteredObjectStoreList() throws Exception
	{
		// Without a data provider this returns null and caches nothing.
		if (dp != null) {
			List list = dp.getObjectStoreNames(false);
			return filterObjectStoreList(list);
		}
		return null;
	}
	
	/**
	 * Convenience method to to filter the results of 
	 * dp.getObjectStoreNames(false);
	 * then calling
	 * filterObjectStoreIDList(List)
	 * with result of getObjectStoreNames
	 * 
	 * @return List of string object store IDs
	 * @throws Exception
	 */	
	public List getFilteredObjectStoreIDList() throws Exception
	{
		if (dp != null) {
			List list = dp.getObjectStoreNames(false);
			return filterObjectStoreIDList(list);
		}
		return null;
	}

	/**
	 * Convenience method to filter the results of
	 * dp.getObjectStoresDoc(false);
	 * which returns an Document DOM object. The returned DOM is filtered
	 * based on the user's permissions.
	 * 
	 * @return Document object with object store nodes for only the object stores
	 * that the user is allowed access.
	 * @throws Exception
	 */
	public Document getFilteredObjectStoreListDoc() throws Exception
	{
		WcmDataStore ds = controller.getDataStore();
		// Store nodes are removed from this document in place and the same document is returned.
		// Unlike the list forms, nothing is cached, and dp must be non-null.
		Document doc = dp.getObjectStoresDoc(false);
		WcmSitePrefs sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
		String OS_XPATH = "/response/objectset/objectstore";
		List objectStores = XMLNodeUtil.getSelectNodeList(doc, OS_XPATH);
		for (int i = 0; i < objectStores.size(); i++)
		{
			Node objectStore = (Node) objectStores.get(i);
			// The name child text is also the key of the per-store access cache.
			String name = XMLNodeUtil.getChildNodeText(objectStore, "name");
			if (!canAccessObjectStore(name, sitePrefs, ds))
			{
				// remove object store
				Node parent = objectStore.getParentNode();
				parent.removeChild(objectStore);
			}
		}
		return doc;
	}
}
