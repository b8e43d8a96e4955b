package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.util.Name;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * WcmDlgSelectionPanel maintains the graphical user interface components and provides
 * callback functions to the user of WcmDlgItemChooserDialog.
 */
class WcmDlgSelectionPanel extends JPanel 
{
    //--------------------------------------------------
    //
    //  CLASS FIELDS
    //
    //--------------------------------------------------
    
    // item chooser dialog
    private WcmDlgItemChooserDialog m_itemChooserDialog;

    // browse panel
    private WcmDlgBrowsePanel m_browsePanel;

    // variable for holding the current node whose children are to be displayed
    private WcmDlgItemImpl m_currentDirectory;

    // variable for holding the current node selected by the user
    private WcmDlgItemImpl m_selectedItem;

    // variable to hold the exit status
    private int m_nExitResult = -1;

    // mode: 0 for Property, 1, for Checkout and 2 for View
    private int m_nFileMode = 0;

    //--------------------------------------------------
    //
    //  CLASS CONSTRUCTORS
    //
    //--------------------------------------------------

    /**
	 * WcmDlgSelectionPanel constructor
	 * 
	 * @param itemChooserDialog
     *            Holds the instance of the WcmDlgItemChooserDialog instance
     *            used by the WcmDlgBrowsePanel.
     * @param initialDirectory
     *            The initial WcmDlgItemImpl directory
	 */
	public WcmDlgSelectionPanel(
		WcmDlgItemChooserDialog 	itemChooserDialog,
		WcmDlgItemImpl 				initialDirectory) 
	{
		// Both fields are assigned before initLayout() so they are already set when the browse
		// panel is built with a reference to this panel.
		m_itemChooserDialog = itemChooserDialog;
		m_currentDirectory  = initialDirectory;
		initLayout();
    }

    //--------------------------------------------------
    //
    //  CLASS METHODS
    //
    //--------------------------------------------------

    /**
	 * Return the Container component from WcmDlgItemChooserDialog.
	 * 
	 * @return The Container component.
	 */
	public Container getParentContainer() 
	{
		return m_itemChooserDialog.getParentContainer();
	}

    /**
     * Change the current directory to its parent
     */
    public void changeToParentDirectory() 
    {
        // Nothing happens when there is no current directory.
        if (m_currentDirectory != null) 
            setCurrentDirectory(m_currentDirectory.getParent());
    }

    /**
     * Return the current directory object.
     * @return Returns a WcmDlgItemImpl object for the current directory.
     */
    public WcmDlgItemImpl getCurrentDirectory() 
    {
        return m_currentDirectory;
    }

	/**
	 * Return the status of the Exit
	 * 
	 * @return The exit status: 0 for approve, 1 for cancel and 2 for others.
	 */
	public int getExitResult() 
	{
		// The result stays -1 until onApprove, onCancel or onOthers has run.
		return m_nExitResult;
	}

    /**
     * Return a pointer to the WcmDlgItemChooserDialog instance object.
     * @return WcmDlgItemChooserDialog object
     */
    public WcmDlgItemChooserDialog getItemChooserDialog() 
    {
        return m_itemChooserDialog;
    }

    /**
     * Returns the initial directory
     * @param tempDirectory The initial directory
     * @return The initial directory.
     * @throws WcmException 
     */
    public WcmDlgItemImpl getInitialDirectory(WcmDlgItemImpl tempDirectory) throws WcmException 
    {
        WcmDlgItemImpl newInitialDirectory = null;
        if (tempDirectory == null) 
		{
			// use the root as the default.
			newInitialDirectory = m_currentDirectory.getRoot();
        } 
		else 
		{
            // walk up to the nearest directory
            WcmDlgItemImpl prev = null;
            // The walk stops at the first directory, at the root, or when a node's parent is the
            // node itself; the prev check ends the loop in that last case instead of spinning
            // forever.
            while ((!tempDirectory.isDirectory()) &&
                   (prev != tempDirectory) &&
				   (!tempDirectory.isRoot())) 
			{
                prev = tempDirectory;
                tempDirectory = tempDirectory.getParent();
            }
            newInitialDirectory = tempDirectory;
        }
        return newInitialDirectory;
    }

