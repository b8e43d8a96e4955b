/*
 * Records-management info page that lists the user's "rm" shortcuts for the current object store
 * as favorites and keeps a separate selection list. initialize registers an object-store navigator
 * fed by adp and rdp, plus two classification list views: favorites with checkboxes, and the
 * selection. onStartPage sets form names, the checkbox parameters and the Remove and
 * AddToShortcuts URLs, and binds the selection list to domTempSelectedClassification. render
 * writes the navigator. With an object store set, it then rebuilds the favorites document from
 * user preferences, stores it as a window property and shows it with RemoveFavorites and
 * AddToSelection buttons. The selection table comes last.
 */
package com.fentanix.wcm.apps.server.ui.info.records;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.list.SelectedClassificationListView;
import com.fentanix.wcm.apps.server.ui.nav.RMObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class RMFavoritesInfoPage extends RMInfoPage
{
	protected static final WcmString wsCurrentFavorites = 
		new WcmString("server.RMFavoritesInfoPage.Favorites", "Current Favorites:");  //$NON-NLS-1$//$NON-NLS-2$
	
	protected static final WcmString wsNoTemplates = 
        new WcmString("server.RMFavoritesInfoPage.NoTemplates", "There are no shortcuts to display");  //$NON-NLS-1$ $NON-NLS-1$
	
	protected static final WcmString wsFavoritesLabel = 
        new WcmString("server.RMFavoritesInfoPage.favoritesLabel", "Shortcuts to {0}:");  //$NON-NLS-1$ $NON-NLS-1$
	

	protected static final WcmString wsRemoveFavorites = 
        new WcmString("server.RMFavoritesInfoPage.RemoveFavorites", "Remove Shortcut");  //$NON-NLS-1$ $NON-NLS-1$
	
	private static final String FORM_NAME = "RMFavoritesInfoPageForm"; //$NON-NLS-1$
    private static final String MODULE_NAME = "RMFavoritesInfoPage"; //$NON-NLS-1$
	
	/**
	 * Created with the page, unlike the list views that initialize creates; its data providers are
	 * added in initialize.
	 */
	protected RMObjectStoreNavigation objectStoreNav = new RMObjectStoreNavigation();
	protected SelectedClassificationListView favoritesListView;
	protected SelectedClassificationListView selectedListView;
	protected String formName;
	
	public RMFavoritesInfoPage() throws Exception
	{
		super();
		setName(MODULE_NAME);
	}
	
	
    public void initialize()
    	throws Exception
	{
		super.initialize();
        objectStoreNav.addDataProvider(adp);
        objectStoreNav.addDataProvider(rdp);
		addChild(objectStoreNav, "objectStoresNavigation"); //$NON-NLS-1$
		// Favorites use the checkbox name selectCheckBox, which onStartPage also passes as the
		// checkboxName XSL parameter.
		favoritesListView = new SelectedClassificationListView(1, "selectCheckBox");
		addChild(favoritesListView, "favoritesListView"); //$NON-NLS-1$
		selectedListView = new SelectedClassificationListView(2, "classificationCheckbox");
        addChild(selectedListView, "SelectedClassifications"); //$NON-NLS-1$

	}
	
	//------------------------------------------------------------
	// onStartPage
	//
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		super.onStartPage(request, response);
    	favoritesListView.setFormName(getFormName());
    	favoritesListView.setXSLParameter("checkboxName", "selectCheckBox");
    	// The checkbox column is switched on here only for the favorites list, passed as a boolean
    	// rather than a string.
    	favoritesListView.setXSLParameter("showCheckboxColumn", true);
    	selectedListView.setFormName(getFormName());
    	WcmURLBuilder removeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("Remove")));
    	selectedListView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());
    	WcmURLBuilder addToShortcutsUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("AddToShortcuts")));
    	selectedListView.setAddToShortcutsUrl(wsAddToShortcuts.toString(locale), addToShortcutsUrl.toString());
    	// The selection list shows the shared selection document held by the base page.
    	selectedListView.setXML(domTempSelectedClassification);						// set list XML
    	

	}

	public void render(Writer w)
		throws Exception
	{
    	
		//
		// object stores
		//
		if (state.objectStoreName != null && state.objectStoreName.length() > 0) {
    		// With an object store chosen, the first anchor of the navigator's path is disabled.
    		PathView path = objectStoreNav.getPathView();
        	WcmAnchor anchorRoot = path.getAnchor(0);
        	if (anchorRoot != null)
        		anchorRoot.setDisabled(true);
    	}
		objectStoreNav.render(w);
		w.write("<br />");
		
		//
		// view favorites
		//
		if (state.objectStoreName != null && state.objectStoreName.length() > 0) {
		
			// Favorites are queried again on every render. The result is kept as a window property
			// under this module's name plus "latestXML".
			latestXML = getRecordsManageFavoritesXML();
			setWindowProperty(getName() + "latestXML", latestXML, false);
		     
	        // table label 
			//    	
	        w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
			w.write("<tr>");
			    w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
			    w.write(wsFavoritesLabel.toString(locale, classificationsLabel.getResource(locale)));
			    w.write("</td>");
			w.write("</tr>");
	        w.write("</table>");
	        favoritesListView.setNoItemsText(wsNoTemplates);
			// The remove and add buttons are written only when a favorites document exists;
			// otherwise an empty document from rdp is rendered on its own.
			if (latestXML != null) {  
				favoritesListView.setXML(latestXML);
				favoritesListView.render(w);
		        	   
				String formName = getFormName();
				
				//
				// render buttons
				//
				w.write("<table align='right' height='27'' border='0' cellPadding='2' cellSpacing='2'>");
				w.write("<tr>");
				
				// Both buttons submit the same form to this page, each with its own event name.
				String url = getFormSubmitUrl(formName, getName(), "RemoveFavorites", null);
				w.write("<td valign='center' nowrap>");
				w.write("<button onClick=\"" + url + "\">" + wsRemoveFavorites.toString(locale)+ "</button>"); 
				w.write("</td>");

				url = getFormSubmitUrl(formName, getName(), "AddToSelection", null);
				w.write("<td valign='center' nowrap>");
				w.write("<button onClick=\"" + url + "\">" + wsAddToSelection.toString(locale)+ "</button>"); //$NON-NLS-1$
				w.write("</td>");
				
				w.write("</tr>");
				w.write("</table>");
				w.write("<br />");
				w.write("<br />");
			} else {
				latestXML = rdp.getEmptyXMLDoc();
				favoritesListView.setXML(latestXML);
				favoritesListView.render(w);
			}
		}
		w.write("<br />");
		w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
		w.write("<tr>");
		    w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
		    // The classificationsLabel resource fills the placeholder in wsBrowseLabel.
		    w.write(wsBrowseLabel.toString(locale, classificationsLabel.getResource(locale)));
		    w.write("</td>");
		w.write("</tr>");
        w.write("</table>");
        
		selectedListView.render(w);
	}
	
	/**
	 * Builds the favorites document. Shortcuts of kind "rm" whose object store matches the current
	 * one, ignoring case, are collected as id to alias, and their ids drive a single folder query.
	 * For example, three rm shortcuts with two in the current store give a two-id query; with
	 * none, a new empty document is returned.
	 */
	protected Document getRecordsManageFavoritesXML() throws Exception
	{
		//
        // get favorite ids from user preferences manager
        //
        WcmUserPrefs userPrefs = config.getUserPrefs();
        // Keyed by shortcut id, so a duplicate id keeps one entry holding the last alias seen, and
        // the order of the ids is not defined.
        HashMap ids = new HashMap(40);
        Collection shortcuts = userPrefs.getShortcuts("rm"); //$NON-NLS-1$
        Iterator iterator = shortcuts.iterator();
        
        while (iterator.hasNext())
        {
        	WcmShortcut shortcut = (WcmShortcut)iterator.next();
        	// Dereferences state.objectStoreName, which render checks is non-empty before calling
        	// this method.
        	if (state.objectStoreName.equalsIgnoreCase(shortcut.getObjectStoreName())) {
        		ids.put(shortcut.getId(), shortcut.getAlias());
        	}
        }
        
        //
        // get list of folders from cm repository
        //
        Document domResult = null;
        
        //copy into string array
        String[] folderIds = new String[ids.size()];
        ids.keySet().toArray(folderIds);
        

    	String entityType = (String) adp.getClassProperty("RMEntityType");
    	// A missing RMEntityType gives 0; a non-numeric value throws NumberFormatException.
    	int entityValue = entityType == null ? 0 : Integer.parseInt(entityType);
    	
    	if (folderIds.length > 0) {

    		// get the properties
    		String[] rmProperties = null;
    		WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(state.objectStoreName);
        	// With allowed containees 0, the property list is taken from the first favorite's
        	// folder; otherwise it is built from that configured value.
        	if (objectStorePref.getAllowedRMContainees() == 0) {
        		 //check first object for properties
    	    	rmProperties = RMInfoPage.getRMProperties(
    	    			controller,
    	    			state.objectStoreName,
    	    			folderIds[0], 
    	    			adp);
        	} else {
        		rmProperties = RMInfoPage.getRMProperties(objectStorePref.getAllowedRMContainees());
        	}
        	String sqlStatement = WPRMUtil.prepareFolderSQLStatement(state.objectStoreName,
    				rmProperties, folderIds, entityValue);
    		// A single search covers all matching favorite ids.
    		domResult = ndp.executeSearch(sqlStatement, 2 );
    	} else   										// if no favorites, return empty XML
        	domResult = WcmXMLUtil.getNewDocument();
    	
        return (domResult);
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
		// Lazily defaults the form name, so getFormName always returns a non-empty value for the
		// list views and button URLs.
		if (formName == null || formName.length() == 0) 
			formName = FORM_NAME;
		return formName;
	}
}
