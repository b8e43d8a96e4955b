package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for the column format dialog. Each stored row is a WcmColumnHeader holding a
 * property with its alignment, sort order and sort priority, and the table shows one extra empty
 * row after them.
 */
public class WcmFormatResultsModel extends AbstractTableModel
{
    ////////////////////////////////////////////////
    //
    //  Local variables/types
    //
    ////////////////////////////////////////////////
    private final int NUM_COLUMNS = 4;
    public static final int PROPERTY_COL = 0;
    public static final int ALIGNMENT_COL = 1;
    public static final int ORDER_COL = 2;
    public static final int LEVEL_COL = 3;

    protected Vector m_rowData = null;           // Hold the table data
    protected int m_nRows = 0;                  // Keep track of the number of rows

    private WcmPropMap m_propertyMap = null;
    /**
     * Last sort priority handed out by calculateNextLevel. It is lowered when a ranked row's order
     * is cleared, and is reset to 0 by clearModel.
     */
    private int m_highestLevel = 0;
    /**
     * Pending values for the trailing empty row, shown by getValueAt until a property is chosen
     * there. Creating the header clears them, and the new row starts as left / none / 0 instead.
     */
    private String m_property = null;
    private String m_alignment = null;
    private String m_order = null;
    private String m_level = null;

    private WcmFormatResultsPanel m_dialogPanel;


    // Error codes for validating priority levels
    private static final int VALPROP_ERR_SYMNAME = 1;
    /**
     * Codes returned by validateProperty and validatePriorityLevel. checkItemValidity acts only on
     * VALPROP_ERR_SYMNAME, VALPROP_ERR_NON_SORTABLE and VALPROP_ERR_SORTING_INFO.
     */
    private static final int VALPROP_ERR_SORTING_INFO = 2;
    private static final int VALPROP_ERR_NON_SORTABLE = 3;
    private static final int VALPROP_NO_ERR = 0;

    ////////////////////////////////////////////////
    //
    //  Constructors
    //
    ////////////////////////////////////////////////
    public WcmFormatResultsModel(WcmFormatResultsPanel dlgPanel)
    {
        m_dialogPanel = dlgPanel;
        try
        {
            // Create the vector used to hold the property data
            m_rowData = new Vector();
            // The count starts at 1 to account for the trailing empty row that getRowCount always
            // adds.
            m_nRows++;
        }
        catch (Exception e)
        {
            System.out.println("An error occurred while constructing object: " + e.getMessage());
        }
    }


    ////////////////////////////////////////////////
    //
    //  Public APIs
    //
    ////////////////////////////////////////////////


    ///////////////////////////////////////////////
    //  Function: clearModel()
    //
    //  Description:
    //    This function will clear the table model
    //    in the property list
    //
    //  Input:
    //    None.
    //
    //  Returns:
    //    Nothing.
    //
    ///////////////////////////////////////////////
    /**
     *  This function deletes the current rows in the table model.
     */
    public void clearModel()
    {
        // The delete event covers the old stored rows; the trailing empty row stays. Resetting
        // m_highestLevel makes priorities start again at 1.
        int nOldSize = m_rowData.size();
        m_rowData = new Vector();
        if (nOldSize > 0)
            fireTableRowsDeleted(0, nOldSize - 1);
        m_nRows = 0;
        m_highestLevel = 0;
    }


    ///////////////////////////////////////////////
    //  Function: setPropertyDescList()
    //
    //  Description:
    //    This function will set the property
    //    descriptions for the current repository
    //
    //  Input:
    //    propertyMap - the property map for the current repository session.
    //
    //  Returns:
    //    Nothing.
    //
    ///////////////////////////////////////////////
    /**
     *  This function sets the property map.
     *  @param propertyMap the property map for the current session.
     */
    public void setPropertyDescList(WcmPropMap propertyMap)
    {
        try
        {
            // If building the map throws, the previous map stays in use and the error is only
            // printed.
            m_propertyMap = new WcmPropMap(propertyMap);
        }
        catch (Exception e)
        {
            System.out.println("Error caught in setPropertyDescList(): " + e.getMessage());
        }
    }


