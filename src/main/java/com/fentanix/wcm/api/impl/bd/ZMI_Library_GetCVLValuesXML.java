/*
 * Returns the choice values of an object store's choice lists as XML. execute needs a target
 * object and an Integer "depth". An optional Vector "cvlids" of id strings selects named lists;
 * without it, every list of the store is returned. In the named case the store is refreshed for Id
 * and Name only and each list is fetched by id on its own, while in the other case one refresh
 * brings the choice lists along with the store. Both paths open an objectstore collection with the
 * store's id and name, add each list's values through XmlHelper.addChoices, close the collection
 * and report a count of 1.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.collection.ChoiceListSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;

import java.util.Iterator;
import java.util.Vector;

public class ZMI_Library_GetCVLValuesXML
   extends
      MethodImplementation
{
   public ZMI_Library_GetCVLValuesXML(
      Logger logger)
   {
      super(logger);
   }

   protected String conversionAuthor()
   {
      return "aim";
   }

   protected int tripsPerCall()
   {
      return 1;
   }

   protected String tripsPerCallComment()
   {
      return "One trip if all CVL's retrieved, if individuals specified then one trip plus one for each choicelist";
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

   protected void execute(
      MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      // depth is required, and a missing value is reported as an invalid parameter.
      Integer depth = (Integer)mctx.rctx.getNamedParameter("depth");
      if (depth == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      // cvlids may be absent, and a null or empty vector means all lists are returned.
      Vector cvlIds = (Vector)mctx.rctx.getNamedParameter("cvlids");

      Object objOS = objRef.getObjectStore();
      ObjectStore objStore = null;
      // Only an ObjectStoreImpl is converted; any other store object leaves objStore null, and the
      // call is rejected below.
      if (objOS instanceof ObjectStoreImpl)
      {
         BaseObjectImpl boiOS = (BaseObjectImpl)objOS;
         objStore = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
      }

      if (objStore == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      XmlHelper xml = new XmlHelper(mctx);
      XmlFilterMap filterMap = new XmlFilterMap();

      if (cvlIds != null && cvlIds.size() > 0)
      {
         filterMap.setFilterProperty("Id", 1);
         filterMap.setFilterProperty("Name", 1);
         objStore.refresh(filterMap.getPropertyFilter());
         xml.startCollection("objectstore");
         xml.addString("id", objStore.get_Id().toString());
         xml.addString("name", objStore.get_Name());
         // Each list is fetched on its own here, so the filter depth is one less than requested:
         // depth 3 gives 2, while a depth of 0 or below gives 100.
         int recLevel = depth.intValue() - 1;
         if (depth.intValue() <= 0)
         {
            recLevel = 100;
         }
         // The Id/Name filter used for the store refresh is cleared, so only ChoiceListProps
         // applies to each fetch.
         filterMap.clear();
         filterMap.setFilterProperty("ChoiceListProps", recLevel);
         Iterator iter = cvlIds.iterator();
         while (iter.hasNext())
         {
            // Elements of cvlids are cast to String, so ids must be passed as strings.
            String id = (String)iter.next();
            try
            {
               ChoiceList cl = (ChoiceList)objStore.fetchObject("ChoiceList", id, filterMap.getPropertyFilter());
               com.fentanix.api.collection.ChoiceList objSet = cl.get_ChoiceValues();
               // The requested depth, not recLevel, is passed to addChoices together with the
               // list's id.
               xml.addChoices(objSet, depth, cl.get_Id());
            }
            catch (Exception e)
            {
               // A choice list that cannot be fetched is skipped
            }
         }
      }
      else
      {
         // Here the lists come through the store refresh, so the full depth is used: depth 3 gives
         // 3, and a depth of 0 or below gives 100.
         int recLevel = depth.intValue();
         if (depth.intValue() <= 0)
         {
            recLevel = 100;
         }
         filterMap.setFilterProperty("ChoiceListProps", recLevel);
         objStore.refresh(filterMap.getPropertyFilter());
         xml.startCollection("objectstore");
         xml.addString("id", objStore.get_Id().toString());
         xml.addString("name", objStore.get_Name());

         ChoiceListSet cls = objStore.get_ChoiceLists();
         Iterator iter = cls.iterator();
         while (iter.hasNext())
         {
            ChoiceList cl = (ChoiceList)iter.next();
            com.fentanix.api.collection.ChoiceList objSet = cl.get_ChoiceValues();
            xml.addChoices(objSet, depth, cl.get_Id());
         }
      }
      // Both branches opened the objectstore collection, so it is closed once here; count is 1
      // because one store is reported.
      xml.endCollection("objectstore");
      xml.addLong("count", 1L);
      mctx.setResponse(xml.getXMLResponse().toString());
   }
}
