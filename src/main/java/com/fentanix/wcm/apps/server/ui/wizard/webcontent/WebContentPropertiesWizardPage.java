package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.apps.server.ui.info.webcontent.WebContentPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A wizard model for the properties info page that supports launch from command.xml.
 */
public class WebContentPropertiesWizardPage extends WcmUiModule implements
        WcmSequencePanelInterface, WcmPanelValidationInterface
{
   private WcmAuthoringDataProvider dp;

   private WebContentPropertiesInfoPage ui;

   private WcmAuthoringState state = null;

   // Cache key for the properties doc. In modes 2 and 14 the cache key
   // includes both repository and document id to handle
   // possible name clash.
   private String propCacheKey;

   private static final String sName = "WcmPropertiesWizardPage";

   private int nType = 0;

   protected String className = null;

   private boolean isFinished = false;

   private WcmXMLProperties propertiesXML = null;

   private org.w3c.dom.Document docProperties = null;

   /**
    * Construct.
    */
   public WebContentPropertiesWizardPage(int type) throws Exception
   {
      setName(sName);
      nType = type;
      // The info page is built with the same type, so its mode matches the cache key chosen in
      // initialize.
      ui = new WebContentPropertiesInfoPage(type);
   }

   /**
    * Initialise.
    */
   public void initialize() throws Exception
   {
      // Query reference to data provider
      dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      ui.setParent(this);

      state = WcmAuthoringState.getInstance(dp);

      // Get the properties object XML
      if (nType != 2
              && nType != 14)
      {
         // Outside modes 2 and 14, all documents share the single key "OutputXML", so only one
         // properties document is reachable per window.
         propCacheKey = "OutputXML";
      }
      else
      {
         // Key distinguishes between two different documents
         propCacheKey = new StringBuffer().append(
                 "OutputXML").append(
                 state.objectStoreName).append(state.selectedID).toString();
      }
      

      // Get class name
      docProperties = (org.w3c.dom.Document) dp.getWindowProperty(propCacheKey);
      // docProperties may be null when nothing is cached yet; isFinished tries the lookup again
      // later.
      propertiesXML = WcmXMLProperties.getXMLProperties(docProperties);
      super.initialize();
   }

   /**
    * Start this page in a panel.
    */
   public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      // With no properties document, className stays null and render passes no className
      // parameter.
      if (propertiesXML != null)
      {
         className = propertiesXML.getClassName();
      }

      // If the thick client launched the wizard, check for init called for to populate initial property info.
      if (IntegrationUtil.isThickClientWindow(getController()))
      {
         // remove() takes the parameter out of the command call, so seeding from command.xml runs
         // once per call rather than on every start.
         String initializeClientProperties = (String)IntegrationUtil
            .getCommandCall(getController()).getParameters().remove(
               "initClientProps");
         // The null check comes first; "true" is accepted in any letter case.
         if (null != initializeClientProperties
            && initializeClientProperties.equalsIgnoreCase("true"))
         {
            // seed the properties object with the values from the command.xml properties
            ui.initializePropertiesWithCommandXml(request, response);
         }
      }

      // this object has already been queried for the command.xml properties, no need to repeat it.
      isFinished = true;
   }

   /**
    * Render inside a panel.
    */
   public void render(java.io.Writer w) throws Exception
   {
      // If this is a class specified object type web form, add classname to render
      if (className != null)
         ui.setXSLParameter("className", className);
      ui.render(w);
   }

   /**
    * Initialize panel.
    */
   public void panelInit() throws Exception
   {
      ui.reset();
   }

   /**
    * Cancel panel.
    */
   public void panelCancel(HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      ui.reset();
   }

   /**
    * Save panel.
    */
   public void panelSave(HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      ui.panelSave(request, response);
   }

   /**
    * Validate.
    */
   public boolean panelValidate() throws Exception
   {
      return ui.panelValidate();
   }

   /**
    * Get error messages.
    */
   public Iterator getValidationErrors()
   {
      return null;
   }

   /**
    * Finish panel
    */
   public void panelFinish(HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      ui.reset();
   }

   /**
    * Get the name of the web form representing this page.
    */
   public String getFormName()
   {
      return ui.getFormName();
   }

   /**
    * Check whether the wizard should end.
    */
   public boolean isFinished() throws Exception
   {
      // used to initialize the properties with command.xml information
      if (isFinished)
         return true;

      // The document is fetched lazily here when initialize found none under its key.
      if (docProperties == null)
      {
         if (nType == 2
                 || nType == 14)
         {
            // The key is rebuilt from the current state values instead of reusing the one from
            // initialize. For example, store OS1 and id 42 give "OutputXMLOS142".
            propCacheKey = new StringBuffer().append(
                    "OutputXML").append(
                    state.objectStoreName).append(state.selectedID).toString();
         }
         docProperties = (org.w3c.dom.Document) dp.getWindowProperty(propCacheKey);
         propertiesXML = WcmXMLProperties.getXMLProperties(docProperties);
      }

      // Get properties element
      org.w3c.dom.Element properties = null;

      // Get object
      org.w3c.dom.Element oObject = propertiesXML.getObjectElement();
      // The page counts as finished only when the object element has a "properties" child;
      // otherwise false is returned and the wizard goes on. Once isFinished is true, nothing in
      // this class sets it back.
      if (oObject != null)
      {
         properties = WcmXMLUtil.getChildElement(oObject, "properties");
         if (properties != null)
            isFinished = true;
      }

      return isFinished;
   }

   /**
    * Get the properties info page that contains all properties fields editing user interface.
    * 
    * @return an object of class WebContentPropertiesInfoPage
    * @throws Exception
    */
   public WebContentPropertiesInfoPage getPropertiesInfoPage() throws Exception
   {
      return ui;
   }
}
