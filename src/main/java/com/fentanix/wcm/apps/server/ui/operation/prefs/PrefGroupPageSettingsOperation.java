package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.PortletUtil;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPlace;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A design time adhoc Page that collects group home page settings.
 */
public class PrefGroupPageSettingsOperation extends WcmWorkplaceLayoutModule
{
    // module property key for the site preferences being edited
    public static final String STATE_KEY = "_pageState";
    // module property key for the site preferences when module gets initialized
    public static final String ORIGINAL_STATE_KEY = "_originalState";
    public static final String GROUP_ROLES_ID = "groupRolesId";

    // private strings  
    private static final WcmString wsHeader = new WcmString(
        "server.PrefGroupPageSettingsOperation.Header",
        "Design Group Page");
    private static final WcmString wsTitle = new WcmString(
        "server.PrefGroupPageSettingsOperation.Title",
        "Group Page");
    private static final WcmString wsName = new WcmString(
        "server.PrefGroupPageSettingsOperation.Name",
        "Title");
     private static final WcmString wsLockDown = new WcmString(
        "server.PrefGroupPageSettingsOperation.LockDown",
        "Lock Down");
    private static final WcmString wsDesignPage = new WcmString(
        "server.PrefGroupPageSettingsOperation.DesignPage",
        "Design Pages");
    private static final WcmString wsSelectRoles = new WcmString(
        "server.PrefSiteGeneralInfoPage.selectRoles",
        "Select access roles");
    // remove text link
    private static final WcmString wsRemove = new WcmString(
        "server.PrefGroupPageSettingsOperation.remove",
        "To remove this group page, click {0}Remove{1}");
    // continue text link
    private static final WcmString wsContinue = new WcmString(
        "server.PrefGroupPageSettingsOperation.continue",
        "To proceed with changes, click {0}Continue{1}");
    // exit text link
    private static final WcmString wsExit = new WcmString("server.PrefGroupPageSettingsOperation.exit",
        "To exit Group Page Settings, click {0}Exit{1}");
    private static final WcmString wsYes = new WcmString("server.PrefGroupPageSettingsOperation.Yes", "Yes");
    private static final WcmString wsNo = new WcmString("server.PrefGroupPageSettingsOperation.No", "No");
    private static final WcmString wsRemoveGroup = new WcmString(
            "server.PrefGroupPageSettingsOperation.RemoveGroup", "(Remove)");
    // constant strings
    private static final String TRUE_STRING = "true";
    private static final String FALSE_STRING = "false";

    // selected group page
    protected PrefPortalPlace selectedGroupPage;
    protected String returnUrl;
    protected String id;
    protected String eventUrl;
    protected String title;
    protected String lockDown;
    protected boolean turnOn = true;
    protected String mode = "add";

    // module references
    protected WcmController controller;
    protected GroupPageSettingsInfo settings;
    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;
    protected WcmUserPrefs userPrefs;
    protected WcmDataStore ds;
    protected WcmTextLinksBar linksBar;
    protected List groupPageList;

    // site preferences changed
    private WcmSitePrefs state;

    // current site preferences when
    // the module initializes
    private WcmSitePrefs original;

    // access role lookup
    private AccessRoles roles;

    protected List homePagePortletsList;
    protected List groupPageGroups;

    /**
     * Create class instance
     * 
     * @throws Exception on construction failure
     */
    public PrefGroupPageSettingsOperation()
        throws Exception
    {
        // super class
        super();

        // module name
        setName("PrefGroupPageSettingsOperation");
    }

