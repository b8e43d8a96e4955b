package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.SubscriptionSet;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Get a set of workflow subscriptions that match the given IsolatedRegionNumber.
 */
public class ZMI_GetWorkflowSubscriptions extends MethodImplementation
{
    /**
     * Each instance carries the logger that is passed on to the base class.
     */
    public ZMI_GetWorkflowSubscriptions(Logger a_log)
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

    /** This method's property filter. */
    private static final PropertyFilter IO_PF;

    /**
     * The filter is built once per class and shared by every call. The refresh below loads only
     * what it lists: the subscription set, Id, and the singleton properties that the
     * isolated-region check reads.
     */
    static
    {
        // Create the property filter
        IO_PF = new PropertyFilter();

        // Add properties to property filter
        IO_PF.addIncludeProperty(1, null, null, "WorkflowSubscriptions", null);
        IO_PF.addIncludeProperty(3, null, null, "Id", null);
        IO_PF.addIncludeType(2, null, null, FilteredPropertyType.ANY_SINGLETON, null);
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

        // Extract named parameters from request context
        Object objArg = mctx.rctx.getNamedParameter("isolatedRegion");
        // This value is only used inside the Integer branch. Any other parameter type, including a
        // missing one, is rejected at the bottom.
        int iIsoRegion = 0;

        // Fetch the target's workflow subscriptions and keep the ones whose
        // isolated region matches the requested one
        if (objArg instanceof java.lang.Integer)
        {
            iIsoRegion = ((Integer) objArg).intValue();

            IndependentObject indObj = null;
            // A target of object type 25 is resolved through its object store and fetched as a
            // class definition under the target's own id. Every other target is converted
            // directly.
            if (objRef.getObjectType() == BaseObject.TYPE_CLASSDESCRIPTION)
            {
                // Get the ObjectStore
                BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
                ObjectStore dapOS = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS,
                        BdConverter.PROPS_NONE);

                Id classId = new Id(objRef.getIdLocally());
                indObj = Factory.ClassDefinition.getInstance(dapOS, classId);
            }
            else
            {
                indObj = (IndependentObject) BdConverter.buzz2daphne(mctx, objRef,
                        BdConverter.PROPS_NONE);
            }

            // The property reads below rely on what this shared filter fetched. Adding a new
            // property check means adding it to the filter too.
            indObj.refresh(ZMI_GetWorkflowSubscriptions.IO_PF);

            // Extract Daphne Subscription objects
            SubscriptionSet oSet = (SubscriptionSet) indObj.getProperties()
                    .getIndependentObjectSetValue("WorkflowSubscriptions");
            // The Vector stays empty, not null, when nothing matches, so the caller always gets a
            // Vector back.
            Vector vVersions = new Vector();
            com.fentanix.wcm.api.Subscription buzzSub = null;
            Subscription dapSub = null;

            Iterator it = oSet.iterator();
            while (it.hasNext())
            {
                dapSub = (Subscription) it.next();
                // A subscription without the property, or with a null value, is skipped. A missing
                // region never matches, not even region 0.
                if (dapSub.getProperties().isPropertyPresent("IsolatedRegionNumber"))
                {
                    // This is a workflow subscription. Sort by IsolatedRegionNumber
                    Integer iWFIsoReg = dapSub.getProperties().getInteger32Value(
                            "IsolatedRegionNumber");
                    if (iWFIsoReg != null && iWFIsoReg.intValue() == iIsoRegion)
                    {

                        BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapSub,
                                BdConverter.PROPS_CONVENIENT, null);

                        // A converted object that is not a Subscription is dropped silently and
                        // does not fail the call.
                        if (boi instanceof com.fentanix.wcm.api.Subscription)
                        {
                            buzzSub = (com.fentanix.wcm.api.Subscription) boi;
                            vVersions.add(buzzSub);
                        }
                    }
                }
            }

            // Set the response
            mctx.setResponse(vVersions);
        }
        else
        {
            // If arguments were in error, then throw an exception
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
    }

}
