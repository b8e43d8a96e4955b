/*
 * Builds a print-ready page for a search, showing an optional path label for a selected stored
 * search, the read-only search criteria and the result list. initialize reads the shared search
 * state from the data store, adds each child module to the layout's "top" region and configures
 * it, and sets an empty placeholder result set. onStartPage then loads the printed results from
 * that same search state. renderLayout resolves user display names and property names from the
 * search definition into the data store just before the layout writes its output.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.ui.list.WcmSearchPrintViewContentsListView;
import com.fentanix.wcm.apps.server.util.PrintViewLayout;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * <code>SearchPrintView</code> is used to display the information of a search for printing, including the search criteria and the search results. Note that this module concerns the server side.
 * 
 * @see com.fentanix.wcm.apps.server.ui.list.WcmSearchPrintViewContentsListView
 */ 
public class SearchPrintViewModule extends WcmLayoutModule {
	
	private static final String KEY_DIRECTION = "sortDirection";
	private static final String XML_NAMESPACE_URI = "http://fentanix.com/namespaces/wcm/apps/1.0";
	private static final String XML_NAMESPACE_NAME = "xmlns:wcm";
	/**
	 * XPath selecting the text of the majorvernum child of any object in a response objectset; the
	 * wcm prefix resolves through the element built by createNamespace.
	 */
	private static final String XML_MAJOR_VERSION_NUM = "/wcm:response/wcm:objectset/*/wcm:majorvernum/text()";
	
	/**
	 * A response with an objectset whose count is 0, used when there are no results; it is parsed
	 * once at class load, and if parsing throws, the exception is swallowed and the field stays
	 * null.
	 */
	private static Document EMPTY_XML_DOCUMENT = null;
	
	static {
		try {
			EMPTY_XML_DOCUMENT = WcmXMLUtil.getDocumentFromString( "<?xml version='1.0'?>\n" + 
																  "<response xmlns='" + XML_NAMESPACE_URI + "'>\n" + 
																  "<objectset><count>0</count></objectset>\n" + 
																  "</response>\n" );
		} catch (Exception e) {}
	}
	
	//local members
	private WcmController controller;
	private WcmWorkplaceConfig config;
	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState authState;
	
	protected WcmBannerBar bannerModule = new WcmBannerBar();
	protected WcmPathLabel pathLabel;
	protected WcmSearchCriteriaViewPage searchCriteria = new WcmSearchCriteriaViewPage();
	protected WcmSearchPrintViewContentsListView listView;
	private WcmSearchState searchState;
	private WcmDataStore ds;
	
	private static final WcmString wsSearchTemplate = new WcmString("server.SearchPrintViewModule.SearchTemplate",
																	"Search Template");
	
