/*
 * Builds an XML response that lists the security templates of the security policy given as the
 * target object. The target and its object store are first converted to engine objects, and either
 * conversion failing to yield an object raises an invalid-parameter error. If the store lacks Id
 * or DisplayName, one retrieving batch fetches the store's properties together with the policy's
 * template properties. Otherwise the policy is simply refreshed. The XmlFilterMap is reused for
 * both filters, so it is cleared between them.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_SecurityPolicy_GetTemplatesXML extends MethodImplementation
{
   public ZMI_SecurityPolicy_GetTemplatesXML(Logger logger)  {
     super(logger);
   }

   protected String conversionAuthor() {
      return "aim";
   }

   protected int tripsPerCall() {
      return 1;
   }

   protected String tripsPerCallComment() {
      return "";
   }

   protected int tripsPerResultItem() {
      return 0;
   }

   protected String tripsPerResultItemComment() {
      return null;
   }

   protected boolean prefersRemoteVenue() {
      return false;
   }

   protected boolean stronglyPrefersRemoteVenue() {
      return false;
   }

   /**
    * The response is always the XML helper's output string, even when nothing was added to it.
    */
   protected void execute(MiContext mctx) 
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if(objRef == null) {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

      XmlHelper xml = new XmlHelper(mctx);
      XmlFilterMap filterMap = new XmlFilterMap();

      //we need to get the security templates from the given security policy.
      ObjectStore os = null;
      BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
      os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT); 
      if(os == null) {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      //gotta have name for contained properties
      RetrievingBatch batch = null;
      // The batch exists only when the store is missing one of these properties, so whether batch
      // is null also decides below how the policy is fetched.
      if(!os.getProperties().isPropertyPresent("Id")    ||
         !os.getProperties().isPropertyPresent("DisplayName"))
      {
         batch = RetrievingBatch.createRetrievingBatchInstance(mctx.getDomain());
         filterMap.setFilterProperty("ObjectStoreProps");
         batch.add(os, filterMap.getPropertyFilter());
         // Clearing here stops the store filter from being merged into the template filter built
         // next.
         filterMap.clear();
      }

      //if the java object is a security policy
      if(eo instanceof SecurityPolicy)
      {
         SecurityPolicy sp = (SecurityPolicy)eo;

         filterMap.setFilterProperty("SecurityTemplateProps", 1);
         // With no batch, a single refresh of the policy is enough. Otherwise the policy is added
         // to the same batch, so the store and the policy come back in one retrieval, and
         // BdUtil.checkBatchExceptions then inspects the batch result.
         if(batch == null) {
            sp.refresh(filterMap.getPropertyFilter());
         }
         else {
            batch.add(sp, filterMap.getPropertyFilter());
            batch.retrieveBatch();
            BdUtil.checkBatchExceptions(batch); 
         }

         //need to explicitly list the desired property names, plus the ones to be filtered
         String[] propList = {"SecurityTemplates"};

         xml.addSecurityPolicy(os, sp, propList);
      }

      // When the target is not a SecurityPolicy, no policy data is added before the response is
      // produced.
      mctx.setResponse(xml.getXMLResponse().toString());
   }
}
