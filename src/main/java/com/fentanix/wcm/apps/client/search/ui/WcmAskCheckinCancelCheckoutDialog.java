/*
 * A modal dialog that asks the user whether to check in or cancel a checkout. Its wording depends
 * on the isModified flag. OK stores the selected option in retStatus, Cancel stores CANCEL_DLG,
 * and both hide the dialog. The caller reads getRetStatus once the dialog has been hidden.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;

import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WcmAskCheckinCancelCheckoutDialog
  extends VWModalDialog
  implements ActionListener
{
  private JRadioButton cancelCheckoutOpt, checkinOpt;
  private javax.swing.ButtonGroup optGrp;
  private JButton okBtn;
  private JButton cancelBtn;
  private JLabel label1, label2;
  /**
   * Starts as CANCEL_DLG, so any way of closing the dialog other than the OK button leaves 0 here.
   */
  private int retStatus = CANCEL_DLG;
  private boolean m_isModified = false;

  // return values:
  public static int CANCEL_DLG           = 0;
  public static int CHECKIN           = 1;
  public static int CANCEL_CHECKOUT = 2;
  /**
   * Builds a dialog with no owner frame, an empty title and the not-modified wording.
   */
  public WcmAskCheckinCancelCheckoutDialog()
  {
    this(null, "", false);
  }

  public WcmAskCheckinCancelCheckoutDialog(Frame frame, String title, boolean isModified) 
  {
    super(frame);
    setTitle(title);
    // This must be assigned before init runs, because init picks label1's text from it.
    m_isModified = isModified;
    // If init throws, the error is only printed. The dialog may then be partly built, and the
    // 350x150 size is never applied.
    try 
    {
      init();
      setSize(new Dimension(350, 150));
    }
    catch(Exception e) 
    {
      e.printStackTrace();
    }
  }
  private void init() 
  {
    int gridy = 0;
    Container contentPanel = this.getContentPane();

    okBtn = new JButton(com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString.ok_wouthkey);
    okBtn.setMnemonic(com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString.okMonic.charAt( 0 ));
    cancelBtn = new JButton(com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString.cancel_wouthkey);
    cancelBtn.setMnemonic(com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString.cancelMonic.charAt( 0 ));
    okBtn.addActionListener(this);
    cancelBtn.addActionListener(this);

    // The ButtonGroup makes the two radio buttons mutually exclusive.
    optGrp = new ButtonGroup();
    cancelCheckoutOpt = new JRadioButton(WcmResource.s_CancelCheckout);
    checkinOpt = new JRadioButton(WcmResource.s_Checkin);
    optGrp.add(cancelCheckoutOpt);
    optGrp.add(checkinOpt);
    ImageIcon questionIcon = filenet.vw.apps.designer.images.VWImageLoader.createImageIcon("question.gif");
    JLabel questionLabel = new JLabel(questionIcon);
    if( m_isModified )
      label1 = new JLabel(WcmResource.s_askCheckInOutModified);
    else
      label1 = new JLabel(WcmResource.s_askCheckInOutNotModified);
    label2 = new JLabel(WcmResource.s_DoYouWantTo);

    // Layout: column 0 holds the icon across rows 0 and 1. Column 1 stacks label1, label2, the
    // check-in option and the cancel-checkout option in rows 0 to 3. Row 4 holds the button panel,
    // spanning both columns.
    contentPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = gridy;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridwidth = 1;
    // A height of two rows keeps the icon beside both message lines.
    gbc.gridheight = 2;
    gbc.insets = new Insets(5,5,2,10);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    contentPanel.add(questionLabel, gbc);

    gbc.gridx = 1;
    gbc.gridy = gridy;
    // A weightx of 1 gives column 1 all extra width, so the icon column stays at its natural size.
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,0,2,0);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    contentPanel.add(label1, gbc);

    gridy++;
    gbc.gridx = 1;
    gbc.gridy = gridy;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0,0,2,0);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    contentPanel.add(label2, gbc);

    gridy++;
    gbc.gridx = 1;
    gbc.gridy = gridy;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0,0,2,0);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    contentPanel.add(checkinOpt, gbc);

    gridy++;
    gbc.gridx = 1;
    gbc.gridy = gridy;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0,0,2,0);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    contentPanel.add(cancelCheckoutOpt, gbc);

    gridy++;
    JPanel buttonPanel = new JPanel();
    // The 40-pixel horizontal gap spaces OK and Cancel apart in the centred row.
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 40, 5));
    buttonPanel.add(okBtn);
    buttonPanel.add(cancelBtn);

    gbc.gridx = 0;
    gbc.gridy = gridy;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0,0,0,0);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    contentPanel.add(buttonPanel, gbc);
    // Preselecting check-in means one option is always selected, so OK always yields CHECKIN or
    // CANCEL_CHECKOUT.
    checkinOpt.setSelected(true);
  }

  public void actionPerformed(ActionEvent e)
  {
    if( e.getSource() == okBtn )
    {
      // The two checks are independent, but the button group ensures only one of them matches.
      if( checkinOpt.isSelected() )
        retStatus = CHECKIN;
      if( cancelCheckoutOpt.isSelected() )
        retStatus = CANCEL_CHECKOUT;
      // The dialog is hidden rather than disposed, so retStatus is still readable afterwards.
      setVisible(false);
    }
    else if( e.getSource() == cancelBtn )
    {
      retStatus = CANCEL_DLG;
      setVisible(false);
    }
  }
  /**
   * Returns the last recorded choice, which stays CANCEL_DLG until OK is pressed.
   */
  public int getRetStatus()
  {
    return retStatus;
  }

}
