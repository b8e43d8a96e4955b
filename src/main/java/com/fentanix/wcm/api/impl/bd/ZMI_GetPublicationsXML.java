package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.JoinComparison;
import com.fentanix.api.constants.JoinOperator;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.PublicationFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Lists the publications made from the target document and returns them as XML, ending with the
 * number of documents added.
 */
public class ZMI_GetPublicationsXML extends MethodImplementation
{
	public ZMI_GetPublicationsXML(final Logger logger)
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
     * With a caller list, those names are requested at depth 1 and a fixed set of document
     * properties at depth 0. Without one, or with an empty one, every singleton property is
     * requested at depth 0.
     */
    protected PropertyFilter getPropertyFilter(String[] propsList)
    {
        PropertyFilter oPF = new PropertyFilter();
        if (propsList != null && propsList.length > 0)
        {
            StringBuffer propsToGet = new StringBuffer();
            for (int i=0;i < propsList.length;i++)
                propsToGet.append(propsList[i]+" ");
            oPF.addIncludeProperty(1, null ,null, propsToGet.toString(), null);
            propsToGet=new StringBuffer();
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
            oPF.addIncludeProperty(0, null ,null, propsToGet.toString(), null);
        }
        else
            oPF.addIncludeType(0, null, null, FilteredPropertyType.ANY_SINGLETON, null);
        return oPF;
    }

    private SearchSQL buildQuery(MiContext mctx, Document dapSrcDoc, int intFilter, String[] mimeTypes)
	{
		SearchSQL sql=null;
		// Create a SearchSQL object.
		sql = new SearchSQL();		
		// Construct a select list.
		String selectList = "doc.Id, doc.DateCreated";
		// Set the SearchSQL object select list property.
		sql.setSelectList(selectList);
		// Set the SearchSQL object's from clause and include subclasses.
		sql.setFromClauseInitialValue("Document", "doc", true);
		// Create a where clause.

		// no need to setMaxRecords - we'll get all the rows anyway
		String strWhereClause = null;

		// returnAll joins each publication to its source so that publications from any version in
		// the source's version series match.
		if(intFilter==PublicationFilter.returnAll.asInt())
		{
			sql.setFromClauseAdditionalJoin(JoinOperator.INNER, "Document", "src",
													"doc.SourceDocument", JoinComparison.EQUAL,
													"src.This", true);
			strWhereClause = "(src.VersionSeries = Object("
						+ dapSrcDoc.get_VersionSeries().get_Id()+"))";
		}
		else
		{
			if(intFilter==PublicationFilter.singleSource.asInt())
			{
				// singleSource matches only publications made from this exact source version, so
				// no join is needed.
				strWhereClause = "(doc.SourceDocument = Object(" + dapSrcDoc.get_Id() + "))";
			}
			else
			{
				if(intFilter==PublicationFilter.uniqueTarget.asInt())
				{
					sql.setFromClauseAdditionalJoin(JoinOperator.INNER, "Document", "src",
														"doc.SourceDocument", JoinComparison.EQUAL,
														"src.This", true);
					// uniqueTarget matches the whole version series like returnAll, but keeps only
					// current versions of each publication.
					strWhereClause = "(src.VersionSeries = Object("
								+ dapSrcDoc.get_VersionSeries().get_Id()+"))\r\n"
								+ " AND (doc.IsCurrentVersion=TRUE)";
				}
				else
					throw ExceptionUtil.publicationFilter(mctx.rctx.getSessionForCredentials().getLocale());
			}
		}

		// set the filter for the mime types
		if(mimeTypes!=null && mimeTypes.length>0)
		{
			// An empty array adds no MIME condition. Otherwise the types are OR-ed inside one AND
			// group, e.g. {"text/html","text/xml"} gives " AND ( doc.MimeType='text/html' OR
			// doc.MimeType='text/xml')".
			String strQueryMimes = " AND\r\n  (";
			boolean foundAll = false;
			for(int i=0;i<mimeTypes.length;i++)
			{
				if(mimeTypes[i].equals("*/*"))
				{
					foundAll = true;
					break;
				}
				else
				{
					// Single quotes are doubled so that a type value cannot end the string literal
					// early.
					strQueryMimes = strQueryMimes + " doc.MimeType='"+mimeTypes[i].replace("'", "''")+"'";
					if((i+1)<mimeTypes.length)
						strQueryMimes = strQueryMimes + " OR\r\n";
				}
			}
			if(!foundAll)
				strWhereClause = strWhereClause + strQueryMimes + ")\r\n";
		}
		// ORDER BY is appended to the where clause text, so it must come after every condition.
		strWhereClause = strWhereClause + " ORDER BY doc.DateCreated\r\n";
		
		// Set the SearchSQL object where clause property.
		sql.setWhereClause(strWhereClause);
		return sql;
	}

