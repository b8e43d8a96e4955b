/*
 * Holds one configurable user action. initialize pulls each known setting from the inherited
 * preferences store into typed fields, and saveToXML writes those fields back as XML settings, so
 * each key read has a counterpart on the way out. Absent keys leave defaults in place: null
 * strings and sets, false flags and 800 by 600 popups. Version-status lists become one flag per
 * known status. Getters feed callers such as ActionLink, which builds URLs from these values, and
 * verifyAction compares two definitions field by field through reflection and prints HTML error
 * lines.
 */
package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Definition of a user action, read from and written to the preferences.
 * @see com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefs
 */
public class ActionDefinition extends WcmPrefsObject {
    /**
     * Status strings accepted in the versionStatusConditions setting;
     * configureVersionStatusConditions maps each one to an enabledFor flag, and saveToXML maps the
     * flags back to these same strings.
     */
    public static final String VERSION_STATUS_RELEASED = "released";
    public static final String VERSION_STATUS_IN_PROCESS = "inprocess";
    public static final String VERSION_STATUS_RESERVATION = "reserved";
    public static final String VERSION_STATUS_SUPERSEDED = "superseded";
    public static final String IN_PROCESS_WITH_NO_MAJOR_VERSION = "inprocessNoMajor";

    protected String id;
    protected WcmString localizedTitle;
    protected String title;
    protected String url;
    protected String img;

    /**
     * Optional second title; when it is null, getTitleForSitePreferences falls back to the main
     * title.
     */
    WcmString titleForSitePreferences;

    // Multi-select
    String multiSelectURL;

    String baseURLKey;

    /**
     * The 800 by 600 default stays unless initialize finds the matching key; the multi-select
     * popup has its own pair with the same defaults.
     */
    int popupWidth = 800;

    int popupHeight = 600;
    int multiSelectPopupWidth = 800;
    int multiSelectPopupHeight = 600;

    boolean wcmOnly;
    boolean rmOnly;
    boolean cdOnly;
    boolean rmHideIfAlreadyDeclared;
    boolean customObjectsOnly;
    boolean shortcutsPageOnly;

    boolean mailConfigured;
    boolean showInPath;
    boolean hiddenForVersions;
    boolean useToken;
    /**
     * True once versionStatusConditions held at least one entry; saveToXML writes the status list
     * only when this is set, and the five enabledFor flags then say which statuses are listed.
     */
    boolean limitedByVersionStatus;

    boolean hideInThickClientWindow;
    boolean hideInInfoPages;
    boolean hideInSitePreferences;
    boolean hideInShortcutsPage;
    boolean enabledForReleased;
    boolean enabledForInProcess;
    boolean enabledForReserved;
    boolean enabledForSuperseded;
    boolean enabledForInProcessWithNoMajor;

    boolean hiddenForGuests;

    boolean isPopupWindow;
    boolean isPopupWindowInMultiSelect;
    /**
     * Unlike the other flags, it is read with a second argument of true to convertToBoolean.
     */
    boolean requestWindowId;

    /**
     * initialize replaces a missing value with an empty string, so getReturnParameters does not
     * return null after initialize; ActionLink adds these query parameters to the return URL only
     * when they are non-empty.
     */
    String returnParameters;

    /**
     * Each set holds the distinct strings of its setting and stays null when the setting is
     * missing or empty, so its getter may return null and writeSettingAsArray writes nothing for
     * it.
     */
    Set excludedContentTypes;
    Set contentTypes;
    Set objectTypes;
    Set excludedObjectTypes;
    Set roles;
    Set classes;
    Set excludedClasses;
    /**
     * Kept as the array that was read, not turned into a set; getSubActions returns this array
     * itself.
     */
    String[] subActions;

    public String[] getSubActions() {
        return subActions;
    }

