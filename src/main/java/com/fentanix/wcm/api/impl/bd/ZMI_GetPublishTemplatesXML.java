/*
 * Finds current-version publish templates in the target document's object store that accept the
 * document's MIME type and, optionally, produce one of the requested output types, and returns
 * them as XML text. execute checks the target and reads the mimeTypes and proplist parameters. It
 * converts the target and its object store through BdConverter, then has buildQuery and
 * buildWhereClause produce the SearchSQL. For each row, the template is fetched by Id with a
 * property filter and written out by XmlHelper.addDocument. The document must be converted before
 * buildQuery, because the where clause embeds its MimeType.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.JoinComparison;
import com.fentanix.api.constants.JoinOperator;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.publishing.PublishTemplate;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_GetPublishTemplatesXML extends MethodImplementation
{
   /*******************************************************************************************/
    public ZMI_GetPublishTemplatesXML(Logger logger)
    {
        super(logger);
    }

    /*******************************************************************************************/
    protected String conversionAuthor()
    {
        return "";
    }

    /*******************************************************************************************/
    protected int tripsPerCall()
    {
        // These overrides give fixed cost and venue hints to the MethodImplementation base class:
        // one trip per call, none per result item, and no preference for a remote venue.
        return 1;
    }

    /*******************************************************************************************/
    protected String tripsPerCallComment()
    {
        return "";
    }

    /*******************************************************************************************/
    protected int tripsPerResultItem()
    {
        return 0;
    }

    /*******************************************************************************************/
    protected String tripsPerResultItemComment()
    {
        return null;
    }

    /*******************************************************************************************/
    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    /*******************************************************************************************/
    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }

    // Escape single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        // Doubles each single quote so a value can sit inside a quoted literal; for example a'b
        // becomes a''b, and null stays null.
        return (value == null) ? null : value.replace("'", "''");
    }

    /*******************************************************************************************/
    /**
     * build the where clause for the query
     * @param srcDoc    - The source document.  If the PublishTemplate is associated with
     *                    a PublishStyleTemplate the mimetypes may have to be checked to see if 
     *                    the template can be used in the transformation.
     * @param mimeTypes - the optional mimetypes to match against
     * @return String = the created where clause
     */
    private String buildWhereClause(Document srcDoc, String[] mimeTypes)
    {
        String strWhereClause = null;

        strWhereClause = "(pt.IsCurrentVersion = true) AND\r\n";
        strWhereClause += " ((pt.StyleTemplate is null) OR\r\n";
        strWhereClause += " (('" + escapeSql(srcDoc.get_MimeType()) + "' IN st." + "InputFormats" + " OR\r\n";
        strWhereClause += " '*/*' IN st." + "InputFormats" + ")";

        // Only return those templates that can produce one of the optional
        // mimetypes.
        if ((mimeTypes != null) && (mimeTypes.length > 0))
        {
            String strQueryMimes = " AND\r\n  (";
            boolean foundAll = false;
            for (int i = 0; i < mimeTypes.length; i++)
            {
                if (mimeTypes[i].equals("*/*"))
                {
                    foundAll = true;
                    break;
                }

                strQueryMimes += " st." + "OutputFormat" + "='" + escapeSql(mimeTypes[i]) + "'";
                // OR goes only between entries, never after the last one.
                if ( (i+1) < mimeTypes.length)
                {
                    strQueryMimes += " OR\r\n";
                }
            }
            if (!foundAll)
            {
                strWhereClause += strQueryMimes + ")";
            }
        }

        // Close the parens on the input/output format checker
        strWhereClause += "))\r\n";
        // Ordered by date created
        strWhereClause += " ORDER BY pt.DateCreated\r\n";

        // The two closing parens end the style-template group, so the output filter constrains
        // only templates that have a style template. Ordering by DateCreated sets the order of the
        // XML entries.
        return strWhereClause;
    }

    /***********************************************************************************************/
    /**
     * private methods
     */
    private SearchSQL buildQuery(Document dapSrcDoc, String[] mimeTypes)
    {
        SearchSQL sql = null;
        String selectList = null;
        String strWhereClause = null;
        String aliasPT = "pt";
        String aliasST = "st";

        sql = new SearchSQL();

        // Generate select list
        selectList = aliasPT + ".Id, " + aliasPT + ".DateCreated, " + aliasPT + ".StyleTemplate";
        // Only Id is read from each row; the templates themselves are fetched again in execute
        // with the property filter.
        sql.setSelectList(selectList);

        // Generate the from clause
        sql.setFromClauseInitialValue("PublishTemplate", aliasPT, true);
        // The style template is optional.
        sql.setFromClauseAdditionalJoin(JoinOperator.LEFT_OUTER,
                               "PublishStyleTemplate", aliasST,
                               aliasPT + "." + "StyleTemplate", JoinComparison.EQUAL,
                               aliasST + "." + "This", true);

        // Generate where clause
        strWhereClause = buildWhereClause(dapSrcDoc, mimeTypes);

        sql.setWhereClause(strWhereClause);

        return (sql);
    }


    private ObjectStore getDaphneObjectStore(MiContext mctx, BaseObjectImpl objRef)
    {
        ObjectStore daphneOS = null;
        BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();

        // convert the BuzzObjectStore to a Daphne ObjectStore
        daphneOS = (ObjectStore) BdConverter.buzz2daphne( mctx, boiOS, BdConverter.PROPS_NONE);
        // A target whose object store does not convert is rejected as an invalid parameter.
        if (daphneOS == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        // we need the Id and DisplayName
        XmlFilterMap filterMap = new XmlFilterMap();
        // Refreshes only when Id or DisplayName is missing, which saves a round trip when the
        // converted store already holds both.
        if (!(daphneOS.getProperties().isPropertyPresent("Id") &&
              daphneOS.getProperties().isPropertyPresent("DisplayName")))
        {
           filterMap.setFilterProperty("ObjectStoreProps");
           daphneOS.refresh(filterMap.getPropertyFilter());
        }

        return (daphneOS);
    }

    private Document getDaphneDocument(MiContext mctx, BaseObjectImpl objRef)
    {
        Document srcDoc = null;
        EngineObject eo = null;

        eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        if (eo instanceof Document)
        {
            srcDoc = (Document) eo;
            // MimeType must be present because buildWhereClause puts it into the query; the
            // refresh happens only when Id or MimeType is absent.
            if (!(srcDoc.getProperties().isPropertyPresent("Id") &&
                  srcDoc.getProperties().isPropertyPresent("MimeType")))
            {
                srcDoc.refresh( new String[] { "Id", "MimeType" } );
            }
        }
        else throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        return (srcDoc);
    }

    /*******************************************************************************************/
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl  objRef = mctx.getTargetObject();
        if (objRef == null)
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // mimeTypes is optional; when it is absent the array stays null and no output-format
        // filter is added.
        Vector<String> vecArg = (Vector<String>) mctx.rctx.getNamedParameter("mimeTypes");
        String[] mimeTypes = null;
        if (vecArg != null)
        {
            mimeTypes = new String[vecArg.size()];
            for (int i = 0; i < mimeTypes.length; i++)
                mimeTypes[i] = vecArg.elementAt(i);
        }


        Object objArg = mctx.rctx.getNamedParameter("proplist");
        String[] propsList = null;
        if (objArg instanceof String[]) {
             String[] temp = (String[]) objArg;
             // A non-empty list gets four fixed names appended, so {Name} becomes {Name,
             // DateCreated, Creator, Description, StyleTemplate}. An empty list yields just those
             // four, and a proplist that is not a String[] leaves propsList null.
             if ( temp.length > 0 ) {
                // The list always includes DateCreated, Creator, Description and StyleTemplate
                propsList = new String[ temp.length + 4 ];
                int i;
                for ( i = 0; i < temp.length; i++ )
                    propsList[i] = temp[i];
                propsList[i] = "DateCreated";
                i++;
                propsList[i] = "Creator";
                i++;
                propsList[i] = "Description";
                i++;
                propsList[i] = "StyleTemplate";
             }
             else {
                propsList = new String[ 4 ];
                propsList[0] = "DateCreated";
                propsList[1] = "Creator";
                propsList[2] = "Description";
                propsList[3] = "StyleTemplate";
             }
        }

        // The store is converted before the document, and both before buildQuery, which reads the
        // document's MimeType.
        ObjectStore daphneOS = getDaphneObjectStore(mctx, objRef);
        Document srcDoc = getDaphneDocument(mctx, objRef);

        // generate the query and perform the search.
        SearchSQL sql = this.buildQuery(srcDoc, mimeTypes);
        SearchScope  ss = new SearchScope(daphneOS);

        // use continuation only when the query calls for it
        Boolean continuable = (SearchUtils.useContinuation(sql.toString()))? true : false;
        // Whether the row set uses continuation depends on the generated SQL text, as judged by
        // SearchUtils.
        RepositoryRowSet rrc = ss.fetchRows(sql, null, null, continuable);

        // One filter, built before the loop, serves every fetch: the DocumentProps set plus the
        // caller's names at level 0.
        XmlFilterMap filterMap = new XmlFilterMap();
        filterMap.clear();
        filterMap.setFilterProperty("DocumentProps");
        filterMap.setFilterProperty(propsList,0);

        XmlHelper xml = new XmlHelper(mctx);

        // We use this to fetch a PublishTemplate
        Properties props;
        Id objId;
        RepositoryRow rr;

        long count = 0;
        Iterator iter = rrc.iterator();

        while (iter.hasNext())
        {
            rr = (RepositoryRow) iter.next();

            // get the Id of the next document
            props = rr.getProperties();
            // Each row yields only the template Id; the full object is fetched by that Id with the
            // shared filter, one fetch per row.
            objId = props.get("Id").getIdValue();

            // get the PublishTemplate as dictated by the property list
            // errors in addDocument are ignored
            PublishTemplate dapPT = Factory.PublishTemplate.fetchInstance(daphneOS, objId,
                                                             filterMap.getPropertyFilter());
            // An exception from addDocument is caught and that template is skipped. count grows
            // only when addDocument returns true, so it can be lower than the row count.
            try {
                if (xml.addDocument(daphneOS, dapPT, propsList, null) )
                   count++;
            }
            catch(Exception e)
            {
            }
        }

        // The count element follows all documents, and the response is the XML text rather than an
        // object collection.
        xml.addLong("count", count);
        mctx.setResponse(xml.getXMLResponse().toString());

    }
}
