package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.WcmWorkflowModule;
import com.fentanix.wcm.apps.server.util.WcmWorkflowState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles the workflow wizard page - for routing properties to routing users.
 */
public class WcmEntryDesignerWorkflowPropsWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface
{
   /**
    * Name registered for this module by the constructor and used in the missing data provider
    * error.
    */
   private static final String moduleName                  = "WcmEntryDesignerWorkflowPropsWizardPage";
   
   private static final WcmString wsAddNewRoute            = new WcmString("server.WcmEntryDesignerWorkflowPropsWizardPage.AddNewRoute", "Add New Route");

   private static final WcmString wsRouteMsg               = new WcmString("server.WcmEntryDesignerWorkflowPropsWizardPage.RouteMsg", "Click to add a new route to the routing list");
   private static final WcmString wsFields                 = new WcmString("server.WcmEntryDesignerWorkflowPropsWizardPage.Fields", "Fields");
   private static final WcmString wsValue                  = new WcmString("server.WcmEntryDesignerWorkflowPropsWizardPage.Value", "Value");
   private static final WcmString wsNoFieldsMsg            = new WcmString("server.WcmEntryDesignerWorkflowPropsWizardPage.NoFieldsMsg", "There are no fields to display");
   
   private WcmAuthoringDataProvider authoringDataProvider  = null;
   private WcmNavigationDataProvider navigationDataProvider= null;
   private WcmEProcessDataProvider eProcessDataProvider    = null;
   
   private WcmWorkflowTemplate workflowTemplate = null;
   
   private WcmWorkflowModule workflowModule = null;
	
   private WcmWorkflowState workflowState = null;

   protected Locale locale; 
   
   /**
    * Category passed to the constructor. isFinished adds its 'selectparticipant' check only when
    * this is 1.
    */
   private int type = 0;

   /**
    * Constructs workflow properties wizard page
    *
    * @exception Exception on error
    */
   public WcmEntryDesignerWorkflowPropsWizardPage(int category) throws Exception
   {
      setName(moduleName);
      this.type = category;
   }

   /**
    * Initialize workflow wizard page
    *
    * @exception Exception if any initialization fails.
    */
   @Override
   public void initialize() throws Exception
   {
	  locale = getController().getClientLocale();
	   
      // All three providers are required. If any is missing, initialize throws before the workflow
      // module is created or added as a child.
      authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
      eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
      
      if ( authoringDataProvider == null || navigationDataProvider == null || eProcessDataProvider == null)
      {
    	  throw new WcmException( locale, "server.WcmEntryDesignerWorkflowPropsWizardPage.NoDataProvider", "No data provider", getName() );
      }
      
      // The workflow state is read by render to decide whether to show the empty fields table when
      // no template exists.
      workflowState = WcmWorkflowState.getInstance(navigationDataProvider);
      
      // The child runs in "Design" mode and is added before super.initialize(), so it is already a
      // child when the base initialization runs.
      workflowModule = new WcmWorkflowModule();
      workflowModule.setDisplayMode("Design");
      //add workflow module as a child module
      addChild(workflowModule, "workflowModule");
      
      super.initialize();
   }
   

