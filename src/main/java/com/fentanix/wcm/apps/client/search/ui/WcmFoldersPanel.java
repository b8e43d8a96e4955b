package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgFactory;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmTabbedErrorUtil;

import filenet.vw.toolkit.utils.datatransfer.VWTransferable;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Panel to hold the folders for the current search.
*/
public class WcmFoldersPanel extends WcmGenericTablePanel implements ActionListener, ListSelectionListener,ClipboardOwner
{
	private final int VIEW_COL_SIZE = 60;
	private final int FOLDERS_COL_SIZE = 240;
	private final int INCLUDE_COL_SIZE = 60;
	private JPanel m_tablePanel = new JPanel();
  // Data members
  private WcmFoldersModel m_model;
  private Container m_mainContainer = null;
  private AbstractButton m_selectFolder = null;
  private AbstractButton m_addButton = null;
  private AbstractButton m_removeButton = null;
  private ObjectStores m_libsList = null;
  private boolean m_foldersChanged = false;
  private WcmDlgItem m_netItem = null;
  private WcmDlgItem m_browseContext = null;
  private Session m_session = null;
  private boolean m_dispAllVersionsMsg = true;
  private boolean m_viewColEnabled = true;

	/**
	 * WcmFoldersPanel constructor
	 *
	 * @param    parent              the core auth component 
	 *
  */
  public WcmFoldersPanel(WcmSearchAuthCore parent)
  {
		try
		{
			// Set the layout and save the core object
			setLayout(new BorderLayout());
			m_parent = parent;
	
			// Add the instructions
			setInstrText(WcmResource.s_folderInstrStr);
			add("First", m_instrPanel);

			m_tablePanel.setLayout(new BorderLayout());
			JPanel buttonPanel = new JPanel();
			// FlowLayout alignment 2 is RIGHT and 0 is LEFT, so the buttons sit at the trailing
			// edge in both left-to-right and right-to-left layouts.
			buttonPanel.setLayout(new FlowLayout(((m_parent.getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT)? 2 : 0)));
			m_selectFolder = m_parent.createPanelButton(buttonPanel,"action/button/SelectFolder24.gif",WcmResource.s_selectAFolderStr,false,this);
			m_addButton = m_parent.createPanelButton(buttonPanel,"action/button/InsertRow24.gif",WcmResource.s_insertRow,false,this);
			m_removeButton = m_parent.createPanelButton(buttonPanel,"action/button/DeleteRow24.gif",WcmResource.s_deleteRow,false,this);
			// Insert and Delete stay disabled until valueChanged sees a selected row.
			m_addButton.setEnabled(false);
			m_removeButton.setEnabled(false);
			// The relative constraints "First", "Before", "After" and "Last" follow the component
			// orientation, unlike NORTH, WEST, EAST and SOUTH.
			m_tablePanel.add("First", buttonPanel);
			m_tablePanel.add("Before", new JPanel());
			m_tablePanel.add("After", new JPanel());
			m_tablePanel.add("Last", new JPanel());

			m_model = new WcmFoldersModel(m_parent.getLibraryPanel(),this); 
			m_table = new VWTable(m_model);
			m_table.setRowSelectionAllowed(true);
			m_table.setGridColor(Color.gray);
            m_table.setShowGrid(true);
			m_table.getSelectionModel().addListSelectionListener(this);

			m_tablePanel.add("Center", new JScrollPane(m_table));
			m_table.setRowHeight(m_table.getRowHeight() + 2);
			// Key Listener
			m_table.addKeyListener(this);
	
			// Column order is 0 for View, 1 for the folder path and 2 for Include.
			TableColumn tcCol = m_table.getColumnModel().getColumn(0);
			if (tcCol != null)
			{
				tcCol.setCellEditor(new DefaultCellEditor(getViewComboBox()) );
				// A positive configured width overrides the VIEW_COL_SIZE default of 60.
				Integer width = new Integer(WcmResource.s_viewColWidth);
				if (width.intValue()>0)
				{
					tcCol.setPreferredWidth(width.intValue());
				}
				else
				{
					tcCol.setPreferredWidth(VIEW_COL_SIZE);
				}
			}
			// Set the include column to use the bool renderer
			tcCol = m_table.getColumnModel().getColumn(2);
			if (tcCol != null)
			{
				tcCol.setPreferredWidth(INCLUDE_COL_SIZE);
				tcCol.setCellRenderer(new WcmBoolTableCellRenderer());
			}
			// Set the folders column
			tcCol = m_table.getColumnModel().getColumn(1);
			if (tcCol != null)
			{
				// Allow them to type in the path
				JTextField jtf = new JTextField();
				tcCol.setCellEditor(new DefaultCellEditor(jtf));
				// The panel also listens on the path editor so its key handling still works while
				// a cell is being typed in.
				jtf.addKeyListener(this);
				tcCol.setPreferredWidth(FOLDERS_COL_SIZE);
			}
			add("Center",m_tablePanel);
			m_model.addTableModelListener(this);
		}
		catch (Exception e)
		{
			// Any failure here is only printed, so the panel can be left partly built.
			System.out.println("Caught an error in WcmFolderPanel(): " + e.getMessage());
		}
  }
	/**
	 * Set the session object for the Folder panel
  */
  public void setSession(Session session)
  {
	  // A null session is ignored and the previous one is kept.
	  if (session!=null)
	  {
		  m_session = session;
	  }
  }
  /**
   * Returns the session for the Folder panel
  */
  public Session getSession()
  {
	  return m_session;
  }
	/**
	 * Sets the main container for the dialog.
	 *
	 * @param    mainContainer       the main tabbed container
	 *
  */
  public void setMainContainer(Container mainContainer)
  {
	  m_mainContainer = mainContainer;
  }
	/**
	 * Construct the libraries list from the VerboseLibrary objects passed in.
	 *
	 * @param    libs                a  Vector
	 *
  */
  public void setSelectedLibs(Vector libs)
  {
		// A null vector keeps the previous list; otherwise the list is rebuilt and entries with no
		// object store are skipped.
		if (libs != null)
		{
			// Initialize the internal list
			m_libsList = ObjectFactory.getObjectStores();
			// Add the object store of each library to the list
			Iterator it = libs.iterator();
			while (it.hasNext())
			{
				VerboseLibrary vLib = (VerboseLibrary)it.next();
				ObjectStore lib = vLib.getLibrary();
				if (lib != null)
				{
					m_libsList.add(lib);
				}
			}
		}
  }
	/**
	 * Gets the flag indicating whether or not the All Version msg is displayed
	 *
  */
  public boolean getDispAllVersionsMsg()
  {
	  return m_dispAllVersionsMsg;
  }
	/**
	 * Set the flag indicating whether the All Version msg is displayed
	 *
  */
  public void setDispAllVersionsMsg(boolean value)
  {
	  m_dispAllVersionsMsg = value;
  }
	/**
	 * Remove the blank rows in the folders section
	 *
  */
  public void removeBlankRows()
  {
	  m_model.removeBlankRows();
  }
	/**
	 * Set the cached net item
	 *
  */
  public void setNetworkItem(WcmDlgItem netItem)
  {
	  m_netItem = netItem;
  }
	/**
	 * Return the combobox for the View column values
  */
  public JComboBox getViewComboBox()
  {
	  // Returns null if the combo could not be built.
	  JComboBox pComboBox = null;
	  try
	  {
		  pComboBox = new BidiComboBox(m_parent.getComponentOrientation());
		  pComboBox.addItem(WcmResource.s_editableStr);
		  pComboBox.addItem(WcmResource.s_hiddenStr);
	  }
	  catch (Exception ex)
	  {
		  System.out.println("Failed to setup the View combobox: " + ex.getMessage());
	  }
	  return pComboBox;
  }
	/**
	 * Check if the folder selection has changed
	 *
  */
  public boolean hasFolderSelectionChanged()
  {
	  return m_foldersChanged;
  }
	/**
	 * Gather the folders from the model and add it to the list
	 *
  */
  public Vector getFolderList()
  {
		try
		{
			// Null rows are skipped. On any exception the method returns null instead of a partial
			// list.
			Vector folderList = new Vector();
			// Enumerate the WcmSearchFolder's and add them to the list
			for (int i=0;i<m_model.getRowCount();i++)
			{
				WcmSearchFolder item = m_model.getItemAt(i);
				if (item != null)
				{
					folderList.addElement(item);
				}
			}
			return folderList;
		}
		catch (Exception e)
		{
			System.out.println("Caught an error in getFolderList(): " + e.getMessage());
		}
		return null;
  }
	/**
	 * Clear the folder list
	 *
  */
  public void clear()
  {
	  // Ends any cell edit before the rows it belongs to are removed.
	  stopEditing();
	  m_model.clearModel();
	  // Update the button states
	  m_addButton.setEnabled(false);
	  m_removeButton.setEnabled(false);
  }
  /**
   * Enables/Disables the View column in the dialog
  */
  public void enableViewColumn(boolean enable)
  {
	  TableColumn tc = m_table.getColumnModel().getColumn(0);
	  m_model.enableViewColumn(enable);
	  m_viewColEnabled = enable;
	  // When showing the column, the maximum width is raised before the preferred width is set,
	  // because TableColumn clamps the preferred width to the current maximum, which is 0 after
	  // hiding.
	  if (enable)
	  {
		  Integer width = new Integer(WcmResource.s_viewColWidth);
			if (width.intValue()>0)
			{
			  tc.setMaxWidth(width.intValue());
			  tc.setPreferredWidth(width.intValue());
			}
			else
			{
				tc.setMaxWidth(VIEW_COL_SIZE);
				tc.setPreferredWidth(VIEW_COL_SIZE);
			}
		tc.setCellEditor(new DefaultCellEditor(getViewComboBox()) );
	  }
	  else
	  {
		  // Hiding collapses the column to zero width and drops the combo editor, while the model
		  // is told separately through enableViewColumn.
		  tc.setPreferredWidth(0);
		  tc.setMaxWidth(0);
		  tc.setCellEditor(null);
	  }
	  m_table.refreshUI();
  }
	/**
	 * Validate all of the folders in the list and report the invalid ones.
	 *
	 * @param    folders             a  Vector
	 *
  */
  private Vector validateFolders(Vector folders)
  { 
	  Vector returnFolders = new Vector();
	  try
	  {
		  int rowCounter = 0;
		  // Build a vector of all folders that are invalid
		  Vector errorFolders = new Vector();
		  // Valid folders are returned in their original order. Invalid ones are left out and
		  // listed together in one message.
		  if ((folders != null) && (folders.size() > 0))
		  {
			  Iterator it = folders.iterator();
			  while (it.hasNext())
			  {
				  WcmSearchFolder item = (WcmSearchFolder)it.next();
			  	  if (item != null)
				  {
					  if (item.isValid(m_session))
					  {
						  returnFolders.add(item);
					  }
					  else
					  {
						  errorFolders.add(item);
					  }
				  }
			  }

			  // Process the error folders
			  if (errorFolders.size() > 0)
			  {
				  // Show the warning message
				  WcmTabbedErrorUtil foldMessage = new WcmTabbedErrorUtil(m_parent.getParentFrame());
				  // Each invalid folder adds its path at level 1 and its error at level 2, under a
				  // heading at level 0.
				  foldMessage.addRow(0,WcmResource.s_invalidFolders);
				  Iterator errIt = errorFolders.iterator();
				  while (errIt.hasNext())
				  {
					  WcmSearchFolder item = (WcmSearchFolder)errIt.next();
					  foldMessage.addRow(1,item.getFolderPath());
					  foldMessage.addRow(2,item.getError());
				  }
				  foldMessage.setTitle(WcmResource.s_searchAuthStr);
				  foldMessage.show();
			  }
		  }
	  }
	  catch (Exception e)
	  {
		  System.out.println("Caught error in setFolders(): " + e.getMessage());
	  }
	  // Check if a folder has been removed
	  if ((folders != null) && (returnFolders.size()<folders.size()))
	 	 m_foldersChanged = true;
	  return returnFolders;
  }
  private void copySelection(StringBuffer xmlStream)
  {
		try
		{
		  int sz[] = m_table.getSelectedRows();
		  if (sz.length>0)
		  {
			  Object[] objSet = new Object[sz.length];
			  for (int i=0;i<sz.length;i++)
			  {
				  // Rows are copied in the selection's index order.
				  objSet[i] = (Object)m_model.getItemAt(sz[i]);
			  }
			  WcmPasteUtil pasteUtil = new WcmPasteUtil();
			  String xmlString = pasteUtil.makeString(objSet);
			  xmlStream.append(xmlString);
		  }
		}
		catch (Exception e)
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
		  // The selection is serialized before any delete, so a cut still captures the rows it
		  // removes.
		  copySelection(xmlStream);
		  if(bDelete)
		  {
			  performDelete();
		  }

		  if (xmlStream!=null)
		  {
				VWTransferable transferData = new VWTransferable(xmlStream.toString());
	  			if (transferData!=null)
				{
					Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
					cb.setContents(transferData,this);
				}
		  }
		  // Enable the Paste in all panels
		  m_parent.enablePaste(true,2);
	  }
	  catch (Exception e)
	  {
		  System.out.println("Error occurred in performCopy(): " +e.getMessage());
	  }
  }
  @Override
  public void performPaste()
  {
	  Transferable transferData = null;
	  try
	  {
		  // Commits any cell edit before rows are deleted and inserted under it.
		  m_parent.stopEditing(m_table);
		  Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		  Transferable contents = cb.getContents(this);
		  if ((contents != null) && (contents instanceof Transferable))
		  {
			  transferData = contents;
		  }
		  if (transferData!=null)
		  {
			 String xmlString = (String)transferData.getTransferData(DataFlavor.stringFlavor);
			 WcmPasteUtil pasteUtil = new WcmPasteUtil();
			 Object[]newItems = pasteUtil.parseString(xmlString);
			 if ((newItems!=null) && (newItems.length > 0))
			 {
				 if (newItems[0] instanceof WcmSearchFolder)
				{
					int rows[] = m_table.getSelectedRows();
					int sel = m_table.getSelectedRow();
					// Selected rows are deleted from the highest index down, so the indices still
					// waiting to be deleted do not shift.
					for (int i = (rows.length-1);i>=0;i--)
					{
						m_model.deleteItem(rows[i]);
					}
					if (sel >= 0 && sel < m_table.getRowCount())
					{
						m_table.setRowSelectionInterval(sel,sel);
					}
					// Each item is inserted at the selected row and the selection then moves one
					// row down, so items keep their clipboard order. For example, with row 2
					// selected, A goes in at 2 and B at 3.
					for (int i=0;i<newItems.length;i++)
					{
						int index = m_table.getSelectedRow();
						// With nothing selected, pasting starts at the top.
						if (index<0)
							index = 0;
						WcmSearchFolder newItem = (WcmSearchFolder)newItems[i];
						m_model.insertRow(index);
						m_model.setItemAt(newItem,index);
						if (index>=0 && index < m_table.getRowCount())
						{
							m_table.setRowSelectionInterval(index +1,index +1);
						}
					}
				}
			 }
		 }
	  }
	  catch (Exception e)
	  {
		  System.out.println("Error occurred in performPaste(): " +e.getMessage());
	  }	
  }
  /**
   * perform the insert
  */
  public void performInsert()
  {
	  try
	  {
		  m_parent.stopEditing(m_table);
		  int sel = m_table.getSelectedRow();
		  // The new blank row goes in at the selected row and pushes that row down; the selection
		  // then moves to the new row.
		  m_table.clearSelection();
		  if (sel >= 0 && sel < m_table.getRowCount())
			{
			  m_model.insertRow(sel);
			  m_table.setRowSelectionInterval(sel,sel);
			}
		  else
		  {
				m_addButton.setEnabled(false);
				m_removeButton.setEnabled(false);
		  }
	  }
	  catch (Exception e)
	  {
		  System.out.println("Caught error in performInsert(): " + e.getMessage());
	  }
	}
  /**
   * perform the delete
  */
  public void performDelete()
  {
		try
		{
			m_parent.stopEditing(m_table);
			int rows[] = m_table.getSelectedRows();
			int sel = m_table.getSelectedRow();

			// Deleting from the highest index down keeps the remaining indices valid.
			for (int i = (rows.length-1);i>=0;i--)
			{
				m_model.deleteItem(rows[i]);
			}
			// Reset the selection
			if (sel == (m_table.getRowCount() - 1))
			{
			  sel--;
			} 
			if (sel >= 0 && sel < m_table.getRowCount())
			{
			  m_table.setRowSelectionInterval(sel,sel);
			}
			else // Disable the Add and Remove buttons
			{
				// With no row left to select, the row buttons and cut/copy/paste for this panel
				// are turned off, because valueChanged only ever enables them.
				m_addButton.setEnabled(false);
				m_removeButton.setEnabled(false);
				m_parent.enableCutCopyPaste(false,2);
			}
		}
		catch (Exception e)
		{
			System.out.println("Caught error in performDelete(): " + e.getMessage());
		}
	}
	/**
	 * If the user already has all versions selected in the search options, show
	 * a message about searching all versions with folders
	 *
  */
  public void showAllVersionsWithSubfoldersMsg()
  {
		// Check if the user requested all versions
		WcmSearchOptionsRec optRec = m_parent.getOptionsDialog().getValues();
		if (optRec!=null)
		{
			if (optRec.m_versionSelection ==3)
			{
				// Warn the user that they have picked all versions
				if (m_dispAllVersionsMsg)
				{
					JOptionPane.showMessageDialog(m_parent.getParentFrame(), WcmResource.s_allversionsWithFolders);
				} 
			}
		}
		// Cleared whether or not the message was shown, so only the first folder selection can
		// show it until setDispAllVersionsMsg(true) is called.
		m_dispAllVersionsMsg = false;
  }
	/**
	 * Display the browse dlg with the folders of the selected libraries
	 * and add or update the chosen folder in the table.
	 *
  */
  private void performSelectLibraries()
  {
		try
		{
			WcmDlg dlg;
			dlg = WcmDlgFactory.getBrowseDialog(m_netItem,m_browseContext,
			WcmResourceString.s_open,new int[]{BaseObject.TYPE_OBJECT_STORE,BaseObject.TYPE_FOLDER});	
			dlg.setTitle(WcmResource.s_selectAFolderStr);		
			// Browsing is limited to the object stores taken from the selected libraries.
			if (m_libsList.size() > 0)
			{
				dlg.setVisibleObjectStores(m_libsList);
				dlg.setBrowseMode(WcmDlg.BROWSE_TO_CHOOSE);
				m_parent.setWaitCursor();
				int retVal = dlg.showDialog(m_parent.getParentFrame());
				m_parent.setDefaultCursor();
				if (retVal == WcmDlg.OK)
				{
					WcmDlgItem item = dlg.getSelectedItem();
					if (item != null)
					{
						// An item with no object store label is not taken as a folder.
						if (item.getObjectStoreLabel() == null)
						{
							String errorMsg = "Please select a folder";
							JOptionPane.showMessageDialog(m_parent.getParentFrame(), errorMsg);
                            
							parentFrameRequestFocus();
							return;
						}
						else
						{
							// Cache the browse context
							m_browseContext = item;
							// Warn the user if they have all versions selected
							showAllVersionsWithSubfoldersMsg();
							// all folder selection must happen on top of a selected row
							String label = new String(item.getPathname());
							WcmSearchFolder folder = new WcmSearchFolder(label,false);
							folder.initializeItemID();
							// View 1 is used while the View column is shown and view 2 while it is
							// hidden.
							if (m_viewColEnabled)
								folder.setView(1);
							else
								folder.setView(2);
							folder.setId(item.getId());
							folder.setCrossLibraries(false);
							int selRow = m_table.getSelectedRow();
							if (selRow >= 0)
							{
								// A selected row other than the last, if it already holds a
								// folder, keeps its other settings and only gets a new path,
								// library and looked-up id. In every other case the folder goes in
								// as a new row.
								if (selRow < m_model.getRowCount() -1)
								{
									WcmSearchFolder selFolder = m_model.getItemAt(selRow);
									if (selFolder.getFolder() != null)
									{
										// Just update the name and id
										selFolder.updateFolder(folder.getFolder(),folder.getLibraryName());
										selFolder.setId(m_model.lookupFolderId(folder.getLibraryName(),folder.getFolder(),m_session));
										// Set the row
										m_model.setFolderAt(selFolder,selRow);
									}
									else
									{
										// Set the row
										m_model.setFolder(folder);
									}
								}
								else
								{
									// Create and set the new row
									m_model.setFolder(folder);
								}
							}
							else
							{
								// Create and set the new row
								m_model.setFolder(folder);
							}
						}
					}
				}
			}
			else
			{
				// No libraries have been selected
				JOptionPane.showMessageDialog(m_parent.getParentFrame(), WcmResource.s_noSelectedLibs);
				parentFrameRequestFocus();
				return;
			}
			m_foldersChanged = true;
		}
		catch (Exception e)
		{
			System.out.println("Error occurred when opening the folder browse dlg: " + e.getMessage());
		}
		parentFrameRequestFocus();
  }
	/**
	 * Called when a new file is opened.
	 *
	 * @param    event               a  WcmFileOpenEvent
	 *
  */
  public void fileOpened(WcmFileOpenEvent event)
  {
		try
		{
			// Invalid folders are reported and dropped before they reach the model.
			Vector folders = validateFolders(event.getFile().getFolders());
			m_model.setFolders(folders);
			// Ensure that we don't set change flag
			if (! m_foldersChanged)
				fireUnModifyEvent();
		}
		catch (Exception e)
		{
			System.out.println("Caught an error while reading the folders from the stored search: " + e.getMessage());
		}
  }
	/**
	 * Checks that all of the folders in the list are valid
	 *
  */
  public boolean performSimpleValidation()
  {
		try
		{
			// Check that all of the folders are valid
			Vector folders = getFolderList();
			// A null or empty list counts as valid. The first invalid folder, or any exception,
			// gives false.
			if ((folders != null) && (!folders.isEmpty()))
			{
				Iterator it = folders.iterator();
				while(it.hasNext())
				{
					WcmSearchFolder item = (WcmSearchFolder)it.next();
					try
					{
						if (! item.isValid(m_session))
						{
							return false;
						}
					}
					catch (Exception e)
					{
						System.out.println("Validation failed: " + item.getError());
						return false;
					}
				}
			}
	}
	catch (Exception e)
	{
		System.out.println("Error in performSimpleValidation(): " + e.getMessage());
		return false;
	}
	return true;
  }
	/**
	 * Detect if any of the buttons have been pressed.
	 *
	 * @param    event               an ActionEvent
	 *
  */
  public void actionPerformed(ActionEvent event)
  {
	  try
	  {
		  if (event.getSource() == m_selectFolder)
		  {
				// The selection is captured before browsing and restored afterwards.
				int sel = m_table.getSelectedRow();
				m_parent.stopEditing(m_table);
				performSelectLibraries();
				if (sel >= 0)
				{
					m_table.clearSelection();
					m_table.setRowSelectionInterval(sel,sel);
				}
			}
		  // Insert Row button
		  else if (event.getSource() == m_addButton)
		 	 performInsert();
		  // Delete Row button
		  else if (event.getSource() == m_removeButton)
		  	performDelete();
	  }
	  catch (Exception e)
	  {
		  System.out.println("Caught an error in actionPerformed(): " + e.getMessage());
	  }
  }

	/**
	 * Detects selection changes in the list
	 *
	 * @param    event               a ListSelectionEvent
	 *
  */
  public void valueChanged(ListSelectionEvent event)
  {
	  // Eliminate extra events
	  if (event.getValueIsAdjusting())
		  return;


	  if (m_table.getSelectedRow() >= 0)
	  {
		  // Enable insert row button
		  m_addButton.setEnabled(true);
		  // Enable delete row button
		  m_removeButton.setEnabled(true);
		// Enable the Cut/Copy/Paste buttons
		m_parent.enableCutCopyPaste(true,2);
	  }
  }
  /**
   * Return true if a row has been selected, otherwise false
  */
  public boolean rowSelected()
  {
	return (m_table.getSelectedRow() >= 0);
  }
  /**
   * Request focus for the parent frame
  */
  private void parentFrameRequestFocus()
  {
		if (m_parent != null)
		{
			m_parent.parentFrameRequestFocus();
		}
  }
  /**
   * Required by ClipboardOwner; this panel keeps no clipboard state to release.
   */
  public void lostOwnership(Clipboard clipboard,Transferable content)
  {
  }
}
