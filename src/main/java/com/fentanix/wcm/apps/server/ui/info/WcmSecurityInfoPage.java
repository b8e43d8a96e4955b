package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.apps.server.ui.WcmSecurityPolicyModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryDesignerSecurityWizardPage;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryTempSecurityWizardPage;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmSecurityUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.File;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WcmSecurityInfoPage
  extends WcmXSLModule
  implements WcmViewPanelInterface
{
	private static final WcmString wsNoPermission = new WcmString("server.WcmSecurityInfoPage.NoPermission", "No permissions specified.  The document will not be accessible through Workplace.");
    // Page mode constants
    //
    private static final int INFO = 0;
    private static final int CHECKIN = 1;
    private static final int MODIFY = 2;
    private static final int ADD = 3;
    private static final int PROMOTE = 4;
    
    private static final String SECURITY_UI_DEFAULT_NAME = "WcmSecurityInfoPage";

    private String sFormName = "securityform";

    private WcmAuthoringDataProvider adp;
    private WcmAuthoringState authorState;
    private WcmSecurityUtil securityUtil;
    private WcmSecurityPolicyModule securityPolicyModule;
    private int pageMode;
    private boolean readOnlyRight;
    private boolean viewAsReadOnly;
    private String preservedDirectPerms;
    private boolean refresh;
    private String[] securityProxyData;
    private boolean isMarkingSet;
    private boolean checkinAsMajor;
    private WcmController controller;
    private WcmSitePrefs sitePrefs;
    protected int mode;
    private Locale locale;

    public WcmSecurityInfoPage() throws Exception {
        this(0);
    }

    /**
     * The raw mode is kept in this.mode because many branches test it directly. It maps as
     * follows: 1, 4, 8, 9, 13, 16, 19, 20, 21 and 25 to ADD; 2 to CHECKIN; 10, 14 and 17 to
     * MODIFY; 12 to PROMOTE; anything else, including 0, to INFO.
     */
    public WcmSecurityInfoPage(int mode) throws Exception {
        setName(SECURITY_UI_DEFAULT_NAME);
        //
        // Determine mode:
        switch(mode) {
            case 1 :
            case 4 :
            case 8 :
            case 9 :
            case 13 :
            case 16 :
            case 19 :
            case 20 :
            case 21 :
            case 25 :
                pageMode = ADD;
                break;
            case 2 :
                pageMode = CHECKIN;
                break;
            case 10 :
            case 14 :
            case 17 :
                pageMode = MODIFY;
                break;
            case 12 :
                pageMode = PROMOTE;
                break;
            default : // INFO
                pageMode = INFO;
                break;
        }
        this.mode = mode;
    }

    public void initialize()
      throws Exception
    {
        controller = getController();
  		// get locale
  		locale = controller.getClientLocale();
        // Get and verify our data provider.
        //
        adp =
            (WcmAuthoringDataProvider)queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (adp == null) {
            throw new WcmException(
                locale,
                "server.WcmSecurityInfoPage.dataProviderUndefined",
                "WcmAuthoringDataProvider undefined: {0}",
                getName());
        }
        // Get the authoring state object
        //
        authorState = WcmAuthoringState.getInstance(adp);
        // Get refresh flag.
        //
        refresh = ((Boolean) getWindowProperty("refresh", Boolean.TRUE, false, false)).booleanValue();
        // Get existing security utility object.
        //
        securityUtil = (WcmSecurityUtil)getWindowProperty("SecurityUtility");
        
        // get security proxy settings
        if (pageMode == INFO) {
            // In INFO mode proxy data and read-only rights are computed once here; other modes
            // recompute them in onStartPage. Proxy data must come first because isReadOnly depends
            // on it.
            getSecurityProxySettings();
            // Ensure read-only mode
            //
            readOnlyRight = isReadOnly();          
        }
        // Check window property for "readonly" mode.
        //
        viewAsReadOnly = ((Boolean) getWindowProperty("readOnly", Boolean.FALSE, true, false)).booleanValue();
        // Create security policy module.
        //		
        securityPolicyModule = new WcmSecurityPolicyModule();
        this.addChild(securityPolicyModule, "securityPolicyModule");
        // Get preserved direct permissions setting
        //
        preservedDirectPerms = (String)authorState.getValue("PreservedDirectPermissions");
        // A missing preserved flag means direct permissions are preserved ("1"). "0" later forces
        // the read-only view.
        if (preservedDirectPerms == null) {
            preservedDirectPerms = "1";
        }
        // Get property marking settings
        //
        isMarkingSet = ((Boolean) getWindowProperty("isMarkingSet", Boolean.FALSE, true, false)).booleanValue();
        // Setup the stylesheet
        //
        setXSL("info" + File.separator + "WcmSecurityInfoPage.xsl");
        
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
        sitePrefs = config.getSitePrefs();
    }

    public String getFormName() {
        return sFormName;
    }

    /**
     * Order matters. checkSelectedIds may reset state and set refresh, and proxy data and
     * read-only rights must be known, before getPermissionXML reads them.
     */
    public void onStartPage(HttpServletRequest request,  HttpServletResponse response)
      throws Exception
    {
        // When we come into a wizard this state may have changed. need to check.
        if (pageMode != INFO && pageMode != PROMOTE) {
            checkSelectedIds();
        }
        // Ensure read-only mode
        //
        if (pageMode != INFO) {
            getSecurityProxySettings();
            readOnlyRight = isReadOnly();
        }
        // Get the new (or existing) permission XML doc after checking security policy state.
        //
        Document document = getPermissionXML();
        
		// Update the security policy module status line and settings
		if (securityProxyData != null) {
			// With proxy data, even an empty array, the policy module is unregistered and nulled.
			// render, panelSave and setSecurityPolicyId then skip it.
			controller.unRegisterModule(securityPolicyModule);
			securityPolicyModule = null;
		}
		else {		
	        // Set security policy module mode
	        //
	        setSecurityPolicyMode();
	        // check for property marking
	        //
	        getPropertyMakingSettings();
		}
        // Add access levels to document
        //
        setXSLParameter("valuesOfAccessLevels", getAccessLevels());
        // Access types
        //
        setXSLParameter("typeAllow", String.valueOf(1));
        // 1 and 2 are the allow and deny codes. A grantee type defaults to the group code.
        setXSLParameter("typeDeny", String.valueOf(2));
        // Grantee types
        //
        setXSLParameter("typeUser", String.valueOf(BaseObject.TYPE_USER));
        setXSLParameter("typeGroup", String.valueOf(BaseObject.TYPE_GROUP));
        // Check for grantee ID (selected user or group).
        //		
        String granteeId = (String)getWindowProperty("granteeId", "", true, false);
        setXSLParameter("granteeId", granteeId);
        // Check for grantee type.
        //
        String granteeType = (String)getWindowProperty("granteeType", String.valueOf(BaseObject.TYPE_GROUP), true, false);
        setXSLParameter("granteeType", granteeType);        
        // Check for page number.
        //
        setXSLParameter("page", (String)getWindowProperty("page", "1", true, false));
        // Paging label.
        //
        setXSLParameter("pagingLabel", 
        	new WcmString(locale, "server.WcmSecurityInfoPage.pagingLabel", "Security Pages:").toString());
        // Page size
        //
        setXSLParameter("pageSize", new Double(20.0D));
        // Set read-only status
        //
        setXSLParameter("readOnly", viewAsReadOnly);
        // Set property marking status
        //
        setXSLParameter("isMarkingSet", isMarkingSet);
        // Set security proxy status
        setXSLParameter("isSecurityProxySet", ((securityProxyData != null) && (securityProxyData.length > 0)));
        // Check if entry template warning needs to be set.
        Object showEntryTemplateWarning = getWindowProperty("showEntryTemplateWarning");
        if (null != showEntryTemplateWarning) {
        	setXSLParameter("showEntryTemplateWarning", true);                	
        }
        setXSLParameter("showInheritance", showFolderInheritance());
		// Get the permission items
		NodeList permissionItems = (NodeList)getWindowProperty("permissionItems");
		// The item list is cached in the window and cleared whenever the permission document is
		// refreshed or grantees are added.
		if (null == permissionItems) {
			permissionItems = securityUtil.getPermissionItems();
	        setWindowProperty("permissionItems", permissionItems, false);				
		}
        setXSLParameter("theItems", permissionItems);
        // DIRECT STATE FROM SUBFOLDER INHERITANCE DEFINITIONS
        if (preservedDirectPerms.equalsIgnoreCase("1")) {
        	setXSLParameter("directSource", convertToNodeList(WcmSecurityUtil.directSources));        				        	
        }
        // PERMISSION SOURCES FROM TEMPLATE AND PARENT
        setXSLParameter("templateSource", 2.0D);        
        setXSLParameter("parenteSource", 3.0D);   
        // 
        int objectType = securityUtil.getObjectType();        
		boolean hideCreatorOwner = true;
		// Type 1175 sends its raw permission nodes and shows the creator owner, as does the entry
		// designer wizard. onSelectItem and onAddNew read the stored flag, so onStartPage must
		// have run first.
		if (objectType == BaseObject.TYPE_SECURITY_TEMPLATE) {
			org.w3c.dom.Node thePermissions = securityUtil.getPermissionsNode();
			setXSLParameter("thePermissions", thePermissions);
			hideCreatorOwner = false;
		}
        else if (getParent() instanceof WcmEntryDesignerSecurityWizardPage) {
            hideCreatorOwner = false;
        }
        setWindowProperty("hideCreatorOwner", hideCreatorOwner, false);
        // Creator owner ID and hide creator owner flag.
        //
        setXSLParameter("creatorOwnerId", "S-1-3-0");
        setXSLParameter("hideCreatorOwner", hideCreatorOwner);
        // No permission string if class reference.
        //
        if (objectType == BaseObject.TYPE_DOCUMENT) {
            setXSLParameter("wsNoPermission", wsNoPermission.toString(locale));
        }
        // Set form name.
        //
        setXSLParameter("formname", sFormName);
        // Set object type
        //
        setXSLParameter("objectType", objectType);
        // Set event URL reference
        //
        String eventURL = getEventUrl();
        setXSLParameter("eventURL", eventURL);
        // Set document for render function.
        //
        setXML(document);
        // ADD keeps the built document under the store plus class ID key for reuse within the
        // window.
        if(pageMode == ADD) {
        	adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, document, true);             
        }
    }

    public void onSelectItem(HttpServletRequest request, HttpServletResponse response)
      throws Exception
    {
        // Check for security grantee item on the page.
        //
        String granteeName = request.getParameter("granteeName");
        String granteeId = request.getParameter("granteeId");
        String displayName = request.getParameter("displayName");        
        String granteeType = request.getParameter("granteeType");
        String inheritDepth = request.getParameter("inheritDepth");
        int permissionSource = Integer.parseInt(request.getParameter("permissionSource"));
	    String page = request.getParameter("page");
        if (granteeName != null) { // if a grantee is selected show access document
        	// Check to make see if the permission was inherited
            boolean readOnly = viewAsReadOnly;
            Boolean hideCreatorOwner = (Boolean) getWindowProperty("hideCreatorOwner");
			// S-1-3-0 is the well-known Creator Owner SID. When that entry is hidden, and for
			// permissions from a template (2) or parent (3), the access popup opens read-only.
			// These are the source codes passed as templateSource and parenteSource.
			if (granteeId.equalsIgnoreCase("S-1-3-0") && hideCreatorOwner.booleanValue()) {
				// remove remove button for creator owner
				readOnly = true;
	        }
			else if(permissionSource == 3 || permissionSource == 2) {
				// make grantee readonly
				readOnly = true;
			}
            setWindowProperty("granteeId", granteeId, false);	
		    if (page != null) {
		        setWindowProperty("page", page, false);
		    }
            
            WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/utils/WcmSecurityAccessSelect.jsp");
            // add title for wizards
            if (isWizard() || (mode == 12)) {
            	WcmString pageTitle;
                if ((mode == 16)
                    || (mode == 17)
                    || (mode == 18)) {
                	pageTitle = new WcmString(locale, "server.WcmSecurityInfoPage.securityAcessSelectPageTitle1", "Define Templates - Security - Settings");
                }                    
                else {
                	pageTitle = new WcmString(locale, "server.WcmSecurityInfoPage.securityAcessSelectPageTitle2", "Set Security - Settings");
                }

                url.addParameter("title", pageTitle.toString(), true);
            }
            url.addParameter("granteeName", granteeName);          
            url.addParameter("granteeId", WcmEncodingUtil.encodeURL(granteeId));  
            url.addParameter("displayName", displayName);          
            url.addParameter("granteeType", granteeType);
            url.addParameter("inheritDepth", inheritDepth);	                         
            url.addParameter("permissionSource", permissionSource);	
            if (showFolderInheritance()) {
            	url.addParameter("showInheritance", 1);
            }
            else{
            	url.addParameter("showInheritance", 0);
            }
            url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, getBaseUrl())));
            url.addParameter("windowIdMode", "CREATE_POPUP");
                         
            // The key holds the module name and window ID, so separate windows do not share the
            // stored document. The popup finds the document through permissionXMLKey.
            String key = "objPerms." + this.getName() + "." + controller.getWindowId();
			controller.getDataStore().setValue(key, securityUtil.getDocument());            
            url.addParameter("permissionXMLKey",  key);           
            int objectType = securityUtil.getObjectType();
			url.addParameter("objectType", objectType);
			String applyStateId = securityUtil.getApplyStateId();
			if(applyStateId != null) {
				url.addParameter("applyStateId", applyStateId);
			}
            WcmURLBuilder refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(request, getBaseUrl()));

            if (readOnly) {                 
				url.addParameter("mode", "1"); // readonly        	
            }
            else{ // callback for http post
	            refreshUrl.addParameter("eventTarget", getName());
	            refreshUrl.addParameter("eventName", "Return");           	
            }
            
			// The popup returns through WcmCloseWindow.jsp, which receives refreshUrl; each level
			// is URL-encoded once more as it is nested. Only an editable popup's refreshUrl names
			// the Return event, so a read-only popup never calls onReturn and never marks the page
			// modified.
			WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");   	
			returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString()));
            url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
            
	        //
	        // open popup
	        //
	        int height = 450;
	        // Popup heights are 450 by default, 525 for object types 1, -100 and 1175, and 575
	        // when folder inheritance is shown for any other type. The width is always 700.
	        if (objectType == BaseObject.TYPE_DOCUMENT ||
	        	objectType == BaseObject.TYPE_STORED_SEARCH ||
	        	objectType == BaseObject.TYPE_SECURITY_TEMPLATE) {
	        	height = 525;
	        }
			else
		        if (showFolderInheritance()) {
		        	height = 575;
		        }
	        controller.openPopup(url.toString(), "", 700, height);
        }        
    }

    public void onSelectRemove(HttpServletRequest request, HttpServletResponse response)
      throws Exception
    {
        if (! viewAsReadOnly) {
            //
            // Remove or restore grantee element.
            //
            String granteeId = request.getParameter("eventParam1");
            String inheritDepth = request.getParameter("eventParam2");
            String granteeState = request.getParameter("eventParam3");
    	    String page = request.getParameter("page");
            // Grantee state "2" restores a removed grantee and clears the entry template warning.
            // Any other state removes it.
            if (granteeState != null && granteeState.equalsIgnoreCase("2")) {
            	securityUtil.restoreSecurity(granteeId, inheritDepth);
            	setWindowProperty("showEntryTemplateWarning", null, false);  // reset the entry template warning.
            }
            else{
                // The check runs before removal. One direct permission left with no policy
                // selected means this removal leaves none, and the entry template would then
                // inherit the system template.
                if(getParent() instanceof WcmEntryDesignerSecurityWizardPage){
                    // For entry designer, if someone deletes all local permissions and restores the system template,
                    // then the permissions from the system template will be inherited by the entry template,
                    // where we need to show a warning to the user to indicate this.
                    // check if there are no local permissions and if there is only one remaining permission direct
                    // permission (which must be the Creator Owner)
                    String securityPolicyID = this.securityPolicyModule.getSecurityPolicyId();
                    List permNodeList = securityUtil.getDirectPermissionNodeList();
                    if ((null == securityPolicyID) && (permNodeList.size() == 1)) {
                        setWindowProperty("showEntryTemplateWarning", "showEntryTemplateWarning", false);                    
                    }
                }            	
            	securityUtil.removeSecurity(granteeId, inheritDepth);
            }
            // Set the page mode if specified
		    setWindowProperty("page", page, false);
		    // Sync the modified flags.
            //
            setWindowProperty("modified", securityUtil.isModified(), false); 
        }
    }

    public void onPageChange(HttpServletRequest request,
                             HttpServletResponse response)
        throws Exception {
        //
        // check for page change event
        //
        String page = request.getParameter("page");
        // Only positive integers change the page. Zero, negatives and non-numbers are ignored, and
        // a valid change clears the selected grantee.
        if (page != null) {
            try {
                //
                // check if we have a valid page number
                //
                if (Integer.parseInt(page) > 0) {
                    setWindowProperty("page", page, false);
                    setWindowProperty("granteeId", "", false);                    
                    } 
                }
             catch (Exception e) {
                //
                // unknown value encountered: ignore for now
                //
            }
        }
    }

    public void onAddNew(HttpServletRequest request,  HttpServletResponse response)
      throws Exception
    {
        //
        // Show window for adding new grantees.
        //
        int height = 500;
        WcmURLBuilder url;
        String title;
    	// The popup name includes the document's hashCode, so different documents get different
    	// names.
    	if (showFolderInheritance()) {
            url = new WcmURLBuilder(getBasePath() + "/operations/AddNewGrantee.jsp");
            height = 525;
            title = "Add_Grantee_" + securityUtil.getDocument().hashCode();     
        }     
    	else{
	        url = new WcmURLBuilder(getBasePath() + "/operations/SelectGrantee.jsp");
	        Boolean hideCreatorOwner = (Boolean) getWindowProperty("hideCreatorOwner");
            if (hideCreatorOwner) {
       	      url.addParameter("excludeCreatorOwner", hideCreatorOwner.booleanValue());
            }   
            WcmString pageTitle;
            if (isWizard() || (mode == 12)) {
                if ((mode == 16)
                    || (mode == 17)
                    || (mode == 18)) {
                	pageTitle = new WcmString(locale, "server.WcmSecurityInfoPage.wizardPageTitle1", "Define Templates - Security - Select Users/Groups");
                }                    
                else {
                	pageTitle = new WcmString(locale, "server.WcmSecurityInfoPage.wizardPageTitle2", "Set Security - Select Users/Groups");
                }
            }
            else{
            	pageTitle = new WcmString(locale, "server.WcmSecurityInfoPage.infoPageTitle", "Security - Select Users/Groups");            	
            }

            url.addParameter("title", pageTitle.toString(), true);
	        title = "Select_Grantee_" + securityUtil.getDocument().hashCode();
    	}
        url.addParameter("windowIdMode", "CREATE_POPUP");        
        url.addParameter("selectEventTarget", getName());       
        url.addParameter("selectEventName", "NewGranteeAdded");
        url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, getBaseUrl())));
        controller.openPopup(url.toString(), title, 650, height);       
    }

    /**
     * Grantees come either from a data-store list named by granteeListKey or from the
     * "GranteeList" class property. The inherit depth defaults to "0".
     */
    public void onNewGranteeAdded(HttpServletRequest request,  HttpServletResponse response)
      throws Exception
    {
        // Add one or more security grantee with default allowed entry
        // to the security policy.
        // The user or group does not have to be unique.
        //
        boolean modified = false;
        String key = request.getParameter("granteeListKey");
        if (key != null) {
            List granteeRefs = (List) controller.getDataStore().getValue(key);
            if(granteeRefs != null) {
	            String inheritedDepth = request.getParameter("type");
	            if(inheritedDepth == null) {
	            	inheritedDepth = String.valueOf(0);
	            }  	 
	            int count = granteeRefs.size();
	            for (int i = 0; i < count; i++) {
	            	GranteeRef granteeRef = (GranteeRef) granteeRefs.get(i);
	            	securityUtil.addNewGrantee(locale, granteeRef.Name, granteeRef.Id, granteeRef.DisplayName, String.valueOf(granteeRef.Type), inheritedDepth);
	            	modified |= securityUtil.isModified();
	            }
            }
        } else { // grantee list from the data provider
	        GranteeRef[] granteeRefs = (GranteeRef[]) adp.getClassProperty("GranteeList");
            if(granteeRefs != null) {
	            String inheritedDepth = request.getParameter("type");
	            if(inheritedDepth == null) {
	            	inheritedDepth = String.valueOf(0);
	            }  	 
	            int count = granteeRefs.length;
	            for (int i = 0; i < count; i++) {
	            	GranteeRef granteeRef = granteeRefs[i];
	            	securityUtil.addNewGrantee(locale, granteeRef.Name, granteeRef.Id, granteeRef.DisplayName, String.valueOf(granteeRef.Type), inheritedDepth);
	            	modified |= securityUtil.isModified();
	            }
            }         	
        } 
        // Sync the modified flags only if necessary.
        //
        if (modified) {
            setWindowProperty("modified", modified, false); 
            setWindowProperty("permissionItems", null, false);
        }		       
    }

    public void render(Writer w)
      throws Exception
    {
        // First write out the policy module unless it is hidden
        //
        if (securityPolicyModule != null && securityPolicyModule.getMode() != WcmSecurityPolicyModule.HIDE) {
            securityPolicyModule.render(w);
            w.write("<br/>");
        }
        
        // Wrap the event form in a table.
        //
        w.write("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
        w.write(getEventFormTag("POST"));
        w.write(getEventFormFields());
        super.render(w);
        w.write("</form>");
        w.write("</table>");        
    }
    
    public void cleanup() throws Exception {
        // INFO and PROMOTE clear all window state on exit. Folder inheritance visibility is always
        // cleared so it is recomputed on the next visit.
        if (pageMode == INFO || pageMode == PROMOTE) reset();
        if(pageMode == ADD) {
        	Document permission = (Document)adp.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID);
        	adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, permission, false);            
        }   
    	setWindowProperty("showFolderInheritance", null, false);    	
    }

    /**
     * Only modes 1, 2 and 19 write the policy into the properties document. Modes 1 and 2 skip an
     * unchanged ID (compared ignoring case), while mode 19 always writes. ADD edits the pending
     * "OutputXML" document; other modes fetch the object's properties.
     */
    public void panelSave(HttpServletRequest request,  HttpServletResponse response)
      throws Exception
    {
        //
        // Save security policy if changed and authoring.
        //
        if (securityPolicyModule != null) {
        	//
            // If authoring, check for changes in security policy and update the property
            // values to match.
            //
            switch (mode) {
                case 1 :
                case 2 :
                case 19 :
                //
                // Compare the original with the current visual setting
                //
                    String originalId = (String)getWindowProperty("securityPolicyId", "", true, false);
                    String newId = securityPolicyModule.getSecurityPolicyId();
                    if (newId == null) newId = "";
                    if (originalId.equalsIgnoreCase(newId) && mode != 19)
                        break;

                    Document properties;
                 if (pageMode == ADD) {
                  properties = (Document) adp.getWindowProperty("OutputXML");
                 }
                 else{
                    properties =
                       adp.getProperties(
                                         authorState.objectStoreName,
                                         authorState.selectedID,
                                         authorState.objectType,
                                         null,
                                         false);
                 }
                	

                    if (properties != null) {
                        WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(properties);
                        //
                        // If this is a checkin and the new security policy id is blank
                        // then remove the element.
                        //
                        if (mode == 2
                            && newId.length() == 0) {
                            propsXML.removePropertyByName("SecurityPolicy");
                        } else {
                            propsXML.setObjectElement("SecurityPolicy",
                                                      newId, 
                                                      securityPolicyModule.getSecurityPolicyName(),
                                                      1170);                            
                        }
                        //
                        // Store security policy ID in local property.
                        //
                        setWindowProperty("securityPolicyId", newId, false);
                    }
                    // Store new ID in authoring state.
                    //
                    authorState.setValue("securityPolicyID_" + authorState.selectedID, newId);                 
                    break;

                default :
                    // no need to update anything.
                    break;
            }
        
        }
    }

    public void panelFinish(HttpServletRequest request,  HttpServletResponse response)
        throws Exception {
        //
        // Commit changes to the server if the security settings were modified.
        //
        boolean success = true;
        //
        if ((((pageMode == INFO) && (mode != 27)) || (pageMode == PROMOTE)) && isModified()) {
        	// Only write direct permissions when they are preserved.
        	if (preservedDirectPerms.equalsIgnoreCase("1")) {
        		success = adp.setObjectPermissions(authorState.objectStoreName, authorState.selectedID, authorState.objectType);
        	}
        
			// Check for security policy update
			//
			if(authorState.objectType == BaseObject.TYPE_DOCUMENT) {
				String originalId = (String)getWindowProperty("securityPolicyId", "", true, false);
				String newId = (String)getWindowProperty("id", "", true, false);
            	if (!originalId.equalsIgnoreCase(newId)) {
            	    WcmDataStore ds = getDataStore();
            	    WcmServerCredentials serverCredentials = (WcmServerCredentials) ds.getValue("global.userCredentials");
            	    ObjectStore oObjectStore = ObjectFactory.getObjectStore(authorState.objectStoreName, serverCredentials.getSession());
            	    GettableObject obj = null;
					// An empty ID removes the security policy.
					if(newId.length() > 0)
					{
						obj = oObjectStore.getObject(BaseObject.TYPE_SECURITY_POLICY, newId); 
					}
            	    success = adp.setProperty( 
                                authorState.objectStoreName,
                                authorState.selectedID,
                                authorState.objectType,
                                "SecurityPolicy",
                                obj);
            	    //
            	    //    Update property settings.
            	    //
            	    
            	   Document propXML = adp.getProperties(authorState.objectStoreName, 
            	   										authorState.selectedID,
				                                        authorState.objectType,
				                                        null, // Input XML
				                                        false); // Schema only
            	   	
            		WcmXMLProperties wcmProperties = new WcmXMLProperties(propXML);
					if (newId.length() > 0) {
						wcmProperties.setObjectElement("SecurityPolicy",
								newId, securityPolicyModule
										.getSecurityPolicyName(),
								1170);
					} else { // Check for standard security policy delete.

						wcmProperties.removePropertyByName("SecurityPolicy");
					}
            	}
			}
			if(success)
			{
           	 // reset runs before the rights check. The preserved flag is then set back to "1"
           	 // because reset cleared it in the authoring state.
           	 reset(); // returns temp objects to the cache
           	 //
           	 // Check for user still having fullcontrol right.
           	 // If not then return to information view.
           	 //
           	    preservedDirectPerms = "1";
           	 
				// 0x40000 is 262144, the same bit getCurrentUserFullControlRight asks for. Having
				// it or bit 1 keeps the user on this page, editable only with 0x40000. For
				// example, mask 0x40001 stays editable, mask 1 stays read-only, and mask 0 leaves
				// the page.
				int mask = adp.getUserAccess(authorState.objectStoreName,
			                   authorState.selectedID,
			                   authorState.objectType,
			                   true); // user defined security
				if (((mask & 0x40000) == 0x40000) || ((mask & 1) == 1))
				{
					// Reset state variables.
					//
					readOnlyRight = ((mask & 0x40000) != 0x40000);
					viewAsReadOnly = readOnlyRight;
					refresh = true;
				}
				
               	else
               	{
					// Force a return to the information page and close page.
					//
					String returnUrl = controller.getPageParameterString("returnUrl");
					if (returnUrl != null && returnUrl.length() > 0) {
						WcmURLBuilder url = new WcmURLBuilder(returnUrl);
						url.addParameter("eventName", "StateChanged");
						url.addParameter("op", "exit");
						controller.sendRedirect(url.toString());
            	   }                 
                   else {
                        controller.closeWindow();					 
                   }
               	}
            }
        }
    }

    public boolean isModified() 
      throws Exception
    {
        // Check to see if security object has been modified.
        //
        Boolean modified = (Boolean)getWindowProperty("modified", Boolean.FALSE, true, false);
        return modified.booleanValue();
    }

    public boolean isApplyButtonRequired()
      throws Exception
    {
        // The apply button is only required when the user may change permissions.
        //
        return ! readOnlyRight;
    }

    public WcmSecurityUtil getSecurityUtil()
      throws Exception
    {
        // Get the security object.
        //
        return securityUtil;
    }
    
    public String getSecurityPolicyId() throws Exception {
        // Returns the ID of the current security template. Null indicates
        // a custom policy.
        //
          return (String)getWindowProperty("id", null, true, false);
    }
    
	public void setReadOnly(boolean bReadOnly) throws Exception
	{
        // Set the internal readonly flag
        //
        readOnlyRight = bReadOnly;
	}
    
    /**
     * "id" holds the current policy and "securityPolicyId" the original one; null means a custom
     * setting.
     */
    public void setSecurityPolicyId(String securityPolicyId) throws Exception {
        // Sets the ID of the current security template. A value of null
        // indicated a custom security policy setting.
        //
        setWindowProperty("id", securityPolicyId, false);
        if(securityPolicyModule != null) {
        	securityPolicyModule.setSecurityPolicyId(securityPolicyId);
        }
    }
    
    private void setSecurityPolicyId(String securityPolicyId, boolean isCurrentId) throws Exception {
        // Sets the ID of the current security template. A value of null
        // indicated a custom security policy setting.
        //
        setSecurityPolicyId(securityPolicyId);
        //
        // If the next value is true then also set the current ID status.
        //
        if (isCurrentId) setWindowProperty("securityPolicyId", securityPolicyId, false);
    }
    
    private Document getPermissionXML() throws Exception {
        //
        // Get permission document.
        //
        boolean readSecurityPolicy = false;
        String  securityPolicyId = null;
        NodeList templatePerms = null;
        boolean canReadPolicy = true;
        
        // All policy handling is skipped when the object takes its security from a proxy. The
        // proxied permissions are shown as they are and the view is forced read-only further down.
        if (securityProxyData == null) {
            //
            // First check for change in security policy or the indicator that a refresh
            // is required.
            //
                if (refresh) {
                    boolean readPolicyId = true;
                    switch(mode) {
                        case 1 :
                        case 2 :
                        case 12 :
                        case 19 :
                         readSecurityPolicy = true;
                            break;			
                        case 5 :
                            break;
                            
                        default :
                            readPolicyId = false;
                            break;
                    }
                   if (readPolicyId) {
				   //
				   // Get selected security policy ID.
				   //
				   securityPolicyId = securityPolicyModule.getSecurityPolicyId();
				   // With no policy picked in the module, the default ID is also stored as the
				   // original ID ("securityPolicyId"). panelSave and panelFinish compare against
				   // that original to detect a change.
				   if (null == securityPolicyId) {
					  //
					  // Get the current class definition and save as primary security template ID.
					  //
					  securityPolicyId = getDefaultSecurityPolicyId();					
					  setSecurityPolicyId(securityPolicyId, true);		
				   }
				   else{
					  setSecurityPolicyId(securityPolicyId);
				   }
                   }
                } else {
                    //
                    // Get current ID from property (may have been set by property editor module).
                    // Compare with ID in authoring state.
                    //
                    securityPolicyId = (String)getWindowProperty("id", "", true, false);
                    // Without a refresh, the current ID ("id") is compared case-insensitively with
                    // the one held in the authoring state, where null counts as "". Only a
                    // difference triggers the work below.
                    Object id = authorState.getValue("securityPolicyID");
                    String newSecurityPolicyId = "";
                    if (id != null) newSecurityPolicyId = (String)id;
                    // If en empty ID then set to custom setting to force a refresh
                    // and get of the permission XML.
                    //
                     if (! securityPolicyId.equalsIgnoreCase(newSecurityPolicyId)) {
                        //
                        // Clear all grantee state data (Page mode).
                        //
                        clearGranteeStateData();
                        String originalId = (String)getWindowProperty("securityPolicyId", "", true, false);
                        // Returning to the original policy in INFO mode restores the earlier
                        // direct-permission and read-only state without rereading the template.
                        // Any other change rereads it.
                        if (pageMode == INFO && newSecurityPolicyId.equalsIgnoreCase(originalId)) {
                            preservedDirectPerms = "1";
                            // Set readonly using existing readonly flag and fullcontrol right status
                            viewAsReadOnly = readOnlyRight;
                        } else {
                            readSecurityPolicy = true;
                        }
                       // An empty new ID means a custom setting. It is stored as a null "id",
                       // direct permissions count as preserved, and the change is marked modified
                       // and forces a refresh.
                       if (newSecurityPolicyId.length() > 0) {
                            securityPolicyId = newSecurityPolicyId;
                        } else { // custom setting
                            preservedDirectPerms = "1";
                            securityPolicyId = null;
                        }
                        setWindowProperty("id", securityPolicyId, false);
                        setWindowProperty("modified", Boolean.TRUE, false);
                        setWindowProperty("showEntryTemplateWarning", null, false);
                        refresh = true;
                    }
                }
            // TEST IF CHECKIN AS MAJOR VERSION CHANGED (FORCE REFRESH)
            //
            if (mode == 1 || mode == 19 || mode == 2) {
                // Get saved value from authoring state manager
                //
                Object checkinAsMajorVersion = authorState.getValue("checkinAsMajorVersion");
                if (checkinAsMajorVersion != null) {
                    checkinAsMajor = ((Boolean)checkinAsMajorVersion).booleanValue();
                } else {
                    checkinAsMajor = getDefaultCheckinAsMajor();
                }
                // Check for changes in current check-as-major property setting
                // and refresh permission page if required
                //                    
                if (! readSecurityPolicy && securityPolicyId != null && securityPolicyId.length() > 0) {
                      boolean isCheckinAsMajor = ((Boolean)getWindowProperty("checkinAsMajorVersion", Boolean.valueOf(checkinAsMajor), true, false)).booleanValue();
                    if (checkinAsMajor != isCheckinAsMajor) {
                        readSecurityPolicy = true;
                          refresh = true;
                    }
                }
                setWindowProperty("checkinAsMajorVersion", Boolean.valueOf(checkinAsMajor), false);    
            }
            // Read the current security template if required: the template
            // permissions and the preserved direct permission attribute.
            //
            if (readSecurityPolicy && securityPolicyId != null) {
                WcmXMLSecurityPolicy securityPolicyXML = null;
                try {
                    Document securityTemplateXml = adp.getSecurityTemplateXML(authorState.objectStoreName, securityPolicyId, true);
                    securityPolicyXML =
                        WcmXMLSecurityPolicy.getXMLSecurityPolicy(
                                securityTemplateXml);
                } catch (Exception e) {
                    // sign of no read permissions on templates
                    canReadPolicy = false;
                }

                if (securityPolicyXML != null) {
                    // Get direct permission preservation status.
                    //
                    preservedDirectPerms =
                        securityPolicyXML.getPolicyPreservedDirectPermissions();                    
                    // Get permission node list for current versioning
                    // state (class instance or class definition).
                    //
                    templatePerms = getVersionTemplatePermissions(securityPolicyXML);
                }
                // With no template permissions for the current state, the preserved flag falls
                // back to "1", so direct permissions stay editable.
                if (templatePerms == null) {
                    // Reset preserved direct permission to fetching from server
                    //
                    preservedDirectPerms = "1";
                }
            }
        }
        
         // Get the document, either a new one by calling the getPermission
         // event or the existing one stored in security utility.
       Document objectPermissionXML = getExplicitPermissionXML();
        // A new WcmSecurityUtil is built only on refresh; otherwise the instance from the window
        // property is reused. Modes 16 to 18 also pass an apply state: the authoring state's in
        // INFO and PROMOTE, "" otherwise.
        if (refresh) {
        	Locale locale = controller.getClientLocale();
	    	if (mode != 16 &&
		    	mode != 17 &&
		    	mode != 18) {
            securityUtil = new WcmSecurityUtil(objectPermissionXML, locale);
	    	} 
	    	else {	
		    	if (pageMode == INFO || pageMode == PROMOTE) {
		            securityUtil = new WcmSecurityUtil(objectPermissionXML, authorState.applyStateID, locale);
		    	}
		        else{
            		securityUtil = new WcmSecurityUtil(objectPermissionXML, "", locale);
		        }
        	}
        }   
        
	    if (readSecurityPolicy) {
	    	// Earlier policy permissions are removed only when new template permissions were found
	    	// or the setting is custom (null ID).
	    	if (templatePerms != null || securityPolicyId == null) {
		        securityUtil.removeSecurityPolicyPermissions();	    		
	    	}
            securityUtil.mergeSecurityPolicyPermissions(templatePerms);
	    }
        
        //
        // Add additional permissions. These permissions are comming from two
        // different sources:
        //		1. Inherited permissions from the parent folder
        //      2. Creator/Owner Permission
        if (pageMode == ADD && !(this.getParent() instanceof WcmEntryDesignerSecurityWizardPage)) {
            // Merge inherited permissions from the parent folder.
            // Need to remove and refresh previous inherited permissions.
	    	if (mode == 4 || mode == 20) {
	    		mergeParentFolderInheritancePermissions();
	    	}
            // Creator Owner
            if(mode != 16) {
            	setCreatorOwnerPermissions();
            }
        }

        // Refresh utility object and turn off refresh flag.
        //
        setWindowProperty("SecurityUtility", securityUtil, false); 
        setWindowProperty("refresh", Boolean.FALSE, false);
        // Force view mode to be readonly if read right or "readonly"
        // parameter so we can use a common stylesheet.
        // Action buttons will not be present on the page.
        //
        viewAsReadOnly = readOnlyRight | ! canReadPolicy
            | preservedDirectPerms.equalsIgnoreCase("0")
            | (securityProxyData != null);

        setWindowProperty("readOnly", viewAsReadOnly, false);

        // Add preserve direct permission setting to document.
        //
        authorState.setValue("PreservedDirectPermissions", preservedDirectPerms);
        return objectPermissionXML;
    }

    /**
     * A refresh clears the cached permission items, so they are rebuilt from the new document.
     */
    private Document getExplicitPermissionXML() throws Exception {
    Document explicitPermissionXML;
        // Get the document, either a new one from the data provider
        // or an existing one stored in the window.
        //
        switch(pageMode) {
            case (MODIFY) :
                // Modes 10 and 24 read permissions as object type 1166, whatever
                // authorState.objectType is. Mode 17 uses the pending "OutputXML" document for the
                // selected object.
                if (mode == 10 || mode == 24) {
                    // For class definition permissions, get the permissions from the class.
                    //
                    explicitPermissionXML = adp.getObjectPermissions(authorState.objectStoreName, 
                                       authorState.selectedID,
                                       1166, 
                                       refresh);
               }
                else if(mode == 17) {
                        explicitPermissionXML = 
                            (Document)adp.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);                    
                }
                 else {
                    explicitPermissionXML = adp.getObjectPermissions(authorState.objectStoreName, 
                                   authorState.selectedID,
                                   authorState.objectType, 
                                   refresh);
                }
                break;

            case (ADD) :
            	// When refreshing with direct permissions not preserved, an empty permission
            	// document is used and cached under the store plus class ID key, which cleanup and
            	// reset also use in ADD mode.
            	if (refresh && ! preservedDirectPerms.equalsIgnoreCase("1")) {
            		explicitPermissionXML = WcmAuthoringUtil.createEmptyDocumentPermissionXML();
	            	adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, explicitPermissionXML, true);                                          	
            	}
            	else {
            		explicitPermissionXML = getClassPermissionXML(refresh);
            	}
                break;
                
            default :
                if (mode == 18) {
	                explicitPermissionXML = 
	                    (Document)adp.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);              	
                }
                else if (refresh && ! preservedDirectPerms.equalsIgnoreCase("1")) {
                    //
                    // Direct permissions are not preserved: return the system
                    // permission document with no access defined.
                    //
                    explicitPermissionXML = WcmAuthoringUtil.createEmptyDocumentPermissionXML();
                    adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.selectedID, explicitPermissionXML, true);                                          
                }
                else {
                    String objectStoreName = authorState.objectStoreName;
	    			String id = authorState.selectedID;
	    			int objectType = authorState.objectType;
					// Proxy data holds the object store name, ID and object type at indexes 0, 1
					// and 2.
					if (securityProxyData != null && securityProxyData.length > 0) {
						objectStoreName = securityProxyData[0];
						id = securityProxyData[1];
						objectType = Integer.parseInt(securityProxyData[2]);
					}					                    	
				    // Mode 27 never forces a server refresh here.
				    explicitPermissionXML = 
		                adp.getObjectPermissions(objectStoreName, 
                                       id,
                                       objectType,
                                       mode == 27 ? false : refresh);
                }
                break;
        }
         if (refresh) {
        	// Reset the permissionItems Node
        	setWindowProperty("permissionItems", null, false);
         }
		return explicitPermissionXML;
    }
    
	private void mergeParentFolderInheritancePermissions() throws Exception {

		// Check if permissions need to be updated after a parent folder selection to inherit permissions from change
		//
		String inheritFromParent = (String) getWindowProperty("inheritFromParent", null, true, false);
		String folderId = (String) getWindowProperty("folderId", "", true, false);
		// Parent permissions are re-merged when the folder changed or nothing was inherited yet.
		// Old inherited entries are removed first so they are not doubled. A null selected ID
		// reads the root folder as object type 4.
		if (!folderId.equals(authorState.selectedID) || inheritFromParent == null) {

			// Be careful not to mark security policy as updated.
			securityUtil.removeInheritedPermissions();

			Document parentPermission;
			if (authorState.selectedID == null) // get root file permissions
				parentPermission = (adp.getObjectPermissions(authorState.objectStoreName, null, BaseObject.TYPE_OBJECT_STORE, false));
			else{
				parentPermission = (adp.getObjectPermissions(authorState.objectStoreName, authorState.selectedID, authorState.objectType, false));
			}
			//
			// Be careful not to mark security policy as updated.
			//
			securityUtil.mergeInheritedPermissions(parentPermission);

			//
			// Remember the folder the permissions were inherited from.
			//
			setWindowProperty("inheritFromParent", "1", false);
			setWindowProperty("folderId", authorState.selectedID, false);
			setWindowProperty("permissionItems", null, false);
		}
	}

    /*
     * Returns the default security policy ID.
     */
    private String getDefaultSecurityPolicyId() throws Exception  {
        String id = null;
         if (pageMode == ADD) {
              Document propXML = adp.getClassProperties(authorState.objectStoreName,
                                   authorState.classID,
                                   false);
              WcmXMLPropDescs wcmPropDescs = new WcmXMLPropDescs(propXML);
              Element idElement = wcmPropDescs.getPropByName("SecurityPolicy","/wcm:propdef/wcm:id"
                                                        
                                                        );
              id =
                  WcmXMLUtil.getElementText(idElement);
              
         }
         else if (pageMode == MODIFY && authorState.originalClassID != null && !authorState.originalClassID.equals(authorState.classID) ) {
            String currentId = (String) authorState.getValue("securityPolicyID_" + authorState.selectedID); 

            //
            // Get class properties and check security policy setting.
            //
            Document propXML = adp.getClassProperties(authorState.objectStoreName,
                                                        authorState.originalClassID, //CLASS ID,
                                                        false);
            WcmXMLPropDescs wcmPropDescs = new WcmXMLPropDescs(propXML);
            Element idElement =
                wcmPropDescs.getPropByName(
                    "SecurityPolicy",
                    "/wcm:propdef/wcm:id");
            String originalId =
                WcmXMLUtil.getElementText(idElement);
            if (originalId == null)
                originalId = "";
            //
            // Get the security policy of the original class definition.
            // If the two IDs match then we can proceed with using the new class policy
            // as the default policy.
            //
            if (currentId.equalsIgnoreCase(originalId)) {
                    propXML = adp.getClassProperties(authorState.objectStoreName,
                                                        authorState.classID,
                                                        true);
                   wcmPropDescs = new WcmXMLPropDescs(propXML);
                   idElement = wcmPropDescs.getPropByName("SecurityPolicy","/wcm:propdef/wcm:id");
                   id = WcmXMLUtil.getElementText(idElement);
            } else {
                //
                // Default to current security policy as primary if set (indicates a custom change
                // to permissions were made).
                //
                if(currentId.length() > 0) {
                    id = currentId;
                }
                    
            }
         } else {
             //
             // Get the document's security policy ID.
             //
            Document propXML = adp.getProperties(authorState.objectStoreName,
                                                 authorState.selectedID,
                                                 authorState.objectType,
                                                 null, // Input XML
                                                 false); // Schema only
            WcmXMLProperties wcmProperties = new WcmXMLProperties(propXML);
            Element idElement = wcmProperties.getPropertyByName("SecurityPolicy","/wcm:value/wcm:id"
                                                        
                                                        );
             id =
                 WcmXMLUtil.getElementText(idElement);
         }
         return id;
    }
    
    /**
     * INFO picks the state from versionStatus 1 to 4. ADD and CHECKIN pick by checkinAsMajor.
     * PROMOTE always uses the state that checkinAsMajor=true selects, and MODIFY and other modes
     * the one it selects when false.
     */
    private String getApplyStateId() throws Exception {
		// Return the template or version stateId used to get the correct permission
		// information.
		//
    	switch(pageMode) {
	        // READONLY 
    		case (INFO):
    			switch(authorState.versionStatus){
    			case 1 :	
    				return "{95AD7AED-DFA0-4459-AE95-2CA2FC041602}";
    			case 2 :
					return "{E76E4F72-545C-4180-97C1-8449883B83CF}";
    			case 3 :
					return "{F9ED916D-CCB7-4D7E-8CC1-563F1692C67C}";
    			case 4 :
					return "{A0A5A26E-D19F-4415-8451-6795386AD1BB}";
    			}
    			
    		case (ADD):
    		case (CHECKIN):	
    			if (checkinAsMajor) {
    				return "{95AD7AED-DFA0-4459-AE95-2CA2FC041602}";
    			}
    		    return "{E76E4F72-545C-4180-97C1-8449883B83CF}";    		    
    		case(PROMOTE) :
    			//Always use latest
    			return "{95AD7AED-DFA0-4459-AE95-2CA2FC041602}";
    		case (MODIFY):
    		default :
    			return "{E76E4F72-545C-4180-97C1-8449883B83CF}";    			
    		
    	}
    }
    
    /**
     * ADD uses the site's add-as-major preference. Otherwise the check-in preference applies only
     * when the user holds right 4 on "Permissions"; without it the answer is false.
     */
    private boolean getDefaultCheckinAsMajor() throws Exception {
        WcmWorkplaceConfig config = (WcmWorkplaceConfig)getConfiguration();
        if (pageMode == ADD) {
            return config.getSitePrefs().getAddAsMajorVersion();
        }
        else{
              boolean canPromote = adp.getSecurityRight(authorState.objectStoreName,
                                  authorState.selectedID,
                                  authorState.objectType,
                                  4L,
                                  "Permissions");
            if (canPromote) {
                return config.getSitePrefs().getCheckinAsMajorVersion();
            } else {
                return false;
            }
        }
    }
    
    protected Document getClassPermissionXML(boolean refresh) throws Exception {
    	// Default method to get the class permission XML. Some class
    	// will use the same permissions such as documents and images
    	// or custom editor permissions for a standard document.
		switch(mode) {
			case 9 :
		        return adp.getClassPermissions(authorState.objectStoreName, 
		                "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}",
		                refresh);	

		    case 16 :
		        return (Document)adp.getWindowProperty("OutputXML");
		        
	
			default :	
			return adp.getClassPermissions(authorState.objectStoreName, 
			                 authorState.classID,
			                 refresh);
		}
    }
    
    /**
     * ADD and mode 17 always grant full control and mode 18 never does. Otherwise a check needs
     * object type 4 or a selected ID. Modes 2, 5, 6, 7 and 15 never force a server refresh, and
     * modes 10 and 24 check object type 1166.
     */
    private boolean getCurrentUserFullControlRight() throws Exception {
        switch(pageMode) {
        // ADD 
            case (ADD):
                return true;
        }
        if (mode == 17) {
            return true;
        }
        if (mode == 18) {
            return false;
        }
        if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE || authorState.selectedID != null) {
	        switch(mode) {
	            case 2 :
	            case 5 :
	            case 6 :
	            case 7 :
	            case 15 :
	            	return adp.getSecurityRight(authorState.objectStoreName, 
	                                  authorState.selectedID,
	                                  authorState.objectType,
	                                  262144L,
	                                  false);	  
	            case 10 :
	            case 24 :
		            return adp.getSecurityRight(authorState.objectStoreName, 
		                authorState.selectedID,
		                1166,
		                262144L,
		                refresh);
		            
	            default : // Edit permissions and other simple cases.

	                return adp.getSecurityRight(authorState.objectStoreName, 
	                                  authorState.selectedID,
	                                  authorState.objectType,
	                                  262144L,
	                                  refresh);
	        }
        }
        else{
            return false;
        }
    }

    public void reset() throws Exception {
        //
        // Perform any cleanup that is required.
        //
        clearGranteeStateData();
		setWindowProperty("refresh", null, false);
		setWindowProperty("modified", null, false);
		setWindowProperty("saveObjectStoreName", null, false);
		setWindowProperty("saveClassId", null, false);
		setWindowProperty("domainId", null, false);
	    setWindowProperty("readOnly", null, false);
		setWindowProperty("inheritFromParent", null, false);
        setWindowProperty("folderId", null, false);
        // Clear security policy ID.
        //
        setWindowProperty("id", null, false);
		setWindowProperty("SecurityUtility", null, true);
		// Delete cache item associated with security policy
		if (adp != null) {
        if(pageMode == ADD) {
        	 adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, null, false);                                          
        }
        else{
        	 adp.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.selectedID, null, false); 
        }
		// Cleanup template cache.
		String securityPolicyId = (String)getWindowProperty("id", null, true, false);
        if (securityPolicyId != null) {
            adp.setWindowProperty(
                    "secTemplate"
                            + authorState.objectStoreName
                            + securityPolicyId,
                    null,
                    false);
        }
        // Clear security policy settings.
        //
        if(securityPolicyModule != null) {
            securityPolicyModule.setSecurityPolicyId(null);
        }
        // Clear preserved direct permission
		authorState.setValue("PreservedDirectPermissions", null);
		}
        // delete widget properties
        setWindowProperty("securityPolicyId", null, false);
		setWindowProperty("permissionItems", null, false);
		setWindowProperty("showEntryTemplateWarning", null, false);        
	}
    
    private void clearGranteeStateData() throws Exception {
        setWindowProperty("granteeId", null, false); 
        setWindowProperty("granteeType", null, false);        
        setWindowProperty("page", null, false);  
    }
    
    private void checkSelectedIds() throws Exception {
        // Get and check the selected ids. If they are different then
        // force a page/refresh.
        //
		String selectedId = authorState.classID;            
		String saveObjectStoreName = (String)getWindowProperty("saveObjectStoreName", "", true, false);
		String saveClassId = (String)getWindowProperty("saveClassId", "", true, false);
		// "&&" binds tighter than "||", so this reads as (class changed) or (object store
		// changed). An empty saved value, as on the first visit, never counts as a change.
		if ( (saveClassId.length()>0) && (!saveClassId.equals(selectedId)) || (saveObjectStoreName.length()>0)&&(!saveObjectStoreName.equals(authorState.objectStoreName)) ) {
			//
			// Refresh page and save data
			//
			securityProxyData = (String[]) adp.getWindowProperty("securityProxyData");	
			reset();
			adp.setWindowProperty("securityProxyData", securityProxyData, false);			
			preservedDirectPerms = "1";
			refresh = true;					 
		}
		// Sync the class and objectstore ids.
		//		
		setWindowProperty("saveObjectStoreName", authorState.objectStoreName, false);
		setWindowProperty("saveClassId", authorState.classID, false);            
        }

    /**
     * Only an editable access popup calls back here, so any return counts as a change.
     */
    public void onReturn(HttpServletRequest request, HttpServletResponse response) throws Exception {
	   setWindowProperty("modified", Boolean.TRUE, false);
    }
    
    private NodeList getAccessLevels() throws Exception {
		// the mode is forced into a accessLevel supported by the data provider
		switch (mode) {
			case 9 :
			case 10 :				
			case 24 :			
				return securityUtil.getAccessLevels(locale, 1166);

	        case 16 :
	        case 17 :
	        case 18 :				
				return securityUtil.getAccessLevels(locale, 1175);

			default:
				if(securityProxyData != null) {
					return securityUtil.getAccessLevels(locale, authorState.objectType);
				}
				else{
					return securityUtil.getAccessLevels(locale);
				}					
		}
    }
    
    /**
     * The order matters: the stored flag, then proxy data, then a "readonly" authoring mode, and
     * only then the server rights call.
     */
    private boolean isReadOnly() throws Exception
    {
    	if (readOnlyRight) return readOnlyRight;
    	
    	if (securityProxyData != null) return true;
    	
        // first check if the check out mode is readonly
        if (authorState.mode != null
                && authorState.mode.equalsIgnoreCase("readonly"))
            return true;
		// check if user has full control permission
		return !getCurrentUserFullControlRight();
    }
    
    private void setCreatorOwnerPermissions() throws Exception {
    	if(pageMode == ADD ) {
    		WcmDataStore ds = adp.getDataStore();
		    WcmServerCredentials serverCredentials = (WcmServerCredentials) ds.getValue("global.userCredentials");
		    
		    String distinguishedName = serverCredentials.getUser();
		    String shortName = serverCredentials.getUserShortName();
		    String displayName = serverCredentials.getUserDisplayName();
		    String sid = serverCredentials.getUserGuid();
		    securityUtil.setCreatorOwnerName(distinguishedName,shortName,displayName, sid);           	
		}
    }
    
    /**
     * 0 shows the policy editable, 1 read-only, 2 hidden. Mode 5 shows non-class objects
     * read-only; with object type 1 it falls through to the rule for modes 1, 2, 12 and 19.
     */
    private void setSecurityPolicyMode() {
    	int securityPolicyMode = 2;
		switch (mode) {
			case 5 :
				if(authorState.objectType != BaseObject.TYPE_DOCUMENT) {
					securityPolicyMode = 1;			
					break;
				}
			case 1 :
			case 2 :
			case 12 :
			case 19 :
				// Show security policy if user has modify permissions.
				if (readOnlyRight) {
					securityPolicyMode = 1;					
				}
			    else{
			    	securityPolicyMode = 0;					    	
			    } 
			    
				break;
			default :
				// Hide for all other states.
				break;
		}       	
		securityPolicyModule.setMode(securityPolicyMode);	
    }
    
	private void getSecurityProxySettings() throws Exception {
		if (pageMode != ADD) {
			switch(mode) { // some states do not display any properties
				case 17 :
				case 18 :
					// do nothing
					break;
				default:
		    		if (authorState.selectedID != null) {
		    		    // The proxy lookup is cached in data-provider window properties. The
		    		    // ".fetched" marker is set even when the lookup yields null, so a null
		    		    // result is not looked up again until those properties are cleared.
		    		    if( adp.getWindowProperty("securityProxyData.fetched") != null) {
							securityProxyData = (String[]) adp.getWindowProperty("securityProxyData");
		    		    }
		    		    else{
					        Document propertiesXML = null;
					        // Inside the entry designer wizard no properties are read, so no proxy
					        // data is ever derived there.
					        if (!(this.getParent() instanceof WcmEntryDesignerSecurityWizardPage)) {
					            propertiesXML = adp.getProperties(authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);					        	
					        }
					        if (propertiesXML != null) {
							    Document propDescsXML;
							    if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE)
							    {
							        propDescsXML = adp.getClassProperties(authorState.objectStoreName, "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}", false);        
							    }
							    else if ((mode == 9) || (mode == 10))
							    {
							        propDescsXML = adp.getClassProperties(authorState.objectStoreName, "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}", false);
							    }
							    else
							    {
							        if (authorState.classID == null)
							        {
							        	authorState.classID = WcmXMLProperties.getXMLProperties(propertiesXML).getClassId();
							        }
							        propDescsXML = adp.getClassProperties(authorState.objectStoreName, authorState.classID, false);
							    }
							    securityProxyData =
							        WcmSecurityUtil.getSecurityProxyData(
							            propDescsXML,
							            propertiesXML);
							    //
							    // Check the ids against the data provider and only
							    // allow ones that are valid, i.e. the data provider
							    // can get the object.
							    //
							    if (securityProxyData != null) {
							        String objectStoreName = securityProxyData[0];
							        String id = securityProxyData[1];
							        int objectType = Integer.parseInt(securityProxyData[2]);
							        try {
							            adp.getObjectPermissions(
							                objectStoreName, 
	                                		id, 
	                                		objectType, 
	                                		mode == 27 ? false : refresh);
							        } catch (BadReferenceException bre) {
							        	// An unresolvable proxy target leaves an empty array, not
							        	// null. isReadOnly, the final viewAsReadOnly test and the
							        	// policy-module removal in onStartPage all treat it as
							        	// proxied. But isSecurityProxySet is false for it, and
							        	// getExplicitPermissionXML falls back to the authored
							        	// object's own permissions.
							        	securityProxyData = new String[0];
							        }
							    }
							    adp.setWindowProperty("securityProxyData", securityProxyData, false);
							    adp.setWindowProperty("securityProxyData.fetched", "securityProxyData.fetched", false);
					        }
		    		    }		    	
		    		}
					break;
			}
		}
	}

    /**
     * This only ever sets isMarkingSet to true, never back to false. The properties come from the
     * document pending for the current wizard, or from the server when editing without one.
     */
    private void getPropertyMakingSettings() throws Exception
   	{
    	switch(mode) {
    		case 16 :
    		case 17 :
    		case 18 :
        		// do nothing
        		break;
        	default:		    	
				Document propertiesXML = null; 
		        if (pageMode == ADD) {
		            WcmModuleInterface parent = getParent();
		            if (parent instanceof WcmEntryDesignerSecurityWizardPage) {
		                propertiesXML = (Document) adp.getWindowProperty("OutputXMLentryDesigner");
		            }
		        	else if(parent instanceof WcmEntryTempSecurityWizardPage) {
		        		propertiesXML = (Document) adp.getWindowProperty("OutputXMLentryTemplate");
		        	} else { // add document
		        	    propertiesXML = (Document) adp.getWindowProperty("OutputXML");
		            }
				} else {
				    // editing or check-in
    				propertiesXML = 
    					(Document) adp.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);
					if (propertiesXML == null)
						propertiesXML = adp.getProperties(authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);
				}

		        //
		        // Get property settings. Check if editing and object was found.
		        //
			    Document propDescsXML;
			    if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE)
			    {
			        propDescsXML = adp.getClassProperties(authorState.objectStoreName, "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}", false);        
			    }
			    else if ((mode == 9) || (mode == 10))
			    {
			        propDescsXML = adp.getClassProperties(authorState.objectStoreName, "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}", false);
			    }
			    else
			    {
			        if (authorState.classID == null) {
			        	authorState.classID = WcmXMLProperties.getXMLProperties(propertiesXML).getClassId();
			        }
			        propDescsXML = adp.getClassProperties(authorState.objectStoreName, authorState.classID, false);
			    }
			    if(WcmSecurityUtil.isMarkingsSet(propDescsXML, propertiesXML)) {
			    	isMarkingSet = true;
			    }
			    break;
			}
    }
    
    /**
     * The result is cached in the window. It is true only for object type 2 with the site
     * preference on and the user holding one of its roles.
     */
    private boolean showFolderInheritance() throws Exception {
	    Boolean showFolderInheritance = (Boolean) getWindowProperty("showFolderInheritance");
	    if (showFolderInheritance == null) {    
    	    if (securityUtil.getObjectType() == BaseObject.TYPE_FOLDER && sitePrefs.getDefineFolderInheritance()) {
    	        AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
    	        Set createPermissionRoles = sitePrefs.getDefineFolderInheritanceRoles();
    	        if (accessRoles.checkRoleAccess(createPermissionRoles)) {
    	            showFolderInheritance = Boolean.TRUE;
    	        }
                else {
	                showFolderInheritance = Boolean.FALSE;            
    	        }
    		}
    		else {
				showFolderInheritance = Boolean.FALSE;
    		}
	        setWindowProperty("showFolderInheritance", showFolderInheritance, false);        
	    }
	    return showFolderInheritance.booleanValue();
    }

    /**
     * When the preferred state's template is disabled, only ADD mode tries the alternate state;
     * every other mode gets null.
     */
    private NodeList getVersionTemplatePermissions(WcmXMLSecurityPolicy securityPolicyXML) throws Exception {
        String applyStateId = getApplyStateId();

        //
        // Check if the current template is enabled and get
        // permissions for that state if true. When adding, fall back
        // to the alternate template state.

        if (securityPolicyXML.getTemplateIsEnabled(applyStateId)) {
            return securityPolicyXML.getPermissionsNodeList(applyStateId);
        }
        else {
            if (pageMode == ADD) {
                if (securityPolicyXML.getTemplateIsEnabled("{F9ED916D-CCB7-4D7E-8CC1-563F1692C67C}")) {
                    return securityPolicyXML.getPermissionsNodeList("{F9ED916D-CCB7-4D7E-8CC1-563F1692C67C}");
                }
            } else {
                return null;
            }
        }
        return null;
     }
     
 	/**
 	 * A wizard parent is any WcmSequencePanelInterface.
 	 */
 	private boolean isWizard() {
 		return (getParent() instanceof WcmSequencePanelInterface);
 	}
 	
    public WcmSecurityPolicyModule getSecurityPolicyModule() throws Exception {
		return securityPolicyModule; 
	}    
}
