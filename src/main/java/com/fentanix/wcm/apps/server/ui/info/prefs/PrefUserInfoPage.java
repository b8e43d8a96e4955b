/*
 * Lets a user view and change personal display, shortcut and email preferences, each row shown
 * beside the site-wide value that applies by default. initialize fills a page-state object from
 * the stored user preferences, or reuses one kept as a module property, and keeps a second
 * snapshot so edits can be detected. render writes one form row per setting with the state's value
 * selected. panelSave copies the posted fields back into the state, and panelFinish writes the
 * state into the user preferences, saves them and recomputes the home page URL. The input field
 * names set in render must match the parameter names read in panelSave.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.TimeZoneChoices;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.PagingConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page used to edit user preferences (also called user info).
 */
public class PrefUserInfoPage extends WcmUiModule implements WcmViewPanelInterface {

   /**
    * Obtained in initialize and later cast to WcmWorkplaceController in panelFinish, so the page
    * expects to run under that controller type.
    */
   private WcmController controller;
   private WcmWorkplaceConfig config;
   /**
    * Working copy of every preference on the page; render reads it, panelSave and
    * onRestoreDefaults replace its values, and it is stored under STATE_KEY so it survives between
    * requests to this module.
    */
   private WcmPageState state;
   /**
    * Snapshot taken when the state is first built and again after each successful panelFinish;
    * isModified compares the working state against it.
    */
   private WcmPageState original;
   /**
    * Site-wide preferences, read only to show the default column text beside each user setting.
    */
   private WcmSitePrefs sitePrefs;

   /**
    * Single row renderer reused for every row and section; it is created inactive and parented to
    * this page in initialize.
    */
   private WcmPreferenceSetting prefSetting;

   /**
    * Localisable labels: each pairs a resource key with the fallback text used for the label on
    * the page.
    */
   private static final WcmString wsDefaultListView = new WcmString("server.PrefUserInfoPage.defaultListView", "Default list view");
   private static final WcmString wsDefaultHomePageView = new WcmString("server.PrefUserInfoPage.defaultHomeSkin", "Default home skin");
   private static final WcmString wsConfirmationPageVisibility = new WcmString("server.PrefUserInfoPage.confirmationPageVisibility", "Confirmation page visibility");
   private static final WcmString wsShowFolderFilterAlwaysVisibility =
    new WcmString("server.PrefUserInfoPage.showFolderFilterVisibility", "Always show folder filtering");
   private static final WcmString wsDefaultHomePage = new WcmString("server.PrefSiteGeneralInfoPage.defaultHomePage", "Default home page");
   private static final WcmString wsSystemPropertiesState = new WcmString("server.PrefUserInfoPage.systemPropertiesState", "Show system properties view expanded");
   private static final WcmString wsDefault = new WcmString("server.PrefUserInfoPage.default", "Default");
   private static final WcmString wsDetailed = new WcmString("server.PrefUserInfoPage.detailed", "Detailed");
   private static final WcmString wsMagazine = new WcmString("server.PrefUserInfoPage.magazine", "Magazine");
   private static final WcmString wsShow = new WcmString("server.PrefUserInfoPage.show", "Show");
   private static final WcmString wsHide = new WcmString("server.PrefUserInfoPage.hide", "Hide");
   /**
    * The expand and collapse labels read Yes and No because the row asks whether the system
    * properties view is shown expanded.
    */
   private static final WcmString wsExpand = new WcmString("server.PrefUserInfoPage.expand", "Yes");
   private static final WcmString wsCollapse = new WcmString("server.PrefUserInfoPage.collapse", "No");

