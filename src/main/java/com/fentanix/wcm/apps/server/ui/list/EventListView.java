package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.presentation.ui.GenericListView;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.prefs.PagingConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmCommonPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class is implemented as a JavaBean to provide paging and view data in XML.
 *
 */
public class EventListView extends GenericListView
{
    /**
     * XSL Template
     */
    private static final String XSL_TEMPLATE = new StringBuffer().append("list").append(File.separator).append("EventListView.xsl").toString();
    /**
     * Module-property keys for the sort column and direction. onSort, getSortColumn,
     * setSortColumn, getSortOrder and setSortOrder all read and write through these two keys.
     */
    protected static final String KEY_COLUMN = "sortColumn";
    protected static final String KEY_DIRECTION = "sortDirection";

    /**
     * onSort sets this flag so that the next onStartPage sorts the XML. onStartPage sorts only
     * while this flag is true.
     */
    protected boolean sortEvent;
    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;

    protected String getXSLTemplate()
    {
        return XSL_TEMPLATE;
    }

    /**
     * Initializes this view
     * @throws Exception if there is some problem initializing a page view
     */
    public void initialize() throws Exception
    {
        // The cast assumes the configuration is a WcmWorkplaceConfig and throws ClassCastException
        // if it is not. initialize, onStartPage and onPageSizeChange all use config.
        config = (WcmWorkplaceConfig) getConfiguration();
        // This subscription lets onPageSizeChange receive the global PageSizeChange event.
        subscribeGlobalEvent("PageSizeChange");
        super.initialize();
        setCurrentPageURL(getBaseUrl());

        //set redirect and navigation URL as xsl parameter
        String sRedirectURL = new StringBuffer().append(getControllerEventUrl("ChangePage")).append("&").append("targetUrl").append("=").toString();
        // The redirect URL ends in "targetUrl=", so the stylesheet can append the destination URL
        // directly.
        setXSLParameter("redirectURL", sRedirectURL);

        String sBaseURL = getBasePath();
        setXSLParameter("baseURL", sBaseURL);

        // set the headers (XSL parameters) for the date controls
        WcmController controller = getController();
        Locale oLocale = controller.getClientLocale();
        WcmUi.encodeLocale(oLocale);
        setXSL(XSL_TEMPLATE);
        sitePrefs = config.getSitePrefs();
        config.getUserPrefs();

        // The date-control headers and XSL parameters use the client locale fetched above.
        DateTimeControl.includeHeaders(controller, oLocale);
        DateControlUtil.setXSLParameters(controller, this, null);
    }

    /**
     * Handles the onSort event, set the sort column and flag the collection for sorting.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSort(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String sortColumn = request.getParameter("sortColumn");
        sortEvent = true;
        String oldSortColumn = getSortColumn();
        // When the same column is clicked again, the stored direction flips. A missing direction
        // is treated like false, so the column then sorts ascending.
        if (oldSortColumn != null && sortColumn.equals(oldSortColumn))
        {
            Boolean oldSortDirection = (Boolean) getModuleProperty(KEY_DIRECTION);
            if (oldSortDirection != null && oldSortDirection.equals(Boolean.TRUE))
            {
                setSortOrder(false);
            }
            else
            {
                setSortOrder(true);
            }
        }
        else
        {
            // A newly chosen column always starts ascending.
            setSortColumn(sortColumn);
            setSortOrder(true);
        }
        // Any sort change returns the list to page 1.
        setCurrentPage(1);
    }

    /**
     * This function sets the sort column.
     * @param sortColumn
     * @throws Exception
     */
    public void setSortColumn(String sortColumn) throws Exception
    {
        setModuleProperty(KEY_COLUMN, sortColumn);
    }

    /**
     * This function returns the sort column.
     * @return
     * @throws Exception
     */
    public String getSortColumn() throws Exception
    {
        return (String) getModuleProperty(KEY_COLUMN);
    }

