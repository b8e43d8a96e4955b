/*
 * Builds a printable, image-light page that shows one object's properties. initialize reads the
 * authoring state for the request and places a banner in the "banner" slot. It adds a path label
 * to the "top" slot, titled and sized by object type and optionally given version info, then a
 * table that wraps the properties page and, in some cases, the system-properties page. setPureHTML
 * touches pathLabel and propertiesPage, which are only created in initialize, so it must run
 * afterwards. createLayout supplies a PrintViewLayout, and renderLayout relies on that by casting
 * back to it.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.info.WcmGeneralPropsInfoViewPage;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoViewPage;
import com.fentanix.wcm.apps.server.util.PrintViewLayout;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

/**
 * A print view module that displays the properties of an object, optionally
 * together with its system properties.
 *  
 */
public class PropertyPrintViewModule extends WcmLayoutModule {

   /**
    * Localized path-label titles, each a resource key with an English fallback; initialize picks
    * one per object type.
    */
   private static final WcmString wsDocument = new WcmString(
            "server.PropertyPrintViewModule.Document", "Document");

   private static final WcmString wsFolder = new WcmString(
            "server.PropertyPrintViewModule.Folder", "Folder");

   private static final WcmString wsCustomObject = new WcmString(
            "server.PropertyPrintViewModule.CustomObject", "Custom Object");

   private static final WcmString wsStoredSearch = new WcmString(
            "server.PropertyPrintViewModule.StoredSearch", "Stored Search");
   private static final WcmString wsSearchTemplate = new WcmString(
            "server.PropertyPrintViewModule.SearchTemplate", "Search Template");
   private static final WcmString wsPublishTemplate = new WcmString(
            "server.PropertyPrintViewModule.PublishTemplate",
            "Publish Template");
   /**
    * Created with the instance so initialize can register it and turn its image off straight away.
    */
   private WcmBannerBar bannerModule = new WcmBannerBar();

   /**
    * Assigned in every branch of initialize and null until then.
    */
   private WcmPathLabel pathLabel;

   private WcmPropertiesInfoViewPage propertiesPage;

   /**
    * Always constructed, but only registered as a child and handed to the table when
    * expandSystemProps resolves to something other than "true".
    */
   private WcmGeneralPropsInfoViewPage systemPropertiesPage = new WcmGeneralPropsInfoViewPage();

   public String getName() {
      return "PropertyPrintView";
   }