	/**
	 * Initializes the module before the page is rendered.
	 * It is configured according to the search state, adding child modules to the layout and configuring the child modules' XSL parameters and other properties.
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		this.controller = this.getController();
		this.config = WcmWorkplaceConfig.getInstance( controller );
		this.ds = this.getDataStore();
		// The search page stores this state; the rest of initialize dereferences it, so it must be
		// present before this module is initialized.
		this.searchState = (WcmSearchState)this.ds.getValue( "global.searchPageState" );
		
		this.adp = (WcmAuthoringDataProvider) this.queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
		this.authState = WcmAuthoringState.getInstance( this.adp, controller );
		
		// The banner is registered as a child before it is placed in the layout; every later child
		// follows the same order.
		this.addChild( this.bannerModule, "bannerModule" );
		super.layout.addModule( "top", this.bannerModule );
		((BannerBar)this.bannerModule).setRenderImage( false );
		
		// The path label appears only when an item is selected, and the object type is overwritten
		// before getProperties so that the properties request uses the stored-search type.
		if ( authState.selectedID != null ) {
			// Pseudo object type used for the selected item in the print view
			authState.objectType = BaseObject.TYPE_STORED_SEARCH;
			
			pathLabel = new WcmPathLabel( 5 );
			this.addChild( pathLabel, "pathLabel" );
			super.layout.addModule( "top", pathLabel );
			pathLabel.setPathTitle( wsSearchTemplate );
			pathLabel.setStateIcons( false );
			pathLabel.setXSLParameter( "addItemLinkUrl", false );
			pathLabel.setXSLParameter( "showID", true );
			Document dInfo = this.adp.getProperties( authState.objectStoreName, authState.selectedID,
														authState.objectType, null, false );
			// Fills "(Version {0}.{1}, {2})" with the major version, a fixed 0 and a fixed status,
			// so a major version of "3" yields "(Version 3.0, Released)"; a missing value yields
			// "(Version .0, Released)".
			WcmString wInfo = new WcmString( this.locale, "server.PrintViewModule.TitleInfo",
													"(Version {0}.{1}, {2})",
													new Object[] {
														getXPathValue( dInfo, XML_MAJOR_VERSION_NUM ),
														String.valueOf(0),
														"Released"
													} );
			pathLabel.setLabelInfo( wInfo );
		}
		
		searchCriteria.setXSLParameter( "executeData", searchState.getSearchRequest() );
		searchCriteria.setXSLParameter( "searchID", searchState.getSearchID() );
		searchCriteria.setXSLParameter( "objectStoreName", searchState.getObjectStoreName() );
		searchCriteria.setXSLParameter( "readonlyView", true );
		searchCriteria.setXSLParameter( "showSearchIn", true );
		searchCriteria.setXSLParameter( "showTime", searchState.getShowTime() );
		
		// The XML is set in every case, but the criteria module is added to the layout only when a
		// definition exists.
		searchCriteria.setXML( searchState.getDefinition() );
		if ( searchState.getDefinition() != null ) {
			this.addChild( searchCriteria, "searchCriteria" );
			super.layout.addModule( "top", searchCriteria );
		}

		listView = new WcmSearchPrintViewContentsListView();
		this.addChild( listView, "resultsListview" );
		super.layout.addModule( "top", listView );
		// The list view's events are routed back through this module's event URL.
		listView.setXSLParameter( "parentEventURL", getEventUrl() );
		listView.setEnableSorting( true );
		
		// A sort column already on the list view is kept; otherwise the search state's property is
		// used, and if that is null, the literal default applies.
		if ( listView.getSortColumn() == null ) {
			if ( searchState.sortProperty == null ) {
                listView.setSortColumn("!");  // default sort column
			} else {
				listView.setSortColumn( searchState.sortProperty );
			}
		}
		
		// Keep a sort direction already set on the list view
		Boolean dir = (Boolean)listView.getModuleProperty( KEY_DIRECTION );
		// A null sortDirection property means no direction has been chosen yet, so the search
		// state's order is applied.
		if ( dir == null ) listView.setSortOrder( searchState.sortOrder );
		listView.setShowItemsFound( true );
		listView.setXSLParameter( "showInfoLink", false );
		listView.setXSLParameter( "addItemLinkUrl", false );
		listView.setXSLParameter( "headerClass", "wcmPlainPrintView" );
		listView.setShowRankingColumn( searchState.showRanking );
		
		WcmObjectStorePrefs osPrefs;
		// Name properties and magazine settings come from the preferences of the object store that
		// was searched.
		osPrefs = config.getObjectStorePrefs( searchState.getObjectStoreName() );
		listView.setFolderNameProperty( osPrefs.getFolderNameProperty() );
		listView.setDocumentNameProperty( osPrefs.getDocumentNameProperty() );
		listView.setCustomObjectNameProperty( osPrefs.getCustomObjectNameProperty() );
		
		// Mode 1 shows the search's own columns, labels and alignments; any other mode, including
		// the 2 forced by summaries, uses the magazine properties and format.
		if ( getListViewMode() == 1 ) {
			listView.setDetailedView( true );
			listView.setDisplayedProperties( searchState.getPropertyNames() );
			listView.setColumnLabels( searchState.getPropertyLabels() );
			listView.setColumnAlignments( searchState.getColumnAlignments() );
		} 
		else {
			listView.setDetailedView( false );
			listView.setDisplayedProperties( osPrefs.getMagazineProps() );
			listView.setShowSummary( searchState.showSummary );
			listView.setMagazineViewFormatString( osPrefs.getMagazineFormatString( this.locale ) );
		}
		
		listView.setVersionStatusLabels( adp.getVersionStatusLookups( searchState.getObjectStoreName() ) );
		
		// Gives the list view a result document before any request; onStartPage replaces it with
		// the printed results.
		listView.dResults = EMPTY_XML_DOCUMENT;
		listView.objectStoreName = searchState.getObjectStoreName();
		
		// Called last, so the superclass initialization sees every child added above.
		super.initialize();
	}
	
	/**
	 * gets the list view mode: summary mode when summaries are shown, otherwise the user's common preferences.
	 * @throws Exception
	 * @return int
	 */
	protected int getListViewMode() throws Exception {
		// Showing summaries forces mode 2 regardless of the user's preference.
		if ( searchState.showSummary ) return 2;
		
		else 
			return config.getCommonPrefs().getListViewMode();
	}
	
