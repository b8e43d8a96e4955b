/*
 * Removes one content element, chosen by a 1-based position in "contentElement", from the target
 * object and saves it. The target is converted and refreshed with its content elements and version
 * status. A Document must be a reservation. The position is then checked against the list size
 * before the element is removed and dealWithAppIdProperty runs ahead of a save without refresh.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_DeleteContentElement extends MethodImplementation
{

/**
 * Constructor
 * @param logger
 */
public ZMI_DeleteContentElement(Logger logger)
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


/**
 * Property filter used to prefetch properties to satisfy data requirements
 */
private static final PropertyFilter IO_PF = new PropertyFilter();
/**
 * ContentElements is fetched at recursion depth 1 and VersionStatus at depth 0, so both the status
 * check and the list removal read values from the same refresh.
 */
static
   {
   IO_PF.addIncludeProperty(1, null, null, "ContentElements", null);
   IO_PF.addIncludeProperty(0, null, null, "VersionStatus", null);
   }


/**
 * @param mctx
 */
protected void execute(MiContext mctx)
{
   BaseObjectImpl objRef = mctx.getTargetObject();
   if (objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    
   // int contentElement
   Object objArg = mctx.rctx.getNamedParameter("contentElement");
   int iContElement = 0;
   // The position is required and must be an Integer; anything else fails with invalidParameter.
   if (objArg instanceof Integer)
   {
      Integer iobjContElement = (Integer)objArg;
      iContElement = iobjContElement.intValue();
   } else
   {
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
   }

   // Ok ready
   // convert to Daphne
   IndependentlyPersistableObject indobj;
   EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

   indobj = (IndependentlyPersistableObject)eo;
   // One refresh loads both properties; without it the later getObjectValue calls would have
   // nothing fetched to read.
   indobj.refresh(IO_PF);

   
   
   if (indobj instanceof Document)
   {
      // do we have a Reservation?
      Object objStat = indobj.getProperties().getObjectValue("VersionStatus");
      // If VersionStatus is absent or not an Integer, the reservation check is skipped and the
      // removal goes ahead.
      if (objStat instanceof Integer)
      {
         Integer Istat = (Integer)objStat;
         int iStat = Istat.intValue();
         // 3 = reservation
         if (iStat != 3) throw ExceptionUtil.notAReservation(mctx.rctx.getSessionForCredentials().getLocale());
      }

   }

   
   
   ContentElementList contElements = (ContentElementList)(indobj.getProperties().getObjectValue("ContentElements"));
   
   // Positions are 1-based. With three elements, 3 removes index 2, while 0 or 4 fail with
   // contElementOrder.
   if (iContElement <= contElements.size() && iContElement > 0)
   {
      contElements.remove(iContElement-1);
      BdUtil.dealWithAppIdProperty(mctx,indobj);
      // The list is changed in place on the object's properties, so saving the object persists the
      // removal.
      indobj.save(RefreshMode.NO_REFRESH);
   } else
   {
      throw ExceptionUtil.contElementOrder(mctx.rctx.getSessionForCredentials().getLocale());
   }

}

} // end of ZMI_DeleteContentElement
