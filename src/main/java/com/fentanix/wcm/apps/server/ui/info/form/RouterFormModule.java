/*
 * Renders the router region of a launch or step form and supplies the JSP with the current step's
 * details. initialize gets the eProcess and authoring data providers, stores processorType as a
 * window property, and looks up the FormState and the step element state under keys built from
 * that type, setting each key just before its lookup. From the workflow policy it takes the router
 * settings and JSP for the step held in the form state; a custom region type replaces both. Each
 * getter reads the current step element afresh and returns null when there is none.
 */
package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControlSettings;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.RegionRef;
import com.fentanix.wcm.toolkit.server.util.form.RouterRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWStepElement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the JSP module used to render the router region of a form.
 */
public class RouterFormModule extends WcmJSPModule
{
    /** eProcess data provider. */
    private WcmEProcessDataProvider edp = null;
    /**
     * Used for the FormState lookup in initialize.
     */
    private WcmAuthoringDataProvider adp = null;

    /** Controller. */
    private WcmController controller;

    /* The state of Router step elements */
    private WcmStepElementState stepElementState = null;

    /**
     * Kept from initialize; it supplies the workflow policy and the step reference for the router
     * region.
     */
    private FormState formState = null;

    /* Type of processor: Launch or Step */
    private String processorType;

    /* A RouterForm's router region */
    private RouterRef routerRef = null;

    /**
     * Four-digit year, month and day, a literal T, hours, minutes and seconds, then a literal Z;
     * formatters using it are set to GMT so the Z holds.
     */
    private final static String TIME_MASK_CANONICAL = "yyyyMMdd'T'HHmmss'Z'";

