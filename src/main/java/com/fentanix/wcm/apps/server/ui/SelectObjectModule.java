package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SelectObject gives user the ability to pick 1 object. The user can pick 
 * folders or documents or publish templates based on the module's properties.
 * 
 * <p>When the user clicks the links that allow them to choose an object, they will
 *  be taken to a page which includes the navigation tool bar (browse, search etc). Once
 *  they select an object on those pages, the page will be closed and the SelectObjectModule
 *  will update itself with a SelectObject event
 * 
 *  <p>Note that in some cases a dialog page will be opened to present the select
 *  pages. The pages actually selected are determined by the properties for the Module.
 */
public class SelectObjectModule extends WcmUiModule {

	private WcmString	wsSelectedObject = new WcmString("server.SelectObjectModule.selectedObject", "Selected Object:");
	private String		selectedObject;
	private WcmString	wsSelectObject = new WcmString("server.SelectObjectModule.selectObject", "Select Object");
	private String		selectObject;
	private WcmString	wsClearObject = new WcmString("server.SelectObjectModule.clearObject", "Clear Object");
	
	protected static final WcmString wsVersionInfo = 
		new WcmString("server.SelectObjectModule.versionInfo", "(Version {0}.{1})");

	protected WcmString wsNotSelected=new WcmString("server.SelectObjectModule.noneSelected", "[none selected]");

	protected WcmAuthoringDataProvider adp;

	protected WcmAuthoringState authorState;

	protected ToolBar toolBar = new ToolBar();

	protected WcmController controller;
	
	protected WcmURLBuilder selectUrl;

	protected WcmURLBuilder infoUrl;

	protected boolean showClearButton;

	protected String Title;

	protected String eventTargetName;

	/**
	 * Null until setMimeType or appendMimeType is called.
	 */
	protected ArrayList mimeTypes;

	protected String className;

	protected boolean includeSubClass;

	protected boolean hideBrowsePage;
	protected boolean hideSearchPage;
	protected boolean hideMySearchPage;
	protected boolean hideSelectCurrent;
	protected boolean hideSelectReleased;
	protected boolean hideVersionSeries;
	protected boolean hideSelectLinks;
	protected boolean hideMySearchFilterClass;

	/**
	 * Popup mode is on by default. It decides both how the select page opens and whether
	 * onSelectObject redirects.
	 */
	protected boolean usePopupWindow=true;

	protected String objectStoreName;
	
	protected String refreshUrl;

	/**
	 * This is sent as selectMode on every select URL. The default permits all object types.
	 */
	protected String selectMode="allObjects";

	protected String selectPageUrl;

	protected String infoPageUrl;

	protected Locale locale;

