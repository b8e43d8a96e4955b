/*
 * Answers with the parent of the target folder as XML. The target is converted to a Folder, and
 * its object store is converted too. When the object store lacks its Id or DisplayName, those are
 * read in one RetrievingBatch together with the folder; otherwise the folder is refreshed alone. A
 * single XmlFilterMap is filled for the object store, cleared, and then filled for the folder. The
 * parent is written through XmlHelper.addFolder and counted only when that call returns true.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * This MethodImplementation subclass responds with the parent folder of the target folder as
 * XML, in the form ZMI_ContainersXML lists containing folders: a folder element with all its
 * singleton and list properties, followed by a "count" element (0 for the root folder).
 */
public class ZMI_GetParentFolderXML extends MethodImplementation
{

   public ZMI_GetParentFolderXML (Logger logger)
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
      Folder fldr = (Folder) BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      if (fldr == null)
      {
         // 2: folder server object type
         throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(), BaseObject.TYPE_FOLDER);
      }

      XmlFilterMap filterMap = new XmlFilterMap();
      BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
      ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);
      if (os == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

      // A null batch means the object store already holds both properties, so the folder is
      // refreshed by itself below. Otherwise both objects go into the batch and are fetched by the
      // one retrieveBatch call.
      RetrievingBatch batch = null;
      if ((!os.getProperties().isPropertyPresent("Id")) || (!os.getProperties().isPropertyPresent("DisplayName")))
      {
         batch = RetrievingBatch.createRetrievingBatchInstance(mctx.getDomain());
         filterMap.setFilterProperty("ObjectStoreProps");
         batch.add(os, filterMap.getPropertyFilter());
         // Cleared so that the folder's filter, built next, does not also carry the
         // ObjectStoreProps entry.
         filterMap.clear();
      }

      // No names are requested, so the parent comes with all its singleton and list properties.
      filterMap.setFilterProperty("ParentFolderProps", 0);
      filterMap.setFilterType(FilteredPropertyType.ANY_SINGLETON.getStringValue(), 1);
      filterMap.setFilterType(FilteredPropertyType.ANY_LIST.getStringValue(), 1);

      if (batch == null)
         fldr.refresh(filterMap.getPropertyFilter());
      else
      {
         batch.add(fldr, filterMap.getPropertyFilter());
         batch.retrieveBatch();
         // Checked before get_Parent is read, because the parent comes from the properties this
         // batch fetched.
         BdUtil.checkBatchExceptions(batch);
      }

      long count = 0;
      XmlHelper xml = new XmlHelper(mctx);
      // The empty name array asks for no named properties. If addFolder returns false, count stays
      // 0.
      if (xml.addFolder(os, fldr.get_Parent(), new String[0]))
         count++;
      xml.addLong("count", count);
      mctx.setResponse(xml.getXMLResponse().toString());
   }

}
