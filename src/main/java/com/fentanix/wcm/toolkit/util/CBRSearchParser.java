/*
 * Defines the base for parsers that turn a content-search text field and its modifier into DOM
 * nodes, and that check that field before it is used. Subclasses supply the engine type, the
 * node-building parse and a validate step that returns an error message or null. The base holds
 * the target Document and an analyzeText helper that tallies words, phrases and prohibited terms
 * for validate's operand rules.
 */
package com.fentanix.wcm.toolkit.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class CBRSearchParser
{
   protected static final WcmString ONE_OPERAND_MAX =
      new WcmString("toolkit.CBRSearchParser.oneOperandMax", "This modifier requires one operand.");
   protected static final WcmString ONE_OPERAND_MIN =
      new WcmString("toolkit.CBRSearchParser.oneOperandMin", "This modifier requires one or more operands.");
   protected static final WcmString TWO_OPERANDS_MIN =
      new WcmString("toolkit.CBRSearchParser.two_operands_min", "This modifier requires two or more operands.");
   protected static final WcmString EXCLAMATION_MARK_NOT_ALLOWED =
      new WcmString("toolkit.CBRSearchParser.exclamationMarkNotAllowed",
                    "An exclamation mark cannot be used as the first character of a word or phrase.");   
   
   /**
    * Owner document for every node a subclass creates, so new nodes belong to the same tree as the
    * parent they are appended to.
    */
   protected Document document;
   
   protected static final class TextStats
   {
      protected int wordCount = 0;
      protected int phraseCount = 0;
      protected int prohibitedTermCount = 0;
   }
   
   public CBRSearchParser(Document document)
   {
      this.document = document; 
   }
   
   public abstract CBRSearchType getType();
   
   public abstract void parse(
      String text,
      String modifier,
      Node parentNode,
      Map<String,String> attributes)
      throws WcmException;
      
   public abstract String validate(String text, String modifier, boolean required)
      throws WcmException;
   
   protected TextStats analyzeText(String text)
      throws WcmException
   {
      List<String> terms;
      try
      {
         // The second argument is true only for the CASCADE engine, so each subclass tokenizes by
         // its own engine's rules; an IOException is rewrapped with its message.
         terms = CBRSearchUtil.tokenizeCbrCriteria(text, (getType() == CBRSearchType.CASCADE), false);
      }
      catch (IOException ioEx)
      {
         throw new WcmException("toolkit.CBRSearchParser.parserError", "Parser error: {0}", ioEx.getMessage());
      }
      TextStats stats = new TextStats();
      CBRSearchTerm cti;
      // Each token counts once as either a phrase or a word, while prohibited is tallied on its
      // own: tokens phrase, word and prohibited word give 1 phrase, 2 words and 1 prohibited.
      for (Iterator<String> i = terms.iterator(); i.hasNext(); )
      {
         cti = CBRSearchTerm.fromString(i.next());
         if (cti.isPhrase())
            stats.phraseCount++;
         else
            stats.wordCount++;
         if (cti.isProhibited())
            stats.prohibitedTermCount++;
      }
      return stats;
   }
}
