/*
 * Shows the field map of the current form workflow step as an XSL-rendered list. initialize gets
 * the authoring data provider and the form state built from it, then sets the stylesheet and the
 * return and parameter-map URLs. onStartPage then passes the step's name, id and sheet name to the
 * stylesheet and uses the workflow policy's document element as the list XML. initialize must run
 * first, since onStartPage reads adp and formState.
 */
package com.fentanix.wcm.apps.server.ui.list.form;

import com.fentanix.wcm.apps.server.presentation.ui.GenericListView;
import com.fentanix.wcm.apps.server.presentation.ui.ItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Workflow field map list view module
 */
public class WorkflowFieldMapListView extends WcmItemsListView {

  private WcmAuthoringDataProvider adp = null;
  private FormState formState = null;
  /**
   * Rows per page, applied again at every start page.
   */
  private int pageSize = 12;  

  public void initialize() throws Exception {

    // Get the authoring data provider
    adp = (WcmAuthoringDataProvider) queryDataProvider(
        "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

    // Get the form state
    formState = FormState.getInstance(adp); 

    super.initialize();

    setXSL("list" + File.separator + "WorkflowFieldMapListView.xsl");
    // Encoded so the page URL can travel as a query value inside another URL; the one-argument
    // URLEncoder.encode uses the platform default charset.
    setXSLParameter("returnURL", URLEncoder.encode((new WcmURLBuilder(
        getPageUrl(null, null))).toString()));
    setXSLParameter("fieldMapURL", getPageUrl(
        getBasePath() + "/properties/ParameterMap.jsp", "op=Map"));

    // Set messages to be displayed at the bottom
    setShowItemsFound(true);
  }

  
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
  	
    setPageSize(pageSize);
    
    // Set the step parameters
    setXSLParameter("stepName", formState.getStepReference().stepName);
    setXSLParameter("stepId", formState.getStepReference().stepId);
    setXSLParameter("sheetName", formState.getStepReference().sheetName);
    
    // The "viewPolicy" class property must hold a WorkflowPolicy; any other type throws
    // ClassCastException, and null throws NullPointerException.
    setXML(((WorkflowPolicy)adp.getClassProperty("viewPolicy")).getDocumentElement());
  }
}
