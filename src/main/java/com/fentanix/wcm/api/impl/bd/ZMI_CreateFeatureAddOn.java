/*
 * Creates a domain AddOn with a fresh Id from request parameters, all of them optional. Import XML
 * and pre- and post-import scripts become streams only when they are non-empty. Each predecessor
 * string becomes an Id, either parsed directly or by fetching the add-on with that name, which
 * costs one extra trip for each name. The add-on is saved with a refresh and converted back with
 * its convenient properties. The response is null when the result is not a FeatureAddOn.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.AddOnType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.FeatureAddOn;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.Util;

/**
 * This MethodImplementation subclass creates feature add-ons.
 */
public class ZMI_CreateFeatureAddOn extends MethodImplementation
{

   public ZMI_CreateFeatureAddOn (Logger logger)
   {
      super(logger);
   }

   protected String conversionAuthor ()
   {
      return "jl";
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


   /**
    * Depth 0 and Id only, because the fetched predecessor is read solely for get_Id.
    */
   private static final PropertyFilter ADDON_PF;
   static
   {
      ADDON_PF = new PropertyFilter();
      ADDON_PF.addIncludeProperty(0, null, null, "Id", null);
   }


   protected void execute (MiContext mctx)
   {
      // Each parameter is taken only when it has the expected type; any other value leaves it
      // null.
      Object objArg;
      objArg = mctx.rctx.getNamedParameter("Name");
      String strName = null;
      if (objArg instanceof String)
      {
         strName = (String) objArg;
      }
      objArg = mctx.rctx.getNamedParameter("importXML");
      String importDataBlob = null;
      if (objArg instanceof String)
      {
         importDataBlob = (String) objArg;
      }
      objArg = mctx.rctx.getNamedParameter("preImport");
      String strPreImportScript = null;
      if (objArg instanceof String)
      {
         strPreImportScript = (String) objArg;
      }
      objArg = mctx.rctx.getNamedParameter("postImport");
      String strPostImportScript = null;
      if (objArg instanceof String)
      {
         strPostImportScript = (String) objArg;
      }
      objArg = mctx.rctx.getNamedParameter("scriptType");
      String strScriptType = null;
      if (objArg instanceof String)
      {
         strScriptType = (String) objArg;
      }
      objArg = mctx.rctx.getNamedParameter("predecessors");
      String[] strPredecessors = null;
      if (objArg instanceof String[])
      {
         strPredecessors = (String[]) objArg;
      }
      objArg = mctx.rctx.getNamedParameter("featureAddOnType");
      AddOnType addOnType = null;
      // With no Integer featureAddOnType, a null type is passed to set_AddOnType below.
      if (objArg instanceof Integer)
      {
         int iType = ((Integer) objArg).intValue();
         addOnType = AddOnType.getInstanceFromInt(iType);
      }

      Domain dapDomain = mctx.getDomain();
      AddOn newAddOn = Factory.AddOn.createInstance(dapDomain, Id.createId());
      newAddOn.set_DisplayName(strName);
      // Empty strings count as absent for the streams, but the display name and script type are
      // set even when null.
      if ((importDataBlob != null) && (importDataBlob.length() > 0))
         newAddOn.setImportDataStream(Util.stringToStream(importDataBlob));
      if ((strPreImportScript != null) && (strPreImportScript.length() > 0))
         newAddOn.setPreImportScriptStream(Util.stringToStream(strPreImportScript));
      if ((strPostImportScript != null) && (strPostImportScript.length() > 0))
         newAddOn.setPostImportScriptStream(Util.stringToStream(strPostImportScript));
      newAddOn.set_ScriptType(strScriptType);

      newAddOn.set_AddOnType(addOnType);
      IdList predecessors;
      // An absent predecessors parameter leaves prerequisites unset, while an empty array sets an
      // empty list.
      if (strPredecessors != null)
      {
         predecessors = Factory.IdList.createList();
         for (int i = 0; i < strPredecessors.length; i++)
         {
            String strPre = strPredecessors[i];
            Id pre = null;
            // Each predecessor is given either by Id or by name
            if (Id.isId(strPre) == true)
               pre = new Id(strPre);
            else
            {
               // Reached for any string that Id.isId rejects; the string is looked up as an add-on
               // name, for example a predecessor given as a display name rather than an Id.
               AddOn addon = Factory.AddOn.fetchInstance(dapDomain, strPre, ADDON_PF);
               pre = addon.get_Id();
            }
            predecessors.add(pre);
         }
         newAddOn.set_Prerequisites(predecessors);
      }
      // REFRESH reads the saved state back before the conversion below.
      newAddOn.save(RefreshMode.REFRESH);

      FeatureAddOn buzzAddOn = null;
      BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, newAddOn, BdConverter.PROPS_CONVENIENT, null);
      // Any other converted type leaves buzzAddOn null, and null becomes the response.
      if (boi instanceof FeatureAddOn)
         buzzAddOn = (FeatureAddOn) boi;
      mctx.setResponse(buzzAddOn);
   }

}
