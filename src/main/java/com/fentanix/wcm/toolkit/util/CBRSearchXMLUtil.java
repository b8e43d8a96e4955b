/*
 * Gathers the element, attribute and modifier names used in search XML, along with static helpers.
 * The helpers pick a parser per engine, map a localized modifier label to its fixed internal name,
 * check a modifier against an engine, and build DOM elements and attributes. Parsers convert a
 * modifier before comparing it, then grow the tree under a given parent with createNode and
 * setNodeAttribute.
 */
package com.fentanix.wcm.toolkit.util;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class CBRSearchXMLUtil
{
   public static final String ELEM_CONTENT = "content";
   public static final String ELEM_AND = "and";
   public static final String ELEM_OR = "or";
   public static final String ELEM_ITEM = "item";
   public static final String ELEM_TERMS = "terms";
   public static final String ELEM_TERM = "term";
   public static final String ELEM_VERITYCONTENT = "veritycontent";
   public static final String ELEM_VERITYAND = "verityand";
   public static final String ELEM_VERITYOR = "verityor";
   public static final String ELEM_VERITYITEM = "verityitem";
   public static final String ELEM_USERTEXT = "usertext";
   public static final String ELEM_VERITYITEMDATA = "verityitemdata";
   public static final String ATTRIB_DIALECT = "dialect";
   public static final String ATTRIB_PHRASE = "phrase";
   public static final String ATTRIB_SEARCHMODIFIER = "searchmodifier";
   public static final String ATTRIB_SEARCHMODIFIERRANGE = "searchmodifierrange";
   public static final String ATTRIB_REQUIREDSTATE = "requiredstate";
   public static final String VALUE_DIALECT_LUCENE = "lucene";
   public static final String VALUE_TRUE = "true";
   public static final String VALUE_PROXIMITY = "proximity";
   public static final String VALUE_PROHIBITED = "prohibited";

   /**
    * Internal modifier names that convertToInternalModifier returns and that the parsers compare
    * against, ignoring case.
    */
   public static final String MODIFIER_NONE      = "None";
   public static final String MODIFIER_ALL       = "All";
   public static final String MODIFIER_ANY       = "Any";
   public static final String MODIFIER_IN_ZONE   = "In Zone";
   public static final String MODIFIER_NEAR      = "Near";
   public static final String MODIFIER_PARAGRAPH = "Paragraph";
   public static final String MODIFIER_SENTENCE  = "Sentence";
   public static final String MODIFIER_VQL       = "VQL";
   
   /**
    * The private constructor blocks instances; every member is static.
    */
   private CBRSearchXMLUtil()
   {
      super();
   }
   
   public static CBRSearchParser getCBRSearchParser(CBRSearchType cbrSearchType, Document document)
   {
      // Only VERITY gets the Verity parser; CASCADE, and any other value including null, gets a
      // CascadeParser.
      return (cbrSearchType == CBRSearchType.VERITY ?
         (CBRSearchParser)new WcmVerityParser(document) : (CBRSearchParser)new CascadeParser(document));
   }
   
   /**
    * Tests the localized labels in a fixed order and returns the internal name of the first one
    * that matches, ignoring case: input equal to the localized Near label returns "Near". Text
    * that matches none comes back unchanged. The input must be non-null, since compareIgnoreCase
    * lowercases it.
    */
   public static String convertToInternalModifier(String localizedModifier)
   {
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_verityNoneStr) == 0)
         return MODIFIER_NONE;
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_allStr) == 0)
         return MODIFIER_ALL;
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_anyStr) == 0)
         return MODIFIER_ANY;
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_inZoneStr) == 0)
         return MODIFIER_IN_ZONE;
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_nearStr) == 0)
         return MODIFIER_NEAR;
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_paragraphStr) == 0)
         return MODIFIER_PARAGRAPH;
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_sentenceStr) == 0)
         return MODIFIER_SENTENCE;
      if (WcmString.compareIgnoreCase(localizedModifier, WcmResource.s_vqlStr) == 0)
         return MODIFIER_VQL;
      return localizedModifier;
   }
   
   /**
    * A null or empty modifier counts as compatible with both engines. VERITY accepts every
    * modifier, while CASCADE accepts only None, All, Any and Near after conversion, so Paragraph
    * with CASCADE returns false.
    */
   public static boolean isModifierCompatible(CBRSearchType cbrSearchType, String modifier)
   {
      boolean isCompatible = true;
      if (modifier != null && modifier.length() > 0)
      {
         modifier = convertToInternalModifier(modifier);
         if (cbrSearchType == CBRSearchType.CASCADE &&
             !(modifier.equalsIgnoreCase(MODIFIER_NONE) ||
               modifier.equalsIgnoreCase(MODIFIER_ALL) ||
               modifier.equalsIgnoreCase(MODIFIER_ANY) ||
               modifier.equalsIgnoreCase(MODIFIER_NEAR)))
         {
            isCompatible = false;
         }
      }
      return isCompatible;
   }
   
   /**
    * Appends the new element to parentNode, then a newline text node after it, so each created
    * element is followed by a line-break sibling; the element is returned for the caller to fill.
    */
   public static Node createNode(Document document, Node parentNode, String name)
   {
      Node node = document.createElement(name);
      parentNode.appendChild(node);          // add child to parent
      // Insert a newline so the next element starts on a separate line.
      parentNode.appendChild(document.createTextNode("\n"));
      return node;
   }
   
   public static void setNodeAttribute(Document document, Node node, String name, String value)
   {
      NamedNodeMap attributes = node.getAttributes();
      // DOM gives null attributes for nodes that are not elements, so for those the attribute is
      // skipped without error.
      if (attributes != null)
      {
         Node attribNode = document.createAttribute(name);
         attribNode.setNodeValue(value);
         // setNamedItem replaces any attribute that already has this name.
         attributes.setNamedItem(attribNode);
      }
   }

   /**
    * Sets every map entry on the node through setNodeAttribute, in the map's iteration order.
    */
   public static void setNodeAttributes(Document document, Node node, Map<String,String> attributes)
   {
      for (Iterator<String> i = attributes.keySet().iterator(); i.hasNext(); )
      {
         String name = i.next();
         setNodeAttribute(document, node, name, attributes.get(name));
      }
   }
}
