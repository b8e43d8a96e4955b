/*
 * Returns the choice lists for search properties across one or more object stores. execute
 * validates and converts the caller's stores to engine stores, reads the optional class and
 * property name filters, chooses the merge mode and passes all of them to
 * SearchUtils.getChoiceLists, whose result becomes the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

public class ZMI_Search_GetPropertyCVLValues extends MethodImplementation
{
	public ZMI_Search_GetPropertyCVLValues(Logger logger)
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
	  * Gets CVL values for properties
	  * 
	  * @param mctx
     *        MiContext
     *            Parm name=objectStores   type=ObjectStores  kind=input  req=yes
     *  	   mergeOption type=String      kind=input  req=no
     *  	   classNames     type=String[]   kind=input  req=no
     *  	   propertyNames  type=String[]   kind=input  req=no
     */
	@Override
	protected void execute(MiContext mctx)
	{
		Object objArg = mctx.rctx.getNamedParameter( "objectStores" );
		Vector vBuzzObjStores = null;
		if (objArg instanceof Vector)
		{
		     vBuzzObjStores = (Vector)objArg;				
		}
		// A missing, non-Vector or empty objectStores parameter is rejected; each element must be
		// a BaseObjectImpl, since it is cast without a check.
		if (vBuzzObjStores == null || vBuzzObjStores.size() == 0)
		{
			throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());		
		}
		objArg = mctx.rctx.getNamedParameter( "mergeOption" );
	  	String sMergeOpt = null;
		if (objArg instanceof String)
		{
		     sMergeOpt = (String)objArg;				
		}
		// classNames and propertyNames are optional and reach getChoiceLists as null when absent
		// or not a String array.
		objArg = mctx.rctx.getNamedParameter( "classNames" );
		String[] sClassNames = null;
		if (objArg instanceof String[])
		{
		     sClassNames = (String[])objArg;				
		}
		objArg = mctx.rctx.getNamedParameter( "propertyNames" );
		String[] sPropNames = null;
		if (objArg instanceof String[])
		{
		     sPropNames = (String[])objArg;				
		}


		com.fentanix.api.core.ObjectStore[] dapOS = new com.fentanix.api.core.ObjectStore[vBuzzObjStores.size()];
		ObjectStores buzzObjStores = ObjectFactory.getObjectStores();
		for (int i=0; i<vBuzzObjStores.size(); i++)
		{
			BaseObjectImpl boiOS = (BaseObjectImpl)vBuzzObjStores.get(i);
	         com.fentanix.api.core.ObjectStore osItem =
	                (com.fentanix.api.core.ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
	        dapOS[i] = osItem;
			com.fentanix.wcm.api.ObjectStore buzzOS = boiOS.getObjectStore();
	        buzzObjStores.add(buzzOS);
		}

		// The mode is set even when there is only one store: a case-insensitive "intersection"
		// selects INTERSECTION, and any other value or none selects UNION.
		MergeMode mergeMode;
		if (sMergeOpt != null && sMergeOpt.compareToIgnoreCase("intersection") == 0)
		{
	 		mergeMode = MergeMode.INTERSECTION;
	 	}
	 	else {
	 		mergeMode = MergeMode.UNION;
	 	}
	 			
		// dapOS keeps the caller's store order, and the name filters are passed on unchanged, null
		// included.
		ChoiceLists buzzChoiceLists = SearchUtils.getChoiceLists(dapOS, mergeMode, sClassNames, sPropNames, mctx);
		mctx.setResponse(buzzChoiceLists);
	
	}
}
