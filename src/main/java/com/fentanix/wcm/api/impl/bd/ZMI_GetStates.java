/*
 * Returns the names of the lifecycle states of a target document. execute turns the target into an
 * engine object and requires it to be a Document. It then refreshes the document with the static
 * filter so that the policy, its states and their names are loaded. Each state name is copied into
 * a String array, which becomes the response. The array stays null when the document has no
 * lifecycle policy or the policy has no state list.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.DocumentStateList;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * ZMI_GetStates is a "back door" method that returns the names of the
 * lifecycle states for the specified document
 */
public class ZMI_GetStates extends MethodImplementation
{
    /**
     * Constructor
     * @param logger
     */
    public ZMI_GetStates(Logger logger)      //constructor
    {
         super(logger);
    }
    
    //----  Query Methods   ----
    //===  Abstract implementations
    /** @see MethodImplementation#conversionAuthor() */
    protected String conversionAuthor()
    {
        return "jl";
    }
    
    /** @see MethodImplementation#tripsPerCall() */
    protected int tripsPerCall()
    {
        return 1;
    }

    /** @see MethodImplementation#tripsPerCallComment() */
    protected String tripsPerCallComment()
    {
        return "";
    }

    /** @see MethodImplementation#tripsPerResultItem() */
    protected int tripsPerResultItem()
    {
        return 0;
    }

    /** @see MethodImplementation#tripsPerResultItemComment() */
    protected String tripsPerResultItemComment()
    {
        return null;
    }

    /** @see MethodImplementation#prefersRemoteVenue() */
    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    /** @see MethodImplementation#stronglyPrefersRemoteVenue() */
    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }

    
    //--  Property Filter constants   
    private static final PropertyFilter DOC_PF = new PropertyFilter();
    /**
     * Built once when the class loads and shared by every call. execute reads nothing from the
     * document beyond these three properties, so any new property read there needs an entry here
     * first.
     */
    static 
    {
        DOC_PF.addIncludeProperty(1, null, null, "DocumentLifecyclePolicy", null);
        DOC_PF.addIncludeProperty(2, null, null, "DocumentStates", null);
        DOC_PF.addIncludeProperty(3, null, null, "Name", null);
    }
 
    
    /**
     * c implement ZMI_GetStates
     */
    protected void execute(MiContext mctx) 
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        // A missing target is reported as an invalid parameter in the caller's locale, before any
        // conversion is tried.
        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(
                mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        EngineObject eo = BdConverter.buzz2daphne(mctx,
            objRef, BdConverter.PROPS_NONE);
        
        // instanceof is also false for a null conversion result, so a failed conversion takes this
        // same error path.
        if ( ! (eo instanceof com.fentanix.api.core.Document) ) {
            throw ExceptionUtil.getServerObjectFailed(
                mctx.rctx.getSessionForCredentials().getLocale(),
                1 /* index */);
        }
        
        com.fentanix.api.core.Document doc = (com.fentanix.api.core.Document)eo;
        // Must come before the getters below, which read only what this filter loaded.
        doc.refresh(DOC_PF);
        
        // Stays null, and is sent as null, when the policy or its state list is absent. An empty
        // state list instead gives a zero-length array.
        String[] docStates = null;
        com.fentanix.api.events.DocumentLifecyclePolicy pol = 
            doc.get_DocumentLifecyclePolicy();
        if (pol != null) 
        {
            DocumentStateList states = pol.get_DocumentStates();
            if (states != null) 
            {
                // Sized from size() and filled in iterator order, so a policy with three states
                // yields a three-slot array in the list's order.
                docStates = new String[ states.size() ];
                int iInd = 0;
                Iterator it = states.iterator();
                while (it.hasNext())
                {
                    com.fentanix.api.events.DocumentState state = 
                        (com.fentanix.api.events.DocumentState)it.next();
                    docStates[iInd++] = state.get_Name();
                }
            }
        }
        
        // The response is either the name array or null; no exception is raised for a document
        // without a policy.
        mctx.setResponse(docStates);
    }
}
