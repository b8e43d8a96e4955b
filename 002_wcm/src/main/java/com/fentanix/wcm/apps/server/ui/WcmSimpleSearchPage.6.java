package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.apps.server.presentation.ui.GenericListView;
import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Page module for the simple search form. Per-user page data lives in the module property "state"
 * as a WcmPageState, and every handler reloads it from there before use.
 */
public class WcmSimpleSearchPage extends WcmUiModule
{
    // Localized strings
    protected static final WcmString wsOn =
    new WcmString("server.WcmSimpleSearchPage.on", "On");
    protected static final WcmString wsOff =
    new WcmString("server.WcmSimpleSearchPage.off", "Off");
    protected static final WcmString wsDocument =
    new WcmString("server.WcmSimpleSearchPage.document", "Document");
    protected static final WcmString wsFolder =
    new WcmString("server.WcmSimpleSearchPage.folder", "Folder");
    protected static final WcmString wsCustomObject =
    new WcmString("server.WcmSimpleSearchPage.customObject", "Custom Object");
    protected static final WcmString wsWarningTitle =
    new WcmString("server.WcmSimpleSearchPage.WarningTitle",
    "My Search");
    protected static final WcmString wsPathTitle =
    new WcmString("server.WcmSimpleSearchPage.PathTitle","My Search");
    protected static final WcmString wsSecondaryTitle =
    new WcmString("server.WcmSimpleSearchPage.SecondaryTitle","Secondary Title");
    protected static final WcmString wsWarning =
    new WcmString("server.WcmSimpleSearchPage.Warning",
    "No search criteria defined.");
    protected static final WcmString wsDelim = new
    WcmString("server.WcmSimpleSearchPage.DELIM",">");

    protected WcmController controller;

    // application level objects
    protected WcmWorkplaceConfig config;
    protected WcmPageState pageState;
    protected WcmSimpleSearchResultsListView listView;
    protected Document resultsDocument;
    protected String props[];
    protected String labels[];
    protected WcmDataStore ds;
    protected String choiceList[];
    protected String choiceLabels[];
    protected WcmSearchDataProvider dp;
    protected WcmAuthoringDataProvider adp;
    protected WcmSearchState searchState;

