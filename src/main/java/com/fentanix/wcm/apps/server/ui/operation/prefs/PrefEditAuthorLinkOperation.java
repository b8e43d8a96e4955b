/*
 * Builds a pop-up workplace page that edits one author page link, held in the data store under the
 * "key" page parameter. initialize loads that object into itemState, picks the add or modify
 * title, and registers an inner RenderingModule plus a button bar whose Accept link submits the
 * module's form with the "Save" event. RenderingModule.render writes a form from itemState's
 * fields. The onSave, onAddRole and onRemoveRole handlers each start with getFormData, which
 * copies the submitted fields back onto itemState, so unsaved edits survive role changes. The
 * handlers change itemState directly, and nothing in this class writes it back to the data store;
 * initialize must run before any render or handler, since all of them read itemState.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.prefs.PrefSiteGeneralInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmAuthorPageLink;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements the page used to add or modify author page items.
 */
public class PrefEditAuthorLinkOperation extends WcmWorkplaceLayoutModule
{
    /**
     * Shown with wsNo in the three yes/no list boxes, whose submitted values are "true" and
     * "false".
     */
    private static final WcmString wsYes = new WcmString("server.PrefEditAuthorLinkOperation.yes", "Yes");

    private static final WcmString wsNo = new WcmString("server.PrefEditAuthorLinkOperation.no", "No");

	private static final WcmString wsLabel = new WcmString("server.PrefEditAuthorLinkOperation.label", "Item label");

	private static final WcmString wsIcon = new WcmString("server.PrefEditAuthorLinkOperation.icon", "Item icon");

	private static final WcmString wsDescription = new WcmString("server.PrefEditAuthorLinkOperation.description", "Description");

	private static final WcmString wsURL = new WcmString("server.PrefEditAuthorLinkOperation.url", "Item URL");

	private static final WcmString wsView = new WcmString("server.PrefEditAuthorLinkOperation.authorView", "Author view");

	private static final WcmString wsAuthorPageLinkSetting = new WcmString("server.PrefEditAuthorLinkOperation.settings", "Author Page Item Settings");

	private static final WcmString wsViewGeneral = new WcmString("server.PrefEditAuthorLinkOperation.general", "General Tools");

	private static final WcmString wsViewAdvanced = new WcmString("server.PrefEditAuthorLinkOperation.advanced", "Advanced Tools");

	private static final WcmString wsViewAdmin = new WcmString("server.PrefEditAuthorLinkOperation.admin", "Admin Tools");

	private static final WcmString wsUseToken = new WcmString("server.PrefEditAuthorLinkOperation.useToken", "Requires Token");

	private static final WcmString wsOpenInNewWindow = new WcmString("server.PrefEditAuthorLinkOperation.openInNewWindow", "Open in a new window");

	private static final WcmString wsAccessRoles = new WcmString("server.PrefEditAuthorLinkOperation.accessRoles", "Access Roles");

	private static final WcmString wsShowOnBanner = new WcmString("server.PrefEditAuthorLinkOperation.showOnBanner", "Show link on banner");

	private static final WcmString wsPopupWidth = new WcmString("server.PrefEditAuthorLinkOperation.popupWidth", "Pop-up window width");

	/**
	 * Labels the height row and is also passed as the field name in the height validation message.
	 */
	private static final WcmString wsPopupHeigh = new WcmString("server.PrefEditAuthorLinkOperation.popupHeight", "Pop-up window height");

	/**
	 * The {0} and {1} placeholders surround the visible button text; this class passes no values
	 * for them.
	 */
	private static final WcmString wsAccept = new WcmString("server.PrefEditAuthorLinkOperation.accept", "{0}Accept{1}");

	private static final WcmString wsClose = new WcmString("server.PrefEditAuthorLinkOperation.close", "{0}Close{1}");

	private static final WcmString wsPageTitleModify = new WcmString("server.PrefEditAuthorLinkOperation.modifyTitle", "Modify Author Page Item");

	private static final WcmString wsPageTitleAddNew = new WcmString("server.PrefEditAuthorLinkOperation.addNewTitle", "Add Author Page Item");
    
