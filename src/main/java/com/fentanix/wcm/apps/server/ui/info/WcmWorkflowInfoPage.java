package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.info.processors.StepParticipantModule;
import com.fentanix.wcm.apps.server.ui.info.processors.TaskInfoPage;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * WcmWorkflowInfoPage is similar to WcmTaskInfoPage with the addition
 * of the participants section in one page. This page displays the
 * workflow steps and corresponding participants.
 * </p>
 */
public class WcmWorkflowInfoPage extends TaskInfoPage
{
    private static final String name = "WcmWorkflowInfoPage";
    
    private static final WcmString noParticipants = new WcmString(
            "server.WcmWorkflowInfoPage.NoParticipants",
            "Route: {0}, a participant(s) is required");
    
    protected StepParticipantModule stepParticipant;

    
    
	/**
	 * Constructs a page for retrieving task information.
	 *
	 * @param type   The Page type.
	 * @throws Exception
	 */
	public WcmWorkflowInfoPage(int type) throws Exception
	{
		super(type);
		setName(name);
	}
	
	
    
    
    
	/**
	 * Initialize this module.
	 *
	 * @throws Exception
	 */
    public void initialize() throws Exception
    {  	
		// Both data providers must be found before the participant module is built. If either one
		// is missing, initialization stops here.
		edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		if(edp == null || adp == null) {
			throw new WcmException(locale, "server.WcmWorkflowInfoPage.NoDataProvider",
				"No data provider", getName());
		}
		
		// The participant module gets the same two providers as this page, so both work from the
		// same workflow state.
		stepParticipant = new StepParticipantModule("TaskInfoPage");
		stepParticipant.addDataProvider(edp);
		stepParticipant.addDataProvider(adp);
		addChild(stepParticipant, "StepParticipantModule");
    
		// The base class is initialized only after the participant child has been added.
		super.initialize();
	}
    


    
    
	/**
	 * Handle page request for the WcmWorkflowInfoPage.
	 * Loads and caches the workflow template if it is not cached yet.
	 *
	 * @param request  The HTTP request object.
	 * @param response The HTTP response object.
	 * @throws Exception
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The workflow template is stored in the "_workflowTemplate" class property. It is read
		// from the repository only when that property is empty. Later requests, and panelValidate,
		// reuse the stored copy.
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)
			edp.getClassProperty("_workflowTemplate");

		if( workflowTemplate == null )
		{
			WcmEntryTemplate entryTemplate = (WcmEntryTemplate)
					adp.getWindowProperty("_entryTemplate");

			if(entryTemplate == null) {
				throw new WcmException(locale, "server.WcmWorkflowInfoPage.NoEntryTemplate",
					"No Entry Template specified");
			}

			String workflowObjectStoreName = entryTemplate.getWorkflowObjectStoreName();

			String workflowId = entryTemplate.getWorkflowId();
			String versionSeriesId = entryTemplate.getWorkflowVersionSeriesId();

			String workflowStyle = entryTemplate.getWorkflowStyle();
			// Only the "Approval" and "Sequence" styles are accepted. Any other style stops
			// processing before the workflow is read.
			if(!(workflowStyle.equals("Approval") ||
				  workflowStyle.equals("Sequence")))
			{
				throw new WcmException(locale, "server.WcmWorkflowInfoPage.InvalidStyle",
					"Invalid workflow style: {0}", workflowStyle);
			}

			WcmWorkflowGenerator workflowGenerator = new WcmWorkflowGenerator();
			workflowGenerator.setAuthoringDataProvider(adp);

			// Resolves the workflow id to a concrete document. "release" means the current major
			// version, and "current" means the current version. Any other non-empty value is used
			// as the document id as it is. A null or empty id falls back to the current major
			// version.
			if(workflowId != null && workflowId.length() != 0)
			{
				if(workflowId.equals("release"))
				{
					workflowId = adp.getCurrentMajorVersionDocID(
						workflowObjectStoreName, versionSeriesId);
				}
				else if(workflowId.equals("current"))
				{
					workflowId = adp.getCurrentVersionDocID(
						workflowObjectStoreName, versionSeriesId);
				}
			}
			else
			{
				workflowId = adp.getCurrentMajorVersionDocID(
					workflowObjectStoreName, versionSeriesId);
			}

			workflowTemplate = workflowGenerator.readWorkflow(null,
				workflowObjectStoreName, workflowId, workflowStyle);

			// Stores the template so it is not read again on the next request.
			edp.setClassProperty("_workflowTemplate", workflowTemplate);
		}

		// The base page starts only after the template is available.
		super.onStartPage(request, response);
	}
	
	
    
    
    
	/**
	 * Render this page.
	 *
	 * @param w  The buffer writer.
	 * @throws Exception
	 */
	public void render(Writer w) throws Exception
	{
		w.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>");
 	
		//open the form
		w.write("<form name='");
		w.write(getFormName());
		w.write("' method='POST' action='");
		w.write(getBaseUrl());
		w.write("'>");
		
		//needed to keep track of events
		w.write(getEventFormFields());
		
		//task header
		taskHeader.render(w);
			
		//generate an empty row to clean up the rendering
		w.write("<tr>\n");
  	w.write("<td><img alt='' src='images/web/common/Spacer.gif' height='4'/></td>\n");
		w.write("</tr>\n");
									
		//display the task parameter section
		w.write("<tr>\n");
		// The task parameters and step participants are rendered into the same cell, with
		// parameters first.
		w.write("<td>");
		taskParameter.render(w);
		//display the step participant section
		stepParticipant.render(w);
		w.write("</td>\n");
		w.write("</tr>\n");
		
		//generate an empty row to clean up the rendering
		w.write("<tr>\n");
		w.write("<td><img alt='' src='images/web/common/Spacer.gif' height='4'/></td>\n");
		w.write("</tr>\n");
				
		//display task attachments
		w.write("<tr>\n");
		w.write("<td>");
		taskAttachments.render(w);
		w.write("</td>\n");
		w.write("</tr>\n");
								  		
		//generate an empty row to clean up the rendering
		w.write("<tr>\n");
		w.write("<td><img alt='' src='images/web/common/Spacer.gif' height='4'/></td>\n");
		w.write("</tr>\n");
		
		//task footer
		taskFooter.render(w);
		
		//close the form
		w.write("</form>");
		//close the task table
		w.write("</table>");
	}
	
	
    
    
    
