/*
 * Moves the target folder under the folder given as the "folder" parameter and saves the change
 * without refreshing. Both the target and the parameter are converted to engine objects and must
 * be Folders. A missing target, or a parameter that is not a BaseObjectImpl, fails as an invalid
 * parameter. A converted object that is not a folder fails with getServerObjectFailed for the
 * folder type.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Move extends MethodImplementation {
   public ZMI_Move(Logger logger)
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

   @Override
   protected void execute(MiContext mctx)
   {
      EngineObject eo = null;
      Folder fldSrc = null;
      Folder fldDest = null;
      
      BaseObjectImpl objRef = mctx.getTargetObject();
      if( objRef == null )
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      // The source is checked before the destination, so a non-folder target fails even when the
      // folder parameter is also bad.
      if( eo instanceof Folder )
      {
         fldSrc = (Folder)eo;
      }
      else
      {
         throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(), BaseObject.TYPE_FOLDER);
      }
      
      Object objArg = null;
      objArg = mctx.rctx.getNamedParameter("folder");
      if( objArg instanceof BaseObjectImpl )
      {
         BaseObjectImpl boiFld = (BaseObjectImpl)objArg;
         eo = BdConverter.buzz2daphne(mctx, boiFld, BdConverter.PROPS_NONE);
         if( eo instanceof Folder )
         {
            fldDest = (Folder)eo;
         }
         else
         {
            throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(), BaseObject.TYPE_FOLDER);
         }
      }
      else
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      // The move is saved on the source folder with NO_REFRESH, so nothing is read back and no
      // response is set.
      fldSrc.move(fldDest);
      fldSrc.save(RefreshMode.NO_REFRESH);
   }
}
