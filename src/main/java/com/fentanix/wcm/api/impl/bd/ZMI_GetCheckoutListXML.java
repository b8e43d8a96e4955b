/*
 * Builds an XML response listing the documents that the current user created and whose
 * VersionStatus is 3, along with a count of how many were added. The target object's object store
 * is converted to the other API's ObjectStore and used as the search scope. Before searching, the
 * store is refreshed if Id or DisplayName is missing. The current user's short name is fetched,
 * its single quotes are doubled, and it is placed in the WHERE clause. Each Document result is
 * written through XmlHelper.addDocument, and the final XML string becomes the method response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.User;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;

import java.util.Iterator;

public class ZMI_GetCheckoutListXML extends MethodImplementation
{

    public ZMI_GetCheckoutListXML(Logger logger)
    {
        super(logger);
    }

    protected String conversionAuthor()
    {
        return "aim";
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
     * Filter applied to search results: it fetches Id, MimeType and Name at depth 1, limits
     * recursion to one level and includes dependent objects at that level.
     */
    private static final PropertyFilter SS_PF = new PropertyFilter();
    static
    {
        // =============================== SEARCH PROPERTY FILTER ===============================
        SS_PF.addIncludeProperty(1, null, null, "Id MimeType Name", null);
        SS_PF.setMaxRecursion(1);
        SS_PF.setLevelDependents(true);
    }

    /** execute */
    protected void execute(MiContext mctx)
    {
        /** -------- TargetObject: check parameter --------- */
        BaseObjectImpl objRef = mctx.getTargetObject();
        // A missing target object is rejected before any server call, and the error uses the
        // session's locale.
        if( objRef == null )
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        // This value may be null or empty, and in that case every column is selected with "*"
        // further down.
        String propList[] = (String[])mctx.rctx.getNamedParameter("proplist");

        ObjectStore os = null;
        Object objOS = objRef.getObjectStore();
        // Only an ObjectStoreImpl is converted; any other value leaves os null and fails the check
        // that follows.
        if( objOS instanceof ObjectStoreImpl )
        {
            os = (ObjectStore)BdConverter.buzz2daphne(mctx,
                                                      (BaseObjectImpl)objOS,
                                                      BdConverter.PROPS_CONVENIENT);
        }
        if( os == null )
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        XmlFilterMap filterMap = new XmlFilterMap();

        // The refresh happens only when Id or DisplayName is absent. clear() afterwards keeps the
        // ObjectStoreProps setting out of the user fetch that reuses filterMap, so the refresh
        // must come before the ShortName filter is set.
        if ( ! (os.getProperties().isPropertyPresent("Id") && os.getProperties().isPropertyPresent("DisplayName")))
        {
            filterMap.setFilterProperty("ObjectStoreProps");
            os.refresh(filterMap.getPropertyFilter());
            filterMap.clear();
        }

        filterMap.setFilterProperty("ShortName", 1);
        // Only ShortName is requested, at depth 1, for the current user of the domain's
        // connection.
        User usr = Factory.User.fetchCurrent(mctx.getDomain().getConnection(), filterMap.getPropertyFilter());
        
        String userName = usr.get_ShortName();
        
        // Double every single quote so the name can be embedded in the SQL string literal
        int loc = userName.indexOf("\'");
        // Each pass inserts a second quote right after the one found, then resumes searching two
        // characters later, past both quotes, so an inserted quote is never doubled again. For
        // example, O'Neil (quote at index 1) becomes O''Neil, and the next search starts at index
        // 3 and finds nothing.
        while( loc >= 0 ){
          String tmp = userName.substring(0, loc+1);
          String tmp2 = userName.substring(loc+1, userName.length());
          userName = tmp + "\'" + tmp2;
          loc = userName.indexOf("\'", loc+2);
        }
        
        /** create sql */
        SearchSQL sql = null;
        
        sql = new SearchSQL();
        sql.setFromClauseInitialValue("Document", null, true);
        // Matches documents whose VersionStatus is 3 and whose Creator equals the escaped short
        // name.
        sql.setWhereClause("(VersionStatus = 3) AND (Creator = '" + userName + "')");
        
        // Selectlist          
        String sellist = null;
        if( propList != null && propList.length > 0 )
        {
            StringBuffer selectbuff = new StringBuffer();
            String newPropList[] = BdUtil.validateSelectableProps(propList, "Document", os);
            // These fixed columns are always selected ahead of the caller's names. The caller's
            // names are first passed through BdUtil.validateSelectableProps against the Document
            // class in this store.
            selectbuff.append("[Id], [ClassDescription], [IsCurrentVersion], [IsReserved], [VersionStatus], [IsVersioningEnabled], [MimeType], [MajorVersionNumber], [MinorVersionNumber], [VersionSeries], [CurrentVersion]");
            for( int i = 0; i < newPropList.length; i++)
            {
                selectbuff.append(", [" + newPropList[i] + "]");
            }

            sellist = selectbuff.toString();
        }
        else
        {
            sellist = "*";
        }
                
        sql.setSelectList(sellist);

        XmlHelper xml = new XmlHelper(mctx);
        long count = 0;
        SearchScope ss = new SearchScope(os);
        // Whether the search uses continuation is decided by SearchUtils.useContinuation from the
        // generated SQL text.
        Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
        IndependentObjectSet objs = ss.fetchObjects(sql, null, SS_PF, continuable);
        Iterator it = objs.iterator();
        while (it.hasNext())
        {
            IndependentObject obj = (IndependentObject)it.next();
            // Results that are not Documents are skipped and not counted.
            if ( obj instanceof Document)
            {
                Document doc = (Document)obj;
                try
                {
                    // addDocument receives the caller's original propList rather than the
                    // validated one. count grows only when addDocument returns true, and a
                    // document that throws is skipped without failing the whole call.
                    if (xml.addDocument(os, doc, propList, null))
                        count++;
                }
                catch (Exception e) 
                {
                    continue;
                }
            }
        }
        
        // The count reports the documents actually added, which can be fewer than the search
        // returned.
        xml.addLong("count", count);
        mctx.setResponse(xml.getXMLResponse().toString());
    }
}
