package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Subscribable;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Subscription;
import com.fentanix.wcm.api.Subscriptions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * ZMI_GetSubscriptions is a "back door" method that gets the Subscription 
 * objects for a particular item. The caller must supply the object and may
 * supply a property list that selects the properties to fetch. If any other
 * properties need to be retrieved, the caller can perform a refresh after
 * building this collection of subscriptions.
 */
public class ZMI_GetSubscriptions extends MethodImplementation
{
    /**
     * Constructor
     * @param logger
     */
    public ZMI_GetSubscriptions(Logger logger)      //constructor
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
    
    //----  Utility Methods
    private String buildWhereClause(IndependentObject indobj)
    {
    	String strWhereClause = null;
    	
    	String strObjId = indobj.getProperties().getIdValue("Id").toString();
    	strWhereClause = "SubscriptionTarget = Object(" + "'" + 
            strObjId + "')";
    	
    	if (indobj instanceof Document)
    	{
	    	// This reads VersionSeries from the refreshed properties, so the Document refresh must
	    	// include it (DOC_PF does).
	    	VersionSeries vs = (VersionSeries)
	            indobj.getProperties().getObjectValue("VersionSeries");
	    	String strVSId = vs.get_Id().toString();
	    	strWhereClause += (" or SubscriptionTarget = Object(" + "'" + 
	    			strVSId + "')");
    	}
    	
    	ClassDescription cd = indobj.get_ClassDescription();
    	while (cd != null)
    	{
    		// Classes that disallow instances add no condition, but the walk still continues to
    		// their superclass.
    		boolean bAllowsInstance = cd.get_AllowsInstances();
    		if (bAllowsInstance)
    		{
    		    String strCDId = cd.get_Id().toString();
			    strWhereClause += (" or SubscriptionTarget = Object(" + "'" + 
			    		strCDId + "')");
    		}
    		
    	    // The walk stops at the root, where the superclass is null, or at any failure to read
    	    // the superclass; either way the clause built so far is kept.
    	    try
    	    {
    	        cd = cd.get_SuperclassDescription();
    	    }
    	    catch (Exception e)
    	    {
    	    	cd = null;
    	    }
    	}
    	
    	return strWhereClause;
    }
    
    
    /**
     * Returns null when the subscription targets another class without including subclasses, or
     * when the conversion does not yield a Subscription.
     */
    private Subscription checkAndConvertSubscription(MiContext mctx,
        com.fentanix.api.events.Subscription dapSub, Id idObjClass)
    {
    	Subscription buzzSub = null;
    	boolean bOkToConvert = true;
    	
        Subscribable subTarget = dapSub.get_SubscriptionTarget();
        if (subTarget instanceof ClassDefinition ||
        	subTarget instanceof ClassDescription)
        {
            Id idTargetClass = 
                ((IndependentObject)subTarget).getProperties().getIdValue("Id");
            
            // If the subscription targets a class other than the object's own
            // class, it only applies if it includes subclasses.
            if (idObjClass.compareTo(idTargetClass) != 0)
            {
                // IncludeSubclassesRequested must be in the select list for this read; execute
                // always appends it.
                Boolean bIncSubs = 
                	dapSub.getProperties().getBooleanValue(
                	    "IncludeSubclassesRequested");
                bOkToConvert = bIncSubs.booleanValue();
            }
        }    	
        
        if (bOkToConvert == true)
        {
        	BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapSub,
        	    BdConverter.PROPS_CONVENIENT, null);
        	if (boi instanceof Subscription)
        	{
        	    buzzSub = (Subscription)boi;
        	}
        }
        
