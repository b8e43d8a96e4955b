package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/****************************************************************
* Class WcmAddRemoveDialog provides add/remove dialog for
* multivalue property.
*/

class WcmAddRemoveDialog extends JDialog implements WcmDialogComponent, ActionListener {

	private WcmAddRemovePanel addRemovePanel;
	private JPanel okCancelPanel;
	private JButton okButton;
	private JButton cancelButton;
	// 0 = OK, 1 = cancel
	static int status = WcmUIComponentConstants.STATUS_CANCEL;
	private VerbosePropertyDescription data;
	private Container parentContainer;
	private WcmMVCtrl mvCtrl;

	/******************************************************************
	* Constructor method used to construct the add/remove dialog.
	* @param parent Frame - parent frame object
	* @param propDescr VerbosePropertyDescription - multival description
	* @return none
	* @exception None.
	*******************************************************************/

	public WcmAddRemoveDialog(
		Frame parent,
		VerbosePropertyDescription propDescr,
		WcmMVCtrl mvCtrl) {
		// Modal, so show() in showDialog blocks until the dialog is hidden.
		super(parent, true);
		init(parent, propDescr, mvCtrl);
	}

	/******************************************************************
	* Constructor method used to construct the add/remove dialog.
	* @param parent Dialog - parent Dialog object
	* @param propDescr VerbosePropertyDescription - multival description
	* @return none
	* @exception None.
	*******************************************************************/
	public WcmAddRemoveDialog(
		Dialog parent,
		VerbosePropertyDescription propDescr,
		WcmMVCtrl mvCtrl) {
		super(parent, true);
		init(parent, propDescr, mvCtrl);
	}

