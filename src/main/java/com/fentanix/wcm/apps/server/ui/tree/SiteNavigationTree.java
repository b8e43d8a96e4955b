package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.wcm.apps.server.presentation.ui.TreeView;
import com.fentanix.wcm.apps.server.util.sitenavigation.PageNodeInfo;
import com.fentanix.wcm.apps.server.util.sitenavigation.RootDescriptorInterface;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a site navigation tree from the pageinfo section of page files. Parsed documents and root
 * descriptors are cached in static maps shared by all instances.
 */
public abstract class SiteNavigationTree extends TreeView
{

	/* We don't need to maintain more than one copy of this null Boolean */
	protected static final Boolean nullEntry = Boolean.FALSE;
	
	/* One Document for each page used */
	protected static Map xmlDocMap = new Hashtable();
	
	/** Map of root descriptors by page name */
	protected static Map pageDescriptors = new Hashtable();

	/* List of WcmTreeNodes */
	protected List treeNodes;

	/*
	 * Key for accessing the cached tree data. This key is supplied in the page xml file. If there is no page level XML,
	 * the key falls back on using a single key 'treeNodeKey'. This enables the cached tree data to be shared across
	 * multiple pages
	 */
	protected String treeNodeKey = "treeNodeKey";

	/* Set to true if we find valid child page data */
	protected boolean pageInfoDetected = false;

	/**
	 * Always call super.initialize() FIRST!
	 */
	public void initialize() throws Exception
	{
		super.initialize();

		// The key may come from the page XML, so pages that name the same key share one cached
		// node list.
		treeNodeKey = getTreeNodeKey();

		// See if we've a tree nodes cache.
		treeNodes = (List)getWindowProperty(treeNodeKey);
		// The empty list is stored before initializeTree runs, so the nodes loadPageInfo adds land
		// in the cached list. If the list stays empty, later calls still find it cached and do not
		// retry, and pageInfoDetected stays false.
		if (treeNodes == null)
		{
			// Create the cache.
			treeNodes = new ArrayList();
			setWindowProperty(treeNodeKey, treeNodes, false);

			initializeTree();
		}

		if (treeNodes != null && treeNodes.size() > 0)
		{
			// Add our nodes to the tree.
			addRootNodes(treeNodes);

			// Honor the collapsed state of the nodes.
			setHonorCollapsed(true);

			pageInfoDetected = true;
		}
	}

	public Document getXMLDoc(String pageName) throws Exception
	{
		Document pageXML = null;

		// See if we've in the cache yet.
		Object cachedObject = xmlDocMap.get(pageName);

		// xmlDocMap is a Hashtable, which cannot hold null, so a page with no readable pageinfo is
		// stored as the nullEntry marker. That marker matches neither branch, so null is returned
		// without reading the file again.
		if (cachedObject instanceof Document)
		{
			pageXML = (Document)cachedObject;
		}
		else if (cachedObject == null)
		{
			// Not cached so try to extract it.
			Document parsedDoc = extractPageXML(pageName);
			if (parsedDoc != null)
			{
				// Cache it.
				pageXML = parsedDoc;
				xmlDocMap.put(pageName, pageXML);
			}
			else
			{
				// Remember the miss so the page is not read again.
				xmlDocMap.put(pageName, nullEntry);
			}
		}

		return pageXML;
	}

	/**
	 * Gets the key of the cached tree nodes from the page XML. Subclasses may override.
	 */
	protected String getTreeNodeKey() throws Exception
	{
		Document pageXML = getXMLDoc(getController().getPageName());
		String key = "treeNodeKey";
		if (pageXML != null)
		{
			try
			{
				key = WcmXMLUtil.getChildElementText(pageXML.getDocumentElement(), "treenodekey");
			}
			catch (Exception e)
			{
				// A failed lookup gives null rather than the default key.
				key = null;
			}

		}

		return key;
	}

