package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.toolkit.util.WcmException;

/**
 * Represents a Boolean operator AND or OR along with the criteria rows to which it applies
 */
public class WcmBoolOperator
{
	/** Represents invalid row number */
	public static final int INVALID_ROW = -1;
	/** UNINITIALIZED operator */
	public static final int UNINITIALIZED = 0;
	/** AND operator */
	public static final int AND = 1;
	/** OR operator */
	public static final int OR = 2;

	/** Integer value representing operator value */
	private int m_op = UNINITIALIZED;

	/** The row where the operator applies */
	private int m_rowBegin = INVALID_ROW;

	/** The row where the operator ends */
	private int m_rowEnd = INVALID_ROW;

  /**
	 * Default constructor to create an empty object
	 */
	public WcmBoolOperator()
	{
	}

  /**
   * Create an object to associate an operator and rows
   * @param op the AND or OR operator
   * @param rowBegin the start row
   * @param rowEnd the end row
   */
	public WcmBoolOperator(int op, int rowBegin, int rowEnd)
	{
		// Unlike the setters, the constructor checks nothing. UNINITIALIZED, INVALID_ROW or any
		// other int is stored as given.
		m_op = op;
		m_rowBegin = rowBegin;
		m_rowEnd = rowEnd;
	}
 
  /**
   * Use to reset this object
   */
	public void clear()
	{
		m_op = UNINITIALIZED;
		m_rowBegin = INVALID_ROW;
		m_rowEnd = INVALID_ROW;
	}
  
	/**
   * Use to set an operator
   * @param op the AND or OR operator
   * @throws WcmException if parameter is out of range
   */
   public void setOperator(int op) throws WcmException
	{
		// Only AND (1) and OR (2) pass. UNINITIALIZED can be set only through the constructor or
		// clear().
		if (op < AND || op > OR)
		{
			throw new WcmException(
					"client.WcmBoolOperator.operatorOutOfRange",
					"The parameter {0} is out of range.",
					new Integer(op));
		}

		m_op = op;
	}

  /**
   * Use to query the operator
   * @return the AND or OR operator
   */
	public int getOperator() { return m_op; }

  /**
   * Use to set the first row
   * @param rowBegin the row number
   * @throws WcmException if parameter is invalid
   */
	public void setRowBegin(int rowBegin) throws WcmException
	{
		// Row 0 is valid. INVALID_ROW can come back only through the constructor or clear().
		// Nothing checks that the end row is not before the begin row.
		if (rowBegin < 0)
		{
			throw new WcmException(
					"client.WcmBoolOperator.rowBeginOutOfRange",
					"The parameter {0} is out of range.",
					new Integer(rowBegin));
		}

		m_rowBegin = rowBegin;
	}

  /**
   * Use to query the first row
   * @return the row number
   */
	public int getRowBegin() { return m_rowBegin; }

  /**
   * Use to specify the end row
   * @param rowEnd the row number
   * @throws WcmException if parameter is invalid
   */
	public void setRowEnd(int rowEnd) throws WcmException
	{
		if (rowEnd < 0)
		{
			throw new WcmException(
					"client.WcmBoolOperator.rowEndOutOfRange",
					"The parameter {0} is out of range.",
					new Integer(rowEnd));
		}

		m_rowEnd = rowEnd;
	}

  /**
   * Use to query the end row
   * @return the row number
   */
	public int getRowEnd() { return m_rowEnd; }
}
