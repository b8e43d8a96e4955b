package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import com.fentanix.wcm.api.Property;

/**
 * WcmMVCtrl is a multi-value list control. It contains an embedded
 * WcmListPanel and a "..." button that pops up a dialog for editing the values.
 * When updating the data, client code should call setValue to update the
 * embedded list and then call validateValue before committing the values.
 * Client code can skip saving if isModified returns false.
 */
public class WcmMVCtrl extends JPanel implements WcmUIComponent {
	
	private WcmListPanel		list;					//	embedded list panel
	private JButton				moreButton;				//	the "..." to pop up the MVDialog
	/**
	 * Always the same object as this. It is handed to the dialog factory so the dialog can read
	 * the current values back through getValue.
	 */
	private WcmMVCtrl			mvCtrl;					//	handle of this widget
	private Container			parentContainer;		//	the parentContainer that this MVDialog 
														//	will be attached to modaly
	private VerbosePropertyDescription data;			//	model
	private Object				curValue;
	private EventListenerList	listenerList = new EventListenerList();
														//	editing-stopped listeners for this widget
	
	/**
	 * @param theParentContainer The parentContainer that this MVDialog will be attached to modaly
	 * @param theData is VerbosePropertyDescription object that keeps the description
	 *		  of the property to display/edit.
	 */
	public WcmMVCtrl(Container theParentContainer, VerbosePropertyDescription theData) {
		
		super();
		data = theData;
		parentContainer = theParentContainer;
		mvCtrl = this;
		
		list = new WcmListPanel(theData);
		moreButton = new JButton("...");
		// Narrow side margins keep the "..." button small next to the list.
		moreButton.setMargin(new Insets(0, 1, 0, 1));
		
		layoutComponents();
		moreButton.addActionListener(new ActionListener() {
			/**
			 * Pops up the multi-value dialog and returns focus to the parent container.
			 */
			public void actionPerformed(ActionEvent evt) {
				
				// The dialog is expected to block until it is closed, so focus moves back only
				// afterwards.
				createDialog(evt);
				// parentContainer may be null, in which case focus is left where it is.
				if (parentContainer != null) {
					parentContainer.requestFocus();
				}
			}
		});
	}
	
	/** 
	 * Return the same type that VerbosePropertyDescription.getValue() 
	 * indicates.
	 * All objects in the list are assumed to be instance of java.lang.Object 
	 * type with wrapper type of the datatype
	 * @return new values of the property.
	 */
	public Object getValue() {
		
		// Reads the embedded list, which the dialog changes only when it closes with OK.
		return list.getValue();
	}
	
	/**
	 * Validate new values.
	 * Make sure that the new values are of the right type
	 * The client can use setValue to set the final value.
	 * @return WcmException exception on validation.
	 */
	public WcmException validateValue() {
		return list.validateValue();
	}
	
	/**
	 * Set new object value of the property. The objValue passed in is of type
	 * new Object[] { 1234, 5678 }, new Values(), singleValue etc, with the wrapper
	 * type of the real datatype
	 * By default, no validation is done.
	 * Call validateValue before actual commit. 
	 * @param objValue
	 * @throws WcmException exception on validation
	 */
	public void setValue(Object objValue) throws WcmException {
		
		list.setValue(objValue);
	}
	
	/**
	 * Delegates to the embedded list.
	 * @return whether the embedded list is multi-line
	 */	
	public boolean isMultiLine() {
		return list.isMultiLine();
	}
	
	/**
	 * Return true if this widget is modified from default value.
	 * @return true if value is modified.
	 */
	public boolean isModified() { return list.isModified(); }
	
