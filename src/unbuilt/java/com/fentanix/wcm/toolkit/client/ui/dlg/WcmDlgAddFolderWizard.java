/*
 * Shows a modal wizard that collects a folder's properties and security settings and then creates
 * the folder, either inside a folder or under an object store's root folder. The constructor
 * builds three rows: an instruction banner, a middle panel that holds the pages, and a bar of
 * Back, Next, Finish and Cancel buttons. Back and Next move the middle panel and a local page
 * index together, and setButtonStatus then updates the enabled buttons and the banner text for
 * that index. Finish takes the name, class, properties and permissions from the middle panel and
 * calls addSubFolder. It stores the new folder and a status code, which showDialog returns.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWWindowAdapter;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A wizard for creating folders.
 */
public class WcmDlgAddFolderWizard extends VWModalDialog implements ActionListener,
		IVWFrameInterface
{
	/**
	 * Widths of the rigid gaps placed before the banner text and after the icon in the top panel.
	 * The height of 1 keeps them from adding vertical size.
	 */
	private static final Dimension HSTRUT5 = new Dimension(5, 1);
	private static final Dimension HSTRUT15 = new Dimension(15, 1);

	private Container m_parentPanel;
	private WcmDlgAddWizardMiddlePanel m_middlePanel;
	private JPanel m_bottomPanel;
	private JButton m_backButton;
	private JButton m_nextButton;
	private JButton m_finishButton;
	private JButton m_cancelButton;
	private JPanel m_topPanel;
	private JPanel m_introArea;
	private JLabel m_introHeader;
	private JTextPane m_introBody;
	private SimpleAttributeSet m_boldBlackText;
	private SimpleAttributeSet m_plainBlackText;
	private Document m_doc;
	/**
	 * Result code returned by showDialog. It is 1 at the start and after Cancel, 0 after the
	 * folder is created, and -1 when creation fails and the user chooses to abort. Closing the
	 * window leaves it unchanged.
	 */
	private int m_status = 1;
	private ClassDescription m_classDesc;
	private WcmDlgClassDescItem m_classItem;
	/**
	 * Page shown by the middle panel: 0 for properties, 1 for security. It changes only together
	 * with previousPage or with a nextPage call that returns true, and setButtonStatus reads it.
	 */
	private int m_middlePanelIndex;
	private WcmDlgItemImpl m_newDocItem;
	private BaseObject m_newObj;
	private ObjectStore m_objStoreObj;
	private WcmDlgItemImpl m_directoryItem;
	/**
	 * Set only by a successful Finish. It stays null after Cancel or a failed create, and
	 * getCreatedFolder returns that null.
	 */
	private Folder m_createdFolder;
	private Session m_sess = null;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            ... parent Dialog ... parent container
	 * @throws WcmException
	 */
	public WcmDlgAddFolderWizard(Dialog parent,
			WcmDlgItemImpl directoryItem,
			WcmDlgClassDescItem classItem,
			Properties props)
			throws WcmException
	{
		super(parent);
		// This check runs before anything reads directoryItem. classItem and props are not checked
		// here and are passed straight on to the middle panel.
		if (directoryItem == null)
		{
			throw new WcmException(
					"client.WcmDlgAddWizard.IllegalNullArgumentException",
					"Invalid null input parameters");
		}

		m_directoryItem = directoryItem;
		m_classItem = classItem;
		// the calling dialog normally sets the session; fall back to the
		// session of the directory item's object
		m_sess = WcmDlgItemImpl.getSession();
		if (m_sess == null)
		{
			if (directoryItem.getWcmObject() != null)
			{
				m_sess = directoryItem.getWcmObject().getSession();
			}
		}
		// initLayout reads m_sess for the locale and m_classItem for the middle panel, so both
		// must be set before this call.
		initLayout(directoryItem, props);

		// VWWindowAdapter is given this dialog. windowClosing below only hides the window and does
		// not change m_status.
		addWindowListener(new VWWindowAdapter(this));
	}

	/**
	 * Pass-through to get the document class id
	 * 
	 * @return Document class id
	 */
	public String getDocClassId()
	{
		return m_middlePanel.getDocClassId();
	}

	public String getDocFileName()
	{
		return m_middlePanel.getDocFileName();
	}

	/**
	 * Delegates to the middle panel's resetValue. showDialog calls it before every show, so the
	 * forms are reset each time the dialog is displayed.
	 */
	public void resetValues() throws WcmException
	{
		// reset the forms for the properties and security
		m_middlePanel.resetValue();
	}

	/**
	 * Resets the forms, shows the dialog, refreshes the look and feel of its component tree, and
	 * returns m_status as the button handlers left it.
	 */
	public int showDialog(Container parent) throws WcmException
	{
		resetValues();
		show();
		SwingUtilities.updateComponentTreeUI(this);
		return m_status;
	}

	/**
	 * ActionListener implementation method.
	 * 
	 * @param ev
	 *            ActionEvent user pressed a button.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		// Dispatch compares the source by reference against the four buttons built in initLayout.
		// Events from any other source are ignored.
		Object source = ev.getSource();
		if (source == m_backButton)
		{
			performBackButton();
		}
		else if (source == m_nextButton)
		{
			performNextButton();
		}
		else if (source == m_finishButton)
		{
			performFinishButton();
		}
		else if (source == m_cancelButton)
		{
			performCancelButton();
		}
	}

	public void windowClosing(WindowEvent we)
	{
		setVisible(false);
	}

	private void initLayout(WcmDlgItemImpl directoryItem, Properties props)
	{
		Dimension dim;
		String fontName = WcmResourceString.s_addFolderBannerFont;
		Integer fontSize = null;

		try
		{
			setVisible(false);
			// size of the frame
			dim = WcmStringUtil
					.stringToDimension(WcmResourceString.s_addWizardDim);
			// default size if resource string goofed
			if (dim == null)
			{
				dim = new Dimension(640, 410);
			}
			this.setSize(dim);

			m_parentPanel = getContentPane();
			m_parentPanel.setLayout(new GridBagLayout());
			new GridBagConstraints();

			// Top of the wizard
			m_topPanel = new JPanel();
			m_topPanel.setLayout(new BoxLayout(m_topPanel, BoxLayout.X_AXIS));
			m_topPanel.setBackground(Color.white);

			m_topPanel.setBorder(BorderFactory.createLineBorder(Color.black));

			dim = WcmStringUtil
					.stringToDimension(WcmResourceString.s_introductionPaneDim);
			// default size if resource string goofed
			if (dim == null)
			{
				dim = new Dimension(410, 56);
			}
			m_topPanel.setMinimumSize(dim);

			m_introBody = new JTextPane();
			m_introBody.disable();
			try
			{
				// If the resource value does not parse as an integer, the catch sets 12. So
				// fontSize is never null afterwards, and the Arial fallback below is taken only
				// when the font name is null or empty. For example, a size resource of "abc" gives
				// a 12 point font in the resource's font name.
				fontSize = new Integer(
						WcmResourceString.s_addFolderBannerFontSize);
			}
			catch (Exception e)
			{
				// If can't get it, then just default it to whatever is in here
				fontSize = new Integer(12);
			}
			// check to see if we have font name and size.
			if (((fontName == null) || (fontName.length() == 0))
					|| (fontSize == null))
			{
				m_introBody.setFont(new Font("Arial", Font.PLAIN, 12));
			}
			else
			{
				m_introBody.setFont(new Font(fontName, Font.PLAIN, fontSize
						.intValue()));
			}
			m_introBody.setBackground(Color.white);

			// create the styles of text
			m_boldBlackText = new SimpleAttributeSet();
			StyleConstants.setForeground(m_boldBlackText, Color.black);
			StyleConstants.setBold(m_boldBlackText, true);

			m_plainBlackText = new SimpleAttributeSet();
			StyleConstants.setForeground(m_plainBlackText, Color.black);
			StyleConstants.setBold(m_plainBlackText, false);

			// get the document so we can insert the text
			m_doc = m_introBody.getDocument();

			// Both pieces are appended at the current document length, so the plain body follows
			// the bold header. setButtonStatus at the end of initLayout clears this text and
			// writes the same page 0 text again.
			m_doc.insertString(m_doc.getLength(),
					WcmResourceString.w_propertiesInstrHeader
							.toString(WcmResourceString.s_folder),
					m_boldBlackText);
			m_doc.insertString(m_doc.getLength(),
					WcmResourceString.w_propertiesInstrBody
							.toString(WcmResourceString.s_folder),
					m_plainBlackText);

			m_topPanel.add(Box.createRigidArea(HSTRUT5));
			m_topPanel.add(m_introBody);
			JLabel image = new JLabel(
					WcmImageLoader
							.createImageIcon("action/button/AddFolder32.gif"));
			m_topPanel.add(image);
			m_topPanel.add(Box.createRigidArea(HSTRUT15));

			// The banner is in row 0 with zero weights, so it keeps its preferred height. The
			// middle panel in row 1 has weight 1.0 in both directions and takes up any change in
			// size.
			m_parentPanel.add(m_topPanel, new GridBagConstraints(0, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			// The middle panel receives this dialog and the class item and props from the
			// constructor. The getters and handlers below all read from it.
			m_middlePanel = new WcmDlgAddWizardMiddlePanel(this, directoryItem,
					m_classItem, props);
			m_parentPanel.add(m_middlePanel, new GridBagConstraints(0, 1, 1, 1,
					1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			// Bottom panel With Buttons
			m_bottomPanel = new JPanel();
			m_bottomPanel.setLayout(new GridBagLayout());

			JLabel border = new JLabel(
					WcmImageLoader.createImageIcon("misc/Border.gif"));
			// The border image spans all four button columns in row 0 of the bottom panel, above
			// the buttons in row 1.
			m_bottomPanel.add(border, new GridBagConstraints(0, 0, 4, 1, 0.0,
					0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

			m_backButton = new JButton(WcmResourceString.s_backButtonText);
			m_backButton.setMnemonic(WcmStringUtil
					.stringToMnemonic(WcmResourceString.s_backNMonic));
			m_backButton.addActionListener(this);

			m_nextButton = new JButton(WcmResourceString.s_nextButtonText);
			m_nextButton.setMnemonic(WcmStringUtil
					.stringToMnemonic(WcmResourceString.s_nextNMonic));
			m_nextButton.addActionListener(this);

			// Use the session's locale to decide whether the back and next
			// buttons need a right to left layout
			Locale theLocale = WcmDlgAddWizard.getLocaleFromSession(m_sess);
			ComponentOrientation cOrient = null;
			// A null locale leaves cOrient null, which selects the left-to-right branch below.
			if (theLocale != null)
			{
				cOrient = ComponentOrientation.getOrientation(theLocale);
			}

			// In both branches the button in column 0 has a 270 pixel left inset, which pushes the
			// group to the right. The right-to-left case swaps which button takes column 0 and
			// flips the orientation of those two buttons. Finish and Cancel stay in columns 2 and
			// 3 either way.
			if ((cOrient != null)
					&& (cOrient == ComponentOrientation.RIGHT_TO_LEFT))
			{
				// It's a right to left language, so set the orientation to
				// right to left and reverse the back and next buttons
				m_bottomPanel
						.add(m_nextButton, new GridBagConstraints(0, 1, 1, 1,
								0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 270, 5,
										0), 0, 0));
				m_bottomPanel
						.add(m_backButton, new GridBagConstraints(1, 1, 1, 1,
								0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 5,
										20), 0, 0));
				m_backButton.setComponentOrientation(cOrient);
				m_nextButton.setComponentOrientation(cOrient);
			}
			else
			{
				m_bottomPanel
						.add(m_backButton, new GridBagConstraints(0, 1, 1, 1,
								0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 270, 5,
										0), 0, 0));
				m_bottomPanel
						.add(m_nextButton, new GridBagConstraints(1, 1, 1, 1,
								0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 5,
										20), 0, 0));
			}

			m_finishButton = new JButton(WcmResourceString.s_finish);
			m_finishButton.setMnemonic(WcmStringUtil
					.stringToMnemonic(WcmResourceString.s_finishNMonic));
			m_finishButton.addActionListener(this);
			m_bottomPanel.add(m_finishButton, new GridBagConstraints(2, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 0, 0));

			m_cancelButton = new JButton(WcmResourceString.s_cancel);
			m_cancelButton.setMnemonic(WcmStringUtil
					.stringToMnemonic(WcmResourceString.cancelMonic));
			m_cancelButton.addActionListener(this);
			m_bottomPanel.add(m_cancelButton, new GridBagConstraints(3, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

			// The bottom row spans two columns with a vertical weight of 0.2, so it gets a small
			// share of extra height compared with the middle panel's 1.0.
			m_parentPanel.add(m_bottomPanel, new GridBagConstraints(0, 2, 2, 1,
					1.0, 0.2, GridBagConstraints.SOUTH,
					GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0,
					0));
			// Start out from the first panel.
			setButtonStatus();
		}
		catch (Exception ex)
		{
			// Layout failures are logged and rethrown, so no partly built dialog is returned.
			System.out.println("initLayout exception on "
					+ directoryItem.getLabel() + " " + ex.getMessage());
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	private void setButtonStatus()
	{
		try
		{
			// Only indexes 0 and 1 have cases, and any other value leaves the buttons and banner
			// as they were. Each case empties the banner document, then writes the page's header
			// in bold and its body in plain text.
			switch (m_middlePanelIndex)
			{
			case 0:
				// There is no page before the properties page, so Back is disabled.
				m_backButton.setEnabled(false);
				m_nextButton.setEnabled(true);
				m_finishButton.setEnabled(true);
				m_cancelButton.setEnabled(true);
				m_doc.remove(0, m_doc.getLength());
				m_doc.insertString(m_doc.getLength(),
						WcmResourceString.w_propertiesInstrHeader
								.toString(WcmResourceString.s_folder),
						m_boldBlackText);
				m_doc.insertString(m_doc.getLength(),
						WcmResourceString.w_propertiesInstrBody
								.toString(WcmResourceString.s_folder),
						m_plainBlackText);
				break;
			case 1:
				m_backButton.setEnabled(true);
				// The security page is the last one, so Next is disabled.
				m_nextButton.setEnabled(false);
				m_finishButton.setEnabled(true);
				m_cancelButton.setEnabled(true);
				m_doc.remove(0, m_doc.getLength());
				m_doc.insertString(m_doc.getLength(),
						WcmResourceString.s_securityInstrHeader,
						m_boldBlackText);
				m_doc.insertString(m_doc.getLength(),
						WcmResourceString.w_securityInstrBody
								.toString(WcmResourceString.s_folder),
						m_plainBlackText);
				break;
			default:
			}
		}
		catch (Exception ex)
		{
			// Failures from the document edits are printed and swallowed, so a bad banner text
			// never stops page navigation.
			System.out.println("setButtonStatus exception on "
					+ ex.getMessage());
		}
	}

	private void performBackButton()
	{
		// The index is decremented every time after previousPage. Back is disabled on page 0,
		// which keeps the index from going below 0.
		m_middlePanel.previousPage();
		m_middlePanelIndex--;
		setButtonStatus();
	}

	private boolean performNextButton()
	{
		boolean result = false;

		try
		{
			// The index advances only when nextPage returns true. If nextPage throws, the message
			// is shown and false is returned, and Finish uses that result to stay open.
			result = m_middlePanel.nextPage();
			// only set the button status if we were actually able to move to
			// the next page...
			if (result)
			{
				m_middlePanelIndex++;
				setButtonStatus();
			}
		}
		catch (Exception ex)
		{
			WcmErrorUtil.showErrorMessage(this, ex.getLocalizedMessage(),
					getTitle());
		}

		return result;
	}

	private void performFinishButton()
	{
		boolean b_resumeAddFolder = false;
		// On page 0, Finish first performs the Next step. If nextPage returns false or throws,
		// Finish stops and leaves the dialog open. From page 1 it goes straight to creation.
		if ((m_middlePanelIndex <= 0) && (!performNextButton()))
		{
			return;
		}
		// Call action on the designated object.
		try
		{
			// The target folder, class, properties and permissions are all gathered before
			// addSubFolder. Any exception while gathering them lands in the same catch as a failed
			// create.
			Folder fld = getCreateInFolder();
			m_classDesc = m_middlePanel.getDocClass();
			Properties props = m_middlePanel.getProperties();
			Permissions perms = getAddNewPermissions();
			m_createdFolder = fld.addSubFolder(m_middlePanel
					.getNewFolderName(), m_classDesc.getId(), props, perms);
			// Success sets status 0, and the finally block then hides and disposes the dialog.
			m_status = 0;
		}
		catch (Exception ex)
		{
			System.out.println("performFinishButton exception "
					+ ex.getMessage());

			WcmErrorUtil.showErrorMessage(this, WcmResourceString.s_failAction
					.toString(ex.getMessage()), getTitle());
			// After the error message the user chooses. No keeps the wizard open for another try
			// by setting b_resumeAddFolder, which the finally block checks. Yes sets status -1,
			// and the dialog is hidden and disposed.
			int ret = JOptionPane.showConfirmDialog(this,
					WcmResourceString.s_abortAddFolder,
					WcmResourceString.s_confirmAbort, JOptionPane.YES_NO_OPTION);
			if (ret == JOptionPane.NO_OPTION)
			{
				b_resumeAddFolder = true;
				return;
			}
			m_status = -1;
			return;
		}
		finally
		{
			if (!b_resumeAddFolder)
			{
				setVisible(false);
				super.dispose();
			}
		}
	}

	private void performCancelButton()
	{
		// Cancel hides the dialog but does not dispose it, unlike Finish, and reports status 1.
		setVisible(false);
		m_status = 1;
	}

	/**
	 * Switches this dialog to the wait cursor; restoreCursor puts the default cursor back.
	 */
	public void setWaitCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void restoreCursor()
	{
		setCursor(Cursor.getDefaultCursor());
	}

	// Get the location where we will create the new folder.
	private Folder getCreateInFolder() throws WcmException
	{
		// An object store target resolves to its root folder, and a folder target is used as it
		// is. Anything else, including a null object, fails both instanceof checks and throws.
		ReadableMetadataObject wcmObject = m_directoryItem.getWcmObject();
		if (wcmObject instanceof ObjectStore)
		{
			return ((ObjectStore) wcmObject).getRootFolder();
		}
		if (wcmObject instanceof Folder)
		{
			return (Folder) wcmObject;
		}
		throw new WcmException("client.WcmDlgAddFolderWizard.invalidType",
				"Internal error:Invalid item type");
	}

	/**
	 * Returns the folder made by the last successful Finish, or null if none was created.
	 */
	public Folder getCreatedFolder()
	{
		return m_createdFolder;
	}

	private Permissions getAddNewPermissions() throws WcmException
	{
		WcmSecurityPanel secPanel = m_middlePanel.getSecurityPanel();
		// Without a security panel no permissions can be read. Creation is stopped with an
		// exception, which performFinishButton reports to the user.
		if (secPanel == null)
		{
			throw new WcmException(
					"client.WcmDlgAddWizard.InvalidSecurityPanel",
					"Internal Error - Invalid Security Panel");
		}
		return secPanel.getPermissions();
	}
}
