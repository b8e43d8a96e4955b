package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Preference panel for primary views: their display order, show/hide flag and access roles. Edits
 * go to a working State kept as a module property and only reach PrimaryViewConfiguration in
 * panelFinish. A second State copy is the baseline for isModified.
 */
public class PrefPrimaryViewsInfoPage extends WcmUiModule
	implements WcmViewPanelInterface
{
	public static final String STATE_KEY = "_pageState";
	public static final String ORIGINAL_STATE_KEY = "_originalState";

	private static final WcmString wsApplyRolesLink =
		new WcmString("server.PrefSiteGeneralInfoPage.applyRoles", "Apply access roles");

	private static final WcmString wsViewsOrder =
		new WcmString("server.PrefSiteGeneralInfoPage.viewsOrder", "Views Order");

	private static final WcmString wsSecuritySettings =
		new WcmString("server.PrefSiteGeneralInfoPage.RoleAccessSettings", "Role Access Settings");

	private static final WcmString wsShowView =
		new WcmString("server.PrefSiteGeneralInfoPage.showView", "Show view");

	private static final WcmString wsShow =
		new WcmString("server.PrefSiteGeneralInfoPage.show", "Show");

	private static final WcmString wsHide =
		new WcmString("server.PrefSiteGeneralInfoPage.hide", "Hide");

	private static final WcmString wsMoveUp =
		new WcmString("server.PrefSiteGeneralInfoPage.shuffleUp", "Shuffle Up");

	private static final WcmString wsMoveDown =
		new WcmString("server.PrefSiteGeneralInfoPage.shuffleDown", "Shuffle Down");

	// The state of the page, contains the state of the various pages
	private State state;
	// Copy of the state used to detect changes
	private State original;
	private WcmPreferenceSetting s;

	/**
	 * Called during module intialization. When called either creates a new State
	 * using the primary view configuration as a seed, or reads a persisted State object
	 * from the module properties.
	 */
	public void initialize() throws Exception
	{
		// State survives across requests as a module property. It is seeded from the configuration
		// only when none is stored yet.
		state = (State) getModuleProperty(STATE_KEY);
		if (state == null)
		{
			state = new State();
			state.pages = new ArrayList();
			List primaryViews = PrimaryViewConfiguration.getConfiguredPages();
			int size = primaryViews.size();
			for (int i = 0; i < size; i++)
			{
				PrimaryView page = (PrimaryView) primaryViews.get(i);
				// Each page is cloned so the working list holds its own PrimaryView objects rather
				// than the configured ones.
				PrimaryView copy = (PrimaryView) page.clone();
				state.pages.add(copy);
			}
			// onMove swaps entries of this array in place, so it must be a separate array from the
			// one getPageOrder returns.
			state.pageOrder = PrimaryViewConfiguration.getPageOrder().clone();
			setModuleProperty(STATE_KEY, state);
		}
		// Make a working copy and set as module property
		// used to track unsaved changes (used by the JSP
		// to prompt the user to save before navigating away from the page)
		original = (State)getModuleProperty(ORIGINAL_STATE_KEY);
		// The baseline is copied from state, not from the configuration, so isModified measures
		// edits made since this copy was taken.
		if (original == null)
		{
			original = new State();
			copySettings(state,original);
			setModuleProperty(ORIGINAL_STATE_KEY, original);
		}

		s = new WcmPreferenceSetting();
		s.setParent(this);
		s.setActive(false);

		super.initialize();
	}

	private void renderPagesOrder(Writer w) throws Exception
	{
		String [] ids = state.pageOrder;
		int len = ids.length;
		// "position" is stored by onMove. When absent, -1 leaves no option preselected.
		Integer selectedPosition = (Integer)getModuleProperty("position");
		int selected = (selectedPosition == null)? -1: selectedPosition.intValue();

		w.write("<tr>\n");
			w.write("<td width='0%'>");
				// The list box height equals the number of ids, so every view is listed without
				// scrolling.
				w.write("<select id='pageOrder' name='pageOrder' size='"+len+"'>\n");
				for (int i = 0; i < len; i++)
				{
					String id = ids[i];
					// Every id in pageOrder is expected to name a configured page.
					String label = PrimaryViewConfiguration.getConfiguredPage(id).getLabel().getResource(locale);
					w.write("<option ");
					if (selected==i)
					{
						w.write("selected ");
					}
					w.write("value='"+id+"'>"+label+"</option>\n");
				}
				w.write("</select>");
		    w.write("</td>\n");
			w.write("<td align='left' width='100%'>");
				// Both arrows submit the form to onMove, which reads the selected option as the
				// "pageOrder" parameter.
				String url = getFormSubmitUrl(getFormName(),"Move","direction=up");
				w.write("<a href=\""+url+"\">");
					w.write("<img "+
							"alt=\""+WcmEncodingUtil.encodeHTML(wsMoveUp.toString(locale))+"\" "+
							"hspace='5' "+
							"src='images/action/ShuffleUp16.gif'   "+
							"border='0' "+
							"height='16' "+
							"width='16' />");
				w.write("</a>");
				w.write("<br><br>\n");
				url = getFormSubmitUrl(getFormName(),"Move","direction=down");
				w.write("<a href=\""+url+"\">");
					w.write("<img "+
							"alt=\""+WcmEncodingUtil.encodeHTML(wsMoveDown.toString(locale))+"\" "+
							"hspace='5' "+
							"src='images/action/ShuffleDown16.gif' "+
							"border='0' "+
							"height='16' "+
							"width='16' />");
				w.write("</a>");
			w.write("</td>\n");
		w.write("</tr>\n");
	}

	public void render(Writer w) throws Exception
	{
		// Emit the form open tag
		w.write(getEventFormTag(null));

		s.renderMainHeader(w,wsViewsOrder);
		s.renderStartTable(w);
			renderPagesOrder(w);
	    s.renderEndTable(w);

		s.renderSpacer(w);

		s.renderMainHeader(w,wsSecuritySettings);
		s.renderStartTable(w);
			for (int i =0; i < state.pages.size(); i ++)
			{
				PrimaryView page = (PrimaryView) state.pages.get(i);
				// This is the same filter onRestoreDefaults uses, so only the pages listed here
				// are reset.
				if (page.isPrimaryView() || page.isDisplayedInSitePreferences())
				{
					renderItem(s,w, page);
				}
			}
		s.renderEndTable(w);

		// Emit the form close tag
		w.write("</form>\n");
	}

	private void renderItem(WcmPreferenceSetting s, Writer w, PrimaryView view) throws Exception
	{
		String id = view.getId();
		s.setDescriptionColumnText(wsShowView);

		// Create the show/hide list box
		s.addListBoxItem(wsShow,true);
		s.addListBoxItem(wsHide,false);
		s.setSelectedListBoxItem(view.isVisible());
		// panelSave reads this field back by its "show_" prefix.
		s.setInputFieldName("show_"+id);
		String label = view.getLabel().getResource(locale);
		s.renderHeaderWithListBox(w,label);

		// Emit roles configurator
		Set roles = view.getRoles();
		WcmController controller = getController();
		WcmPreferenceSetting.renderSelectRoles(controller,w,id,roles,this,wsApplyRolesLink);
		w.write("<tr height='7'><td colspan='2'></td></tr>\n");

	}

	// Implementation of interface WcmViewPanelInterface

	/**
	 * Returns the form name
	 *
	 * @return	the form name
	 */
	public String getFormName() {
		return "generalPrefsForm";
	}

	/**
	 * the window system will call this method to perform save
	 * operation. Use this method when the panel is not stand
	 * alone.
	 *
	 * @param request - http request
	 * @param response - http response
	 * @throws Exception - if save has failed
	 */
	public void panelSave( HttpServletRequest request, HttpServletResponse response )
		throws Exception
	{
		// Cache values that are on the form into the staking object
		for (Enumeration e = request.getParameterNames() ; e.hasMoreElements() ;)
		{
			String param = (String)e.nextElement();
			// substring(5) drops the five-character "show_" prefix, e.g. "show_home" gives "home".
			// Each such parameter must name a page in state.
			if (param.startsWith("show_"))
			{
				String pageId = param.substring(5);
				// Only the exact value "true" makes a page visible. Any other value hides it.
				boolean value = getRequestParameterBoolean(request, param);
				PrimaryView prefs = state.getPage(pageId);
				prefs.setVisible(value);
			}
		}
	}

	/**
	 * Equality is decided by State.equals, which compares XML serializations.
	 */
	public boolean isModified()
	{
		// Compare the original and state
		return !state.equals(original);
	}

	/**
	 * Builds independent copies so that later edits to source never show up in target.
	 */
	private static void copySettings(State source, State target) throws CloneNotSupportedException
	{
		target.pages = new ArrayList();
		int size = source.pages.size();
		for (int i = 0; i < size; i++)
		{
			PrimaryView page = (PrimaryView) source.pages.get(i);
			PrimaryView copy = (PrimaryView) page.clone();
			target.pages.add(copy);
		}
		target.pageOrder = source.pageOrder.clone();
	}

	/**
	 * the window system will call this method to perform finish
	 * operation. Use this method when the panel is not stand
	 * alone.
	 *
	 * @param request - http request
	 * @param response - http response
	 * @throws Exception - if save has failed
	 */
	public void panelFinish( HttpServletRequest request, HttpServletResponse response )
		throws Exception
	{
		// Order matters: the pages and order are loaded into the configuration, anchors are reset,
		// and then the file is written. The baseline is replaced only after save returns, so a
		// failed save still reports the page as modified.
		PrimaryViewConfiguration.loadPages(state.pages);
		PrimaryViewConfiguration.setPageOrder(state.pageOrder);
		WcmWorkplaceLayoutModule.resetPrimaryPageAnchors(getDataStore());
		PrimaryViewConfiguration.save(
			ConfigurationUtil.getConfigFileOutputStream("PrimaryViews.xml",
				getController().getServletContext()));
		// Make a working copy and set as module property
		// used to track unsaved changes (used by the JSP
		// to prompt the user to save before navigating away from the page)
		original = new State();
		copySettings(state,original);
		setModuleProperty(ORIGINAL_STATE_KEY, original);
	}

	/**
	 * Returns true if the calling container (the desktop or
	 * the window system) must render the apply button. By
	 * default this methods returns false.
	 *
	 * @return  true - if the calling container must render the apply button
	 */
	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}

	/**
	 * Attached to button that allows the administrator to reset
	 * the values of the current page to their "factory defaults"
	 *
	 * @param request	http request
	 * @param response	http response
	 */

	// when we reset the page reset all roles in all related
	// page definitions to empty
	public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the working state changes; nothing is persisted until panelFinish. Pages outside
		// the filter keep their roles and visibility.
		state.pageOrder = PrimaryViewConfiguration.getDefaultPageOrder().clone();
		for (int i =0; i < state.pages.size(); i ++)
		{
			PrimaryView page = (PrimaryView) state.pages.get(i);
			if (page.isPrimaryView() || page.isDisplayedInSitePreferences())
			{
				page.getRoles().clear();
				page.setVisible(true);
			}
		}
	}

	public void onMove(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Save current settings into the model
		panelSave(request, response);

		// Re-sequence
		String selected = request.getParameter("pageOrder");
		if (selected != null)
		{
			String direction = request.getParameter("direction");
			String[] order = state.pageOrder;
			int position = -1;
			for (int i = 0; i < order.length; i++)
			{
				String s = order[i];
				if (s.equals(selected))
				{
					position = i;
					break;
				}
			}
			// Example: order [a,b,c] with c selected and direction "up" becomes [a,c,b] and
			// position 1. Moving up from the first slot or down from the last changes nothing.
			if ( direction.equals("up") && position > 0)
			{
				int swapPos = position - 1;
				String old = order[swapPos];
				order[swapPos] = selected;
				order[position] = old;
				position--;
			}
			else if (direction.equals("down") && position < (order.length - 1))
			{
				int swapPos = position + 1;
				String old = order[swapPos];
				order[swapPos] = selected;
				order[position] = old;
				position++;
			}

			// Save postion for reselect

			setModuleProperty("position", new Integer(position));
		}
	}

	/**
	 * Called from the onclick event from the remove menu item in public page security
	 *
	 * @param request	http request
	 * @param response	http response
	 */
	public void onRemoveRole(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Save current state into model
		panelSave(request, response);

		// Make the change
		String roleId = request.getParameter("id");
		// Removal takes the page id from "page", while onAddRole reads it from "op".
		String featureId = request.getParameter("page");

		PrimaryView prefs = state.getPage(featureId);
		Set oldRoles = prefs.getRoles();
		// A fresh set is built and assigned, and a null role set counts as empty.
		Set allRoles = new HashSet();
		if (oldRoles != null)
		{
			allRoles.addAll(oldRoles);
		}
		allRoles.remove(roleId);
		prefs.setRoles(allRoles);
	}

	/**
	 * Called from the onclick event from the "Add a Role" menu item in page security editor
	 *
	 * @param request	http request
	 * @param response	http response
	 */
	public void onAddRole(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Save current state into model
		panelSave(request, response);

		String featureId = request.getParameter("op");

		PrimaryView prefs = state.getPage(featureId);
		Set roles = prefs.getRoles();
		// Can be plural
		String[] roleIds = request.getParameterValues("id");
		// TreeSet keeps the roles sorted and drops duplicate ids.
		Set allRoles = new TreeSet();
		if (roles != null)
		{
			allRoles.addAll(roles);
		}
		// A request with no "id" values leaves the roles unchanged apart from the new set.
		if (roleIds != null)
		{
			for (int i = 0; i < roleIds.length; i++)
			{
				allRoles.add(roleIds[i]);
			}
		}
		prefs.setRoles(allRoles);
	}

	/**
	 * Utility that helper that extracts a boolean value from a named request
	 * parameter; true only if the parameter is "true".
	 */
	private static boolean getRequestParameterBoolean(HttpServletRequest request, String key)
		throws Exception
	{
		String value = request.getParameter(key);
		// The comparison is case-sensitive, and a missing parameter gives false.
		return (value != null && value.equals("true"));
	}

	/**
	 * Working model: pageOrder is the display sequence of page ids and pages is the list of
	 * PrimaryView. clone() is the shallow Object copy, so copySettings is used wherever
	 * independent copies are needed.
	 */
	public static class State implements Cloneable
	{
		String [] pageOrder;
		List pages;

		public PrimaryView getPage(String id)
		{
			int size = pages.size();
			for (int i =0; i < size; i++)
			{
				PrimaryView page = (PrimaryView) pages.get(i);
				if (page.getId().equals(id))
				{
					return page;
				}
			}
			// Returns null when no page has this id; the callers above dereference the result
			// without a check.
			return null;
		}

		protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}

		/**
		 * Two states are equal when their "list" and "order" XML serializations match. A null or
		 * non-State argument ends in an exception and returns false.
		 */
		public boolean equals(Object obj)
		{
			try
			{
				State s = (State)obj;
				WcmPrefsObject current = new WcmPrefsObject();
				current.put("list", pages);
				current.put("order", pageOrder);
				String currentXML = current.toXML();
				WcmPrefsObject other = new WcmPrefsObject();
				other.put("list", s.pages);
				other.put("order", s.pageOrder);
				String otherXML = other.toXML();
				return currentXML.equals(otherXML);
			}
			catch(Exception e)
			{
				return false;
			}
		}
	}
}
