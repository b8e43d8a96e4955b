package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.EventAction;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.StyleTemplate;
import com.fentanix.wcm.api.StyleTemplates;
import com.fentanix.wcm.apps.client.publish.PublishTemplateContentConverter;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerboseClassDescription;
import com.fentanix.wcm.apps.client.util.api.VerboseFolder;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.apps.client.util.api.VerbosePublishTemplate;
import com.fentanix.wcm.apps.client.util.api.VerboseStyleTemplate;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgFactory;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.text.Document;

/**
 * The General tab of the publish template settings.
 */
public class GeneralPublishPanel extends PublishAuthPanel implements ActionListener, PublishAuthDataListener {
	/**
	 * Parent + factory containing this panel.
	 */
	private PublishAuthController controller = null;
	
	/**
	 * Data model used in this panel.
	 */
	private PublishAuthData data = null;
	
	/**
	 * Currently selected library.
	 */
	private VerboseLibrary currentLibrary = null;
	
	/**
	 * Currently selected location folder ID.
	 */
	private String currentLocationFolderId = null;
	
	/**
	 * Currently selected location path.
	 */
	private String currentLocationPath = null;

	/**
	 * Currently specified style template ID, same as from publish template.
	 */
	private String currentStyleTemplateId = null;
	
	/**
	 * Currently specified style template name.
	 */
	private String currentStyleTemplateName = null;
	
	/**
	 * List of style templates loaded from currentLibrary.
	 */
	private List styleTemplates = null;
	
	/**
	 * Currently specified event action, same as from publish template.
	 */
	private EventAction currentEventAction = null;
	
	/** 
	 * Library selection panel components.
	 */
	private JComboBox librarySelectionComboBox = null;
	private LibrarySelectionComboBoxModel librarySelectionComboBoxModel = null;
	private JButton locationBrowseBtn = null;
	private JTextField locationText = null;
	/**
	 * Last folder chosen in the browse dialog; the next browse starts there.
	 */
	private WcmDlgItem startBrowseLoc = null;
	
	/**
	 * Is source dependent publishing panel components.
	 */
	private JCheckBox useStyleTemplateChk = null;
	/**
	 * Kept apart from the checkbox so its state can be set without prompting through
	 * setSelectedDirect.
	 */
	private UseStyleTemplateButtonModel useStyleTemplateButtonModel = null;
	private JCheckBox isSourceDependentChk = null;
	private JTextField styleTemplateText = null;
	private JButton styleTemplateBrowseBtn = null;
	
	/**
	 * Optional description panel components.
	 */
	private JTextArea descriptionText = null;
	private Document descriptionTextDoc = null;
	
	/**
	 * Event action selection panel components.
	 */
	private JCheckBox useEventActionChk = null;
	private UseEventActionButtonModel useEventActionButtonModel = null;
	private JTextField eventActionText = null;
	private JButton eventActionBrowseBtn = null;
	
	/**
	 * Construct a new empty GeneralPublishPanel panel.
	 */
	GeneralPublishPanel(PublishAuthController controller) {
		this.controller = controller;
		
		initComponents();
	}
	
	/**
	 * Hidden constructor to prevent general construction of this class.
	 */
	private GeneralPublishPanel() {
	}
	
	/**
	 * Load any extra components and resources used by this panel.
	 */
	void loadComponents() {
		Cursor curCursor = null;
		String curStatusBarMsg = null;
		
		try {
			// Filled before it is installed. It is not yet librarySelectionComboBoxModel, so the
			// automatic selection made by addElement runs no library-change checks.
			LibrarySelectionComboBoxModel tempModel = new LibrarySelectionComboBoxModel();
			
			curStatusBarMsg = controller.setStatusBarMsg(PublishAuthResource.s_loadingLibsMsg);
			curCursor = controller.setWaitCursor();
			
			// Load the libraries into the dropdown combo box
			WcmDlgItemImpl enwItem = (WcmDlgItemImpl)controller.getEntireNetworkDlgItem();
			EntireNetwork enw = enwItem.getEntireNetworkObject();
			
			Domain p8domain = null;
			ObjectStores libs = null;
			
			// Get P8 object stores
			Iterator itDom = enw.getDomains().iterator();
			// Only the first domain is used.
			if (itDom.hasNext()) {
				p8domain = (Domain)itDom.next();
			}
			if (p8domain != null) {
				libs = p8domain.getObjectStores();
			}
			
			// Tell the data item which object stores were loaded
			enwItem.initObjectStores(libs);

			libs = PropertyUtil.sort(libs);
			
			Iterator it = libs.iterator();
			while (it.hasNext()) {
				ObjectStore lib = (ObjectStore)it.next();
				VerboseLibrary vlib = new VerboseLibrary(lib);

				tempModel.addElement(vlib);
			}
			librarySelectionComboBox.setModel(tempModel);
			// Clears the entry that addElement selected automatically, without firing modified, so
			// no library shows as chosen until configureComponents selects currentLibrary.
			tempModel.setSelectedItemDirect(null);
			librarySelectionComboBoxModel = tempModel;
		}
		catch (Exception ex) {
			// Failures are printed and shown to the user. finally still restores the cursor and status message.
			System.out.println("generalpublishpanel:loadComponent:"+ex.getMessage());
			WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
		}
		finally {
			if (curCursor != null) {
				controller.setAppCursor(curCursor);
			}
			if (curStatusBarMsg != null) {
				controller.setStatusBarMsg(curStatusBarMsg);
			}
		}
	}
	
