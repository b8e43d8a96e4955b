package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NodeList;

/**
 * The abstract base class for XSL based list views of items. It uses WcmSelectableListView.xsl for transformation.
 * 
 */
public abstract  class ItemsListView extends GenericListView {

    /**
     * Built with File.separator, so the path is "list\WcmSelectableListView.xsl" on Windows and
     * "list/WcmSelectableListView.xsl" elsewhere.
     */
    private static final String XSL_TEMPLATE = "list" + File.separator + "WcmSelectableListView.xsl";

    /**
     * These strings match the module property names read and written by the sort accessors and the
     * XSL parameter names set in onStartPage. Keep all of them in step.
     */
    protected static final String KEY_COLUMN = "sortColumn";
    protected static final String KEY_DIRECTION = "sortDirection";

    /**
     * Set by onSort. Nothing in this class clears it, so once a sort has been requested, every
     * later onStartPage calls sort() again.
     */
    protected boolean sortEvent = false;
    /**
     * Returns the XSL template used for the list.
     * 
     * @return Returns 'list\WcmSelectableListView.xsl'
     * 
     */
    protected String getXSLTemplate() {
        return XSL_TEMPLATE;
    }

    /**
     * Sets the current page URL, the redirect URL, the base URL, the date format parameters and the context menu for the result items.
     *
     * @throws Exception
     * Generic exception.
     */
    public void initialize() throws Exception
    {
        // The base class initializes first, and the URL helpers below are called only after that.
        super.initialize();
        setCurrentPageURL(getBaseUrl());
        // The URL ends with "targetUrl=" so the XSL can append the destination page. Page changes
        // go through the ChangePage controller event.
        String redirectURL = getControllerEventUrl("ChangePage") + "&" + "targetUrl" + "=";
        setXSLParameter("redirectURL", redirectURL);
        setXSLParameter("baseURL", getBasePath());
        // configureContextMenu is the subclass hook, and it runs only after all the URL and date
        // parameters above are set.
        configureDateFormat();
        configureContextMenu();
    }

    /**
     * Provides the below date related parameter information to XSL to display the modified date column of the result list in the correct format.
     * locale,dateFormat,timeFormat,timeZone
     * 
     * @throws Exception
     * Generic exception.
     */	
    protected void configureDateFormat() throws Exception
    {
        // Uses the server JVM's default time zone and locale, not anything from the request, so
        // every user sees dates in the server's zone.
        String timeZone = TimeZone.getDefault().getID();
        setXSLParameter("locale", WcmUi.encodeLocale(Locale.getDefault()));
        // Date and time both use the same FORMAT_STYLES entry, index 1. Change both lines together
        // to keep the column consistent.
        setXSLParameter("dateFormat", DateTimeControl.FORMAT_STYLES[1]);
        setXSLParameter("timeFormat", DateTimeControl.FORMAT_STYLES[1]);
        setXSLParameter("timeZone", timeZone);
    }

    /**
     * No default functionality. This method must be implemented to configure the context menu of the view.
     * 
     */
    protected abstract void configureContextMenu();

    /**
     * Handles a click on a column header: sorting by the same column toggles the direction, sorting by a new column sorts ascending. Returns to the first page.
     * 
     * @param request
     * HttpServletRequest
     * 
     * @param response
     * HttpServletResponse
     * 
     * @throws Exception
     * Generic exception.
     */
    public void onSort(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String columnName = request.getParameter("sortColumn");
        // Tells the next onStartPage to re-sort the items.
        sortEvent = true;

        String currentColumn = getSortColumn();
        // Clicking the same column again flips the direction. For example, with Title ascending,
        // one click on Title gives Title descending and another gives ascending.
        if ((currentColumn != null) && columnName.equals(currentColumn))
        {
            Boolean sortAscending = (Boolean)getModuleProperty("sortDirection");
            // A missing direction counts as not ascending here, so the toggle sets it to
            // ascending.
            if ((sortAscending != null) && sortAscending.equals(Boolean.TRUE))
                setSortOrder(false);
            else
                setSortOrder(true);
        }
        else
        {
            // A new column always starts ascending, whatever the previous direction was.
            setSortColumn(columnName);
            setSortOrder(true);
        }

        // Go back to page 1, because the old page number refers to the previous order.
        setCurrentPage(1);
    }

