package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Checks the publication status of a document for dependency.
 */
public class ZMI_IsDependent extends MethodImplementation
{
    public ZMI_IsDependent(Logger a_log)
    {
        super(a_log);
    }

    protected String conversionAuthor()
    {
        return "";
    }

    protected int tripsPerCall()
    {
        return 1;
    }

    protected String tripsPerCallComment()
    {
        return "";
    }

    protected int tripsPerResultItem()
    {
        return 0;
    }

    protected String tripsPerResultItemComment()
    {
        return null;
    }

    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }

    /**
     * Answers true only when the document's publication status value is 2. Any target that is not
     * a Document is rejected with invalidParameter.
     */
    protected void execute(MiContext mctx)
    {
        // Get the object (Buzz representation) that this method
        // was invoked on
        BaseObjectImpl objRef = mctx.getTargetObject();

        // If we couldn't get an object to work with, throw an exception
        if (objRef == null)
        {
            // The user didn't specify a target object (throw exception)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // Convert the target object to a Daphne object
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

        // A reference to the source object
        Document dapSrcDoc = null;

        // Handle the target objects differently depending on their type
        if (eo instanceof Document)
        {
            dapSrcDoc = (Document) eo;
            // Only status value 2 counts here. ZMI_IsPublication accepts both 1 and 2, so the two
            // methods differ for value 1.
            Boolean isPublication = Boolean.valueOf(dapSrcDoc.getPublicationStatus().getValue()
                    == 2);

            // Set response
            mctx.setResponse(isPublication);
        }
        else
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
    }
}
