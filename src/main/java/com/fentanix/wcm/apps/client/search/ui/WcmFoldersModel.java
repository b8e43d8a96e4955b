package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/** The data model for the WcmFoldersPanel.
 *  This is a table model, with three columns:
 *  <ul>
 *      <li>View</li>
 *      <li>Folders</li>
 *      <li>Include Subfolders</li>
 *  </ul>
 *  Each row contains the information associated with a folder for the search criteria.
 *  The model also determines methods to access the corresponding view, folder path,
 *  include subfolder boolean, and the ID field in each row.
 *  
 *  This model supports inserting new rows.
 *  
 */
public class WcmFoldersModel extends AbstractTableModel implements IWcmModel
{
    /**
     * Must stay equal to the number of column constants below, since getColumnCount returns it.
     */
    private final int NUM_COLUMNS = 3; // number of columns in the model
    
    public static final int VIEW_COL = 0;
    public static final int FOLDER_COL = 1;
    public static final int INCLUDE_SUBFOLDERS_COL = 2;

    /**
     * These are the return codes of checkFolderNameValid. onUpdateFolders picks a different
     * message for each error.
     */
    private final int FOLDNAME_NO_ERR = 0;
    private final int FOLDNAME_ERR_MULTISLASH = 1;
    private final int FOLDNAME_ERR_BADCHAR = 2;

    private Vector m_rowData = null; // underlying model--Vector of WcmSearchFolder objects
    private int m_nRows = 0; // cached row count
    private boolean m_viewColEnabled = true; // enable the view column?
    /**
     * The three temporary fields hold values entered on the blank row before that row has a
     * folder.
     */
    private String m_view = null; // view (used as temporary storage during edit)
    private String m_folder = null; // folder path (used as temporary storage during edit)
    private boolean m_bIncludeSubfolders = false; // should we include subfolders (used as temp storage during edit)

    private WcmLibraryPanel m_libraryPanel = null; // reference to the library panel UI
    private WcmFoldersPanel m_foldersPanel = null; // reference to the folders panel UI
    
