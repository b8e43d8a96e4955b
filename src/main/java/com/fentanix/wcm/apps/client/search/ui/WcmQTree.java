package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.toolkit.util.CBRSearchTerm;
import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmQTree
{
	 public static final String AND = "AND";
	 public static final String OR = "OR";

    private DefaultMutableTreeNode m_root = null;

	// base XML search query tags
    private static final String CONTENTITEM = "contentitem";
    private static final String CONTENTAND = "contentand";
    private static final String CONTENTOR = "contentor";
    private static final String EDITPROPERTY = "editproperty";
    private static final String ITEMID = "itemid";
	private static final String ALL = "all";
	private static final String ANY = "any";
	private static final String NEAR = "near";
	private static final String PARAGRAPH = "paragraph";
	private static final String SENTENCE = "sentence";
	private static final String VQL = "vql";
	private static final String IN = "in";
	private static final String NEARITEMS = "nearitems";
	private static final String COMMONPLACEHOLDER = "commonplaceholder";
	private static final String EQ = "eq";
	private static final String NEQ = "neq";
	private static final String LT = "lt";
	private static final String GT = "gt";
	private static final String LTE = "lte";
	private static final String GTE = "gte";
	private static final String LIKE = "like";
	private static final String NOTLIKE = "notlike";
	private static final String ISNULL = "isnull";
	private static final String ISNOTNULL = "isnotnull";
	private static final String WHEREPROP = "whereprop";
	private static final String LITERAL = "literal";
	private static final String GROUPACTION = "groupaction";

	// tags used in DTD and returned from Appgen generated queries
	private static final String DATAENCODING = "dataencoding";
	private static final String BASE64 = "base64";
	private static final String SYMNAME = "symname";
	private static final String NAME = "name";
	private static final String TYPEOBJECT = "typeobject";
	private static final String PROPDESC = "propdesc";
	private static final String DATATYPE = "datatype";
	private static final String VERITYZONENAME = "verityzonename";
	private static final String VERITYZONE = "verityzone";

	// CONSTRUCTORS

    // WcmQTree constructor - creates an empty tree with a single empty logical node
    //
    public WcmQTree()
    {
		// The root's own condition stays empty; the expression hangs below it as a single child,
		// which the editing methods read through getChildAt(0).
		m_root = new DefaultMutableTreeNode(new WcmCondition());
    }


    // WcmQTree constructor - traverses the xml subtree from the indicated node and creates the condition and logical nodes of the q tree
    //
    public WcmQTree(Node rootNode)
	{
		Node subRootNode = null;
	   	NodeList nodeList = null;

		// create a tree which only has a logical node
		m_root = new DefaultMutableTreeNode(new WcmCondition());

		// strip off the PCDATA sub node, if any
		nodeList = rootNode.getChildNodes();
		// Only the first element child of rootNode is parsed; later element siblings are ignored
		// and text before it is skipped. With no element child the tree stays empty.
		for (int i = 0;i < nodeList.getLength();i++)
		{
			subRootNode = nodeList.item(i);
			if (subRootNode.getNodeType() == Node.ELEMENT_NODE)
			{
				createSubTree(m_root, subRootNode);
				break;
			}
		}
	}


    // WcmQTree constructor - creates a new tree from a pre-existing tree
    //
	public WcmQTree(WcmQTree otherTree)
    {
	    // The new tree shares otherTree's nodes, so an edit through either tree shows in both.
	    m_root = otherTree.m_root;
    }


    // PUBLIC METHODS

     // utility methods

     // returns the root element of the tree
    //
    public DefaultMutableTreeNode getRoot()
    {
        DefaultMutableTreeNode newRoot = new DefaultMutableTreeNode();

        // The live root is returned, not a copy, so changes made through it change this tree.
        newRoot = m_root;
        return newRoot;
    }


     // GroupNodes - groups a range of leaves into a logical AND or OR set within the tree.
    //	nRowBegin is the first leaf (row) to be grouped, zero offset
    //	nRowEnd is the last leaf (row) to be grouped, zero offset
    //
    public void groupNodes(int nRowBegin, int nRowEnd, boolean groupToAnd)  throws WcmException
    {
    	int leafCount = 0;
		int range = 0;
        boolean invalid = false;
		Vector logicalNodeList = null;

        try
        {
			// with fewer than two leaves there is nothing to group
			leafCount = m_root.getLeafCount();
			// An empty tree also returns here, because getLeafCount counts a childless root as one
			// leaf. Both early returns are silent: the tree is unchanged and nothing is thrown.
			if (leafCount < 2)
			{
				return;
			}

			// check for valid range
			if ((nRowBegin < 0) || (nRowEnd > leafCount))
			{
				return;
			}

            // make a list of the logical node(s) which will be removed and deleted
			logicalNodeList = makeListOfLogicalNodes(nRowBegin, nRowEnd, groupToAnd);

			// find and remove the node(s) specified, and insert a new node
			Iterator it = logicalNodeList.iterator();
			DefaultMutableTreeNode node = null;
			WcmCondition condition = null;
			
			while (it.hasNext())
			{
				node = (DefaultMutableTreeNode)it.next();
				
				condition = (WcmCondition)node.getUserObject();				
				if (groupToAnd)
				{
		            condition.setProperty(WcmQTree.AND);
				}
				else
				{
					condition.setProperty(WcmQTree.OR);
				}

				// replace the boolean property
				node.setUserObject(condition);

				// see if the tree needs to be coalesced after altering the property of a node
				coalesce(node);
			}
        }

        catch(Exception e)
        {
			// Every failure, including a row past the last leaf, surfaces as a WcmException
			// carrying only the cause's message.
			throw new WcmException("client.WcmQTree.groupFailed", "Failure occurred when grouping nodes in the tree: {0}", e.getMessage());
        }
    }


    // getLeafCount - returns count of leaves (queryable nodes)
    //
    public int getLeafCount()
    {
        // A tree with no children still reports 1 here, since the root itself is then a leaf; test
        // emptiness with the root's child count.
        return m_root.getLeafCount();
    }


   	// getAllLeaves - returns the user objects of the leaf nodes as a vector of conditions
	//
	public Vector getAllLeaves()
	{
		Vector leaves = new Vector();
		WcmCondition item = null;

		// get the first leaf
		DefaultMutableTreeNode leaf = m_root.getFirstLeaf();

		// get the user object from the leaf, and ... if it's not the empty condition, add it to the final list of leaves
		item = (WcmCondition)leaf.getUserObject();
		if (item.isEmpty() == false)
		{
			leaves.addElement(item);
		}

		// now get the rest of the leaves stored within the tree
		for (int i=1; i<m_root.getLeafCount(); i++)
		{
			leaf = leaf.getNextLeaf();
			item = (WcmCondition)leaf.getUserObject();
			if (item.isEmpty() == false)
			{
				leaves.addElement(item);
			}
		}

		return leaves;
	}


    // private tree methods


    // createSubTree - does depth-first traversal of xml tree to create a substree.
    //
    private void createSubTree(DefaultMutableTreeNode parent, Node subtreeRoot)
	{
	    Node itemNode = null;
		NodeList children = null;
		DefaultMutableTreeNode newNode = null;

		try
		{
			if ((subtreeRoot.getNodeName().compareToIgnoreCase(WcmQTree.AND) == 0) ||		// this is a HTML AND
				(subtreeRoot.getNodeName().compareToIgnoreCase("verityand") == 0) ||		// this is a Stellent AND
				(subtreeRoot.getNodeName().compareToIgnoreCase("and") == 0) ||				// this is an xml AND
				(subtreeRoot.getNodeName().compareToIgnoreCase(CONTENTAND) == 0))			// this is a contentand
			{
				// create a logical node and make it the current parent node
                newNode = createLogicalNode(WcmQTree.AND);
                parent.add(newNode);
                // Only the local parent changes: this element's children are added under the new
                // logical node, while the caller keeps its own parent for the following siblings.
                parent = newNode;
			}
			else if ((subtreeRoot.getNodeName().compareToIgnoreCase(WcmQTree.OR) == 0) ||	// this is a HTML OR
						(subtreeRoot.getNodeName().compareToIgnoreCase("verityor") == 0) ||	// this is a Stellent OR
						(subtreeRoot.getNodeName().compareToIgnoreCase("or") == 0) ||		// this is an xml OR
						(subtreeRoot.getNodeName().compareToIgnoreCase(CONTENTOR) == 0))	// this is a contentor
			{
				// create a logical node and make it the current parent node
                newNode = createLogicalNode(WcmQTree.OR);
				parent.add(newNode);
                parent = newNode;
			}
			else
			{
				// parent is a leaf condition, create the leaf and set it's user object
				parent.add(createLeafNode(subtreeRoot));

				// a leaf never has a subtree, so return immediately
				return;
			}

			// depth-first traversal through the children of the non-leaf subtree root
			children = subtreeRoot.getChildNodes();
			// Only element children are walked; text and whitespace between tags are skipped.
			for (int i = 0; i < children.getLength(); i++)
			{
				itemNode = children.item(i);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE)
				{
					createSubTree(parent, itemNode);
				}
			}
		}

		catch (Exception e)
		{
			// Any exception below, including the invalid operator thrown by createLeafNode, stops
			// here, so that element and its subtree are dropped while the caller's loop goes on
			// with the next sibling.
			System.out.println("Caught an error in createSubtree(): " +e.getMessage());
		}
	}



    // createLogicalNode - creates a logical node, stores boolean value in the user object
    //
    private DefaultMutableTreeNode createLogicalNode(String logicalVal)
    {
        WcmCondition condition = new WcmCondition();
        // The operator goes into the property field, the same field that holds the symbolic name
        // on a leaf; coalesce compares this field.
        condition.setProperty(logicalVal);

        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(condition);
        return newNode;
    }



    // createLeafNode - creates a leaf node and fills in the user object with query parameters
    // based on the xml search query.
    //
    private DefaultMutableTreeNode createLeafNode(Node sourceNode)  throws WcmException
    {
        WcmCondition condition = new WcmCondition();
		String op = null;
	    Node itemNode = null;

		op = sourceNode.getNodeName();

		// either it's an operator leaf node (>, >=, <, <=, =, !=, LIKE, NOTLIKE, IN, ISNULL, ISNOTNULL)
		// or it's a content item
		if (op.compareToIgnoreCase(WcmQTree.NEQ) == 0)
		{
			condition.setOperator(WcmResourceString.s_notEqualStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.EQ) == 0)
		{
			condition.setOperator(WcmResourceString.s_equalStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.LT) == 0)
		{
			condition.setOperator(WcmResourceString.s_lessThanStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.GT) == 0)
		{
			condition.setOperator(WcmResourceString.s_greaterThanStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.LTE) == 0)
		{
			condition.setOperator(WcmResourceString.s_lessThanEqualStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.GTE) == 0)
		{
			condition.setOperator(WcmResourceString.s_greaterThanEqualStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.NOTLIKE) == 0)
		{
			condition.setOperator(WcmResourceString.s_notLikeStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.LIKE) == 0)
		{
			condition.setOperator(WcmResourceString.s_likeStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.IN) == 0)
		{
			condition.setOperator(WcmResourceString.s_inStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.ISNULL) == 0)
		{
			condition.setOperator(WcmResourceString.s_isNullStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.ISNOTNULL) == 0)
		{
			condition.setOperator(WcmResourceString.s_isNotNullStr);
		}
		else if ((op.compareToIgnoreCase("verityitem") == 0 ) ||		// this is a content search term
				 (op.compareToIgnoreCase("item") == 0))
		{
			return createContentLeaf(sourceNode, condition);
		}
		else if (op.compareToIgnoreCase(WcmQTree.CONTENTITEM) == 0)			// this may be fluff of old (CBT) xml query format
		{
			return upgradeContentLeaf(sourceNode, condition);
		}
		else if (op.compareToIgnoreCase(WcmQTree.NEAR) == 0)
		{
			return upgradeNearLeaf(sourceNode, condition);
		}
		else if (op.compareToIgnoreCase(WcmQTree.COMMONPLACEHOLDER) == 0  )
        {
            // A commonplaceholder gets no operator, but its whereprop and literal children are
            // still read below.
            condition.setPropertyLabel(WcmQTree.COMMONPLACEHOLDER);
			condition.setIsCommonCondition(true);
		}
		else
		{
			// Element names are matched ignoring case; any other name aborts this leaf.
			throw new WcmException("client.WcmQTree.invalidOperator", "\"{0}\" is not a valid operator", op);
		}

		// loop through the sources children looking for the keyword WHEREPROP
		NodeList propNodeList = sourceNode.getChildNodes();
		for (int i = 0; i < propNodeList.getLength(); i++)
		{
			itemNode = propNodeList.item(i);
			if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getNodeName().compareToIgnoreCase(WcmQTree.WHEREPROP) == 0)
			{
				// found the WHEREPROP node - set the symbolic name, property value id, and editproperty type for this condition
				condition.setID(new Integer(getAttributeNamed(itemNode, WcmQTree.ITEMID))); // itemid=
				condition.setProperty(getAttributeNamed(itemNode, "symname")); // symname=
				condition.setPropertyLabel(getAttributeNamed(itemNode, "name")); // name=
				String view = getAttributeNamed(itemNode, WcmQTree.EDITPROPERTY); // editproperty=
				// An empty or missing editproperty falls back to view 1.
				if (view.length() > 0)
				{
					condition.setView(view);
				}
				else
				{
					condition.setView(1);
				}

				// loop through this nodes children looking for the keyword PROPDESC
				NodeList whereNodeList = itemNode.getChildNodes();
				for (int j = 0; j < whereNodeList.getLength(); j++)
				{
					Node whereNode = whereNodeList.item(j);
					if (whereNode.getNodeType() == Node.ELEMENT_NODE && whereNode.getNodeName().compareToIgnoreCase(WcmQTree.PROPDESC) == 0)
					{
						// found the PROPDESC node - look to see what type of data this operator is expected to operate with to see
						// if an expansion of the node is needed (boolean compares)
						String type = getAttributeNamed(whereNode, WcmQTree.DATATYPE);
						// Only datatype typeobject, in any case, triggers the upgrade; other types
						// keep isNull and isNotNull as they are.
						if (WcmString.compareIgnoreCase(type, WcmQTree.TYPEOBJECT) == 0)
						{
							// upgrade the "isNull" to "is not defined" or "isNotNull" to "is defined", so the editing applet will allow isDefined and isNotDefined
							// operator conditions.
							String opStr = condition.getOperator();
							if (WcmString.compareIgnoreCase(opStr, WcmResourceString.s_isNullStr) == 0)
							{
								condition.setOperator(WcmResourceString.s_isNotDefinedStr);
							}
							else if (WcmString.compareIgnoreCase(opStr, WcmResourceString.s_isNotNullStr) == 0)
							{
				           		condition.setOperator(WcmResourceString.s_isDefinedStr);
							}
						}
					} // endof if node type is propdesc
				} // endof looking for propdesc keyword
			}
			// literal node found
			else if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getNodeName().compareToIgnoreCase(WcmQTree.LITERAL) == 0
						&& itemNode.hasChildNodes())
			{
				// set the value from the literal string
				String val = getTextNode(itemNode);
				if (val != null)
				{
					condition.setValue(val);
				}
			}
		} // endof looping through leaf condition node to find WHEREPROP keyword

		// create a leaf node from the built condition object
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(condition);
        return newNode;
	}


    // createContentLeaf - fills the leaf node with the content search data (operator, zone and terms)
    //
    private DefaultMutableTreeNode createContentLeaf(Node sourceNode, WcmCondition condition)  throws WcmException
    {
        String phrase;
        String itemID;
        String view;
        String op;
	    Node itemNode = null;

		// set the views, initialize the boolean operator and DTD fields to ""
        condition.setValueFieldNotRequired();

        // set the property value id (for Immediate Associated Events)
        itemID = getAttributeNamed(sourceNode, "itemid");
        // itemid is optional here, unlike a whereprop, where a missing one drops the leaf.
        if (itemID.length() > 0)
		{
			condition.setID(new Integer(itemID));
		}

        // set the view for the stellent edit applet
        view = getAttributeNamed(sourceNode, WcmQTree.EDITPROPERTY); // editproperty=
		if (view.length() > 0)
		{
			condition.setView(view);
		}
		else
		{
			condition.setView(1);
		}

        op = getAttributeNamed(sourceNode, WcmQTree.GROUPACTION);
		if (op == null)
		{
			op = "";
		}

        // map the group action to the matching content operator
		if(op.compareToIgnoreCase(WcmQTree.ALL) == 0)
		{
			condition.setOperator(WcmResource.s_allStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.ANY) == 0)
		{
			condition.setOperator(WcmResource.s_anyStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.IN) == 0)
		{
			condition.setOperator(WcmResource.s_inZoneStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.NEAR) == 0)
		{
			condition.setOperator(WcmResource.s_nearStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.PARAGRAPH) == 0)
		{
			condition.setOperator(WcmResource.s_paragraphStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.SENTENCE) == 0)
		{
			condition.setOperator(WcmResource.s_sentenceStr);
		}
		else if (op.compareToIgnoreCase(WcmQTree.VQL) == 0)
		{
			condition.setOperator(WcmResource.s_vqlStr);
		}
		else // build a term expression from the children
		{
			// Any groupaction not listed, including a missing one (read as ""), gets the none
			// operator.
			condition.setOperator(WcmResource.s_verityNoneStr);
		}

		// set some term attributes to be included as a prefix on the prohibit (-) or phrase (") modifiers
		boolean prohibited = getAttributeNamed(sourceNode, "requiredstate").equals("prohibited");

		// a proximity search modifier makes this a near search term
        if ("proximity".equals(getAttributeNamed(sourceNode, "searchmodifier") ))
		{
			condition.setOperator(WcmResource.s_nearStr);
		}

		// loop through all next level children following the contentitem, to get to the usertext and the
		// verityitemdata and it's child nodes, to get at the different keywords.  If an operator of
		// in zone was specified, we also need to find the zone name, which is buried a ways down the tree.
		NodeList propNodeList = sourceNode.getChildNodes();
		for (int i = 0; i < propNodeList.getLength(); i++)
		{
			itemNode = propNodeList.item(i);
			if (itemNode.getNodeType() == Node.ELEMENT_NODE)
			{
				String nodeName = itemNode.getNodeName();

				// Both usertext and terms write the property, so whichever comes later in document
				// order wins.
				if (nodeName.compareToIgnoreCase("usertext") == 0)
				{
					// set the leaf node's value property
					phrase = getTextNode(itemNode);

					if (phrase != null && phrase.length() > 0)
					{
						condition.setProperty(phrase);
					}
				}
				else if (op.compareToIgnoreCase(WcmQTree.IN) == 0 && nodeName.compareToIgnoreCase("verityitemdata") == 0)
				{
					// this is an "in zone" operator ...
					// we need to get the zone name, which is buried several levels deep under verityItemData, itemData, verityZone, verityzonename
					NodeList itemsNodeList = itemNode.getChildNodes();
					for (int j = 0; j < itemsNodeList.getLength(); j++)
					{
						Node subItemNode = itemsNodeList.item(j);
						if (subItemNode.getNodeType() == Node.ELEMENT_NODE)
						{
							// now we get into the itemData node, look for verityZone's
							condition.setZone(getZoneName(subItemNode));
						}
					}
				}
				else if (nodeName.compareToIgnoreCase("terms") == 0)
				{
					NodeList childNodes = itemNode.getChildNodes();

					String text = null;

					for (int j = 0; j < childNodes.getLength(); j++)
					{
						Node termNode = childNodes.item(j);
						if (termNode.getNodeType() == Node.ELEMENT_NODE)
						{
							String value = getTextNode(termNode);
						
							if (value != null)
							{
								boolean isPhrase = (getAttributeNamed(termNode, "phrase").equals("true"));

								CBRSearchTerm term = new CBRSearchTerm(value, isPhrase, prohibited);
									
								// The first term adds no leading space and each later one is
								// preceded by a single space: three terms give "t1 t2 t3", where
								// each ti is that term's string form. Terms without text add
								// nothing, not even a space; if none has text the property is left
								// as it was.
								text = text == null ? "" : text + " ";
								
								text = text + term;
							}
						}
					}
				
					if (text != null)
					{
						condition.setProperty(text);
					}
				}
			}
		}

        // create a leaf node with the content data inside it
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(condition);
		return newNode;
    }



    // return the text from the verityZoneName in an xml (cbt) content leaf
    //
    private String getZoneName(Node parentNode)
    {
        Node subNode = null;
        Node itemNode = null;

        // loop through parentNode's child element nodes
        NodeList zones = parentNode.getChildNodes();
        for (int i = 0; i < zones.getLength(); i++)
        {
            subNode = zones.item(i);
            if (subNode.getNodeType() == Node.ELEMENT_NODE)
            {
                // loop through this child's element nodes looking for VERITYZONE
                NodeList zoneList = subNode.getChildNodes();
                for (int j = 0; j < zoneList.getLength(); j++)
                {
                    itemNode = zoneList.item(j);
                    if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getNodeName().compareToIgnoreCase(WcmQTree.VERITYZONE) ==0)
                    {
                        // loop through VERITYZONE's child element nodes looking for VERITYZONENAME
                        NodeList zoneNameList = itemNode.getChildNodes();
                        for (int k = 0; k < zoneNameList.getLength(); k++)
                        {
                            Node zoneNameNode = zoneNameList.item(k);
                            if (zoneNameNode.getNodeType() == Node.ELEMENT_NODE && zoneNameNode.getNodeName().compareToIgnoreCase(WcmQTree.VERITYZONENAME) == 0)
                            {
                                // get the zone's value
                                String str = getTextNode(zoneNameNode);
                                return str;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }



    // upgradeContentLeaf - fills the leaf node with data from an old style contentitem,
    // quoting its text as a phrase
    //
	private DefaultMutableTreeNode upgradeContentLeaf(Node sourceNode, WcmCondition condition)  throws WcmException
	{
		String phrase;
		String itemID;
		String view;

		// set the views, initialize the boolean operator and DTD fields to ""
		condition.setValueFieldNotRequired();

        // set the property value id (for Immediate Associated Events)
        itemID = getAttributeNamed(sourceNode, "itemid");
        if (itemID.length() > 0)
		{
			condition.setID(new Integer(itemID));
		}

        // set the view for the stellent edit applet
        view = getAttributeNamed(sourceNode, WcmQTree.EDITPROPERTY); // editproperty=
		if (view.length() > 0)
		{
			condition.setView(view);
		}
		else
		{
			condition.setView(1);
		}

		// now add a property with the usertext data
		String text = getTextNode(sourceNode);
		if (text != null)
		{
			StringBuffer tempPhrase = new StringBuffer(text);

			// enclose the string in quotes and add it to the condition
			tempPhrase.insert(0, '"');
			tempPhrase.append('"');

	       	phrase = tempPhrase.toString();
			if (phrase != null && phrase.length() > 0)
			{
		        condition.setProperty(phrase);
			}
		}

   		// give it a verity none operator
		condition.setOperator(WcmResource.s_verityNoneStr);

		// create a leaf node from the built condition object
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(condition);
		return newNode;
	}



    // upgradeNearLeaf - upgrades (preloads) the leaf node with data, but changes the
    // condition based on NEARITEMS. Takes ID and VIEW from the contentitem within the nearitems.
    // The PROPERTY value is set to the usertext.
    //
	private DefaultMutableTreeNode upgradeNearLeaf(Node sourceNode, WcmCondition condition)  throws WcmException
	{
		String itemID;
		String view;
		Node subNode = null;

		// set the views, initialize the boolean operator and DTD fields to ""
		condition.setValueFieldNotRequired();

		// set the operator to the "near" operator
		condition.setOperator(WcmResource.s_nearStr);

		// loop through the children left -> right
		NodeList subList = sourceNode.getChildNodes();
		for (int i=0; i < subList.getLength(); i++)
		{
			subNode = subList.item(i);

			// The property comes from usertext; a later usertext overwrites an earlier one.
			if (subNode.getNodeType() == Node.ELEMENT_NODE && subNode.getNodeName().compareToIgnoreCase("usertext") == 0)
			{
				// add the usertext phrase to the condition node's property
				String phrase = getTextNode(subNode);
				if (phrase != null && phrase.length() > 0)
				{
					condition.setProperty(phrase.toString());
				}
			}

			else if (subNode.getNodeType() == Node.ELEMENT_NODE && subNode.getNodeName().compareToIgnoreCase(WcmQTree.NEARITEMS) == 0)
			{
				// continue walking the tree until we get to the contentitem and extract the id and view (editproperty)
				NodeList nearItems = subNode.getChildNodes();
				// Only the first contentitem in each nearitems is read; with several nearitems the
				// last one sets id and view.
				for (int j=0; j < nearItems.getLength(); j++)
				{
					Node contentNode = nearItems.item(j);
					if (contentNode.getNodeType() == Node.ELEMENT_NODE && contentNode.getNodeName().compareToIgnoreCase(WcmQTree.CONTENTITEM) == 0)
					{
						// set the property value id (for Immediate Associated Events)
						itemID = getAttributeNamed(contentNode, "itemid");
						if (itemID.length() > 0)
						{
							condition.setID(new Integer(itemID));
						}

						// set the view for the widget
						view = getAttributeNamed(contentNode, WcmQTree.EDITPROPERTY); // editproperty=
						if (view.length() > 0)
						{
							condition.setView(view);
						}
						else
						{
							condition.setView(1);
						}
						break;
					}
				}
			}
		}

		// create a leaf node from the built condition object
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(condition);
		return newNode;
	}



    // getTextNode - gets the text value from the first child of the XML node, decoding base64 if marked so
    //
    private String getTextNode(Node sourceNode)
	{
	    String val;
		Node firstChild;

		if (sourceNode != null)
		{
			// Only the first child is read. If it is an element its value is null, so null comes
			// back; text split over several child nodes returns only the first piece.
			firstChild = sourceNode.getFirstChild();
			if (firstChild != null)
			{
				// get the value from the first child
				val = firstChild.getNodeValue();

				// see if the string node is base64 encoded
				if (val != null)
				{
					String encoding = getAttributeNamed(sourceNode, DATAENCODING);
					// Decoding happens only when dataencoding is base64 in any case; on a decode
					// error the raw text is returned as it is.
					if (encoding != null && encoding.compareToIgnoreCase(BASE64) == 0)
					{
						// decode the string
						try
						{
						    val = WcmXMLEncode.decodeFromXml(1, val);
						}
						catch(WcmXMLEncode.XmlDecodeException ex)
						{
							System.out.println("WcmQTree couldn't decode base64 text!");
							System.out.println("Error generated: " +ex.getMessage());
							System.out.println("Using non-decoded text.");
						}
					}
				}
				return val;
			}
		}
		return null;
	}



    // getAttributeNamed - loops through the attribute names to get the appropriate one by name.
    //
    private String getAttributeNamed(Node item, String name)
	{
		// Returns "" rather than null when the attribute is missing or the node is not an element,
		// which is why callers test length().
		String result = new String("");

		if (item.getNodeType() == Node.ELEMENT_NODE)
		{
			NamedNodeMap al = item.getAttributes();
			for (int i=0; i<al.getLength(); i++)
			{
				// Names compare ignoring case and the loop does not stop at a match, so when two
				// attributes differ only in case the last one wins.
				if (al.item(i).getNodeName().compareToIgnoreCase(name) == 0)
				{
					result = al.item(i).getNodeValue();
				}
			}
		}
		return result;
	}



    // makeListOfLogicalNodes - Create a list of the logical ANCESTOR node(s) which will be removed and deleted when new logical nodes are added.
    //
	private Vector makeListOfLogicalNodes(int nRowBegin, int nRowEnd, boolean groupToAnd)  throws WcmException
    {
		Vector logicalNodeList = null;
    	DefaultMutableTreeNode firstLeaf = null;
    	DefaultMutableTreeNode lastLeaf = null;
		DefaultMutableTreeNode sFirst = null;
		DefaultMutableTreeNode sLast = null;
		DefaultMutableTreeNode sParent = null;
		DefaultMutableTreeNode currentNode = null;
		int i = 0;

        try
        {
			logicalNodeList = new Vector();

			// get first leaf node to be grouped from the row specified
			firstLeaf = m_root.getFirstLeaf();
			// getNextLeaf returns null past the last leaf, so a row beyond the end makes the next
			// step throw, and that ends in a WcmException.
			if (nRowBegin > 0)
			{
				for (i=1; i<=nRowBegin; i++)
				{
					firstLeaf = firstLeaf.getNextLeaf();
				}
			}

			// get last leaf node to be grouped from the row specified
			lastLeaf = firstLeaf;
			for (i=(nRowBegin + 1); i<=nRowEnd; i++)
			{
				lastLeaf = lastLeaf.getNextLeaf();
			}

			if (firstLeaf == null || lastLeaf == null)
			{
				throw new WcmException("client.WcmQTree.nullLeafFound", "One of the leaves to be grouped is null");
			}

			// start at the leaves and walk to the root until we find a node in common
			sFirst = firstLeaf;
			sLast = lastLeaf;

			// getLevel is the depth below the root; the deeper node climbs first so that both
			// stand at one level before they climb together.
			if (sFirst.getLevel() > lastLeaf.getLevel())
			{
				// we need to advance firstLeaf
				while (sFirst != m_root && sFirst.getLevel() > sLast.getLevel())
				{
					sFirst = (DefaultMutableTreeNode)sFirst.getParent();
				}
			}
			else if (sFirst.getLevel() < lastLeaf.getLevel())
			{
				// we need to advance lastLeaf
				while (sLast != m_root && sFirst.getLevel() < sLast.getLevel())
				{
					sLast = (DefaultMutableTreeNode)sLast.getParent();
				}
			}

			// Climbing in step until both share a parent yields the lowest group that holds the
			// whole range.
			while (sFirst != m_root && sLast != m_root && sFirst.getParent() != sLast.getParent())
			{
				sFirst = (DefaultMutableTreeNode)sFirst.getParent();
				sLast = (DefaultMutableTreeNode)sLast.getParent();
			}

			// assert sFirst.getParent() == sLast.getParent()
			sParent = (DefaultMutableTreeNode)sFirst.getParent();

			//Verify that sFirst is actually an ancestor of firstLeaf.
			currentNode = sFirst;
			// Walking down first children from sFirst must end at firstLeaf, and walking down last
			// children from sLast must end at lastLeaf; otherwise the range would start or stop
			// inside a group instead of covering whole groups.
			while (currentNode.getChildCount() > 0)
			{
				currentNode = (DefaultMutableTreeNode)currentNode.getFirstChild();
			}
			if (currentNode != firstLeaf)
			{
				throw new WcmException("client.WcmQTree.verificationFailed1", "Failure occurred when verifying the ancestor against the first node.");
			}

			//Verify that sLast is actually an ancestor of lastLeaf.
			currentNode = sLast;
			// Example: in AND(a, OR(b, c), d), rows 0 to 1 climb to a and OR(b, c); the last-child
			// walk from OR(b, c) ends at c, not b, so this check throws instead of splitting the
			// OR group.
			while (currentNode.getChildCount() > 0)
			{
				currentNode = (DefaultMutableTreeNode)currentNode.getLastChild();
			}
			if (currentNode != lastLeaf)
			{
				throw new WcmException("client.WcmQTree.verificationFailed2", "Failure occurred when verifying the ancestor against the last node.");
			}

			if (sFirst == sParent.getFirstChild() && sLast == sParent.getLastChild())
			{
				//The range covers all of the parent's children, so the parent itself is the node to regroup
				logicalNodeList.addElement(sParent);
			}
			else
			{
				//The range covers only part of the parent's children, so insert a new logical node between the parent and those children

				//Index of the first node to grab from the parent.
				int nFirstIndex = 0;

				//Index of the last node to grab from the parent.
				int nLastIndex = 0;

				//boolean - true if the last node is the parent's last child
				boolean doLastNode = false;

				//Create a new node to insert between the parent and the shared ancestor
				WcmCondition logicalNode = new WcmCondition();
				if (groupToAnd)
				{
					logicalNode.setProperty(AND);
				}
				else
				{
					logicalNode.setProperty(OR);
				}

				DefaultMutableTreeNode logicalTreeNode = new DefaultMutableTreeNode(logicalNode);

				nFirstIndex = sParent.getIndex(sFirst);
				nLastIndex = sParent.getIndex(sLast);

				//Now shift all of the children in the range (inclusive) from the parent to the new
				//node
				for (i=nFirstIndex; i<=nLastIndex; i++)
				{
					// add() first takes the child out of sParent, so the next member of the range
					// slides down to nFirstIndex; reading the same index on each pass moves the
					// whole range in order. For indices 1 to 3, three passes each take index 1.
					DefaultMutableTreeNode child = (DefaultMutableTreeNode)sParent.getChildAt(nFirstIndex);
					logicalTreeNode.add(child);
				}

				//Now insert the new logical node into the spot freed up.
				sParent.insert(logicalTreeNode, nFirstIndex);
			}
			return logicalNodeList;
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.makeListFailed",
	                               "Failure occurred when making the list of logical nodes: {0}",
                                   e.getMessage());
        }
    }



    // coalesce - goes through the tree, starting at changedNode, fixing any node that has the same operator as its parent.
    //
	private void coalesce(DefaultMutableTreeNode changedNode) throws WcmException
	{
		try
		{
			if (changedNode == null)
			{
				return;
			}

			// get the user object at the node
			WcmCondition changedCond = (WcmCondition)changedNode.getUserObject();

			// get the parent node
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)changedNode.getParent();

			// get the user object at the parent node
			WcmCondition parentCond = (WcmCondition)parentNode.getUserObject();

			// A logical node keeps AND or OR in its property; a child group with the same operator
			// as its parent adds nothing, so AND(a, AND(b, c)) is flattened to AND(a, b, c).
			if (WcmString.compareIgnoreCase(changedCond.getProperty(), parentCond.getProperty()) == 0)
			{
				// fix this node - it matches it's parent
				int index = parentNode.getIndex(changedNode);
				int count = changedNode.getChildCount();
				coalesceNode(changedNode);

				// recurse into the promoted copies that now sit in the tree
				Vector promoted = new Vector();
				for (int i = 0; i < count; i++)
				{
					promoted.addElement(parentNode.getChildAt(index + i));
				}
				for (int i = 0; i < promoted.size(); i++)
				{
					coalesce((DefaultMutableTreeNode)promoted.elementAt(i));
				}
				return;
			}

			for (int i = 0; i < changedNode.getChildCount(); i++)
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)changedNode.getChildAt(i);

				// recurse
				coalesce(child);
			}
		}
		catch(Exception e)
		{
			throw new WcmException("client.WcmQTree.coalesceFailed", "WcmQTree::coalesceTree() failed: {0}", e.getMessage());
		}
	}



    // coalesceNode - combines logical nodes if possible ... creates copies of the first level of children
    // and adds them to the child's parent in the position where the child is, then removes the child and it's
    // entire subtree.
    //
	private void coalesceNode(DefaultMutableTreeNode node)
	{
		DefaultMutableTreeNode child = null;
		DefaultMutableTreeNode parent = null;
		int nodeIndex = 0;
		int childCount = 0;

		try
		{
			if (node == null)
			{
				return;
			}

			// remember this node's parent and index
			parent = (DefaultMutableTreeNode)node.getParent();
			// nodeIndex starts one before the node's slot because it is incremented before each
			// insert, so the first promoted child lands where the node was.
			nodeIndex = parent.getIndex(node) - 1;

			// get a count of node's children, so we don't come back and try to re-coalesce a newly added child
			childCount = node.getChildCount();

			// get a list of node's children (first level only)
			Enumeration children = node.children();

			// remove this node from it's parent
			node.removeFromParent();

			// now add the children back into their new parent ... at the index specified
			while (children.hasMoreElements())
			{
				// Adding the original child to parent would remove it from node's child list while
				// this enumeration is still reading that list, so elements would be skipped;
				// inserting a copy leaves the list untouched.
				child = (DefaultMutableTreeNode)children.nextElement();

				// copy the child so the promoted node is detached from the removed node
				DefaultMutableTreeNode newChild = deepCopy(child);

				// add or insert the promoted child in it's new spot on the tree
				if (nodeIndex < parent.getChildCount())
				{
					nodeIndex ++;
					parent.insert(newChild, nodeIndex);
					childCount ++;
				}
				else
				{
					parent.add(newChild);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Error in WcmQTree::coalesceNode(): " +e.getMessage());
		}
	}



    // deepCopy - Recursively deep copies a tree node (logical or content) starting with a parent node.
    //
    private DefaultMutableTreeNode deepCopy(DefaultMutableTreeNode orig)
    {
        try
        {
            // get a copy of the user object
            WcmCondition newCondition = new WcmCondition((WcmCondition)orig.getUserObject());

            // make a new parent node
            DefaultMutableTreeNode copy = new DefaultMutableTreeNode(newCondition);

            // recursively add deepCopies of all children
            for (int i = 0 ; i < orig.getChildCount(); i ++)
            {
                DefaultMutableTreeNode newChild = deepCopy((DefaultMutableTreeNode)orig.getChildAt(i));
                copy.add(newChild);
            }

            // and we're done
            return copy;
        }
        catch (Exception e)
        {
			System.out.println("Error in WcmQTree::deepCopy(): " +e.getMessage());
            return null;
        }
    }



    // TREE EDITING METHODS

     // appendNode - Appends an end node to the tree.
    //
    public void appendNode(WcmCondition node, boolean isAnd) throws WcmException
    {
        try
		{
            // Tested on child count, because getLeafCount returns 1 both for an empty root and for
            // a root holding a single leaf.
            if (m_root.getChildCount() == 0)
            {
	            addFirstLeafToRoot(node);
            }
            else if (m_root.getLeafCount() == 1)
            {
				// *** the tree has one leaf under the root, and that's it
                DefaultMutableTreeNode subTree = (DefaultMutableTreeNode)m_root.getChildAt(0);
                DefaultMutableTreeNode newSubTree = appendToSubtree(subTree, node, isAnd);
                m_root.removeAllChildren();
                m_root.add(newSubTree);
            }
            else
			{
				// *** the tree already has at least two leafs
				DefaultMutableTreeNode subTree = (DefaultMutableTreeNode)m_root.getChildAt(0);
				WcmCondition subTreeObj = (WcmCondition)subTree.getUserObject();

                // With a matching operator the condition joins the top group as its last child:
                // AND(a, b) plus c with AND gives AND(a, b, c). Otherwise the whole tree becomes
                // the left side: plus c with OR gives OR(AND(a, b), c).
                if ((subTreeObj.getProperty().equalsIgnoreCase(AND) && isAnd) ||
					(subTreeObj.getProperty().equalsIgnoreCase(OR) && !isAnd))
                {
                	// add a new condition to the end of the existing set
						DefaultMutableTreeNode newCondition = new DefaultMutableTreeNode(node);
						subTree.add(newCondition);
                }
                else
                {
					// have to build a new logical and create a new subtree
	                DefaultMutableTreeNode newSubTree = appendToSubtree(subTree, node, isAnd);
	                m_root.removeAllChildren();
	                m_root.add(newSubTree);
                }
            }
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.appendFailed",
	                               "Failure occurred when appending a node to the tree: {0}",
                                   e.getMessage());
        }
    }


     // appendSubTree - appends an end node subtree to the tree
    //
    public void appendSubTree(DefaultMutableTreeNode subTree, boolean isAnd) throws WcmException
    {
        try
        {
            // Needs a non-empty tree: with no child, getChildAt throws and the call fails. The
            // subtree is always wrapped in a new group, never merged into a top group with the
            // same operator.
            DefaultMutableTreeNode rootTree  = (DefaultMutableTreeNode)m_root.getChildAt(0);
            DefaultMutableTreeNode newSubTree = appendToSubtree(rootTree, subTree, isAnd);
            m_root.removeAllChildren();
            m_root.add(newSubTree);
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.appendSubTreeFailed",
	                               "Failure occurred when appending a subtree to the tree: {0}",
                                   e.getMessage());
        }
    }

    // insertNode - inserts a new node into the tree.
    // Inserted node is inserted at position nRowIndex, Zero-offset.
    //
    public void insertNode(WcmCondition node, int nRowIndex, boolean isAnd) throws WcmException
    {
        int leafCount = 0;

        try
        {
			// Counted before the emptiness check, so an empty tree reports 1 here; emptiness is
			// therefore tested on child count.
			leafCount = m_root.getLeafCount();

            // if there are no leaves, just insert the node as a leaf and return
            if (m_root.getChildCount() == 0)
		    {
                addFirstLeafToRoot(node);
                return;
            }

			// if there's only one leaf, and nRowIndex == 0 then it's an easy prepend
			if (leafCount == 1 && nRowIndex == 0)
            {
				// With one leaf and index 0 the new condition goes left of it under a new group;
				// with one leaf and any higher index, the index is clamped to 1 below and the
				// condition is appended.
				prependSecondLeafToRoot(node, isAnd);
                return;
            }

            // check for nRowIndex out of bounds
            if (nRowIndex < 0)
			{
				nRowIndex = 0;
			}
            // Indexes are clamped, not rejected: -3 becomes 0 and any index past the end appends.
            if (nRowIndex > leafCount)
			{
				nRowIndex = leafCount;
			}

            // it's off the front, insert at zero
            if (nRowIndex == 0)
            {
                insertAtBeginning(node, isAnd);
			}
            // it's off the end, append
            else if (nRowIndex == leafCount)
            {
	            appendNode(node, isAnd);
            }
            // it's in the middle of a subtree, find the parent and insert at the subtree
            else
            {
                insertToTheMiddle(node, nRowIndex, isAnd);
            }
        }

        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.insertFailed",
	                               "Failure occurred when inserting a node at index {0}: {1}",
                                   new Integer(nRowIndex), e.getMessage());
        }
    }


     // setNode - replaces the condition of the leaf at the position specified by rowIndex
    //
    public void setNode(WcmCondition item, int rowIndex) throws WcmException
    {
        try
        {
            // sanity checks ...
			if ((rowIndex < 0) || (rowIndex > m_root.getLeafCount()))
			{
				return;
			}

            // if there's nothing in the tree, there's no row to set.
            if (m_root.getChildCount() == 0)
			{
				return;
			}

			// find the node indicated by rowIndex
	        DefaultMutableTreeNode leaf = null;

            // walk leaves from first to last
            leaf = m_root.getFirstLeaf();
			for (int i=1; i<=rowIndex; i++)
			{
				leaf = leaf.getNextLeaf();
			}

			leaf.setUserObject(item);
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.deleteNodeFailed",
	                               "Failure occurred when deleting a node in the tree: {0}",
                                   e.getMessage());
        }
    }



    // deleteNode - deletes the node given by nRowIndex, then removes any unnecessary groups
    //
    public void deleteNode(int nRowIndex) throws WcmException
    {
        try
        {
            // sanity checks ...
			if ((nRowIndex < 0) || (nRowIndex > m_root.getLeafCount()))
			{
				return;
			}

            // if there's nothing in the tree, don't try to delete a row.
            if (m_root.getChildCount() == 0)
			{
				return;
			}

			// Chosen by total leaf count: one leaf empties the tree, two collapse to a single leaf
			// under the root, and more remove the leaf and fold its group when needed.
			if (m_root.getLeafCount() == 1)
            {
				deleteOnlyNode();
            }
            else if (m_root.getLeafCount() == 2)
            {
	            deleteOneOfTwoNodes(nRowIndex);
            }
            else
            {
	            deleteNodeAndCollapseTree(nRowIndex);
            }
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.deleteNodeFailed",
	                               "Failure occurred when deleting a node in the tree: {0}",
                                   e.getMessage());
        }
    }



    // deleteOnlyNode - remove the only node (and root's only child).
    //
   	private void deleteOnlyNode() throws WcmException
   	{
        try
        {
            m_root.removeAllChildren();
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.deleteOnlyNodeFailed",
	                               "Failure occurred when deleting the only node in the tree: {0}",
                                   e.getMessage());
        }
    }


     // deleteOneOfTwoNodes - removes one leaf and puts the remaining leaf directly under the root.
    //
   	private void deleteOneOfTwoNodes(int nRowIndex) throws WcmException
   	{
		DefaultMutableTreeNode logicalNode;

        try
        {
			// Assumes the root's child is a group whose two children are the two leaves, so
			// nRowIndex is also the child index; after the removal the survivor is the group's
			// first child.
			logicalNode = (DefaultMutableTreeNode)m_root.getFirstChild();
            logicalNode.remove(nRowIndex);
			// The group leaves the root before its survivor is added, so the survivor ends up as
			// the root's only child.
			m_root.remove(0);
            m_root.add((DefaultMutableTreeNode)logicalNode.getFirstChild());
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.deleteOneOfTwoNodesFailed",
	                               "Failure occurred when deleting one of the 2 nodes in the tree: {0}",
                                   e.getMessage());
        }
    }


     // deleteNodeAndCollapseTree - remove the node deleted in deleteNode() and collapse the groupings of that node.
    //
   	private void deleteNodeAndCollapseTree(int nRowIndex) throws WcmException
   	{
		int i = 0;
        int childCount = 0;
        int leafIndex = 0;
        int parentIndex = 0;
        int siblingIndex = 0;

		DefaultMutableTreeNode leaf = null;
		DefaultMutableTreeNode parent = null;
		DefaultMutableTreeNode grandparent = null;
		DefaultMutableTreeNode sibling = null;

        try
        {
            leaf = m_root.getFirstLeaf();
			for (i=1; i<=nRowIndex; i++)
			{
				leaf = leaf.getNextLeaf();
			}

		    parent = (DefaultMutableTreeNode)leaf.getParent();
    		childCount = parent.getChildCount();

			// A group keeps at least two members: above two the leaf simply goes; with exactly
			// two, the surviving sibling takes the group's place.
			if (childCount > 2)
			{
				// remove the child, the parent group still has at least two lines
				parent.remove(leaf);
			}
            else if (childCount == 1)
			{
				// the child's parent must never really mean anything, so remove it too
				// this is sort of a special condition, leaf is only and child
                grandparent = (DefaultMutableTreeNode)parent.getParent();
                grandparent.remove(parent);
			}
            else
            {
                // there's only 2 children in the parent, so the other child needs to bubble up to the grandparent and replace it's parent
	            grandparent = (DefaultMutableTreeNode)parent.getParent();

				// if leaf is the 0th index, then it's sibling is the 1st index.
				// if leaf is the 1st index, then it's sibling is the 0th index.
				// in a two member group, leaf can only be the 0th or 1st index.
               	siblingIndex = parent.getIndex(leaf) + 1;
				// Leaf index 0 gives 1; leaf index 1 gives 2, which wraps to 0.
				if (siblingIndex == 2)
				{
					siblingIndex = 0;
				}
				sibling = (DefaultMutableTreeNode)parent.getChildAt(siblingIndex);

				if (grandparent == m_root)
				{
					// the sibling is now the only child of the root
					m_root.removeAllChildren();
					m_root.add(sibling);
				}
				else
				{
					// remember the index of the parent within the grandparent
					parentIndex = grandparent.getIndex(parent);

					// remove the parent
					grandparent.remove(parentIndex);

					// bubble up the sibling to take parent's spot
					grandparent.insert(sibling, parentIndex);
				}
            }
        }
        catch(Exception e)
        {
			throw new WcmException("client.WcmQTree.deleteAndCollapseFailed",
								   "Failure when deleting a node from the tree: {0}",
								   e.getMessage());
		}
    }


    //**********************************************
    // appendNode Helpers
    //**********************************************

    // addFirstLeafToRoot - appends the first node to the root.
    //
    private void addFirstLeafToRoot(WcmCondition node) throws WcmException
    {
        try
        {
            DefaultMutableTreeNode newCondition = new DefaultMutableTreeNode(node);
            m_root.add(newCondition);
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.addFirstLeafFailed",
	                               "Failure occurred when adding the first node: {0}",
                                   e.getMessage());
        }
    }



    // appendToSubtree - append the node to the subtree, return the subtree
    //
    private DefaultMutableTreeNode appendToSubtree(DefaultMutableTreeNode subTree, WcmCondition node, boolean isAnd) throws WcmException
    {
        try
        {
            // new top logical node
            WcmCondition logicalNode = new WcmCondition();
            if (isAnd)
            {
                logicalNode.setProperty(AND);
            }
            else
            {
                logicalNode.setProperty(OR);
            }

            DefaultMutableTreeNode logicalTreeNode = new DefaultMutableTreeNode(logicalNode);

            // add the old subtree to the new logical node
            logicalTreeNode.add(subTree);

            // append the node to the right side of the new logical node
            DefaultMutableTreeNode newCondition = new DefaultMutableTreeNode(node);
            logicalTreeNode.add(newCondition);

            // return the newly constructed subtree (to be added onto root)
            return logicalTreeNode;
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.subtreeAppendFailed",
	                               "Could not append node to subtree: {0}",
                                   e.getMessage());
        }
    }


	 // appendToSubtree - append the new subtree to the subtree, return the subtree
    //
    private DefaultMutableTreeNode appendToSubtree(DefaultMutableTreeNode subTree, DefaultMutableTreeNode node, boolean isAnd) throws WcmException
    {
        try
        {
            // new top logical node
            WcmCondition logicalNode = new WcmCondition();
            if (isAnd)
            {
                logicalNode.setProperty(AND);
            }
            else
            {
                logicalNode.setProperty(OR);
            }

            DefaultMutableTreeNode logicalTreeNode = new DefaultMutableTreeNode(logicalNode);

            // make this new node's left child the subtree
            logicalTreeNode.add(subTree);

            // append the node to the right side of the new logical node
            logicalTreeNode.add(node);

            // return the newly constructed subtree (to be added onto root)
            return logicalTreeNode;
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.subtreeAppendFailed2",
	                               "Could not append node to subtree: {0}",
                                   e.getMessage());
        }
    }



    //**********************************************
    // insertNode Helper Methods
    //**********************************************

     // prependSecondLeafToRoot - add second leaf to root, prepending to existing node.
    //
    private void prependSecondLeafToRoot(WcmCondition node, boolean isAnd) throws WcmException
    {
        try
        {
            // new top logical node
            WcmCondition logicalNode = new WcmCondition();
            if (isAnd)
            {
                logicalNode.setProperty(AND);
            }
            else
            {
                logicalNode.setProperty(OR);
            }
            DefaultMutableTreeNode logicalTreeNode = new DefaultMutableTreeNode(logicalNode);

            // add the new node as the left side of the logical node
            DefaultMutableTreeNode newCondition = new DefaultMutableTreeNode(node);
            logicalTreeNode.add(newCondition);

            // move the old top node to the right side of the new logical node
            DefaultMutableTreeNode firstCondition = (DefaultMutableTreeNode)m_root.getFirstChild();
            m_root.removeAllChildren();
            logicalTreeNode.add(firstCondition);

            // and finally, add it to the root
            m_root.add(logicalTreeNode);
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.prependSecondNodeFailed",
	                               "Could not prepend a second node to subtree: {0}",
                                   e.getMessage());
        }
    }



    // prependToSubtree - Prepend node to the existing subtree, return the new subtree
    //
    private DefaultMutableTreeNode prependToSubtree(DefaultMutableTreeNode subTree, WcmCondition node, boolean isAnd) throws WcmException
    {
        try
        {
            // new top logical node
            WcmCondition logicalNode = new WcmCondition();
            if (isAnd)
            {
                logicalNode.setProperty(AND);
            }
            else
            {
                logicalNode.setProperty(OR);
            }

            DefaultMutableTreeNode logicalTreeNode = new DefaultMutableTreeNode(logicalNode);

            // append the new node as the left side of the new node
            DefaultMutableTreeNode newCondition = new DefaultMutableTreeNode(node);
            logicalTreeNode.add(newCondition);

            // add the old subtree to the right side of the new logical node
            logicalTreeNode.add(subTree);

            // return the newly constructed subtree (to be added onto root)
            return logicalTreeNode;
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.subtreePrependFailed",
	                               "Could not prepend node to subtree: {0}",
                                   e.getMessage());
        }
    }



    // insertAtBeginning - Inserts into the beginning of the tree.
    //
    private void insertAtBeginning(WcmCondition node, boolean isAnd) throws WcmException
    {
        try
        {
            // Reached only with two or more leaves, so the root's child is a group. With the same
            // operator, x goes first in it; otherwise the tree becomes the right side: OR(a, b)
            // plus x with AND gives AND(x, OR(a, b)).
            DefaultMutableTreeNode subTree = (DefaultMutableTreeNode)m_root.getChildAt(0);
			WcmCondition subTreeObj = (WcmCondition)subTree.getUserObject();

            if ((subTreeObj.getProperty().equalsIgnoreCase(AND) && isAnd) ||
				(subTreeObj.getProperty().equalsIgnoreCase(OR) && !isAnd))
            {
                // build another condition
				DefaultMutableTreeNode newCondition = new DefaultMutableTreeNode(node);
				subTree.insert(newCondition, 0);
            }
            else
            {
                // prepend a new subtree to the old one
                DefaultMutableTreeNode newSubTree = prependToSubtree(subTree, node, isAnd);
                m_root.removeAllChildren();
                m_root.add(newSubTree);
            }
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.insertAtBeginningFailed",
	                               "Could not insert node to the beginning of the subtree: {0}",
                                   e.getMessage());
        }
    }


     // insertToTheMiddle - Insert node somewhere in the middle of the q tree
    //
    private void insertToTheMiddle(WcmCondition node, int rowIndex, boolean isAnd) throws WcmException
    {
        DefaultMutableTreeNode leafAfter = null;
        DefaultMutableTreeNode subTree = null;
        int treeIndex = 0;

        try
        {
			// get the first leaf in the tree
			leafAfter = m_root.getFirstLeaf();

			// walk to the leaf currently at the index to be inserted
			for (int i=1; i <= rowIndex; i++)
			{
				leafAfter = leafAfter.getNextLeaf();
			}

            // isAnd is not used on this path; the new node joins the group that holds the leaf now
            // at rowIndex and takes that group's operator. In OR(a, AND(b, c)), inserting x at 1
            // gives OR(a, AND(x, b, c)).
            subTree = (DefaultMutableTreeNode)leafAfter.getParent();

			// insert the node before that leaf
			treeIndex = subTree.getIndex(leafAfter);
			if (treeIndex >= 0)
			{
				DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
				subTree.insert(treeNode, treeIndex);
			}
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmQTree.insertToMiddleFailed",
	                               "Could not insert a new node into the middle of the tree: {0}",
                                   e.getMessage());
        }
    }



    //**********************************************
    // Test Methods
    //**********************************************


     // runGroupingTest - Runs a simple test where 10 test nodes are added, then several ranges are grouped.
    //
    public void runGroupingTest()
    {
        try
        {
			// put ten values into the tree
			populateTreeWithTestData();

            // group pairs of nodes
			groupNodes(0, 1, false);
			groupNodes(2, 3, false);
			groupNodes(4, 5, true);
			groupNodes(6, 7, true);
			groupNodes(8, 9, true);

            // print, then group nodes 4 to 9 into an AND and print again
			printTree();
			groupNodes(4, 9, true);
			printTree();
        }
        catch(Exception e)
        {
            System.out.println("Caught an error in runGroupingTest(): " +e.getMessage());
        }
    }



    // runTest - Runs a series of tests of inserting, deleting and grouping nodes in the q tree.
    //
    public void runTest()
    {
		WcmCondition node = null;

        try
        {
            // TEST 1 ********************************************
			// put ten values into the tree
			populateTreeWithTestData();

            // group the first six into a single OR

	        groupNodes(0, 5, false);

            // group two nodes at a time, pair by pair
			groupNodes(0, 1, true);
			groupNodes(2, 3, true);
			groupNodes(4, 5, true);

	        // group the last four into a single OR
			groupNodes(6, 9, false);

            // group two nodes at a time, pair by pair
			groupNodes(6, 7, true);
			groupNodes(8, 9, true);

			// print out the tree
			System.out.println("=============================================");
			System.out.println("Printing the tree with various node groupings");
			printTree();

			// insert and delete a value at each position
		    System.out.println("=============================================");
			System.out.println("Inserting the node '111' at various places");
			node = createTestNode(111);
			// i runs to 10, one past the last of ten rows, so the append path is covered too; each
			// insert is undone by deleteNode at the same row.
			for (int i=0; i <11; i++)
			{
				insertNode(node, i, true);

				System.out.println("---> Inserting at " +(new Integer(i)));
				printTree();

				System.out.println("---> Deleting at " +(new Integer(i)));
				deleteNode(i);
				printTree();
			}

			// group a few groups into bunches again
		    System.out.println("=============================================");
			System.out.println("Testing grouping again");
			groupNodes(0, 1, false);
			groupNodes(2, 3, false);
			groupNodes(4, 5, false);

			// print the result
			printTree();
        }
        catch(Exception e)
        {
            System.out.println("Caught an error in runTest(): " +e.getMessage());
        }
    }


     // printTree - simply prints out the tree in a nice order.
    //
    public  void printTree()
    {
        DefaultMutableTreeNode treeNode = null;

		System.out.println("Root node");

        // Prints only the header when the tree is empty.
        if (m_root.getChildCount() == 1)
        {
			treeNode = (DefaultMutableTreeNode)m_root.getChildAt(0);
			printNode(treeNode, 0);
		}
    }


    //**********************************************
    // Test Methods
    //**********************************************


	 // printNode - used to recurse through all child nodes. Prints the specified node.
    //
    private void printNode(DefaultMutableTreeNode parentNode, int level)
    {
        int numOfChildren = parentNode.getChildCount();

        if (numOfChildren == 0)
        {
			// One dash per level of depth before the arrow; groups and leaves print their user
			// objects the same way.
			for (int k=1; k<=level; k++)
			{
				System.out.print("-");
			}

			System.out.println("-> " +parentNode.getUserObject());
        }
        else
        {
			for (int k=1; k<=level; k++)
			{
				System.out.print("-");
			}

			System.out.println("-> " +parentNode.getUserObject());

            for (int i =0; i < numOfChildren; i++)
            {
                printNode((DefaultMutableTreeNode)parentNode.getChildAt(i), level+1);
            }
        }
    }


     // populateTreeWithTestData - Add 10 test nodes in order, for testing
    //
    public void populateTreeWithTestData()
    {
        int i = 0;
        int place = 5;

		try
		{
			// add 10 start nodes
			for (i = 1; i < 11; i ++)
			{
	      	   	WcmCondition node = createTestNode(i);
    	       	// The first append adds a lone leaf, the second makes AND(1, 2) and the rest join
    	       	// that group, giving AND(1, ..., 10).
    	       	appendNode(node, true);
			}
		}
        catch(Exception e)
        {
			System.out.println("Caught error in populateTreeWithTestData(): " +e.getMessage());
		}
    }


     // populateTreeWithContentTestData - Add 4 content test nodes, for testing
    //
    public void populateTreeWithContentTestData()
    {
        int i = 0;

		try
		{
			// add 4 start nodes
			for (i = 0; i < 4; i ++)
			{
	      	   	WcmCondition node = new WcmCondition();
				node.initializePropertyID();
				node.setView("Hidden");
				node.setProperty("Test Number" +(new Integer(i).toString()));
				node.setOperator("false");
    	       	appendNode(node, true);
			}
		}
        catch(Exception e)
        {
			System.out.println("Caught error in populateTreeWithContentTestData(): " +e.getMessage());
		}
    }


    // createTestNode - creates a hidden "equals" condition with the given number as its value
    //
    private WcmCondition createTestNode(int num) throws WcmException
    {
		WcmCondition newCondition = new WcmCondition();
		newCondition.initializePropertyID();

		newCondition.setView("Hidden");
		newCondition.setProperty("Test Number");
		newCondition.setOperator(WcmResourceString.s_equalStr);
	    newCondition.setValue(new Integer(num).toString());
		return newCondition;
    }



    //**********************************************
    // XML Extraction Test Methods
    //**********************************************


    private void runXMLTest() throws Exception
    {
		new FileInputStream("C:\\files\\Peregrine\\CodeDesign\\revised_XML\\StoredSearchTmpl.xml");

		System.out.println("Printing contents tree...");
		System.out.println("Printing where tree...");
    }



    //**********************************************
    // Main method (don't make it run as the main when not testing)
    //**********************************************

    public static void main(String[] args) throws Exception
    {
		WcmQTree myTree;

		myTree = new WcmQTree();

        // xml extract tests
		myTree.runXMLTest();
	}

}
