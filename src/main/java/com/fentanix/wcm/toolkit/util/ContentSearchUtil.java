/*
 * Checks the words of a content-search criterion against the chosen operator, and builds a
 * filtered copy of an XML content tree. validateContentTerms tokenizes the criteria through
 * CBRSearchUtil and returns the first rule broken as a localized WcmException, or null when the
 * words are valid. getOperatorName supplies the localized operator label that fills each message's
 * {0}. getContentItems deep-clones a DOM node and passes the copy to normalize. normalize
 * recursively drops "item" children whose editproperty value is "hidden" and collapses "and"/"or"
 * groups left with zero or one child.
 */
package com.fentanix.wcm.toolkit.util;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods for Content Search functions
 */
public class ContentSearchUtil {
	/**
	 * Each label pairs a resource key with English fallback text and is resolved per locale in
	 * getOperatorName.
	 */
	private static final WcmString wsUnit	= new WcmString("server.ContentSearchUtil.unit",	"contains word");
	private static final WcmString wsAll	= new WcmString("server.ContentSearchUtil.all",		"contains all");
	private static final WcmString wsAny	= new WcmString("server.ContentSearchUtil.any",		"contains any");
	private static final WcmString wsNear	= new WcmString("server.ContentSearchUtil.near",	"contains close together");

	private ContentSearchUtil() { }

	/**
	 * Operators are matched with equalsIgnoreCase, so "ANY" is treated the same as OPER_ANY.
	 */
	public static final String	OPER_NONE		= "none";
	public static final String	OPER_ANY		= "any";
	public static final String	OPER_ALL		= "all";
	public static final String	OPER_NEAR		= "near";
	public static final char	NOT_CHAR		= '!';

	/**
	 * The error is returned rather than thrown; any operator other than none or near, including
	 * all, any or an unrecognized value, gets only the exclamation-point check.
	 */
	public static WcmException validateContentTerms(String operator, String criteria, Locale locale) throws Exception {
		WcmException	result		= null;
		boolean			preserve	= true;

		List tokens = CBRSearchUtil.tokenizeCbrCriteria(criteria, preserve, true);
		int	 count	= tokens.size();

		if (operator.equalsIgnoreCase(OPER_NONE)) {
			// Only more than one token is rejected, so empty criteria (zero tokens) pass for none.
			if (count > 1) {
				result = new WcmException(		locale,
												"server.ContentSearchUtil.enterOneWordOnly",
												"Enter only one word or phrase for the {0} operator.",
												getOperatorName(operator, locale));
			}
		}
		else if (operator.equalsIgnoreCase(OPER_NEAR)) {
			// Near needs at least two tokens, and a token that both starts and ends with a double
			// quote is refused.
			if (count >= 2) {
				for (int i = 0; i < count; i++) {
					String term = (String) tokens.get(i);
					if (term.startsWith("\"") && term.endsWith("\"")) {
						result = new WcmException(	locale,
													"server.ContentSearchUtil.phraseNotAllowed",
													"Double quotation marks (\") are not supported for the {0} operator.",
													getOperatorName(operator, locale));
						// Stopping here keeps the first offending token's error.
						break;
					}
				}
			}
			else {
				result = new WcmException(		locale,
												"server.ContentSearchUtil.enterTwoWordsMinimum",
												"Enter two or more words for the {0} operator.",
												getOperatorName(operator, locale));
			}
		}
		else {
			// An exclamation point is not allowed as the first character of a word or phrase.
			// In the tokens a leading exclamation point appears escaped with a backslash.
			for (int i = 0; i < count; i++) {
				String term = (String) tokens.get(i);
				// The length test requires at least one character after the escaped "!", so a
				// five-character token such as \!foo is rejected while a bare \! passes.
				if (term.startsWith("\\" + NOT_CHAR) && term.length() > 2) {
					result = new WcmException(		locale,
													"server.ContentSearchUtil.exclamationMarkNotAllowed",
													"An exclamation point cannot be used as the first character of a word or phrase for the {0} operator.",
													getOperatorName(operator, locale));
					break;
				}
			}
		}

		return result;
	}

	/**
	 * An unrecognized operator yields "", leaving the message's {0} empty.
	 */
	private static String getOperatorName(String operator, Locale locale) {
		String result = "";

		if (operator.equalsIgnoreCase(OPER_NONE)) {
			result = wsUnit.toString(locale);
		}
		else if (operator.equalsIgnoreCase(OPER_ALL)) {
			result = wsAll.toString(locale);
		}
		else if (operator.equalsIgnoreCase(OPER_ANY)) {
			result = wsAny.toString(locale);
		}
		else if (operator.equalsIgnoreCase(OPER_NEAR)) {
			result = wsNear.toString(locale);
		}

		return result;
	}

    /**
     * get Content blocks that have not been hidden
     */
    public static NodeList getContentItems(Node contentNode) {
		// Stays null when contentNode is null, when the copy has no children, or when any
		// exception is swallowed below.
		NodeList	result	= null;

		try {
			if (contentNode != null) {
				// remove hidden nodes from a deep copy of the content node
				contentNode = normalize(contentNode.cloneNode(true));
				NodeList nodeList = contentNode.getChildNodes();
	        	// The result is the cloned root's child list, so the root element itself is not
	        	// part of it.
	        	if (nodeList.getLength() > 0) {
			        // strip root node
	        		result = nodeList;
				}
	        }
		}
		catch (Exception ignore) {
		}

		return result;
    }

    /**
     * Remove node(s) marked hidden ( @editproperty ) from tree
     */
	private static Node normalize(Node currentNode) {
		NodeList contentNodeList = currentNode.getChildNodes();

		if (contentNodeList != null) {
			int len = contentNodeList.getLength();
			// Walks backwards because removals and insertions shift the live NodeList, and
			// positions below the current index stay valid.
			for (int index = len - 1; index >= 0; index--) {
				Node childNode = contentNodeList.item(index);
				String childNodeName = childNode.getNodeName();

				if (childNodeName.equalsIgnoreCase("and") || childNodeName.equalsIgnoreCase("or")) {
					// Recursing first means a group's size is judged after its own hidden items
					// and empty subgroups are gone.
					normalize(childNode);
					int clen = childNode.getChildNodes().getLength();
					if (clen == 0) {		// no children -> remove node
						Node parent = childNode.getParentNode();
						parent.removeChild(childNode);
					}
					else if (clen == 1) {	// one child only -> remove parent
						Node parent = childNode.getParentNode();
						Node child = childNode.getFirstChild();
						// insertBefore moves the only child into the group's place before the
						// group is removed, so <and><item/></and> becomes <item/>.
						parent.insertBefore(child, childNode);
						parent.removeChild(childNode);
					}
				}
				else if (childNodeName.equalsIgnoreCase("item")) {
					NamedNodeMap attributes = childNode.getAttributes();
					Node editPropertyNode = attributes.getNamedItem("editproperty");
					// If an item has no editproperty attribute or the attribute has no text child,
					// a null dereference is thrown here and getContentItems returns null.
					String st = editPropertyNode.getFirstChild().getNodeValue();
					if (st != null && st.equals("hidden")) {
						currentNode.removeChild(childNode);
					}
				}
			}
		}
		// Returns the same node it was given, after changing it in place.
		return currentNode;
	}
}
