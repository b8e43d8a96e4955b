package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmSecurityUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDistinguishedNameString;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>GranteeSelect</code> Class is the default user/group select
 * operation screen used in the FileNet Web Content Management application.
 * 
 */
public class GranteeSelect extends WcmWorkplaceLayoutModule
{
	private static WcmString wsUsers = new WcmString(
			"server.GranteeSelect.Users", "Users"); 
	private static WcmString wsGroups = new WcmString(
			"server.GranteeSelect.Groups", "Groups"); 

	private static WcmString wsStartsWith = new WcmString(
			"server.GranteeSelect.StartsWith", "Starts with:"); 

	private static WcmString wsSearch = new WcmString(
			"server.GranteeSelect.Search", "Search"); 

	private static WcmString wsNoPattern = new WcmString(
			"server.GranteeSelect.NoPattern",
			"No search criteria defined."); 

	private static WcmString wsNoUsers = new WcmString(
			"server.GranteeSelect.NoUsers",
			"No users matched your search criteria."); 
	private static WcmString wsNoGroups = new WcmString(
			"server.GranteeSelect.NoGroups",
			"No groups matched your search criteria."); 
	private static WcmString wsSelectIn = new WcmString(
			"server.GranteeSelect.SelectIn", "Select in");

	private WcmString wsPageTitle = new WcmString(
			"server.GranteeSelect.Title", "Select Users/Groups");

	private WcmString wsExitMessage = new WcmString(
			"server.GranteeSelect.ExitMessage",
			"To exit Select Users/Groups, click {0}Exit{1}"); 

	private WcmString wsCloseMessage = new WcmString(
			"server.GranteeSelect.CloseMessage",
			"To close Select Users/Groups, click {0}Close{1}");

	private WcmString wsContinueMessage = new WcmString(
			"server.GranteeSelect.ContinueMessage",
			"To proceed with selections, click {0}Continue{1}");

	private WcmString wsAcceptMessage = new WcmString(
			"server.GranteeSelect.AcceptMessage",
			"To proceed with selections, click {0}Accept{1}"); 
	/**
	 * String constants used by this and derived classes.
	 */
	protected WcmString wsStatus =
		new WcmString("server.GranteeSelect.Status",
			"The search result contains more than {0} items." +
				"  Please revise your criteria to get a smaller result list.");
	
	protected WcmString wsWarning = new WcmString(
			"server.GranteeSelect.Warning", "Warning");

	protected static final int STARTS_WITH = 2;
	protected static final int ENDS_WITH   = 3;
	protected static final int CONTAINS    = 4;
	/**
	 * Indicates the user has searched (submitted a search) but did not specify a pattern
	 */
	protected  boolean patternNotSpecified = false;

	public static final String PARAM_TITLE = "title";
	public static final String PARAM_TITLE_TYPE = "type";
	public static final String PARAM_EXCLUDE_CREATOR_OWNER = "excludeCreatorOwner";
	public static final String PARAM_EXCLUDE_AUTHENTICATED_USERS = "excludeAuthenticatedUsers";
	public static final String PARAM_SEARCH_MODE = "searchMode";
	public static final String PARAM_SELECTION_MODE = "selectionMode";
	public static final String PARAM_SELECT_URL = "selectUrl";
	public static final String PARAM_INIT_GROUPS_WITH_AUTHENTICATED_USERS = "initGroupsList";
	/**
	 * User search mode.
	 */
	public static final int USER_MODE       = 0;
	/**
	 * Group search mode.
	 */
	public static final int GROUP_MODE      = 1;
	/**
	 * User and group search mode.
	 */
	public static final int USER_GROUP_MODE = 2;

	/**
	 * Single user/group selection.
	 */
	public static final int SINGLE_SELECTION_MODE = 1;
	/**
	 * Multiple user/group selection.
	 */
	public static final int MULTI_SELECTION_MODE = 2;

	public static final String TITLE_TYPE_PRIMARY = "primaryTitle";
	public static final String TITLE_TYPE_SECONDARY = "secondaryTitle";
	
	/**
	 * The WcmController instance.
	 */
	protected WcmController controller;

	/**
	 * Text Links Bar.
	 */
	protected WcmTextLinksBar textLinksBarModule = new WcmTextLinksBar();
		
	protected PathView pathView = new PathView();

	
	/**
	 * The grantee search module.
	 */
	protected WcmUiModule searchModule;

	/**
	 * The grantee select module.
	 */
	protected WcmUiModule selectModule;

	/**
	 * The authoring data provider.
	 */
	private WcmAuthoringDataProvider adp;

	/**
	 * The form id.
	 */
	private String formName = "granteeSelect";

	/**
	 * The domain name.
	 */
	protected String domainName;