    /**
     * Called to perform initialization.  
     */
    public void initialize()
        throws Exception
    {
        // get local controller reference
        controller = getController();

        // getConfiguration  
        config = (WcmWorkplaceConfig) controller.getConfiguration();

        sitePrefs = config.getSitePrefs();

        // data store
        ds = controller.getDataStore();

        // for role-related methods
        roles = AccessRoles.getInstance(ds);

        // get site preferences
        state = (WcmSitePrefs) getModuleProperty(STATE_KEY);
        if (state == null)
        {
            state = new WcmSitePrefs();
            copySettings(sitePrefs, state);
            setModuleProperty(STATE_KEY, state);
        }

        // get cacheable copy of site preferences
        original = (WcmSitePrefs) getModuleProperty(ORIGINAL_STATE_KEY);
        if (original == null)
        {
            // copy clone of original site preferences
            original = (WcmSitePrefs) state.clone();
            setModuleProperty(ORIGINAL_STATE_KEY, original);
        }

        groupPageList = (List) ds.getValue("groupPageList");
        mode = getValueFromParameter("homePageMode");// when the mode is select it is edit group page
        returnUrl = getValueFromParameter("returnUrl");

        id = getValueFromParameter("groupId");

        findPage: {
        if (mode.equalsIgnoreCase("select") && groupPageList != null && id != null)
        {

           Iterator iter = groupPageList.iterator();
           while ( iter.hasNext() )
           {
              PrefPortalPlace selectedPage = (PrefPortalPlace) iter.next();
              if (selectedPage.getId() != null && selectedPage.getId().equalsIgnoreCase(id))
              {
                  title = selectedPage.getTitle();
                  lockDown = selectedPage.getLockDown();
                  setModuleProperty( wsName.toString(), title );
                  setModuleProperty( wsLockDown.toString(), lockDown );
   
                  List groupPagePageList = selectedPage.getPlacePageList();
                  ds.setValue( "_myworkplaceUserPagelistKey", groupPagePageList );
   
                  // set selected roles list
                  WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature( GROUP_ROLES_ID);
                  String[ ] roleIds = prefs.getRoles();
                  if (roleIds == null || roleIds.length == 0)
                  {
                     String [] places = selectedPage.getPlaces();
                     String [] copy = new String [places.length];
                     for(int i=0; i<places.length; i++)
                     {
                        copy[i] = places[i];
                     }
                     prefs.setRoles(copy);
                  }
                  
                  selectedGroupPage = selectedPage;
                  
                  break findPage;
      }
   }
        }
        }

        setOperationTitle(wsTitle);
        setMode(OPERATION_MODE);

        settings = new GroupPageSettingsInfo();
        addModule(settings, "groupPageSettings");

        // text-style link bar
        linksBar = new WcmTextLinksBar();
        addModule(linksBar, "TextLinksBar");

        // form reference
        String url = getFormSubmitUrl(settings.getFormName(), "Continue", null);
        linksBar.addItem(wsContinue, url);
        // remove text link
        if (mode.equals("select"))
        {
            url = getEventUrl("Remove");
            linksBar.addItem(wsRemove, url);
        }
        // exit text link
        url = getEventUrl("Exit");
        linksBar.addItem(wsExit, url);

        title = (String) getModuleProperty(wsName.toString());
        lockDown = (String) getModuleProperty(wsLockDown.toString());

    	// common initialization
    	super.initialize();
    }

    /**
     * Validates the required settings and stores the group page.
     */
    public void onContinue(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        String reqValues = "";
        title = request.getParameter(wsName.toString(locale));
        if (title == null || title.length() == 0)
        {
            reqValues += wsTitle.toString();
        }

        lockDown = request.getParameter(wsLockDown.toString(locale));
        
        List groupPagePageList = null;
        if ( ds != null )
        	groupPagePageList = (List) ds.getValue( "_myworkplaceUserPagelistKey" );
        if ( groupPagePageList == null || groupPagePageList.size() == 0 )
        {
        	reqValues += (reqValues.length() == 0 ? "" : ", ") + wsDesignPage.toString();
        }
        // validate  group roles setting
        WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature( GROUP_ROLES_ID);
        String[ ] roleIds = prefs.getRoles();
        if (roleIds == null || roleIds.length == 0)
        {
           reqValues += (reqValues.length() == 0 ? "" : ", ") + wsSelectRoles.toString();
        }
        
       if ( reqValues.length() > 0 )
        {
           // missing required properties; notify the client
            throw new WcmException(locale, "server.PrefGroupHomeInfoPage.multipleRequiredProps",
            		"PrefGroupHomeInfoPage.validate: The following Required Properties were not set:<br>{0}",
            		 reqValues);
        }
        addToSitePreference();

        getController().sendRedirect(constructReturnURL());
    }

