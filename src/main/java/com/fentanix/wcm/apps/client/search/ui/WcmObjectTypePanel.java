/*
 * Swing panel where the user picks which object kinds a search covers (documents, folders, custom
 * objects) and builds an ordered table of subclasses, each with a view setting. setSearchObject
 * and setSelectedLibs supply the Search object and library list; updateSubClasses then fetches
 * class descriptions for those libraries, combined by union or intersection according to the
 * parent's options. Those descriptions feed the subclass combo box that edits column 1, and are
 * used to resolve class names when rows are pasted or loaded from a saved file. Row editing comes
 * from the helper buttons and the parent's cut, copy and paste actions, which use an XML string on
 * the system clipboard. The table's last row is kept as a blank entry row, so every read and move
 * treats only rows 0 to rowCount-2 as data. Checkbox clicks and table edits set change flags that
 * callers poll and reset.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SearchClassInfo;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;

import filenet.vw.toolkit.utils.datatransfer.VWTransferable;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
        Panel containing a table with SubClasses listed. Users can enter
        SubClasses (which must be subsets of the union or intersection
        of the list of selected libraries).
*/
public class WcmObjectTypePanel extends WcmGenericTablePanel
    implements ActionListener, ListSelectionListener, ClipboardOwner
{
    /**
     * Indexes into m_selObjTypes and into the boolean array read from a saved file's from clause.
     */
    public static final int DOCUMENT = 0;
    public static final int FOLDER = 1;
    public static final int CUSTOM_OBJECT = 2;

    private static final int VIEW_COL_SIZE = 60;
    private static final int SUBCLASS_COL_SIZE = 120;

    private static final String DOCUMENT_XML = "document";
    private static final String FOLDER_XML = "folder";
    private static final String CUSTOMOBJECT_XML = "customobject";

    private JPanel m_tablePanel;
    private JScrollPane m_tableScrollPane = null;
    private WcmObjectTypeModel m_model;
    private WcmClassDescComboBox m_classCB;

    private JPanel m_helperBtnPanel;

    private AbstractButton m_addButton = null;
    private AbstractButton m_removeButton = null;
    private AbstractButton m_upButton = null;
    private AbstractButton m_downButton = null;

    private JCheckBox m_documentBox;
    private JCheckBox m_folderBox;
    private JCheckBox m_customObjBox;
    private JButton m_updateList;
    private Search m_searchObj = null;
    private ObjectStores m_libsList = null;
    /**
     * Set on every table model change and cleared only when getSelectedClassDescs reads the rows,
     * so it means the rows changed since the last read.
     */
    private boolean m_subClassesChanged = false;
    /**
     * Set by any checkbox click, setObjectType or fileOpened, and cleared only through
     * resetObjTypeChangedFlag; onUpdateObjType refetches the subclasses only while it is true.
     */
    private boolean m_objTypeChanged = false;
    /**
     * Copy of the last library vector passed to setSelectedLibs, used to skip rebuilding when the
     * same list arrives again.
     */
    private Vector m_compareLibsList = null;
    /**
     * One flag per object kind, indexed by DOCUMENT, FOLDER and CUSTOM_OBJECT; it starts with only
     * DOCUMENT set, matching the initially checked document box.
     */
    private boolean[] m_selObjTypes;
    private boolean m_enableCustomObjs = false;
    private ImageIcon m_customObjIcon = null;
    /**
     * Class descriptions from the most recent successful updateSubClasses; null until a search
     * object and a non-empty library list have both been supplied.
     */
    private ClassDescriptions m_classes;

    /**
     * Constructor for the WcmObjectTypePanel.
     * @param parent parent object
     */
    public WcmObjectTypePanel(WcmSearchAuthCore parent)
    {
        m_tablePanel = new JPanel();
        m_classCB = new WcmClassDescComboBox();
        m_helperBtnPanel = new JPanel();
        m_documentBox = new JCheckBox(WcmResourceString.s_document, true);
        m_folderBox = new JCheckBox(WcmResourceString.s_folder);
        m_customObjBox = new JCheckBox(WcmResourceString.s_customObject);
        m_updateList = new JButton(WcmResource.s_subclassBtnStr);
        // Size 3 covers the three kind constants; element 0 is set true below so it agrees with
        // m_documentBox being created selected.
        m_selObjTypes = new boolean[3];

        m_parent = parent;
        setLayout(new BorderLayout());

        //  ********** instructions panel
        setInstrText(WcmResource.s_objTypeInstrStr +
                     WcmResource.s_objTypeInstr2Str);

        JPanel checkboxPanel = new JPanel();
        checkboxPanel.add(new JLabel(WcmResource.s_objectTypeStr));
        checkboxPanel.add(m_documentBox);
        checkboxPanel.add(m_folderBox);
        checkboxPanel.add(m_customObjBox);
        checkboxPanel.add(m_updateList);
        m_selObjTypes[0] = true;

        // These are the orientation-relative BorderLayout names; the three empty panels only add
        // margins around the center content.
        add("First", m_instrPanel);
        add("Before", new JPanel());
        add("After", new JPanel());
        add("Last", new JPanel());
        // ********** helper buttons panel
        m_helperBtnPanel.setLayout(new FlowLayout(
                m_parent.getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT ? FlowLayout.RIGHT : FlowLayout.LEFT));

        m_addButton = m_parent.createPanelButton(m_helperBtnPanel,
                                               "action/button/InsertRow24.gif",
                                               WcmResource.s_insertRow,
                                               false, this);
        m_removeButton = m_parent.createPanelButton(m_helperBtnPanel,
                                               "action/button/DeleteRow24.gif",
                                               WcmResource.s_deleteRow,
                                               false, this);
        m_upButton = m_parent.createPanelButton(m_helperBtnPanel,
                                               "action/button/Up24.gif",
                                               WcmResource.s_upTooltip,
                                               false, this);
        m_downButton = m_parent.createPanelButton(m_helperBtnPanel,
                                               "action/button/Down24.gif",
                                               WcmResource.s_downTooltip,
                                               false, this);
        // All row actions start disabled and are enabled only once valueChanged sees a settled
        // selection.
        m_addButton.setEnabled(false);
        m_removeButton.setEnabled(false);
        m_upButton.setEnabled(false);
        m_downButton.setEnabled(false);
        JPanel northPanel = new JPanel(new GridBagLayout());
        GridBagConstraints standard = new GridBagConstraints();

        standard.gridx = 0;
        standard.gridy = 0;

        standard.anchor = GridBagConstraints.LINE_START;
        standard.weightx = 1;
        northPanel.add(checkboxPanel, standard);
        standard.gridx = 2;
        standard.gridy = 1;

        standard.anchor = GridBagConstraints.LINE_END;
        northPanel.add(m_helperBtnPanel, standard);

        // *********** table panel
        m_tablePanel.setLayout(new BorderLayout());
        m_tablePanel.add("First", northPanel);

        m_model = new WcmObjectTypeModel(parent);
        m_table = new VWTable(m_model);
        m_tableScrollPane = new JScrollPane(m_table);
        m_tablePanel.add("Center", m_tableScrollPane);
        m_table.getSelectionModel().addListSelectionListener(this);
        m_table.setGridColor(Color.gray);
        m_table.setShowGrid(true);
        m_table.setRowHeight(m_table.getRowHeight() + 2);
        // get the view column
        TableColumn tcCol = m_table.getColumnModel().getColumn(0);
        if (tcCol != null)
        {
            tcCol.setCellEditor(new DefaultCellEditor(getViewComboBox()));
            Integer width = new Integer(WcmResource.s_viewColWidth);
            // A non-positive configured width falls back to VIEW_COL_SIZE, so the column is 60
            // pixels wide unless the resource gives a positive value.
            if (width.intValue() > 0)
            {
                tcCol.setPreferredWidth(width.intValue());
            } else
            {
                tcCol.setPreferredWidth(VIEW_COL_SIZE);
            }
        }
        setupSubClassColumn();
        // add the table panel
        add("Center", m_tablePanel);

        // Registering after the table is built means every model change reaches tableChanged,
        // which sets m_subClassesChanged.
        m_model.addTableModelListener(this);
        m_table.addKeyListener(this);

        // checkbox action listeners
        m_documentBox.addActionListener(this);
        m_folderBox.addActionListener(this);
        m_customObjBox.addActionListener(this);
        m_updateList.addActionListener(this);
        // The guard inside updateSubClasses makes this call load nothing until setSearchObject and
        // setSelectedLibs have supplied the search object and the libraries.
        updateSubClasses();
    }

    /**
     * This method is used to setup the SubClass column in the table.
     * This column contains a combo box that shows all subclasses in
     * the libraries that meet the criteria based on the object type.
     */
    public void setupSubClassColumn()
    {
        // get the subclass column
        TableColumn tcCol = m_table.getColumnModel().getColumn(1);
        if (tcCol != null)
        {
            TableCellEditor ceditor = tcCol.getCellEditor();
            if (ceditor != null)
            {
                // Any edit in progress is stopped before its editor is replaced, so that edit is
                // not left attached to the old editor.
                ceditor.stopCellEditing();
            }
            // Create the renderer
            WcmClassCellRenderer pCellRenderer = m_classCB.getClassCellRenderer();
            pCellRenderer.setVerticalAlignment(SwingConstants.TOP);
            // Opaque white background so rendered cells match the table background rather than the
            // renderer component's default.
            pCellRenderer.setBackground(new Color(255, 255, 255));
            pCellRenderer.setOpaque(true);
            pCellRenderer.applyComponentOrientation(m_parent.getComponentOrientation());

            // Add the renderer to the column
            tcCol.setCellRenderer(pCellRenderer);

            m_classCB.applyComponentOrientation(m_parent.getComponentOrientation());
            // Create the editor and add it to the cell editor
            tcCol.setCellEditor(new DefaultCellEditor(m_classCB));
            tcCol.setPreferredWidth(SUBCLASS_COL_SIZE);
        }
    }

    /**
     * This method builds the View combo box and loads it with the appropriate
     * values shown in it.
     * @return JComboBox combo box for each column
     */
    public JComboBox getViewComboBox()
    {
        JComboBox pComboBox = null;
        try
        {
            pComboBox = new BidiComboBox(m_parent.getComponentOrientation());
            // Add the data
            pComboBox.addItem(WcmResource.s_editableStr);
            pComboBox.addItem(WcmResource.s_readOnlyStr);
            pComboBox.addItem(WcmResource.s_hiddenStr);
        }
        catch (Exception ex)
        {
            System.out.println("Failed to setup the View combobox: " + ex.getMessage());
        }
        return pComboBox;
    }

    /**
     * Clear the panel, setting the object type to DOCUMENT and clearing
     * the table, removing any subclass rows.
     */
    public void clear()
    {
        // clear out the object list box and preview the properties
        clearObjectType();
        clearTable();
    }

    /**
     * Clear out the object type.
     * Default is Document only
     */
    private void clearObjectType()
    {
        // Resets to documents only; through setObjectType this also sets m_objTypeChanged.
        setObjectType(true, false, false);
    }

    /**
     * Set the object type.
     * @param setDocuments true to set documents as the object type searched
     * @param setFolders true to set folders as the object type searched
     * @param setCOs true to set custom objects as the object type searched
     */
    public void setObjectType(boolean setDocuments, boolean setFolders, boolean setCOs)
    {
        m_selObjTypes[DOCUMENT] = setDocuments;
        m_selObjTypes[FOLDER] = setFolders;
        m_selObjTypes[CUSTOM_OBJECT] = setCOs;
        // update the checkbox states
        m_documentBox.setSelected(setDocuments);
        m_folderBox.setSelected(setFolders);
        m_customObjBox.setSelected(setCOs);
        m_objTypeChanged = true;
    }

    /**
     * Clear the table, removing any row data.
     */
    private void clearTable()
    {
        // initialize with one blank row and disable all buttons
        stopEditing();
        m_model.clearModel();
        m_table.refreshUI();
        enableActions(false);
    }

    /**
     * Clear out the query properties.
     */
    private void clearProperties()
    {
        m_parent.performClearProperties(false);
    }

    /**
     * Set the Search object.
     * @param searchObj the Search object
     */
    public void setSearchObject(Search searchObj)
    {
        m_searchObj = searchObj;
    }

    /**
     * This method sets whether custom objects are enabled.
     */
    public void enableCustomObjs(boolean enable)
    {
        // Hiding the checkbox leaves m_selObjTypes[CUSTOM_OBJECT] as it was; fileOpened uses this
        // flag to refuse custom-object searches.
        m_enableCustomObjs = enable;
        if (m_enableCustomObjs)
        {
            m_customObjBox.setVisible(true);
        } else
        {
            m_customObjBox.setVisible(false);
        }
    }

    /**
     * This method removes the blank rows from the subclass table.
     */
    public void removeBlankRows()
    {
        m_model.removeBlankRows();
    }

    public boolean haveSubClassesChanged()
    {
        return m_subClassesChanged;
    }

    public boolean hasObjectTypeChanged()
    {
        return m_objTypeChanged;
    }

    public void resetObjTypeChangedFlag(boolean val)
    {
        m_objTypeChanged = val;
    }

    ///////////////////////////////////////////////
    //
    // methods on the table rows
    //
    ///////////////////////////////////////////////

    /**
     * Inserts a row before the selected row.
     */
    public void doInsert()
    {
        try
        {
            m_parent.stopEditing(m_table); // stop any edits taking place

            int nRowIndex = m_table.getSelectedRow();
            m_table.clearSelection();
            // With no valid selection nothing is inserted and the row actions are disabled.
            if ((nRowIndex >= 0) && (nRowIndex < m_table.getRowCount()))
            {
                m_model.insertRow(nRowIndex);
                m_table.setRowSelectionInterval(nRowIndex, nRowIndex);
            } else
            {
                enableActions(false);
            }
        } catch (Exception e)
        {
            System.out.println("Caught error: " + e.getMessage());
        }
    }

    /**
     * Appends nothing when no rows are selected; otherwise the selected items are serialized in
     * selection order by WcmPasteUtil into one string.
     */
    private void copySelection(StringBuffer xmlStream)
    {
        try
        {
            // Serialize the items in the selected rows into the given buffer
            int selRows[] = m_table.getSelectedRows();

            if (selRows.length > 0)
            {
                Object[] objSet = new Object[selRows.length];
                for (int i = 0; i < selRows.length; i++)
                {
                    objSet[i] = m_model.getItemAt(selRows[i]);
                }
                WcmPasteUtil pasteUtil = new WcmPasteUtil();
                String xmlString = pasteUtil.makeString(objSet);
                xmlStream.append(xmlString);
            }
        } catch (Exception e)
        {
            System.out.println("Caught error in copySelection(): " + e.getMessage());
        }
    }

    @Override
    public void performCopy(boolean bDelete)
    {
        StringBuffer xmlStream = null;
        try
        {
            xmlStream = new StringBuffer();
            copySelection(xmlStream);

            if (bDelete)
            {
                performDelete();
            }

            if (xmlStream != null)
            {
                VWTransferable transferData = new VWTransferable(
                        xmlStream.toString());
                if (transferData != null)
                {
                    // The panel registers as clipboard owner, so lostOwnership is called when
                    // another owner replaces the contents.
                    Clipboard cb = Toolkit.getDefaultToolkit()
                            .getSystemClipboard();
                    cb.setContents(transferData, this);
                }
            }
            // Paste is enabled even when nothing was selected; in that case the clipboard holds an
            // empty string.
            m_parent.enablePaste(true, 1);

        } catch (Exception e)
        {
            System.out.println("Error occurred in performCopy(): "+e.getMessage());
        }
    }

    @Override
    public void performPaste()
    {
        Transferable transferData = null;
        try
        {
            m_parent.stopEditing(m_table); // stop any edits taking place
            Object contents;
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            contents = cb.getContents(this);
            if (contents != null && (contents instanceof Transferable))
            {
                transferData = (Transferable) contents;
            }
            if (transferData == null)
            {
              return;
            }

            String xmlString = (String) transferData
                    .getTransferData(DataFlavor.stringFlavor);
            WcmPasteUtil pasteUtil = new WcmPasteUtil();
            Object newItems[] = pasteUtil.parseString(xmlString);

            // A missing, empty or unparsable clipboard string ends the paste without touching the
            // table.
            if (newItems == null || newItems.length <= 0)
               return;

            // Only the first parsed element's type is checked before the whole array is treated as
            // WcmSubClass rows.
            if ((newItems[0] instanceof WcmSubClass))
            {
                int[] rows = m_table.getSelectedRows();
                int sel = m_table.getSelectedRow();
                // Deleting from the highest index down keeps the lower indices in rows valid while
                // earlier rows are removed.
                for (int i = rows.length - 1; i >= 0; i--)
                {
                    m_model.deleteItem(rows[i]);
                }
                if (sel >= 0 && sel < m_table.getRowCount())
                {
                    m_table.setRowSelectionInterval(sel, sel);
                }

                for (int i = 0; i < newItems.length; i++)
                {
                    int index = m_table.getSelectedRow();
                    m_model.insertRow(index);
                    WcmSubClass newItem = (WcmSubClass) newItems[i];
                    ClassDescription cDesc = null;
                    // The class name is resolved against the current class list; if m_classes is
                    // null or has no match, the row gets a null description.
                    if (m_classes != null)
                    {
                        cDesc = (ClassDescription)m_classes.findByProperty("SymbolicName", 1, newItem.getClassName());
                    }
                    newItem.setClassDescription(cDesc);
                    m_model.setItemAt(newItem, index);

                    // The shared editor combo boxes are set to the pasted values so the editors
                    // show them if those cells are edited next.
                    redrawSubClassComboBox(newItem);
                    redrawViewComboBox(newItem);

                    // Selecting the row below moves the next insert after this one; for example,
                    // pasting two items at row 2 puts the first at row 2 and the second at row 3,
                    // keeping clipboard order.
                    m_table.setRowSelectionInterval(index + 1, index + 1);
                }
            }
        } catch (Exception e)
        {
            System.out.println("Error occurred in performPaste(): "+e.getMessage());
        }
    }

    /**
     * Casting to DefaultCellEditor holds because both columns got DefaultCellEditor instances in
     * the constructor and setupSubClassColumn.
     */
    private void redrawSubClassComboBox(WcmSubClass item)
    {
        // get the subclass column
        TableColumn tcCol = m_table.getColumnModel().getColumn(1);
        if (tcCol != null)
        {
            DefaultCellEditor ceditor = (DefaultCellEditor) tcCol
                    .getCellEditor();

            if (ceditor != null)
            {
                JComboBox comp = (JComboBox) ceditor.getComponent();
                comp.getModel().setSelectedItem(item.getClassDescription());
            }
        }
    }

    private void redrawViewComboBox(WcmSubClass item)
    {
        TableColumn tcCol = m_table.getColumnModel().getColumn(0);
        if (tcCol != null)
        {
            DefaultCellEditor ceditor = (DefaultCellEditor) tcCol
                    .getCellEditor();
            if (ceditor != null)
            {
                JComboBox comp = (JComboBox) ceditor.getComponent();
                comp.getModel().setSelectedItem(item.getViewStr());
            }
        }
    }

    /**
     * Removes the selected rows.
     */
    public void performDelete()
    {
        try
        {
            m_parent.stopEditing(m_table); // stop any edits taking place

            int[] rows = m_table.getSelectedRows();
            int sel = m_table.getSelectedRow();
            for (int i = rows.length - 1; i >= 0; i--)
            {
                m_model.deleteItem(rows[i]);
                // When the deleted index is now the final row, that row is the blank entry row,
                // and any edit on it is cancelled.
                if (rows[i] == m_model.getRowCount() - 1)
                {
                    cancelRowEditing(rows[i]);
                }
            }
            // Example: with four rows (three items plus the blank row) and row 2 selected,
            // deleting leaves three rows; sel 2 equals the last index, so it becomes 1, the last
            // remaining item.
            if (sel == m_table.getRowCount() - 1)
            {
                sel--;
            }
            if ((sel >= 0) && (sel < m_table.getRowCount()))
            {
                // select the same row index or last row if
                // index is out of bounds
                m_table.setRowSelectionInterval(sel, sel);
            } else
            {
                enableActions(false);
            }
        } catch (Exception e)
        {
            System.out.println("Caught error in performDelete(): "+e.getMessage());
        }
    }

    /**
     * Moves the selected rows up.
     */
    public void doUp()
    {
        try
        {
            m_parent.stopEditing(m_table); // stop any edits taking place

            int[] rows = m_table.getSelectedRows();
            // The block only runs when the topmost selected row is not already row 0, so the whole
            // selection moves as a group or not at all.
            if (rows[0] > 0)
            {
                // row up rows
                m_table.removeRowSelectionInterval(rows[0],
                                                   rows[rows.length - 1]);
                // Ascending order lets each row move into the slot just vacated by the row above
                // it, and each new position is added to the selection.
                for (int i = 0; i < rows.length; i++)
                {
                    m_model.moveUp(rows[i]);
                    m_table.addRowSelectionInterval(rows[i] - 1,
                                                    rows[i] - 1);
                }
            }
        } catch (Exception e)
        {
            System.out.println("Caught error: " + e.getMessage());
        }
    }

    /**
     * Moves the selected rows down.
     */
    public void doDown()
    {
        try
        {
            m_parent.stopEditing(m_table); // stop any edits taking place

            int[] rows = m_table.getSelectedRows();
            // The lowest selected row must sit above the last item row (rowCount-2), so items
            // never move into the trailing blank row.
            if (rows[rows.length - 1] < (m_table
                                                 .getRowCount() - 2))
            {
                // row down rows
                m_table.removeRowSelectionInterval(rows[0],
                                                   rows[rows.length - 1]);
                // Descending order moves the lowest row first, so a row never moves into a slot
                // still held by another selected row.
                for (int i = rows.length - 1; i >= 0; i--)
                {
                    m_model.moveDown(rows[i]);
                    m_table.addRowSelectionInterval(rows[i] + 1,
                                                    rows[i] + 1);
                }
            }

        }
        catch (Exception e)
        {
            System.out.println("Caught error: "+e.getMessage());
        }
    }

    /**
     * Returns the live flag array, not a copy, so callers that write to it change this panel's
     * selection state.
     */
    public boolean[] getObjectType()
    {
        return m_selObjTypes;
    }

    public boolean isDocumentSet()
    {
        return m_selObjTypes[DOCUMENT];
    }

    public boolean isFolderSet()
    {
        return m_selObjTypes[FOLDER];
    }

    public boolean isCustomObjectSet()
    {
        return m_selObjTypes[CUSTOM_OBJECT];
    }

    /**
     * Reads rows 0 to rowCount-2, leaving out the blank entry row; unlike getSelectedClassDescs it
     * keeps empty items.
     */
    public Vector getSubClasses()
    {
        Vector subClassList = new Vector();
        try
        {
            // skip the trailing blank row
            for (int i = 1; i < m_model.getRowCount(); i++)
            {
                subClassList.addElement(m_model.getItemAt(i-1));
            }

        } catch (Exception e)
        {
            System.out.println("Caught error in WcmObjectType::getSubClasses(): "+e.getMessage());
        }
        return subClassList;
    }

    /**
     * Rows are inserted from the top in list order, and items whose class name does not match any
     * loaded class description are dropped; class descriptions are fetched first if none are
     * loaded.
     */
    public void setSubClasses(Vector subClassList)
    {
        int rowCounter = 0;
        ClassDescription cDesc = null;
        try
        {
            if( m_classes == null )
                updateSubClasses();
            if ((m_classes != null) && (subClassList != null))
            {
                Iterator it = subClassList.iterator();
                while (it.hasNext())
                {
                    WcmSubClass item = (WcmSubClass) it.next();
                    cDesc = (ClassDescription)m_classes.findByProperty("SymbolicName", 1, item.getClassName());
                    if (cDesc != null)
                    {
                        item.setClassDescription(cDesc);
                        m_model.insertRow(rowCounter);
                        m_model.setItemAt(item, rowCounter);
                        rowCounter++;
                    }
                }
            }
        } catch (Exception e)
        {
            System.out.println("Caught error in WcmObjectTypePanel::setSubClasses(): "+e.getMessage());
        }
    }

    /**
     * Get the selected classes
     */
    public java.util.ArrayList getSelectedClassDescs()
    {
        SearchClassInfo si;
        ArrayList subClassList = new ArrayList();
        try
        {
            // skip the trailing blank row
            for (int i = 1; i < m_model.getRowCount(); i++)
            {
                WcmSubClass item = m_model.getItemAt(i - 1);
                if (item != null && !item.isEmpty())
                {
                    ClassDescription obj = item.getClassDescription();
                    si = new SearchClassInfo(obj.getName(), false);
                    subClassList.add(si);
                }
            }

        } catch (Exception e)
        {
            System.out.println("Caught error in WcmObjectType::getSelectedClassDescs(): "+e.getMessage());
        }
        m_subClassesChanged = false;
        return subClassList;

    }

    /*
     * This method is called when the user has opened a saved file containing a
     * query. It sets the subclasses and the object type for this panel.
     */
    public void fileOpened(WcmFileOpenEvent event)
    {
        try
        {
            boolean[] type = event.getFile().getFromClause();
            // When the file asks for custom objects but they are disabled, the user is told, the
            // parent's new-item action runs, and loading continues with the custom-object flag
            // cleared.
            if ((type[CUSTOM_OBJECT]) && (!m_enableCustomObjs))
            {
                JOptionPane.showMessageDialog(m_parent.getParentFrame(),
                        WcmResource.s_cantOpenCustObjSearch,
                        WcmResource.s_searchAuthStr, JOptionPane.ERROR_MESSAGE);
                m_parent.performNewItemAction(false, true);
                type[CUSTOM_OBJECT] = false;
            }
            setObjectType(type[DOCUMENT], type[FOLDER], type[CUSTOM_OBJECT]);
            m_objTypeChanged = true;
            updateSubClasses();
            setSubClasses(event.getFile().getSubClasses());
            m_parent.updatePropertyList();
        } catch (Exception e)
        {
            // Any failure while loading falls back to the parent's new-item action.
            System.out.println("Caught error in fileOpened: " + e.getMessage());
            m_parent.performNewItemAction(false, true);
        }
    }

    ///////////////////////////////////////////////
    //
    // method to implement ActionListener
    //
    ///////////////////////////////////////////////
    /**
     * Generic action listener implementation, called when table action buttons
     * are pressed.
     *
     * @param action
     *            indicates which button was clicked.
     */
    public void actionPerformed(ActionEvent action)
    {

        if (action.getSource() == m_addButton)
        {
            doInsert();
        } else if (action.getSource() == m_removeButton)
        {
            performDelete();
        } else if (action.getSource() == m_upButton)
        {
            doUp();
        } else if (action.getSource() == m_downButton)
        {
            doDown();
        } else if (action.getSource() == m_documentBox)
        {
            m_selObjTypes[DOCUMENT] = m_documentBox.isSelected();
            m_objTypeChanged = true;
        } else if (action.getSource() == m_folderBox)
        {
            m_selObjTypes[FOLDER] = m_folderBox.isSelected();
            m_objTypeChanged = true;
        } else if (action.getSource() == m_customObjBox)
        {
            m_selObjTypes[CUSTOM_OBJECT] = m_customObjBox.isSelected();
            m_objTypeChanged = true;
        } else if (action.getSource() == m_updateList)
        {
            onUpdateObjType();
        }
    }

    /**
     * Get the selected Object type from the GUI components and update the
     * list of subclasses in the combo box
     */
    private void onUpdateObjType()
    {
        // A false answer from the parent cancels the update and leaves the table, properties and
        // subclass list untouched.
        if (!m_parent.askUserToSavePropertiesOrCancel(false))
        {
            return;
        }
        // The table and query properties are cleared even when the object type has not changed;
        // the class list is fetched again only when it has.
        clearTable();
        clearProperties();
        if (m_objTypeChanged == true)
        {
            updateSubClasses();
        }
    }

    /**
     * This method transforms the selected object type(s) into an int array
     * and calls the getClassDescriptions with the current selected library
     * list, intersection or union, and object type filter.
     */
    private void updateSubClasses()
    {
        // Needs a search object and a non-empty library list; otherwise m_classes and the combo
        // box keep their previous contents.
        try
        {
            if ((m_searchObj != null) && (m_libsList != null) && (!m_libsList.isEmpty()))
            {
                // calculate the size of the object type array
                int objTypeCount = 0;
                // Counting the set flags first sizes the filter exactly; for example, documents
                // and custom objects checked gives a two-element filter of 1 followed by 15.
                for (int i = 0; i < 3; i++)
                {
                    if (m_selObjTypes[i])
                    {
                        objTypeCount++;
                    }
                }
                int[] filter = new int[objTypeCount];

                // class description filter codes for document, folder and custom object
                int filterCount = 0;
                if (m_selObjTypes[DOCUMENT])
                {
                    filter[filterCount++] = 1;
                }
                if (m_selObjTypes[FOLDER])
                {
                    filter[filterCount++] = 2;
                }
                if (m_selObjTypes[CUSTOM_OBJECT])
                {
                    filter[filterCount++] = 15;
                }
                // The parent's union option chooses whether classes from all libraries or only
                // those common to every library are offered.
                if (m_parent.m_optionsRec.m_union)
                {
                    m_classes = m_searchObj.getClassDescriptions(m_libsList, "union", filter);
                } else
                {
                    m_classes = m_searchObj.getClassDescriptions(m_libsList, "intersection", filter);
                }
                m_classCB.setClassDescriptions(m_classes);
            }
        } catch (Exception e)
        {
            // Failures are shown to the user, and m_classes keeps its earlier value.
            JOptionPane.showMessageDialog(m_parent.getParentFrame(),
                    e.getMessage(), WcmResource.s_searchAuthStr,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * This method is called when the selected libraries
     * are added/removed/reordered.
     */
    public void setSelectedLibs(Vector libs)
    {
        if (libs != null)
        {
            // only update the libs list if the list changed
            if ((m_compareLibsList != null) && (m_compareLibsList.equals(libs)))
            {
                return;
            }
            // A cloned snapshot is stored so later changes to the caller's vector cannot alter
            // what the next call is compared against.
            m_compareLibsList = (Vector) libs.clone();
            // A fresh ObjectStores collection is built on each change, and libraries whose
            // getLibrary() is null are left out.
            m_libsList = ObjectFactory.getObjectStores();

            Iterator it = libs.iterator();
            while (it.hasNext())
            {
                VerboseLibrary vLib = (VerboseLibrary) it.next();
                ObjectStore lib = vLib.getLibrary();
                if (lib != null)
                {
                    m_libsList.add(lib);
                }
            }
            updateSubClasses();
        }
    }

    ///////////////////////////////////////////////
    //
    // method to implement ListSelectionListener
    //
    ///////////////////////////////////////////////
    public void valueChanged(ListSelectionEvent le)
    {
        // Events fired while the selection is still being adjusted are ignored; only the final
        // settled selection enables the actions.
        if (le.getValueIsAdjusting())
        {
            return; // Mouse is still down, it will be called again soon
        } else
        {
            enableActions(true);
        }
    }

    /**
     * Cancels, rather than commits, any active editor on each editable cell of the given row.
     */
    private void cancelRowEditing(int rowIdx)
    {
        for (int column = 0; column < m_table.getColumnCount(); column++)
        {
            if (m_table.isCellEditable(rowIdx, column))
            {
                // cancel any row item being edited
                TableCellEditor cellEditor = m_table.getCellEditor(rowIdx, column);
                if (cellEditor != null)
                    cellEditor.cancelCellEditing();
            }
        }
    }

    /**
     * Set the actions as enabled or disabled.
     * @param enable whether to enable the actions or not
     */
    private void enableActions(boolean enable)
    {
        m_addButton.setEnabled(enable);
        m_removeButton.setEnabled(enable);
        m_parent.enableCutCopyPaste(enable, 1);
        if (enable)
        {
            // enable based on the selection
            int[] rows = m_table.getSelectedRows();
            // realLast is the index of the last item row, since the final row is the blank entry
            // row; with four rows it is 2.
            int realLast = m_table.getRowCount()-2;
            if (rows.length > 0)
            {
                // Up needs the top selected row to be an item row below row 0; down needs the
                // bottom selected row above realLast, so with four rows, selecting row 2 enables
                // up but not down.
                m_upButton.setEnabled(((rows[0] > 0) & (rows[0]<=realLast)));
                m_downButton.setEnabled(rows[rows.length - 1] < realLast);
            }
        } else
        {
            m_upButton.setEnabled(false);
            m_downButton.setEnabled(false);
        }
    }

    /**
     * This returns whether a row is selected or not
     * (with all its properties)
     */
    public boolean rowSelected()
    {
        // getSelectedRow returns -1 when nothing is selected, which gives false here.
        return (m_table.getSelectedRow() >= 0);
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // The flag is set before the base class handles the event, for every kind of model change.
        m_subClassesChanged = true;
        super.tableChanged(e);
    }

    /**
     * Required by ClipboardOwner; no state in this panel depends on keeping clipboard ownership.
     */
    public void lostOwnership(Clipboard clipboard, Transferable content)
    {
    }

}
