package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * This method examines the subclass hierarchy of this ClassDescription to see
 * if said ClassDescription is a subclass of another ClassDescription, which is
 * determined by the argument.
 */
public class ZMI_IsSubclassOf extends MethodImplementation
{

    public ZMI_IsSubclassOf(Logger a_log)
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
     * The target must be of object type 25, and this is checked before the classid parameter is
     * read. A wrong target fails even when classid is valid.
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

        // Ensure that target object is a class description
        if (objRef.getObjectType() != BaseObject.TYPE_CLASSDESCRIPTION)
        {
            // If we could not get a class description, throw an exception
            throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials()
                    .getLocale(), "ClassDescription");
        }

        // Get the specified ClassDescription to check against
        Object objArg = mctx.rctx.getNamedParameter("classid");
        // This default never reaches the lookup, because a classid that is not a String throws
        // first.
        String sSuperClsName = "";

        // If arguments were in error, then throw an exception
        if (objArg instanceof String)
        {
            // The classid value is passed to the lookup unchanged.
            sSuperClsName = (String) objArg;
        }
        else
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objRef
                .getObjectStore(), BdConverter.PROPS_NONE);
        if (os == null)
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // Both descriptions are looked up in the target's own object store, so a class from
        // another store cannot match.
        ClassDescription thisCD = MC.getCachedCD(os, objRef.getIdLocally());
        // Only the symbolic name of the resolved superclass is passed to describedIsOfClass.
        // Whatever form classid has, the resolved name is what gets tested.
        ClassDescription superCD = MC.getCachedCD(os, sSuperClsName);

        // Perform operation
        Boolean bIsSubClass = thisCD.describedIsOfClass(superCD
                .get_SymbolicName());

        // Set response
        mctx.setResponse(bIsSubClass);
    }
}
