package com.fentanix.wcm.apps.server.ui.prefs;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Writes the rows of a preferences table as HTML. A caller sets the values for one row, calls
 * render() or another row writer, and repeats. Static helpers write the role-selection and
 * password rows.
 */
public class WcmPreferenceSetting extends WcmUiModule
{
    // Text strings

    private static final WcmString wsSelectRoles = new WcmString("server.WcmPreferenceSetting.selectRoles",
            "Select access roles");
    private static final WcmString wsEveryOne = new WcmString("server.WcmPreferenceSetting.everyone", "Everyone");
    private static final WcmString wsDeletedRole = new WcmString("server.WcmPreferenceSetting.deleted",
            "Deleted role: {0}");
    private static final WcmString wsRemove = new WcmString("server.WcmPreferenceSetting.remove", "remove");
    private static final WcmString wsPasswordDefined = new WcmString("server.WcmPreferenceSetting.passwordDefined",
            "Password Defined");
    private static final WcmString wsPasswordUndefined = new WcmString("server.WcmPreferenceSetting.passwordNotDefined",
            "Password Undefined");
    private static final WcmString wsPasswordChanged = new WcmString("server.WcmPreferenceSetting.passwordChanged",
            "Password changed but not yet saved");

    public static final WcmString wsYes = new WcmString("server.WcmPreferencesSetting.yes", "Yes");
    public static final WcmString wsNo = new WcmString("server.WcmPreferencesSetting.no", "No");

    private static final WcmString wsRequiredField = new WcmString("server.WcmPreferencesSetting.requiredField",
            "Required Field");

    // Column objects and properties

    protected String sDescriptionColumn;

    protected String sDefaultColumn;

    protected String sAdditionalText;

    protected String sAdditionalHtml;

    protected String sTextBoxValue;

    protected String sPasswordBoxValue;

    protected List listBoxItems;

    protected String sSelectedListBoxItem;

    protected String sInputFieldName;

    // The vertical alignment of the cell in which the description column
    // is rendered--the default is "middle".
    protected String descriptionColumnVAlign = "middle";

    protected boolean bRenderPasswordField = false;

    protected boolean bRenderTextArea = false;

    protected boolean bRenderDefaultsColumn = true;

    private int textFieldSize = 25;

    protected boolean requiredField = false;

    protected boolean translateColumnText = true;

    protected boolean requiredFieldColumn = false;

    private boolean preconditionsMet = true;

    protected Locale locale;

    // Constructors

    public WcmPreferenceSetting()
    {}

    public WcmPreferenceSetting(Locale locale)
    {
        this.locale = locale;

    }

    public void initialize() throws Exception
    {
        super.initialize();
        // The module's locale replaces any locale given to the constructor. WcmString values set
        // after this point resolve in that locale.
        this.locale = super.locale;
    }

    // Methods.

    public void clear()
    {
        sDescriptionColumn = null;
        sDefaultColumn = null;
        sAdditionalText = null;
        sAdditionalHtml = null;
        sTextBoxValue = null;
        listBoxItems = null;
        sSelectedListBoxItem = null;
        sInputFieldName = null;
        bRenderTextArea = false;
        bRenderPasswordField = false;
        descriptionColumnVAlign = "middle";
        requiredField = false;
        translateColumnText = true;
        textFieldSize = 25;
    }

    // Render controls.

    public void setTextFieldSize(int textFieldSize)
    {
        this.textFieldSize = textFieldSize;
    }

    public void setRenderDefaultsColumn(boolean on)
    {
        bRenderDefaultsColumn = on;
    }

    public void setRenderTextArea(boolean on)
    {
        bRenderTextArea = on;
    }

    public void setRenderPasswordField(boolean on)
    {
        bRenderPasswordField = on;
    }

    // Setter methods for the values to be displayed.

    public void setDescriptionColumnText(WcmString wsText)
    {
        // The WcmString is resolved to text at the moment it is set, using the current locale. A
        // later locale change does not affect text already stored.
        this.sDescriptionColumn = wsText.toString(locale);
        this.translateColumnText = true;
    }

    public void setDescriptionColumnText(String sText)
    {
        this.sDescriptionColumn = sText;
        this.translateColumnText = true;
    }

    public void setDescriptionColumnText(WcmString wsText, boolean translateColumnText)
    {
        this.sDescriptionColumn = wsText.toString(locale);
        this.translateColumnText = translateColumnText;
    }

