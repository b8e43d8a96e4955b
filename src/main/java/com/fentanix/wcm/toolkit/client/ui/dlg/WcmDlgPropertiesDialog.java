/*
 * Builds a tabbed properties dialog for a folder, document or custom object, and writes the user's
 * edits back to that object when OK is pressed. Each constructor resolves the object and its
 * dialog item, then calls setupClassInfo, initReadOnly and initLayout in that order, because the
 * tab builders read the class description, display name and access flags stored by the first two
 * steps. initLayout adds a general tab, a system properties tab and, unless the access mask hides
 * it, a security tab. actionPerformed records the lifecycle choice and, on OK, saves properties,
 * permissions and lifecycle state. It also sets the status and dirty flag that getStatus and
 * isModified report after showDialog returns.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Permission;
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
 * WcmDlgPropertiesDialog - The Properties dialog.
 */
public class WcmDlgPropertiesDialog extends VWModalDialog implements
		ActionListener
{
	/**
	 * Holds the general tab, the system properties tab and the optional security tab, in the order
	 * initLayout adds them.
	 */
	protected JTabbedPane m_tabbedPanel = new JTabbedPane();
	/**
	 * Set only when a security tab is built, and otherwise null; the OK handler checks for null
	 * before it saves permissions.
	 */
	protected WcmSecurityPanel m_securityPane;

	/**
	 * There are two name labels and two class labels because a Swing component can belong to only
	 * one container. The first of each pair goes on the general tab and the second on the system
	 * properties tab.
	 */
	protected JLabel m_itemName1 = new JLabel();
	protected JLabel m_itemName2 = new JLabel();
	protected JLabel m_className1 = new JLabel();
	protected JLabel m_className2 = new JLabel();

	protected JButton m_OKButton = new JButton(WcmResourceString.s_ok);
	protected JButton m_cancelButton = new JButton(WcmResourceString.s_cancel);

	protected boolean m_bFrameSizeAdjusted = false;
	/**
	 * Read by getStatus and showDialog. It is 0 after a successful OK and 1 after Cancel. It is -1
	 * before either, and also after failed validation or a failed save, because every event resets
	 * it first.
	 */
	protected int m_retStatus = -1;
	/**
	 * Set only by a successful OK while properties are writable.
	 */
	protected boolean m_bDirty = false;

	protected WcmDlgItemImpl m_dlgItem;
	protected ReadableMetadataObject m_dlgObject;
	/**
	 * Panel A is the editable grid on the general tab, and it is the one the OK handler reads.
	 * Panel B shows the system properties.
	 */
	protected WcmPropertiesGridPanel m_propertiesPanelA;
	protected WcmPropertiesGridPanel m_propertiesPanelB;
	protected ClassDescriptions m_docClassObjs;
	protected ClassDescription m_docClassObj;
	protected String m_selDocClassName;
	protected Properties m_properties;
	protected JComboBox m_stateComboBox;
	/**
	 * Permission flags derived from the access mask in initReadOnly. The hide flag can only become
	 * true when writing the ACL is also denied.
	 */
	protected boolean m_bSecurityReadOnly;
	protected boolean m_bSecurityHide;
	protected boolean m_bPropsReadOnly;
	protected boolean m_bLifecycleReadOnly;
	/**
	 * The lifecycle entry the state combo box last reported. On OK, its action code is passed to
	 * changeLifeCycleState unless that code is 0.
	 */
	protected WcmLCStateItem m_selLCStateItem;

	/**
	 * Creates a new Properties dialog for the specified object.
	 * 
	 * @param parent
	 *            The parent frame.
	 * @param obj
	 *            The object to show the properties for.
	 * @throws WcmException
	 *             if the object is not a valid type.
	 */
	public WcmDlgPropertiesDialog(Frame parent, BaseObject obj)
			throws WcmException
	{
		super(parent);
		// Any object that is not a ReadableMetadataObject is rejected before any field is set. The
		// three init calls must keep this order, since initLayout's tab builders read the fields
		// the first two set.
		if (obj instanceof ReadableMetadataObject)
		{
			m_dlgObject = (ReadableMetadataObject) obj;
			m_dlgItem = new WcmDlgItemImpl(m_dlgObject);
			setupClassInfo();
			initReadOnly();
			initLayout(parent);
		}
		else
			throw new WcmException(
					"client.WcmDlgPropertiesDialog.InvalidItemType",
					"Invalid Item Type.");
	}

	/**
	 * Creates a new Properties dialog for the specified object.
	 * 
	 * @param parent
	 *            The parent dialog.
	 * @param obj
	 *            The object to show the properties for.
	 * @throws WcmException
	 *             if the object is not a valid type.
	 */
	public WcmDlgPropertiesDialog(Dialog parent, BaseObject obj)
			throws WcmException
	{
		super(parent);
		// Mirrors the Frame constructor; only the parent type differs, and initLayout uses the
		// parent for orientation and placement.
		if (obj instanceof ReadableMetadataObject)
		{
			m_dlgObject = (ReadableMetadataObject) obj;
			m_dlgItem = new WcmDlgItemImpl(m_dlgObject);
			setupClassInfo();
			initReadOnly();
			initLayout(parent);
		}
		else
			throw new WcmException(
					"client.WcmDlgPropertiesDialog.InvalidItemType",
					"Invalid Item Type.");
	}

	/**
	 * Creates a new Properties dialog for the specified object.
	 * 
	 * @param parent
	 *            The parent frame.
	 * @param item
	 *            The object to show the properties for.
	 * @throws WcmException
	 *             if the object is not a valid type.
	 */
	public WcmDlgPropertiesDialog(Frame parent, WcmDlgItem item)
			throws WcmException
	{
		super(parent);
		// The item must be a WcmDlgItemImpl; any other WcmDlgItem implementation fails this cast
		// with a ClassCastException.
		m_dlgItem = (WcmDlgItemImpl) item;
		m_dlgObject = item.getWcmObject();
		setupClassInfo();
		initReadOnly();
		initLayout(parent);
	}

	/**
	 * Creates a new Properties dialog for the specified object.
	 * 
	 * @param parent
	 *            The parent dialog.
	 * @param item
	 *            The object to show the properties for.
	 * @throws WcmException
	 *             if the object is not a valid type.
	 */
	public WcmDlgPropertiesDialog(Dialog parent, WcmDlgItem item)
			throws WcmException
	{
		super(parent);
		// Same cast precondition as the Frame variant.
		m_dlgItem = (WcmDlgItemImpl) item;
		m_dlgObject = item.getWcmObject();
		setupClassInfo();
		initReadOnly();
		initLayout(parent);
	}

	/**
	 * Initializes the flags for the dialog's read only special cases.
	 */
	private void initReadOnly()
	{
		// A zero mask grants nothing. An item type outside the three handled cases therefore
		// leaves every flag below read-only and the security tab hidden, and initLayout rejects
		// that type anyway.
		int asMask = 0;
		switch (m_dlgItem.getItemType())
		{
		case 3:
			asMask = ((Folder) m_dlgObject).getAccessMask();
			break;
		case 4:
			asMask = ((Document) m_dlgObject).getAccessMask();
			break;
		case 5:
			asMask = ((CustomObject) m_dlgObject).getAccessMask();
			break;
		default:
			break;
		}

		// Each flag tests one permission bit. For example, a mask with the write bit but without
		// the ACL-write bit gives editable properties and a read-only security tab.
		m_bSecurityReadOnly = ((asMask & Permission.RIGHT_WRITE_ACL) == 0);
		if (m_bSecurityReadOnly)
		{
			// Evaluated only when the ACL cannot be written, so a user allowed to write the ACL
			// always gets the tab even if the read bit is absent.
			m_bSecurityHide = ((asMask & Permission.RIGHT_READ_ACL) == 0);
		}
		m_bPropsReadOnly = ((asMask & Permission.RIGHT_WRITE) == 0);
		m_bLifecycleReadOnly = ((asMask & Permission.RIGHT_CHANGE_STATE) == 0);
	}

	/**
	 * Initializes the layout for the dialog.
	 * 
	 * @param parent
	 *            The parent container.
	 * @throws WcmException
	 *             if the layout cannot be initialized.
	 */
	private void initLayout(Container parent) throws WcmException
	{
		try
		{
			if (parent != null)
				setComponentOrientation(parent.getComponentOrientation());

			getContentPane().setLayout(new BorderLayout(6, 6));
			// A resource string may set the dialog size. If it does not parse into a Dimension, a
			// 600 by 400 default is used.
			Dimension dim = WcmStringUtil.stringToDimension(
					WcmResourceString.s_propertiesDialogDim);
			if (dim == null)
				dim = new Dimension(600, 400);
			setPreferredSize(dim);
			// Keeps the dialog hidden while it is assembled; showDialog makes it visible.
			setVisible(false);
			switch (m_dlgItem.getItemType())
			{
			case 3:
				setTitle(WcmResourceString.s_folderPropertiesDlgTitle);

				// The properties are fetched before the tab is built. loadCustomProperties must
				// still wait until createFolderGeneralTab has constructed m_propertiesPanelA,
				// which is null before that.
				m_properties = ((Folder) m_dlgObject).getProperties();
				m_tabbedPanel.add(WcmResourceString.s_properties,
						createFolderGeneralTab());
				m_propertiesPanelA.setNameProperty(getFolderNameProperty(),
						true);
				m_propertiesPanelA.loadCustomProperties(m_docClassObj,
						m_properties);

				m_tabbedPanel.add(WcmResourceString.s_systemProperties,
						createSysPropsTab());
				// Both grids load from the same properties snapshot and class description: panel A
				// takes the custom properties and panel B the system ones.
				m_propertiesPanelB.loadSystemProperties(m_docClassObj,
						m_properties);

				//	Don't put up Security Tab if user does not get to view:
				if (!m_bSecurityHide)
					addFolderSecurityTab();
				break;

			case 4:
				setTitle(WcmResourceString.s_documentProperties);

				m_properties = ((Document) m_dlgObject).getProperties();
				m_tabbedPanel.add(WcmResourceString.s_properties,
						createDocGeneralTab());
				m_propertiesPanelA.setNameProperty(getDocumentNameProperty(),
						false);
				m_propertiesPanelA.loadCustomProperties(m_docClassObj,
						m_properties);

				m_tabbedPanel.add(WcmResourceString.s_systemProperties,
						createSysPropsTab());
				m_propertiesPanelB.loadSystemProperties(m_docClassObj,
						m_properties);

				//	Don't put up Security Tab if user does not get to view:
				if (!m_bSecurityHide)
					addDocumentSecurityTab();
				break;

			// Custom objects reuse the document general tab and the document name property; only
			// the security tab builder differs.
			case 5:
				setTitle(WcmResourceString.s_customObjectProperties);

				m_properties = ((CustomObject) m_dlgObject).getProperties();
				m_tabbedPanel.add(WcmResourceString.s_properties,
						createDocGeneralTab());
				m_propertiesPanelA.setNameProperty(getDocumentNameProperty(),
						false);
				m_propertiesPanelA.loadCustomProperties(m_docClassObj,
						m_properties);

				m_tabbedPanel.add(WcmResourceString.s_systemProperties,
						createSysPropsTab());
				m_propertiesPanelB.loadSystemProperties(m_docClassObj,
						m_properties);

				//	Don't put up Security Tab if user does not get to view:
				if (!m_bSecurityHide)
					addCustomObjectSecurityTab();
				break;

			// The exception thrown here is caught below and rewrapped as the initialization
			// failure. Callers therefore see FailedInitDialog rather than InvalidItemType.
			default:
				System.out.println(
						"Invalid item type " + m_dlgItem.getItemType());
				throw new WcmException(
						"client.WcmDlgPropertiesDialog.InvalidItemType",
						"Invalid Item Type.");
			}

			getContentPane().add(m_tabbedPanel, BorderLayout.CENTER);
			getContentPane().add(createButtonPanel(), BorderLayout.PAGE_END);
			// pack sizes the dialog from the preferred size set above before it is positioned
			// relative to the parent.
			pack();
			setLocationRelativeTo(parent);

			// Orientation is applied again after all tabs exist, so the new child components
			// follow the parent's orientation. The earlier call set it on the dialog alone.
			if (parent != null)
				applyComponentOrientation(parent.getComponentOrientation());
		}
		catch (Exception ex)
		{
			// Any failure, including the invalid type, is logged and rethrown as one WcmException
			// carrying the original message, so the constructor fails rather than returning a
			// half-built dialog.
			System.out
					.println("WcmDlgPropertiesDialog Exception " + ex.getMessage());
			if (m_dlgItem == null)
				System.out.println(" No selected dialog item.");
			throw new WcmException(
					"client.WcmDlgPropertiesDialog.FailedInitDialog",
					"Failed to initialize dialog. Exception {0}.",
					ex.getMessage());
		}
	}

	/**
	 * Handles sizing of dialog upon creation.
	 */
	@Override
	public void addNotify()
	{
		// The size is read before super.addNotify creates the native peer, and the insets, known
		// only afterwards, are added once under the m_bFrameSizeAdjusted guard. For example, 600
		// by 400 with insets of 30 on top and 8 elsewhere becomes 616 by 438.
		Dimension size = getSize();
		super.addNotify();

		if (m_bFrameSizeAdjusted)
			return;

		m_bFrameSizeAdjusted = true;

		Insets insets = getInsets();

		setSize(insets.left + insets.right + size.width,
				insets.top + insets.bottom + size.height);
	}

	/**
	 * Create the panel for the document general tab.
	 * 
	 * @throws Exception
	 */
	protected JPanel createDocGeneralTab() throws Exception
	{
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		ImageIcon itemIcon = m_dlgItem.getBigIcon();

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());

		JLabel iconLabel = new JLabel(itemIcon, JLabel.LEFT);

		JPanel topLeftPanel = new JPanel();
		topLeftPanel.setLayout(new GridBagLayout());

		// Row 0 holds the name and row 1 the class display name cached by setupClassInfo. Each row
		// is a caption plus a value label that takes the spare width through weightx 1.0.
		topLeftPanel.add(new JLabel(WcmResourceString.s_name),
				new GridBagConstraints(0, 0, 1, 1, 0, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 10, 0, 5), 0, 0));

		String str = "";
		if (m_dlgItem == null)
			m_itemName1.setText("No item provided!");
		else
		{
			str = m_dlgItem.getLabel();
			m_itemName1.setText(str);
		}
		m_itemName1.setForeground(Color.black);
		topLeftPanel.add(m_itemName1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 10), 0, 0));

		topLeftPanel.add(new JLabel(WcmResourceString.s_class),
				new GridBagConstraints(0, 1, 1, 1, 0, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 10, 0, 5), 0, 0));

		str = "";
		if (m_dlgItem == null)
			m_className1.setText("No Class Found!");
		else
		{
			m_className1.setText(m_selDocClassName);
		}
		m_className1.setForeground(Color.black);
		topLeftPanel.add(m_className1, new GridBagConstraints(1, 1, 1, 1, 1.0,
				0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 10), 0, 0));

		topPanel.add(topLeftPanel, BorderLayout.CENTER);
		// The big icon sits at LINE_END, so under a right-to-left orientation it moves to the left
		// side.
		topPanel.add(iconLabel, BorderLayout.LINE_END);

		mainPanel.add(topPanel, new GridBagConstraints(0, 0, 2, 1, 0, 0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(5, 10, 5, 20), 0, 0));

		// The grid panel is created here rather than in initLayout. This tab must therefore be
		// built before anything calls setNameProperty or loads properties on m_propertiesPanelA.
		m_propertiesPanelA = new WcmPropertiesGridPanel(this);

		// MODE_NOMODIFY is used when the access mask withholds property editing, and
		// MODE_EMPTYSTRINGASNULL otherwise.
		if (m_bPropsReadOnly)
			m_propertiesPanelA
					.setMode(WcmPropertiesGridPanel.MODE_NOMODIFY);
		else
			m_propertiesPanelA.setMode(WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
		// Placed at row 3 across both columns with both weights 1, so it absorbs all extra space
		// when the dialog grows. GridBagLayout skips the empty rows 1 and 2.
		mainPanel.add(m_propertiesPanelA, new GridBagConstraints(0, 3, 2, 1, 1,
				1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(5, 10, 0, 10), 0, 0));

		return mainPanel;
	}

	/**
	 * Create the panel for the folder general tab.
	 * 
	 * @throws Exception
	 */
	protected JPanel createFolderGeneralTab() throws Exception
	{
		// Builds the same layout as createDocGeneralTab, reusing the same labels and replacing
		// m_propertiesPanelA. Only the placeholder text for a missing item differs.
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		ImageIcon itemIcon = m_dlgItem.getBigIcon();

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());

		JLabel iconLabel = new JLabel(itemIcon, JLabel.LEFT);

		JPanel topLeftPanel = new JPanel();
		topLeftPanel.setLayout(new GridBagLayout());

		topLeftPanel.add(new JLabel(WcmResourceString.s_name),
				new GridBagConstraints(0, 0, 1, 1, 0, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 10, 0, 5), 0, 0));

		String str = "";
		if (m_dlgItem == null)
			m_itemName1.setText("DummyItem");
		else
		{
			str = m_dlgItem.getLabel();
			m_itemName1.setText(str);
		}
		m_itemName1.setForeground(Color.black);
		topLeftPanel.add(m_itemName1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 10), 0, 0));

		topLeftPanel.add(new JLabel(WcmResourceString.s_class),
				new GridBagConstraints(0, 1, 1, 1, 0, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 10, 0, 5), 0, 0));

		str = "";
		if (m_dlgItem == null)
			m_className1.setText("No Class Found!");
		else
		{
			m_className1.setText(m_selDocClassName);
		}
		m_className1.setForeground(Color.black);
		topLeftPanel.add(m_className1, new GridBagConstraints(1, 1, 1, 1, 1.0,
				0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 10), 0, 0));

		topPanel.add(topLeftPanel, BorderLayout.CENTER);
		topPanel.add(iconLabel, BorderLayout.LINE_END);

		mainPanel.add(topPanel, new GridBagConstraints(0, 0, 2, 1, 0, 0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(5, 10, 5, 20), 0, 0));

		// Same rule as the document tab: the properties flag alone picks the grid mode.
		m_propertiesPanelA = new WcmPropertiesGridPanel(this);
		if (m_bPropsReadOnly)
			m_propertiesPanelA
					.setMode(WcmPropertiesGridPanel.MODE_NOMODIFY);
		else
			m_propertiesPanelA.setMode(WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
		mainPanel.add(m_propertiesPanelA, new GridBagConstraints(0, 3, 2, 1, 1,
				1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(5, 10, 0, 10), 0, 0));

		return mainPanel;
	}

	/**
	 * Create the panel for the system properties tab.
	 * 
	 * @throws Exception
	 */
	protected JPanel createSysPropsTab() throws Exception
	{
		// Rows are counted in y so that the grid panel always lands just below the last header
		// row.
		JPanel mainPanel = new JPanel();

		mainPanel.setLayout(new GridBagLayout());

		mainPanel.add(new JLabel(WcmResourceString.s_name),
				new GridBagConstraints(0, 0, 1, 1, 0, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 10, 0, 5), 0, 0));

		String str = "";
		if (m_dlgItem == null)
			m_itemName2.setText("DummyItem");
		else
		{
			str = m_dlgItem.getLabel();
			m_itemName2.setText(str);
		}
		m_itemName2.setForeground(Color.black);
		mainPanel.add(m_itemName2, new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 10), 0, 0));

		// Example: without a lifecycle row the grid ends up at row 2, and with one it moves to row
		// 3.
		int y = 1;
		mainPanel.add(new JLabel(WcmResourceString.s_class),
				new GridBagConstraints(0, y, 1, 1, 0, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 10, 0, 5), 0, 0));

		str = "";
		if (m_dlgItem == null)
			m_className2.setText("No Class Found!");
		else
		{
			m_className2.setText(m_selDocClassName);
		}
		m_className2.setForeground(Color.black);
		mainPanel.add(m_className2, new GridBagConstraints(1, y, 1, 1, 1.0,
				0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 10), 0, 0));

		// Add Current Lifecycle State
		String s_curState = m_dlgItem.getCurrentLifecycleState();
		// Only documents with a current lifecycle state get the state picker
		if (m_dlgItem.getWcmObject().getObjectType() == BaseObject.TYPE_DOCUMENT
				&& s_curState != null && ! s_curState.equalsIgnoreCase(""))
		{
			y++;
			mainPanel.add(new JLabel(WcmResourceString.s_lifeCycleState),
					new GridBagConstraints(0, y, 1, 1, 0, 0,
							GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(5, 10, 0, 5), 0, 0));

			// The listener is attached before any entry exists. JComboBox fires an action event
			// when the first entry is added and again on setSelectedIndex, so m_selLCStateItem
			// already holds the default entry before the user touches the box.
			m_stateComboBox = new JComboBox<WcmLCStateItem>();
			m_stateComboBox.addActionListener(this);
			if (m_stateComboBox != null)
			{

				m_stateComboBox.setEditable(false);
				mainPanel.add(m_stateComboBox, new GridBagConstraints(1, y, 1, 1,
						1.0, 0, GridBagConstraints.FIRST_LINE_START,
						GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 10), 0, 0));

			}

			String s_lastState = m_dlgItem.getLastLifecycleState();
			String s_nextState = m_dlgItem.getNextLifecycleState();

			// idx must end up on the no-change entry. It moves to 1 only when a demote entry is
			// inserted ahead of that entry.
			int idx = 0; // default to "No change" entry
			
			// A document in exception state can only keep or clear the exception
			boolean bInException = false;
			bInException = m_dlgItem.getWcmObject()
					.getPropertyBooleanValue("IsInExceptionState");
			if (bInException)
			{
				// The numeric codes are opaque to this class and are passed unchanged to
				// changeLifeCycleState on OK. Only 0 is treated specially, as no change; idx stays
				// 0 here and selects this exception entry.
				m_stateComboBox.addItem(new WcmLCStateItem(WcmResourceString.s_exception + " " +WcmResourceString.s_noChange, 0));
				m_stateComboBox.addItem(new WcmLCStateItem(WcmResourceString.s_clearException, 4194304));
			}
			else { 
				// Example with both neighbour states known: the list reads demote, no change,
				// promote, set exception, reset, and idx is 1. Without a previous state, the
				// demote and reset entries are dropped and idx stays 0.
				if (s_lastState != null) {
					m_stateComboBox.addItem(new WcmLCStateItem( s_lastState + " " + WcmResourceString.s_demote , 2097152));
					idx++;
				}
				
				// "No change" entry
				m_stateComboBox.addItem(new WcmLCStateItem( s_curState + " " + WcmResourceString.s_noChange , 0));
				
				if (s_nextState != null) {
					m_stateComboBox.addItem(new WcmLCStateItem( s_nextState + " " + WcmResourceString.s_promote , 1048576) );
				}	
				
				m_stateComboBox.addItem(new WcmLCStateItem( WcmResourceString.s_setException , 3145728));
		
				if (s_lastState != null) {
					m_stateComboBox.addItem(new WcmLCStateItem( WcmResourceString.s_reset , 5242880));
				}
			}


			m_stateComboBox.setSelectedIndex(idx);
			// A read-only lifecycle keeps the list filled and the default selected but disables
			// the box, so the recorded selection keeps action 0.
			if (m_bLifecycleReadOnly)
				m_stateComboBox.setEnabled(false);

		}

		y++;
		m_propertiesPanelB = new WcmPropertiesGridPanel(this);
		// System properties are always shown in MODE_NOMODIFY, the same mode the general tab uses
		// when properties are read-only.
		m_propertiesPanelB.setMode(WcmPropertiesGridPanel.MODE_NOMODIFY);
		// Like the general tab's grid, this one spans both columns and takes the spare space.
		mainPanel.add(m_propertiesPanelB, new GridBagConstraints(0, y, 2, 1, 1,
				1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(5, 10, 0, 10), 0, 0));

		return mainPanel;
	}

	/**
	 * Create the buttonPanel for the full dialog.
	 * 
	 * @return The panel for the buttons.
	 */
	protected JPanel createButtonPanel()
	{
		JPanel mainPanel = null;
		// One constraints object serves both buttons because GridBagLayout copies the constraints
		// when a component is added. With the default relative position, Cancel lands just after
		// OK in the same row.
		GridBagConstraints gbConst = new GridBagConstraints();

		try
		{
			mainPanel = new JPanel();
			mainPanel.setLayout(new GridBagLayout());

			gbConst.fill = GridBagConstraints.HORIZONTAL;
			gbConst.gridwidth = 2;
			gbConst.gridheight = 1;
			gbConst.insets = new Insets(10, 10, 10, 10);

			m_OKButton.addActionListener(this);
			m_OKButton.setMnemonic(WcmStringUtil
					.stringToMnemonic(WcmResourceString.okMonic));
			mainPanel.add(m_OKButton, gbConst);

			m_cancelButton.addActionListener(this);
			m_cancelButton.setMnemonic(WcmStringUtil
					.stringToMnemonic(WcmResourceString.cancelMonic));
			mainPanel.add(m_cancelButton, gbConst);
		}
		catch (Exception ex)
		{
			// A failure is only logged, and the panel is returned as far as it was built.
			System.out.println("createButtonPanel Exception " + ex.getMessage());
		}

		return mainPanel;
	}

	/**
	 * Handles the lifecycle state selection and the OK and Cancel buttons.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object obj = event.getSource();
		// The status is reset on every event, including combo changes. It is only non-negative
		// when the last event was Cancel or a successful OK.
		m_retStatus = -1;

		if (obj == m_stateComboBox)
		{
			// Only the choice is recorded here; nothing reaches the object until OK succeeds.
			m_selLCStateItem = (WcmLCStateItem)  m_stateComboBox.getSelectedItem();
			
			
		}
		else if (obj == m_cancelButton)
		{
			try
			{
				m_retStatus = 1;
				// Cancel hides the dialog without touching the object, so showDialog returns 1.
				setVisible(false);
			}
			catch (Exception ex)
			{
			}
		}
		else if (obj == m_OKButton)
		{
			// Grid validation runs first. On failure the handler returns with the status at -1 and
			// the dialog open, so the user can correct the input.
			if (!m_propertiesPanelA.validateProperties())
				return;

			try
			{
				// Only settable properties are gathered, and an empty set skips the write.
				// Permissions are written only when a security tab exists and reports a change.
				switch (m_dlgObject.getObjectType())
				{
				// Publish templates and stored searches go through the Document interface, but
				// without the lifecycle step.
				case BaseObject.TYPE_PUBLISH_TEMPLATE:
				case BaseObject.TYPE_STORED_SEARCH:
					if (!m_bPropsReadOnly)
					{
						Properties props = m_propertiesPanelA
								.getProperties(WcmPropertiesGridPanel.GETPROPSOPT_ONLYSETTABLE);
						if (props != null && props.size() > 0)
							((Document) m_dlgObject).setProperties(props);
					}
					if (m_securityPane != null && m_securityPane.isModified())
					{
						Permissions perm = m_securityPane.getPermissions();
						((Document) m_dlgObject).setPermissions(perm,
								"Permissions");
					}
					break;
				// The steps run in the order properties, permissions, lifecycle. If one throws,
				// the later ones are not attempted and the catch shows the message.
				case BaseObject.TYPE_DOCUMENT:
				case BaseObject.TYPE_WORKFLOWDEFINITION:
					if (!m_bPropsReadOnly)
					{
						Properties props = m_propertiesPanelA
								.getProperties(WcmPropertiesGridPanel.GETPROPSOPT_ONLYSETTABLE);
						if (props != null && props.size() > 0)
							((Document) m_dlgObject).setProperties(props);
					}
					if (m_securityPane != null && m_securityPane.isModified())
					{
						Permissions perm = m_securityPane.getPermissions();
						((Document) m_dlgObject).setPermissions(perm,
								"Permissions");
					}
					// The user might have changed lifecycle state
					if (m_selLCStateItem != null && m_selLCStateItem.getAction() != 0)
					{
						((Document) m_dlgItem.getWcmObject()).changeLifeCycleState(m_selLCStateItem.getAction());
					}
					break;
				// Folders set permissions without the property name argument that the other types
				// pass.
				case BaseObject.TYPE_FOLDER:
					if (!m_bPropsReadOnly)
					{
						Properties props = m_propertiesPanelA
								.getProperties(WcmPropertiesGridPanel.GETPROPSOPT_ONLYSETTABLE);
						if (props != null && props.size() > 0)
							((Folder) m_dlgObject).setProperties(props);
					}
					if (m_securityPane != null && m_securityPane.isModified())
					{
						Permissions perm = m_securityPane.getPermissions();
						((Folder) m_dlgObject).setPermissions(perm);
					}
					break;
				case BaseObject.TYPE_CUSTOMOBJECT:
					if (!m_bPropsReadOnly)
					{
						Properties props = m_propertiesPanelA
								.getProperties(WcmPropertiesGridPanel.GETPROPSOPT_ONLYSETTABLE);
						if (props != null && props.size() > 0)
							((CustomObject) m_dlgObject).setProperties(props);
					}
					if (m_securityPane != null && m_securityPane.isModified())
					{
						Permissions perm = m_securityPane.getPermissions();
						((CustomObject) m_dlgObject).setPermissions(perm,
								"Permissions");
					}
					break;
				// An unsupported object type is reported through the catch below, and the dialog
				// stays open.
				default:
					throw new WcmException(
							"client.WcmDlgPropertiesDialog.UnsupportedObjectType",
							"Unsupported Object Type - {0}",
							Name.objectTypeAsName(
									m_dlgObject.getObjectType()));
				}
					
				// Reached only when every step for the type succeeded. With read-only properties,
				// isModified stays false even if permissions or the lifecycle state changed.
				if (!m_bPropsReadOnly)
					m_bDirty = true;
			}
			catch (Exception ex)
			{
				WcmErrorUtil.showErrorMessage(this,
						WcmResourceString.s_failAction.toString(
								ex.getMessage()),
						getTitle());
				// The status stays -1 and the dialog stays open.
				return;
			}

			// Setting 0 and hiding the dialog hand control back to the caller of showDialog.
			m_retStatus = 0;
			setVisible(false);
		}
	}

	/**
	 * Gets the status of the call.
	 * 
	 * @return 0 for OK, 1 for cancel, -1 otherwise.
	 */
	public int getStatus()
	{
		return m_retStatus;
	}

	/**
	 * Is the item modified ?
	 * 
	 * @return True if modified, false otherwise.
	 */
	public boolean isModified()
	{
		return m_bDirty;
	}

	/**
	 * Initializes the class info for this item.
	 * 
	 * @throws WcmException
	 *             if the class info cannot be setup.
	 */
	protected void setupClassInfo() throws WcmException
	{
		// The class description feeds both property grids, and its display name is cached for the
		// class labels on every tab. Any exception in the try, including the one raised for a
		// missing description, is logged here instead of propagating, which leaves
		// m_selDocClassName null.
		m_docClassObj = m_dlgItem.getClassDescription();
		try
		{
			if (m_docClassObj == null)
			{
				System.out.println("Invalid object. No Class Description Found");
				throw new WcmException(
						"client.WcmDlgPropertiesInfo.ClassDescriptionNotFound",
						"No Class Description Found");
			}
			m_selDocClassName = WcmItemProperty
					.getClassDescDisplayName(m_docClassObj);
		}
		catch (Exception ex)
		{
			System.out.println(
					"setupClassInfo got Exception " + ex.getMessage());
		}
	}

	/**
	 * Show the dialog.
	 * 
	 * @param parent
	 *            The parent container.
	 * @return The status of the dialog.
	 * @throws WcmException
	 *             if the dialog cannot be shown.
	 */
	public int showDialog(Container parent) throws WcmException
	{
		// When show blocks until the dialog is hidden, as for a modal dialog, the status returned
		// is the one the OK or Cancel handler set before hiding it.
		show();
		SwingUtilities.updateComponentTreeUI(this);
		return m_retStatus;
	}

	/**
	 * Adds Security Tab for the current folder.
	 * 
	 */
	private void addFolderSecurityTab()
	{
		// The permissions read and the panel setup both sit inside the try, so any failure is
		// logged and the Security tab is simply left out.
		JPanel SecurityPanel = new JPanel();
		SecurityPanel.setLayout(new GridBagLayout());
		try
		{
			Permissions perms = ((Folder) m_dlgItem.getWcmObject())
					.getPermissions();
			
			// The session and site preferences come from static accessors on WcmDlgItemImpl rather
			// than from this dialog's item.
			m_securityPane = new WcmSecurityPanel(this, WcmDlgItemImpl.getSession(),
					perms, m_dlgObject.getObjectType(), m_bSecurityReadOnly);
			m_securityPane.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
			SecurityPanel.add(m_securityPane, new GridBagConstraints(0, 0, 2, 1,
					1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
					new Insets(5, 10, 0, 10), 0, 0));
			m_tabbedPanel.add(WcmResourceString.s_security, SecurityPanel);
		}
		catch (Exception e)
		{
			System.out.println(
					"Get exception in SecurityPanel. " + e.getMessage());
			System.out.println("Skip adding Security Tab.");
		}
	}

	/**
	 * Adds Security Tab for the current document.
	 * 
	 */
	private void addDocumentSecurityTab()
	{
		JPanel SecurityPanel = new JPanel();
		SecurityPanel.setLayout(new GridBagLayout());
		// Unlike the folder variant, the permissions are read before the try. A failure here
		// propagates to initLayout's catch and fails the whole dialog instead of just dropping the
		// tab.
		Permissions perms = ((Document) m_dlgObject).getPermissions(
				"Permissions");

		try
		{
			// Unversioned and document have different object type.
			int objType = m_dlgObject.getObjectType();
			// Workflow definitions are handed to the security panel with the document type; every
			// other type passes through unchanged.
			if (objType == BaseObject.TYPE_WORKFLOWDEFINITION)
				objType = BaseObject.TYPE_DOCUMENT;
			m_securityPane = new WcmSecurityPanel(this, WcmDlgItemImpl.getSession(),
					perms, objType, m_bSecurityReadOnly);
			m_securityPane.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
			SecurityPanel.add(m_securityPane, new GridBagConstraints(0, 0, 2, 1,
					1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
					new Insets(5, 10, 0, 10), 0, 0));
			m_tabbedPanel.add(WcmResourceString.s_security, SecurityPanel);
		}
		catch (Exception e)
		{
			System.out.println(
					"Get exception in SecurityPanel. " + e.getMessage());
			System.out.println("Skip adding Security Tab.");
		}
	}

	/**
	 * Adds Security Tab for the current custom object.
	 * 
	 */
	private void addCustomObjectSecurityTab()
	{
		JPanel SecurityPanel = new JPanel();
		SecurityPanel.setLayout(new GridBagLayout());
		// As for documents, the permissions are read outside the try. Here the custom object's own
		// type goes to the panel unchanged.
		Permissions perms = ((CustomObject) m_dlgObject).getPermissions(
				"Permissions");

		try
		{
			int objType = m_dlgObject.getObjectType();
			m_securityPane = new WcmSecurityPanel(this, WcmDlgItemImpl.getSession(),
					perms, objType, m_bSecurityReadOnly);
			m_securityPane.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
			SecurityPanel.add(m_securityPane, new GridBagConstraints(0, 0, 2, 1,
					1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
					new Insets(5, 10, 0, 10), 0, 0));
			m_tabbedPanel.add(WcmResourceString.s_security, SecurityPanel);
		}
		catch (Exception e)
		{
			System.out.println(
					"Get exception in SecurityPanel. " + e.getMessage());
			System.out.println("Skip adding Security Tab.");
		}
	}
