package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * BuzzDaphne definition of the class MethodImplementation.
 * <p>
 * Implementation of the buzz method GetSecurityParent.
 * <p>
 * public Folder GetSecurityParent( )
 * <p>
 * @see MI
 */
public class ZMI_GetSecurityParent extends MethodImplementation
{

	/**
	 * Creates the handler for GetSecurityParent, which returns the folder named as the target
	 * object's security parent.
	 */
	public ZMI_GetSecurityParent( Logger logger )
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


    /***********
     * Properties to be retrieved from the Independent Object passed on
     * to GetSecurityParent to find out the Security Parent folder.
     ***********/
    private static final PropertyFilter IO_PF;

    /**
     * The recursion depths 1, 2 and 3 let one refresh follow SecurityParent to its Tail and read
     * that tail's Id, so the call stays at one server trip.
     */
    static
    {
        IO_PF = new PropertyFilter();
        IO_PF.addIncludeProperty(1, null, null, "SecurityParent",null);
        IO_PF.addIncludeProperty(2,null, null, "Tail", null);
        IO_PF.addIncludeProperty(3,null, null,"Id", null);
    }

	protected void execute( MiContext mctx )
	{
		// guard(objRef)
		BaseObjectImpl objRef = mctx.getTargetObject(); // Independent Obj from which Parent Acl Obj has to be obtained
		// A null target is rejected as an invalid parameter before any server call.
		if ( objRef == null)
		{
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        IndependentObject indObj = null;

        // We first get the Independent Object which is passed to this method as target object.
        if(eo instanceof IndependentObject)
        {
        	indObj = (IndependentObject) eo;
            // Only the IO_PF properties are refreshed; other properties of the target are not
            // loaded by this call.
            indObj.refresh(IO_PF);//Get only required properties
            // This section is needed to get the Security Parent Folder which indicates the Acl
            ReferentialContainmentRelationship rcrSecParent = null;
            rcrSecParent = (ReferentialContainmentRelationship) indObj.getProperties().getEngineObjectValue("SecurityParent");

            // check if the Referential Relationship Exists
            Folder buzzSecParent = null;

           // No security parent is not an error: the response is then null.
           if( rcrSecParent != null)
           {
	           // From the Referential relationship obtain the Tail ( in this case the Security Parent Folder)
	           IndependentObject ioTail = rcrSecParent.get_Tail();

	           // A tail that is not a content engine Folder, or that does not convert to a wcm
	           // Folder, also yields a null response.
	           if(ioTail instanceof com.fentanix.api.core.Folder ){

	           // Get the Security Parent Folder which indicates the Acl.
	            com.fentanix.api.core.Folder fldSecParent = (com.fentanix.api.core.Folder) ioTail;

	            // Get the wcm Folder Object from Daphne Object.
	            BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, fldSecParent, BdConverter.PROPS_CONVENIENT, null);

	            // checking if boi is an Instance of com.fentanix.wcm.api.Folder else Folder would be returned null
	            if(boi instanceof Folder)
	            	buzzSecParent = (Folder)boi;
	           }
           }

           mctx.setResponse(buzzSecParent);
            return;

        }
        else
        {
            // Invalid arguments for GetSecurityParent method.
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

	}

}
