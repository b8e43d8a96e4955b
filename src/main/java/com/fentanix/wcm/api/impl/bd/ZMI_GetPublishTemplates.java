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
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.api.PublishTemplates;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 *  Get PublishTemplates
 */
public class ZMI_GetPublishTemplates extends MethodImplementation
{
   /*******************************************************************************************/
    public ZMI_GetPublishTemplates(Logger logger)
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
        // Doubles each single quote so the value stays inside its quoted literal, e.g. a'b becomes
        // a''b. A null value is returned as null.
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
            // This output-format test is joined with AND inside the style-template branch, so it
            // never filters out templates whose StyleTemplate is null.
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
                // OR goes only between terms, e.g. {"text/html","application/pdf"} gives
                // (st.OutputFormat='text/html' OR st.OutputFormat='application/pdf').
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

        // The returned text ends with "))", which closes the two groups still open after the
        // InputFormats test. It then adds an ORDER BY, so templates come back oldest first.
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
        // These aliases must match the pt. and st. prefixes written into buildWhereClause.
        String aliasPT = "pt";
        String aliasST = "st";

        sql = new SearchSQL();

        // Generate select list
        selectList = aliasPT + ".Id, " + aliasPT + ".DateCreated, " + aliasPT + ".StyleTemplate";
        // Only the Id is read from each row; the template itself is fetched separately with the
        // caller's property filter.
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

        // Because the join is a left outer join, templates with no style template still return a
        // row, with the st columns null. Both from-clause entries include subclasses.
        sql.setWhereClause(strWhereClause);

        return sql;
    }

    // Convert the PublishTemplate to Buzz; returns null if the result is not a PublishTemplate.
    private PublishTemplate checkAndConvertPublishTemplate(MiContext mctx,
                                    com.fentanix.api.publishing.PublishTemplate dapPT)
    {
        PublishTemplate buzzPT = null;
        // Anything the converter returns other than a PublishTemplate yields null, which the
        // caller skips.
        BaseObjectImpl  boi    = BdConverter.daphne2buzz(mctx, dapPT, BdConverter.PROPS_CONVENIENT, null);
        if (boi instanceof PublishTemplate)
            buzzPT = (PublishTemplate) boi;
        
        return (buzzPT);
    }

    /**
     * Converts the target's object store and makes sure Id and DisplayName are loaded. Throws an
     * invalid-parameter exception when the conversion gives null.
     */
    private ObjectStore getDaphneObjectStore(MiContext mctx, BaseObjectImpl objRef)
    {
        ObjectStore daphneOS = null;
        BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();

        // convert the BuzzObjectStore to a Daphne ObjectStore
        daphneOS = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        if (daphneOS == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        // check if we need to refresh the ObjectStore
        // we need the Id and DisplayName
        XmlFilterMap filterMap = new XmlFilterMap();
        // Refreshing only when a property is absent avoids an extra round trip when both are
        // already loaded.
        if (!(daphneOS.getProperties().isPropertyPresent("Id") &&
              daphneOS.getProperties().isPropertyPresent("DisplayName")))
        {
           filterMap.setFilterProperty("ObjectStoreProps");
           daphneOS.refresh(filterMap.getPropertyFilter());
        }

        return daphneOS;
    }

    /**
     * Converts the target to a Document with Id and MimeType loaded, because MimeType is inlined
     * into the where clause. Any other target type is an invalid parameter.
     */
    private Document getDaphneDocument(MiContext mctx, BaseObjectImpl objRef)
    {
        Document srcDoc = null;
        EngineObject eo = null;

        eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        if (eo instanceof Document)
        {
            srcDoc = (Document) eo;
            // check if we need a refresh
            if (!(srcDoc.getProperties().isPropertyPresent("Id") &&
                  srcDoc.getProperties().isPropertyPresent("MimeType")))
            {
                // Loads just the two named properties rather than the whole document.
                srcDoc.refresh( new String[] { "Id", "MimeType" } );
            }
        }
        else throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        return srcDoc;
    }

    /*******************************************************************************************/
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl  objRef = mctx.getTargetObject();
        if (objRef == null)
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // The mimeTypes parameter is copied into an array in the same order. An empty vector means
        // no output-format filter.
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
        // Any proplist value that is not a String[] is treated as no list.
        if (objArg instanceof String[]) {
             propsList = (String[]) objArg;
        }

        ObjectStore daphneOS = getDaphneObjectStore(mctx, objRef);
        Document srcDoc = getDaphneDocument(mctx, objRef);

        //--------------------------------------------------------------------
        PropertyFilter oPF = new PropertyFilter();
        if (propsList != null && propsList.length > 0)
        {
            // fetch the properties passed by the caller
            StringBuffer propsToGet = new StringBuffer();
            // The filter takes one space-separated string of names, e.g. {"Name"} gives "Name Id
            // Description Creator DateCreated StyleTemplate". Names the caller already listed
            // appear twice.
            for (int i = 0; i < propsList.length; i++)
            {
                propsToGet.append(propsList[i] + " ");
            }
            // always fetch the Id, Description, Creator, DateCreated and StyleTemplate
            propsToGet.append("Id ");
            propsToGet.append("Description ");
            propsToGet.append("Creator ");
            propsToGet.append("DateCreated ");
            propsToGet.append("StyleTemplate");
            // A recursion depth of 0 keeps object-valued properties unexpanded.
            oPF.addIncludeProperty(0, null, null, propsToGet.toString(), null);
        }
        else
        {
            // no property list given: fetch all singleton properties
            oPF.addIncludeType(0, null, null, FilteredPropertyType.ANY_SINGLETON, null);
        }

        //--------------------------------------------------------------------

        PublishTemplates  buzzPTs = (PublishTemplates) ObjectFactory.getCollection(PublishTemplates.class);

        // generate the query and perform the search.
        SearchSQL sql = this.buildQuery(srcDoc, mimeTypes);
        SearchScope  ss = new SearchScope(daphneOS);

        // use continuation only when the query calls for it
        Boolean continuable = (SearchUtils.useContinuation(sql.toString()))? true : false;
        // Continuation is chosen from the generated SQL text. Page size and filter are passed as
        // null.
        RepositoryRowSet rrc = ss.fetchRows(sql, null, null, continuable);

        // We use this to fetch a PublishTemplate
        Properties props = null;
        Id objId = null;
        RepositoryRow rr = null;

        // Each row costs one more fetchInstance call to load the template with the filter built
        // above.
        Iterator iter = rrc.iterator();
        while (iter.hasNext())
        {
           rr = (RepositoryRow) iter.next();

           // get the Id of the next document
           props = rr.getProperties();
           objId = props.get("Id").getIdValue();

           // get the PublishTemplate as dictated by the property list
           com.fentanix.api.publishing.PublishTemplate dapPT =
              Factory.PublishTemplate.fetchInstance(daphneOS, objId, oPF);

           // convert to buzz; anything that is not a PublishTemplate is skipped
           PublishTemplate buzzPT = this.checkAndConvertPublishTemplate(mctx, dapPT);
           // Skipped rows mean the collection can hold fewer templates than the query returned.
           if (buzzPT != null)
              buzzPTs.add(buzzPT);
        }

        // An empty collection is returned when nothing matched.
        mctx.setResponse(buzzPTs);
    }

}
