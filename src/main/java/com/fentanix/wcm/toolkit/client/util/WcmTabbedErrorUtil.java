package com.fentanix.wcm.toolkit.client.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
* This is a general dialog for displaying user error in column formatting.
* The object is created with a single parent window(or Frame) and can 
* only be shown and then hidden by the show and hide methods.
*/
public class WcmTabbedErrorUtil{
	private String		title				= null;
	private Component	parent				= null;
	private int			nextRow				= 0;
	private JPanel 		detailsPanel;
	private Dialog 		dlg;
	private JOptionPane optPane;
	private int			width				= 800;
	private int			height				= 200;
	/**
	 * Left inset per column index: column 2 indents a row by 100 pixels.
	 */
	private static int	CollTabAmount 		= 50 ;
	 
/**
 * The constructor.
 * @param parentComp The Component that will be the dialog's parent.
 */
public WcmTabbedErrorUtil(Component parentComp)
{	
    super();
    parent = parentComp;
    initComponent();
}

/**
 * Sets the title of the dialog to whatever was passed in.
 * @param inTitle The intended title String
 */
public void setTitle(String inTitle) {
    title = inTitle;
}
/**
 * Adds a new row to the Display. This is a line of text that is linewrapped. 
 * @param column The column the message String should begin on.
 * @param message The message to display in the dialog.
 */
public void addRow(int column, String message)
{
	// Despite its name, this value is the top inset, spacing rows 4 pixels apart.
	final int leftIndent = 4;
	
	JTextArea msgTxt = new JTextArea(message);
	msgTxt.setLineWrap(true);
	msgTxt.setWrapStyleWord(true);
	msgTxt.setEditable(false);
	// Word wrapping with a preferred width of 50 columns keeps long messages inside the row.
	// Weighty 0 in the row constraints leaves spare height to the filler added in show().
	msgTxt.setColumns(50);
	msgTxt.setRows(1);
	msgTxt.setCaretPosition(0);
	// Using the option pane background makes the read-only area look like a label rather than an
	// input field.
	msgTxt.setBackground(optPane.getBackground());
	detailsPanel.add(msgTxt, new GridBagConstraints(0, nextRow, 1, 1, 1.0, 0.0, 
			                                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
			                                        new Insets(leftIndent, column * CollTabAmount, 0, 8), 
			                                        0, 0));
	// Rows should be added before the first show(). The filler is placed at nextRow only then, so
	// later rows land below it.
	nextRow++;
}
/**
 * Sets the dialog Size using the height and width parameters.
 * @param width The intended width for the dialog the size is set, defaults are 800 x 200
 * @param height The intended height for the dialog the size is set, defaults are 800 x 200
 */
public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
}
/**
 * Sets the size and displays the Modal dialog. In order to have the dialog properly grey 
 * out the parent, the parent object must be the specified component. This value is set as 
 * part of the construction of the Object.
 * @see com.fentanix.wcm.toolkit.client.util.WcmTabbedErrorUtil#hide 
 */
public void show() {
    // The dialog is built once. setTitle and setSize calls made after the first show() do not
    // affect it.
    if (dlg == null) {
        dlg = optPane.createDialog(parent, title);
        dlg.setSize(width, height);
        // The empty label with weighty 1.0 takes up spare height, keeping the message rows packed
        // at the top.
        detailsPanel.add(new JLabel(), new GridBagConstraints(0, nextRow, 1, 1, 1.0, 1.0, 
                                                          GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                                                          new Insets(4, 8, 0, 8), 0, 16));
        
    }
    dlg.show();
}
/**
 * Closes the Modal dialog. In order to have the dialog properly un-grey 
 * out the parent, the parent object must be the specified component. This value is set as 
 * part of the construction of the Object.
 * @see com.fentanix.wcm.toolkit.client.util.WcmTabbedErrorUtil#show
 */
public void hide()
{
	// dlg exists only after show(), so calling hide() first throws NullPointerException.
	dlg.hide();
}

private void initComponent() {
    detailsPanel = new JPanel();
    
    
    detailsPanel.setLayout(new GridBagLayout());
    JScrollPane scroll = new JScrollPane(detailsPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
    		                             ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // The scroll pane is the message, so a long list scrolls inside the fixed-size dialog.
    optPane = new JOptionPane(scroll,JOptionPane.ERROR_MESSAGE);
   
}
}
