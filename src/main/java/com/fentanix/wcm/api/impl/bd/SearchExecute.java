/*
 * Runs content searches against one or more object stores and returns the rows as a Vector. The
 * statement, given as a string or a DOM Document, is parsed once on first use into object stores,
 * query text, merge mode, record limit, table alias and CBR flag, and later calls reuse those
 * fields. execute adds any properties queued by addAdditionalSelectProp, injects a TOPN hint,
 * fetches and copies the rows, so props must be queued before execute. The public executeSearch
 * overload instead runs a stored search named by a given object and ignores the parsed state.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.query.StoredSearch;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.wcm.api.impl.Util;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Executes a Search on the given statement with the additional select properties
 * added
 */
public class SearchExecute
{
	/**
	 * An explicit hasCBR set here is kept, since parsing only fills the flag while it is still
	 * null.
	 */
	SearchExecute(MiContext mctx, String stmnt, boolean hasCBR)
	{
		init();
		sSearchStmnt = stmnt;
		bHasCBR = new Boolean(hasCBR);
		m_mctx = mctx;
	}
	
	SearchExecute(MiContext mctx, String stmnt)
	{
		init();
		sSearchStmnt = stmnt;
		m_mctx = mctx;
	}
	
	SearchExecute(MiContext mctx)
	{
		init();
		m_mctx = mctx;
	}
	
	SearchExecute(MiContext mctx, Document docSearchStmnt)
	{
		init();
		m_docSearchStmnt = docSearchStmnt;
		m_mctx = mctx;
	}
	
	/**
	 * Each constructor calls this first, so the fields it assigns afterwards are not reset.
	 */
	private void init()
	{
		sSearchStmnt = null;
		bHasCBR = null;
		bParsedStatement = false;
		m_docSearchStmnt = null;
	}
	
	/**
	 * Guarded by bParsedStatement so the parser runs at most once per instance; the Document form
	 * is used whenever one was supplied.
	 */
	private void parseSearchStatement() 
	{
		if(!bParsedStatement)
		{
			Domain dapDomain = m_mctx.getDomain();
			
			SearchQueryStmntParser srchParser = null;
			if(m_docSearchStmnt != null)
				srchParser = new SearchQueryStmntParser(m_docSearchStmnt);
			else
				srchParser = new SearchQueryStmntParser(sSearchStmnt);
			
			m_ObjStores = srchParser.getObjectStores(dapDomain);
			m_sQueryStatement = srchParser.getQueryStmnt();
			m_mergeOpt = srchParser.getMergeOption();
    		// A statement with no merge option falls back to UNION.
    		if(m_mergeOpt == null)
    			m_mergeOpt = MergeMode.UNION;
    		m_iMaxRecs = srchParser.getMaxRecords();
    		if(bHasCBR == null)
    			bHasCBR = new Boolean(srchParser.getHasCBR());
    		
    		m_sTableAlias = srchParser.getTableAlias();
    		
			bParsedStatement = true;
		}
	}
	
	/**
	 * The list is cached on first call and built from the parsed query, so properties added later
	 * with addAdditionalSelectProp do not appear in it.
	 */
	public QueryParser.SelectItem[] getSelectList()
	{
		if(m_vSelectList == null)
		{
			parseSearchStatement();
			m_vSelectList = SearchUtils.getSelectList(m_sQueryStatement);
		}
		return m_vSelectList;
	}

    /**
     * Default filter used when a caller passes no PropertyFilter; it includes only the Id and Name
     * properties.
     */
    private final static PropertyFilter SS_PF;
    static    
    {
        SS_PF = new PropertyFilter();
        SS_PF.addIncludeProperty(1, null, null, "Id Name", null);
    }
    
    private String sSearchStmnt;
    private Boolean bHasCBR;
    
    private void executeSearch(PropertyFilter oPF)
	{		
    	parseSearchStatement();
		
		String sNewQueryStmnt = null;
		if (vAdditionalSelectProps != null)
			sNewQueryStmnt  = SearchUtils.addPropsToQuery(m_sQueryStatement, vAdditionalSelectProps, m_sTableAlias);
		// If no extra props were queued, or addPropsToQuery yields null, the parsed query is run
		// unchanged.
		if (sNewQueryStmnt == null)
			sNewQueryStmnt = m_sQueryStatement;
		
		// inject the TOPN hint for the max record count
		sNewQueryStmnt = SearchUtils.injectTopN(sNewQueryStmnt, m_iMaxRecs);
		
		SearchSQL sql = new SearchSQL();
		sql.setQueryString(sNewQueryStmnt);
		
		if (oPF == null)
			oPF = SS_PF;
		
		m_searchResults = getSearchResults(m_ObjStores, m_mergeOpt, sql, oPF );
	}
    
