package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A paged list drawn by XSL. Its settings are passed as XSL parameters, and the current page is
 * also stored as a module property so it can be read back.
 */
public class GenericListView extends WcmXSLModule {

    public GenericListView() {
    }

    /**
     * Sets up the xsl properties and module properties.
     */
    public void initialize() throws Exception {

        String xslTemplate = getXSLTemplate();
        // A null template keeps whatever XSL is already set.
        if (xslTemplate != null) {
            setXSL(xslTemplate);
        }

        // URL used to request another page from the server.
        setXSLParameter("eventURL", getEventUrl());

        // When no page is stored, setCurrentPage is not called, so the page XSL parameters are not
        // set here, while getCurrentPage still reports 1.
        int page = 1;

        // If the page number was stored in the module properties then set it.
        Integer pageNum = (Integer)getModuleProperty("currentPage");

        if (pageNum != null) {
            page = pageNum.intValue();

            setCurrentPage(page);
        }
    }

    //This method returns the XSL to be used for rendering the list.
    protected String getXSLTemplate() {
        //Return null so that the default XSL is kept unless a subclass provides one.
        return null;
    }

    /**
     * Get the current page of the list.
     *
     * @return The current page of the list.
     * @exception Thrown if there is an error initializing the XSL.
     */
    public int getCurrentPage() throws Exception {
        Integer pageNum = (Integer)getModuleProperty("currentPage");

        // Pages are 1-based; 1 is reported when nothing is stored.
        return (pageNum == null) ? 1 : pageNum.intValue();
    }

    /**
     * Sets the current page of the list.
     *
     * @param pageNum The new page to view.
     * @exception Thrown if there is an error initializing the XSL.
     */
    public void setCurrentPage(int pageNum) throws Exception {
        // The same page goes to two XSL parameter names and the module property; change all three
        // together.
        setXSLParameter("currentPage", pageNum);
        setXSLParameter("currentPageParam", pageNum);
        setModuleProperty("currentPage", new Integer(pageNum));
    }

    /**
     * Sets the number of items displayed in a page to use for paging.
     *
     * @param size The page size.
     */
    public void setPageSize(int size) {
        setXSLParameter("pageSize", size);
    }

    /**
     * Assigns the text that will be displayed concerning the next and previous pages.
     *
     * @param pagingLabelParam The localized text of the paging label.
     */
    public void setPagingLabel(WcmString pagingLabelParam) {
        // pagingLabelParam must not be null; unlike setNoItemsText, there is no fallback here.
        setXSLParameter("pagingLabel", pagingLabelParam.toString(locale));
    }

    /**
     * Assigns the name of the property to use for rendering items.  It is up to the business
     * subclass to provide the data (in the XML document) using this name.
     *
     * @param nameProperty The name to use.
     */
    public void setNameProperty(String nameProperty) {
        setXSLParameter("defaultNameProperty", nameProperty);
    }

    /**
     * Sets the number of items in the entire list.  Must be set before calling render().
     *
     * @param itemsCount The number of items in the entire list.
     */
    public void setItemsCount(int itemsCount) {
        setXSLParameter("totalItems", itemsCount);
    }

    /**
     * Assigns the first item (1-based number) on the page currently being displayed.
     * Used for rendering feedback to the user.
     *
     * @param firstDisplayedItem Assigns the first item to be displayed.
     */
    public void setFirstDisplayedItem(int firstDisplayedItem) {
        // Caller computes this; for example, page 2 with a page size of 10 gives startAt 11 and
        // endAt 20.
        setXSLParameter("startAt", firstDisplayedItem);
    }

    /**
     * Assigns the last item (1-based number) on the page currently being displayed.
     * Used for rendering feedback to the user.
     *
     * @param lastDisplayedItem Assigns the last item to be displayed.
     */
    public void setLastDisplayedItem(int lastDisplayedItem) {
        setXSLParameter("endAt", lastDisplayedItem);
    }

    /**
     * Assigns the comma separated list of selected item names.  Display theming may take this list
     * into consideration.
     *
     * @param selectedItemNames List of selected items.
     */
    public void setSelectedObjects(String selectedItemNames) {
        setXSLParameter("selectedObjects", selectedItemNames);
    }

    /**
     * Sets the localized text string that is rendered when the list is empty.
     *
     * @param noItemsMessage Sets the localized text string that is rendered when the list is empty.
     */
    public void setNoItemsText(WcmString noItemsMessage) {
        // A null message becomes an empty string.
        setXSLParameter("wsNoItemsMessage", (noItemsMessage == null) ? "" : noItemsMessage.toString(locale));
    }

    /**
     * Sets the localized text string that is rendered when the list is empty.
     *
     * @param noItemsMessage Sets the localized text string that is rendered when the list is empty.
     */
    public void setNotItemsTextString(String noItemsMessage) {
        // The string is passed as given, so the caller must have localized it already.
        setXSLParameter("wsNoItemsMessage", noItemsMessage);
    }

    /**
     * Called by the controller when a page change is requested.  It updates the current page
     * to be rendered.
     */
    public void onPageChange(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            String newPage = request.getParameter("page");
            // A missing or non-numeric page makes parseInt throw, and the catch keeps the current
            // page. Any integer is passed on unchecked, including 0.
            int page = Integer.parseInt(newPage);
            setCurrentPage(page);

        } catch (Exception e) {
            // Upon error the current page is kept.
        }
    }

}
