package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.toolkit.util.CBRSearchCompatibilityUtil;
import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SearchClassInfo;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerboseClassDescription;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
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
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgPropertiesDialog;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmHelp;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.CBRSearchType;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWBaseAppLauncherApplet;
import filenet.vw.toolkit.utils.VWSessionInfo;
import filenet.vw.toolkit.utils.VWStringUtils;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.TableCellEditor;

import netscape.javascript.JSObject;

/**
 * The WcmSearchAuthCore class represents the application object for Content Engine Search Designer.
 */
public class WcmSearchAuthCore extends WcmAuthCore implements ActionListener, IVWFrameInterface, MenuListener, IWcmResetEventListener, IWcmModifyEventListener, IWcmCriteriaCompleteListener
{

    /**
     * This setting represents a mode where you are allowed to create and manipulate a saved or stored search. 
     */
    public static final int SEARCH_MODE = 1;
	
    /**
     * This setting represents a mode where you are allowed to create and manipulate a search template. 
     * This is the initial setting.
     */
    public static final int TEMPLATE_MODE = 2;
    
	/**
     * The 0-based index for the Object Stores tab.
     */
	public static final int TAB_OBJECTSTORES = 0;
    
    /**
     * The 0-based index for the Object Types tab.
     */
	public static final int TAB_OBJECTTYPES = 1;
    
    /**
     * The 0-based index for the Select Folders tab.
     */
	public static final int TAB_SELECTFOLDERS = 2;
    
    /**
     * The 0-based index for the Search Criteria tab.
     */
	public static final int TAB_SEARCHCRITERIA = 3;
    
	/**
     * The 0-based index for the Format Results tab
	 */
    public static final int TAB_FORMATRESULTS = 4;
	
    /**
     * The number of tabs
	 */
	public static final int TAB_COUNT = 5;
    
	private static final String SEARCH = "search";
	private static final String TEMPLATE = "template";
    
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String DOMAIN = "domain";
	private static final String ENABLETESTMENU = "enableTestMenu";
    
	private static final String TRUE = "true";
    
	/**
	 * Set on stored content: stored search mode uses the first type, template mode the second.
	 */
	private static final String SEARCH_MIMETYPE = "application/x-filenet-search";
	private static final String TEMPLATE_MIMETYPE = "application/x-filenet-searchtemplate";
	private Container m_mainContainer = null;
	private Container m_contentPane = null;
	private JRootPane m_rootPane = null;

	private WcmLibraryPanel m_libraryPanel = null;
	private WcmObjectTypePanel m_objectTypePanel = null;
	private WcmFoldersPanel m_foldersPanel = null;
	private WcmSearchCriteriaPanel m_searchCriteriaPanel = null;
	private WcmFormatResultsPanel m_formatResultsPanel = null;
    
	private JApplet m_parentApplet = null;
	private Session m_session = null;
	private WcmDlgItem m_netItem = null;
	private WcmDlgItem m_addWizardContext = null;
	private WcmDlgItem m_browseContext = null;
	private AbstractButton m_newButton = null;
	private AbstractButton m_fileNETOpenButton = null;
	private AbstractButton m_fileNETCheckinButton = null;
	private AbstractButton m_fileNETAddButton = null;
	private AbstractButton m_fileNETSaveButton = null;
	private AbstractButton m_fileNETCancelCheckoutButton = null;
	private AbstractButton m_executeButton = null;
	private AbstractButton m_propertiesButton = null;
	private AbstractButton m_cutButton = null;
	private AbstractButton m_copyButton = null;
	private AbstractButton m_pasteButton = null;
	private JComboBox m_searchMode = null;
	private WcmSearchTabbedPane m_tabbedPane = null;
    
	private JMenuBar m_menuBar = new JMenuBar();
	private JMenu m_fileMenu = new JMenu();
	private JMenuItem m_newItem = new JMenuItem();
	private JMenuItem m_fileNETOpenItem = new JMenuItem();
	private JMenuItem m_fileNETAddItem = new JMenuItem();
	private JMenuItem m_fileNETCheckinItem = new JMenuItem();
	private JMenuItem m_fileNETCancelCheckoutItem = new JMenuItem();
	private JMenuItem m_fileNETSaveItem = new JMenuItem();
	private JMenuItem m_executeItem = new JMenuItem();
	private JMenuItem m_propertiesItem = new JMenuItem();
	private JMenuItem m_exitItem = new JMenuItem();
	private JMenu m_editMenu = new JMenu();
	private JMenuItem m_cutItem = new JMenuItem();
	private JMenuItem m_copyItem = new JMenuItem();
	private JMenuItem m_pasteItem = new JMenuItem();
	private JMenuItem m_deleteItem = new JMenuItem();


	private JMenu m_toolsMenu = new JMenu();
	private JMenuItem m_searchAuthOptionsItem = new JMenuItem();
	private JMenuItem m_deleteFileItem = new JMenuItem();
	private JMenu m_helpMenu = new JMenu();
	private JMenuItem m_contentsItem = new JMenuItem();
	private JMenuItem m_aboutItem = new JMenuItem();
	private JMenu m_testMenu = new JMenu();
	private JMenuItem m_showXMLItem = new JMenuItem();
	private JMenuItem m_loadXMLFile = new JMenuItem();
	private Component m_focusedComponent = null;
	protected WcmStatusBar m_statusBar;
    // mode is one of SEARCH_MODE or TEMPLATE_MODE
	protected int  m_mode = WcmSearchAuthCore.TEMPLATE_MODE;
	/**
	 * Kept in step with m_mode as "search" or "template", and written to the XML as the search
	 * type.
	 */
	protected String m_modeStr = new String(TEMPLATE);
	private WcmAuthOptionsDialog m_optionsDlg;
	private WcmAboutBox m_aboutBox;
	
	public WcmSearchOptionsRec m_optionsRec = new WcmSearchOptionsRec();

	/**
	 * Last library list for which property descriptions were fetched; compared with the panel's
	 * list to skip refetching.
	 */
	private Vector m_currentLibList = new Vector();
	private Search m_searchObj = null;
	private WcmStoredSearch m_searchItem = null;
	private WcmXMLTransformer m_xmlTransformer = null;
	private Vector m_fileEventListeners = new Vector();
	private boolean m_itemCheckedOut = false;
	private boolean m_isModified = false;
	private boolean m_testMode = false;
	/**
	 * Result of the last add or check-in dialog, read by the save prompts.
	 */
	private boolean m_addOrCheckinSucceeded = false;
	private FileDialog m_openDlg = null;
	private WcmSitePrefs m_sitePreferences;
	/**
	 * Tab of the last enablePaste(true) call; 0, the Object Stores tab, until then.
	 */
	private int m_lastPasteTabId;
	/**
	 * Reentrance guard shared by performNewItemAction and performClearProperties.
	 */
	private boolean m_lockNewMethod = false;
	private boolean m_isFormatResultsModified = false;
	private boolean m_isSearchCriteriaModified = false;
	private boolean m_isFolderModified = false;
	/**
	 * Loaded once; see loadSearchClassDesc.
	 */
	private ClassDescription m_searchClassDesc = null;
	private boolean m_isLegacy = false;
	private String m_objectStoreFilterList = null; 
	
	/** Default CBRSearchType for a new search. When the app is started, this
	 * value is set based on the configuration of Content Engine and the
	 * default object store in the site preferences.
	 */
	private CBRSearchType defaultCBRSearchType = CBRSearchType.CASCADE;
	/** Type of CBR search for the current search. When we load a search, this
	 * value is updated to match the CBRSearchType persisted on the search.
	 */
	private CBRSearchType cbrSearchType = CBRSearchType.CASCADE;
    
	/** Load-time switch for prompting for the CBR search type when creating a new
	 * search. It can only be enabled when Cascade search is supported; it is
	 * read from the "cbrSearchTypePromptEnabled" applet parameter.
	 */
	private boolean cbrSearchTypePromptEnabled = false;
    
	private static final WcmString CBR_SEARCH_TYPE_PROMPT = new WcmString(
			"toolkit.WcmSearchAuthCore.cbrSearchTypePrompt",
			"By default this will be an {0} search.\n" +
			"Do you want to create an {1} search instead?");

	private static final WcmString INCOMPATIBLE_CBR_SEARCH_TYPE = new WcmString(
			"toolkit.WcmSearchAuthCore.incompatibleCBRSarchType",
			"\"{0}\" is an {1} search.\n" +
			"Do you want to convert it to an {2} search?");

    
	public WcmSearchAuthCore()
	{
		// do nothing
	}
    
    /**
     * Initializes the Search Designer core.
     * Builds the user interface, logs on and loads the site preferences.
     * @param sessionInfo the VWSessionInfo object that contains all of the parameters and application information that Search Designer needs to initialize.
     */
    public void init(VWSessionInfo sessionInfo)
	{
		try
        {
            // Precondition: the parent container is a JApplet or a JFrame. Any other container
            // leaves m_rootPane and m_contentPane null, and the layout calls below end in the
            // catch.
            m_mainContainer    = sessionInfo.getParentContainer();
            m_parentApplet = sessionInfo.getParentApplet();
            if( m_mainContainer instanceof JApplet )
            {
                m_rootPane = ((JApplet) m_mainContainer).getRootPane();
                m_contentPane = ((JApplet) m_mainContainer).getContentPane();
            }
            else if (m_mainContainer instanceof JFrame)
            {
                m_rootPane = ((JFrame) m_mainContainer).getRootPane();
                m_contentPane = ((JFrame) m_mainContainer).getContentPane();
            }

            // Orientation is taken from the parent applet, so getParentApplet must be non-null
            // even when the container is a JFrame.
            ComponentOrientation componentOrientation = m_parentApplet.getComponentOrientation();
            setComponentOrientation(componentOrientation);
		
            // m_parentFrame must be set before any dialog below is built, since all of them take
            // it as owner.
            m_parentFrame = VWModalDialog.getParentFrameUsingContainer(m_mainContainer);
            m_parentFrame.setComponentOrientation(componentOrientation);
            
            
            RepaintManager repaintManager = RepaintManager.currentManager(m_mainContainer);
            if( (repaintManager != null) && (!repaintManager.isDoubleBufferingEnabled()) )
            {
                repaintManager.setDoubleBufferingEnabled(true);
            }
            m_contentPane.setLayout(new BorderLayout());
            repaintContainer();
		
            // The panels are created before the menu bar, application pane and toolbar, which
            // place them in tabs and register listeners on them.
            m_libraryPanel = new WcmLibraryPanel(this);
            m_objectTypePanel = new WcmObjectTypePanel(this);
            m_foldersPanel = new WcmFoldersPanel(this);
            // Built with m_mode, which is TEMPLATE_MODE at this point.
            m_searchCriteriaPanel = new WcmSearchCriteriaPanel(this, m_mode);
            m_formatResultsPanel = new WcmFormatResultsPanel(this);

            initMenuBar();
            initApplicationPane();
            initToolBar();
		
            m_optionsDlg = new WcmAuthOptionsDialog(m_parentFrame, this);
            m_optionsDlg.init();

            m_aboutBox = new WcmAboutBox(m_parentFrame);
            ImageIcon icon = WcmImageLoader.createImageIcon("application/SearchDesigner32.gif");
            m_aboutBox.init(WcmResource.s_aboutSearchAuthStr, WcmResource.s_searchAuthStr, icon);

            // Must follow initMenuBar, which hides the Test menu; this step may show it again.
            setTestMode(sessionInfo);
            // updateCheckoutState enables toolbar buttons, so it must run after initToolBar.
            // updateTitleBar and setStatusBarMsg need the status bar created in
            // initApplicationPane.
            updateCheckoutState(false);
            updateTitleBar(WcmResourceString.s_untitled);
            repaintContainer();

            setStatusBarMsg(WcmResource.s_loggingOnStr);
            setWaitCursor();

            // Without a "token" property, the session is built from the username and password
            // properties; with one, the inherited getSession is used.
            String token = sessionInfo.getProperty("token");
            if (token == null)
            {
                m_session = makeSessionFromUserName(sessionInfo);
            }
            else
            {
                m_session = getSession(sessionInfo, "Search Designer", null);
            }

            setDefaultCursor();

            // Without a session the application cannot continue. The error text from the logon
            // attempt is shown and the window is closed.
            if (m_session == null)
            {
                WcmErrorUtil.showErrorMessage(m_parentFrame, WcmResourceString.s_terminateSess.toString(m_sessErrText), WcmResource.s_searchAuthStr);
                performExitItemAction(true);
                return;
            }

            String prefToken = sessionInfo.getProperty("sitePreferences");
            //
            //  If site prefs are specified, they will be in a token parameter
            //  titled "sitePreferences".  In this case, create the WcmSitePrefs object
            //  and load the data from the token.
            //
            boolean cascadeSupported = CBRSearchCompatibilityUtil.isStoredSearchSupported();
            // Resulting default: Cascade supported and no site preferences keeps CASCADE. Cascade
            // supported with a default object store enabled for Verity gives VERITY. Cascade not
            // supported always gives VERITY.
            if (prefToken != null)
            {
                m_sitePreferences = new WcmSitePrefs();
                // The site preferences token is URL-encoded XML, decoded as UTF-8 before loading.
                String xml = URLDecoder.decode(prefToken, "UTF-8");
                m_sitePreferences.load(xml);
                
                String defPrefToken = sessionInfo.getProperty("defaultPrefsObjects"); 
                if (defPrefToken != null)
                {
                    DefaultPrefsObjects defPrefsObjects = new DefaultPrefsObjects();
                    String defxml = URLDecoder.decode(defPrefToken, "UTF-8");
                    defPrefsObjects.load(defxml);
                    m_sitePreferences.setDefaultPrefsObjects(defPrefsObjects);
                }
                
                if (cascadeSupported) {
                    String defaultObjStoreName = m_sitePreferences.getDefaultObjectStoreName();
    				if (defaultObjStoreName != null
    						&& CBRSearchCompatibilityUtil.isObjectStoreEnabledForVerity(
    								m_session, defaultObjStoreName)) {
    					defaultCBRSearchType = CBRSearchType.VERITY;
    				}
                } else {
                    defaultCBRSearchType = CBRSearchType.VERITY;
                }
			}
             else if (!cascadeSupported)  // site prefs not set and Cascade not supported
            {
				defaultCBRSearchType = CBRSearchType.VERITY;
            }
			// Set the current CBR search type equal to the default CBR search
			// type and prompt the user if switching is enabled
			cbrSearchType = defaultCBRSearchType;
            // Boolean.valueOf gives false for a missing parameter. Prompting is on only when the
            // parameter reads "true", ignoring case, and Cascade is supported.
            cbrSearchTypePromptEnabled = cascadeSupported && Boolean.valueOf(m_parentApplet.getParameter("cbrSearchTypePromptEnabled"));
            if (cbrSearchTypePromptEnabled == true) {
				// Runs before any XML transformer exists, so the answer only changes
				// cbrSearchType.
				askUserToChooseCBRSearchType(true);
            }

            // Must follow the site preferences load, because the network item is built from
            // m_sitePreferences. Must precede the panel setup below, which uses m_netItem and
            // m_searchObj.
            setupAPIStuff();

            // Null when the property is absent; passed on unchanged.
            m_objectStoreFilterList = sessionInfo.getProperty("filteredObjectStoreList");
            WcmDlgFactory.setObjectStoreFilterList(m_objectStoreFilterList);

            setStatusBarMsg(WcmResource.s_openingLibsStr);
            setWaitCursor();
            m_libraryPanel.setObjectStoreFilterList(m_objectStoreFilterList);
            m_libraryPanel.setSession(m_session);
            m_foldersPanel.setSession(m_session);
            m_foldersPanel.setNetworkItem(m_netItem);
		
            setDefaultCursor();
            setStatusBarMsg(WcmResource.s_readyStr);
            m_objectTypePanel.setSearchObject(m_searchObj);

            // Without site preferences, the object type panel keeps its own setting for custom
            // objects.
            if (m_sitePreferences != null)
            {
                m_objectTypePanel.enableCustomObjs(m_sitePreferences.getShowCustomObjects());
            }

            m_openDlg = new FileDialog(m_parentFrame, "Open XML file", FileDialog.LOAD);

            m_contentPane.applyComponentOrientation(componentOrientation);
            repaintContainer();
        }
        catch (Exception e)
        {
            // Any failure skips the remaining setup steps. Only the message is shown, and the
            // application stays in whatever state was reached.
            JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
        }

    }
	
