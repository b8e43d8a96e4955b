/*
 * Returns the current security realm of the request's domain. execute fetches the realm through
 * the domain's connection, using a filter that asks only for its name. BdConverter then converts
 * the realm into the wcm API type, and the result is set as the response. If the conversion yields
 * anything other than a com.fentanix.wcm.api.Realm, including null, the response is null.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Realm;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

/**
 * ZMI_GetUserRealm is a "back door" method that returns the current Realm
 * of the Domain.
 */
public class ZMI_GetUserRealm extends MethodImplementation
{
    /**
     * Constructor
     * @param logger
     */
    public ZMI_GetUserRealm(Logger logger)      //constructor
    {
         super(logger);
    }
    
    //----  Query Methods   ----
    //===  Abstract implementations
	/** @see MethodImplementation#conversionAuthor() */
	protected String conversionAuthor()
	{
		return "jl";
	}
	
	/** @see MethodImplementation#tripsPerCall() */
	protected int tripsPerCall()
	{
		return 1;
	}

	/** @see MethodImplementation#tripsPerCallComment() */
	protected String tripsPerCallComment()
	{
		return "";
	}

	/** @see MethodImplementation#tripsPerResultItem() */
	protected int tripsPerResultItem()
	{
		return 0;
	}

	/** @see MethodImplementation#tripsPerResultItemComment() */
	protected String tripsPerResultItemComment()
	{
		return null;
	}

	/** @see MethodImplementation#prefersRemoteVenue() */
	protected boolean prefersRemoteVenue()
	{
		return false;
	}

	/** @see MethodImplementation#stronglyPrefersRemoteVenue() */
	protected boolean stronglyPrefersRemoteVenue()
	{
		return false;
	}

    
    //--  Property Filter constants   
    private static final PropertyFilter RLM_PF = new PropertyFilter();
    static 
    {
        // Static filter shared by every call; Name is the one realm property requested before
        // conversion.
        RLM_PF.addIncludeProperty(0, null, null, "Name", null);
    }
    
    /**
     * c implement ZMI_GetUserRealm
     */
    protected void execute(MiContext mctx) 
    {   	
        Domain dapDomain = mctx.getDomain();
        // Uses the domain's connection, so the realm returned is the current one for that
        // connection.
        Realm dapCurrentRealm = 
        	Factory.Realm.fetchCurrent(
                dapDomain.getConnection(),
                RLM_PF);
        
        // Converts with PROPS_CONVENIENT, unlike the PROPS_NONE the other methods here use when
        // converting into engine objects.
        BaseObjectImpl boi = BdConverter.daphne2buzz(mctx,
            dapCurrentRealm, BdConverter.PROPS_CONVENIENT, null);
        com.fentanix.wcm.api.Realm buzzRealm = null;
        // instanceof guards the cast: a null or differently typed result leaves buzzRealm null,
        // and null is sent.
        if (boi instanceof com.fentanix.wcm.api.Realm)
        {
            buzzRealm = (com.fentanix.wcm.api.Realm)boi;
        }
        
        mctx.setResponse(buzzRealm);       
    }      
}