    public void setDescriptionColumnText(String sText, boolean translateColumnText)
    {
        this.sDescriptionColumn = sText;
        this.translateColumnText = translateColumnText;
    }
    
    /**
     * Sets the vertical alignment of the description column.
     * The default is "middle", which can be overridden by 
     * passing the desired alignment.  Because any alignment
     * value can be passed, valid HTML values such as "top"
     * and "bottom" are largely the ones that can be used.
     * 
     * @param valign The vertical alignment of the description
     *               column, specified as a valid HTML value.
     */
    public void setDescriptionColumnVAlign(String valign)
    {
    	descriptionColumnVAlign = valign;
    }

    public void setDefaultColumnText(int value)
    {
        // Numbers are stored as their decimal string, so 30 becomes "30".
        sDefaultColumn = Integer.toString(value);
    }

    public void setDefaultColumnText(String sText)
    {
        sDefaultColumn = sText;
    }

    public void setDefaultColumnText(WcmString wsText)
    {
        sDefaultColumn = wsText.toString(locale);
    }

    public void setAdditionalText(String sText)
    {
        sAdditionalText = sText;
    }

    public void setAdditionalHtml(String sHtml)
    {
        sAdditionalHtml = sHtml;
    }

    public void setTextBoxValue(String sValue)
    {
        sTextBoxValue = sValue;
    }

    public void setTextBoxValue(int value)
    {
        // Stored as text, so setTextBoxValue(0) still renders a box containing "0".
        sTextBoxValue = Integer.toString(value);
    }

    public void setTextBoxValue(long value)
    {
        sTextBoxValue = Long.toString(value);
    }

    public void addListBoxItem(WcmString wsDisplayText, String sValue)
    {
        addListBoxItem(wsDisplayText.toString(locale), sValue);
    }

    public void addListBoxItem(String sDisplayText, String sValue)
    {
        // The list is created on first use. A null list is how render() knows to leave out the
        // select element.
        if (this.listBoxItems == null)
            this.listBoxItems = new ArrayList();

        ListBoxItem item = new ListBoxItem();
        item.displayText = sDisplayText;
        item.value = sValue;
        this.listBoxItems.add(item);
    }

    public void addListBoxItem(WcmString wsDisplayText, int value)
    {
        addListBoxItem(wsDisplayText, Integer.toString(value));
    }

    public void addListBoxItem(WcmString wsDisplayText, boolean value)
    {
        addListBoxItem(wsDisplayText, String.valueOf(value));
    }

    public void setSelectedListBoxItem(String value)
    {
        sSelectedListBoxItem = value;
    }

    public void setSelectedListBoxItem(int value)
    {
        setSelectedListBoxItem(Integer.toString(value));
    }

    public void setSelectedListBoxItem(boolean value)
    {
        // These strings equal String.valueOf(boolean), so they match values added with
        // addListBoxItem(WcmString, boolean).
        setSelectedListBoxItem(value ? "true" : "false");
    }

    public void setInputFieldName(String sName)
    {
        this.sInputFieldName = sName;
    }

    /**
     * Enables the column that holds the required image. Must be called before any call to render.
     * 
     * @see com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting#setRequiredField(boolean)
     * @param requiredFieldColumn
     *            <= true if the required-field column is to be rendered.
     * @throws Exception
     */
    public void setRequiredFieldColumn(boolean requiredFieldColumn) throws Exception
    {
        // Once render() has run on this instance, preconditionsMet stays false, because clear()
        // never resets it. From then on, switching the required-field column on or off throws.
        // This keeps the column count fixed for every row that the instance writes.
        if (!preconditionsMet) throw new WcmException(locale,
                "server.WcmPreferencesSetting.illegalMethodCallOrder", "An attempt was made to call " +
                        "WcmPreferencesSetting.setRequiredField(boolean) after a call to " +
                        "WcmPreferencesSetting.rendered(Writer) had already been made; " +
                        "this method must be called before any call to render is made.");
        this.requiredFieldColumn = requiredFieldColumn;
    }

