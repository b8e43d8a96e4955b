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

import java.util.Vector;

/**
 * Get the element sequence number for a particular content reference
 * <p>
 * Input parameter:<br>
 * <UL>
 *  <LI> contentElement (Integer) - content element number
 * </UL>
 * <p>
 * Result: a single integer
 *
 * @exception InvalidParameterException if no valid target object was provided 
 */

public class ZMI_GetContentReferenceElementSequenceNumber extends MethodImplementation {

	public ZMI_GetContentReferenceElementSequenceNumber(Logger logger) {
		super(logger);
	}
	protected String conversionAuthor () {
		return "aim";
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

	private static final PropertyFilter IPO_PF = new PropertyFilter();
	static {
    	// ContentElements is loaded at depth 1 and ElementSequenceNumber at depth 2, so the chosen
    	// element's number is already present after the fetch.
    	IPO_PF.addIncludeProperty(1, null, null, "ContentElements", null);
		IPO_PF.addIncludeProperty(2, null, null, "ElementSequenceNumber", null);
	}


	protected void execute( MiContext mctx) {
		//Get target object
		BaseObjectImpl objRef = mctx.getTargetObject();
		if(objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		//Convert the target object to its corresponding Daphne object, which it should be of type IndependentlyPersistableObject  
		EngineObject eo = BdConverter.buzz2daphne(mctx,objRef,null); 
        IndependentlyPersistableObject oIPO = (IndependentlyPersistableObject) eo;  
 
        ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, 
				(BaseObjectImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE); 
		if(os == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		//retrieve argument
		Object objArg = mctx.rctx.getNamedParameter("contentElement");
    	// The element number is 1-based. It defaults to 1 when the parameter is absent or is not
    	// an Integer.
    	int elemNo = 1;
    	if (objArg instanceof Integer) { 
				elemNo = ((Integer) objArg).intValue();
		}
    	
		//retrieve properties
		oIPO.fetchProperties(IPO_PF);
		ContentElementList oSet = null; 
	    //Check if object is an Annotation or a Document 
	    if (oIPO instanceof Annotation) {
	    	Annotation oObj = (Annotation) oIPO;
	    	oSet = oObj.get_ContentElements();
	    } else {
	    	Document oObj = (Document) oIPO;
	    	oSet = oObj.get_ContentElements();
	    }	
	    // This is only a starting value; every path below either replaces it or throws.
	    Integer elemSeqNbr = new Integer(0);
		   
	    int size = oSet.size(); 
	    // Numbers above the element count raise invalidContElemNumber. Example: with 2 elements, 2
	    // maps to index 1 and 3 is rejected.
	    if(elemNo >= 1 && elemNo <= size) {
	    	ContentElement oCE = (ContentElement) oSet.get(elemNo-1);
	    	// Only an element whose mapped type code is 1035 is accepted; any other code raises
	    	// notContReference.
	    	int iObjectType = InternalClassMap.getObjectTypeForClassname(oCE.getClassName());
	    	
	    	//Check if the content element is a ContentReference
	    	if( iObjectType == 1035 ){
	    		ContentReference oCR = (ContentReference) oCE;
	    		elemSeqNbr = oCR.get_ElementSequenceNumber();
	    		// The single sequence number is returned wrapped in a one-element Vector.
	    		Vector vRet = new Vector();
	    		vRet.add(elemSeqNbr);
	    		mctx.setResponse(vRet);
	    	}
	    	else throw ExceptionUtil.notContReference(mctx.rctx.getSessionForCredentials().getLocale());
	    }
	    else throw ExceptionUtil.invalidContElemNumber(mctx.rctx.getSessionForCredentials().getLocale());

	}
}
