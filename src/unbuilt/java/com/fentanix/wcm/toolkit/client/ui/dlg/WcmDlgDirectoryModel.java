/*
 * Presents the item chooser's current directory as both a Swing list model and a table model, so
 * one cached result backs both views. The constructor calls rescan, which asks the selection panel
 * for its current directory and passes it to getContents. getContents lists that item, filters the
 * result and stores it in m_itemCache and m_nItemCount, which every list and table accessor reads.
 * Neighborhood items (type 1) are narrowed to a single named or visible object store; other
 * listings are narrowed by the dialog's filter class and checked against the site maximum. Columns
 * come from the current directory's object store, with the detailed or versions names chosen by
 * view mode.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgFactory;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.ObjectStoreFilteringUtil;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.VWSessionInfo;
import filenet.vw.toolkit.utils.VWStringUtils;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * <code>WcmDlgDirectoryModel</code> implements a model containing a directory
 * contents.
 */
class WcmDlgDirectoryModel extends AbstractListModel implements TableModel {

	private static final int NUM_OBJECTSTORE_COLUMNS = 1;
	private WcmDlgSelectionPanel m_selectionPanel = null;
	private WcmDlgItemChooserDialog m_itemChooserDlg = null;
	private WcmDlgItem[] m_itemCache = null;
	private int m_nItemCount = 0;
	/**
	 * True only after a listing that is not a neighborhood holds more items than the site
	 * preference maximum; each call to getContents resets it.
	 */
	private boolean m_bFolderAndDocItemsOverMax = false;

	/**
	 * Table listeners are kept apart because AbstractListModel only tracks list data listeners;
	 * fireTableChanged walks this list.
	 */
	private EventListenerList m_tblListenerList = null;


	private ObjectStoreFilteringUtil m_objectStoreFilter = new ObjectStoreFilteringUtil("");


	public WcmDlgDirectoryModel(WcmDlgSelectionPanel selectionPanel) {
		m_selectionPanel = selectionPanel;
		if (m_selectionPanel != null)
			m_itemChooserDlg = m_selectionPanel.getItemChooserDialog();

		m_tblListenerList = new EventListenerList();	

		try {

			// The model fills itself at once, and a failure is shown in a dialog rather than
			// thrown, so construction still succeeds with an empty cache.
			rescan();

		} catch (WcmException ex) {    
			// Show any error that was encountered while listing the items.
			WcmErrorUtil.showErrorMessage(m_itemChooserDlg, ex.getMessage(), m_itemChooserDlg.getTitle());
		}
	}

	public void getContents(WcmDlgItemImpl item) throws WcmException {

		WcmDlgItem[] itemCache = null;

		try {

			// Must invalidate cache first, in case list throws an exception
			invalidateCache();
			if (item == null)
				return;

			m_itemChooserDlg.setWaitCursor();
			// The listing is restricted to the item types the chooser dialog asks for.
			itemCache = item.list(m_itemChooserDlg.getFilterTypes());


			if (itemCache != null) {   

				// Neighborhood listings skip the size check, so the over-max flag is always false
				// for them.
				if( item.getItemType() == 1 ) {      
					m_itemCache  = retrieveNeighborhoodItems(itemCache);
					m_bFolderAndDocItemsOverMax = false;
				}
				else {

					// Without a filter class the listing is kept as is.
					if ( m_itemChooserDlg.getFilterClass() != null ) {
						m_itemCache = retrieveObjectStoreItems(itemCache);
					}
					else {
						m_itemCache = itemCache;
					}

					// flag whether the retrieved items exceed the site preference maximum
					if( m_itemCache != null) {
						if(m_itemCache.length > WcmDlgItemImpl.getSitePreferenceDocumentMaxSize() ) {
							m_bFolderAndDocItemsOverMax = true;
						}
						else {
							m_bFolderAndDocItemsOverMax = false;
						}
					}
					else {
						m_bFolderAndDocItemsOverMax = false;
					}
				}    
			}
			else {
				m_bFolderAndDocItemsOverMax = false;
			}


			m_objectStoreFilter.setObjectStoreFilterList(WcmDlgFactory.getObjectStoreFilterList());


			// The count is derived from the filtered cache, which can be null when the filters
			// matched nothing.
			if (m_itemCache != null) {
				m_nItemCount = m_itemCache.length;
			} else {
				m_nItemCount = 0;
			}


		}  catch (WcmException ex) {

			// The cache was already emptied, so listeners are refreshed to zero rows before the
			// exception reaches the caller.
			updateUI();
			m_itemChooserDlg.restoreCursor();
			throw ex;
		}
		finally {

			// This also runs after the early return for a null item, so views refresh to an empty
			// model and the cursor is restored.
			updateUI();
			m_itemChooserDlg.restoreCursor();
		}
	}
	public void rescan() throws WcmException {    
		// Reset model's contents; rescan the current directory.
		getContents(m_selectionPanel.getCurrentDirectory());
	}