    /**
     * For internal use only.
     * 
     * @param sessionInfo
     */
    private void setTestMode(VWSessionInfo sessionInfo)
	{
        try
        {
            String enableTest = sessionInfo.getProperty(ENABLETESTMENU);
            // The Test menu is shown only for "true", compared without case. Any other value or a
            // missing property keeps it hidden.
            if (enableTest != null && WcmString.compareIgnoreCase(enableTest, TRUE) == 0)
            {
                m_testMode = true;
                m_testMenu.setVisible(true);
            }
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
        }
	}
    
    /**
     * For internal use only.
     * Creates the Search object and a {@link WcmDlgItem} to manage the initial "entire Network"
     * configuration.
     */
    private void setupAPIStuff()
	{
        try
        {
            m_searchObj = ObjectFactory.getSearch(m_session);

            // Create a slightly different WcmDlgItem to manage the initial
            // "entire Network" configuration
            m_netItem = WcmDlgFactory.getEntireNetworkItem(m_session, m_sitePreferences);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
        }
	}
    
    /**
     * Destroys this instance of the Search Designer application (does nothing).
     */
    public void destroy()
	{
		//	do nothing
	}
    
	/**
     * Returns the application's parent frame.
     * 
     * @return Frame
	 */
	public Frame getParentFrame()
    {
        return m_parentFrame;
    }
    
    /**
     * Returns the main parent container that represents Search Designer.
     * 
     * @return Container
     */
	public Container getMainContainer()
    {
    	return m_mainContainer;
    }
    
    /**
     * Manages toolbar and menu item events.
     * 
     * @param ae the ActionEvent object generated by the user and subsequently captured by Search Designer.
     */
    public void actionPerformed(ActionEvent ae)
	{
        Object source = ae.getSource();
        // Each menu item and its toolbar button share one handler. Sources that match nothing fall
        // through to the focus step.
        if (source == m_newItem || source == m_newButton)
        {
            performNewItemAction(true, true);
        }
        else if (source == m_fileNETOpenItem || source == m_fileNETOpenButton)
        {
            performFileNETOpenItemAction();
        }
        else if (source == m_fileNETAddItem || source == m_fileNETAddButton)
        {
            performFileNETAddItemAction(true);
        }
        else if (source == m_fileNETCheckinItem || source == m_fileNETCheckinButton)
        {
            performFileNETCheckinItemAction();
        }
        else if (source == m_fileNETCancelCheckoutItem || source == m_fileNETCancelCheckoutButton)
        {
            performFileNETCancelCheckoutItemAction();
        }
        else if (source == m_fileNETSaveItem || source == m_fileNETSaveButton)
        {
            performFileNETSaveItemAction();
        }
        else if (source == m_executeItem || source == m_executeButton)
        {
            performExecuteAction();
        }
        else if (source == m_exitItem)
        {
            performExitItemAction(true);
        }
        else if (source == m_cutItem || source == m_cutButton)
        {
            performCutItemAction();
        }
        else if (source == m_copyItem || source == m_copyButton)
        {
            performCopyItemAction();
        }
        else if (source == m_pasteItem || source == m_pasteButton)
        {
            performPasteItemAction();
        }
        else if (source == m_deleteItem)
        {
            performDeleteItemAction();
        }
        else if (source == m_searchMode)
        {
            performSearchModeAction();
        }
        else if (source == m_searchAuthOptionsItem)
        {
            performSearchAuthOptionsItemAction();
        }
        else if (source == m_contentsItem)
        {
            performContentsItemAction();
        }
        else if (source == m_aboutItem)
        {
            performAboutItemAction();
        }
        else if (source == m_showXMLItem)
        {
            performShowXMLAction();
        }
        else if (source == m_loadXMLFile)
        {
            performOpenLocalFile();
        }
        // After every action, focus returns to the parent frame and a garbage collection is
        // requested.
        parentFrameRequestFocus();
        System.gc();
	}
	
    
    /**
     * Manages the window closing event for the window listener.
     * 
     * @param we the WindowEvent object generated by the user and subsequently captured by Search Designer.
     */
    public void windowClosing(WindowEvent we)
	{		
	}
	
    
    /**
     * Manages the menu canceled event for the menu listener.
     * 
     * @param me the MenuEvent object generated by the user and subsequently captured by Search Designer.
     */
	public void menuCanceled(MenuEvent me)
    {
    }
	
    /**
     * Manages the menu deselected event for the menu listener.
     * 
     * @param me the MenuEvent object generated by the user and subsequently captured by Search Designer.
     */
	public void menuDeselected(MenuEvent me)
    {
    }
    
    /**
     * Manages the menu selected event for the menu listener.
     * 
     * @param me the MenuEvent object generated by the user and subsequently captured by Search Designer.
     */
	public void menuSelected(MenuEvent me)
    {
    }
	
	/**
     * Determines whether the application is in template mode.
     * 
	 * @return boolean true when the application is in the template mode, otherwise false.
     */
    public boolean isTemplateModeSelected()
	{
		if (m_mode == TEMPLATE_MODE)
			return true;
		return false;
	}
    
	/**
     * Determines whether the application is in search mode.
     * 
	 * @return boolean true when in the search mode, otherwise false.
     */
    public boolean isSearchModeSelected()
	{
		if (m_mode == SEARCH_MODE)
			return true;
		return false;
	}
    
    
    /**
     * Updates the folder and object type panels with the currently selected object store list.
     */
    public void updateSelectedLibs()
	{
		m_foldersPanel.setSelectedLibs(m_currentLibList);
		m_objectTypePanel.setSelectedLibs(m_currentLibList);
	}
    
    /**
     * Sets whether the criteria panel has focus for cell selection and cell editing.
     * 
     * @param hasFocus when true, the criteria panel has focus. 
     */
    public void criteriaPageHasFocus(boolean hasFocus)
	{
		m_searchCriteriaPanel.setPaintEnabled(hasFocus);
	}
	
	/**
     * If Document class is selected, enables Contents clause.
     * 
	 * @return boolean true when content searching is available, otherwise false.
     */
    public boolean checkIfContentSearchingAvailable()
    {
        // Besides answering, this enables or disables the content table to match, so calling it
        // changes the criteria panel.
        if (m_objectTypePanel.isDocumentSet())
        {
			m_searchCriteriaPanel.setContentCapable(true);
            m_searchCriteriaPanel.enableContentTable(true);
            return true;
        }
        else
        {
            m_searchCriteriaPanel.setContentCapable(false);
            m_searchCriteriaPanel.enableContentTable(false);
            return false;
        }
    }
	
    /**
     * Verifies that an Oracle object store was included in the search.
     * 
     * @return boolean true when the Oracle object store is included, otherwise false.
     */
	public boolean checkIfOracleIncluded()
	{
		boolean retVal = false;
		// An error from the library panel is shown, and the result is false.
		try
		{
			if (!m_libraryPanel.oracleOSIncluded())
			{
				retVal = false;
			}
			else
			{
				retVal = true;
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(m_parentFrame, ex.getMessage());
		}
		
		return retVal;
		
	}
    
    /**
     * Changes the Object Stores tab label to show whether a single or several object stores are selected.
     */
    public void updateOSTabLabel()
	{
		// isMultiOS gives 0, 1 or 2, shown as the plain, single and multiple labels. Any other
		// value leaves the title unchanged.
		int selOS = m_libraryPanel.isMultiOS();
		if (selOS == 0)
		{
			m_tabbedPane.setTitleAt(TAB_OBJECTSTORES, WcmResource.s_libraryStr);
		}
		else if (selOS == 1)
		{
			m_tabbedPane.setTitleAt(TAB_OBJECTSTORES, WcmResource.s_libraryStr + WcmResource.s_singleStr);
		}
		else if (selOS == 2)
		{
			m_tabbedPane.setTitleAt(TAB_OBJECTSTORES, WcmResource.s_libraryStr + WcmResource.s_multipleStr);
		}		
	}
    
    /**
     * For internal use only.
     * 
     * @param vLib
     * @throws BaseException
     */
    private void loadSearchClassDesc(VerboseLibrary vLib) throws BaseException
	{
		// Loaded once: after a successful lookup, the class description is reused for every later
		// add, whatever object stores are selected then. When the lookup finds nothing, the field
		// stays null and the next call tries again.
		if (m_searchClassDesc == null)
		{
			// The class is looked up by a fixed id string on the given library.
			VerboseClassDescription vcd = vLib.getDocumentClassDescriptionFromId("{D508E302-7E74-42F4-A7D7-B985DD333509}");
			if (vcd != null)
				m_searchClassDesc = vcd.getClassDescription();
			else
			{
				JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_noStoredSearchClass);
			}
		}
	}
    
	
    /**
     * Determines which object types were selected: document, folder, or custom object.
     * 
     * @return boolean array with one flag per object type.
     */
    public boolean[] getSelectedObjTypes()
    {
        return m_objectTypePanel.getObjectType();
    }
    

