/*
 * Chooses between a simple search view and a search template view and keeps the chosen mode in a
 * module property so it survives across requests. initialize creates every sub-module, subscribes
 * to the SwitchSearchMode global event, and restores or defaults the mode. configModules then
 * checks role access and visibility for both views and activates the matching sub-modules. render
 * writes whichever branch the flags select, and if the user may see neither view, an error module
 * prints a no-access message instead.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.ui.list.SearchResultsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

/**
 * Module to wrap all search features
 * 
 */
public class SearchModule extends WcmUiModule {

   /**
    * The text written by ErrorModule when neither search view is permitted.
    */
   private static final WcmString wsNoAccess = new WcmString(
            "server.SearchModule.noAccess",
            "You have no access to view Simple Search or Search Templates");

   /**
    * Module-property key under which the mode is stored as an Integer.
    */
   protected static String CURRENT_SEARCH_MODE = "_mode";

   /**
    * 1 selects simple search and 2 selects templates; any other value leaves every render flag
    * false, so render writes nothing.
    */
   protected int searchMode;

   protected SearchForm searchForm;

   protected SearchResultsListView listView;

   protected SimpleSearchModule simpleSearch;
   
   protected ErrorModule errorModule;

   /**
    * Set only by configSimple, configTemplate and configModules; render tests them in the order
    * template, simple, error.
    */
   private boolean renderSimple;

   private boolean renderTemplate;

   private boolean renderError;

   public void initialize() throws Exception {
      instanciateModules();

      subscribeGlobalEvent("SwitchSearchMode");

      configureSearchMode();
      configModules();
   }

   private void configureSearchMode() throws Exception {
      // The first call stores the configured default, so later requests read the same mode back.
      Integer mode = (Integer) getModuleProperty(CURRENT_SEARCH_MODE);
      if (mode == null) {
         searchMode = getDefaultSearchMode();
         setModuleProperty(CURRENT_SEARCH_MODE, new Integer(searchMode));
      } else {
         searchMode = mode.intValue();
      }
   }

   /**
    * Gets default search mode.
    * 
    * @return - the default search mode, 1 for simple, 2 for template
    * @throws Exception -
    *            If a problem occurs accessing the configuration
    */
   protected int getDefaultSearchMode() throws Exception {
      WcmWorkplaceConfig config = (WcmWorkplaceConfig) getConfiguration();
      int mode = config.getCommonPrefs().getDefaultSearchMode();
      return mode;
   }

   /**
    * Instanciates sub-modules
    */
   protected void instanciateModules() {
      // All three are created whatever the mode, so configSimple and configTemplate can switch
      // their active flags either way.
      searchForm = new SearchForm();
      listView = new SearchResultsListView();
      simpleSearch = new SimpleSearchModule();
   }

   /**
    * Configures the sub-modules for the current search mode and the user's
    * access to the search views
    * 
    * @throws Exception -
    *            If a problem occurs
    */
   private void configModules() throws Exception {
      AccessRoles roles = AccessRoles.getInstance(getDataStore());
      PrimaryView templateView = PrimaryViewConfiguration.getConfiguredPage("searchTemplateView");
      PrimaryView simpleSearchView = PrimaryViewConfiguration.getConfiguredPage("simpleSearchView");
      
      // A view counts as available only if the user holds one of its roles and the view is
      // configured visible.
      boolean canViewTemplates = roles.checkRoleAccess(templateView.getRoles()) && templateView.isVisible();
      boolean canViewSimpleSearch = roles.checkRoleAccess(simpleSearchView.getRoles()) && simpleSearchView.isVisible();
      boolean canViewAnything = canViewTemplates || canViewSimpleSearch;
      
      if( !canViewAnything ){    
         renderError = true;
         errorModule = new ErrorModule();
         addChild(errorModule, "module");
      }else{
         // The mode's own view is tried first and the other view serves as a fallback; for
         // example, mode 2 without template access but with simple access ends up in simple
         // search.
         if( searchMode == 2 ){
            if( canViewTemplates )
               configTemplate();
            else if( canViewSimpleSearch )
               configSimple();
         }
         else if( searchMode == 1 ){
            if( canViewSimpleSearch )
               configSimple();
            else if( canViewTemplates )
               configTemplate();
         }
      }
   }

   /**
    * Configures the simple search modules
    * 
    * @throws Exception -
    *            If a problem occurs
    */
   private void configSimple() throws Exception {
      renderSimple = true;
      renderTemplate = false;

      // The template sub-modules are deactivated so only the simple search module is active.
      listView.setActive(false);
      searchForm.setActive(false);
      simpleSearch.setActive(true);

      addChild(simpleSearch, "simpleSearch");
   }

   /**
    * Configures template search modules
    * 
    * @throws Exception -
    *            If a problem occurs
    */
   private void configTemplate() throws Exception {
      renderTemplate = true;
      renderSimple = false;

      // The form and results list are activated together because render writes them as a pair.
      listView.setActive(true);
      searchForm.setActive(true);
      simpleSearch.setActive(false);

      addChild(searchForm, "searchForm");
      addChild(listView, "listView");
   }

   /**
    * Global event fired to switch between simple search and template search
    * modes.
    * 
    * @param evt -
    *            The event
    * @throws Exception -
    *            If a problem arises
    */
   public void onSwitchSearchMode(GlobalEvent evt) throws Exception {
      // The mode parameter must be an integer string; a missing or non-numeric value throws
      // NumberFormatException before any state changes.
      String newMode = evt.request.getParameter("mode");
      int newModeInt = Integer.parseInt(newMode);

      // just return if no change
      if (newModeInt == searchMode)
         return;

      searchMode = newModeInt;
      // Persisted before reconfiguring so later requests start in the new mode.
      setModuleProperty(CURRENT_SEARCH_MODE, new Integer(searchMode));

      // Access checks and render flags are recomputed for the new mode.
      configModules();
   }

   public void render(Writer w) throws Exception {
      if (renderTemplate) {
         searchForm.render(w);
         listView.render(w);
      } else if (renderSimple) {
         simpleSearch.render(w);
      }else if( renderError ){
         errorModule.render(w);
      }
   }
   
   public static class ErrorModule extends WcmUiModule {
      public void render(Writer w) throws Exception {
         // Written as plain localized text.
         w.write(wsNoAccess.toString(locale));
      }
   }

}
