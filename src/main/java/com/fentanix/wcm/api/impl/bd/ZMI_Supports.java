/*
 * Answers supports(objStoreSupports) for an object store target, and throws an invalid-parameter
 * exception when the argument is not an Integer. For flag 8 the target's object store is probed
 * with MC.getCachedCD, and the answer is false if that throws EngineRuntimeException. Flags 7, 5
 * and 10 give false, and any other value gives true.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Supports  extends MethodImplementation
{
    public ZMI_Supports( Logger logger )
    {
        super( logger );
    }

    protected String conversionAuthor()
    { return  ""; }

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


    // valid contexts = O:ObjectStore
    // boolean supports( int objStoreSupports )
    protected void execute( MiContext mctx )
   {
      // target
      BaseObjectImpl objRef = mctx.getTargetObject();
      if( objRef == null )
      {
          throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }

      Object objArg = mctx.rctx.getNamedParameter( "objStoreSupports" );
      if( objArg instanceof Integer )
      {
          int supportsFlag = ((Integer)objArg).intValue();
          // Starts as true, so every flag not tested below is reported as supported.
          boolean bSupports = true;
          // see CMTypes for actual constants
          // use ObjectStoreDefinedObjectStore for reserved property
          if( supportsFlag == 8 )        // ce_objectstore_reserved
          {
                // The probe uses the store returned by objRef.getObjectStore(), not the target
                // itself, and a null conversion is rejected.
                ObjectStore os = (ObjectStore)BdConverter.buzz2daphne( mctx, (BaseObjectImpl)(objRef.getObjectStore()), BdConverter.PROPS_NONE);
                if (os == null)
                {
                    throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
                }
                try
                {
                      // The return value is discarded; only whether the call throws
                      // EngineRuntimeException decides the answer, and other exceptions propagate
                      // to the caller.
                      MC.getCachedCD( os, "{31A2E04B-B0AB-11D2-B2B3-0060081F2DFA}" );
                }
                catch (EngineRuntimeException e)
                {
                      bSupports = false;
                }
          }
          else if( ( supportsFlag == 7 ) ||  // ce_objectstore_xa
                      ( supportsFlag == 5 ) || // ce_objectstore_autoclassify
                ( supportsFlag == 10 ))    // ce_objectstore_search_async
          {
             // we don't support any of these probably
               bSupports = false;
          }
          mctx.setResponse( new Boolean(bSupports) );
      }
      else
      {
            // A missing argument or one that is not an Integer is rejected.
            throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }
   }
}
