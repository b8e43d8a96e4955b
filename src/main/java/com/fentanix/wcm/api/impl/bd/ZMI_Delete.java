/*
 * Deletes the call's target object and responds with true. A Document with "allVersions" set to
 * true is deleted through its version series; any other Document deletes only itself. Targets that
 * are not documents go through the generic delete of an independently persistable object. Every
 * branch calls BdUtil.dealWithAppIdProperty first and then saves without refresh.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Delete extends MethodImplementation
{
/**
 * Constructor
 * @param logger
 */
public ZMI_Delete(Logger logger)
{
   super(logger);
}


protected String conversionAuthor()
{
   return "";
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
private static final PropertyFilter DOC_PF = new PropertyFilter();
/**
 * Fetches the VersionSeries reference, which is needed only on the all-versions path.
 */
static
   {
   DOC_PF.addIncludeProperty(1, null, null, "VersionSeries", null);
   }


protected void execute(MiContext mctx)
{
   BaseObjectImpl objRef = mctx.getTargetObject();
   if (objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
   
   
   // Ok ready
   // convert to Daphne
   EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
   Object objArg;
   
   /* 1. delete
      2. save */
   boolean bAllVers = false; // must be initialized here as code further on assumes so...
   // A missing or non-Boolean value leaves bAllVers false, so only the single object is deleted.
   objArg = mctx.rctx.getNamedParameter("allVersions");
   if (objArg instanceof Boolean)
   {
      Boolean bObjArg = (Boolean)objArg;
      bAllVers = bObjArg.booleanValue();
   }

   // Every target must be independently persistable; any other target makes this cast throw
   // ClassCastException before any branch runs.
   IndependentlyPersistableObject oIPO = (IndependentlyPersistableObject)eo;

   if (eo instanceof Document)
   {
      Document obj = null;

      obj = (Document)eo;
      BdUtil.dealWithAppIdProperty(mctx,obj);
      
      if (bAllVers)
      {
         // The refresh loads the version series reference before get_VersionSeries reads it.
         obj.refresh(DOC_PF);
         VersionSeries oVerSeries = obj.get_VersionSeries();
         oVerSeries.delete();
         oVerSeries.save(RefreshMode.NO_REFRESH);
      } else
      {
         obj.delete();
         obj.save(RefreshMode.NO_REFRESH);
      }

   } else
   {
      // Generic DAPHNE Version of delete
      BdUtil.dealWithAppIdProperty(mctx,oIPO);
      oIPO.delete();
      oIPO.save(RefreshMode.NO_REFRESH);
   }
   
   // Reached only if no delete or save threw, so the response is always true.
   mctx.setResponse(new Boolean(true));
}

} // end of ZMI_Delete
