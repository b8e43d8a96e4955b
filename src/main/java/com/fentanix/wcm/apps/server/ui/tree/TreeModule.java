package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.XMLTreeModule;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * XSL module that renders the navigation tree, optionally limited to a root
 * node or to object stores only.
 */

public class TreeModule extends WcmXSLModule {
    /**
     * Type codes passed to the constructor. In onStartPage, 1 sets the tree XML, 2 adds the class
     * filter parameter, and any other value (such as 3) does neither of these.
     */
    public static final int _XML_TREE_MODULE_ = 1;

    public static final int _CLASS_XML_MODULE_ = 2;

    public static final int _OTHER_XML_MODULE_ = 3;

    /**
     * Key of the class property on the navigation data provider that holds the tree document read
     * by getXMLTreeModule.
     */
    public static final String treeModuleCache = "_TREE_MODULE_CACHE_";

    public static final String showObjectStoresOnlyCache =
            "_SHOW_OBJECT_STORES_ONLY_CACHE_";

    public static final String rootNodeCache = "_ROOT_NODE_CACHE_";

    private WcmNavigationDataProvider dp;

    /**
     * The no-argument constructor keeps this default, so the module renders the navigation tree.
     */
    private int type = _XML_TREE_MODULE_;

    /**
     * Creates a Tree Module
     */
    public TreeModule() {
    }

    /**
     * Creates a Tree Module
     */
    public TreeModule(int _type) {
        type = _type;
    }
    /**
     * Perform initialization step. Looks up the navigation data provider and sets the XSL
     */
    public void initialize() throws Exception {
        // getXMLTreeModule reads dp, so initialize has to run before onStartPage.
        dp = (WcmNavigationDataProvider)queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

        // Built with the server's path separator, giving "tree/TreeModule.xsl" on Unix-style
        // systems.
        this.setXSL("tree" + File.separator + "TreeModule.xsl");

    }

    /**
     * Perform cleanup step. Clears the cached root node and object store flag
     */
    public void cleanup() throws Exception {
        // Clear context caches
        setModuleProperty(rootNodeCache, null);
        // Both properties are reset here so the next use starts without a root node or a flag.
        // onStartPage skips null values.
        setModuleProperty(showObjectStoresOnlyCache, null);
    }

    /**
     * Set the root node
     *
     * @param rootNodeId Node Id of the root
     */
    public void setRootNodeId(String rootNodeId) throws Exception {
        // The value stays in place until it is overwritten or cleanup runs. Passing null sends no
        // rootNodeId to the XSL.
        setModuleProperty(rootNodeCache, rootNodeId);
    }

    /**
     * Flag to Show Object Stores only
     *
     * @param showObjectStoresOnly
     */
    public void setShowObjectStoresOnly(boolean showObjectStoresOnly)
            throws Exception {
        setModuleProperty(showObjectStoresOnlyCache, new Boolean(
                showObjectStoresOnly));
    }

    /**
     * Override WcmModule.pathHandler
     *
     * @return path handler for this module
     */
    public String pathHandler() throws Exception {
        return " id='pathHandler'" + " oncontextmenu='return showTreeModule(event);'"+ " onclick='return showTreeModule(event);'";
    }

    /**
     * Called at the start of the page to set the XML and the XSL parameters
     */
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The switch only picks the XML or the filter. The cached root node and flag below apply
        // to every type.
        switch (type) {
        case _XML_TREE_MODULE_:
            this.setXML(getXMLTreeModule().getThis());
            break;
        case _CLASS_XML_MODULE_:
            // This is always the class properties
            WcmDataStore ds = getController().getDataStore();
            AccessRoles aRoles = AccessRoles.getInstance(ds);
            // Only users with the PWDesigner role get the filterProperty2 parameter. Other users
            // see the class properties without this filter.
            boolean devRole = aRoles.checkRoleAccess("PWDesigner");
            if ( devRole ) {
                // If the user is a Process Designer, list only WorkflowDefinition classes
                setXSLParameter( "filterProperty2", "WorkflowDefinition" );
            }
            break;
        default:
        }

        // Apply the cached root node
        String rootNodeId = (String)getModuleProperty(rootNodeCache);

        if (rootNodeId != null)
            this.setXSLParameter("rootNodeId", rootNodeId);

        // Apply the cached object store flag
        Boolean showObjectStores = (Boolean)getModuleProperty(showObjectStoresOnlyCache);

        if (showObjectStores != null)
            setXSLParameter("showObjectStoresOnly",
                showObjectStores.booleanValue());
    }

    public XMLTreeModule getXMLTreeModule() throws Exception
        {
        return XMLTreeModule.getXMLTreeModule((Document)dp.getClassProperty(
            treeModuleCache));
    }
}
