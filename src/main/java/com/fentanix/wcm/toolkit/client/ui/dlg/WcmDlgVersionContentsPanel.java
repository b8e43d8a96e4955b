package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWMouseActionListener;
import filenet.vw.toolkit.utils.VWMouseAdapter;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This class implements the Version List table used to display version 
 * object history of a selected item.
 * 
 **/

class WcmDlgVersionContentsPanel extends JPanel
   implements ListSelectionListener,
              IVWMouseActionListener,
              TableModelListener {
   /**
    * Set in the constructor and on selection or double-click; it keeps its value when the
    * selection is cleared.
    */
   private WcmDlgVersionListModel   m_versionListModel;
   private VWTable                  m_contentsTable;
   private WcmDlgItemImpl           m_dlgItem;
   private WcmDlgVersionListDialog  m_parent;
   private WcmDlgItemImpl           m_selectedItem;
   
   /**
    * Constructor
    * 
    * @param parent (WcmDlgVersionListDialog) : parent dialog for this panel
    * @param dlgItem (WcmDlgItemImpl) : the container item
    * 
    * @exception when failed to create this panel.
    * 
    **/
   public WcmDlgVersionContentsPanel(WcmDlgVersionListDialog parent, WcmDlgItemImpl dlgItem) throws WcmException {
      // Both fields must be set before initLayout, which passes them to the model.
      m_parent = parent;
      m_dlgItem = dlgItem;
      initLayout();
   }
   
   /**
    * clears the selected item for the contents table
    * 
    **/
   public void clearSelection() {
      if (m_contentsTable != null) 
         m_contentsTable.clearSelection();
   }
  
   /**
    * Retrieve contents of the item.
    * 
    * @param item (WcmDlgItemImpl) : item to retrieve contents.
    * 
    * @exception when failed to retrieve contents
    * 
    **/
   public void displayContents(WcmDlgItemImpl item) throws WcmException {
      if (m_versionListModel != null)
         m_versionListModel.getContents(item);
   }
   
   /**
    * Implementation of ListSelectionListener interface. 
    * Enables/Disables buttons according to the selection of the item.
    * 
    * @param event  : ListSelectionEvent information.
    **/
   public void valueChanged(javax.swing.event.ListSelectionEvent event) {
      int            nRowIndex = -1;
      WcmDlgItemImpl item = null;
      
      // Only the final event of a selection gesture is handled, so a drag across rows updates the
      // dialog once.
      if (event.getValueIsAdjusting())
         return;

      // Only row selection changes count. The column selection set by moveToNewRow goes to the
      // column model, which this listener is not on.
      if(event.getSource() == m_contentsTable.getSelectionModel()) {
         nRowIndex = m_contentsTable.getSelectedRow();
         // A cleared selection gives -1. The previous selected item and the enabled Properties
         // button are left as they were.
         if (nRowIndex >= 0) {
            item = (WcmDlgItemImpl) m_contentsTable.getModel().getValueAt(nRowIndex, 0);
            item.getParent().setLastSelectedRow(nRowIndex);
            m_parent.enablePropertiesButton();
            m_parent.setNameText(item.getLabel());
            m_selectedItem = item;
         }
      }
   }

   /**
    * Implementation of IVWMouseActionListener interface. 
    * 
    * @param event  : MouseEvent information.
    **/
   public void doubleClickedItem(MouseEvent event) {
      WcmDlgItemImpl item = null;
      int            nRowIndex = -1;
      
      // A double-click does not move the table selection or change the name text. It only enables
      // Properties and records the item.
      if (event.getSource() == m_contentsTable) {
         // Gives -1 when the click falls below the last row.
         nRowIndex = m_contentsTable.rowAtPoint(event.getPoint());
         if (nRowIndex < 0)
            return;

         item = (WcmDlgItemImpl) m_contentsTable.getModel().getValueAt(nRowIndex, 0);
         if (item == null) 
            return;
         
         m_parent.enablePropertiesButton();
         m_selectedItem = item;
      }
   }

   /**
    * Not implemented
    **/
   public void createPopup (MouseEvent e) {}
   
   /**
    * Implementation of TableModelListener interface. 
    * 
    * @param evt  : TableModelEvent information.
    **/
   public void tableChanged(TableModelEvent evt) {
      switch (evt.getType()) {
         case TableModelEvent.UPDATE:
            // Only update events starting at row 0 resize the columns. The model's data-changed
            // event (first row 0) does, so every reload resizes. Its header event (first row -1)
            // does not.
            if (evt.getFirstRow() == 0)
               m_contentsTable.sizeColumnsToFit(-1);
            break;
         case TableModelEvent.INSERT:
         case TableModelEvent.DELETE:
         default:
            break;
      }
   }
   
   /**
    * Formats the panel 
    * 
    **/
   private void initLayout() {
      WcmDlgItemRenderer    itemRenderer = null;
      VWMouseAdapter        mouseListener = null;
      try {
         this.setLayout(new BorderLayout(10,10));
         
         itemRenderer = new WcmDlgItemRenderer();
         
         m_versionListModel = new WcmDlgVersionListModel(m_parent, m_dlgItem);
         // The model loaded its rows in its own constructor, before this listener was added, so
         // only later reloads reach tableChanged.
         m_versionListModel.addTableModelListener(this);
         mouseListener  = new VWMouseAdapter(this);

         m_contentsTable = new VWTable(m_versionListModel);
         m_contentsTable.setShowGrid(false);
         m_contentsTable.addKeyListener(new TabKeyListener());
         m_contentsTable.getSelectionModel().addListSelectionListener(this);
         // Single selection lets getSelectedRow identify the one selected item.
         m_contentsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         // Column 0 holds WcmDlgItemImpl values (see getColumnClass), so this renderer draws the
         // name column.
         m_contentsTable.setDefaultRenderer(WcmDlgItemImpl.class, itemRenderer);
         m_contentsTable.setColumnSelectionAllowed(false);
         m_contentsTable.addMouseListener( mouseListener );
         this.add(new JScrollPane(m_contentsTable), BorderLayout.CENTER);
      } catch (Exception exc) {
         throw new RuntimeException(exc);
      }
   }
   
   /**
    * The selection is cleared first, so an out-of-range index leaves no row selected.
    */
   public void setRowSelection(int nIndex) {
      m_contentsTable.clearSelection();
      if ((nIndex >= 0) && (nIndex < m_contentsTable.getRowCount()))
         m_contentsTable.setRowSelectionInterval(nIndex,nIndex);
   }    
   
  public int getRowSelection() {
     return m_contentsTable.getSelectedRow();
  }

  
   public WcmDlgItemImpl getSelectedItem() { return m_selectedItem; } 

   /**
    * This class implements the Tab key listener 
    * 
    **/
   private class TabKeyListener extends KeyAdapter {
      /**
       * Tab is consumed so it moves between rows instead of leaving the table. Shift+Tab moves
       * back.
       */
      public void keyPressed(KeyEvent evt) {
         int nKRet = evt.getKeyCode();
         if (nKRet == KeyEvent.VK_TAB) {
            if (evt.isShiftDown()) {
               moveToNewRow(false);
            } else {
               moveToNewRow(true);
            }
            evt.consume();
         }
      }
   }

   /**
    * This method is used by the Table key listener 
    * to move the selection to the next row or previous row and the 
    * current column.
    * 
    * @param bForward (boolean) : forward or backward motion
    * 
    * <p>
    * 
    **/
   private void moveToNewRow(boolean bForward) {
      int              iRow = m_contentsTable.getSelectedRow(); 
      int              iCol = m_contentsTable.getSelectedColumn();
      
      // With no selected column, the selection moves within column 0.
      if (iCol == -1)
         iCol = 0;
      
      // Movement wraps: with 3 rows, forward from row 2 goes to 0 and back from row 0 goes to 2.
      // With nothing selected (-1), forward lands on row 0 and back on the last row.
      if (bForward) {
         iRow++;
         if (iRow == m_contentsTable.getRowCount())
            iRow = 0;
      } else {
         iRow--;
         if (iRow < 0)
            iRow = m_contentsTable.getRowCount() - 1;
      }
      
      ListSelectionModel rowSelection = m_contentsTable.getSelectionModel();
      ListSelectionModel colSelection = m_contentsTable.getColumnModel().getSelectionModel();
      rowSelection.setSelectionInterval(iRow, iRow);
      colSelection.setSelectionInterval(iCol, iCol);            
   }
}