    /**
     * Copies the edited settings into the selected group page,
     * adding a new group page in add mode.
     */
    protected void addToSitePreference()
        throws Exception
    {
    	if ( mode.equalsIgnoreCase("add") )
    	{
            selectedGroupPage = new PrefPortalPlace();

            // generate unique id
            selectedGroupPage.setId(PortletUtil.generateID());
    	}

        List groupPagePageList = (List) ds.getValue( "_myworkplaceUserPagelistKey");
        selectedGroupPage.setPlacePageList(groupPagePageList);

        // copy the selected roles to the group page
        WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature( GROUP_ROLES_ID );
        String[ ] roleIds = prefs.getRoles();
        String[] dst = new String[roleIds.length];
        for (int i = 0; i < roleIds.length; i++)
        {
            dst[i] = roleIds[i];
        }
        selectedGroupPage.setPlaces(dst);
        selectedGroupPage.setTitle(title);
        selectedGroupPage.setLockDown(lockDown);
  
        if ( mode.equalsIgnoreCase("add") )
        	groupPageList.add(selectedGroupPage);

        ds.remove("_myworkplaceUserPagelistKey");
    }

    /**
     * Opens the group page designer
     */
    public void onDesign(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // capture submitted form data
        saveFormData(request, response);
        String pageId = request.getParameter( "id" );
        String url = getBasePath()  
        			+ "/portlets/GroupPageDesign.jsp?homePageMode=user&" 
        			+ ((pageId == null) ? "" : "pageId=" + WcmEncodingUtil.encodeURL(pageId) + "&")                	            	            
        	                 + "returnUrl" + "=" 
        	                 + WcmEncodingUtil.encodeURL(getEventUrl())    	                       
        	                 + "&" + "displayName" 
        	                 + "=" + WcmEncodingUtil.encodeLabel(title);
    	            // redirect the browser to the designer page
    	            response.sendRedirect(url);
    }

    /**
     * Stores the submitted form fields as module properties.
     */
    public void saveFormData(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // form fields

    	title = request.getParameter(wsName.toString(locale));
        if ( title != null )
            setModuleProperty( wsName.toString(), title );

        lockDown = request.getParameter(wsLockDown.toString(locale));
         if ( lockDown != null )
             setModuleProperty( wsLockDown.toString(), lockDown );

    }

    /**
     * Method for updating the local collection of groups when new groups
     * are added in the dialog.
     * 
     * @param groups the new collection of selected groups
     * @return String[]
     * @throws Exception
     */
    private String[] addGroups(String[] groups)
            throws Exception
        {
            WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            GranteeRef[ ] granteeRefs = (GranteeRef[ ])
            	adp.getClassProperty("GranteeList");

            // add new selections to the existing selections
            Set allGroups = new TreeSet();
            if (groups != null)
                allGroups.addAll(Arrays.asList(groups));
            if (granteeRefs != null)
            {
                for (int i = 0; i < granteeRefs.length; i++)
                {
                    GranteeRef granteeRef = granteeRefs[i];
                    String group = granteeRef.ShortName;
                    allGroups.add(group);
                }
            }
            String[] groupArray = new String[allGroups.size()];
            allGroups.toArray(groupArray);

            // return new collection
            return groupArray;
        }

    /**
     * Called to add the selected roles to the site preferences.
     *
     * @param request current servlet request
     * @param response current servlet response
     * @throws Exception on processing error
     */
    public void onAddRole(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        String featureId = request.getParameter("op");

        // get old roles
        WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature( featureId);
        String[ ] roles = prefs.getRoles();

        // add new selections to the existing selections
        String[ ] roleIds = request.getParameterValues("id");
        Set allRoles = new TreeSet();
        if (roles != null)
            allRoles.addAll(Arrays.asList(roles));
        if (roleIds != null)
        {
            for (int i = 0; i < roleIds.length; i++)
            {
                allRoles.add(roleIds[i]);
            }
        }
        String[] newRolesArray = new String[allRoles.size()];
        allRoles.toArray(newRolesArray);

        // update the site preferences
        prefs.setRoles(newRolesArray);
    }
    
    /**
     * Event handler that opens the access role selection popup
     */
    public void onAddSecurity(HttpServletRequest request, HttpServletResponse response) 
        throws Exception
    {
        saveFormData(request, response);

        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectRoles.jsp");
        url.addParameter( "selectEventTarget", getName() );
        url.addParameter( "selectEventName", "AddRole" );
        url.addParameter("selectUrl", getBaseUrl());
        url.addParameter( "returnUrl",  getBaseUrl());
        url.addParameter( "selectEventCommand", GROUP_ROLES_ID);
        // the chooser posts this page's form, so the roles reach this window and not the chooser's
        url.addParameter( "formName", settings.getFormName());
        url.addParameter( "windowIdMode",  "CREATE_POPUP" );

        String windowURL = url.toString();
        getController().openPopup( windowURL );
    }

