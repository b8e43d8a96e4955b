/*
 * Raises a custom event on the target Document, Folder or CustomObject and answers with an API
 * object for the new event. execute reads an optional "properties" parameter and a required
 * "classid" string, resolves the engine object store from the target and checks the class's
 * instance type. It then creates the event with a fresh Id, copies any properties onto it, raises
 * it on the target and saves the target without refreshing. The response is built locally from the
 * event's identity and the caller's properties, not fetched from the server.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.CustomEvent;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;
import com.fentanix.wcm.api.impl.PropertyCache;

/**
 * Implementation of the raiseEvent method
 */
public class ZMI_RaiseEvent extends MethodImplementation {
   public ZMI_RaiseEvent(Logger logger) {
      super(logger);
   }

   @Override
   protected String conversionAuthor() {
      return "rs";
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

   @Override
   protected void execute(MiContext mctx) {
      BaseObjectImpl objRef = mctx.getTargetObject();

      if (objRef == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

      Object objArg = null;
      objArg = mctx.rctx.getNamedParameter("properties");
      Properties buzzProps = null;
      // properties is optional: no value, or a value of another type, leaves buzzProps null, and
      // the event is created without copied properties.
      if (objArg instanceof Properties)
         buzzProps = PropertyCache.deprecatedPropertiesParameterHack((Properties)objArg);
      
      objArg = mctx.rctx.getNamedParameter("classid");
      String strClass = null;
      // classid is required and must be a String; it is both the class checked below and the class
      // the event is created with.
      if (objArg instanceof String)
         strClass = (String)objArg;
      else
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      
      Object objOS = objRef.getObjectStore();
      ObjectStore daphneOS = null;
      ObjectStoreImpl boiOS = null;
      // The store comes from the target, not from a parameter; if it is not an ObjectStoreImpl, or
      // it converts to null, the call fails as an invalid parameter.
      if (objOS instanceof ObjectStoreImpl) {
         boiOS = (ObjectStoreImpl)objOS;
         daphneOS = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
      }
      if (daphneOS == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      // The value returned for the class name decides acceptance: only 1180 passes, and the same
      // number is given to the BaseObjectImpl built for the response.
      int instanceType = MC.getCdInstanceType(daphneOS, strClass);
      // the class must be a custom event class
      if (instanceType != 1180)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      
      // A new Id is generated on every call, so each raise creates a distinct event object.
      CustomEvent ev = Factory.CustomEvent.createInstance(daphneOS, strClass, Id.createId());
      // Properties are copied only when the set is non-empty; an empty Properties is treated like
      // no parameter.
      if (buzzProps != null && buzzProps.size() > 0)
         BdConverter.buzz2daphneProps(mctx, buzzProps, ev, daphneOS);
      
      BdUtil.dealWithAppIdProperty(mctx, ev);
      
      // The target is converted only after the event is prepared; its type picks which raiseEvent
      // is called, and any other type throws noRaiseEventOnObject before anything is saved.
      EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      if (eo instanceof Document) {
         Document doc = (Document)eo;
         doc.raiseEvent(ev);
         doc.save(RefreshMode.NO_REFRESH);
      }
      else if (eo instanceof Folder) {
         Folder fold = (Folder)eo;
         fold.raiseEvent(ev);
         fold.save(RefreshMode.NO_REFRESH);
      }
      else if (eo instanceof CustomObject) {
         CustomObject co = (CustomObject)eo;
         co.raiseEvent(ev);
         co.save(RefreshMode.NO_REFRESH);
      }
      else {
         throw ExceptionUtil.noRaiseEventOnObject(mctx.rctx.getSessionForCredentials().getLocale());
      }

      // The response is assembled locally from the event's identity, the class name, the number
      // 1180 and the target's store, with the cached properties replaced by the caller's;
      // asSpecificJavaType's result is what is returned.
      String evId = ev.getObjectReference().getObjectIdentity();
      BaseObjectImpl buzzNewObj = new BaseObjectImpl(evId, strClass, 1180, boiOS, null, null);
      if (buzzProps != null && buzzProps.size() > 0)
         buzzNewObj.replacePropsInCache(buzzProps);
      buzzNewObj = (BaseObjectImpl)buzzNewObj.asSpecificJavaType(null);
      mctx.setResponse(buzzNewObj);
   }
}
