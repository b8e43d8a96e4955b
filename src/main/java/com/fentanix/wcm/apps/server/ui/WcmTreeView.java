/*
 * Builds a navigation tree whose roots come from configured page views and their root descriptor
 * classes, then caches the root node list as a window property. initialize must run first: it sets
 * the controller, which getTreeNodeKey needs, and it builds the tree only when no cached roots
 * exist, going through getRootPageNames, loadPageInfo and processPageDescriptors. At page start,
 * the root whose id prefixes the selected id is expanded, and each root's descriptor may add
 * runtime views. The node type, the selection state and whether action links are drawn all depend
 * on the node id prefixes and on state set during initialize.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.TreeView;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.sitenavigation.PageNodeInfo;
import com.fentanix.wcm.apps.server.util.sitenavigation.RootDescriptorInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmTreeView extends TreeView
{
	public static final String PANEL_NODE_ID_PREFIX = "panel_";
	public static final String ACTION_NODE_ID_PREFIX = "action_";
	
	protected String baseUrl;
	protected List rootPages = new ArrayList();
	protected List rootTreeNodes;
	/**
	 * Set to true only when initialize finds root nodes; it makes onStartPage expand and extend
	 * roots and makes getNodeType return 0 for non-action nodes.
	 */
	protected boolean pageInfoDetected = false;
	
	protected WcmController controller;
	
	/**
	 * Taken from the current command call on each initialize; a value equal to "true", ignoring
	 * case, suppresses action links.
	 */
	protected String removeAction = null;

	public WcmTreeView()
	{ }
	
	/**
	 * Root nodes are cached per window under the tree-node key, so the tree is built only on the
	 * first initialize for that key; an empty list (left by a page tree that has none, such as an
	 * info page's) is built again.
	 */
	public void initialize() throws Exception
	{
		super.initialize();
		
		// Must be assigned before getTreeNodeKey, which reads the page name from it.
		controller = getController();
		
		String treeNodeKey = getTreeNodeKey();
		rootTreeNodes = (List)getWindowProperty(treeNodeKey);
		
		if (rootTreeNodes == null || rootTreeNodes.isEmpty())
		{
			rootTreeNodes = new ArrayList();
			// The list is registered under the key before initializeTree appends nodes to
			// rootTreeNodes.
			setWindowProperty(treeNodeKey, rootTreeNodes, false);
			initializeTree();
		}
		
		if (rootTreeNodes != null && rootTreeNodes.size()>0)
		{
			addRootNodes(rootTreeNodes);
			setHonorCollapsed(true);
			pageInfoDetected = true;
		}
		
		baseUrl = getBaseUrl();
		
		// The command call is looked up in window properties first and then in the data store;
		// removeAction is reset so a value from an earlier request is not kept.
		CommandCall cc = (CommandCall)getController().getWindowProperty("_COMMAND");
		if (cc == null)
		{
			cc = (CommandCall)getController().getDataStore().getValue("_COMMAND");
		}
		
		removeAction = null;
		if (cc != null)
		{
			removeAction = cc.getRemoveAction();
		}
	}
	
	protected WcmAnchor getNodeAnchor(PageNodeInfo pageInfo) throws Exception
	{
		// A query-only URL is joined to the base URL, so nodeURL "?view=2" with base "/app" gives
		// "/app?view=2"; a page switch is resolved through getPageUrl, and any other URL is used
		// as given.
		String url = pageInfo.nodeURL;
		if( pageInfo.nodeURL.startsWith("?") )
		{
			url = getBaseUrl() + pageInfo.nodeURL;
		}
		else if(pageInfo.isPageSwitch)
		{
			url = getPageUrl(pageInfo.nodeURL,null);
		}
		WcmIconAnchor anchor = new WcmIconAnchor(url,pageInfo.nodeLabel,pageInfo.iconURL);
		return anchor;
	}
	
	protected void loadPageInfo(String pageName) throws Exception
	{
		PrimaryView page = PrimaryViewConfiguration.getConfiguredPageByURL(pageName);
		
		if (page != null)
		{
			String[] descriptors = page.getRootDescriptors();
			// A page without root descriptors gets one collapsed node that links to the page,
			// shows its localized label and uses the page id.
			if((descriptors == null) || (descriptors.length == 0))
			{
				String pageURL = page.getURL();
				String linkURL = getPageUrl(pageURL);
				PrefsLabel label = page.getLabel();
				String id = page.getId();
				WcmAnchor rootAnchor = new WcmIconAnchor(linkURL, label.getResource(locale), null);
				WcmTreeNode pageNode = new WcmTreeNode(rootAnchor, id);
				pageNode.setCollapsed(true);
				rootTreeNodes.add(pageNode);
			}
			else
			{
				processPageDescriptors(descriptors, page);
			}
		}
	}

	private void processPageDescriptors(String[] descriptors, PrimaryView page) throws Exception
	{
		for(int n = 0;n < descriptors.length;n++)
		{
			String pageURL = page.getURL();
			String rootDescriptorClass = descriptors[n];
			// Each entry is a class name created through its no-arg constructor; a failure here
			// leaves loadPageInfo and is caught per page in initializeTree, so later descriptors
			// of that page are skipped.
			RootDescriptorInterface descriptor = (RootDescriptorInterface)Class.forName(rootDescriptorClass).newInstance();
			descriptor.setRootURL(pageURL);
			descriptor.configurePage(controller,this);
			
			WcmAnchor rootAnchor = null;
			PageNodeInfo pageInfo = descriptor.getPageInfo();
			String id;
			
			// With no page info from the descriptor, the root falls back to the page's own URL,
			// label and id.
			if(pageInfo == null)
			{
				String linkURL = getPageUrl(pageURL);
				PrefsLabel label = page.getLabel();
				id = page.getId();
				rootAnchor = new WcmIconAnchor(linkURL, label.getResource(locale), null);
			}
			else
			{
				rootAnchor = getNodeAnchor(pageInfo);
				id = pageInfo.nodeKey;
			}
			
			WcmTreeNode pageNode = new WcmTreeNode(rootAnchor, id);
			pageNode.setCollapsed(true);
			// The descriptor is kept on the node so that onStartPage can ask it for runtime views.
			pageNode.setUserData(descriptor);
			rootTreeNodes.add(pageNode);
			
			// If listing sub-views fails, the root node already added stays in the tree without
			// children.
			try
			{
				List subViews = descriptor.getPageViews();
				if(subViews != null)
				{
					for(int i = 0;i < subViews.size();i++)
					{
						PageNodeInfo pageNodeInfo = (PageNodeInfo)subViews.get(i);
						WcmAnchor anchor = getNodeAnchor(pageNodeInfo);
						WcmTreeNode subNode = new WcmTreeNode(anchor,pageNodeInfo.nodeKey);
						pageNode.addChild(subNode);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void initializeTree()
	{
		List pageNames = getRootPageNames();
		for(int i=0; i<pageNames.size(); i++)
		{
			// Each page is loaded on its own, so one page's failure does not stop the others.
			try
			{
				String pageName = (String)pageNames.get(i);
				loadPageInfo(pageName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	protected String getTreeNodeKey() throws Exception
	{
		String pageName = controller.getPageName();
		PrimaryView page = PrimaryViewConfiguration.getConfiguredPageByURL(pageName);
		if (page != null)
		{
			String treeNodeKey = page.getTreeNodeKey();
			if (treeNodeKey != null)
			{
				return treeNodeKey;
			}
		}
		// Every page without its own key shares this one cache entry.
		return "defaultTreeNodeKey";
	}

	public void addRootPage(String pageName)
	{
		rootPages.add(pageName);
	}
	
	protected List getRootPageNames()
	{
		// Uses the current page as the root page if no rootPages have been defined.
		if( rootPages.size()==0)
		{
			List retVal = new ArrayList();
			retVal.add(getController().getPageName());
			return retVal;
		}
		return rootPages;
	}
	
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(pageInfoDetected && selectedID != null)
		{
			List rootNodes = getRootNodes();
			
			Iterator i = rootNodes.iterator();
			
			while (i != null && i.hasNext())
			{
				WcmTreeNode rootNode = (WcmTreeNode)i.next();

				String currentRootNodeId = rootNode.getID();
				// Prefix match: a root with id "site" is expanded when "site/news" is selected.
				if (selectedID.startsWith(currentRootNodeId))
				{
					rootNode.setCollapsed(false);
				}
				
				RootDescriptorInterface descriptor = (RootDescriptorInterface)rootNode.getUserData();
				if(descriptor != null)
				{
					descriptor.addRunTimeViews(getController(),this,rootNode);				
				}
			}		
		}
		
	    super.onStartPage(request, response);
	}
	
	protected int getNodeType(WcmTreeNode node, int depth)
	{
		String sID = node.getID();
		boolean isAction = sID.startsWith(ACTION_NODE_ID_PREFIX);
		// At depth 1, the first child's id decides the type instead of the node's own id.
		if( depth==1 )
		{
			List children = node.getChildren();
			if( children.size()>0 )
			{
				WcmTreeNode child = (WcmTreeNode)children.get(0);
				String testID = child.getID();
				isAction = testID.startsWith(ACTION_NODE_ID_PREFIX);				
			}
		}
		
		int result;
		
		if (isAction) 
			result = 1;
		else if(pageInfoDetected)
			result = 0;
		else if (wizardMode)
			result = 2;
		else
			result = 3;

		return result;
	}
	
	protected boolean isSelected(WcmTreeNode node, int depth)
	{
		String nodeID = node.getID();
		String selectedID = getSelectedNode();
		boolean result = selectedID!=null && selectedID.equals(nodeID); 
		// A collapsed depth-1 node counts as selected when the selected id starts with its id, so
		// the root stands in for its hidden child.
		if( depth==1 && node.isCollapsed() && selectedID!=null )
		{
			result = selectedID.startsWith(nodeID);
		}
		return result;
	}
	
	protected void renderActionLink(Writer w, int depth, WcmAnchor a) throws Exception
	{
		// compareToIgnoreCase returns 0 for "TRUE" or "true", which skips the link; null or any
		// other value renders it.
		if( removeAction==null || removeAction.compareToIgnoreCase("true")!=0 )
			super.renderActionLink(w, depth, a);
	}

}
