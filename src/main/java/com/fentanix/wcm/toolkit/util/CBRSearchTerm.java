package com.fentanix.wcm.toolkit.util;

/**
 * A basic bean that represents a term entered as text-based CBR criteria in
 * the navigator interface.
 * 
 *
 */
public class CBRSearchTerm {

	private String value;
	private boolean isPhrase     = false;
	private boolean prohibited   = false;

	/**
	 * Constructor which sets the term's properties.
	 * @param value
	 * @param isPhrase
	 * @param prohibited
	 */
	public CBRSearchTerm(String value, boolean isPhrase, boolean prohibited) {
		// Null becomes an empty string, so getValue never returns null.
		this.value = (value != null) ? value : "";
		this.isPhrase = isPhrase;
		this.prohibited = prohibited;
	}

	/**
	 * @return the term value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return true if the term is a phrase, false if it is a single word
	 */
	public boolean isPhrase() {
		return isPhrase;
	}

	/**
	 * @return true if the term is prohibited (i.e. intended to be excluded)
	 *         rather than required
	 */
	public boolean isProhibited() {
		return prohibited;
	}

	/**
	 * Factory method which creates a structured term from a string, parsing the string
	 * to identify and extract property values.
	 * @param str text string representing the term
	 * @return a structured CBRSearchTerm instance
	 */
	public static CBRSearchTerm fromString(String str) {

		String value = (str != null) ? str.trim() : "";
		boolean isPhrase = false;
		boolean prohibited = false;

		// Re-parse the string if it's more than one character in length
		if (value.length() > 1) {
			// See if it's a "not" term
			if (value.charAt(0) == CBRSearchUtil.NOT_CHAR) {
				// The ! is stripped before the phrase check, so !"a b" becomes a prohibited phrase
				// with value a b. A lone ! never gets here, because only values longer than one
				// character are parsed, so it stays a plain term.
				prohibited = true;
				value = value.substring(1);
			}
			// See if it's a phrase
			isPhrase = (value.length() > 1
					&& (value.charAt(0) == CBRSearchUtil.QUOTE_CHAR)
					&& (value.charAt(value.length() - 1) == CBRSearchUtil.QUOTE_CHAR)
					);
			// If it's a phrase, remove the quotes
			if (isPhrase) {
				// Two quotes on their own give a phrase with an empty value.
				value = value.substring(1, value.length() - 1);
			}
		}

		CBRSearchTerm searchTerm = new CBRSearchTerm(value, isPhrase, prohibited);

		return searchTerm;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Quotes are added before the !, mirroring fromString, so !"a b" survives a round trip.
		String result = this.value;
		if (this.isPhrase) {
			result = CBRSearchUtil.QUOTE_CHAR + result + CBRSearchUtil.QUOTE_CHAR;
		}
		if (this.prohibited) {
			result = CBRSearchUtil.NOT_CHAR + result;
		}
		return result;
	}

}
