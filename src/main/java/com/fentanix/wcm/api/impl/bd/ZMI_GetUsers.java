/*
 * Returns the users of a target realm or group as a wcm Users collection. getMethodArgs turns the
 * target object and the named request parameters into a MethodArgs holder. execute refreshes the
 * target with one of two static property filters and reads its UserSet. convertUsers then passes
 * each entry through makeBuzzUser into the result, which is set as the response. A parameter of
 * the wrong type is left null, while an integer that maps to no search enum ends the call with a
 * localized exception carrying the original as cause.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.User;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * Business Dictionary impl for MethodImplementation class ZMI_GetUsers.
 */
public class ZMI_GetUsers extends MethodImplementation
{
    public ZMI_GetUsers(Logger log)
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
    
    /**
     * Copies dUsers into bUsers, converting each entry, and drops entries that do not convert to a
     * wcm User rather than failing the call. A positive maxResults limits the copy to the first
     * page of the set, so with maxResults 25 only what that page holds is added. Null, 0 or a
     * negative value walks the whole set.
     */
    private void convertUsers(MiContext mctx, UserSet dUsers, Users bUsers, Integer maxResults)
    {
    	// Add the users to the buzz users; if maxResults > 0 then
    	// we only want the page 1 items
   	    if ((maxResults != null) && (maxResults.intValue() > 0))
   	    {
        	PageIterator pi = dUsers.pageIterator();
        	// If the set has no first page, nothing is added and bUsers stays as it was.
        	if (pi.nextPage())
        	{
               	Object[] currentPage = pi.getCurrentPage();
               	for (int i = 0; i < currentPage.length; i++)
               	{
               		User dUser = (User)currentPage[i];
                   	com.fentanix.wcm.api.User bUser = makeBuzzUser(mctx, dUser);
                   	if (bUser != null)
                   		bUsers.add(bUser);
               	}
        	}
   	    }
   	    // All items in the collection, no maxResults set
        else
        {
            Iterator it = dUsers.iterator();
            while (it.hasNext())
            {
            	User dUser = (User)it.next();
            	com.fentanix.wcm.api.User bUser = makeBuzzUser(mctx, dUser);
            	if (bUser != null)
            		bUsers.add(bUser);
            }
        }
    }
    
