/*
 * A Swing table model that shows one row per access right in a shared SecurityMap. The columns are
 * the permission name, explicit and system allow, explicit and system deny, and a system note.
 * Ticking Allow or Deny does not write to a cell directly: the key, the new state and the
 * permission type go to WcmSummarySecModel.recomputeSecMap, which changes the live map, and the
 * table then re-reads every cell. A clone of the map taken in the constructor is the baseline that
 * hasNewDenies compares against. Row order comes from rowKey, which is filled once in the
 * constructor.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

public class WcmDetailSecModel extends AbstractTableModel
{
    /**
     * Model column indexes; they must follow the order of the names built in initColumnAttributes.
     */
    public static final int COL_PERMISSION = 0;
    public static final int COL_ALLOW = 1;
    public static final int COL_SYSTEMALLOW = 2;
    public static final int COL_DENY = 3;
    public static final int COL_SYSTEMDENY = 4;
    public static final int COL_SYSTEMNOTES = 5;

    /**
     * Static, so each constructor call rebuilds it and every instance reads the same array; the
     * detail panel takes header names and widths from it.
     */
    public static ColumnAttribute[] colAttributes = null;
    
    /**
     * Row index to access-right key in secMap; all row lookups go through this array.
     */
    private String[] rowKey = null;
    /**
     * Known right names; initRowKey places them from the bottom row upward, so the last name found
     * lands nearest the top.
     */
    private static String[] keys = new String[] {"View Properties",	
    										 	 "View Content",	
    											 "Add to Folder",	
    	                                         "Modify Properties",		
    											 "Modify Content",	
    											 "Promote Version",
    											 "Full Control"};

    /**
     * secMap is the live map that recomputeSecMap edits; origSecMap is the clone made before any
     * edit.
     */
    private SecurityMap secMap = null;
    private SecurityMap origSecMap = null;
    private WcmSummarySecModel secModel = null;
    /**
     * Defaults to false, so the model accepts edits until setEditable(false) is called.
     */
    private boolean isReadOnly;
    
    
    /**
     * Fails with WcmException when either argument is null, or from initRowKey when the map has no
     * access rights.
     */
    public WcmDetailSecModel(SecurityMap secMap, WcmSummarySecModel secModel) throws Exception
    {
        if (secMap == null || secModel == null)
            throw new WcmException("client.WcmDetailSecModel.IllegalArgumentException","Invalid input parameters");
        
        this.secMap = secMap;
        this.origSecMap = (SecurityMap)secMap.clone();
        this.secModel = secModel;
        
        initColumnAttributes();
        initRowKey();
    }
    
    public void setEditable( boolean editable )
    {
    	isReadOnly = !editable;
    }

    public int getRowCount()
    {
        // The row count is the number of rights in the map, so rowKey must hold one key per right.
        return (secMap == null ? 0 : secMap.accessRights.size());
    }

    public int getColumnCount()
    {
        return (colAttributes == null ? 0 : colAttributes.length);
    }

    public String getColumnName(int col)
    {
        return (colAttributes == null ? "" : colAttributes[col].colName);
    }

    public Class getColumnClass(int col)
    {
        // The check box columns report Boolean, so JTable gives Allow and Deny its default check
        // box editor. Other columns take the class of the row 0 value.
        switch (col)
        {
        case COL_ALLOW:
        case COL_SYSTEMALLOW:
        case COL_DENY:
        case COL_SYSTEMDENY:
            return Boolean.class;
        }
        // Other columns use the class of the row 0 value; on an empty table getValueAt returns
        // null and Object.class is used.
        Object value = getValueAt(0, col);
        return (value == null ? Object.class : value.getClass());
    }

    public boolean isCellEditable(int row, int col)
    {
        if (isReadOnly) return false;

        String columnName = getColumnName(col);
    	if (columnName == WcmSecurityResource.COLNAME_SYSTEMALLOW ||
    			columnName == WcmSecurityResource.COLNAME_SYSTEMDENY)
    		return false;

        boolean isCellEditable = false;

        // Only a row whose key still maps to an access right can be edited, and then only in Allow
        // and Deny.
        String key = rowKey[row];
        AccessRight access = (AccessRight) secMap.accessRights.get(key);        
        if (access != null)
        {
            switch(col)
            {
            case COL_PERMISSION:
                break;
            case COL_ALLOW:         
            case COL_DENY:
                isCellEditable = true;
                break;
            case COL_SYSTEMALLOW:   
            case COL_SYSTEMDENY:
            case COL_SYSTEMNOTES:
                break;
            }
        }        
        return isCellEditable;
    }
    
    public void setValueAt(Object value, int row, int column)
    {
        // Out-of-range cells are ignored without notice.
        if (row < 0 || row >= getRowCount() || column < 0 || column >= getColumnCount())
            return;
        String key = rowKey[row];
        AccessRight access = (AccessRight)secMap.accessRights.get(key);
        if (access != null && value != null)
        {
            // The cast throws ClassCastException for a non-Boolean value; only the Boolean-typed
            // Allow and Deny columns are editable.
            boolean check = ((Boolean)value).booleanValue( );
            
            switch (column)
            {
            case COL_PERMISSION:
                break;
            case COL_ALLOW:
                // The summary model changes secMap itself, so getValueAt sees the new state after
                // the refresh below.
                secModel.recomputeSecMap(key, check, Permission.TYPE_ALLOW, secMap);                
                break;
            case COL_DENY:
                secModel.recomputeSecMap(key, check, Permission.TYPE_DENY, secMap);
                break;
            }
            // A full data change makes every row re-read from secMap, not only the edited cell.
            fireTableDataChanged();
        }
    }

    public Object getValueAt(int row, int column)
    {
        // Only the row is range-checked; an unknown column falls through the switch and returns
        // null.
        if (row < 0 || row >= getRowCount())    return null;
        
        String key = rowKey[row];
        Object rtnValue = null;
        AccessRight access = (AccessRight) secMap.accessRights.get(key);
        
        if (access != null)
        {
            switch(column)
            {
            case COL_PERMISSION:
                rtnValue = access.accessName;
                break;
            case COL_ALLOW:
                rtnValue = access.secAccess.isExplicitAllowSet() ? new Boolean(true) : new Boolean(false);
                break;
            case COL_SYSTEMALLOW:
                rtnValue = access.secAccess.isSystemAllowSet() ? new Boolean(true) : new Boolean(false);
                break;
            case COL_DENY:
                rtnValue = access.secAccess.isExplicitDenySet() ? new Boolean(true) : new Boolean(false);
                break;
            case COL_SYSTEMDENY:
                rtnValue = access.secAccess.isSystemDenySet() ? new Boolean(true) : new Boolean(false);
                break;
            case COL_SYSTEMNOTES:
                rtnValue = access.secAccess.systemNote;
                break;
            }
        }
        return rtnValue;
    }
    
    /**
     * Returns true at the first row whose explicitRight is 2 in the live map but was not 2 in the
     * clone; rows already at 2 when the model was built do not count.
     */
    public boolean hasNewDenies()
    {
    	int rows = getRowCount();
    	String key = "";
    	AccessRight newAccess = null;
    	AccessRight oldAccess = null;
    	
		for ( int row = 0; row < rows; row++ )
		{
			key = rowKey[row];
			newAccess = (AccessRight) secMap.accessRights.get(key);		
			oldAccess = (AccessRight) origSecMap.accessRights.get(key);
			if (newAccess.secAccess.explicitRight == 2 && oldAccess.secAccess.explicitRight != 2)
				return true;
		}
		return false;
    }
    
    private void initColumnAttributes()
    {
        // This order must match the COL_ constants, since column indexes are positions in this
        // array.
        String[] colNames = new String[] { WcmSecurityResource.COLNAME_ACCESS,
                                           WcmSecurityResource.COLNAME_ALLOW,
                                           WcmSecurityResource.COLNAME_SYSTEMALLOW,
                                           WcmSecurityResource.COLNAME_DENY,
                                           WcmSecurityResource.COLNAME_SYSTEMDENY,
                                           WcmSecurityResource.COLNAME_SYSTEMNOTES};

        // Widths in the same order as colNames; for example, the notes column gets 200.
        int[] colWidth = new int[] { 100, 40, 50, 40, 50, 200 };
        
        // An array left by an earlier instance is reused and its entries are overwritten.
        if (colAttributes == null)
            colAttributes = new ColumnAttribute[colNames.length];
        
        for (int i = 0; i < colNames.length; i++)
        {
            colAttributes[i] = new ColumnAttribute(colNames[i], colWidth[i], 2);
        }
    }
    
    private void initRowKey() throws Exception
    {
        HashMap accessRights = secMap.accessRights;
        // An empty or missing rights map makes the constructor fail.
        if (accessRights == null || accessRights.size() <= 0)
            throw new WcmException("client.WcmDetailSecModel.initRowKey","Failed to initialized lookup key");
        
        AccessRight right;
        // size starts at the last row index and drops by one for each key placed.
        int size = accessRights.size() - 1;
        
        if (rowKey == null)
            rowKey = new String[size+1];
        
        // Row keys are filled from the last row upwards
        right = (AccessRight)accessRights.get("Publish");
        if (right != null)
        {
        	rowKey[size] = "Publish";
        	size--;
        }

        // Example with all eight rights: Publish goes to row 7, View Properties to 6, and so on
        // until Full Control reaches row 0.
        for (int i = 0; i < keys.length; i++)
        {
            right = (AccessRight)accessRights.get(keys[i]);
            if (right != null)
            {
                rowKey[size] = keys[i];
                size--;
            }
        }
    }

}