	/**
	 * The grantee type.
	 */
	protected String granteeType;

	/**
	 * The search type.
	 */
	protected String searchType;

	/**
	 * The search pattern.
	 */
	protected String searchPattern;

	/**
	 * The search result document.
	 */
	protected Document searchResult;

	/**
	 * The maximum number of results to show.
	 */
	protected int maxResults = 500;

	/**
	 * A URL to return to when done with the grantee selection
	 */
	protected String returnURL;
	
	/**
	 * The form URL.
	 */
	protected String searchURL;
	
	/**
	 * The URL to redirect to once the selections are made.
	 */
	protected String selectURL;

	/**
	 * The flag to exclude the Creator-Owner.
	 */
	private boolean excludeCreatorOwner;

	/**
	 * The flag to exclude the Authenticated Users.
	 */
	private boolean excludeAuthenticatedUsers;

	/**
	 * Show Authenticated Users as the default selection for groups
	 */
	private boolean showAuthenticatedUsersAsGroupDefault;

	/**
	 * Flag set to hide the domain listing
	 */
	private boolean hideDomain;
	

	/**
	 * The user/group search mode.
	 */
    private int searchMode = USER_GROUP_MODE;

	/**
	 * The user/group selection mode.
	 */
    private int selectionMode = MULTI_SELECTION_MODE;

	/**
	 * Is Primary Title
	 */
	private boolean isPrimaryTitle = true;

	/**
	 * Cached grantee nodelist.
	 */
	private NodeList granteeNodeList = null;

	/**
	 * The realm (domain) infomation document.
	 */
	protected Document realmXML; 
	

	/**
	 * Initializes the user/group selection module.
	 */
	public void initialize()
		throws Exception
	{
		controller = getController ();
		String title = WcmEncodingUtil.decodeLabel ( controller.getPageParameter ( PARAM_TITLE ) );
		String titleType = controller.getPageParameter ( PARAM_TITLE_TYPE );
		String excludeCreatorOnwer = controller.getPageParameter ( PARAM_EXCLUDE_CREATOR_OWNER );
		String excludeAuthenticatedUsers = controller.getPageParameter ( PARAM_EXCLUDE_AUTHENTICATED_USERS );
		String searchModeValue = controller.getPageParameter ( PARAM_SEARCH_MODE );
		String selectionModeValue = controller.getPageParameter ( PARAM_SELECTION_MODE );
		
		if ( excludeCreatorOnwer != null )
		{
			setExcludeCreatorOwner ( true );
		}
		if ( excludeAuthenticatedUsers != null )
			setExcludeAuthenticatedUsers ( true );
		
		if ( searchModeValue != null )
			searchMode = Integer.parseInt ( searchModeValue );
		if ( selectionModeValue != null )
			selectionMode = Integer.parseInt ( selectionModeValue );

		addChild ( pathView, "pathView" );

		addSearchModule ();
		if ( searchModule != null )
		{
			if(searchModule.getParent() == null) addChild ( searchModule, "searchModule" );
			layout.addModule ( "center", searchModule );
		}
		
		addSelectModule ();
		if ( selectModule != null )
		{ 
			if(selectModule.getParent() == null) addChild ( selectModule, "selectModule" );
			layout.addModule ( "center", selectModule );
		}
		
		// Title  
		setMode ( 1 );

		if ( titleType != null && titleType.equalsIgnoreCase(TITLE_TYPE_SECONDARY) )
			isPrimaryTitle = false;
		if(title != null)
		{
			super.setOperationTitle(new WcmString(getController().getClientLocale(), "server.GranteeSelect.NewTitle", "{0}", title), isPrimaryTitle);
		} else
		{
			super.setOperationTitle(wsPageTitle, isPrimaryTitle);
		}
		
		addModule(textLinksBarModule, "textLinksBarModule");
		
		returnURL = controller.getPageParameter ( "returnUrl" );
		selectURL = controller.getPageParameter ( PARAM_SELECT_URL );
		
		super.initialize ();
		
		searchURL = getFormSubmitUrl ( getFormName (), "Search", null );
		
		// clear persisted search parameters, will be set locally
		if ( controller.peekNewPageParameters () )
		{
			cleanup ();
		}

		granteeType = ( String ) getModuleProperty ( "granteeType", Integer
				.toString ( getDefaultType () ) );
		searchType = ( String ) getModuleProperty ( "searchType", String
				.valueOf ( STARTS_WITH ) );
		searchPattern = ( String ) getModuleProperty ( "searchPattern", "" );
		searchResult = ( Document ) getModuleProperty ( "searchResult", null );
		maxResults = getMaxResult ();
	}

