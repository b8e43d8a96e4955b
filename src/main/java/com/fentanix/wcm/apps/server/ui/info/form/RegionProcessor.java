/*
 * Renders a form window's region layout for a document, launch or step form, chosen by the page
 * parameter processorType. initialize must run first: it stores the type and window size as window
 * properties, gets the FormState under a key built from the type, and takes the region table, the
 * form template and the JSP from the document or workflow policy. onStartPage then copies the
 * request parameters and points the form region at the requested url. onClose clears the form
 * state and writes a page that closes the window, and the getters serve the JSP.
 */
package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.RegionRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the JSP module used to render form regions.
 */
public class RegionProcessor extends WcmJSPModule
{

    /**
     * Localized fallback title that getTitle returns when the form template has no label.
     */
    private static final WcmString wsTitle = new WcmString("server.RegionProcessor.Title", "Region Form Template");

    /**
     * Set in initialize and used for the FormState lookup and for the start-page flag checked in
     * onStartPage.
     */
    private WcmAuthoringDataProvider adp = null;

    /** Controller. */
    private WcmController controller;

    /** Page parameters. */
    private Hashtable requestParameters;

    /** Region references by region name. */
    private Hashtable regions;

    /** ObjectRef of the form template. */
    private ObjectRef formRef = null;

    /** Type of processor: document, launch or step. */
    private String processorType = null;

    /** The type of region(customized or not). */
    private String regionType = null;

    /** Form window's height. */
    private String height = null;

    /** Form window's width. */
    private String width = null;

    /**
     * Client locale, used for exception messages and for resolving the default title.
     */
    private Locale locale;