   private static final WcmString wsDarkBlue = new WcmString("server.PrefUserInfoPage.darkBlue", "Dark Blue");
   private static final WcmString wsWhite = new WcmString("server.PrefUserInfoPage.white", "White");
   private static final WcmString wsLightBlue = new WcmString("server.PrefUserInfoPage.liteBlue", "Light Blue");
   private static final WcmString wsGeneralSettings = new WcmString("server.PrefUserInfoPage.generalSettings", "General Settings");
   private static final WcmString wsDisplay = new WcmString("server.PrefUserInfoPage.displayHeader", "Display");
   private static final WcmString wsDateFormat = new WcmString("server.PrefUserInfoPage.dateFormat", "Date Format");
   private static final WcmString wsTimeFormat = new WcmString("server.PrefUserInfoPage.timeFormat", "Time Format");
   private static final WcmString wsShowActionIcons = new WcmString("server.PrefUserInfoPage.actionIcons", "Action Icons");
   private static final WcmString wsShowCriteriaOnResults = new WcmString("server.PrefUserInfoPage.criteriaOnResults", "Criteria for Search and History results");
   private static final WcmString wsShortcutSettings = new WcmString("server.PrefUserInfoPage.shortcutSettings", "Shortcut Settings");
   private static final WcmString wsShortcutModes = new WcmString("server.PrefUserInfoPage.shortcutModes", "Shortcut Modes");
   private static final WcmString wsBrowseShortcutMode = new WcmString("server.PrefUserInfoPage.browseSearchcutMode", "Browse Shortcut Mode");
   private static final WcmString wsSearchShortcutMode = new WcmString("server.PrefUserInfoPage.searchShortcutMode", "Search Shortcut Mode");
   private static final WcmString wsFormShortcutMode = new WcmString("server.PrefUserInfoPage.formShortcutMode", "Form Shortcut Mode");
   private static final WcmString wsTemplateShortcutMode = new WcmString("server.PrefUserInfoPage.templateShortcutMode", "Template Shortcut Mode");
   private static final WcmString wsShowGroup = new WcmString("server.PrefUserInfoPage.showGroup", "Show Group");
   private static final WcmString wsShowIndividual = new WcmString("server.PrefUserInfoPage.showEach", "Show Each Shortcut");
   private static final WcmString wsDefaultSettings = new WcmString("server.PrefUserInfoPage.defaultColHeader", "Default Settings");
   private static final WcmString wsEmailSettings = new WcmString("server.PrefUserInfoPage.emailSettings", "Email Settings");
   private static final WcmString wsEmailAddress = new WcmString("server.PrefUserInfoPage.emailAddress", "Email Address");
   private static final WcmString wsMagazinePageSize = new WcmString("server.PrefSiteGeneralInfoPage.magazinePageSize", "Magazine list view page size");
   private static final WcmString wsDetailedPageSize = new WcmString("server.PrefSiteGeneralInfoPage.detailedPageSize", "Detailed list view page size");
   private static final WcmString wsTimeZoneID = new WcmString("server.PrefSiteGeneralInfoPage.timeZoneID", "Time Zone");
   private static final WcmString wsClientTimeZone = new WcmString("server.PrefSiteGeneralInfoPage.clientTimeZone", "Browser Time Zone");
   private static final WcmString wsServerTimeZone = new WcmString("server.PrefSiteGeneralInfoPage.serverTimeZone", "AE Server Time Zone");

   /**
    * Module property keys under which the snapshot and the working state are kept between
    * requests.
    */
   private static final String ORIGINAL_KEY = "original";
   private static final String STATE_KEY = "state";

   /**
    * Must run before render or any panel callback, since every other method relies on the fields
    * it sets.
    */
   public void initialize() throws Exception {
      this.controller = getController();
      this.config = WcmWorkplaceConfig.getInstance(controller);
      sitePrefs = config.getSitePrefs();
      // A state left from an earlier request, including one replaced by onRestoreDefaults, is
      // reused so unsaved edits are kept.
      state = (WcmPageState) getModuleProperty(STATE_KEY);
      if (state == null) {
         state = new WcmPageState();
         // First visit: each setting starts from the user's stored preference.
         WcmUserPrefs userPrefs = config.getUserPrefs();
         state.listViewMode = userPrefs.getListViewMode();
         state.displayConfirmation = userPrefs.getConfirmView();
         state.expandSystemProperties = userPrefs.getExpandSystemProperties();
         state.showFolderFilterAlways = userPrefs.getShowFolderFilterAlways();
         state.dateFormat = userPrefs.getDateFormat();
         state.timeFormat = userPrefs.getTimeFormat();
         state.timeZoneID = userPrefs.getTimeZoneID();
         state.showActionIcons = userPrefs.getShowActionIcons();
         state.showCriteriaOnResults = userPrefs.getShowCriteriaOnResults();
         state.homePageView = userPrefs.getHomePageView();
         state.browseShortcutsMode = userPrefs.getBrowseShortcutsMode();
         state.searchShortcutsMode = userPrefs.getSearchShortcutsMode();
         state.formsShortcutsMode = userPrefs.getFormsShortcutsMode();
         state.templateShortcutsMode = userPrefs.getTemplateShortcutsMode();
         state.emailAddress = userPrefs.getEmailAddress();
         state.homePage = userPrefs.getHomePage();
         state.magazinePageSize = userPrefs.getMagazinePageSize();
         state.detailedPageSize = userPrefs.getDetailedPageSize();
         setModuleProperty(STATE_KEY, state);
      }
      // The snapshot is only taken when none exists, so it reflects the stored values rather than
      // any edits carried in the reused state.
      original = (WcmPageState) getModuleProperty(ORIGINAL_KEY);
      if (original == null) {
         // WcmPageState fields are primitives and Strings, so the shallow clone is independent of
         // later changes to state.
         original = (WcmPageState) state.clone();
         setModuleProperty(ORIGINAL_KEY, original);
      }

      prefSetting = new WcmPreferenceSetting();
      prefSetting.setParent(this);
      // Created inactive; the rows are produced by the explicit render calls in render rather than
      // by the module framework.
      prefSetting.setActive(false);

      // Called last so the base class initializes after this page's fields and the row renderer
      // are set up.
      super.initialize();
   }

