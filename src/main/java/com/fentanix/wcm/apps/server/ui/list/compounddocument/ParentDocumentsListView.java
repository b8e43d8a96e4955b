/*
 * Shows, as a paged list, the documents that hold the current document as a component, and serves
 * as the base for the child list view. Paging, sort order and the relationship list are kept in a
 * CompoundDocumentState keyed by "parentDocumentState" plus the selected ID. The pageSize,
 * currentPage and ascending fields mirror that state through overridden setters. onStartPage
 * restores paging and sort, loads and caches the relationship list and page iterator only when the
 * state holds no list, then builds or reuses the cached XML. Sort, page and page-size events
 * invalidate the list or XML so the next render rebuilds it.
 */
package com.fentanix.wcm.apps.server.ui.list.compounddocument;

import com.fentanix.api.collection.EngineSet;
import com.fentanix.api.collection.PageIterator;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * This class represents the Parent Documents List view in the compound document
 * detailed view.
 * 
 */

public class ParentDocumentsListView extends WcmItemsListView {
    protected CompoundDocumentDataProvider cddp;
    protected CompoundDocumentState cdState;
    protected WcmAuthoringState aState;
    /**
     * Loaded relationships shared with the state's temp list; may hold fewer items than exist when
     * a page iterator is stored.
     */
    protected List crList;
    protected WcmObjectStorePrefs prefs;
    protected String stateKey = null;
    /**
     * Local copies of the state's paging and sort values, kept equal by the overridden setters.
     */
    protected int pageSize;
    protected int currentPage;
    protected boolean ascending;

    public void initialize() throws Exception {
        // cddp and aState must be set before getCompoundDocumentState, which uses both here and in
        // the subclass override.
        cddp = (CompoundDocumentDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
        WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); 
        aState = WcmAuthoringState.getInstance(adp); 
        cdState = getCompoundDocumentState();
        
		// A state without an object store is being used for the first time. It is filled from the
		// decoded page parameter and the selected item.
		if(cdState.objectStoreName == null) {
			cdState.objectStoreName = WcmEncodingUtil.decodeLabel(getController().getPageParameterString("objectStoreName"));
			cdState.objectID = aState.selectedID;
		}
        
        crList = cdState.getTempCRList();
        super.initialize();
        prefs = config.getObjectStorePrefs(cdState.objectStoreName);
        // Uses the state's page size if one is stored, otherwise the workplace default.
        pageSize = getPageSize();
        currentPage = getCurrentPage();
        ascending = getSortOrder();
    }

    protected CompoundDocumentState getCompoundDocumentState() throws Exception  {
        return CompoundDocumentState.getInstance(cddp, "parentDocumentState" + aState.selectedID);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	configureListView();
        super.onStartPage(request, response);
        
        // Re-read because onSort or another view may have nulled the list in the state.
        crList = cdState.getTempCRList();
        
        // A null list triggers a fetch. The page iterator is stored only when a result set was
        // returned, and the stale XML is cleared so it is rebuilt below.
        if(crList == null) {
            EngineSet eSet = getComponentRelationshipItems();
            
            if(eSet != null)  
            {
                PageIterator pageIt = eSet.pageIterator();
                cdState.setCRListPageIterator(pageIt);
            }
        	
            crList = getComponentRelationshipItemList();
            cdState.setCRList(crList);
            clearXML();
        }
            
        setListViewColumns();
        setItemsCount(crList.size());
        setXSLParameter("startAt", 0.0);
		setXSLParameter("endAt", pageSize);
        setShowItemsFound(true); 
        setPageSize(pageSize);
        setCurrentPage(currentPage);
        setDetailedView(true);
        setDocumentNameProperty(prefs.getDocumentNameProperty());
        setEnableSorting(true);
        setSortOrder(ascending);
        setXSLParameter("compoundDocumentStateKey", "parentDocumentState" + aState.selectedID);

        setXSLParameter("showTotal", false);
        setXSLParameter("showTotalPages", false);
        setXSL("list" + File.separator +"ParentDocumentsListView.xsl");

		// Runs last so the XML reflects the list and paging settled above.
		setComponentRelationshipXML();
    }   

	protected void configureListView() throws Exception {
        // A stored value of -1 or less means unset. The state is then seeded from the field
        // instead of the view.
        int pagingSize = cdState.getPageSize();
        
        if(pagingSize > -1) {
            setPageSize(pagingSize);
        }
        else {
            cdState.setPageSize(pageSize);    
        }
        
        int pageNumber = cdState.getCurrentPage();
        
        if(pageNumber > -1) {
            setCurrentPage(pageNumber);
        }
        else {
            setCurrentPage(1);
        }        
        
        setSortOrder(cdState.getSortOrder());
        
		// "!" marks that no sort column was chosen; getComponentRelationshipItems replaces it with
		// the document name property.
		if(getSortColumn() == null) {
			setSortColumn("!");
			setSortOrder(ascending);
		}  
	}
    
