package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.constants.ComponentRelationshipType;
import com.fentanix.api.constants.JoinComparison;
import com.fentanix.api.constants.JoinOperator;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Document;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * <p>
 * Client-side tree module that navigates a compound document.
 * 
 * <p>
 * This module overrides tree methods
 * <i>initialize</i>, <i>getChildren</i>, <i>createRootItem</i> and
 * <i>onExpand</i> to provide compound document navigator
 * functionality.
 * 
 * <p>
 * Child components are loaded on demand via the getChildren method, which
 * queries the ComponentRelationship objects of the parent document joined
 * with the Document class. Results are ordered by the ComponentSortOrder
 * property and fetched page by page through the retained PageIterator.
 */
public class ClientSideCompoundDocumentTree extends ClientSideTree{

  private static final WcmString wsUndefinedName =
    new WcmString ("server.ClientSideCompoundDocumentTree.Undefined name"
                        ,"undefined name");

  private static final WcmString wsDocumentNotSet =
    new WcmString ("global.DocumentNotSet", "Document not set"); 

  protected WcmDataStore ds;
  private CompoundDocumentDataProvider cddp;
  private String objectStoreName;
  private String documentId;
  private String nameProperty;
  private String path;
  private HashMap cdMap;
  
  /**
   * Sets the document shown as the root of the tree.
   * 
   * @param objectStoreName - Object Store name of the document.
   * @param documentId - Document Id of the document.
   */
  public void setDocumentData (String objectStoreName, String documentId) {
    
    this.objectStoreName = objectStoreName;
    this.documentId = documentId;
  }

  protected Item createRootItem() throws Exception {
    
    ComponentRelationshipItem item = new ComponentRelationshipItem();
    // This invisible placeholder root has an empty label and a spacer image. The real root
    // document is returned as its child by getChildren(null).
    item.label = "";
    item.img = "images/web/common/Spacer.gif";
    return item;
  }

  /**
   * Initializes the module.
   */
  public void initialize() throws Exception {

    super.initialize ();
    
    WcmWorkplaceConfig config = (WcmWorkplaceConfig)controller.getConfiguration ();
    WcmSitePrefs sitePrefs = config.getSitePrefs ();
    
    // Get data provider reference.
    ds = getDataStore ();
    // The data provider is looked up by its class name and cast to that type.
    cddp = (CompoundDocumentDataProvider)queryDataProvider 
                               ("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");

    WcmObjectStorePrefs osp = sitePrefs.getObjectStorePrefs (objectStoreName);
    // The label of every document item is read from this per-object-store name property.
    nameProperty = osp.getDocumentNameProperty ();  

    // Remember CD map in the module loader.
    cdMap = (HashMap)getModuleProperty ("cdMap", new HashMap(), true);
  }

  /**
   * Method is called when new item is about to be expanded for the first time.
   * 
   * @param parent parent item (or null if root item requested)
   * @return list of children items
   */
  protected ListOrderedMap getChildren (Item parent) throws Exception {

    // A null parent asks for the top level, which is the single root document.
    if (parent == null) {
      return getRootDocument();
    }
    
    ComponentRelationshipItem item = (ComponentRelationshipItem)parent;
    // Stop expanding a plain document, or a compound document already expanded above this item.
    // Otherwise a document that contains itself, directly or further down, would expand without
    // end.
    if (!item.isCompoundDocument || isExisted (item)) {
      return null;
    }

    // This is an expandable cd item.
    return getChildDocuments (item);
  }
  
  /**
   * Method is called when an item expand link is clicked.
   * 
   * @param request servlet request
   * @param response servlet response
   */
  public void onExpand (HttpServletRequest request, HttpServletResponse response)
                                                              throws Exception {
    
    // Store the path before expansion, because getChildren and isExisted read it while the
    // superclass expands the item.
    path = request.getParameter ("path");
    super.onExpand (request, response);
  }
  
  /**
   * Returns a list of immediate child components which belong to the specified
   * parent document. The method retrieves the first page of child
   * ComponentRelationship objects whose parent component is the given document.
   * <p>
   * Object store is identified by the parentItem.objectStoreIdentifier field,
   * and should be the Object Store containing the <code>parentItem</code>
   * object.
   * 
   * @param parentItem  parent document
   * @return ListOrderedMap a list of child components
   */    
  private ListOrderedMap getChildDocuments(final ComponentRelationshipItem parentItem) throws Exception {
     
    ListOrderedMap results = new ListOrderedMap ();

    SearchSQL sql = new SearchSQL();
    sql.setSelectList( "r.ComponentRelationshipType, r.ComponentSortOrder, r.URIValue, r.childComponent" ); 
    sql.setFromClauseInitialValue("ComponentRelationship", "r", true);
    sql.setFromClauseAdditionalJoin(JoinOperator.LEFT_OUTER, "Document", "d", "d.This", JoinComparison.EQUAL, "r.ChildComponent", false);   
    sql.setWhereClause("r.ParentComponent = Object(\'" + parentItem.docId + "\')");        
    sql.setOrderByClause( "r.ComponentSortOrder" ); 

    // Execute the search.  
    IndependentObjectSet objectSet = cddp.executeObjectQuery(
                                        parentItem.objectStoreIdentifier, sql, new Integer(3 * this.pageSize) );

    // Each server page holds up to 3 * pageSize relationships. For example, pageSize 20 fetches 60
    // per round trip, enough for three client pages.
    PageIterator pageIt = objectSet.pageIterator();

    // Only the first server page is loaded here. Later pages are pulled in by writePaging through
    // the iterator kept on the item.
    addComponentRelationshipItems(pageIt, results);
    
    // If this is cd with children -> remember in the cdMap.
    if (results.size () > 0) {
      // Use the item's id as the path when no path came from an expand request.
      addToCDMap (parentItem, path != null ? path : parentItem.id);
    }
 
    // Save the pageIterator so we do not need to create new pageIterator for
    // the paging.
    parentItem.pageIt = pageIt;
    
    return results;
  }
  
