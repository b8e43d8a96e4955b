package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PageIterator;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.LinksUtil;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.WorkplaceException;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentConstants;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.prefs.AppIntPrefs;
import com.fentanix.wcm.apps.server.util.prefs.ClassFilterConfig;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmPropertiesInfoPage extends WcmXSLModule implements WcmViewPanelInterface, WcmPanelValidationInterface
{

   private static final String CLASS_KEY = "_CLASS_KEY_";

   /**
    * Security right mask checked before changing an object's state
    */
   private static final long MASK_CHANGE_STATE = 0x0000000000000002L;

   /**
    * Fault code returned for an improper parameter
    */
   private static final int IMPROPER_PARAM = 0x80070057;

   /**
    * Application logger
    */
   private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmPropertiesInfoPage.class);

   private static final WcmString wsDemote = new WcmString("server.WcmPropertiesInfoPage.demote", " (demote)");
   private static final WcmString wsException = new WcmString("server.WcmPropertiesInfoPage.exception",
         "exception (no change)");
   private static final WcmString wsNoChange = new WcmString("server.WcmPropertiesInfoPage.noChange", " (no change)");
   private static final WcmString wsPromote = new WcmString("server.WcmPropertiesInfoPage.promote", " (promote)");
   private static final WcmString wsReset = new WcmString("server.WcmPropertiesInfoPage.reset", "reset");
   private static final WcmString wsSetException = new WcmString("server.WcmPropertiesInfoPage.setException",
         "set exception");
   /**
    * Lifecycle choice saved by panelSave and applied by setLifeCycle.
    */
   private String savedLifeCycleStatus;

   private static final WcmString selectObject = new WcmString("server.WcmPropertiesInfoPage.selectObject",
         "Select Object");

   private static final WcmString wsUndefined = new WcmString("server.WcmPropertiesInfoPage.Undefined",
         "undefined name");
   
   private static final WcmString wsIvalidPropertyName = new WcmString("server.WcmPropertiesInfoPage.InvalidPropertyName",
         "Invalid property name: ");

   private static final WcmString wsCheckinShowChildren = new WcmString(
         "server.WcmPropertiesInfoPage.CheckinShowChildren", "Check In Document - Show {0}");

   private static final WcmString wsAddShowChildren = new WcmString("server.WcmPropertiesInfoPage.AddShowChildren",
         "Add Document - Show {0}");

   // Root class id set through setRootClass; compound document options are
   // hidden when it is the compound document class.
   protected String rootClassId = null;

   /**
    * WCM Properties Info Page Name
    */
   private static final String sName = "WcmPropertiesInfoPage";

   /**
    * Form Name
    */
   private String sFormName = "WcmPropertiesInfoPage";

   /**
    * Class id used to recognize location classes when selecting an object
    */
   private static final String LOCATION = "{62332083-66CC-46B7-AC67-C97289EC1DF3}";

   /**
    * PageMode based on actions
    */
   protected int nType = 0;

   /**
    * Reference to WcmAuthoringDataProvider
    */
   protected WcmAuthoringDataProvider adp = null;

   /**
    * Reference to WcmAuthoringState
    */
   protected WcmAuthoringState aState = null;

   /**
    * Reference to WcmPropertiesUtil
    */
   private WcmPropertiesUtil propertiesUtil;

   private WcmWorkplaceConfig config;

   /**
    * When set, only this property is rendered and reset leaves the cache untouched.
    */
   private String singleProperty = null;

   protected String propCacheKey;

   private Boolean bShowProps; // this is a class setting

   private LinksUtil linksUtil;

   /**
    * render writes output only after onStartPage has reached its render path.
    */
   private boolean bRender = false;

   /**
    * False renders the "No Properties Available" row instead of the XSL output.
    */
   private boolean bRenderProps = false;

   /**
    * Expanded link data for the current request; onStartPage reloads it from the module properties
    * when it is null.
    */
   private Document xmlPropdescs = null;

   private Document xmlProperties = null;

   protected boolean isInfoPage = false;

   private boolean isReadOnly = false;

   protected List exceptions = null;

   protected WcmController controller;

   protected PrefsLabel classLabel;

   private boolean expandSystemProperties = true;

   private CompoundDocumentDataProvider cddp;

   private CompoundDocumentState cdState;

   protected boolean showCompoundDocument;

   // Property: to flag the corresponding links should be refreshed.
   private boolean refreshLinkProperties = false;

   /**
    * WCM Toolkit Default Constructor.
    * 
    * @throws Exception
    */
   protected WcmPropertiesInfoPage() throws Exception
   {
      // The default mode is 1; the public constructor replaces it.
      setName(sName);
      propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
      nType = 1;
   }

   /**
    * WCM Toolkit Constructor
    * 
    * @param int
    *           This is the PageMode
    * @throws Exception
    */
   public WcmPropertiesInfoPage(int type) throws Exception
   {
      this();
      nType = type;
      // Modes 5, 6, 7, 15 and 26 show an existing object.
      if (nType == 5
            || nType == 6
            || nType == 7
            || nType == 15
            || nType == 26)
      {
         isInfoPage = true;
      }
   }

   /**
    * WCM Toolkit
    * 
    * @throws Exception
    * 
    *            If error occurs will use this exception handler
    */
   public void initialize() throws Exception
   {
      adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      aState = WcmAuthoringState.getInstance(adp);
      if (nType == 1 || nType == 2)
      {
         cddp = (CompoundDocumentDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
         if (cddp != null)
         {
            if (nType == 1)
            {
               // Add mode uses the default state, while checkin ties the compound document state
               // to the selected document's id.
               cdState = CompoundDocumentState.getInstance(cddp);
            }
            else
            {
               cdState = CompoundDocumentState.getInstance(cddp, aState.selectedID);
            }

            // ensure objectStoreName is initialized
            if (cdState.objectStoreName == null)
            {
               cdState.objectStoreName = aState.objectStoreName;

               if (nType == 2)
               {
                  cdState.objectID = aState.selectedID;
                  cdState.objectLabel = aState.selectedLabel;
                  cdState.verSerID = aState.verSerID;
                  cdState.majorVersion = aState.majorVersion;
                  cdState.minorVersion = aState.minorVersion;
                  cdState.versionStatus = aState.versionStatus;
               }
               
               // ensure classID is initialized
               cdState.classID = aState.classID;
            }
         }
      }

      classLabel = LabelConfiguration.getConfiguredLabel("Class");
      controller = getController();
      config = WcmWorkplaceConfig.getInstance(controller);

      // Reuse the expandSystemProps value stored earlier, if any.
      Boolean expandProps = (Boolean) adp.getModuleProperty("expandSystemProps"); // this is window setting
      // The expansion choice is kept per window, so the common preference applies only the first
      // time. A preference of 1 means collapsed and any other value expanded.
      if (expandProps == null)
      {
         int expandProperties = config.getCommonPrefs().getExpandSystemProperties();

         // Otherwise fall back to the common preference.
         expandSystemProperties = (expandProperties == 1) ? false : true;
         expandProps = (expandSystemProperties ? Boolean.TRUE : Boolean.FALSE);
         adp.setModuleProperty("expandSystemProps", expandProps); // this is a window setting
      }
      else
      {
         expandSystemProperties = expandProps.booleanValue();
      }

      // Obtain mode at start up time to determine if form should be read only
      if (aState.mode != null && aState.mode.equals("readonly"))
      {
         isReadOnly = true;
      }

      // setup propCacheKey
      if (nType == 2
            || nType == 5
            || nType == 6
            || nType == 22
            || nType == 23
            || nType == 15
            || nType == 14
            || nType == 7
            || nType == 26)
      {
         // Modes that work on an existing object cache their output XML per object, e.g.
         // "OutputXML" + "OS1" + "{id}", so two objects in one window never share values. Create
         // modes share the plain "OutputXML" key, and onSelectObject relies on that plain key to
         // recognise them.
         propCacheKey = "OutputXML" + aState.objectStoreName + aState.selectedID;
      }
      else
      {
         propCacheKey = "OutputXML";
      }

      // On an editable info page for a selected object, make the page readonly
      // if the user cannot modify the object.
      if (isInfoPage && !isReadOnly && aState.selectedID != null && aState.selectedID.length() > 0
            && aState.objectStoreName != null && aState.objectStoreName.length() > 0)
      {
         boolean canWrite = adp.getSecurityRight(aState.objectStoreName, aState.selectedID, aState.objectType,
               MASK_CHANGE_STATE, false);
         if (!canWrite)
         {
            isReadOnly = true;
         }
      }

      if (controller.peekNewPageParameters())
      {
         // reset clears the window property under propCacheKey, so it has to run after
         // propCacheKey is set above.
         reset();
      }

      // initialize lifecycle properties if need be
      if (aState.objectType == BaseObject.TYPE_DOCUMENT)
      {
         savedLifeCycleStatus = (String) getModuleProperty("lifeCycleStatus", null);
      }

      setXSL("info" + File.separator + "WcmPropertiesInfoPage.xsl");

      setXSLParameter("cvlSize", config.getSitePrefs().getChoiceListSize());
      setXSLParameter("eventURL", getEventUrl());
      setXSLParameter("baseUrl", getBaseUrl());

      // Class properties are kept as class properties of the data provider
      bShowProps = (Boolean) adp.getClassProperty("ShowProps");
      if (bShowProps == null)
      {
         bShowProps = Boolean.FALSE;
      }

      // The date control headers are included only on editable pages; both branches set the date
      // XSL parameters.
      if (!isReadOnly)
      {
         DateTimeControl.includeHeaders(controller, DateControlUtil.getLocale(controller));
         DateControlUtil.setXSLParameters(controller, this, null);
      }
      else
      {
         DateControlUtil.setXSLParameters(controller, this, null);
      }
      // Set the rootClassId if defined
      rootClassId = (String) getWindowProperty("rootClassId", "", false, false);

      // Set the showCompoundDocument flag
      showCompoundDocument = ((Boolean) getWindowProperty("showCompoundDocument", Boolean.FALSE, false, false)).booleanValue();
   }

   /**
    * WCM Toolkit onCollapse event
    * 
    * @param HttpServletRequest
    * @param HttpServletResponse
    * @throws Exception
    * 
    *            If error occurs will use this exception handler
    */
   public void onCollapse(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // Form values are stored before the expanded state is dropped, so collapsing keeps the
      // user's edits.
      onSubmit(request, response);
      adp.setModuleProperty("expandedPropID", null);
      adp.setModuleProperty("expandedProperties", null);
      adp.setModuleProperty("expandedPropdescs", null);
   }

   /**
    * WCM Toolkit onExpand event
    * 
    * @param HttpServletRequest
    * @param HttpServletResponse
    * @throws Exception
    * 
    *            If error occurs will use this exception handler
    */
   public void onExpand(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // Without an id only the one property of the selected object is read; with an id all its
      // properties are read, and then its class descriptions, so the referenced object can be
      // shown completely.
      adp.setModuleProperty("expandedPropID", null);
      adp.setModuleProperty("expandedProperties", null);
      adp.setModuleProperty("expandedPropdescs", null);

      String sOSName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
      String objectId = request.getParameter("id");
      String sPropID = request.getParameter("propertySymname");
      String sObjectType = request.getParameter("objectType");

      String[] props = { sPropID };

      int nObjectType;
      if (objectId == null || objectId.equals(""))
      {
         // there may be no object
         objectId = aState.selectedID;
         nObjectType = aState.objectType;
      }
      else
      {
         // we have to get the object or its properties
         props = null;
         nObjectType = WcmParameter.getObjectTypeInt(sObjectType);
      }

      onSubmit(request, response);
      if (sOSName != null && !sOSName.equals("") && nObjectType != 0)
      {
         // handle object

         try
         {
            xmlProperties = adp.getProperties(sOSName, objectId, nObjectType, props, true);
         }
         catch (Exception e)
         {
            throw new WcmException(locale, "server.WcmPropertiesInfoPage.cannotgetproperties",
                  "Error: Cannot access this object");
         }
         adp.setModuleProperty("expandedProperties", xmlProperties);
      }

      // If this is a locator query and the returned object has a class
      // get the property descriptions of the class so it can be expanded
      // completely
      String sClassID = WcmXMLProperties.getXMLProperties(xmlProperties).getClassId();
      if (props == null && sOSName != null && !sOSName.equals("") && sClassID != null && !sClassID.equals(""))
      {
         xmlPropdescs = adp.getClassProperties(sOSName, sClassID, false);
         adp.setModuleProperty("expandedPropdescs", xmlPropdescs);
      }

      adp.setModuleProperty("expandedPropID", sPropID);
   }

   /**
    * WCM Toolkit onSelectObject event
    * 
    * @param HttpServletRequest
    * @param HttpServletResponse
    * @throws Exception
    * 
    *            If error occurs will use this exception handler
    */
   public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      onSubmit(request, response);

      Document entryRecordProperties = null;
      Document entryRecordPropDescs = null;
      // Add and checkin pages may be embedded in a parent that supplies entry record properties.
      // Each parent method is called only when getMethod finds it.
      if (nType == 1 || nType == 2)
      {
         // onSubmit
         Method method = WPRMUtil.getMethod(getParent(), "onSubmit", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            method.invoke(getParent(), request, response); // throws Exception
         }
         // onGetProperties
         method = WPRMUtil.getMethod(getParent(), "onGetProperties", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            entryRecordProperties = (Document) method.invoke(getParent(), request, response); // throws Exception
         }
         // onGetPropertyDescs
         method = WPRMUtil.getMethod(getParent(), "onGetPropertyDescs", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            entryRecordPropDescs = (Document) method.invoke(getParent(), request, response); // throws Exception
         }
      }

   // sObjectStoreName: name of the objectstore passed by the page
   // sPropertySymName: symbolic name of the property that will hold the reference to the selected object
   // sClass:           class of the selected object
   // sClassId:         classId of the property that will hold the reference to the selected object
   // sObjectType:      object type of the selected object
   // dataObjectStore:  objectstore the lookup page should show
   // authoringStateKey: unique key identifying a cached authoring state
      String sObjectStoreName = request.getParameter("objectStoreName");
      String sPropertySymname = request.getParameter("propertySymname");
      String sClass = request.getParameter("class");
      String sClassId = request.getParameter("classId");
      String sObjectType = request.getParameter("objectType");
      String dataObjectStore = request.getParameter("dataObjectStoreName");
      String authoringStateKey = request.getParameter("authoringStateKey");

      if (entryRecordProperties != null)
      {
         // onGetKey
         Method method = WPRMUtil.getMethod(getParent(), "onGetKey", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            authoringStateKey = (String) method.invoke(getParent(), request, response); // throws Exception
         }

         if (authoringStateKey != null)
         {
            // getInstance with a key switches the window's current authoring state key, so the old
            // key is put back. Only the other state's object store is read here; this page's
            // aState must stay current.
            String oldKey = WcmAuthoringState.getKey(adp);
            WcmAuthoringState tempState = WcmAuthoringState.getInstance(adp, authoringStateKey);
            WcmAuthoringState.setKey(oldKey, adp);

            if (tempState.objectStoreName != null)
            {
               String tempObjectStore = WcmEncodingUtil.encodeLabel(tempState.objectStoreName);

               if (!tempObjectStore.equalsIgnoreCase(sObjectStoreName))
               {
                  // we got the correct osname
                  dataObjectStore = tempObjectStore;
                  sObjectStoreName = tempObjectStore;
               }
            }
         }
      }

      // Set to null if sClass is blank
      if (sClass != null)
      {
         if (sClass.equalsIgnoreCase("") || sClass.equalsIgnoreCase("GenericObject"))
         {
            sClass = null;
         }
      }

      // Show the root when a data objectstore is given or no objectstore is known;
      // otherwise the objectstore is used as the data objectstore.
      String sShowRoot = "";
      // && binds tighter than ||: the root is shown when a non-empty data object store was passed,
      // or when no object store is known at all. Otherwise the page's own object store becomes the
      // data object store.
      if (dataObjectStore != null && dataObjectStore.length() != 0 || sObjectStoreName == null)
      {
         sShowRoot = "true";
      }
      else
      {
         sShowRoot = "false";
         dataObjectStore = sObjectStoreName;
      }
      // Saved for onSetObject, which checks the chosen object against this class.
      setModuleProperty(CLASS_KEY, sClass);

      String sLabel = request.getParameter("label");
      String sTargetUrl = (this.getBasePath());
      WcmURLBuilder url;
      if (sLabel == null || sLabel.equals(""))
      {
         sTargetUrl += "/operations/WcmSelectObject.jsp";
         url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getPageUrl(sTargetUrl, null)));
         if (dataObjectStore != null && dataObjectStore.equals("") == false)
         {
            url.addParameter("objectStoreName", dataObjectStore);
         }
         url.addParameter("showTabs", "false");
         String hiddenTab = request.getParameter("hiddenTab");
         if (hiddenTab != null && hiddenTab.equals("") == false)
         {
            url.addParameter("hiddenTab", hiddenTab);
         }
         url.addParameter("showRoot", sShowRoot);
      }
      else
      {
         // there is an id
         sTargetUrl += "/operations/WcmObjectProperty.jsp";
         url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getPageUrl(sTargetUrl, null)));
         int mode = 0;
         // A propCacheKey of plain "OutputXML" means a create mode, so the property page opens in
         // the matching create mode (1, 4, 8, 25). Per-object keys map to the view modes (5, 6, 7,
         // 26). An unlisted object type leaves mode 0.
         if (propCacheKey.equals("OutputXML"))
         {
            if (sObjectType.equals("document"))
            {
               mode = 1;
            }
            else if (sObjectType.equals("folder"))
            {
               mode = 4;
            }
            else if (sObjectType.equals("customobject"))
            {
               mode = 8;
            }
            else if (sObjectType.equals("link"))
            {
               mode = 25;
            }
         }
         else
         {
            if (sObjectType.equals("document"))
            {
               mode = 5;
            }
            else if (sObjectType.equals("folder"))
            {
               mode = 6;
            }
            else if (sObjectType.equals("customobject"))
            {
               mode = 7;
            }
            else if (sObjectType.equals("link"))
            {
               mode = 26;
            }
         }
         url.addParameter("mode", mode);
         url.addParameter("id", aState.selectedID);

         url.addParameter("showTabs", "false");
         String retrnUrl = WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl());
         WcmURLBuilder returl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
         returl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(retrnUrl));
         url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returl.toString()));
         url.addParameter("dataObjectStoreName", dataObjectStore);
         url.addParameter("objectStoreName", sObjectStoreName);
         url.addParameter("objectType", sObjectType);
      }

      // handle the authoringStateKey, if there is one
      if (authoringStateKey != null && authoringStateKey.length() > 0)
      {
         url.addParameter("authoringStateKey", authoringStateKey);
      }

      url.addParameter("path", selectObject.toString(locale), true);
      // the page's window asked for by name: the browser's Referer names the closing chooser's window, whose id the controller would take
      WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));
      refreshUrl.addParameter("requestedWindowId", controller.getWindowId());
      WcmURLBuilder closeurl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
      closeurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString()));
      url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(closeurl.toString()));
      url.addParameter("selectEventTarget", getName());
      url.addParameter("selectEventName", "SetObject");
      url.addParameter("propertySymname", sPropertySymname);
      url.addParameter("classId", sClassId);
      url.addParameter("windowIdMode", "CREATE_POPUP");
      if (sClass != null)
      {
         String osName = WcmEncodingUtil.decodeLabel(sObjectStoreName);
         // The selection is limited to the kind of the property's class, tried as document, then
         // folder, then link, and anything else as custom objects.
         boolean classType = adp.isDocument(osName, sClass);
         if (classType)
         {
            url.addParameter("selectMode", "documentsOnly");
         }
         else
         {
            classType = adp.isFolder(osName, sClass);
            if (classType)
            {
               url.addParameter("selectMode", "foldersOnly");
            }
            else
            {
               classType = adp.isLink(osName, sClass);
               if (classType)
               {
                  url.addParameter("selectMode", "linksOnly");
               }
               else
               {
                  url.addParameter("selectMode", "customObjectsOnly");
               }
            }
         }
         url.addParameter("class", sClass);
      }

      // process ovp definition

      if (sClass != null)
      {
         OVPReader ovpReader = new OVPReader();
         boolean hasOvp = false;
         if (entryRecordPropDescs != null)
         {
            hasOvp = ovpReader.digest(sPropertySymname, entryRecordPropDescs);
         }
         else
         {
            hasOvp = ovpReader.digest(sPropertySymname);
         }

         // A selection definition found in the property description takes precedence. Otherwise a
         // subclass of the location class starts in the folder the parent's onGetLocation returns.
         if (hasOvp)
         {
            ovpReader.makeURL(url);
         }
         else if (dataObjectStore != null)
         {
            boolean subClassOfLocation = adp.isSubclassOf(WcmEncodingUtil.decodeLabel(dataObjectStore), LOCATION, sClass);

            if (subClassOfLocation)
            {
               // sets the defaults for a folder selection
               Method method = WPRMUtil.getMethod(getParent(), "onGetLocation", new Class[] { String.class } );

               if (method != null)
               {
                  String path = (String) method.invoke(getParent(), WcmEncodingUtil.decodeLabel(dataObjectStore));

                  if (path != null)
                  {
                     // throws Exception
                     String[] props = { "Id", "Name" };
                     Hashtable propValues = adp.getPropertyValue(WcmEncodingUtil.decodeLabel(dataObjectStore), path,
                           2, props);
                     String objectId = (String) propValues.get("Id");
                     String label = (String) propValues.get("Name");

                     if (objectId != null)
                     {
                        url.addParameter("folderId", objectId);
                     }
                     if (label != null)
                     {
                        url.addParameter("folderName", WcmEncodingUtil.encodeLabel(label));
                     }
                  }
               }
            }
         }
      }

      // for entry record properties or a parent providing a location,
      // turn off the version selection options
      if (entryRecordProperties != null
            || (WPRMUtil.getMethod(getParent(), "onGetLocation", new Class[] { String.class } ) != null))
      {
         url.addParameter("showReleasedOnly", false);
         url.addParameter("showSelectFromVersions", false);
         url.addParameter("showSelectReleased", false);
      }

      // pass the Properties XML to the select object page

      String key = "global.PropertiesXML" + System.currentTimeMillis();

      // The properties reach the popup through the data store; the popup passes PropertiesXMLKey
      // back, and getOutputXML reads it from there.
      if (entryRecordProperties != null)
      {
         controller.getDataStore().setValue(key, entryRecordProperties);
      }
      else
      {
         controller.getDataStore().setValue(key, getOutputXML());
      }

      url.addParameter("PropertiesXMLKey", key);

      adp.setModuleProperty("expandedPropID", null);
      adp.setModuleProperty("expandedProperties", null);
      adp.setModuleProperty("expandedPropdescs", null);
      getController().openPopup(url.toString());
   }
   
   /**
    * WCM Toolkit onSetObject event
    * 
    * @param HttpServletRequest
    * @param HttpServletResponse
    * @throws Exception
    * 
    *            If error occurs will use this exception handler
    */
   public void onSetObject(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String sObjectStoreName = "";
      String[] objectStores = request.getParameterValues("objectStoreName");
      // When objectStoreName is posted more than once, the last value wins.
      if (null != objectStores && objectStores.length > 1)
      {
         sObjectStoreName = WcmEncodingUtil.decodeLabel(objectStores[objectStores.length - 1]);
      }
      else
      {
         sObjectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
      }
      String symname = request.getParameter("propertySymname");
      String sId = request.getParameter("id");
      String sVsId = request.getParameter("vsId");
      String sNameValue = request.getParameter("label");
      String sObjectType = request.getParameter("objectType");
      
      Document entryRecordProperties = null;
      if (nType == 1 || nType == 2)
      {
         // onSubmit
         Method method = WPRMUtil.getMethod(getParent(), "onSubmit", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            method.invoke(getParent(), request, response); // throws Exception
         }
         // onGetProperties
         method = WPRMUtil.getMethod(getParent(), "onGetProperties", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            entryRecordProperties = (Document) method.invoke(getParent(), request, response); // throws Exception
         }
      }

      int objectType = WcmParameter.getObjectTypeInt(sObjectType);
      
      // "current" and "release" are placeholders sent by the selection page; they are resolved to
      // a real document id through the version series id before any comparison.
      if (sId.equals("current"))
      {
         // get the current document ID
         sId = adp.getCurrentVersionDocID(sObjectStoreName, sVsId);
      }
      else if (sId.equals("release"))
      {
         // get the release document ID
         sId = adp.getCurrentMajorVersionDocID(sObjectStoreName, sVsId);
      }
      
      // Check to see if user has set link to current object
      if (nType != 1
            && ((sObjectStoreName.equalsIgnoreCase(aState.objectStoreName) && sId.equalsIgnoreCase(aState.selectedID)) || sId
               .equalsIgnoreCase(controller.getPageParameterString("referenceObjectId"))))
      {
         // the update request is for the current object!
         // a self reference not allowed
         throw new WcmException (locale,
               "server.WcmPropertiesInfoPage.linkToSelf",
               "Cannot link an object to itself, pick another object or cancel");
      }
      
      // Check to see if it's a subclass of the property
      String sClass = (String) getModuleProperty(CLASS_KEY);
      // The class restriction is consumed here, so a later selection is not checked against a
      // stale class.
      setModuleProperty(CLASS_KEY, null);
      if (sClass != null)
      {
         boolean isClassOk;
         
         if (entryRecordProperties != null)
         {
            // use the objectstore of the authoring state cached under the parent's key

            String authoringStateKey = null;
            // onGetKey
            Method method = WPRMUtil.getMethod(getParent(), "onGetKey", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

            if (method != null)
            {
               authoringStateKey = (String) method.invoke(getParent(), request, response); // throws Exception
            }

            if (authoringStateKey != null)
            {
               // Same save-and-restore of the current authoring state key as in onSelectObject, so
               // reading the parent's cached state leaves this window's state selected.
               String oldKey = WcmAuthoringState.getKey(adp);
               WcmAuthoringState tempState = WcmAuthoringState.getInstance(adp, authoringStateKey);
               WcmAuthoringState.setKey(oldKey, adp);

               isClassOk = adp.isSubclassOf(sObjectStoreName, sId, objectType,  tempState.objectStoreName, sClass);
            }
            else
            {
               // just use the existing authoring state
               isClassOk = adp.isSubclassOf(sObjectStoreName, sId, objectType, aState.objectStoreName, sClass);
            }
         }
         else
         {
            isClassOk = adp.isSubclassOf(sObjectStoreName, sId, objectType, aState.objectStoreName, sClass);
         }
         
         if (!isClassOk)
         {
            throw new WcmException(locale, "server.WcmPropertiesInfoPage.wrongclass",
                  "The selected item is not valid for this property.  The selected item must use the {0} identifier specified by this property.",
                  classLabel.getResource(locale));
         }
      }
      
      WcmXMLProperties propsXML;
      boolean bChanged;
      Document output = null;
      if (nType == 1 || nType == 2)
      {
         // onGetProperties
         Method method = WPRMUtil.getMethod(getParent(), "onGetProperties", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            output = (Document) method.invoke(getParent(), request, response); // throws Exception
         }

         // Fall back to this page's own output when the parent has no onGetProperties or returns
         // null for it.
         if (method == null || output == null)
         {
            output = getOutputXML();
         }
      }
      else
      {
         output = getOutputXML();
      }
      propsXML = WcmXMLProperties.getXMLProperties(output);
      bChanged = propsXML.setObjectElement(symname, sId, sObjectStoreName,
            WcmEncodingUtil.decodeLabel(sNameValue), objectType);
      if (bChanged)
      {
         adp.setModuleProperty("isChanged", Boolean.TRUE);
      }
   }
   
   /**
    * WCM Toolkit onStartPage event
    * 
    * @param HttpServletRequest
    * @param HttpServletResponse
    * @throws Exception
    * 
    *            If error occurs will use this exception handler
    */
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      Boolean showInfoLink = (Boolean) getModuleProperty("showInfoLink");
      // Computed once and kept as a module property.
      if (showInfoLink == null)
      {
         WcmDataStore ds = getDataStore();
         WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
         boolean showGetInfo = helper.getInfoLinkRenderingAllowed();
         showInfoLink = new Boolean(showGetInfo);
         setModuleProperty("showInfoLink", showInfoLink);
      }
      if (showInfoLink != null)
      {
         setXSLParameter("showInfoLink", showInfoLink.booleanValue());
      }

      // Read again in case it has changed
      bShowProps = (Boolean) adp.getClassProperty("ShowProps");
      if (bShowProps == null)
      {
         bShowProps = Boolean.FALSE;
      }

      // A read-only non-info page renders nothing without the ShowProps class setting: bRender
      // stays as it was, so render writes no output unless an earlier call set it.
      if (!isInfoPage && isReadOnly && !bShowProps)
      {
         return;
      }

      if (nType == 26)
      {
         String eventName = request.getParameter("eventName");
         if (eventName != null && (eventName.compareToIgnoreCase("StateChanged") == 0))
         {
            // This indicates that this is a promote operation.
            adp.setWindowProperty(propCacheKey, null, true);
            refreshLinkProperties = true;
         }
      }
      Document propdescs = getPropertiesXML();
      Document output = getOutputXML();
      refreshLinkProperties = false;
      
      bRender = true;

      // Render the property form when there are property descriptions (or the object type is 4),
      // and there is output or the page is a read-only non-info page. && binds tighter than || in
      // the second test.
      if ((propdescs != null || aState.objectType == BaseObject.TYPE_OBJECT_STORE) && (output != null || !isInfoPage && isReadOnly))
      {
         exceptions = (List) getModuleProperty("propertyExceptions");
         if (exceptions != null && exceptions.size() > 0)
         {
            String errorXML = WorkplaceException.getXML(exceptions);
            Document propertyExceptions = WcmXMLUtil.getDocumentFromString(errorXML);

            setXSLParameter("propertyExceptions", propertyExceptions);
         }
         bRenderProps = true;
         // Create modes deliberately fall through: they set isCreate and then take the objectType
         // of the matching view case (1 into 5, 4 into 6, 8 into 7, 13 through 14 into 15, 25 into
         // 26). Checkin modes 2, 22 and 23 set isCheckin instead.
         switch (nType)
         {
            case 1:
               setXSLParameter("isCreate", "1");
            case 5:
               setXSLParameter("objectType", "document");
               break;
            case 2:
               setXSLParameter("isCheckin", "1");
               setXSLParameter("objectType", "document");
               break;
            case 4:
               setXSLParameter("isCreate", "1");
            case 6:
               setXSLParameter("objectType", "folder");
               break;
            case 22:
               setXSLParameter("isCheckin", "1");
               setXSLParameter("objectType", "folder");
               break;
            case 8:
               setXSLParameter("isCreate", "1");
            case 7:
               setXSLParameter("objectType", "customobject");
               break;
            case 23:
               setXSLParameter("isCheckin", "1");
               setXSLParameter("objectType", "customobject");
               break;

            case 13:
               setXSLParameter("isCreate", "1");
            case 14:
            case 15:
               setXSLParameter("objectType", "securitypolicy");
               break;
            case 25:
               setXSLParameter("isCreate", "1");
            case 26:
               setXSLParameter("objectType", "link");
               break;
         }

         // Add parameters needed for row editing
         String changePageUrl = WcmUi.encodeWindowId(controller.getWindowId(), getEventUrl("ChangePage"));
         WcmURLBuilder url = new WcmURLBuilder(changePageUrl);
         WcmURLBuilder targetUrl = new WcmURLBuilder(getBasePath() + "/properties/WcmMultiValueSelect.jsp");
         url.addParameter("targetUrl", WcmEncodingUtil.encodeURL(targetUrl.toString()));
         setXSLParameter("multiValueSelectPage", url.toString());
         url = new WcmURLBuilder(changePageUrl);
         targetUrl = new WcmURLBuilder(getBasePath() + "/properties/WcmChoiceNavigationSelect.jsp");
         url.addParameter("targetUrl", WcmEncodingUtil.encodeURL(targetUrl.toString()));
         setXSLParameter("choiceNavigationPage", url.toString());
         url = new WcmURLBuilder(changePageUrl);
         targetUrl = new WcmURLBuilder(getBasePath() + "/properties/WcmMultiValueDataInput.jsp");
         url.addParameter("targetUrl", WcmEncodingUtil.encodeURL(targetUrl.toString()));
         setXSLParameter("multiValueDataInputPage", url.toString());
         url = new WcmURLBuilder(changePageUrl);
         targetUrl = new WcmURLBuilder(getBasePath() + "/properties/WcmMultiValueHierSelect.jsp");
         url.addParameter("targetUrl", WcmEncodingUtil.encodeURL(targetUrl.toString()));
         setXSLParameter("multiValueHierSelectPage", url.toString());
         url = new WcmURLBuilder(changePageUrl);
         targetUrl = new WcmURLBuilder(getBasePath() + "/operations/WcmAddToWebProperties.jsp");
         url.addParameter("targetUrl", WcmEncodingUtil.encodeURL(targetUrl.toString()));
         setXSLParameter("addToWebPage", url.toString());

         setXSLParameter("formName", getFormName());

         if (singleProperty != null)
         {
            setXSLParameter("singleProperty", singleProperty);
         }

         // Indicate current page so that onChoice name property can choose right hidden form field.
         setXSLParameter("currentPageURL", getBaseUrl());

         setXSLParameter("locale", WcmUi.encodeLocale(DateControlUtil.getLocale(getController())));

         if (isInfoPage && !isReadOnly && aState.selectedID != null && aState.selectedID.length() > 0
               && aState.objectStoreName != null && aState.objectStoreName.length() > 0)
         {
            setXSLParameter("userAccess", adp.getUserAccess(aState.objectStoreName, aState.selectedID, aState.objectType,
                  false));
         }

         // Ensure that the properties descriptions are available to render
         setXML(propdescs);
         setXSLParameter("output", output);

         if (isInfoPage)
         {
            setXSLParameter("formName", getFormName());

            // Transform the XML so the link fields will say the mimeType of the object rather than "linked document"
            output = transformXML(output, "RecordInformation");

            String objStore = aState.objectStoreName;
            String objType;
            if (aState.objectType == BaseObject.TYPE_STORED_SEARCH
                  || aState.objectType == BaseObject.TYPE_EVENT)
            {
               objType = "document";
            }
            else if (aState.objectType == CompoundDocumentConstants.TYPE_COMPONENT_RELATIONSHIP)
            {
               objType = "componentrelationship";
            }
            else
            {
               objType = WcmParameter.getObjectTypeString(aState.objectType);
            }

            if (!SystemPropertiesFilterUtil.isObjectExist(objStore, objType))
            {
               objStore = "default";
            }

            String[] arrNames = SystemPropertiesFilterUtil.getPropDescsList(objStore, objType);
            boolean bShowSP;

            // A null list means the filter was not cached yet, so system properties are shown with
            // nothing filtered. An empty array means the filter is cached but lists no names, and
            // the section is hidden.
            if (arrNames == null)
            {
               // PropDescs list filter has not been cached yet. We'll set the showSystemProperties flag to true
               bShowSP = true;
               arrNames = new String[0];
            }
            else
            {
               bShowSP = (arrNames.length != 0);
            }

            if (bShowSP)
            {
               // Filter a deep copy: the original propdescs is already set as the page XML and
               // must keep every description.
               Document tmpDomCopy = (Document) propdescs.cloneNode(true);

               // pass XML to XSLT for system property masking
               SystemPropertiesFilterUtil.filterPropertyDescritionsBySymbolicName(tmpDomCopy, arrNames,
                     new String[] { "CompoundDocumentState" }, locale);

               setXSLParameter("filteredPropDescs", tmpDomCopy);
               setXSLParameter("showSystemProperties", "1");

               if (expandSystemProperties)
               {
                  setXSLParameter("expandSystemProperties", "true");
               }
               else
               {
                  setXSLParameter("expandSystemProperties", "false");
               }

               // Render LifeCycleState for documents if there are system properties
               if (aState.objectType == BaseObject.TYPE_DOCUMENT)
               {
                  renderLifecycleProperties(output);
               }
            }
         }

         if (isReadOnly)
         {
            // determines what XSL template is used
            setXSLParameter("readonly", "1");
         }
      }

      // Get and set the expanded link Property Descs
      String propID = (String) adp.getModuleProperty("expandedPropID");
      setXSLParameter("expandedPropID", propID);

      if (xmlProperties == null)
      {
         xmlProperties = (Document) adp.getModuleProperty("expandedProperties");
      }

      if (xmlPropdescs == null)
      {
         xmlPropdescs = (Document) adp.getModuleProperty("expandedPropdescs");
      }

      setXSLParameter("expandedProperties", xmlProperties);
      setXSLParameter("expandedPropdescs", xmlPropdescs);
      WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
      if (nType == 1 || nType == 2)
      {
         boolean canPromote = true;

         // Checkin may promote only with right 4 and when the version is not marked read-only.
         if (nType == 2)
         {
            Boolean readonly = (Boolean) aState.getValue("VersionReadonly");
            canPromote = adp.getSecurityRight(aState.objectStoreName, aState.selectedID, aState.objectType,
                  4L, false);
            if (readonly != null)
            {
               canPromote &= !readonly.booleanValue();
            }

            setXSLParameter("rightToPromote", canPromote);
         }

         // A choice already submitted wins. Otherwise add uses the site's add-as-major setting,
         // and checkin uses the checkin-as-major setting only when promotion is allowed.
         Object promoteVersion = getModuleProperty("promoteVersion");
         if (promoteVersion != null)
         {
            setXSLParameter("promoteAsMajorVersion", ((Boolean) promoteVersion).booleanValue());
         }
         else
         {
            boolean defaultPromote = false;

            if (nType == 1)
            {
               defaultPromote = config.getSitePrefs().getAddAsMajorVersion();
            }
            else if (canPromote)
            {
               defaultPromote = config.getSitePrefs().getCheckinAsMajorVersion();
            }

            setXSLParameter("promoteAsMajorVersion", defaultPromote);
         }

         // include workflow definitions if user has PWDesigner access

         WcmDataStore ds = getController().getDataStore();
         AccessRoles roles = AccessRoles.getInstance(ds);
         if (roles.checkRoleAccess("PWDesigner"))
         {
            setXSLParameter("includedClasses", WcmXSLUtil.convertToNodeList(new String[] { "WorkflowDefinition" }));
         }

         // If the parameter is not explicitly passed, then we set the value if it's not set yet
         if (getWindowProperty("showCompoundDocument") == null)
         {
            showCompoundDocument = getShowCompoundDocument(aState.classID);
            setWindowProperty("showCompoundDocument", Boolean.valueOf(showCompoundDocument), false);
         }

         // Whether the document can switch between compound and simple document
         boolean canChangeCDState = true;

         if (cdState != null && showCompoundDocument == true)
         {
            canChangeCDState = (((Boolean) getWindowProperty("canChangeCDState", Boolean.TRUE, false, false)).booleanValue());

            List crList = cdState.getCRList();
            if (crList == null)
            {
               // CRlist has never been initialized

               crList = new LinkedList();
               cdState.setPageSize(config.getCommonPrefs().getDetailedPageSize());
               cdState.setCurrentPage(1);

               if (nType == 2)
               {
                  Document properties = adp.getProperties(aState.objectStoreName, aState.selectedID,
                        aState.objectType, null, false);
                  String compoundDocumentState;

                  if (!cdState.isCompoundDocument)
                  {
                     compoundDocumentState = WcmPropertiesUtil.getCompoundDocumentState(properties);
                  }
                  else
                  {
                     // must be a compound doc
                     compoundDocumentState = "1";
                  }

                  if (compoundDocumentState != null && compoundDocumentState.equals("1"))
                  {
                     // this is a compound doc, so get the child relationships
                     IndependentObjectSet ec = CompoundDocumentUtil.getChildComponentRelationships(cddp, cdState.objectStoreName, cdState.objectID, true,
                           2);

                     PageIterator pageIt = ec.pageIterator();
                     // The child relationships are asked for with page size 2 only to learn
                     // whether any exist. When one exists, the iterator is kept and rewound for
                     // later paging, and the document may no longer switch between compound and
                     // simple.
                     boolean hasNext = pageIt.nextPage();
                     if (hasNext)
                     {
                        // there is a child, so the compound document state may no longer be changed
                        cdState.setCRListPageIterator(pageIt);
                        pageIt.reset();

                        canChangeCDState = false;
                     }

                     cdState.isCompoundDocument = true;
                  }
               }

               cdState.setCRList(crList);
               cdState.setMode(1);

               // Stored as a window property so later requests read it in the branch above instead
               // of asking the server again.
               setWindowProperty("canChangeCDState", Boolean.valueOf(canChangeCDState), false);
            }

            // clear out the cdstate if the object store changed
            if (cdState.objectStoreName != null && !cdState.objectStoreName.equals(aState.objectStoreName))
            {
               cdState.clear();
            }

            cdState.objectStoreName = aState.objectStoreName;
         }

         setCompoudDocumentXSLParameters(showCompoundDocument, canChangeCDState);
      }
      else if (nType == 26
               || nType == 25)
      {
         String objectId;
         if (nType == 26)
         {
            // In mode 26 the object is the one the link was opened from (referenceObjectId), not
            // the selected link itself.
            objectId = (String) aState.getValue("referenceObjectId");
            String classId = controller.getPageParameterString("referenceObjectClassId");
            // Only a class id longer than one character is passed on.
            if (classId != null && classId.length() > 1)
            {
               setXSLParameter("referenceObjectClassId", classId);
            }
         }
         else
         {
            objectId = aState.selectedID;
         }

         XMLLinks xmlLinks = XMLLinks.getXMLLinks(output);
         String headOrTailId = xmlLinks.getPropertyValueIdByName("Head");

         if (linksUtil == null)
         {
            linksUtil = new LinksUtil(adp, locale);
         }

         // When Head is the object this link page was opened from, Head is hidden and Tail is
         // shown under a new name. The same check is then made for Tail, so the other end of the
         // link is what the user sees.
         if (headOrTailId.equalsIgnoreCase(objectId))
         {
            // Head is this object: filter it out and rename Tail
            setXSLParameter("filterProperty2", "Head");
            setXSLParameter("propertyToRename", "Tail");
            linksUtil.transformXML(output, "Tail");
         }

         // Now Tail.

         headOrTailId = xmlLinks.getPropertyValueIdByName("Tail");

         if (headOrTailId.equalsIgnoreCase(objectId))
         {
            // ditto on this one
            setXSLParameter("filterProperty2", "Tail");
            setXSLParameter("propertyToRename", "Head");
            linksUtil.transformXML(output, "Head");
         }
      }

      if (!isInfoPage)
      {
         /*
          * if not an info page, then we need to fetch the class name from the properties xml so that
          * we can display its name at the top of the page
          */
         WcmXMLProperties propertiesXML = WcmXMLProperties.getXMLProperties(output);
         String className = propertiesXML.getClassName();

         if (className != null)
         {
            setXSLParameter("className", className);
         }
      }

      if (aState.objectStoreName != null)
      {
         // Set up the version status strings for release and inprocess.
         String[] versionStatusText = adp.getVersionStatusLookups(aState.objectStoreName);
         setXSLParameter("releaseText", versionStatusText[0]);
         setXSLParameter("inProcessText", versionStatusText[1]);
         setXSLParameter("reservationText", versionStatusText[2]);
         setXSLParameter("supercededText", versionStatusText[3]);
      }

      // rootClassId is read from the window property with "" as the default so this length() call
      // and the equals() in getShowCompoundDocument have a value. setRootClass must not be given
      // null.
      if (rootClassId.length() > 0)
      {
         setXSLParameter("rootClassId", rootClassId);
      }
   }

   /**
    * Returns whether the compound document options are shown: not when the root class is the
    * compound document class, nor for classes excluded by ClassFilterConfig.
    * 
    * @param classId class id 
    * @return true if the compound document options are shown
    * @throws Exception on error
    */
   protected boolean getShowCompoundDocument(String classId) throws Exception
   {
      // The equals() call needs rootClassId to be non-null.
      return !rootClassId.equals("{F007569B-B179-40CB-8EE8-D236AEA6C157}")
            && !ClassFilterConfig.isCompoundDocumentExcludedClass(classId);
   }

   /**
    * Sets the XSL parameters for the compound document section of the page.
    */
   private void setCompoudDocumentXSLParameters(boolean showCD, boolean canChangeCDState) throws Exception
   {
      setXSLParameter("showCD", showCD);

      if (showCD)
      {
         // if there are CR objects, the compound document state may not be changed
         boolean hasChildren = ( (cdState != null) && (cdState.getCRList() != null) && (cdState.getCRList().size() > 0));
         // Children always lock the state. Example: canChangeCDState true with 3 children gives
         // false; false stays false whatever the child count.
         setXSLParameter("canChangeCDState", canChangeCDState ? !hasChildren : canChangeCDState);

         // Disable editing if the add child action is not available
         ActionDefinition ad = CompoundDocumentUtil.getAddChildAction(AccessRoles.getInstance(getDataStore()));
         if (ad == null)
         {
            setXSLParameter("canEditCD", false);
         }
         else
         {
            setXSLParameter("addChildLabel", ad.getTitle(locale));
         }
      }
   }

   /**
      WCM Toolkit onAddChild Method
      Called from the AddChild link
      It starts the addChild action; its return URL calls the UpdateChild event
    * @param request servlet request
    * @param response servlet response
    * @throws Exception for errors
    */
   public void onAddChild(HttpServletRequest request, HttpServletResponse response) throws Exception
   {

      onSubmit(request, response);

      // The label is taken from the output XML only when none is known.
      if (cdState.objectLabel == null || cdState.objectLabel.length() == 0)
      {
         cdState.objectLabel = propertiesUtil.getDocumentName(getOutputXML(), config);
      }

      cdState.classID = aState.classID;

      // Temporary child lists from an earlier add or show are discarded.
      cdState.setTempCRList(null);
      cdState.setTempModifiedItemMap(null);

      ActionDefinition ad = ActionConfiguration.getActionDefinition("addChild");
      WcmURLBuilder url = new WcmURLBuilder(this.getBasePath() + "/" + ad.getURL());

      url.addParameter("objectStoreName", aState.objectStoreName, true);
      url.addParameter("objectType", "componentrelationship");

      // Checkin passes the selected id as the key of its compound document state.
      if (nType == 2)
      {
         url.addParameter("compoundDocumentStateKey", aState.selectedID);
      }

      if (ad.isPopup())
      {
         WcmURLBuilder returnUrl = new WcmURLBuilder(this.getBasePath() + "/WcmCloseWindow.jsp");
         returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("UpdateChild")));
         url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
         url.addParameter("windowIdMode", "CREATE_POPUP");
         controller.openPopup(url.toString(), "AddChildDocument", ad.getPopupWidth(),
               ad.getPopupHeight());
      }
      else
      {
         url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("UpdateChild")));
         controller.sendRedirect(url.toString());
      }
   }

   /**
      WCM Toolkit onShowChildren Method
      Called from the ShowChildren link
      It opens the ShowChildren page; its return URL calls the UpdateChild event
    * @param request servlet request
    * @param response servlet response
    * @throws Exception for errors
    */
   public void onShowChildren(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      onSubmit(request, response);

      WcmURLBuilder url = new WcmURLBuilder(this.getBasePath() + "/wizards/ShowChildren.jsp");
      url.addParameter("op", "StartWizard");
      String childrenLabel = LabelConfiguration.getConfiguredLabelResource("Children", locale);

      if (nType == 2)
      {
         List crList = cdState.getCRList();

         // reload the list if it is empty but a page iterator exists
         if (crList != null && crList.size() == 0 && cdState.getCRListPageIterator() != null)
         {
            IndependentObjectSet ec = CompoundDocumentUtil.getChildComponentRelationships(cddp, cdState.objectStoreName, cdState.objectID, true, cdState.getPageSize()+2);
            cdState.setCRListPageIterator(ec.pageIterator());
            CompoundDocumentUtil.getComponentRelationshipList(cdState);
         }

         url.addParameter("id", aState.selectedID);
         url.addParameter("mimeType", aState.mimeType);
         url.addParameter("objectType", aState.objectType);
         url.addParameter("majorVersion", aState.majorVersion);
         url.addParameter("minorVersion", aState.minorVersion);
         url.addParameter("versionStatus", aState.versionStatus);
         url.addParameter("vsId", aState.verSerID);
         url.addParameter("title", wsCheckinShowChildren.toString(locale, childrenLabel), true);

      }
      else
      {
         url.addParameter("title", wsAddShowChildren.toString(locale, childrenLabel), true);
      }

      if (cdState.objectLabel == null || cdState.objectLabel.length() == 0)
      {
         cdState.objectLabel = propertiesUtil.getDocumentName(getOutputXML(), config);
      }
      cdState.setTempCRList(null);
      cdState.setTempModifiedItemMap(null);

      // clear the cached component relationships XML
      cdState.setComponentRelationshipsXML(null);

      url.addParameter("label", cdState.objectLabel, true);
      url.addParameter("objectStoreName", aState.objectStoreName, true);
      url.addParameter("classId", aState.classID);
      String mode = request.getParameter("mode");
      // Any mode value other than "true" (ignoring case) sends "0".
      url.addParameter("mode", Boolean.valueOf(mode).booleanValue() ? "1" : "0");
      url.addParameter("windowIdMode", "CREATE_POPUP");

      WcmURLBuilder returnUrl = new WcmURLBuilder(this.getBasePath() + "/WcmCloseWindow.jsp");
      returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("UpdateChild")));
      url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));

      controller.openPopup(url.toString(), "ShowChildren", 750, 600);

   }

   /**
    * WCM Toolkit onUpdateChild Method
    * Executed on return from the addChild action or the ShowChildren page.
    * Marks the document as a compound document if it has children.
 * @param request servlet request
 * @param response servlet response
 * @throws Exception exception
 */
   public void onUpdateChild(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(getOutputXML());

      // Only marks the output as compound; the children themselves stay in cdState until saved.
      if (cdState.getCRList().size() > 0)
      {
         propsXML.setPropertyElement(null, "CompoundDocumentState", "1", "6", false, locale);
         cdState.isCompoundDocument = true;
      }
   }

   /**
    * WCM Toolkit for renderLifecycle
    * 
    * @param properties should be the document properties
    * @throws Exception
    */
   private void renderLifecycleProperties(Document properties) throws Exception
   {
      WcmXMLProperties propertiesXML = WcmXMLProperties.getXMLProperties(properties);
      String sLifecycleState = propertiesXML.getPropertyValueByName("CurrentState");

      boolean bShowApply = false;

      savedLifeCycleStatus = (String) getModuleProperty("lifeCycleStatus", null);

      if (sLifecycleState != null && sLifecycleState.length() > 0)
      {
         setXSLParameter("showLifecycle", true);
         String exception = propertiesXML.getPropertyValueByName("IsInExceptionState");
         boolean bInExceptionState;
         if (exception.equalsIgnoreCase("1"))
         {
            bInExceptionState = true;
            setXSLParameter("exceptionState", "Yes");
         }
         else
         {
            bInExceptionState = false;
            setXSLParameter("exceptionState", "No");
         }
         setXSLParameter("lifecycleState", sLifecycleState);
         boolean bCanSetState = adp.getSecurityRight(aState.objectStoreName, aState.selectedID, aState.objectType,
               MASK_CHANGE_STATE, false);

         // In a thick client window, don't offer state changes for the
         // document reserved by this object.
         if (IntegrationUtil.isThickClientWindow(controller) || IntegrationUtil.isThickSubWindow(controller))
         {
            String resId = "";
            Element reservation = propertiesXML.getPropertyByName("Reservation");
            if (reservation != null)
            {
               Element value = WcmXMLUtil.getChildElement(reservation, "value");
               if (value != null)
               {
                  resId = WcmXMLUtil.getChildElementText(value, "id");
                  if (resId.equalsIgnoreCase(aState.selectedID))
                  {
                     bCanSetState = false;
                  }
               }
            }
         }

         if (bCanSetState)
         {
            bShowApply = true;
            String[] states = adp.getLifecycleStates(aState.objectStoreName, aState.selectedID);
            int len = states.length;
            String demoteValue = null;
            if (bInExceptionState)
            {
               setXSLParameter("lifecycleState", wsException.toString(locale));
               setXSLParameter("clearExceptionString", "clear exception");
               // These doubles equal the integers setLifeCycle accepts: 4.194304E06 is 4194304,
               // 2.097152E06 is 2097152, 5.24288E06 is 5242880, 1.048576E06 is 1048576 and
               // 3.145728E06 is 3145728, each a multiple of 1048576 from 1 to 5. A changed value
               // here must change there too.
               setXSLParameter("clearExceptionValue", 4.194304E06);
            }
            else
            {
               // demoteValue trails the loop by one entry, so on a match it holds the previous
               // state. Demote and reset are offered only when the current state is not the first
               // entry, and promote only when it is not the last. Example: with states A, B, C and
               // current state B, demote targets A and promote targets C.
               for (int i = 0; i < len; i++)
               {
                  if (sLifecycleState.equalsIgnoreCase(states[i]))
                  {
                     if (demoteValue != null)
                     {
                        setXSLParameter("demoteString", demoteValue + wsDemote.toString(locale));
                        setXSLParameter("demoteValue", 2.097152E06);
                        setXSLParameter("resetString", wsReset.toString(locale));
                        setXSLParameter("resetValue", 5.24288E06);
                     }
                     if ((i + 1) < len)
                     {
                        setXSLParameter("promoteString", states[i + 1] + wsPromote.toString(locale));
                        setXSLParameter("promoteValue", 1.048576E06);
                     }
                  }
                  demoteValue = states[i];
               }
               setXSLParameter("currentValue", "0");
               setXSLParameter("lifecycleState", sLifecycleState + wsNoChange.toString(locale));
               setXSLParameter("setExceptionString", wsSetException.toString(locale));
               setXSLParameter("setExceptionValue", 3.145728E06);
            }
         }
         setXSLParameter("showApply", bShowApply);
      }
   }


   /**
    * Sets the page up in read only mode No editing capacity
    */
   public void setReadOnly(boolean bReadOnly) throws Exception
   {
      isReadOnly = bReadOnly;
   }

   /**
    * WCM Toolkit for showSingleProperty method
    * 
    * @param propertySymname property name to show
    * @throws Exception
    */
   public void showSingleProperty(String propertySymname) throws Exception
   {
      singleProperty = propertySymname;
   }

   /**
    * WCM Toolkit to remove the single property from the cached xml.
    */
   public void removeSingleProperty() throws Exception
   {
      String key = controller.getPageParameterString("PropertiesXMLKey");
      Document output = (Document) controller.getDataStore().getValue(key);
      WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(output);
      propsXML.removePropertyByName(singleProperty);
   }

   /**
     * WCM Toolkit for render method
    * 
    * @param Writer w
    * @throws Exception
    */
   public void render(Writer w) throws Exception
   {
      if (bRender)
      {
         w.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>");
         String formName = getFormName();
         // A read-only page has no form name, so no form element is written and the XSL receives
         // an empty formName.
         if (formName != null)
         {
            w.write("<form name='");
            w.write(formName);
            w.write("' id='");
            w.write(formName);
            w.write("' method='POST' action='");

            String sURL = (String) getModuleProperty("action");

            if (sURL != null && !sURL.equals(""))
            {
               w.write(sURL);
            }
            else
            {
               w.write(getBaseUrl());
            }
            w.write("'>");
            w.write(getEventFormFields());
         }
         else
         {
            setXSLParameter("formName", "");
         }
         if (bRenderProps)
         {
            super.render(w);
         }
         else
         {
            // display message that there are no viewable properties
            WcmString sNoProps = new WcmString(locale, "server.WcmPropertiesInfoPage.sNoProps",
                  "No&#160;Properties&#160;Available&#160;on&#160;this&#160;object");
            w.write("<tr>");
            w.write("<td>");
            w.write("<table cellSpacing='0' cellPadding='0' width='100%' border='0'>");
            w.write("<tbody><tr height='21' bgColor='#666666'>");
            w.write("<td class='wcmFormRowEven' width='12'>&#160;</td>");
            w.write("<td class='wcmFormRowEven'>");
            w.write(sNoProps.toString());
            w.write("</td></tr></tbody></table></td></tr>");
         }
         if (formName != null)
         {
            w.write("</form>");
         }
         w.write("</table>");

         // The exception popup is opened once: the list is placed in the data store under a key
         // per module and window, and the flag is cleared.
         Object showExceptions = getModuleProperty("showExceptions");
         if (showExceptions != null && exceptions != null && exceptions.size() > 0)
         {
            WcmDataStore dataStore = controller.getDataStore();
            String windowId = controller.getWindowId();
            String key = "_exceptionsKey." + getName() + '.' + windowId;
            dataStore.setValue(key, exceptions);
            String baseUrl = (String) dataStore.getValue("global.baseUrl");
            String exeUrl = baseUrl + "/utils/ExceptionPage.jsp" + '?' + "exceptionKey" + '=' + WcmEncodingUtil.encodeLabel(key) + '&'
                  + "windowId" + '=' + windowId;

            w.write("<script>\n");
            w.write("createWindowEx('");
            w.write(exeUrl);
            w.write("', '");
            w.write(WcmEncodingUtil.getRandomNumber());
            w.write("', 'no', 'no', 'yes', 'yes', 'yes', 700, 350, 'center', 'middle', 'yes');\n");
            w.write("</script>\n");

            setModuleProperty("showExceptions", null);
         }
      }
   }

   /**
    * Return properties XML based on mode 
    * This is WcmPropertiesInfoPage
    *   nType = 1 is add document
    *   nType = 5 is view-Properties
    *   nType = 2 is checkin document 
    * 
    * @throws Exception
    */
   protected Document getPropertiesXML() throws Exception
   {
      iaLogger.debug(DebugLevel.HIGH, "getPropertiesXML() - START in WcmPageMode {0}", Integer.toString(nType));

      Document PropertiesXML = null;
      try
      {
         Document docOutput;
         switch (nType)
         {
            case 4:
            case 8:
            case 13:
            case 25:
            case 1: // AddDocument.jsp

               // Create modes describe the chosen class together with the window's entry template;
               // with no class chosen yet the result is null.
               if (aState.classID != null)
               {
                  String entryTemplateId = (String) adp.getWindowProperty("EntryTemplateId");
                  iaLogger.debug(DebugLevel.HIGH, "getPropertiesXML() - Add action: calling adp.getClassProperties(...) for Object Store {0}, Class Id {1}, Entry Template {2}", aState.objectStoreName, aState.classID, entryTemplateId);
                  PropertiesXML = adp.getClassProperties(aState.objectStoreName, aState.classID, entryTemplateId, false);
               }
               break;

            case 5:
            case 6:
            case 7:
            case 15:
            case 26:
            case 2:
            case 22:
            case 23:
            case 14:
              
               docOutput = getOutputXML();
               // Existing-object modes take the class from the object's own output, which also
               // updates aState.classID for later steps.
               aState.classID = WcmXMLProperties.getXMLProperties (docOutput).getClassId();

               if (aState.classID != null)
               {
                  if (nType == 2)
                  {
                     String entryTemplateId = (String) adp.getWindowProperty("EntryTemplateId");
                     iaLogger.debug(DebugLevel.HIGH, "getPropertiesXML() - Checkin action: calling adp.getClassProperties(...) for Object Store {0}, Class Id {1}, Entry Template {2}", aState.objectStoreName, aState.classID, entryTemplateId);
                     PropertiesXML = adp.getClassProperties(aState.objectStoreName, aState.classID, entryTemplateId, false);
                  }
                  else
                  {
                     iaLogger.debug(DebugLevel.HIGH, "getPropertiesXML() - Neither Add nor Checkin action: calling adp.getClassProperties(...) for Object Store {0}, Class Id {1}", aState.objectStoreName, aState.classID);
                     PropertiesXML = adp.getClassProperties(aState.objectStoreName, aState.classID, false);
                  }
               }
               if (!isReadOnly && docOutput != null)
               {
                  // Keep the output just read so onSubmit edits that same Document.
                  adp.setWindowProperty(propCacheKey, docOutput, false);
               }
               break;
            default:
               PropertiesXML = null;
         }
      }
      catch (BadReferenceException e)
      {
         throw new WcmException(locale, "server.WcmPropertiesInfoPage.BadReferenceException",
               "Could not access properties");
      }

      iaLogger.debug(DebugLevel.HIGH, "getPropertiesXML() - END");

      return PropertiesXML;
   }

   /**
    * Return Output XML based on Page Mode <br>
    * This is WcmPropertiesInfoPage <br>
    * <ul>
    * <li> nType = 5 is view-Properties </li>
    * <li> nType = 2 is checkin document </li>
    * </ul>
    * 
    * @throws Exception
    */
   protected Document getOutputXML() throws Exception
   {
      Document docOutput = null;
      // A read-only page without the ShowProps class setting bypasses the window cache and reads
      // the properties again on each call. The result is not written back either, because writes
      // below need an editable page.
      if (isReadOnly && !bShowProps)
      {
         // read only: do not use the cached output
      }
      else
      {
         docOutput = (Document) adp.getWindowProperty(propCacheKey);
      }
      if (docOutput == null)
      {
         // use the properties passed under a data store key, if there is one
         String propertiesXMLKey = controller.getPageParameter("PropertiesXMLKey");
         if (propertiesXMLKey != null)
         {
            docOutput = (Document) controller.getDataStore().getValue(propertiesXMLKey);
         }
      }

      // Only checkin and info pages fetch from the server. Create modes return null here until a
      // class has been set or a PropertiesXMLKey is passed.
      if (docOutput == null && (nType == 2 || isInfoPage))
      {
         try
         {
            docOutput = (Document) adp.getWindowProperty(propCacheKey);
            if (docOutput == null)
            {
               // refreshLinkProperties decides whether the server is asked again
               docOutput = adp.getProperties(aState.objectStoreName, aState.selectedID, aState.objectType, null,
                     refreshLinkProperties);
            }
         }
         catch (Exception e)
         {
            throw new WcmException(locale, "server.WcmPropertiesInfoPage.cannotgetproperties",
                  "Error: Cannot access this object");
         }

         // The fetched output is cached only when the page is editable, so edits made by onSubmit
         // stay on the same Document between requests.
         if (!isReadOnly && docOutput != null)
         {
            adp.setWindowProperty(propCacheKey, docOutput, false);
         }
      }
      return docOutput;
   }

   /**
    * This method returns the form name. It is expected to return null in read only mode.
    * 
    * @return String - form name
    */
   public String getFormName()
   {
      if (isReadOnly == false)
      {
         return sFormName;
      }
      return null;
   }

   /**
    * This method sets the form name.
    * 
    * @param formName
    */
   public void setFormName(String formName)
   {
      sFormName = formName;
   }

   /**
     * WCM Toolkit onGetInfo method link to InfoPage
    * 
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @throws Exception
    */
   public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String sMimeType;

      onSubmit(request, response);

      String sReturnUrl = request.getParameter("returnUrl");
      String sObjectStoreName = request.getParameter("objectStoreName");
      String sId = request.getParameter("id");
      String sObjectType = request.getParameter("objectType");
      String sSelectedLabel = request.getParameter("label");
      sMimeType = request.getParameter("mimeType");
      String sClassID = request.getParameter("classId");

      // A document reached through a link property may have no mime type. The lookup failing is
      // ignored, and the redirect then carries the empty value.
      if (sObjectType != null && sObjectType.equalsIgnoreCase("document")
            && (sMimeType == null || sMimeType.length() == 0))
      {
         // Is a link property, get the mimetype
         String[] props = { "MimeType" };
         try
         {
            Hashtable propValues = adp.getPropertyValue(sObjectStoreName, sId,
                  WcmParameter.getObjectTypeInt(sObjectType), props);
            if (propValues.containsKey("MimeType"))
            {
               sMimeType = (String) propValues.get("MimeType");
            }
         }
         catch (Exception e)
         {
            // Cannot get mimetype
         }
      }

      // Empty string, so the redirect always carries a classId parameter.
      if (sClassID == null)
      {
         sClassID = "";
      }

      // set up redirect
      WcmURLBuilder url = new WcmURLBuilder(getEventUrl("WcmController", "GetInfo", null));
      url.addParameter("returnUrl", sReturnUrl);
      url.addParameter("objectStoreName", sObjectStoreName);
      url.addParameter("id", sId);
      url.addParameter("objectType", sObjectType);
      url.addParameter("label", sSelectedLabel);
      url.addParameter("mimeType", sMimeType);
      url.addParameter("classId", sClassID);
      response.sendRedirect(url.toString());
   }

   /**
     * WCM Toolkit onChangePage method
     * Stores the submitted properties and opens the target page as a popup
    * 
    * @param request servlet request
    * @param response servlet response
    * @throws Exception exception
    */
   public void onChangePage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {

      // Store all metadata properties.
      onSubmit(request, response);

      Document entryRecordProperties = null;
      if (nType == 1 || nType == 2)
      {
         // onSubmit
         Method method = WPRMUtil.getMethod(getParent(), "onSubmit", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            method.invoke(getParent(), request, response); // throws Exception
         }
         // onGetProperties
         method = WPRMUtil.getMethod(getParent(), "onGetProperties", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            entryRecordProperties = (Document) method.invoke(getParent(), request, response); // throws Exception
         }
      }


      String sTargetUrl = request.getParameter("targetUrl");
      String sObjectStoreName = request.getParameter("objectStoreName");
      String sPropertySymname = request.getParameter("propertySymname");
      String sPropertyValue = request.getParameter("propertyValue");
      String sChoiceId = request.getParameter("choiceId");
      String sId = request.getParameter("id");
      String sObjectType = request.getParameter("objectType");
      String sSelectedLabel = request.getParameter("label");
      String sMode = request.getParameter("mode");
      String authoringStateKey = request.getParameter("authoringStateKey");
      String clearProperty = request.getParameter("clearProperty");

      // A clear request only removes the property from the cached output and opens no popup.
      if (null != clearProperty && clearProperty.equalsIgnoreCase("true"))
      {
         WcmXMLProperties properties = new WcmXMLProperties(getOutputXML());
         properties.removePropertyByName(sPropertySymname);
         return;
      }

      if (entryRecordProperties != null)
      {
         // onGetKey
         Method method = WPRMUtil.getMethod(getParent(), "onGetKey", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

         if (method != null)
         {
            authoringStateKey = (String) method.invoke(getParent(), request, response); // throws Exception
         }

         if (authoringStateKey != null)
         {
            String oldKey = WcmAuthoringState.getKey(adp);
            WcmAuthoringState tempState = WcmAuthoringState.getInstance(adp, authoringStateKey);
            WcmAuthoringState.setKey(oldKey, adp);

            if (tempState.objectStoreName != null)
            {
               String tempObjectStore = WcmEncodingUtil.encodeLabel(tempState.objectStoreName);

               if (!tempObjectStore.equalsIgnoreCase(sObjectStoreName))
               {
                  // we got the correct osname
                  sObjectStoreName = tempObjectStore;
               }
            }
         }
      }

      // Only targets below the application base path may be opened; any other targetUrl is refused
      // before a popup is built.
      if (!isBasePathUrl(sTargetUrl))
      {
         throw new WcmException(locale, "server.WcmPropertiesInfoPage.illegalOperation",
               "Cannot complete operation on this object.");
      }

      WcmURLBuilder url = new WcmURLBuilder(sTargetUrl);
      url.addParameter("op", "SaveReturnURL");
      url.addParameter("objectStoreName", sObjectStoreName);
      url.addParameter("propertySymname", sPropertySymname);
      url.addParameter("propertyValue", sPropertyValue);
      url.addParameter("choiceId", sChoiceId);
      url.addParameter("id", sId);
      url.addParameter("objectType", sObjectType);
      url.addParameter("label", sSelectedLabel);
      url.addParameter("mode", sMode);
      // the selected object is passed as webFolder
      url.addParameter("webFolder", aState.selectedID);

      String key = "global.PropertiesXML" + System.currentTimeMillis();
      WcmDataStore dataStore = controller.getDataStore();
      if (entryRecordProperties != null)
      {
         dataStore.setValue(key, entryRecordProperties);
      }
      else
      {
         dataStore.setValue(key, getOutputXML());
      }
      url.addParameter("PropertiesXMLKey", key);

      // pass the authoring state key as a parameter

      if (authoringStateKey != null && authoringStateKey.length() > 0)
      {
         url.addParameter("authoringStateKey", authoringStateKey);
      }

      WcmURLBuilder myurl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");

      myurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getPageUrl()));

      url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(myurl.toString()));
      // check if the click came from the choice widget
      if (sTargetUrl.endsWith("WcmChoiceNavigationSelect.jsp"))
      {
         // The choice widget gets a window id of its own per choice list, so each one reuses its
         // own popup.
         url.addParameter("requestedWindowId", "choice_" + sChoiceId);
         String destinationUrl = url.toString();
         controller.openPopup(destinationUrl, null, 400, 450);
      }
      else
      {
         // not the lookup widget, opening property picker as a popup
         url.addParameter("windowIdMode", "CREATE_POPUP");
         String destinationUrl = url.toString();
         controller.openPopup(destinationUrl);
      }
   }

      
   /**
    * Returns whether the given URL points to a page below the application base path.
    */
   private boolean isBasePathUrl(String targetUrl) throws Exception
   {
      if (targetUrl == null)
      {
         return false;
      }
      String basePath = getBasePath();
      // The "/" after the base path is required. Example: with base path "/Workplace",
      // "/Workplace/properties/X.jsp" is accepted but "/WorkplaceX/page.jsp" is not.
      return basePath != null && targetUrl.startsWith(basePath + "/");
   }

   /**
    * WCM Toolkit Initialize Properties With Command Xml
    * Applies the properties passed in the command call to the output XML.
    * @param request servlet request
    * @param response servlet response
    * @throws Exception exception
    */
   public void initializePropertiesWithCommandXml(HttpServletRequest request, HttpServletResponse response)
         throws Exception
   {
      Document docProps = null;
      Document output = null;
      // Nothing is applied on read-only pages. Otherwise the output is written back to the cache
      // even when no property changed.
      if (isReadOnly)
      {
         // Nothing to do here.
         return;
      }
      output = getOutputXML();
      if (output == null)
      {
         // nothing to initialize
      }
      else
      {
         docProps = getPropertiesXML();
         if (docProps != null)
         {
            Map properties = (Map) IntegrationUtil.getCommandCall(controller).getParameters().get("propertiesXml");
            if (null != properties && properties.size() > 0
                  && propertiesUtil.initializeClientProps(output, docProps, request, properties, getController()))
            {
               adp.setModuleProperty("isChanged", Boolean.TRUE);
            }
         }

         adp.setWindowProperty(propCacheKey, output, false);
      }
   }

   /**
    * WCM Toolkit onSubmit method
    *  Stores the submitted form values in the output XML
    * @param request servlet request
    * @param response servlet response
    * @throws Exception exception
    */
   public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      if (isReadOnly)
      {
         /*
          * Nothing to do here.
          */
      }
      else
      {
         adp.setWindowProperty("changeprops", "YES", false);
         Document output = getOutputXML();
         if (output == null)
         {
            // nothing to update
         }
         else
         {
            Document docProps = getPropertiesXML();
            if (docProps != null)
            {
               try
               {
                  boolean changed = propertiesUtil.updateProps(output, docProps, request,
                        DateControlUtil.getLocale(getController()), controller, getName());
                  if (showCompoundDocument)
                  {
                     if (cdState != null) // Clear the cdenwrapper.
                     {
                        String compoundDocState = request.getParameter("CompoundDocumentState");
                        // A submitted CompoundDocumentState of "0" turns the document back into a
                        // simple one, so the pending child lists are dropped before the property
                        // itself is updated.
                        if (compoundDocState != null && compoundDocState.equals("0"))
                        {
                           cdState.setCRList(null);
                           cdState.setModifiedItemMap(null);
                           cdState.setNewItemMap(null);
                           cdState.isCompoundDocument = false;
                        }
                     }
                     changed |=  propertiesUtil.updateProp(output, docProps, null, "CompoundDocumentState", request, locale);
                  }

                  if (changed)
                  {
                     adp.setModuleProperty("isChanged", Boolean.TRUE);
                     // flag that the links info page has to get the latest properties
                     controller.getDataStore().setValue("_REFRESH_LINKS_INFO_PAGE_", new Boolean(true));
                  }
               } 
               catch (Exception e)
               {
                  // Thick client windows need the command call attached so their exception page
                  // can be shown; other windows get the original exception.
                  if (IntegrationUtil.isThickClientWindow(controller) || IntegrationUtil.isThickSubWindow(controller))
                  {
                     CommandCall cc = (CommandCall) controller.getWindowProperty("_COMMAND");
                     // Must display the exception page to the ThickClient.
                     throw new ThickClientIntegrationException(e, controller, cc);
                  }
                  else
                  {
                     throw e;
                  }
               }
            }

            adp.setWindowProperty(propCacheKey, output, false);
         }
      }

      if (nType == 1 || nType == 2)
      {
         String promoteValue = request.getParameter("promoteVersion");
         Boolean checkinAsMajorVersion = Boolean.FALSE;

         if (promoteValue != null)
         {
            // Only "1" counts as promote. Any other submitted value means a minor version, and
            // when nothing is submitted the earlier choice is kept. This runs even on read-only
            // pages.
            if (promoteValue.equalsIgnoreCase("1"))
            {
               checkinAsMajorVersion = Boolean.TRUE;
            }
         }
         else
         {
            // no value submitted, use the stored one if there is one
            Boolean promoteVersion = (Boolean) getModuleProperty("promoteVersion");
            if (promoteVersion != null)
            {
               checkinAsMajorVersion = promoteVersion;
            }
         }

         aState.setValue("checkinAsMajorVersion", checkinAsMajorVersion);
         setModuleProperty("promoteVersion", checkinAsMajorVersion);
      }
   }

   /**
     * WCM Toolkit System Properties onSubmit method
    *  Toggles whether the system properties are expanded
   * @param request servlet request
   * @param response servlet response
   * @throws Exception exception
   */
  public void onSystemProperties(HttpServletRequest request, HttpServletResponse response) throws Exception
  {

     // Always call onSubmit for the header.
     onSubmit(request, response);

     // The parameter names the current state: "1" collapses the section, any other value expands
     // it, and a missing parameter collapses it.
     String strExpandSystemProperties = request.getParameter("showSystemProperties");

     if (null != strExpandSystemProperties)
     {
        expandSystemProperties = (strExpandSystemProperties.equalsIgnoreCase("1") ? false : true);
     }
     else
     {
        expandSystemProperties = false;
     }

     Boolean expandProps = (expandSystemProperties ? Boolean.TRUE : Boolean.FALSE);
     adp.setModuleProperty("expandSystemProps", expandProps); // this is a window setting
  }


  /**
    * WCM Toolkit panel interface to initialize properties based on command
   * @param request servlet request
  * @param response servlet response
  * @throws Exception exception
  */
 public void panelInitClientProperties(HttpServletRequest request, HttpServletResponse response) throws Exception
 {
   // Making sure Page only gets its props initialized once
   if (adp.getModuleProperty("initPropsXML") == null)
   {
      adp.setModuleProperty("initPropsXML", Boolean.TRUE);
      // Always call onSubmit for the header.
      onSubmit(request, response);
      initializePropertiesWithCommandXml(request, response);
      adp.setModuleProperty("initPropsXML", Boolean.FALSE);
   }
 }

 public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
 {
   if (aState.objectType == BaseObject.TYPE_DOCUMENT)
   {
     String lifecycle = request.getParameter("lifeCycleStatus");
     if (lifecycle != null && lifecycle.length() > 0)
     {
       // The value "0" is what renderLifecycleProperties offers as "no change", so it is stored
       // only when it replaces an earlier choice. Any other submitted value is always stored and
       // later applied by setLifeCycle in panelFinish.
       if (savedLifeCycleStatus != null ||
         !lifecycle.equalsIgnoreCase("0"))
       {
         // User has changed value or the lifecycle status has been set
         savedLifeCycleStatus = lifecycle;
         setModuleProperty("lifeCycleStatus", lifecycle);
       }
     }
   }

   onSubmit(request, response);
 }

  /**
    * WCM Toolkit panelValidate method
    * Validates the selected class and the properties
   * @return boolean value to continue or not
  * @throws Exception exception
  */
 public boolean panelValidate() throws Exception
 {
   boolean valid = true;
   if (aState.classID != null)
   {
     valid = validateSelectedClass();
   }
   // Properties are validated only when the class passed. A non-empty exception list opens the
   // exception page and makes the result false.
   if (valid) // validate properties if the class is valid.
   {
     Document props = getPropertiesXML();

     Document output = getOutputXML();

     try
     {
       exceptions = propertiesUtil.validate(output, props,
         nType == 4 ||
         nType == 6 ||
         nType == 22,
         DateControlUtil.getLocale(getController()), getName(), getController());

       if (exceptions.size() > 0)
       {
         WcmPropertiesUtil.openExceptionPage(exceptions, controller, getName());
       }
       setModuleProperty("propertyExceptions", exceptions);
       valid = exceptions.size() == 0;
     } 
     catch (WcmException e)
     {
       if (IntegrationUtil.isThickClientWindow(controller) || IntegrationUtil.isThickSubWindow(controller))
       {
          CommandCall cc = (CommandCall) controller.getWindowProperty("_COMMAND");
          // Must display the exception page to the ThickClient.
          throw new ThickClientIntegrationException(e, controller, cc);
       }
       else
       {
          throw e;
       }
     }

     // When compound documents are hidden, pending child changes are dropped.
     if (!showCompoundDocument && cdState!= null)
     {
        cdState.setCRList(null);
        cdState.setModifiedItemMap(null);
        cdState.setNewItemMap(null);
     }

   }

   return valid;
 }

 /**
 * WCM Toolkit pageValidate method
 * This just returns true or false
 * @return boolean value for validation success or failure
* @throws Exception exception
*/
 public boolean pageValidate() throws Exception
 {
   Document props = getPropertiesXML();

   Document output = getOutputXML();

   try
   {
     exceptions = propertiesUtil.validate(output, props,
       nType == 4 ||
       nType == 6 ||
       nType == 22,
       DateControlUtil.getLocale(getController()),
       getName(), getController());

     return exceptions.size() == 0;
   }
   catch (Exception e)
   {
     return false;
   }
 }


 /**
    * WCM Toolkit for exceptions property
  * @return list of exceptions
  */
 public List getExceptions()
 {
   return exceptions;
 }

 /**
    * WCM Toolkit for getValidationErrors method
   * Not used by this class
  * @return list of validation errors
  */
 public Iterator getValidationErrors()
 {
   return null;
 }

  /**
   * WCM Toolkit panelFinish
   * Upon success
   * 1. Store the properties in the Object Store
   * 2. Clear the cached object properties
   * 3. Reset the page
  * @param request servlet request
 * @param response servlet response
 * @throws Exception exception
 */