	/**
	 * Initialization
	 * 
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		controller = getController();
		// Note: the WcmAuthoringState holds information about the current authoring objectID
		adp = (WcmAuthoringDataProvider) queryDataProvider(
				WcmAuthoringDataProvider.class.getName());
		// The authoring state object is shared through the data provider, not owned by this
		// module.
		authorState = WcmAuthoringState.getInstance(adp);

		// Get the user locale and initialize the Wcm Strings
		locale = controller.getClientLocale();
		// Labels are resolved once here. The setters below can replace them afterwards.
		selectedObject = wsSelectedObject.toString(locale);
		selectObject = wsSelectObject.toString(locale);

		// Add the tool bar to contain the actions relative to the selection
		addChild(toolBar, "toolBar");

	}

	public void onStartPage(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// This builder creates the URL used to call the pick one object page
		if (selectPageUrl == null) {
			// This is the default select page when setSelectPageUrl was not called.
			selectUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/operations/WcmSelectObject.jsp").toString());
		} else {
			selectUrl = new WcmURLBuilder(selectPageUrl);
		}

		selectUrl.addParameter("path", Title, true);
		selectUrl.addParameter("selectMode", selectMode);
		if (hideSelectCurrent) {
			selectUrl.addParameter("showSelectCurrent", "false");
		}
		if (hideSelectReleased) {
			selectUrl.addParameter("showSelectReleased", "false");
		}
		if (hideVersionSeries) {
			selectUrl.addParameter("showSelectFromVersions", "false");
		}
		if (objectStoreName != null) {
			selectUrl.addParameter("objectStoreName", objectStoreName, true);
		}
		if (mimeTypes != null) {
			String[] mimes = new String[mimeTypes.size()];
			// toArray fills the typed array so the cast to String[] holds.
			mimes = (String[]) mimeTypes.toArray(mimes);
			selectUrl.addParameters("mimeTypes", mimes);
		}
		if (className != null) {
			selectUrl.addParameter("class", className);
		}
		if (hideMySearchFilterClass) {
			selectUrl.addParameter("hideMySearchFilterClass", "true");
		}
		if (includeSubClass) {
			selectUrl.addParameter("includeSubClass", "true");
		}
		if (hideBrowsePage) {
			selectUrl.addParameter("hiddenTab", "browse");
		}
		if (hideSearchPage) {
			selectUrl.addParameter("hiddenTab", "search");
		}
		
		// URL of this module, passed on to the select page
		WcmURLBuilder moduleUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
		// The module URL is encoded because it is nested as a parameter value inside the select
		// page URL.
		selectUrl.addParameter("selectUrl", WcmEncodingUtil.encodeURL(moduleUrl.toString()));

		if (hideSelectLinks) {
			// SetObject is routed by onSetObject to the same handler as SelectObject.
			selectUrl.addParameter("selectEventName", "SetObject");
		} else {
			selectUrl.addParameter("selectEventName", "SelectObject");
		}

		if (usePopupWindow) {
			// The target is kept as a module property so that onSelectObject can read it back in
			// the later request when it builds the refresh URL for the opener.
			setModuleProperty("eventTarget",eventTargetName);
			selectUrl.addParameter("selectEventTarget", getName());

			// Launch a pick one object page within a new dialog window 
			String toolbarSelectUrl = selectUrl.toString();
			// Set a special URL parameter to tell WCM to use a Popup Window
			toolbarSelectUrl = new StringBuffer().append(toolbarSelectUrl).append("&").append("windowIdMode").append("=").append("CREATE_POPUP").toString();
			// The inner URL sits inside single quotes in a JavaScript call. The trailing "return
			// false;" stops the anchor from also following its own href after the popup opens.
			toolbarSelectUrl = new StringBuffer().append("createNewWindow('").append(toolbarSelectUrl).append("', 'Select_Object', 'no', 'no', 'yes', 'yes', '800', '600', 'center', 'middle', 'yes'); return false;").toString();
			WcmIconAnchor anchor = new WcmIconAnchor("", selectObject, "images/action/SelectContainer16.gif");
			anchor.setOnClick(toolbarSelectUrl);
			toolBar.addAnchor(anchor);
		} else {
			selectUrl.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getBaseUrl()));
			// Without a popup, the event goes to eventTargetName, which falls back to this
			// module's name.
			if (eventTargetName==null)
				eventTargetName=getName();
			selectUrl.addParameter("selectEventTarget", eventTargetName);
			toolBar.addAnchor(selectUrl.toString(), selectObject, "images/action/SelectContainer16.gif");
		}

		// Show the clear action only if the authoring object is correctly set
		if (authorState.objectID != null && authorState.objectID.length() > 0) {
			if (showClearButton) {
				String clearUrl = getEventUrl( eventTargetName, "ClearObject", null );
				toolBar.addAnchor(clearUrl, wsClearObject, 
					"images/action/UnAssign16.gif");
			}
			// Determine if user has permissions to render the GetInfo link.
			Boolean showInfoLink = (Boolean) getModuleProperty("showInfoLink");
			// The permission result is cached as a module property, so the configuration check
			// runs only on the first page start.
			if (showInfoLink == null) {
				WcmDataStore ds = getDataStore();
				WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
				WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
				boolean showGetInfo = helper.getInfoLinkRenderingAllowed();
				showInfoLink =new Boolean(showGetInfo);
				setModuleProperty("showInfoLink",showInfoLink);
			}
			// Auto-unboxing; showInfoLink is never null here because the branch above fills it.
			if (showInfoLink) {
				// This will display the Get Info page to display the current authoring object information
				infoUrl = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
				infoUrl.addParameter("objectStoreName", authorState.objectStoreName, true);
				infoUrl.addParameter("id", authorState.objectID);
				infoUrl.addParameter("vsId", authorState.verSerID);
				infoUrl.addParameter("objectType", WcmParameter.getObjectTypeString(authorState.objectType));
				infoUrl.addParameter("mimeType", authorState.mimeType);
				infoUrl.addParameter("majorVersion", authorState.majorVersion);
				infoUrl.addParameter("minorVersion", authorState.minorVersion);
				infoUrl.addParameter("versionStatus", authorState.versionStatus);
				infoUrl.addParameter("mode", "readonly");
				infoUrl.addParameter("returnUrl", getBaseUrl());
			}
		}
		
		
	}

	public void render(Writer w) throws Exception {
		w.write("<table border='0' cellpadding='2' cellspacing='1' width='100%'>\n");
		w.write("<tr>");
		w.write("<td class='wcmPathLabel' nowrap>");
		w.write(new StringBuffer().append(selectedObject).append("&nbsp;").toString());
		w.write("</td>");
		// In case the object is selected; we will show the icon, the objectName and the Get Info link
		if (authorState.objectID != null && authorState.objectID.length() > 0) {
			w.write("<td width='16'>");
			// The icon URL and MIME text are escaped because they go inside single-quoted
			// attributes.
			w.write(new StringBuffer().append("<img border='0' src='").append(escapeHtml(getIconUrl())).append("' alt='").append(escapeHtml(getMimeType())).append("' width='16' height='16'>").toString());
			w.write("</td>");
			String label = authorState.selectedLabel;
			// Documents also show their version
			if (authorState.objectType==BaseObject.TYPE_DOCUMENT)
				label = new StringBuffer().append(label).append(" ").append(wsVersionInfo.toString(locale,
						String.valueOf(authorState.majorVersion), String
								.valueOf(authorState.minorVersion))).toString();
			w.write(new StringBuffer().append("<td class='wcmSummaryBarItemValueText' nowrap>").append(escapeHtml(label)).append("</td>").toString());
			w.write("<td width='100%'>");
			if (infoUrl!=null) {
				w.write(new StringBuffer().append("<a href='").append(escapeHtml(infoUrl.toString())).append("'>").toString());
				w.write(new StringBuffer().append("<img src='images/action/GetInfo16.gif' alt='").append(WcmCommandString.GET_INFO.toString(locale)).append("' height='16' width='16' border='0'>").toString());
				w.write("</a>");
			}
			w.write("</td>");
		} else {
			w.write(new StringBuffer().append("<td class='wcmSummaryBarItemValueText' width='100%' nowrap>").append(wsNotSelected.toString(locale)).append("&nbsp;</td>").toString());
		}
		w.write("</tr>");
		w.write("</table>\n");
		toolBar.render(w);
	}

	/**
	 * Handles a SelectObject event that is issued when a object is picked.
	 * 
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	public void onSelectObject(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		// Set the selected object into the authoring state.
		authorState.objectStoreName=WcmEncodingUtil.decodeLabel(req.getParameter("objectStoreName"));
		// These values are copied as sent, so a missing id leaves objectID null and render shows
		// the none-selected message.
		authorState.objectID=req.getParameter("id");
		authorState.verSerID=req.getParameter("vsId");
		authorState.objectType=WcmParameter.getObjectTypeInt(req.getParameter("objectType"));
		authorState.selectedLabel=WcmEncodingUtil.decodeLabel(req.getParameter("label"));
		authorState.objectLabel= authorState.selectedLabel;
		authorState.mimeType=req.getParameter("mimeType");
		String majorVersion = req.getParameter("majorVersion");
		// A missing version parameter keeps the previous value in authorState. Non-numeric text
		// makes Integer.parseInt throw NumberFormatException.
		if (majorVersion!=null)
			authorState.majorVersion=Integer.parseInt(majorVersion);
		String minorVersion = req.getParameter("minorVersion");
		if (minorVersion!=null)
			authorState.minorVersion=Integer.parseInt(minorVersion);
		String versionStatus = req.getParameter("versionStatus");
		if (versionStatus!=null)
			authorState.versionStatus=Integer.parseInt(versionStatus);
		if (usePopupWindow) {
			// When done setting the selected object, tell the browser
			// to close the dialog window and refresh the source module
			WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(
					getController().getWindowId(), 
					new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString()));
			// For example, target T in window w2 gives
			// "base?eventTarget=T&eventName=SelectObject&windowId=w2". In mainWindow the windowId
			// pair is left off.
			String refreshUrl = new StringBuffer().append(getBaseUrl()).append("?").append("eventTarget").append("=").append(getModuleProperty("eventTarget")).append("&").append("eventName").append("=").append("SelectObject").toString();
			String windowId = controller.getWindowId();
			if (!windowId.equals("mainWindow")) {
				refreshUrl = new StringBuffer().append(refreshUrl).append("&").append("windowId").append("=").append(windowId).toString();
			}
			// The refresh URL is encoded because it travels as one parameter value of the
			// close-window page URL.
			url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
			// The redirect happens only in popup mode. Otherwise the request goes on in the
			// current window with the new selection already stored.
			resp.sendRedirect(url.toString());
		}
	}

	public void onSetObject(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		// Both event names share one handler, so they store the selection the same way.
		onSelectObject(req, resp);
	}
	/**
	 * Handles a ClearObject event that is issued when the clear action is executed
	 * 
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	public void onClearObject(HttpServletRequest req, HttpServletResponse resp)
	throws Exception {
		authorState.clearObjectStoreData();
	}

	

	/**
	 * Set the restriction for user selection of object type 
	 * 
	 * @param mode
	 * 
	 */
	public void setSelectMode(String mode)
	{
		selectMode=mode;
	}
	
