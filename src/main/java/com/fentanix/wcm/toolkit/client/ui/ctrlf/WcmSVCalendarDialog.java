/*
 * Modal dialog that edits one date or date-time property value through a WcmCalendarPanel plus OK,
 * Cancel and Clear All buttons. Every constructor hands off to init, which sizes the window,
 * builds and lays out the controls and then seeds the panel from the owning WcmSVCtrl's current
 * value. A caller runs showDialog, which blocks until OK, Cancel or the window close hides the
 * dialog, and reads getData when the result is OK. getData wraps the choice in a WcmDate for
 * search property descriptions and returns a plain Date otherwise, matching the types
 * WcmSVCtrl.setValue formats.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.client.util.WcmDate;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import java.awt.ComponentOrientation;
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

/**
 * Dialog for getting Single value Date/Time property values.
 */
class WcmSVCalendarDialog extends JDialog implements WcmDialogComponent,
		ActionListener {
	private WcmCalendarPanel calPanel;
	private JPanel okCancelClearAllPanel;
	private JButton okButton, cancelButton, clearAllButton;
	/**
	 * Static, so every instance of this dialog shares it. showDialog resets it to Cancel before
	 * showing, so closing the window returns Cancel.
	 */
	private static int status = WcmUIComponentConstants.STATUS_CANCEL;
	private VerbosePropertyDescription data = null;
	private Container parentContainer = null;
	/**
	 * Owning control; initData reads its current value to preset the calendar.
	 */
	private WcmSVCtrl svCtrl;

	/**
	 * Constructor.
	 */
	public WcmSVCalendarDialog(Frame parent, VerbosePropertyDescription propDescr, 
	                           WcmSVCtrl	textCtrl, ComponentOrientation componentOrientation) {
		super(parent, true);
		init(parent, propDescr, textCtrl);
	}

	/**
	 * Constructor.
	 */
	public WcmSVCalendarDialog(Dialog parent, VerbosePropertyDescription propDescr, 
	                           WcmSVCtrl	textCtrl) {
		super(parent, true);
		init(parent, propDescr, textCtrl);
	}
	public WcmSVCalendarDialog(Container parent, VerbosePropertyDescription propDescr, 
	                           WcmSVCtrl	textCtrl) {
	    // The cast picks the JDialog(Frame, boolean) overload, since a bare null would match both
	    // the Frame and the Dialog constructor; parent is still kept for placement, the calendar
	    // panel and orientation.
	    super((Frame)null, true);
	    init(parent, propDescr, textCtrl);
	}


    private void init(Container parent, VerbosePropertyDescription propDescr, 
                            WcmSVCtrl	textCtrl) {
        data = propDescr;
        parentContainer = parent;
        svCtrl = textCtrl;

		// The size comes from a resource string; if it cannot be turned into a Dimension, 300 wide
		// by 400 high is used.
		Dimension dim = WcmStringUtil.stringToDimension(WcmUIComponentResource.SVCalDiaglogDim);
		if (dim == null)
			dim = new Dimension(300, 400);
		setSize(dim);

		setLocationRelativeTo(parent);

 		setTitle(WcmUIComponentResource.DateTimeTitle);
		
		// Order matters: layoutControls adds calPanel and the button panel, so both must exist
		// first, and initData writes into calPanel after it is built.
		createControls();
		layoutControls();
		initData();	

		// Hiding the dialog, rather than setting a status, is what ends the modal show() call in
		// showDialog.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
    }

	/**
	 * Show the dialog box.
	 */
	public int showDialog() {
		// show() on this modal dialog blocks until a button or the close handler calls
		// setVisible(false), so status is read only after the user has chosen.
		status = WcmUIComponentConstants.STATUS_CANCEL;
		show();
		return status;
	}

	/**
	 * Get the data set.
	 */
	public Object getData() {
		// Search property descriptions get a WcmDate whose date-only flag follows whether a time
		// was set in the panel, and a null panel date yields null. Any other case, including a
		// null description, returns the Date from getDateTime as is.
		if (data != null) {
			PropertyDescription propDesc = data.getPropertyDescription();
			if (propDesc != null && propDesc instanceof SearchPropertyDescription) {
				WcmDate wcmDate = null;
				if ( calPanel.isTimeSet())
				{
					Date date = calPanel.getDateTime();
					if (date != null)
					{
						wcmDate = new WcmDate(date);
						wcmDate.setUseDateOnly(false);
					}	
				}
				else
				{
					Date date = calPanel.getDate();
					if (date != null)
					{
						wcmDate = new WcmDate(calPanel.getDate());
						wcmDate.setUseDateOnly(true);
					}	
				}
				return (Object) wcmDate;
			}
		}
		return (Object) calPanel.getDateTime();

	}

	/**
	 * Seeds the calendar from svCtrl.getValue(): a Date sets date and time, and a WcmDate sets
	 * date only or date and time according to its flag. Anything else, such as null, leaves the
	 * panel as built unless the property has a search description, in which case it is preset to
	 * the current date.
	 */
	private void initData() {
		Object objValue = svCtrl.getValue();

		if (objValue instanceof Date)
		{
		    Date dateValue = (Date)objValue;
			if (dateValue != null)
				calPanel.setDateTime(dateValue);
		}
		else if (objValue instanceof WcmDate)
		{
			WcmDate dateValue = (WcmDate) objValue;
			if (dateValue != null)
			{
			    Date date = dateValue.getDate();
				if (dateValue.getUseDateOnly())
				    calPanel.setDate(date);					
				else
					calPanel.setDateTime(date);
			}
		}
		else
		{
			if (data != null) {
				PropertyDescription propDesc = data.getPropertyDescription();
			   if (propDesc != null && propDesc instanceof SearchPropertyDescription)
			   {
			       GregorianCalendar gc = new GregorianCalendar();
			       gc.setTime (new Date());
				   calPanel.setDate(gc.getTime());
			   }	
			}
		} 

	}

	private void createControls() {
		calPanel = new WcmCalendarPanel(parentContainer);
		okCancelClearAllPanel = createButtonPanel();
	}

	/**
	 * The calendar sits in row 0, filling both ways and taking 90% of spare height; the reused
	 * constraints move to row 1 for the buttons, which stretch only horizontally and take the
	 * other 10%.
	 */
	private void layoutControls() {
		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());
		GridBagConstraints gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.PAGE_START;
		gbCons.fill = GridBagConstraints.BOTH;
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 1.0;
		gbCons.weighty = 0.9;
		cp.add(calPanel, gbCons);

		gbCons.gridy++;
		gbCons.anchor = GridBagConstraints.PAGE_END;
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		gbCons.weighty = 0.1;
		cp.add(okCancelClearAllPanel, gbCons);
		// parentContainer must be non-null here, as its orientation is copied onto the whole
		// dialog.
		applyComponentOrientation(parentContainer.getComponentOrientation());

	}



	/**
	 * Handles only OK and Cancel, both of which hide the dialog and so end showDialog; Clear All
	 * has its own listener and keeps the dialog open.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			status = WcmUIComponentConstants.STATUS_OK;
			setVisible(false);
		} else if (e.getSource() == cancelButton) {
			status = WcmUIComponentConstants.STATUS_CANCEL;
			setVisible(false);
		} 
	 
	}


	/**
	 * Clears the calendar panel without closing the dialog or changing status.
	 */
	class ClearAllActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
				calPanel.clear();
		}
	}

	/**
	 * createButtons must run before the listeners are attached, since it creates the three buttons
	 * they are added to.
	 */
	protected JPanel createButtonPanel()
   {
     JPanel buttonPanel = null;
     
	  try
	  {
	     buttonPanel = new JPanel(new GridBagLayout());
		  
		  createButtons(buttonPanel);
		  
		  okButton.addActionListener(this);
		  cancelButton.addActionListener(this);
		  clearAllButton.addActionListener(new ClearAllActionListener());
	  }
     catch(Exception ex)
	  {
	  }
     return buttonPanel;
   }


	/**
	 * Places the three buttons in one row at columns 0, 1 and 2, each centred at its natural size
	 * with 6-pixel insets from initGridBagConstraints; mnemonics are taken from resource strings.
	 */
	private void createButtons(JPanel p) {
		GridBagConstraints gbCons = new GridBagConstraints();

		initGridBagConstraints(gbCons);

		okButton = new JButton(WcmUIComponentResource.OK);
		okButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.okMonic));
		p.add(okButton, gbCons);

		gbCons.gridx++;
		cancelButton = new JButton(WcmUIComponentResource.CANCEL);
		cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.cancelMonic));
		p.add(cancelButton, gbCons);

		gbCons.gridx++;
		clearAllButton = new JButton(WcmUIComponentResource.CLEARALL);
		clearAllButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.clearAllMonic));
		p.add(clearAllButton, gbCons);
	}

	private void initGridBagConstraints(GridBagConstraints gbCons) {
		gbCons.anchor = GridBagConstraints.CENTER; 
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 0.0;
		gbCons.weighty = 0.0;
		gbCons.insets = new Insets(6, 6, 6, 6);
	}

}