	/**
	 * Initializes the listView when started.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse 
	 * @exception Exception
	 */
	public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception {
		// Results are read again from the search state on each page start; a null value falls back
		// to the empty placeholder document.
		listView.dResults = this.searchState.printResults;			
		if (listView.dResults != null) {
			listView.setXML( listView.dResults );
		} else {
			listView.setXML( EMPTY_XML_DOCUMENT );
		}
		super.onStartPage( request, response );		
	}
	
	/**
	 * Returns the text of the first node the query matches, or an empty string when there is no
	 * match or any exception is thrown.
	 */
	private String getXPathValue( Document dXML, String xQuery ) {
		String xValue = "";
		Element eNS = this.createNamespace( dXML );
		try {
			Node nValue =  WcmXPathUtil.getNode( dXML, xQuery, eNS );
			xValue = nValue.getNodeValue();
			
		} catch (Exception e) {}
		return xValue;
	}
	
	/**
	 * The returned element exists only to carry the xmlns:wcm binding used to resolve the wcm
	 * prefix in the XPath query; it is never added to the document.
	 */
	private Element createNamespace( Document dXML ) {
		Element eNamespace = dXML.createElement( "ns" );
		eNamespace.setAttribute( XML_NAMESPACE_NAME, XML_NAMESPACE_URI );
		return eNamespace;
	}
	
    /**
     * Look up user names for Created By and Modified By properties 
     * since we need to display user names, not symbolic names, and
     * look up the names of the properties used in the search conditions.
     *
     * @exception Exception
     */
	private void configureUserNamesAndPropertyNames() throws Exception {
		// Without a search definition, nothing is looked up.
		if ( this.searchState.definition != null ) {
			NodeList nl = this.searchState.definition.getElementsByTagName( "propdesc" );
			Set users = new HashSet();
			
			for (int i = 0, n = nl.getLength(); i < n; i++) {
				Element e = (Element)nl.item( i );
				String symName = e.getAttribute( "symname" );
				// Only conditions on the Creator or LastModifier property carry user names as
				// their literal values.
				if ( symName != null && ( symName.equals( "Creator" ) || symName.equals( "LastModifier" ) ) ) {
					// The literal is read from the propdesc element's grandparent, which the
					// definition's structure holds as the condition element.
					Element parent = (Element)e.getParentNode().getParentNode();
					String lit = WcmXMLUtil.getChildElementText( parent, "literal" );
					if ( lit != null && lit.length() != 0 ) {
						users.add( lit );
					}
				}
			}
			// The set removes duplicates, so two conditions on Creator with the same literal give
			// a single lookup entry.
			DisplayNameUtil.lookupDisplayNames( users, this.ds );

			// The symbolic names of all where-properties are collected, and a duplicate name is
			// looked up once.
			NodeList nl2 = this.searchState.definition.getElementsByTagName( "whereprop" );
			Set props = new HashSet();
			for (int i = 0, n = nl2.getLength(); i < n; i++) {
				Element e = (Element)nl2.item( i );
				props.add( e.getAttribute( "symname" ));
			}
			// Property names are resolved within the object store recorded in the search state.
			PropertyNameUtil.lookupPropertyNames( props, this.ds, this.searchState.objectStoreName );
		}
	}
	
	/**
     * Creates the <code>PrintViewLayout</code> as the layout of this module.
     * @return WcmLayout
     */
	protected WcmLayout createLayout() {
		// renderLayout casts the layout to PrintViewLayout, so this method must keep returning
		// that type.
		return new PrintViewLayout();
	}
	
	/**
     * Renders to the browser.
     * @param out Writer
     * @exception Exception
     */
	protected void renderLayout( Writer out ) throws Exception {
		// Lookups run immediately before rendering, so the resolved names are in the data store
		// when the layout writes its output.
		this.configureUserNamesAndPropertyNames();
		((PrintViewLayout)super.layout).render( out );
	}
}
