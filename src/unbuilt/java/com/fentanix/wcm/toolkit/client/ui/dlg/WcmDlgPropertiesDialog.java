/*
 * A modal Swing dialog that shows and edits the properties, security and, for documents, the
 * lifecycle state of a folder, document or custom object. Each constructor fixes the edited object
 * and its dialog item, then runs setupClassInfo, initReadOnly and initLayout in that order: the
 * class description and display name come first, then read-only flags taken from the object's
 * access mask, then tabs built for the item type from those two results. The properties panels,
 * security pane, state combo box and flags are fields shared by the builders and the event
 * handler. The OK handler validates the edits, writes properties, permissions and any lifecycle
 * change back according to the object type, sets the status and hides the dialog; Cancel only sets
 * the status and hides it. Callers read getStatus and isModified after showDialog returns.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.util.Name;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.WcmItemProperty;
import com.fentanix.wcm.toolkit.client.ui.WcmPropertiesGridPanel;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A dialog that allows user to edit an item's properties.
 * 
 * <P>
 * The WcmDlgPropertiesDialog allows user to edit an item's properties.
 * 
 */
public class WcmDlgPropertiesDialog extends VWModalDialog implements ActionListener {
    // main tabbed panel
    protected JTabbedPane m_tabbedPanel = new JTabbedPane();
    // security panel (tab)
    protected WcmSecurityPanel m_securityPane;
    // item info
    protected JLabel m_itemName1 = new JLabel();
    /**
     * Name and class labels exist in pairs, "1" for the general tab and "2" for the system tab,
     * because a Swing component can sit in only one container at a time.
     */
    protected JLabel m_itemName2 = new JLabel();
    protected JLabel m_className1 = new JLabel();
    protected JLabel m_className2 = new JLabel();
    protected JButton m_OKButton = new JButton(WcmResourceString.s_ok);
    protected JButton m_cancelButton = new JButton(WcmResourceString.s_cancel);
    /**
     * Set by the first addNotify so the frame insets are added to the size only once, even if the
     * peer is created again.
     */
    protected boolean m_bFrameSizeAdjusted = false;
    // status after execution
    protected int m_retStatus = -1;
    // dirty flag
    protected boolean m_bDirty = false;
    // properties dialog item
    protected WcmDlgItemImpl m_dlgItem;
    /**
     * The object being edited; each constructor sets it, and later code casts it to Folder,
     * Document or CustomObject by item or object type.
     */
    protected ReadableMetadataObject m_dlgObject;
    /**
     * Panel A sits on the general tab and may be editable; panel B sits on the system tab and is
     * always read-only. Both are created inside the tab builders, so they stay null until
     * initLayout has built those tabs.
     */
    protected WcmPropertiesGridPanel m_propertiesPanelA;
    protected WcmPropertiesGridPanel m_propertiesPanelB;
    // property definitions of the doc class of selected item
    protected ClassDescriptions m_docClassObjs;
    /**
     * Class description of the item, passed to both panels to load the custom and system
     * properties.
     */
    protected ClassDescription m_docClassObj;
    // the doc class name of selected item
    protected String m_selDocClassName;
    // selected document properties
    protected Properties m_properties;
    /**
     * Created only for object type 1 with a non-empty current lifecycle state; in every other case
     * it stays null.
     */
    protected JComboBox m_stateComboBox;
    /**
     * The four flags below are set by initReadOnly from the access mask. The hide flag can become
     * true only when security is also read-only.
     */
    protected boolean m_bSecurityReadOnly;
    protected boolean m_bSecurityHide; //default is false
    protected boolean m_bPropsReadOnly;
    protected boolean m_bLifecycleReadOnly;
    /**
     * Last entry picked in the state combo box; while it is null or has action 0, OK makes no
     * lifecycle change.
     */
    protected WcmLCStateItem m_selLCStateItem;