    /**
     * @see com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject#initialize()
     */
    protected void initialize() {
        // Each value is cast to the type the field expects, so a setting stored under another type
        // throws ClassCastException here.
        id = (String)remove("id");
        localizedTitle = removeLocalizedString("title");
        url = (String)remove("url");
        // Strips whitespace and space characters from both URL templates; for example "/a.jsp?
        // id=1" becomes "/a.jsp?id=1". A null template stays null.
        url = removeSpaces(url);
        multiSelectURL = (String)remove("multiSelectURL");
        multiSelectURL = removeSpaces(multiSelectURL);
        baseURLKey = (String)remove("baseURLKey");
        img = (String)remove("img");

        useToken = convertToBoolean(remove("useToken"));
        wcmOnly = convertToBoolean(remove("wcmOnly"));
        cdOnly = convertToBoolean(remove("cdOnly"));
        mailConfigured = convertToBoolean(remove("mailConfigured"));
        rmOnly = convertToBoolean(remove("rmOnly"));
        rmHideIfAlreadyDeclared = convertToBoolean(remove("rmHideIfAlreadyDeclared"));
        customObjectsOnly = convertToBoolean(remove("customObjectsOnly"));
        showInPath = convertToBoolean(remove("showInPath"));
        hiddenForVersions = convertToBoolean(remove("hideForVersions"));

        isPopupWindow = convertToBoolean(remove("isPopup"));
        isPopupWindowInMultiSelect = convertToBoolean(remove("isPopupInMultiSelect"));
        requestWindowId = convertToBoolean(remove("requestWindowId"), true);

        hideInSitePreferences = convertToBoolean(remove("hideInSitePreferences"));
        hiddenForGuests = convertToBoolean(remove("hiddenForGuests"));
        titleForSitePreferences = removeLocalizedString("titleForSitePreferences");
        hideInShortcutsPage = convertToBoolean(remove("hideInShortcutsPage"));
        shortcutsPageOnly = convertToBoolean(remove("shortcutsPageOnly"));

        returnParameters = (String)remove("returnParameters");
        if (returnParameters == null) {
            returnParameters = "";
        }

        // Popup dimensions, if given
        String height = (String)remove("popupHeight");
        // Overwrites the default only when the key is present.
        if (height != null) {
            popupHeight = convertToInt(height);
        }
        String width = (String)remove("popupWidth");
        if (width != null) {
            popupWidth = convertToInt(width);
        }
        height = (String)remove("multiSelectPopupHeight");
        if (height != null) {
            multiSelectPopupHeight = convertToInt(height);
        }
        width = (String)remove("multiSelectPopupWidth");
        if (width != null) {
            multiSelectPopupWidth = convertToInt(width);
        }

        hideInThickClientWindow = convertToBoolean(remove("hideInThickClientWindow"));
        hideInInfoPages = convertToBoolean(remove("hideInInfoPages"));

        // The raw status list goes to configureVersionStatusConditions; null or empty leaves the
        // action unrestricted by version status.
        String[] versionStatusConditions = (String[])remove("versionStatusConditions");
        configureVersionStatusConditions(versionStatusConditions);

        String[] conditions = (String[])remove("excludedContentTypes");
        // An empty array is handled like a missing key and leaves the set null rather than empty;
        // duplicates collapse, so ["a","a","b"] becomes {a, b}.
        if ((conditions != null) && (conditions.length != 0)) {
            excludedContentTypes = new HashSet(Arrays.asList(conditions));
        }

        conditions = (String[])remove("contentTypes");
        if ((conditions != null) && (conditions.length != 0)) {
            contentTypes = new HashSet(Arrays.asList(conditions));
        }

        conditions = (String[])remove("objectTypes");
        if ((conditions != null) && (conditions.length != 0)) {
            objectTypes = new HashSet(Arrays.asList(conditions));
        }

        conditions = (String[])remove("excludedObjectTypes");
        if ((conditions != null) && (conditions.length != 0)) {
            excludedObjectTypes = new HashSet(Arrays.asList(conditions));
        }

        conditions = (String[])remove("roles");
        if ((conditions != null) && (conditions.length != 0)) {
            roles = new HashSet(Arrays.asList(conditions));
        }

        conditions = (String[])remove("classes");
        if ((conditions != null) && (conditions.length != 0)) {
            classes = new HashSet(Arrays.asList(conditions));
        }

        conditions = (String[])remove("excludedClasses");
        if ((conditions != null) && (conditions.length != 0)) {
            excludedClasses = new HashSet(Arrays.asList(conditions));
        }

        subActions = (String[])remove("subActions");
    }

    /**
     * Sets limitedByVersionStatus and one flag per recognized status. Strings other than the five
     * constants are ignored but still mark the action as limited. Example: ["released",
     * "superseded"] sets enabledForReleased and enabledForSuperseded and leaves the other three
     * false. Flags are only switched on here, never off.
     */
    void configureVersionStatusConditions(String[] statuses) {
        if ((statuses == null) || (statuses.length == 0)) {
            return;
        }

        limitedByVersionStatus = true;

        Set set = new HashSet(Arrays.asList(statuses));
        if (set.contains(VERSION_STATUS_RELEASED)) {
            enabledForReleased = true;
        }

        if (set.contains(VERSION_STATUS_IN_PROCESS)) {
            enabledForInProcess = true;
        }

        if (set.contains(VERSION_STATUS_RESERVATION)) {
            enabledForReserved = true;
        }

        if (set.contains(VERSION_STATUS_SUPERSEDED)) {
            enabledForSuperseded = true;
        }

        if (set.contains(IN_PROCESS_WITH_NO_MAJOR_VERSION)) {
            enabledForInProcessWithNoMajor = true;
        }
    }

