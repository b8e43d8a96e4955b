package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders the root action list and one list per submenu. It then writes a script array of every
 * action id it met, named after the root menu id.
 */
public class ContextMenu extends WcmUiModule
{
    /** The wsNoActionsError key */
    public static final WcmString wsNoActionsError = new WcmString("server.ContextMenu.noActionsError",
    "No common actions are available.");

    /** The wsNoItemsChecked key */
    public static final WcmString wsNoItemsChecked = new WcmString("server.ContextMenu.noItemsChecked",
    "No items were selected.");

    // The map of sub menus, keyed by the id of the parent action
    private Map subMenus = new HashMap();

    // Are we running in the thick client
    private boolean isThickClientWindow;

    /** Determines whether we should show icons for the menu items. **/
    private boolean showActionIcons = true;

    /**
     * Filled as a side effect of rendering rows. Being a HashSet, each id appears once and the
     * array order is not defined.
     */
    private Set allActions = new HashSet();

    /**
     * Initializes the module and tells the header module to include
     * the context menu scripts.
     */
    public void initialize() throws Exception
    {
        super.initialize();
        WcmHeaderModuleInterface header = getController().getHeaderModule();

        // Only HeaderModule has this switch; with any other header module the context menu scripts
        // are not requested here.
        if (header instanceof HeaderModule)
        {
            ((HeaderModule)header).setIncludeContextMenu(true);
        }
    }

    public void setShowActionIcons(boolean showActionIcons)
    {
        this.showActionIcons = showActionIcons;
    }

    // Returns a list of actions that should be in the context menu.
    // ** This method should be overridden by custom implementations. **
    protected List getActions()
    {
        // The thick client flag is read here, at render time, so it must be set before render.
        List actions = ActionConfiguration.getActionDefinitions(isThickClientWindow);

        return actions;
    }

    // ** This method should be overridden by custom implementations. **
    protected String getRootMenuId()
    {
        return "menuObject";
    }

    // Draw the context menu tables
    // ** This method should be overridden by custom implementations. **
    public void render(Writer writer) throws Exception
    {
        List items = getActions();
        String rootListId = getRootMenuId();
        // The root list must be rendered first: rendering it fills subMenus and allActions, which
        // the loop and the script below read.
        renderList(writer, items, rootListId, true);

        // subMenus is a HashMap, so submenus are written in no defined order.
        List listIds = new ArrayList(subMenus.keySet());

        // Iterate through the submenus rendering each, including those found while rendering.
        for (int i = 0; i < listIds.size(); i++)
        {
            String listId = (String)listIds.get(i);
            List subMenuItems = (List)subMenus.get(listId);
            renderList(writer, subMenuItems, listId, false);
            for (Iterator keys = subMenus.keySet().iterator(); keys.hasNext();)
            {
                Object key = keys.next();
                if (!listIds.contains(key))
                    listIds.add(key);
            }
        }

        // Render the list containing all actions.
        writer.write("<script>\n");
        writer.write("var " + rootListId + "_allActions = ");
        writer.write("[");
        // For example, ids a and b give "var menuObject_allActions = ['a', 'b'];" with the default
        // root id.
        for (Iterator actions = allActions.iterator(); actions.hasNext();)
        {
            String actionName = (String)actions.next();
            // Surround it with quotes
            writer.write("'" + actionName + "'");

            // If there are more commas to write then write one.
            if (actions.hasNext())
                writer.write(", ");
        }
        writer.write("]");
        writer.write(";\n");
        writer.write("</script>\n");
    }

    public void setThickClientWindow(boolean isThickClientWindow)
    {
        this.isThickClientWindow = isThickClientWindow;
    }

    protected void renderList(Writer writer, List actions, String listId, boolean isRootList)
    throws Exception
    {
        writer.write("<!-- rendering menu "+ listId +" -->\n");

        // NOTE: For the menu to work correctly, you must have an id associated
        // with each list.  This is used internally to close a submenu.
        writer.write("<span " +
                     "onmouseout='starTimeOutCM(this)' " +
                     "onmouseenter='clearTimeOutCM(this)' " +
                     "onfocusout='hidemenu(this)' " +
                     "onmouseover='clearTimeOutCM(this)' " +
                     "id='" + listId + "' " +
                     "class='contextMenu'" + ">\n");

        // Render the table containing a row for each action.
        writer.write("<table id='" + listId + "_table' cellpadding='0' cellspacing='0' border='0' class='contextMenu'>\n");

        int count = actions.size();
        for (int x = 0; x < count; x++)
        {
            ActionDefinition action = (ActionDefinition)actions.get(x);
            // Only a null sub action array makes a plain row. Any array, even an empty one, makes
            // a submenu entry.
            if (action.getSubActions() == null)
            {
                renderAction(writer, action, isRootList);
            }
            else
            {
                renderSubMenu(writer, action);
            }
        }

        writer.write("</table>\n");
        writer.write("</span>\n");
    }