    /**
     * Shows or hides the view format drop down items.
     * 
     * @param showDropDown
     * If this is true the view format drop down menu items are displayed.
     * 
     */
    public void setShowViewFormatDropDown(boolean showDropDown)
    {
        setXSLParameter("showViewFormatDropDown", showDropDown);
    }

    /**
     * Enables or disables the view format drop down items.
     * 
     * @param disableDropDown
     * Set to true to disable view format drop down menu.
     * 
     */
    public void setDisableViewFormatDropDown(boolean disableDropDown)
    {
        setXSLParameter("disableViewFormatDropDown", disableDropDown);
    }

    /**
     * Shows summary view in view format drop down items.
     * 
     * @param accessSummaryView
     * Set to true to show the summary view.
     * 
     */
    public void setShowSummaryViewOption(boolean accessSummaryView)
    {
        setXSLParameter("showSummaryViewOption", accessSummaryView);
    }

    /**
     * Sets the XSL parameter for available page sizes.
     * 
     * @param sizesList
     * Array of page size list.
     * 
     */
    public void setAvailablePageSizes(String[] sizesList)
    {
        // The array becomes a NodeList so the XSL can iterate it.
        setXSLParameter("availablePageSizes", convertToNodeList(sizesList));
    }

    /**
     * Sets the column to sort by.
     * 
     * @param columnName
     * The name of the column to use for sorting.
     * 
     * @throws Exception
     * Generic exception.
     */
    public void setSortColumn(String columnName) throws Exception
    {
        setModuleProperty("sortColumn", columnName);
    }

    /**
     * Passes a DisplayNameUtil for the current data store to the XSL so that display names can be shown.
     * 
     * @throws Exception
     * Generic exception.
     */
	public void configureDisplayNameUtil() throws Exception{
		// Each call creates a new DisplayNameUtil bound to the data store that is current at that
		// moment.
		WcmDataStore ds = getDataStore();
	    DisplayNameUtil dnu = new DisplayNameUtil(ds);
	    setXSLParameter("displayNameUtil", dnu);
	    // This flag tells the XSL to use the displayNameUtil object passed above.
	    setXSLParameter("useDisplayNameUtilObject", true);
	}
    
    /**
     * Gets the column to sort by.
     * 
     * @return The name of the column to use for sorting. The default is the value set by setSortColumn().
     * 
     * @throws Exception
     * Generic exception.
     */
    public String getSortColumn() throws Exception
    {
        return (String)getModuleProperty("sortColumn");
    }

