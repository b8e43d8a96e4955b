/*
 * Records-management info page that lets a user browse category and record folders and collect
 * chosen ones into a selection list. initialize adds two children: a selectable browse navigator
 * fed by rdp, and a list view of the selected classifications. onStartPage configures both for
 * each request. Only on the first start in a window with an object store set does it root the
 * navigator, at the starting folder if one is set, otherwise at the default file plan. render
 * writes the navigator, an add button, a label and the selection table. onAddToSelection reads the
 * checked folders, filters them by security, queries their properties and copies the results into
 * domTempSelectedClassification, reporting names that could not be added.
 */
package com.fentanix.wcm.apps.server.ui.info.records;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.list.SelectedClassificationListView;
import com.fentanix.wcm.apps.server.ui.nav.SelectableBrowseNavigation;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class RMBrowseInfoPage extends RMInfoPage
{
	protected static final WcmString wsCategoryAndRecords = 
		new WcmString("server.RMBrowseInfoPage.CategoryRecords", "Category and Record Folders:");  //$NON-NLS-1$//$NON-NLS-2$
    private static final String FORM_NAME = "RMBrowseInfoPageForm"; //$NON-NLS-1$
    private static final String MODULE_NAME = "RMBrowseInfoPage"; //$NON-NLS-1$
    
	/**
	 * Backing field for getFormName, which replaces a null or empty value with FORM_NAME on first
	 * read.
	 */
	protected String formName;
	
	protected SelectedClassificationListView itemsListView;		        // lists selected folders
	protected SelectableBrowseNavigation browseNav;	        	    // folder browse navigator
	/**
	 * Set by setStaringFolder; when non-empty, the navigator is rooted here instead of at the
	 * default file plan.
	 */
	protected String startingFolderId;
	protected boolean constrainSubFolder;
	
	public RMBrowseInfoPage() throws Exception
	{
		super();
		setName(MODULE_NAME);
	}


    public void initialize()
    	throws Exception
	{
		super.initialize();
		
		//
		// Browse navigation
		//
		browseNav = new SelectableBrowseNavigation();
		browseNav.addDataProvider(rdp);
        addChild(browseNav, "Browse"); //$NON-NLS-1$

		//
		// Selected folders (selected objects)
		//
        itemsListView = new SelectedClassificationListView(2, "classificationCheckbox");
        addChild(itemsListView, "SelectedClassifications"); //$NON-NLS-1$
	}
    
    //------------------------------------------------------------
	// onStartPage
	//
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// Base page setup runs before the children are configured for this request.
		super.onStartPage(request, response);
		browseNav.setFormName(getFormName());
		browseNav.setXSLParameter("checkboxName", "browseCheckbox");
    	// The navigator receives the RMEntityType class property from adp, cast to String.
    	browseNav.setRMEntityType((String) adp.getClassProperty("RMEntityType"));
    	// A window property named after this module plus "init" records that a root was set, so
    	// setRoot is skipped on later page starts in the same window.
    	String init= (String) getWindowProperty(getName() + "init");
		if (state.objectStoreName != null && state.objectStoreName.length() > 0
			&& init == null)
		{
			// A starting folder from setStaringFolder wins over the file plan defaults, and
			// constrainSubFolder is passed only to this setRoot call.
			if(startingFolderId != null && startingFolderId.length() > 0)
			{
				browseNav.setRoot(state.objectStoreName, startingFolderId,
					2, null, constrainSubFolder);
			}
			else
			{
				String defaultFilePlanId = null;
			    String defaultFilePlanName = null;
			    if(state.objectStoreName != null && state.objectStoreName.length() > 0) {
			    	WcmObjectStorePrefs objectStorePrefs = config.getObjectStorePrefs(state.objectStoreName);
			    	defaultFilePlanId = objectStorePrefs.getDefaultFilePlanId();
			    	defaultFilePlanName = objectStorePrefs.getDefaultFilePlan();
			    }
			    // If the object store prefs lack either the id or the name, both come from the
			    // site prefs. Id and name therefore always come from the same source.
			    if (defaultFilePlanId == null || defaultFilePlanName == null) {
			    	defaultFilePlanId = config.getSitePrefs().getDefaultFilePlanId();
			    	defaultFilePlanName = config.getSitePrefs().getDefaultFilePlanName();
			    }
	            browseNav.setRoot(state.objectStoreName, defaultFilePlanId,
	            	2, defaultFilePlanName);
			}
    		// Recorded only after a root is set, so a visit without an object store leaves the
    		// flag unset and the root is chosen once a store is present.
    		setWindowProperty(getName() + "init", "1", false);
		}
    	itemsListView.setFormName(getFormName());
    	// Remove and AddToShortcuts events target this page, with the window id encoded into the
    	// event URL.
    	WcmURLBuilder removeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("Remove")));
    	itemsListView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());
    	WcmURLBuilder addToShortcutsUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("AddToShortcuts")));
    	itemsListView.setAddToShortcutsUrl(wsAddToShortcuts.toString(locale), addToShortcutsUrl.toString());
    	// The list view shows the selection document that onAddToSelection copies into, so added
    	// folders appear on the next render.
    	itemsListView.setXML(domTempSelectedClassification);						// set list XML
    	

	}
    
    public void render(Writer w)
	    throws Exception
    {
    	//
		// Render browse panel
		//
    	browseNav.setTitle(wsCategoryAndRecords); //$NON-NLS-1$
    	// With an object store chosen, the first anchor of the navigator's path is disabled.
    	if (state.objectStoreName != null && state.objectStoreName.length() > 0) {
    		PathView path = browseNav.getPathView();
        	WcmAnchor anchorRoot = path.getAnchor(0);
        	if (anchorRoot != null)
        		anchorRoot.setDisabled(true);
    	}
    	browseNav.render(w);

    	//
		// Add button
		//
		if (state.objectStoreName != null && state.objectStoreName.length() > 0) {
			// The add button posts the page form with this page's AddToSelection event. It is
			// written only when an object store is chosen; otherwise a single break takes its
			// place.
			w.write("<table align='right' height='27'' border='0' cellPadding='2' cellSpacing='2'>");
			w.write("<tr>");
			w.write("<td valign='center' nowrap>");
			w.write("<button onClick=\"" + getFormSubmitUrl(getFormName(), getName(), "AddToSelection", null) + "\">" + wsAddToSelection.toString(locale)+ "</button>"); //$NON-NLS-1$
			w.write("</td>");
			w.write("</tr>");
			w.write("</table>");
        	w.write("<br /><br /><br />");
		} else
			w.write("<br />");
    	
    	//
		// Render table label
		//    	
        w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
		w.write("<tr>");
		    w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
		    // The classificationsLabel resource fills the placeholder in wsBrowseLabel.
		    w.write(wsBrowseLabel.toString(locale, classificationsLabel.getResource(locale)));
		    w.write("</td>");
		w.write("</tr>");
        w.write("</table>");
        
        //
        // Render selected objects table
        //
        itemsListView.render(w);
    }
    
    //------------------------------------------------------------
	// onAddToSelection event
	//
    /**
	 * Function gets selected objects/folder id from browser navigation panel and appends the folders
	 * in the same Document. As the folders are browsed, the method appends the to the 
	 * document.
	 * 
	 */
	public void onAddToSelection( HttpServletRequest request, HttpServletResponse response )
	    throws Exception
	{

		// get insertion document to existing document
		domTempSelectedClassification = (Document) getDataStore().getValue("domTempSelectedClassification");

			//
	        // get array of selected document id's in LIST_ROW
	        // list returned is empty if no rows selected
	        //
		    List folderList = WPRMUtil.getCheckboxList(request, "browseCheckbox");

		    if (folderList.size() > 0) {
				String[] folderIds = WPRMUtil.transformToStringArray(folderList);
		    	
		    	// Only an array with a non-null first id goes on. The result of
		    	// checkSecurityRights is checked the same way before the search runs.
		    	if (folderIds != null && folderIds[0] != null) {
				
					// check security rights; filter
					folderIds = checkSecurityRights(folderIds);
					
					//get the sql query
					Document domResult = null;
					if (folderIds != null && folderIds[0] != null) {
						// A missing RMEntityType gives entity value 0; a non-numeric value makes
						// Integer.parseInt throw NumberFormatException.
						String entityType = (String) adp.getClassProperty("RMEntityType");
				    	int entityValue = entityType == null ? 0 : Integer.parseInt(entityType);
				    	
				    	// get the properties
				    	String[] rmProperties = null;
				    	WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(state.objectStoreName);
				    	// With allowed containees 0, the property list is taken from the first
				    	// selected folder; otherwise it is built from that configured value alone.
				    	if (objectStorePref.getAllowedRMContainees() == 0) {
				    		 //check first object for properties
					    	rmProperties = RMInfoPage.getRMProperties(controller, state.objectStoreName, folderIds[0], adp);
				    	} else {
				    		rmProperties = RMInfoPage.getRMProperties(objectStorePref.getAllowedRMContainees());
				    	}
				    	String sqlStatement = WPRMUtil.prepareFolderSQLStatement(state.objectStoreName,
								rmProperties, folderIds, entityValue);
				    	domResult = ndp.executeSearch(sqlStatement, 2 );
					}
					// The navigator's latest browse XML is marked with the checked folder list
					// even when the search did not run.
					Document domFolders = browseNav.getLastestBrowsingXML();
					WPRMUtil.markSelectedFolders(folderList, domFolders, false);
					
					// Stays empty when no search ran, so getUnqualifyNames then gets no returned
					// ids to compare against.
					String[] selectedIds = new String[0];
					
					if (domResult != null) {
						
						WPRMUtil.copySelectedFolders(folderList, domTempSelectedClassification, domResult );  // copy selected folders to return list
						selectedIds = WPRMUtil.getClassifications(domResult);
					}
					
					String names =  WPRMUtil.getUnqualifyNames(selectedIds, folderList, domFolders, fieldName);
					
					// A non-null names string opens the localized NotAllAdded exception page,
					// which lists those names with the classifications label, and the handler
					// stops there.
					if (names !=  null) {
						WcmPropertiesUtil util = WcmPropertiesUtil.getPropertiesUtil();
						util.openExceptionPage(new WcmException(locale, "server.RMBrowseInfoPage.NotAllAdded", "User does not have permission to add these to the selection {0}: {1}", classificationsLabel.getResource(locale), names), getController(), getName());
						return;
					}
				}
	        }
	}
	
	//------------------------------------------------------------
	// setFormName
	//
	public void setFormName(String formName) {
		this.formName = formName;
	}
	
	
	//------------------------------------------------------------
	// getFormName
	//
	public String getFormName() {
		// Lazily defaults the form name, so the children configured in onStartPage always get a
		// non-empty name.
		if (formName == null || formName.length() == 0) 
			formName = FORM_NAME;
		return formName;
	}
	
	/**
	 * Takes effect only if called before the first rooting onStartPage in a window, because the
	 * root is set once per window.
	 */
	public void setStaringFolder(String startingFolderId, boolean constrainSubFolder) {
		this.startingFolderId = startingFolderId;
		this.constrainSubFolder = constrainSubFolder;
	}
}