	/**
	 * Set the path passed to the select page
	 * @param title
	 */
	public void setTitle(WcmString title)
	{
		// This uses the locale set in initialize, so it must be called after initialize. The same
		// holds for the other WcmString setters that resolve text.
		Title=title.toString(locale);
	}


	/**
	 * Set the path passed to the select page
	 * @param title
	 */
	public void setTitle(String title)
	{
		Title=title;
	}

	/**
	 * Set the label that will be rendered in front of the selected object
	 * @param label
	 */
	public void setLabel(WcmString label) {
		this.selectedObject = label.toString(locale);
	}

	/**
	 * Set the label that will be rendered in front of the selected object
	 * @param label
	 */
	public void setLabel(String label) {
		this.selectedObject = label;
	}

	/**
	 * Set the label of the link used to select the object 
	 * @param label
	 */
	public void setSelectLinkLabel(WcmString label) {
		this.selectObject = label.toString(locale);
	}

	/**
	 * Set the label of the link used to select the object 
	 * @param label
	 */
	public void setSelectLinkLabel(String label) {
		this.selectObject = label;
	}

	/**
	 * Set the label of the link used to clear the selection
	 * @param label
	 */
	public void setClearLinkLabel(WcmString label) {
		// This stays a WcmString, and the toolbar anchor resolves it when the page starts.
		this.wsClearObject = label;
	}

