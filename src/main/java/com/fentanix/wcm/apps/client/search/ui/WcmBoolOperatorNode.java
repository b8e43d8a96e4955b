package com.fentanix.wcm.apps.client.search.ui;

import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a boolean operators AND and OR along with the number of criteria rows to
 * which it applies.
 */
public class WcmBoolOperatorNode extends WcmBoolOperator
{
	/** A vector of child nodes, if any, within this node */
	public Vector m_children = null;
    
	/** Nesting level count */
	private int m_levelNum = 0;

  /** This node is empty */
  private  boolean m_bEmpty = true;

  /**
	 * Default constructor to create an empty object
	 */
	public WcmBoolOperatorNode()
	{
    // A node built this way is empty. The inherited setters never clear m_bEmpty, so it stays
    // empty until it is rebuilt with the other constructor.
    m_children = new Vector();
	}

  /**
   * Create an object to associate an operator and rows
   * @param op the AND or OR operator
   * @param rowBegin the start row
   * @param rowEnd the end row
   */
	public WcmBoolOperatorNode(int op, int rowBegin, int rowEnd)
	{
		super(op, rowBegin, rowEnd);
    // Any node built with values counts as non-empty, even with UNINITIALIZED or INVALID_ROW.
    m_bEmpty = false;
		m_children = new Vector();
	}

  /**
   * Use to query if this is an empty node
   * @return true, if it has no operator and the start and end rows
   */
  public boolean isEmpty()
  {
    return m_bEmpty;
  }

  /**
  * Use to reset this object
  */
  public void clear()
  {
    m_children.clear();
    m_bEmpty = true;
    super.clear();
  }

 /**
  * Use to query how many children this node has
  * @return the total size of this node and all child nodes
  */
  public int size()
  {
    if (m_bEmpty)
     return 0;

    // Only direct children are counted, plus this node. A node with two children that each hold
    // three gives 3.
    return m_children.size() + 1;
  }

  /**
  * Use to set the depth in the expression
  * @param nLevel the depth
  */
  public void setLevel(int nLevel)
  {
    m_levelNum = nLevel;
  }

 /**
  * Use to get the depth in the expression
  * @return the depth
  */
  public int getLevel()
  {
    return m_levelNum;
  }

 /**
  * Use to convert this node and all child nodes to a string
  * @return the node and all child nodes as a string
  */
  public String toString()
  {
    String result = null;

    int op = getOperator();
    if (op == AND)
      result = "AND,";
    else if (op == OR)
      result = "OR,";
    else if (op == UNINITIALIZED)
      result = "UNINITIALIZED,";

    result += "begin=" + getRowBegin() + ",end=" + getRowEnd() + ",level=" + getLevel();
    int nSize = size();
    if (nSize == 0)
      result += ",no children";
    else
    {
      Iterator it = m_children.iterator();
      while (it.hasNext())
      {
        WcmBoolOperatorNode op_node = (WcmBoolOperatorNode)it.next();
        // The children are printed depth first. Every element of m_children must be a
        // WcmBoolOperatorNode, or the cast throws ClassCastException.
        result += "," + op_node.toString();
      }
    }

    return result;
  }

}
