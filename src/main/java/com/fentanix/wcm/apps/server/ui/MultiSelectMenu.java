/*
 * Supports multi-select actions in item list views. startMultiSelectForm opens a form around a
 * list's checkboxes, and getEndMultiSelectFormHTML closes it after the actions-menu link.
 * handleOnActionEvent handles the posted form: it records each checked item in MultiSelectState
 * and sends the browser to the chosen action, either in a popup or in the same window. As a
 * ContextMenu, the class lists the multi-select actions and writes each one as a row that calls
 * goMultiSelect when clicked.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.ContextMenu;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.presentation.util.PulldownLink;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.JavascriptUtil;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class MultiSelectMenu extends ContextMenu {

	private static final WcmString wsMultiActions = new WcmString("server.MultiSelectMenu.actionsMenu", "{0} Actions Menu");

	/**
	 * Clears the state first, so each post replaces the previous selection; if no boxes are
	 * checked, the state stays empty and the action still runs.
	 */
	public static void handleOnActionEvent(HttpServletRequest request, MultiSelectState mss, WcmController controller,
			String objectStoreName, WcmUiModule module) throws Exception {
		mss.clear();
		mss.objectStoreName = objectStoreName;
		String[] selected = request.getParameterValues("selectCheckBox");

		if (selected != null){
			for (int i = 0; i < selected.length; i++) {
				String item = selected[i];
				// each item is "id:objectType:encodedObjectStoreName"
				StringTokenizer st = new StringTokenizer(item, ":");
				// A value with fewer than three ":" tokens makes nextToken throw
				// NoSuchElementException; "42:1:OS1" gives id "42", type "1" and the decoded third
				// token.
				String id = st.nextToken();
				String objectType = st.nextToken();
				String osName = WcmEncodingUtil.decodeLabel(st.nextToken());

				mss.addItem(osName, id, objectType);
			}
		}
		// Reads the hidden field that startMultiSelectForm writes into the form.
		String actionId = request.getParameter("multiSelectAction");

		ActionDefinition action = ActionConfiguration.getMultiSelectActionDefinition(actionId);
		ActionLink actionLink = new ActionLink(action);
		// The action receives a return URL to this module and the store name before its URL is
		// built.
		actionLink.setMultiSelectReturnURL(module);
		actionLink.setObjectStoreName(objectStoreName);
		// the window id is encoded only for redirects
		String url = actionLink.getActionURL(true);
		if (action.isPopupInMultiSelect()){
			// A popup action gets windowIdMode=CREATE_POPUP appended and opens at the action's own
			// multi-select width and height.
			String destinationUrl = url + "&" + "windowIdMode" + "=" + "CREATE_POPUP";
			controller.openPopup(destinationUrl, "", action.getMultiSelectPopupWidth(), action.getMultiSelectPopupHeight());
		} else {
			url = WcmUi.encodeWindowId(request, url);
			// a portlet (a named controller) is included in its page, where a redirect is dropped:
			// its window goes on by script, as openPopup's does
			if (controller.getName() != null)
				JavascriptUtil.changeWindowLocation(controller.getWriterAndStop(), url);
			else
				controller.sendRedirect(url);
		}
	}

	/**
	 * Turns on the checkbox column and opens a POST form named after the list view's form name; a
	 * null eventURL defaults to the list view's "Action" event URL.
	 */
	public static void startMultiSelectForm(Writer w, WcmItemsListView listView, String eventURL) throws Exception {
		listView.setXSLParameter("showCheckboxColumn", true);
		if (eventURL == null){
			eventURL = listView.getEventUrl("Action");
		}
		w.write(
				"<form id='" + listView.getFormName() + "' " +
				"name='" + listView.getFormName() + "' " +
				"method='POST' " +
				"action='" + eventURL + "'>"
				);
		// Starts empty; its value is posted as the multiSelectAction parameter that
		// handleOnActionEvent reads.
		w.write("<input type='hidden' value='' id='multiSelectAction' name='multiSelectAction'>");
	}

	/**
	 * Uses the same script for both handlers passed to PulldownLink; returning false keeps the
	 * browser from following the link.
	 */
	public static String geMultiSelectLinkHTML(Locale locale) {
		String showMenuScript = 
			  "this.blur();"
			+ " showMultiSelectMenu(event, this);"
			+ " return false;";
		String html = PulldownLink.getHTML(locale, wsMultiActions, "multiActions", "multiActionsImage", showMenuScript, showMenuScript);
		return html;
	}

	/**
	 * The actions menu link followed by the end of the form that startMultiSelectForm opened, for
	 * a list view to write after its rows, so the checked items are posted with the chosen action.
	 */
	public static String getEndMultiSelectFormHTML(Locale locale) {
		return geMultiSelectLinkHTML(locale) + "</form>";
	}

	protected List getActions() {
		return ActionConfiguration.getMultiSelectActionDefinitions();
	}

	/**
	 * Id of the menu's root element.
	 */
	protected String getRootMenuId() {
		return "multiSelectMenu";
	}

	/**
	 * Writes only the opening tr tag; its id and actionId attribute carry the action id, for
	 * example "multiSelectAction_x" with actionId 'x'.
	 */
	protected void renderOpenActionRow(Writer w, ActionDefinition action, boolean mainMenu)
	throws Exception
	{
		w.write("<!-- " 
				+ action.getId() 
				+ " multiselect action -->\n"
				);
		w.write("<tr id='multiSelectAction_" + action.getId() + "' "
				+ "actionId='" + action.getId() + "' "
				+ "onmouseover='mouseOverAction(this, true)' "
				+ "onmouseout='mouseOutAction(this)' "
				+ "onclick='goMultiSelect(this)'>\n"
				);
	}
}
