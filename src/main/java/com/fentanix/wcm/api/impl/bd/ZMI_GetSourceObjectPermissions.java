/*
 * Builds a permission collection from the access permissions held by an event's source object.
 * execute converts the target object to an engine Event, refreshes it once with the static filter
 * EV_PF so that the source object and its permission entries are loaded, and copies each entry
 * whose grantee type is 2000 or 2001 into a new Permission object. A target that is not an Event,
 * a missing source object and a missing Permissions property each raise a different localized
 * exception.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.events.Event;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.PermissionImpl;

import java.util.Iterator;

/**
 * BuzzDaphne definition of the class MethodImplementation.
 * <p>
 * Implementation of the buzz method GetSourceObjectPermissions.
 * <p>
 * public Permissions GetSourceObjectPermissions()
 * <p>
 * @see MI
 */
public class ZMI_GetSourceObjectPermissions extends MethodImplementation
{
    public ZMI_GetSourceObjectPermissions(Logger logger)
	{
		super( logger );
	}

	// *** Estimation methods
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
		// includes retrieval of obj (bld context iff needed)
		return("");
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
     * A shared, read-only filter built once in the static block. The property names in the second
     * include entry are passed as one space-separated string, so each name except the last carries
     * a trailing space.
     */
    private static final PropertyFilter EV_PF;

    static
    {
        EV_PF = new PropertyFilter();
        // SourceObject is requested first. The permission property names are added as a second
        // include entry, so the refresh also covers the fields that are read from each
        // AccessPermission below.
        EV_PF.addIncludeProperty(1, (Long)null, null, "SourceObject",null);
        StringBuffer propsToGet = new StringBuffer();
        propsToGet.append( "Permissions " );
        propsToGet.append( "GranteeName " );
        propsToGet.append( "GranteeType " );
        propsToGet.append( "AccessMask " );
        propsToGet.append( "AccessType " );
        propsToGet.append( "InheritableDepth " );
        propsToGet.append( "PermissionSource" );

        EV_PF.addIncludeProperty(2, (Long)null, null, propsToGet.toString(),null);
    }
	protected void execute( MiContext mctx )
	{
		// guard(objRef)
		BaseObjectImpl objRef = mctx.getTargetObject();
		// A null target cannot be converted, so it is rejected before any server call.
		if ( objRef == null)
		{
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}

        // get properties of target object (the event) from server
        EngineObject eobj = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        Event dapEvent = null;
        if(eobj instanceof Event)
        {
            dapEvent = (Event)eobj;
            // This single refresh with EV_PF is the only server fetch in the method, and every
            // check below reads what it loaded.
            dapEvent.refresh( EV_PF );
            IndependentObject dapSourceObj = null;
            // An absent SourceObject property ends in getSourceObjectFailed through the else
            // branch. A present but null value ends in the same exception just below.
            if(dapEvent.getProperties().isPropertyPresent("SourceObject"))
            {
                dapSourceObj = (IndependentObject) dapEvent.getProperties().getObjectValue("SourceObject");
                if(dapSourceObj == null)
                {
                    throw ExceptionUtil.getSourceObjectFailed(mctx.rctx.getSessionForCredentials().getLocale());
                }
                AccessPermissionList dapPerms = null;
                // When the Permissions property is not loaded, getSourceObjectPermsFailed is
                // thrown. A loaded but empty list instead returns an empty Permissions collection.
                if(dapSourceObj.getProperties().isPropertyPresent("Permissions"))
                {
                    dapPerms = (AccessPermissionList) dapSourceObj.getProperties().getObjectValue("Permissions");
                    // transfer properties to wcmapi object
                    Permissions buzzPerms = ObjectFactory.getPermissions();
                    Iterator it = dapPerms.iterator();
                    while(it.hasNext())
                    {
                        AccessPermission daphnePerm = (AccessPermission)it.next();
                        // For example, an entry with grantee type 2000 is copied, while an entry
                        // with any other value, such as 2002, is skipped without error.
                        int granteeType = daphnePerm.get_GranteeType().getValue();
                        // only grantee types 2000 and 2001 are transferred
                        if(granteeType==2000
                            || granteeType==2001)
                        {
                            // The factory receives the mask, access type, grantee name and grantee
                            // type. Inheritable depth and permission source are set afterwards,
                            // and the cast to PermissionImpl requires the factory's object to be
                            // of that class.
                            Permission buzzPerm = ObjectFactory.getPermission(daphnePerm.get_AccessMask().intValue(),
                                daphnePerm.get_AccessType().getValue(), daphnePerm.get_GranteeName(), granteeType);
                            buzzPerm.setInheritableDepth(daphnePerm.get_InheritableDepth());
                            ((PermissionImpl)buzzPerm).beanSetPermissionSource(daphnePerm.get_PermissionSource().getValue());
                            buzzPerms.add(buzzPerm);
                        }
                    }
                    mctx.setResponse(buzzPerms);
                    return;
                }
                else
                {
                    throw ExceptionUtil.getSourceObjectPermsFailed(mctx.rctx.getSessionForCredentials().getLocale());
                }
            }
            else
            {
                throw ExceptionUtil.getSourceObjectFailed(mctx.rctx.getSessionForCredentials().getLocale());
            }
        }
        else
        {
            // Raised when the target converts to something other than an Event.
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
	}
}