    /**
     * The link being edited, shared by this page and its RenderingModule; render and the handlers
     * use it without a null check, so the key must resolve to an author page link.
     */
    private WcmAuthorPageLink itemState;
    
    
    /**
     * Loads the edited item, sets the title, and wires the form and button bar; super.initialize
     * runs last, after all modules are added.
     */
    public void initialize() throws Exception
    {
        WcmController controller = getController();
        WcmDataStore ds = getDataStore();
        
        String key = controller.getPageParameter("key");
        // The cast fails with ClassCastException if the stored value is some other type.
        itemState = (WcmAuthorPageLink) ds.getValue(key);

        WcmTextLinksBar buttons = new WcmTextLinksBar();

        setMode(OPERATION_MODE);
        
        String add = controller.getPageParameter("add");
        // Only the exact string "true" selects the add title; "false", "TRUE" or any other value
        // shows the modify title.
        if (add.equals("true"))
        {
            setOperationTitle(wsPageTitleAddNew);
        }
        else
        {
            setOperationTitle(wsPageTitleModify);
        }
        
        //Adds all the necessary modules.
        RenderingModule renderingModule = new RenderingModule();
        addModule(renderingModule, "renderingModule");
        addModule(buttons, "buttons");
        // Registers both modules before the Save URL is requested from the rendering module below.
        registerAddedModules();

        // Builds a submit URL for the form named by getFormName with the "Save" event, matching
        // onSave; Close only runs script to close the window and submits nothing.
        String saveEvent = renderingModule.getFormSubmitUrl(renderingModule.getFormName(), "Save", null);
        buttons.addItem(wsAccept, saveEvent);
        buttons.addItem(wsClose, "javascript: window.close();");
        
        super.initialize();
    }

