/*
 * Returns the folders that contain the target object. execute requires a target, converts it to an
 * engine object and refreshes it with a fixed filter. It then walks the Containers relationships
 * and adds each tail that is a folder, converted to a wrapper Folder, to the returned collection.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ReferentialContainmentRelationshipSet;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 *  Method implementation class
 */
public class ZMI_Containers extends MethodImplementation
{
  public   ZMI_Containers(Logger buzzLogger) { super(buzzLogger); }

  protected  String     conversionAuthor()      { return "aim"; }

  protected  int        tripsPerCall()          { return  1; }
  protected  String     tripsPerCallComment()   { return ""; }

  protected  int        tripsPerResultItem()    { return  0; }
  protected  String     tripsPerResultItemComment() { return null; }

  protected  boolean    prefersRemoteVenue()    { return false; }
  protected  boolean    stronglyPrefersRemoteVenue()    { return false; }

  /**
   * Shared by all calls and built once. Depth 1 loads Containers, depth 2 loads each
   * relationship's Tail, and depth 3 loads the Id of that tail. Changing it affects every
   * instance, so per-call additions belong in a new filter.
   */
  private static final PropertyFilter IO_PF = new PropertyFilter();
  	static {
	  IO_PF.addIncludeProperty( 1, null, null, "Containers", null );
	  IO_PF.addIncludeProperty( 2, null, null, "Tail", null );  	  
	  IO_PF.addIncludeProperty( 3, null, null, "Id", null );  	  
	}

  /**
   *  @param mctx the per-method-call context
   */
  protected  void       execute(MiContext mctx)
    {
      BaseObjectImpl objRef = mctx.getTargetObject();
      
      if( objRef == null  )
      {
        throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );  // null ok for getTargetObject()
      }
      
      // Get Daphne version of the object
      IndependentObject indObj = (IndependentObject)
          BdConverter.buzz2daphne(mctx,objRef,BdConverter.PROPS_NONE);
      
      // Get its containers
      // Fetch this objects containers from the server
      indObj.refresh( IO_PF );

      // Get the containers propertyValue - a referential containment relationship set
      ReferentialContainmentRelationshipSet dapContainers = 
          (ReferentialContainmentRelationshipSet) 
          indObj.getProperties().getObjectValue( "Containers" );
          
      // Build the return collection
      Folders buzzFlds =(Folders)ObjectFactory.getCollection(Folders.class);
      // NOTE - the following Iterate only considers "tails" of the returned RCRs that are FOLDERs.
      Iterator it = dapContainers.iterator();
      while( it.hasNext() )
      {
        ReferentialContainmentRelationship dapRCR = (ReferentialContainmentRelationship) it.next();
        IndependentObject dapTail = dapRCR.get_Tail();
        // Tails that are not folders are skipped. A tail must also convert to a wrapper Folder, so
        // a conversion that yields any other wrapper type is dropped as well.
        if( dapTail instanceof com.fentanix.api.core.Folder )
        {
          BaseObjectImpl boi = BdConverter.daphne2buzz( mctx, dapTail, BdConverter.PROPS_CONVENIENT, null);
          if( boi instanceof com.fentanix.wcm.api.Folder )
          {
            com.fentanix.wcm.api.Folder buzzFld = (com.fentanix.wcm.api.Folder) boi;
            buzzFlds.add( buzzFld );
          }
        }
      }
      
      // The collection is returned even when it is empty, for example when the object sits in no
      // folder.
      mctx.setResponse(buzzFlds);
    }
}
