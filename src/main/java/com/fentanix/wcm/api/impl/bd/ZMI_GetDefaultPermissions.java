package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.meta.ClassDescription;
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
 * An abstraction for the Methods involved with looking at a target object of type X,
 * and returning an optional argument, or returning an object of type Y. This Method
 * Implementation returns the default permissions for ClassDescription instances. 
 *
 */
public class ZMI_GetDefaultPermissions extends MethodImplementation
{
	
	/**
	 * Constructor.
	 * @param logger Assign the Logger for this instance of the API, to enable logging output.
	 */
	public ZMI_GetDefaultPermissions(Logger logger)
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
	
	private static final PropertyFilter CD_PF = new PropertyFilter();
	// Initialize the FPF
	static
	{
		// Builds one space-separated list: DefaultInstancePermissions plus the AccessPermission
		// fields read during conversion below.
		StringBuffer propsToGet = new StringBuffer();
		propsToGet.append("DefaultInstancePermissions ");

		propsToGet.append("AccessMask ");
		propsToGet.append("AccessType ");
		propsToGet.append("GranteeName ");
		propsToGet.append("GranteeType ");
		propsToGet.append("InheritableDepth ");
		// The last name takes no trailing space.
		propsToGet.append("PermissionSource");
		
		CD_PF.addIncludeProperty(1, null, null, propsToGet.toString(), null);
	}
	
	protected void execute(MiContext mctx)
	{
		BaseObjectImpl objRef = mctx.getTargetObject();
		
		if (objRef == null) {
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
		
		EngineObject eobj = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
		ClassDescription classDesc = (ClassDescription)eobj;
		
		// Permissions are read from the cached class description, not from the object converted
		// with PROPS_NONE.
		classDesc = MC.getCachedCD(classDesc);
		
		// Get the default permission.
		AccessPermissionList dapPerms = classDesc.get_DefaultInstancePermissions();
		
		// Create the container for the permissions.
		Permissions buzzPerms = ObjectFactory.getPermissions();
		
		// Convert the permissions.
		Permission buzzPerm = null;
		AccessPermission daphnePerm = null;
		
		Iterator it = dapPerms.iterator();
		
		while (it.hasNext()) {
			daphnePerm = (AccessPermission) it.next();
			
			// Only permissions with grantee type 2000 or 2001 are converted.
			int granteeType = daphnePerm.get_GranteeType().getValue();
			// Entries with any other grantee type are dropped without notice, so the result can be
			// shorter than the source list or empty.
			if (granteeType == 2000 || granteeType == 2001) {
				buzzPerm = ObjectFactory.getPermission(daphnePerm.get_AccessMask().intValue(), daphnePerm.get_AccessType().getValue(), daphnePerm.get_GranteeName(), granteeType);
				// Inheritable depth and permission source are not constructor arguments, so they
				// are set after creation.
				buzzPerm.setInheritableDepth(daphnePerm.get_InheritableDepth());
				((PermissionImpl) buzzPerm).beanSetPermissionSource(daphnePerm.get_PermissionSource().getValue());
				buzzPerms.add(buzzPerm);
			}
		}
		// The response is always a Permissions collection, empty when no entry passes the filter.
		mctx.setResponse(buzzPerms);
	}
}
