package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/*
 * WcmDlgDirectoryComboBoxModel is used for the file selection dialog to set
 * the data and selection model for the directories combo box. Every time
 * a new directory is selected, the dialog calls the addItem method to
 * reconfigure the combo box to show the entire path up to the root.
 */
class WcmDlgDirectoryComboBoxModel extends AbstractListModel implements ComboBoxModel
{
   /**
    * The root comes first. Entries m_nTopIndex+1 through m_nTopIndex+m_nPathCount hold the
    * selected directory's ancestors, ending with the directory itself.
    */
   private Vector m_directories = null;            // Vector of directories displayed in this combo
   /**
    * A value of -1 means no path is inserted; removeSelectedDirectory relies on this.
    */
   private int    m_nTopIndex   = -1;              // Index into above of the highest level directory in the hierarchy for the selected dir
   private int    m_nPathCount  = 0;               // Number of elements in hierarchy for selected directory
   private WcmDlgItem m_selectedDirectory = null;  // Selected directory

   public WcmDlgDirectoryComboBoxModel(WcmDlgItemImpl initialDirectory)
   {
      try
      {
         m_directories = new Vector();
         // The root is the fixed first entry, and addItem inserts beneath it.
         m_directories.addElement(initialDirectory.getRoot());
         addItem(initialDirectory);
      }
      catch (Exception ex)
      {
         System.out.println("[Internal Error] Failed to init WcmDlgDirectoryComboBoxModel Exception"+ex.getMessage());
      }
   }

   /*
    * Configure the combo box to display a new directory (and related entries).
    * @param directory to be selected.
    */
   public void addItem(WcmDlgItem directory)
   {
      WcmDlgItem item = null;
      WcmDlgItem parent = null;
      Vector path = null;

      if (directory == null || m_directories == null)
         return;

      // Remove the previous selection
      if (m_selectedDirectory != null)
         removeSelectedDirectory();

      // Walk up the hierarchy to the root, collecting each
      // item on the path, starting with the current directory.
      item = directory;
      path = new Vector(10);
      // The root has no parent and never enters path, so m_nPathCount excludes it. From [root],
      // selecting root/A/B gives path [B, A], a count of 2 and a top index of 0; the inserts then
      // yield [root, A, B].
      while ((parent = item.getParent()) != null)
      {
         path.addElement(item);
         if (m_directories.contains(item))
         {
            m_nTopIndex = m_directories.indexOf(item);
         }
         item = parent;
      }
      m_nPathCount = path.size();
      if (m_nTopIndex < 0 && m_directories.contains(item))
      {
         m_nTopIndex = m_directories.indexOf(item);
      }

      // Insert the path below the top-level entry, so ancestors come before the current directory
      for (int i = 0; i < path.size(); i++)
      {
         // Each insert at the same index pushes earlier ones down, which reverses the path order.
         m_directories.insertElementAt(path.elementAt(i), m_nTopIndex+1);
      }

      setSelectedItem(directory);
   }

   /*
    * Returns the size of the directories vector.
    */
   public int getSize()
   {
      if (m_directories != null)
         return m_directories.size();
      else
         return 0;
   }

   /*
    * Returns element at the index.
    */
   public Object getElementAt(int nIndex)
      throws ArrayIndexOutOfBoundsException
   {
      if (m_directories != null)
         return m_directories.elementAt(nIndex);
      else
         return null;
   }

   /*
    * Returns selected directory.
    */
   public Object getSelectedItem()
   {
      return m_selectedDirectory;
   }

   /*
    * Sets selected directory.
    */
   public void setSelectedItem(Object selectedDirectory)
   {
      m_selectedDirectory = (WcmDlgItem)selectedDirectory;
      // A range of -1 to -1 tells the combo box that its selection changed, not its entries.
      fireContentsChanged(this, -1, -1);
   }

   /*
    * Removes the selected directory information (path) from the directories vector.
    */
   private void removeSelectedDirectory()
   {
      if (m_nTopIndex >= 0)
      {
         // Each removal at m_nTopIndex+1 shifts the next entry into place, and the loop runs
         // m_nPathCount times; [root, A, B] loses two entries to become [root].
         for (int i = m_nTopIndex; i < m_nTopIndex+m_nPathCount; i++)
         {
            m_directories.removeElementAt(m_nTopIndex+1);
         }
      }
      m_nTopIndex = -1;
      m_nPathCount = 0;
      m_selectedDirectory = null;
   }



}
