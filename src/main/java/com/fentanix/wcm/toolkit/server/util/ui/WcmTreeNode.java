package com.fentanix.wcm.toolkit.server.util.ui;

import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.List;

/**
 * The WcmTreeNode encapsulates data needed to describe an expandable tree.  The tree consists
 * of nodes which have children that can represent either further nested nodes or leaf nodes.
 */
public class WcmTreeNode
{
	protected String id;
	protected WcmAnchor anchor;
	protected List children = new ArrayList();
	protected boolean collapsed;
	protected Object userData;


	/**
	 * Protected default constructor for derivatives.
	 */
	protected WcmTreeNode()
	{}
	/**
	 * Constructor that accepts a WcmAnchor.
	 * @param anchor WcmAnchor to associate with the node.
	 */
	public WcmTreeNode(WcmAnchor anchor)
	{
		this.anchor = anchor;
	}

	/**
	 * Indicate if the node is presently collapsed.
	 */
	public boolean isCollapsed()
	{
		return this.collapsed;
	}

	/**
	 * Sets the collapsed state of the node.
	 * @return the previous collapsed state
	 */
	public boolean setCollapsed(boolean newValue)
	{
		boolean oldValue = this.collapsed;
		this.collapsed = newValue;
		return oldValue;
	}


	/**
	 * This method returns the id for a node and generates one if one has not been set.
	 *
	 * @return String item id.
	 */
	public String getID()
	{
		if (id == null)
		{
			id = getRandomID();
		}
		return id;
	}


	/**
	 * This method sets the id of the tree node.
	 *
	 * @param nodeId String node id.
	 */
	public void setID(String nodeId)
	{
		this.id = nodeId;
	}


	/**
	 * Constructor that accepts a WcmAnchor and an id String.
	 * @param anchor WcmAnchor to associate with the node.
	 * @param nodeId - node id
	 */
	public WcmTreeNode(WcmAnchor anchor, String nodeId)
	{
		this.id = nodeId;
		this.anchor = anchor;
	}

	public List getChildren()
	{
		return children;
	}

	/**
	 * Returns an ID derived from the node's hash code that can be used to track
	 * nodes within the tree.
	 */
	protected String getRandomID()
	{
		String id = new StringBuffer()
			.append("node_")
			.append(this.hashCode())
			.toString();
		return id;
	}
	
	public void addChild(WcmTreeNode child)
	{
		children.add(child);
	}
	
	/**
	 * Add a child to the tree node.
	 *
	 * @param localizedLabel localized label
	 * @param url action for the node
	 * @param id String node id.  If null then one will be generated.
	 */
	public void addChild(WcmString localizedLabel, String url, String id)
	{
		WcmAnchor anchor = new WcmAnchor(url, localizedLabel);
		WcmTreeNode child = new WcmTreeNode(anchor, id);
		addChild(child);
	}
	
	/**
	 * Add a child to the tree node with a non-localized label.
	 *
	 * @param label non-localized label
	 * @param url action for the node
	 * @param id String node id.  If null then one will be generated.
	 */
	public void addChild(String label, String url, String id)
	{
		WcmAnchor anchor = new WcmAnchor(url, label);
		WcmTreeNode child = new WcmTreeNode(anchor, id);
		addChild(child);
	}
	
	/**
	 * This method removes the specified child from the current item.  It uses
	 * the specified index to find the node.
	 *
	 * @param index index of the node to remove.
	 */
	public void removeChild(int index)
	{
		children.remove(index);
	}
	
	/**
	 * This method removes the specified child from the current item.  It uses
	 * the specified id to find the node.
	 *
	 * @param id String node id to remove.
	 * @return index of the node that was removed, or -1 if not found
	 */
	public int removeChild(String id)
	{
		int index = -1;
		int size = children.size();
		for (int i=0; i<size && index==-1; i++)
		{
			WcmTreeNode node = (WcmTreeNode)children.get(i);
			if (id.equals(node.getID()))
				index = i;
		}
		if (index != -1)
			removeChild(index);
		return index;
	}
	
	/**
	 * This method removes all children.
	 */
	public void clearChildren()
	{
		children.clear();
	}

	public WcmAnchor getAnchor() { return anchor; };
	public Object getUserData() { return userData; };
	public void setUserData(Object userData) { this.userData = userData; };

}
