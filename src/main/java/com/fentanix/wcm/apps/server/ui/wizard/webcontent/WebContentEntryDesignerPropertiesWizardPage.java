package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.apps.server.ui.info.WcmPropDescsInfoPage;
import com.fentanix.wcm.apps.server.ui.info.webcontent.WebContentPropDescsInfoPage;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryDesignerPropertiesWizardPage;
import com.fentanix.wcm.apps.server.util.webcontent.WebContentPropertiesUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This wizard page performs properties designing tasks for a website
 * entry template. This class is used to render the properties step of
 * the Web Content entry designer.
 * 
 */
public class WebContentEntryDesignerPropertiesWizardPage 
    extends WcmEntryDesignerPropertiesWizardPage
  
{    
    /**
     * Shown in place of a class name for local section templates, which have no class picker.
     */
    private static final WcmString wsLocalSection = new WcmString(
        "server.WebContentEntryDesignerPropertiesWizardPage.localSection",
        "Local Section");

    public WebContentEntryDesignerPropertiesWizardPage(int type) throws Exception {
       super(type);
    }
    
    /**
     * Event handler for starting the page. For local section entry
     * templates, sets the class name and hides the select class link.
     * 
     * @param request The HTTP servlet request from the browser.
     * @param response The HTTP servlet response to the browser.
     * @throws Exception If an error occurs.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.onStartPage(request, response);
        // With no template in the window, the defaults from the superclass stay.
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
        if (entryTemplate != null)
        {
            String entryType = entryTemplate.getTypeName();
            // Local section templates get a fixed class label, and the select class link is
            // hidden.
            if (entryType.equals("localsection")) {
                WcmPropDescsInfoPage page = getPropertiesInfoPage();
                page.setXSLParameter("className", wsLocalSection.toString(locale));
                page.setXSLParameter("showSelectClassLink", "0");
            }
        }
    }
    
    /**
     * Intentionally empty, so this step shows no auto-classify checkbox.
     */
    protected void renderAutoClassifyCheckBox(Writer w) throws Exception {
       // do nothing
    }

    public void panelInit()
        throws Exception
    {
    }

    public NodeList getPropDescs() throws Exception {
       String xmlProperties = null;
          
       // Types 2, 22 and 23 read the per-object document and all others read "OutputXML". For
       // example, store "OS1" and ID "{A}" give key "OutputXMLOS1{A}".
       if (nType == 2 || nType == 22 || nType == 23) {
           xmlProperties = "OutputXML" + authorState.objectStoreName + authorState.selectedID;
       }
       else {
           xmlProperties = "OutputXML";
       }
       
       Document xmlDoc = (Document) adp.getWindowProperty(xmlProperties);
       Document propDescsOutputXML = this.getPropertiesInfoPage().getPropertiesXML();
       Document wcmXML = WebContentPropertiesUtil.createWCMPropDescs(xmlDoc, propDescsOutputXML);
       // Returns null when createWCMPropDescs yields no document.
       if (wcmXML != null){
           WcmXMLPropDescs props = new WcmXMLPropDescs(wcmXML);
           NodeList nodes = props.getNodeList(
                   "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc");
           return nodes;
       }
       return null;
    }
 
    protected void restorePropObject() throws Exception {
        Document xmlDocEntryDesigner = (Document)adp.getWindowProperty(
            "OutputXMLentryDesigner");
        if (xmlDocEntryDesigner != null) {
            // Only type 2 uses the per-object key here and in savePropObject. getPropDescs also
            // treats 22 and 23 that way.
            if (nType == 2) {
                adp.setWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID, xmlDocEntryDesigner, false);
            }
            else
                adp.setWindowProperty("OutputXML", xmlDocEntryDesigner, false);
        }
    }
    
    protected void savePropObject() throws Exception {
        Document xmlDoc = null;
        if (nType == 2) {
            xmlDoc = (Document)adp.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);
        }
        else
            xmlDoc = (Document)adp.getWindowProperty("OutputXML");
        // The current document is moved to "OutputXMLentryDesigner" and the plain "OutputXML" key
        // is cleared. For type 2 the per-object key keeps its document.
        adp.setWindowProperty("OutputXMLentryDesigner", xmlDoc, false);
        adp.setWindowProperty("OutputXML", null, false);
    }
    
    protected void configurePropertiesPage() throws Exception {
       
       ui = new WebContentPropDescsInfoPage(nType);
       ui.setParent(this);
    }
    
    /**
     * Return the root object class ID to be used in the class selection table.
     * Without a target class page parameter, a default class is used, or the
     * section class for section entry templates in mode 2.
     */
    protected String getRootClassId() throws Exception {
       String rootClassId = getController().getPageParameterString("targetObjectClassId");
       // Without the page parameter the default root applies. Any other or missing mime type keeps
       // it; the mime type comparison ignores case.
       if (rootClassId == null) {
           rootClassId = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
       
           if (this.nType == 2) {
               String mimeType = getController().getPageParameterString("mimeType");
               if (mimeType != null && (mimeType.equalsIgnoreCase("application/x-filenet-sectionentrytemplate")
                       || mimeType.equalsIgnoreCase("application/x-filenet-cfwsectionentrytemplate")))
                   rootClassId = "{3821592A-FFCE-4A5D-9C57-40D31019D0E8}"; // Web Section Entry
           }
       }
       
       return rootClassId;
    }
}
