package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Domain;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * An abstraction for the Methods involved with looking at a target object of type X,
 * and returning an optional argument, or returning an object of type Y. In other words,
 * talking to the IDM Object to see what was going on.
 */
public class ZMI_GetDomainsXML extends MethodImplementation
{
	/**
	 * Constructor.
	 * @param logger Assign the Logger for this instance of the API, to enable logging output.
	 */
	public ZMI_GetDomainsXML(Logger logger)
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
		return "aim";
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
	
	/**
	 * Execute for this Method Implementation, which is where the work of this MethodImplementation happens.
	 * @param mctx The Method Context that has all the data for the Method Implementation to do the work.
	 */
	protected void execute(MiContext mctx)
	{
		// A target is required even though the domain comes from the context, not from the target.
		BaseObjectImpl objRef = mctx.getTargetObject();
		
		if (objRef == null) {
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}

		// proplist names the extra properties to fetch and write.
		String[] propList = (String[])mctx.rctx.getNamedParameter("proplist");

		Domain domain = mctx.getDomain();
		
		XmlFilterMap filterMap = new XmlFilterMap();
		XmlHelper xml = new XmlHelper(mctx);
		
		if (domain != null) {
			// Id and Name are always added to the requested names, and one fetch loads them all.
			filterMap.setFilterProperty("Id", 1);
			filterMap.setFilterProperty("Name", 1);
			filterMap.setFilterProperty(propList, 1);
			
			domain.fetchProperties(filterMap.getPropertyFilter());

			// An empty list is passed on as null, not as an empty array.
			if (propList.length > 0) {
				xml.addDomain(domain, propList);
			} else {
				xml.addDomain(domain, null);
			}
		} else {
			// With no domain in the context, getServerObjectFailed is raised with object type
			// 2005.
			throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(), BaseObject.TYPE_DOMAIN);
		}
		
		// The count is always 1, since one domain is written.
		xml.addLong("count", 1);
		mctx.setResponse(xml.getXMLResponse().toString());
	}
}
