package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This wizard page class is the base class used to design the
 * properties of an IBM FileNet Web Content object entry template.
 * 
 */
public class WebContentEntryPropertiesWizardPage 
   extends WebContentPropertiesWizardPage
{
    protected WcmAuthoringDataProvider authoringDataProvider = null;
    protected WcmAuthoringState authorState = null;
    protected WcmEntryTemplate entryTemplate = null;
    protected WcmDesignerPropertiesUtil propertiesUtil;
    
    protected int nType;

    /**
     * This constructor creates a wizard page for designing the
     * properties of an IBM FileNet Web Content object entry template.
     * 
     * @param type The mode of the wizard page.
     * @throws Exception If an error occurs.
     */
    public WebContentEntryPropertiesWizardPage(int type) 
       throws Exception 
   { 
      super(type);
      nType = type;
      propertiesUtil = new WcmDesignerPropertiesUtil();
   }
   
   public void initialize() throws Exception
   {
      authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider(
             WcmAuthoringDataProvider.class.getName());
      if (authoringDataProvider == null) {
         throw new WcmException(locale, 
             "server.WebContentEntryPropertiesWizardPage.DataProviderUndefined", "Data provider undefined: {0}", getName());
      }
      
      // Same key as the folder page, so both pages share one authoring state for the entry
      // template.
      WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
      this.authorState = WcmAuthoringState.getInstance(this.authoringDataProvider);
            
      // May still be null if the template is not yet stored. panelInit fetches it again in that
      // case.
      this.entryTemplate = (WcmEntryTemplate)
           authoringDataProvider.getWindowProperty(
                 "_entryTemplate");

      super.initialize();
   }
   
   /**
    * The onStartPage event handler performs the following tasks.
    * <ul>
    * <li> 1. Sets the right to promote based on version read only flag.
    * <li> 2. Sets the show promote based on version hidden flag.
    * <li> 3. Sets the class name from the entry template.
    * </ul>
    * 
    * @param request The HTTP servlet request from the browser.
    * @param response  The HTTP servlet response to the browser.
    * @throws Exception If an error occurs.
    */
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      super.onStartPage(request, response);
      
      // Set the right to promote.
      boolean bReadOnly = entryTemplate.getVersionReadOnly();
      // A read-only version setting removes the right to promote.
      getPropertiesInfoPage().setXSLParameter("rightToPromote", !bReadOnly);
      
      // Set the show promote depending on version hidden flag.
      boolean bHidden = entryTemplate.getVersionHidden();
      getPropertiesInfoPage().setXSLParameter("showPromote", !bHidden);
      
      // Set the class name
      className = entryTemplate.getClassDescName();
   }
   
   /**
    * This render function renders the properties step of the Web
    * Content entry template designer. It performs the following tasks.
    * <ul>
    * <li> 1. Sets the class name in the XSL parameters for the 
    *        properties XSL transformation.
    * <li> 2. Renders the properties wizard page.
    * </ul>
    * 
    * @param writer The writer object used to output the HTML.
    * @throws Exception If an error occurs.
    */ 
   public void render(Writer writer) throws Exception
   {
      // Set the class name in the XSL page parameter
      if (this.className != null) {
         this.getPropertiesInfoPage().setXSLParameter(
            "className", this.className);
      }
      
      // Render the rest of the page
      this.getPropertiesInfoPage().render(writer);
   }
   
   /**
    * Sets the promote version property from the entry template's
    * version value and, when an object store is selected, takes the
    * class ID from the entry template.
    * 
    * @throws Exception If an error occurs.
    */
   public void panelInit() 
      throws Exception
   {         
      super.panelInit();

      if (entryTemplate == null) {
         entryTemplate = (WcmEntryTemplate)
                 authoringDataProvider.getWindowProperty(
                       "_entryTemplate");
      }
      
      // "0" sets promoteVersion to true and any other non-empty value sets it to false. A null or
      // empty value leaves the property unchanged.
      String sVersion = entryTemplate.getVersionValue();
      if (sVersion != null && sVersion.length()  > 0) {
         if (sVersion.equals("0") ) {   
             getPropertiesInfoPage().setModuleProperty("promoteVersion", new Boolean(true));
         }
         else {
             getPropertiesInfoPage().setModuleProperty("promoteVersion", new Boolean(false));
         }
      }
      
      String entryClassId = entryTemplate.getClassDescId();
      // The template's class is adopted only when it is non-empty and an object store is selected.
      // ShowProps is then set so the properties display.
      if (entryClassId != null && entryClassId.length() > 0
          && this.authorState.objectStoreName != null)
      {
          this.authorState.classID = entryClassId;
          this.authoringDataProvider.setClassProperty(
                "ShowProps", Boolean.TRUE);
      }
   }
}
