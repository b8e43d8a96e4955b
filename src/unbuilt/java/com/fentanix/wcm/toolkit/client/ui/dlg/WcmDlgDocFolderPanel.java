package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmNonEditableTextField;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.VWSessionInfo;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * <code>WcmDlgDocFolderPanel</code> implements the add folder/document item
 * page.
 *
 */
class WcmDlgDocFolderPanel extends JPanel implements ActionListener {
	protected static final String FILE_EXTENSION = ".doc";
	private JTextField m_docName = new JTextField();
	private JTextField m_docFolder;
	private JButton m_browseButton;
	private ImageIcon m_blankIcon;
	private WcmDlgItemChooser m_folderBrowser;
	private WcmDlgItemImpl m_folder;
	/**
	 * validateProps, resetValue and performBrowseButton cast this to WcmDlgAddWizard without a
	 * check, so those calls need the parent to be one.
	 */
	private Dialog m_parent;
	private WcmDlgItem m_contextItem;
	private WcmDlgItem m_scopeItem;
	private WcmDlgClassDescItem m_classItem;

	/**
	 * Creates a new <code>WcmDlgDocFolderPanel</code> instance.
	 * 
	 * @param parent  the parent of this panel.
	 */
	
	public WcmDlgDocFolderPanel(Dialog parent, WcmDlgItem scopeItem,  	
			WcmDlgItem initialDirectory,
			WcmDlgClassDescItem classItem	)
	{
		m_parent = parent;
		m_contextItem = initialDirectory;
		m_scopeItem = scopeItem;
		m_classItem = classItem;

		// initLayout reads m_classItem, so the fields must be assigned before it runs.
		initLayout();
	}

	/**
	 * Retrieves the selected folder object.
	 * 
	 * @return  the selected folder item.
	 */
	public WcmDlgItemImpl getFolder() {
		return m_folder;
	}

	/**
	 * Retrieves the filename.
	 * 
	 * @return  the filename.
	 */
	public String getDocName() {
		String docName = m_docName.getText();
		
		return docName;
	}
	
	public void setDocName(String filename) {
		m_docName.setText(filename);
	}
	
	/**
	 * Validates settings on this page.
	 * 
	 * @return  true, if the settings are valid; otherwise a
	 *          <code>WcmException</code> is thrown.
	 */
	public boolean validateProps() throws WcmException
	{

		// m_folder is only set by resetValue with a non-null context item or by a folder picked
		// with the browse button.
		if(m_folder == null) {
			throw new WcmException("client.WcmDlgDocFolderPanel.ObjStoreNameRequired", "ObjectStore:\\Folder Name is required.");

		}
		
		// If the class is hidden, do not validate the file name
		if( !m_classItem.getIsHidden() ) {

			String docName = m_docName.getText();

			// After trimming, a name of only whitespace counts as missing.
			docName = docName.trim();
			
		
			if( (docName == null) || (docName.length() == 0) ) {

				throw new WcmException("client.WcmDlgDocFolderPanel.FileNameRequired", "File Name is required.");
			}
			else if ( !((WcmDlgAddWizard)m_parent).validateFilename( docName) ) {

				throw new WcmException("client.WcmDlgDocFolderPanel.InvalidDocName", 
			"Filename: {0}, cannot contain any of the following characters\n \\ / : * ? \" < > |", docName);


			}
		}

		return true;
	}

	/**
	 * Resets the folder name edit field.
	 */
	public void resetValue() {
		// With no context item the field is cleared, but m_folder keeps its earlier value.
		WcmDlgItem contextItem  = ((WcmDlgAddWizard)m_parent).getContextItem();

		if(contextItem == null) {
			m_docFolder.setText("");
		}
		else {
			m_docFolder.setText(contextItem.getPathname());
			m_folder = (WcmDlgItemImpl) contextItem;
		}
	}

	/**
	 * Performs actions of browse button.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();

		if (source == m_browseButton)
			performBrowseButton();
	}

	/**
	 * Transfers focus to the browse button if the class is hidden,
	 * otherwise to the file name field.
	 */
	public void setRequestFocus() {
		if( m_classItem.getIsHidden() ) {
			m_browseButton.requestFocus();
		}
		else {
		m_docName.requestFocus();
		}
	}