    /**
     * constructor.
     * 
     * @param parent
     *            parent frame
     * @param obj
     *            item object
     * @exception com.fentanix.wcm.toolkit.util.WcmException
     */
    public WcmDlgPropertiesDialog(Frame parent, BaseObject obj) throws WcmException {
	// Objects that are not ReadableMetadataObject are rejected before any dialog item is built.
	super(parent);

	if (!(obj instanceof ReadableMetadataObject))
	    throw new WcmException("client.WcmDlgPropertiesDialog.InvalidItemType", "Invalid Item Type.");

	m_dlgObject = (ReadableMetadataObject) obj;
	m_dlgItem = new WcmDlgItemImpl(m_dlgObject);

	// Order matters: initLayout shows m_selDocClassName and loads panels with m_docClassObj, and
	// it uses the read-only flags to pick the panel mode and the security tab, so both calls must
	// come first.
	setupClassInfo();
	initReadOnly();
	initLayout(parent);

    } // end WcmDlgPropertiesDialog

    /**
     * constructor.
     * 
     * @param parent
     *            parent dialog
     * @param obj
     *            item object
     * @exception com.fentanix.wcm.toolkit.util.WcmException
     */
    public WcmDlgPropertiesDialog(Dialog parent, BaseObject obj) throws WcmException {
	// Same steps as the Frame constructor, with a Dialog as owner.
	super(parent);

	if (!(obj instanceof ReadableMetadataObject))
	    throw new WcmException("client.WcmDlgPropertiesDialog.InvalidItemType", "Invalid Item Type.");

	m_dlgObject = (ReadableMetadataObject) obj;
	m_dlgItem = new WcmDlgItemImpl(m_dlgObject);

	setupClassInfo();
	initReadOnly();
	initLayout(parent);

    } // end WcmDlgPropertiesDialog

    /**
     * constructor.
     * 
     * @param parent
     *            parent frame
     * @param item
     *            dialog item
     * @exception com.fentanix.wcm.toolkit.util.WcmException
     */
    public WcmDlgPropertiesDialog(Frame parent, WcmDlgItem item) throws WcmException {
	super(parent);
	// The item is cast to WcmDlgItemImpl, so any other WcmDlgItem implementation fails here with a
	// ClassCastException; the object is taken from the item without a type check.
	m_dlgItem = (WcmDlgItemImpl) item;
	m_dlgObject = item.getWcmObject();

	setupClassInfo();
	initReadOnly();
	initLayout(parent);

    } // end WcmDlgPropertiesDialog

    /**
     * constructor.
     * 
     * @param parent
     *            parent dialog
     * @param item
     *            dialog item
     * @exception com.fentanix.wcm.toolkit.util.WcmException
     */
    public WcmDlgPropertiesDialog(Dialog parent, WcmDlgItem item) throws WcmException {
	// Same steps as the Frame constructor that takes a dialog item, with a Dialog as owner.
	super(parent);
	m_dlgItem = (WcmDlgItemImpl) item;
	m_dlgObject = item.getWcmObject();
	setupClassInfo();
	initReadOnly();
	initLayout(parent);

    } // end WcmDlgPropertiesDialog

    /**
     * init readonly status for security and properties.
     */
    private void initReadOnly() {
    	// Stays 0 for item types other than 3, 4 and 5. A mask of 0 makes security read-only and
    	// hidden and also makes properties and lifecycle read-only.
    	int asMask = 0;
    	
    	switch (m_dlgItem.getItemType()){
	    case 3 : // folder
	        asMask = ((Folder)m_dlgObject).getAccessMask();
	        break;
	    case 4 : // document
	        asMask = ((Document)m_dlgObject).getAccessMask();
	        break;
	    case 5: // custom object
	        asMask = ((CustomObject) m_dlgObject).getAccessMask();
	        break;
	    default:
	        break;
        }
    	
        // derive the read-only flags from the access mask bits
        m_bSecurityReadOnly = ((asMask & 0x40000) == 0);
        // The hide bit is checked only when security is already read-only. If 0x40000 is set, the
        // tab is shown whatever 0x20000 holds. Example: asMask 0x20002 gives security read-only
        // but shown, editable properties, and a read-only lifecycle.
        if (m_bSecurityReadOnly){
            m_bSecurityHide = (asMask & 0x20000) == 0;
        }
        m_bPropsReadOnly = ((asMask & 2) == 0);
        m_bLifecycleReadOnly = ((asMask & 0x400) == 0);
    }