   public void initialize() throws Exception {
      WcmController controller = getController();

      // The provider is looked up by class name, and the cast requires that exact provider type.
      WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

      // Get the authoring state out of the page
      WcmAuthoringState authState = WcmAuthoringState.getInstance(adp,
               controller);

      // Add the modules
      addChild(bannerModule, "bannerModule");
      layout.addModule("banner", bannerModule);
      bannerModule.setRenderImage(false);

      // determine what system properties are to be shown
      String showSystemProperties = controller.getPageParameterString("expandSystemProps");
      // Resolution order is page parameter, then module property, then "true"; for example, with
      // no parameter and a module property of Boolean.FALSE the value becomes "false".
      if(showSystemProperties == null){
         // check the module property
         Boolean expandProps = (Boolean)adp.getModuleProperty("expandSystemProps");

         if(expandProps != null)
            showSystemProperties = (expandProps.booleanValue() ? "true" : "false");
         else
            showSystemProperties = "true";
      }

      // Folders use WcmPathLabel(6), custom objects 7, and all other types 5; the custom-object
      // branch is the only one that leaves showID unset.
      if (authState.objectType == BaseObject.TYPE_FOLDER) {
         pathLabel = new WcmPathLabel(6);
         addChild(pathLabel, "pathLabel");
         layout.addModule("top", pathLabel);
         pathLabel.setPathTitle(wsFolder);
         pathLabel.setXSLParameter("showID", true);
      } else if (authState.objectType == BaseObject.TYPE_CUSTOMOBJECT) {
         pathLabel = new WcmPathLabel(7);
         addChild(pathLabel, "pathLabel");
         layout.addModule("top", pathLabel);
         pathLabel.setPathTitle(wsCustomObject);
      } else if (authState.objectType == BaseObject.TYPE_STORED_SEARCH) {
         // Search templates and stored searches share one object type, so the request's objectType
         // parameter tells them apart; that parameter must be present, because compareToIgnoreCase
         // is called on it directly.
         if (controller.getPageParameterString("objectType").compareToIgnoreCase(
                  "searchtemplate") == 0) {
            pathLabel = new WcmPathLabel(5);
            addChild(pathLabel, "pathLabel");
            layout.addModule("top", pathLabel);
            pathLabel.setPathTitle(wsSearchTemplate);
            pathLabel.setXSLParameter("showID", true);
         } else {
            pathLabel = new WcmPathLabel(5);
            addChild(pathLabel, "pathLabel");
            layout.addModule("top", pathLabel);
            pathLabel.setPathTitle(wsStoredSearch);
            pathLabel.setXSLParameter("showID", true);
         }
      } else if (authState.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE) {
         pathLabel = new WcmPathLabel(5);
         addChild(pathLabel, "pathLabel");
         layout.addModule("top", pathLabel);
         pathLabel.setPathTitle(wsPublishTemplate);
         pathLabel.setXSLParameter("showID", true);
      } else {
         pathLabel = new WcmPathLabel(5);
         addChild(pathLabel, "pathLabel");
         layout.addModule("top", pathLabel);
         pathLabel.setPathTitle(wsDocument);
         pathLabel.setXSLParameter("showID", true);
      }
      // State icons are kept only for documents.
      if(authState.objectType != BaseObject.TYPE_DOCUMENT)
         pathLabel.setStateIcons(false);
      
      // These two label parameters apply whatever the object type.
      pathLabel.setXSLParameter("addItemLinkUrl", false);
      pathLabel.setXSLParameter("removeTable", true);
      
      // The version suffix is added only for documents, stored searches and publish templates,
      // and only when versionStatus is non-zero.
      if ((authState.objectType == BaseObject.TYPE_DOCUMENT && authState.versionStatus!=0) || 
          (authState.objectType == BaseObject.TYPE_STORED_SEARCH && authState.versionStatus!=0) ||
          (authState.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE && authState.versionStatus!=0)) {
         // The lookup array is read at versionStatus minus one, so status 1 reads element 0 and
         // status 3 reads element 2; the guard above keeps status 0 out.
         String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
         // Formatted in the module's locale; for example, major 2, minor 1 and status label L give
         // "(Version 2.1, L)".
         WcmString wsLabelInfo = new WcmString(locale,
               "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})",
               new Object[] {String.valueOf(authState.majorVersion),
                       String.valueOf(authState.minorVersion), versionStatus[authState.versionStatus -1]});
         pathLabel.setLabelInfo(wsLabelInfo);
      }

      // The properties page is built for the current object type and is always registered.
      propertiesPage = new WcmPropertiesInfoViewPage(authState.objectType);
      addChild(propertiesPage, "propertiesPage");

      // the system properties page is added unless expandSystemProps is "true"
      if (showSystemProperties.compareToIgnoreCase("true") != 0) 
         addChild(systemPropertiesPage, "systemPropertiesPage");

      // PropsModule is what goes into the layout; when the system page is left out, module2 stays
      // null and PropsModule skips it.
      PropsModule propsModule = new PropsModule();
      propsModule.module1 = propertiesPage;
      if (showSystemProperties.compareToIgnoreCase("true") != 0) 
         propsModule.module2 = systemPropertiesPage;

      layout.addModule("top", propsModule);
      
      super.initialize();
   }

   /*
    * Set the print view to have no images, and just be pure HTML
    */
   public void setPureHTML() {
      // no images on the banner
      bannerModule.setRenderImage(false);

      // no images on the label
      pathLabel.setXSLParameter("showStateIcons", false);
      // Both label icon kinds are switched off, which keeps the printed label text-only.
      pathLabel.setXSLParameter("showMimeIcons", false);

      // no images in property tables
      propertiesPage.setXSLParameter("useImageSpacer", false);
      // Set even when the system page was never added, which is harmless because the instance
      // always exists.
      systemPropertiesPage.setXSLParameter("useImageSpacer", false);
   }

   /**
    * The returned layout is what renderLayout later casts to PrintViewLayout.
    */
   protected WcmLayout createLayout() {
      return new PrintViewLayout();
   }

   protected void renderLayout(Writer w) throws Exception {
      PrintViewLayout pvl = (PrintViewLayout) layout;
      pvl.render(w);
   }

   /**
    * A module to render our property pages
    */
   private static class PropsModule extends WcmUiModule {

      /**
       * Must be set before render, which calls it unconditionally; module2 is optional.
       */
      WcmUiModule module1;

      WcmUiModule module2;

      public void render(Writer w) throws Exception {
         // Both modules write into this one table, so their rows share its cell spacing and full
         // width.
         w
                  .write("<table cellSpacing='0' cellPadding='3' width='100%' border='0'>");
         module1.render(w);
         if (module2 != null)
            module2.render(w);
         w.write("</table>");
      }

   }

}
