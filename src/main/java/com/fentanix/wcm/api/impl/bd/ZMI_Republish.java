package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.DocumentImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Method implementation that republishes the target document into an existing published document
 * and returns the saved publish request as the response.
 */
public class ZMI_Republish extends MethodImplementation
{
	public ZMI_Republish(Logger logger)
	{
		super(logger);
	}
	protected String conversionAuthor()
	{
		return "";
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
	 * Returns null, rather than throwing, when the converted object is not a PublishRequest;
	 * execute passes that null straight to setResponse.
	 */
	private PublishRequest checkAndConvertPublishRequest(MiContext mctx, com.fentanix.api.publishing.PublishRequest dapPR)
	{
		PublishRequest buzzPR = null;

		// Convert the Daphne publish request to its Buzz form.
		BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapPR, BdConverter.PROPS_CONVENIENT, null);
		if (boi instanceof PublishRequest)
			buzzPR = (PublishRequest)boi;

		return buzzPR;
	}

	 /**
	  * Republishes the target document into an already published document
	  * 
	  * @param mctx
     *        MiContext
     *            Parm name=targetObject       type=Document  kind=input  req=yes
     *                 publishedDocument  type=Document  kind=input  req=yes
     *                 publishOptions     type=String    kind=input  req=no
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

		// Republish is only available on the engine document, so a target that converts to
		// anything else is rejected below.
		EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

		com.fentanix.api.core.Document srcDoc = null;

		if (eo instanceof com.fentanix.api.core.Document) {
	     	srcDoc = (com.fentanix.api.core.Document)eo;

			// Loads only Id and MimeType into the source document before it is republished.
			srcDoc.refresh(new String[]
			{
					"Id",
					"MimeType"
			});

			Object objArg = mctx.rctx.getNamedParameter( "publishedDocument" );
			com.fentanix.api.core.Document dapPubDoc = null;
			// publishedDocument is required: a missing, null or non-DocumentImpl value fails as an
			// invalid parameter.
			if (null != objArg && objArg instanceof DocumentImpl) {
			     DocumentImpl buzzPubDoc = (DocumentImpl)objArg;
			     dapPubDoc = (com.fentanix.api.core.Document)BdConverter.buzz2daphne(mctx, buzzPubDoc, BdConverter.PROPS_NONE);
			}
			else {
				throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());
			}

			// publishOptions is optional and stays null when absent, but a present non-String
			// value is rejected.
			objArg = mctx.rctx.getNamedParameter( "publishOptions" );
			String strPO = null;
			if (null != objArg)
			{
				if (objArg instanceof String)
					strPO = (String)objArg;
				else
				{
					throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());
				}
			}

			com.fentanix.api.publishing.PublishRequest daphnePR = srcDoc.republish(dapPubDoc, strPO);
			// republish only builds the request; it is persisted by this save, and NO_REFRESH
			// leaves the local object unrefreshed.
			daphnePR.save(RefreshMode.NO_REFRESH);	// persist the new publish request

		     PublishRequest buzzPR = checkAndConvertPublishRequest(mctx, daphnePR);

		     mctx.setResponse(buzzPR);
		}
		else {
			throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale());
		}
	}

}
