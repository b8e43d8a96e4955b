/*
 * Runs a caller-supplied search statement and returns its results as an XML string. execute splits
 * the statement into target object stores, query text, merge option and record limit, then
 * checkForOIID rewrites the query so every table that selects OIID also selects ClassDescription,
 * and the record limit is injected last. The rows are fetched through a search scope over the
 * stores and handed, with the select list and FROM classes parsed from the unrewritten query, to
 * SearchExecuteXMLSchema, whose XML becomes the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_Search_ExecuteXML extends MethodImplementation
{
	public ZMI_Search_ExecuteXML(Logger logger)
	{
		super(logger);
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
	 * Built once when the class loads and shared by all calls; Id is its only included property.
	 */
	private final static PropertyFilter SS_PF = new PropertyFilter();
	static
	{
		SS_PF.addIncludeProperty(1, null, null, "Id", null);
	}


	 /**
	  * Executes a search statement and returns the results as XML
	  * 
	  * @param mctx
     *        MiContext
     *            Parm name=searchStatement   type=String  kind=input  req=yes
     */
	@Override
	protected void execute(MiContext mctx)
	{
		// An absent parameter is null and fails the instanceof test too, so it is rejected the
		// same way as a non-string value.
		Object objArg = mctx.rctx.getNamedParameter( "searchStatement" );
	  	String sSearchStmnt = null;
		if (objArg instanceof String)
		{
		     sSearchStmnt = (String)objArg;				
		}
		else {
			throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());
		}
		
		com.fentanix.api.core.Domain      dapDomain = mctx.getDomain();
		
		SearchQueryStmntParser srchParser = new SearchQueryStmntParser(sSearchStmnt);
		ObjectStore[] objStores = srchParser.getObjectStores(dapDomain);
	 	String sQueryStatement = srchParser.getQueryStmnt();
	 	MergeMode mergeOpt = srchParser.getMergeOption();
 		// A missing merge option defaults to UNION; it is only used when the statement names more
 		// than one store.
 		if (mergeOpt == null)
 			mergeOpt = MergeMode.UNION;
		int iMaxRecs = srchParser.getMaxRecords();

		// The select list and FROM classes come from the statement before checkForOIID can add
		// ClassDescription, so getXML receives only the columns the caller wrote.
		QueryParser.SelectItem[] selectProps = SearchUtils.getSelectList(sQueryStatement);
		String[] fromClasses = SearchUtils.getFromClasses(sQueryStatement);
		String newquery = checkForOIID(selectProps, sQueryStatement);  // since we need to distinguish between document, folder, or custom object
		if (newquery != null)
		{
			sQueryStatement = newquery;
		}
		
		sQueryStatement = SearchUtils.injectTopN(sQueryStatement, iMaxRecs);

		SearchSQL sql = new SearchSQL();
		sql.setQueryString(sQueryStatement);

		SearchScope ss = null;
		// With one store the scope is built from objStores[0] alone and the merge mode is not
		// used.
		if (objStores.length > 1)
 		{
 		     ss = new SearchScope(objStores, mergeOpt);
 		}
 		else
		{
 		     ss = new SearchScope(objStores[0]);
		}

 		// Get the row set. 
		Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
		RepositoryRowSet rrc = ss.fetchRows(sql, null, SS_PF, continuable);
		
		SearchExecuteXMLSchema searchXMLUtil = new SearchExecuteXMLSchema(rrc, ss, logger, 
		                                                       mctx.rctx.getSessionForCredentials());

		String sXMLResults = searchXMLUtil.getXML(dapDomain, selectProps, fromClasses);		
		mctx.setResponse(sXMLResults);


	}

	/**
	 * Returns a rewritten query when some table selects OIID without also selecting
	 * ClassDescription, or null so execute keeps its statement. Tables are matched
	 * case-insensitively, and an unqualified item is recorded as an empty name that is turned back
	 * into null for addPropsToQuery.
	 */
	private String checkForOIID(QueryParser.SelectItem[] selprops, String queryStatement)
	{
		String newQuery = null;
		Vector tbls = new Vector();
		for (int i=0; i<selprops.length; i++)
		{
			QueryParser.SelectItem prop = selprops[i];
			if (prop.propName.equalsIgnoreCase("OIID"))
			{
				boolean bfoundtbl = false;
				String thetbl = prop.tablename;
				if (thetbl == null)
				{
					thetbl = "";
				}
				// A table already collected is not added again when it selects OIID twice.
				Iterator itbl = tbls.iterator();
				while (itbl.hasNext())
				{
					String tbl = (String)itbl.next();
					if (tbl.equalsIgnoreCase(thetbl))
					{
						bfoundtbl = true;
						break;
					}
				}	
				
				// see if ClassDescription is already in the select statement...
				for (int j=0; j<selprops.length; j++)
				{
					QueryParser.SelectItem itemCD = selprops[j];
					String cdtbl = itemCD.tablename;
					if (cdtbl == null)
					{
						cdtbl = "";
					}
					if (itemCD.propName.equalsIgnoreCase("ClassDescription") &&
					    cdtbl.equalsIgnoreCase(thetbl))
					{
						bfoundtbl = true;
						break;
					}
				}
				
				// have OIID, but not ClassDescription
				if (!bfoundtbl)
				{
					tbls.add(thetbl);
				}
			}
		}
		
		// for each table in the query that has an OIID prop selected, be sure
		// the ClassDescription property is also selected (which is what we actually need
		// in order to distinguish between object types (document or folder or custom object)
		if (tbls.size() > 0)
		{
			// For "SELECT d.OIID, f.OIID, f.ClassDescription ...", only d is collected, so
			// ClassDescription is added once, qualified by d.
			newQuery = queryStatement;
			Vector v = new Vector();
			v.add("ClassDescription");
			Iterator itbl = tbls.iterator();
			while (itbl.hasNext())
			{
				String tbl = (String)itbl.next();
				if (tbl.length() == 0)
				{
					tbl = null;
				}
				newQuery = SearchUtils.addPropsToQuery(newQuery, v, tbl);
			}
		}
	
		return newQuery;	
	}
	
}
