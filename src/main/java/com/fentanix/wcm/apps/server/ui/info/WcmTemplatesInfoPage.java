/*
 * Shows the security templates of one security policy in a paged list view and opens the template
 * wizard for them. The policy XML lives in an authoring data provider window property whose key
 * depends on the constructor's type value and on the authoring state's selection. onStartPage
 * loads templates, and for type 15 the policy itself, when they are absent, then sets the list
 * options and XSL parameters. onLaunchTemplate and onStartPage each park a copy of the XML in the
 * controller data store under a time-based key for other pages to read. onRemoveTemplate edits the
 * XML in place, panelValidate requires at least one template, and panelFinish clears the cached
 * window property.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

//////////////////////////////////////////////////////////////////////////////

/**
 * WcmTemplatesInfoPage module - this module is used to display a list of 
 * security templates defined for a security policy. It is used both 
 * for the define templates screen and the security templates info page.
 */

public class WcmTemplatesInfoPage extends WcmItemsListView
                                         implements WcmViewPanelInterface,WcmPanelValidationInterface
{

    /**
     * Each WcmString pairs a resource key with default text and is resolved later with
     * toString(locale).
     */
    private static final WcmString wsNoSecurityPolicies = new WcmString("server.WcmTemplatesInfoPage.NoSecurityPolicies","There are no security policies to display");
    private static final WcmString wsSecurityTemplates = new WcmString("server.WcmTemplatesInfoPage.securityTemplates","Security Templates");
    private static final WcmString wsDefineTemplates = new WcmString("server.WcmTemplatesInfoPage.defineTemplates","Define Templates");
    
    private static final String sName = "WcmTemplatesInfoPage";

    private WcmAuthoringDataProvider dp;

    private WcmXMLSecurityPolicy securityPolicyXML = null;
    
    /**
     * The code compares this type value with 13, 14 and 15 to choose how XML is loaded and how
     * isFinished decides.
     */
    private int nType = 0;
    
    /**
     * Window property key for the policy XML, computed in initialize and again in isFinished;
     * reset clears whatever key it holds.
     */
    private String propCacheKey = null;
    
    private WcmAuthoringState aState = null;

    private Document subDoc = null;
    
    public WcmTemplatesInfoPage(int type) throws Exception
    {
        // set name of module
        setName(sName);
        nType = type;
    }


    /**
     * initialize - called automatically just once before the page is rendered.
     * Initializes callbacks and xml.
     */

    public void initialize() throws Exception 
    {
        dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        aState = WcmAuthoringState.getInstance(dp);
        
        propCacheKey = "OutputXML";
        // For example, type 15 with store "OS1" and selectedID "{A}" gives "OutputXMLOS1{A}".
        // Other types, or a missing store or selection, fall back to plain "OutputXML".
        if ((nType == 14 || nType == 15) && aState.objectStoreName != null && aState.selectedID != null)
        {                    
            propCacheKey = "OutputXML"+aState.objectStoreName + aState.selectedID;
        }
        
        subDoc = (Document)dp.getWindowProperty(propCacheKey);
        securityPolicyXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(subDoc);
        setXSL("list"+File.separator+"WcmSecurityPolicyListView.xsl");
    }


    /**
     * render - renders the module. output cannot be streamed.
     */

    public void render(Writer w) throws Exception
    {
        super.render(w);
    }

    public String getFormName()
    {
        return null;
    }
    
    /**
     * onStartPage - loads the security templates and sets up the xml and
     *               xsl parameters for the list.
     */

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // For type 14 the templates are fetched with the store id and policy id taken from the
        // XML, then merged in so that the next start finds the templates node and skips the fetch.
        if (nType == 14 && !securityPolicyXML.hasTemplatesNode())
        {
            Document templates = dp.getSecurityTemplateXML(securityPolicyXML.getObjectStoreId(),securityPolicyXML.getObjectTagValue("id"), true);
            securityPolicyXML.mergeTemplates(templates);
        }
        else if (nType == 15 && (securityPolicyXML == null || !securityPolicyXML.hasTemplatesNode()))
        {
            // For type 15 the policy properties are fetched from the current selection and cached
            // under propCacheKey, so later page starts and isFinished reuse them instead of
            // reloading.
            Document secPolDoc = dp.getProperties(aState.objectStoreName,aState.selectedID,BaseObject.TYPE_SECURITY_POLICY,null,true); 
            dp.setWindowProperty(propCacheKey, secPolDoc, false);
            securityPolicyXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(secPolDoc);
            
            Document templates = dp.getSecurityTemplateXML(aState.objectStoreName,aState.selectedID, true);
            securityPolicyXML.mergeTemplates(templates);
        }
        setXML(securityPolicyXML.getThis());
        WcmWorkplaceConfig workplaceConfig = WcmWorkplaceConfig.getInstance(this.getController());
        // The page size comes from the workplace common preferences (magazine page size).
        setPageSize(workplaceConfig.getCommonPrefs().getMagazinePageSize());
        setSelectedObjects("securitypolicy");
        setShowItemsFound(true);
        setInfoLinkMode(true);
        setHideButtonsInInfo(true);

        setNoItemsText(wsNoSecurityPolicies);
        setXSLParameter("redirectURL", getControllerEventUrl("GetInfo",null));
        
        setXSLParameter("templateUrl",getEventUrl("LaunchTemplate"));
        String pageUrl = getPageUrl();
        // currentPageURL carries the window id and is URL-encoded for use as a parameter, while
        // returnURL passes the page URL unchanged.
        setXSLParameter("currentPageURL",WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(getController().getWindowId() , pageUrl)));
        setXSLParameter("returnURL",pageUrl);
        setXSLParameter("eventURL", getEventUrl());
        
        // store xml off.
        String key = "global.PropertiesXML" + System.currentTimeMillis();
        // A fresh time-based key is used on each page start; the XSL receives the key rather than
        // the document.
        getController().getDataStore().setValue(key,securityPolicyXML.getThis());
        setXSLParameter("PropertiesXMLKey",key);
        
        setXSLParameter("removeLinkURL", getEventUrl("RemoveTemplate"));
        // Type 15 turns on infoPageMode and uses the Security Templates label; every other type
        // uses Define Templates.
        if (nType == 15)
        {
            setXSLParameter("infoPageMode",true);
            setXSLParameter("pathString",wsSecurityTemplates.toString(locale));
        }
        else
        {
            // This label is localized with locale, as for type 15.
            setXSLParameter("pathString",wsDefineTemplates.toString(locale));
        }
        
        setXSLParameter("showPolicies",false);
        setXSLParameter("selectedObjects","securitytemplate");
    
        // Four fixed id strings are passed under status names, and each is paired below with the
        // status text at the same position in the lookup array.
        setXSLParameter("releaseId","{95AD7AED-DFA0-4459-AE95-2CA2FC041602}");
        setXSLParameter("inProcessId","{E76E4F72-545C-4180-97C1-8449883B83CF}");
        setXSLParameter("reservationId","{F9ED916D-CCB7-4D7E-8CC1-563F1692C67C}");
        setXSLParameter("supercededId","{A0A5A26E-D19F-4415-8451-6795386AD1BB}");

        // must resolve server strings: Release, In Process, etc..
       	WcmAuthoringState aState = WcmAuthoringState.getInstance(dp);
       	// The lookup array is read by position: 0 release, 1 in process, 2 reservation, 3
       	// superceded. The local aState shadows the field and is fetched again here.
       	String[] versionStatusText =  dp.getVersionStatusLookups(aState.objectStoreName);
        setXSLParameter("releaseText",versionStatusText[0]);
        setXSLParameter("inProcessText",versionStatusText[1]);
        setXSLParameter("reservationText",versionStatusText[2]);
        setXSLParameter("supercededText",versionStatusText[3]);
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onRemoveTemplate - Remove template.
     */

    public void onRemoveTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String sApplyStateId = request.getParameter("applyStateId");
        // The template whose applyStateId was posted is removed from the in-memory policy XML
        // only; nothing is sent to the data provider here.
        securityPolicyXML.removeTemplate(sApplyStateId);
    }


    /**
     * onLaunchTemplate - Launches the security templte dialog.
     */

    public void onLaunchTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WcmController controller = getController();
        
        String objectStoreName = request.getParameter("objectStoreName");
        String id = request.getParameter("id");
        String label = request.getParameter("label");
        String applyStateId = request.getParameter("applyStateId");
        String command = request.getParameter("op");
        String sTargetUrl = getBasePath()+"/wizards/WcmSecurityTemplate.jsp";

        // The wizard page is built under this module's base path with the current window id
        // encoded into its URL.
        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId() , getPageUrl(sTargetUrl,null)));
        // the wizard's window asked for by name: the browser's Referer names the closing template window, whose id the controller would take
        WcmURLBuilder retrnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(),getBaseUrl()));
        retrnUrl.addParameter("requestedWindowId", controller.getWindowId());
        // The wizard returns through WcmCloseWindow.jsp, whose refreshUrl points back to this
        // module; each nested URL is encoded to survive as one parameter.
        WcmURLBuilder returl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(),getBasePath()+"/WcmCloseWindow.jsp"));
        returl.addParameter("refreshUrl",WcmEncodingUtil.encodeURL(retrnUrl.toString()));
        url.addParameter("returnUrl",WcmEncodingUtil.encodeURL(returl.toString()));
    
        url.addParameter("objectStoreName",objectStoreName);
        // id and applyStateId are added only when non-empty, and op only when present, so new and
        // existing templates share this handler.
        if (id != null && !id.equalsIgnoreCase(""))
            url.addParameter("id",id);
        
        url.addParameter("label",label);
        if (applyStateId != null && !applyStateId.equalsIgnoreCase(""))
            url.addParameter("applyStateId",applyStateId);
        url.addParameter("objectType","securitypolicy");
        if (command != null)
            url.addParameter("op",command);
        
        // The wizard gets its own copy of the current policy XML under a time-based key, passed as
        // PropertiesXMLKey.
        String key = "global.TemplateXML" + System.currentTimeMillis();
        getController().getDataStore().setValue(key,securityPolicyXML.getThis());
        url.addParameter("PropertiesXMLKey",key);
        url.addParameter("windowIdMode", "CREATE_POPUP");
        
        controller.openPopup(url.toString());
    }    
    
    // panel implemented methods
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }

    public boolean panelValidate() throws Exception
    {
        // With no templates, only type 14 with no templates node loaded gets one load attempt
        // before failing. Every other zero-template case fails at once.
        if (securityPolicyXML.templateCount() <= 0) 
        {
            //load templates
            if (nType == 14 && !securityPolicyXML.hasTemplatesNode())
            {
                Document templates = dp.getSecurityTemplateXML(securityPolicyXML.getObjectStoreId(),securityPolicyXML.getObjectTagValue("id"), true);
                securityPolicyXML.mergeTemplates(templates);
                if (securityPolicyXML.templateCount() <= 0) 
                    throw new WcmException(locale,"server.WcmTemplatesInfoPage.notemplatesdefined","You must define a template for this security policy");            
            }
            else
            {
                throw new WcmException(locale,"server.WcmTemplatesInfoPage.notemplatesdefined","You must define a template for this security policy");
            }
        }
        return true;
    }
    
    public Iterator getValidationErrors()
    {
        return null;
    }   
    
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Finishing does not save anything; it only clears the cached policy XML window property.
        this.reset();
    }
    
    public void reset() throws Exception
    {
        dp.setWindowProperty(propCacheKey, null, false);
    }
    
    public boolean isFinished() throws Exception
    {
        // If initialize found no document, the key is recomputed from the authoring state and the
        // XML is reloaded before it is checked.
        if(subDoc == null)
        {
            if ((nType == 14 || nType == 15) && aState.objectStoreName != null && aState.selectedID != null)
                propCacheKey = "OutputXML"+aState.objectStoreName + aState.selectedID;
            subDoc = (Document) dp.getWindowProperty(propCacheKey);
            securityPolicyXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(subDoc);
        }
        
        // Type 13 needs at least one template. Other types count as finished when templates were
        // never loaded (no templates node) or when at least one exists.
        if (nType == 13)
        {
            if (securityPolicyXML.templateCount() > 0)
            {
                return true;
            }
        } else
        {
            if (securityPolicyXML.hasTemplatesNode() == false || securityPolicyXML.templateCount() > 0)
                return true;
        }
        return false;
    }
    
    public boolean isModified() throws Exception
    {
        return false;
    }
    
    public boolean isApplyButtonRequired() throws Exception
    {
        return false;
    }
}