    /**
     * @see com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject#saveToXML(java.io.Writer)
     */
    protected void saveToXML(Writer out) throws IOException {
        // Write out all the parameters.
        writeSetting(out, "id", id);
        // Writes the localized title object under the same key that initialize reads with
        // removeLocalizedString.
        writeSetting(out, "title", localizedTitle);
        writeSetting(out, "url", url);
        writeSetting(out, "multiSelectURL", multiSelectURL);
        writeSetting(out, "baseURLKey", baseURLKey);
        writeSetting(out, "img", img);

        writeSetting(out, "useToken", useToken);
        writeSetting(out, "wcmOnly", wcmOnly);
        writeSetting(out, "cdOnly", cdOnly);
        writeSetting(out, "mailConfigured", mailConfigured);
        writeSetting(out, "rmOnly", rmOnly);
        writeSetting(out, "rmHideIfAlreadyDeclared", rmHideIfAlreadyDeclared);
        writeSetting(out, "customObjectsOnly", customObjectsOnly);
        writeSetting(out, "showInPath", showInPath);
        writeSetting(out, "hideForVersions", hiddenForVersions);

        writeSetting(out, "isPopup", isPopupWindow);
        writeSetting(out, "requestWindowId", requestWindowId);
        // Always written, even when empty, because initialize turns an absent value into an empty
        // string.
        writeSetting(out, "returnParameters", returnParameters);
        writeSetting(out, "isPopupInMultiSelect", isPopupWindowInMultiSelect);
        writeSetting(out, "hideInSitePreferences", hideInSitePreferences);
        writeSetting(out, "hiddenForGuests", hiddenForGuests);
        writeSetting(out, "titleForSitePreferences", titleForSitePreferences);
        writeSetting(out, "hideInShortcutsPage", hideInShortcutsPage);
        writeSetting(out, "shortcutsPageOnly", shortcutsPageOnly);

        // Popup sizes are written even when they are still at the 800 by 600 defaults.
        writeSetting(out, "popupHeight", popupHeight);
        writeSetting(out, "popupWidth", popupWidth);
        writeSetting(out, "multiSelectPopupHeight", multiSelectPopupHeight);
        writeSetting(out, "multiSelectPopupWidth", multiSelectPopupWidth);

        writeSetting(out, "hideInThickClientWindow", hideInThickClientWindow);
        writeSetting(out, "hideInInfoPages", hideInInfoPages);

        // Null or empty sets produce no element, which matches initialize leaving them null.
        writeSettingAsArray(out, "excludedContentTypes", excludedContentTypes);
        writeSettingAsArray(out, "contentTypes", contentTypes);

        writeSettingAsArray(out, "objectTypes", objectTypes);
        writeSettingAsArray(out, "excludedObjectTypes", excludedObjectTypes);

        writeSettingAsArray(out, "roles", roles);
        writeSettingAsArray(out, "classes", classes);
        writeSettingAsArray(out, "excludedClasses", excludedClasses);

        // Written only when the setting was present, so a missing list stays missing after a save
        // and reload.
        if (subActions != null) {
            writeSetting(out, "subActions", subActions);
        }

        // Rebuilds the status list from the flags, so only the five known status strings are
        // written, in HashSet iteration order.
        if (limitedByVersionStatus) {
            Set statuses = new HashSet();
            if (enabledForReleased) {
                statuses.add(VERSION_STATUS_RELEASED);
            }

            if (enabledForInProcess) {
                statuses.add(VERSION_STATUS_IN_PROCESS);
            }

            if (enabledForReserved) {
                statuses.add(VERSION_STATUS_RESERVATION);
            }

            if (enabledForSuperseded) {
                statuses.add(VERSION_STATUS_SUPERSEDED);
            }

            if (enabledForInProcessWithNoMajor) {
                statuses.add(IN_PROCESS_WITH_NO_MAJOR_VERSION);
            }

            writeSettingAsArray(out, "versionStatusConditions", statuses);
        }
    }

