package com.fentanix.wcm.apps.server.ui;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base page used for search pages
 * 
 */
public class WcmSimpleSearchPage extends WcmUiModule {
    private boolean hideFilterClass;

    protected WcmSitePrefs sitePrefs;
    protected WcmController controller;
    protected WcmPageState pageState;
    protected WcmDataStore ds;
    protected WcmSearchState searchState;
    protected boolean setObjectType;
    protected String filterClass;
    protected boolean filterPage = false;
    protected String windowID;

    /**
     * Ensures GUID is surrounded by brackets
     */
    protected String validateGUID(String value) throws WcmException {
        // ensure length is correct
        if (value.length() == 36 + 2) {
            // For a length of 38, positions 0 and 37 are the first and last characters. A
            // 38-character value without both braces falls through to the exception.
            if (value.charAt(0) == '{' && value.charAt(37) == '}') {
                return value;
            }
        }
        // add brackets if absent
        else if (value.length() == 36) {
            // A bare 36-character GUID becomes 38 characters with braces added. Its content is not
            // checked. A null value throws NullPointerException rather than WcmException.
            return '{' + value + '}';
        }
        // anything else is not a valid GUID
        throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidGUID",
                "invalid GUID: {0}", value);
    }

    protected String formatPropDate(String sDate) {
        // Null and empty input are returned unchanged.
        if ((sDate == null) || (sDate.length() == 0))
            return sDate;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            sdf.setLenient(true);
            return sDate;
        } catch (Exception e) {
            try {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
                sdf.setLenient(true);
                sdf.parse(sDate.substring(0, 10));

                return sDate.substring(5, 7) + '/' + sDate.substring(8, 10) + '/'
                        + sDate.substring(0, 4);
            } catch (Exception ex) {
                return sDate;
            }
        }
    }

    /**
     * Validates the max numer of results
     * 
     * @param value
     *            the value to validate
     * @throws WcmException
     *             if not a valid number
     * @return the validated value
     */
    protected String validateMaxResults(String value) throws WcmException {
        int maxValue = 0;
        try {
            // Null, empty, non-numeric and out-of-int-range input all end up as the invalid
            // integer message.
            maxValue = Integer.parseInt(value);
        } catch (Exception e) {
            throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidInteger",
                    "invalid integer: {0}", value);
        }

        // is the number entered > website prefs max
        if (maxValue > sitePrefs.getAbsoluteMaxResults()) {
            throw new WcmException(
                    locale,
                    "server.WcmSimpleSearchPage.invalidMax",
                    "Max Results value exeeds maximum number of items that can be returned by searches, Max Number = {0}",
                    sitePrefs.getAbsoluteMaxResults() + "");
        } else
            return value;
    }

    /**
     * Validates a date value
     * 
     * @param value
     *            date string to validate
     * @return the validated date
     * @throws WcmException
     *             if the date is not valid
     */
    protected String validateDate(String value) throws WcmException {
        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            // Non-lenient parsing rejects dates such as 02/30/2004 instead of rolling them into
            // March. DateFormat.parse reads from the start of the string and may ignore trailing
            // text.
            df.setLenient(false);
            // The caller gets the W3C form from WcmDateUtil, not the string that was entered.
            return WcmDateUtil.convertDateToW3CDate(df.parse(value), true);
        }
        // failed - throw an exception
        catch (Exception e) {
            throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidDate",
                    "invalid date: {0}", value);
        }
    }

    /**
     * Validates a double value
     * 
     * @param value
     *            the value to validate
     * @throws WcmException
     *             if the value is not valid
     * @return the validated value
     */
    protected String validateDouble(String value) throws Exception {
        // Uses the controller's client locale, not the inherited locale used for messages, so the
        // accepted number format follows the user's locale.
        return WcmValidate.validateDouble(value, null, null, controller.getClientLocale());
    }

    /**
     * Validates an integer value
     * 
     * @param value
     *            the value to validate
     * @throws WcmException
     *             if the value is not valid
     * @return the validated value
     */
    protected String validateInteger(String value) throws WcmException {
        try {
            // The parsed number is discarded; the string is returned exactly as given.
            Integer.parseInt(value);
            return value;
        } catch (Exception e) {
            throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidInteger",
                    "invalid integer: {0}", value);
        }
    }

    /**
     * Clears the search criteria
     */
    public void onClearCriteria(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        clearStateCriteria();
    }

    protected void clearStateCriteria() throws Exception {
        pageState = (WcmPageState) this.getModuleProperty("state");

        String[] operPropertiesNames = pageState.queryOS.getPropertiesOpers();
        int len = operPropertiesNames.length;
        // operValues must be at least as long as the operator list from queryOS, or this loop
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < len; i += 1) {
            pageState.operValues[i] = operPropertiesNames[i];
        }

        String[][] propertiesNames = pageState.propValues;
        len = propertiesNames.length;
        for (int i = 0; i < len; i += 1) {
            // Each row of propValues needs at least two slots.
            propertiesNames[i][0] = "";
            propertiesNames[i][1] = "";
        }

        // This assumes andValues has at least five entries.
        for (int i = 0; i < 5; i++) {
            pageState.andValues[i] = "2";
        }

        pageState.documentContainsValue = "";

        pageState.filterpropOper = pageState.queryOS.getFilterpropOper();

        pageState.phraseAnd = "2";
        pageState.filterClassValue = pageState.queryOS.getFilterClassName();
        pageState.filterClassID = pageState.queryOS.getFilterClassID();
        pageState.filterClassIncludeSubclasses = pageState.queryOS.getFilterClassIncludeSubclasses();

        // Results are dropped so they are not shown against the cleared criteria.
        this.setModuleProperty("results", null);

        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.collapsed = false;

    }

    /**
     * Event called when the Select User link is clicked
     */
    public void onSelectUser(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        /* call save so we don't lose any changes */
        pageState = (WcmPageState) this.getModuleProperty("state");
        // Saving is skipped while the search panel is collapsed.
        if (!pageState.collapsed)
            panelSave(request, response);

        // get the choiceId of the user/group to add the text to
        String sId = request.getParameter("choiceId");
        // Appending "" turns a missing choiceId into the text "null" instead of a null reference.
        String sReturnUrl = getSelectUserUrl(sId + "");

        controller.openPopup(sReturnUrl);
    }

    /**
     * Event called when the Clear User link is clicked
     */
    public void onClearUser(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // get the choiceId
        String sChoiceId = request.getParameter("choiceId");
        // choiceId must parse as an int and fall inside propValues. Otherwise
        // NumberFormatException or ArrayIndexOutOfBoundsException is thrown.
        int choiceId = Integer.parseInt(sChoiceId);

        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.propValues[choiceId][0] = "";
        pageState.propValues[choiceId][1] = "";

    }

    /**
     * event called when the Select Search In link is clicked (opens the select
     * search in page).
     */
    public void onSelectSearchIn(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        /* call save so we don't lose any changes */
        pageState = (WcmPageState) this.getModuleProperty("state");
        if (!pageState.collapsed)
            panelSave(request, response);

        WcmURLBuilder urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/operations/WcmSelectSearchIn.jsp"));
        urlBuilder.addParameter("windowIdMode", "CREATE_POPUP");
        urlBuilder.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("dummy")));

        controller.openPopup(urlBuilder.toString());

    }

    /**
     * event called when the Select Filter link is clicked (opens the select
     * class page).
     */
    public void onSelectFilterClass(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        /* call save so we don't lose any changes */
        pageState = (WcmPageState) this.getModuleProperty("state");
        if (!pageState.collapsed)
            panelSave(request, response);

        windowID = controller.getWindowId();

        // The select-class popup returns through WcmCloseWindow.jsp, which gets a refreshUrl
        // pointing back to this module.
        WcmURLBuilder windowCloseUrlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));

        windowCloseUrlBuilder.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("dummy")));

        // open the select class window
        WcmURLBuilder urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/operations/WcmSelectClass.jsp"));

        urlBuilder.addParameter("objectStoreName",
                WcmEncodingUtil.encodeLabel(pageState.searchInObjectStore));
        urlBuilder.addParameter("objectType", pageState.objectType);
        urlBuilder.addParameter("filterTypes", "1");
        urlBuilder.addParameter("windowIdMode", "CREATE_POPUP");
        urlBuilder.addParameter("returnUrl",
                WcmEncodingUtil.encodeURL(windowCloseUrlBuilder.toString()));
        controller.openPopup(urlBuilder.toString());

    }

    /** Hides the Select Filter Class. */
    public void hideFilterClass() {
        hideFilterClass = true;
    }

    /**
     * Event called when the Clear Filter link is clicked
     */
    public void onClearClass(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        pageState = (WcmPageState) this.getModuleProperty("state");
        // Only the class name is cleared; filterClassID and the include-subclasses flag keep their
        // values.
        pageState.filterClassValue = null;
    }

    public void onShowSearch(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.collapsed = false;
    }

    public void onHideSearch(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.collapsed = true;
    }

    /**
     * Event called when the GetNewCriteria is initiated (object store is
     * selected from user prefs page).
     */
    public void onGetNewCriteria(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // These values were stored by onChangeCriteria before the preferences popup opened. They
        // carry the search-in location across the popup.
        String sObjectStore = (String) this.getModuleProperty("criteriaObjectStore");
        String sObjectType = (String) this.getModuleProperty("criteriaObjectType");
        String sSelectedFolderName = (String) this.getModuleProperty("criteriaFolderName");
        String sSelectedFolderPath = (String) this.getModuleProperty("criteriaFolderPath");

        this.setModuleProperty("state", null);

        pageState = loadState(sObjectType, sObjectStore);
        pageState.searchInFolderName = sSelectedFolderName;
        pageState.searchInFolderPath = sSelectedFolderPath;
        pageState.searchInObjectStore = sObjectStore;

        // When the object type was set, the folder scope is dropped and only the object store is
        // kept.
        if (setObjectType) {
            pageState.setObjectType = true;

            pageState.searchInFolderPath = null;
            pageState.searchInFolderName = null;
        }

        searchState.setUpdatePrefs(false);

        // The stored values are cleared so a later GetNewCriteria does not reuse them.
        this.setModuleProperty("criteriaFolderName", null);
        this.setModuleProperty("criteriaFolderPath", null);
        this.setModuleProperty("criteriaFolderPath", null);
        this.setModuleProperty("criteriaObjectStore", null);
        this.setModuleProperty("criteriaObjectType", null);

    }

    /**
     * Event called when the ChangeCriteria link is clicked (shows user prefs
     * page).
     */
    public void onChangeCriteria(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        pageState = (WcmPageState) this.getModuleProperty("state");

        String sObjectType = request.getParameter("objectType");
        // A missing or empty objectType parameter falls back to the current state's type.
        if ((sObjectType == null) || (sObjectType.length() == 0))
            sObjectType = pageState.objectType;

        // When the preferences popup closes, the close page refreshes to the GetNewCriteria event.
        String strCloseRefreshFinal = getEventUrl("GetNewCriteria");
        String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(), strCloseRefreshFinal);

        WcmURLBuilder urlBuilderCloseWindow = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
        urlBuilderCloseWindow.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));

        String callbackURL = WcmUi.encodeWindowId(controller.getWindowId(), getBasePath()
                + "/WcmUserPreferences.jsp");

        WcmURLBuilder urlBuilderUserPrefsPopup = new WcmURLBuilder(callbackURL);
        urlBuilderUserPrefsPopup.addParameter("mode", sObjectType);
        urlBuilderUserPrefsPopup.addParameter("windowIdMode", "CREATE_POPUP");
        urlBuilderUserPrefsPopup.addParameter("returnUrl",
                WcmEncodingUtil.encodeURL(urlBuilderCloseWindow.toString()));
        urlBuilderUserPrefsPopup.addParameter("objectStoreId",
                WcmEncodingUtil.encodeLabel(pageState.searchInObjectStore));

        // These values must be read before loadState at 402 replaces pageState.
        String strObjType = pageState.objectType;
        setObjectType = pageState.setObjectType;
        filterClass = pageState.filterClassValue;

        String tempObjectStore = pageState.searchInObjectStore;
        String tempSelectedFolderName = pageState.searchInFolderName;
        String tempSelectedFolderPath = pageState.searchInFolderPath;

        this.setModuleProperty("criteriaFolderName", tempSelectedFolderName);
        this.setModuleProperty("criteriaFolderPath", tempSelectedFolderPath);
        this.setModuleProperty("criteriaObjectStore", tempObjectStore);
        this.setModuleProperty("criteriaObjectType", strObjType);
        this.setModuleProperty("results", null);
        this.setModuleProperty("selectedList", null);

        pageState = loadState(strObjType, tempObjectStore);

        pageState.searchInFolderName = tempSelectedFolderName;
        pageState.searchInFolderPath = tempSelectedFolderPath;
        pageState.searchInObjectStore = tempObjectStore;
        // The filter class survives the reload of the state.
        pageState.filterClassValue = filterClass;

        if (setObjectType) {
            pageState.setObjectType = true;

            pageState.searchInFolderName = null;
            pageState.searchInFolderPath = null;

            // The stored folder values are cleared too, so GetNewCriteria does not restore a
            // folder scope.
            this.setModuleProperty("criteriaFolderName", null);
            this.setModuleProperty("criteriaFolderPath", null);
        }

        this.setModuleProperty("results", null);

        controller.openPopup(urlBuilderUserPrefsPopup.toString());
    }

    /**
     * Creates an operator based off state information and a given property
     * index
     * 
     * @param buffer
     *            the buffer to add the operator to
     * @param state
     *            page state
     * @param index
     *            the index of the operator in state
     * @throws Exception
     *             on failure
     */
    protected void createOperator(StringBuffer buffer, WcmPageState state, int index)
            throws Exception {
        String multiValue = state.multiValues[index];
        // check if it's a multi-value

        if ((multiValue != null) && (multiValue.compareToIgnoreCase("1") == 0)) {
            buffer.append("<in>");
        } else {

            String operValue = state.operValues[index];

            // full query or grid query
            if (!state.showFull && filterPage) {
                operValue = state.filterpropOper;

            }

            buffer.append("<");
            // create the operator
            if ((operValue != null) && (operValue.compareToIgnoreCase("0") == 0)) {
                buffer.append("eq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("2") == 0)) {
                buffer.append("lt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("1") == 0)) {
                buffer.append("gt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("5") == 0)) {
                buffer.append("lte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("4") == 0)) {
                buffer.append("gte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("3") == 0)) {
                buffer.append("neq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("6") == 0)) {
                buffer.append("like");
            } else {
                buffer.append("eq");
            }
            buffer.append(">");
        }

        // append the propval
        String sPropVal = WcmXMLUtil.encodeForXML(state.queryOS.getProperties()[index]);

        // filter
        if (!state.showFull && filterPage) {
            sPropVal = WcmXMLUtil.encodeForXML(state.queryOS.getFilterprop());

        }

        // display name of the property
        String sPropName = WcmXMLUtil.encodeForXML(PropertyNameUtil.lookupPropertyName(sPropVal, ds,
                state.searchInObjectStore));
        buffer.append("<whereprop editproperty=\"editable\" ");
        buffer.append("itemid=\"");
        // The itemid is the index plus two, so index 0 gives itemid="2".
        buffer.append(index + 2 + "" + "\" ");
        buffer.append("name=\"" + sPropName + "\" ");
        // Object type "0" gives document, "1" folder and "2" custom object; any other value writes
        // no objecttype attribute. A null objectType throws NullPointerException.
        if (state.objectType.compareToIgnoreCase("0") == 0)
            buffer.append("objecttype=\"document\" ");
        if (state.objectType.compareToIgnoreCase("1") == 0)
            buffer.append("objecttype=\"folder\" ");
        if (state.objectType.compareToIgnoreCase("2") == 0)
            buffer.append("objecttype=\"custom object\" ");

        buffer.append("symname=\"" + sPropVal + "\" >");

        String sPropValType = "typeString";
        String sPropValTempType = state.queryOS.getPropertiesTypes()[index];
        // filter
        if (!state.showFull && filterPage) {
            sPropValTempType = state.queryOS.getFilterpropType();

        }

        // Type codes map as 3 date, 4 double, 5 guid, 6 long, and anything else to string. A code
        // that does not parse as an int throws NumberFormatException. When the indexed type entry
        // is null, the initial value at 501 is kept.
        if ((state.queryOS.getPropertiesTypes()[index] != null)) {
            switch (Integer.parseInt(sPropValTempType)) {
            case 3: {
                sPropValType = "typedate";
                break;
            }
            case 4: {
                sPropValType = "typedouble";
                break;
            }
            case 6: {
                sPropValType = "typelong";
                break;
            }
            case 5: {
                sPropValType = "typeguid";
                break;
            }
            case 2: {
                sPropValType = "typestring";
                break;
            }
            default:
                sPropValType = "typestring";
                break;
            }
        }
        buffer.append("<propdesc datatype=\"" + sPropValType
                + "\" haschoices=\"false\" symname=\"");
        buffer.append(sPropVal + "\" />");
        buffer.append("</whereprop>");

        buffer.append("<literal>");
        // A null value still writes an empty <literal></literal> element.
        if (state.propValues[index][0] != null) {
            buffer.append(WcmXMLUtil.encodeForXML(state.propValues[index][0]));
        }
        buffer.append("</literal>");

        // handle multi-selects
        if ((multiValue != null) && (multiValue.compareToIgnoreCase("1") == 0)) {
            buffer.append("</in>");
        } else {
            String operValue = state.operValues[index];
            // full query or grid query
            if (!state.showFull && filterPage) {
                operValue = state.filterpropOper;

            }

            // The closing tag is built with the same rules as the opening tag at 454; change both
            // together or the query XML will not nest.
            buffer.append("</");
            // create the operator
            if ((operValue != null) && (operValue.compareToIgnoreCase("0") == 0)) {
                buffer.append("eq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("2") == 0)) {
                buffer.append("lt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("1") == 0)) {
                buffer.append("gt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("5") == 0)) {
                buffer.append("lte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("4") == 0)) {
                buffer.append("gte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("3") == 0)) {
                buffer.append("neq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("6") == 0)) {
                buffer.append("like");
            } else {
                buffer.append("eq");
            }
            buffer.append(">");
        }
    }

}
