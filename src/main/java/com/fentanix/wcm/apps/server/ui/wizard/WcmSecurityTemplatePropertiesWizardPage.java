package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmSecurityTemplatePropertiesInfoPage;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Wizard panel that hands rendering, saving, validation and finish to a
 * WcmSecurityTemplatePropertiesInfoPage built with the same mode.
 */
public class WcmSecurityTemplatePropertiesWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface
{
   private WcmSecurityTemplatePropertiesInfoPage ui;
   private static final String sName = "WcmSecurityTemplatePropertiesWizardPage";
   protected String className = null;
   private boolean isFinished = false;
   private WcmXMLProperties propertiesXML = null;

   public WcmSecurityTemplatePropertiesWizardPage(int type) throws Exception
   {
      this.setName(sName);
      // type is the wizard page mode. WcmSecurityTemplateWizard passes 16 when adding and 17 when
      // modifying.
      ui = new WcmSecurityTemplatePropertiesInfoPage(type);
   }

   public WcmSecurityTemplatePropertiesInfoPage getSecurityTemplatePropertiesInfoPage() throws Exception {
      return this.ui;
   }

   /**
    * Standard initialize method for all modules.  This module must be initialized to have
    * access to resources, beans etc...
    * @exception Exception
    */
   public void initialize() throws Exception
   {
      // The info page gets this module as its parent before super.initialize() runs.
      ui.setParent(this);
      super.initialize();
   }

   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      super.onStartPage(request, response);
      // Once the page has started, isFinished() returns true without looking at the properties
      // XML.
      isFinished = true;

   }

   public void render(Writer w) throws Exception
   {
      ui.render(w);
   }

   /**
    * Called right before this panel is called in a wizard module
    * @exception Exception
    */
   public void panelInit() throws Exception
   {
      ui.reset();
   }

   /**
    * Call when the wizard is canceled
    * @exception Exception
    */
   public void panelCancel(HttpServletRequest request,HttpServletResponse response) throws Exception
   {
      ui.reset();
   }

   /**
    * Save the page fields
    * @exception Exception
    */
   public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // call save on the security template properties info page
      ui.panelSave(request, response);

   }

   /**
    * Before finish is called on the wizard, this page must be valid
    * @exception Exception
    */
   public boolean panelValidate() throws Exception
   {
      boolean isValid = true;

      try
      {
         isValid = ui.panelValidate();
      }
      catch (WcmException wcmException)
      {

         // A WcmException from the info page is rethrown with its localized message. This page's
         // base URL is set as the return URL, so the error leads back here.
         String exceptionMsg = WcmException.getLocalizedMessage(getController().getClientLocale(), wcmException);
         WcmException exc = new WcmException(	getController().getClientLocale(),
                 "server.WcmSecurityTemplatePropertiesWizardPage.panelValidate",
                 "{0}",
                 exceptionMsg);

         // set return url
         String url = getBaseUrl();
         exc.setReturnUrl(url);

         // tell panel was invalid
         isValid = false;

         throw exc;
      }
      catch ( Exception e )
      {
         // Any other exception is wrapped the same way, using its raw message, which may be null.
         WcmException exc = new WcmException(	getController().getClientLocale(),
                 "server.WcmSecurityTemplatePropertiesWizardPage.panelValidate",
                 "{0}",
                 e.getMessage());

         // set return url
         String url = getBaseUrl();
         exc.setReturnUrl(url);

         // tell panel was invalid
         isValid = false;

         throw exc;

      }

      return isValid;
   }

   /**
    * Validation errors are not collected by this page; always returns null
    */
   public Iterator getValidationErrors()
   {
      // panelValidate catches errors in this page.  Thats why we dont have a return
      // of validationErrors here
      return null;
   }

   /**
    * Call when the Finish button is hit before we do anything
    * @exception Exception
    */
   public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {

      ui.panelFinish(request, response);

   }

   /**
    * Get the form name
    */
   public String getFormName()
   {
      return ui.getFormName();
   }


   /**
    * Returns true if this page is finished and the next button should be active.
    * Checks that the properties xml has a properties element.
    * @return boolean
    * @exception Exception
    */
   public boolean isFinished() throws Exception
   {
      if (isFinished == true) {
         return true;
      }

      Element properties = null;
      Element oObject = null;

      // The page counts as finished only when the object element has a "properties" child. A true
      // result is kept in isFinished, so later calls skip the lookup.
      if ( propertiesXML != null ) {

         oObject = propertiesXML.getObjectElement();

         if ( oObject != null ) {
            properties = WcmXMLUtil.getChildElement(oObject, "properties");
         }
      }

      if ( properties != null ) {
         isFinished = true;
      }

      return isFinished;
   }

}
