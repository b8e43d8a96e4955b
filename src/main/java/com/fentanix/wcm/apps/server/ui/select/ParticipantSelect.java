package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.EProcessGranteeUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>ParticipantSelect</code> is used by process developers to select
 * users and groups as workflow participants
 */
public class ParticipantSelect extends GranteeSelect {

	public static final WcmString wsTitle = new WcmString(
			"server.ParticipantSelect.Title", "Select Participant");

	private static final WcmString wsContinueText = new WcmString(
			"server.ParticipantSelect.ContinueText",
			"To save your changes, click {0}Continue{1}");

	private static final WcmString wsAcceptText = new WcmString(
			"server.ParticipantSelect.AcceptText",
			"To save your changes, click {0}Accept{1}");

	private static final WcmString wsExitText = new WcmString(
			"server.ParticipantSelect.ExitText",
			"To exit Select Participant, click {0}Exit{1}");

	private static final WcmString wsCloseText = new WcmString(
			"server.ParticipantSelect.CloseText",
			"To close Select Participant, click {0}Close{1}");

	private static final WcmString wsStepName = new WcmString(
			"server.ParticipantSelect.StepName", "Step Name");
	private static final String formName = "participantSelect";

	private String stepName;
	private ArrayList participants;
	private ArrayList tempParticipants;// : the temp participant list. Will commit the changes later.
	private String displayMode;
    private boolean voting;
    private String votingLimit;    //limit of voting participants required for approval.
    private WcmEProcessDataProvider eProcessDataProvider;  //dataProvider for WcmEProcessClient
    private EProcessGranteeUtil granteeUtil;
    private WcmWorkflowStep workflowStep;   //workflow step whose participants are edited
    
    private int selectedIndex = -1;    //default selection in the select list
    
    /**
	 * Intializes the participant select and acquires the workflow
	 * description.
	 * 
	 * @throws Exception
	 *             generic exception
	 */
	public void initialize() throws Exception {
		WcmController controller = getController();
		
		eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		
        //Register the grantee util module so we can find users and groups.
        granteeUtil = new EProcessGranteeUtil( );
        granteeUtil.setName( "granteeUtil" );
        granteeUtil.addDataProvider( eProcessDataProvider );
        controller.registerModule(granteeUtil);
        
		stepName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("stepName"));
		workflowStep = getStep();

		if (controller.peekNewPageParameters()) {
			// Coming from previous page. Initialize values from session.
			
			// Get participants from session context.
			participants = (ArrayList)eProcessDataProvider.getClassProperty( "usersGroupsList" );
			if (participants == null) {
				participants = new ArrayList();
				//If this is null then populate it directly from the workflow description
				Iterator partIterator = workflowStep.getParticipants();
				while (partIterator.hasNext()) {
					ParticipantRef paf = (ParticipantRef) partIterator.next();
					participants.add(paf);					
				}				
				eProcessDataProvider.setClassProperty("usersGroupsList", participants);							
			}
			
			// Create a copy of the participants list for editing.
			tempParticipants = (ArrayList) participants.clone();
			setModuleProperty("tempParticipants", tempParticipants);

			// Get display mode (design or runtime) from request.
			displayMode = controller.getPageParameter("mode");
			if (displayMode != null) {
				setModuleProperty("displayMode", displayMode, false);
			}

            //Participant voting may or may not be present
			voting = workflowStep.getVoting();
			votingLimit = workflowStep.getVotingLimit();
			
			setModuleProperty("voting", new Boolean(voting));
			setModuleProperty("votingLimit", votingLimit);
		} else {
			// Restore values from session.
			tempParticipants = (ArrayList) getModuleProperty("tempParticipants");
			displayMode = (String) getModuleProperty("displayMode");
			voting = ((Boolean) getModuleProperty("voting", Boolean.FALSE)).booleanValue();
			votingLimit = (String) getModuleProperty("votingLimit", "0");
		}

		setPath(stepName, wsStepName);
		
