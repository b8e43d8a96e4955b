/*
 * Finds the publications of a source document and returns them as a buzz Documents collection.
 * execute converts the target to a daphne Document, refreshes its Id and VersionSeries for
 * buildQuery, reads the required integer filter and the optional mimeTypes and proplist, and
 * builds a property filter with getPropertyFilter. buildQuery turns the filter into a Document
 * query that selects only Id and DateCreated, ordered by creation date. Each row's Id is then
 * fetched in full with the property filter and converted by checkAndConvertDocument, and rows
 * whose conversion is not a Document are dropped.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.JoinComparison;
import com.fentanix.api.constants.JoinOperator;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Documents;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.PublicationFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_GetPublications extends MethodImplementation
{
	public ZMI_GetPublications(Logger logger)
	{
		super(logger);
	}

	@Override
	protected String conversionAuthor()
	{
		return "";
	}

	@Override
	protected int tripsPerCall()
	{
		return 1;
	}

	@Override
	protected String tripsPerCallComment()
	{
		return "";
	}

	@Override
	protected int tripsPerResultItem()
	{
		return 0;
	}

	@Override
	protected String tripsPerResultItemComment()
	{
		return null;
	}
	
	@Override
	protected boolean prefersRemoteVenue()
	{
		return false;		
	}

	@Override
	protected boolean stronglyPrefersRemoteVenue()
	{
		return false;		
	}
	
	/**
	 * Returns null instead of throwing when the converted object is not a Document, and execute
	 * skips that row.
	 */
	private Document checkAndConvertDocument(final MiContext mctx, 
								  				final com.fentanix.api.core.Document dapDoc)
	{
		Document buzzDoc = null; 									  			
		final BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapDoc, BdConverter.PROPS_CONVENIENT,null);
		if (boi instanceof Document)
			buzzDoc = (Document) boi;
				
		return buzzDoc;						
	}
	
	/**
	 * With a non-empty propsList, the named properties are included with a first argument of 1,
	 * and a fixed set of identity, version and publication properties is always added with 0. With
	 * null or an empty array, every singleton property is included instead.
	 */
	protected PropertyFilter getPropertyFilter(String[] propsList)
	{
		PropertyFilter oPF = new PropertyFilter();
		
		if (propsList != null && propsList.length > 0)
		{
			StringBuffer propsToGet = new StringBuffer();
			for (int i = 0; i < propsList.length; i++)
			{
				// Names are joined with single spaces, so {"Title", "Author"} gives "Title Author
				// ", trailing space included.
				propsToGet.append(propsList[i] + " ");
			}
		oPF.addIncludeProperty(1, null, null,
				propsToGet.toString(),
				null );

		// make sure these
		// are fetched as well
		propsToGet = new StringBuffer();
		propsToGet.append("PublicationInfo ");
		propsToGet.append("Creator ");
		propsToGet.append("DateCreated ");
		propsToGet.append("Id ");
		propsToGet.append("IsCurrentVersion ");
		propsToGet.append("VersionStatus ");
		propsToGet.append("IsReserved ");
		propsToGet.append("MimeType ");
		propsToGet.append("ClassDescription ");
		propsToGet.append("VersionSeries ");
		propsToGet.append("MajorVersionNumber ");
		propsToGet.append("MinorVersionNumber");
		
		oPF.addIncludeProperty(0, null, null,
						propsToGet.toString(),
						null );
		}
		else
		{
		oPF.addIncludeType(0,
				null,
				null,
				FilteredPropertyType.ANY_SINGLETON,
				null );
		}
		return oPF;
	}
	
	/**
	 * Builds the query for one filter value; any value other than returnAll, singleSource or
	 * uniqueTarget throws publicationFilter. dapSrcDoc must already have Id and VersionSeries
	 * loaded, which execute ensures.
	 */
	private SearchSQL buildQuery(MiContext mctx,
			final com.fentanix.api.core.Document dapSrcDoc, 
			final int intFilter, 
			final String[] mimeTypes)
	{
		SearchSQL sql = null;
		
		sql = new SearchSQL();
		String selectList = "doc.Id, doc.DateCreated";
		sql.setSelectList(selectList);
		sql.setFromClauseInitialValue("Document", "doc", true);
		String strWhereClause = null;
		
		if ( intFilter == PublicationFilter.returnAll.asInt() )
		{
			// returnAll joins each document to its SourceDocument and matches any source in the
			// same version series, so publications of every version are found.
			sql.setFromClauseAdditionalJoin(JoinOperator.INNER,"Document", "src", "doc.SourceDocument", JoinComparison.EQUAL,"src.This", true);
			strWhereClause = "(src.VersionSeries = Object("+ dapSrcDoc.get_VersionSeries().get_Id() + "))";
		}
		else if ( intFilter == PublicationFilter.singleSource.asInt() )
		{
			// singleSource needs no join: it matches only documents whose SourceDocument is this
			// exact version.
			strWhereClause = "(doc.SourceDocument = Object("+ dapSrcDoc.get_Id() + "))";
		}
		else if ( intFilter == PublicationFilter.uniqueTarget.asInt() )
		{
			sql.setFromClauseAdditionalJoin(JoinOperator.INNER,"Document", "src", "doc.SourceDocument", JoinComparison.EQUAL,"src.This", true);
			strWhereClause = "(src.VersionSeries = Object("+
			dapSrcDoc.get_VersionSeries().get_Id() + "))";
			// uniqueTarget is the returnAll query narrowed to current versions of the published
			// documents.
			strWhereClause += "\r\n AND (doc." + "IsCurrentVersion" + "=TRUE)";			
		}
		else
		{
			throw ExceptionUtil.publicationFilter(mctx.rctx.getSessionForCredentials().getLocale());
		}
		if ( (mimeTypes != null) && (mimeTypes.length > 0))
		{
			// The mime types are ORed inside one parenthesised group, with single quotes doubled;
			// {"text/html", "image/png"} adds " AND ( doc.MimeType='text/html' OR
			// doc.MimeType='image/png')", with line breaks between the terms.
			String strQueryMimes = " AND\r\n  (";
			boolean foundAll = false;									
	
			for ( int i = 0; i < mimeTypes.length; i++)
			{
				if (mimeTypes[i].equals("*/*"))		// Any mime type
				{
					foundAll = true;
					break;
				}
				strQueryMimes += " doc.MimeType='" + mimeTypes[i].replace("'", "''") + "'";
				if ((i + 1) < mimeTypes.length)
				{
					strQueryMimes += " OR\r\n";
				}
			}
			if (!foundAll)	
			{
				strWhereClause += strQueryMimes + ")\r\n";
			}										
		}	


		// The ordering is carried in the text passed to setWhereClause, so the rows, and therefore
		// the returned documents, come oldest first.
		strWhereClause += " ORDER BY doc.DateCreated\r\n";  // put in date created order
		sql.setWhereClause(strWhereClause);			
		
		return sql;
	}
	
	@Override
	protected void execute(MiContext mctx)
	{
		final BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());	
		
		final EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
		
		com.fentanix.api.core.Document dapSrcDoc = null;
		if (eo instanceof com.fentanix.api.core.Document)
			dapSrcDoc = (com.fentanix.api.core.Document)eo;
		else
		throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		// buildQuery reads Id and the version series id, so both are refreshed before the query is
		// built.
		dapSrcDoc.refresh(new String[]{"Id", "VersionSeries"});
		
		Object objArg = mctx.rctx.getNamedParameter("filter");
		int intFilter = 0;
		// filter has no default: a missing or non-Integer value throws invalidParameter.
		if( objArg instanceof Integer )
			intFilter = ((Integer)objArg).intValue();
		else
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		
		// Each Vector element is cast to String, and a null parameter means no mime restriction.
		Vector vecArg = (Vector)mctx.rctx.getNamedParameter("mimeTypes");
		String[]  mimeTypes = null;
		if (vecArg != null) {
			mimeTypes = new String[vecArg.size()];
			for (int i = 0; i < mimeTypes.length;i++) {
            mimeTypes[i] = (String) vecArg.elementAt(i);
			}
		}
				
		objArg = mctx.rctx.getNamedParameter("proplist");
		String[] propsList = null;
		if (objArg instanceof String[])
			propsList = (String [])objArg;			
		PropertyFilter oPF = getPropertyFilter(propsList);
		
		ObjectStore daphneOS = null;
		BaseObjectImpl boiOS =(BaseObjectImpl)objRef.getObjectStore();
		   daphneOS =(ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
		
		if (daphneOS == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
	
		SearchSQL sql = buildQuery(mctx, dapSrcDoc, intFilter, mimeTypes);
	    SearchScope ss = new SearchScope(daphneOS);
	    // SearchUtils.useContinuation decides from the query text whether the fetch is
	    // continuable.
	    final Boolean continuable = SearchUtils.useContinuation(sql.toString()) ?  Boolean.TRUE : Boolean.FALSE;
	    final RepositoryRowSet rrc = ss.fetchRows(sql, null, null, continuable);
	    
	    final Documents buzzDestDocs = (Documents) ObjectFactory.getCollection(Documents.class);
	    com.fentanix.api.core.Document dapDestDoc = null;
	    Document buzzDestDoc = null;
	    final Iterator iter =  rrc.iterator();
	    
	    while ( iter.hasNext() ) 
	    { 
	        final RepositoryRow rr = (RepositoryRow) iter.next();
	        Properties props = rr.getProperties(); 	    	
	        final Id objId = props.get("Id").getIdValue();

	        // Each row causes a separate fetch of the full document with the property filter,
	        // because the query returns only Id and DateCreated.
	        dapDestDoc = Factory.Document.fetchInstance(daphneOS, objId, oPF);
	        buzzDestDoc = checkAndConvertDocument(mctx, dapDestDoc);
	        if (buzzDestDoc != null)
	        	buzzDestDocs.add(buzzDestDoc);		
	    }
		
		mctx.setResponse(buzzDestDocs);
	}
}
