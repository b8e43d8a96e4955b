package com.fentanix.wcm.toolkit.util;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *
 * Parser for Verity attributes.
 *
 * Given a (search text) string, parses it and creates
 * an XML document that follows the ItemData grammar.
 *
 * The ItemData is a representation of search parameters.
 * See additional sample code included in the main method.
 *
 *
 */
public class WcmVerityParser extends CBRSearchParser
{
	// Verity Search Terms
   public static final String NONE = "None";
   /**
    * These are the modifier values parse accepts. Any other value matches no branch, so parse
    * returns an empty verityitemdata root and leaves the error message empty.
    */
   public static final String ALL = "All";
   public static final String ANY = "Any";
   public static final String IN_ZONE = "In Zone";
   public static final String NEAR = "Near";
   public static final String PARAGRAPH = "Paragraph";
   public static final String SENTENCE = "Sentence";
   public static final String VQL = "VQL";

   /**
    * Key for custom attributes map entry that identifies the Verity zone
    * name in a "contains by zone" search.
    */
   public static final String ZONE_NAME = "zoneName";

   //state engine input alphabet definition
   private static final int WILDCARD_CHAR = '*';
   /**
    * '!' is never made a word character in setupParserRules, so it stays an ordinary character
    * that parseText reads as the NOT operator. '*' and '?' are word characters, so they stay
    * inside a word and mark it as a wildcard.
    */
   private static final int QUESTION_CHAR = '?';
   private static final int NOT_CHAR = '!';
   private static final int QUOTE_CHAR =  '\"';
   private static final int UNDERSCORE_CHAR = '_';
   private static final int HYPHEN_CHAR = '-';
   private static final int FORWARD_SLASH = '/';
   private static final int GREATER_THAN = '>';
   private static final int LESS_THAN = '<';

   //Document XML tags
   private static final String VERITY_ALL = "verityall";   // Include all of the words, phrases in the verityitemdata.
   private static final String VERITY_ANY = "verityany";   // Include any of the words, phrases in the verityitemdata.
   private static final String VERITY_IN = "verityin";  // Limit the contained item data to particular Zones.
   private static final String VERITY_ITEM_DATA = "verityitemdata"; //the root tag of the document.
   private static final String VERITY_NEAR = "veritynear"; // Search for items having a particular distance between the words and phrases in the verityitemdata.
   private static final String VERITY_PARAGRAPH = "verityparagraph";  // Search for items having words and phrases in the verityitemdata in the same paragraph.
   private static final String VERITY_PHRASE = "verityphrase";
   private static final String VERITY_SENTENCE = "veritysentence"; // Search for items having words and phrases in the verityitemdata in the same sentence
   private static final String VERITY_UNIT = "verityunit";  //child tag, indicating the search term, it corresponds to the unit to be searched for.
   private static final String VERITY_VQL = "verityvql"; //a VQL string comprising raw Verity query language syntax.
   private static final String VERITY_ZONE = "verityzone";
   private static final String VERITY_ZONES = "verityzones";
   private static final String VERITY_ZONE_NAME = "verityzonename";

   //Document XML attribute tags
   private static final String BASE64 = "base64"; //data encoding value for base64 encoded search terms
   private static final String CASE = "case"; //match case
   private static final String DATAENCODING = "dataencoding"; //indicates the encoding used for the string
   private static final String EDITPROPERTY = "editproperty";
   private static final String ITEMID = "itemid";
   private static final String MANY = "many";
   private static final String NOT = "not";
   private static final String STEM = "stem"; //stemmed word variation
   private static final String TRUE = "true";
   private static final String WILDCARD = "wildcard";
   private static final String WORD = "word";
   private static final String WORDVARIATION = "wordvariation";  // The word variation used for this set of data.
   private static final String WORDVARIATION_NONE = "none";  //no word variation

