package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

/**
 * An abstraction for the Methods involved with looking at a target object of type X,
 * and returning an optional argument, or returning an object of type Y. In other words,
 * talking to the IDM Object to see what was going on.
 */
public class ZMI_GetContentReferenceMimeType extends MethodImplementation
{
	/**
	 * Reads the ContentType of one ContentReference element on the target Annotation or Document
	 * and returns it as a String.
	 */
	public ZMI_GetContentReferenceMimeType(Logger logger)
	{
		super(logger);
	}
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.api.impl.bd.MethodImplementation#conversionAuthor()
	 */
	@Override
    protected String conversionAuthor()
	{
		return "";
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
	
	private static final PropertyFilter IPO_PF = new PropertyFilter();
	
	static
	{
		// Property names are space-separated in one string, so this single filter covers Id plus
		// the content list and each element's ContentLocation and ContentType for the one fetch
		// below.
		IPO_PF.addIncludeProperty(3, null, null, "Id", null);
		IPO_PF.addIncludeProperty(1, null, null, "ContentElements ContentLocation ContentType", null);
	}
	
	protected void execute(MiContext mctx)
	{
		BaseObjectImpl objRef = mctx.getTargetObject();
		
		// A target is required; without one there is no content list to read.
		if (objRef == null) {
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
		
		EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, null);
		
		IndependentlyPersistableObject oIPO = (IndependentlyPersistableObject)eo;
		
		/* Now get the ObjectStore daphne object */
		ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl)objRef.getObjectStore(), BdConverter.PROPS_NONE);
		// A missing object store is reported the same way as a missing target.
		if (os == null) {
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
		
		/* Read the optional 1-based content element number: */
		Object objArg = mctx.rctx.getNamedParameter("contentElement");
		// Defaults to the first element when the parameter is absent or not an Integer; the number
		// is 1-based, so element 2 is list index 1.
		int iElemNo = 1;
		if (objArg instanceof Integer)
		{
			iElemNo = ((Integer) objArg).intValue();
		}
		
		/* Fetch the content elements of the target Annotation or Document */
		oIPO.fetchProperties(IPO_PF);
		
		ContentElementList oSet = null;
		
		// Any target that is not an Annotation is cast to Document, so other types fail here with
		// a ClassCastException.
		if (oIPO instanceof Annotation)
		{
			Annotation oObj = (Annotation)oIPO;
			oSet = oObj.get_ContentElements();
		}
		else
		{
			Document oObj = (Document)oIPO;
			oSet = oObj.get_ContentElements();
		}
		
		String sContType = "";
		
		/* Now get the ContentElement from the array: */
		int iSize = oSet.size();
		// A number past the end, such as 3 on a two-element list, is rejected with
		// invalidContElemNumber.
		if (iElemNo >= 1 && iElemNo <= iSize)
		{
			ContentElement oCE = (ContentElement)oSet.get(iElemNo - 1);
			// Now get the kind of ContentElement we have here:
			
			String sClassName = oCE.getClassName();
			int iObjectType = InternalClassMap.getObjectTypeForClassname(sClassName);
			/*
			 * This method may be called for any kind of ContentElement
			 * hierarchy. Only a ContentReference (object type 1035) is
			 * supported; throw an exception for any other kind of ObjectType.
			 */
			if (iObjectType == 1035)
			{
				ContentReference oCR = (ContentReference)oCE;
				sContType = oCR.get_ContentType();
				mctx.setResponse(sContType);
				return;
			}
			else
			{
				// ContentTransfer and every other element kind are rejected.
				throw ExceptionUtil.notContReference(mctx.rctx.getSessionForCredentials().getLocale());
			}
		}
		else
		{
			throw ExceptionUtil.invalidContElemNumber(mctx.rctx.getSessionForCredentials().getLocale());
		}
	}
}