    /**
     * Sets the order to sort by.
     * 
     * @param ascending
     * If this is true the items are sorted in ascending order. If this is false the items are sorted in descending order.
     * 
     * @throws Exception
     * Generic exception.
     */
    public void setSortOrder(boolean ascending) throws Exception
    {
        setModuleProperty("sortDirection", ascending ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Gets the order to sort by.
     * 
     * @return If this is true the items are sorted in ascending order. If this is false the items are sorted in descending order. The default is ascending.
     * 
     * @throws Exception
     * Generic exception.
     */
    public boolean getSortOrder() throws Exception
    {

        // A null result is replaced by TRUE and written back. onSort's toggle then sees ascending
        // and switches to descending.
        Boolean sortOrder = (Boolean)getModuleProperty("sortDirection", Boolean.TRUE);
        if (sortOrder == null)
        {
            sortOrder = Boolean.TRUE;
            setSortOrder(true);
        }

        return sortOrder.booleanValue();
    }

    /**
     * Sorts the items if a sort was requested and passes the sort column and direction to the XSL.
     * 
     * @param request
     * The HttpServletRequest.
     * 
     * @param response
     * The HttpServletResponse.
     * 
     * @throws Exception
     * Generic exception.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The base class handles the page first. getSortOrder may store the ascending default
        // before the values are used.
        super.onStartPage(request, response);
        boolean sortOrder = getSortOrder();
        String sortColumn = getSortColumn();
        // Items are sorted only after an onSort. Otherwise the list keeps its order and only the
        // parameters are refreshed.
        if (sortEvent)
            sort(sortColumn, sortOrder);
        // The XSL gets the same column and direction that sort() used, so the header matches the
        // list order.
        setXSLParameter("sortColumn", sortColumn);
        setXSLParameter("sortDirection", sortOrder);
    }

    /**
     * No default functionality. Sort the items in the list. Subclasses override this method to perform the sorting.
     * 
     * @param column
     * The column to sort by.
     * 
     * @param sortAscending
     * The order to sort by, ascending or descending.
     * 
     */
    public void sort(String column, boolean sortAscending) {}

    /**
     * Sets the properties that are displayed as columns. You must specify column names and labels in the same order.
     * 
     * @param listOfPropertyNames
     * Array of names of the properties that you can display. For example, Title.
     * 
     */
    public void setDisplayedProperties(String[] listOfPropertyNames)
    {
        // The String[] overloads convert their input and delegate to the NodeList overloads.
        // Names, labels and alignments are matched by position, so all three lists must use the
        // same order. Example: names {Title, Modified}, labels {Name, Date}, alignments {left,
        // right}.
        setDisplayedProperties(convertToNodeList(listOfPropertyNames));
    }

    /**
     * Sets the properties that are displayed as columns. You must specify column names and labels in the same order.
     * 
     * @param listOfPropertyNames
     * List of names of the properties that you can display. For example, Title.
     * 
     */
    public void setDisplayedProperties(NodeList listOfPropertyNames)
    {
        setXSLParameter("namesOfProperties", listOfPropertyNames);
    }

    /**
     * Sets the labels of the displayed properties. Use the same order used with setDisplayedProperties().
     * 
     * @param listOfLabels
     * Array of labels that indicate the properties displayed.
     * 
     */
    public void setColumnLabels(String[] listOfLabels)
    {
        setColumnLabels(convertToNodeList(listOfLabels));
    }

    /**
     * Sets the labels of the displayed properties. Use the same order used with setDisplayedProperties().
     * 
     * @param listOfLabels
     * List of labels that indicate the properties displayed.
     * 
     */
    public void setColumnLabels(NodeList listOfLabels)
    {
        setXSLParameter("labelsOfProperties", listOfLabels);
    }
    
    /**
     * Sets the labels that indicate the version status of an item.
     * 
     * @param listOfLabels
     * Array of labels that indicate the version status.
     * 
     */
    public void setVersionStatusLabels(String[] listOfLabels)
    {
        setVersionStatusLabels(convertToNodeList(listOfLabels));
    }

    /**
     * Sets the labels that indicate the version status of an item.
     * 
     * @param listOfLabels
     * List of labels that indicate the version status.
     * 
     */
    public void setVersionStatusLabels(NodeList listOfLabels)
    {
        setXSLParameter("labelsOfVersionStatus", listOfLabels);
    }

    /**
     * Sets text alignment in each column of the list. Use the same order used with setDisplayedProperties().
     * 
     * @param listOfAlignment
     * Array of text alignment in each column of the list.
     * 
     */
    public void setColumnAlignments(String[] listOfAlignment)
    {
        setColumnAlignments(convertToNodeList(listOfAlignment));
    }

    /**
     * Sets text alignment in each column of the list. Use the same order used with setDisplayedProperties().
     * 
     * @param listOfAlignment
     * List of text alignment in each column of the list.
     * 
     */
    public void setColumnAlignments(NodeList listOfAlignment)
    {
        setXSLParameter("alignmentsOfProperties", listOfAlignment);
    }

    /**
     * Shows the label with the number of items found.
     * 
     * @param showLabel
     * If this is true the label is displayed.
     * 
     */
    public void setShowItemsFound(boolean showLabel)
    {
        setXSLParameter("showItemsFound", showLabel);
    }

    /**
     * Turns on or off version series mode. Also sets whether the ID is included for getting content.
     * 
     * @param versionSeries
     * If this is true version series mode is on.
     * 
     */
    public void setVersionSeriesMode(boolean versionSeries)
    {
        // This also sets includeIdForGetContent to the same value. A later
        // setIncludeIdForGetContent call overrides it, so call that one afterwards if the two must
        // differ.
        setXSLParameter("versionSeriesMode", versionSeries);
        setIncludeIdForGetContent(versionSeries);
    }

    /**
     * Displays check-in or check-out state icons.
     * 
     * @param stateIcons
     * If this is true the check-in or check-out icon is displayed against the documents.
     * 
     */
    public void setStateIcons(boolean stateIcons)
    {
        setXSLParameter("showStateIcons", stateIcons);
    }

    /**
     * Displays the icon of the document.
     * 
     * @param mimeIcons
     * If this is true the icon of the document is displayed against the document.
     * 
     */
    public void setMimeIcons(boolean mimeIcons)
    {
        setXSLParameter("showMimeIcons", mimeIcons);
    }

    /**
     * Specifies whether a link to view the properties of an object is shown.
     * 
     * @param showInfoLink
     * If this is true, a link is presented to view the information of each object.
     * 
     */
    public void setInfoLinkMode(boolean showInfoLink)
    {
        setXSLParameter("showInfoLink", showInfoLink);
    }

    /**
     * Specifies whether the item ID is included when getting content.
     * 
     * @param showId
     * If this is true the ID is included.
     * 
     */
    public void setIncludeIdForGetContent(boolean showId)
    {
        setXSLParameter("includeIdForGetContent", showId);
    }

    /**
     * Provides the event URL associated with the name property of the result item.
     * 
     * @param eventURL
     * The URL that is associated with the name property of the result item.
     * 
     */
    public void setSelectLinkEventURL(String eventURL)
    {
        setXSLParameter("selectLinkEventURL", eventURL);
    }

    /**
     * The URL to redirect when the user clicks on the name of the item.
     * 
     * @param selectLinkURL
     * The URL to open when you select the name of the item in the list.
     * 
     */
    public void setSelectLinkURL(String selectLinkURL)
    {
        setXSLParameter("selectLinkURL", selectLinkURL);
    }

    /**
     * Specifies the URL used to open a version of the item when you select the name of the item in the list.
     * 
     * @param selectVersionLinkURL
     * The URL to open when you select the name of the item in the list.
     * 
     */
    public void setSelectVersionLinkURL(String selectVersionLinkURL)
    {
        setXSLParameter("selectVersionLinkURL", selectVersionLinkURL);
    }

    /**
     * Specifies the tooltip that is presented to the user when the cursor is moved over the name property of a document.
     * 
     * @param selectLinkTitle
     * Tooltip text that is presented to the user when the cursor is moved over the name property of a document.
     * 
     */
    public void setSelectLinkTitle(String selectLinkTitle)
    {
        setXSLParameter("selectLinkTitle", selectLinkTitle);
    }

    /**
     * Displays a link to view the current version of the document.
     * 
     * @param showSelectCurrentVersionLink
     * If this is true a link is displayed to view the current version of the document.
     * 
     */
    public void setShowSelectCurrentVersionLink(boolean showSelectCurrentVersionLink)
    {
        setXSLParameter("showSelectCurrentVersionLink", showSelectCurrentVersionLink);
    }

    /**
     * Displays a link to view the released version of the document.
     * 
     * @param showSelectReleasedVersionLink
     * If this is true a link is displayed to view the released version of the document.
     * 
     */
    public void setShowSelectReleasedVersionLink(boolean showSelectReleasedVersionLink)
    {
        setXSLParameter("showSelectReleasedVersionLink", showSelectReleasedVersionLink);
    }

    /**
     * Sets the URL of the current page.
     * 
     * @param currentPageURL
     * The base URL of the list, used to navigate to previous, next, first page, last page, and so on.
     * 
     */
    public void setCurrentPageURL(String currentPageURL)
    {
        setXSLParameter("currentPageURL", currentPageURL);
    }

    /**
     * Allows users to sort the columns in a list.
     * 
     * @param enabled
     * If this is true you can sort the columns in a list.
     * 
     */
    public void setEnableSorting(boolean enabled)
    {
        setXSLParameter("enableSorting", enabled);
    }

    /**
     * Sets the info link mode.
     * 
     * @param infoLinkMode
     * The info link mode.
     * 
     */
    public void setMode(String infoLinkMode)
    {
        setXSLParameter("infoLinkMode", infoLinkMode);
    }

    /**
     * Displays the ranking column.
     * 
     * @param showRankingColumn
     * If this is true the ranking column is displayed.
     * 
     */
    public void setShowRankingColumn(boolean showRankingColumn)
    {
        setXSLParameter("showRankingColumn", showRankingColumn);
    }

    /**
     * Turn on and turn off the display of item separators in magazine view.
     * 
     * @param showStripesInMagazineView
     * If this is true the stripes are displayed in magazine view.
     * 
     */
    public void setShowStripesInMagazineView(boolean showStripesInMagazineView)
    {
        setXSLParameter("showStripesInMagazineView", showStripesInMagazineView);
    }

    /**
     * Shows the detailed list view of the document list.
     * 
     * @param showDetailedView
     * If this is true you can view the details of each document list.
     * 
     */
    public void setDetailedView(boolean showDetailedView)
    {
        setXSLParameter("showDetailedView", showDetailedView);
    }

    /**
     * Sets the default property shown in magazine view.
     * 
     * @param defaultProperty
     * The default property.
     * 
     */
    public void setMagazineViewDefaultProperty(String defaultProperty)
    {
        setXSLParameter("magazineDefaultProperty", defaultProperty);
    }

    /**
     * Overrides the default format string of the list view.
     * 
     * @param formatString
     * The default format string of the list view.
     * 
     */
    public void setDefaultPropertyFormatString(String formatString)
    {
        setXSLParameter("defaultPropertyFormatString", formatString);
    }

    /**
     * Overrides the default magazine view format string.
     * 
     * @param magazineViewFormatString
     * Overrides the default magazine view format string.
     * 
     */
    public void setMagazineViewFormatString(String magazineViewFormatString)
    {
        setXSLParameter("magazineFormatString", magazineViewFormatString);
    }

    /**
     * Shows the version number of the document.
     * 
     * @param showVersionNumbers
     * If this is true the version number of the document is shown.
     * 
     */
    public void setVersionNumbers(boolean showVersionNumbers)
    {
        setXSLParameter("showVersionNumbers", showVersionNumbers);
    }

    /**
     * Displays the summary of the document.
     * 
     * @param showSummary
     * If this is true the document's summary is displayed.
     * 
     */
    public void setShowSummary(boolean showSummary)
    {
        setXSLParameter("showSummary", showSummary);
    }

    /**
     * Hides the buttons in the Info page.
     * 
     * @param hideButtons
     * If this is true the buttons in the Info page are hidden.
     * 
     */
    public void setHideButtonsInInfo(boolean hideButtons)
    {
        setXSLParameter("hideButtonsInInfo", hideButtons);
    }

    /**
     * Adds the item (document or folder) links.
     * 
     * @param addItemLinkUrl
     * Adds the item links. Set to false to disable adding item links.
     * 
     */
    public void setAddItemLinkUrl(boolean addItemLinkUrl)
    {
        setXSLParameter("addItemLinkUrl", addItemLinkUrl);
    }

    /**
     * Sets the Button HTML for the document picker in multiple Select Mode.
     * 
     * @param selectLinkHTML
     * The HTML of the button.
     * 
     */
    public void setMultiSelectLinkHTML(String selectLinkHTML)
    {
        setXSLParameter("multiSelectButtonHTML", selectLinkHTML);
    }
}
