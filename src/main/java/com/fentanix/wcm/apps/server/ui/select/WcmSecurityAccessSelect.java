/*
 * Drives a workplace page where a grantee's allow and deny access levels on one object are viewed
 * and edited. initialize reads the page parameters into fields and gets a WcmSecurityUtil that is
 * kept in a window property, so pending edits last across requests until new page parameters clear
 * it. onStartPage asks that utility for the security XML and passes it, with display parameters,
 * to an XSL module that renders inside a POST form, then adds Accept and Close links. Event
 * handlers change single access levels and switch the object type view. On Accept the page either
 * shows a warning about explicit denies or applies the changes, then redirects to the return URL
 * or closes the window.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmSecurityUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmSecurityAccessSelect extends WcmWorkplaceLayoutModule
{
	// labels
	private static final WcmString wsLayoutTitle = new WcmString("server.WcmSecurityAccessSelect.LayoutTitle", "Security - Settings");
	private static final WcmString wsClickClose = new WcmString("server.WcmSecurityAccessSelect.ClickCloseMessage", "To close Settings, click {0}Close{1}");
	private static final WcmString wsClickAccept = new WcmString("server.WcmSecurityAccessSelect.ClickAcceptMessage", "To proceed with changes, click {0}Accept{1}");
	private static final WcmString wsWarningTitle1 = new WcmString("server.WcmSecurityAccessSelect.WarningTitle1", "Security - Settings - Set Access Deny Information");
	private static final WcmString wsWarningTitle2 = new WcmString("server.WcmSecurityAccessSelect.WarningTitle2", "Set Security - Settings - Set Access Deny Information");
	private static final WcmString wsWarningTitle3 = new WcmString("server.WcmSecurityAccessSelect.WarningTitle3", "Define Templates - Security - Settings - Set Access Deny Information");
	private static final WcmString wsPathTitle = new WcmString("server.WcmSecurityAccessSelect.PathTitle", "Set access for");
	private static final WcmString wsWarning = new WcmString("server.WcmSecurityAccessSelect.Warning", "Deny entries take priority over allow entries, which can cause unintended effects due to group memberships.");
	private static final WcmString wsAcceptText = new WcmString("server.WcmSecurityAccessSelect.AcceptText", "To proceed with changes, click");
	private static final WcmString wsAccept = new WcmString("server.WcmSecurityAccessSelect.Accept", "Accept");
	// Name of the module being created.
	private static final String SECURITY_SELECT_DEFAULT_NAME = "WcmSecurityAccessSelect";
	/**
	 * Name of the HTML form that the inner XSL module writes; it is also passed to the stylesheet
	 * as formname, so both use the same name.
	 */
	private String formName = "securityselectform";

	private WcmTextLinksBar linkBar = new WcmTextLinksBar();
	private WcmAuthoringDataProvider authoringDataProvider;

	/**
	 * Renders the security XML inside a form; it is registered as a child module during initialize
	 * and fed its XML and parameters in onStartPage.
	 */
	private WcmSecurityAccessSelectXSLModule xslTransform = new WcmSecurityAccessSelectXSLModule();	
	private WcmSecurityUtil securityUtil;
    private WcmController controller;
    	
	private boolean readOnly;
	private String returnURL;
	private String granteeName;
	private String granteeId;
	private String displayName;
	private String granteeType;
	private String inheritDepth;
	private String permissionSource;
	/**
	 * Parsed from the objectType page parameter; it is only the default for the objectType window
	 * property, which onSelectView can overwrite.
	 */
	private int objectType;
	private boolean showInheritance;

	private WcmWorkplaceConfig config;
	private WcmSitePrefs sitePrefs;

	public WcmSecurityAccessSelect() throws Exception
	{
		setName(SECURITY_SELECT_DEFAULT_NAME);
	}
	
	public void initialize() throws Exception
	{
		// Fetched first because every later step reads page parameters or the locale through the
		// controller.
		controller = getController();
		
		// Authoring Data Provider
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
		if (authoringDataProvider == null)
		{
			throw new WcmException(controller.getClientLocale(), "server.WcmSecurityAccessSelect.dataProviderUndefined", "WcmAuthoringDataProvider undefined: {0}", getName());
		}
		
		// On new page parameters, cleanup clears the cached utility and object type before
		// createSecurityUtil runs, so a new page starts from fresh permission XML instead of
		// earlier unsaved edits.
		if (controller.peekNewPageParameters())
		{
			cleanup();
		}
				
		// Determine WHICH object type we are dealing with
		objectType = Integer.parseInt(controller.getPageParameterString("objectType"));
		
		// Initialize the security utilities class.
		securityUtil = createSecurityUtil();
		
		// Get the return URL
		returnURL = controller.getPageParameter("returnUrl");
		// A return URL that is not a local target is dropped, so onUpdate later redirects only to
		// a local URL, or to null.
		if (returnURL != null && !controller.isLocalTarget(returnURL))
			returnURL = null;
		
		// Add our XSL module.
		addModule(xslTransform,"xslTransform");
		addModule(linkBar,"linkBar");
		
		// Set the title of the layout based on the passed in title (from caller).
		String title = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("title"));
		if(title != null)
		{
			// The caller's decoded title is wrapped in a bare "{0}" pattern, so it is shown
			// exactly as passed.
			setOperationTitle(new WcmString(controller.getClientLocale(),
											"server.WcmSecurityAccessSelect.PageTitle",
											"{0}",
											title));
		}else{
			setOperationTitle(wsLayoutTitle);	
		}		
		
		setMode(OPERATION_MODE);

		readOnly = isReadOnly();
		granteeName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("granteeName"));
		granteeId = controller.getPageParameter("granteeId");
		displayName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("displayName"));
		// An empty display name falls back to the grantee name; for example, displayName "" with
		// granteeName "editors" shows "editors".
		if (displayName.length()==0)
		{
			displayName=granteeName;
		}
		granteeType = controller.getPageParameter("granteeType");
		inheritDepth = controller.getPageParameter("inheritDepth");
		permissionSource = controller.getPageParameter("permissionSource");
		// Must run after objectType and inheritDepth are set, because showFolderInheritance reads
		// both.
		showInheritance = showFolderInheritance();
		
		// Runs only after the child modules are added and the grantee fields are filled in.
		super.initialize();

		config = WcmWorkplaceConfig.getInstance(getController());
		sitePrefs = config.getSitePrefs();
	}
	
	public String getFormName()
	{
		return formName;
	}
	

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The document depends on the utility's current, possibly edited, state, so it is rebuilt
		// on every page draw rather than stored in a field.
		Document securityDoc = securityUtil.getSecurity(locale, 
							   							granteeName,
							   							granteeId,
							   							displayName,
							   							granteeType,
							   							inheritDepth, 
							   							permissionSource);
							   				   
		// set xsl parameters
		xslTransform.setXSLParameter("granteeName", granteeName);
		xslTransform.setXSLParameter("granteeType", granteeType);
		xslTransform.setXSLParameter("displayName", displayName);
		xslTransform.setXSLParameter("readOnly", readOnly);
		xslTransform.setXSLParameter("eventURL", getEventUrl());
		xslTransform.setXSLParameter("formname", formName);
				
		// The type codes 1 and 2 match what onSelectAccess tests in eventParam2 to choose between
		// grant and deny.
		xslTransform.setXSLParameter("typeAllow", String.valueOf(1));
		xslTransform.setXSLParameter("typeDeny", String.valueOf(2));
		// The same codes are sent as allowValue and denyValue; onSelectAccess revokes when
		// eventParam3 equals either one.
		xslTransform.setXSLParameter("allowValue", String.valueOf(1));
		xslTransform.setXSLParameter("denyValue", String.valueOf(2));
		
		// System allow and deny entry values passed to the view.
		String systemAllowValues = String.valueOf(3) + " " +
		                           String.valueOf(5) + " " +
		                           String.valueOf(7);
		// The two concatenations give the space-separated strings "3 5 7" and "4 6 8".
		String systemDenyValues = String.valueOf(4) + " " +
								   String.valueOf(6) + " " +
								   String.valueOf(8);
		
		xslTransform.setXSLParameter("systemAllowValues", systemAllowValues);
		xslTransform.setXSLParameter("systemDenyValues", systemDenyValues);
		
		xslTransform.setXSLParameter("inheritDepth", inheritDepth);
		xslTransform.setXSLParameter("permissionSource", permissionSource);
		// The window property wins over the field, so a view picked through onSelectView survives
		// redraws; without one, the parsed objectType is used.
		String objType = (String)getWindowProperty("objectType", String.valueOf(objectType), true, false);
		xslTransform.setXSLParameter("objectType", objType);
		xslTransform.setXSLParameter("showInheritance", showInheritance);
		xslTransform.setXSLParameter("showCustomObjectView", sitePrefs.getShowCustomObjects());
				
		xslTransform.setXML(securityDoc);
		xslTransform.setXSL("select" + File.separator + "WcmSecurityAccessSelect.xsl");
		
		// Read-only pages get only the Close link; editable pages list Accept before Close.
		if (!readOnly)
		{
			linkBar.addItem(wsClickAccept, getEventUrl("Accept"));
		}
		linkBar.addItem(wsClickClose, getEventUrl("Close"));
	} // End method

	public void onSelectView(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String objType = request.getParameter("objectType");
		// The chosen type is stored first so the next onStartPage shows it. The access levels are
		// then reloaded for that type, and a missing parameter makes parseInt throw.
		setWindowProperty("objectType", objType, false);
		securityUtil.getAccessLevels(locale, Integer.parseInt(objType));		
	}
		
	/**
	 * Grants or Denies the access level selected to the grantee.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelectAccess(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// In read-only mode the event is ignored, so posted parameters cannot change the grants.
		if(!readOnly)
		{
			int accessLevel = Integer.parseInt(request.getParameter("eventParam1"));	
			int accessType = Integer.parseInt(request.getParameter("eventParam2"));	
			int accessValue = Integer.parseInt(request.getParameter("eventParam3"));	

			if (securityUtil != null)
			{
				// Revokes when the current value is 1 or 2; otherwise the type decides. For
				// example, eventParam2=2 with eventParam3=0 calls denyAccess, and eventParam3=1
				// calls revokeAccess. Any other type with any other value does nothing.
				switch(accessValue)
				{
					case 1:
						// fall through
					case 2:
						securityUtil.revokeAccess(locale, accessLevel, accessType);
						break;
					default:
						if (accessType == 1)
						{
							securityUtil.grantAccess(accessLevel);
						}
						else if (accessType == 2)
						{
							securityUtil.denyAccess(locale, accessLevel);
						}
						break;
				}	
			}	
		}
	}

	/**
	 * Cancel and close the current security page.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Pending edits are discarded before the window closes, so the cached utility holds no
		// unsaved changes.
		securityUtil.resetSecurity();
		controller.closeWindow();
	}
	
	/**
	 * Shows a warning prompt first if the current user set an explicit deny, otherwise updates directly.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!readOnly)
		{
			// The warning popup appears only when the current user has set an explicit deny;
			// otherwise the changes are applied at once.
			if(securityUtil.isExplicitDenySetByCurrentUser())
			{
				WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/WcmWarningPrompt.jsp");
				url.addParameter("windowIdMode", "CREATE_POPUP");
				String title = controller.getPageParameterString("title");
				// The warning title depends on the context: no caller title gives title 1, a title
				// without applyStateId gives title 2, and a title with applyStateId gives title 3.
				if(title == null)
				{
					url.addParameter("title", wsWarningTitle1.toString(locale), true);	
				}else
				{
					String applyStateId = controller.getPageParameterString("applyStateId");	
					if(applyStateId == null)
					{
						url.addParameter("title", wsWarningTitle2.toString(locale), true);
					}else{
						url.addParameter("title", wsWarningTitle3.toString(locale), true);
					}
				}
				url.addParameter("path", wsPathTitle.toString(locale), true);
				url.addParameter("pathValue", displayName, true);
				url.addParameter("warning", wsWarning.toString(locale), true);
				url.addParameter("selectText", wsAcceptText.toString(locale), true);
				url.addParameter("selectWord", wsAccept.toString(locale), true);
	
				// After the prompt is dismissed, the popup returns through the close-window page.
				url.addParameter("returnUrl", getBasePath() + "/WcmCloseWindow.jsp");
	
				// Builds the URL that fires this module's Update event in the current window.
				WcmURLBuilder acceptUrl = new WcmURLBuilder(WcmUi.encodeWindowId(request, getBaseUrl()));
				acceptUrl.addParameter("eventTarget", getName());
				acceptUrl.addParameter("eventName", "Update");
	
				// The chosen option closes the popup and refreshes with the encoded Update URL;
				// the nested URL is encoded once at each level, so it survives being carried as a
				// parameter.
				WcmURLBuilder selectUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
				selectUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(acceptUrl.toString()));
	
				url.setParameter("selectUrl", WcmEncodingUtil.encodeURL(selectUrl.toString()));
	
				// The popup opens at 650 by 325 pixels. Applying the changes is left to the Update
				// event that the popup triggers.
				controller.openPopup(url.toString(), "", 650, 325);	
			} else {
				onUpdate(request, response);
			}	
		}
	}
	
	/**
	 * Updates the current security information.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Changes are written first; isModified is read only afterwards to choose how to leave the
		// page.
		securityUtil.updateSecurity();
		// If the update changed anything, the page redirects to the validated returnURL; if not,
		// it closes the same way onClose does.
		boolean modified = securityUtil.isModified();
		if(modified)
		{
			controller.sendRedirect(returnURL);
		}else
		{
			onClose(request, response);	
		}
	}

	public void cleanup() throws Exception
	{
		// Clearing both window properties makes the next createSecurityUtil build a new utility
		// and fall back to the parsed objectType.
		setWindowProperty("securityUtil", null, false);
		setWindowProperty("objectType", null, false);
	}
	
	/**
	 * Checks if the security is associated as read only.
	 * @return
	 * @throws Exception
	 */
	private boolean isReadOnly() throws Exception
	{
		String readOnly = controller.getPageParameter("mode");
		if(readOnly == null)
		{
			return false;	
		}
		// Only a mode of "1" makes the page read-only; a missing mode or any other value leaves it
		// editable.
		return readOnly.equalsIgnoreCase("1");		
	}

	/**
	 * Creates WcmSecurityUtil and gets permission XML if not already in window properties.
	 * @return
	 * @throws Exception
	 */
	private WcmSecurityUtil createSecurityUtil() throws Exception
	{		
		// Grab the security utilities from the window properties if possible.
		WcmSecurityUtil securityUtil = (WcmSecurityUtil)getWindowProperty("securityUtil");

		// Create a new one if none currently exist.
		if (securityUtil == null)
		{			
			// Grab the security XML.
			String permissionXMLKey = controller.getPageParameterString("permissionXMLKey");
			String applyStateId = controller.getPageParameterString("applyStateId");
			// The permission document is looked up in the controller's data store under the key
			// the caller passed.
			Document permissionXML = (Document)controller.getDataStore().getValue(permissionXMLKey);
			securityUtil = new WcmSecurityUtil(permissionXML, applyStateId, locale);
			// The new utility is cached per window, so later requests reuse it along with its
			// pending edits.
			setWindowProperty("securityUtil", securityUtil, false);
		} // End if
		// Access levels are reloaded for the current object type even when the utility came from
		// the cache.
		String objType = (String)getWindowProperty("objectType", String.valueOf(objectType), true, false);		
		securityUtil.getAccessLevels(locale, Integer.parseInt(objType));
		return securityUtil;
	}
	/**
	 * Determines if folder inheritance can be shown or not.
	 * @return
	 */
	private boolean showFolderInheritance()
	{
		// Only folders with a nonzero inheritDepth qualify, and then only when the showInheritance
		// parameter is "1"; for example, depth "2" with showInheritance "0" returns false.
		if ((!inheritDepth.equals("0"))&&(objectType == BaseObject.TYPE_FOLDER))
		{
			// If the depth isn't zero, then inherited rights exist. 
			// Only show this inheritance list if the inheritance box is checked.
			return (controller.getPageParameter("showInheritance").equals("1") ? true : false);
		} 
		// In all other cases, don't show folder inheritance.
		return false;
	}
	/**
	 * Gets the text links bar.
	 * @return
	 */
	public WcmTextLinksBar getTextLinksBar()
	{
		return linkBar;
	}	
	
	/**
	 * Gets the security utilities.
	 * @return
	 */
	public WcmSecurityUtil getSecurityUtil()
	{
		return securityUtil;
	}
	
	public WcmXSLModule getXSLModule()
	{
		return xslTransform;
	}
	// XSL Module definition class
	private class WcmSecurityAccessSelectXSLModule extends WcmXSLModule
	{
		/**
		 * Writes a POST form named formName that targets the event URL. The event form fields come
		 * before the transformed XML, so controls in the stylesheet output post back as events of
		 * this module.
		 */
		public void render(Writer w) throws Exception
		{
			w.write("<form name=\"");
			w.write(formName);
			w.write("\" method=\"POST\" action=\"");
			w.write(getEventUrl());
			w.write("\">");
			w.write(getEventFormFields()); 
			super.render(w);
			w.write("</form>");
		}
	}
	
}
