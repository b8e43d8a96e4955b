/*
 * Loads a stored search definition as XML, from a content element of an engine object or from a
 * string, and keeps its root element for all later work. validateSearchXML walks that tree, throws
 * a localized BaseRuntimeException at the first rule broken, and otherwise returns a SearchInfo
 * summary. execute must run before getSearchResults or getSearchResultsXML. It clones the tree,
 * merges execute-time object stores and options, and builds one ExecuteData per searchclause. It
 * then runs one SearchExecute search per document, folder or customobject clause, keeping the rows
 * in m_SearchResults and the requested columns in m_reqProps. The remaining public methods read
 * stores, merge option and where properties from the loaded XML, and getUIContentXML strips hidden
 * parts from it in place.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.constants.RequiredState;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchTemplateContent;
import com.fentanix.api.query.SearchTemplateContentItem;
import com.fentanix.api.query.SearchTemplateFolder;
import com.fentanix.api.query.SearchTemplateParameters;
import com.fentanix.api.query.SearchTemplateSubclass;
import com.fentanix.api.query.SearchTemplateWhereProperty;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Util;
import com.fentanix.wcm.api.impl.WcmString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Low level Stored Search Execution class.
 */

public class StoredSearchExecute
{
    /**
     * Root element of the XML parsed at construction. validateSearchXML, getObjectStores,
     * getMergeOption and getWhereProps read it directly, execute works on a deep clone of it, and
     * getUIContentXML removes nodes from it in place.
     */
    private Node m_domSrchContRoot = null;
    /**
     * One slot per searchclause element, filled by execute at the clause's index. Slots for
     * clauses whose class is not document, folder or customobject stay null, and both result
     * getters skip null slots.
     */
    private SSResultsInfo [] m_SearchResults = null;
    /**
     * Recreated at the start of every execute. It is filled first by getExecuteData with augmented
     * select names and then by parseSelectStatement with each clause's select names.
     */
    private RequestedProps m_reqProps = null;
    /**
     * Alias of one of the three vectors inside m_reqProps, chosen per clause by class, so
     * parseSelectStatement appends straight into that class's list. It is null when the clause
     * class matches none of the three.
     */
    private Vector m_currentReqProps = null;
    /**
     * Set only by the first execute on this instance. Later runs search the stores they resolve
     * themselves but keep this first array for row conversion in the result getters and for folder
     * lookups in addFoldersToExeData.
     */
    private ObjectStore [] m_objectStores = null;
    /**
     * Context saved by execute; getObjectStores(Node) takes the domain from it, so it must be set
     * before store references are resolved.
     */
    private MiContext m_mctx = null;
    /**
     * Read only by getObjectStores(), which lists its element children instead of the objectstores
     * node of the loaded XML whenever it is non-null.
     */
    private Node m_mergedObjectStores = null;
    /**
     * Engine object the XML was read from, passed to SearchExecute.executeSearch on every search;
     * it stays null when the instance is built from a string.
     */
    private EngineObject m_EOSearchObj = null;
    private boolean m_useVSFilter = false;  // if true we use the SS_PFVS filter

    /**
     * Describes a Search Template. The execution data for the search to be performed
     */
    public static class ExecuteData
    {
        /**
         * Symbolic class name of the matching searchclause, set by getExecuteData only for
         * document, folder and customobject clauses. Entries for other clauses keep null, so the
         * case-insensitive matches in execute and getExecuteData never select them.
         */
        String                      searchClauseFromClass = null;
        /**
         * Parameters handed to SearchExecute. getExecuteData sets the maximum record count, and
         * the add* helpers fill in where properties, subclasses, folders, content items and the
         * augmented select list.
         */
        SearchTemplateParameters    templateData = null;
        
        /**
         * Package-private, so instances are built by code in this package; each gets its own
         * parameters object, so settings never leak between clauses.
         */
        ExecuteData()
        {
        	templateData = new SearchTemplateParameters();
        }
    }
    
    /**
     * Properties that need to be returned in search. "*" indicates all properties are returned.
     */
    protected static class RequestedProps
    {
    	/**
    	 * Names requested for document clauses. A "*" entry means all properties, and names may
    	 * repeat because nothing here removes duplicates.
    	 */
    	Vector reqProps_doc  = new Vector();
    	/**
    	 * Names requested for folder clauses, filled in the same way as the document list.
    	 */
    	Vector reqProps_fld  = new Vector();
    	/**
    	 * Names requested for customobject clauses, filled in the same way as the document list.
    	 */
    	Vector reqProps_cust = new Vector();
    }
    
    // *****************************************************************
    // Helper classes used by StoredSearchExecute
    // *****************************************************************
    private static class SSResultsInfo
    {
        /**
         * Rows returned by SearchExecute.executeSearch for one clause; getSearchResults and
         * getSearchResultsXML iterate them in order.
         */
        Vector vRowResults;
        /**
         * Class symbolic name of the clause, used by getSearchResultsXML to choose the object type
         * number and the requested-props vector.
         */
        String sFromClass;
    }
    
    /**
     * Outcome of one pruning step, returned by removeWhereConditionProp and
     * removeVerityContentCondition and applied to the DOM by the caller, which owns the parent
     * node.
     */
    private static class RemoveWhereParts
    {
        // 0 = Nothing to do
        // 1 = Remove this where/operator
        // 2 = Replace child in parent with nReplace
        int iResult;
        /**
         * Meaningful only when iResult is 2: the node that takes the pruned operator's place in
         * its parent.
         */
        Node nReplace = null;
    }

    /**
     * One class and property pair gathered by getWhereProps; addPropPair keeps each pair once,
     * comparing both parts case-insensitively.
     */
    private static class WherePropsPair
    {
        String className;
        String propName;
    }

    /**
     * Describes a search.
     * <p>
     * Search type 0 = neither search nor template node, 1 = search node, 2 = template node
     *
     */
    protected static class SearchInfo
    {
        /**
         * Set by validateSearchXML; when a searchtype holds both a search and a template child,
         * the search child wins and the value is 1.
         */
        int searchType;
        /**
         * Distinct Integer types 1, 2 or 15 from validateSearchClauses, in the order first seen;
         * common clauses add nothing.
         */
        Vector searchingObjectTypes;
        /**
         * Title and mimetype are copied from searchspec attributes without any checks.
         */
        String srchTitle;
        String mimeType;
        /**
         * Store names joined with ";" by validateObjectStores; for example, stores named A then B
         * give "A;B".
         */
        String searchingObjectStores;
        /**
         * True when at least one common searchclause has a where child; false otherwise.
         */
        boolean bHasCommonConditions;
    }



    /**
     * Internal used by StoredSearchExecute
     * 
     *
     */
    private static class VerityOperators
    {
        /**
         * Operator value as returned by SearchUtils.whereOperToVal for a verity sub-item node
         * name.
         */
        int operatorVal;
        /**
         * Node names, compared case-insensitively, that may appear as direct element children of
         * that operator.
         */
        String [] allowedChildNodes;
        
        VerityOperators(int operatorVal, String [] allowedChildNodes)
        {
            this.operatorVal = operatorVal;
            this.allowedChildNodes = allowedChildNodes;
        }
    };
    
