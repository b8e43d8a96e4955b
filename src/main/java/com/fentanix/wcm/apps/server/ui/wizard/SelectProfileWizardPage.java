/*
 * Lets the user pick one profile from the site preferences and stores the choice under "profile"
 * in the authoring state. A profile is listable when the user passes its access roles, or it has
 * none, and its label resolves for the locale. That rule is repeated in getCount, render and the
 * auto-select loop in initialize, so the page count and the rows shown stay consistent. render
 * builds a paged list whose links submit the Select, SetPage and Reset events, handled by
 * onSelect, onSetPage and onReset. After a selection, onSelect loads up to three entry templates
 * through getET and checks view access on each. If access is missing, it clears the selection and
 * throws.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.OutlookProfile;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page of the SelectProfileWizard for selecting a profile.
 */
public class SelectProfileWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface {
	
	private static WcmString wsSelect = new WcmString("server.SelectProfileWizardPage.Select", "Select");
	private static WcmString wsProfiles = new WcmString("server.SelectProfileWizardPage.Profiles", "{0}");
	private static WcmString wsPath = new WcmString("server.SelectProfileWizardPage.Path", "{0}");
	private static WcmString wsNext = new WcmString("server.SelectProfileWizardPage.Next", "Next");
	private static WcmString wsPrevious = new WcmString("server.SelectProfileWizardPage.Previous", "Previous");
	private static WcmString wsPage = new WcmString("server.SelectProfileWizardPage.Page", "page");
	private static WcmString wsOf = new WcmString("server.SelectProfileWizardPage.Of", "of");
	private static WcmString wsGo = new WcmString("server.SelectProfileWizardPage.Go", "Go");
	private static WcmString wsAllProfiles = new WcmString("server.SelectProfileWizardPage.AllProfiles", "All {0}");
	private static WcmString wsNone = new WcmString("server.SelectProfileWizardPage.None", "none");
	private static WcmString wsUseProfile = new WcmString("server.SelectProfileWizardPage.UseProfile", "Use {0}");
	protected WcmController controller;
	protected PrefsLabel profilesLabel;
	protected PrefsLabel profileLabel;
	private List /* <OutlookProfile> */ profiles;
	private WcmAuthoringState authoringState;
	/**
	 * The current page is 1-based. onSetPage keeps it at 1 or above, and render lowers it to the
	 * last page.
	 */
	private int page = 1;
	/**
	 * Because this field is static, each initialize overwrites the page size for every instance.
	 */
	private static int pagesize = 5;
	/**
	 * A null selection means render shows the list. A non-null selection means render shows the
	 * path only, and isFinished returns true.
	 */
	private OutlookProfile selectedOP = null;
	
	/**
	 *  SelectProfileWizardPage
	 *  Constructor. 
	 */
	public SelectProfileWizardPage() {
		super();
	}

	public void initialize() throws Exception {
		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authoringState = WcmAuthoringState.getInstance(adp);
		controller = getController();
		// Starts from the profile already stored in the authoring state, so a selection made
		// earlier is kept.
		selectedOP = (OutlookProfile) authoringState.getValue("profile");
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
		WcmSitePrefs sp = config.getSitePrefs();
		profiles = sp.getOutlookProfiles();
		// The page size comes from the common preference for magazine page size.
		pagesize = config.getCommonPrefs().getMagazinePageSize();
		String id = controller.getPageParameter("id"); 
		String[] attach = controller.getPageParameters("attach");
		// The "attach" page parameters are stored unchanged for later steps to read.
		authoringState.setValue("attachments", attach);
		profilesLabel = LabelConfiguration.getConfiguredLabel("Profiles");
		profileLabel = LabelConfiguration.getConfiguredLabel("Profile");
		
		// With no id and exactly one listable profile, that profile is chosen automatically. The
		// loop takes the profile that getCount counts as listable.
		if (id == null && this.getCount() == 1)
		{
			WcmDataStore datastore = this.getDataStore();
			AccessRoles aroles = AccessRoles.getInstance(datastore);
			for (int idx = 0; idx < profiles.size(); idx++ )
			{
				OutlookProfile op = (OutlookProfile)profiles.get(idx);
				String[] roles = op.getAccessRoles();
				if ((roles == null || aroles.checkRoleAccess(roles)) && op.getLabel() != null && op.getLabel().getResource(locale) != null)
				{
					id = op.getId();
				}
			}
		}
		
		// The id is matched against each profile without regard to case and must pass the role
		// check. A later match overrides an earlier one. Without a match, the earlier selection
		// stays.
		if (id != null)
		{
			for (int i = 0; i < profiles.size(); i++)
			{
				OutlookProfile op = (OutlookProfile)profiles.get(i);
				if (op.getId().compareToIgnoreCase(id) == 0 && hasRoleAccess(op))
				{
					selectedOP = op;
					authoringState.setValue("profile", op);
				}
			}
		}
	}
	
