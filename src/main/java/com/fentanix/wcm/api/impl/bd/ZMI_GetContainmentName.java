/*
 * Returns the containment names under which the target object is filed in a given folder, as a
 * String array that is empty when the object is not filed there. Both ids are resolved first. The
 * target's local id is used directly if it is already an Id; otherwise the object is converted and
 * refreshed to read its Id. The folder parameter is converted and fetched for its Id. A search
 * over ReferentialContainmentRelationship objects, with the folder as Tail and the target as Head,
 * then yields the names.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Determine if the objRef is in the folder and return the ContainmentName
 */
public class ZMI_GetContainmentName extends MethodImplementation
{

    public ZMI_GetContainmentName(Logger logger)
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
    
    /** init Search PropertyFilter */
    private static final PropertyFilter SS_PF = new PropertyFilter();
    /**
     * Search results load Id at depth 1, with dependents included at that level.
     */
    static
    {
        // =============================== SEARCH PROPERTY FILTER ===============================
        SS_PF.addIncludeProperty(1, null, null, "Id", null);
        SS_PF.setLevelDependents(true);
        SS_PF.setMaxRecursion(1);
    }

    /** execute */
    protected void execute(MiContext mctx)
    {
        /** -------- TargetObject: check parameter --------- */
        BaseObjectImpl objRef = mctx.getTargetObject();
        if( objRef == null )
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        String targetId = objRef.getIdLocally();
        
        // If the locally ID of targetted object in not an object ID then we need to fetch the Object ID
        if (!Id.isId(targetId)) {
        
            IndependentObject indobj = (IndependentObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
            indobj.refresh(new String[] {"Id"});
            com.fentanix.api.util.Id objId = indobj.getProperties().getIdValue("Id");

            // This is either a real object ID or the GUID
            targetId = objId.toString();
        }

        // BuZZ -> Daphne        
        ObjectStore os = (ObjectStore)BdConverter.buzz2daphne(mctx,
                                                              (BaseObjectImpl)objRef.getObjectStore(),
                                                              BdConverter.PROPS_NONE);
        if( os == null )
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        // Only a wcm Folder instance is accepted; any other value, including null, leaves
        // oTargetFolder null and is rejected.
        Object objArg = mctx.rctx.getNamedParameter("folder");
        Folder oTargetFolder = null;

        // Get a daphne version of the folder parameter
        if (objArg instanceof com.fentanix.wcm.api.Folder){
            oTargetFolder = (Folder)BdConverter.buzz2daphne(mctx,(BaseObjectImpl)objArg , BdConverter.PROPS_NONE);
        }

        if( oTargetFolder == null )
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        // Get the objectId for the folder
        oTargetFolder.fetchProperties(new String[] {"Id"});
        com.fentanix.api.util.Id objId = oTargetFolder.get_Id();
        String folderId = objId.toString();
        
        /** create sql */
        SearchSQL sql = new SearchSQL();
        sql.setFromClauseInitialValue("ReferentialContainmentRelationShip", null, true);
        // Both ids are placed in Object('...') literals. For example, folder id F and target id T
        // give (Tail= Object('F') and Head= Object('T')).
        sql.setWhereClause(   "(" 
                            + "Tail"
                            + "= Object(\'" 
                            + folderId 
                            + "\')"
                            + " and " 
                            + "Head" 
                            + "= Object(\'" 
                            + targetId
                            + "\')" 
                            + ")");
            
        String sellist = "["  
                       + "ContainmentName" 
                       + "], [" 
                       + "Id" 
                       + "]";       

        sql.setSelectList(sellist);

        SearchScope ss = new SearchScope(os);
        
        // Continuation is always requested for this search.
        IndependentObjectSet objs = ss.fetchObjects(sql,
                                                    null,
                                                    SS_PF,
                                                    Boolean.TRUE);

        ArrayList aContNames = new ArrayList();
        // Only ReferentialContainmentRelationship results contribute, and each adds one name, so
        // an object filed more than once in the folder yields several entries.
        for (Iterator iter = objs.iterator(); iter.hasNext() ; ) {
            IndependentObject obj = (IndependentObject)iter.next();
            if (obj instanceof ReferentialContainmentRelationship) { 
                ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship)obj;
                aContNames.add(rcr.get_ContainmentName());
            }
        }
        
        // Prepare the array of String
        String[] sContNames = new String[aContNames.size()];
        // toArray fills the presized array, so no matches give a zero-length array rather than
        // null.
        sContNames = (String[])aContNames.toArray(sContNames);
        
        // return the array of ContainmentNames
        mctx.setResponse(sContNames);
    }
}
