/*
 * Files the target object into the folder given by the folder parameter by saving a
 * ReferentialContainmentRelationship whose Head is the target and whose Tail is the folder. For a
 * Document the relationship is the dynamic kind. The response is the containment name read back
 * after the save. ResolveUniqueness defaults to true and asSecurityParent to false when those
 * parameters are absent or are not Booleans. findContainmentName takes the name from the
 * containmentName parameter or derives it from the target, and findFirstOf checks it against nine
 * characters that may not appear in a name.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * This MethodImplementation subclass files the target object into a folder
 * by creating a containment relationship and responds with the resulting
 * containment name.
 */
public class ZMI_CopyToFolder extends MethodImplementation
{


   public ZMI_CopyToFolder (Logger logger)
   {
      super(logger);
   }


   protected String conversionAuthor ()
   {
      return "";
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
    * Fetches Id and Name at depth 1. It is used only when the name has to come from the server,
    * and Id is the fallback when Name cannot be read.
    */
   private static final PropertyFilter NAME_ID_PF;
   static
   {
      NAME_ID_PF = new PropertyFilter();
      NAME_ID_PF.addIncludeProperty(1, null, null, "Id Name", null);
   };


   /**
    * Passed to save with REFRESH so that the ContainmentName in the response is the value read
    * back from the server, not just the one set locally.
    */
   private static final PropertyFilter RCR_PF;
   static
   {
      RCR_PF = new PropertyFilter();
      RCR_PF.addIncludeProperty(1, null, null, "ContainmentName", null);
   };


   protected void execute (MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      Containable dapContainable;
      dapContainable = (Containable) BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);  // !!! This converts the Document or Folder w/o props

      Object objArg;
      objArg = mctx.rctx.getNamedParameter("ResolveUniqueness");
      // True by default, so a missing or non-Boolean ResolveUniqueness asks for unique naming.
      boolean resolveUniqueness = true;
      if (objArg instanceof Boolean)
         resolveUniqueness = ((Boolean) objArg).booleanValue();
      objArg = mctx.rctx.getNamedParameter("asSecurityParent");
      boolean asSecurityParent = false;
      if (objArg instanceof Boolean)
         asSecurityParent = ((Boolean) objArg).booleanValue();

      // !!! This gets the OS without its props
      ObjectStore os = (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objRef.getObjectStore(), BdConverter.PROPS_NONE);
      if (os == null)
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

      // !!! This gets the target Folder object without its props
      com.fentanix.api.core.Folder oTargetFolder = null;
      objArg = mctx.rctx.getNamedParameter("folder");
      // Any value other than a Folder, including null, is rejected as an invalid parameter.
      if (objArg instanceof Folder)
      {
         oTargetFolder = (com.fentanix.api.core.Folder) BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objArg, BdConverter.PROPS_NONE);
      }
      else
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

      // A null or empty result leaves ContainmentName unset on the relationship below.
      String containmentName = findContainmentName(mctx, objRef, dapContainable);

      AutoUniqueName cUnique = AutoUniqueName.getInstanceFromBoolean(resolveUniqueness);
      DefineSecurityParentage defineSP =
         DefineSecurityParentage.getInstanceFromBoolean(asSecurityParent);
      ReferentialContainmentRelationship o;
      // Only a Document gets the dynamic relationship type; every other Containable gets the plain
      // one.
      if (dapContainable instanceof Document)
         o = Factory.DynamicReferentialContainmentRelationship.createInstance(os, null, cUnique, defineSP);
      else
         o = Factory.ReferentialContainmentRelationship.createInstance(os, null, cUnique, defineSP);
      o.set_Head((IndependentlyPersistableObject) dapContainable);
      o.set_Tail(oTargetFolder);
      if (containmentName != null && containmentName.length() > 0)
         o.set_ContainmentName(containmentName);
      BdUtil.dealWithAppIdProperty(mctx, o);
      o.save(RefreshMode.REFRESH, RCR_PF);
      mctx.setResponse(o.get_ContainmentName());
   }


   /**
    * Treats an explicit name and a derived name differently. An explicit containmentName that is
    * empty or holds an illegal character throws, so "a/b" is rejected. A derived name is first
    * looked for in the cached Name, then fetched as Name or Id, and then has its illegal
    * characters removed, so "a/b" becomes "ab".
    */
   private static final String findContainmentName (MiContext mctx, BaseObjectImpl objRef, Containable dapContainable)
   {
      String containmentName;
      containmentName = (String) mctx.rctx.getNamedParameter("containmentName");
      if (containmentName != null)
      {
         if ((containmentName.length() == 0) || (findFirstOf(containmentName, "\\/:*?\"<>|") != -1))
            throw ExceptionUtil.invalidContainmentName(mctx.rctx.getSessionForCredentials().getLocale());
      }
      else
      {
         // 1. Try Buzz property cache
         try
         {
            // A PropertyNotFoundException from this lookup is swallowed, so a missing cached Name
            // falls through to the fetch below.
            Properties props = objRef.getPropsCachedAsCollection(new String[] { "Name" }, false);
            if (props.isEmpty() == false)
            {
               Property nameProperty = (Property) props.get(0);
               containmentName = nameProperty.getStringValue();
            }
         }
         catch (PropertyNotFoundException pnfe)
         {
         }

         // 2. fetch Name from P8
         if ((containmentName == null) || (containmentName.length() == 0))
         {
            ((IndependentlyPersistableObject) dapContainable).refresh(NAME_ID_PF);
            // If get_Name throws after the refresh, the Id's string form becomes the name.
            try
            { containmentName = dapContainable.get_Name(); }
            catch (Exception e)
            { containmentName = dapContainable.get_Id().toString(); }
         }
         // Delete illegal characters from the default ContainmentName.
         if ((containmentName != null) && (containmentName.length() > 0))
         {
            int match;
            // findFirstOf reports only one match per call, so the search repeats after every
            // deletion. For example "a/b:c" loses '/' at index 1 to become "ab:c", then ':' at
            // index 2 to become "abc", and the next search returns -1.
            for (match = findFirstOf(containmentName, "\\/:*?\"<>|"); match != -1; match = findFirstOf(containmentName, "\\/:*?\"<>|"))
            {
               StringBuffer sb = new StringBuffer(containmentName);
               sb.deleteCharAt(match);
               containmentName = sb.toString();
            }
         }
      }
      return containmentName;
   }


   /**
    * Tries each search character in order and returns the index where the first one found occurs,
    * which is not always the leftmost illegal character. In "a:b/c", '/' comes before ':' in the
    * search list, so index 3 is returned. It returns -1 when no search character occurs.
    */
   private static final int findFirstOf (String target, String searchChars)
   {
      int len = searchChars.length();
      for (int i = 0; i < len; i++)
      {
         char illegalChar = searchChars.charAt(i);
         int index;
         index = target.indexOf(illegalChar);
         if (index >= 0)
            return index;
      }
      return -1;
   }


}
