package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.wcm.apps.server.util.prefs.PagingConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Base class for defining a client side dynamic tree.
 */
public abstract class ClientSideTree extends WcmUiModule
{
	//---------------------------------------------------------------------------------------------
	// Attributes
	//---------------------------------------------------------------------------------------------
	private static final WcmString wsNotLoggedIn = new WcmString("server.ClientSideTree.sessionTimeOut", "Your session has timed out. Please sign out and sign in again.");
	private static final WcmString wsItems = new WcmString("server.ClientSideTree.Items", "Items {0}:");
	private static final WcmString wsPrev = new WcmString("server.ClientSideTree.prev", "previous");
	private static final WcmString wsNext = new WcmString("server.ClientSideTree.next", "next");
	

	private final static String RESPONSE_MARK = "<!-- ClientSideTree response -->";
	private final static String TREE_STATE_KEY = "_treeState";
	private final static String PAGE_SIZE_KEY = "_treePageSize";
	
	/**
	 * The collator is used to compare tree items based on their labels. 
	 */
	protected final static Collator COLLATOR = Collator.getInstance();
	
	/**
	 * Map containing the tree's root attributes.  (Map is implemented as a HashMap.) 
	 * The map contains the mapping between the attribute names and attribute values.
	 */
	private Map rootAttributes = new java.util.HashMap();

	/**
	 * The page size specifies how many children are shown at each level. 
	 */
	protected int pageSize;
	
	/**
	 * The page range limits the page links shown when paging. 
	 * The pageRange specifies how many pages are shown in each direction.  
	 * Previous and Next links are only displayed if applicable. 
	 */
	protected int pageRange;
	
	/**
	 * Controller instance. This object is initialized in the initialize() method. 
	 */
	protected WcmController controller;
	//---------------------------------------------------------------------------------------------
	// Initialization
	//---------------------------------------------------------------------------------------------
	public void initialize() throws Exception
	{
		controller = getController();
		WcmDataStore ds = getDataStore();
		// The page size is stored in the data store on first use, so later initializations reuse
		// that value rather than reading the configuration again.
		Integer pageSizeObject = (Integer) ds.getValue(PAGE_SIZE_KEY);
		if (pageSizeObject == null) {
			pageSizeObject = new Integer(PagingConfig.getTreeViewPageSize());
			ds.setValue(PAGE_SIZE_KEY, pageSizeObject);
		}
		pageSize = pageSizeObject.intValue();
		pageRange = PagingConfig.getTreeViewPageRange();
		WcmHeaderModuleInterface hmi = controller.getHeaderModule();
		hmi.addJsFile("js/ClientSideTree.js");
		
		hmi.addJsTag("clientSideTree",
				"        var cstNotLoggedIn = \"" + wsNotLoggedIn.toString(locale) + "\";"
				);
		
		
	}
	
	//---------------------------------------------------------------------------------------------
	// Rendering
	//---------------------------------------------------------------------------------------------
	
	/**
	 * Gets the Map of the tree's root attributes.  (Map is implemented as a HashMap.) 
	 * The map contains the mapping between the attribute names and attribute values.
	 * @return Map of the tree's root attributes.
	 */
	 public Map getRootAttributes()
	{
		// This is the live map, so changes show up in the next render of the root.
		return rootAttributes;
	}

	/**
	 * Renders the tree's contents in the passed writer. 
	 * @see #createRootItem
	 * @see #getChildren
	 */
	public void render(Writer w) throws Exception
	{
		// The root is built only once and kept as a module property; later renders reuse it
		// together with the expanded items and current pages.
		Item root = (Item) getModuleProperty(TREE_STATE_KEY);
		if (root == null) {
			root = createRootItem();
			setModuleProperty(TREE_STATE_KEY, root);
			root.id = getName();
			root.childItems = getChildren(null);
		}
		writeRootItem(root, w);
	}
	
	//---------------------------------------------------------------------------------------------
	// Root item access
	//---------------------------------------------------------------------------------------------
	
	/**
	 * Returns the tree's root item.  This method can be used to change the root item.
	 * If it exists, you can modify its label, image, etc. to reflect the new state of the tree.  
	 * @return Tree's root item.
	 */
	public Item getRoot() throws Exception
	{
		return (Item) getModuleProperty(TREE_STATE_KEY);
	}
	
	/**
	 * Clears the tree's root item, so it is recreated when the tree is rendered next time.  
	 */
	public void clearRoot() throws Exception
	{
		setModuleProperty(TREE_STATE_KEY, null);		
	}
	