   /**
    * Writes one form holding three tables: general settings, shortcut settings and email settings.
    * Each row follows the same steps: description text, list items, the selected value from state,
    * the input field name, the default column text, then render(w). A new row's items are added
    * only after the previous row is rendered, so those steps must stay in that order.
    */
   public void render(Writer w) throws Exception {
      // Generate dynamic options and form previous set data for general header
      w.write(getEventFormTag(null));
      // Adds hidden fields carrying the browser time zone to this form, named after getFormName,
      // so a Browser Time Zone choice can be resolved when the form is posted.
      w.write(ClientTimeZoneUtil.getTimeZoneHiddenFields(getFormName(), null));

      prefSetting.renderMainHeader(w, wsGeneralSettings);
      prefSetting.renderStartTable(w);

      // Insert the subheader into the table
      prefSetting.renderSubHeader(w, wsDisplay, wsDefaultSettings);

      // Add information for Default Home Page
      prefSetting.setDescriptionColumnText(wsDefaultHomePage);
      // Add dynamic listbox items
      WcmDataStore ds = controller.getDataStore();
      // Home page choices are the primary page anchors; each anchor id is the value posted as
      // startPage.
      List items = WcmWorkplaceLayoutModule.getPrimaryPageAnchors(ds);
      // Maps anchor id to its localized label so the site's default home page id can be shown by
      // label. If the site's id is not among the anchors, the lookup gives null as the default
      // text.
      Hashtable itemsTable = new Hashtable();
      // The empty value stands for Default, so choosing it posts an empty startPage.
      prefSetting.addListBoxItem(wsDefault.toString(locale), "");
      for (int i = 0, size = items.size(); i < size; i++) {
         WcmAnchor a = (WcmAnchor) items.get(i);
         String label = a.getLabel(locale);
         String id = a.getId();
         prefSetting.addListBoxItem(label, id);
         itemsTable.put(id, label);
      }
      // Selects the anchor whose id equals the stored home page; an empty or null value should
      // match the Default entry.
      prefSetting.setSelectedListBoxItem(state.homePage);
      prefSetting.setInputFieldName("startPage");

      // Add default text
      prefSetting.setDefaultColumnText((String) itemsTable.get(sitePrefs.getHomePage()));

      prefSetting.render(w);

      // Add information for Default List View
      prefSetting.setDescriptionColumnText(wsDefaultListView);
      // List view values: 0 is Default, 1 Detailed, 2 Magazine.
      prefSetting.addListBoxItem(wsDefault, 0); //Default
      prefSetting.addListBoxItem(wsDetailed, 1);
      prefSetting.addListBoxItem(wsMagazine, 2); //Magazine

      prefSetting.setSelectedListBoxItem(state.listViewMode);
      prefSetting.setInputFieldName("listViewMode");

      // Add default text
      if (sitePrefs.getListViewMode() == 1) {
         // Any site list view mode other than 1 is shown as Magazine in the default column.
         prefSetting.setDefaultColumnText(wsDetailed);
      } else {
         prefSetting.setDefaultColumnText(wsMagazine);
      }

      prefSetting.render(w);

      // Add information for Default Home Page View
      prefSetting.setDescriptionColumnText(wsDefaultHomePageView);
      // Home skin has no Default entry; its values run 1 to 3 and the default column always shows
      // White.
      prefSetting.addListBoxItem(wsWhite, 1); // White
      prefSetting.addListBoxItem(wsDarkBlue, 2); // Dark Blue
      prefSetting.addListBoxItem(wsLightBlue, 3); // Light Blue

      prefSetting.setSelectedListBoxItem(state.homePageView);
      prefSetting.setInputFieldName("homePageView");

      // Add default text
      prefSetting.setDefaultColumnText(wsWhite);

      prefSetting.render(w);

      //	Add information for Display Confirmation View
      prefSetting.setDescriptionColumnText(wsConfirmationPageVisibility);
      // Confirmation page values: 0 Default, 1 Show, 2 Hide; the default column below shows
      // whichever of these the site uses.
      prefSetting.addListBoxItem(wsDefault, 0); //Default
      prefSetting.addListBoxItem(wsShow, 1);
      prefSetting.addListBoxItem(wsHide, 2);

      prefSetting.setSelectedListBoxItem(state.displayConfirmation);
      prefSetting.setInputFieldName("displayConfirmation");

      // Add default text
      if (sitePrefs.getConfirmView() == 1) {
         prefSetting.setDefaultColumnText(wsShow);
      }
      else if (sitePrefs.getConfirmView() == 2) {
         prefSetting.setDefaultColumnText(wsHide);
      }
      else if (sitePrefs.getConfirmView() == 0) {
         prefSetting.setDefaultColumnText(wsDefault);
      }

      prefSetting.render(w);

      // Add information for Expand System Properties View
      prefSetting.setDescriptionColumnText(wsSystemPropertiesState);
      prefSetting.addListBoxItem(wsDefault, 0); //Default
      prefSetting.addListBoxItem(wsExpand, 1); //Expand
      prefSetting.addListBoxItem(wsCollapse, 2); //Collapse

      prefSetting.setSelectedListBoxItem(state.expandSystemProperties);
      prefSetting.setInputFieldName("expandSystemProperties");

      // Add default text
      if (sitePrefs.getExpandSystemProperties() == 1) {
         prefSetting.setDefaultColumnText(wsExpand);
      }
      else if (sitePrefs.getExpandSystemProperties() == 2) {
         prefSetting.setDefaultColumnText(wsCollapse);
      }
      else if (sitePrefs.getExpandSystemProperties() == 0) {
         prefSetting.setDefaultColumnText(wsDefault);
      }

      prefSetting.render(w);

      // Add information for the date format
      String[] formats = DateTimeControl.getDateStyleStrings(getController().getClientLocale());
      // Date format values are the index into the locale's date style strings, with -1 for
      // Default; with three styles the posted values would be -1, 0, 1 and 2.
      prefSetting.setDescriptionColumnText(wsDateFormat);
      prefSetting.addListBoxItem(wsDefault.toString(locale), String.valueOf(-1)); //Default
      for (int i = 0; i < formats.length; i++) {
         prefSetting.addListBoxItem(formats[i], String.valueOf(i));
      }

      prefSetting.setSelectedListBoxItem(state.dateFormat);
      prefSetting.setInputFieldName("dateFormat");

      // Add default text
      prefSetting.setDefaultColumnText(formats[sitePrefs.getDateFormat()]);

      // The default column indexed formats with the site's date format, so that value has to lie
      // between 0 and formats.length minus 1.
      prefSetting.render(w);

      // Add information for the time format
      formats = DateTimeControl.getTimeStyleStrings(getController().getClientLocale());
      prefSetting.setDescriptionColumnText(wsTimeFormat);
      // Same scheme as the date format, using the time style strings of the client locale; formats
      // is reused for them, and the site's time format is used as an index into this array.
      prefSetting.addListBoxItem(wsDefault.toString(locale), String.valueOf(-1)); //Default
      for (int i = 0; i < formats.length; i++) {
         prefSetting.addListBoxItem(formats[i], String.valueOf(i));
      }

      prefSetting.setSelectedListBoxItem(state.timeFormat);
      prefSetting.setInputFieldName("timeFormat");

      // Add default text
      prefSetting.setDefaultColumnText(formats[sitePrefs.getTimeFormat()]);

      prefSetting.render(w);

      // Add information for the time zone
      List timeZoneChoices = TimeZoneChoices.getTimeZoneChoices(locale);
      prefSetting.setDescriptionColumnText(wsTimeZoneID);
      // Three special values come before the real time zone IDs: Default, the browser's zone and
      // the server's zone. They are posted as these literal strings and stored as the time zone
      // ID.
      prefSetting.addListBoxItem(wsDefault.toString(locale), "useDefaultTimeZone"); //Default
      prefSetting.addListBoxItem(wsClientTimeZone.toString(locale), "useClientTimeZone"); //ClientTimeZoneOption
      prefSetting.addListBoxItem(wsServerTimeZone.toString(locale), "useServerTimeZone"); //ServerTimeZoneOption

      // Each choice contributes its display name as label and its time zone ID as the posted
      // value.
      for (Iterator i = timeZoneChoices.iterator(); i.hasNext(); ) {
         TimeZoneChoices.Choice choice = (TimeZoneChoices.Choice) i.next();
         prefSetting.addListBoxItem(choice.getDisplayName(), choice.getID());
      }

      prefSetting.setSelectedListBoxItem(state.timeZoneID);
      prefSetting.setInputFieldName("timeZoneID");

      // Add default text
      if (sitePrefs.useClientTimeZone()) {
         prefSetting.setDefaultColumnText(wsClientTimeZone);
      }
      else if (sitePrefs.useServerTimeZone()) {
         prefSetting.setDefaultColumnText(wsServerTimeZone);
      }
      else {
         // When the site uses neither the browser nor the server zone, its stored ID is shown by
         // name; java.util.TimeZone gives GMT for an ID it does not recognise.
         prefSetting.setDefaultColumnText(TimeZone.getTimeZone(sitePrefs.getTimeZoneID()).getDisplayName(locale));
      }
      prefSetting.render(w);

      //	Add information for Show Action Icons View
      prefSetting.setDescriptionColumnText(wsShowActionIcons);
      // Posted as the strings true and false, which getRequestParameterBoolean turns back into a
      // boolean; the default column always shows Show.
      prefSetting.addListBoxItem(wsShow, "true");
      prefSetting.addListBoxItem(wsHide, "false");

      prefSetting.setSelectedListBoxItem(state.showActionIcons);
      prefSetting.setInputFieldName("showActionIcons");

      // Add default text
      prefSetting.setDefaultColumnText(wsShow);

      prefSetting.render(w);

      // Add show criteria on results option
      prefSetting.setDescriptionColumnText(wsShowCriteriaOnResults);
      prefSetting.addListBoxItem(wsShow, "true");
      prefSetting.addListBoxItem(wsHide, "false");

      prefSetting.setSelectedListBoxItem(state.showCriteriaOnResults);
      prefSetting.setInputFieldName("showCriteriaOnResults");

      prefSetting.setDefaultColumnText(wsShow);

      prefSetting.render(w);

      //Add Show Folder Filter Always option
      prefSetting.setDescriptionColumnText(wsShowFolderFilterAlwaysVisibility);
      // Folder filter values: 0 Default, 1 Show, 2 Hide; the site setting is a boolean, so its
      // default column shows only Show or Hide.
      prefSetting.addListBoxItem(wsDefault, 0); //Default
      prefSetting.addListBoxItem(wsShow, 1);
      prefSetting.addListBoxItem(wsHide, 2);

      prefSetting.setSelectedListBoxItem(state.showFolderFilterAlways);
      prefSetting.setInputFieldName("showFolderFilterAlways");

      // Add default text
      if (sitePrefs.getShowFolderFilterAlways()) {
         prefSetting.setDefaultColumnText(wsShow);
      }
      else {
         prefSetting.setDefaultColumnText(wsHide);
      }

      prefSetting.render(w);

      //Add page size option for magazine list view
      String[] sizes = PagingConfig.getPageSizes();

      prefSetting.setDescriptionColumnText(wsMagazinePageSize);
      // Page size value 0 stands for Default; every other entry uses the size text as both label
      // and value, and panelSave parses it as an int.
      prefSetting.addListBoxItem(wsDefault, "0");
      for (int i = 0; i < sizes.length; i++) {
         String sizeText = sizes[i];
         prefSetting.addListBoxItem(sizeText, sizeText);
      }

      // The stored size is passed as an int while the entries were added as strings; the selection
      // depends on how the row renderer matches them.
      prefSetting.setSelectedListBoxItem(state.magazinePageSize);
      prefSetting.setInputFieldName("magazinePageSize");

      // Add default text based on site preferences
      prefSetting.setDefaultColumnText(sitePrefs.getMagazinePageSize());

      prefSetting.render(w);

      //Add page size option for detailed list view
      prefSetting.setDescriptionColumnText(wsDetailedPageSize);
      // Same page size list and rules as the magazine row, reusing the sizes array.
      prefSetting.addListBoxItem(wsDefault, "0");
      for (int i = 0; i < sizes.length; i++) {
         String sizeText = sizes[i];
         prefSetting.addListBoxItem(sizeText, sizeText);
      }

      prefSetting.setSelectedListBoxItem(state.detailedPageSize);
      prefSetting.setInputFieldName("detailedPageSize");

      // Add default text based on site preferences
      prefSetting.setDefaultColumnText(sitePrefs.getDetailedPageSize());

      prefSetting.render(w);

      // Closes the general settings table before the shortcut section starts its own header and
      // table.
      prefSetting.renderEndTable(w);

      // Insert the spacer into the table
      prefSetting.renderSpacer(w);

      prefSetting.renderMainHeader(w, wsShortcutSettings);
      prefSetting.renderStartTable(w);

      // Insert the subheader into the table
      prefSetting.renderSubHeader(w, wsShortcutModes, wsDefaultSettings);

      // Add information for the Browse Shortcut
      prefSetting.setDescriptionColumnText(wsBrowseShortcutMode);
      // Shortcut mode values are not in list order: 0 Show Group, 2 Show Each Shortcut, 1 Hide.
      // The default column always shows Show Group.
      prefSetting.addListBoxItem(wsShowGroup, 0);
      prefSetting.addListBoxItem(wsShowIndividual, 2);
      prefSetting.addListBoxItem(wsHide, 1);

      prefSetting.setSelectedListBoxItem(state.browseShortcutsMode);
      prefSetting.setInputFieldName("browseShortcutsMode");
      // Add default text
      prefSetting.setDefaultColumnText(wsShowGroup);

      prefSetting.render(w);

      // Add information for the Search Shortcut
      prefSetting.setDescriptionColumnText(wsSearchShortcutMode);
      prefSetting.addListBoxItem(wsShowGroup, 0);
      prefSetting.addListBoxItem(wsShowIndividual, 2);
      prefSetting.addListBoxItem(wsHide, 1);

      prefSetting.setSelectedListBoxItem(state.searchShortcutsMode);
      prefSetting.setInputFieldName("searchShortcutsMode");
      // Add default text
      prefSetting.setDefaultColumnText(wsShowGroup);

      prefSetting.render(w);

      // Add information for the Forms Shortcut
      prefSetting.setDescriptionColumnText(wsFormShortcutMode);
      // Form and template shortcuts offer only Show Group (0) and Hide (1).
      prefSetting.addListBoxItem(wsShowGroup, 0);
      prefSetting.addListBoxItem(wsHide, 1);

      prefSetting.setSelectedListBoxItem(state.formsShortcutsMode);
      prefSetting.setInputFieldName("formsShortcutsMode");
      // Add default text
      prefSetting.setDefaultColumnText(wsShowGroup);

      prefSetting.render(w);

      // Add information for the Template Shortcut
      prefSetting.setDescriptionColumnText(wsTemplateShortcutMode);
      prefSetting.addListBoxItem(wsShowGroup, 0);
      prefSetting.addListBoxItem(wsHide, 1);

      prefSetting.setSelectedListBoxItem(state.templateShortcutsMode);
      prefSetting.setInputFieldName("templateShortcutsMode");
      // Add default text
      prefSetting.setDefaultColumnText(wsShowGroup);

      prefSetting.render(w);

      prefSetting.renderEndTable(w);

      // Insert the spacer into the table
      prefSetting.renderSpacer(w);

      prefSetting.renderMainHeader(w, wsEmailSettings);
      prefSetting.renderStartTable(w);

      // Add text box for email address
      prefSetting.setInputFieldName("emailAddress");
      // A null stored address is shown as an empty text box.
      prefSetting.setTextBoxValue(state.emailAddress == null ? "" : state.emailAddress);
      prefSetting.setDescriptionColumnText(wsEmailAddress);

      prefSetting.render(w);

      // The form element closed next was opened by getEventFormTag at the start, so every row
      // above is posted together.
      prefSetting.renderEndTable(w);
      //	end the form section
      w.write("</form>\n");
   }

