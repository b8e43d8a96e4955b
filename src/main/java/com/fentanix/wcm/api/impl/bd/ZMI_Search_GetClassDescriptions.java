/*
 * Returns the class descriptions available for searching across one or more object stores,
 * optionally narrowed to classes whose instance type is in a caller-given list. execute converts
 * the caller's stores to engine stores, builds a search scope with the merge mode, and fetches the
 * descriptions through MC.SMDC.getSearchMetadata with the shared SS_PF filter. Each kept
 * description is converted by daphne2BuzzClassDescription, while getInstanceType and findCDFromMC
 * resolve a class's instance type by walking its superclass chain.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchScope;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_Search_GetClassDescriptions extends MethodImplementation
{
	public ZMI_Search_GetClassDescriptions(Logger logger)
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
    * Converts one engine class description and re-creates it as an object owned by buzzOS with
    * srchObjStores as its search stores, keeping the converted id, class id, object type and
    * parent class id. Returns null when the re-created object is not a ClassDescription.
    */
   private ClassDescription daphne2BuzzClassDescription(com.fentanix.api.meta.ClassDescription daphneCD, MiContext mctx, 
   										  ObjectStore buzzOS, ObjectStores srchObjStores)
   {
   	  ClassDescription buzzCD = null;

    	 BaseObjectImpl boiTemp = BdConverter.daphne2buzz(mctx, daphneCD, BdConverter.PROPS_CONVENIENT, null);
 	   try {
 	     // name => symbolic_name
 	     String symname = null;
 	     // The cached Name is overwritten with SymbolicName, so callers see the symbolic name;
 	     // with no SymbolicName, or on any exception here, Name stays as converted.
 	     Properties cachedprops = boiTemp.getPropsCachedAsCollection(null, false);
 	     for(Iterator it = cachedprops.iterator(); it.hasNext();)
 	     {
 	        Property prop = (Property)it.next();
 	        if (prop.getName().compareToIgnoreCase("SymbolicName") == 0)
 	        {
 	        	symname = prop.getStringValue();
 	        	break;
 	        }
 	     }
 	     if (symname != null)
 	     {
 	       for(Iterator it = cachedprops.iterator(); it.hasNext();)
	       {
	        Property prop = (Property)it.next();
	        if (prop.getName().compareToIgnoreCase("Name") == 0)
	        {
	        	prop.setValue(symname);
	        	break;
	        }
 	       }
 	     }
 	   }
 	   catch (Exception e)
 	   {
 	   }
 	    	    
    	 BaseObjectImpl boi = new BaseObjectImpl(boiTemp.getIdLocally(),
    	                                         boiTemp.getClassIdLocally(),
    	                                         boiTemp.getObjectType(),
    	                                         buzzOS, 
    	                                         boiTemp.getParentClassId(), 
    	                                         srchObjStores);
    	 boi = (BaseObjectImpl)boi.asSpecificJavaType(null);
    	 try {
    	   // The converted properties, including the replaced Name, are copied into the new
    	   // object's cache; an exception here is swallowed and the object is still returned.
    	   boi.replacePropsInCache(boiTemp.getPropsCachedAsCollection(null, true));
    	 }
    	 catch (Exception e)
    	 {	
    	 }
    	
    	 if (boi instanceof ClassDescription)
    	 {
        	 buzzCD = (ClassDescription)boi;
        }
    	 return buzzCD;
   }	

private final static PropertyFilter SS_PF = new PropertyFilter();
static
{
	// The names are joined with single spaces into one string for addIncludeProperty;
	// SuperclassDescription is requested because getInstanceType follows it up the class chain.
	StringBuffer propsToGet = new StringBuffer();
	propsToGet.append("Id ");
	propsToGet.append("Name ");
	propsToGet.append("DisplayName ");
	propsToGet.append("DescriptiveText ");
	propsToGet.append("HasIncludeSubclasses ");
	propsToGet.append("IsHidden");

	SS_PF.addIncludeProperty(1, null, null, propsToGet.toString(), null);	
	SS_PF.addIncludeProperty(3, null, null, "SymbolicName SuperclassDescription", null);	
}

	 /**
	  * Gets ClassDescriptions
	  * 
	  * @param mctx
     *        MiContext
     *            Parm name=objectStores   type=ObjectStores  kind=input  req=yes
     *  	   mergeOption type=String     kind=input  req=no
     *  	   objTypes    type=int[]      kind=input  req=no
     */
