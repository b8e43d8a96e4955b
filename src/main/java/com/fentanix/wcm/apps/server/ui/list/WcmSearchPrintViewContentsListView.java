/*
 * Shows search results for a print view and hands sort handling to a hidden browse list whose XML
 * is redirected into this view. On each start page the child writes its XML into this view, then
 * dResults, when set, replaces it before the base list processes the page. onSort lets the child
 * handle the request and copies its sort column and order here.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;

import java.io.InputStream;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmSearchPrintViewContentsListView extends WcmItemsListView {

    private WcmAuthoringDataProvider adp;
    /**
     * Public so other code can hand in results; while it is null the XML produced by the child is
     * kept.
     */
    public Document dResults;
    public String objectStoreName;
    private BrowsePrintListView browsePrintListView;
    
    public void initialize() throws Exception {

      adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

      // Sorting stays enabled because onSort below supplies the column and order taken from the
      // child.
      setShowPageSizeDropDown(false);
      setEnableSorting(true);

      super.initialize();
      browsePrintListView = new BrowsePrintListView();
      addChild(browsePrintListView,"browsePrintListView" );
      // Marked inactive; this view calls the child's onStartPage and onSort itself.
      browsePrintListView.setActive(false);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
      // The child runs first so that its XML is already set on this view when super.onStartPage
      // runs; the search's own results (dResults, from SearchPrintViewModule.onStartPage) replace it.
      browsePrintListView.onStartPage(request,response);
      if (dResults != null) setXML(dResults);
      super.onStartPage(request,response);
    }

    public void onSort(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
    	browsePrintListView.onSort(request,response);
    	setSortColumn(browsePrintListView.getSortColumn());
    	setSortOrder(browsePrintListView.getSortOrder());
    }
    /**
     * Empty override, so its arguments are ignored; sort state reaches this view only through
     * onSort.
     */
    public void sort(String sortProperty, boolean order)
    {
    }
    
    
    /**
     * Browse list that forwards the XML it produces to the enclosing view.
     */
    private static class BrowsePrintListView extends BrowseListView{
    	/**
    	 * Assigned only when the enclosing module is a WcmSearchPrintViewContentsListView, so the
    	 * setXML overloads require initialize to have run inside one.
    	 */
    	private WcmXSLModule parent = null;

	    public void initialize() throws Exception {
	        super.initialize();
	        Object oParent = getParent();
	        if (oParent instanceof WcmSearchPrintViewContentsListView) {
	            parent = (WcmSearchPrintViewContentsListView) oParent;
	        }	   	    	
	    }
		
        /**
         * Every overload forwards to the parent, so XML the browse list builds becomes the
         * parent's list content.
         */
        public void setXML(Document domDocument) {
        	parent.setXML(domDocument);
        }

        public void setXML(InputStream inputStream) {
        	parent.setXML(inputStream);
        }

        public void setXML(Reader reader) {
        	parent.setXML(reader);
        }

        public void setXML(String xmlString) {
        	parent.setXML(xmlString);
        }
    }
}