    /**
     * init UI.
     * 
     * @exception com.fentanix.wcm.toolkit.util.WcmException
     */
    private void initLayout(Container parent) throws WcmException {
	// Every failure in here, including an unknown item type, is caught below and rethrown as a
	// FailedInitDialog WcmException that carries the original message.
	try {
	    // setup dialog
	    getContentPane().setLayout(new BorderLayout(6, 6));
	    // normalize dialog dimensions
	    Dimension dim = WcmStringUtil.stringToDimension(WcmResourceString.s_propertiesDialogDim);
	    if (dim == null)
		dim = new Dimension(600, 400);
	    // This is the content size before insets; addNotify later grows it by the frame insets.
	    setSize(dim.width, dim.height);
	    setVisible(false);

	    m_dlgItem.getObjectStore().getLabel();

	    // Each branch builds the general tab first because that call creates m_propertiesPanelA,
	    // which the next two lines use; the system tab likewise creates m_propertiesPanelB before
	    // it is loaded.
	    switch (m_dlgItem.getItemType()) {
	    case 3: // folder
		// header
		setTitle(WcmResourceString.s_folderPropertiesDlgTitle);
		m_properties = ((Folder) m_dlgObject).getProperties();

		// first tab
		m_tabbedPanel.add(WcmResourceString.s_properties, createFolderGeneralTab());
		// For folders the name property is passed as mandatory; documents and custom objects pass
		// false.
		m_propertiesPanelA.setNameProperty(getFolderNameProperty(), true); // mandatory
		m_propertiesPanelA.loadCustomProperties(m_docClassObj, m_properties);

		// second tab
		m_tabbedPanel.add(WcmResourceString.s_systemProperties, createSysPropsTab());
		m_propertiesPanelB.loadSystemProperties(m_docClassObj, m_properties);

		// third tab
		if (!m_bSecurityHide)
		    addFolderSecurityTab();
		break;

	    case 4: // document
		// header
		setTitle(WcmResourceString.s_documentProperties);
		m_properties = ((Document) m_dlgObject).getProperties();

		// first tab
		m_tabbedPanel.add(WcmResourceString.s_properties, createDocGeneralTab());
		m_propertiesPanelA.setNameProperty(getDocumentNameProperty(), false); // not mandatory
		m_propertiesPanelA.loadCustomProperties(m_docClassObj, m_properties);

		// second tab
		m_tabbedPanel.add(WcmResourceString.s_systemProperties, createSysPropsTab());
		m_propertiesPanelB.loadSystemProperties(m_docClassObj, m_properties);

		// third tab
		if (!m_bSecurityHide)
		    addDocumentSecurityTab();
		break;

	    // Custom objects reuse the document general tab and the document name property; only the
	    // title and the security tab differ.
	    case 5: // custom object
		// header
		setTitle(WcmResourceString.s_customObjectProperties);
		m_properties = ((CustomObject) m_dlgObject).getProperties();

		// first tab
		m_tabbedPanel.add(WcmResourceString.s_properties, createDocGeneralTab());
		m_propertiesPanelA.setNameProperty(getDocumentNameProperty(), false); // not mandatory
		m_propertiesPanelA.loadCustomProperties(m_docClassObj, m_properties);

		// second tab
		m_tabbedPanel.add(WcmResourceString.s_systemProperties, createSysPropsTab());
		m_propertiesPanelB.loadSystemProperties(m_docClassObj, m_properties);

		// third tab
		if (!m_bSecurityHide)
		    addCustomObjectSecurityTab();
		break;

	    // Unknown types are printed and thrown; the catch below wraps the exception again.
	    default:
		System.out.println("Invalid item type " + m_dlgItem.getItemType());
		throw new WcmException("client.WcmDlgPropertiesDialog.InvalidItemType", "Invalid Item Type.");
	    } // end switch

	    // bring all together
	    getContentPane().add(m_tabbedPanel, BorderLayout.CENTER);
	    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

	    // Centres the dialog over the parent; called last, once the final content and size are
	    // set.
	    setLocationRelativeTo(parent);

	} catch (Exception exc) {
	    System.out.println("WcmDlgPropertiesDialog Exception " + exc.getMessage());
		if (m_dlgItem == null)
			System.out.println(" No selected dialog item.");
	    throw new WcmException("client.WcmDlgPropertiesDialog.FailedInitDialog",
		    "Failed to initialize dialog. Exception {0}.", exc.getMessage());
	}
    }

