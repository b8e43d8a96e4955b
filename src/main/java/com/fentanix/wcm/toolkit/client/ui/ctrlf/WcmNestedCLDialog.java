package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//*****************************************************************************
// Class: WcmNestedCLDialog
//*****************************************************************************

/*
 *  Modal dialog containing nested choicelists 
 */
class WcmNestedCLDialog extends JDialog implements WcmDialogComponent, ActionListener, ListSelectionListener
{
    // State variables

	private WcmChoiceListPanel choiceListPanel;
    private JList list ;
    private JScrollPane listScrollPane;
    private JPanel okCancelPanel;
    private DefaultListModel listModel;

    private JButton addButton;
    private JButton remButton;
    private JButton okButton;
    private JButton cancelButton;
    
    // Result of the dialog: 0 when closed with OK, 1 otherwise
    static int status = WcmUIComponentConstants.STATUS_CANCEL;
    
    // Indicates what verbose property description we are currently dealing with
	private VerbosePropertyDescription data;
	// The parent container of this dialog
	private Container parentContainer;
	// The model and view controllers linked to this nested CL control.
	// Read from & write to these controllers so that changes can be reflected throughout
	// the control.
	private WcmMVCtrl mvCtrl;

	/**
	 * Creates a modal dialog owned by a frame. The Dialog constructor below does the same for a
	 * dialog owner.
	 */
	public WcmNestedCLDialog( Frame parent, VerbosePropertyDescription propDescr, WcmMVCtrl mvCtrl)
	{
		// The true flag makes the dialog modal. showDialog's show() then returns only after OK,
		// Cancel or closing the window hides the dialog.
		super(parent, true);
		init(parent, propDescr, mvCtrl);
	}

	public WcmNestedCLDialog( Dialog parent, VerbosePropertyDescription propDescr, WcmMVCtrl mvCtrl)
	{
		super(parent, true);
		init(parent, propDescr, mvCtrl);
	}

    private void init(Container parent, VerbosePropertyDescription propDescr, WcmMVCtrl mvCtrl) 
    {
    	try 
    	{
    		data = propDescr;
    		parentContainer = parent;
    		this.mvCtrl = mvCtrl;
    		
    		// Size of this dialog box.
    		Dimension dimension = WcmStringUtil.stringToDimension(WcmUIComponentResource.MVHierCLDiaglogDim);
    		// Falls back to 300 by 400 when the resource string yields no dimension.
    		if( dimension == null)
    			dimension = new Dimension(300, 400);
    		setSize(dimension);
    		// Runs after setSize so the dialog is placed using its final size.
    		setLocationRelativeTo(parent);
            setTitle(WcmCtrlFactoryUtil.getChoiceTitle(data, true));

    		// createComponents must come before layoutComponents and initList. Until it runs, the
    		// list, the scroll pane, the choice panel, the button panel and listModel are all
    		// null.
    		createComponents();
    		layoutComponents();
    		
    		initList();
    		
    		// Create a listener to handle the removal of window.
    		addWindowListener(new WindowAdapter() {
    		public void windowClosing(WindowEvent e) {
                    // Closing the window only hides the dialog and leaves status untouched. This
                    // still ends the modal show() in showDialog.
                    setVisible(false);
                }
    		public void windowOpened(WindowEvent evt) {
                    if (choiceListPanel != null)
                        choiceListPanel.requestFocus();
                }
            });
    	}
		catch( Exception ex) 
		{			
		}
    }

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmDialogComponent#showDialog()
	 */
	public int showDialog() 
	{
		// Blocks because the dialog is modal. The status returned is the one set by the button
		// that hid it, or 1 when the window was closed.
		status = WcmUIComponentConstants.STATUS_CANCEL;
		show();
		return status;
    }

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmDialogComponent#getData()
	 */
	public Object getData() 
	{
		// Returns the selected choices in the order they are shown in the list.
		return listModel.toArray();
    }