	/**
	 * Display components on this pane.
	 */
	private void layoutComponents() {
		
		// Create the layout manager.
		setLayout(new GridBagLayout());
		
		// Define the bag constraints for the components.
		GridBagConstraints gbCons = null;
		
		// Add the list panel to the panel.
		gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.NORTHWEST;
		gbCons.fill = GridBagConstraints.BOTH;
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		// RELATIVE leaves the last column of the row free for the "..." button.
		gbCons.gridwidth = GridBagConstraints.RELATIVE;
		gbCons.gridheight = GridBagConstraints.REMAINDER;
		gbCons.weightx = 1.0;
		gbCons.weighty = 1.0;
		add(list, gbCons);
		
		// Add the "..." button to the panel.
		gbCons.gridx++;
		// Zero weights send all extra space to the list, and fill NONE keeps the button at its
		// preferred size.
		gbCons.weightx = 0.0;
		gbCons.weighty = 0.0;
		gbCons.gridwidth = GridBagConstraints.REMAINDER;
		gbCons.insets = new Insets(0, 1, 0, 0);
		gbCons.fill = GridBagConstraints.NONE;
		add(moreButton, gbCons); 
	}
	
	/**
	 * Creates the dialog matching the property type and shows it.
	 * Only when the dialog returns status of ok shall the list value
	 * be updated.
	 * 
	 * @param evt the ActionEvent triggered by pressing the "..." button
	 */
	private void createDialog(ActionEvent evt) {
		
		WcmDialogComponent mvDialog = null;
		
		// Precedence matters: data type 3 wins over a choice list, and a choice list wins over a
		// marking set. A hierarchical choice list gets the nested dialog, and anything else gets
		// the plain multi-value dialog.
		if ( data.getDataType()==Property.TYPE_DATE )
			mvDialog = WcmDialogFactory.getMVCalendarDialog(parentContainer, data, mvCtrl);
		else if ( data.getHasCVL() ) {
			if ( data.getIsHierarchicalCVL() )
				mvDialog = WcmDialogFactory.getNestedCLDialog(parentContainer, data, mvCtrl);
			else mvDialog = WcmDialogFactory.getAddRemoveDialog(parentContainer, data, mvCtrl);
		} else if ( data.getHasMarkingSet() ) {
			mvDialog = WcmDialogFactory.getAddRemoveDialog(parentContainer, data, mvCtrl);
		} else {
			mvDialog = WcmDialogFactory.getMVDialog(parentContainer, data, mvCtrl);
		}
		
		// If the factory returns null, no dialog is shown and no editing-stopped event fires.
		if ( mvDialog != null ) {

			int status = mvDialog.showDialog();
			// Status 0 means OK. Any other status leaves the list untouched, but the listeners
			// below are still notified.
			if (status == WcmUIComponentConstants.STATUS_OK) {
				try {
					list.setValue(mvDialog.getData(),true);
				} catch (WcmException e) {
					JOptionPane.showMessageDialog(parentContainer, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			//	notify the editing-stopped listeners
			WcmCtrlFactoryUtil.fireEditingStopped(listenerList, list, evt);		
		}
	}
	
	/**
	 * Enable or disable the entire group of components.
	 * @param flag Enable or disable fields.
	 */
	public void setEnabled(boolean flag) {
		
		// Enabling turns this panel on before its children, and disabling turns it off after them.
		// This way the panel is never disabled while a child is still enabled.
		if (flag) {
			
			super.setEnabled(true);
		}
		
		list.setEnabled(flag);
		moreButton.setEnabled(flag);
		
		if (!flag) {
			
			super.setEnabled(false);
		}
	}
	
	/**
	 * If client set a row selection and focus before the cell editor is gonna show up,
	 * the client can use this "..." button as the starting point for a MVDialog
	 * 
	 * @return the "..." JButton for MVConrol
	 */
	public JButton getMoreButton() { return moreButton; }
	
	/**
	 * Listeners are fired after every dialog that was shown, whether it was closed with OK or with
	 * Cancel, unless the list rejects the values returned with OK.
	 */
	public void addEditingStoppedListener(WcmCtrlfActionListener listener){
		listenerList.add(WcmCtrlfActionListener.class, listener);		
	}
	
	public void removeEditingStoppedListener(WcmCtrlfActionListener listener) {
		listenerList.remove(WcmCtrlfActionListener.class, listener);		
	}
	
	/**
	 * Identification for debugging purposes.
	 * @return a string identification of this object.
	 */
	public String toString() {
		return WcmCtrlFactoryUtil.toString(getClass().getName(), data);
	}
}
