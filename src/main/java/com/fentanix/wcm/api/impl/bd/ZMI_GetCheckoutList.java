package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.wcm.api.Documents;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * bd implementation that lists the documents checked out by the current user.
 */
public class ZMI_GetCheckoutList extends MethodImplementation
{
    public ZMI_GetCheckoutList(Logger logger1)
    {
        super(logger1);
    }

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#conversionAuthor()
	 */
	protected String conversionAuthor()
	{
		return "dev";
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerCall()
	 */
	protected int tripsPerCall()
	{
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerCallComment()
	 */
	protected String tripsPerCallComment()
	{
		return "";
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerResultItem()
	 */
	protected int tripsPerResultItem()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerResultItemComment()
	 */
	protected String tripsPerResultItemComment()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#prefersRemoteVenue()
	 */
	protected boolean prefersRemoteVenue()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#stronglyPrefersRemoteVenue()
	 */
	protected boolean stronglyPrefersRemoteVenue()
	{
		return false;
	}

    /**
     * One filter is shared by every call and built once in the static block. It fetches only Id,
     * one level deep, with level dependents on.
     */
    private static final PropertyFilter SS_PF = new PropertyFilter();
    static
    {
        SS_PF.addIncludeProperty(1, null, null, "Id", null);
        SS_PF.setLevelDependents(true);
        SS_PF.setMaxRecursion(1);
    }
	protected void execute(MiContext mctx)
	{
		// Get the object from which this call was made to get the object store and session info
    	BaseObjectImpl objRef = mctx.getTargetObject();
    	if (objRef == null)
    	{
    		throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    	}
    	
    	// Get the proplist parameter
    	Object objArg = null;
    	// proplist is optional. A missing value, an empty array or a value that is not a String[]
    	// falls back to the default select list.
    	objArg = mctx.rctx.getNamedParameter("proplist");
    	String[] propsList = null;
    	if (objArg instanceof String[])
    	{
    		propsList = (String[]) objArg;
    	}

    	// Convert the current object store to Daphne.
    	ObjectStore daphneOS = null;
    	
    	BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
    	
    	// Get the Daphne OBJECT STORE that is the binding for this object, and use that from now on.
		daphneOS = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
		if (daphneOS == null)
		{
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
		// Each single quote in the short name is doubled so the name can sit inside the quoted SQL
		// literal below. After inserting, the original quote is at loc and the new one at loc+1,
		// so the search resumes at loc+2. For example, O'Neil becomes O''Neil, and a''b becomes
		// a''''b.
		String strCurrentUser = BdUtil.getCurrentUser(mctx).get_ShortName();
		// loop through and add an extra ' beside each one...
		for (int loc = strCurrentUser.indexOf("'"); loc >= 0; loc = strCurrentUser.indexOf("'", loc+2))
		{
			String tmp = strCurrentUser.substring(0, loc + 1);
			String tmp2 = strCurrentUser.substring(loc+1, strCurrentUser.length());
			strCurrentUser =  tmp + "'" + tmp2;
		}
		Documents docList = 
			(Documents) ObjectFactory.getCollection(Documents.class);
		SearchSQL sql = null;
		sql = new SearchSQL();
		sql.setFromClauseInitialValue("Document", null, true);
        // Only documents whose Creator equals the current user's short name are matched, along
        // with the VersionStatus condition.
        sql.setWhereClause("(VersionStatus=3) AND (Creator = '" + strCurrentUser + "')");
        // Set the select list to the properties the user requested or to some default list if none were asked for...
        String sellist = null;
        // make sure Id is in sellist
        if (propsList != null && propsList.length > 0)
        {
        	// Validate that the requests properties are valid
        	String[] newProps = BdUtil.validateSelectableProps(propsList, "Document", daphneOS);
        	StringBuffer buff = new StringBuffer();
        	for (int i=0;i<newProps.length;i++)
        	{
        		// Add a [ before and ] after to make it a valid property in the select list..
        		if (buff.length() == 0)
        		{
        			buff.append("[" + newProps[i] + "]");
        		}
        		else
        		{
        			buff.append(", [" + newProps[i] + "]");
        		}
        	}
        	// Always make sure that Id is selected so we can fetch it.
    		if (buff.length() == 0)
    		{
    			buff.append("[Id]");
    		}
    		else
    		{
    			buff.append(", [Id]");
    		}
        	sellist = buff.toString();
        }
        else
        {
        	// Default select list, including Id
        	sellist = "[Id], [Name], [Creator], [ContentSize], [DateLastModified], [LastModifier], [MajorVersionNumber], " +
                           "[MinorVersionNumber], [MimeType], [IsReserved], [IsCurrentVersion]";
        }
        sql.setSelectList(sellist);
        SearchScope    ss  = new SearchScope(daphneOS);
        // Whether paging continuation is used is decided from the finished query text.
        Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE; 
            IndependentObjectSet objs = ss.fetchObjects(sql, null, SS_PF, continuable);
            Iterator iter = objs.iterator();
            while (iter.hasNext())
            {
                IndependentObject obj = (IndependentObject)iter.next();
                // Rows that are not Documents are skipped, so the response contains Documents
                // only.
                if (obj instanceof Document)
                {
                    Document daphneDoc = (Document)obj;
					com.fentanix.wcm.api.Document buzzDoc = (com.fentanix.wcm.api.Document) BdConverter.daphne2buzz(mctx, daphneDoc, BdConverter.PROPS_CONVENIENT, null);
					docList.add(buzzDoc);
                }
            }

		mctx.setResponse(docList);
    }
}
