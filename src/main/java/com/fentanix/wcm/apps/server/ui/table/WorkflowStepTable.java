package com.fentanix.wcm.apps.server.ui.table;

import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**  
 * Step table page class for workflow policy form.
 *
 */
public class WorkflowStepTable extends WcmXSLModule
{
    // form name
    private static final String      formName  = "WorkflowStepTable";
    
    // ADP 
    private WcmAuthoringDataProvider adp       = null;
    
    // configuration
    private WcmWorkplaceConfig       config = null;
    
    // workflow form state cache
    private FormState                formState = null;

	/**
	 * Initialize the module.
	 * @throws Exception exception.
	 */
	public void initialize() throws Exception
	{
        // get ADP reference
        adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        
        // get the form state object
        formState = FormState.getInstance( adp );

        // initialize the XSL
        setXSL( "table" + File.separator + "WorkflowStepTable.xsl" );

        // set the xsl parameters
        String baseURL = getBasePath();
        // The XSL receives the base path, this page as the return target, the step manager wizard
        // URL, the form name and this module's name as event target.
        setXSLParameter( "baseURL", baseURL );
        setXSLParameter( "returnURL", getPageUrl( null, null ));
        // The wizard URL carries op=StartWizard.
        setXSLParameter( "stepManagerURL", getPageUrl( baseURL + "/wizards/StepManager.jsp", "op=StartWizard" ));
        setXSLParameter( "formName", formName );
        // The module name is what the XSL uses to address events.
        setXSLParameter( "eventTarget", getName());
	}

    /**
	 * {@inheritDoc}
	 */
    public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        // call to inherited method
        super.onStartPage( request, response );
        
        // set document in XSL
        setXML( ((XMLFormObject)formState.getWorkflowPolicy()).getDocumentElement());
    }

    /**
     * Get the form name
     */
    public String getFormName()
    {
        return formName;
    }
}
