/*
 * Edits one portal page's label, description, portlet layout and access roles, then on Accept puts
 * it into a page list held in the data store. initialize picks the user or site page list from the
 * homePageMode page parameter and takes the page either from the "page" module property or by
 * pageId, working on a clone of the list entry or on a new page. Access roles live in the site
 * prefs restricted feature "groupRolesId" and are copied into the page after each add or remove.
 * render draws the form through one reused WcmPreferenceSetting, whose links submit events back to
 * the on* handlers. Accept and Close both run cleanup and then redirect to the returnUrl page
 * parameter.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.PortletUtil;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefsHomePagePortlet;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the Info component for myWorkplace preference Portal pages. The page
 * has sections for specifying basic information about the page, selecting the
 * layout, and setting access rights. Within the selecting the layout section,
 * the user can click "Design Page" to open a popup window to specify the layout
 * of the portlets on the page.
 */
public class PrefPortalPageInfo extends WcmUiModule {
	private static final WcmString wsLabel = new WcmString(
			"server.PrefPortalPagesInfo.Label",
			"Page Name");

	private static final WcmString wsDescription = new WcmString(
			"server.PrefPortalPagesInfo.description",
			"Description");

	private static final WcmString wsDesignPage = new WcmString(
			"server.PrefPortalPagesInfo.DesignPage",
			"Design Page");

	private static final WcmString wsDesignPageLayout = new WcmString(
			"server.PrefPortalPagesInfo.designPageLayout",
			"Design Page Layout");

	private static final WcmString wsSelectRoles = new WcmString(
			"server.PrefPortalPagesInfo.selectRoles",
			"Select access roles");

	private static final WcmString wsRemoveGroup = new WcmString(
			"server.PrefPortalPagesInfo.RemoveGroup",	"remove"
			);

	private static final WcmString wsEveryOne = new WcmString(
			"server.PrefPortalPagesInfo.everyone",	"Everyone"
			);

	private static final WcmString wsAddNew = new WcmString(
			"server.PrefPortalPagesInfo.addNewPage",
			"Add New Page");

	private static final WcmString wsAccept = new WcmString(
			"server.PrefPortalPagesInfo.accept",
			"To proceed with changes, click {0}Accept{1}");

	private static final WcmString wsClose = new WcmString(
			"server.PrefPortalPagesInfo.close",	"To exit Design Page, click {0}Close{1}");

	private WcmWorkplaceConfig config;
	private WcmSitePrefs sitePrefs;
	private WcmUserPrefs userPrefs;
	/**
	 * onAccept edits this list in place; when the data store holds no list, it is a fresh empty
	 * list that this module never stores back.
	 */
	private List pageList;
	private WcmDataStore ds;
	/**
	 * Replaced in initialize by the homePageMode parameter: "user" or "siteprefs" picks the page
	 * list and the lockdown flag, and any mode other than "user" shows the roles row.
	 */
	private String mode = "user";
	/**
	 * The page being edited, kept both as module property "page" and in the data store under
	 * "_homePagesState"; a new page has no id until onAccept gives it one.
	 */
	private PrefPortalPage page;
	// may be for ever false
	private boolean readonly = false;
	private AccessRoles roles;
	private WcmTextLinksBar linksBar;
	/**
	 * One setting control reused for every form row, so each row must reset the flags it depends
	 * on before calling render.
	 */
	private WcmPreferenceSetting setting;

	/**
	 * onAddSecurity passes getName() as selectEventTarget, so the name set here is where the roles
	 * popup sends its AddRoles event.
	 */
	public PrefPortalPageInfo() throws Exception {
		setName("PrefPortalPageInfo");
	}