public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
{
  Document output = getOutputXML();

  switch (nType)
  {
    case 2:
    case 5:
      // Exceptions may come from an earlier request, so the stored list is used. Modes 2 and 5
      // save only when validation found no property errors; the other modes save unconditionally.
      if (exceptions == null)
      {
        exceptions = (List) getModuleProperty("propertyExceptions");
      }
      if (exceptions == null || exceptions.size() == 0)
      {
        adp.setProperties(aState.objectStoreName, aState.selectedID, 1);
      }
      aState.selectedLabel = propertiesUtil.getDocumentName(output, config);
      // Clear cached object properties
      adp.setWindowProperty("objProps" + aState.objectStoreName + aState.selectedID, null, true);
      if (nType == 5)
      {
        setLifeCycle();
      }
      break;

    case 6:
      adp.setProperties(aState.objectStoreName, aState.selectedID, 2);
      // This will set new properties for a folder
      aState.selectedLabel = propertiesUtil.getFolderName(output, config);
      adp.setWindowProperty("objProps" + aState.objectStoreName + aState.selectedID, null, true);
      break;
    case 7:
      adp.setProperties(aState.objectStoreName, aState.selectedID, 15);
      // This will set new properties for a custom object
      aState.selectedLabel = propertiesUtil.getCustomObjectName(output, config);
      adp.setWindowProperty("objProps" + aState.objectStoreName + aState.selectedID, null, true);
      break;
    case 26:
     
      // This will set new properties for a link
      adp.setProperties(aState.objectStoreName, aState.selectedID, 1156);
      adp.setWindowProperty("objProps" + aState.objectStoreName + aState.selectedID, null, true);
      // Clear the refresh flags for the head and tail objects
      XMLLinks linksXML = XMLLinks.getXMLLinks(output);

      String linkId = linksXML
            .getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:id");
      String linkOS = linksXML
            .getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:objectstore/wcm:name");
      // Drop the refresh flags stored under the object store name and id of both link ends, so
      // their info pages do not read the properties again because of this change.
      getController().getDataStore().remove("_REFRESH_LINKS_INFO_PAGE_" + linkOS + linkId);
      linkId = linksXML
            .getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:id");
      linkOS = linksXML
            .getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:objectstore/wcm:name");
      getController().getDataStore().remove("_REFRESH_LINKS_INFO_PAGE_" + linkOS + linkId);
      break;
    default:
      break;
   }

   // reset runs before the view-right check, so the cached values are cleared even when the user
   // is then redirected to browsing.
   reset();

   // if the user can no longer view the object, go back to browsing
   if (isInfoPage && !isReadOnly)
   {
     // If the user can no longer view the object after saving, the page goes back to browsing.
     boolean canView = adp.getSecurityRight(aState.objectStoreName, aState.selectedID, aState.objectType,
       1L, true);

     if (!canView)
     {
       controller.sendRedirect(getBasePath() + "/Browse.jsp?eventName=StateChanged");
     }

   }

}

