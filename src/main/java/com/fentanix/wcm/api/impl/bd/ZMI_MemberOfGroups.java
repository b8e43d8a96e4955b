/*
 * Answers with the groups that the target security group is a member of, as a collection of API
 * Group objects. execute converts the target to an engine object and rejects anything that is not
 * an engine Group. It refreshes the group with the shared static filter, then converts each entry
 * of its member-of set back to an API object and adds it to the result collection.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Group;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * Returns the groups that the target group is a member of.
 */
public class ZMI_MemberOfGroups extends MethodImplementation {
   public ZMI_MemberOfGroups(Logger logger)
   {
      super(logger);
   }
   
   @Override
   protected String conversionAuthor()
   {
      return "jl";
   }
   
   @Override
   protected int tripsPerCall()
   {
      return 1;
   }

   @Override
   protected String tripsPerCallComment()
   {
      return "";
   }

   @Override
   protected int tripsPerResultItem()
   {
      return 0;
   }

   @Override
   protected String tripsPerResultItemComment()
   {
      return null;
   }

   @Override
   protected boolean prefersRemoteVenue()
   {
      return false;
   }

   @Override
   protected boolean stronglyPrefersRemoteVenue()
   {
      return false;
   }

   /**
    * Shared by every call: it is built once in the static block and only read afterwards, and it
    * requests MemberOfGroups together with Name and Id for a single refresh.
    */
   private static final PropertyFilter GRP_PF;
   static
   {
      GRP_PF = new PropertyFilter();
      GRP_PF.addIncludeProperty(0, null, null, "MemberOfGroups", null);
      GRP_PF.addIncludeProperty(1, null, null, "Name Id", null);
   }
   
   @Override
   protected void execute(MiContext mctx)
   {
      com.fentanix.wcm.api.Groups buzzGroups = null;
      com.fentanix.api.collection.GroupSet dapGroups = null;
      com.fentanix.api.security.Group dapGroup = null;
      com.fentanix.wcm.api.Group buzzGrp = null;
      com.fentanix.wcm.api.impl.BaseObjectImpl boi = null;
      
      BaseObjectImpl objRef = mctx.getTargetObject();
      if( objRef == null )
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }
      EngineObject eobj = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      // Only an engine Group is accepted; any other converted type, including null, fails with
      // getServerObjectFailed naming the group type.
      if( eobj instanceof com.fentanix.api.security.Group )
      {
         dapGroup = (com.fentanix.api.security.Group)eobj;
         dapGroup.refresh(GRP_PF);
         dapGroups = dapGroup.get_MemberOfGroups();
         // The result collection is created before the loop, so a group that belongs to no groups
         // yields an empty collection rather than null.
         buzzGroups = (Groups)com.fentanix.wcm.api.ObjectFactory.getCollection(com.fentanix.wcm.api.Groups.class);
         Iterator it = dapGroups.iterator();
         while( it.hasNext() )
         {
            com.fentanix.api.security.Group grp = (com.fentanix.api.security.Group)it.next();
            boi = BdConverter.daphne2buzz(mctx, grp, BdConverter.PROPS_CONVENIENT, null);
            // Converted entries that are not API Group instances are skipped without error, so the
            // result can hold fewer items than the engine set.
            if( boi instanceof com.fentanix.wcm.api.Group )
            {
               buzzGrp = (com.fentanix.wcm.api.Group)boi;
               buzzGroups.add(buzzGrp);
            }
         }
      }
      else
      {
         throw ExceptionUtil.getServerObjectFailed(
               mctx.rctx.getSessionForCredentials().getLocale(), BaseObject.TYPE_GROUP);
      }
      mctx.setResponse(buzzGroups);
   }
}
