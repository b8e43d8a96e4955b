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
 * Serves as both list model and table model over one cache of the listed items. Table listeners
 * are kept in m_tblListenerList, apart from the list listeners held by AbstractListModel.
 */
class WcmDlgVersionListModel extends AbstractListModel implements TableModel
{

	private static final int NUM_OBJECTSTORE_COLUMNS = 1;
	private WcmDlgItem[] m_itemCache;
	private int m_nItemCount = 0;
	private EventListenerList m_tblListenerList;
	private WcmDlgItemImpl m_dlgItem;
	private int [] m_filterTypes;
	
	private WcmDlgVersionListDialog m_parent;
	/**
	 * Creates a new instance of WcmDlgVersionListModel.
	 * @param parent the owning version list dialog.
	 * @param dlgItem the item whose versions are listed.
	 */
	public WcmDlgVersionListModel(WcmDlgVersionListDialog parent, WcmDlgItemImpl dlgItem)
	{
		m_parent = parent;
		m_dlgItem = dlgItem;
		m_tblListenerList = new EventListenerList();
		try
		{
			// A listing error during construction is shown to the user instead of thrown, leaving
			// the model with zero rows.
			rescan();
		} 
		catch (WcmException ex) 
		{
			WcmErrorUtil.showErrorMessage(m_parent, ex.getMessage(), m_parent.getTitle()); 
		}
	}
		
	/**
	 * Retrieve the child items of the given item into the cache
	 * and refresh the listeners.
	 *	
	 * @param item the item to list.
	 */				
	public void getContents(WcmDlgItemImpl item) throws WcmException
	{		
	    WcmDlgItem[] itemCache = null;
	    		
		try 
		{
			// The cache is cleared first, so a null item or a failed listing leaves zero rows.
			invalidateCache();
			if(item == null) 
			{
				return;	//done
			}
		
			itemCache = item.list(m_filterTypes);

			// A null listing keeps the cache cleared above.
			if(itemCache != null)
			{
				m_itemCache = itemCache;
			}
			if(m_itemCache != null)
			{
				m_nItemCount = m_itemCache.length;
			}
			else
			{
				m_nItemCount = 0;
			}
		}
		catch( WcmException ex )
		{
			// Listeners are refreshed before the exception is rethrown, and the finally block
			// refreshes them again.
			updateUI();
			throw ex;
		}
		finally 
		{
			updateUI();	
		}
	}

	/**
	 * Method for a rescan of the current contents.
	 * This is exactly the same as getContents()
	 */
	public void rescan() throws WcmException
	{
		getContents(m_dlgItem);
	}

	/**
	 * Refresh the user interface components of the model, in particular,
	 * rebuild the columns and refresh the rows. 
	 */
	public void updateUI() 
	{
		// now update the model.
		fireTableStructureChanged();
		fireTableDataChanged();
		// With no items, the range passed is 0 to -1.
		fireContentsChanged(this, 0, m_nItemCount-1);
	}	
		
	
	/**
	 * Returns the length of the list.
	 * @see javax.swing.ListModel#getSize
	 */
    public int getSize() 
    {
		return m_nItemCount;
	}

	/**
	 * Returns true if the specified object is in the list.
	 */
    	public boolean contains(Object obj) 
    	{ 
      	  return( indexOf(obj) >= 0 ); 
    	}

	/**
	 * Returns the index of the specified object.
	 */
	public int indexOf(Object obj) 
	{
		if (obj == null) 
		{
			for(int i = 0; i < m_nItemCount; i++) 
			{
		    	if(m_itemCache[i] == null) 
		    	{
					return i;
	            	}
	        	}
                } 
		else 
	       {
			for(int i = 0; i < m_nItemCount; i++) 
			{
		   	 	if(obj.equals(m_itemCache[i])) 
		    		{
					return i;
	        		}	
			}
	        }
	         return -1;
    	}

	/**
	 * Returns the value at the specified index.
	 * @see javax.swing.ListModel#getElementAt
	 */
    	public Object getElementAt(int index) throws ArrayIndexOutOfBoundsException 
    	{ 
	        // Any index at or past the item count throws, whatever the cache array length.
	        if (index >= m_nItemCount) 
	        	throw new ArrayIndexOutOfBoundsException(index);
		if ( m_itemCache != null )
			return m_itemCache[ index ];
		else
       			return null;	
    	}

	/**
	 * Add a TableModel listener.
	 */
	public void addTableModelListener( TableModelListener l )
	{
		m_tblListenerList.add( class$javax$swing$event$TableModelListener == null ? ( class$javax$swing$event$TableModelListener = class$( "javax.swing.event.TableModelListener" ) ) : class$javax$swing$event$TableModelListener, l );
	}