    /**
     * Updates the Search Criteria and Format Results panels with the property descriptions
     * for the currently selected object stores, object types and classes.
     */
    public void updatePropertyList()
	{
		SearchPropertyDescriptions docProps = null;
		SearchPropertyDescriptions folderProps = null;
		SearchPropertyDescriptions customObjProps = null;
		SearchPropertyDescriptions intersectionProps = null;
		int[] allObjTypes = null;
		try
		{
			if (m_libraryPanel.hasLibSelectionChanged() ||  m_optionsDlg.hasMergeTypeChanged() || m_objectTypePanel.haveSubClassesChanged() || m_objectTypePanel.hasObjectTypeChanged())
			{
                Vector libs = null;
				libs = m_libraryPanel.getLibraryList();
				// With no object stores, the criteria panel gets empty lists and the method
				// returns. The format results panel keeps its previous lists.
				if (libs == null || libs.size() == 0)
				{
					m_searchCriteriaPanel.setPropertyDescList(null, null, null, null, null);
					return;
				}

				// The merge type, subclass and object type flags are tested again here. A change
				// to any of them refetches even when the selected object stores equal
				// m_currentLibList.
				if (!libs.equals(m_currentLibList) || m_optionsDlg.hasMergeTypeChanged() ||  m_objectTypePanel.haveSubClassesChanged() || m_objectTypePanel.hasObjectTypeChanged() )
                {

                    ObjectStores librarySet = ObjectFactory.getObjectStores();
                    // The list is recorded before the fetch. Later calls compare against it to
                    // decide whether to fetch again.
                    m_currentLibList = libs;
                    Iterator it = libs.iterator();
                    while (it.hasNext())
                    {
                        VerboseLibrary vLib = (VerboseLibrary) it.next();
                        ObjectStore lib = vLib.getLibrary();
                        // Object stores without a resolved ObjectStore are left out of the request
                        // set but stay in the library list.
                        if( lib != null )
                        {
                            librarySet.add(lib);
                        }
                    }
					// The search class description comes from the first library only.
					Iterator it1 = libs.iterator();
					if (it1.hasNext())
					{
						VerboseLibrary vLib = (VerboseLibrary) it1.next();
						if (vLib != null)
						{
							loadSearchClassDesc(vLib);
						}
					}

                    // The first entry's name becomes the criteria panel's default object store. An
                    // entry of any other type leaves it null.
                    if( !libs.isEmpty() )
                    {
                        Object libObj = libs.firstElement();
                        String osName = null;
                        if( libObj instanceof WcmSearchLibrary )
                        {
                            WcmSearchLibrary sLib = (WcmSearchLibrary)libObj;
                            if( sLib != null )
                            {
                                osName = sLib.getName();
                            }
                        }
                        else if (libObj instanceof VerboseLibrary)
                        {
                            VerboseLibrary vLib = (VerboseLibrary)libObj;
                            if (vLib != null)
                            {
                                osName = vLib.getName();
                            }
                        }
                        
                        m_searchCriteriaPanel.setDefaultOS(osName);
                    }
				    ArrayList tempClassList = m_objectTypePanel.getSelectedClassDescs();
				    SearchClassInfo[] cDescs = new SearchClassInfo[tempClassList.size()];

				    int index = 0;
				    Iterator itClassList = tempClassList.iterator();
				    while (itClassList.hasNext())
				    {
					    cDescs[index++] = (SearchClassInfo) itClassList.next();
				    }

                    boolean[] objType = m_objectTypePanel.getObjectType();

				    int count = 0;
				    // objType must hold at least three flags in the order document, folder, custom
				    // object. This order also decides the codes below.
				    for (int i = 0; i < 3; i++)
				    {
					    if (objType[i])
						    count++;
				    }

				    // If none was selected, select Document by default
				    if (count == 0)
				    {
					    // The message appears before Document is forced on, and the object type
					    // panel is updated so it shows the same choice.
					    JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_noObjTypesSelected);
					    objType[0] = true;
					    count++;
					    m_objectTypePanel.setObjectType(true, false, false);
				    }

				    // object type codes: 1 = document, 2 = folder, 15 = custom object
				    allObjTypes = new int[count];
				    // Example: Document and Custom Object selected gives objType {true, false,
				    // true}, count 2 and allObjTypes {1, 15}.
				    count = 0;
				    if (objType[0])
					    allObjTypes[count++] = 1;
				    if (objType[1])
					    allObjTypes[count++] = 2;
				    if (objType[2])
					    allObjTypes[count++] = 15;

				    String mergeType;
				    if (m_optionsRec.m_union)
				    {
					    mergeType = "union";
				    }
				    else
				    {
					    mergeType = "intersection";
				    }

				    // The four property requests are queued in one batch and come back in the
				    // order they were queued: index 0 document, 1 folder, 2 custom object, 3
				    // common. Reordering these calls without reordering the reads below mixes up
				    // the lists. The values assigned here are replaced by the batch results; only
				    // the order of the calls matters.
				    m_session.startBatch(false, false, false);
				    docProps = getProperties(librarySet, mergeType, BaseObject.TYPE_DOCUMENT, cDescs);
				    folderProps = getProperties(librarySet, mergeType, BaseObject.TYPE_FOLDER, cDescs);
				    customObjProps = getProperties(librarySet, mergeType, BaseObject.TYPE_CUSTOMOBJECT, cDescs);
				    // The common list always asks for the "union" across all selected object
				    // types, whatever merge type the options set for the per-type lists.
				    intersectionProps = m_searchObj.getPropertyDescriptions(librarySet, "union",
																		    allObjTypes);

				    BatchResultItems brs = m_session.executeBatch();
				    // Each batch item is checked before its result is cast. The first failing item
				    // is rethrown, and none of the four lists reaches the panels.
				    BatchResultItem bri = (BatchResultItem) brs.get(0);
				    if (bri.isException())
				    {
					    throw (Exception) bri.getResult();
				    }
				    docProps = (SearchPropertyDescriptions) bri.getResult();
				    bri = (BatchResultItem) brs.get(1);
				    if (bri.isException())
				    {
					    throw (Exception) bri.getResult();
				    }
				    folderProps = (SearchPropertyDescriptions) bri.getResult();
				    bri = (BatchResultItem) brs.get(2);
				    if (bri.isException())
				    {
					    throw (Exception) bri.getResult();
				    }
				    customObjProps = (SearchPropertyDescriptions) bri.getResult();
				    bri = (BatchResultItem) brs.get(3);
				    if (bri.isException())
				    {
					    throw (Exception) bri.getResult();
				    }
				    intersectionProps = (SearchPropertyDescriptions) bri.getResult();

				    docProps = PropertyUtil.sort(docProps);
				    folderProps = PropertyUtil.sort(folderProps);
				    customObjProps = PropertyUtil.sort(customObjProps);
				    intersectionProps = PropertyUtil.sort(intersectionProps);

				    m_searchCriteriaPanel.setPropertyDescList(intersectionProps, docProps, folderProps,
															    customObjProps, allObjTypes);
				    m_formatResultsPanel.setPropertyDescList(docProps, folderProps, customObjProps, objType);
					// A failure above skips this step, so the object type flag stays as it was.
					m_objectTypePanel.resetObjTypeChangedFlag(false);
					m_mainContainer.setCursor(Cursor.getDefaultCursor());
                    setStatusBarMsg(WcmResource.s_readyStr);
				}
			}
		}
		catch (Exception e)
		{
			// The stack trace is appended to the dialog text and also printed to standard output,
			// one line per frame.
			StackTraceElement[] trace = e.getStackTrace();
			String stacktracetxt = "";
			for (int i=0; i<trace.length; i++)
			{
				stacktracetxt += " Class: " + trace[i].getClassName() + " File: " + trace[i].getFileName() + " Method: " + trace[i].getMethodName() + " Line: " + trace[i].getLineNumber() + "\n";
				System.out.println(" Class: " + trace[i].getClassName() + " File: " + trace[i].getFileName() + " Method: " + trace[i].getMethodName() + " Line: " + trace[i].getLineNumber() + "\n");
			}
			JOptionPane.showMessageDialog(m_parentFrame, "Error in UpdatePropertyList(): " + e.getMessage() + stacktracetxt);
		}
    }
    
    
    /**
     * For internal use only.
     * Requests the property descriptions of one object type for the given object stores and classes.
     * 
     * @param libs
     * @param mergeType
     * @param objType
     * @param cDescs
     * @return the property descriptions
     */
    private SearchPropertyDescriptions getProperties(ObjectStores libs, String mergeType, int objType, SearchClassInfo[] cDescs)
    {
        return m_searchObj.getPropertyDescriptions(libs, mergeType, objType, cDescs);
    }
    
    /**
     * Updates the list of properties used in the criteria panel (common, document, folder, and custom object) that are displayed in the Format Results panel.
     */
    public void updateFormatResultsProps()
    {
        // Leaves of all four criteria grids, in the order common, document, folder, custom object.
        Vector selectedProps = new Vector();
        selectedProps.addAll(m_searchCriteriaPanel.getCommonCriteria().getAllLeaves());
        selectedProps.addAll(m_searchCriteriaPanel.getDocumentCriteria().getAllLeaves());
        selectedProps.addAll(m_searchCriteriaPanel.getFolderCriteria().getAllLeaves());
        selectedProps.addAll(m_searchCriteriaPanel.getCustomObjCriteria().getAllLeaves());
        if (selectedProps != null || selectedProps.size() > 0)
        {
            m_formatResultsPanel.setSelectedProps(selectedProps);
        }
    }

    /**
     * Sets the text displayed in the status bar.
     * 
     * @param statusMsg String that describes the status of the current state of the application.
     */
    public void setStatusBarMsg(String statusMsg)
	{
		//	set the status bar message
		if (statusMsg != null)
		{
            
            // Null messages are ignored, and the previous text stays.
            statusMsg = "  " + statusMsg;
			//	- add space before text for border
			m_statusBar.setMsgText(statusMsg);
		
			// Painted at once rather than queued, so the message is visible while the event thread
			// is still busy, such as during logon.
			m_statusBar.paintImmediately(m_statusBar.getBounds());		
		}
    }
    
    /**
     * Changes the mouse pointer to indicate a time-consuming operation.
     */
    public void setWaitCursor()
	{
		m_mainContainer.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
    /**
     * Sets the mouse pointer back to its original shape after time-consuming operation has ended.
     */
    public void setDefaultCursor()
	{
		m_mainContainer.setCursor(Cursor.getDefaultCursor());
	}
    
    /**
     * Logs on with the user name and password passed in the session information.
     * 
     * @param sessionInfo the VWSessionInfo object that contains the parameters Search Designer needs to initialize.
     * @return the verified Session, or null if no session could be created.
     */
    private Session makeSessionFromUserName(VWSessionInfo sessionInfo)
	{
		Session session = null;
		try
		{
			String username = sessionInfo.getProperty(USERNAME);
			String password = sessionInfo.getProperty(PASSWORD);
			// Both properties are required. If either is missing, m_sessErrText is set and null is
			// returned.
			if (username != null && password != null)
			{
				session = ObjectFactory.getSession(WcmResource.s_searchAuthStr, null, username, password);
				session.setLocale(sessionInfo.getBrowserLocale());
				User user = session.verify();
				if (user != null)
                {                
					// The ShortName of the verified user becomes m_userName, which is set on every
					// opened or added search.
					m_userName = user.getPropertyStringValue("ShortName");
				}
				return session;
			}
			else
				m_sessErrText = WcmResourceString.s_noSess;
		}
		catch (Exception e)
		{
			// The message is shown and also kept in m_sessErrText for the termination message in
			// init.
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
			m_sessErrText = e.getMessage();
		}
		return null;
	}
    /**
     * For internal use only.
     */
    private void initApplicationPane()
	{
		try
		{
			// The criteria panel starts with empty lists until object stores are selected.
			m_searchCriteriaPanel.setPropertyDescList(null, null, null, null, null);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout(2,2));

            m_tabbedPane = new WcmSearchTabbedPane(this);
			mainPanel.add("Center", m_tabbedPane);

            // "Before" and "After" are BorderLayout's line-start and line-end positions, which
            // follow component orientation. The empty panels act as side margins.
            mainPanel.add("Before",new JPanel());
            mainPanel.add("After",new JPanel());
					
			ImageIcon OSIcon = WcmImageLoader.createImageIcon("type/Network16.gif");
			ImageIcon ObjTypeIcon = WcmImageLoader.createImageIcon("application/ObjectType16.gif");
			ImageIcon folderIcon = WcmImageLoader.createImageIcon("type/Folder16.gif"); 
			ImageIcon searchCriteriaIcon = WcmImageLoader.createImageIcon("application/SearchCriteria16.gif");
			ImageIcon formatResultsIcon = WcmImageLoader.createImageIcon("application/FormatResults16.gif");
			// Tabs must be added in the order of the TAB_ constants, since every tab lookup in
			// this class uses those indices.
			m_tabbedPane.addTab(WcmResource.s_libraryStr, OSIcon, m_libraryPanel);
			m_tabbedPane.addTab(WcmResource.s_objectTypesStr, ObjTypeIcon, m_objectTypePanel);
			m_tabbedPane.addTab(WcmResource.s_foldersStr, folderIcon, m_foldersPanel);
			m_tabbedPane.addTab(WcmResource.s_searchCriteriaStr, searchCriteriaIcon, m_searchCriteriaPanel);
			m_tabbedPane.addTab(WcmResource.s_formatResultsStr, formatResultsIcon, m_formatResultsPanel);
			
            mainPanel.add(m_tabbedPane);

            m_contentPane.add("Center", mainPanel);
		
            m_statusBar = new WcmStatusBar();
            JPanel statusBarPanel = new JPanel();
			//	make the status bar item be the last item in the main panel.
			statusBarPanel.setLayout(new BorderLayout());
			statusBarPanel.add("Center", m_statusBar);
			
            // "Last" is BorderLayout's after-last-line position, so the status bar stays at the
            // bottom.
            mainPanel.add("Last", statusBarPanel);

			setStatusBarMsg(WcmResource.s_readyStr);
			
			// All tabs but Object Stores stay disabled until the library panel reports a change;
			// see tabModified.
			hideAppsTabs();
		
			// File open and save events reach listeners in this order, with the tabbed pane last.
			addFileEventListener(m_libraryPanel);
			addFileEventListener(m_objectTypePanel);
			addFileEventListener(m_foldersPanel);
			addFileEventListener(m_formatResultsPanel);
			addFileEventListener(m_searchCriteriaPanel);
			addFileEventListener(m_tabbedPane);
			m_formatResultsPanel.addResetEventListener(this);
			m_libraryPanel.addModifyEventListener(this);
			m_objectTypePanel.addModifyEventListener(this);
			m_foldersPanel.addModifyEventListener(this);
			m_searchCriteriaPanel.addModifyEventListener(this);
			m_formatResultsPanel.addModifyEventListener(this);
			m_searchCriteriaPanel.addCriteriaCompleteListener(this);
			m_libraryPanel.setMainContainer(m_mainContainer);
			m_foldersPanel.setMainContainer(m_mainContainer);
		
        }
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
		}
	}
    
    /**
     * For internal use only.
     */
    private void initMenuBar()
	{
		initFileMenu();
		initEditMenu();
		initToolsMenu();
		initHelpMenu();
		initTestMenu();
		// Removing existing menus first keeps a repeated call from adding them twice.
		if (m_menuBar != null && m_menuBar.getMenuCount() > 0)
		{
			m_menuBar.removeAll();
		}

        // only add these menus if they have submenus
        if (m_fileMenu.getMenuComponentCount() > 0 )
        {
            m_menuBar.add(m_fileMenu);
        }
        if (m_editMenu.getMenuComponentCount() > 0 )
        {
            m_menuBar.add(m_editMenu);
        }
        if (m_toolsMenu.getMenuComponentCount() > 0 )
        {
            m_menuBar.add(m_toolsMenu);
        }
        if (m_helpMenu.getMenuComponentCount() > 0 )
        {
            m_menuBar.add(m_helpMenu);
        }
		// The Test menu always has items, so it is always added. It stays hidden unless
		// setTestMode shows it.
		if (m_testMenu.getMenuComponentCount() > 0)
        {
			m_menuBar.add(m_testMenu);
        }
        m_rootPane.setJMenuBar(m_menuBar);
        // Orientation is applied after the menus are added, so they pick it up.
        m_rootPane.applyComponentOrientation(getComponentOrientation());
	}

    /**
     * For internal use only.
     */
    private void initFileMenu()
	{
		m_fileMenu.setText(WcmResourceString.s_menuFile);
		m_fileMenu.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFileNMonic));
		
		boolean isLTR = (getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT);
		
		//	new item
		m_newItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_newItem.setText(WcmResourceString.s_menuNew);
		m_newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
		m_newItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuNewNMonic));
		m_newItem.addActionListener(this);
		m_fileMenu.add(m_newItem);
		
		m_fileMenu.add(new JSeparator());
		
		//	NET open item
		m_fileNETOpenItem.setText(WcmResourceString.s_menuFnOpen);
		m_fileNETOpenItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnOpenNMonic));
		m_fileNETOpenItem.addActionListener(this);
		m_fileMenu.add(m_fileNETOpenItem);
		
		//	NET add item
		m_fileNETAddItem.setText(WcmResourceString.s_menuFnAdd);
		m_fileNETAddItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnAddNMonic));
		m_fileNETAddItem.addActionListener(this);
		m_fileMenu.add(m_fileNETAddItem);
		
		//	NET checkin item
		m_fileNETCheckinItem.setText(WcmResourceString.s_menuFnCheckin);
		m_fileNETCheckinItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnCheckinNMonic));
		m_fileNETCheckinItem.addActionListener(this);
		m_fileNETCheckinItem.setEnabled(true);
		m_fileMenu.add(m_fileNETCheckinItem);

		//	NET cancel checkout item
		m_fileNETCancelCheckoutItem.setText(WcmResourceString.s_menuFnCancelCheckout);
		m_fileNETCancelCheckoutItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnCancelCheckoutNMonic));
		m_fileNETCancelCheckoutItem.addActionListener(this);
		m_fileNETCancelCheckoutItem.setEnabled(true);
		m_fileMenu.add(m_fileNETCancelCheckoutItem);
		
		//	NET save item
		m_fileNETSaveItem.setText(WcmResourceString.s_menuFnSave);
		m_fileNETSaveItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuFnSaveNMonic));
		m_fileNETSaveItem.addActionListener(this);
		m_fileNETSaveItem.setEnabled(true);
		m_fileMenu.add(m_fileNETSaveItem);
		
		m_fileMenu.add(new JSeparator());
		
		//	execute item
		m_executeItem.setText(WcmResource.s_menuExecute);
		m_executeItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResource.s_menuExecuteNMonic));
		m_executeItem.addActionListener(this);
		// Execute starts disabled; opening, adding or checking in a search enables it.
		m_executeItem.setEnabled(false);
		m_fileMenu.add(m_executeItem);
		
		m_fileMenu.add(new JSeparator());
		
		//	exit item
		m_exitItem.setText(WcmResourceString.s_menuExit);
		m_exitItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuExitNMonic));
		m_exitItem.addActionListener(this);
		m_fileMenu.add(m_exitItem);
	}

    /**
     * For internal use only.
     */
    private void initEditMenu()
	{
		//	edit menu
		m_editMenu.setText(WcmResourceString.s_menuEdit);
		m_editMenu.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuEditNMonic));
		
		boolean isLTR = (getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT);
		
		//	cut item
		m_cutItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_cutItem.setText(WcmResourceString.s_menuCut);
		m_cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		m_cutItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuCutNMonic));
		m_cutItem.addActionListener(this);
		m_cutItem.setEnabled(false);
		m_editMenu.add(m_cutItem);
		
		//	copy item
		m_copyItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_copyItem.setText(WcmResourceString.s_menuCopy);
		m_copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		m_copyItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuCopyNMonic));
		m_copyItem.addActionListener(this);
		m_copyItem.setEnabled(false);
		m_editMenu.add(m_copyItem);
		
		//	paste item
		m_pasteItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_pasteItem.setText(WcmResourceString.s_menuPaste);
		m_pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
		m_pasteItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuPasteNMonic));
		m_pasteItem.addActionListener(this);
		m_pasteItem.setEnabled(false);
		m_editMenu.add(m_pasteItem);
		
		//	delete item
		m_deleteItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_deleteItem.setText(WcmResourceString.s_menuDelete);
		m_deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
		m_deleteItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuDeleteNMonic));
		m_deleteItem.addActionListener(this);
		m_deleteItem.setEnabled(false);
		m_editMenu.add(m_deleteItem);
	}

    /**
     * For internal use only.
     */
    private void initToolsMenu()
	{
		//	tools menu
		m_toolsMenu.setText(WcmResource.s_menuTools);
		m_toolsMenu.setMnemonic(VWStringUtils.stringToMnemonic(WcmResource.s_menuToolsNMonic));
		m_toolsMenu.addMenuListener(this);
		
		boolean isLTR = (getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT);
		//	options item
		m_searchAuthOptionsItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_searchAuthOptionsItem.setText(WcmResource.s_menuSearchAuthOptions);
		m_searchAuthOptionsItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResource.s_menuSearchAuthOptionsNMonic));
		m_searchAuthOptionsItem.addActionListener(this);
		m_toolsMenu.add(m_searchAuthOptionsItem);
	}

    /**
     * For internal use only.
     */
    private void initHelpMenu()
	{
		m_helpMenu.setText(WcmResourceString.s_menuHelp);
		m_helpMenu.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuHelpNMonic));
		
		boolean isLTR = (getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT);
		
		//	contents item
		m_contentsItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_contentsItem.setText(WcmResourceString.s_menuContents);
		m_contentsItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuContentsNMonic));
		m_contentsItem.addActionListener(this);
		m_helpMenu.add(m_contentsItem);
		
		//	about item
		m_aboutItem.setHorizontalTextPosition( isLTR ? SwingConstants.RIGHT : SwingConstants.LEFT );
		m_aboutItem.setText(WcmResourceString.s_menuAbout);
		m_aboutItem.setMnemonic(VWStringUtils.stringToMnemonic(WcmResourceString.s_menuAboutNMonic));
		m_aboutItem.addActionListener(this);
		m_helpMenu.add(m_aboutItem);
		}

    /**
     * For internal use only.
     */
    private void initTestMenu()
	{
		m_testMenu.setText("Test"); //$NON-NLS-1$
		m_testMenu.addMenuListener(this);
		m_showXMLItem.setText("Display XML...");  //$NON-NLS-1$
		m_showXMLItem.addActionListener(this);
		m_testMenu.add(m_showXMLItem);
		m_loadXMLFile.setText("Open an XML file..."); //$NON-NLS-1$
		m_loadXMLFile.addActionListener(this);
		m_testMenu.add(m_loadXMLFile);
		m_testMenu.setVisible(false);
	}

    /**
     * For internal use only.
     */
    private void initToolBar()
	{
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
        toolBar.setMargin(new Insets(0,0,0,0));
		
		ImageIcon searchIcon = WcmImageLoader.createImageIcon("type/StoredSearch16.gif");
		ImageIcon templateIcon = WcmImageLoader.createImageIcon("type/SearchTemplate16.gif");
		searchIcon.setDescription(WcmResource.s_storedSearchStr);
		templateIcon.setDescription(WcmResource.s_searchTemplateStr);
		WcmComboBoxRenderer renderer = new WcmComboBoxRenderer(getComponentOrientation());
		
		m_searchMode = new JComboBox();
		m_searchMode.setRenderer(renderer);
		m_searchMode.setComponentOrientation(getComponentOrientation());
		// Item order is a rule: index 0 is template, index 1 is stored search, as read by
		// performSearchModeAction and set by setSearchMode.
		m_searchMode.addItem(templateIcon);
		m_searchMode.addItem(searchIcon);
		toolBar.add(m_searchMode);
		// Template mode is initially selected
		m_mode = TEMPLATE_MODE;					
		// The listener is added after the items and the initial mode, so building the combo box
		// does not mark the search modified.
		m_searchMode.addActionListener(this);
		
		m_newButton = addToolBarButton(toolBar, "action/button/New24.gif", WcmResourceString.s_menuNewTooltip, false, this);
		WcmImageLoader.addToolbarSeparator(toolBar);	
		m_fileNETOpenButton = addToolBarButton(toolBar, "action/button/Checkout24.gif", WcmResourceString.s_menuFnOpenTooltip, false, this);
		m_fileNETAddButton = addToolBarButton(toolBar, "action/button/LibraryAdd24.gif", WcmResourceString.s_menuFnAddTooltip, false, this);
		m_fileNETCheckinButton = addToolBarButton(toolBar, "action/button/Checkin24.gif", WcmResourceString.s_menuFnCheckinTooltip, false, this);
		m_fileNETCancelCheckoutButton = addToolBarButton(toolBar, "action/button/CancelCheckout24.gif", WcmResourceString.s_menuFnCancelCheckoutTooltip, false, this);
		m_fileNETSaveButton = addToolBarButton(toolBar, "action/button/LibrarySave24.gif", WcmResourceString.s_menuFnSaveTooltip, false, this);
		WcmImageLoader.addToolbarSeparator(toolBar);
		m_executeButton = addToolBarButton(toolBar, "action/button/Execute24.gif", WcmResource.s_executeStrTooltip, false, this);
		m_executeButton.setEnabled(false);
		
		toolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        m_contentPane.add(toolBar, BorderLayout.PAGE_START);
	}

    /**
     * For internal use only.
     * @param toolBar
     * @param fileName
     * @param toolTip
     * @param bUseToggleButton
     * @param actionListener
     * @return the created button, or null
     */
    private AbstractButton addToolBarButton(JToolBar toolBar, String fileName, String toolTip, boolean bUseToggleButton, ActionListener actionListener)
	{
		AbstractButton button = null;
		button = WcmImageLoader.createToolBarButton(fileName, toolTip, bUseToggleButton);
		// A null button from the image loader is returned without being added.
		if (button != null)
		{
			toolBar.add(button);
            button.setRolloverEnabled(true);
            button.setFocusPainted(true);
			if (actionListener != null)
			{
				button.addActionListener(actionListener);
			}
		}
		return button;
	}
  
    /**
     * This method creates a button for the panel with the image specified in the fileName parameter.
     * 
     * @param panel Container for the button.
     * @param fileName Name of the image file that appears on the button.
     * @param toolTip ToolTip name for the button.
     * @param bUseToggleButton When true, the application uses a toggle button instead of a JButton.
     * @param actionListener ActionListener notified when the button is pressed.
     * @return Button used for the specified panel.
     */
    public AbstractButton createPanelButton(JPanel panel, String fileName, String toolTip, boolean bUseToggleButton, ActionListener actionListener)
	{
		AbstractButton button = null;
		button = WcmImageLoader.createToolBarButton(fileName, toolTip, bUseToggleButton);
		if (button != null)
		{
			panel.add(button);
            button.setRolloverEnabled(true);
            button.setFocusPainted(true);
			if (actionListener != null)
			{
				button.addActionListener(actionListener);
			}
		}
		return button;
	}


	/**
	 * For internal use only.
	 * @param bIsObjStoreEmpty
	 */
	public void performClearProperties(boolean bIsObjStoreEmpty) {
		try {
			// Shares m_lockNewMethod with performNewItemAction, so neither runs while the other is
			// in progress. A blocked call returns without doing anything.
			if ( m_lockNewMethod )
			{
				return;
			}
			m_lockNewMethod = true;
			setWaitCursor();
			m_foldersPanel.clear();
			m_searchCriteriaPanel.clear();
			m_formatResultsPanel.clear();
			resetModifiedFlags();
			// Rebuilt only when one exists, so it picks up the current CBR search type.
			if (m_xmlTransformer != null)
			{
				m_xmlTransformer = new WcmXMLTransformer(m_parentFrame, cbrSearchType);
			}
			enableExecuteAction(false);
			updateTitleBar(WcmResourceString.s_untitled);
			// Unlike performNewItemAction, the library and object type selections are kept. Only
			// an empty object store list sends the user back to the Object Stores tab.
			if (bIsObjStoreEmpty) {
				m_tabbedPane.setSelectedIndex(TAB_OBJECTSTORES);
				hideAppsTabs();
				enableAddNewAction(false);
			}
			setDefaultCursor();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(m_parentFrame, ex.getMessage());
		}
		// Reached after the catch as well, so the lock is released even when a step fails.
		m_lockNewMethod = false;
	}

	/**
	 * Clears all information from the panels and accepts different search criteria.
	 * @param promptUser When true, asks the user to save, check in or cancel before clearing.
	 * @param clearLibraryPage When true, also removes the current selections in the library panel.
	 */
	public void performNewItemAction(boolean promptUser, boolean clearLibraryPage) {
		boolean skipPrompt = true;
		try {
			if ( m_lockNewMethod )
			{
				// Returns without touching the lock, since another call holds it.
				return;
			}
			m_lockNewMethod = true;
			if (promptUser)
			{
				if( !askUserToSaveCheckinOrCancel() )
				{
					// This return skips the release at the end of the method, so the lock is
					// released here.
					m_lockNewMethod = false;
					return;
				}
			}
			setWaitCursor();
            if (clearLibraryPage)
            {
                m_libraryPanel.clear();
            }
            m_objectTypePanel.clear();
			m_foldersPanel.clear();
			m_searchCriteriaPanel.clear();
			m_formatResultsPanel.clear();
			updateTitleBar(WcmResourceString.s_untitled);
            m_tabbedPane.setSelectedIndex(TAB_OBJECTSTORES);
			updateOSTabLabel();
			hideAppsTabs();	
			// only prompt for the CBR search type when the user asked for a completely new search
			skipPrompt = !promptUser || !clearLibraryPage;
			// Example: New from the menu (true, true) may prompt for the CBR type. Opening a
			// search (false, true) and a library panel that is no longer modified (true, false) do
			// not.
			resetCBRSearchType(/*isNew*/true, skipPrompt);
			// Rebuilt after resetCBRSearchType so the new transformer carries the type just
			// chosen. When no transformer exists, updateXMLObject creates one later.
			if (m_xmlTransformer != null)
			{
				m_xmlTransformer = new WcmXMLTransformer(m_parentFrame, cbrSearchType);
			}
			// Flags are reset after all panels are cleared.
			resetModifiedFlags();
			updateCheckoutState(false);
			enableExecuteAction(false);
			enableAddNewAction(false);
			setDefaultCursor();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(m_parentFrame, ex.getMessage());
		}
		m_lockNewMethod = false;
	}

	/**
	 * Accessor method for the m_sitePreferences attribute.
	 */
	public WcmSitePrefs getSitePreferences() {
		return m_sitePreferences;
	}

	/**
	 * Manages the opening of a stored search.
	 */
	private void performFileNETOpenItemAction() 
	{
        int browseMode = 0;
		try 
		{
			// Panels commit pending edits first, so the modified flag and validation see current
			// values.
			fireFileSaveEvent();
			if (m_isModified)
			{
				// A modified search that fails validation cancels the open.
				if (!isSearchCriteriaValid(true))
				{
					return;
				}
			}
			if (!askUserToSaveCheckinOrCancel())
			{
				return;
			}
			// Create a new WcmDlg object
			WcmDlg dlg = WcmDlgFactory.getBrowseDialog(m_netItem, m_browseContext, WcmResource.s_openStr,
													   new int[] { BaseObject.TYPE_STORED_SEARCH });
			dlg.setTitle(WcmResource.s_selectASearchStr);
			dlg.setBrowseMode(WcmDlg.BROWSE_TO_OPEN);
			// A return value of 0 is the only path that opens a search.
			int retVal = dlg.showDialog(m_parentFrame);
			// Used to build a compatible WcmXMLTransformer when the
			// content turns out to be a legacy document.
			WcmXMLLegacy legacyXML = null; 
			if (retVal == WcmDlg.OK)
			{
			   setWaitCursor();
			   // Clears everything without prompting, since the user was asked above. This also
			   // resets the CBR type to the default before the stored one is read.
			   performNewItemAction(false, true);
			   updateCheckoutState(false);
			   browseMode = dlg.getSelectedMode();
			   WcmDlgItem item = dlg.getSelectedItem();
			   m_searchItem = new WcmStoredSearch((StoredSearch) item.getWcmObject(), item.getObjectStoreLabel(),
														m_parentFrame, m_sitePreferences == null ? null : m_sitePreferences.getObjectStorePrefs(
														item.getObjectStoreLabel()));
			   m_searchItem.setUserName(m_userName);
			   m_searchItem.setDlgItem(item);
			   // A selected mode of 2 makes the stored search take over the checkout. The catch
			   // below cancels a reservation only for mode 1.
			   if (browseMode == 2)
			   {
				  m_searchItem.AssumeCheckout();
			   }
			   updateTitleBar(item.getLabel());
			   m_browseContext = item;
			   // State 0 shows the search as not checked out; any other state enables check-in and
			   // save.
			   if (m_searchItem.getCurrentState() == 0)
			   {
				  updateCheckoutState(false);
			   }
			   else
			   {
				  updateCheckoutState(true);
			   }
			   //
			   // talking to server
			   //
			   InputStream xmlStuff = m_searchItem.getContent();
			// Check whether the content is legacy XML. If reading it as legacy
			// XML fails, reread the content and treat it as current XML.
			   try {
				legacyXML = new com.fentanix.wcm.apps.client.search.ui.WcmXMLLegacy(xmlStuff,m_parentFrame);
				m_isLegacy = legacyXML.isLegacy();
				if (!m_isLegacy) {
					xmlStuff.close();
					xmlStuff = m_searchItem.getContent();
				}
			   }
			   catch (Exception e) {
				  // The legacy read consumed the stream, so the content is fetched from the server
				  // again.
				  m_isLegacy = false;
				  xmlStuff.close();
				  xmlStuff = m_searchItem.getContent();
			   }
			   if (!m_isLegacy) {
				  m_xmlTransformer = new WcmXMLTransformer(xmlStuff, m_parentFrame, cbrSearchType);
			   }
			   else {
				  setStatusBarMsg(WcmResource.s_upgrading);
				  transferLegacySearch(legacyXML);
				  setStatusBarMsg(WcmResource.s_readyStr);
			   }
			   // Must follow creation of m_xmlTransformer, because the stored CBR type is read
			   // from it. The user may be asked to convert the search to the default type.
			   resetCBRSearchType(/*isNew*/false, /*skipPrompt*/false);
			   // The options of the opened search replace the current ones, and the criteria
			   // grids' and/or settings follow them.
			   m_optionsRec = m_xmlTransformer.getSearchOptions();
               m_searchCriteriaPanel.setBothGridsToAnd(m_optionsRec.m_interGridAnd);
               m_searchCriteriaPanel.setDefaultLogicalOperator(m_optionsRec.m_intraGridAnd);
			   // Listeners load their panels from m_xmlTransformer, so it must be set before this.
			   fireFileOpenEvent();
			   String type = m_xmlTransformer.getSearchType();
			   // A type other than "search" or "template", ignoring case, keeps the current mode
			   // and only warns.
			   if (WcmString.compareIgnoreCase(type, SEARCH) == 0)
				  setSearchMode(SEARCH_MODE);
			   else if (WcmString.compareIgnoreCase(type, TEMPLATE) == 0)
				  setSearchMode(TEMPLATE_MODE);
			   else 
			   {
				  String msg = WcmResource.s_invalidSearchType.toString(type);
				  JOptionPane.showMessageDialog(m_parentFrame, msg);
			   }
			   // Flags are reset after setSearchMode, because the combo box change it makes can
			   // mark the search modified through performSearchModeAction.
			   resetModifiedFlags();
			   // If the folders panel changed the loaded folder selection, the search starts out
			   // modified.
			   if(m_foldersPanel.hasFolderSelectionChanged())
			   {
				  m_isModified = true;
				  m_isFolderModified = true;
			   }
			   enableExecuteAction(true);
			   setDefaultCursor();
			   updateOSTabLabel();
			   repaintContainer();
		 }
		}
		catch (Exception e) 
		{
			updateCheckoutState(false);
			enableExecuteAction(false);
			setDefaultCursor();
			try
			{
				// On failure, a reservation taken with browse mode 1 is canceled so a failed open
				// does not leave the search checked out.
				if (browseMode == 1)
				{
					if (m_searchItem.getIsReserved())
					{
						m_searchItem.getReservation().cancelCheckout();
					}
				}
			}
			catch (Exception e2)
			{
				JOptionPane.showMessageDialog(m_parentFrame, e2.getMessage());
			}
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
		}
		parentFrameRequestFocus();
	}
	/**
	 * For internal use only.
	 * @return boolean true when the search is invalid and must not be saved
	 */
	private boolean performPreSaveValidation() {
		// The return value is inverted: true means stop, false means the search may be saved. Any
		// exception also counts as invalid.
		try {
			if (!isSearchCriteriaValid(true)) {
				return true;
			}
			// validateFormatResults gives 0 when valid, 1 for a duplicate priority and 2 for a
			// priority over the limit. Other nonzero values get the generic message.
			int valRet = validateFormatResults();
			if (valRet != 0) {
				String strMsg = WcmResource.s_invalidPriority;
				if (valRet == 1) {
					strMsg = WcmResource.s_dupPrioritySave;
				} else if (valRet == 2) {
					strMsg = WcmResource.s_exlimitPrioritySave;
				}
				JOptionPane.showMessageDialog(
					m_parentFrame,
					strMsg,
					WcmResource.s_invalidPriority,
					JOptionPane.ERROR_MESSAGE);
				parentFrameRequestFocus();
				return true;
			}
			if (!m_searchCriteriaPanel.isCriteriaComplete()) {
				JOptionPane.showMessageDialog(
					m_parentFrame,
					WcmResource.s_mustCompleteCriteria);
				parentFrameRequestFocus();
				return true;
			}
			// Blank rows are removed only after the earlier checks pass, and before the folder
			// check so empty rows do not count.
			m_objectTypePanel.removeBlankRows();
			m_foldersPanel.removeBlankRows();
			m_searchCriteriaPanel.removeBlankRows();
			m_formatResultsPanel.removeBlankRows();
			if (!m_foldersPanel.performSimpleValidation())
			{
				JOptionPane.showMessageDialog(
					m_parentFrame,
					WcmResource.s_simpleFoldersError);
				parentFrameRequestFocus();
				return true;
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
			parentFrameRequestFocus();
			return true;
		}
		return false;
	}

	/**
	 * Saves a new search object based on your new search criteria.
	 * @param bPromptUser
	 */
	private void performFileNETAddItemAction(boolean bPromptUser) {
		try {
			// Property lists are refreshed first so validation runs against lists for the current
			// selection.
			updatePropertyList();			
			fireFileSaveEvent();
			boolean invalid = performPreSaveValidation();
			if (invalid) {
				return;
			}
			// Callers pass false when they are themselves the answer to the save prompt, which
			// avoids asking twice. The prompt appears only for a checked-out, modified search.
			if (bPromptUser && m_itemCheckedOut && m_isModified) {
				boolean bCheckInOrCancel = askUserToSaveCheckinOrCancel();
				if (!bCheckInOrCancel) {
					return;
				}
			}
			setStatusBarMsg(WcmResource.s_addingNew.toString(""));
			updateXMLObject();
			// Content is encoded as UTF-16LE without a byte order mark, and available() on a byte
			// array stream gives the full length. Example: 1,000 BMP characters of XML give
			// contentSize 2,000.
			ByteArrayInputStream stream = new ByteArrayInputStream(m_xmlTransformer.toString().getBytes("UTF-16LE"));
			long contentSize = (long) stream.available();
			// Create a new WcmDlg object
			Properties props = null;
			WcmDlg dlg =
				WcmDlgFactory.getAddDialog(
					m_parentFrame,
					m_netItem,
					m_addWizardContext,
					stream,
					contentSize,
					m_searchClassDesc,
					props);
			dlg.setTitle(WcmResource.s_addASearchStr);
			if (isSearchModeSelected())
				dlg.setMimeType(SEARCH_MIMETYPE);
			else if (isTemplateModeSelected())
				dlg.setMimeType(TEMPLATE_MIMETYPE);				
			int retVal = dlg.showDialog(m_parentFrame);
			// On success, the new search becomes current but not checked out. Its parent becomes
			// the starting point for the next add dialog.
			if (retVal == WcmDlg.OK) {
				WcmDlgItem item = dlg.getSelectedItem();
				m_searchItem =
					new WcmStoredSearch(
						(com.fentanix.wcm.api.StoredSearch) item.getWcmObject(),
						item.getObjectStoreLabel(),
						m_parentFrame,
						m_sitePreferences == null ? null : m_sitePreferences.getObjectStorePrefs(item.getObjectStoreLabel()));
				m_searchItem.setDlgItem(item);
				m_searchItem.setUserName(m_userName);
				enableExecuteAction(true);
				m_addWizardContext = item.getParent();
				updateCheckoutState( /* checkedOut */
				false);
				resetModifiedFlags();
				updateTitleBar(item.getLabel());
				// Read by performSaveOrCancel and performSaveOrCancelProperties to decide whether
				// the caller may proceed.
				m_addOrCheckinSucceeded = true;
			}
			else {
				m_addOrCheckinSucceeded = false;
			}
			setStatusBarMsg(WcmResource.s_readyStr);
		} catch (Exception e) {
			enableExecuteAction(false);
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
			setStatusBarMsg(WcmResource.s_readyStr);
		}
		parentFrameRequestFocus();
	}

	/**
	 * Saves an updated search object after the search criteria have been modified.
	 */
	private void performFileNETCheckinItemAction() {
		try {
			fireFileSaveEvent();
			boolean invalid = performPreSaveValidation();
			if (invalid)
				return;
			// Only a checked-out search can be checked in; otherwise the user is told so.
			if (m_itemCheckedOut) {
				setStatusBarMsg(WcmResource.s_checkingIn.toString(m_searchItem.getName()));
				updateXMLObject();
				com.fentanix.wcm.api.StoredSearch resvObj = m_searchItem.getReservation();
				Properties props = null;
				if (resvObj != null) {
					ByteArrayInputStream bStream = new ByteArrayInputStream(m_xmlTransformer.toString().getBytes("UTF-16LE"));
					long contentSize = (long) bStream.available();
					// Create a new WcmDlg object
					WcmDlg dlg =
						WcmDlgFactory.getCheckinDialog(
							m_parentFrame,
							m_netItem,
							m_searchItem.getSearch(),
							bStream,
							contentSize,
							props);
					dlg.setTitle(WcmResource.s_checkinStr);					
					if (isSearchModeSelected())
						dlg.setMimeType(SEARCH_MIMETYPE);
					else if (isTemplateModeSelected())
						dlg.setMimeType(TEMPLATE_MIMETYPE);					
					int retVal = dlg.showDialog(m_parentFrame);
					if (retVal == WcmDlg.OK) {
						updateCheckoutState( /* checkedOut */
						false);
						// After check-in, the reservation object becomes the current search.
						m_searchItem.setSearch(resvObj);
						m_searchItem.refreshDlgItem();
						enableExecuteAction(true);
						resetModifiedFlags();
						updateTitleBar(dlg.getSelectedItem().getLabel());
						m_addOrCheckinSucceeded = true;
					}
					else {
						m_addOrCheckinSucceeded = false;
					}
				}
				setStatusBarMsg(WcmResource.s_readyStr);
			}
			else {
				JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_notCheckedOut);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage(), WcmResource.s_checkinStr, JOptionPane.ERROR_MESSAGE );
			// Any failure leaves the UI showing the search as not checked out.
			updateCheckoutState(false);
			setStatusBarMsg(WcmResource.s_readyStr);
		}
		parentFrameRequestFocus();
	}

	/**
	 * Saves the updated search object and retains the checked-out state.
	 */
	private void performFileNETSaveItemAction() {
		try {
			fireFileSaveEvent();
			boolean invalid = performPreSaveValidation();
			if (invalid)
				return;
			// Save writes the content into the reservation and keeps the checkout.
			if (m_itemCheckedOut) {
				setStatusBarMsg(WcmResource.s_savingSearch.toString(m_searchItem.getName()));
				updateXMLObject();
				ByteArrayInputStream bStream = new ByteArrayInputStream(m_xmlTransformer.toString().getBytes("UTF-16LE"));
				TransportInputStream stream = new TransportInputStream(bStream);
				if (isSearchModeSelected())
					stream.setMimeType(SEARCH_MIMETYPE);
				else if (isTemplateModeSelected())
					stream.setMimeType(TEMPLATE_MIMETYPE);				
				// The file name of the current search is reused for the new content.
				stream.setFilename(m_searchItem.getSearch().getFilename());

				com.fentanix.wcm.api.StoredSearch resvObj = m_searchItem.getReservation();
				if (resvObj != null) {
					resvObj.setContent(stream, false, false);
					m_searchItem.setReservationObj(resvObj);
					m_searchItem.refreshDlgItem();
					setStatusBarMsg(WcmResource.s_readyStr);
					resetModifiedFlags();
					// Execute stays disabled after a save; check-in enables it again.
					enableExecuteAction(false);
				}
			}
			else {
				JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_notCheckedOut);
			}
		} catch (Exception e) {
			setStatusBarMsg(WcmResource.s_readyStr);
			try {
				// On failure, IsReserved is read again to tell a search that is already checked in
				// apart from other errors.
				if (!m_searchItem.getSearch().getPropertyBooleanValue("IsReserved")) {
					JOptionPane.showMessageDialog(
						m_parentFrame,
						WcmResourceString.s_objectAlreadyCheckedin,
						WcmResource.s_searchAuthStr,
						JOptionPane.ERROR_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(
						m_parentFrame,
						e.getMessage(),
						WcmResource.s_searchAuthStr,
						JOptionPane.ERROR_MESSAGE);
				}
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(
					m_parentFrame,
					ex.getMessage(),
					WcmResource.s_searchAuthStr,
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Takes an item you have checked-out and cancels the checkout. You do not
	 * have to check it back into the Content Engine. 
	 */
	private void performFileNETCancelCheckoutItemAction() {
		try {
			if (m_itemCheckedOut) {
				setStatusBarMsg(WcmResource.s_cancelCheckOut.toString(m_searchItem.getName()));
				com.fentanix.wcm.api.StoredSearch resvObj = m_searchItem.getReservation();
				resvObj.cancelCheckout();
				m_searchItem.refreshDlgItem();
				updateCheckoutState( /* checkedOut */
				false);
				resetModifiedFlags();
				setStatusBarMsg(WcmResource.s_readyStr);
			}
			else 
				JOptionPane.showMessageDialog(
					m_parentFrame,
					WcmResource.s_notCheckedOut2);
		} catch (Exception e) {
			setStatusBarMsg(WcmResource.s_readyStr);
			try {
				// Same check as in save: a search no longer reserved gets the already-checked-in
				// message.
				if (!m_searchItem.getSearch().getPropertyBooleanValue("IsReserved")) {
					JOptionPane.showMessageDialog(
						m_parentFrame,
						WcmResourceString.s_objectAlreadyCheckedin,
						WcmResource.s_searchAuthStr,
						JOptionPane.ERROR_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(
						m_parentFrame,
						e.getMessage(),
						WcmResource.s_searchAuthStr,
						JOptionPane.ERROR_MESSAGE);
				}
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(
					m_parentFrame,
					ex.getMessage(),
					WcmResource.s_searchAuthStr,
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Displays the XML of the current search (Test menu).
	 */
	private void performShowXMLAction() {
		try {
			fireFileSaveEvent();
			WcmShowXMLDialog showXML = new WcmShowXMLDialog(m_parentFrame);
			if (m_xmlTransformer == null) ; // do nothing
			// A fresh transformer is built every time, so the XML shown reflects only the current
			// panels. It replaces the transformer of an opened search.
			m_xmlTransformer = new WcmXMLTransformer(m_parentFrame, cbrSearchType);
			updateXMLObject();
			showXML.init(m_xmlTransformer);
			showXML.setVisible(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
		}
	}

	/**
	 * Opens a search from a local XML file (Test menu).
	 */
	private void performOpenLocalFile() {
		try {
			fireFileSaveEvent();
			if( !askUserToSaveCheckinOrCancel() )
			{
				return;
			}
			m_openDlg.show();
			if (m_openDlg.getFile() == null)
			{
				return;
			}
			setWaitCursor();
			performNewItemAction(false, true);
			updateTitleBar(m_openDlg.getDirectory() + m_openDlg.getFile());
			FileInputStream stream = new FileInputStream(m_openDlg.getDirectory() + m_openDlg.getFile());
			WcmXMLLegacy legacyXML = null;
			// Check whether the file is legacy XML. If reading it as legacy
			// XML fails, reopen the file and treat it as current XML.
			try {
				legacyXML = new com.fentanix.wcm.apps.client.search.ui.WcmXMLLegacy(stream, m_parentFrame);
				m_isLegacy = legacyXML.isLegacy();
				if (!m_isLegacy) {
					stream.close();
					stream = new FileInputStream(m_openDlg.getDirectory() + m_openDlg.getFile());
				}
			}
			catch (Exception e) {
				m_isLegacy = false;
				// The legacy read consumed the stream, so the file is opened again.
				stream.close();
				stream = new FileInputStream(m_openDlg.getDirectory() + m_openDlg.getFile());
			}
			try {
			if (!m_isLegacy) {
				m_xmlTransformer = new WcmXMLTransformer(stream, m_parentFrame, cbrSearchType);
				}
			else {
				// Here, for legacy searches we have to
				// Populate the m_xmlTransformer with the results from
				// legacyXML as if we are re-authoring the document.
				setStatusBarMsg(WcmResource.s_upgrading);
				transferLegacySearch(legacyXML);
				setStatusBarMsg(WcmResource.s_readyStr);				
			}
			} finally {
			stream.close();
			}
			// Must follow creation of m_xmlTransformer, whose stored CBR type is read here.
			resetCBRSearchType(/*isNew*/false, /*skipPrompt*/false);
			m_optionsRec = m_xmlTransformer.getSearchOptions();
            m_searchCriteriaPanel.setBothGridsToAnd(m_optionsRec.m_interGridAnd);
            m_searchCriteriaPanel.setDefaultLogicalOperator(m_optionsRec.m_intraGridAnd);
			fireFileOpenEvent();
			String type = m_xmlTransformer.getSearchType();
			if (WcmString.compareIgnoreCase(type, SEARCH) == 0)
				setSearchMode(SEARCH_MODE);
			else if (WcmString.compareIgnoreCase(type, TEMPLATE) == 0)
				setSearchMode(TEMPLATE_MODE);
			else {
				String msg = WcmResource.s_invalidSearchType.toString(type);
				JOptionPane.showMessageDialog(m_parentFrame, msg);
			}
			// Reset after setSearchMode; the folder check below may mark the search modified
			// again.
			resetModifiedFlags();
			setDefaultCursor();
			if (m_foldersPanel.hasFolderSelectionChanged()) {
				m_isModified = true;
				m_isFolderModified = true;
			}
			updateOSTabLabel();
			repaintContainer();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(m_parentFrame, "Failed to open: " + e.getMessage());
		}
	}


	private void transferLegacySearch(WcmXMLLegacy legacyXML) {
		// Legacy searches are always rebuilt as Verity searches.
		try {	
			// rewrite the document representation from the legacy document
			m_xmlTransformer = new WcmXMLTransformer(m_parentFrame, CBRSearchType.VERITY);
			m_xmlTransformer.setLibraries(legacyXML.getLibraries());
			m_xmlTransformer.setSearchType(legacyXML.getSearchType());
			m_xmlTransformer.setSearchOptions(legacyXML.getSearchOptions());
			m_xmlTransformer.setSubClasses(legacyXML.getSubClasses());
			String from = legacyXML.getFromClause();
			// A legacy search has a single object type. A from clause other than document, folder
			// or customobject leaves the where and from clauses unset.
			if (WcmString.compareIgnoreCase(from, "document") == 0) {
				m_xmlTransformer.setDocumentWhereClause(legacyXML.getWhereClause());
				m_xmlTransformer.setFromClause(new boolean[]{true, false, false});
			} else if (WcmString.compareIgnoreCase(from, "folder") == 0) {
				m_xmlTransformer.setFolderWhereClause(legacyXML.getWhereClause());
				m_xmlTransformer.setFromClause(new boolean[]{false, true, false});
			} else if (WcmString.compareIgnoreCase(from, "customobject") == 0) {
				m_xmlTransformer.setCustomObjWhereClause(legacyXML.getWhereClause());
				m_xmlTransformer.setFromClause(new boolean[]{false, false, true});
			}
			m_xmlTransformer.setFolders(legacyXML.getFolders());
			m_xmlTransformer.setContentClause(legacyXML.getContentClause());
			m_xmlTransformer.setMaxResults(legacyXML.getMaxResults());
			// pass a copy of the select clause vector
			m_xmlTransformer.setSelectClause((Vector)legacyXML.getSelectClause().clone());
			m_xmlTransformer.rewriteDocument();
		}
		catch (Exception e) {
			// A failure is printed and passed on to the caller, so a partly converted search is
			// not loaded.
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Enables or disables the folder and file panel and toolbar actions.
	 * @param checkedOut
	 */
	private void updateCheckoutState(boolean checkedOut) {
		//	enable or disable the folder and file panel and toolbar actions
		//	if the file is not checked out, check in, save and cancel checkout are disabled
        m_itemCheckedOut = checkedOut;
		// isLibrarySelected also resets the library panel's changed flag; Add is enabled only when
		// at least one object store is selected.
		enableAddNewAction(isLibrarySelected());
		m_fileNETOpenButton.setEnabled(true);
		m_fileNETOpenItem.setEnabled(true);
		if (checkedOut) {
			enableCheckinAction(true);
			enableSaveAction(true);
			// State 2 disables Cancel Checkout, and performSaveOrCancelProperties skips cancel
			// checkout for the same state. m_searchItem must be non-null whenever checkedOut is
			// true.
			if (m_searchItem.getCurrentState() == 2) {
				enableCancelCheckoutAction(false);
			}
			else {
				enableCancelCheckoutAction(true);
			}
		}
		else {
			enableCheckinAction(false);
			enableSaveAction(false);
			enableCancelCheckoutAction(false);
		}
	}

	/**
	 * For internal use only.
	 * @throws WcmException
	 */
	private void updateXMLObject() throws WcmException 
	{
		// populate the XML Object with the information in authoring tabs
		if (m_xmlTransformer == null)
			m_xmlTransformer = new WcmXMLTransformer(m_parentFrame, cbrSearchType);
		Vector libList = m_libraryPanel.getLibraryList();	
		// At least one object store is required. The user is told, and a WcmException aborts the
		// caller's save.
		if (libList.size() <= 0)
		{
			JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_needOneLibToSave);
			throw new WcmException("client.WcmSearchAuthCore.noLibraries", "No object stores are selected.");
		}

		// Every section is overwritten from the panels on each call.
		m_xmlTransformer.setLibraries(libList);
		m_xmlTransformer.setSearchType(m_modeStr);
		m_xmlTransformer.setSearchOptions(m_optionsRec);
		m_xmlTransformer.setSubClasses(m_objectTypePanel.getSubClasses());
		m_xmlTransformer.setFromClause(m_objectTypePanel.getObjectType());
		m_xmlTransformer.setFolders(m_foldersPanel.getFolderList());
		m_xmlTransformer.setCommonWhereClause(m_searchCriteriaPanel.getCommonCriteria());
		m_xmlTransformer.setDocumentWhereClause(m_searchCriteriaPanel.getDocumentCriteria());
		m_xmlTransformer.setFolderWhereClause(m_searchCriteriaPanel.getFolderCriteria());
		m_xmlTransformer.setCustomObjWhereClause(m_searchCriteriaPanel.getCustomObjCriteria());
		m_xmlTransformer.setContentClause(m_searchCriteriaPanel.getContentsCriteria());
		// The max results number is stored as its decimal string, e.g. 500 becomes "500".
		m_xmlTransformer.setMaxResults(new Integer(m_searchCriteriaPanel.getMaxResults()).toString());
		m_xmlTransformer.setSelectClause(m_formatResultsPanel.getSelectClause());
		m_xmlTransformer.rewriteDocument();
	}

	/**
	 * Manages a change to the search options.
	 */
	private void performSearchAuthOptionsItemAction() 
	{
		boolean bHasSubFolders;	
		// A copy of the old options is kept to detect which settings the dialog changed.
		WcmSearchOptionsRec oldRec = new WcmSearchOptionsRec(m_optionsRec);
		// version selection 3 means all versions
		boolean bOldAllVersionsValue = 
                m_optionsRec.m_versionSelection == 3;
		m_optionsDlg.setValues(m_optionsRec);
        bHasSubFolders = m_foldersPanel.getFolderList().size() > 0;
        m_optionsDlg.setHasSubFolders(bHasSubFolders);
		// Rank content and version selection apply only when Document is among the object types.
		if (!m_objectTypePanel.isDocumentSet())
		{
			m_optionsDlg.enableRankContent(false);
            m_optionsDlg.enableVersionSelection(false);
		}
		else
		{

			m_optionsDlg.enableRankContent(true);
            m_optionsDlg.enableVersionSelection(true);
		}
        
        m_optionsDlg.setOSHasBeenSelected(isLibrarySelected());
        m_optionsDlg.setVisible(true);
        parentFrameRequestFocus();
		m_optionsRec = m_optionsDlg.getValues();		
		boolean bNewAllVersionsValue = 
                m_optionsRec.m_versionSelection == 3;
		// version selection changed to all versions
		if (!bOldAllVersionsValue && bNewAllVersionsValue && m_foldersPanel != null)
		{
			// The folders panel is told only on a change into all versions, not when all versions
			// was already selected.
			m_foldersPanel.setDispAllVersionsMsg(true);
		}
        // update criteria panel with new intra and inter grid and/or groups
        // conditions from the options dialog
        if( oldRec.m_interGridAnd != m_optionsRec.m_interGridAnd )
        {
            m_searchCriteriaPanel.setBothGridsToAnd(m_optionsRec.m_interGridAnd);
        }
        if( oldRec.m_intraGridAnd != m_optionsRec.m_intraGridAnd )
        {
            m_searchCriteriaPanel.setDefaultLogicalOperator(m_optionsRec.m_intraGridAnd);
        }
	}
    
    /**
     * For internal use only.
     * Manages a change from template mode to Stored Search mode or Stored Search mode to template mode.
     */
    private void performSearchModeAction() 
    {
        // Index 0 is template and index 1 is stored search, as added in initToolBar.
        if (m_searchMode.getSelectedIndex() == 0)
        {
            m_mode = TEMPLATE_MODE;
            m_modeStr = TEMPLATE;
        }
        else if (m_searchMode.getSelectedIndex() == 1)
        {
            m_mode = SEARCH_MODE;
            m_modeStr = SEARCH;
        }
        m_searchCriteriaPanel.setCurrentMode(m_mode);
        // A mode change counts as a modification of the search.
        tabModified(new WcmModifyEvent(this));
    }
    
    /**
     * For internal use only.
     * Sets the search mode and the matching combo box selection.
     * 
     * @param mode the mode selection.  Valid values are SEARCH_MODE or TEMPLATE_MODE.
     */
    private void setSearchMode(int mode)
    {
        if (mode == SEARCH_MODE)
        {
            // Changing the combo selection can fire its action listener, which runs
            // performSearchModeAction and marks the search modified. Both open paths therefore
            // reset the modified flags after calling this. Any mode other than the two constants
            // is ignored.
            m_searchMode.setSelectedIndex(1);
            m_mode = SEARCH_MODE;
            m_modeStr = SEARCH;
        }
        else if (mode == TEMPLATE_MODE)
        {
            m_searchMode.setSelectedIndex(0);
            m_mode = TEMPLATE_MODE;
            m_modeStr = TEMPLATE;
        }
    }
    
    
    /**
     * For internal use only.
     * @return String
     */
    private String getExecuteURL()
	{
		String executeURL = new String();
		executeURL = "";
		try
		{
			// Empty when no search has been opened or stored yet.
			if (m_searchItem == null)
				return executeURL;
			// Result shape: BrowseBookmark.jsf?objectStoreName=<encoded name>&id=<encoded
			// id>&objectType=searchtemplate&refresh=true. The URL is relative.
			executeURL = executeURL + "BrowseBookmark.jsf?objectStoreName=";
			executeURL = executeURL + WcmEncodingUtil.encodeLabel(m_searchItem.getObjectStoreName());
			executeURL = executeURL + "&id=";
			executeURL = executeURL + WcmEncodingUtil.encodeURL(m_searchItem.getId());
            executeURL = executeURL + "&objectType=";
            if (isSearchModeSelected())
                executeURL = executeURL + "storedsearch";
            else if (isTemplateModeSelected())
                executeURL = executeURL + "searchtemplate";
			executeURL = executeURL + "&refresh=true"; // refresh to kick off the search
			}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
		}
		return executeURL;
	}

	/**
	 * For internal use only.
	 */
	private void performExecuteAction()
	{
		boolean execute = true;
		fireFileSaveEvent();
		// Execute is only carried out when hosted in an applet; in a JFrame the user is told it is
		// not available.
		if( m_mainContainer instanceof JFrame )
		{
			JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_featureNotAvail);
			return;
		}
		// pop up the results page
		if (m_searchItem != null)
		{
			// A modified search must be saved, checked in or discarded first. Canceling that
			// prompt stops the execute.
			if (m_isModified)
				execute = askUserToSaveCheckinOrCancel();
			if (execute)
				WcmOpenBrowser.displayPage(getExecuteURL());
		}
	}
	
	/**
	 * Manages the display of the search or template properties.
	 */
	private void performPropertiesAction()
	{
		try
		{
			if (m_searchItem != null)
			{	
				setWaitCursor();	
				WcmDlgPropertiesDialog dlg = new WcmDlgPropertiesDialog(m_parentFrame, m_searchItem.getSearch());
				setDefaultCursor();
				int retVal = dlg.showDialog(this);
				if (retVal == 0)
					m_searchItem.refreshDlgItem();
			}
			else
			{
				JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_propSetFail);
			}
		}
		catch (Exception e)
		{
			setDefaultCursor();
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage());
		}
	}
	
	/**
	 * For internal use only.
	 * @return boolean
	 */
	public boolean performCheckinOrCancel()
	{
		// showOptionDialog returns the index of the chosen button. The options must stay in yes,
		// no, cancel order to match YES_OPTION and NO_OPTION. Closing the dialog counts as cancel.
		Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no, WcmResourceString.s_cancel};
		int retVal = JOptionPane.showOptionDialog(m_parentFrame, WcmResource.s_mustCheckin, 
									WcmResource.s_searchAuthStr, JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (retVal == JOptionPane.YES_OPTION)
		{
			performFileNETCheckinItemAction();
			// Success is judged by checkout state: true only when the search is no longer checked
			// out.
			return !m_itemCheckedOut;
		}
		else 
		{
			if (retVal == JOptionPane.NO_OPTION)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * For internal use only.
	 * @return boolean
	 */
	public boolean performCancelCheckoutOrCancel()
	{
		Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no, WcmResourceString.s_cancel};
		int retVal = JOptionPane.showOptionDialog(m_parentFrame, WcmResource.s_mustCancelCheckout, 
									WcmResource.s_searchAuthStr, JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (retVal == JOptionPane.YES_OPTION)
		{
			performFileNETCancelCheckoutItemAction();
			// Returns true even if cancel checkout fails, since failures are only reported.
			return true;
		}
		else
		{
			if (retVal == JOptionPane.NO_OPTION)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * For internal use only.
	 * @return boolean
	 */
	public boolean performSaveOrCancel()
	{
		Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no, WcmResourceString.cancel_wouthkey };
		int retVal = JOptionPane.showOptionDialog(m_parentFrame, WcmResource.s_mustSave, 
									WcmResource.s_searchAuthStr, JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (retVal == JOptionPane.YES_OPTION)
		{
			m_addOrCheckinSucceeded = false;
			performFileNETAddItemAction(false);
			// The caller proceeds only if the add dialog completed.
			return m_addOrCheckinSucceeded;
		}
		else
		{
			if (retVal == JOptionPane.NO_OPTION)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * For internal use only.
	 * @return boolean
	 */
	public boolean performDiscardOrCancel()
	{
		Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no};
		int retVal = JOptionPane.showOptionDialog(m_parentFrame, WcmResource.s_askDiscardOrCancel, 
									WcmResource.s_searchAuthStr, JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// Yes discards; No or closing the dialog keeps the search and stops the caller.
		if (retVal == JOptionPane.YES_OPTION)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * For internal use only.
	 * @return boolean
	 */
	public boolean performSaveOrCancelProperties()
	{
		Object[] options = {WcmResourceString.s_yes, WcmResourceString.s_no, WcmResourceString.cancel_wouthkey };
		int retVal = JOptionPane.showOptionDialog(m_parentFrame, WcmResource.s_mustSaveProp, 
									WcmResource.s_searchAuthStr, JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (retVal == JOptionPane.YES_OPTION)
		{
			m_addOrCheckinSucceeded = false;
			// Yes checks in a checked-out search; otherwise the search is added as new.
			if (m_itemCheckedOut)
			{
				performFileNETCheckinItemAction();
			}
			else
			{
				performFileNETAddItemAction(false);
			}
			return m_addOrCheckinSucceeded;
		}
		else
		{
			if (retVal == JOptionPane.NO_OPTION)
			{
				// No cancels the checkout unless the state is 2, the state in which Cancel
				// Checkout is also disabled.
				if (m_itemCheckedOut)
				{
					if (m_searchItem.getCurrentState() != 2)
					{
						performFileNETCancelCheckoutItemAction();
					}
				}
				return true;
			}
			return false;
		}
	}
    
    
    /**
     * Enables actions based on invocation.
     * 
     * @param enable when true, the appropriate action is enabled.
     * @param tabId the identification number for the currently selected tab.
     */
    public void enableCutCopyPaste(boolean enable, int tabId)
	{
		//	enable is true when a row is currently selected on the active, multi-row panel.
		if (enable)
		{
			//	- enable the cut and copy actions
			m_cutItem.setEnabled(true);
			m_copyItem.setEnabled(true);
			// Paste is allowed only on the tab where the last cut or copy happened, as recorded by
			// enablePaste.
			m_pasteItem.setEnabled(tabId == m_lastPasteTabId);
			m_deleteItem.setEnabled(true);
		}
		else 
		{
			//	disable the cut, copy, paste and delete actions
			m_cutItem.setEnabled(false);
			m_copyItem.setEnabled(false);
			m_pasteItem.setEnabled(false);
			m_deleteItem.setEnabled(false);			
		}
	}
    
    /**
     * Enables or disables the paste menu item.
     * 
     * @param enable when true, the item is enabled for paste.
     * @param tabId the identification number for the currently selected tab.
     */
    public void enablePaste(boolean enable, int tabId)
	{
		// Disabling keeps the recorded tab, so paste can come back on that tab.
		if (enable)
			m_lastPasteTabId = tabId;
		m_pasteItem.setEnabled(enable);
	}
	
	/**
	 * Manages the command to close Search Designer.
     * 
     * @param bCloseWindow when true, the application is closed.
	 */
	private void performExitItemAction(boolean bCloseWindow)
	{
		try
		{
			// With false, nothing happens.
			if (!bCloseWindow)
			{
				return;
			}
			// Canceling the save or check-in prompt keeps the application open.
			if (!askUserToSaveCheckinOrCancel())
            {
				return;
            }
			// Tested before the plain JApplet case, so its own closeWindow takes precedence.
			if (m_mainContainer != null && m_mainContainer instanceof VWBaseAppLauncherApplet)
                ((VWBaseAppLauncherApplet)m_mainContainer).closeWindow();
            else if (m_mainContainer != null && m_mainContainer instanceof JApplet )
            {
				JApplet applet = (JApplet)m_mainContainer;
				if( applet != null && applet.isActive() )
				{
					// Closing is handed to the hosting page's CloseWindow JavaScript function,
					// only while the applet is active. The applet is disabled afterwards.
					JSObject window = (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, applet);
					String [] arguments = null;
					window.call("CloseWindow", arguments);
					applet.setEnabled(false);
				}
            }
            else if (m_mainContainer != null && m_mainContainer instanceof JFrame )
            {
                // Posting WINDOW_CLOSING lets the frame's own window listeners handle the close,
                // as if the user had closed it.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.WindowEvent((JFrame)m_mainContainer, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
			System.gc();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(m_parentFrame, ex.getMessage());
		}
	}
    
    /**
     * Manages a cut command, based on the selection in the active panel on the tabbed pane.
     */
    private void performCutItemAction()
	{
		// The Object Stores tab has no edit actions. Cut is performCopy(true), a copy that also
		// removes the rows.
		int index = m_tabbedPane.getSelectedIndex();
		switch (index)
		{
            case TAB_OBJECTTYPES:
                m_objectTypePanel.performCopy(true);
                break;
			case TAB_SELECTFOLDERS:
				m_foldersPanel.performCopy(true);
				break;
			case TAB_SEARCHCRITERIA:
				m_searchCriteriaPanel.performCopy(true);
				break;
			case TAB_FORMATRESULTS:
				m_formatResultsPanel.performCopy(true);
				break;
			default:
				break;
		}
	}
	
    /**
     * Manages a copy command.
     */
    private void performCopyItemAction()
	{
		int index = m_tabbedPane.getSelectedIndex();
		switch (index)
		{
            case TAB_OBJECTTYPES:
                m_objectTypePanel.performCopy(false);
                break;
			case TAB_SELECTFOLDERS:
				m_foldersPanel.performCopy(false);
				break;
			case TAB_SEARCHCRITERIA:
				m_searchCriteriaPanel.performCopy(false);
				break;
			case TAB_FORMATRESULTS:
				m_formatResultsPanel.performCopy(false);
				break;
			default:
				break;
		}
	}
	
    /**
     * Manages a paste command.
     */
    private void performPasteItemAction()
	{
		int index = m_tabbedPane.getSelectedIndex();
		switch (index)
		{
            case TAB_OBJECTTYPES:
                m_objectTypePanel.performPaste();
                break;
			case TAB_SELECTFOLDERS:
				m_foldersPanel.performPaste();
				break;
			case TAB_SEARCHCRITERIA:
				m_searchCriteriaPanel.performPaste();
				break;
			case TAB_FORMATRESULTS:
				m_formatResultsPanel.performPaste();
				break;
			default:
				break;
		}
	}
	
    /**
     * Manages a delete command.
     */
    private void performDeleteItemAction()
	{
		int index = m_tabbedPane.getSelectedIndex();
		switch (index)
		{
            case TAB_OBJECTTYPES:
                m_objectTypePanel.performDelete();
                break;
			case TAB_SELECTFOLDERS:
				m_foldersPanel.performDelete();
				break;
			case TAB_SEARCHCRITERIA:
				m_searchCriteriaPanel.performDelete();
				break;
			case TAB_FORMATRESULTS:
				m_formatResultsPanel.doDelete();
				break;
			default:
				break;
		}
	}	

    /**
     * Manages the display of the Help system when requested by the user.
     */
    private void performContentsItemAction()
	{
        WcmHelp.displayPage(WcmResourceString.s_helpSearchDesigner);
	}
    
    /**
     * Manages the display of the about dialog.
     */
    private void performAboutItemAction()
	{
		m_aboutBox.setVisible(true);
		parentFrameRequestFocus();
	}
    
    /**
     * For internal use only.
     * @return boolean
     */
    private boolean getIsDirty()
	{
		return false;
	}
	
    /**
     * For internal use only.
     * @param bIsDirty
     */
    private void setIsDirty(boolean bIsDirty)
	{
		
	}

    /**
     * For internal use only.
     * @param fileName
     */
    private void updateTitleBar(String fileName)
	{
		// The name is shown in the status bar, and null keeps the old one.
		// askUserToChooseCBRSearchType reads it back as the search name.
		if (fileName != null)
		{
            m_statusBar.setFileNameText(fileName);
            m_statusBar.paintImmediately(m_statusBar.getBounds());
        }
	}
    
    /**
     * For internal use only. Invalidates, validates, and then repaints the main container.
     */
    private void repaintContainer()
	{
		// invalidate(), validate() and repaint() in one shot
		if (m_mainContainer != null)
		{
			m_mainContainer.invalidate();
			m_mainContainer.validate();
			m_mainContainer.repaint();
		}
	}
	
    /**
     * For internal use only.
     */
    public void fireFileOpenEvent()
	{
		// Every listener gets the same event, carrying the current m_xmlTransformer.
		WcmFileOpenEvent event = new WcmFileOpenEvent(this, m_xmlTransformer);
		for (int i = 0; i < m_fileEventListeners.size(); i++)
		{
			((IWcmFileEventListener) m_fileEventListeners.elementAt(i)).fileOpened(event);
		}
	}

    /**
     * For internal use only.
     */
    public void fireFileSaveEvent()
	{
		// Sent before every open, save, execute and XML display.
		WcmFileSaveEvent event = new WcmFileSaveEvent(this);
		for (int i = 0; i < m_fileEventListeners.size(); i++)
		{
			((IWcmFileEventListener) m_fileEventListeners.elementAt(i)).fileSave(event);
		}
	}
	
    /**
     * For internal use only.
     */
    public void addFileEventListener(IWcmFileEventListener listener)
	{
		m_fileEventListeners.addElement(listener);	
	}

    /**
     * For internal use only.
     */
    public void removeFileEventListener(IWcmFileEventListener listener)
	{
		m_fileEventListeners.removeElement(listener);
	}
	
	
	/**
	 * For internal use only.
	 */
	public void formatResultsReset(WcmResetEvent e)
	{
		updateFormatResultsProps();
	}

	/**
	 * For internal use only.
	 */
	private void showAppsTabs()
	{
		m_tabbedPane.setEnabledAt(TAB_OBJECTTYPES, true);
		m_tabbedPane.setEnabledAt(TAB_SELECTFOLDERS, true);
		m_tabbedPane.setEnabledAt(TAB_SEARCHCRITERIA, true);
		m_tabbedPane.setEnabledAt(TAB_FORMATRESULTS, true);
	}

	/**
	 * For internal use only.
	 */
	private void hideAppsTabs()
	{
		m_tabbedPane.setEnabledAt(TAB_OBJECTTYPES, false);
		m_tabbedPane.setEnabledAt(TAB_SELECTFOLDERS, false);
		m_tabbedPane.setEnabledAt(TAB_SEARCHCRITERIA, false);
		m_tabbedPane.setEnabledAt(TAB_FORMATRESULTS, false);
	}
	
	/**
	 * For internal use only.
	 */
	public void tabModified(WcmModifyEvent e)
	{
		// Only the first modification disables Execute, because the stored search no longer
		// matches the panels.
		if (!m_isModified)
		{
			m_isModified = true;
			enableExecuteAction(false);
		}
		if (e.getSource() instanceof WcmSearchCriteriaPanel)
		{
			m_isSearchCriteriaModified = true;
			// A criteria change in column 1 refreshes the Format Results properties, unless the
			// Format Results model has been changed.
			if (m_searchCriteriaPanel.getTableModelEvent() != null
				&& m_searchCriteriaPanel.getTableModelEvent().getColumn() == 1
				&& !m_formatResultsPanel.isModelChanged())
			{
				updateFormatResultsProps();
			}
		}
		if (e.getSource() instanceof WcmLibraryPanel)
		{
			// Any library change enables the remaining tabs.
			showAppsTabs();
		}
		if (e.getSource() instanceof WcmFormatResultsPanel)
		{
			m_isFormatResultsModified = true;
		}
		if (e.getSource() instanceof WcmFoldersPanel)
		{
			m_isFolderModified = true;
		}
	}

        /**
         * Handles a panel reporting that it is no longer modified.
         * 
         * @param e
         */
	public void tabUnModified(WcmModifyEvent e)
	{
		if (e.getSource() instanceof WcmLibraryPanel)
		{
			// A library panel that is no longer modified starts a new search with a save prompt
			// but keeps the library page. With these arguments, no CBR type prompt appears.
			performNewItemAction(/*promptUser*/ true, /*clearLibraryPage*/ false);
		}
		if (e.getSource() instanceof WcmFormatResultsPanel)
		{
			m_isFormatResultsModified = false;
		}
		if (e.getSource() instanceof WcmFoldersPanel)
		{
			m_isFolderModified = false;
		}
		if (e.getSource() instanceof WcmSearchCriteriaPanel)
		{
			m_isSearchCriteriaModified = false;
		}
	}

    /**
     * For internal use only.
     * Updates the Cut, Copy, Paste and Delete states based on the row selection of the given tab.
     * @param tabIndex the identifier for the currently selected tab.
     */
    public void updateCutCopyPaste(int tabIndex)
	{
		switch (tabIndex)
		{
            case TAB_OBJECTTYPES:
                enableCutCopyPaste(m_objectTypePanel.rowSelected(), tabIndex);
                break;
			case TAB_SELECTFOLDERS:
				enableCutCopyPaste(m_foldersPanel.rowSelected(), tabIndex);
				break;
			case TAB_SEARCHCRITERIA:
				enableCutCopyPaste(m_searchCriteriaPanel.rowSelected(), tabIndex);
				break;
			case TAB_FORMATRESULTS:
				enableCutCopyPaste(m_formatResultsPanel.rowSelected(), tabIndex);
				break;
			default:
				break;
		}
	}
	
	/**
	 * @return WcmLibraryPanel
	 */
	public WcmLibraryPanel getLibraryPanel()
	{
		return m_libraryPanel;
	}
	
	/**
	 * @return WcmFoldersPanel
	 */
	public WcmFoldersPanel getFoldersPanel()
	{
		return m_foldersPanel;
	}
	
	/**
	 * @return WcmSearchCriteriaPanel
	 */
	public WcmSearchCriteriaPanel getCriteriaPanel()
	{
		return m_searchCriteriaPanel;
	}
	
	/**
	 * @return WcmAuthOptionsDialog
	 */
	public WcmAuthOptionsDialog getOptionsDialog()
	{
		return m_optionsDlg;
	}
	
	/**
	 * Indicates whether a library has been selected for the current authoring session.
	 */
	private boolean isLibrarySelected()
	{
		Vector libList = m_libraryPanel.getLibraryList();
		// Side effect: every call resets the library panel's changed flag with true, including the
		// calls from updateCheckoutState.
		m_libraryPanel.resetLibsChangedFlag(true);
		if (libList.size() > 0)
		{
            return true;
		}
		return false;		
	}
    
	/**
	 * Enables or disables the Add menu item on the File menu.
	 * @param enable when true, the item is enabled.
	 */
	public void enableAddNewAction(boolean enable)
	{
		m_fileNETAddButton.setEnabled(enable);
		m_fileNETAddItem.setEnabled(enable);
	}
	
	/**
     * Enables or disables the Checkin menu item on the File menu.
     * 
     * @param enable when true, the item is enabled.
	 */
	public void enableCheckinAction(boolean enable)
	{
		m_fileNETCheckinButton.setEnabled(enable);
		m_fileNETCheckinItem.setEnabled(enable);
	}
    
    /**
     * Enables or disables the Cancel Checkout menu item on the File menu.
     * 
     * @param enable when true, the item is enabled.
     */
    public void enableCancelCheckoutAction(boolean enable)
	{
		m_fileNETCancelCheckoutButton.setEnabled(enable);
		m_fileNETCancelCheckoutItem.setEnabled(enable);
	}
	
    /**
     * Enables or disables the Save menu item on the File menu.
     * 
     * @param enable when true, the item is enabled.
     */
    public void enableSaveAction(boolean enable)
	{
		m_fileNETSaveButton.setEnabled(enable);
		m_fileNETSaveItem.setEnabled(enable);
	}
    
    /**
     * Enables or disables the Execute menu item on the File menu and a corresponding button on the toolbar.
     * 
     * @param enable when true, the item is enabled.
     */
    public void enableExecuteAction(boolean enable)
	{
		m_executeButton.setEnabled(enable);
		m_executeItem.setEnabled(enable);
	}
    
    /**
     * Validates the priority levels on the Format Results panel.
     * @return 0 if the priority levels are valid, 1 for a duplicate priority level,
     * 2 if a priority level exceeds the limit
     */
    public int validateFormatResults()
	{
		return m_formatResultsPanel.validatePriorityLevel();
	}
	
	/**
     * For internal use only. Validates the search criteria values.
     * 
	 * @return boolean true when the search criteria are valid, otherwise false.
	 */
	public boolean isSearchCriteriaValid(boolean reset)
	{
		return m_searchCriteriaPanel.isValid(reset);
	}
	
    /**
     * For internal use only. Forces the panel of the given tab to exit edit mode.
     * @param tabIndex
     * @return true if editing was stopped successfully, otherwise false.
     */
    public boolean stopEditing(int tabIndex)
	{
		// Tabs without an editor, including Object Stores, count as stopped.
		boolean success = true;
		switch (tabIndex)
		{
            case TAB_OBJECTTYPES:
                success = m_objectTypePanel.stopEditing();
                break;
			case TAB_SELECTFOLDERS:
				success = m_foldersPanel.stopEditing();
				break;
			case TAB_SEARCHCRITERIA:
				success = m_searchCriteriaPanel.stopEditing();
				break;
			case TAB_FORMATRESULTS:
				success = m_formatResultsPanel.stopEditing();
				break;
			default:
				break;
		}
		return success;
	}
	
    /**
     * For internal use only. Stops the cell editors of all editable cells of the table so their values are committed to the data model.
     * @param table the table whose editors are stopped.
     * 
     * @return true when successful, false if any editor could not be stopped.
     */
    public boolean stopEditing(JTable table)
	{
		boolean success = true;
		for (int row = 0; row < table.getRowCount(); row++)
		{
			for (int column = 0; column < table.getColumnCount(); column++)
			{
				if (table.isCellEditable(row, column))
				{
					TableCellEditor cellEditor = table.getCellEditor(row, column);
                    // Only editors that report a non-null value are stopped. A failing editor
                    // makes the result false, but the loop still visits every cell.
                    if (cellEditor != null && cellEditor.getCellEditorValue() != null)
					{ 
						if (!cellEditor.stopCellEditing())
						{
							success = false;
						}
					}
				}
			}
		}
		return success;
	}
    
	/**
	 * Resets the CBR search type of the current search.
	 * 
     * @param isNew when true, use the default CBR search type; otherwise
     * get the CBR search type from the XML document
     * @param skipPrompt when true, do not prompt the user to choose a different
     * CBR search type than the default or document's persisted CBR search type.
     */
    private void resetCBRSearchType(boolean isNew, boolean skipPrompt) {
		
		CBRSearchType oldCBRSearchType = cbrSearchType;
		// When opening (isNew false), the stored type is read from m_xmlTransformer, which must
		// already hold the opened search.
		cbrSearchType = isNew ? defaultCBRSearchType : m_xmlTransformer.getCBRSearchType();
		// Example: a Cascade search opened where Verity is the default prompts for conversion. A
		// new search prompts only when prompting is enabled, and never when skipPrompt is true.
		if (skipPrompt == false && (cbrSearchType != defaultCBRSearchType || (isNew && cbrSearchTypePromptEnabled == true))) {  // prompt when the type differs from the default, or for a new search when prompting is enabled
			askUserToChooseCBRSearchType(isNew);			
		}
	
		// Compared with the type from before the call, after any answer to the prompt, so the
		// content modifiers are refreshed only on a real change.
		if (cbrSearchType != oldCBRSearchType) {
			// CBR search type changed -- update content criteria values
			m_searchCriteriaPanel.refreshContentModifiers();
		}
	}

	/**
	 * Prompt user to choose between Cascade and Verity search. The answer
	 * is stored in cbrSearchType and, if a transformer exists, in the
	 * XML transformer.
	 * @param isNew True when creating a new search, false when opening one.
	 */
	private void askUserToChooseCBRSearchType(boolean isNew) {

		// With only Cascade and Verity in play, the other type is whichever one is not the
		// default.
		CBRSearchType otherCBRSearchType =
				defaultCBRSearchType == CBRSearchType.VERITY ?
				CBRSearchType.CASCADE : CBRSearchType.VERITY;
		// For an opened search the message names the search shown in the status bar, then its
		// current type, then the default it can be converted to. This path only runs when the
		// opened type differs from the default, so otherCBRSearchType equals the opened type.
		String msg = isNew ? CBR_SEARCH_TYPE_PROMPT.toString(
				defaultCBRSearchType, otherCBRSearchType) :
			INCOMPATIBLE_CBR_SEARCH_TYPE.toString(
					m_statusBar.getFileNameText(), otherCBRSearchType,
					defaultCBRSearchType);
		Object[] options = {
				WcmResourceString.s_yes,
				WcmResourceString.s_no };
		int answer = JOptionPane.showOptionDialog(m_parentFrame, msg,
				"Choose content search type", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (answer == JOptionPane.YES_OPTION) {
			// Yes on a new search picks the non-default type, and Yes on an opened search converts
			// it to the default. No leaves cbrSearchType unchanged. Example: with VERITY as
			// default, Yes on a new search gives CASCADE.
			cbrSearchType =
				isNew ? otherCBRSearchType : defaultCBRSearchType;
			// The transformer is updated too when one exists, so the choice is written out with
			// the search. At startup none exists yet, so only cbrSearchType changes.
			if (m_xmlTransformer != null) {
				m_xmlTransformer.setCBRSearchType(cbrSearchType);
			}
		}
	}
	
	/**
	 * Asks the user to check in, cancel the checkout, save or discard the current search, as needed.
	 * @return boolean true when the current operation may proceed, false if the user canceled.
	 */
	public boolean askUserToSaveCheckinOrCancel()
	{
		// A checked-out search is handled first. Cancel checkout returns at once and drops unsaved
		// edits. A dialog status other than the three checked falls through to the modified check.
		if (m_itemCheckedOut)
        {
			WcmAskCheckinCancelCheckoutDialog askCheckinoutDlg = new WcmAskCheckinCancelCheckoutDialog(m_parentFrame, WcmResource.s_searchAuthStr, m_isModified);
			askCheckinoutDlg.show();
			if (askCheckinoutDlg.getRetStatus() == WcmAskCheckinCancelCheckoutDialog.CANCEL_CHECKOUT)
			{
				performFileNETCancelCheckoutItemAction();
				return true;
			}
			else if (askCheckinoutDlg.getRetStatus() == WcmAskCheckinCancelCheckoutDialog.CHECKIN)
			{
				performFileNETCheckinItemAction();
				// Check-in counts as done only if the search is no longer checked out afterwards.
				return !m_itemCheckedOut;
			}
			else if (askCheckinoutDlg.getRetStatus() == WcmAskCheckinCancelCheckoutDialog.CANCEL_DLG)
			{
				return false;
			}
		}
		if (m_isModified)
		{
            // A complete search can be saved as a new one; an incomplete one can only be discarded
            // or kept.
            if (m_searchCriteriaPanel.isCriteriaComplete())
			{
				return performSaveOrCancel();
			}
			else
			{
				return performDiscardOrCancel();
			}
		}
		return true;
	}

    /**
     * For internal use only. Informs the status bar that the search criteria are complete.
     * @param e
     */
    public void criteriaComplete(WcmCriteriaCompleteEvent e)
	{
		setStatusBarMsg(WcmResource.s_readyStr);
	}
	
	/**
	 * For internal use only.
	 */
	public void criteriaIncomplete(WcmCriteriaCompleteEvent e)
	{
		setStatusBarMsg(WcmResource.s_incompleteStr);
	}
	
	/**
	 * @param alwaysAsk
	 * @return boolean
	 */
	public boolean askUserToSavePropertiesOrCancel(boolean alwaysAsk)
	{
		if (alwaysAsk)
		{
			return performSaveOrCancelProperties();
		}
		else
		{
			// Asks when any tracked section is modified or the library panel reports an opened
			// file; otherwise proceeds without asking.
			if (m_isFolderModified || m_isFormatResultsModified || m_isSearchCriteriaModified)
			{
				return performSaveOrCancelProperties();
			}
			else
			{
				if(m_libraryPanel.isFileOpened())
					return performSaveOrCancelProperties();
				else
					return true;
			}
		}
	}
	/**
	 * @return boolean
	 */
	public boolean isFolderModified()
	{
		return m_isFolderModified;
	}
	
	/**
	 * @return boolean
	 */
	public boolean isFormatResultsModified()
	{
		return m_isFormatResultsModified;
	}
	
	/**
	 * @return boolean
	 */
	public boolean isSearchCriteriaModified()
	{
		return m_isSearchCriteriaModified;
	}
    
    /**
     * For internal use only.
     */
    private void resetModifiedFlags()
    {
        m_isModified = false;
        m_isFolderModified = false;
        m_isFormatResultsModified = false;
        m_isSearchCriteriaModified = false;
    }
    
	/**
	 * For internal use only.
	 */
	public void parentFrameRequestFocus()
	{
		if (m_parentFrame != null)
		{
			m_parentFrame.requestFocus();
		}
	}
    
    /**
     * For internal use only.
     * Allow access to the app Entire Network representation
     * 
     * @return the current WcmDlgItemImpl representing the "Entire Network".
     */
    public WcmDlgItemImpl getNetworkItem() {

        // The cast assumes the entire network item from WcmDlgFactory is a WcmDlgItemImpl.
        return (WcmDlgItemImpl) m_netItem;
    }
    
    /**
     * For internal use only. Always returns an empty string.
     */
    private String getObjectStoreFilerList(VWSessionInfo sessionInfo)
    {
        return new String("");
    }

    public CBRSearchType getCBRSearchType() {
        return cbrSearchType;
    }

    
}