	//---------------------------------------------------------------------------------------------
	// Eventhandling
	//---------------------------------------------------------------------------------------------
	
	/**
	 * The onChangePage method is called when the tree shows another portion of a sublist. 
	 * That is, the root item contains 100 items but only 15 are shown. Paging displays
	 * 1-15 yet you can navigate to 16-20, for example. 
	 */
	public void onChangePage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The writer is closed in every case; on failure the response holds "ERROR:" and the
		// exception text instead of the response mark.
		Writer w = controller.getWriterAndStop();
		try {
			Item root = (Item) getModuleProperty(TREE_STATE_KEY);
			String page = request.getParameter("page");
			// Without a page parameter the response is left empty. A non-numeric page, an unknown
			// path or a missing root raises an exception that lands in the error branch.
			if (page != null) {
				String path = request.getParameter("path");
				Item item = root.findItemByPath(path);
				item.page = Integer.parseInt(page);
				// The mark precedes the paging and children HTML of a successful response.
				w.write(RESPONSE_MARK);
				writePaging(item, w);
				writeChildrenHTML(item, w);
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			w.write("ERROR:" + ex.toString());
		}
		w.flush();
		w.close();
	}
	
	/**
	 * The onExpand method is called when the tree must be expanded. 
	 */
	public void onExpand(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Writer w = controller.getWriterAndStop();
		try {
			Item root = (Item) getModuleProperty(TREE_STATE_KEY);
			String path = request.getParameter("path");
			Item item = root.findItemByPath(path);
			// Children are fetched again on every expand and replace any earlier ones; the current
			// page is kept.
			item.childItems = getChildren(item);
			item.collapsed = false;
			w.write(RESPONSE_MARK);
			writePaging(item, w);
			writeChildrenHTML(item, w);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			w.write("ERROR:" + ex.toString());
		}
		w.flush();
		w.close();
	}
	
