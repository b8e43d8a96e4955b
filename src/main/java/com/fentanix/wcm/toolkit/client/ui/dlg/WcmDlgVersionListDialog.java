/*
 * Shows a modal dialog listing the version history of one document and lets the user open the
 * properties of a chosen version. Each constructor wraps the document in a WcmDlgItemImpl, rejects
 * it with a WcmException if the read right is missing, and only then builds the layout: a top bar
 * with the name label and Properties button, the WcmDlgVersionContentsPanel table, and a Close
 * button. The contents panel calls back enablePropertiesButton and setNameText when a row is
 * picked, and showProperties reads that panel's selected item. showDialog blocks until Close hides
 * the dialog and then returns m_retStatus.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.toolkit.client.ui.WcmItemProperty;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class implements the WCM Object Version List UI dialog.
 *
 **/
public class WcmDlgVersionListDialog extends JDialog implements ActionListener {
   /**
    * Starts with the label of the whole document; setNameText replaces it with the label of the
    * row picked in the table.
    */
   protected JLabel                 m_itemName = new JLabel();
   protected JLabel                 m_className = new JLabel();
   /**
    * This instance is replaced by the one made in getButtonPanel, which is the one wired to this
    * listener.
    */
   protected JButton                m_closeButton = new JButton(WcmResourceString.s_close);
   /**
    * Created in getToolBarPanel and kept disabled until the contents panel reports a selection or
    * double-click.
    */
   protected JButton                m_propertiesButton;
   protected WcmDlgVersionContentsPanel    m_contentsPane;
   /**
    * Stays 0 until an action arrives; each action resets it to -1, and only Close sets it to 1.
    */
   protected int                    m_retStatus;
   protected WcmDlgItemImpl         m_dlgItem;
   protected Document               m_dlgDoc;
   /**
    * This field and m_docClassName are filled only by setupClassInfo.
    */
   protected ClassDescription       m_docClassObj;
   protected String                 m_docClassName;

   public WcmDlgVersionListDialog(Frame parent, Document doc) throws WcmException {
      super(parent, true);
      m_dlgDoc = doc;
      m_dlgItem = new WcmDlgItemImpl(doc, 4);
      // Runs before initLayout, so no window content is built when the check throws; the exception
      // leaves the constructor unchanged.
      checkPermissions();
      initLayout(parent);
   }
   
   public WcmDlgVersionListDialog(Dialog parent, Document doc) throws WcmException{
      super(parent, true);
      m_dlgDoc = doc;
      m_dlgItem = new WcmDlgItemImpl(doc, 4);
      checkPermissions();
      initLayout(parent);
   }
   
   // checks that the document's access mask grants the required access right
   private void checkPermissions() throws WcmException {
      int asMask = m_dlgDoc.getAccessMask();
      // A mask without the RIGHT_READ bit makes the AND zero, so the access check fails.
      if ( (asMask & Permission.RIGHT_READ) == 0){
         
            throw new WcmException("client.WcmDlgVersionListDialog.InsufficientAccessRight", "Insufficient Access Right.");
      }
   }
   
   /**
    * Initializes the dialog.
    *
    * @param parent   Container of this dialog
    * @exception WcmException
    *
    **/
   private void initLayout(Container parent) throws WcmException {
      try {
         
         this.setTitle(WcmResourceString.s_versionList);

         // Falls back to 600 by 400 when the resource string yields no dimension.
         Dimension dim = WcmStringUtil.stringToDimension(WcmResourceString.s_propertiesDialogDim);
         if (dim == null) {
            dim = new Dimension(600, 400);
         }
         this.setSize(dim.width, dim.height);
         // Stays hidden until showDialog makes it visible.
         this.setVisible(false);
         this.getContentPane().setLayout(new GridBagLayout());
         // Built before the contents panel, so m_propertiesButton exists when the panel's
         // selection listener calls enablePropertiesButton.
         this.getContentPane().add(getToolBarPanel(), 
                 new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 20), 0, 0));

