/*
 * Builds the scrollable class tree shown inside the selection dialog. The constructor takes the
 * document's first classdesc element as the root, then initTree walks its nested classdesc
 * elements recursively, fetches each class from the object store by the GUID in its id element,
 * and adds one node per class, optionally dropping hidden classes with their subtrees. The owning
 * dialog is registered as the tree's selection and mouse listener and reads the chosen item back
 * through getTree and getValue.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.toolkit.client.util.WcmClassDescsDom;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import filenet.vw.toolkit.utils.VWMouseAdapter;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WcmDlgClassTreePanel extends JPanel
{
   private DefaultMutableTreeNode m_rootNode;
   private DefaultTreeModel m_treeModel;
   private JTree m_tree;
   private DefaultTreeCellRenderer m_renderer;
   private ObjectStore m_objectStore;
   private Document m_oDoc;
   private Element	m_oRootCD;
   /**
    * The owning dialog, which receives the tree's selection events and is wrapped as its mouse
    * listener.
    */
   private WcmDlgClassTreeDialog m_parent;
   private boolean m_filterHiddenClasses;

   /*
    * Constructor
    */
   public WcmDlgClassTreePanel( 
		   WcmDlgClassTreeDialog parent, 
		   ObjectStore os, 
		   Document oDoc, 
		   boolean filterHiddenClasses ) throws Exception
   {
      m_parent = parent;
      m_objectStore = os;
      m_oDoc = oDoc;
      m_filterHiddenClasses = filterHiddenClasses;

      // create root node using the top first class in the document
      WcmDlgClassDescItem cdItem = getTopFirstClass(oDoc);
      // getTopFirstClass also sets m_oRootCD, which initTree needs, so it must run before
      // initTree; its result may be null if the document has no classdesc child.
      m_rootNode = new DefaultMutableTreeNode(cdItem);

      // add root node to the tree
      m_treeModel = new DefaultTreeModel(m_rootNode);
      m_tree = new JTree(m_treeModel);
      m_tree.setShowsRootHandles(true);
      m_tree.setEditable(false);
      m_tree.addTreeSelectionListener(m_parent);

      VWMouseAdapter mouseListener = new VWMouseAdapter(m_parent);
      m_tree.addMouseListener(mouseListener);

      TreeUI ui = m_tree.getUI();
      // Custom expand and collapse icons are applied only when the look and feel's tree UI derives
      // from BasicTreeUI.
      if( ui instanceof BasicTreeUI )
      {
         ((BasicTreeUI)ui).setCollapsedIcon( WcmImageLoader.createImageIcon("action/Collapse16.gif") );
         ((BasicTreeUI)ui).setExpandedIcon( WcmImageLoader.createImageIcon("action/Expand16.gif") );
      }

      // set various other properties
      m_renderer = new WcmDlgClassTreeCellRenderer();
      // The same icon is used for open, closed and leaf nodes, so every class looks alike whatever
      // its children.
      m_renderer.setOpenIcon(WcmImageLoader.createImageIcon(
         "action/Choices16.gif"));
      m_renderer.setClosedIcon(WcmImageLoader.createImageIcon(
         "action/Choices16.gif"));
      m_renderer.setLeafIcon(WcmImageLoader.createImageIcon(
         "action/Choices16.gif"));
      m_tree.setCellRenderer(m_renderer);

      // Single selection means getLastSelectedPathComponent in getValue always refers to the one
      // chosen node.
      m_tree.getSelectionModel()
         .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

      m_tree.putClientProperty("JTree.lineStyle", "Angled");

      // initialize the tree
      initTree();

      m_tree.addTreeSelectionListener(new TreeSelectionListener()
      {
         public void valueChanged(TreeSelectionEvent e)
         {
         }
      });

      // place the tree in a scroll panel
      setLayout(new BorderLayout());
      JScrollPane scrollPane = new JScrollPane(m_tree);
      add(scrollPane, BorderLayout.CENTER);
   }

   /*
    * get the user object of the selected tree node
    */
   public Object getValue()
   {
      Object objValue = null;
      try
      {
      	DefaultMutableTreeNode node = 
            (DefaultMutableTreeNode) m_tree.getLastSelectedPathComponent();

        if (node != null)
         {
            // Every inserted node holds a WcmDlgClassDescItem, which the dialog casts to; the
            // root's item is null when the document had no top class.
            objValue = node.getUserObject();
         }
      }
      catch (Exception ex)
      {
      }

      return objValue;
   }

   /*
    * get the tree
    */
   public JTree getTree()
   {
      return m_tree;
   }

   private DefaultMutableTreeNode addObject( Object child )
   {
      DefaultMutableTreeNode parentNode = null;
      TreePath parentPath = m_tree.getSelectionPath();

      boolean isVisible = false;

      if (parentPath == null)
      {
         parentNode = m_rootNode;
         isVisible = true;
      }
      else
      {
         parentNode = (DefaultMutableTreeNode)
	                                            parentPath.getLastPathComponent();
      }

      return addObject(parentNode, 
    		  child, 
    		  isVisible);
   }

   private DefaultMutableTreeNode addObject( DefaultMutableTreeNode parent, 
   		Object child )
   {
      return addObject(parent, 
    		  child, 
    		  true);
   }

   private DefaultMutableTreeNode addObject( DefaultMutableTreeNode parent, 
   		Object child, 
   		boolean isVisible )
   {
      // insertNodeInto goes through the model, which notifies the JTree, and inserting at
      // getChildCount appends after existing children so document order is kept.
      DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

      if (parent == null)
      {
         parent = m_rootNode;
      }

      m_treeModel.insertNodeInto(childNode, 
    		  parent, 
    		  parent.getChildCount());

      if (isVisible)
      {
         // Making the new node's path visible expands its ancestors and scrolls the tree to it.
         m_tree.scrollPathToVisible(new TreePath(childNode.getPath()));
      }

      return childNode;
   }

   /*
    * get the child classes of the given class element
    */
   private Vector getSiblingClasses(Element oParent) throws Exception
   {
      Vector cList = new Vector();
      // Collects the first "classdesc" child found by WcmClassDescsDom and then each following
      // sibling that is an Element, skipping text and comment nodes between them.
      Element oChild = WcmClassDescsDom.getChildElement(oParent, "classdesc");

      for (; oChild != null; )
      {
         cList.add(oChild);

         // skip non-element nodes to the next child
         Node oSibling = oChild.getNextSibling();
         for (; oSibling != null; oSibling = oSibling.getNextSibling())
         {
            // Stops at the first following Element; running off the end leaves null and ends the
            // outer loop.
            if( !(oSibling instanceof Element) )
				continue;
            break;
         }
         oChild = (Element)oSibling;
      }
      return cList;
   }

   /*
    * initialize the tree
    */
   private void initTree()
   throws Exception
   {
      Vector cList = null;
      if (m_oDoc != null)
      {
         // add the child classes of top first class
         cList = getSiblingClasses(m_oRootCD);

         if(cList != null && cList.size() > 0)
         {
            // true makes the root's direct children visible as they are added.
            populateChoiceItems(m_rootNode, cList, true );
         } 
      }
   }

   /*
    * populate the choice item
    */
   private void populateChoiceItems(DefaultMutableTreeNode ParentNode, 
   		Vector cList, boolean listSize) throws Exception
   {
      // For a top element holding classes A and B, where A holds A1, the result is root to A to A1
      // and root to B, with one object store lookup per class.
      if(cList != null && cList.size() > 0)
      {
         DefaultMutableTreeNode node;
         Iterator it = cList.iterator();
         Element oChild = null;

         while(it.hasNext()) 
         {
            oChild = (Element)it.next();

            Element oId = WcmClassDescsDom.getChildElement(oChild, "id");
            String sGuid = WcmClassDescsDom.getValue( oId );
            // The GUID is the text of the class element's id child and is looked up as a class
            // description in the store.
            ClassDescription cd = (ClassDescription)
            		m_objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, sGuid);
            
            WcmDlgClassDescItem cdItem = new WcmDlgClassDescItem(cd);
            // Skipping here happens before the recursion, so subclasses of a hidden class are
            // never added either.
            if( m_filterHiddenClasses && cdItem.getIsHidden() )
				continue;

            node = addObject(ParentNode, 
            		cdItem, 
            		listSize);

            // add the child classes of this class
            cList = getSiblingClasses(oChild);

            if(cList != null && cList.size() > 0)
            {
               populateChoiceItems(node, 
            		   cList, 
            		   false); 
            }
         }
      }
   }

   /*
    * get the top first class from the schema dom
    */
   private WcmDlgClassDescItem getTopFirstClass( Document oDoc ) 
   throws Exception
   {
      WcmDlgClassDescItem cdItem = null;
      String sName = null;

      try
      {
         Element oRoot = oDoc.getDocumentElement();
         // Stored as a field because initTree later starts its walk from this element.
         m_oRootCD = WcmClassDescsDom.getChildElement(oRoot, "classdesc");
         if( m_oRootCD != null )
         {
            Element oId = WcmClassDescsDom.getChildElement(m_oRootCD, "id");
            String sGuid = WcmClassDescsDom.getValue( oId );
            ClassDescription cd = (ClassDescription) m_objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, sGuid);
            cdItem = new WcmDlgClassDescItem(cd);
         }
      }
      catch (Exception ex) 
      {
         // The failure is logged and rethrown so the panel constructor, and through it the
         // dialog's init, fails.
         System.out.println(" Failed to get top first class. Exception - " + ex.getMessage());
         throw ex;
      }

      return cdItem;
   }
}
