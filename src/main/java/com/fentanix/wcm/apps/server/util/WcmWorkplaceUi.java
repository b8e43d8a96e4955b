package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.ui.WcmWorkplaceHeader;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Workplace UI object to render the Headers for the Workplace application. 
 * 
 * This class allows WCM programmers to render headers with Workplace custom 
 * elements if WcmWorkplaceHeader is the App Server module for the current page state. 
 */
public class WcmWorkplaceUi extends WcmUi 
{
    
    /**
     * Display labels for the header tabs; the *_TAB_ID strings below identify the same tabs.
     */
    public static final WcmString HOME_TAB = new WcmString("server.WcmWorkplaceUi.homePage", "My Workplace");
    public static final WcmString TASKS_TAB = new WcmString("server.WcmWorkplaceUi.tasks", "Tasks");
    public static final WcmString BROWSE_TAB = new WcmString("server.WcmWorkplaceUi.browse", "Browse");
    public static final WcmString SEARCH_TAB = new WcmString("server.WcmWorkplaceUi.search", "Search");
    public static final WcmString MY_SEARCH_TAB = new WcmString("server.WcmWorkplaceUi.mySearch", "My Search");
    public static final WcmString AUTHOR_TAB = new WcmString("server.WcmWorkplaceUi.author", "Author");
    public static final WcmString ADMIN_TAB = new WcmString("server.WcmWorkplaceUi.admin", "Admin");
    public static final WcmString SHORTCUTS_TAB = new WcmString("server.WcmWorkplaceUi.shortcuts", "Shortcuts");
    public static final WcmString HELP = new WcmString("server.WcmWorkplaceUi.help", "Help");
    
    
    public final static String HOME_TAB_ID = "home";
    public final static String TASKS_TAB_ID = "tasks";
    public final static String BROWSE_TAB_ID = "browse";
    public final static String SEARCH_TAB_ID = "search";
    public final static String MY_SEARCH_TAB_ID = "mySearch";
    public final static String AUTHOR_TAB_ID = "author";
    public final static String ADMIN_TAB_ID = "admin";    
    /**
     * The shortcuts tab uses the id "favorites", which differs from its label key.
     */
    public final static String SHORTCUTS_TAB_ID = "favorites";



   /**
    * Render the page header with the default 
    * Workplace-defined headings and custom Options menu.
    * This render method does not render a custom heading.
    * The topic can also be left empty for no help link.
    * Calling this method is the same as "renderHeaders(request, w, false, null, topic)"
    * @param request Servlet request
    * @param w Writer to write the HTML to 
    * @param topic topic ID for the online help.
    */
    public static void renderHeaders(HttpServletRequest request, Writer w, 
                                     WcmString topic) throws Exception 
    {        
        // No window helper and no custom heading; a null or empty topic gives no help link.
        renderHeaders(request, w, false, null, topic);
    }

    
   /**
    * Render the page header with the default 
    * Workplace-defined headings and custom Options menu.
    * This render method does not render a custom heading.
    * You can tell the header to render a "Window" link to create a window
    * menu that allows the user to navigate through multiple open windows.
    * Calling this method is the same as "renderHeaders(request, w, includeWindowHelper, null, null)"
    * @param request Servlet request
    * @param w Writer to write the HTML to 
    * @param includeWindowHelper true to render a "Window" link for window navigation 
    */
    public static void renderHeaders(HttpServletRequest request, Writer w, 
                                     boolean includeWindowHelper) throws Exception 
    {        
        // Neither a heading nor a help topic is passed.
        renderHeaders(request, w, includeWindowHelper, null, null);
    }

    
   /**
    * Render the page header with the default 
    * Workplace-defined headings and custom Options menu.
    * You can tell the header to render a "Window" link to create a window
    * menu that allows the user to navigate through multiple open windows.
    * Calling this method is the same as "renderHeaders(request, w, includeWindowHelper, null, topic)"
    * @param request Servlet request
    * @param w Writer to write the HTML to 
    * @param includeWindowHelper true to render a "Window" link for window navigation 
    * @param topic topic ID for the online help.
    */
    public static void renderHeaders(HttpServletRequest request, Writer w, 
                                     boolean includeWindowHelper, 
                                     WcmString topic) throws Exception 
    {
        // Passes a null heading, so only the default Workplace headings appear.
        renderHeaders(request, w, includeWindowHelper, null, topic);
    }
    
    
   /**
    * Render the page header with the supplied 
    * heading and custom Options menu.
    * You can tell the header to render a "Window" link to create a window
    * menu that allows the user to navigate through multiple open windows.
    * @param request Servlet request
    * @param w Writer to write the HTML to 
    * @param includeWindowHelper true to render a "Window" link for window navigtion 
    * @param heading heading to be displayed in the title bar
    * @param topic topic ID for the online help.
    */
    public static void renderHeaders(HttpServletRequest request, Writer w, 
                                     boolean includeWindowHelper, 
                                     WcmString heading, WcmString topic) throws Exception 
    {
        // The header module must be non-null; a null one passes the instanceof test as false and
        // then fails with NullPointerException at renderJSP.
        WcmHeaderModuleInterface headerModule = getHeaderModule(request);
        // Only a WcmWorkplaceHeader receives the window helper flag, heading and topic. Any other
        // header module renders with its own settings and ignores these arguments.
        if (headerModule instanceof WcmWorkplaceHeader) {
            WcmWorkplaceHeader workplaceHeader = (WcmWorkplaceHeader)headerModule;
            // Set before renderJSP so the rendered header reflects these values.
            workplaceHeader.setIncludeWindowHelper(includeWindowHelper);
            workplaceHeader.setHeading(heading, topic);
        }
        headerModule.renderJSP(w);
    }

}
