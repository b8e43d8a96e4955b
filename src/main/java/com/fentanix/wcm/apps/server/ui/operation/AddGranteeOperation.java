package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows users to add security users and groups.
 */

public class AddGranteeOperation extends WcmWorkplaceLayoutModule {

    // Localized strings
    private static final WcmString wsOperationTitle = new WcmString("server.AddGranteeOperation.OperationTitle",
            "Security - Add Users/Groups");
    private static final WcmString wsCloseText = new WcmString("server.AddGranteeOperation.CloseText",
            "To close Add new users/groups, click {0}Close{1}");
    private static final WcmString wsAcceptText = new WcmString("server.AddGranteeOperation.AcceptText",
            "To Add new users/groups, click {0}Accept{1}");
    private static final WcmString wsPermissionBehavior = new WcmString("server.AddGranteeOperation.PermissionBehavior",
            "Select permission behavior");
    private static final WcmString wsFolderType = new WcmString("server.AddGranteeOperation.Type", "This folder only");
    private static final WcmString wsOneLevelType = new WcmString("server.AddGranteeOperation.OneLevel",
            "This folder and one level below");
    private static final WcmString wsAllLevelsType = new WcmString("server.AddGranteeOperation.AllLevels",
            "This folder and all levels below");
    private static final WcmString wsOneLevelOnlyType = new WcmString("server.AddGranteeOperation.OneLevelOnly",
            "One level below, but not this folder");
    private static final WcmString wsAllLevelsOnlyType = new WcmString("server.AddGranteeOperation.AllLevelsOnly",
            "All levels below, but not this folder");
    private static final WcmString wsSelectUser = new WcmString("server.AddGranteeOperation.SelectUser",
            "Select users/groups");
    private static final WcmString wsRemove = new WcmString("server.AddGranteeOperation.Remove", "remove");
    private static final WcmString wsSelectPageTitle = new WcmString("server.AddGranteeOperation.SelectPageTitle",
            "Security - Select Users/Groups");
    private static final WcmString wsNotDefined = new WcmString("server.AddGranteeOperation.NotDefined",
            "[Not defined]");
    private static final WcmString wsGroup = new WcmString("server.AddGranteeOperation.Group", "Group");
    private static final WcmString wsUser = new WcmString("server.AddGranteeOperation.User", "User");

    // associated name of the form for this operation
    private String formName = "AddNewGranteeForm";

    // reference to controller
    private WcmController controller;

    // reference to authoring data provider
    private WcmAuthoringDataProvider adp;

    // links bar dividing up the sections on this page
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();

    // modules included on this page
    private AddGranteeModule granteeModule = new AddGranteeModule();

    // fields used by this operation
    private String type;
    private List members;

    /**
     * Initialize UI module before it is rendered for the first time.
     * 
     * @throws Exception
     */
    public void initialize() throws Exception {
        controller = getController();

        // obtain reference to authoring data provider
        adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());

        // if this is first load of page, cleanup any window properties used by
        // this page
        if (controller.peekNewPageParameters()) {
            // This runs before the members and type reads at the end of initialize, so a new page
            // starts with an empty list and the default type rather than values left from an
            // earlier use of the window.
            cleanup();
        }

        // add modules
        addModule(granteeModule, "granteeModule");

        // add links bar to page
        linksBar.addItem(wsAcceptText, getFormSubmitUrl(formName, "Accept", null));
        // Both links submit the form rather than linking directly, so the handlers receive the
        // posted fields.
        linksBar.addItem(wsCloseText, getFormSubmitUrl(formName, "Close", null));
        addModule(linksBar, "linksBar");