    /**
     * Initialize a module.
     */
    public void initialize() throws Exception
    {

        // Get page parameters.
        controller = getController();
        locale = controller.getClientLocale();

        // Get data providers
        this.adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        if (adp == null)
        {
            // Thrown before any window property is set, so a module without this data provider
            // leaves no state behind.
            throw new WcmException(locale, "server.RegionProcessor.dataProviderUndefined",
                                   "WcmAuthoringDataProvider undefined: {0}", getName());
        }

        // Get processor type.
        processorType = controller.getPageParameterString("processorType");

        if (processorType == null)
        {
            throw new WcmException(locale, "server.RegionProcessor.processorTypeUndefined",
                                   "Undefined processor type.");
        }
        else
        {
            // Kept as a window property so getProcessorType can read it later; clearCachedData
            // sets it back to null.
            setWindowProperty("processorType", processorType, false);
        }

        // Get form window height.
        height = controller.getPageParameterString("height");
        // A missing height or width falls back to 600 by 800; a non-numeric value makes new
        // Integer throw NumberFormatException.
        if (height == null)
            height = "600";
        // Provisional values: setFormTemplateWindowSize later overwrites both properties once the
        // region table is known.
        setWindowProperty("height", new Integer(height), false);

        // Get form window width.
        width = controller.getPageParameterString("width");
        if (width == null)
            width = "800";
        setWindowProperty("width", new Integer(width), false);

        // The key must be set before getGlobalInstance so the lookup uses it; for processorType
        // "step" the key is "_formState.stepForm".
        FormState.setKey("_formState." + processorType + "Form", this);
        FormState formState = FormState.getGlobalInstance(adp);

        super.initialize();

        // Default layout page, replaced below by the layout region's url only when the region type
        // is custom.
        String jsp = "apps/form/RegionLayoutModuleJSP.jsp";

        // Types are matched ignoring case; any other value reaches the exception at the end, so
        // setJSP is never called for it.
        if (processorType.equalsIgnoreCase("document"))
        {
            DocumentPolicy policy = formState.getDocumentPolicy();
            // Only "custom", in any case, swaps in the layout region's JSP; every other value
            // keeps the default page.
            regionType = policy.getRegionType(); // Default or Customized?

            if (regionType.equalsIgnoreCase("custom"))
            {
                RegionRef regionRef = (RegionRef)policy.getRegionRefs().get(RegionRef.LAYOUT);
                jsp = regionRef.url;
            }
            // The whole region table is kept so onStartPage, getRegion and getFormUrl can look
            // regions up by name.
            regions = policy.getRegionRefs();
            setFormTemplateWindowSize(regions, Integer.parseInt(height), Integer.parseInt(width));
            formRef = policy.getFormTemplateData();
        }// launch form
        else if (processorType.equalsIgnoreCase("launch"))
        {
            WorkflowPolicy policy = formState.getWorkflowPolicy();
            // Launch forms always use this fixed launch step reference, while step forms take
            // theirs from the form state.
            StepRef stepRef = new StepRef("Workflow", "LaunchStep", "0");
            regionType = policy.getStepRegionType(stepRef);

            if (regionType.equalsIgnoreCase("custom"))
            {
                Hashtable regionRefs = policy.getStepRegionRefs(stepRef);
                RegionRef regionRef = (RegionRef)regionRefs.get(RegionRef.LAYOUT);
                jsp = regionRef.url;
            }
            regions = policy.getStepRegionRefs(stepRef);
            setFormTemplateWindowSize(regions, Integer.parseInt(height), Integer.parseInt(width));
            RegionRef routerRegionRef = (RegionRef)regions.get(RegionRef.ROUTER);
            if (routerRegionRef != null)
            {
                // The router url is reassigned on the RegionRef held in regions, so later readers
                // of that region see the rewritten url.
                routerRegionRef.url = getRouterUrl(routerRegionRef.url);
            }
            formRef = policy.getStepFormTemplateData(stepRef);
        } // execute step form
        else if (processorType.equalsIgnoreCase("step"))
        {
            WorkflowPolicy policy = formState.getWorkflowPolicy();
            // Unlike the launch branch, the step comes from the form state, so it must hold a step
            // reference before this module initializes.
            StepRef stepRef = formState.getStepReference();
            regionType = policy.getStepRegionType(stepRef);

            if (regionType.equalsIgnoreCase("custom"))
            {
                Hashtable regionRefs = policy.getStepRegionRefs(stepRef);
                RegionRef regionRef = (RegionRef)regionRefs.get(RegionRef.LAYOUT);
                jsp = regionRef.url;
            }
            regions = policy.getStepRegionRefs(stepRef);
            setFormTemplateWindowSize(regions, Integer.parseInt(height), Integer.parseInt(width));
            RegionRef routerRegionRef = (RegionRef)regions.get(RegionRef.ROUTER);
            if (routerRegionRef != null)
            {
                routerRegionRef.url = getRouterUrl(routerRegionRef.url);
            }
            formRef = policy.getStepFormTemplateData(stepRef);
        }
        else
        {
            throw new WcmException(locale, "server.RegionProcessor.unsupportedType",
                                   "Unsupported Form Processor type: ", processorType);
        }

        // Reached only by the three supported types, each of which has set regions, formRef and
        // jsp.
        setJSP(jsp);
    }

    /**
     * Events before page start.
     * @param request HTTP request.
     * @param response HTTP response.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Runs on every request and relies on regions having been filled by initialize.
        requestParameters = FormParameterUtil.transferPageParameters(request);
        // Point the form region at the requested form url.
        RegionRef formRegionRef = (RegionRef)regions.get(RegionRef.FORM);
        if (formRegionRef != null)
        {
            formRegionRef.url = getFormUrl();
        }

        // The flag is stored per processor type, for example "documentForm.startPage", so
        // super.onStartPage runs only on the first request for that form.
        Boolean firstping = (Boolean)adp.getWindowProperty(processorType + "Form" + ".startPage");
        if (firstping == null || !firstping.booleanValue())
        {
            adp.setWindowProperty(processorType + "Form" + ".startPage", new Boolean(true), false);
            super.onStartPage(request, response);
        }
    }

    /**
     * Handles the close event.
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Writes the closing page straight to the response writer.
        closeWindow(response.getWriter());
    }

    /**
     * Close form window.
     *
     * @param w
     *            html writer
     */
    private void closeWindow(Writer w) throws Exception
    {
        FormState formState = FormState.getGlobalInstance(adp);
        // Form state is cleared before the cached processor type, then the close page is written
        // and the module deactivated last.
        formState.clearData(true); // remove _formState of this form.

        clearCachedData(false);
        closeFormWindow(w);
        setActive(false); // Make current module not active.
    }

