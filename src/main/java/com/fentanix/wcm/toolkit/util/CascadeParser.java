/*
 * Turns a search text and modifier into a terms element for the CASCADE engine, and checks the
 * text's operand count against the modifier. parse appends one terms element to the given parent
 * and fills it with term children. It keeps the whole text in one term for Near and splits it into
 * tokens otherwise. validate reuses the inherited analyzeText counts and returns the first rule
 * broken as a localized message, or null when the text is acceptable.
 */
package com.fentanix.wcm.toolkit.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CascadeParser extends CBRSearchParser
{
   private static final WcmString PHRASE_NOT_ALLOWED =
      new WcmString("toolkit.CBRSearchParser.phraseNotAllowed",
                    "Phrases cannot be used with the Near modifier. Only words can be used.");
   
   public CascadeParser(Document document)
   {
      super(document);
   }
   
   public CBRSearchType getType()
   {
      return CBRSearchType.CASCADE;
   }
      
   public void parse(
      String text,
      String modifier,
      Node parentNode,
      Map<String,String> attributes)
      throws WcmException
   {
      // text must be non-null; trimming keeps surrounding spaces out of terms and makes blank text
      // count as empty.
      text = text.trim();
      modifier = CBRSearchXMLUtil.convertToInternalModifier(modifier);
      // The new terms element becomes the parent of every term created below.
      parentNode = CBRSearchXMLUtil.createNode(document, parentNode, CBRSearchXMLUtil.ELEM_TERMS);
      if (WcmString.compareIgnoreCase(modifier, CBRSearchXMLUtil.MODIFIER_NEAR) == 0)
      {
         // With Near, the whole text goes into a single term element.
         Node termNode = CBRSearchXMLUtil.createNode(document, parentNode, CBRSearchXMLUtil.ELEM_TERM);
         // Blank text under Near still yields one empty term element.
         if (text.length() > 0)
            termNode.appendChild(document.createTextNode(text));
      }
      else if (text.length() == 0)
      {
         // Blank text with any other modifier also leaves one empty term.
         CBRSearchXMLUtil.createNode(document, parentNode, CBRSearchXMLUtil.ELEM_TERM);
      }
      else
      {
         List<String> terms;
         try
         {
            // Tokenizes in CASCADE mode; any failure, not only IOException, is rewrapped with its
            // message into a WcmException.
            terms = CBRSearchUtil.tokenizeCbrCriteria(text, true, false);
         }
         catch (Exception parserEx)
         {
            throw new WcmException("toolkit.CascadeParser.genericParseError", "Parser error: {0}", parserEx.getMessage());
         }
         CBRSearchTerm cti;
         for (Iterator<String> i = terms.iterator(); i.hasNext(); )
         {
            cti = CBRSearchTerm.fromString(i.next());
            Node termNode = CBRSearchXMLUtil.createNode(document, parentNode, CBRSearchXMLUtil.ELEM_TERM);
            // A phrase token gets phrase="true"; its text child is the value from CBRSearchTerm.
            if (cti.isPhrase())
               CBRSearchXMLUtil.setNodeAttribute(document, termNode, CBRSearchXMLUtil.ATTRIB_PHRASE, CBRSearchXMLUtil.VALUE_TRUE);
            termNode.appendChild(document.createTextNode(cti.getValue()));
         }
      }
   }
   
   public String validate(
      String text,
      String modifier,
      boolean required)
      throws WcmException
   {
      // Checks run in order and only the first failure is reported. Null means valid, and
      // modifiers other than None, All, Any and Near, such as Paragraph, skip every check.
      String errorMsg = null;   // Assume no errors
      TextStats stats = analyzeText(text);
      // Words plus phrases, so under Near the test reads as (required and fewer than two) or
      // exactly one: "cat" fails even when optional, while empty optional text passes.
      int termCount = stats.wordCount + stats.phraseCount;
      modifier = CBRSearchXMLUtil.convertToInternalModifier(modifier);
      if (WcmString.compareIgnoreCase(modifier, CBRSearchXMLUtil.MODIFIER_NONE) == 0)
      {
         // No more than one term or phrase.
         if (required && termCount == 0)
            errorMsg = CBRSearchParser.ONE_OPERAND_MIN.toString();
         else if (termCount > 1)
            errorMsg = CBRSearchParser.ONE_OPERAND_MAX.toString();
      }
      else if (WcmString.compareIgnoreCase(modifier, CBRSearchXMLUtil.MODIFIER_ALL) == 0 ||
               WcmString.compareIgnoreCase(modifier, CBRSearchXMLUtil.MODIFIER_ANY) == 0)
      {
         // At least one term or phrase.
         if (required && termCount < 1)
            errorMsg = CBRSearchParser.ONE_OPERAND_MIN.toString();
         else if (stats.prohibitedTermCount > 0)
            errorMsg = CBRSearchParser.EXCLAMATION_MARK_NOT_ALLOWED.toString();
      }
      else if (WcmString.compareIgnoreCase(modifier, CBRSearchXMLUtil.MODIFIER_NEAR) == 0)
      {
         // At least two simple terms (i.e., phrases are not allowed).
         if (required && termCount < 2 || termCount == 1)
            errorMsg = CBRSearchParser.TWO_OPERANDS_MIN.toString();
         else if (stats.phraseCount > 0)
            errorMsg = CascadeParser.PHRASE_NOT_ALLOWED.toString();
         else if (stats.prohibitedTermCount > 0)
            errorMsg = CBRSearchParser.EXCLAMATION_MARK_NOT_ALLOWED.toString();
      }
      return errorMsg;
   }
}
