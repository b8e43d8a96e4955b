/*
 * Checks out the call's target document and, unless results are discarded, returns the new
 * reservation. The optional integer "checkoutFlags" selects the reservation type. A version-series
 * target resolves to its current version, and checkout gets a freshly generated id. The save
 * either skips refresh or refreshes with a filter that brings back the reservation and its Id for
 * conversion into the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.util.IdGen;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Document_Checkout extends MethodImplementation
{

/**
 * Constructor
 * @param logger
 */
public ZMI_Document_Checkout(Logger logger)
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


private static final PropertyFilter DOC_PF = new PropertyFilter();
/**
 * Reservation is fetched at recursion depth 1 and Id at depth 2, so the reservation read after the
 * refreshing save carries its Id.
 */
static
   {
   DOC_PF.addIncludeProperty(1, null, null, "Reservation", null);
   DOC_PF.addIncludeProperty(2, null, null, "Id", null);
   }


protected void execute(MiContext mctx)
{
   BaseObjectImpl objRef = mctx.getTargetObject();
   if (objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

   // int Flags
   boolean bFlagSupplied = true;
   Object objArg = mctx.rctx.getNamedParameter("checkoutFlags");
   // A missing or non-Integer value leaves iFlags at 0.
   if (objArg instanceof Integer == false) bFlagSupplied = false;

   int iFlags = 0;
   if (bFlagSupplied)
   {
      Integer iobjFlags = (Integer)objArg;
      iFlags = iobjFlags.intValue();
   }
   
   // Read once up front; it decides which save variant runs below.
   boolean bDiscardResults = mctx.discardResults();

   // convert to Daphne
   EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
   Document doc;
   
   // Is it the version series or the Doc?
   if (eo instanceof VersionSeries)
   {
      VersionSeries vs = (VersionSeries)eo;
      vs.refresh(new String[]{"CurrentVersion"});
      doc = (Document)vs.get_CurrentVersion();
      
   } else
   {
      doc = (Document)eo;
   }
   
   
   ReservationType rType = ReservationType.OBJECT_STORE_DEFAULT;
   // Only a positive flag value picks a type; 0 or a negative value keeps OBJECT_STORE_DEFAULT.
   if (iFlags > 0)  rType = ReservationType.getInstanceFromInt(iFlags);
   BdUtil.dealWithAppIdProperty(mctx,doc);
   // IdGen.createId supplies a new id for the checkout; the last two arguments are passed as null.
   doc.checkout(rType, IdGen.createId(), null, null);
   
   if (bDiscardResults)
   {
      doc.save(RefreshMode.NO_REFRESH);
   } else
   {
      // This save must refresh with DOC_PF, because get_Reservation reads the reservation from
      // that refreshed data.
      doc.save(RefreshMode.REFRESH, DOC_PF);
      IndependentObject res = doc.get_Reservation();
      com.fentanix.wcm.api.Document buzzRes = (com.fentanix.wcm.api.Document)BdConverter.daphne2buzz(mctx, res, BdConverter.PROPS_CONVENIENT, null);
      mctx.setResponse(buzzRes);
   }
}

} // end of ZMI_Document_Checkout
