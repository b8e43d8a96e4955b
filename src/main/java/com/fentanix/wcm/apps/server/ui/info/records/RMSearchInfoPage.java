/*
 * Records-management search page that shows object store navigation, a search form, a result list
 * and the list of already selected classifications. onSearch reads the posted field, operator and
 * text, turns the operator into an XML-escaped SQL comparison, picks the property names to match
 * and runs the query through getRecordsManageSearchResultXML. The result document is stored as a
 * window property keyed by the module name, and render reads it back on later requests. The inner
 * searchForm reads the outer fields searchText, searchOperator, searchTitle and formName, so the
 * form shows the last submitted values again. initialize must run before onStartPage and render,
 * since it creates the child views they configure.
 */
package com.fentanix.wcm.apps.server.ui.info.records;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.list.SelectedClassificationListView;
import com.fentanix.wcm.apps.server.ui.nav.RMObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A info page that allows users search classification.
 */
public class RMSearchInfoPage extends RMInfoPage {
    /**
     * Label of the button that submits the search form.
     */
    protected static  final WcmString wsSearch =
            new WcmString("server.RMSearchInfoPage.Search", "Search");

    /**
     * Text the result list shows when it has no items, including before any search has run.
     */
    protected static  final WcmString wsNoTemplates =
            new WcmString("server.RMSearchInfoPage.NoTemplates", "There are no search results to display");

    /**
     * The {0} placeholder is filled with the localized classification label in searchForm.render.
     */
    protected static  final WcmString wsSearchLabel =
            new WcmString("server.RMSearchInfoPage.SearchLabel", "Find {0} where ");

    /**
     * Default form name that getFormName falls back to when none was set or the set name is empty.
     */
    private static final String FORM_NAME = "RMSearchInfoPageForm";
    /**
     * Given to setName in the constructor; getName() also prefixes the window property key that
     * holds the latest search result.
     */
    private static final String MODULE_NAME = "RMSearchInfoPage";

    /**
     * For each operator string, toString() is the option value posted back and compared in
     * onSearch, while toString(locale) is only the visible text.
     */
    protected static  final WcmString wsEQ =
            new WcmString("server.RMSearchInfoPage.eq", "=");
    protected static  final WcmString wsLT =
            new WcmString("server.RMSearchInfoPage.lt", "<");
    protected static  final WcmString wsGT =
            new WcmString("server.RMSearchInfoPage.gt", ">");
    protected static  final WcmString wsLTEQ =
            new WcmString("server.RMSearchInfoPage.lteq", "< or =");
    protected static  final WcmString wsGTEQ =
            new WcmString("server.RMSearchInfoPage.gteq", "> or =");
    protected static  final WcmString wsNEQ =
            new WcmString("server.RMSearchInfoPage.neq", "not =");
    protected static  final WcmString wsLIKE =
            new WcmString("server.RMSearchInfoPage.like", "like");
    /**
     * Posting this option's unlocalized value makes onSearch match against the FolderName
     * property.
     */
    protected static  final WcmString wsFieldTitle =
            new WcmString("server.RMSearchInfoPage.fieldTitle", "Title");
    protected static  final WcmString wsFieldCodeDisplayName =
            new WcmString("server.RMSearchInfoPage.fieldCodeDisplayName", "{0} ID");

    /**
     * Plain option value for the identifier field; onSearch maps it to the two identifier
     * properties, and the option is labelled by wsFieldCodeDisplayName.
     */
    protected static  final String sFieldCodeName =  "Classification Identifier";

    protected RMObjectStoreNavigation objectStoreNav;
    /**
     * Search result list, rendered with a checkbox column named selectCheckBox.
     */
    protected SelectedClassificationListView searchListView;
    /**
     * List of classifications already selected, with Remove and Add to Shortcuts buttons.
     */
    protected SelectedClassificationListView selectedListView;
    /**
     * Inner form module that renders the field, operator and text inputs.
     */
    protected searchForm uiSearch;