  /**
   * Add the given item path to the list in the cd map where key = docId.
   * 
   * @param parentItem parent item
   * @param itemPath tree path
   */
  private void addToCDMap (ComponentRelationshipItem parentItem, String itemPath) {
    
    // One document can sit at several places in the tree, so each docId keeps a list of paths.
    List itemList = (List)cdMap.get (parentItem.docId);
    if (itemList == null) {
      itemList = new ArrayList (1);
      cdMap.put (parentItem.docId, itemList);
    }
    
    itemList.add (itemPath);
  }
  
  /**
   * Return value of the given property or WcmString.toString for undefined name.
   * 
   * @param prop The given property.
   * @return value of the given property.
   */
  private String getObjectLabel (Property prop) {

    String value = prop.getStringValue ();
    // A null name property is shown as the localized "undefined name" text.
    if (value == null) {
      value = wsUndefinedName.toString (locale);
    }

    return value;
  }
  
  /**
   * Creates document item.
   * 
   * @return ListOrderedMap with root document item.
   */
  private ListOrderedMap getRootDocument () throws Exception {
    
    ListOrderedMap results = new ListOrderedMap ();
    
    // Create the document item and assign the values.
    Document doc = cddp.getDocument (objectStoreName, documentId, false);
    ComponentRelationshipItem item = createDocItem (doc);
    results.put (item.id, item);
    
    // Override values initially set in createDocItem()
    item.objectStoreIdentifier = objectStoreName;
    // The root document starts expanded and selectable, and its first page of children is loaded
    // at once.
    item.collapsed = false;
    item.selectable = true;
    
    // Load the child documents
    item.childItems = getChildDocuments (item);
    
    return results;  
  }
  
  /**
   * Create ComponentRelationshipItem from the given component relationship. The item can be
   * an URI item (external reference), a document not set item or a document item.  
   * 
   * @param cr The componentRelationship used to make item.
   * @return ComponentRelationshipItem created from the given component relationship.
   */
  protected ComponentRelationshipItem createRelationshipItem (ComponentRelationship cr) {
    
    ComponentRelationshipItem item;
    
    if (cr.get_ComponentRelationshipType ().equals (ComponentRelationshipType.URICR)) {
      item = new ComponentRelationshipItem ();
      item.img = WcmIcons.getSmallIcon ("application/x-filenet-external");
      item.label = cr.get_URIValue ();
      // URI and unset-document items are shown expanded and cannot be selected.
      item.expandable = true;
      item.collapsed = false;
      item.selectable = false;
    }
    // Item could be a document not set object or a document item.
    else {
      Document doc = null;
      // Any failure to read the child is treated like a missing child and shown as "Document not
      // set".
      try {
        doc = cr.get_ChildComponent ();
      } catch (Exception e) {
      }
      
      if (doc == null) {
        item = new ComponentRelationshipItem ();
        item.img = "images/type/GenericDocument16.gif";
        item.label = wsDocumentNotSet.toString (locale);
        item.expandable = true;
        item.collapsed = false;
        item.selectable = false;
      }
      else {
        item = createDocItem (doc);
      }
    }
    
    if (item != null) {
      // Key the item by the relationship rather than the document, so two relationships to the
      // same document stay separate in the children map. The document id remains in docId.
      item.id = cr.getObjectReference().getObjectIdentity();      
    }
    
    return item;
  }
  
