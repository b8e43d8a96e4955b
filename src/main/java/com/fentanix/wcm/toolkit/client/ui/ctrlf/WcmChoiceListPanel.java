/*
 * Shows a property's choice list as a read-only, single-selection tree under a root labelled with
 * the choice title. Each choice becomes a node holding its name, and contained choices are added
 * recursively beneath their parent. getValue gives the name of the selected leaf. When the panel
 * gains focus it selects the first row and hands focus to the tree.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;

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

/**
 * Panel used for displaying choices in a tree.
 */
public class WcmChoiceListPanel extends JPanel
{

    DefaultMutableTreeNode rootNode;

    DefaultTreeModel treeModel;

    JTree tree;

    DefaultTreeCellRenderer renderer;
    
    VerbosePropertyDescription propDesc;

    public WcmChoiceListPanel(VerbosePropertyDescription propDesc)
    {
        this.propDesc = propDesc;
        String choiceName = WcmCtrlFactoryUtil.getChoiceTitle(propDesc,false);
        rootNode = new DefaultMutableTreeNode(choiceName);
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setShowsRootHandles(true);
        tree.setEditable(false);

        TreeUI ui = tree.getUI();
        // The custom expand and collapse icons are applied only when the tree's UI is a
        // BasicTreeUI.
        if (ui instanceof BasicTreeUI)
        {
            ((BasicTreeUI) ui).setCollapsedIcon(WcmImageLoader
                    .createImageIcon("action/Collapse16.gif"));
            ((BasicTreeUI) ui).setExpandedIcon(WcmImageLoader
                    .createImageIcon("action/Expand16.gif"));
        }

        renderer = new DefaultTreeCellRenderer();

        // make the open and closed icons blank
        renderer.setOpenIcon(null);
        // Null open and closed icons leave parent nodes without folder icons, so only leaves get
        // the choices icon.
        renderer.setClosedIcon(null);
        renderer.setLeafIcon(WcmImageLoader.createImageIcon("action/Choices16.gif"));

        tree.setCellRenderer(renderer);
        // Single selection ensures that getLastSelectedPathComponent refers to the one node the
        // user chose.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        initTree();
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
            }
        });

        // Put the tree in a JScroller. The scroll pane will be
        // the only component in the panel.
        setLayout(new BorderLayout());
       
        JScrollPane scrollPane = new JScrollPane(tree);
        
        add(scrollPane, BorderLayout.CENTER);
                
        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                // Row 0 is the root. If the property has no choices, the root is itself a leaf, so
                // getValue would then return the title text.
                tree.setSelectionRow(0);
                tree.requestFocus();
            }
        });
    }

    /**
     * The user object is the choice name string stored by populateChoiceItems; a null selection, a
     * non-leaf or any exception gives null.
     */
    public Object getValue()
    {
        Object objValue = null;
        try
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
                    .getLastSelectedPathComponent();
            // only leaf nodes are selectable choices
            if(node != null && node.isLeaf())
                objValue = node.getUserObject();
        }
        catch(Exception ex)
        {
            // ignore for now
        }
        return objValue;
    }

    /**
     * With no selection, the new node goes under the root and is scrolled into view; otherwise it
     * is appended under the selected node without scrolling.
     */
    private DefaultMutableTreeNode addObject(Object child)
    {
        DefaultMutableTreeNode parentNode = null;
        TreePath parentPath = tree.getSelectionPath();
        boolean isVisible = false;
        if (parentPath == null)
        {
            parentNode = rootNode;
            isVisible = true;
        }
        else
        {
            parentNode = (DefaultMutableTreeNode) parentPath
                    .getLastPathComponent();
        }

        return addObject(parentNode, child, isVisible);
    }

    private DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child)
    {
        return addObject(parent, child, true);
    }

    /**
     * A null parent falls back to the root. insertNodeInto appends at the end, keeping children in
     * list order, and notifies the tree so it repaints.
     */
    private DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child,
            boolean isVisible)
    {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
        if (parent == null)
        {
            parent = rootNode;
        }
        treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
        // Make sure the user can see the lovely new node.
        if (isVisible)
        {
            tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        }
        return childNode;
    }
    
    private void initTree()
    {
        if (propDesc != null)
        {
            ChoiceList cList = propDesc.getPropertyDescription().getChoices(9);
            // Only a non-empty list triggers population; otherwise the tree holds just the root.
            if (cList != null && cList.size() > 0)
                populateChoiceItems(rootNode, cList,true);
        }
    }

    /**
     * Top-level choices are scrolled into view, which expands the root. Nested choices are added
     * with isVisible false, so their parents start collapsed. For example, choice A containing A1
     * and A2 gives root, then A, then A1 and A2.
     */
    private void populateChoiceItems(DefaultMutableTreeNode ParentNode, ChoiceList cList,boolean isVisible)
    {
        if (cList != null && cList.size() > 0)
        {
            Iterator it = cList.iterator();
            while (it.hasNext())
            {
                Choice choice = (Choice) it.next();
                DefaultMutableTreeNode node = addObject(ParentNode, choice.getName(),isVisible);
                if (choice.hasContainedChoices())
                {
                    // Reassigning cList does not disturb the loop, because the iterator was taken
                    // from the outer list before the loop began.
                    cList = choice.getContainedChoices();
                    populateChoiceItems(node, cList,false);
                }
            }
        }
    }
}
