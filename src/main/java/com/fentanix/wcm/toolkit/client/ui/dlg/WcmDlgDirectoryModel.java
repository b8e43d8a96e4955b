package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgFactory;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.ObjectStoreFilteringUtil;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.VWStringUtils;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/** 
 * The model class for the file table in the dialog box. The model maintains 
 * the list of items (files, folders) that are currently being displayed. 
 * 
 */

class WcmDlgDirectoryModel extends AbstractListModel implements TableModel
{
		private static final int NUM_OBJECTSTORE_COLUMNS = 1; 	
		private WcmDlgSelectionPanel m_selectionPanel = null;
		private WcmDlgItemChooserDialog m_itemChooserDlg = null;
	   private WcmDlgItem[] m_itemCache = null;
	   private int m_nItemCount = 0;
	   private boolean m_bFolderAndDocItemsOverMax = false;
		private EventListenerList m_tblListenerList = null;
		private ObjectStoreFilteringUtil m_objectStoreFilter = new ObjectStoreFilteringUtil(""); 
			
		/**
		 * Constructor for this file table model.
		 * @param selectionPanel
		 */
	   public WcmDlgDirectoryModel(WcmDlgSelectionPanel selectionPanel)
	   {
   	   m_selectionPanel = selectionPanel;

			if (m_selectionPanel != null)
			{
				m_itemChooserDlg = m_selectionPanel.getItemChooserDialog();
			}

		   m_tblListenerList = new EventListenerList();
		   
		   // Errors from the first scan are shown in a message box, not thrown, so construction
		   // always completes.
		   try
		   {	   
			   rescan();
		   }
		   catch (WcmException ex)
		   {
				WcmErrorUtil.showErrorMessage(m_itemChooserDlg, ex.getMessage(), m_itemChooserDlg.getTitle());		   	
		   }
		}

		/**
		 * Get the contents of the selected domain, obj stores, or folders.
		 * @param item - The containing folder for the media listing.
		 * @throws WcmException
		 */
		public void getContents(WcmDlgItemImpl item) throws WcmException
		{
			WcmDlgItem[] itemCache = null;
			
			try 
			{
	   		// The cache is cleared before the null check, so a null item leaves the model empty,
	   		// and listeners are still notified by the finally block.
	   		invalidateCache();
				
				if (item == null)
					return;

				// The finally block below restores the cursor on every path, including the early
				// return above, where the wait cursor was never set.
				m_itemChooserDlg.setWaitCursor();

				itemCache = item.list(m_itemChooserDlg.getFilterTypes());

				if (itemCache != null)
				{
					// Items of type 1 are narrowed by the visible or single object store settings,
					// and that branch always clears the over-max flag.
					if (item.getItemType() == 1)
					{
						m_itemCache = retrieveNeighborhoodItems(itemCache);
						m_bFolderAndDocItemsOverMax = false;
					}
					else
					{
						// The class filter applies only when one is set. Otherwise the listing is
						// shown unfiltered.
						if (m_itemChooserDlg.getFilterClass() != null)
							m_itemCache = retrieveObjectStoreItems(itemCache);
						else
							m_itemCache = itemCache;
						
						// Only the count is checked against the site preference maximum; every
						// item stays in the cache. With a maximum of 500, 501 items set the flag
						// and 500 do not.
						if (m_itemCache != null && 
							m_itemCache.length > WcmDlgItemImpl.getSitePreferenceDocumentMaxSize())
						{
							m_bFolderAndDocItemsOverMax = true;
						}
						else
						{
							m_bFolderAndDocItemsOverMax = false;
						}							
					}
				}
				else
				{
					m_bFolderAndDocItemsOverMax = false;
				}
				
				// The object store filter list is refreshed on every listing, even when the
				// listing came back null.
				m_objectStoreFilter.setObjectStoreFilterList(WcmDlgFactory.getObjectStoreFilterList());
			   
				// m_nItemCount must match the cache length. getElementAt, indexOf and getValueAt
				// use it as their only bound.
				if (m_itemCache != null)
		   		m_nItemCount = m_itemCache.length;
			   else
				   m_nItemCount = 0;
			}
			catch (WcmException ex)
			{
				updateUI();
				m_itemChooserDlg.restoreCursor();
				throw ex;
			}
			finally
			{
				updateUI();				
				m_itemChooserDlg.restoreCursor();
			}
	   }
	
		/**
		 * Refreshes the item list from server.
		 * @throws WcmException
		 */
		public void rescan() throws WcmException
		{
			getContents(m_selectionPanel.getCurrentDirectory());
		}