	private boolean hasRoleAccess(OutlookProfile op) throws Exception
	{
		String[] roles = op.getAccessRoles();
		// A profile with no access roles is open to everyone.
		return roles == null || AccessRoles.getInstance(this.getDataStore()).checkRoleAccess(roles);
	}
	
	public boolean panelValidate() throws Exception {
		return true;
	}
	public Iterator getValidationErrors() {
		return null;
	}

	public void panelInit() throws Exception {}
	public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {}
	/**
	 * The wizard counts this page as finished only once a profile is selected.
	 */
	public boolean isFinished() throws Exception { return selectedOP != null; }
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception	{}
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {}
	
	public void render(Writer w) throws Exception {
        w.write(getEventFormTag(null));
        w.write("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">");
        w.write("<tr>");
        w.write("<span class=\"wcmPathLabel\">\n");
        // The Reset link clears the selection through onReset and brings back the full list.
        String sResetURL = getFormSubmitUrl(getFormName(), "Reset", "");
        w.write(wsPath.toString(locale, LabelConfiguration.getConfiguredLabelResource("Path",locale)) + ": ");
        if (selectedOP != null)
        {
            // The label is HTML-encoded before it is written into the path.
            String pLabel = getEncodedString(selectedOP.getLabel());
            w.write("<a class=\"wcmPathLink\" href=\"" + sResetURL + "\">" + wsAllProfiles.toString(locale, profilesLabel.getResource(locale)) + "</a>\n"  );
            w.write("&nbsp;&gt;<span class=\"wcmPathLinkEnd\">" + pLabel + "</span>");
        }
        else
        {
            w.write("<a class=\"wcmPathLinkEnd\" href=\"" + sResetURL + "\">" + wsAllProfiles.toString(locale, profilesLabel.getResource(locale)) + "</a>\n"  );
        }
        w.write("</span>\n");
		w.write("</td></tr>");
        w.write("<tr><td>&nbsp;</td></tr>");
        w.write("<tr><td><table width=\"100%\"><tr>\n");
        if (selectedOP != null)
        {
			w.write("</tr></table></td></tr>\n");
        }
        else
        {
			// Page count is the ceiling of count divided by pagesize. For example, 12 profiles at
			// 5 per page give 12/5 = 2, and since 2*5 is not 12 the result rises to 3.
			int lastPage = this.getCount() / pagesize;
			if ((lastPage * pagesize) != this.getCount())
			{
				lastPage++;
			}
			// With no listable profiles, the count is still one page, so the page number stays
			// valid.
			if (lastPage == 0)
			{
				lastPage = 1;
			}
			if (page > lastPage)
			{
				page = lastPage;
			}
            w.write("<td>\n<table class=\"wcmNavigationHeaderTable\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\n<tr>");
            w.write("<td class=\"wcmNavigationLabel\" width=\"50%\" align=\"left\">" + wsProfiles.toString(locale, profilesLabel.getResource(locale)) + ": </td>\n");
            w.write("<td class=\"wcmNavigationLabel\" width=\"50%\" align=\"right\">\n</td>\n");
			// Previous, Next and the page input appear only when there is more than one page.
			if (lastPage != 1)
			{
				// Previous appears only after page 1, and Next only before the last page.
				if (page > 1)
				{
					String pg = "pageNumber=" + (page-1);
					w.write("<a href=\"" + getFormSubmitUrl(getFormName(), "SetPage", pg) +
							"\" class=\"pagingLink\">&lt " + wsPrevious.toString(locale) + "</a>\n");
					w.write("<span class=\"pagingLabel\">|</span>\n");
				}
				if (page < lastPage)
				{
					String pg = "pageNumber=" + (page+1);
					w.write("<a href=\"" + getFormSubmitUrl(getFormName(), "SetPage", pg) +
							"\" class=\"pagingLink\">" + wsNext.toString(locale) + " &gt;</a>\n");
					w.write("<span class=\"pagingLabel\">|</span>\n");
				}
					
				w.write("<span class=\"pagingLabel\">" + wsPage.toString(locale) +"</span>\n");
				w.write("<input size=\"2\" class=\"pagingInput\" value=\"" + page + "\" id=\"pgNum\">\n");
				w.write("<span class=\"pagingLabel\">&#160;" + wsOf.toString(locale) +"&#160;" + lastPage + "</span>\n");
					
	
				// The Go link reuses a SetPage URL with an empty pageNumber. A script expression
				// that reads the pgNum input is spliced in two characters past the '=' that
				// follows "pageNumber".
				String  url = getFormSubmitUrl(getFormName(),"SetPage", "pageNumber=");
				int position = url.indexOf("=", url.indexOf("pageNumber")) + 2;
				String tmp = url.substring(0, position);
				tmp += " + document.getElementById('pgNum').value";
				tmp += url.substring(position);
					
				w.write("<a href=\"" + tmp + "\" + class=\"pagingLink\">" + wsGo.toString(locale) + "</a>\n");
			}
					
			w.write("</td></tr>");
			w.write("</table>");
			w.write("</tr></table></td></tr>\n");
			
			// This uses the same listable rule as getCount, so count here matches the lastPage
			// computed above.
			WcmDataStore datastore = this.getDataStore();
			AccessRoles aroles = AccessRoles.getInstance(datastore);
			int count = 0;
			for (int idx = 0; idx < profiles.size(); idx++ )
			{
				OutlookProfile op = (OutlookProfile)profiles.get(idx);
				String[] roles = op.getAccessRoles();
				if (roles == null ||  aroles.checkRoleAccess(roles))
				{
					if (op.getLabel() != null && op.getLabel().getResource(locale) != null)
					{
						// Only listable items with an index in [pagesize*(page-1), pagesize*page)
						// are drawn. For example, page 2 at size 5 shows indexes 5 to 9.
						if (count >= (pagesize * (page-1)) && count < (pagesize * page))
						{
			 			    String pLabel = getEncodedString(op.getLabel());
						    String pDesc = getEncodedString(op.getDescription());
							w.write("<tr id=\"itemRow\" name=\"itemRow\" class=\"wcmListViewRowEven\" actions=\"\" height='58'>");
							w.write("<td class=\"wcmListViewMessage\"><img title=\"" + wsUseProfile.toString(locale, profileLabel.getResource(locale)) + "\" src=\"images/web/common/OutlookAddProfile.gif\">&nbsp;<b>" + pLabel + "</b><br>\n" + pDesc + "<br>\n"   );
							// onSelect reads this id from the Select link's request.
							String reqParm = "id=" + op.getId();							
							w.write("<a class=\"wcmListViewActionLink\" href=\"" + getFormSubmitUrl(getFormName(), "Select", reqParm) );
							w.write("\">" + wsSelect.toString(locale) + "</a>");
							w.write("</td></tr>\n");
						}
						// count advances for every listable profile, including those outside the
						// current page.
						count++;
					}
				}
			}
			w.write("<hr>");
        }
        
		w.write("</table>");
		
		w.write("</form>");
	}
	
	public String getSummary(){
		// The summary stays "none" when nothing is selected or the selected profile has no label.
		String summary = wsNone.toString(locale);
		if(selectedOP != null){
			PrefsLabel prefsLabel = selectedOP.getLabel();
			if (prefsLabel != null){
				summary = prefsLabel.getResource(locale);
			}
		}
		return summary;
	}

	private int getCount() throws Exception
	{
		// Each call repeats the role check for every profile. render calls it twice, and
		// initialize may call it once more.
		WcmDataStore datastore = this.getDataStore();
		AccessRoles aroles = AccessRoles.getInstance(datastore);
		int count = 0;
		for (int idx = 0; idx < profiles.size(); idx++ )
		{
			OutlookProfile op = (OutlookProfile)profiles.get(idx);
			String[] roles = op.getAccessRoles();
			if (roles == null || aroles.checkRoleAccess(roles))
			{
				if (op.getLabel() != null && op.getLabel().getResource(locale) != null)
				{
					count++;
				}
			}
		}
		return count;
	}
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String  id = request.getParameter("id"); 
		// The same case-insensitive, role-checked match as in initialize. Without an id or a
		// match, the earlier selection stays.
		if (id != null)
		{
			for (int i = 0; i < profiles.size(); i++)
			{
				OutlookProfile op = (OutlookProfile)profiles.get(i);
				if (op.getId().compareToIgnoreCase(id) == 0 && hasRoleAccess(op))
				{
					selectedOP = op;
					authoringState.setValue("profile", op);
				}
			}
		}
		// This check runs after the selection is made. getET can also throw from inside it when a
		// template fails to load.
		if (this.haveVeiwPermission() == false)
		{
			this.selectedOP = null;
			this.authoringState.setValue("profile", null);
			WcmException exc = new WcmException(locale, "server.ModifyProfileWizardPage.NoPermissionForET", "You do not have permission to access an entry template specified in this {0}.",  profileLabel.getResource(locale));
			CommandCall cc = (CommandCall) this.getController().getWindowProperty("_COMMAND");
			throw new ThickClientIntegrationException(exc, this.controller, cc);
		}
	}
	
	
	public String getFormName()
	{
		return "selectProfile";
	}
	