    /** Constructs a new WcmFoldersModel instance.
     *  @param libPanel Library panel UI
     *  @param folderPanel Folders panel UI
     *  @throws WcmException on error
     */
    public WcmFoldersModel(WcmLibraryPanel libPanel, WcmFoldersPanel folderPanel)
        throws WcmException
    {
        m_libraryPanel = libPanel;
        m_foldersPanel = folderPanel;
        try
        {
            // The blank entry is never stored in the Vector, because getRowCount adds it on its
            // own.
            m_rowData = new Vector();

            // Add the blank entry.
            m_nRows += 1;
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.errorInConstructor",
                                   "An error occurred while constructing object: {0}", e.getMessage());
        }
    }

    /** Clear the underlying model. */
    public void clearModel()
    {
        int nOldSize = m_rowData.size();
        m_rowData = new Vector();
        // m_nRows is reset, but getRowCount still reports the one blank row.
        if (nOldSize > 0)
            fireTableRowsDeleted(0, nOldSize - 1);
        m_nRows = 0;
    }

    /** This method will copy a FieldDef row
     *  at the specified index into the model.
     *  @param nRowIndex index of row to copy
     */
    public void copyItem(int nRowIndex)
        throws WcmException
    {
        WcmSearchFolder fieldDef = null;
        WcmSearchFolder newFieldDef = null;

        try
        {
            fieldDef = getItemAt(nRowIndex);
            if (fieldDef != null)
            {
                // The copy is read back from the source's content, as a paste does.
                newFieldDef = new WcmSearchFolder();
                newFieldDef.setContent(fieldDef.getContent());

                if (newFieldDef != null)
                {
                    m_rowData.addElement(newFieldDef);
                    m_nRows = m_nRows + 1;
                    // The appended row is the last element of the Vector, just above the
                    // trailing blank row.
                    nRowIndex = m_rowData.size() - 1;
                    fireTableRowsInserted(nRowIndex, nRowIndex);
                }
            }
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.errorInCopy",
                                   "An error occurred while copying a row: {0}", e.getMessage());
        }
    }

    /** This method will delete the row from the model
     *  at the specified index.
     *  @param nRowIndex index of row to delete
     */
    public void deleteItem(int nRowIndex)
        throws WcmException
    {
        WcmSearchFolder fieldDef = null;

        try
        {
            fieldDef = getItemAt(nRowIndex);
            // Only real rows are removed. The blank row or an out-of-range index leaves the model
            // unchanged.
            if (fieldDef != null)
            {
                m_rowData.removeElementAt(nRowIndex);
                m_nRows = m_nRows - 1;
                fireTableRowsDeleted(nRowIndex, nRowIndex);
            }
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.errorInDelete",
                                   "An error occurred while deleting a row: {0}", e.getMessage());
        }
    }

    /** This method will insert a row in the model at
     *  the specified index.
     *  @param nRowIndex index of row to insert
     */
    public void insertRow(int nRowIndex)
        throws WcmException
    {
        try
        {
            WcmSearchFolder fieldDef = new WcmSearchFolder();
            fieldDef.initializeItemID();
            if (fieldDef != null)
            {
                // insertElementAt accepts 0 to size. An index of size places the row just above
                // the blank row, and a larger index throws and is rethrown as WcmException.
                m_rowData.insertElementAt(fieldDef, nRowIndex);
                m_nRows = m_nRows + 1;
                fireTableRowsInserted(nRowIndex, nRowIndex);
            }
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.errorInInsert",
                                   "An error occurred while inserting a row: {0}", e.getMessage());
        }
    }

    /** Should we enable the view column or not?
     *  @param enable <code>true</code> to enable the view column
     */
    public void enableViewColumn(boolean enable)
    {
        m_viewColEnabled = enable;
    }
    
    // ******************************************
    // * AbstractTableModel implementation
    // ******************************************
    
    public int getColumnCount()
    {
        return NUM_COLUMNS;
    }
    
    public String getColumnName(int nColumnIndex)
    {
        switch (nColumnIndex) {
    	case VIEW_COL:
    		// With the view column disabled the header is empty but the column stays, so column
    		// indices never shift.
    		if (m_viewColEnabled)
    			return WcmResource.s_viewStr;
    		else
    			return new String("");
        case FOLDER_COL:
    			return WcmResource.s_foldersStr;
    	case INCLUDE_SUBFOLDERS_COL:
    			return WcmResource.s_includeSubfoldersStr;
    	default:
    		break;
    	}
    	return null;
    }

    public Class getColumnClass(int nColumnIndex)
    {
        switch (nColumnIndex)
        {
        case VIEW_COL:
            return String.class;
        case FOLDER_COL:
            return String.class;
        case INCLUDE_SUBFOLDERS_COL:
            return Boolean.class;
        default:
            break;
        }
        return null;
    }
    
    /**
     * The table always shows one more row than the Vector holds. That trailing row, at index
     * m_rowData.size(), has no WcmSearchFolder and is where a new folder is typed in. m_nRows is
     * not read here.
     */
    public int getRowCount()
    {
    	if (m_rowData != null) {
    		// an empty row is added to the end
    		return m_rowData.size()+1;
    	}
        return 0;
    }

    public boolean isCellEditable(int nRowIndex, int nColumnIndex)
    {
    	// Every cell is editable, including the blank row, which is how new folders are entered.
    	return(true);
    }

    public Object getValueAt(int nRowIndex, int nColumnIndex)
    {
        WcmSearchFolder fieldDef = null;

        try
        {
            fieldDef = getItemAt(nRowIndex);
            switch (nColumnIndex)
            {
            // For the blank row, values come from the temporary edit fields, so what was typed
            // there shows until a folder path turns it into a real row.
            case VIEW_COL:
                if (fieldDef != null)
                {
                        return fieldDef.getDisplayableViewStr();
                }
                else
                    return m_view;
            case FOLDER_COL:
                if (fieldDef != null)
                    return fieldDef.getFolderPath();
                else
                    return m_folder;
            case INCLUDE_SUBFOLDERS_COL:
                if (fieldDef != null)
                    return new Boolean(fieldDef.getIncludeSubfolders());
                else
                    return new Boolean(m_bIncludeSubfolders);
            default:
                break;
            }
        }
        catch (Exception e)
        {
            System.out.println("Caught an error in getValueAt(): " + e.getMessage());
        }
        return null;
    }

    public void setValueAt(Object aValue, int nRowIndex, int nColumnIndex)
    {
        try
        {
            switch (nColumnIndex)
            {
            case VIEW_COL:
                onUpdateView(aValue, nRowIndex);
                break;
            case FOLDER_COL:
                onUpdateFolders(aValue, nRowIndex);
                break;
            case INCLUDE_SUBFOLDERS_COL:
                onUpdateIncludeSubfolders(aValue, nRowIndex);
                break;
            default:
                break;
            }
        }
        catch (Exception e)
        {
            // Errors, including WcmException from the handlers, are printed and never passed on to
            // the table.
            System.out.println("Caught an error in setValueAt(): " + e.getMessage());
        }
    }

    /** Remove any blank rows from the underlying Vector.
     *  A delete event is fired for each removed row.
     */
    protected void removeBlankRows()
    {
        try
        {
            if (m_rowData == null)
                return;
            int dataSz = m_rowData.size();
            WcmSearchFolder fieldDef = null;
            // This walks backwards so that removing a row does not shift indices still to be
            // visited. Since i is always below size, getItemAt never returns null here.
            for (int i=dataSz-1; i>=0; i--)
            {
                fieldDef = getItemAt(i);
                if (fieldDef.isEmpty())
                {
                                    deleteItem(i);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Error occurred in WcmFormatResultsModel::removeBlankRows(): " + e.getMessage());
        }
    }
    
    /** Set the folders corresponding to the specified Vector.
     *  @param folders Vector of search items to use
     */
    public void setFolders(Vector folders)
    {
        int rowCounter = 0;
        try
        {
            Iterator it = folders.iterator();
            while (it.hasNext())
            {
                WcmSearchFolder item = (WcmSearchFolder)it.next();
                // Each folder is first inserted as an empty placeholder and then replaced. The
                // list therefore lands at rows 0..n-1, ahead of any existing rows and in iteration
                // order. An exception stops the loop but keeps the rows already added.
                insertRow(rowCounter);
                setItemAt(item, rowCounter);
                rowCounter++;
            }
        }
        catch (Exception e)
        {
            System.out.println("Caught error in setFolders(): " + e.getMessage());
        }
    }
    
    /** Sets the folder corresponding to the specified WcmSearchFolder 
     *  into the last row of the model.
     *  @param folder Folder to set into the model
     */
    public void setFolder(WcmSearchFolder folder)
    {
        try
        {
            if (folder != null) {
                // getRowCount()-1 equals the Vector size, so the folder is appended just above the
                // blank row.
                int rowCounter = getRowCount()-1;
                insertRow(rowCounter);
                setItemAt(folder, rowCounter);
                m_view = null;
            }
        }
        catch (Exception e) {
            System.out.println("Caught error in setFolder(): " + e.getMessage());
        }
    }


    /**Adds the folder corresponding to the specified WcmSearchFolder object
     *  into a specific row of the model.
     *  This assumes that the row already exists in the model.
     *  @param folder Folder to set into the model
     *  @param nRowIndex Row index to use to place the folder in
     */
    public void setFolderAt(WcmSearchFolder folder, int nRowIndex)
    {
        try {
            if (folder != null) {
            	// The blank row's index passes this check, but setItemAt ignores it, so only
            	// existing rows change.
            	int rowCounter = getRowCount()-1;
            	if ((nRowIndex >= 0) &&
            		(nRowIndex <= rowCounter)) {
                    setItemAt(folder, nRowIndex);
            	}
            }
        }
        catch (Exception e) {
            System.out.println("Caught error in setFolderAt(): " + e.getMessage());
        }
    }
    
    /** Update the view in this row when the underlying value has changed.
     *  @param aValue the new value
     *  @param nRowIndex index of the row to update
     */
    private void onUpdateView(Object aValue, int nRowIndex)
        throws WcmException
    {
        WcmSearchFolder fieldDef = null; // display format for the specified field

        try
        {
            // With the view column disabled every edit stores the hidden string, so the null check
            // below never returns in that case.
            if (!m_viewColEnabled) {
                aValue = (Object) new String(WcmResource.s_hiddenStr);
            }
            if (aValue == null) {
                return;
            }

            fieldDef = getItemAt(nRowIndex);
            if (fieldDef != null) {
            	fieldDef.setView(aValue.toString());
            }
            else {
                // This folder may not have been selected yet.
                fieldDef = new WcmSearchFolder();
                fieldDef.initializeItemID();
                fieldDef.setView(aValue.toString());
                // A view set on the blank row appends a folder with no path at once, and a new
                // blank row appears after it.
                m_rowData.addElement(fieldDef);
                m_nRows = m_nRows + 1;
                fireTableRowsInserted(nRowIndex+1, nRowIndex+1);
            }

            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.UpdateView",
                                   "An error occurred while in onUpdateView(): {0}", e.getMessage());
        }
    }
    
    /** Update the folder for this row when the underlying value has changed.
     *  @param aValue the new value
     *  @param nRowIndex index of the row to update
     */
    private void onUpdateFolders(Object aValue, int nRowIndex)
        throws WcmException
    {
        WcmSearchFolder fieldDef = null; // display format for the specified field

        try
        {
            if (aValue == null) {
                return;
            }
            
            String folderPath = aValue.toString();
            // An empty path deletes the row. On the blank row deleteItem does nothing.
            if (folderPath.compareTo("") == 0) {
                    deleteItem(nRowIndex);
                    return;
            }

            m_foldersPanel.m_parent.setStatusBarMsg(WcmResource.s_validatingFolder);
            String libName = null;
            // The user needs to specify full folder path, e.g., OS1:/[1]Folders/Folder1
            int idx = folderPath.indexOf(":");
            if (idx >= 0) {
                libName = folderPath.substring(0, idx);
                // A library prefix must name a library selected in the library panel; otherwise
                // the edit is dropped.
                if (!m_libraryPanel.isLibrarySelected(libName)) {
                    JOptionPane.showMessageDialog(m_foldersPanel, WcmResource.s_onlySelLibs, WcmResource.s_invalidOSName, JOptionPane.ERROR_MESSAGE);
                    m_foldersPanel.m_parent.setStatusBarMsg(WcmResource.s_readyStr);
                    return;
                }
            }
            
            String folderName = new String(folderPath.substring(idx+1));
            int FoldNameStatus = checkFolderNameValid(folderName);
            if (FoldNameStatus != FOLDNAME_NO_ERR) {
                String msg = "";
                if (FoldNameStatus == FOLDNAME_ERR_BADCHAR) {
                        msg = WcmResource.s_invalidFolderName;
                }
                else if (FoldNameStatus == FOLDNAME_ERR_MULTISLASH) {
                        msg = WcmResource.s_invalidFolderName2;
                }

                JOptionPane.showMessageDialog(m_foldersPanel, msg, WcmResource.s_invalidFolderTitle, JOptionPane.ERROR_MESSAGE);
                m_foldersPanel.m_parent.setStatusBarMsg(WcmResource.s_readyStr);
                return;
            }

            // Validate the folder
            String folderID = null;
            if (libName != null) {
                // lookupFolderId returns "" on any failure after showing its own dialog, so only
                // the status bar is reset here.
                folderID = lookupFolderId(libName, folderName, m_foldersPanel.getSession());
                if (folderID.length() == 0) {
                    m_foldersPanel.m_parent.setStatusBarMsg(WcmResource.s_readyStr);
                    return;
                }
            }
            else {
                folderID = new String("");
            }

            m_foldersPanel.showAllVersionsWithSubfoldersMsg();
            fieldDef = getItemAt(nRowIndex);
            if (fieldDef != null) {
                    fieldDef.updateFolder(folderPath.substring(idx+1), libName);
                if (folderID != null) {
                    fieldDef.setId(folderID);
                }
            }
            else {
                // This folder may not have been selected yet.
                m_folder = folderPath.substring(idx+1);
                // Editing the blank row creates the real row here. The subfolder flag entered
                // earlier on the blank row is carried into it, and the temporary fields are then
                // reset for the next blank row.
                fieldDef = new WcmSearchFolder(m_folder, m_bIncludeSubfolders);
                fieldDef.initializeItemID();
                fieldDef.setLibraryName(libName);
                if (folderID != null) {
                    fieldDef.setId(folderID);
                }
                // The view passed when none was entered depends only on whether the view column is
                // enabled.
                if ((m_view != null) ) {
                    fieldDef.setView(m_view);
                }
                else if (m_viewColEnabled) {
                    fieldDef.setView(1);
                }
                else {
                    fieldDef.setView(2);
                }
                m_rowData.addElement(fieldDef);
                m_nRows = m_nRows + 1;
                m_view = null;
                m_folder = "";
                m_bIncludeSubfolders = false;
                // After the append, nRowIndex+1 is the index of the new trailing blank row.
                fireTableRowsInserted(nRowIndex+1, nRowIndex+1);
            }
                
            m_foldersPanel.m_parent.setStatusBarMsg(WcmResource.s_readyStr);
            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.errorInUpdateFolders",
                                   "An error occurred while saving the folder data in row #{0}: {1}",
                                   new Integer(nRowIndex), e.getMessage());
        }
    }

    /** Update the Include Subfolders flag for this row when the underlying value has changed.
     *  @param aValue the new value
     *  @param nRowIndex index of the row to update
     */
    private void onUpdateIncludeSubfolders(Object aValue, int nRowIndex)
        throws WcmException
    {
        WcmSearchFolder fieldDef = null; // display format for the specified field
        boolean inclSubfolders = false; // the include subfolders flag

        try
        {
            if (aValue == null)
                return;
            
            // A non-Boolean value throws ClassCastException, which is rethrown as WcmException.
            inclSubfolders = ((Boolean)aValue).booleanValue();
            
            fieldDef = getItemAt(nRowIndex);
            // On the blank row the flag is only kept in m_bIncludeSubfolders until a folder path
            // creates the row.
            if (fieldDef != null) {
                fieldDef.setIncludeSubfolders(inclSubfolders);
            }
            else {
                // This folder may not have been selected yet.
                m_bIncludeSubfolders = inclSubfolders;
            }
            
            fireTableRowsUpdated(nRowIndex, nRowIndex);
        }
        catch (Exception e) {
            throw new WcmException("client.WcmFoldersModel.errorIncludeSubfolders",
                                   "An error occurred while saving the include Subfolders data in row #{0}: {1}",
                                   new Integer(nRowIndex), e.getMessage());
        }
    }

    /** This routine will lookup the ID of the folder specified by the given
     *  path name.
     *  @param libName name of the library (object store)
     *  @param folder path of the folder within the library
     *  @param session current FileNet WCM Session
     */
    public String lookupFolderId(String libName, String folder, Session session)
    {
        try
        {
            // Null or empty names return "" without contacting the object store. "" is also
            // returned after any failure below.
            if ((libName==null) || (folder ==null) || 
                (WcmString.compareIgnoreCase(libName, "") == 0) ||
                (WcmString.compareIgnoreCase(folder, "") == 0)) {
                
                return new String("");
            }
            ObjectStore OS = ObjectFactory.getObjectStore(libName, session);
            Folder folderObj = (Folder) OS.getObject(BaseObject.TYPE_FOLDER, folder);
            String id = folderObj.getId();
            return id;
        }
        catch (Exception e)
        {        
            // The dialog is shown here, so callers only need to test for an empty ID.
            String msg = WcmResource.s_cantGetFolder.toString(folder);
            JOptionPane.showMessageDialog(m_foldersPanel, msg, WcmResource.s_invalidFolderTitle, JOptionPane.ERROR_MESSAGE);
            return new String("");
        }
    }

    /** Set the folder corresponding to the given <code>WcmSearchFolder</code> into the row.
     * The row index must be within the acceptable range.
     * @param item Folder to set into the row
     * @param nRowIndex index of the row to set the FieldDef object into
     */
    public void setItemAt(WcmSearchFolder item, int nRowIndex)
        throws WcmException
    {
        try
        {
            if ((m_rowData != null) && (nRowIndex >= 0) && (nRowIndex <= m_rowData.size()))
            {
                 // An index equal to size names the blank row and is ignored without error.
                 if (nRowIndex < m_rowData.size()) 
                 {
                    m_rowData.setElementAt(item, nRowIndex);
                    fireTableRowsUpdated(nRowIndex, nRowIndex);
                 }
            }
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.errorGetItemAt",
                                   "An error occurred retrieving the data in row #{0}: {1}",
                                   new Integer(nRowIndex), e.getMessage());
        }
    }

    /** Retrieve the folder for the given row index.
     * The row index must be within the acceptable range.
     * @param nRowIndex index of the row to retrieve the FieldDef object from
     * @return FieldDef the FieldDef found at that row
     */
    public WcmSearchFolder getItemAt(int nRowIndex)
        throws WcmException
    {
        WcmSearchFolder fieldDef = null;

        try
        {
            // Returns null for the trailing blank row (index == size) and for any out-of-range
            // index, without throwing. Callers treat null as the blank row.
            if ((m_rowData != null) && (nRowIndex >= 0) && (nRowIndex <= m_rowData.size()))
            {
                if (nRowIndex < m_rowData.size())
                    fieldDef = (WcmSearchFolder)m_rowData.elementAt(nRowIndex);
            }
        }
        catch (Exception e)
        {
            throw new WcmException("client.WcmFoldersModel.errorGetItemAt",
                                   "An error occurred retrieving the data in row #{0}: {1}",
                                   new Integer(nRowIndex), e.getMessage());
        }
        return fieldDef;
    }
 
    private int checkFolderNameValid(String fname)
    {
        char[] chBad = {'*','?','"','<','>','|'};
        char[] chSlash = {'/','\\'};
        int startPos = 0;
        int i=0;

        // A null or empty name counts as valid.
        if ((fname == null) || (fname.length() == 0))
        {
            return FOLDNAME_NO_ERR;
        }
        
        // May begin with '\\' or '/'
        if (fname.startsWith("\\")|| fname.startsWith("/"))
        {
            startPos = 1;
        }
        // No '\\' or '/' may directly follow another '\\' or '/'
        for (i=1; i<fname.length(); i++)
        {
            if (((fname.charAt(i) == chSlash[0]) || (fname.charAt(i) == chSlash[1])) &&
                ((fname.charAt(i-1) == chSlash[0]) || (fname.charAt(i-1) == chSlash[1])))
            {
                // "//a", "\\/a" and "a//b" are rejected, but "a/b" is not.
                return FOLDNAME_ERR_MULTISLASH;
            }
        }
        // Must not have bad characters
        for (i=0; i<chBad.length; i++)
        {
            // The search starts after the optional leading slash; for example "/a*b" returns
            // FOLDNAME_ERR_BADCHAR.
            if (fname.indexOf(chBad[i], startPos) >= 0) 
            {
                return FOLDNAME_ERR_BADCHAR;
            }
        }
        return FOLDNAME_NO_ERR;
    }
    
}
