package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.PortletUtil;
import com.fentanix.wcm.apps.server.util.prefs.PrefsRegisteredPortlet;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This operation supports the special operations required for building the:
 *      o   Portlets section of the Site Preference operation's jsp page.
 */
public class PrefPortletSettingsOperation  extends WcmWorkplaceLayoutModule
{
    // CONSTANTS
    private static final WcmString wsPortletSettings = new WcmString(
            "server.PrefPortletSettingsOperation.portletSettings",
            "Portlet Settings" );

    private static final WcmString wsTitle = new WcmString(
            "server.PrefPortletSettingsOperation.Title",
            "Title" );

    private static final WcmString wsPortletServlet = new WcmString(
            "server.PrefPortletSettingsOperation.PortletServlet",
            "Portlet Servlet" );

    private static final WcmString wsImageURL = new WcmString(
            "server.PrefPortletSettingsOperation.ImageURL",
            "Portlet Image URL" );

    private static final WcmString wsImageURLExample = new WcmString(
            "server.PrefPortletSettingsOperation.ImageURLExample",
            "e.g. myPortlet/browse.gif" );

    private static final WcmString wsPortletServletExample = new WcmString(
            "server.PrefPortletSettingsOperation.PortletServletExample",
            "e.g. myPortlet" );

    private static final WcmString wsDescription = new WcmString(
            "server.PrefPortletSettingsOperation.Description",
            "Description" );

    private static final WcmString wsPageTitle = new WcmString(
            "server.PrefPortletSettingsOperation.pageTitle",
            "Site Preferences" );

    private static final WcmString wsAccept = new WcmString(
            "server.PrefPortletSettingsOperation.accept",
            "To proceed with changes, click {0}Accept{1}" );

    private static final WcmString wsClose = new WcmString(
            "server.PrefPortletSettingsOperation.close",
            "To exit Portlet Settings, click {0}Close{1}" );
    
    // Operation parameters
    protected String eventUrl;
    protected String returnUrl;
    
    // Controls
    protected PortletSettingsInfo portletSettings; 
    protected WcmTextLinksBar linksBar;
    
    // persistable variables
    protected String title = "";
    protected String portletServlet = "";
    protected String imageURL = "";
    protected String description = "";
    protected String mode = "add";
    
    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;
    protected List registerPortletsList;
    protected PrefsRegisteredPortlet selectedPortlet;

    private static final String TITLE = "title";
    private static final String CONTENT_URL = "contentUrl"; // we use to save the portlet servlet information also
    private static final String IMAGE_URL = "imageUrl";
    private static final String DESCRIPTION = "description";

    public void initialize() throws Exception
    {
        WcmController controller = getController();
        config = (WcmWorkplaceConfig)controller.getConfiguration();
        sitePrefs = config.getSitePrefs();
        WcmDataStore ds = controller.getDataStore();
        registerPortletsList = (List)ds.getValue("registerPortletsList");
        
        // if starting new pages, get parameters
        String command = controller.getPageParameter("op");
        if(command != null && command.equals("startWizard"))
        {
            returnUrl = controller.getPageParameter("returnUrl");
            setModuleProperty("returnUrl", returnUrl);
            
            String temp = controller.getPageParameter("homePageMode");
            if(temp != null)
            {
                mode = temp;
            }
                
            if(mode.equalsIgnoreCase("select"))
            {
                String id = controller.getPageParameter("id");
                if(id != null) 
                {
                    Iterator it = registerPortletsList.iterator();
                    while(it.hasNext())
                    {
                        PrefsRegisteredPortlet rp = (PrefsRegisteredPortlet)(it.next());
                        if(rp.getId().equalsIgnoreCase(id))
                        {
                            title = rp.getTitle().getResource(locale);
                            setModuleProperty(TITLE, title);
                            
                            // because we want to save the portlet servlet information in the contentUrl, which will be in the content url list.
                            portletServlet = rp.getPortletServlet();
                            setModuleProperty(CONTENT_URL, portletServlet);
                            imageURL = rp.getImageURL();
                            setModuleProperty(IMAGE_URL, imageURL);
                            description = rp.getDescription().getResource(locale);
                            setModuleProperty(DESCRIPTION, description);
                            selectedPortlet = rp;
                        }   
                    }
                }
            }
        }
                
        
        // initialize layout
        setOperationTitle(wsPageTitle);
        setMode(OPERATION_MODE);

        // init the main editor
        portletSettings = new PortletSettingsInfo();
        addModule(portletSettings, "portletSettings");

        // get the control bar ready
        linksBar = new WcmTextLinksBar();
        addModule(linksBar, "TextLinksBar");
        
        // Accept / Close behavior
        String url = this.getFormSubmitUrl( portletSettings.getFormName(), 
                                            "Accept",
                                            null );
        linksBar.addItem(wsAccept.toString(locale), url);
        url = this.getEventUrl("Close");
        linksBar.addItem(wsClose.toString(locale), url);
        
        super.initialize();
    }
    
