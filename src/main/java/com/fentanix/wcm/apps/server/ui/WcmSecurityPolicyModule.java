package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Module that assigns or displays the security policy.  This module is 
* intended to be rendered within a container element.
* Set the <code>mode</code> to one of the following:
* <ul>
* <li>MODIFY (default) - allows the user to select and change the assigned security policy
* <li>READ_ONLY - display-only mode
* <li>HIDE - nothing is rendered
* </ul>
*/
public class WcmSecurityPolicyModule extends WcmUiModule
{
	/**
	 * @semantics String: The label for the security policy
	 */
	public static final WcmString wsSecurityPolicy = new WcmString("server.WcmSecurityPolicyModule.securityPolicy", "Security Policy");

	/**
	 * @semantics String: Message when no policy defined
	 */
	public static final WcmString wsNotDefined = new WcmString("server.WcmSecurityPolicyModule.noneAssigned", "[none assigned]");

	/**
	 * @semantics String: Message when no policy selected
	 */
	public static final WcmString wsNotSelected = new WcmString("server.WcmSecurityPolicyModule.noneSelected", "[none selected]");
	
	/**
	* @semantics String: The label for the assign security policy link
	*/
	public static final WcmString wsAssignPolicy = new WcmString("server.WcmSecurityPolicyModule.Assign", "Assign Policy");

	/**
	* @semantics String: The label for the unassign security policy link
	*/
	public static final WcmString wsUnAssignPolicy = new WcmString("server.WcmSecurityPolicyModule.UnAssign", "Unassign Policy");

	/**
	 * Mode values. render only checks for HIDE and READ_ONLY, so any other value, including
	 * out-of-range ones, renders as MODIFY.
	 */
	public static final int MODIFY = 0;      // M
	public static final int READ_ONLY = 1;   // R
	public static final int HIDE = 2;        // H
	
	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState state;

	private ToolBar toolBar= new ToolBar();

	// Module properties 
	private String securityPolicyId;
	private String securityPolicyName;
	
	//The URL to return to when a security policy is selected 
	private String selectUrl;

	// get security policy info url
	private String infoUrl;

	/**
	 * Used only when multiMode is true. onStartPage then decodes it into the shared authoring
	 * state's object store name.
	 */
	private String osName = null;
	
	private boolean multiMode;

	private int pageMode;
	
	/**
	* Default security policy style is <code>MODIFY</code>.
	*/
	public WcmSecurityPolicyModule() throws Exception
	{
		// 0 is the value of MODIFY, so this constructor gives the same result as this(MODIFY).
		this(0);
	}

	/**
	* Specify <code>MODIFY</code>, <code>READ_ONLY</code>,
	* or <code>HIDE</code> mode.
	*/
	public WcmSecurityPolicyModule(int mode) throws Exception
	{
		this.pageMode = mode;
	}

	/**
	* Specify <code>MODIFY</code>, <code>READ_ONLY</code>,
	* or <code>HIDE</code> mode.
	* @param multiAction true if multiple items are selected for an action; false otherwise.
	* @param objStoreName the object store name if one object is selected; null if multiple objects are selected
	*/
	public WcmSecurityPolicyModule(int mode, boolean multiAction, String objStoreName) throws Exception
	{
		this.pageMode = mode;
		this.multiMode = multiAction;
		this.osName = objStoreName;
	}

	/**
	* Query the {@link WcmAuthoringDataProvider authoring data provider}
	* and add child modules. 
	*/
	public void initialize() throws Exception
	{
		// query for data provider
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		// The rest of this module reads and writes the object store name and the policy id through
		// this shared state.
		state = WcmAuthoringState.getInstance(adp);

		// add child modules
		addChild(toolBar, "toolBar");

		// query for current security policy
		securityPolicyId = getSecurityPolicyId();
		// Both are read from the "id" and "label" module properties that the setters write. The
		// fields can differ from those properties only until the next setter call.
		securityPolicyName = getSecurityPolicyName();
	}