    /**
     * Override addNotify method to account for the frame insets once
     */
    public void addNotify() {
	// The size is read before super.addNotify, which creates the native peer and makes real insets
	// available. Example: 600x400 with insets 4,4,30,4 becomes 608x434.
	Dimension size = getSize();

	super.addNotify();

	if (m_bFrameSizeAdjusted)
	    return;
	m_bFrameSizeAdjusted = true;

	Insets insets = getInsets();
	// grow the size by the insets
	setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
    } // End addNotify

    /**
     * Create a general properties panel for documents and custom objects
     * 
     * @exception java.lang.Exception
     */
    protected JPanel createDocGeneralTab() throws Exception {
	// Layout: a top row holding the name and class labels, with the item's large icon on the
	// right, above panel A. Panel A has weights 1.0 so it takes all the extra space.
	JPanel topPanel = new JPanel();
	topPanel.setLayout(new BorderLayout());

	ImageIcon itemIcon;
	itemIcon = m_dlgItem.getBigIcon();

	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new GridBagLayout());

	JLabel iconLabel = new JLabel(itemIcon, JLabel.LEFT);

	JPanel topLeftPanel = new JPanel();
	topLeftPanel.setLayout(new GridBagLayout());
	// Column 0 holds fixed captions with weight 0; column 1 holds the values with weightx 1.0, so
	// only the values stretch.
	topLeftPanel.add(new JLabel(WcmResourceString.s_name), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

	String str = "";
	if (m_dlgItem == null) {
	    m_itemName1.setText("No item provided!");
	} else {
	    // use the label instead of the name here
	    str = m_dlgItem.getLabel();
	    m_itemName1.setText(str);
	}

	m_itemName1.setForeground(Color.black);

	topLeftPanel.add(m_itemName1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
	topLeftPanel.add(new JLabel(WcmResourceString.s_class), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

	str = "";
	if (m_dlgItem == null) {
	    m_className1.setText("No Class Found!");
	} else {
	    // m_selDocClassName was set by setupClassInfo; it is null if that step failed.
	    m_className1.setText(m_selDocClassName);
	}
	m_className1.setForeground(Color.black);

	topLeftPanel.add(m_className1, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));

	topPanel.add(topLeftPanel, BorderLayout.CENTER);
	topPanel.add(iconLabel, BorderLayout.EAST);

	mainPanel.add(topPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.BOTH, new Insets(5, 10, 5, 20), 0, 0));

	m_propertiesPanelA = new WcmPropertiesGridPanel();
	// The panel mode follows the access-mask result: mode 2 when properties are read-only, mode 16
	// when they can be edited.
	if (m_bPropsReadOnly) {
	    m_propertiesPanelA.setMode(2); // display mode
	} else {
	    m_propertiesPanelA.setMode(16); // update mode
	}
	mainPanel.add(m_propertiesPanelA, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));

