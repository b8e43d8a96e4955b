/*
 * Lets the user pick a class and, depending on the type given to the constructor, a security
 * policy, and shows a class navigator, a policy list and a read-only properties pane. initialize
 * must run first: it looks up both data providers, wires the three child views to this page and
 * builds propCacheKey. onStartPage then sets the list's XSL parameters and loads the policies XML.
 * The SelectPolicy event reaches onSelectPolicy, which copies the choice into both authoring and
 * navigation state and caches the policy's properties document as a window property under
 * propCacheKey. panelValidate, isFinished and onStartPage read that cached document back, and
 * panelCancel and panelFinish clear it.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.ui.list.SecurityPolicyListView;
import com.fentanix.wcm.apps.server.ui.nav.WcmClassNavigation;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreClassNavigation;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WcmSecurityPolicySelectionWizardPage extends WcmUiModule
	    implements WcmSequencePanelInterface, WcmPanelValidationInterface {
	    private static final String sName="WcmSecurityPolicySelectionWizardPage";
	    private static final WcmString wsSelectPolicy = new WcmString("server.WcmSecurityPolicySelectionWizardPage.selectPolicyPageTitle", "Select Security Policy");
	    /**
	     * The {0} placeholder is filled in onStartPage with the configured class label, so the
	     * title follows label configuration rather than a fixed word.
	     */
	    private static final WcmString wsSelectClass = new WcmString("server.WcmSecurityPolicySelectionWizardPage.selectClassPageTitle", "Select {0}");

	    private WcmObjectStoreClassNavigation classes = null;
	    private SecurityPolicyListView itemsListView = null;
	    private WcmPropertiesInfoPage props = null;
	    private WcmAuthoringDataProvider authoringDataProvider;
	    private WcmNavigationDataProvider navigationDataProvider = null;
	    private WcmAuthoringState aState=null;
	    private WcmNavigationState navState;
	    /**
	     * Only the values 13 and 14 get type-specific handling in this class; any other value
	     * skips every type-specific branch.
	     */
	    private int nType=0;
	    /**
	     * Window-property key for the cached policy properties document; it is written in
	     * onSelectPolicy and read in onStartPage, panelValidate and isFinished, so all of them
	     * must agree on it.
	     */
	    private String propCacheKey;
	    /**
	     * Refreshed from the ShowExtra class property on every onStartPage; with type 14 it
	     * decides whether the policy list is configured and rendered.
	     */
	    private Boolean showExtra = Boolean.FALSE;
	    /**
	     * Cleared once a cached policy parses for type 14, which hides the list in render; nothing
	     * in this class sets it back to true.
	     */
	    private boolean bShowPolicies = true;
	    private Document securityPolicy = null;    
		private PrefsLabel classLabel;

	    /**
	     * Child views are created here with the same type, but they have no parent or data
	     * providers until initialize runs.
	     */
	    public WcmSecurityPolicySelectionWizardPage(int type) throws Exception {
	        setName("WcmSecurityPolicySelectionWizardPage");
	        nType=type;
	        classes = new WcmObjectStoreClassNavigation(type);

	        itemsListView = new SecurityPolicyListView();
	        itemsListView.setName("itemsListView");
	        props = new WcmPropertiesInfoPage(type);
	    }

	    public WcmClassNavigation getClassNavigation() throws Exception {
	        return classes;
	    }

	    public WcmItemsListView getItemsListView() throws Exception {
	        return itemsListView;
	    }

	    public WcmPropertiesInfoPage getPropertiesInfoPage() throws Exception {
	        return props;
	    }

	    public void initialize() throws Exception {
	        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
	        navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
	        // Both providers are needed by the children and state objects below, so a missing one
	        // fails the page at once.
	        if (authoringDataProvider == null || navigationDataProvider == null) {
	            throw new WcmException(locale, "server.WcmSecurityPolicySelectionWizardPage.NoDataProvider",
	            	    "No data provider", getName());
	        }

	        classes.setParent(this);
	        classes.addDataProvider(authoringDataProvider);
	        classes.addDataProvider(navigationDataProvider);
			// Resolved once and reused in the list title and in every validation message.
			classLabel = LabelConfiguration.getConfiguredLabel("Class");


	        itemsListView.setParent(this);
	        itemsListView.addDataProvider(authoringDataProvider);

	        props.setParent(this);
	        props.setReadOnly(true);
	        
	        aState=WcmAuthoringState.getInstance(authoringDataProvider);
	        navState = WcmNavigationState.getInstance(navigationDataProvider);
	        
	        // Type 14 keys the cache by the current store and selection, e.g. store OS1 and id X
	        // give OutputXMLOS1X; type 13 starts with the bare key until onSelectPolicy rebuilds
	        // it.
	        if(nType == 13)
	        	propCacheKey="OutputXML";
	        else if(nType == 14)
	        	propCacheKey="OutputXML"+aState.objectStoreName+aState.selectedID;
	    }

	    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
	        showExtra = (Boolean)authoringDataProvider.getClassProperty("ShowExtra");
	        // && binds tighter than ||, so this reads (ShowExtra is true) or type 14; type 14
	        // always enters, even when ShowExtra is null.
	        if (showExtra != null && showExtra.booleanValue() || nType == 14) {
	        	if(nType == 14)
	        		itemsListView.setXSLParameter("pathString", 
	        				wsSelectPolicy.toString(locale));
	        	else if (nType == 13)
	                itemsListView.setXSLParameter("pathString", wsSelectClass.toString(locale, classLabel.getResource(locale)));

	            // Select links post a SelectPolicy event aimed at this page by name, which is
	            // routed to onSelectPolicy.
	            itemsListView.setSelectLinkURL(getBaseUrl());
	            itemsListView.setXSLParameter("selectLinkEventName", "SelectPolicy");
	            itemsListView.setXSLParameter("selectLinkEventTarget", getName());
	            if(nType == 13)
	            	itemsListView.setXSLParameter("selectMode", false);
	            String policyClassId=classes.getSelectedID();
	            itemsListView.setXSLParameter("selectedID", policyClassId);

	            // With no class selected, the list gets an XML response whose count is 0, so it
	            // shows no rows.
	            if (policyClassId != null && policyClassId.length() > 0) {
	                Document domPolicies=null;
	                // Policies are fetched only for a non-empty store name; panelInit sets it to
	                // null, so the first visit after entering the panel falls back to the empty
	                // response.
	                if((navState.objectStoreName != null) && (!navState.objectStoreName.equals("")))
	                	domPolicies = authoringDataProvider.getSecurityPoliciesXML(navState.objectStoreName,true);
	                if(domPolicies != null){
	                	itemsListView.setXML(domPolicies);
	                }                        
	                else{
	                     // default to empty response
	                     itemsListView.setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><count>0</count></objectset></response>");
	                }
	            } else {
	                // default to empty response
	                itemsListView.setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><count>0</count></objectset></response>");
	            }


	            // If a policy properties document is already cached for the current selection, its
	            // name labels the end of the class path and the list is hidden.
	            if(nType == 14 && aState.objectStoreName != null && aState.selectedID != null){

	                securityPolicy = (Document)authoringDataProvider.getWindowProperty(propCacheKey);
	                if(securityPolicy != null){
	                    WcmXMLSecurityPolicy sp = WcmXMLSecurityPolicy.getXMLSecurityPolicy(securityPolicy);
	                    if(sp != null){
	                        classes.setXSLParameter("endObjectLabel", sp.getObjectTagValue("name"));
	                        bShowPolicies=false;                        
	                    } 
	                }
	            }
	        }
	    }

	    /**
	     * SelectPolicy event handler, responsible for saving the selected Object Store
	     * and security policy into the selection state objects.
	     * Uses:
	     * request.objectStoreName
	     * request.id
	     * request.label
	     */
	    public void onSelectPolicy(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	        // Chained assignments keep authoring and navigation state identical; the store name
	        // and label are decoded, while the id is stored as sent.
	        aState.objectStoreName = navState.objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
	        aState.selectedID = navState.selectedID = request.getParameter("id");
	        aState.selectedLabel=navState.selectedLabel=WcmEncodingUtil.decodeLabel( request.getParameter("label") );
	        aState.objectType=navState.objType=BaseObject.TYPE_SECURITY_POLICY;
	        
	        // Rebuilt so that later reads find this document; for type 13 this replaces the bare
	        // OutputXML key set in initialize.
	        propCacheKey="OutputXML"+aState.objectStoreName+aState.selectedID;
	        
	        securityPolicy = authoringDataProvider.getProperties(aState.objectStoreName, aState.selectedID, BaseObject.TYPE_SECURITY_POLICY,null,true);
	        authoringDataProvider.setWindowProperty(propCacheKey, securityPolicy, false);
	    }

	    public void render(Writer w) throws Exception {
	        classes.render(w);

	        // Same precedence as in onStartPage, and the list is also suppressed after
	        // bShowPolicies is cleared or while the authoring state has no store name.
	        if ((showExtra != null && showExtra.booleanValue() || nType == 14) && bShowPolicies == true  ){
	            if(aState.objectStoreName!=null && !aState.objectStoreName.equals(""))
	            	itemsListView.render(w);
	        }
	        // The properties pane is always written after the break, even when the list is hidden.
	        w.write("<br/>");
	        props.render(w);
	    }

	    /**
	     * Called on entering a new panel.
	     */
	    public void panelInit() throws Exception {
	        // Resets the navigator to its first page and clears the store, so each new entry into
	        // the panel starts from an empty list with the properties pane off.
	        classes.cancel();
	        WcmObjectStoreNavigation osNav = classes.getObjectStoreNavigation();
	        osNav.setCurrentPage(1);
	        navState.objectStoreName=null;
	        authoringDataProvider.setClassProperty("ShowProps", Boolean.FALSE); // make sure we start off with no props pane
	    }

	    /**
	     * Called on cancelling out of a panel.
	     */
	    public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
	        // The key is built from the current authoring state, which matches propCacheKey once
	        // onSelectPolicy has run, so the cached document is dropped.
	        authoringDataProvider.setWindowProperty("OutputXML"+aState.objectStoreName+aState.selectedID,null,false);
	        classes.cancel();
	    }

	    /**
	     * Called when the save wizard button is clicked
	     */
	    public void panelSave(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	    }

	    /**
	     * Called when the next wizard button is clicked and before moving to the next panel.
	     */
	    public boolean panelValidate() throws Exception {
	        // Created up front but thrown only when type 13 has no cached document.
	        WcmException excRO = new WcmException( locale
	                , "server.WcmPropertiesUtil.readonly"
	                , "WcmPropertiesUtil.validate: The selected {0} is read-only."
	                , classLabel.getResource(locale) );
	        if(nType == 13){
	        	
	            Document docOutput = (Document)authoringDataProvider.getWindowProperty( propCacheKey );
	            if (docOutput == null) {
	                throw excRO;
	            }

	            WcmXMLProperties oXMLProperties = WcmXMLProperties.getXMLProperties( docOutput );
	            Element classDesc = oXMLProperties.getClassdescElement();
	            String sValue = WcmXMLUtil.getChildElementText(classDesc, "allowinst");
	            // Only an explicit value of 0 rejects; a missing allowinst element lets validation
	            // continue.
	            if (sValue != null && sValue.equals("0")) { // read-only class, can't allow instances
	                throw new WcmException( locale
	                        , "server.WcmSecurityPolicySelectionWizardPage.allowinst","The selected {0} does not allow instances."
	                        , classLabel.getResource(locale) );
	            }
	            sValue = WcmXMLUtil.getChildElementText(classDesc, "selectable");
	            // As above, only a selectable value of 0 blocks; an absent element passes.
	            if (sValue != null && sValue.equals("0")) { // can't allow this user to create instances, so disallow
	                throw new WcmException( locale
	                        , "server.WcmSecurityPolicySelectionWizardPage.createinst" , "The user does not have access rights to the selected {0}."
	                        , classLabel.getResource(locale) );
	            }
	        }

	        else if(nType == 14){
	            // Checks the named right on the selected object using the store, id and type
	            // written by onSelectPolicy; a false result stops the move to the next panel.
	            boolean canWrite=authoringDataProvider.getSecurityRight(aState.objectStoreName,aState.selectedID, aState.objectType, 2L,"Permissions");
	            if(!canWrite){
	                throw new WcmException( locale, "server.WcmAddWizard.policyPermissionError", "User does not have permission to modify this policy.");
	            }
	        }

	        // Every path that does not throw returns true, so failure is reported only through
	        // exceptions.
	        return true;
	    }

	    /**
	     * Return a collection of validation errors. Not Used
	     */
	    public Iterator getValidationErrors() {
	        // Returns null, not an empty iterator, so callers must handle null.
	        return null;
	    }

	    /**
	     * Called when the finish button is clicked. Functions just like Cancel.
	     */
	    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
	        panelCancel(request, response);
	    }

	    /**
	     * Return the ID of this page's HTML form, this can be null, in which case the first
	     * form found on the page is used (not recommended).
	     */
	    public String getFormName() {
	        // A null form name means the first form found on the page is used.
	        return null;
	    }
	    
	    /**
	     * Returns true if this panel is considered to be filled out completely, i.e. a security
	     * policy is cached and, for a class selection, it has a class name.
	     */
	    public boolean isFinished() throws Exception {
	    	// Re-read on every call, so the result follows the latest onSelectPolicy or
	    	// panelCancel; type 14 counts as finished once any document is cached, while type 13
	    	// also needs a non-empty class name.
	    	securityPolicy = (Document)authoringDataProvider.getWindowProperty(propCacheKey);
	    	if(securityPolicy == null)
	    		return false;
	    	else 
	    	{
	    		if(nType == 13)
	    		{
	    			WcmXMLSecurityPolicy secpol = WcmXMLSecurityPolicy.getXMLSecurityPolicy(securityPolicy);
	    			String className = secpol.getClassName();
	    			if(className==null || className.equals(""))
	    				return false;
	    		}
	    	}
	    	return true;
	    }
}