    public void onAccept( HttpServletRequest request, 
                          HttpServletResponse response ) throws Exception
    {
        // validate and place in module
        // First Validate the htmlproperties, save and reloop to redisplay html
        String reqValues = "";
        title = request.getParameter(TITLE);

        // ensure title is never larger then 32 characters
        if (title != null && title.length() > 32) {
            // create WcmException and redirect
            WcmException e = new WcmException(
                    locale, "server.PrefPortletSettingsOperation.titleTooLong",
                    "Title field is restricted to a maximum of 32 characters.");
            getController().setException(e, false);
            response.sendRedirect(getBasePath() + "/WcmError.jsp");
            return;
        }
        
        // Assert that title is filled in
        setModuleProperty(TITLE, title);
        if (title == null || title.length() == 0)
        {
            reqValues = reqValues + wsTitle.toString();
        }
        
        portletServlet = request.getParameter("portletServlet");
        if(portletServlet == null || portletServlet.length() == 0)
        {
            // add delimeter each time except the first
            reqValues = reqValues + (reqValues.length() == 0 ? "" : ", " );
            reqValues = reqValues + wsPortletServlet.toString();
        }
        // because we want to save the portlet servlet information in the contentUrl, which will be in the content url list.
        setModuleProperty(CONTENT_URL, portletServlet);
        
        imageURL = request.getParameter("imageUrl");
        // we will not check for imageURL since it is not a required field
        setModuleProperty(IMAGE_URL, imageURL); 
        
        description = request.getParameter("description");
       
        //ensure description is never larger then 512 characters
        if (description.length() > 512) {
            // create WcmException and redirect
            WcmException e = new WcmException(
                    locale, "server.PrefPortletSettingsOperation.descriptionTooLong",
                    "Description field is restricted to a maximum of 512 characters.");
            getController().setException(e, false);
            response.sendRedirect(getBasePath() + "/WcmError.jsp");
            return;
        }
        // we will not check for description since it is not a required field
        setModuleProperty(DESCRIPTION, description);

        if(reqValues.length() > 0)
        {
            // create WcmException and redirect
            WcmException e = new WcmException( locale,
                 "server.PrefPortletSettingsOperation.multipleRequiredProps",
                 "PortletSettings.validate: The following Required Properties were not set:<br>{0}", reqValues );
            getController().setException(e, false);
            response.sendRedirect(getBasePath() + "/WcmError.jsp");
            return;
        }
        else    // no errors, do the Save
        {
            addToSitePreference();
        }
        
        cleanUp();
        getController().sendRedirect((String)getModuleProperty("returnUrl"));
    }
    
    /**
     * Cleanup some of the module varaiable so that next time the property are not cached.
     * @throws Exception
     */
    private void cleanUp() throws Exception {
        // cleanup the module property we used
        setModuleProperty(PrefPortletSettingsOperation.TITLE, null);
        setModuleProperty(PrefPortletSettingsOperation.CONTENT_URL, null);
        setModuleProperty(PrefPortletSettingsOperation.IMAGE_URL, null);
        setModuleProperty(PrefPortletSettingsOperation.DESCRIPTION, null); 
    }
    
    /**
     * add the temp properties to the site preference
     */
    protected void addToSitePreference() throws Exception
    {
        // If we aren't adding a new Portlet, we are modifying 
        if (mode.equalsIgnoreCase("add") != true && selectedPortlet == null)
        {
            return;
        }
        if (mode.equalsIgnoreCase("add") == true)
        {
            selectedPortlet = new PrefsRegisteredPortlet();
            selectedPortlet.setTitle(new PrefsLabel());
            selectedPortlet.setDescription(new PrefsLabel());
        }
        
         // Title
        PrefsLabel titleLabel = selectedPortlet.getTitle();
        titleLabel.setResource(locale, title);
        
        // Description
        PrefsLabel descriptionLabel = selectedPortlet.getDescription();
        descriptionLabel.setResource(locale, description);
        
        // add url properties
        selectedPortlet.setPortletServlet(portletServlet);
        selectedPortlet.setImageURL(imageURL);
        
        // if this is an add (not a modify of an existing portlet), add the portlet to the register list.
        if (mode.equalsIgnoreCase("add") == true)
        {
            selectedPortlet.setId(PortletUtil.generateID());
            registerPortletsList.add(selectedPortlet);
            selectedPortlet = null;        
        }
    }
    