    /**
     * Flag to indicate if current preference requires a value. Note that
     * {@link com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting#setRequiredFieldColumn(boolean) setRequiredFieldColumn} 
     * needs to be set to true before calling this method.
     * 
     * @param requiredField
     *            <= true if the field is required.
     * @throws Exception
     */
    public void setRequiredField(boolean requiredField) throws Exception
    {
        // setRequiredFieldColumn(true) must be called first, or this call throws. The flag only
        // controls the image inside a column that has to exist already.
        if (!requiredFieldColumn) throw new WcmException(locale,
                "server.WcmPreferencesSetting.requiredFieldNotAllowed", "An attempt was made to call " +
                        "WcmPreferencesSetting.setRequiredField(boolean) before calling " +
                        "WcmPreferenceSetting.setRequiredFieldColumn(boolean). Required field columns " +
                        "must be enabled first.");
        this.requiredField = requiredField;
    }

    // Render methods.

    /**
     * Render preference as boolean using listbox.
     * 
     * @param w
     *            The java.io.Writer to which to write the HTML.
     * @param columnText
     *            Text to display in the first column.
     * @param fieldName
     *            Name of the field being edited.
     * @param currentValue
     *            The current value. If null is passed use the {@link com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting#render(Writer) render} method
     *            instead.
     * @param defaultValue
     *            The default value.
     * @see WcmPreferenceSetting#render(Writer)
     * @see WcmPreferenceSetting#wsYes
     * @see WcmPreferenceSetting#wsNo
     */
    public void renderBooleanSetting(Writer w, WcmString columnText, String fieldName, boolean currentValue,
            boolean defaultValue) throws Exception
    {
        // Items are appended to any list already pending on this instance. render() clears it
        // afterwards, so each boolean row starts with just Yes and No only if nothing was added
        // before.
        setDescriptionColumnText(columnText);
        addListBoxItem(wsYes, "true");
        addListBoxItem(wsNo, "false");
        // This selects "true" or "false", which matches the option values added just above.
        setSelectedListBoxItem(currentValue);
        setInputFieldName(fieldName);
        setDefaultColumnText(defaultValue ? wsYes : wsNo);
        render(w);
    }

    /**
     * Write an HTML hidden field to the preferences page.
     * 
     * @param w
     *            The Writer to which the HTML should be written.
     * @param fieldName
     *            The name of the hidden field.
     * @param value
     *            The value to assign to the hidden field.
     */
    public void renderHiddenField(Writer w, String fieldName, String value) throws Exception
    {
        // The value attribute is left out when value is null. The boolean overload always passes
        // "true" or "false".
        w.write("<input type=\"hidden\" name=\"" + fieldName + "\"");
        if (value != null)
        {
            w.write(" value=\"" + value + "\"");
        }
        w.write(">\n");
    }

    /**
     * Write an HTML hidden field to the preferences page.
     * 
     * @param w
     *            The Writer to which the HTML should be written.
     * @param fieldName
     *            The name of the hidden field.
     * @param value
     *            The value to assign to the hidden field.
     */
    public void renderHiddenField(Writer w, String fieldName, boolean value) throws Exception
    {
        renderHiddenField(w, fieldName, value ? "true" : "false");
    }