   //Error Message
   private static final WcmString ONE_OP_MAX =
         new WcmString("toolkit.WcmVerityParser.one_operand_max", "This modifier requires one operand.");
   private static final WcmString ONE_OP_MIN =
         new WcmString("toolkit.WcmVerityParser.one_operand_min", "This modifier requires one or more operands.");
   private static final WcmString TWO_OPS_MIN =
         new WcmString("toolkit.WcmVerityParser.two_operands_min", "This modifier requires two or more operands.");
   private static final WcmString ONE_OP_MAX_NONE =
         new WcmString("toolkit.WcmVerityParser.one_operand_max_none", "This modifier (None) requires one operand.");
   private static final WcmString ONE_OP_MIN_ANY =
         new WcmString("toolkit.WcmVerityParser.one_operand_max_any", "This modifier (Any) requires one operand.");
   private static final WcmString ONE_OP_MIN_ALL =
         new WcmString("toolkit.WcmVerityParser.one_operand_max_all", "This modifier (All) requires one operand.");
   private static final WcmString TWO_OPS_MIN_NEAR =
         new WcmString("toolkit.WcmVerityParser.two_operands_min_near", "This modifier (Near) requires two or more operands.");
   private static final WcmString TWO_OPS_MIN_PARAGRAPH =
         new WcmString("toolkit.WcmVerityParser.two_operands_min_paragraph", "This modifier (Paragraph) requires two or more operands.");
   private static final WcmString TWO_OPS_MIN_SENTENCE =
         new WcmString("toolkit.WcmVerityParser.two_operands_min_sentence", "This modifier (Sentence) requires two or more operands.");

   // Parser and internal working attributes
   /**
    * parse replaces this root on every call, so a node returned by an earlier call is detached
    * from the document once parse runs again.
    */
   private Node rootNode = null;     // Reference to root node of the DOM tree

   // Error state storage attribute
   private String errorMsg = new String("");

   /**
    * Controls whether encoding functions are used in building the XML.
    */
   private boolean m_enableEncoding = false;

   /**
    * Constructor for the WcmVerityParser.
    */
   public WcmVerityParser(boolean encoding)
   {
      super(null);
      // The document and root are shared by every parse call on this instance. If setup fails
      // here, the error is only printed and both stay null.
      try
      {
         m_enableEncoding = encoding;
         // Create an empty document that will contain our parsed stream result
         document = WcmXMLUtil.getNewDocument();
         rootNode = document.createElement(WcmVerityParser.VERITY_ITEM_DATA);
         document.appendChild(rootNode);
      }
      catch(Exception e)
      {
         System.out.println("Error in constructor: " + e.getMessage());
      }
   }

   /**
    * Constructor for a parser that adds its nodes to the given document, without encoding.
    * @param document <code>Document</code> that will contain query parse tree.
    */
   public WcmVerityParser(Document document)
   {
      this(document, false);
   }

   /**
    * Constructor for a parser that adds its nodes to the given document.
    * @param document <code>Document</code> that will contain query parse tree.
    * @param encoding <code>true</code> to encode text data for XML.
    */
   public WcmVerityParser(Document document, boolean encoding)
   {
      super(document);
      m_enableEncoding = encoding;
   }
   
