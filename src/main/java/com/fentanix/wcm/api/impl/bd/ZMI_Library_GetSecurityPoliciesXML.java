/*
 * Returns an object store's security policies as XML, optionally limited to one class. execute
 * reads a Boolean "includeSubclasses", which is false when absent, and an optional
 * "classDescription" object. It resolves that object's id into a one-element class array, or uses
 * an empty array when no id is found. The target's object store is converted and refreshed with a
 * filter covering the security policies and store properties. It is then passed with the class
 * array and the subclass flag to XmlHelper.addObjectStore, whose XML becomes the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;
import com.fentanix.wcm.api.impl.Util;

public class ZMI_Library_GetSecurityPoliciesXML
   extends
      MethodImplementation
{
   public ZMI_Library_GetSecurityPoliciesXML(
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

   protected void execute(
      MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      boolean incSubClasses = false;
      Boolean include = (Boolean)mctx.rctx.getNamedParameter("includeSubclasses");
      if (include != null)
      {
         incSubClasses = include.booleanValue();
      }

      ClassDescription cd = null;
      Object obj = mctx.rctx.getNamedParameter("classDescription");
      String classId = null;
      // A classDescription of any other type, or none at all, leaves classId null.
      if (obj instanceof BaseObjectImpl)
      {
         BaseObjectImpl boi = (BaseObjectImpl)obj;
         classId = boi.getIdLocally();
         // When the locally held id is not GUID-shaped, the object is converted and its Id
         // refreshed so the class array holds the GUID; if the conversion does not yield a
         // ClassDescription, the local id is kept as it is.
         if (!Util.looksLikeAGuid(classId))
         {
            EngineObject eo = BdConverter.buzz2daphne(mctx, boi, BdConverter.PROPS_NONE);
            if (eo instanceof ClassDescription)
            {
               cd = (ClassDescription)eo;
               cd.refresh(new String[]{"Id"});
               classId = cd.get_Id().toString();
            }
         }
      }
      // Example: with a resolved id the array is {id}, and without one it is empty.
      Object classes[] = null;
      if (classId == null)
      {
         classes = new String[0];
      }
      else
      {
         classes = new String[]{classId};
      }

      Object objOS = objRef.getObjectStore();
      ObjectStore os = null;
      // Only an ObjectStoreImpl is converted, here with PROPS_CONVENIENT; anything else leaves os
      // null and fails as an invalid parameter.
      if (objOS instanceof ObjectStoreImpl)
      {
         BaseObjectImpl boiOS = (BaseObjectImpl)objOS;
         os = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);
      }

      if (os == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      XmlHelper xml = new XmlHelper(mctx);
      XmlFilterMap filterMap = new XmlFilterMap();
      // The store is refreshed before the XML is built, so addObjectStore works from the security
      // policies fetched under this filter.
      filterMap.setFilterProperty("SecurityPoliciesProps", 1);
      filterMap.setFilterProperty("ObjectStoreProps");
      os.refresh(filterMap.getPropertyFilter());
      xml.addObjectStore(os, new String[]{"SecurityPolicies"}, classes, incSubClasses);
      mctx.setResponse(xml.getXMLResponse().toString());
   }
}