		/**
		 *  Refreshes the user interface
		 */
		public void updateUI()
		{
			// The structure event comes first because the column count depends on the current
			// directory and view mode. When the model is empty, the list range passed last is 0 to
			// -1.
			fireTableStructureChanged();
			fireTableDataChanged();
			fireContentsChanged(this, 0, m_nItemCount - 1);
		}

    /******************************************************************************
		 * AbstractListModel Impl Interface Methods
		 ******************************************************************************/

		/**
		 * Returns the number of items in this directory model
		 */
		public int getSize() { return m_nItemCount; }
		
	   /**
	    * Returns <code>true</code> if this directory model contains the specified object
	    * @param obj the <code>Object</code> to search for
	    */
		public boolean contains(Object obj)
   	{
			return indexOf(obj) >= 0;
		}

		/**
		 * Returns the index of the specified object in the directory model.
		 * @param obj the <code>Object</code> to find
		 */
		public int indexOf(Object obj)
		{
			// A null argument matches a null slot. Entries below m_nItemCount exist only when the
			// cache is non-null.
			if (obj == null) 
			{
				for (int i = 0; i < m_nItemCount; i++)
				{
	   			if (m_itemCache[i] == null)
	   				return i;
				}
			} 
			else 
			{
				for (int i = 0; i < m_nItemCount; i++)
				{
		   		// The searched object's equals method decides the match, not the item's.
		   		if (obj.equals(m_itemCache[i]))
						return i;
				}
			}
			return -1;
		}

		 /**
		  * Returns the element at the specified position in this list.
		  * @param index index of element to return
		  * @exception ArrayIndexOutOfBoundsException if the index is out of range
		  */
		public Object getElementAt (int index) throws ArrayIndexOutOfBoundsException
		{
			// Only the upper bound is checked here. A negative index reaches the array, which
			// throws; if the cache is null, null is returned instead.
			if (index >= m_nItemCount)
			{
	   			throw new ArrayIndexOutOfBoundsException(index);
		   }
				
			if (m_itemCache != null)
				return m_itemCache[index];
			else
				return null;
		}
			
		 /******************************************************************************
		  * TableModel Impl Interface Methods
		  ******************************************************************************/
		
		 /** 
		  * Add a listener to the list that's notified each time a change
		  * to the data model occurs. 
		  * @param l the TableModelListener
		  */
		public void addTableModelListener(TableModelListener l)
		{
			m_tblListenerList.add(TableModelListener.class, l);
		}

		 /** 
		  * Returns the most specific superclass for all the cell values 
		  * in the column.  This is used by the JTable to set up a 
		  * default renderer and editor for the column. 
		  * @param nColumnIndex the index of the column 
		  * @return the common ancestor class of the object values in the model.  
		  */
		public Class getColumnClass(int nColumnIndex) 
		{
	   	WcmDlgItemImpl  currentDirectory = m_selectionPanel.getCurrentDirectory();
			if (currentDirectory == null)
   			return null;

			// Column 0 carries the item itself, and every other column carries a string.
			if (nColumnIndex == 0)
				return WcmDlgItemImpl.class;
			
			return String.class;
		}

