package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import javax.swing.AbstractListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This class implements the WcmDlgVersionListModel. 
 * It is the model for the JList and JTable of the WcmDlgVersionContentsPanel.
 * 
 **/
class WcmDlgVersionListModel extends AbstractListModel implements TableModel {

   /**
    * Column 0 is the name column. Any further columns come from the object store's version names.
    */
   private static final int NUM_OBJECTSTORE_COLUMNS = 1;
   private WcmDlgItem[]     m_itemCache;
   private int              m_nItemCount = 0;
   private EventListenerList m_tblListenerList ;
   private WcmDlgItemImpl    m_dlgItem;
   private int []           m_filterTypes;
   private WcmDlgVersionListDialog m_parent;
   
   /**
    * Constructor.
    * 
    * @param parent (WcmDlgVersionListDialog) : the parent dialog
    * @param dlgItem (WcmDlgItemImpl) : the container item
    * 
    * <p>
    * 
    **/
   public WcmDlgVersionListModel(WcmDlgVersionListDialog parent, WcmDlgItemImpl dlgItem) {
      m_parent = parent;
      m_dlgItem = dlgItem;
      m_tblListenerList = new EventListenerList();
      
      try {
         // Rows are loaded at construction. On failure an error message is shown and the model
         // stays empty. No table listener is registered yet, so these first events reach no table.
         rescan();
      } catch (WcmException e) {
         WcmErrorUtil.showErrorMessage(m_parent, e.getMessage(), m_parent.getTitle());
      }
    }
   
   
   public void getContents(WcmDlgItemImpl item) throws WcmException {
      WcmDlgItem [] itemCache = null;
      
      try {
         // The cache is cleared first, so a null item or a failed list leaves zero rows. The
         // finally clause calls updateUI on every path, and a WcmException also calls it in the
         // catch before being rethrown.
         invalidateCache(); // Invalidate all the other data cache
      try {
      if (item == null) 
         return;
      
      itemCache = item.list(m_filterTypes); 
      // A null result keeps the cache null, because it was already invalidated, and the count
      // becomes 0.
      if (itemCache != null)
         m_itemCache = itemCache;
      
      if (m_itemCache != null)
         m_nItemCount = m_itemCache.length;
      else 
         m_nItemCount = 0;
      } catch (WcmException e) 
         { updateUI(); throw e; }
      } finally { updateUI(); }
   }
   
   public void rescan() throws WcmException {
      getContents(m_dlgItem); 
   } // re-get the old contents, for new contents, use getContents()
   
   /**
    * Update UI of this model.  
    * 
    **/
   public void updateUI() {
      // The structure event comes first, so the table rebuilds its columns from getColumnCount
      // before the data event. The data event's first row 0 makes the panel resize its columns.
      fireTableStructureChanged();
      fireTableDataChanged();
      // With no items the range is 0 to -1.
      fireContentsChanged(this,0,m_nItemCount-1);
   }

   /**
    * Get size of the cache array.
    * 
    * <p>
    * 
    * @return size of the cache array
    * 
    **/
   public int getSize() {
      return m_nItemCount;
   }

   /**
    * Check if obj is contained in the cache array.
    * 
    * @param obj (Object) : object to be searched
    * 
    * <p>
    * 
    * @return true if obj is in the cache array, false otherwise
    * 
    **/
   public boolean contains(Object obj) {
      return indexOf(obj) >= 0;
   }

   /**
    * Find the index of the object in the cache array.
    * 
    * @param obj (Object) : object to be searched
    * 
    * <p>
    * 
    * @return the index of the object in the cache array
    * 
    **/
   public int indexOf(Object obj) {
      // A null argument matches null slots. Otherwise the argument's equals is used, and only the
      // first m_nItemCount entries are searched.
      if (obj == null) {
          for (int i = 0 ; i < m_nItemCount; i++)
              if (m_itemCache[i]==null)
                  return i;
      } else {
          for (int i = 0 ; i < m_nItemCount; i++)
              if (obj.equals(m_itemCache[i]))
                  return i;
      }
      return -1;
   }

