/*
 * Shows the entries of one directory in three interchangeable views stacked in a CardLayout: a
 * list, a detailed table and a versions table, all backed by one shared WcmDlgDirectoryModel.
 * m_viewMode records which card is showing, and the selection, switching and Tab-navigation
 * methods act on the component for that mode. Selection changes in the views are forwarded to the
 * owning WcmDlgSelectionPanel. Double-clicks either open a directory through that panel or select
 * and approve a non-directory item. The panel also listens to the model so that updates starting
 * at row 0 refit the visible table's columns.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWMouseActionListener;
import filenet.vw.toolkit.utils.VWMouseAdapter;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

class WcmDlgContentsPanel 
   extends JPanel
   implements ListSelectionListener, IVWMouseActionListener, TableModelListener
{
   /**
    * The mode values are compared against m_viewMode, while the matching label strings below
    * double as the CardLayout card names passed to add and show.
    */
   public static final int VIEW_LIST      = 0;
   public static final int VIEW_DETAILED  = 1;
   public static final int VIEW_VERSIONS  = 2;
    
   public static final String VIEW_LIST_LABEL      = "List View";
   public static final String VIEW_DETAILED_LABEL  = "Table view";
   public static final String VIEW_VERSIONS_LABEL  = "Versions view";

   /**
    * Starts as VIEW_LIST because the list card is added first and CardLayout initially shows the
    * first card added. It only changes when a switch method actually shows a card.
    */
   private int m_viewMode = VIEW_LIST;

   private CardLayout m_cardLayout;
   /**
    * One model serves as the JList model and as the table model of both tables, so all views show
    * the same rows and an index in one view refers to the same item in the others.
    */
   private WcmDlgDirectoryModel m_directoryModel;
   private JList m_contentsList;

   private VWTable m_contentsTable;
   private VWTable m_versionsTable;

   /**
    * Receives selected items, directory changes and approvals; it is also passed to the model when
    * the model is constructed.
    */
   private WcmDlgSelectionPanel m_selectionPanel;

   // -------------------------------------------------------------------------

   public WcmDlgContentsPanel(WcmDlgSelectionPanel selectionPanel)
   {
      // Must be assigned before initLayout, which builds the directory model from it.
      m_selectionPanel = selectionPanel;
      initLayout();
   }

   public void clearSelection()
   {
      // Only the component of the currently shown view is cleared; the null checks keep this
      // harmless if initLayout did not finish building the components.
      switch (m_viewMode)
      {
         case VIEW_LIST :
            if (m_contentsList != null)
               m_contentsList.clearSelection();
            break;
         case VIEW_DETAILED :
            if (m_contentsTable != null)
               m_contentsTable.clearSelection();
            break;
         case VIEW_VERSIONS :
            if (m_versionsTable != null)
               m_versionsTable.clearSelection();
            break;
      }
   }

   public void displayContents(WcmDlgItemImpl item)
      throws WcmException
   {
      // The list and both tables read from this same model, so they reflect whatever getContents
      // loads for the item.
      if (m_directoryModel != null)
         m_directoryModel.getContents(item);
   }

   public void switchToListView()
   {
      if (m_viewMode == VIEW_LIST)
         return;

      // Carries the detailed table's selected row over to the list. For example, row 3 in a
      // 10-item model becomes list index 3 and is scrolled into view; an out-of-range or -1 row
      // leaves the list unselected.
      m_contentsList.clearSelection();
      int nIndex = m_contentsTable.getSelectedRow();
      if (nIndex >= 0 && nIndex < m_contentsList.getModel().getSize())
      {
         m_contentsList.ensureIndexIsVisible(nIndex);
         m_contentsList.setSelectedIndex(nIndex);
      }

      // The mode is only updated when the card is really shown, so m_viewMode always names the
      // visible card.
      if (m_cardLayout != null)
      {
         m_cardLayout.show(this, VIEW_LIST_LABEL);
         m_viewMode = VIEW_LIST;
      }
   }

   public void switchToDetailView()
   {
      if (m_viewMode == VIEW_DETAILED)
         return;

      // Mirrors switchToListView in reverse: list index n becomes table row n when it is within
      // the table's row count.
      m_contentsTable.clearSelection();
      int nIndex = m_contentsList.getSelectedIndex();
      if (nIndex >= 0 && nIndex < m_contentsTable.getRowCount())
      {
         m_contentsTable.setRowSelectionInterval(nIndex, nIndex);
      }

      if (m_cardLayout != null)
      {
         m_cardLayout.show(this, VIEW_DETAILED_LABEL);
         m_viewMode = VIEW_DETAILED;
      }
   }

   public void switchToVersionsView()
   {
      if (m_viewMode == VIEW_VERSIONS)
         return;

      // Unlike the other switches, no selection is carried over into the versions table; it simply
      // starts unselected.
      m_versionsTable.clearSelection();

      if (m_cardLayout != null)
      {
         m_cardLayout.show(this, VIEW_VERSIONS_LABEL);
         m_viewMode = VIEW_VERSIONS;
      }
   }

   //---------------------- ListSelectionListener ----------------------//

   public void valueChanged(ListSelectionEvent event)
   {
      int nRowIndex = -1;
      WcmDlgItemImpl item = null;

      // Intermediate events while the user is still dragging or extending the selection are
      // skipped, so only the settled selection is processed.
      if (event.getValueIsAdjusting())
         return;

      if (event.getSource() == m_contentsTable.getSelectionModel())
      {
         nRowIndex = m_contentsTable.getSelectedRow();
         if (nRowIndex >= 0)
         {
            // Column 0 of the model holds the WcmDlgItemImpl itself. The selected row is recorded
            // on the item's parent so the same position can be found again for that directory.
            item = (WcmDlgItemImpl)m_contentsTable.getModel().getValueAt(nRowIndex, 0);
            item.getParent().setLastSelectedRow(nRowIndex);
         }
      }
      if (event.getSource() == m_versionsTable.getSelectionModel())
      {
         nRowIndex = m_versionsTable.getSelectedRow();
         if (nRowIndex >= 0)
         {
            item = (WcmDlgItemImpl)m_versionsTable.getModel().getValueAt(nRowIndex, 0);
            item.getParent().setLastSelectedRow(nRowIndex);
         }
      }
      else if (event.getSource() == m_contentsList)
      {
         nRowIndex = m_contentsList.getSelectedIndex();
         if (nRowIndex >= 0)
         {
            item = (WcmDlgItemImpl)m_contentsList.getModel().getElementAt(nRowIndex);
            item.getParent().setLastSelectedRow(nRowIndex);
         }
      }

      // Stays null when the source had no selection, such as after clearSelection, so a cleared
      // view does not reset the selection panel.
      if (item != null)
         m_selectionPanel.setSelectedItem(item);
   }

   //---------------------- IVWMouseActionListener ----------------------//

   public void doubleClickedItem(MouseEvent event)
   {
     WcmDlgItemImpl item = null;
     if (event.getSource() == m_contentsList)
     {
         // JList.locationToIndex returns the nearest cell, so a click below the last entry maps to
         // that entry; it returns -1 only when there is nothing to hit.
         int nIndex = m_contentsList.locationToIndex(event.getPoint());
         if (nIndex < 0)
            return;
         item = (WcmDlgItemImpl)m_contentsList.getModel().getElementAt(nIndex);
         if (item == null)
            return;
     }
     else if (event.getSource() == m_contentsTable)
     {
         // rowAtPoint returns -1 when the point lies outside every row, such as in the empty area
         // under the last row.
         int nRowIndex = m_contentsTable.rowAtPoint(event.getPoint());
         if (nRowIndex < 0)
            return;
         item = (WcmDlgItemImpl)m_contentsTable.getModel().getValueAt(nRowIndex, 0);
         if (item == null)
            return;
      }
     else if (event.getSource() == m_versionsTable)
     {
         int nRowIndex = m_versionsTable.rowAtPoint(event.getPoint());
         if (nRowIndex < 0)
            return;
         item = (WcmDlgItemImpl)m_versionsTable.getModel().getValueAt(nRowIndex, 0);
         if (item == null)
            return;
      }

      // A directory is navigated into instead of chosen, and the list selection is cleared first
      // so it does not carry into the new directory's contents. Any other item is approved only
      // when the selection panel accepts it, that is, when setSelectedItem returns true.
      if (item.isDirectory())
      {
         m_contentsList.clearSelection();
         m_selectionPanel.setCurrentDirectory(item);
      }
      else if (m_selectionPanel.setSelectedItem(item))
      {
         m_selectionPanel.onApprove();
      }
   }

   /**
    * Popup requests are silently ignored.
    */
   public void createPopup(MouseEvent e) {
   }

   //---------------------- TableModelListener -------------------------//

   public void tableChanged(TableModelEvent event)
   {
      switch (event.getType())
      {
         case TableModelEvent.UPDATE:
            // Only update events whose first row is 0 trigger a refit, and only the table that is
            // currently showing is resized; the list view ignores these events.
            if (m_viewMode == VIEW_DETAILED && event.getFirstRow() == 0)
            {
               m_contentsTable.sizeColumnsToFit(-1);
            } 
            else if (m_viewMode == VIEW_VERSIONS && event.getFirstRow() == 0)
            {
               m_versionsTable.sizeColumnsToFit(-1);
            }
            break;
      }
   }

   //---------------------- Public Properties -------------------------//

   public int getViewMode()
   {
      return m_viewMode;
   }

   public WcmDlgDirectoryModel getDlgDirectoryModel()
   {
      return m_directoryModel;
   }

   // -------------------------------------------------------------------------

   private void initLayout()
   {
      // Lists need a special renderer so that items indent and show the correct icon
      WcmDlgItemRenderer itemRenderer = null;
      // Create a mouse adapter to listen for double-clicks on items
      VWMouseAdapter mouseListener = null;
     
      try
      {
         // A failure anywhere in this block is caught, leaving the remaining fields null;
         // clearSelection and displayContents check for this.
         m_cardLayout = new CardLayout();
         setLayout(m_cardLayout);
      
         // One renderer instance is shared by the list and both tables for WcmDlgItemImpl values.
         itemRenderer = new WcmDlgItemRenderer();
         m_directoryModel = new WcmDlgDirectoryModel(m_selectionPanel);
         // Registers this panel for the model's table events so that tableChanged can refit
         // columns.
         m_directoryModel.addTableModelListener(this);
     
         // A single adapter wrapping this panel is attached to all three views, which is why
         // doubleClickedItem tells them apart by the event source.
         mouseListener = new VWMouseAdapter(this);
     
         // List View
         m_contentsList = new JList();
         // Single selection means getSelectedIndex fully describes what is selected, which the
         // switching and row methods rely on.
         m_contentsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         m_contentsList.setCellRenderer(itemRenderer);
         m_contentsList.setModel(m_directoryModel);
         m_contentsList.addListSelectionListener(this);
         m_contentsList.addMouseListener(mouseListener);
       
         // With no row selected, the down arrow selects the first row and the up arrow the last row.
         m_contentsList.addKeyListener
         (
            new KeyAdapter()
            {
               public void keyPressed(KeyEvent evt)
               {
                  // Only acts when nothing is selected; otherwise the arrow keys keep their normal
                  // JList behaviour. For example, with 5 entries Up selects index 4 and scrolls it
                  // into view. Consuming the event stops the list from also moving the new
                  // selection.
                  if (m_contentsList.getSelectedIndex() < 0)
                  {
                     int keyCode = evt.getKeyCode();
                     if (keyCode == KeyEvent.VK_DOWN)
                     {
                        m_contentsList.setSelectedIndex(0);
                        evt.consume();
                     }
                     else if (keyCode == KeyEvent.VK_UP)
                     {
                        int last = m_contentsList.getModel().getSize()-1;
                        m_contentsList.ensureIndexIsVisible(last);
                        m_contentsList.setSelectedIndex(last);
                        evt.consume();
                     }
                  }
               }
            }
         );
         add(new JScrollPane(m_contentsList), VIEW_LIST_LABEL);
      
         // Detailed View
         m_contentsTable = new VWTable(m_directoryModel);
         // Hide the grid lines
         m_contentsTable.setShowGrid(false);

         // Control the tab order
         m_contentsTable.addKeyListener(new TabKeyListener());

         // Both this table's and the list's selection events go to valueChanged, which checks the
         // source to know which view changed.
         m_contentsTable.getSelectionModel().addListSelectionListener(this);
         m_contentsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         // Renderers are chosen by column class: item cells use the icon renderer,
         // GregorianCalendar cells the date renderer and String cells the locale-orientation
         // renderer.
         m_contentsTable.setDefaultRenderer(WcmDlgItemImpl.class, itemRenderer);
         m_contentsTable.setDefaultRenderer(java.util.GregorianCalendar.class, new WcmDlgDateTableCellRenderer());
         m_contentsTable.setDefaultRenderer(String.class, new WcmDlgStringRenderer());
         m_contentsTable.setColumnSelectionAllowed(false);
         m_contentsTable.addMouseListener(mouseListener);
         add(new JScrollPane(m_contentsTable), VIEW_DETAILED_LABEL);

         // Versions View
         m_versionsTable = new VWTable(m_directoryModel);
         // Hide the grid lines
         m_versionsTable.setShowGrid(false);

         // Control the tab order
         m_versionsTable.addKeyListener(new TabKeyListener());

         // Configured like the detailed table, except that no String renderer is registered for
         // this table.
         m_versionsTable.getSelectionModel().addListSelectionListener(this);
         m_versionsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         m_versionsTable.setDefaultRenderer(WcmDlgItemImpl.class, itemRenderer);
         m_versionsTable.setDefaultRenderer(java.util.GregorianCalendar.class, new WcmDlgDateTableCellRenderer());
         m_versionsTable.setColumnSelectionAllowed(false);
         m_versionsTable.addMouseListener(mouseListener);
         add(new JScrollPane(m_versionsTable), VIEW_VERSIONS_LABEL);
      }
      catch (Exception ex)
      {
      }
   }

   /**
    * Selects nIndex in the current view and re-shows that view's card. An index outside the row
    * range just leaves the view unselected.
    */
   public void setRowSelection(int nIndex)
   {
      if (m_viewMode == VIEW_LIST)
      {
         m_contentsList.clearSelection();
         if (nIndex >= 0 && nIndex < m_contentsList.getModel().getSize())
         {
            m_contentsList.ensureIndexIsVisible(nIndex);
            m_contentsList.setSelectedIndex(nIndex);
         }

         if (m_cardLayout != null)
            m_cardLayout.show(this, VIEW_LIST_LABEL);
      }
      else if (m_viewMode == VIEW_DETAILED)
      {
         m_contentsTable.clearSelection();
         if (nIndex >= 0 && nIndex < m_contentsTable.getRowCount())
         {
            m_contentsTable.setRowSelectionInterval(nIndex, nIndex);
         }

         if (m_cardLayout != null)
            m_cardLayout.show(this, VIEW_DETAILED_LABEL);
      }
      else
      {
         m_versionsTable.clearSelection();
         if (nIndex >= 0 && nIndex < m_versionsTable.getRowCount())
         {
            m_versionsTable.setRowSelectionInterval(nIndex, nIndex);
         }

         if (m_cardLayout != null)
            m_cardLayout.show(this, VIEW_VERSIONS_LABEL);
      }
   }

   /**
    * Returns -1 when the current view has no selection. Any mode other than list or detailed is
    * treated as the versions view.
    */
   public int getRowSelection()
   {
      if (m_viewMode == VIEW_LIST)
      {
         return m_contentsList.getSelectedIndex();
      }
      else if (m_viewMode == VIEW_DETAILED)
      {
         return m_contentsTable.getSelectedRow();
      }
      else
      {
         return m_versionsTable.getSelectedRow();
      }
   }


   /**
    * Attached to both tables to replace Tab focus traversal with moving one row at a time; in any
    * mode other than detailed it acts on the versions table.
    */
   private class TabKeyListener extends KeyAdapter
   {
      public void keyPressed(KeyEvent evt)
      {
         int keyCode = evt.getKeyCode();
         if (keyCode == KeyEvent.VK_TAB)
         {
            if (evt.isShiftDown())
            {
               // Go backwards
               if (m_viewMode == VIEW_DETAILED)
                  moveToNewRow(false, m_contentsTable);
               else
                  moveToNewRow(false, m_versionsTable);
            }
            else
            {
               // Go forwards
               if (m_viewMode == VIEW_DETAILED)
                  moveToNewRow(true, m_contentsTable);
               else
                  moveToNewRow(true, m_versionsTable);
            }

            // Consuming the event keeps the table's own Tab handling from also moving the
            // selection or focus.
            evt.consume();
         }
      }
   }

   private void moveToNewRow(boolean bForward, VWTable table)
   {
      // Shift+Tab in an empty table passes focus on via transferFocus instead of trapping it; a
      // forward Tab in an empty table does nothing.
      if (!bForward && table.getRowCount() == 0)
      {
         // Backup with no data goes to previous element
         table.transferFocus();
         return;
      }
      if (table.getRowCount() == 0)
         return;

      int nRow = table.getSelectedRow();
      int nColumn = table.getSelectedColumn();
      if (nColumn == -1)
         nColumn = 0;
      // Row movement wraps around. With 3 rows, forward from row 2 gives 3, which wraps to 0;
      // backward from row 0 gives -1, which wraps to 2. With no selection (-1), forward lands on
      // row 0 and backward on row -2, which wraps to the last row.
      if (bForward)
      {
         nRow++;
         if (nRow == table.getRowCount())
            nRow = 0;
      }
      else
      {
         nRow--;
         if (nRow < 0)
            nRow = table.getRowCount() -1;
      }

      // Setting both the row and the column selection models selects exactly one cell, using
      // column 0 when no column was selected.
      ListSelectionModel rowSelectionModel = table.getSelectionModel();
      ListSelectionModel columnSelectionModel = table.getColumnModel().getSelectionModel();
      rowSelectionModel.setSelectionInterval(nRow, nRow);
      columnSelectionModel.setSelectionInterval(nColumn, nColumn);
   }


   // Renderer for String text that sets the component orientation from the default locale,
   // so right-to-left text is shown properly.
   public class WcmDlgStringRenderer extends DefaultTableCellRenderer 
      implements ListCellRenderer
   {
      private DefaultListCellRenderer m_listRenderer;

      public Component getTableCellRendererComponent
      (
         JTable table, 
         Object value, 
         boolean isSelected, 
         boolean isFocused, 
         int row, 
         int column
      )
      {
         Component renderer = super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);
         // ComponentOrientation.getOrientation gives right-to-left for locales such as Arabic or
         // Hebrew, so those strings align and flow correctly. It is applied on every call because
         // the renderer component is reused for every cell.
         renderer.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
         return renderer;
      }

      public Component getListCellRendererComponent
      (
         JList list, 
         Object value, 
         int index, 
         boolean isSelected, 
         boolean isFocused
      )
      {
         // The list renderer is created lazily on first use and then reused for later list cells.
         if (m_listRenderer == null)
            m_listRenderer = new DefaultListCellRenderer();
         Component renderer = m_listRenderer.getListCellRendererComponent(list, value, index, isSelected, isFocused);
         renderer.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
         return renderer;
      }
   }




}
