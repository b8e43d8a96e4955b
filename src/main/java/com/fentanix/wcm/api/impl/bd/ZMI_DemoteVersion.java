package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Demotes the document version passed as "objRef". A version series stands for its current
 * version.
 */
public class ZMI_DemoteVersion extends MethodImplementation
{

/**
 * Constructor
 * @param logger
 */
public ZMI_DemoteVersion(Logger logger)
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
private static final PropertyFilter VS_PF = new PropertyFilter();
/**
 * Fetches CurrentVersion one level deep so that get_CurrentVersion has a value after the refresh.
 */
static
   {
   VS_PF.addIncludeProperty(1, null, null, "CurrentVersion", null);
   }


/**
 * @param mctx
 */
protected void execute(MiContext mctx)
{
   BaseObjectImpl objRef = null;

   // Check if Buzz has passed an object to act on
   Object objArg = mctx.rctx.getNamedParameter("objRef");
   // objRef is required. Null or any non-BaseObject fails here.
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
      vs.refresh(VS_PF);
      doc = (Document)vs.get_CurrentVersion();

   } else
   {
      // A target that is not a version series has to be a Document, or this cast fails.
      doc = (Document)eo;
   }

   // now off to the actual work
   BdUtil.dealWithAppIdProperty(mctx,doc);
   doc.demoteVersion();
   // demoteVersion stays pending until this save.
   doc.save(RefreshMode.NO_REFRESH);

}

} // end of ZMI_DemoteVersion