   /**
    * Gets the form name
    */
   public String getFormName() {
      // Also used to name the hidden time zone fields, so the two must refer to the same form.
      return "userPrefsForm";
   }

   public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Reads each row by the input field name given in render; the order of reads does not
      // matter, but the first invalid integer raises a WcmException and leaves the earlier fields
      // already updated.
      state.homePage = getRequestParameter(request, "startPage");
      // Every int field is required: an empty or missing parameter raises the missing-value
      // exception and a non-numeric one the invalid-integer exception.
      state.listViewMode = getRequestParameterInt(request, "listViewMode");
      state.homePageView = getRequestParameterInt(request, "homePageView");
      state.displayConfirmation = getRequestParameterInt(request, "displayConfirmation");
      state.expandSystemProperties = getRequestParameterInt(request, "expandSystemProperties");
      state.showFolderFilterAlways = getRequestParameterInt(request, "showFolderFilterAlways");
      state.dateFormat = getRequestParameterInt(request, "dateFormat");
      state.timeFormat = getRequestParameterInt(request, "timeFormat");
      // Stored as posted, which may be a real zone ID or one of the three special values from
      // render.
      state.timeZoneID = getRequestParameter(request, "timeZoneID");
      // Posted as true or false; anything else, including a missing parameter, reads as false.
      state.showActionIcons = getRequestParameterBoolean(request, "showActionIcons");
      state.showCriteriaOnResults = getRequestParameterBoolean(request, "showCriteriaOnResults");
      state.magazinePageSize = getRequestParameterInt(request, "magazinePageSize");
      state.detailedPageSize = getRequestParameterInt(request, "detailedPageSize");

