/*
 * Runs a page layout designer as an operation page. It hosts a portlet management info pane and a
 * links bar whose Accept and Close links submit the pane's form back to this module's onAccept and
 * onClose handlers. initialize reads the return URL, the display label and the read-only flag from
 * page parameters. Both handlers end by redirecting to that return URL once localRedirectUrl has
 * checked it. Accept lets the info pane save first, while Close removes the home page entries from
 * the data store instead.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.prefs.PrefPortletsManagementInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*Designer for the page layout admin option*/
public class PrefMultiHomePageDesignerOperation extends WcmWorkplaceLayoutModule
{
	/*Texts*/
	private static final WcmString wsPageTitle
	= new WcmString("server.PrefMultiHomePageDesignerOperation.PageTitle",
	"Design Page Layout");

	private static final WcmString wsContinue 
	= new WcmString("server.PrefMultiHomePageDesignerOperation.accept", 
	"To proceed with changes, click {0}Accept{1}");
	
	private static final WcmString wsExit 
	= new WcmString("server.PrefMultiHomePageDesignerOperation.close", "To exit designer, click {0}Close{1}");

	/*UI Modules*/
	protected WcmTextLinksBar linksBar;
	/**
	 * Target of the final redirect. It outlives a single request through a module property whose
	 * key is the module name followed by "returnUrl".
	 */
	protected String returnUrl;
	/*home page mode, "add" unless given as a page parameter*/
	protected String mode = "add";

	/* Objects */
	protected WcmWorkplaceConfig config;
	protected WcmSitePrefs sitePrefs;
	protected WcmUserPrefs userPrefs;

	/*UI Objects*/
	protected PrefPortletsManagementInfoPage info;

	/*Data Objects*/
	protected List registerPortletsList;

	public PrefMultiHomePageDesignerOperation() throws Exception 
	{
		this.setName("PrefMultiHomePageDesignerOperation");
	}

	/** initialize this module */
	public void initialize() throws Exception {

		WcmController controller = getController();
		config = (WcmWorkplaceConfig) controller.getConfiguration();
		/*load all necessary stuff*/
		sitePrefs = config.getSitePrefs();
		userPrefs = config.getUserPrefs();

		// A returnUrl page parameter takes precedence. On a later request without it, the value
		// stored by an earlier initialize is used, and writing it back keeps it for the next
		// request.
		returnUrl = controller.getPageParameterString("returnUrl");
		if (returnUrl == null) {
			returnUrl = (String) getModuleProperty(getName() + "returnUrl");
		}
		/*save the return url as a module property*/
		setModuleProperty(getName()+"returnUrl", returnUrl);

		/*if mode is provided as a parameter then use it nevertheless*/
		String temp = controller.getPageParameterString("homePageMode");
		if(temp != null)
			mode = temp;

		/*setup operation page*/
		setOperationTitle(wsPageTitle);
		setMode(OPERATION_MODE);

		/*create info pane to display module*/
		info = new PrefPortletsManagementInfoPage();
		info.setName("prefPortletsManagementInfoPage");
		addModule(info);

		// A missing displayName stays null and is not decoded, so the info pane is given a null
		// label.
		String displayName = controller.getPageParameterString("displayName");
		if(displayName != null)
			displayName = WcmEncodingUtil.decodeLabel(displayName);
		info.setLabel(displayName);

		temp = controller.getPageParameterString("readonly");
		// Only the text "true", in any letter case, makes the pane read-only; any other value or a
		// missing parameter leaves it unchanged.
		if(temp != null && temp.equalsIgnoreCase("true")){
			info.setReadonly(true);
		}
		/*Links*/
		linksBar = new WcmTextLinksBar();
		addModule(linksBar, "TextLinksBar");
		// Each link submits the info pane's form with the event Accept or Close, so the pane's
		// posted fields are in the request the handler gets.
		String url = getFormSubmitUrl(info.getFormName(), "Accept", null);
		linksBar.addItem(wsContinue, url);
		url = getFormSubmitUrl(info.getFormName(), "Close", null);
		linksBar.addItem(wsExit, url);

		/*call super last*/
		super.initialize();
	}

	/**processes Accept button*/
	public void onAccept(HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		// The pane saves from the posted request first. The redirect happens only if panelSave
		// returns without throwing.
		info.panelSave(request, response);
		response.sendRedirect(localRedirectUrl(returnUrl, request));
		
	}

	/* keep redirects on this server; anything else goes to the application root */
	private static String localRedirectUrl(String url, HttpServletRequest request) {
		if (url != null) {
			try {
				URI uri = new URI(url.trim());
				String scheme = uri.getScheme();
				if (scheme == null ? uri.getRawAuthority() == null
						: (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
							&& request.getServerName().equalsIgnoreCase(uri.getHost()))) {
					return url;
				}
			} catch (URISyntaxException e) {
			}
		}
		return request.getContextPath() + "/";
	}
	
	/**processes Close button*/
	public void onClose(HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		// Close removes the working home page settings and portlet list from the data store
		// without saving them, then leaves the same way Accept does.
		getDataStore().remove("homePageSettings");
		getDataStore().remove("homePagePortletsList");
		response.sendRedirect(localRedirectUrl(returnUrl, request));
	}


	/**
	 * Does nothing; saving is done by the info pane's panelSave, called from onAccept.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}

	public void panelFinish(HttpServletRequest request,
	HttpServletResponse response) throws Exception {
	}

	/**
	 * Reports the page as modified in every case.
	 */
	public boolean isModified() 
	{
		return true;
	}
	
	public boolean isApplyButtonRequired() throws Exception {
		return false;
	} 
	
}