	/******************************************************************
	* Private method to initialize dialog properties.
	* @param parent Container - parent container object
	* @param propDescr VerbosePropertyDescription - multival description
	* @return none
	* @exception None.
	*******************************************************************/     
	private void init(
		Container parent,
		VerbosePropertyDescription propDescr,
		WcmMVCtrl mvCtrl) {
		// data must not be null; getHasMarkingSet is called on it below.
		this.data = propDescr;
		this.parentContainer = parent;
		this.mvCtrl = mvCtrl;
		// Restore the extents of the dialog.
		Dimension dim =
			WcmStringUtil.stringToDimension(
				WcmUIComponentResource.MVAddRemoveDialogDim);
		// Used when the resource string does not convert to a Dimension.
		if (dim == null)
			dim = new Dimension(400, 250);
		setSize(dim);
		// After setSize, so centering on the parent uses the final size.
		setLocationRelativeTo(parent);
		// A marking set changes the title here and the item source in initLists, which runs after
		// createControls and layoutControls have built the panel and buttons.
		if (data.getHasMarkingSet())
			setTitle(WcmUIComponentResource.ChoiceMarkingTitle);
		else
			setTitle(WcmCtrlFactoryUtil.getChoiceTitle(data, true));

		// Create GUI controls on the dialog
		createControls();

		// Layout the controls on the dialog.
		layoutControls();

		// Initialize lists with data.
		initLists();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Hiding ends the modal show(); status is not changed here.
				setVisible(false);
			}
		});

	}

	/******************************************************************
	* Public method to show the dialog.
	*
	* @param none.
	* @return int - dialog status
	*
	* @exception None.
	*******************************************************************/
	public int showDialog() {
		// Returns only once OK, Cancel or the window close has hidden the dialog.
		status = WcmUIComponentConstants.STATUS_CANCEL;
		show();
		return status;
	}

	/******************************************************************
	* Public method to get the selected items
	*
	* @param none.
	* @return Object - returns the data
	*
	* @exception None.
	*******************************************************************/
	  public Object getData(){
		  // Returns the panel's selection whether OK or Cancel was pressed.
		  return addRemovePanel.getSelectedItems();
	  }
	
	/******************************************************************
	* Private method to create different controls on the dialog
	*
	* @param none.
	*
	* @return none
	* @exception None.
	*******************************************************************/
	private void createControls() {
		addRemovePanel = new WcmAddRemovePanel(parentContainer);
		okCancelPanel = createButtonPanel();
	}

	/******************************************************************
	* Private method to layout controls on dialog.
	*
	* @param none.
	*
	* @return none
	* @exception None.
	*******************************************************************/
	private void layoutControls() {
		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());

		// Panel creation Constraints
		GridBagConstraints gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.PAGE_START;
		gbCons.fill = GridBagConstraints.BOTH;
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 1.0;
		gbCons.weighty = 1.0;
		gbCons.insets = new Insets(6, 6, 6, 6);
		cp.add(addRemovePanel, gbCons);
		// Second row; fill NONE keeps the buttons at their natural size, centered.
		gbCons.gridy++;
		gbCons.anchor = GridBagConstraints.CENTER;
		gbCons.fill = GridBagConstraints.NONE;
		cp.add(okCancelPanel, gbCons);
		// Called after all components are added so the orientation reaches every child;
		// parentContainer must not be null.
		applyComponentOrientation(
			parentContainer.getComponentOrientation());
	}

	/******************************************************************
	* Used to implement the action listeners for the dialog.
	*
	* @param e ActionEvent
	*
	* @return none.
	*
	* @exception None.
	*******************************************************************/
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// status is static, so this value is shared by every instance of the dialog.
			status = WcmUIComponentConstants.STATUS_OK;
			setVisible(false);
		}
		else if (e.getSource() == cancelButton) {
			status = WcmUIComponentConstants.STATUS_CANCEL;
			setVisible(false);
		}
	}

	/******************************************************************
	* Method to create a panel for ok & cancel buttons.
	*
	* @param none.
	*
	* @return JPanel 
	*
	* @exception None.
	*******************************************************************/
	protected JPanel createButtonPanel() {
		JPanel p;
		p = null;
		try {
			p = new JPanel(new GridBagLayout());
			createButtons(p);

			// Both buttons report here; actionPerformed tells them apart by source.
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
		}
		catch (Exception ex) {
		}
		return p;
	}

	/******************************************************************
	* Private method to create ok & cancel buttons.
	* @param p JPanel -  panel object
	*
	* @return none.
	*
	* @exception None.
	*******************************************************************/
	private void createButtons(JPanel p) {
		GridBagConstraints gbCons = new GridBagConstraints();
		initGridBagConstraints(gbCons);

		// Create Ok & cancel
		okButton = new JButton(WcmUIComponentResource.OK);
		okButton.setMnemonic(
			WcmStringUtil.stringToMnemonic(
				WcmUIComponentResource.okMonic));
		p.add(okButton, gbCons);
		// Cancel takes the next column after OK.
		gbCons.gridx++;
		cancelButton = new JButton(WcmUIComponentResource.CANCEL);
		cancelButton.setMnemonic(
			WcmStringUtil.stringToMnemonic(
				WcmUIComponentResource.cancelMonic));
		p.add(cancelButton, gbCons);
	}

	/******************************************************************
	* Private method to initialize the constraints for the buttons.
	*
	* @param gbCons GridBagConstraints - constraints to initialize
	*
	* @return none
	* @exception None.
	*******************************************************************/
	private void initGridBagConstraints(GridBagConstraints gbCons) {
		// LINE_END follows the orientation applied later in layoutControls.
		gbCons.anchor = GridBagConstraints.LINE_END;
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 0.0;
		gbCons.weighty = 0.0;
		gbCons.insets = new Insets(6, 6, 6, 6);
	}

	/******************************************************************
	* Private method to initialize lists.
	*
	* @param none.
	*
	* @return void.
	*******************************************************************/
	private void initLists() {
		// Both branches take the selection from mvCtrl; only the available items differ.
		if (data.getHasMarkingSet())
			addRemovePanel.initializeLists(
				WcmCtrlFactoryUtil.getMarkingItems(data, true),
				WcmCtrlFactoryUtil.getSelectedItems(mvCtrl));
		else
			addRemovePanel.initializeLists(
				WcmCtrlFactoryUtil.getChoiceItems(data),
				WcmCtrlFactoryUtil.getSelectedItems(mvCtrl));
	}
}
