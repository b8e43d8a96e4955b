package com.fentanix.wcm.apps.server.ui.table;

import com.fentanix.wcm.apps.server.presentation.util.FieldUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.RegionRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * The class is used by Regions (document and workflow policy)
 * to specify a custom layout (other then table type).
 * The user is asked for the path to the layout JSP file.
 */
public class CustomLayoutTable extends WcmJSPModule {
    private String formName = "CustomLayoutTable";
    private final static WcmString wsBanner = new WcmString("server.CustomLayoutTable.Banner",
            "Banner Height");

    private WcmAuthoringDataProvider adp = null;
    private FormState formState = null;
    private String policyType = null;
    private FieldUtil fieldUtil = new FieldUtil();

    // workflow policy step fields
    private String stepName;
    private String stepId;
    private String sheetName;

    /**
     * type is compared ignoring case with "Document". Any other non-null value takes the workflow
     * branch in onContinue, getRegionRefs and getFormTemplate.
     */
    public CustomLayoutTable(String type) {
        policyType = type;
    }

    public void initialize() throws Exception {
        // A null type fails here, before any equalsIgnoreCase call on it.
        if (policyType == null) {
            throw new WcmException("server.CustomLayoutTable.UnknownType",
                    "Undefined Policy type");
        }

        // get the state object
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        formState = FormState.getInstance(adp);

        // check if it is a workflow policy
        WcmController control = getController();
        // These step fields are set only for workflow policies. They form the StepRef used by
        // getRegionRefs and getFormTemplate.
        if (policyType.equalsIgnoreCase("Workflow")) {
            sheetName = WcmEncodingUtil.decodeLabel(control.getPageParameter("sheetName"));
            stepName = WcmEncodingUtil.decodeLabel(control.getPageParameter("stepName"));
            stepId = control.getPageParameter("stepId");
        }

        // render with the custom layout options JSP
        super.initialize();
        setJSP("apps/form/CustomLayoutOptionsJSP.jsp");
    }


    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        super.onStartPage(request, response);

