/*
 * Finds the publish requests in the target object's object store and returns them, oldest first,
 * as a PublishRequests collection. execute checks the target and reads the "filter", "providerId"
 * and "maxResults" parameters. buildQuery turns the filter and provider into SQL. Each result row
 * gives only an Id: that request is fetched again with PR_PF, converted by
 * checkAndConvertPublishRequest, and added only when the conversion yields a PublishRequest.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.JoinComparison;
import com.fentanix.api.constants.JoinOperator;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.PublishRequestFilter;
import com.fentanix.wcm.api.PublishRequests;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

public class ZMI_GetPublishRequests extends MethodImplementation
{
	public ZMI_GetPublishRequests(final Logger logger)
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
	 * Joins each request to its PublishStyleTemplate so that the provider ID, which lives on the
	 * template, can be filtered on.
	 */
	private SearchSQL buildQuery(int intFilter, String providerId)
	{
		SearchSQL sql=null;
		// Create a SearchSQL object.
		sql = new SearchSQL();		
		// Construct a select list.
		String selectList = "pr.Id, pr.DateCreated";
		// Set the SearchSQL object select list property.
		sql.setSelectList(selectList);
		// Set the SearchSQL object's from clause with a join and return subclasses.
		sql.setFromClauseInitialValue("PublishRequest", "pr", true);
		sql.setFromClauseAdditionalJoin(JoinOperator.INNER, "PublishStyleTemplate",
								    "st", "pr.PublishStyleTemplate",
								    JoinComparison.EQUAL, "st.This", true);
		// Create a where clause.
		String strWhereClause = null;

		// Single quotes are doubled so the value stays one SQL literal, e.g. O'Neil becomes
		// 'O''Neil'; the trailing space lets "AND " be appended directly.
		if (providerId!=null)
			strWhereClause = "st.ProviderID = '" + providerId.replace("'", "''") + "' ";

		// The three catch-all values skip status filtering; any other value is read as a bit mask
		// of statuses.
		if((intFilter!=PublishRequestFilter.returnAll.asInt()) &&
		   (intFilter!=PublishRequestFilter.allStates.asInt()) &&
		   (intFilter!=PublishRequestFilter.everything.asInt()))
		{
			// The provider clause is held back so the status terms can be built alone and wrapped
			// in parentheses; otherwise the ORs would escape the provider's AND.
			String strProvider = strWhereClause;
			strWhereClause = null;
			// Each set bit adds one OR'd PublishingStatus term, so a mask with inQueue and inError
			// gives "pr.PublishingStatus = 1 OR pr.PublishingStatus = 3".
			if((intFilter&PublishRequestFilter.inQueue.asInt())>0)
			{
				if (strWhereClause!=null && strWhereClause.length()!= 0)
					strWhereClause = strWhereClause + " OR pr.";
				else
					strWhereClause = "pr.";
				strWhereClause = strWhereClause + "PublishingStatus = 1";
			}
			if((intFilter&PublishRequestFilter.inWork.asInt())>0)
			{
				if (strWhereClause!=null && strWhereClause.length()!= 0)
					strWhereClause = strWhereClause + " OR pr.";
				else
					strWhereClause = "pr.";
				strWhereClause = strWhereClause + "PublishingStatus = 2";
			}

			if((intFilter&PublishRequestFilter.inError.asInt())>0)
			{
				if (strWhereClause!=null && strWhereClause.length()!= 0)
					strWhereClause = strWhereClause + " OR pr.";
				else
					strWhereClause = "pr.";
				strWhereClause = strWhereClause + "PublishingStatus = 3";
			}
			if((intFilter&PublishRequestFilter.deleting.asInt())>0)
			{
				if (strWhereClause!=null && strWhereClause.length()!= 0)
					strWhereClause = strWhereClause + " OR pr.";
				else
					strWhereClause = "pr.";
				strWhereClause = strWhereClause + "PublishingStatus = 5";
			}
			// With provider X and only inQueue set this yields "st.ProviderID = 'X' AND
			// (pr.PublishingStatus = 1)"; if no known bit was set, only the provider clause
			// (possibly null) remains, so status is not restricted.
			if (strWhereClause != null)
				strWhereClause = (strProvider != null ? strProvider + "AND " : "") + "(" + strWhereClause + ")";
			else
				strWhereClause = strProvider;
		}

		// A null clause leaves the query with no WHERE, returning every publish request in the
		// store.
		if (strWhereClause != null && strWhereClause.length() > 0)
			sql.setWhereClause(strWhereClause);

		String strOrderBy=" pr.DateCreated\r\n";
		// Set the SearchSQL object order by clause property.
		sql.setOrderByClause(strOrderBy);
		return sql;
	}

    /**
     * Returns null when the converted object is not a PublishRequest, and execute then silently
     * drops that row.
     */
    private PublishRequest checkAndConvertPublishRequest(MiContext mctx, com.fentanix.api.publishing.PublishRequest dapPR)
    {
        PublishRequest buzzPR = null;
        BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapPR, BdConverter.PROPS_CONVENIENT, null);
        if (boi instanceof PublishRequest) {
            buzzPR = (PublishRequest)boi;
        }
        return buzzPR;
    }

    /**
     * Built once and shared by every call: all singleton properties plus PublishingStatus,
     * Creator, DateCreated and PublishStyleTemplate, which the conversion needs.
     */
    private static final PropertyFilter PR_PF = new PropertyFilter();
    static {
        PR_PF.addIncludeType(0, null, null, FilteredPropertyType.ANY_SINGLETON, null);
        StringBuffer propsToGet = new StringBuffer();
        propsToGet.append("PublishingStatus");
        propsToGet.append(" ").append("Creator");
        propsToGet.append(" ").append("DateCreated");
        propsToGet.append(" ").append("PublishStyleTemplate");
        PR_PF.addIncludeProperty(0, null, null, propsToGet.toString(), null);
    }

	protected void execute(MiContext mctx)
	{
		// get the buzz wrapper for the target object
		BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		// here is the ObjectStore object
		ObjectStore daphneOS = null;
		// Only the target's object store is used; the target itself just has to be non-null.
		BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();

		// convert the ObjectStore
		daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);

		// if the daphne objectstore is null, then throw an error
		if (daphneOS == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		Object objArg; // temporary
		// get the filter
		objArg = mctx.rctx.getNamedParameter("filter");
		int intFilter = 0;

		// "filter" is required: a missing or non-Integer value throws an invalid-parameter error.
		if(objArg instanceof Integer)
			intFilter = ((Integer) objArg).intValue();
		else
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		
		objArg = mctx.rctx.getNamedParameter("providerId");
		String strPI=null;

		// "providerId" is optional; when absent, requests from every provider are returned, but
		// any non-String value throws.
		if(objArg!=null)
		{
			if(objArg instanceof String)
				strPI = (String)objArg;
			else
				throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}

		objArg = mctx.rctx.getNamedParameter("maxResults");
		int maxResults = 0;

		// "maxResults" is optional; zero or a negative value means no limit.
		if(objArg!=null)
		{
			if(objArg instanceof Integer)
				maxResults = ((Integer) objArg).intValue();
			else
				throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}

		// Create a SearchSQL object and query params...
		SearchSQL sql = buildQuery(intFilter, strPI);
		// Create a SearchScope object and run the query...
		SearchScope ss = new SearchScope(daphneOS);

		// limit the rows if asked, otherwise use a continuable query if the query allows it
		RepositoryRowSet rrc = null;
		// A positive limit is passed as the row cap; otherwise SearchUtils decides from the SQL
		// text whether to page with continuation.
		if( maxResults > 0 )
			rrc = ss.fetchRows(sql, new Integer(maxResults), null, null);
		else
		{
			Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
			rrc = ss.fetchRows(sql, null, null, continuable);
		}

		RepositoryRow rr;
		Properties props;
		// create the output structure
		PublishRequests buzzPRs = (PublishRequests) ObjectFactory.getCollection(PublishRequests.class);
		com.fentanix.api.publishing.PublishRequest dapPR;
        Id objId;
		// Each row costs one extra fetchInstance round trip, since the query selects only Id and
		// DateCreated.
		for(Iterator iter = rrc.iterator(); iter.hasNext();)
		{
			rr = (RepositoryRow) iter.next();
			props = rr.getProperties();

			objId = props.get("Id").getIdValue();
			dapPR = Factory.PublishRequest.fetchInstance(daphneOS, objId, PR_PF);

			PublishRequest buzzPR = checkAndConvertPublishRequest(mctx, dapPR);
			if (buzzPR != null)
				buzzPRs.add(buzzPR);
		}
		mctx.setResponse(buzzPRs);
	}
}
