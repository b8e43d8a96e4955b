/*
 * Swing panel that holds the browse panel and runs the chooser dialog's actions on the current
 * directory and the selected item: approve, cancel, delete, add folder and show properties.
 * initLayout builds the browse panel once, and directory and selection changes are pushed to it
 * from here. The chooser dialog is told to show a wait cursor, disable itself, report errors and
 * hide. Before checking out, viewing content, accepting a folder, deleting, adding a folder or
 * showing properties, one bit of the target's access mask is tested, and an error is shown when
 * that bit is clear. The outcome is left in the exit result and the selected item.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.util.Name;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Class implements operations on the selected item
 */
class WcmDlgSelectionPanel extends JPanel
{
    /**
     * Built in initLayout; stays null if its constructor throws, which is why several methods test
     * it before use.
     */
    private WcmDlgBrowsePanel m_browsePanel;	
    
    private WcmDlgItemChooserDialog m_itemChooserDialog;

    /**
     * setCurrentDirectory walks up to a container before storing a value here; the constructor
     * stores its argument as given.
     */
    private WcmDlgItemImpl m_currentDirectory;
    private WcmDlgItemImpl m_selectedItem;

    /**
     * -1 until an action sets it: 0 for approve, 1 for cancel, 2 for onOthers.
     */
    private int m_nExitResult = -1; // exit dialog result
    /**
     * Copied from the browse panel during approval in browse mode 2; 1 leads to a checkout and 2
     * to a view-content check.
     */
    private int m_nFileMode = 0;

    /**
     * Class Constructor
     */
    public WcmDlgSelectionPanel(WcmDlgItemChooserDialog itemChooserDialog, WcmDlgItemImpl initialDirectory )
    {
		m_itemChooserDialog = itemChooserDialog;
		m_currentDirectory = initialDirectory;
	
		// Runs after the dialog and directory fields are assigned and hands this panel to the new
		// browse panel.
		initLayout();
    }

	/**
	 * Moves up one level through setCurrentDirectory, so a null parent resolves to the root;
	 * nothing happens while no directory is set.
	 */
	public void changeToParentDirectory()
    {
        if (null != m_currentDirectory)
            setCurrentDirectory(m_currentDirectory.getParent());
    }

    public WcmDlgItemImpl getCurrentDirectory()
    {
        return m_currentDirectory;
    }
    
    public int getExitResult()
    {
        return m_nExitResult;
    }

    public WcmDlgItemChooserDialog getItemChooserDialog()
    {
		return m_itemChooserDialog;
    }

    /**
     * Null means the current directory's root. Otherwise the loop climbs parents until it reaches
     * a directory or a root, or until getParent returns the same item again; prev catches that
     * last case, which would otherwise loop forever. For example, a document inside folder F
     * resolves to F.
     */
    public WcmDlgItemImpl getInitialDirectory(WcmDlgItemImpl initialDirectory) throws WcmException
    {
        WcmDlgItemImpl newInitialDirectory = null;
        WcmDlgItemImpl prev = null;    
		
		if (null == initialDirectory)
		{
	        newInitialDirectory = m_currentDirectory.getRoot();
	    }
		else
		{
        	// go to a container
			while (!(initialDirectory.isDirectory()) && (prev != initialDirectory)
				&& !(initialDirectory.isRoot()))
			{
	            prev = initialDirectory;
	            initialDirectory = initialDirectory.getParent();
			}
	        newInitialDirectory = initialDirectory;
		}

        return newInitialDirectory;
    }

    public int getMode()
    {
    	return m_nFileMode;
    }
    
    public WcmDlgItemImpl getSelectedItem()
    {
		return m_selectedItem;
    }
    
    
    /**
     * Closes the dialog without a selection, with exit result 2.
     */
    public void onOthers()
    {
    	// Clearing through setSelectedItem also clears the selection in the browse panel.
    	setSelectedItem(null);
		m_nExitResult = 2;
		m_itemChooserDialog.setVisible(false);
    }