    /**
     * objStores must hold at least one store, as a single store is read from index 0; with two or
     * more, results are merged by mergeMode.
     */
    public Vector executeSearch(EngineObject eoSearchObj, 
	    		  StoredSearchExecute.ExecuteData exeData,
			      ObjectStore[] objStores, MergeMode mergeMode, 
			      int maxRecords, PropertyFilter pf)
    {
    	if(pf == null)
    		pf = SS_PF;
    	
		SearchScope ss = null;
		if(objStores.length > 1)
			ss = new SearchScope(objStores, mergeMode);
		else
			ss = new SearchScope(objStores[0]);
		
    	// For example maxRecords 50 gives FALSE, while 0 gives TRUE so every row is paged in.
    	Boolean continuable = maxRecords > 0 ? Boolean.FALSE : Boolean.TRUE; // if maxRecords == 0 we want ALL recs
    	    	
    	ObjectStore dapOS = ((RepositoryObject)eoSearchObj).getObjectStore();
    	IndependentObject indobj = (IndependentObject)eoSearchObj;
    	String id = indobj.getObjectReference().getObjectIdentity();
    	StoredSearch dapSS = null;
    	// A GUID-like identity is looked up as an Id; any other value is passed as a string.
    	if(Util.looksLikeAGuid(id))
    		dapSS = (StoredSearch) Factory.Document.getInstance(dapOS, "StoredSearch", new Id(id));
    	else
    		dapSS = (StoredSearch) Factory.Document.getInstance(dapOS, "StoredSearch", id);
    	EngineCollection searchResults = ss.fetchRows(dapSS, 
    										exeData.searchClauseFromClass,
											exeData.templateData,
											null,
											pf,
											Boolean.valueOf(continuable.booleanValue()) );
    	
    	Vector vResults = new Vector();
		try
		{
			Iterator it = searchResults.iterator();
			while( it.hasNext() )
			{
				Object row = it.next();
				vResults.add( row );
			}
		} 
		catch (com.fentanix.api.exception.EngineRuntimeException e) 
		{
			// A full-text row-limit error is appended after the rows already collected instead of
			// thrown, so callers must check the last element's type; every other engine error
			// propagates.
			if( e.getExceptionCode() == ExceptionCode.CBR_FULLTEXTROWLIMIT_EXCEEDED)
				vResults.add(e);
			else
				throw e;
		} 
		
		return vResults;
    }

    private EngineCollection getSearchResults(ObjectStore[] objstores, MergeMode merge, SearchSQL sql, PropertyFilter pf)
    {
		SearchScope ss = null;
		if(objstores.length > 1)
			ss = new SearchScope(objstores, merge);
		else
			ss = new SearchScope(objstores[0]);

		// Continuation is chosen from the SQL text by SearchUtils.useContinuation rather than from
		// the record limit.
		Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;    	
			
    	EngineCollection results = ss.fetchRows(sql, null, pf, continuable);

    	return results;
    }

    /**
     * Rows are copied eagerly into the Vector; the same row-limit handling as the stored-search
     * path applies.
     */
    public Vector execute(PropertyFilter oPF)
	{
    	executeSearch(oPF);
	
		Vector vResults = new Vector();
		try
		{
			Iterator it = m_searchResults.iterator();
			while( it.hasNext() )
			{
				Object row = it.next();
				vResults.add( row );
			}
		} 
		catch (com.fentanix.api.exception.EngineRuntimeException e) 
		{
			if( e.getExceptionCode() == ExceptionCode.CBR_FULLTEXTROWLIMIT_EXCEEDED)
				vResults.add(e);
			else
				throw e;
		} 
		
		return vResults;
	}

	/**
	 * Names are appended in call order and duplicates are kept.
	 */
	public void addAdditionalSelectProp(String sPropName)
    {
    	if(vAdditionalSelectProps == null)
    		vAdditionalSelectProps = new Vector();
    	
    	vAdditionalSelectProps.add( sPropName );
    }

    public ObjectStore[] getObjectStores() 
    {
        return m_ObjStores;
    }

    /**
     * Null until the statement is parsed, so getObjectStores returns null before execute or
     * getSelectList has run.
     */
    private ObjectStore[] m_ObjStores = null;
    private String m_sQueryStatement = null;
	private MergeMode m_mergeOpt = null;
	private int m_iMaxRecs = 0;
	private Vector vAdditionalSelectProps = null;
	private EngineCollection m_searchResults = null;
	private boolean bParsedStatement = false;
	private MiContext m_mctx = null;
	private String m_sTableAlias = null;
	private Document m_docSearchStmnt = null;
	private QueryParser.SelectItem[] m_vSelectList = null;
}