/**
 * Pairs a combo box label with the lifecycle action code sent on OK. toString supplies the text
 * the combo box shows, and an action of 0 means no state change.
 */
private class WcmLCStateItem {
	private String m_label;
	private int m_action; 
	
	public WcmLCStateItem( String label, int action) {
		m_label = label;
		m_action = action;
	}
	
	@Override
	public String toString() {return m_label;}
	public int getAction() {return m_action;}
	
}

	/**
	 * Returns the folder name property.
	 * 
	 * @return The name of the folder property.
	 * @throws WcmException
	 *             if the folder name property cannot be determined.
	 */
	private String getFolderNameProperty() throws WcmException
	{
		// A missing item raises an exception that initLayout wraps as FailedInitDialog.
		if (m_dlgItem == null)
			throw new WcmException(
					"client.WcmDlgDocPropertiesPanel.FailedGetFolderNameProperty",
					"Failed to get Folder name property.");
		return m_dlgItem.getFolderNameProperty();
	}

	/**
	 * Returns the document name property.
	 * 
	 * @return The name of the document property.
	 * @throws WcmException
	 *             if the document name property cannot be determined.
	 */
	private String getDocumentNameProperty() throws WcmException
	{
		// Serves both documents and custom objects; initLayout wraps a failure here in the same
		// way.
		if (m_dlgItem == null)
			throw new WcmException(
					"client.WcmDlgDocPropertiesPanel.FailedGetDocumentNameProperty",
					"Failed to get Document name property.");
		return m_dlgItem.getDocumentNameProperty();
	}
}