    /**
     * Appends a copy of the header in the given row at the end.
     */
    public void copyItem(int nRowIndex) throws WcmException
    {
        WcmColumnHeader fieldDef = null;
        WcmColumnHeader newFieldDef = null;

        try
        {
            // get the old row
            fieldDef = getItemAt(nRowIndex);

            // make sure we have something to copy
            if (fieldDef == null)
                return;


            // copy the field definition
            newFieldDef = new WcmColumnHeader(fieldDef);

            // if not null
            if (newFieldDef != null)
            {
                // add the element to the row data
                m_rowData.addElement(newFieldDef);

                // increment the rows
                m_nRows++;

                // adjust the position
                nRowIndex = getRowCount() - 2;

                // set the row inserted
                fireTableRowsInserted(nRowIndex, nRowIndex);
            }
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.errorInCopy", "An error occurred in copyItem(): {0}", e.getMessage());
        }
    }

    /**
     * This function deletes one individual row from the table model based on the
     * row index passed in to the function.
     *
     * @param nRowIndex  The row to delete
     */
    public void deleteItem(int nRowIndex) throws WcmException
    {
        WcmColumnHeader fieldDef = null;

        try
        {
            // The trailing empty row and out-of-range indices yield null here, so deleting them
            // does nothing. The highest level is not adjusted when a ranked row is removed.
            fieldDef = getItemAt(nRowIndex);


            // delete it if available
            if (fieldDef != null)
            {
                m_rowData.removeElementAt(nRowIndex);
                m_nRows--;
                fireTableRowsDeleted(nRowIndex, nRowIndex);
            }
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.errorInDelete", "An error occurred in deleteItem(): {0}", e.getMessage());
        }
    }

    /**
     * This function inserts a blank row at the given index.
     *
     * @param nRowIndex  The row position to insert this blank row.
     */
    public void insertRow(int nRowIndex) throws WcmException
    {
        try
        {
            WcmColumnHeader fieldDef = new WcmColumnHeader();

            if (fieldDef != null)
            {
                fieldDef.initializePropertyID();
                fieldDef.setViewAlignment(WcmResource.s_leftStr);
                fieldDef.setViewOrder(WcmResource.s_noneStr);
                fieldDef.setSortPriority(0);
                // Vector accepts indices from 0 to size(); a larger index throws and is reported
                // as a WcmException. New rows start left-aligned, unsorted and with priority 0.
                m_rowData.insertElementAt(fieldDef, nRowIndex);
                m_nRows++;
                fireTableRowsInserted(nRowIndex, nRowIndex);
            }
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.errorInInsert", "An error occurred in insertItem(): {0}", e.getMessage());
        }
    }

    /**
     * This function swaps the row up one level
     *
     * @param nRowIndex      The position of the first row
     */
    public void moveUp(int nRowIndex) throws WcmException
    {
        try
        {
            // Valid only for rows 1 to size()-1. Row 0 has nothing above it, and the trailing
            // empty row is not stored, so both are ignored silently.
            if(m_rowData == null || nRowIndex <= 0 || nRowIndex > m_rowData.size() - 1)
            {
                return;
            }
            WcmColumnHeader movingRow = (WcmColumnHeader) m_rowData.get(nRowIndex);
            WcmColumnHeader upperRow = (WcmColumnHeader) m_rowData.get(nRowIndex - 1);
            m_rowData.setElementAt(movingRow, nRowIndex - 1);
            m_rowData.setElementAt(upperRow, nRowIndex);
            fireTableRowsUpdated(nRowIndex - 1, nRowIndex);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new WcmException("client.WcmFormatResultsModel.errorInMoveUp", "An error occurred in moveUp(): {0}", e.getMessage());
        }
    }

    /**
     * This function swaps the row down one level
     *
     * @param nRowIndex      The position of the first row
     */
    public void moveDown(int nRowIndex) throws WcmException
    {
        try
        {
            // Valid only for rows 0 to size()-2. The last stored row cannot move into the trailing
            // empty row.
            if(m_rowData == null || nRowIndex < 0 || nRowIndex >= m_rowData.size() - 1)
            {
                return;
            }
            WcmColumnHeader movingRow = (WcmColumnHeader) m_rowData.get(nRowIndex);
            WcmColumnHeader lowerRow = (WcmColumnHeader) m_rowData.get(nRowIndex + 1);
            m_rowData.setElementAt(movingRow, nRowIndex + 1);
            m_rowData.setElementAt(lowerRow, nRowIndex);
            fireTableRowsUpdated(nRowIndex, nRowIndex + 1);
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.errorInMoveUp", "An error occurred in moveUp(): {0}", e.getMessage());
        }

    }