	// Creates layout of the panel.
	private void initLayout() {
		setLayout(new GridBagLayout());

		m_blankIcon = WcmImageLoader.createImageIcon("type/Blank32.gif");
		
		
		add(new JLabel(m_blankIcon), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// For a hidden class the file-name row holds an empty label and no name field, which
		// matches validateProps skipping the name check.
		if( m_classItem.getIsHidden() ) {
			add(new JLabel(), new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
		}
		else {
			add(new JLabel(WcmResourceString.s_fileNameColon), new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			

			add(m_docName, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					new Insets(2, 0, 5, 0), 0, 0));
		}
		
		add(new JLabel(WcmResourceString.s_folderColon), new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

	
		m_docFolder = new WcmNonEditableTextField();			

		add(m_docFolder, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 0, 0, 5), 0, 0));

		// Browse button
		m_browseButton = new JButton(WcmResourceString.s_browseDots);
		m_browseButton.addActionListener(this);
		add(m_browseButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Empty label to take extra space.
		add(new JLabel(m_blankIcon), new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));		
	}

	// Lets the user pick a folder when the browse button is pressed.
	private void performBrowseButton() {
		try{            

			int retVal;			
			// The chooser is created once and reused. Later openings point it at the directory
			// around the current context item.
			if (m_folderBrowser == null) {      
				VWSessionInfo vwSessionInfo = null;
				if(m_parent instanceof WcmDlgAddWizard) {
					vwSessionInfo = ((WcmDlgAddWizard)m_parent).getVWSessionInfo();
				}
				m_folderBrowser = new WcmDlgItemChooser(m_scopeItem, m_contextItem, new int[] {2},
						vwSessionInfo);
			} else {
				if(m_contextItem != null) {
					m_folderBrowser.setContextItem(getContextDirectory(m_contextItem));
				}
			}

			m_folderBrowser.setTitle(WcmResourceString.s_selectAFolder);
			m_folderBrowser.setBrowseMode(3);
			// the root folder is selectable only for this document class
			m_folderBrowser.setRootFolderSelectable(m_classItem.getId().equalsIgnoreCase("{D508E302-7E74-42F4-A7D7-B985DD333509}"));

			((WcmDlgAddWizard)m_parent).setWaitCursor();

			retVal = m_folderBrowser.showDialog(m_parent);
			// Only a return value of 0 changes the selection. Any other value leaves the folder as
			// it was.
			if (retVal == 0) {         
				m_contextItem = (WcmDlgItemImpl) m_folderBrowser.getSelectedItem();
				// Accept only folder items.
				if((m_contextItem != null) && ((m_contextItem.getItemType() == 3) ||
						(m_contextItem.getItemType() == 2))   ){

					// The chosen item becomes both the target folder and the wizard's context, and
					// Next is enabled.
					m_folder = (WcmDlgItemImpl)m_contextItem;
					m_docFolder.setText((m_folder).getPathname());
					((WcmDlgAddWizard)m_parent).setContextItem(m_contextItem);
					((WcmDlgAddWizard)m_parent).setEnableNext(true);
					((WcmDlgAddWizard)m_parent).setRequestFocusNext();
					
				}

			}
		} catch(Exception ex) {
			// All exceptions are logged and shown to the user, so the cursor is always restored after the dialog.
			System.out.println("performBrowseButton exception " + ex.getMessage());
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage(),
					WcmResourceString.s_selectAFolder, JOptionPane.ERROR_MESSAGE);
		}

		((WcmDlgAddWizard)m_parent).restoreCursor();
	}
	/**
	 * This climbs past up to two type-4 levels and then one type-3 level. For example, a type-4
	 * item under a type-4 item under a type-3 item resolves to that type-3 item's parent. The
	 * result must be type 2 or 3, or a WcmException is thrown.
	 */
	private WcmDlgItemImpl getContextDirectory(WcmDlgItem contextItem) throws WcmException {
		if(contextItem == null) {
			return null;
		}

		// Retrieve directory for the  current context item
		WcmDlgItemImpl dir = (WcmDlgItemImpl) contextItem;

		// If context item is file, set context directory its parent
		if (dir.getItemType() == 4) { 
			dir = dir.getParent();

			// If the parent is of the same type, get its parent as well
			if (dir.getItemType() == 4) {
				dir = dir.getParent();
			}
		}
		if (dir.getItemType() == 3) {
			dir = dir.getParent();
		}

		if ((dir.getItemType() != 2) &&
						(dir.getItemType() != 3))
		{
			throw new WcmException("client.WcmDlg.InvalidInputParam", "Invalid input param {0}", contextItem.toString());
		}

		return dir;
	}
}