	public void initialize() throws Exception {
		config = WcmWorkplaceConfig.getInstance(getController());
		ds = getController().getDataStore();
		roles = AccessRoles.getInstance(ds);

		sitePrefs = config.getSitePrefs();
		userPrefs = config.getUserPrefs();

		// For a mode other than "user" or "siteprefs", no list is read and pageList becomes an
		// empty list below.
		mode = getController().getPageParameter("homePageMode");
		if (mode.equalsIgnoreCase("user"))
			pageList = (List) ds.getValue("_myworkplaceUserPagelistKey");
		else if (mode.equalsIgnoreCase("siteprefs"))
			pageList = (List) ds.getValue("_myworkplaceSitePagelistKey");

		if (pageList == null)
			pageList = new ArrayList();

		// Check to see if this is a restart.
		PrefPortalPage tmpPage = (PrefPortalPage) getModuleProperty("page");

		// getPageFromId runs only when no page was saved in the module property, and it also loads
		// that page's roles into the groupRolesId feature.
		if (tmpPage == null)
			tmpPage = getPageFromId(getController().getPageParameter("pageId"));

		// A new page starts with no roles, so the roles row shows "Everyone", and it gets the
		// default "Add New Page" label.
		if (tmpPage == null) {
			// Create a new page
			sitePrefs.getRestrictedFeature("groupRolesId").setRoles(null);
			page = new PrefPortalPage();
			page.setLabel(wsAddNew.toString(locale));
			page.setDescription("");
			setModuleProperty("page", page);
		}
		else {
			// Edits go to the clone; the entry in pageList is swapped for it only in onAccept, so
			// Close leaves the list as it was.
			page = (PrefPortalPage) tmpPage.clone();
			setModuleProperty("page", page);
		}

		// Save page state in DataStore (for design page)
		ds.setValue("_homePagesState", page);

		linksBar = new WcmTextLinksBar();
		addChild(linksBar, "TextLinksBar");

		// The event names Accept and Close match the onAccept and onClose handlers below.
		String url = getFormSubmitUrl(getFormName(), "Accept", null);
		linksBar.addItem(wsAccept.toString(locale),	url);
		url = getFormSubmitUrl(getFormName(), "Close", null);
		linksBar.addItem(wsClose.toString(locale), url);

		setting = new WcmPreferenceSetting();
		setting.setParent(this);
		// for info components- this should always be false
		setting.setActive(false);
		// initialize sub-modules
		super.initialize();
	}

	/**
	 * Clearing "page" makes the next initialize look the page up by pageId again instead of
	 * reusing this edit; "label" and "description" hold unsaved text set by onRemoveRole.
	 */
	public void cleanup() throws Exception {
		// clear manual module properties
		setModuleProperty("page", null);
		setModuleProperty("label", null);
		setModuleProperty("description", null);
		// clear page state
		if (ds != null)
			ds.remove("_homePagesState");
	}

	/**
	 * Linear search by id; returns null for a null id or no match, and then leaves the roles
	 * feature untouched.
	 */
	private PrefPortalPage getPageFromId(String pageId) {
		PrefPortalPage returnPage = null;
		if (pageId != null) {
			for (int i = 0, len = pageList.size(); i < len; i++) {
				PrefPortalPage iPage = (PrefPortalPage) pageList.get(i);
				if (iPage.getId().equals(pageId)) {
					returnPage = iPage;
					// Load the roles for this page
					WcmSitePrefs.RestrictedFeature prefs = sitePrefs.getRestrictedFeature("groupRolesId");
					// The roles are copied into a new array so the feature and the page never hold
					// the same array; a null or empty role list clears the feature to null.
					String[] lst = returnPage.getAccessRoles();
					if (lst != null && 
							lst.length > 0){
						String[] dst = new String[lst.length];
						for(int j=0; j<lst.length; j++){
							dst[j] = lst[j];
						}
						prefs.setRoles(dst);
						return returnPage;
					}
					prefs.setRoles(null);
					return returnPage;
				}
			}
		}
		return returnPage;
	}

	public void onDesign(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Save off the page properties
		if (page != null) {
			// Saved before the popup opens so typed text survives it; an empty label throws here
			// and no popup opens.
			String sLabel = getRequiredParameter(request, "label", wsLabel);

			String sDescription = request.getParameter("description");

			page.setLabel(sLabel);
			page.setDescription(sDescription);
			// Cleared so render shows the page's own label and description rather than older text
			// from onRemoveRole.
			setModuleProperty("label", null);
			setModuleProperty("description", null);
		}

		String returnUrl = null;

		// For user and siteprefs modes the popup returns through WcmCloseWindow.jsp with this
		// page's URL as refreshUrl; for other modes it returns to the event URL.
		if (mode.equalsIgnoreCase("user") || 
				mode.equalsIgnoreCase("siteprefs")) {
			returnUrl = new StringBuffer()
			.append(getBasePath())
			.append("/WcmCloseWindow.jsp")
			.append("?" + "refreshUrl" + "=")
			.append(URLEncoder.encode(getPageUrl(null)))
			.toString();
		} 	else {
			returnUrl = getEventUrl();
		}
		// Design popup URL carrying the popup mode, the encoded return URL, the page label as
		// display name and the readonly flag.
		String url =
			new StringBuffer()
			.append(getBasePath())
			.append("/portlets/PortalPageDesign.jsp")
			.append("?")
			.append("windowIdMode").append("=").append("CREATE_POPUP").append("&")
			.append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(returnUrl)).append("&")
			.append("displayName").append("=").append(WcmEncodingUtil.encodeLabel(page.getLabel()))
			.append("&")
			.append("readonly").append("=").append(readonly ? "true" : "false")
			.toString();

