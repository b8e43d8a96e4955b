/*
 * Checks in a document given as the "objRef" parameter. Two optional Boolean parameters,
 * "AutoClassify" and "minorVersion", both default to false. A version-series target resolves to
 * its reservation, while any other target is used as the document directly. After
 * dealWithAppIdProperty, both flags go through the library's getInstanceFromBoolean converters
 * into checkin, followed by a save without refresh and no response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Document_Checkin extends MethodImplementation
{

/**
 * Constructor
 * @param logger
 */
public ZMI_Document_Checkin(Logger logger)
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
   BaseObjectImpl objRef = null;

   // Check if Buzz has passed an object to act on
   Object objArg = mctx.rctx.getNamedParameter("objRef");
   // objRef must be a BaseObject; anything else fails with invalidParameter in the session's
   // locale.
   if (objArg instanceof BaseObject == false) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
   
   objRef = (BaseObjectImpl)objArg;

   boolean bAutoClassify = false;
   objArg = mctx.rctx.getNamedParameter("AutoClassify");
   // A missing or non-Boolean value leaves auto-classification off.
   if (objArg instanceof Boolean)
   {
      Boolean bObjArg = (Boolean)objArg;
      bAutoClassify = bObjArg.booleanValue();
   }
   
   boolean bMinorVer = false;
   objArg = mctx.rctx.getNamedParameter("minorVersion");
   // A missing or non-Boolean value leaves minorVersion false, which is the value passed to
   // CheckinType.getInstanceFromBoolean.
   if (objArg instanceof Boolean)
   {
      Boolean bObjArg = (Boolean)objArg;
      bMinorVer = bObjArg.booleanValue();
   }
   
   
   // Ok ready
   // convert to Daphne
   Document doc;
   EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
   
   // Is it the version series or the Doc?
   if (eo instanceof VersionSeries)
   {
      VersionSeries vs = (VersionSeries)eo;
      // The Reservation property is loaded first so get_Reservation can return it; checkin acts on
      // the reservation, not on the current version.
      vs.refresh(new String[]{"Reservation"});
      doc = (Document)vs.get_Reservation();
      
   } else
   {
      // A document target is checked in as given, with no lookup of its reservation.
      doc = (Document)eo;
   }

   BdUtil.dealWithAppIdProperty(mctx,doc);
   doc.checkin(AutoClassify.getInstanceFromBoolean(bAutoClassify), CheckinType.getInstanceFromBoolean(bMinorVer));
   doc.save(RefreshMode.NO_REFRESH);

}

} // end of ZMI_Document_Checkin
