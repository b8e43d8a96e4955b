/*
 * Moves the record template's property document between a long-lived window property and the
 * working "OutputXML" key, and fills it in when a type 1 template first reaches this page.
 * onStartPage always calls restorePropObject first, so any saved document is back under the
 * working key before the page decides whether to build a new one. Type 1 pins a fixed class and,
 * the first time, builds a property document with target properties taken from the
 * DeclareRecordsTemplate. Type 2 hands the rest of the start work to the superclass.
 * savePropObject and restorePropObject must stay mirror images, since each reads the key the other
 * writes.
 */
package com.fentanix.wcm.apps.server.ui.wizard.records;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryTempPropertiesWizardPage;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Page where properties is specified in designer wizard
 */
public class RMTempPropertiesWizardPage extends WcmEntryTempPropertiesWizardPage {

    /**
     * Constructor
     * 
     * @param mode
     *        Entry Template Type
     */
    public RMTempPropertiesWizardPage(int mode)
            throws Exception {

        super(mode);
    }

    /**
     * On start page event
     * 
     * @param request
     *        HTTP servlet request.
     * @param response
     *        HTTP servlet response.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Restore the PropObject.
        restorePropObject();

        // Types other than 1 and 2 skip both branches and only get the XSL parameters and class
        // name below.
        if (nType == 1) {
            // With no object store name, nothing in this branch runs, including the ShowProps
            // flag.
            if (aState.objectStoreName != null && aState.objectStoreName.length() > 0) {
                // Set the fixed class ID
                aState.classID = "{79954A4A-A14B-4099-B732-5C10AA22F7D0}";
                adp.setClassProperty("ShowProps", Boolean.TRUE);
               //Set the target properties for Scratch Entry Templates
                
                DeclareRecordsTemplate template = (DeclareRecordsTemplate) adp.getWindowProperty("_declareRecordsTemplate");
                if (template != null)
                {
                    Document docProperties = null;
                    docProperties = (Document) adp.getWindowProperty("OutputXML");
                    // Because restorePropObject has already run, a document saved on an earlier
                    // visit shows up here, so the build and the three target properties happen
                    // only once.
                    if (docProperties == null) {
                        WcmPropertiesUtil propertiesUtil = new WcmPropertiesUtil();
                        Document xmlClasses = adp.getObjectStoreClasses(aState.objectStoreName, BaseObject.TYPE_DOCUMENT, false);
                        docProperties = propertiesUtil.updateCustomObjectClass(docProperties, xmlClasses, aState.classID);
                        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
                        // The three target properties copy the template's type name, class
                        // description id and object store name; the literal codes are passed
                        // through unchanged.
                        xmlProperties.createPropertyElement(null, template.getTypeName(), "TargetObjectType",
                                "8", false);
                        xmlProperties.createPropertyElement(null, template.getClassDescId(),
                                "TargetObjectClassId", "5", false);
                        xmlProperties.createPropertyElement(null, template.getObjectStoreName(),
                                "TargetObjectStoreName", "8", false);

                        adp.setWindowProperty("OutputXML", docProperties, false);
                        // Saving moves the new document to "OutputXMLrecordTemplate" and clears
                        // "OutputXML". Restoring then copies it back under "OutputXML", so
                        // afterwards both keys hold the same document.
                        savePropObject();
                        restorePropObject();
                    }
                }
            }
        } else if (nType == 2) {
            super.onStartPage(request, response);
        }

        getPropertiesInfoPage().setXSLParameter("showPromote", false);
        getPropertiesInfoPage().setXSLParameter("showSelectClassLink",
                "0");

        // The displayed class name
        className = DeclareRecordsTemplate.CLASS_NAME.toString(locale);

    }

    /**
     * Restores the Property Object data.
     */
    protected void restorePropObject()
            throws Exception {

        // "OutputXMLrecordTemplate" is the long-lived copy that savePropObject writes.
        Document entryDesignerProperties = (Document) adp.getWindowProperty("OutputXMLrecordTemplate");
        if (entryDesignerProperties != null) {
            // Type 2 uses a key with the store name and selected id appended. For example, store
            // "OS1" and id "{A}" give "OutputXMLOS1{A}".
            if (nType == 2) {
                adp.setWindowProperty("OutputXML" + (aState.objectStoreName + aState.selectedID),
                        entryDesignerProperties, false);
            } else {
                adp.setWindowProperty("OutputXML", entryDesignerProperties, false);
            }
        } else {
            // When nothing has been saved yet, the working key is reset so no stale document stays
            // under it.
            adp.setWindowProperty("OutputXML", null, false);
        }

    }

    /**
     * Saves the Property Object data.
     */
    protected void savePropObject()
            throws Exception {

        Document entryDesignerProperties = null;
        // Uses the same key choice as restorePropObject, so type 2 reads the store-and-id key that
        // restore wrote.
        if (nType == 2) {
            entryDesignerProperties = (Document) adp.getWindowProperty("OutputXML"
                    + (aState.objectStoreName + aState.selectedID));
        } else {
            entryDesignerProperties = (Document) adp.getWindowProperty("OutputXML");
        }
        adp.setWindowProperty("OutputXMLrecordTemplate", entryDesignerProperties, false);
        adp.setWindowProperty("OutputXML", null, false);
    }

}
