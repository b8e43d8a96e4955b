/*
 * Runs a search statement for a document, folder or custom object type and returns the result rows
 * serialized as an XML string with a count. execute validates searchStatement and objType, then
 * scans the parsed select list for "*" and VersionSeries. It builds a per-call property filter and
 * adds the type's extra select properties from SearchUtils. It executes through SearchExecute and
 * hands the rows, the select list and the stores to XmlHelper.addSearchRows. The count element
 * carries the number that addSearchRows returns.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

/**
 * Executes a search for a single object type and returns the results as XML
 */
public class ZMI_Search_SingleObjectTypeExecuteXML extends MethodImplementation {
    public ZMI_Search_SingleObjectTypeExecuteXML(Logger lgrDbg) {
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
    
    protected void execute(MiContext mctx) {
        Object objArg = mctx.rctx.getNamedParameter("searchStatement");
        String sSearchStmnt = null;
        if (objArg instanceof String) {
            sSearchStmnt = (String) objArg;
            
            objArg = mctx.rctx.getNamedParameter("objType");
            Integer iObjType = null;
            if (objArg instanceof Integer) {
                // Only the three object types checked below are accepted; any other Integer throws
                // invalidParameter before a search is built.
                iObjType = (Integer) objArg;
                
                // Supported Object Types
                if (iObjType.intValue() != BaseObject.TYPE_DOCUMENT && 
                    iObjType.intValue() != BaseObject.TYPE_CUSTOMOBJECT &&
                    iObjType.intValue() != BaseObject.TYPE_FOLDER) {
                    throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
                }

                SearchExecute srchEx = new SearchExecute(mctx, sSearchStmnt);
                
                QueryParser.SelectItem[] vSelectList = srchEx.getSelectList();    
                
                boolean allprops = false;
                boolean verSerProp = false;
                
                // Matches ignore case. A "*" item marks a select-all statement and is passed to
                // addSearchRows as allprops. An explicit VersionSeries item means the filter need
                // not request that property again.
                for (int i = 0; i < vSelectList.length; i++) {
                    QueryParser.SelectItem item = vSelectList[i];
                    if (item.propName.equalsIgnoreCase("*"))
                        allprops = true;

                    if (item.propName.equalsIgnoreCase("VersionSeries"))
                        verSerProp = true;
                }
                
                // property filter for the search results
                PropertyFilter pf = new PropertyFilter();
                // Starts with the same includes as SE_PF in ZMI_Search_SingleObjectTypeExecute but
                // is created per call, since the document case may add VersionSeries to it.
                pf.addIncludeProperty(1, null, null, "Id Name", null);
                pf.addIncludeProperty(10, null, null, "SymbolicName SuperclassDescription", null);
                pf.setMaxRecursion(1);
                
                String[] addProps = null;
                switch(iObjType.intValue()) {
                // Documents always end up with VersionSeries fetched, either through the select
                // list or through this filter include.
                case BaseObject.TYPE_DOCUMENT:
                    addProps = SearchUtils.ADDITIONAL_PROPS_DOCUMENT;
                    // make sure VersionSeries is fetched for documents
                    if (!verSerProp)
                        pf.addIncludeProperty(0, null, null, "VersionSeries", null);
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
                
                // Extra properties are registered before execute, so they are part of the query it
                // runs.
                if (addProps != null) {
                    for (int i = 0; i < addProps.length; i++) {
                        srchEx.addAdditionalSelectProp(addProps[i]);
                    }
                }

                // Execute
                Vector vResults = srchEx.execute(pf);
                
                XmlHelper xmlHelp = new XmlHelper(mctx);
                
                ObjectStore[] objstores = srchEx.getObjectStores();
                // iCount is the value addSearchRows reports, and it is written under "count" after
                // the rows have been added.
                int iCount = xmlHelp.addSearchRows(mctx.getDomain(), vResults, iObjType, vSelectList, allprops, objstores);
                
                xmlHelp.addLong("count", iCount);
                
                mctx.setResponse(xmlHelp.getXMLResponse().toString());
            }
            else {
                throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
            }
        }
        else {
            // Reached when searchStatement is missing or is not a String.
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
    }
}
