package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Generic WCM ListView that shows the search results listviews - detailed and magazine view.
 * 
 *
 */

public class WcmSimpleSearchResultsListView extends WcmItemsListView {

	/**
	 * Set by initialize(); render, sort and setDefaultListViewMode all dereference it, so
	 * initialize() must run before any of them.
	 */
	private WcmWorkplaceConfig ac;
	private WcmObjectStorePrefs osp = null;
	private String objectStoreName;
	
	/**
	 * 1 selects the detailed view and every other value renders as magazine. Only a negative value
	 * makes render fall back to the configured default.
	 */
	private int listviewMode = 1; // 1 - detail, 2 - magazine
	
	
	
	public void initialize() throws Exception {
		// get access to the WCM application configuration
        ac = WcmWorkplaceConfig.getInstance( getController() );
        
		super.initialize();
		setShowItemsFound( true );
        setEnableSorting( true ); 
	}
	
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	super.onStartPage(request, response);
    	setVersionSeriesMode(true);
    }
    
	public void setObjectStore( String objectStoreName){
		this.objectStoreName = objectStoreName;
	}
	
	public void setMagazineStyle(boolean magazineStyle) 
	{
		if(magazineStyle)
			listviewMode = 2;
		else
			listviewMode = 1;
	}
	
    public int getListViewMode() throws Exception
    {
    	return listviewMode;
    }

    public void setDefaultListViewMode() throws Exception {
        listviewMode = ac.getCommonPrefs().getListViewMode();
    }

	public void render(Writer writer) throws Exception { 
        
		// A negative mode means none was chosen, so the common preferences supply it before the
		// view type is picked below.
		if (listviewMode < 0) // if list view mode is not presented by request (get param) then get the default list view mode
			setDefaultListViewMode();

        // For this object store get the document, folder, and customobject name properties to use for display name.              
        osp = ac.getObjectStorePrefs( objectStoreName );
        
        String folderNameProp = osp.getFolderNameProperty();
        String docNameProp = osp.getDocumentNameProperty();
        String objNameProp = osp.getCustomObjectNameProperty();

        // Update WcmItemsListView with the property names
        setDocumentNameProperty(docNameProp);
        setCustomObjectNameProperty(objNameProp);
        setFolderNameProperty(folderNameProp);
        
        // set page size
        WcmSitePrefs sitePrefs = ac.getSitePrefs();
        
        // Only 1 gives the detailed view. Any other value, including an unexpected default from
        // the preferences, takes the magazine branch.
        if (listviewMode == 1) // detailed view
	    {
	         setDetailedView(true);
	         // page size for search pages
		     setPageSize(sitePrefs.getDetailedPageSize());
	    }
	    else // magazine view (view 2)
	    {
	         setDetailedView(false);
	         setPageSize(sitePrefs.getMagazinePageSize());
	         // The magazine format string is set only here; the detailed view does not use it.
	         setMagazineViewFormatString(osp.getMagazineFormatString(locale));
	    }
    
		// Called last because the parent renders with the view type, page size and name properties
		// set above.
		super.render(writer);   
	}
		
    public void sort(java.lang.String property, boolean sortOrder) {
        WcmXMLSorter sorter = new WcmXMLSorter();
        
        // A null or "!" key sorts by display name. Each object type has its own name property, so
        // all three are given instead of one key.
        if ((property == null) || (property.equals("!"))) {
        	WcmObjectStorePrefs prefs = ac.getObjectStorePrefs( objectStoreName );
        	sorter.setCustomObjectNameProperty(prefs.getCustomObjectNameProperty());
        	sorter.setFolderNameProperty(prefs.getFolderNameProperty());
        	sorter.setDocumentNameProperty(prefs.getDocumentNameProperty());			
        } else {
        	sorter.setKeyProperty(property);
        }
        
        sorter.setSortOrder(sortOrder);
        // Sorts whatever getXML returns; the cast throws ClassCastException if that is not a DOM
        // Document.
        sorter.sortXML((Document)getXML());
    }
    
    public String getFormName()
    {
    	return "actionForm";
    }


}