         // The panel's model loads the version rows as soon as it is constructed.
         m_contentsPane = new WcmDlgVersionContentsPanel(this, m_dlgItem);
         this.getContentPane().add(m_contentsPane, 
                 new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
         this.getContentPane().add(getButtonPanel(), 
                 new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));

      } catch (Exception ex) {
         // Any failure, including a WcmException from the contents panel, is logged and rethrown
         // as a new WcmException carrying only the message.
         System.out.println("WcmDlgVersionListDialog Exception " + ex.getMessage());
         if (m_dlgItem == null) {
            System.out.println(" No selected dialog item.");  
         }
         throw new WcmException("client.WcmDlgVersionListDialog.FailedInitDialog", "Failed to initialize dialog. Exception {0}.", ex.getMessage());
      }
   }
   
   private JPanel getToolBarPanel() {
      JPanel               topPanel = new JPanel();
      JPanel               toolButtonPanel;

      topPanel.setLayout(new BorderLayout());
      
      toolButtonPanel = new JPanel();
      toolButtonPanel.setLayout(new BorderLayout(10,10));
      m_propertiesButton = WcmImageLoader.createIconButton("action/Properties16.gif", WcmResourceString.s_properties);
      // Enabled later only through enablePropertiesButton.
      m_propertiesButton.setEnabled(false);
      
      m_propertiesButton.setAlignmentX(0.0f);
      m_propertiesButton.setAlignmentY(0.5f);
      m_propertiesButton.addActionListener(this);
      toolButtonPanel.add(m_propertiesButton,BorderLayout.CENTER);

      JPanel topLeftPanel = new JPanel();
      topLeftPanel.setLayout(new GridBagLayout());
      topLeftPanel.add(new JLabel(WcmResourceString.s_nameColon), 
           new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

      String   itemLabel = "";
      if (m_dlgItem == null) {
         m_itemName.setText("No Item Provided");
      } else {
         // The toolbar shows the document's own label until a row is selected.
         itemLabel = m_dlgItem.getLabel();
         m_itemName.setText(itemLabel);
      }
      m_itemName.setForeground(Color.black);
      topLeftPanel.add(m_itemName, 
              new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));

      topPanel.add(topLeftPanel, BorderLayout.CENTER);
      topPanel.add(toolButtonPanel, BorderLayout.EAST);
      return topPanel;
   }
   
   private JPanel getButtonPanel() {
      JPanel buttonPanel = new JPanel();
      m_closeButton = new JButton(WcmResourceString.s_close);
      m_closeButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.cancelMonic));
      m_closeButton.addActionListener(this);
      // Pressing Enter in the dialog activates Close.
      this.getRootPane().setDefaultButton(m_closeButton);
      buttonPanel.add(m_closeButton);

      return buttonPanel;
   }
   
   /**
    * ActionListener interface implementation methods             
    *
    * @param evt    ActionEvent object encapsulating the event
    *
    **/
   public void actionPerformed(ActionEvent evt)   {
      Object  obj = evt.getSource();

      // Set to -1 first, so a Properties click leaves -1 as the status if the dialog is then
      // closed some other way.
      m_retStatus = -1;
      
      if (obj == m_propertiesButton) {
         showProperties();
      } else if (obj == m_closeButton)    {
         
         try {
            m_retStatus = 1;
            // Hiding the modal dialog lets the blocked show() call in showDialog return.
            this.setVisible(false);
         } catch (Exception ex) {
         } // End of catch()
         
      } 
   } // End of actionPerformed
   
   /** 
    * Get return status of this dialog
    * 
    *  @return integer indicating the return status of the dialog
    */
   public int getStatus()  {
      return m_retStatus;
   } // End of getStatus()
   
   /**
    * Helper method to set up desired class info for the given item object. <p>
    *
    *
    **/
   protected void setupClassInfo() throws WcmException {
      // Sits outside the try, so a failure here propagates; a failure in the display-name lookup
      // is only logged and leaves the old class name in place.
      m_docClassObj = m_dlgItem.getClassDescription();
      try {
         if (m_docClassObj == null) {
            m_docClassName = "No Class found!";  
         } else {
            m_docClassName = WcmItemProperty.getClassDescDisplayName(m_docClassObj);
         }
      } catch (Exception e) {
         System.out.println("setupClassInfo got Exception " + e.getMessage());
      }
   }
   
   public int showDialog(Container parent) throws WcmException {
      // show() on this modal dialog blocks until it is hidden. For example, Close returns 1, while
      // a Properties click followed by the window's own close returns -1.
      this.show();
      SwingUtilities.updateComponentTreeUI(this);
      return m_retStatus;
   }
   
   
   public void showProperties() {
      // Relies on the Properties button being enabled only after the contents panel has recorded a
      // selected item.
      WcmDlgItemImpl    item = m_contentsPane.getSelectedItem();
      ReadableMetadataObject wcmObject = item.getWcmObject();
      int docMask = 0;
      
      // Only Document and Folder expose an access mask here; any other object type is logged and
      // the action is dropped.
      if (wcmObject instanceof Document)
         docMask = ((Document)wcmObject).getAccessMask();
      else if (wcmObject instanceof Folder)
         docMask = ((Folder)wcmObject).getAccessMask();
      else {
         System.out.println("Internal Error.  Show Properties allowed on Document/Folder only!");
         return;
      }
      // Same RIGHT_READ test as checkPermissions, applied to the selected version rather than the
      // dialog's document; a denial shows a message naming the item's user.
      if ( (docMask & Permission.RIGHT_READ) == 0)  {
         WcmErrorUtil.showErrorMessage(this,
              WcmResourceString.s_actionDeniedOnAccessRight.toString(item.getUserName()) 
              + WcmResourceString.s_viewProperties + " " + WcmResourceString.s_privilegeRequired, 
              getTitle());
         return;
      }
      // The wait cursor covers only the construction of the properties dialog and is restored
      // before its modal display, and also on the error path.
      setWaitCursor();
      int        returnVal = -1;
      WcmDlgPropertiesDialog    props = null;

      try  {
         // May throw WcmException, which is reported in an error box rather than propagated.
         props = new WcmDlgPropertiesDialog(this,item);
         restoreCursor();
         returnVal = props.showDialog(this);
         if (returnVal == 0) {
            if (props.isModified()) {
            }
         }
      } catch (WcmException e) {
         restoreCursor();
         System.out.println( "WcmDlgVersionListDialog got exception " + e.getMessage());   
         WcmErrorUtil.showErrorMessage(this, e.getMessage(), getTitle());
      }
   }
   
   public void restoreCursor() {
      this.setCursor(Cursor.getDefaultCursor());
   }
   
   public void setWaitCursor() {
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   }
   
   /**
    * Called by the contents panel on selection or double-click; once enabled, the button is never
    * disabled again here.
    */
   public void enablePropertiesButton() {
      this.m_propertiesButton.setEnabled(true);
   }
   
   /**
    * Called by the contents panel with the label of the newly selected version.
    */
   public void setNameText(String nameText) {
      this.m_itemName.setText(nameText);
   }
}
