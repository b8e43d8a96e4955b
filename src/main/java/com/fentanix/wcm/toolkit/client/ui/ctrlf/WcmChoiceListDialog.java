/*
 * Modal dialog for picking one value from a property's choice list. It shows the control's current
 * value in a read-only text field above a tree of choices built by WcmChoiceListPanel. Set copies
 * the selected leaf name into the field, and Clear empties the field and disables itself. OK or
 * Cancel records a status and hides the dialog, which lets showDialog return that status. The
 * caller then reads getData, which turns the field's text into a value through the property
 * description.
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creates a dialog for selecting a choice item.
 * Displays a text field for the selected choice and
 * a tree of the available choice items 
 * for the given property.
 * <p>
 * Controls provided in this Class:
 * <li>LabelControl
 * <li>Selected Choice field
 * <li>ButtonControl
 * <li>Available Choice Items control displayed in a tree.
 * <li>ButtonControl
 * <li>OK Footer Button
 * <li>Cancel Footer Button
 */

class WcmChoiceListDialog
        extends JDialog
        implements WcmDialogComponent, ActionListener
{
	private JTextField textField;
	private JLabel selLabel;
	private JLabel choiceLabel;
	private WcmChoiceListPanel choiceListPanel;
	private JButton addButton;
	private JButton clearButton;
    private JButton okButton;
    private JButton cancelButton;
    private JPanel okCancelPanel;
    
    
    /**
     * Static, so every instance of this dialog shares one status; showDialog resets it to cancel
     * before each showing.
     */
    private static int status = WcmUIComponentConstants.STATUS_CANCEL; // 0 means okayed, 1 means cancelled
    private VerbosePropertyDescription data;
    private WcmSVCtrl svCtrl;
       
    /**
     * Only this constructor adds the listener that moves focus into the choice tree when the
     * window first opens; the Dialog-owner constructor does not.
     */
    public WcmChoiceListDialog(Frame parent, VerbosePropertyDescription propDescr, WcmSVCtrl svCtrl)
    {
        // The true flag makes the dialog modal, so show() in showDialog blocks until the dialog is
        // hidden.
        super(parent,true);
        init(parent, propDescr, svCtrl);
        
        addWindowListener( new WindowAdapter()
        {
             @Override
                public void windowOpened(WindowEvent e) 
                {
                    choiceListPanel.requestFocus();
                }
        } );
      
    }

    public WcmChoiceListDialog(Dialog parent, VerbosePropertyDescription propDescr, WcmSVCtrl svCtrl)
    {
        super(parent,true);
        init(parent, propDescr, svCtrl);        
    }
    
    /**
     * data and svCtrl must be assigned before createControls, because the choice panel is built
     * from data. Any failure here comes out of the constructors as an unchecked
     * IllegalStateException.
     */
    private void init(Container parent, VerbosePropertyDescription propDescr, WcmSVCtrl svCtrl)
    {
        try
        {
            this.data = propDescr;
            this.svCtrl = svCtrl;
            getContentPane().setLayout(new BorderLayout(6,6));
            java.awt.Dimension dimension = WcmStringUtil.stringToDimension(WcmUIComponentResource.SVChoiceListDiaglogDim);
            // stringToDimension gives null when the resource size is not usable, and the dialog
            // then falls back to 300 by 300.
            if(dimension == null)
            {
                dimension = new java.awt.Dimension(300,300);
            }
            this.setSize(dimension);
            // Called after setSize, so positioning uses the final dialog size.
            this.setLocationRelativeTo(parent);
            setTitle(WcmCtrlFactoryUtil.getChoiceTitle(data, true));            
            createControls();
            layoutComponents();
            // Seeds the field with the control's current value; a null value shows as an empty
            // field.
            Object currentValue = svCtrl.getValue();
            textField.setText(currentValue == null ? "" : currentValue.toString());
            // Closing from the window frame only hides the dialog, so status keeps the cancel
            // value set in showDialog.
            addWindowListener( new WindowAdapter()
            {
                 @Override
                    public void windowClosing(WindowEvent event) 
                    {
                        setVisible(false);
                    }
            } );
          
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

	public int showDialog()
	{
        // Reset first so that a previous OK cannot leak into this showing's result.
        status = WcmUIComponentConstants.STATUS_CANCEL;
        show();
        return status;
	}
    
    public Object getData()
    {
        // The raw text is converted according to the property description; after Clear, the empty
        // string is what gets converted.
        return WcmCtrlFactoryUtil.getObject(data,textField.getText() );
    }
	
	/**
	 * Create all of the controls for this class and the button panel.
	 */
    protected void createControls()
    {
		selLabel = new JLabel(WcmUIComponentResource.SELECTED_CHOICE);
		textField = new JTextField(18);
		textField.setEditable(false);
		textField.addActionListener(new AddActionListener());
		

		// set margins for the add button
		addButton = new JButton(WcmUIComponentResource.SET);
		addButton.setMargin(new Insets(1, 3, 1, 3));
		addButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmUIComponentResource.setMonic));
		addButton.addActionListener(new AddActionListener());

		choiceLabel = new JLabel(WcmUIComponentResource.AVAILABLE_CHOICE);
		// The choice tree is built from the property description stored in init.
		choiceListPanel = new WcmChoiceListPanel(data);

		clearButton = new JButton(WcmUIComponentResource.CLEAR);
		clearButton.setMargin(new Insets(1, 3, 1, 3));
		clearButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmUIComponentResource.clearMonic));
		clearButton.addActionListener(new RemoveActionListener());

		// Also creates okButton and cancelButton and registers this dialog as their action
		// listener.
		okCancelPanel = createButtonPanel();
    }
    
    /**
	 * Layout all of the controls for this dialog.
	 */
    protected void layoutComponents()
    {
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
		gbCons.weightx = 0.0;
		gbCons.weighty = 0.0;
		gbCons.insets = new Insets(3, 1, 1, 1);

		// Row 0 holds the label, and row 1 holds the text field with Clear beside it. The weights
		// 0.9 and 0.1 give almost all extra width to the field.
		cp.add(selLabel, gbCons);

		gbCons.gridy++;
		gbCons.weightx = 0.9;
		cp.add(textField, gbCons);

		// add Clear button
		gbCons.gridx++;
		gbCons.weightx = 0.1;
		cp.add(clearButton, gbCons);

		gbCons.gridy++;
		gbCons.gridx = 0;
		gbCons.weightx = 0.0;
		gbCons.insets = new Insets(6, 1, 1, 1);
		cp.add(choiceLabel, gbCons);

		gbCons.gridy++;
		gbCons.fill = GridBagConstraints.BOTH;
		gbCons.weightx = 0.9;
		gbCons.weighty = 1.0;
		// Row 3: weighty 1.0 makes the tree take all extra height, and Set sits in the next column
		// at the top of that row because of FIRST_LINE_START.
		cp.add(choiceListPanel, gbCons);

		// put add button on the north-east side of list
		gbCons.gridx++;
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		gbCons.weightx = 0.1;
		gbCons.weighty = 0.0;
		cp.add(addButton, gbCons);

		gbCons.gridy++;
		gbCons.gridx = 0;
		gbCons.anchor = GridBagConstraints.CENTER;
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.weightx = 0.0;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the OK/Cancel panel spans the whole
		// last row and stays centred.
		gbCons.gridwidth = 0;
		cp.add(okCancelPanel, gbCons);
		
		// Runs after every child is added so that the owner's orientation reaches all of them.
		this.applyComponentOrientation(getParent().getComponentOrientation());
    }
    
    /**
     * Only the OK and Cancel buttons are routed here. Each sets status before hiding, and
     * showDialog then returns it.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton)
        {
           getData();
           status = WcmUIComponentConstants.STATUS_OK;
           setVisible(false);
        }
        else if (e.getSource() == cancelButton)
        {
           status = WcmUIComponentConstants.STATUS_CANCEL;
           setVisible(false);
        }
    }

    // ****** action listener for clear button
    class RemoveActionListener
            implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Clear stays disabled until Set puts a value back.
            textField.setText("");
            clearButton.setEnabled(false);
        }
    }

    // ****** add action listener for add button
    class AddActionListener
            implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Object objValue = choiceListPanel.getValue();
            // The panel returns null unless a leaf is selected, so pressing Set with the root or a
            // parent node selected leaves the field unchanged.
            if (objValue != null)
            {
                textField.setText(objValue.toString());
                clearButton.setEnabled(true);
            }
        }
    }

    /**
	 * Creates a panel containing the Ok and Cancel buttons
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

        }
        catch (Exception ex)
        {
            // $$tbd - ignore for now
        }

        return buttonPanel;
    }

    /**
	 * Method to create Ok and Cancel buttons
	 */
	private void createButtons(JPanel p)
	{
		GridBagConstraints gbCons = new GridBagConstraints();
		initGridBagConstraints(gbCons);

		okButton = new JButton(WcmUIComponentResource.OK);
		okButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmUIComponentResource.okMonic));
		// OK and Cancel share row 0; Cancel goes in the next column.
		p.add(okButton, gbCons);
		gbCons.gridx++;

		cancelButton = new JButton(WcmUIComponentResource.CANCEL);
		cancelButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmUIComponentResource.cancelMonic));
		p.add(cancelButton, gbCons);
	}

	/**
	 * Each button gets a single centred cell with no stretching and a 6-pixel margin on every
	 * side.
	 */
	private void initGridBagConstraints(GridBagConstraints gbCons)
	{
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
