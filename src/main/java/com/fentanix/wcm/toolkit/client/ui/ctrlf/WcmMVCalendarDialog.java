/*
 * Runs a modal dialog for editing a list of date/time values for a multi-value control. init
 * stores the inputs, then builds, lays out and wires the controls, and finally loads the control's
 * current values into the list. The user picks a date in the calendar panel and adds it as a
 * formatted string after the selected row. Double-clicking the list removes the selected rows, and
 * OK or Cancel set the shared status and hide the dialog. showDialog blocks until the dialog is
 * hidden, then the caller reads the list through getData.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class WcmMVCalendarDialog extends JDialog implements WcmDialogComponent, ActionListener, WcmMouseActionListener
{
	/**
	 *  Calendar
	 */
	private WcmCalendarPanel calPanel;

	/**
	    List box shows the Selected date/times.
	 */	
	private JList selectedList;

	/**
	 * Label
	 */
	private JLabel listLabel;

	/**
	 * The up/down/delete buttons.
	 */
	private WcmUpDownDeleteBtnPanel upDownDelBtnPanel;

	/**
	 * The add, clear all, ok and cancel buttons
	 */
	private AbstractButton addButton;
	private JButton clearAllButton;
	private JButton okButton, cancelButton;

	/**
	 * Shared by every instance. It starts at 1; OK sets JOptionPane.OK_OPTION (0) and Cancel sets
	 * 1. showDialog resets it to 1 before showing, so closing the window returns 1.
	 */
	static int status = WcmUIComponentConstants.STATUS_CANCEL;
	
	/**
	 * Kept for the calendar panel, the component orientation and as the owner of the Clear All
	 * confirmation; it need not be a window.
	 */
	private VerbosePropertyDescription data;
	private Container parentContainer;
	private WcmMVCtrl mvCtrl;
	
	/**
	 * Constructors
     * 
     * Init dialog members and set up the controls used in Dialog.
     * 
	 * @param parent
	 * @param propDescr
	 * @param theMvCtrl 
	 */
	public WcmMVCalendarDialog(Frame parent, VerbosePropertyDescription propDescr, WcmMVCtrl theMvCtrl)
	{
		// Modal, so show() in showDialog does not return until the dialog is hidden.
		super(parent, true);
		init(parent, propDescr, theMvCtrl);
	}

	
	public WcmMVCalendarDialog(Dialog parent, VerbosePropertyDescription propDescr, WcmMVCtrl theMvCtrl)
	{
		super(parent, true);
		init(parent, propDescr, theMvCtrl);
	}
	
	public WcmMVCalendarDialog(Container parent, VerbosePropertyDescription propDescr, WcmMVCtrl theMvCtrl)
	{
		// For a parent that is neither a Frame nor a Dialog, the dialog has no owner window, but
		// the container is still used for positioning and orientation.
		super((Frame)null, true);
		init(parent, propDescr, theMvCtrl);
	}
	
	private void init(Container parent, VerbosePropertyDescription propDescr, WcmMVCtrl theMvCtrl)
	{
		data = propDescr;
		parentContainer = parent;
		mvCtrl = theMvCtrl;		
		
		// A resource string that cannot be turned into a Dimension yields null, and the dialog
		// falls back to 400 by 340.
		Dimension dimension = WcmStringUtil.stringToDimension(WcmUIComponentResource.MVCalDiaglogDim);
		if (dimension == null)
			dimension = new Dimension(400, 340);
		setSize(dimension);
		setLocationRelativeTo(parent);
		setTitle(WcmUIComponentResource.DateTimeTitle);
		
		setVisible(false);
		// The order matters: layout and listeners use the controls built first. addButton is only
		// created inside layoutControls, so setupListeners must come after it. initList comes last
		// because it enables the up/down/delete panel.
		createControls();
		layoutControls();
		setupListeners();
		initList();
	}
	
	public int showDialog()
	{
		// status is static and shared by every instance, so it is reset here. A window close then
		// reports Cancel rather than a value left by an earlier dialog.
		status = WcmUIComponentConstants.STATUS_CANCEL;
		show();
		return status;
	}
	
	/**
	 * Returns the rows as they are stored. Dates added in this dialog come back as formatted
	 * strings, not Date objects, and Object[] inputs come back unchanged.
	 */
	public Object getData()
	{
		DefaultListModel listModel = (DefaultListModel)selectedList.getModel();
		return listModel.toArray();
	}

	/**
	 * Accepts either an Object[], whose elements are added as they are, or a Values. For a Values,
	 * Date contents are formatted with the default locale's date-time format and other contents
	 * are added raw. Any other value type leaves the list empty, and an exception stops the
	 * filling without a message.
	 */
	public void initList(){
		try {
			DefaultListModel listModel = (DefaultListModel)selectedList.getModel();
			Object value = mvCtrl.getValue();
			if (value instanceof Object[])
			{
				Object[] values = (Object[])value;			
				for (int i = 0; i < values.length; i++)
					listModel.addElement(values[i]);
			}
			else if (value instanceof Values)
			{
				Values values = (Values)value;
				Value aValue = null;
				for (int i = 0; i < values.size(); i++)
				{
					aValue = (Value)values.get(i);
					if (aValue instanceof Date){
						listModel.addElement(DateFormat.getDateTimeInstance().format((Date)aValue));
					}else{
						Object objValue = aValue.getValue();
						if (objValue instanceof Date){
							listModel.addElement(DateFormat.getDateTimeInstance().format((Date)objValue));
						}else {
							listModel.addElement(aValue.getValue());
						}
					}
				}
			}
			selectedList.setModel(listModel);
			// The up/down/delete buttons are enabled only when at least one row was loaded.
			if (listModel.size() != 0){
				upDownDelBtnPanel.enableButtons(true);
			}	
		}
		catch (Exception ex)
		{
		}	
	}
		
	/**
	 * listener methods
	 */
	class AddActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) 
		{ 
			// A null date means the editor holds no usable date, so nothing is added and the
			// buttons are left as they are.
			Date date = calPanel.getDateTime();
			if (date != null) {
				addToList(DateFormat.getDateTimeInstance().format(date));
				upDownDelBtnPanel.enableButtons(true);
			}
		}
	}

	/**
	 * Inserts after the selected row and selects the new row. With size 3 and row 1 selected, the
	 * value goes to index 2. With no selection or the last row selected, it is appended, and the
	 * old size (3) is the new last index, so index 3 gets selected.
	 */
	private void addToList(Object value ){
		DefaultListModel listModel = (DefaultListModel)selectedList.getModel();
		int index = selectedList.getSelectedIndex();
		int size = listModel.getSize();
		if (index != -1 && index+1 != size){
			listModel.insertElementAt(value, index+1);
			selectedList.setSelectedIndex(index + 1);
		} else {
			listModel.addElement(value);
			selectedList.setSelectedIndex(size);
		}
	}

	protected void removeSelectedItems() 
	{
		int[] indices = null;
		Object[] items = null;
		DefaultListModel listModel = null;
		
		try
		{
			indices = selectedList.getSelectedIndices();
			if ( indices.length > 0 )
			{
				items = new Object[indices.length];
				listModel = (DefaultListModel)selectedList.getModel();
				// Removing from the highest index down keeps the lower indices valid. For the
				// selection [1, 3], row 3 goes first, then row 1.
				for (int i = indices.length-1; i >= 0; --i)
				{
					listModel.removeElementAt(indices[i]);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	protected void clearSelectedList() 
	{
		DefaultListModel listModel = null;
		
		try
		{	
			listModel = (DefaultListModel)selectedList.getModel();
			listModel.removeAllElements();

		}
		catch (Exception ex)
		{
		}
	}
	
	
	/**
	 * Initiates UI components
	 */
	protected void createControls()
	{
		calPanel = new WcmCalendarPanel(parentContainer);
		listLabel = new JLabel(WcmUIComponentResource.SELECTED_DATETIME);
		selectedList = new JList(new DefaultListModel());
		upDownDelBtnPanel = new WcmUpDownDeleteBtnPanel(selectedList, true);
	}
	
	/**
	 * Lays out the calendar, the add button, the selected list and the
	 * up/down/delete buttons in one row, with the OK/Cancel/Clear All
	 * buttons centered below.
	 **/
	protected void layoutControls()
	{
		// Row 0 holds four columns: calendar, add button, list and up/down/delete. weightx is set
		// to 0 for the add button and never raised again, so only the calendar column takes spare
		// width. All of row 0 has weighty 1.0, and the button row has 0.1 and spans every column.
		GridBagConstraints gbCons = null;
		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());
		try
		{
			gbCons = new GridBagConstraints();
			gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
			gbCons.fill = GridBagConstraints.BOTH;
			gbCons.gridx = 0;
			gbCons.gridy = 0;
			gbCons.gridwidth = 1;
			gbCons.gridheight = 1;
			gbCons.weightx = 1.0;
			gbCons.weighty = 1.0;

			cp.add(calPanel, gbCons);

			gbCons.fill = GridBagConstraints.VERTICAL;
			gbCons.gridx++;
			gbCons.weightx = 0.0;
			cp.add(createAddButtonPanel(), gbCons);

			gbCons.fill = GridBagConstraints.BOTH;
			gbCons.gridx++;
			cp.add(createSelectedItemsPanel(), gbCons);

			gbCons.fill = GridBagConstraints.VERTICAL;
			gbCons.gridx++;
			cp.add(upDownDelBtnPanel, gbCons);

			gbCons.gridy++;
			gbCons.gridx = 0;
			gbCons.weightx = 0.0;
			gbCons.weighty = 0.1;
			gbCons.anchor = GridBagConstraints.CENTER;
			gbCons.fill = GridBagConstraints.NONE;
			gbCons.gridwidth = GridBagConstraints.REMAINDER;
			cp.add(createButtonPanel(), gbCons);

			// Copies the parent's orientation onto the whole dialog tree, so a right-to-left
			// parent mirrors the row of columns.
			applyComponentOrientation(parentContainer.getComponentOrientation());
		}
		catch (Exception ex)
		{
		}

	}

	private void setupListeners()
	{
		addButton.addActionListener(new AddActionListener());
		selectedList.addMouseListener(new WcmMouseAdapter(this));
		// Keeps the add button's enabled state in step with the date editor's callback.
		calPanel.getDateEditor().addButtonStateListener(
				new WcmButtonStateListener() {
					public void buttonStateChanged(boolean bEnable) {
						addButton.setEnabled(bEnable);
					}
				});
		
		// Closing the window only hides it, so showDialog returns whatever status holds, which is
		// Cancel after its reset.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});

	}
	
	/**
	 * Add Button Panel
	 * @return
	 */
	protected JPanel createAddButtonPanel()
	{
		JPanel panel = null;
		GridBagConstraints gbCons = null;
		try
		{
			panel = new JPanel(new GridBagLayout());
			gbCons = new GridBagConstraints();
			gbCons.anchor = GridBagConstraints.CENTER;
			gbCons.fill = GridBagConstraints.NONE;
			gbCons.gridx = 0;
			gbCons.gridy = GridBagConstraints.RELATIVE;
			gbCons.gridwidth = 1;
			gbCons.gridheight = 1;
			gbCons.weightx = 0.0;
			gbCons.weighty = 0.0;
			gbCons.insets = new Insets(3, 0, 3, 0);
			
			// Created here rather than in createControls, so this panel has to be built before any
			// listener is attached to addButton.
			addButton = WcmImageLoader.createToolBarButton("action/button/InsertRow24.gif", WcmUIComponentResource.addItem, false);
			addButton.setMargin(new Insets(1,1,1,1));
			addButton.setFocusPainted(true);
			panel.add(addButton, gbCons);
		}
		catch (Exception ex)
		{
		}
		return panel;
	}
	
	/**
	 * Selected Item List Panel
	 * @return
	 */
	protected JPanel createSelectedItemsPanel()
	{
		JPanel panel = null;
		GridBagConstraints gbCons = null;
		try
		{
			panel = new JPanel(new GridBagLayout());
			gbCons = new GridBagConstraints();
			// The label sits above the list, and the list row alone gets weighty 1.0, so it takes
			// the panel's extra height.
			gbCons.anchor = GridBagConstraints.PAGE_END;
			gbCons.fill = GridBagConstraints.HORIZONTAL;
			gbCons.gridx = 0;
			gbCons.gridy = GridBagConstraints.RELATIVE;
			gbCons.gridwidth = 1;
			gbCons.gridheight = 1;
			gbCons.weightx = 1.0;
			gbCons.weighty = 0.0;
			gbCons.insets = new Insets(3, 0, 3, 0);
			panel.add(listLabel, gbCons);

			gbCons.fill = GridBagConstraints.BOTH;
			gbCons.weighty = 1.0;
			panel.add(new JScrollPane(selectedList), gbCons);
		}
		catch (Exception ex)
		{
		}
		return panel;
	}
	protected JPanel createButtonPanel()
	{
		JPanel buttonPanel = null;

		try
		{
			buttonPanel = new JPanel(new GridBagLayout());
			createButtons(buttonPanel);

			// The three buttons share this dialog as their listener, and actionPerformed tells
			// them apart by event source.
			okButton.addActionListener(this);	
			cancelButton.addActionListener(this);
			clearAllButton.addActionListener(this);
		}
		catch (Exception ex)
		{
		}
		return buttonPanel;
	}
	
	private void createButtons(JPanel p)
	{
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

		okButton = new JButton(WcmUIComponentResource.OK);
        // The mnemonic keys come from resource strings, and each button sits one grid column to
        // the right of the previous one.
        okButton.setMnemonic(WcmStringUtil.stringToMnemonic(
            WcmUIComponentResource.okMonic));
		p.add(okButton, gbCons);
		
		gbCons.gridx++;
		cancelButton = new JButton(WcmUIComponentResource.CANCEL);
        cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(
            WcmUIComponentResource.cancelMonic));
		p.add(cancelButton, gbCons);
		
		gbCons.gridx++;
		clearAllButton = new JButton(WcmUIComponentResource.CLEARALL);
        clearAllButton.setMnemonic(WcmStringUtil.stringToMnemonic(
            WcmUIComponentResource.clearAllMonic));
		p.add(clearAllButton, gbCons);
	}
		
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			// OK_OPTION is 0, which differs from the Cancel value, so callers can test the result
			// of showDialog against it.
			status = JOptionPane.OK_OPTION;
			setVisible(false);
		}
		else if (e.getSource() == cancelButton)
		{
			status = WcmUIComponentConstants.STATUS_CANCEL;
			setVisible(false);
		}
		else if (e.getSource() == clearAllButton)
		{
			// opt starts at 0, which equals YES_OPTION. With an empty list no question is asked,
			// and the calendar is still cleared and the buttons disabled. With rows present,
			// answering No gives 1 and nothing changes.
			int opt = 0;
			DefaultListModel listModel = (DefaultListModel)selectedList.getModel();

			if (listModel.getSize() > 0)
			{	
				opt = JOptionPane.showConfirmDialog(parentContainer, WcmUIComponentResource.AskCancelClearAll, WcmUIComponentResource.DateTimeTitle, JOptionPane.YES_NO_OPTION);				
				if (opt == JOptionPane.YES_OPTION)
					clearSelectedList();
			}
			if (opt == JOptionPane.YES_OPTION)
			{
				calPanel.clear();
				addButton.setEnabled(false);
				upDownDelBtnPanel.enableButtons(false);	
			}
		}
	}

	/**
	 * Removes the selected items on double click
	 */
	public void doubleClickedItem(MouseEvent event)
	{
		Object object = event.getSource();

		// Only events from the selected-dates list remove rows, and the rows removed are all
		// currently selected ones, not just the one clicked.
		if(object == selectedList)
 			removeSelectedItems();
	}

}
