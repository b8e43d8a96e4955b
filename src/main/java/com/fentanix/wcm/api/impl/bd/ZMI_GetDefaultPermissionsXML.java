/*
 * Builds an XML description of a class's default instance permissions. The target is converted to
 * a ClassDescription and swapped for its cached copy. Its instance type, looked up in the owning
 * object store, picks a wrapping collection tag. The class description, the object store and each
 * default permission are then written through one XmlHelper, and the finished XML string becomes
 * the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * An abstraction for the Methods involved with looking at a target object of type X,
 * and returning an optional argument, or returning an object of type Y. This Method
 * Implementation returns the default permissions for ClassDescription instances
 * as XML.
 *
 */
public class ZMI_GetDefaultPermissionsXML extends MethodImplementation
{
	/**
	 * Constructor.
	 * @param logger Assign the Logger for this instance of the API, to enable logging output.
	 */
	public ZMI_GetDefaultPermissionsXML(Logger logger)
	{
		super(logger);
	}
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#conversionAuthor()
	 */
	@Override
    protected String conversionAuthor()
	{
		return "aim";
	}
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#tripsPerCall()
	 */
	@Override
	protected int tripsPerCall()
	{
		return 2;
	}
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#tripsPerCallComment()
	 */
	@Override
	protected String tripsPerCallComment()
	{
		return "Two trips required - 1) ObjectStore info  2) ClassDescription permissions info";
	}
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#tripsPerResultItem()
	 */
	@Override
	protected int tripsPerResultItem()
	{
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#tripsPerResultItemComment()
	 */
	@Override
	protected String tripsPerResultItemComment()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#prefersRemoteVenue()
	 */
	@Override
	protected boolean prefersRemoteVenue()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#stronglyPrefersRemoteVenue()
	 */
	@Override
	protected boolean stronglyPrefersRemoteVenue()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#execute(com.fentanix.wcm.api.impl.bd.MiContext)
	 */
	@Override
	protected void execute(MiContext mctx)
	{
		BaseObjectImpl objRef = mctx.getTargetObject();

		if (objRef == null) {
			// A missing target is rejected before any conversion or server call.
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}

		EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
		ClassDescription cd = (ClassDescription) eo;
		// All later reads of SymbolicName and DefaultInstancePermissions come from this cached
		// description, not from the freshly converted one.
		cd = MC.getCachedCD(cd);

		ObjectStore dapOS = BdConverter.getDaphneOS(mctx, objRef);

		// The instance type comes from the class's symbolic name within the store. Any type not
		// matched below leaves type empty, so no wrapping collection is opened or closed.
		int objType = MC.getCdInstanceType(dapOS, cd.get_SymbolicName());
		String type = "";
		switch (objType) {
		case BaseObject.TYPE_DOCUMENT:
		// Documents and workflow definitions share the "document" tag.
		case BaseObject.TYPE_WORKFLOWDEFINITION:
			type = "document";
			break;
		case BaseObject.TYPE_LINK:
			type = "link";
			break;
		case BaseObject.TYPE_FOLDER:
			type = "folder";
			break;
		case BaseObject.TYPE_OBJECT_STORE:
			type = "objectstore";
			break;
		case BaseObject.TYPE_CUSTOMOBJECT:
			type = "customobject";
			break;
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
			type = "instancesubscription";
			break;
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			{
				String symbolicName = cd.get_SymbolicName();
				// The name match ignores case. For example, "classworkflowsubscription" also
				// yields "workflowsubscription", while any other symbolic name of this type yields
				// "classsubscription".
				if (symbolicName.compareToIgnoreCase("ClassWorkflowSubscription") == 0) {
					type = "workflowsubscription";
				} else {
					type = "classsubscription";
				}
				break;
			}
		case BaseObject.TYPE_STORED_SEARCH:
			type = "storedsearch";
			break;
		case BaseObject.TYPE_SECURITY_POLICY:
			type = "securitypolicy";
			break;
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
			type = "publishtemplate";
			break;
		default:
			break;
		}
		
		XmlHelper xml = new XmlHelper(mctx);

		boolean inColl = false;
		// The same empty-type test guards the matching endCollection, so the open and close calls
		// stay paired.
		if (type.length() > 0) {
			xml.startCollection(type, inColl);
			inColl = true;
		}
		
		xml.addClassDescription(cd, null);
		xml.addObjectStore(dapOS, null, null);
		
		Iterator iter = cd.get_DefaultInstancePermissions().iterator();
		
		// The flag is false only on the first pass and true after it. After the loop it tells
		// endCollection whether any permission was visited, and it stays false for an empty
		// permission list.
		boolean inCollPerms = false;
		while (iter.hasNext()) {
			xml.startCollection("permissions", inCollPerms);
			inCollPerms = true;
			
			AccessPermission perm = (AccessPermission) iter.next();
			// Permissions whose grantee type, as read by BdUtil, is 0 are left out. They still
			// count as visits for the permissions collection flag.
			if (BdUtil.getGranteeType(perm) != 0)
				xml.addPermission(perm, "permission");
		}
		
		xml.endCollection("permissions", inCollPerms);
		
		if (type.length() > 0) {
			xml.endCollection(type, inColl);
		}
		
		// The count is fixed at 1 because the XML describes the single target class description.
		xml.addLong("count", 1);
		mctx.setResponse(xml.getXMLResponse().toString());
	}
}
