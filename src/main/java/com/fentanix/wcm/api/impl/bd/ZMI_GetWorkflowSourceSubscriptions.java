/*
 * Returns the source subscriptions of the workflow definition named by the target object's id, as
 * a Vector of wcm Subscription objects. The target's object store is converted, and the definition
 * is fetched from it by id with the static WD_PF filter. Each subscription in its
 * WorkflowSourceSubscriptions set is converted and kept if it is a wcm Subscription.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.SubscriptionSet;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Business Dictionary impl for MethodImplementation class ZMI_GetWorkflowSourceSubscriptions.
 */
public class ZMI_GetWorkflowSourceSubscriptions extends MethodImplementation
{
    public ZMI_GetWorkflowSourceSubscriptions(Logger log)
    {
        super(log);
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
     * Shared by all calls; it requests WorkflowSourceSubscriptions, Id and any singleton-typed
     * property so they come back with the definition in the one fetchInstance call.
     */
    private static final PropertyFilter WD_PF;
    static {
    	WD_PF = new PropertyFilter();
    	WD_PF.addIncludeProperty(1, null, null, "WorkflowSourceSubscriptions", null);
    	WD_PF.addIncludeProperty(3, null, null, "Id", null);
    	WD_PF.addIncludeType(2, null, null, FilteredPropertyType.ANY_SINGLETON, null);
    }

    /*
     * Execute the method within the local venue.
     * 
     * @see com.fentanix.wcm.api.impl.MethodImplementation#execute(MiContext)
     */
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        ObjectStore daphneOS = null;
        BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
        daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        if (daphneOS == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        
        WorkflowDefinition dapWFD = null;
        
        String sId = objRef.getIdLocally();
        // The target's local id must be a valid Id; anything else ends the call with the
        // invalid-parameter error instead of a fetch.
        if (Id.isId(sId))
        {
        	// The definition is looked up by id in the store converted from the target's own
        	// object store.
        	dapWFD = Factory.WorkflowDefinition.fetchInstance(daphneOS, new Id(sId), WD_PF);
        	SubscriptionSet oSet = dapWFD.get_WorkflowSourceSubscriptions();
        	
        	Vector vRetObjs = new Vector();

        	Iterator it = oSet.iterator();
            while (it.hasNext())
            {
            	Subscription dapSub = (Subscription)it.next();
            	// Conversions that are null or not a wcm Subscription are dropped, so an empty or
            	// unconvertible set yields an empty Vector.
            	BaseObjectImpl boi =
            		BdConverter.daphne2buzz(mctx, dapSub, BdConverter.PROPS_CONVENIENT, null);
            	if (boi instanceof com.fentanix.wcm.api.Subscription)
            	{
            		com.fentanix.wcm.api.Subscription buzzSub = (com.fentanix.wcm.api.Subscription)boi;
            		vRetObjs.add(buzzSub);
            	}
            }         

            mctx.setResponse(vRetObjs);
        }
        else
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        
    }
}