    /**
     * This module is used to render the author page item settings and to save
     * the changes made to them.
     */
    public class RenderingModule extends WcmUiModule
        {
        /**
         * Renders the authoring page links
         */
        public void render( Writer w )
                throws Exception
            {
            // Opens the event form that the literal closing tag at the end of render ends; every
            // input below must sit between the two.
            w.write(getEventFormTag(null));
            
            // One setting object is reused for every row; each row sets its text, value and field
            // name, then render writes it.
            WcmPreferenceSetting s = new WcmPreferenceSetting(locale);
            s.setRenderDefaultsColumn(false);
            
            // Renders the spacer.
            s.renderSpacer(w);
            
            // Renders the header.
            s.renderMainHeader(w, wsAuthorPageLinkSetting);
                    
            // Renders the start table.
            s.renderStartTable(w);
            
            // Renders the label and icon textboxes
            PrefsLabel title = itemState.getLabel();
            // This empty label is only shown; unlike the description, icon and URL below, it is
            // not stored back on itemState.
            if (title == null)
            	title = new PrefsLabel();
            
        	s.setDescriptionColumnText(wsLabel);
        	s.setTextBoxValue(title.getResource(locale));
        	s.setInputFieldName("label");
        	s.setTextFieldSize(48);
        	s.render(w);
        	
        	if (itemState.getIcon() == null)
        		itemState.setIcon("");
        	s.setDescriptionColumnText(wsIcon);
        	s.setTextBoxValue(itemState.getIcon());
        	s.setInputFieldName("icon");
        	s.setTextFieldSize(48);
        	s.render(w);
            
            PrefsLabel description = itemState.getDescription();
            if (description == null)
            	description = new PrefsLabel();
            // Stores the empty description on the item, so getFormData can later set its resource
            // for this locale.
            if (itemState.getDescription() == null)
            	itemState.setDescription(description);
        	s.setDescriptionColumnText(wsDescription);
        	s.setRenderTextArea(true);
        	s.setTextBoxValue(description.getResource(locale));
        	s.setInputFieldName("description");
        	s.render(w);
        	
            // Renders the URL textbox.
        	if (itemState.getURL() == null)
        		itemState.setURL("");
        	s.setDescriptionColumnText(wsURL);
        	s.setTextBoxValue(itemState.getURL());
        	s.setInputFieldName("url");
        	s.setTextFieldSize(48);
        	s.render(w);
        	
        	s.setDescriptionColumnText(wsView);
            s.addListBoxItem(wsViewGeneral, "general");
            s.addListBoxItem(wsViewAdvanced, "advanced");
            s.addListBoxItem(wsViewAdmin, "admin");
        	s.setSelectedListBoxItem(itemState.getView());
        	s.setInputFieldName("view");
        	s.render(w);
        	
        	s.setDescriptionColumnText(wsUseToken);
            s.addListBoxItem(wsYes, "true");
            s.addListBoxItem(wsNo, "false");
        	s.setSelectedListBoxItem(itemState.getUseToken());
        	s.setInputFieldName("useToken");
        	s.render(w);
        	
        	s.setDescriptionColumnText(wsOpenInNewWindow);
            s.addListBoxItem(wsYes, "true");
            s.addListBoxItem(wsNo, "false");
        	s.setSelectedListBoxItem(itemState.isPopup());
        	s.setInputFieldName("popup");
        	s.render(w);
        	
        	s.setDescriptionColumnText(wsShowOnBanner);
            s.addListBoxItem(wsYes, "true");
            s.addListBoxItem(wsNo, "false");
        	s.setSelectedListBoxItem(itemState.getShowOnBanner());
        	s.setInputFieldName("showOnBanner");
        	s.render(w);
        	
        	s.setDescriptionColumnText(wsPopupWidth);
        	// The form accepts 1 to 2000 for width and height; getFormData enforces that range on
        	// submit.
        	s.setTextBoxValue(itemState.getPopupWidth());
        	s.setInputFieldName("popupWidth");
        	s.setDefaultColumnText("800");
        	s.setTextFieldSize(5);
        	s.render(w);
        	
        	s.setDescriptionColumnText(wsPopupHeigh);
        	s.setTextBoxValue(itemState.getPopupHeight());
        	s.setInputFieldName("popupHeight");
        	s.setDefaultColumnText("600");
        	s.setTextFieldSize(5);
        	s.render(w);
            
            s.renderSubHeader(w, wsAccessRoles.toString(locale), null);
            
            String[] itemRoles = itemState.getRoles();
            // Passes null rather than an empty list when the item has no roles, and passes this
            // module as the last argument.
            WcmPreferenceSetting.renderSelectRoles(getController(), w, "", 
            		itemRoles != null ? Arrays.asList(itemRoles) : null, this);
        	
            // Renders the end table.
            s.renderEndTable(w);
            
            // Closes the form opened at the start of render.
            w.write("</form>\n");
            }
        
        /**
         * Saves the other form fields first; if a required field is missing, getFormData throws
         * and no role is added.
         */
        public void onAddRole( HttpServletRequest request, HttpServletResponse response )
                throws Exception
            {   
            getFormData(request);

            final String[] roles = itemState.getRoles();
            final String[] roleIds = request.getParameterValues("id");
            // A TreeSet both drops duplicates and sorts; e.g. roles {"editor","admin"} plus ids
            // {"admin","viewer"} give ["admin","editor","viewer"].
            final Set allRoles = new TreeSet();
            if (roles != null) {
                allRoles.addAll(Arrays.asList(roles));
            }
            // With no "id" values the stored roles are rewritten unchanged, apart from sorting and
            // duplicate removal.
            if (roleIds != null) {
                for(int i = 0; i < roleIds.length;i++) {
                    allRoles.add(roleIds[i]);
                }
            }
            
            final String[] newRolesArray = new String[allRoles.size()];
            allRoles.toArray(newRolesArray);

            itemState.setRoles(newRolesArray);
            }