      state.browseShortcutsMode = getRequestParameterInt(request, "browseShortcutsMode");
      state.searchShortcutsMode = getRequestParameterInt(request, "searchShortcutsMode");
      state.formsShortcutsMode = getRequestParameterInt(request, "formsShortcutsMode");
      state.templateShortcutsMode = getRequestParameterInt(request, "templateShortcutsMode");

      state.emailAddress = getRequestParameter(request, "emailAddress");

   }


   /**
    * Returns the raw value, or null when the request has no such parameter.
    */
   private static String getRequestParameter(HttpServletRequest request, String key) throws Exception {
      String value = request.getParameter(key);
      return value;
   }

   private int getRequestParameterInt(HttpServletRequest request, String key)
    throws Exception {
      // Examples: "2" gives 2; "" or a missing parameter raises the missing-value message naming
      // the key; "12a" raises the invalid-integer message naming the value.
      String sValue = getRequestParameter(request, key);
      if (sValue == null || sValue.length() == 0)
         throw new WcmException(locale, "server.PrefUserInfoPage.missingValue", "You must enter a value for {0}", key);
      try {
         int nValue = Integer.parseInt(sValue);
         return nValue;
      }
      catch (NumberFormatException e) {
         // The parse failure is replaced by a localized WcmException carrying the rejected text.
         throw new WcmException(locale, "server.PrefUserInfoPage.invalidInteger", "Invalid integer value: {0}", sValue);
      }
   }

   /**
    * The comparison is exact and case-sensitive: "true" gives true, while "TRUE", "yes" or null
    * give false.
    */
   public static boolean getRequestParameterBoolean(HttpServletRequest request, String key)
    throws Exception {
      String value = getRequestParameter(request, key);
      return ((value != null) && (value.equals("true")));
   }

   public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Copies every state field into the user preferences; saveUserPreferences runs only after
      // all of them are set.
      WcmUserPrefs userPrefs = config.getUserPrefs();
      userPrefs.setListViewMode(state.listViewMode);
      userPrefs.setHomePageView(state.homePageView);
      userPrefs.setConfirmView(state.displayConfirmation);
      userPrefs.setExpandSystemProperties(state.expandSystemProperties);
      userPrefs.setShowFolderFilterAlways(state.showFolderFilterAlways);
      userPrefs.setDateFormat(state.dateFormat);
      userPrefs.setTimeFormat(state.timeFormat);
      userPrefs.setTimeZoneID(state.timeZoneID);
      userPrefs.setShowActionIcons(state.showActionIcons);
      userPrefs.setShowCriteriaOnResults(state.showCriteriaOnResults);
      userPrefs.setBrowseShortcutsMode(state.browseShortcutsMode);
      userPrefs.setSearchShortcutsMode(state.searchShortcutsMode);
      userPrefs.setFormsShortcutsMode(state.formsShortcutsMode);
      userPrefs.setTemplateShortcutsMode(state.templateShortcutsMode);
      userPrefs.setEmailAddress(state.emailAddress);
      userPrefs.setHomePage(state.homePage);
      userPrefs.setMagazinePageSize(state.magazinePageSize);
      userPrefs.setDetailedPageSize(state.detailedPageSize);
      // The snapshot is taken before saving, so isModified reports false from here on even if the
      // save below throws.
      original = (WcmPageState) state.clone();
      setModuleProperty(ORIGINAL_KEY, original);
      config.saveUserPreferences();
      // Recalculate the home page URL
      WcmWorkplaceController controller = (WcmWorkplaceController) this.controller;
      // The home page URL depends on the stored startPage choice, so it is recomputed after the
      // save.
      controller.resetHomePageUrl();
   }

   public boolean isModified() throws Exception {
      // Compares the text form of both states; for example, an email address that was null and is
      // now posted empty gives the same text, so it counts as unchanged.
      return !state.equals(original);
   }

   public boolean isApplyButtonRequired() throws Exception {
      // The page always asks for an Apply button.
      return true;
   }

   public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Set new page state
      state = new WcmPageState();
      // Only these four fields get explicit defaults; the other ints become 0 and the other
      // Strings null. Through render's value tables that means Default for most rows and Show
      // Group for shortcut modes.
      state.showActionIcons = true;
      state.showCriteriaOnResults = true;
      state.dateFormat = -1;
      state.timeFormat = -1;
      // This literal must match the Default time zone entry added in render.
      state.timeZoneID = "useDefaultTimeZone";
      // Only the working state is replaced; the snapshot stays, so isModified reports a change
      // until panelFinish runs.
      setModuleProperty(STATE_KEY, state);
   }

   /**
    * Holds every value shown on the page in public fields, since toString reads them through
    * reflection. Equality and copying both go through the fields' values rather than
    * field-by-field code.
    */
   private static class WcmPageState implements Cloneable {
      public int listViewMode;
      public int homePageView;
      public int magazinePageSize;
      public int detailedPageSize;
      public int displayConfirmation;
      public int expandSystemProperties;
      public int dateFormat;
      public int timeFormat;
      public String timeZoneID;
      public int showFolderFilterAlways;
      public boolean showActionIcons;
      public boolean showCriteriaOnResults;
      public int searchShortcutsMode;
      public int browseShortcutsMode;
      public int formsShortcutsMode;
      public int templateShortcutsMode;
      public String emailAddress;
      public String homePage;

      /**
       * Computed once per class; getFields returns only public fields, so a field added here must
       * be public to count in equality.
       */
      private static Field[] myFields = WcmPageState.class.getFields();

      /**
       * Concatenates the values of all non-null fields with no separator, in the order getFields
       * returned them. For example, listViewMode 1 and homePageView 2 add "1" then "2" next to
       * each other.
       */
      public String toString() {
         StringBuffer sb = new StringBuffer(100);

         Field field;
         Object value;

         for (int i = 0; i < myFields.length; i++) {
            field = myFields[i];
            try {
               value = field.get(this);
               // Null String fields add nothing, so a null field and an empty string give the same
               // text.
               if (value != null)
                  sb.append(value);
            }
            catch (IllegalAccessException iae) {
            }
         }

         String result = sb.toString();
         return result;
      }

      public boolean equals(Object o) {
         if (o instanceof WcmPageState) {
            // Two states are equal when their concatenated text matches.
            return toString().equals(o.toString());
         }
         return false;
      }

      /**
       * Object.clone copies each field; because every field is a primitive or an immutable String,
       * the copy shares nothing that can change.
       */
      public Object clone() throws CloneNotSupportedException {
         return super.clone();
      }
   }
}
