package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.CannotDetokenizeException;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.client.search.ui.WcmPasteXML;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWWindowAdapter;
import filenet.vw.toolkit.utils.datatransfer.IVWCBData;
import filenet.vw.toolkit.utils.datatransfer.VWTransferable;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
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
 *  WcmDlgAddWizard class, this methods on this class are called to show an
 *  add wizard
 *
 */

public class WcmDlgAddWizard extends VWModalDialog implements WcmDlg, ActionListener, IVWFrameInterface {

    //these types are used when same wizard is used for add and checkin
    public static final int TYPE_ADDWIZARD = 0;
    public static final int TYPE_CHECKINWIZARD = 1;
    public static final int TYPE_ADDFOLDERWIZARD = 2;

    /**
     * Construct a <code>WcmDlgAddWizard</code> object.
     *
     * @param parent The parent comonent. <br>
     * @param scopeItem the current selected scope. <br>
     * @param contextItem the current library tree navigation position. <br>
     * @param docContents the input stream of the document contents. <br>
     * @param contentSize the size of the document contents. <br>
     * @param docClass the document class. <br>
     * @param props initial property values that are to be assigned.
     * @exception WcmException where one of the required parameters is missing.
     */
    public WcmDlgAddWizard(Frame parent, WcmDlgItem scopeItem, WcmDlgItem contextItem, InputStream docContents,
            long contentSize, ClassDescription docClass, Properties props) throws WcmException {
        super(parent);

        // Only these three are required. contextItem and props may be null.
        if ((scopeItem == null) || (docContents == null) || (docClass == null)) {
            throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException", //$NON-NLS-1$
                    "Invalid null input parameters"); //$NON-NLS-1$
        }

        // Support only subclasses of Document
        if (!docClass.isSubclassOf("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}")) { //$NON-NLS-1$
            throw new WcmException("client.WcmDlgAddWizard.UnsupportedClassException", //$NON-NLS-1$
                    "Unsupported Class Exception"); //$NON-NLS-1$
        }

        // m_classItem must be set before initLayout, which reads its class name and hidden flag to
        // build the intro text.
        m_classItem = new WcmDlgClassDescItem(docClass);

        m_data = docContents;
        m_dataSize = contentSize;

        if (scopeItem instanceof WcmDlgItemImpl) {
            WcmDlgItemImpl wcmItem = (WcmDlgItemImpl)scopeItem;
            m_sess = wcmItem.getSession();
        }
        
        // The wcm object's session is used only when the scope item gave none.
        if(m_sess == null && scopeItem.getWcmObject() != null){
        	 m_sess = scopeItem.getWcmObject().getSession();
        }

        initLayout(scopeItem, getContextDirectory(contextItem), props);
        addWindowListener(new VWWindowAdapter(this));

