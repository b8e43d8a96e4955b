package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.util.ObjectStoreFilteringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The main panel used for specifying libraries
 * The <code>WcmLibraryAddRemove</code> is placed in the center.
 *
 * @see WcmLibraryAddRemovePanel
 */
public class WcmLibraryPanel extends JPanel implements IWcmFileEventListener 
{
	private JPanel 				m_instrPanel = new JPanel(new GridBagLayout());
	private WcmInstrTextArea 	m_instrText = new WcmInstrTextArea(WcmResource.s_libraryInstrStr);			
	private WcmLibraryAddRemovePanel m_addRemovePanel;

	private Session 			m_session = null;
	private Container 			m_mainContainer = null;
	private ObjectStores 		m_libs = null;
	private boolean 			m_libsChanged = false;
	private Vector 				m_modifyEventListeners = new Vector();

	public WcmSearchAuthCore 	m_parent = null;
	private WcmOSChooserDialog m_osDlg = null;
	private boolean            m_fileOpened = false;
	
	/**
	 * The filter starts without a list. filterObjectStore applies it only once
	 * setObjectStoreFilterList has made it report isInit.
	 */
	private ObjectStoreFilteringUtil m_objectStoreFilter = 
						new ObjectStoreFilteringUtil("");

	/**
	 * Constructor
	 * @param parent  The mainUIpanel.
	 */
	public WcmLibraryPanel(WcmSearchAuthCore parent) 
	{
		try
		{
			m_parent = parent;

			setLayout(new BorderLayout());

			// new add the instructions
			m_instrText.setBackground(getBackground());
			m_instrPanel.add(m_instrText,
				new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0) );
			add(BorderLayout.PAGE_START, m_instrPanel);
			
			add(BorderLayout.LINE_END, new JPanel());
			add(BorderLayout.LINE_START, new JPanel());
			
			// setup the add remove panel
			m_addRemovePanel = new WcmLibraryAddRemovePanel(this, 10, m_parent);
			m_addRemovePanel.setAvailableItemName(WcmResource.s_availLibsStr);
			m_addRemovePanel.setSelectedItemName(WcmResource.s_selectedLibsStr);
			add(BorderLayout.CENTER, m_addRemovePanel);

			// add an empty panel to the bottom
			add(BorderLayout.PAGE_END, new JPanel());

			m_osDlg = new WcmOSChooserDialog(m_parent.getParentFrame());
		}
		catch (Exception e)
		{
			System.out.println("Caught an error in WcmLibraryPanel(): " + e.getMessage());
		}
	}
		
	// Let the mainUIPanel know if Tasks->AddNew needs to be done.
	// see if anything is in the selected libraries List,
	// if so, enable the add new. otherwise, disable it.
	public void updateEnvironment(Object[] list)
	{
		// An empty selection disables Add New without firing a modify event. The changed flag is
		// set either way. A null list throws.
		if (list.length > 0)
		{
			m_parent.enableAddNewAction(true);
			fireModifyEvent();
		}
		else
		{
			m_parent.enableAddNewAction(false);
		}
		m_libsChanged = true;
	}
		
	/**	 
	 * Set the main container.
	 * @param mainContainer The container.
	 */
	public void setMainContainer(Container mainContainer)
	{
		m_mainContainer = mainContainer;
	}
	
	/** 
	 * Set the session and trigger populating the add remove panel.
	 * @param session The session.
		*/
	public void setSession(Session session) throws WcmException
	{
		try
		{
			// A null session is stored and the lists are left as they are.
			m_session = session;
			if (m_session == null)
				return;
		
			EntireNetwork net = ObjectFactory.getEntireNetwork(session);
			Domains doms = net.getDomains();
			
			// grab the first domain
			Domain dom = null;
			// Only the first domain is used. With no domains, next() throws and the error is
			// wrapped in the WcmException below.
			Iterator it = doms.iterator();
			dom = (Domain) it.next();
			
			m_libs = dom.getObjectStores();
			// The size is checked before filtering. A filter that removes every store therefore
			// gives empty lists, not the no-libraries message.
			if (m_libs.size() > 0)
			{
				// filter, sort and initialize the add/remove panel
				m_libs = filterObjectStore(m_libs); 

				PropertyUtil propUtil = new PropertyUtil();
				// Sorting comes after filtering, so only the remaining stores are ordered.
				m_libs = propUtil.sort(m_libs);

				if (m_parent.getNetworkItem() != null)
				{
					m_parent.getNetworkItem().initObjectStores(m_libs);
				}

				// Every store starts available and none selected.
				m_addRemovePanel.initializeLists(m_libs, null);

				m_libsChanged = true;
				m_addRemovePanel.requestFocus();

				// The dialog gets a copy of the available list taken after initialization.
				m_osDlg.init(m_addRemovePanel.getAvailableList());
			}		
			// no libraries available
			else
			{
				JOptionPane.showMessageDialog(
									m_parent.getParentFrame(), 
									WcmResource.s_noLibsAvail);
			}
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmLibraryPanel.errorInSession", "An error occurred setting the session: {0}", 
												e.getMessage());
		}
	}
	
	public void setObjectStoreFilterList(String objectStoreFilterList) 
	{
		m_objectStoreFilter.setObjectStoreFilterList(objectStoreFilterList);
	}
	
	private ObjectStores filterObjectStore(ObjectStores libs) throws WcmException
	{
		try
		{
			// A null or unconfigured filter passes the stores through unchanged.
			if (m_objectStoreFilter == null || !m_objectStoreFilter.isInit()) return libs;
			
			return m_objectStoreFilter.filterObjectStores(libs);
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmLibraryPanel.errorInFilterObjectStores", "An error occurred filtering objectstores: {0}", e.getMessage());
		}
	}
	
	/**
	 * Is any of the selected libraries an Oracle object store.
	 * @return true if any of the OS's are of type Oracle.
	 */
	public boolean oracleOSIncluded() throws WcmException
	{
		boolean os = false;
		VerboseLibrary item = null;
		String itemName = null;
		try
		{
			// The loop stops at the first Oracle store. An empty selection gives false.
			Object[] list = m_addRemovePanel.getSelectedItems();
			if (list.length > 0)
			{
				for (int i = 0; i < list.length; i++)
				{
					item = (VerboseLibrary)list[i];
					itemName = item.getName();
					if (item.isOracle() == true)
					{
						os = true;
						break;
					}
				}
			}
			
		}
		catch (Exception ex)
		{
			throw new WcmException("client.WcmLibraryPanel.supportsContentSearching", "{0}", ex.getMessage());
		}
		
		return os;
	}

	/**
	 * Get a list of the objectstores currently selected.
	 * @return a <code>Vector</code> containing the selected libs.
	 */
	public Vector getLibraryList()
	{
		Vector libs = new Vector();
		Object[] list = m_addRemovePanel.getSelectedItems();
		if (list.length > 0)
		{
			for (int i = 0; i < list.length; i++)
				libs.addElement(list[i]);
		}
		// Reading the list resets the changed flag. hasLibSelectionChanged stays false until the
		// next update.
		m_libsChanged = false;
		return libs;
	}

	// 0: none selected, 1: one object store, 2: several object stores
	public int isMultiOS()
	{

		// For example, three selected stores give 2, one gives 1, none gives 0.
		int retVal = 0;
		Object[] list = m_addRemovePanel.getSelectedItems();
		if (list.length > 1)
		{
			retVal =  2;
		}
		else if (list.length == 1)
		{
			retVal =  1;
		}
			
		list = null;

		return retVal;
	}


	/** has the library list been changed ? */
	public boolean hasLibSelectionChanged()
	{
		return m_libsChanged;
	}

	/**
	 * Is a file already opened.
	 * @return true is one is already open.
	 */
	public boolean isFileOpened()
	{
		return m_fileOpened;
	}

	public void clear()
	{
		try
		{
			// If no stores were ever loaded, only the file-opened flag is reset.
			if (m_libs != null)
				{
				m_addRemovePanel.initializeLists(m_libs, null);
				m_libsChanged = true;
				fireUnModifyEvent();
			}
			m_fileOpened = false;
			
		}
		catch (Exception e)
		{
			 System.out.println("Caught error in clear(): " + e.getMessage());
		}
	}

	// populate the selected library list
	// all libs in this list must be valid at this point.
	private void setSelectedLibraryList(Vector libs) throws WcmException
	{
		if (libs != null)
		{

			VerboseLibrary vLib = null;
			WcmSearchLibrary lib = null;
			Iterator it;
			ObjectStore libObj = null;

			// Starts empty and gathers every store that could be fetched, plus those picked in the
			// dialog.
			ObjectStores libCollection = ObjectFactory.getObjectStores();

			// object stores that can't be fetched are collected here and
			// handled after the loop through the object store dialog.
			StringBuffer badLibList = null;

			it = libs.iterator();
			while (it.hasNext())
			{
				lib = (WcmSearchLibrary) it.next();
				try
				{
					libObj = ObjectFactory.getObjectStore(lib.getId(), m_session);
					// getName is called so a store that cannot be read ends in the catch, not
					// later.
					libObj.getName();

					// it appears to be valid; add it
					libCollection.add(libObj);
				}
				catch (Exception e)
				{
					// we have a problem with this one (perhaps a different domain)
					// so we need to ask the user to repair it.
					if (badLibList == null)
						badLibList = new StringBuffer(lib.getName());
					else
					{
						// Names are joined with ", ", e.g. "LibA, LibB".
						badLibList.append(", ");
						badLibList.append(lib.getName());
					}
				}
			}

			// now, if the invalid os list is non-null, validate now after loop
			if (badLibList != null)
			{
				// bring up the object store dialog
				m_osDlg.setBadOSName(badLibList.toString());

				// getSelection is read right after setVisible returns, before reset clears the
				// dialog.
				m_osDlg.setVisible(true);

				// 	 get the selected number of os's
				Object[] libsSelected =	m_osDlg.getSelection();

				// now reset the object stores selector for a new object
				m_osDlg.reset();


				// nothing selected: the user cancelled; don't open the file.
				if (libsSelected.length == 0)
				{
					// let the user know they couldn't open the file
					JOptionPane.showMessageDialog(m_parent.getParentFrame(), 
						WcmResource.s_noSelectedLibs + "\n" + WcmResource.s_cantOpenSearch);

					// This exception reaches fileOpened, which clears the panel.
					throw new WcmException("client.WcmLibraryPanel.noOS", "No object stores selected.");
				}

				else
				{
			
					// otherwise, set the OS that the user has picked.
					// put the valid ObjectStores into the ObjectStores collection.
					for (int i = 0; i < libsSelected.length; i++)
					{
						 vLib = (VerboseLibrary)libsSelected[i];
						 // Null entries from the dialog are skipped.
						 if (vLib != null)
						 {
							 try
							 {
								libObj = ObjectFactory.getObjectStore(vLib.getId(), m_session);
							 }
							 catch (Exception e)
							 {
								// the chosen os can't be fetched; the file can't be opened.
								JOptionPane.showMessageDialog(m_parent.getParentFrame(), 
									WcmResource.s_libDoesntExist.toString(vLib.getName()) + "\n" + WcmResource.s_cantOpenSearch);
								// One store that cannot be fetched aborts the whole open, even
								// when others succeeded.
								throw new WcmException("client.WcmLibraryPanel.invalidOS", "Invalid object store: {0}.", vLib.getName());
							 }

							 // build up the possible selected object stores from
							 // the objects the user just picked in the dialog.
							 libCollection.add(libObj);
						 }
					}
				}
			} // end if bad lib list is non-null

			// re-initialize the lists in the addRemove panel
			m_addRemovePanel.initializeLists(m_libs, libCollection);

			// set the selected library environment
			updateEnvironment(m_addRemovePanel.getSelectedItems());

			// updateEnvironment has already set this; it stays true either way.
			m_libsChanged = true;

		} // end if the library collection is NOT NULL
	}


	/* Event Handlers */

	// an event handler that listens for a file open
	// the PropertiesListPanel will then be re-initialized in
	// this class for the given list of libraries.
	public void fileOpened(WcmFileOpenEvent event)
	{
		try
		{
			// get the selected libraries from the opened search
			Vector libs = event.getFile().getLibraries();

			// set the selected library list
			setSelectedLibraryList(libs);

			// Reached only when setSelectedLibraryList returned normally.
			m_libsChanged = true;
			m_fileOpened = true;

			// update the panels affected by opening a file
			m_parent.updatePropertyList();

			// update the Tasks->Select menu.
			m_parent.updateSelectedLibs();

		}
		catch (Exception e)
		{
			System.out.println("Error occurred in WcmLibraryPanel::fileOpened(): " + e.getMessage());
			// On any failure the lists go back to all-available and the opened flag is cleared.
			clear();
		}
	}

	/** since a file was saved, turn off the opened file flag */
	public void fileSave(WcmFileSaveEvent event)
	{
		// Once saved, the current search no longer counts as a freshly opened file.
		m_fileOpened = false;
	}

	/** add a 'modify' event listener */
	public void addModifyEventListener(IWcmModifyEventListener listener)
	{
		m_modifyEventListeners.addElement(listener);
	}

	/** remove a 'modify' event listener */
	public void removeModifyEventListener(IWcmModifyEventListener listener)
	{
		m_modifyEventListeners.removeElement(listener);
	}

	/** fire the 'modify' event to all listeners */
	public void fireModifyEvent()
	{
		WcmModifyEvent event = new WcmModifyEvent(this);
		for (int i = 0; i < m_modifyEventListeners.size(); i++)
		{
			((IWcmModifyEventListener) m_modifyEventListeners.elementAt(i)).tabModified(event);
		}
	}
	
	public void fireUnModifyEvent()
	{
		WcmModifyEvent event = new WcmModifyEvent(this);
		for (int i = 0; i < m_modifyEventListeners.size(); i++)
		{
			((IWcmModifyEventListener) m_modifyEventListeners.elementAt(i)).tabUnModified(event);
		}

	}



	public boolean isLibrarySelected(String libName)
	{
		Vector libs = new Vector();
		Object[] list = m_addRemovePanel.getSelectedItems();
		if (list.length > 0)
		{
			for (int i = 0; i < list.length; i++)
			{
				// Names are compared without regard to case. A null libName never matches.
				if ( ((VerboseLibrary)list[i]).getName().equalsIgnoreCase(libName) == true )
					return true;
			}
		}

		return false;
	}

	/**
	 * Lets callers set or clear the flag that getLibraryList and the updates maintain.
	 */
	public void resetLibsChangedFlag(boolean val)
	{
		m_libsChanged = val;
	}

}