    public void onReset(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Clearing the selection switches render back to the paged list.
    	selectedOP = null;
    }
    
    // Loads the selected profile's entry template: 0 message, 1 text, otherwise attachments.
    Document getET(int iVal)	throws Exception{
		if(selectedOP == null){
			return null;
		}
		
		/*
		 * Get the appropriate entry template id.
		 */
		String sET;
		if (iVal == 0)
		{
			sET = selectedOP.getMessageEntryTemplate();
		}
		else if (iVal == 1)
		{
			sET = selectedOP.getTextEntryTemplate();
		}
		else 
		{
			sET = selectedOP.getAttachmentsEntryTemplate();
		}
		/*
		 * Exit if no entry template id.
		 */
		if(sET == null || sET.length() == 0){
			// A profile with no template of this kind yields null, which haveVeiwPermission skips.
			return null;
		}
		String libID = "";
		String id = "";
		// The template value is a tagged string. The object store id and the document id are taken
		// from their tags and decoded.
		libID = WcmEncodingUtil.decodeLabel(getValue(sET, "objectstoreid"));
		id = WcmEncodingUtil.decodeLabel(getValue(sET, "id"));
		WcmServerCredentials cred = this.getDataStore().getServerCredentials();
		Session session = cred.getSession();
		Document et = null;
		try{
			// Any failure to fetch the document is handled by the catch below, which clears the
			// selection and throws.
			et = (Document) ObjectFactory.getObjectStore(libID, session).getObject(BaseObject.TYPE_DOCUMENT, id);
		}	
		catch(Exception e){
			// The entry template is missing: clear the selection and report it.
			this.selectedOP = null;
			this.authoringState.setValue("profile", null);
			WcmException exc = new WcmException(locale, "server.ModifyProfileWizardPage.MissingET", "An entry template specified in this {0} cannot be found.",  profileLabel.getResource(locale));
			CommandCall cc = (CommandCall) this.getController().getWindowProperty("_COMMAND");
			throw new ThickClientIntegrationException(exc, this.controller, cc);
		}
		return et;
	}

