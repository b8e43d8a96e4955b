/*
 * Describes the My Search tab and fills it at run time with links for choosing an object class to
 * search. configurePage registers the tab. addRunTimeViews empties the tab node, then adds one
 * child per class through addLink, each pointing at a getChooseClassURL result with the class
 * number and tab id appended.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.apps.server.util.WcmWorkplaceUi;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * Defines the descriptor for the My Search page.
 */
public class MySearchPageDescriptor extends WorkplacePageDescriptor {

	/**
	 * Labels for the child links; addLink turns them into text for the client locale.
	 */
	private final static WcmString wsForDocuments = new WcmString(
		"server.WcmMySearchModule.ForDocuments", "For Documents");
	private final static WcmString wsForFolders = new WcmString(
		"server.WcmMySearchModule.ForFolders", "For Folders");
	private final static WcmString wsForCustomObjects = new WcmString(
		"server.WcmMySearchModule.ForCustomObjects", "For Custom Objects");

	
	// --------------------------------------------------------------------------
	//   Members
	// --------------------------------------------------------------------------
	
	public static final String PAGE_NODE_ID = "mySearch";
	/**
	 * The tab id is also the nodeId in every child URL and the prefix of each child name, e.g.
	 * mySearch_0.
	 */
	public static final String TAB_ID = PAGE_NODE_ID;


	// ---------------------------------------------------------------------------
	// MySearchPageDescriptor
	// ---------------------------------------------------------------------------
	
	
	/** 
	 * Constructor
	 */
	public MySearchPageDescriptor() {
		super();
	}
	
	
	/** 
	 * {@inheritDoc}
	 */
	public void configurePage(WcmController ctlr, WcmAnchorTree sitePages) throws Exception {
		setPageInfo(ctlr, TAB_ID, WcmWorkplaceUi.MY_SEARCH_TAB, "MySearch.jsp", true);
	}

	/**
	 * The result stops after objectClassSelect= so the caller appends the class number; base path
	 * /wcm gives /wcm/MySearch.jsp?eventName=ChooseClass&objectClassSelect=.
	 */
	public String getChooseClassURL( WcmUiModule uiModule ) throws Exception 
	{
		StringBuffer buff = new StringBuffer( ).append( uiModule.getBasePath( ) );
		buff.append( "/" ).append( "MySearch.jsp" ).append( "?" );
		buff.append( "eventName" ).append( "=" ).append( "ChooseClass" ).append( "&" );
		buff.append( "objectClassSelect" )
			.append( "=" );
		return buff.toString( );
	}
	
	/**
	 * Override to produce custom behavior for run-time show/hide of view links.
	 */
	public void addRunTimeViews(WcmController ctlr, WcmAnchorTree sitePages,
			WcmTreeNode tabNode) throws Exception 
	{
		// Clear any children
		tabNode.clearChildren();
						
		// sitePages must be a WcmModule with a WcmWorkplaceConfig configuration, and a WcmUiModule
		// below; otherwise the casts throw ClassCastException.
		WcmSitePrefs sPrefs = 
			( ( (WcmWorkplaceConfig) ((WcmModule)sitePages).getConfiguration()).getSitePrefs() );
		
		// Object class numbers: 0 = documents, 1 = folders, 2 = custom objects
		addLink(ctlr, tabNode, TAB_ID + "_0", wsForDocuments, getChooseClassURL((WcmUiModule)sitePages) +
				 0 + "&nodeId=" + TAB_ID);

		// The documents and folders links are always added; this URL ends
		// objectClassSelect=1&nodeId=mySearch.
		addLink(ctlr, tabNode, TAB_ID + "_1", wsForFolders, getChooseClassURL((WcmUiModule)sitePages) +
				1 + "&nodeId=" + TAB_ID);
			
		// The tab ends up with two children, or three when custom objects are shown.
		if(sPrefs.getShowCustomObjects( ))
		{
			addLink(ctlr, tabNode, TAB_ID + "_2", wsForCustomObjects, getChooseClassURL((WcmUiModule)sitePages) +
					2 + "&nodeId=" + TAB_ID);
		}		
	}        

	/**
	 * Method to add navigation link 
	 */
	private void addLink(WcmController ctlr, WcmTreeNode tabNode, 
			String linkName, WcmString label, String eventURL) 
	{
		// The label is resolved here with the client locale, so the anchor receives finished text.
		WcmIconAnchor anchorNode = WcmIconAnchor.createNonLocalized(
				eventURL, label.toString(ctlr.getClientLocale()), null);
		tabNode.addChild(new WcmTreeNode(anchorNode, linkName));
	}
}