	/**
	 * Set the data object for this panel.
	 */
	void setData(PublishAuthData data) {
		tempTrace("GeneralPublishPanel.setData() called");
		
		// Kept so the listener can be moved from the old data object to the new one at the end.
		PublishAuthData oldData = this.data;
		PublishTemplateContentConverter converter = data.getContentConverter();
		
		tempTrace("Checking whether to invalidate library");
		
		// Check for library invalidation
		if (data.getLibrary() != null) {
			// A cached value is dropped only when it differs from data, compared by ID ignoring
			// case. An equal ID keeps the cached value, and a null in data always clears it.
			// Invalidating the library also clears the folder, style template and event action.
			if ((currentLibrary != null) && (currentLibrary.getId().compareToIgnoreCase(data.getLibrary().getId()) != 0)) {
				invalidateCurrentLibrary();
			}
		}
		else {
			invalidateCurrentLibrary();
		}
		
		tempTrace("Checking whether to invalidate folder");
		
		// Check for folder invalidation
		if (data.getLocationFolder() != null) {
			if ((currentLocationFolderId != null) && (currentLocationFolderId.compareToIgnoreCase(data.getLocationFolder().getId()) != 0)) {
				invalidateCurrentLocationFolder();
			}
		}
		else {
			invalidateCurrentLocationFolder();
		}
		
		tempTrace("Checking whether to invalidate style template");
		
		// Check for style template invalidation
		if (converter.getStyleTemplateId() != null) {
			// Unlike library and folder, a null style template ID in data does not clear the
			// cached template. The checkbox state set below decides whether it is used.
			if ((currentStyleTemplateId != null) && (currentStyleTemplateId.compareToIgnoreCase(converter.getStyleTemplateId()) != 0)) {
				invalidateCurrentStyleTemplate();
			}
		}
		
		boolean chooseStyleTemplate = false;

		tempTrace("Checking whether to invalidate event action");
		
		// Check to see if we need to invalidate the event action
		EventAction eventAction = data.getPublishEventAction();
		if (eventAction != null) {
			if (currentEventAction != null) {
				// A differing event action name clears it. A null action in data leaves the cached
				// one, but the box is then unchecked below because chooseEventAction stays false.
				if (WcmString.compareIgnoreCase(currentEventAction.getName(), eventAction.getName()) != 0) {
					currentEventAction = null;
					eventActionText.setText("");
				}
			}
		}
		boolean chooseEventAction = false;
		
		try {
			// Update values from data
			if (currentLibrary == null) {
				// Filled only when the cache is empty, so values kept by the checks above are not
				// reloaded.
				if (data.getLibrary() != null) {
					currentLibrary = data.getLibrary();
				}
			}
			if (currentLocationPath == null) {
				if (data.getLocationFolder() != null) {
					// Load everything from data
					loadCurrentLocationPathFromFolder(data.getLocationFolder());
					currentLocationFolderId = data.getLocationFolder().getId();
				}
			}
			if (converter.getStyleTemplateId() != null) {
				chooseStyleTemplate = true;
			}
			if (currentStyleTemplateName == null) {
				if (converter.getStyleTemplateId() != null) {
					VerboseLibrary vlib = data.getLibrary();
					// -103 is the style template object type
					StyleTemplate styleTempl = (StyleTemplate)vlib.getLibrary().getObject(BaseObject.TYPE_STYLE_TEMPLATE, converter.getStyleTemplateId());
					VerboseStyleTemplate vstyleTempl = new VerboseStyleTemplate(styleTempl);
					currentStyleTemplateName = vstyleTempl.getName();
					currentStyleTemplateId = converter.getStyleTemplateId();
				}
			}
			if (eventAction != null) {
				this.currentEventAction = eventAction;
				chooseEventAction = true;
			}
		}
		catch (Exception ex) {
			WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
		}
		
		// Update UI
		if ((converter.getStyleTemplateId() != null) && (this.currentStyleTemplateId != null)) {
			chooseStyleTemplate = true;
		}
		// Set with modified notifications disarmed so loading data does not count as a user edit.
		setButtonSelectedDisarmModifiedFire(isSourceDependentChk, converter.getIsSourceDependent());
		if (chooseStyleTemplate) {
			useStyleTemplateButtonModel.setSelectedDirect(true);
		}
		else {
			useStyleTemplateButtonModel.setSelectedDirect(false);
		}
		if (chooseEventAction) {
			useEventActionButtonModel.setSelectedDirect(true);
		}
		else {
			useEventActionButtonModel.setSelectedDirect(false);
		}
		
		// Update data listener link
		if (oldData != null) {
			oldData.removePublishAuthDataListener(this);
		}
		// dataChanged handles only events whose source is the current data, so the listener is
		// moved before the field is replaced, and configureComponents runs last with the new
		// values.
		data.addPublishAuthDataListener(this);
		this.data = data;

		configureComponents();
	}
	
	/**
	 * Validate that the description text does not exceed the maximum length of the Description property.
	 */
	boolean validateDescriptionText() {
		boolean successful = true;
		Cursor curCursor = null;
		
		try {
			curCursor = controller.setWaitCursor();
			
			// Check current description text and make sure it's within a suitable length
			VerboseLibrary vlib = data.getLibrary();
			// The maximum length comes from the Description property of the document class with
			// this ID in the current library. Requires data to have a library.
			VerboseClassDescription vcd = vlib.getDocumentClassDescriptionFromId("{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}");
			VerbosePropertyDescription vpropDesc = vcd.getPropertyDescriptionFromName("Description");
			Integer maxLength = new Integer(0);
			maxLength = vpropDesc.getMaximumLength();
			int lenght = (data.getDescription() != null) ? data.getDescription().length() : 0;
			// Example: with a maximum of 64, 64 characters pass and 65 show the error naming 64.
			// Any exception while reading the limit also returns false after its message is shown.
			if (lenght > maxLength.intValue()) {
				// Description too long
				WcmErrorUtil.showErrorMessage(controller.getParentFrame(), PublishAuthResource.s_errorPublishTemplateDescriptionTooLong.toString(maxLength.toString()), PublishAuthResource.s_publishAuthTitle);
				successful = false;
			}
		}
		catch (Exception ex) {
			WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
			successful = false;
		}
		if (curCursor != null) {
			controller.setAppCursor(curCursor);
		}
		
		return successful;
	}
	
