/*
 * Extends the designer property helpers with handling for one property found by a braced symname,
 * which the code treats as categories, and for the WcmReleaseDate and WcmExpirationDate
 * properties. The categories methods copy a text value between documents and store it as a CDATA
 * "propdef" or "value" child, replacing any old child so only one remains. The release date can be
 * set to a fixed "on approval" timestamp string, and getOnApprovalDate produces that string. The
 * date validators read both dates as GMT ISO strings, skip the on-approval one where asked, and
 * turn DateUtil.validate result codes into localized exceptions. Validators return a list of
 * exceptions rather than throwing for bad dates.
 */
package com.fentanix.wcm.apps.server.util.webcontent;

import com.fentanix.ecm.wcm.api.util.DateUtil;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceException;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebContentPropertiesUtil extends WcmDesignerPropertiesUtil {

   /**
    * Evaluated from the document element, so the paths start at objectset, not at the root tag.
    */
   private static final String PROPDESC_NODE_PATH = "objectset/objectstore/classdesc/propdescs/propdesc";

   private static final String PROPERTY_NODE_PATH = "objectset/document/properties/property";
   public WebContentPropertiesUtil(){
      super();
   }


   /**
    * Runs the inherited updatePropDescs first, then copies the non-empty propdef text of the
    * braced-symname description from propDescsET into propDescsCE as a CDATA propdef. Returns true
    * if either step changed something. An ET description that is missing or has an empty propdef
    * leaves the CE one as it is.
    */
   public boolean updateWCMPropDescs(
         Document propDescsCE,
         Document propDescsET,
         boolean includeAccessAttributes
      ) throws Exception {
      boolean modified = updatePropDescs(propDescsCE, propDescsET, includeAccessAttributes, true);
      ArrayList cePropDescList = XMLNodeUtil.getSelectNodeList(propDescsCE.getDocumentElement(), PROPDESC_NODE_PATH);
      Node categoriesElement = XMLNodeUtil.getChildNodeWithValue(cePropDescList, "symname", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");
      if (categoriesElement != null) {
         // update with definition choices when present
         ArrayList etPropDescList = XMLNodeUtil.getSelectNodeList(propDescsET.getDocumentElement(), PROPDESC_NODE_PATH);
         Node categoriesNodeET = XMLNodeUtil.getChildNodeWithValue(etPropDescList, "symname", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");
         if (categoriesNodeET != null) {
            Node propDefNode = XMLNodeUtil.getChildNode(categoriesNodeET, "propdef");
            if (propDefNode != null) {
               String categoriesValue = XMLNodeUtil.getNodeText(propDefNode);
               if (categoriesValue != null && categoriesValue.length() > 0) {
                  Node propDef = XMLNodeUtil.getChildNode(categoriesElement, "propdef");
                  if (propDef != null) {
                     // The old propdef is removed first so the description ends up with a single
                     // propdef child.
                     categoriesElement.removeChild(propDef);
                  }
                  WcmXMLPropDescs.getXMLPropDescs(propDescsCE).createCDATAChildElement(
                     (Element)categoriesElement, "propdef", categoriesValue);
                  modified = true;
               }
            }
         }
      }
      return modified;
   }

   /**
    * Builds descriptions with the static base createPropDescs, then, if the braced-symname
    * description exists, puts the matching property's non-empty value into that description as a
    * CDATA propdef. An empty value keeps the generated propdef.
    */
   public static Document createWCMPropDescs(
	         Document propertiesDoc,
	         Document propDescsDoc
	      ) throws Exception {

	   // first generate the properties descriptions for standard designer
	   Document propDescsXML = WcmDesignerPropertiesUtil.createPropDescs(propertiesDoc, propDescsDoc);
	   WcmXMLPropDescs xmlOutPropDescs  = WcmXMLPropDescs.getXMLPropDescs(propDescsXML);

	   // Get the PropertyDescription for WCMCategories
	   ArrayList propDescList = XMLNodeUtil.getSelectNodeList(propDescsXML.getDocumentElement(), PROPDESC_NODE_PATH);
	   Node propdescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");

	   if( propdescNode != null) {
			ArrayList propertyList = XMLNodeUtil.getSelectNodeList(propertiesDoc.getDocumentElement(), PROPERTY_NODE_PATH);
			Node propNode = XMLNodeUtil.getChildNodeWithValue(propertyList, "symname", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");
			// copy the choices definition
			Node valueNode = XMLNodeUtil.getChildNode(propNode, "value");
			String categoriesValue = XMLNodeUtil.getNodeText(valueNode);
			if (categoriesValue != null && categoriesValue.length() > 0) {
				Node propDefNode = XMLNodeUtil.getChildNode(propdescNode, "propdef");
	            if (propDefNode != null) {
	                propdescNode.removeChild(propDefNode);
	            }

				xmlOutPropDescs.createCDATAChildElement( (Element)propdescNode, "propdef", categoriesValue);

           }
       }
	   return xmlOutPropDescs.getThis();
	}


   /**
    * Returns whether the value was written. If the property is missing, a new element is made, its
    * plain value child is dropped and a CDATA value is added, giving true. If the stored value
    * equals newValue, or newValue is null, it returns false and touches nothing. A different
    * value, or a property with no value child, gets a fresh CDATA value. For stored "<a/>" and new
    * "<b/>" the result is true. saveCategories in SelectCategoriesUtil relies on this flag.
    */
   public static boolean updateWCMCategoriesProp(
      Document propertiesXML,
      String newValue) throws Exception {

      boolean changed = true;
      WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(propertiesXML);
	   ArrayList propertyList = XMLNodeUtil.getSelectNodeList(propertiesXML.getDocumentElement(), PROPERTY_NODE_PATH);
	   Node propertyNode = XMLNodeUtil.getChildNodeWithValue(propertyList, "symname", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");
	   if( propertyNode == null) {
		   propertyNode = xmlProperties.createPropertyElement(
			         null, // parent
			         null, // count
			         "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}",
			         String.valueOf(8),
			         false); // not a list
		   // remove value, since we are going to create CDATA section
		   Node  valueNode = XMLNodeUtil.getChildNode(propertyNode, "value");
		   if (valueNode != null) {
			   propertyNode.removeChild(valueNode);
		   }
   	}
	else {
		Node  valueNode = XMLNodeUtil.getChildNode(propertyNode, "value");
		// check if the value changed
		if( valueNode != null) {
			String value = XMLNodeUtil.getChildNodeText(propertyNode, "value");
			if( newValue != null && !newValue.equals(value)) {
				propertyNode.removeChild(valueNode);
			}
			else
				changed = false;
		}
	}
	if( changed) {
		// CDATA stores the XML string as text without entity escaping.
		xmlProperties.createCDATAChildElement( (Element)propertyNode, "value", newValue);
	}
    return changed;
}


   /**
    * Writes the on-approval timestamp into WcmReleaseDate only when it differs from the current
    * value. It then sets the property's state to "1", creating the state child if it is absent. If
    * the value already matches, state is left alone.
    */
   public static void setReleaseDateToOnApproval(Document propertiesXML) throws Exception {
 		ArrayList propertyList = XMLNodeUtil.getSelectNodeList(propertiesXML.getDocumentElement(), PROPERTY_NODE_PATH);
		Element propertyNode = (Element) XMLNodeUtil.getChildNodeWithValue(propertyList, "symname", "WcmReleaseDate");
		String onApprovalIsoDate = getOnApprovalDate();
		Node  valueNode = XMLNodeUtil.getChildNode(propertyNode, "value");
		String value = XMLNodeUtil.getNodeText(valueNode);
		if (onApprovalIsoDate.equals(value) == false) {
			XMLNodeUtil.setNodeText(valueNode, onApprovalIsoDate);
			Node stateNode = XMLNodeUtil.getChildNode(propertyNode, "state");
			if (stateNode != null) {
				XMLNodeUtil.setNodeText(stateNode, "1");
			}
			else {
				WcmXMLProperties.getXMLProperties(propertiesXML).createChildElement(
						propertyNode,
						"state",
						"1");
			}
		}
   }

   /**
    * Formats DateUtil.ON_APPROVAL in GMT with the pattern yyyy-MM-dd'T'HH:mm:ss'Z'. The same exact
    * string is compared in setReleaseDateToOnApproval and getWcmDate, so the pattern and time zone
    * must match the stored values. A new formatter is built on each call.
    */
   public static String getOnApprovalDate() {
	   OptimizedDateFormat sdf = new OptimizedDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	   sdf.setTimeZone(WcmDateUtil.TIME_ZONE_GMT);

	   return sdf.format(DateUtil.ON_APPROVAL);
   }

   /**
    * When the template's "setproperties" instruction is "1", a date is checked only if the user
    * cannot edit it; otherwise both dates are checked. A release date equal to the on-approval
    * string is treated as absent. If any error is found, a heading and a separator are placed
    * before the errors.
    */
   public static List validateWCMDates(
		   WcmEntryTemplate entryTemplate,
		   Document propDescsXML,
		   Document propertiesXML,
		   Locale locale
		   ) throws Exception {

	   	   List exceptions = new ArrayList();
	   	   boolean validateRelDate = true;
	   	   boolean validateExpDate = true;
		   ArrayList propDescsList = XMLNodeUtil.getSelectNodeList(propDescsXML.getDocumentElement(), PROPDESC_NODE_PATH);
		   String displayPropertiesPage = entryTemplate.getInstructionValue("setproperties");
		   if (displayPropertiesPage != null && displayPropertiesPage.equals("1")) {
				// only dates the user cannot modify (hidden or read only) are validated
				validateRelDate = isDateValidationRequired(propDescsList, "WcmReleaseDate");
				validateExpDate = isDateValidationRequired(propDescsList, "WcmExpirationDate");
		   }

		   if (validateRelDate || validateExpDate) {
				Date expDate = null;
				Date relDate = null;
			   ArrayList propertyList = XMLNodeUtil.getSelectNodeList(propertiesXML.getDocumentElement(), PROPERTY_NODE_PATH);
				if (validateRelDate) {
					relDate = getWcmDate(propertyList, "WcmReleaseDate", true);
				}
				if (validateExpDate) {
					expDate = getWcmDate(propertyList, "WcmExpirationDate", false);
				}
				exceptions =  validateWcmDates(relDate, expDate, propDescsList, locale);
				if (exceptions.size() > 0) {
					// Both inserts go to index 0, so the heading added next ends up first and this
					// separator second. One error gives the list heading, separator, error.
					exceptions.add(0, new WcmException(locale,"server.WebContentPropertiesUtil.errorSeparator", "{0}", "&nbsp;"));
					exceptions.add(0, new WcmException(locale,"server.WebContentPropertiesUtil.invalidDateProperties", "The following dates are invalid but the entry template definition does not allow the user to modify them.  Revise the entry template to fix the problem."));
				}
		   }
		   return exceptions;
   }

   /**
    * Returns null when the property is missing, its value is empty, or, when asked, its value
    * equals the on-approval string. Otherwise it parses the value as a GMT ISO timestamp.
    */
   private static Date getWcmDate(ArrayList propertyList, String symName, boolean verifyWithOnApprovalDate) throws Exception {
	   	Date dateValue = null;
		Node propertyNode = XMLNodeUtil.getChildNodeWithValue(propertyList, "symname", symName);
		if (propertyNode != null) {
			String isoDate = XMLNodeUtil.getChildNodeText(propertyNode, "value");
			if (isoDate != null && isoDate.length() > 0 && (verifyWithOnApprovalDate == false || isoDate.equals(getOnApprovalDate()) == false)) {
			    OptimizedDateFormat sdf = new OptimizedDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			    sdf.setTimeZone(WcmDateUtil.TIME_ZONE_GMT);

			    dateValue = sdf.parse(isoDate);
			}
		}
		return dateValue;
   }
   /**
    * A date needs checking unless the description has ishidden "0" and isreadonly other than "1".
    * For example, ishidden "0" with isreadonly "0" gives false, while ishidden "1" gives true.
    */
   private static boolean isDateValidationRequired(ArrayList propDescsList, String symName) throws Exception {

		boolean isRequired = true;
		Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescsList, "symname", symName);
		String isHidden = XMLNodeUtil.getChildNodeText(propDescNode, "ishidden");
		if (isHidden.equals("0")) {
			String isReadOnly = XMLNodeUtil.getChildNodeText(propDescNode, "isreadonly");
			isRequired = isReadOnly.equals("1");
		}
		return isRequired;
   }


   /**
    * Checks both dates without any on-approval skip or editability filter, and adds no heading.
    * excludeReleaseDate leaves the release date null so it is not checked.
    */
   public static List validateWCMDates(Document propDescsXML, Document propertiesXML, boolean excludeReleaseDate, Locale locale) throws Exception {
	   Date relDate = null;
	   ArrayList propertyList = XMLNodeUtil.getSelectNodeList(propertiesXML.getDocumentElement(), PROPERTY_NODE_PATH);
	   if (!excludeReleaseDate) {
		   relDate = getWcmDate(propertyList, "WcmReleaseDate", false);
	   }
	   Date expDate = getWcmDate(propertyList, "WcmExpirationDate", false);
	   return validateWcmDates(relDate, expDate, XMLNodeUtil.getSelectNodeList(propDescsXML.getDocumentElement(), PROPDESC_NODE_PATH), locale);
   }

   /**
    * Checks each date alone, then checks the pair only when neither single check found an error,
    * so a bad single date is not also reported by the cross check.
    */
   private static List validateWcmDates(Date relDate, Date expDate, ArrayList propDescsList, Locale locale) throws Exception {

	    List exceptions = new ArrayList();
	    // type dependent validation
	    validateWcmDates(exceptions, relDate, null, propDescsList, locale);
	    validateWcmDates(exceptions, null, expDate, propDescsList, locale);
	    if( exceptions.size() == 0) {
	    	// cross check
	    	validateWcmDates(exceptions, relDate, expDate, propDescsList, locale);
	    }
	    return exceptions;
   }

   private static void validateWcmDates(List exceptions, Date relDate, Date expDate, ArrayList propDescsList, Locale locale) throws Exception {
       // Each nonzero code adds one exception, named by its message. Codes -4 and -1 are attached
       // to the release date property. Any other code adds nothing.
       int errCode = DateUtil.validate(relDate, expDate);
	   switch( errCode) {
	   case -2:
		   exceptions.add(
				   new WorkplaceException(locale, "server.WebContentPropertiesUtil.pastReleaseDateError","Release date must be in the future.", "WcmReleaseDate", getPropertyName(propDescsList, "WcmReleaseDate")));
		   break;
	   case -3:
		   exceptions.add(
				   new WorkplaceException(locale, "server.WebContentPropertiesUtil.pastExpirationDateError","Expiration date must be in the future.", "WcmExpirationDate", getPropertyName(propDescsList, "WcmExpirationDate")));
		   break;
	   case -4:
		   exceptions.add(
				new WorkplaceException(
						locale,
						"server.WebContentPropertiesUtil.lifeSpanTooShortError",
						"Lifetime must be greater than or equal to what is defined in the configuration file ({0} minutes).",
						String.valueOf(DateUtil.getMinimumLifetime()),
						"WcmReleaseDate", getPropertyName(propDescsList, "WcmReleaseDate")));
		   break;
	   case -1:
		   exceptions.add(
				   new WorkplaceException(locale, "server.WebContentPropertiesUtil.generalError","Date validation error.", "WcmReleaseDate", getPropertyName(propDescsList, "WcmReleaseDate")));
		   break;
	   default:
	   }
   }

   /**
    * Returns the display text of the "name" child of the description matching symName, which is
    * used as the field label in exceptions.
    */
   private static String getPropertyName(ArrayList propDescsList, String symName) throws Exception {
	   Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescsList, "symname", symName);
	   return XMLNodeUtil.getChildNodeText(propDescNode, "name");
   }
}
