package com.fentanix.wcm.toolkit.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Utility class to parse text-based CBR criteria entered by users, and to reformat
 * the criteria to perform a full-text or Verity-based CBR search, respectively.
 * Here's a brief description of the input criteria parsing operation:
 * <ul>
 * <li>The string will be broken into terms and phrases delimited by whitespace and double quotes.</li>
 * <li>A standalone "!" preceding a term or phrase marks it as one to be excluded.</li>
 * <li>Special characters in a full-text query among the given set will be escaped:
 *     { } [ ] \ ( ) + - ^ ~ : ! @
 * </li>
 * <li>Reserved words (AND, OR, NOT, &amp;&amp;, ||) will be quoted.</li>
 * </ul>
 * 
 *
 */
public class CBRSearchUtil {

	/**Special Verity keyword for case-sensitive search*/
	public static final String VERITY_KW_CASE = "<Case>";

	/**Special Verity keyword for extended syntax wildcard search*/
	public static final String VERITY_KW_MANY = "<Many>";

	/**Operator name for proximity (near) searches*/
	public static final String OPER_NEAR = "near";

	/**Character denoting a search term that is to be excluded*/
	public static final char NOT_CHAR = '!';

	/**Question mark wildcard character used to match single characters*/
	public static final char QUESTION_MARK = '?';

	/**Character delimiting a phrase in quotes*/
	public static final char QUOTE_CHAR = '"';

	/**Asterisk wildcard character used to match any sequence of characters*/
	public static final char WILDCARD_CHAR = '*';

	/**
	 * Special characters for Verity query text
	 */
	public static final char[] VERITY_SPECIAL_CHARS = {
		',', '(', ')', '[', '{', '=', '>', '<', '!', '`', '\'', '@', '/', '\\', '&', '|'
	};

	/**
	 * Special characters for text query text
	 */
	public static final char[] TEXT_SPECIAL_CHARS = {
		'{', '}', '[', ']', '\\', '(', ')', '+', '-', '^', '~', ':', '!', '@'
	};

	/**
	 * Reserved words for both text and Verity query text
	 */
	public static final String[] CONTENT_RESERVED_WORDS = {
		"AND", "OR", "NOT", "&&", "||"
	};

	/**Default value for proximity/near search range*/
	public static final int DEFAULT_PROXIMITY = 1024;

	/**
	 * Disabled default constructor
	 */
	private CBRSearchUtil(){}

