package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.collection.AddOnSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.FeatureAddOn;
import com.fentanix.wcm.api.FeatureAddOns;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * A Method Implementation that gets the FeatureAddOns installed in the repository.
 */
public class ZMI_GetFeatureAddOns extends MethodImplementation
{
	/**
	 * Constructor.
	 * @param logger Assign the Logger for this instance of the API, to enable logging output.
	 */
	public ZMI_GetFeatureAddOns(Logger logger)
	{
		super(logger);
	}
	
	/** 
	 * Who did the conversion, if anyone?
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#conversionAuthor()
	 * @return The conversion author, if this MI has been converted
	 */
	protected String conversionAuthor()
	{
		return "jl";
	}

	/**
	 * How many round trip betweeen the client and server does this MI require?
	 * @return The known number of round trips that this implementation requires. Preferably 0 or 1.
	 */
	protected int tripsPerCall()
	{
		return 1;
	}

	/**
	 * Describe why trips per call returns the value.
	 * @return Description of why the trips per call.
	 */
	protected String tripsPerCallComment()
	{
		return "";
	}

	/**
	 * How many round trip betweeen the client and server does each item in a collection
	 * returned from this Method Implementation require?
	 * @return The number of round trips per item in a collection. 0 is preferable.
	 */
	protected int tripsPerResultItem()
	{
		return 0;
	}

	/** 
	 * Describe why tripsPerResultItem returns the value
	 * @return Description of items in a collection requires (how many trips), if any trips at all.
	 */
	protected String tripsPerResultItemComment()
	{
		return null;
	}

	/** 
	 * Is this Method Implementation Remote only?
	 * @return True if the collaborator method that is called must be implemented by a remote RemoteVenueServices instance. 
	 */
	protected boolean prefersRemoteVenue()
	{
		return false;
	}

	/** 
	 * Is this Remote only?
	 * @return True if the collaborator method that is called must be implemented by a remote RemoteVenueServices instance. 
	 */
	protected boolean stronglyPrefersRemoteVenue()
	{
		return false;
	}


	private static final PropertyFilter DOM_PF = new PropertyFilter();

	// Initialize the FPF
	static
	{
		// One fetch loads AddOns with each add-on's Id and DisplayName, so the loop needs no
		// further trips, as tripsPerResultItem 0 states.
		DOM_PF.addIncludeProperty(0, null, null, "AddOns", null);
		DOM_PF.addIncludeProperty(1, null, null, "Id DisplayName", null);
	}

	/**
	 * Execute for this Method Implementation, which is where the work of this MethodImplementation happens.
	 * @param mctx The Method Context that has all the data for the Method Implementation to do the work.
	 */
	protected void execute(MiContext mctx)
	{
		Domain dapDomain = mctx.getDomain();
		
		// Fetched on the context's domain; no target object is involved.
		dapDomain.fetchProperties(DOM_PF);
		
		AddOnSet dapAddOns = dapDomain.get_AddOns();
		
		FeatureAddOns buzzAddOns = (FeatureAddOns)ObjectFactory.getCollection(com.fentanix.wcm.api.FeatureAddOns.class);
		
		Iterator it = dapAddOns.iterator();
		while (it.hasNext()) {
			AddOn dapAddOn = (AddOn)it.next();
			// Each add-on is converted with PROPS_CONVENIENT.
			BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapAddOn, BdConverter.PROPS_CONVENIENT, null);
			// Results that are not a FeatureAddOn, null included, are skipped, so the collection
			// can be shorter than the add-on set.
			if (boi instanceof FeatureAddOn) {
				com.fentanix.wcm.api.FeatureAddOn buzzAddOn = (com.fentanix.wcm.api.FeatureAddOn)boi;
				buzzAddOns.add(buzzAddOn);
			}
		}
		
		// The response is always a FeatureAddOns collection, empty when nothing converts.
		mctx.setResponse(buzzAddOns);
	}
}
