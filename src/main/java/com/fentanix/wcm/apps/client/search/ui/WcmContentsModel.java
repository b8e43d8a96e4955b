/*
 * Table model for content-search conditions, with three String columns: view, words and modifier.
 * Each row holds a WcmCondition, and a row whose condition is still null shows pending values
 * instead. setValueAt sends each edit to a handler for its column. On an existing row the handler
 * updates that condition; on a row with no condition it stores the value as pending and calls
 * createNewRecord. createNewRecord builds a condition, appends it to both the rows and the query
 * tree, and clears the pending view, words and modifier. setTree loads rows from copies of the
 * tree's leaves, and validate runs validateCondition on every row and reports all errors together
 * in one dialog.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.CBRSearchParser;
import com.fentanix.wcm.toolkit.util.CBRSearchType;
import com.fentanix.wcm.toolkit.util.CBRSearchXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * <code>WcmContentsModel</code> is the IBM FileNet Content Manager
 *      contents search model for JTable implementation in a MVC model.
 */
public class WcmContentsModel extends WcmSearchModel
{
    /**
     * Column count returned by getColumnCount; the three index constants below must stay in the
     * range 0 to NUM_COLUMNS - 1 for the switches in this class to cover every column.
     */
    private final int NUM_COLUMNS = 3;
    public static final int VIEW_COL = 0;
    public static final int WORDS_COL = 1;
    public static final int MODIFIERS_COL = 2;

    //
    // set when a new record is first created
    //
    private String m_view = null;
    /**
     * Pending values for a row that has no condition yet: each update handler stores its value
     * here and then calls createNewRecord, which copies the non-null ones into the new condition
     * and then clears view, words and modifier.
     */
    private String m_words = null;
    private String m_modifier = null;
    /**
     * Set by onUpdateModifiers on every accepted modifier edit, to an empty string unless the
     * in-zone modifier was chosen; createNewRecord does not clear it.
     */
    private String m_zone = null;

    /**
     * Message for an operator rejected by isModifierCompatible; validateCondition fills {0} with
     * the condition's operator.
     */
    private static final WcmString INVALID_MODIFIER = new WcmString(
        "toolkit.WcmContentModel.invalidModifier",
        "{0} is not a supported modifier.");

    /**
     * Constructor
     * @param initialMode the initial search mode
     * @param dlgPanel the SearchDlgPanel instance the model is representing
     */
    public WcmContentsModel(int initialMode, WcmSearchCriteriaPanel dlgPanel) throws WcmException
    {
        super(initialMode, dlgPanel);
    }

    /**
     * Method to return the column count
     */
    public int getColumnCount()
    {
        return NUM_COLUMNS;
    }

    /**
     * Method to return the column name
     * @param nColumnIndex the column index
     */
    public String getColumnName(int nColumnIndex)
    {
        // Any index other than the three column constants gives a null header.
        switch(nColumnIndex)
        {
            case VIEW_COL:
                return WcmResource.s_viewStr;
            case WORDS_COL:
                return WcmResource.s_wordsStr;
            case MODIFIERS_COL:
                return WcmResource.s_modifiersStr;
            default:
            	return null;
        }
    }

    /**
     * Method to set the class
     * @param nColumnIndex the column index
     */
    public Class getColumnClass(int nColumnIndex)
    {
        // All three columns hold String values; any other index gives null.
        switch(nColumnIndex)
        {
            case VIEW_COL:
            	return "".getClass();
            case WORDS_COL:
            	return "".getClass();
            case MODIFIERS_COL:
            	return "".getClass();
            default:
                return null;
        }
    }

    /**
     * Method to return the value at specified position
     * @param nRowIndex  the row index
     * @param nColumnIndex the column index
     */
    public Object getValueAt(int nRowIndex, int nColumnIndex)
    {
        WcmCondition fieldDef = null;

        try
        {
            fieldDef = getItemAt(nRowIndex);
            // When the row has no condition, the pending value for that column is shown, so text
            // typed into one cell of a new row stays visible until the record exists.
            switch(nColumnIndex)
            {
                case VIEW_COL:
                	if ( fieldDef != null )
                		return fieldDef.getDisplayableViewStr();
                	return m_view;
                case WORDS_COL:
	        		if ( fieldDef != null )
	                    return fieldDef.getProperty();
                	return m_words;
                case MODIFIERS_COL:
	        		if ( fieldDef != null )
	                    return fieldDef.getDisplayableOperator();
                	return m_modifier;
                default:
                    return null;
            }
        }
        catch (Exception e)
        {
            // Errors are printed and the cell shows null rather than propagating.
            System.out.println("An error occurred in getValueAt(" + 
               nRowIndex + ", " + nColumnIndex + "): " + e.getMessage());
        }
        return null;
    }

