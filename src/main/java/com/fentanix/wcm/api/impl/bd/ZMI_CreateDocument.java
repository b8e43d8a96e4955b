/*
 * Creates an object of the class named by the classid parameter in the target's object store.
 * createTheObject picks a nested Factory class by the class's instance type and invokes its
 * createInstance reflectively. Optional permissions, optional properties and the app-id property
 * are applied before anything is saved. Without a valid folder the object is saved alone. With
 * one, a Document is first checked in as a major version, then the object and its new containment
 * relationship are saved together in one UpdatingBatch. Unless results are discarded, the response
 * is the new object converted back without properties.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;
import com.fentanix.wcm.api.impl.PropertyCache;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * This MethodImplementation subclass creates an object of the requested
 * class, optionally filing it into a folder.
 */
public class ZMI_CreateDocument extends MethodImplementation
{

   public ZMI_CreateDocument (Logger logger)
   {
      super(logger);
   }

   protected String conversionAuthor ()
   {
      return "jl";
   }

   protected int tripsPerCall ()
   {
      return 1;
   }

   protected String tripsPerCallComment ()
   {
      return "";
   }

   protected int tripsPerResultItem ()
   {
      return 0;
   }

   protected String tripsPerResultItemComment ()
   {
      return null;
   }

   protected boolean prefersRemoteVenue ()
   {
      return false;
   }

   protected boolean stronglyPrefersRemoteVenue ()
   {
      return false;
   }


   /**
    * The parameter signature, (ObjectStore, String, Id), used to look up createInstance on the
    * nested Factory class.
    */
   private static final Class[] ciTypes = { ObjectStore.class, String.class, Id.class };
   private static final String factoryClassName = Factory.class.getName();


   /**
    * A null mapping for instanceType throws unexpectedCreateAttempt. Any exception during the
    * lookup or the call, including one raised inside createInstance, which reflection wraps in
    * InvocationTargetException, is rethrown as failedCreateAttempt with the original exception as
    * its cause.
    */
   private IndependentlyPersistableObject createTheObject (MiContext mctx, int instanceType, ObjectStore daphneOS, String strClass, String forcedGuid)
   {
      Id newId = null;
      // Without a GUID parameter a null Id is passed to createInstance.
      if (forcedGuid != null)
         newId = new Id(forcedGuid);
      IndependentlyPersistableObject newObj;
      String daphneClassName;

      // Reflectively invokes Factory.<class>.createInstance(os, classId, id)
      daphneClassName = InternalClassMap.getClassnameForObjectType(new Integer(instanceType));
      if (daphneClassName == null)
         throw ExceptionUtil.unexpectedCreateAttempt(strClass, String.valueOf(instanceType), mctx.rctx.getSessionForCredentials().getLocale());
      try
      {
         // Nested classes are loaded by binary name, e.g. a mapped "Document" loads
         // com.fentanix.api.core.Factory$Document.
         daphneClassName = factoryClassName + '$' + daphneClassName;

         Class instanceFactory = Class.forName(daphneClassName);
         Method instanceMethod = instanceFactory.getMethod("createInstance", ciTypes);
         Object[] params = { daphneOS, strClass, newId };
         newObj = (IndependentlyPersistableObject) instanceMethod.invoke(null, params);
      }
      catch (Exception e)
      {
         RuntimeException fca = ExceptionUtil.failedCreateAttempt(strClass, String.valueOf(instanceType), e.toString(), mctx.rctx.getSessionForCredentials().getLocale());
         ExceptionUtil.initCause(fca, e);
         throw fca;
      }
      return newObj;
   }

