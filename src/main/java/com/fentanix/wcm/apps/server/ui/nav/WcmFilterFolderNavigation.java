package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.toolkit.server.util.xml.XMLFilter;

import org.w3c.dom.Document;

/**
 * The WcmFilterFolderNavigation class is a simple extension to
 * the BrowseNavigation class to remove system folders.
 * 
 */
public class WcmFilterFolderNavigation extends BrowseNavigation
{ 
	/***************************************************************************
	 * Sets the show root flag.
	 **************************************************************************/	
	public void initialize() 
		throws Exception
	{
		super.initialize();
		// This must follow super.initialize so the root folder stays hidden whatever the base
		// class set.
		bShowRoot=false;
	}
	
	/**
	 * Removes folders of specific system classes
	 * from the Folder navigation. 
	 */
	public Document filterContent(Document docFolders, int nType, BrowseNavigation.WcmNavigationPath oPath)
					throws Exception 
	{
		
        // The type 1 check wins over the path depth, so at most one class is removed per call.
        if(nType==1) {
                    
        	// Filter folders of this class.
        	return filterContent(docFolders,"{D1A1028E-C70E-490C-AC4F-0F60F976F51E}");
        }
        
        // Only a path of exactly three entries is filtered. Any other depth returns docFolders
        // unchanged.
        if(oPath.size()==3) {
            
        	// Filter folders of this class.
        	return filterContent(docFolders,"{2A85CC24-D56C-4CDB-BBCD-4A08B0932C8C}");
        }
                
        // In case we are not having the above cases, return the original document.
        return docFolders;
    }
    	
	/**
	 * Removes an object defined by the classId.
	 * 
	 * @param docFolders the actual document. 
	 * @param classId the class Id of the object to remove from the Folder navigation.
	 */
	public Document filterContent(Document docFolders, String classId) throws Exception {
        
	    return XMLFilter.filterFoldersByClassId(docFolders, classId);
	    
	}
    
}