    /**
     * Method to set the value at specified position
     */
    public void setValueAt(Object aValue, int nRowIndex, int nColumnIndex)
    {
        try
        {
            // Column indexes other than the three constants are ignored; a WcmException thrown by
            // a handler is printed here, so a failed edit leaves the row unchanged without
            // reaching the table.
            switch(nColumnIndex)
            {
                case VIEW_COL:
                    onUpdateView(aValue, nRowIndex);
                    break;
                case WORDS_COL:
                    onUpdateWords(aValue, nRowIndex);
                    break;
                case MODIFIERS_COL:
                    onUpdateModifiers(aValue, nRowIndex);
                    break;
            }
        }
        catch (Exception e)
        {
            System.out.println("An error occurred in setValueAt(): " +
                e.getMessage());
        }
    }

    /**
     * Method to sync up the model with the tree.
     * This method is overwriting the base class method!
     * @param tree the Tree
     */
    public void setTree(WcmQTree tree)
    {
        Iterator                    it;
        WcmCondition                item, itemCopy;
        int                         rowIndex=0;
        
        try
        {
            super.setTree(tree);
        	
            // add copies of the leaf nodes to model
            Vector leaves = tree.getAllLeaves();
            for (it = leaves.iterator(); it.hasNext(); )
            {
                item = (WcmCondition)it.next();
                
                // Each leaf is copied, so edits made through this table change the copy and not
                // the object held in the tree.
                itemCopy = new WcmCondition(item);
                // Rows are inserted from index 0 upward, one per leaf, so row order follows the
                // order returned by getAllLeaves.
                insertRow(rowIndex, false);
                setItemAt(itemCopy, rowIndex);
                rowIndex++;
            }
            // One update notification covers rows 0 to getRowCount() - 1; with no rows the last
            // index passed is -1.
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
        catch (Exception e)
        {
            System.out.println("Caught exception in setTree(): " + e.getMessage());
        }
    }

    /**
     * Method to validate the search criteria.
     * @return true if valid, false otherwise
     */
    public boolean validate()
    {
        StringBuffer errorMsgBuffer = new StringBuffer();

        // Every row is checked rather than stopping at the first invalid one, so each bad row gets
        // its error flag and all messages appear in a single dialog.
        for ( int i=0; i<m_rowData.size(); i++ )
        {
            String errorMsg = validateCondition(i);
            if ( errorMsg != null )
                errorMsgBuffer.append(errorMsg);
        }

        // An empty buffer means every validateCondition call returned null.
        boolean isValid = (errorMsgBuffer.length() == 0);
        if ( !isValid )
        {
            JOptionPane.showMessageDialog(m_dialogPanel,
                errorMsgBuffer.toString(), WcmResource.s_invalidContentCond,
                JOptionPane.ERROR_MESSAGE);
        }

        return isValid;
    }

    /**
     * Method to validate a Condition.
     * @return null if valid, error message otherwise
     */
    public String validateCondition(int index)
    {
        StringBuffer errorMsgBuffer = new StringBuffer();
        try
        {
            WcmCondition condition = getItemAt(index);
            CBRSearchType cbrSearchType = m_dialogPanel.m_parent.getCBRSearchType();

            CBRSearchParser parser = CBRSearchXMLUtil.getCBRSearchParser(cbrSearchType, null);
            // The previous error flag is kept so the row is repainted only when its flag actually
            // changes.
            boolean hadError = condition.hasError();

            // The flag is cleared first so that a row corrected since the last validation loses
            // its error mark; either check below can set it again.
            condition.setHasError(false);

            // verify the compatibility of the search type and search criteria operator
            if ( !CBRSearchXMLUtil.isModifierCompatible(
                    m_dialogPanel.m_parent.getCBRSearchType(), condition.getOperator()))
            {
                condition.setHasError(true);
                errorMsgBuffer.append(WcmResource.s_lineStr);
                errorMsgBuffer.append( index + 1 );
                errorMsgBuffer.append(": ");
                errorMsgBuffer.append(INVALID_MODIFIER.toString(condition.getOperator()));
                errorMsgBuffer.append("\n");
            }

            // don't let a space search expression be a search-all value
            int view = condition.getView();
			// The parser treats the words as mandatory when the mode is 1 or the view is 4 or 3,
			// and as optional otherwise.
			boolean required = ( m_currentMode == 1 ||
					view == 4 ||
					view == 3);
            String errorMsg = parser.validate(
            	condition.getProperty(), condition.getOperator(), required);
            if ( errorMsg != null )
            {
                condition.setHasError(true);
                errorMsgBuffer.append(WcmResource.s_lineStr);
                errorMsgBuffer.append( index + 1 );
                errorMsgBuffer.append(": ");
                errorMsgBuffer.append(errorMsg);
                errorMsgBuffer.append("\n");
            }

            // Only a change in the error flag triggers a repaint of this row.
            if ( condition.hasError() != hadError )
                fireTableRowsUpdated(index, index);
        }
        catch ( WcmException e )
        {
            // If a WcmException occurs, any messages already appended are still returned below.
            System.out.println("Failed to validate condition: " + e.getMessage());
        }

        // A null result means the row passed both checks.
        return ( errorMsgBuffer.length() > 0 ? errorMsgBuffer.toString() : null);
    }

    /**
     * Method to create a new record from the new search value entered.
     */
    private void createNewRecord(int nRowIndex) throws WcmException
    {
        WcmCondition fieldDef  = null;

        try 
        {
            fieldDef  = new WcmCondition();
            // The condition is appended at the end of m_rowData whatever nRowIndex is, and the row
            // count is bumped to match; nRowIndex is used only for the insert notification.
            m_rowData.addElement(fieldDef);
            m_nRows++;

            fieldDef.initializePropertyID();

            // With no pending view, mode 1 gives view 3 and mode 2 gives view 2; any other mode
            // keeps the condition's default view.
            if (m_view == null) 
            {
                if (m_currentMode == 1)
                    fieldDef.setView(3);
                else if (m_currentMode == 2)
                    fieldDef.setView(2);
            }
            else
                fieldDef.setView(m_view);

            if (m_words != null)
                fieldDef.setProperty(m_words);

            if (m_zone != null)
                fieldDef.setZone(m_zone);

            if (m_modifier != null)
                fieldDef.setOperator(m_modifier);
            
            fieldDef.setValueFieldNotRequired();
            fieldDef.setIsPropertyCondition(false);

            // The same condition object is also appended to the query tree, joined by the default
            // And setting, keeping the tree and the rows in step.
            m_tree.appendNode(fieldDef, m_isDefaultAnd);
            
            // Pending values are reset so the next new row starts empty; m_zone keeps its value.
            m_view = null;
            m_words = null;
            m_modifier = null;
            
            fireTableRowsInserted(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            // Exceptions here are printed, not rethrown, even though the method declares
            // WcmException.
            System.out.println("Caught exception in createNewRecord(): " + e.getMessage());
        }
    }

    /**
     * Method to make each cell editable
     */
    public boolean isCellEditable(int nRowIndex, int nColumnIndex)
    {
        // Every cell, including those of a row without a condition, is editable, so typing into an
        // empty row creates a record.
        return true;
    }

    /**
     * Method to update the view
     */
    private void onUpdateView(Object aValue, int nRowIndex) throws WcmException
    {
        WcmCondition fieldDef  = null;

        try
        {
            // A null edit is ignored and changes nothing.
            if (aValue == null)
                return;

            // we have the new view, let's update the model, the tree and the GUI.
        	String view = new String(aValue.toString());

            fieldDef = getItemAt(nRowIndex);
            if ( fieldDef != null )
            {
                fieldDef.setView(view);
            }
            else
            {
                // No condition exists at this row yet, so the view becomes pending and a new
                // record is built from it.
                m_view = view;
                createNewRecord(nRowIndex);
            }
            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            // Any failure, including one from createNewRecord, is rewrapped with its message;
            // setValueAt catches and prints it.
            throw new WcmException("client.WcmContentsModel.errorInUpdateView",
                "An error occurred while in onUpdateView(): {0}", e.getMessage());
        }
    }

    /**
     * Method to update the words
     */
    private void onUpdateWords(Object aValue, int nRowIndex) throws WcmException
    {
        WcmCondition fieldDef  = null;
        boolean singleWordCBR = false;
        
        try
        {
            if (aValue == null)
                return;

            // check if it is a CBR search for single word
            String words = new String(aValue.toString());
            words = words.trim();
            int index = words.indexOf(' ');
            // After trimming, text without a space gives -1 and counts as a single word: "alpha"
            // gives -1 (single), while "alpha beta" gives 5 (not single).
            if ( index <= 0 )
            {
                singleWordCBR = true;
            }
            
            fieldDef = getItemAt(nRowIndex);
            if ( fieldDef != null )
            {
                // The untrimmed text is stored; only the single-word test uses the trimmed copy.
                fieldDef.setProperty(aValue.toString());
                // The near list is rebuilt only when the condition already has one.
                if (fieldDef.getNearList() != null)
                    setupNearClause(nRowIndex);
                fieldDef.setSingleWordCBR(singleWordCBR);
            }
            else
            {
                m_words = aValue.toString();
                createNewRecord(nRowIndex);
                // The new condition is looked up at nRowIndex, although createNewRecord appended
                // it at the end of the rows.
                fieldDef = getItemAt(nRowIndex);
                if ( fieldDef != null )
                {
                    fieldDef.setSingleWordCBR(singleWordCBR);
                    // When neither a pending modifier nor an operator is set, a default is chosen:
                    // the none modifier for a single word, otherwise the all modifier.
                    if ( m_modifier == null &&
                        fieldDef.getOperator().length() == 0 )
                    {
                        // set the default modifier
                        if ( singleWordCBR )
                            fieldDef.setOperator(WcmResource.s_verityNoneStr);
                        else
                            fieldDef.setOperator(WcmResource.s_allStr);
                    }
                }
            }
            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmContentsModel.errorInUpdateWords",
                "An error occurred while in onUpdateWords(): {0}", e.getMessage());
        }
    }

    /**
     * Method to update the modifiers
     */
    private void onUpdateModifiers(Object aValue, int nRowIndex) throws WcmException
    {
        WcmCondition fieldDef  = null;
        String zone = null;
        
        try
        {
            if (aValue == null)
                return;

            // check if it is "Search only in a zone"
            String modifier = new String(aValue.toString());
            // The in-zone choice is matched ignoring case and opens the zone dialog; a status of 1
            // takes the entered zone, and any other status returns without changing the row.
            if (WcmString.compareIgnoreCase(modifier, WcmResource.s_inZoneStr) == 0)
            {
                // get the zone name for the search
                WcmZoneDlg zoneDlg = new WcmZoneDlg(
                    m_dialogPanel.m_parent.getParentFrame());
                zoneDlg.init();
                zoneDlg.setVisible(true);
                if (zoneDlg.getStatus() == 1)
                    m_zone = zoneDlg.getText();
                else
                    return;
            }
            else
                m_zone = new String("");

            // set modifier in internal format
            modifier = CBRSearchXMLUtil.convertToInternalModifier(modifier);
            
            fieldDef = getItemAt(nRowIndex);
            
            if ( fieldDef != null )
            {
                fieldDef.setOperator(modifier);
                // m_zone is never null at this point, so the zone is always written, as an empty
                // string for any modifier other than in-zone.
                if (m_zone != null)
                    fieldDef.setZone(m_zone);
            }
            else
            {
                m_modifier = modifier;
                createNewRecord(nRowIndex);
            }
            
            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmContentsModel.errorInUpdateModifiers",
                "An error occurred while in onUpdateModifiers(): {0}", e.getMessage());
        }
    }

