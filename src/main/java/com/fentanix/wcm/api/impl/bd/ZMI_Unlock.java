/*
 * Unlocks a target document, folder or custom object. When a non-empty lockToken is passed, the
 * object's current LockToken is refreshed and must equal it ignoring case, or an
 * invalid-lock-token exception is thrown; with no token the check is skipped. Only an object that
 * reports itself locked is unlocked, after BdUtil.dealWithAppIdProperty, and the object is saved
 * in every case.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Unlock  extends MethodImplementation
{
    public ZMI_Unlock( Logger logger )
    {
      super( logger );
   }

   protected String conversionAuthor()
   { return  "jl"; }

   protected int tripsPerCall()
   { return  1; }

   protected String tripsPerCallComment()
   { return  ""; }

   protected int tripsPerResultItem()
   { return  0; }

   protected String tripsPerResultItemComment()
   { return  null; }

   protected boolean prefersRemoteVenue()
   { return  false; }

   protected boolean stronglyPrefersRemoteVenue()
   { return  false; }

   ///////////////////////////////////////////////////////////////////////
   // Implementation of Method
   ///////////////////////////////////////////////////////////////////////


   // void unlock( String lockToken )
   protected void execute( MiContext mctx )
    {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if( objRef == null )
      {
         throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }

      // The cast expects the converted target to be independently persistable.
      IndependentlyPersistableObject indObj = (IndependentlyPersistableObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

      // Is lockToken valid?
        String strToken = null;
      Object objArg = mctx.rctx.getNamedParameter( "lockToken" );
      if( objArg instanceof String )
      {
         strToken = (String)objArg;
      }

        if ( strToken != null && strToken.length() > 0 )
      {
            indObj.refresh( new String[]{"LockToken"} );

            Id idCurrentToken = indObj.getProperties().getIdValue( "LockToken" );
         // A null current token also fails when a token was supplied, so an unlocked object cannot
         // be unlocked with a token.
         if ( idCurrentToken == null || idCurrentToken.toString().compareToIgnoreCase(strToken) != 0 )
         {
            throw ExceptionUtil.invalidLockToken( mctx.rctx.getSessionForCredentials().getLocale() );
         }

            // The check refreshed only LockToken; this second refresh, with no property list, runs
            // before the lock state is tested and the object is saved.
            indObj.refresh();
        }

        // Objects of any other type are not unlocked but still reach the save below.
        if (indObj instanceof Document)
        {
            Document obj = (Document)indObj;
            if ( obj.isLocked() )
            {
              BdUtil.dealWithAppIdProperty( mctx, indObj );
                obj.unlock();
            }
        }
        else if (indObj instanceof Folder)
        {
            Folder obj = (Folder)indObj;
            if ( obj.isLocked() )
            {
              BdUtil.dealWithAppIdProperty( mctx, indObj );
                obj.unlock();
            }
        }
        else if (indObj instanceof CustomObject)
        {
            CustomObject obj = (CustomObject)indObj;
            if ( obj.isLocked() )
            {
              BdUtil.dealWithAppIdProperty( mctx, indObj );
                obj.unlock();
            }
        }

        // Saved even when nothing changed, and no response is set.
        indObj.save( RefreshMode.NO_REFRESH );
    }
}
