package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

/**
 * An abstraction for the Methods involved with looking at a target object of type X,
 * and returning an optional argument, or returning an object of type Y. In other words,
 * talking to the IDM Object to see what was going on.
 */
public class ZMI_GetFilename extends MethodImplementation
{
    /**
     * Constructor.
     * @param logger Assign the Logger for this instance of the API, to enable logging output.
     */
    public ZMI_GetFilename(Logger logger)
    {
        // Reads the RetrievalName of one ContentTransfer element on the target Annotation or
        // Document and returns it as a String.
        super(logger);
    }

    /**
     * Who did the conversion, if anyone?
     * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#conversionAuthor()
     * @return The conversion author, if this MI has been converted
     */
    protected String conversionAuthor()
    {
        return "";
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

    private static final PropertyFilter IPO_PF = new PropertyFilter();

    // Initialize the FPF
    static
    {
        // Property names are space-separated, so this filter covers Id plus the content list and
        // each element's ContentLocation and RetrievalName for the single fetch below.
        IPO_PF.addIncludeProperty(3, null, null, "Id", null);
        IPO_PF.addIncludeProperty(1, null, null, "ContentElements ContentLocation RetrievalName", null);
    }

    /**
     * Execute for this Method Implementation, which is where the work of this MethodImplementation happens.
     * @param mctx The Method Context that has all the data for the Method Implementation to do the work.
     */
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();

        // A target is required; without one there is no content list to read.
        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, null);

        IndependentlyPersistableObject oIPO = (IndependentlyPersistableObject)eo;

        /* Now get the ObjectStore daphne object */
        ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl)objRef.getObjectStore(), BdConverter.PROPS_NONE);
        // A missing object store is reported the same way as a missing target, as an invalid
        // parameter.
        if (os == null) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        /* Read the optional 1-based content element number: */
        Object objArg = mctx.rctx.getNamedParameter("contentElement");
        // Defaults to the first element when the parameter is absent or not an Integer; other
        // value types are ignored and leave the default.
        int iElemNo = 1;
        if (objArg instanceof Integer)
        {
            // The number is 1-based, so element 2 is list index 1 when read below.
            iElemNo = ((Integer) objArg).intValue();
        }

        /* Fetch the content elements of the target Annotation or Document */
        oIPO.fetchProperties(IPO_PF);

        ContentElementList oSet = null;

        // Any target that is not an Annotation is cast to Document, so other target types fail
        // here with a ClassCastException.
        if (oIPO instanceof Annotation)
        {
            Annotation oObj = (Annotation)oIPO;
            oSet = oObj.get_ContentElements();
        }
        else
        {
            Document oObj = (Document)oIPO;
            oSet = oObj.get_ContentElements();
        }

        String sName = "";

        /* Now get the ContentElement from the array: */
        int iSize = oSet.size();
        // A number past the end, such as 3 on a two-element list, is rejected with
        // invalidContElemNumber.
        if (iElemNo >= 1 && iElemNo <= iSize)
        {
            ContentElement oCE = (ContentElement)oSet.get(iElemNo - 1);
            // Now get the kind of ContentElement we have here:

            String sClassName = oCE.getClassName();
            // The element kind is found from its class name through InternalClassMap, not from its
            // Java type.
            int iObjectType = InternalClassMap.getObjectTypeForClassname(sClassName);
            /*
             * This method may be called for any kind of ContentElement
             * hierarchy. Only a ContentTransfer (object type 1038) is
             * supported; throw an exception for any other kind of ObjectType.
             */
            if (iObjectType == 1038)
            {
                ContentTransfer oCT = (ContentTransfer)oCE;
                // The response is the element's RetrievalName as stored, which can differ from any
                // name on the owning object.
                sName = oCT.get_RetrievalName();
                mctx.setResponse(sName);
                return;
            }
            else
            {
                // ContentReference and every other element kind are rejected, since only a
                // ContentTransfer carries a retrieval name.
                throw ExceptionUtil.notContTransfer(mctx.rctx.getSessionForCredentials().getLocale());
            }
        }
        else
        {
            throw ExceptionUtil.invalidContElemNumber(mctx.rctx.getSessionForCredentials().getLocale());
        }
    }
}
