/*
 * Runs a search statement for one object type and returns the matching rows as a BaseObjects
 * collection. execute requires a String searchStatement and an Integer objType, and throws
 * invalidParameter otherwise. It hands the statement to SearchExecute and asks it to also select
 * the extra properties SearchUtils lists for documents, folders or custom objects. It then
 * executes with the static SE_PF filter and converts each row with
 * SearchUtils.convertRowToBaseObject, using the select list and the object stores that
 * SearchExecute reports.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Executes a search for a single object type and returns the results as BaseObjects
 */
public class ZMI_Search_SingleObjectTypeExecute extends MethodImplementation {
    public ZMI_Search_SingleObjectTypeExecute(Logger lgrDbg) {
        super(lgrDbg);
    }

    protected String conversionAuthor() { return "qz"; }
    protected int tripsPerCall() { return 1; }
    protected String tripsPerCallComment() { return ""; }
    protected int tripsPerResultItem() { return 0; }
    protected String tripsPerResultItemComment() { 
        return null; 
    }

    protected boolean prefersRemoteVenue() { return false; }
    protected boolean stronglyPrefersRemoteVenue() { return false; }

    private static final PropertyFilter SE_PF;  
    static {
        // Built once at class load and shared by all calls. It asks for Id and Name and for
        // SymbolicName and SuperclassDescription, with recursion limited to 1.
        SE_PF = new PropertyFilter();
        
        SE_PF.addIncludeProperty(1, null, null, "Id Name", null);
        SE_PF.addIncludeProperty(10, null, null, "SymbolicName SuperclassDescription", null);
        SE_PF.setMaxRecursion(1);
    }

    protected void execute(MiContext mctx) {
        Object objArg = mctx.rctx.getNamedParameter("searchStatement");
        String sSearchStmnt = null;
        if (objArg instanceof String) {
            sSearchStmnt = (String) objArg;
            
            objArg = mctx.rctx.getNamedParameter("objType");
            Integer iObjType = null;
            if (objArg instanceof Integer) {
                iObjType = (Integer) objArg;
            }
            else {
                throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
            }
            
            SearchExecute srchEx = new SearchExecute(mctx, sSearchStmnt);
            
            // The select list is taken from the statement as written and is passed to each row
            // conversion later.
            QueryParser.SelectItem[] vSelectList = srchEx.getSelectList();    
            
            // make sure everything that might be required is available
            String[] addProps = null;
            // Any other object type gets no extra select properties and still runs the search as
            // written.
            switch(iObjType.intValue()) {
            case BaseObject.TYPE_DOCUMENT:
                addProps = SearchUtils.ADDITIONAL_PROPS_DOCUMENT;
                break;

            case BaseObject.TYPE_FOLDER:
                addProps = SearchUtils.ADDITIONAL_PROPS_FOLDER;
                break;

            case BaseObject.TYPE_CUSTOMOBJECT:
                addProps = SearchUtils.ADDITIONAL_PROPS_CUSTOM_OBJECT;
                break;

            default:
                break;
            }

            if (addProps != null) {
                for (int i = 0; i < addProps.length; i++) {
                    srchEx.addAdditionalSelectProp(addProps[i]);
                }
            }

            // Execute
            BaseObjects buzzObjects = ObjectFactory.getCollection(BaseObjects.class);      
            // The additional select properties must be registered before this call.
            // getObjectStores is read after it and passed to every row conversion.
            Vector vResults = srchEx.execute(SE_PF);
            ObjectStore[] objstores = srchEx.getObjectStores();
            
            // Convert to result types
            for (Iterator it = vResults.iterator(); it.hasNext();) {
                Object row = it.next();
                BaseObjectImpl boi = SearchUtils.convertRowToBaseObject(row, mctx, objstores, vSelectList);
                
                // place in result collection
                if (boi != null) {
                    // Rows that convert to null are dropped, so the collection can hold fewer
                    // items than vResults.
                    buzzObjects.add(boi);
                }
            }
            
            mctx.setResponse(buzzObjects);
        }
        else {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
    }
}
