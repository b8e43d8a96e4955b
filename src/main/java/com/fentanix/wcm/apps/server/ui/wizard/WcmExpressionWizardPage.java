/*
 * Runs one wizard step that edits a subscription's expressions through two
 * WorkflowExpressionModule instances, one for workflow expressions ("0") and one for event
 * expressions ("1"). The subscription is read from the OutputXML window property in onStartPage,
 * and the expressionType field, mirrored into the "type" module property, picks which module
 * renders, saves and names the form. onSelectType saves the active module before switching.
 * panelValidate checks the event module first, then the workflow module, and on a failure switches
 * to the failing one before rethrowing.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WorkflowExpressionModule;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Wizard page for editing the workflow and event expressions of a subscription.
 */
public class WcmExpressionWizardPage extends WcmUiModule	implements WcmSequencePanelInterface, WcmPanelValidationInterface {
	private static final WcmString wsSubscriptionText = new WcmString("server.WcmExpressionWizardPage.SubscriptionText","Subscription Target:");
	private static final WcmString  wsShowEventExpression= new WcmString("server.WcmExpressionWizardPage.ShowEventExpression","Show Event Expression");

	private static final String NAME = "WcmExpressionWizardPage";

	private WcmAuthoringDataProvider authoringDataProvider;
	protected ToolBar toolBar = new ToolBar();

    private WorkflowExpressionModule workflowExpressionModule;
    private WorkflowExpressionModule eventExpressionModule;
    private WcmXMLSubscription subscriptionXML;
    /**
     * Holds "0" or "1"; a null value is replaced by "1" in onStartPage, and render and the panel
     * methods call equalsIgnoreCase on it.
     */
    private String expressionType;

	public WcmExpressionWizardPage() throws Exception {
		this.setName (NAME);
	}
	/**
	 * Verifies the existence of the authoring data provider and
	 * creates the expression modules.
	 * @exception Exception
	 */
	public void initialize() throws Exception  {
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (authoringDataProvider == null) {
        	throw new WcmException(this.locale, "server.WcmExpressionWizardPage.NoDataProvider","No data provider",getName());
        }
		// Read back from the module property, so a type stored earlier with setModuleProperty is
		// picked up here.
		this.expressionType=(String)this.getModuleProperty("type");

		toolBar.setParent(this);

        workflowExpressionModule = new WorkflowExpressionModule("0");  //  0  for Workflow Expression 
        workflowExpressionModule.setName("WorkflowExpressionModule");
        workflowExpressionModule.setParent(this);
        
        eventExpressionModule= new WorkflowExpressionModule("1");   //  1 for Event Expression 
        eventExpressionModule.setName("EventExpressionModule");
        eventExpressionModule.setParent(this);        
  }
 
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        /*Parse the Window Property for the Subscription XML*/
        
		Document subDoc = (Document)authoringDataProvider.getWindowProperty("OutputXML");
        // render reads the target class from this wrapper.
        subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
        if (expressionType==null) {
        	// Event expressions are shown by default when no type was stored.
        	expressionType="1";
            this.setModuleProperty("type", expressionType);

        }
        this.workflowExpressionModule.setActive(false);  //have to skip the workflow expression

  }

	/**
	 * Renders the subscription target, the toolbar and the active expression module.
	 */
	public void render(java.io.Writer w) throws Exception {
    	w.write("<table border='0' cellpadding='2' cellspacing='0' width='100%' align=\"center\">\n");
	    w.write("<tbody>");
	    w.write("<tr>");
	    w.write("<td class=\"wcmPathText\">&nbsp;&nbsp;");
	    //render the subscription target text
	    w.write("<span class=\"wcmPathLabel\">" + wsSubscriptionText.toString(this.locale) + "&nbsp;" + "</span>");
	    w.write("<span class=\"wcmPathLinkEnd\">");
	    w.write(subscriptionXML.getTargetClass());
	    w.write("</span>");
	    w.write("</td>");
	    w.write("</tr>");
	    w.write("</tbody>");
	    w.write("</table>\n");

	    toolBar.render(w);
	    
	    // Any value other than "0", compared case-insensitively, renders the event module.
	    if (expressionType.equalsIgnoreCase("0"))
	    	workflowExpressionModule.render(w);
	    else
	        eventExpressionModule.render(w);
	      
  }
     

	public void onSelectType( HttpServletRequest request,HttpServletResponse response) throws Exception { 
		
        // The module being left saves its input before the type switches, so edits are not lost
        // when changing views.
        if (expressionType.equalsIgnoreCase("0"))
        	workflowExpressionModule.panelSave(request, response);
        else
        	eventExpressionModule.panelSave(request, response);
        
        // The new type comes from the request's type parameter and is stored in the module
        // property for the next request.
        expressionType = request.getParameter("type");
        this.setModuleProperty("type",expressionType);
        
    }	
	
	  /**
	   * Cleans up the expression modules and resets the expression type.
	   */
	public void panelInit()throws Exception
	{    
		workflowExpressionModule.cleanup();
		eventExpressionModule.cleanup();
		// Only the module property is cleared; the expressionType field keeps its value until it
		// is read from the property again in initialize.
		this.setModuleProperty("type", null);
    }

  
	/**
	 * Removes module properties on a panel cancel action.
	 */
	public void panelCancel(HttpServletRequest request, HttpServletResponse response)throws Exception
	{ 
		workflowExpressionModule.cleanup();
		eventExpressionModule.cleanup();
   }
    
    
	/**
	 * Saves the expression of the active expression module.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response)throws Exception	{ 
		// Only the module matching expressionType is saved here.
		if (expressionType.equalsIgnoreCase("0"))
			workflowExpressionModule.panelSave(request, response);
		else
			eventExpressionModule.panelSave(request, response);
   	 
   }

	/**
	 * Removes module properties on a panel finish action.
	 */

	public void panelFinish(HttpServletRequest request, HttpServletResponse response)throws Exception 
	{
		workflowExpressionModule.cleanup();
		eventExpressionModule.cleanup();
    }

	public boolean isFinished() throws Exception
    {return true;}
    
	public String getFormName() {
		String name;
		if (expressionType.equalsIgnoreCase("0"))
			name = workflowExpressionModule.getFormName();
		else
			name = eventExpressionModule.getFormName();
		
        // Falls back to the page's own name when the active module gives no form name.
        if (name == null || name.length() == 0) 
            name = "WcmExpressionWizardPage";
        return name;
    }
	
	public boolean panelValidate() throws Exception {
		try
        {
            // Event validation runs first, so when both modules fail the event error is the one
            // reported.
            eventExpressionModule.panelValidate();
        }
        catch (Exception eventEx) 
        {
        	// show the event expression with the failure
        	expressionType="1";
            this.setModuleProperty("type", expressionType);
            
            // The original exception is rethrown; the switched type makes the next render show the
            // module that failed.
            throw eventEx;
        }
        
        try
        {
        	workflowExpressionModule.panelValidate();
        }
        catch (Exception workflowEx) 
        {
        	// show the workflow expression with the failure
        	expressionType = "0";
            this.setModuleProperty("type", expressionType);
            
            throw workflowEx;
        }

		// if we reach here, validation must have succeeded
		return true;
	}
	
	public Iterator getValidationErrors() {
		// No error list is kept; failures are reported only through exceptions from panelValidate.
		return null;
	}
}
