/*
 * Locks the Document or Folder behind the target object, or extends a lock already held on it, and
 * answers with the resulting lock token. execute requires a non-negative lockTimeout integer and
 * reads an optional lockToken string. A token selects the extend path, which calls updateLock.
 * Without a token, the acquire path calls lock, but only if isLocked reports false. Before either
 * path, a reserved Document must be reserved by the current user and a Folder must not be the
 * root. The engine's lock methods are invoked through the reflection helpers below, and each path
 * saves with a LockToken-only filter so the new token can be read back.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.lang.reflect.Method;

public class ZMI_Lock extends MethodImplementation {
   public ZMI_Lock(Logger logger)
   {
      super(logger);
   }
   
   @Override
   protected String conversionAuthor()
   {
      return "jl";
   }
   
   @Override
   protected int tripsPerCall()
   {
      return 1;
   }

   @Override
   protected String tripsPerCallComment()
   {
      return "";
   }

   @Override
   protected int tripsPerResultItem()
   {
      return 0;
   }

   @Override
   protected String tripsPerResultItemComment()
   {
      return null;
   }

   @Override
   protected boolean prefersRemoteVenue()
   {
      return false;
   }

   @Override
   protected boolean stronglyPrefersRemoteVenue()
   {
      return false;
   }

   @SuppressWarnings("rawtypes")
private void callUpdateLock(IndependentlyPersistableObject obj, Long lTimeOut)
   {
      // updateLock is looked up with a primitive long parameter, so reflection unboxes the Long
      // argument on invoke and a null timeout could not be passed.
      Class[] paramTypes = { long.class };
      Method meth = BdUtil.getMethod(obj.getClass(), "updateLock", paramTypes);
      Object[] paramVals = { lTimeOut };
      BdUtil.invokeMethod(meth, obj, paramVals);
   }
   @SuppressWarnings("rawtypes")
private void callLock(IndependentlyPersistableObject obj, Integer timeOut, String sOwner)
   {
      // Looks up lock(int, String) on the runtime class of obj; the Integer timeout is unboxed on
      // invoke and sOwner is passed as the owner string.
      Class[] paramTypes = { int.class, String.class };
      Method meth = BdUtil.getMethod(obj.getClass(), "lock", paramTypes);
      Object[] paramVals = { timeOut, sOwner };
      BdUtil.invokeMethod(meth, obj, paramVals);
   }
   
   @SuppressWarnings("rawtypes")
private boolean callIsLocked(MiContext mctx, IndependentlyPersistableObject obj)
   {
      Class[] paramTypes = {  };
      Method meth = BdUtil.getMethod(obj.getClass(), "isLocked", paramTypes);
      Object[] paramVals = {  };
      Object objRet = BdUtil.invokeMethod(meth, obj, paramVals);
      // A result that is not a Boolean, including null, is not read as true or false; it is raised
      // as an isLocked error in the session's locale.
      if( objRet instanceof Boolean )
      {
         Boolean bLocked = (Boolean)objRet;
         return bLocked.booleanValue();
      }
      throw ExceptionUtil.isLockedError(mctx.rctx.getSessionForCredentials().getLocale());
   }
   
   @Override
   protected void execute(MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      // Without a target object there is nothing to lock, so the call is rejected as an invalid
      // parameter before any conversion.
      if( objRef == null )
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      Object objTemp = null;
      
      // The target is converted with PROPS_NONE, and the later steps refresh the specific
      // properties they read.
      IndependentlyPersistableObject indObj =
           (IndependentlyPersistableObject)BdConverter.buzz2daphne(
                    mctx, objRef, BdConverter.PROPS_NONE );
      
      Integer iTimeout = null;
      objTemp = mctx.rctx.getNamedParameter("lockTimeout");
      // lockTimeout is mandatory: a missing value or any type other than Integer fails as an
      // invalid parameter, and the next check rejects negative values, so zero passes.
      if( objTemp instanceof java.lang.Integer )
      {
         iTimeout = (Integer)objTemp;
      }
      else
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      if( iTimeout.intValue() < 0 )
      {
         throw ExceptionUtil.invalidLockTimeout(mctx.rctx.getSessionForCredentials().getLocale());
      }
      
      String strToken = null;
      objTemp = mctx.rctx.getNamedParameter("lockToken");
      // 'lock()' and 'lock(token,timeout)' are treated as the same operation, except
      // that in the former case the lock is obtained anonymously and in the latter
      // case updateLock is called using the lock token.
      boolean bExtend = false;
      // Any String, even an empty one, selects the extend path; an empty token skips the token
      // match below but still calls updateLock.
      if( objTemp instanceof java.lang.String )
      {
         strToken = (String)objTemp;
         bExtend = true;
      }

      PropertyFilter oPF = null;
      String strNewToken = null;
      if( indObj instanceof Document )
      {
         // if document is reserved and reservation belongs to current user,
         // then allow lock
         oPF = new PropertyFilter();
         // One filter names IsReserved and Reservation on the document, LockToken only when
         // extending, and Creator for the reservation, so a single refresh covers the checks
         // below.
         StringBuffer propsToGet = new StringBuffer();
         propsToGet.append("IsReserved ");
         propsToGet.append("Reservation "); // Document
         if( bExtend ) propsToGet.append("LockToken ");
         propsToGet.append("Creator");  // Reservation
         oPF.addIncludeProperty(1, null, null, propsToGet.toString(), null);
         indObj.refresh(oPF);
         boolean isReserved = indObj.getProperties().getBooleanValue("IsReserved");
         if( isReserved )
         {
            Document resv = (Document)indObj.getProperties().getEngineObjectValue("Reservation");
            String strResOwner = resv.get_Creator();
            // The reservation creator is compared case-insensitively with the current user's short
            // name; e.g. creator "ABC" matches short name "abc", so locking proceeds, while any
            // other creator throws cannotBeLocked.
            if( strResOwner.compareToIgnoreCase(BdUtil.getCurrentUser(mctx).get_ShortName()) == 0 ){}
            else
            {
               throw ExceptionUtil.cannotBeLocked(mctx.rctx.getSessionForCredentials().getLocale());
            }
         }
      }
      else if( indObj instanceof Folder )
      {
         // the root folder cannot be locked
         String sFldId = objRef.getIdLocally();
         // The root is detected by a local id of exactly "RootFolder" or "/" (case-sensitive
         // compareTo); a folder that has no Parent after the refresh below is rejected the same
         // way.
         if( (sFldId.compareTo("RootFolder") == 0) ||
             (sFldId.compareTo("/") == 0) )
         {
            throw ExceptionUtil.invalidRootFldOp(mctx.rctx.getSessionForCredentials().getLocale());
         }
         // LockToken is fetched along with Parent, so on the extend path the token check usually
         // finds it present without a second refresh.
         indObj.refresh(new String[] { "Parent", "LockToken" });
         Folder fldParent = (Folder)indObj.getProperties().getEngineObjectValue("Parent");
         if( fldParent == null )
         {
            throw ExceptionUtil.invalidRootFldOp(mctx.rctx.getSessionForCredentials().getLocale());
         }
      }
      
      if( bExtend )
      {
          // if caller passes a lock and timeout, verify that the lock matches
          if( strToken.length() > 0 )
          {
              // check lock token, if it present
              if( !indObj.getProperties().isPropertyPresent("LockToken") )
                  indObj.refresh(new String[] { "LockToken" });
              
              // A null current token, or one whose string form differs from the caller's token
              // ignoring case, throws invalidLockToken before anything is modified.
              Id idCurrToken = indObj.getProperties().getIdValue( "LockToken" );
              if( idCurrToken == null || idCurrToken.toString().compareToIgnoreCase(strToken) != 0 )
                  throw ExceptionUtil.invalidLockToken(mctx.rctx.getSessionForCredentials().getLocale());
          }
          
          // The int timeout is widened to long to match the long parameter that callUpdateLock
          // looks up.
          Long lTimeout = new Long((long)(iTimeout.intValue()));
          indObj.refresh();
          BdUtil.dealWithAppIdProperty(mctx, indObj);
          callUpdateLock(indObj, lTimeout);
          oPF = new PropertyFilter();
          oPF.addIncludeProperty(1, null, null, "LockToken", null);
          // Saving with REFRESH and a LockToken-only filter brings the token set by the update
          // back into the object's properties, where it is read as the response.
          indObj.save(RefreshMode.REFRESH, oPF);
          Id idNewToken = indObj.getProperties().getIdValue( "LockToken" );
          strNewToken = idNewToken.toString();
      }
      else
      {
         // is locked?  if not obtain lock.
         if( !callIsLocked(mctx, indObj) )
         {
            // Reached only for an unlocked object: the owner passed to lock is the short name of
            // the user fetched through the domain connection, and the timeout is passed unchanged
            // as an int.
            BdUtil.dealWithAppIdProperty(mctx, indObj);
            String strOwner = null;
            User currentUser = Factory.User.fetchCurrent(mctx.getDomain().getConnection(), null);
            strOwner = currentUser.get_ShortName();
            callLock(indObj, iTimeout, strOwner);
            oPF = new PropertyFilter();
            oPF.addIncludeProperty(1, null, null, "LockToken", null);
            indObj.save(RefreshMode.REFRESH, oPF);
            Id idNewToken = indObj.getProperties().getIdValue( "LockToken" );
            strNewToken = idNewToken.toString();
         }
         else
         {
            // object is already locked - do nothing, no error
            strNewToken = "";
         }
      }
      // The response is the new token string, or an empty string when the acquire path found the
      // object already locked.
      mctx.setResponse(strNewToken);
   }
}
