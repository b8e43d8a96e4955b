package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.forms.api.parameters.HtmlFormParameters;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.form.DocumentFormProcessor;
import com.fentanix.wcm.toolkit.server.util.form.FormProcessor;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.ToolbarButton;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>FormInfoPage</code> is a form-based properties editor. It handles the workflow for form-based properties editors.
 *
 * @see com.fentanix.wcm.apps.server.ui.info.form.FormInfoModule
 * @see com.fentanix.wcm.toolkit.server.util.form.FormProcessor
 * @see com.fentanix.wcm.toolkit.server.util.form.DocumentFormProcessor
 * @see com.fentanix.wcm.toolkit.server.util.form.FormState
 * @see com.fentanix.wcm.toolkit.server.util.form.FormTemplate
 * @see com.fentanix.wcm.toolkit.server.util.form.ToolbarButton
 * @see com.fentanix.wcm.apps.server.ui.info.form.FormParameterUtil
 */
public class FormInfoPage extends WcmUiModule
    implements WcmViewPanelInterface, WcmPanelValidationInterface {

    /** set a reference for WcmEProcessDataProvider */
    private WcmEProcessDataProvider edp = null;
    /** set a reference for WcmAuthoringDataProvider */
    private WcmAuthoringDataProvider adp = null;

    private FormProcessor formProcessor = null;

    /** assume no regional rendering page until shown otherwise **/
    protected boolean regionRendering = false;

    /**
     * Constructs an instance.
     */
    public FormInfoPage(FormProcessor processor) {
        formProcessor = processor;
    }

    /**
     * Looks up the data providers and adds the form processor as a child module.
     *
     * @exception Exception 
     */
    public void initialize() throws Exception {
        
    	locale = getController().getClientLocale();

        edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // A document processor needs only the authoring provider. Every other processor needs both
        // providers, and a missing one of either kind raises the EProcess message.
        if (formProcessor instanceof DocumentFormProcessor) {
            if (adp == null) {
                throw new WcmException(locale, "server.FormInfoPage.authoringDataProviderUndefined",
                                       "WcmAuthoringDataProvider undefined: {0}", getName());
            }
        }
        else {
            if (edp == null || adp == null) {
                throw new WcmException(locale, "server.FormInfoPage.dataProviderUndefined",
                                       "WcmEProcessDataProvider undefined: {0}", getName());
            }
        }

        // The processor must be a child before the base initialize runs.
        addChild(formProcessor, "formProcessor");
        super.initialize();
    }

    public boolean getRenderRegion() {
        return regionRendering;
    }

    /**
     * Starts the form processor and, when region rendering is requested
     * without a region parameter, redirects to the form region page.
     *
     * @param request
     * @param response
     * @exception Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // startPage runs before the base onStartPage, and its result decides whether this request
        // renders in a separate form region.
        regionRendering = formProcessor.startPage(request, response);

        super.onStartPage(request, response);

        if (regionRendering == true) {
            
            // Without a region page parameter, this is the first pass: compute the frame size and
            // redirect. With one (also kept for the form frame's own reload), the form is finished in place.
            if (getController().getPageParameter("region") == null) {
                // Get the size of the form frame from the form parameter object
                int height = 600;
                // The 600 by 800 default stays when there is no form or when any step of reading
                // the form parameters throws.
                int width  = 800;

                FormState state = FormState.getGlobalInstance(adp);
                Form form = state.getForm();
                if (form != null) {
                    try {
                        ObjectRef objRef = (ObjectRef) adp.getWindowProperty(formProcessor.getProcessorType() + "Form.formRef");
                        FormTemplate template = state.getFormTemplate(objRef.objectStoreName + "." + objRef.objectId);
                        if (template == null) {
                            if (form == null) {
                                throw new WcmException("server.FormInfoPage.NoForm", " No Form object created.");
                            }
                            template = new FormTemplate(form);
                            template.createTemplateSource(adp.getObjectStoreId(objRef.objectStoreName), objRef.objectId);
                        }
                        // The frame size comes from the form's HTML parameters and replaces the
                        // defaults only when every step above succeeded.
                        HtmlFormParameters formParameters = ((AbstractForm)form).getParameterFactory().createHtmlFormParameters(false);
                        height = formParameters.getFrameHeight();
                        width = formParameters.getFrameWidth();
                    }
                    catch (Exception e) {
                    }
                }

                // Get the controller's windowId to propagate to
                // the region window.
                //
                WcmController controller = getController();

                // Set up the URL to render the form region.
                String formRegionUrl;
                // This gives, for example,
                // <base>/properties/FormRegion.jsp?region=form&processorType=<type>&height=600&width=800&windowId=<id>.
                formRegionUrl = getBasePath() + "/properties/FormRegion.jsp";
                formRegionUrl = formRegionUrl + "?";
                formRegionUrl = formRegionUrl + "region=form";
                formRegionUrl = formRegionUrl + "&";
                formRegionUrl = formRegionUrl + "processorType=" + formProcessor.getProcessorType();
                formRegionUrl = formRegionUrl + "&";
                formRegionUrl = formRegionUrl + "height=" + Integer.toString(height);
                formRegionUrl = formRegionUrl + "&";
                formRegionUrl = formRegionUrl + "width=" + Integer.toString(width);
                formRegionUrl = formRegionUrl + "&";
                formRegionUrl = formRegionUrl + "windowId=" + controller.getWindowId();

                // Add the parameters from the original request to the URL
                // that will pull in the form.
                Hashtable params = FormParameterUtil.transferPageParameters(request);
                String formUrl = getPageUrl();
                // The parameters are joined with "?" or "&" depending on whether the page URL
                // already has a query.
                if (formUrl.indexOf("?") == -1)
                    formUrl = formUrl + "?" + FormParameterUtil.getURLParameters(params);
                else
                    formUrl = formUrl + "&" + FormParameterUtil.getURLParameters(params);
                // The page URL with its own query is passed through encodePath and becomes the
                // value of formUrl.
                formRegionUrl = formRegionUrl + "&formUrl=" + WcmEncodingUtil.encodePath(formUrl);

                // Deactivate this module and drop the form before redirecting.
                setActive(false);
                // finishPage is not called on the redirect path. The module is deactivated and the
                // global form is cleared first.
                state.setForm(null);

                // Redirect to the URL that renders the form region.
                controller.sendRedirect(formRegionUrl);
            }
            else {
                formProcessor.finishPage(request, response);
            }
        }
        else {
            formProcessor.finishPage(request, response);
        }
    }
    
    /**
     *
     * @param toolbarButtons 
     * @param id 
     * @param url 
     * @param icon 
     * @param tooltip 
     * @param label 
     * @param labelSuffix 
     * @exception Exception 
     */
    protected void addToolbarButton(Hashtable toolbarButtons, 
                                    String id, 
                                    String url, 
                                    String icon, 
                                    String tooltip, 
                                    WcmString label, 
                                    WcmString labelSuffix) 
        throws Exception
    {
        
        // Only ids already in the table are updated. An unknown id is ignored and nothing is added
        // to the processor.
        ToolbarButton button = (ToolbarButton) toolbarButtons.get(id);
        if (button != null) {
            button.url = url;
            button.icon = icon;
            String alias = button.alias;
            // With a non-empty alias, the label is the alias followed by the suffix: alias "Save"
            // with suffix "..." gives "Save...". Without one, the given label is used. An existing
            // tooltip is kept.
            if ((alias != null) && (alias.length() > 0)) {
                WcmString s = new WcmString(locale, "server.FormInfoPage.cmd", "{0}{1}", alias, labelSuffix);
                button.label = s;
            }
            else {
                button.label = label;
            }
            if (button.tooltip == null || button.tooltip.length() == 0) {
                button.tooltip = tooltip;
            }
            formProcessor.addToolbarButton(id, button);
        }
    }
    
    /**
     * @param out 
     * @exception Exception 
     */    
    // Render the HTML to the output stream.
    //
    public void render(Writer out) 
        throws Exception 
    {
        formProcessor.render(out);
    }

    /**
     * @param request
     * @param response
     * @exception Exception 
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        formProcessor.panelSave(request, response);
    }

    /**
     * @exception Exception 
     */
    public boolean panelValidate() throws Exception {
        return formProcessor.panelValidate();
    }
    
    /**
     * This method overrides:
     * <ul><code>WcmPanelValidationInterface.getValidationErrors</code></ul>
     * and always returns null.
     */
    public Iterator getValidationErrors() {
        // Callers get null rather than an empty iterator and must check for it.
        return null;  
    }
  
    /**
     * @param request
     * @param response
     * @exception Exception 
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
        formProcessor.panelFinish(request, response);
    }

    /**
     * @return boolean
     * @exception Exception
     */
    public boolean isModified() throws Exception {
    	// Always reported as unmodified
        //
        return false;
    }

    /**
     * @return boolean
     * @exception Exception
     */
    public boolean isApplyButtonRequired() throws Exception {
        return false;
    }
}