   /**
    * Given a String containing a Verity string and an associated Verity
    * search modifier, build an internal ItemData DOM that conforms to the
    * ItemData grammar as specified by the modifier parameter.
    * @param locale - the locale of the session for generating error messages
    * @param searchText - the Verity query string
    * @param modifier - the Verity modifier term
    * @param zoneName - optional - the name of the Verity zone to be searched
    * @return <code>Node</code> the root of the internal ItemData structure
    * @exception WcmException
    */
   public Node parse(Locale locale, String searchText, String modifier, String zoneName)
      throws WcmException {

      // Only unexpected exceptions become a WcmException. Operand-count violations keep the built
      // tree and are reported only through getErrorMsg, so callers must check it after every call.
      // This overload and the locale-free one below hold the same logic and must be changed
      // together.
      Node modNode = null;     // Verity modifier node
      int operandCount = 0;    // number of operands parsed from the Verity Text field

      try
      {
         //clear the DOM tree and the error msg string
         clearDOMTree();
         // Reset so a message from an earlier call never carries over to this one.
         errorMsg = new String("");

         if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.VQL)==0)
         {
               // a VQL string comprising raw Verity query language syntax.
               modNode = createNodeNamed( rootNode, VERITY_VQL );
               // VQL is the only branch that accepts a null searchText; a null or empty one leaves
               // verityvql without text. Every other branch hands searchText to parseText, which
               // dereferences it, so null ends in a WcmException.
               if (searchText != null && searchText.length()>0) 
               {
                   if (m_enableEncoding) {
                       // When encodeForXml reports base64 (encoding 1), dataencoding="base64" is
                       // set so the reader decodes the text. Otherwise the returned string is
                       // stored as it is.
                       WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(searchText, null);
                       if (result.encoding == 1) // base64 encoded
                           setNodeAttribute(modNode, WcmVerityParser.DATAENCODING, WcmVerityParser.BASE64);
                       modNode.appendChild( document.createTextNode(result.outString) );
                   }
                   else {
                       modNode.appendChild( document.createTextNode(searchText) );
                   }
               }
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.ALL)==0)
         {
               //ALL operator - includes all the searchTerms in the verityitemdata.
               modNode = createNodeNamed( rootNode, VERITY_ALL );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 1)
                  errorMsg = ONE_OP_MIN_ALL.toString(locale);
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.ANY)==0)
         {
               // Any operator - includes any of the searchTerms in the verityitemdata.
               modNode = createNodeNamed( rootNode, VERITY_ANY );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 1)
                  errorMsg = ONE_OP_MIN_ANY.toString(locale);
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.NEAR)==0)
         {
               // use the search terms associated with the modifier (at least 2 terms)
               modNode = createNodeNamed( rootNode, VERITY_NEAR );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 2)
               {
                  errorMsg = TWO_OPS_MIN_NEAR.toString(locale);
                  // With fewer than two terms the parsed units are kept and one more empty
                  // verityunit is added after them. For example, "cat" leaves a unit for cat
                  // followed by an empty unit, and operandCount becomes 0 from the empty parse.
                  operandCount = parseText("", modNode);  // fill in verityunit node
               }
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.PARAGRAPH)==0)
         {
               // Search for items having words and phrases in the verityitemdata in the same paragraph
               modNode = createNodeNamed( rootNode, VERITY_PARAGRAPH );
               operandCount = parseText(searchText, modNode);
               // Unlike Near, no filler unit is added here. An empty searchText still gets one
               // empty verityunit from parseText itself.
               if (operandCount < 2)
                  errorMsg = TWO_OPS_MIN_PARAGRAPH.toString(locale);
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.SENTENCE)==0)
         {
               // Search for items having words and phrases in the verityitemdata in the same sentence
               modNode = createNodeNamed( rootNode, VERITY_SENTENCE );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 2)
                  errorMsg = TWO_OPS_MIN_SENTENCE.toString(locale);
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.NONE)==0)
         {
               // Search for Item data
               // specify there is no modifier and use the verityitemdata
               operandCount = parseText(searchText, rootNode);
               // None needs exactly one operand, placed directly under the root with no grouping
               // element. Any other count, zero or two or more, discards everything parsed and
               // leaves the root with one empty verityunit.
               if (operandCount != 1)
               {
                  errorMsg = ONE_OP_MAX_NONE.toString(locale);
                  clearDOMTree();
                  operandCount = parseText("", rootNode);    // fill in verityunit node
               }
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.IN_ZONE)==0)
         {
               // Search for Item data in the particular Zone name
               modNode = createNodeNamed( rootNode, VERITY_IN );
               // Builds verityin > verityzones > verityzone > verityzonename, then a nested
               // verityitemdata whose verityany holds the units. A null or empty zoneName leaves
               // verityzonename empty.
               Node zones = createNodeNamed( modNode, VERITY_ZONES );
               Node zone = createNodeNamed( zones, VERITY_ZONE );
               Node zoneNameNode = createNodeNamed(zone, VERITY_ZONE_NAME);

               if (zoneName != null && zoneName.length()>0) 
               {
                   if (m_enableEncoding) {
                       WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(zoneName, null);
                       if (result.encoding == 1) // base64 encoded
                           setNodeAttribute(zoneNameNode, WcmVerityParser.DATAENCODING, WcmVerityParser.BASE64);
                       zoneNameNode.appendChild( document.createTextNode(result.outString) );
                   }
                   else {
                       zoneNameNode.appendChild( document.createTextNode(zoneName) );
                   }
               }
               Node itemData = createNodeNamed( modNode, VERITY_ITEM_DATA );
               Node grouping = createNodeNamed( itemData, VERITY_ANY );
               operandCount = parseText(searchText, grouping);
               if (operandCount < 1)
                  errorMsg = ONE_OP_MIN.toString(locale);
         }
      }
      catch (Exception e)
      {
          throw new WcmException(locale, "toolkit.WcmVerityParser.genericParseError", "Parser error: {0}", e.getMessage());
      }

      return rootNode;
   }

   /**
    * Retrieve parser error string.
    * @return String of parser errors.
    */
   public String getErrorMsg()
   {
      return errorMsg;
   }

   /**
    * Clear the existing tree, if it exists, and create a new rootNode.
    */
   private void clearDOMTree()
   {
      if (rootNode != null)
         document.removeChild(rootNode);

      rootNode = document.createElement(WcmVerityParser.VERITY_ITEM_DATA);
      document.appendChild(rootNode);
   }

   /**
    * Parse the search string into verityunit nodes.
    * @param searchText  The string to be converted to the Verity xml search string.
    * @param parent The parent node of the tree.
    * @return The number of operands found.
    */
   private int parseText(String searchText, Node parent) throws Exception
   {
      // Each quoted phrase, each word, and each '!' followed by a token becomes one verityunit and
      // adds one to the count. Any other ordinary character, such as a parenthesis, comma or '+',
      // is skipped without a unit.
      int operandCount = 0;

      // Empty input still yields one empty verityunit. The returned count is 0 because the
      // tokenizer reaches end of input at once.
      if (searchText.length() == 0)
         createNodeNamed(parent, VERITY_UNIT);   // fill in verityunit node

      // Create a buffered reader to improve performance for the parser
      Reader reader = new BufferedReader( new StringReader(searchText) );

      // Construct a StreamTokenizer for breaking apart the search input (filter) string
      StreamTokenizer theParser = new StreamTokenizer(reader);

      // Set up parsing rules for the parser
      setupParserRules(theParser);

      while (theParser.nextToken() != StreamTokenizer.TT_EOF)
      {
         // Quoted phrase
         if (theParser.ttype == QUOTE_CHAR)
         {
            // sval holds the phrase without its quotes, so they are put back here. An unclosed
            // quote runs to the end of the line or input and still counts. An empty pair gives the
            // two-character text of two quotes and also counts.
            String phrase = new String('\"' + theParser.sval + '\"');
            Node unitNode = createNodeNamed(parent, VERITY_UNIT);
            setNodeAttribute(unitNode, WORDVARIATION, WORDVARIATION_NONE);
            // Phrases are marked with no word variation and with case matching, unlike single
            // words.
            setNodeAttribute(unitNode, CASE, TRUE);

            if (phrase != null && phrase.length()>0) 
            {
            	if (m_enableEncoding) {
            		WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(phrase, null);
            		if (result.encoding == 1) // base64 encoded
            			setNodeAttribute(unitNode, DATAENCODING, BASE64);
            		unitNode.appendChild( document.createTextNode(result.outString) );
            	}
            	else {
            		unitNode.appendChild( document.createTextNode(phrase) );
            	}
            }
            ++operandCount;
         }

         // Look for the NOT operator
         else if (theParser.ttype == NOT_CHAR)
         {
            //get the parameter for the not operator
            if (theParser.nextToken() != StreamTokenizer.TT_EOF)
            {
                // The token after '!' is negated whatever its type, and a trailing '!' adds
                // nothing. A quoted phrase after '!' keeps no quotes and gets none of the phrase
                // attributes. Another ordinary character leaves sval null, giving a negated unit
                // with no text that still counts.
                Node unitNode = createNodeNamed(parent, VERITY_UNIT);
                setNodeAttribute(unitNode, NOT, TRUE);
                if (theParser.sval != null && theParser.sval.length()>0) 
                {
                	if (m_enableEncoding) {
                		WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(theParser.sval, null);
                		if (result.encoding == 1) // base64 encoded
                			setNodeAttribute(unitNode, DATAENCODING, BASE64);
                		unitNode.appendChild( document.createTextNode(result.outString) );
                	}
                	else {
                		unitNode.appendChild( document.createTextNode(theParser.sval) );
                	}
                }
               ++operandCount;
            }
         }

         // Single Words
         else if (theParser.ttype == StreamTokenizer.TT_WORD)
         {
            // Digits, '-', '.' and '/' are word characters, so tokens such as 2004, e-mail or a/b
            // arrive whole here. Number parsing is off after resetSyntax, so digits never come as
            // TT_NUMBER, which this loop would drop.
            String wordStr = theParser.sval;

            //if no wildcards
            if ((wordStr.indexOf(WILDCARD_CHAR) < 0) && (wordStr.indexOf(QUESTION_CHAR) < 0))
            {
               // No '*' or '?' anywhere in the word, so it is marked for stemming. For example,
               // tests takes this branch, while te?t or test* take the wildcard branch below.
               Node unitNode = createNodeNamed(parent, VERITY_UNIT);
               setNodeAttribute(unitNode, WORDVARIATION, STEM);
               if (wordStr != null && wordStr.length()>0) 
               {
               	if (m_enableEncoding) {
               		WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(wordStr, null);
               		if (result.encoding == 1) // base64 encoded
               			setNodeAttribute(unitNode, DATAENCODING, BASE64);
               		unitNode.appendChild( document.createTextNode(result.outString) );
                }
               	else {
               		unitNode.appendChild( document.createTextNode(wordStr) );
               	}
               }
               ++operandCount;
            }
            else //wordStr contains wildcards
            {
               Node unitNode = createNodeNamed(parent, VERITY_UNIT);
               setNodeAttribute(unitNode, WORDVARIATION, WILDCARD);
               if (wordStr != null && wordStr.length()>0) 
               {
               	if (m_enableEncoding) {
               		WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(wordStr, null);
               		if (result.encoding == 1) // base64 encoded
               			setNodeAttribute(unitNode, DATAENCODING, BASE64);
               		unitNode.appendChild( document.createTextNode(result.outString) );
               	}
               	else {
               		unitNode.appendChild( document.createTextNode(wordStr) );
               	}
               }
               ++operandCount;
            }
         }
      }

      return operandCount;
   }

   /**
    * Given a String containing a Verity string and an associated Verity
    * search modifier, build an internal ItemData DOM that conforms to the
    * ItemData grammar as specified by the modifier parameter.  Error
    * messages are produced without an explicit locale.
    * @param - searchText - the Verity query string
    * @param - modifier - the Verity modifier term
    * @param - zoneName - optional - the name of the Verity zone to be searched
    * @return <code>Node</code> the root of the internal ItemData structure
    * @exception WcmException
    */
   public Node parse(String searchText, String modifier, String zoneName)
      throws WcmException {

      Node modNode = null;     // Verity modifier node
      int operandCount = 0;    // number of operands parsed from the Verity Text field

      try
      {
         //clear the DOM tree and the error msg string
         clearDOMTree();
         errorMsg = new String("");

         if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.VQL)==0)
         {
         		// a VQL string comprising raw Verity query language syntax.
         		modNode = createNodeNamed( rootNode, VERITY_VQL );
               if (searchText != null && searchText.length()>0) 
               {
               	if (m_enableEncoding) {
               		WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(searchText, null);
               		if (result.encoding == 1) // base64 encoded
               			setNodeAttribute(modNode, DATAENCODING, BASE64);
               		modNode.appendChild( document.createTextNode(result.outString) );
               	}
               	else {
               		modNode.appendChild( document.createTextNode(searchText) );
               	}
               }

         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.ALL)==0)
         {
               //ALL operator - includes all the searchTerms in the verityitemdata.
               modNode = createNodeNamed( rootNode, VERITY_ALL );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 1)
                  errorMsg = ONE_OP_MIN_ALL.toString();
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.ANY)==0)
         {
               // Any operator - includes any of the searchTerms in the verityitemdata.
               modNode = createNodeNamed( rootNode, VERITY_ANY );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 1)
                  errorMsg = ONE_OP_MIN_ANY.toString();
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.NEAR)==0)
         {
               //use the search terms associated with the modifier (at least 2 terms)
               modNode = createNodeNamed( rootNode, VERITY_NEAR );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 2)
               {
                  errorMsg = TWO_OPS_MIN_NEAR.toString();
                  operandCount = parseText("", modNode);  // fill in verityunit node
               }
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.PARAGRAPH)==0)
         {
               // Search for items having words and phrases in the verityitemdata in the same paragraph
               modNode = createNodeNamed( rootNode, VERITY_PARAGRAPH );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 2)
                  errorMsg = TWO_OPS_MIN_PARAGRAPH.toString();
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.SENTENCE)==0)
         {
               // Search for items having words and phrases in the verityitemdata in the same sentence
               modNode = createNodeNamed( rootNode, VERITY_SENTENCE );
               operandCount = parseText(searchText, modNode);
               if (operandCount < 2)
                  errorMsg = TWO_OPS_MIN_SENTENCE.toString();
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.NONE)==0)
         {
               // Search for Item data
               // specify there is no modifier and use the verityitemdata
               operandCount = parseText(searchText, rootNode);
               if (operandCount != 1)
               {
                  errorMsg = ONE_OP_MAX_NONE.toString();
                  clearDOMTree();
                  operandCount = parseText("", rootNode);    // fill in verityunit node
               }
         }
         else if (WcmString.compareIgnoreCase(modifier, WcmVerityParser.IN_ZONE)==0)
         {
               // Search for Item data in the particular Zone name
               modNode = createNodeNamed( rootNode, VERITY_IN );
               Node zones = createNodeNamed( modNode, VERITY_ZONES );
               Node zone = createNodeNamed( zones, VERITY_ZONE );
               Node zoneNameNode = createNodeNamed(zone, VERITY_ZONE_NAME);

               if (zoneName != null && zoneName.length()>0) 
               {
               	if (m_enableEncoding) {
               		WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(zoneName, null);
               		if (result.encoding == 1) // base64 encoded
               			setNodeAttribute(zoneNameNode, DATAENCODING, BASE64);
               		zoneNameNode.appendChild( document.createTextNode(result.outString) );
               	}
               	else {
               		zoneNameNode.appendChild( document.createTextNode(zoneName) );
               	}
               }
               Node itemData = createNodeNamed( modNode, VERITY_ITEM_DATA );
               Node grouping = createNodeNamed( itemData, VERITY_ANY );
               operandCount = parseText(searchText, grouping);
               if (operandCount < 1)
                  errorMsg = ONE_OP_MIN.toString();
         }
      }
      catch (Exception e)
      {
          throw new WcmException("toolkit.WcmVerityParser.genericParseError", "Parser error: {0}", e.getMessage());
      }

      return rootNode;
   }

   /**
    * Gets search type enum value. Overriden from <code>CBRSearchParser</code>.
    * @return <code>CBRSearchType.VERITY</code>
    */
   public CBRSearchType getType()
   {
      return CBRSearchType.VERITY;
   }

   /**
    * Parses text into a parse tree under parent. Overriden from <code>CBRSearchParser</code>.
    * @param text Unescaped search terms.
    * @param modifier Simple modifier as presented in Toolkit user interface, such as "None", "Any", "All", etc.
    * @param parent Parent node for contains.
    * @param customAttributes Custom attributes; the <code>ZONE_NAME</code> entry gives the Verity zone name
    * for "contains in zone". May be <code>null</code>.
    * @throws WcmException if any part of the query is not valid.
    */
   public void parse(String text, String modifier, Node parent, Map<String, String> customAttributes) throws WcmException
   {
      // This element is created before the modifier is checked. An unrecognized modifier therefore
      // leaves an empty verityitemdata under parent without raising an error.
      Node dataNode = CBRSearchXMLUtil.createNode(document, parent, VERITY_ITEM_DATA);

      // Map the user-visible modifier to its internal form
      modifier = CBRSearchXMLUtil.convertToInternalModifier(modifier);

      // VQL text is trimmed and inserted as one text node without tokenizing. Blank text leaves the
      // element empty.
      if (WcmString.compareIgnoreCase(modifier, VQL) == 0)
      {
         Node node = CBRSearchXMLUtil.createNode(document, dataNode, VERITY_VQL);
         text = text.trim();
         if (text.length() > 0)
            appendTextNode(node, text);
      }
      else if (WcmString.compareIgnoreCase(modifier, NONE) == 0)
      {
         parseTerms(text, dataNode);
      }
      else if (WcmString.compareIgnoreCase(modifier, IN_ZONE) == 0)
      {
         Node node = CBRSearchXMLUtil.createNode(document, dataNode, VERITY_IN);
         Node innerNode = CBRSearchXMLUtil.createNode(document, node, VERITY_ZONES);
         innerNode = CBRSearchXMLUtil.createNode(document, innerNode, VERITY_ZONE);
         innerNode = CBRSearchXMLUtil.createNode(document, innerNode, VERITY_ZONE_NAME);

         // customAttributes may be null. A missing or empty zone name leaves verityzonename without
         // text.
         String zoneName = customAttributes != null ? customAttributes.get(ZONE_NAME) : null;
         if (zoneName != null && zoneName.length() > 0)
            appendTextNode(innerNode, zoneName);

         // The terms go in a second verityitemdata under verityin, a sibling of verityzones, and
         // are OR-ed through verityany.
         innerNode = CBRSearchXMLUtil.createNode(document, node, VERITY_ITEM_DATA);
         innerNode = CBRSearchXMLUtil.createNode(document, innerNode, VERITY_ANY);
         parseTerms(text, innerNode);
      }
      else
      {
         String childTag = null;
         if (WcmString.compareIgnoreCase(modifier, ALL) == 0)
            childTag = VERITY_ALL;
         else if (WcmString.compareIgnoreCase(modifier, ANY) == 0)
            childTag = VERITY_ANY;
         else if (WcmString.compareIgnoreCase(modifier, NEAR) == 0)
            childTag = VERITY_NEAR;
         else if (WcmString.compareIgnoreCase(modifier, PARAGRAPH) == 0)
            childTag = VERITY_PARAGRAPH;
         else if (WcmString.compareIgnoreCase(modifier, SENTENCE) == 0)
            childTag = VERITY_SENTENCE;

         if (childTag != null)
         {
            Node node = CBRSearchXMLUtil.createNode(document, dataNode, childTag);
            parseTerms(text, node);
         }
      }
   }

   /**
    * Gets error message from validating given query. Overriden from <code>CBRSearchParser</code>.
    * @param text Unescaped search terms.
    * @param modifier Simple modifier as presented in Toolkit user interface, such as "None", "Any", "All", etc.
    * @param required <code>true</code> if at least the minimum number of terms must be given.
    * @return Error message string if query was invalid, otherwise <code>null</code>.
    */
   public String validate(String text, String modifier, boolean required) throws WcmException
   {
      String errMsg = null;
      TextStats stats = analyzeText(text);
      // Prohibited terms are tallied separately in prohibitedTermCount and rejected by the
      // multi-term modifiers.
      int termCount = stats.wordCount + stats.phraseCount;

      // Map the user-visible modifier to its internal form
      modifier = CBRSearchXMLUtil.convertToInternalModifier(modifier);

      if (WcmString.compareIgnoreCase(modifier, ALL) == 0 ||
          WcmString.compareIgnoreCase(modifier, ANY) == 0 ||
          WcmString.compareIgnoreCase(modifier, IN_ZONE) == 0)
      {
         if (required && termCount < 1)
            errMsg = ONE_OPERAND_MIN.toString();
         else if (stats.prohibitedTermCount > 0)
            errMsg = EXCLAMATION_MARK_NOT_ALLOWED.toString();
      }
      else if (WcmString.compareIgnoreCase(modifier, NEAR) == 0 ||
               WcmString.compareIgnoreCase(modifier, PARAGRAPH) == 0 ||
               WcmString.compareIgnoreCase(modifier, SENTENCE) == 0)
      {
         // A single term is always an error here, while zero terms is an error only when required.
         // For example, "cat" gives TWO_OPERANDS_MIN, and "" with required false gives null.
         if ((required && termCount < 2) || termCount == 1)
            errMsg = TWO_OPERANDS_MIN.toString();
         else if (stats.prohibitedTermCount > 0)
            errMsg = EXCLAMATION_MARK_NOT_ALLOWED.toString();
      }
      else if (WcmString.compareIgnoreCase(modifier, NONE) == 0)
      {
         // Any second term is an error even when not required. For example, "cat dog" gives
         // ONE_OPERAND_MAX. Prohibited terms are not checked here, so "None" is the only listed
         // modifier that accepts them.
         if (required && termCount == 0)
            errMsg = ONE_OPERAND_MIN.toString();
         else if (termCount > 1)
            errMsg = ONE_OPERAND_MAX.toString();
      }

      // Modifiers not listed, including VQL, pass validation with null.
      return errMsg;
   }

   /**
    * Adds one verityunit per term for parse(String, String, Node, Map). Unlike parseText, the
    * terms come from the CBR criteria tokenizer.
    */
   private void parseTerms(String text, Node parent) throws WcmException
   {
      text = text.trim();
      // Blank input still yields one empty verityunit, so the parent element always has a child.
      if (text.length() == 0)
         CBRSearchXMLUtil.createNode(document, parent, VERITY_UNIT);
      else
      {
         List<String> tokens;
         try
         {
            tokens = CBRSearchUtil.tokenizeCbrCriteria(text, true, false);
         }
         catch (Exception e)
         {
            // Only the tokenizer's message is kept; the original exception is not chained.
            throw new WcmException("toolkit.WcmVerityParser.genericParseError", "Parser error: {0}", e.getMessage());
         }

         Iterator<String> i = tokens.iterator();
         while (i.hasNext())
         {
            CBRSearchTerm term = CBRSearchTerm.fromString(i.next());

            Node node = CBRSearchXMLUtil.createNode(document, parent, VERITY_UNIT);
            String value = term.getValue();

            // Phrases get their quotes restored and no word variation. A value containing * or ?
            // is a wildcard, such as "run*". Anything else is stemmed.
            if (term.isPhrase())
            {
               CBRSearchXMLUtil.setNodeAttribute(document, node, WORDVARIATION, WORDVARIATION_NONE);
               value = '\"' + value + '\"';
            }
            else if (value.indexOf(WILDCARD_CHAR) >= 0 || value.indexOf(QUESTION_CHAR) >= 0)
               CBRSearchXMLUtil.setNodeAttribute(document, node, WORDVARIATION, WILDCARD);
            else
               CBRSearchXMLUtil.setNodeAttribute(document, node, WORDVARIATION, STEM);

            if (term.isProhibited())
               CBRSearchXMLUtil.setNodeAttribute(document, node, NOT, TRUE);

            appendTextNode(node, value);
         }
      }
   }

   /**
    * Appends value as a text node, encoded for XML when encoding is enabled.
    */
   private void appendTextNode(Node node, String value)
   {
      if (m_enableEncoding)
      {
         WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(value, null);
         // encoding 1 means the text was base64-encoded
         if (result.encoding == 1)
            CBRSearchXMLUtil.setNodeAttribute(document, node, DATAENCODING, BASE64);

         // outString is always the text inserted; dataencoding is set only when the result is
         // base64.
         node.appendChild(document.createTextNode(result.outString));
      }
      else
         node.appendChild(document.createTextNode(value));
   }

   /**
    * Set the word parsing rules for the parser
    */
   private void setupParserRules(StreamTokenizer theParser)
   {
        // resetSyntax makes every character ordinary and turns off number parsing and the default
        // '/' comment character. Without it, '/' would drop the rest of the line and digits would
        // come as numbers.
        theParser.resetSyntax();  //clear the parser char types

        //set the characters to be treated as words
        //First set the quoteChar for the parser.
        theParser.quoteChar(QUOTE_CHAR);

        //lower case
        theParser.wordChars('a', 'z');

        //upper case
        theParser.wordChars('A', 'Z');

        theParser.wordChars('0', '9');
        theParser.wordChars('#', '&'); //4 chars
        theParser.wordChars('\'', '\'');
        theParser.wordChars('@', '@');
        // StreamTokenizer treats characters above 255 as word characters by itself, so other
        // scripts also stay inside words. 127 to 159 stay ordinary and are skipped by parseText.
        theParser.wordChars(160, 255);   //all of this range

       // other word chars
       theParser.wordChars(FORWARD_SLASH, FORWARD_SLASH);
       theParser.wordChars(HYPHEN_CHAR, HYPHEN_CHAR);

       theParser.wordChars(WILDCARD_CHAR, WILDCARD_CHAR);
       theParser.wordChars(QUESTION_CHAR, QUESTION_CHAR);

       theParser.wordChars(UNDERSCORE_CHAR, UNDERSCORE_CHAR);

       theParser.wordChars(GREATER_THAN, GREATER_THAN);
       theParser.wordChars(LESS_THAN, LESS_THAN);
       theParser.wordChars('.', '.');

       //set character values that will be treated as white space
       theParser.whitespaceChars(0, 32);
   }

   /**
    * Create an XML node with the given name and add it to the parent node
    * within the document.
    * @param  Node - parentNode - parent node for the new node
    * @param  String - name - name of the new node.
    * @return Node - the created node
    */
   private Node createNodeNamed(Node parentNode, String name)
   {
        // Each element is followed by a newline text node in the parent so the serialized XML puts
        // one element per line. Anything walking the tree must skip these text children.
        Node newNode = document.createElement(name);
        parentNode.appendChild(newNode);
        parentNode.appendChild(document.createTextNode("\n"));
        return newNode;
   }

   /**
    * Set an attribute on the given node, if the node supports attributes.
    * @param  Node - node - the node to receive the attribute
    * @param  String - attrName - name of the attribute
    * @param  String - attrValue - value of the attribute
    */
   private void setNodeAttribute(Node node, String attrName, String attrValue)
   {
        // getAttributes is null for anything but an element, and the attribute is then silently
        // dropped. An existing attribute of the same name is replaced.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null)
        {
            Node attrNode = document.createAttribute(attrName);
            attrNode.setNodeValue(attrValue);
            attributes.setNamedItem(attrNode);
        }
   }

   /**
    * Output the Document to allow for debugging and testing the Parser
    * @return String - document as a String, or null if there was an error
    */
   public String toString()
   {
   	    // Returns null instead of throwing if serialization fails.
   	    try
   	    {
			String xml = WcmXMLUtil.saveToString(document);
			return xml;
   	    } 
   	    catch (Exception e) 
   	    {
   	    	return null;
   	    }
   }

   /**
    * Test scaffolding.
    */
   public static void main(String argv[])
   {
      WcmVerityParser test = new WcmVerityParser(false);
      try
      {
      	// With three arguments the modifier argument is ignored and In Zone is always used. With
      	// two, the zone is empty. With fewer, the usage is printed, followed by the empty
      	// document.
      	if (argv.length < 2)
      	{
          System.out.println("Usage: WcmVerityParser <parse string> <modifier> [<zone name>]");
          System.out.println("    where modifier={" + NONE + ", " + ALL + ", " + ANY + ", In_Zone, " + NEAR
                + ", " + PARAGRAPH + ", " + SENTENCE + ", " + VQL + "}");
      	}
      	else if (argv.length == 2)
      	{
      		test.parse(argv[0], argv[1], "");
      	}
      	else if (argv.length == 3)
      	{
      		test.parse(argv[0], IN_ZONE, argv[2]);
      	}

      	System.out.println(test.toString());
      } catch (Exception ex)
      {
      	System.out.println("Error occurred: " + ex.getMessage());
      	ex.printStackTrace();
      }

   }
}