    /**
     * This function sets the sort direction.
     * @param accending
     * @throws Exception
     */
    public void setSortOrder(boolean accending) throws Exception
    {
        setModuleProperty(KEY_DIRECTION, (accending ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * This function returns the sort direction.
     * @return
     * @throws Exception
     */
    public boolean getSortOrder() throws Exception
    {
        // The direction defaults to ascending. The null branch also stores TRUE, so later reads of
        // KEY_DIRECTION, such as in onSort, find a stored value.
        Boolean order = (Boolean) getModuleProperty(KEY_DIRECTION, Boolean.TRUE);
        if (order == null)
        {
            order = Boolean.TRUE;
            setSortOrder(true);
        }
        return order.booleanValue();

    }

    /**
     * Handles the onStartPage event and set up parameters.
     *
     * @param request
     * @param response
     * @throws Exception
     *             if there is some problem with handling the event
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.onStartPage(request, response);
        //set all pagesize
        // set the available page sizes as XSL parameter and the page size
        String[] pageSizes = PagingConfig.getPageSizes();
        setXSLParameter("availablePageSizes", convertToNodeList(pageSizes));

        WcmCommonPrefs commonPrefs = config.getCommonPrefs();
        // The page size is read again from the detailed page size in the common preferences on
        // every page start.
        int pageSize = commonPrefs.getDetailedPageSize();
        setPageSize(pageSize);

        boolean order = getSortOrder();
        String sortColumn = getSortColumn();
        // The XML is sorted only after a sort event; otherwise its order is kept. The column and
        // direction go to the stylesheet either way, and the column may be null.
        if (sortEvent)
        {
            sort(sortColumn, order);
            sortEvent = false;

        }
        setXSLParameter("sortColumn", sortColumn);
        setXSLParameter("sortDirection", order);
    }

    /**
     * Handles the onPageSizeChange event, set the page size in user preferences.
     *
     * @param e
     *            a global event
     * @throws Exception
     *             if there is some problem with handling the event
     */
    public void onPageSizeChange(GlobalEvent e) throws Exception
    {
        String size = e.request.getParameter("size");
        // parseInt throws NumberFormatException when "size" is missing or not a number. In that
        // case no preference is stored.
        int pageSize = Integer.parseInt(size);
        WcmUserPrefs userPrefs = config.getUserPrefs();
        userPrefs.setDetailedPageSize(pageSize);
    }

    /**
     * This function sorts the XML
     * @param sortProperty
     * @param order
     */
    private void sort(String sortProperty, boolean order)
    {
        WcmXMLSorter sorter = new WcmXMLSorter();
        // A null column or the "!" marker sorts by EventName.
        if (sortProperty == null || sortProperty.equals("!"))
        {
            sorter.setKeyProperty("EventName");
        }
        else
        {
            sorter.setKeyProperty(sortProperty);
        }
        sorter.setSortOrder(order);
        // The document is sorted in place and then stored back as the view's XML.
        Document xmlDocument = (Document) getXML();
        sorter.sortXML(xmlDocument);
        setXML(xmlDocument);
    }

    /**
     * This function converts the string array to a nodelist
     * @param sNames
     */
    public void setDisplayedProperties(String[] sNames)
    {
        // String arrays become node lists so the stylesheet receives them as node sets. Labels and
        // alignments follow the same pattern.
        NodeList oNameNodes = convertToNodeList(sNames);
        setDisplayedProperties(oNameNodes);
    }

    public void setDisplayedProperties(NodeList oNameNodes)
    {
        setXSLParameter("namesOfProperties", oNameNodes);
    }

    public void setColumnLabels(String[] sLabels)
    {
        NodeList oLabelNodes = convertToNodeList(sLabels);
        setColumnLabels(oLabelNodes);
    }

    public void setColumnLabels(NodeList oLabelNodes)
    {
        setXSLParameter("labelsOfProperties", oLabelNodes);
    }

    public void setColumnAlignments(String[] sAlignments)
    {
        NodeList oAlignmentNodes = convertToNodeList(sAlignments);
        setColumnAlignments(oAlignmentNodes);
    }

    public void setColumnAlignments(NodeList oAlignmentNodes)
    {
        setXSLParameter("alignmentsOfProperties", oAlignmentNodes);
    }

    public void setShowItemsFound(boolean on)
    {
        setXSLParameter("showItemsFound", on);
    }

    public void setCurrentPageURL(String sURL)
    {
        setXSLParameter("currentPageURL", sURL);
    }

    public void setEnableSorting(boolean on)
    {
        setXSLParameter("enableSorting", on);
    }

    public void setShowStripesInMagazineView(boolean on)
    {
        setXSLParameter("showStripesInMagazineView", on);
    }

    public void setDetailedView(boolean on)
    {
        setXSLParameter("showDetailedView", on);
    }

    public void setMagazineViewDefaultProperty(String sName)
    {
        setXSLParameter("magazineDefaultProperty", sName);
    }

    public void setDefaultPropertyFormatString(String sName)
    {
        setXSLParameter("defaultPropertyFormatString", sName);
    }

    public void setMagazineViewFormatString(String sFormatString)
    {
        setXSLParameter("magazineFormatString", sFormatString);
    }

}