    /**
     * returns the FileMode
     * @return mode 0 for Property, 1, for Checkout and 2 for View
     */
    public int getMode() 
    {
        return m_nFileMode;
    }

    /**
     * get selected item
     * @return WcmDlgItemImpl for the selected item
     */
    public WcmDlgItemImpl getSelectedItem() 
    {
        return m_selectedItem;
    }

    /**
	 * Callback for handling the onOthers event
	 */
	public void onOthers() 
	{
		// Like cancel, this clears the selection, but it records exit result 2.
		setSelectedItem(null);
		m_nExitResult = 2;
		m_itemChooserDialog.setVisible(false);
	}

    /**
     * Callback for handling the onApprove event
     */
    public void onApprove() 
    {
        // The exit result is set to approve before any check, so the early returns below leave it
        // at 0 while the dialog stays open.
        m_nExitResult = 0;
        WcmDlgItemImpl item = getSelectedItem();
		
        if (item == null) 
		{
            return;
        }
		// Every path below that keeps the dialog open calls setEnabled(true) and restoreCursor()
		// before returning. The successful path hides the dialog while it is still disabled.
		m_itemChooserDialog.setWaitCursor();
		
		// don't want the user to be able to press button any more
		m_itemChooserDialog.setEnabled(false);
		
        // document item
        if (item.getItemType() == 4) 
		{
            switch (m_itemChooserDialog.getBrowseMode()) 
            {
                case 2 :
                    try 
                    {
                       if (m_browsePanel != null) 
                       {
                           // The file mode is read from the browse panel only when one exists;
                           // otherwise the earlier value is kept, which starts as 0 (Property).
                           m_nFileMode = m_browsePanel.getMode();
                           setVersionChoice(item);
                       }
                       // need to get current document object
                       ReadableMetadataObject obj = item.getWcmObject();
						
                        if (m_nFileMode == 1) 
                        {
                           // With an assumed checkout the right is not tested on this object. It
                           // is tested only on the reservation further down.
                           if ( !item.isAssumeCheckout() && !hasCheckinRight( obj instanceof VersionSeries ? ((VersionSeries)obj).getCurrentVersion() : (Document) obj, item) )
                           {
                               m_itemChooserDialog.restoreCursor();
                               return;
                           }
                           
                            Document checkoutObj = null;
							
                           if (item.isAssumeCheckout()) 
						   {
                               if (obj instanceof Document) 
							   {
									// Here the already checked out document is taken from the
									// item, and its reservation becomes the object to test and
									// select.
									Document   curObj = (Document) item.getWcmObject();
									// assume that curObj is already checked out
									// and we get the doc object for the reservation copy.
									checkoutObj = curObj.getReservation();
                               } 
							   else 
							   {
                                   throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
                               }
                           } 
						   else if ( obj instanceof VersionSeries )
                           {
                               // need to checkout the version series
                               checkoutObj = ((VersionSeries)obj).checkout();
                           }
                           else if ( obj instanceof Document )
                           {
                        	   try
                        	   {
	                        	   // Re-fetch the vs in case out of date
	                        	   ((ReadableMetadataObject)(item.getVersionSeries())).refresh();
                        	   }
                        	   catch( ClassCastException c ) {}
                               // Document is something but not the current version,
                               // so check out the current version
                               Document curObj = (item.getVersionSeries()).getCurrentVersion();
                               // Checkout always goes through the current version of the series,
                               // even when the item is an older document.
                               checkoutObj = curObj.checkout();
                           }
							else 
							{
                                throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
							}
                           
                           // Test whether the just obtained reservation still grants checkin.
                           // If it doesn't, cancel the checkout and return.
                           if (!hasCheckinRight( checkoutObj, item) )
                           {
	                           // This cancels the reservation obtained above, so a denied checkin
	                           // leaves no reservation behind. With an assumed checkout, the
	                           // reservation that already existed is kept.
	                           if (!item.isAssumeCheckout())
	                               checkoutObj.cancelCheckout();
	                           m_itemChooserDialog.restoreCursor();
    						   return;
                           }   
                           
                           // The current item is the versioned object.
                           ReadableMetadataObject curObj = item.getVersionSeries().getCurrentVersion();
						   
                           try
                           {
                        	   // it has been made a reservation, refresh its props
                        	   curObj.refresh();
                           }
                           catch( ClassCastException c ) {}
                           
                           // The selection handed back to the caller becomes a new item of type 4
                           // that wraps the current version under the same parent, not the item
                           // the user clicked.
                           m_selectedItem = new WcmDlgItemImpl(
                                   curObj,
                                   4, item.getParent());
                           // set the parent dirty and relist it
							
                           item.getParent().setDirty();
                           // The parent is marked dirty and relisted so its listing reflects the
                           // reservation just made.
                           item.getParent().list(m_itemChooserDialog.getFilterTypes());
						   
                        } 
                        else if (m_nFileMode == 2) 
                        {
                           if ( !hasViewContentRight( (Document) obj, item) )
                           {
                              m_itemChooserDialog.restoreCursor();
                              return;
                           }
                           
                        }					
                        // Leaving the switch here falls through to restoring the cursor and hiding
                        // the dialog with exit result 0.
                        break;
                    } 
                    catch (Exception ex) 
                    {
                        // re-enable the dialog
                        m_itemChooserDialog.setEnabled(true);
						// The catch keeps the user in the dialog: it re-enables it, reports the
						// message, restores the cursor and refreshes the current document panel.
						WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
							WcmResourceString.s_failAction.toString(ex.getMessage()),
							m_itemChooserDialog.getTitle());
						m_itemChooserDialog.restoreCursor();
						// restore current doc panel contents
						m_browsePanel.refreshContents( 
								m_itemChooserDialog, false);
                        return;
                    }
                // In this browse mode approving deletes the selected version series or document,
                // then relists the parent. A failure keeps the dialog open.
                case 4:
                    try 
                    {
                       ReadableMetadataObject obj = item.getWcmObject();
                       if (obj instanceof VersionSeries) 
					   {
                           ((VersionSeries) obj).delete();
					   } 
					   else if (obj instanceof Document) 
					   {
                           ((Document) obj).delete();
					   } 
					   else 
					   {
                           throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
                        }
                        // set flag to notify WcmDlgBrowsePanel to refresh itself
                        item.getParent().setDirty();
                        item.getParent().list(m_itemChooserDialog.getFilterTypes());
                    } 
                    catch (Exception ex) 
                    {							
						// re-enable the dialog
						m_itemChooserDialog.setEnabled(true);
						WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
							WcmResourceString.s_failAction.toString(ex.getMessage()),
							m_itemChooserDialog.getTitle());
						m_itemChooserDialog.restoreCursor();
						
                        // stay in the dialog
                        return;
                    }
                    break;
                default: // other browse modes
                    // Other browse modes only record the version choice, and only when the browse
                    // panel exists.
                    if (m_browsePanel != null) setVersionChoice(item);
                    break;
            }
        }
		else if (item.getItemType() == 3) 
		{
			// Folder items are checked for the add-to-folder right only in browse mode 3; other
			// modes close the dialog without a check.
			if (m_itemChooserDialog.getBrowseMode() == 3) 
			{
				Folder 	fdr = (Folder)item.getWcmObject();
				int		docMask = fdr.getAccessMask();
				
				// check for add-to-folder right
				if ( (docMask & Permission.RIGHT_LINK) == 0) 
				{
					m_itemChooserDialog.setEnabled(true);
					WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
						WcmResourceString.s_noRightAddToFolder.toString(item.getUserName(), item.getLabel()) +
						WcmResourceString.s_addToFolder + " " + WcmResourceString.s_privilegeRequired,
						m_itemChooserDialog.getTitle());
					m_itemChooserDialog.restoreCursor();
					return;
				}	
			}		
		}
		
        // restore the cursor
        m_itemChooserDialog.restoreCursor();
		
		// exit normally
		m_itemChooserDialog.setVisible(false);
    }

    /**
     * Callback for handling the onCancel event
     */
    public void onCancel() 
    {
        // Clearing the selection means getSelectedItem() returns null after a cancel. The exit
        // result becomes 1.
        setSelectedItem(null);
        m_nExitResult = 1;
		m_itemChooserDialog.setVisible(false);
    }			   

    /**
	 * Set the current directory node
	 */
	public void setCurrentDirectory(WcmDlgItemImpl currentDirectory) 
	{
		WcmDlgItemImpl 		newDirectory = null;
		WcmDlgItemImpl 		oldDirectory = m_currentDirectory;
		
		try 
		{
			newDirectory = getInitialDirectory(currentDirectory);
			
			// A dirty directory is reloaded even when it is already the current one.
			if ((m_currentDirectory != newDirectory) || (newDirectory.isDirty())) 
			{
				m_currentDirectory = newDirectory;
				
				// check if panel already created
				if (m_browsePanel != null) 
					m_browsePanel.setCurrentDirectory(newDirectory);
            }
        } 
        catch( WcmException ex )
        {
        	if (null == newDirectory)
        		newDirectory = (null != currentDirectory) ? currentDirectory : oldDirectory;
        	int		boType = newDirectory.getWcmObject().getObjectType();
        	String	objName = newDirectory.getLabel() + "(" + Name.objectTypeAsName(boType) + ")";
        	
        	WcmErrorUtil.showErrorMessage(m_itemChooserDialog, 
        			WcmResourceString.s_itemNotAvailable.toString(objName, ex.getMessage()), 
        			m_itemChooserDialog.getTitle());
                
           	// object store type
           	if( boType == 4 )
           		newDirectory.setObjectStoreIsDown();

           	m_currentDirectory = oldDirectory;

           	try
           	{
             	// The browse panel goes back to the directory that was current when this method
             	// was entered.
             	m_browsePanel.setCurrentDirectory(oldDirectory);
           	}
           	catch( WcmException ex2 ) 
           	{
               	// If restoring also fails, the message shown is the one from the second exception.
               	WcmErrorUtil.showErrorMessage(m_itemChooserDialog, 
            			ex2.getMessage(), m_itemChooserDialog.getTitle());
           	}
        }
    }

    /**
	 * Set the current item selected in the WcmDlgBrowsePanel
	 * 
	 * @param selectedItem
     *            selected item object
	 */
	public boolean setSelectedItem(WcmDlgItemImpl selectedItem) 
	{
		// The result is always true.
		boolean bResult = true;
		m_selectedItem = selectedItem;
		
		if (m_browsePanel != null) 
			m_browsePanel.setSelectedItem(m_selectedItem);
		return bResult;
	}

    /**
	 * Preselects an item in the current WcmDlgBrowsePanel
	 * 
	 * @param selectedItem
     *            selected item object
	 */
	public void setPreSelectedItem(WcmDlgItemImpl selectedItem) throws WcmException
    {
        // if there is a panel available, set the panel, else do nothing
        if (m_browsePanel != null) 
           m_browsePanel.setCurrentDirectory(m_currentDirectory);
    }
    
    /**
     * Returns the current view mode in the dialog.
     * @return the view mode of the browse panel, or 0 if there is no browse panel
     */
    public int getViewMode() 
    {
        // Without a browse panel the view mode is 0.
        if (m_browsePanel == null) return 0;
        return m_browsePanel.getViewMode();
    }

    /**
     * Returns the default button for plugging into the dialog
     * @return Returns a JButton object
     */
    public JButton getDefaultButton() 
    {
        // Unlike getViewMode, this does not test for a missing browse panel, so it relies on
        // initLayout having created one.
        return m_browsePanel.getDefaultButton();
    }
	
    /**
     * If building the browse panel throws, the exception is dropped and m_browsePanel stays null.
     * That is why several methods test it before use.
     */
    private void initLayout() 
    {
        try 
        {
            // Ten-pixel gaps between regions and a six-pixel empty margin on every side.
            setLayout(new BorderLayout(10, 10) );
            setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
			
            m_browsePanel = new WcmDlgBrowsePanel(this);
            add(m_browsePanel, BorderLayout.CENTER);
        } 
        catch (Exception ex) {}
    }
    
    /**
     * Show the property page
     */
    public void showProperties() 
    {
			WcmDlgItemImpl item = getSelectedItem();
    		// this is called when user asks to show properties
        ReadableMetadataObject	BSObj = item.getWcmObject();
		int						docMask = 0;
		
		// Only Document, CustomObject and Folder objects can be shown; any other type prints a
		// message and returns without a dialog.
		if ( BSObj instanceof Document ) 
		{
			docMask = ((Document)BSObj).getAccessMask();
		} 
		else if ( BSObj instanceof CustomObject ) 
		{
			docMask = ((CustomObject)BSObj).getAccessMask();
		} 
		else if ( BSObj instanceof Folder ) 
		{
			docMask = ((Folder)BSObj).getAccessMask();
        } 
		else 
		{
			System.out.println("Internal Error.  Show Properties allowed on Document/Folder only!");
			return;
		}
		
		// all three classes of objects get the same view properties right.
		if( (docMask & Permission.RIGHT_READ) == 0 ) 
		{
           WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
				   WcmResourceString.s_actionDeniedOnAccessRight.toString( item.getUserName() ) +
				   WcmResourceString.s_viewProperties + " " + WcmResourceString.s_privilegeRequired,
                   m_itemChooserDialog.getTitle());
           
           return;
        }
		
        WcmDlgPropertiesDialog props = null;
        int returnVal = -1;
        // show message
        m_itemChooserDialog.setWaitCursor();
        
        // Refresh the properties of what we just acted on so that
        // the version selected from the drop-down is the version refreshed for the properties pane.
        // But if this is a vs, then we get a class cast exception.
        try
        {
        	m_selectedItem.getWcmObject().refresh();
        }
        catch( ClassCastException c ) {}
        
        try 
        {
            props = new WcmDlgPropertiesDialog(m_itemChooserDialog, m_selectedItem);
						
            returnVal = props.showDialog(m_itemChooserDialog);
						
            // Return value 0 means the properties dialog was approved. The content panel is
            // refreshed only if something was changed.
            if (returnVal == 0) 
			{                
                // if something changed, refresh content panel
                if (props.isModified()) 
				{
                   m_browsePanel.refreshContents(m_itemChooserDialog, false);
                }    
            } 
     	} 
        catch ( WcmException ex) 
        {
     	   System.out.println("WcmDlgPropertiesDialog got exception " + ex.getMessage());
     	   WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_failAction.toString(ex.getMessage()),
     			   m_itemChooserDialog.getTitle());
        }
        m_itemChooserDialog.restoreCursor();
    }

    /**
	 * Delete a single document or folder
	 */
	public boolean deleteItem() 
	{
		String  			curGrantee = null;
        int 				userType = 0;
		WcmDlgItemImpl 		item = getSelectedItem();
		
		// No selection returns false without any message.
		if ( item == null ) return false; // just being careful
		
		ReadableMetadataObject	BSObj = item.getWcmObject();
		int						docMask = 0;
		
		if ( BSObj instanceof Document ) 
		{
			docMask = ((Document)BSObj).getAccessMask();
		} 
		else if ( BSObj instanceof CustomObject ) 
		{
			docMask = ((CustomObject)BSObj).getAccessMask();
		} 
		else if ( BSObj instanceof Folder ) 
		{
			// look for documents in the folder
			BaseObjects objs = ((Folder)BSObj).getContainees( new int[] { 2 } );
			
			if ( objs != null && objs.size() > 0 ) 
			{
				// There are documents in this container.
				WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
						WcmResourceString.s_deleteReferencedFolder,
						m_itemChooserDialog.getTitle());
	            return false;
			}
			docMask = ((Folder)BSObj).getAccessMask();
        } 
		else 
		{
			System.out.println("Internal Error.  Delete allowed on Document/CustomObject/Folder only!");
			return false;
		}
        
        // check for delete right
  		if( (docMask & Permission.RIGHT_DELETE)==0) 
		{
            // no.  show message, and return
            WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
					WcmResourceString.s_actionDeniedOnAccessRight.toString( item.getUserName() ) +
                    WcmResourceString.s_fullControl + " " + WcmResourceString.s_privilegeRequired,
                    m_itemChooserDialog.getTitle());
            return false;
        }
  		
    	// Ask the user for confirmation.  Default response = No
    	Object[] options = { WcmResourceString.s_yes, WcmResourceString.s_no };
    	// The default button is No (options[1]). Only Yes returns 0; No returns 1, and closing the
    	// window returns JOptionPane.CLOSED_OPTION.
    	int ret = JOptionPane.showOptionDialog(m_itemChooserDialog,
    			WcmResourceString.s_confirmDeleteStmt.toString( item.getLabel() ),
    			WcmResourceString.s_confirmDelete,
    			JOptionPane.YES_NO_OPTION,
    			JOptionPane.QUESTION_MESSAGE,
    			null, options, options[1]);
        if ( ret != JOptionPane.YES_OPTION ) {
            // no or closed.  Do nothing.
            return false;
        }
		m_itemChooserDialog.setWaitCursor();	
		
        //need to delete this object
        try 
		{
			if ( BSObj instanceof Document ) {
				((Document)BSObj).delete();
			} else if ( BSObj instanceof Folder ) {
				((Folder)BSObj).delete();
			} else if ( BSObj instanceof CustomObject ) {
				((CustomObject)BSObj).delete();
			} else {
				throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
			}
			// update model and view
			// call folder clear content
			WcmDlgItemImpl dir = item.getParent();
			// The cached listing of the parent is cleared because it still holds the deleted item.
			dir.clearContents();
			
			// need to reset last row selection, this row was deleted
			dir.setLastSelectedRow( -1 );
			// Passing the parent through setCurrentDirectory makes it current and pushes it to the
			// browse panel when it differs from the current directory or is dirty.
			setCurrentDirectory( dir );
        } 
		catch (Exception ex) 
		{
			// handle exception
			System.out.println("Got exception during delete() " + ex.getMessage());

            WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
				WcmResourceString.s_failAction.toString(ex.getMessage()),
                m_itemChooserDialog.getTitle());

			m_itemChooserDialog.restoreCursor();
			return false;
        }
		
		m_itemChooserDialog.restoreCursor();
		return true;
	}

    /**
	 * Add new folder
	 */
    public void addNewFolder()
    {
    	int			docMask;
    	
		// get current folder
		WcmDlgItemImpl dir = getCurrentDirectory();
		ReadableMetadataObject bsObj = dir.getWcmObject();
		
		// For an object store, the rights of its root folder decide whether a folder may be added.
		if (bsObj instanceof ObjectStore)
			docMask = ((ObjectStore)bsObj).getRootFolder().getAccessMask();
		else if (bsObj instanceof Folder)
			docMask = ((Folder)bsObj).getAccessMask();
		else 
		{
			System.out.println("[Internal Error] Invalid item type");
			return;
		}
		
		// The denial message names the modify-properties privilege as the one required.
		if( (docMask & Permission.RIGHT_CREATE_CHILD) == 0) 
		{
			WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
					WcmResourceString.s_actionDeniedOnAccessRight.toString( dir.getUserName() ) +
					WcmResourceString.s_modifyProperties + " " + WcmResourceString.s_privilegeRequired,
					m_itemChooserDialog.getTitle());
			return;
		}

        // make a folder object
        try 
		{
           Properties 		props = ObjectFactory.getProperties();
    	   
           WcmDlgAddFolderWizard addFolderDialog =
             new WcmDlgAddFolderWizard(
                 this.m_itemChooserDialog,
                 dir,
                 new WcmDlgClassDescItem("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}", dir),
					 props
			);
			
			addFolderDialog.setTitle(WcmResourceString.s_addFolderWizard);
			
			// Set cursor
			m_itemChooserDialog.setWaitCursor();

			// show dialog
            int returnVal = addFolderDialog.showDialog(this);
						
			// reset cursor
			m_itemChooserDialog.restoreCursor();
            if (returnVal == 0) 
			{
				// get the new folder created so it is selected.
				Folder createdFolder = addFolderDialog.getCreatedFolder();
				// create a WcmDlgItemImpl from it
				WcmDlgItemImpl folderItem = new WcmDlgItemImpl(createdFolder, 3, dir);
			// add it to the container
				dir.appendChild(folderItem, m_itemChooserDialog.getFilterTypes());
				// make new container selected
				dir.setLastSelectedRow(dir.getContaineeCount()-1);	
				//set this to be current directory
				if (m_browsePanel != null) 
				   m_browsePanel.setCurrentDirectory(dir);
			}
        } 
		catch (Exception ex) 
		{
			System.out.println("Got exception during addNewFolder() " + ex.getMessage());
			m_itemChooserDialog.restoreCursor();
			
			// show error
            WcmErrorUtil.showErrorMessage(m_itemChooserDialog, 
					WcmResourceString.s_failAction.toString(ex.getMessage()),
            		m_itemChooserDialog.getTitle());
        }
    }
	
	// set the version choice for the item:
	// a version item always gets choice 3, otherwise the browse panel's choice is used
	private void setVersionChoice(WcmDlgItemImpl item) 
	{
	   // A version item always takes choice 3 and ignores the browse panel; other items take the
	   // panel's current choice.
	   if (item.isVersionItem()) 
	   {
	       item.setVersionChoice(3);
	   } 
	   else
	   {
	       item.setVersionChoice(m_browsePanel.getVersionChoice()); 
	   }
	}
	
	// check the checkin access right of the given document;
	// shows an error and returns false if it is missing.
	private boolean hasCheckinRight( Document obj, WcmDlgItemImpl item )
	{
		int asMask = obj.getAccessMask();
		if ( ( asMask & Permission.RIGHT_MAJOR_VERSION ) == 0 )
		{
			// Ok, no access.  
			m_itemChooserDialog.setEnabled(true);
			WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
					WcmResourceString.s_noRightCheckout.toString(item.getUserName(), item.getLabel()) +
					WcmResourceString.s_promoteVersion + " " + WcmResourceString.s_privilegeRequired,
					m_itemChooserDialog.getTitle());
			return false;
		}
		return true;
	}
	
	// check the view content access right of the given document;
	// shows an error and returns false if it is missing.
	private boolean hasViewContentRight( Document obj, WcmDlgItemImpl item )
	{
		int asMask = obj.getAccessMask();
		if ( ( asMask & Permission.RIGHT_VIEW_CONTENT ) == 0 )
		{
			// Ok, no access.  
			m_itemChooserDialog.setEnabled(true);
			WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
					WcmResourceString.s_noRightOpen.toString(item.getUserName(), item.getLabel()) +
					WcmResourceString.s_viewContent + " " + WcmResourceString.s_privilegeRequired,
					m_itemChooserDialog.getTitle());
			return false;
		}
		return true;
	}
	
}
