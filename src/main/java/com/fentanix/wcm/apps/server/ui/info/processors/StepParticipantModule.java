package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowParameter;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Module class that renders the step participants through a JSP page.
 */
public class StepParticipantModule extends WcmJSPModule
{
	/* 
	 * Instance of workflow data provider
	 */
	private WcmEProcessDataProvider edp;

	/**
	 * The name of the form assigned to the current data object
	 */
	private String formName = null;

	/**
	 * Constructor sets the form name that this instance will render
	 *
	 * @param formName name of the form
	 */
	public StepParticipantModule(String formName)
	{
		this.formName = formName;
	}
	
    /**
     * Initialize the Node.
     *
     * @exception Exception thrown by underlying system
     */
   	public void initialize() throws Exception
	{
		// get a reference to our data provider
		edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        
		super.initialize();
		setJSP("apps/info/StepParticipantModuleJSP.jsp");
	}

	/**
	 * Determines the starting table row color from the number of workflow fields
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)edp.getClassProperty("_workflowTemplate");

		String tableRowColor = (String)getClassProperty("tableRowColor");
		
		if (tableRowColor == null)	
		{
			// count the fields that are not voting totals;
			// the parity decides the starting row color
			Iterator fieldIter = workflowTemplate.getFields();
		
			int count = 0;
		
			while (fieldIter.hasNext())
			{
				WcmWorkflowParameter workflowField = (WcmWorkflowParameter)fieldIter.next();
					
				if ( !workflowField.getName().startsWith("VotingTotal"))
				{
					count++;
				}
			}
		
			if (count%2 == 0)
				setClassProperty("tableRowColor", "Even");
			else	
				setClassProperty("tableRowColor", "Odd");
		}
	}
	
	/**
	 * Gets the name of the form assigned to the current workflow
	 * 
	 * @return String name of the form
	 */
	public String getFormName()
	{
		return formName;
	}

}