	/**
	 * Handle event when a step is selected; opens the participant selection popup.
	 *
	 * @param request  The HTTP request object.
	 * @param res      The HTTP response object.
	 * @throws Exception
	 */
	public void onSelectStep(HttpServletRequest request, HttpServletResponse res) throws Exception
	{
		// Processes the posted form before the selected step is handled.
		onSubmit(request, res);	  
		String stepName = request.getParameter("stepName");
		WcmURLBuilder selectParticipantURL = new WcmURLBuilder(
			getPageUrl(getBasePath() + "/operations/SelectParticipant.jsp", null));
		
		// The step names are compared without regard to case. Choosing a different step clears the
		// stored user/group list, so the popup does not show the previous step's choices.
		String tmpStepName = (String)getModuleProperty("stepName", "");
		if(!stepName.equalsIgnoreCase(tmpStepName))
		{
			setModuleProperty("stepName", stepName);
			edp.setClassProperty("usersGroupsList", null);
		}
		selectParticipantURL.addParameter("stepName", stepName);   
		selectParticipantURL.addParameter("mode", "Launch");
		// The encoded window id and base URL give the popup a route back to this window.
		selectParticipantURL.addParameter("targetUrl",
			WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(
			  getController().getWindowId(), getBaseUrl())));
		// A random window name makes the popup open a new window each time, sized 775 by 595.
		getController().openPopup(selectParticipantURL.toString(),
      WcmEncodingUtil.getRandomNumber(), 775, 595, true);
	}
	

    
    
	/**
	 * Save the panel settings.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
            super.panelSave(request, response);
    }
    
	/**
	 * This function will validate the panel information. It checks
	 * that every workflow step has at least one participant.
	 *
	 * @return <code>boolean</code>
	 * @throws Exception
	 */
	public boolean panelValidate() throws Exception
	{
		// The provider is looked up here if this runs while edp is still null.
		if(edp == null)
		{
			edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		}

		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)
			edp.getClassProperty("_workflowTemplate");

		if(workflowTemplate != null)
		{
		   // Collects every step that has no participants into a single message, then throws once.
		   // For example, with steps A and B both empty, the message is "Route: A, a
		   // participant(s) is required<br>Route: B, a participant(s) is required<br>". Without a
		   // stored template, only the base validation runs.
		   String exceptions = new String();
		   int count = 0;
		   for(Iterator steps = workflowTemplate.getSteps(); steps.hasNext();)
		   {
			  WcmWorkflowStep step = (WcmWorkflowStep)steps.next();
			  count = step.getParticipantsCount();
			  if(count <= 0){
				exceptions = exceptions + noParticipants.toString(locale, step.getName()) + "<br>";
			  }
		   }
		   if(exceptions != null && exceptions.length() > 0)
		   {
			  throw new WcmException(locale, "server.WcmWorkflowInfoPage.exceptions", "{0}", exceptions);
		   }
		}

		return super.panelValidate();
    }
    
    
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.panelFinish(request, response);
	}
    
	
	/**
	 *Returns true if the data in the panel is modified
     */
	public boolean isModified() throws Exception
	{
				return super.isModified();
	}
	



	/**
	 * Check whether the page has an Apply button.
	 *
	 * @return <code>boolean</code>
	 * @throws Exception
	 */
	public boolean isApplyButtonRequired() throws Exception
	{
		// This page never shows an Apply button.
		return(false);
	}


	/**
	 * Validate form elements.
	 *
	 * @return   A list of validation errors.
	 */
	public Iterator getValidationErrors()
	{
		// Returns null rather than an empty iterator.
		return( null );
	}

}