    /**
     * Backing field for getFormName; it stays null until set or until getFormName fills in the
     * default.
     */
    protected java.lang.String formName;
    /**
     * Search text as last posted, XML-encoded, and written back into the text input.
     */
    protected String searchText;
    /**
     * Operator as last posted, still localized-string form, used to preselect its option.
     */
    protected String searchOperator;
    /**
     * Field name as last posted, trimmed once all three parameters are present.
     */
    protected String searchTitle;

    /**
     * Constructor
     * @throws Exception if a required resource is not available
     */
    public RMSearchInfoPage() throws Exception  {
        super();
        // The name set here prefixes the window property key used by onSearch and render.
        setName(MODULE_NAME);
    }

    /**
     * Initialize the module. This method is called immediately after the
     * constructor and before the events are serviced.
     */
    public void initialize() throws Exception {
        super.initialize();
        // Create and add Tree
        objectStoreNav = new RMObjectStoreNavigation();
        objectStoreNav.addDataProvider(adp);
        objectStoreNav.addDataProvider(rdp);
        // The child names given to addChild identify each child module within this page.
        addChild(objectStoreNav,"objectStoresNavigation");

        uiSearch = new searchForm();
        addChild( uiSearch, "uiSearch");

        // The second argument is the checkbox name; the search list's name matches the
        // checkboxName XSL parameter set in onStartPage.
        selectedListView = new SelectedClassificationListView(2, "classificationCheckbox");
        addChild(selectedListView, "SelectedClassifications");
        searchListView = new SelectedClassificationListView(1, "selectCheckBox");
        addChild(searchListView, "searchListView");
    }

    /**
     * Called when starting to process a new request. This scope is for any
     * application specific code which needs to be done before an event is
     * processed, a page is rendered or after the event or page rendering has
     * completed. Upon entry to this method, the request will be filled or
     * initialized as necessary, but might not be fully deserialized yet.
     *
     * @param request The HttpServletRequest for this servlet
     * @param response the HttpServletResponse for this servlet
     * @throws Exception if an error occurs
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception{
         // The parent's request setup runs before this page configures its children.
         super.onStartPage(request, response);

        // Set up search list view.
        searchListView.setFormName(getFormName());

        // Enable check box option for the search result pane
        searchListView.setXSLParameter("checkboxName", "selectCheckBox");
        // Turns on the checkbox column so result rows can be picked for the Add to Selection
        // event.
        searchListView.setXSLParameter("showCheckboxColumn", true);

        // Set up the Selected Classification list view
        selectedListView.setFormName(getFormName());

        // Set up the Remove button
        WcmURLBuilder removeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("Remove")));
        // The Remove button posts the Remove event URL, with the controller's window id encoded
        // into it.
        selectedListView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());

        // set up add to shortcuts button
        WcmURLBuilder addToShortcutsUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("AddToShortcuts")));
        // Built the same way as the Remove URL, but for the AddToShortcuts event.
        selectedListView.setAddToShortcutsUrl(wsAddToShortcuts.toString(locale), addToShortcutsUrl.toString());

        // Rebound on every request so the selected list reflects the current temporary selection
        // document.
        selectedListView.setXML(domTempSelectedClassification);
    }

    /**
     * Handles the search submit: when field, operator and text are all posted, it builds and runs
     * the query and saves the result for render; otherwise it leaves any earlier result in place.
     */
    public void onSearch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        searchOperator = request.getParameter("compareOperator");
        // Encoded on read, so the stored text and the value echoed into the form are both the
        // encoded form.
        searchText = WcmXMLUtil.encodeForXML(request.getParameter("searchText"));
        searchTitle = request.getParameter("compareFieldName");

        // Working copies are rewritten into query form while the fields keep the posted values for
        // redisplay.
        String tempSearchText= searchText;
        String tempSearchOperator = searchOperator;

