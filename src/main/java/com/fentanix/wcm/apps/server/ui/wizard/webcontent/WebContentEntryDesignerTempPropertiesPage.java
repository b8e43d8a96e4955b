/*
 * Prepares the temporary-properties step of the entry template wizard. In mode 1, once the
 * authoring state has an object store name, it sets the authoring class ID, then adds target
 * object type, class ID and object store name property elements to the "OutputXML" window
 * property, taking the values from the "_entryTemplate" window property, and stores the result
 * back. Mode 2 uses the parent's start-page handling instead.
 */
package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryTempPropertiesWizardPage;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * This wizard page designs the temporary properties used to associate
 * an IBM FileNet Web Content object entry template with file system
 * content.
 * 
 */
public class WebContentEntryDesignerTempPropertiesPage extends  WcmEntryTempPropertiesWizardPage
{    
    public WebContentEntryDesignerTempPropertiesPage(int nMode) 
       throws Exception 
   { 
      super(nMode);
   }
    
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      restorePropObject();
      
      className = WebContentEntryTemplate.CLASS_NAME.toString(locale);
      
      if ( nType == 1) {
         // still waiting for object store selection otherwise
         if ( aState.objectStoreName != null && aState.objectStoreName.length() > 0) {
      
            // Taken from the protected getEntryTemplateClassId, so a subclass can supply a
            // different class ID.
            aState.classID = this.getEntryTemplateClassId();
         
            WebContentEntryTemplate wcmEntryTemplate = (WebContentEntryTemplate) 
               adp.getWindowProperty("_entryTemplate");
            // With no "_entryTemplate" window property, "OutputXML" is left as it was.
            if (wcmEntryTemplate != null) {
                Document doc = (Document)adp.getWindowProperty("OutputXML");
         
                WcmXMLProperties wcmXMLProperties = WcmXMLProperties.getXMLProperties(doc);
                wcmXMLProperties.getDocument();

                wcmXMLProperties.createPropertyElement(
                    null, 
                    "document", 
                    "TargetObjectType", 
                    "8", 
                    false);
             
                wcmXMLProperties.createPropertyElement(
                        null, 
                        wcmEntryTemplate.getClassDescId(), 
                        "TargetObjectClassId", 
                        "5", 
                        false);

                wcmXMLProperties.createPropertyElement(
                        null, 
                        wcmEntryTemplate.getObjectStoreName(), 
                        "TargetObjectStoreName", 
                        "8", 
                        false);
            
                // A class description is added only when no "OutputXML" document existed yet, so
                // an existing document keeps its own.
                if (doc == null) {
                    wcmXMLProperties.setClassDescription(
                        wcmXMLProperties.getDocument(),
                        aState.classID,
                        className,
                        "1",
                        "1"); 
                }
                // Writing the document back lets later steps read the added elements under
                // "OutputXML".
                adp.setWindowProperty("OutputXML", wcmXMLProperties.getThis(), false);
            }
         }
      } else if (nType == 2) {
          super.onStartPage(request, response);
      }
      // Runs in every mode, even when mode 1 is still waiting for an object store, so the promote
      // option and select-class link stay hidden.
      getPropertiesInfoPage().setXSLParameter("showPromote", false);
      getPropertiesInfoPage().setXSLParameter("showSelectClassLink", "0");
   }
   
   protected String getEntryTemplateClassId() {  
      return "{61f6f570-6f6b-4b39-a2f2-d3b9e33ad949}";
   }
}