	/**
	 * Return the label for the clear button
	 * This label can be localized and will show when 
	 * an object has been selected 
	 * @return label
	 */
	public WcmString getClearLinkLabel() {
		return wsClearObject;
	}

	/**
	 * Allows user to clear the selection
	 * @param showClearButton
	 */
	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
	}

	/**
	 * Replaces the MIME type restriction with the given type;
	 * use appendMimeType to add more
	 * @param mimeType
	 */
	public void setMimeType(String mimeType)
	{
		// This replaces the whole list. A null list means no mimeTypes parameter is sent, so there
		// is no MIME restriction.
		this.mimeTypes = new ArrayList();
		mimeTypes.add(mimeType);
	}

	public void appendMimeType(String mimeType) {
		if (mimeTypes==null) {
			// The list is created on first use.
			setMimeType(mimeType);
		} else {
			mimeTypes.add(mimeType);
		}
	}

	public void setClass(String className) {
		this.className = className;
	}

	public void setObjectStore(String objectStoreName) {
		this.objectStoreName = objectStoreName;
	}


	public void setRefreshUrl(String refreshUrl) throws Exception {
		this.refreshUrl = refreshUrl;
		// The URL is stored both in the field and as a module property.
		setModuleProperty("refreshUrl",refreshUrl);
	}

	public void setHideSelectLinks(boolean hideSelectLinks) {
		this.hideSelectLinks = hideSelectLinks;
	}

	public void setHideSelectCurrent(boolean hideSelectCurrent) {
		this.hideSelectCurrent = hideSelectCurrent;
	}

	public void setHideSelectReleased(boolean hideSelectReleased) {
		this.hideSelectReleased = hideSelectReleased;
	}

	public void setHideVersionSeries(boolean hideVersionSeries) {
		this.hideVersionSeries = hideVersionSeries;
	}

	public void setHideBrowsePage(boolean hideBrowsePage) {
		this.hideBrowsePage = hideBrowsePage;
	}

	public void setHideSearchPage(boolean hideSearchPage) {
		this.hideSearchPage = hideSearchPage;
	}

	public void setHideMySearchPage(boolean hideMySearchPage) {
		this.hideMySearchPage = hideMySearchPage;
	}

	public void setHideMySearchFilterClass(boolean hideMySearchFilterClass) {
		this.hideMySearchFilterClass = hideMySearchFilterClass;
	}

	public void setIncludeSubClass(boolean includeSubClass) {
		this.includeSubClass = includeSubClass;
	}
	public void setUsePopupWindow(boolean usePopupWindow) {
		this.usePopupWindow = usePopupWindow;
	}

	public void setEventTargetName(String value) {
		this.eventTargetName = value;
	}

	public ToolBar getToolBar() throws Exception {
		return toolBar;
	}

	
	/**
	 * Property indicating the string value to show the placeholder.
	 * @param newMessage
	 */
	public void setNotSelectedMessage(WcmString newMessage) {
		this.wsNotSelected = newMessage;
	}

	public void setSelectPageUrl(String url) {
		this.selectPageUrl = url;
	}
	public void setInfoUrl(String url) {
		infoUrl = new WcmURLBuilder(url);
	}

	/**
	 * Returns null for null input. "a<b's" becomes "a&lt;b&#39;s". Single quotes are escaped
	 * because render quotes attributes with them.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	

	// Cases are the object type codes from WcmParameter.getObjectTypeInt
	protected String getIconUrl() {
		// Types with no case fall through with an empty icon URL.
		String iconUrl = "";
		switch (authorState.objectType) {
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
			iconUrl = "images/type/PublishTemplate16.gif";
			break;
		case BaseObject.TYPE_STORED_SEARCH:
		case BaseObject.TYPE_DOCUMENT:
			iconUrl = WcmIcons.getSmallIcon(authorState.mimeType);
			break;
		case BaseObject.TYPE_FOLDER:
			if ((authorState.mimeType != null) && (authorState.mimeType.length()>0)) {
				iconUrl = WcmIcons.getSmallContainerIcon(authorState.mimeType);
			} else {
				iconUrl = "images/type/Folder16.gif"; 
			}
			break;
		case BaseObject.TYPE_OBJECT_STORE:
			iconUrl = "images/type/ObjectStore16.gif";
			break;
		case BaseObject.TYPE_CUSTOMOBJECT:
			iconUrl = "images/type/CustomObject16.gif";
			break;
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			iconUrl = "images/type/WorkflowSubscription16.gif";
			break;
		case BaseObject.TYPE_SECURITY_POLICY:
			iconUrl = "images/type/SecurityPolicy16.gif";
			break;
		default:
			break;
		}
		return iconUrl;
	}
	/**
	 * Returns the alt text for the object icon, keyed by the same type codes as getIconUrl.
	 */
	protected String getMimeType() {
		WcmString mimeType;
		switch (authorState.objectType) {
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
			mimeType = new WcmString(this.locale, "server.SelectObjectModule.PublishTemplate", "Publish template");
			break;
		case BaseObject.TYPE_STORED_SEARCH:
		case BaseObject.TYPE_DOCUMENT:
			// A document with no MIME type is shown as an external document. Otherwise the MIME
			// type itself is the text.
			if (authorState.mimeType == null)
				mimeType = new WcmString(this.locale, "server.SelectObjectModule.ExternalDocument", "External Document");
			else
				mimeType = new WcmString(this.locale, "server.SelectObjectModule.Document", "{0}",			authorState.mimeType);
			break;
		case BaseObject.TYPE_FOLDER:
			mimeType = new WcmString(this.locale, "server.SelectObjectModule.Folder", "Folder");
			break;
		case BaseObject.TYPE_CUSTOMOBJECT:
			mimeType = new WcmString(this.locale, "server.SelectObjectModule.CustomObject", "Custom object");
			break;
		default:
			mimeType = new WcmString(this.locale, "server.SelectObjectModule.Document", "{0}",			authorState.mimeType);
			break;
		}
		return mimeType.toString();
	}

}
