package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

/**
 * Implementation of the method GetAccessMask: the access rights the current user has to the
 * target object, as the only element of the response vector.
 * <p>
 * public int GetAccessMask()
 */
public class ZMI_GetAccessMask extends MethodImplementation
{
    public ZMI_GetAccessMask(Logger logger)
    {
        super(logger);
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

    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        IndependentObject indObj = (IndependentObject) BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        // The server reports the allowed access with the object it returns.
        indObj.refresh(new String[] { "Id" });
        Vector response = new Vector();
        response.add(indObj.getAccessAllowed());
        mctx.setResponse(response);
    }
}
