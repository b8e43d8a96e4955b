/*
 * Resolves the property descriptions usable in searches across one or more object stores for a
 * caller-chosen set of classes, and sets them as the method response. execute reads the named
 * request parameters and rejects a missing or empty store list. It converts each store into the
 * form SearchUtils expects while collecting the matching wcm-side stores in parallel. It then
 * derives the class names and a merge mode and makes one call to
 * SearchUtils.getSearchPropertyDescriptions. A parameter of the wrong type is treated as absent
 * rather than rejected, except for the store list.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

/**
 * Retrieve a set of SearchPropertyDescriptions for a search
 */
public class ZMI_Search_GetPropertyDescriptions extends MethodImplementation {
    public ZMI_Search_GetPropertyDescriptions(Logger lgrDbg) {
        super(lgrDbg);
    }

    /**
     * Fixed answers to the MethodImplementation hooks: one trip per call, none per result item,
     * and no preference for a remote venue.
     */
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
        // Every parameter is read through an instanceof check, so a value of another type leaves
        // the local null; only objectStores turns that into an invalidParameter error.
        Object objArg = mctx.rctx.getNamedParameter("objectStores");
        Vector vBuzzObjStores = null;
        if (objArg instanceof Vector) {
            vBuzzObjStores = (Vector) objArg;
        }
        
        if (vBuzzObjStores == null || vBuzzObjStores.size() == 0) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        objArg = mctx.rctx.getNamedParameter("mergeOption");
        String sMergeOpt = null;
        if (objArg instanceof String) {
            sMergeOpt = (String) objArg;
        }
        
        objArg = mctx.rctx.getNamedParameter("objTypes");
        int[] objTypes = null;
        if (objArg instanceof int[]) {
            objTypes = (int[]) objArg;
        }
        
        objArg = mctx.rctx.getNamedParameter("classNames");
        String[] sClassNames = null;
        if (objArg instanceof String[]) {
            sClassNames = (String[]) objArg;
        }
        
        objArg = mctx.rctx.getNamedParameter("includeSubclasses");
        boolean[] bIncSubClass = null;
        if (objArg instanceof boolean[]) {
            bIncSubClass = (boolean []) objArg;
        }
       
        objArg = mctx.rctx.getNamedParameter("propertyNames");
        String[] sPropNames = null;
        if (objArg instanceof String[]) {
            sPropNames = (String[]) objArg;
        }
       

        ObjectStore dapOS[] = new ObjectStore[vBuzzObjStores.size()];
        ObjectStores buzzObjStores = ObjectFactory.getObjectStores();
        for (int i = 0; i < vBuzzObjStores.size(); i++) {
            // Each element must be a BaseObjectImpl or the cast throws. Index i of dapOS and the
            // i-th add to buzzObjStores refer to the same store, so both keep request order.
            BaseObjectImpl boiOS = (BaseObjectImpl) vBuzzObjStores.get(i);
            ObjectStore osItem = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
            dapOS[i] = osItem;
            
            com.fentanix.wcm.api.ObjectStore buzzOS = boiOS.getObjectStore();
            buzzObjStores.add(buzzOS);
        }
        
        
        //
        // figure out the class names
        //
        String[] sClassDescNames = null;
        // objTypes takes precedence over classNames when both are given. When neither is given,
        // sClassDescNames stays null and is passed on as null.
        if (objTypes != null) {
            // if the client explicitly supplied object types, convert them to a set of names
            sClassDescNames = new String[objTypes.length];
            for (int i = 0; i < objTypes.length; i++) {
                sClassDescNames[i] = InternalClassMap.getClassnameForObjectType(new Integer(objTypes[i]));
            }
        }
        else if (sClassNames != null) {
            // if the client explicitly supplied name, use them
            sClassDescNames = new String[sClassNames.length];
            for (int i = 0; i < sClassNames.length; i++) {
                sClassDescNames[i] = sClassNames[i];
            }
        }
        
        //
        // decide which merge mode to use
        //
        MergeMode mergeMode = null;
        
       // The empty store list was rejected above, so dapOS.length is at least 1 here and only
       // sMergeOpt decides: null gives INTERSECTION, "Intersection" in any case gives
       // INTERSECTION, and any other string, e.g. "union" or "all", gives UNION.
       if (dapOS.length > 0 && sMergeOpt != null) {
            if (sMergeOpt.compareToIgnoreCase("intersection") == 0) {
                mergeMode = MergeMode.INTERSECTION;
            }
            else {
                mergeMode = MergeMode.UNION;
            }
        }
        else {
            mergeMode = MergeMode.INTERSECTION; // default merge mode
        }
        
        
        //
        // do it!
        //
        SearchPropertyDescriptions buzzPropDescs = null;

        // When object types were supplied, the includeSubclasses and propertyNames parameters are
        // dropped and null is passed in their place.
        if (objTypes != null) {
            buzzPropDescs = SearchUtils.getSearchPropertyDescriptions(dapOS, mergeMode, sClassDescNames, null, null, mctx, buzzObjStores);
        } else {
            buzzPropDescs = SearchUtils.getSearchPropertyDescriptions(dapOS, mergeMode, sClassDescNames, bIncSubClass, sPropNames, mctx, buzzObjStores);
        }

        mctx.setResponse(buzzPropDescs);
    }
}
