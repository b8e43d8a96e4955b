package com.fentanix.wcm.appint.server;

public class WcmParserProblem extends Exception {
	String m_Message;

	/**
	 * Constructor
	 */
	public WcmParserProblem() {
	}

	/**
	 * Constructor
	 * 
	 * @param String
	 *            Message Parser could not find {Message} parameter
	 */
	public WcmParserProblem(String m_Message) {
		super(m_Message);
		this.m_Message = m_Message;
	}

	/**
	 * <P>
	 * Returns string representation of the exception's error message.
	 * </P>
	 * 
	 * @return a string representation of the error message
	 */
	public String toString() {
		return m_Message;
	}
}
