package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLTreeModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Renders the browse tree as inline JavaScript: a custom_icons map, a nested TREE_ITEMS array and
 * a list of toggle and select calls. All three are keyed by one running node index, which must
 * match the node numbering used by TreeModule.js.
 */
public class BrowseTreeModule extends WcmUiModule
{

	public static WcmString pathLabel = new WcmString("server.BrowseTreeModule.path", "Path");

	/** Cache lookup key for the cached tree XML. */
	public static final String treeModuleCache = "_TREE_MODULE_CACHE_";
	/** Cache lookup key for the cached object stores only flag. */
	public static final String showObjectStoresOnlyCache = "_SHOW_OBJECT_STORES_ONLY_CACHE_";

	/** Cache lookup key for the cached root node id. */
	public static final String rootNodeCache = "_ROOT_NODE_CACHE_";

	private boolean keepOpen = false;

	private String selectedId;

	private String selectedTab;

	private String jumpUrl;

	private String childrenUrl;

	private WcmNavigationDataProvider dp;

	public void initialize() throws Exception
	{
		// dp must be set before render, because getXMLTreeModule reads the tree document from it.
		dp = (WcmNavigationDataProvider)queryDataProvider(WcmNavigationDataProvider.class.getName());

		super.initialize();

		setJSP("apps/tree/BrowseTreeModuleJSP.jsp");
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmModule#onStartPage(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void onStartPage(HttpServletRequest req, HttpServletResponse res)
		throws Exception
	{
		// Let the super do its thing first.
		super.onStartPage(req, res);

		// These values are copied into fields on each request, and render and the URL helpers read
		// the fields. So render relies on onStartPage having already run for the same request.
		selectedId = (String)getModuleProperty("selectedId");
		selectedTab = getSelectedTab();
		jumpUrl = getItemEventUrl();
		childrenUrl = getChildItemEventUrl();
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmModule#render(java.io.Writer)
	 */
	public void render(Writer writer) throws java.lang.Exception
	{
		// We have to create an index variable for the tree, icon nodes, and anchor nodes. This index is not exposed.
		// It is an index across the entire tree, just as it is written in the tree item strings.
		int i = 0;

		// All three buffers are built in one pass and written in this order. custom_icons and
		// TREE_ITEMS are defined before the tree is created, and onloadToken calls trees[0] only
		// after that, then closes the script.
		StringBuffer treeImageList = new StringBuffer();
		StringBuffer treeData = new StringBuffer();
		StringBuffer onloadToken = new StringBuffer();

		// From this point on, the code is completely dependent upon the output
		// from the tree template and TreeModule.js for positioning and labeling
		// icons. If any changes are made in the template and/or TreeModule.js,
		// then this code should also be changed and tested carefully.

		treeImageList.append("<script language='JavaScript1.2' src='js/TreeModule.js'>");
		treeImageList.append("</script>");
		treeImageList.append("<script language='JavaScript1.2'>");

		// A null flag counts as false below, so toggled object stores expand their folders inline
		// unless the flag was explicitly set to true.
		Boolean showObjectStoresOnlyCache = (Boolean)getModuleProperty(BrowseTreeModule.showObjectStoresOnlyCache);

		// Open the custom icons array. This set the custom_icon list to
		// whatever icon references are included between the curly brackets.
		treeImageList.append("var custom_icons = {");

		treeData.append("var TREE_ITEMS = [");

		// Create the first node using the path label in the module's locale.
		treeData.append("[\"");
		treeData.append(pathLabel.toString(this.locale));
		// Everything after this comma is a child of the path node, so the object stores, or the
		// single folder, follow directly.
		treeData.append("\", null,");

		List objectstoreNodes = null;

		WcmDocumentImpl treeDocument = getXMLTreeModule();

		Document treeDoc = treeDocument.getThis();

		// See if we have a root node cache
		String _rootNodeCache = (String)getModuleProperty(rootNodeCache);

		// With a cached root node, only that object store or folder is rendered. Without one,
		// every object store in the document is rendered.
		if (_rootNodeCache != null)
		{
			if (WcmValidate.isGUID(_rootNodeCache))
			{
				// If the rootnodecache is a GUID, it could be a folder inside of an object store.
				// Run the select to see.
				// If this select returns null, the guid is not a folder and nothing is rendered here.
				Element folderNode = treeDocument.getElement("//wcm:folder[wcm:id = '" + _rootNodeCache + "']");
				// In the folder branch objectstoreNodes stays null, so the object store loop below
				// is skipped and only this folder and its subtree are written.
				if (folderNode != null)
				{
					// This is a folder guid
					// Find the objectstore associated with the folder node and use it to generate
					// a break in the tree, at which point all children of the selected node will be generated.
					Element objectstoreNode = treeDocument.getElement(folderNode,
																	  "/ancestor-or-self::wcm:objectstore");
					if (objectstoreNode != null)
					{
						// Get the objectstore name and id.
						String id = XMLNodeUtil.getChildNodeText(objectstoreNode, "id");
						String name = XMLNodeUtil.getChildNodeText(objectstoreNode, "name");

						// Make it viewable by end user.
						String urlEncodedName = WcmEncodingUtil.encodeLabel(name);

						// Put the folder into an array suitable for passing to node renderer
						List folderArray = new ArrayList(1);
						folderArray.add(folderNode);

						// Render only the indicated folder; the object store's id and name
						// are used for the folder URLs.
						i = renderSubNodes(i,
											treeImageList,
											treeData,
											onloadToken,
											id,
											name,
											urlEncodedName,
											folderArray);

					}
				}
			}
			else // The root node cache is not a GUID, so it names an object store.
			{
				// Return the node as it exists within the models:objectstore element.
				Element rootNode = treeDocument.getElement("//wcm:objectstore[wcm:name = '" + _rootNodeCache + "']");
				objectstoreNodes = new ArrayList(1);
				objectstoreNodes.add(rootNode);
			}
		}
		else
		{
			objectstoreNodes = XMLNodeUtil.getSelectNodeList(treeDoc.getDocumentElement(),
															 "/objectset/objectstore");
		}

		// If there are any object stores.
		if (objectstoreNodes != null)
		{
			// Each object store takes the next index, and its icon, toggle and select calls use
			// that same value, so its first child starts at i + 1.
			for (int j = 0, x = objectstoreNodes.size(); j < x; j++)
			{
				// Adjust the index.
				++i;

				Node objectstoreNode = (Node)objectstoreNodes.get(j);

				String id = XMLNodeUtil.getChildNodeText(objectstoreNode, "id");
				String name = XMLNodeUtil.getChildNodeText(objectstoreNode, "name");
				String urlEncodedName = WcmEncodingUtil.encodeLabel(name);

				// Get the custom icon for the object store node.
				Node iconNode = XMLNodeUtil.getChildNode(objectstoreNode, "icon");
				// Icon keys have the form icon_N for node index N. For example, the first object
				// store that has an icon produces 'icon_1'.
				if (iconNode != null)
				{
					String iconPath = XMLNodeUtil.getNodeText(iconNode);

					// Write the new custom icon to the list.
					treeImageList.append("'icon_");
					treeImageList.append(i);
					treeImageList.append("'  : '");
					treeImageList.append(escapeJavaScript(iconPath));
					treeImageList.append("',");
				}

				// Create application link. Include URL along with object
				// store type and mode.
				treeData.append("[\"");
				treeData.append(escapeJavaScript(name));
				treeData.append("\",");
				treeData.append("\"");

				// Create the url for the jump to delegate.
				renderObjectStoreUrl(treeData, jumpUrl, urlEncodedName, false);

				treeData.append("\"");

				// Process rendertoggle on object stores element.
				Node objectstoreToggleNode = XMLNodeUtil.getChildNode(objectstoreNode, "toggle");

				if (objectstoreToggleNode != null)
				{
					onloadToken.append("trees[0].toggle(");
					onloadToken.append(i);
					onloadToken.append(");");
				}

				// This is for decorating the selected object store.
				if (selectedId != null)
				{
					// Both id and name are compared, ignoring case. Every node that matches gets
					// its own select call.
					if (id.equalsIgnoreCase(selectedId) || name.equalsIgnoreCase(selectedId))
					{
						onloadToken.append("trees[0].select(");
						onloadToken.append(i);
						onloadToken.append(");");
					}
				}

				// Get the folders element.
				Node foldersNode = XMLNodeUtil.getSelectNode(objectstoreNode, "/folders");

				// If a node should be decorated with the rendertoggle attribute
				// and the ShowObjectStoresOnly flag is not set to true....
				if (objectstoreToggleNode != null &&
					(showObjectStoresOnlyCache == null || !showObjectStoresOnlyCache.booleanValue()))
				{
					ArrayList folderNodes = XMLNodeUtil.getSelectNodeList(foldersNode, "/folder");
					if (folderNodes != null)
					{
						treeData.append(",");

						// Toggled object stores render their folders inline. The comma above separates
						// the store's URL from its first folder array, and the loop continues from the
						// index renderSubNodes returns.
						i = renderSubNodes(i,
											treeImageList,
											treeData,
											onloadToken,
											id,
											name,
											urlEncodedName,
											folderNodes);
					}
				}
				else
				{
					// The folders collection is here which means it is a leaf node with children.
					if (foldersNode != null)
					{
						// A node that is not expanded gets one unlabeled placeholder child, [null,
						// "url"]. The placeholder still takes an index, so ++i keeps later indices
						// aligned. With a folders element it links to the jump URL in toggle mode;
						// otherwise it links to the children URL.
						treeData.append(", [null, \"");

						// Render the jump URL where applicable
						renderObjectStoreUrl(treeData, jumpUrl, urlEncodedName, true);

						treeData.append("\"]");

						++i;
					}
					else
					// No folders collection: the placeholder child links to the children URL.
					{
						treeData.append(", [null, \"");

						renderObjectStoreUrl(treeData, childrenUrl, urlEncodedName, false);

						treeData.append("\"]");

						++i;
					}
				}

				// Close this object store's array.
				treeData.append("]");

				// Continue with the arrays of objectstores.
				if (j != x - 1)
				{
					// Commas are written only between sibling arrays, never after the last one.
					treeData.append(",");
				}
			}
		}

		// Print out the default custom icon.
		treeImageList.append("'icon___' : 'noimage'};");

		// Close the path node array.
		treeData.append("]");

		// Close the TREE_ITEMS array here as well.
		treeData.append("];");

		// Write out the additional definition of the tree items.
		treeData.append("new tree (TREE_ITEMS, workplace_tpl, custom_icons);");

		// The operations on the tree.
		if (getKeepOpen() == true)
		{
			// keepOpen is an instance field, not a module property like the other settings, so
			// only setKeepOpen on this instance sets it.
			onloadToken.append("keepOpen();");
		}

		// Absolute last step. Close the script after the tree operations.
		onloadToken.append("</script>");

		// Write out all of the juicy code.
		writer.write(treeImageList.toString());
		writer.write(treeData.toString());
		writer.write(onloadToken.toString());

		// Release the buffers.
		treeImageList = null;
		treeData = null;
		onloadToken = null;
	}

	/**
	 * Writes each folder as a TREE_ITEMS array, recursing into toggled folders, and returns the
	 * last index used. Example: called with i = 1 for two unexpanded folders, the folders get 2
	 * and 4, their placeholders get 3 and 5, and 5 is returned.
	 */
	private int renderSubNodes(int i,
								StringBuffer treeImageList,
								StringBuffer treeData,
								StringBuffer onloadToken,
								String objectStoreId,
								String objectStoreName,
								String objectStoreNameUrlEncoded,
								List foldersNodes) throws Exception
	{
		Node classDescNode;
		String classId = null;
		for (int k = 0, y = foldersNodes.size(); k < y; k++)
		{
			// Adjust the index.
			++i;

			Node folderNode = (Node)foldersNodes.get(k);

			String id = XMLNodeUtil.getChildNodeText(folderNode, "id");
			String name = XMLNodeUtil.getChildNodeText(folderNode, "name");
			String mimeType = XMLNodeUtil.getChildNodeText(folderNode, "containerType");

			// Get the custom icon for the subfolders node.
			Node iconNode = XMLNodeUtil.getChildNode(folderNode, "icon");
			if (iconNode != null)
			{
				String iconPath = XMLNodeUtil.getNodeText(iconNode);

				// Write the new custom icon to the list.
				treeImageList.append("'icon_");
				treeImageList.append(i);
				treeImageList.append("'  : '");
				treeImageList.append(escapeJavaScript(iconPath));
				treeImageList.append("',");
			}

			// Get the class description node.
			classDescNode = XMLNodeUtil.getChildNode(folderNode, "classdesc");
			classId = null;

			if (classDescNode != null)
			{
				classId = XMLNodeUtil.getChildNodeText(classDescNode, "id");
			}

			// Create application link. Include URL along with object
			// store type and mode.
			treeData.append("[\"");
			treeData.append(escapeJavaScript(name));
			treeData.append("\",");

			treeData.append("\"");

			renderFolderUrl(treeData, jumpUrl, objectStoreId, objectStoreNameUrlEncoded, id, name, mimeType, classId, false);

			treeData.append("\"");

			// Process rendertoggle on the folder element.
			Node folderToggleNode = XMLNodeUtil.getChildNode(folderNode, "toggle");

			if (folderToggleNode != null)
			{
				onloadToken.append("trees[0].toggle(");
				onloadToken.append(i);
				onloadToken.append(");");
			}

			// This is for decorating the selected folder.
			if (selectedId != null)
			{
				if (id.equalsIgnoreCase(selectedId) || name.equalsIgnoreCase(selectedId))
				{
					onloadToken.append("trees[0].select(");
					onloadToken.append(i);
					onloadToken.append(");");
				}
			}

			// Get the folders element.
			Node foldersNode = XMLNodeUtil.getSelectNode(folderNode, "/folders");

			// If a node should be decorated with the rendertoggle attribute...
			if (folderToggleNode != null)
			{
				// Folders expand inline on the toggle element alone; unlike object stores, the
				// showObjectStoresOnly flag is not consulted here.
				ArrayList nestedFolders = XMLNodeUtil.getSelectNodeList(foldersNode, "/folder");
				if (nestedFolders != null)
				{
					treeData.append(",");
				}

				i = renderSubNodes(i,
									treeImageList,
									treeData,
									onloadToken,
									objectStoreId,
									objectStoreName,
									objectStoreNameUrlEncoded,
									nestedFolders);
			}
			else
			// Not toggled: render a placeholder child node.
			{
				// The folders collection is here which means it is a leaf node with children.
				if (foldersNode != null)
				{

					treeData.append(", [null, \"");

					renderFolderUrl(treeData,
									jumpUrl,
									objectStoreId,
									objectStoreNameUrlEncoded,
									id,
									name,
									mimeType,
									classId,
									true);

					treeData.append("\"]");

					++i;
				}
				else
				// No folders collection: the placeholder child links to the children URL.
				{
					treeData.append(", [null, \"");

					renderFolderUrl(treeData,
									childrenUrl,
									objectStoreId,
									objectStoreNameUrlEncoded,
									id,
									name,
									mimeType,
									classId,
									false);

					treeData.append("\"]");
					++i;
				}
			}

			// Close this folder's array.
			treeData.append("]");

			// Continue with the arrays of folders.
			if (k != y - 1)
			{
				treeData.append(",");
			}
		}

		return i;
	}

	private void renderFolderUrl(StringBuffer treeData,
								  String event,
								  String objectStoreId,
								  String objectStoreName,
								  String folderId,
								  String label,
								  String mimeType,
								  String classId,
								  boolean isToggleNode)
	{
		// The event URL is written as-is and every parameter starts with '&'. The result is a
		// valid query only when event already contains '?'.
		treeData.append(escapeJavaScript(event));
		renderParameters(treeData, "objectStoreName", objectStoreName);
		renderParameters(treeData, "tab", selectedTab);
		renderParameters(treeData, "objectType", "folder");
		renderParameters(treeData, "parentId", objectStoreId);
		renderParameters(treeData, "mimeType", mimeType);
		renderParameters(treeData, "id", folderId);
		// label is encoded here, while objectStoreName arrives already encoded by the caller.
		renderParameters(treeData, "label", WcmEncodingUtil.encodeLabel(label));
		if (classId != null)
		{
			renderParameters(treeData, "classId", classId);
		}
		if (isToggleNode)
		{
			renderParameters(treeData, "mode", "toggle");
		}

	}

	private void renderObjectStoreUrl(StringBuffer treeData, String event, String objectStoreName, boolean isToggleNode)
	{
		treeData.append(escapeJavaScript(event));
		renderParameters(treeData, "objectStoreName", objectStoreName);
		renderParameters(treeData, "tab", selectedTab);
		renderParameters(treeData, "objectType", "objectstore");
		if (isToggleNode)
		{
			renderParameters(treeData, "mode", "toggle");
		}

	}

	private void renderParameters(StringBuffer treeData, String key, String value)
	{
		// A null value is written as the text null, because escapeJavaScript returns null and
		// StringBuffer appends it as "null".
		treeData.append("&");
		treeData.append(key);
		treeData.append("=");
		treeData.append(escapeJavaScript(value));
	}

	/**
	 * Makes a value fit inside a single- or double-quoted JavaScript string in an inline script.
	 * Returns null for null.
	 */
	private static String escapeJavaScript(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int n = 0; n < value.length(); n++)
		{
			char c = value.charAt(n);
			// The backslash is handled together with the quotes, so an input backslash is doubled
			// and cannot combine with an escape added here.
			if (c == '\\' || c == '"' || c == '\'')
			{
				sb.append('\\').append(c);
			}
			else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++)
				{
					sb.append('0');
				}
				sb.append(hex);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmModule#cleanup()
	 */
	public void cleanup() throws Exception
	{
		// Clears the root node and object-store-only settings, so the next render shows all object
		// stores with the default flag. The selected id, URLs and tab are kept.
		setModuleProperty(rootNodeCache, null);
		setModuleProperty(showObjectStoresOnlyCache, null);
	}

	/**
	 * Sets the root node to display the tree from.
	 * 
	 * @param nodeID
	 * @throws Exception
	 */
	public void setRootNodeId(String nodeID) throws Exception
	{
		// Cache the root node id as a module property.
		setModuleProperty(rootNodeCache, nodeID);
	}

	/**
	 * Sets whether only the object stores are shown.
	 * 
	 * @param showObjectStoresOnly
	 * @throws Exception
	 */
	public void setShowObjectStoresOnly(boolean showObjectStoresOnly) throws Exception
	{
		// Cache the flag as a module property.
		setModuleProperty(showObjectStoresOnlyCache, new Boolean(showObjectStoresOnly));
	}

	/**
	 * Sets the target id to highlight in the tree.
	 * 
	 * @param _selectedId The id or name of the target object to highlight.
	 * @throws Exception
	 */
	public void setSelectedId(String _selectedId) throws Exception
	{
		setModuleProperty("selectedId", _selectedId);
	}

	/**
	 * Gets the target id to highlight in the tree.
	 * 
	 * @param _selectedId Not used.
	 * @throws Exception
	 */
	public String getSelectedId(String _selectedId) throws Exception
	{
		// The parameter is ignored; the value always comes from the selectedId module property.
		return (String)getModuleProperty("selectedId");
	}

	/**
	 * Sets the state of the tree.
	 * 
	 * @param keepOpen False: Tree rendered closed; Tree will close as new paths
	 * open. True: Tree rendered open; Tree will not collapse as new paths open.
	 * @throws Exception
	 */
	public void setKeepOpen(boolean keepOpen) throws Exception
	{
		this.keepOpen = keepOpen;
	}

	/**
	 * Gets the state of the tree.
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean getKeepOpen() throws Exception
	{
		return keepOpen;
	}

	/**
	 * Sets the URL the tree items link to.
	 */
	public void setItemEventUrl(String itemToolTip) throws Exception
	{
		// The value is stored as the eventUrl property whatever the parameter name says, and it
		// becomes jumpUrl at the next onStartPage.
		setModuleProperty("eventUrl", itemToolTip);
	}

	/**
	 * Gets the URL the tree items link to.
	 * 
	 * @return the item event URL.
	 * @throws Exception
	 */
	public String getItemEventUrl() throws Exception
	{
		return (String)getModuleProperty("eventUrl");
	}

	/**
	 * Sets the URL used to fetch the children of a tree item.
	 */
	public void setChildItemEventUrl(String itemToolTip) throws Exception
	{
		setModuleProperty("childrenUrl", itemToolTip);
	}

	/**
	 * Gets the URL used to fetch the children of a tree item.
	 * 
	 * @return the child item event URL.
	 * @throws Exception
	 */
	public String getChildItemEventUrl() throws Exception
	{
		return (String)getModuleProperty("childrenUrl");
	}

	/**
	 * Sets the tab passed in the tree item URLs.
	 */
	public void setSelectedTab(String selectedTab) throws Exception
	{
		setModuleProperty("selectedTab", selectedTab);
	}

	/**
	 * Gets the tab passed in the tree item URLs.
	 * 
	 * @return the selected tab.
	 * @throws Exception
	 */
	public String getSelectedTab() throws Exception
	{
		return (String)getModuleProperty("selectedTab");
	}

	/**
	 * Defines what the event handler should do when clicked.
	 */
	public String pathHandler() throws Exception
	{
		String openFunction = "return showTreeModule(event);";
		// The attribute values are single-quoted, so openFunction must not contain a single quote.
		// The same handler runs on click and on the context menu.
		return " id='pathHandler' oncontextmenu='" + openFunction + "' onclick='" + openFunction + "'";
	}

	public XMLTreeModule getXMLTreeModule() throws Exception
	{
		// The tree document is read from the data provider's class property under treeModuleCache
		// each time this is called.
		return XMLTreeModule.getXMLTreeModule((Document)dp.getClassProperty(BrowseTreeModule.treeModuleCache));
	}

	public String getObjectStoreJumpUrl(String objectStoreName, boolean isToggleNode) throws Exception
	{
		return getObjectStoreUrl(getItemEventUrl(), objectStoreName, isToggleNode);
	}

	public String getObjectStoreChildrenUrl(String objectStoreName, boolean isToggleNode) throws Exception
	{
		return getObjectStoreUrl(getChildItemEventUrl(), objectStoreName, isToggleNode);
	}

	private String getObjectStoreUrl(String event, String objectStoreName, boolean isToggleNode) throws Exception
	{
		// Unlike renderObjectStoreUrl, these builders return a plain URL for callers, with no
		// JavaScript escaping.
		WcmURLBuilder url = new WcmURLBuilder(event);
		url.addParameter("objectStoreName", objectStoreName, true);
		url.addParameter("tab", getSelectedTab());
		url.addParameter("objectType", "objectstore");
		if (isToggleNode)
		{

			url.addParameter("mode", "toggle");
		}

		return url.toString();
	}

	private String getFolderUrl(String event,
								 String objectStoreId,
								 String objectStoreName,
								 String folderId,
								 String label,
								 String mimeType,
								 String classId,
								 boolean isToggleNode) throws Exception
	{
		WcmURLBuilder url = new WcmURLBuilder(event);
		url.addParameter("objectStoreName", objectStoreName, true);
		url.addParameter("tab", getSelectedTab());
		url.addParameter("objectType", "folder");
		url.addParameter("parentId", objectStoreId);
		url.addParameter("mimeType", mimeType);
		if (classId != null)
		{
			url.addParameter("classId", classId);
		}

		url.addParameter("id", folderId);
		url.addParameter("label", label, true);
		if (isToggleNode)
		{
			url.addParameter("mode", "toggle");
		}

		return url.toString();
	}

	public String getFolderChildrenUrl(String objectStoreId,
										String objectStoreName,
										String folderId,
										String label,
										String mimeType,
										String classId,
										boolean isToggleNode) throws Exception
	{
		return getFolderUrl(getChildItemEventUrl(),
							objectStoreId,
							objectStoreName,
							folderId,
							label,
							mimeType,
							classId,
							isToggleNode);
	}

	public String getFolderJumpUrl(String objectStoreId,
									String objectStoreName,
									String folderId,
									String label,
									String mimeType,
									String classId,
									boolean isToggleNode) throws Exception
	{
		return getFolderUrl(getItemEventUrl(),
							objectStoreId,
							objectStoreName,
							folderId,
							label,
							mimeType,
							classId,
							isToggleNode);
	}
}