   /**
    * Returns the element at the specified position in this list.
    *
    * <p>
    *
    * @param	index index of element to return.
    *
    * @return	the element at the specified position in this list.
    * @exception ArrayIndexOutOfBoundsException 
    *            if the specified index is out of range
    *            (<tt>index &lt; 0 || index &gt;= listModel.getSize()</tt>). 
    *
    **/
   public Object getElementAt(int index) 
       throws ArrayIndexOutOfBoundsException 
   {
      if (index >= m_nItemCount)
         throw new ArrayIndexOutOfBoundsException(index);
      
      if (m_itemCache != null)
         return m_itemCache[index];
      else
         return null;
   }

   /**
    * Registers listener with this model as the listener to be notified
    * of changes to this model.
    *
    * @param listener  the TableModelListener
    *
    **/
   public void addTableModelListener(TableModelListener listener) {
      m_tblListenerList.add(TableModelListener.class, listener);
   }
   
   /**
    * This method is used to return the class for a certain column of
    * the table.
    *
    * @param nColumnIndex  the column for which class information is
    *        returned
    * @return  the class of the specfied column 
    *
    **/
   public Class getColumnClass(int nColumnIndex) {
      // Without an item the table has no columns, matching getColumnCount returning 0.
      if (m_dlgItem == null)
        return null;
      
      if (nColumnIndex == 0)
        return WcmDlgItemImpl.class;
      else
        return String.class;
   }

   /**
    * This method is used to return the number of columns in the table.
    *
    * @return  the number of columns 
    *
    **/
   public int getColumnCount() {
      if (m_dlgItem == null)
        return 0;
     
      // Root items show only the name column.
      if (m_dlgItem.isRoot()) 
         return NUM_OBJECTSTORE_COLUMNS;
      else {
        int colNum = NUM_OBJECTSTORE_COLUMNS ;
        try {
           // For example, 3 version names give 4 columns. If the lookup throws, 1 + 5 = 6 columns
           // are reported, and getColumnName names the extras "Column1" to "Column5".
           colNum += ((WcmDlgItemImpl)m_dlgItem.getObjectStore()).getVersionsNames().length;
        } catch (Exception ex) {
           System.out.println("WcmDlgVersionListModel.getColumnCount Exception " + ex.getMessage());
           colNum += 5; // put 5 dummy columns
        }
        return colNum;
      }
   }

   /**
    * This method is used to return the column name of the specified
    * column number.
    *
    * @param nColumnIndex  the column number for the column name
    * @return  the column name
    *
    **/
   public String getColumnName(int nColumnIndex) {
      if (m_dlgItem == null)
        return null;
     
      if (nColumnIndex == 0)
         return WcmResourceString.s_name;
      else {
         String colName = "Column" + nColumnIndex;
         try {
             // Column n shows version name n-1 because column 0 is the name.
             colName = ((WcmDlgItemImpl)m_dlgItem.getObjectStore()).getVersionsNames()[nColumnIndex-1];
         } catch (Exception ex) {
            System.out.println("WcmDlgVersionListModel.getColumnName Exception " + ex.getMessage());
         }
         return colName;
      }
   }

   /**
    * This method is used to return the number of rows in the table. 
    * Because this is a JTableModel, we need a getRowCount.
    * This is actually equivalent to getSize().
    *
    * @return  the number of rows 
    *
    **/
   public int getRowCount() {
      return getSize();
   }

