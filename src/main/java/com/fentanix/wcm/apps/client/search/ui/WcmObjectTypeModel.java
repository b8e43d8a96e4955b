package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Implements the model of the Class tab.
 */
public class WcmObjectTypeModel
        extends AbstractTableModel {
    private final int NUM_COLUMNS = 2;

    public final static int VIEW_COL = 0;

    public final static int SUBCLASS_COL = 1;

    protected Vector m_rowData = null;

    protected int m_nRows = 0;

    private WcmSearchAuthCore m_grandParent = null;

    private String m_view = null;

    private String m_subClass = null;

    /**
     * Constructs a <code>WcmObjectTypeModel</code> for the given search
     * authoring core.
     * 
     * @param grandParent
     *            the search authoring core associated with this table model.
     */
    public WcmObjectTypeModel(WcmSearchAuthCore grandParent) {
        try {
            m_grandParent = grandParent;
            m_rowData = new Vector();
            // add a blank row to start
            m_nRows++;
        } catch (Exception e) {
            System.out
                    .println("An error occurred while constructing object: "
                            + e.getMessage());
        }

    }

    /**
     * Clears the entire data model.
     */
    public void clearModel() {
        // A fresh vector replaces the old one, and the delete event covers the old stored rows;
        // the counter keeps the trailing blank row.
        int nOldSize = m_rowData.size();
        m_rowData = new Vector();
        if (nOldSize > 0) {
            fireTableRowsDeleted(0, nOldSize - 1);
        }
        m_nRows = 1;
    }

    /**
     * Creates a copy of the current row and adds to the end of list.
     * 
     * @param nRowIndex
     *            the row to copy.
     */
    public void copyItem(int nRowIndex) throws WcmException {
        WcmSubClass fieldDef = null;
        WcmSubClass newFieldDef = null;
        try {
            // get field definition in the given tab
            fieldDef = getItemAt(nRowIndex);
            if (fieldDef != null) {
                newFieldDef = new WcmSubClass(fieldDef);
                if (newFieldDef != null) {
                    m_rowData.addElement(newFieldDef);
                    m_nRows++;
                    // update table display
                    nRowIndex = m_rowData.size() - 1;
                    fireTableRowsInserted(nRowIndex, nRowIndex);
                }
            }
        } catch (Exception e) {
            throw new WcmException(
                "client.WcmObjecttypeModel.errorInCopy",
                "An error occurred in copyItem(): {0}",
                e.getMessage());
        }
    }

    /**
     * Deletes an item from the model and fires the update event.
     * 
     * @param nRowIndex
     *            the row to delete.
     */
    public void deleteItem(int nRowIndex) throws WcmException {
        WcmSubClass fieldDef = null;
        try {
            // get field definition in the given tab
            fieldDef = getItemAt(nRowIndex);
            // A null here means the index is the blank row or out of range, and such rows are
            // never deleted.
            if (fieldDef != null) {
                m_rowData.removeElementAt(nRowIndex);
                m_nRows--;
                fireTableRowsDeleted(nRowIndex, nRowIndex);
            }
        } catch (Exception e) {
            throw new WcmException(
                "client.WcmObjectTypeModel.errorInDelete",
                "An error occurred in deleteItem(): {0}",
                e.getMessage());
        }
    }

    /**
     * Insert a blank row and fires the update event.
     * 
     * @param nRowIndex
     *            the row to insert.
     */
    public void insertRow(int nRowIndex) throws WcmException {
        try {
            WcmSubClass fieldDef = new WcmSubClass();
            fieldDef.initializePropertyID();
            if (fieldDef != null) {
                m_rowData.insertElementAt(fieldDef, nRowIndex);
                m_nRows++;
                fireTableRowsInserted(nRowIndex, nRowIndex);
            }
        } catch (Exception e) {
            throw new WcmException("client.WcmObjectTypeModel.errorInInsert",
                    "An error occurred in insertItem(): {0}", e.getMessage());
        }
    }

    /**
     * Move up the current row in the tab and fires the update event.
     * 
     * @param nRowIndex
     *            the row to move up.
     */
    public void moveUp(int nRowIndex) throws WcmException {
        try {
            // return if m_rowData is empty or invalid
            // or if nRowIndex is invalid
            if (m_rowData == null
                || nRowIndex <= 0
                || nRowIndex > (m_rowData.size() - 1)) {
                return;
            }

            WcmSubClass movingRow = (WcmSubClass) m_rowData.get(nRowIndex);
            WcmSubClass upperRow = (WcmSubClass) m_rowData.get(nRowIndex - 1);
            m_rowData.setElementAt(movingRow, nRowIndex - 1);
            m_rowData.setElementAt(upperRow, nRowIndex);
            fireTableRowsUpdated(nRowIndex - 1, nRowIndex);
        } catch (Exception e) {
            throw new WcmException("client.WcmObjectTypeModel.errorInMoveUp",
                    "An error occurred in moveUp(): {0}", e.getMessage());
        }
    }

    /**
     * Move down the current row in the tab and fires the update event.
     * 
     * @param nRowIndex
     *            the row to move down.
     */
    public void moveDown(int nRowIndex) throws WcmException {
        try {
            // return if m_rowData is empty or invalid
            // or if nRowIndex is invalid
            if (m_rowData == null
                || nRowIndex < 0
                || nRowIndex >= (m_rowData.size() - 1)) {
                return;
            }

            WcmSubClass movingRow = (WcmSubClass) m_rowData.get(nRowIndex);
            WcmSubClass lowerRow = (WcmSubClass) m_rowData.get(nRowIndex + 1);
            m_rowData.setElementAt(movingRow, nRowIndex + 1);
            m_rowData.setElementAt(lowerRow, nRowIndex);
            fireTableRowsUpdated(nRowIndex, nRowIndex + 1);
        } catch (Exception e) {
            throw new WcmException("client.WcmObjectTypeModel.errorInMoveUp",
                    "An error occurred in moveUp(): {0}", e.getMessage());
        }
    }

    /**
     * Removes all the blank row from this table model.
     * 
     */
    protected void removeBlankRows() {
        try {
            // return if m_rowData is empty or invalid
            if (m_rowData == null) {
                return;
            }

            WcmSubClass fieldDef = null;

            // delete all blank row in this table model
            for (int i = m_rowData.size() - 1; i >= 0; i--) {
                fieldDef = getItemAt(i);
                if (fieldDef.isEmpty()) {
                    deleteItem(i);
                }
            }
        } catch (Exception e) {
            System.out
                    .println("Error occurred in WcmObjectTypeModel::removeBlankRows(): "
                            + e.getMessage());
        }

    }

    /**
     * Checks to see if a cell is editable.
     * 
     * @param nRowIndex
     *            the row index in the table model.
     * @param nColumnIndex
     *            the column index in the table model.
     * @return true if the cell is editable, false otherwise.
     */
    public boolean isCellEditable(int nRowIndex, int nColumnIndex) {
        // Every cell is editable, including those of the blank row; that is how new rows are
        // entered.
        return true;
    }

    /**
     * Returns the number of rows in this data model.
     * 
     * @return the number of rows in this data model.
     */
    public int getRowCount() {
        // The model always shows one extra trailing row past the stored items; at index size() it
        // is the blank entry row where a new subclass is typed in.
        if (m_rowData != null) {
            return (m_rowData.size() + 1);
        } else {
            return (0);
        }
    }

    /**
     * Returns the number of columns in this data model.
     * 
     * @return the number of columns in this data model.
     */
    public int getColumnCount() {
        return (NUM_COLUMNS);
    }

    /**
     * Returns the name of the column being viewed.
     * 
     * @return the column name.
     */
    public String getColumnName(int nColumnIndex) {
        switch (nColumnIndex) {
            case VIEW_COL:
                return (WcmResource.s_viewStr);
            case SUBCLASS_COL:
                return (WcmResource.s_subClassStr);
            default:
                return (null);
        }
    }

    /**
     * Returns the class of the column.
     * 
     * @param nColumnIndex
     *            the column index in the table model.
     * @return the Class object representing the column.
     */
    public Class getColumnClass(int nColumnIndex) {
        switch (nColumnIndex) {
            case VIEW_COL:
                return (String.class);
            case SUBCLASS_COL:
                return (String.class);
            default:
                return (null);
        }
    }

    /**
     * Returns the value of the cell for the given row and column.
     * 
     * @param nRowIndex
     *            the row in the table model.
     * @param nColumnIndex
     *            the column in the table model.
     * @return the value of the cell, or null if an error occurs.
     */
    public Object getValueAt(int nRowIndex, int nColumnIndex) {
        WcmSubClass fieldDef = null;

        try {
            // get item at current row
            fieldDef = getItemAt(nRowIndex);

            // return value at current column index
            switch (nColumnIndex) {
                case VIEW_COL:
                    // On the blank row the cell shows the pending values kept in m_view and
                    // m_subClass rather than a stored item.
                    return fieldDef != null ? fieldDef.getDisplayableViewStr()
                            : m_view;
                case SUBCLASS_COL:
                    return fieldDef != null ? fieldDef.getClassDescription()
                            : m_subClass;
                default:
                    return null;
            }
        } catch (Exception e) {
            System.out.println("An error occurred in getValueAt(): "
                    + e.getMessage());
            return null;
        }
    }

    /**
     * Sets the value in the cell at the given row and column.
     * 
     * @param aValue
     *            the Object value of the cell.
     * @param nRowIndex
     *            the row in the table model.
     * @param nColumnIndex
     *            the column in the table model.
     */
    public void setValueAt(Object aValue,
            int nRowIndex,
            int nColumnIndex) {
        try {
            // update the value at the given column index
            switch (nColumnIndex) {
                case VIEW_COL:
                    onUpdateView(aValue, nRowIndex);
                    break;
                case SUBCLASS_COL:
                    onUpdateSubClass(aValue, nRowIndex);
                    break;
            }
        } catch (Exception e) {
            System.out.println("An error occurred in setValueAt(): "
                    + e.getMessage());
        }
    }

    /**
     * Update the data in the View column.
     * 
     * @param aValue
     *            the data to update.
     * @param nRowIndex
     *            the row to update.
     */
    private void onUpdateView(Object aValue, int nRowIndex)
            throws WcmException {
        WcmSubClass fieldDef = null;

        try {
            if (aValue == null) {
                return;
            }

            fieldDef = getItemAt(nRowIndex);
            if (fieldDef != null) {
                fieldDef.setView(aValue.toString());
            } else {
                // Editing the view on the blank row only stores it as pending; no row is created
                // until a subclass is chosen.
                m_view = aValue.toString();
            }

            fireTableRowsUpdated(nRowIndex, nRowIndex);
        } catch (Exception e) {
            throw new WcmException(
                    "client.WcmObjectTypeModel.UpdateView",
                    "An error occurred while in onUpdateView(): {0}", e
                            .getMessage());
        }
    }

    /**
     * Update the data in the SubClass column.
     * 
     * @param aValue
     *            the data to update.
     * @param nRowIndex
     *            the row to update.
     */
    private void onUpdateSubClass(Object aValue, int nRowIndex)
            throws WcmException {
        WcmSubClass fieldDef = null;
        String subClass = null;
        ClassDescription classDesc = null;

        try {
            if (aValue == null) {
                return;
            }

            // Any other value type leaves subClass null, so the row's label is cleared.
            if (aValue instanceof ClassDescription) {
                classDesc = (ClassDescription) (aValue);
                subClass = classDesc
                        .getPropertyStringValue("DisplayName");
            } else {
                System.out.println("Subclass is not of type ClassDescription");
            }

            // Ask for user's verification.
            if (m_grandParent.isSearchCriteriaModified()
                    || m_grandParent.isFormatResultsModified()) {
                int retVal = JOptionPane.showConfirmDialog(
                        m_grandParent.getParentFrame(),
                        WcmResource.s_okToContinue,
                        WcmResource.s_searchAuthStr, JOptionPane.OK_CANCEL_OPTION);
                if (retVal != JOptionPane.OK_OPTION) {
                    return;
                }
                m_grandParent.performClearProperties(false);
            }

            fieldDef = getItemAt(nRowIndex);
            if (fieldDef != null) {
                fieldDef.setClassLabel(subClass);
                if (classDesc != null) {
                    fieldDef.setClassDescription(classDesc);
                    fieldDef.setClassName(classDesc.getName());
                    // apply a default view when none is set
                    if (fieldDef.getView() == 0) {
                        fieldDef.setView(4);
                    }
                }
            } else {
                // Choosing a subclass on the blank row turns the pending values into a real row
                // appended at the end. The pending fields are then cleared so the new blank row
                // starts empty.
                m_subClass = subClass;

                if (classDesc != null) {
                    fieldDef = new WcmSubClass(classDesc);
                } else {
                    fieldDef = new WcmSubClass();
                }

                fieldDef.initializePropertyID();
                fieldDef.setClassLabel(subClass);
                if (classDesc != null) {
                    fieldDef.setClassName(classDesc.getName());
                }

                if (m_view != null) {
                    fieldDef.setView(m_view);
                }

                m_rowData.addElement(fieldDef);
                m_nRows++;

                // reset subclass and view to null when leaving
                m_subClass = null;
                m_view = null;

                fireTableRowsInserted(nRowIndex, nRowIndex);
            }

            fireTableRowsUpdated(nRowIndex, nRowIndex);
        } catch (Exception e) {
            throw new WcmException(
                    "client.WcmObjectTypeModel.UpdateSubClass",
                    "An error occurred while in onUpdateSubClass(): {0}", e
                            .getMessage());
        }
    }

    /**
     * Sets the item at the given row index in the data model.
     * 
     * @param item
     *            the item to set.
     * @param nRowIndex
     *            the row index in the data model
     */
    protected void setItemAt(WcmSubClass item,
            int nRowIndex) throws WcmException {
        try {
            // return if m_rowData is empty or invalid
            // or if nRowIndex is invalid
            if (m_rowData == null
                || nRowIndex < 0
                || nRowIndex > m_rowData.size()) {
                return;
            }

            if (nRowIndex < m_rowData.size()) {
                m_rowData.setElementAt(item, nRowIndex);
                fireTableRowsUpdated(nRowIndex, nRowIndex);
            }
        } catch (Exception e) {
            throw new WcmException(
                    "client.WcmObjectTypeModel.errorInGettingItem",
                    "An error occurred in getItemAt(): {0}", e.getMessage());
        }
    }

    /**
     * Gets the item at the given row index in the data model.
     * 
     * @param nRowIndex
     *            the row index in the data model.
     * @return the WcmSubClass at the given row.
     */
    protected WcmSubClass getItemAt(int nRowIndex) throws WcmException {
        WcmSubClass fieldDef = null;

        try {
            // return if m_rowData is empty or invalid
            // or if nRowIndex is invalid
            if (m_rowData == null
                || nRowIndex < 0
                || nRowIndex > m_rowData.size()) {
                return null;
            }

            // The index size() (the trailing blank row) passes the check above but yields null, so
            // callers use null to mean "blank entry row".
            if (nRowIndex < m_rowData.size()) {
                fieldDef = (WcmSubClass) m_rowData.elementAt(nRowIndex);
            }

            return fieldDef;

        } catch (Exception e) {
            throw new WcmException(
                    "client.WcmObjectTypeModel.errorInGettingItem",
                    "An error occurred in getItemAt(): {0}", e.getMessage());
        }
    }

}
