package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.CannotDetokenizeException;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.client.search.ui.WcmPasteXML;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWSessionInfo;
import filenet.vw.toolkit.utils.VWWindowAdapter;
import filenet.vw.toolkit.utils.datatransfer.IVWCBData;
import filenet.vw.toolkit.utils.datatransfer.VWTransferable;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Displays a wizard used to add a new document or to check in a reserved
 * document.
 * 
 */
public class WcmDlgAddWizard extends VWModalDialog implements WcmDlg, ActionListener, IVWFrameInterface
{
	/**
	 * m_wizardType selects the page sequence in setButtonStatus and the branch in checkinDocument.
	 * Only the check-in constructors change it from TYPE_ADDWIZARD.
	 */
	public static final int TYPE_ADDWIZARD = 0;
	public static final int TYPE_CHECKINWIZARD = 1;
	public static final int TYPE_ADDFOLDERWIZARD = 2;
	// Layout parameters
	private static final java.awt.Dimension HSTRUT5 = new java.awt.Dimension(5, 1);
	private static final java.awt.Dimension HSTRUT15 = new java.awt.Dimension(15, 1);

	// GUI controls
	private Container m_mainContainer;
	private Container m_parentPanel;
	private WcmDlgAddWizardMiddlePanel m_middlePanel;
	private JPanel m_leftPanel;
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
	 * Status returned by showDialog: 0 after a successful finish, -1 after a failed one, 1 on
	 * cancel. It starts at 1, so closing any other way also reports 1.
	 */
	private int m_status = 1; // button return status
	// execution
	private InputStream m_data; // local file data to add/check in
	private FileInputStream m_localFile; // the local file this dialog opened, closed when it ends
	private long m_dataSize; // size of the data file
	/**
	 * Page index. Add wizard: 0 folder, 1 properties, 2 security. Check-in wizard: 0 properties, 1
	 * security.
	 */
	private int m_middlePanelIndex;
	private WcmDlgItemImpl m_newDocItem; // dialog item
	private com.fentanix.wcm.api.Document m_newObj; // checked in object
	private String m_mimeType; // MIME type of data
	private int m_wizardType = 0;
	private ObjectStore m_objStoreObj;
	private WcmDlgItemImpl m_networkItem;
	private String m_filename;
	private WcmDlgItem m_contextItem;//Context item for where folder should be preselected
	private VWTransferable m_transferData;
	private WcmDlgClassDescItem m_classItem;
	private Session m_sess = null;
	private VWSessionInfo m_VWSessionInfo;

	/**
	 * AddWizard constructor.
	 * 
	 * @param parent The parent frame.
	 * @param scopeItem The item used define the "scope" used when search for a
	 *            particular folder.
	 * @param contextItem The item that will be the default selection for the
	 *            wizard.
	 * @param docContents The stream containing the data to add.
	 * @param contentSize The length of the docContents.
	 * @param docClass The class to add to
	 * @param props List of properties to set on the new document object.
	 */
	public WcmDlgAddWizard(java.awt.Frame parent, WcmDlgItem scopeItem, WcmDlgItem contextItem,
			java.io.InputStream docContents, long contentSize,
			com.fentanix.wcm.api.ClassDescription docClass, com.fentanix.wcm.api.Properties props)
			throws WcmException
	{
		// Setup the parent frame.
		super(parent);
		// Check for null arguments.
		if (scopeItem == null || docContents == null || docClass == null)
		{
			throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException",
					"Invalid null input parameters");
		}

		// The wizard can only be used with content of class Document
		if (!docClass.isSubclassOf("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}"))
		{
			throw new WcmException("client.WcmDlgAddWizard.UnsupportedClassException",
					"Unsupported Class Exception");
		}
		// m_classItem must be set before initLayout, which reads getIsHidden() and the class name
		// for the intro text.
		m_classItem = new WcmDlgClassDescItem(docClass);
		m_data = docContents;
		m_dataSize = contentSize;
		// get a session from the scope item
		if (scopeItem instanceof WcmDlgItemImpl)
		{
			WcmDlgItemImpl impl = (WcmDlgItemImpl) scopeItem;
			m_sess = WcmDlgItemImpl.getSession();
		}
		// The scope object's session is used only when WcmDlgItemImpl.getSession() gave nothing.
		if(m_sess == null && scopeItem.getWcmObject() != null)
		{
			m_sess = scopeItem.getWcmObject().getSession();
		}
		// Layout the wizard pages.
		initLayout(scopeItem, getContextDirectory(contextItem), props);