	/**
	 * The structure event comes first because the column count and names depend on the current
	 * directory and view mode.
	 */
	public void updateUI() {
		// Update table.
		fireTableStructureChanged();
		fireTableDataChanged();
		// Update list.
		fireContentsChanged(this, 0, m_nItemCount - 1);
	}

	public int getSize() {
		return m_nItemCount;
	}

	public boolean contains(Object obj) {
		return (indexOf(obj) >= 0);
	}

	/**
	 * Uses equals on the given object, and a null argument matches the first null slot; only the
	 * first m_nItemCount entries are searched.
	 */
	public int indexOf(Object obj) {
		if (obj == null) {
			for (int i = 0; i < m_nItemCount; i++)
				if (m_itemCache[i] == null)
					return i;
		} else {
			for (int i = 0; i < m_nItemCount; i++)
				if (obj.equals(m_itemCache[i]))
					return i;
		}
		return -1;
	}

	/**
	 * An index at or past the count throws, and a missing cache yields null instead of an
	 * exception.
	 */
	public Object getElementAt(int index) throws ArrayIndexOutOfBoundsException {

		if (index >= m_nItemCount)
			throw new ArrayIndexOutOfBoundsException(index);
		if (m_itemCache != null) {
			return m_itemCache[index];
		} else {
			return null;
		}

	}


	public void addTableModelListener(TableModelListener l) {
		m_tblListenerList.add(TableModelListener.class, l);
	}

	/**
	 * Returns null while no directory is current; column 0 holds the item itself and every other
	 * column holds text.
	 */
	public Class getColumnClass(int nColumnIndex) {
		WcmDlgItemImpl currentDirectory = m_selectionPanel.getCurrentDirectory();

		if (currentDirectory == null)
			return null;

		if (nColumnIndex == 0)
			return WcmDlgItemImpl.class;
		else
			return String.class;
	}

	/**
	 * Root directories show only the name column. Elsewhere the name column is added to the object
	 * store's column names: with four detailed names in view mode 1 the count is 1 + 4 = 5.
	 */
	public int getColumnCount() {
		WcmDlgItemImpl currentDirectory = m_selectionPanel.getCurrentDirectory();

		if (currentDirectory == null) {
			return 0;
		}
		else if (currentDirectory.isRoot()) {
			return NUM_OBJECTSTORE_COLUMNS;
		}
		else {
			int colNum = NUM_OBJECTSTORE_COLUMNS;
			try {
				if ( m_selectionPanel.getViewMode() == 1 ) {
					// add the default number of columns displayed in details view mode
					colNum += ((WcmDlgItemImpl)currentDirectory.getObjectStore()).getDetailedNames().length;
				}
				else {
					// add the default number of columns displayed in any other view mode
					colNum += ((WcmDlgItemImpl)currentDirectory.getObjectStore()).getVersionsNames().length;
				}          
			} catch (Exception ex) {
				// If the names cannot be read, five extra columns are assumed in either mode,
				// giving 6.
				System.out.println("WcmDlgDirectoryModel.getColumnCount Exception " + ex.getMessage());
				if ( m_selectionPanel.getViewMode() == 1 ) {    
					colNum += 5;
				}
				else {
					colNum += 5;
				}
			}
			return colNum;
		}  
	}

