/*
 * Answers getPropertyDescriptions for a stored search target. The target is converted with
 * BdConverter.buzz2daphne and its ContentElements are fetched, then StoredSearchExecute supplies
 * the object store ids, the merge option and the class/property pairs of the search's where
 * clause. If either caller argument is missing or empty, the stored pairs are used as they are.
 * Otherwise mergeClassAndPropNames and addClassAndPropName expand each requested pair against the
 * stored pairs into two aligned, duplicate-free lists. SearchUtils builds the descriptions across
 * the stores with the chosen merge mode, and an empty collection is returned when there are no
 * pairs.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

//persistent stored search object
public class ZMI_StoredSearch_GetPropertyDescriptions extends MethodImplementation
{
    public ZMI_StoredSearch_GetPropertyDescriptions( Logger logger )
    {
        super( logger );
    }

    protected String conversionAuthor()
    { return  "jl"; }

    protected int tripsPerCall()
    { return  1; }

    protected String tripsPerCallComment()
    { return  ""; }

    protected int tripsPerResultItem()
    { return  0; }

    protected String tripsPerResultItemComment()
    { return  null; }

    protected boolean prefersRemoteVenue()
    { return  false; }

    protected boolean stronglyPrefersRemoteVenue()
    { return  false; }

///////////////////////////////////////////////////////////////////////
// Implementation of Method
///////////////////////////////////////////////////////////////////////

    private static final PropertyFilter IO_PF = new PropertyFilter();

    /**
     * Built once and shared by every call; its only entry is ContentElements, so fetching with it
     * loads that property on the search object before it is handed to StoredSearchExecute.
     */
    static
    {
        IO_PF.addIncludeProperty( 0, null, null, "ContentElements", null);
    }

    // SearchPropertyDescriptions getPropertyDescriptions( String[] classNames, String[] propertyNames )
    protected void execute( MiContext mctx )
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        // A missing target is rejected with an invalid-parameter exception localized to the
        // caller's session.
        if( objRef == null )
        {
            throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
        }

        IndependentObject dapSearch = null;
        dapSearch = (IndependentObject)BdConverter.buzz2daphne( mctx, objRef, BdConverter.PROPS_NONE );


        // argument: classNames
        Object objArg = mctx.rctx.getNamedParameter( "classNames" );
        String[] sClassNames = null;
        // A missing value or one of another type leaves the array null, which is handled below the
        // same way as an empty array.
        if( objArg instanceof String[] )
        {
            sClassNames = (String[])objArg;
        }

        // argument: propertyNames
        objArg = mctx.rctx.getNamedParameter( "propertyNames" );
        String[] sPropNames = null;
        if( objArg instanceof String[] )
        {
            sPropNames = (String[])objArg;
        }

        dapSearch.fetchProperties(IO_PF);

        StoredSearchExecute ssUtil = new StoredSearchExecute(dapSearch, 0);

        String[] objStores = ssUtil.getObjectStores();
        // One ObjectStore per id string, kept in the same order, so each string must parse as an
        // Id.
        ObjectStore[] dapObjStores = new ObjectStore[objStores.length];
        for(int i = 0; i < objStores.length; i++)
        {
            Id osId = new Id(objStores[i]);
            ObjectStore os = Factory.ObjectStore.getInstance(mctx.getDomain(), osId);
            dapObjStores[i] = os;
        }

        // INTERSECTION is kept only when there are no stores; otherwise any option other than
        // "intersection" (in any case) selects UNION, so "Union" or "" both give UNION.
        MergeMode mergeMode = MergeMode.INTERSECTION;
        if(dapObjStores.length > 0)
        {
            String mergeOption = ssUtil.getMergeOption();
            if(mergeOption.compareToIgnoreCase("intersection") == 0)
            {
                mergeMode = MergeMode.INTERSECTION;
            }
            else
            {
                mergeMode = MergeMode.UNION;
            }
        }

        String[] classes = null;
        String[] props = null;

        // The result is read as element 0 holding the class names and element 1 holding the
        // property names, paired by index.
        Vector propsPairs = ssUtil.getWhereProps(false);
        // Both caller arrays must be non-empty to merge; if either is missing or empty, the stored
        // pairs are used unchanged.
        if(sClassNames == null || sClassNames.length == 0 || sPropNames == null || sPropNames.length == 0)
        {
            if(propsPairs != null)
            {
                classes = (String[])(propsPairs.get(0));
                props = (String[])(propsPairs.get(1));
            }
        }
        else  // needs to merge sClassNames, sPropNames with classes, props
        {
            Vector vclasses = new Vector();
            Vector vprops = new Vector();
            // When the two arrays differ in length, no pair is added, so classes and props end up
            // empty and the empty collection is returned.
            if(sClassNames.length == sPropNames.length)
            {
                for(int i = 0; i < sClassNames.length; i++)
                    mergeClassAndPropNames(sClassNames[i], sPropNames[i], propsPairs, vclasses, vprops);
            }

            // props is sized from vclasses because addClassAndPropName always grows both vectors
            // together.
            classes = new String[vclasses.size()];
            props = new String[vclasses.size()];
            for(int i = 0; i < vclasses.size(); i++)
            {
                classes[i] = (String)vclasses.get(i);
                props[i] = (String)vprops.get(i);
            }
        }


        // Starts as an empty collection and is returned as is when there are no pairs to describe.
        SearchPropertyDescriptions buzzPropDescs = (SearchPropertyDescriptions)ObjectFactory.getCollection(SearchPropertyDescriptions.class);
        if( classes != null && props != null && classes.length > 0 && props.length > 0)
        {
            ObjectStores buzzSearchObjStores = ObjectFactory.getObjectStores();

            for(int i=0; i<dapObjStores.length; i++)
            {
                // A store whose conversion is not a wcm ObjectStore is left out of
                // buzzSearchObjStores but stays in dapObjStores.
                BaseObjectImpl boi = BdConverter.daphne2buzz( mctx, dapObjStores[i], BdConverter.PROPS_NONE, null);
                if(boi instanceof com.fentanix.wcm.api.ObjectStore)
                {
                    com.fentanix.wcm.api.ObjectStore os = (com.fentanix.wcm.api.ObjectStore)boi;
                    buzzSearchObjStores.add(os);
                }
            }

            buzzPropDescs = SearchUtils.getSearchPropertyDescriptions(dapObjStores, mergeMode, classes, null, props, mctx, buzzSearchObjStores);
        }


        // out parameter equivalents
        mctx.setResponse( buzzPropDescs );
    }

    /**
     * Expands one requested pair against the stored pairs. A non-empty class with a non-empty
     * property is added as given. A non-empty class with no property adds each stored property
     * whose stored class matches it ignoring case, keeping the requested spelling. A null or empty
     * class with a property pairs that property with every stored class. Example: stored classes
     * {Document, Folder} and properties {Title, Name}; ("document", "") adds ("document", Title),
     * and (null, "Owner") adds (Document, Owner) and (Folder, Owner).
     */
    private void mergeClassAndPropNames(String className, String propName, Vector propsPairs, Vector vclasses, Vector vprops)
    {
        // A null pairs vector is treated as having no stored pairs, so only fully specified
        // requests add anything.
        String[] ssclasses = (propsPairs == null) ? new String[0] : (String[])(propsPairs.get(0));
        String[] ssprops = (propsPairs == null) ? new String[0] : (String[])(propsPairs.get(1));

        if(className != null)
        {
            if(className.length() > 0)
            {
                if(propName == null || propName.length() == 0)
                {
                    for(int i = 0; i < ssclasses.length; i++)
                    {
                        if(className.compareToIgnoreCase(ssclasses[i]) == 0)
                            addClassAndPropName(className, ssprops[i], vclasses, vprops);
                    }
                }
                else
                {
                    addClassAndPropName(className, propName, vclasses, vprops);
                }
            }
            else // className.length() == 0
            {
                if(propName != null && propName.length() > 0)
                {
                    for(int i = 0; i < ssclasses.length; i++)
                    {
                        addClassAndPropName(ssclasses[i], propName, vclasses, vprops);
                    }
                }
            }
        }
        else  // className == null
        {
            if(propName != null && propName.length() > 0)
            {
                for(int i = 0; i < ssclasses.length; i++)
                {
                    addClassAndPropName(ssclasses[i], propName, vclasses, vprops);
                }
            }
        }
    }

    /**
     * Appends the pair only when no existing entry matches both names ignoring case, keeping the
     * two vectors the same length and aligned; adding ("Document", "Title") and then ("DOCUMENT",
     * "title") stores one pair. Each add scans the whole list.
     */
    private void addClassAndPropName(String className, String propName, Vector vclasses, Vector vprops)
    {
        boolean bfound = false;
        for(int i = 0; i < vclasses.size(); i++)
        {
            String cls = (String)vclasses.get(i);
            String prop = (String)vprops.get(i);
            if(className.compareToIgnoreCase(cls) == 0 &&
                                    propName.compareToIgnoreCase(prop) == 0)
            {
                bfound = true;
                break;
            }
        }
        if(!bfound)
        {
            vclasses.add(className);
            vprops.add(propName);
        }
    }

}
