/*
 * Places a content reference (a location plus a content type) into the target's content element
 * list at a 1-based position, then saves. Location, ContentType and contentElement are read with
 * the defaults null, "" and 0. Because 0 always fails the position check, the caller must supply
 * contentElement. The target is refreshed for ContentElements and VersionStatus. A Document must
 * pass the reservation check before the list is changed, and one save persists the result.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_SetContentReference extends MethodImplementation
{
   public ZMI_SetContentReference(Logger logger)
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
        (1, null, null, "ContentElements", null);
      IO_PF.addIncludeProperty
        (0, null, null, "VersionStatus", null);
   }

 protected void execute(MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if(objRef == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      // A parameter of the wrong type is treated as missing and keeps its default.
      Object objArg = mctx.rctx.getNamedParameter("Location");
      String strContLocation = null;
      if(objArg instanceof String)
      {
         strContLocation = (String)objArg;
      }
      objArg = mctx.rctx.getNamedParameter("ContentType");
      String strContType = "";
      if(objArg instanceof String)
      {
         strContType = (String)objArg;
      }
      objArg = mctx.rctx.getNamedParameter("contentElement");
      int iContElement = 0;
      if(objArg instanceof Integer)
      {
         iContElement = ((Integer)objArg).intValue();
      }

      IndependentlyPersistableObject indObj =
         (IndependentlyPersistableObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      // One refresh loads both properties used below: VersionStatus for the reservation check and
      // ContentElements for the insert.
      indObj.refresh(IO_PF);

      //A document must be a reservation (version status 3) to have its content changed.
      if(indObj instanceof Document)
      {
         // When VersionStatus is not an Integer, the reservation check is skipped.
         Object objStat = indObj.getProperties().getObjectValue("VersionStatus");
         if(objStat instanceof Integer)
         {
            int iStat = ((Integer)objStat).intValue();
            if(iStat != 3)
            {
               throw ExceptionUtil.notAReservation(mctx.rctx.getSessionForCredentials().getLocale());
            }
         }
      }

      ContentElementList contElements =
         (ContentElementList)indObj.getProperties().getObjectValue("ContentElements");
      // Accepts positions 1 through size+1. For example, with 2 elements, 3 appends, 1 or 2
      // replaces, and 0 or 4 throws contElementOrder.
      if(iContElement > ( contElements.size() +1) || (iContElement <= 0))
      {
         throw ExceptionUtil.contElementOrder(mctx.rctx.getSessionForCredentials().getLocale());
      }

      ContentReference contRef = Factory.ContentReference.createInstance();
      contRef.set_ContentLocation(strContLocation);
      contRef.set_ContentType(strContType);

      if (iContElement == (contElements.size() + 1))
          contElements.add(contRef);
      else
      {
          // Replacement by insert-then-remove. For example, with position 1 and size 2, the
          // reference goes in at index 0, the original first element shifts to index 1 and is
          // removed, and the size stays 2.
          contElements.add(iContElement-1, contRef);
          contElements.remove(iContElement);
      }

      // The app id is applied just before the single save. NO_REFRESH leaves the local object
      // unreloaded.
      BdUtil.dealWithAppIdProperty(mctx, indObj);
      indObj.save(RefreshMode.NO_REFRESH);
   }
}
