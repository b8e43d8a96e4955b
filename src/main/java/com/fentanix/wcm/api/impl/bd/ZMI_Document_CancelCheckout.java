/*
 * Cancels the checkout of the document given as the "objRef" parameter. A version-series target
 * and a document target both resolve to the current version of the series. After
 * dealWithAppIdProperty, cancelCheckout runs on that version, the Document it returns is saved
 * without refresh, and no response is set.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Document_CancelCheckout extends MethodImplementation
{
/**
 * Constructor
 * @param logger
 */
public ZMI_Document_CancelCheckout(Logger logger)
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
   // objRef must be a BaseObject, and it is then cast to BaseObjectImpl for conversion.
   if (objArg instanceof BaseObject == false) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

   objRef = (BaseObjectImpl)objArg;

   // Ok ready
   // convert to Daphne
   Document doc;
   EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

   // Is it the version series or the Doc?
   if (eo instanceof VersionSeries)
   {
      VersionSeries vs = (VersionSeries)eo;
      // CurrentVersion must be fetched before get_CurrentVersion can return it.
      vs.refresh(new String[]{"CurrentVersion"});
      doc = (Document)vs.get_CurrentVersion();

   } else
   {
      Document theDoc = (Document)eo;
      // For a document target the work goes to the series' current version, not to the document
      // passed in; an older version given here still cancels on the current one.
      theDoc.refresh(new String[]{"CurrentVersion"});
      doc = (Document)theDoc.get_CurrentVersion();
   }

   // now off to the actual work
   BdUtil.dealWithAppIdProperty(mctx,doc);
   Document reservation = (Document)doc.cancelCheckout();
   // The object returned by cancelCheckout is saved, not doc.
   reservation.save(RefreshMode.NO_REFRESH);

}

} // end of ZMI_Document_CancelCheckout
