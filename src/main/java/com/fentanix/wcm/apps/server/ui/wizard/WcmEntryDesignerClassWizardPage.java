/*
 * Reuses the class-selection step inside the entry template designer, where the chosen class is
 * stored in the entry template instead of being used to create an object. initialize switches the
 * authoring and navigation state keys so this page's state is kept apart from the normal wizard's.
 * The base page caches the class's properties XML under OutputXML, or a per-document key for type
 * 2; savePropObject moves it to OutputXMLentryDesigner after validation, and restorePropObject
 * copies it back on start, cancel, save and validate. A change of object store clears those caches
 * and the selection.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.nav.WcmClassNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WcmEntryDesignerClassWizardPage allows end-user to select and view the
 * properties of a class within its resource.
 */
public class WcmEntryDesignerClassWizardPage extends WcmClassWizardPage
{

  /**
   * Localized label and note written after the base page by render, read with the page's locale.
   */
  private static final WcmString wsDisplay = new WcmString(  "server.WcmEntryDesignerClassWizardPage.display", "Select Class step display setting");
  private static final WcmString wsDisplayMessage = new WcmString(
      "server.WcmEntryDesignerClassWizardPage.displayMessage",
      "Class defined in Entry Template, Select Class page will not be displayed in Entry Wizard.");

  private static final String NAME = "WcmEntryDesignerClassWizardPage";
  /**
   * This page's own provider and state references, filled in initialize alongside the base class's
   * private copies.
   */
  protected WcmAuthoringDataProvider adp = null;
  protected WcmAuthoringState authorState = null;
  private WcmNavigationDataProvider ndp;
  private WcmNavigationState        navState;
  /**
   * Same page type the base class keeps; 2 selects the per-document cache key in the restore, save
   * and store-change code.
   */
  private int nMode = 0;

  public WcmEntryDesignerClassWizardPage(int type) throws Exception
  {
    super(type);
    setName( NAME );
    nMode = type;
  }

  /*
   * @see com.fentanix.wcm.toolkit.server.base.WcmModule#initialize()
   */
  public void initialize() throws Exception
  {
    // -- to use different key for authoringstates
    WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
    // Both keys are switched before the state objects are fetched here and again in
    // super.initialize.
    WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);
    locale = this.getController().getClientLocale();
   
    ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
    adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    // Fails with a localized exception naming this page when either provider is missing.
    if( adp == null || ndp == null )
      throw new WcmException( locale, "server.WcmEntryDesignerClassWizardPage.DataProviderUndefined", "DataProviderUndefined undefined: {0}",
          getName());
    