        // Kept last so that an exception earlier in the constructor never leaves the clipboard
        // cleared with no dialog left to restore it.
        saveClipboardData();
    }

    public WcmDlgAddWizard(Frame parent, WcmDlgItem scopeItem, WcmDlgItem contextItem, InputStream docContents,
			long contentSize, String classId, Properties props) throws WcmException {
			super(parent);

			if ((scopeItem == null) || (docContents == null) || (classId == null)) {
			throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException", //$NON-NLS-1$
			"Invalid null input parameters") ;
			}


			m_data = docContents;
			m_dataSize = contentSize;

			if (scopeItem instanceof WcmDlgItemImpl) {
			WcmDlgItemImpl wcmItem = (WcmDlgItemImpl)scopeItem;
			m_sess = wcmItem.getSession();
			}

			// Here the wcm object's session replaces the one from the scope item whenever that
			// object exists.
			if (scopeItem.getWcmObject() != null)
			m_sess = scopeItem.getWcmObject().getSession();

			try{
			// scopeItem must be a WcmDlgItemImpl, or this cast throws a ClassCastException that is
			// not caught here. A WcmException is logged and rethrown.
			m_classItem = new WcmDlgClassDescItem(classId, (WcmDlgItemImpl)scopeItem);
			} catch (WcmException e){
				System.out.println("constructor exception on creating the WcmDlgClassDescItem" + e.getMessage());
				e.printStackTrace(); 
				throw e;
			}
			
			initLayout(scopeItem, getContextDirectory(contextItem), props);
			addWindowListener(new VWWindowAdapter(this));

			saveClipboardData();

		}


    /**
     * Construct a <code>WcmDlgAddWizard</code> object for the checkin operation.
     *
     * @param parent The parent comonent. <br>
     * @param sess The session object in use. <br>
     * @param objStoreId The document's object store id. <br>
     * @param docId The id of the document being checked in. <br>
     * @param docContents The input stream of the document. <br>
     * @param contentSize The size of the document contents. <br>
     * @param objType The type of the object being checked in. <br>
     * @exception WcmException where one of the required parameters is missing.
     */
    public WcmDlgAddWizard(Frame parent, Session sess, String objStoreId, String docId, InputStream docContents,
            long contentSize, int objType) throws WcmException {
        super(parent);

        // docContents may be null here, and the user then picks a local file.
        if ((sess == null) || (objStoreId == null) || (docId == null)) {
            throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException", //$NON-NLS-1$
                    "Invalid null input parameters"); //$NON-NLS-1$
        }

        // Must be set before initLayout so that the checkin middle panel and the checkin page
        // order are used.
        m_wizardType = TYPE_CHECKINWIZARD;
        m_data = docContents;
        m_dataSize = contentSize;
        m_sess = sess;

        ///
        ///  Retrieve Document using doc id
        ///
        ObjectStore objStoreObj = ObjectFactory.getObjectStore(objStoreId, sess);
        GettableObject object = objStoreObj.getObject(objType, docId);
        // Only documents are accepted. A version that is not the reservation is replaced by its
        // reservation, so the checkin edits the reserved copy.
        if (object instanceof com.fentanix.wcm.api.Document) {
            m_newObj = (com.fentanix.wcm.api.Document)object;
            try {
                // 3 is the reservation version status
                if (m_newObj.getPropertyIntValue("VersionStatus") != 3)             //$NON-NLS-1$ 
                    m_newObj = m_newObj.getReservation();
            } catch (Exception e) {
                // Any failure while reading the status or fetching the reservation is reported as
                // a missing property.
                throw new WcmException("client.WcmDlgAddWizard.PropertyNotFound", 
                        "Exception {0}", e.getMessage());
            }
            if (m_newObj == null)
                throw new WcmException("client.WcmDlgAddWizard.FailGetReservation", "{0}", WcmResourceString.s_objectAlreadyCheckedin); //$NON-NLS-1$

        } else
            throw new WcmException("client.WcmDlgAddWizard.InvalidDocumentException", //$NON-NLS-1$
                    "Invalid document {0}", docId);

        m_newDocItem = new WcmDlgItemImpl(m_newObj, 4);

        // The mime type, and the filename when content is supplied, come from the current version
        // rather than from the reservation.
        com.fentanix.wcm.api.Document cv = m_newObj.getVersionSeries().getCurrentVersion();
        try {
            m_mimeType = cv.getPropertyStringValue("MimeType");                                             //$NON-NLS-1$
        } catch (Exception e) {
            throw new WcmException("client.WcmDlgAddWizard.FailInitCheckin", 
                    "Failed to initialize checkin. Exception {0}.", e.getMessage());
        }
        
        m_classItem = new WcmDlgClassDescItem(m_newDocItem.getClassDescription());

        // Without supplied content, prompt for a local file to check in
        if (docContents == null) {
            // The file dialog is modal, so the file is known before the layout is built.
            FileDialog fileDlg = new FileDialog(parent, WcmResourceString.s_checkinTitle);
            fileDlg.setMode(FileDialog.LOAD);
            fileDlg.setVisible(true);

            m_filename = fileDlg.getFile();
            // A cancelled dialog returns null, which leaves both m_filename and m_data null.
            if (m_filename != null) 
                openLocalFile(fileDlg.getDirectory() + m_filename);
        } else {
            TransportInputStream tIS = cv.getContent();
            m_filename = tIS.getFilename();
        }

        // Scope and context are not needed for checkin, because the wizard type already selects
        // the checkin middle panel.
        initLayout(null, null, null);
        addWindowListener(new VWWindowAdapter(this));

        saveClipboardData();
    }

    /**
     * Construct a <code>WcmDlgAddWizard</code> object for the checkin operation.
     *
     * @param parent The parent comonent. <br>
     * @param netItem the current item from which the document will be checked out or null if not from a WcmTree. <br>
     * @param obj the document to be checked in. <br>
     * @param docContents The input stream of the document to be checked in. <br>
     * @param contentSize The size of the document contents. <br>
     * @param props initial property values that are to be assigned. <br>
     * @exception WcmException where one of the required parameters is missing.
     */
    public WcmDlgAddWizard(Frame parent, WcmDlgItem netItem, BaseObject obj, InputStream docContents,
            long contentSize, Properties props) throws WcmException {
        super(parent);

        // Only obj is checked. A null docContents triggers the file prompt, and netItem may be
        // null.
        if (obj == null) {
            throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException", //$NON-NLS-1$
                    "Invalid null input parameters"); //$NON-NLS-1$
        }

        // netItem may be null. It is used only to mark the object store dirty after checkin, and
        // it must be a WcmDlgItemImpl or this cast fails.
        m_networkItem = (WcmDlgItemImpl)netItem;
        m_wizardType = TYPE_CHECKINWIZARD;
        m_data = docContents;
        m_dataSize = contentSize;

        if (obj instanceof com.fentanix.wcm.api.Document) {
            m_newObj = (com.fentanix.wcm.api.Document)obj;
            try {
                // 3 is the reservation version status
                if (m_newObj.getPropertyIntValue("VersionStatus") != 3) {        //$NON-NLS-1$
                    m_newObj = m_newObj.getReservation();
                    // A document with no reservation is reported as already checked in.
                    if (m_newObj == null)
                        throw new WcmException("client.WcmDlgAddWizard.FailGetReservation", "{0}", WcmResourceString.s_objectAlreadyCheckedin); //$NON-NLS-1$
                }
            } catch (PropertyNotFoundException e1) {
                throw new WcmException("client.WcmDlgAddWizard.PropertyNotFound", 
                        "Property Not Found {0}", e1.getMessage());
            }
        } else {
            throw new WcmException("client.WcmDlgAddWizard.InvalidDocumentException", //$NON-NLS-1$
                    "Invalid document {0}", obj);
        }

        // The session here is taken from the reservation object.
        m_newDocItem = new WcmDlgItemImpl(m_newObj, 4);
        // Store the session object 
        m_sess = m_newObj.getSession();

        com.fentanix.wcm.api.Document cv = m_newObj.getVersionSeries().getCurrentVersion();
        try {
            m_mimeType = cv.getPropertyStringValue("MimeType");                                  //$NON-NLS-1$
        } catch (Exception e) {
            throw new WcmException("client.WcmDlgAddWizard.FailInitCheckin", 
                    "Failed to initialize checkin. Exception {0}.", e.getMessage());
        }
        
        m_classItem = new WcmDlgClassDescItem(m_newDocItem.getClassDescription());

        // Without supplied content, prompt for a local file to check in
        if (docContents == null) {
            FileDialog fileDlg = new FileDialog(parent, WcmResourceString.s_checkinTitle);
            fileDlg.setMode(FileDialog.LOAD);
            fileDlg.setVisible(true);

            m_filename = fileDlg.getFile();
            if (m_filename != null) 
                openLocalFile(fileDlg.getDirectory() + m_filename);
        } else {
            TransportInputStream tIS = cv.getContent();
            m_filename = tIS.getFilename();
        }

        initLayout(null, null, props);
        addWindowListener(new VWWindowAdapter(this));

        saveClipboardData();
    }


    /**
     * Retrieve the class id of the document as selected in the add wizard dialog.
     *
     * @return The selected document class id. <br>
     */
    public String getDocClassId() {
        return m_middlePanel.getDocClassId();
    }

    /**
     * Retrieve the filename as set in the add wizard dialog.
     *
     * @return The filename. <br>
     */
    public String getDocFileName() {
        return m_middlePanel.getDocFileName();
    }

    /**
     * Reset the property pages.
     *
     * @return none.
     */
    public void resetValues() throws WcmException {
        m_middlePanel.resetValue();
    }

    /**
     * Set the text on the button.
     *
     * @param buttonText button text. <br>
     * @return none.
     */
    public void setButtonText(String buttonText) {
        // not implemented for wizard dialogs
    }

    /**
     * Set the mnemonic for the button.
     *
     * @param MnemoicText mnemonic for the button. <br>
     * @return none.
     */
    public void setButtonMnemonic(String MnemoicText) {
        // not implemented for wizard dialogs
    }

    /**
     * Set the tooltip text for the button.
     *
     * @param tooltipText tooltip text for the button. <br>
     * @return none.
     */
    public void setButtonTooltip(String tooltipText) {
        // not implemented for wizard dialogs
    }

    /**
     * Set the browse mode of the dialog. Not implemented for the add wizard dialog.
     *
     * @param mode The browse mode. <br>
     * @return none.
     */
    public void setBrowseMode(int mode) {
        // not implemented for wizard dialogs
    }

    /**
     * Show the add wizard dialog and return the status.
     *
     * @param parent <code>Container</code> of the dialog. <br>
     * @return int. <br>
     */
    public int showDialog(Container parent) throws WcmException {
        // Values are reset on every show, so a reused dialog starts from cleared pages.
        resetValues();
        show();
        SwingUtilities.updateComponentTreeUI(this);

        // Read after show returns; see the field for the codes.
        return m_status;
    }

    /**
     * Return the selected item of the add wizard dialog.
     *
     * @return WcmDlgItem. <br>
     */
    public WcmDlgItem getSelectedItem() {
        return m_newDocItem;
    }

    /**
     * Return the selected mode of the add wizard dialog.
     *
     * @return (int) selected mode. <br>
     */
    public int getSelectedMode() {
        // Always 0, because the wizard has no selection modes.
        return 0;
    }

    /**
     * Set the mimetype for the document being added to the repository.
     *
     * @param mimeType The mimeType. <br>
     * @return none.
     */
    public void setMimeType(String mimeType) {
        m_mimeType = mimeType;
    }

    /**
     * This method is not implemented for the Add Wizard Dialog.
     *
     * @param objStores The <code>ObjectStores</code> to be visible.
     * @return none
     */
    public void setVisibleObjectStores(ObjectStores objStores) {
    }

    /**
     * Callback for <code>ActionEvent</code>, required for the interface
     * <code>ActionListener</code>.
     *
     * @param event The <code>ActionEvent</code>. <br>
     * @return none.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == m_backButton) {
            performBackButton();
        } else if (source == m_nextButton) {
            performNextButton();
        } else if (source == m_finishButton) {
            performFinishButton();
        } else if (source == m_cancelButton) {
            performCancelButton();
        }
    }

    /**
     * Window callback.
     *
     * @param event The <code>WindowEvent</code>. <br>
     * @return none.
     */
    public void windowClosing(WindowEvent event) {
        // Hides the dialog and restores the clipboard, without changing m_status.
        setVisible(false);
        restoreClipboardData();
        closeLocalFile();
    }

    /**
     * Sets the Next button to be enabled.
     *
     * @param enable A <code>boolean</code> flag to set the Next button. <br>
     * @return none.
     */
    public void setEnableNext(boolean enable) {
        m_nextButton.setEnabled(enable);
    }

    /**
     * Request focus on the Next button.
     *
     * @return none.
     */
    public void setRequestFocusNext() {
        m_nextButton.requestFocus();
    }

    /**
     * Return the context item as an <code>WcmDlgItem</code> object.
     *
     * @return The context item as an <code>WcmDlgItem</code> object. <br>
     */
    public WcmDlgItem getContextItem() {
        return m_contextItem;
    }

    /**
     * Set the context item.
     *
     * @param contextItem The context item. <br>
     * @return none.
     */
    public void setContextItem(WcmDlgItem contextItem) {
        m_contextItem = contextItem;
    }

    /**
     * Initialize the UI components of this <code>WcmDlgAddWizard</code> Object.
     *
     * @param scopeItem The scope item as an <code>WcmDlgItem</code> object.
     * @param contextItem The context item as an <code>WcmDlgItem</code> object.
     * @param props initial property values that are to be assigned.
     * @return none.
     */
    private void initLayout(WcmDlgItem scopeItem, WcmDlgItem contextItem, Properties props) {
        // Every exception is caught and printed, including the WcmException rethrown from the
        // middle panel block. initLayout therefore never throws and may leave the dialog only
        // partly built.
        String fontName = WcmResourceString.s_secPanelBannerFont;
        Integer fontSize = null;

        try {

            m_contextItem = contextItem;

            setVisible(false);

            Dimension dim = WcmStringUtil.stringToDimension(WcmResourceString.s_addWizardDim);
            // When the resource string cannot be parsed, the dialog uses 660 by 410.
            if (dim == null) {
                dim = new Dimension(660, 410);
            }
            setPreferredSize(dim);
            m_parentPanel = getContentPane();

            // Use GridBagLayout as the main layout manager
            m_parentPanel.setLayout(new GridBagLayout());
            new GridBagConstraints();

            ///
            ///	Create Top Panel
            ///
            m_topPanel = new JPanel();
            m_topPanel.setLayout(new BoxLayout(m_topPanel, BoxLayout.LINE_AXIS));
            m_topPanel.setBackground(Color.white);
            m_topPanel.setBorder(BorderFactory.createLineBorder(Color.black));
            dim = WcmStringUtil.stringToDimension(WcmResourceString.s_introductionPaneDim);
            if (dim == null) {
                dim = new Dimension(410, 56);
            }
            m_topPanel.setMinimumSize(dim);

            //// Instruction Header
            m_introBody = new JTextPane();

            // A missing or non-numeric size resource falls back to 12 points.
            try {
                fontSize = new Integer(WcmResourceString.s_secPanelBannerFontSize);
            } catch (Exception ex) {
                fontSize = new Integer(12);
            }

            // Without a banner font name the intro falls back to Arial at 12 points.
            if (fontName != null && fontName.length() != 0 && fontSize != null) {
                m_introBody.setFont(new Font(fontName, Font.PLAIN, fontSize.intValue()));
            } else {
                m_introBody.setFont(new Font("Arial", Font.PLAIN, 12));        
            }

            m_introBody.setBackground(Color.white);
            // Disabled so that the intro pane stays read-only and takes no focus.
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
            if (!m_classItem.getIsHidden()) {
                m_doc.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody1, m_plainBlackText);
            } else {
                m_doc.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody2, m_plainBlackText);
            }

            m_topPanel.add(Box.createRigidArea(HSTRUT5));
            m_topPanel.add(m_introBody);

            JLabel image = new JLabel(WcmImageLoader
                    .createImageIcon("action/button/AddDocument32.gif"));
            m_topPanel.add(image);

            m_topPanel.add(Box.createRigidArea(HSTRUT15));

            m_parentPanel.add(m_topPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

            ///
            ///	Create Middle content
            ///
            try{
	            // The add wizard builds its panel from scope and context. Checkin builds it from
	            // the existing document and the filename.
	            if (m_wizardType == TYPE_ADDWIZARD) {
	                m_middlePanel = new WcmDlgAddWizardMiddlePanel(this, scopeItem, contextItem, m_classItem, props);
	            } else {
	                m_middlePanel = new WcmDlgAddWizardMiddlePanel(this, m_classItem, m_newDocItem, props, m_filename);
	            }
            } catch (WcmException e){
				System.out.println("initLayout exception on creating the WcmDlgAddWizardMiddlePanel" + e.getMessage());
				e.printStackTrace(); 
				throw e;
			}
						    

            m_parentPanel.add(m_middlePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                    GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

            ///
            ///	Create Bottom buttons
            ///
            m_bottomPanel = new JPanel();
            m_bottomPanel.setLayout(new GridBagLayout());

            m_bottomPanel.add(new JLabel(WcmImageLoader.createImageIcon("misc/Border.gif")),
                    new GridBagConstraints(0, 0,                       5, 1, 0.0, 0.0,
                            GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

            m_backButton = new JButton(WcmResourceString.s_backButtonText);
            m_backButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.s_backNMonic));
            m_backButton.addActionListener(this);
            m_nextButton = new JButton(WcmResourceString.s_nextButtonText);
            m_nextButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.s_nextNMonic));
            m_nextButton.addActionListener(this);

            ComponentOrientation o = m_parent.getComponentOrientation();
            m_bottomPanel.add(new JLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            	 		GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 
                    	0, 0));
            m_bottomPanel.add(m_backButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                 		GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 
                    	0, 0));

            m_bottomPanel.add(m_nextButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                     		GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 
                    	0, 0));

            m_finishButton = new JButton(WcmResourceString.s_finish);
            m_finishButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.s_finishNMonic));
            m_finishButton.addActionListener(this);
            m_bottomPanel.add(m_finishButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                    		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 
                    	0, 0));

            m_cancelButton = new JButton(WcmResourceString.s_cancel);
            m_cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.cancelMonic));
            m_cancelButton.addActionListener(this);
            m_bottomPanel.add(m_cancelButton, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                    	GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 
                    	0, 0));

            m_parentPanel.add(m_bottomPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.2, GridBagConstraints.PAGE_END,
                    GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

            // Sets the buttons and intro text for page 0 before packing.
            setButtonStatus();
            // Applied after all components are added, because applyComponentOrientation only
            // reaches components already in the tree.
            applyComponentOrientation(o);

            pack();
        } catch (Exception ex) {
        	System.out.println("initLayout exception on " + (contextItem != null ? contextItem.getLabel() : null) + " " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Get the locale from the session object if it exists there.
     *
     * @param sess  - the PE session object.
     * @return  loc - a valid locale object or null.
     */

    static public Locale getLocaleFromSession(Session sess) {
        // Returns null for a null session, for a token without a "locale" entry, or for any
        // failure while detokenizing or parsing.
        Locale loc = null;
        try {
            if (sess == null) {
                return loc;
            }
            HashMap smap = sess.fromToken(sess.getToken());
            
            {

                try {
                    String strLoc = (String)smap.get("locale");
                    String strCountry = "";
                    String strLanguage = "";
                    if (strLoc != null) {
                        // The language runs up to the first underscore and the country up to the
                        // second. Example: "en_US" gives "en" and "US"; "en_US_WIN" also gives
                        // "en" and "US", and the part after the second underscore is ignored.
                        // "fr" gives language "fr" and no country.
                        int nfirst_ = strLoc.indexOf("_");
                        int nsec_ = strLoc.indexOf("_", nfirst_ + 1);
                        if (nfirst_ > 0) {
                            strLanguage = strLoc.substring(0, nfirst_);
                        } else if (nfirst_ < 0) {
                            strLanguage = strLoc;
                        }
                        if (nsec_ > 0)
                            strCountry = strLoc.substring(nfirst_ + 1, nsec_);
                        else if (nfirst_ >= 0) {
                            strCountry = strLoc.substring(nfirst_ + 1);
                        }
                        loc = new Locale(strLanguage, strCountry);
                    }
                } catch (Exception excp) {
                    
                }

            }
        } catch (CannotDetokenizeException cde) {
            
        }
        return loc;
    }

    /**
     * Set the status of the buttons on the dialog.
     *
     * @return none.
     */

    private void setButtonStatus() {
        try {
            String sObjName = getClassName();
            if (m_wizardType == TYPE_ADDWIZARD) {
                // Add wizard pages: 0 selects the folder, 1 edits properties, 2 edits security.
                // Each case clears the intro document before inserting the text for its page.
                switch (m_middlePanelIndex) {
                case 0:
                    m_backButton.setEnabled(false);
                    // Next stays disabled until a context folder is known. A null context item
                    // keeps it off on the first page.
                    m_nextButton.setEnabled(m_contextItem != null);
                    m_finishButton.setEnabled(false);
                    m_cancelButton.setEnabled(true);
                    m_doc.remove(0, m_doc.getLength());
                    m_doc.insertString(m_doc.getLength(), WcmResourceString.w_selectFolderInstrHeader
                            .toString(sObjName), m_boldBlackText);
                    if (!m_classItem.getIsHidden()) {
                        m_doc.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody1,
                                m_plainBlackText);
                    } else {
                        m_doc.insertString(m_doc.getLength(), WcmResourceString.s_selectFolderInstrBody2,
                                m_plainBlackText);
                    }
                    break;
                case 1:
                    m_backButton.setEnabled(true);
                    m_nextButton.setEnabled(true);
                    m_finishButton.setEnabled(true);
                    m_cancelButton.setEnabled(true);
                    // On the properties page, Enter triggers Finish.
                    getRootPane().setDefaultButton(m_finishButton);
                    m_finishButton.setSelected(true);

                    m_doc.remove(0, m_doc.getLength());
                    m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrHeader
                            .toString(sObjName), m_boldBlackText);
                    m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrBody
                            .toString(sObjName), m_plainBlackText);
                    break;
                case 2:
                    m_backButton.setEnabled(true);
                    m_nextButton.setEnabled(false);
                    m_finishButton.setEnabled(true);
                    m_cancelButton.setEnabled(true);

                    m_doc.remove(0, m_doc.getLength());
                    m_doc.insertString(m_doc.getLength(), WcmResourceString.s_securityInstrHeader, m_boldBlackText);
                    m_doc.insertString(m_doc.getLength(),
                            WcmResourceString.w_securityInstrBody.toString(sObjName), m_plainBlackText);
                    break;
                default:
                    break;
                }
            } else // checkin
            {
                // Checkin has no folder page: 0 edits properties and 1 edits security, so Finish
                // is enabled from the first page.
                switch (m_middlePanelIndex) {
                case 0:
                    m_backButton.setEnabled(false);
                    m_nextButton.setEnabled(true);
                    m_finishButton.setEnabled(true);
                    m_cancelButton.setEnabled(true);
                    m_doc.remove(0, m_doc.getLength());
                    m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrHeader
                            .toString(sObjName), m_boldBlackText);
                    m_doc.insertString(m_doc.getLength(), WcmResourceString.w_propertiesInstrBody
                            .toString(sObjName), m_plainBlackText);
                    break;
                case 1:
                    m_backButton.setEnabled(true);
                    m_nextButton.setEnabled(false);
                    m_finishButton.setEnabled(true);
                    m_cancelButton.setEnabled(true);

                    m_doc.remove(0, m_doc.getLength());
                    m_doc.insertString(m_doc.getLength(), WcmResourceString.s_securityInstrHeader, m_boldBlackText);
                    // The security intro text depends on whether the middle panel allows security
                    // edits.
                    if (m_middlePanel.isSecurityModifiable()) {
                        m_doc.insertString(m_doc.getLength(), WcmResourceString.w_securityInstrBody
                                .toString(sObjName), m_plainBlackText);
                    } else {
                        m_doc.insertString(m_doc.getLength(), WcmResourceString.w_securityROInstrBody
                                .toString(sObjName), m_plainBlackText);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
        	System.out.println("setButtonStatus exception on " + e.getMessage());
        }
    }

    /**
     * Process the Back button from the <code>WcmDlgAddWizard</code> Object.
     * this button navigates one page back in the process
     *
     * @return none.
     */

    private void performBackButton() {
        m_middlePanel.previousPage();
        // There is no lower bound check. The index stays in step with the middle panel only
        // because Back is disabled on page 0.
        m_middlePanelIndex--;
        setButtonStatus();
    }

    /**
     * Process the Next button from the <code>WcmDlgAddWizard</code> Object.
     * this button navigates one page forward in the process
     *
     * @return whether the page was advanced.
     */

    private boolean performNextButton() {
        boolean result = false;

        try {
            result = m_middlePanel.nextPage();
            // The index moves only when the middle panel accepted the page, so a rejected page
            // keeps both on the same page.
            if (result) {
                m_middlePanelIndex++;
                setButtonStatus();
            }
        } catch (Exception ex) {
            // A page that fails validation shows the error, the wizard stays on it, and false is
            // returned.
            WcmErrorUtil.showErrorMessage(this, ex.getLocalizedMessage(), getTitle());
        }

        return result;
    }

    /**
     * Process the Finish button from the <code>WcmDlgAddWizard</code> Object.
     * this ends the page navigation process and adds or checks in the document
     *
     * @return none.
     */

    private void performFinishButton() {
        // Advance past the pages not yet visited so that an incomplete form
        // stops the operation before anything is saved
        if ((m_wizardType == TYPE_ADDWIZARD && m_middlePanelIndex <= 1)
                || (m_wizardType != TYPE_ADDWIZARD && m_middlePanelIndex <= 0)) {
            if (!performNextButton()) {
                return;
            }
        }
        // checkinDocument always hides and disposes the dialog, so the clipboard is restored
        // afterwards whatever the outcome.
        checkinDocument();
        restoreClipboardData();
    }

    /**
     * Add or check in the document in the repository.
     *
     * @return none.
     */

    private void checkinDocument() {
        String failure = null;

        try {

            setWaitCursor();

            WcmDlgItemImpl folderItem = m_middlePanel.getFolder();

            if (m_wizardType == TYPE_ADDWIZARD) {
                // From the folderItem get the underlying wcm objects
                m_objStoreObj = (ObjectStore)folderItem.getObjectStore().getWcmObject();

                // The document is created in one call with the panel's properties and permissions.
                // The permissions are null when the panel's set is empty.
                m_newObj = (com.fentanix.wcm.api.Document)m_objStoreObj.createObject(getDocClassId(), m_middlePanel
                        .getProperties(), getAddNewPermissions());

                // set the data
                TransportInputStream tIS = new TransportInputStream(m_data);

                // A null or empty mime type leaves the mime type unset on the stream.
                if (m_mimeType != null && !m_mimeType.equalsIgnoreCase("")) {                               //$NON-NLS-1$
                    tIS.setMimeType(m_mimeType);
                }

                // An empty name leaves the filename unset on the stream. The middle panel must
                // return a non-null name here.
                if (!m_middlePanel.getDocFileName().equalsIgnoreCase("")) {                         //$NON-NLS-1$
                    tIS.setFilename(m_middlePanel.getDocFileName());
                }

                // A negative size leaves the content size unset on the stream. Example: -1 skips
                // the call, while 0 is still set.
                if (m_dataSize >= 0) {
                    tIS.setContentSize(m_dataSize);
                }

                // The add path passes false as the second flag and the checkin path passes true.
                // Keep each value when editing one branch.
                m_newObj.setContent(tIS, false, false);

                // File the new object into the folder
                try {
                    // Filing comes after the content is set and before checkin. A filing error
                    // jumps straight to the catch, so checkin runs only for a document that was
                    // filed.
                    m_newObj.file(getTargetFolder(folderItem), true);
                } catch (Exception fileEx) {
                    // Marks that only the filing step failed, so the catch below can pick the
                    // folder-specific message. Failures in creation, content or properties leave
                    // it null.
                    failure = "nonfolder";
                    throw fileEx;
                }
                // Once it is filed in then we can go ahead a checkin the
                // document.
                m_newObj.checkin(false, false);

                m_newDocItem = new WcmDlgItemImpl(m_newObj, 4, folderItem);

                // Marks the folder dirty so that its listing is refreshed to include the new
                // document.
                folderItem.setDirty();
            } else // checkin
            {
                // A class change is considered only for a class that is not hidden. The ids are
                // compared ignoring case, so the same id in a different case triggers no change.
                if ((m_classItem != null) && (!m_classItem.getIsHidden())) {
                    String oldClassId = m_classItem.getClassDescription().getId();
                    String newClassId = m_middlePanel.getNewCheckinClassId();

                    if ((newClassId != null) && (newClassId.compareToIgnoreCase(oldClassId) != 0)) {
                        // The document's current permissions are passed with the new class id.
                        m_newObj.changeClass(newClassId, null, m_newObj.getPermissions());
                    }
                }

                // set the properties
                Properties props = m_middlePanel.getProperties();
                // With a null or empty property set, nothing is written to the document.
                if (props != null && props.size() > 0) {
                    m_newObj.setProperties(props);
                }

                // Permissions are written only when the user changed them on the security panel.
                if (m_middlePanel.isSecurityModified()) {
                    WcmSecurityPanel secPanel = m_middlePanel.getSecurityPanel();
                    setCheckinPermissions(secPanel, m_newObj);
                }

                // set the data
                TransportInputStream tIS = new TransportInputStream(m_data);

                if (m_mimeType != null && !m_mimeType.equalsIgnoreCase("")) {                               //$NON-NLS-1$
                    tIS.setMimeType(m_mimeType);
                }

                if (!m_middlePanel.getDocFileName().equalsIgnoreCase("")) {                         //$NON-NLS-1$
                    tIS.setFilename(m_middlePanel.getDocFileName());
                }

                if (m_dataSize >= 0) {
                    tIS.setContentSize(m_dataSize);
                }

                m_newObj.setContent(tIS, true, false);

                // For checkin, the item is rebuilt from the updated reservation without a folder.
                m_newDocItem = new WcmDlgItemImpl(m_newObj, 4);

                // Mark the object store dirty so its contents are refreshed
                if (m_networkItem != null) {
                    m_networkItem.setObjectStoreDirty(m_newObj.getObjectStoreId());
                }
            }

            // Set only after every step above succeeded.
            m_status = 0;
        } catch (Exception ex) {
        	System.out.println("performFinishButton exception " + ex.getMessage()); 
			ex.printStackTrace(); 
			
			String message = ex.getMessage();
 
            if (failure != null && failure.equalsIgnoreCase("nonfolder")) {
                // Filing failed: tell the user when the destination folder is gone

                if (message != null && message.indexOf("Requested item not found") >= 0) {
                    WcmErrorUtil
                            .showErrorMessage(
                                    this,
                                    "The destination folder specified in the publishing template no longer exisits", getTitle());
                } else
                    WcmErrorUtil.showErrorMessage(this, message, getTitle());

            } else
                WcmErrorUtil.showErrorMessage(this, message, getTitle());

            m_status = -1;

            return;
        } finally {
            // The finally block hides and disposes the dialog after success and after failure
            // alike, so a failed add or checkin cannot be retried from this dialog. The early
            // return in the catch still passes through here.
            restoreCursor();
            closeLocalFile();

            setVisible(false);
            super.dispose();
        }
    }

    /**
     * Process the Cancel button from the <code>WcmDlgAddWizard</code> Object.
     * this ends the page navigation process and cancels the operation
     *
     * @return none.
     */

    private void performCancelButton() {
        setVisible(false);
        m_status = 1;

        // Puts back the clipboard data saved during construction.
        restoreClipboardData();
        closeLocalFile();
    }

    /**
     * Load a local file given the full path to the file.
     *
     * @param filePath The full path of the file being opened. <br>
     * @return none.
     */
    private void openLocalFile(String filePath) {
        try {
            if (filePath == null) {
                return;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // This stream replaces m_data and is the content sent on finish. If opening fails,
            // m_data keeps its previous value and the cursor is still reset below.
            m_localFile = new FileInputStream(filePath);
            m_data = m_localFile;
        } catch (Exception e) {
            WcmErrorUtil.showErrorMessage(this, WcmResourceString.s_failOpen,
                    WcmResourceString.s_fileOpenError);
        }

        setCursor(Cursor.getDefaultCursor());
    }

    private void closeLocalFile() {
        try {
            if (m_localFile != null) {
                m_localFile.close();
            }
        } catch (Exception ex) {
        }
        m_localFile = null;
    }

    /**
     * Set the wait cursor on this dialog.
     *
     * @return none.
     */
    public void setWaitCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Restore the default cursor on this dialog.
     *
     * @return none.
     */
    public void restoreCursor() {
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Set the document filename on the <code>WcmDlgAddWizard</code> Object.
     *
     * @param filename The document filename. <br>
     * @return none.
     * @exception WcmException if one of the parameters is incorrect.
     */
    public void setFilename(String filename) throws WcmException {
        // Validated here so the middle panel never receives a name with a forbidden character.
        if (!validateFilename(filename)) {
            throw new WcmException("client.WcmDlgDocFolderPanel.InvalidDocName",
                    "Filename: {0}, cannot contain any of the following characters\n \\ / : * ? \" < > |", filename);
        }
        m_middlePanel.setDocFileName(filename);
    }

    /**
     * Return the selected the context as a <code>WcmDlgItem</code> Object.
     *
     * @param contextItem The context item. <br>
     * @return The selected the context as a <code>WcmDlgItem</code> Object. <br>
     * @exception WcmException if one of the parameters is incorrect.
     */
    private WcmDlgItem getContextDirectory(WcmDlgItem contextItem) throws WcmException {
        WcmDlgItem dir = null;

        // A null context is allowed and yields null, which leaves Next disabled on the first add
        // page.
        if (contextItem == null)
            return null;

        dir = contextItem;

        // At most two type-4 levels are climbed. The result must then have type 1, 2 or 3, or the
        // check below throws.
        if (dir.getItemType() == 4)
            dir = dir.getParent(); // Document container folder

        if (dir.getItemType() == 4)
            dir = dir.getParent(); // Document container folder

        if (dir.getItemType() != 1 && dir.getItemType() != 2
                && dir.getItemType() != 3) {
            throw new WcmException("client.WcmDlg.InvalidInputParam", "Invalid input param {0}",
                    contextItem.toString());
        }

        return dir;
    }// getContextDirectory

    /**
     * Return the <code>Permissions</code> Object to be used for adding the document to the repository.
     *
     * @return The <code>Permissions</code> Object being used for adding the document to the repository. <br>
     * @exception WcmException if one of the parameters is incorrect.
     */
    private Permissions getAddNewPermissions() throws WcmException {
        WcmSecurityPanel secPanel = m_middlePanel.getSecurityPanel();

        // The add path cannot go on without a security panel, so its absence is an error rather
        // than a fall back to default permissions.
        if (secPanel == null) {
            throw new WcmException("client.WcmDlgAddWizard.InvalidSecurityPanel", "Internal Error - Invalid Security Panel");
        }

        Permissions perms = secPanel.getPermissions();
        if (perms.isEmpty())
            return null; // Use default perms;
        else
            return perms;
    }

    /**
     * Set the <code>Permissions</code> Object for checking in the document in the repository.
     *
     * @param secPanel The security panel from which the permissions are retrieved. <br>
     * @param doc Document used to store the permissions. <br>
     * @return none.
     */
    private void setCheckinPermissions(WcmSecurityPanel secPanel, com.fentanix.wcm.api.Document doc) {
        Permissions perms = secPanel.getPermissions();
        doc.setPermissions(perms, "Permissions");                                     //$NON-NLS-1$
    }

    /**
     * Save the contents of the clipboard to restore later when add/checkin is completed or cancelled.
     *
     * @return none
     */
    private void saveClipboardData() {
        // Only paste-XML data wrapped in a VWTransferable with non-empty content is saved. The
        // clipboard is then overwritten with an empty string, so that data cannot be pasted while
        // the wizard is open. Any failure while reading leaves the clipboard as it was and saves
        // nothing.
        VWTransferable transferData = null;
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = cb.getContents(this);

        if ((contents != null) && (contents instanceof VWTransferable)) {
            transferData = (VWTransferable)contents;
        }

        if (transferData != null) {
            try {
                String xmlString = ((IVWCBData)transferData.getTransferData(WcmPasteXML.PASTEXML_DATAFLAVOR))
                        .getContent();
                if (xmlString != null && xmlString.length() > 0) {
                    m_transferData = transferData;

                    // Clear the clipboard contents
                    StringSelection data = new StringSelection("");                         //$NON-NLS-1$
                    cb.setContents(data, data);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Restore the clipboard contents after the operation completes or is cancelled.
     *
     * @return none
     */

    private void restoreClipboardData() {
        try {
            if (m_transferData != null) {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable contents = cb.getContents(this);

                if ((contents != null) && (contents instanceof StringSelection)) {
                    // Restore only when the clipboard still holds a StringSelection with empty
                    // text, which is what saveClipboardData left there. Anything the user copied
                    // in the meantime is kept, and the saved data is dropped.
                    String str = (String)((StringSelection)contents).getTransferData(DataFlavor.stringFlavor);
                    // Only restore if the clipboard still holds the cleared placeholder
                    if (str.length() == 0) {
                        cb.setContents(m_transferData, m_transferData);
                    }
                }
            }
        } catch (Exception ex) {
            WcmErrorUtil.showErrorMessage(this, ex.getLocalizedMessage(), getTitle());
        }
    }

    /**
     * Validate a document filename.
     *
     * @param docName The document name. <br>
     * @return Is the document name valid, <b>TRUE</b> when valid, <b>FALSE</b> when invalid. <br>
     */

    public boolean validateFilename(String docName) {

        char[] illegalChars = {
        '\\', '/', ':', '*', '?', '"', '<', '>', '|'
        };

        // Rejects any name that contains one of these characters. Example: "a:b.txt" fails and "a
        // b.txt" passes. A null name throws a NullPointerException.
        for (int i = 0; i < illegalChars.length; i++) {
            if (docName.indexOf(String.valueOf(illegalChars[i])) >= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Return the target folder when the the selected item is an <code>WcmDlgItem</code> Object.
     *
     * @param item The selected item. <br>
     * @return The target folder being retrieved. <br>
     */
    private Folder getTargetFolder(WcmDlgItemImpl item) throws WcmException {
        // A type 3 item wraps the folder itself. A type 2 item wraps an object store, and its root
        // folder is used. Any other type is rejected.
        if (item.getItemType() == 3) {
            return (Folder)item.getWcmObject();
        } else if (item.getItemType() == 2) {
            return ((ObjectStore)item.getWcmObject()).getRootFolder();
        } else {
            throw new WcmException("client.WcmDlg.InvalidInputParam", "Invalid input param {0}",
                    item.toString());
        }
    }

    /**
     * Returns the class name set on the <code>WcmDlgClassDescItem</code> Object.
     *
     * @return Returns the class name. <br>
     */
    private String getClassName() {
        // Falls back to the generic document label when no class item exists.
        return (m_classItem != null ? m_classItem.getClassName() : WcmResourceString.s_document);
    }
    
    private static final Dimension HSTRUT5 = new Dimension(5, 1);
    private static final Dimension HSTRUT15 = new Dimension(15, 1);

    private Container m_mainContainer;
    private com.fentanix.wcm.api.Session m_sess = null;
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
     * Outcome read by showDialog: 0 after a successful finish, -1 after a failed one, 1 after
     * cancel. Closing the window never changes it, so a dialog closed that way reports 1.
     */
    private int m_status = 1;
    private InputStream m_data;
    private FileInputStream m_localFile;
    private long m_dataSize;
    /**
     * Current page of the middle panel, starting at 0. Only Back and an accepted Next move it.
     */
    private int m_middlePanelIndex;

    private WcmDlgItemImpl m_newDocItem;
    private com.fentanix.wcm.api.Document m_newObj;
    private String m_mimeType = null;
    private Container m_parentPanel;

    /**
     * Only the checkin constructors change this, and it stays fixed after construction.
     */
    private int m_wizardType = TYPE_ADDWIZARD;

    private ObjectStore m_objStoreObj;
    private WcmDlgItemImpl m_networkItem;
    private String m_filename;
    private WcmDlgItem m_contextItem;

    /**
     * Non-null only when saveClipboardData cleared paste-XML data from the clipboard.
     */
    private VWTransferable m_transferData;

    private WcmDlgClassDescItem m_classItem;
}
