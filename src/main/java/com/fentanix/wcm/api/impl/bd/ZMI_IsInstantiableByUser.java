package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Check to see if the ClassDescription is instantiable by the current user.
 */
public class ZMI_IsInstantiableByUser extends MethodImplementation
{
    public ZMI_IsInstantiableByUser(Logger a_log)
    {
        super(a_log);
    }

    protected String conversionAuthor()
    {
        return "rs";
    }

    protected int tripsPerCall()
    {
        return 2;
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

    /** This method's property filter. */
    private static final PropertyFilter CD_PF;

    /**
     * The filter asks only for Id. The fetch is used to read the allowed access, not property
     * values.
     */
    static
    {
        CD_PF = new PropertyFilter();
        CD_PF.addIncludeProperty(1, null, null, "Id", null);
    }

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

        // Set up the object store
        BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
        ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS,
                BdConverter.PROPS_NONE);
        if (os == null)
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        boolean isInstantiable = false;

        // Only targets of object type 25 are checked. Any other type fails with a ClassDescription
        // lookup error and gets no false answer.
        if (objRef.getObjectType() == BaseObject.TYPE_CLASSDESCRIPTION)
        {
            // Get the cached class description for this class
            ClassDescription classDesc = MC.getCachedCD(os, objRef.getIdLocally());

            Id idClsDescId = classDesc.get_Id();
            // When AllowsInstances is false, no fetch is made and the answer stays false.
            Boolean bAllowsInst = classDesc.get_AllowsInstances();

            // Check the current user's access rights on the class definition
            if (bAllowsInst)
            {
                // Any exception from the fetch or the access read is swallowed, and the answer
                // stays false instead of propagating.
                try
                {
                    // The definition is fetched under the id of the described class.
                    ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(os,
                            idClsDescId, CD_PF);
                    int access = classDef.getAccessAllowed();
                    // Every bit of 0x100 must be set in the allowed access for the answer to be
                    // true.
                    if ((access & 0x100) == 0x100)
                        isInstantiable = true;
                }
                catch (Exception ex)
                { /* not instantiable for this user */
                }
            }
            // Set response
            mctx.setResponse(new Boolean(isInstantiable));
        }
        else
        {
            // If we could not get a class description, throw an exception
            throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials()
                    .getLocale(), "ClassDescription");
        }
    }

}