    /**
     * onUnregister
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void onUnregister( HttpServletRequest request, 
    	                      HttpServletResponse response ) throws Exception
    {
        //remove from site preference
        if (selectedPortlet != null)
            registerPortletsList.remove(selectedPortlet);
        cleanUp();
        getController().sendRedirect((String)getModuleProperty("returnUrl"));
    }
    
    public void onClose( HttpServletRequest request, 
                         HttpServletResponse response ) throws Exception
    {
        // cleanup the module property we used
        cleanUp();
        getController().sendRedirect((String)getModuleProperty("returnUrl"));
    }

    /**
     * We are modified if the mode is add
     */
    public boolean isModified()
    {
        if (mode.equalsIgnoreCase("select") == true)
        {
            return (title.equals(selectedPortlet.getTitle().getResource(locale)) != true)
                || (portletServlet.equals(selectedPortlet.getPortletServlet()) != true)
                || (imageURL.equals(selectedPortlet.getImageURL()) != true)
                || (description.equals(selectedPortlet.getDescription().getResource(locale)) != true);
        }
        return true;
    }
    
    /**
     * This operation simply redirects.  No page-level apply
     */
    public boolean isApplyButtonRequired() throws Exception
    {
        return false;
    }

    /**
     * use accept method to process
     */
    public void panelFinish( HttpServletRequest request, 
    	                     HttpServletResponse response ) throws Exception
    {
        // do nothing
    }
    
    /**
     * ---------------------------------------------------------------
     * WcmUiModule
     */
    protected class PortletSettingsInfo extends WcmUiModule
    {
        /**
         * JSP page needs access to module methods
         */
        public void onStartPage( HttpServletRequest request, 
                                 HttpServletResponse response ) throws Exception
        {
            super.onStartPage(request, response);
        }

        /**
         * render portlet settings table
         * 
         * @param w
         * @throws Exception
         */
        public void render( Writer w ) throws Exception
        {
            w.write(getEventFormTag(null));
            
            WcmPreferenceSetting s = new WcmPreferenceSetting(locale);
            // handle the required "*" column
            s.setRequiredFieldColumn(true);
            
            // render greeting
            s.renderMainHeader(w, wsPortletSettings);
            
            // render the settings table
            s.renderStartTable(w);

            // Title field
            s.setRequiredField(true); 
            s.setDescriptionColumnText(wsTitle);
            WcmModuleInterface parent = getParent();
            s.setTextBoxValue( parent.getModuleProperty(TITLE) == null ? ""
                             : (String)parent.getModuleProperty(TITLE) );
            s.setInputFieldName(TITLE);  
            s.render(w);

            // Portlet Servlet field
            s.setRequiredField(true); 
            s.setDescriptionColumnText(wsPortletServlet);
            s.setAdditionalText(wsPortletServletExample.toString(locale));
            s.setTextBoxValue( parent.getModuleProperty(CONTENT_URL) == null ? ""
                             : (String)parent.getModuleProperty(CONTENT_URL) );
            s.setInputFieldName("portletServlet");  
            s.render(w);
            
            // Image URL field
            s.setRequiredField(false); 
            s.setDescriptionColumnText(wsImageURL);
            s.setAdditionalText(wsImageURLExample.toString(locale));
            s.setTextBoxValue( parent.getModuleProperty(IMAGE_URL) == null ? ""
                             : (String)parent.getModuleProperty(IMAGE_URL) );
            s.setInputFieldName("imageUrl");  
            s.render(w);
            
            // description field
            s.setRequiredField(false); 
            s.setDescriptionColumnText(wsDescription);
            s.setTextBoxValue( parent.getModuleProperty(DESCRIPTION) == null ? ""
                             : (String)parent.getModuleProperty(DESCRIPTION) );
            s.setRenderTextArea(true);
            s.setInputFieldName("description");  
            s.render(w);
            
            // Render the end of table
            s.renderEndTable(w);
            
            // close the preference setting table with a spacer
            s.renderSpacer(w);

            w.write("</form>\n");
        }

        /**
         * Used by the WcmUiModule structure
         */
        public String getFormName()
        {
            return "portletSettingsForm";
        }
    }

}
