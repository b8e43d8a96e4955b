package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Checks whether the document's publication status marks it as a publication.
 */
public class ZMI_IsPublication extends MethodImplementation
{
    public ZMI_IsPublication(Logger a_log)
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
     * Answers true when the document's publication status value is 1 or 2. A target that is not a
     * Document is rejected.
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
            // The non-short-circuit | always reads the status twice. Value 1 gives true here but
            // false in ZMI_IsDependent.
            Boolean isPublication = Boolean.valueOf(
                    (dapSrcDoc.getPublicationStatus().getValue() == 1)
                            | (dapSrcDoc.getPublicationStatus().getValue() == 2));

            // Set response
            mctx.setResponse(isPublication);
        }
        else
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
    }
}
