package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Domain;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * A Method Implementation that returns the current Domain in a Domains collection.
 */
public class ZMI_GetDomains extends MethodImplementation
{
    /**
     * Constructor.
     * @param logger Assign the Logger for this instance of the API, to enable logging output.
     */
    public ZMI_GetDomains(Logger logger)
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
        DOM_PF.addIncludeProperty(1, null, null, "Id Name", null);
    }

    /**
     * Execute for this Method Implementation, which is where the work of this MethodImplementation happens.
     * @param mctx The Method Context that has all the data for the Method Implementation to do the work.
     */
    protected void execute(MiContext mctx)
    {
        // No target object is used; the result is always the domain held by the context.
        Domain dapDomain = mctx.getDomain();

        Properties dapProps = dapDomain.getProperties();
        // Refreshes only when Id or Name is not already loaded, which saves a round trip when both
        // are cached.
        if (!dapProps.isPropertyPresent("Id") || !dapProps.isPropertyPresent("Name")) {
            dapDomain.refresh(DOM_PF);
            dapProps = dapDomain.getProperties();
        }

        // Convert the Properties to Buzz level
        com.fentanix.wcm.api.Properties buzzProps = ObjectFactory.getProperties();
        // Every loaded property is converted, not only Id and Name.
        Iterator it = dapProps.iterator();
        while (it.hasNext()) {
            Property dapProp = (Property)it.next();
            com.fentanix.wcm.api.Property buzzProp = BdConverter.daphne2buzz(mctx, dapProp);
            buzzProps.add(buzzProp);
        }

        // The moniker prefers Name and falls back to the Id string; if neither is present it stays
        // null.
        String domMoniker = null;
        if (dapProps.isPropertyPresent("Name")) {
            domMoniker = dapDomain.get_Name();
        }
        else if (dapProps.isPropertyPresent("Id")) {
            domMoniker = dapDomain.get_Id().toString();
        }

        Domains buzzDomains = (Domains)ObjectFactory.getCollection(Domains.class);

        // The moniker becomes the identity of the buzz-level object.
        BaseObjectImpl buzzBOI = new BaseObjectImpl(domMoniker, "Domain", 2005, null, null, null);
        buzzBOI.replacePropsInCache(buzzProps); // takes an internal set of converted buzz props

        // Wrapped with the propagation session, not the credentials session used elsewhere only
        // for exception locales.
        com.fentanix.wcm.api.Domain buzzDomain = (com.fentanix.wcm.api.Domain)buzzBOI.asSpecificJavaType(mctx.rctx.getSessionForPropagation());

        // The collection always holds exactly one domain.
        buzzDomains.add(buzzDomain);

        mctx.setResponse(buzzDomains);
    }
}
