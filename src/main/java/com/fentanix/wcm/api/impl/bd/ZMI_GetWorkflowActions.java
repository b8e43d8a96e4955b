/*
 * Lists the event actions of the object store that holds the target object and returns them as a
 * wcm EventActions collection. The store is converted from the target's object store and fetched
 * with a filter built from the optional proplist parameter. Each event action is then converted
 * back and added if it is a wcm EventAction.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EventActionSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.EventActions;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * Business Dictionary impl for MethodImplementation class ZMI_GetWorkflowActions.
 */
public class ZMI_GetWorkflowActions extends MethodImplementation
{
    public ZMI_GetWorkflowActions(Logger log)
    {
        super(log);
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

        // Get the proplist
        Object objArg = mctx.rctx.getNamedParameter("proplist");
        String[] propsList = null;
        // A proplist of any type other than String[] is ignored and treated like an empty list.
        if (objArg instanceof String[])
            propsList = (String[])objArg;
        
        ObjectStore daphneOS = null;
        BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
        daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        // Fails with the same invalid-parameter error as a missing target when the store cannot be
        // converted.
        if (daphneOS == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        
        PropertyFilter oPF = new PropertyFilter();
        
		// Fetch the event actions from the store
		oPF.addIncludeProperty(1, null, null, "EventActions", null);
		// and the Id
		oPF.addIncludeProperty(2, null, null, "Id", null);
		
		// Requested names are joined, each followed by a space, so proplist {"Name", "Creator"}
		// becomes "Name Creator " and is added alongside Id. An empty or absent list adds Name
		// instead.
		if ( propsList != null && propsList.length > 0 )
		{
			StringBuffer propsToGet = new StringBuffer();
			for (int i=0; i<propsList.length; i++)
			{
				propsToGet.append(propsList[i]+" ");
			}
			oPF.addIncludeProperty(2, null, null, propsToGet.toString(), null);
		}
		else
		{
			// if no properties specified, include Name
			oPF.addIncludeProperty(2, null, null, "Name", null);
		}
        
		// Fetch
		daphneOS.fetchProperties(oPF);
        
		// Get the event actions
		EventActionSet dapActions = daphneOS.get_EventActions();
		
        // Create the collection to hold the return value
        EventActions buzzActions = 
        	(EventActions) ObjectFactory.getCollection(EventActions.class);
        
        // Each event action from the fetched set is converted, and results that are null or not a
        // wcm EventAction are left out. The collection can therefore be shorter than the set, or
        // empty.
        Iterator it = dapActions.iterator();
        while (it.hasNext())
        {
        	// Convert all the event actions if there are any
        	EventAction dapAction = (EventAction)it.next();
        	BaseObjectImpl boiAction =
        		BdConverter.daphne2buzz(mctx, dapAction, BdConverter.PROPS_CONVENIENT, null);
        	if (boiAction instanceof com.fentanix.wcm.api.EventAction)
        	{
        		com.fentanix.wcm.api.EventAction buzzAction = (com.fentanix.wcm.api.EventAction)boiAction;
        		buzzActions.add(buzzAction);
        	}
        }
        
        mctx.setResponse(buzzActions);
    }
}