	/** 
	 * Inserts the exit/close button and the command control buttons
	 * 
	 * 
	 * @see com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule#onStartPage(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void onStartPage ( HttpServletRequest request, HttpServletResponse
			response )
		throws Exception
	{
		addCommandButton ();
		addExitButton();

		if(! hideDomain)
		{
			adp = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
			if (adp == null)
			{
				throw new WcmException(locale, "server.GranteeSelect.dataProviderUndefined",
						"WcmAuthoringDataProvider undefined: {0}", getName());
			}
			realmXML = getRealmList();
		}

		
		
		if ( pathView.getLength () > 0 )
		{		
			ArrayList middleList = ( ArrayList ) layout.getModuleList ( "center" );
			middleList.add ( 0, pathView );
		}


		if( returnURL == null)
			bannerModule.setVisibleLinks(true, false, false, false);
		
		boolean newPage = controller.peekNewPageParameters();
		if(newPage && granteeType.equals(String
						.valueOf ( BaseObject.TYPE_GROUP )))
		{
			String setAuthenticatedUserAsDefault = controller.getPageParameter(PARAM_INIT_GROUPS_WITH_AUTHENTICATED_USERS);
			
			if(setAuthenticatedUserAsDefault != null)
				showAuthenticatedUsersAsGroupDefault = true;
		}

	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmUiModule#renderLayout(java.io.Writer)
	 */
	protected void renderLayout(Writer w) throws Exception
	{
		String formTag = getEventFormTag(null);
		w.write ( formTag );

		// Mark the form fields as known
		String formFields = getEventFormFields ( "Search", null, null, null );
		w.write ( formFields );

		super.renderLayout(w);
		w.write ( "</form>" );
		
	}

		
	/**
	 * Executes the user/group search.
	 */
	public void onSearch
	(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		adp = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
		if (adp == null)
		{
			throw new WcmException(locale, "server.GranteeSelect.dataProviderUndefined",
					"WcmAuthoringDataProvider undefined: {0}", getName());
		}

		granteeType = request.getParameter ( "granteeType" );
		searchType = request.getParameter ( "SearchType" );
		searchPattern = request.getParameter ( "SearchPattern" );
		searchResult = null;
		
		if ( searchPattern != null && searchPattern.trim ().length () > 0 )
		{
			while ( searchPattern.startsWith ( " " ) )
			{
				searchPattern = searchPattern.substring ( 1 );
			}
			String domainId = request.getParameter("domain");
			setModuleProperty("domainId", domainId);

			if ( granteeType == null )
			{
				granteeType = String.valueOf ( getDefaultType() );
			}
			if ( granteeType.equals ( String
					.valueOf ( BaseObject.TYPE_USER ) ) )
			{
				searchResult = adp.findRealmUsers ( domainId, searchPattern, Integer.parseInt (
						searchType ), 2,
						1, maxResults + 2, false );
			}
			else
			{
				searchResult = adp.findRealmGroups ( domainId, searchPattern, Integer.parseInt (
						searchType ), 2,
						1, maxResults + 2, false );
			}
		}
		else
		{
			patternNotSpecified = true;
		}

		setModuleProperty("granteeType", granteeType);
		setModuleProperty("searchType", searchType);
		setModuleProperty("searchPattern", searchPattern);
		setModuleProperty("searchResult", searchResult);
	}

	/**
	 * Override of onSubmit.  Submitting the form runs the search.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSubmit(HttpServletRequest request, HttpServletResponse response)
		throws Exception 
	{
		onSearch(request, response);
	}

	/**
	 * Cleans the cached and interim object references when starting a new page.
	 */
	public void cleanup ()
		throws Exception
	{
		setModuleProperty ( "granteeType", null );
		setModuleProperty ( "domainId", null );
		setModuleProperty ( "domainName", null );
		setModuleProperty ( "searchType", null );
		setModuleProperty ( "searchPattern", null );
		setModuleProperty ( "searchResult", null );
	}

	/**
	 * Gets the realm list XML document.
	 * 
	 * @return the realm list.
	 * @throws WcmException for all errors.
	 * @see com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider#getRealmsList
	 */
	protected Document getRealmList()
		throws Exception
	{
		return  adp.getRealmsList ( false );
	}

	/**
	 * Gets the maximum number of results to return.
	 * 
	 * @return the maximum number of results.
	 * @throws WcmException for all errors.
	 */
	protected int getMaxResult() throws Exception
	{
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
		return config.getSitePrefs().getGranteeMaximumFilterSize();
	}

