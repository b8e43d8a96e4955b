/*
 * Lets a user reorder their portal pages. initialize takes the page list from the data store key
 * "_myworkplaceUserPagelistKey", and onStartPage turns that list into XML, which an XSL form
 * renders. The form posts back to this module, where onShuffleUp and onShuffleDown move the page
 * named by the "pageList" parameter one place within that same list, so the next render shows the
 * new order. The Continue link only redirects to the checked return URL; no handler here writes
 * the order anywhere else.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmInstruction;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 *	Organize pages
 */
public class PrefOrganizePagesOperation extends WcmWorkplaceLayoutModule {

	private static final WcmString wsPageTitle
	= new WcmString("server.PrefOrganizePagesOperation.PageTitle",
	"Organize Pages");

	private static final WcmString wsContinue
	= new WcmString("server.PrefOrganizePagesOperation.continue",
	"To proceed with changes, click {0}Continue{1}");
	/**
	 * Links the form that inputForm renders to the instructions module, which is told to submit
	 * the form named by getFormName.
	 */
	private static final String FORM_NAME = "PrefOrganizePageForm";;

	private AccessRoles roles;

	/*UI Modules*/
	protected WcmTextLinksBar linksBar;
	/**
	 * Read from the page parameter on every initialize, with no stored fallback. When the
	 * parameter is absent it is null, and Continue then goes to the application root.
	 */
	protected String returnUrl;
	protected List homePagesList;
	
	protected WcmInstruction instructionsModule;
	protected String instructionsText = "empty";
	

	/**
	 * render wraps the XSL output in a POST form whose action is this module's event URL, plus its
	 * event fields, so a submit from the transformed content arrives as an event of this module.
	 */
	protected WcmXSLModule inputForm = new WcmXSLModule(){
		public void initialize() throws Exception
		{
			// The path uses the platform file separator, giving "select/OrganizePages.xsl" on
			// Unix.
			setXSL("select" + File.separator + "OrganizePages.xsl");
			super.initialize();
		}

		public void render(Writer w) throws Exception
		{
			w.write("<form name=\"");
			w.write(FORM_NAME);
			w.write("\" method=\"POST\" action=\"");
			w.write(getEventUrl());
			w.write("\">");
			w.write(getEventFormFields());
			super.render(w);
			w.write("</form>");
		}

	};

	public PrefOrganizePagesOperation() throws Exception 
	{
		this.setName("PrefOrganizePagesOperation");
	}

	/** initialize this module */
	public void initialize() throws Exception {

		WcmController controller = getController();
		WcmDataStore ds = controller.getDataStore();
		roles = AccessRoles.getInstance(ds);

		returnUrl = controller.getPageParameterString("returnUrl");
		/*setup operation page*/
		setOperationTitle(wsPageTitle);
		setMode(OPERATION_MODE);

		instructionsModule = new WcmInstruction();
		addChild(instructionsModule, "instructionModule");
		instructionsModule.setEventTargetName(getName());
		// instructionsText is read at this point, so setInstructionText only takes effect when it
		// is called before initialize.
		instructionsModule.setInstructionsText(instructionsText);
		instructionsModule.setFormSubmitName(getFormName());
		instructionsModule.setDefaultInstructionsMode(false);
		layout.addModule("instructions", instructionsModule);
		
		inputForm.setName("HomePageLayoutForm");
		addModule(inputForm);
		
		/*Links*/
		linksBar = new WcmTextLinksBar();
		addModule(linksBar, "TextLinksBar");
		// This list is the one both shuffle handlers reorder in place and that onStartPage
		// renders.
		homePagesList = (List) ds.getValue("_myworkplaceUserPagelistKey");
	
		String url = getEventUrl("Continue");
		linksBar.addItem(wsContinue, url);
		
		/*call super last*/
		super.initialize();
	}

	//populate the form with the page list
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The XML is rebuilt from homePagesList at each page start, so a move made by a shuffle
		// handler shows on the following render.
		inputForm.setXSLParameter("eventURL", getEventUrl());
		String xml = PrefPortalPage.getXML(homePagesList);
		inputForm.setXML(xml);
		
		super.onStartPage(request, response);
	}

	/**processes Continue button*/
	public void onContinue(HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		// Only redirects. The order lives in homePagesList, which the shuffle handlers have
		// already changed.
		response.sendRedirect(localRedirectUrl(returnUrl, request));
	}

	/* keep redirects on this server; anything else goes to the application root */
	private static String localRedirectUrl(String url, HttpServletRequest request) {
		// Keeps the URL only if it has neither scheme nor authority, such as "pages/list", or is
		// http or https with a host equal to the request's server name, ignoring case.
		// "//other/x", "mailto:x" and unparsable input all give the context path plus "/".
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
	
	/*called on shuffle up*/
	public void onShuffleUp(HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		/*get selected page*/
		String id = request.getParameter("pageList");
		// A missing or empty selection, or an id that matches no page, leaves the list unchanged.
		if(id != null && id.length() > 0){
			PrefPortalPage p = getPageById(id);
			if(p != null){
				int index = homePagesList.indexOf(p);
				// Example: with [A, B, C] and B selected, index 1 moves B to position 0, giving
				// [B, A, C]. A page already at index 0 stays where it is.
				if(index > 0) {
					homePagesList.remove(p);
					homePagesList.add(index - 1, p);
				}					
			}
		}
	}
	
	/*called on shuffle down*/
	public void onShuffleDown(HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		/*get selected page*/
		String id = request.getParameter("pageList");
		if(id != null && id.length() > 0){
			PrefPortalPage p = getPageById(id);
			if(p != null){
				int index = homePagesList.indexOf(p);
				// Example: with [A, B, C] and B selected, removing B leaves [A, C], and
				// reinserting it at 2 gives [A, C, B]. The last page stays where it is.
				if(index < homePagesList.size() - 1) {
					homePagesList.remove(p);
					homePagesList.add(index + 1, p);
				}					
			}
		}
	}

	/**
	 * Scans the list in order and returns the first page whose id equals the given one, or null
	 * when none does.
	 */
	protected PrefPortalPage getPageById(String id){
		Iterator iter = homePagesList.iterator();
		while(iter.hasNext()){
			PrefPortalPage p = (PrefPortalPage) iter.next();
			if(p.getId().equals(id)){
				return p;
			}
		}
		return null;
	}

	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}

	public void panelFinish(HttpServletRequest request,
	HttpServletResponse response) throws Exception {
	}

	public boolean isModified() 
	{
		return true;
	}
	
	public boolean isApplyButtonRequired() throws Exception {
		return false;
	}
	
	public void setInstructionText(String instruction)
	{
		instructionsText = instruction;
	}

	/**
	 * Returns the same name that inputForm writes into its form tag, so the instructions module
	 * submits that form.
	 */
	public String getFormName()
	{
		return FORM_NAME;
	}

}