   /**
    * This method is used to return the value of the specified cell 
    * in the table.
    *
    * @param  nRow  the row index to the cell
    * @param  nCol  the column index to the cell
    * @return  the cell value
    *
    **/
   public Object getValueAt(int nRow, int nCol) {
      // Rows past the count, and any row while the cache is null, give null.
      if ( m_itemCache != null && nRow < m_nItemCount) {
         // Cache entries are cast to WcmDlgItemImpl even though the array is typed WcmDlgItem.
         WcmDlgItemImpl item = (WcmDlgItemImpl) m_itemCache[nRow];
         if (nCol == 0) {
            return item;
         } else {
            // Column n reads value n-1, matching getColumnName's use of the version names.
            String propVal = item.getVersionsValues()[nCol-1];
            return propVal;
         }
      }
      return null;
   }

   /**
    * This method is used to tell whether the specified cell is
    * editable.  Always returns false because we don't allow editing
    * in the cell in the WcmDlgVersionContentsPanel.
    *
    * @return  false
    *
    **/
   public boolean isCellEditable(int nRowIndex, int nColumnIndex) {
      return false;
   }

   /**
    * Removes listener from this model's list of listeners.
    *
    * @param listener  the TableModelListener
    *
    **/
   public void removeTableModelListener(TableModelListener listener) {
      m_tblListenerList.remove(TableModelListener.class, listener);
   }


   /**
    * This method is used to set the cell value which is not
    * used here.
    *
    * @param aValue  the new cell value
    * @param nRowIndex  the row index to the cell
    * @param nColumnIndex  the column index to the cell
    *
    **/
   public void setValueAt(Object aValue, int nRowIndex, int nColumnIndex) {
   }
   
   /**
    * Fires update on specified cell in the TableModel.
    *
    * @param  nRow  the row index to the cell
    * @param  nCol  the column index to the cell
    *
    **/
   private void fireTableCellUpdated(int nRow, int nCol)
   {
        fireTableChanged(new TableModelEvent(this, nRow, nRow, nCol));
   }


   /** 
    * Fires table changed event.
    *
    * @param evt  the TableModelEvent
    *
    **/
   private void fireTableChanged(TableModelEvent evt)
   {
      
        Object[] listeners = m_tblListenerList.getListenerList();
        // The listener list holds class/listener pairs, so it steps by 2 and the listener is at
        // i+1. Listeners are notified last-added first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == TableModelListener.class)
                ((TableModelListener)listeners[i+1]).tableChanged(evt);
   }


   /**
    * Tells listeners that table data have changed.
    *
    **/
   private void fireTableDataChanged() 
   {
      fireTableChanged(new TableModelEvent(this));
   }


   /**
    * Fires insert on specified rows in the TableModel.
    *
    * @param nFirstRow  the first row index that was inserted
    * @param nLastRow  the last row index that was inserted
    *
    **/
   private void fireTableRowsInserted(int nFirstRow, int nLastRow) 
   {
      fireTableChanged(new TableModelEvent(this, nFirstRow, nLastRow,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
   }


   /**
    * Fires update on specified rows in the TableModel.
    *
    * @param nFirstRow  the first row index that was changed
    * @param nLastRow  the last row index that was changed
    *
    **/
   private void fireTableRowsUpdated(int nFirstRow, int nLastRow)
   {
        fireTableChanged(new TableModelEvent(this, nFirstRow, nLastRow,
                         TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
   }


   /**
    * Fires delete on specified rows in the TableModel.
    *
    * @param nFirstRow  the first row index that was changed
    * @param nLastRow  the last row index that was changed
    *
    **/
   private void fireTableRowsDeleted(int nFirstRow, int nLastRow) 
   {
      fireTableChanged(new TableModelEvent(this, nFirstRow, nLastRow,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
   }
  
   
   /**
    * Fires that table structure has changed event.
    *
    **/
   private void fireTableStructureChanged() 
   {
      // A HEADER_ROW event has first row -1, which JTable treats as a structure change. The
      // panel's tableChanged ignores it.
      fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
   }
   
   /**
    * Sets the itemCache to null to denote invalidate cache.   
    *
    **/
   private void invalidateCache() {
      // The count is reset together with the cache so that no index up to the count reaches a null
      // array.
      m_itemCache = null;
      m_nItemCount = 0;
   }

}