    /** Clear cached data. */
    protected void clearCachedData(boolean isCanceled) throws Exception
    {
        // The flag is ignored here; only the processorType window property is reset, so
        // getProcessorType then returns its default.
        setWindowProperty("processorType", null, false);
    }

    /**
   * Close modal window.
   *
   * @param w html writer
   */
    protected void closeFormWindow(Writer w) throws Exception
    {
        // This writes a page that calls top.closeWindow() as soon as it loads, so the frame that
        // contains the form closes itself; a page that is itself the top window closes it.
        w.write("<html><head>");

        w.write("<script language='javascript'>");
        w.write("function closeWindow()");
        w.write("{ if (top != self) top.closeWindow(); else self.close(); }");
        w.write("</script>");

        w.write("</head><body onLoad='closeWindow()'></body></html>");
    }

    /**
     * Get RegionRef by region name.
     *
     */
    public RegionRef getRegion(String name) throws Exception
    {
        // A name missing from the table yields a placeholder RegionRef with a null url instead of
        // null, so the JSP can query any region name.
        RegionRef regionRef = (RegionRef)regions.get(name);
        if (regionRef == null)
            regionRef = new RegionRef(name, null, false);
        return regionRef;
    }

    public String getProcessorType() throws Exception
    {
        // Reads the window property rather than the field, so after clearCachedData this returns
        // "document".
        String val = (String)getWindowProperty("processorType");
        if (val == null)
            val = "document";
        return val;
    }

    public int getHeight() throws Exception
    {
        // After initialize this holds the total from setFormTemplateWindowSize, not the raw page
        // parameter; 600 is used only when nothing was stored.
        Integer val = (Integer)getWindowProperty("height");
        if (val == null)
            val = new Integer(600);
        return val.intValue();
    }

    public int getWidth() throws Exception
    {
        Integer val = (Integer)getWindowProperty("width");
        if (val == null)
            val = new Integer(800);
        return val.intValue();
    }

    public String getTitle() throws Exception
    {
        // A form template label takes precedence over the localized default.
        String result = wsTitle.toString(locale);
        if (formRef != null && formRef.objectLabel != null)
        {
            result = formRef.objectLabel;
        }

        return result;
    }

    private String getFormUrl() throws Exception
    {
        String strUrl = null;
        Object url = null;

        // Removing the entry takes formUrl out of the copied parameter table.
        url = requestParameters.remove("formUrl");

        if (url instanceof String)
            strUrl = (String)url;
        else if (url instanceof String[])
        {
            String[] arrUrl = (String[])url;
            // Only the first value is used when formUrl was sent more than once.
            strUrl = arrUrl[0];// the length of array isn't always 1
        }

        // A request without formUrl keeps the form region url set by an earlier request.
        if (strUrl == null)
            return ((RegionRef)regions.get(RegionRef.FORM)).url;

        // The scheme check runs on the decoded path, so an encoded scheme is seen as it will be
        // used.
        String sTmp = WcmEncodingUtil.decodePath(strUrl);

        // Rejects any url whose scheme is not http or https before it becomes the form region's
        // url.
        if (!hasWebScheme(sTmp))
        {
            throw new IllegalArgumentException("Unsupported form url scheme.");
        }

        // For example, "/f.jsp" becomes "/f.jsp?region=form", and "/f.jsp?a=1" becomes
        // "/f.jsp?a=1&region=form".
        if (sTmp.indexOf("?") == -1)
            return sTmp + '?' + "region" + "=form";
        else
            return sTmp + '&' + "region" + "=form";
    }

