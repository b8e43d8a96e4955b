/*
 * Returns the content location String of one content element of the method target, chosen by the
 * 1-based "contentElement" named parameter. After the same target and object store checks as the
 * sibling methods, execute fetches the element list through IPO_PF, reads it as an Annotation or
 * else as a Document, and range-checks the requested number. Only an element whose mapped object
 * type equals 1035 is cast to ContentReference and answered. Any other element raises
 * notContReference, and a number outside 1..size raises invalidContElemNumber.
 */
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
 * 
 * Gets an URI of a remote content element  
 * 
 * <p>
 * Method call parameters:
 *  contentElement (Integer) - content element number 
 * <p>
 * 
 * Return value:
 * A String with URI of the remote object. . 
 * 
 * 
 */


public class ZMI_GetContentReferenceLocation extends MethodImplementation {

	public ZMI_GetContentReferenceLocation(Logger logger) {
		super(logger);
	}
	protected String conversionAuthor () {
		return "";
	}
	protected int tripsPerCall() {
		return 1;
	}
	protected String tripsPerCallComment() {
		return "";
	}
	protected int tripsPerResultItem() {
		return 0;
	}
	protected String tripsPerResultItemComment() {
		return null;
	}
	protected boolean prefersRemoteVenue() {
		return false;
	}
	protected boolean stronglyPrefersRemoteVenue() {
		return false;
	}

	/**
	 * Pulls ContentLocation and RetrievalName together with ContentElements, so the location read
	 * in execute is already loaded by the single fetch.
	 */
	private static final PropertyFilter IPO_PF = new PropertyFilter();
	static {
		IPO_PF.addIncludeProperty(3, null, null, "Id", null);
		IPO_PF.addIncludeProperty(1, null, null, "ContentElements ContentLocation RetrievalName", null);
	}

	protected void execute( MiContext mctx) {
		//Get the target object
		BaseObjectImpl objRef = mctx.getTargetObject();
		if(objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		//Convert the target object to its corresponding Daphne object, which it should be of type IPO
		EngineObject eo = BdConverter.buzz2daphne(mctx,objRef,null);
        IndependentlyPersistableObject oIPO = (IndependentlyPersistableObject) eo; 
      
        ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, 
				(BaseObjectImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE);
		if(os == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		//retrieve argument
		int iElemNo = 1; 
    	// A missing or non-Integer parameter leaves the default 1, so the first element is used; 0
    	// or negatives fall through to invalidContElemNumber.
    	Object objArg = mctx.rctx.getNamedParameter("contentElement"); 
    	if (objArg instanceof Integer) { 
			iElemNo = ((Integer) objArg).intValue();
		}
		
		//retrieve properties
		oIPO.fetchProperties(IPO_PF);
		ContentElementList oSet = null; 
	    // eo and oIPO are the same object, so testing eo here matches the cast done above.
	    if (eo instanceof Annotation) {
	    	Annotation oObj = (Annotation) eo;
	    	oSet = oObj.get_ContentElements();
	    } else {
	    	Document oObj = (Document) eo;
	    	oSet = oObj.get_ContentElements();
	    }
		
		String sName = "";
		int iSize = oSet.size();
		// Example: with 2 elements, contentElement 2 passes and reads index 1, while 3 fails this
		// test.
		if(iElemNo >= 1 && iElemNo <= iSize) {
			ContentElement oCE = (ContentElement) oSet.get(iElemNo-1);
			String sClassName = oCE.getClassName();
			int iObjectType = InternalClassMap.getObjectTypeForClassname(sClassName);
			
			//Check if the content element is a ContentReference
			if( iObjectType == 1035 )
			{
				// The cast happens only after the type code matched, so another element kind gets
				// a notContReference error instead of a ClassCastException.
				ContentReference oCR = (ContentReference) oCE;
				sName = oCR.get_ContentLocation();
				// The response is the single location String itself, not wrapped in a collection.
				mctx.setResponse(sName);
			}
			else throw ExceptionUtil.notContReference(mctx.rctx.getSessionForCredentials().getLocale());
		}
		else throw ExceptionUtil.invalidContElemNumber(mctx.rctx.getSessionForCredentials().getLocale());
	}
}