    authorState = WcmAuthoringState.getInstance(adp);
    navState = WcmNavigationState.getInstance(ndp);
    // super.initialize runs last, once the keys and local references are set, and builds
    // propCacheKey from the same authoring state.
    super.initialize();   
  }
  
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    WcmClassNavigation cnav = getClassNavigation();
    // Compares the store the tree was built for with the current one, taking the navigation name
    // first and the authoring name if it is null.
    String cos = (String)((WcmModule)cnav).getModuleProperty( "ObjectStoreID" );
    String sName = navState.objectStoreName;
    if( sName == null )
      sName = authorState.objectStoreName;
    // On a store change, the old store's class properties, the base page's cached XML (key picked
    // by nMode), and the designer copy are cleared. The tree selection is reset and moved to the
    // new store, and the open-node flag is set for the base onStartPage. Otherwise the designer
    // copy is restored.
    if(cos != null && !cos.equalsIgnoreCase(sName)){
      adp.setClassProperty( "classProps"+cos+authorState.classID, null, false); 
  
      // Clear the cached properties XML of the previous object store.
      if (nMode == 2) {
        adp.setWindowProperty(
            new StringBuffer("OutputXML")
                .append(cos)
                .append(authorState.selectedID).toString(), null, false);
      } else {
        adp.setWindowProperty("OutputXML", null, false); 
      }
      
      adp.setWindowProperty("OutputXMLentryDesigner", null, false);
      cnav.onSelect(null, null);
      ((WcmModule)cnav).setModuleProperty( "ObjectStoreID", sName );
      authorState.objectStoreName = sName;
      adp.setModuleProperty("classWizardPage.classAlreadySelected","classAlreadySelected");
    } else {
      restorePropObject();
    }

    // Read before the base onStartPage, which can change the selection on link pages, so the check
    // below can tell whether it moved.
    String cid = cnav.getSelectedID();
    super.onStartPage(request, response);
    // A targetObjectClassId page parameter locks the tree root to that class and selects it when
    // the selection differs from before, compared ignoring case.
    String targetClassID = getController().getPageParameterString("targetObjectClassId");      
    if (targetClassID != null && targetClassID.length() > 0) {
      cnav.setLockRootID(targetClassID);
      // focus on the target class if the selected class changed
      if (cid == null || !cid.equalsIgnoreCase(cnav.getSelectedID()) ) 
        cnav.setSelectedClass(targetClassID);
    }
  }

  public void render(Writer writer) throws Exception
  {
    super.render(writer);
    writer.write("<br/>");
    writer
        .write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>");
    writer.write("<tr>");
    writer.write("<td width='100%' valign='middle' class='wcmPathLabel'>");
    writer.write( wsDisplay.toString(
        locale ) + ":" );
    writer.write("</td>");
    writer.write("</tr>\n");
    writer.write("<tr>");
    writer.write("<td>");
    writer
        .write("<table border='0' cellspacing='0' cellpadding='0' width='100%' >\n");
    writer.write("<tr>\n");
    writer
        .write("<td class='wcmToolBarTop'><img alt='' width='1' height='1' src='images/web/common/Spacer.gif'></td>\n");
    writer.write("</tr>\n");
    writer.write("</table>\n");
    writer.write("</td>");
    writer.write("</tr>\n");
    writer.write("<tr>");
    writer.write("<td width='100%' valign='middle'>");
    writer
        .write("<table border='0' cellspacing='0' cellpadding='0' width='100%'>");
    writer.write("<tr>");
    writer
        .write("<td width='2%'><img alt='' height='1' width='32' src='images/web/common/Spacer.gif'></td>");
    writer.write("<td class='wcmFormText'>");
    writer.write( wsDisplayMessage.toString(
        locale ));
    writer.write("</td>");
    writer.write("</tr>\n");
    writer.write("</table>");
    writer.write("</td>");
    writer.write("</tr>\n");
    writer.write("</table>");
  }

  public boolean panelValidate() throws Exception
  {
    // Restores the designer copy first so the base cache key holds the XML checked below.
    restorePropObject();
      String selectedId = getClassNavigation().getSelectedID();
      // Unlike the base page, failures here throw WcmException instead of opening the exception
      // page and returning false.
      if (selectedId == null || selectedId.length() == 0)
      {
        throw new WcmException(locale,
            "server.WcmEntryDesignerClassWizardPage.NoClassSelected",
            "Invalid operation - No class selected.");
      }
      else
      {                
        // Only allowinst is checked, and only when properties XML exists; without it the check is
        // skipped.
        Document xmlDoc = (Document) adp.getWindowProperty(super.propCacheKey);
        if (xmlDoc != null) {
          // Check to see if class instances can be created
          WcmXMLProperties xmlProps = WcmXMLProperties
              .getXMLProperties(xmlDoc);
          Element classElement = ((WcmXMLObject) xmlProps).getClassdescElement();
          String allowInst = WcmXMLUtil.getChildElementText(classElement,
              "allowinst");
          if ((allowInst != null) && allowInst.equals("0"))
          {
            throw new WcmException(locale,
                "server.WcmEntryDesignerClassWizardPage.allowinst",
                "The chosen class does not allow instances.<br/>Please choose another Class.");
          }
        }
        // The entry template is read from the _entryTemplate window property and must be present;
        // its stored class name is used when the tree gives none.
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
        String name = getClassNavigation().getClassName();
        if (name == null || name.length()==0)
          name = (entryTemplate).getClassDescName();
        
        String orgClassId = entryTemplate.getClassDescId();
        // When the stored class id differs from the selection, ignoring case,
        // organizePropertiesList is removed so a property order built for the old class is
        // dropped.
        if (orgClassId != null) {
          if (!orgClassId.equalsIgnoreCase(selectedId)) { // if the class selection is changed, remove previous organized property list
            getController().getDataStore().remove("organizePropertiesList");
          }
        }
        // The template records the new class, then savePropObject moves the properties XML to the
        // designer key.
        entryTemplate.setClassDesc(selectedId, name);        
        savePropObject();
        return true;
      }
  }

  /*
   * @see com.fentanix.wcm.apps.server.ui.wizard.WcmClassWizardPage#panelCancel()
   */
  public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
  {   
    restorePropObject();
    super.panelCancel(request, response);
  }
  
  /*
   * @see com.fentanix.wcm.apps.server.ui.wizard.WcmClassWizardPage#panelInit()
   */
  public void panelInit() throws Exception
  {
    super.panelInit();
    // For types 2, 22 and 23 the flag makes the base onStartPage open the tree at the current
    // class.
    if (nMode == 2 ||
        nMode == 22 ||
        nMode == 23) {
        adp.setModuleProperty("classWizardPage.classAlreadySelected","classAlreadySelected");      
    }
  }
  
  public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    restorePropObject();
    super.panelSave(request, response);
  }

  /**
   * Copies the designer copy back under the base page's key, built from the same store name and
   * selected id for type 2; with no copy the base key keeps its value.
   */
  protected void restorePropObject() throws Exception
  {
    Document xmlDoc = null;
    xmlDoc = (Document) adp.getWindowProperty("OutputXMLentryDesigner");
    if (xmlDoc != null) {
      if (nMode == 2) {
        adp.setWindowProperty(
            new StringBuffer("OutputXML")
                .append(authorState.objectStoreName)
                .append(authorState.selectedID).toString(), xmlDoc, false);
      } else {
        adp.setWindowProperty("OutputXML", xmlDoc, false);
      }
    }
  }
  
  /**
   * Inverse of restorePropObject: stores the current XML, possibly null, under
   * OutputXMLentryDesigner and then clears OutputXML; for type 2 the per-document key is read but
   * not cleared.
   */
  protected void savePropObject() throws Exception
  {
    Document xmlDoc = null;
    if (nMode == 2) {
      xmlDoc = (Document) adp.getWindowProperty(
          new StringBuffer("OutputXML")
              .append(authorState.objectStoreName)
              .append(authorState.selectedID).toString());
    } else {
      xmlDoc = (Document) adp.getWindowProperty("OutputXML");
    }
    adp.setWindowProperty("OutputXMLentryDesigner", xmlDoc, false);
    adp.setWindowProperty("OutputXML", null, false);
  }
}
