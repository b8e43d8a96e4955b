/*
 * Resolves the method target to a persistable object, loads its content elements and answers with
 * a Vector holding, for each element in list order, the integer object type that InternalClassMap
 * gives for the element's class name. execute first checks that a target exists and that its
 * object store converts; either failure raises an invalid-parameter error in the session locale.
 * It then fetches properties through IPO_PF and reads the element list from the object as an
 * Annotation when it is one, otherwise as a Document. An object with no content elements yields an
 * empty Vector.
 */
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
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * @exception InvalidParameterException if no valid target object was provided. 
 * 
 */
public class ZMI_GetContentElementObjectTypes extends MethodImplementation {

	public ZMI_GetContentElementObjectTypes(Logger logger) {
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
	 * Shared, filled once in the static block; "ContentElements" must be in this filter for
	 * get_ContentElements to have data after the fetch in execute.
	 */
	private static final PropertyFilter IPO_PF = new PropertyFilter();
	static {
		IPO_PF.addIncludeProperty(3, null, null, "Id", null);
		IPO_PF.addIncludeProperty(1, null, null, "ContentElements", null);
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

		// Must run before get_ContentElements below, so the list comes from the server with the
		// properties named in IPO_PF.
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
	    
	    int iSize = oSet.size();
	    Vector iContTypes = new Vector();
	    // Pre-fills the Vector with iSize nulls so set(index, ...) can write by position; on an
	    // empty Vector set would throw IndexOutOfBoundsException.
	    iContTypes.setSize(iSize);
	    	    
	    Iterator it = oSet.iterator();
	    int index = 0;
	    while ( it.hasNext() ) {
	    	ContentElement oCE = (ContentElement) it.next();
	    	String sClassName = oCE.getClassName();
	    	int iObjectType = InternalClassMap.getObjectTypeForClassname(sClassName);
	    	// index follows the iterator, so entry 0 is the type of the first element, entry 1 the
	    	// second, and so on.
	    	iContTypes.set(index++,new Integer(iObjectType));
	    } //End while
	    mctx.setResponse(iContTypes);

	}
}
