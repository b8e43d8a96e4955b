package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmSystem;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This interface defines the various operations supported by WCM Controller.
 */
public interface WcmControllerBehaviorInterface {
	
	 /**
	  * Method that configures the page. 
	  * @param context			ServletContext for the request
	  * @param request          The HTTP request (and event parameter values)
	  * @param includeDefaults  Whether to include defaults
	  * @throws Exception
	  */
    void configurePage(ServletContext context, HttpServletRequest request, boolean includeDefaults)
			throws Exception;
    
    /**
     * Method that is called to reconfigure the header module. 
     * @throws Exception
     */
    void configureHeaderModule() throws Exception;

    /**
     * Method that is called to configure any data providers.
     * @throws Exception
     */
    void configureDataProviders() throws Exception;
    
    /**
     * Method that returns the header module used by the controller.
     * @return WcmHeaderModule instance.
     */
    WcmHeaderModuleInterface getHeaderModule() ;
    
    /**
     * Method that returns the name of the bootstrap page.
     * @return Name of the bootstrap page.
     */
    public String getBootstrapPage();
    
    /**
     * Method that returns the name of the home page for the application.
     * @return Name of the home page for the application.
     * @throws Exception
     */
    public String getConfiguredHome() throws Exception;
    
    /**
     * Method that gets the default page.
     * @return Default page.
     * @throws Exception
     */
    public String getDefaultPage() throws Exception;
    
    /**
     * Method that returns the name of the error page for the application.
     * @return Error page name.
     * @throws Exception
     */    
    public String getErrorPage() throws Exception;
    
    /**
     * Method that determines the name of the sign in page. 
     * @return Sign in page name.
     */
    public String getSignInPage();
    
    /**
     * Method that returns a vector of routers that are checked for
     * static mappings when a page event occurs.
     * @return a vector of routers that are checked for static mappings when a page event occurs.
     * @throws Exception
     */
    public Vector getRouters()throws Exception ;
    
    /**
	 * Initializes static method classes.
	 * Calls the initializeStaticClasses() method of any classes that 
	 * implement the StaticInitializerInterface.
	 */
    public void initializeStaticClasses() throws Exception;

    /**
	 * Determines whether this controller is being used to bootstrap
	 * the environment.
	 * 
	 * @return true if bootstrapping, otherwise false
	 */
	boolean isBootstrapRequired();   
	
    /**
     * A method that gets called to check if a static event is a
     * controller event.
     * 
     * @param eventName
     *            the name of the event to be checked
     * @return true if the event is a controller event
     */
	public boolean isControllerEvent(String eventName);
	
    /**
     * A method that gets called to check if a static event is a
     * pre-authentication controller event.
     * 
     * @param eventName
     *            the name of the event to be checked
     * @return true if the event is a pre-authentication controller event
     */
	public boolean isPreControllerEvent(String eventName);
    
    /**
     * Method that determines whether the specified home name represents a valid home value.
     * @param home Home name to test.
     * @return TRUE if the home value is valid; FALSE otherwise.
     * @throws Exception
     */
    public boolean isValidHome(String home)throws Exception ;
    
    /**
     * Method that determines if the specified page is one of the sticky pages.
     * @param page The page to be checked.
     * @return True if the page is considered sticky; false otherwise.
     */
	public boolean isStickyPage(String page);
    
    /**
     * Method that sets the locale.
     * @param locale The new locale.
     */
	public void setLocale(Locale locale) throws Exception ;
    
	/**
	 * Retrieves the configuration reference
	 * @return 
	 * 			The configuration reference
	 */
	public WcmConfigurationInterface getConfiguration() throws Exception;
	
	/**
	 * Retrieves the sign in policy reference
	 * @return 
	 * 			The signin policy reference
	 */
	public WcmSignInPolicyInterface getSignInPolicy() throws Exception;
	
	/**
	 * @return the userInfoImpl instance.
	 */
	public WcmUserInformationInterface getUserInfo() throws Exception;
	
	/**
	 * @return the systemInfoImpl instance.
	 */
	public WcmSystem getSystemInfo() throws Exception;
    
}