        return buzzSub;
    }
    
    
    //--  Property Filter constants   
    private static final PropertyFilter DOC_PF = new PropertyFilter();
    static 
    {
        // Depth 99 lets the superclass chain be followed from the fetched class description, so
        // buildWhereClause can read AllowsInstances and SuperclassDescription at every level.
        DOC_PF.addIncludeProperty(1, null, null, 
            "ClassDescription Id VersionSeries", null);
        DOC_PF.addIncludeProperty(99, null, null, 
            "AllowsInstances SuperclassDescription", null);
    }

    private static final PropertyFilter IO_PF = new PropertyFilter();
    static 
    {
        // This is the same as DOC_PF but without VersionSeries, because only documents add a
        // version series condition.
        IO_PF.addIncludeProperty(1, null, null, 
            "ClassDescription Id", null);
        IO_PF.addIncludeProperty(99, null, null, 
            "AllowsInstances SuperclassDescription", null);
    }

    private static final PropertyFilter SS_PF = new PropertyFilter();
    static 
    {
        // Each search result is fetched with Id and its dependent-level properties, one recursion
        // level deep.
        SS_PF.addIncludeProperty(1, null, null, "Id", null);
        SS_PF.setLevelDependents(true);
        SS_PF.setMaxRecursion(1);
    }
    
    /**
     * c implement ZMI_GetSubscriptions
     */
    @SuppressWarnings("unchecked")
    protected void execute(MiContext mctx) 
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(
                mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        // proplist is optional; a value that is not a String[] is ignored and the default select
        // list is used.
        Object objArg = mctx.rctx.getNamedParameter("proplist");
        String[] propsList = null;
        if (objArg instanceof String[])
        {
            propsList = (String[])objArg;
        }
        
        IndependentObject indobj = 
            (IndependentObject)BdConverter.buzz2daphne(mctx,
                objRef, BdConverter.PROPS_NONE);
        
        ObjectStore daphneOS = null;
        // The object store gives the search scope and is used to validate requested property
        // names.
        BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
        daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx,
            boiOS, BdConverter.PROPS_NONE);
        if (daphneOS == null) {
            throw ExceptionUtil.invalidParameter(
                mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        // For documents, we refresh to get the class description and
        // version series ids. For other types of objects, we just need the
        // class descriptions id.
        if (indobj instanceof Document)
        {
            indobj.refresh(DOC_PF);
        }
        else
        {
            indobj.refresh(IO_PF);
        }
        
        // This class id is what checkAndConvertSubscription compares against each subscription's
        // target class.
        Id idObjClass = indobj.get_ClassDescription().get_Id();
        
        Subscriptions buzzSubs = (Subscriptions)
            ObjectFactory.getCollection(Subscriptions.class);
        
        SearchSQL sql = null;
        sql = new SearchSQL();
    	// The search includes subclasses of Subscription, so subclass instances are returned too.
    	sql.setFromClauseInitialValue("Subscription", null, true);
		String strWhereClause = buildWhereClause(indobj);
		sql.setWhereClause(strWhereClause);
		
		StringBuffer sellist = new StringBuffer();
		// We get the properties from the propertiesList argument if
		// there is one.
		if (propsList != null && propsList.length > 0)
		{
			// Validate the requested properties before they go into
			// the select list.
			propsList = BdUtil.validateSelectableProps(
				propsList, "Subscription", daphneOS);
			
			// Each name is bracketed and comma-joined: {"Name", "IsEnabled"} gives "[Name],
			// [IsEnabled]".
			for (int i = 0; i < propsList.length; i++)
			{
				if (sellist.length() == 0)
				{
					sellist.append("[" + propsList[i] + "]");
				}
				else
				{
					sellist.append(", [" + propsList[i] + "]");
				}
			}
		}
		else
		{
			// Default set of properties when no list was supplied.
			sellist.append("[Id], [Name], [DisplayName], [IsEnabled], [FilterExpression], [IsSynchronous]");
		}
		
		// The target and subclass flag are always needed to decide
		// whether each subscription applies.
		if (sellist.length() == 0)
		{
			sellist.append("[SubscriptionTarget], [IncludeSubclassesRequested]");
		}
		else
		{
		    sellist.append(", [SubscriptionTarget], [IncludeSubclassesRequested]");
		}
		sql.setSelectList(sellist.toString());
		
		SearchScope ss = new SearchScope(daphneOS);
		// SearchUtils decides from the SQL text whether the fetch is continuable.
		Boolean continuable = 
		    SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
		
		IndependentObjectSet objs = 
		    ss.fetchObjects(sql, null, SS_PF, continuable);
		
        for (Iterator iter = objs.iterator(); iter.hasNext(); )
        {
			IndependentObject obj = (IndependentObject)iter.next();
			// Results that are not subscriptions are skipped; subscriptions that do not apply come
			// back null and are skipped below.
			if (obj instanceof com.fentanix.api.events.Subscription)
			{
			    com.fentanix.api.events.Subscription dapSub = 
			    	(com.fentanix.api.events.Subscription)obj;
			    Subscription buzzSub = checkAndConvertSubscription(mctx,
			        dapSub, idObjClass);
			    if (buzzSub != null)
			    {
			        buzzSubs.add(buzzSub);
			    }
			}
		}
        
        mctx.setResponse(buzzSubs);
    }
}
