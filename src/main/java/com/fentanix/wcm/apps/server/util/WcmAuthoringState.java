/*
 * Holds the authoring context of a window, such as the object store, the selected object, the
 * class and the version numbers, plus a keyed table of extra values. An instance is stored either
 * as a module property (getInstance) or through setClassProperty on the authoring data provider
 * (getGlobalInstance), and is created on first lookup. The key comes from the window properties,
 * with KEY as the default. The getInstance overloads that take a controller then call
 * initFromPageParams, which reloads the fields from the request only under the conditions it
 * checks.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmDpModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.util.Hashtable;
import com.fentanix.wcm.api.BaseObject;

public class WcmAuthoringState implements Cloneable
{
   /**
    * Serves as the default storage key and also as the window-property name under which setKey
    * records a custom key.
    */
   public static final String KEY = "_authorPageState";
   /**
    * Holds the extra values; setValue never stores null in it.
    */
   private Hashtable ht = new Hashtable(10);
   public String objectStoreName;
   public String selectedID;
   public String selectedLabel;
   public String verSerID;
   public String objectLabel;
   public String objectID;
   public int publishType;
   public String originalClassID;
   public String classID;
   public String propertySymname;
   public String choiceID;
   public String path;
   public String mode;
   public int objectType;
   public String mimeType;
   public int majorVersion;
   public int minorVersion;
   public int versionStatus;
   public String applyStateID;
   
   /**
    * Private, so instances are created only by getInstance and getGlobalInstance.
    */
   private WcmAuthoringState()
   {
   }
   
   /**
    * Leaves originalClassID untouched. From the table it removes only "CompoundDocumentState", so
    * entries such as "checkinAsMajorVersion" persist.
    */
   public void clearObjectStoreData()
   {
      selectedID = null;
      selectedLabel = null;
      objectStoreName = null;
      classID = null;
      propertySymname = null;
      choiceID = null;
      path = null;
      objectLabel = null;
      objectID = null;
      verSerID = null;
      mode = null;
      publishType = 0;
      objectType = 0;
      mimeType = null;
      majorVersion = 0;
      minorVersion = 0;
      versionStatus = 0;
      applyStateID = null;
      ht.remove("CompoundDocumentState");
   }
   
   public void initFromPageParams(WcmController controller) throws Exception
   {
      // Reloads when the controller reports new page parameters, or for a client window whose op
      // parameter is present and is not StartWizard in any case. Otherwise the state from earlier
      // requests is kept.
      if (((controller != null) && controller.peekNewPageParameters()) ||
         ((IntegrationUtil.isClientWindow(controller)) &&
         (null != controller.getPageParameter("op")) && !controller.getPageParameter("op").equalsIgnoreCase("StartWizard")))
      {
         // Clearing first means any parameter missing from this request leaves its field null or 0
         // instead of a stale value.
         clearObjectStoreData();
         
         selectedLabel = WcmEncodingUtil.decodeLabel(controller.getPageParameter("label"));
         propertySymname = controller.getPageParameter("propertySymname");
         choiceID = controller.getPageParameter("choiceId");
         
         objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
         objectType = WcmParameter.getObjectTypeInt(controller.getPageParameter("objectType"));

         verSerID = controller.getPageParameter("vsId");
         String sClassId = controller.getPageParameter("classId");
         if (sClassId != null)
            classID = sClassId;
         
         // For an object store the id parameter is ignored and selectedID stays null.
         if (objectType != BaseObject.TYPE_OBJECT_STORE)
            selectedID = controller.getPageParameter("id");
         else
            selectedID = null;
            
         mode = controller.getPageParameter("mode");

         applyStateID = controller.getPageParameter("applyStateId");

         mimeType = controller.getPageParameter("mimeType");
         String major = controller.getPageParameter("majorVersion");
         // A missing or empty version parameter keeps the 0 set by clearing, while non-numeric
         // text throws NumberFormatException out of this method.
         if ((major != null) && (major.length() > 0))
            majorVersion = Integer.parseInt(major);
            
         String minor = controller.getPageParameter("minorVersion");
         if ((minor != null) && (minor.length() > 0))
            minorVersion = Integer.parseInt(minor);
            
         String status = controller.getPageParameter("versionStatus");
         if ((status != null) && (status.length() > 0))
            versionStatus = Integer.parseInt(status);
            
         String ciam = controller.getPageParameter("checkinAsMajor");
         if ((ciam != null) && (ciam.length() > 0))
         {
            // Only "true" or "false", in any case, set the flag. Any other text leaves an earlier
            // table value in place.
            if (ciam.equalsIgnoreCase("true"))
               setValue("checkinAsMajorVersion", Boolean.TRUE);
            else if (ciam.equalsIgnoreCase("false"))
               setValue("checkinAsMajorVersion", Boolean.FALSE);
         }
      }
   }
   
   /**
    * Returns the WcmAuthoringState stored on the module (creating it if absent)
    * and refreshes it from the controller's page parameters.
    */
   public static WcmAuthoringState getInstance(WcmDpModuleInterface dp,
      WcmController controller) throws Exception
   {
      WcmAuthoringState authorState = getInstance(dp);
      authorState.initFromPageParams(controller);
      return(authorState);
   }

   public static WcmAuthoringState getInstance(WcmDpModuleInterface dp,
      WcmController controller, String key) throws Exception
   {
      // Uses the caller's key instead of the window's key.
      WcmAuthoringState authorState = getInstance(dp, key);
      authorState.initFromPageParams(controller);
      return(authorState);
   }

   public static WcmAuthoringState getInstance(WcmDpModuleInterface dp) throws Exception
   {
      // The cast requires dp to also be a WcmModule.
      return getInstance(dp, getKey((WcmModule)dp));
   }

   public static WcmAuthoringState getInstance(WcmDpModuleInterface dp, String key) throws Exception
   {
      // Creates the state lazily, so later lookups with the same key on this module return the
      // same object.
      WcmAuthoringState authorState = (WcmAuthoringState)dp.getModuleProperty(key);
      if (authorState == null)
      {
         authorState = new WcmAuthoringState();
         dp.setModuleProperty(key, authorState);
      }
      return(authorState);
   }
   
   public static void setInstance(WcmDpModuleInterface dp, WcmAuthoringState state) throws Exception
   {
      dp.setModuleProperty(getKey((WcmModule)dp), state);
   }
   
   public static WcmAuthoringState getGlobalInstance(WcmDpModuleInterface dp) throws Exception
   {
      return getGlobalInstance(dp, getKey((WcmModule)dp));
   }
   
   public static WcmAuthoringState getGlobalInstance(WcmDpModuleInterface dp, String key) throws Exception
   {
      // dp must be a WcmAuthoringDataProvider; the state is stored with setClassProperty rather
      // than setModuleProperty.
      WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)dp;
      WcmAuthoringState authorState = (WcmAuthoringState)adp.getClassProperty(key);
      if (authorState == null)
      {
         authorState = new WcmAuthoringState();
         adp.setClassProperty(key, authorState);
      }
      return(authorState);
   }
   
   public static void setGlobalInstance(WcmDpModuleInterface dp, WcmAuthoringState state) throws Exception
   {
      WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)dp;
      adp.setClassProperty(getKey((WcmModule)dp), state);
   }
   
   public static void setGlobalInstance(WcmDpModuleInterface dp, WcmAuthoringState state, String key) throws Exception
   {
      WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)dp;
      adp.setClassProperty(key, state);
   }
   
   public Object clone() throws CloneNotSupportedException
   {
      // The fields are copied shallowly. Cloning the table means setValue on the copy does not
      // change the original, although the stored values themselves are shared.
      WcmAuthoringState copy = (WcmAuthoringState)super.clone();
      copy.ht = (Hashtable)ht.clone();
      return(copy);
   }
   
   public static void setKey(String key, WcmModule module) throws Exception
   {
      module.getController().setWindowProperty(KEY, key);
   }
   
   public static String getKey(WcmModule module) throws Exception
   {
      // Falls back to KEY when the window has no key set.
      String key = (String)module.getController().getWindowProperty(KEY);
      return((key != null) ? key : KEY);
   }
   
   public void setValue(String key, Object obj)
   {
      // Hashtable rejects null values, so null means removal, and getValue then returns null just
      // as for a key that was never set.
      if (obj == null)
         ht.remove(key);
      else
         ht.put(key, obj);
   }
   
   public Object getValue(String key)
   {
      return(ht.get(key));
   }
}