	/**
	 * Apply any changes that have been made to the data model.
	 */
	public boolean applyChanges() {
		boolean successful = true;
		
		tempTrace("GeneralPublishPanel.applyChanges() called.");
		
		PublishTemplateContentConverter converter = data.getContentConverter();
		
		// Copy all data into the PublishData contentConverter item.
		converter.setOutputFolderId(currentLocationFolderId);
		converter.setIsSourceDependent(isSourceDependentChk.isSelected());
		// The style template ID is written only when the box is checked and an ID is known.
		// Otherwise the converter's ID is cleared.
		if (useStyleTemplateChk.isSelected() && currentStyleTemplateId != null) {
			converter.setStyleTemplateId(currentStyleTemplateId);
		}
		else {
			converter.setStyleTemplateId(null);
		}
		// Reads only the current key form. A key stored as a name is replaced by the chosen
		// action's name, one stored as an ID by its ID, and clearing keeps the same form.
		PublishTemplateContentConverter.NameOrId nameOrId = converter.getPubEventActionClassKey(null);
		if (useEventActionChk.isSelected() && currentEventAction != null) {
			if (!nameOrId.isNameOrId) {
				converter.setPubEventActionClassKey(currentEventAction.getId(), false);
			}
			else {
				converter.setPubEventActionClassKey(currentEventAction.getName(), true);
			}
		}
		else {
			converter.setPubEventActionClassKey(null, nameOrId.isNameOrId);
		}
		
		// Always returns true. The description length is checked separately in
		// validateDescriptionText.
		return successful;
	}
	
	/**
	 * Tries to apply tab changes and returns whether successful or not.
	 * 
	 * @return Whether successful or not.
	 */
	boolean canSwitchFrom() {
		// Switching away from this tab is never blocked.
		boolean successful = true;
		
		return successful;
	}
	
	/**
	 * Perform an action.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == locationBrowseBtn) {
			performBrowseLocation();
		}
		else if (event.getSource() == styleTemplateBrowseBtn) {
			performChooseStyleTemplate();
		}
		else if (event.getSource() == eventActionBrowseBtn) {
			performChooseEventAction();
		}
		else if (event.getSource() == useStyleTemplateChk) {
			// Checkbox toggles only notify; their values are read in applyChanges.
			fireModified();
		}
		else if (event.getSource() == useEventActionChk) {
			fireModified();
		}
		else if (event.getSource() == isSourceDependentChk) {
			fireModified();
		}
		else if (event.getSource() == librarySelectionComboBox) {
			// Close the combo box popup once the user selects a value
			librarySelectionComboBox.hidePopup();			
		}

		// Every handled action ends by returning focus to the parent frame.
		Frame parentFrame = controller.getParentFrame();
		if (parentFrame != null) {
			parentFrame.requestFocus();
		}
	}
	
	/**
	 * Receive data change events.
	 */
	public void dataChanged(PublishAuthDataEvent e) {
		// Events from a data object other than the current one are ignored.
		if (e.getSource() == data) {
			tempTrace("GeneralPublishPanel.dataChanged() called for data: "+e.getType());
			
			int changeType = e.getType();
			
			// 0x10: library changed
			if ((changeType & 0x10) != 0) {
				// Check for library invalidation
				if (data.getLibrary() != null) {
					if ((currentLibrary != null) && (currentLibrary.getId().compareToIgnoreCase(data.getLibrary().getId()) != 0)) {
						invalidateCurrentLibrary();
					}
				}
				else {
					invalidateCurrentLibrary();
				}
			}
			// 8: location folder changed
			if ((changeType & 8) != 0) {
				// Check for folder invalidation
				if (data.getLocationFolder() != null) {
					if ((currentLocationFolderId != null) && (currentLocationFolderId.compareToIgnoreCase(data.getLocationFolder().getId()) != 0)) {
						invalidateCurrentLocationFolder();
					}
				}
				else {
					invalidateCurrentLocationFolder();
				}
			}
			try {
				// Same invalidate-then-refill order as setData, limited to the flags set in the
				// event.
				if ((changeType & 0x10) != 0) {
					if (currentLibrary == null) {
						if (data.getLibrary() != null) {
							currentLibrary = data.getLibrary();
						}
					}
				}
				if ((changeType & 8) != 0) {
					if (currentLocationPath == null) {
						if (data.getLocationFolder() != null) {
							// Load everything from data
							currentLocationFolderId = data.getLocationFolder().getId();
							loadCurrentLocationPathFromFolder(data.getLocationFolder());
						}
					}
				}
			}
			catch (Exception ex) {
				WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
				ex.printStackTrace();
			}
			
			configureComponents();
		}		
	}
	
	/**
	 * Implement the PublishAuthPanel method.
	 */
	protected PublishAuthData getData() {
		return data;
	}
	