    /**
     * This opens two nested tables, and renderEndTable closes both. Rows written in between land
     * in the inner table.
     */
    public void renderStartTable(Writer w) throws Exception
    {
        w
                .write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n"
                        + "<tr>\n"
                        + "<td class='wcmPrefsBorder'>\n"
                        + "<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");

    }

    public void renderEndTable(Writer w) throws Exception
    {
        w.write("</table>\n" + "</td>\n" + "</tr>\n" + "</table>\n");

    }

    public void renderSpacer(Writer w) throws Exception
    {
        w.write("<br>\n");
    }

    public void renderMainHeader(Writer w, WcmString wsText) throws Exception
    {
        w.write("<div class='wcmPrefsMainHeader'>");
        w.write(wsText.toString(locale));
        w.write("</div>");
    }

    public void renderMainHeader(Writer w, String text) throws Exception
    {
        w.write("<div class='wcmPrefsMainHeader'>");
        w.write(text);
        w.write("</div>");
    }

    public void renderSubHeader(Writer w, String firstTwoColumns) throws Exception
    {
        renderSubHeader(w, firstTwoColumns, null);
    }

    public void renderSubHeader(Writer w, WcmString wsFirstTwoColumns) throws Exception
    {
        renderSubHeader(w, wsFirstTwoColumns.toString(locale), null);
    }

    public void renderSubHeader(Writer w, WcmString wsFirstTwoColumns, WcmString wsThirdColumn) throws Exception
    {
        String thirdColumn = wsThirdColumn == null ? null : wsThirdColumn.toString(locale);

        renderSubHeader(w, wsFirstTwoColumns.toString(locale), thirdColumn);
    }

    public void renderSubHeader(Writer w, String firstTwoColumns, String thirdColumn) throws Exception
    {
        renderSubHeader(w, firstTwoColumns, thirdColumn, null);
    }

    public void renderSubHeader(Writer w, String firstTwoColumns, String thirdColumn, String firstColumnStyle)
            throws Exception
    {
        renderSubHeader(w, firstTwoColumns, thirdColumn, firstColumnStyle, null, null);
    }

    public void renderSubHeader(Writer w, String firstTwoColumns, String thirdColumn, String firstColumnStyle,
            String iconURL, String iconAlt) throws Exception
    {
        renderSubHeader(w, firstTwoColumns, thirdColumn, firstColumnStyle, iconURL, iconAlt, null);
    }

    public void renderSubHeader(Writer w, String firstTwoColumns, String thirdColumn, String firstColumnStyle,
            String iconURL, String iconAlt, String tableClass) throws Exception
    {
        // Null class and alt become empty strings, so the attributes are still written but with no
        // content. No image tag is written unless iconURL is set.
        tableClass = tableClass == null ? "" : tableClass;
        iconAlt = iconAlt == null ? "" : iconAlt;
        String iconHTML = iconURL == null ? ""
                : "<img src='" + iconURL + "' height='16' width='16' alt=\"" + iconAlt + "\" title=\"" + iconAlt + "\" align='absbottom' /> ";

        w.write("<tr " + "class='" + tableClass + "'>\n");

        // Two columns plus the defaults header cell, or three on their own, give the same
        // three-column width as a setting row written by render() without the required column.
        String colspan = "2";
        if (thirdColumn == null)
        {
            colspan = "3";
        }

        String style = (firstColumnStyle == null) ? "" : "style='" + firstColumnStyle + "' ";

        // The header text is HTML-encoded. The icon markup is inserted ahead of it as built.
        w.write("<td class='wcmPrefsRow wcmPrefsHeader' " + "colspan='" + colspan + "' " + style + " >"
                + iconHTML + WcmEncodingUtil.encodeHTML(firstTwoColumns) + "</td>\n");
        if (thirdColumn != null)
            w.write("<td class='wcmPrefsRow wcmPrefsHeader wcmPrefsDefaults'>"
                    + WcmEncodingUtil.encodeHTML(thirdColumn) + "</td>\n");

        w.write("</tr>\n");
    }

    /**
     * Renders a UI for selecting roles and displays selected roles. The following strings need to be defined in the resource properties of the
     * parent UI module that invokes this method: server.WcmPreferenceSetting.selectRoles<br>
     * server.WcmPreferenceSetting.everyone<br>
     * server.WcmPreferenceSetting.deleted (this string must accept a parameter in braces, which will contain the ID of the deleted role).<br>
     * server.WcmPreferenceSetting.remove<br>
     * 
     * @param controller
     *            WcmController
     * @param w
     *            Writer
     * @param pageId
     *            the page id to which this operation applies.
     * @param roles
     *            A collection of the IDs of currently selected roles.
     * @param parent
     *            must be non-null.
     * @param readonly
     *            if true, do not render the "Add/remove" links
     */
    public static void renderSelectRoles(WcmController controller, Writer w, String pageId, Collection roles,
            WcmUiModule parent, boolean readonly) throws Exception
    {
        // This is the default-label form, which also honors readonly.
        renderSelectRoles(controller, w, pageId, roles, parent, wsSelectRoles, readonly);
    }

    /**
     * Renders a UI for selecting roles and displays selected roles. The following strings need to be defined in the resource properties of the
     * parent UI module that invokes this method: server.WcmPreferenceSetting.selectRoles<br>
     * server.WcmPreferenceSetting.everyone<br>
     * server.WcmPreferenceSetting.deleted (this string must accept a parameter in braces, which will contain the ID of the deleted role).<br>
     * server.WcmPreferenceSetting.remove<br>
     * 
     * @param controller
     *            WcmController
     * @param w
     *            Writer
     * @param pageId
     *            the page id to which this operation applies.
     * @param roles
     *            A collection of the IDs of currently selected roles.
     * @param parent
     *            must be non-null.
     */
    public static void renderSelectRoles(WcmController controller, Writer w, String pageId, Collection roles,
            WcmUiModule parent) throws Exception
    {
        renderSelectRoles(controller, w, pageId, roles, parent, wsSelectRoles, false);
    }

    /**
     * Renders a UI for selecting roles and displays selected roles. The following strings need to be defined in the resource properties of the
     * parent UI module that invokes this method: server.WcmPreferenceSetting.selectRoles<br>
     * server.WcmPreferenceSetting.everyone<br>
     * server.WcmPreferenceSetting.deleted (this string must accept a parameter in braces, which will contain the ID of the deleted role).<br>
     * server.WcmPreferenceSetting.remove<br>
     * 
     * @param controller
     *            WcmController
     * @param w
     *            Writer
     * @param pageId
     *            the page id to which this operation applies.
     * @param roles
     *            A collection of the IDs of currently selected roles.
     * @param parent
     *            must be non-null.
     * @param linkLabel
     *            the display string used by the link
     */
    public static void renderSelectRoles(WcmController controller, Writer w, String pageId, Collection roles,
            WcmUiModule parent, WcmString linkLabel) throws Exception
    {
        renderSelectRoles(controller, w, pageId, roles, parent, linkLabel, false);
    }

    /**
     * Writes a link that submits SetPasswordPopup on the parent's form, then a status cell. A
     * spacer row 5 pixels high follows.
     */
    public static void renderPassword(WcmController controller, Writer w, WcmString linkstr, WcmUiModule parent,
            String currentpassword, boolean passwordChanged) throws Exception
    {

        w.write("<tr>");
        // first column
        w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>");
        w.write("<a class='wcmListViewActionLink' href=\"");
        w.write(parent.getFormSubmitUrl(parent.getFormName(), "SetPasswordPopup", null));
        w.write("\">");
        w.write(linkstr.toString(controller.getClientLocale()));
        w.write("</a>");
        w.write("</td>");

        // second column
        w.write("<td colspan='2' class='wcmPrefsRow' width='50%'>");
        // A pending change takes precedence over the stored value. Otherwise an empty or null
        // current password counts as undefined.
        if (passwordChanged)
        {
            w.write(wsPasswordChanged.toString(controller.getClientLocale()));
        } else
        {
            if (currentpassword != null && currentpassword.length() >= 1)
            {
                w.write(wsPasswordDefined.toString(controller.getClientLocale()));
            } else
            {
                w.write(wsPasswordUndefined.toString(controller.getClientLocale()));
            }
        }
        w.write("</td>\n");

        w.write("</tr>");
        w.write("<tr>");
        w.write("<td colspan='3'>");
        w.write("<img alt='' src='images/web/common/Spacer.gif' width='1' height='5'>");
        w.write("</td>");
        w.write("</tr>");
    }

    /**
     * Renders a UI for selecting roles and displays selected roles. The following string needs to be defined in the resource properties of the
     * parent UI module that invokes this method: server.WcmPreferenceSetting.everyone<br>
     * server.WcmPreferenceSetting.deleted (this string must accept a parameter in braces, which will contain the ID of the deleted role).<br>
     * server.WcmPreferenceSetting.remove<br>
     * 
     * @param controller
     *            WcmController
     * @param w
     *            Writer
     * @param pageId
     *            the page id to which this operation applies.
     * @param roles
     *            A collection of the IDs of currently selected roles.
     * @param parent
     *            must be non-null.
     * @param linkLabel
     *            the display string used by the link
     * @param readonly
     *            if true, do not render the "Add/remove" links
     * @param defaultColumn
     *            if non-null, render an additional column with this string
     */
    public static void renderSelectRoles(WcmController controller, Writer w, String pageId, Collection roles,
            WcmUiModule parent, WcmString linkLabel, boolean readonly, String defaultColumn) throws Exception
    {
        // This uses the standard description cell class and shows "Everyone" when no roles are
        // selected.
        renderSelectRoles(controller, w, pageId, roles, parent, linkLabel, "wcmPrefsRow wcmPrefsDescription",
                wsEveryOne, readonly, defaultColumn);
    }

    /**
     * Renders a UI for selecting roles and displays selected roles. The following string needs to be defined in the resource properties of the
     * parent UI module that invokes this method: server.WcmPreferenceSetting.everyone<br>
     * server.WcmPreferenceSetting.deleted (this string must accept a parameter in braces, which will contain the ID of the deleted role).<br>
     * server.WcmPreferenceSetting.remove<br>
     * 
     * @param controller
     *            WcmController
     * @param w
     *            Writer
     * @param pageId
     *            the page id to which this operation applies.
     * @param roles
     *            A collection of the IDs of currently selected roles.
     * @param parent
     *            must be non-null.
     * @param readonly
     *            if true, do not render the "Add/remove" links
     * @param linkLabel
     *            the display string used by the link. may be null, in which case the default select-roles string will be used.
     * @param descriptionCssClass
     *            the CSS class used by the first column
     * @param defaultRoleLabel
     *            the string to display if no role IDs are given
     * @param defaultColumn
     *            if non-null, render an additional column with this string
     */
    public static void renderSelectRoles(WcmController controller, Writer w, String pageId, Collection roles,
            WcmUiModule parent, WcmString linkLabel, String descriptionCssClass, WcmString defaultRoleLabel,
            boolean readonly, String defaultColumn) throws Exception
    {
        // A null label falls back to the standard select-roles text.
        if (linkLabel == null)
        {
            linkLabel = wsSelectRoles;
        }

        w.write("<tr>\n");
        WcmURLBuilder url = new WcmURLBuilder(parent.getBasePath() + "/operations/SelectRoles.jsp");
        // Add the query string parameters to indicate which target to
        // invoke upon on target selection.
        if (!readonly)
        {
            url.addParameter("selectEventTarget", parent.getName());
            url.addParameter("selectEventName", "AddRole");
            url.addParameter("selectUrl", parent.getBaseUrl());
            url.addParameter("returnUrl", parent.getBaseUrl());
            url.addParameter("selectEventCommand", pageId);
            String formName = parent.getFormName();
            // formName is added only when the parent has one. The other selection parameters are
            // always sent when the link is active.
            if (formName != null)
            {
                url.addParameter("formName", formName);
            }
            url.addParameter("windowIdMode", "CREATE_POPUP");
        }
        String windowURL = url.toString();
        // The popup is opened through the page's createNewWindow script. It uses a fixed window
        // name and a 650 by 350 size, centered.
        String sURL = "javascript:createNewWindow('" + windowURL
                + "', 'Select_Roles_Page', 'no', 'no', 'yes', 'yes', 650, 350, "
                + "'center', 'middle', 'yes')";

        w.write("<td class='" + descriptionCssClass + "' valign='top' width='25%'>");
        Locale clientLocale = controller.getClientLocale();
        if (readonly)
        {
            w.write(linkLabel.toString(clientLocale));
        } else
        {
            w.write("<a class='wcmFormLink' href=\"" + sURL + "\">" + linkLabel.toString(clientLocale)
                    + "</a>");
        }
        w.write("</td>\n");

        // With a defaults column, the cells are 25% + 50% + 25%. Without one, the roles cell spans
        // two columns, so the row still covers the three columns of a normal setting row.
        int colSpan = defaultColumn != null ? 1 : 2;

        w.write("<td colspan='" + colSpan + "' class='wcmPrefsRow' width='50%'>");

        // A null or empty collection shows defaultRoleLabel in place of any role entries. For the
        // shorter overloads this is the "Everyone" string.
        if (roles == null || roles.size() == 0)
        {
            w.write(defaultRoleLabel.toString(clientLocale));
        } else
        { // render the selected roles
            // handle deleted roles correctly
            List deleted = new ArrayList();
            List roleList = new ArrayList();
            // Role IDs that no longer resolve in AccessRoles are kept apart. They are listed after
            // the sorted known roles, so they can still be seen and removed.
            AccessRoles accessRoles = AccessRoles.getInstance(parent.getDataStore());
            Iterator iterator = roles.iterator();
            while (iterator.hasNext())
            {
                String roleId = (String) iterator.next();
                AccessRoles.Role role = accessRoles.getRole(roleId);
                if (role != null)
                {
                    roleList.add(role);
                } else
                {
                    deleted.add(roleId);
                }
            }
            // sort the list
            roleList = AccessRoles.sortRoleList(roleList);
            // write the list
            Iterator iterator1 = roleList.iterator();
            while (iterator1.hasNext())
            {
                AccessRoles.Role r = (AccessRoles.Role) iterator1.next();
                String roleId = r.getId();
                // Each remove link submits a RemoveRole event with the role ID and pageId in the
                // "id=...&page=..." form. Both the known-role loop and the deleted-role loop build
                // the same form.
                String evt = parent.getFormSubmitUrl(parent.getFormName(), "RemoveRole", ("id=" + roleId
                        + "&page=" + pageId));
                // Display role names rather than their ids, one per line.
                String name = r.getName();
                String encodedName = WcmEncodingUtil.encodeHTML(name);
                w.write(encodedName);

                if (readonly)
                {
                    w.write("<br />");
                } else
                {
                    w.write(" <a href=\"" + evt + "\" class='wcmFormLink'>" + wsRemove.toString(clientLocale)
                            + "</a><br>\n");
                }
            }
            int size = deleted.size();
            for (int i = 0; i < size; i++)
            {
                String roleId = (String) deleted.get(i);
                // wsDeletedRole takes the raw role ID as its {0} argument, because no role name
                // exists for it any more.
                w.write(wsDeletedRole.toString(clientLocale, roleId));
                String evt = parent.getFormSubmitUrl(parent.getFormName(), "RemoveRole", ("id=" + roleId
                        + "&page=" + pageId));
                if (readonly)
                {
                    w.write("<br />");
                } else
                {
                    w.write(" <a href=\"" + evt + "\" class='wcmFormLink'>" + wsRemove.toString(clientLocale)
                            + "</a><br>\n");
                }
            }
        }
        w.write("</td>\n");

        if (defaultColumn != null)
        {
            w.write("<td width='25%' class='wcmPrefsRow wcmPrefsDefaults'>");
            w.write(WcmEncodingUtil.encodeHTML(defaultColumn));
            w.write("</td>\n");
        }
        w.write("</tr>\n");
    }

    /**
     * Renders a UI for selecting roles and displays selected roles. The following strings need to be defined in the resource properties of the
     * parent UI module that invokes this method: server.WcmPreferenceSetting.everyone<br>
     * server.WcmPreferenceSetting.deleted (this string must accept a parameter in braces, which will contain the ID of the deleted role).<br>
     * server.WcmPreferenceSetting.remove<br>
     * 
     * @param controller
     *            WcmController
     * @param w
     *            Writer
     * @param pageId
     *            the page id to which this operation applies.
     * @param roles
     *            A collection of the IDs of currently selected roles.
     * @param parent
     *            must be non-null.
     * @param linkLabel
     *            the display string used by the link
     * @param readonly
     *            if true, do not render the "Add/remove" links
     */
    public static void renderSelectRoles(WcmController controller, Writer w, String pageId, Collection roles,
            WcmUiModule parent, WcmString linkLabel, boolean readonly) throws Exception
    {
        // A null defaultColumn means no defaults cell is written, so the roles cell spans two
        // columns.
        renderSelectRoles(controller, w, pageId, roles, parent, linkLabel, readonly, (String) null);
    }

    public void renderHeaderWithListBox(Writer w, String value) throws Exception
    {
        w.write("<tr>\n");
        w.write("<td class='wcmPrefsRow wcmPrefsHeader' >" + WcmEncodingUtil.encodeHTML(value) + "</td>\n");
        w.write("<td class='wcmPrefsRow'>");
        if (this.listBoxItems != null)
        {
            w.write("<select size='1' class='wcmFormMenu' name='" + this.sInputFieldName + "'>\n");
            Iterator iter = this.listBoxItems.iterator();
            while (iter.hasNext())
            {
                ListBoxItem item = (ListBoxItem) iter.next();
                w.write("<option value='" + item.value + "' ");
                // The match is an exact equals on the stored value. A null selection marks no
                // option, and every item with an equal value is marked selected.
                if (this.sSelectedListBoxItem != null && this.sSelectedListBoxItem.equals(item.value))
                    w.write("selected ");
                w.write(">" + WcmEncodingUtil.encodeHTML(item.displayText) + "</option>\n");
            }
            w.write("</select>\n");
        }
        w.write("</td>");
        w.write("</tr>\n");
        // This row writer also ends by clearing the per-row values, the same as render().
        clear();
    }

    // Method to actually render the row.

    public void render(Writer w) throws Exception
    {
        // If the setRequiredFieldColumn(boolean) method is called after this
        // method, throw an exception.
        preconditionsMet = false;

        w.write("<tr>\n");
        // Render the column that includes the "required" image, if required.
        //
        if (this.requiredFieldColumn)
        {
            // When the column is enabled, this cell is written on every row, even rows that are
            // not required. That keeps the later cells lined up under the same columns.
            w.write("<td valign='" + this.descriptionColumnVAlign + "' class ='"
                    + "wcmPrefsRow" + "' width='3%'>");
            if (requiredField)
            {
                w.write("<img height='16' width='16' src='images/state/Required16.gif' border='0' " + "title='"
                        + wsRequiredField.toString(this.locale) + "'>");
            }

            w.write("</td>\n");
        }

        // Render the column that includes the description, which
        // will not include its own "required" image.
        //
        if (translateColumnText)
        {
            // With translateColumnText set, the description is HTML-encoded and then passed
            // through translateHTML. With it cleared, the else branch writes sDescriptionColumn
            // exactly as given, so the caller supplies finished markup.
            String sDescription = WcmEncodingUtil.translateHTML(WcmEncodingUtil.encodeHTML(sDescriptionColumn));
            w.write("<td valign='" + this.descriptionColumnVAlign
                    + "' class='wcmPrefsRow wcmPrefsDescription' " + "scope='row' width='25%'>" + sDescription
                    + "</td>\n");
        } else
        {
            w.write("<td valign='"
                    + this.descriptionColumnVAlign
                    + "' class='wcmPrefsRow wcmPrefsDescription' "
                    + "scope='row' "
                    + "width='25%'>"

                    + sDescriptionColumn + "</td>\n");
        }

        w.write("<td class='wcmPrefsRow' width='50%'>");

        // The select is written only after at least one addListBoxItem call, because the list
        // stays null until then. A row can hold both a select and a text box if both were set.
        if (this.listBoxItems != null)
        {
            w.write("<select size='1' class='wcmFormMenu' name='" + this.sInputFieldName + "'>\n");
            Iterator iter = this.listBoxItems.iterator();
            while (iter.hasNext())
            {
                ListBoxItem item = (ListBoxItem) iter.next();
                w.write("<option value='" + item.value + "' ");
                if (this.sSelectedListBoxItem != null && this.sSelectedListBoxItem.equals(item.value))
                    w.write("selected ");
                w.write(">" + WcmEncodingUtil.encodeHTML(item.displayText) + "</option>\n");
            }
            w.write("</select>\n");
        }

        // A null value means no input at all. An empty string still produces an empty box.
        if (this.sTextBoxValue != null)
        {
            // The text area ignores bRenderPasswordField, so a text area is never masked.
            if (!bRenderTextArea)
            {
                String sType = (bRenderPasswordField) ? "password" : "text";
                w.write("<input type='" + sType + "' " + "class='wcmFormText' " + "size='" + textFieldSize + "' "
                        + "name='" + sInputFieldName + "' " + "value=\""
                        + WcmEncodingUtil.encodeHTML(sTextBoxValue) + "\">\n");
            } else
            {
                w.write("<textarea growable " + "rows='3' cols='30' " + "name='" + sInputFieldName + "'>"
                        + WcmEncodingUtil.encodeHTML(this.sTextBoxValue) + "</textarea>\n");
            }
        }

        if (this.sAdditionalText != null)
        {
            w.write(WcmEncodingUtil.encodeHTML(this.sAdditionalText));
        }

        if (this.sAdditionalHtml != null)
        {
            w.write(this.sAdditionalHtml);
        }
        w.write("</td>\n");

        if (bRenderDefaultsColumn)
        {
            w.write("<td" + " width='25%'" + " class='wcmPrefsRow wcmPrefsDefaults'" + ">");
            // A null or empty default writes a non-breaking space, so the defaults cell is still
            // drawn with content.
            if (this.sDefaultColumn != null && this.sDefaultColumn.length() != 0)
            {
                w.write(WcmEncodingUtil.encodeHTML(this.sDefaultColumn));
            } else
            {
                w.write("&nbsp;");
            }
            w.write("</td>\n");
        }
        w.write("</tr>\n");

        // This resets the per-row values so the same instance can build the next row.
        // requiredFieldColumn, bRenderDefaultsColumn and preconditionsMet are not touched here, so
        // they stay in force for the whole table.
        clear();
    }

    /**
     * Holds one option. value is what gets submitted and is compared with the selected value.
     * displayText is HTML-encoded when written.
     */
    protected static class ListBoxItem
    {

        protected String displayText;

        protected String value;
    }

}
