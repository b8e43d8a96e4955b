package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ReferentialContainmentRelationshipSet;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * For the target of the method invocation, this method method gets a String array 
 * that for each containment relationship for which the IndependentlyPersistableObject 
 * is the head, returns the container name prepended with the name of the folder 
 * that is the tail of the relationship.
 * 
 * <p>The returned path is a single-slash-delimited string, beginning with a single slash (&quot;/&quot;).
 * For example, <code>/a/b</code> is a path in which there are two CBR folders <code>a</code>
 * and <code>b</code>. </p>
 * 
 * <p>If an IndependentlyPersistableObject has no containment relationships, this method 
 * will return an empty array.</p>
 * 
 * @return a String array of for all the containment relationhips represented above 
 * 
 * @exception InvalidParameterException if no valid target object was provided. 
 */
public class ZMI_GetContainmentPaths extends MethodImplementation {


	public ZMI_GetContainmentPaths(Logger logger) {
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
	 * Filter levels follow the navigation below: the Containers set at depth 1, each
	 * relationship's Tail at depth 2, and the tail folder's PathName at depth 3. One
	 * fetchProperties call then covers every getter in the loop.
	 */
	private static final PropertyFilter IPO_PF = new PropertyFilter();
	static {
		IPO_PF.addIncludeProperty(1, null, null, "Containers ContainmentName", null);
		IPO_PF.addIncludeProperty(2, null, null, "Tail", null);
		IPO_PF.addIncludeProperty(3, null, null, "Id PathName", null);
	}
	
	protected void execute( MiContext mctx) {
		
		//Get the target object
		BaseObjectImpl objRef = mctx.getTargetObject();
		// Without a target nothing can be converted, so the call fails with an invalid-parameter
		// error in the session's locale.
		if(objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		//Convert the target object to its corresponding Daphne object, which it should be of type IPO
		EngineObject eo = BdConverter.buzz2daphne(mctx,objRef,BdConverter.PROPS_NONE);
        IndependentlyPersistableObject oIPO = (IndependentlyPersistableObject) eo; 
      
        //Resolve the target's object store; a missing one is an invalid parameter
        ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, 
				(BaseObjectImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE);
		// The object store is resolved only for this check; a target without one is rejected as an
		// invalid parameter.
		if(os == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		//create a local String ArryList to hold the returned String array before it is finally returned
		ArrayList aContSet = new ArrayList();
		
		// The loop below reads only what this single fetch loads: the relationships, their tails
		// and the tails' path names.
		oIPO.fetchProperties(IPO_PF);
		Containable oCont = (Containable) oIPO;
		//Get the ReferentialContainmentRelationship Objecs
		ReferentialContainmentRelationshipSet oSet = oCont.get_Containers();
	    Iterator it = oSet.iterator();
	    while ( it.hasNext() ) {
	    	ReferentialContainmentRelationship oRCR = (ReferentialContainmentRelationship) it.next();
	    	String sRCRContName = oRCR.get_ContainmentName();
	    	Folder oFolder = (Folder) oRCR.get_Tail();
	    	//Get folder's path by composing the name of the folder and the containment 
	    	String sFolderPath = oFolder.get_PathName();
	    	String sContPath = "";
	    	// A path of length 1 is treated as the root "/", where adding another slash would give
	    	// a double slash. Example: tail "/a" with name "b" gives "/a/b"; tail "/" with name
	    	// "b" gives "/b".
	    	if (sFolderPath.length() > 1) {
	    		sContPath = sFolderPath + "/" + sRCRContName;
	    	}else{
	    		sContPath = "/" + sRCRContName;
	    	}
			aContSet.add(sContPath);
	    } //End while
      	
		// With no relationships the list stays empty, so the response is an empty array, never
		// null. Paths follow the iteration order of the Containers set.
		String sContPaths[] = new String[aContSet.size()];
		sContPaths = (String[])aContSet.toArray(sContPaths); 

		mctx.setResponse(sContPaths);
	}

}