  /**
   * Create document info from the given document.
   * 
   * @param doc The document for which client-side item will be created.
   * @return ComponentRelationshipItem for the given document.
   */
  private ComponentRelationshipItem createDocItem (Document doc) {
    
    ComponentRelationshipItem item = new ComponentRelationshipItem ();
    Properties props = doc.getProperties ();
    
    item.id = doc.getObjectReference ().getObjectIdentity ();
    // Read the MimeType and CompoundDocumentState properties without null checks, so both must be
    // present in the document's properties.
    item.mimeType = props.get ("MimeType").getStringValue ();
    item.label =  getObjectLabel (props.get (nameProperty));
    item.img = WcmIcons.getSmallIcon (item.mimeType);
    item.objectType = "document";
    
    // An item for the tree's root document keeps the configured object store name. Other documents
    // take the identity of their own object store.
    if (item.id.equals (documentId)) {
      item.objectStoreIdentifier = objectStoreName; 
    }
    else {
      item.objectStoreIdentifier = doc.getObjectStore ().getObjectReference ().getObjectIdentity (); 
    }
    item.docId = doc.getObjectReference ().getObjectIdentity ();
    item.expandable = true;
    
    int compoundState = props.get ("CompoundDocumentState").getInteger32Value ();
    // A CompoundDocumentState above zero marks a compound document that can load children. Any
    // other value leaves the item uncollapsed.
    if (compoundState > 0) {
      item.isCompoundDocument = true;
    }
    else {
      item.collapsed = false;
    }
    
    item.majorVersion  = doc.get_MajorVersionNumber ();
    item.minorVersion  = doc.get_MinorVersionNumber ();
    item.versionStatus = doc.get_VersionStatus ().getValue ();
    
    return item;
  }
  
  /**
   * Determines whether the document of the given item is already expanded
   * among its ancestors.  Find all items with the same docId from the cd map.
   * For each item found, do the following:
   *   - If the item does not exist in the tree or is collapsed, remove the
   *     item from the cdMap.
   *   - If the item is different object than the specified item and it is an
   *     ancestor of the specified item, return true.
   * 
   * @param item The given item to check.
   * @return true if an expanded ancestor refers to the same document else false
   */
  private boolean isExisted (ComponentRelationshipItem item) throws Exception {
    
    boolean found = false;
    List itemList = (List)cdMap.get (item.docId);
    
    if (itemList != null) {
      String itemPath;
      Item treeItem;
      Item rootItem = getRoot ();
      int size = itemList.size ();
      
      // Walk the list backwards so that removing a stale path does not shift the indexes still to
      // be visited.
      for (int i = size - 1; i >= 0; i--) {
        // Check if the item exists in the tree.
        itemPath = (String)itemList.get (i);
        treeItem = rootItem.findItemByPath (itemPath);

        if (treeItem == null || treeItem.collapsed) {
          itemList.remove (i);
        }
        // If the item is not the same object and it is an ancestor.
        else if (!treeItem.equals (item) && path.indexOf (itemPath) > -1) {
          found = true;
          break;
        }
      }
    }
    
    return found;
  }
  
  protected void writeItemAttributes (Writer w, Item item) throws IOException {
    
    ComponentRelationshipItem fnItem = (ComponentRelationshipItem)item;
    
    // No indentation for the root item.
    if (fnItem.id.equals (documentId)) {
      // The root document item is drawn without indentation.
      w.write (" style='padding-left: 0px' ");
    }
    
    if (fnItem.mimeType != null && fnItem.mimeType.length () != 0) {
      // Values are encoded before being written into single-quoted attributes.
      w.write (" mimeType='" + WcmEncodingUtil.encodeLabel(fnItem.mimeType) + '\'');
    }
    w.write (" lbl='" + WcmEncodingUtil.encodeLabel(item.label) + "' ");
  }
  
  protected void writePaging (Item item, Writer w) throws IOException {
    
    // Items whose id equals the module name get no paging.
    if (item.hasChildren () && !item.id.equals (getName ())) {
      // Fetch the next page of children when the loaded ones are used up.
      if (item instanceof ComponentRelationshipItem) {
        ListOrderedMap children = item.getChildItems ();
        int size = children.size ();
        
        // end is the last child index of the current client page. With pageSize 20 and page 2, end
        // is 39, so 40 loaded children (last index 39) trigger the next server page.
        int end = pageSize * item.page - 1;
        if (size - 1 <= end) {
          // Adds nothing once the iterator has no further page.
          addComponentRelationshipItems (((ComponentRelationshipItem)item).pageIt, children);
        }
      }
      
      super.writePaging (item, w);
    }
  }
  
  private void addComponentRelationshipItems (PageIterator pageIt, ListOrderedMap children) {
    
    if (pageIt.nextPage ()) {
      Object [] currentPage = pageIt.getCurrentPage ();

      for (int i = 0; i < currentPage.length; i++) {
        ComponentRelationship cr = (ComponentRelationship)currentPage[i];
        ComponentRelationshipItem item = createRelationshipItem (cr);
        if (item != null) {
          // Children are keyed by item id, so an item with an id already present replaces the
          // earlier entry.
          children.put (item.id, item);
        }
      }
    }
  }
  
  
  /**
   * Static inner class that represent a tree item.
   */
  public static class ComponentRelationshipItem extends Item {
    public PageIterator pageIt;
    public String objectStoreIdentifier;
    public String objectType;
    public String mimeType;
    public String docId;                        // id of the underlying document
    public int majorVersion;
    public int minorVersion;
    public int versionStatus;
    public boolean isCompoundDocument;          // document has compound state
  }
}