	/**
	 * Gets the domain id to search.
	 * 
	 * @return the domain id to search.
	 * @throws WcmException for all errors.
	 */
	protected String getDomainId()
		throws Exception
	{
		String domainId = ( String ) getModuleProperty ( "domainId", "" );
		if ( domainId.length () == 0 )
		{
			domainId = WcmSecurityUtil.getDefaultRealmId ( realmXML );
			setModuleProperty ( "domainId", domainId );
		}
		return domainId;
	}

	/**
	 * Gets the domain name to search.
	 * 
	 * @return the domain name to search.
	 * @throws WcmException for all errors.
	 */
	protected String getDomainName()
		throws Exception
	{
		String domain = ( String ) getModuleProperty ( "domainName", "" );
		return domain;
	}

	/**
	 * Returns the default grantee type.
	 * 
	 * @return the default grantee type, user or group.
	 */
	protected int getDefaultType ()
	{
		// default user/group search
		if ( searchMode == USER_MODE )
		{
			return BaseObject.TYPE_USER;
		}
		return BaseObject.TYPE_GROUP;
	}


	/**
	 * Called to perform the Accept event.
	 * @param request the HttpServletRequest instance.
	 * @param response the HttpServletResponse instance.
	 * @throws Exception for all errors.
	 */
	public void onAccept ( HttpServletRequest request, HttpServletResponse
			response )
		throws Exception
	{
		onContinue ( request, response );
	}
	