private void setLifeCycle() throws Exception
{
  if (aState.objectType == BaseObject.TYPE_DOCUMENT)
  {
    String lifecycle = (String) getModuleProperty("lifeCycleStatus", "");
    if (lifecycle != null && lifecycle.length() > 0)
    {
      int lifecycleState = Integer.parseInt(lifecycle);
      // Only these five values, which the lifecycle drop-down posts, trigger a server call. "0"
      // and any other number leave the state alone, and a non-numeric string makes parseInt throw
      // NumberFormatException.
      if (lifecycleState == 2097152
        || lifecycleState == 1048576
        || lifecycleState == 5242880
        || lifecycleState == 3145728
        || lifecycleState == 4194304)
      {
        try
        {
          adp.setLifecycleState(aState.objectStoreName, aState.selectedID, lifecycleState);
        }
        catch (RemoteServerException e)
        {
          // The improper-parameter fault is reported as missing rights; every other remote fault
          // and any other exception become the generic illegal-operation message.
          if (e.getFaultCode() == IMPROPER_PARAM)
          {
            // Invalid Rights
            throw new WcmException(locale, "server.WcmPropertiesInfoPage.accessRights",
              "You do not have rights to complete this operation.");
          }
          else
          {
            throw new WcmException(locale, "server.WcmPropertiesInfoPage.illegalOperation",
              "Cannot complete operation on this object.");
          }
        }
        catch (Exception e)
        {
          throw new WcmException(locale, "server.WcmPropertiesInfoPage.illegalOperation",
                "Cannot complete operation on this object.");
        }
        // Reload the properties after the state change
        String selId = (aState.objectType != BaseObject.TYPE_OBJECT_STORE) ? aState.selectedID : aState.objectStoreName;
        Document docOutput = adp.getProperties(aState.objectStoreName, selId, aState.objectType, null, true);
        // Refreshed output is stored under the per-object key the info page uses. This local
        // variable hides the propCacheKey field.
        String propCacheKey = "OutputXML" + aState.objectStoreName + aState.selectedID;
        adp.setWindowProperty(propCacheKey, docOutput, true);
      }
    }
  }
}

