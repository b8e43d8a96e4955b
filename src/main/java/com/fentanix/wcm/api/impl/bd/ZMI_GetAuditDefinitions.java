/*
 * Fetches the audit definitions of the target class and returns them as one buzz AuditDefinitions
 * collection. execute requires a target object and a Boolean includeInherited parameter, then
 * converts the target's object store and builds a property filter. It fetches the class definition
 * by id or by cached class description, and, when inherited definitions are wanted, walks up the
 * superclass chain. Each level's list goes through convertAuditDefinitions, which converts and
 * appends entries to the one shared collection; above the first level it keeps only definitions
 * that request inclusion of subclasses.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.AuditDefinition;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.SubscribableClassDefinition;
import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.AuditDefinitions;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.PropertyImpl;

import java.util.Iterator;

/**
 * bd implementation that fetches the audit definitions of a class,
 * optionally including those inherited from its superclasses.
 */
public class ZMI_GetAuditDefinitions extends MethodImplementation
{
    public ZMI_GetAuditDefinitions(Logger logger1)
    {
        super(logger1);
    }

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#conversionAuthor()
	 */
	protected String conversionAuthor()
	{
		return "dev";
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerCall()
	 */
	protected int tripsPerCall()
	{
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerCallComment()
	 */
	protected String tripsPerCallComment()
	{
		return "";
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerResultItem()
	 */
	protected int tripsPerResultItem()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerResultItemComment()
	 */
	protected String tripsPerResultItemComment()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#prefersRemoteVenue()
	 */
	protected boolean prefersRemoteVenue()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#stronglyPrefersRemoteVenue()
	 */
	protected boolean stronglyPrefersRemoteVenue()
	{
		return false;
	}

	/**
	 * Appends converted definitions to buzzAuditDefs in list order. When bOnlyInherited is true, a
	 * definition whose IncludeSubclassesRequested is false is skipped. Any definition that does
	 * not convert to a buzz AuditDefinition is dropped without error.
	 */
	private void convertAuditDefinitions(MiContext mctx, AuditDefinitions buzzAuditDefs, AuditDefinitionList daphneAuditDefs, boolean bOnlyInherited)
	{
		Iterator it = daphneAuditDefs.iterator();
		while (it.hasNext())
		{
			AuditDefinition daphneDef = (AuditDefinition) it.next();
			if (bOnlyInherited)
			{
				if(!daphneDef.get_IncludeSubclassesRequested())
					continue;
			}
			BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, daphneDef, BdConverter.PROPS_CONVENIENT, null);
			if (boi instanceof com.fentanix.wcm.api.AuditDefinition)
			{
				// EventClassId and Name are set on the buzz object by hand here
				Property buzzProp = ObjectFactory.getProperty("EventClassId");
				// EventClassId gets the event class's id string and Name gets the definition's own
				// id string, so Name here is an id rather than a display name.
				buzzProp.setValue(daphneDef.get_EventClass().get_Id().toString());
				boi.addPropToCache((PropertyImpl) buzzProp);
				buzzProp = ObjectFactory.getProperty("Name");
				buzzProp.setValue(daphneDef.get_Id().toString());
				boi.addPropToCache((PropertyImpl) buzzProp);
				com.fentanix.wcm.api.AuditDefinition buzzDef = (com.fentanix.wcm.api.AuditDefinition) boi;
				buzzAuditDefs.add(buzzDef);
			}
		}
	}

	/**
	 * Throws invalidParameter when there is no target object, and also when includeInherited is
	 * absent or not a Boolean, so that parameter is required.
	 */
	protected void execute(MiContext mctx)
	{
		// Get the target class
    	BaseObjectImpl objRef = mctx.getTargetObject();
    	if (objRef == null)
    	{
    		throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    	}
   
    	// Get the includeInherited parameter.
    	Object objArg = null;
    	objArg = mctx.rctx.getNamedParameter("includeInherited");
    	boolean bIncInherited = false;
    	if (objArg instanceof Boolean)
    	{
    		bIncInherited = ((Boolean) objArg).booleanValue();
    	}
    	else
    	{
    		throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    	}
		// Convert the current object store to Daphne.
    	ObjectStore daphneOS = (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE);

		// Fetch and process audit definitions...
		String classId = objRef.getIdLocally();
		// Set up the property filter we'll need for what we'll be doing
    	PropertyFilter oPF = new PropertyFilter();
    	// Filter depths shift with maxrecurse. Without inherited, AuditDefinitions is fetched at
    	// depth 1, the audit properties at 2 and Id at 3. With inherited, SuperclassDefinition is
    	// followed to depth 25, AuditDefinitions to 26, the audit properties to 27 and Id to 28.
    	int maxrecurse = 0;
    	if (bIncInherited)
    	{
    		maxrecurse = 25;
    		oPF.addIncludeProperty(maxrecurse, null, null, "SuperclassDefinition", null);
    	}
    	oPF.addIncludeProperty(maxrecurse + 1, null, null, "AuditDefinitions", null);
		StringBuffer propsToGet = new StringBuffer();
		propsToGet.append("AuditFailure AuditSuccess ");
		propsToGet.append("EventClass IncludeSubclassesRequested");
		oPF.addIncludeProperty(maxrecurse + 2, null, null, propsToGet.toString(), null);
    	oPF.addIncludeProperty(maxrecurse + 3, null, null, "Id", null);

    	// classId may be an id or a class name; a name is resolved through the cached class
    	// description first. If the fetched definition is not subscribable, cd stays null, the
    	// loop never runs and an empty collection is returned.
    	SubscribableClassDefinition cd = null;
		// Get the classdef for the class we're starting with
		if (Id.isId(classId))
		{
			ClassDefinition def = Factory.ClassDefinition.fetchInstance(daphneOS, new Id(classId), oPF);
			if (def instanceof SubscribableClassDefinition)
			{
				cd = (SubscribableClassDefinition) def;
			}
		}
		else
		{
			ClassDescription cdesc = MC.getCachedCD(daphneOS, classId);
			ClassDefinition def = Factory.ClassDefinition.fetchInstance(daphneOS, cdesc.get_Id(), oPF);
			if (def instanceof SubscribableClassDefinition)
			{
				cd = (SubscribableClassDefinition) def;
			}
		}
		AuditDefinitions buzzAuditDefs = (AuditDefinitions) ObjectFactory.getCollection(AuditDefinitions.class);
		boolean bOnlyInherited = false;
		// The first pass keeps all of the target class's own definitions; each superclass pass
		// keeps only inheritable ones. The walk stops when inherited is not requested, when no
		// SuperclassDefinition property is present, or when the superclass is not subscribable.
		while (cd != null)
		{
			if (cd.getProperties().isPropertyPresent("AuditDefinitions"))
			{
				AuditDefinitionList daphneAuditDefs = cd.get_AuditDefinitions();
				convertAuditDefinitions(mctx, buzzAuditDefs, daphneAuditDefs, bOnlyInherited);
			}
			if (bIncInherited && cd.getProperties().isPropertyPresent("SuperclassDefinition"))
			{
				ClassDefinition superClassDef = cd.get_SuperclassDefinition();
				if (superClassDef instanceof SubscribableClassDefinition)
				{
					cd = (SubscribableClassDefinition) superClassDef;
					bOnlyInherited = true;
				}
				else
					break;
			}
			else
			{
				break;
			}
		}
		// The response is the collection, which may be empty.
		mctx.setResponse(buzzAuditDefs);
    }
}