    /**
     * Stores an object chosen in a child window into one property row of the page state, then
     * redirects to refresh this page. A request with no "id" or no "selectEventCommand" fails with
     * an exception before anything is stored.
     */
    public void onSetObject(HttpServletRequest request,
                                         HttpServletResponse response)
                                         throws Exception
    {
        // read parameters for choosing a document
        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String id = request.getParameter("id");
        String vsId = request.getParameter("vsId");
        String label = request.getParameter("label");
        String selectEventCommand = request.getParameter("selectEventCommand");

        // see if this is a request to get the current/release version of object
        if (id.equals("current"))
        {
            // The id "current" is replaced by the current version of the version series vsId.
            id = adp.getCurrentVersionDocID(objectStoreName, vsId);
        }
        else if (id.equals("release"))
        {
            // The id "release" is replaced by the current major version of the same series.
            id = adp.getCurrentMajorVersionDocID(objectStoreName, vsId);
        }

        // The select command carries the row index. Non-numeric text throws NumberFormatException,
        // and the index must lie within propValues.
        int index = Integer.parseInt(selectEventCommand);

        // save document id into state for this document property
        pageState = (WcmPageState)getModuleProperty("state");
        // Column 0 of the row holds the decoded display label and column 1 holds the object id.
        pageState.propValues[index][0] = WcmEncodingUtil.decodeLabel(label);
        pageState.propValues[index][1] = id;

        // close child window and refresh this page
        WcmURLBuilder url =
        new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(),
                    getBasePath() +  "/" + "WcmCloseWindow.jsp"));

        // The "dummy" event only re-renders this module as the event target without running a real
        // handler.
        String refreshUrl = getBaseUrl()
        + "?" + "eventTarget" + "=" + (String)getModuleProperty("eventTarget")
        + "&" + "eventName" + "=" + "dummy";

        String windowId = controller.getWindowId();
        // The main window needs no windowId parameter. Every other window must carry it so the
        // refresh lands in that window.
        if (!windowId.equals("mainWindow"))
            refreshUrl += "&" + "windowId" + "=" + windowId;

        url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        response.sendRedirect(refreshUrl);
    }

    /**
     * Order matters here. Criteria are read from the request before searching, and the panel is
     * collapsed only after the search. Paging restarts at page 1 for every new search.
     */
    public void onExecuteSearch(HttpServletRequest request,
                                             HttpServletResponse response)
                                             throws Exception
    {
        pageState = ((WcmPageState)getModuleProperty("state"));
        listView.setCurrentPage(1);

        // read user data
        if (pageState.collapsed == false)
        {
            // When the panel is collapsed its fields are not on the form, so reading them here
            // would overwrite the saved criteria.
            panelSave(request, response);
        }

        doSearch();

        // collapse the criteria panel if expected (default)
        WcmUserPrefs userPrefs = config.getUserPrefs();
        // The panel stays open only if the user preference asks to show criteria with results.
        pageState.collapsed = !userPrefs.getShowCriteriaOnResults();

        // The print view reads a clone of the state taken right after this search.
        setModuleProperty("printState", pageState.clone());
    }

    /*
     * filterResults is a hook routine that developers can use
     * to do some filtering on the search results
     */
    protected void filterResults(Document doc) throws Exception
    {

    }

    /*
     * addBrowseDocFilter is a hook routine that developers can use
     * to do add filter information to the generated query
     * (usually for custom security)
     */
    protected FilterData addBrowseDocFilter(FilterData filter) throws Exception
    {
        return filter;
    }

    /**
     * Clears "results" and "selectedList" first. If no statement can be built, the page is left
     * with no results rather than the previous ones.
     */
    protected void doSearch() throws Exception
    {
        pageState = (WcmPageState)getModuleProperty("state");
        //remove this property so that WcmSimpleSearchResultsListView sees it as new results
        setModuleProperty("results", null);
        setModuleProperty("selectedList", null);

        FilterData filterData = makeStatement();
        // A null statement means there are no criteria to search on. The user is redirected to a
        // warning prompt and no query runs.
        if (filterData == null)
        {
            // warning message will be displayed to person
            sendWarningMsg();
            return;
        }

        // read data from the search data provider
        resultsDocument = dp.getFilterDataResults(filterData);

        // filter documents returned
        filterResults(resultsDocument);

        // remember data for listView
        setModuleProperty("results", resultsDocument);
        // The count is stored as text.
        setModuleProperty("count", "" + getResultsCount(resultsDocument));

        // now setup searchState for deleting or browsing
        searchState.setResults(resultsDocument);
        searchState.setObjectStoreName(pageState.searchInObjectStore);

        // find name of properties
        WcmObjectStorePrefs osPrefs =
        config.getObjectStorePrefs(pageState.searchInObjectStore);
        String folderPropertyName = osPrefs.getFolderNameProperty();
        String docPropertyName = osPrefs.getDocumentNameProperty();
        String customObjectPropertyName = osPrefs.getCustomObjectNameProperty();

        // make a list of property names for the search state
        String allProps[] = null;
        String allLabels[] = null;

        // Builds the column names and labels handed to the search state for later delete or browse
        // actions.
        int columnCount = pageState.queryOS.getProperties().length;
        for (int x = 0; x < columnCount; x++)
        {
            // Null column slots are skipped. Also skipped is the name property matching the
            // searched object type, compared case-insensitively. For example, with objectType "1"
            // the folder name property is dropped, but with objectType "0" that same property is
            // kept.
            if (pageState.queryOS.getProperties()[x] != null)
            {
                // don't pass particular property names that correspond to the object type being searched
                // (object types: "0" document, "1" folder, "2" custom object)
                if ((pageState.queryOS.getProperties()[x].compareToIgnoreCase(folderPropertyName) != 0 ||
                pageState.objectType.compareToIgnoreCase("1") != 0) &&
                (pageState.queryOS.getProperties()[x].compareToIgnoreCase(docPropertyName) != 0 ||
                pageState.objectType.compareToIgnoreCase("0") != 0) &&
                (pageState.queryOS.getProperties()[x].compareToIgnoreCase(customObjectPropertyName) != 0 ||
                pageState.objectType.compareToIgnoreCase("2") != 0))
                {
                    allProps = addToArray(props,
                    pageState.queryOS.getProperties()[x]);
                    allLabels = addToArray(labels,
                    PropertyNameUtil.lookupPropertyName(pageState.queryOS.getProperties()[x],
                    ds, pageState.searchInObjectStore));
                }
            }
        }
        // If no column passes the checks, both arrays stay null.
        searchState.setPropertyNames(allProps);
        searchState.setPropertyLabels(allLabels);
    } // doSearch()


    /**
     * The count covers every element child of objectset except the "count" element itself. For
     * example, one count element plus three object elements gives 3. The wcm prefix in the path is
     * bound to the namespace passed below.
     */
    protected int getResultsCount(Document resultsDocument) throws Exception
    {
        // we need a somewhat complex XPath to ensure counts are right.
        // this expression will return all the XML child element nodes of
        // the "objectset" parent other than the "count" element.
        String xpath = "/wcm:response/wcm:objectset/*[name() != 'count']";

        int resultsCount = WcmXPathUtil.getNodeList(resultsDocument, xpath,
        WcmXMLUtil.createNamespace(resultsDocument,
        "xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0")).getLength();
        return resultsCount;
    }

    // helper function for configuring boolean preferences
    public void configureBooleanSetting(WcmPreferenceSetting pref,
                                                     boolean currentValue,
                                                     String inputName,
                                                     WcmString label)
    {
        pref.setInputFieldName(inputName);
        pref.addListBoxItem(wsOff, "false");
        pref.addListBoxItem(wsOn, "true");
        pref.setSelectedListBoxItem(currentValue);
        pref.setDescriptionColumnText(label);
        pref.setDefaultColumnText(wsOff);
    }

    /**
     Returns the name of the page's <form> element.
     @return The name of the form
     */
    public String getFormName()
    {
        return "simpleSearchForm";
    }

    /**
     * Copies the posted property criteria into the page state.
     */
    public void panelSave(HttpServletRequest request,
                                       HttpServletResponse response)
                                       throws Exception
    {
        readPropData(request);
    }

    /**
     * Returns null when the parameter is absent.
     */
    protected static String getRequestParameter(HttpServletRequest request,
    String parameterName)
    throws Exception
    {
        String value = request.getParameter(parameterName);
        return value;
    }

    /**
     Simple Search Warning
     */
    protected void sendWarningMsg() throws Exception
    {
        pageState = (WcmPageState)getModuleProperty("state");
        String path = null;

        if (pageState.objectType.compareToIgnoreCase("0")==0){
            path = wsDocument.toString(locale);
        } else if (pageState.objectType.compareToIgnoreCase("1")==0){
            path = wsFolder.toString(locale);
        }
        if (pageState.objectType.compareToIgnoreCase("2")==0){
            path = wsCustomObject.toString(locale);
        }


        WcmURLBuilder url =
        new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
        getBasePath() + "/operations/WcmWarningPrompt.jsp"));

        // The final argument true is passed for the text parameters but not for "type".
        url.addParameter("title", wsWarningTitle.toString( locale ), true);

        url.addParameter("type", wsSecondaryTitle.toString( locale ));
        url.addParameter("path", wsPathTitle.toString( locale ), true);
        url.addParameter("pathValue", path, true);
        url.addParameter("warning", wsWarning.toString( locale ), true);

        // parameters needed for Return button

        url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(),
        getBaseUrl()));

        // Parameters needed for next page from Warning Prompt.

        WcmURLBuilder proceedUrl =
        new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
        getBaseUrl()));


        // Proceeding from the prompt sends an "Update" event to this module.
        url.addParameter("selectEventTarget" , getName());
        url.addParameter("selectEventName" , "Update");
        url.addParameter("selectUrl" , proceedUrl.toString());

        getController().sendRedirect(url.toString());

    }

    /**
     * Writes the query text, the passed results and the stored resultsDocument to standard output.
     */
    protected void debugStatement(String qs, Document results) throws Exception
    {
        System.out.println("\nSQL call: \n" + qs + "\n Start SQL call: \n");
        System.out.println("\nRAW  Results: \n");
        WcmXMLUtil.writeXML(System.out,results);
        System.out.println("\n END RAW  Results: \n");
        System.out.println("\n\n\nSearch Results: \n");
        WcmXMLUtil.writeXML(System.out,this.resultsDocument);
        System.out.println("\n END search Results: \n");

        System.out.println("\nSQL call: \n" + qs + "\n END SQL call: \n");
    }

    // recursive function to get labels and values from choices
    void doChoice(int indent, Choice choice, String substituteParentLabel)
    throws PropertyNotFoundException, Exception
    {
        String choiceName = " name=\"" + choice.getName() + "\" ";

        if (choice.hasContainedChoices())
        {
            ChoiceList childChoices = choice.getContainedChoices();

            choiceList = (String[])getModuleProperty("choiceList");
            choiceLabels = (String[])getModuleProperty("choiceLabels");

            doIndent(indent + 1);

            if (childChoices != null)
            {
                if (substituteParentLabel == null)
                {
                    // A top-level group starts the prefix with its own label.
                    doChoiceList(indent + 2, childChoices, choice.getLabel());
                }
                else
                {
                    doChoiceList(indent + 2, childChoices,
                    substituteParentLabel + wsDelim.toString(locale) + choice.getLabel());
                }
            }

            doIndent(indent + 1);
        }
        else
        {
            choiceList = (String[])getModuleProperty("choiceList");
            choiceLabels = (String[])getModuleProperty("choiceLabels");

            // stash the selectable choice in the list

            setModuleProperty("choiceList", WcmSimpleSearchPage.addToArray(choiceList,
            X(((Value)choice).getStringValue())));

            // stash the label in the list

            String finalLabel = choice.getLabel();
            if (substituteParentLabel != null)
            {
                finalLabel = substituteParentLabel + wsDelim.toString(locale) + choice.getLabel();
            }

            setModuleProperty("choiceLabels", WcmSimpleSearchPage.addToArray(choiceLabels,
            finalLabel));

            doIndent(indent + 1);
        }
    }

    /**
     * Visits every choice in the list in order, passing the same label prefix to each.
     */
    protected void doChoiceList(int indent, ChoiceList choiceList, String substituteParentLabel)
    throws PropertyNotFoundException, Exception
    {
        String choiceListName = " name=\"" + choiceList.getName() + "\"";

        choiceList.getObjectStoreId();
        String objectStoreName = "";

        doIndent(indent);

        // traverse all choices

        for (int x = 0; x < choiceList.size(); x++)
        {
            // call out to next level
            doChoice(indent + 1,((Choice)choiceList.get(x)), substituteParentLabel);
        }

        doIndent(indent);
    }

    // returns the text of an object, "null" for a null object
    public String X(Object object)
    {
        if (object == null)
        {
            object = "null";
        }

        String value = object.toString();
        return(value);
    }

    void doIndent(int indent)
    {
        // we don't need to use these yet.
        for (int x = 0; x < indent; x++)
        {
        }
    }
}