	/**
	* Look up the security policy name if needed and build the toolbar links.
	*/
	public void onStartPage(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		if (multiMode)
		{
			// This must run before the URLs below are built, because they all embed
			// state.objectStoreName.
			state.objectStoreName = WcmEncodingUtil.decodeLabel(osName);
		}

		// Lookup the security policy Name if we must.
		// We may not be able to look it up if we don't have
		// any data left. Just change the mode to HIDE in
		// that case.
		if (securityPolicyId != null && securityPolicyId.length() > 0 && (securityPolicyName == null || securityPolicyName.length() == 0))
		{
			// A lookup happens only when there is a non-empty id and no name. An empty-string name
			// also triggers it.
			try
			{
				// Any failure switches the module to HIDE, so render writes nothing. A null or
				// empty result leaves the name null and the mode unchanged, so render shows the
				// "none" message.
				Hashtable ht = adp.getPropertyValue(state.objectStoreName, securityPolicyId, BaseObject.TYPE_SECURITY_POLICY, new String[] { "Name" });
				if (ht != null && ht.size() > 0)
				{
					securityPolicyName = (String)ht.get("Name");
				}
			}
			catch (Exception e)
			{
				//there's no security policy ..got deleted perhaps.
				this.pageMode = HIDE;
			}
		}

		// Pop up the security policy selection window, then return to WcmCloseWindow,
		// sending the SelectPolicy event to this module.
		selectUrl = getPageUrl(new StringBuffer().append(getBasePath()).append("/operations/WcmSelectSecurityPolicy.jsp").toString(),
			new StringBuffer().append("objectStoreName=").append(WcmEncodingUtil.encodeLabel(state.objectStoreName)).append("&")
							.append("windowIdMode").append("=").append("CREATE_POPUP").append("&")
							.append("selectUrl").append("=").append(WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()))).append("&")
							.append("selectEventName").append("=").append("SelectPolicy").append("&")
							.append("selectEventTarget").append("=").append(getName()).append("&")
							.append("returnUrl").append("=").append(getBasePath()).append("/WcmCloseWindow.jsp").toString()
		);

		// toolbar select url
		String toolbarSelectUrl = new StringBuffer().append("createNewWindow('").append(selectUrl).append("', 'Assign_Policy', ")
							.append("'no', 'no', 'yes', 'yes', '700', '600', 'center', 'middle', 'yes'); ")
							.append("return false;").toString();

		// The Assign anchor is added on every pass, whether or not a policy is assigned. Its click
		// handler opens the popup and returns false, so the empty href is never followed.
		WcmIconAnchor anchor = new WcmIconAnchor("", wsAssignPolicy, "images/action/SelectContainer16.gif", locale);
		anchor.setOnClick(toolbarSelectUrl);
		toolBar.addAnchor(anchor);
		
		// unassign security policy
		if (securityPolicyName != null && securityPolicyName.length() > 0)
		{
			// Unassign and Get Info are offered only when a name is known. infoUrl is set only
			// here, and render uses it only under the same non-empty-name test.
			String unassignUrl = getEventUrl("UnAssignPolicy");
			toolBar.addAnchor(unassignUrl, wsUnAssignPolicy, "images/action/UnAssign16.gif");

			//get get info jsp url
			String requestParameters = new StringBuffer().append("objectStoreName=").append(WcmEncodingUtil.encodeLabel(state.objectStoreName)).append("&")
									.append("id").append("=").append(WcmEncodingUtil.encodeURL(securityPolicyId)).append("&")
									.append("objectType").append("=").append("securitypolicy").append("&")
									.append("label").append("=").append(WcmEncodingUtil.encodeLabel(securityPolicyName)).append("&")
									.append("returnUrl").append("=").append(getBaseUrl()).toString();
			infoUrl = getControllerEventUrl("GetInfo", requestParameters);
			setModuleProperty("label", securityPolicyName);

			//check to see if we really have to render the InfoLink
			Boolean showInfoLink = (Boolean)getModuleProperty("showInfoLink");
			// This is computed once from the Workplace configuration and then cached as a module
			// property. Later passes reuse the cached value without reading the configuration
			// again.
			if (showInfoLink == null)
			{
				WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
				WcmDataStore ds = getDataStore();
				WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
				boolean showGetInfo = helper.getInfoLinkRenderingAllowed();
				showInfoLink = new Boolean(showGetInfo);
				setModuleProperty("showInfoLink",showInfoLink);
			}
		}
	}
	
	/**
	* Render the security policy. Do not render anything in <code>HIDE</code>
	* mode.
	* @param w The output writer.
	*/
	public void render(Writer w) throws Exception
	{
		// render nothing if in HIDE mode
		if (pageMode == HIDE) return;

		w.write("<table border='0' cellpadding='2' cellspacing='1' width='100%'>\n");
		w.write("<tr>");
		w.write("<td class='wcmPathLabel' nowrap>");
		w.write(new StringBuffer().append(wsSecurityPolicy.toString(locale)).append(":&nbsp;").toString());
		w.write("</td>");
		w.write("<td width='16'>");
		w.write(new StringBuffer().append("<img border='0' src='images/type/SecurityPolicy16.gif' alt='").append(wsSecurityPolicy.toString(locale)).append("' width='16' height='16'>").toString());
		w.write("</td>");
		if (securityPolicyName != null && securityPolicyName.length() > 0)
		{
			// The name comes either from the repository or from the request's "label" parameter,
			// so it is escaped before going into markup.
			w.write(new StringBuffer().append("<td class='wcmSummaryBarItemValueText' nowrap>").append(escapeHtml(securityPolicyName)).append("&nbsp;</td>").toString());
			w.write("<td width='100%'>");

			//render GetInfo link
			Boolean showInfoLink = (Boolean)getModuleProperty("showInfoLink");
			if (showInfoLink != null && showInfoLink.booleanValue())
			{
				w.write(new StringBuffer().append("<a href='").append(infoUrl).append("'>").toString());
				w.write(new StringBuffer().append("<img src='images/action/GetInfo16.gif' alt='").append(WcmCommandString.GET_INFO.toString(locale)).append("' height='16' width='16' border='0'>").toString());
				w.write("</a>");
			}
			w.write("</td>");
		}
		else if (multiMode)
		{
			// for multi-select when no security policy is set, the messages must be different
			w.write(new StringBuffer().append("<td class='wcmSummaryBarItemValueText' width='100%' nowrap>").append(wsNotSelected.toString(locale)).append("&nbsp;</td>").toString());
		}
		else
		{
			w.write(new StringBuffer().append("<td class='wcmSummaryBarItemValueText' width='100%' nowrap>").append(wsNotDefined.toString(locale)).append("&nbsp;</td>").toString());
		}
		w.write("</tr>");
		w.write("</table>\n");

		// READ_ONLY hides the toolbar, but onStartPage has still built its anchors.
		if (pageMode != READ_ONLY)
		{
			// render the assign / unassign commands
			toolBar.render(w);
		}
	}

	/**
	* Escape HTML special characters so text can be written into markup.
	*/
	private static String escapeHtml(String s)
	{
		// A null input is returned as null. Example: "a<b & 'c'" becomes "a&lt;b &amp;
		// &#39;c&#39;".
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	* Set the security policy module's model property (the WcmModel, not the database).
	*/
	public void onSelectPolicy(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String id = req.getParameter("id");
		String label = WcmEncodingUtil.decodeLabel(req.getParameter("label"));
		
		// A null id is ignored. An id equal to the current one, ignoring case, is also ignored, so
		// its label is not applied.
		if (id != null && !id.equalsIgnoreCase(securityPolicyId))
		{
			setSecurityPolicyId(id);

			// An empty or missing label stores "" rather than null.
			if (label != null && label.length() > 0)
			{
				setSecurityPolicyName(label);
			}
			else
			{
				// to force to refresh
				setSecurityPolicyName("");
			}
		}
	}

	/**
	* Remove the module property for the security policy.
	*/
	public void onUnAssignPolicy(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// setSecurityPolicyId(null) already clears the name, so the name is cleared twice here.
		setSecurityPolicyId(null);
		setSecurityPolicyName(null);
	}	

	/**
	* Set the module property for the security policy ID.
	*/
	public void setSecurityPolicyId(String securityPolicyId) throws Exception
	{
		this.securityPolicyId = securityPolicyId;
		setModuleProperty("id", securityPolicyId);
		// The id is kept in three places: the field, the "id" module property and the authoring
		// state under "securityPolicyID". Assigning the field alone leaves the other two stale.
		state.setValue("securityPolicyID", securityPolicyId);

		// Clearing the id always clears the name as well, so a name never outlives its id through
		// this setter.
		if (securityPolicyId == null)
		{
			setSecurityPolicyName(null);
		}
	}
	
	/**
	* Return the security policy ID.
	*/
	public String getSecurityPolicyId() throws Exception
	{
		// Returns null when the property is absent.
		return (String)getModuleProperty("id", null);
	}

	/**
	* Set the module property for the security policy Name.
	*/
	public void setSecurityPolicyName(String securityPolicyName) throws Exception
	{
		this.securityPolicyName = securityPolicyName;
		setModuleProperty("label", securityPolicyName);
	}

	/**
	* Return the security policy Name.
	*/
	public String getSecurityPolicyName() throws Exception
	{
		return (String)getModuleProperty("label", null);
	}

	/**
	* Clear the security policy module properties.
	*/
	public void cleanup() throws Exception
	{
		// Only the module properties are cleared here. The fields and the authoring state value
		// keep their current contents.
		setModuleProperty("label", null);
		setModuleProperty("id", null);
	}

	/**
	* Set the page mode. 
	*/
	public void setMode(int mode)
	{
		// No range check is done here, see the mode constants.
		this.pageMode = mode;
	}

	/**
	* Return the page mode. 
	*/
	public int getMode()
	{
		return this.pageMode;
	}
}