/**
    * WCM Toolkit cleanup method
  */
 public void cleanup() throws Exception
 {
   // the adp may not be initialized yet
   if (adp == null)
   {
      adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      aState = WcmAuthoringState.getInstance(adp);
   }

   savedLifeCycleStatus = null;
   setModuleProperty("lifeCycleStatus", null);
   adp.setWindowProperty("objProps" + aState.objectStoreName + aState.selectedID, null, true);
   setWindowProperty("canChangeCDState", null, false);
   setWindowProperty("showCompoundDocument", null, false);
   setWindowProperty("rootClassId", null, false);
 }

 /**
    * WCM Toolkit reset method
  */
 public void reset() throws Exception
 {
   // clear the property values cache
   if (!isReadOnly && adp != null && singleProperty == null)
   {
      adp.setWindowProperty(propCacheKey, null, false);
      adp.setModuleProperty("isChanged", null);
      adp.setModuleProperty("expandedXML", null);
      adp.setModuleProperty("expandedProperties", null);
      adp.setModuleProperty("expandedPropdescs", null);
      adp.setModuleProperty("expandedPropID", null);
      setModuleProperty("promoteVersion", null);
   }
   setModuleProperty(CLASS_KEY, null);
 }

 public boolean isModified() throws Exception
 {
   Boolean isChanged = (Boolean) adp.getModuleProperty("isChanged");
   return (isChanged != null && isChanged.booleanValue());
 }

 /**
    * WCM Toolkit method for isapplybuttonrequired
   * @return boolean value to indicate whether apply button is required
  * @throws Exception exception
  */
 public boolean isApplyButtonRequired() throws Exception
 {
   // in a client window with a multiSelect parameter the result is reversed
  
   String multiSelect = getController().getPageParameter("multiSelect");
   // A client window with a multiSelect parameter reverses the result.
   if (IntegrationUtil.isClientWindow(getController()) && multiSelect != null)
   {
     return isReadOnly; 
   }
   return !isReadOnly;
 }

 /**
    * WCM Toolkit for transform XML
   * Modify XML prior to Render to handle if value is a link
   * @param domSource source Document
  * @param type  type
  * @return Document
  * @throws Exception exception
  */
 protected Document transformXML(Document domSource, String type) throws Exception
 {

   // Modify XML prior to Render to handle if value is a link
   WcmDocumentImpl linksXML = new WcmDocumentImpl(domSource);

   NodeList links = linksXML.getNodeList("/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname='" + type
         + "']");

   for (int i = 0; i < links.getLength(); i++)
   {
     Node link = links.item(i);

     Element value = WcmXMLUtil.getChildElement((Element) link, "value");

     // Multi-valued properties have no direct value child and are left unchanged.
     if (value != null)
     // not multivalue
     {
       String mimeType = WcmXMLUtil.getChildElementText(value, "mimetype");

       if (mimeType == null || mimeType.length() <= 0)
       {
         // Is a link property, get the mimetype
         String objectStoreName = null;
         Element objectStore = WcmXMLUtil.getChildElement(value, "objectstore");
         if (objectStore != null)
         {
           objectStoreName = WcmXMLUtil.getChildElementText(objectStore, "name");
         }
         String objectType = WcmXMLUtil.getChildElementText((Element) link, "objecttype");
         // Assumes every matched property carries a numeric objecttype element.
         int numericObjectType = Integer.parseInt(objectType);
         String objectId = WcmXMLUtil.getChildElementText(value, "id");

         // Document values get their MimeType and folder values their ContainerType, both written
         // as a mimetype element. A failed lookup replaces the displayed name with "undefined
         // name".
         if (numericObjectType == BaseObject.TYPE_DOCUMENT && objectId != null && objectId.length() > 0 && objectStoreName != null && objectStoreName.length() > 0 && objectType != null
               && objectType.length() > 0)
         {
           // Get mimetype
           String[] props = { "MimeType" };
           try
           {
             Hashtable propValues = adp.getPropertyValue(objectStoreName, objectId,
                   numericObjectType, props);
             mimeType = (String) propValues.get("MimeType");
             if (mimeType != null && mimeType.length() > 0)
             {
               Element mimeTypeElement = linksXML.createChildElement(value, "mimetype", mimeType);
               value.appendChild(mimeTypeElement);
             }
           }
           catch (Exception e)
           {
             // Cannot get mimetype
             Element nameValue = WcmXMLUtil.getChildElement(value, "namevalue");
             if (nameValue != null)
             {
               WcmXMLUtil.setElementText(nameValue, wsUndefined.toString(locale));
             }
            }
         }
         else if (numericObjectType == BaseObject.TYPE_FOLDER && objectId != null && objectId.length() > 0 && objectStoreName != null && objectStoreName.length() > 0 && objectType != null
               && objectType.length() > 0)
         {
           // Get containertype
           String[] props = { "ContainerType" };
           try
           {
             Hashtable propValues = adp.getPropertyValue(objectStoreName, objectId,
                   numericObjectType, props);
             mimeType = (String) propValues.get("ContainerType");
             if (mimeType != null && mimeType.length() > 0)
             {
               Element mimeTypeElement = linksXML.createChildElement(value, "mimetype", mimeType);
               value.appendChild(mimeTypeElement);
             }
           }
           catch (Exception e)
           {
             // Cannot get containertype
             Element nameValue = WcmXMLUtil.getChildElement(value, "namevalue");
             if (nameValue != null)
             {
               WcmXMLUtil.setElementText(nameValue, wsUndefined.toString(locale));
             }
            }
         }
       }
     }
   }
   return domSource;
  }


  /**
     * WCM Process to set the class id
     * Normally only used after change of class
   * @param newClassId new classId
  * @throws Exception exception
  */
  public void setSelectedClass(String newClassId) throws Exception
  {
    // Choosing the class that is already set changes nothing, so cached edits survive.
    if (!newClassId.equals(aState.classID))
    {
      int objType = 1;
      // Map the page mode to the object type used to describe the class; modes not listed default
      // to 1.
      switch (nType)
      {
        case 1:
        case 2:
          objType = 1;
          break;
        case 4:
        case 22:
          objType = 2;
          break;
        case 8:
        case 23:
          objType = 15;
          break;
        case 13:
          objType = 1170;
          break;
        case 25:
          objType = 1156;
          break;
        default:
          break;
      }

      Document xmlClasses = adp.getSingleClassDescription(aState.objectStoreName, newClassId, objType);

      // Drop the cached class properties of the previously selected class so they are not reused.
      if (aState.classID != null && !aState.classID.equals(newClassId))
      {
        // Had a previous class selection
        adp.setClassProperty("classProps" + aState.objectStoreName + aState.classID, null, false);
      }

      aState.classID = newClassId;
      Document xmlOutput = (Document) adp.getWindowProperty(propCacheKey);

      switch (nType)
      {
        case 1:
        case 2:
          xmlOutput = propertiesUtil.updateDocClass(xmlOutput, xmlClasses, newClassId);
          break;
        case 4:
        case 22:
          xmlOutput = propertiesUtil.updateFolderClass(xmlOutput, xmlClasses, newClassId);
          break;
        case 8:
        case 23:
          xmlOutput = propertiesUtil.updateCustomObjectClass(xmlOutput, xmlClasses, newClassId);
          break;

        case 13:
         xmlOutput = propertiesUtil.updateSecurityPolicyClass(xmlOutput, xmlClasses, newClassId);
          break;
        case 25:
          xmlOutput = propertiesUtil.updateLinkClass(xmlOutput, xmlClasses, newClassId);
          break;
        default:
          break;
      }
      // Mode 14 gets its class updated in memory only; the result is not written back to the
      // cache.
      if (nType == 14)
      {
        // we don't keep cache XML changes here
      }
      else
      {
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(xmlOutput);
        
        // set objectStoreId
        xmlProperties.setObjectStoreId(aState.objectStoreName);
          
        // used only for thick clients.
       if (IntegrationUtil.isThickClientWindow(controller) && 
            nType == 1)
        {
          WcmSitePrefs sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
          AppIntPrefs appIntPrefs = sitePrefs.getAppIntPrefs();
          if (appIntPrefs.getUseFilenameAsTitle())
          {
            CommandCall cc = IntegrationUtil.getCommandCall(controller);
            Map properties = (Map) cc.getParameters().get("propertiesXml");
            String fileName;
            // DocumentTitle may come as a String or a String[], of which the first element is
            // used. For any other value, or when it is absent, the fileName page parameter
            // supplies the title.
            if (properties.containsKey("DocumentTitle"))
            {
              Object obj = properties.get("DocumentTitle");
              if (obj instanceof String)
              {
                fileName = (String)obj;
              }
              else if (obj instanceof String[])
              {
                String[] str = (String[])obj;
                fileName = str[0];
              }
              else
              {
                fileName = controller.getPageParameter("fileName");
              }
            }
            else
            {
              fileName = controller.getPageParameter("fileName");
            }

            xmlProperties.getPropertiesElement();
            xmlProperties.createPropertyElement(null, fileName, 
               "DocumentTitle", Integer.toString(8), false);
          }
        }
        adp.setWindowProperty(propCacheKey, xmlOutput, false);
      }
    }
  }

  /**
    * WCM onSetClass process
    * Called from call selectable class link
   * @param request servlet request
  * @param response servlet response
  * @throws Exception exception
  */
  public void onSetClass(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // Store all metadata properties.
    onSubmit(request, response);

    String classId = request.getParameter("id");

    if (classId != null && classId.length() != 0 )
    {
      boolean okay = true;

      // For links, determine whether or not this is a valid link addition.
      if (nType == 25)
      {
        // A rejected link class also turns the page read-only (see validateLinkClass).
        okay = validateLinkClass(classId);

        // reset the module props for expanded properties
        adp.setModuleProperty("expandedPropID", null);
        adp.setModuleProperty("expandedProperties", null);
        adp.setModuleProperty("expandedPropdescs", null);
      }
      
      if (okay)
      {
        Document docOutput = getOutputXML();
        WcmXMLProperties wcmProperties = new WcmXMLProperties(docOutput);
        String compoundDocumentState = null;

        if (nType == 1 || nType == 2)
        {

          // The current SecurityPolicy id is kept under a key per selected object, stored as ""
          // when there is none, because the class change below rebuilds the output.
          if (nType == 2)
          {
            // save the current SecurityPolicy id

            Element idElement = wcmProperties.getPropertyByName("SecurityPolicy", "/wcm:value/wcm:id");
            String currentId = WcmXMLUtil.getElementText(idElement);

            if (currentId != null)
            {
              aState.setValue("securityPolicyID_" + aState.selectedID, currentId);
            }
            else
            {
              aState.setValue("securityPolicyID_" + aState.selectedID, "");
            }
          }

          showCompoundDocument = getShowCompoundDocument(classId);
          if (showCompoundDocument && cdState != null && cdState.isCompoundDocument)
          {
             // set the compounddocumentstate back to what it was before the classselection event.
             compoundDocumentState = "1";
          }

          setWindowProperty("showCompoundDocument", Boolean.valueOf(showCompoundDocument), false);
        }

        setSelectedClass(classId);

        // A compound document keeps CompoundDocumentState "1" after the class change, which would
        // otherwise reset it.
        if (compoundDocumentState != null)
        {
           wcmProperties.setPropertyElement(null, "CompoundDocumentState", compoundDocumentState, "6", false, null);
        }
      }
    }
  }

  /**
     * WCM Toolkit for validateSelectedClass
  * @return boolean value to determine if class is selected
  * @throws Exception exception
  */
  private boolean validateSelectedClass() throws Exception
  {
    // Check to be sure the class selected is allowinst and selectable
    Document docOutput = (Document) adp.getWindowProperty(propCacheKey);
    // Without cached output a checkin page has nothing to check, so the class is accepted.
    if (docOutput == null && nType == 2)
    {
       return true;
    }
    WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docOutput);
    Element classDesc = xmlProperties.getClassdescElement();
    if (classDesc != null)
    {
      String sValue = WcmXMLUtil.getChildElementText(classDesc, "allowinst");
      // A class that allows no instances ("0") or that the user may not select ("0") is refused
      // and the exception page is opened.
      if (sValue != null && sValue.equals("0"))
      {
         ArrayList exceptions = new ArrayList();
         WcmException e = new WcmException(locale, "server.WcmPropertiesInfoPage.allowinst",
               "The selected {0} does not allow instances.", classLabel.getResource(locale));
         exceptions.add(e);
         WcmPropertiesUtil.openExceptionPage(exceptions, getController(), getName());
         return false;
      }
      sValue = WcmXMLUtil.getChildElementText(classDesc, "selectable");
      if (sValue != null && sValue.equals("0"))
      {
         ArrayList exceptions = new ArrayList();
         WcmException e = new WcmException(locale, "server.WcmPropertiesInfoPage.createinst",
               "The user does not have access rights to the selected {0}.", classLabel.getResource(locale));
         exceptions.add(e);
         WcmPropertiesUtil.openExceptionPage(exceptions, getController(), getName());
         return false;
      }
    }
    
    // For links, determine whether or not this is a valid link addition.
    if (nType == 25)
    {
      return validateLinkClass(aState.classID);
    }
    return true;
  }

  /**
     * WCM Toolkit Validating the link class id
   * @param classId  id of the class
  * @return boolean true or false depending on the results
  * @throws Exception exception
  */
  private boolean validateLinkClass(String classId) throws Exception
  {
    // Check the class against the link class settings of the objectstore
    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
    WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(aState.objectStoreName);
    String[] linkClassIDs = osPrefs.getLinkClassIDs();
    boolean[] linkClassSubClasses = osPrefs.getincludeLinkSubclasses();
    boolean[] linkAllowCreate = osPrefs.getAllowCreate();

    // Side effect: a refused link class also turns the whole page read-only, so getFormName
    // returns null, onSubmit stops storing values and isApplyButtonRequired flips, until something
    // calls setReadOnly(false).
    isReadOnly = !adp.checkLinkClass(aState.objectStoreName, classId, linkClassIDs, linkClassSubClasses, linkAllowCreate);

    if (isReadOnly)
    {
      ArrayList exceptions = new ArrayList();
      WcmException e = new WcmException(locale, "server.WcmPropertiesInfoPage.readonly",
            "The selected {0} is read-only.", classLabel.getResource(locale));
      exceptions.add(e);
      WcmPropertiesUtil.openExceptionPage(exceptions, getController(), getName());

    }

    return !isReadOnly;
  }

  /**
    * WCM Toolkit for getClassName method
   * @return String
  * @throws Exception exception
  */
  public String getClassName() throws Exception
  {
    String className = null;
    Document docOutput = (Document) adp.getWindowProperty(propCacheKey);
    if (docOutput != null)
    {
      className = WcmXMLObject.getXMLObject(docOutput).getClassName();
    }

    return className;
  }

 /**
    * WCM Toolkit setting whether the link to selectable class is shown or not
   * @param value flag to indicate if link is shown or not
  * @throws Exception exception
  */
  public void showSelectClassLink(boolean value) throws Exception
  {
    String sValue = "1";
    if (!value)
    {
      sValue = "0";
    }
    setXSLParameter("showSelectClassLink", sValue);
  }

  /**
    * WCM Toolkit for setting the root class id.
   * @param classId - Class ID to use as the root
  * @throws Exception exception
  */
  public void setRootClass(String classId) throws Exception
  {
    rootClassId = classId;
    setWindowProperty("rootClassId", rootClassId, false);
  }

  /**
    * Sets whether the compound document options are shown
   * @param value flag to indicate
  * @throws Exception exception
  */
  public void showCompoundDocument(boolean value) throws Exception
  {
     setWindowProperty("showCompoundDocument", Boolean.valueOf(value), false);
  }

   /** *********** Internal Class OVPReader *************** */

 public class OVPReader
 {
   private String type;
   private String id;
   private String name;
   private String linkname;
   private String objectstore;
   private String textprop;

   private static final String OVP_SELECT_BEGIN = "<selectovp>";
   private static final String OVP_SELECT_END = "</selectovp>";
   private static final String OVP_LINK_NAME = "//linkname";
   private static final String OVP_ID = "//id";
   private static final String OVP_TYPE = "//type";
   private static final String OVP_NAME = "//name";
   private static final String OVP_TEXT_PROP = "//textprop";
   private static final String OVP_OBJECTSTORE = "//objectstore";

   public boolean digest(String symName) throws Exception
   {
     // Uses the page's own property descriptions, so what it returns depends on the current page
     // mode.
     Document propDescs = getPropertiesXML();
     if (propDescs != null)
     {
       return digest(symName, propDescs);
     }

     return false;
   }

   public boolean digest(String symName, Document propDescs) throws Exception
   {
     if (propDescs != null)
     {
       WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(propDescs);
       Element propDesc = xmlPropDescs.getPropByName(symName);
       if (propDesc != null)
       {
         try
         {
           String description = XMLNodeUtil.getChildNodeText(propDesc, "desctext");
           if (description != null && description.length() > 0)
           {
             // Only the text from the <selectovp> start tag through the matching end tag is
             // parsed. Example: "Pick <selectovp><id>X</id><type>folder</type></selectovp> here"
             // is cut to the selectovp element.
             int index = description.indexOf(OVP_SELECT_BEGIN);
             if (index == -1)
             {
               return false;
             }
             else
             // get string till end tag for OVP
             {
               String ovpString = description.substring(index);
               index = ovpString.indexOf(OVP_SELECT_END);
               ovpString = ovpString.substring(0, index + OVP_SELECT_END.length());
               Document ovpDocument = WcmXMLUtil.getDocumentFromString(ovpString);

               WcmDocumentImpl xmlOvp = new WcmDocumentImpl(ovpDocument);

               type = xmlOvp.getElementText(OVP_TYPE);

               id = xmlOvp.getElementText(OVP_ID);

               linkname = xmlOvp.getElementText(OVP_LINK_NAME);

               name = xmlOvp.getElementText(OVP_NAME);

               textprop = xmlOvp.getElementText(OVP_TEXT_PROP);

               objectstore = WcmEncodingUtil.decodeLabel(xmlOvp.getElementText(OVP_OBJECTSTORE));

               // A definition needs both an id and a type; without them the normal selection page
               // is used.
               if (id == null || id.length() == 0 || type == null || type.length() == 0)
               {
                 return false;
               }
               // the name could be derived
               if (type != null && ((name == null) || (name.length() == 0))
                 && objectstore != null && objectstore.length() > 0)
               {
                 name = getName();
               }
                 return true;
               }
           }
         }
         catch (Exception e)
         {
           // an unreadable definition counts as no OVP
         }
       }
     }
     return false;
   }

   public void makeURL(WcmURLBuilder url) throws Exception
   {
     // objectType is added even when type is null. Stored searches also get objectId, folderId is
     // always set to the id, and a definition's object store replaces the one already on the URL.
     url.addParameter("objectType", type);
     if (type != null && type.equalsIgnoreCase("storedsearch"))
     {
       url.addParameter("objectId", id);
     }
     url.addParameter("folderId", id);
     if (linkname != null && linkname.length() > 0)
     {
       url.addParameter("linkName", WcmEncodingUtil.encodeLabel(linkname));
     }
     if (textprop != null && textprop.length() > 0)
     {
       url.addParameter("textProp", WcmEncodingUtil.encodeLabel(textprop));
     }
     if (name != null && name.length() > 0)
     {
       url.addParameter("folderName", WcmEncodingUtil.encodeLabel(name));
     }
     if (objectstore != null && objectstore.length() > 0)
     {
       url.removeParameter("objectStoreName");
       url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectstore));
     }
   }

   /**
    * Returns null when the definition is incomplete or the type has no title property, and returns
    * the id when the object has no value for that property.
    */
   private String getName() throws Exception
   {
     if (objectstore == null || id == null || type == null)
     {
       return null;
     }

     WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(WcmPropertiesInfoPage.this.getController());
     WcmObjectStorePrefs osp = config.getObjectStorePrefs(objectstore);
     String titleProp;

     switch (WcmParameter.getObjectTypeInt(type))
     {
        case BaseObject.TYPE_PUBLISH_TEMPLATE:
        case BaseObject.TYPE_DOCUMENT:
        case BaseObject.TYPE_WORKFLOWDEFINITION:
           titleProp = osp.getDocumentNameProperty();
           break;
        case BaseObject.TYPE_FOLDER:
           titleProp = osp.getFolderNameProperty();
           break;
        case BaseObject.TYPE_CUSTOMOBJECT:
           titleProp = osp.getCustomObjectNameProperty();
           break;
        default:
           return null;
     }

     String[] props =
     { titleProp };
     Hashtable propValues = WcmPropertiesInfoPage.this.adp.getPropertyValue(objectstore, id,
           WcmParameter.getObjectTypeInt(type), props);
     if (propValues.containsKey(titleProp))
     {
       return (String) propValues.get(titleProp);
     }
     else
     {
       return id;
     }
   }
 }

}