	protected void execute(MiContext mctx)
	{
		// get the buzz wrapper for the target object
		BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		// convert it to a daphne one
		EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
		Document dapSrcDoc=null;
		
		// if the conversion failed, then return an error
		if (eo instanceof Document)
			dapSrcDoc = (Document) eo;
		else
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		// refresh the document instance to be certain it is loaded
        // with the ID and VersionSeries properties    
		dapSrcDoc.refresh(new String[] {"Id", "VersionSeries"});

		Object objArg; // temporary
		// get the filter
		objArg = mctx.rctx.getNamedParameter("filter");
		int intFilter = 0;

		if (objArg instanceof Integer)
			intFilter = ((Integer)objArg).intValue();
		else
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		
		// get the mime type
		Vector vecArg = (Vector)mctx.rctx.getNamedParameter("mimeTypes");
		String[] mimeTypes=null;
		if(vecArg!=null)
		{
			mimeTypes=new String[vecArg.size()];
			for(int i=0;i<mimeTypes.length;i++)
				mimeTypes[i] = (String) vecArg.elementAt(i);
		}
		
		String[] propsList;
		objArg = mctx.rctx.getNamedParameter("proplist");
		// there may be no user defined property list
		if(objArg instanceof String[])
			propsList = (String[])objArg;
		else
			propsList = null;

        // here is the ObjectStore object
		ObjectStore daphneOS = null;
		BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();

		// convert the ObjectStore
		daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);

		// if the daphne objectstore is null, then throw an error
		if (daphneOS == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        XmlFilterMap filterMap = new XmlFilterMap();

		// get the given properties if necessary
		if (!(daphneOS.getProperties().isPropertyPresent("Id")
		    && daphneOS.getProperties().isPropertyPresent("DisplayName")))
        {
            filterMap.setFilterProperty("ObjectStoreProps");
			daphneOS.refresh(filterMap.getPropertyFilter());
        }

		// Create a SearchSQL object and query params...
		SearchSQL sql = buildQuery(mctx, dapSrcDoc, intFilter, mimeTypes);
		// Create a SearchScope object and run the query...
		SearchScope ss = new SearchScope(daphneOS);

		// use a continuable query for paging if the query allows it
		Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
		RepositoryRowSet rrc = ss.fetchRows(sql, null, null, continuable);

		Properties props;
		RepositoryRow rr;
		XmlHelper xml;

        // Clear the map first so that the ObjectStoreProps filter does not carry over into the
        // document fetches.
        filterMap.clear();
        filterMap.setFilterProperty("DocumentProps");
		filterMap.setFilterProperty(propsList,0);
        
		xml = new XmlHelper(mctx);
		// first create the output structure before opening the iterator
		// (the iterator needs to be open for continuable queries)

		long count = 0;
		Document dapDestDoc = null;
		Id objId;
		for (Iterator iter = rrc.iterator(); iter.hasNext();)
		{
			// get repository row, as a source object+publication
			rr = (RepositoryRow) iter.next();
			props = rr.getProperties();
			
			objId = props.get("Id").getIdValue();

			// The row holds only Id and DateCreated, so each document is fetched in full with the
			// document filter. This is one more fetch per row.
			dapDestDoc = Factory.Document.fetchInstance(daphneOS, objId, filterMap.getPropertyFilter());
            try {
                // Only documents that addDocument accepts are counted. A failure skips that
                // document and the loop goes on.
                if (xml.addDocument(daphneOS, dapDestDoc, propsList, null))
                    count++;  // count how many we found
            } catch (Exception e) {} // swallow exception
		}
		
		xml.addLong("count", count);
		// set the Xml string as the method result
		mctx.setResponse(xml.getXMLResponse().toString());
	}
}
