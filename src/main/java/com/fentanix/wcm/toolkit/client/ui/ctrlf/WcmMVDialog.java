package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * WcmMVDialog is a dialog that extends JDialog, it has a layout as follow.
 * 
 * Widget1		| Add Button
 * List			| Remove Button
 * OK		|	Cancel	
 * 
 * When the user type some value in the text field and hit Add button,
 * it will add the value to the list.  Data in the list can be remove
 * by first select it and then press remove button.  Pressing ok button
 * will trigger to set the data to the caller which most likely is the 
 * MVCtrl.
 */
class WcmMVDialog extends JDialog implements WcmDialogComponent,
											 ListSelectionListener,
											 ActionListener {
	private JLabel					compLabel;			// label of Widget1
	private WcmStringTextField		textField;			//	(Widget1) text field for user input
	private WcmNumericTextField		numericField;		//	(Widget1) numeric text field for user input
	private WcmComboBox				comboBox;			//	(Widget1) might be combobox for boolean type
	private JLabel					listLabel;			//	"Selected Values" label for list
	private JList					list;				//	list for displaying the data
	private DefaultListModel		listModel;			//	list model for the list
	private JButton					addButton;          //	button to add stuff from the text field
														//	to the list
	private JButton					removeButton;       //	remove an item from the list when selected
	private JPanel					okCancelPanel;      //	panel for OK and Cancel button
	private JButton					okButton, cancelButton;
														//	Ok button and cancel button
	private static int				status = WcmUIComponentConstants.STATUS_CANCEL;
														//	tell the parent container the status of the dialog (0 = OK, 1 = Cancel)
	private JScrollPane				listScrollPane;     //	scrollpane of the list
	
	private VerbosePropertyDescription data;		   	//	Data model of this dialog
	private Container				parentContainer;    //	this dialog will pop up related to this parent container 
	private WcmMVCtrl				mvCtrl;             //	MVCtrl that brings up this dialog
	
	private WcmMVDialog				mvDiagHandle;		//	for internal use only
	
	/**
	 * Constructor with Frame as the parent container
	 * 
	 * @param parent The parent frame of this dialog
	 * @param propDescr data model of this dialog - VerbosePropertyDescription
	 * @param textAreaCtrl control that brings up this dialog
	 */
	public WcmMVDialog(Frame parent, VerbosePropertyDescription propDescr, WcmMVCtrl textAreaCtrl) {
		
		// Modal, so show() in showDialog blocks until the dialog is hidden.
		super (parent, true);
		init(parent, propDescr, textAreaCtrl);
	}
	
	/**
	 * Constructor with Dialog as the parent container
	 * 
	 * @param parent The parent dialog of this dialog
	 * @param propDescr data model of this dialog - VerbosePropertyDescription
	 * @param textAreaCtrl control that brings up this dialog
	 */
	public WcmMVDialog(Dialog parent, VerbosePropertyDescription propDescr, WcmMVCtrl textAreaCtrl) {
		
		super (parent, true);
		init(parent, propDescr, textAreaCtrl);
	}
	
	/**
	 * initialization routine
	 * 
	 * @param parent The parent container of this dialog
	 * @param propDescr data model of this dialog - VerbosePropertyDescription
	 * @param textAreaCtrl control that brings up this dialog
	 */
	private void init(Container parent, VerbosePropertyDescription propDescr, WcmMVCtrl textAreaCtrl) {
		
		data = propDescr;		
		parentContainer = parent;
		mvCtrl = textAreaCtrl;
		mvDiagHandle = this;
		
		// try to get the dimension from the resources first if 
		// user provide one, otherwise, create default one
		Dimension dim = WcmStringUtil.stringToDimension(WcmUIComponentResource.MVDiaglogDim);
		// Falls back to 300x200 when the resource gives no dimension.
		if ( dim == null ) dim = new Dimension(300, 200);
		
		// The size must be set before the position, because centering on the parent uses the
		// dialog's size.
		setSize(dim);
		
		// make sure it is display in the center of the parent container

		setLocationRelativeTo(parent);

		// set the dialog title
		setTitle(WcmUIComponentResource.MVDialogTitle);
		
		// Order matters: layoutControls adds the components built here, and populateList fills the
		// listModel created here.
		createControls();
		
		layoutControls();
		
		// The dialog opens showing the control's current values.
		populateList();
		
		//overide a windowclose listener, so closing the window means cancel
		addWindowListener(new WindowAdapter() {
			// Closing the window counts as Cancel.
			public void windowClosing(WindowEvent e) {
				status = WcmUIComponentConstants.STATUS_CANCEL;
				setVisible(false);
			}
		});
	}
	
	/**
	 * @return status of this dialog: 0 for OK, 1 for Cancel
	 */
	public int showDialog() {
		// Returns only after the dialog is hidden, so status holds the choice just made.
		show();
		return status;
	}
	
	/**
	 * @return user selected data
	 */
	public Object getData() {
		// Returned as an Object[], one of the value shapes WcmMVCtrl's list accepts.
		return listModel.toArray();
	}
	
	/**
	 * create controls
	 */
	private void createControls() {
		
		// one or two label for the text field
		// def: widget1 = compLabel + compField 
		if ( data.getDataType() == Property.TYPE_BOOLEAN ) {
			// Exactly one input widget is created: a combo box for type 2, a numeric field for
			// types 6 and 4, and a string field otherwise. The other two stay null, and later code
			// branches on that.
			compLabel = new JLabel(WcmUIComponentResource.SELECT_A_VALUE);
			comboBox = new WcmComboBox(data, WcmUIComponentResource.boolStrings);
		} else {
			compLabel = new JLabel(WcmUIComponentResource.ENTER_VALUE);
			if ( data.getDataType()==Property.TYPE_INTEGER ||
				 data.getDataType()==Property.TYPE_DOUBLE ) {
				 	numericField = new WcmNumericTextField(data);
				 	// Pressing Enter in the field acts like the Add button.
				 	numericField.addActionListener(new AddActionListener());
			} else {
				textField = new WcmStringTextField(data);
				textField.addActionListener(new AddActionListener());
			}
		}
		
		// add button
		addButton = new JButton(WcmUIComponentResource.ADD);
		addButton.setMargin(new Insets(1, 1, 1, 1));
		addButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.addMonic));
		addButton.addActionListener(new AddActionListener());
		
		// list label
		listLabel = new JLabel(WcmUIComponentResource.SELECTED_VALUE);
		listModel = new DefaultListModel();
		
		// create the actual list
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		// the actual list will be place in the scrollpane
		listScrollPane = new JScrollPane(list);
		
		// remove button
		removeButton = new JButton(WcmUIComponentResource.REMOVE);
		removeButton.setMargin(new Insets(1, 1, 1, 1));
		removeButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.removeMonic));
		removeButton.addActionListener(new RemoveActionListener());
		
		okCancelPanel = createButtonPanel();
	}
	
	/**
	 * layout the controls
	 */
	private void layoutControls() {
		GridBagConstraints gbCons = null;
		
		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());
		
		gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 0f;
		gbCons.weighty = 0f;
		
		// add the widget1 label
		cp.add(compLabel, gbCons);
		
		// add widget1 
		++gbCons.gridy;
		gbCons.weightx = .8;
		// Reaching the else branch assumes the numeric field was created.
		if ( data.getDataType()==Property.TYPE_BOOLEAN && comboBox!=null ) {
			comboBox.setRequestFocusEnabled(true);
			cp.add(comboBox, gbCons);
		} else if ( textField != null ) {
			textField.setRequestFocusEnabled(true);
			cp.add(textField, gbCons);
		} else {
			numericField.setRequestFocusEnabled(true);
			cp.add(numericField,gbCons);
		}
		
		// add the add button
		++gbCons.gridx;
		gbCons.weightx = .2;
		cp.add(addButton, gbCons);
		
		// add the list label
		++gbCons.gridy;
		gbCons.gridx = 0;
		gbCons.weightx = 0f;
		cp.add(listLabel, gbCons);
		
		// add the list
		++gbCons.gridy;
		gbCons.fill = GridBagConstraints.BOTH;
		gbCons.weightx = .8;
		gbCons.weighty = 1f;
		cp.add(listScrollPane, gbCons);
		
		// add the remove button
		++gbCons.gridx;
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		gbCons.weightx = .2;
		gbCons.weighty = 0f;
		cp.add(removeButton, gbCons);
		
		// add the ok, cancel button panel
		++gbCons.gridy;
		gbCons.gridx = 0;
		gbCons.anchor = GridBagConstraints.CENTER;
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.weightx = 0f;
		gbCons.gridwidth = GridBagConstraints.REMAINDER;
		cp.add(okCancelPanel, gbCons);
		
		// Dereferences parentContainer, so the dialog needs a non-null parent.
		applyComponentOrientation(parentContainer.getComponentOrientation());
	}
	
	public void actionPerformed(ActionEvent e) {
		// Only OK and Cancel arrive here. Add and Remove have their own listeners.
		if ( e.getSource() == okButton ) {
			// OK_OPTION is 0, which is the status WcmMVCtrl checks for before taking the data.
			status = JOptionPane.OK_OPTION;
			setVisible(false);
		} else if ( e.getSource() == cancelButton ) {
			status = WcmUIComponentConstants.STATUS_CANCEL;
			setVisible(false);
		}
	}
	
	/** an action listener for the remove button */
	class RemoveActionListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			
			//	Get the index of the item to remove
			int index = list.getSelectedIndex();
			if ( index == -1 ) {
				//	No selection, so beep
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			
			//	remove it
			listModel.remove(index);
			int size = listModel.getSize();
			
			// An empty list leaves nothing to select, so Remove is turned off.
			if ( size == 0 ) {
				//	Nothing's left, so disable remove button
				removeButton.setEnabled(false);
			} else {
				//	Adjust selection, make the selection to be index.
				if ( index == listModel.getSize() ) {
					index--;
				}
				list.setSelectedIndex(index);
			}
		}
	}
	 
	/** an action listener for the add button */
	class AddActionListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			
			Object objValue = null;
			// Combo box values skip the blank check and the validation step.
			if ( comboBox != null ) {
				objValue = comboBox.getValue();
				comboBox.grabFocus();			//	put focus back onto the combo box
			} else {
				if ( textField != null ) {
					objValue = textField.getValue();
				} else if ( numericField != null ) {
					objValue = numericField.getValue();
				} 
				if ( objValue != null ) {
					//	Test non-blank data 					
					char tmpBuf[]  = objValue.toString().toCharArray();
					// Only the space character counts as blank. "   " gives 3 == 3 and is
					// rejected, while "a b" gives 1 != 3 and is kept. An empty string gives 0 == 0
					// and is rejected too.
					int blankChar = 0;				
					for ( int i = 0 ;i < tmpBuf.length; i++ )
						if (tmpBuf[i] == ' ') blankChar++;
					if (blankChar == tmpBuf.length) {
						objValue = null;
						// the value will be evaluated as nulls from spaces
						Toolkit.getDefaultToolkit().beep();
					}
				}
			}
			
			if ( objValue != null ) {
				//	Validate the value, then add
				if ( numericField != null ) {
					// Validation reads the field itself, not objValue. On failure the field is
					// cleared and nothing is added.
					WcmException ex = numericField.validateValue();
					if ( ex != null ) {
						//	show error msg
						JOptionPane.showMessageDialog(mvDiagHandle,
													ex.getLocalizedMessage(),"ErrorMessage", 
													JOptionPane.ERROR_MESSAGE);
						
						numericField.setText("");
						numericField.grabFocus();
						return;
					}
				} else if ( textField != null ) {
					WcmException ex = textField.validateValue();
					if ( ex != null ) {
						//	show error msg
						JOptionPane.showMessageDialog(mvDiagHandle,
													ex.getLocalizedMessage(),"ErrorMessage", 
													JOptionPane.ERROR_MESSAGE);
						textField.setText("");
						textField.grabFocus();
						return;
					}
				}
				addToList(objValue);
			}
			
			// The field is cleared after a successful add and after a blank value is rejected.
			if ( textField != null ) {
				textField.setText("");
				textField.grabFocus();
			} else if ( numericField != null ) {
				numericField.setText("");
				numericField.grabFocus();
			}
		}
	}
	
	/**
	 * Add the passed in value to the list
	 * @param value the object to be added to the list
	 */
	private void addToList(Object value) {
		
		//	Get index of element selected.
		int index = list.getSelectedIndex();
		int size = listModel.getSize();
		
		// if no selection or the last element is selected, add to end of the list.
		if ( index == -1 || index+1 == size ) {
			listModel.addElement(value);
			// size was read before the add, so it is the index of the new last element.
			list.setSelectedIndex(size);
		} else {
			//	add after the selected item
			listModel.insertElementAt(value, index+1);
			list.setSelectedIndex(index+1);
		}
	}
	
	/** For remove button to make sure it is only enable when an item in the list is selected */
	public void valueChanged(ListSelectionEvent e) {
		
		// Intermediate selection events are ignored, and only the final selection updates Remove.
		if ( !e.getValueIsAdjusting() ) {
			if ( list.getSelectedIndex() == -1 )
				removeButton.setEnabled(false);
			else
				removeButton.setEnabled(true);
		}
	}
	
	/** populate the content of the associated MVCtrl to this list */
	private void populateList() {
		
		Object value = mvCtrl.getValue();
		// Any other value shape, including null, leaves the list empty.
		if ( value instanceof Object[] ) {
			Object[] values = (Object[]) value;
			for ( int i=0; i < values.length; i++ )
				listModel.addElement(values[i]);
		} else if ( value instanceof Values ) {
			Values values = (Values) value;
			for ( int i=0; i < values.size(); i++ ) {
				Value aValue = (Value)values.get(i);
				// Values entries are unwrapped, so the list holds raw values rather than Value
				// objects.
				listModel.addElement(aValue.getValue());
			}
		}
	}
	
	/**
	 * Returns a setup build button panel.
	 * @return JPanel setupped button panel.
	 */
	protected JPanel createButtonPanel() {
		
		JPanel buttonPanel = null;
		// createButtons must run before the listener lines, because it assigns okButton and
		// cancelButton, which those lines dereference.
		try {
			
			// Setup the buttons.
			buttonPanel = new JPanel(new GridBagLayout());
			
			// Create the buttons
			createButtons(buttonPanel);
			
			// Add the listeners.
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
		} catch(Exception ex) { /* should never occur. */ }
		
		return buttonPanel;
	}
	
	/** Creates the OK and Cancel buttons and adds them to the panel. */
	private void createButtons(JPanel p) {
		
		GridBagConstraints gbCons = new GridBagConstraints();
		
		initGridBagConstraints(gbCons);
		
		// Create the ok button.
		okButton = new JButton(WcmUIComponentResource.OK);
		okButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.okMonic));
		p.add(okButton, gbCons);
		
		// Create the cancel button and add the button to the panel.
		++gbCons.gridx;
		cancelButton = new JButton(WcmUIComponentResource.CANCEL);
		cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.cancelMonic));
		p.add(cancelButton, gbCons);
	}
	
	/** sets constraints for buttons. */
	private void initGridBagConstraints(GridBagConstraints gbCons) {
		
		gbCons.anchor = GridBagConstraints.CENTER;
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 0f;
		gbCons.weighty = 0f;
		gbCons.insets = new Insets(6, 6, 6, 6);
	}
	
}
