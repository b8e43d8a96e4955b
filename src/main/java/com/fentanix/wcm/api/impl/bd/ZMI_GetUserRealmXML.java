package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.security.Realm;
import com.fentanix.wcm.api.impl.Logger;

/**
 * ZMI_GetUserRealmXML is a "back door" method that returns the current
 * Realm of the Domain as XML.
 */
public class ZMI_GetUserRealmXML extends MethodImplementation
{
    /**
     * Constructor
     * @param logger
     */
    public ZMI_GetUserRealmXML(Logger logger)      //constructor
    {
         super(logger);
    }
    
    //----  Query Methods   ----
    //===  Abstract implementations
	/** @see MethodImplementation#conversionAuthor() */
	protected String conversionAuthor()
	{
		return "am";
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

	/**
	 * These are the realm properties written to the XML; they must be covered by the filter set
	 * below.
	 */
	private static final String[] propList = { "Name" };
	   
    /**
     * c implement ZMI_GetUserRealmXML
     */
    protected void execute(MiContext mctx) 
    {   	
        Domain dapDomain = mctx.getDomain();
        XmlFilterMap filterMap = new XmlFilterMap();

        XmlHelper xml = new XmlHelper(mctx);
        
        long count = 0;
        
        // Name must be in the filter, or the realm fetched below would lack the property that
        // addRealm writes.
        filterMap.setFilterProperty("Name", 1);

        Realm realm = Factory.Realm.fetchCurrent(
                dapDomain.getConnection(),
                filterMap.getPropertyFilter());
        
        xml.addRealm(realm, propList);
        count++;
        
        xml.addLong("count", count);
        // Unlike ZMI_GetUserRealm, the response is an XML string rather than a Realm object.
        mctx.setResponse(xml.getXMLResponse().toString());   
    }      
}