   /**
    * Cache the workflow template before rendering the page
    *
    * @param request - http request calling the page
	* @param response - http response returned by the page
    * @exception Exception on error
    */
   @Override
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
   {
      // The template is re-read on every page start. render and getFormName use this cached value,
      // and null means workflow is not enabled.
      workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");
      
	  //Call onStartPage to cause events to be processed.
      super.onStartPage(request,response);
   }
   
   
   /**
    * Render workflow module and handle view modes
    *
    * @param w - The writer object to render output
    * @exception Exception on rendering error
    */
   @Override
   public void render(Writer w) throws Exception
   {	
	   // A template renders the workflow module. Without one, the empty fields table is shown only
	   // when no style is selected or the style is "Designer"; any other style writes nothing.
	   if ( workflowTemplate != null ) {
		   workflowModule.render(w);
		   
		   //only show 'add new route' button if we are running sequence routing mode
		   if ( workflowTemplate.getStyle().equals("Sequence") ) {
			   // The "AddNewRoute" event submits the workflow module's form and is handled by
			   // onAddNewRoute, which delegates to the module.
			   String addNewRouteUrl = this.getFormSubmitUrl(workflowModule.getFormName(), "AddNewRoute", null);
				
			   w.write("<table align='center' border='0' cellspacing='1' cellpadding='3' width='100%'>\n");
			   w.write("<tr>");
			   w.write("<td width='95%'><img src='images/web/common/Spacer.gif' alt='' height='1'/></td>");
			   w.write("<td class='wcmFormButton' height='24' align='right' valign='center' nowrap='nowrap'>&nbsp;");
			   w.write("<a class='wcmFormButtonLink' "+"href=\""+addNewRouteUrl+"\" title='"+wsRouteMsg.toString(locale)+"'>");
			   w.write(wsAddNewRoute.toString(locale));
			   w.write("</a>&nbsp;");
			   w.write("</td>");
			   w.write("</tr>");
			   w.write("</table>\n");
		   }
	   }
	   else if ( workflowState.selectedStyle == null || workflowState.selectedStyle.equals("Designer") ) {
		   w.write("<table align='center' border='0' cellspacing='1' cellpadding='3' width='100%'>\n");
		   w.write("<tr>");
		   w.write("<th align='left' class='wcmFormMainHeader' height='20'>"+wsFields.toString(locale)+"</th>");
		   w.write("<th align='left' class='wcmFormMainHeader' height='20'>"+wsValue.toString(locale)+"</th>");
		   w.write("</tr>");
	       w.write("<tr class='wcmFormRowOdd'>");
	       w.write("<td colspan='2' class='wcmListViewMessage'>"+wsNoFieldsMsg.toString(locale)+"</td>");
	       w.write("</tr>");
	       w.write("<tr>");
	       w.write("<td colspan='2' class='wcmFormMainHeader' style='padding: 0px'><img src='images/web/common/Spacer.gif' alt='' width='1' height='3'/></td>");
	       w.write("</table>\n");
	   }
   }
   
   
   /**
    * Handles AddNewRoute event - which is called when the user clicks the "Add New Route" button.
    *
    * @param request - http request calling the page
	* @param response - http response returned by the page
    * @exception Exception on error
    */
   public void onAddNewRoute(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
	   // Route creation is left entirely to the workflow module.
	   workflowModule.onAddNew(request, response);
   }

   
   /**
    * Initializes wizard page panel; the page starts out inactive.
    *
    * @exception Exception on error
    */
   public void panelInit() throws Exception
   {
	   // The page starts inactive, and isFinished only runs its checks while the page is inactive.
	   setActive(false);
   }
   
   
   /**
    * Cancel updating workflow routes; nothing to do here.
    *
    * @param request - http request calling the page
	* @param response - http response returned by the page
	* @exception Exception on error
    */
   public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      
   }

   
   /**
    * Save workflow routes by firing the 'continue' event on the workflow module when workflow is enabled.
    *
    * @param request - http request calling the page
	* @param response - http response returned by the page
	* @exception Exception on error
    */
   public void panelSave(HttpServletRequest request, HttpServletResponse response)  throws Exception
   {
	   
	   //grab the current workflow template again here
	   if ( eProcessDataProvider == null ){
		   // Queries the provider again if this runs while the field is still null.
		   eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
	   }
	   // The template is refreshed because it may have changed since onStartPage. With no template
	   // nothing is saved.
	   workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");
	   //only fire 'continue' event when workflow is enabled
	   if ( workflowTemplate != null ) {
		   workflowModule.onContinue(request, response);
	   }
   }

   
   /**
    * Validation if the workflow template is enabled and there is no participants for certain routes - while prompt participants is off; otherwise skip this page and proceed to the next page.
    * 
    * @exception Exception if a route has no participant
    *
    */
   public boolean panelValidate() throws Exception {
	   //grab the current workflow template again here
	   if ( eProcessDataProvider == null ){
		   eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
	   }
	   // The template is refreshed here too, because isFinished calls this method outside the page
	   // request cycle.
	   workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");

	   //only require participant(s) if the routing has been enabled
	   if ( workflowTemplate != null ) {
		   //Get entryTemplate
		   if ( authoringDataProvider == null ){
			   authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		   }
		   WcmEntryTemplate entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
	    	
		   if (entryTemplate != null ) {
	    		
			   // Only the exact value "0" turns on the participant check. Null or any other value
			   // skips it.
			   String promptParticipants = entryTemplate.getInstructionValue("selectparticipant");

			   //when the 'selectparticipant' instruction is "0", every route must already have participant(s)
			   if ( promptParticipants != null && promptParticipants.equals("0") ) {	
				   // {0} is filled with the name of each route that has no participant.
				   WcmString noParticipants = new WcmString(locale, "server.WcmEntryDesignerWorkflowPropsWizardPage.NoParticipants", "Route: {0}, a participant(s) is required");
				   String exceptions = new String();
				   WcmWorkflowStep workflowStep = null;
				   int count = 0;

				   // Every step is checked instead of stopping at the first failure, so one
				   // exception lists all failing routes. For example, steps A(2), B(0) and C(0)
				   // give "Route: B, ...<br>Route: C, ...<br>".
				   for( Iterator iterator = workflowTemplate.getSteps(); iterator.hasNext(); ) 
				   {
					   workflowStep = (WcmWorkflowStep)iterator.next();
					   count = workflowStep.getParticipantsCount();
					   // A participant count of zero or below counts as having no participant.
					   if ( count <= 0) { //raise exception
						   exceptions = exceptions + noParticipants.toString(locale, workflowStep.getName()) + "<br>";  
					   }
				   }
           
				   if ( exceptions != null && exceptions.length() > 0) {
					   // The "{0}" pattern passes the combined, <br>-separated list through as the
					   // whole message.
					   throw new WcmException( locale, "server.WcmEntryDesignerWorkflowPropsWizardPage.exceptions", "{0}", exceptions );
				   }
			   }
         }
	   }

	   // Always true when it returns. Failure is reported only by the exception.
	   return true;
   }

   /**
    * Validation errors are reported by exception from panelValidate().
    *
    * @return always null
    */
   public Iterator getValidationErrors()
   {
	   // There is no error list to return, because panelValidate reports problems by exception.
	   return null;
   }
   
   /**
    * Declares the finish criterion of this page for the designer sequencing framework.
    * When the page is inactive, workflow is enabled, an entry template exists and no
    * "PromptParticipant" window property is set, the page is not finished if
    * the entry is of type 1 without a 'selectparticipant' instruction, or if validation fails.
    * @return true means it's finished. False means not.
    * @exception Exception on error
    */
   public boolean isFinished() throws Exception 
   {
	   // The default is finished. Only an inactive page with a workflow template, an entry
	   // template and no "PromptParticipant" window property can report unfinished.
	   boolean result = true;

	   if ( !this.getActive() ) {
		   workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");
		   if ( workflowTemplate != null) {
			   WcmEntryTemplate entryTemplate =  null;
			   entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
			   
			   if (entryTemplate != null ) {
				   // Any non-null "PromptParticipant" value skips both checks below.
				   String newValue = (String)authoringDataProvider.getWindowProperty("PromptParticipant");
				   
				   //Verify if the participants were set for each route.
				   if ( newValue == null) {
					   // For category 1, a missing 'selectparticipant' instruction marks the page
					   // unfinished, and validation is not run.
					   if ( type == 1)
					   {
						   String promptParticipants = entryTemplate.getInstructionValue("selectparticipant");
						   if ( promptParticipants == null ) {
							   result = false;
						   }
					   }
					   if ( result) {
						   try {
							   // The return value is ignored because panelValidate only signals
							   // failure by throwing. Any exception means unfinished.
							   this.panelValidate();
						   }
						   catch ( Exception e){
							   result = false;
						   }
					   }
				   }
			   }
		   }
	   }

	   return result;
   }
   
   
   /**
    * Runs after the panel; nothing to do here.
    *
    * @param request - http request calling the page
	* @param response - http response returned by the page
    * @exception Exception on error
    */
   public void panelFinish(HttpServletRequest request, HttpServletResponse response)  throws Exception {}

   
   /**
    * Return real module name.
    * 
    * @return If workflow is enabled, then return the form name of the workflow module; otherwise, return null.
    */
   public String getFormName()
   {
      // This depends on the template cached by the last onStartPage, panelSave, panelValidate or
      // isFinished call.
      if ( workflowTemplate != null ) {
	     return workflowModule.getFormName();
      }
      
      return null;
   }
}
