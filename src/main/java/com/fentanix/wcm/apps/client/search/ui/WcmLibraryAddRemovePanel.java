package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;

import filenet.vw.toolkit.utils.VWAddRemovePanel;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JOptionPane;

/**
 * A VWAddRemove panel for the Library Panel.
 * Derives from <code>VWAddRemovePanel</code> and overrides its methods
 *
 * @see VWAddRemovePanel
 */
public class WcmLibraryAddRemovePanel extends VWAddRemovePanel 
{
	private WcmLibraryPanel m_parent;
	
	// we use this available list to build up the actual, valid available list for the VWAddRemovePanel.
	// This is all valid ObjectStores minus the selected ones.
	private Vector m_availList = new Vector();

	private WcmSearchAuthCore m_grandParent;

	/**
	 * Constructor where the 'grandparent' is passed to be used as a parent for a dialog
	 * @param parent The parent panel.
	 * @param nFlags The flags for the <code>JList</code>
	 * @param grandParent The core ui panel; actual parent is <code>WcmLibraryPanel</code>
	 */
	public WcmLibraryAddRemovePanel(WcmLibraryPanel parent, int nFlags, WcmSearchAuthCore grandParent)
	{
		super(nFlags);
		m_parent = parent;
		m_grandParent = grandParent;
		setListCellRenderer(new DefaultListCellRenderer());
		enableSorting(1280);
	}
	
	/**
	 * Load the available and selected lists.
	 * Only valid Object Stores can be put in the available list.
	 * @param avail List of available Object Stores.
	 * @param sel List of selected Object Stores.
	 */
	public void initializeLists(ObjectStores avail, ObjectStores sel)
	{
		// Rebuilds m_availList from scratch: every store in avail minus those in sel. A null avail
		// or sel counts as empty. A store whose VerboseLibrary cannot be built is reported in a
		// dialog and left out.
		try
		{
			Iterator it = null;
			Vector availListOfNames = new Vector();
			int counter = 1;
			ObjectStore lib = null;
			VerboseLibrary vLib = null;
			m_availList = new Vector();
			Vector selList = new Vector();


			// first put all valid available object stores into the
			// available list for the VWAddRemove panel.
			if (avail != null)
			{
				it = avail.iterator();
				while (it.hasNext())
				{
					lib = (ObjectStore) it.next();
					try
					{
						 vLib = new VerboseLibrary(lib);
						 m_availList.addElement(vLib);
						 availListOfNames.addElement(vLib.getName());
					}
					catch (Exception e)
					{
						JOptionPane.showMessageDialog(
									m_grandParent.getParentFrame(),
									 e.getMessage());
					}
				}
			}


			if (sel != null)
			{
				// now remove the selected os's from the available list by name.
				int index = 0;
				it = sel.iterator();
				while (it.hasNext())
				{
					lib = (ObjectStore) it.next();
					try
					{
						vLib = new VerboseLibrary(lib);
						selList.addElement(vLib);
						// Matching is by exact name through equals. Only the first match is
						// removed, so a name listed twice in avail stays available once.
						index = availListOfNames.indexOf(vLib.getName());
						if (index != -1)
						{
							// Both vectors are kept index-aligned, so the same index must be
							// removed from each.
							m_availList.remove(index);
							availListOfNames.remove(index);
						}
					} 
					catch (Exception e)
					{
						JOptionPane.showMessageDialog(
							m_grandParent.getParentFrame(),
							e.getMessage());
					}
				}
			}

			// now call the superclass to handle the reset of the panels.
			super.initializeLists(m_availList.toArray(), selList.toArray());
		}
		catch (Exception e)
		{
			System.out.println("Error occurred in WcmLibraryAddRemovePanel::initializeLists(): " + e.getMessage());
		}
	}
	
	/**
	 * Return a vector of the available list.
	 * @return the available list.
	 */
	public Vector getAvailableList()
	{
		// return a clone of this list so it can't be modified.
		return (Vector) m_availList.clone();
	}
	
	// Handle an 'add' and/or 'remove'.
	private void handleEvents()
	{
		try
		{
			StringBuffer errorMsg = new StringBuffer(WcmResource.s_invalidOSList);
			boolean foundInvalidOS = false;
			// By now the superclass has already applied the add or remove, so this is the
			// resulting selection.
			Object[] list = getSelectedItems();
			Vector selList = new Vector();

			// show the wait cursor; this can take a while.
			m_grandParent.setStatusBarMsg(WcmResource.s_validatingLibs);
			m_grandParent.setWaitCursor();
			for (int i = 0; i < list.length; i++)
			{
				VerboseLibrary vLib = (VerboseLibrary) list[i];
				// An invalid store is dropped from the selection and also from m_availList. It
				// stays out until initializeLists runs again.
				if (vLib.isValid() == false)
				{
					foundInvalidOS = true;
					errorMsg.append("\n    ");
					errorMsg.append(vLib.getName());

					// remove the os from the max selection (available) list
					if (m_availList.contains(vLib))
						 m_availList.remove(vLib);
				}
				else
					selList.add(vLib);
			}
			if (foundInvalidOS)
			{
				JOptionPane.showMessageDialog(m_grandParent.getParentFrame(), 
																		errorMsg.toString(),
																		WcmResource.s_searchAuthStr,
																		JOptionPane.ERROR_MESSAGE);

				// re-initiale the available and selected lists since we found
				// at least one invalid os in the selected list.
				super.initializeLists(m_availList.toArray(), selList.toArray());
			}

			// remove the wait cursor; reset to white arrow cursor.
			m_grandParent.setDefaultCursor();

			// True when nothing is selected any more.
			m_grandParent.performClearProperties((selList.size() == 0));
			
			// Called even when no store was invalid, so Add New and the modify state always follow
			// the final selection.
			m_parent.updateEnvironment(selList.toArray());
		}
		catch (Exception e)
		{
			System.out.println("Caught error in WcmLibraryAddRemovePanel::handleEvents(): " + e.getMessage());
		}

	}

	/**
	 * Handle an 'add' and/or 'remove'.
	 * @param event The <code>ActionEvent</code>
	 */
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			Object list =  event.getSource();
			
			// see if it is ok to load an element(s) from the
			// maximum list to the selected list.

			if (m_grandParent.askUserToSavePropertiesOrCancel(false) == false)
				return;


			// Items move only after the user has saved or discarded pending property edits.
			// Validation then runs on the new selection.
			super.actionPerformed(event);
			handleEvents();
		}
		catch (Exception e)
		{
			System.out.println("Caught an error in actionPerformed(): " + e.getMessage());
		}
	}

	/**
	 * Handle an 'add' and/or 'remove'.
	 * @param event The <code>MouseEvent</code>
	 */
	public void doubleClickedItem(MouseEvent event)
	{
		try
		{
			 // see if it is ok to load an element(s) from the
			 // maximum list to the selected list.
			if (m_grandParent.askUserToSavePropertiesOrCancel(false) == false)
				return;

			// Same order as actionPerformed: save prompt, move, then validate.
			super.doubleClickedItem(event);
			handleEvents();
		} 
		catch (Exception e)
		{
			System.out.println("Caught error in WcmLibraryAddRemovePanel::doubleClickedItem(): " + e.getMessage());
		}
	}
	
	/**
	 * Request focus for the component.
	 */
	public void requestFocus()
	{
		m_availableList.requestFocus();
		m_availableList.setSelectedIndex(0);
	}
	
}
