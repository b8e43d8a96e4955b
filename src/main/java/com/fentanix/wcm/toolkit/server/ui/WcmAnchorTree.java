package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a tree of WcmAnchors and provides a common way to navigate the tree.
 */
public abstract class WcmAnchorTree extends WcmUiModule
{
   protected List rootNodes = new ArrayList();
   protected String selectedID;
   protected boolean honorCollapsed = false;

   /**
    * Inititialize this anchortree for rendering
    * This method may be overridden to provide further initialization
    */
   public void initialize() throws Exception
   {
      super.initialize();
   }

   /**
    * Tells the tree whether to honor the tree node's collapsed flag or not (default is false).
    */
   public boolean setHonorCollapsed(boolean newValue)
   {
      // Returns the previous setting, so a caller can restore it afterwards.
      boolean oldValue = honorCollapsed;
      honorCollapsed = newValue;
      return oldValue;
   }

   /**
    * Adds a tree node as a child of the root.
    */
   public void addRootNode(WcmTreeNode node)
   {
      rootNodes.add(node);
   }

   public void addRootNodes(List newRootNodes)
   {
      rootNodes.addAll(newRootNodes);
   }

   /**
    * Sets the currently selected node by its id.
    */
   public void setSelectedNode(String id)
   {
      selectedID = id;
   }

   /**
    * Sets the currently selected node by the id of the given node.
    */
   public void setSelectedNode(WcmTreeNode node)
   {
      // The node must not be null. Only its id is kept, so the selection does not depend on the
      // node object.
      selectedID = node.getID();
   }

   /**
    * Gets the ID of the currently selected node.
    */
   public String getSelectedNode()
   {
      return selectedID;
   }

   /**
    * Gets the list of all root nodes.
    */
   public List getRootNodes()
   {
      // Returns the live list, not a copy. Changes made through it affect later rendering and
      // searches.
      return rootNodes;
   }

   /**
    * Adds a child node to the anchor tree.
    */
   public WcmTreeNode addChildNode(String parentId, WcmString label, String url, String id)
   {
      WcmAnchor anchor = new WcmAnchor(url, label.toString(locale));
      WcmTreeNode child = new WcmTreeNode(anchor, id);

      // find parent of child
      WcmTreeNode parent = findNode(parentId);
      // If no node has parentId, the child becomes a root node instead of being dropped. A null
      // parentId throws once the tree has any root node.
      if (parent != null)
         parent.addChild(child);
      else
         addRootNode(child);
      return child;
   }

   /**
    * Adds a spacer to the anchor tree.
    */
   public void addSpacer()
   {
      // The spacer has no URL and no id, so findNode never returns it. Its label is the
      // non-breaking space entity.
      WcmAnchor spacerAnchor = new WcmAnchor((String) null, "&nbsp;");
      WcmTreeNode spacerNode = new WcmTreeNode(spacerAnchor);
      rootNodes.add(spacerNode);
   }

   /**
    * Adds a root node with a label and no link to the anchor tree.
    */
   public WcmTreeNode addRootNode(WcmString label)
   {
      WcmAnchor anchor = new WcmAnchor((String) null, label.toString(locale));
      WcmTreeNode node = new WcmTreeNode(anchor);
      rootNodes.add(node);
      return node;
   }

   /**
    * Adds a link to the anchor tree.
    */
   public WcmTreeNode addRootNode(String url, WcmString label)
   {
      WcmAnchor anchor = new WcmAnchor(url, label.toString(locale));
      WcmTreeNode node = new WcmTreeNode(anchor);
      rootNodes.add(node);
      return node;
   }

   /**
    * Adds a root node with an id
    */
   public WcmTreeNode addRootNode(String url, WcmString label, String id)
   {
      WcmAnchor anchor = new WcmAnchor(url, label.toString(locale));
      WcmTreeNode node = new WcmTreeNode(anchor, id);
      rootNodes.add(node);
      return node;
   }

   /**
    * Renders the contents of the anchor tree to the specified Writer
    * @param w the writer to render the anchor tree to
    */
   public void render(Writer w) throws Exception
   {
      renderOpeningHTML(w);

      // This goes through getRootNodes, so a subclass override decides what is rendered. The local
      // variable hides the field.
      List rootNodes = this.getRootNodes();
      // Root nodes are rendered at depth 1, and each child level is one deeper.
      renderBranch(w, rootNodes, 1);

      renderClosingHTML(w);
   }

   /**
    * Renders html output prior to tree output.  Subclasses should override.
    */
   protected abstract void renderOpeningHTML(Writer w) throws Exception;

   /**
    * Renders html output after tree output.  Subclasses should override.
    */
   protected abstract void renderClosingHTML(Writer w) throws Exception;

   /**
    * Renders the specified node
    */
   protected abstract void renderNode(Writer w, WcmTreeNode node, int depth) throws Exception;

   private void renderBranch(Writer w, List anchors, int depth) throws Exception
   {
      int len = anchors.size();
      for (int i = 0; i < len; i++)
      {
         WcmTreeNode node = (WcmTreeNode) anchors.get(i);
         renderNode(w, node, depth);
         // Each node is rendered before its children. A collapsed node's children are skipped only
         // when honorCollapsed is true.
         if (!this.honorCollapsed || !node.isCollapsed())
         {
            List children = node.getChildren();
            this.renderBranch(w, children, depth + 1);
         }
      }
   }

   /**
    * Depth-first search in rendering order. With duplicate ids the first match wins, and nodes
    * whose id is null never match.
    */
   private WcmTreeNode findNode(List anchors, String nodeId)
   {
      WcmTreeNode node;
      WcmTreeNode foundNode;
      List children;
      String currentId;
      int len = anchors.size();
      for (int i = 0; i < len; i++)
      {
         node = (WcmTreeNode) anchors.get(i);
         currentId = node.getID();
         if (nodeId.equals(currentId))
            return node;
         children = node.getChildren();
         foundNode = this.findNode(children, nodeId);
         if (foundNode != null)
            return foundNode;
      }
      return null;
   }

   /**
    * Locates the tree node with the specified id
    */
   public WcmTreeNode findNode(String id)
   {
      return findNode(rootNodes, id);
   }
}
