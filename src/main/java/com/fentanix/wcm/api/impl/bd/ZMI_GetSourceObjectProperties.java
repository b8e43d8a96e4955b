package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.events.Event;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * BuzzDaphne definition of the class MethodImplementation.
 * <p>
 * Implementation of the buzz method GetSourceObjectProperties.
 * <p>
 * public Properties GetSourceObjectProperties( )
 * <br>
 * public Properties GetSourceObjectProperties(String[] proplist)
 * <p>
 * @see MI
 */
public class ZMI_GetSourceObjectProperties extends MethodImplementation
{

	public ZMI_GetSourceObjectProperties(Logger logger)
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

	protected void execute( MiContext mctx )
	{
		// guard(objRef)
		BaseObjectImpl objRef = mctx.getTargetObject();
		if ( objRef == null)
		{
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}

		/*
		 * See if a property list has been passed in.
		 */
		Object objArg = mctx.rctx.getNamedParameter( "proplist" );
		String[] propsList = null;
		// A proplist that is not a String[] is ignored, so all singleton properties are fetched
		// instead.
		if( objArg instanceof String[] )
		{
			propsList = (String[])objArg;
		}

        // get properties of target object (the event) from server
        EngineObject eobj = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        Event dapEvent = null;
        if(eobj instanceof Event)
        {
            dapEvent = (Event)eobj;

        	/****
        	 * Construct a property filter. We initially grab the SourceObject
        	 * property of the event, then we grab whatever special properties
        	 * have been requested or we grab all properties of singleton cardinality.
        	 ****/
            PropertyFilter oPF = new PropertyFilter();
            oPF.addIncludeProperty(1, (Long)null, null, "SourceObject",null);

            StringBuffer propsToGet = new StringBuffer();
            // A null or empty list is treated the same. Names are joined with a trailing space
            // each, for example {"A","B"} gives "A B ".
            if(propsList != null && propsList.length > 0)
            {
        		for(int i = 0; i < propsList.length; i++)
        		{
        			propsToGet.append( propsList[i] + " " );
        		}
                oPF.addIncludeProperty(2, (Long)null, null, propsToGet.toString(),null);
            }
            else
            {
                // Without a list, only singleton-cardinality properties at depth 2 are fetched, so
                // multi-valued properties are absent from the result.
                oPF.addIncludeType(2, null, null, FilteredPropertyType.ANY_SINGLETON, null);
            }
        	/****
        	 * Get the props from the server with the filter
        	 ****/
        	dapEvent.refresh( oPF );
            IndependentObject dapSourceObj = null;
            // A SourceObject that is missing after the refresh raises getSourceObjectFailed
            // instead of returning empty properties.
            if(dapEvent.getProperties().isPropertyPresent("SourceObject"))
            {
        		/****
        		 * Transfer Daphne props to Buzz casting them if need be
        		 ****/
                dapSourceObj = (IndependentObject) dapEvent.getProperties().getObjectValue("SourceObject");
                if(dapSourceObj == null)
                {
                    throw ExceptionUtil.getSourceObjectFailed(mctx.rctx.getSessionForCredentials().getLocale());
                }
                BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapSourceObj, BdConverter.PROPS_CONVENIENT, null);
                Properties buzzProps = null;
                try
            	{
                	// PropertyNotFoundException is reported as a failure to get the server object
                	// "Properties".
                	buzzProps = boi.getPropsCachedAsCollection(null, false);
            	}
            	catch( PropertyNotFoundException pnfx )
            	{
            		throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(),
            				"Properties" );
            	}
            	mctx.setResponse(buzzProps);
                return;
            }
            else
            {
                throw ExceptionUtil.getSourceObjectFailed(mctx.rctx.getSessionForCredentials().getLocale());
            }
        }
        else
        {
            // Invalid arguments for the GetSourceObjectProperties method.
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
	}
}