    /**
     * Method to update the nearList for displaying the search
     * criteria when the criteria contains 'Near' words.
     */
    private void setupNearClause(int nRowIndex) throws WcmException
    {
        WcmCondition fieldDef  = null;
        boolean phrase = false;

        try
        {
            fieldDef = getItemAt(nRowIndex);
            if ( fieldDef != null )
            {
                // The operator is parsed as a Boolean: "true" in any case means a phrase, which
                // drops the near list; any other text, such as "false", splits the words.
                phrase = (new Boolean(fieldDef.getOperator())).booleanValue();
                if (phrase == true)
                  fieldDef.setNearList(null);
                else
                {
                    String words = new String(fieldDef.getProperty());
                    words = words.trim();
                    // Check for space in the operand
                    int index = words.indexOf(' ');
                    // The operand has space(s)
                    if (index > 0)
                    {
                        Vector<WcmCondition> nearList = new Vector<WcmCondition>(10);
                        // Splits at each space and trims after each cut, so repeated spaces make
                        // no empty words: "alpha  beta gamma" gives alpha and beta here and leaves
                        // gamma for the last word.
                        while (index != -1)
                        {
                            WcmCondition word = new WcmCondition();
                            word.initializePropertyID();
                            word.setView(fieldDef.getView());
                            word.setProperty(words.substring(0,index));
                            word.setOperator("false");

                            nearList.addElement(word);
                            words = words.substring(index+1);
                            words = words.trim();
                            index = words.indexOf(' ');
                        }

                        // The text left after the final space becomes the last entry, with the
                        // same view and the operator "false" as the others.
                        WcmCondition lastWord = new WcmCondition();
                        lastWord.initializePropertyID();
                        lastWord.setView(fieldDef.getView());
                        lastWord.setProperty(words);
                        lastWord.setOperator("false");
                        nearList.addElement(lastWord);
                        fieldDef.setNearList(nearList);
                    }
                    else
                        fieldDef.setNearList(null);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is rewrapped with its message and passed to onUpdateWords, which rewraps
            // it again.
            throw new WcmException("client.WcmContentsModel.errorInNearClause",
                "An error occurred while in setupNearClause(): {0}", e.getMessage());
        }
    }
}