        // page layout mode and title
        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle);

        // load page
        super.initialize();

        // obtain any existing members list. if none, create new empty list
        members = (List) getWindowProperty("members");
        // The list is kept as a window property so that grantees added or removed persist across
        // the requests of this popup window.
        if (members == null) {
            members = new ArrayList();
            setWindowProperty("members", members, false);
        }

        // preserve last permission type selected by user.  if none, default to "0" (this folder only)
        type = (String) getWindowProperty("type", "0", true, false);
    }

    /**
     * Invoked when "Accept" link is clicked
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Accept is a form submit so the checked radio button arrives here. It is stored so the
        // choice survives re-rendering in this window.
        type = request.getParameter("type");
        setWindowProperty("type", type, false);

        // create unique name for list of new users/groups to be stored in dataStore
        String key = "GranteeList" + System.currentTimeMillis();

        // store list of new users/groups in the data store under that key
        if (members.size() > 0) {
            // Nothing is stored for an empty list, yet the key is still sent in the URL, so the
            // receiving page can find no value under it.
            controller.getDataStore().setValue(key, members);
        }

        // retrieve URL of the page to return to once accepted
        String selectURL = controller.getPageParameter("selectUrl");
        // These page parameters use the same names onSelectUser passes to the selection page, so
        // this operation can itself be opened as a chooser.
        WcmURLBuilder url = new WcmURLBuilder(selectURL);
        String eventTarget = controller.getPageParameter("selectEventTarget");
        String eventName = controller.getPageParameter("selectEventName");
        String eventCommand = controller.getPageParameter("selectEventCommand");

        // if Event name and target name provided, add event information to URL.
        if (eventTarget != null && eventName != null) {
            url.addParameter("eventTarget", eventTarget);
            url.addParameter("eventName", eventName);
            if (eventCommand != null) {
                url.addParameter("op", eventCommand);
            }
            url.addParameter("type", type);
            url.addParameter("granteeListKey", key);
        }

        // The result goes back by redirecting to a page that closes this popup and loads the
        // return URL.
        WcmURLBuilder closeUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
        // The return URL has its own query string, so it is encoded to travel as a single
        // parameter value of the close-window page.
        closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(url.toString()));
        controller.sendRedirect(closeUrl.toString());
    }

    /**
     * Invoked when "Close" link is clicked
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception {
        controller.closeWindow();
    }

    /**
     * Invoked when "Select users/groups" link is clicked
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void onSelectUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // preserve permission behavior type selected by user
        type = request.getParameter("type");
        // Select is also a form submit, so the radio choice is saved before the popup opens and is
        // checked again on return.
        setWindowProperty("type", type, false);

        // open the select users and groups dialog
        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectGrantee.jsp");
        url.addParameter("excludeCreatorOwner", true);
        url.addParameter("title", wsSelectPageTitle.toString(), true);
        url.addParameter("windowIdMode", "CREATE_POPUP");
        // The target and event name come back to this module, and "NewGranteeAdded" matches the
        // onNewGranteeAdded handler, as "Accept" matches onAccept.
        url.addParameter("selectEventTarget", getName());
        url.addParameter("selectEventName", "NewGranteeAdded");
        // The window id is encoded into the return URL so the selection popup returns to this
        // window, and the whole URL is encoded to fit in one parameter.
        url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, getBaseUrl())));
        getController().openPopup(url.toString(), "", 650, 500);
    }

    /**
     * Invoked when "remove" is clicked
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void onRemoveUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String index = request.getParameter("index"); // The user to remove
        if (index != null) {
            // The parameter is parsed to an int, so the List.remove(int) overload drops the entry
            // at that position rather than matching an object. It is the position written by
            // render, so it only points at the right grantee while the list is unchanged since
            // that page was drawn. A non-numeric value throws NumberFormatException, and an
            // out-of-range one throws IndexOutOfBoundsException.
            members.remove(Integer.parseInt(index));
        }
    }

    /**
     * Invoked when new user is selected from search page
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void onNewGranteeAdded(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isModified = false;

        // The selection page hands its result over through this class property rather than through
        // request parameters.
        GranteeRef[] granteeRefs = (GranteeRef[]) adp.getClassProperty("GranteeList");
        if (granteeRefs != null) {
            boolean found;
            int count = granteeRefs.length;
            for (int i = 0; i < count; i++) {
                GranteeRef newGranteeRef = granteeRefs[i];
                found = false;
                // The size is read again for every incoming ref, so refs added earlier in the same
                // batch are compared too. A batch holding the same Id twice adds it only once.
                int size = members.size();
                for (int j = 0; j < size; j++) {
                    GranteeRef granteeRef = (GranteeRef) members.get(j);
                    // Duplicates are judged by Id alone, so every stored member must have a
                    // non-null Id.
                    if (granteeRef.Id.equals(newGranteeRef.Id)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    members.add(newGranteeRef);
                    isModified = true;
                }
            }
            if (isModified) {
                // The list is sorted only when something was added, so GranteeRef must be
                // Comparable or this throws ClassCastException. Because removal works by position,
                // the order rendered is always this sorted order.
                Collections.sort(members);
            }
        }

         // Clearing the shared property even when it was null means a later call finds null and
         // merges nothing, so the same selection is never added twice.
         adp.setClassProperty("GranteeList", null);
    }

    /**
     * Cleaning up any java objects stored as window properties
     * 
     * @throws Exception
     */
    public void cleanup() throws Exception {
        // clean up properties
        setWindowProperty("members", null, false);
        setWindowProperty("type", null, false);
    }

    /**
     * Gets a form submit url for this operation's form.
     * 
     * @param eventName String
     * @param requestParameters String
     * @return String
     * @throws Exception
     */
    private String getFormSubmitURL(String eventName, String requestParameters) throws Exception {
        // Binds this operation's form name so render only supplies the event and extra parameters.
        return getFormSubmitUrl(formName, eventName, requestParameters);
    }

    /**
     * Encodes plain text for output inside HTML content or attribute values.
     * 
     * @param text String
     * @return String
     */
    private static String htmlText(String text) {
        // A null value becomes an empty string, so callers can pass possibly-missing names
        // directly.
        if (text == null) {
            return "";
        }
        // The buffer starts at the input length and grows for each entity. For example, "a<b" of
        // length 3 becomes "a&lt;b" of length 6.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are escaped too, so the result is safe inside attributes quoted
                // either way.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Renders the form, reading the outer formName, type and members fields. type must be non-null
     * here, since each radio button calls type.equals.
     */
    private class AddGranteeModule extends WcmUiModule {
        /*
            * (non-Javadoc)
            * 
            * @see com.fentanix.wcm.toolkit.server.base.IWcmUiModule#render(java.io.Writer)
            */
        public void render(Writer w) throws Exception {
            w.write("<form name=\"");
            w.write(formName);
            w.write("\" method=\"POST\" action=\"");
            w.write(getEventUrl());
            w.write("\">");
            w.write(getEventFormFields());
            w.write("<table align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">");
            w.write(wsPermissionBehavior.toString(locale));
            w.write("</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">&nbsp;</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">");
            w.write("<label for=\"0\" class=\"wcmFormRadio\">");
            // The posted "type" value is one of "0", "1", "-1", "-3" or "-2", matching the label
            // next to it. A stored type equal to none of them leaves no button checked.
            w.write("<input id=\"0\" class=\"wcmFormRadio\" value=\"0\" type=\"radio\" name=\"type\" "
                    + (type.equals("0") ? "checked" : "") + "/>");
            w.write(wsFolderType.toString(locale));
            w.write("</label>");
            w.write("</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">");
            w.write("<label for=\"1\" class=\"wcmFormRadio\">");
            w.write("<input id=\"1\" class=\"wcmFormRadio\" value=\"1\" type=\"radio\" name=\"type\" "
                    + (type.equals("1") ? "checked" : "") + "/>");
            w.write(wsOneLevelType.toString(locale));
            w.write("</label>");
            w.write("</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">");
            w.write("<label for=\"-1\" class=\"wcmFormRadio\">");
            w.write("<input id=\"-1\" class=\"wcmFormRadio\" value=\"-1\" type=\"radio\" name=\"type\" "
                    + (type.equals("-1") ? "checked" : "") + "/>");
            w.write(wsAllLevelsType.toString(locale));
            w.write("</label>");
            w.write("</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">");
            w.write("<label for=\"-3\" class=\"wcmFormRadio\">");
            w.write("<input id=\"-3\" class=\"wcmFormRadio\" value=\"-3\" type=\"radio\" name=\"type\" "
                    + (type.equals("-3") ? "checked" : "") + "/>");
            w.write(wsOneLevelOnlyType.toString(locale));
            w.write("</label>");
            w.write("</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">");
            w.write("<label for=\"-2\" class=\"wcmFormRadio\">");
            w.write("<input id=\"-2\" class=\"wcmFormRadio\" value=\"-2\" type=\"radio\" name=\"type\" "
                    + (type.equals("-2") ? "checked" : "") + "/>");
            w.write(wsAllLevelsOnlyType.toString(locale));
            w.write("</label>");
            w.write("</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">&nbsp;</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmSeparator\"><img src=\"images/web/common/Spacer.gif\" height=\"1\" /></td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td colspan=\"2\" class=\"wcmFormText\">&nbsp;</td>");
            w.write("</tr>");
            w.write("<tr>");
            w.write("<td width=\"20%\" class=\"wcmFormText\" valign=\"top\" nowrap>");
            String selectUserEvent = getFormSubmitURL("SelectUser", null);
            w.write("<a href=\"" + selectUserEvent + "\" class=\"wcmFormLink\">" + wsSelectUser.toString(locale)
                    + "</a>");
            w.write("</td>");
            w.write("<td class=\"wcmFormText\" valign=\"top\">");
            int len = members.size();
            // An empty list shows a spacer icon and the not-defined text in place of grantees.
            if (len == 0) {
                w.write("<span class=\"wcmFormText\" >");
                w
                        .write("<img src=\"images/web/common/Spacer.gif\" height=\"16\" width=\"16\" align=\"middle\" title=\"\"/> ");
                w.write(wsNotDefined.toString(locale));
                w.write("</span>");
            } else {
                for (int i = 0; i < len; i++) {
                    GranteeRef grantee = (GranteeRef) members.get(i);
                    String img;
                    String title;
                    if (grantee.Type == BaseObject.TYPE_GROUP) {
                        img = "images/type/Groups16.gif";
                        title = wsGroup.toString(locale);
                    } else {
                        img = "images/type/Users16.gif";
                        title = wsUser.toString(locale);
                    }
                    // Name and DisplayName are escaped because they are written both inside an
                    // attribute and as element text.
                    w.write("<span title=\"" + htmlText(grantee.Name) + "\">");
                    w.write("<img src=\"" + img + "\" height=\"16\" width=\"16\" align=\"absbottom\" title=\"" + title
                            + "\"/>");
                    w.write("&nbsp;&nbsp;" + htmlText(grantee.DisplayName));
                    w.write("</span>");
                    // The index passed is this entry's position in members, which onRemoveUser
                    // uses to remove it.
                    String removeEvent = getFormSubmitURL("RemoveUser", "&index=" + i);
                    w.write("&nbsp;&nbsp;<a href=\"" + removeEvent + "\" class=\"wcmFormLink\">"
                            + wsRemove.toString(locale) + "</a>");
                    w.write("<br>\n");
                }
            }
            w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
            w.write("</form>");
        }
    }
}