	public String getColumnName(int nColumnIndex) {
		WcmDlgItemImpl currentDirectory = m_selectionPanel.getCurrentDirectory();
		if (currentDirectory == null)
			return null;

		if (nColumnIndex == 0)
			return WcmResourceString.s_name;

		// Stays as the fallback if lookup fails, for example "Column3" for index 3.
		String colName = "Column" + nColumnIndex;
		try {
			VWSessionInfo vwSessionInfo = null;
			if(m_itemChooserDlg != null) {
				vwSessionInfo = m_itemChooserDlg.getVWSessionInfo();
			}

			if (m_selectionPanel.getViewMode() == 1) {
				// Display names are offset by one for the name column, so column 3 reads element
				// 2.
				colName = ((WcmDlgItemImpl)currentDirectory.getObjectStore()).getDetailedDisplayNames(vwSessionInfo)[nColumnIndex - 1];
			}
			else {
				colName = ((WcmDlgItemImpl)currentDirectory.getObjectStore()).getVersionsDisplayNames(vwSessionInfo)[nColumnIndex - 1];
			}
		} catch (Exception ex) {
			System.out.println("WcmDlgDirectoryModel.getColumnName Exception " + ex.getMessage());     
		}
		return colName;
	}

	public int getRowCount() {
		return getSize();
	}

	/**
	 * Rows at or past the count, or an empty cache, give null. Value arrays are offset by one like
	 * the column names, so column 2 reads element 1 of the detailed or versions values.
	 */
	public Object getValueAt(int nRow, int nCol) {      
		if ((m_itemCache != null) && (nRow < m_nItemCount)) {
			WcmDlgItemImpl item = (WcmDlgItemImpl) m_itemCache[nRow];
			if (nCol == 0)
				return item;
			else {
				String propVal;
				if (m_selectionPanel.getViewMode() == 1) {
					propVal = item.getDetailedValues()[nCol - 1];
				}
				else {
					propVal = item.getVersionsValues()[nCol-1];
				}

				return propVal;
			}
		} else
			return null;
	}

	public boolean isCellEditable(int nRowIndex, int nColumnIndex) {
		// Cells are read-only.
		return false;
	}

	public boolean isItemsOverMax()  {
		return  m_bFolderAndDocItemsOverMax;
	}


	public void removeTableModelListener(TableModelListener l) {
		m_tblListenerList.remove(TableModelListener.class, l);
	}

	/**
	 * Does nothing, matching isCellEditable, which marks every cell read-only.
	 */
	public void setValueAt(Object aValue, int nRowIndex, int nColumnIndex) {
	}

	// Notifies all listeners that the value of the cell in the table model
	// has changed.
	private void fireTableCellUpdated(int row, int column) {
		fireTableChanged(new TableModelEvent(this, row, row, column));
	}

