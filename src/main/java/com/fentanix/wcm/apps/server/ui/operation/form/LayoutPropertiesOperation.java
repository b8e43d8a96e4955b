/*
 * Lets the user choose and edit the region layout, default or custom, for either a workflow step
 * or a document policy kept in the shared FormState. initialize reads the page parameters and
 * snapshots the current policy by deep-cloning its DOM into the "currentPolicy" module property.
 * It then builds the step view, the path view, the nested header module and the links bar. On each
 * page, onStartPage picks a display mode (Options, Default or Custom), stores it under
 * _displaySelect on the header, and builds the matching links. The header's events seed or remove
 * policy regions, and the header renders either the two choice links or one of the two layout
 * tables. Cancel writes the snapshot back into form state; Continue lets the active table accept
 * its input and clears the snapshot first, so the closing path keeps the edits.
 */
package com.fentanix.wcm.apps.server.ui.operation.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.table.CustomLayoutTable;
import com.fentanix.wcm.apps.server.ui.table.RegionLayoutTable;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.RegionRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The nested LayoutPropertiesHeader reads and writes this class's fields directly through its
 * operation reference, so these fields act as state shared by both modules.
 */
public class LayoutPropertiesOperation extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsTitle = new WcmString("server.LayoutPropertiesOperation.Title", "Layout Properties");
    private static final WcmString wsAccept = new WcmString("server.LayoutPropertiesOperation.Continue", "To proceed with changes, click {0}Continue{1}");
    private static final WcmString wsClear = new WcmString("server.LayoutPropertiesOperation.Clear", "To clear the changes, click {0}Clear{1}");
    private static final WcmString wsCancel = new WcmString("server.LayoutPropertiesOperation.Cancel", "To exit Layout Properties, click {0}Cancel{1}");
	
	private static final WcmString wsLayoutOptions = new WcmString("server.LayoutPropertiesOperation.LayoutOptions", "Region Layout Options:");
	private static final WcmString wsDefaultRegions = new WcmString("server.LayoutPropertiesOperation.DefaultRegions", "Configure Default Regions");
	private static final WcmString wsCustomRegions = new WcmString("server.LayoutPropertiesOperation.CustomRegions", "Configure Custom Regions");
	
	private static final WcmString wsPathTitle = new WcmString("server.LayoutPropertiesOperation.PathTitle", "Region Layout");
	private static final WcmString wsPathOptions = new WcmString("server.LayoutPropertiesOperation.Options", "Options");
	
	private static final WcmString wsStepName = new WcmString("server.LayoutPropertiesOperation.StepName", "Step Name");
	
    // Constants
    private static final String DISPLAY_KEY = "_displaySelect";
    /**
     * Values stored under DISPLAY_KEY on the header module: Options shows the two choice links,
     * while Default and Custom show the matching layout table and switch Continue and Clear to
     * form submits.
     */
    private static final String DISPLAY_OPTIONS = "Options";
    private static final String DISPLAY_CUSTOM = "Custom";
    private static final String DISPLAY_DEFAULT = "Default";
    
    /**
     * Both layout tables are given this form name, and getFormName returns it, so the table fields
     * are posted by the Continue and Clear submit URLs built in onStartPage.
     */
    protected static final String FORM_NAME = "LayoutPropertiesOperation";
    
    /**
     * Both providers are looked up in initialize, which fails unless both are found; only adp is
     * handed to the layout tables and to FormState.
     */
    private WcmEProcessDataProvider edp = null;
    private WcmAuthoringDataProvider adp = null;

    /**
     * All policy reads and writes go through this shared form state, while the untouched copy used
     * by Cancel is kept separately in the "currentPolicy" module property.
     */
    private FormState formState = null;
    private LayoutPropertiesHeader layoutProperties = null;
    
    private PathView stepView = null;
    private PathView pathView = null;

    /**
     * Both tables stay null until the header's initialize creates them, so nothing may use them
     * before the header has been initialized.
     */
    private RegionLayoutTable regionLayout = null;
    private CustomLayoutTable customLayout = null;
    
    private WcmTextLinksBar linksBar = null;
    
    /**
     * Set once from the "type" page parameter; "Workflow", compared ignoring case, selects
     * per-step handling, and any other value selects the document policy.
     */
    protected String policyType;
    protected String regionType;
    protected String returnUrl;
    protected String sheetName;
    /**
     * The step fields are read only when the type is Workflow; they build the StepRef that finds
     * this step's regions.
     */
    protected String stepName;
    protected String stepId;
	
	public void initialize() throws Exception
	{
		// Get the WC data provider
        adp = (WcmAuthoringDataProvider) queryDataProvider(com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider.class.getName());
        edp = (WcmEProcessDataProvider) queryDataProvider(com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider.class.getName());
        // Both providers are required, because every later step reads or writes policy data
        // through them.
        if (adp == null || edp == null)
        {
            throw new WcmException(locale, "server.LayoutPropertiesOperation.NoDataProvider", "No data provider", this.getName());
        }
		
        WcmController controller = getController();

        // Subscribing here routes the banner's close action to onBannerClose, which cancels the
        // operation.
        subscribeGlobalEvent("BannerClose");

        // Retrieve the form state from the content data provider
        formState = FormState.getInstance(adp);
        
        // Get the policy type
        policyType = controller.getPageParameterString("type");
        if (policyType != null)
        {
            if (policyType.equalsIgnoreCase("Workflow"))
            {
                // Get the current step information
                stepName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("stepName"));
                sheetName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("sheetName"));
                stepId = controller.getPageParameter("stepId");
                // When the parameter is absent, the step name falls back to the class property
                // saved on an earlier request. Only stepName and returnUrl are kept this way;
                // sheetName and stepId come only from the current page parameters.
                if (stepName != null)
                {
                    setClassProperty("stepName", stepName, false);
                }
                else
                {
                    stepName = (String) getClassProperty("stepName");
                }

                // The snapshot is taken only on a request that carries new page parameters and
                // only when none exists yet, so later requests in the same session do not
                // overwrite the copy that Cancel restores. cloneNode(true) copies the whole tree,
                // so edits to the live policy leave the snapshot unchanged.
                if (controller.peekNewPageParameters() && ((WorkflowPolicy) getModuleProperty("currentPolicy")) == null)
            	{
            	    // Clone the current Policy data
            	    Document docClone = (Document) (((XMLFormObject) formState.getWorkflowPolicy())
            	        .getDocumentElement()).cloneNode(true);
            		setModuleProperty("currentPolicy", new WorkflowPolicy(docClone));
            	}
            }
            else
            {
                // This is the same snapshot rule for the document policy, stored under the same
                // "currentPolicy" key.
                if (controller.peekNewPageParameters() && ((DocumentPolicy) getModuleProperty("currentPolicy")) == null)
            	{
            		// Clone the current Policy data
            		Document docClone = (Document) (((XMLFormObject) formState.getDocumentPolicy())
            		    .getDocumentElement()).cloneNode(true);
            		setModuleProperty("currentPolicy", new DocumentPolicy(docClone));
            	}
            }
            
            // Get the return URL
            returnUrl = controller.getPageParameter("returnUrl");
            if (returnUrl != null)
            {
                setClassProperty("returnUrl", returnUrl, false);
            }
            else
            {
                returnUrl = (String) getClassProperty("returnUrl");
            }
            
            // The step view appears only when a step name is known. It shows the names of all step
            // references in form state joined by ", ", for example "Review, Approve". It falls
            // back to stepName only when that list is empty.
            if(stepName != null && stepName.length() > 0)
            {
	            // Show the current step name
	            stepView = new PathView();
	            stepView.setTitle(wsStepName);
	            addModule(stepView, "stepView");
	            WcmAnchor wcmAnchor = null;
	            String text = null;
	            int attachCount = 0;
	            ArrayList stepRefs = formState.getStepReferences();
	            attachCount = stepRefs.size();
	            if(attachCount > 0)
	            {
	                for (int index = 0; index < attachCount; index++)
	                {
	                    if(text == null)
	                        text = ((StepRef)stepRefs.get(index)).stepName;
	                    else
	                        text = text + ", " + ((StepRef)stepRefs.get(index)).stepName;
	                }
	            }
	            else text = stepName;
	            wcmAnchor = new WcmAnchor((String) null, text);
	            // The anchor is disabled so the step names are shown as plain text rather than as
	            // a link.
	            wcmAnchor.setDisabled(true);
	            stepView.addAnchor(wcmAnchor);
            }
	                
            pathView = new PathView();
            pathView.setTitle(wsPathTitle);
            addModule(pathView, "pathView");

            layoutProperties = new LayoutPropertiesHeader(this);
            addModule(layoutProperties, "layoutProperties");
            
            // Initialize the links bar
			linksBar = new WcmTextLinksBar();
            addModule(linksBar, "linksBar");
            
            // The mode and title are set before super.initialize, and the banner and footer
            // settings are applied after it.
            setMode(OPERATION_MODE);
            setOperationTitle(wsTitle);
            
            super.initialize();
            ((BannerBar)bannerModule).setRenderImage(false);
            bannerModule.setVisibleLinks(true,false,false,false,true);
            footerLinksBarModule.setHideLeftAnchors(true);
        }
        else
        {
            // A request with no "type" parameter fails initialization, because every later branch
            // depends on policyType.
            throw new WcmException(locale, "server.LayoutPropertiesOperation.noType", "No Policy type specified.");
        }
	}
	
	/**
	 * Runs for each page and rebuilds the path anchors and links. The stored region type is
	 * checked ignoring case: "default" selects the Default view, any other non-null type selects
	 * Custom, and null leaves the previous mode. A "selectMode" request parameter then overrides
	 * this with Options. In the Default and Custom views, Continue becomes a form submit and a
	 * Clear link is added. In the Options view, or with no mode, Continue is a plain event URL and
	 * Clear is left out.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.onStartPage(request, response);

        regionType = getRegionType();
        if(regionType != null)
        {
            if(regionType.equalsIgnoreCase("default"))
                layoutProperties.setModuleProperty(DISPLAY_KEY, DISPLAY_DEFAULT);
            else layoutProperties.setModuleProperty(DISPLAY_KEY, DISPLAY_CUSTOM);
        }
        // A "selectMode" parameter forces the options view
		String selectMode = request.getParameter("selectMode");
		if (selectMode != null)
			layoutProperties.setModuleProperty(DISPLAY_KEY, DISPLAY_OPTIONS);
        
        // The Options anchor is added on every page, so the user can always return to the choice
        // view through the header's onSelectOptions.
        pathView.addAnchor(layoutProperties.getEventUrl("SelectOptions"), wsPathOptions);
		String contUrl = getEventUrl("Continue");
        String clearUrl = null;
        String displayMode = (String) layoutProperties.getModuleProperty(DISPLAY_KEY);
        if (displayMode != null && displayMode.length() > 0)
        {
            if (displayMode.equals(DISPLAY_OPTIONS))
            {
                startupOptions();
            }
            else if (displayMode.equals(DISPLAY_DEFAULT))
            {
                startupDefault();
                contUrl = getFormSubmitUrl(getFormName(), "Continue", null);
                clearUrl = getFormSubmitUrl(getFormName(), "Clear", null);
            }
            else if (displayMode.equals(DISPLAY_CUSTOM))
            {
                startupCustom();
                contUrl = getFormSubmitUrl(getFormName(), "Continue", null);
                clearUrl = getFormSubmitUrl(getFormName(), "Clear", null);
            }
        }
        
        // Accept link
        linksBar.addItem(wsAccept, contUrl);
        // Clear link
        if (clearUrl != null)
            linksBar.addItem(wsClear, clearUrl);
        // Cancel link
        String cancelUrl = getEventUrl("Cancel");
        linksBar.addItem(wsCancel, cancelUrl);
	}
	
	/**
	 * The Options view adds no extra path anchor; its content comes entirely from the header's
	 * renderRegionOptions.
	 */
	private void startupOptions() throws Exception
	{
	}
	
	private void startupCustom() throws Exception
	{
		// Add the Custom Regions anchor
		pathView.addAnchor(layoutProperties.getEventUrl("Custom"), wsCustomRegions);
	}
	
	private void startupDefault() throws Exception
	{
	    pathView.addAnchor(layoutProperties.getEventUrl("Default"), wsDefaultRegions);
	}
	
	/**
	 * Writes the snapshot back into form state when one exists, which undoes edits made since
	 * initialize. It then clears the snapshot and the display mode so the next opening starts
	 * fresh. With a "refreshUrl" parameter, it redirects to WcmCloseWindow.jsp for this window and
	 * passes the URL-encoded refreshUrl. Without that parameter, it asks the controller to close
	 * the window. In both cases the operation is then deactivated.
	 */
	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Restore the saved policy
        if (policyType.equalsIgnoreCase("Workflow"))
        {
            WorkflowPolicy policy=(WorkflowPolicy)getModuleProperty("currentPolicy");
            if (policy != null)
                formState.setWorkflowPolicy(policy);                            
        }
        else
        {
            DocumentPolicy policy=(DocumentPolicy)getModuleProperty("currentPolicy");
            if (policy != null)
                formState.setDocumentPolicy(policy);
        }
        
        // Clean up
        setModuleProperty("currentPolicy", null);
        layoutProperties.setModuleProperty(DISPLAY_KEY, null);
        
        // Go back whence we came
        String refreshUrl = getController().getPageParameter("refreshUrl");
        if (refreshUrl != null)
        {
            WcmURLBuilder urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
                getController().getWindowId(),
                getBasePath() + "/WcmCloseWindow.jsp"));
            urlBuilder.addParameter("refreshUrl", URLEncoder.encode(refreshUrl));
            
            response.sendRedirect(urlBuilder.toString());
        }
        else
        {
            getController().closeWindow();
        }
        
        setActive(false);
	}
	
	/**
     * Cancels the operation when the banner Close event is received.
     */
    public void onBannerClose(GlobalEvent event) throws Exception
    {
		onCancel(event.request, event.response);
        setActive(false);
    }
	
    /**
     * Clearing means going back to the Options view, which also removes the stored regions through
     * the header's onSelectOptions.
     */
    public void onClear(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        layoutProperties.onSelectOptions(request, response);
    }
	
	/**
	 * The operation closes only when the header reports success. The snapshot is cleared before
	 * onCancel runs, so onCancel finds nothing to restore and the accepted edits stay in form
	 * state. On failure, the page stays in its current view.
	 */
	public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    if (layoutProperties.onContinue(request, response))
        {
            // Clean up
            setModuleProperty("currentPolicy", null);
            onCancel(request, response);
        }
	}
	
	public String getFormName()
	{
		return FORM_NAME;
	}

	/**
	 * A workflow policy is looked up with a StepRef built from the sheet, step and id fields,
	 * while a document policy has one region type for the whole document. A null result means no
	 * layout has been chosen yet. The local regionType shadows the field of the same name.
	 */
	public String getRegionType() throws Exception
	{
	    StepRef stepRef = null;
	    String regionType = null;
	    if (policyType.equalsIgnoreCase("Workflow"))
        {
	        WorkflowPolicy policy = formState.getWorkflowPolicy();
            stepRef = new StepRef(sheetName, stepName, stepId);
            regionType = policy.getStepRegionType(stepRef);
        }
        else
        {
            DocumentPolicy policy =formState.getDocumentPolicy();
            regionType = policy.getRegionType();            
            
        }
		return regionType;
	}
	
	/**
	 * Header module that lets the user choose and edit the region layout.
	 */
	public static class LayoutPropertiesHeader extends WcmUiModule
	{
		/**
		 * This back reference gives the header access to the operation's tables, form state,
		 * policy type and step fields.
		 */
		private final LayoutPropertiesOperation operation;

        public LayoutPropertiesHeader(LayoutPropertiesOperation operation)
        {
            this.operation = operation;
        }
		
		/**
		 * Both tables are created on every initialize, whatever the current view, each bound to
		 * the authoring provider and the shared form name. This relies on operation.adp and
		 * policyType being set already, which holds because the operation creates this header
		 * after setting them.
		 */
		public void initialize() throws Exception
		{
		    // Default region layout table
	        operation.regionLayout = new RegionLayoutTable(operation.policyType);
	        operation.regionLayout.addDataProvider(operation.adp);
	        operation.regionLayout.setFormName(LayoutPropertiesOperation.FORM_NAME);
	        addChild(operation.regionLayout, "regionLayout");
	        
	        // Custom region layout table
	        operation.customLayout = new CustomLayoutTable(operation.policyType);
	        operation.customLayout.addDataProvider(operation.adp);
	        operation.customLayout.setFormName(LayoutPropertiesOperation.FORM_NAME);
	        addChild(operation.customLayout, "customLayout");

            super.initialize();
		}
		
		/**
		 * Switches to the Options view and removes the stored regions. For a workflow, it removes
		 * the regions of every step reference in form state, not only those of the current step.
		 * For a document, it removes all regions.
		 */
		public void onSelectOptions(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
		    setModuleProperty(DISPLAY_KEY, DISPLAY_OPTIONS);
            
            if (operation.policyType.equalsIgnoreCase("Workflow"))
            {
                WorkflowPolicy policy = operation.formState.getWorkflowPolicy();
                StepRef stepRef = null;
                ArrayList stepReferences = operation.formState.getStepReferences();
                for (int i=0;i<stepReferences.size();i++)
                {
                    stepRef = (StepRef)stepReferences.get(i);
                    policy.removeStepRegions(stepRef);
                }            
            }
            else
            {
                DocumentPolicy policy =operation.formState.getDocumentPolicy();
                policy.removeRegions();                
            }            
        }
		
        /**
         * Always switches to the Custom view, but seeds the policy only when no region type is
         * stored; an existing type, even "default", is left as it is. Seeding sets the type to
         * "custom" and adds a LAYOUT region using CustomLayoutModuleJSP.jsp and a BANNER region
         * using Banner.jsp with the value "70".
         */
        public void onCustom(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            setModuleProperty(DISPLAY_KEY, DISPLAY_CUSTOM);
            // Add two default regions if policy is empty
            if (operation.policyType.equalsIgnoreCase("Workflow"))
            {
                WorkflowPolicy policy = operation.formState.getWorkflowPolicy();
                StepRef stepRef = new StepRef(operation.sheetName, operation.stepName, operation.stepId);
                if (policy.getStepRegionType(stepRef) == null)
                {
                    policy.setStepRegionType(stepRef, "custom");
                    String layoutTemplate = "apps/form/CustomLayoutModuleJSP.jsp";
                    policy.setStepRegionData(
                        stepRef, RegionRef.LAYOUT, layoutTemplate, null, null);
                    layoutTemplate = "regions/Banner.jsp";
                    policy.setStepRegionData(
                        stepRef, RegionRef.BANNER, layoutTemplate, "70", null);
                }
            }
            else
            {
                DocumentPolicy policy = operation.formState.getDocumentPolicy();
                if (policy.getRegionType() == null)
                {
                    policy.setRegionType("custom");
                    String layoutTemplate = "apps/form/CustomLayoutModuleJSP.jsp";
                    policy.setRegionData(RegionRef.LAYOUT, layoutTemplate, null, null);
                    layoutTemplate = "regions/Banner.jsp";
                    policy.setRegionData(
                        RegionRef.BANNER, layoutTemplate, "70", null);
                }
            }
        }
        
        /**
         * Always switches to the Default view, but seeds the policy only when no region type is
         * stored. Seeding sets the type to "default" and adds only a BANNER region using
         * Banner.jsp with the value "70".
         */
        public void onDefault(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            setModuleProperty(DISPLAY_KEY, DISPLAY_DEFAULT);
            // Only add a Banner Region if policy is empty
            if (operation.policyType.equalsIgnoreCase("Workflow"))
            {
                WorkflowPolicy policy = operation.formState.getWorkflowPolicy();
                StepRef stepRef = new StepRef(operation.sheetName, operation.stepName, operation.stepId);
                if (policy.getStepRegionType(stepRef) == null)
                {
                    policy.setStepRegionType(stepRef, "default");
                    String layoutTemplate = "regions/Banner.jsp";
                    policy.setStepRegionData(
                        stepRef, RegionRef.BANNER, layoutTemplate, "70", null);
                }
            }
            else
            {
                DocumentPolicy policy = operation.formState.getDocumentPolicy();
                if (policy.getRegionType() == null)
                {
                    policy.setRegionType("default");
                    String layoutTemplate = "regions/Banner.jsp";
                    policy.setRegionData(
                        RegionRef.BANNER, layoutTemplate, "70", null);
                }
            }
        }
		
        /**
         * With no mode set, or in the Options view, there is nothing to accept, so the method
         * returns true and the operation closes. In the Default and Custom views, the result comes
         * from the matching table's onContinue. For any non-null mode the form is marked modified,
         * even when the table returns false.
         */
        public boolean onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            boolean success = true;
            String displayMode = (String) getModuleProperty(DISPLAY_KEY);
            if (displayMode != null)
            {
                if (displayMode.equals(DISPLAY_DEFAULT))
                {
                    success = operation.regionLayout.onContinue(request, response);
                }
                else if (displayMode.equals(DISPLAY_CUSTOM))
                {
                    success = operation.customLayout.onContinue(request, response);
                }
                setIsModified(true);
            }
            return success;
        }
        
        /**
         * Stores the flag as a Boolean under "Regions.modified" in the shared form state.
         */
        public void setIsModified(boolean isModified) throws Exception
		{
			operation.formState.setValue("Regions.modified", new Boolean(isModified));
		}

        /**
         * A null mode falls back to the Options view. An unrecognised non-null mode renders
         * nothing.
         */
        public void render(Writer writer) throws Exception
		{
	        String displayMode = (String) getModuleProperty(DISPLAY_KEY);
	        if (displayMode != null)
	        {
	            if (displayMode.equals(DISPLAY_OPTIONS))
	            {
	                renderRegionOptions(writer);
	            }
	            else if (displayMode.equals(DISPLAY_DEFAULT))
	            {
	                renderDefaultOptions(writer);
	            }
	            else if (displayMode.equals(DISPLAY_CUSTOM))
	            {
	                renderCustomOptions(writer);
	            }
	        }
	        else
	        {
	            renderRegionOptions(writer);
	        }
    	}
		
		/**
		 * Writes three HTML tables: a label row, a one-pixel separator line, and a row with an
		 * indent spacer and two marked links. The links use this header's own event URLs, so
		 * clicking them runs onDefault or onCustom here. Labels are localised through the
		 * operation's WcmString constants.
		 */
		private void renderRegionOptions(Writer writer) throws Exception
		{
		    writer.write("<table width='100%' border='0' align='center' cellspacing='0' cellpadding='2'>");
		    writer.write("<tr>");
		    writer.write("<td align='left' width='50%' class='wcmNavigationLabel'>");
		    writer.write(LayoutPropertiesOperation.wsLayoutOptions.toString(locale));
		    writer.write("</td>");
		    writer.write("</tr>");
		    writer.write("</table>\n");
		    
		    writer.write("<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'>");
            writer.write("<tr>");
            writer.write("<td width='100%' bgcolor='#666666' class='wcmSeparator' colspan='3'>");
            writer.write("<img src='images/web/common/Spacer.gif' alt='' height='1' width='1'/>");
            writer.write("</td>");
            writer.write("</tr>");
            writer.write("</table>\n");
		    
            writer.write("<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'>");
            writer.write("<tr>");
            writer.write("<td class='wcmNavigationText'>");
            writer.write("<img src='images/web/common/Spacer.gif' alt='' width='32' height='1'/>");
            writer.write("</td>\n");
		    writer.write("<td valign='top' class='wcmNavigationText' width='50%'>");
		    writer.write("<table cellspacing='0' cellpadding='0' border='0'>");
		    writer.write("<tr>");
		    writer.write("<td valign='top' class='wcmNavigationText'>" +
		    	"<img alt='' height='16' width='16' src='images/web/common/Marker.gif'></td>");
		    writer.write("<td class='wcmNavigationText'>");
		    writer.write("<a class='wcmNavigationLink' href='" + getEventUrl("Default") + "'>" +
		    	LayoutPropertiesOperation.wsDefaultRegions.toString(locale) + "</a>&nbsp;");
		    writer.write("</td>");
		    writer.write("</tr>");		    
		    writer.write("</table>");
		    writer.write("</td>\n");
		    writer.write("<td valign='top' class='wcmNavigationText' width='50%'>");
		    writer.write("<table cellspacing='0' cellpadding='0' border='0'>");
		    writer.write("<tr>");
		    writer.write("<td valign='top' class='wcmNavigationText'>" +
	    		"<img alt='' height='16' width='16' src='images/web/common/Marker.gif'></td>");
		    writer.write("<td class='wcmNavigationText'>");
		    writer.write("<a class='wcmNavigationLink' href='" + getEventUrl("Custom") + "'>" +
	            LayoutPropertiesOperation.wsCustomRegions.toString(locale) + "</a>&nbsp;");
	        writer.write("</td>");
		    writer.write("</tr>");
	        writer.write("</table>");
		    writer.write("</td>\n");
		    writer.write("</tr>");
		    writer.write("</table>");
		}
		
        /**
         * Delegates rendering to the default region table that the header's initialize created.
         */
        private void renderDefaultOptions(Writer writer) throws Exception
        {
            operation.regionLayout.render(writer);
        }
        
        /**
         * Delegates rendering to the custom region table that the header's initialize created.
         */
        private void renderCustomOptions(Writer writer) throws Exception
        {
            operation.customLayout.render(writer);
        }
	}
}
