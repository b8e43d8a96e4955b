package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.security.Realm;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Custom business dictionary implementation for class ZMI_GetUsersXML.
 */
public class ZMI_GetUsersXML extends MethodImplementation
{
    /**
     * Default constructor for ZMI_GetUsersXML
     * @param log
     */
    public ZMI_GetUsersXML(Logger log)
    {
        super(log);
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.MethodImplementation#conversionAuthor()
     */
    protected String conversionAuthor()
    {
        return "aim";
    }

    /* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.MethodImplementation#tripsPerCall()
	 */
	protected int tripsPerCall() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.MethodImplementation#tripsPerCallComment()
	 */
	protected String tripsPerCallComment() {
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.MethodImplementation#tripsPerResultItem()
	 */
	protected int tripsPerResultItem() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.MethodImplementation#tripsPerResultItemComment()
	 */
	protected String tripsPerResultItemComment() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.MethodImplementation#prefersRemoteVenue()
	 */
	protected boolean prefersRemoteVenue() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.MethodImplementation#stronglyPrefersRemoteVenue()
	 */
	protected boolean stronglyPrefersRemoteVenue() {
		return false;
	}

    /*
     * Execute the method within the local venue.
     * 
     * @see com.fentanix.wcm.api.impl.MethodImplementation#execute(MiContext)
     */
    protected void execute(MiContext mctx)
    {
        // The named parameters below are cast directly. A value of another type throws
        // ClassCastException instead of being ignored, and an absent one leaves its argument null.
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		// Get the string search pattern
		String searchPattern = (String)mctx.rctx.getNamedParameter("searchPattern");
		
		// Get the enum "searchType" as an int
        Integer paramValue = (Integer)mctx.rctx.getNamedParameter("searchType");
        PrincipalSearchType searchType = null;
            
        // Only a supplied value is converted. An integer outside the enum's range is rethrown as a
        // localized invalid-parameter error with the original as cause.
        if (paramValue != null)
        {
            try 
            {
            	searchType = PrincipalSearchType.getInstanceFromInt(paramValue);
            }
            catch (Exception e) 
            {
            	RuntimeException re;
                re = ExceptionUtil.invalidSearchTypeParam(mctx.rctx.getSessionForCredentials().getLocale());
                ExceptionUtil.initCause(re, e);
                throw re;
            }
        }
        
		// Get the enum "searchedAttr" as an int
        paramValue = (Integer)mctx.rctx.getNamedParameter("searchedAttr");
        PrincipalSearchAttribute searchAttribute = null;
            
        if (paramValue != null)
        {
            try 
            {
            	searchAttribute = PrincipalSearchAttribute.getInstanceFromInt(paramValue);
            }
            catch (Exception e) 
            {
            	RuntimeException re;
                re = ExceptionUtil.invalidSearchAttributeParam(mctx.rctx.getSessionForCredentials().getLocale());
                ExceptionUtil.initCause(re, e);
                throw re;
            }
        }
    		
		// Get the enum "sortType" as an int
        paramValue = (Integer)mctx.rctx.getNamedParameter("sortType");
        PrincipalSearchSortType searchSortType = null;
            
        if (paramValue != null)
        {
            try 
            {
            	searchSortType = PrincipalSearchSortType.getInstanceFromInt(paramValue);
            }
            catch (Exception e) 
            {
            	RuntimeException re;
                re = ExceptionUtil.invalidSortTypeParam(mctx.rctx.getSessionForCredentials().getLocale());
                ExceptionUtil.initCause(re, e);
                throw re;
            }
        }
    		
		// Get the maxResults value
		Integer maxResults = (Integer)mctx.rctx.getNamedParameter("maxResults");
		// Zero also means maxResults does not count as a search criterion below.
		if (maxResults == null || maxResults.intValue() < 0)
			// Missing or negative values default to 0 - no cut off
			maxResults = new Integer(0);
    		
        // Only a Realm target produces output. Any other target gives a response with no realm
        // element and no count.
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        
        XmlHelper xml = new XmlHelper(mctx);
        Realm realm;
        
		if (eo instanceof Realm)
		{
			XmlFilterMap filterMap = new XmlFilterMap();
			realm = (Realm)eo;
			// Determine if Name prop needs to be fetched
			if (!eo.getProperties().isPropertyPresent("Name"))
			{
			    // Name is refreshed only when the converted realm lacks it, which saves a round
			    // trip when it is already loaded.
			    filterMap.setFilterProperty("Name", 1);
			    realm.refresh(filterMap.getPropertyFilter());
			}
			
			// If Name is still absent after the refresh, the realm is reported as not found.
			if (realm == null || !eo.getProperties().isPropertyPresent("Name"))
			    throw ExceptionUtil.realmNotFound(mctx.rctx.getSessionForCredentials().getLocale());
			
			// The map is reused for the search filter, so Name is not requested for the users.
			filterMap.clear();
			// fetch the required property
			filterMap.setFilterProperty("UserProps", 1);
			
			// execute realm search
			UserSet users = null;
			// A sort type on its own is not a criterion; the unfiltered search below still applies
			// it.
			if (((searchPattern != null) && (searchPattern.length() > 0)) || 
				(searchType != null) ||
				(searchAttribute != null) ||
				(maxResults.intValue() > 0))
			{
				// any one of the parameters is present, so perform a realm search
				users = realm.findUsers(searchPattern, searchType, searchAttribute,
					searchSortType, maxResults, filterMap.getPropertyFilter());
			}
			else
			{
				// no search parameters given, so search without any criteria
				users = realm.findUsers(null, null, null, searchSortType, new Integer(0),
					filterMap.getPropertyFilter());
			}
			
			xml.startCollection("realm");
			xml.addString("name", realm.get_Name());
			xml.addUsers(users, maxResults);
			xml.endCollection("realm");
			// count is always 1, since one realm element is written per response.
			xml.addLong("count", 1L);
		}

        mctx.setResponse(xml.getXMLResponse().toString());
    }
}
