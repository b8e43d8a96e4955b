/*
 * Modal dialog for adding or editing one grantee's access rights, built around a WcmDetailSecPanel
 * for the given SecurityMap and summary model. Both constructors call init, which sizes the
 * dialog, sets the title, builds the controls and only then wires the listeners, because the
 * buttons do not exist before that. OK sets the shared status to 0, after a confirmation if the
 * panel reports new denies. Cancel and the window close button leave it at 1.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import com.fentanix.wcm.api.BaseObject;

//==========================================================
//
// WcmDetailSecDialog
// Class to provide access right detail information.
public class WcmDetailSecDialog extends JDialog implements ActionListener{

   JButton okButton, cancelButton;
   /**
    * Static, so it is shared by every dialog instance and reset to 1 by each init; 0 means OK was
    * accepted.
    */
   static int status = 1;
   JFrame frame;
   boolean isReadOnly;
   SecurityMap secMap;
   WcmSummarySecModel secModel;
   WcmDetailSecPanel secPanel;

   public int getStatus() { return status;}

   /**
    * Parent must be non-null, since init takes the component orientation from it.
    */
   public WcmDetailSecDialog(Frame parent,
                                    boolean isReadOnly,
                                    boolean isNew,
                                    SecurityMap secMap,
                                    WcmSummarySecModel secModel) throws Exception{
   	
      super(parent, true); // modal dialog
      init(parent, isReadOnly, isNew, secMap, secModel);
   }                             

   public WcmDetailSecDialog(Dialog parent,
                                    boolean isReadOnly,
                                    boolean isNew,
                                    SecurityMap secMap,
                                    WcmSummarySecModel secModel) throws Exception{
   	
      super(parent, true); // modal dialog
      init(parent, isReadOnly, isNew, secMap, secModel);
   }	
   	
   /**
    * The order matters: createAndLayoutControls creates the buttons that setListeners attaches to.
    */
   public void init(Window parent,
                                    boolean isReadOnly,
                                    boolean isNew,
                                    SecurityMap secMap,
                                    WcmSummarySecModel secModel) throws Exception{
   	
      this.isReadOnly = isReadOnly;
      this.secMap = secMap;
      this.secModel = secModel;

      // Falls back to 500 by 320 when the resource string cannot be parsed into a Dimension.
      Dimension dim = WcmStringUtil.stringToDimension(WcmSecurityResource.detailSecDialogDim);
      if(dim == null)
         dim = new Dimension(500,320);	
      setSize(dim);

      //Locate the window
      setLocationRelativeTo(parent);

      if(isNew)
         setTitle(WcmSecurityResource.addUserDiagTitle);
      else
         setTitle(WcmSecurityResource.updateUserDiagTitle);

      createAndLayoutControls(isNew);
      setListeners();

      // Closing the window hides the dialog, as Cancel does; status starts at 1 for each dialog.
      status = 1;
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) { WcmDetailSecDialog.this.setVisible(false); }
      });

      applyComponentOrientation(parent.getComponentOrientation());
     
   }

   /**
    * The title prefix depends on whether the entry is new and on its grantee type, and any type
    * other than user takes the group wording.
    */
   private void createAndLayoutControls(boolean isNew) throws Exception{

      String titleStr = null;
      if(isNew)
         titleStr = (secMap.granteeInfo.type == BaseObject.TYPE_USER)
                                    ? WcmSecurityResource.addUserTitle
                                    : WcmSecurityResource.addGroupTitle;
      else
         titleStr = (secMap.granteeInfo.type == BaseObject.TYPE_USER)
                                    ? WcmSecurityResource.updateUserTitle
                                    : WcmSecurityResource.updateGroupTitle;

      // Reads granteeUI.name, which the SecurityMap constructor sets only for user and group
      // grantees.
      titleStr += secMap.granteeUI.name;
      
      // The label shows granteeInfo.name.
      String DistinguishNameStr = WcmSecurityResource.DISTINGUISHED_NAME + secMap.granteeInfo.name;

      JPanel labelPanel = new JPanel(new GridLayout(2,1));
      labelPanel.add(new JLabel(titleStr));
      labelPanel.add(new JLabel(DistinguishNameStr));
      labelPanel.setBorder(BorderFactory.createEmptyBorder(20,1,4,1));
      
      JPanel permsPanel = createMiddlePanel();

      JPanel buttonPanel = createButtonPanel();

      Container cp = getContentPane();
      cp.setLayout(new BorderLayout());
      // "First" and "Last" are the BorderLayout constants for the page start and end, so the
      // labels go on top and the buttons at the bottom.
      cp.add(labelPanel, "First");
      cp.add(buttonPanel, "Last");
      cp.add(permsPanel, "Center");
   }

   private JPanel createMiddlePanel() throws Exception {
      JPanel detailPanel = new JPanel(new GridBagLayout());

      try {
         // The panel is built from the same secMap and secModel, and any exception from it is
         // passed up through init to the constructor's caller.
         secPanel = new WcmDetailSecPanel(secMap, secModel);
      } catch (Exception e ) {
         throw(e);
      }
      
      detailPanel.add(secPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
         GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      
      int objType = secModel.getObjectType();

      // The instruction text is added below the panel only for document, stored search and publish
      // template objects.
      if(objType==BaseObject.TYPE_DOCUMENT
         ||objType==BaseObject.TYPE_STORED_SEARCH
         ||objType==BaseObject.TYPE_PUBLISH_TEMPLATE) {
            
         JComponent instrText = createInstructionsText(WcmSecurityResource.majorInstr);
         instrText.setBackground(getBackground());
         detailPanel.add(instrText, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_END, 
   	    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
   	    
      }   

      return detailPanel; 
   }

   /**
    * OK and Cancel sit side by side in one GridBag row, with mnemonics taken from resource
    * strings.
    */
   private JPanel createButtonPanel() {

      JPanel p = new JPanel();
      p.setLayout(new GridBagLayout());

      okButton = new JButton(WcmResourceString.s_ok);
      okButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmSecurityResource.okMonic));
      p.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,GridBagConstraints.NONE ,
                                             new Insets(6,6,6,6), 0, 0));


      cancelButton = new JButton(WcmResourceString.s_cancel);
      cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmSecurityResource.cancelMonic));
      p.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,GridBagConstraints.NONE ,
                new Insets(6,6,6,6), 0, 0));


      return p;
   }
   /**
    * OK goes to this class's actionPerformed, while Cancel uses its own listener that sets status
    * back to 1.
    */
   private void setListeners() {

      okButton.addActionListener(this);
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           status = 1;
           WcmDetailSecDialog.this.setVisible(false);
         }
      });

   }

   /**
    * Only the OK button is handled here, and status becomes 0 only on this path.
    */
   public void actionPerformed(ActionEvent event) {

      Object obj = event.getSource();
      if (obj == okButton) {
      	//if the confirm dialog is cancelled, do nothing
         if (secPanel.hasNewDenies()){
            // A warning is shown before closing if the panel reports newly added denies.
            int ret = JOptionPane.showConfirmDialog(this,
         	                                      WcmSecurityResource.DENYPERMWARNING,  
                                                "Warning Message", 
                                                 JOptionPane.OK_CANCEL_OPTION);
            // Any answer other than OK keeps the dialog open with status unchanged.
            if(ret==JOptionPane.OK_OPTION){												
               status = 0;
               setVisible(false);
            }               
         }
         else{
            status = 0;
            setVisible(false);
         }
      }   
   }

   /**
    * A size string that is not a number falls back to 12, and a null or empty font name uses plain
    * Arial 12.
    */
   private static JComponent createInstructionsText(String text) {
      String fontName = WcmResourceString.s_secDlgInstFont;
      Integer fontSize = null;
      JTextPane introBody = new JTextPane();

      //set font size
      try {
          fontSize = new Integer(WcmResourceString.s_secDlgInstFontSize);
      } catch (Exception e) {
          fontSize = new Integer(12);
      }
      if ((fontName == null) || (fontName.length() == 0) || (fontSize == null))
          introBody.setFont(new Font("Arial", Font.PLAIN, 12));
      else
          introBody.setFont(new Font(fontName, Font.PLAIN, fontSize.intValue()));
      introBody.setOpaque(true);
      // The pane is disabled so that the instruction text is shown but cannot be edited.
      introBody.disable();

      SimpleAttributeSet plainBlackText = new SimpleAttributeSet();
      StyleConstants.setForeground(plainBlackText, Color.black);
      StyleConstants.setBold(plainBlackText, false);
      Document introDoc = introBody.getDocument();
      try {
          // The text is appended at the end of the document in plain black, and an insert failure
          // is printed while the pane is still returned.
          introDoc.insertString(introDoc.getLength(), text, plainBlackText);
      }
      catch(Exception ex) {
          System.out.println("createInstructionsText exception: " + ex.getMessage());
          ex.printStackTrace();
      }
      return introBody;
   }
}
// end WcmDetailSecDialog
//==========================================================
