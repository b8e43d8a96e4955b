package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWMouseActionListener;
import filenet.vw.toolkit.utils.VWMouseAdapter;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

//This panel displays the selectable version items of a document.
//Its model is WcmDlgVersionListModel, with which it shares information about the current node.

class WcmDlgVersionContentsPanel extends JPanel implements 
										ListSelectionListener, 
										IVWMouseActionListener,
										TableModelListener
{
		
	// Instance variables.
	private WcmDlgVersionListModel m_versionListModel;
	private VWTable	m_contentsTable;
	private WcmDlgItemImpl m_dlgItem;
	private WcmDlgVersionListDialog m_parent;
	private WcmDlgItemImpl m_selectedItem;
	
	/**
	 * Creates a new instance of WcmDlgVersionContentsPanel.
	 * @param parent the owning version list dialog.
	 * @param dlgItem the item whose versions are listed.
	 */
	public WcmDlgVersionContentsPanel(WcmDlgVersionListDialog parent, 
											    WcmDlgItemImpl dlgItem) throws WcmException
	{
		m_parent = parent;
		m_dlgItem = dlgItem;
		initLayout();
	}
		    
	/**
	 * Clear all selected items.
	 */
	public void clearSelection()
	{
		if(m_contentsTable != null)
		{
			m_contentsTable.clearSelection();
		}			
	}

	/**
	 * Displays the contents of a node.
	 * @param item the node whose contents are displayed.
	 */			
	public void displayContents(WcmDlgItemImpl item) throws WcmException
	{
		if(m_versionListModel != null)
		{
			m_versionListModel.getContents(item);
		}	
	}		
				
	/**
	 * The valueChanged method defined in the ListSelectionListener interface.
	 * @param event the ListSelectionEvent object.
	 */			
	public void valueChanged(ListSelectionEvent event)
	{
		int nRowIndex = -1;
		WcmDlgItemImpl item = null;
		
		// Events fired mid-drag are ignored, so the dialog is updated only once for the final
		// selection.
		if (event.getValueIsAdjusting())
		{
			return;
		}

		// Only the table's own row selection model is handled here.
		if(event.getSource() == m_contentsTable.getSelectionModel())
		{
			nRowIndex = m_contentsTable.getSelectedRow();
			if(nRowIndex >= 0)
			{
				// Column 0 of the model always holds the WcmDlgItemImpl itself. The other columns
				// hold strings.
				item = (WcmDlgItemImpl)(m_contentsTable.getModel().getValueAt(nRowIndex, 0));	
				// The row is stored on the item's parent, so the selection position stays recorded
				// there.
				item.getParent().setLastSelectedRow( nRowIndex );
				m_parent.enablePropertiesButton();
				m_parent.setNameText(item.getLabel());
				m_selectedItem = item;	
			}
		}
	}
	/**
	 * The doubleClickedItem method defined in the IVWMouseActionListener interface.
	 * Double clicking the item.
	 * @param event the MouseEvent object.
	 */		
	public void doubleClickedItem(MouseEvent event) 
	{
		WcmDlgItemImpl item = null;
		if(event.getSource() == m_contentsTable) 
		{
			// get the item that was clicked on.
			int nRowIndex = m_contentsTable.rowAtPoint(event.getPoint());
			// rowAtPoint returns -1 when the click falls below the last row.
			if(nRowIndex < 0)
			{
				return;
			}
			item = (WcmDlgItemImpl)m_contentsTable.getModel().getValueAt(nRowIndex, 0);
			if(item == null)
			{
				return;
			}
			// A double click only picks the item and enables Properties. It opens nothing.
			m_parent.enablePropertiesButton();
			m_selectedItem = item;
		}
	}

	/**
	 * The createPopup method defined in the IVWMouseActionListener interface.
	 * No popup is shown.
	 * @param event the MouseEvent object
	 */	
	public void createPopup(MouseEvent event)
	{	
	
	}
	     
	/**
	 * The tableChanged method defined in the TableModelListener interface.
	 * @param event the TableModelEvent object.
	 */			
	public void tableChanged( TableModelEvent event )
	{
		// identify the type of event.
		switch(event.getType())
		{
			case TableModelEvent.UPDATE:
			{
				// A change starting at row 0 refits the column widths. Passing -1 means no column
				// is being dragged, so every column shares the fit.
				if (event.getFirstRow() == 0) {
					m_contentsTable.sizeColumnsToFit(-1);
				}
				break;
			}
		}
	}

	// private methods.				
	
	/**
	 * Initialize the panel layout.
	 */
	private void initLayout()
	{		
		VWMouseAdapter mouseListener = null;
		WcmDlgItemRenderer itemRenderer = null;
		TabKeyListener tabListener = null;
		
		try
		{			
			setLayout(new BorderLayout(10, 10));
			itemRenderer = new WcmDlgItemRenderer();
			// The model lists the versions as soon as it is built, so m_parent and m_dlgItem must
			// already be set by the constructor.
			m_versionListModel = new WcmDlgVersionListModel(m_parent, m_dlgItem );
			m_versionListModel.addTableModelListener(this);
			mouseListener = new VWMouseAdapter(this);
			tabListener = new TabKeyListener();

			m_contentsTable = new VWTable(m_versionListModel);			
			m_contentsTable.setShowGrid(false);
			m_contentsTable.addKeyListener(tabListener);
			m_contentsTable.getSelectionModel().addListSelectionListener(this);
			// Single selection keeps getSelectedRow and m_selectedItem on one item.
			m_contentsTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION  );

			// Column 0 is drawn by WcmDlgItemRenderer, matched against the column class the model
			// reports for column 0.
			m_contentsTable.setDefaultRenderer( class$com$filenet$wcm$toolkit$client$ui$dlg$WcmDlgItemImpl == null ? ( class$com$filenet$wcm$toolkit$client$ui$dlg$WcmDlgItemImpl = class$( "com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl" ) ) : class$com$filenet$wcm$toolkit$client$ui$dlg$WcmDlgItemImpl, itemRenderer );
			m_contentsTable.setColumnSelectionAllowed(false);
			m_contentsTable.addMouseListener( mouseListener ); 
			JScrollPane tableScrollPane = new JScrollPane(m_contentsTable);
			add(tableScrollPane, BorderLayout.CENTER);
			
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}	
	}	
	
	/**
	 * Sets selected row programatically
	 * @param nIndex row to use as selected row
	 */
	public void setRowSelection(int nIndex)
	{
		m_contentsTable.clearSelection();
		// An out-of-range index, including -1, leaves the table with no selection.
		if (nIndex>=0 && nIndex<m_contentsTable.getRowCount())
		{
			m_contentsTable.setRowSelectionInterval(nIndex, nIndex);
		}
	}
	
	/**
	 * Gets index of current selected row
	 * @return index of the selected row
	 */
	public int getRowSelection()
	{
		return m_contentsTable.getSelectedRow();
	}

	/**
	 * Returns the last item picked by selection or double click. It is null until one is picked,
	 * and clearing the selection does not reset it.
	 */
	public WcmDlgItemImpl getSelectedItem()
	{
		return m_selectedItem;
	}
	
	/**
	 * Moves the selection one row forward or back, wrapping around at the table ends.
	 */
	private void moveToNewRow(boolean forward)
	{
		int row = m_contentsTable.getSelectedRow();
		int column = m_contentsTable.getSelectedColumn();
		// When no column is selected, column 0 is used.
		if (column == -1)
			column = 0;
		if (forward) {
			row = row + 1;
			// Wraps at both ends. With 3 rows, forward from row 2 goes to 0 and back from row 0
			// goes to 2. With no selection (-1), forward goes to row 0 and back goes to the last
			// row.
			if (row == m_contentsTable.getRowCount())
				row = 0;
		} else {
			row = row - 1;
			if (row < 0)
				row = m_contentsTable.getRowCount() - 1;
		}
		ListSelectionModel rowSelection = m_contentsTable.getSelectionModel();
		ListSelectionModel colSelection = m_contentsTable.getColumnModel().getSelectionModel();
		rowSelection.setSelectionInterval(row, row);
		colSelection.setSelectionInterval(column, column);
	}
	
	private class TabKeyListener extends KeyAdapter
	{		
		public void keyPressed(KeyEvent evt)
		{
			int keyCode = evt.getKeyCode();
			if (keyCode == KeyEvent.VK_TAB) {
				if (evt.isShiftDown()) {
					moveToNewRow(false);
				} else {
					moveToNewRow(true);
				}
				// Consuming the event keeps Tab from moving keyboard focus out of the table.
				evt.consume();
			}
		}
	}

	/**
	 * Loads a class by name for the cached static Class fields. A missing class is rethrown as
	 * NoClassDefFoundError, keeping the original cause.
	 */
	static /* synthetic */ Class class$( final String s )
    {
        try
        {
            return Class.forName( s );
        }
        catch ( final ClassNotFoundException obj )
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( obj );
        }
    }
	
	/* synthetic */ static Class class$com$filenet$wcm$toolkit$client$ui$dlg$WcmDlgItemImpl;
}