	/**
	 * The onCollapse method is called when the tree must be collapsed. 
	 */
	public void onCollapse(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Writer w = controller.getWriterAndStop();
		try {
			Item root = (Item) getModuleProperty(TREE_STATE_KEY);
			String path = request.getParameter("path");
			Item item = root.findItemByPath(path);
			// Collapsing drops the children, so the next expand fetches them again, and resets
			// paging to the first page. No response is written, and any failure is ignored.
			if (item != null)  {
				item.clearChildren();
				item.collapsed = true;
				item.page = 1;
			}
		}
		catch (Exception ex) { 
			// do nothing, maybe tree state is corrupted
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// Extension methods
	//---------------------------------------------------------------------------------------------
	protected abstract Item createRootItem() throws Exception;
	protected abstract ListOrderedMap getChildren(Item parent) throws Exception;
	
	/**
	 * The writeItemAttributes method is called when the html code in the tree is being
	 * created. If you want to extend the Item html tag with more attributes you can
	 * override this method. 
	 */
	protected void writeItemAttributes(java.io.Writer w, Item item) throws java.io.IOException
	{
	}
	
	/**
	 * Writes the children HTML code.
	 * @param parent The Item for which the children are rendered.
	 * @param w The writer to write the HTML code to.
	 */
	protected void writeChildrenHTML(Item parent, java.io.Writer w) throws java.io.IOException
	{
		// render the children
		if (parent.hasChildren()) {
			w.write("<span id='childrenSpan'>\n");
			ListOrderedMap children = parent.getChildItems();
			int size = children.size();
			// Page numbers are 1-based and indexes 0-based; with pageSize 15 and page 2, start is
			// 15 and end 29, clipped to size-1. A page past the last one gives start > end, so
			// nothing is written.
			int start = pageSize * (parent.page-1);
			int end = (pageSize * parent.page) -1; // 0-based
			if (size-1 < end) end = size-1;
			for (int i = start; i <= end; i++) {
				// Children are listed in insertion order as returned by getChildren, not sorted
				// here.
				Item item = (Item)children.getValue(i); // here the insertion order of the child Items is used.
				writeItem(item, w);
			}
			w.write("</span>\n");
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// HTML generation
	//---------------------------------------------------------------------------------------------
	private void writeRootItem(Item item, java.io.Writer w) throws Exception
	{
		w.write("<div class='clientSideTree' objectType='root' ");
		w.write("id='" + item.id + "' ");
		w.write("eventURL='" + getEventUrl() + "' ");
		// HashMap order is unspecified, so the attribute order can change between renders. Entries
		// with a null key or value are skipped.
		java.util.Iterator iterator = rootAttributes.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if ((value != null) && (key != null))
			{
				w.write(key);
				w.write("=\"");
				w.write(WcmEncodingUtil.encodeHTML(value));
				w.write("\" ");
			}
		}
		w.write(">\n");
		
		w.write("<img src='" + item.img + "' class='icon'>");
		w.write(WcmEncodingUtil.encodeHTML(item.label));
		
		writePaging(item, w);
		writeChildrenHTML(item, w);
		
		w.write("</div>\n");
	}

	/**
	 * Writes the Item-specific HTML code.
	 * @param item The Item to be rendered.
	 * @param w The writer to write the HTML code to.
	 */
	protected void writeItem(Item item, java.io.Writer w) throws java.io.IOException
	{
		String plusImg = item.collapsed ? "images/web/tree/NewPlus.gif" : "images/web/tree/NewMinus.gif";
		// cl='true' marks an expanded item whose children were sent with it.
		String childrenLoaded = item.collapsed ? "" : "cl='true'"; // children loaded (but may be collapsed)
		w.write("<div ");
		writeItemAttributes(w, item);
		w.write(" " + childrenLoaded + " id='" + item.id + "'>\n");
		if (item.expandable) {
			w.write("<a href='#' onclick='toggleNode(this); return false;'><img border='0' src='" + plusImg + "' class='plus'></a>");
		}
		else {
			w.write("<img src='images/web/common/Spacer.gif' class='plus'>");
		}
		w.write("<img src='" + item.img + "' class='icon'");
		// The double-click handler toggles this.previousSibling, so the image must be written
		// directly after the expand anchor.
		if (item.expandable)
			w.write(" ondblclick='toggleNode(this.previousSibling)'>");
		else
			w.write(">");
		writeItemLink(item, w);
		
		writePaging(item, w);
		writeChildrenHTML(item, w);
		
		w.write("</div>\n");
	}
	
	/**
	 * Writes the on click event of the Item.
	 */
	protected void writeItemOnClickEvent(Item item, java.io.Writer w) throws java.io.IOException
	{
		w.write("selectItem(this);");
	}
	
	/**
	 * Writes the link of the Item.
	 */
	protected void writeItemLinkBase(Item item, java.io.Writer w) throws java.io.IOException
	{
		w.write("<a href='#' onclick=\"");
		writeItemOnClickEvent(item, w);
		w.write(" return false;\">");
		w.write(WcmEncodingUtil.encodeHTML(item.label));
		w.write("</a>\n");
	}
	
	protected void writeItemLink(Item item, java.io.Writer w) throws java.io.IOException
	{
		if (item.selectable) {
			writeItemLinkBase(item, w);
		}
		else {
			w.write(WcmEncodingUtil.encodeHTML(item.label));
		}
	}
	
	/**
	 * Writes the paging of the tree item, if necessary.
	 */
	protected void writePaging(Item item, java.io.Writer w) throws java.io.IOException
	{
		if (item.hasChildren()) {
			int count = item.getChildItems().size();
			double pageCount = ((double)count) / (double)pageSize;
			// Number of pages rounded up; 100 children with pageSize 15 give 6.67, so 7 pages.
			int pages = (int) java.lang.Math.ceil(pageCount);
			if (pages > 1) {
				// Only pages within pageRange of the current one get links; with page 4, pageRange
				// 2 and 7 pages, links 2 through 6 are shown.
				int startPage = item.page - pageRange;
				if (startPage < 1) startPage = 1;
				int endPage = item.page + pageRange;
				if (endPage > pages) endPage = pages;
				w.write("<span id='treePaging'>");
				w.write(" ");
				w.write("(" + wsItems.toString(locale, Integer.toString(count)) + " ");
				
				// previous
				if (item.page > 1) {
					w.write("<a class='clientSideTreePaging' href='#' onclick='changePage(this, " + (item.page-1) + "); return false;'>");
					w.write(wsPrev.toString(locale) + "</a> ");
				}
				
				// paging links (1-10, 11-20, etc.)
				for (int i = startPage; i <= endPage; i++) {
					// Each link shows the 1-based item range of its page, e.g. page 2 of size 15
					// is "16-30"; the last page is clipped to count, e.g. "91-100".
					int start = pageSize * (i-1) + 1;
					int end = pageSize * i;
					if (end > count) end = count;					
					String style;
					String javaScript;
					// The current page is bold and has no changePage call.
					if (i == item.page) {
						style = " style='font-weight: bold;' ";
						javaScript = "";
					}
					else {
						javaScript = "changePage(this, " + i + ");";
						style = "";
					}
					w.write("<a class='clientSideTreePaging' href='#' onclick='" + javaScript + "return false;'" + style + ">");
					if (start != end)
						w.write(start + "-" + end);
					else
						w.write(Integer.toString(start));
					w.write("</a>");
					if (i != pages) w.write(" ");
				}
				
				// next
				if (item.page < pages) {
					w.write(" <a class='clientSideTreePaging' href='#' onclick='changePage(this, " + (item.page+1) + "); return false;'>");
					w.write(wsNext.toString(locale) + "</a>");
				}
				w.write(")");
				w.write("</span>");
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// Inner classes: Items
	//---------------------------------------------------------------------------------------------
	/**
	 * Item to contain the states of a dynamic client side tree.
	 */
	public static class Item implements Comparable
	{
		public int page = 1;
		public boolean collapsed = true;
		public boolean expandable = true;
		public boolean selectable = true;
		public String id;
		public String name;
		public String label;
		public String img;
		public ListOrderedMap childItems;
		private CollationKey collationKey;
		
		/**
		 * Unlike getChildItems, this never creates the child map.
		 */
		public boolean hasChildren()
		{
			return (childItems != null) && (childItems.size() != 0);
		}
		
		public ListOrderedMap getChildItems()
		{
			// Creates an empty map on first access, so the returned map is never null.
			if (childItems == null) {
				childItems = new ListOrderedMap();
			}
			return childItems;
		}	
		
		/**
		 * Find an item in the tree based on a /-delimited path
		 * relative to this item. If the path consists of only a /, then
		 * this item is the specified item.
		 * 
		 * Example: 
		 * Given an item structure:
		 * 		/sites
		 *          /s1
		 *              /s1/x
		 * findItemByPath("sites/s1") should return the /s1 item.
		 * 
		 * @param path A /-delimited item path relative to this item 
		 * 
		 * @return A tree item, or null if none is found.
		 */
		public Item findItemByPath(String path)
		{
			// Returns null when this item has no children, even for a path of "/".
			if ((childItems == null) || (childItems.size() == 0) || (path == null) || (path.length() == 0)) {
				return null;
			}
			// Empty tokens are skipped, so "/" alone yields no tokens and returns this item, and
			// "a//b" resolves like "a/b". Each token must equal a key in the parent's childItems.
			java.util.StringTokenizer st = new java.util.StringTokenizer(path, "/");
			Item selected = this;
			while (st.hasMoreTokens()) {
				String pathItem = st.nextToken();
				if (selected.childItems == null) {
					return null;
				}
				selected = (Item) selected.childItems.get(pathItem);
				if (selected == null) {
					return null;
				}
			}
			return selected;
		}

		/**
		 * Returns the items along a /-delimited path, starting with this item.
		 * Normally, one would call this method on a root node.
		 * An empty list is returned if this item has no children or the path is empty;
		 * if an item along the path is not found, null is returned.
		 */
		public java.util.List getItemPath(String path) {
			java.util.List results = new java.util.ArrayList();
			if ((childItems == null) || (childItems.size() == 0) || (path == null) || (path.length() == 0)) {
				return results;
			}
			java.util.StringTokenizer st = new java.util.StringTokenizer(path, "/");
			Item selected = this;
			// This item is always the first entry, so "/" returns a list holding only this item.
			results.add(selected);
			while (st.hasMoreTokens()) {
				String pathItem = st.nextToken();
				if (selected.childItems == null) {
					return null;
				}
				selected = (Item) selected.childItems.get(pathItem);
				if (selected == null) {
					return null;
				}
				results.add(selected);
			}
			return results;
		}	
		
		public void clearChildren()
		{
			childItems = null;
		}

		/**
		 * Compares the label of the Item to the label of the other Item. 
		 */
		public int compareTo(Object o)
		{
			if (o instanceof Item) {
				Item anotherItem = (Item) o;				
				// Items with a null label sort before items with a label; two null labels compare
				// equal.
				if ((label == null) && (anotherItem.label != null))
					return -1;
				else if ((label == null) && (anotherItem.label == null))
					return 0;
				else if ((label != null) && (anotherItem.label == null))
					return 1;
				if ((label == null) || (anotherItem.label == null))
					return 0;
				// The collation key is computed from the label at the first comparison and then
				// kept, so a later label change is not reflected in sorting.
				if (collationKey == null)
					collationKey = COLLATOR.getCollationKey(label);
				if (anotherItem.collationKey == null)
					anotherItem.collationKey = COLLATOR.getCollationKey(anotherItem.label);
				return collationKey.compareTo(anotherItem.collationKey);
			}
			// Any object that is not an Item compares equal.
			return 0;
		}
	}
}
