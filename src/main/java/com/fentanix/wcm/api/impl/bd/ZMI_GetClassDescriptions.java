/*
 * Returns a ClassDescriptions collection for the target object's store, built from class
 * descriptions of the other API and then converted back. Three selection modes are tried in order:
 * object types from objTypesReturned, class ids from classDescriptions, or else every class
 * description of the store. In all three modes, getAll (default true) decides whether hidden
 * descriptions are kept. The first two modes also walk all subclasses recursively. Each collected
 * description is converted with daphne2buzz, rebuilt as a BaseObjectImpl bound to the caller's
 * store, and added only if it is then a ClassDescription.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.Scope;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_GetClassDescriptions extends MethodImplementation
{

    public ZMI_GetClassDescriptions(Logger logger)
    {
        super(logger);
    }

    protected String conversionAuthor()
    {
        return "jl";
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
     * Depth-first walk in which a description is added before its subclasses, so parents precede
     * children. When bGetAll is false a hidden description is left out, but its subclasses are
     * still visited and can be added. No duplicate check is made, so asking for a class and one of
     * its subclasses adds that subclass twice.
     */
    private void addSubClassDescs(Vector cds, ClassDescription cd, boolean bGetAll)
    {
        if( bGetAll || !cd.get_IsHidden() )
            cds.add(cd);
        EngineCollection subClassDescs = cd.get_ImmediateSubclassDescriptions();
        if( subClassDescs != null )
        {
            Iterator it = subClassDescs.iterator();
            while( it.hasNext() )
            {
                ClassDescription subClass = (ClassDescription)it.next();
                addSubClassDescs(cds, subClass, bGetAll);
            }
        }
    }

    private void getClassDescriptionsById(Vector cds, String strClassId, Scope os, boolean bGetAll)
    {
        // The description for strClassId is obtained in the given scope, which is either the
        // object store or the domain, and then walked with its subclasses.
        ClassDescription cd = MC.getCachedCD(os, strClassId);
        addSubClassDescs(cds, cd, bGetAll);
    }

    /**
     * Fills buzzCDs from daphneCDs in the same order.
     */
    private void convertClassDescriptions(Vector daphneCDs, ClassDescriptions buzzCDs, MiContext mctx, ObjectStore buzzOS, String propsList[])
    {
        String propstoconvert[] = null;
        Iterator it = daphneCDs.iterator();
        while( it.hasNext() )
        {
            ClassDescription daphneCD = (ClassDescription)it.next();
            // The property list is computed from the first description only and reused for every
            // later one.
            if( propstoconvert == null )
                propstoconvert = getPropsToConvert(daphneCD, propsList);
            BaseObjectImpl boiTemp = BdConverter.daphne2buzz(mctx, daphneCD, propstoconvert, null);
            // The converted object is rebuilt with the same id, class id, object type and parent
            // class id, but attached to buzzOS. It is then narrowed to its specific Java type
            // before the cached properties are copied onto it.
            BaseObjectImpl boi = new BaseObjectImpl(boiTemp.getIdLocally(), boiTemp.getClassIdLocally(), boiTemp.getObjectType(), buzzOS, boiTemp.getParentClassId(), null);
            boi = (BaseObjectImpl)boi.asSpecificJavaType(null);
            try
            {
                // A failure while copying properties is ignored, and the object is still added if
                // it is a ClassDescription.
                boi.replacePropsInCache(boiTemp.getPropsCachedAsCollection(null, true));
            }
            catch( Exception e )
            {
            }
            if( boi instanceof com.fentanix.wcm.api.ClassDescription )
                buzzCDs.add(boi);
        }

    }

    /**
     * Object type 4 is looked up in the domain scope instead of the object store. A type for which
     * InternalClassMap gives no class name is skipped without error.
     */
    private void getByObjectTypes(Vector vectDaphneCDs, int objTypes[], com.fentanix.api.core.ObjectStore daphneOS, boolean bGetAll, MiContext mctx)
    {
        for( int i = 0; i < objTypes.length; i++ )
        {
            Scope s = daphneOS;
            if( objTypes[i] == 4 )
                s = mctx.getDomain();
            String strClassId = InternalClassMap.getClassnameForObjectType(new Integer(objTypes[i]));
            if( strClassId != null )
                getClassDescriptionsById(vectDaphneCDs, strClassId, s, bGetAll);
        }

    }

    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if( objRef == null )
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        // A parameter of the wrong type is treated as absent, so a non-Boolean getAll keeps the
        // default of true.
        Object objArg = mctx.rctx.getNamedParameter("getAll");
        boolean bGetAll = true;
        if( objArg instanceof Boolean )
            bGetAll = ((Boolean)objArg).booleanValue();
        objArg = mctx.rctx.getNamedParameter("objTypesReturned");
        int objTypes[] = null;
        if( objArg instanceof int[] )
            objTypes = (int[])objArg;
        objArg = mctx.rctx.getNamedParameter("classDescriptions");
        Vector classDescs = null;
        if( objArg instanceof Vector )
            classDescs = (Vector)objArg;
        objArg = mctx.rctx.getNamedParameter("proplist");
        String propsList[] = null;
        if( objArg instanceof String[] )
            propsList = (String[])objArg;
        com.fentanix.api.core.ObjectStore daphneOS = null;
        BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
        daphneOS = (com.fentanix.api.core.ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        if( daphneOS == null )
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        Vector vectDaphneCDs = new Vector();
        // objTypesReturned takes precedence; classDescriptions is used only when no types are
        // given, and any non-String entries in it are ignored.
        if( objTypes != null && objTypes.length > 0 )
            getByObjectTypes(vectDaphneCDs, objTypes, daphneOS, bGetAll, mctx);
        else
        if( classDescs != null && classDescs.size() > 0 )
        {
            for( Iterator it = classDescs.iterator(); it.hasNext(); )
            {
                Object objId = it.next();
                if( objId instanceof String )
                {
                    String strClassId = (String)objId;
                    getClassDescriptionsById(vectDaphneCDs, strClassId, daphneOS, bGetAll);
                }
            }

        } else
        {
            // Fallback path: each description in the store's set is filtered only on hidden
            // status, with no subclass walk.
            ClassDescriptionSet allCDs = MC.osGetCDs(daphneOS);
            Iterator it = allCDs.iterator();
            do
            {
                if( !it.hasNext() )
                    break;
                ClassDescription cd = (ClassDescription)it.next();
                if( bGetAll || !cd.get_IsHidden() )
                    vectDaphneCDs.add(cd);
            } while( true );
        }
        ClassDescriptions buzzCDs = ObjectFactory.getClassDescriptions();
        // The caller's own store object is passed in, so each result is attached to it rather than
        // to a newly converted store.
        convertClassDescriptions(vectDaphneCDs, buzzCDs, mctx, objRef.getObjectStore(), propsList);
        mctx.setResponse(buzzCDs);
    }

    /**
     * Returns an array the same length as the description's property list, with one slot per
     * property in iteration order. Object-valued properties (independent object sets, dependent
     * object lists and engine objects) become null. Other names are kept when propsList is null or
     * empty, or when they match an entry ignoring case. For example, propsList {"symbolicname"}
     * keeps SymbolicName under its own spelling and sets DisplayName's slot to null.
     */
    private String[] getPropsToConvert(ClassDescription daphneCD, String propsList[])
    {
        String propstoconvert[] = new String[daphneCD.getProperties().size()];
        int i = 0;
        for( Iterator iter = daphneCD.getProperties().iterator(); iter.hasNext(); )
        {
            Property prop = (Property)iter.next();
            if( (prop instanceof PropertyIndependentObjectSet) || (prop instanceof PropertyDependentObjectList) || (prop instanceof PropertyEngineObject) )
            {
                propstoconvert[i] = null;
            } else
            {
                if( propsList != null && propsList.length != 0 )
                {
                    String propName = prop.getPropertyName();
                    propstoconvert[i] = null;
                    for( int j = 0; j < propsList.length; j++ )
                        if( propName.compareToIgnoreCase(propsList[j]) == 0 )
                        {
                            propstoconvert[i] = propName;
                            break;
                        }

                } else
                {
                    propstoconvert[i] = prop.getPropertyName();
                }
            }
            i++;
        }

        return propstoconvert;
    }
}
