/*
 * Modal dialog that shows a caller-supplied list of VerboseStyleTemplate objects in a
 * three-column, read-only table and fills a details panel for the one selected row. The
 * constructor builds the components and sizes the dialog, then calls configureComponents once.
 * Each later selection change also calls configureComponents, which keeps selectedStyleTemplate,
 * the detail text areas and the OK button's enabled state in step with the table. Header clicks
 * sort the shared styleTemplates list in place, so the table model, the selection lookup and
 * getStyleTemplate all index the same list. After the dialog is hidden, getStatus and
 * getStyleTemplate report the outcome.
 */
package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerboseStyleTemplate;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWStringUtils;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Dialog used to select the style template to be used for publishing.
 * 
 */
class ChooseStyleTemplateDlg
    extends VWModalDialog
    implements ActionListener, ListSelectionListener, IVWFrameInterface
{
    /**
     * Status codes held in rtnStatus. Only the OK and Cancel buttons change it, so closing through
     * windowClosing before either is clicked leaves ERROR.
     */
    public static final int ERROR = -1;
    public static final int OK = 0;
    public static final int CANCEL = 1;

    public ChooseStyleTemplateDlg( Frame frame, String title, List styleTempls )
    {
    	super( frame );

    	// Set the title
    	setTitle( title );

    	// The field holds the caller's list itself, and header sorting reorders that same list
    	// with Collections.sort, so the caller sees the new order.
    	styleTemplates = styleTempls;

    	// Set default status
    	rtnStatus = ERROR;

    	// Any failure while building or sizing is printed and swallowed, so the constructor always
    	// returns, with rtnStatus already set to ERROR.
    	try
    	{
    		initComponents();

    		// Set the size
    		Dimension dim = VWStringUtils.stringToDimension( dimensionString );
    		// dimensionString comes from a localized resource with the default "640, 400"; 500 by
    		// 400 is used only when it cannot be parsed into a Dimension.
    		if (dim == null)
    			dim = new Dimension( 500, 400 );
    		setSize( dim );

    		// Must follow initComponents because it reads styleTemplatesSelectionModel and okBtn.
    		// No row is selected yet, so OK starts disabled.
    		configureComponents();
    	}
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    private ChooseStyleTemplateDlg()
    {
    	this( null, null, null );
    }

    public int getStatus()
    {
    	return rtnStatus;
    }

    /**
    @return The selected style template.
    */
    public VerboseStyleTemplate getStyleTemplate()
    {
    	// Returns the template last loaded by configureComponents, or null while no row is
    	// selected. It is not cleared on Cancel, so callers should check getStatus first.
    	return selectedStyleTemplate;
    }

    /**
     * Handle clicks of the OK and CANCEL buttons.
     * 
     * @param e
     *            The event.
     */
    public void actionPerformed( ActionEvent e )
    {
    	// Handle a click of the OK button
    	if (e.getSource() == okBtn)
    	{
    		// Reached through okBtn, which configureComponents enables only while a template is
    		// selected.
    		rtnStatus = OK;
    		setVisible( false );
    	}
    	// Handle a click of the CANCEL button
    	else if (e.getSource() == cancelBtn)
    	{
    		rtnStatus = CANCEL;
    		setVisible( false );
    	}
    }

    /**
     * Handle selection of items in the table.
     * 
     * @param e
     *            The event.
     */
    public void valueChanged( ListSelectionEvent e )
    {
    	// Handle a list selection event on the styles table.
    	if (e.getSource() == styleTemplatesSelectionModel)
    	{
    		// Fires for every change of the table's row selection, including deselection.
    		// configureComponents does nothing to the details when the selected object is
    		// unchanged.
    		configureComponents();
    	}
    }

    /**
     * Overriding so that the window is only hidden, not disposed.
     * 
     * @param event
     *            The event.
     */
    public void windowClosing( WindowEvent event )
    {
    	// Hiding rather than disposing keeps the selection and status readable after the window is
    	// closed. rtnStatus is left as it was.
    	setVisible( false );
    }

    /**
     * Configure dialog components
     */
    private void configureComponents()
    {
     	// Syncs selectedStyleTemplate with the selected row in two steps: drop the current object
     	// if it differs, then load the new one. For example, moving from row 2 to row 0 clears the
     	// text areas and then refills them, while a repeated event for the same object skips both
     	// steps.
     	VerboseStyleTemplate styleTempl = null;

    	// Determine the selected item in the styleTemplates table.
    	int selectedIndex = styleTemplatesSelectionModel.getMinSelectionIndex();
    	tempTrace( "Selected index: " + selectedIndex );
    	// getMinSelectionIndex is -1 when nothing is selected. The table has no row sorter and
    	// sorting reorders the list itself, so view row i is list element i.
    	if (selectedIndex >= 0)
    		styleTempl = (VerboseStyleTemplate)styleTemplates.get( selectedIndex );

    	// Clear existing selected Style Template object if it has a different identity
    	if (selectedStyleTemplate != null && selectedStyleTemplate != styleTempl)
    	{
    		tempTrace( "Clearing current selected style template" );
    		selectedStyleTemplate = null;
    		// titleText doubles as the flag that initDetailsPanel has run. Clearing the text areas
    		// before they exist would dereference null.
    		if (titleText != null)
    			clearDetailsPanel();
    	}

    	// Set new Style Temlate object as selection
    	if (selectedStyleTemplate == null && styleTempl != null)
    	{
    		tempTrace( "Loading new selected style template" );
    		selectedStyleTemplate = styleTempl;
    		// The detail text areas are built lazily on the first selection. Until then
    		// detailsPanel holds only the empty placeholder label.
    		if (titleText == null)
    			initDetailsPanel();
    		configureDetailsPanel();
    	}

    	// Enable okBtn based on availability of Style Templates Object
    	okBtn.setEnabled( selectedStyleTemplate != null );
    }

    /**
     * Initialize the dialog's components.
     */
    private void initComponents() throws Exception
    {
    	// The cast relies on the content pane being a JPanel. The dialog is laid out as a single
    	// column of five rows: instructions, table, details label, details pane and buttons.
    	JPanel contentPane = (JPanel)getContentPane();

    	// Layout the dialog with a gridBagLayout
    	contentPane.setLayout( new GridBagLayout() );

    	// Instruction text field
    	JComponent instructionsTxtFld = PublishAuthUtil.createInstructionsText( instructionsText );
    	instructionsTxtFld.setBackground( contentPane.getBackground() );

    	// Listing of available Style Templates in a table
    	styleTemplatesTableModel = new StyleTemplatesTableModel();
    	styleTemplatesTable = new JTable( styleTemplatesTableModel );
    	// Tab presses on the table are handled by TabKeyListener, which moves the row selection
    	// instead of the cell focus.
    	styleTemplatesTable.addKeyListener( new TabKeyListener() );
    	JTableHeader tableHeader = styleTemplatesTable.getTableHeader();
    	// The listener is an inner class of the model, so header clicks update the model's sortCol
    	// and sortAsc.
    	tableHeader.addMouseListener( styleTemplatesTableModel.new ColumnListener( styleTemplatesTable ) );
    	styleTemplatesTable.setShowGrid( false );
    	styleTemplatesSelectionModel = styleTemplatesTable.getSelectionModel();
    	// Single selection makes the minimum selection index in configureComponents the one
    	// selected row.
    	styleTemplatesSelectionModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    	JScrollPane styleTemplatesTableScrollPane = new JScrollPane( styleTemplatesTable,
    		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
    	styleTemplatesSelectionModel.addListSelectionListener( this );

    	// Details Panel Section for the Style Templates
    	JLabel detailsLbl = new JLabel( detailsLabelText );
    	detailsPanel = new JPanel();
    	detailsPanel.setLayout( new GridBagLayout() );
    	// Placeholder that fills the details panel until initDetailsPanel removes everything and
    	// adds the real label and text pairs.
    	detailsPanel.add( new JLabel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
    		new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    	detailsScrollPane = new JScrollPane( detailsPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

    	// Button panel
    	okBtn = new JButton();
    	okBtn.setText( WcmResourceString.ok_wouthkey );
    	okBtn.addActionListener( this );
    	cancelBtn = new JButton();
    	cancelBtn.setText( WcmResourceString.cancel_wouthkey );
    	cancelBtn.addActionListener( this );
    	JPanel buttonsPanel = new JPanel();
    	buttonsPanel.setLayout( new FlowLayout() );
    	buttonsPanel.add( okBtn );
    	buttonsPanel.add( cancelBtn );

    	// Add components to the dialog
    	contentPane.add( instructionsTxtFld, new GridBagConstraints(
    		0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 4, 8, 0, 8 ), 0, 0 ) );
    	// Only the table row has a vertical weight, so resizing the dialog grows or shrinks the
    	// table while the other rows keep their preferred height.
    	contentPane.add( styleTemplatesTableScrollPane, new GridBagConstraints(
    		0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 8, 8, 0, 8 ), 0, 0 ) );
    	contentPane.add( detailsLbl, new GridBagConstraints(
    		0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 8, 0, 8 ), 0, 0 ) );
    	// ipady 64 adds 64 pixels to the details pane's preferred height, because its weighty of 0
    	// gives it no share of extra space.
    	contentPane.add( detailsScrollPane, new GridBagConstraints(
    		0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 8, 0, 8 ), 0, 64 ) );
    	contentPane.add( buttonsPanel, new GridBagConstraints(
    		0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 8, 8, 8, 8 ), 0, 0 ) );
    }

    /**
     * Initialize the details panel
     */
    private void initDetailsPanel()
    {
    	// Style Name
    	JLabel tlabel = new JLabel( detailsNameStr );
    	titleText = new JTextArea()
    	{
    		// Overriding isFocusTraversable so that you can't tab to this component
    		public boolean isFocusTraversable()
    		{
    			return false;
    		}
    	};
    	titleText.setEditable( false );
    	titleText.setWrapStyleWord( true );
    	titleText.setBackground( detailsPanel.getBackground() );
    	titleText.setColumns( 40 );
    	// Columns and rows set the area's preferred size: 40 columns by one row here.
    	titleText.setRows( 1 );

    	// Style Description
    	JLabel dlabel = new JLabel( detailsDescriptionStr );
    	descriptionText = new JTextArea()
    	{
    		// Overriding isFocusTraversable so that you can't tab to this component
    		public boolean isFocusTraversable()
    		{
    			return false;
    		}
    	};
    	descriptionText.setEditable( false );
    	descriptionText.setWrapStyleWord( true );
    	descriptionText.setBackground( detailsPanel.getBackground() );
    	descriptionText.setColumns( 40 );
    	descriptionText.setRows( 1 );

    	// Output Format
    	JLabel olabel = new JLabel( detailsOutputFormatStr );
    	outputFormatText = new JTextArea()
    	{
    		// Overriding isFocusTraversable so that you can't tab to this component
    		public boolean isFocusTraversable()
    		{
    			return false;
    		}
    	};
    	outputFormatText.setEditable( false );
    	outputFormatText.setWrapStyleWord( true );
    	outputFormatText.setBackground( detailsPanel.getBackground() );
    	outputFormatText.setColumns( 40 );
    	outputFormatText.setRows( 1 );

    	// Input Formats
    	JLabel flabel = new JLabel( detailsInputFormatsStr );
    	inputFormatsText = new JTextArea()
    	{
    		// Overriding isFocusTraversable so that you can't tab to this component
    		public boolean isFocusTraversable()
    		{
    			return false;
    		}
    	};
    	inputFormatsText.setEditable( false );
    	inputFormatsText.setWrapStyleWord( true );
    	inputFormatsText.setBackground( detailsPanel.getBackground() );
    	inputFormatsText.setColumns( 40 );
    	// Two rows, unlike the one-row fields above, because configureDetailsPanel puts one input
    	// format on each line.
    	inputFormatsText.setRows( 2 );

    	// Add the components to the details panel
    	detailsPanel.removeAll();
    	// A two-column grid: labels in column 0 with no weight, text areas in column 1 with
    	// weightx 1.0. Only inputFormatsText, in the last row, also takes extra vertical space.
    	detailsPanel.add( tlabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
    		new Insets( 4, 8, 0, 0 ), 0, 0 ) );
    	detailsPanel.add( titleText, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
    		new Insets( 4, 8, 0, 8 ), 0, 0 ) );
    	detailsPanel.add( dlabel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
    		new Insets( 0, 8, 0, 0 ), 0, 0 ) );
    	detailsPanel.add( descriptionText, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
    		new Insets( 0, 8, 0, 8 ), 0, 0 ) );
    	detailsPanel.add( olabel, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
    		new Insets( 0, 8, 0, 0 ), 0, 0 ) );
    	detailsPanel.add( outputFormatText, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
    		new Insets( 0, 8, 0, 8 ), 0, 0 ) );
    	detailsPanel.add( flabel, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
    		new Insets( 0, 8, 0, 0 ), 0, 0 ) );
    	detailsPanel.add( inputFormatsText, new GridBagConstraints( 1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
    		new Insets( 0, 8, 0, 8 ), 0, 0 ) );
    }

    /**
     * Clear the details panel
     */
    private void clearDetailsPanel()
    {
    	// Requires initDetailsPanel to have run. configureComponents checks titleText before
    	// calling this.
    	titleText.setText( "" );
    	descriptionText.setText( "" );
    	outputFormatText.setText( "" );
    	inputFormatsText.setText( "" );
    }

    /**
     * Configure the details panel
     */
    private void configureDetailsPanel()
    {
    	// Determine the input format values and create a set of strings
    	List inputFormats = selectedStyleTemplate.getInputFormats();
    	Iterator it = inputFormats.iterator();
    	StringBuffer inputFormatsStrBuff = new StringBuffer();
    	while( it.hasNext() )
    	{
    		Object inpFmtVal = it.next();
    		String inputFormatStr = "";
    		try
    		{
    			// If conversion throws, inputFormatStr stays empty, and the empty string is still
    			// appended.
    			inputFormatStr = PropertyUtil.getString( inpFmtVal );
    		}
    		catch( Exception ex )
    		{
    			System.out.println( "Couldn't convert input format value to string" );
    			ex.printStackTrace();
    		}
    		// The separator is decided by buffer length, so an empty first entry adds nothing and
    		// the next entry gets no leading newline.
    		if (inputFormatsStrBuff.length() != 0)
    			inputFormatsStrBuff.append( "\n" );
    		// Substitutes the localized "all input formats" text for the value "*/*"
    		if (inputFormatStr.compareToIgnoreCase( "*/*" ) == 0)
    			inputFormatsStrBuff.append( PublishAuthResource.allInputFormatsString );
    		else inputFormatsStrBuff.append( inputFormatStr );
    	}
    	inputFormatsText.setText( inputFormatsStrBuff.toString() );
    	// setText leaves the caret after the inserted text. Resetting it to 0 makes each area show
    	// the start of its text.
    	inputFormatsText.setCaretPosition( 0 );

    	// Output format
    	outputFormatText.setText( selectedStyleTemplate.getOutputFormat() );
    	outputFormatText.setCaretPosition( 0 );

    	// Description
    	descriptionText.setText( selectedStyleTemplate.getDescription() );
    	descriptionText.setCaretPosition( 0 );

    	// Name
    	titleText.setText( selectedStyleTemplate.getName() );
    	titleText.setCaretPosition( 0 );
     }

    /**
     * TableModel of Style Templates that populate the table.
     *
     */
    private class StyleTemplatesTableModel
    	extends AbstractTableModel
    {
    	// Specifies the column determining the sort order.
    	protected int sortCol = -1;
    	// specifies whether the order is ascending or descending
    	protected boolean sortAsc = true;

    	public Class getColumnClass( int columnIndex )
    	{
    		// Every column reports String, so the table uses its default text renderer for all
    		// three.
    		return String.class;
    	}

    	/**
    	 * @return 3 for Name, Output Format and Input Formats
    	 */
    	public int getColumnCount()
    	{
    		// Must match the three cases in getColumnName and getValueAt.
    		return 3;
    	}

    	public String getColumnName( int index )
    	{
    		String name = null;
    		switch (index)
    		{
    			case 0:
    				name = nameColumnName;
    				break;
    			case 1:
    				name = outputFormatColumnName;
    				break;
    			case 2:
    				// Any other index falls through and returns null.
    				name = inputFormatsColumnName;
    		}

    		return name;
    	}

    	public int getRowCount()
    	{
    		// Read from the shared list on each call, so a sort shows up as soon as the table is
    		// told the data changed.
    		return styleTemplates.size();
    	}

    	public Object getValueAt( int rowIndex, int columnIndex )
    	{
    		Object val = null;

    		// Rows past the end of the list yield null instead of failing on get.
    		if (rowIndex < styleTemplates.size())
    		{
    			VerboseStyleTemplate vstyleTempl = (VerboseStyleTemplate)styleTemplates.get( rowIndex );
    			switch (columnIndex)
    			{
    				case 0:
    					val = vstyleTempl.getName();
    					break;
    				case 1:
    					val = vstyleTempl.getOutputFormat();
    					break;
    				case 2:
    					// The array is sized to the list length on first use and never resized.
    					// Each call recomputes the row's string and stores it, rather than reading
    					// a cached value.
    					if (inputFormatsStrings == null)
    						inputFormatsStrings = new String[styleTemplates.size()];
    					inputFormatsStrings[rowIndex] = (String)PublishAuthUtil.getInputFormatsString( vstyleTempl );
    					val = inputFormatsStrings[rowIndex];
    			}
    		}

    		return val;
    	}

    	public boolean isCellEditable( int rowIndex, int columnIndex )
    	{
    		return false;
    	}

    	class ColumnListener
        	extends MouseAdapter
        {
            protected JTable table;

            public ColumnListener(JTable table)
            {
                this.table = table;
            }

            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel colModel = table.getColumnModel();
                int colModelIdx = colModel.getColumnIndexAtX(e.getX());
                // Converts the clicked view column to its model index, so sorting still targets
                // the right data after the user drags columns into a new order.
                int modelIdx = colModel.getColumn(colModelIdx).getModelIndex();

                if (modelIdx < 0)
                    return;
                // Clicking the sorted column again flips the direction, while a new column keeps
                // the current direction. For example, Name ascending, then a Name click gives
                // descending, and a later Output Format click also sorts descending.
                if (sortCol == modelIdx)
                    sortAsc = !sortAsc;
                else
                	sortCol = modelIdx;

                // sort data by the desired column
                Collections.sort( styleTemplates, new StyleTemplateComparator( modelIdx, sortAsc) );

                // The list was reordered in place without any fire method being called, so this
                // whole-table event is what makes the JTable re-read every row.
                table.tableChanged(new TableModelEvent(StyleTemplatesTableModel.this));
                table.repaint();
            }
        }
    }

    /**
     * This class does most of the work of implementing tabbing behavior on the list of style templates
     */
    private class TabKeyListener
    	extends KeyAdapter
    {
        private int prevSelRow;
        public void keyPressed( KeyEvent evt )
        {
            int keyCode = evt.getKeyCode();

            // Only Tab is handled. Consuming it keeps the table's own Tab handling from also
            // acting on the key.
            if (keyCode == KeyEvent.VK_TAB)
            {
                if (evt.isShiftDown())
                    moveToNewRow( false );
                else
                    moveToNewRow( true );
                evt.consume();
            }
        }

        private void moveToNewRow( boolean forward )
        {
        	// getSelectedRow is -1 when no row is selected. Tab then moves to row 0, and Shift-Tab
        	// computes -2 and wraps to the last row.
        	int row = styleTemplatesTable.getSelectedRow();
        	int column = styleTemplatesTable.getSelectedColumn();
        	if (column == -1)
        		column = 0;

            if (forward)
            {
                // move down, reset to first row if necessary
                row++;
                // Wraps forward. With 3 rows, Tab on row 2 gives 3, which equals the row count, so
                // the selection returns to row 0.
                if (row == styleTemplatesTable.getRowCount())
                    row = 0;
            }
            else
            {
                // move up, jump to last row if necessary
                row--;
                // Wraps backward. Shift-Tab on row 0 gives -1, which becomes row 2 when there are
                // 3 rows.
                if (row < 0)
                    row = (styleTemplatesTable.getRowCount()-1);
            }

            prevSelRow = row;

            ListSelectionModel rowSelection = styleTemplatesTable.getSelectionModel();
            ListSelectionModel colSelection = styleTemplatesTable.getColumnModel().getSelectionModel();
            // Changing the row selection fires valueChanged, so the details panel follows Tab
            // navigation.
            rowSelection.setSelectionInterval( row, row );
            colSelection.setSelectionInterval( column, column );
        }
    }

    /**
     * Comparator for Style Templates
     *
     */
    private class StyleTemplateComparator implements Comparator
    {
    	protected int sortCol;
    	protected boolean sortAsc;

    	public StyleTemplateComparator(int col, boolean order)
    	{
    		sortCol = col;
    		sortAsc = order;
    	}


    	public int compare( Object obj1, Object obj2 )
    	{
    		int result = 0;
    		// Non-template objects or a column other than 0 to 2 compare as equal (0).
    		if ((obj1 instanceof VerboseStyleTemplate) && (obj2 instanceof VerboseStyleTemplate))
    		{
    			VerboseStyleTemplate sTempl1 = (VerboseStyleTemplate)obj1;
    			VerboseStyleTemplate sTempl2 = (VerboseStyleTemplate)obj2;

    			switch (sortCol)
    			{
    				case 0:
    					String name1 = sTempl1.getName();
    					String name2 = sTempl2.getName();
    					result = WcmString.compare( name1, name2 );
    					break;
    				case 1:
    					String outFmt1 = sTempl1.getOutputFormat();
    					String outFmt2 = sTempl2.getOutputFormat();
    					result = WcmString.compare( outFmt1, outFmt2 );
    					break;
    				case 2:
    					// Column 2 sorts by the same joined input-formats string the table
    					// displays, recomputed for each comparison.
    					String inFmt1 = (String)PublishAuthUtil.getInputFormatsString( sTempl1 );
    					String inFmt2 = (String)PublishAuthUtil.getInputFormatsString( sTempl2 );
    					result = WcmString.compare( inFmt1, inFmt2 );
    					break;
    			}

    			// Descending order negates the ascending result. For example, a result of -1 for
    			// name1 before name2 becomes 1.
    			if (!sortAsc)
    				result = -result;
    		}
    		return result;
    	}

    	public boolean equals(Object obj)
    	{
    		if (obj instanceof StyleTemplateComparator)
    		{
    			StyleTemplateComparator compObj = (StyleTemplateComparator)obj;
    			// Two comparators are equal when they sort the same column in the same direction.
    			return (compObj.sortAsc == sortAsc) && (compObj.sortCol == sortCol);
    		}
    		return false;
    	}
    }

    /**
     * Dimension of the dialog.
     */
    private static final String dimensionString =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.dimension", "640, 400" );

    // Dialog (Page) instructions
    private static final String instructionsText =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.instructionsText",
    		"Choose a Style Template from the list below." );

    // Column names
    private static final String nameColumnName =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.nameColumnName", "Name" );
    private static final String outputFormatColumnName =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.outputFormatColumnName", "Output Format" );
    private static final String inputFormatsColumnName =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.inputFormatsColumnName", "Input Formats" );

    // Label rendering Details fields
    private static final String detailsLabelText =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.detailsLabelText", "Details:" );

    // Details labels
    private static final String detailsNameStr =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.detailsNameStr", "Name:" );
    private static final String detailsDescriptionStr =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.detailsDescriptionStr", "Description:" );
    private static final String detailsOutputFormatStr =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.detailsOutputFormatStr", "Output Format:" );
    private static final String detailsInputFormatsStr =
    	WcmString.localize( "client.ChooseStyleTemplateDialog.detailsInputFormatsStr", "Input Formats:" );

    /**
     * Shared by the table model, the header sort and the selection lookup in configureComponents.
     * Its order is the table's row order.
     */
    private List styleTemplates;
    /**
     * Holds the most recently computed input-formats string for each row, as produced by
     * getValueAt.
     */
    private String[] inputFormatsStrings;

    private JTable styleTemplatesTable;
    private StyleTemplatesTableModel styleTemplatesTableModel;
    /**
     * Compared against the event source in valueChanged, so that only this table's selection
     * changes reconfigure the dialog.
     */
    private ListSelectionModel styleTemplatesSelectionModel;
    private VerboseStyleTemplate selectedStyleTemplate;

    private JPanel detailsPanel;
    private JScrollPane detailsScrollPane;
    /**
     * Null until the first selection builds the details panel, and configureComponents tests it
     * for that purpose.
     */
    private JTextArea titleText;
    private JTextArea descriptionText;
    private JTextArea outputFormatText;
    private JTextArea inputFormatsText;

    private JButton okBtn;
    private JButton cancelBtn;

    private int rtnStatus;

    /**
     * tempTrace prints only when this is true. It stays false unless changed in code.
     */
    private boolean debugOutput = false;
    private void tempTrace( String s )
    {
    	if (debugOutput)
    		System.out.println( s );
    }
}
