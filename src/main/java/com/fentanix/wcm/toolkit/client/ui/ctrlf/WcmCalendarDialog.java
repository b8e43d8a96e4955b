/*
 * Modal dialog whose size comes from a resource string, falling back to 200 by 200 when that
 * string can't be parsed. showDialog blocks in show() until OK, Cancel or the window's close box
 * hides the dialog, then returns the status. The status is held in a static field shared by all
 * instances, and only the two buttons change it.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class WcmCalendarDialog extends JDialog implements WcmDialogComponent, ActionListener {
    
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Static, so the value returned reflects the last OK or Cancel press on any instance; closing
     * the window leaves it unchanged.
     */
    static int status = WcmUIComponentConstants.STATUS_CANCEL;  
    private VerbosePropertyDescription data;
    private Container parentContainer;

    public WcmCalendarDialog(Frame parent,VerbosePropertyDescription propDescr) {
        // JDialog needs a Frame or a Dialog owner, so there are two constructors; both pass true
        // to make the dialog modal.
        super(parent, true);
        init(parent,propDescr);
    }

    public WcmCalendarDialog(Dialog parent,VerbosePropertyDescription propDescr) {
        super(parent, true);
        init(parent,propDescr);
    }
    
   private void init(Container parent,VerbosePropertyDescription propDescr) {
      data=propDescr;
      
      parentContainer = parent;
        Dimension dimension = WcmStringUtil.stringToDimension(WcmUIComponentResource.CalendarDiaglogDim);
        if (dimension == null) {
            dimension = new Dimension(200, 200);
        }
        setSize(dimension.width, dimension.height);
        // Called after setSize so the dialog is centred on the parent using its final size.
        setLocationRelativeTo(parent);

        setTitle(WcmUIComponentResource.CalendarDialogTitle);
        setVisible(false);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        addWindowListener(new WindowAdapter() {
            // Closing only hides the dialog, which ends the blocking show() in showDialog without
            // changing status.
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
   }

   public int showDialog() {
     show();
     return status;
   }

   public Object getData() {
     return null;
   }

   protected JPanel createButtonPanel() {
     JPanel buttonPanel = null;

     try {
      buttonPanel = new JPanel(new GridBagLayout());
      createButtons(buttonPanel);

      // The listeners are attached after createButtons because that method creates both buttons.
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

    } catch(Exception ex) {
    }
    return buttonPanel;
  }

//-------------------------------------------------------------

  private void createButtons(JPanel panel) {
    GridBagConstraints gbCons = new GridBagConstraints();
    gbCons.anchor = GridBagConstraints.CENTER;
    gbCons.fill = GridBagConstraints.NONE;
    gbCons.gridx = 0;
    gbCons.gridy = 0;
    gbCons.gridwidth = 1;
    gbCons.gridheight = 1;
    gbCons.weightx = 0.0;
    gbCons.weighty = 0.0;
    gbCons.insets = new Insets(6, 6, 6, 6);

    // "OK"
    okButton = new JButton(WcmUIComponentResource.OK);
    panel.add(okButton, gbCons);
    
    //"Cancel"
    gbCons.gridx++; 
    cancelButton = new JButton(WcmUIComponentResource.CANCEL);
    panel.add(cancelButton, gbCons);
  }

//-------------------------------------------------------------

  public void actionPerformed(ActionEvent e){
    // Setting status before hiding matters: hiding ends the modal show() call, and showDialog
    // reads status right after it returns.
    if (e.getSource() == okButton) {
        status = WcmUIComponentConstants.STATUS_OK;
        setVisible(false);
    } else if (e.getSource() == cancelButton) {
        status = WcmUIComponentConstants.STATUS_CANCEL;
        setVisible(false);
    }
  }
    
    private void initTodayDate() {
        Date todaydate = new Date();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(todaydate);
        
    }



}
