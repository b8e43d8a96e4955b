package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ReferentialContainmentRelationshipSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * Sets a new containment name on the relationship that links the target object to the given
 * folder.
 */
public class ZMI_SetContainmentName extends MethodImplementation
{
   public ZMI_SetContainmentName(Logger logger)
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

   private static final PropertyFilter IPO_PF = new PropertyFilter();
   static
   {
      //Note, adding a dotted property name "Containers ContainmentName", through a propFilter
      //doesn't work. I need to add Containers, and then fetch ContainmentName if the original fetch
      //didn't bring it back.
      IPO_PF.addIncludeProperty(1, null, null, "Containers ContainmentName", null);
      // The depths step 1, 2, 3 so the filter reaches Containers, then each relationship's Tail,
      // then that folder's Id. The Id is compared below.
      IPO_PF.addIncludeProperty(2, null, null, "Tail", null);
      IPO_PF.addIncludeProperty(3, null, null, "Id", null);
   }

   protected void execute(MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if(objRef == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      //Just an independently persistent object
      //(Document, Folder, DynamicReferentialContainmentRelationship, ReferentialContainmentRelationship)
      EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      // The target must be independently persistable and, further down, Containable. Any other
      // type fails the cast.
      IndependentlyPersistableObject oIPO = (IndependentlyPersistableObject)eo;

      ObjectStore os = (ObjectStore)
                      BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE);
      if(os == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      Object objArg = mctx.rctx.getNamedParameter("containmentName");
      // A missing or non-String containmentName leaves this empty, and the empty string is what
      // gets set.
      String sNewContName = "" ;
      if(objArg instanceof String)
      {
         sNewContName = (String)objArg;
      }

      //It is expected sometimes. Accepted. If it is given and set, and it is larger
      //than zero then it will be searched in the RCR set, and when it matches with the 
      //RCR ContainmentName then we will update it, else we will leave it be.
      objArg = mctx.rctx.getNamedParameter("targetContainmentName");
      String sTargetContName = "" ;
      if(objArg instanceof String)
      {
         sTargetContName = (String)objArg;
      }

      objArg = mctx.rctx.getNamedParameter("folder");
      Folder oTargetFolder = null;
      if(objArg instanceof com.fentanix.wcm.api.Folder)
      {
         BaseObjectImpl boiF = (BaseObjectImpl) objArg;
         oTargetFolder = 
            (Folder)BdConverter.buzz2daphne(mctx, boiF, BdConverter.PROPS_NONE);
      }

      // The folder is required. A missing value or one that is not a Folder is rejected.
      if( oTargetFolder == null )
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      oIPO.fetchProperties(IPO_PF);

      Containable oCont = (Containable)oIPO;
      oTargetFolder.fetchProperties(new String[] {"Id"});
      Id FolderId = oTargetFolder.get_Id();

      ReferentialContainmentRelationshipSet oSet= oCont.get_Containers() ;
      Iterator it = oSet.iterator();
      while( it.hasNext() )
      {
         ReferentialContainmentRelationship oRCR = (ReferentialContainmentRelationship)it.next();
         String sRCRContName = "";
         Folder oRCRFolder = (Folder)oRCR.get_Tail();
         Id RCRFolderId = oRCRFolder.get_Id();
         // Only relationships whose tail is the given folder are candidates.
         if(!FolderId.equals(RCRFolderId))
         {
            continue;
         }
         //ContainmentName may not have come back with the containers; fetch it if missing.
         try
         {
             sRCRContName = oRCR.get_ContainmentName();
         }
         catch(Exception e)
         {
            oRCR.fetchProperties(new String[] {"ContainmentName"});
            sRCRContName = oRCR.get_ContainmentName();
         }

         // An empty target name matches the first relationship to the folder. Otherwise the names
         // must match exactly. At most one relationship is changed and saved.
         if((sTargetContName.length() == 0) || sTargetContName.equals(sRCRContName))
         {
            oRCR.set_ContainmentName(sNewContName);

            BdUtil.dealWithAppIdProperty(mctx, oRCR);

            oRCR.save(RefreshMode.NO_REFRESH);
            break;
         }
      }

      // Always true, even when no relationship matched and nothing was saved.
      mctx.setResponse(new Boolean(true));
   }
}
