/*
 * Provides a wizard panel that hands rendering, saving, validation and reset to a
 * WcmPropertiesInfoPage, while tracking which cached properties XML and root class that page uses.
 * The XML is read from the authoring provider's window properties under propCacheKey. For nType 2
 * or 14 the key is made per object from the store name and selected ID; otherwise it is the shared
 * "OutputXML". onStartPage clears cached class data when the object store has changed, picks the
 * root class through getRootClassId, and sets whether the select-class link is shown. For nType 4,
 * a client-supplied root class must pass validateClassID, which redirects to a warning page when
 * it fails. isFinished becomes true after a start page or once the cached XML holds a properties
 * element.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WcmPropertiesWizardPage extends WcmUiModule implements
                                                         WcmSequencePanelInterface,
                                                         WcmPanelValidationInterface {
  /**
   * Module property key that keeps a class ID passed in for nType 25, so later requests that carry
   * no class parameter reuse it.
   */
  private static final String passedClassIdKey = "_PASSED_CLASS_ID_";
   private WcmAuthoringDataProvider adp;
   private WcmNavigationDataProvider ndp;
   private WcmPropertiesInfoPage ui;
   private WcmAuthoringState authorState = null;
   private WcmNavigationState navState;
   private String propCacheKey;
   private static final String sName="WcmPropertiesWizardPage";
   /**
    * Chooses both the cache key form and the root class; it is also passed to the wrapped info
    * page.
    */
   private int nType = 0;
   protected String className = null;
   private boolean isFinished = false;
   private WcmXMLProperties propertiesXML = null;
   private Document docProperties = null;

   private PrefsLabel classLabel;
   private PrefsLabel objectStoreLabel;
   
   private WcmController controller;

   /**
    * The info page is made here with the same type, and initialize later sets this module as its
    * parent.
    */
   public WcmPropertiesWizardPage(int type) throws Exception {
      setName(sName);
      nType = type;
      ui = new WcmPropertiesInfoPage(type);
   }

   public void initialize() throws Exception {
      controller = getController();
      classLabel = LabelConfiguration.getConfiguredLabel("Class");
      objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
      adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
      ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class.getName());
      ui.setParent(this);
      navState = WcmNavigationState.getInstance(ndp);

      authorState = WcmAuthoringState.getInstance(adp);
      // Example: store "OS1" and selected ID "X" give the key "OutputXMLOS1X"; every other nType
      // shares "OutputXML".
      if (nType == 2 || nType == 14) {
          propCacheKey = "OutputXML"+authorState.objectStoreName+authorState.selectedID;
      } else {
          propCacheKey = "OutputXML";
      }

      // The cached document may be absent at this point; isFinished loads it again later if
      // docProperties is still null.
      docProperties = (Document) adp.getWindowProperty(propCacheKey);
      propertiesXML = WcmXMLProperties.getXMLProperties(docProperties);
      super.initialize();
   }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String classId = getRootClassId(request);
        if(propCacheKey.equalsIgnoreCase("OutputXML"))
        {
            // The "objectStoreName" value holds the store for which a class was last chosen. If
            // previousOS is "OS1" and the current store is "OS2", the class properties under
            // "classProps"+"OS1"+classID and the shared XML are cleared, and classID is reset so a
            // class is chosen again below.
            String previousOS = (String)authorState.getValue("objectStoreName");
            if(previousOS != null && !previousOS.equals(authorState.objectStoreName))
            {
                adp.setClassProperty("classProps"+previousOS+authorState.classID,
                                     null, false);
                adp.setWindowProperty("OutputXML", null, false);
                authorState.classID = null;
                authorState.setValue("objectStoreName", null);
            }
            // The class is chosen only when none is set, which happens after the reset above or
            // after panelInit. The XML is then reloaded from the cache, because choosing the class
            // can change it.
            if(authorState.objectStoreName != null && authorState.classID == null)
            {
                /* The classId is obtained from getRootClassId() depending on nType. */
            	ui.setSelectedClass(classId);
                docProperties = (Document) adp.getWindowProperty(propCacheKey);
                propertiesXML = WcmXMLProperties.getXMLProperties(docProperties);
                // set the object store name to a non-null value
                authorState.setValue("objectStoreName", authorState.objectStoreName);
            }
        }
        // Document class choice comes from getRootClassId.
        ui.setRootClass(classId);
        //In some cases we don't want to show the select class link.
        String restrictClass = controller.getPageParameter("restrictDocClass");
        // restrictDocClass takes precedence over restrictClass, and the link is hidden only for a
        // case-insensitive "true".
        if (restrictClass == null)
        	restrictClass = controller.getPageParameter("restrictClass");
        
        if(restrictClass != null && restrictClass.equalsIgnoreCase("true"))
        	ui.showSelectClassLink(false);
        else
        	ui.showSelectClassLink(true);
        
        // For thick client integrations, initialize the properties from the incoming
        //   command object when the "initClientProps" parameter asks for it.
        if(IntegrationUtil.isThickClientWindow(controller)) {
            // The parameter is taken out of the command call's parameters rather than just read
            // from them.
            String initializeClientProperties = (String) (IntegrationUtil.getCommandCall(controller)).getParameters().remove("initClientProps");
            if (null != initializeClientProperties && initializeClientProperties.equalsIgnoreCase("true")) {
                ui.initializePropertiesWithCommandXml(request, response);
            }
        }
        // Once the start page has run, isFinished reports true right away.
        isFinished=true;
      
    }
    
   public void render(Writer w) throws Exception {
      ui.render(w);
   }

   public void panelInit() throws Exception {
       ui.reset();
       // For the shared cache key, clearing classID makes the next onStartPage choose the root
       // class again.
       if(propCacheKey.equalsIgnoreCase("OutputXML"))
       {
           authorState.classID = null;
       }
   }

   public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
      ui.reset();
   }
   
   public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
       ui.panelSave(request, response);
    }

   /** This interface method must be implemented by a user-interface module
    *  that can process its output content to verify whether or not the
    *  operation was successful, and if not, provide a Iterator
    *  context for relevant error messages.
    */
   public boolean panelValidate() throws Exception {
       return ui.panelValidate();
   }
   /**
    * No error iterator is supplied; the outcome is reported only through panelValidate.
    */
   public Iterator getValidationErrors() {
      return null;
   }

   public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
      ui.reset();
   }

   public String getFormName() {
      return ui.getFormName();
   }
   
   public boolean isFinished() throws Exception {

       if(isFinished)
           return true;

       // Before the start page has run, finishing is refused while the recorded store differs from
       // the navigation state's store.
       String previousOS = (String)authorState.getValue("objectStoreName");
       
       if(previousOS != null && !previousOS.equals(navState.objectStoreName))
           isFinished=false;
       else
       {
           // Loads the XML lazily, rebuilding the per-object key for nType 2 or 14 because the
           // selection may have changed since initialize.
           if (docProperties == null) {
               if (nType == 2 || nType == 14) {
                   propCacheKey = "OutputXML"+authorState.objectStoreName+authorState.selectedID;
               }
               docProperties = (Document) adp.getWindowProperty(propCacheKey);
               propertiesXML = WcmXMLProperties.getXMLProperties(docProperties);
           }
             Element properties = null;
         Element objectElement = propertiesXML.getObjectElement();
         if (objectElement != null)         	{
            properties = WcmXMLUtil.getChildElement(objectElement, "properties");
            // Finished only once the object element has a "properties" child; otherwise the flag
            // keeps its previous value.
            if (properties != null) {
               isFinished = true;
            }
         }
       }
       return isFinished;
   }

    /**
     * nType values without a case return null.
     */
    protected String getRootClassId(HttpServletRequest request) throws Exception {
       String classId = null;
       switch (nType) {
       case 1:
       case 2:
              // Document class is the default
              classId="{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
              // For client integration only, allow an override from the page parameters
              if(IntegrationUtil.isClientWindow(controller)) {
                  String rootClass = controller.getPageParameterString("rootDocClass");
                  if (rootClass == null)
                      rootClass = controller.getPageParameterString("rootClass");
                  // Client windows may override the class; rootDocClass is checked before
                  // rootClass, and an empty value is ignored.
                  if(rootClass != null && rootClass.length() > 0)
                  {
                     classId=rootClass;
                  }
              }
          break;
       case 4:
          classId="{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";
          // For client integration only, allow an override once it has been validated
          if(IntegrationUtil.isClientWindow(controller)) {
              // Here rootClass is checked before rootDocClass. Only the first value is used, and
              // the override must also pass validateClassID.
              String[] rootClass = controller.getPageParameters("rootClass");
              if (rootClass == null)
                  rootClass = controller.getPageParameters("rootDocClass");
              // Because of short-circuiting, validateClassID, which may redirect, is called only
              // for a non-empty value.
              if(rootClass != null && rootClass[0].length() > 0
                 && validateClassID(authorState.objectStoreName, rootClass))
              {
                 classId=rootClass[0];
              }
          }
          break;
       case 8:
       case 23:
           classId = "{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}";
           break;
       case 13:
       case 14:
           classId = "{9C78F00D-E098-419A-AE10-5D854757EC79}";
           break;
       case 22:
           classId = "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";
           break;
       case 25:
           /* The class id may be passed in as a page or query string argument. */
          classId = controller.getPageParameterString("rootDocClass");
          // Lookup order is the rootDocClass page parameter, the classId request parameter, then
          // the classId page parameter. Any value found is saved under passedClassIdKey, and when
          // none is found the saved value is used, with a fixed class as the last fallback.
          if (classId == null)
             classId = request.getParameter("classId");
             
          if(classId == null)
             classId = controller.getPageParameterString("classId");
          if(classId == null)
          {
             //fall back to the class id saved earlier.
             classId = (String)getModuleProperty(passedClassIdKey);
          }
          else
          {
             //save the class id that passed in to the ui module.
             setModuleProperty(passedClassIdKey, classId);
          }
          if (classId == null){
            //fall back to the default class.
            classId = "{21036306-574C-4917-B0F3-F181E215A536}";
          }
          break;
       default:
          break;
       }
       return classId;
    }
    
    /*
     * Redirects to a warning page when the object store does not contain the given root class. */ 
    private boolean validateClassID(String objectStoreName, String[] rootClassGuid) throws Exception {

        // Only the first ID is checked. On failure the method sends a redirect and returns false,
        // so the caller keeps the default class.
        if(!adp.isFolder(objectStoreName, rootClassGuid[0]))
        {
            WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath()+"/operations/WcmWarningPrompt.jsp"));
             url.addParameter("type", "1");
             WcmString pathValue = new WcmString(locale, "server.WcmPropertiesWizardPage.valuePath", "The {0} does not contain the specified {1}.", objectStoreLabel.getResource(locale), classLabel.getResource(locale));
             // The warning text and path label are localized and passed to the warning page as
             // parameters.
             url.addParameter("warning", pathValue.toString(), true);
             WcmString path = new WcmString(locale, "server.WcmPropertiesWizardPage.path", "Select folder in");
             url.addParameter("path", path.toString(), true);
             url.addParameter("pathValue", objectStoreName, true);
            CommandCall cc = IntegrationUtil.getCommandCall(controller);
            // We set a returnUrl to this WcmPropertiesWizardPage only if we are not in a command integration.
            if (cc.getParameters().get("objectStoreName") == null){
                WcmURLBuilder returnUrl = new WcmURLBuilder( WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));
                url.addParameter("returnUrl", returnUrl.toString());
                url.addParameter("returnTarget", getName());
                url.addParameter("returnEventName", "SelectRoot");
            } else {
                url.addParameter("cancelCommand", "1");
            }            
            controller.sendRedirect(url.toString());
            return false;
        }
        return true;
        
    }

    public WcmPropertiesInfoPage getPropertiesInfoPage() throws Exception 
    {
        return ui;
        
    }

}
