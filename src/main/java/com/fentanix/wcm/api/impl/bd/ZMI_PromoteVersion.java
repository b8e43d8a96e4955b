/*
 * Promotes the document named by the "objRef" parameter, or the current version of a version
 * series given there, and saves without refreshing. Unlike the commands that act on the target
 * object, this one takes its object from a named parameter, and anything that is not a BaseObject
 * fails as an invalid parameter.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Implementation of a Document.promoteVersion
 */
public class ZMI_PromoteVersion extends MethodImplementation {
   public ZMI_PromoteVersion(Logger logger) {
      super(logger);
   }

   @Override
   protected String conversionAuthor() {
      return "jl";
   }

   @Override
   protected int tripsPerCall() {
      return 1;
   }

   @Override
   protected String tripsPerCallComment() {
      return "";
   }

   @Override
   protected int tripsPerResultItem() {
      return 0;
   }

   @Override
   protected String tripsPerResultItemComment() {
      return null;
   }

   @Override
   protected boolean prefersRemoteVenue() {
      return false;
   }

   @Override
   protected boolean stronglyPrefersRemoteVenue() {
      return false;
   }

   /**
    * Built once and shared by every call; it fetches only CurrentVersion, so one refresh is enough
    * to resolve a series to a document.
    */
   private static final PropertyFilter VS_PF;
   static
   {
      VS_PF = new PropertyFilter();
      VS_PF.addIncludeProperty(1, null, null, "CurrentVersion", null);
   }

   @Override
   protected void execute(MiContext mctx) {
      Document doc = null;
      BaseObjectImpl objRef = null;
      EngineObject eo = null;

      Object objArg = null;

      objArg = mctx.rctx.getNamedParameter("objRef");
      if (objArg instanceof BaseObject) {
         objRef = (BaseObjectImpl) objArg;
      } else {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      // A VersionSeries is resolved to its current version, e.g. a series whose current version is
      // 2.0 has that 2.0 document promoted; any other converted object is cast to Document
      // directly.
      if (eo instanceof VersionSeries) {
         VersionSeries vs = (VersionSeries) eo;
         vs.refresh(VS_PF);
         doc = (Document) vs.get_CurrentVersion();
      } else {
         doc = (Document) eo;
      }
      // dealWithAppIdProperty runs on the document before promoteVersion and save, the same order
      // the lock and event commands follow.
      BdUtil.dealWithAppIdProperty(mctx, doc);
      doc.promoteVersion();
      doc.save(RefreshMode.NO_REFRESH);
   }
}