		 /** 
		  * Returns the number of columns in the model. A
		  * <code>JTable</code> uses this method to determine how many columns it
		  * should create and display by default.
		  * @return the number of columns in the model 
		  */
		public int getColumnCount()
	   {
	   	WcmDlgItemImpl  currentDirectory = m_selectionPanel.getCurrentDirectory();
			if (currentDirectory == null)
	   		return 0;
	
			/* If the current item is an Root, there is only one column
			 * to display
			 */
			if (currentDirectory.isRoot())
	   		return NUM_OBJECTSTORE_COLUMNS;
			
			// Note that the first column is always the name column so we 
			// have to add one to the number of attribute columns 
			int colNum = NUM_OBJECTSTORE_COLUMNS;
						
			/*
			 * Find out how many additional columns to display
			 */
			
		 	try 
			{
				if (m_selectionPanel.getViewMode() == 1)
				{
					// The count is one name column plus one column per attribute name. For
					// example, four detailed names give five columns.
					colNum += (((WcmDlgItemImpl)currentDirectory.getObjectStore()).getDetailedNames()).length;
				}
				else
				{
					colNum += (((WcmDlgItemImpl)currentDirectory.getObjectStore()).getVersionsNames()).length;
				}
			} 
			catch (Exception ex)
			{
				// If the names cannot be read, five attribute columns are assumed in either view
				// mode, giving six columns.
				System.out.println("WcmDlgDirectoryModel.getColumnCount Exception " + ex.getMessage());
				
				if (m_selectionPanel.getViewMode() == 1)
				{
					colNum += 5;
				}
				else 
				{
					colNum += 5;
				}
			}
			
			return colNum;
		}

		 
		 /** 
		  * Returns the name of the column at <code>nColumnIndex</code>.  This is used
		  * to initialize the table's column header name.  
		  * @param nColumnIndex the index of the column 
		  * @return the name of the column
		  */
		public String getColumnName(int nColumnIndex)
		{
	   	WcmDlgItemImpl  currentDirectory = m_selectionPanel.getCurrentDirectory();
			if (currentDirectory == null)
	   		return null;
				
			if (nColumnIndex == 0)
				return WcmResourceString.s_name;
	
			// This default, for example "Column3", stays in place when the lookup fails or the
			// index is past the names.
			String colName = "Column" + nColumnIndex;
			
		 	try 
			{
				if (m_selectionPanel.getViewMode() == 1)
				{
					// Column n reads name n-1 because column 0 is the name column.
					colName = ((WcmDlgItemImpl)currentDirectory.getObjectStore()).getDetailedNames()[nColumnIndex-1];
				}
				else
				{
					colName = ((WcmDlgItemImpl)currentDirectory.getObjectStore()).getVersionsNames()[nColumnIndex-1];
				}				
			} 
			catch (Exception ex)
			{
				System.out.println("WcmDlgDirectoryModel.getColumnName Exception " + ex.getMessage());
			}
			return colName;
		}

		 
		/** 
		 * Returns the number of rows in the model. A
		 * <code>JTable</code> uses this method to determine how many rows it
		 * should display This method should be quick, as it
		 * is called frequently during rendering.
		 * @return the number of rows in the model 
		 */
		public int getRowCount()
		{
			return getSize();
		}

		 
		/** 
		 * Returns the value for the cell at <code>nCol</code> and 
		 * <code>nRow</code>. 
		 * @param  nRow  the row whose value is to be queried 
		 * @param  nCol  the column whose value is to be queried 
		 * @return the value Object at the specified cell
		 */
		public Object getValueAt(int nRow, int nCol) 
		{
		 	if ((m_itemCache != null) && (nRow < m_nItemCount))
			{
				// The cast holds because the retrieve helpers build WcmDlgItemImpl arrays.
				WcmDlgItemImpl item = (WcmDlgItemImpl) m_itemCache[nRow];
				
	   		if (nCol == 0) 
		   		return item;
				else 
				{
					String propVal;

					if (m_selectionPanel.getViewMode() == 1)
					{	  
						// The same n-1 offset as getColumnName keeps each value under its header.
						propVal = (item.getDetailedValues())[nCol-1];
	   		   }
			   	else
	   			{
	   	   		propVal = (item.getVersionsValues())[nCol-1];
		   		}
					return (propVal);
				}
		   }
		   return null;
		}

		/**
		 * Returns true if the cell at <code>nRowIndex</code> and
		 * <code>nColumnIndex</code> 
		 * is editable.  Otherwise, <code>setValueAt</code> on the cell 
		 * will not change the value of that cell. 
		 * @param	nRowIndex		the row whose value to be queried 
		 * @param	nColumnIndex	the column whose value to be queried 
		 * @return	true if the cell is editable
		 */
		public boolean isCellEditable(int nRowIndex, int nColumnIndex)
		{
			// The model is read-only. setValueAt ignores all input.
			return false;
		}

		/**
		 * Returns true if folder and doc items are over the
		 * site preference maximum
		 * @return true if folder and doc items are over MAX
		 */
		public boolean isItemsOverMax()
	   {
			return m_bFolderAndDocItemsOverMax;
		}

		 
		 /** 
		  * Remove a listener from the list that's notified each time a 
		  * change to the data model occurs.
		  * @param l the TableModelListener
		  */
		public void removeTableModelListener(TableModelListener l)
		{
			m_tblListenerList.remove(TableModelListener.class, l);
		}

		public void setValueAt(Object	aValue, int nRowIndex, int nColumnIndex)
		{
		}

		/**
		 * Listener notifications
		 */
		private void fireTableCellUpdated(int row, int column) 
		{
			fireTableChanged(new TableModelEvent(this, row, row, column));
		}
	
		private void fireTableChanged(javax.swing.event.TableModelEvent e) 
		{
			Object[] listeners = m_tblListenerList.getListenerList();
		
			// EventListenerList stores class and listener pairs, so the loop steps by two. It
			// walks backwards, so the listener added last is notified first.
			for (int i = listeners.length-2; i>=0; i-=2) 
			{
				if (listeners[i]==TableModelListener.class) 
				{
					((TableModelListener)listeners[i+1]).tableChanged(e);
				}
			}
		}

