/*
 * Shows a wizard step where the user picks a class from an object store's class tree, with a
 * read-only properties panel written after it, and checks that choice before the wizard moves on.
 * The integer page type decides which class kind is listed (1 and 2 documents, 4 and 22 folders, 8
 * and 23 custom objects, 25 links) and which extra rules apply. initialize must run first: it
 * fetches the authoring and navigation providers and their shared state objects, and builds the
 * key under which panelValidate finds the selected class's properties XML. onStartPage reloads the
 * tree on each request, and cancel and finish reset the selection.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.ui.nav.WcmClassNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.ClassFilterConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLTreeModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Presents type of class information and properties.
 */
public class WcmClassWizardPage extends WcmUiModule implements
                                                WcmSequencePanelInterface,
                                                WcmPanelValidationInterface
{
  /**
   * Class tree; its selected id is what panelValidate, isFinished and the link-class check work
   * on.
   */
  private WcmClassNavigation     classes = null;
  private WcmPropertiesInfoPage  props = null;
  private WcmAuthoringDataProvider adp;
  /**
   * Shared authoring state, the source of the object store name, selected id and class id used
   * throughout.
   */
  private WcmAuthoringState      aState = null;
  private WcmNavigationDataProvider ndp;
  private WcmNavigationState     navState = null;
  private static final String    sName="WcmClassWizardPage";
  /**
   * Page type kept from the constructor; getClassesXML switches on it, and types 2 and 25 get
   * their own rules.
   */
  private int nType = 0;
  /**
   * Window-property key of the properties XML read in panelValidate; it is only set in initialize,
   * so it is null before that call.
   */
  protected String propCacheKey;
  /**
   * Module-property key that remembers a link class id passed in the classId request parameter
   * across requests until panelCancel or panelFinish clears it.
   */
  private static final String passedClassIdKey = "_PASSED_CLASS_ID_" ;

  /**
   *  Creates a new wizard page with the indicated type of properties.
   *  @param stype Type of properties
   *  @throws Exception Thrown by called methods and superclass.
   */
  public WcmClassWizardPage(int stype) throws Exception
  {
    super();
    setName( sName  );
    nType = stype;
    classes = new WcmClassNavigation(stype);
    // Type 2 uses the properties layout of type 1 while the tree keeps 2: for example new
    // WcmClassWizardPage(2) builds WcmClassNavigation(2) and WcmPropertiesInfoPage(1).
    if(stype == 2)
      stype = 1;
    props = new WcmPropertiesInfoPage(stype);
  }

  public void initialize() throws Exception
  {
    // Providers and state objects are fetched before super.initialize, which runs last; the other
    // methods here use adp and aState without checking for null.
    adp = (WcmAuthoringDataProvider)queryDataProvider(
                                     "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

    aState = WcmAuthoringState.getInstance( adp );

    ndp = (WcmNavigationDataProvider)queryDataProvider(
                                      "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
    navState = WcmNavigationState.getInstance( ndp );
    props.setParent( this );
    props.setReadOnly( true );
    classes.setParent( this );
    classes.setRenderTreeModule( true );
    // For type 2 the key adds the store name and selected id, so store OS1 and id X give
    // OutputXMLOS1X and each document's XML is cached apart; every other type shares OutputXML.
    if (nType == 2) {
      propCacheKey =
          new StringBuffer("OutputXML").append(aState.objectStoreName)
              .append(aState.selectedID).toString();
    } else {
      propCacheKey = "OutputXML";
    }
    
    super.initialize();
  }

  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Without an object store name setData is skipped and the tree is not reloaded on this
    // request.
    if (aState.objectStoreName != null) {
      Document xmlDoc = getClassesXML();
      classes.setData(xmlDoc, aState.objectStoreName);
      
      // One-shot flag, set by the entry designer page, asking to open the tree at the current
      // class; it is cleared right after use so later requests don't reopen it.
      String classSeleted = (String)adp.getModuleProperty(
          "classWizardPage.classAlreadySelected");
      //Displays the tree node by default
      if(classSeleted!=null) {
        XMLTreeModule xtm = XMLTreeModule.getXMLTreeModule(xmlDoc);
        xtm.openNode(aState.classID, "classdescs");
        adp.setModuleProperty("classWizardPage.classAlreadySelected", null);
      }
    }
    
    // Link pages: a classId parameter is remembered and selected, otherwise the remembered id is
    // reused; any non-empty id then locks the tree root to that class.
    if (nType == 25) {
      String cid = request.getParameter("classId");
      if (cid == null) {
        cid = (String) getModuleProperty(passedClassIdKey);
      } else {
        setModuleProperty(passedClassIdKey, cid);
        classes.setSelectedID(cid);
      }
      
      if (cid != null && !cid.equals("")) {
        classes.setLockRootID(cid);
      }
    }
  }
  
  /**
   *  Writes the wizard page.
   */
  public void render( Writer writer ) throws Exception
  {
    // The tree is written first and the properties after it, so the properties follow the class
    // tree in the output.
    classes.render( writer );
    props.render( writer );
  }

  /**
   *  Resets the class selection and hides the properties.
   */
  public void panelInit( ) throws Exception
  {
    classes.cancel();
    // ShowProps is stored as a class property set to false, which is how this step starts with the
    // properties hidden.
    adp.setClassProperty("ShowProps", Boolean.FALSE);
  }
  
  public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception 
  {  
    classes.cancel();
    // Dropping the remembered link class id stops a later run of this page from locking the tree
    // to it.
    setModuleProperty(passedClassIdKey, null);
  }
  
  /**
   *  Does nothing.
   */
  public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
  }

  /**
   *  Returns false if the currently selected class does not allow instances,
   *  the class cannot be instanciated by the logged on user, or, for links,
   *  the class is not enabled for link creation.
   */
  public boolean panelValidate( ) throws Exception
  {
    // The properties XML comes from the window property named by propCacheKey, so its value
    // depends on the key built in initialize.
    Document xmlDoc = (Document) adp.getWindowProperty(propCacheKey);
    if ((xmlDoc == null) 
        && (nType == 2)) {        
      // No properties XML for a new document version; the class
      // cannot change, so there is nothing to validate.
      return true;
    }
    
    // Check to see if class can be instanciated
    WcmXMLProperties xmlProps = WcmXMLProperties.getXMLProperties(xmlDoc);
    // Two classdesc flags are checked in turn, allowinst then selectable: a text of "0" in either
    // opens the exception page and fails, while a missing element gives null text and passes.
    Element classElement = 
      ((WcmXMLObject)xmlProps).getClassdescElement();
    String allowInst = 
      WcmXMLUtil.getChildElementText( classElement, "allowinst" );
    if( allowInst != null && allowInst.equals("0") )
    {
      WcmPropertiesUtil util = new WcmPropertiesUtil();
      ArrayList exc = new ArrayList();
      exc.add( new WcmException( locale, "server.WcmClassWizardPage.allowinst", 
                                             "The chosen class does not allow instances.<br/>Please choose another Class." ) );
      util.openExceptionPage( exc, getController(), getName() );
      return false;
    }
    String selectable = 
      WcmXMLUtil.getChildElementText( classElement, "selectable" );
    if( selectable != null && selectable.equals("0") )
    {
      WcmPropertiesUtil util = new WcmPropertiesUtil();
      ArrayList exc = new ArrayList();
      exc.add( new WcmException( locale, "server.WcmClassWizardPage.createinst", 
                                             "User does not have create instance rights on this class.<br/>Please choose another Class." ) );
      util.openExceptionPage( exc, getController(), getName() );
      return false;
    }

    // Link pages also need checkLinkClass to accept the selected class against the store's
    // configured link class ids, subclass flags and create flags; a false result counts as
    // search-only and is rejected.
    if (nType == 25) {
      // check to see whether the selected class is enabled for link class creation
      WcmWorkplaceConfig config =WcmWorkplaceConfig.getInstance(getController());
      WcmObjectStorePrefs prefs = config.getObjectStorePrefs(aState.objectStoreName);
      String[] linkClassIds = prefs.getLinkClassIDs();
      boolean[] linkIncludeSubclasses = prefs.getincludeLinkSubclasses();
      boolean[] linkAllowCreate = prefs.getAllowCreate();
      
      boolean searchOnly = !adp.checkLinkClass(aState.objectStoreName, 
          classes.getSelectedID(), linkClassIds, linkIncludeSubclasses, linkAllowCreate);
      if (searchOnly) {
        WcmPropertiesUtil util = new WcmPropertiesUtil();
        ArrayList exc = new ArrayList();
        exc.add( new WcmException( locale,
              "server.WcmPropertiesUtil.readonly",
              "WcmPropertiesUtil.validate: The chosen class is readonly.<br/>Please choose another Class." ) );
        util.openExceptionPage( exc, getController(), getName() );
        return false;
      }
    }
    
    return true;
  }

  /**
   *  Does nothing.
   */
  public Iterator getValidationErrors( )
  {
    // Errors are reported through the exception page in panelValidate, so no iterator is returned
    // here.
    return null;
  }

  /**
   *  Resets the class selection and the passed class id.
   */
  public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception 
  {
    classes.cancel();
    setModuleProperty(passedClassIdKey, null);
  }

  /**
   *  Gets the xml for the class tree based on the page type.
   */
  protected org.w3c.dom.Document getClassesXML( ) throws Exception
  {
    // Stays null when no class filter preference exists for the store and kind, as
    // getFilterClasses returns.
    Set excludedClasses = null;
    switch( nType )
    {
      case    1:
      case    2:
        excludedClasses = getFilterClasses(aState.objectStoreName, "document");
        // In a client integration window the caller may name root classes: documents try
        // rootDocClass, then rootClass, and an absent or empty array falls back to all document
        // classes.
        if( IntegrationUtil.isClientWindow( getController() ))
        {
          String[] rootClass = getController().getPageParameters( "rootDocClass" );
          if( rootClass == null )
            rootClass = getController().getPageParameters( "rootClass" );
          if( rootClass != null && rootClass.length > 0 )
            return adp.getObjectStoreClasses(aState.objectStoreName,
                                             rootClass, excludedClasses, false);
        }
        return adp.getObjectStoreClasses(aState.objectStoreName, BaseObject.TYPE_DOCUMENT, excludedClasses, false);

      // Folders try rootClass before rootDocClass, use a root only when its first id is non-empty,
      // and run ValidateClassID on it before building the tree.
      case    4:
        excludedClasses = getFilterClasses(aState.objectStoreName, "folder");
        if( IntegrationUtil.isClientWindow( getController() ))
        {
          String[] rootClass = getController().getPageParameters( "rootClass" );
          if( rootClass == null )
            rootClass = getController().getPageParameters( "rootDocClass" );
          if( rootClass != null && rootClass[0].length() > 0 )
          {
            ValidateClassID(aState.objectStoreName,
                                             rootClass);
          
            return adp.getObjectStoreClasses(aState.objectStoreName,
                                             rootClass, excludedClasses, false);
          }
        }    

        return adp.getObjectStoreClasses(aState.objectStoreName, BaseObject.TYPE_FOLDER, excludedClasses, false);
      // Types 8 and 23, and 22 and 4 below, load the same class kinds with no client-window root
      // handling.
      case    8:
        excludedClasses = getFilterClasses(aState.objectStoreName, "customobject");
        return adp.getObjectStoreClasses( aState.objectStoreName, BaseObject.TYPE_CUSTOMOBJECT, excludedClasses, false);
      case    23:
        excludedClasses = getFilterClasses(aState.objectStoreName, "customobject");
        return adp.getObjectStoreClasses( aState.objectStoreName, BaseObject.TYPE_CUSTOMOBJECT, excludedClasses, false);
      case    22:
        excludedClasses = getFilterClasses(aState.objectStoreName, "folder");
        return adp.getObjectStoreClasses( aState.objectStoreName, BaseObject.TYPE_FOLDER, excludedClasses, false);
      case    25:
        excludedClasses = getFilterClasses(aState.objectStoreName, "link");
        return adp.getObjectStoreClasses( aState.objectStoreName, BaseObject.TYPE_LINK, excludedClasses, false);
      // Any other type yields null, which onStartPage hands to the tree as is.
      default:
        return null;
    }
  }

  public String getFormName()
  {
  return null;
  }


  public boolean isFinished() throws Exception
  {
    // Finished only when a class is selected and the tree's ObjectStoreID, if set, matches the
    // current store ignoring case, the navigation name winning over the authoring one; a tree
    // built for OS1 while navigation is on OS2 returns false.
    if ( classes.getSelectedID() == null )
      return false;
    String selectedStore = (String)((WcmModule)getClassNavigation()).getModuleProperty( "ObjectStoreID" );
    String sName = navState.objectStoreName;
    if( sName == null )
      sName = aState.objectStoreName;
    if( selectedStore != null && !selectedStore.equalsIgnoreCase(sName))
      return false;
    return true;
  }

  public WcmPropertiesInfoPage getPropertiesInfoPage() throws Exception
  {
    return props;
  }

  public WcmClassNavigation getClassNavigation() throws Exception
  {
    return classes;
  }

  
  /**
   * Get the Set of classes excluded by the class filter preferences
   * @param objectStoreName
   * @param type
   * @return the excluded classes, or null if no filter is configured
   * @throws Exception
   */
  protected Set getFilterClasses(String objectStoreName, String type) throws Exception {
    Set filterset = null;
    // Prefs are looked up per store and kind, so a kind with no configured filter yields null, not
    // an empty set.
    ClassFilterConfig.ClassFilterPrefs prefs = ClassFilterConfig.getClassFilterPrefs(objectStoreName, type);
    if (prefs != null)
      filterset = prefs.getExcludedClasses();
    return filterset;
  }
  /**
   * Checks only the first id; when adp.isFolder reports false for it in the store, the response is
   * redirected to a warning prompt.
   */
  private void ValidateClassID( String objectStoreName, String[] cIds) throws Exception
  {
   
    if( (!adp.isFolder(objectStoreName, cIds[0])))
    {
      // The prompt gets type 1, a localized warning, a return URL to this page, and a select link
      // running integration command 1015 for folders with the caller's response URL, so another
      // object store can be chosen; dismissOnCancel is 1.
      WcmURLBuilder selectUrl = new WcmURLBuilder(WcmUi.encodeWindowId(
          getController().getWindowId(), 
          getBasePath() + "/operations/WcmWarningPrompt.jsp"));
      selectUrl.addParameter( "type",  "1" );
      
      selectUrl.addParameter( "warning",  new WcmString( locale,
          "server.WcmClassWizardPage.valuePath", 
          "The object store does not contain the specified class.").toString(), true );      

      selectUrl.addParameter( "returnUrl",
          WcmUi.encodeWindowId( getController().getWindowId(), 
          getBaseUrl()));
      
      WcmURLBuilder returnURL = new WcmURLBuilder(getBasePath() + "/integrationWebBasedCommand");
      returnURL.addParameter("_commandId", "1015");
      returnURL.addParameter("objectType", "folder" );
      returnURL.addParameter("_responseURL", IntegrationUtil.getCommandCall(getController()).getResponseURL());
      
      selectUrl.addParameter( "selectText",
          new WcmString( locale, "server.WcmClassWizardPage.selectText",
          "To select another Object Store, click").toString(), true );
      selectUrl.addParameter( "selectWord",
          new WcmString( locale, "server.WcmClassWizardPage.returnText",
          "Return").toString(), true );
      selectUrl.addParameter("selectUrl",
          WcmEncodingUtil.encodeURL(returnURL.toString()));
      
      selectUrl.addParameter( "dismissOnCancel",  "1" );
      getController().sendRedirect( selectUrl.toString() );
    }
  }  
}
