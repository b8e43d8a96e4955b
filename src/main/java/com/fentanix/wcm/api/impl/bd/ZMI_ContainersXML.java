/*
 * Lists the folders that hold the target object as XML, with a count. The target and its object
 * store are converted first without properties, then one property filter is built that reaches the
 * folders: through FoldersFiledIn for a Document, or through Containers and then Tail for any
 * other object. When the store lacks Id or DisplayName, the store fetch and the target fetch go
 * into one RetrievingBatch so both come back in a single retrieval. Otherwise only the target is
 * refreshed. The same filterMap builds both filters, so it is cleared between them.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * This MethodImplementation subclass responds with an XML listing of the
 * folders that contain the target document or folder.
 */
public class ZMI_ContainersXML extends MethodImplementation
{

   public ZMI_ContainersXML (Logger logger)
   {
      super(logger);
   }


   protected String conversionAuthor ()
   {
      return "aim";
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


   protected void execute (MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);  // !!! This converts the Document or Folder w/o props

      // The proplist parameter is read as a String array, and its length decides the folder filter
      // below: the listed properties if there are any, otherwise every singleton and list
      // property.
      String[] propList = (String[]) mctx.rctx.getNamedParameter("proplist");

      XmlFilterMap filterMap = new XmlFilterMap();
      ObjectStore os = null;

      // Dedicated trip to get OS props
      BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
      os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);
      if (os == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

      // Gather up a batch of retrieval request(s) if the ObjectStore doesn't
      // have either its Id or its DisplayName.
      RetrievingBatch batch = null;
      if ((!os.getProperties().isPropertyPresent("Id")) || (!os.getProperties().isPropertyPresent("DisplayName")))
      {
         batch = RetrievingBatch.createRetrievingBatchInstance(mctx.getDomain());
         filterMap.setFilterProperty("ObjectStoreProps");
         batch.add(os, filterMap.getPropertyFilter());
         // Clearing is needed because filterMap is reused for the target's filter; without it the
         // target's filter would also carry ObjectStoreProps.
         filterMap.clear();
      }

      IndependentObject io = (IndependentObject) eo;
      // A non-Document reaches its folders through Tail, one level below Containers, so every
      // later depth is shifted by one. For a Document, ClassDescriptionProps sits at depth 2 and
      // the folder properties at 1; for other objects they sit at 3 and 2.
      int recuroffset = 0;
      if (io instanceof Document)
         filterMap.setFilterProperty("FoldersFiledIn", 1);
      else
      {
         filterMap.setFilterProperty("Containers", 1);
         filterMap.setFilterProperty("Tail", 2);
         recuroffset++;
      }
      filterMap.setFilterProperty("ClassDescriptionProps", 2 + recuroffset);

      if (propList.length > 0)
         filterMap.setFilterProperty(propList, 1 + recuroffset);
      else
      {
         filterMap.setFilterType(FilteredPropertyType.ANY_SINGLETON.getStringValue(), 1 + recuroffset);
         filterMap.setFilterType(FilteredPropertyType.ANY_LIST.getStringValue(), 1 + recuroffset);
      }

      // Execute anything batched.
      // Retrieve whatever group of folders we need with the computed filter.
      EngineCollection eoc = null;
      // A null batch means the store already had Id and DisplayName, so only the target needs a
      // trip.
      if (batch == null)
         io.refresh(filterMap.getPropertyFilter());
      else
      {
         batch.add(io, filterMap.getPropertyFilter());

         // Execute the batch.
         batch.retrieveBatch();  // all objects retrieved into their respective property caches
         BdUtil.checkBatchExceptions(batch);  // Bubble any failure
      }

      // The property that came back follows from the Document test above, so exactly one of the
      // two is expected here.
      if (io.getProperties().isPropertyPresent("Containers"))
         eoc = (EngineCollection) io.getProperties().getObjectValue("Containers");
      else
         eoc = (EngineCollection) io.getProperties().getObjectValue("FoldersFiledIn");

      long count = 0;
      XmlHelper xml = new XmlHelper(mctx);
      // addFolders returns how many folders it wrote, and that number becomes the count element of
      // the response.
      count = xml.addFolders(os, eoc, propList);
      xml.addLong("count", count);
      mctx.setResponse(xml.getXMLResponse().toString());
   }

}