	return mainPanel;
    } // end createDocGeneralTab

    /**
     * Create a general properties panel for folders
     * 
     * @exception java.lang.Exception
     */
    protected JPanel createFolderGeneralTab() throws Exception {
	// Builds the same layout as createDocGeneralTab; only the placeholder text for a missing item
	// differs.
	JPanel topPanel = new JPanel();
	topPanel.setLayout(new BorderLayout());

	ImageIcon itemIcon;
	itemIcon = m_dlgItem.getBigIcon();

	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new GridBagLayout());

	JLabel iconLabel = new JLabel(itemIcon, JLabel.LEFT);

	JPanel topLeftPanel = new JPanel();
	topLeftPanel.setLayout(new GridBagLayout());
	topLeftPanel.add(new JLabel(WcmResourceString.s_name), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

	String str = "";
	if (m_dlgItem == null) {
	    m_itemName1.setText("DummyItem");
	} else {
	    str = m_dlgItem.getLabel();
	    m_itemName1.setText(str);
	}

	m_itemName1.setForeground(Color.black);

	topLeftPanel.add(m_itemName1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
	topLeftPanel.add(new JLabel(WcmResourceString.s_class), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

	str = "";
	if (m_dlgItem == null) {
	    m_className1.setText("No Class Found!");
	} else {
	    m_className1.setText(m_selDocClassName);
	}
	m_className1.setForeground(Color.black);

	topLeftPanel.add(m_className1, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));

	topPanel.add(topLeftPanel, BorderLayout.CENTER);
	topPanel.add(iconLabel, BorderLayout.EAST);

	mainPanel.add(topPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.BOTH, new Insets(5, 10, 5, 20), 0, 0));

	// Replaces m_propertiesPanelA. Only one general tab is built per dialog, so the field always
	// refers to the panel that is shown.
	m_propertiesPanelA = new WcmPropertiesGridPanel();
	if (m_bPropsReadOnly) {
	    m_propertiesPanelA.setMode(2); // display mode
	} else {
	    m_propertiesPanelA.setMode(16); // update mode
	}
	mainPanel.add(m_propertiesPanelA, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));

	return mainPanel;
    } // end createFolderGeneralTab

    /**
     * Create a system properties panel Can be used for both document and folder
     * 
     * @exception java.lang.Exception
     */
    protected JPanel createSysPropsTab() throws Exception {
	// Rows go top to bottom: name at y 0, class at y 1, an optional lifecycle row, then panel B on
	// the next free row. The counter y keeps panel B below whatever rows were added.
	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new GridBagLayout());

	mainPanel.add(new JLabel(WcmResourceString.s_name), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

	String str = "";
	if (m_dlgItem == null) {
	    m_itemName2.setText("DummyItem");
	} else {
	    str = m_dlgItem.getLabel();
	    m_itemName2.setText(str);
	}
	m_itemName2.setForeground(Color.black);

	mainPanel.add(m_itemName2, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
	int y = 1;
	mainPanel.add(new JLabel(WcmResourceString.s_class), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

	str = "";
	if (m_dlgItem == null) {
	    m_className2.setText("No Class Found!");
	} else {
	    m_className2.setText(m_selDocClassName);
	}
	m_className2.setForeground(Color.black);

	mainPanel.add(m_className2, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));

	// Read for every item, but used only when the object type is 1.
	String s_curState = m_dlgItem.getCurrentLifecycleState();

	// lifecycle state is only shown for documents
	if (m_dlgItem.getWcmObject().getObjectType() == 1) {

	    // A null or empty current state adds no lifecycle row, so m_stateComboBox stays null and
	    // OK never changes the state.
	    if ((s_curState != null) && !s_curState.equalsIgnoreCase("")) {
		y++;
		mainPanel.add(new JLabel(WcmResourceString.s_lifeCycleState), new GridBagConstraints(0, y, 1, 1, 0.0,
			0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

		// The listener is added before the items, so selection changes made while the list fills
		// also pass through actionPerformed and update m_selLCStateItem.
		m_stateComboBox = new JComboBox();
		m_stateComboBox.addActionListener(this);

		if (m_stateComboBox != null) {
		    m_stateComboBox.setEditable(false);

		    mainPanel.add(m_stateComboBox, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			    GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 10), 0, 0));

		}
		String s_lastState = m_dlgItem.getLastLifecycleState();
		String s_nextState = m_dlgItem.getNextLifecycleState();

		// check if document is in exception state
		boolean bInException = false;
		// Exception state is read from the boolean IsInExceptionState property and decides which
		// set of entries is offered.
		bInException = m_dlgItem.getWcmObject().getPropertyBooleanValue("IsInExceptionState");

		// Add all possible action items to combo box
		int idx = 0;
		// In exception state only two entries are offered: stay as is (action 0) or clear the
		// exception.
		if (bInException) {
		    // add current and don't change, and clear exception
		    // operations
		    m_stateComboBox.addItem(new WcmLCStateItem(WcmResourceString.s_exception + " "
			    + WcmResourceString.s_noChange, 0));
		    m_stateComboBox.addItem(new WcmLCStateItem(WcmResourceString.s_clearException,
			    4194304));

		} else {
		    // add demote, current and don't change
		    if (s_lastState != null) {
			// Each entry pairs its label with an action code that OK later passes to
			// changeLifeCycleState. Entries with code 0 cause no call.
			m_stateComboBox.addItem(new WcmLCStateItem(s_lastState + " " + WcmResourceString.s_demote,
				2097152));
			idx++;
		    }
		    m_stateComboBox.addItem(new WcmLCStateItem(s_curState + " " + WcmResourceString.s_noChange,
			    0));

		    // add promote, exception and reset
		    if (s_nextState != null) {
			m_stateComboBox.addItem(new WcmLCStateItem(s_nextState + " " + WcmResourceString.s_promote,
				1048576));
		    }
		    // Set exception is always offered outside exception state. Reset, like demote, needs a
		    // previous state.
		    m_stateComboBox.addItem(new WcmLCStateItem(WcmResourceString.s_setException,
			    3145728));
		    if (s_lastState != null) {
			m_stateComboBox.addItem(new WcmLCStateItem(WcmResourceString.s_reset, 5242880));
		    }
		}
		// Starts on the no-change entry, so OK without a new choice leaves the lifecycle as it is.
		m_stateComboBox.setSelectedIndex(idx);
		// When read-only, the combo box is still shown but disabled, so the user cannot pick
		// another entry.
		if (m_bLifecycleReadOnly) {
		    m_stateComboBox.setEnabled(false);
		}
	    }
	}
	y++;
	m_propertiesPanelB = new WcmPropertiesGridPanel();
	// System properties are always shown in display mode, whatever the access mask says.
	m_propertiesPanelB.setMode(2); // display mode
	mainPanel.add(m_propertiesPanelB, new GridBagConstraints(0, y, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));

	return mainPanel;
    } // end createSysPropsTab

    /**
     * Create a button panel.
     * 
     * @return button panel
     */
    protected JPanel createButtonPanel() {
	// Any exception is printed and the panel is returned as far as it was built, so the dialog
	// still opens.
	JPanel mainPanel = null;
	GridBagConstraints gbConst = new GridBagConstraints();

	try {
	    mainPanel = new JPanel();
	    mainPanel.setLayout(new GridBagLayout());

	    gbConst.fill = GridBagConstraints.HORIZONTAL;
	    // Both buttons share one constraints object; with the default relative gridx, each add
	    // places the next button to the right of the last.
	    gbConst.gridwidth = 2;
	    gbConst.gridheight = 1;
	    gbConst.insets = new Insets(10, 10, 10, 10);

	    // The dialog itself handles clicks for both buttons; the mnemonic keys come from resource
	    // strings.
	    m_OKButton.addActionListener(this);
	    m_OKButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.okMonic));
	    mainPanel.add(m_OKButton, gbConst);

	    m_cancelButton.addActionListener(this);
	    m_cancelButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.cancelMonic));
	    mainPanel.add(m_cancelButton, gbConst);

	} catch (Exception exc) {
	    System.out.println("createButtonPanel Exception " + exc.getMessage());
	}

	return mainPanel;
    } // end createButtonPanel

    /**
     * action event processing.
     * 
     * @param event
     */
    public void actionPerformed(ActionEvent event) {
	// The status is reset to -1 on every event, so combo changes or a failed save leave it at -1
	// until OK succeeds or Cancel is pressed.
	Object obj = event.getSource();
	m_retStatus = -1;

	// A combo change only records the chosen entry; nothing is applied until OK.
	if (obj == m_stateComboBox) { // pre-selection
	    m_selLCStateItem = (WcmLCStateItem) m_stateComboBox.getSelectedItem();

	} else if (obj == m_cancelButton) {
	    try {
		// Status 1 is set before hiding so showDialog returns it.
		m_retStatus = 1;
		setVisible(false);
	    } catch (Exception exc) {
	    }

	} else if (obj == m_OKButton) {
	    // Validate the properties
	    if (!m_propertiesPanelA.validateProperties())
		return;

	    // Save the updated properties back to the object
	    try {
		// The save is chosen by object type, not by item type. Cases -101, -100, 1 and 1160 are
		// cast to Document, 2 to Folder and 15 to CustomObject.
		switch (m_dlgObject.getObjectType()) {
		case -101:
		case -100:
		    if (!m_bPropsReadOnly) {
			// Only a non-null, non-empty property set is written back; null or empty leaves the
			// object unchanged.
			Properties props = m_propertiesPanelA.getProperties(2);
			if (props != null && props.size() > 0) {
			    ((Document) m_dlgObject).setProperties(props);
			}
		    }
		    // Permissions are written only when a security pane exists and reports changes.
		    // Documents and custom objects name the Permissions property; folders do not.
		    if (m_securityPane != null && m_securityPane.isModified()) {
			Permissions perm = m_securityPane.getPermissions();
			((Document) m_dlgObject).setPermissions(perm, "Permissions");
		    }
		    break;
		case 1:
		case 1160:
		    if (!m_bPropsReadOnly) {
			Properties props = m_propertiesPanelA.getProperties(2);
			if (props != null && props.size() > 0) {
			    ((Document) m_dlgObject).setProperties(props);
			}
		    }
		    if (m_securityPane != null && m_securityPane.isModified()) {
			Permissions perm = m_securityPane.getPermissions();
			((Document) m_dlgObject).setPermissions(perm, "Permissions");
		    }
		    // Only types 1 and 1160 apply the lifecycle step, after properties and permissions,
		    // using the last recorded entry; the no-change entry (0) makes no call.
		    if ((m_selLCStateItem != null) && (m_selLCStateItem.getAction() != 0)) {
			((Document) m_dlgItem.getWcmObject()).changeLifeCycleState(m_selLCStateItem.getAction());
		    }
		    break;
		case 2:
		    if (!m_bPropsReadOnly) {
			Properties props = m_propertiesPanelA.getProperties(2);
			if (props != null && props.size() > 0) {
			    ((Folder) m_dlgObject).setProperties(props);
			}
		    }
		    if (m_securityPane != null && m_securityPane.isModified()) {
			Permissions perm = m_securityPane.getPermissions();
			((Folder) m_dlgObject).setPermissions(perm);
		    }
		    break;

		case 15:
		    if (!m_bPropsReadOnly) {
			Properties props = m_propertiesPanelA.getProperties(2);
			if (props != null && props.size() > 0) {
			    ((CustomObject) m_dlgObject).setProperties(props);
			}
		    }
		    if (m_securityPane != null && m_securityPane.isModified()) {
			Permissions perm = m_securityPane.getPermissions();
			((CustomObject) m_dlgObject).setPermissions(perm, "Permissions");
		    }
		    break;
		// An unsupported type throws here, is caught below, and is shown to the user like any
		// other save failure.
		default:
		    throw new WcmException("client.WcmDlgPropertiesDialog.UnsupportedObjectType",
			    "Unsupported Object Type - {0}", Name.objectTypeAsName(m_dlgObject.getObjectType()));
		} // end switch

		// Dirty is set after every successful save while properties are editable, whether or not
		// any value changed.
		if (!m_bPropsReadOnly) {
		    m_bDirty = true;
		}
	    } catch (Exception wcme) {
		// A save error is shown to the user. The status stays -1 and the dialog stays open.
		WcmErrorUtil.showErrorMessage(WcmDlgPropertiesDialog.this, WcmResourceString.s_failAction
			.toString(wcme.getMessage()), getTitle());
		return;
	    }
	    // Reached only when every write succeeded.
	    m_retStatus = 0;

	    setVisible(false);
	}
    } // end actionPerformed

    /**
     * get return status.
     * 
     * @return return status -- 0 for OK, 1 for cancel, -1 otherwise
     */
    public int getStatus() {
	// Until an event arrives, the field keeps its initial value of -1.
	return m_retStatus;
    } // end getStatus

    /**
     * get dirty flag.
     * 
     * @return dirty flag
     */
    public boolean isModified() {
	// True only after a successful OK while properties are editable.
	return m_bDirty;
    } // end isModified

    /**
     * retrieve class info.
     * 
     * @exception com.fentanix.wcm.toolkit.util.WcmException
     */
    protected void setupClassInfo() throws WcmException {

	// get the class description of the item
	m_docClassObj = m_dlgItem.getClassDescription();
	// Any failure, including a missing class description, is printed and swallowed;
	// m_selDocClassName then stays null and construction goes on.
	try {
	    if (m_docClassObj == null) {
		System.out.println("Invalid object. No Class Description Found");
		throw new WcmException("client.WcmDlgPropertiesInfo.ClassDescriptionNotFound",
			"No Class Description Found");
	    }

	    // The display name shown on both tabs comes from the class description.
	    m_selDocClassName = WcmItemProperty.getClassDescDisplayName(m_docClassObj);
	} catch (Exception exc) {
	    System.out.println("setupClassInfo got Exception " + exc.getMessage());
	}
    } // end setupClassInfo

    /**
     * show dialog.
     * 
     * @return return status -- 0 for OK, 1 for cancel, -1 otherwise
     * @exception com.fentanix.wcm.toolkit.util.WcmException
     */

    public int showDialog(Container parent) throws WcmException {
	// The status is read once show() returns; a button handler sets m_retStatus before it hides
	// the dialog.
	show();
	// Refreshes the look and feel of the whole component tree after show() returns.
	SwingUtilities.updateComponentTreeUI(this);
	return m_retStatus;
    } // end showDialog

    /**
     * On any failure the message is printed and the tab is left out. When no pane was created, OK
     * skips saving permissions.
     */
    private void addFolderSecurityTab() {
	JPanel SecurityPanel = new JPanel();
	SecurityPanel.setLayout(new GridBagLayout());

	try {
	    // Folder permissions are read from the item's object with no property name, which matches
	    // the one-argument setPermissions used for folders on OK.
	    Permissions perms = ((Folder) m_dlgItem.getWcmObject()).getPermissions();
	    m_securityPane = new WcmSecurityPanel(this, WcmDlgItemImpl.getSession(), perms, m_dlgObject.getObjectType(),
		    m_bSecurityReadOnly);
	    m_securityPane.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
	    SecurityPanel.add(m_securityPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
	    m_tabbedPanel.add(WcmResourceString.s_security, SecurityPanel);
	} catch (Exception e) {
	    System.out.println("Get exception in SecurityPanel. " + e.getMessage());
	    System.out.println("Skip adding Security Tab.");
	}
    }

    private void addDocumentSecurityTab() {
	JPanel SecurityPanel = new JPanel();
	SecurityPanel.setLayout(new GridBagLayout());

	// Fetched outside the try, so a failure here is not skipped: it reaches initLayout and the
	// whole dialog fails to build.
	Permissions perms = ((Document) m_dlgObject).getPermissions("Permissions");
	try {
	    int objType = m_dlgObject.getObjectType();
	    // Object type 1160 is passed to the security panel as 1; the save on OK treats both types
	    // the same way.
	    if (objType == 1160) {
		objType = 1;
	    }
	    m_securityPane = new WcmSecurityPanel(this, WcmDlgItemImpl.getSession(), perms, objType,
		    m_bSecurityReadOnly);
	    m_securityPane.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
	    SecurityPanel.add(m_securityPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
	    m_tabbedPanel.add(WcmResourceString.s_security, SecurityPanel);
	} catch (Exception e) {
	    System.out.println("Get exception in SecurityPanel. " + e.getMessage());
	    System.out.println("Skip adding Security Tab.");
	}
    }

    private void addCustomObjectSecurityTab() {
	JPanel SecurityPanel = new JPanel();
	SecurityPanel.setLayout(new GridBagLayout());

	// As for documents, this read is outside the try, so its failure aborts dialog creation
	// instead of just leaving out the tab.
	Permissions perms = ((CustomObject) m_dlgObject).getPermissions("Permissions");
	try {
	    int objType = m_dlgObject.getObjectType();
	    m_securityPane = new WcmSecurityPanel(this, WcmDlgItemImpl.getSession(), perms, objType,
		    m_bSecurityReadOnly);
	    m_securityPane.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
	    SecurityPanel.add(m_securityPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
	    m_tabbedPanel.add(WcmResourceString.s_security, SecurityPanel);
	} catch (Exception e) {
	    System.out.println("Get exception in SecurityPanel. " + e.getMessage());
	    System.out.println("Skip adding Security Tab.");
	}
    }

    /**
     * Combo entry pairing a label with a lifecycle action code; the default renderer shows the
     * label through toString.
     */
    private class WcmLCStateItem {
	private String m_label;
	private int m_action;

	public WcmLCStateItem(String label, int action) {
	    m_label = label;
	    m_action = action;
	}

	public String toString() {
	    return m_label;
	}

	public int getAction() {
	    return m_action;
	}
    }

    /**
     * Returns the name of the property that holds the folder's name; initLayout passes it to panel
     * A as a mandatory field. Throws when there is no dialog item.
     */
    private String getFolderNameProperty() throws WcmException {
	if (m_dlgItem == null)
	    throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedGetFolderNameProperty",
		    "Failed to get Folder name property.");

	return m_dlgItem.getFolderNameProperty();
    }

    /**
     * Returns the name of the property that holds a document's name; documents and custom objects
     * use it as a non-mandatory field. Throws when there is no dialog item.
     */
    private String getDocumentNameProperty() throws WcmException {
	if (m_dlgItem == null)
	    throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedGetDocumentNameProperty",
		    "Failed to get Document name property.");

	return m_dlgItem.getDocumentNameProperty();
    }
} // End WcmDlgPropertiesDialog
