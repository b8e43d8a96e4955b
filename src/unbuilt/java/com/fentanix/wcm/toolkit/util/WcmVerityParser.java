package com.fentanix.wcm.toolkit.util;

import com.fentanix.ae.util.search.CBRSearchTerm;
import com.fentanix.ae.util.search.CBRSearchUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Parses Verity CBR search terms.
 */
public class WcmVerityParser extends CBRSearchParser
{
private static final String DATAENCODING = "dataencoding";
private static final String NOT = "not";
private static final String VERITY_ALL = "verityall";
private static final String VERITY_ANY = "verityany";
private static final String VERITY_IN = "verityin";
private static final String VERITY_NEAR = "veritynear";
private static final String VERITY_PARAGRAPH = "verityparagraph";
private static final String VERITY_SENTENCE = "veritysentence";
private static final String VERITY_UNIT = "verityunit";
private static final String VERITY_VQL = "verityvql";
private static final String VERITY_ZONE = "verityzone";
private static final String VERITY_ZONE_NAME = "verityzonename";
private static final String VERITY_ZONES = "verityzones";
private static final String WORDVARIATION = "wordvariation";

/**
 * Key for custom attributes map entry that identifies the Verity zone
 * name in a "contains by zone" search.
 */
public static final String ZONE_NAME = "zoneName";

private static final String BASE64 = "base64";
private static final String WORDVARIATION_NONE = "none";
private static final String WORDVARIATION_STEM = "stem";
private static final String WORDVARIATION_WILDCARD = "wildcard";

/**
 * When true, each text value passes through WcmXMLEncode before it is added.
 */
private boolean encodingEnabled = false;

/**
 * Create <code>WcmVerityParser</code>, set <code>encodingEnabled</code> to false.
 * @param document <code>Document</code> that will contain query parse tree.
 */
public WcmVerityParser(Document document)
{
	this(document, false);
}

/**
 * Create <code>WcmVerityParser</code>.
 * @param document <code>Document</code> that will contain query parse tree.
 * @param encodingEnabled <code>true</code> to encode text data for XML.
 */
public WcmVerityParser(Document document, boolean encodingEnabled)
{
	super(document);
	this.encodingEnabled = encodingEnabled;
}

/**
 * Gets search type enum value. Overriden from <code>CBRSearchParser</code>.
 * @return <code>CBRSearchType.VERITY</code>
 */
@Override
public CBRSearchType getType()
{
	return CBRSearchType.VERITY;
}

/**
 * Parses text into parse tree. Overriden from <code>CBRSearchParser</code>.
 * @param text Unescaped search terms.
 * @param modifier Simple modifier as presented in Toolkit user interface, such as "None", "Any", "All", etc.
 * @param parent Parent node for contains.
 * @param customAttributes Custom attributes; the <code>ZONE_NAME</code> entry gives the Verity zone name
 * for "contains in zone". May be <code>null</code>.
 * @throws WcmException if any part of the query is not valid.
 */
@Override
public void parse(String text, String modifier, Node parent, Map<String, String> customAttributes) throws WcmException
{
	// This element is created before the modifier is checked. An unrecognized modifier therefore
	// leaves an empty verityitemdata under parent without raising an error.
	Node dataNode = CBRSearchXMLUtil.createNode(document, parent, "verityitemdata");

	// Map the user-visible modifier to its internal form
	modifier = CBRSearchXMLUtil.convertToInternalModifier(modifier);

	// VQL text is trimmed and inserted as one text node without tokenizing. Blank text leaves the
	// element empty.
	if (WcmString.compareIgnoreCase(modifier, "VQL") == 0)
	{
		Node node = CBRSearchXMLUtil.createNode(document, dataNode, VERITY_VQL);
		text = text.trim();
		if (text.length() > 0)
			appendTextNode(node, text);
	}

	else if (WcmString.compareIgnoreCase(modifier, "None") == 0)
	{
		parseText(text, dataNode);
	}

	else if (WcmString.compareIgnoreCase(modifier, "In Zone") == 0)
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
		innerNode = CBRSearchXMLUtil.createNode(document, node, "verityitemdata");
		innerNode = CBRSearchXMLUtil.createNode(document, innerNode, VERITY_ANY);
		parseText(text, innerNode);
	}

	else
	{
		String childTag = null;
		if (WcmString.compareIgnoreCase(modifier, "All") == 0)
			childTag = VERITY_ALL;

		else if (WcmString.compareIgnoreCase(modifier, "Any") == 0)
			childTag = VERITY_ANY;

		else if (WcmString.compareIgnoreCase(modifier, "Near") == 0)
			childTag = VERITY_NEAR;

		else if (WcmString.compareIgnoreCase(modifier, "Paragraph") == 0)
			childTag = VERITY_PARAGRAPH;

		else if (WcmString.compareIgnoreCase(modifier, "Sentence") == 0)
			childTag = VERITY_SENTENCE;

		if (childTag != null)
		{
			Node node = CBRSearchXMLUtil.createNode(document, dataNode, childTag);
			parseText(text, node);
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
@Override
public String validate(String text, String modifier, boolean required) throws WcmException
{
	String errMsg = null;
	TextStats stats = analyzeText(text);
	// Prohibited terms are tallied separately in prohibitedTermCount and rejected by the
	// multi-term modifiers.
	int termCount = stats.wordCount + stats.phraseCount;

	// Map the user-visible modifier to its internal form
	modifier = CBRSearchXMLUtil.convertToInternalModifier(modifier);

	if (WcmString.compareIgnoreCase(modifier, "All") == 0 ||
		WcmString.compareIgnoreCase(modifier, "Any") == 0 ||
		WcmString.compareIgnoreCase(modifier, "In Zone") == 0)
	{
		if (required && termCount < 1)
			errMsg = ONE_OPERAND_MIN.toString();

		else if (stats.prohibitedTermCount > 0)
			errMsg = EXCLAMATION_MARK_NOT_ALLOWED.toString();
	}

	else if (WcmString.compareIgnoreCase(modifier, "Near") == 0 ||
			 WcmString.compareIgnoreCase(modifier, "Paragraph") == 0 ||
			 WcmString.compareIgnoreCase(modifier, "Sentence") == 0)
	{
		// A single term is always an error here, while zero terms is an error only when required.
		// For example, "cat" gives TWO_OPERANDS_MIN, and "" with required false gives null.
		if ((required && termCount < 2) || termCount == 1)
			errMsg = TWO_OPERANDS_MIN.toString();

		else if (stats.prohibitedTermCount > 0)
			errMsg = EXCLAMATION_MARK_NOT_ALLOWED.toString();
	}

	else if (WcmString.compareIgnoreCase(modifier, "None") == 0)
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

private void parseText(String text, Node parent) throws WcmException
{
	text = text.trim();
	// Blank input still yields one empty verityunit, so the parent element always has a child.
	if (text.length() == 0) // empty text yields an empty unit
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
			else if (value.indexOf('*') >= 0 || value.indexOf('?') >= 0)
				CBRSearchXMLUtil.setNodeAttribute(document, node, WORDVARIATION, WORDVARIATION_WILDCARD);
			else
				CBRSearchXMLUtil.setNodeAttribute(document, node, WORDVARIATION, WORDVARIATION_STEM);

			if (term.isProhibited())
				CBRSearchXMLUtil.setNodeAttribute(document, node, NOT, "true");

			appendTextNode(node, value);
		}
	}
}

private void appendTextNode(Node node, String value)
{
	if (encodingEnabled)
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

} // end class WcmVerityParser
