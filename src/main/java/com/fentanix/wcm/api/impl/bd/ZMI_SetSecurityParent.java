package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * Sets the target's SecurityParent property to the containment relationship that files it in the
 * given folder, creating that relationship first when the object is not yet filed there.
 */
public class ZMI_SetSecurityParent extends MethodImplementation
{

   /**
    * Constructor for ZMI_SetSecurityParent
    * @param logger Logger to be used for this instance.
    */
   public ZMI_SetSecurityParent(Logger logger)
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

   protected void execute(MiContext mctx)
   {
      BaseObjectImpl targetObjRef = mctx.getTargetObject();
      // A missing target is rejected with an invalid-parameter error in the caller's session
      // locale.
      if (targetObjRef == null) {
         throw ExceptionUtil.invalidParameter(
               mctx.rctx.getSessionForCredentials().getLocale());
      }

      EngineObject eo = BdConverter.buzz2daphne(mctx, targetObjRef,
            BdConverter.PROPS_NONE);
      IndependentlyPersistableObject indObj = null;
      // Only independently persistable objects can be saved here, so any other converted type is
      // rejected.
      if (eo instanceof IndependentlyPersistableObject) {
         indObj = (IndependentlyPersistableObject)eo ;
      }
      else {
         // indicate error and return
         throw ExceptionUtil.invalidParameter(
               mctx.rctx.getSessionForCredentials().getLocale());
      }

      // extract parameter (security parent)
      Object objArg = mctx.rctx.getNamedParameter("SecurityParent");
      Folder fldSecParent = null;
      // A SecurityParent argument that is missing, of another type, or not converting to a Folder
      // leaves the folder null, and the property is then cleared to null.
      if (objArg instanceof BaseObjectImpl) {
         BaseObjectImpl boi = (BaseObjectImpl)objArg;
         EngineObject engObj = BdConverter.buzz2daphne(mctx, boi, 
               BdConverter.PROPS_NONE);
         if (engObj instanceof Folder) {
            fldSecParent = (Folder)engObj;
         }
      }
      
      ReferentialContainmentRelationship rcrSecParent = null;
      boolean filepending = false;

      if (fldSecParent != null ) {
         // find corresponding rcr
       rcrSecParent = this.findContainerRCR(fldSecParent, indObj);
       // if the object is not filed in the folder yet, create a new rcr
       if (rcrSecParent == null) {
          // The new relationship is created in the target's own object store.
          ObjectStore daphneOS = (ObjectStore)BdConverter.buzz2daphne(
                   mctx, (BaseObjectImpl)targetObjRef.getObjectStore(),
                   BdConverter.PROPS_NONE);
             rcrSecParent = fileInFolder(
                   fldSecParent, indObj,daphneOS,mctx);
          // The relationship is still unsaved, so it has to be saved together with the object that
          // references it.
          filepending = true;
       }
      }

      // Deal with app id property
      BdUtil.dealWithAppIdProperty(mctx, indObj);

      // populate the relationship property
      indObj.getProperties().putValue("SecurityParent", rcrSecParent);
      
      // save
      if (filepending) {
       // The relationship is added before the object so the object's reference points to a saved
       // relationship, and both go to the server in one batch call.
       UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(
             mctx.getDomain(), RefreshMode.NO_REFRESH);
       batch.add(rcrSecParent, null);
       batch.add(indObj, null);
       batch.updateBatch();
      }
      else {
       // The existing relationship is already persisted, so only the object needs saving.
       indObj.save(RefreshMode.NO_REFRESH);
      }
      
   }

   /**
    * Filter that fetches Containers one level deep and the tail id at the next level, so one
    * refresh also returns each relationship's tail.
    */
   private static final PropertyFilter IO_PF;

   /*
    * static initializer for IO_PF
    */
   static
   {
      // Initialize property filter to fetch Containers, TailId
      IO_PF = new PropertyFilter();
      IO_PF.addIncludeProperty(1, null, null, 
            "Containers", null);
      IO_PF.addIncludeProperty(2, null, null, 
            "Tail Id", null);
   }
   
   /**
    * helper method returning the container rcr whose 
    * tail is the given folder or null if not available
    * @return the RCR object, if available
    */
   private ReferentialContainmentRelationship findContainerRCR(
         Folder fld, IndependentObject containee) 
   {
      // refresh folder
      fld.refresh(new String[] {"Id"});
      // Only the Id is refreshed, since it is all the match below needs.
      Id fldId = fld.get_Id();
      
      // refresh containee
      containee.refresh(IO_PF);
      // Containers holds the relationships that file this object as head.
      EngineCollection containers =
         containee.getProperties().getIndependentObjectSetValue("Containers");

      ReferentialContainmentRelationship theRCR = null;
      Iterator it = containers.iterator();
      while (it.hasNext()) {
         ReferentialContainmentRelationship rcr =
            (ReferentialContainmentRelationship)it.next();
         IndependentObject tail = rcr.get_Tail();
         Id tailId = tail.getProperties().getIdValue("Id");

         // The first relationship whose tail is the folder wins; with no match, or no containers,
         // null is returned.
         if (fldId.equals(tailId)) {
            theRCR = rcr;
            break;
         }
      }
      
      return theRCR;
   }
   
   /**
    * creates an unsaved RCR filing the containee in the folder
    * @param fld the containing folder
    * @param obj the containee
    * @param objStore the Object Store
    * @return the newly created RCR
    */
   private ReferentialContainmentRelationship fileInFolder(
         Folder fld, IndependentObject obj,
         ObjectStore objStore, MiContext mctx)
   {
      ReferentialContainmentRelationship container = null;
       Object rcrObj;

       // create the container or dynamic container
       if (obj instanceof Versionable) {
           // Versionable containees get a dynamic relationship, all others a plain one. The result
           // is returned unsaved and the caller saves it.
           rcrObj = Factory.DynamicReferentialContainmentRelationship.
             createInstance(objStore, null);
       }
       else {
           rcrObj = Factory.ReferentialContainmentRelationship.
             createInstance(objStore, null);
       }

       // put in head and tail
       ((ReferentialContainmentRelationship)rcrObj).set_Head(obj);
       ((ReferentialContainmentRelationship)rcrObj).set_Tail(fld);
       
       // deal with app id
      BdUtil.dealWithAppIdProperty(
            mctx, (com.fentanix.api.core.IndependentObject)rcrObj);

       // return
       return (ReferentialContainmentRelationship)rcrObj;
   }

}
