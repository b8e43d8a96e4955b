package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.apps.client.publish.PublishTemplateContentConverter;
import com.fentanix.wcm.apps.client.util.api.VerboseClassDescription;
import com.fentanix.wcm.apps.client.util.api.VerboseFolder;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.apps.client.util.api.VerbosePublishTemplate;
import com.fentanix.wcm.apps.server.util.prefs.DefaultPrefsObjects;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.WcmAboutBox;
import com.fentanix.wcm.toolkit.client.ui.WcmAuthCore;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgFactory;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.common.WcmStatusBar;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmHelp;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWBaseAppLauncherApplet;
import filenet.vw.toolkit.utils.VWSessionInfo;
import filenet.vw.toolkit.utils.VWStringUtils;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.swing.AbstractButton;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import netscape.javascript.JSObject;

//	WcmPublishAuthCore.java
//
//	The core of the Publishing Designer application.
//

public class WcmPublishAuthCore extends WcmAuthCore
	implements ItemListener, ActionListener, IVWFrameInterface, MenuListener,
					PublishAuthDataListener, PublishAuthController 
{
	private static final String USERNAME = "username";
   private static final String PASSWORD = "password";
   private static final String DOMAIN = "domain";

	// UI Related objects
	private Frame				parentFrame;
	private Container			mainContainer;
	private Container			contentPane;
	private JRootPane			rootPane;
	private JApplet				parentApplet;
	private Session				session;

	private WcmDlgItem			entireNetworkDlgItem;

	// Toolbar buttons...

	// New PublishTemplate
	private AbstractButton		newButton;	

	// FileNET Open Item
	private AbstractButton		fileNETOpenButton;

	// FileNET Checkin Item
	private AbstractButton		fileNETCheckinButton;

	// FileNET Add Item
	private AbstractButton		fileNETAddButton;

	// Save current object
	private AbstractButton		fileNETSaveButton;

	// FileNET Cancel Checkout Item
	private AbstractButton		fileNETCancelCheckoutButton;

	// Menu Items
	private JMenuBar			menuBar;
	private JMenu				fileMenu;

	// New PublishTemplate
	private JMenuItem			newItem;

	// FileNET Open Items
	private JMenuItem			fileNETOpenItem;

	// FileNET Add Item
	private JMenuItem			fileNETAddItem;

	// FileNET Checkin Item
	private JMenuItem			fileNETCheckinItem;

	// FileNET Cancel Checkout Item
	private JMenuItem			fileNETCancelCheckoutItem;

	private JMenuItem			exitItem;

	private JMenu				helpMenu;
	private JMenuItem			contentsItem;
	private JMenuItem			aboutItem;

	protected WcmStatusBar		statusBar;

	JTabbedPane					tabbedPane;
	PublishAuthPanel[]			tabPanels;

	PublishAuthTabsSelectionModel tabsSelectionModel;

	// The Publish Template data
	private PublishAuthData		data;

	private WcmAboutBox			m_aboutBox;

	// The current object store
	private VerboseLibrary currentLibrary;

	// The publish template class description, will be null if currentLibrary null
	private ClassDescription pubTemplClassDesc;

	// Publishing Designer site preferences
	private WcmSitePrefs			m_sitePreferences;

	// Enables trace output
	private boolean debugOutput;
	
	
	//
	// Constructor
	//
	
	/**
	 * Zero-parameter constructor.  Just calls superclass' constructor
	 */
	public WcmPublishAuthCore() {}
	
	
	//
	// Public method from IVWFrameInterface
	//
	
	/**
	 * Initializes this Applet data.
	 * 
	 * @param sessionInfo		Information about user login.
	 */
	public void init(VWSessionInfo sessionInfo) {
		Cursor	curCursor			= null;
		String	curStatusBarMsg		= null;

		try {
			mainContainer = sessionInfo.getParentContainer();
			parentApplet = sessionInfo.getParentApplet(); 
			// The container must be a JApplet or a JFrame. Otherwise rootPane and contentPane stay
			// null, the next use throws, and the catch below only traces it.
			if (mainContainer instanceof JApplet) {
				rootPane = ((JApplet)mainContainer).getRootPane();
				contentPane = ((JApplet)mainContainer).getContentPane();
			}
			else if (mainContainer instanceof JFrame) { 
				rootPane = ((JFrame)mainContainer).getRootPane();					
				contentPane = ((JFrame)mainContainer).getContentPane();					
			}
			parentFrame = VWModalDialog.getParentFrameUsingContainer(mainContainer);
			
			RepaintManager repaintManager = RepaintManager.currentManager(mainContainer);
			if (repaintManager != null)
				if (repaintManager.isDoubleBufferingEnabled() != true)
					repaintManager.setDoubleBufferingEnabled(true);
			
			// Ensure content pane's layout manager is BorderLayout
			contentPane.setLayout(new BorderLayout());

			// Initialize the main window menu bar
			initMenuBar();

			// Initialize the application panel
			initApplicationPane();

			// Set the status bar text
			statusBar.setMsgText(WcmResourceString.s_ready);

			// Set the cursor to normal.
			mainContainer.setCursor(Cursor.getDefaultCursor());

			// The toolbar buttons must exist before configureComponents enables or disables them.
			initToolBar();

			// Create the about box
			m_aboutBox = new WcmAboutBox(parentFrame);
			ImageIcon icon = WcmImageLoader.createImageIcon("application/PublishDesigner32.gif");
			m_aboutBox.init(PublishAuthResource.s_aboutPublishAuth,
						PublishAuthResource.s_publishAuthTitle,
						icon
			);

			// Data must exist and be on the tabs before configureComponents, which reads data and
			// every tab.
			data = new PublishAuthData(session, m_sitePreferences);
			data.addPublishAuthDataListener(this);
			setDataOnTabs(data);
			
			configureComponents();
			
			updateTitleBar(WcmResourceString.s_untitled);
			
			// Lays out and paints the window before the logon, which may take time.
			repaintContainer();

			// Display a logging in message in the status bar.
			curStatusBarMsg = setStatusBarMsg(PublishAuthResource.s_loggingOnStr);

			// Display a wait cursor
			curCursor = setWaitCursor();
						
			// Make a session with either credentials from getSessionInfo() or
			// FileNET principal
			
			String token = sessionInfo.getProperty("token");
		
			// Without a token, the username and password from sessionInfo are used. With a token,
			// the inherited getSession is used.
			if (token == null)
			{
				this.session = makeSessionFromUserName(sessionInfo);
			}
			else
			{
				session = getSession(sessionInfo, "Publishing Designer", token);
			}
			
			if (session != null) {
				// Restore the cursor.
				setAppCursor(curCursor);
				// Nulled after restoring so the finally block does not restore them a second time.
				curCursor = null;
				setStatusBarMsg(curStatusBarMsg);
				curStatusBarMsg = null;

				// Get and process the site preferences.
				String prefToken = sessionInfo.getProperty("sitePreferences");
				// Site preferences are loaded only when passed in. Otherwise m_sitePreferences
				// stays null. The values arrive URL-encoded and are decoded before being parsed as
				// XML.
				if (prefToken != null) {
					m_sitePreferences = new WcmSitePrefs();
					String xml = URLDecoder.decode(prefToken);
					m_sitePreferences.load(xml);

					// if default prefs object information was passed in, it needs to
					// be set on the site preferences object.
					String defPrefToken = sessionInfo.getProperty("defaultPrefsObjects");
					// Default prefs objects are read only when site preferences were also given.
					if (defPrefToken != null) {
						DefaultPrefsObjects defPrefsObjects = new DefaultPrefsObjects();
						String defxml = URLDecoder.decode(defPrefToken);
						defPrefsObjects.load(defxml);
						m_sitePreferences.setDefaultPrefsObjects(defPrefsObjects);
					}
				}

				// Replaces the initial data, which was built before the session and site
				// preferences existed.
				setData(new PublishAuthData(session, m_sitePreferences));

				loadComponentsInTabs();
				
				// Give focus to the first tab
				{
					// The first tab is the only one that is always enabled, so it receives the
					// focus.
					PublishAuthPanel thisTabPanel = tabPanels[0];
					thisTabPanel.requestFocus();
				}

				// Show the main window.
				repaintContainer();
			}
			else {
				WcmErrorUtil.showErrorMessage(parentFrame,
					WcmResourceString.s_terminateSess.toString(m_sessErrText),
					PublishAuthResource.s_publishAuthTitle);
				// Exits with prompting and closing. handleCurrentTemplate can read data here
				// because data was created above.
				performExitItemAction(true);
			}

		} catch(Exception ex) {
			tempTrace("Error occurred during initialization: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// A non-null value means it was not yet restored on the success path.
			if (curCursor != null) {
				setAppCursor(curCursor);
				curCursor = null;
			}
			if (curStatusBarMsg != null) {
				setStatusBarMsg(curStatusBarMsg);
				curStatusBarMsg = null;
			}
		}
	}
					
	/**
	 * Called on destroy; does not close the window.
	 */
	public void destroy() {
		// With false, performExitItemAction returns at once: no prompt and no close.
		performExitItemAction(false);
	}
					
	//
	// Implement ItemListener
	//
	
	/**
	 * Required by the ItemListener interface
	 * 
	 * @param e		the ItemEvent
	 */
	public void itemStateChanged(ItemEvent e) {
	}

	//
	// Implement PublishAuthDataListener
	//
	
	/**
	* Callback when the data changes
	*/
	public void dataChanged(PublishAuthDataEvent e) {
		// Events from any other data object are ignored. setData also removes this listener from
		// data it replaces.
		if (e.getSource() == data) {
			tempTrace("WcmPublishAuthCore.dataChanged() called for data");
			int changeType = e.getType();
			// Library change
			if ((changeType & 0x10) != 0) {
				// Manage invalidating the class description
				if (data.getLibrary() != null) {
					// Note, didn't want to use != operator on VerboseLibraries
					// in case a copy was made that had the same underlying
					// FileNET API object but had a different instance
					if (
						(currentLibrary != null) &&
						(currentLibrary.getId().
										compareToIgnoreCase(data.getLibrary().getId()) != 0)
					) {
						// A different object store has been selected than
						// was selected before
						invalidateCurrentLibrary();
					}
					else {
						// It's okay to keep the object store.
						// They must have clicked on the same object store as before
					}
				}
				else {
					// The object store was reset to no object store
					invalidateCurrentLibrary();
				}
			}
			// After an invalidation, or on the first library, the library from data is adopted.
			// For the same store, the earlier instance is kept.
			if (currentLibrary == null) {
				if (data.getLibrary() != null)
					currentLibrary = data.getLibrary();
			}
			// Title change
			if ((changeType & 2) != 0) {
				String name = data.getTitle();
				if (name == null)
					name = WcmResourceString.s_untitled;
				updateTitleBar(name);
			}

			// Runs on every event from data, whatever the change type.
			configureComponents();
		}
	}

	//
	// Other public methods
	//

	public Session getSession() {
		return session;
	}
	
	//
	// Implement WcmPublishAuthController
	//

	/**
	 * Retrieves the Entire Network item for the application
	 * 
	 * @return		the Entire Network item for the application
	 */
	public WcmDlgItem getEntireNetworkDlgItem() throws WcmException {
		// Loaded lazily and then cached. This needs the session to be set.
		if (entireNetworkDlgItem == null) {
			loadEntireNetworkDlgItem();
		}
		return entireNetworkDlgItem;
	}	// getEntireNetworkDlgItem()

	/**
	 * Determines whether the specified tab is the active tab
	 * 
	 * @param aTab	the tab being interrogated
	 * @return		true if aTab is the active (front) tab; false otherwise
	 */
	public boolean isTabActive(PublishAuthPanel aTab) {
		boolean isActive = false;
		int selectedTab = tabsSelectionModel.getSelectedIndex();
		// The selected index is -1 when no tab is selected, which counts as "not active".
		if ((selectedTab >= 0) && (tabPanels[selectedTab] == aTab))
			isActive = true;
		return isActive;
	}

	/**
	 * Attempts to cancel the checkout of the current template.  Note, this
	 * method does not require a selected data object.  It operates
	 * on the data in the PublishAuthData object.
	 * 
	 * @return true if the template was unreserved; false otherwise
	 */
	public boolean cancelCurrentTemplateCheckout() {
		boolean unreserved = true;
		unreserved = doCancelTemplateCheckout();
		return unreserved;
	}	// cancelCurrentTemplateCheckout()

	/**
	 * Sets the status bar message
	 * 
	 * @param statusMsg		the new status bar message
	 * @return				the previous status bar message
	 */
	public String setStatusBarMsg(String statusMsg) {
		// Returns the previous text so callers can restore it afterwards.
		String curMsg = statusBar.getMsgText();
		statusBar.setMsgText(statusMsg);
		return curMsg;
	}
	
	/**
	 * Sets the cursor to the wait cursor
	 * 
	 * @return	the previous cursor
	 */
	public Cursor setWaitCursor() {
		return setAppCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	/**
	 * Sets the cursor to the given cursor
	 * @param cursor	not null
	 * @return	the previous cursor
	 */
	public Cursor setAppCursor(Cursor cursor)
	{
		// mainContainer is set in init, so this must not be called before it.
		Cursor curCursor = mainContainer.getCursor();
		mainContainer.setCursor(cursor);
		return curCursor;
	}
	
	/**
	 * Returns the Appliction Frame
	 * @return Frame
	 */
	public Frame getParentFrame()
	{
		return this.parentFrame;
	}

	/**
	 * Used by tab panels to determine whether library change will be disruptive
	 * to state maintained on other tabs
	 */
	public boolean validateObjectStoreChangingToWithTabs(VerboseLibrary vlib) {
		boolean valid = true;
		int i;
		// Stops at the first tab that objects. Later tabs are not asked.
		for (i = 0; i < tabPanels.length; i++) {
			valid = tabPanels[i].validateObjectStoreChangingTo(vlib);
			if (!valid) break;
		}
		return valid;
	}
	
	/**
	 * Gets the Publishing Designer site preferences.
	 * @return WcmSitePrefs object
	 */
	public WcmSitePrefs getSitePreferences() {
		return m_sitePreferences;
	}

	//
	// Private implementation methods
	//
	
	/**
	 * Initializes the application panel
	 */
	private void initApplicationPane() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout(0, 0));

		tabbedPane = new JTabbedPane();
		tabsSelectionModel = new PublishAuthTabsSelectionModel();
		tabbedPane.setModel(tabsSelectionModel);
		// The order of this array fixes the tab indices 0 to 3, which the setTitleAt calls below
		// and the "tab 0 is always enabled" rule in configureComponents rely on. Reordering the
		// panels means reordering the titles too.
		PublishAuthPanel[] tempTabPanels = {
			new GeneralPublishPanel(this),
			new PropertiesToApplyPanel(this),
			new SecurityToApplyPanel(this),
			new RepublishInstructionsPanel(this)
		};
		int i;
		for (i = 0; i < tempTabPanels.length; i++) {
			tabbedPane.add(tempTabPanels[i]);
		}
		tabbedPane.setTitleAt(0, PublishAuthResource.s_generalPublishTabTitle);
		tabbedPane.setTitleAt(1, PublishAuthResource.s_propertiesToApplyTabTitle);
		tabbedPane.setTitleAt(2, PublishAuthResource.s_securityToApplyTabTitle);
		tabbedPane.setTitleAt(3, PublishAuthResource.s_republishInstructionsTabTitle);
		mainPanel.add("Center", tabbedPane);

		contentPane.add("Center", mainPanel);

		statusBar = new WcmStatusBar();
		statusBar.setMsgText(WcmResourceString.s_ready);
		contentPane.add("South", statusBar);

		// tabPanels is assigned only after the tabs are added. While they are added it is still
		// null, so the selection model lets the automatic first selection through without asking
		// any panel.
		tabPanels = tempTabPanels;
	}
	
	//
	// Menu initialization
	//
	
	/**
	 * Initializes the windows menu bar
	 */
	private void initMenuBar() {
		// Create a new menu bar.
		menuBar = new JMenuBar();

		// Create each of the main menu bar items.
		initFileMenu();
		initHelpMenu();

		// Remove all the current menu components.
		if (menuBar != null && menuBar.getMenuCount() > 0)
			menuBar.removeAll();

		// A menu with no items is left off the menu bar.
		if (fileMenu.getMenuComponentCount() > 0)
			menuBar.add(fileMenu);
		if (helpMenu.getMenuComponentCount() > 0)
			menuBar.add(helpMenu);

		// Set the menu bar.
		rootPane.setJMenuBar(menuBar);
	}	// initMenuBar()

	
	private void initFileMenu()
	{
		fileMenu = new JMenu();

		newItem = new JMenuItem();
		fileNETOpenItem = new JMenuItem();
		fileNETAddItem = new JMenuItem();
		fileNETCheckinItem = new JMenuItem();
		fileNETCancelCheckoutItem = new JMenuItem();

		exitItem = new JMenuItem();

		// Menu setup for File Menu.
		//
		fileMenu.setText(WcmResourceString.s_menuFile);
		fileMenu.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFileNMonic));

		// New Item.
		//
		newItem.setHorizontalTextPosition(AbstractButton.RIGHT);
		newItem.setText(WcmResourceString.s_menuNew);
		newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
		newItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuNewNMonic));
		newItem.addActionListener(this);
		fileMenu.add(newItem);

		fileMenu.add(new JSeparator());

		// Open Item.
		//
		fileNETOpenItem.setText(WcmResourceString.s_menuFnOpen);
		fileNETOpenItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnOpenNMonic));
		fileNETOpenItem.addActionListener(this);
		fileMenu.add(fileNETOpenItem);

		// Add Item.
		//
		fileNETAddItem.setText(WcmResourceString.s_menuFnAdd);
		fileNETAddItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnAddNMonic));
		fileNETAddItem.addActionListener(this);
		fileMenu.add(fileNETAddItem);

		// Checkin Item.
		//
		fileNETCheckinItem.setText(WcmResourceString.s_menuFnCheckin);
		fileNETCheckinItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnCheckinNMonic));
		fileNETCheckinItem.addActionListener(this);
		// Disabled until configureComponents sees a reserved template.
		fileNETCheckinItem.setEnabled(false);
		fileMenu.add(fileNETCheckinItem);

		// Cancel Checkout Item.
		//
		fileNETCancelCheckoutItem.setText(WcmResourceString.s_menuFnCancelCheckout);
		fileNETCancelCheckoutItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnCancelCheckoutNMonic));
		fileNETCancelCheckoutItem.addActionListener(this);
		fileNETCancelCheckoutItem.setEnabled(false);
		fileMenu.add(fileNETCancelCheckoutItem);

		// Separator Item.
		//
		fileMenu.add(new JSeparator());

		// Exit Item.
		//
		exitItem.setText(WcmResourceString.s_menuExit);
		exitItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuExitNMonic));
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);
	}	// initFileMenu()

	private void initHelpMenu()
	{
		// Create menu items for the Help menu.
		//
		helpMenu = new JMenu();
		contentsItem = new JMenuItem();
		aboutItem = new JMenuItem();

		// Menu setup for Help Menu.
		//
		helpMenu.setText(WcmResourceString.s_menuHelp);
		helpMenu.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuHelpNMonic));

		// Contents Item.
		//
		contentsItem.setHorizontalTextPosition(AbstractButton.RIGHT);
		contentsItem.setText(WcmResourceString.s_menuContents);
		contentsItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuContentsNMonic));
		contentsItem.addActionListener(this);
		helpMenu.add(contentsItem);

		// About Item.
		//
		aboutItem.setHorizontalTextPosition(AbstractButton.RIGHT);
		aboutItem.setText(WcmResourceString.s_menuAbout);
		aboutItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuAboutNMonic));
		aboutItem.addActionListener(this);
		helpMenu.add(aboutItem);
	}	// initHelpMenu()

	/**
	 * The returned object prints as the given text wherever it is shown through toString.
	 */
	private Object makeObj(final String item) {
		return new Object() {
			public String toString() { return item; }
		};
	}

	//
	// Toolbar initialization
	//
	
	/**
	 * Initializes the toolbar
	 */
	private void initToolBar() {
		// Create the Start toolbar.
		JToolBar toolBar = new JToolBar();
		// Keeps the toolbar fixed in the NORTH position of the content pane.
		toolBar.setFloatable(false);
		toolBar.setMargin(new Insets(0, 0, 0, 0));

		// Add each of the menu items to the toolbar.
		//
		// New Item.
		newButton = addToolBarButton(toolBar, "action/button/New24.gif",
							WcmResourceString.s_menuNewTooltip, false,
							this);
		newButton.setFocusPainted(true);

		// Separator.
		WcmImageLoader.addToolbarSeparator(toolBar);

		// Open Item.
		fileNETOpenButton = addToolBarButton(toolBar, "action/button/Checkout24.gif",
							WcmResourceString.s_menuFnOpenTooltip, false,
							this);

		// Add Item.
		fileNETAddButton = addToolBarButton(toolBar, "action/button/LibraryAdd24.gif",
							WcmResourceString.s_menuFnAddTooltip, false,
							this);

		// Checkin Item.
		fileNETCheckinButton = addToolBarButton(toolBar, "action/button/Checkin24.gif",
							WcmResourceString.s_menuFnCheckinTooltip, false,
							this);
		fileNETCheckinButton.setEnabled(false);

		// Cancel Checkout Item.
		fileNETCancelCheckoutButton = addToolBarButton(toolBar,
							"action/button/CancelCheckout24.gif",
							WcmResourceString.s_menuFnCancelCheckoutTooltip, false,
							this);
		fileNETCancelCheckoutButton.setEnabled(false);

		fileNETOpenButton.setFocusPainted(true);
		fileNETAddButton.setFocusPainted(true);
		fileNETCheckinButton.setFocusPainted(true);
		fileNETCancelCheckoutButton.setFocusPainted(true);

		// Paint the toolbar with all the buttons.
		toolBar.putClientProperty("JToolbar.isRollover", Boolean.TRUE);
		contentPane.add(toolBar, BorderLayout.NORTH);
	}	// initToolBar()

	/**
	 * Helper method to add an icon to the toolbar.
	 * 
	 * @param toolbar				Toolbar control.
	 * @param fileName				Icon file name.
	 * @param toolTip				Tooltip text.
	 * @param bUseToggleButton		Flag to indicate whether to use reg or toggle button.
	 * @param actionListener		ActionListener to associate with button.
	 * @return						The newly created button.
	 */
	private AbstractButton addToolBarButton(JToolBar toolbar, String fileName,
		String toolTip, boolean bUseToggleButton,
		ActionListener actionListener) {
		AbstractButton button = null;

		// Create the button.
		button = WcmImageLoader.createToolBarButton(fileName, toolTip,
							bUseToggleButton);

		// Add to the toolbar if create was successful.
		if (button != null) {
			toolbar.add(button);
			button.setRolloverEnabled(true);

			if (actionListener != null)
				button.addActionListener(actionListener);
		}

		// Null when the image loader gives no button. The callers use the result without a check,
		// so each icon path must resolve.
		return button;
	}	// addToolBarButton()

	/**
	 * Configures the MenuItems/ToolbarButtons based on current selections,
	 * etc.  Note, that it's possible that calls to this method could
	 * be triggered from changes in data other than from the currently
	 * selected publish template in the PublishAuthData object. 
	 */
	private void configureComponents() {
		// Configure menu items/toolbar buttons
		tempTrace("WcmPublishAuthCore.configureComponents() called");
		VerbosePublishTemplate vpubTempl = data.getPublishTemplate();
		VerboseLibrary vlib = data.getLibrary();
		VerboseFolder vfoldLoc = data.getLocationFolder();

		// Manage tabs
		if ((vlib == null) && (tabsSelectionModel.getSelectedIndex() != 0)) {
			// Without a library, only the first tab is usable, so the selection is forced back to
			// it without giving the panels a chance to refuse.
			tabsSelectionModel.setSelectedIndexDirect(0);
		}
		int i;
		for (i = 0; i < tabPanels.length; i++) {
			if (i == 0) {
				tabbedPane.setEnabledAt(i, true);
			}
			else {
				if (vlib == null) {
					tabbedPane.setEnabledAt(i, false);
				}
				else {
					tabbedPane.setEnabledAt(i, true);
				}
			}
		}

		boolean toEnable = false;

		// Manage add
		if (vfoldLoc != null)
			toEnable = true;
		else
			toEnable = false;
		fileNETAddItem.setEnabled(toEnable);
		fileNETAddButton.setEnabled(toEnable);

		// Manage checkin/cancel checkout
		if ((vpubTempl != null) && vpubTempl.getIsReserved())
			toEnable = true;
		else
			toEnable = false;
		fileNETCheckinItem.setEnabled(toEnable);
		fileNETCheckinButton.setEnabled(toEnable);
		fileNETCancelCheckoutItem.setEnabled(toEnable);
		fileNETCancelCheckoutButton.setEnabled(toEnable);
	}	// configureComponents()
	
	/**
	 * Make a session using the credentials in VWSessionInfo
	 * 
	 * @param sessInfo
	 * @return		the session if successful, null if not
	 */
	private Session makeSessionFromUserName(VWSessionInfo sessInfo) 
  	{
  		Session session = null;

		try 
		{
			String username = sessInfo.getProperty(USERNAME);
			String password = sessInfo.getProperty(PASSWORD);

			// Missing credentials set m_sessErrText and show an error. The null returned makes
			// init show the terminate-session message.
			if (username == null || password == null) 
			{
				m_sessErrText = WcmResourceString.s_noSess;
				JOptionPane.showMessageDialog(parentFrame, m_sessErrText, PublishAuthResource.s_publishAuthTitle,JOptionPane.ERROR_MESSAGE);
			}
			else 
			{
				session = ObjectFactory.getSession("Publishing Designer","Clear",username,password);
				session.setLocale(sessInfo.getBrowserLocale());
				
				User user = session.verify();
				// The ShortName stored here is what testAssumeCheckout compares against a
				// reservation's Creator. If verify returns null, m_userName is left as it was.
				if (user != null) m_userName = user.getPropertyStringValue("ShortName");
				
				return session;
			}
		}
		catch (Exception e) 
		{
			// Any failure, including in verify, leaves its message in m_sessErrText and returns
			// null.
			m_sessErrText = e.getMessage();
			tempTrace("Caught error in makeSession(): " + e.getMessage());
		}
		return null;
	}	// makeSessionFromUserName()
	
	//
	// Other private implementation methods
	//
	
	/**
	 * Loads the Entire Network object
	 * 
	 * @throws WcmException		if unable to retrieve item
	 */
	private void loadEntireNetworkDlgItem() throws WcmException {
		tempTrace("loadEntireNetworkDlgItem() called.  session: " + session);
		if (entireNetworkDlgItem == null) {
			entireNetworkDlgItem = WcmDlgFactory.getEntireNetworkItem(session, m_sitePreferences);
		}
	}	// loadEntireNetworkDlgItem()

	/**
	 * Sets data on tabs
	 * 
	 * @param data	the publish auth data to place on the tabs
	 */
	private void setDataOnTabs(PublishAuthData data) {
		int i;
		for (i = 0; i < tabPanels.length; i++) {
			tabPanels[i].setData(data);
		}
	}
	
	/**
	 * Asks tabs to load visual components
	 */
	private void loadComponentsInTabs() {
		int i;
		for (i = 0; i < tabPanels.length; i++) {
			tabPanels[i].loadComponents();
		}
	}
	
	/**
	 * Applies any changes on tabs
	 * @return true if successful, false otherwise
	 */
	private boolean applyChangesToTabs() {
		boolean successful = true;
		int i;
		for (i = 0; i < tabPanels.length; i++) {
			successful = tabPanels[i].applyChanges();
			if (!successful) break;
		}
		return successful;
	}
	
	/**
	 * Places the provided data in the core and notifies tabs of it
	 * 
	 * @param tempData
	 */
	private void setData(PublishAuthData tempData) {
		tempTrace("WcmPublishAuthCore.setData() called");
		if (tempData.getLibrary() != null) {
			// Note, didn't want to use != operator on VerboseLibraries
			// in case a copy was made that had the same underlying
			// FileNET API object but had a different instance
			if (
				(currentLibrary != null) &&
				(currentLibrary.getId().
								compareToIgnoreCase(tempData.getLibrary().getId()) != 0)
			) {
				// A different object store has been selected than
				// was selected before
				invalidateCurrentLibrary();
			}
			else {
				// It's okay to keep the object store.
				// They must have clicked on the same object store as before
			}
		}
		else {
			// The object store was reset to no object store
			invalidateCurrentLibrary();
		}

		if (currentLibrary == null) {
			if (tempData.getLibrary() != null)
				currentLibrary = tempData.getLibrary();
		}
		String name = tempData.getTitle();
		if (name == null)
			name = WcmResourceString.s_untitled;
		updateTitleBar(name);
		// Detaches from the old data before attaching to the new one, so changes in the replaced
		// object no longer reach this core.
		if (data != null) {
			data.removePublishAuthDataListener(this);
		}
		tempData.addPublishAuthDataListener(this);
		// data must be assigned before configureComponents and setDataOnTabs, because both read
		// the field.
		data = tempData;
		configureComponents();
		setDataOnTabs(data);
	}
	
	/**
	 * Invalidates its idea of the current library AND the
	 * cached publish template class description
	 */
	private void invalidateCurrentLibrary() {
		// The class description belongs to the library, so both are dropped together.
		currentLibrary = null;
		pubTemplClassDesc = null;
	}

	/**
	 * Loads the publish template class description for the current
	 * library.
	 * 
	 * @throws BaseException		API throws
	 */
	private void loadPubTemplClassDesc() throws BaseException {
		// Cached per library. invalidateCurrentLibrary clears it. data.getLibrary() must not be
		// null here.
		if (pubTemplClassDesc == null) {
			VerboseLibrary vlib = data.getLibrary();
			// Note, we're using the well-known GUID for the Publish Template
			// here.  A better strategy would be to load the class descrption
			// at the time the object store was selected.
			VerboseClassDescription vcd = vlib.getDocumentClassDescriptionFromId("{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}");
			pubTemplClassDesc = vcd.getClassDescription();
		}
	}

	/**
	 * Compares state of tabs to the state of the publish template on record and determines
	 * if there have really been any changes made
	 * 
	 * @return true if the state of the tabs differs from that of the publish template;
	 * 	false otherwise.
	 */
	private boolean calculateModified() {
		boolean calculatedModified = false;
		int i;
		// Stops at the first tab that reports a change.
		for (i = 0; i < tabPanels.length; i++) {
			calculatedModified = tabPanels[i].calculateModified();
			if (calculatedModified) break;
		}
		return calculatedModified;
	}

	/**
	 * Updates the file name text area in the status bar with the given template
	 * title.
	 * 
	 * @param templateTitle
	 */
	private void updateTitleBar(String templateTitle) {
		if (templateTitle != null) {
			statusBar.setFileNameText(templateTitle);
			// Paints at once, so the title shows even while the event thread is busy.
			statusBar.paintImmediately(statusBar.getBounds());
		}
	}
	
	/**
	 * Repaints the main container of the application
	 */
	private void repaintContainer() {
		if (mainContainer != null) {
			// invalidate followed by validate forces a new layout before the repaint.
			mainContainer.invalidate();
			mainContainer.validate();
			mainContainer.repaint();
		}
	}
	
	
	//
	// Menu handling
	//
	
	/**
	 * Handles actions from menu and toolbar.
	 */
	public void actionPerformed(ActionEvent event) {
		Object object = event.getSource();
		// Each action can come from either its menu item or its toolbar button, matched by
		// identity.
		if ((object == newItem) || (object == newButton))
			performNewItemAction();
		else if ((object == fileNETOpenItem) || (object == fileNETOpenButton))
			performFileNETOpenItemAction();
		else if ((object == fileNETAddItem) || (object == fileNETAddButton))
			performFileNETAddItemAction();
		else if ((object == fileNETCheckinItem) || (object == fileNETCheckinButton))
			performFileNETCheckinItemAction();
		else if ((object == fileNETCancelCheckoutItem) || (object == fileNETCancelCheckoutButton))
			performFileNETCancelCheckoutItemAction();
		else if (object == exitItem)
			performExitItemAction(true);
		else if (object == contentsItem)
			performContentsItemAction();
		else if (object == aboutItem)
			performAboutItemAction();

		if (parentFrame != null)
			parentFrame.requestFocus();

		// Invoke the garbage collector.
		System.gc();
	}	// actionPerformed()

	/**
	 * Window closing callback; does nothing.
	 * 
	 * @param event		the window event
	 */
	public void windowClosing(WindowEvent event) {}
	
	/**
	 * Required by the MenuListener interface.
	 * 
	 * @param event		the menu canceled event
	 */
	public void menuCanceled(MenuEvent event) {}
	
	/**
	 * Required by the MenuListener interface.
	 * 
	 * @param event		the menu deselected event
	 */
	public void menuDeselected(MenuEvent event) {}
	
	/**
	 * Required by the MenuListener interface.
	 * 
	 * @param event		the menu selected event
	 */
	public void menuSelected(MenuEvent event) {}
	

	/**
	 * Handles the new Item action.
	 */
	private void performNewItemAction() {
		tempTrace("performNewItemAction() called");
		CurrentTemplateHandlingResult result = handleCurrentTemplate();
		// When the new data replaces the current one, updatedTemplate is not needed. On failure,
		// it is refreshed and pushed back so the tabs show the server's state.
		if (result.successful) {
			//
			// Create a new PublishTemplateData object
			//
			PublishAuthData tempData = new PublishAuthData(session, m_sitePreferences);
			setData(tempData);
		}
		else {
			// An error occurred or the user canceled action.
			if (result.updatedTemplate != null) {
				try {
					result.updatedTemplate.refresh(true);
				} catch (Exception ex) {
					WcmErrorUtil.showErrorMessage(parentFrame,
							ex.getLocalizedMessage(),
							PublishAuthResource.s_publishAuthTitle
					);
					ex.printStackTrace();
				}
			}
			if (result.updatedTemplate != null) {
				data.setPublishTemplate(result.updatedTemplate);
				}
		}
	}	// performNewItemAction()

	/**
	 * Handles the open item action.
	 */
	private void performFileNETOpenItemAction() {
		// Handle current template
		CurrentTemplateHandlingResult result = handleCurrentTemplate();

		if (result.successful) {
			try {
				if (entireNetworkDlgItem == null) {
					loadEntireNetworkDlgItem();
				}

				int[] objects = { BaseObject.TYPE_PUBLISH_TEMPLATE };
				WcmDlg browseDlg = WcmDlgFactory.getBrowseDialog(
						entireNetworkDlgItem,	// root
						null,					// classMask 
						WcmResourceString.s_open,
						objects);
				browseDlg.setBrowseMode(WcmDlg.BROWSE_TO_OPEN);
				browseDlg.setTitle(PublishAuthResource.s_openTemplateTitle);
				int stat = browseDlg.showDialog(parentFrame);
				if (stat == WcmDlg.OK) {
					WcmDlgItem dlgItem = browseDlg.getSelectedItem();

					// Make sure to refresh the folder.
					dlgItem.getParent().clearContents();

					ReadableMetadataObject wcmObject = dlgItem.getWcmObject();
					if (!(wcmObject instanceof PublishTemplate)) {
						// Thrown inside the try, so it ends up as the "error opening" dialog and a
						// failed result.
						throw new RuntimeException("Open didn't return a Publish Template!");
					}
					PublishTemplate pubTempl = (PublishTemplate)wcmObject;
					InputStream stream = pubTempl.getContent();
					PublishTemplateContentConverter contentConverter =
						new PublishTemplateContentConverter(stream);
					String templVersion = contentConverter.getPublishTemplateVersion();
					// Only templates with no version or version "2" are checked for the older
					// security settings. Any other version skips this check.
					if ((templVersion == null) || (templVersion.compareToIgnoreCase("2") == 0)) {
						// Possibly older version of publish template with special
						//	security settings
						int nApplySecForm = contentConverter.getNewPublishApplySecurityFrom();
						// A template whose apply-security-from value is not 1, 2 or 4 but that
						// still carries permissions is refused. The current template has already
						// been handled, so it is replaced by empty data.
						if (
							(nApplySecForm != 2)
							&&
							(nApplySecForm != 1)
							&&
							(nApplySecForm != 4)
							&&
							(contentConverter.getApplySecurityPermissionCount() > 0)
						) {
							// Refuse the old template and start a new one
							JOptionPane.showMessageDialog(parentFrame,
								WcmResourceString.s_openOldVersionPubTemplate,
								PublishAuthResource.s_publishAuthTitle,
								JOptionPane.ERROR_MESSAGE
							);
							PublishAuthData tempData = new PublishAuthData(session, m_sitePreferences);
							setData(tempData);
							// Returns before the failure handling below. result.successful is
							// still true here, so no updatedTemplate is pushed back into data.
							return;
						}
						
					}
					VerbosePublishTemplate vpubTempl = new VerbosePublishTemplate(pubTempl);

					boolean maintainPubTempl = true;
					
					if (browseDlg.getSelectedMode() == WcmDlg.OPEN_CHECKOUT)
					{
						// Open for checkout
						if ((!vpubTempl.getIsReserved()) &&
							(!vpubTempl.getIsReservation())
						)
						{
							// Not checked out by user
							PublishTemplate resPubTempl = (PublishTemplate)pubTempl.checkout();
							vpubTempl.refresh(true);
						}
					}
					else
					{
						// Open read-only.  Determine if there is an existing reservation
						boolean assumeCheckout = testAssumeCheckout(vpubTempl);
						// When the user declines to assume an existing reservation, the data is
						// created with maintainPubTempl false.
						if (!assumeCheckout) {
							// Make sure we don't keep a reservation
							// around and modify it later.
							maintainPubTempl = false;
						}
					}
					PublishAuthData tempData =
						new PublishAuthData(session, m_sitePreferences, vpubTempl,
							maintainPubTempl
					);
					setData(tempData);
					
				} else {
					// Cancel = No action.
					result.successful = false;
				}
			} catch (Exception ex) {
				String errMsg = PublishAuthResource.s_errorOpen.
									toString(ex.getLocalizedMessage());
				WcmErrorUtil.showErrorMessage(parentFrame, errMsg,
						PublishAuthResource.s_publishAuthTitle
				);
				ex.printStackTrace();
				result.successful = false;
			}
		}
			
		if (!result.successful) {
			// An error occurred or the user canceled action.
			if (result.updatedTemplate != null) {
				try {
					result.updatedTemplate.refresh(true);
					}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (result.updatedTemplate != null) {
				data.setPublishTemplate(result.updatedTemplate);
			}
		}
	}	// performFileNETOpenItemAction()

	private void performFileNETAddItemAction() {
		CurrentTemplateHandlingResult result = new CurrentTemplateHandlingResult();
		result.successful = true;
		// A change counts as a modification if data is flagged as modified or if any tab reports
		// that its state differs from the template.
		boolean modified = data.isModified();
		if (!modified)
			modified = calculateModified();
		try {
			VerbosePublishTemplate vpubTempl = data.getPublishTemplate();
			// A reserved template must first be checked in or have its checkout cancelled through
			// the dialog. If the user cancels there, the add is skipped. If check-in succeeds, the
			// add still runs, and its new template replaces updatedTemplate.
			if ((vpubTempl != null) && (vpubTempl.getIsReserved())) {
				result = handleCurrentTemplateCheckout(result, modified);
			}
			setStatusBarMsg(WcmResourceString.s_addingNew);
			if (result.successful) {
				// The tabs must write their edits into data before doAddTemplate serializes the
				// content converter. If any tab fails, nothing is added.
				result.successful = applyChangesToTabs();
				if (result.successful) {
					result = doAddTemplate(result);
				}
			}
		} catch (Exception ex) {
			WcmErrorUtil.showErrorMessage(parentFrame,
						ex.getLocalizedMessage(),
						PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
			result.successful = false;
		}
		// A failing refresh also marks the action as unsuccessful, so the modified flag is kept
		// below.
		if (result.updatedTemplate != null) {
			try {
				result.updatedTemplate.refresh(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				result.successful = false;
			}
		}
		if (result.updatedTemplate != null) {
			data.setPublishTemplate(result.updatedTemplate);
		}
		// The modified flag is cleared only when every step, including the refresh, succeeded.
		if (result.successful) {
			data.clearModified();
		}
		setStatusBarMsg(WcmResourceString.s_ready);
	}	// performFileNETAddItemAction()

	private void performFileNETCheckinItemAction() {
		CurrentTemplateHandlingResult result = new CurrentTemplateHandlingResult();
		result.successful = true;
		try {
			// As with add, the tabs must apply their changes before the content is serialized for
			// check-in.
			result.successful = applyChangesToTabs();
			if (result.successful) {
				setStatusBarMsg(WcmResourceString.s_checkingIn);
				result = doCheckinTemplate(result);
			}
		} catch (Exception ex) {
			WcmErrorUtil.showErrorMessage(parentFrame,
						ex.getLocalizedMessage(),
						PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
			result.successful = false;
		}
		if (result.updatedTemplate != null) {
			try {
				result.updatedTemplate.refresh(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				result.successful = false;
			}
		}
		if (result.updatedTemplate != null) {
			data.setPublishTemplate(result.updatedTemplate);
		}
		if (result.successful) {
			data.clearModified();
		}
		setStatusBarMsg(WcmResourceString.s_ready);
	}	// performFileNETCheckinItemAction()

	/**
	 * Handles a cancel checkout by the user.
	 */
	private void performFileNETCancelCheckoutItemAction() {
		// Handle current template
		CurrentTemplateHandlingResult result = new CurrentTemplateHandlingResult();
		result.successful = true;
		boolean modified = data.isModified();
		if (!modified)
			modified = calculateModified();
		// With unsaved changes, the user gets the check-in / cancel-checkout / cancel dialog
		// instead of silently losing the edits.
		if (modified) {
			result = handleCurrentTemplateCheckout(result, modified);
		}
		else {
			try {
				setStatusBarMsg(WcmResourceString.s_cancelingCheckout);
				result.successful = doCancelTemplateCheckout();
				if (result.successful) {
					result.updatedTemplate = data.getPublishTemplate();
				}
			} catch (Exception ex) {
				WcmErrorUtil.showErrorMessage(parentFrame,
							ex.getLocalizedMessage(),
							PublishAuthResource.s_publishAuthTitle);
				ex.printStackTrace();
				result.successful = false;
			}
		}
		if (result.updatedTemplate != null) {
			try {
				result.updatedTemplate.refresh(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (result.updatedTemplate != null) {
			data.setPublishTemplate(result.updatedTemplate, false);
		}
		setStatusBarMsg(WcmResourceString.s_ready);
	}	// performFileNETCancelCheckoutItemAction()

	/**
	 * Handles the exit action.
	 *
	 * @param bCloseWindow		Flag to indicate to close the window.
	 */
	private void performExitItemAction(boolean bCloseWindow) {
		try {
			// Only an explicit exit prompts about the current template and closes the window.
			if (bCloseWindow == false) {
				return;
			}
			CurrentTemplateHandlingResult result = handleCurrentTemplate();
			if (result.successful) {
				// Tested before the JApplet branch, so a launcher applet closes through its own
				// closeWindow.
				if (mainContainer != null && mainContainer instanceof VWBaseAppLauncherApplet) { 
					((VWBaseAppLauncherApplet)mainContainer).closeWindow();	
				}
				else if (mainContainer != null && mainContainer instanceof JApplet) {
					JApplet applet = (JApplet) mainContainer;
					if ((applet != null) && applet.isActive()) {
						JSObject window = (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, applet);
						// close the browser window now
						window.call("CloseWindow", null);
						applet.setEnabled(false);
					}
				}
				else if (mainContainer != null && mainContainer instanceof JFrame) {
						// Posts WINDOW_CLOSING so the frame's own close handling runs, rather than
						// disposing the frame here.
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
								new WindowEvent((JFrame) mainContainer, WindowEvent.WINDOW_CLOSING));						
				}
			}
		} catch(Exception ex) {
			// Exit failures are only traced. The window then stays open.
			tempTrace("Failure occurred while exiting: " + ex.getMessage());
		}
	}	// performExitItemAction()
	
	
	/**
	 * Handles the help contents action.
	 */
	private void performContentsItemAction() {
		WcmHelp.displayPage(WcmResourceString.s_helpPublishDesigner);
	}	// performContentsItemAction()
	
	/**
	 * Handles the about action.
	 */
	private void performAboutItemAction() {
		m_aboutBox.setVisible(true);
	}	// performAboutItemAction()
	
	
	/**
	 * Asks the user what to do with the current template (check in, cancel
	 * checkout, save or discard changes) before it is replaced.
	 *
	 * @return			the result; successful is false if the user canceled
	 * 					or an error occurred.
	 */
	private CurrentTemplateHandlingResult handleCurrentTemplate() {
		CurrentTemplateHandlingResult result = null;
		tempTrace("handleCurrentTemplate() called");
		result = new CurrentTemplateHandlingResult();
		result.successful = true;
		// Outcomes: reserved → ask check-in/cancel-checkout/cancel. Modified and unreserved with
		// no location → ask whether to discard. Modified with a location → offer to save as a new
		// template. Unmodified and unreserved → proceed without asking.
		boolean modified = data.isModified();
		if (!modified)
			modified = calculateModified();
		if(modified) {
			VerbosePublishTemplate vpubTempl = data.getPublishTemplate();
			if ((vpubTempl != null) && vpubTempl.getIsReserved()) {
				WcmAskCheckinCancelCheckoutDialog dlg = 
					new WcmAskCheckinCancelCheckoutDialog(
						parentFrame, PublishAuthResource.s_publishAuthTitle,
						modified
					);
				dlg.show();
				if(dlg.getRetStatus() ==
											WcmAskCheckinCancelCheckoutDialog.CHECKIN) {
					result.successful = applyChangesToTabs();
					if (result.successful) {
						result = doCheckinTemplate(result);
					}
				}
				else if (dlg.getRetStatus() ==
											WcmAskCheckinCancelCheckoutDialog.CANCEL_CHECKOUT) {
					result.successful = doCancelTemplateCheckout();
					if (result.successful) {
						result.updatedTemplate = data.getPublishTemplate();
					}
				}
				else {
					// If user chooses CANCEL return without switching documents
					result.successful = false;
				}
			}
			else {
				VerboseFolder vfoldLoc = data.getLocationFolder();
				if (vfoldLoc == null) {
					// Closing this dialog returns a value other than YES_OPTION, so it keeps the
					// current template like No.
					Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no};
					int opt = JOptionPane.showOptionDialog(parentFrame,
							PublishAuthResource.s_askDiscardChanges,
							PublishAuthResource.s_publishAuthTitle,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,					// icon
							options,
							options[0]				// default
					);
					if (opt == JOptionPane.YES_OPTION) {
						// Okay
					}
					else {
						// NO or closed dialog keeps the current template
						result.successful = false;
					}
				}
				else {
					Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no,
											WcmResourceString.s_cancel};
					int opt = JOptionPane.showOptionDialog(parentFrame,
							PublishAuthResource.s_askSaveChanges,
							PublishAuthResource.s_publishAuthTitle,
							JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,					// icon
							options,
							options[0]				// default
					);
					// Yes saves the edits as a new template through the add dialog. The tabs must
					// apply their changes first.
					if (opt == JOptionPane.YES_OPTION) {
						result.successful = applyChangesToTabs();
						if (result.successful) {
							result = doAddTemplate(result);
						}
					}
					else if (opt == JOptionPane.CANCEL_OPTION) {
						// CANCEL keeps the current template
						result.successful = false;
					}
					else {
						// NO discards the changes
					}
				}
			}
		}
		else {
			VerbosePublishTemplate vpubTempl = data.getPublishTemplate();
			if ((vpubTempl != null) && vpubTempl.getIsReserved()) {
				WcmAskCheckinCancelCheckoutDialog dlg = 
					new WcmAskCheckinCancelCheckoutDialog(
						parentFrame, PublishAuthResource.s_publishAuthTitle,
						modified
					);
				dlg.show();
				if(dlg.getRetStatus() ==
											WcmAskCheckinCancelCheckoutDialog.CHECKIN) {
					result.successful = applyChangesToTabs();
					if (result.successful) {
						result = doCheckinTemplate(result);
					}
				}
				else if (dlg.getRetStatus() ==
											WcmAskCheckinCancelCheckoutDialog.CANCEL_CHECKOUT) {
					result.successful = doCancelTemplateCheckout();
					if (result.successful) {
						result.updatedTemplate = vpubTempl;
					}
				}
				else {
					// If user chooses CANCEL return without switching documents
					result.successful = false;
				}
			}
		}

		return result;
	}


   /**
	* Prompts the user what to do about unsaved changes and the checked out state
	* of the template.
	* 
	*/
	private CurrentTemplateHandlingResult handleCurrentTemplateCheckout(
		CurrentTemplateHandlingResult result, boolean modified) {
		WcmAskCheckinCancelCheckoutDialog dlg = 
			new WcmAskCheckinCancelCheckoutDialog(
				parentFrame, PublishAuthResource.s_publishAuthTitle,
				modified
			);
		dlg.show();
		if(dlg.getRetStatus() ==
									WcmAskCheckinCancelCheckoutDialog.CHECKIN) {
			result.successful = applyChangesToTabs();
			if (result.successful) {
				result = doCheckinTemplate(result);
			}
		}
		else if (dlg.getRetStatus() ==
									WcmAskCheckinCancelCheckoutDialog.CANCEL_CHECKOUT) {
			result.successful = doCancelTemplateCheckout();
			if (result.successful) {
				result.updatedTemplate = data.getPublishTemplate();
			}
		}
		else {
			// If user chooses CANCEL return without switching documents
			result.successful = false;
		}
		
		return result;
	}	// handleCurrentTemplateCheckout()
	
	

	/**
	 * Cancels the checkout of the current publish template and then
	 * tells the entire network tree that the current object store is
	 * dirty and should be refreshed.
	 * 
	 * @return true if successfully canceled template checkout, false otherwise
	 */
	private boolean doCancelTemplateCheckout() {
		boolean successful = true;
		
		try {
			VerbosePublishTemplate vpubTempl = data.getPublishTemplate();
			// The checkout is cancelled through the reservation object, not through the template
			// shown in data.
			vpubTempl.getReservation().getPublishTemplate().cancelCheckout();

			// Mark the object store dirty in the entire network tree
			WcmDlgItemImpl enwImpl = (WcmDlgItemImpl) entireNetworkDlgItem;
			// Marks the store dirty so the browse tree reads it again. This needs
			// entireNetworkDlgItem to be a WcmDlgItemImpl and currentLibrary to be set. Otherwise
			// the exception is reported and false is returned.
			enwImpl.setObjectStoreDirty(currentLibrary.getId());
		} catch (Exception ex) {
			String errMsg = PublishAuthResource.s_errorCancelCheckout.toString(
																ex.getLocalizedMessage()
											);
			WcmErrorUtil.showErrorMessage(parentFrame, errMsg,
					PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
			successful = false;
		}
		return successful;
	}	// doCancelTemplateCheckout()

	/**
	 * Checks in the current Publish Template through the checkin dialog,
	 * using the reservation of the current template.
	 * 
	 * @param result	the result to update; a new one is created if null
	 * @return the result; successful is false if the checkin failed or was canceled
	 */
	private CurrentTemplateHandlingResult doCheckinTemplate(
			CurrentTemplateHandlingResult result) {
		if (result == null) {
			result = new CurrentTemplateHandlingResult();
			result.successful = true;
		}
		try {
			VerbosePublishTemplate vpubTempl = data.getPublishTemplate();
			// The result is discarded. This only makes the method throw when no library is set,
			// which ends in the check-in error dialog before any dialog opens.
			data.getLibrary().getLibrary().getId();
			VerbosePublishTemplate reservation = vpubTempl.getReservation();
			String xml = data.getContentConverter().toString();
			tempTrace("[ Beginning of template content XML ]");
			tempTrace(xml);
			tempTrace("[ End of template content XML ]");
			// The XML is encoded as UTF-16 little-endian with no byte-order mark, and buf.length
			// is passed on as the content size in bytes, not characters. For example, a
			// 10-character XML string gives 20 bytes. Any change to the encoding must keep the
			// length taken from the same byte array.
			byte[] buf = xml.getBytes("UTF-16LE");
			ByteArrayInputStream stream = new ByteArrayInputStream(buf);
			
			// Description and DocumentTitle are sent only when set in data. A null value leaves
			// that property out.
			Properties props = ObjectFactory.getProperties();
			if (data.getDescription() != null) {
				Property prop = ObjectFactory.getProperty("Description");
				prop.setValue(data.getDescription());
				props.add(prop);
			}
			if (data.getTitle() != null) {
				Property prop = ObjectFactory.getProperty("DocumentTitle");
				prop.setValue(data.getTitle());
				props.add(prop);
			}
			
			WcmDlg checkinWiz = WcmDlgFactory.getCheckinDialog(parentFrame,
							getEntireNetworkDlgItem(),
							reservation.getPublishTemplate(), stream,
							buf.length, props
							);
			checkinWiz.setTitle(PublishAuthResource.s_checkinTemplateTitle);
			int stat = checkinWiz.showDialog(parentFrame);
			// Only status 0 is taken as success. Any other status marks the result unsuccessful.
			if (stat == WcmDlg.OK) {
				// The reservation is what gets checked in, so it becomes the template pushed back
				// into data.
				result.updatedTemplate = reservation;
			}
			else {
				result.successful = false;
			}
		}
		catch (Exception ex) {
			String errMsg = PublishAuthResource.s_errorCheckin.toString(ex.getLocalizedMessage());
			WcmErrorUtil.showErrorMessage(parentFrame, errMsg, PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
			result.successful = false;
		}
		return result;
	}	// doCheckinTemplate()

	/**
	 * Adds the current Publish Template to the current library through
	 * the add dialog.
	 * 
	 * @param result	the result to update; a new one is created if null
	 * @return the result; successful is false if the add failed or was canceled
	 */
	private CurrentTemplateHandlingResult doAddTemplate(
			CurrentTemplateHandlingResult result) {
		if (result == null) {
			result = new CurrentTemplateHandlingResult();
			result.successful = true;
		}
		try {
			// Same as for check-in: fails early when no library is set, before the add dialog is
			// built.
			data.getLibrary().getLibrary().getId();
			String xml = data.getContentConverter().toString();
			tempTrace("[ Beginning of template content XML ]");
			tempTrace(xml);
			tempTrace("[ End of template content XML ]");
			// Same encoding rule as for check-in: UTF-16LE bytes, with the byte count passed as
			// the content size. A 10-character string yields 20 bytes.
			byte[] buf = xml.getBytes("UTF-16LE");
			ByteArrayInputStream stream = new ByteArrayInputStream(buf);
			
			// The class description is loaded lazily and stays cached until the library changes.
			if (pubTemplClassDesc == null) {
				loadPubTemplClassDesc();
			}
			
			Properties props = ObjectFactory.getProperties();
			if (data.getDescription() != null) {
				Property prop = ObjectFactory.getProperty("Description");
				prop.setValue(data.getDescription());
				props.add(prop);
			}
			if (data.getTitle() != null) {
				Property prop = ObjectFactory.getProperty("DocumentTitle");
				prop.setValue(data.getTitle());
				props.add(prop);
			}
			
			// The target library is looked up by id in the entire network tree. This needs
			// currentLibrary to be set.
			WcmDlgItem libDlgItem = getEntireNetworkDlgItem().getChildById(currentLibrary.getId());
			WcmDlg addWiz = WcmDlgFactory.getAddDialog(parentFrame,
							libDlgItem, null, stream,
							buf.length, pubTemplClassDesc, props
			);
			addWiz.setTitle(PublishAuthResource.s_addTemplateTitle);
			int stat = addWiz.showDialog(parentFrame);
			if (stat == WcmDlg.OK) {
				WcmDlgItem dlgItem = addWiz.getSelectedItem();
				
				 // Make sure to refresh the folder.  Added this to remove
				 // problem of duplicate entries showing up in containing folder.
				try {
					// Refreshes the containing folder so the new entry is not listed twice. A
					// ClassCastException from the parent's object is ignored, because the add has
					// already succeeded.
					dlgItem.getParent().getWcmObject().refresh();
				}
				catch (ClassCastException c) {}
				
				ReadableMetadataObject wcmObject = dlgItem.getWcmObject();
				if (!(wcmObject instanceof PublishTemplate)) {
					throw new RuntimeException("Add Wizard didn't return Publish Template!");
				}
				result.updatedTemplate = new VerbosePublishTemplate((PublishTemplate)wcmObject);
			}
			else {
				result.successful = false;
			}
		}
		catch (Exception ex) {
			String errMsg = PublishAuthResource.s_errorAdd.toString(ex.getLocalizedMessage());
			WcmErrorUtil.showErrorMessage(parentFrame,
						errMsg, PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
			result.successful = false;
		}
		return result;
	}	// doAddTemplate()

	/**
	 * Tests to see if an existing reservation should be assumed and
	 * asks the user if appropriate in cases that require it.
	 * 
	 * @param pubTempl
	 * @return false if there is no reservation or if the existing reservation is
	 * 		not appropriate or if the user chooses not to assume the checkout.
	 * 		Returns true if assumption is appropriate and user wants to assume the
	 * 		checkout.
	 */
	private boolean testAssumeCheckout(VerbosePublishTemplate pubTempl) {
		boolean assumeCheckout = false;
		try {
			boolean isReserved = pubTempl.getIsReserved();
			if (isReserved) {
				VerbosePublishTemplate resPubTempl = pubTempl.getReservation();
				if (resPubTempl != null) {
					String resvUser = resPubTempl.getPublishTemplate().getPropertyStringValue("Creator");
					int resvType = resPubTempl.getPublishTemplate().getPropertyIntValue("ReservationType");
					// An existing reservation is offered for reuse only when it is of type 32 and
					// was created by this user (user names compared ignoring case), or when it is
					// of type 16 whatever its creator.
					if (
						((resvType == 32) &&
							(WcmString.compareIgnoreCase(resvUser, m_userName) == 0))
						||
						(resvType == 16)
					) {
						// Check access for set document
						int asMask = resPubTempl.getPublishTemplate().getAccessMask();
						// Both bit 2 and bit 4 of the access mask must be set. Having only one of
						// them means the reservation is not offered.
						if (
							((asMask & Permission.RIGHT_WRITE) != 0) &&
							((asMask & Permission.RIGHT_MAJOR_VERSION) != 0)
						) {
							assumeCheckout = true;
						}
					}
				}
				// Even a suitable reservation is assumed only if the user answers Yes. No or
				// closing the dialog gives false.
				if (assumeCheckout) {
					// Ask user if they want to assume the reservation
					String msg = PublishAuthResource.s_assumeCheckoutMsg;
					Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no};
					int answer = JOptionPane.showOptionDialog(parentFrame,
											msg,
											PublishAuthResource.s_publishAuthTitle,
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE,
											null,					// icon
											options,
											options[0]
					);
					if (answer != JOptionPane.YES_OPTION) {
						assumeCheckout = false;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			assumeCheckout = false;
		}
		return assumeCheckout;
	}	// testAssumeCheckout()
	
	/**
	 * successful false means the caller must not replace or clear the template. A non-null
	 * updatedTemplate is refreshed and set back into data.
	 */
	private static class CurrentTemplateHandlingResult {
		boolean successful;
		VerbosePublishTemplate updatedTemplate;
	}

	/**
	 * Lets the tab panels veto switching away from or to a tab
	 */
	private class PublishAuthTabsSelectionModel
							extends DefaultSingleSelectionModel {
		
		public void setSelectedIndex(int index) {
			boolean canSwitch = true;
			// Selecting the current tab again, or a negative index (no selection), is passed
			// straight to the superclass without asking the panels.
			if ((getSelectedIndex() == index) || (index < 0)) {
				// Do nothing - set to same tab or invalid index
			} else {
				// tabPanels is null while initApplicationPane is still adding tabs. In that case
				// no panel is consulted and the switch is always allowed.
				if (tabPanels != null) {
					int curIndex = getSelectedIndex();
					if (curIndex >= 0) {
						// The current panel may refuse to be left first. Only if it agrees is the
						// target panel asked whether it may be entered. Either refusal leaves the
						// selection unchanged.
						canSwitch = tabPanels[curIndex].canSwitchFrom();
					}
					if (canSwitch) {
						canSwitch = tabPanels[index].canSwitchTo();
					}
				}
			}
			if (canSwitch) {
				super.setSelectedIndex(index);
			}
		}
		
		// Selects a tab without asking the tab panels
		public void setSelectedIndexDirect(int index) {
			// Bypasses the panels' veto. configureComponents uses this to force tab 0 when no
			// library is set, because the other tabs are then disabled.
			super.setSelectedIndex(index);
		}
	}

	/**
	 * Temporary helper method used to turn on and off output of trace
	 * messages.  Use this instead of using System.out.println().
	 * 
	 * @param str
	 */
	private void tempTrace(String str) {
		// Prints only when debugOutput is true.
		if (debugOutput) {
			System.out.println(str);
		}
	}
}