	/**
	 * Initialize all panel components.
	 */
	private void initComponents() {
		setLayout(new GridBagLayout());

		// Create directions text box
		JComponent directionsTxt = PublishAuthUtil.createInstructionsText(WcmStringUtil.concatenateStrings(PublishAuthResource.s_generalPublishTabDirectionsLabel));
		directionsTxt.setBackground(getBackground());
		directionsTxt.setRequestFocusEnabled(false);
		
		// Create required icon
		ImageIcon requiredIcon = WcmImageLoader.createImageIcon("state/Required16.gif");
		
		/**
		 * Create library selector panel.
		 */
		JLabel hostLibraryLbl = new JLabel(PublishAuthResource.s_hostLibraryLabel, requiredIcon, SwingConstants.LEFT);
		librarySelectionComboBox = new JComboBox();
		librarySelectionComboBox.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Lightweight");
		librarySelectionComboBox.addActionListener(this);
		DefaultComboBoxModel tempComboModel = new DefaultComboBoxModel();
		// Placeholder model until loadComponents installs a LibrarySelectionComboBoxModel.
		// Selecting in it runs no checks.
		librarySelectionComboBox.setModel(tempComboModel);
		librarySelectionComboBox.setRenderer(new LibrarySelectionComboBoxRenderer());
		Dimension tempDim = librarySelectionComboBox.getPreferredSize();
		// Only the width is fixed at 320; the height stays the preferred one.
		tempDim.width = 320;
		librarySelectionComboBox.setPreferredSize(tempDim);
		JLabel destLocLbl = new JLabel(PublishAuthResource.s_destinationLocationLabel, requiredIcon, SwingConstants.LEFT);

		// Do sub panel
		JPanel locPanel = new JPanel();
		locPanel.setLayout(new GridBagLayout());

		locationText = new JTextField(){
			// Read-only display fields are left out of focus traversal. Their values change only
			// through the browse buttons.
			public boolean isFocusTraversable() {
				return false;
			}
		};
		locationText.setEditable(false);
		locationText.setBackground(getBackground());
		locationText.setColumns(40);

		locationBrowseBtn = new JButton();
		locationBrowseBtn.setText(PublishAuthResource.s_browseDestinationCaption);
		locationBrowseBtn.setMnemonic(WcmStringUtil.stringToMnemonic(PublishAuthResource.s_browseMonic));
		locationBrowseBtn.setMargin(new Insets(0, 4, 0, 4));
		locationBrowseBtn.addActionListener(this);

		locPanel.add(locationText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));		
		locPanel.add(locationBrowseBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));		
		
		/**
		 * Create use style template and browse panel.
		 */
		isSourceDependentChk = new JCheckBox();
		isSourceDependentChk.setText(PublishAuthResource.s_isSourceDependentLabel);
		isSourceDependentChk.addActionListener(this);
		
		useStyleTemplateButtonModel = new UseStyleTemplateButtonModel();
		useStyleTemplateChk = new JCheckBox();
		useStyleTemplateChk.setModel(useStyleTemplateButtonModel);
		useStyleTemplateChk.setText(PublishAuthResource.s_useStyleTemplateLabel);
		useStyleTemplateChk.addActionListener(this);
		
		JPanel styleTemplPanel = new JPanel();
		styleTemplPanel.setLayout(new GridBagLayout());

		styleTemplateText = new JTextField(){
			public boolean isFocusTraversable() {
				return false;
			}
		};
		styleTemplateText.setEditable(false);
		styleTemplateText.setBackground(getBackground());
		styleTemplateText.setColumns(40);
		
		styleTemplateBrowseBtn = new JButton();
		styleTemplateBrowseBtn.addActionListener(this);
		styleTemplateBrowseBtn.setMargin(new Insets(0, 4, 0, 4));
		styleTemplateBrowseBtn.setText(PublishAuthResource.s_selectStyleTemplateCaption);
		styleTemplateBrowseBtn.setMnemonic(WcmStringUtil.stringToMnemonic(PublishAuthResource.s_selectMonic));
		
		styleTemplPanel.add(styleTemplateText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));		
		styleTemplPanel.add(styleTemplateBrowseBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));		
			
		JPanel eventActionPanel = createEventActionPanel();
		
		// Add to panel
		add(directionsTxt,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(12, 4, 12, 16), 0, 0));
		add(hostLibraryLbl,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(12, 16, 0, 16), 0, 0));	
		add(librarySelectionComboBox,
			new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 16, 0, 16), 0, 0));
		add(destLocLbl,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(12, 16, 0, 16), 0, 0));	
		add(locPanel,
			new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 16, 0, 16), 0, 0));	

		// Create options panel
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new GridBagLayout());
		optionsPanel.setBorder(BorderFactory.createTitledBorder(PublishAuthResource.s_optionSettingsLabel));
		optionsPanel.add(isSourceDependentChk,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(12, 16, 0, 16), 0, 0));
		optionsPanel.add(useStyleTemplateChk,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(12, 16, 0, 16), 0, 0));	
		optionsPanel.add(styleTemplPanel,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 40, 0, 16), 0, 0));
		optionsPanel.add(useEventActionChk,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(12, 16, 0, 16), 0, 0));	
		optionsPanel.add(eventActionPanel,
			new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 40, 20, 16), 0, 0));	

		// Add to panel
		add(optionsPanel,
			new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(20, 16, 0, 16), 0, 0));	

		// Add a label to push contents to the top
		JLabel tempLabel = new JLabel();
		add(tempLabel, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	/**
	 * Create the event action panel wrapper.
	 * 
	 * @return The newly constructed panel.
	 */
	private JPanel createEventActionPanel() {
		useEventActionButtonModel = new UseEventActionButtonModel();
		useEventActionChk = new JCheckBox();
		useEventActionChk.setModel(useEventActionButtonModel);
		useEventActionChk.setText(PublishAuthResource.s_useEventActionLabel);
		useEventActionChk.addActionListener(this);
		// Disabled until configureComponents finds a current library.
		useEventActionChk.setEnabled(false);
		
		JPanel eventActionPanel = new JPanel();
		eventActionPanel.setLayout(new GridBagLayout());

		eventActionText = new JTextField(){
			public boolean isFocusTraversable() {
				return false;
			}
		};
		eventActionText.setEditable(false);
		eventActionText.setBackground(getBackground());
		eventActionText.setColumns(40);
		
		eventActionBrowseBtn = new JButton();
        eventActionBrowseBtn.setEnabled(false);
		eventActionBrowseBtn.addActionListener(this);
		eventActionBrowseBtn.setMargin(new Insets(0, 4, 0, 4));
		eventActionBrowseBtn.setText(PublishAuthResource.s_selectEventActionCaption);
		eventActionBrowseBtn.setMnemonic(WcmStringUtil.stringToMnemonic(PublishAuthResource.s_selectMonic2));
		
		eventActionPanel.add(eventActionText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));		
		eventActionPanel.add(eventActionBrowseBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));		
			
		return eventActionPanel;
	}
	
	/**
	 * Configure the UI components of the panel.  Note that this does not check that the
	 * components are already displaying the correct values.
	 */
	private void configureComponents() {
		// Propagate library effects
		if (currentLibrary == null) {
			// Make sure relevant buttons are disabled
			locationBrowseBtn.setEnabled(false);
			useStyleTemplateChk.setEnabled(false);
			styleTemplateBrowseBtn.setEnabled(false);
			useEventActionChk.setEnabled(false);
			eventActionBrowseBtn.setEnabled(false);
		}
		else {
			// Make sure relevant buttons are enabled
			locationBrowseBtn.setEnabled(true);
			useStyleTemplateChk.setEnabled(true);
			styleTemplateBrowseBtn.setEnabled(true);
			useEventActionChk.setEnabled(true);
			eventActionBrowseBtn.setEnabled(true);
		}
		
		// Update library in combo box
		if (librarySelectionComboBoxModel != null) {
			if (currentLibrary != null) {
				// The combo is only touched when its selection differs from currentLibrary by ID
				// ignoring case. If no entry matches, the selection is cleared.
				if ( (librarySelectionComboBoxModel.getSelectedItem() == null) ||
					 (librarySelectionComboBoxModel.getSelectedItem() != null && ((VerboseLibrary)librarySelectionComboBoxModel.getSelectedItem()).getId().compareToIgnoreCase(currentLibrary.getId()) != 0) ) {
					// Find current library object in combo box model
					int numItems = librarySelectionComboBoxModel.getSize();
					VerboseLibrary modelLib = null;
					
					for (int iItem = 0; iItem < numItems; iItem++) {
						VerboseLibrary libItem = (VerboseLibrary)librarySelectionComboBoxModel.getElementAt(iItem);
						if (libItem.getId().compareToIgnoreCase(currentLibrary.getId()) == 0) {
							modelLib = libItem;
							break;
						}
					}
					
					// Direct selection skips the library-change prompts and the modified
					// notification.
					librarySelectionComboBoxModel.setSelectedItemDirect(modelLib);
				}
			}
			else {
				librarySelectionComboBoxModel.setSelectedItemDirect(null);
			}
		}
		
		// Update location text box
		if (currentLocationPath != null) {
			locationText.setText(currentLocationPath);
		}
		else {
			locationText.setText("");
		}
		
		// Update style template components
		if (currentStyleTemplateName != null) {
			styleTemplateText.setText(currentStyleTemplateName);
			// Shows the start of a long name rather than its end.
			styleTemplateText.setCaretPosition( 0 );
		}
		else {
			styleTemplateText.setText("");
		}
		
		// Deselect the style template option if current style template is not available
		if ((currentStyleTemplateName == null) && useStyleTemplateChk.isSelected()) {
			// Direct set, so unchecking for a missing template does not reopen the chooser or mark
			// a change.
			useStyleTemplateButtonModel.setSelectedDirect(false);
		}
		
		// Update event action component
		configureEventActionComponent();
	}
	
	/**
	 * Configure the event action component of the panel.  Note that this does not check that the
	 * component is already displaying the correct value.
	 */
	private void configureEventActionComponent() {
		// Update event action
		if (currentEventAction != null) {
			eventActionText.setText(currentEventAction.getName());
			eventActionText.setCaretPosition( 0 );
		}
		else {
			eventActionText.setText("");
		}
		
		// Deselect the event action option if current event action is not available
		if ((currentEventAction == null) && useEventActionChk.isSelected()) {
			useEventActionButtonModel.setSelectedDirect(false);
		}
	}
	
	/**
	 * Show dialog to choose exactly one style template from the library.
	 */
	private void performChooseStyleTemplate() {
		// Load the style templates lazily
		if (styleTemplates == null) {
			// Loaded once per library; invalidateCurrentLibrary drops the cache.
			loadStyleTemplatesCheckNone();
		}
		
		if (styleTemplates != null && styleTemplates.size() > 0) {
			ChooseStyleTemplateDlg dlg = new ChooseStyleTemplateDlg(controller.getParentFrame(),
				PublishAuthResource.s_chooseStyleTemplateTitle, styleTemplates);
			
			dlg.show();
			// Status 0 means OK
			if (dlg.getStatus() == 0) {
				// Process the chosen style template
				VerboseStyleTemplate vstyleTemplate = dlg.getStyleTemplate();

				invalidateCurrentStyleTemplate();
				currentStyleTemplateId = vstyleTemplate.getId();
				currentStyleTemplateName = vstyleTemplate.getName();
				
				// Checked directly to avoid the chooser in
				// UseStyleTemplateButtonModel.setSelected. The change is reported by the
				// fireModified below, since direct sets disarm it.
				if (!useStyleTemplateButtonModel.isSelected()) {
					useStyleTemplateButtonModel.setSelectedDirect(true);
				}
				
				configureComponents();
				
				fireModified();
			}
		}
		else {
			// An empty library disables the button. configureComponents enables it again whenever
			// a library is current.
			styleTemplateBrowseBtn.setEnabled(false);
			
			// Let the user know that there are not any style templates to choose from
			JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_noStyleTemplatesMsg,
				PublishAuthResource.s_publishAuthTitle, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Show dialog to choose exactly one event action from the library.
	 */
	private void performChooseEventAction() {
		// Get the available event actions from the data model
		List eventActions = data.getEventActions();
		
		if (eventActions != null && eventActions.size() > 0) {
			ChooseEventActionDlg dlg = new ChooseEventActionDlg(controller.getParentFrame(),
				PublishAuthResource.s_chooseEventActionTitle, eventActions);
			
			dlg.show();
			// Status 0 means OK
			if (dlg.getStatus() == 0) {
				// Process the chosen event action
				currentEventAction = dlg.getEventAction();
				
				if (!useEventActionButtonModel.isSelected()) {
					useEventActionButtonModel.setSelectedDirect(true);
				}
				
				// Written to data at once; configureComponents then shows it.
				data.setPublishEventAction(currentEventAction);
				configureComponents();
				
				fireModified();
			}
		}
		else {
			eventActionBrowseBtn.setEnabled(false);
			
			// Let the user know that there are not any event actions to choose from
			JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_noEventActionsMsg,
				PublishAuthResource.s_publishAuthTitle, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Show dialog to choose exactly one folder from the library.
	 */
	private void performBrowseLocation() {
		boolean successful = true;
		Cursor curCursor = null;
		
		try {
			curCursor = controller.setWaitCursor();
			
			WcmDlgItem enwDlgItem = controller.getEntireNetworkDlgItem();
			// Browsing starts at the current library's node under the entire network item. The
			// browse button is enabled only while a library is current.
			WcmDlgItem currentDirItem = enwDlgItem.getChildById(this.currentLibrary.getId());
			
			// Browse for folders only
			WcmDlg browseDlg = WcmDlgFactory.getBrowseDialog(currentDirItem, startBrowseLoc, WcmResourceString.s_open,
				new int[] { BaseObject.TYPE_FOLDER }
			);
			browseDlg.setBrowseMode(WcmDlg.BROWSE_TO_CHOOSE);
			browseDlg.setTitle(PublishAuthResource.s_chooseLocationTitle);
			Frame parentFrame = controller.getParentFrame();
			int stat = browseDlg.showDialog(parentFrame);
			
			// 0 means OK, -1 means error
			if (stat == WcmDlg.OK) {
				WcmDlgItem dlgItem = browseDlg.getSelectedItem();
				ReadableMetadataObject wcmObject = dlgItem.getWcmObject();
				
				if (!(wcmObject instanceof Folder)) {
					throw new RuntimeException("Browse dialog didn't return folder!");
				}
				
				Folder fold = (Folder)wcmObject;
				// Remembered so the next browse opens at the last chosen folder.
				startBrowseLoc = dlgItem;
					
				tempTrace("WcmDlgItem returned folder: "+fold.getId());
				
				// Process the new location data
				VerboseFolder vfold = new VerboseFolder(fold);
				
				// A different folder clears the cached ID and path. Choosing the same folder keeps
				// the path already shown.
				if ((this.currentLocationFolderId != null) && (this.currentLocationFolderId.compareToIgnoreCase(vfold.getId()) != 0)) {
					invalidateCurrentLocationFolder();
				}
				
				if (this.currentLocationPath == null) {
					// Load everything from data
					this.currentLocationPath = dlgItem.getPathnameWithoutOS();
					currentLocationFolderId = vfold.getId();
				}
				
				// Set location in data model
				data.setLocationFolder(vfold, currentLibrary);
			}
			else if (stat == WcmDlg.ERROR) {
				// An error status, like an exception, leads to configureComponents below so the
				// fields show the cached values again. A cancel changes nothing.
				successful = false;
			}
		}
		catch (Exception ex) {
			WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
			successful = false;
		}
		finally {
			if (curCursor != null) {
				controller.setAppCursor(curCursor);
			}
		}
		
		// If the settings could not be applied, they must be restored
		if (!successful) {
			configureComponents();
		}
	}
	
	/**
	 * Invalidate all library based object variables.
	 */
	private void invalidateCurrentLibrary() {
		this.currentLibrary = null;
		// Drops the style template cache so the next chooser reads from the new library. Text
		// fields are cleared only when configureComponents runs.
		this.styleTemplates = null;
		currentEventAction = null;
		
		invalidateCurrentLocationFolder();
		invalidateCurrentStyleTemplate();
	}
	
	/**
	 * Invalidate all location folder based object variables.
	 */
	private void invalidateCurrentLocationFolder() {
		this.currentLocationFolderId = null;
		this.currentLocationPath = null;
	}
	
	/**
	 * Invalidate all style template based object variables;
	 */
	private void invalidateCurrentStyleTemplate() {
		this.currentStyleTemplateId = null;
		this.currentStyleTemplateName = null;
	}
	
	/**
	 * Load the current location path from a folder object.
	 * 
	 * @param vfold The folder to use for loading.
	 */
	private void loadCurrentLocationPathFromFolder(VerboseFolder vfold) throws BaseException {
		// Calculate the path name
		Folder rootFold = this.currentLibrary.getLibrary().getRootFolder();
		VerboseFolder vrootFold = new VerboseFolder(rootFold);
		StringBuffer buff = new StringBuffer();
		
		// Uses currentLibrary, which must be set before this is called. Builds a backslash path by
		// walking parents up to the library root and prepending each name. Example: folder C
		// inside B inside A under the root gives \A\B\C; the root itself gives \.
		if (vfold.getId().compareToIgnoreCase(vrootFold.getId()) != 0) {
			WcmSitePrefs sitePreferences = controller.getSitePreferences();
			String foldNamePropName = null;
			if (sitePreferences != null) {
				try {
					// A folder name property from the site preferences, when set, replaces the
					// folder name in the path. Failure to read it falls back to names.
					foldNamePropName = sitePreferences.getObjectStorePrefs(this.currentLibrary.getLibrary().getName()).getFolderNameProperty();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// The walk also stops at a folder whose ID is the text RootFolder, ignoring case.
			while(vfold.getId().compareToIgnoreCase("RootFolder") != 0 && vfold.getId().compareToIgnoreCase(vrootFold.getId()) != 0) {
				// Build with user chosen property or folder name
				if (foldNamePropName != null) {
					buff.insert(0, "\\" + vfold.getFolder().getPropertyStringValue(foldNamePropName));
				}
				else {
					buff.insert(0, "\\" + vfold.getName());
				}				
				// Step up to parent
				try {
					vfold = vfold.getParent();
				}
				catch (Exception ex) {
					tempTrace("Couldn't get folder parent");
					ex.printStackTrace();
					// If a parent cannot be read, the path so far gets a marker segment in front
					// and the walk stops.
					buff.insert(0, "\\CANTGETPARENTFOLDER");
					break;
				}
			}
		}
		else {
			buff.insert(0, "\\");
		}
		
		// Set the path
		this.currentLocationPath = buff.toString();
	}
	
	/**
	 * Load the style templates from the current library if they have not been loaded yet.  This method utilizes
	 * member fields of this class, it does not require any arguments.
	 * 
	 * Note: Supply user interface exception handling, this method is exception safe.
	 * 
	 * @return Whether the method was successful or not.
	 */
	private boolean loadStyleTemplatesCheckNone() {
		boolean succeeded = true;
		
		if (styleTemplates == null) {
			succeeded = loadStyleTemplates();
		}
		
		return succeeded;
	}
	
	/**
	 * Load the style templates from the current library.  This method utilizes member fields of this class, it does not
	 * require any arguments.  Additionally, it only loads the style templates once, these are cached for later use.
	 * 
	 * Note: Supply user interface exception handling, this method is exception safe.
	 * 
	 * @return Whether the method was successful or not.
	 */
	private boolean loadStyleTemplates() {
		boolean succeeded = true;
		
		if (styleTemplates == null) {
			// Place loading cursor on screen
			Cursor curCursor = null;
			String curStatusBarMsg = null;
			
			try {
				// The returned message and cursor are put back in finally.
				curStatusBarMsg = controller.setStatusBarMsg(PublishAuthResource.s_loadingStyleTemplatesMsg);
				curCursor = controller.setWaitCursor();
				
				StyleTemplates wcmStyleTempls = null;

				wcmStyleTempls = currentLibrary.getLibrary().getStyleTemplates();
				
				if (wcmStyleTempls != null) {
					ArrayList sts = new ArrayList(wcmStyleTempls.size());
					for (Iterator it = wcmStyleTempls.iterator(); it.hasNext();) {
						sts.add(new VerboseStyleTemplate((StyleTemplate)it.next()));
					}
					styleTemplates = sts;
				}
				
				// A null collection still yields an empty list, so an empty library is not queried
				// again. After an exception the cache stays null and the next call retries.
				if (styleTemplates == null) {
					styleTemplates = new ArrayList();
				}
			}
			catch (Exception ex) {
				WcmErrorUtil.showErrorMessage(controller.getParentFrame(), PublishAuthResource.s_errorLoadStyleTemplates.toString(ex.getLocalizedMessage()), PublishAuthResource.s_publishAuthTitle);
				succeeded = false;
			}
			finally {
				if (curCursor != null) {
					controller.setAppCursor(curCursor);
					curCursor = null;
				}
				if (curStatusBarMsg != null) {
					controller.setStatusBarMsg(curStatusBarMsg);
					curStatusBarMsg = null;
				}
			}
		}
		
		return succeeded;
	}
	
	/**
	 * Combo box model for library selection.
	 */
	private class LibrarySelectionComboBoxModel extends DefaultComboBoxModel {
		/**
		 * Verify the change and ask if okay.
		 * 
		 * @param item The object to use as the selected item.
		 */
		public void setSelectedItem(Object item) {
			boolean canSelect = true;
			
			// The checks run only once this model is the installed one. While loadComponents fills
			// a fresh model, DefaultComboBoxModel.addElement selects the first element it is
			// given, and that automatic selection must not prompt the user or change the library.
			// Reselecting the same item, or clearing to null, also skips the checks.
			if ((librarySelectionComboBoxModel == this) && (item != null) && (getSelectedItem() != item)) {
				Cursor curCursor = controller.setWaitCursor();
				
				VerboseLibrary vselLib = null;
				
				if ((getSelectedItem() != null) && (getSelectedItem() instanceof VerboseLibrary)) {
					vselLib = (VerboseLibrary)getSelectedItem();
				}
			
				if (item instanceof VerboseLibrary) {
					VerboseLibrary vlib = (VerboseLibrary)item;
					ObjectStore os = vlib.getLibrary();
					
					try {
						// Reading the root folder's access mask is only a probe that the store can
						// be browsed. If it throws, the store is marked unavailable so the
						// renderer shows the error icon, updateUI repaints the list, the cursor is
						// restored and the method returns without selecting anything.
						os.getRootFolder().getAccessMask();
					}
					catch (Exception ex) {
						vlib.setOSAvailable(false);
						librarySelectionComboBox.updateUI();
						
						os.getObjectType();
						String osName = os.getName() + "(" + ex.getMessage() + ")";
						WcmErrorUtil.showErrorMessage(controller.getParentFrame(), PublishAuthResource.s_errorNoBrowsePermission.toString(osName), PublishAuthResource.s_publishAuthTitle);
						
						if (curCursor != null) {
							controller.setAppCursor(curCursor);
						}

						return;
					}
					
					// Only a different library, compared by ID ignoring case, goes through the
					// confirmations. With no previous selection the first question is skipped.
					if (vselLib == null || (vselLib != null && vlib.getId().compareToIgnoreCase(vselLib.getId()) != 0)) {
						boolean successful = true;
						VerbosePublishTemplate updatedTemplate = null;
						
						if (vselLib != null) {
							int opt = JOptionPane.showConfirmDialog(controller.getParentFrame(), PublishAuthResource.s_askChangeLibraryLocation, PublishAuthResource.s_publishAuthTitle, JOptionPane.YES_NO_OPTION);
							if (opt != JOptionPane.YES_OPTION) {
								successful = false;
							}
						}
						
						if (successful) {
							// Check to see if we need to ask about having a checked out template
							VerbosePublishTemplate vpubTempl = data.getPublishTemplate();
							
							// A reserved template must have its checkout cancelled before the
							// library changes. No goes on without cancelling; Cancel stops the
							// change.
							if (vpubTempl != null && vpubTempl.getIsReserved()) {
								int opt = JOptionPane.showConfirmDialog(controller.getParentFrame(), PublishAuthResource.s_askCancelCheckout, PublishAuthResource.s_publishAuthTitle, JOptionPane.YES_NO_CANCEL_OPTION);
								if (opt == JOptionPane.YES_OPTION) {
									// Do cancel checkout in controller
									successful = controller.cancelCurrentTemplateCheckout();
										
									if (successful) {
										// Remembered so the template can be refreshed and handed
										// back to data if a later step rejects the library, since
										// the checkout is already cancelled by then.
										updatedTemplate = vpubTempl;
									}
								}
								else if (opt == JOptionPane.CANCEL_OPTION) {
									// User cancelled the library change
									successful = false;
								}
							}
						}

						if (successful) {
							boolean valid = controller.validateObjectStoreChangingToWithTabs(vlib);
							
							if (valid == false) {
								JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_errorInvalidLibraryChosen.toString(vlib.getName()), PublishAuthResource.s_publishAuthTitle, JOptionPane.ERROR_MESSAGE);
								successful = false;
							}
						}

						if (successful) {
							// Invalidate old values
							invalidateCurrentLibrary();
							currentLibrary = vlib;
							
							// Set library in document
							data.setLibrary(vlib);
	
							// Don't select the item twice
							canSelect = false;
						}
						else {
							if (updatedTemplate != null) {
								try {
									updatedTemplate.refresh(true);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
								data.setPublishTemplate(updatedTemplate);
							}
							
							// Did not change library because of problem
							canSelect = false;
						}
					}
				}
				else {
					// Something weird got into the combo box
					canSelect = false;
				}

				if (curCursor != null) {
					controller.setAppCursor(curCursor);
				}
			}
			
			// Select the item if it passes the test
			if (canSelect) {
				super.setSelectedItem(item);
			}
		}
		
		/**
		 * Set the selected item directly without a test.
		 */
		public void setSelectedItemDirect(Object item) {
			// Programmatic selection. Modified notifications are disarmed around the super call so
			// syncing the combo with the data model does not mark the template as changed, and the
			// checks in setSelectedItem are bypassed.
			GeneralPublishPanel.this.disarmModifiedFire();
			
			super.setSelectedItem(item);
			GeneralPublishPanel.this.armModifiedFire();
		}
	}
	
	/**
	 * Implementation of combo box renderer for libraries.
	 */
	private class LibrarySelectionComboBoxRenderer extends DefaultListCellRenderer {
		/**
		 * Set the name of the library to be the label text.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value != null && value instanceof VerboseLibrary) {
				VerboseLibrary verboseLib = (VerboseLibrary)value;
				setText(verboseLib.getName());
				// Stores that failed the browse probe in setSelectedItem get the error icon.
				if (verboseLib.getIsOSAvailable()) {
					setIcon(WcmImageLoader.createImageIcon("type/ObjectStore16.gif"));
				}
				else {
					setIcon(WcmImageLoader.createImageIcon("type/ObjectStoreError16.gif"));
				}
			}
			
			return this;
		}
	}
	
	/**
	 * Button model for the style template use checkbox.
	 */
	private class UseStyleTemplateButtonModel extends JToggleButton.ToggleButtonModel {
		/**
		 * Ask the user for a style template when the option is selected without one.
		 */
		public void setSelected(boolean isSelected) {
			boolean canSelect = true;
			
			// Only a change from unchecked to checked with no style template yet opens the
			// chooser. Unchecking, or checking with a template already known, passes straight
			// through.
			if (isSelected == true && isSelected() == false && currentStyleTemplateId == null) {
				// Load the style templates lazily
				if (styleTemplates == null) {
					loadStyleTemplatesCheckNone();
				}
				
				if (styleTemplates != null && styleTemplates.size() > 0) {
					Frame parentFrame = controller.getParentFrame();
					ChooseStyleTemplateDlg dlg = new ChooseStyleTemplateDlg(parentFrame,
						PublishAuthResource.s_chooseStyleTemplateTitle, styleTemplates);
					
					dlg.show();
					// Status 0 means OK
					if (dlg.getStatus() == 0) {
						// Process the chosen style template
						VerboseStyleTemplate vstyleTemplate = dlg.getStyleTemplate();
						
						currentStyleTemplateId = vstyleTemplate.getId();
						currentStyleTemplateName = vstyleTemplate.getName();
						// super.setSelected is called directly and canSelect cleared so the
						// selection is applied once. If the dialog is cancelled, the box stays
						// unchecked.
						super.setSelected(true);
						canSelect = false;
						
						configureComponents();
					}
					else {
						canSelect = false;
					}
					
					if (parentFrame != null) {
						parentFrame.requestFocus();
					}
				}
				else {
					// With no templates in the library the box cannot be checked. The browse
					// button is disabled as well, since it would find nothing.
					canSelect = false;
					styleTemplateBrowseBtn.setEnabled(false);
					
					// Let the user know that there are not any style templates to choose from
					JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_noStyleTemplatesMsg,
						PublishAuthResource.s_publishAuthTitle, JOptionPane.ERROR_MESSAGE);

					Frame parentFrame = controller.getParentFrame();
					if (parentFrame != null) {
						parentFrame.requestFocus();
					}
				}
			}
			
			if (canSelect) {
				super.setSelected(isSelected);
			}
		}
		
		/**
		 * Set the selected item directly without a test.
		 */
		void setSelectedDirect(boolean isSelected) {
			// Bypasses the chooser prompt in setSelected and suppresses the modified notification.
			// Used when the state comes from the data model or has already been decided.
			GeneralPublishPanel.this.disarmModifiedFire();
			super.setSelected(isSelected);
			GeneralPublishPanel.this.armModifiedFire();
		}
	}

	/**
	 * Button model for the event action use checkbox.
	 */
	private class UseEventActionButtonModel extends JToggleButton.ToggleButtonModel {
		/**
		 * Ask the user for an event action when the option is selected without one.
		 */
		public void setSelected(boolean isSelected) {
			boolean canSelect = true;
			Frame parentFrame = controller.getParentFrame();
			
			// Same rule as the style template model: only checking the box with no event action
			// opens the chooser. Here the choice is written to data at once, while a style
			// template reaches the converter only in applyChanges.
			if (isSelected == true && this.isSelected() == false && currentEventAction == null) {
				List eventActions = data.getEventActions();
				
				if (eventActions != null && eventActions.size() > 0) {
					ChooseEventActionDlg dlg = new ChooseEventActionDlg(parentFrame,
						PublishAuthResource.s_chooseEventActionTitle, eventActions);
					
					dlg.show();
					// Status 0 means OK
					if (dlg.getStatus() == 0) {
						// Process the chosen event action
						currentEventAction = dlg.getEventAction();
						
						super.setSelected(true);
						canSelect = false;
						data.setPublishEventAction(currentEventAction);
						// Only the event action widgets are refreshed here.
						configureEventActionComponent();
					}
					else {
						canSelect = false;
					}
				}
				else {
					canSelect = false;
					eventActionBrowseBtn.setEnabled(false);
					
					// Let the user know that there are not any event actions to choose from
					JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_noEventActionsMsg,
						PublishAuthResource.s_publishAuthTitle, JOptionPane.ERROR_MESSAGE);
				}
				
				if (parentFrame != null) {
					parentFrame.requestFocus();
				}
			}
			
			if (canSelect) {
				super.setSelected(isSelected);
			}
		}
		
		/**
		 * Set the selected item directly without a test.
		 */
		void setSelectedDirect(boolean isSelected) {
			GeneralPublishPanel.this.disarmModifiedFire();
			super.setSelected(isSelected);
			GeneralPublishPanel.this.armModifiedFire();
		}
	}
}
