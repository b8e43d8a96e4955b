/*
 * Produces property descriptions as an XML string rather than as objects. execute reads getAll
 * (default true), creates an XmlHelper and branches on the target's type: for an object store it
 * collects descriptions for the requested object types or class descriptions, and for a class
 * description it collects that class's descriptions, optionally limited to proplist. Each branch
 * first refreshes the daphne store if its Id or DisplayName is not loaded, and writes a count of
 * 1. For a target of any other type the response is the helper's XML with neither section added.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

public class ZMI_GetPropertyDescriptionsXML extends MethodImplementation
{
	public ZMI_GetPropertyDescriptionsXML(Logger logger)
	{
		super(logger);
	}
	
	@Override
	protected String conversionAuthor()
	{
		return "cd";
	}

	@Override
	protected int tripsPerCall()
	{
		return 4;
	}
	
	@Override
	protected String tripsPerCallComment()
	{
		return "Minimum of four trips per call - property filter needs work";
	}
	
	@Override
	protected int tripsPerResultItem()
	{
		return 0;
	}
	
	@Override
	protected String tripsPerResultItemComment()
	{
		return null;
	}
	
	@Override
	protected boolean prefersRemoteVenue()
	{
		return false;
	}
	
	@Override
	protected boolean stronglyPrefersRemoteVenue()
	{
		return false;
	}

	@Override
	protected void execute(MiContext mctx)
	{
		final BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());	
		
		boolean getAll = true;
		Object objArg = mctx.rctx.getNamedParameter("getAll");
		if(objArg instanceof Boolean)
			getAll = ((Boolean)objArg).booleanValue();
		
		// The helper is created before the branch, and its accumulated text becomes the response
		// at the end.
		XmlHelper xml = new XmlHelper(mctx);		
		if (objRef.getObjectType() == BaseObject.TYPE_OBJECT_STORE)	// object store
		{
			ObjectStore dapOS = null;
			// Here the target itself is the store; a conversion result that is not an ObjectStore
			// leaves dapOS null, which fails as invalidParameter.
			final EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
			if (eo instanceof ObjectStore)
				dapOS = (ObjectStore)eo;		
			if (dapOS == null)
				throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
			
			final Properties props = dapOS.getProperties();
			// The store makes a refresh call with the ObjectStoreProps filter only when Id or
			// DisplayName is missing; otherwise no refresh happens.
			if (!props.isPropertyPresent("Id") || !props.isPropertyPresent("DisplayName"))
			{
				final XmlFilterMap filterMap = new XmlFilterMap();
				filterMap.setFilterProperty("ObjectStoreProps");
				dapOS.refresh(filterMap.getPropertyFilter());
			}

			// returnTypes stays null unless a non-empty int array or a Vector is passed; an int
			// array such as {1, 3} becomes two Integer objects.
			Object[] returnTypes = null;
			objArg = mctx.rctx.getNamedParameter("objTypesReturned");
			if(objArg != null && objArg instanceof int[])
			{
				final int[] objs = (int[])objArg;
				if(objs.length > 0)
				{
					returnTypes = new Object[objs.length];
					for(int i=0;i<objs.length;i++)
						returnTypes[i] = new Integer(objs[i]);
				}
			}
			
			objArg = mctx.rctx.getNamedParameter("classDescriptions");
			// Read second, so classDescriptions replaces any object types read above when both are
			// given.
			if(objArg != null && objArg instanceof Vector)
				returnTypes = ((Vector)objArg).toArray();
			
			xml.addObjectStorePropertyDescriptions(dapOS, returnTypes, getAll);			
			xml.addLong("count", 1L);
		}
		else if (objRef.getObjectType() == BaseObject.TYPE_CLASSDESCRIPTION)	// class description
		{
			ObjectStore dapOS = null;
			// The target here is a class description, so the store comes from the target's owning
			// store rather than from the target itself.
			final EngineObject eo = BdConverter.buzz2daphne(mctx, (BaseObjectImpl)objRef.getObjectStore(), BdConverter.PROPS_NONE);
			if (eo instanceof ObjectStore)
				dapOS = (ObjectStore)eo;		
			if (dapOS == null)
				throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
			
			final String classId = objRef.getIdLocally();
			final ClassDescription cd = MC.getCachedCD(dapOS, classId);
			
			final Properties props = dapOS.getProperties();
			if (!props.isPropertyPresent("Id") || !props.isPropertyPresent("DisplayName"))
			{
				final XmlFilterMap filterMap = new XmlFilterMap();
				filterMap.setFilterProperty("ObjectStoreProps");
				// This refresh also asks for Domain with argument 1, which the object store branch
				// does not.
				filterMap.setFilterProperty("Domain", 1);
				dapOS.refresh(filterMap.getPropertyFilter());
			}
			
			// proplist is cast without a type check and may be null, and it is passed to the
			// helper as it is.
			String[] propList = (String[])mctx.rctx.getNamedParameter("proplist");
			xml.addClassDescPropertyDescriptions(dapOS, cd, propList, getAll);
			xml.addLong("count", 1L);
		}
		
		mctx.setResponse(xml.getXMLResponse().toString());
	}
}