	/**
	 * Called to perform the Continue event.
	 * @param request the HttpServletRequest instance.
	 * @param response the HttpServletResponse instance.
	 * @throws Exception for all errors.
	 */
	public void onContinue ( HttpServletRequest request, HttpServletResponse
			response )
		throws Exception
	{
		adp = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
		if (adp == null)
		{
			throw new WcmException(locale, "server.GranteeSelect.dataProviderUndefined",
					"WcmAuthoringDataProvider undefined: {0}", getName());
		}

		//put selected grantees in the adp, so the selectURL can
		//get them directly from the adp 
		String [] selections = request.getParameterValues ( "granteeName" );
		GranteeRef[] granteeRefs = null;
		if ( selections != null )
		{
			granteeRefs = new GranteeRef[selections.length];
			
			//Special handling for the Authenticated Users default group selection
			String value = selections[0];
			if (value.equalsIgnoreCase("#AUTHENTICATED-USERS") )
			{
				GranteeRef granteeRef = new GranteeRef();
				granteeRef.Name = "#AUTHENTICATED-USERS";
				granteeRef.Id = "S-1-5-11";
				granteeRef.DisplayName = "#AUTHENTICATED-USERS";
				granteeRef.ShortName = "#AUTHENTICATED-USERS";
				granteeRef.Type = Integer.parseInt ( granteeType );
				granteeRefs[0] = granteeRef;
			}
			else
			{
				//otherwise go through the Xml document to get the values
				NodeList granteeNodeList = getGrantees();
				for ( int i = 0; i < selections.length; i++ )
				{
					Element granteeNode = ( Element ) granteeNodeList
							.item ( Integer.parseInt ( selections[i] ) );
					GranteeRef granteeRef = new GranteeRef();
					granteeRef.Name = WcmXMLUtil.getChildElementText (
							granteeNode, "name" );
					granteeRef.Id = WcmXMLUtil.getChildElementText (
							granteeNode, "id" );
					granteeRef.DisplayName = WcmXMLUtil.getChildElementText (
							granteeNode, "dispname" );
					granteeRef.ShortName = WcmXMLUtil.getChildElementText (
							granteeNode, "shortname" );
					granteeRef.Type = Integer.parseInt ( granteeType );
					granteeRefs[i] = granteeRef;
				}
			}
		}
		adp.setClassProperty ( "GranteeList", granteeRefs );
		
		if ( selectURL != null && controller.isLocalTarget ( selectURL ) )
		{
			WcmURLBuilder url = new WcmURLBuilder(selectURL);
			//Add back eventTarget, eventName, and eventCommand if they exist.
			String eventTarget = controller.getPageParameter ( "selectEventTarget" );
			String eventName = controller.getPageParameter ( "selectEventName" );
			String eventCommand = controller.getPageParameter ( "selectEventCommand" );
			if(eventTarget != null && eventName != null)
			{
				url.addParameter("eventTarget", eventTarget);
				url.addParameter("eventName", eventName);
				if(eventCommand != null)
					url.addParameter("op", eventCommand);				
			}
			if(returnURL == null)
			{
				WcmURLBuilder closeUrl =
					new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
				closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(url.toString()));
				controller.sendRedirect ( closeUrl.toString() );		
			}
			else
			{
				//send back to the select URL
				controller.sendRedirect ( url.toString() );		
			}
		}
		else
		{
			onCancel ( request, response );
		}
	}

    /**
     * Closes the current selection operation window.
     * @param request the HttpServletRequest instance.
     * @param response the HttpServletResponse instance.
     * @throws Exception for all errors.
     */
    public void onClose ( HttpServletRequest request, HttpServletResponse response )
        throws Exception
    {
        onCancel ( request, response );
    }
    

    /**
     * Exits select users/groups operation.
     * @param request the HttpServletRequest instance.
     * @param response the HttpServletResponse instance.
     * @throws Exception for all errors.
     */
    public void onExit ( HttpServletRequest request, HttpServletResponse response )
        throws Exception
    {
        onCancel ( request, response );
    }
    

    /**
     * Cancels the user/group select operation.
     * @param request the HttpServletRequest instance.
     * @param response the HttpServletResponse instance.
     * @throws Exception for all errors.
     */
	public void onCancel ( HttpServletRequest request, HttpServletResponse
			response )
		throws Exception
	{
		if(returnURL == null || !controller.isLocalTarget ( returnURL ))
			controller.closeWindow();
		else
			controller.sendRedirect ( returnURL );
	}

	/**
	 * Returns the form name.
	 * @return the form name.
	 */
	public String getFormName()
	{
		return formName;
	}

	/**
	 * Sets the domain name not to be shown.
	 */
	public void setHideDomainName ( boolean yes )
	{
		hideDomain = yes;
	}
	
	/**
	 * Sets the excludeCreatorOwner flag.
	 * @param yes
	 *            whether to exclude the Creator Owner or not.
	 */
	public void setExcludeCreatorOwner ( boolean yes )
	{
		this.excludeCreatorOwner = yes;
	}

	/**
	 * Sets the excludeAuthenticatedUsers flag, default is false.
	 * @param yes
	 *            whether to exclude the Authenticated Users or not.
	 */
	public void setExcludeAuthenticatedUsers ( boolean yes )
	{
		this.excludeAuthenticatedUsers = yes;
	}

	/**
	 * Sets the page path.
	 * 
	 * @param pathItemLabel the label of last item
	 * @param pathTitle the path view title
	 */
	public void setPath ( String pathItemLabel, WcmString pathTitle )
	{
		WcmAnchor anchor = new WcmAnchor ( ( String ) null, pathItemLabel );
		anchor.setDisabled ( true );
		pathView.clear ();
		pathView.addAnchor ( anchor );
		pathView.setTitle ( pathTitle.toString ( locale ) );
	}

	/**
	 * Sets the search mode.
	 * 
	 * @param mode the search mode.
	 */
    public void setSearchMode(int mode)
    {
        this.searchMode = mode;
    }
	
	/**
	 * Gets the search mode.
	 * 
	 * @return the search mode.
	 */
    public int getSearchMode()
    {
        return searchMode;
    }
	
    /**
     * Sets the selection mode.
     * 
     * @param mode the selection mode.
     */
    public void setSelectionMode ( int mode )
    {
        this.selectionMode = mode;
    }
	
	/**
	 * Gets the selection mode.
	 * 
	 * @return the selection mode.
	 */
    public int getSelectionMode()
    {
        return selectionMode;
    }
	
    /**
     * Sets the page title to be displayed at the client.
     * 
     * @param title the page title.
     */
    public void setOperationTitle ( WcmString title )
    throws Exception
    {
    	setOperationTitle(title, false);
    }

    /**
     * Sets the page title to be displayed at the client.
     * 
     * @param title the page title.
     * @param primaryTitle indicate if this is primary title method.
     */
    public void setOperationTitle ( WcmString title, boolean primaryTitle )
    throws Exception
    {
    	wsPageTitle = title;
    	isPrimaryTitle = primaryTitle;
    }
	
	/**
	 * Adds the default user/group search operation.
	 * Can be overridden if using custom user/group search and select operations.
	 * 
	 * @throws WcmException for all errors.
	 */
	protected void addSearchModule()
		throws Exception
	{
		searchModule = new GranteeSearchOperation ();
	}

	/**
	 * Adds the default user/group select operation.
	 * Can be overridden if using custom user/group search and select operations.
	 * 
	 * @throws Exception
	 */
	protected void addSelectModule()
		throws Exception
	{
		selectModule = new GranteeSelectOperation ();
	}

	/**
	 * Adds exit/close button.
	 * Can be overridden to disable event generation.
	 * 
	 * @throws WcmException for all errors.
	 */
	protected void addExitButton()
		throws Exception
	{
		if (returnURL != null)
		{
			textLinksBarModule.addItem
				(wsExitMessage, getFormSubmitUrl(getFormName(), "Exit", null));
		}
		else
		{
			textLinksBarModule.addItem
				(wsCloseMessage, getFormSubmitUrl(getFormName(), "Close", null));
		}
	}

	protected void addCommandButton()
			throws Exception
		{
			if (returnURL == null)
			{
				textLinksBarModule.addItem
					(wsAcceptMessage, getFormSubmitUrl(getFormName(), "Accept", null));
			}
			else
			{
				textLinksBarModule.addItem
				(wsContinueMessage, getFormSubmitUrl(getFormName(), "Continue", null));
			}
		}
	
	/**
	 * Returns the groups and users of the search result, minus the excluded principals.
	 * 
	 * @return A list of group and user nodes.
	 * @throws Exception for all errors.
	 */
	protected NodeList getGrantees() throws Exception
	{
		NodeList userNodes = searchResult.getElementsByTagName ( "user" );
		NodeList groupNodes = searchResult.getElementsByTagName ( "group" );
		List list = new ArrayList();

		
		int size = groupNodes.getLength ();
		for ( int i = 0; i < size; ++i )
		{
			Element group = ( Element ) groupNodes.item ( i );
			String id = WcmXMLUtil.getChildElementText ( group, "id" );
			//remove authenticated group based on option excludeAuthenticatedUsers
			if ( !excludeAuthenticatedUsers || !id.equals("S-1-5-11"))
				list.add ( group );
		}
		
		int size1 = userNodes.getLength ();
		for ( int i = 0; i < size1; ++i )
		{
			Element user = ( Element ) userNodes.item ( i );
			String id = WcmXMLUtil.getChildElementText ( user, "id" );
			//exclude the Creator-Owner principal if option excludeCreatorOwner is set
			if ( !excludeCreatorOwner || !id.equals ( "S-1-3-0" ) )
				list.add ( user );
		}
		
		NodeList nl = XPathUtil.createNodeList ( list );
		return nl;
	}

	/**
	 * The default user/group search operation implementation class.
	 */
	private class GranteeSearchOperation
		extends WcmUiModule
	{
		private final String JAVA_SCRIPT_TAG =
			"<script>\nif (document.getElementById)\n{\n   var e = document.getElementById('searchPattern');\n" +
			"\tif (e != null)\n\t{\n\t\te.focus();\n\t}\n}\n</script>\n";
				
		/**
		 * Renders the grantee search panel.
		 */
		public void render ( Writer w )
			throws Exception
		{
			w.write (
					"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"wcmFormText\">" );

			//
			// Display the Domain List 
			//
			if (!hideDomain)
			{
				renderDomainList ( w );
			}

			
			w.write ( "<tr class=\"wcmFormText\">" );
			w.write (
					"<td colspan=\"2\" class=\"wcmFormText\" >" );
			
			w.write (
					"<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">" );
			w.write (
					"<tr class=\"wcmFormText\">" );
			w.write (
					"<td width=\"20%\" nowrap " + ">" );
			//
			//	Users/Groups radio buttons 
			//
	    	if(!hideDomain)
	    	{
				w.write (
						"<img border=\"0\" width=\"16\" height=\"16\" src=\"images/web/common/Spacer.gif\" title=\"\"/>" );
	    	}
			if ( searchMode == USER_MODE || searchMode == USER_GROUP_MODE )
			{
				// User icon and label
				w
						.write ( "<img border=\"0\" width=\"16\" height=\"16\" src=\"images/type/Users16.gif\" title=\""
								+ wsUsers.toString ( locale ) + "\"/>" );
				if ( searchMode == USER_GROUP_MODE )
				{
					w.write (
							"<label for=\"2000\" class=\"wcmFormRadio\">" );
					w
							.write ( "<input id=\"2000\" class=\"wcmFormRadio\" value=\"2000\" type=\"radio\" name=\"granteeType\" "
									+ ( Integer.parseInt ( granteeType ) == BaseObject.TYPE_USER ? "checked"
											: "" ) + " />" );
					w
							.write ( "<b>" + wsUsers.toString ( locale )
									+ "&nbsp;&nbsp;" + "</b>" );
					w.write ( "</label>" );
				}
				else
				{
					w.write ( "&nbsp;&nbsp;<b>" + wsUsers.toString ( locale )
							+ "</b>" );
				}
				w.write ( "</td>" );
				
				w.write ("<td><img border=\"0\" width=\"16\" height=\"16\" src=\"images/web/common/Spacer.gif\" title=\"\"/></td>" );
				w.write ( "<td>" );
			}
			if ( searchMode == GROUP_MODE || searchMode == USER_GROUP_MODE )
			{
				// Group icon and label
				w
						.write ( "<img border=\"0\" width=\"16\" height=\"16\" src=\"images/type/Groups16.gif\" title=\""
								+ wsGroups.toString ( locale ) + "\"/>" );
				if ( searchMode == USER_GROUP_MODE )
				{
					w.write (
							"<label for=\"2001\" class=\"wcmFormRadio\">" );
					w
							.write ( "<input id=\"2001\" class=\"wcmFormRadio\" value=\"2001\" type=\"radio\" name=\"granteeType\" "
									+ ( Integer.parseInt ( granteeType ) == BaseObject.TYPE_GROUP ? "checked"
											: "" ) + " />" );
					w
							.write ( "<b>" + wsGroups.toString ( locale )
									+ "</b>" );
					w.write ( "</label>" );
				}
				else
				{
					w.write ( "&nbsp;&nbsp;<b>" + wsGroups.toString ( locale )
							+ "</b>" );
				}
			}
			w.write ( "</td>" );
			w.write ( "<td width=\"90%\" nowrap>&nbsp;</td>" );
			w.write ( "</tr>" );
			w.write ( "</table>" );
			w.write ( "</td>" );
			w.write ( "</tr>" );
			
			w.write ( "<tr class=\"wcmFormText\">" );
			//
			// Users/Groups text box and Search button
			//
			w.write ( "<td nowrap>" );
			if(!hideDomain)
			{
				w.write ("<img border=\"0\" width=\"16\" height=\"16\" src=\"images/web/common/Spacer.gif\" title=\"\"/>" );
			}
			w.write ( wsStartsWith.toString ( locale )
			           + "<input type=\"hidden\" name=\"SearchType\" value=\"" + GranteeSelect.STARTS_WITH + "\">"  + "&nbsp;" );

			w.write ( "<input type=\"text\" size=\"11\" "
							+ "id=\"searchPattern\" "
							+ "name=\"SearchPattern\" value=\""
							+ WcmEncodingUtil.encodeHTML (searchPattern ) + "\">&nbsp;" );
			w.write ("</td>" );
			
			w.write ( "<td valign=\"middle\" width=\"100%\">" );
			w
					.write ( "<table border=\"0\" cellpadding=\"0\" cellspacing=\"2\" height=\"27\">" );
			w.write ( "<tr class=\"wcmFormText\">" );

			w.write ( "<td class=\"wcmFormButton\">" );

			w
					.write ( "&nbsp;&nbsp;<a class=\"wcmFormButtonLink\" href=\""
							+ searchURL
							+ "\">"
							+ wsSearch.toString ( locale )
							+ "</a>&nbsp;&nbsp;" );

			w.write ( "</td>" );
			w.write ( "</tr>" );
			w.write ( "</table>" );
			w.write ( "</td>" );
			w.write ( "</tr>" );
			w.write ( "</table>" );

			// If pattern not specified then show warning.
			if ( patternNotSpecified )
			{
				w.write ( "</br>" );
				w
						.write ( "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"wcmFormText\">" );
				w.write ( "<tr>" );

				w.write ( "<td>" );
				w
						.write ( "<img border=\"0\" width=\"16\" height=\"16\" src=\"images/state/Warning16.gif\" title=\""
								+ wsWarning.toString ( locale ) + "\"/>" );

				w.write ( "&nbsp;" + wsNoPattern.toString ( locale ) + "&nbsp" );
				w.write ("</td>" );
				w.write ("</tr>" );
				w.write ("<tr>" );
				w.write ("<td>&nbsp;</td>" );
				w.write ("</tr>" );
				w.write ("</table>" );
			}

			//If search result return no entries then show warning and put cursor in search box.
			if ( searchResult != null )
			{
				granteeNodeList = getGrantees ();
				if ( granteeNodeList.getLength () == 0 )
				{
					w.write ( "</br>" );
					w
							.write ( "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"wcmFormText\">" );
					w.write ( "<tr>" );

					w.write ( "<td>" );
					w
							.write ( "<img border=\"0\" width=\"16\" height=\"16\" src=\"images/state/Warning16.gif\" title=\""
									+ wsWarning.toString ( locale ) + "\"/>" );

					if ( granteeType
							.equals ( String
									.valueOf ( BaseObject.TYPE_USER ) ) )
					{
						w.write ( "&nbsp;" + wsNoUsers.toString ( locale )
								+ "&nbsp" );
					}
					else
					{
						w.write ( "&nbsp;" + wsNoGroups.toString ( locale )
								+ "&nbsp" );
					}
					w.write ("</td>" );
					w.write ("</tr>" );
					w.write ("<tr>" );
					w.write ("<td>&nbsp;</td>" );
					w.write ("</tr>" );
					w.write ("</table>" );
					w.write ( JAVA_SCRIPT_TAG );
				}
			}
			// No search result yet: focus the search box unless Authenticated Users
			// is shown as the default group selection.
			else if(!showAuthenticatedUsersAsGroupDefault)
				w.write ( JAVA_SCRIPT_TAG );
			
		} //end render
		
		/**
		 * Renders the available domain list.
		 * @param w - the writer stream
		 * @throws Exception
		 */
	    private void renderDomainList (Writer w )
	    	throws Exception
	    {
			String domainId = getDomainId ();
			Map realmMap = WcmSecurityUtil.getRealmMap (realmXML);
	    	
			// Select in domain list
			w.write ( "<tr class=\"wcmPathLabel\">" );
			w.write ( "<td colspan=\"2\" class=\"wcmFormText\">" );
			w.write ("<img border=\"0\" width=\"16\" height=\"16\" src=\"images/web/common/Spacer.gif\" title=\"\"/>" );

			w.write ( wsSelectIn.toString ( locale ) + ":&nbsp;" );
			w.write ( "<select name=\"domain\">" );

			Iterator it = realmMap.keySet ().iterator ();

			while ( it.hasNext () )
			{
				String realmId = (String)it.next ();
				String realmName = (String)realmMap.get ( realmId );
				realmName = WcmDistinguishedNameString.getRealmName ( realmName );
				if ( domainId.equals (realmId) )
				{
					w.write ( "<option value=\"" + realmId + "\" selected>"
							+ realmName + "</option>" );
				}
				else
				{
					w.write ( "<option value=\"" + realmId + "\">" + realmName
							+ "</option>" );
				}
			}
			w.write ( "</select>" );
			w.write ( "</td>" );
			w.write ( "</tr>" );
			w.write ( "<tr class=\"wcmFormText\">" );
			w.write ( "<td colspan=\"2\">&nbsp;</td>" );
			w.write ( "</tr>" );
	    }
	}

	/**
	 * The default grantee selection operation implementation class.
	 */
	private class GranteeSelectOperation
		extends WcmUiModule
	{
		public void render ( Writer w )
			throws Exception
		{
			int totalCount = 0;
			if ( searchResult != null )
			{
				if ( granteeNodeList == null )
				{
					granteeNodeList = getGrantees ();
				}
				totalCount = granteeNodeList.getLength ();
			}
			w
					.write ( "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"wcmFormText\">" );
			// if more than 'maxResults' entries are found alert the user.
			if ( totalCount > maxResults )
			{
				w.write ( "<tr>" );
				w.write ( "<td>" );
				w
						.write ( "<img border=\"0\" width=\"16\" height=\"16\" src=\"images/state/Warning16.gif\" title=\""
								+ wsWarning.toString ( locale ) + "\"/>" );
				w
						.write ( "&nbsp;"
								+ wsStatus.toString ( locale, String.valueOf ( maxResults ) )
								+ "&nbsp" );
				w.write ( "</td>" );
				w.write ( "</tr>" );
				w.write ( "<tr>" );
				w.write ( "<td>&nbsp;</td>" );
				w.write ( "</tr>" );
				totalCount = maxResults;
			}

			w.write ( "<tr>" );
			w.write ( "<td>" );
			if ( selectionMode == SINGLE_SELECTION_MODE )
			{
				w
						.write ( "<select size=\"10\" style=\"width:100%\" class=\"wcmFormInput\" name=\"granteeName\">" );
			}
			else
			{
				w
						.write ( "<select size=\"10\" style=\"width:100%\" class=\"wcmFormInput\" name=\"granteeName\" multiple>" );
			}

			if ( showAuthenticatedUsersAsGroupDefault )
			{
				w.write ("<option name=\"#AUTHENTICATED-USERS\" value=\"#AUTHENTICATED-USERS\" selected /> #AUTHENTICATED-USERS");
			}
			else
			{
				for ( int i = 0; i < totalCount; i++ )
				{
					Node granteeNode = granteeNodeList.item ( i );
					String shortName = XMLNodeUtil.getChildNodeText (
							granteeNode, "shortname" );
					String displayName = XMLNodeUtil.getChildNodeText (
							granteeNode, "dispname" );
					String distinguishedName = XMLNodeUtil.getChildNodeText (
							granteeNode, "name" );
					// Cache the short name=display name mapping
					DisplayNameUtil.addDisplayName ( shortName, displayName );

					w.write ( "<option name=\"" + WcmEncodingUtil.encodeHTML ( shortName ) + "\" value=\""
							+ i + ( i == 0 ? "\" selected" : "\"" ) + "/>"
							+ WcmEncodingUtil.encodeHTML ( displayName ) + " (" + WcmEncodingUtil.encodeHTML ( distinguishedName ) + ")" );
				}
			}
			
			w.write ( "</select>" );
			w.write ( "</td>" );
			w.write ( "</tr>" );
			w.write ( "</table>" );
		}
	}
	
}//end class