    /**
     * Lookup table used by validateVerityContentSubItem. The search is linear, the first entry
     * whose operatorVal equals the node's value supplies the allowed child names, and any child
     * name outside that list throws.
     */
    private final VerityOperators [] verityOpValidation = 
    {
        new VerityOperators(
            15,
            new String [] {
            "verityall",
            "verityany",
            "verityin",
            "verityparagraph",
            "veritysentence",
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            17,
            new String [] {
            "verityall",
            "verityany",
            "verityin",
            "verityparagraph",
            "veritysentence",
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            27,
            new String [] {
            "verityparagraphall",
            "verityparagraphany",
            "veritysentence",
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            28,
            new String [] {
            "veritysentence",
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            29,
            new String [] {
            "veritysentence",
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            33,
            new String [] {
            "veritysentenceall",
            "veritysentenceany",
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            34,
            new String [] {
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            35,
            new String [] {
            "veritynear",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            24,
            new String [] {
            "veritynearany",
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            25,
            new String [] {
            "verityphrase",
            "verityunit"
            }
        ),
        new VerityOperators(
            30,
            new String [] {
            "verityphraseall",
            "verityphraseany",
            "verityunit"
            }
        ),
        new VerityOperators(
            31,
            new String [] {
            "verityunit"
            }
        ),
        new VerityOperators(
            32,
            new String [] {
            "verityunit"
            }
        ),
    }; 

    /**
     * Master constructor for stored search executor.<br>
     * The following methods should be called to return search results<br>
     * 1) execute<br>
     * 2) getSearchResults or getSearchResultsXML<br>
     * <p>
     * internal use only
     * 
     * @param eoSearchObj    searchobject from contentelements 
     * @param iContElement   index (0 based) to contentement list.
     */
    public StoredSearchExecute(EngineObject eoSearchObj, int iContElement)
    {
        // init runs before the content is read, so result state and the filter flag start reset.
        init();
        // Opens the content stream of the element at index iContElement of the ContentElements
        // property and hands it to loadXML.
        InputStream instr = getContent(eoSearchObj, iContElement);
        loadXML(instr);
        // Kept so execute can pass the source object to SearchExecute for every clause.
        m_EOSearchObj = eoSearchObj;
    }
    
    /**
     * Constructor where SearchXML is passed in.
     * The following methods should be called to return search results<br>
     * 1) execute<br>
     * 2) getSearchResults or getSearchResultsXML<br>
     *<p>
     * @param searchXML
     * <br>Error Msg Id(s): api.SSExecute.StoredSearchExecute
     */
    public StoredSearchExecute(String searchXML)
    {
        init();
        try 
        {
            // Encodes the string as UTF-8 for the parser. loadXML is inside the same try, so a
            // parse failure is also rethrown as the localized "Problem reading XML string" error,
            // with the original exception attached as cause.
            ByteArrayInputStream bytestr = new ByteArrayInputStream(searchXML.getBytes("UTF-8"));
            loadXML(bytestr);
        } 
        catch (Exception e) 
        {
            BaseRuntimeException bre = new BaseRuntimeException(
                WcmString.localize(
                    Locale.getDefault(), 
                    "api.SSExecute.StoredSearchExecute",
                    "Unexpected: Problem reading XML string"
                )
            );
            ExceptionUtil.initCause( bre, e );
            throw bre;
        }
    }

    /**
     * Internal use only
     * 
     * @param eoSearchObj    searchobject from contentelements 
     * @param iContElement   index (0 based) to contentement list.
     * @param bAddVerSerToPF - true means add versionseries to property filter
     */
    public StoredSearchExecute(EngineObject eoSearchObj, int iContElement, boolean bAddVerSerToPF)
    {
        init();
        // With the flag set, execute passes SS_PFVS, which adds VersionSeries to the row property
        // filter, instead of SS_PF.
        if (bAddVerSerToPF)
        	m_useVSFilter = true;
        InputStream instr = getContent(eoSearchObj, iContElement);
        loadXML(instr);
        m_EOSearchObj = eoSearchObj;
    }
    
    /**
     * Call to determine if the searchxml is correctly formated against the searchxml schema.
     * <p>
     * Call this before calling execute for searchxml.
     * <p>
     * 
     * @return SearchInfo instance
     * <br>Error Msg Id(s):
     * <br>api.SSExecute.validateSearchXML1
     * <br>api.SSExecute.validateSearchXML2
     * <br>api.SSExecute.validateSearchXML3
     */
    public SearchInfo validateSearchXML()
    {
        // Checks run in document order and stop at the first failure: version, searchspec
        // attributes, searchtype, object stores, criteria, then options.
        SearchInfo srchInfo = new SearchInfo();
        // The version child must carry a non-empty dtd attribute, otherwise validateSearchXML1 is
        // thrown.
        Node ssVer = SearchUtils.getChildNodeNamed(m_domSrchContRoot, "version");
        String dtd = SearchUtils.getAttributeNamed(ssVer, "dtd");
        if (dtd == null || dtd.length() == 0)
            throw new BaseRuntimeException(
                WcmString.localize(
                    Locale.getDefault(),
                    "api.SSExecute.validateSearchXML1",
                    "Missing DTD attribute."
                )
            );
        
        Node ssSearchSpec = SearchUtils.getChildNodeNamed(m_domSrchContRoot, "searchspec");
        
        srchInfo.srchTitle = SearchUtils.getAttributeNamed(ssSearchSpec, "title");
        srchInfo.mimeType = SearchUtils.getAttributeNamed(ssSearchSpec, "mimetype");
        // When present, versionselection must be allversions, none, currentversion or
        // releasedversion in any letter case; for example, "CurrentVersion" passes.
        String strVerSelect = SearchUtils.getAttributeNamed(ssSearchSpec, "versionselection");
        if (strVerSelect != null) 
        {
            if (strVerSelect.compareToIgnoreCase("allversions") != 0 &&
                strVerSelect.compareToIgnoreCase("none") != 0 &&
                strVerSelect.compareToIgnoreCase("currentversion") != 0 &&
                strVerSelect.compareToIgnoreCase("releasedversion") != 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(),
                        "api.SSExecute.validateSearchXML2",
                        "Invalid version selection attribute."
                    )
                );
            }
        } 
        else
        {
            // searchallversions is checked only when versionselection is absent, and must then be
            // true or false in any letter case.
            String strSearchAll = SearchUtils.getAttributeNamed(ssSearchSpec, "searchallversions");
            if (strSearchAll != null &&
                strSearchAll.compareToIgnoreCase("false") != 0 &&
                strSearchAll.compareToIgnoreCase("true") != 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(),
                        "api.SSExecute.validateSearchXML3",
                        "Invalid searchallversions attribute."
                    )
                );
            }
        }
        Node ssSearchType = SearchUtils.getChildNodeNamed(ssSearchSpec, "searchtype");
        Node st = SearchUtils.getChildNodeNamed(ssSearchType, "template");
        Node ss = SearchUtils.getChildNodeNamed(ssSearchType, "search");
        // searchType 1 for a search child, 2 for only a template child, and 0 when neither is
        // present; this is recorded only, never rejected.
        if (ss != null) 
            srchInfo.searchType = 1;
        else if (st != null)
            srchInfo.searchType = 2;
        else
            srchInfo.searchType = 0;
        
        // Get Stored Searched ObjectStore
        Node ssObjStores = SearchUtils.getChildNodeNamed(ssSearchSpec, "objectstores");
        // Throws on a bad mergeoption or malformed objectstore children and returns the store
        // names joined by ";".
        srchInfo.searchingObjectStores = validateObjectStores(ssObjStores);
        
        // SearchCriteria
        Node ssSearchCriteria = SearchUtils.getChildNodeNamed(ssSearchSpec, "searchcriteria");
        // Validates folders and every searchclause, filling searchingObjectTypes and
        // bHasCommonConditions in srchInfo.
        validateSearchCriteria(ssSearchCriteria, srchInfo);
        
        // Options
        Node ssOptions = SearchUtils.getChildNodeNamed(ssSearchSpec, "options");
        // Options are optional; when present, only their maxrecords attribute is checked.
        if (ssOptions != null)
            validateOptions(ssOptions);
        
        return srchInfo;
    }
    
    /**
     * Default row filter for execute, built once in the static block below with Id, Name,
     * SymbolicName and SuperclassDescription and a recursion depth of 1.
     */
    private static final PropertyFilter SS_PF = new PropertyFilter();
    private static final PropertyFilter SS_PFVS;  // contains versionseries also
    
    /**
     * Runs once when the class is loaded. Both filters get the same space-separated name list, and
     * SS_PFVS receives VersionSeries as a second include.
     */
    static
    {
        // The names are joined with single spaces into one include string, "Id Name SymbolicName
        // SuperclassDescription".
        StringBuffer propsToGet = new StringBuffer();    
        // List of properties needed from Class Document/Folder/CustomObject in ObjectStore Search
        propsToGet.append("Id");
        propsToGet.append(" ");
        propsToGet.append("Name");
        propsToGet.append(" ");
        propsToGet.append("SymbolicName");
        propsToGet.append(" ");
        propsToGet.append("SuperclassDescription");
        SS_PF.addIncludeProperty(10, null, null, propsToGet.toString(), null);
        SS_PF.setMaxRecursion(1); // go 1 deep fetch if we need it
    
        // Same four names as SS_PF, so switching filters only adds VersionSeries and never drops a
        // column.
        SS_PFVS = new PropertyFilter(); 
        SS_PFVS.addIncludeProperty(10, null, null, propsToGet.toString(), null);
        SS_PFVS.addIncludeProperty(0, null, null, "VersionSeries", null);
        SS_PFVS.setMaxRecursion(1); // go 1 deep fetch if we need it
        
    }    

    /**
     * Execute the search<br>
     * After this is called call getSearchResults or getSearchResultsXML to obtain the results
     * <p>
     * internal use only
     * 
     * @param mctx             - context
     * @param nExecuteData     - over right execution data (can be null).
     */
    public void execute(MiContext mctx, Node nExecuteData)
    {
        // A new RequestedProps on every call, so columns from an earlier execute do not carry
        // over. It must exist before getExecuteData runs, because that method appends augmented
        // select names to it.
        m_reqProps = new RequestedProps();
        m_mctx = mctx;
        // Works on a deep copy, so merged stores and options affect only this run and
        // m_domSrchContRoot stays as loaded.
        Node ssRoot = m_domSrchContRoot.cloneNode(true);
        
        Node ssSearchSpec = SearchUtils.getChildNodeNamed(ssRoot, "searchspec");
        Node exeObjStores = null;
        // Execute-time object stores replace the stored list entirely; mergeObjectStores also
        // copies the stored mergeoption onto them when their own is missing.
        if (nExecuteData != null)
            exeObjStores = SearchUtils.getChildNodeNamed(nExecuteData, "objectstores");
        if (exeObjStores != null)
        {
            // Merge objectstores
            mergeObjectStores(exeObjStores, ssSearchSpec);
        }
        
        // Determine the objectstores to search
        Node nObjStores = SearchUtils.getChildNodeNamed(ssSearchSpec, "objectstores");
        // Stores are resolved from the clone after any merge, so overrides take effect for this
        // search even though m_objectStores keeps the first run's array.
        ObjectStore [] objStores = getObjectStores(nObjStores);
        if (m_objectStores == null) // first time
            m_objectStores = objStores;
        
        // Determine Merge Mode
        MergeMode mergeMode = getMergeMode(nObjStores);
        
        Node exeOptions = null;
        if (nExecuteData != null)
            exeOptions = SearchUtils.getChildNodeNamed(nExecuteData, "options");
        // The options merge runs before maxrecords is read, so an execute-time maxrecords
        // overrides the stored value.
        if (exeOptions != null)
            mergeOptions(exeOptions, ssSearchSpec);
        
        // Determine options.maxrecords
        exeOptions = SearchUtils.getChildNodeNamed(ssSearchSpec, "options");
        // Zero when the options node or its maxrecords attribute is missing.
        int maxRecords = getMaxRecords(exeOptions);

        // One ExecuteData per clause, in clause order, each capped at maxRecords; this step also
        // seeds m_reqProps with any augmented select lists.
        ExecuteData [] exeDataArr = getExecuteData(nExecuteData, ssSearchSpec, maxRecords);
        
        // Get each of the searchclause nodes and execute the search for each one.
        Node ssSrchCriteria = SearchUtils.getChildNodeNamed(ssSearchSpec, "searchcriteria");
        Node nSrchClauses = SearchUtils.getChildNodeNamed(ssSrchCriteria, "searchclauses");
        // Element children of searchclauses in document order; the index i ties each clause to its
        // slot in m_SearchResults.
        Vector ssSrchClauses = SearchUtils.getChildElementNodes(nSrchClauses);
      
        // Run the search
        int iNumClauses = ssSrchClauses.size();
        
        // total search results returned will be 1 per searchclause
        this.m_SearchResults = new SSResultsInfo[iNumClauses];
        for (int i=0;i<iNumClauses;i++)
        {
            Node ssSrchClause = (Node) ssSrchClauses.get(i);
            
            // Class symbolic name from the clause's from/class node; common clauses fail the test
            // below and leave their slot null.
            String sFromClass = getFromClassName(ssSrchClause);

            // We ignore common searches
            if (sFromClass.compareToIgnoreCase("document")       != 0 &&
                sFromClass.compareToIgnoreCase("folder")         != 0 &&
                sFromClass.compareToIgnoreCase("customobject")   != 0
            )
            continue;
                
            // Get search criteria from xml file
            ExecuteData executeData = null;
            // Takes the first ExecuteData whose class matches. Each document, folder or
            // customobject clause has its own entry, so a match always exists, but two clauses of
            // the same class both receive the first entry.
            for (int j=0;j<exeDataArr.length;j++)
            {
                if (sFromClass.equalsIgnoreCase(exeDataArr[j].searchClauseFromClass))
                {
                    executeData = exeDataArr[j];
                    break;
                }
            }

            // Determine the Properties to return for each searchclause
            // m_reqProps_doc
            // m_reqProps_fld
            // m_reqProps_cust
            m_currentReqProps = null;
            // m_reqProps was just created, so this branch only picks the class vector; two clauses
            // of the same class append to one shared list.
            if (m_reqProps != null)
            {
                if (sFromClass.equalsIgnoreCase("document"))
                    m_currentReqProps = m_reqProps.reqProps_doc;
                else if (sFromClass.equalsIgnoreCase("folder"))
                    m_currentReqProps = m_reqProps.reqProps_fld;
                else if (sFromClass.equalsIgnoreCase("customobject"))
                    m_currentReqProps = m_reqProps.reqProps_cust;
            }

            // parseSelectStatement parses the searchclause/select and adds
            // the selected property names to the current requested properties.
            parseSelectStatement(ssSrchClause);

            // Perform the search at the ObjectStore level
            SearchExecute srchEx = new SearchExecute(mctx);
            Vector vResults = null;
            // The filter was fixed at construction; maxRecords is passed here as well as inside
            // the template parameters.
            if( this.m_useVSFilter )
            	vResults = srchEx.executeSearch(m_EOSearchObj, executeData, objStores, mergeMode, maxRecords, SS_PFVS);
            else	
            	vResults = srchEx.executeSearch(m_EOSearchObj, executeData, objStores, mergeMode, maxRecords, SS_PF);
            
            // Stored at index i, so the results follow clause order and getSearchResults returns
            // rows clause by clause.
            SSResultsInfo srchResults = new SSResultsInfo();
            srchResults.vRowResults = vResults;
            srchResults.sFromClass = sFromClass;
            m_SearchResults[i] = srchResults;
        }
    }

    /**
     * Returns SDO collection of search results objects.
     * <p>
     * internal use only
     * 
     * @param mctx
     * @return buzz object collection
     */
    public BaseObjects getSearchResults(MiContext mctx)
    {
        // Starts empty, so a call before execute, or after a run that searched only common
        // clauses, returns an empty collection.
        BaseObjects buzzObjects = ObjectFactory.getCollection(BaseObjects.class);
        BaseObjectImpl boi;

        if (m_SearchResults != null)
        {
            for (int i=0;i<m_SearchResults.length;i++)
            {
                // Null slots belong to clauses skipped by execute.
                if (m_SearchResults[i] != null)
                {
                    SSResultsInfo ssResults = m_SearchResults[i];

                    // Take all the results for this searchclause and iterate over them
                    // adding them to the buzzObjects collection
                    Iterator it = ssResults.vRowResults.iterator();
                    while(it.hasNext())
                    {
                        Object row = it.next();
                        // Converts each row with the stores from the first execute; a null result
                        // is left out of the collection.
                        boi = SearchUtils.convertRowToBaseObject(row, mctx, m_objectStores, null);
                        if (boi != null)
                        {
                            buzzObjects.add(boi);
                        }
                    }
                }
            }
        }
        return buzzObjects;
    }

    /**
     * Returns the search results as xml.
     * <p>
     * internal use only
     * 
     * @param mctx
     * @return xml string with search results including objects, properties, and error messages.
     */
    public String getSearchResultsXML(MiContext mctx)
    {
        XmlHelper xmlHelp = new XmlHelper(mctx);
        // Running total of rows written across clauses, emitted as "count" after the loop.
        int iCount = 0;
        if (m_SearchResults != null)
        {
            for (int i=0;i<m_SearchResults.length;i++)
            {
                if (m_SearchResults[i] != null)
                {
                    SSResultsInfo ssResults = m_SearchResults[i];

                    Object [] requestedProps = null;
                    int iObjType = 0;
                    // Chooses the type number for addSearchRows: 1 for document, 2 for folder and
                    // 15 for customobject. Only these classes ever fill a slot, because execute
                    // skips all others.
                    if (ssResults.sFromClass.compareToIgnoreCase("document") == 0)
                    {
                        iObjType = 1;
                        // The whole list for the class is passed, including names requested by
                        // every clause of that class and any duplicates.
                        if (m_reqProps != null)
                            requestedProps = m_reqProps.reqProps_doc.toArray();
                    }
                    else if (ssResults.sFromClass.compareToIgnoreCase("folder") == 0)
                    {
                        iObjType = 2;
                        if (m_reqProps != null)
                            requestedProps = m_reqProps.reqProps_fld.toArray();
                    }
                    else if (ssResults.sFromClass.compareToIgnoreCase("customobject") == 0)
                    {
                        iObjType = 15;
                        if (m_reqProps != null)
                            requestedProps = m_reqProps.reqProps_cust.toArray();
                    }
                        
                    // A "*" anywhere in the list, which parseSelectStatement adds for
                    // selectpropall, switches on all properties; for example, ["Title", "*"] gives
                    // true.
                    boolean allprops = false;
                    if (requestedProps != null)
                    {
                        // Do we need to return all props are just a subset?
                        for (int ii=0;ii<requestedProps.length;ii++)
                        {
                            String propname = (String) requestedProps[ii];
                            if (propname.equalsIgnoreCase("*"))
                            {
                                allprops = true;
                                break;
                            }
                        }
                    }
                    // addSearchRows returns the number of rows it wrote, which is added to the
                    // total.
                    iCount += xmlHelp.addSearchRows(
                        mctx.getDomain(),
                        ssResults.vRowResults,
                        iObjType,
                        requestedProps,
                        allprops,
                        this.m_objectStores
                    );
                }
            }
            // Written only once execute has run; before that the response contains no count
            // element.
            xmlHelp.addLong("count", iCount);
        }
        return xmlHelp.getXMLResponse().toString();
    }

    //*************************************************************
    // Private Interface
    //*************************************************************
    private String getFromClassName(Node srchClause)
    {
        // The same from/class/symname path serves both searchclause nodes and objecttypesdata
        // entries from the execute data.
        Node nodeFrom = SearchUtils.getChildNodeNamed(srchClause, "from");
        Node nodeClass = SearchUtils.getChildNodeNamed(nodeFrom, "class");
        String sClassName = SearchUtils.getAttributeNamed(nodeClass, "symname");
        return sClassName;
    }

    /**
     * Records which columns a clause selects in m_currentReqProps: "*" when selectpropall is
     * present, otherwise the symname of every selectprops child. Nothing is recorded when
     * m_currentReqProps is null.
     */
    private void parseSelectStatement(Node nodeSrchClause)
    {
        Node ssSelect = SearchUtils.getChildNodeNamed(nodeSrchClause, "select");
        // selectpropall takes precedence, so selectprops children are never read when both exist.
        if (SearchUtils.getChildNodeNamed(ssSelect, "selectpropall") != null)
        {
            // Set the * flag so we return all props
            if (m_currentReqProps != null)
                m_currentReqProps.add("*");
            return;
        }

        Node nSelProps = SearchUtils.getChildNodeNamed(ssSelect, "selectprops");
        Vector nlSelectProps = SearchUtils.getChildElementNodes(nSelProps);

        for (int i=0;i<nlSelectProps.size();i++)
        {
            Node nSelectProp = (Node) nlSelectProps.get(i);
            String sPropName = SearchUtils.getAttributeNamed(nSelectProp, "symname");
                    
            if (m_currentReqProps != null)
                m_currentReqProps.add(sPropName);
        }
    }

    /**
     * Returns the raw content stream of one element of the object's ContentElements list; the
     * caller passes it to loadXML to be parsed.
     */
    private InputStream getContent(EngineObject eoSearchObj, int iContElement)
    {
        // Get the content stream and create XML dom object
        ContentElementList contElements = (ContentElementList)eoSearchObj.getProperties().getObjectValue("ContentElements");
        ContentTransfer contTrans = (ContentTransfer) contElements.get(iContElement);
        InputStream str = contTrans.accessContentStream();
        return str;
    }

    /**
     * Resets result state and the filter flag. Each constructor calls it first, and the
     * three-argument constructor sets m_useVSFilter only after it.
     */
    private void init()
    {
        m_domSrchContRoot = null;
        m_SearchResults = null;
        m_useVSFilter = false;
    }

    /**
     * Parses through SearchUtils.loadXML and keeps only the root element; the owning Document
     * stays reachable through getOwnerDocument, which getUIContentXML serializes.
     */
    private void loadXML(InputStream instr)
    {
        Document document = SearchUtils.loadXML(instr);
        m_domSrchContRoot = document.getDocumentElement();
    }

    /**
     * Builds the where-property list for one class. Each templateitem child with a non-empty
     * itemid becomes a SearchTemplateWhereProperty whose literal is the text of its
     * templateitemdata child. Common items come first, then class items, so common a with class b
     * and c gives [a, b, c].
     */
    private void addTemplatePropItems(
        Node exePropItems,
        Node exeCommonPropItems,
        ExecuteData exeData
    )
    {
        Vector childProps = null;
        int itemCount = 0;
        Vector childCommonProps = null;
        int itemCommonCount = 0;
        
        if (exePropItems != null)
        {
            childProps = SearchUtils.getChildElementNodes(exePropItems);
            if (childProps != null)
                itemCount = childProps.size();
        }

        if (exeCommonPropItems != null)
        {
            childCommonProps = SearchUtils.getChildElementNodes(exeCommonPropItems);
            if (childCommonProps != null)
                itemCommonCount = childCommonProps.size();
        }
        
        // Both sources empty: templateData is left untouched rather than given an empty list.
        if (itemCount == 0 && itemCommonCount == 0)
            return;

        List<SearchTemplateWhereProperty> wherePropList = 
            new ArrayList<SearchTemplateWhereProperty>(itemCount + itemCommonCount);

        // Common properties first
        for (int i=0;i<itemCommonCount;i++)
        {
            Node exeTemplateItem = (Node) childCommonProps.get(i);

            // Only templateitem children count, compared ignoring case; others are skipped without
            // error.
            if (exeTemplateItem.getNodeName().compareToIgnoreCase("templateitem") == 0)
            {
                String itemId = SearchUtils.getAttributeNamed(exeTemplateItem, "itemid");
                if (itemId == null || itemId.length() == 0)
                    continue;
                Node exeTemplateItemData = 
                    SearchUtils.getChildNodeNamed(exeTemplateItem, "templateitemdata");
                String templateData = SearchUtils.getNodeText(exeTemplateItemData);

                SearchTemplateWhereProperty whereProp = new SearchTemplateWhereProperty();
                whereProp.setItemId(itemId);
                whereProp.setLiteral(templateData);

                wherePropList.add(whereProp);
            }
        }

        // Non-Common properties
        for (int i=0;i<itemCount;i++)
        {
            Node exeTemplateItem = (Node) childProps.get(i);

            if (exeTemplateItem.getNodeName().compareToIgnoreCase("templateitem") == 0)
            {
                String itemId = SearchUtils.getAttributeNamed(exeTemplateItem, "itemid");
                if (itemId == null || itemId.length() == 0)
                    continue;
                Node exeTemplateItemData = 
                    SearchUtils.getChildNodeNamed(exeTemplateItem, "templateitemdata");
                String templateData = SearchUtils.getNodeText(exeTemplateItemData);

                SearchTemplateWhereProperty whereProp = new SearchTemplateWhereProperty();
                whereProp.setItemId(itemId);
                whereProp.setLiteral(templateData);

                wherePropList.add(whereProp);
            }
        }
        
        // When every item lacked an itemid, the list stays empty and where properties are not set.
        if (wherePropList.size() > 0)
            exeData.templateData.setWhereProperties(wherePropList);
    }

    /**
     * Prunes the single operator under a where node. More than one element child throws
     * oneChildLimit, and no child leaves the node alone. iRemoveType 0 drops hidden properties, 1
     * drops editable ones with empty literals, and bRemoveCommonPlace also drops placeholder
     * operators.
     */
    private void removeWhereProps(Node nWhere, int iRemoveType, boolean bRemoveCommonPlace)
    {
        Vector childWhere = SearchUtils.getChildElementNodes(nWhere);
        int iNumChild = childWhere.size();
        if (iNumChild > 0)
        {
            if (iNumChild > 1)
                throw ExceptionUtil.oneChildLimit(Locale.getDefault());
            
            Node nOper = (Node) childWhere.get(0);
            RemoveWhereParts result = removeWhereConditionProp(nOper, iRemoveType, bRemoveCommonPlace);
            // Result 1 removes the whole condition tree and leaves an empty where; result 2 swaps
            // in the surviving branch.
            if( result.iResult == 1)
            {
                nWhere.removeChild(nOper);
            }
            else if( result.iResult == 2)
            {
                nWhere.replaceChild(result.nReplace, nOper);
            }
        }
    }

    /**
     * Recursive pruner that tells the caller what to do with nOper. Values 1 and 13 combine two
     * sub-conditions, 2 through 12 test a whereprop, and 45 is the placeholder; any other value
     * returns 0, so the node is kept.
     */
    private RemoveWhereParts removeWhereConditionProp(
        Node nOper, 
        int iRemoveType,
        boolean bRemoveCommonPlace
    )
    {
        String strOperator;
        int iOper;
        RemoveWhereParts result = new RemoveWhereParts();
        
        result.iResult = 0;
        strOperator = nOper.getNodeName();
        // The node name maps to the operator value that drives the switch below.
        iOper = SearchUtils.whereOperToVal(strOperator);
          
        Vector operChild = SearchUtils.getChildElementNodes(nOper);
        int iChildCount = operChild.size();
        
        switch(iOper)
        {
            case 1:
            case 13:
            {
                // Both sub-conditions are pruned before this operator's own outcome is decided.
                if (iChildCount != 2)
                    throw ExceptionUtil.mustHaveTwoChildren(Locale.getDefault());
                        
                // First Child
                Node nChild0 = (Node)operChild.get(0);
                RemoveWhereParts result0 = removeWhereConditionProp(nChild0, iRemoveType, bRemoveCommonPlace);
                    
                // Second Child        
                Node nChild1 = (Node) operChild.get(1);
                RemoveWhereParts result1 = removeWhereConditionProp(nChild1, iRemoveType, bRemoveCommonPlace);

                // Applies child 0's outcome. Case 2 swaps in the replacement and resets the result
                // to 0, treating the child as kept for the decision below.
                switch (result0.iResult)
                {
                    case 0:
                    { 
                    	// Do nothing
                        break;
                    }
                    case 1:
                    {
                        nOper.removeChild(nChild0);
                        break;
                    }
                    case 2:
                    {
                        nOper.replaceChild(result0.nReplace, nChild0);
                        nChild0 = result0.nReplace;
                        result0.iResult = 0;
                    }
                }
                
                // Same handling for child 1. After this, each result is 0 (kept) or 1 (removed).
                switch (result1.iResult)
                {
                    case 0:
                    { 
                    	// Do nothing
                        break;
                    }
                    case 1:
                    {
                        nOper.removeChild(nChild1);
                        break;
                    }
                    case 2:
                    {
                        nOper.replaceChild(result1.nReplace, nChild1);
                        nChild1 = result1.nReplace;
                        result1.iResult = 0;
                    }
                }
                
                // Both children removed means this operator is removed too. Exactly one removed
                // means the operator is replaced by the survivor. For example, a hidden first
                // child and a kept second give results 1 and 0, so nReplace is nChild1 and the
                // result is 2.
                switch (result0.iResult)
                {
                    case 0:
                    {
                        if (result1.iResult == 1)
                        {
                            result.nReplace = nChild0;
                            result.iResult = 2;
                        }
                        else
                            result.iResult = 0;
                        break;
                    }
                    case 1:
                    {
                        if (result1.iResult == 1)
                            result.iResult = 1;
                        else
                        {
                            result.nReplace = nChild1;
                            result.iResult = 2;
                        }
                    }
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            {
                // Operators 6 and 7 take one child, the whereprop; the others take two, the
                // whereprop and the literal.
                if (iOper == 7 ||
                    iOper == 6)
                {
                    if (iChildCount != 1)
                        throw ExceptionUtil.mustHaveOneChild(Locale.getDefault());
                }
                else
                {
                    if (iChildCount != 2)
                        throw ExceptionUtil.mustHaveTwoChildren(Locale.getDefault());
                }
                
                // First Child - must be an operator
                Node nOperProp = (Node) operChild.get(0);
                // editproperty is read from the first child, the whereprop, not from the operator;
                // a missing value counts as empty.
                String sEditProp = SearchUtils.getAttributeNamed(nOperProp, "editproperty");
                if (sEditProp == null)
                    sEditProp = "";

                // Type 0 drops any hidden property, whatever its literal holds.
                if (iRemoveType == 0)
                {
                    // Remove Hidden
                    if (sEditProp.compareToIgnoreCase("hidden") == 0)
                        result.iResult = 1;
                }
                else if (iRemoveType == 1)
                {
                    // Remove Editable elements with no value
                    if (sEditProp.compareToIgnoreCase("editable") == 0 &&
                        iOper != 7 &&
                        iOper != 6)
                    {
                        // The literal is taken as the second element child, and empty text marks
                        // the condition for removal. One-child operators 6 and 7 are never removed
                        // in this mode.
                        Node nLiteral = (Node) operChild.get(1);
                        String sLiteral = SearchUtils.getNodeText(nLiteral);
                        if (sLiteral.length() == 0) 
                            result.iResult = 1;
                    }
                }
                break;
            }
            // Placeholders are removed only on request; removeHiddenData passes false, so they
            // survive in the UI XML.
            case 45:
            {
            	if( bRemoveCommonPlace )
                   result.iResult = 1;
            }
        }
        return result;
    }
    
    /**
     * Prunes the single operator under a veritycontent node. Two or more children throw, result 1
     * removes the operator, and result 2 replaces it with its sole surviving child.
     */
    private void removeVerityContentItems(Node nVerity, int iRemoveType)
    {
        Vector verChild = SearchUtils.getChildElementNodes(nVerity);
        int iChildCount = verChild.size();
        Node nOperator;
     
        if (iChildCount > 0)
        {
            // Verity Content must have 0 or 1 child
            if (iChildCount > 1)
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(),
                        "api.SSExecute.removeVerityContentItems",
                        "Invalid verity clause, operator must have 1 child."
                    )
                );
        
            nOperator = (Node) verChild.get(0);
            RemoveWhereParts removeResult = removeVerityContentCondition(nOperator, iRemoveType);
            
            if( removeResult.iResult == 1 )
            {
                nVerity.removeChild(nOperator);
            }
            else if( removeResult.iResult == 2 )
            {
                nVerity.replaceChild(removeResult.nReplace, nOperator);
            }
        }
     }

    /**
     * Returns the action for one verity operator. Grouping values 14, 16 and 26 recurse into every
     * child, item value 22 decides from its editproperty, and any other value is kept.
     */
    private RemoveWhereParts removeVerityContentCondition(Node nOperator, int iRemoveType)
    {
        String strOperator;
        int iOper;
        RemoveWhereParts result = new RemoveWhereParts();
        result.iResult = 0;

        strOperator = nOperator.getNodeName();
        iOper = SearchUtils.whereOperToVal(strOperator);

        Vector operChild = SearchUtils.getChildElementNodes(nOperator);
        int iChildCount = operChild.size();
        Node nChild;

        switch(iOper)
        {
            case 14:
            case 16:
            case 26:
            {
                // A group with fewer than two children is rejected before any pruning.
                if (iChildCount < 2)
                    throw new BaseRuntimeException(
                        WcmString.localize(
                            Locale.getDefault(),
                            "api.SSExecute.removeVerityContentCondition",
                            "Invalid verity clause, operator must have 2 or more children."
                        )
                    );
            
                int iNewChildCount = iChildCount;
                        
                // Children are visited from last to first; each removal lowers iNewChildCount and
                // each replacement keeps the count.
                int i = iChildCount - 1;
                while (i >= 0)
                {   
                    nChild = (Node) operChild.get(i);
                    RemoveWhereParts resultChild = removeVerityContentCondition(nChild, iRemoveType);
                    if ( resultChild.iResult == 1)
                    {
                        nOperator.removeChild(nChild);
                        iNewChildCount = iNewChildCount - 1;
                    }
                    else if ( resultChild.iResult == 2)
                    {
                        nOperator.replaceChild(resultChild.nReplace, nChild);
                    }
                    i = i - 1;
                }
           
                // The group's result follows its survivors: none removes the group, one replaces
                // the group with that child, and two or more keep it. For example, three children
                // with two removed give result 2.
                if (iNewChildCount == 0)
                    result.iResult = 1;
                else if (iNewChildCount == 1)
                {
                    result.iResult = 2;
                    // The survivor is taken as the operator's first element child after the removals
                    // above.
                    result.nReplace = (Node) SearchUtils.getChildElementNodes(nOperator).get(0);
                }
                break;
            }
            case 22:
            {
                // A missing editproperty counts as empty, so such an item is never removed by
                // either mode.
                String sEditProperty = SearchUtils.getAttributeNamed(nOperator, "editproperty");
                if (sEditProperty == null)
                    sEditProperty = "";
                
                switch(iRemoveType)
                {
                    case 0:
                    {
                        // Remove Hidden
                        if (sEditProperty.compareToIgnoreCase("hidden") == 0)
                            result.iResult = 1;
                        break;
                    }
                    // Type 1: an editable item with no verityitemdata, or one with no element
                    // children, is removed; otherwise removeVerityContentSubitem judges its first
                    // sub-item.
                    case 1:
                    {
                        // Remove Editable elements with no value
                        if (sEditProperty.compareToIgnoreCase("editable") == 0)
                        {
                            Vector verChild = null;
                            Node nVerityItemData = SearchUtils.getChildNodeNamed(nOperator, "verityitemdata");
                            if (nVerityItemData != null)
                                verChild = SearchUtils.getChildElementNodes(nVerityItemData);
                            
                            if (nVerityItemData == null || verChild.size() == 0)
                                result.iResult = 1;
                            else
                            {
                                Node nVeritySubItem = (Node) verChild.get(0);
                                result.iResult = removeVerityContentSubitem(nVeritySubItem);
                            }
                        }
                    }
                }

                break;
            }
        }
        return result;
    }
    
    /**
     * Returns 1 when the sub-item tree holds an empty text leaf, otherwise 0. Compound values 15,
     * 17, 24, 25 and 27 through 35 stop at the first child returning 1. Value 21 checks the first
     * child of its verityitemdata, and leaves 38 and 39 return 1 when their text is null or empty.
     */
    private int removeVerityContentSubitem(Node nVeritySubItem)
    {
        int iRemoveAction = 0;
        int iSubItemOper;
        Vector nOperChildren;

        String sSubItemName = nVeritySubItem.getNodeName();
        iSubItemOper = SearchUtils.whereOperToVal(sSubItemName);
           
        Node nChild;
        switch(iSubItemOper)
        {
            case 15:
            case 17:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                nOperChildren = SearchUtils.getChildElementNodes(nVeritySubItem);
                // One empty leaf anywhere marks the whole item for removal; for example, a group
                // whose second leaf has no text returns 1.
                for (int i=0;i<nOperChildren.size();i++)
                {
                    nChild = (Node) nOperChildren.get(i);
                    int iChildResult = removeVerityContentSubitem(nChild);
                    if ( iChildResult == 1)
                    {
                        iRemoveAction = 1;
                        break;
                    }
                }
                break;
            case 21:
            {
                Node nItemData = SearchUtils.getChildNodeNamed(nVeritySubItem, "verityitemdata");
                Vector itemChild = SearchUtils.getChildElementNodes(nItemData);
                nChild = (Node) itemChild.get(0);
                int iChildResult = removeVerityContentSubitem(nChild);
                if ( iChildResult == 1 )
                    iRemoveAction = 1;
                break;
            }
            case 38:
            case 39:
            {
                // Remove elements with no value
                String sText = SearchUtils.getNodeText(nVeritySubItem);
               
                if (sText == null || sText.length() == 0)
                    iRemoveAction = 1;
            }
        }
        return iRemoveAction;
     }
    
    /**
     * Turns the execute data into one ExecuteData per searchclause of ssSearchSpec. Without
     * objecttypesdata, entries carry only class and record cap. Otherwise the first common entry
     * supplies shared template items, and each typed entry adds folders, select list, where items,
     * subclasses and content items to the first clause entry of its class.
     */
    private ExecuteData [] getExecuteData(
        Node nExecuteData,
        Node ssSearchSpec,
        int maxRecords
    )
    {
        ExecuteData [] exeDataArray = null;
        Node ssSrchCriteria = null;
        // One entry per searchclause element, in the same order execute iterates, so index i
        // matches clause i.
        if (ssSearchSpec != null)
        {
            ssSrchCriteria = SearchUtils.getChildNodeNamed(ssSearchSpec, "searchcriteria");
            Node nSrchClauses = SearchUtils.getChildNodeNamed(ssSrchCriteria, "searchclauses");
            Vector ssSrchClauses = SearchUtils.getChildElementNodes(nSrchClauses);
            int iNumClauses = ssSrchClauses.size();
            exeDataArray = new ExecuteData[iNumClauses];
            for (int i=0;i<iNumClauses;i++)
            {
            	// Construct and initialize
                exeDataArray[i] = new ExecuteData();
                Node ssSrchClause = (Node) ssSrchClauses.get(i);
                
                String sFromClass = getFromClassName(ssSrchClause);
            
                // Only these three classes get a class name and record cap; common clause entries
                // keep a null class and default parameters.
                if (sFromClass.compareToIgnoreCase("document") == 0 ||
                	sFromClass.compareToIgnoreCase("folder")   == 0 ||
                	sFromClass.compareToIgnoreCase("customobject") == 0
                )
                {
            		exeDataArray[i].searchClauseFromClass = sFromClass;
            		exeDataArray[i].templateData.setMaximumRecords(maxRecords);
                }
            }
        }
            
        Node exeObjTypesData = null;
        Node exeCommonPropItems = null;
        
        if (nExecuteData != null)
            exeObjTypesData = SearchUtils.getChildNodeNamed(nExecuteData, "objecttypesdata");
        // Without objecttypesdata, the entries carry only class and maximum record count.
        if (exeObjTypesData == null)
            return exeDataArray;
        
        Vector exeObjTypesDataChildren = SearchUtils.getChildElementNodes(exeObjTypesData);
        int exeObjTypesCnt = exeObjTypesDataChildren.size();

        // First pass: takes templatepropitems from the first common entry, which is then merged
        // into every typed entry in the second pass; later common entries are ignored.
        for( int i=0 ; i<exeObjTypesCnt ; i++ )
        {
            Node exeObjTypeData = (Node) exeObjTypesDataChildren.get(i);
            String fromClass = getFromClassName( exeObjTypeData );
            if( fromClass == null || !fromClass.equalsIgnoreCase("common") )
                continue;

            Node exeTemplateData = SearchUtils.getChildNodeNamed(exeObjTypeData, "templatedata");
            if (exeTemplateData != null)
                exeCommonPropItems = SearchUtils.getChildNodeNamed(exeTemplateData, "templatepropitems");
            break;
        }
            	
        // Second pass: each typed entry in the execute data updates the first ExecuteData of its
        // class; entries with no matching clause are skipped.
        for( int i=0 ; i<exeObjTypesCnt ; i++ )
        {
        	int exeDataIndex = -1;
            Node exeObjTypeData = (Node) exeObjTypesDataChildren.get(i);
            String fromClass = getFromClassName( exeObjTypeData );
            if( fromClass == null || fromClass.equalsIgnoreCase("common") )
                continue;

            // The match ignores case; entries with a null class never match because
            // equalsIgnoreCase returns false for null.
            for( int j=0 ; j< exeDataArray.length ; j++ )
            {
                if( fromClass != null && 
                    fromClass.equalsIgnoreCase( exeDataArray[j].searchClauseFromClass) )
                {
                    exeDataIndex = j;
                    break;
                }
            }
            if( exeDataIndex < 0 )
                continue;
            
            // Folders come from the top-level folders node of the execute data, so every matched
            // class receives the same folder list; ssSrchCriteria supplies object store hints by
            // itemid.
            if( nExecuteData != null )
                addFoldersToExeData(nExecuteData, exeDataArray[exeDataIndex], ssSrchCriteria);
            
            addSelectPropsToExeData(exeObjTypeData, exeDataArray[exeDataIndex]);
            // The augmented select names are also recorded in m_reqProps for the class, so
            // getSearchResultsXML returns those columns; execute creates m_reqProps before calling
            // this method.
            List<String> sl =
                exeDataArray[exeDataIndex].templateData.getAugmentedSelectList();
            if (sl != null &&
                exeDataArray[exeDataIndex].searchClauseFromClass.equalsIgnoreCase("document"))
            {
                for (int j=0;j<sl.size();j++)
                    this.m_reqProps.reqProps_doc.add(sl.get(j));
            }
            else if (sl != null &&
                exeDataArray[exeDataIndex].searchClauseFromClass.equalsIgnoreCase("folder"))
            {
                for (int j=0;j<sl.size();j++)
                    this.m_reqProps.reqProps_fld.add(sl.get(j));
            }
            else if (sl != null &&
                exeDataArray[exeDataIndex].searchClauseFromClass.equalsIgnoreCase("customobject"))
            {
                for (int j=0;j<sl.size();j++)
                    this.m_reqProps.reqProps_cust.add(sl.get(j));
            }
            
            Node exeTemplateData = SearchUtils.getChildNodeNamed(exeObjTypeData, "templatedata");
            Node exePropItems = null;
            if (exeTemplateData != null)
                exePropItems = SearchUtils.getChildNodeNamed(exeTemplateData, "templatepropitems");
            
            // Common items are merged even when the class entry has none of its own.
            if (exePropItems != null || exeCommonPropItems != null)
                addTemplatePropItems(exePropItems, exeCommonPropItems, exeDataArray[exeDataIndex]);

            // Subclass, verity and content items are read only from templatedata; verity items are
            // applied before content items, and both go through setContent.
            if (exeTemplateData != null)
            {
                Node exeSubClassItems = SearchUtils.getChildNodeNamed(exeTemplateData, "templatesubclassitems");
                if (exeSubClassItems != null)
                    addTemplateSubClassItems(exeSubClassItems, exeDataArray[exeDataIndex]);
                    
                Node exeVerityItems = SearchUtils.getChildNodeNamed(exeTemplateData, "templateverityitems");
                if (exeVerityItems != null)
                    addTemplateVerityItems(exeVerityItems, exeDataArray[exeDataIndex]);

                Node exeLuceneItems = SearchUtils.getChildNodeNamed(exeTemplateData, "templatecontentitems");
                if (exeLuceneItems != null)
                    addTemplateLuceneItems(exeLuceneItems, exeDataArray[exeDataIndex]);
            }
        }
        return exeDataArray;
    }
    
    /**
     * Turns the objectstores node into store references, one per element child in document order,
     * using each child's id attribute. Both lookups use m_mctx's domain, so execute must set the
     * context first.
     */
    private ObjectStore [] getObjectStores(Node nObjStores)
    {
        ObjectStore [] objStores=null;
        Vector vectOS = new Vector();
        
        // Find the list of ObjectStores
        NodeList nlObjStore = nObjStores.getChildNodes();
        for (int i=0;i<nlObjStore.getLength();i++)
        {
            Node nObjStore = nlObjStore.item(i);
            // Text and comment nodes between the elements are skipped.
            if (nObjStore.getNodeType() == Node.ELEMENT_NODE)
            {
                String sOSId = SearchUtils.getAttributeNamed(nObjStore, "id");
                vectOS.add(sOSId);
            }
        }
        
        objStores = new ObjectStore[vectOS.size()];
        for (int i=0;i<vectOS.size();i++)
        {
            String sOSID = (String) vectOS.get(i);
            // An id that Id.isId accepts is resolved as an Id; any other string is passed to
            // getInstance as a name.
            if (Id.isId(sOSID))
            {
                Id ObjStoreId = new Id(sOSID);
                objStores[i] = Factory.ObjectStore.getInstance(m_mctx.getDomain(), ObjStoreId);
            }
            else
            {
                objStores[i] = Factory.ObjectStore.getInstance(m_mctx.getDomain(), sOSID);
            }
        }

        return objStores;
    }

    /**
     * UNION unless mergeoption equals "intersection" ignoring case; "none", any other value and a
     * missing attribute all give UNION.
     */
    private MergeMode getMergeMode(Node nObjStores)
    {
        // Determine Merge Mode
        String mergeOption = SearchUtils.getAttributeNamed(nObjStores, "mergeoption");
        MergeMode mergeMode = MergeMode.UNION;
        if (mergeOption != null)
        {
            if (mergeOption.compareToIgnoreCase("union") == 0)
                mergeMode = MergeMode.UNION;
            else if (mergeOption.compareToIgnoreCase("intersection") == 0)
                mergeMode = MergeMode.INTERSECTION;
        }
        return mergeMode;
    }    

    /**
     * Returns maxrecords as an int, or 0 when the node or the attribute is missing or empty. For
     * example, "250" gives 250, while "25x" throws a localized error with the
     * NumberFormatException as cause.
     */
    private int getMaxRecords(Node exeOptions)
    {
        int maxRecords = 0;
        if (exeOptions != null)
        {
            String sMaxRecs = SearchUtils.getAttributeNamed(exeOptions, "maxrecords");
            if (sMaxRecs != null && sMaxRecs.length() > 0)
            {
                try
                {
                  // The Integer constructor parses the string and the result is auto-unboxed;
                  // parsing matches Integer.parseInt in validateOptions.
                  maxRecords = new Integer(sMaxRecs);
                }
                catch(NumberFormatException e)
                {
                    BaseRuntimeException bre = new BaseRuntimeException(
                        WcmString.localize(
                            Locale.getDefault(),
                            "api.impl.bd.StoredSearchExecute.getMaxRecords",
                            "Unexpected: Error reading maxrecords attribute"
                        )
                    );
                    ExceptionUtil.initCause( bre, e );
                    throw bre;
                }  
            }
        }
        return maxRecords;
    }
    
    /**
     * Builds the subclass list for one class. Unlike the other template adders, it throws on any
     * child that is not templatesubclassitem and on an empty itemid, instead of skipping them.
     */
    private void addTemplateSubClassItems(Node exeSubClassItems, ExecuteData exeData)
    {
        Vector exeSubClassChildren = SearchUtils.getChildElementNodes(exeSubClassItems);
        int iTemplateItemCount = exeSubClassChildren.size();
        if (iTemplateItemCount == 0)
            return;
        List<SearchTemplateSubclass> subclassList = 
            new ArrayList<SearchTemplateSubclass>(iTemplateItemCount);

        for (int i=0;i<iTemplateItemCount;i++)
        {
            Node exeSubClass = (Node) exeSubClassChildren.get(i);
            // Node names are compared ignoring case.
            if (exeSubClass.getNodeName().compareToIgnoreCase("templatesubclassitem") != 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.imple.bd.StoredSearchSExecute.addTemplateSubClassItems",
                        "Invalid execute data, unexpected node " + exeSubClass.getNodeName()
                    )
                );
            }

            String itemId = SearchUtils.getAttributeNamed(exeSubClass, "itemid");
            if (itemId == null || itemId.length() == 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.imple.bd.StoredSearchSExecute.addTemplateSubClassItems",
                        "Invalid execute data, empty item Id"
                    )
                );
            }

            String ssIncSubclasses = SearchUtils.getAttributeNamed(exeSubClass, "includesubclasses");
            SearchTemplateSubclass subclass = new SearchTemplateSubclass();
            subclass.setItemId(itemId);
            // includesubclasses "true" or "false" in any case sets that flag; a missing or other
            // value excludes the item from the query instead. For example, "TRUE" gives TRUE and
            // "yes" excludes the item.
            if (ssIncSubclasses != null && ssIncSubclasses.equalsIgnoreCase("true"))
                subclass.setIncludeSubclasses(Boolean.TRUE);
            else if (ssIncSubclasses != null && ssIncSubclasses.equalsIgnoreCase("false"))
                subclass.setIncludeSubclasses(Boolean.FALSE);
            else
                subclass.setExcludeFromQuery(Boolean.TRUE);

            subclassList.add(subclass);            
        }

        if (subclassList.size() > 0)
            exeData.templateData.setSubclasses(subclassList);
    }
    
    /**
     * Builds content items from templateverityitem children. Each item with no child is sent
     * excluded from the query, and each item with one child is sent with the texts of its
     * verityunit and verityvql nodes. More than one child, or a missing itemid, throws.
     */
    private void addTemplateVerityItems(
        Node exeVerityItems,
        ExecuteData exeData
    )
    {
        Vector exeVerityItemChildren = SearchUtils.getChildElementNodes(exeVerityItems);
        int exeVerityItemCnt = exeVerityItemChildren.size();
        if (exeVerityItemCnt == 0)
            return;
        
        List<SearchTemplateContentItem> contentItemList = 
            new ArrayList<SearchTemplateContentItem>(exeVerityItemCnt);
        
        for( int i=0 ; i<exeVerityItemCnt ; i++ )
        {
            Node exeItem = (Node) exeVerityItemChildren.get(i);
            // Children with other names are skipped silently.
            if( exeItem.getNodeName().compareToIgnoreCase("templateverityitem") != 0 )
                continue;
            
            String itemId = SearchUtils.getAttributeNamed(exeItem, "itemid");
            if (itemId == null || itemId.length() == 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.impl.bd.StoredSearchExecute.addTemplateVerityItems",
                        "Invalid execute data, empty item Id"
                    )
                );
            }
            SearchTemplateContentItem contentItem = new SearchTemplateContentItem();
            contentItem.setItemId(itemId);

            Vector exeItemChildren = SearchUtils.getChildElementNodes(exeItem);
            int exeItemNumChild = exeItemChildren.size();
            if( exeItemNumChild > 1 )
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.impl.bd.StoredSearchExecute.addTemplateVerityItems",
                        "Invalid execute data, the templateverityitem can only have " +
                        "0 or one child"
                    )
                );
            }
            // A childless item is still sent, flagged as excluded from the query.
            if( exeItemNumChild == 0 )
            {
                contentItem.setExcludeFromQuery(Boolean.TRUE);
            }
            else
            {
                List<String> itemData;
                Node verityItemData = 
                    SearchUtils.getChildNodeNamed(exeItem, "verityitemdata");
                // When no unit or VQL parent is found, or it has no element children, the item is
                // dropped entirely rather than sent as excluded.
                Node exeParent = SearchUtils.findVerityUnitOrVQLParent(verityItemData);
                if( exeParent == null )
                    continue;
                
                Vector exeVUOrVQLChildren = SearchUtils.getChildElementNodes(exeParent);
                int exeVerityUnitCnt = exeVUOrVQLChildren.size();
                if( exeVerityUnitCnt == 0 )
                    continue;
                
                itemData = new ArrayList<String>(exeVerityUnitCnt);
                for( int j=0 ; j<exeVerityUnitCnt ; j++ )
                {
                    String textValue;
                    Node exeVUOrVql = (Node) exeVUOrVQLChildren.get(j);
                    // Only verityunit and verityvql children contribute text, in document order;
                    // other children are ignored.
                    if( exeVUOrVql.getNodeName().equalsIgnoreCase("verityunit") )
                    {
                        // A single verityunit with not="true" makes the whole item PROHIBITED, and
                        // nothing in this loop sets it back.
                        Boolean not = SearchUtils.getBooleanAttribute( 
                            exeVUOrVql, "not", Boolean.valueOf(false).booleanValue() );
                        if (not)
                            contentItem.setRequiredState(RequiredState.PROHIBITED);
                        textValue = SearchUtils.getNodeText(exeVUOrVql);
                        itemData.add(textValue);
                    }
                    else if( exeVUOrVql.getNodeName().equalsIgnoreCase("verityvql") )
                    {
                        textValue = SearchUtils.getNodeText(exeVUOrVql);
                        itemData.add(textValue);
                    }
                }
                contentItem.setItemData(itemData);
            }
            contentItemList.add(contentItem);
        }
        
        // Content is set only when at least one item was built.
        if (contentItemList.size() > 0)
        {
            SearchTemplateContent content = new SearchTemplateContent();
            content.setContentItems(contentItemList);
            exeData.templateData.setContent(content);
        }
    }
    
    /**
     * Builds content items from templatecontentitem children, in the same way as
     * addTemplateVerityItems but reading terms/term nodes instead of verity units.
     */
    private void addTemplateLuceneItems(
        Node exeLuceneItems,
        ExecuteData exeData
    )
    {
        Vector exeLuceneItemChildren = SearchUtils.getChildElementNodes(exeLuceneItems);
        int exeLuceneItemCnt = exeLuceneItemChildren.size();
        if (exeLuceneItemCnt == 0)
            return;
        
        List<SearchTemplateContentItem> contentItemList = 
            new ArrayList<SearchTemplateContentItem>(exeLuceneItemCnt);
        
        for( int i=0 ; i<exeLuceneItemCnt ; i++ )
        {
            Node exeItem = (Node) exeLuceneItemChildren.get(i);
            if( exeItem.getNodeName().compareToIgnoreCase("templatecontentitem") != 0 )
                continue;
            
            String itemId = SearchUtils.getAttributeNamed(exeItem, "itemid");
            if (itemId == null || itemId.length() == 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.impl.bd.StoredSearchSExecute.addTemplateLuceneItems",
                        "Invalid execute data, empty item Id"
                    )
                );
            }
            SearchTemplateContentItem contentItem = new SearchTemplateContentItem();
            contentItem.setItemId(itemId);

            Vector exeItemChildren = SearchUtils.getChildElementNodes(exeItem);
            int exeItemNumChild = exeItemChildren.size();
            if( exeItemNumChild > 1 )
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.impl.bd.StoredSearchExecute.addTemplateLuceneItems",
                        "Invalid execute data, the templatecontentitem can only have " +
                        "0 or one child"
                    )
                );
            }
            if( exeItemNumChild == 0 )
            {
                contentItem.setExcludeFromQuery(Boolean.TRUE);
            }
            else
            {
                // requiredstate="prohibited" in any case marks the item PROHIBITED; other values
                // leave the default state.
                String reqState = SearchUtils.getAttributeNamed(exeItem, "requiredstate");
                if (reqState != null && reqState.equalsIgnoreCase("prohibited"))
                    contentItem.setRequiredState(RequiredState.PROHIBITED);
                Node terms = SearchUtils.getChildNodeNamed(exeItem, "terms");
                // A missing or empty terms node drops the item; the required state set just above
                // goes with it.
                if( terms == null )
                    continue;
                
                Vector exeTerms = SearchUtils.getChildElementNodes(terms);
                int exeTermsCnt = exeTerms.size();
                if( exeTermsCnt == 0 )
                    continue;
                
                List<String> itemData = new ArrayList<String>(exeTermsCnt);
                for( int j=0 ; j<exeTermsCnt ; j++ )
                {
                    Node exeTerm = (Node) exeTerms.get(j);
                    if( exeTerm.getNodeName().equalsIgnoreCase("term") )
                    {
                        String textValue = SearchUtils.getNodeText(exeTerm);
                        Boolean phrase = SearchUtils.getBooleanAttribute(
                            exeTerm, "phrase", Boolean.valueOf(false).booleanValue());
                        // A phrase term is wrapped in double quotes, so the text red car becomes
                        // "red car" with the quote marks included.
                        if (phrase)
                          textValue = "\"" + textValue + "\"";
                        itemData.add(textValue);
                    }
                    else
                        continue;
                }
                contentItem.setItemData(itemData);
            }
            contentItemList.add(contentItem);
        }
        
        // Set through setContent like the verity items; getExecuteData calls this method after
        // addTemplateVerityItems.
        if (contentItemList.size() > 0)
        {
            SearchTemplateContent content = new SearchTemplateContent();
            content.setContentItems(contentItemList);
            exeData.templateData.setContent(content);
        }
    }

    /**
     * When the clone already has options, only a non-empty execute-time maxrecords is copied and
     * other attributes are ignored; otherwise the whole execute options node is copied in.
     */
    private void mergeOptions(Node exeOptions, Node ssSearchSpec)
    {
        Node ssOptions = SearchUtils.getChildNodeNamed(ssSearchSpec, "options");
        if (ssOptions != null)
        {
            String newMaxRecs = SearchUtils.getAttributeNamed(exeOptions, "maxrecords");
            if (newMaxRecs != null && newMaxRecs.length() > 0)
                SearchUtils.setAttributeNamed(ssOptions, "maxrecords", newMaxRecs);
        }
        else
        {
            // importNode copies the node into the clone's Document; DOM rejects appending a node
            // owned by another Document.
            Node newOpts = ssSearchSpec.getOwnerDocument().importNode(exeOptions, true);

            // Append the options element to ssSearchSpec
            ssSearchSpec.appendChild(newOpts);
        }
    }

    /**
     * Replaces the searchspec's objectstores node with a deep copy of the execute-time node, so
     * the execute data's stores become the full list.
     */
    private void mergeObjectStores(Node exeObjStores, Node nSearchSpec)
    {
        Node ssObjStores = SearchUtils.getChildNodeNamed(nSearchSpec, "objectstores");

        String exeMergeOpt = SearchUtils.getAttributeNamed(exeObjStores, "mergeoption");
        // The execute node inherits the stored mergeoption when its own is missing or empty; the
        // attribute is written on the caller's node before the copy is made.
        if ((exeMergeOpt == null || exeMergeOpt.length() == 0) &&
            ssObjStores != null)
        {
            exeMergeOpt = SearchUtils.getAttributeNamed(ssObjStores, "mergeoption");
            SearchUtils.setAttributeNamed(exeObjStores, "mergeoption", exeMergeOpt);
        }
        
        // The old node is removed and the copy is appended at the end of searchspec; every later
        // lookup finds it by name, so its position does not matter.
        if (ssObjStores != null)
            nSearchSpec.removeChild(ssObjStores);

        Node newObjStores = 
            nSearchSpec.getOwnerDocument().importNode(exeObjStores, true);
        nSearchSpec.appendChild(newObjStores);
    }

    /**
     * For each child of the execute data's folders node, resolves a Folder in m_objectStores,
     * searched in array order. It then builds a SearchTemplateFolder carrying the child's itemid,
     * the folder and an optional searchsubfolders flag. An unresolved folder throws.
     */
    private void addFoldersToExeData(
        Node nExecuteData,
        ExecuteData exeData,
        Node ssSrchCriteria
    )
    {
        Node exeFolders = 
            SearchUtils.getChildNodeNamed(nExecuteData, "folders");

        if( exeFolders == null )
            return;
        
        Vector exeFoldersChildren = SearchUtils.getChildElementNodes(exeFolders);
        int exeFldCnt = exeFoldersChildren.size();
        List<SearchTemplateFolder> folderList = new ArrayList<SearchTemplateFolder>(exeFldCnt);
        // Only Id is fetched; whether Id is present is the test for a found folder.
        PropertyFilter folderPF = new PropertyFilter();
        folderPF.addIncludeProperty(0,null,null,"Id",null);
        for( int i=0 ; i<exeFldCnt ; i++ )
        {
            Node exeSubFld = (Node) exeFoldersChildren.get(i);
            String itemId = SearchUtils.getAttributeNamed(exeSubFld, "itemid");
            Folder folder = null;
            String strId = SearchUtils.getAttributeNamed( exeSubFld, "id");
            // A missing id, or one that does not look like a GUID, falls back to the pathname
            // attribute, which must then be non-empty.
            if (strId == null ||
                !Util.looksLikeAGuid(strId))
            {
                String sPathName = SearchUtils.getAttributeNamed( exeSubFld, "pathname");
                if( sPathName == null || sPathName.length() == 0 )
                {
                    throw new BaseRuntimeException
                        (WcmString.localize
                            (Locale.getDefault(),
                             "api.impl.bd.StoredSearchExecute.addFoldersToExeData",
                             "Invalid folder clause, path attribute is missing."));
                }

                // Get the objectstore id of the matching folder in the search criteria.
                String stOSId = null;
                // Finds the store named for the same itemid under the criteria folders; the first
                // match wins. Any exception leaves the hint null, so the first store holding the
                // path is used.
                try {
                    Node nFolders = SearchUtils.getChildNodeNamed(ssSrchCriteria, "folders");
                    Vector stFolders = SearchUtils.getChildElementNodes(nFolders);
                    
                    int iNumFolders = stFolders.size();
                    for( int j=0 ; j<iNumFolders ; j++ )
                    {
                        Node stFolder = (Node) stFolders.get(j);
                        String stItemId = SearchUtils.getAttributeNamed(stFolder, "itemid");
                        if (stItemId != null && stItemId.length() != 0)
                        {
                            if (stItemId.equalsIgnoreCase(itemId))
                            {
                                Node osIdNode = 
                                        SearchUtils.getChildNodeNamed(stFolder, "objectstore");
                                
                                stOSId = SearchUtils.getAttributeNamed(osIdNode, "id");
                                break;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // ignore if no specific objectstoreid/name/symname
                    stOSId = null;
                }
                    
                // Stores are tried in array order; an exception from fetch or refresh counts as
                // not found in that store.
                for( int j=0 ; j<m_objectStores.length ; j++ )
                {
                    try
                    {
                        folder = (Folder) m_objectStores[j].fetchObject(
                            "Folder", 
                            sPathName, 
                            folderPF);
                    
                        if( folder == null || 
                            !folder.getProperties().isPropertyPresent("Id") )
                        {
                            // Keep looking
                            continue;
                        }

                        // If we have a stOSId then we must match it with the one that was searched
                        if (stOSId != null && stOSId.length() > 0)
                        {
                            // The store is refreshed with Id, Name and SymbolicName so the hint
                            // can match any of the three, ignoring case.
                            PropertyFilter pfOS = new PropertyFilter();
                            pfOS.addIncludeProperty(0,null,null,"Id Name SymbolicName",null);
                            m_objectStores[j].refresh(pfOS);
                            
                            if (stOSId.equalsIgnoreCase(m_objectStores[j].get_Id().toString()) ||
                                stOSId.equalsIgnoreCase(m_objectStores[j].get_SymbolicName()) ||
                                stOSId.equalsIgnoreCase(m_objectStores[j].get_Name()))
                            {
                                // We found a match
                                break;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    catch( Exception e )
                    {
                        folder = null;
                    }
                }
                if( folder == null )
                {
                    throw new BaseRuntimeException
                        (WcmString.localize
                            (Locale.getDefault(),
                             "api.impl.bd.StoredSearchExecute.addFoldersToExeData",
                             "Invalid folder clause, path is invalid."));
                }
            }
            else
            {
                // Lookup by id: the first store that returns a folder with Id present wins.
                for( int j=0 ; j<m_objectStores.length ; j++ )
                {
                    try
                    {
                        folder = (Folder) m_objectStores[j].fetchObject(
                            "Folder", 
                            strId, 
                            folderPF);
                    
                        if( folder != null && 
                            folder.getProperties().isPropertyPresent("Id") )
                        {
                            // We found a match
                            break;
                        }
                    }
                    catch( Exception e )
                    {
                        folder = null;
                    }
                }
                if( folder == null )
                {
                    throw new BaseRuntimeException
                        (WcmString.localize
                            (Locale.getDefault(),
                             "api.impl.bd.StoredSearchExecute.addFoldersToExeData",
                             "Invalid folder id - folder not found in objectstore."));
                }
            }
            SearchTemplateFolder stf = new SearchTemplateFolder();
            String sSearchSubfolders = 
                SearchUtils.getAttributeNamed( exeSubFld, "searchsubfolders");
            // searchsubfolders "true" or "false" sets the flag; any other value, or none, leaves
            // it unset.
            if (sSearchSubfolders != null && sSearchSubfolders.equalsIgnoreCase("true"))
                stf.setSearchSubFolders(Boolean.TRUE);
            else if (sSearchSubfolders != null && sSearchSubfolders.equalsIgnoreCase("false"))
                stf.setSearchSubFolders(Boolean.FALSE);
            stf.setItemId(itemId);
            stf.setFolder(folder);
            folderList.add(stf);
        }
        
        if (folderList.size() > 0)
            exeData.templateData.setFolders(folderList);
    }

    /**
     * Reads exeselect/exeselectprops and keeps each child's symname in document order as the
     * augmented select list. A child with a missing or empty symname throws, and missing nodes
     * leave the list unset.
     */
    private void addSelectPropsToExeData(Node exeObjTypeData, ExecuteData exeData)
    {
        // Select list elements to be included in search result set
        Node nExeSelect = SearchUtils.getChildNodeNamed(exeObjTypeData, "exeselect");
        if( nExeSelect == null )
            return;
        Node nExeSelectProps = SearchUtils.getChildNodeNamed(nExeSelect, "exeselectprops");
        
        if( nExeSelectProps == null )
            return;
        Vector exeSelectPropsChildren = SearchUtils.getChildElementNodes(nExeSelectProps);
        int exeSelectPropsCnt = exeSelectPropsChildren.size();
        List<String> selectList = new ArrayList<String>(exeSelectPropsCnt);

        for( int i=0 ; i<exeSelectPropsCnt ; i++ )
        {
            Node exeProp = (Node) exeSelectPropsChildren.get(i);
            String propName = SearchUtils.getAttributeNamed(exeProp, "symname");
            if( propName == null || propName.length() == 0 )
                throw new BaseRuntimeException
                (WcmString.localize
                    (Locale.getDefault(),
                     "api.impl.bd.StoredSearchExecute.addSelectPropsToExeData",
                     "Invalid property name specified."));

            selectList.add(propName);
        }
        
        if (selectList.size() > 0)
            exeData.templateData.setAugmentedSelectList(selectList);
    }
    
    /**
     * Checks mergeoption, then requires at least one child, each an objectstore with non-empty
     * name and id attributes. Returns the names joined by ";".
     */
    private String validateObjectStores(Node ssObjStores) 
    {
        String sMergeOpt = SearchUtils.getAttributeNamed(ssObjStores, "mergeoption");
        if (sMergeOpt != null)
        {
            if(sMergeOpt.compareToIgnoreCase("intersection") != 0 &&
                sMergeOpt.compareToIgnoreCase("union") != 0 &&
                sMergeOpt.compareToIgnoreCase("none") != 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.SSExecute.validateObjectStores1",
                        "Invalid mergeoption value")
                );
            }
        } 
        else 
        {
            // A missing mergeoption is validated as union, so any number of stores is accepted.
            sMergeOpt = "union";
        }
  
        Vector ssObjStoresChildren = SearchUtils.getChildElementNodes(ssObjStores);
        int iCount = ssObjStoresChildren.size();
        if( iCount == 0 )
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                    Locale.getDefault(), 
                    "api.SSExecute.validateObjectStores2",
                    "Missing objectstore node")
            );
        }
        // "none" is allowed only with a single store.
        if( iCount > 1 &&
            sMergeOpt.compareToIgnoreCase("none") == 0 )
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                    Locale.getDefault(), 
                    "api.SSExecute.validateObjectStores3",
                    "Invalid value for mergeoption, cannot be none for multiple object stores")
            );
        }
   
        String objStoreList = "";
        for (int i=0;i<iCount;i++)
        {
            Node ssObjStore = (Node) ssObjStoresChildren.get(i);
            if (ssObjStore.getNodeName().compareToIgnoreCase("objectstore") != 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.SSExecute.validateObjectStores4",
                        "Invalid child node: " + ssObjStore.getNodeName()
                ));
            }
           
            // Validate other stuff - name, id
            String sName = SearchUtils.getAttributeNamed(ssObjStore, "name");
            if (sName == null || sName.length() == 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.SSExecute.validateObjectStores5",
                        "objectstore node is missing name attribute"
                ));
            }
            
            String sId = SearchUtils.getAttributeNamed(ssObjStore, "id");
            if (sId == null || sId.length() == 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                        Locale.getDefault(), 
                        "api.SSExecute.validateObjectStores6",
                        "objectstore node is missing Id attribute"
                ));
            }

            // Names are joined in document order; for example, OS1 then OS2 give "OS1;OS2".
            if (i > 0) 
            {
                objStoreList = objStoreList + ";" + sName;
            } 
            else 
            {
                objStoreList = objStoreList + sName;
            }
        }
        return objStoreList;
    }
  
    /**
     * Both folders and searchclauses are optional here; a missing searchclauses node skips all
     * clause checks, while an empty one throws.
     */
    private void validateSearchCriteria( Node ssSearchCriteria, SearchInfo srchInfo ) 
    {
		        
        Node ssFolders = SearchUtils.getChildNodeNamed(ssSearchCriteria, "folders");
        if (ssFolders != null)
            validateFolders(ssFolders);
        
        Node ssClauses = SearchUtils.getChildNodeNamed(ssSearchCriteria, "searchclauses");  
        if( ssClauses != null )
            validateSearchClauses(ssClauses, srchInfo);
    }

    /**
     * Each child must be a folder with a pathname. When the folder has a non-empty id, a nested
     * objectstore node with an id is also required, and searchsubfolders must be boolean if
     * present.
     */
    private void validateFolders(Node ssFolders)
    {
        Vector ssFoldersChildren = SearchUtils.getChildElementNodes(ssFolders);
        int count = ssFoldersChildren.size();
        if (count > 0)
        {
            for (int i=0;i<count;i++)
            {
                Node ssFolder = (Node) ssFoldersChildren.get(i);
                if (ssFolder.getNodeName().compareToIgnoreCase("folder") != 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateFolders1",
                             "Invalid child node " + ssFolder.getNodeName()
                    ));
                }
               
                // Get attributes
                String sPathName = SearchUtils.getAttributeNamed(ssFolder, "pathname");
                if (sPathName == null || sPathName.length() == 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateFolders2",
                             "Folder node is missing the pathname attribute"
                    ));
                }
                
                String sId = SearchUtils.getAttributeNamed(ssFolder, "id");
                // Folders known by pathname alone need no objectstore node.
                if (sId != null && sId.length() > 0)
                {
                    Node fldObjStore = SearchUtils.getChildNodeNamed(ssFolder, "objectstore");
                    if (fldObjStore == null)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateFolders3",
                                 "Folder node is missing the objectstore node"
                        ));
                    }
                 
                    String objStoreId = SearchUtils.getAttributeNamed(fldObjStore, "id");
                    if (objStoreId == null || objStoreId.length() == 0)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateFolders4",
                                 "Objectstore node is missing the Id"
                        ));
                    }
                }
                
                validateBooleanAttr(ssFolder, "searchsubfolders", false);
            }
        }
    }
    
    /**
     * A missing or empty value passes unless required is true; otherwise only true or false in any
     * case passes. For example, "True" passes and "yes" throws validateBooleanAttr1.
     */
    private void validateBooleanAttr(Node n, String attrName, boolean required)
    {
        String val = SearchUtils.getAttributeNamed(n, attrName);
        if (val != null && val.length() > 0)
        {
            if (val.compareToIgnoreCase("true") != 0 && 
                val.compareToIgnoreCase("false") != 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateBooleanAttr1",
                         "Invalid value " + val + " for attribute " + attrName
                ));
            }  
        }
        else
        {
            if (required)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateBooleanAttr2",
                         "Attribute " + attrName + " requires a value"
                ));
            }
        }
    }
    
    /**
     * Requires at least one clause and records the distinct typed classes in the order first seen;
     * for example, document, folder, document gives [1, 2].
     */
    private void validateSearchClauses(Node ssClauses, SearchInfo srchInfo)
    {
        Vector ssClausesChildren = SearchUtils.getChildElementNodes(ssClauses);
        int count = ssClausesChildren.size();
        if (count == 0)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateSearchClauses",
                     "There must be at least one searchclause node"
            ));
        }

        // Collect each object type only once - document/folder/customobject
        Vector objTypes = new Vector();
        
        for (int i=0;i<count;i++)
        {
            Node srchClause = (Node) ssClausesChildren.get(i);
            
            // Determine what type of object this is
            Node fromClause = SearchUtils.getChildNodeNamed(srchClause, "from");
            int objType = validateFromClause(fromClause);
            
            // 0 means a common clause, which adds no type but may carry shared where conditions.
            if (objType != 0)
            {
                boolean bfound = false;
                Iterator it = objTypes.iterator();
                while(it.hasNext())
                {
                    Integer nexttype = (Integer) it.next();
                    if (nexttype.intValue() == objType)
                    {
                        bfound = true;
                        break;
                    }
                }
                if (!bfound)
                {
                    objTypes.add(new Integer(objType));
                }        
            }
            else
            {
                // A common clause with a where node marks the search as having common conditions.
                Node nWhere = SearchUtils.getChildNodeNamed(srchClause, "where");
                if (nWhere != null)
                    srchInfo.bHasCommonConditions = true;
            }
            
            // Every clause is validated, common ones included, with its own type number.
            validateSearchClause(srchClause, objType);
        }
  
        srchInfo.searchingObjectTypes = objTypes;
    }  
            
    /**
     * Maps the class symname to a type number, ignoring case: document 1, folder 2, customobject
     * 15, common 0. A missing class node, an empty symname or any other name throws.
     */
    private int validateFromClause(Node fromClause) 
    {
        Node ssClass = SearchUtils.getChildNodeNamed(fromClause, "class");
        int objType = 0;

        if (ssClass != null) 
        {    
            String symName = SearchUtils.getAttributeNamed(ssClass, "symname");
            if (symName != null && symName.length() != 0) 
            {
                if (symName.compareToIgnoreCase("document") == 0) 
                {
                    objType = 1;
                } 
                else if (symName.compareToIgnoreCase("folder") == 0) 
                {
                    objType = 2;
                } 
                else if (symName.compareToIgnoreCase("customobject") == 0) 
                {
                    objType = 15;
                } 
                else 
                {
                    if (symName.compareToIgnoreCase("common") == 0) 
                    {
                        objType = 0;
                    } 
                    else 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateFromClause2",
                                 "Invalid value for attribute symname in class node"
                        ));
                    }
                }
            } 
            else 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateFromClause1",
                         "class node is missing symname attribute"
                ));
            }
        } 
        else 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateFromClause3",
                     "class node is missing"
            ));
        }
        return objType;
    }

    /**
     * Converts the type number to a name through the BaseObject type constants, with 0 meaning
     * common and any unmatched value leaving the name empty. It then checks the optional select,
     * where, subclasses and veritycontent children.
     */
    private void validateSearchClause(Node srchClause, int objType) 
    {
        String objTypeName = "";
        switch (objType) {
            case 0:
                objTypeName = "common";
                break;
            case BaseObject.TYPE_DOCUMENT:
                objTypeName = "document";
                break;
            case BaseObject.TYPE_FOLDER:
                objTypeName = "folder";
                break;
            case BaseObject.TYPE_CUSTOMOBJECT:
                objTypeName = "customobject";
                break;
            default:
                break;
        }

        // Validate the select clause
        Node selClause = SearchUtils.getChildNodeNamed(srchClause, "select");
        // Select and, further down, subclasses are rejected on common clauses.
        if (selClause != null) 
        {
            if (objType == 0) 
            {
                throw new BaseRuntimeException(
                     WcmString.localize(
                          Locale.getDefault(), 
                          "api.SSExecute.validateSearchClause1",
                          "Cannot have a select clause with a common node"
                 ));
            } 
            validateSelectClause(selClause, objTypeName);
        }
        
        // Validate the where clause
        Node whereClause = SearchUtils.getChildNodeNamed(srchClause, "where");
        if (whereClause != null) 
        {
            validateWhereClause(whereClause, objTypeName);
        }
        
        // Valide the subclasses clause
        Node subClasses = SearchUtils.getChildNodeNamed(srchClause, "subclasses");
        if (subClasses != null) 
        {
            if (objType == 0) 
            {
                throw new BaseRuntimeException(
                     WcmString.localize(
                          Locale.getDefault(), 
                          "api.SSExecute.validateSearchClause2",
                          "Cannot have a subclasses node with a common node"
                 ));
            }
            validateSubClasses(subClasses, objTypeName);
        }
        
        // Validate veritycontent clause
        Node verityContent = SearchUtils.getChildNodeNamed(srchClause, "veritycontent");
        if (verityContent != null) 
        {
            // veritycontent is accepted only when objType is none of common, customobject or
            // folder.
            if (objType == 0 || objType == BaseObject.TYPE_CUSTOMOBJECT ||  objType == BaseObject.TYPE_FOLDER)
            {
                throw new BaseRuntimeException(
                     WcmString.localize(
                          Locale.getDefault(), 
                          "api.SSExecute.validateSearchClause3",
                          "Veritycontent is not supported with this object type"
                ));
            }
            validateVerityContent(verityContent);
        }
    }
    
    /**
     * selectpropall ends the check at once. Otherwise selectprops must hold at least one
     * selectprop with itemid, symname, objecttype and name attributes, plus valid optional
     * alignment and sort attributes.
     */
    private void validateSelectClause(Node selClause, String objTypeName) 
    {           
        if (SearchUtils.getChildNodeNamed(selClause, "selectpropall") != null)
            return;
        
        Node props = SearchUtils.getChildNodeNamed(selClause, "selectprops");
        if (props == null)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateSelectClause1",
                     "Missing selectprops node"
            ));
        }
                
        Vector propsChildren = SearchUtils.getChildElementNodes(props);
        int count = propsChildren.size();
                
        if (count == 0)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateSelectClause2",
                     "There must be at least one selectprop node"
            ));   
        }
        
        // Sort levels seen so far, compared as strings ignoring case, so "1" and "01" count as
        // different levels.
        Vector sortLevels = new Vector();
        for (int i=0;i<count;i++) 
        {
            Node nProp = (Node) propsChildren.get(i);
            if (nProp.getNodeName().compareToIgnoreCase("selectprop") != 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateSelectClause3",
                         "Invalid child node of selectprops"
                ));
            }
            
            String sItemid = 
                SearchUtils.getAttributeNamed(nProp, "itemid");
            if( sItemid == null || sItemid.length() == 0 ) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateSelectClause4",
                         "itemid attribute missing from selectprop node"
                ));
            }
            
            String symname = 
                SearchUtils.getAttributeNamed(nProp, "symname");
            if (symname == null || symname.length() == 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateSelectClause5",
                         "symname attribute missing from selectprop node"
                ));
            }
            
            String objecttype = 
                SearchUtils.getAttributeNamed(nProp, "objecttype");
            if (objecttype == null || objecttype.length() == 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateSelectClause6",
                         "objecttype attribute missing from selectprop node"
                ));
            }
            
            // objecttype must be common or equal the clause's type name.
            if (objecttype.compareToIgnoreCase("common") != 0 &&
                objecttype.compareToIgnoreCase(objTypeName) != 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateSelectClause7",
                         "Invalid value for objecttype attribute: " + objecttype
                ));
            }
                        
            String propname = 
                SearchUtils.getAttributeNamed(nProp, "name");
            if (propname == null || propname.length() == 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateSelectClause8",
                         "propname attribute missing from selectprop node"
                ));
            }
                        
            String alignment = 
                SearchUtils.getAttributeNamed(nProp, "alignment");
            if (alignment != null) 
            {
                if (alignment.compareToIgnoreCase("left") != 0 &&
                    alignment.compareToIgnoreCase("right") != 0 &&
                    alignment.compareToIgnoreCase("center") != 0) 
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateSelectClause9",
                             "Invalid value for alignment attribute: " + alignment
                    ));
                }
            }

            String sortOrder = 
                SearchUtils.getAttributeNamed(nProp, "sortorder");
            if (sortOrder != null) 
            {
                // "none" skips the sort checks; ascending or descending need a sortlevel not used
                // by an earlier prop. For example, two props both at level 1 throw
                // validateSelectClause11.
                if (sortOrder.compareToIgnoreCase("none") != 0) 
                {
                    if (sortOrder.compareToIgnoreCase("ascending") != 0 &&
                        sortOrder.compareToIgnoreCase("descending") != 0) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateSelectClause12",
                                 "Invalid value for sortorder attribute: " + sortOrder
                        ));
                    }
                    String sortlevel = SearchUtils.getAttributeNamed(nProp, "sortlevel");
                    if (sortlevel == null || sortlevel.length() == 0) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateSelectClause10",
                                 "Missing sortlevel attribute"
                        ));
                    }

                    boolean bfound = false;
                    Iterator it = sortLevels.iterator();
                    while (it.hasNext()) 
                    {
                        String level = (String) it.next();
                        if (level.compareToIgnoreCase(sortlevel) == 0) 
                        {
                            bfound = true;
                            break;
                        }
                    }
                    if (bfound) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateSelectClause11",
                                 "Duplicate value for sortlevel found: " + sortlevel
                        ));
                    }
                    sortLevels.add(sortlevel);
                }
            }
        }
    }

    /**
     * An empty where node passes; more than one child throws, and the single child is validated
     * recursively.
     */
    private void validateWhereClause(Node whereClause, String objTypeName) 
    {           
        Vector whereClauseChildren = SearchUtils.getChildElementNodes(whereClause);

        int count = whereClauseChildren.size();
        if (count == 0) 
        {
            return;
        }

        if (count != 1) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateWhereClause1",
                     "where node can only have one child node"
            ));
        }

        Node whereOperator = (Node) whereClauseChildren.get(0);
        validateWhereOperator(whereOperator, objTypeName);
    }

    /**
     * Recursively checks a where operator tree. Operator values outside the cases below pass
     * without any check.
     */
    private void validateWhereOperator(Node whereOperator, String objTypeName) 
    {           
        int childcount;
        int iOper = SearchUtils.whereOperToVal(whereOperator.getNodeName());
        Vector whereOpChildren = SearchUtils.getChildElementNodes(whereOperator);

        switch (iOper) 
        {
            // Both children must be operators themselves and are validated in turn.
            case 1:
            case 13: 
            {
                childcount = whereOpChildren.size();
                if (childcount != 2) 
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateWhereOperator2",
                             whereOperator.getNodeName() + " node must have 2 child nodes"
                    ));
                }

                Node oper1 = (Node) whereOpChildren.get(0);
                validateWhereOperator(oper1, objTypeName);

                Node oper2 = (Node) whereOpChildren.get(1);
                validateWhereOperator(oper2, objTypeName);

                break;
            }
            // The placeholder is allowed only in a typed clause and must have no children.
            case 45: 
            {
                if (objTypeName.compareToIgnoreCase("common") == 0) 
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateWhereOperator3",
                             "commonplaceholder not allowed for common clause"
                    ));
                } 
                else 
                {
                    if (whereOpChildren.size() != 0) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateWhereOperator4",
                                 "commonplaceholder cannot have any child nodes"
                        ));
                    }
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            {
                childcount = whereOpChildren.size();
                // Operators 6 and 7 take exactly one child, all others exactly two.
                if (iOper == 7 || iOper == 6) 
                {
                    if (childcount != 1) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateWhereOperator5",
                                 whereOperator.getNodeName() + " node must have only 1 child node"
                        ));
                    }
                } 
                else 
                {
                    if (childcount != 2) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateWhereOperator6",
                                 whereOperator.getNodeName() + " node must have 2 child nodes"
                        ));
                    }
                }
                            
                Node whereprop = 
                    SearchUtils.getChildNodeNamed(whereOperator, "whereprop");
                if (whereprop == null) 
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateWhereOperator7",
                             "whereprop node is missing"
                    ));
                }
                            
                // Returns the property's datatype, used for the string check below.
                String datatype = validateWhereProp(whereprop, objTypeName);
                // like / not like
                if (iOper == 8 ||
                    iOper == 12) 
                {
                    if (datatype.compareToIgnoreCase("typestring") != 0) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateWhereOperator8",
                                 "Like and not like can only be used with string properties"
                            ));
                    }   
                }
                // Two-child operators need a literal node. Empty text is allowed unless the
                // whereprop is hidden or readonly.
                if (childcount == 2) 
                {
                    Node literal = SearchUtils.getChildNodeNamed(whereOperator, "literal");
                    if (literal == null) 
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateWhereOperator9",
                                 "literal node not found"
                        ));
                    }
                    String litval = SearchUtils.getNodeText(literal);
                    if (litval == null || litval.length() == 0) 
                    {
                        String editproperty = 
                            SearchUtils.getAttributeNamed(whereprop, "editproperty");
                        if (editproperty == null) 
                            editproperty = "";
                        if (editproperty.compareToIgnoreCase("hidden") == 0 ||
                            editproperty.compareToIgnoreCase("readonly") == 0) 
                        {
                            throw new BaseRuntimeException(
                                WcmString.localize(
                                     Locale.getDefault(), 
                                     "api.SSExecute.validateWhereOperator10",
                                     "literal value required for readonly and hidden properties"
                            ));
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Requires itemid, symname, name and objecttype. objecttype must equal the clause's type
     * unless the clause is common, editproperty must be one of four values, and a propdesc child
     * is required. Returns the propdesc datatype.
     */
    private String validateWhereProp(Node whereprop, String objTypeName) 
    {           
        String datatype = "";
        String itemid = SearchUtils.getAttributeNamed(whereprop, "itemid");
        if (itemid == null || itemid.length() == 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateWhereProp1",
                     "whereprop node is missing the itemid attribute"
            ));
        }
                    
        String symname = SearchUtils.getAttributeNamed(whereprop, "symname");
        if (symname == null || symname.length() == 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateWhereProp2",
                     "whereprop node is missing the symname attribute"
            ));
        }
                    
        String name = SearchUtils.getAttributeNamed(whereprop, "name");
        if (name == null || name.length() == 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateWhereProp3",
                     "whereprop node is missing the name attribute"
            ));
        }
                    
        String objecttype = SearchUtils.getAttributeNamed(whereprop, "objecttype");
        if (objecttype == null || objecttype.length() == 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateWhereProp4",
                     "whereprop node is missing the objecttype attribute"
            ));
        }
                    
        // Common clauses may refer to any object type.
        if (objTypeName.compareToIgnoreCase("common") != 0 &&
            objTypeName.compareToIgnoreCase(objecttype) != 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateWhereProp5",
                     "Invalid value for objecttype attribute: " + objecttype
            ));
        }
                    
        String editproperty = 
            SearchUtils.getAttributeNamed(whereprop, "editproperty");
        if (editproperty != null) 
        {
            if (editproperty.compareToIgnoreCase("editable") != 0 &&
                editproperty.compareToIgnoreCase("hidden") != 0 &&
                editproperty.compareToIgnoreCase("required") != 0 &&
                editproperty.compareToIgnoreCase("readonly") != 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateWhereProp6",
                         "Invalid value for editproperty attribute: " + editproperty
                ));
            }
        }
                    
        Node propdesc = SearchUtils.getChildNodeNamed(whereprop, "propdesc");
        if (propdesc == null) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateWhereProp7",
                     "propdesc node is missing from whereprop"
            ));
        }
        datatype = validatePropDesc(propdesc);
        return datatype;
    }

    /**
     * symname and datatype are required, and datatype must be one of eight type names in any case;
     * haschoices and hasmarkings must be boolean if present. Returns the datatype as written.
     */
    private String validatePropDesc(Node propdesc) 
    {           
        String symname = SearchUtils.getAttributeNamed(propdesc, "symname");
        if (symname == null || symname.length() == 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validatePropDesc1",
                     "propdesc node is missing the symname attribute"
            ));
        }
                    
        String datatype = SearchUtils.getAttributeNamed(propdesc, "datatype");
        if (datatype == null || datatype.length() == 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validatePropDesc2",
                     "propdesc node is missing the datatype attribute"
            ));
        }
                    
        // Compared ignoring case, so "TypeString" passes and is returned unchanged.
        if (datatype.compareToIgnoreCase("typebinary") != 0 &&
            datatype.compareToIgnoreCase("typeboolean") != 0 &&
            datatype.compareToIgnoreCase("typedate") != 0 &&
            datatype.compareToIgnoreCase("typedouble") != 0 &&
            datatype.compareToIgnoreCase("typeguid") != 0 &&
            datatype.compareToIgnoreCase("typelong") != 0 &&
            datatype.compareToIgnoreCase("typeobject") != 0 &&
            datatype.compareToIgnoreCase("typestring") != 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validatePropDesc3",
                     "Invalid value for datatype attribute: " + datatype
            ));
        }

        validateBooleanAttr(propdesc, "haschoices", false);
        validateBooleanAttr(propdesc, "hasmarkings", false);
        return datatype;
    }

    /**
     * Each child must be a subclass with symname and objecttype, and objecttype must equal the
     * clause's type. validateSearchClause never calls this for common clauses.
     */
    private void validateSubClasses(Node subClasses, String objTypeName) 
    {           
        Vector subClassesChildren = SearchUtils.getChildElementNodes(subClasses);

        int count = subClassesChildren.size();
        if (count > 0)
        {
            for (int i=0;i<count;i++)
            {
                Node subClass = (Node) subClassesChildren.get(i);
                if (subClass.getNodeName().compareToIgnoreCase("subclass") != 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateSubClasses1",
                             "Invalid child node: " + subClass.getNodeName()
                    ));
                }
               
                String symname = SearchUtils.getAttributeNamed(subClass, "symname");
                if (symname == null || symname.length() == 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateSubClasses2",
                             "subclass node is missing the symname attribute"
                    ));
                }
              
                String objecttype = SearchUtils.getAttributeNamed(subClass, "objecttype");
                if (objecttype == null || objecttype.length() == 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateSubClasses3",
                             "subclass node is missing the objecttype attribute"
                    ));
                }
                
                if (objTypeName.compareToIgnoreCase("common") != 0 &&
                    objecttype.compareToIgnoreCase(objTypeName) != 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateSubClasses4",
                             "Invalid value for objecttype attribute: " + objecttype
                    ));
                }
            }
        }
    }

    /**
     * An empty veritycontent passes, and more than one child throws. jointype must be fullouter,
     * inner or leftouter and rank must be boolean; the single operator is then validated.
     */
    private void validateVerityContent(Node verityContent) 
    {            
        Vector verContChildren = SearchUtils.getChildElementNodes(verityContent);
        int count = verContChildren.size();
        if (count == 0) 
        {
            return;
        }

        if (count > 1) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateVerityContent1",
                     "veritycontent must have only one child"
            ));
        }

        // An empty jointype is treated as absent.
        String jointype = 
            SearchUtils.getAttributeNamed(verityContent, "jointype");
        if (jointype != null && jointype.length() > 0) 
        {
            if (jointype.compareToIgnoreCase("fullouter") != 0 &&
                jointype.compareToIgnoreCase("inner") != 0 &&
                jointype.compareToIgnoreCase("leftouter") != 0) 
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateVerityContent2",
                         "Invalid value for jointype attribute: " + jointype
                ));
            }
        }

        validateBooleanAttr(verityContent, "rank", false);

        Node verityOper = (Node) verContChildren.get(0);
        validateVerityOper(verityOper);
    }
 
    /**
     * Grouping values 14, 16 and 26 need at least two children, each validated recursively; value
     * 22 is an item; any other value passes unchecked.
     */
    private void validateVerityOper(Node verityOper)
    {
        int childcount;
        int iOperVal = SearchUtils.whereOperToVal(verityOper.getNodeName());
        Vector verOpChildren = SearchUtils.getChildElementNodes(verityOper);

        switch (iOperVal) 
        {
            case 14:
            case 16: 
            case 26:
            {
                childcount = verOpChildren.size();
                if (childcount < 2) 
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityOper",
                             "Node " + verityOper.getNodeName() + " must have 2 or more child nodes"));
                }

                for (int i=0;i<childcount;i++)
                {
                   Node verityChild = (Node) verOpChildren.get(i);
                   validateVerityOper(verityChild);
                }
                break;
            }
            case 22: 
            {
                validateVerityItem(verityOper);
                break;
            }
        }
    }
    
    /**
     * Checks one verity item: a required itemid, an editproperty from four values, at most two
     * children (one usertext and one verityitemdata), and data when the item is readonly or
     * hidden.
     */
    private void validateVerityItem(Node verityItem)
    {
        int childcount;
        String itemid = SearchUtils.getAttributeNamed(verityItem, "itemid");
        if (itemid == null || itemid.length() == 0) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateVerityItem1",
                     "verityitem node is missing the attribute itemid"
            ));
        }

        String editproperty = SearchUtils.getAttributeNamed(verityItem, "editproperty");
        if (editproperty != null && editproperty.length() > 0)
        {
            if (editproperty.compareToIgnoreCase("editable") != 0 &&
                editproperty.compareToIgnoreCase("hidden") != 0 &&
                editproperty.compareToIgnoreCase("readonly") != 0 &&
                editproperty.compareToIgnoreCase("required") != 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateVerityItem2",
                         "Invalid value for attribute editproperty: " + editproperty));
            }
        }
        else
        {
            // A missing or empty editproperty is treated as required.
            editproperty = "required";
        }

        boolean bValRequired = false;
        // Readonly and hidden items must carry values; the flag travels down to every sub-item
        // check.
        if (editproperty.compareToIgnoreCase("readonly") == 0 ||
            editproperty.compareToIgnoreCase("hidden") == 0)
        {
            bValRequired = true;
        }
        
        Vector verItemChildren = SearchUtils.getChildElementNodes(verityItem);
        childcount = verItemChildren.size();
        // The two-child limit is checked first; the per-name counts below then reject two of the
        // same kind.
        if (childcount > 2) 
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateVerityItem3",
                     "verityitem node cannot have more than 2 children"
            ));
        }

        int usertext = 0;
        int itemdata = 0;
        // Any child other than usertext or verityitemdata throws, and each verityitemdata must
        // wrap exactly one sub-item.
        for (int i=0;i<childcount;i++)
        {
            Node itemChild = (Node) verItemChildren.get(i);
            if (itemChild.getNodeName().compareToIgnoreCase("usertext") == 0)
            {
                usertext++; 
            }
            else if (itemChild.getNodeName().compareToIgnoreCase("verityitemdata") == 0)
            {
                Vector itemChildChildren = SearchUtils.getChildElementNodes(itemChild);
                if (itemChildChildren.size() != 1)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityItem5",
                             "verityitemdata node must have only one child"
                    ));
                }

                Node veritySubItem = (Node) itemChildChildren.get(0);
                validateVerityContentSubItem(veritySubItem, bValRequired);
                itemdata++;
            }
            else
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateVerityItem4",
                         "Invalid node " + itemChild.getNodeName()
                ));
            } 
        }
        
        // For example, two usertext children pass the two-child limit but fail here.
        if (usertext > 1 || itemdata > 1)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(),
                     "api.SSExecute.validateVerityItem6",
                     "Invalid verityitem node"
            ));
        }
        
        // Without verityitemdata, a readonly or hidden item has no value to search with and is
        // rejected.
        if (itemdata == 0 && bValRequired)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(),
                     "api.SSExecute.validateVerityItem7",
                     "verityitem node must have a verityitemdata node"
            ));
        }
    }
    
    /**
     * Recursively checks a verity sub-item. Compound operators validate their children against
     * verityOpValidation, 21 goes to validateVerityIn, and text leaves 38 and 39 need text when
     * valRequired is set. Any other value passes unchecked.
     */
    private void validateVerityContentSubItem(Node veritySubItem, boolean valRequired)
    {
        int iOperVal = 
            SearchUtils.whereOperToVal(veritySubItem.getNodeName());

        switch (iOperVal) 
        {
            // Values 15, 24, 27 and 33 first check an optional boolean order attribute, then fall
            // through to the shared child checks.
            case 15:
            case 24:
            case 27:
            case 33:
                validateBooleanAttr(veritySubItem, "order", false);
            case 17:             
            case 25:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            {
                Vector verSubItemChildren = 
                    SearchUtils.getChildElementNodes(veritySubItem);
                int childcount = verSubItemChildren.size();
                if (childcount == 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.valVerityContSubItem1",
                             veritySubItem.getNodeName() + " node requires 1 or more child nodes"
                    ));
                }
                
                // Finds this operator's allowed child names by linear search of the table.
                VerityOperators ops = null;
                for (int i=0;i<verityOpValidation.length;i++)
                {
                    if (verityOpValidation[i].operatorVal == iOperVal)
                    {
                        ops = verityOpValidation[i];
                        break;
                    }
                }
                if (ops == null)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.valVerityContSubItem2",
                             "unexpected veritysubitem " + veritySubItem.getNodeName()
                    ));
                }
                
                // Each child name must be in the allowed list and is validated recursively,
                // passing valRequired down.
                for (int i=0;i<childcount;i++)
                {
                    Node verityChild = (Node) verSubItemChildren.get(i);
                    String childName = verityChild.getNodeName();
                    
                    boolean bfound = false;
                    for (int j=0;j<ops.allowedChildNodes.length;j++)
                    {
                        if (childName.compareToIgnoreCase(ops.allowedChildNodes[j]) == 0)
                        {
                            bfound = true;
                            break;
                        }
                    }
                    
                    if (!bfound)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.valVerityContSubItem3",
                                 "Invalid child node " + childName));
                    }
                    
                    validateVerityContentSubItem(verityChild, valRequired);
                }
                break;
            }
            case 21:
            {
                validateVerityIn(veritySubItem, valRequired);
                break;
            }
            // Leaf 38 checks case, many and not as booleans and wordvariation against seven
            // values.
            case 38:
            {
                validateBooleanAttr(veritySubItem, "case", false);
                validateBooleanAttr(veritySubItem, "many", false);
                validateBooleanAttr(veritySubItem, "not", false);
                
                String wordVar = SearchUtils.getAttributeNamed(veritySubItem, "wordvariation");
                if (wordVar != null && wordVar.length() > 0)
                {
                    if (wordVar.compareToIgnoreCase("soundex") != 0 &&
                        wordVar.compareToIgnoreCase("stem") != 0 &&
                        wordVar.compareToIgnoreCase("thesaurus") != 0 &&
                        wordVar.compareToIgnoreCase("typo") != 0 &&
                        wordVar.compareToIgnoreCase("wildcard") != 0 &&
                        wordVar.compareToIgnoreCase("word") != 0 &&
                        wordVar.compareToIgnoreCase("none") != 0)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.valVerityContSubItem4",
                                 "Invalid value for wordvariation attribute: " + wordVar
                        ));
                    }
                    
                    // case="true" combined with soundex, stem or thesaurus throws; for example,
                    // wordvariation="stem" with case="true".
                    Boolean vercase = SearchUtils.getBooleanAttribute(veritySubItem, "case", false);
                    if (vercase && 
                        (wordVar.compareToIgnoreCase("soundex") == 0 ||
                        wordVar.compareToIgnoreCase("stem") == 0 ||
                        wordVar.compareToIgnoreCase("thesaurus") == 0))
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.valVerityContSubItem5",
                                 "Invalid case modifier for wordvariation attribute: " + wordVar
                         ));
                    }
                }
                
                // Text is required only for readonly or hidden items.
                if (valRequired)
                {
                    String unittext = SearchUtils.getNodeText(veritySubItem);
                    if (unittext == null || unittext.length() == 0)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.valVerityContSubItem6",
                                 "Text required for node " + veritySubItem.getNodeName()
                        ));
                    }
                }
                break;
            }
            // Leaf 39 has no attributes to check; only its text is required for readonly or hidden
            // items.
            case 39:
            {
                if (valRequired)
                {
                    String text = SearchUtils.getNodeText(veritySubItem);
                    if (text == null || text.length() == 0)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.valVerityContSubItem7",
                                 "Text required for node  " + veritySubItem.getNodeName()
                        ));
                    }
                }
                break;
            }
        }
    }

    /**
     * Requires a verityzones node with at least one verityzone, each with a verityzonename and an
     * optional veritywhen. Also requires a verityitemdata node with exactly one child, validated
     * recursively. Zone names and attribute texts must be non-empty only when valRequired is set.
     */
    private void validateVerityIn(Node verityIn, boolean valRequired) 
    {
        Node verZones = SearchUtils.getChildNodeNamed(verityIn, "verityzones");
        if (verZones == null)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateVerityIn1",
                     "verityin requres verityzones child node"
            ));
        }

        Vector verZonesChildren = SearchUtils.getChildElementNodes(verZones);
        int zonesChildCount = verZonesChildren.size();

        if (zonesChildCount == 0)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateVerityIn2",
                     "verityzones requires at least one child node"
            ));
        }

        for (int i=0;i<zonesChildCount;i++)
        {
            Node verZone = (Node) verZonesChildren.get(i);
            if (verZone.getNodeName().compareToIgnoreCase("verityzone") != 0)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateVerityIn3",
                         "Invalid child node " + verZone.getNodeName()
                ));
            }

            Node zoneName = SearchUtils.getChildNodeNamed(verZone, "verityzonename");
            if (zoneName == null)
            {
                throw new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateVerityIn4",
                         "verityzone requires verityzonename child node"
                ));
            }
            if (valRequired)
            {
                String zonenametext = SearchUtils.getNodeText(zoneName);
                if (zonenametext == null || zonenametext.length() == 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityIn5",
                             "verityzonename requires a value"
                    ));
                }
            }

            // veritywhen is optional; when present it needs exactly one comparison child holding a
            // verityattrname and a verityattrvalue.
            Node verWhen = SearchUtils.getChildNodeNamed(verZone, "veritywhen");
            if (verWhen != null)
            {
                Vector verWhenChildren = SearchUtils.getChildElementNodes(verWhen);
                
                if (verWhenChildren.size() != 1)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityIn6",
                             "veritywhen must have only one child node"
                    ));
                }

                Node whenOper = (Node) verWhenChildren.get(0);
                String whenOperName = whenOper.getNodeName();
                // The comparison name is checked against the listed names, ignoring case.
                if (whenOperName.compareToIgnoreCase("veritycontains") != 0 &&
                    whenOperName.compareToIgnoreCase("verityends") != 0 &&
                    whenOperName.compareToIgnoreCase("verityequal") != 0 &&
                    whenOperName.compareToIgnoreCase("veritymatches") != 0 &&
                    whenOperName.compareToIgnoreCase("veritystarts") != 0 &&
                    whenOperName.compareToIgnoreCase("veritysubstring") != 0 &&
                    whenOperName.compareToIgnoreCase("veritycontains") != 0)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityIn7",
                             "Invalid veritywhen child node " + whenOperName
                    ));
                }

                // Exactly two element children; the named lookups below then require one of each.
                Vector whenOperChildren = SearchUtils.getChildElementNodes(whenOper);
                if (whenOperChildren.size() != 2)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityIn8",
                             "Node " + whenOperName + " must have 2 child nodes"
                    ));
                }

                Node attrName = SearchUtils.getChildNodeNamed(whenOper, "verityattrname");
                if (attrName == null)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityIn9",
                             "Node " + whenOperName + " missing verityattributename child nodes"
                    ));
                }
                if (valRequired)
                {
                    String attrNameText = SearchUtils.getNodeText(attrName);
                    if (attrNameText == null || attrNameText.length() == 0)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateVerityIn10",
                                 "Node verityattributename requires a value"
                        ));
                    }
                }

                Node attrVal = SearchUtils.getChildNodeNamed(whenOper, "verityattrvalue");
                if (attrVal == null)
                {
                    throw new BaseRuntimeException(
                        WcmString.localize(
                             Locale.getDefault(), 
                             "api.SSExecute.validateVerityIn11",
                             "Node " + whenOperName + " missing verityattributevalue child nodes"
                    ));
                }
                if (valRequired)
                {
                    String attrValText = SearchUtils.getNodeText(attrVal);
                    if (attrValText == null || attrValText.length() == 0)
                    {
                        throw new BaseRuntimeException(
                            WcmString.localize(
                                 Locale.getDefault(), 
                                 "api.SSExecute.validateVerityIn12",
                                 "Node verityattributevalue requires a value"
                        ));
                    }
                }
            }
        }

        // The item data under verityin is validated with the same valRequired flag.
        Node itemData = SearchUtils.getChildNodeNamed(verityIn, "verityitemdata");
        if (itemData == null)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateVerityIn13",
                     "Node verityin requires a verityitemdata child node"
            ));
        }
        
        Vector itemDataChildren = SearchUtils.getChildElementNodes(itemData);
        if (itemDataChildren.size() != 1)
        {
            throw new BaseRuntimeException(
                WcmString.localize(
                     Locale.getDefault(), 
                     "api.SSExecute.validateVerityIn14",
                     "Node verityitemdata requires one child node"
            ));
        }
        Node itemDataChild = (Node) itemDataChildren.get(0);
        validateVerityContentSubItem(itemDataChild, valRequired);
    }
    
    /**
     * maxrecords must parse with Integer.parseInt: "100" and "-5" pass, "1e3" throws.
     * getMaxRecords parses the same way, so a value accepted here will not fail there.
     */
    private void validateOptions(Node ssOptions) 
    {           
        String maxrecs = SearchUtils.getAttributeNamed(ssOptions, "maxrecords");
        if (maxrecs != null && maxrecs.length() > 0) 
        {
            try 
            {
                Integer.parseInt(maxrecs);
            } 
            catch (NumberFormatException e) 
            {
                BaseRuntimeException bre = new BaseRuntimeException(
                    WcmString.localize(
                         Locale.getDefault(), 
                         "api.SSExecute.validateOptions",
                         "Invalid value for maxrecs attribute " + maxrecs
                ));
                ExceptionUtil.initCause( bre, e );
                throw bre;
            }
        }
    }
    
    /**
     * Retrieve the list of object stores for XML search string.
     * <p>
     * internal use only
     * 
     * @return list of object store ids.
     */
    public String [] getObjectStores()
    {
        // Returns null when no objectstores node is found. Otherwise it returns the id attributes
        // of its objectstore children in document order, skipping children without an id.
        String [] objStores = null;
        Vector ssObjStoresChildren = null;
        // Taken whenever m_mergedObjectStores is non-null; otherwise the objectstores node of the
        // loaded XML is read.
        if (m_mergedObjectStores != null)
        {
            ssObjStoresChildren = SearchUtils.getChildElementNodes(m_mergedObjectStores);
        }
        else
        {
            if (m_domSrchContRoot != null)
            {
                Node ssSearchSpec = SearchUtils.getChildNodeNamed(m_domSrchContRoot, "searchspec");
                if (ssSearchSpec != null)
                {
                    Node ssObjStores = SearchUtils.getChildNodeNamed(ssSearchSpec, "objectstores");
                    if (ssObjStores != null)
                        ssObjStoresChildren = SearchUtils.getChildElementNodes(ssObjStores);
                }
            }
        }        
        if (ssObjStoresChildren != null)
        {
            int iCount = 0;
            Vector vObjStores = new Vector();
            Iterator ios = ssObjStoresChildren.iterator();
            while(ios.hasNext())
            {
                Node ssObjStore = (Node) ios.next();
                // Children with other names are skipped, matched ignoring case.
                if (ssObjStore.getNodeName().compareToIgnoreCase("objectstore") == 0)
                {
                    String sId = SearchUtils.getAttributeNamed(ssObjStore, "id");
                    if (sId != null)
                    {
                        vObjStores.add(sId);
                        iCount++;
                    }
                }
            }
            
            objStores = new String[iCount];
            iCount=0;
            Iterator it = vObjStores.iterator();
            while (it.hasNext())
            {
                String objstoreid = (String) it.next();
                objStores[iCount++] = objstoreid;
            }
        }
        return objStores;
    }

    /**
     * Returns the mergeoption attribute of the objectstores node.
     * <p>
     * internal use only
     * 
     * @return the mergeoption value, or null
     */
    public String getMergeOption()
    {
        // Reads the loaded XML, not execute-time overrides, because execute merges into a clone;
        // returns null when searchspec is missing.
        String mergeOption = null;
        
        if (m_domSrchContRoot != null)
        {
            Node ssSearchSpec = SearchUtils.getChildNodeNamed(m_domSrchContRoot, "searchspec");
            if (ssSearchSpec != null)
            {
                Node ssObjStores = SearchUtils.getChildNodeNamed(ssSearchSpec, "objectstores");
                mergeOption = SearchUtils.getAttributeNamed(ssObjStores, "mergeoption"); 
            }
        }
        
        return mergeOption;
    }
    
    /**
     * Get a list of where properties that can be used in search.
     * <p>
     * internal use only
     * 
     * @param hasChoicesOnly - true = return only those properties with choices.
     * @return list of where properties.
     */
    public Vector getWhereProps(boolean hasChoicesOnly)
    {
        // Collects where properties per typed class, with common conditions listed first under
        // each class and duplicates removed. With hasChoicesOnly, only properties whose propdesc
        // has haschoices true are kept.
        Vector propsPairs = null;
        Vector srchClauses = null;
        Vector propNames = new Vector();

        if (m_domSrchContRoot != null)
        {
            Node ssSearchSpec = SearchUtils.getChildNodeNamed(m_domSrchContRoot, "searchspec");
            if (ssSearchSpec != null)
            {
                Node nSrchCrit = SearchUtils.getChildNodeNamed(ssSearchSpec, "searchcriteria");
                if (nSrchCrit != null)
                {
                    Node nSrchClauses = SearchUtils.getChildNodeNamed(nSrchCrit, "searchclauses");
                    srchClauses = SearchUtils.getChildElementNodes(nSrchClauses);
                }
            }
        }          
        Node whereCommon = null;
        Node whereDocument = null;
        Node whereFolder = null;
        Node whereCustom = null;
        if (srchClauses != null)
        {
            Iterator iclause = srchClauses.iterator();
            while(iclause.hasNext())
            {
                Node srchclause = (Node) iclause.next(); 
                Node whereClause = SearchUtils.getChildNodeNamed(srchclause, "where");
                String fromClass = getFromClassName(srchclause);
                
                // A later clause of the same class overwrites an earlier one, so only the last
                // clause's where is read; a clause without where sets null for its class.
                if (fromClass.compareToIgnoreCase("document") == 0)
                    whereDocument = whereClause;
                else if (fromClass.compareToIgnoreCase("folder") == 0)
                    whereFolder = whereClause;
                else if (fromClass.compareToIgnoreCase("customobject") == 0)
                    whereCustom = whereClause;
                else if (fromClass.compareToIgnoreCase("common") == 0)
                    whereCommon = whereClause;
            }
              
            // Common conditions are added under each class that has its own where node; a class
            // whose last clause has no where gets neither.
            if (whereDocument != null)
            {
                if (whereCommon != null)    
                    getWherePropsFromWhereClause(whereCommon, "document", propNames, hasChoicesOnly);
                getWherePropsFromWhereClause(whereDocument, "document", propNames, hasChoicesOnly);
            }
            if (whereFolder != null)
            {
                if (whereCommon != null)
                    getWherePropsFromWhereClause(whereCommon, "folder", propNames, hasChoicesOnly);
                getWherePropsFromWhereClause(whereFolder, "folder", propNames, hasChoicesOnly);
            }
            if (whereCustom != null)
            {
                if (whereCommon != null)    
                    getWherePropsFromWhereClause(whereCommon, "customobject", propNames, hasChoicesOnly);
                getWherePropsFromWhereClause(whereCustom, "customobject", propNames, hasChoicesOnly);
            }
        }
  
        // propNames is never null, so the result is always a two-element Vector of parallel
        // arrays. For example, a common Title plus a document Title and Author gives classes
        // [document, document] and props [Title, Author].
        if (propNames != null)
        {
            int icount = propNames.size();
            String [] classes = new String[icount];
            String [] props = new String[icount];
            
            icount = 0;
            Iterator it = propNames.iterator();
            while(it.hasNext())
            {
                WherePropsPair propPair = (WherePropsPair) it.next();
                classes[icount] = propPair.className;
                props[icount++] = propPair.propName;                    
            } 

            propsPairs = new Vector();
            propsPairs.add(classes);
            propsPairs.add(props);
        }
        return propsPairs;
    }
    
    /**
     * Walks a where tree and adds each property's symname under className. The where node itself
     * is unwrapped only when it has exactly one child.
     */
    private void getWherePropsFromWhereClause(
        Node whereOperator,  
        String className, 
        Vector propNames, 
        boolean hasChoicesOnly)
    {
      int childcount;
      
      String nodeName = whereOperator.getNodeName();
      // With zero or several children the where node contributes nothing.
      if (nodeName.compareToIgnoreCase("where") == 0) 
      {
          Vector vChildNodes = SearchUtils.getChildElementNodes(whereOperator);
          if (vChildNodes.size() == 1) {
              Node whereOp = (Node) vChildNodes.firstElement();
              getWherePropsFromWhereClause(whereOp, className, propNames, hasChoicesOnly);
          }
      } 
      else 
      {
      int iOper = SearchUtils.whereOperToVal(whereOperator.getNodeName());
      Vector whereOpChildren = SearchUtils.getChildElementNodes(whereOperator);
      
      // Values 1 and 13 recurse into both children; 2 through 12 add their property; any other
      // value, including the placeholder, contributes nothing.
      switch (iOper) {
          case 1:
          case 13: {
              
              childcount = whereOpChildren.size();
              if (childcount != 2) {
                  throw new BaseRuntimeException(
                      WcmString.localize(
                           Locale.getDefault(), 
                           "api.SSExecute.getWherePropsFromWhereClause1",
                           whereOperator.getNodeName() + " node must have 2 child nodes"
                  ));
              }
              
              Node oper1 = (Node) whereOpChildren.get(0); 
              getWherePropsFromWhereClause(oper1, className, propNames, hasChoicesOnly);
              
              Node oper2 = (Node) whereOpChildren.get(1); 
              getWherePropsFromWhereClause(oper2, className, propNames, hasChoicesOnly);
              
              break;
          }
          // A comparison without a whereprop child throws rather than being skipped.
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12: {
              
              Node whereprop = 
                  SearchUtils.getChildNodeNamed(whereOperator, "whereprop");
              if (whereprop == null) {
                  throw new BaseRuntimeException(
                      WcmString.localize(
                           Locale.getDefault(), 
                           "api.SSExecute.getWherePropsFromWhereClause2",
                           "whereprop node is missing"
                  ));
              }
              
              boolean bAddProp = true;
              // A missing propdesc, or haschoices not true, excludes the property.
              if (hasChoicesOnly)
              {
                  Node propdesc = SearchUtils.getChildNodeNamed(whereprop, "propdesc");
                  if (propdesc == null)
                      bAddProp = false;
                  else
                  {
                      Boolean bhaschoices = SearchUtils.getBooleanAttribute(propdesc, "haschoices", false);
                      if (!bhaschoices)
                          bAddProp = false;
                  }
              }
              if (bAddProp)
              {
                  String propName = SearchUtils.getAttributeNamed(whereprop, "symname");
                  addPropPair(propNames, className, propName);
              }
              break;
          }
      }
      }
    }
    
    /**
     * Linear scan keeping each class and property pair once, both compared ignoring case. The
     * first spelling is kept, so document/title after document/Title is not added.
     */
    private void addPropPair(
      Vector propNames, 
      String className,
      String propName)
    {
      Iterator it = propNames.iterator();
      while(it.hasNext())
      {
          WherePropsPair propPair = (WherePropsPair) it.next();
          if (className.compareToIgnoreCase(propPair.className) == 0)
          {
              if (propName.compareToIgnoreCase(propPair.propName) == 0)
                  return;
          }
      }
      WherePropsPair propPair = new WherePropsPair();
      propPair.className = className;
      propPair.propName = propName;
      propNames.add(propPair);
    }
    
    /**
     * Get the xml string that has xml for user interface, with hidden data removed.
     * <p>
     * internal use only
     * 
     * @return xml string identifying what ui to display.
     */
    public String getUIContentXML()
    {
        // Strips hidden parts from m_domSrchContRoot itself, not a copy, and serializes the whole
        // owner document. The removal persists, so later execute or validateSearchXML calls see
        // the reduced tree. Returns null when no XML is loaded.
        String uiContent = null;
        Node ssRoot = null;
        if (m_domSrchContRoot != null)
        {
            ssRoot = m_domSrchContRoot;
            Node ssSearchSpec = SearchUtils.getChildNodeNamed(ssRoot, "searchspec");
            Node ssSrchCriteria = SearchUtils.getChildNodeNamed(ssSearchSpec, "searchcriteria");
            removeHiddenData(ssSrchCriteria);
            uiContent = SearchUtils.getXML(ssRoot.getOwnerDocument());        
        }
        return uiContent;
    }
  
    /**
     * Removes hidden folders, hidden where conditions, hidden subclasses and hidden verity items
     * from the criteria; each clause is handled independently.
     */
    private void removeHiddenData(Node ssSrchCriteria)
    {
        // Remove hidden folders
        Node nFolders = SearchUtils.getChildNodeNamed(ssSrchCriteria, "folders");
        // Folders are hidden through a view attribute, unlike the other parts, which use
        // editproperty.
        if (nFolders != null)
            removeChildNodes(nFolders, "view", "hidden");
        
        // Remove hidden parts of the search clauses.
        Node nSrchClauses = SearchUtils.getChildNodeNamed(ssSrchCriteria, "searchclauses");
        Vector ssSrchClauses = SearchUtils.getChildElementNodes(nSrchClauses);
        if (ssSrchClauses != null)
        {
            Iterator it = ssSrchClauses.iterator();
            while(it.hasNext())
            {
                Node srchClause = (Node) it.next();

                // Where
                Node nWhere = SearchUtils.getChildNodeNamed(srchClause, "where");
                // Mode 0 drops hidden conditions and keeps placeholders.
                if (nWhere != null)
                    removeWhereProps(nWhere, 0, false);
        
                // Subclasses
                Node nSubClasses = SearchUtils.getChildNodeNamed(srchClause, "subclasses");
                // Subclasses marked hidden are removed one by one; they have no nesting.
                if (nSubClasses != null)
                    removeChildNodes(nSubClasses, "editproperty", "hidden");
                
                // VerityContent
                Node nVerityContent = SearchUtils.getChildNodeNamed(srchClause, "veritycontent");
                // Hidden verity items are pruned and emptied groups collapse, as in
                // removeVerityContentCondition.
                if (nVerityContent != null)
                    removeVerityContentItems(nVerityContent, 0);
            }
        }
    }
    
    /**
     * Removes each element child whose attrName equals attrVal, ignoring case. The loop walks the
     * Vector from getChildElementNodes rather than the live NodeList, so removals do not disturb
     * the walk.
     */
    private void removeChildNodes(Node nParent, String attrName, String attrVal)
    {
        Vector childNodes = SearchUtils.getChildElementNodes(nParent);
        if (childNodes != null && childNodes.size() != 0)
        {
            Iterator it = childNodes.iterator();
            while(it.hasNext())
            {
                Node child = (Node) it.next();  
                String editProp = SearchUtils.getAttributeNamed(child, attrName);
                if (editProp != null)
                {
                    if (editProp.compareToIgnoreCase(attrVal) == 0)
                    {
                        nParent.removeChild(child);
                    }
                }
            }
        }
    }
}
