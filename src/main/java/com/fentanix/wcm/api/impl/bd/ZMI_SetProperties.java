/*
 * Applies optional changes to a persistable target in one save: a class change, property values,
 * permissions, federated ownership and the app id. The current permissions are refreshed first,
 * but only when new permissions are supplied. Then changeClass runs reflectively, and the property
 * values are converted against the target's object store. Permissions are merged into the fetched
 * list and written back. The app id is set according to whether the class changed, and federated
 * ownership is taken last before the save.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.PropertyCache;

import java.lang.reflect.Method;
import java.util.Vector;

public class ZMI_SetProperties extends MethodImplementation
{
   public ZMI_SetProperties(Logger logger)
   {
      super(logger);
   }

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
      return "";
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

   private static final PropertyFilter IO_PF = new PropertyFilter();
   static {
      IO_PF.addIncludeProperty
        (1, null, null, "Permissions PermissionSource", null);
   }

   protected void execute(MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if(objRef == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      // Each parameter is optional; a value of the wrong type is treated as absent and leaves its
      // default.
      Object objArg = mctx.rctx.getNamedParameter("properties");
      Properties buzzProps = null;
      if(objArg instanceof Properties)
      {
         buzzProps = PropertyCache.deprecatedPropertiesParameterHack((Properties) objArg);
      }

      objArg = mctx.rctx.getNamedParameter("classid");
      String sNewClass = null;
      if(objArg instanceof String)
      {
         sNewClass = (String)objArg;
      }
      objArg = mctx.rctx.getNamedParameter("permissions");
      Vector buzzPerms = null;
      if(objArg instanceof Vector)
      {
         buzzPerms = (Vector)objArg;
      }
      objArg = mctx.rctx.getNamedParameter("takeFederatedOwnership");
      boolean takeFederatedOwnership = false;
      if(objArg instanceof Boolean)
      {
         takeFederatedOwnership = ((Boolean)objArg).booleanValue();
      }

      IndependentlyPersistableObject indObj = null;
      //Just ObjectStore, Document, Folder, CustomObject.
      indObj = (IndependentlyPersistableObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

      //The current permissions are needed before they can be updated.
      if(buzzPerms != null)
      {
         // IO_PF loads Permissions and PermissionSource. The refresh happens only when permissions
         // will be changed, so other calls make no fetch here.
         indObj.refresh(IO_PF);
      }

      //changeClass is looked up and invoked reflectively on the concrete object.
      if(sNewClass != null && sNewClass.length() > 0)
      {
         // The class change runs before property values are converted. Those values are therefore
         // applied after changeClass has been called on the object.
         Class[] chngClassParams = new Class[] {String.class};
         Method chngClass = 
                 BdUtil.getMethod(indObj.getClass(), "changeClass", chngClassParams);
         Object[] paramVals = new Object[] {sNewClass};
         BdUtil.invokeMethod(chngClass, indObj, paramVals);
      }

      if(buzzProps != null && buzzProps.size() > 0) 
      {
         // The store is converted only when there are properties to apply. It is passed along so
         // that buzz2daphneProps can convert the values for this target.
         ObjectStore dapOS =  (ObjectStore)
                        BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE);
         BdConverter.buzz2daphneProps(mctx, buzzProps, indObj, dapOS);
      }

      if(buzzPerms != null)
      {
         // The list fetched by the earlier refresh is modified by BdUtil.setPermissions and then
         // written back with putValue before the save.
         AccessPermissionList daphnePerms =
                     (AccessPermissionList)indObj.getProperties().getDependentObjectListValue("Permissions");
         BdUtil.setPermissions(daphnePerms , buzzPerms);
         indObj.getProperties().putValue("Permissions", daphnePerms);
      }

      String appIdPropName = mctx.getAppIdPropertyName();
      //After a class change, the app id is only set if the new class defines the property.
      if(appIdPropName != null && indObj instanceof RepositoryObject)
      {
         // A null appIdPropName, or a target that is not a RepositoryObject, skips app id handling
         // entirely. Without a class change, BdUtil handles the app id. With one, rctx.getAppId()
         // is written only when MC.locatePdInThisCd, given the new class name and the property
         // name, returns non-null.
         if (sNewClass == null || sNewClass.length() == 0)
         {
            BdUtil.dealWithAppIdProperty(mctx, indObj);
         }
         else
         {
            ObjectStore os = ((RepositoryObject)indObj).getObjectStore();
            if (MC.locatePdInThisCd(sNewClass, appIdPropName, os, false) != null)
               indObj.getProperties().putValue(appIdPropName, mctx.rctx.getAppId());
         }
      }

      // When this flag is true, the cast requires the target to be a Document.
      if(takeFederatedOwnership)
      {
         ((Document)indObj).takeFederatedOwnership();
      }

      // All requested changes are persisted together by this single save, without reloading the
      // object.
      indObj.save(RefreshMode.NO_REFRESH);
  }
 }
