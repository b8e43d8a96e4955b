package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.SecurityPolicies;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;
import com.fentanix.wcm.api.impl.Util;

/**
 * BuzzDaphne definition of the class MethodImplementation.
 * <p>
 * Implementation of the buzz method GetSecurityPolicies.
 * <p>
 * public SecurityPolicies GetSecurityPolicies()
 * <br>
 * public SecurityPolicies GetSecurityPolicies(ClassDescription classDescription
 * )
 * <br>
 * public SecurityPolicies GetSecurityPolicies(ClassDescription classDescription
, boolean includeSubclasses)
 * <p>
 * @see MI
 */
public class ZMI_GetSecurityPolicies extends MethodImplementation
{
    public ZMI_GetSecurityPolicies(Logger logger)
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
     * The store refresh loads only the SecurityPolicies collection and Id.
     */
    private static final PropertyFilter OS_PF;

    static
    {
        OS_PF = new PropertyFilter();
        OS_PF.addIncludeProperty(1, null, null, "SecurityPolicies",null);
        OS_PF.addIncludeProperty(2, null, null, "Id",null);
    }

	protected void execute( MiContext mctx )
	{
        /*
         * Get current object; its object store is searched.
         */
        BaseObjectImpl objRef = mctx.getTargetObject();
		if ( objRef == null)
		{
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}

		/*
		 * If there was a ClassDescription parameter specified, get it
		 * and find out what class is to be used.
		 */
		Object objArg = mctx.rctx.getNamedParameter( "classDescription" );
		String strClassName = null;
		// The classDescription argument is used only when it is a BaseObjectImpl. Its local id
		// serves as the class name unless it looks like a GUID. In that case the symbolic name of
		// the ClassDescription is used, and the GUID string stays if the object is not a
		// ClassDescription.
		if( objArg instanceof BaseObjectImpl )
		{
			BaseObjectImpl boi = (BaseObjectImpl)objArg;
			strClassName = boi.getIdLocally();
			if( Util.looksLikeAGuid( strClassName ) )
			{
				EngineObject eo = BdConverter.buzz2daphne(mctx, boi, BdConverter.PROPS_NONE);
				if( eo instanceof ClassDescription )
				{
					ClassDescription cd = null;
					cd = (ClassDescription)eo;
					cd = MC.getCachedCD(cd);
					strClassName = cd.get_SymbolicName();
				}
			}
		}
		/*
		 * Determine if subclasses are to be included
		 */
		objArg = mctx.rctx.getNamedParameter( "includeSubclasses" );
		// A missing or non-Boolean includeSubclasses counts as false.
		Boolean bIncSubclasses = Boolean.FALSE;
		if( objArg instanceof Boolean )
		{
			bIncSubclasses = (Boolean)objArg;
		}
		Object objOS = objRef.getObjectStore();
		ObjectStore daphneOS = null;
		// The store must be an ObjectStoreImpl. Otherwise daphneOS stays null and the call fails
		// as an invalid parameter.
		if( objOS instanceof ObjectStoreImpl )
		{
			BaseObjectImpl boiOS = (BaseObjectImpl)objOS;
			daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
		}
		if( daphneOS == null )
		{
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
		/*
		 * Get all of the Policies for this object store
		 */
		daphneOS.refresh( OS_PF );
		com.fentanix.api.collection.SecurityPolicySet daphnePolicies = daphneOS.get_SecurityPolicies();
		/*
		 * Cycle thru all the Daphne policies and include matching BaseObjectImpl
		 * objects in a new Policies collection.
		 */
		SecurityPolicies secPolicies = (SecurityPolicies)ObjectFactory.getCollection(SecurityPolicies.class);

		java.util.Iterator it = daphnePolicies.iterator();
		while( it.hasNext() )
		{
			com.fentanix.api.security.SecurityPolicy daphnePolicy = (com.fentanix.api.security.SecurityPolicy)it.next();
			// A null class name keeps every policy. Otherwise compareTo needs an exact,
			// case-sensitive match. For example, "X" without subclasses keeps only policies whose
			// class name is exactly "X".
			if( strClassName == null
				||
				strClassName.compareTo( daphnePolicy.getClassName() ) == 0
				||
				( bIncSubclasses && BdUtil.isOfClass( daphnePolicy, strClassName ) ) )
			{
				BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, daphnePolicy,
						BdConverter.PROPS_CONVENIENT, null);
				// This cast assumes the converter returns a wcm SecurityPolicy. Any other type
				// throws ClassCastException.
				com.fentanix.wcm.api.SecurityPolicy buzzPolicy = (com.fentanix.wcm.api.SecurityPolicy)boi;
				secPolicies.add( buzzPolicy );
			}
		}
		// When no policy matches, the response is an empty collection, not null.
		mctx.setResponse(secPolicies);

	}

}
