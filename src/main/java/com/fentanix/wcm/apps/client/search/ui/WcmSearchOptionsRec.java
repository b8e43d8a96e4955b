/*
 * Holds one set of parsed search options as public fields that callers read and write directly,
 * with no checks on the values. The copy constructor copies each of the ten option fields one by
 * one, and toString joins them into one "name=value; " line for display or logging. A new record
 * starts with released versions selected, the AND, union and show flags on, and ranking, summaries
 * and object-based properties off.
 */
package com.fentanix.wcm.apps.client.search.ui;

/**
 * The class defines the attributes of parsed search options attributes.
 */
public class WcmSearchOptionsRec {

	// version selection values
	static final public int VERSION_NONE		= 0;
	/**
	 * The version constants are the values expected in m_versionSelection, which starts as
	 * VERSION_RELEASED (2).
	 */
	static final public int VERSION_CURRENT		= 1;
	static final public int VERSION_RELEASED	= 2;
	static final public int VERSION_ALL			= 3;

	// Search options
	public int  	m_versionSelection   = VERSION_RELEASED;
	public boolean  m_intraGridAnd       = true;
	public boolean  m_interGridAnd       = true;
	public boolean  m_union              = true;
    public boolean  m_showMaxReturned    = true;
	public boolean  m_showOperators      = true;
	public boolean  m_showLogicalOperators = true;

	/**
	 * These three options start off, unlike the flags above, which start on.
	 */
	public boolean  m_rankContent        = false;
	public boolean  m_docSummary         = false;
	public boolean  m_showObjectBasedProps = false;

    /**
     * Defaut constructor of WcmSearchOptionsRec.
     */
	public WcmSearchOptionsRec() {
    }
    /**
     * Constructor of WcmSearchOptionsRec
     * @param other WcmSearchOptionsRec
     */
    public WcmSearchOptionsRec(WcmSearchOptionsRec other) {
        // A null argument throws NullPointerException here. Any field added to the class must also
        // be copied here, or copies keep its default.
        m_versionSelection   = other.m_versionSelection;
        m_intraGridAnd       = other.m_intraGridAnd;
        m_interGridAnd       = other.m_interGridAnd;
        m_union              = other.m_union;
        m_showMaxReturned    = other.m_showMaxReturned;
		m_showOperators      = other.m_showOperators;
		m_showLogicalOperators = other.m_showLogicalOperators;
        m_rankContent        = other.m_rankContent;
        m_docSummary         = other.m_docSummary;
        m_showObjectBasedProps = other.m_showObjectBasedProps;
    }

    /**
     * toString()
     * @return String String concatenated with the search options attributes
     */
	public String toString() {

		String tempStr = new String();
		// With the defaults the text begins "Version selection=2; Intra-grid And=true; " and ends
		// with "Show Object-based properties=false", with no trailing separator.
		tempStr = "Version selection=" + m_versionSelection + "; ";
		tempStr += "Intra-grid And=" + m_intraGridAnd + "; ";
		tempStr += "Inter-grid And=" + m_interGridAnd + "; ";
		tempStr += "Union of libraries=" + m_union + "; ";
		tempStr += "Show max returned(template)=" + m_showMaxReturned + "; ";
		tempStr += "Show operators(template)=" + m_showOperators + "; ";
		tempStr += "Show logical operators(template)=" + m_showLogicalOperators + "; ";
		tempStr += "Rank content=" + m_rankContent + "; ";
		tempStr += "Doc Summary=" + m_docSummary + "; ";
		tempStr += "Show Object-based properties=" + m_showObjectBasedProps;

		return tempStr;
	}

}
