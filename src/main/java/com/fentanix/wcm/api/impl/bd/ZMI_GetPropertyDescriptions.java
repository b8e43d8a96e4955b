/*
 * Answers a request for property descriptions. execute converts the target object's store to its
 * daphne form, reads the optional named parameters getAll, proplist, objTypesReturned and
 * classDescriptions, and fills a fresh collection with converted descriptions. When
 * classDescriptions has entries it drives the lookup and objTypesReturned is ignored; with
 * neither, the empty collection is returned. The helpers take no collection argument but append to
 * the buzzPropDescs field, so execute resets that field before calling them and returns it as the
 * response afterwards. Each chosen description is converted by daphne2BuzzPropDesc, and hidden
 * ones are skipped unless getAll is true.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_GetPropertyDescriptions extends MethodImplementation
{
	public ZMI_GetPropertyDescriptions(Logger logger)
	{
		super(logger);
	}

	@Override
	protected String conversionAuthor()
	{
		return "ab";
	}

	@Override
	protected int tripsPerCall()
	{
		return 1;
	}

	@Override
	protected String tripsPerCallComment()
	{
		return "";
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
	
	/**
	 * Converts one daphne property description into a buzz PropertyDescription bound to buzzOS,
	 * returning null when the converted object is not of that type; sParentClassId goes to the
	 * converter and so becomes the parent class id of the result.
	 */
	private PropertyDescription daphne2BuzzPropDesc(MiContext mctx,
													com.fentanix.api.meta.PropertyDescription dapProp,
													ObjectStore buzzOS,
													String sParentClassId)
	{
		
		PropertyDescription buzzProp = null; 
		
		// The converter result is used only as a source of identity and cached properties; it is
		// never returned itself.
		final BaseObjectImpl boiTemp = BdConverter.daphne2buzz(mctx,
				   															   dapProp,
				   															   BdConverter.PROPS_CONVENIENT,
				   															   sParentClassId);
		
		// A new object is built with the same id, class id, object type and parent class id, so
		// that its store is buzzOS, the caller's store.
		BaseObjectImpl boi = new BaseObjectImpl(
				boiTemp.getIdLocally(),
				boiTemp.getClassIdLocally(),
				boiTemp.getObjectType(),
				buzzOS,
				boiTemp.getParentClassId(),
				null);
				
		// The instanceof check below can only succeed after this narrowing, and the narrowed
		// object replaces boi.
		boi = (BaseObjectImpl) boi.asSpecificJavaType(null);
		
		try
		{
			// Copies the converted object's cached properties onto the new object, so the returned
			// description carries the values the converter read.
			boi.replacePropsInCache(boiTemp.getPropsCachedAsCollection(null, true));
		}
		catch (Exception ex)
		{
		}
		
		if (boi instanceof PropertyDescription)
				buzzProp = (PropertyDescription) boi;
		
		return buzzProp;
	}
	
	/**
	 * Handles the classDescriptions case, where each Vector element is taken as a class id string.
	 * With a non-empty sPropNames only the named properties of each class are converted, in
	 * sPropNames order; otherwise every property of the class is converted, subject to the hidden
	 * filter.
	 */
	private void getPropDescsByClassDescription(final MiContext mctx, 
												final com.fentanix.api.core.ObjectStore dapOS,
												final Vector classDescs, 
												final boolean bGetAll,
												final ObjectStore buzzOS,
												final String[] sPropNames)
	{
		// An empty array counts as no list, so an empty proplist returns all properties, just as
		// null does.
		boolean bSpecProps = false;
		if((sPropNames != null) && (sPropNames.length > 0))
			bSpecProps = true;
		
    	final Iterator iCD = classDescs.iterator();
		while (iCD.hasNext())
		{
			final String sClassId = (String) iCD.next();
			final ClassDescription dapCD = MC.getCachedCD(dapOS, sClassId);
			PropertyDescriptionList allProps = dapCD.get_PropertyDescriptions();
	   		 // sClassId is only the lookup key; each converted property gets the description's own
	   		 // Id as its parent class id.
	   		 String sclassId = dapCD.get_Id().toString();
			
	   		 if (bSpecProps)
	   		 {
					for (int ii=0 ; ii<sPropNames.length ; ii++)
					{
						String pName = sPropNames[ii];
			   			 
						 // Names match case-insensitively, so "title" finds a property whose
						 // symbolic name is "Title"; a name that matches nothing adds nothing and
						 // raises no error.
						 Iterator it = allProps.iterator();
						 while (it.hasNext())
						 {
							final com.fentanix.api.meta.PropertyDescription pd = (com.fentanix.api.meta.PropertyDescription) it.next();
							if ( !pd.get_SymbolicName().equalsIgnoreCase(pName))
								continue;
							
						 	final boolean bIsHidden = pd.get_IsHidden();

						 	if ( bGetAll || !bIsHidden)
						 	{
						 		PropertyDescription buzzProp = daphne2BuzzPropDesc(mctx, pd, buzzOS, sclassId);
						 		if(buzzProp != null)
						 			buzzPropDescs.add(buzzProp); 						
						 	}
							// Only the first match for each name is used; a hidden match with
							// bGetAll false still ends the scan, so that name adds nothing.
							break;
						 }
					}						   		 
	   		 }
	   		 else
	   		 {
				 Iterator it = allProps.iterator();
				 while (it.hasNext())
				 {
					final com.fentanix.api.meta.PropertyDescription pd = (com.fentanix.api.meta.PropertyDescription) it.next();
				 	boolean bIsHidden = pd.get_IsHidden();
				 	if ( bGetAll || !bIsHidden)
				 	{
				 		final PropertyDescription buzzProp = daphne2BuzzPropDesc(mctx,pd,buzzOS,sclassId);
				 		if(buzzProp != null)
				 			buzzPropDescs.add(buzzProp);		
				 	}
				 }			   		 
	  		 }
		}
	}
														
	/**
	 * Handles the objTypesReturned case: each int is mapped to a class name, that class's
	 * description is looked up, and its own and subclass properties are added. Types are processed
	 * in array order, and nothing checks whether two types yield the same descriptions.
	 */
	private void getPropDescsByObjectTypes(final MiContext mctx,
											final com.fentanix.api.core.ObjectStore dapOS,
											final int[] objTypes,
											final boolean bGetAll,
											final ObjectStore buzzOS)
	{
		for (int iInd = 0; iInd < objTypes.length; iInd++)
		{
			final String strClassName = InternalClassMap.getClassnameForObjectType(new Integer(objTypes[iInd]));
			final ClassDescription cd = MC.getCachedCD(dapOS, strClassName);
			getPropDescsFromClassDescAndSubClasses(mctx, cd, bGetAll, buzzOS);			
		}
	}
	
	/**
	 * Adds the properties of dapClassDesc and then those from
	 * get_ProperSubclassPropertyDescriptions, skipping hidden ones when bGetAll is false. No
	 * parent class id is passed to the converter here, because sclassId stays null.
	 */
	private void getPropDescsFromClassDescAndSubClasses(final MiContext mctx,
			 											final ClassDescription dapClassDesc, 
			 											final boolean bGetAll,
			 											final ObjectStore buzzOS)
	{
		final PropertyDescriptionList dapPropDescs = dapClassDesc.get_PropertyDescriptions();	
   		String sclassId = null;
 		final Iterator itProps = dapPropDescs.iterator();
 		while (itProps.hasNext())
 		{
			final com.fentanix.api.meta.PropertyDescription propDesc = (com.fentanix.api.meta.PropertyDescription) itProps.next();
			boolean bIsHidden = propDesc.get_IsHidden();
			// The empty branch is the skip case: only a hidden property is left out, and only when
			// bGetAll is false.
			if ( !bGetAll && bIsHidden)
			{
			}
			else
			{
				final PropertyDescription buzzProp = daphne2BuzzPropDesc(mctx,propDesc,buzzOS,sclassId);
				if(buzzProp != null)
					buzzPropDescs.add(buzzProp);		
			}
 		}	

		
		// also add the property descriptions of all subclasses of this class
		
		final PropertyDescriptionList dapPropDescs2 = dapClassDesc.get_ProperSubclassPropertyDescriptions();		
		final Iterator itProps2 = dapPropDescs2.iterator();
 		while (itProps2.hasNext())
 		{
			final com.fentanix.api.meta.PropertyDescription propDesc = (com.fentanix.api.meta.PropertyDescription) itProps2.next();
			boolean bIsHidden = propDesc.get_IsHidden();
			if ( !bGetAll && bIsHidden)
			{
			}
			else
			{
				final PropertyDescription buzzProp = daphne2BuzzPropDesc(mctx,propDesc,buzzOS,sclassId);
				if(buzzProp != null)
					buzzPropDescs.add(buzzProp);		
			}
 		}	
		
	}
	
	 /**
	  * Throws invalidParameter, using the session's locale, when there is no target or its store
	  * does not convert.
	  */
	 @Override
	protected void execute(MiContext mctx)
	{
		 				
		final BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());	
		
		com.fentanix.api.core.ObjectStore daphneOS = null;
		BaseObjectImpl boiOS =(BaseObjectImpl)objRef.getObjectStore();
		   daphneOS =(com.fentanix.api.core.ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
		
		if (daphneOS == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
			
		//get specified parameters
		
		// default is to return all the properties.
		Object objArg = mctx.rctx.getNamedParameter("getAll");
		// getAll defaults to true, and a value of any type other than Boolean leaves it true, so
		// hidden properties are included unless false is passed.
		boolean bGetAll = true;
		if (objArg instanceof Boolean)
			bGetAll = ((Boolean)objArg).booleanValue();
		
		// Each parameter is used only when it has the expected runtime type; any other value is
		// treated as absent.
		objArg = mctx.rctx.getNamedParameter("proplist");
		String[] sPropNames = null;
		if (objArg instanceof String[])
			sPropNames = (String[])objArg;
		
		objArg = mctx.rctx.getNamedParameter("objTypesReturned");
		int[] objTypes = null;
		if (objArg instanceof int[])
			objTypes = (int[])objArg;		
	
		objArg = mctx.rctx.getNamedParameter("classDescriptions");
		Vector classDescs = null;
		if (objArg instanceof Vector)
			classDescs = (Vector)objArg;		
		
		// Reset on every call so that results from an earlier execute are not carried into this
		// response.
		this.buzzPropDescs = ObjectFactory.getPropertyDescriptions();
		// classDescriptions takes precedence, and sPropNames applies only on this path, so
		// proplist has no effect when objTypesReturned is used.
		if (classDescs != null && classDescs.size() > 0)
			getPropDescsByClassDescription(mctx, daphneOS, classDescs, bGetAll, objRef.getObjectStore(),sPropNames);
		else if (objTypes != null && objTypes.length > 0)
			getPropDescsByObjectTypes(mctx, daphneOS, objTypes, bGetAll, objRef.getObjectStore());
				
		mctx.setResponse(this.buzzPropDescs);
	}
	
	/**
	 * Shared between execute and the helpers, which append to it; it holds a collection only after
	 * execute has set it.
	 */
	private PropertyDescriptions buzzPropDescs = null;		
}
