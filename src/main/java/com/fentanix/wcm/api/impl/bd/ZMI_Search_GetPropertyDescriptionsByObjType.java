/*
 * Builds the searchable property descriptions of one object type, optionally narrowed to names
 * also found on a list of named classes, and returns them as a SearchPropertyDescriptions
 * collection. execute validates the store list and the numeric objType and builds a search scope.
 * It fetches class descriptions for the base class plus the named classes using the static SS_PF
 * filter, and gathers property records through getPropDescs. The base records are pruned to names
 * present among the named classes' records, using findClassDescription and
 * findPropertyDescription, both case-insensitive linear scans. Each surviving record becomes a
 * wcm-side description built against the first store.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchScope;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Retrieve the SearchPropertyDescriptions of an object type, optionally narrowed
 * by a set of classes.
 */
public class ZMI_Search_GetPropertyDescriptionsByObjType extends MethodImplementation {
    public ZMI_Search_GetPropertyDescriptionsByObjType(Logger lgrDbg) {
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

    // keep track of some state with each property description
    private class PropDescRec {
        /**
         * Pairs a property description with the Id of the class description it was read from.
         * getPropDescs stores the queried class's Id even for properties taken from its proper
         * subclasses, and that Id is later passed on as the parent class id.
         */
        PropertyDescription dapPropDesc;
        String sParentClassId;        
        
        PropDescRec(PropertyDescription dapPropDesc, String sParentClassId) {
            this.dapPropDesc = dapPropDesc;
            this.sParentClassId = sParentClassId;
        }
    }
    
    // properties fetched for SearchPropertyDescriptions
    private static final PropertyFilter SS_PF;
    static {
        // Built once when the class loads and shared by every call. The space-separated names
        // include PropertyDescriptions and ProperSubclassPropertyDescriptions, which getPropDescs
        // reads, plus the descriptive, default and range values of each property.
        SS_PF = new PropertyFilter();
        
        StringBuffer propsToGet = new StringBuffer();
        
        propsToGet.append("Id ProperSubclassPropertyDescriptions PropertyDescriptions ");
        propsToGet.append("DisplayName SymbolicName DescriptiveText ");
        propsToGet.append("DataType Cardinality IsHidden ");
        propsToGet.append("IsSelectable IsSearchable IsOrderable ");	              
        propsToGet.append("Name ChoiceList MaximumLengthBinary ");
        propsToGet.append("MaximumLengthString PropertyDefaultBinary PropertyDefaultBoolean ");
        propsToGet.append("PropertyDefaultDateTime PropertyDefaultFloat64 PropertyDefaultId ");
        propsToGet.append("PropertyDefaultInteger32 PropertyDefaultObject PropertyDefaultString ");
        propsToGet.append("UsesLongColumn IsCBREnabled PropertyMinimumDateTime ");
        propsToGet.append("PropertyMaximumDateTime PropertyMinimumFloat64 PropertyMinimumInteger32 ");
        propsToGet.append("PropertyMaximumFloat64 PropertyMaximumInteger32");        
        
        SS_PF.addIncludeProperty(2, null, null, propsToGet.toString(), null);
    }

    protected void execute(MiContext mctx) {        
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
        
        objArg = mctx.rctx.getNamedParameter("objType");
        int objType = 0;
        // objType must arrive as a String holding a decimal integer. A non-String value falls to
        // the final else and throws, and a String such as "abc" throws invalidParameter with the
        // NumberFormatException attached as its cause.
        if (objArg instanceof String) {
            String sType = (String) objArg;
            try {
                objType = Integer.parseInt(sType);
            }
            catch (NumberFormatException e) {
                RuntimeException re = ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
                ExceptionUtil.initCause(re, e);
                throw re;
            }
                
            objArg = mctx.rctx.getNamedParameter("classNames");
            String[] sClassNames = null;
            if (objArg instanceof String[]) {
                sClassNames = (String[]) objArg;
            }

            objArg = mctx.rctx.getNamedParameter("includeSubclasses");
            // Cast without a type check, so any value other than a boolean[] or null throws
            // ClassCastException. When present, it is indexed in step with classNames, one flag
            // per class name.
            boolean bIncSubClass[] = (boolean []) objArg;

            // Convert SearchOptions -> search scope 
            ObjectStore dapOS[] = new ObjectStore[vBuzzObjStores.size()];
            ObjectStores buzzObjStores = ObjectFactory.getObjectStores();
            for (int i = 0; i < vBuzzObjStores.size(); i++) {
                BaseObjectImpl boiOS = (BaseObjectImpl) vBuzzObjStores.get(i);
                ObjectStore osItem = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
                dapOS[i] = osItem;
                
                com.fentanix.wcm.api.ObjectStore buzzOS = boiOS.getObjectStore();
                buzzObjStores.add(buzzOS);
            }
            
            // find the object for the specified object type
            String strBaseClass = InternalClassMap.getClassnameForObjectType(new Integer(objType));
            
            // All fetch operations are fixed with the following class, property filter.
            ClassDescriptionSet dapCDs = null;		 
            SearchScope ss = null;
            
            String[] sClassDescNames = null; 

            // create a list of class names
            // class descriptions list will contain the target class + the list of  
            // classes that will potentially match the target class
            int iNumClasses = 1;
            // The base class always occupies slot 0 and the named classes follow in order, e.g.
            // classNames {"A", "B"} gives {base, "A", "B"} with iNumClasses 3.
            if(sClassNames != null)
                iNumClasses += sClassNames.length;

            sClassDescNames = new String[iNumClasses];
            sClassDescNames[0] = strBaseClass;
            
            if(sClassNames != null) {
                for (int i = 0; i < sClassNames.length; i++) {
                    sClassDescNames[i+1] = sClassNames[i];
                }
            }
            
            // get the property descriptions
            if (dapOS.length == 1)
                ss = new SearchScope(dapOS[0]);
            else 
            {
                // With several stores the merge mode comes from mergeOption: only "intersection"
                // in any case selects INTERSECTION, and null or any other string selects UNION. A
                // single store gets a scope built without a merge mode.
                MergeMode mergeMode = null;
                if (sMergeOpt != null && sMergeOpt.equalsIgnoreCase("intersection"))
                    mergeMode = MergeMode.INTERSECTION;
                else
                    mergeMode = MergeMode.UNION;
                ss = new SearchScope(dapOS, mergeMode);
            }

            dapCDs = MC.SMDC.getSearchMetadata(ss.getObjectStores(), ss.getMergeMode(), 
                    sClassDescNames, SS_PF, mctx.rctx.getSessionForCredentials());

            // next, examine the class description to get the parent type, and the list of 
            // property description of the base class and its child extension classes
            ArrayList basePropDescs  = new ArrayList();
            // The base class is always read with its proper subclasses' properties. A base class
            // missing from the returned set yields null here, which leaves basePropDescs empty, so
            // the response is an empty collection.
            ClassDescription baseCD = findClassDescription(dapCDs, strBaseClass);
            if (baseCD != null) {
                getPropDescs(basePropDescs, baseCD, true);
            }

            // find any sub-types that might be used in filtering the parent set
            ArrayList filterPropDescs = new ArrayList();
            if (sClassNames != null) {
                for (int i = 0; i < sClassNames.length; i++) {
                    ClassDescription filterCD = findClassDescription(dapCDs, sClassNames[i]);
                    if (filterCD != null) {
                        // Each named class contributes its own properties plus, when its
                        // includeSubclasses flag is true, those of its proper subclasses. All of
                        // them go into one pool with no per-class separation.
                        getPropDescs(filterPropDescs, filterCD, bIncSubClass[i]);
                    }
                }
            }                

            //
            // Remove properties in the parent set that are not covered by the optional sub-types
            // 
            if (sClassNames != null && sClassNames.length > 0) {
                // Runs only when classNames is non-empty; an empty array skips pruning. If none of
                // the named classes were found, the pool is empty and every base entry is removed.
                // Example: base names {Title, Author, Size} against a pool holding {title, Size}
                // keeps Title and Size and drops Author, since matching ignores case. The loop
                // walks from the end so that remove(i) only shifts entries already visited.
                for(int i=basePropDescs.size()-1; i>=0; i--) {
                    PropDescRec recPropDesc = (PropDescRec) basePropDescs.get(i);
                    String sPropName = recPropDesc.dapPropDesc.get_SymbolicName();

                    if (findPropertyDescription(filterPropDescs, sPropName) == null) {
                        basePropDescs.remove(i);
                    }
                }
            }
            
            // setup and return a list of search property descriptions
            SearchPropertyDescriptions buzzPropDescs = (SearchPropertyDescriptions)(ObjectFactory.getCollection(SearchPropertyDescriptions.class));
            
            // Every description is built against the first store in request order, with the full
            // store collection and the raw mergeOption passed alongside. A null result from BdUtil
            // is left out of the response.
            com.fentanix.wcm.api.ObjectStore buzzObjStore = (com.fentanix.wcm.api.ObjectStore) buzzObjStores.get(0);
            
            for (Iterator it = basePropDescs.iterator(); it.hasNext();) {
                PropDescRec recPropDesc = (PropDescRec) it.next();                                
                SearchPropertyDescription buzzPropDesc = null;
                buzzPropDesc = BdUtil.makeBuzzSearchPropertyDescription(mctx, recPropDesc.dapPropDesc, buzzObjStore, recPropDesc.sParentClassId, buzzObjStores, sMergeOpt);
                if (buzzPropDesc != null) {
                    buzzPropDescs.add(buzzPropDesc);
                }
            }
            
            mctx.setResponse(buzzPropDescs);
        }
        else {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
    }
    
    // search the specified class descriptions for the requested class
    private ClassDescription findClassDescription(ClassDescriptionSet dapCDs, String sClassName) {
        ClassDescription theCD = null;
        
        // Returns the first entry whose symbolic name matches ignoring case, or null when none
        // does; the whole set is scanned on each call.
        for (Iterator it = dapCDs.iterator(); it.hasNext();) {
            ClassDescription dapCD = (ClassDescription) it.next(); 
            
            if (dapCD.get_SymbolicName().compareToIgnoreCase(sClassName) == 0) {
                theCD = dapCD;
                break;
            }
        }
        
        return theCD;
    }     
    
    /**
     * Appends one PropDescRec per property without checking for repeats, so a name present both on
     * the class and on a subclass can appear twice. Proper subclass entries are read only when
     * bIncSubclass is true, and only items that are PropertyDescription instances are kept. A null
     * subclass collection adds nothing.
     */
    private void getPropDescs(Collection propDescCollection, ClassDescription dapCD, boolean bIncSubclass) {
        PropertyDescriptionList propDescs = dapCD.get_PropertyDescriptions();
        String sClassId = dapCD.get_Id().toString();
        
        // get property descriptions for this class
        for (Iterator it = propDescs.iterator(); it.hasNext();) {
            PropertyDescription pDesc = (PropertyDescription)it.next(); 
            
            PropDescRec recPropDesc = new PropDescRec(pDesc, sClassId);
            
            propDescCollection.add(recPropDesc);
        }
        
        // if extension of requested class are included, get properties for those classes
        if (bIncSubclass == true) {
            EngineCollection subProps = dapCD.get_ProperSubclassPropertyDescriptions();
            if (subProps != null) {
                for (Iterator it = subProps.iterator(); it.hasNext();) {
                    Object objProp = it.next();
                    
                    if (objProp instanceof PropertyDescription) {
                        PropertyDescription pDesc = (PropertyDescription)objProp;
                        
                        PropDescRec recPropDesc = new PropDescRec(pDesc, sClassId);
                        
                        propDescCollection.add(recPropDesc);
                    }
                }
            }
        }
    }
    
    /**
     * Used only as a presence test. Returns the description of the first record whose symbolic
     * name matches ignoring case, or null.
     */
    private PropertyDescription findPropertyDescription(Collection propDescCollection, String sName) {
        PropertyDescription pDesc = null;
        
        for (Iterator it = propDescCollection.iterator(); it.hasNext();) {
            PropDescRec nextPropRec = (PropDescRec) it.next();
            
            if (nextPropRec.dapPropDesc.get_SymbolicName().compareToIgnoreCase(sName) == 0) {
                pDesc = nextPropRec.dapPropDesc;
                break;
            }
        }
        
        return pDesc;
    }
}