    /**
     * Convert the daphne user into a buzz user
     * @param mctx
     * @param dapUser
     * @return the buzz user, or null if the conversion gives no user
     */
    private com.fentanix.wcm.api.User makeBuzzUser(MiContext mctx, User dapUser)
    {
		// Converts with the convenient property set; any result that is null or not a wcm User
		// yields null, which both loops in convertUsers skip.
		BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapUser, BdConverter.PROPS_CONVENIENT, null);
		if ((boi != null) && (boi instanceof com.fentanix.wcm.api.User))
		{
			return (com.fentanix.wcm.api.User)boi;
		}
		return null;
    }
    
    /**
     * Holds the parsed run-time arguments. Every field starts null and stays null when its
     * parameter is absent or of another type, and execute passes those nulls on to the realm
     * search.
     */
    private class MethodArgs 
    {
    	// valid target object types are Realm and Group
    	EngineObject eo;

    	String strSearchPattern;
    	PrincipalSearchType searchType;
    	PrincipalSearchAttribute searchAttr;
    	PrincipalSearchSortType sortType;
    	Integer maxResults;

    	MethodArgs() 
    	{
    		eo = null;
    		strSearchPattern = null;
    		searchType = null;
    		searchAttr = null;
    		sortType = null;
    		maxResults = null;
    	}
    }

    // Common function to verify and extract the "run-time" arguments
    private MethodArgs getMethodArgs(MiContext mctx) 
    {
    	MethodArgs args = new MethodArgs();
        // The target decides the search source: a group target becomes a group instance built from
        // its local id on the domain connection, and any other target is converted directly.
        // execute acts only if the result is a Realm or a Group.
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        // 2001 is the group object type
        if (objRef.getObjectType() == BaseObject.TYPE_GROUP)
        {
        	// group-style principals
        	// make a daphne group w/ the same ID
        	// and then get the Users property from it
            args.eo = Factory.Group.getInstance(
            		mctx.getDomain().getConnection(),
            		objRef.getIdLocally());
    	}
        else
        {
        	// realm-style principals
            args.eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        }

        // Named parameters are read by type: a non-String searchPattern is ignored, and the
        // instanceof checks below likewise let a non-Integer value fall back to null.
        Object objArg = mctx.rctx.getNamedParameter("searchPattern");
        if (objArg instanceof String)
        	args.strSearchPattern = (String)objArg;

        objArg = mctx.rctx.getNamedParameter("searchType");
        if (objArg instanceof Integer) 
    	{
    		try 
    		{
    			// An integer outside the enum's known values throws here. The catch replaces it
    			// with the localized invalid-search-type exception and keeps the original as its
    			// cause; the attribute and sort parameters follow the same pattern.
    			args.searchType = PrincipalSearchType.getInstanceFromInt((Integer)objArg);
    		}
    		catch (Exception e)
    		{
    			RuntimeException re;
                re = ExceptionUtil.invalidSearchTypeParam(
                		mctx.rctx.getSessionForCredentials().getLocale());
                ExceptionUtil.initCause(re, e);
                throw re;
    		}
    	}

        objArg = mctx.rctx.getNamedParameter("searchedAttr");
    	if (objArg instanceof Integer) 
    	{
    		try 
    		{
    			args.searchAttr = PrincipalSearchAttribute.getInstanceFromInt((Integer)objArg);
    		}
    		catch (Exception e)
    		{
    			RuntimeException re;
                re = ExceptionUtil.invalidSearchAttributeParam(
                		mctx.rctx.getSessionForCredentials().getLocale());
                ExceptionUtil.initCause(re, e);
                throw re;
    		}
    	}

    	objArg = mctx.rctx.getNamedParameter("sortType");
    	if (objArg instanceof Integer) 
    	{
    		try 
    		{
    			args.sortType = PrincipalSearchSortType.getInstanceFromInt((Integer)objArg);
    		}
    		catch (Exception e)
    		{
    			RuntimeException re;
                re = ExceptionUtil.invalidSortTypeParam(
                		mctx.rctx.getSessionForCredentials().getLocale());
                ExceptionUtil.initCause(re, e);
                throw re;
    		}
    	}

        // maxResults gets no range check here; zero or negative values reach findUsers unchanged
        // and make convertUsers take every entry.
        objArg = mctx.rctx.getNamedParameter("maxResults");
        if (objArg instanceof Integer)
        	args.maxResults = (Integer)objArg;
        
        return args;
    }
    
    // daphne property filter used when getting the users
    private static final PropertyFilter RLM_PF;
    static {
        // Requests Id and Name; the same filter is used to refresh the realm and is passed to
        // findUsers for the users it returns.
        RLM_PF = new PropertyFilter();
        RLM_PF.addIncludeProperty(1, null, null, "Id Name", null);
    }

    // daphne property filter used when getting the users
    private static final PropertyFilter GRP_PF;
    static {
        GRP_PF = new PropertyFilter();
        // Requests the group's Users property along with Id and Name when the group is refreshed
        // with this filter.
        GRP_PF.addIncludeProperty(1, null, null, "Users Id Name", null);
    }

    /*
     * Execute the method within the local venue.
     * 
     * @see com.fentanix.wcm.api.impl.MethodImplementation#execute(MiContext)
     */
    protected void execute(MiContext mctx)
    {
    	// verify and extract the runtime parameters
        MethodArgs args = getMethodArgs(mctx);

        // Create the collection to hold the return value
        Users buzzUsers = 
        	(Users) ObjectFactory.getCollection(Users.class);

        // Process the various methods
        if (args.eo instanceof Realm)
        {
            // A target that is neither Realm nor Group skips both branches, so the response is an
            // empty Users collection.
            Realm realm = (Realm)args.eo;
            realm.refresh(RLM_PF);
            UserSet daphneUsers =
            	realm.findUsers(
            			args.strSearchPattern, 
            			args.searchType, 
            			args.searchAttr, 
            			args.sortType, 
            			args.maxResults, 
            			RLM_PF);
            // maxResults is applied twice: once as the search limit and again in convertUsers,
            // where a positive value keeps only the first page.
            convertUsers(mctx, daphneUsers, buzzUsers, args.maxResults);
        }
        else if (args.eo instanceof Group)
        {
            Group group = (Group)args.eo;
            group.refresh(GRP_PF);
            UserSet daphneUsers = group.get_Users();
            // A group's members are not limited or filtered by any search parameter; passing null
            // makes convertUsers iterate every member.
            convertUsers(mctx, daphneUsers, buzzUsers, null);
        }

        mctx.setResponse(buzzUsers);
    }
}
