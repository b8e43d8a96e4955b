package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Check to see if the object is locked.
 */
public class ZMI_IsLocked extends MethodImplementation
{
    public ZMI_IsLocked(Logger a_log)
    {
        super(a_log);
    }

    protected String conversionAuthor()
    {
        return "jl";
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
     * Only Document, Folder and CustomObject are asked. Any other type answers false rather than
     * throwing, unlike the publication checks.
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

        // Convert Buzz object into a Daphne object
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

        // This default is the response for every unsupported type.
        Boolean isLocked = Boolean.FALSE;

        // Check isLocked based on class
        if (eo instanceof Document)
        {
            Document obj = (Document) eo;
            // Each type is cast separately to reach its own isLocked call.
            isLocked = obj.isLocked();
        }
        else if (eo instanceof Folder)
        {
            Folder obj = (Folder) eo;
            isLocked = obj.isLocked();
        }
        else if (eo instanceof CustomObject)
        {
            CustomObject obj = (CustomObject) eo;
            isLocked = obj.isLocked();
        }

        // Set response
        mctx.setResponse(isLocked);
    }
}