   protected void execute (MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

      Object objArg;
      objArg = mctx.rctx.getNamedParameter("properties");
      Properties buzzProps = null;
      // A value that is not a Properties instance is ignored, and the object is then created with
      // no properties from the request.
      if (objArg instanceof Properties)
         buzzProps = PropertyCache.deprecatedPropertiesParameterHack((Properties) objArg);
      objArg = mctx.rctx.getNamedParameter("permissions");
      Vector buzzPerms = null;
      if (objArg instanceof Vector)
         buzzPerms = (Vector) objArg;

      objArg = mctx.rctx.getNamedParameter("folder");
      Folder destDaphneFolder = null;
      // The folder parameter is optional. Anything that does not convert to a Folder leaves
      // destDaphneFolder null, and the object is then saved without being filed.
      if (objArg instanceof BaseObjectImpl)
      {
         BaseObjectImpl buzzDestFld = (BaseObjectImpl) objArg;
         EngineObject eoFld = BdConverter.buzz2daphne(mctx, buzzDestFld, BdConverter.PROPS_NONE);
         if (eoFld instanceof Folder)
            destDaphneFolder = (Folder) eoFld;
      }

      objArg = mctx.rctx.getNamedParameter("classid");
      String strClass = null;
      if (objArg instanceof String)
      {
         strClass = (String) objArg;
      }
      else
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

      objArg = mctx.rctx.getNamedParameter("GUID");
      String strNewObjId = null;
      if (objArg instanceof String)
         strNewObjId = (String) objArg;
      Object objOS = objRef.getObjectStore();
      ObjectStore daphneOS = null;
      ObjectStoreImpl boiOS = null;

      // The store must be an ObjectStoreImpl that converts successfully; otherwise the request
      // fails as an invalid parameter.
      if (objOS instanceof ObjectStoreImpl)
      {
         boiOS = (ObjectStoreImpl) objOS;
         daphneOS = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
      }
      if (daphneOS == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      // This instance type selects the Factory nested class in createTheObject.
      int instanceType = MC.getCdInstanceType(daphneOS, strClass);
      IndependentlyPersistableObject newObj = createTheObject(mctx, instanceType, daphneOS, strClass, strNewObjId);
      // Permissions are never applied to a ReferentialContainmentRelationship. For other objects,
      // set_Permissions is looked up on the new object's runtime class and invoked reflectively.
      if ((buzzPerms != null) && (newObj instanceof ReferentialContainmentRelationship == false))
      {
         AccessPermissionList daphnePerms = Factory.AccessPermission.createList();
         BdUtil.setPermissions(daphnePerms, buzzPerms);
         Class[] paramTypes = { AccessPermissionList.class };
         Method setPermsMethod = BdUtil.getMethod(newObj.getClass(), "set_Permissions", paramTypes);
         Object[] paramVals = { daphnePerms };
         BdUtil.invokeMethod(setPermsMethod, newObj, paramVals);
      }
      if ((buzzProps != null) && (buzzProps.size() > 0))
      {
         BdConverter.buzz2daphneProps(mctx, buzzProps, newObj, daphneOS);
      }
      BdUtil.dealWithAppIdProperty(mctx, newObj);
      if (destDaphneFolder != null)
      {
         if (newObj instanceof Document)
         {
            Document newDoc = (Document) newObj;
            // This checkin is not saved by itself; the Document is persisted by the batch below
            // together with its relationship.
            newDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
         }
         ReferentialContainmentRelationship rcr;
         // Filed with no unique-name resolution, no explicit containment name, and without making
         // the folder a security parent.
         rcr = destDaphneFolder.file(newObj, AutoUniqueName.getInstanceFromBoolean(false), null, DefineSecurityParentage.getInstanceFromBoolean(false));

         // Both objects are sent in one batch update, and NO_REFRESH means neither is read back,
         // which is why the response conversion uses PROPS_NONE.
         UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(mctx.getDomain(), RefreshMode.NO_REFRESH);
         batch.add(newObj, null);
         batch.add(rcr, null);
         batch.updateBatch();
      }
      else
         newObj.save(RefreshMode.NO_REFRESH);
      if ((mctx.discardResults() == false))
      {
         BaseObjectImpl buzzNewObj = BdConverter.daphne2buzz(mctx, newObj, BdConverter.PROPS_NONE, null);
         mctx.setResponse(buzzNewObj);
      }
   }

}