    /**
     * Removes the selected group page.
     */
    public void onRemove(HttpServletRequest request, HttpServletResponse response) 
        throws Exception
    {
    
        if ( selectedGroupPage != null )
            groupPageList.remove(selectedGroupPage);
 
        getController().sendRedirect(constructReturnURL());
    }
    /**
     * Called to remove the selected role from the site preferences.
     *
     * @param request current servlet request
     * @param response current servlet response
     * @throws Exception on processing error
     */
    public void onRemoveRole(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {

        String roleId = request.getParameter("id");

        // get old roles
        WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature( GROUP_ROLES_ID);
        String[ ] oldRoles = prefs.getRoles();

        // remove the selected role
        Set allRoles = new HashSet();
        if (oldRoles != null)
            allRoles.addAll(Arrays.asList(oldRoles));

        allRoles.remove(roleId);

        String[] newRolesArray = new String[allRoles.size()];
        allRoles.toArray(newRolesArray);

        // update the site preferences
        prefs.setRoles(newRolesArray);
    }

    /**
     * Panel that renders hybrid ui module
     */
    protected class GroupPageSettingsInfo
        extends WcmUiModule
    {
        public void onStartPage(HttpServletRequest req, HttpServletResponse response)
            throws Exception
        {
            super.onStartPage(req, response);
        }

        public void render(Writer w)
            throws Exception
        {
            // form tag
            w.write(getEventFormTag(null));

            // event form fields
            w.write(getEventFormFields());

            WcmPreferenceSetting s = new WcmPreferenceSetting();
            s.setRequiredFieldColumn(true);

            // render settings
            {
                // navigation section
                w.write("<tr>\n");
                w.write("<td>\n");

                // main header
                s.renderMainHeader(w, wsHeader);

                // begin settings table
                s.renderStartTable(w);

                 // missing required property warning
                 s.setRequiredField(true);

                // title 
                s.setDescriptionColumnText(wsName);
                s.setTextBoxValue(title == null ? "" : title);
                s.setInputFieldName(wsName.toString(locale));
                s.render(w);

                // lock down list box
                s.setRequiredField(false);
                s.setDescriptionColumnText(wsLockDown);
                s.addListBoxItem(wsYes, TRUE_STRING);
                s.addListBoxItem(wsNo, FALSE_STRING);
                s.setDefaultColumnText(wsNo);
                s.setSelectedListBoxItem(lockDown);
                s.setInputFieldName( wsLockDown.toString( locale ) );
                s.render( w );

                // Design Pages
                s.setRequiredField(true);
                s.setRenderTextArea(true);
                // create navigation url that opens edit Design dialog
                WcmUiModule ui = (WcmUiModule) getParent();
                String url = "<a href="
                        + ui.getFormSubmitUrl(getFormName(), "Design", null)
                        + ">"
                        + wsDesignPage.toString(locale)
                        + "</a>";
                s.setDescriptionColumnText(url, false);
                if ( ds != null )
                {
                	List groupPagePageList = (List) ds.getValue( "_myworkplaceUserPagelistKey" );
                    StringBuffer buf = new StringBuffer(200);
                    if ( groupPagePageList != null )
                    {
                        // group pages
                        for (Iterator it = groupPagePageList.iterator(); it.hasNext();)
                        {
                            PrefPortalPage multiHomePage = (PrefPortalPage) it.next();
                            String eventUrl = ui.getFormSubmitUrl(getFormName(), "Design",
                            		"id=" + multiHomePage.getId());
                            if (buf.length() > 0)
                                buf.append("<br>");
                            buf.append("<img src='images/type/GenericDocument16.gif' height='16' width='16' align='bottom' /> ");
                            buf.append(" <a href=\"" + eventUrl + "\" class='wcmLink'>" + multiHomePage.getLabel() + "</a>");
                        }
                        s.setAdditionalHtml(buf.toString());
                    }
                    s.setTextBoxValue(buf.toString());
                }
                s.setInputFieldName( wsDesignPage.toString( locale ) );
                s.render(w);

                // Access role
                s.setRequiredField(true);
                s.setRenderTextArea(true);

                // create navigation url that opens the role selection dialog
                url = "<a href="
                        + ui.getFormSubmitUrl(getFormName(), "AddSecurity", null)
                        + ">"
                        + wsSelectRoles.toString(locale)
                        + "</a>";
                s.setDescriptionColumnText(url, false);
                // extract roles from state preferences
                WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature(GROUP_ROLES_ID);
                String[ ] roleIds = prefs.getRoles();

                // update multi-line input field with role names of ids
                StringBuffer buf = new StringBuffer(200);
                if (roleIds != null && roleIds.length > 0)
                {
                    for (int i = 0; i < roleIds.length; i++)
                    {
                        String eventUrl = ui.getFormSubmitUrl(getFormName(), "RemoveRole",
                            "id=" + roleIds[ i ]);
                        if (i != 0)
                        {
                            buf.append("<br>");
                        }
                        buf.append("<img src='images/type/Group32.gif' height='16' width='16' /> ");
                        buf.append(roles.getRoleName(roleIds[ i ]));
                        buf.append(" <a href=\"" + eventUrl + "\" class='wcmLink'>" + wsRemoveGroup.toString(locale) + "</a>");
                    }
                    s.setAdditionalHtml(buf.toString());
                }
                s.setTextBoxValue(buf.toString());
                s.setInputFieldName(wsSelectRoles.toString(locale));

                s.render(w);

                // end of settings area
                s.renderEndTable(w);
                s.renderSpacer(w);
                w.write("</td>\n");
                w.write("</tr>\n");

            }  // end render settings

            w.write("</form>\n");

        }  // end render method

        // form name for this module
        public String getFormName()
        {
            return "GroupPageSettingsForm";
        }
    }  // end GroupPageSettingsInfo class

    /**
     * Called to exit from the Group Page Settings dialog.
     *
     * @param request current servlet request
     * @param response current servlet response
     * @throws Exception on processing error
     */
    public void onExit(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {

        getController().sendRedirect(constructReturnURL());
        WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature( GROUP_ROLES_ID);
        prefs.setRoles(null);
    }

    /**
     * Calculate the return URL after leaving this operation.
     *
     * @return String
     * @throws Exception on processing error
     */
    protected String constructReturnURL()
        throws Exception
    {
        if (returnUrl == null || returnUrl.length() == 0)
        returnUrl = (String) getModuleProperty( "returnUrl" );

        return returnUrl;
    }

    /**
     * Override
     */
    public boolean isModified()
    {
   		if (mode.equalsIgnoreCase("select"))
        	return true;
   		else
        	return true;
    }

    /**
     * Determine if the Apply button is required for the operation. 
     *
     * @return <code>true</code> if buttons displayed, otherwise <code>false</code>
     * @throws Exception on failure
     */
    public boolean isApplyButtonRequired()
        throws Exception
    {
        return false;
    }

    /**
     * Override
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
    	WcmSitePrefs.RestrictedFeature prefs = state.getRestrictedFeature(GROUP_ROLES_ID);
        prefs.setRoles(null);
    }

    /**
     * Copy settings to state preferences
     */
    private static void copySettings(WcmSitePrefs source, WcmSitePrefs target)
    {
        // restricted features privileges
        Map pages = target.getRestrictedFeatureMap();
        pages.clear();
        pages.putAll(source.getRestrictedFeatureMap());

        // designer tools flag
        target.setShowDesignerTools(source.getShowDesignerTools());

        // group roles id/index
        WcmSitePrefs.RestrictedFeature sourcePrefs = source.getRestrictedFeature( GROUP_ROLES_ID);
        WcmSitePrefs.RestrictedFeature targetPrefs = target.getRestrictedFeature( GROUP_ROLES_ID);
        targetPrefs.setRoles(sourcePrefs.getRoles());

        // page order
        target.setPageOrder(source.getPageOrder());
    }

    /**
     * Returns a parameter value from the module properties, falling back
     * to the page parameters and caching the result.
     */
    protected String getValueFromParameter( String parameterName )
        throws Exception
    {
        // look for a module property
        String value = (String) this.getModuleProperty( parameterName );
        if ( value == null )
        {
            // try to extract value from query string
            value = controller.getPageParameterString(parameterName);
            // set in module property
            this.setModuleProperty( parameterName, value );
        }

        return value;
    }

    public void cleanup()
        throws Exception
    {
        if ( ds == null )
            ds = getController().getDataStore();

        ds.remove("homePageSettings");
        ds.remove("homePagePortletsList");
        ds.remove("_myworkplaceUserPagelistKey");

        setModuleProperty( wsName.toString(), null );
        setModuleProperty( wsLockDown.toString(), null );
        setModuleProperty( "homePageMode", null );
        setModuleProperty( "groupId", null );

        // parent method
        super.cleanup();
    }
}
