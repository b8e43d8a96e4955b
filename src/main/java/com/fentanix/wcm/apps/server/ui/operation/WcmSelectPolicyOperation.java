/*
 * Lets a user browse an object store's security policy classes and pick a policy, then reports the
 * choice back to the page that opened the window. initialize wires a class navigation and a
 * security-policy list to the authoring data provider, resolves the return URL for the Close link
 * (keeping it as a data-provider property between requests), and requires an objectStoreName page
 * parameter. Each onStartPage reloads the class tree for that store, passes the selected ID to the
 * list and loads policies only when an ID is selected. Policy links fire the SelectPolicy event,
 * and onSelectPolicy redirects through WcmCloseWindow.jsp with a refresh URL carrying the store,
 * id and label.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.SecurityPolicyListView;
import com.fentanix.wcm.apps.server.ui.nav.WcmClassNavigation;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmSelectPolicyOperation extends WcmWorkplaceLayoutModule 
{
	private static final WcmString wsPolicyTitle = new WcmString("server.WcmSelectPolicyOperation.PolicyTitle", "Select Security Policy");
    private static final WcmString wsCloseMessage = new WcmString("server.WcmSelectPolicyOperation.BarText","To close Select Security Policy, click {0}Close{1}");
    
    private WcmAuthoringDataProvider authoringDataProvider = null;
    private WcmClassNavigation classNavigation = null;
    private SecurityPolicyListView itemsListView = null;
    private WcmTextLinksBar textLinksBar = null;
    
    private String objectStoreName;
    private String returnUrl;
    private String selectUrl;
    private String selectEventTarget;
    private String selectEventName;
    /**
     * Cached after super.initialize and used by onSelectPolicy to read the opener's page
     * parameters.
     */
    private WcmController controller;

    public void initialize() throws Exception 
    {
        // query Data Provider Locator for authoring data provider
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
                
        
        // create the Class Navigation View Module
        classNavigation = new WcmClassNavigation(15);
        classNavigation.addDataProvider(authoringDataProvider);
        addModule(classNavigation, "classNavigation");
        
        // create the Items List View Module
        itemsListView = new SecurityPolicyListView();
        itemsListView.addDataProvider( authoringDataProvider );
        addModule(itemsListView, "itemsListView");
        
        //----------------------------
        // defines "returnUrl" parameter and available values 
        //----------------------------
        this.returnUrl = getController().getPageParameter("returnUrl");
        if ( returnUrl != null && returnUrl.length() > 0 )
        {
            // store return url for later also in module 
            authoringDataProvider.setModuleProperty("returnUrl", returnUrl, false);
        }
        else
        {
            this.returnUrl = (String) authoringDataProvider.getModuleProperty("returnUrl");
        }
        returnUrl = getPageUrl(returnUrl, null);
        
        //------------------------------------------
        // create link bar module 
        //------------------------------------------
        textLinksBar = new WcmTextLinksBar();
        addChild(textLinksBar, "textLinksBar");
        // Close goes straight to the resolved return URL; no event handler in this class runs for
        // it.
        textLinksBar.addItem(wsCloseMessage, returnUrl);
        
        addModule(textLinksBar);

        //----------------------------
        // Set the initializing mode and the title
        //----------------------------
        setMode ( 1 );        
        setOperationTitle ( wsPolicyTitle );
        super.initialize ();

        //----------------------------
        // Initialize other attributes
        //----------------------------
        controller = getController();
        // The list's select links point back at this module with event SelectPolicy, so clicking a
        // policy calls onSelectPolicy here.
        selectUrl = getBaseUrl();
        this.selectEventName = "SelectPolicy";
        this.selectEventTarget = getName();

        // Decoded with decodeLabel; a missing or empty value throws after the child modules have
        // already been set up.
        objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
        if ( objectStoreName == null || objectStoreName.length() == 0 ) 
        {
            throw new WcmException(locale, "server.WcmSelectPolicyOperation.NoObjectStore", "No {0} defined.", LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale)); 
        }
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        // Setup the select links for the items list view module
        itemsListView.setSelectLinkURL(selectUrl);
        if (selectEventName != null)
            itemsListView.setXSLParameter("selectLinkEventName", selectEventName);
        if (selectEventTarget != null)
            itemsListView.setXSLParameter("selectLinkEventTarget", selectEventTarget);

        // get the DOM  containing the object store information
        if (getController().peekNewPageParameters())
            classNavigation.setSelectedClass(null);
        // Only security-policy classes of the chosen store are requested for the navigation tree.
        Document domClasses = authoringDataProvider.getObjectStoreClasses(objectStoreName, 
        		BaseObject.TYPE_SECURITY_POLICY, false); 
                
        // set data on class navigation with object store and
        // document classes
        classNavigation.setData(domClasses, objectStoreName);   
        
        // hide links and the extra line in classNavigation
        classNavigation.setXSLParameter("showLinks", false);
        classNavigation.setXSLParameter("showExtraLine", false);

        // get any id that has been previously selected
        String securityPolicyId = classNavigation.getSelectedID();
        // Passed even when null, so the list's transform always receives the current selection.
        itemsListView.setXSLParameter("selectedID", securityPolicyId);        

        // get the security policies of the object store
        if ( securityPolicyId != null && securityPolicyId.length() > 0 ) {
            // Policies are fetched for the whole store; the selected ID only decides whether the
            // list is filled at all.
            Document domPolicies = authoringDataProvider.getSecurityPoliciesXML(objectStoreName, true);
            // A null result is replaced by an empty response whose count is 0, so the list still
            // gets XML and shows no items.
            if ( domPolicies != null )
                itemsListView.setXML(domPolicies);
            else
                itemsListView.setXML( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><count>0</count></objectset></response>");
        }
        // Called last so the list and navigation already hold this request's data.
        super.onStartPage(request, response);
    }

    public void onSelectPolicy (HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        // This local shadows the field; the store name comes from the clicked link's request, not
        // from initialize.
        String objectStoreName = request.getParameter("objectStoreName");
        String id = request.getParameter("id");
        String label = request.getParameter("label");


        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + 
        		"/WcmCloseWindow.jsp");
        // Built from the opener's selectUrl, selectEventTarget and selectEventName page
        // parameters, not from the fields set in initialize, which address this module's own
        // links.
        WcmURLBuilder refreshUrl = new WcmURLBuilder(controller.getPageParameter("selectUrl"));
        refreshUrl.addParameter("eventTarget", controller.getPageParameter("selectEventTarget"));
        refreshUrl.addParameter("eventName", controller.getPageParameter("selectEventName"));
        refreshUrl.addParameter("objectStoreName", objectStoreName);
        refreshUrl.addParameter("id", id);
        refreshUrl.addParameter("label", label);
        // The refresh URL is encoded as a single parameter so its query string survives inside the
        // close-window URL.
        url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString()));
        response.sendRedirect(url.toString());
    }

    /**
     * Getter method for classNavigation
     */
    public WcmClassNavigation getClassNavigation() throws Exception 
    {
        return classNavigation;
    }
    
    /**
     * Getter method for itemsListView
     */
    public WcmItemsListView getItemsListView() throws Exception 
    {
        return itemsListView;
    }
}