		String title = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("title"));
		if (title != null) {
			setOperationTitle(new WcmString(getController().getClientLocale(),
					"server.ParticipantSelect.PageTitle", "{0}", title),true);
		} else {
			setOperationTitle(wsTitle,true);
		}

		super.initialize();
		
		//Need particular banners to make operation page look correct
		bannerModule.setRenderImage(false);
		bannerModule.setVisibleLinks(true, false, false, false, true);
		
	}
	
	/**
	 * Called when Search button is pushed, perform search to locate 
	 * users or groups in directory service.
	 * @param request servlet request.
	 * @param response servlet response.
	 */
	public void onSearch( HttpServletRequest request, HttpServletResponse response ) throws Exception {
		processFormRequest( request );
		granteeType = request.getParameter( "granteeType" );
		searchType = request.getParameter( "SearchType" );
		searchPattern = request.getParameter( "SearchPattern" );
		searchResult = null;
		granteeUtil.cleanup();
		
		if (( searchPattern != null ) && ( searchPattern.trim( ).length( ) > 0 )) {
			//Trim leading spaces from search pattern
			while (searchPattern.startsWith(" ")) {
				searchPattern = searchPattern.substring(1);
			}			
			//Cast search parameters to something our granteeUtil will understand.
			int type = Integer.parseInt( searchType );
			switch ( type ) {
				case 2 :
					type = 2;
					break;
	
				case 3 :
					type = 3;
					break;
	
				case 4 :
					type = 4;
					break;
			}	
			//Use the domain id from the request in case of changed domains.
			String domainId = request.getParameter("domain");
			setModuleProperty("domainId", domainId);
			
			//Depending on the grantee type use either our findUsers or findGroups
			//from our granteeUtil.
			if (granteeType.equals(String.valueOf(BaseObject.TYPE_USER))) {
				searchResult = granteeUtil.findUsers( domainId, searchPattern, type, getMaxResult( ) + 1 );
			}
			else {					
				searchResult = granteeUtil.findGroups( domainId, searchPattern, type, getMaxResult( ) + 1 );
			}
			selectedIndex = 0;
		} 
		else {
			patternNotSpecified = true;
		}
		setModuleProperty( "granteeType", granteeType );
		setModuleProperty( "searchResult", searchResult );
		setModuleProperty( "searchType", searchType );
		setModuleProperty( "searchPattern", searchPattern );
	}

	
	/**
	 * Called from the page when participants are added.
	 * 
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws Exception
	 */
	public void onAdd(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		processFormRequest(request);
		
		String[] availableParticipants = request.getParameterValues("AvailableParticipants");

		if (availableParticipants == null) {
			return;
		}

		//Use the domain id from the request in case of changed domains.
		String domainId = request.getParameter("domain");
				
		int size = availableParticipants.length;
		NodeList granteeNodeList = getGrantees( );
		boolean alreadyExists = false;
		
		//
		// For every selected participant, look up the grantee node with this index
		// and add it to the participants list.
		for (int i = 0; i < size; i++) {
			//reset for each selected partipant
			alreadyExists = false; 
			Element granteeNode = (Element) granteeNodeList.item( Integer. parseInt( availableParticipants[i] ) );
			String distinguishedName = WcmXMLUtil.getChildElementText( granteeNode, "name" );

			//See if the participant already exists
			for (int j=0; j<tempParticipants.size(); j++) {
				ParticipantRef participantRef = (ParticipantRef) tempParticipants.get(j);
				if (participantRef.distinguishedName.equals(distinguishedName)) {
					alreadyExists = true;
					break;
				}				
			}
			//Only add it if it doesn't exist.
			if (!alreadyExists) {				
				ParticipantRef participantRef = new ParticipantRef();
				participantRef.domainName = domainId;
				participantRef.distinguishedName = distinguishedName;
				participantRef.id = WcmXMLUtil.getChildElementText( granteeNode, "id" );
				participantRef.displayName = WcmXMLUtil.getChildElementText( granteeNode, "dispname" );
				participantRef.shortName = WcmXMLUtil.getChildElementText( granteeNode, "shortname" );
				participantRef.isGroup = Integer.parseInt(granteeType) == BaseObject.TYPE_GROUP ? true : false;

				// Add Grantee to the participants list. 
				tempParticipants.add(participantRef);
			}
		}
	}

	/**
	 * Called from page when add all button is clicked. All the users or
	 * groups in the search result are added to the participants list.
	 * 
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws Exception
	 */
	public void onAddAll(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		processFormRequest(request);
		
		if (searchResult == null) 
		{
			return;
		}

		NodeList granteeNodeList = null;
		if( granteeType.equalsIgnoreCase( String.valueOf(
				BaseObject.TYPE_USER ) ) )
		{
			granteeNodeList = searchResult.getElementsByTagName( "user" );
		}
		else
		{
			granteeNodeList = searchResult.getElementsByTagName( "group" );
		}
		//Use the domain id from the request in case of changed domains.
		String domainId = request.getParameter("domain");
		
		// For each grantee in the search result, add it to the participants list.
		for( int i =0; i < granteeNodeList.getLength( ) && i < getMaxResult( ); i++ )
		{
			String distinguishedName = WcmXMLUtil.getChildElementText(
					(Element) granteeNodeList.item( i ), "name" );

			//See if the participant already exists
			boolean alreadyExists = false;
			Iterator partIterator = tempParticipants.iterator();
			while (partIterator.hasNext()) {
				ParticipantRef participantRef = (ParticipantRef) partIterator.next();				
				if (participantRef.distinguishedName.equals(distinguishedName)) {
					alreadyExists = true;
					break;
				}				
			}
			//Only add it if it doesn't exist.
			if (!alreadyExists) {				
				Element granteeNode = (Element) granteeNodeList.item( i );
				ParticipantRef participantRef = new ParticipantRef();
				participantRef.domainName = domainId;
				participantRef.distinguishedName = distinguishedName;
				participantRef.id = WcmXMLUtil.getChildElementText( granteeNode, "id" );
				participantRef.displayName = WcmXMLUtil.getChildElementText( granteeNode, "dispname" );
				participantRef.shortName = WcmXMLUtil.getChildElementText( granteeNode, "shortname" );
				participantRef.isGroup = Integer.parseInt(granteeType) == BaseObject.TYPE_GROUP ? true : false;
				//Add Grantee to the participants list.
				tempParticipants.add( participantRef );
			}
		}
	}

	/**
	 * Called from the form when a participant is removed from the current
	 * list.
	 * 
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws Exception
	 */
	public void onRemove(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		processFormRequest(request);
		
		String[] selectedParticipants = request.getParameterValues("SelectedParticipants");

		if (selectedParticipants == null) {
			return;
		}

		// Remove the participants from the participants list.
		for (int i = selectedParticipants.length - 1; i >= 0; i--) {
			tempParticipants.remove(Integer.parseInt(selectedParticipants[i]));
		}
	}

	
	/**
	 * Removes all the participants in the current list .
	 * 
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws Exception generic exception
	 */
	public void onRemoveAll( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		
		processFormRequest( request );
		tempParticipants.clear( );
	}
	/**
	 * Continue in page flow and save changes to participants.
	 * 
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws Exception generic exception
	 */
	public void onContinue( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		onAccept( request, response );
	}

	/**
	 * Closes the participant select and saves participant changes to queue.
	 * 
	 * @param request servlet request.
	 * @param response servlet response.
	 * @throws Exception generic exception
	 */
	public void onAccept(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		processFormRequest(request);
		
		//Push participants to session and to workflow steps.
		participants = tempParticipants;		
		eProcessDataProvider.setClassProperty("usersGroupsList", participants);		
		workflowStep.deleteParticipants();
		for (int i=0;i<participants.size();i++) {
			workflowStep.putParticipant((ParticipantRef)participants.get(i));
		}
		workflowStep.setVoting(voting);
		workflowStep.setVotingLimit(votingLimit);
		//Set the property mod state for later save.
		WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
		stepElementState.setValue( "Groups.modified", Boolean.valueOf( true ) );
		
		String returnUrl = controller.getPageParameter("returnUrl");
		if (returnUrl != null && controller.isLocalTarget(returnUrl)) {
			controller.sendRedirect(returnUrl);
		} else {
			String targetUrl = controller.getPageParameterString("targetUrl");
			if (targetUrl != null && targetUrl.length() > 0) {
				String eventTarget = controller.getPageParameterString("selectEventTarget");
				String eventName = controller.getPageParameterString("selectEventName");

				WcmURLBuilder refreshUrl = new WcmURLBuilder(getPageUrl(targetUrl,
						null));

				if (eventTarget != null && eventName != null) {
					refreshUrl.addParameter("eventTarget", eventTarget);
					refreshUrl.addParameter("eventName", eventName);
				}

				WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(
						getController().getWindowId(), getBasePath()
								+ "/WcmCloseWindow.jsp"));
				url.addParameter("refreshUrl", WcmEncodingUtil
						.encodeURL(refreshUrl.toString()));

				controller.sendRedirect(url.toString());
			} else {

				controller.closeWindow();
			}
		}
	}

	/**
	 * Pulls the voting values from the form.
	 * 
	 * @param request servlet request.
	 * @throws Exception
	 */
	private void processFormRequest(HttpServletRequest request)
			throws Exception {
		
		//Take care of voting check box (only shown in design mode)
		if (displayMode != null && displayMode.equals("Design")) {
			String newVoting = request.getParameter("Voting");
			if (newVoting != null && newVoting.equals("ON")) voting = true;
			else voting = false;
		}
		
		//Extract voting limit from form and verify it is a number.
		String newVotes = request.getParameter("VotingLimit");
		if (newVotes != null) {
			try {
				Integer.parseInt(newVotes);
				votingLimit = newVotes;
			} catch (Exception ex) {
				throw new WcmException(locale, "server.WcmParticipantSelect.VotingValue",
						"Voting limit must be an integer.");
			}
		}
	}

	
	/**
	 * Returns realm list. Override here to fetch the security domains
	 * through the grantee util.
	 */
	protected org.w3c.dom.Document getRealmList( ) throws Exception {
		return (granteeUtil.fetchSecurityDomains( false ));
	}

	/**
	 * Returns DomainName from persisted domain ID.
	 * 
	 * @return a <code>String</code> - domain name.
	 * @throws Exception generic exception
	 */
	protected String getDomainName( ) throws Exception
	{
		//force domain to be the default domain.
	   String domain = (String)getModuleProperty("domainName","");
	   if (domain.length()==0) {
	      String domainId = eProcessDataProvider.getDefaultSecurityDomain( );
	      if (domainId != null) {
	         setModuleProperty("domainId",domainId);
	         domain = super.getDomainName( ); 
	         setModuleProperty("domainName",domain);
	      }
	   } 
	   return domain;		
	}

	/**
	 * 	Return the grantee type. 
	 * 		2001 for group
	 * 		2000 for user
	 */
	 protected int getDefaultType() { 
	 	int searchMode = getSearchMode(); 
	 	if (searchMode == 1) { 
	 		return BaseObject.TYPE_GROUP; 
	 	} 
	 	return BaseObject.TYPE_USER;
	 }
	 
	 /**
	 * 	Return the form name.
	 *
	 */
	public String getFormName() {
		return formName;
	}	 	 
	 
	/**
	 * Add the select module for the grantee search.
	 * @throws Exception If it cannot create the module.
	 */
	protected void addSelectModule( ) throws Exception
	{	
		selectModule = new ParticipantSelectOperation( );
	}	


	/**
	 * Adds the exit button, Close or Exit depending on the return URL.
	 */
	protected void addExitButton() throws Exception {
		if (returnURL == null) {
			textLinksBarModule.addItem(wsCloseText, getFormSubmitUrl(getFormName(),
					"Close", null));
		} 
		else {
			textLinksBarModule.addItem(wsExitText, getFormSubmitUrl(getFormName(),
					"Exit", null));
		}
	}

	/**
	 * Adds the text link bar/button with the command label.
	 * @throws Exception generic exception
	 */
	protected void addCommandButton( ) throws Exception
	{
		if (returnURL == null) {
			textLinksBarModule.addItem(wsAcceptText, getFormSubmitUrl(getFormName(),
					"Accept", null));
		} else {
			textLinksBarModule.addItem(wsContinueText, getFormSubmitUrl(getFormName(),
					"Continue", null));
		}
	}

	/**
	 * Get the workflow template from the data provider and then get the 
	 * workflow step from the template.
	 * @throws Exception
	 */
	private WcmWorkflowStep getStep() throws Exception {

		WcmWorkflowStep workflowStep = null;

		
		//Need to know the workflow step to modify.
		if (stepName == null ) {
			throw new WcmException(locale, "server.WcmParticipantSelect.NoStep",
					"No workflow step defined");
		}
		
		//Get workflow template from datasource
		Object o = eProcessDataProvider.getClassProperty("_workflowTemplate");
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)o;	
		workflowStep = workflowTemplate.getStep( stepName );
		
		return workflowStep;
	}
	
	
	/**
	 * <code>ParticipantSelectOperation</code> is rendered in the select
	 * participant dialog when the operation is loaded
	 * 
	 */
	private class ParticipantSelectOperation extends WcmUiModule {
		private WcmString wsAvailable = new WcmString(
				"server.ParticipantSelectOperation.AvailableParticipants",
				"Available Participants");
		private WcmString wsCurrent = new WcmString(
				"server.ParticipantSelectOperation.CurrentParticipants",
				"Current Participants");
		private WcmString wsAddAll = new WcmString(
				"server.ParticipantSelectOperation.AddAll", "Add all to selection");
		private WcmString wsAdd = new WcmString(
				"server.ParticipantSelectOperation.Add", "Add to selection");
		private WcmString wsRemove = new WcmString(
				"server.ParticipantSelectOperation.Remove", "Remove");
		private WcmString wsVoting = new WcmString("server.ParticipantSelectOperation.Voting", "Yes, create voting approval routing. Number of participants required for approval");
		private WcmString wsVotingLimit = new WcmString("server.ParticipantSelectOperation.VotingLimit", "Number of participants required for voting approval");
		
		private WcmUiModule parentModule;
		
		public void initialize() throws Exception {
			parentModule = (WcmUiModule) getParent();
		}

		/**
		 * Render the HTML
		 */
		public void render(Writer w) throws Exception {
			NodeList granteeNodeList = null;
			int totalCount = 0;
			if( searchResult != null )
			{
				if( granteeType.equalsIgnoreCase( String.valueOf(
						BaseObject.TYPE_USER ) ) )
				{
					granteeNodeList = searchResult.getElementsByTagName( "user" );
				}
				else
				{
					granteeNodeList = searchResult.getElementsByTagName( "group" );
				}
				totalCount = granteeNodeList.getLength( );
			}
			if( totalCount > maxResults )
			{
				w.write( "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"wcmFormText\">" );
				w.write( "<tr>" );
				w
					.write( "<td>" );
				w
					.write( "<img border=\"0\" width=\"16\" height=\"16\" src=\"images/state/Warning16.gif\" title=\""
						+ wsWarning.toString( locale ) + "\"/>" );
				w.write( "&nbsp;"
						   + wsStatus.toString( locale, String.valueOf(
								   maxResults ) ) + "&nbsp" );
				w
					.write( "</td>" );
				w
					.write( "</tr>" );
				w
					.write( "<tr>" );
				w
					.write( "<td>&nbsp;</td>" );
				w
					.write( "</tr>" );
				w
					.write( "</table>" );
				totalCount = maxResults;

			}
			w
				.write( "<table width=\"100%\" cellPadding=\"3\" cellSpacing=\"1\" border=\"0\" align=\"center\">" );
			w
				.write( "<tr class=\"wcmFormText\">" );
			w
				.write( "<td colspan=\"2\">" );
			w
				.write( "<img width=\"5\" height=\"5\" src=\"images/web/common/Spacer.gif\" alt=\"\">" );
			w
				.write( "<b>" + wsAvailable.toString( locale ) + "</b>" );
			w
				.write( "</td>" );
			w
				.write( "</tr>" );
			w
				.write( "<tr class=\"wcmFormText\">" );
			w
				.write( "<td colspan=\"2\">" );
			w
				.write( "<select size=\"7\" style=\"width:100%\" name=\"AvailableParticipants\" multiple>" );
			for (int i = 0; i < totalCount; i++) {
				Node granteeNode = granteeNodeList.item(i);
				String displayName = XMLNodeUtil.getChildNodeText(granteeNode,
						"dispname");
				String distinguishedName = XMLNodeUtil.getChildNodeText(
						granteeNode, "name");
				
				w.write("<option value=\"" + i
						+ (i == selectedIndex ? "\" selected" : "\"") + "/>"
						+ WcmEncodingUtil.encodeHTML(displayName) + " (" + WcmEncodingUtil.encodeHTML(distinguishedName) + ")");
			}
			w
				.write( "</select>" );
			w
				.write( "</tr>" );
			w
				.write( "<tr class=\"wcmFormText\">" );
			w
				.write( "<td width=\"5\" valign=\"top\">" );
			w
				.write( "<button onClick=\""
						+ parentModule.getFormSubmitUrl( parentModule.getFormName( ), "Add", null ) + ";" + "\" title=\"" + wsAdd.toString( locale ) + "\" name=\"Add\"><nobr>" );
			w
				.write( wsAdd.toString( locale ) );
			w
				.write( "</nobr></button>" );
			w
				.write( "</td>" );
			w
				.write( "<td valign=\"top\">" );
			w
				.write( "<button onClick=\""
						+ parentModule.getFormSubmitUrl( parentModule.getFormName( ), "AddAll", null ) + ";" + "\" title=\""+ wsAddAll.toString( locale ) + "\" name=\"Add\"><nobr>" );
			w
				.write( wsAddAll.toString( locale ) );
			w
				.write( "</nobr></button>" );
			w
				.write( "</td>" );
			w
				.write( "</tr>" );
			w.write( "</table>" );
			w
				.write( "<br>" );
			w
				.write( "<table width=\"100%\" cellPadding=\"2\" cellSpacing=\"1\" border=\"0\" align=\"center\">" );
			w
				.write( "<tr class=\"wcmFormText\">" );
			w
				.write( "<td colspan=\"2\">" );
			w
				.write( "<img width=\"5\" height=\"5\" src=\"images/web/common/Spacer.gif\" alt=\"\">" );
			w
				.write( "<b>" + wsCurrent.toString( locale ) + "</b>" );
			w
				.write( "</td>" );
			w
				.write( "</tr>" );
			w
				.write( "<tr class=\"wcmFormText\">" );
			w
				.write( "<td>" );
			w
				.write( "<select size=\"7\" style=\"width:100%\" name=\"SelectedParticipants\" multiple>" );
			//Alphabatize the list of temporary participants each time it's rendered.
			Collections.sort(tempParticipants);
			for( int i = 0; i < tempParticipants.size( ); i++ )
			{
				ParticipantRef participantRef = (ParticipantRef) tempParticipants.get( i );
				w.write( "<option value=\"" + i + "\">" + WcmEncodingUtil.encodeHTML(participantRef.displayName) + " (" + WcmEncodingUtil.encodeHTML(participantRef.distinguishedName) + ")</option>" );
			}
			w
				.write( "</select>" );
			w
				.write( "</td>" );
			w
				.write( "</tr>" );
			w
				.write( "<tr class=\"wcmFormText\">" );
			w
				.write( "<td width=\"5\" valign=\"top\">" );
			w
				.write( "<button onClick=\""
						+ parentModule.getFormSubmitUrl( parentModule.getFormName( ), "Remove", null ) + ";" + "\" title=\"" + wsRemove.toString( locale ) + "\" name=\"Remove\">" );
			w
				.write( wsRemove.toString( locale ) );
			w
				.write( "</button>" );
			w
				.write( "</td>" );
			w
				.write( "</tr>" );
			w
				.write( "</table>" );
			
			//general purpose table we can resuse for things that follow the participant select list
			w
				.write( "<table width=\"100%\" cellPadding=\"3\" cellSpacing=\"1\" border=\"0\" align=\"center\">" );
			w
				.write( "<tr class=\"wcmFormText\">" );
			w
				.write( "<td>" );

			if ("Design".equalsIgnoreCase(displayMode)) {
				
				w
					.write( "<input type=\"checkbox\" name=\"Voting\" value=\"ON\"" + (voting ? "checked" : "") +  ">" + wsVoting.toString(locale) + ":</input>&nbsp;" );
				w
					.write( "<input type=\"text\" name=\"VotingLimit\" size=\"4\" value=\"" + votingLimit + "\"/>" );
			} else if (voting) {
				w
					.write( wsVotingLimit.toString(locale) + ":&nbsp;" );
				w
					.write( "<input type=\"text\" name=\"VotingLimit\" size=\"4\" value=\"" + votingLimit + "\"/>" );				
			}
			
			w
				.write( "</td>" );
			w
				.write( "</tr>" );
			w
				.write( "</table>" );
		}
	}
}
