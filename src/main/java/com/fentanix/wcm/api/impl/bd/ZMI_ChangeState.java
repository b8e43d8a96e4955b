/*
 * Changes the lifecycle state of the target object and saves it. execute needs a target, reads the
 * integer "lifecycleState" parameter and maps it to a LifecycleChangeFlags value. It then converts
 * the target to an engine object and, only when that object is a Document, applies the app-id
 * property handling, changes the state and saves.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 *  Method implementation class
 */
public class ZMI_ChangeState extends MethodImplementation
{
  public   ZMI_ChangeState(Logger buzzLogger) { super(buzzLogger); }

  protected  String     conversionAuthor()      { return "jl"; }

  protected  int        tripsPerCall()          { return  1; }
  protected  String     tripsPerCallComment()   { return ""; }

  protected  int        tripsPerResultItem()    { return  0; }
  protected  String     tripsPerResultItemComment() { return null; }

  protected  boolean    prefersRemoteVenue()    { return false; }
  protected  boolean    stronglyPrefersRemoteVenue()    { return false; }

  /**
   *  @param mctx the per-method-call context
   */
  protected  void       execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        
        // A missing target is rejected before any parameter is read, so the later steps can rely
        // on objRef being set.
        if( objRef == null  )
        {
            throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );  // null ok for getTargetObject()
        }

        // Get input parameters
        Object o = mctx.rctx.getNamedParameter( "lifecycleState" );

        int iState = 0;
        LifecycleChangeFlags lcChangeFlag;

        // Only an Integer is accepted. A missing parameter or a value of any other type, such as
        // the String "2", ends the call with invalidParameter.
        if( o instanceof Integer )
        {
            iState = ((Integer) o).intValue();
            lcChangeFlag = LifecycleChangeFlags.getInstanceFromInt( iState );
        }
        else
        {
            throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
        }

        com.fentanix.api.core.Document reusableRef;
        
        // Get the Daphne object
        EngineObject eo = BdConverter.buzz2daphne(mctx,objRef,BdConverter.PROPS_NONE);

        // A target that does not convert to a Document, such as a folder, fails with
        // getServerObjectFailed, and nothing is changed or saved.
        if( eo instanceof Document )
        {
            reusableRef = (Document) eo;
            BdUtil.dealWithAppIdProperty(mctx, reusableRef);
            
            // Change document's lifecycle state
            reusableRef.changeState( lcChangeFlag );

            // Save changes
            reusableRef.save( RefreshMode.NO_REFRESH );
        }
        else
        {
          // 1: document server object type
          throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(), 
              1 );
        }

    }
}
