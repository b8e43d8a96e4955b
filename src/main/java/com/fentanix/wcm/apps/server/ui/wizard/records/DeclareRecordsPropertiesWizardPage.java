/*
 * Properties step of the declare-records wizard: it prepares the property XML for the chosen
 * record class and fills in the document title. initialize registers the same authoring state key
 * as the classification page and reads the object store name, class ID and className from that
 * state. onStartPage runs processProperties only on the first start, guarded by the
 * initRMProperties flag in the state. processProperties starts from window properties and cached
 * class descriptions, and merges in the properties of the first stored document ID if one is
 * present. It then sets the title and writes the result to the OutputXML window property.
 */
package com.fentanix.wcm.apps.server.ui.wizard.records;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.wizard.WcmPropertiesWizardPage;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DeclareRecordsPropertiesWizardPage provides the record properties page
 * for declaring records.
 */
        
public class DeclareRecordsPropertiesWizardPage extends WcmPropertiesWizardPage implements WcmPanelValidationInterface, WcmSequencePanelInterface { 
    
    // data providers
    private WcmAuthoringDataProvider authoringDataProvider;
    private RecordsManageDataProvider rdp;
    
    // handles to state objects
    private WcmAuthoringState authorState;
    
    /**
     * The mode is passed unchanged to the base properties page.
     */
    public DeclareRecordsPropertiesWizardPage(int mode) throws Exception {
        super( mode );
    }

    public void initialize() throws Exception{
        locale = getController().getClientLocale();
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        rdp = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
        
        if (authoringDataProvider == null || rdp == null ){
            throw new WcmException(locale, "server.DeclareRecordsPropertiesWizardPage.DataProviderUndefined", 
                "Data provider undefined: {0}", getName());
        }

        // share the authoring state key with the classification page
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);

        // getInstance is called after setKey, and super.initialize runs last, once both providers
        // and the authoring state are in place.
        authorState = WcmAuthoringState.getInstance(authoringDataProvider);