    /**
     * Returns true if the url is relative or uses the http or https scheme.
     */
    private static boolean hasWebScheme(String url)
    {
        // A null url counts as relative and passes.
        if (url == null)
            return true;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            // Spaces, control characters and DEL are dropped before the scheme is found, so "
            // mailto:x" is read as scheme "mailto" and rejected.
            if (c > ' ' && c != '\u007f')
                sb.append(c);
        }
        String s = sb.toString();
        int colon = s.indexOf(':');
        // Without a colon the url has no scheme and is relative.
        if (colon == -1)
            return true;
        for (int i = 0; i < colon; i++)
        {
            char c = s.charAt(i);
            // A colon after a slash, backslash, query or fragment mark is not a scheme separator,
            // so "/a?b=c:d" is relative and passes.
            if (c == '/' || c == '\\' || c == '?' || c == '#')
                return true;
        }
        String scheme = s.substring(0, colon).toLowerCase(Locale.ENGLISH);
        // Compared in lower case with a fixed locale, so "HTTPS:" matches.
        return scheme.equals("http") || scheme.equals("https");
    }

    private String getRouterUrl(String basicUrl) throws Exception
    {
        // regionType is set in initialize before this method is called, so a null here means the
        // policy gave no region type.
        if (regionType == null)
        {
            throw new WcmException(locale, "server.RegionProcessor.UnknownRegionType", "Unknown Region Type");
        }

        String ret = null;
        if (regionType.equalsIgnoreCase("default"))
        {
            String sRet = basicUrl;
            if (sRet.indexOf("?") == -1)
                sRet = sRet + '?' + "processorType" + '=' + processorType;
            else
                sRet = sRet + '&' + "processorType" + '=' + processorType;
            // For the default type "/r.jsp" becomes "/r.jsp?processorType=launch&windowId="
            // followed by the controller's window id.
            ret = sRet + "&windowId=" + getController().getWindowId();
        }
        else
        {
            // Any non-default type ignores basicUrl and uses the router form page under the base
            // path.
            ret = getBasePath() + "/eprocess/common/html/form/RouterForm.jsp" + '?'
                  + "processorType" + '=' + processorType
                  + '&' + "windowId" + '=' + getController().getWindowId();

        }

        return ret;
    }

    /**
     * Grows the window by the side regions: for example 600 high with notice 50 and banner 40
     * gives 690, and 800 wide with a left region of 150 gives 950.
     */
    private void setFormTemplateWindowSize(Hashtable regionRefs, int height, int width) throws Exception
    {
        int win_height = height;
        int win_width = width;
        if (regionRefs != null)
        {
            RegionRef regionRef = null;
            regionRef = (RegionRef)regionRefs.get(RegionRef.NOTICE);
            if (regionRef != null)
                win_height += Integer.parseInt(regionRef.height);
            regionRef = (RegionRef)regionRefs.get(RegionRef.BANNER);
            if (regionRef != null)
                win_height += Integer.parseInt(regionRef.height);
            regionRef = (RegionRef)regionRefs.get(RegionRef.ROUTER);
            if (regionRef != null)
                win_height += Integer.parseInt(regionRef.height);
            regionRef = (RegionRef)regionRefs.get(RegionRef.BOTTOM);
            if (regionRef != null)
                win_height += Integer.parseInt(regionRef.height);

            regionRef = (RegionRef)regionRefs.get(RegionRef.LEFT);
            if (regionRef != null)
                win_width += Integer.parseInt(regionRef.width);
            regionRef = (RegionRef)regionRefs.get(RegionRef.RIGHT);
            if (regionRef != null)
                win_width += Integer.parseInt(regionRef.width);
        }

        // These overwrite the provisional height and width stored in initialize.
        setWindowProperty("height", new Integer(win_height), false);
        setWindowProperty("width", new Integer(win_width), false);
    }
}