	// Forwards the given notification event to all TableModelListeners that
	// registered themselves as listeners for this table model.
	private void fireTableChanged(TableModelEvent e) {
		// The listener list stores class and listener in pairs, so the loop starts at length minus
		// two and steps by two; with two listeners (length 4) it visits index 2, then 0.
		Object[] listeners = m_tblListenerList.getListenerList();


		// Process the listeners last to first, notifying those
		// that are interested in this event.

		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==TableModelListener.class) {
				((TableModelListener) listeners[i+1]).tableChanged(e);
			}
		}
	}

	// Notifies all listeners that the table's data has changed.
	private void fireTableDataChanged() {
		fireTableChanged(new TableModelEvent(this));
	}

	private void fireTableRowsInserted(int firstRow, int lastRow) {

		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	}

	private void fireTableRowsUpdated(int firstRow, int lastRow) {

		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
	}

	private void fireTableRowsDeleted(int firstRow, int lastRow) {

		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
	}

	private void fireTableStructureChanged() {

		// A header row event lets a JTable rebuild its columns from getColumnCount and
		// getColumnName.
		fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}

	/**
	 * Clearing both fields keeps getSize and the accessors from exposing a stale listing if
	 * listing later fails.
	 */
	private void invalidateCache() {
		m_itemCache = null;
		m_nItemCount = 0;
	}  

	private WcmDlgItem[] retrieveNeighborhoodItems(WcmDlgItem[] itemCache) 
	{ 

		Vector items = null;
		String onlyObjStore = null;
		WcmDlgItem[] itemArray = null;

		try {

			if ( itemCache == null ) { 
				return null;
			}

			items = new Vector(); 
			// A named store takes priority over the visible store list.
			onlyObjStore = m_itemChooserDlg.showOnlyThisObjStore();
			ObjectStores visibleObjStores = m_itemChooserDlg.getVisibleObjectStores(); 

			if ( onlyObjStore != null ) {    

				for (int nIndex=0; nIndex < itemCache.length; nIndex++) {          


					// Labels are compared ignoring case, and the loop stops at the first match, so
					// at most one item is kept.
					if(VWStringUtils.compareIgnoreCase(onlyObjStore,itemCache[nIndex].getLabel()) == 0) {
						items.addElement(itemCache[nIndex]);
						break;
					}
				}  
			}	
			else if( visibleObjStores != null ) {

				for (int nIndex=0; nIndex < itemCache.length; nIndex++) {  


					for (Iterator iterator = visibleObjStores.iterator(); iterator.hasNext(); ) {
						ObjectStore visibleObjStore = (ObjectStore) iterator.next();

						// Visible stores are matched by id ignoring case, and the inner break
						// keeps each item at most once.
						if(VWStringUtils.compareIgnoreCase(visibleObjStore.getId(), itemCache[nIndex].getId()) == 0) {
							items.addElement(itemCache[nIndex]);
							break;
						}
					}
				} 
			}
			else {
				// returns the neighborhood list unchanged if the visible objectstores list is not provided 
				return itemCache; 
			}

			if( !items.isEmpty() ) {
				// With no matches the result stays null, which getContents turns into a count of
				// zero. The array's runtime type is WcmDlgItemImpl[], so any other item type
				// raises ArrayStoreException, caught below.
				itemArray = (WcmDlgItem[])items.toArray(new WcmDlgItemImpl[0]);
			}

		}
		catch (Exception ex) {
			// On failure the error is shown and null is returned, leaving the view empty.
			WcmErrorUtil.showErrorMessage(m_itemChooserDlg, ex.getMessage(), m_itemChooserDlg.getTitle());
		}

		return itemArray;
	}

	private WcmDlgItem[] retrieveObjectStoreItems(WcmDlgItem[] itemCache) {

		Vector items = null;
		WcmDlgItem[] itemArray = null;

		try {

			if ( itemCache == null ) { 
				return null;
			}

			items = new Vector();

			String filterClass = m_itemChooserDlg.getFilterClass();

			for (int nIndex=0; nIndex < itemCache.length; nIndex++) {          

				// An item is kept if its class id equals the filter class ignoring case, or if its
				// object type is 2; all other items are dropped.
				if(filterClass.equalsIgnoreCase(itemCache[nIndex].getWcmObject().getClassId())) 
				{
					items.addElement(itemCache[nIndex]);                     
				}
				else if (itemCache[nIndex].getWcmObject().getObjectType() == 2)
				{
					items.addElement(itemCache[nIndex]);     
				}

			}  

			if( !items.isEmpty() ) {
				itemArray = (WcmDlgItem[])items.toArray(new WcmDlgItemImpl[0]);
			}
		}
		catch (Exception ex) {
			System.out.println("WcmDlgDirectoryModel.retrieveObjectStoreItems Exception " + ex.getMessage());     
			WcmErrorUtil.showErrorMessage(m_itemChooserDlg, ex.getMessage(), m_itemChooserDlg.getTitle());
		}

		return itemArray;
	}
}