	/**
	 * Subclass should override to specify custom initialization for the tree.
	 */
	protected void initializeTree()
	{
		// Load the node info for each root page. All info is cached.
		List pageNames = getRootPageNames();
		// A failing page is printed and skipped. Any nodes it added before failing stay in the
		// tree.
		for (int i = 0; i < pageNames.size(); i++)
		{
			try
			{
				loadPageInfo((String)pageNames.get(i));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets a properly formatted anchor object for the supplied node. Prepends the base url if the node URL starts
	 * with '?'.
	 * 
	 * @param pni
	 * @return
	 * @throws Exception
	 */
	protected WcmAnchor getNodeAnchor(PageNodeInfo pni) throws Exception
	{
		String anchorHrefUrl = pni.nodeURL;

		// If the URL does not begin with the token, assume the URL is a complete
		// portal URL and return a simple anchor containing the URL. If it DOES
		// contain the token, the URL will have to be modified.
		if (pni.nodeURL.startsWith("?"))
		{
			// Example: nodeURL "?a=1" with base URL "b" gives "b?a=1". A URL starting with '?'
			// takes precedence over isPageSwitch.
			StringBuffer anchorHref = new StringBuffer();
			anchorHref.append(getBaseUrl());
			anchorHref.append(pni.nodeURL);

			// Set the HREF to the value of the anchorHref.
			anchorHrefUrl = anchorHref.toString();
		}
		else if (pni.isPageSwitch)
		{
			anchorHrefUrl = getPageUrl(pni.nodeURL, null);
		}

		WcmAnchor anchor = new WcmIconAnchor(anchorHrefUrl, pni.nodeLabel, pni.iconURL);

		return anchor;
	}

	/**
	 * Loads the pageinfo elements within the supplied page into the tree.
	 * 
	 * @param pageName
	 * @throws Exception
	 */
	protected void loadPageInfo(String pageName) throws Exception
	{
		Document pageDoc = null;
		try
		{
			pageDoc = getXMLDoc(pageName);
		}
		catch (Exception getExc)
		{
			getExc.printStackTrace();
		}

		if (pageDoc != null)
		{

			NodeList rootPageInfos = pageDoc.getElementsByTagName("rootdescriptor");

			// Dynamically instantiate all common and app specific page infos.
			for (int pi = 0; pi < rootPageInfos.getLength(); pi++)
			{
				Element pageInfo = (Element)rootPageInfos.item(pi);
				String className = WcmXMLUtil.getElementText(pageInfo);
				// The element text is a class name, created through its public no-argument
				// constructor, and it must implement RootDescriptorInterface. pageDescriptors
				// keeps one entry per page, so when a page has several rootdescriptor elements the
				// last one wins.
				RootDescriptorInterface descimp = (RootDescriptorInterface)Class.forName(className).newInstance();

				// Store the root page info by name for use during page initialization.
				pageDescriptors.put(pageName, descimp);

				// Configure.
				descimp.configurePage(getController(), this);

				// Get the page info.
				PageNodeInfo pni;
				WcmTreeNode pageNode = null;

				pni = descimp.getPageInfo();
				WcmAnchor anchor = getNodeAnchor(pni);

				pageNode = new WcmTreeNode(anchor, pni.nodeKey);
				// Root nodes start collapsed, and initialize makes the tree honor that state.
				pageNode.setCollapsed(true);

				// Add a handle to the page info as user data.
				pageNode.setUserData(descimp);

				// Store root nodes.
				treeNodes.add(pageNode);

				// Get the children, if any.
				try
				{
					// If loading the views fails, the root node stays, along with any children
					// added before the failure.
					List pageViews = descimp.getPageViews();

					if (pageViews != null)
					{
						// Create child nodes.
						for (int v = 0; v < pageViews.size(); v++)
						{
							PageNodeInfo view = (PageNodeInfo)pageViews.get(v);

							anchor = getNodeAnchor(view);

							pageNode.addChild(new WcmTreeNode(anchor, view.nodeKey));
						}
					}
				}
				catch (Exception configExc)
				{
					configExc.printStackTrace();
				}
			}
		}
	} // end loadPageInfo()

	/**
	 * Reads the pageinfo element of the supplied page file into a document.
	 */
	protected Document extractPageXML(String pageName)
	{
		Document doc = null;
		BufferedReader reader = null;

		try
		{
			String baseLocalPath = (String)getDataStore().getValue("global.baseLocalPath");
			String fullFilePath = baseLocalPath + File.separator + pageName;

			FileReader input;

			input = new FileReader(fullFilePath);
			reader = new BufferedReader(input);

			boolean done = false;
			boolean inPageInfo = false;
			StringBuffer contents = new StringBuffer();

			// Only the first pageinfo block is kept. The start tag must begin a trimmed line, the
			// end tag must stand alone on its line, and reading stops after the end tag. If no
			// start tag is found, contents stays empty and null is returned.
			while (reader.ready() && !done)
			{
				String line = reader.readLine();
				/*
				 * There may be whitespace preceding the tag, so trim; match with startsWith because the tag
				 * may carry attributes on the same line.
				 */
				if (line.trim().startsWith("<pageinfo"))
				{
					inPageInfo = true;
				}

				if (inPageInfo)
				{
					contents.append(line);
					contents.append("\n");
				}

				// Back to trim + equals because this indicates the end of the pageinfo node
				if (line.trim().equals("</pageinfo>"))
				{
					inPageInfo = false;
					done = true;
				}
			}

			if (contents.length() > 0)
			{
				doc = WcmXMLUtil.getDocumentFromString(contents.toString());
			}
		}
		catch (Exception e)
		{
			// The page has no readable pageinfo; no document is returned.
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException closeExc)
				{
					closeExc.printStackTrace();
				}
			}
		}

		return doc;
	}

	/**
	 * Subclass should override to specify custom page values.
	 */
	protected List getRootPageNames()
	{
		// By default only the current page is a root.
		List roots = new ArrayList(1);

		roots.add(getController().getPageName());

		return roots;
	}

} // end class SiteNavigationTree