    /**
     * Method implements action performed in case Ok button is clicked.
     */
    public void onApprove()
    {
        // Set before anything else, so the result reads 0 even when the method returns early
        // below.
        m_nExitResult = 0;
        ReadableMetadataObject obj = null;
        
        WcmDlgItemImpl item = getSelectedItem();
        if (null == item)
            return;
         
        // The dialog is disabled during the work; every later return restores the cursor, and
        // every failure path re-enables the dialog.
        m_itemChooserDialog.setWaitCursor();
        m_itemChooserDialog.setEnabled(false);

	        // item type 4: content item
	        if (item.getItemType() == 4)
	        {
	            // Browse mode 2 checks out or checks view rights according to the file mode, mode
	            // 4 deletes the item, and any other mode only records the version choice.
	            switch (m_itemChooserDialog.getBrowseMode())
	            {
	                case 2:
		            	try
		            	{
		               		if (m_browsePanel != null)
		               		{
				                // Without a browse panel the file mode keeps its previous value,
				                // starting at 0, and neither branch below runs.
				                m_nFileMode = m_browsePanel.getMode();
				                setVersionChoice(item);
		               		}
		               	
			                obj = item.getWcmObject();
				
							Document checkoutObj = null;
							
					        if (m_nFileMode == 1)
					        {
				                // An item already assumed checked out skips this first rights
				                // test; otherwise the right is tested on the series' current
				                // version or on the document itself.
				                if (item.isAssumeCheckout() || hasCheckinRight(obj instanceof VersionSeries ? ((VersionSeries)obj).getCurrentVersion() : (Document)obj, item))
				                {
					                if (item.isAssumeCheckout())
					                {
					                	// previously checked out
					                    if (!(obj instanceof Document))
					                        throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
					                    
					                    Document curObj = (Document)item.getWcmObject();
					                	// The existing reservation is used instead of making a new
					                	// checkout.
					                	checkoutObj = ((Document)curObj).getReservation();
					                }
					                else 
					                {
										if (obj instanceof VersionSeries)
										{
											checkoutObj = ((VersionSeries)obj).checkout();
										}
					                	else if (obj instanceof Document)
					                	{
					                		// refresh the version series before checking out its current version
					                		try
					                		{
						                		((ReadableMetadataObject)item.getVersionSeries()).refresh();
					                		}
					                		catch (ClassCastException c) { ; }
					                		// The current version is read from the refreshed
					                		// series, so the checkout targets it rather than the
					                		// document object stored in the item.
					                		Document curObj = item.getVersionSeries().getCurrentVersion();
											checkoutObj = ((Document)curObj).checkout();
					                	}
					                	else {
				        		        	throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
					                	}
					                }

					                // The right is checked again on the reservation. If it is
					                // missing, a reservation made here is cancelled and the dialog
					                // stays open.
					                if (!hasCheckinRight(checkoutObj, item))
					                {
					                	if (!item.isAssumeCheckout())
					                		((Document)checkoutObj).cancelCheckout();
										m_itemChooserDialog.restoreCursor();
										return;
					                }
				                
					                // We need to get a "fresh" item here...
									ReadableMetadataObject curObj = item.getVersionSeries().getCurrentVersion();
					                try {
					                	curObj.refresh();
					                }
					                catch (ClassCastException c) { ; }
					                
					                // The selection becomes a new type-4 item for the refreshed
					                // current version under the same parent, and getSelectedItem
					                // returns it afterwards.
					                m_selectedItem = new WcmDlgItemImpl(curObj, 4, item.getParent());
					                // Marking the parent dirty before listing it with the dialog's
					                // filter types makes the parent rebuild its contents.
					                item.getParent().setDirty();
					                item.getParent().list(m_itemChooserDialog.getFilterTypes());
				                }
				                else
				                {
				                	m_itemChooserDialog.restoreCursor();
				                	return;
				                }
					        }
					        else if (m_nFileMode == 2)
					        {
				                // File mode 2 only tests bit 0x80 of the document's mask; nothing
				                // is checked out.
				                if (!hasViewContentRight((Document)obj, item))
				                {
					                m_itemChooserDialog.restoreCursor();
					                return;
				                }
					        }
					    }
		               	catch(Exception ex)
		               	{
		                    // On any failure the dialog is re-enabled, the message is shown and
		                    // the browse panel is refreshed, and the dialog stays open.
		                    m_itemChooserDialog.setEnabled(true);
		                    WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_failAction.toString(ex.getMessage()), m_itemChooserDialog.getTitle());
							m_itemChooserDialog.restoreCursor ();
			            	m_browsePanel.refreshContents(m_itemChooserDialog, false);
							return;
		               	}
		               	break;
	                // Deletes the series or document and relists the parent; a failure shows the
	                // error and leaves the dialog open.
	                case 4:
	                	try
	                	{
				            obj = item.getWcmObject();
			
				            if (obj instanceof VersionSeries)
				            {
				            	((VersionSeries)obj).delete();
				            }
				            else if (obj instanceof Document)
				            {
				            	((Document)obj).delete();
				            }
				            else {
				            	throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
				            }
				
				            item.getParent().setDirty();
				            item.getParent().list(m_itemChooserDialog.getFilterTypes());
	                	}
	                	catch(Exception ex)
	                	{
	                        m_itemChooserDialog.setEnabled(true);
	                        WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_failAction.toString(ex.getMessage()), m_itemChooserDialog.getTitle());
							m_itemChooserDialog.restoreCursor ();
							return;
	                	}
	                	break;
	            
			        default:
				        // Other browse modes only store the version choice on the item before the
				        // dialog closes.
				        if (m_browsePanel != null)
				            setVersionChoice(item);
				     
				        break;
			    }
	        }
	        else if (item.getItemType() == 3 && (m_itemChooserDialog.getBrowseMode() == 3))
	        {
		        // In browse mode 3 a folder is accepted only when bit 0x10 of its access mask is
		        // set; otherwise the error is shown and the dialog stays open.
		        Folder fdr = (Folder)item.getWcmObject(); 
			    int docMask = fdr.getAccessMask();
				if ((docMask & 0x10) == 0)
				{
					m_itemChooserDialog.setEnabled(true);
				    WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_noRightAddToFolder.toString(item.getUserName(), item.getLabel()) + 
				    	WcmResourceString.s_addToFolder + " " + 
				    	WcmResourceString.s_privilegeRequired, m_itemChooserDialog.getTitle());
					m_itemChooserDialog.restoreCursor ();
					return;
				}
	        }
		 
		 // Success path: the dialog hides without being re-enabled, and the exit result stays 0.
		 m_itemChooserDialog.restoreCursor();
	     m_itemChooserDialog.setVisible(false);
    }
   
    public void onCancel()
    {
    	setSelectedItem(null);
		// Exit result 1 marks cancellation, and the selection is cleared here and in the browse
		// panel.
		m_nExitResult = 1;
		m_itemChooserDialog.setVisible(false);
    }

    
    /**
     * Resolves the target through getInitialDirectory and pushes it to the browse panel only when
     * it differs from the current one or is dirty. On failure, the message names the resolved
     * directory; if none was resolved, it names the target, or the old directory when the target
     * is null, together with its object type. The previous directory is then restored in both this
     * panel and the browse panel.
     */
    public void setCurrentDirectory(WcmDlgItemImpl currentDirectory)
    {
        WcmDlgItemImpl newDirectory = null;
        WcmDlgItemImpl oldDirectory = m_currentDirectory;
		try
		{
        	newDirectory = getInitialDirectory(currentDirectory);
            // The dirty flag forces a redisplay even when the resolved directory is the one
            // already shown.
            if (m_currentDirectory != newDirectory || newDirectory.isDirty())
            {
                // Stored before the browse panel is updated; if that update throws, the catch puts
                // the old directory back.
                m_currentDirectory = newDirectory;
                if (null != m_browsePanel)
                    m_browsePanel.setCurrentDirectory(newDirectory);
            }
        } catch(WcmException ex) {
        	if (null == newDirectory)
        		newDirectory = (null != currentDirectory) ? currentDirectory : oldDirectory;
        	
        	int boType = newDirectory.getWcmObject().getObjectType();
        	String objName = newDirectory.getLabel() +
        					"(" + Name.objectTypeAsName(boType) + ")";
            WcmErrorUtil.showErrorMessage (m_itemChooserDialog,
            								WcmResourceString.s_itemNotAvailable.toString(objName, ex.getMessage()),
            								m_itemChooserDialog.getTitle());
            
        	// object type 4: object store is down
        	if (boType == 4) {
				newDirectory.setObjectStoreIsDown();
        	}
        	// restore the previous directory
        	m_currentDirectory = oldDirectory;
        	// A failure while restoring is only reported; the field already holds the old
        	// directory again.
        	try {
            	m_browsePanel.setCurrentDirectory(oldDirectory);
        	}
        	catch (WcmException ex2)
        	{
	            WcmErrorUtil.showErrorMessage (m_itemChooserDialog,
	            								ex2.getMessage(),
	            								m_itemChooserDialog.getTitle());
        	}
        }
    }

    
    public boolean setSelectedItem(WcmDlgItemImpl selectedItem)
    {
		// Always returns true.
		boolean bResult = true;
		m_selectedItem = selectedItem;
        if (m_browsePanel != null)
            m_browsePanel.setSelectedItem(m_selectedItem);

		return bResult;
    }
    
    
    public void setPreSelectedItem(WcmDlgItemImpl currentDirectory) throws WcmException
    {
        if (m_browsePanel != null)
        	m_browsePanel.setCurrentDirectory(m_currentDirectory);
    }
    
    public int getViewMode()
    {
        // 0 when no browse panel exists.
        if (null == m_browsePanel)
            return 0;
        else
            return m_browsePanel.getViewMode();
    }

    public JButton getDefaultButton()
    {
        return m_browsePanel.getDefaultButton();
    }

    /**
     * Initializes all the dialog components, lays them on panel
     */
    private void initLayout()
    {
         try
         {
             setLayout(new BorderLayout(10, 10));
             setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
             
			 // If this constructor throws, the field stays null and the panel stays empty; the
			 // exception is swallowed.
			 m_browsePanel = new WcmDlgBrowsePanel(this);
             add(m_browsePanel, BorderLayout.CENTER);
         }
         catch(Exception ex)
         {
            // layout failures are ignored
         }
    }

	/**
	 * Reads the access mask of a document, custom object or folder; other types are only logged.
	 * Shows an error when bit 1 is clear. Otherwise refreshes the object and opens the properties
	 * dialog, and the browse panel is refreshed only when that dialog returns 0 and reports a
	 * change.
	 */
	public void showProperties()
	{
       
        WcmDlgItemImpl item = getSelectedItem();

        ReadableMetadataObject BSObj = item.getWcmObject();

        int docMask = 0;

        // disallow the action when user does not have rights
		if (BSObj instanceof Document)
		{
	        docMask = ((Document)BSObj).getAccessMask(); 
	    }
	    else if (BSObj instanceof CustomObject)
	    {
	    	docMask = ((CustomObject)BSObj).getAccessMask();
	    }
	    else if (BSObj instanceof Folder)
	    {
        	docMask = ((Folder)BSObj).getAccessMask();
	    }
	    else {
	    	System.out.println ("Internal Error.  Show Properties allowed on Document/Folder only!");
	    	return;
	    }

	    // disallow the action when user does not have rights
		if ((docMask & 1) == 0)
		{
		    WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_actionDeniedOnAccessRight.toString(item.getUserName()) + 
		    	WcmResourceString.s_viewProperties + " " + 
		    	WcmResourceString.s_privilegeRequired, m_itemChooserDialog.getTitle());
	    	return;
	    }

        m_itemChooserDialog.setWaitCursor ();
        int returnVal = -1;
		
        // refresh the selected object before showing its properties
        try {
        	// A ClassCastException from the refresh is ignored, so the dialog still opens with the
        	// object as already loaded.
        	m_selectedItem.getWcmObject().refresh();
        }
        catch (ClassCastException c) { ; }
        
        WcmDlgPropertiesDialog props = null;
        try
        {
           props = new WcmDlgPropertiesDialog(m_itemChooserDialog, m_selectedItem);
		   returnVal = props.showDialog (m_itemChooserDialog);
		   if (returnVal == 0 && props.isModified())
			   m_browsePanel.refreshContents(m_itemChooserDialog, false);
       }
       catch (WcmException ex) { 
       	System.out.println ("WcmDlgPropertiesDialog got exception " + ex.getMessage());
       	WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_failAction.toString(ex.getMessage()),
       							   m_itemChooserDialog.getTitle());
       }
	   m_itemChooserDialog.restoreCursor();

	}

	/**
	 * Returns true only after the object is deleted and its parent redisplayed. It returns false
	 * for no selection, an unsupported type, a folder with type-2 containees, a clear bit 0x10000,
	 * a declined confirmation or a failed delete.
	 */
	public boolean deleteItem()
	{
       String curGrantee = null;
       int userType = 0;

       WcmDlgItemImpl item = getSelectedItem();
       if (item == null) return false;

        ReadableMetadataObject BSObj = item.getWcmObject();

        int docMask = 0;

        // disallow the action when user does not have rights
	if (BSObj instanceof Document)
	{
        docMask = ((Document)BSObj).getAccessMask(); 
    }
    else if (BSObj instanceof CustomObject)
    {
    	docMask = ((CustomObject)BSObj).getAccessMask();
    }
    else if (BSObj instanceof Folder)
    {
    	// Folders that hold any containees of object type 2 are refused before the rights test.
    	BaseObjects objs = ((Folder)BSObj).getContainees(new int[]{2});

    	if (objs != null && objs.size() > 0)
    	{
			WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_deleteReferencedFolder,
								   m_itemChooserDialog.getTitle());
			return false;
    	}

    	docMask = ((Folder)BSObj).getAccessMask();
    }
    else {
    	System.out.println ("Internal Error.  Delete allowed on Document/CustomObject/Folder only!");
    	return false;
    }

		 // disallow the action when user does not have rights
		if ((docMask & 0x10000) == 0)
		{
		    WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_actionDeniedOnAccessRight.toString(item.getUserName()) + 
		    	WcmResourceString.s_fullControl + " " + 
		    	WcmResourceString.s_privilegeRequired, m_itemChooserDialog.getTitle());
		    return false;
		}

	   // confirm the deletion
		Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no};
		// No is the preselected option, and closing the box also returns a value other than
		// YES_OPTION, so both cancel the delete.
		int ret = JOptionPane.showOptionDialog(m_itemChooserDialog,
			   WcmResourceString.s_confirmDeleteStmt.toString(item.getLabel()),
			   WcmResourceString.s_confirmDelete,
			   JOptionPane.YES_NO_OPTION,
			   JOptionPane.QUESTION_MESSAGE,
			   null,
			   options,
			   options[1]);
		if (ret != JOptionPane.YES_OPTION) return false;

		m_itemChooserDialog.setWaitCursor ();
		
		try{
			if (BSObj instanceof Document) {
				((Document)BSObj).delete();
			}
			else if (BSObj instanceof Folder) {
				((Folder)BSObj).delete();
			}
			else if (BSObj instanceof CustomObject) {
				((CustomObject)BSObj).delete();
			}
		    else {
        		throw new WcmException("client.WcmDlgSelectionPanel.InvalidWcmObject", "Invalid ReadableMetadataObject in WcmDlgItemImpl");
		    }
		
			WcmDlgItemImpl dir = item.getParent();
		
			// drop the parent's cached contents and show it again
			dir.clearContents();
			// Row -1 drops the remembered selection index before setCurrentDirectory shows the
			// parent again.
			dir.setLastSelectedRow(-1);
			setCurrentDirectory(dir);
		}catch(Exception ex)
		{
			System.out.println("Got exception during delete() " + ex.getMessage());
			WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_failAction.toString(ex.getMessage()),
								   m_itemChooserDialog.getTitle());
			m_itemChooserDialog.restoreCursor ();
			return false;
		}
		
		m_itemChooserDialog.restoreCursor();
		return true;
	}
	
	/**
	 * Requires bit 0x200 on the current folder, or on the root folder when the current directory
	 * is an object store. The wizard is opened with a class item built from a fixed class ID. On
	 * return 0 the created folder is appended as a type-3 child and shown through the browse
	 * panel.
	 */
	public void addNewFolder()
	{
	    WcmDlgItemImpl dir = getCurrentDirectory();
	    
	    ReadableMetadataObject bsObj = dir.getWcmObject ();
	    int docMask;
	    if (bsObj instanceof ObjectStore) {
	    	docMask = ((ObjectStore)bsObj).getRootFolder().
	    										getAccessMask();
	    }
	    else if (bsObj instanceof Folder) {
	    	docMask = ((Folder)bsObj).getAccessMask();
	    }
	    else {
	    	System.out.println ("[Internal Error] Invalid item type");
	    	return;
	    }
	    
	    // disallow the action when user does not have rights
	    if ((docMask & 0x200) == 0)
	    {
	    	WcmErrorUtil.showErrorMessage(m_itemChooserDialog,
	    								  WcmResourceString.s_actionDeniedOnAccessRight.toString(dir.getUserName()) +
	    								  WcmResourceString.s_modifyProperties +
	    								  " " + WcmResourceString.s_privilegeRequired,
	    								  m_itemChooserDialog.getTitle());
	    	return;
	    }
	    
	    WcmDlgAddFolderWizard addFolderDialog;
	    try
	    {
			Properties props = ObjectFactory.getProperties();

	        addFolderDialog = new WcmDlgAddFolderWizard(m_itemChooserDialog, dir, new WcmDlgClassDescItem("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}", dir), props);
	        addFolderDialog.setTitle(WcmResourceString.s_addFolderWizard);
	
			m_itemChooserDialog.setWaitCursor ();
	        int returnVal = addFolderDialog.showDialog(this);
			// Restored as soon as the wizard closes, and again in the catch in case the wizard
			// threw first.
			m_itemChooserDialog.restoreCursor ();
	        
	        if (returnVal == 0)
	        {
	            Folder createdFolder = addFolderDialog.getCreatedFolder();
	            WcmDlgItemImpl folderItem = new WcmDlgItemImpl(createdFolder, 3, dir);
	            dir.appendChild(folderItem, m_itemChooserDialog.getFilterTypes());
				// Picks the last row, count minus one, so with 5 containees row 4 is remembered.
				dir.setLastSelectedRow(dir.getContaineeCount() - 1);

				if (m_browsePanel != null)
					m_browsePanel.setCurrentDirectory(dir);
	        }
	    }
	    catch (Exception ex)
	    {
			System.out.println("Got exception during addNewFolder() " + ex.getMessage());
			m_itemChooserDialog.restoreCursor();
	    	WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_failAction.toString(ex.getMessage()),
								   m_itemChooserDialog.getTitle());
	    }
	}
    
    /**
     * Version items always get choice 3; all others take the browse panel's current choice, so
     * callers test that the panel exists before calling.
     */
    private void setVersionChoice(WcmDlgItemImpl item)
    {
        if (item.isVersionItem())
            item.setVersionChoice(3);
        else
			item.setVersionChoice(m_browsePanel.getVersionChoice());
    }
    
    /**
     * Tests bit 4 of the access mask. When it is clear, the dialog is re-enabled and the error
     * shown before false is returned, so the caller only has to restore the cursor.
     */
    private boolean hasCheckinRight(Document obj, WcmDlgItemImpl item)
    {
        int asMask = (int)obj.getAccessMask();
		if ((asMask & 4) == 0)
		{
		    m_itemChooserDialog.setEnabled(true);
		    WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_noRightCheckout.toString(item.getUserName(), item.getLabel()) + 
		    	WcmResourceString.s_promoteVersion + " " + 
		    	WcmResourceString.s_privilegeRequired, m_itemChooserDialog.getTitle());
			return false;
		 }
		return true;
    }
    
    /**
     * Same pattern as hasCheckinRight, using bit 0x80 and the open-rights message.
     */
    private boolean hasViewContentRight(Document obj, WcmDlgItemImpl item)
    {
        int asMask = (int)obj.getAccessMask();
		if ((asMask & 0x80) == 0)
		{
		    m_itemChooserDialog.setEnabled(true);
		    WcmErrorUtil.showErrorMessage(m_itemChooserDialog, WcmResourceString.s_noRightOpen.toString(item.getUserName(), item.getLabel()) + 
		    	WcmResourceString.s_viewContent + " " + 
		    	WcmResourceString.s_privilegeRequired, m_itemChooserDialog.getTitle());
			return false;
		 }
		return true;
    }

}