		// This handles window closing. Remove this if you want nothing to
		// happen when the user clicks the X.
		addWindowListener(new VWWindowAdapter(this));
		// Save and clear any paste XML data on the clipboard
		saveClipboardData();
	}

	/**
	 * AddWizard constructor.
	 * 
	 * @param parent The parent frame.
	 * @param scopeItem The item used define the "scope" used when search for a
	 *            particular folder.
	 * @param contextItem The item that will be the default selection for the
	 *            wizard.
	 * @param docContents The stream containing the data to add.
	 * @param contentSize The length of the docContents.
	 * @param classId The class to add to
	 * @param props List of properties to set on the new document object.
	 */
	public WcmDlgAddWizard(java.awt.Frame parent, WcmDlgItem scopeItem, WcmDlgItem contextItem,
			java.io.InputStream docContents, long contentSize, String classId,
			com.fentanix.wcm.api.Properties props) throws WcmException
	{
		// Setup the parent frame.
		super(parent);
		// Check for null arguments.
		if (scopeItem == null || docContents == null || classId == null)
		{
			throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException",
					"Invalid null input parameters");
		}
		m_data = docContents;
		m_dataSize = contentSize;
		// get a session from the scope item
		if (scopeItem instanceof WcmDlgItemImpl)
		{
			WcmDlgItemImpl impl = (WcmDlgItemImpl) scopeItem;
			m_sess = WcmDlgItemImpl.getSession();
		}
		// When the scope item has a WCM object, its session replaces the one from
		// WcmDlgItemImpl.getSession().
		if(scopeItem.getWcmObject() != null)
		{
			m_sess = scopeItem.getWcmObject().getSession();
		}
		// scopeItem must be a WcmDlgItemImpl here, or this cast throws ClassCastException.
		m_classItem = new WcmDlgClassDescItem(classId, (WcmDlgItemImpl)scopeItem);
		// Layout the wizard pages.
		initLayout(scopeItem, getContextDirectory(contextItem), props);

		// This handles window closing. Remove this if you want nothing to
		// happen when the user clicks the X.
		addWindowListener(new VWWindowAdapter(this));
		// Save and clear any paste XML data on the clipboard
		saveClipboardData();
	}

	/**
	 * AddWizard constructor for checkin.
	 * 
	 * @param parent The parent frame.
	 * @param sess The session.
	 * @param objStoreId The id of the objectStore that contains the document.
	 * @param docId The id of the document to check in.
	 * @param docContents The stream containing the data to add.
	 * @param contentSize The length of the docContents.
	 * @param objType To Find the Type of Object
	 */
	public WcmDlgAddWizard(java.awt.Frame parent, com.fentanix.wcm.api.Session sess,
			String objStoreId, String docId, java.io.InputStream docContents, long contentSize,
			int objType) throws WcmException
	{
		// Setup the parent frame.
		super(parent);
		// Check for null arguments.
		if (sess == null || objStoreId == null || docId == null)
		{
			throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException",
					"Invalid null input parameters");
		}
		m_wizardType = TYPE_CHECKINWIZARD;
		m_data = docContents;
		m_dataSize = contentSize;
		m_sess = sess;
		// For the checkin the required data will be:
		// 1. the document to check out; checkout
		ObjectStore objStoreObj = ObjectFactory.getObjectStore(objStoreId, sess);
		BaseObject bsObj = objStoreObj.getObject(objType, docId);
		if (bsObj instanceof com.fentanix.wcm.api.Document)
		{
			m_newObj = (com.fentanix.wcm.api.Document) bsObj;
		}
		else
		{
			throw new WcmException("client.WcmDlgAddWizard.InvalidDocumentException",
					"Invalid document {0}", docId);
		}
		try
		{
			// When VersionStatus is not 3, the reservation object is checked in instead of the
			// object passed in.
			if (m_newObj.getPropertyIntValue("VersionStatus") != 3)
			{
				m_newObj = m_newObj.getReservation();
			}
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmDlgAddWizard.PropertyNotFound",
					"Property Not Found {0}", e.getMessage());
		}
		if (m_newObj == null)
		{
			throw new WcmException("client.WcmDlgAddWizard.FailGetReservation",
					"{0}", WcmResourceString.s_objectAlreadyCheckedin);
		}
		m_newDocItem = new WcmDlgItemImpl(m_newObj, 4);

		// 2. MimeType of the doc
		com.fentanix.wcm.api.Document cv = m_newObj.getVersionSeries().getCurrentVersion();
		try
		{
			// The MIME type comes from the current version of the version series, not from the
			// reservation.
			m_mimeType = cv.getPropertyStringValue("MimeType");
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmDlgAddWizard.FailInitCheckin",
					"Failed to initialize checkin. Exception {0}.", e.getMessage());
		}
		m_classItem = new WcmDlgClassDescItem (m_newDocItem.getClassDescription());
		
		// 3. local file data to add/check in
		if (docContents == null)
		{
			java.awt.FileDialog fileDlg = new java.awt.FileDialog(parent,
					WcmResourceString.s_checkinTitle);
			fileDlg.setMode(FileDialog.LOAD);
			fileDlg.setVisible(true);
			// If the user cancels the file dialog, m_filename is null and m_data stays null.
			m_filename = fileDlg.getFile();
			if (m_filename != null)
			{
				openLocalFile(fileDlg.getDirectory() + m_filename);
			}
		}
		else
		{
			com.fentanix.wcm.api.TransportInputStream tIS = cv.getContent();
			// With caller-supplied content, the filename shown is taken from the current version's
			// existing content.
			m_filename = tIS.getFilename();
		}
		initLayout(null, null, null);

		// This handles window closing. Remove this if you want nothing to
		// happen when the user clicks the X.
		addWindowListener(new VWWindowAdapter(this));
		// Save and clear any paste XML data on the clipboard
		saveClipboardData();
	}

	/**
	 * AddWizard constructor for checkin.
	 * 
	 * @param parent The parent frame.
	 * @param netItem The dialog item
	 * @param obj The document to check in.
	 * @param docContents The stream containing the data to add.
	 * @param contentSize The length of the docContents.
	 * @param props List of properties to set on the document object.
	 */
	public WcmDlgAddWizard(java.awt.Frame parent, WcmDlgItem netItem,
			com.fentanix.wcm.api.BaseObject obj, java.io.InputStream docContents, long contentSize,
			com.fentanix.wcm.api.Properties props) throws WcmException
	{
		// Setup the parent frame.
		super(parent);
		// Check for null arguments.
		if (obj == null)
		{
			throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException",
					"Invalid null input parameters");
		}
		// netItem may be null. It is used only for marking the object store dirty after check-in.
		m_networkItem = (WcmDlgItemImpl) netItem;
		m_wizardType = TYPE_CHECKINWIZARD;
		m_data = docContents;
		m_dataSize = contentSize;
		// For the checkin the required data will be:
		// 1. the document to check out; checkout
		if (obj instanceof com.fentanix.wcm.api.Document)
		{
			m_newObj = (com.fentanix.wcm.api.Document) obj;
		}
		else
		{
			throw new WcmException("client.WcmDlgAddWizard.InvalidDocumentException",
					"Invalid document {0}", obj);
		}
		try
		{
			if (m_newObj.getPropertyIntValue("VersionStatus") != 3)
			{
				m_newObj = m_newObj.getReservation();
				// If a reservation cannot be obtained, the dialog fails with the
				// already-checked-in message.
				if (m_newObj == null)
				{
					throw new WcmException("client.WcmDlgAddWizard.FailGetReservation",
							"{0}", WcmResourceString.s_objectAlreadyCheckedin);
				}
			}
		}
		catch (com.fentanix.wcm.api.PropertyNotFoundException e1)
		{
			throw new WcmException("client.WcmDlgAddWizard.PropertyNotFound",
					"Property Not Found {0}", e1.getMessage());
		}
		m_newDocItem = new WcmDlgItemImpl(m_newObj, 4);
		m_sess = m_newObj.getSession();
		// 2. MimeType of the doc
		com.fentanix.wcm.api.Document cv = m_newObj.getVersionSeries().getCurrentVersion();
		try
		{
			m_mimeType = cv.getPropertyStringValue("MimeType");
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmDlgAddWizard.FailInitCheckin",
					"Failed to initialize checkin. Exception {0}.", e.getMessage());
		}
		m_classItem = new WcmDlgClassDescItem (m_newDocItem.getClassDescription());
		
		// 3. local file data to add/check in
		if (docContents == null)
		{
			java.awt.FileDialog fileDlg = new java.awt.FileDialog(parent,
					WcmResourceString.s_checkinTitle);
			fileDlg.setMode(FileDialog.LOAD);
			fileDlg.setVisible(true);
			m_filename = fileDlg.getFile();
			if (m_filename != null)
			{
				openLocalFile(fileDlg.getDirectory() + m_filename);
			}
		}
		else
		{
			com.fentanix.wcm.api.TransportInputStream tIS = cv.getContent();
			m_filename = tIS.getFilename();
		}
		initLayout(null, null, props);

		// This handles window closing. Remove this if you want nothing to
		// happen when the user clicks the X.
		addWindowListener(new VWWindowAdapter(this));
		// Save and clear any paste XML data on the clipboard
		saveClipboardData();
	}

	/**
	 * Gets the ID of the selected document class
	 * 
	 * @return The ID of the selected class.
	 */
	public String getDocClassId()
	{
		return m_middlePanel.getDocClassId();
	}

	/**
	 * Gets the file name of the selected file
	 * 
	 * @return The filename of the selected class.
	 */
	public String getDocFileName()
	{
		return m_middlePanel.getDocFileName();
	}

	/**
	 * Resets the values of the wizard pages (from the WcmDlg Interface)
	 * 
	 * @throws WcmException
	 */
	public void resetValues() throws WcmException
	{
		m_middlePanel.resetValue();
	}

	/**
	 * Sets the selected button text (from the WcmDlg Interface); not used.
	 * 
	 */
	public void setButtonText(String buttonText)
	{
		return;
	}

	/**
	 * Sets the selected button mnemonic (from the WcmDlg Interface); not used.
	 * 
	 */
	public void setButtonMnemonic(String MnemoicText)
	{
		return;
	}

	/**
	 * Sets the selected button tool tip text (from the WcmDlg Interface); not
	 * used.
	 * 
	 */
	public void setButtonTooltip(String tooltipText)
	{
		return;
	}

	/**
	 * Set the default browse mode (from the WcmDlg Interface); not used.
	 * 
	 */
	public void setBrowseMode(int mode)
	{
		return;
	}

	/**
	 * Displays the AddWizard (from the WcmDlg Interface)
	 * 
	 * @param parent Parent container for the dialog.
	 * @return The button that was pressed - (CANCEL or OK).
	 * @throws WcmException
	 */
	public int showDialog(Container parent) throws WcmException
	{
		resetValues();
		show();
		SwingUtilities.updateComponentTreeUI(this);
		// The returned status is whatever the button handlers left when the dialog was hidden.
		return m_status;
	}

	/**
	 * Gets the selected item from the Wizard Dialog. (from WcmDlg interface)
	 * 
	 * @return The selected item.
	 */
	public WcmDlgItem getSelectedItem()
	{
		// For the add wizard this is null until a check-in succeeds. For check-in it is the
		// reserved document's item from construction.
		return m_newDocItem;
	}

	/**
	 * Gets the selection mode from the Wizard Dialog. (from WcmDlg interface)
	 * 
	 * @return always returns 0
	 */
	public int getSelectedMode()
	{
		return 0;
	}

	/**
	 * Sets the MIME-type of the input stream. (from WcmDlg interface)
	 * 
	 * @param mimeType The MIME type of the document.
	 */
	public void setMimeType(String mimeType)
	{
		m_mimeType = mimeType;
		return;
	}

	/**
	 * Set the object stores to be shown in the tree; not used.
	 * 
	 */
	public void setVisibleObjectStores(ObjectStores objStores)
	{
		return;
	}

	/**
	 * Event handling for button pressed.
	 * 
	 * @param event - the source of the actionEvent
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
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

	/**
	 * Closing with the window's X hides the dialog and restores the clipboard. It does not change
	 * m_status.
	 */
	public void windowClosing(WindowEvent event)
	{
		setVisible(false);
		restoreClipboardData();
		closeLocalFile();
	}

	public void setEnableNext(boolean enable)
	{
		m_nextButton.setEnabled(enable);
	}

	public void setRequestFocusNext()
	{
		m_nextButton.requestFocus();
	}

	public WcmDlgItem getContextItem()
	{
		return m_contextItem;
	}
    public void setContextItem(WcmDlgItem contextItem)  { m_contextItem = contextItem; }

	/*
	 * Sets up the layout of the various stages of the wizard.
	 */
	private void initLayout(WcmDlgItem scopeItem, WcmDlgItem contextItem,
			com.fentanix.wcm.api.Properties props)
	{
		String fontName = WcmResourceString.s_secPanelBannerFont;
		Integer fontSize = null;

		try
		{
            m_contextItem = contextItem;
			setVisible(false);
			// Create wizard panel.
			Dimension dim = com.fentanix.wcm.toolkit.client.util.WcmStringUtil
					.stringToDimension(WcmResourceString.s_addWizardDim);
			if (dim == null)
			{
				// 640 x 410 is used when the wizard size resource cannot be parsed.
				dim = new Dimension(640, 410);
			}
			setSize(dim);

			// Top, middle and bottom panels are stacked in the content pane
			m_parentPanel = getContentPane();
			m_parentPanel.setLayout(new GridBagLayout()); // use GridBag
			GridBagConstraints c = new GridBagConstraints();



			m_topPanel = new JPanel();
			m_topPanel.setLayout(new BoxLayout(m_topPanel, BoxLayout.X_AXIS));
			m_topPanel.setBackground(Color.white);
			m_topPanel.setBorder(BorderFactory.createLineBorder(Color.black));
			dim = com.fentanix.wcm.toolkit.client.util.WcmStringUtil
					.stringToDimension(WcmResourceString.s_introductionPaneDim);
			if (dim == null)
			{
				dim = new Dimension(410, 56);
			}
			m_topPanel.setMinimumSize(dim);
			m_introBody = new JTextPane();
			try
			{
				// If the font size resource is not a valid integer, 12 is used. If the font name
				// is empty, plain Arial 12 is used instead.
				fontSize = new Integer(WcmResourceString.s_secPanelBannerFontSize);
			}
			catch (Exception e)
			{
				fontSize = new Integer(12);
			}

			if (fontName != null && fontName.length() != 0 && fontSize != null)
			{
				m_introBody.setFont(new Font(fontName, Font.PLAIN, fontSize.intValue()));
			}
			else
			{
				m_introBody.setFont(new Font("Arial", Font.PLAIN, 12));
			}
			m_introBody.setBackground(Color.white);
			// The intro pane is disabled so the user cannot edit the instruction text.
			m_introBody.disable();
			m_boldBlackText = new SimpleAttributeSet();
			StyleConstants.setForeground(m_boldBlackText, Color.black);
			StyleConstants.setBold(m_boldBlackText, true);
			m_plainBlackText = new SimpleAttributeSet();
			StyleConstants.setForeground(m_plainBlackText, Color.black);
			StyleConstants.setBold(m_plainBlackText, false);

			m_doc = m_introBody.getDocument();
			String sObjName = getClassName();
			m_doc.insertString(m_doc.getLength(), WcmResourceString.w_selectFolderInstrHeader.toString(sObjName),
					m_boldBlackText);
			if (!m_classItem.getIsHidden())
			{
				m_doc
						.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody1,
								m_plainBlackText);
			}
			else
			{
				m_doc
						.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody2,
								m_plainBlackText);
			}
			m_topPanel.add(Box.createRigidArea(HSTRUT5));
			m_topPanel.add(m_introBody);
			JLabel image = new JLabel(WcmImageLoader.createImageIcon("action/button/AddDocument32.gif"));
			m_topPanel.add(image);
			m_topPanel.add(Box.createRigidArea(HSTRUT15));

			m_parentPanel.add(m_topPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 10, 5,
							10), 0, 0));

			// Add the middle panel here
			if (m_wizardType == TYPE_ADDWIZARD)
			{
				m_middlePanel = new WcmDlgAddWizardMiddlePanel(this, scopeItem, contextItem,
						m_classItem, props);
			}
			else
			{
				m_middlePanel = new WcmDlgAddWizardMiddlePanel(this, m_classItem, m_newDocItem, props, m_filename);
			}
			m_parentPanel.add(m_middlePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 10, 5,
							10), 0, 0));
			m_bottomPanel = new JPanel();
			m_bottomPanel.setLayout(new GridBagLayout());

			m_bottomPanel.add(new JLabel(WcmImageLoader.createImageIcon("misc/Border.gif")), new GridBagConstraints(0,
					0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 5, 0), 0, 0));

			m_backButton = new JButton(WcmResourceString.s_backButtonText);
			m_backButton.setMnemonic(com.fentanix.wcm.toolkit.client.util.WcmStringUtil
					.stringToMnemonic(WcmResourceString.s_backNMonic));
			m_backButton.addActionListener(this);
			m_nextButton = new JButton(WcmResourceString.s_nextButtonText);
			m_nextButton.setMnemonic(com.fentanix.wcm.toolkit.client.util.WcmStringUtil
					.stringToMnemonic(WcmResourceString.s_nextNMonic));
			m_nextButton.addActionListener(this);
			// With no session, or no readable locale, the layout falls back to left-to-right.
			Locale theLocale = getLocaleFromSession(m_sess);
			ComponentOrientation cOrient= null;
			if( theLocale != null )
			{
				cOrient = ComponentOrientation.getOrientation(theLocale);
			}
			// In a right-to-left locale, Next goes in column 0 and Back in column 1. The 270-pixel
			// left inset stays with column 0, so the visual order flips but the spacing does not.
			if( cOrient != null && cOrient == ComponentOrientation.RIGHT_TO_LEFT )
			{
				// RTL.. reverse Next and Back positions
				m_bottomPanel.add(m_nextButton, new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(0,270,5,0),0,0));
				m_bottomPanel.add(m_backButton, new GridBagConstraints(1,1,1,1,0.0,0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 0, 0));
				m_backButton.setComponentOrientation( cOrient );
				m_nextButton.setComponentOrientation( cOrient );
			}
			else	// Assume Left-to-right
			{
				m_bottomPanel.add(m_backButton, new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(0,270,5,0),0,0));
				m_bottomPanel.add(m_nextButton, new GridBagConstraints(1,1,1,1,0.0,0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 0, 0));
			}

			m_finishButton = new JButton(WcmResourceString.s_finish);
			m_finishButton.setMnemonic(com.fentanix.wcm.toolkit.client.util.WcmStringUtil
					.stringToMnemonic(WcmResourceString.s_finishNMonic));
			m_finishButton.addActionListener(this);
			m_bottomPanel.add(m_finishButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 0,
					0));
			m_cancelButton = new JButton(WcmResourceString.s_cancel);
			m_cancelButton.setMnemonic(com.fentanix.wcm.toolkit.client.util.WcmStringUtil
					.stringToMnemonic(WcmResourceString.cancelMonic));
			m_cancelButton.addActionListener(this);
			m_bottomPanel.add(m_cancelButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

			m_parentPanel.add(m_bottomPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.2,
					GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 0,
							10), 0, 0));
			setButtonStatus();
		}
		catch (Exception ex)
		{
			System.out.println("initLayout exception on " + (contextItem != null ? contextItem.getLabel() : null) + " "
					+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Uses com.fentanix.wcm.api.Session.fromToken to get locale. and the locale
	 * string is not very simple.
	 * 
	 * @see com.fentanix.wcm.api.Session#fromToken(String)
	 */
	public static Locale getLocaleFromSession(Session sess)
	{
		Locale loc = null;
		try
		{
			if (sess == null)
			{
				return loc;
			}

			HashMap smap = sess.fromToken(sess.getToken());
			try
			{
				// Any failure reading or parsing the locale entry is swallowed and leaves loc
				// null.
				String strLoc = (String) smap.get("locale");
				String strCountry = "";
				String strLanguage = "";
				if (strLoc != null)
				{
					// The locale string is split on underscores. "en_US" gives nfirst_=2,
					// nsec_=-1, so language "en" and country "US". "en_US_POSIX" gives nsec_=5, so
					// country "US" and the rest is dropped. "fr" gives nfirst_=-1, so language
					// becomes "fr" and country stays empty.
					int nfirst_ = strLoc.indexOf("_");
					int nsec_ = strLoc.indexOf("_", (nfirst_ + 1));
					if (nfirst_ > 0)
					{
						strLanguage = strLoc.substring(0, nfirst_);
					}
					else if (nfirst_ < 0)
					{
						strLanguage = strLoc;
					}
					if (nsec_ > 0)
					{
						strCountry = strLoc.substring((nfirst_ + 1), nsec_);
					}
					else if (nfirst_ >= 0)
					{
						strCountry = strLoc.substring((nfirst_ + 1));
					}

					loc = new Locale(strLanguage, strCountry);
				}
			}
			catch (Exception excp)
			{
			}
		}
		catch (CannotDetokenizeException cde)
		{
		}
		// Null is returned for a null session, an undecodable token, a missing "locale" entry or a
		// parse failure.
		return loc;
	}

	private void setButtonStatus()
	{
		try
		{
			String sObjName = getClassName();
			if (m_wizardType == TYPE_ADDWIZARD)
			{
				switch (m_middlePanelIndex)
				{
				case 0: // The first page (select folder)
					m_backButton.setEnabled(false);
					// On the folder page, Next is enabled only once a context folder exists.
					// getContextDirectory returns null when no context item was given.
					m_nextButton.setEnabled(m_contextItem != null);
					m_finishButton.setEnabled(false);
					m_cancelButton.setEnabled(true);
					m_doc.remove(0, m_doc.getLength());
					m_doc.insertString(m_doc.getLength(), WcmResourceString.w_selectFolderInstrHeader.toString(sObjName),
							m_boldBlackText);
					if (!m_classItem.getIsHidden())
					{
						m_doc.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody1,
								m_plainBlackText);
					}
					else
					{
						m_doc.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody2,
								m_plainBlackText);
					}
					break;
				case 1: // Middle pane (properties)
					m_backButton.setEnabled(true);
					m_nextButton.setEnabled(true);
					m_finishButton.setEnabled(true);
					m_cancelButton.setEnabled(true);
					// On the add wizard's properties page, Enter triggers Finish.
					getRootPane().setDefaultButton(m_finishButton);
					m_finishButton.setSelected(true);
					m_doc.remove(0, m_doc.getLength());
					m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrHeader.toString(sObjName),
							m_boldBlackText);
					m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrBody.toString(sObjName),
							m_plainBlackText);
					break;
				case 2: // Security Panel
					m_backButton.setEnabled(true);
					m_nextButton.setEnabled(false);
					m_finishButton.setEnabled(true);
					m_cancelButton.setEnabled(true);
					m_doc.remove(0, m_doc.getLength());
					m_doc.insertString(m_doc.getLength(), WcmResourceString.s_securityInstrHeader,
							m_boldBlackText);
					m_doc.insertString(m_doc.getLength(), WcmResourceString.w_securityInstrBody.toString(sObjName),
							m_plainBlackText);
					break;
				}
			}
			else
			{
				switch (m_middlePanelIndex)
				{
				case 0: // Middle pane (properties)
					m_backButton.setEnabled(false);
					m_nextButton.setEnabled(true);
					m_finishButton.setEnabled(true);
					m_cancelButton.setEnabled(true);
					m_doc.remove(0, m_doc.getLength());
					m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrHeader.toString(sObjName),
							m_boldBlackText);
					m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrBody.toString(sObjName),
							m_plainBlackText);
					break;
				case 1: // Security Panel
					m_backButton.setEnabled(true);
					m_nextButton.setEnabled(false);
					m_finishButton.setEnabled(true);
					m_cancelButton.setEnabled(true);
					m_doc.remove(0, m_doc.getLength());
					m_doc.insertString(m_doc.getLength(), WcmResourceString.s_securityInstrHeader,
							m_boldBlackText);
					// On the check-in security page, the body text depends on whether the security
					// panel allows changes.
					if (m_middlePanel.isSecurityModifiable())
						m_doc.insertString(m_doc.getLength(), WcmResourceString.w_securityInstrBody.toString(sObjName),
								m_plainBlackText);
					else
						m_doc.insertString(m_doc.getLength(), WcmResourceString.w_securityROInstrBody.toString(sObjName),
								m_plainBlackText);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("setButtonStatus exception on " + ex.getMessage());
		}
	}

	/*
	 * Should allow the user to back up a step.
	 */
	private void performBackButton()
	{
		m_middlePanel.previousPage();
		// Back is disabled on the first page, which keeps the index from going below 0.
		m_middlePanelIndex--;
		setButtonStatus();
	}

	private boolean performNextButton()
	{
		boolean result = false;

		try
		{
			result = m_middlePanel.nextPage();
			if (result)
			{
				// The index advances only when the middle panel accepts the page, so it stays in
				// step with the panel.
				m_middlePanelIndex++;
				setButtonStatus();
			}
		}
		catch (Exception ex)
		{
			WcmErrorUtil.showErrorMessage(this, ex.getLocalizedMessage(), getTitle());
		}
		return result;
	}

	/*
	 * Should complete the checkin process and close the window.
	 */
    private void performFinishButton() 
    {
		// On the earlier panes, when user picks on "finish", advance to next pane first
		if (m_wizardType == TYPE_ADDWIZARD && m_middlePanelIndex <= 1
				|| m_wizardType != TYPE_ADDWIZARD && m_middlePanelIndex <= 0)
		{
			// Finish on an earlier page first runs the Next validation and moves on one page. A
			// page that fails validation stops the check-in. On the add wizard, Finish is enabled
			// only from the properties page, so this advances from properties to security. On the
			// check-in wizard, it advances from properties to security.
			if (!performNextButton()) return;
		}
		checkinDocument();
		restoreClipboardData();
    }

	/**
	 * Creates and checks in a new document, or checks in the reserved
	 * document.
	 * 
	 */
	private void checkinDocument()
	{
		String failure = null;
		try
		{
			setWaitCursor();
			WcmDlgItemImpl folderItem = m_middlePanel.getFolder();
			if (m_wizardType == TYPE_ADDWIZARD)
			{
				m_objStoreObj = (ObjectStore) folderItem.getObjectStore().getWcmObject();
				// Add order matters: the object is created with its properties and permissions,
				// then content is attached, then it is filed into the folder, and only then
				// checked in.
				m_newObj = (com.fentanix.wcm.api.Document) m_objStoreObj.createObject(getDocClassId(), m_middlePanel
						.getProperties(), getAddNewPermissions());
				TransportInputStream tIS = new TransportInputStream(m_data);
				if (m_mimeType != null && !m_mimeType.equalsIgnoreCase(""))
				{
					tIS.setMimeType(m_mimeType);
				}
				// getDocFileName must not return null here. An empty name leaves the stream's
				// filename unset.
				if (!m_middlePanel.getDocFileName().equalsIgnoreCase(""))
				{
					tIS.setFilename(m_middlePanel.getDocFileName());
				}
				// A negative m_dataSize leaves the content size unset on the stream. Zero is still
				// passed through.
				if (m_dataSize >= 0)
				{
					tIS.setContentSize(m_dataSize);
				}
				m_newObj.setContent(tIS, false, false);
				try
				{
					m_newObj.file(getTargetFolder(folderItem), true);
				}
				catch (Exception ex)
				{
					// This flag lets the catch block below tell a failure while filing into the
					// folder apart from failures in the other steps. It is set only around file().
					failure = "nonfolder";
					throw ex;
				}
				m_newObj.checkin(false, false);
				m_newDocItem = new WcmDlgItemImpl(m_newObj, 4, folderItem);
				
				//inform the object stores of change ...
				folderItem.setDirty();
			}
			else
			{	
				//user changed class ...
				if(m_classItem != null && !m_classItem.getIsHidden())
				{					
					String oldClassId = m_classItem.getClassDescription().getId();
					String newClassId = m_middlePanel.getNewCheckinClassId();
					// The class is changed only when the class is not hidden and the panel's class
					// id differs ignoring case. For example, "{ABC}" vs "{abc}" does not change
					// it. The document's current permissions are carried over.
					if(newClassId != null && newClassId.compareToIgnoreCase(oldClassId) != 0)
					{
						m_newObj.changeClass(newClassId, null, m_newObj.getPermissions());
					}
 				}
				Properties props = m_middlePanel.getProperties();				
				// Properties are written only when the panel returns at least one. A null or empty
				// collection leaves the document's properties untouched.
				if (props != null && props.size() > 0)
				{
     				m_newObj.setProperties(props);
				}
				if (m_middlePanel.isSecurityModified())
				{
					WcmSecurityPanel secPanel = m_middlePanel.getSecurityPanel();
					setCheckinPermissions(secPanel, m_newObj);
				}
				TransportInputStream tIS = new TransportInputStream(m_data);
				if (m_mimeType != null && !m_mimeType.equalsIgnoreCase(""))
				{
					tIS.setMimeType(m_mimeType);
				}
				if (!m_middlePanel.getDocFileName().equalsIgnoreCase(""))
				{
					tIS.setFilename(m_middlePanel.getDocFileName());
				}
				if (m_dataSize >= 0)
				{
					tIS.setContentSize(m_dataSize);
				}
				m_newObj.setContent(tIS, true, false);
				m_newDocItem = new WcmDlgItemImpl(m_newObj, 4);

				//inform object store that content changed
				if (m_networkItem != null)
				{
					m_networkItem.setObjectStoreDirty(m_newObj.getObjectStoreId());
				}				
			}
			m_status = 0;
		}
		catch (Exception ex)
		{
			System.out.println("performFinishButton exception " + ex.getMessage());
			ex.printStackTrace();
			String message = ex.getMessage();
			if (failure != null && failure.equalsIgnoreCase("nonfolder"))
			{
				if (message != null && message.indexOf("Requested item not found") >= 0)
				{
					WcmErrorUtil.showErrorMessage(this,
							"The destination folder specified in the publishing template no longer exisits",
							getTitle());
				}
				else
				{
					WcmErrorUtil.showErrorMessage(this, message, getTitle());
				}
			}
			else
			{
				WcmErrorUtil.showErrorMessage(this, message, getTitle());
			}
			m_status = -1;
		}
		finally
		{
			restoreCursor();
			closeLocalFile();
			setVisible(false);
			// The dialog is always hidden and disposed, whether the check-in succeeded (m_status
			// 0) or failed (m_status -1).
			super.dispose();
		}
	}

	/*
	 * Cancel the checkin and closes the dialog.
	 */
	private void performCancelButton()
	{
		setVisible(false);
		m_status = 1;
		restoreClipboardData();
		closeLocalFile();
	}

	/*
	 * Open a local file.
	 */
	private void openLocalFile(String filePath)
	{
		try
		{
			if (filePath == null)
			{
				return;
			}
			setWaitCursor();
			m_localFile = new FileInputStream(filePath);
			m_data = m_localFile;
		}
		catch (Exception e)
		{
			// On failure, m_data keeps its previous value and the cursor is still restored.
			WcmErrorUtil.showErrorMessage(m_mainContainer, WcmResourceString.s_failOpen, WcmResourceString.s_fileOpenError);
		}
		restoreCursor();
	}

	private void closeLocalFile()
	{
		try
		{
			if (m_localFile != null)
			{
				m_localFile.close();
			}
		}
		catch (Exception e)
		{
		}
		m_localFile = null;
	}

	/**
	 * Sets the cursor to the wait cursor.
	 */
	public void setWaitCursor()
	{
		this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	}

	/**
	 * Restore the cursor to the default cursor.
	 */
	public void restoreCursor()
	{
		this.setCursor(java.awt.Cursor.getDefaultCursor());
	}

	/**
	 * Set the file name in the Add wizard
	 * 
	 * @param filename The document filename.
	 */
	public void setFilename(String filename) throws WcmException
	{
		if (!validateFilename(filename))
		{
			throw new WcmException("client.WcmDlgDocFolderPanel.InvalidDocName",
					"Filename: {0}, cannot contain any of the following characters" + "\n"
							+ " \\ / : * ? \" < > |", filename);
		}
		m_middlePanel.setDocFileName(filename);
	}

	private WcmDlgItem getContextDirectory(WcmDlgItem contextItem) throws WcmException
	{
		// No context item, just return
		if (contextItem == null)
			return null;

		// Walk up from a document item to its containing directory
		WcmDlgItem dir = contextItem;
		// Up to two levels of type-4 items are walked up to reach the containing item.
		if (dir.getItemType() == 4)
		{
			dir = dir.getParent();
			if (dir.getItemType() == 4)
				dir = dir.getParent();
		}
		// The resolved item must be of type 1, 2 or 3. Any other type throws with the original
		// context item in the message.
		if (dir.getItemType() != 1 && dir.getItemType() != 2
				&& dir.getItemType() != 3)
			throw new WcmException("client.WcmDlg.InvalidInputParam", "Invalid input param {0}",
					contextItem.toString());
		return dir;
	}

	private Permissions getAddNewPermissions() throws WcmException
	{
    	//This will return null if no ACL panel
    	//Other wise the ACL panel will be guaranteed to exist
    	WcmSecurityPanel secPanel = m_middlePanel.getSecurityPanel();
		// For the add wizard, a missing security panel is treated as an error.
		if (secPanel == null)
		{
			throw new WcmException("client.WcmDlgAddWizard.InvalidSecurityPanel",
					"Internal Error - Invalid Security Panel");
		}
		Permissions perms = secPanel.getPermissions();
		
		// An empty permission list is passed to createObject as null rather than as an empty set.
		if (perms.isEmpty())
		{
			return null;
		}
		return perms;
	}

	private void setCheckinPermissions(WcmSecurityPanel secPanel, com.fentanix.wcm.api.Document doc)
	{
		Permissions perms = secPanel.getPermissions();
		doc.setPermissions(perms, "Permissions");
	}

	/**
	 * Remember the paste XML contents of the clipboard and clear it, so that
	 * the clipboard can be restored when the wizard closes.
	 */
	private void saveClipboardData()
	{
		VWTransferable transferData = null;
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable contents = cb.getContents(this);
		// The clipboard is only touched when it holds a VWTransferable whose paste XML content is
		// non-empty. Any other contents are left alone, and m_transferData stays null.
		if (contents != null && (contents instanceof VWTransferable))
		{
			transferData = (VWTransferable) contents;
		}
		if (transferData != null)
		{
			try
			{
				IVWCBData data = (IVWCBData) transferData
						.getTransferData(WcmPasteXML.PASTEXML_DATAFLAVOR);
				// Only re-initialize the clipboard if there's data in it
				String xmlString = data.getContent();
				if (xmlString != null && xmlString.length() > 0)
				{
					m_transferData = transferData;
					// Paste XML is swapped for an empty StringSelection while the wizard is open.
					// The saved transferable is kept in m_transferData so restoreClipboardData can
					// put it back.
					StringSelection emptySelection = new StringSelection("");
					cb.setContents(emptySelection, emptySelection);
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/*
	 * If the wizard didn't use the clipboard, restore its original
	 * contents
	 */
	private void restoreClipboardData()
	{
		try
		{
			if (m_transferData != null)
			{
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable contents = cb.getContents(this);
				// The saved paste XML is put back only if the clipboard still holds an empty
				// StringSelection, meaning nothing else was copied while the wizard was open.
				// Anything copied in the meantime is kept.
				if (contents != null && (contents instanceof StringSelection))
				{
					String str = (String) ((StringSelection) contents)
							.getTransferData(DataFlavor.stringFlavor);
					if (str.length() == 0)
					{
						cb.setContents(m_transferData, m_transferData);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WcmErrorUtil.showErrorMessage(this, ex.getLocalizedMessage(), getTitle());
		}
	}

	/**
	 * Checks to see if a document name is valid.
	 * 
	 * @param docName The document name.
	 * @return true if the document name is valid, otherwise return false.
	 */
	public boolean validateFilename(String docName)
	{
		// These characters are rejected anywhere in the name. For example, "a:b.txt" is invalid.
		// docName must not be null.
		char[] illegalChars = { '\\', '/', ':', '*', '?', '"', '<', '>', '|' };
		for (int i = 0; i < illegalChars.length; i++)
			if (docName.indexOf(String.valueOf(illegalChars[i])) >= 0)
				return false;
		return true;
	}

	/**
	 * Returns the folder that the new document should be filed in.
	 * 
	 * @return the folder in which the new document should be filed.
	 */
	private Folder getTargetFolder(WcmDlgItemImpl item) throws WcmException
	{
		// A type-3 item files into its own folder. A type-2 item files into the object store's
		// root folder.
		if (item.getItemType() == 3)
		{
			return (Folder) item.getWcmObject();
		}
		else if (item.getItemType() == 2)
		{
			return ((ObjectStore) item.getWcmObject()).getRootFolder();
		}
		else
		{
			throw new WcmException("client.WcmDlg.InvalidInputParam", "Invalid input param {0}",
					item.toString());
		}
	}
	
	private String getClassName()
	{
		// Falls back to the generic document label when no class item is set.
		if(m_classItem != null)
		{
			return m_classItem.getClassName();
		}
		else
		{
			return WcmResourceString.s_document;
		}
	}

	public void setVWSessionInfo(VWSessionInfo sessionInfo) 
	{
		m_VWSessionInfo = sessionInfo;
		
	}

	public VWSessionInfo getVWSessionInfo() 
	{
		
		return m_VWSessionInfo;
	}
}