	/**
   	 * getColumnClass
	 */
    	public Class getColumnClass( int nColumnIndex )
    	{
	        if ( m_dlgItem == null )
       		     return null;
		if ( nColumnIndex == 0 )
			return class$com$filenet$wcm$toolkit$client$ui$dlg$WcmDlgItemImpl == null ? ( class$com$filenet$wcm$toolkit$client$ui$dlg$WcmDlgItemImpl = class$( "com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl" ) ) : class$com$filenet$wcm$toolkit$client$ui$dlg$WcmDlgItemImpl;
		else
			return class$java$lang$String == null ? ( class$java$lang$String = class$( "java.lang.String" ) ) : class$java$lang$String;
	}
         
	/**
	 * getColumnCount 
	 */	
	public int getColumnCount()
	{
	    	if ( m_dlgItem == null )
	            return 0;

		// A root item shows only the name column.
		if ( m_dlgItem.isRoot() )
		   return( NUM_OBJECTSTORE_COLUMNS );
		
		int colNum = NUM_OBJECTSTORE_COLUMNS;
		try
		{
			// Adds one column per version name of the object store. If the lookup fails, 5 are
			// assumed, giving 1 + 5 = 6 columns.
			colNum += ( (WcmDlgItemImpl)(m_dlgItem.getObjectStore()) ).getVersionsNames().length;
		}
		catch ( Exception ex )
		{
		   System.out.println( "WcmDlgVersionListModel.getColumnCount Exception " + ex.getMessage() );
		   colNum += 5;
		}
		return(colNum);
	}

	/**
	 * getColumnName
	 */		
	public String getColumnName( int nColumnIndex )
	{
		if ( m_dlgItem == null )
			return null; 
		
		if ( nColumnIndex == 0 )
			return WcmResourceString.s_name;
			
		// This placeholder stays when the lookup fails, for example "Column3".
		String colName = "Column" + nColumnIndex;
		try
		{
			// Column n maps to version name n-1, because column 0 is the name column.
			colName = ( (WcmDlgItemImpl)(m_dlgItem.getObjectStore()) ).getVersionsNames()[nColumnIndex-1];
		}
		catch ( Exception ex )
		{
		   System.out.println( "WcmDlgVersionListModel.getColumnName Exception " + ex.getMessage() );
		}
		return( colName );
	}
	
	/**
	 * getRowCount
	 */
	public int getRowCount()
	{
		return (getSize());
	}
	
	/**
	 * getValueAt
	 */
	public Object getValueAt( int nRow, int nCol )
	{
		if ( ( m_itemCache != null ) && ( nRow < m_nItemCount ) )
		{
			// Column 0 returns the item itself for the item renderer. Column n returns version
			// value n-1.
			WcmDlgItemImpl item = (WcmDlgItemImpl)(m_itemCache[nRow]);
			if ( nCol == 0 )
				return item;
			String propVal = item.getVersionsValues()[nCol-1];
			return( propVal );
		}
		else
			return null;
	}

	/**
	 * isCellEditable
	 */
	public boolean isCellEditable( int nRowIndex, int nColumnIndex )
	{
		return( false );
	}
        
    /**
     * Remove a TableModel listener.
     */
	public void removeTableModelListener( TableModelListener l )
	{
		m_tblListenerList.remove( class$javax$swing$event$TableModelListener == null ? ( class$javax$swing$event$TableModelListener = class$( "javax.swing.event.TableModelListener" ) ) : class$javax$swing$event$TableModelListener, l );
	}

	public void setValueAt( Object aValue, int nRowIndex, int nColumnIndex ){
		// not required. the table is read only.
	};


	// private methods.
	
	private void fireTableCellUpdated( int row, int column )
	{
		fireTableChanged(new TableModelEvent( this, row, row, column));
	}
	
	private void fireTableChanged( TableModelEvent e )
	{
		// Guaranteed to return a non-null array
		Object[] listeners = m_tblListenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for( int i=listeners.length-2; i>=0; i-=2 ) {
			if( listeners[i]== (class$javax$swing$event$TableModelListener == null ? ( class$javax$swing$event$TableModelListener = class$( "javax.swing.event.TableModelListener" ) ) : class$javax$swing$event$TableModelListener) ) {
				((TableModelListener)listeners[i+1]).tableChanged( e );
			}	
		}
	}
	
	private void fireTableDataChanged()
	{
		fireTableChanged( new TableModelEvent( this ) );
	}
	
	private void fireTableRowsInserted( int firstRow, int lastRow )
	{
		fireTableChanged( new TableModelEvent( this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT ) );

	} 
	private void fireTableRowsUpdated( int firstRow, int lastRow )
	{
		fireTableChanged( new TableModelEvent( this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE ) );

	} 
	private void fireTableRowsDeleted( int firstRow, int lastRow )
	{
		fireTableChanged( new TableModelEvent( this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE ) );
	}
	private void fireTableStructureChanged()
	{
		// A HEADER_ROW event makes the table rebuild its columns, since getColumnCount may differ
		// after a rescan.
		fireTableChanged( new TableModelEvent( this, TableModelEvent.HEADER_ROW) );
	} 
	
	private void invalidateCache()
	{
		m_itemCache = null;
		m_nItemCount = 0;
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
	/* synthetic */ static Class class$javax$swing$event$TableModelListener;
	/* synthetic */ static Class class$java$lang$String;
}
