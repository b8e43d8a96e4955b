package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;

/**
 * Implementation of the buzz method FetchObject of the object store (ObjectStore.getObject with
 * type 0): the folder, or the object filed in a folder, at a full path such as "/abc/def/doc".
 */
public class ZMI_Library_FetchObject extends MethodImplementation
{
    public ZMI_Library_FetchObject(Logger logger)
    {
        super(logger);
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
     * A path that names nothing gives the server's not-found fault, which callers receive as
     * BadReferenceException.
     */
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        Object objPath = mctx.rctx.getNamedParameter("objectPath");
        if (objRef == null || !(objRef.getObjectStore() instanceof ObjectStoreImpl) || !(objPath instanceof String))
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        ObjectStore daphneOS = (ObjectStore) BdConverter.buzz2daphne(mctx, (ObjectStoreImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE);
        // Containable covers folders and the documents and custom objects filed in them.
        EngineObject eo = daphneOS.fetchObject("Containable", (String) objPath, null);
        mctx.setResponse(BdConverter.daphne2buzz(mctx, eo, BdConverter.PROPS_NONE, null));
    }
}