	/**
	 * @param c the character to check
	 * @param cascade if true uses text special characters, otherwise uses Verity
	 * @return returns true if the character is considered a special character for content queries
	 */
	public static boolean isContentSpecialChar(char c, boolean cascade) {
		boolean b = false;
		char[] specialChars = getContentSpecialChars(cascade);
		for (int i = 0; i < specialChars.length; i++) {
			if (c == specialChars[i]) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Simple utility method to escape single quotation marks ' that may appear
	 * in a CBR query string. This method is mainly used for the navigator built-in
	 * search function CBR-Global.
	 * @param text text string to escape
	 * @return the escaped text string
	 */
	public static String escapeSingleQuotes(String text) {
		// Example: it's becomes it''s; all other characters are left alone.
		return escapeSpecialChars(text, true, false, false);
	}

	/**
	 * Utility method to escape special characters that may appear
	 * in a CBR query string. This method is mainly used for criteria
	 * entered by users in the navigator built-in search function CBR-Global.
	 * @param text text string to escape
	 * @param escapeSingleQuotes escapes single quotes by doubling them
	 * @param escapeContentSpecialChars escapes content special characters by \
	 * @param cascade if true uses text special characters, otherwise uses Verity
	 * @return the escaped text string
	 */
	public static String escapeSpecialChars(String text, boolean escapeSingleQuotes, boolean escapeContentSpecialChars, boolean cascade) {

		StringBuffer buffer = new StringBuffer();

		// text must not be null. The backslash goes before a special character, and a single quote
		// is then doubled after it: with the Verity set, a'b becomes a\''b; with the text set,
		// where ' is not special, it becomes a''b.
		char[] charVals = text.toCharArray();
		for (int i = 0; i < charVals.length; i++) {
			if (escapeContentSpecialChars) {
				if (CBRSearchUtil.isContentSpecialChar(charVals[i], cascade)) {
					buffer.append('\\');
				}
			}
			buffer.append(charVals[i]);
			if (escapeSingleQuotes) {
				if (charVals[i] == '\'') {
					buffer.append(charVals[i]);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * This method takes criteria and determines which words in the criteria
	 * need to be escaped in the query text in order for the query to return
	 * content that contains these words.
	 * @param text the query string
	 * @param escape escape reserved words yes/no
	 * @return the same query with all reserved words escaped
	 */
	public static String quoteContentReservedWords(String text, boolean escape) {

		// See if any words match the reserved word list
		StringTokenizer t = new StringTokenizer(text);
		// StringTokenizer splits on whitespace only, so runs of whitespace collapse to one space
		// and leading and trailing whitespace is dropped. Matching ignores case: cats and dogs
		// becomes cats "and" dogs, or cats \"and\" dogs when escape is true.
		String quotedText = "";
		while (t.hasMoreTokens()) {
			String token = t.nextToken();
			for (int i = 0; i < CONTENT_RESERVED_WORDS.length; i++) {
				if (token.equalsIgnoreCase(CONTENT_RESERVED_WORDS[i])) {
					if (escape) {
						// Use quotes and a backslash to escape these words
						token = "\\\"" + token + "\\\"";
					} else {
						token = "\"" + token + "\"";
					}
					break;
				}
			}
			if (quotedText.length() > 0) {
				quotedText = quotedText + " ";
			}
			quotedText = quotedText	+ token;
		}
		return quotedText;
	}

	/**
	 * This method takes criteria and tokenizes it based on whitespace and quotes.
	 * Optionally, it will also escape content special characters using a backslash.
	 * @param text the text to parse and tokenize
	 * @param cascade if true uses text special characters, otherwise uses Verity
	 * @param escape escape content special characters yes/no
	 * @return the List of tokens
	 * @throws IOException if the criteria cannot be broken-down into tokens
	 */
	public static List tokenizeCbrCriteria(String text, boolean cascade, boolean escape) throws IOException {

		Reader strReader = new StringReader(text);
		Reader bufferedReader = new BufferedReader(strReader);

		// After resetSyntax every character is ordinary until listed below. Ordinary characters
		// give tokens with no sval, which the loop drops; in both modes . and ; therefore vanish
		// and split words, so a.b yields a and b.
		StreamTokenizer parser = new StreamTokenizer(bufferedReader);
		
		// Completely reset the parser's syntax
		parser.resetSyntax();
		// Allow quoted strings
		parser.quoteChar('"');
		// Set word chars to letters so ordinary strings will be considered words
		parser.wordChars('a','z');
		parser.wordChars('A','Z');
		parser.wordChars('0','9');
		// Characters treated as word characters
		parser.wordChars('\'', '\'');
		parser.wordChars('#', '&');
		parser.wordChars('*', '+');
		parser.wordChars('-', '-');
		parser.wordChars('?', '@');
		// '<' is not a word character
		parser.wordChars(']', '_');
		parser.wordChars('}', '~');
		parser.wordChars('\u00A0', '\u00FF');
		// Add certain special chars so they are treated as word characters
		// this makes this easy and makes it such that single quotes are parsed as is
		char[] specialChars = getContentSpecialChars(cascade);
		// ! is in both special sets, so it always joins a word: !foo is one token, and only a
		// free-standing ! acts as the negating operator. The Verity set also adds <, so the note
		// above holds only in text mode.
		for (int i = 0; i < specialChars.length; i++) {
			parser.wordChars(specialChars[i], specialChars[i]);
		}
		// Make white space chars be only defined characters
		parser.whitespaceChars(0, 32);

		List tokens = new ArrayList();
		// Set when a standalone negating operator applies to the next token
		boolean notNextPhrase = false;
		// With escape on, the negating prefix is written as \!, the same form escapeSpecialChars
		// gives a ! inside a word.
		String notStr = escape ? "\\!" : String.valueOf(NOT_CHAR);
		while (parser.nextToken() != StreamTokenizer.TT_EOF) {
			if (parser.sval != null) {
				// A quoted string made only of whitespace is skipped without clearing a pending
				// negation, which then applies to the next token.
				String value = parser.sval.trim();
				if (value.length() == 0) {
					continue;
				}
				// This token is a negating operator and is a single char
				if (value.charAt(0) == NOT_CHAR && value.length() == 1) {
					notNextPhrase = true;
					continue;
				}
				
				// Inside a phrase, reserved words get backslash-escaped quotes because the phrase
				// itself is wrapped in plain quotes; loose words get plain quotes.
				if (parser.ttype == '"') {
					if (escape) {
						value = escapeSpecialChars(value, true, true, cascade);
						value =  quoteContentReservedWords(value, true);
					}
					value = '\"' + value + '\"';
					if (notNextPhrase) {
						value = notStr + value;
					}
					tokens.add(value);
				}
				else if (parser.ttype == StreamTokenizer.TT_WORD) {
					if (escape) {
						value = escapeSpecialChars(value, true, true, cascade);
						value =  quoteContentReservedWords(value, false);
					}
					if (notNextPhrase) {
						value = notStr + value;
					}
					tokens.add(value);
				}
				// Any kept token uses up the negation. Example with escape in text mode: ! "a b" c
				// gives \!"a b" and c.
				notNextPhrase = false;
			}
		}
		// A trailing negating operator is kept as its own token
		if (notNextPhrase) {
			tokens.add(notStr);
		}
		return tokens;
	}

	/**
	 * @param cascade if true returns text special characters
	 * @return the correct special characters depending on cascade
	 */
	private static char[] getContentSpecialChars(boolean cascade) {
		if (cascade) {
			return TEXT_SPECIAL_CHARS;
		}
		return VERITY_SPECIAL_CHARS;
	}

	/**
	 * Reformats text-based CBR criteria, converting it to full-text CBR query syntax.
	 * @param text text-based CBR criteria entered by a user in the Navigator
	 * @param operator operator used to conjoin terms, e.g. 'AND' or 'OR'
	 * @param range for near searches signifies the 'near' range (# of words for location 
	 * based indexers)or length (number of characters for offset based)
	 * @param exactWords delimit each word in the criteria with quotes to yield
	 *        exact word matching
	 * @param locale the locale to use when reformatting the criteria (used for
	 * creating full-text and Verity queries)
	 * @return the reformatted query text
	 * @throws IOException if an error occurs parsing the criteria and reformatting it
	 */
	public static String getTextQuery(String text, String operator, int range, boolean exactWords, Locale locale) throws IOException {

		StringBuffer textQuery = new StringBuffer();
		// near is recognized in any case; in that mode the operator is not placed between tokens.
		boolean nearSearch = "near".equalsIgnoreCase(operator);

		// Break the criteria into individual tokens
		List tokens = tokenizeCbrCriteria(text, true, true);

		// If the tokenizer couldn't find any tokens, just use the whole string
		// Escape special characters and quote reserved words
		if (tokens.size() < 1) {
			// Reached when nothing survives tokenizing, such as empty text or text made only of
			// separators and dropped characters.
			text = CBRSearchUtil.escapeSpecialChars(text, true, true, true);
			text =  CBRSearchUtil.quoteContentReservedWords(text, false);
			textQuery.append(text);
		}
		else {
			Iterator itr = tokens.iterator();
			while (itr.hasNext()) {

				String token = (String) itr.next();

				// Only negated phrases lose their escaped prefix here; a negated word such as \!c
				// keeps it.
				if (token.startsWith("\\!\"")) {
					// Remove the escaped negating operator
					token = token.substring(2);
				}

				// Unless exact words are requested, lowercase all terms
				if (!exactWords) {
					token = token.toLowerCase(locale);
				}

				if (exactWords && !nearSearch && !(token.startsWith(String.valueOf(CBRSearchUtil.QUOTE_CHAR)))) {
					// Only add the quotes if we aren't doing a near search
					token = '\"' + token + '\"';
				}
				
				// operator must not be null once a second token is appended in a search that is
				// not near. Example: tokens a and b with operator and give a AND b.
				if (textQuery.length() > 0) {
					textQuery.append(" ");
					if (!nearSearch)
					{
						// search operation only required for non near operations
						textQuery.append(operator.toUpperCase()).append(" ");
					}
				}

				textQuery.append(token);

			} // while
		}

		if (nearSearch) {
			// Example: tokens a and b with range 0 give "a b"~1024 inside contains.
			if (range < 1) {
				range = DEFAULT_PROXIMITY;
			}
			textQuery.insert(0, '\"').append('\"').append("~").append(range);
		}

		// Single quotes in the criteria were doubled during escaping, so they cannot close this
		// quoted literal.
		String fullQueryString = "contains(*, '" + textQuery + "')";

		return fullQueryString;
	}

	/**
	 * Reformats text-based CBR criteria, converting it to Verity CBR query syntax.
	 * @param text text-based CBR criteria entered by a user in the Navigator
	 * @param operator Default operator used to conjoin terms, e.g. 'AND' or 'OR'
	 * @param range for near searches, the range appended to the near operator
	 * @param exactWords exact word matching
	 * @param caseSensitive <Case>wildcard support for words - case sensitive searches
	 * @param locale the locale to use when reformatting the criteria (used for
	 * creating full-text and Verity queries)
	 * @return the reformatted query text
	 * @throws IOException if an error occurs parsing the criteria and reformatting it
	 */
	public static String getVerityQuery(String text, String operator, int range, boolean exactWords, boolean caseSensitive, Locale locale) throws IOException {

		StringBuffer verityText = new StringBuffer();

		// Break the criteria into individual tokens
		List tokens = tokenizeCbrCriteria(text, false, true);

		// If the tokenizer couldn't find any tokens, just use the whole string
		// Escape special characters and quote reserved words
		if (tokens.size() < 1) {
			text = CBRSearchUtil.escapeSpecialChars(text, true, true, false);
			text =  CBRSearchUtil.quoteContentReservedWords(text, false);
			verityText.append(text);
		}
		else {
			Iterator itr = tokens.iterator();
			while (itr.hasNext()) {
	
				String token = (String) itr.next();
				
				if (token.startsWith("\\!\"")) {
					// Remove the escaped negating operator
					token = token.substring(2);
				}
				
				// Unless the search is case-sensitive, lowercase all terms
				if (!caseSensitive) {
					// Unlike getTextQuery, lowercasing here follows caseSensitive, not exactWords.
					token = token.toLowerCase(locale);
				}
	
				// Add the tokens, switching the verity token on the fly if using wildcards with multiple words
				// or quoting regular tokens if exact text matching is being used
				if (token.startsWith(String.valueOf(CBRSearchUtil.QUOTE_CHAR))) {
					// quoted string
					if ((token.indexOf(" ") < 0) && (token.indexOf(WILDCARD_CHAR) > -1 || token.indexOf(QUESTION_MARK) > -1)) {
						// multi wildcard only when single word
						token = VERITY_KW_MANY + " " + token.substring(1, token.length() - 1);
					}
					else if ((exactWords) && (caseSensitive)) {
						// case sensitive must be wholly included
						token = VERITY_KW_CASE + " " + token;
					}
				}
				else {
					// A plain word stays bare unless exactWords is set, which gives "a", or <Case>
					// "a" when the search is also case-sensitive. A word with * or ? becomes
					// <Many> ab*, and a quoted single word with a wildcard also becomes <Many>
					// with its quotes removed.
					if (token.indexOf(WILDCARD_CHAR) < 0 && token.indexOf(QUESTION_MARK) < 0) {
						if (exactWords) {
							// this word should match exactly the word with that case
							token = '\"' + token + '\"';
							if (caseSensitive) {
								token = VERITY_KW_CASE + " " + token;
							}
						}
					}
					else {
						token = VERITY_KW_MANY + " " + token;
					}
				}
	
				// Terms are joined with commas, not with the operator; the operator only prefixes
				// the whole list.
				if (verityText.length() > 0) {
					verityText.append(", ");
				}
	
				verityText.append(token);
			}
		}

		// The range is appended only when positive, so near with range 5 gives <near/5>, while a
		// range of 0 leaves plain <near> instead of getTextQuery's 1024 default. Example: tokens a
		// and b with operator and give contains(*, '<and> (a, b)').
		if (OPER_NEAR.equalsIgnoreCase(operator) && range > 0) {
			operator += ("/" + range);
		}
		String fullQueryString = "contains(*, '<" + operator + "> (" + verityText + ")')";

		return fullQueryString;
	}

}