		private void fireTableDataChanged() 
		{
			fireTableChanged(new TableModelEvent(this));
		}
	
		private void fireTableRowsInserted(int firstRow, int lastRow) 
		{
			fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
		}
	
		private void fireTableRowsUpdated(int firstRow, int lastRow) 
		{
			fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
		}
	
		private void fireTableRowsDeleted(int firstRow, int lastRow) 
		{
			fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
		}
	
		private void fireTableStructureChanged() 
		{
			fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
		}

		/**
		 * Invalidate the cache before getting new contents.
	    */
		private void invalidateCache()
		{
			m_itemCache = null;
			m_nItemCount = 0;
		}

		/**
		 * Retrieves any Domain level items, depending on the current context
		 * 
		 * @param itemCache
		 * @return WcmDlgItem[] - the visible items, or null if there are none
		 */
		private WcmDlgItem[] retrieveNeighborhoodItems(WcmDlgItem[] itemCache)
		{
			Vector 	items = null;
			String 	onlyObjStore = null;
			WcmDlgItem[] itemArray = null;
			
			try 
			{
				if (itemCache == null)
					return null;

				items = new Vector();

				// A single named store takes priority over the visible store list. Labels are
				// compared ignoring case, and only the first match is kept.
				onlyObjStore = m_itemChooserDlg.showOnlyThisObjStore();

				ObjectStores visibleObjStores = m_itemChooserDlg.getVisibleObjectStores();

				if (onlyObjStore != null) // Then restrict the view to this single obj store.
				{ 
					for (int nIndex = 0; nIndex < itemCache.length; nIndex++)
					{
						if (VWStringUtils.compareIgnoreCase(onlyObjStore,
															itemCache[nIndex].getLabel()) == 0)
						{
							items.addElement(itemCache[nIndex]);
							break;
						}
					}
				}
				else
				{
					// With no visible store list, the input array is returned unchanged.
					if (visibleObjStores == null) // If no restrictions apply, return them all.
						return itemCache;

					for (int nIndex = 0; nIndex < itemCache.length; nIndex++)
					{
						Iterator iterator = visibleObjStores.iterator();

						while (iterator.hasNext())
						{
							ObjectStore visibleObjStore = (ObjectStore) iterator.next();

							// Ids are compared ignoring case. The break adds each item at most
							// once, even if several visible stores match it.
							if (VWStringUtils.compareIgnoreCase(visibleObjStore.getId(), 
																itemCache[nIndex].getId()) == 0)
															
							{
								items.addElement(itemCache[nIndex]);
								break;
							}
						}
					}				
				}

				// An empty result becomes null, so getContents sets the count to 0. Any exception
				// also yields null, after its message is shown.
				if (!items.isEmpty())
					itemArray = (WcmDlgItem[]) items.toArray(new WcmDlgItemImpl[0]);
			}
			catch (Exception ex)
			{
				WcmErrorUtil.showErrorMessage(m_itemChooserDlg, ex.getMessage(), m_itemChooserDlg.getTitle());
			}

			return itemArray;
		}

		/**
		 * Retrieves the object store items, depending on the current context
		 * 
		 * @param itemCache
		 * @return WcmDlgItem[]
		 */
		private WcmDlgItem[] retrieveObjectStoreItems(WcmDlgItem[] itemCache)
		{
			Vector 	items = null;
			WcmDlgItem[] itemArray = null;
			
			try 
			{
				if (itemCache == null)
					return null;

				items = new Vector();

				String filterClass = m_itemChooserDlg.getFilterClass();
				
				for (int nIndex = 0; nIndex < itemCache.length; nIndex++)
				{
					// The class id is compared ignoring case. Items of object type 2 are kept
					// whatever their class.
					if (filterClass.equalsIgnoreCase(itemCache[nIndex].getWcmObject().getClassId()))
					{
						items.addElement(itemCache[nIndex]);
					}
					else if (itemCache[nIndex].getWcmObject().getObjectType() == BaseObject.TYPE_FOLDER) //get everything in the folder
					{
						items.addElement(itemCache[nIndex]);
					}
				}				

				if (!items.isEmpty())
					itemArray = (WcmDlgItem[]) items.toArray(new WcmDlgItemImpl[0]);
			}
			catch (Exception ex) 
			{
				System.out.println("WcmDlgDirectoryModel.retrieveObjectStoreItems Exception " + ex.getMessage());
				WcmErrorUtil.showErrorMessage(m_itemChooserDlg, ex.getMessage(), m_itemChooserDlg.getTitle());
			}

			return itemArray;
		}

}