    private void renderCommonCells(Writer writer, ActionDefinition action)
    throws Exception
    {
        // With icons off the icon cell is left out, so each row has one cell fewer.
        if (showActionIcons)
        {
            writer.write("<td>");
            String iconURL = action.getIconURL();

            // If there is an icon then display it.
            if (iconURL != null)
            {
                writer.write("<img height='16' width='16' src='" + iconURL + "' alt='" +
                             action.getTitle(locale) + "'>");
            }

            writer.write("</td>\n");
        }

        writer.write("<td class='contextMenuCell'>" + action.getTitle(locale) + "</td>\n");
    }

    private void renderSubMenu(Writer writer, ActionDefinition action) throws Exception
    {
        allActions.add(action.getId());
        // Draw the entry in the top table.
        String actionId = action.getId();
        // The arrow cell below fills the third column that plain rows leave empty.
        writer.write("<tr id='action_" + action.getId() + "' " +
                     "onmouseover=\"mouseOverSubmenu(event, this, '" +
                     actionId + "');\" " +
                     "onmouseout='mouseOutSubmenu(this);'>\n");

        renderCommonCells(writer, action);
        writer.write("<td class='contextMenuCell'><img src='images/web/common/ContextMenuArrow.gif' width='6' height='9' alt=''></td>\n");
        writer.write("</tr>\n");

        // Create a list to hold the actions.
        String[] actionIds = action.getSubActions();
        // Ids with no definition are skipped, so a submenu can be shorter than its configured
        // list, or empty.
        List actions = new ArrayList(actionIds.length);

        // Lookup the actions getting their ActionDefinitions for rendering.
        for (int i = 0; i < actionIds.length; i++)
        {
            // A later submenu with the same id replaces the earlier list in subMenus.
            ActionDefinition subAction = ActionConfiguration.getActionDefinition(actionIds[i]);
            if (subAction != null)
                actions.add(subAction);
        }

        // Add the sub menu's action definitions into the menu map.
        subMenus.put(actionId, actions);
    }

    private void renderAction(Writer writer, ActionDefinition action, boolean isRootList)
    throws Exception
    {
        renderOpenActionRow(writer, action, isRootList);
        renderCommonCells(writer, action);
        writer.write("<td></td>\n");
        writer.write("</tr>\n");
    }

    protected void renderOpenActionRow(Writer writer, ActionDefinition action, boolean isRootList)
    throws Exception
    {
        allActions.add(action.getId());
        // The root flag is handed to the client handler, so root rows and submenu rows can behave
        // differently.
        String mouseOver = isRootList? "mouseOverAction(this, true)":"mouseOverAction(this, false)";
        writer.write("<!-- ");
        writer.write(action.getId());
        writer.write(" action -->\n");
        writer.write("<tr id='action_");
        writer.write(action.getId());
        // The action's settings go into custom attributes on the row, and go(this) is handed that
        // row on click.
        writer.write("' \n url='");
        writer.write(action.getURL());
        writer.write("' \n popup='");
        writer.write(String.valueOf(action.isPopup()));
        writer.write("' popupWidth='");
        writer.write(String.valueOf(action.getPopupWidth()));
        writer.write("' popupHeight='");
        writer.write(String.valueOf(action.getPopupHeight()));
        writer.write("' useToken='");
        writer.write(String.valueOf(action.getUseToken()));
        writer.write("' requestWindowId='");
        writer.write(String.valueOf(action.requestWindowId()));
        writer.write("' returnParameters='");
        writer.write(String.valueOf(action.getReturnParameters()));
        writer.write("' ");

        // baseURLKey is written only when present, so the attribute is absent rather than empty.
        if (action.getBaseURLKey() != null)
        {
            writer.write(" \n baseURLKey='");
            writer.write(action.getBaseURLKey());
            writer.write("' ");
        }

        writer.write(" \n onmouseover='");
        writer.write(mouseOver);
        writer.write("' onmouseout='mouseOutAction(this)' onclick='go(this)'>\n");
    }

}