		getController().openPopup(url);
	}
	
	public void onAddRoles(	HttpServletRequest request,	HttpServletResponse response) throws Exception {

		// The feature id comes from the "op" parameter, while onRemoveRole and render always use
		// "groupRolesId".
		String featureId = request.getParameter("op");
		// Get the list of restricted features from site prefs
		WcmSitePrefs.RestrictedFeature prefs = sitePrefs.getRestrictedFeature(featureId);
		String[] roles = prefs.getRoles();
		// Get the list of roles submitted
		String[] roleIds = request.getParameterValues("id");

		// Add both sets to a new TreeSet to make sure there are no duplicates, but this might
		// cause the list to be sorted. That's OK.
		Set allRoles = new TreeSet();
		// Union of stored and submitted roles: stored {"b","a"} plus submitted {"a","c"} gives
		// ["a","b","c"]; with neither present the result is an empty array.
		if (roles != null)
			allRoles.addAll(Arrays.asList(roles));
		if (roleIds != null) {
			for (int i = 0; i < roleIds.length; i++)
				allRoles.add(roleIds[i]);
		}

		String[] newRolesArray = new String[allRoles.size()];
		allRoles.toArray(newRolesArray);

		prefs.setRoles(newRolesArray);

		// Save the list into the existing page
		String[] dst = new String[newRolesArray.length];
		for(int i=0; i< newRolesArray.length; i++){
			dst[i] = newRolesArray[i];
		}
		page.setAccessRoles(dst);
	}

	/**
	 * Removes the role given by the "id" parameter; an id not in the list leaves the set as it
	 * was.
	 */
	public void onRemoveRole(HttpServletRequest request,HttpServletResponse response) throws Exception {
		String roleId = request.getParameter("id");
		// Get the list of restricted features from site prefs
	    WcmSitePrefs.RestrictedFeature prefs = sitePrefs.getRestrictedFeature("groupRolesId");
		String[] oldRoles = prefs.getRoles();
		// A HashSet does not keep the old order, and removing the last role leaves a zero-length
		// array, which render also shows as "Everyone".
		Set allRoles = new HashSet();
		if (oldRoles != null)
			allRoles.addAll(Arrays.asList(oldRoles));
		allRoles.remove(roleId);
		String[] newRolesArray = new String[allRoles.size()];

		allRoles.toArray(newRolesArray);
		prefs.setRoles(newRolesArray);

		// Save the list into the existing page
		String[] dst = new String[newRolesArray.length];
		for(int i=0; i< newRolesArray.length; i++){
			dst[i] = newRolesArray[i];
		}
		page.setAccessRoles(dst);

		// Keeps the label and description typed so far without checking them, so render shows them
		// instead of the page's stored values.
		setModuleProperty("label", request.getParameter("label"));
		setModuleProperty("description", request.getParameter("description"));
	}

	// Called from the select access roles link
	public void onAddSecurity(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Save off the page properties
		if (page != null) {
			// The label is required here too, so an empty name blocks opening the roles popup.
			String sLabel = getRequiredParameter(request, "label", wsLabel);

			String sDescription = request.getParameter("description");

			page.setLabel(sLabel);
			page.setDescription(sDescription);
			setModuleProperty("label", null);
			setModuleProperty("description", null);
		}
		// The selectEvent parameters name this module, the AddRoles event and the groupRolesId
		// feature; selectUrl and returnUrl both point back to this page.
		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/operations/SelectRoles.jsp").toString());
		// pass the current page and other required parameters
		url.addParameter("selectEventTarget",getName());
		url.addParameter("selectEventName","AddRoles");
		url.addParameter("windowIdMode","CREATE_POPUP");
		url.addParameter("selectUrl",getPageUrl(null));
		url.addParameter("returnUrl",getPageUrl(null));
		url.addParameter("selectEventCommand", "groupRolesId");
		String windowURL = url.toString();
		// open the popup window
		getController().openPopup(windowURL);
	}
	
	public void onClose(HttpServletRequest request, HttpServletResponse response)	throws Exception {
		// Terminate editing session and return to the parent page
		cleanup();
		getController().sendRedirect(getController().getPageParameter("returnUrl"));
	}

	public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (page != null) {

			String sLabel = getRequiredParameter(request, "label", wsLabel);

			String sDescription = request.getParameter("description");

			page.setLabel(sLabel);
			page.setDescription(sDescription);

			// Site preference pages are locked down and user pages are not; the flag is stored as
			// the strings "true" and "false".
			if (mode.equalsIgnoreCase("siteprefs")) {
				page.setLockdown("true");
			}
			else {
				page.setLockdown("false");
			}

			List homePagePortletsList =	page.getPagePortletsList();

			// The error names the Design Page field and returns to this page; it is thrown only
			// when the page has no portlets.
			WcmException	e =	new	WcmException(locale,
				"server.PrefPortalPagesInfo.missingParameter",
				"Field {0} is required.", wsDesignPage.toString(locale));
			e.setReturnUrl(getPageUrl());

			if ((homePagePortletsList == null) || (homePagePortletsList.size() == 0))
				throw e;

			// A page with no id gets a generated one; otherwise the list entry with the same id is
			// removed and the edited page is appended, so editing A in [A,B,C] gives [B,C,A'].
			if ((page.getId() == null) || (page.getId().length() == 0)) {
				String id = PortletUtil.generateID();
				page.setId(id);
			}
			else {
				// remove from list and re-add. It shouldn't	matter	if it is in	the list or not.
				pageList.remove(getPageFromId(page.getId()));
			}
			pageList.add(page);
		}

		cleanup();
		getController().sendRedirect(getController().getPageParameter("returnUrl"));
	}

	public void render(Writer writer) throws Exception {
		writer.write(getEventFormTag(null));

		// Each row sets required flag, label text and field name before render, since the control
		// keeps the last values set.
		if (page != null) {
			// Render using the preference setting control
			setting.setRenderDefaultsColumn(false);
			setting.setRequiredFieldColumn(true);
			setting.renderSpacer(writer);
			setting.renderMainHeader(writer, wsDesignPageLayout);
	
			setting.renderStartTable(writer);
	
			// Render the "Page Name" textbox
			setting.setRequiredField(true);
			setting.setDescriptionColumnText(wsLabel);
			// Text held by onRemoveRole wins over the page's label; the description falls back to
			// the page value and then to "".
			setting.setTextBoxValue(
				getModuleProperty("label") != null ? (String) getModuleProperty("label") : page.getLabel()
			);
			setting.setInputFieldName("label");
			setting.render(writer);
	
			// Render the "Page Description" textbox
	
			setting.setRequiredField(false);
			setting.setDescriptionColumnText(wsDescription);
			setting.setRenderTextArea(true);
			setting.setTextBoxValue(
				getModuleProperty("description") != null ?	(String) getModuleProperty("description") :	page.getDescription() != null ?	page.getDescription() :	""
				);
			setting.setInputFieldName("description");
			setting.render(writer);
	
			// Render the "Design Page" link
			setting.setRequiredField(true);
			setting.setDescriptionColumnVAlign("top");
			setting.setRenderTextArea(true);
			// The link submits the Design event, so onDesign saves the label and description
			// before the popup opens.
			String url =
				"<a href=" + getFormSubmitUrl(getFormName(), "Design",null) + " class='wcmFormLink'>" + wsDesignPage.toString(locale) +
				"</a>";
			setting.setDescriptionColumnText(url, false);
			// render the current portlets
			List homePagePortletsList =	page.getPagePortletsList();
	
			// Portlet titles are encoded and joined with <br>: "News" and "Mail" give
			// "News<br>Mail"; no portlets give an empty cell.
			StringBuffer buf =	new	StringBuffer(200);
			if (homePagePortletsList != null) {
				int size = homePagePortletsList.size();
				for (int i = 0;	i < size; i++) {
					if (i != 0)	{
						buf.append("<br>");
					}
					PrefsHomePagePortlet homePagePortlet =	(PrefsHomePagePortlet) homePagePortletsList.get(i);
					buf.append(WcmEncodingUtil.encodeLabel(homePagePortlet.getTitle()));
				}
			}
			setting.setAdditionalHtml(buf.toString());
	
			setting.setInputFieldName("designPage");
			setting.render(writer);
	
			// Render the roles feature link
			if (!(mode.equalsIgnoreCase("user"))) {
	
				setting.setRequiredField(false);
				setting.setRenderTextArea(false);
				setting.setDescriptionColumnVAlign("top");
				url =	"<a href=" + getFormSubmitUrl(getFormName(),"AddSecurity", null) +	" class='wcmFormLink'>"
				+ wsSelectRoles.toString(locale) +	"</a>";
				setting.setDescriptionColumnText(url,	false);
	
				WcmSitePrefs.RestrictedFeature prefs =	sitePrefs.getRestrictedFeature("groupRolesId");
				String[] roleIds = prefs.getRoles();
				List roleList = new	ArrayList();
				// Role ids are resolved to role objects and sorted for display; the remove links
				// carry each role's id.
				for	(int i = 0;	roleIds	!= null && i < roleIds.length; i++)	{
					roleList.add(roles.getRole(roleIds[i]));
				}
				List roleListSorted	= AccessRoles.sortRoleList(roleList);
				buf =	new	StringBuffer(200);
				// Null or zero roles show "Everyone"; otherwise oneShot adds <br> before every
				// role but the first.
				if (roleIds	!= null	&& roleIds.length >	0) {
					boolean	oneShot	= false;
					for(Iterator i = roleListSorted.iterator(); i.hasNext();) {
						AccessRoles.Role r = (AccessRoles.Role) i.next();
						String eventUrl = 
								getFormSubmitUrl(getFormName(), "RemoveRole",new StringBuffer().append("id=").append(r.getId()).toString());
						if (oneShot) {
							buf.append("<br>");
						}
						else {
							oneShot	= true;
						}
						buf.append(WcmEncodingUtil.encodeLabel(r.getName()));
						buf.append(new StringBuffer().append(" <a href=\"").append(eventUrl).append("\" class='wcmFormLink'>")
									.append(wsRemoveGroup.toString(locale))
									.append("</a>")
									.toString());
				}
				setting.setAdditionalHtml(buf.toString());
				
				}	else
					setting.setAdditionalHtml(wsEveryOne.toString(locale));
	
				setting.setInputFieldName("selectRoles");
				setting.render(writer);
			}

			setting.renderEndTable(writer);
			
			linksBar.render(writer);
		}
		writer.write("</form>\n");
	}

	public String getFormName() {
		return "prefPortalPageInfo";
	}
	
   /**
    * Compares the "OLD" snapshot with the current list in the data store, not pageList: one
    * missing, a size change or any pair not equal by position counts as modified; both missing, or
    * another mode, gives false.
    */
   public boolean isModified() {
      if (mode.equalsIgnoreCase("user")) {
          ArrayList oldList = (ArrayList) ds.getValue("_myworkplaceUserPagelistKeyOLD");
          ArrayList newList = (ArrayList) ds.getValue("_myworkplaceUserPagelistKey");
          if ((oldList == null && newList != null) || (oldList != null && newList == null)) {
              return true;
          }
          if ((oldList != null && newList != null) && !(oldList.size() == newList.size())) {
              return true;
          }
          for (int i = 0; oldList != null && i < oldList.size(); i++) {
              PrefPortalPage oldItem = (PrefPortalPage) oldList.get(i);
              PrefPortalPage newItem = (PrefPortalPage) newList.get(i);
              if (!oldItem.equals(newItem)) {
                  return true;
              }
          }
      }
      else if (mode.equalsIgnoreCase("siteprefs")) {
          ArrayList oldList = (ArrayList) ds.getValue("_myworkplaceSitePagelistKeyOLD");
          ArrayList newList = (ArrayList) ds.getValue("_myworkplaceSitePagelistKey");
          if ((oldList == null && newList != null) || (oldList != null && newList == null)) {
              return true;
          }
          if ((oldList != null && newList != null) && !(oldList.size() == newList.size())) {
              return true;
          }
          for (int i = 0; oldList != null && i < oldList.size(); i++) {
              PrefPortalPage oldItem = (PrefPortalPage) oldList.get(i);
              PrefPortalPage newItem = (PrefPortalPage) newList.get(i);
              if (!oldItem.equals(newItem)) {
                  return true;
              }
          }
      }

      return false;
  }

  /**
   * Always true, whatever the mode or page state.
   */
  public boolean isApplyButtonRequired() throws Exception{
      return true;
  }

	/**
	 * Rejects a null or empty value with the localized field name; a value of only spaces passes.
	 */
	private String getRequiredParameter(HttpServletRequest request, String key, WcmString parameterName) throws Exception {
		String value = request.getParameter(key);
		if (value == null || value.length() == 0)
			throw new WcmException(locale, "server.PrefPortalPagesInfo.missingParameter",	"Field {0} is required.",
					parameterName.toString(locale));
		return value;
	}
}