    protected void createComponents()
    {	// Create the choice list panel.
        // data must already be set, which init does before calling this method.
        choiceListPanel = new WcmChoiceListPanel(data);

        listModel = new DefaultListModel();
        list = new JList(listModel);
        // Single selection lets the + and - buttons each work on one index.
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
        listScrollPane = new JScrollPane(list);
        
        // Create ok and cancel buttons for the choice list.
        okCancelPanel = createButtonPanel();
    }

    /**
     * Grid rows: 0 is the selected label, 1 the list with "-" in column 1, 2 the available label,
     * 3 the choice panel with "+" in column 1, and 4 the OK/Cancel panel.
     */
    protected void layoutComponents()
    {   GridBagConstraints gbCons = null;
        Container cp = getContentPane();

        cp.setLayout( new GridBagLayout());
        gbCons = new GridBagConstraints();

        // Selected list with - beside it on top, available choices with + beside them
        // below, and the button panel at the bottom
        gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
        gbCons.fill = GridBagConstraints.HORIZONTAL;
        gbCons.gridx = 0;     
        gbCons.gridy = 0;      
        gbCons.gridwidth = 1;
        gbCons.gridheight = 1;
        gbCons.weightx = 1.0;
        gbCons.weighty = 0.0;
        gbCons.insets = new Insets( 3, 1, 1, 1);
        
        JLabel selLabel = new JLabel(WcmUIComponentResource.SELECTED_CHOICES);
        cp.add( selLabel,  gbCons);
        gbCons.gridy++;
                
        // List 
        gbCons.weightx = 0.8;
        gbCons.fill = GridBagConstraints.BOTH;
        gbCons.weighty = 0.5;
        gbCons.insets = new Insets( 1, 1, 1, 1);        
        cp.add(listScrollPane, gbCons);

        // -
        gbCons.gridx++;
        // Column 1 gets no spare width, so the +/- buttons keep their preferred size.
        gbCons.weightx = 0.0;
        gbCons.fill = GridBagConstraints.NONE;
        remButton = new JButton("-");
        remButton.setFont(new Font("Dialog", Font.BOLD, 14));
        remButton.setMargin(new Insets(1, 8, 1, 8));
        remButton.addActionListener(new RemoveActionListener());
        cp.add( remButton, gbCons);
        
        gbCons.gridx = 0;
        gbCons.gridy++;
        gbCons.weightx = 1.0;
        gbCons.weighty = 0.0;
        gbCons.insets = new Insets( 3, 1, 1, 1);
        gbCons.fill = GridBagConstraints.HORIZONTAL;
        // Available choices label
        JLabel availLabel = new JLabel(WcmUIComponentResource.AVAILABLE_CHOICE);
        cp.add(availLabel, gbCons);
        gbCons.gridy++;
        
        // choice list panel
        gbCons.weightx = 1.0;
        gbCons.weighty = 0.5;
        gbCons.insets = new Insets( 1, 1, 1, 1);
        gbCons.fill = GridBagConstraints.BOTH;
        cp.add( choiceListPanel, gbCons);
        
        // +
        gbCons.gridx++;
        gbCons.weightx = 0.0;
        gbCons.fill = GridBagConstraints.NONE;
        addButton = new JButton("+");
        addButton.setFont(new Font("Dialog", Font.BOLD, 14));
        addButton.setMargin(new Insets(1, 8, 1, 8));
        addButton.addActionListener(new AddActionListener());
        cp.add( addButton, gbCons);

        // buttons
        gbCons.gridx = 0;
        gbCons.gridy++;
        gbCons.weightx = 0.0;
        gbCons.weighty = 0.1;
        gbCons.fill = GridBagConstraints.NONE;
        gbCons.anchor = GridBagConstraints.CENTER;
        cp.add(okCancelPanel, gbCons);
        
        // parentContainer is set in init before this method runs. Orientation is applied after
        // every component has been added so that all of them pick it up.
        applyComponentOrientation( parentContainer.getComponentOrientation());
    }
    