    /**
     * Initialize a module.
     */
    public void initialize() throws Exception
    {
        // Get data providers
        this.edp = (WcmEProcessDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider") ;
        this.adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Both providers are required; the module cannot initialize with only one.
        if (edp == null || adp == null)
        {
            throw new WcmException(locale, "server.RouterFormModule.dataProviderUndefined",
                                   "Data Provider undefined: {0}", getName());
        }

        // Get page parameters.
        controller = getController();
        locale = controller.getClientLocale();

        // Get processor type.
        processorType = controller.getPageParameterString("processorType");

        if (processorType == null)
        {
            throw new WcmException(locale, "server.RouterFormModule.processorTypeUndefined",
                                   "Undefined processor type.");
        }
        else
        {
            setWindowProperty("processorType", processorType, false);
        }

        // Built the same way as in RegionProcessor, so for the same processor type both build the
        // same key string, such as "_formState.launchForm".
        FormState.setKey("_formState." + processorType + "Form", this);
        formState = FormState.getGlobalInstance(adp);

        // Set before getGlobalInstance so the step element state is looked up under, for example,
        // "_stepElementState.stepFormProcessor".
        WcmStepElementState.setKey("_stepElementState." + processorType + "FormProcessor", this);
        stepElementState = WcmStepElementState.getGlobalInstance(edp);

        super.initialize();

        String jsp = "apps/form/RouterFormModuleJSP.jsp";

        // access to launch and step router form.
        if (processorType.equalsIgnoreCase("launch") || processorType.equalsIgnoreCase("step"))
        {
            WorkflowPolicy policy = formState.getWorkflowPolicy();
            // Both launch and step forms take the step reference from the form state.
            StepRef stepRef = formState.getStepReference();
            RegionRef regionRef = null;
            Hashtable regionRefs = policy.getStepRegionRefs(stepRef);
            // The router region must exist in the step's region table, since its router settings
            // are read right away.
            regionRef = (RegionRef)regionRefs.get(RegionRef.ROUTER);
            this.routerRef = regionRef.router;

            String regionType = policy.getStepRegionType(stepRef);
            if (regionType.equalsIgnoreCase("custom"))
            {
                // A custom region type replaces the policy's router settings with this fixed
                // RouterRef and uses the router region's url as the JSP.
                routerRef = new RouterRef(false, RouterRef.BOTTOM, false, false, false, true, false, false, false, true);
                jsp = regionRef.url;
            }
        }
        else
        {
            throw new WcmException(locale, "server.RouterFormModule.unsupportedType",
                                   "Unsupported Form Processor type: ", processorType);
        }
        setJSP(jsp);
    }

    /**
     * Events before page start.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.onStartPage(request, response);
    }

    /**
     * Returns the settings chosen in initialize, or null before initialize has run.
     */
    public RouterRef getRouterSettings()
    {
        return routerRef;
    }

    public String getStepInstructions() throws Exception
    {
        String s = null;
        // The element is read from the step element state on each call, so the value follows the
        // current step; no element gives null.
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
            s = ele.getStepDescription();
        return s;
    }

    public String getStepSubject() throws Exception
    {
        String s = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
            s = ele.getSubject();
        return s;
    }

    public String getStepDeadline() throws Exception
    {
        String s = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
        {
            Date deadline = ele.getDeadline();
            if (deadline != null)
            {
                // The user's time zone and date and time formats come from the controller's date
                // settings.
                DateTimeControlSettings settings = DateControlUtil.getDateTimeControlSettings(getController());
                // get localized string for deadline
                DateFormat df = new SimpleDateFormat(TIME_MASK_CANONICAL);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The date is first written as a GMT canonical string, then converted to the
                // user's zone and formats for display.
                s = DateTimeControl.getDisplayDate(df.format(deadline), locale, settings.getTimeZone(), settings.getDateFormat(), settings.getTimeFormat(), true);
            }
        }
        return s;
    }

    public String getStepReceivedOn() throws Exception
    {
        String s = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
        {
            Date received = ele.getDateReceived();
            if (received != null)
            {
                DateTimeControlSettings settings = DateControlUtil.getDateTimeControlSettings(getController());
                // get localized string for received date
                DateFormat df = new SimpleDateFormat(TIME_MASK_CANONICAL);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                s = DateTimeControl.getDisplayDate(df.format(received), locale, settings.getTimeZone(), settings.getDateFormat(), settings.getTimeFormat(), true);
            }
        }
        return s;
    }

    public String getStepLaunchedOn() throws Exception
    {
        String s = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
        {
            // Same conversion as the deadline, applied to the step's launch date.
            Date received = ele.getLaunchDate();
            if (received != null)
            {
                DateTimeControlSettings settings = DateControlUtil.getDateTimeControlSettings(getController());
                // get localized string for launch date
                DateFormat df = new SimpleDateFormat(TIME_MASK_CANONICAL);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                s = DateTimeControl.getDisplayDate(df.format(received), locale, settings.getTimeZone(), settings.getDateFormat(), settings.getTimeFormat(), true);
            }
        }
        return s;
    }

    public String getStepLaunchedBy() throws Exception
    {
        String s = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
        {
            // The originator's display name is read from the object returned by getOriginatorPx.
            s = ele.getOriginatorPx().getDisplayName();
        }
        return s;
    }

    public String[] getStepResponses() throws Exception
    {
        String[] aStr = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
        {
            // The response array comes straight from the step element; null when there is no
            // element.
            aStr = ele.getStepResponses();
        }
        return aStr;
    }

    public String getSelectedResponse() throws Exception
    {
        String s = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
        {
            s = ele.getSelectedResponse();
        }
        return s;
    }

    public String getComment() throws Exception
    {
        String s = null;
        VWStepElement ele = stepElementState.getVWStepElement();
        if (ele != null)
        {
            s = ele.getComment();
        }
        return s;
    }

    public String getProcessorType() throws Exception
    {
        // The default here is "launch", whereas RegionProcessor falls back to "document" for the
        // same property name.
        String val = (String)getWindowProperty("processorType");
        if (val == null)
            val = "launch";
        return val;
    }
}