@Override
protected void execute(MiContext mctx)
{
	Object objArg = mctx.rctx.getNamedParameter( "objectStores" );
	Vector buzzObjStores = null;
	if (objArg instanceof Vector)
	{
	     buzzObjStores = (Vector)objArg;				
	}

	// A missing, non-Vector or empty objectStores parameter is rejected; each element is later
	// cast to BaseObjectImpl without a check.
	if (buzzObjStores == null || buzzObjStores.size() == 0)
	{
		throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());		
	}
   
	objArg = mctx.rctx.getNamedParameter( "mergeOption" );
  	String sMergeOpt = null;
	if (objArg instanceof String)
	{
	     sMergeOpt = (String)objArg;				
	}
	// Like mergeOption, objTypes is optional, and a value of the wrong type is treated as absent.
	objArg = mctx.rctx.getNamedParameter( "objTypes" );
  	int [] objTypes = null;
	if (objArg instanceof int[])
	{
	     objTypes = (int[])objArg;				
	}

	com.fentanix.api.core.ObjectStore[] dapOS = new com.fentanix.api.core.ObjectStore[buzzObjStores.size()];
	for (int i=0; i<buzzObjStores.size(); i++)
	{
      BaseObjectImpl boiOS = (BaseObjectImpl)buzzObjStores.get(i);
      com.fentanix.api.core.ObjectStore osItem =
             (com.fentanix.api.core.ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
      dapOS[i] = osItem;
	}

	SearchScope ss = null;
	
	ClassDescriptionSet dapCDs = null;
 	// With one store the merge option is ignored; with several, only a case-insensitive
 	// "intersection" selects INTERSECTION, and anything else, including no option, gives UNION.
 	if (dapOS.length == 1)
	{
 		ss = new SearchScope(dapOS[0]);
	}
	else
	{
 		MergeMode mergeMode;
 		if (sMergeOpt != null && sMergeOpt.equalsIgnoreCase("intersection"))
 		{
 			mergeMode = MergeMode.INTERSECTION;
 		}
 		else
 		{
 			mergeMode = MergeMode.UNION;
 		}
		ss = new SearchScope(dapOS, mergeMode);
	}
	dapCDs = MC.SMDC.getSearchMetadata(ss.getObjectStores(), ss.getMergeMode(),
											 null, SS_PF,
											 mctx.rctx.getSessionForCredentials());
	ClassDescriptions buzzCDs = ObjectFactory.getClassDescriptions();

	ObjectStores buzzSearchObjStores = ObjectFactory.getObjectStores();
	ObjectStore buzzSearchObjStore = null;
	// Every caller store goes into the search store collection, and the first one becomes the
	// owning store of every returned description.
	for (Iterator it = buzzObjStores.iterator(); it.hasNext();)
	{
		BaseObjectImpl boi = (BaseObjectImpl)it.next();
		ObjectStore buzzOS = boi.getObjectStore();
		buzzSearchObjStores.add(buzzOS);
		if (buzzSearchObjStore == null)
			buzzSearchObjStore = buzzOS;
	}

	if (dapCDs != null)
	{
		for (Iterator it = dapCDs.iterator(); it.hasNext();)
		{
			com.fentanix.api.meta.ClassDescription dapCD = (com.fentanix.api.meta.ClassDescription)it.next();
			
			// check type
			if (objTypes != null && objTypes.length > 0)
			{
				// The filter applies only when objTypes has entries: with objTypes {1, 4}, a class
				// whose resolved type is 4 is kept and one resolving to 3 is skipped.
				int instType = getInstanceType(dapCD, dapOS);
				boolean bFound = false;
				for (int i=0; i<objTypes.length; i++)
        		{
					if (objTypes[i] == instType)
					{
						bFound = true;
						break;
					}
				}
				if (bFound == false)
        		{
					continue;
        		}
			}
			ClassDescription buzzCD = daphne2BuzzClassDescription(dapCD, mctx, buzzSearchObjStore, buzzSearchObjStores);
			if (buzzCD != null)
			{
				buzzCDs.add(buzzCD);
			}
		}
	}
	mctx.setResponse(buzzCDs);
}

/**
 * Walks from cd up its superclasses, looking each symbolic name up in InternalClassMap, and stops
 * at the first non-negative result, so a class with no mapping takes its nearest mapped ancestor's
 * type. When a level lacks SuperclassDescription, findCDFromMC is tried once for cd itself and the
 * walk continues from that copy's superclass; a second gap, or no copy, ends the walk and the last
 * lookup result, possibly negative, is returned.
 */
private int getInstanceType(com.fentanix.api.meta.ClassDescription cd, com.fentanix.api.core.ObjectStore[] objStores)
{
	int instType = 0; // default 
	
	com.fentanix.api.meta.ClassDescription currentcd = cd;
	boolean bcheckedMC = false;
	while (currentcd != null)
	{
		String cdname = currentcd.get_SymbolicName();
		instType = InternalClassMap.getObjectTypeForClassname(cdname);
		if (instType >= 0)
		{
			break;
		}
		if (currentcd.getProperties().isPropertyPresent("SuperclassDescription"))
		{
			currentcd = currentcd.get_SuperclassDescription();
		}
		else
		{
			// superclass not set, so fall back to the metadata cache once
			if (!bcheckedMC)
			{
				currentcd = findCDFromMC(cd, objStores);
				bcheckedMC = true;
				if (currentcd != null && currentcd.getProperties().isPropertyPresent("SuperclassDescription"))
				{
					currentcd = currentcd.get_SuperclassDescription();
				}
				else
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
	}
	
	return instType;
}
/**
 * Looks cd up by its id in each store in turn through MC.getCachedCD and returns the first hit; a
 * store whose lookup throws is skipped, and null means no store had it.
 */
private com.fentanix.api.meta.ClassDescription findCDFromMC(com.fentanix.api.meta.ClassDescription cd,
											com.fentanix.api.core.ObjectStore[] objStores)
{
	com.fentanix.api.meta.ClassDescription thecd = null;
	for (int i=0; i<objStores.length; i++)
	{
		try {
		   thecd = MC.getCachedCD(objStores[i], cd.get_Id().toString());
		   if (thecd != null)
		   {
			   return (thecd);
		   }
		}
		catch (Exception e)
		{}		
	}
	
	return thecd;	
}

}
