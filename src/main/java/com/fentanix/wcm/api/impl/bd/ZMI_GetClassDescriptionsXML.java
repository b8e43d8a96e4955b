/*
 * Returns the target's object store as XML holding only its class descriptions, with a count
 * element. The restriction passed to XmlHelper.addObjectStore comes from objTypesReturned, boxed
 * into Integers. When that is missing or empty, it comes from the elements of the
 * classDescriptions Vector instead. With neither parameter the restriction is null, and getAll
 * defaults to true.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;

import java.util.Vector;

public class ZMI_GetClassDescriptionsXML extends MethodImplementation
{

    public ZMI_GetClassDescriptionsXML(Logger logger)
    {
        super(logger);
    }

    protected String conversionAuthor()
    {
        return "am";
    }

    protected int tripsPerCall()
    {
        // Estimate reported to the base class; the accompanying text notes that the real number
        // depends on the class descriptions.
        return 3;
    }

    protected String tripsPerCallComment()
    {
        return "Depending on the classdescription dozens of roundtrips possible!";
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

    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if( objRef == null )
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        Object objArg = mctx.rctx.getNamedParameter("getAll");
        boolean getAll = true;
        if( objArg instanceof Boolean )
            getAll = ((Boolean)objArg).booleanValue();
        Object returnTypes[] = null;
        objArg = mctx.rctx.getNamedParameter("objTypesReturned");
        if( objArg instanceof int[] )
        {
            int objs[] = (int[])objArg;
            // An empty int array is treated as absent, so classDescriptions can still supply the
            // restriction.
            if( objs.length > 0 )
            {
                returnTypes = new Object[objs.length];
                for( int i = 0; i < objs.length; i++ )
                    returnTypes[i] = new Integer(objs[i]);

            }
        }
        objArg = mctx.rctx.getNamedParameter("classDescriptions");
        if( returnTypes == null && (objArg instanceof Vector) )
            returnTypes = ((Vector)objArg).toArray();
        ObjectStore os = null;
        Object objOS = objRef.getObjectStore();
        if( objOS instanceof ObjectStoreImpl )
        {
            BaseObjectImpl boiOS = (BaseObjectImpl)objOS;
            os = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        }
        if( os == null )
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        XmlHelper xml = new XmlHelper(mctx);
        Properties props = os.getProperties();
        // The store is refreshed with the ObjectStoreProps filter only when Id or DisplayName is
        // missing; otherwise no refresh is made.
        if( !props.isPropertyPresent("Id") || !props.isPropertyPresent("DisplayName") )
        {
            XmlFilterMap filterMap = new XmlFilterMap();
            filterMap.setFilterProperty("ObjectStoreProps");
            os.refresh(filterMap.getPropertyFilter());
        }
        xml.addObjectStore(os, new String[] {
            "ClassDescriptions"
        }, returnTypes, getAll);
        // This count is always 1, because one object store is written however many class
        // descriptions it contains.
        xml.addLong("count", 1L);
        mctx.setResponse(xml.getXMLResponse().toString());
    }
}
