/*
 * A panel that puts a label above a scrollable WcmTable bound to a WcmDetailSecModel. The
 * constructor builds the model, which can fail, then sets up the table's columns: multi-word
 * header cells, fixed widths and a renderer per column type. Selection is limited to one cell. A
 * key listener replaces Tab, arrow and Enter handling with its own moves. These moves cover only
 * the inner columns and wrap around the table's edges. A one-shot mouse listener refreshes the
 * table's UI the first time the pointer enters it, and hasNewDenies is passed on to the model.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class WcmDetailSecPanel extends JPanel implements MouseListener
{
	private WcmTable table = null;
	private WcmDetailSecModel tblModel = null;
	private JLabel granteeLabel = null;
	private SecurityMap secMap = null;
    /**
     * One row of up to five words per column, used as the header value for the multi-line header
     * renderer.
     */
    private Object[][] multiLineHeader = null;

	public WcmDetailSecPanel(SecurityMap secMap, WcmSummarySecModel secModel) throws Exception
	{
		this.secMap = secMap;
		
		granteeLabel = new JLabel();
		granteeLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
		
		// The catch rethrows unchanged, so a model failure (null arguments or no access rights)
		// ends the constructor before any table exists.
		try
		{
			tblModel = new WcmDetailSecModel(secMap, secModel);
		}
		catch (Exception e)
		{
			throw e;
		}
		
		table = new WcmTable(tblModel);
		
		table.addMouseListener(this);
		table.addKeyListener(new TabKeyListener());
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		
		// Columns are sized before the viewport is sized, so getPreferredSize reflects the widths
		// set there.
		initColumnAttributes();
		table.setPreferredScrollableViewportSize(table.getPreferredSize());
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With single selection and cell selection on, one cell is selected at a time, and the
		// navigation methods assume this.
		table.setCellSelectionEnabled(true);
		
		JScrollPane sp = new JScrollPane(table);	
		setLayout(new java.awt.BorderLayout());

		add(granteeLabel,BorderLayout.PAGE_START);
		add(sp,BorderLayout.CENTER);
	}

	private void initColumnWidth()
	{
		if (table == null)
			return;
		
		int count = tblModel.getColumnCount();
		for (int i=0; i < count; i++)
		{
			TableColumn tblColumn = table.getColumnModel().getColumn(i);
			if (tblColumn != null)
				tblColumn.setPreferredWidth(tblModel.colAttributes[i].colWidth);
		}
	}

    private void initColumnAttributes( )
    {
        if (table == null)
            return;
        
        // The header words must exist before the loop below assigns them to columns.
        initMultiLineHeader();
    
        // Reordering is off, so view column i stays model column i, which this loop and the key
        // navigation rely on.
        table.getTableHeader().setReorderingAllowed(false);
        int count = tblModel.getColumnCount();
        for (int i = 0; i < count; i++)
        {
            TableColumn tblColumn = table.getColumnModel().getColumn(i);
            if (tblColumn != null)
            {
                tblColumn.setHeaderRenderer(new WcmSummarySecPanel.HeaderRenderer());
                tblColumn.setHeaderValue(multiLineHeader[i]);
                // Min, preferred and current width are all set to colWidth, so a column cannot be
                // shrunk below its configured width.
                tblColumn.setMinWidth(tblModel.colAttributes[i].colWidth);
                tblColumn.setPreferredWidth(tblModel.colAttributes[i].colWidth);
                tblColumn.setWidth(tblModel.colAttributes[i].colWidth);
                
                String name = tblModel.colAttributes[i].colName;
                // System Allow and System Deny get CheckRenderer, Allow and Deny keep JTable's
                // default Boolean check box, and the rest get the text renderer below.
                if (name == WcmSecurityResource.COLNAME_SYSTEMALLOW ||
                		name == WcmSecurityResource.COLNAME_SYSTEMDENY)
                {
                    tblColumn.setCellRenderer(new WcmSummarySecPanel.CheckRenderer());
                }
                else if (name != WcmSecurityResource.COLNAME_ALLOW && name != WcmSecurityResource.COLNAME_DENY)
                {
                    tblColumn.setCellRenderer(
                        new DefaultTableCellRenderer()
                        {
                            public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
                            {
                                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                                // After the superclass sets text and colors, the cell takes the
                                // table's orientation, so right-to-left tables align the text to
                                // match.
                                setComponentOrientation(table.getComponentOrientation());
                                return this;
                            }
                    });
                }
            }
        }
    }
    
    private void initMultiLineHeader()
    {
        if (table == null)  return;
        
        int count = tblModel.getColumnCount();
        // Up to five words per header; with more, the extra words are dropped, and with fewer, the
        // unused slots stay null.
        int maxLine = 5;
        
        if (multiLineHeader == null)
            multiLineHeader = new Object[count][maxLine];
        
        for (int i = 0; i<count; i++)
        {
            String colName = tblModel.getColumnName(i);
            // StringTokenizer splits on whitespace, so a two-word name fills slots 0 and 1.
            StringTokenizer st = new StringTokenizer(colName);

            for (int j = 0; j < maxLine && st.hasMoreTokens(); j++)
                multiLineHeader[i][j] = st.nextToken();
        }

    }

	//Mouse Listener implementation
	public void mouseClicked(MouseEvent evt) {}
	/**
	 * The listener removes itself after the first entry, so the UI refresh runs only once.
	 */
	public void mouseEntered(MouseEvent evt) {
	        table.updateUI();
	        table.removeMouseListener(this);
	}
	public void mouseExited(MouseEvent evt) {}
	public void mousePressed(MouseEvent evt) {}
	public void mouseReleased(MouseEvent evt) {}
	
    public boolean hasNewDenies()
    {
    	return tblModel.hasNewDenies();
    }

	//Key Listener
    private class TabKeyListener extends KeyAdapter
    {
        public void keyPressed(KeyEvent evt)
        {
            int keyCode = evt.getKeyCode();

            // Shift+Tab is tested before plain Tab, and Shift+Enter before Enter. Each handled key
            // is consumed so JTable does not also move the selection.
            if ((keyCode == KeyEvent.VK_TAB && evt.isShiftDown()) || (keyCode == KeyEvent.VK_LEFT))
            {
                moveToNewColumn(false);
                evt.consume();
            }
            else if ((keyCode == KeyEvent.VK_TAB) || (keyCode == KeyEvent.VK_RIGHT))
            {
                moveToNewColumn(true);
                evt.consume();
            }
            else if (keyCode == KeyEvent.VK_ENTER && evt.isShiftDown())
            {
                moveToNewRow(false);
                evt.consume();
            }
            else if (keyCode == KeyEvent.VK_ENTER)
            {
                moveToNewRow(true);
                evt.consume();
            }
            else if ((keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN) && table.getSelectedRow() <= -1)
            {
                evt.consume();
            }
        }
    }
    
    // Navigation skips the first (permission name) and the last (notes) column.
    private void moveToNewColumn(boolean forward)
    {
        // Example with 6 columns and 7 rows: moving forward from (2,4) gives column 5, which wraps
        // to (3,1); moving back from (0,1) gives column 0, which wraps to column 4 and row -1, and
        // that becomes row 6.
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        
        if (forward)
        {
            // With nothing selected, both directions land on (0,1) without a further step.
            if (row == -1)
            {
                row = 0;
                column = 1;
            }
            else
                column++;
            
            if (column >= table.getColumnCount() - 1)
            {
                // Wrap around at right edge.
                column = 1;
                row++;
                // Proceed to first row if at bottom of table.
                if (row >= table.getRowCount())
                    row = 0;
            }
        }
        else
        {
            if (row == -1)
            {
                row = 0;
                column = 1;
            }
            else
                column--;
    
            if (column <= 0)
            {
                // Wrap around at left edge.
                column = table.getColumnCount() - 2;
                row--;      
                // Proceed to last row if at top of table.  
                if (row < 0)
                    row = table.getRowCount() - 1;
            }
        }
        
        // Select a new location.
        ListSelectionModel rowSelection = table.getSelectionModel();
        // Row and column selection are set separately; with cell selection on, together they pick
        // one cell.
        ListSelectionModel colSelection = table.getColumnModel().getSelectionModel();
        rowSelection.setSelectionInterval(row,row);
        colSelection.setSelectionInterval(column,column);
    }
    
    private void moveToNewRow(boolean forward)
    {
        // Enter moves down the column and wraps into the next inner column; with 7 rows and 6
        // columns, (6,4) goes to row 0, column 5, which wraps to column 1.
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        
        if (forward)        //move down
        {
            if (row == -1)
            {
                row = 0;
                column = 1;
            } else
                row++;
            
            if (row >= table.getRowCount() )
            {
                // Wrap around at bottom edge.
                row = 0;
                column++;
                // Proceed to first column if at right of table.
                if (column >= table.getColumnCount() - 1)
                    column = 1;
            }
        }
        else
        {
            // With nothing selected, both directions start at (0,1).
            if (row == -1)
            {
                row = 0;
                column = 1;
            } else
                    row--;
            
            if (row <= -1)
            {
                // Wrap around at top edge.
                row = table.getRowCount() - 1;
                column--;     
                // Proceed to last column if at left of table.
                if (column < 1)
                    column = table.getColumnCount() - 2;
            }
        }
        
        // Select a new location.
        ListSelectionModel rowSelection = table.getSelectionModel();
        ListSelectionModel colSelection = table.getColumnModel().getSelectionModel();
        rowSelection.setSelectionInterval(row,row);
        colSelection.setSelectionInterval(column,column);
    }

}
