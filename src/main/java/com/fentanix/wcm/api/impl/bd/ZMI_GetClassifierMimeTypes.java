/*
 * Returns, as a String array, the MIME type of each document classification action defined in the
 * target's object store. The store is converted to the other API, refreshed to load the actions
 * together with their MimeType, and the types are collected in the set's iteration order.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.DocumentClassificationActionSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.DocumentClassificationAction;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_GetClassifierMimeTypes extends MethodImplementation
{

    public ZMI_GetClassifierMimeTypes(Logger logger)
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

    /**
     * Loads the DocumentClassificationActions property and each action's MimeType at depth 1 in a
     * single refresh.
     */
    private static final PropertyFilter OS_PF = new PropertyFilter();
    static
    {
        OS_PF.addIncludeProperty(1, null, null, "DocumentClassificationActions MimeType", null);
    }

    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if( objRef == null )
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        ObjectStore daphneOS = null;
        BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
        daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        if( daphneOS == null )
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        // The refresh must come before the read below, so the actions property is populated.
        daphneOS.refresh(OS_PF);

        DocumentClassificationActionSet acts = daphneOS.get_DocumentClassificationActions();
        // A null action set is reported as a server object failure with code 1161, whereas an
        // empty set yields an empty array.
        if (acts == null) 
            throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(), 1161);
            
        Vector mimeTypes = new Vector();
        for (Iterator it=acts.iterator(); it.hasNext();) {
            DocumentClassificationAction act = (DocumentClassificationAction)it.next();

            // Duplicate and null MIME types are kept exactly as the actions return them.
            mimeTypes.add(act.get_MimeType());
        }

        // The array is presized, so toArray fills it and returns it typed as String[].
        String[] mt = new String[mimeTypes.size()];
        
        /** Return buzz object */
        mctx.setResponse(mimeTypes.toArray(mt));
    }
}