    /**
     * Writes a set as an XML array of values.
     */
    protected final void writeSettingAsArray(Writer out, String name, Set value) throws IOException {
        // Null or empty sets write nothing, which is how saveToXML leaves out unset lists.
        if ((value == null) || (value.size() == 0)) {
            return;
        }

        out.write("<array key=\"");
        // The key name is written as given, while each value goes through encodeForXML.
        out.write(name);
        out.write("\">\r\n");

        Iterator i = value.iterator();
        String keyValue;
        while (i.hasNext()) {
            // Each element is cast to String, so a set holding another type throws
            // ClassCastException, and a null element writes an empty value element. Lines end with
            // CRLF and follow the set's iteration order. Example: name roles with the set {a}
            // gives an array element keyed roles that holds one indented value element containing
            // a.
            out.write("  <value>");
            keyValue = (String)i.next();
            if (keyValue != null) {
                out.write(WcmXMLUtil.encodeForXML(keyValue));
            }
            out.write("</value>\r\n");
        }
        out.write("</array>\r\n");
    }

    /**
     * Removes all whitespace and space characters from an input string.
     */
    public static String removeSpaces(String string) {
        // Drops any character that is Java whitespace or a Unicode space character. Together the
        // two tests also catch the no-break space U+00A0, which isWhitespace alone lets through.
        // Example: "a b\tc" gives "abc".
        if (string == null) {
            return null;
        }
        int length = string.length();
        StringBuffer sb = new StringBuffer(length);
        char ch;

        for (int i = 0; i < length; i++) {
            ch = string.charAt(i);
            if ((Character.isWhitespace(ch) == false) && (Character.isSpaceChar(ch) == false)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Get the identifier for this action.
     * @return The string identifier.
     */
    public String getId() {
        return id;
    }

    /**
     * The title of this action in the given locale.
     * @param locale The locale to look in.
     */
    public String getTitle(Locale locale) {
        // Dereferences localizedTitle, so this throws NullPointerException when no title was read
        // or set; the no-argument getTitle below has the same requirement.
        return localizedTitle.toString(locale);
    }

    public void setTitle(WcmString title) {
        this.localizedTitle = title;
    }

    /**
     * The unlocalized string title of this action.
     * @return The default string.
     */
    public String getTitle() {
        return localizedTitle.toString();
    }

    public String getURL() {
        return url;
    }

    public String getMultiSelectURL() {
        return multiSelectURL;
    }

    public String getIconURL() {
        return img;
    }

    public boolean isShowInPath() {
        return showInPath;
    }

    /**
     * Returns the stored set itself, or null when no roles were configured; the other set getters
     * below behave the same way.
     */
    public Set getRoles() {
        return roles;
    }

    public boolean isPopup() {
        return isPopupWindow;
    }

    public boolean requestWindowId() {
        return requestWindowId;
    }

    public String getReturnParameters() {
        return returnParameters;
    }

    public boolean isPopupInMultiSelect() {
        return isPopupWindowInMultiSelect;
    }

    public int getPopupHeight() {
        return popupHeight;
    }

    public int getPopupWidth() {
        return popupWidth;
    }

    public int getMultiSelectPopupWidth() {
        return multiSelectPopupWidth;
    }

    public int getMultiSelectPopupHeight() {
        return multiSelectPopupHeight;
    }

    public boolean isForWcmOnly() {
        return wcmOnly;
    }

    public boolean isForMailConfigured() {
        return mailConfigured;
    }

    public boolean isForCustomObjectsOnly() {
        return customObjectsOnly;
    }

    public boolean isForRecordsManagementOnly() {
        return rmOnly;
    }

    public boolean isForCompoundDocumentOnly() {
        return cdOnly;
    }

    public boolean isHiddenIfAlreadyDeclared() {
        return rmHideIfAlreadyDeclared;
    }

    public boolean getUseToken() {
        return useToken;
    }

    /**
     * Changes only this object; the new value appears in output only when saveToXML runs
     * afterwards.
     */
    public void setUseToken(boolean useToken) {
        this.useToken = useToken;
    }

    public boolean isHiddenInInfoPages() {
        return hideInInfoPages;
    }

    public boolean isHiddenInThickClientWindow() {
        return hideInThickClientWindow;
    }

    public Set getExcludedContentTypes() {
        return excludedContentTypes;
    }

    public Set getContentTypes() {
        return contentTypes;
    }

    public Set getObjectTypes() {
        return objectTypes;
    }

    public Set getExcludedObjectTypes() {
        return excludedObjectTypes;
    }

    public Set getClasses() {
        return classes;
    }

    public Set getExcludedClasses() {
        return excludedClasses;
    }

    public boolean isHiddenInSitePreferences() {
        return hideInSitePreferences;
    }

    public boolean isHiddenForGuests() {
        return hiddenForGuests;
    }

    public String getTitleForSitePreferences() {
        // Uses the JVM default locale.
        return getTitleForSitePreferences(Locale.getDefault());
    }

    public String getTitleForSitePreferences(Locale locale) {
        // With no separate site-preferences title, the main localized title is used for the same
        // locale.
        if (titleForSitePreferences == null) {
            return getTitle(locale);
        }
        return titleForSitePreferences.toString(locale);
    }

    public boolean isHiddenInShortcutsPage() {
        return hideInShortcutsPage;
    }

    public boolean isHiddenForVersions() {
        return hiddenForVersions;
    }

    public boolean isForShortcutsPageOnly() {
        return shortcutsPageOnly;
    }

    public String getBaseURLKey() {
        return baseURLKey;
    }

    /**
     * Compares every declared field of this action with the given action definition and reports mismatches.
     * @param out writers to report on action mismatch.
     * @param newActionDef action definition object to compare against.
     * @return true if action definitions match otherwise false.
     * @throws IOException
     */
    public boolean verifyAction(PrintWriter out, ActionDefinition newActionDef) throws IOException {

        // Starts true and only ever turns false, so a single mismatch makes the result false while
        // the loop still reports every mismatching field.
        boolean verifyStatus = true;

        // Only fields declared in ActionDefinition are compared, including the static ones, which
        // always match; inherited fields of WcmPrefsObject are not.
        Field fields[] = ActionDefinition.class.getDeclaredFields();

        Object patchedVal, newVal;
        String fieldName;

        for (int j = 0; j < fields.length; j++) {

            fieldName = fields[j].getName();

            try {
                // Reads the field on both objects; no setAccessible call is needed because the
                // code runs inside ActionDefinition itself. Primitive values come back boxed, so
                // equals compares them by value; for example popupWidth 800 against 800 matches.
                patchedVal = fields[j].get(this);
                newVal = fields[j].get(newActionDef);

                // Both null counts as a match and exactly one null as a mismatch; in both cases
                // equals is never called on a null receiver.
                if (patchedVal == null || newVal == null) {
                    if (patchedVal != newVal) {
                        // for NULL values nothing further to compare we can skip the rest of the for loop
                        verifyStatus = false;
                        writeVerifyError(out, this.id, fieldName, "Value mismatch.");
                    }
                    continue;
                }

                if (!patchedVal.equals(newVal)) {
                    // String[] values are not compared
                    if ((patchedVal instanceof String[])) {
                        continue;
                    }

                    verifyStatus = false;
                    writeVerifyError(out, this.id, fieldName, "Value mismatch.");
                    // For set-valued fields, lists each element found on only one side. Example:
                    // roles {a, b} here against {b, c} in newActionDef prints one ERROR line, then
                    // "Only the patched version has: a" and "Only the new version has: c".
                    if (patchedVal instanceof Collection) {

                        Collection oldPatchedLst = (Collection) patchedVal;
                        Collection oldNewLst = (Collection) newVal;

                        Iterator iter = oldPatchedLst.iterator();
                        while (iter.hasNext()) {
                            Object roleStr = iter.next();
                            if (!oldNewLst.contains(roleStr)) {
                                out.println("    Only the patched version has: " + roleStr + "<br>");
                            }
                        }

                        iter = oldNewLst.iterator();
                        while (iter.hasNext()) {
                            Object roleStr = iter.next();
                            if (!oldPatchedLst.contains(roleStr)) {
                                out.println("    Only the new version has: " + roleStr + "<br>");
                            }
                        }
                    }
                }
            } catch (IllegalAccessException iae) {
                // A field that cannot be read counts as a mismatch, and the comparison carries on
                // with the next field.
                verifyStatus = false;
                writeVerifyError(out, this.id, fieldName, "Unable to access this field.");
            }
        }

        return verifyStatus;

    }

    private static void writeVerifyError(PrintWriter out, String id, String fieldName, String msg) {
        // Each line ends with an HTML br tag, for example "ERROR: myAction, roles - Value
        // mismatch." followed by the tag.
        out.println("ERROR: " + id + ", " + fieldName + " - " + msg + "<br>");
    }


}