    protected void setListViewColumns() {
        setDisplayedProperties(new String[] {
                    "MajorVersionNumber",
                    "MinorVersionNumber",
                    "Name"});
                    
        setColumnLabels(new String[] {
                    LabelConfiguration.getPropertyLabel("MajorVersionNumber", locale),
                    LabelConfiguration.getPropertyLabel("MinorVersionNumber", locale),
                    LabelConfiguration.getConfiguredLabelResource("LinkName", locale)});
    }
    
    /**
     * Reuses the cached XML unless clearXML nulled it, building it from crList for the current
     * page.
     */
    protected void setComponentRelationshipXML() throws Exception {
		Document xml = cdState.getParentDocumentsXML();
        
		if(xml == null) {
            xml = CompoundDocumentUtil.getParentDocumentsXML(crList, pageSize, currentPage, prefs.getDocumentNameProperty());
            cdState.setParentDocumentsXML(xml);
        }
        
		setXML(xml);
	}    

    protected EngineSet getComponentRelationshipItems() throws Exception {
        // "!" means no sort column was chosen; fall back to the document name property
        String sortColumn = getSortColumn();
        
        if(sortColumn.equals("!")) {
            sortColumn = prefs.getDocumentNameProperty();
        }
        
        // Asks for pageSize + 1 parent documents in the current sort direction.
        EngineSet eSet = CompoundDocumentUtil.getParentDocuments(cddp, cdState.objectStoreName, cdState.objectID, 
                                        prefs.getDocumentNameProperty(), sortColumn, ascending, pageSize + 1);
        return eSet;
    }

	protected void clearXML() {
        cdState.setParentDocumentsXML(null);
    }

    /**
     * Nulling the list forces the next onStartPage to refetch in the new order.
     */
    public void onSort(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.onSort(request, response);
        ascending = getSortOrder();
        cdState.setSortOrder(ascending);
        cdState.setCRList(null);
    }

    /**
     * Clamps a page beyond the loaded items. For example, 23 items, size 10 and page 4 give count
     * 40. Then round(2.3 + 0.49) = 3. An exact multiple such as 20 gives round(2.49) = 2.
     */
    public void onPageChange(HttpServletRequest request, HttpServletResponse response) throws Exception  {
        super.onPageChange(request, response);
        getMoreItems();
        
        float listSize = crList.size(); 
        int count = currentPage * pageSize;
        
        if(listSize < count) {
            setCurrentPage((int)Math.round(listSize / pageSize + 0.49));
        }
    }
    
    public void onPageSizeChange(GlobalEvent e) throws Exception  {
        String size = e.request.getParameter("size");
        // Non-numeric or missing size throws before anything changes. A valid size resets the view
        // to page 1.
        pageSize = (Integer.parseInt(size));
        cdState.setPageSize(pageSize);
        setCurrentPage(1);
        
        getMoreItems();
    }

    /**
     * Refetches only when an iterator exists and the page needs more items than are loaded. The
     * XML is cleared either way.
     */
    protected void getMoreItems() throws Exception {
        int count = currentPage * pageSize;
        if(cdState.getCRListPageIterator() != null && count > crList.size()) {
            crList = getComponentRelationshipItemList();
        }
            
		clearXML();
    }

    /**
     * Keeps the view, the field and the state on the same page number.
     */
    public void setCurrentPage(int nPage) throws Exception  {
        super.setCurrentPage(nPage);
        currentPage = nPage;
        cdState.setCurrentPage(nPage);
    }

    /**
     * Also stores the size as the user's detailed page size preference.
     */
    public void setPageSize(int pagingSize)  {
        super.setPageSize(pagingSize);
        pageSize = pagingSize;
        cdState.setPageSize(pagingSize);
        WcmUserPrefs userPrefs = config.getUserPrefs();
        userPrefs.setDetailedPageSize(pagingSize);
    }
    
    public void setSortOrder(boolean ascendingOrder) throws Exception {
        super.setSortOrder(ascendingOrder);
        ascending = ascendingOrder;
        cdState.setSortOrder(ascendingOrder);   
    }

	protected List getComponentRelationshipItemList() throws Exception
	{
		return CompoundDocumentUtil.getParentComponentRelationshipList(cdState);
	}

    public String getFormName() {
		return "actionForm";
	}

    /**
     * Falls back to the workplace common detailed page size when the state holds no value.
     */
    protected int getPageSize() throws Exception {
        int pagingSize = cdState.getPageSize();
        
        if(pagingSize > -1) {
            return pagingSize;
        }
        
        WcmWorkplaceConfig workplaceConfig = WcmWorkplaceConfig.getInstance(getController());
        
        return workplaceConfig.getCommonPrefs().getDetailedPageSize(); 
    }

	public void setStateKey(String key) {
		stateKey = key;
	}
}
