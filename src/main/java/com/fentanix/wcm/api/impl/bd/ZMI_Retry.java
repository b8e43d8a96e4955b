package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Method implementation that retries a publish request by raising its RetryCount by one.
 */
public class ZMI_Retry extends MethodImplementation
{
	public ZMI_Retry(Logger logger)
	{
		super(logger);
	}
	protected String conversionAuthor()
	{
		return "";
	}

	protected int tripsPerCall()
	{
		return 0;
	}
	protected String tripsPerCallComment()
	{
		return "Method always throws, by design.";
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
	  * Restarts a failed publish request
	  * 
	  * @param mctx
     *        MiContext
     *            Parm name=targetObject   type=PublishRequest  kind=input  req=yes
     */
	protected void execute(MiContext mctx)
	{
		BaseObjectImpl objRef = mctx.getTargetObject();

		// the following error check is here throughout method code to prevent exceptions when user passes
		// in a null value or does not pass in any value at all
		if (objRef == null)
		{
			throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());
		}

		EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

		PublishRequestImpl pubReq = null;
		
		if (eo instanceof PublishRequestImpl) {
	     	pubReq = (PublishRequestImpl)eo;
	     	// Both properties are fetched in one call so the status check and the increment use
	     	// server values.
	     	pubReq.fetchProperties(new String[]{"PublishingStatus", "RetryCount"});
	     	PublishingStatus status = pubReq.get_PublishingStatus();
	     	// only a request in status 3 may be retried
	     	if (status.getValue() != 3){
				throw ExceptionUtil.invalidRetry( mctx.rctx.getSessionForCredentials().getLocale());	     		
	     	}
			int retryCnt = pubReq.get_RetryCount();    	
			// The only change is the count plus one, e.g. 2 becomes 3; no response is set.
			pubReq.set_RetryCount(new Integer(retryCnt+1));
			pubReq.save(RefreshMode.NO_REFRESH);
		}
		else {
			throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());
		}
	}

}