        /**
         * Saves the form fields, then drops the single role named by the "id" parameter.
         */
        public void onRemoveRole( HttpServletRequest request, HttpServletResponse response )
                throws Exception
            {   
            getFormData(request);

            final String roleId = request.getParameter("id");
            final String[] oldRoles = itemState.getRoles();
            // A HashSet does not keep order, so the remaining roles may come back reordered;
            // removing an absent or null id leaves the set unchanged.
            final Set allRoles = new HashSet();
            if (oldRoles != null) {
               allRoles.addAll(Arrays.asList(oldRoles));
            }
            allRoles.remove(roleId);

            // Removing the last role stores an empty array, not null.
            final String[] newRolesArray = new String[allRoles.size()];
            allRoles.toArray(newRolesArray);

            itemState.setRoles(newRolesArray);
            }

        
        /**
         * Fixed form name; initialize uses it to build the Save URL, so changing it changes which
         * form Accept submits.
         */
        public String getFormName()
            {
            return "contentServicesForm";
            }
        
        /**
         * Saves the form input.
         */
        public void onSave(HttpServletRequest request, HttpServletResponse response)
            throws Exception
            {
            // Any validation exception from getFormData stops here, before the redirect.
            getFormData(request);
            
            WcmController controller = getController();

            String returnURL = controller.getPageParameter("returnUrl");

            // Redirects to the caller's returnUrl page parameter after the item has been updated.
            controller.sendRedirect(returnURL);
            }
        
        /**
         * Retrieves the form input.
         */
        private void getFormData(HttpServletRequest request)
            throws Exception
            {
        	// Label, icon, description and URL must be present, but an empty string is accepted;
        	// the view and the three yes/no values are optional.
        	String sLabel = getRequiredParameter(request, "label", wsLabel);
        	String sIcon = getRequiredParameter(request, "icon", wsIcon);
        	String sDescription = getRequiredParameter(request, "description", wsDescription);
        	String sURL = getRequiredParameter(request, "url", wsURL);
        	String sView = request.getParameter("view");
        	String sUseToken = request.getParameter("useToken");
        	String sPopup = request.getParameter("popup");
        	String sShowOnBanner = request.getParameter("showOnBanner");
        	
        	// Width and height are parsed as integers bounded to 1..2000 by the shared helper,
        	// with the field label passed for its messages.
        	int width = PrefSiteGeneralInfoPage.getRequestParameterInt(request, "popupWidth", wsPopupWidth, 1, 2000);
        	int height = PrefSiteGeneralInfoPage.getRequestParameterInt(request, "popupHeight", wsPopupHeigh, 1, 2000);
        	
        	// Only the exact value "true" sets a flag; a missing or any other value gives false,
        	// e.g. "yes" becomes false.
        	boolean useToken = sUseToken != null && sUseToken.equals("true");
        	boolean popup = sPopup != null && sPopup.equals("true");
        	boolean showOnBanner = sShowOnBanner != null && sShowOnBanner.equals("true");
        	
        	// The label and description objects are updated in place, and only their entry for the
        	// current locale is set.
        	PrefsLabel title = itemState.getLabel();
            title.setResource(locale, sLabel);
            PrefsLabel description = itemState.getDescription();
            description.setResource(locale, sDescription);
        	itemState.setIcon(sIcon);
        	itemState.setURL(sURL);
        	// The view is stored as sent, which may be null when the list box value is missing.
        	itemState.setView(sView);
        	itemState.setUseToken(useToken);
        	itemState.setPopup(popup);
        	itemState.setShowOnBanner(showOnBanner);
        	itemState.setPopupWidth(width);
        	itemState.setPopupHeight(height);
            }
        
        /**
         * Gets a required HTTP parameter from the request.
         * 
         * @param request
         * @param key
         * @param parameterName
         * @return String
         * @throws Exception
         */
        private String getRequiredParameter(HttpServletRequest request, String key, WcmString parameterName) throws Exception
        {
            // Only an absent parameter is rejected; an empty value passes.
            String value = request.getParameter(key);

            if (value == null)
            {
                // The message names the missing field through its localized label, e.g. "Field
                // Item URL is required." for the url field.
                throw new WcmException(locale, "server.WcmPrefContentServicesInfoPage.missingParameter", "Field {0} is required.", parameterName.toString(locale));
            }
            
            return value;
        }
    }
}
