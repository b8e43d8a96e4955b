/*
 * Turns a query tree of conditions into per-level lists of AND/OR groups with begin and end rows,
 * which the criteria panel draws as nested bars. buildFromTree runs the whole cycle. init resets
 * the parse stack around a fresh root that carries the default operator. extractAndOrNodes then
 * walks the query tree depth first, opening a group with startBoolean at each AND or OR node and
 * closing it with endBoolean after the node's children, while leafCount numbers the leaf rows.
 * complete assigns levels and fills the table, which the getters read by level and position;
 * failures are rethrown as WcmException.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class WcmAndOrTree
{

    /**
     * One Vector per level, with index 0 holding the innermost groups; each inner Vector lists
     * that level's operator nodes.
     */
    private Vector m_ops;		// the AND/OR operator map vector
    
    private WcmBoolOperatorNode	m_treeRoot;		// the root node

    /**
     * Holds the open groups in nesting order with the root at the bottom, so a size of one after
     * parsing means every started group was closed.
     */
    private Stack m_parseStack;

    /**
     * Counts the leaves seen so far and so is the row of the next leaf; a group's begin and end
     * rows are its values when the group opens and closes, the end being one past its last row.
     */
    private int leafCount		= 0;			// leaf counter
    
    private int lastCondition = 0;
    
    private boolean m_isDefaultToAnd;
	
    

	/** Default Constructor - sets everything up */
	public WcmAndOrTree()
	{
		// Create Operator vector
		m_parseStack = new Stack();
		m_ops = new Vector();

		// Create and initialize the logical operator root node
		m_treeRoot = new WcmBoolOperatorNode();

		m_isDefaultToAnd = true;

		init();
	}
	
	
	public void init()
	{
		m_treeRoot.clear();
		m_ops.clear();
		m_parseStack.clear();
		leafCount = 0;
		lastCondition = 0;

		// operator 1 is AND, 2 is OR
		if ( m_isDefaultToAnd )
		{
			// Unlike the -1 that startBoolean passes, the root's last argument is not -1, so
			// endBoolean never treats the root as an open group and it is never removed from the
			// stack.
			m_treeRoot = new WcmBoolOperatorNode(
				1, 0, 1);
		}
		else
		{
			m_treeRoot = new WcmBoolOperatorNode(
				2, 0, 1);	
		}			
		
		// The root is the bottom of the stack, and complete later checks that it is the only entry
		// left.
		m_parseStack.push(m_treeRoot);
	}
	
	
	
	
	
	/**
	 * Sets if the default logical operator is the AND operator.
	 * 
	 * @param isAnd true if the default logical operator is an AND operator.
	 */
	public void setDefaultLogicalOperator( boolean isAnd )
	{
	    // Takes effect only at the next init or buildFromTree, which read it when building the
	    // root.
	    m_isDefaultToAnd = isAnd;
	}

	
	
	
	
	/**
	 * Marks the start of a boolean operator group.
	 * 
	 * @param op
	 * @throws WcmException
	 */
    public void startBoolean(int op)
	throws WcmException
    {
	try
	{
	    // Opens a group that begins at the current leaf row; its end stays -1 until endBoolean
	    // closes it.
	    m_parseStack.push(new WcmBoolOperatorNode(op, leafCount, -1));
	}
	catch ( Exception e )
	{
		throw new WcmException(
			"client.WcmAndOrTree.errorInStartBoolean",
			"An error occurred in startBoolean(): {0}",
			e.getMessage());	
	}
    }

	
    
    
    
    /**
     * Marks the end of a boolean operator group.
     * 
     * @throws WcmException
     */
    public void endBoolean(int op)
	throws WcmException
    {
	
		try
		{
			if(!m_parseStack.empty())
			{
				WcmBoolOperatorNode tmp = 
					(WcmBoolOperatorNode)m_parseStack.pop();
				
				// Only an open group with the same operator is closed, and anything else goes back
				// unchanged. extractAndOrNodes opens groups only with 1 or 2 and the root has 1 or
				// 2, so its calls with 0 for non-operator nodes change nothing.
				if(tmp.getRowEnd() != -1 || tmp.getOperator() != op)
				{
					m_parseStack.push(tmp);
				}
				else
				{	// not popped from stack yet
	
					// All of the group's leaves have been counted by now, so leafCount is the
					// exclusive end row.
					tmp.setRowEnd(leafCount);
	
					WcmBoolOperatorNode tmp2 = 
						(WcmBoolOperatorNode)m_parseStack.pop();
					
					// A group under a different operator becomes a child, which adds a nesting
					// level.
					if(tmp2.getOperator() != tmp.getOperator())
					{	// different from the parent node
						tmp2.m_children.addElement(tmp);
					}
					else if(tmp2.getRowEnd() == -1 ||
						tmp2.getRowEnd() >= tmp.getRowEnd())
					{	// collapse at tmp
	
						// When the parent has the same operator and is still open, or ends at or
						// beyond this group's end, the group adds no nesting: its child groups
						// move up to the parent and the group itself is dropped. For example, an
						// AND over rows 1–2 inside an open AND yields one AND bar. Otherwise, as
						// when the root (end 1) gets a same-operator group ending later, the group
						// is kept as a child.
						Iterator i = tmp.m_children.iterator();
						WcmBoolOperatorNode next = null;
						
						while ( i.hasNext() )
						{
							next = (WcmBoolOperatorNode) i.next();
							
							tmp2.m_children.addElement( next );
						}
	
					}
					else
					{
						// end cannot collapse at tmp
						tmp2.m_children.addElement(tmp);	
					}
	
					m_parseStack.push(tmp2);
	
				}
			}	
		}
		catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInEndBoolean",
				"An error occurred in endBoolean(): {0}",
				e.getMessage());			
		}
    }



    
	
    /**
     *
     * @throws WcmException
     */	
	public void complete() 
	
	throws WcmException
	{
		int endConditionNumber = lastCondition;

		
		try
		{
			// If a group was never closed, this returns without building the table, so
			// getNumberOfLevels stays 0 after init.
			if(m_parseStack.size() != 1)
			{
				return;
			}

			WcmBoolOperatorNode parseRoot = m_treeRoot;
			
			// Levels are assigned over the whole tree, root included, before choosing where the
			// table starts.
			markLevels(m_treeRoot);

			// A single top group replaces the root when it spans every row (begin 0, end
			// leafCount) or when its operator matches the default, and the root then gets no table
			// entry. For example, with default AND and one OR group over rows 1–3 of 5, the root
			// stays and is listed at level 1 above the OR.
			if(m_treeRoot.m_children.size() == 1)
			{
				WcmBoolOperatorNode maybeRoot = (WcmBoolOperatorNode)m_treeRoot.m_children.firstElement();
				
				if(maybeRoot.getRowBegin() == 0 && 
					maybeRoot.getRowEnd() == leafCount )
				{
					parseRoot = maybeRoot;
				}
				else if ( 
					( maybeRoot.getOperator() == 1 
					&& m_isDefaultToAnd ) || 
					( maybeRoot.getOperator() == 2
					&& !m_isDefaultToAnd ) )
				{
					parseRoot = maybeRoot;
				}
			}
			else if(m_treeRoot.m_children.size() > 1)
			{
				// More than one top group is rejected, and the handler below rethrows this under
				// the errorInComplete key.
				throw new WcmException(
					"client.WcmAndOrTree.tooManyChildren",
					"The root node has too many children.");
			}	
			

			buildOperatorTable(parseRoot);
		}
		catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInComplete",
				"An error occurred in complete(): {0}",
				e.getMessage());						
		}
	}

	
	

  public void buildFromTree( WcmQTree tree ) throws WcmException
  {
    try
    {
      // The order matters: init gives a fresh root and empty stack, the walk fills them, and
      // complete needs the balanced stack the walk leaves behind. Only the subtree under the tree
      // root's first child is walked.
      init();
      extractAndOrNodes((DefaultMutableTreeNode)tree.getRoot().getFirstChild());
      complete();
    }
    catch ( Exception e )
    {
    	throw new WcmException(
    		"client.WcmAndOrTree.errorInBuildFromTree",
    		"An error occurred in buildFromTree(): {0}",
    		e.getMessage());   
    }
  }
  
  
  
	
  	/**
  	 * Get the number of levels in this operator map.
  	 * 
  	 * @return The number of levels in this operator map.
  	 */
	public int getNumberOfLevels() {
		return m_ops.size();
	}



	public int getNumberOfOperators(int levelNum) 
	throws WcmException
	{
		try
		{
			// The range checks here and in the getters below throw inside the try, so callers
			// always get that method's own errorIn key with the inner message as its argument. An
			// index the check lets through, such as a negative one, fails in get and is wrapped
			// the same way.
			if(levelNum > getNumberOfLevels())
			{
			    throw new WcmException(
			    	"client.WcmAndOrTree.levelOutOfBounds",
			    	"The level, {0}, is out of range.",
			    	new Integer(levelNum));
			}

	
			Vector levelVector = (Vector) m_ops.get(levelNum);
			
			return levelVector.size();
		}
		catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInGetNumOfOperators",
			    	"An error occurred in getNumberOfOperators(): {0}",
				e.getMessage());
		}
	}
    	

	/**
	 * Returns the first row covered by the group at the given level and position, after checking
	 * level and then position.
	 */
	public int getRowBeginInfo(int levelNum, int operatorNum) 
	throws WcmException
	{
		try
		{
			if(levelNum >= getNumberOfLevels())
			{
				throw new WcmException(
					"client.WcmAndOrTree.levelOutOfBounds2",
					"The level, {0}, is out of range.",
					new Integer(levelNum));		    
			}
	
			if(operatorNum >= getNumberOfOperators(levelNum))
			{
				throw new WcmException(
					"client.WcmAndOrTree.operatorsOutOfBounds",
					"The number of operators, {0}, is out of range.",
					new Integer(operatorNum));			    
			}
	
			Vector levelVector = (Vector) m_ops.get(levelNum);

			WcmBoolOperator node = 
				(WcmBoolOperator) levelVector.get(operatorNum);
			
			return node.getRowBegin();
		}
		catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInGetRowBeginInfo",
				"An error occurred while inside getRowBeginInfo(): {0}",
				e.getMessage());	
		}
	}



	/**
	 * Returns the exclusive end row: a group over rows 1 and 2 reports 3, and the panel draws it
	 * (3 - 1) rows tall.
	 */
	public int getRowEndInfo(int levelNum, int operatorNum) 
	throws WcmException
	{
		try
		{
			if(levelNum >= getNumberOfLevels())
			{
				throw new WcmException(
					"client.WcmAndOrTree.levelOutOfBounds2",
					"The level, {0}, is out of range.",
					new Integer(levelNum));		    
			}
			
			if(operatorNum >= getNumberOfOperators(levelNum))
			{
				throw new WcmException(
					"client.WcmAndOrTree.operatorsOutOfBounds",
					"The number of operators, {0}, is out of range.",
					new Integer(operatorNum));			    
			}
	
			Vector levelVector = (Vector) m_ops.get(levelNum);
	
			WcmBoolOperator node = 
				(WcmBoolOperator) levelVector.get(operatorNum);
			
			return node.getRowEnd();
		}
		catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInGetRowEndInfo",
				"An error occurred while inside getRowEndInfo(): {0}",
				e.getMessage());	
		}
	}



	/**
	 * Returns the operator code the group was opened with, or the one the root received in init.
	 */
	public int getOperatorInfo(int levelNum, int operatorNum) 
	throws WcmException
	{
		try
		{		
			if(levelNum >= getNumberOfLevels())
			{
				throw new WcmException(
					"client.WcmAndOrTree.levelOutOfBounds2",
					"The level, {0}, is out of range.",
					new Integer(levelNum));	    
			}
	
			if(operatorNum >= getNumberOfOperators(levelNum))
			{
				throw new WcmException(
					"client.WcmAndOrTree.operatorsOutOfBounds",
					"The number of operators, {0}, is out of range.",
					new Integer(operatorNum));			    
			}

			Vector levelVector = (Vector) m_ops.get(levelNum);
	
			WcmBoolOperator node = 
				(WcmBoolOperator) levelVector.get(operatorNum);
			
			return node.getOperator();
		}
		catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInGetOperatorInfo",
				"An error occurred while inside getOperatorInfo(): {0}",
				e.getMessage());	
		}
	}
    	
	
	
	
	/**
	 * Works in post-order. A node with no child groups gets 0 (the -1 start plus one), and every
	 * other node gets one more than its deepest child. For example, root over AND over OR gives OR
	 * 0, AND 1 and root 2.
	 */
	private int markLevels(WcmBoolOperatorNode root)
	throws WcmException
	{
	    int levelNum = -1;

	    try
	    {
		    Iterator childItr = root.m_children.iterator();
		    
		    while ( childItr.hasNext() )
		    {
		        levelNum = Math.max(
		        	levelNum, 
					markLevels(
						(WcmBoolOperatorNode) childItr.next()));
		    }
	
		    levelNum++;
	    	root.setLevel(levelNum);
		}
	    catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInMarkLevels",
				"An error occurred in markLevels(): {0}",
				e.getMessage());		    
		}
	
	    return levelNum;
	}
	
	
	
	/**
	 * 
	 * @param root
	 * @throws WcmException
	 */
	private void buildOperatorTable(WcmBoolOperatorNode root)
	throws WcmException
	{
	    try
	    {
		    // Scan the children for sub-levels first
		    Iterator childItr = root.m_children.iterator();
		    
		    // Children are added before their parent, and a parent's level is one above its
		    // deepest child. So when a node of level L is reached, levels 0 to L-1 already exist,
		    // and appending at most one new Vector is enough.
		    while ( childItr.hasNext() )
		    {
			buildOperatorTable((WcmBoolOperatorNode) childItr.next());
		    }
	
		    if(root.getLevel() >= m_ops.size())
		    {
			if(root.getLevel() == m_ops.size());
	
			Vector emptyVector = new Vector();
			m_ops.addElement(emptyVector);
		    }
		    
		    Vector levelVector = (Vector) m_ops.get(root.getLevel());
		    levelVector.addElement(root);
		    m_ops.set(root.getLevel(), levelVector);
	    }
		catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInBuildOperatorTable",
				"An error occurred in buildOperatorTable(): {0}",
				e.getMessage());		
		}	    
	}
	

	
	
	// Traverse the tree and pull out the AND and OR nodes
	private void extractAndOrNodes(DefaultMutableTreeNode root)
	throws WcmException
	{

		String operatorStr = null;
		WcmCondition condition = null;
		
		int childCount = 0;
		int bOp = 0;
		DefaultMutableTreeNode node = null;
		
		try
		{
        	// A null node adds no rows.
        	if( root == null )
        	{
        		return;
        	}

        	childCount = root.getChildCount();
        	
        	// A childless node is a condition row that only advances the row counter, so rows
        	// number the leaves in depth-first order.
        	if( childCount == 0 )
        	{
        		leafCount++;
        		return;
        	}

        	// An interior node's WcmCondition property names the operator, and any other value
        	// leaves bOp at 0 so no group is opened.
        	condition = (WcmCondition) root.getUserObject();
        	
        	operatorStr = condition.getProperty();

        	// If this node is an operator then mark the begin
        	if("AND".equals(operatorStr))
        	{
        	    bOp = 1;
        	    startBoolean(bOp);
        	}
        	else if("OR".equals(operatorStr))
        	{
        	    bOp = 2;
        	    startBoolean(bOp);
        	}
	
        	// recursively call the method with each child
        	for( int i = 0; i < childCount; i++)
        	{
        	    // The children are walked before endBoolean, so leafCount has moved past this
        	    // group's last leaf when the group closes.
        	    node = (DefaultMutableTreeNode) root.getChildAt(i);

        	    extractAndOrNodes(node);
        	}

        	// If this node is an operator then mark the end
        	endBoolean(bOp);
        	
        	lastCondition++;
		}
	    catch ( Exception e )
		{
			throw new WcmException(
				"client.WcmAndOrTree.errorInExtractAndOrNodes",
				"An error occurred in extractAndOrNodes(): {0}",
				e.getMessage());		
		}
	}	
	
	
	// Debug methods used for testing.
	public void printStack() 
	{
	    // Iterating a Stack goes from bottom to top, so the root prints first.
	    try
	    {
		    System.out.println("************************");
		    System.out.println("Printing stack...");
		    
		    WcmBoolOperatorNode node = null;
		    Iterator childItr = m_parseStack.iterator();
		    
		    while ( childItr.hasNext() )
		    {
			    node = (WcmBoolOperatorNode) childItr.next();
			    System.out.println("node: " + node);
		    }
	
		    System.out.println("************************");
	    }
	    catch ( Exception e )
	    {
	    	System.out.println( "Caught error in printStack(): " +
	    		e.getMessage());
	    }
	    
	}

	


	public void printTree() 
	{
	    try
	    {
		    int righthandEdge = 0;
		    int nLevels = getNumberOfLevels();
		    
		    System.out.println("---> # levels = " + nLevels);
		    
		    // Prints one line per group as level; position; begin; end; operator, for example "0;
		    // 0; begin=1, end=3, op=OR".
		    for(int ii=0; ii<nLevels; ii++)
		    {
					for(int jj=0; jj<getNumberOfOperators(ii); jj++)
					{
					    int rowBegin = getRowBeginInfo( ii, jj );
					    int rowEnd = getRowEndInfo( ii, jj );
	
					    int op = getOperatorInfo( ii, jj );
	
					    System.out.print( ii + "; " + jj + "; begin=" + 
					    	rowBegin + ", end=" + rowEnd + ", op=" );	
					    
					    if ( op == 1 )
					    	System.out.println( "AND" );
					    else if ( op == 2 )
					    	System.out.println( "OR" );
					    else
					    	System.out.println( "UNKNOWN" );
		    
					}
		    }
	    }
	    catch ( Exception e )
	    {
	    	System.out.println( "Caught error in printTree(): " +
	    		e.getMessage());
	    }
	}



	/**
	 * Manual check: builds WcmQTree's grouping test and prints it, then runs buildFromTree with
	 * AND as the default and prints the resulting table.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
		    WcmQTree myTree = new WcmQTree();
		    
		    myTree.runGroupingTest();
	
		    myTree.printTree();
	
		    System.out.println("====================================");
		    System.out.println();
		    
		    WcmAndOrTree andOrTree = new WcmAndOrTree();
		    andOrTree.setDefaultLogicalOperator( true );
		    andOrTree.init();
		    andOrTree.buildFromTree( myTree );
	
		    System.out.println();
		    System.out.println("====================================");
		    	
		    andOrTree.printTree();
		}
		catch ( Exception e )
		{
			System.out.println( "Caught an error during " +
				"WcmAndOrTree unit testing: " + e.getMessage() );
		}
	}
}