    /**
     * This function looks for satisfying rows that are either completely empty
     * or no property specified and removes them from display.
     */
    protected void removeBlankRows()
    {
        try
        {
            if (m_rowData == null)
            {
                return;
            }
            int dataSz = m_rowData.size();
            WcmColumnHeader fieldDef = null;

            // Walks from the end so that deleting row i does not shift the rows still to be
            // visited.
            for (int i = dataSz - 1; i >= 0; i--)
            {
                fieldDef = getItemAt(i);
                if (fieldDef.isEmpty())
                    deleteItem(i);
            }
        }
        catch(Exception e)
        {
            System.out.println("Error occurred in WcmFormatResultsModel::removeBlankRows(): " + e.getMessage());
        }
    }

    public boolean isCellEditable(int nRowIndex, int nColumnIndex)
    {
        // Starts as editable, and an exception in the checks below also leaves the cell editable.
        boolean retVal = true;

        try
        {
            // Property can always be edited
            if (nColumnIndex == PROPERTY_COL)
            {
                return retVal;
            }

            // Checks if property exists in list
            WcmColumnHeader fieldDef = getItemAt(nRowIndex);
            if (fieldDef == null)
            {
                return false;
            }

            // Handling individual columns
            if (nColumnIndex == ALIGNMENT_COL)
            {
                return retVal;
            }
            // Order and level are editable only for orderable properties. The level also needs an
            // order other than "none", so priorities go only with a sort direction.
            if (!fieldDef.isOrderable())
            {
                return false;
            }
            else if (nColumnIndex == LEVEL_COL)
            {
                if ((fieldDef.getViewOrder() == null) ||
                        (fieldDef.getViewOrder().equalsIgnoreCase(WcmResource.s_noneStr)))
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Caught error in isCellEditable(): " + e.getMessage());
        }

        return retVal;
    }

    ////////////////////////////////////////////////
    //
    //  Methods that must be implemented by vendors
    //
    ////////////////////////////////////////////////

    /**
     * The returns the number of rows in the table model.
     *
     * @return the number of rows in the model
     */
    public int getRowCount()
    {
        // One more row than the stored data is reported, so the table always ends with an empty
        // row where a new property can be entered. With 3 stored headers the table shows 4 rows,
        // and row 3 is the empty one.
        if (m_rowData != null)
            return m_rowData.size() + 1;
        else
            return 0;
    }

    /**
     * Returns the number of columns in the model.
     *
     * @return the number of columns in the model
     */
    public int getColumnCount()
    {
        return NUM_COLUMNS;
    }

    /**
     * Returns the name of the column at <code>nColumnIndex</code>.  This is used
     * to initialize the table's column header name.  Note: this name does
     * not need to be unique; two columns in a table can have the same name.
     *
     * @param nColumnIndex  the index of the column
     * @return the name of the column
     */
    public String getColumnName(int nColumnIndex)
    {
        switch (nColumnIndex)
        {
            case PROPERTY_COL:
                return WcmResource.s_propertyStr;
            case ALIGNMENT_COL:
                return WcmResource.s_alignmentStr;
            case ORDER_COL:
                return WcmResource.s_orderStr;
            case LEVEL_COL:
                return WcmResource.s_levelStr;
        }
        return null;
    }

    /**
     * Returns the most specific superclass for all the cell values
     * in the column.  This is used by the <code>JTable</code> to set up a
     * default renderer and editor for the column.
     *
     * @param nColumnIndex  the index of the column
     * @return the common ancestor class of the object values in the model.
     */
    public Class getColumnClass(int nColumnIndex)
    {
        switch (nColumnIndex)
        {
            case PROPERTY_COL:
                // Column classes let JTable pick the renderer and editor. The property column uses
                // the editor registered for WcmWrappedPD.
                return WcmWrappedPD.class;
            case ALIGNMENT_COL:
                return String.class;
            case ORDER_COL:
                return String.class;
            case LEVEL_COL:
                return String.class;
        }
        return null;
    }

    /**
     * Returns the value for the cell at <code>columnIndex</code> and
     * <code>rowIndex</code>.
     *
     * @param   nRowIndex  the row whose value is to be queried
     * @param   nColumnIndex the column whose value is to be queried
     * @return  the value Object at the specified cell
     */
    public Object getValueAt(int nRowIndex, int nColumnIndex)
    {
        WcmColumnHeader fieldDef = null;


        try
        {
            fieldDef = getItemAt(nRowIndex);

            switch (nColumnIndex)
            {
                case PROPERTY_COL:
                    if ((fieldDef == null) || (fieldDef.getPropertyDescription() == null))
                        return null;

                    return fieldDef.getPropertyDescription();

                case ALIGNMENT_COL:
                    if (fieldDef != null)
                        return fieldDef.getViewAlignment();

                    // No header at this index, so the trailing row shows the pending value typed
                    // into it.
                    return m_alignment;

                case ORDER_COL:
                    if (fieldDef != null)
                        return fieldDef.getViewOrder();

                    return m_order;

                case LEVEL_COL:
                    if (fieldDef != null)
                        return  fieldDef.getLevelStr();

                    return m_level;

                default:
                    return null;
            }
        }
        catch (Exception e)
        {
            System.out.println("An error occurred in getValueAt(): " + e.getMessage());
        }
        return null;
    }

    /**
     * Sets the value in the cell at <code>columnIndex</code> and
     * <code>rowIndex</code> to <code>aValue</code>.
     *
     * @param   aValue   the new value
     * @param   nRowIndex     the row whose value is to be changed
     * @param   nColumnIndex  the column whose value is to be changed
     */
    public void setValueAt(Object aValue, int nRowIndex, int nColumnIndex)
    {
        try
        {
            switch (nColumnIndex)
            {
                case PROPERTY_COL:
                    onUpdateProperty(aValue, nRowIndex);
                    break;

                case ALIGNMENT_COL:
                    onUpdateAlignment(aValue, nRowIndex);
                    break;

                case ORDER_COL:
                    onUpdateOrder(aValue, nRowIndex);
                    break;

                case LEVEL_COL:
                    onUpdateLevel(aValue, nRowIndex);
                    break;
            }
        }
        catch (Exception e)
        {
            System.out.println("An error occurred in setValueAt(): " + e.getMessage());
        }
    }


    ////////////////////////////////////////////////
    //
    //  Helper Methods
    //
    ////////////////////////////////////////////////
    private void onUpdateProperty(Object aValue, int nRowIndex) throws WcmException
    {
        WcmColumnHeader fieldDef = null;
        String property = null;
        WcmWrappedPD propDesc = null;

        try
        {
            // Check for no value or empty string
            if (aValue == null)
                return;

            // check the type
            if (aValue instanceof WcmWrappedPD)
            {
                // PropertyDescription objects
                propDesc = (WcmWrappedPD)aValue;
                // A value of any other type leaves the label null, so an existing row loses its
                // label but keeps its previous property description.
                property = propDesc.getDisplayName();
            }
            else
            {
                // This may mean we have a corrupt value trying to be set.
                System.out.println("Property is not of type WcmWrappedPD");
            }

            // Check for existing items
            fieldDef = getItemAt(nRowIndex);

            // An existing header is changed in place. A null header means the edit was made in the
            // trailing empty row, and a new header is appended below.
            if (fieldDef != null)
            {
                // Set the property here
                fieldDef.setPropertyLabel(property);

                // The new property is valid in this location
                // and the old one was pre-existing
                if (propDesc != null)
                {
                    // Set the remaining information
                    fieldDef.setPropertyDescription(propDesc);
                    fieldDef.setPropertyName(propDesc.getName());

                    // Set the previously selected menu values
                    if (fieldDef.getViewAlignment() == null)
                    {
                        // Defaults are applied only when the header has never had an alignment, so
                        // a change of property keeps the user's alignment, order and level.
                        fieldDef.setViewAlignment(WcmResource.s_leftStr);
                        fieldDef.setViewOrder(WcmResource.s_noneStr);
                        fieldDef.setSortPriority(0);
                    }

                    // Adjust list view for orderable column headers
                    if (!fieldDef.isOrderable())
                    {
                        // A property that cannot be ordered is forced to "none" with a sort
                        // priority of 0.
                        fieldDef.setViewOrder(WcmResource.s_noneStr);
                        fieldDef.setSortPriority(0);
                    }
                }
            }
            else
            {
                // Store this property name
                // for now
                m_property = property;

                // Create the field definition
                if (propDesc != null)
                {
                    fieldDef = new WcmColumnHeader(propDesc);
                }
                else
                {
                    fieldDef = new WcmColumnHeader();
                }

                // Fill in missing information
                fieldDef.initializePropertyID();
                fieldDef.setPropertyLabel(property);
                if (propDesc != null)
                {
                    fieldDef.setPropertyName(propDesc.getName());
                    fieldDef.setObjType(propDesc.getObjType());
                }

                // Set the previously selected menu values
                fieldDef.setViewAlignment(WcmResource.s_leftStr);
                fieldDef.setViewOrder(WcmResource.s_noneStr);
                fieldDef.setSortPriority(0);

                // Add the property to the properties table
                // and update it to the list
                m_rowData.addElement(fieldDef);
                // The new header takes the index of the trailing row, and a fresh empty row
                // appears after it; one row is inserted.
                m_nRows++;

                // Clean up possible trash
                m_property = null;
                m_alignment = null;
                m_order = null;
                m_level = null;

                // Update the property list
                fireTableRowsInserted(nRowIndex, nRowIndex);
            }

            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.UpdateProperty", "An error occurred while in onUpdateProperty(): {0}", e.getMessage());
        }
    }


    private void onUpdateAlignment(Object aValue, int nRowIndex) throws WcmException
    {
        WcmColumnHeader fieldDef = null;

        try
        {
            // Check for no value or empty string
            if (aValue == null)
            {
                return;
            }

            // Set the alignment here
            // Check for existing items
            fieldDef = getItemAt(nRowIndex);

            if (fieldDef != null)
            {
                // Insert replaces the column header item
                fieldDef.setViewAlignment(aValue.toString());
            }
            else
            {
                // Store this alignment value
                // for now
                m_alignment = aValue.toString();
            }

            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.UpdateAlignment", "An error occurred while in onUpdateAlignment(): {0}", e.getMessage());
        }
    }

    private void onUpdateOrder(Object aValue, int nRowIndex) throws WcmException
    {
        WcmColumnHeader fieldDef = null;

        try
        {
            // Check for no value or empty string
            if (aValue == null)
                return;

            // Any order other than ascending or descending, including "none" or an empty string,
            // is treated below as unsorted.
            String order = aValue.toString();

            // Set the order here
            // Check for existing items
            fieldDef = getItemAt(nRowIndex);

            if (fieldDef != null)
            {
                // Insert replaces the column header item
                fieldDef.setViewOrder(order);
            }
            else
            {
                // Store this property name
                // for now
                m_order = order;
            }

            // If there's no ascending or descending selected for ORDER_COL,
            // then reset PRIORITY
            if ((WcmString.compareIgnoreCase(order, WcmResource.s_ascendingStr) != 0) &&
                 (WcmString.compareIgnoreCase(order, WcmResource.s_descendingStr) != 0))
            {
                // If level is greater than zero, that means we must reset this because
                // it's not needed at this point, but there is a lingering value
                int oldLevel = (fieldDef != null) ? fieldDef.getSortPriority() : 0;
                // Only a row that actually held a priority gives its number back. Rows still at 0
                // leave the counter alone.
                if (oldLevel > 0)
                    m_highestLevel--;
                // Goes through setValueAt so the level is reset by the same path as a user edit.
                // Because the order is no longer ascending or descending, onUpdateLevel accepts
                // the 0.
                setValueAt("0", nRowIndex, LEVEL_COL);
            }
            else
            {
                // LEVEL_COL is blank.  Set the level to the next number up.
                if (fieldDef != null)
                    fieldDef.setSortPriority(calculateNextLevel(nRowIndex));
                else
                    m_level = (new Integer(calculateNextLevel(nRowIndex))).toString();
            }

            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.UpdateOrder", "An error occurred while in onUpdateOrder(): {0}", e.getMessage());
        }
    }



    private void onUpdateLevel(Object aValue, int nRowIndex)
    {
        WcmColumnHeader fieldDef = null;

        try
        {
            // Check for no value or empty string
            if (aValue == null)
                return;

            // Set the update here
            // Check for existing items
            fieldDef = getItemAt(nRowIndex);

            // Existing column header update
            if (fieldDef != null)
            {
                int newLev = (new Integer(aValue.toString())).intValue();
                // A row with an order other than "none" must have a level of 1 or more, and 0 or
                // negative input only raises the error dialog. With order "none", any integer,
                // including 0, is stored.
                if (!fieldDef.getViewOrder().equalsIgnoreCase(WcmResource.s_noneStr) && newLev <= 0)
                    JOptionPane.showMessageDialog(m_dialogPanel,
                                                  WcmResource.s_positiveInts,
                                                  WcmResource.s_invalidPriority,
                                                  JOptionPane.ERROR_MESSAGE);
                else
                    fieldDef.setSortPriority(newLev);
            }
            else
            {
                // Store this property name for now
                m_level = aValue.toString();
            }

            // Update the label
            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        // The user entered something non-integer
        catch (Exception e)
        {
            // Reached when the level text is not an integer. The user sees the same dialog as for
            // a non-positive level, and nothing is stored.
            JOptionPane.showMessageDialog(m_dialogPanel,
                                          WcmResource.s_positiveInts,
                                          WcmResource.s_invalidPriority,
                                          JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Returns the row's current level if it is above 0; otherwise hands out the lowest positive
     * number that no stored row holds. For example, the first row set to ascending gets 1 and a
     * second row gets 2.
     * An empty level string counts as 0, and a non-numeric one ends in a WcmException.
     */
    private int calculateNextLevel(int nRowIndex) throws WcmException
    {
        try
        {
            int level = 0;
            // For the trailing row this reads the pending level text instead of a header.
            String currLevel = (String)getValueAt(nRowIndex, LEVEL_COL);

            // Using a temporary integer to determine if the selection already exists
            if (currLevel.length() > 0)
                level = (new Integer(currLevel)).intValue();

            // We don't have to recalculate the next level
            if (level > 0)
                return level;

            m_highestLevel = lowestFreeLevel();
        }
        catch (Exception e)
        {
            System.out.println("Caught error in calculateNextLevel(): " + e.getMessage());
            throw new WcmException("client.WcmFormatResultsModel.CalculateNextLevel", "An error occurred while in calculateNextLevel(): {0}", e.getMessage());
        }

        return m_highestLevel;
    }

    private int lowestFreeLevel()
    {
        int level = 1;
        boolean taken = true;
        while (taken)
        {
            taken = false;
            for (int i = 0; i < m_rowData.size(); i++)
            {
                WcmColumnHeader fieldDef = (WcmColumnHeader)m_rowData.elementAt(i);
                if ((fieldDef != null) && (fieldDef.getSortPriority() == level))
                {
                    taken = true;
                    level++;
                    break;
                }
            }
        }
        return level;
    }


    protected void setItemAt(WcmColumnHeader item, int nRowIndex) throws WcmException
    {
        PropertyDescription pDesc = null;

        try
        {

            // An index equal to size() passes this guard but the check below turns it into a
            // no-op; only stored rows are replaced.
            if (m_rowData == null || nRowIndex < 0 || nRowIndex > m_rowData.size())
            {
                return;
            }


            if (nRowIndex < m_rowData.size())
            {

                if (item.getPropertyDescription() == null)
                {
                    // A header that arrives without a description is resolved through the property
                    // map by symbolic name. This needs setPropertyDescList to have been called,
                    // and an unknown name ends in a WcmException.
                    pDesc = m_propertyMap.getPropInfoBySymName(item.getPropertyName()).getPropertyDescription();
                    item.setPropertyDescription(new WcmWrappedPD(pDesc, item.getObjType()));
                }

                m_rowData.setElementAt(item, nRowIndex);

                fireTableRowsUpdated(nRowIndex, nRowIndex);
            }
        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.errorInGettingItem", "An error occurred in getItemAt(): {0}", e.getMessage());
        }
    }

    protected WcmColumnHeader getItemAt(int nRowIndex) throws WcmException
    {
        WcmColumnHeader fieldDef = null;
        try
        {
            // An index equal to size() is accepted here because it is the trailing empty row.
            // Anything below 0 or above size() also returns null rather than throwing.
            if (m_rowData == null || nRowIndex < 0 || nRowIndex > m_rowData.size())
            {
                return null;
            }


            // Only stored rows yield a header. The trailing row (index == size()) falls through
            // with null, which callers treat as "no header yet".
            if (nRowIndex < m_rowData.size())
            {
                fieldDef = (WcmColumnHeader)m_rowData.elementAt(nRowIndex);
            }

            return fieldDef;

        }
        catch(Exception e)
        {
            throw new WcmException("client.WcmFormatResultsModel.errorInGettingItem", "An error occurred in getItemAt(): {0}", e.getMessage());
        }
    }


    ///////////////////////////////////////////////
    //  Function: validatePriorityLevel()
    //
    //  Description:
    //    This function checks for 1) duplicates
    //    2) values greater than the number of rows
    //
    //  Input:
    //    None.
    //
    //  Returns:
    //    VALPROP_ERR_SYMNAME: duplicates found
    //    VALPROP_ERR_SORTING_INFO: a level exceeds the number of rows
    //    VALPROP_NO_ERR: levels are valid
    //
    ///////////////////////////////////////////////
    public int validatePriorityLevel()
    {
        // Duplicates are checked before the range, so a set with both faults reports the
        // duplicate. The duplicate result shares its code with an invalid symbolic name.
        if (!validatePriorityDuplication())
            return(VALPROP_ERR_SYMNAME);

        if (!validatePriorityLimit())
            return(VALPROP_ERR_SORTING_INFO);

        return(VALPROP_NO_ERR);
    }


    public boolean validatePriorityDuplication()
    {
        WcmColumnHeader fieldDef_a = null;
        WcmColumnHeader fieldDef_b = null;
        int i, j;

        // Levels of 0 mean unsorted and are not compared. Levels 1, 0, 1 fail, while 0, 0, 2 pass.
        for (i = 0; i < m_rowData.size(); i++)
        {
            fieldDef_a = (WcmColumnHeader)m_rowData.elementAt(i);
            if (fieldDef_a != null)
            {
                int lev_a = fieldDef_a.getSortPriority();  // Create a temporary value

                if (lev_a != 0)
                {
                    for (j = i + 1; j < m_rowData.size(); j++) // Compare only the next rows - no need to do permutations too
                    {
                        fieldDef_b = (WcmColumnHeader)m_rowData.elementAt(j);

                        if (fieldDef_b != null)
                        {
                            int lev_b = fieldDef_b.getSortPriority();

                            // Check priority levels for duplicates
                            if (lev_a == lev_b)
                                return(false);
                        }
                    }
                }
            }
        }

        return(true);
    }


    public boolean validatePriorityLimit()
    {
        WcmColumnHeader fieldDef = null;
        // Only stored rows count, not the trailing empty row. With 3 headers a level of 4 fails;
        // negative levels are not caught here.
        int nNumRows = m_rowData.size();

        for (int i = 0; i < nNumRows; i++)
        {
            fieldDef = (WcmColumnHeader)m_rowData.elementAt(i);
            if (fieldDef != null)
            {
                // Set the first definition priority level
                int level = fieldDef.getSortPriority();

                // Level 0 signifies an unordered level; any other level
                // must not exceed the number of rows
                if ((level != 0) && (level > nNumRows))
                    return false;
            }
        }

        return true;
    }


    ///////////////////////////////////////////////
    //  Function: isItemAvailable()
    //
    //  Description:
    //    This function determines if the item given
    //    is available for the current RM setting.
    //
    //  Input:
    //    item - the given column header field.
    //
    //  Returns:
    //    true if it is available, otherwise return false.
    //
    ///////////////////////////////////////////////
    public boolean isItemAvailable(WcmColumnHeader item)
    {
        // A header with no symbolic name is never available. Otherwise, availability means the
        // name is present in the property map set by setPropertyDescList.
        String propSymName = item.getPropertyName();
        if (propSymName == null)
            return false;

        WcmPropInfo propInfo = m_propertyMap.getPropInfoBySymName(propSymName);
        return(propInfo != null);
    }


    ///////////////////////////////////////////////
    //  Function: checkItemValidity()
    //
    //  Description:
    //    This function determines if the item given
    //    is valid or not.
    //
    //  Input:
    //    item - the given column header field.
    //
    //  Returns:
    //    -1 if should skip the item,
    //     0 if checked good.
    //
    //  Exceptions:
    //    WcmException is thrown when handleInvalidProps() returns 2.
    //
    ///////////////////////////////////////////////
    public int checkItemValidity(WcmColumnHeader item) throws WcmException
    {
        int errId = validateProperty(item);
        if (errId == VALPROP_ERR_SYMNAME)
        {
            // A result of 2 throws an exception, 0 returns -1 and then skips the property
            int retVal = handleInvalidProps(item);
            // showOptionDialog with OK_CANCEL_OPTION returns 0 for OK, 2 for Cancel and -1 when
            // the dialog is closed. OK skips the item, Cancel aborts the load, and closing the
            // dialog keeps the item and returns 0.
            if (retVal == JOptionPane.OK_OPTION)
                return -1;
            else if (retVal == JOptionPane.CANCEL_OPTION)
                throw new WcmException("client.WcmFormatResultsModel.invalidProperty", "Failed to open due to invalid property: {0}", item.getPropertyLabel());
        }
        else if ((errId == VALPROP_ERR_NON_SORTABLE) || (errId == VALPROP_ERR_SORTING_INFO))
            // Notify user of possible sorting disappearance
            handleInvalidSort(item, errId);

        return 0;
    }


    ///////////////////////////////////////////////
    //  Function: validateProperty()
    //
    //  Description:
    //    This function determines if the given property
    //    information is available to the current repository.
    //
    //  Input:
    //    item - the given column header field.
    //
    //  Returns:
    //    VALPROP_ERR_SYMNAME: property is invalid
    //    VALPROP_ERR_SORTING_INFO: conflicting orderable specification for the given property
    //    VALPROP_ERR_NON_SORTABLE: sorting specified for a non-sortable property
    //    VALPROP_NO_ERR: property is valid
    //
    ///////////////////////////////////////////////
    private int validateProperty(WcmColumnHeader item)
    {
        String propSymName = item.getPropertyName();
        String propLabel = item.getPropertyLabel();

        // This is defensive programming.
        if (propSymName == null)
            return VALPROP_ERR_SYMNAME;

        // First check valid symbolic names
        WcmPropInfo propInfo = m_propertyMap.getPropInfoBySymName(propSymName);
        // An unknown symbolic name is reported before any label or sort check, so the caller can
        // offer to skip the property.
        if (propInfo == null)
            return VALPROP_ERR_SYMNAME;

        // Set the real display name.
        if (propInfo.getLabel().compareToIgnoreCase(propLabel) != 0)
            item.setPropertyLabel(propInfo.getLabel());

        // Now check for invalid sorting specifications
        if (!propInfo.getIsOrderable())
        {
            // Non-sortable properties must not carry any sorting specs.
            if ((item.getXMLOrder().compareToIgnoreCase("none") != 0) || (item.getSortPriority()) != 0)
                return VALPROP_ERR_NON_SORTABLE;
        }
        // Orderable is allowed here
        else
        {
            // These checks compare the XML order against the literal words "none", "ascending" and
            // "descending", not the localized resource strings used by the table. A "none" order
            // with a non-zero priority, or any other order word, counts as conflicting.
            if ((item.getXMLOrder().compareToIgnoreCase("none") == 0) && (item.getSortPriority() != 0))
                return VALPROP_ERR_SORTING_INFO;
            if ((item.getXMLOrder().compareToIgnoreCase("none") != 0) &&
                (item.getXMLOrder().compareToIgnoreCase("ascending") != 0) &&
                (item.getXMLOrder().compareToIgnoreCase("descending") != 0))
                return VALPROP_ERR_SORTING_INFO;
        }

        return VALPROP_NO_ERR;
    }


    private int handleInvalidProps(WcmColumnHeader item)
    {
        // The dialog names the property by its label, which validateProperty may already have
        // replaced with the label from the property map.
        String msg = WcmResource.s_invalidProperty.toString(item.getPropertyLabel());
        msg += WcmResource.s_invalidProperty2;

        int dlgRet = JOptionPane.showOptionDialog(m_dialogPanel,
                                                  msg,
                                                  WcmResource.s_searchAuthStr,
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  null,     // no custom icon
                                                  null,     // no custom options
                                                  null);
        return dlgRet;
    }


    private void handleInvalidSort(WcmColumnHeader item, int errId)
    {
        // Any other errId leaves the message empty while the dialog is still shown.
        String msg = "";

        // Option 1 - Non-sortable properties cannot be specified for ordering
        if (errId == VALPROP_ERR_NON_SORTABLE)
        {
            msg = WcmResource.s_invalidPropertySort1.toString(item.getPropertyLabel());
            msg += WcmResource.s_invalidPropertySort2;
        }
        // Option 2 - Conflicting sorting specifications for the given property
        else if (errId == VALPROP_ERR_SORTING_INFO)
        {
            msg = WcmResource.s_invalidPropertySort.toString(item.getPropertyLabel());
            msg += WcmResource.s_invalidPropertySort2;
        }

        int dlgRet = JOptionPane.showOptionDialog(m_dialogPanel,
                                                  msg,
                                                  WcmResource.s_searchAuthStr,
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  null,     // no custom icon
                                                  null,     // no custom options
                                                  null);
        try
        {
            // YES_OPTION has the same value as OK_OPTION, so pressing OK strips the sorting.
            // Cancel or closing the dialog leaves the item unchanged.
            if (dlgRet == JOptionPane.YES_OPTION)
            {
                // This will change the order to none, which will disable sorting for this property
                item.setXMLOrder("none");
                item.setSortPriority(0);
                // Refreshes the orderable flag from the property map so the table's edit rules
                // match the current repository.
                WcmPropInfo propInfo = m_propertyMap.getPropInfoBySymName(item.getPropertyName());
                if (propInfo != null)
                    item.setIsOrderable(propInfo.getIsOrderable());
            }
        }
        catch (Exception ex)
        {
            System.out.println("Error occurred in WcmFormatResultsModel::handleInvalidSort(): " + ex.getMessage());
        }
    }
}