    protected JPanel createButtonPanel()
    {   JPanel buttonPanel = null;
    	
    	try
    	{
	        // Create panels to hold the  buttons
            buttonPanel = new JPanel(new GridBagLayout());
            	
            // Must run before the listeners are added, because okButton and cancelButton are
            // created there.
            createButtons( buttonPanel);

            // Add listeners to the buttons
            okButton.addActionListener( this);
            cancelButton.addActionListener( this);
    	}
		catch( Exception ex) { }
	                        
        return buttonPanel;
    }

    private void createButtons(JPanel p)
    {   GridBagConstraints gbCons = new GridBagConstraints();

    	initGridBagConstraints( gbCons);
    	
    	// Ok button
    	okButton = new JButton(WcmUIComponentResource.OK);
    	// Set the mnemonic on the button
    	okButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.okMonic));
    	p.add( okButton, gbCons);
    	
    	// Cancel button
    	gbCons.gridx++;
    	cancelButton = new JButton(WcmUIComponentResource.CANCEL);
    	// Set the mnemonic on the button
    	cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmUIComponentResource.cancelMonic));
        p.add( cancelButton, gbCons);
    }

    private void initGridBagConstraints( GridBagConstraints gbCons)
    {
        gbCons.anchor = GridBagConstraints.CENTER;
        gbCons.fill = GridBagConstraints.NONE;
        gbCons.gridx = 0;     
        gbCons.gridy = 0;      
        gbCons.gridwidth = 1;
        gbCons.gridheight = 1;
        gbCons.weightx = 0.0;
        gbCons.weighty = 0.0;
        gbCons.insets = new Insets( 6, 6, 6, 6); 
    }

    /**
     * OK stores 0 and Cancel stores 1 in the shared status before hiding, which ends the modal
     * showDialog call.
     */
    public void actionPerformed( ActionEvent e) 
    {
		if( e.getSource() == okButton) 
		{
			status = WcmUIComponentConstants.STATUS_OK;
			setVisible(false);
		} 
		else if( e.getSource() == cancelButton) 
		{
			status = WcmUIComponentConstants.STATUS_CANCEL;
			setVisible(false);
		}
	}

    //**********************************************
    class AddActionListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent e) 
    	{
            // Nothing is added when the choice panel returns null.
            Object objValue = choiceListPanel.getValue();
            if (objValue != null)
            	// Add the object value to the selected list.
            	addToList(objValue);
    	}
    }
    
    //**********************************************
    class RemoveActionListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent e) 
    	{	// Get index of items to remove
    		// -1 means no item is selected.
    		int index = list.getSelectedIndex();	
    		if (index == -1)
    			return;
    		listModel.remove(index);

    		int size = listModel.getSize();
    		// Adjust selected item
    		if ( size == 0 ) 
    		{ 	//Listbox is empty
    			// With the list empty there is nothing left to remove.
    			remButton.setEnabled(false);
    		} 
    		else 
    		{ // Adjust selected index 
    			// When the last item is removed, index equals the new size, so the selection moves
    			// up one. For example, with 3 items, removing index 2 leaves size 2 and selects
    			// index 1.
    			if (index == listModel.getSize()) 
    				{	//Removed item in last position
    					index--;
    				}
    			list.setSelectedIndex(index);	
    		}
    	}
    }	

    //**********************************************
    private void addToList(Object value)
    {   int index = list.getSelectedIndex();
        // Read before appending, so size is also the index of the appended item.
        int size = listModel.getSize();
        //Insert item if user did not select the last item.
        if (index == -1 || (index + 1) == size)
        {   listModel.addElement(value);//Append.
            list.setSelectedIndex( size);
        }
        else
        {   // Insert before index+1 position
            listModel.insertElementAt(value, index+1);
            list.setSelectedIndex(index+1);
        }
        remButton.setEnabled(true);
    }

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e) {
	}

	// Initialize the nested choice list with the selected values of the verbose property.
	private void initList()
	{
		// A null or empty result leaves the list empty.
		Object[] values = WcmCtrlFactoryUtil.getSelectedItems(mvCtrl);
        if( values != null && values.length > 0)
        {
        	for( int i = 0; i < values.length; i++)
        		listModel.addElement( values[i]);
        }
	}
}
