/*
 * Shows a paged list of a workflow view policy's XML through a dedicated XSL stylesheet.
 * initialize looks up the workplace config, the authoring data provider and the form state built
 * from it, and passes the stylesheet a URL for picking links. On each page start the view sets the
 * page size, passes the current step's name, id and sheet to the stylesheet, and loads the policy
 * document as its XML.
 */
package com.fentanix.wcm.apps.server.ui.list.form;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkflowLinkMapListView extends WcmItemsListView {
    private WcmAuthoringDataProvider adp = null;
	private WcmWorkplaceConfig config = null;
    private FormState formState = null;
	private int pageSize = 10;
    private int maxCount = 10000;
    private boolean refresh = true;

    public void initialize() throws Exception {
        config = WcmWorkplaceConfig.getInstance(this.getController());
        String baseLocalPath = (String) this.getDataStore().getValue("global.baseLocalPath");
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        formState = FormState.getInstance(adp);

        // adp and formState are set before the superclass initializes; onStartPage reads both and
        // would fail on null.
        super.initialize();

        setXSL("list" + File.separator + "WorkflowLinkMapListView.xsl");
        // The link picker opens properties/LinkMap.jsp under the base path with op=Map and type=1.
        WcmURLBuilder url = new WcmURLBuilder(this.getPageUrl(this.getBasePath() + "/properties/LinkMap.jsp", null));
        url.addParameter("op", "Map");
        url.addParameter("type", 1);
        setXSLParameter("linkSelectURL", url.toString());
        this.setShowItemsFound(true);
    }

    public void onStartPage(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        setPageSize(pageSize);
        setXSLParameter("stepName", formState.getStepReference().stepName);
        setXSLParameter("stepId", formState.getStepReference().stepId);
        setXSLParameter("sheetName", formState.getStepReference().sheetName);
        // The class property viewPolicy must hold a WorkflowPolicy, or this cast throws.
        setXML(((WorkflowPolicy) adp.getClassProperty("viewPolicy")).getDocumentElement());
    }
}
