package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * This method invoked on an IndenpendentlyPersistableObject. It returns an array of 
 * element sequence numbers for the content elements of the object. 
 * The order of the elements is the order in which the contents appear on the object's
 * list of content elements. 
 *
 * <p>
 * Result: an array of integers with all element sequence numbers. 
 *
 * @exception InvalidParameterException if no valid target object was provided. 
 */

public class ZMI_GetContentElementSequenceNumbers extends MethodImplementation {

	public ZMI_GetContentElementSequenceNumbers(Logger logger) {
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
		// ContentElements is loaded at depth 1 and ElementSequenceNumber at depth 2. After the
		// single fetch, each listed element then carries its sequence number.
		IPO_PF.addIncludeProperty(1, null, null, "ContentElements", null);
		IPO_PF.addIncludeProperty(2, null, null, "ElementSequenceNumber", null);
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
		// The object store serves only this check; a target without one is rejected as an invalid
		// parameter.
		if(os == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		oIPO.fetchProperties(IPO_PF);
		// Any target that is not an Annotation is cast to Document, so other classes throw
		// ClassCastException.
		ContentElementList oSet = null;
	    //Check if object is an Annotation or a Document
	    if (oIPO instanceof Annotation) {
	    	Annotation oObj = (Annotation) oIPO;
	    	oSet = oObj.get_ContentElements();
	    } else {
	    	Document oObj = (Document) oIPO;
	    	oSet = oObj.get_ContentElements();
	    }
	    
	    Vector ContTypes = new Vector();
	    // The Vector is sized to the element count, and slot i holds the sequence number of
	    // element i, which keeps list order. An empty list gives an empty Vector.
	    ContTypes.setSize(oSet.size());
	    
	    Iterator it = oSet.iterator();
	    int index = 0;
	    while ( it.hasNext() ) {
	    	ContentElement oCE = (ContentElement) it.next();
	    	Integer ce = oCE.get_ElementSequenceNumber();
	    	ContTypes.set(index++, ce);
	    } //End while

	    mctx.setResponse(ContTypes);

	}
}
