/*
 * Builds and edits XML link documents shaped as response/objectset/link, and checks whether a
 * document's mime type and the site and object store settings allow this feature.
 * createTargetLinksXML copies chosen links, matched by their "id" child, from a source document
 * into a new response document. updateTargetLinkXML swaps one link in place. getCFWPropDescs edits
 * a property description document in place, adding processor choices and changing flags on the
 * "Tail" description. All methods are static and keep no state except the shared mime type set.
 */
package com.fentanix.wcm.apps.server.util.webcontent;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CFWUtil {

   /**
    * Holds the mime types that isDocumentValidForCFW accepts; it is filled once by the static
    * block below and is public and mutable, so additions elsewhere change that check.
    */
   public static final Set cfwSourceMimeTypes = new HashSet();
   static{
      cfwSourceMimeTypes.add("application/msword");
      cfwSourceMimeTypes.add("application/vnd.ms-excel");
   }
   /**
    * Takes the ids to copy in order and returns a new document, leaving targetLinksXML unchanged.
    */
   public static Document getTargetLinksXML(Document targetLinksXML, String[] selectedLinks) throws Exception {
      return createTargetLinksXML(targetLinksXML, selectedLinks);
   }
   /**
    * Wraps the single id in a one-element array, so the result holds exactly one link and a count
    * of "1".
    */
   public static Document getTargetLinksXML(Document targetLinksXML, String objectId) throws Exception {
    return createTargetLinksXML(targetLinksXML, new String[] {objectId});
 }
   /**
    * Starts from a fixed skeleton with count 0 and appends, for each requested id in order, a deep
    * copy of the matching link after the count element. For ids {"a","b"} the objectset holds
    * count "2", then link a, then link b. A repeated id is copied twice.
    */
   private static Document createTargetLinksXML(Document targetLinksXML, String[] selectedLinks) throws Exception {
      Document linksXML = WcmXMLUtil.getDocumentFromString(
         "<?xml version='1.0'?>\n" +
         "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
         "<objectset><count>0</count></objectset>\n</response>\n");
      Node objectSetNode = XMLNodeUtil.getChildNode(linksXML.getDocumentElement(), "objectset");
      ArrayList linksList = getTargetLinks(targetLinksXML);
      for (int i = 0; i < selectedLinks.length; i++) {
         String objectId = selectedLinks[i];
         Node linkNode = XMLNodeUtil.getChildNodeWithValue(linksList, "id", objectId);
         // importNode is required because a node owned by another Document cannot be appended
         // here; the deep flag copies all of the link's children.
         Node importedNode = linksXML.importNode(linkNode, true);
         objectSetNode.appendChild(importedNode);
      }
      Node countNode = XMLNodeUtil.getChildNode(objectSetNode, "count");
      // The count is the number of ids requested, not a count of child nodes.
      XMLNodeUtil.setNodeText(countNode, String.valueOf(selectedLinks.length));
      return linksXML;
   }
   /**
    * Replaces the link in targetLinksXML whose "id" equals the id of the first link in
    * newTargetLinksXML. Inserting before removing keeps the new link at the old link's position
    * among its siblings. A null newTargetLinksXML leaves the document untouched.
    */
   public static void updateTargetLinkXML(Document targetLinksXML, Document newTargetLinksXML) throws Exception {
      // only a single link is substituted, there is no bulk mode
      if (newTargetLinksXML != null) {
         ArrayList linksList = getTargetLinks(targetLinksXML);
         Node newLinkNode = XMLNodeUtil.getSelectNode(newTargetLinksXML, "response/objectset/link");
         String linkId = XMLNodeUtil.getChildNodeText(newLinkNode, "id");
         Node linkNode = XMLNodeUtil.getChildNodeWithValue(linksList, "id", linkId);
         Node parentNode = linkNode.getParentNode();
         // substitute the link NODE based on link ID
         newLinkNode = targetLinksXML.importNode(newLinkNode, true);
         parentNode.insertBefore(newLinkNode, linkNode);
         parentNode.removeChild(linkNode);
      }        
   }
   private static ArrayList getTargetLinks(Document targetLinksXML) throws Exception {
      return XMLNodeUtil.getSelectNodeList(targetLinksXML, "response/objectset/link");
   }
   /**
    * Returns true only when all four conditions hold. Short-circuiting means the two config
    * lookups run only after the mime type is found in the set.
    */
   public static boolean isDocumentValidForCFW(WcmAuthoringState authState,WcmWorkplaceConfig config)
   {
      boolean isValidForCFW = false;
      if(authState.mimeType != null
            && cfwSourceMimeTypes.contains(authState.mimeType)
            && config.getSitePrefs().getIsWebContentManagementInstalled()
            && config.getObjectStorePrefs(authState.objectStoreName).getWebContentManagementEnabled())
      isValidForCFW = true;
      
      return isValidForCFW;
   }
   /**
    * Mutates and returns the same document. With null or empty choices nothing changes. Otherwise
    * the "WcmProcessors" description gets one new choices element, with each string used as both
    * value and name. For {"p1"} it gains choices/choice with value "p1" and name "p1". The "Tail"
    * description is then set to isreadonly "1" and issysowned "0".
    */
   public static Document getCFWPropDescsXML( Document propDescsXML, String[] processorChoices) throws Exception {
      if(processorChoices != null && processorChoices.length > 0)
      {
         ArrayList propDescList = XMLNodeUtil.getSelectNodeList(propDescsXML, "response/objectset/objectstore/classdesc/propdescs/propdesc");
         Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "WcmProcessors");
         Element parent = WcmXMLUtil.addChildElementNS(((Element)propDescNode), "choices");
         for(int i=0; i < processorChoices.length; i++)
         {
            Element   choice = WcmXMLUtil.addChildElementNS(parent, "choice");
            WcmXMLUtil.addChildElementNS(choice, "value", processorChoices[i]);
            WcmXMLUtil.addChildElementNS(choice, "name", processorChoices[i]);
         }
          // The Tail flags are changed only inside this non-empty branch, so calls with no choices
          // leave them as they were.
          propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "Tail");
         
          Node isReadOnlyNode = XMLNodeUtil.getChildNode(propDescNode, "isreadonly");
          XMLNodeUtil.setNodeText(isReadOnlyNode, "1");
          Node isSysOwnedNode = XMLNodeUtil.getChildNode(propDescNode, "issysowned");
          XMLNodeUtil.setNodeText(isSysOwnedNode, "0");
      }
      return propDescsXML;
   }   
}
