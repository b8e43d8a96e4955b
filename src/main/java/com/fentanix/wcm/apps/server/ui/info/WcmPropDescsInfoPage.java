/*
 * Backs an entry-template properties page that renders property descriptions through an XSL sheet
 * and stores the user's edits back into the authoring data provider. initialize looks up the
 * authoring and navigation data providers and their states; every later handler reads those
 * fields, so it must run first. onStartPage passes entry-template version and web data to the XSL,
 * and onSubmit writes properties, version-promotion and web-publishing settings back onto that
 * template. onChangePage saves the edits and then opens a popup. panelValidate and pageValidate
 * both add a property-description validation pass on top of the base page validation.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WcmPropDescsInfoPage extends WcmPropertiesInfoPage {
    protected static final String NAME = "WcmPropDescsInfoPage";
    
    /**
     * onChangePage returns at once when mode is READONLY, and onSubmit returns right after the
     * base submit; NORMAL lets both handlers do their full work.
     */
    protected static final int READONLY = 1;
    protected static final int NORMAL = 0;
    protected int mode = NORMAL;
    
    /**
     * Holds the constructor's type. Values 1 and 2 turn on the entry-template version and web
     * handling, and 2 also passes objectId to the XSL.
     */
    protected int nType;

    protected WcmAuthoringDataProvider adp = null;
    protected WcmNavigationDataProvider ndp = null;

    protected WcmAuthoringState aState = null;
    protected WcmNavigationState nState = null;

    protected WcmDesignerPropertiesUtil propertiesUtil = null;

    /**
     * Passed to propertiesUtil.validate. When false, panelValidate also drops the
     * required-property and validate exceptions raised by the base page.
     */
    protected boolean strick = false;
    
    public WcmPropDescsInfoPage() throws Exception {
        // A page built with no arguments behaves as type 1, so it gets version and web handling
        // but no objectId parameter.
        this(1);
    }

    public WcmPropDescsInfoPage(int type) throws Exception {
        super(type);
        setName(NAME);

        propertiesUtil = new WcmDesignerPropertiesUtil();
        nType = type;
    }

    /**
     * @see com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage#initialize()
     */
    public void initialize() throws Exception {
        super.initialize();

        // The providers are looked up by class name and cast. The state lookups below, and every
        // handler, depend on these two fields.
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        String authoringStateKey = (String) adp.getModuleProperty("authoringStateKey");
        // The key is set before WcmAuthoringState.getInstance so that aState is resolved under the
        // configured key. A missing or empty key leaves the existing one in place.
        if (authoringStateKey != null && authoringStateKey.length() > 0){
            WcmAuthoringState.setKey(authoringStateKey, this);
        }
               
        aState = WcmAuthoringState.getInstance(adp);
        nState = WcmNavigationState.getInstance(ndp);

        // Built with the platform separator, for example "info/WcmPropDescsInfoPage.xsl" on a Unix
        // host.
        setXSL("info" + File.separator + NAME + ".xsl");
        setXSLParameter("authoringStateKey", WcmAuthoringState.getKey(this));
    }

    /**
     * @see com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage#onStartPage(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Gets the global "webPublishing" state, which is separate from aState. Its
    	// addToWebOptions value later decides whether the template's web data is dropped.
    	WcmAuthoringState gState = WcmAuthoringState.getGlobalInstance(adp, "webPublishing");
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
        // Rendering cannot go on without an entry template in the window properties, so the page
        // fails with a localized exception.
        if (entryTemplate == null){
            throw new WcmException(locale,"server.WcmPropDescInfoPage.NoEntryTemplate", "No Entry Template specified.");
        }
        if (nType == 1 || nType == 2) {
            setXSLParameter("version", entryTemplate.getVersion());
            Node wcm = entryTemplate.getWeb();
            if (wcm != null) {
                setXSLParameter("webPublishing", wcm);
            }
            // "overide" is set only for types 1 and 2, and it is cleared again as soon as the base
            // onStartPage returns.
            setClassProperty("overide", "true");
            if (nType == 2) {
                setXSLParameter("objectId", aState.selectedID);
            }
        }

        super.onStartPage(request, response);

        // cleared only after super.onStartPage has used it
        setClassProperty("overide", null);

        // drop the entry template's web publishing data when no add-to-web options are set
        if (gState.getValue("addToWebOptions") == null) {
            // This runs after getWeb's node was handed to the XSL parameter, so the parameter is
            // set before the template's web data is cleared.
            entryTemplate.setWeb(null);
        }

        // Set the OrganizeProperties Page URL
        String eventString = getEventUrl("ChangePage", "targetUrl" + "=" + getBasePath());
        // onChangePage looks for "OrganizeProperties.jsp" in the request's targetUrl to choose its
        // branch.
        setXSLParameter("orgranizePropertiesURL", eventString + "/operations/OrganizeProperties.jsp");

    }

    /**
     * Saves the edited properties and opens the target page in a popup.
     */
    public void onChangePage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A read-only page skips the submit, so nothing is saved and no popup opens.
        if (mode == READONLY) return;
        super.onSubmit(request, response);
        Document output = getOutputXML();
        Document propDescs = getPropertiesXML();
        if (output != null) {
            // isChanged is set only when updateProps reports a change. OutputXML is stored
            // whatever the result.
            if (propDescs != null && propertiesUtil.updateProps(output, propDescs, request)) {
                adp.setModuleProperty("isChanged", Boolean.TRUE);
            }
            adp.setModuleProperty("OutputXML", output, false);

            if (propDescs != null) {
                String targetUrl = request.getParameter("targetUrl");
                WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getPageUrl(targetUrl, null)));
                // A match must start after position 0. A targetUrl that begins with
                // "OrganizeProperties.jsp", or lacks it, takes the else branch.
                if (targetUrl.indexOf("OrganizeProperties.jsp") > 0) {
                	String [] temp = WcmDesignerPropertiesUtil.getPropertiesList(output, propDescs);
                   	// This cached list is removed by setSelectedClass when the class changes, so
                   	// it is not reused for a different class.
                   	getController().getDataStore().setValue("organizePropertiesList", temp, false);
                       
                   	url.addParameter("op", "StartWizard");
                   	url.addParameter("objectStoreName", aState.objectStoreName, true);
                   	url.addParameter("classId", aState.classID);
                } else {
                    // The current time in milliseconds makes the key distinct on each call. The
                    // popup receives only this key, not the XML itself.
                    String key = "global.PropertiesXML" + System.currentTimeMillis();
                    controller.getDataStore().setValue(key, getOutputXML());
	                url.addParameter("PropertiesXMLKey", key);
                    String objectStoreName = request.getParameter("objectStoreName");
                	String propertySymname = request.getParameter("propertySymname");
                	String propertyValue = request.getParameter("propertyValue");
                	String choiceId = request.getParameter("choiceId");
                	String id = request.getParameter("id");
                	String objectType = request.getParameter("objectType");
                	String selectedLabel = request.getParameter("label");
                	String mode = request.getParameter("mode");
                	String clearProperty = request.getParameter("clearProperty");
                	            	
                	// When clearProperty is "true", the named property is removed from the output
                	// XML and the method returns. No popup opens, but the data store entry above
                	// has already been written.
                	if (clearProperty != null && clearProperty.equalsIgnoreCase("true")) {
        	    		WcmXMLProperties properties = new WcmXMLProperties(getOutputXML());
        	    		properties.removePropertyByName(propertySymname);
                		return;
                	}

                	url.addParameter("op", "SaveReturnURL");
            	    url.addParameter("objectStoreName", objectStoreName);
            	    url.addParameter("propertySymname", propertySymname);
            	    // propertyValue is added only when it is non-empty. The other request values
            	    // are passed on as they are, including null.
            	    if (propertyValue != null && propertyValue.length() > 0) url.addParameter("propertyValue", propertyValue);
            	    url.addParameter("choiceId", choiceId);
            	    url.addParameter("id", id);
            	    url.addParameter("objectType", objectType);
            	    url.addParameter("label", selectedLabel);
            	    url.addParameter("mode", mode);
            	    url.addParameter("webFolder", aState.selectedID);
                }
                // The popup's return goes to WcmCloseWindow.jsp with a refreshUrl that points back
                // to this page. refreshUrl is encoded inside myurl, and all of myurl is encoded
                // again as returnUrl.
                String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl());
                WcmURLBuilder myurl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath()+"/WcmCloseWindow.jsp"));
                myurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
                url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(myurl.toString()));
                url.addParameter("windowIdMode", "CREATE_POPUP");
                getController().openPopup(url.toString());
            }
       }
    }

    public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Unlike onChangePage, the base submit always runs here, even for a read-only page. Only
    	// the saving below is skipped.
    	super.onSubmit(request, response);
    	if (mode == READONLY) return;
        Document output = getOutputXML();
        if (output != null) {
            Document docPropDescs = getPropertiesXML();

            if (docPropDescs != null && propertiesUtil.updateProps(output, docPropDescs, request)) {
                // CompoundDocumentState is updated only when updateProps reported a change and the
                // compound-document option is shown.
                if (showCompoundDocument) {
                    propertiesUtil.updateProp(output, docPropDescs, request, "CompoundDocumentState");
                }
                adp.setModuleProperty("isChanged", Boolean.TRUE);
            }
            adp.setModuleProperty("OutputXML", output, false);

            WcmEntryTemplate entryTemplate = (WcmEntryTemplate) adp.getWindowProperty("_entryTemplate");
            if (entryTemplate == null){
                throw new WcmException(locale,"server.WcmPropDescInfoPage.NoEntryTemplate", "No Entry Template specified.");
            }
            
            if (nType == 1 || nType == 2) {
                String promoteValue = request.getParameter("promoteVersion");
                String promoteAccessLevel = request.getParameter("promoteVersionAccessLevel");
                boolean readonly = false;
                boolean hidden = false;
                if (promoteValue != null) {
                    if (promoteAccessLevel != null) {
                        // Access levels map like this: "2" means read-only, "3" means read-only
                        // and hidden, "4" means hidden, and any other value means neither.
                        if (promoteAccessLevel.equals("2") || promoteAccessLevel.equals("3")) {
                            readonly = true;
                        }
                        if (promoteAccessLevel.equals("3") || promoteAccessLevel.equals("4")) {
                            hidden = true;
                        }
                    }
                    
                    // A promoteVersion of "1" checks in as a major version with version data "0".
                    // Any other value checks in as minor with "1". When the parameter is absent,
                    // the page checks in as major with "0", neither read-only nor hidden.
                    if (promoteValue.equalsIgnoreCase("1")) {
                        aState.setValue("checkinAsMajorVersion", Boolean.TRUE);
                        entryTemplate.setVersionData("0", readonly, hidden);
                    } else {
                        aState.setValue("checkinAsMajorVersion", Boolean.FALSE);
                        entryTemplate.setVersionData("1", readonly, hidden);
                    }
                } else {
                    aState.setValue("checkinAsMajorVersion", Boolean.TRUE);
                    entryTemplate.setVersionData("0", false, false);
                }

                // Web data is written only when aState holds addToWebOptions. The flags are reset
                // first because they still hold the version-promotion values.
                if (aState.getValue("addToWebOptions") != null) {
                    String webPublishingAccessLevel = request.getParameter("webPublishingAccessLevel");
                    readonly = false;
                    hidden = false;
                    if (webPublishingAccessLevel != null) {
                        if (webPublishingAccessLevel.equals("2") || webPublishingAccessLevel.equals("3")) {
                            readonly = true;
                        }
                        if (webPublishingAccessLevel.equals("3") || webPublishingAccessLevel.equals("4")) {
                            hidden = true;
                        }
                    }
                    entryTemplate.setWebData((String) aState.getValue("addToWebOptions"),
                            (String) aState.getValue("convertDocument"),
                            (String) aState.getValue("addToWebBehavior"),
                            readonly, hidden);
                }
            }
        }
    }

    /**
    * Returns the PropertiesXML as a Document.
    */
    public Document getPropertiesXML() throws Exception {
    	// Only delegates to the base implementation.
    	return super.getPropertiesXML();
    }
        
    public void setStrick(boolean value) {
        strick = value;
    }

    public boolean panelValidate() throws Exception {
        // This calls the base pageValidate, not this class's override, so the property-description
        // validation below does not run twice.
        boolean correct = super.pageValidate();
        List propsExceptions = getExceptions();
        
        // This filter applies only when the base validation failed and the page is not strict. A
        // base exception whose key matches one of the three keys, case-insensitively, is dropped.
        if (!correct && !strick){
        	//drop the required-property and validate exceptions, keep the rest
        	ArrayList newExceptions = new ArrayList();
        	Iterator it = propsExceptions.iterator();
        	while (it.hasNext()){
        		WcmException e = (WcmException) it.next();
        		String sKey = e.getKey();
        		if (!sKey.equalsIgnoreCase("server.WcmPropertiesUtil.oneRequiredProps")
        				&& !sKey.equalsIgnoreCase("server.WcmPropertiesUtil.multipleRequiredProps")
        				&& !sKey.equalsIgnoreCase("server.WcmPropertiesUtil.validate")){
        			newExceptions.add(e);
        		}
        	}
        	propsExceptions = newExceptions;
       }

    	//validate any propdesc exceptions
        Document props = getPropertiesXML();
        Document output = getOutputXML();
        // The property-description validation runs whatever the outcome of the base validation.
        List propdescsExceptions = propertiesUtil.validate( output, props, strick,controller.getClientLocale(), getController(), getName());
        
        // Any remaining exception, from either list, is stored as propertyExceptions and shown on
        // the exception page. When there are none, the module property is cleared.
        if (propsExceptions.size() > 0 || propdescsExceptions.size() > 0){
        	ArrayList mergedList = new ArrayList();
        	mergedList.addAll(propsExceptions);
        	mergedList.addAll(propdescsExceptions);
        	setModuleProperty("propertyExceptions", mergedList);
        	WcmDesignerPropertiesUtil.openExceptionPage( mergedList, getController(), getName() );
            return false;
        } else {
            setModuleProperty("propertyExceptions", null);
        }
        return true;
    }


    /**
     * Validates the page and then the property descriptions.
     */
    public boolean pageValidate() throws Exception {
        // The property-description validation runs only after the base validation passes. Its
        // exceptions are only counted, never stored or shown.
        boolean correct = super.pageValidate();
        if (correct){
        	Document props = getPropertiesXML();
	        Document output = getOutputXML();
	        ArrayList exceptions = propertiesUtil.validate( output, props, strick, controller.getClientLocale(), getController(), getName() );
	        return exceptions.size() == 0;
        }
        return correct;
     }

    /**
     * @see com.fentanix.wcm.apps.server.ui.info.WcmInfoPage#setSelectedClass(java.lang.String)
     */
    public void setSelectedClass(String newClassId) throws Exception {
    	// When no class is set yet, or the class really changes, the cached organize-properties
    	// list is removed before the base class switches class.
    	if (aState.classID == null || !aState.classID.equals(newClassId) ) {	    		
			getController().getDataStore().remove("organizePropertiesList");
    	}
		super.setSelectedClass(newClassId);
    }
}