        super.initialize();
    }    

    /**
     * The base page start runs first; this method then adds the record-specific XSL parameters.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception{
        super.onStartPage( request , response );
        
        className = (String)authorState.getValue("className");
        // recordClassName is set only once a class has been chosen.
        if ( className != null ) {
            getPropertiesInfoPage().setXSLParameter("recordClassName", className);
        }
        
        String init = (String)authorState.getValue("initRMProperties");  
        // The flag is stored as the string "true", so later starts skip processing while it
        // remains in the authoring state.
        if (init == null){
            processProperties( request, response );
            authorState.setValue("initRMProperties", "true");
        } 

        getPropertiesInfoPage().setXSLParameter("showSelectClassLink", "0");
    }
    
    /**
     * Gets the location of the default classification.
     */
    public String onGetLocation(String objectStoreName) throws Exception {
        // Returns null when the records provider, the scheme root path or the subfolder listing is
        // missing; otherwise it returns the location container found in the subfolder XML.
        String location = null;

        // Look up the location container below the classification scheme root
        if ( rdp != null ) {
            String defaultLocation = rdp.getClassificationSchemeRootPath( objectStoreName );
            if(defaultLocation != null) {
                String results = rdp.getContainerSubfolders( objectStoreName, defaultLocation, 2, null, false);
                if (results != null) {
                    location = WPRMUtil.findLocationContainer(WcmXMLUtil.getDocumentFromString(results));
                }
            }
        }

        return location;
    }    

    
    public void processProperties( HttpServletRequest request, HttpServletResponse response ) throws Exception{
    
        
        Document xmlDstProperties = (Document)authoringDataProvider.getWindowProperty("OutputXML");
        // OutputXML takes precedence over the template's properties; when it is absent, the
        // template copy is stored as OutputXML so later reads find it.
        if ( xmlDstProperties == null ) {
            xmlDstProperties = (Document) authoringDataProvider.getWindowProperty("recordTemplateProperties");
            if(xmlDstProperties != null) {
                authoringDataProvider.setWindowProperty("OutputXML", xmlDstProperties, false);
            }
        }
        
        Document xmlDstPropDescs = null;
        // Descriptions are looked up only when both the object store name and the class ID are
        // set; otherwise xmlDstPropDescs stays null for the merge below.
        if ( authorState.objectStoreName != null && authorState.objectStoreName.length() > 0
             && authorState.classID != null && authorState.classID.length() > 0 ) {
            String entryTemplateId = (String)authoringDataProvider.getWindowProperty("EntryTemplateId");
            String classPropertiesKey = authoringDataProvider.getClassPropertiesKey(authorState.objectStoreName, authorState.classID, entryTemplateId, false);
            xmlDstPropDescs = (Document)authoringDataProvider.getClassProperty(classPropertiesKey);
            // On a cache miss the template's descriptions are used and stored under the class key
            // for later lookups.
            if (xmlDstPropDescs == null) {
                xmlDstPropDescs = (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
                if (xmlDstPropDescs != null) {
                    authoringDataProvider.setClassProperty(classPropertiesKey, xmlDstPropDescs, false);
                }
            }
        }

        
        /************************************************************
        * update state from an existing document or from the template          
        ************************************************************/        
        // from an existing document (update classification scenario)
        // from the template (update template scenario)
        
        String srcDocIds = (String) authorState.getValue("id");  
        // The id value may list several IDs, but only the first one is read as the source
        // document.
        if (srcDocIds != null){
            String[] DocIds = WPRMUtil.transformToStringArray( srcDocIds );
            String srcObjectStoreName = (String)authorState.getValue("DOCobjectStoreName");
            
            Document xmlSrcProperties = null;
            Document xmlSrcPropDescs = null;
            // If the source document or its class cannot be read, null source XML is passed on to
            // the merge.
            if (DocIds[0] != null && srcObjectStoreName != null){
                xmlSrcProperties = authoringDataProvider.getProperties( srcObjectStoreName, DocIds[0], BaseObject.TYPE_DOCUMENT, null, true);
                if (xmlSrcProperties != null){
                    String classID = WcmXMLProperties.getXMLProperties( xmlSrcProperties ).getClassId();
                    if (classID != null){
                        xmlSrcPropDescs = authoringDataProvider.getClassProperties( srcObjectStoreName, classID, true );
                    }
                }
            }

            // The merge result, built for the current object store, class ID and className,
            // replaces the destination properties.
            xmlDstProperties = WPRMUtil.updateRecordProperties( xmlSrcProperties, 
                xmlSrcPropDescs, xmlDstProperties, xmlDstPropDescs, authorState.objectStoreName, authorState.classID, (String)authorState.getValue("className") );
        }
        
        // setting the document title
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
        // Which property holds the document name is configured per object store.
        WcmObjectStorePrefs osp = config.getObjectStorePrefs( authorState.objectStoreName);
        String docNameProp = osp.getDocumentNameProperty();
        
        WcmXMLProperties xDstProperties = WcmXMLProperties.getXMLProperties( xmlDstProperties );
        String primaryClassificationId = (String) authoringDataProvider.getWindowProperty("PrimaryClassificationId");  
        // The records provider returns property descriptions as an XML string built from the class
        // and the primary classification; only the value of the document name property is taken
        // from it.
        String newPropertiesDesc = rdp.getDocumentTitle( authorState.objectStoreName, authorState.classID, primaryClassificationId);
        if (newPropertiesDesc != null){
            WcmXMLPropDescs xPropDescs = WcmXMLPropDescs.getXMLPropDescs( WcmXMLUtil.getDocumentFromString( newPropertiesDesc) );
            Element propDesc = xPropDescs.getPropByName( docNameProp );
            if (propDesc != null){
                Element value = WcmXMLUtil.getChildElement(propDesc, "value");
                if (value != null){
                    String docTitle = WcmXMLUtil.getChildElementText(propDesc, "value");
                    if (docTitle != null){
                        Element docElement = xDstProperties.getPropertyByName( docNameProp);
                        
                        // Missing value and state children are created on the destination property
                        // before their text is set.
                        Element valueElement = WcmXMLUtil.getChildElement(docElement, "value");  
                        if (valueElement == null) {
                            valueElement = xDstProperties.getThis().createElement("value");
                            docElement.appendChild(valueElement);
                        }
                        WcmXMLUtil.setElementText(valueElement, docTitle);  
                    
                        Element stateElement = WcmXMLUtil.getChildElement(docElement, "state");
                        if (stateElement == null) {
                            stateElement = xDstProperties.getThis().createElement("state");  
                            docElement.appendChild(stateElement);
                        }
                        // The state element is set to "1" together with the title value.
                        WcmXMLUtil.setElementText(stateElement, "1");
                    }
                }
            }
        }
               
        // OutputXML is written even when nothing was merged or titled, so it always holds the last
        // processed result.
        authoringDataProvider.setWindowProperty("OutputXML", xmlDstProperties, false);
    }             
}
