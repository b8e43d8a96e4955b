/*
 * Collects a document name and a destination folder for the Add Wizard. The Browse button opens a
 * folder-only item chooser. An accepted choice sets m_folder, updates the wizard's context item
 * and enables its Next button; resetValue can also set m_folder from that context item. The parent
 * passed in is cast to WcmDlgAddWizard in several places, so it must be one. When the class item
 * is hidden, the name field is never added, name validation is skipped, and initial focus goes to
 * the Browse button.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.ae.util.bidi.BiDiOrientation;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmNonEditableTextField;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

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
 * Panel of the Add Wizard that collects the document
 * name and location.
 * 
 */

class WcmDlgDocFolderPanel extends JPanel
	implements ActionListener
{
	protected static final String FILE_EXTENSION = ".doc";

	private JTextField m_docName = new JTextField();
	private JTextField m_docFolder;
	private JButton m_browseButton;
	private ImageIcon m_blankIcon;

	/**
	 * Created on the first Browse press and reused by later presses.
	 */
	private WcmDlgItemChooser m_folderBrowser;
	/**
	 * Stays null until resetValue finds a context item or Browse accepts a folder; validateProps
	 * throws while it is null.
	 */
	private WcmDlgItemImpl m_folder;
	private Dialog m_parent;

	/**
	 * Starts as the initial directory and is replaced by each item chosen with OK, even one that
	 * is then rejected as a folder.
	 */
	private WcmDlgItem m_contextItem;
	private WcmDlgItem m_scopeItem;
	private WcmDlgClassDescItem m_classItem;

	/**
	 * Constructor for this panel.
	 * @param parent - The owning Add Wizard dialog.
	 * @param scopeItem - The scope for browsing folders.
	 * @param initialDirectory - The container from which to start.
	 * @param classItem - The currently selected content class.
	 */
	public WcmDlgDocFolderPanel(Dialog parent, WcmDlgItem scopeItem, WcmDlgItem initialDirectory, WcmDlgClassDescItem classItem)
	{
		m_parent = parent;
		m_contextItem = initialDirectory;
		m_scopeItem = scopeItem;
		m_classItem = classItem;

		initLayout();
	}

	public WcmDlgItemImpl getFolder()
	{
		return m_folder;
	}

	public String getDocName()
	{
		String docName = m_docName.getText();
		return docName;
	}

	public void setDocName(String filename)
	{
		m_docName.setText(filename);
	}

	/**
	 * Returns true or throws a WcmException keyed for its message. The folder check comes first,
	 * so a missing folder is reported before any name problem.
	 */
	public boolean validateProps() throws WcmException
	{
		if (m_folder == null)
		{
			throw new WcmException("client.WcmDlgDocFolderPanel.ObjStoreNameRequired", "ObjectStore:\\Folder Name is required.");
		}

		if (!m_classItem.getIsHidden())
		{
			String docName = m_docName.getText();
			// Trimming makes a name of only spaces count as empty, e.g. "   " becomes length 0 and
			// gets the File Name is required error.
			docName = docName.trim();
			if ((docName == null) || (docName.length() == 0))
			{
				throw new WcmException("client.WcmDlgDocFolderPanel.FileNameRequired", "File Name is required.");
			}
			// The check for forbidden characters is left to the wizard; the message lists the
			// characters it expects to be rejected.
			if (!((WcmDlgAddWizard) m_parent).validateFilename(docName))
			{
				throw new WcmException("client.WcmDlgDocFolderPanel.InvalidDocName", "Filename: {0}, cannot contain any of the following characters\n \\ / : * ? \" < > |", docName);
			}
		}
		return true;
	}

	/**
	 * Copies the wizard's current context item into the folder field. A null context only clears
	 * the text and keeps any earlier m_folder.
	 */
	public void resetValue()
	{
		WcmDlgItem contextItem = ((WcmDlgAddWizard) m_parent).getContextItem();
		if (contextItem == null)
		{
			m_docFolder.setText("");
		}
		else
		{
			m_docFolder.setText(contextItem.getPathname());
			m_folder = (WcmDlgItemImpl) contextItem;
		}

	}

	/**
	 * ActionListener Interface implementation
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();

		if (source == m_browseButton)
		{
			performBrowseButton();
		}
	}

	public void setRequestFocus()
	{
		if (m_classItem.getIsHidden())
			m_browseButton.requestFocus();
		else
			m_docName.requestFocus();
	}

	/**
	* Initialize the UI components for this panel.
	*/
	private void initLayout()
	{
		setLayout(new GridBagLayout());

		m_blankIcon = WcmImageLoader.createImageIcon("type/Blank32.gif");
		add(new JLabel(m_blankIcon), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		// For a hidden class an empty label takes row 1 and no name field is added, so rows 3 to 5
		// keep the same grid positions either way.
		if (m_classItem.getIsHidden())
		{
			add(new JLabel(),
					new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		}
		else
		{
			add(new JLabel(WcmResourceString.s_fileNameColon),
					new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

			add(m_docName,
					new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(2,0,5,0), 0, 0));
		}

		add(new JLabel(WcmResourceString.s_folderColon),
					new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));

		m_docFolder = new WcmNonEditableTextField();
		add(m_docFolder,
					new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(2,0,0,5), 0, 0));

		m_browseButton = new JButton(WcmResourceString.s_browseDots);
		m_browseButton.addActionListener(this);
		add(m_browseButton,
					new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		// This filler has the only vertical weight, so it takes the extra height and keeps the
		// fields at the top.
		add(new JLabel(m_blankIcon), new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));


	}

	/**
	* Performs the actions needed when the Browse button in
	* this panel is pressed.
	*/
	private void performBrowseButton()
	{
		try
		{
			if (m_folderBrowser == null)
			{
				// On the first browse the chooser starts at the context item as given. Later
				// browses point it at the directory found by getContextDirectory.
				m_folderBrowser = new WcmDlgItemChooser(m_scopeItem, m_contextItem, new int[] {BaseObject.TYPE_FOLDER});
			}
			else if (m_contextItem != null)
			{
				m_folderBrowser.setContextItem(getContextDirectory(m_contextItem));
			}

			m_folderBrowser.setTitle(WcmResourceString.s_selectAFolder);
			m_folderBrowser.setBrowseMode(WcmDlg.BROWSE_TO_SAVE);
			// Root folder selection is allowed only when the class item's id matches this fixed id
			// string, ignoring case.
			m_folderBrowser.setRootFolderSelectable(m_classItem.getId().equalsIgnoreCase("{D508E302-7E74-42F4-A7D7-B985DD333509}"));

			((WcmDlgAddWizard)m_parent).setWaitCursor();

			int retVal = m_folderBrowser.showDialog(m_parent);

			if (retVal == WcmDlg.OK)
			{
				m_contextItem = m_folderBrowser.getSelectedItem();

				// Only item types 2 and 3 are accepted. Any other choice leaves m_folder, the text
				// field and the wizard unchanged.
				if ((m_contextItem != null) &&
						((m_contextItem.getItemType() == 3) ||
						 (m_contextItem.getItemType() == 2)))
				{
					m_folder = (WcmDlgItemImpl)m_contextItem;

					m_docFolder.setText(BiDiOrientation.formatPath(m_folder.getPathname()));
					((WcmDlgAddWizard)m_parent).setContextItem(m_contextItem);
					((WcmDlgAddWizard)m_parent).setEnableNext(true);
					((WcmDlgAddWizard)m_parent).setRequestFocusNext();
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are printed and shown to the user. The cursor is restored after the catch on every path.
			System.out.println("performBrowseButton exception " + ex.getMessage());
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage(),
					WcmResourceString.s_selectAFolder, JOptionPane.ERROR_MESSAGE);
		}
		((WcmDlgAddWizard)m_parent).restoreCursor();
	}

	/**
	 * Gets the containing directory for the specified item,
	 * walking up through its parents as needed.
	 *
	 * @param contextItem - The item whose directory is wanted.
	 * @return WcmDlgItemImpl - The item that corresponds to the directory.
	 * @throws WcmException
	 */
	private WcmDlgItemImpl getContextDirectory(WcmDlgItem contextItem) throws WcmException
	{
		// Walks up parents: at most two steps while the type is 4, then one more step if the type
		// is 3. For example, a type 4 item under a type 3 under a type 2 yields the type 2 item. A
		// type 3 item whose parent is also type 3 yields that parent.
		if (contextItem == null)
			return null;

		WcmDlgItemImpl dir = (WcmDlgItemImpl) contextItem;

		if (dir.getItemType() == 4)
		{
			dir = dir.getParent();
			if (dir.getItemType() == 4)
				dir = dir.getParent();
		}
		if (dir.getItemType() == 3)
		{
			dir = dir.getParent();
		}
		if ( (dir.getItemType() == 2) ||
			  (dir.getItemType() == 3) )
			return dir;

		// Reached when the walk ends on a type other than 2 or 3; the message names the original
		// item.
		throw new WcmException("client.WcmDlg.InvalidInputParam", "Invalid input param {0}", contextItem.toString());
	}

}
