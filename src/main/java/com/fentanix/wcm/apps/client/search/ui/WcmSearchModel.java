package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This class defines the base class to display search templates, system properties, 
 * object-specific properties and user defined text as tables with links and value fields.
 */
public abstract class WcmSearchModel extends AbstractTableModel
	implements IWcmModel {

	protected Vector    m_rowData      = null;
	protected int       m_nRows        = 0;
	/**
	 * The tree holds one node per data row at the same index. Inserts, deletes and sets below
	 * update both to keep them aligned.
	 */
	protected WcmQTree    m_tree         = new WcmQTree();
	protected boolean   m_isComplete   = true;
	protected boolean   m_isDefaultAnd = true;
	protected int		m_currentMode;
	protected boolean   m_isValid      = true;
	protected  WcmSearchCriteriaPanel	m_dialogPanel = null;

	// Flag to indicate we have a common condition in this grid
	protected  boolean m_hasCommonCondition = false;

	/**
	 * Default public construction
	 */
	public WcmSearchModel(int initialMode, WcmSearchCriteriaPanel dlgPanel) throws WcmException {
		try {
    		m_rowData = new Vector();
    		// m_nRows starts at 1 with no data, matching the extra row getRowCount reports.
    		m_nRows++;
			m_currentMode = initialMode;
			m_dialogPanel = dlgPanel;
		}
		catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInConstructor", "An error occurred while constructing object: {0}", e.getMessage());
		}
	}

	/**
	 * Clear the data model of all stored data
	 */
	public void clearModel() {

		m_rowData = new Vector();
		m_tree = new WcmQTree();
		m_isComplete = true;
		m_isValid = true;
		m_hasCommonCondition = false;

		// This is fired before m_nRows is reset so listeners get the old range, whose last row
		// is m_nRows - 1.
		fireTableRowsDeleted(0, m_nRows - 1);

		m_nRows = 0;
		fireTableStructureChanged();
	}


	/**
	 * Copy a row item at the passed-in position (must be called within a model transaction)
	 * @param nRowIndex the row number to copy
	 */
	public void copyItem(int nRowIndex) throws WcmException {

    	WcmCondition    fieldDef = null;
    	WcmCondition    newFieldDef = null;

    	try {
    		// getItemAt returns null for the trailing extra row or an out-of-range index, and
    		// nothing is copied then.
    		fieldDef = getItemAt(nRowIndex);
    		if (fieldDef != null) {
    			// the copy constructor shares only the near list and property descriptor
    			newFieldDef = new WcmCondition(fieldDef);

                if (newFieldDef != null) {				
                    m_rowData.addElement(newFieldDef);
                    m_nRows++;
    	    		m_tree.appendNode(newFieldDef, m_isDefaultAnd);
                    // notify only that rows have been inserted
                    nRowIndex = m_rowData.size() - 1;
                    fireTableRowsInserted(nRowIndex, nRowIndex);                	
                }
            }
    	}
    	catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInCopy", "An error occurred in copyItem(): {0}", e.getMessage());
    	}
    }

	/**
	 * Delete a row item at the passed-in position (must be called within a model transaction)
	 * @param nRowIndex the row number to delete
	 */
	public void deleteItem(int nRowIndex) throws WcmException {

    	WcmCondition    fieldDef = null;

    	try {
    		fieldDef = getItemAt(nRowIndex);
    		if (fieldDef != null) {
                // Row and tree node are removed at the same index to keep them aligned.
                m_rowData.removeElementAt(nRowIndex);
                m_nRows--;
	    		m_tree.deleteNode(nRowIndex);
	    		fireTableRowsDeleted(nRowIndex, nRowIndex);
    		}
    	}
    	catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInDelete", "An error occurred in deleteItem(): {0}", e.getMessage());
    	}
    }

	/**
	 * Insert a row item at the passed-in position (must be called within a model transaction)
	 * @param nRowIndex the row number to insert into
	 * @param addTreeNode if true, add tree node 
	 */
	public void insertRow(int nRowIndex, boolean addTreeNode) throws WcmException {

    	try {
    		WcmCondition    fieldDef = new WcmCondition();

    		if (fieldDef != null) {
    			fieldDef.initializePropertyID();
                m_rowData.insertElementAt(fieldDef, nRowIndex);
                m_nRows++;
                // With addTreeNode false the tree gets no node for this row. The caller must add
                // one, or tree and row indexes differ from here on.
                if (addTreeNode) {
    	    		m_tree.insertNode(fieldDef, nRowIndex, m_isDefaultAnd);
                }
    			fireTableRowsInserted(nRowIndex, nRowIndex);
    		}
    	}
    	catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInInsert", "An error occurred in insertItem(): {0}", e.getMessage());
    	}
    }

     /**
     * This method returns true by default
     */
	public boolean isCellEditable(int nRowIndex, int nColumnIndex) {
		return true;
	}

	/**
	 * TableModel method; gets the number of rows in the model
	 * @return number of rows in the model or 0 (on error)
	 */
	public int getRowCount() {
		if (m_rowData != null) {
			return m_rowData.size()+1; // one extra row beyond the stored data
		}
		return 0;
	}

	/**
	 * Sets the logical tree in the model
	 * @param tree the WcmQTree to set in the model
	 */
	public void setTree(WcmQTree tree) throws WcmException {
	    // The passed tree itself is kept, so later changes through the model change the caller's
	    // object.
	    m_tree = tree;
    }

	/**
	 * Gets the logical tree in the model
	 * @return WcmQTree a copy of the tree
	 */
    public WcmQTree getTree() {
 		WcmQTree tree = new WcmQTree(m_tree);
 		return tree;    	
    }


	/**
	 * Group items between the two passed-in positions into ANDs
	 * @param nRowBegin starting row index
	 * @param nRowEnd ending row index
	 */
	public void setAnd(int nRowBegin, int nRowEnd) throws WcmException {

		try {
	    	// Passing true groups the range as AND; setOr passes false.
	    	m_tree.groupNodes(nRowBegin, nRowEnd, true);
	        fireTableRowsUpdated(nRowBegin, nRowEnd); // update the preceding operator
		}
    	catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInSetAnd", "An error occurred in setAnd(): {0}", e.getMessage());
    	}
    }

	/**
	 * Group items between the two passed-in positions into ORs
	 * @param nRowBegin starting row index
	 * @param nRowEnd ending row index
	 */
	public void setOr(int nRowBegin, int nRowEnd) throws WcmException {

		try {
	    	m_tree.groupNodes(nRowBegin, nRowEnd,false);
	        fireTableRowsUpdated(nRowBegin, nRowEnd); // update the preceding operator
		}
    	catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInSetOr", "An error occurred in setOr(): {0}", e.getMessage());
    	}
    }

	/**
	 * Sets the default logical operator that is inserted with new rows in the model
	 * @param isAnd when set to false, sets OR as the default...else AND
	 */
	public void setDefaultLogicalOperator(boolean isAnd) {
    	m_isDefaultAnd = isAnd;
    }

	/**
	 * Gets the default logical operator that is inserted with new rows in the model
	 * @return boolean TRUE if default operator is AND; FALSE otherwise
	 */
	public boolean getDefaultLogicalOperator() {
    	return m_isDefaultAnd;
    }

	/**
	 * Tests whether or not any rows are invalid
	 */
	protected void checkCompleteness() {

		// An empty model counts as complete, and the first invalid row stops the scan.
		Iterator it = m_rowData.iterator();
		WcmCondition fieldDef = null;

    	while (it.hasNext()) {
        	fieldDef = (WcmCondition)it.next();
        	if( ! fieldDef.isValid(m_currentMode)) {
        		m_isComplete = false;
    			return;
    		}
    	}
	    m_isComplete = true;
	}

	/**
	 * Tests whether there are Empty rows and remove them 
	 */
	protected void removeBlankRows() {

		try {
			if (m_rowData == null)
				return;

	    	int dataSz = m_rowData.size();
	    	WcmCondition fieldDef = null;
    	

	    	// The loop walks from the end so deleting a row does not shift the rows still to be
	    	// visited.
	    	for (int i = (dataSz - 1); i >= 0; i--) {
	    		fieldDef = getItemAt(i);
	    		if (fieldDef.isEmpty()) {       		
	    	  		deleteItem(i);
	    		}
	    	}      
    	}
		catch (Exception e) {		
			System.out.println("Error occurred in WcmSearchModel::checkForBlankRows(): " + e.getMessage());
		}
	}

	/**
	 * Tests if everything has been validated and marked complete
	 */
	public boolean isComplete() {
    	return m_isComplete;
	}


	/**
	 * Only for Common Query definition
	 */
	public void setIsValid(boolean isValid) {
    	m_isValid = isValid;
	}


	/**
	 * Tests if everything has been validated
	 */
	public boolean isValid(boolean reset) {
		// The flag is returned as it was, then reset to true when asked, so the next call starts
		// over.
		boolean isValid = m_isValid;
		if (reset){
			m_isValid = true;
		}
    	return isValid;
	}


	/**
	 * Sets a record at the given row
	 * @return 0 on success, -1 on error
	 */
	public int addRecord(WcmCondition item, int rowIndex) throws WcmException {
		try {
            // remember whether the row being set holds a common condition
			if (item.isCommonCondition()) {
				m_hasCommonCondition = true;
			}
			setItemAt(item, rowIndex);
			return 0;

		} catch (Exception e) {
			System.out.println("Error occurred in WcmSearchModel::addRecord(): " + e.getMessage());
			return(-1);
		}		
	}		

	/**
	 * Append a record to this model. We assume this record is a 'common condition' item.
	 * If we know this is a common condition item, then we can safely insert it into it's own
	 * row
	 */
	public void addReadOnlyRecord(WcmCondition item, int rowIndex) throws WcmException {
		try {
			// The item is marked common before the checks below, even if it ends up not being
			// added.
			item.setIsCommonCondition(true);

			// we already have a common condition and we are trying to add another
			// so we exit right here
			if (m_hasCommonCondition) {
				return;
			}	
			
            // Check the data for the current criteria
			WcmCondition currItem = getItemAt(rowIndex);
	        if (currItem != null) {
	        	// The item is added in three cases. A different property label inserts a new row.
	        	// The same property and operator over an empty value fills the row. A null current
	        	// item (the trailing row) takes it if it names a property. Same label with another
	        	// operator or a filled value adds nothing.
	        	if (currItem.equals(item)) {
	        		// equal so the record already exists in this model
	        		// just break so we don't duplicate it in the grid
					return;
	            } else if (WcmString.compareIgnoreCase(currItem.getPropertyLabel(), item.getPropertyLabel()) != 0) {
	                // Insert a new row at this position since the property differs from the current one
	                insertRow(rowIndex, true);
					// The row is inserted first so setItemAt finds an index below the size and
					// replaces the blank condition.
					addRecord(item, rowIndex);
	            } else if (WcmString.compareIgnoreCase(currItem.getOperator(), item.getOperator()) == 0 &&
	    			    currItem.getValue().length() == 0) { 	      	
	    		   	// If its the same property and operator and there is nothing in here, add it here                    	
	    			addRecord(item, rowIndex);
	             }
	         } else {			
	             // add at current row
	             if ((item.getProperty() != null) && (item.getProperty().length() > 0)) {
	                 insertRow(rowIndex, true);
	                 addRecord(item, rowIndex);
	             }
	         }
            
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}	

	/**
	 * Sets an item at the appropriate position
	 * @param item containing the data (replaces the item at the passed-in position)
	 */
	public void setItemAt(WcmCondition item, int nRowIndex) throws WcmException {

		try {
			if (m_rowData == null)
				return;
			if (nRowIndex < 0 )
				return;
			// An index equal to the size (the extra row) passes this check, but the block below
			// leaves it unchanged.
			if (nRowIndex > m_rowData.size())
				return;

			if (nRowIndex < m_rowData.size()) {
				m_rowData.setElementAt(item, nRowIndex);
				m_tree.setNode(item, nRowIndex);
				fireTableRowsUpdated(nRowIndex, nRowIndex);
			}
		}
	    catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInGettingItem", "An error occurred in getItemAt(): {0}", e.getMessage());
		}
	}

	/**
	 * Gets an item at the appropriate position
	 */
	public WcmCondition getItemAt(int nRowIndex) throws WcmException {
		WcmCondition fieldDef = null;

		try {
			if (m_rowData == null)
				return null;
			if (nRowIndex < 0 )
				return null;
			// A negative index, an out-of-range index and the extra row at index size all yield
			// null.
			if (nRowIndex > m_rowData.size()) 
				return null;

			if (nRowIndex < m_rowData.size()) {
				fieldDef = (WcmCondition)(m_rowData.elementAt(nRowIndex));
			}
	
			return fieldDef;
		}
	    catch (Exception e) {
			throw new WcmException("client.WcmSearchModel.errorInGettingItem", "An error occurred in getItemAt(): {0}", e.getMessage());
		}
	}

	/**
	 * Method to set the value for current Mode
	 * @param curMode the new mode
	 */
	protected void setCurrentMode(int curMode) {
		m_currentMode = curMode;
	}
}
