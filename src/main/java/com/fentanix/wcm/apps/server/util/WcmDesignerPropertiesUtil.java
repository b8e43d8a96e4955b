package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.BaseObject;

/**
 * This class is used to assist in setting and getting PropertyDescriptions for a Web Content Entry 
 * Template or Design.
 */
public class WcmDesignerPropertiesUtil extends WcmPropertiesUtil {


    public WcmDesignerPropertiesUtil() {
        super();
    }

    /** Get Properties xpath.  */
    public static final String XPath_PROPERTIES = "/wcm:response/wcm:objectset//wcm:properties";

    /** Get PropDescs xpath. */
    public static final String XPath_PROPDESCS =
        "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc" +
        "[wcm:issysgen!=1][wcm:issysowned!=1 or wcm:setability!=3][wcm:datatype!=1]";

    /** Get all PropDescs xpath. */
    public static final String XPath_ALL_PROPDESC =
        "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc";
    
    /**
     * Evaluated from the document element, so the path starts at objectset below the root.
     */
    private static final String PROPDESC_PATH = "objectset/objectstore/classdesc/propdescs/propdesc";

    /**
     * Document Class Properties that are filtered out of the properties list.
     *  Key is the symbolic name & Value is the name
     */
    protected static HashMap filterPropertiesMap = new HashMap();
    static {
    	  // Only the keys are consulted, in getPropertiesList. They are matched exactly and
    	  // case-sensitively against symname.
    	  filterPropertiesMap.put( "SourceDocument", "SourceDocument" );
    	  filterPropertiesMap.put( "RecordInformation", "RecordInformation");
    	  filterPropertiesMap.put( "SecurityTemplates", "SecurityTemplates");
    	  filterPropertiesMap.put( "DestinationDocuments", "DestinationDocuments");
    	  filterPropertiesMap.put( "ITXFormTemplate", "ITXFormTemplate");
    	  filterPropertiesMap.put( "FormPolicy", "FormPolicy");
    	  filterPropertiesMap.put( "MimeType", "MimeType");
            filterPropertiesMap.put( "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");
            filterPropertiesMap.put( "{71ee9b64-39d3-386c-bce3-c70549ca8829}", "{71ee9b64-39d3-386c-bce3-c70549ca8829}");
            filterPropertiesMap.put( "{8fc2bc09-a6b0-4322-9704-32618e080b30}", "{8fc2bc09-a6b0-4322-9704-32618e080b30}");
            filterPropertiesMap.put( "{d6f12400-a490-43e6-a3d9-3cddf9c58399}", "{d6f12400-a490-43e6-a3d9-3cddf9c58399}");
            filterPropertiesMap.put( "{59b5cb00-4d57-11d9-9669-0800200c9a66}", "{59b5cb00-4d57-11d9-9669-0800200c9a66}");

       // This symname is kept out of getPropertiesList. addCompoundDocumentStatePropDesc handles
       // it separately.
       filterPropertiesMap.put( "CompoundDocumentState", "CompoundDocumentState");
    }


    /**
     * Update a group of symbolic names from the submitted form.
     * 
     * @param outputDoc      - The Properties to update/create.
     * @param propDescsDoc   - The PropDescs to seed possible values and display info.
     * @param request        - The HttpServletRequest from the form submission.
     *
     * @return Returns true if changes have been made to the outputDoc.
     */
    public boolean updateProps(Document outputDoc,
            Document propDescsDoc,
            HttpServletRequest request) throws Exception {

        // Callers always get true, whether or not any propdesc passed the filter.
        boolean hasChanged = true;

	      List propDescsList = XMLNodeUtil.getSelectNodeList(propDescsDoc.getDocumentElement(), 
	      															         PROPDESC_PATH);

	      for (int i = 0 ; i < propDescsList.size(); i++) {
	      		Element propDesc = (Element) propDescsList.get(i);
	      		// Hidden and read-only propdescs are skipped, so their form fields are never read
	      		// here.
	      		if (isValidPropDesc(propDesc, false, false)) {
      		      updateProp(propDesc, request, outputDoc);
      		 	}  
      		 	
      	}	      

        return hasChanged;
    }

    /**
     * A propdesc is valid when issysgen and datatype are not "1", ishidden and isreadonly are not
     * "1" (unless that check is ignored), and, if issysowned is "1", setability is not "3". A
     * missing child counts as passing. Comparisons are exact, so only the text "1" or "3"
     * excludes.
     */
    public static boolean isValidPropDesc(Node propDescNode, boolean ignoreIsHidden, boolean ignoreIsReadOnly) throws Exception {	 
	  			boolean isValid = false;
	  				  			
	        String isSysGen = XMLNodeUtil.getChildNodeText(propDescNode, "issysgen");
	        
	        if ( (isSysGen == null) || (!isSysGen.equals("1")) ) {
		        String dataType = XMLNodeUtil.getChildNodeText(propDescNode, "datatype");
	
		        if ( (dataType == null) || (!dataType.equals("1")) ) {
			        String isHidden = (ignoreIsHidden)? null : XMLNodeUtil.getChildNodeText(propDescNode, "ishidden");
		
			        if ( (isHidden == null) || (!isHidden.equals("1")) ) {
				        String isReadOnly = (ignoreIsReadOnly)? 
				                   null : XMLNodeUtil.getChildNodeText(propDescNode, "isreadonly");
	
				        if ( (isReadOnly == null) || (!isReadOnly.equals("1")) ) {
				            String isSysOwned = XMLNodeUtil.getChildNodeText(propDescNode, "issysowned");
	
				            // A system-owned propdesc is kept only when setability is not "3". One
				            // that is not system-owned is kept whatever its setability.
				            if ( (isSysOwned != null) && (isSysOwned.equals("1")) ) {
				                String setability = XMLNodeUtil.getChildNodeText(propDescNode, "setability");
				
				                if ((setability == null) || (!setability.equals("3"))) {
						    
				                		isValid = true;
				                	}
				            } else {
				                isValid = true;
				            }
				        }
 					}
				}
	  		}

	  		return isValid;
    }

