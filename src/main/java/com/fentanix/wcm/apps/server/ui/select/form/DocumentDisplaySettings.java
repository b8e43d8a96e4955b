/*
 * Runs a workplace page that edits the display settings of the document policy held in the shared
 * form state: the processor name, the toolbar location, and each toolbar button's alias, tooltip
 * and display flag. On the first request of a new page it snapshots the live policy twice: as the
 * original in the form state, and as a view copy in the data provider's class properties.
 * getPageSettings copies posted fields into the live policy and gathers validation errors in the
 * exceptions list. Continue then shows those errors in a popup, or drops the snapshots and leaves.
 * Cancel puts the original back. Redirects to returnUrl or refreshUrl happen only when isLocalUrl
 * accepts them; otherwise the window is closed.
 */
package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.PolicyProcessorsConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ToolbarButton;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class DocumentDisplaySettings extends WcmWorkplaceLayoutModule {
    
    /**
     * Localized strings, each keyed by a resource id with an English fallback; the continue and
     * cancel texts carry {0} and {1} placeholders around the word Continue or Cancel.
     */
    private static final WcmString wsPageTitle = new WcmString("server.DocumentDisplaySettings.pageTitle", "Document Policy - Display Properties");
    private static final WcmString wsContinueText = new WcmString("server.DocumentDisplaySettings.continueText", "To proceed with changes, click {0}Continue{1}");
    private static final WcmString wsCancelText = new WcmString("server.DocumentDisplaySettings.cancelText", "To exit Display Properties, click {0}Cancel{1}");
    private static final WcmString wsPDF = new WcmString("server.DocumentDisplaySettings.pdf", "PDF");
    private static final WcmString wsSave = new WcmString("server.DocumentDisplaySettings.save", "Save");
    private static final WcmString wsClose = new WcmString("server.DocumentDisplaySettings.close", "Close");

    private WcmAuthoringDataProvider adp = null;
    private FormState formState = null;
    private WcmJSPModule jspModule = null;
	private WcmTextLinksBar textLinksBar = null;
   
    private String returnUrl;
    private String refreshUrl;
    /**
     * Snapshot of the policy taken when the page opened; onCancel reads it again from the form
     * state rather than trusting this field.
     */
    private DocumentPolicy originalPolicy = null;
	private DocumentPolicy viewPolicy = null;
    /**
     * Replaced by getToolbarCommands with a three-button list, and later by getPageSettings with
     * the list stored as the toolbarCommands module property.
     */
    private ArrayList commands = new ArrayList(2);
    /**
     * Validation errors from the last getPageSettings call; it is cleared at the start of each
     * call and filled by validateToolbarCommand.
     */
    private ArrayList exceptions = new ArrayList();
    
    public DocumentDisplaySettings() { }
 
 
	public void initialize() throws Exception {

		// get a handle to the authoring data provider
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		// Every later step reads or writes through this provider's form state, so initialization
		// stops here without it.
		if (adp == null) {
			throw new WcmException(getController().getClientLocale(), "server.FormFieldMapSelect.NoDataProvider", "No data provider");
		}
		
        WcmController wcm = getController();
        // Subscribing is what routes the banner close to onBannerClose.
        subscribeGlobalEvent("BannerClose");
        // setup the form state
        formState = FormState.getInstance(adp);
        
        // Snapshots are taken only on the first request of a new page, so later postbacks do not
        // overwrite them with edited values. An original left in the form state by an earlier
        // unfinished session is kept as is. Deep clones keep later edits to the live policy out of
        // both copies.
        if (wcm.peekNewPageParameters()) {
            setIsModified("Regions", false);
            originalPolicy = formState.getOriginalDocumentPolicy();
            if (originalPolicy == null) {      
        		Document d = (Document)((XMLFormObject)formState.getDocumentPolicy()).getDocumentElement().cloneNode(true);
				originalPolicy = new DocumentPolicy(d);
				formState.setOriginalPolicy(originalPolicy);                
            }
            // The view copy lives under the viewPolicy class property, which Continue and Cancel
            // both clear.
            viewPolicy = (DocumentPolicy)adp.getClassProperty("viewPolicy");
            if (viewPolicy == null) {
                Document d = (Document)((XMLFormObject)formState.getDocumentPolicy()).getDocumentElement().cloneNode(true);
                viewPolicy = new DocumentPolicy(d);
                adp.setClassProperty("viewPolicy", viewPolicy);
            }            
        }
		setMode(OPERATION_MODE);
		// returnUrl is stored as a class property so later event requests without the parameter
		// can recover it; refreshUrl is read from each request only and can be null on later
		// events.
		returnUrl = wcm.getPageParameter("returnUrl");
		refreshUrl = wcm.getPageParameter("refreshUrl"); 
		if (returnUrl != null) {
			setClassProperty("returnUrl", returnUrl, false);
		} else {
			returnUrl = (String)getClassProperty("returnUrl");
		}
        setOperationTitle(wsPageTitle);
        
		// Add the module which will embed the form layout tool
        jspModule = new WcmJSPModule();
		jspModule.setJSP("apps/select/DocumentDisplaySettingsJSP.jsp");
		addModule(jspModule, "jspModule");

		// Add the navigation links bar module
		textLinksBar = new WcmTextLinksBar();
		addModule(textLinksBar, "textLinksBar");
        // Both links fire events on this module, reaching onContinue and onCancel.
        textLinksBar.addItem(wsContinueText.toString(locale), new WcmEventURL(this, "Continue", null).toString());
		String eventUrl = getEventUrl("Cancel");
		textLinksBar.addItem(wsCancelText.toString(locale), eventUrl);       
         
		// initialize base class
		super.initialize();
	}
 
 
    /**
     * Method invoked at the beginning of each page
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {            

        super.onStartPage(request, response);
    }

 
	/**
	 * event handler for event "RegionSettings"
	 * 
	 * @param request
	 * @param response
	 */
	public void onRegionSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Posted values are stored in the policy first, so the layout popup works from the current
        // edits.
        getPageSettings(request, response);
                        
        // in a window of its own, as the main window's form state may be that of a form opened there
        String url = getBasePath() + "/operations/PolicyLayoutProperties.jsp" + "?" + "type" + "=" + "Document" + "&" + "refreshUrl" + "=" + URLEncoder.encode(getPageUrl(null, null)) + "&" + "windowIdMode" + "=" + "CREATE_POPUP";
        getController().openPopup(url, "Layout_Properties", 800, 600);
	}

    /**
     * event handler for event "Cancel"
     * 
     * @param request
     * @param response
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        cleanup();
 
        // reset policy to what it was when we started
        originalPolicy = formState.getOriginalDocumentPolicy();
        if (originalPolicy != null) {
            formState.setDocumentPolicy(originalPolicy);
            formState.setOriginalPolicy(null);
        }
		adp.setClassProperty("viewPolicy", null);       
        // clear out the form
        formState.setForm(null);
        setIsModified("Regions", false);
        // When a local refreshUrl exists, the window is routed through WcmCloseWindow.jsp with
        // that URL as a parameter; otherwise it is simply closed.
        if (refreshUrl != null && isLocalUrl(refreshUrl, request)) {
            WcmURLBuilder wub = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
            wub.addParameter("refreshUrl", URLEncoder.encode(refreshUrl));
            response.sendRedirect(wub.toString());
        } else {
        	// close the window
            getController().closeWindow();
        }		
    }
    
    /**
     * handler for event "Banner Close"
     * 
     * @param event
     */
    public void onBannerClose(GlobalEvent event) throws Exception {	
        // Reuses the full cancel path and then deactivates this module.
        onCancel(event.request, event.response);
        setActive(false);
    }


	/**
	 * event handler for event "Continue"
	 * 
	 * @param request
	 * @param response
	 */
	public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		// This call is the commit: posted values go straight into the live policy, and Continue
		// only decides whether to keep or drop the snapshots.
		getPageSettings(request, response);
		
		// check for errors	
		if (exceptions.size() > 0) {
			initExceptionPage(exceptions);
		} else {
            // Clearing the original here means the onCancel fallback below finds no snapshot and
            // keeps the edits, only closing or refreshing the window.
            formState.setOriginalPolicy(null);
            
            adp.setClassProperty("viewPolicy", null);
			// clear out the form object from session storage
			formState.setForm(null);
            
            setIsModified("Regions", false);
            
			//	go back to where we came from  
			returnUrl = (String)getClassProperty("returnUrl");
			if (returnUrl != null && isLocalUrl(returnUrl, request)) {  
				this.getController().sendRedirect(returnUrl);
			} else {
				onCancel(request, response);
			}
		}
	}

    private static boolean isLocalUrl(String url, HttpServletRequest request) {
        String u = url.trim();
        for (int i = 0; i < u.length(); i++) {
            if (u.charAt(i) < 0x20 || u.charAt(i) == '\\') {
                return false;
            }
        }
        // A leading "//" names another host while carrying no scheme.
        if (u.startsWith("//")) {
            return false;
        }
        int colon = u.indexOf(':');
        int delim = u.length();
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                delim = i;
                break;
            }
        }
        // A colon is missing or comes after the first '/', '?' or '#', so it is not a scheme
        // separator and the URL is relative; in "page?x=a:b" the delimiter is at 4 and the colon
        // at 8.
        if (colon < 0 || delim < colon) {
            return true;
        }
        try {
            URL parsed = new URL(u);
            String protocol = parsed.getProtocol();
            // Any scheme other than http or https, or a null request, gives false; schemes that
            // java.net.URL cannot parse end in the catch below.
            return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                && request != null && parsed.getHost().equalsIgnoreCase(request.getServerName());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Requires the toolbarCommands module property set by getToolbarCommands on an earlier
     * request. The processor changes only if DOCUMENT_PROCESSOR was posted. The toolbar location
     * is always overwritten, possibly with null, which getToolbarLocation later reads as "top".
     */
    public void getPageSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        DocumentPolicy dp = formState.getDocumentPolicy();
        
        String processorName = request.getParameter("DOCUMENT_PROCESSOR");
        if (processorName != null) {
            dp.setProcessorName(processorName);
        }
        
        commands = (ArrayList)this.getModuleProperty("toolbarCommands");
        dp.setToolbarLocation(request.getParameter("TOOLBAR_LOCATION"));
        
        // command aliases
        exceptions.clear();
   		WcmString alias = new WcmString(locale, "server.DocumentDisplaySettings.Alias", "Alias");
   		WcmString tooltip = new WcmString(locale, "server.DocumentDisplaySettings.Tooltip", "Tooltip");
        for(int i=0; i<commands.size(); i++) {
        	boolean isDisplayed = true;
            ToolbarButton button = (ToolbarButton)commands.get(i);
            // Only buttons whose display is configurable honor the checkbox; others always stay
            // shown. For pdf, a missing or empty "pdf_DISPLAY" parameter removes the command from
            // the policy.
            if (button.configDisplay) {
	            String val = request.getParameter(button.name + "_DISPLAY");
	     		if (val == null || val.length() == 0) {
	     			isDisplayed = false;
	     		}
            }
     		if (isDisplayed) {
		        String toolbarAlias = request.getParameter(button.name + "_ALIAS");
		        String toolbarTooltip = request.getParameter(button.name + "_TOOLTIP");
	            // validate data
	            validateToolbarCommand(toolbarAlias, button, alias.toString(locale));
	            validateToolbarCommand(toolbarTooltip, button, tooltip.toString(locale));
	            
	            // encode HTML
	            if (toolbarAlias != null && toolbarAlias.length() > 0) {
	            	toolbarAlias = WcmEncodingUtil.encodeHTML(toolbarAlias);
	            }
	            if (toolbarTooltip != null && toolbarTooltip.length() > 0) {
	            	toolbarTooltip = WcmEncodingUtil.encodeHTML(toolbarTooltip);
	            }
	            // Null or empty values are passed through unencoded.
	            dp.setToolbarCommandData(button.name, toolbarAlias, toolbarTooltip);
            } else {
            	dp.removeToolbarCommand(button.name);
            }
        }
    }


	/**
	 * A null value passes. The first forbidden character throws, and the catch turns that into a
	 * single entry in exceptions, so each value adds at most one error and nothing propagates.
	 */
	private void validateToolbarCommand(String alias, ToolbarButton button, String aliasText) throws Exception {
        if (alias == null) {
            return;
        }
		try {
	        // make sure alias does not contain '"', "<", ">", or "&" characters
	        int length = alias.length();
            for (int i=0; i<length; i++) {
                char c = alias.charAt(i);
           		if (c == '\"' || c == '<' || c == '>' || c == '&') {						
					throw new WcmException(locale, "server.DocumentDisplaySettings.Validation", "Validation error, can not use <, >, &, or \" characters in {0} for button: {1}", aliasText, button.label.toString(locale));
				}
		   }
		} catch (Exception ex) {
			exceptions.add(ex);
		}
    }
    
	public String getFormName() {
		return "DocumentDisplaySettings";
	}


    public String getFormTemplateName() throws Exception {
        DocumentPolicy dp = formState.getDocumentPolicy();
        return dp.getFormTemplateData().objectLabel;
    }


    /**
     * Builds the buttons in the order pdf, save, close, with only pdf configurable. It publishes
     * them as the toolbarCommands module property that getPageSettings reads back.
     */
    public ArrayList getToolbarCommands() throws Exception {
        Hashtable ht = formState.getDocumentPolicy().getToolbarCommands();
        commands = new ArrayList();
        ToolbarButton tb = getToolbarCommand(ht, "pdf", wsPDF, true);
        commands.add(tb);
        tb = getToolbarCommand(ht, "save", wsSave, false);
        commands.add(tb);
        tb = getToolbarCommand(ht, "close", wsClose, false);
        commands.add(tb);
        this.setModuleProperty("toolbarCommands", commands);
        return commands;
    }
    
    /**
     * An existing button keeps its stored data, but its label and configurable flag are
     * overwritten. A new button gets the 508 flag only when the policy has no commands at all.
     * With an empty table all three are new and flagged; with only "save" stored, pdf and close
     * are created unflagged.
     */
    protected ToolbarButton getToolbarCommand(Hashtable ht, String name, WcmString label, boolean isEditable) throws Exception {
        ToolbarButton tb = null;
        tb = (ToolbarButton)ht.get(name);
        if (tb == null) {
            boolean is508Enabled = false;
            if (ht.size() == 0) {
                is508Enabled = true;
            }
            tb = new ToolbarButton(name, label, null, null, isEditable, is508Enabled);
        } else {            
            tb.label = label;
            tb.configDisplay = isEditable;
        }
        return tb;
    }


	/**
	 * A null or empty stored location defaults to "top".
	 */
	public String getToolbarLocation() throws Exception {
		String location = null;
        location = formState.getDocumentPolicy().getToolbarLocation();
        if (location == null || location.length() == 0) {
            location = "top";
        }
        return location;
	}

    /**
     * Fetches the provider and form state lazily, so it works even before initialize has set them.
     * The flag lives under property + ".modified", for example "Regions.modified", and reads as
     * false when absent.
     */
    public boolean isModified(String property) throws Exception {
        boolean isModified = false;
        
        if (adp == null) {
            adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }
        if (formState == null) {
            formState = FormState.getInstance(adp);
        }
        Boolean value = (Boolean)formState.getValue(property + ".modified");
        if (value != null) {
            isModified = value.booleanValue();    
        }
        return isModified;
    }
   
    public void setIsModified(String property, boolean isModified) throws Exception {
        if (adp == null) {
            adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }
        if (formState == null) {
            formState = FormState.getInstance(adp);
        }
        formState.setValue(property + ".modified", new Boolean(isModified));
    }


	/**
	 * Returns the processors configured for the Document policy type.
	 */
	public List getProcessors() throws Exception {
        String type = "Document";
		return PolicyProcessorsConfig.getProcessors(type);
	}


	/**
	 * Lazily obtains the form state from whatever adp currently holds.
	 */
	public String getSelectedProcessor() throws Exception {
		if (formState == null) {
			formState = FormState.getInstance(adp);
		}
		DocumentPolicy dp = formState.getDocumentPolicy();
		return dp.getProcessorName();
	}


    /**
     * Stores the error list in the data store under a key built from the module name and window
     * id. The ExceptionPage popup receives that key as a parameter, and a random window name makes
     * each report open in a new popup.
     */
    private void initExceptionPage(ArrayList exceptions) throws Exception {	
		// add exception page popup window	
		WcmController wcm = this.getController();
		WcmDataStore ds = wcm.getDataStore();
		
		String key = "_exceptionsKey." + getName() + "." + wcm.getWindowId();
		
		ds.setValue(key, exceptions);		
		String eventUrl = getBasePath() + "/utils/ExceptionPage.jsp" + "?" +
						"exceptionKey" + "=" + WcmEncodingUtil.encodeLabel(key) + "&" +
						"windowId" + "=" + getController().getWindowId();
							
						
		String windowName = "Warnings_" + WcmEncodingUtil.getRandomNumber();
		
		getController().openPopup(eventUrl, windowName, 700, 350, true);
	}  


}
