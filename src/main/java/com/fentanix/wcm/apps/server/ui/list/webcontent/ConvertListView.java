package com.fentanix.wcm.apps.server.ui.list.webcontent;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A list view of documents that can be selected for conversion.
 */
public class ConvertListView extends WcmItemsListView
{
	private static final String sName = "ConvertListView";
	private static final WcmString formatString =
		new WcmString("server.ConvertListView.ConvertFormatString", "Convertion created by {0} and last modified by {1} on {2}");
	public static final WcmString allLinksString = new WcmString("server.convertListView.allLinksString", "All Links");
	
	// Data providers for this module.
	private WcmAuthoringDataProvider authoringDataProvider = null;
	private WcmAuthoringState authorState = null;
	private String sObjectStoreName = null;
	
	/**
	 * Constructor just passes to super constructor.
	 * @throws Exception If the super class constructor throws an exception.
	 */	
	public ConvertListView() throws Exception
	{
		super();
	}
	
	/**
	 * Initializes the ConvertListView. Queries for any necessary data providers.
	 * @throws Exception If the super class initialize throws an exception.
	 */
	public void initialize() throws Exception
	{
		super.initialize();

		// Query for the required Data Providers.
		authoringDataProvider = (WcmAuthoringDataProvider)
									queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		// This needs authoringDataProvider from the query above. onStartPage reads authorState for
		// the reference object id and type, so initialize must run before the page starts.
		authorState = WcmAuthoringState.getGlobalInstance(authoringDataProvider);
		
		// The path is built with File.separator, so it follows the server's platform, for example
		// "list/LinkListView.xsl" on Unix.
		setXSL(new StringBuffer().append("list").append(File.separator).append("LinkListView.xsl").toString());
	}
	
	/**
	 * Setting a filter class always sends showClasses=false as well, so this method cannot set the
	 * two XSL parameters independently.
	 */
	public void setClass(String filterClass) throws Exception {
		setXSLParameter("filterClass", filterClass);
		setXSLParameter("showClasses", false);
	}
	
	/**
	 * Before we do any actual rendering, we need to set some properties on our view.
	 * @param request The current ServerRequest.
	 * @param response The current ServerResponse
	 * @throws Exception If any prefs or view method throws an exception.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Get the prefs.
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		WcmObjectStorePrefs osp = config.getObjectStorePrefs(sObjectStoreName);
		config.getSitePrefs();
		
		// Figure out which properties to display.
		String [] sProps = osp.getMagazineProps();

		// Use the magazine view rather than the detailed view.
		setDetailedView(false);
		
		// Set page size from prefs.
		setPageSize(config.getCommonPrefs().getMagazinePageSize());
		
		// Set properties
		setDisplayedProperties(sProps);
		
		// Set the format string for the magazine view.
		setMagazineViewFormatString(formatString.toString(locale));
		
		// Let base class do a lot of work for us.
		setSelectedObjects("document");
		setShowItemsFound(true);
		setDocumentNameProperty(osp.getDocumentNameProperty());
		setHideButtonsInInfo(true);
		setShowSelectReleasedVersionLink(false);
		setClass("{146A31EA-781F-4E78-9A70-3D10C4B25683}");
		setXSLParameter("showNoVersionsLabel", false);	
		// The reference object comes from the global authoring state, so the list follows
		// whichever item is currently selected there.
		setXSLParameter("versionSeriesMode", true);
		setXSLParameter("referenceObjectId", authorState.selectedID);
		setXSLParameter("referenceObjectType", WcmParameter.getObjectTypeString(authorState.objectType));
		
		// Selecting a version raises the SelectTransferred event, with returnUrl set to this
		// view's base URL.
		String sSelectUrl = getEventUrl("SelectTransferred", new StringBuffer().append("returnUrl=").append(getBaseUrl()).toString());
		
		// The plain select links are cleared, so the only selection link is the version link set
		// next.
		setSelectLinkEventURL(null);
		setSelectLinkURL(null);
		setSelectVersionLinkURL(sSelectUrl);

		// Make sure we have XML to display.
		if (getXML() == null) {
			// No XML has been explicitly set, so set an empty result set.
			String sEmptyXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
									"<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">" +
									"<objectset>" +
									"<count>0</count>" +
									"</objectset>" +
									"</response>";
			// This applies only when no XML was set. The response holds an empty objectset with
			// count 0, so the transform always has a document to work on.
			setXML(sEmptyXML);
		}
	}
	
	/**
	 * Sets a flag so the list includes a checkbox column.
	 */
	public void setShowCheckboxColumn(boolean yes) 
	{
		setXSLParameter("showCheckboxColumn",yes);
	}		
	
}
