/*
 * Lists every realm reachable through the domain's connection as a collection of wcm Realm
 * objects. execute fetches all realms with a fixed two-property filter and converts each one
 * through BdConverter.daphne2buzz. It keeps only the results that are wcm Realm instances, then
 * sets the collection as the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Realm;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Realms;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

public class ZMI_GetRealms extends MethodImplementation
{
   /*******************************************************************************************/
    public ZMI_GetRealms(Logger logger)
    {
        super(logger);
    }
    /*******************************************************************************************/
    protected String conversionAuthor()
    {
        return "dev_a";
    }
    /*******************************************************************************************/
    protected int tripsPerCall()
    {
        return 1;
    }
    /*******************************************************************************************/
    protected String tripsPerCallComment()
    {
        return "";
    }
    /*******************************************************************************************/
    protected int tripsPerResultItem()
    {
        return 0;
    }
    /*******************************************************************************************/
    protected String tripsPerResultItemComment()
    {
        return null;
    }
    /*******************************************************************************************/
    protected boolean prefersRemoteVenue()
    {
        return false;
    }
    /*******************************************************************************************/
    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }
    /*******************************************************************************************/
    private static final PropertyFilter RLM_PF = new PropertyFilter();
    /**
     * The filter is built once when the class loads and is shared by every call, so it must not be
     * changed per request; it limits each fetched realm to Id and Name.
     */
    static
    {
        RLM_PF.addIncludeProperty(1, null, null, "Id Name", null);
    }
    /*******************************************************************************************/
    protected void execute(MiContext mctx)
    {
        Domain dapDomain = mctx.getDomain();

        Realms buzzRealms = (Realms) ObjectFactory.getCollection(Realms.class);

        // Get all Realms throughout the domain
        RealmSet dapRealms = Factory.Realm.fetchAll(dapDomain.getConnection(), RLM_PF);
        for (Iterator it = dapRealms.iterator(); it.hasNext(); )
        {
           Realm dapRealm = (Realm) it.next();
           BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapRealm, BdConverter.PROPS_CONVENIENT, null);
           // A conversion that yields anything other than a wcm Realm, including null, fails the
           // instanceof check and is dropped, so the returned collection may hold fewer items than
           // the realm set.
           if (boi instanceof com.fentanix.wcm.api.Realm)
           {
              com.fentanix.wcm.api.Realm buzzRealm = (com.fentanix.wcm.api.Realm) boi;
              buzzRealms.add(buzzRealm);
           }
        }
        mctx.setResponse(buzzRealms);
    }
}