    /**
     * Update a single symbolic name from the submitted form.
     * 
     * @param outputDoc      - The Properties to update/create.
     * @param propDescsDoc   - The PropDescs to seed possible values and display info.
     * @param request        - The HttpServletRequest from the form submission.
     * @param symName        - The symbolic name of the Property to be updated.
     */
    public void updateProp(Document outputDoc,
            Document propDescsDoc,
            HttpServletRequest request,
            String symName) throws Exception {

        ArrayList propNodeList = 
            XMLNodeUtil.getSelectNodeList(propDescsDoc.getDocumentElement(), 
                                             PROPDESC_PATH);
        
        Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propNodeList, "symname", symName);
        
        // An unknown symname leaves outputDoc unchanged.
        if (propDescNode != null) {
        		updateProp((Element) propDescNode, request, outputDoc);
        }

    }
    
    
    private void updateProp(Element propDesc, HttpServletRequest request, Document outputDoc) throws Exception{
	    	         String id = WcmXMLUtil.getChildElementText(propDesc, "id");
	    	         String symName = WcmXMLUtil.getChildElementText(propDesc, "symname");
	    	         String dataType = WcmXMLUtil.getChildElementText(propDesc, "datatype");
	    	         // Form fields are named after the symname. For example, "Title" is read from
	    	         // "TitleEdit" and "TitleRequired".
	    	         String newValue = 
	    	             request.getParameter(new StringBuffer().append(symName).append("Edit").toString());

	    	         boolean readonly = false;
	    	         boolean hidden = false;

	    	         if (newValue != null) {
	    	             // Edit values map as follows: "2" means read-only, "3" means read-only
	    	             // and hidden, "4" means hidden. Anything else, or no parameter at all,
	    	             // writes "0" for both.
	    	             if ((newValue.equals("2")) || (newValue.equals("3"))) {
	    	                 readonly = true;
	    	             }

	    	             if ((newValue.equals("3")) || (newValue.equals("4"))) {
	    	                 hidden = true;
	    	             }
	    	         }

	    	         // Update Access Attributes.
	    	         updateProperty( outputDoc, id, dataType, symName, "isreadonly",
	    	             (readonly ? "1" : "0") ); 
	    	         updateProperty( outputDoc, id, dataType, symName, "ishidden",
	    	             (hidden ? "1" : "0") );
	    	             
	    	         // Update Required Attribute.
	    	         newValue = request.getParameter(
	    	             new StringBuffer().append(symName).append("Required").toString());
	    	         // A missing Required parameter, as from an unchecked box, clears the flag.
	    	         // Any value that is present is written as it stands.
	    	         if (newValue == null) newValue = "0";

	    	         updateProperty( outputDoc, id, dataType, symName, "isvalreq", newValue );
    }
    
    /**
     * Update the Designer properties XMLs that are required for updating entries from the new-entry
     * page.
     * 
     * @param adp             - The WcmAuthoringDataProvider.
     * @param authorState     - The WcmAuthoringState.
     * @param entryTemplate   - The WcmEntryTemplate
     * @param mode            - The mode the page was loaded in.
     */
    public void updateEntryTemplatePropertiesXMLs(WcmAuthoringDataProvider adp,
                                                     WcmAuthoringState authorState,
                                                     WcmEntryTemplate entryTemplate,
                                                     int mode) throws Exception {

        String entryTemplateId = (String) adp.getWindowProperty("EntryTemplateId");

        // Get the propDescsCE with the entry template properties included.
        Document docPropDescsCE = adp.getClassProperties(authorState.objectStoreName,
                                                         authorState.classID,
                                                         entryTemplateId, true);

        // Update the propDescsCE with the values from the entry template.
        Document docPropDescsET = entryTemplate.getPropDescsNormalized();
        // The template values are merged first, then the order is applied, and only then is the
        // document saved and read/write nodes selected. This way both the stored propdescs and
        // propDescList reflect the merged, reordered result.
        updatePropDescs(docPropDescsCE, docPropDescsET, true, true);

        // Re-organize the propdescs based on Entry Template order
        String[] propDescsOrderList = getPropDescsList(docPropDescsET);
        // Null when the template has no valid propdescs, in which case the class order is kept.
        if (propDescsOrderList != null && propDescsOrderList.length > 0) {
            organizePropertyDescritionsBySymbolicName(docPropDescsCE, propDescsOrderList);
        }
        
        // Save the new propDescs.
        adp.setClassProperty(adp.getClassPropertiesKey(authorState.objectStoreName,
                                                       authorState.classID,
                                                       entryTemplateId, false),
                                                       docPropDescsCE, false);

        
        // Save a copy of the propdesc nodes that will be read/write
        List propDescList = XPathUtil.selectNodes(docPropDescsCE.getDocumentElement(), 
				                                                              XPath_PROPDESCS,
                                                         XPathUtil.WCM_NS);

        // When mode is 2, the output starts from the selected entry's stored properties instead of
        // being built from the template alone.
        if (mode == 2) {
            
            // Start with the Document properties of the selected entry.
            Document propertiesCE = adp.getProperties( authorState.objectStoreName,
                                                       authorState.selectedID, 
                                                       BaseObject.TYPE_DOCUMENT, 
                                                       null, 
                                                       false );

            Document properties = entryTemplate.getPropertiesNormalized( propDescList, 
                                                                         propertiesCE,
                                                                         true ); 

            // The key appends store name and selected ID with no separator. For example, "OS1" and
            // "42" give "OutputXMLOS142". Other modes use plain "OutputXML".
            adp.setWindowProperty(new StringBuffer("OutputXML")
                .append(authorState.objectStoreName).append(authorState.selectedID).toString(),
                    properties, false );
        } else {
            // Create a new Properties.xml with the results.
            Document properties = entryTemplate.getPropertiesNormalized( propDescList, true );
            adp.setWindowProperty("OutputXML", properties, false); 
        }
    }    

    /**
     * Methos to update a PropDescs based on another PropDescs document.  This is the base
     * method which will update all possible values for the propdef based on the source document
     * and for optionally accept values from the source document for a series of access attributes.
     * Normally Designer will override all attributes except when updating an Entry from add-entry
     * or edit-entry.  At that time it is only desired that the possible values be updated.
     * 
     * @param propDescsCE             - The propDescs to update.  
     * @param propDescsET             - The PropDescs to obtain values from.
     * @param includeAccessAttributes - Also update: isReadOnly, isHidden & isValReq.
     * @param setStateNode						- Indicates <state> element to be added, tracking whether the
     *																	default value has changed based on the templates
     *																	configuration.
     */
    public boolean updatePropDescs(
   	    Document propDescsCE, 
        Document propDescsET,
        boolean includeAccessAttributes,
        boolean setStateNode) throws Exception {

        boolean modified = false;

        WcmXMLPropDescs xmlPropDescsCE = WcmXMLPropDescs.getXMLPropDescs(propDescsCE);
        
     	 	List propDescsList = 
     	 		XMLNodeUtil.getSelectNodeList(propDescsCE.getDocumentElement(), PROPDESC_PATH);
     	 	
        ArrayList etPropDescList = 
            	XMLNodeUtil.getSelectNodeList(propDescsET.getDocumentElement(), PROPDESC_PATH);

        String defaultValue = null;
        String cePropDefValue = null;

        for (int i = 0; i < propDescsList.size(); i ++) { 
							
            boolean isDifferent = false;
				
            Element propDescCE = (Element) propDescsList.get(i);
        		
            // Hidden and read-only flags are ignored so that hidden or read-only class properties
            // still take template values.
            if (isValidPropDesc(propDescCE, true, true) ) {
	
                String symName = WcmXMLUtil.getChildElementText(propDescCE, "symname");
	
                Element propDescET = (Element) 
                    XMLNodeUtil.getChildNodeWithValue(etPropDescList, "symname", symName);
                // Only process property descriptions for which we have a normalized
                // propDesc from the template and that are user-changeable.
                if (propDescET != null) {
          
                    // isreadonly and ishidden always follow the template. isvalreq is only taken
                    // when the class value is "0", so a template cannot make a required property
                    // optional.
                    if (includeAccessAttributes) {
                        // Retrieve template property description access attributes.
                        setPropDescElementValue(propDescCE, propDescET, "isreadonly", true); 
                        setPropDescElementValue(propDescCE, propDescET, "ishidden", true);
                        setPropDescElementValue(propDescCE, propDescET, "isvalreq", false);
                    }
	          
                    // Update propDescET possible values.
                    Element propDescDef = WcmXMLUtil.getChildElement(propDescET, "propdef");
	        	    	
                    if (propDescDef != null) {
                        String cardinality = WcmXMLUtil.getChildElementText(propDescET, "cardinality");
						
                        // A missing cardinality goes down the single-valued path. Any non-zero
                        // number is multi-valued. Non-numeric text throws NumberFormatException.
                        if ( (cardinality != null) && (Integer.parseInt(cardinality) != 0)){
			        				
                            Element values = WcmXMLUtil.getChildElement(propDescDef, "values");
			
                            if (values != null) {
			    	    					
                                // Check if choicelist exists
                                Element choices = WcmXMLUtil.getChildElement(propDescCE, "choices");
                                // Without a class choice list, every template value is kept.
                                if (choices != null) {
				    	    					
                                    NodeList listValues = values.getChildNodes();
                                    for (int j = 0; j < listValues.getLength(); j++) {
			
                                        Node value = listValues.item(j);
                                        defaultValue = WcmXMLUtil.getElementText((Element)value);
                                        // Values with empty text are kept without checking them
                                        // against the choice list.
                                        if (defaultValue != null && defaultValue.length() > 0) {
                                            boolean found = false;
			                            
                                            List valueList = 
                                                XPathUtil.selectNodes(choices, ".//wcm:value", XPathUtil.WCM_NS);
                                            if (valueList != null && valueList.size() > 0) {
			                                   
                                                Iterator it = valueList.iterator();
                                                while (it.hasNext()) {
                                                    Node cevalue = (Node)it.next();
                                                    if (cevalue != null) {
                                                        String choiceValue = WcmXMLUtil.getElementText((Element)cevalue);
                                                        if (choiceValue != null && choiceValue.equalsIgnoreCase(defaultValue)) {
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
			                          
                                            // Drop values that are not in the choicelist.
                                            if (!found) {
                                                // Removing a node shifts the live NodeList down by
                                                // one, so j is stepped back to look at the same
                                                // index again. The removal happens inside the entry
                                                // template document, so the caller's propDescsET
                                                // also loses every dropped value.
                                                values.removeChild(value);
                                                j--;
                                            }
                                        }
                                    }
                                }
				                      
                                // A node from another document cannot be appended directly in DOM,
                                // so a deep copy is imported into the class document first.
                                Node importedValues = propDescsCE.importNode(values, true);
				
                                propDescDef = WcmXMLUtil.getChildElement(propDescCE, "propdef");
			
                                propDescDef.appendChild(importedValues);
                                // Marked changed whenever the template supplies a values element,
                                // even if every value was dropped.
                                isDifferent = true;
			
                            } // Values exist
                        } else { // Card = single
                            // Stays true when the template default is empty, when the class has no
                            // choices, or when its choice list holds no values.
                            boolean validChoiceValue = true;
												
                            defaultValue = WcmXMLUtil.getElementText(propDescDef);
                            if (defaultValue != null && defaultValue.length() > 0) {
                                // Check if choicelist exists
                                Element choices = WcmXMLUtil.getChildElement(propDescCE, "choices");    
                                if (choices != null) {
												                   
                                    List valueList = XPathUtil.selectNodes(choices, ".//wcm:value", XPathUtil.WCM_NS);    
                                    if (valueList != null && valueList.size() > 0) {
                                        String choiceValue;
                                        boolean found = false;
                                        Iterator it = valueList.iterator();
                                        while (it.hasNext()) {
                                            Node value = (Node)it.next();
                                            if (value == null) {
                                                continue;
                                            }
                                            choiceValue = WcmXMLUtil.getElementText((Element)value);
                                            if (choiceValue != null && choiceValue.equalsIgnoreCase(defaultValue)) {
                                                found = true;
                                                break;
                                            }
                                        }
								    	    			            
                                        if (!found) {
                                            validChoiceValue = false;
                                        }
                                    }
                                }
                            }
							
                            Element cePropDescDef = WcmXMLUtil.getChildElement(propDescCE, "propdef");
									
                            if (cePropDescDef != null) {
                                if (validChoiceValue) {
                                    // Captures the class default before it is overwritten. This
                                    // old value is what the state comparison uses.
                                    cePropDefValue = WcmXMLUtil.getElementText(cePropDescDef);	
                                    // An empty propdef has no text node to rewrite, so a new one
                                    // is appended instead.
                                    if (cePropDescDef.getFirstChild() != null) {
                                        WcmXMLUtil.setElementText(cePropDescDef, defaultValue);
                                    } else {
                                        cePropDescDef.appendChild(propDescsCE.createTextNode(defaultValue));
                                    }     

                                    String dataType = 
                                        WcmXMLUtil.getChildElementText(propDescET, "datatype");

                                    if (defaultValue != null) {
		                          						
                                        // For object properties, the template's objecttype and
                                        // namevalue are added to the class propdesc as new child
                                        // elements.
                                        if (dataType.equals("7")) { // OBJ
											    	    							        				
                                            String objectType = WcmXMLUtil.getChildElementText(propDescET, "objecttype");

                                            if (objectType != null) {

                                                xmlPropDescsCE.createChildElement(propDescCE, "objecttype", objectType);
                                            }

                                            String nameValue = WcmXMLUtil.getChildElementText(propDescET, "namevalue");

                                            if (nameValue != null) {
                          											
                                                xmlPropDescsCE.createChildElement(propDescCE, "namevalue", nameValue);
                                            }
                                                            
                                        }
                                    } else {
		                          						
                                        // With no template default text, the template propdef's
                                        // child nodes, such as an object reference, replace the
                                        // class propdef's first child.
                                        if (dataType.equals("7")) { // OBJ

                                            Node objectType = WcmXMLUtil.getChildElement(propDescET, "objecttype");

                                            if (objectType != null) {

                                                Node clonedObjectValueType = 
                                                    xmlPropDescsCE.getThis().importNode(objectType, true);

                                                propDescCE.appendChild(clonedObjectValueType);
                                            }

                                            Node oldValue = cePropDescDef.getFirstChild();
   
                                            if (oldValue != null) {

                                                cePropDescDef.removeChild(oldValue);
                                            }
   
                                            NodeList childList = propDescDef.getChildNodes();
   
                                            for (int x = 0; x < childList.getLength(); x++) {

                                                Node clonedObjectValue = 
                                                    xmlPropDescsCE.getThis().importNode(childList.item(x), true);
   
                                                cePropDescDef.appendChild(clonedObjectValue);
                                            }

                                            String idValue = WcmXMLUtil.getChildElementText(propDescDef, "id");

                                            // The state counts as changed only when the copied
                                            // reference carries a non-empty id.
                                            isDifferent = (idValue != null && idValue.length() >  0);
                                        }
                                    }
                                } else { // Remove default value

                                    // The template default is not in the class choice list, so
                                    // neither it nor the class default is kept.
                                    Node defaultValueText = cePropDescDef.getFirstChild();

                                    if (defaultValueText != null) {
                                        cePropDescDef.removeChild(defaultValueText);
                                    }
                                }
                            }
                        }

                        if (setStateNode) {
                            if (!isDifferent) { // Scalar
                                // A null template default never marks a change. Otherwise the
                                // comparison is case-sensitive, while the choice-list checks above
                                // are not. For example, template "Draft" against class "Final"
                                // gives state 1, and "Draft" against "draft" also gives 1. When
                                // the template default was rejected by the choice list,
                                // cePropDefValue is still null, so any non-empty default gives
                                // state 1.
                                isDifferent = isDifferent(defaultValue, cePropDefValue, true);
                            }

                            if (isDifferent) {
                                xmlPropDescsCE.createChildElement(propDescCE, "state", "1");
                            } else {
                                xmlPropDescsCE.createChildElement(propDescCE, "state", "0");
                            }
                        }

                        // Reset so the next matched propdesc never compares against this one's
                        // values.
                        defaultValue = null;
                        cePropDefValue = null;
                    }
			    	            
                } else {
                    // Set the state node for this propdesc since it has no counterpart in the template.
                    if (setStateNode) {
                        // Valid propdescs with no template counterpart get state 0. Propdescs
                        // failing isValidPropDesc get no state element at all.
                        xmlPropDescsCE.createChildElement(propDescCE, "state", "0");
                    }	
                }
            }
        }

        // Always false, because modified is never assigned in this method.
        return modified;	
    }
 
    /**
     * Methos to update a PropDescs based on another PropDescs document.  This is the base
     * method which will update all possible values for the propdef based on the source document
     * and for optionally accept values from the source document for a series of access attributes.
     * Normally Designer will override all attributes except when updating an Entry from add-entry
     * or edit-entry.  At that time it is only desired that the possible values be updated.
     * 
     * @param propDescsCE             - The propDescs to update.  
     * @param propDescsET             - The PropDescs to obtain values from.
     * @param includeAccessAttributes - Also update: isReadOnly, isHidden & isValReq.
     */
    public boolean updatePropDescs(
        Document propDescsCE,
        Document propDescsET,
        boolean includeAccessAttributes) throws Exception {

        return updatePropDescs(propDescsCE, propDescsET, includeAccessAttributes, false);
    }
 
    
    private boolean isDifferent(String value, String ceValue, boolean ignoreNullValue)
	    {
	    	boolean isDifferent = false;
	    	
	      // With ignoreNullValue, a null value is never different. Otherwise nulls count as "".
	      // For example, ("", null) gives false and ("A", null) gives true.
	      if ( (value == null) && (ignoreNullValue)) {
	      	isDifferent = false;
	      } else {		      	
		  	value = (value == null)? "" : value;
	      		ceValue = (ceValue == null)? "" : ceValue;
	        isDifferent = !(value.equals(ceValue));
	      }

	    	return isDifferent;
    }

    /**
     * Copy the value of the given element from the propDescsET propdesc to the
     * corresponding element of the propDescsCE propdesc.
	*      
	* @param propDescCE          - PropDesc from propDescsCE.
	* @param propDescET          - PropDesc from propDescsET.
	* @param element             - The element name to process.
     * @param override                - Override values; otherwise only a "0" value is replaced. 
	*/	    
    public static boolean setPropDescElementValue(Element propDescCE, Element propDescET, 
    		String element, boolean override) {
    			
	    Element propDescElementET = WcmXMLUtil.getChildElement(propDescET, element);
	    if (propDescElementET != null) {
	            String value = WcmXMLUtil.getElementText(propDescElementET);
	                
	            Element propDescElementCE = WcmXMLUtil.getChildElement(propDescCE, element);
	            // A missing element in the class propdesc is never created. The method returns
	            // true whenever both elements exist, even if nothing was written.
	            if (propDescElementCE != null) {
			    if (override) {
		    		WcmXMLUtil.setElementText(propDescElementCE, value);
		    	    } else {
		    	    String valueCE = WcmXMLUtil.getElementText(propDescElementCE);
		    	    // Only a class value of exactly "0" is replaced. For example, class "0" with
		    	    // template "1" becomes "1", but class "1" with template "0" stays "1".
		    	    if (valueCE != null && valueCE.equals("0")) {
		    	        WcmXMLUtil.setElementText(propDescElementCE, value);
		    	    }
		    	}	
		    	return true;
    	    }
	    }
	
	   return false;
    }

    /** 
     * Locate CompoundDocumentState in the new entry template document and, if found, then add
     * it to the submit properties and create a PropertyDescription object for it.
     * @param etPropDescs   - The processed PropDescs from the Entry Template.
     * @param propertiesDoc - The current Properties form the Entry Template for this one doc.
     * @param propDescsDoc  - The Propdescs for the document class of this one doc.
     */
    public static void addCompoundDocumentStatePropDesc(Document etPropDescs,
                                                           Document propertiesDoc,
                                                           Document propDescsDoc) throws Exception {
                                                         
        ArrayList propList = XMLNodeUtil.getSelectNodeList(propertiesDoc.getDocumentElement(), 
						"objectset/document/properties/property");

    		Element property = (Element) XMLNodeUtil.getChildNodeWithValue(propList,
                                                       "symname", "CompoundDocumentState");
        // Nothing is added unless the entry properties hold a CompoundDocumentState property.
        if (property != null) {
        
                ArrayList propDescList = 
                    XMLNodeUtil.getSelectNodeList(propDescsDoc.getDocumentElement(), PROPDESC_PATH);

                Node propDescNode = 
                    XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "CompoundDocumentState");

                // Imported into etPropDescs so it can be appended there. propDescsDoc itself is
                // not changed.
                Node importedNode = etPropDescs.importNode( propDescNode, true );

                // isreadonly and isvalreq only fill a propdesc value of "0" or no text. ishidden
                // always takes the property's value.
                setPropDescValue(property, (Element) importedNode, "isreadonly");
                setPropDescValue(property, (Element) importedNode, "ishidden", true);
                setPropDescValue(property, (Element) importedNode, "isvalreq");

                // Set the value to the current state.
                String value = XMLNodeUtil.getChildNodeText(property, "value");

                // The propdef default becomes the property's current value.
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(importedNode, "propdef"), value);

        		    // Appended to the first propdescs element found by tag name in etPropDescs.
        		    Node propDescsNode = etPropDescs.getElementsByTagName("propdescs").item(0); 
    	          propDescsNode.appendChild(importedNode);
        }
    }
    
    /**
     * Create a PropDescs xml document for an entry processed.
     * 
     * @param propertiesDoc   - Properties from the entry.
     * @param propDescsDoc    - Source properties to insure cardinality is correct.  Used
     *                          to determine which properties to include as well as to determine
     *                          proper cardinality.  Main properties as used as source for many
     *                          display attributes.  Missing values are acceptable.
     */
    public static Document createPropDescs(Document propertiesDoc, Document propDescsDoc) throws Exception {
                                             
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(propertiesDoc);
        
        // A fresh entry template supplies the skeleton document. A new propdescs element is then
        // created under its classdesc.
        WcmEntryTemplate entryTemplate = new WcmEntryTemplate();        
        WcmXMLPropDescs xmlOutPropDescs = 
            WcmXMLPropDescs.getXMLPropDescs(entryTemplate.getPropDescsNormalized());

        Element classDesc = xmlOutPropDescs.getElement("/wcm:response/wcm:objectset//wcm:classdesc");
        Element propDescs = xmlOutPropDescs.createChildElement(classDesc, "propdescs");
        
        List propDescsList = 
           		XMLNodeUtil.getSelectNodeList(propDescsDoc.getDocumentElement(), PROPDESC_PATH);        

        for (int i = 0 ; i < propDescsList.size(); i++) {
						Element propDesc = (Element) propDescsList.get(i);
						
						// Neither flag is ignored, so hidden and read-only propdescs are left out
						// of the result.
						if (isValidPropDesc(propDesc, false, false)) {
		    	        String symName = WcmXMLUtil.getChildElementText(propDesc, "symname");
		    	        String datatype = WcmXMLUtil.getChildElementText(propDesc, "datatype");	          
		
			    	    Node importedNode = xmlOutPropDescs.getThis().importNode(propDesc, true);
		    	            
				    	Element property = 
				    	    	xmlProperties.getElement(new StringBuffer(XPath_PROPERTIES)
				    	        .append("/wcm:property[wcm:symname='")
				    	        .append(symName)
				    	        .append("']").toString());
		            
				    	// Access flags come from the entry property only where the propdesc holds
				    	// "0" or no text.
				    	if (property != null) {                   
				    	    setPropDescValue(property, (Element) importedNode, "isreadonly");
				    	    setPropDescValue(property, (Element) importedNode, "ishidden");
				    	    setPropDescValue(property, (Element) importedNode, "isvalreq");
				    	}
			
				    	Element propDef = 
				                WcmXMLUtil.getChildElement((Element) importedNode, "propdef");
				    	
				    	// The class default is always discarded. The new propdef holds only what
				    	// the entry property supplies.
				    	if (propDef != null) {
				    		importedNode.removeChild(propDef);
				    	}
			
				    	propDef = xmlOutPropDescs.createChildElement((Element) importedNode, "propdef", "");
		            
				    	Element newValues = WcmXMLUtil.getChildElement(property, "values");
		
				    	if (newValues != null) {
				    	    Element oldValues = WcmXMLUtil.getChildElement(propDef, "values");
		                
				    	    if (oldValues != null) {
				    	        propDef.removeChild(oldValues);
				    	    }
		
				    	    Node importedValues = xmlOutPropDescs.getThis().importNode(newValues, true);
				    	    propDef.appendChild(importedValues);
				    	} else {
				    	    Element value = WcmXMLUtil.getChildElement(property, "value");
		                
				    	    if (value != null) {                                                                                         
				    	            	if (datatype != null && datatype.equalsIgnoreCase("7")) { // OBJ	
		                		
		                    Node objectType = WcmXMLUtil.getChildElement((Element) importedNode, "objecttype");
		
		                    // objecttype is seeded with "0" so that setPropDescValue replaces it
		                    // with the property's value. An existing non-zero objecttype is kept.
		                    if (objectType == null) {
                              objectType = xmlOutPropDescs.createChildElement((Element) importedNode, "objecttype", "0");
		                    }
		                
		                    setPropDescValue(property, (Element) importedNode, "objecttype");
		
				    	            		// Clears whatever the new propdef holds before the
				    	            		// object value's children are copied in.
				    	            		Node oldValue = propDef.getFirstChild();
		
	                		if (oldValue != null) {
	                    propDef.removeChild(oldValue);
                			}
	                
				    	            		NodeList childList = value.getChildNodes();
	                
				    	            		for (int x = 0; x < childList.getLength(); x++) {   
                      			Node clonedObjectValue = xmlOutPropDescs.getThis().importNode(childList.item(x), true);                            				    	    
				    	            			propDef.appendChild(clonedObjectValue);
				    	            		}     
				    	            } else {
				    	                String sValue = WcmXMLUtil.getElementText(value);
		                      
				    	                if (propDef.getFirstChild() != null) {
				    	                    WcmXMLUtil.setElementText(propDef, sValue);
				    	                } else {
				    	                    Node text = xmlOutPropDescs.getThis().createTextNode(sValue);
				    	                    propDef.appendChild(text);
				    	                }	                
				    	            }
				    	    }
				    	}
	    	    
				    	// The node was imported as a copy, so propDescsDoc is never modified by
				    	// this method.
				    	propDescs.appendChild(importedNode);
						}
         }

        	return xmlOutPropDescs.getThis();

    }

    /**
     * Get a specific property element and value by symname from the properties doc and set
     * the property description to an value found in the property description node.
     * 
     * @param property    - The propertySym node.
     * @param propDesc    - The corresponding propDesc node.
     * @param element     - The element name to process.
     */
    public static boolean setPropDescValue(Element property, Element propDesc, String element) {
    		return setPropDescValue(property, propDesc, element, false);
    }

    /**
     * Get a specific property element and value by symname from the properties doc and set
     * the property description to an value found in the property description node.
     *
     * @param property    - The propertySym node.
     * @param propDesc    - The corresponding PropDesc node.
     * @param element     - The element name to process.
     * @param override    - True if the value is to be updated under all circumstances.
     */
    public static boolean setPropDescValue(Element property,
    			                       Element propDesc,
                                           String element,
                                           boolean override ) {

		Element propertyElement = WcmXMLUtil.getChildElement(property, element);
		
		if (propertyElement != null) {
		        String propertyValue = WcmXMLUtil.getElementText(propertyElement);
		        
		        Element propDescElement = WcmXMLUtil.getChildElement(propDesc, element);
		        if (propDescElement != null) {
		        	boolean replaceValue = true;
		        	
		        	if (override == false) {
		        		String propDescValue = WcmXMLUtil.getElementText(propDescElement);
		        		// Without override, only a propdesc value with no text or with "0" is
		        		// replaced, so an existing "1" survives.
		        		replaceValue = (propDescValue == null)
		        				|| (propDescValue.equalsIgnoreCase("0"));
		        	}
		        	
		        	if (replaceValue) {
		        		// Returns true only when a value was actually written.
		        		WcmXMLUtil.setElementText(propDescElement, propertyValue);
		        		return true;
		        	}
		        }        
		}
		return false;
	}

    
    /**
     * Update a single property to the Properties being updated with overriding values.
     * 
     * @param outputDoc   - The Properties XML to update.
     * @param uid         - Unique ID of the Property element.
     * @param dataType    - Data type of the Property element.
     * @param symName     - Symbolic name of the Property element.
     * @param tag         - The child element to be processed for this Property element.
     * @param newValue    - The new replacement value.
     */
    public void updateProperty(Document outputDoc, String uid, String dataType,
                               String symName, String tag, String newValue) throws Exception {
        
          WcmXMLProperties xmlOutProperties = WcmXMLProperties.getXMLProperties(outputDoc);

    	    Element outProperty = 
            xmlOutProperties.getElement(new StringBuffer(XPath_PROPERTIES)
                .append("/wcm:property[wcm:symname='")
                .append(symName)
                .append("']").toString());
            
        	// Created on first use, so later calls for the same symname update this same element.
        	if (outProperty == null) {
    	      outProperty = xmlOutProperties.createPropertyElement(
    		        uid, "", symName, dataType, false);
    	    }
            
    	    Element childElement = WcmXMLUtil.getChildElement(outProperty, tag);

    	    if (childElement != null) {
                // Existing text is rewritten. An empty child gets a new text node.
                if (childElement.getFirstChild() != null) {
    	            WcmXMLUtil.setElementText(childElement, newValue);
    	        } else {
    	            Node text = outputDoc.createTextNode(newValue);
    	            childElement.appendChild(text);
                }
    	    } else {
    	        // A missing child element is created with the value.
    	        xmlOutProperties.createChildElement(outProperty, tag, newValue);
            }
    }

    /**
     * Validate a groupoing of property values supported for this document class.
     * 
     * @param outputDoc   - The Properties to validate.
     * @param propDescsDoc  -The PropDescs the Properties are to be validated against.
     * @param hiddenPage  - True if the Designer page in hidden field mode.
     */
    public ArrayList validate(Document outputDoc, Document propDescsDoc, boolean hiddenPage, Locale locale, WcmController controller, String moduleName)
        throws Exception {
        
        // Check for errors for all required fields being filled out.
        int numHiddenValues   = 0;    // Number of hidden values in Properties.
        int numReadOnlyValues = 0;    // Number of readonly values in Properties.
        
        int i;
        
        String strHiddenValues = "";
        String strReadOnlyValues = "";
        String sTemp = null;

        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        
        List thePropDescs =
            XMLNodeUtil.getSelectNodeList(propDescsDoc.getDocumentElement(), PROPDESC_PATH);
            
        int len = thePropDescs.size();
    		
        ArrayList strExceptions = new ArrayList(); // List of errors related to property specific validations.

        for (i = 0; i < len; i++) {
            Node propDesc = (Node)thePropDescs.get(i);

      		  // Hidden propdescs are skipped. Read-only ones are kept, because required read-only
      		  // fields must arrive already filled.
      		  if (isValidPropDesc(propDesc, false, true) ) {

                String value = null;

                String symname = WcmXMLUtil.getChildElementText((Element)propDesc, "symname");
                String propName = WcmXMLUtil.getChildElementText((Element)propDesc, "name");
                String cardinality = WcmXMLUtil.getChildElementText((Element)propDesc, "cardinality");                    
                String datatype = WcmXMLUtil.getChildElementText((Element)propDesc, "datatype");

                boolean propDescIsReadOnly = "1".equals(WcmXMLUtil.getChildElementText((Element)propDesc, "isreadonly"));
                boolean propDescIsHidden = "1".equals(WcmXMLUtil.getChildElementText((Element)propDesc, "ishidden"));
                boolean propDescIsReq = "1".equals(WcmXMLUtil.getChildElementText((Element)propDesc, "isvalreq"));
                
                // Matches the properties of any objectset child except count.
                Element property = xmlProperties.getElement(new StringBuffer("/wcm:response/wcm:objectset/*[name()!='count']")
                    .append("/wcm:properties")
                    .append("/wcm:property[wcm:symname='")
                    .append(symname)
                    .append("']").toString());
                
                // Validation stops at the first missing property. The list holds the errors found
                // so far plus this one, and the remaining propdescs are not checked.
                if (property == null) {
                	strExceptions.add(
                		new WorkplaceException(locale, "server.WcmDesignerPropertiesUtil.PropertyMissing", 
                		"Validate: Missing property object - {0}", symname, propName));
                	return strExceptions;
                }
                
                sTemp = WcmXMLUtil.getChildElementText(property, "isreadonly");
                boolean propertyIsReadOnly = sTemp.equalsIgnoreCase("1");

                sTemp = WcmXMLUtil.getChildElementText(property, "ishidden");
                boolean propertyIsHidden = sTemp.equalsIgnoreCase("1");

                sTemp = WcmXMLUtil.getChildElementText(property, "isvalreq");
                boolean propertyIsReq = sTemp.equalsIgnoreCase("1");

                // Single-valued object properties are judged by the id of their value, other
                // single-valued properties by the value text, and multi-valued properties by their
                // first value only.
                if (cardinality.equalsIgnoreCase("0")) {   
		                
                    if (datatype != null && datatype.equalsIgnoreCase("7")) { // OBJ                                                                                         
                        Element objectValue = WcmXMLUtil.getChildElement(property, "value");               
            
                        if (objectValue != null) {
                            value = WcmXMLUtil.getChildElementText(objectValue, "id");                        
                        }                        
                    } else {                                                
                        value = WcmXMLUtil.getChildElementText(property, "value");
                    }
                } else {
                    Element values = WcmXMLUtil.getChildElement(property, "values");

                    if (values != null) {
                        value = WcmXMLUtil.getChildElementText(values, "value");
                    }
                }

                // A required, read-only field with no value is an error. The hidden-field message
                // is used when the field or the whole page is hidden.
                if ((propDescIsReadOnly || propertyIsReadOnly) &&
                    ((value == null) || (value.length() == 0)) &&
                    (propDescIsReq || propertyIsReq)) {
                    
                    if ((propDescIsHidden || propertyIsHidden || hiddenPage) &&
                        ((value == null) || (value.length() == 0))) {
                        numHiddenValues++;
                        strExceptions.add(
                            new WorkplaceException(locale, "server.WcmDesignerPropertiesUtil.ReadOnlyAndHiddenPropsWithNoValue", 
                            "This Required and Hidden Properties were not set", symname, propName));
                    } else {
                             strExceptions.add(
                            new WorkplaceException(locale, "server.WcmDesignerPropertiesUtil.ReadOnlyPropsWithNoValue", 
                            "This Required and Readonly Properties were not set", symname, propName));
                        numReadOnlyValues++;
                    }
                }
                else if ((propDescIsHidden || propertyIsHidden || hiddenPage) &&
                         ((value == null) || (value.length() == 0)) &&
                         (propDescIsReq || propertyIsReq) &&
                         (propDescIsReadOnly || propertyIsReadOnly || hiddenPage)) {
                    numHiddenValues++;
                    strExceptions.add(
                    	new WorkplaceException(locale, "server.WcmDesignerPropertiesUtil.ReadOnlyAndHiddenPropsWithNoValue", 
                    	"This Required and Hidden Properties were not set", symname, propName));
                } 
            }
        }

        return strExceptions;
    }
    
    /**
     * Get a list of all of the currently available property names.
     * 
     * @param outputDoc    The Properties doc with any currently set properties.
     * @param propDescs    The ProperDescription document for the Properties doc.
     * 
     * @return A String[] containing all of the currently available properties.
     */

    public static String[] getPropertiesList(Document outputDoc, Document propDescs)
        throws Exception {

        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);

        List propdescList = 
        XMLNodeUtil.getSelectNodeList(propDescs.getDocumentElement(), PROPDESC_PATH);

        // Sized for the case where every propdesc qualifies, then trimmed below.
        String returnList[] = new String [propdescList.size()];

        int j = 0;

        for (int i = 0; i < propdescList.size(); i++) {

            Element propDesc = (Element) propdescList.get(i);

            // for each propDesc get the symbolic name
            
            if (isValidPropDesc(propDesc, false, true) ) {
	
			     String symName = WcmXMLUtil.getChildElementText(propDesc, "symname");
			     String name1   = WcmXMLUtil.getChildElementText(propDesc, "name");
                                    
			     // Check if the symbolic name is in the blacklist filter table.
			     if ((symName != null) && (name1 != null) && (!filterPropertiesMap.containsKey(symName))) {
	                 
			         Element property =  xmlProperties.getElement(new StringBuffer("/wcm:response/wcm:objectset/*[name()!='count']")
			             .append("/wcm:properties")
			             .append("/wcm:property[wcm:symname='")
			             .append(symName)
			             .append("']").toString());
	                 
			         if (property != null) {
			             String isHidden = WcmXMLUtil.getChildElementText(property, "ishidden");
	
			             // The property's own ishidden decides. Read-only properties are still
			             // listed.
			             if (isHidden == null || !isHidden.equals("1")) {
			                 returnList[j++] = name1;
			             }
	                     }             
			     }
            }
            
        }

        // Returns a trimmed copy when fewer names qualified. For example, 3 of 5 propdescs gives a
        // length-3 array.
        if (j != propdescList.size()) {
            String[] returnList2 = new String[j];
            for (int x = 0; x < j; x++) {
                returnList2[x] = returnList[x];
            }

            return returnList2;
        }

        return returnList;
    }
 

	 /**
	  * Inititalized the PropDescs document to contain the propdesc elements in the /wcm:propdescs
	  * xpath ordered by the given list of Display Names of the propdesc elements.  Propdescs not
	  * in the list follow in their original order.
	  * 
	  * @param domPropDescs       - Propdescs Document to reorder.
	  * @param organizedPropDescs - List of Display Names that corresponds to the order of the propdesc
	  *                             values.
	 */
	public void organizePropertyDescritionsByDisplayName(Document domPropDescs, 
							                         String[] organizedPropDescs) throws Exception {
	
	    WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(domPropDescs);
	    Element classdesc = xmlPropDescs.getElement("//wcm:classdesc");
	    Element propDescs = xmlPropDescs.getElement("//wcm:propdescs");
	
	    if (classdesc != null && propDescs != null
	        && organizedPropDescs != null && organizedPropDescs.length > 0) {                                           
	
	        // The new propdescs is built alongside the old one. The old one is removed at the end,
	        // so the result ends up as the last child of classdesc.
	        Element newPropdescs = xmlPropDescs.createChildElement(classdesc, "propdescs");    
	        // The list is captured once. Display names match case-insensitively, and the first
	        // match wins. Names with no match are skipped.
	        List propDescList = XPathUtil.selectNodes(propDescs, "//wcm:propdesc", XPathUtil.WCM_NS);
	
	        for (int i=0; (propDescList != null && propDescList.size() > 0 && i < organizedPropDescs.length); i++) { 
	            
	            Element propdesc = null;            
	            Iterator it = propDescList.iterator();	
	            
	            while (it.hasNext()) {	            			
            			Node value = (Node)it.next();
            			
            			if (value == null) {
            				continue;
            			}
	
	            		String name = WcmXMLUtil.getChildElementText((Element)value, "name");
	
	            		if (name != null && name.equalsIgnoreCase(organizedPropDescs[i]) ) {
	            				propdesc = (Element)value;
	            				break;
	            			}
	            	}
	
	            	if (propdesc != null) {
			    			// importNode within the same document makes a deep copy. The original
			    			// is removed so it does not turn up again among the remainder.
			    			newPropdescs.appendChild(xmlPropDescs.getThis().importNode(propdesc, true));
			    		
			    			propDescs.removeChild(propdesc);
	                }
	        }
                
            // Everything left over, including non-element nodes, is copied in its original order.
            NodeList remainderList = propDescs.getChildNodes();
            for (int i = 0; i < remainderList.getLength(); i++) {
                newPropdescs.appendChild(xmlPropDescs.getThis().importNode(remainderList.item(i), true));
            }

            classdesc.removeChild(propDescs);
	        classdesc.appendChild(newPropdescs);
	    }
	}
  
  /**
   * Return a list of propdefs symbolic names.  This does not apply the white list and
   * assumes that all propdescs are supported.
   */
    public static String[] getPropDescsList(Document propDescs) throws Exception {

        List propdescList = 
        XMLNodeUtil.getSelectNodeList(propDescs.getDocumentElement(), PROPDESC_PATH);

        Vector returnVector = new Vector();

        for (int i = 0; i < propdescList.size(); i++) {

            Element propDesc = (Element) propdescList.get(i);
            
            // Hidden and read-only propdescs are included, unlike getPropertiesList.
            if (isValidPropDesc(propDesc, true, true) ) {
	            String symName = WcmXMLUtil.getChildElementText(propDesc, "symname");
	            returnVector.add(symName);
            }
        }

        String[] returnList = null;

        // Returns null rather than an empty array when nothing qualifies.
        // updateEntryTemplatePropertiesXMLs checks for null before reordering.
        if (returnVector.size() > 0) {
            returnList = new String[returnVector.size()];

            returnList = (String[])returnVector.toArray(returnList);
        }

        return returnList;
    }
  
	 /**
	  * Inititalized the PropDescs document to contain the propdesc elements in the /wcm:propdescs
	  * xpath ordered by the given list of symbolic names of the propdesc elements.  Propdescs not
	  * in the list follow in their original order.
	  * 
	  * @param domPropDescs       - Propdescs Document to reorder.
	  * @param organizedPropDescs - List of symbolic names that corresponds to the order of the propdesc
	  *                             values.
	 */
    public void organizePropertyDescritionsBySymbolicName(Document domPropDescs, 
							                         String[] organizedPropDescs) throws Exception {
	
	    WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(domPropDescs);
	    Element classdesc = xmlPropDescs.getElement("//wcm:classdesc");
	    // The original propdescs is fetched before its replacement is added under classdesc, so
	    // this reference points at the element being emptied.
	    Element propDescs = xmlPropDescs.getElement("//wcm:propdescs");
	
	    if (classdesc != null && propDescs != null
	        && organizedPropDescs != null && organizedPropDescs.length > 0) {                                           
	
	        Element newPropdescs = xmlPropDescs.createChildElement(classdesc, "propdescs");
	        
	        for (int i=0; (i < organizedPropDescs.length); i++) { 

						// Exact symname match. Names with no matching propdesc are skipped.
						Element propdesc = xmlPropDescs.getElement(new StringBuffer()
						    .append("//wcm:propdescs/wcm:propdesc[wcm:symname='")
						    .append(organizedPropDescs[i])
						    .append("']")
						    .toString());
						    
	            	if (propdesc != null) {
			    			newPropdescs.appendChild(xmlPropDescs.getThis().importNode(propdesc, true));
			    		
			    			propDescs.removeChild(propdesc);
	                }
	        }
                
            NodeList remainderList = propDescs.getChildNodes();
            for (int i = 0; i < remainderList.getLength(); i++) {
                newPropdescs.appendChild(xmlPropDescs.getThis().importNode(remainderList.item(i), true));
            }

            classdesc.removeChild(propDescs);
	        classdesc.appendChild(newPropdescs);
	    }
	}
}