        if ((tempSearchText != null) && (searchOperator != null) && (searchTitle != null)) {
            tempSearchText = tempSearchText.trim();
            tempSearchOperator = tempSearchOperator.trim();
            searchTitle = searchTitle.trim();

            // Each branch yields a leading space and an XML-escaped operator, for example "< or ="
            // becomes " &lt;=" and "not =" becomes " &lt;&gt;".
            if (tempSearchOperator.equalsIgnoreCase(wsEQ.toString())) {
                tempSearchOperator = " =";
            } else if (tempSearchOperator.equalsIgnoreCase(wsLT.toString())) {
                tempSearchOperator = " &lt;";
            } else if (tempSearchOperator.equalsIgnoreCase(wsGT.toString())) {
                tempSearchOperator = " &gt;";
            } else if (tempSearchOperator.equalsIgnoreCase(wsLTEQ.toString())) {
                tempSearchOperator = " &lt;=";
            } else if (tempSearchOperator.equalsIgnoreCase(wsGTEQ.toString())) {
                tempSearchOperator = " &gt;=";
            } else if (tempSearchOperator.equalsIgnoreCase(wsNEQ.toString())) {
                tempSearchOperator = " &lt;&gt;";
            } else if (tempSearchOperator.equalsIgnoreCase(wsLIKE.toString())) {
                // add percent mark if they dont have it already
                tempSearchOperator = " LIKE";
                // Wraps the text in % wildcards without doubling them: "abc" becomes "%abc%",
                // "ab%c" becomes "%ab%c%", "%abc" becomes "%abc%", and empty text becomes "%%".
                int index = tempSearchText.indexOf("%");
                if (index == -1) {
                    tempSearchText ="%"+tempSearchText+"%";
                } else {
                    if (tempSearchText.charAt(0) != '%') {
                        tempSearchText = "%"+tempSearchText;
                    }
                    if (tempSearchText.charAt(tempSearchText.length()-1) != '%') {
                        tempSearchText = tempSearchText + "%";
                    }
                }
            } else {
              // Any operator not in the list falls back to equality.
              tempSearchOperator = " =";
            }

            // Stays null when the posted field matches neither option, and is passed on as null.
            String[] searchFieldNams = null;

            if (searchTitle.equalsIgnoreCase(sFieldCodeName.toString())) {
               // The identifier search names two properties, one for categories and one for
               // folders.
               searchFieldNams = new String[] {"RecordCategoryIdentifier", "RecordFolderIdentifier"};
            } else if (searchTitle.equalsIgnoreCase(wsFieldTitle.toString())) {
                searchFieldNams = new String[] {"FolderName"};
            }

            // Kept in the latestXML field and also in the window so a later render request can
            // show it.
            latestXML = getRecordsManageSearchResultXML(tempSearchOperator, tempSearchText, searchFieldNams);

            setWindowProperty(getName() + "latestXML", latestXML, false);
        }
    }

    /**
     * Render the content
     * @param w Writer
     *
     * @throws Exception if error occurs
     */
    public void render(Writer w) throws Exception {
        // With an object store chosen, the root anchor of the navigation path is disabled; the
        // search form and results appear only in this case.
        if ((state.objectStoreName != null) && (state.objectStoreName.length() > 0)) {
            PathView path = objectStoreNav.getPathView();
            WcmAnchor anchorRoot = path.getAnchor(0);
            if (anchorRoot != null) anchorRoot.setDisabled(true);
        }
        objectStoreNav.render(w);

        w.write("<br />");

        if ((state.objectStoreName != null) && (state.objectStoreName.length() > 0)) {
            // Render the search form
            uiSearch.render(w);

            // Null until a search has run in this window; the same key is written by onSearch.
            latestXML = (Document) getWindowProperty(getName() + "latestXML");
            searchListView.setNoItemsText(wsNoTemplates);
            // Render the search result panel
            if (latestXML == null) {
                // An empty document makes the list render its no-items text.
                latestXML = rdp.getEmptyXMLDoc();
                searchListView.setXML(latestXML);
                searchListView.render(w);
            } else { // search results is shown.
                searchListView.setXML(latestXML);
                searchListView.render(w);

                String formName = getFormName();

                // Now render "Add to Selection" button in the search result panel.
                w.write("<table align='right' height='27'' border='0' cellPadding='2' cellSpacing='2'>");
                w.write("<tr>");

                    // Submits the form to this module's AddToSelection event so the checked rows
                    // can be added.
                    String url = getFormSubmitUrl(formName, getName(), "AddToSelection", null);

                    w.write("<td valign='center' nowrap>");
                    w.write("<button onClick=\"" + url + "\">" + wsAddToSelection.toString(locale) + "</button>");
                    w.write("</td>");
                w.write("</tr>");
                w.write("</table>");

                w.write("<br />");
                w.write("<br />");
            }
        }

        w.write("<br />");
        // Heading table for the selected classifications list below it.
        w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
        w.write("<tr>");
            w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
            // The browse label is filled with the localized plural classifications label.
            w.write(wsBrowseLabel.toString(locale, classificationsLabel.getResource(locale)));
            w.write("</td>");
        w.write("</tr>");
        w.write("</table>");
        // render Selected Classification ListView
        selectedListView.render(w);
    }

    /**
     * Runs the search and returns the result document, or null. The object store preference for
     * allowed containees picks the property set: 0 means it is still unknown. In that case the
     * search is tried with 2, and on any exception the preference drops to 1 and the search runs
     * again below. A stored 1 or 2 is used directly. A value below 1 returns null.
     */
    protected Document getRecordsManageSearchResultXML(String searchOperator, String searchText, String[] searchFieldNames ) throws Exception {
        String entityType = (String) adp.getClassProperty("RMEntityType");
        // A missing RMEntityType gives 0; a non-numeric value makes parseInt throw
        // NumberFormatException out of this method.
        int entityValue = (entityType == null) ? 0 : Integer.parseInt(entityType);

        WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(state.objectStoreName);
        String[] rmProperties = null;
 
        if(objectStorePref.getAllowedRMContainees() == 0) {
            try {
                // Set to Record Category First, if error, dowgrade to RecordFolder only console
                rmProperties = RMInfoPage.getRMProperties(2);
                String sqlStatement = WPRMUtil.prepareFolderSQLStatement(state.objectStoreName, rmProperties, searchOperator, searchText, searchFieldNames, entityValue);
                // The preference is set before the search runs, so if executeSearch throws, the
                // catch still resets it to 1.
                objectStorePref.setAllowedRMContainees(2);
                return ndp.executeSearch(sqlStatement, 2);
            } catch (Exception e) {
                // if dowgrade to Record Folder only
                objectStorePref.setAllowedRMContainees(1);
            }
        }

        // Reached when the preference was already positive or has just dropped to 1;
        // getRMProperties receives that stored value.
        if (objectStorePref.getAllowedRMContainees() > 0) { 
            rmProperties = RMInfoPage.getRMProperties(objectStorePref.getAllowedRMContainees());
            String sqlStatement = WPRMUtil.prepareFolderSQLStatement(state.objectStoreName, rmProperties, searchOperator, searchText, searchFieldNames, entityValue);
            return ndp.executeSearch(sqlStatement, 2);
        }
        // Only a preference below 1 gets here, and render then treats the null result like no
        // search.
        return null;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    /**
     * Stores the default in the field when it is null or empty, so later direct reads of formName,
     * as in searchForm, see it.
     */
    public String getFormName() {
         if (formName == null || formName.length() == 0)
            formName = FORM_NAME;

         return formName;
    }

    /**
     * Inner module, so it reads the outer page's fields, locale and labels directly.
     */
    public class searchForm extends WcmUiModule {
        public void render( Writer w) throws Exception {
            // Uses the formName field, which holds the default only after getFormName has run, and
            // posts to the parent module's Search event.
            String url = getFormSubmitUrl(formName,getParent().getName(), "Search", null);

            w.write("<table align='center' border='0' cellPadding='0' cellSpacing='0' width='100%'>");
            w.write("<tr>");
                w.write("<td>");
                w.write("<table align='left' border='0' cellPadding='3' cellSpacing='1'>");
                w.write("<tr>");
                    w.write("<td align='Left' class='wcmListViewItemsFoundText' nowrap>");
                    w.write("<b>" + wsSearchLabel.toString(locale, classificationLabel.getResource(locale)) + "</b>");
                    renderField(w);
                    w.write("</td>");
                    w.write("<td align='Left' class='wcmListViewItemsFoundText' nowrap>");
                    renderSelection(w);
                    w.write("</td>");
                    w.write("<td align='Left' class='wcmListViewItemsFoundText' nowrap>");
                    w.write("<input name='searchText' type='text' size='45' ");

                    // Redisplays the last posted search text, which is already XML-encoded.
                    if(searchText != null) w.write("value='" + searchText + "' ");
                    w.write("/>");
                    w.write("</td>");

                    w.write("<td align='left' class='wcmListViewItemsFoundText' nowrap>");
                    w.write("<button onClick=\"" + url + "\">" + wsSearch.toString(locale) + "</button>");
                    w.write("</td>");
                w.write("</tr>");
                w.write("</table>");
                w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
        }

        /**
         * Field choices post unlocalized values, and the one matching searchTitle, ignoring case,
         * is preselected.
         */
        protected void renderField(Writer w) throws Exception {
            w.write("<select size='1' class='wcmFormMenu' name='compareFieldName'>\n");
            w.write("<option  value='" + wsFieldTitle.toString() + "' "
                            + ((searchTitle != null) && searchTitle.equalsIgnoreCase(wsFieldTitle.toString()) ? "selected" : "")
                            + " >" + wsFieldTitle.toString(locale) + "</option>\n");

            // Labelled "{0} ID" with the localized classification label, while its posted value
            // stays sFieldCodeName.
            w.write("<option  value='" + sFieldCodeName.toString() + "' "
                            + ((searchTitle != null) && searchTitle.equalsIgnoreCase(sFieldCodeName.toString()) ? "selected" : "")
                            + " >" + wsFieldCodeDisplayName.toString(locale, classificationLabel.getResource(locale))
                            + "</option>\n");
            w.write("</select>");
        }

        /**
         * LIKE comes first, so browsers show it when no option is marked selected, as before the
         * first search.
         */
        protected void renderSelection(Writer w) throws Exception {
            w.write("<select size='1' class='wcmFormMenu' name='compareOperator'>\n");
            // render elements
            renderOperator(w, wsLIKE, searchOperator);
            renderOperator(w, wsEQ, searchOperator);
            renderOperator(w, wsLT, searchOperator);
            renderOperator(w, wsGT, searchOperator);
            renderOperator(w, wsLTEQ, searchOperator);
            renderOperator(w, wsGTEQ, searchOperator);
            renderOperator(w, wsNEQ, searchOperator);

            w.write("</select>");
        }

        /**
         * The searchOperator parameter shadows the field of the same name; an option is marked
         * selected when its unlocalized value equals the parameter, ignoring case.
         */
        protected void renderOperator( Writer w, WcmString wsOperator, String searchOperator) throws Exception {
            w.write("<option  value='" + wsOperator.toString() + "' "
                            + (searchOperator!=null && searchOperator.equalsIgnoreCase(wsOperator.toString()) ? "selected" : "")
                            + " >" + wsOperator.toString(locale) + "</option>\n");
        }
    }
}