        if (policyType.equalsIgnoreCase("Document")) {
        }
    }

    /**
     * Returns false when validation or the layout check opened the exception popup, and true when
     * the regions were stored.
     */
    public boolean onContinue(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // set regions and go back
        if (policyType.equalsIgnoreCase("Document")) {
            return setDocumentPolicyRegions(request, response);
        } else {
            return setWorkflowPolicyRegions(request, response);
        }
    }

    /**
     * Regions are written in the order banner, layout, form. The FORM region is always added with
     * height "0" and no URL. If it ends up alone, the region list is dropped. Otherwise a layout
     * URL is required. For example, a banner URL without a layout URL leaves BANNER and FORM and
     * fails the layout check.
     */
    protected boolean setDocumentPolicyRegions(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // get the document policy
        DocumentPolicy policy = formState.getDocumentPolicy();
        policy.setRegionType("custom");

        // set banner
        setRegionDataHeight(policy,
                request.getParameter(RegionRef.BANNER + ".url"),
                request.getParameter(RegionRef.BANNER + ".height"),
                RegionRef.BANNER,
                wsBanner.toString(locale));

        // set layout
        String url = request.getParameter(RegionRef.LAYOUT + ".url");
        if (url != null && url.length() > 0) {
            policy.setRegionData(RegionRef.LAYOUT, url, null, null);
        } else {
            policy.removeRegion(RegionRef.LAYOUT);
        }

        // set form
        policy.setRegionData(RegionRef.FORM, null, "0", null);

        // check validation
        ArrayList exceptions = fieldUtil.getExceptions();
        // fieldUtil collects errors across calls, so they are checked once after all regions are
        // set. The policy is already changed at this point, and returning false does not undo it.
        if (exceptions.size() > 0) {
            openExceptionPage(exceptions);
            return false;
        }

        // check if there is a single region called FORM, then remove the regions list tag
        ArrayList list = policy.getRegionList();
        if (list.size() == 1) {
            String name = XMLNodeUtil.getChildNodeText((Node) list.get(0), "name");
            if (name != null && name.equalsIgnoreCase(RegionRef.FORM)) {
                policy.removeRegions();
            }
        } else {
            // check that a JSP module has been specified
            if (url == null || url.length() == 0) {
                ArrayList err = new ArrayList();
                err.add(new WcmException(locale,
                        "server.CustomLayoutTable.noJSPspecified",
                "Layout module, no path to source file specified"));
                openExceptionPage(err);
                return false;
            }
        }

        return true;
    }

    /**
     * A height is validated as an integer only when a URL is given. A region without a URL is
     * removed and its height ignored.
     */
    private void setRegionDataHeight(DocumentPolicy policy, String url,
            String height, String regionName, String errorMsg) throws Exception {
        if (url != null && url.length() > 0) {
            // check that we have specified a banner height
            fieldUtil.validateInteger(locale, errorMsg, height);
            policy.setRegionData(regionName, url, height, null);
        } else {
            // this region has no URL, remove it
            policy.removeRegion(regionName);
        }
    }

    /**
     * Every step reference in formState receives the same regions. Steps after the first are
     * cleared before this, so they hold only what is set here. The first step keeps any other
     * regions it already had.
     */
    protected boolean setWorkflowPolicyRegions(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // get the workflow policy
        WorkflowPolicy policy = formState.getWorkflowPolicy();

        // get the fieldnames from the request
        String bannerUrl = request.getParameter(RegionRef.BANNER + ".url");
        String bannerHeight = request.getParameter(RegionRef.BANNER + ".height");
        String layoutUrl = request.getParameter(RegionRef.LAYOUT + ".url");
        String routerUrl = request.getParameter(RegionRef.ROUTER + ".url");
        String routerHeight = request.getParameter(RegionRef.ROUTER + ".height");

        StepRef stepRef = null;
        ArrayList stepRefs = formState.getStepReferences();
        // Each step receives identical values, so the banner height is validated only at index 0.
        // This way an error is reported once and not once per step.
        for (int i = 0; i < stepRefs.size(); i ++) {
            // get the stepRef to be used
            stepRef = (StepRef) stepRefs.get(i);

            // remove the step region data if i > 0
            if (i > 0) {
                policy.removeStepRegions(stepRef);
            }

            // set the region type (it could be different from the previous step ref)
            policy.setStepRegionType(stepRef, "custom");

            // set banner
            setRegionDataHeight(policy, stepRef, i, bannerUrl, bannerHeight, RegionRef.BANNER,
                    wsBanner.toString(locale));

            // set layout
            if (layoutUrl != null && layoutUrl.length() > 0) {
                policy.setStepRegionData(stepRef, RegionRef.LAYOUT, layoutUrl,
                    null, null);
            } else {
                policy.removeStepRegion(stepRef, RegionRef.LAYOUT);
            }

            // set form
            policy.setStepRegionData(stepRef, RegionRef.FORM, null, "0", null);

            // set routing
            if (routerUrl != null && routerUrl.length() > 0) {
                // The router height is passed through as given, without integer validation.
                policy.setStepRegionData(stepRef, RegionRef.ROUTER, routerUrl,
                    routerHeight, null);
            } else {
                policy.removeStepRegion(stepRef, RegionRef.ROUTER);
            }
        }

        // check for validation errors
        ArrayList exceptions = fieldUtil.getExceptions();
        if (exceptions.size() > 0) {
            openExceptionPage(exceptions);
            return false;
        }

        // check if there are step references where there is a single region called FORM, then remove the regions list tag
        for (int i = 0; i < stepRefs.size(); i ++) {
            // get the step ref
            stepRef = (StepRef) stepRefs.get(i);

            // check if there is only the FORM component and remove it
            ArrayList list = policy.getStepRegionList(stepRef);
            if (list.size() == 1) {
                String name = XMLNodeUtil.getChildNodeText((Node) list.get(0), "name");
                if (name != null && name.equalsIgnoreCase(RegionRef.FORM)) {
                    policy.removeStepRegions(stepRef);
                }
            } else {
                if (layoutUrl == null || layoutUrl.length() == 0) {
                    ArrayList err = new ArrayList();
                    err.add(new WcmException(locale,
                            "server.CustomLayoutTable.noJSPspecified",
                            "Layout module, no path to source file specified"));
                    openExceptionPage(err);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * i is the step's position in the loop, and only i == 0 adds a validation error.
     */
    private void setRegionDataHeight(WorkflowPolicy policy, StepRef stepRef, int i, String url,
            String height, String regionName, String errorMsg) throws Exception {
        if (url != null && url.length() > 0) {
            // check that we have specified a banner height
            if (i == 0) {
                // validate only for the first step
                fieldUtil.validateInteger(locale, errorMsg, height);
            }
            policy.setStepRegionData(stepRef, regionName, url, height, null);
        } else {
            // this region has no URL, remove it
            policy.removeStepRegion(stepRef, regionName);
        }
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Hashtable getRegionRefs() throws Exception {
        if (policyType.equalsIgnoreCase("Document")) {
            return formState.getDocumentPolicy().getRegionRefs();
        } else {
            // The StepRef is built from the sheet, step name and step id read from the page in
            // initialize.
            return formState.getWorkflowPolicy().getStepRegionRefs(new StepRef(sheetName, stepName, stepId));
        }
    }

    /**
     * Returns the form template based on the policy type (document/workflow).
     * @return ObjectRef: Form template reference
     */
    public ObjectRef getFormTemplate() throws Exception {
        ObjectRef ref = null;
        if (policyType.equalsIgnoreCase("Document")) {
            ref = formState.getDocumentPolicy().getFormTemplateData();
        } else {
            ref = formState.getWorkflowPolicy().getStepFormTemplateData(new StepRef(sheetName, stepName, stepId));
        }
        return ref;
    }

    public String getPolicyType() {
        return policyType;
    }

    private void openExceptionPage(ArrayList exceptions) throws Exception {
        WcmController control = getController();
        WcmDataStore store = control.getDataStore();

        // The key is unique per module name and window, so popups from different windows do not
        // overwrite each other's lists. For example, module "table" in window "w1" gives
        // "_exceptionsKey.table.w1".
        String exceptionKey = "_exceptionsKey." + getName() + "." + control.getWindowId();
        store.setValue(exceptionKey, exceptions);

        // open an exception page
        String baseUrl = (String) store.getValue("global.baseUrl");
        // ExceptionPage.jsp gets only the key and window id, and reads the exception list from the
        // data store.
        String url = baseUrl + "/utils/ExceptionPage.jsp"
                + "?" + "exceptionKey" + "=" + WcmEncodingUtil.encodeLabel(exceptionKey)
                + "&" + "windowId" + "=" + control.getWindowId();

        control.openPopup(url, WcmEncodingUtil.getRandomNumber(), 700, 350, true);
    }
}
