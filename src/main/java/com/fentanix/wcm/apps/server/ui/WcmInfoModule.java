/*
 * Builds a multi-panel information page by placing child modules into regions of a
 * WorkplaceLayout. initialize creates the title bar, registers every child module and creates the
 * "views" tree root that panel anchors hang from. onStartPage turns queued action anchors into an
 * Actions tree branch and adds the Apply or Select Properties link plus the Exit or Close link.
 * render fills the banner, top, left, footer, instructions, center and bottom regions and writes
 * the layout. isPrimaryTitle is read twice: by createTabBar during initialize and by addTabBar
 * during render.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.FooterLinksBar;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.TabBar;
import com.fentanix.wcm.apps.server.presentation.util.WorkplaceLayout;
import com.fentanix.wcm.apps.server.ui.banner.WcmPageBanner;
import com.fentanix.wcm.apps.server.ui.bar.TabsLayoutTitle;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmPageFooterLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.ui.WcmMultiPanelViewModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmInfoModule extends WcmMultiPanelViewModule 
{
   /**
    * Each message's {0} and {1} bracket the word that becomes the link.
    */
   protected static final WcmString wsClickApply = new WcmString("server.WcmInfoModule.ClickApplyMessage","To save your changes, click {0}Apply{1}");
   protected static final WcmString wsClickSelectProperties = new WcmString("server.WcmInfoModule.ClickSelectPropertiesMessage","To select properties, click {0}Accept{1}");

   private static final WcmString wsView       = new WcmString("server.WcmInfoModule.View",        "View");
   private static final WcmString wsActions    = new WcmString("server.WcmInfoModule.Actions",     "Actions");
   /**
    * These three labels are instance fields so that setRootNodeLabel and setExitLinkText can
    * replace the first two per module; the close message is used for client windows and popups.
    */
   private WcmString wsInformation = new WcmString("server.WcmInfoModule.Information", "Information");
   private WcmString wsExitMessage = new WcmString("server.WcmInfoModule.ExitMessage", "To exit Information, click {0}Exit{1}");
   private WcmString wsCloseMessage = new WcmString("server.WcmInfoModule.CloseMessage", "To close the page, click {0}Close{1}");
   
   protected WcmTextLinksBar textLinksBarModule = new WcmTextLinksBar();
   protected TabsLayoutTitle topTabBarModule = new TabsLayoutTitle();
   protected WcmInstruction instructionsModule = new WcmInstruction();
   
   protected PathView pathModule = new PathView();
   protected WcmTreeView treeModule = new WcmTreeView();
   /**
    * Built in createTabBar during initialize rather than here, because which constructor is used
    * depends on isPrimaryTitle.
    */
   protected WcmLayoutTitleBar titleBarModule; 
   
   protected WcmPageBanner bannerModule = new WcmPageBanner();
   protected WcmFooter footerModule = new WcmFooter();
   protected FooterLinksBar footerLinksBarModule = new WcmPageFooterLinksBar();
   
   /**
    * When null, no instructions module is placed in the layout.
    */
   protected String instructionsText;
   protected boolean collapseInstructions;
   
   /**
    * Flag for view to indicate whether the default Exit/Close link should be displayed.
    */
   protected boolean displayDefaultButtons = true;
   /**
    * These flags are read only in render; setTopTabBarLinks also switches renderTopTabBarModule
    * on.
    */
   protected boolean renderTreeView = true;
   protected boolean renderBannerModule = true;
   protected boolean renderFooterLinksBarModule = true;
   protected boolean renderFooterModule = true;
   protected boolean renderTopTabBarModule = false;

   /**
    * Parent for panel anchors. It starts as the "views" root and is replaced by a new root each
    * time a panel carries a group label, so later panels nest under the most recent group.
    */
   protected WcmTreeNode viewsNode;
   
   /**
    * Holds WcmAnchor objects queued by addActionButton; addActionButtons turns them into tree
    * nodes.
    */
   protected List actionButtons = new ArrayList();
   protected boolean isPrimaryTitle = true;  
   protected String sObjectTypeLabel;
   
   // Hides the Apply button for the selectProperties command in a client window
   protected boolean HideApplyButton = false;
   
   /**
    * Created with the JVM default locale; initialize switches it to the module's locale.
    */
   protected WorkplaceLayout layout = new WorkplaceLayout(Locale.getDefault());
   protected WcmWorkplaceConfig config;
   protected WcmSitePrefs sitePrefs;
   protected WcmController controller;
   
   
   public void initialize() throws Exception 
   {
	  controller = getController();
	  config = (WcmWorkplaceConfig)getConfiguration();  
	  sitePrefs = config.getSitePrefs();  
      layout.setLocale(locale); 
      // controller, config and sitePrefs are set before the superclass initializes, so they are
      // already available to anything called from there.
      super.initialize();
      // The title bar must exist before addChild below; otherwise a null module would be
      // registered as "titleBar".
      createTabBar();

      addChild(topTabBarModule, "topTabBarModule");
      addChild(textLinksBarModule, "textLinksBarModule");
      addChild(instructionsModule, "instructionModule");
      addChild(pathModule, "pathView");      
      addChild(titleBarModule, "titleBar");
      addChild(treeModule, "treeView");
      addChild(bannerModule, "bannerModule");
      addChild(footerModule, "footerModule");
      addChild(footerLinksBarModule, "footerLinksBarModule");
      configRootViewsNode();
      treeModule.setViewRootHeading(wsView);
   }

   /**
    * The completion link is chosen as follows. In a client window whose commandName is
    * "selectProperties" in any case, the Accept link is added unless HideApplyButton is set, in
    * which case no link is added. Every other case gets the Apply link. For example, commandName
    * "SelectProperties" with HideApplyButton false yields "To select properties, click Accept".
    */
   public void onStartPage(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
   {
     WcmController controller = getController();
     super.onStartPage(request, response);
      
     addActionButtons();
     String appIntCommandName = controller.getPageParameter("commandName");

     if (IntegrationUtil.isClientWindow(controller))
     {
       if (appIntCommandName!=null)
         {
            if (appIntCommandName.equalsIgnoreCase("selectProperties") && !HideApplyButton)
                addSelectPropertiesButton();
            else if(appIntCommandName.equalsIgnoreCase("selectProperties") && HideApplyButton)
                ;
            else
                addApplyButton();           
         }
         else    
            addApplyButton();
     }
     else
       addApplyButton();
     
     addDefaultButtons();
   }
   
   public void setDefaultInstructionsMode (boolean bCollapsed)
   {
     collapseInstructions = bCollapsed;
   }
   
   public boolean getDefaultInstructionsMode ()
   {
      return collapseInstructions;
   }

   /**
    * Always switches the top tab bar on for rendering, but render uses it only when the site
    * preferences show the tab bar. The title is applied only when non-null. Primary page anchors
    * and the selection are added only when the tab bar is shown, and a null or empty currentTab
    * leaves the selection unchanged.
    */
   public void setTopTabBarLinks (String currentTab, WcmString title) throws Exception
   {
      WcmDataStore ds = getDataStore();
      renderTopTabBarModule= true;

      if (title != null)
      {
        topTabBarModule.setTitle(title);
      }
      
      if (sitePrefs.getShowTabBar())
      {
        TabBar tabBar = topTabBarModule.getTabBar();
        WcmWorkplaceLayoutModule.addPrimaryPageAnchors(tabBar, ds);      
        if( (currentTab != null) && (currentTab.length() !=0) )
        {
          topTabBarModule.setSelection(currentTab);
        }
      }
    }  


   /**
    * Set to true to display the default Exit or Close link.  Default is true.
    */
   public void setDisplayDefaultButtons (boolean on) {
     this.displayDefaultButtons = on;
   }
   
  public void addActionButton(WcmAnchor oAnchor) 
   {
	actionButtons.add(oAnchor);
   }
   
   public void addActionButton(WcmString wsLabel, String sIconURL, String eventName, String requestParams) throws Exception
   {
      // The URL raises eventName on this module with requestParams attached, and is wrapped in an
      // anchor that shows sIconURL.
      WcmEventURL url = new WcmEventURL(this, eventName, requestParams);
      WcmIconAnchor anchor = new WcmIconAnchor(url.toString(), wsLabel, sIconURL);
      addActionButton(anchor);
   }

   public void setPath(String pathItemLabel)
   {
      // Replaces the whole path with one disabled anchor that has no URL, so the label displays
      // without a link.
      WcmAnchor anchor = new WcmAnchor ((String)null, pathItemLabel);
      anchor.setDisabled(true);

      pathModule.clear();
      pathModule.addAnchor (anchor);      
   }
   
  
   public void setPath(String sPathItemLabel, WcmString pathTitle, String sIconURL, String url)
   {
      setPath(sPathItemLabel);
    
      pathModule.setTitle(pathTitle);
      
      // A null url shows the icon without a link; otherwise the icon links to url.
      if (url == null)
         pathModule.setIcon(sIconURL);
      else
         pathModule.setIcon(sIconURL, url);

   }
   
   public void setPath(String sPathItemLabel, String pathTitle, String sIconURL, String url)
   {
      setPath(sPathItemLabel);
    
      pathModule.setTitle(pathTitle);
      
      if (url == null)
         pathModule.setIcon(sIconURL);
      else
         pathModule.setIcon(sIconURL, url);

   }
   
   public void setRenderTreeView (boolean on) { 
     renderTreeView = on; 
   }
   
   public void setRenderTopTabBarModule (boolean on) { 
     renderTopTabBarModule = on; 
   }

   public void setRenderBannerModule (boolean on) { 
     renderBannerModule = on; 
   }
   
   public void setRenderFooterLinksBarModule (boolean on) { 
     renderFooterLinksBarModule = on; 
   }
   
   public void setRenderFooterModule (boolean on) { 
     renderFooterModule = on; 
   }
   
   public PathView getPathView()
   {
     return pathModule;
   }
   
   /**
   * Specify the content of the standard page instructions module.
   */
  public void setInstructionsText(WcmString instructions)
  {
     // Resolved against the locale current at call time and stored as plain text.
     setInstructionsText(instructions.toString(locale));
  }
  
  public void setInstructionsText(String instructions)
  {
     instructionsText = instructions;
  }
  
  /**
   * Adds one tree entry per panel. titleString wins; otherwise the localized title is used unless
   * its key is "{0}", in which case no entry is added. The entry submits the form with a
   * SelectPanel event and "page=N", shows a Modified16 icon when the panel is modified, and gets
   * the id "panel_N" (panel 2 becomes "panel_2"). setCurrentPanelSelection uses that same id to
   * select the entry.
   */
  protected void addPanelSelectionAnchor(int panelNumber) throws Exception
  {
    WcmPanel panel = (WcmPanel) panelList.get (panelNumber);
    
    if (panel.groupLabel != null)
    {
      WcmTreeNode node = new WcmTreeNode(new WcmAnchor((String)null, panel.groupLabel));
      treeModule.addRootNode(node);
      viewsNode = node;
    }
    
    String tablURL = getFormSubmitUrl (getFormName(), "SelectPanel", "page=" + panelNumber);
    
    boolean panelModified = isPanelModified (panelNumber);
    
    String label = null;
    
    if (panel.titleString != null)
    {
      label = panel.titleString;
    }
    else if (panel.title.getKey().equalsIgnoreCase("{0}") == false)
    {
      label = panel.title.toString(locale);
    }
    
    if (label != null)
    {
      WcmAnchor a;      
      if (panelModified)
        a = new WcmIconAnchor(tablURL, label, "images/state/Modified16.gif");
      else
        a = new WcmAnchor(tablURL, label);
      
      WcmTreeNode node = new WcmTreeNode(a, getPanelID(panelNumber));
      // Relies on viewsNode being non-null; configRootViewsNode sets it during initialize.
      viewsNode.addChild(node);
    }
  }
  
  private static String getPanelID(int panelNumber)
  {
      return "panel_" + panelNumber;
  }
  
  protected void setCurrentPanelSelection (int panelNumber)
  {
    treeModule.setSelectedNode(getPanelID(panelNumber));
  }
  
  /**
   * An empty list adds nothing. Otherwise a spacer is added, then an "Actions" root with id
   * "action_", whose children take ids action_0, action_1 and so on, in insertion order.
   */
  protected void addActionButtons() throws Exception
  {
      int len = actionButtons.size();
      
      if (len != 0)
      {
         treeModule.addSpacer();
         String id = "action_";
         
         WcmTreeNode actionsNode = treeModule.addRootNode((String)null, wsActions, id);
         
         for (int i=0; i < len; i++)
         {
            WcmAnchor a = (WcmAnchor)actionButtons.get(i);
            WcmTreeNode node = new WcmTreeNode(a, id + i);
            actionsNode.addChild(node);
         }
      }
   }
  
  /**
   * The superclass renders first. Then configureTreeView and addTabBar prepare the tree and the
   * title before the modules are placed. The top region gets the tab bar only when the site shows
   * tab bars and it was enabled; otherwise it gets the title bar. The footer is added only
   * together with the tree view, and the path only when it has entries.
   */
  public void render(Writer w) throws Exception
  {
    super.render(w);
    configureTreeView();
    addTabBar();
    if (renderBannerModule)
      layout.addModule("banner", bannerModule);
    if(sitePrefs.getShowTabBar())
    {
      if (renderTopTabBarModule)
      {
        layout.addModule("top", topTabBarModule);
        treeModule.setWriteBar(true);
      }
      else
      {
        layout.addModule("top", titleBarModule);
      }
    }
    else
    {
      layout.addModule("top", titleBarModule);
    }
    if (renderTreeView) {
      layout.renderLeftRegionBar(true, "treeViewInfo");
      layout.addModule("left", treeModule);
      if (renderFooterModule)
        addFooterModules(layout);
    }
    if (instructionsText != null) {
      addInstructionsModule(layout, instructionsText);
    }
    
    if (pathModule.getLength() != 0)
    {
      layout.addModule("center", pathModule);
    }
    
    layout.addModule("center", currentModule);
    layout.addModule("center", textLinksBarModule);
    if (renderFooterLinksBarModule)
      layout.addModule("bottom", footerLinksBarModule);
    layout.render(w);
    // Clears the action URL set by addApplyButton or addSelectPropertiesButton once the page is
    // written.
    currentModule.setModuleProperty("action", null);
  }
  
  /**
   * Copies the event target, the form name and the collapsed state into the instructions module so
   * that its collapse and expand links post back to this module.
   */
  private void addInstructionsModule(WorkplaceLayout layout, String text) throws Exception
  {
    instructionsModule.setEventTargetName(getName());
    instructionsModule.setInstructionsText(text);
    instructionsModule.setFormSubmitName(getFormName());
    instructionsModule.setDefaultInstructionsMode(collapseInstructions);
    layout.addModule("instructions", instructionsModule);
  }

  protected void addFooterModules(WorkplaceLayout layout) throws Exception
  {
    layout.addModule("footer", footerModule);
  }
  
  /**
   * After the instructions module toggles, the current panel, if any, is given the same request
   * through panelSave; onExpand does the same.
   */
  public void onCollapse(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    instructionsModule.onCollapse(request, response);
    
    WcmViewPanelInterface panel = getCurrentViewPanel();
    if (panel != null)
      panel.panelSave(request, response);
  }
  
  public void onExpand(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    instructionsModule.onExpand(request, response);
    
    WcmViewPanelInterface panel = getCurrentViewPanel();
    if (panel != null)
      panel.panelSave(request, response);
  }
  
  /**
   * A missing isPopup parameter counts as "false". Client windows and popups get the Close
   * message, and all other pages get the Exit message; both links fire the same Exit event.
   */
  protected void addDefaultButtons() throws Exception
  {
    if (displayDefaultButtons) 
    {
    String exitURL = getEventUrl("Exit");
    String isPopup = controller.getPageParameter("isPopup");
    if (isPopup==null) 
       isPopup = "false";
          
    if (IntegrationUtil.isClientWindow(controller) || isPopup.equalsIgnoreCase("true"))
         textLinksBarModule.addItem(wsCloseMessage, exitURL);
    else
        textLinksBarModule.addItem(wsExitMessage, exitURL);
        
      }
   }
  
  /**
   * Added only when a current panel exists and requires Apply. The link submits with the Apply
   * event and "page=currentPanelNumber", and the same URL becomes the current module's "action"
   * property.
   */
  protected void addApplyButton() throws Exception
  {
    WcmViewPanelInterface panel = getCurrentViewPanel();
    if (panel != null) 
    {
      if (panel.isApplyButtonRequired() == true) 
      {
        String sApplyURL = getFormSubmitUrl(getFormName(), "Apply", "page=" + currentPanelNumber);
        
        textLinksBarModule.addItem(wsClickApply, sApplyURL);
        
        currentModule.setModuleProperty("action", sApplyURL);
      }
    }
  }
  
  
  /**
   * Mirrors addApplyButton, but submits a SelectProperties event and shows the Accept message.
   */
  protected void addSelectPropertiesButton() throws Exception
  {
    WcmViewPanelInterface panel = getCurrentViewPanel();
    if (panel != null) 
    {
      if (panel.isApplyButtonRequired() == true) 
      {
        String sSelectProperties = getFormSubmitUrl(getFormName(), "SelectProperties", "page=" + currentPanelNumber);
        textLinksBarModule.addItem(wsClickSelectProperties, sSelectProperties);
        currentModule.setModuleProperty("action", sSelectProperties);
      }
    }
  }
  
  protected void setExitLinkText(WcmString wsLinkText)
  {
    wsExitMessage = wsLinkText;
  }
  
  protected void setRootNodeLabel(WcmString wsLabel)
  {
    wsInformation = wsLabel;
  }
  
  public void setMultiPanelModuleTitle(String mainTitle, boolean primaryTitle)
  {
    setMultiPanelModuleTitle(mainTitle);
    isPrimaryTitle = primaryTitle;
  }
  
  public void setMultiPanelModuleTitle(WcmString mainTitle, boolean primaryTitle)
  {
    setMultiPanelModuleTitle(mainTitle);
    isPrimaryTitle = primaryTitle;
  }
    
  private void createTabBar() throws Exception
  {
    if (isPrimaryTitle)
      titleBarModule = new WcmLayoutTitleBar();
    else
      titleBarModule = new WcmLayoutTitleBar(1);
  }
  
  /**
   * A primary title with the tree view shown pairs the title with the selected node's label, for
   * example "Properties" with "General". When no node is selected, nothing is added. In every
   * other case only the title is added.
   */
  protected void addTabBar() throws Exception
  {
    if(renderTreeView && isPrimaryTitle)
    {
      String selectedId = treeModule.getSelectedNode();
      if (selectedId != null)
      {
        WcmTreeNode node = treeModule.findNode(selectedId);
        WcmAnchor a = node.getAnchor();
        titleBarModule.addAnchor(getMultiPanelModuleTitleString(), a.getLabel());
      }
    }
    else
    {
      titleBarModule.addAnchor(getMultiPanelModuleTitleString());
    }
  }
  
  /**
   * Does nothing here; render calls it before the tree is placed, so an override can adjust the
   * tree first.
   */
  protected void configureTreeView() throws Exception
  {
  }
  
   public void setHideApplyButton (boolean on) throws Exception
  {
    HideApplyButton = on;
  }
   
  protected void configRootViewsNode()
  {
    // Creates the root under the "views" id with the current wsInformation label, so
    // setRootNodeLabel only takes effect when called before this runs.
    viewsNode =  treeModule.addRootNode((String)null, wsInformation, "views");
  }
}