	// Returns the text between <strSub> and </strSub>, "" for <strSub/>, otherwise "error".
	private String getValue(String strIn, String strSub)
	{
		// Only the first opening tag and the first closing tag are used. For example, "<id>x</id>"
		// with "id" yields "x".
		String sBegin = "<" + strSub + ">",  sEnd = "</" + strSub + ">";
		int iStart = strIn.indexOf(sBegin), iEnd = strIn.indexOf(sEnd);
		if(iEnd != -1 && iStart != -1){
			iStart += sBegin.length();
			return strIn.substring(iStart, iEnd);
		}
		// An empty tag such as "<id/>" is checked only when no open and close pair was found.
		sBegin = "<" + strSub + "/>";
		iStart = strIn.indexOf(sBegin);
		if(iStart != -1){
			return "";
		}
		return "error";
	}
	
	private String getEncodedString(PrefsLabel prefsLabel)
	{
		String encodedStr = "";
        if (prefsLabel != null)
        {
        	String label = prefsLabel.getResource(locale);
        	if (label != null)
        	{
        		// Labels are HTML-encoded before being written into the page. A missing label or
        		// resource yields "".
        		encodedStr = WcmEncodingUtil.encodeHTML(label);
        	}
        }
        return encodedStr;
	}
	
	// Checks that the user has view access to each entry template of the selected profile.
	boolean haveVeiwPermission() throws Exception
	{
		// Indexes 0, 1 and 2 make getET load the message, text and attachments templates in turn.
		for (int idx = 0; idx < 3; idx++)
		{
			Document et = getET(idx);
			if (et != null)
			{
				try
				{
				int accessMask = et.getAccessMask();
				// View access needs the view-content bit in the document's access mask. A template
				// whose mask cannot be read also counts as no permission.
				if ((accessMask & Permission.RIGHT_VIEW_CONTENT) == 0)
				{
					return false;
				}
				}
				catch (Exception e)
				{
					return false;
				}
			}

		}
		return true;
	}
	public void onSetPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String temp = request.getParameter("pageNumber");
		if (temp != null)
		{
			// A non-numeric value keeps the current page. Values below 1 become 1; render clamps
			// values that are too large.
			try
			{
				this.page = Math.max(1, Integer.parseInt(temp));
			}
			catch (NumberFormatException e)
			{
				// Keep the current page.
			}
			// Any page change clears the selection, so render shows the list for the new page.
			this.selectedOP = null;
		}
	}
	
}
