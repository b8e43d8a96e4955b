package com.fentanix.wcm.toolkit.client.util;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ObjectStoreFilteringUtil
{
    private String m_objectStoreFilterList = null;

    public ObjectStoreFilteringUtil(String objectStoreFilterList)
    {
        m_objectStoreFilterList = objectStoreFilterList;

    }

    /**
     * Sets the list of object stores to be shown in the list of object stores
     * Sets string member variable that contains the filter list
     * @param  objectStoreFilterList The filter list
     */
    public void setObjectStoreFilterList(String objectStoreFilterList)
    {
        m_objectStoreFilterList = objectStoreFilterList;
    }

    /**
     * Checks to see if there is a list of object store names that may be used to filter objectstores
     * @return true if one is present needing to be used - else false
     */
    public boolean isInit()
    {
    	// A null or empty list means no filtering is configured.
    	return (m_objectStoreFilterList != null) && (m_objectStoreFilterList.length() > 0);
    }

    /**
     * Sets the list of object stores that are shown in the list
     * @param libs A list of objectstores. Must be non-null
     * @return A non-null list of ObjectStores. It will be an empty list if there are no libs that match
     * the filter
     */
    public ObjectStores filterObjectStores(ObjectStores libs) throws WcmException
    {
        try
        {
            if (isInit())
            {
                Iterator it = null;
                ObjectStore lib = null;
                VerboseLibrary vLib = null;
                ObjectStores filteredLibs = null;

                //                  Assign memory for the accessible libraries list
                filteredLibs = ObjectFactory.getObjectStores();

                it = libs.iterator();
                while (it.hasNext())
                {
                    lib = (ObjectStore) it.next();
                    try
                    {
                        vLib = new VerboseLibrary(lib);

                        //                      if the library id is contained within the comma separated list then add to list
                        if (m_objectStoreFilterList
                            .indexOf(vLib.getId()) > -1)
                        {
                            ObjectStore accessibleLib = vLib.getLibrary();
                            filteredLibs.add(accessibleLib);
                        }
                    }
                    catch (Exception e)
                    {
                        // A store that fails here is reported and skipped, and the loop goes on
                        // with the next store.
                        System.out.println(
                            "Caught an error in ObjectStoreFilteringUtil.filterObjectStore(): "
                                + e.getMessage());
                        JOptionPane.showMessageDialog(null, e.getMessage());
                    }

                }
                return filteredLibs;
            }
            else
            {
                // Without a filter list the user is told none are available and the input is
                // returned unchanged.
                ShowNoObjectStoresErrorMsg();
                return libs;
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null libs, ends up as this WcmException carrying only the
            // message text.
            throw new WcmException(
                "toolkit.client.util.ObjectStoreFilteringUtil.errorInFilterObjectStores",
                "An error occurred filtering objectstores: {0}",
                e.getMessage());
        }
    }
    /**
     * Sets the list of object stores to be shown in the list of object stores
     * @param itemCache The list of object stores that may be filtered.
     * @return Null if the resulting list is empty or a non-null list of object stores
     */
    public WcmDlgItem[] filterObjectStores(WcmDlgItem[] itemCache) throws WcmException
    {

        try
        {
            WcmDlgItem[] itemArray = null;
            // A null input is returned as null, before any filter check.
            if (itemCache == null)
            {
                return itemCache;
            }

            Vector items = new Vector();

            if (isInit())
            {
                //                      for each item in the array
                for (int nIndex = 0; nIndex < itemCache.length; nIndex++)
                {
                    //                      if the item's objectstore id is contained within the list then add it
                    if (m_objectStoreFilterList
                        .indexOf(itemCache[nIndex].getObjectStore().getId())
                        > -1)
                    {
                        items.addElement(itemCache[nIndex]);
                    }
                }

                if (!items.isEmpty())
                {
                    // Every element must be a WcmDlgItemImpl or toArray throws
                    // ArrayStoreException; an empty result is returned as null.
                    itemArray = (WcmDlgItem[]) items.toArray(new WcmDlgItemImpl[0]);
                }
                return itemArray;
            }
            else
            {
                ShowNoObjectStoresErrorMsg();
                return itemCache;
            }
        }
        catch (Exception e)
        {
            throw new WcmException(
                "toolkit.client.util.ObjectStoreFilteringUtil.errorInFilterObjectStores",
                "An error occurred filtering objectstores: {0}",
                e.getMessage());
        }
    }

    private void ShowNoObjectStoresErrorMsg()
    {

        JOptionPane.showMessageDialog(null, WcmResource.s_noObjectStoresAvail);

    }

}
