/*
 * Shows a modal dialog in which the user picks one class from a tree built from a
 * class-description document and an object store. The constructors store their arguments and call
 * init, which sizes and titles the window, builds a label, a read-only text field, the tree panel
 * and OK/Cancel buttons, and lays them out in one grid-bag column. The tree panel reports
 * selection changes and double-clicks back to this dialog, which copies the chosen item into
 * m_selectedCD and the text field. showDialog blocks until OK, Cancel, a double-click or closing
 * hides the window, then returns the status; getSelected gives the chosen item.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgFactory;
import com.fentanix.wcm.toolkit.client.ui.common.WcmNonEditableTextField;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponentResource;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import filenet.vw.toolkit.utils.IVWMouseActionListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.w3c.dom.Document;

public class WcmDlgClassTreeDialog
      extends JDialog
      implements ActionListener, TreeSelectionListener, IVWMouseActionListener
{
   private JTextField m_textField; // text field
   private JLabel m_selLabel; // Choice name
   private JLabel m_choiceLabel; // available Choice
   private WcmDlgClassTreePanel m_classTreePanel; // tree panel
   private JButton m_okButton; // ok button
   private JButton m_cancelButton; // cancel button
   private JPanel m_okCancelPanel; // OK cancel panel

   // 0 = OK, 1 = cancelled or closed
   private static int status = 1;
   private Document m_oDoc;
   private ObjectStore m_objectStore;
   /**
    * Starts as the class passed to the constructor and is replaced on every non-null tree
    * selection, including selections made before Cancel, so it holds the last pick whatever
    * showDialog returned.
    */
   private WcmDlgClassDescItem m_selectedCD;
   /**
    * Typed as Window so either constructor's Frame or Dialog owner fits; init copies its component
    * orientation and OK or a double-click sets its cursor.
    */
   private Window m_parent;
   /**
    * Passed through to the tree panel, which then leaves out hidden classes together with all
    * their subclasses.
    */
   private boolean m_filterHiddenClasses;

   /*
    * constructor
    */
   public WcmDlgClassTreeDialog(Frame parent, 
		   ObjectStore os, 
		   Document oDoc, 
		   ClassDescription cd, 
		   boolean filterHiddenClasses) throws Exception
   {
      // The second argument makes the dialog modal, so show() in showDialog blocks the calling
      // thread until the dialog is hidden.
      super(parent, 
    		true);
      WcmDlgFactory.checkParam(os);
      m_parent = parent;
      m_objectStore = os;
      m_oDoc = oDoc;
      m_selectedCD = new WcmDlgClassDescItem(cd);
      m_filterHiddenClasses = filterHiddenClasses;
      init(parent);
   }

   /*
    * constructor
    */
   public WcmDlgClassTreeDialog(Dialog parent, 
		   ObjectStore os, 
		   Document oDoc, 
		   ClassDescription cd, 
		   boolean filterHiddenClasses) throws Exception
   {
      super(parent, 
    		true);
      WcmDlgFactory.checkParam(os);
      m_parent = parent;
      m_objectStore = os;
      m_oDoc = oDoc;
      m_selectedCD = new WcmDlgClassDescItem(cd);
      m_filterHiddenClasses = filterHiddenClasses;
      init(parent);
   }

   /*
    * init function
    */
   private void init(Container parent)
   {
      try
      {
         getContentPane().setLayout(new BorderLayout(6, 6));

         Dimension dimension = 
        	 WcmStringUtil.stringToDimension(WcmResourceString.s_classTreeDiaglogDim);
         // When the resource string does not yield a dimension, the fixed 500 by 350 size is used
         // instead.
         if (dimension == null)
         {
            dimension = new Dimension(500, 
            		350);
         }
         setSize(dimension);
         setLocationRelativeTo(parent);
         // The title is the resource message filled in with the object store's name.
         setTitle(WcmResourceString.w_selectAClass.toString(m_objectStore.getName()));

         createControls();
         layoutComponents();
         // The text field exists only after createControls, so the initial class name can be
         // written only after that call.
         m_textField.setText(m_selectedCD.toString());
         addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent event)
            {
               // Closing only hides the window and leaves status at the 1 that showDialog set, so
               // closing counts as cancel.
               setVisible(false);
            }
         });
         applyComponentOrientation(m_parent.getComponentOrientation());
      }
      catch (Exception ex)
      {
         // Failures, including those from building the tree panel and fetching classes, reach the
         // constructor's caller as an unchecked RuntimeException.
         throw new RuntimeException(ex);
      }
   }

   /*
    * show the dialog
    */
   public int showDialog()
   {
      // Reset first because status is static, shared by every instance, and may still hold 0 from
      // an earlier dialog.
      status = 1;
      // Returns only after one of the handlers below hides this modal dialog, so status then holds
      // that handler's value.
      this.show();
      return status;
   }

   /*
    * get the selected class
    */
   public WcmDlgClassDescItem getSelected()
   {
      // Callers should check showDialog's result first, since this value also changes on
      // selections made before Cancel.
      return m_selectedCD;
   }

   /*
    * create the controls
    */
   protected void createControls()
         throws Exception
   {
      m_selLabel = new JLabel(WcmUIComponentResource.SELECTED_CHOICE);
      m_textField = new WcmNonEditableTextField();

      m_choiceLabel = new JLabel(WcmUIComponentResource.AVAILABLE_CHOICE);
      // Passing this dialog lets the panel register it as the tree's selection listener and wrap
      // it as the tree's mouse listener.
      m_classTreePanel = new WcmDlgClassTreePanel(this, 
    		  m_objectStore, 
    		  m_oDoc, 
    		  m_filterHiddenClasses);

      m_okCancelPanel = createButtonPanel();
   }

   /*
    * layout the components
    */
   protected void layoutComponents()
   {
      GridBagConstraints gbCons = null;
      Container cp = getContentPane();

      // Rows in the single column are: selection label (0), text field (1), choice label (2), tree
      // (3), buttons (4).
      cp.setLayout(new GridBagLayout());

      // create text field to display text field choice
      gbCons = new GridBagConstraints();
      gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
      gbCons.fill = GridBagConstraints.HORIZONTAL;
      gbCons.gridx = 0;
      gbCons.gridy = 0;
      gbCons.gridwidth = 1;
      gbCons.gridheight = 1;
      gbCons.weightx = 0.0;
      gbCons.weighty = 0.0;
      gbCons.insets = new Insets(3, 
    		  6, 
    		  1, 
    		  6);
      cp.add(m_selLabel, gbCons);
      gbCons.gridy++;
      // A non-zero weightx lets the text field stretch across the dialog's width while the labels
      // keep their natural width.
      gbCons.weightx = 0.9;
      cp.add(m_textField, gbCons);

      // create tree to display available class choice
      gbCons.gridy++;
      gbCons.gridx = 0;
      gbCons.weightx = 0.0;
      gbCons.insets = new Insets(6, 
    		  6, 
    		  1, 
    		  6);
      cp.add(m_choiceLabel, gbCons);
      gbCons.gridy++;
      gbCons.fill = GridBagConstraints.BOTH;
      gbCons.weightx = 0.9;
      // Only the tree row has weighty, so it takes all extra height when the dialog is resized.
      gbCons.weighty = 1.0;
      cp.add(m_classTreePanel, gbCons);

      // create ok and cancel buttons line
      gbCons.gridy++;
      gbCons.gridx = 0;
      gbCons.anchor = GridBagConstraints.CENTER;
      gbCons.fill = GridBagConstraints.NONE;
      gbCons.weightx = 0.0;
      gbCons.weighty = 0.0;
      // The button panel spans the rest of the row and, with CENTER and no fill, stays centred at
      // its own size.
      gbCons.gridwidth = GridBagConstraints.REMAINDER;
      cp.add(m_okCancelPanel, gbCons);
   }

   /*
    * handle the ok and cancel button actions
    */
   public void actionPerformed(ActionEvent e)
   {
      // ok button clicked
      if (e.getSource() == m_okButton)
      {
         status = 0;
         setVisible(false);
         // Hiding happens before the parent cursor changes, so the parent shows a wait cursor once
         // this dialog is gone.
         m_parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      // cancel button clicked
      else if (e.getSource() == m_cancelButton)
      {
         status = 1;
         setVisible(false);
      }
   }

   /*
    * function to create the ok and cancel button panel
    */
   protected JPanel createButtonPanel()
   {
      JPanel buttonPanel = null;
      
      try
      {
         buttonPanel = new JPanel(new GridBagLayout());

         createButtons(buttonPanel);

         //		add action listener to the buttons
         m_okButton.addActionListener(this);
         // Both buttons report to actionPerformed, which tells them apart by event source.
         m_cancelButton.addActionListener(this);
      }
      catch (Exception ex)
      {
      
      }
      
      return buttonPanel;
   }

   /*
    * function to create the ok and cancel buttons
    */
   private void createButtons(JPanel p)
   {
      GridBagConstraints gbCons = new GridBagConstraints();
      initGridBagConstraints(gbCons);

      m_okButton = new JButton(WcmUIComponentResource.OK);
      // The mnemonic character is derived from a resource string so it follows the localized
      // label.
      m_okButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.okMonic));
      p.add(m_okButton, 
    		  gbCons);
      
      // Only gridx advances, so Cancel sits right of OK on the same row with the same insets.
      gbCons.gridx++;
      m_cancelButton = new JButton(WcmUIComponentResource.CANCEL);
      m_cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.cancelMonic));
      p.add(m_cancelButton, 
    		  gbCons);
   }

   /*
    * GridBag constraints
    */
   private void initGridBagConstraints(GridBagConstraints gbCons)
   {
      gbCons.anchor = GridBagConstraints.CENTER;
      gbCons.fill = GridBagConstraints.NONE;
      gbCons.gridx = 0;
      gbCons.gridy = 0;
      gbCons.gridwidth = 1;
      gbCons.gridheight = 1;
      gbCons.weightx = 0.0;
      gbCons.weighty = 0.0;
      gbCons.insets = new Insets(6, 
    		  6, 
    		  6, 
    		  6);
   }

   /*
    * value changed listener
    */
   public void valueChanged(TreeSelectionEvent event)
   {
      // Only events from the panel's own tree are handled.
      if (event.getSource() == m_classTreePanel.getTree())
      {
         Object objValue = m_classTreePanel.getValue();
         // A null value, as when the selection is cleared, leaves the previous choice in place.
         if (objValue != null)
         {
            m_selectedCD = (WcmDlgClassDescItem) objValue;
            m_textField.setText(objValue.toString());
         }
      }
   }

   // double clicked a tree node
   public void doubleClickedItem(MouseEvent event)
   {
      if (event.getSource() == m_classTreePanel.getTree())
      {
         Object objValue = m_classTreePanel.getValue();
         if (objValue != null)
         {
            m_selectedCD = (WcmDlgClassDescItem) objValue;
            m_textField.setText(objValue.toString());
            // A double-click on a node acts like selecting it and pressing OK.
            status = 0;
            setVisible(false);
            m_parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         }
      }
   }

   /**
    * No popup menu is offered for tree nodes.
    */
   public void createPopup(MouseEvent event)
   {
   }
}
