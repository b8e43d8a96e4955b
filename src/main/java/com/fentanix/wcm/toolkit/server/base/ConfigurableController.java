package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmSSLInfo;
import com.fentanix.wcm.toolkit.server.util.prefs.AllControllerPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.ControllerPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.HomePagePrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmBuildStamp;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ConfigurableController extends WcmController
{
   private WcmConfigurationInterface baseConfiguration;   // The base configuration
   protected String controllerConfigName = "default";     // config name for p8controller.xml
   private ControllerPrefs controllerPrefs = null;        // controller prefs object
   protected static AllControllerPrefs p8ControllerPrefs = null;
   protected static boolean attemptedLoadingP8ControllerPrefs = false;

   /* This key is used to get the base configuration from the dataStore. */
   protected static final String BASE_CONFIGURATION_KEY =
                                    "global.WcmController.baseConfiguration";

    // L10N messages
   private static final WcmString p8ControllerLoadFailed =
           new WcmString("toolkit.ConfigurableController.p8ControllerLoadFailed",
                   "Error whihle loading p8controller.xml with exception: {0} - {1}.  See error output for stack trace.");

   private static final WcmString p8ControllerConfigNotFound =
           new WcmString("toolkit.ConfigurableController.p8ControllerConfigNotFound",
                   "p8controller.xml could not be found.");


    public ControllerPrefs getControllerPrefs()
    {
       // The prefs file is loaded at most once for all controllers, because the flag is static and
       // set before loading. If loading throws, the flag stays set, so later calls never retry and
       // hit the not-found error below instead.
       synchronized( ConfigurableController.class )
       {
       if( !ConfigurableController.attemptedLoadingP8ControllerPrefs && application != null )
       {
          ConfigurableController.attemptedLoadingP8ControllerPrefs = true;
          AllControllerPrefs.registerP8ControllerPrefsClasses();
          try
          {
              // Needs a ServletContext, which is why configurePage assigns application before the
              // first call here.
              InputStream in
                        = application.getResourceAsStream("/WEB-INF/p8controller.xml");
              ConfigurableController.p8ControllerPrefs = AllControllerPrefs.getP8Prefs(in);
          }
          catch(Exception e)
          {
              throw new RuntimeException(
                       p8ControllerLoadFailed.toString(e.getClass(), e.getLocalizedMessage()), e);
          }
       }
       }

       // controllerPrefs is cached per instance. Once it is set, changing controllerConfigName has
       // no effect on this controller.
       if((p8ControllerPrefs != null) && (controllerPrefs == null))
       {
           // try to load a config based on what is passed in
           controllerPrefs = p8ControllerPrefs.getControllerPrefs(controllerConfigName);
       }
       else if(p8ControllerPrefs == null)
       {
           // Reached whenever the shared prefs did not load, including the case where application
           // was still null on the first call. Callers' null checks cover only a config name that
           // finds no entry.
           throw new RuntimeException(
                   p8ControllerConfigNotFound.toString());
       }
       return controllerPrefs;
    }

    public void setControllerConfigName(String configName)
    {
        // Only takes effect if set before the first getControllerPrefs call on this instance.
        controllerConfigName = configName;
    }

    public String getControllerConfigName()
    {
        return controllerConfigName;
    }

    public void configurePage(ServletContext application, HttpServletRequest request,
      long windowIdMode)
    throws Exception
    {
      // Must come before getControllerPrefs, which reads application to locate p8controller.xml.
      this.application = application;

      ControllerPrefs controllerPrefs = getControllerPrefs();

      // if we are ignoring FormFilter credentials, remove their passed credential bean
      if (controllerPrefs != null && controllerPrefs.ignoreFilterCredentials())
         request.removeAttribute("aeToolkit.credentialsBean");

      // The credentials attribute is removed before this call so the super-class never sees it
      // when the prefs ignore filter credentials.
      super.configurePage(application, request, windowIdMode);

      // if we have controller prefs, look for requires signin boolean
      if( controllerPrefs != null )
      {
          // Assigned after super.configurePage, so the prefs value is the one left in
          // loginEnabled.
          this.loginEnabled = controllerPrefs.getSignInRequired();
      }
    }
    /**
    * If a header module has been specified using a p8controller.xml, register
    * that header module. Otherwise, call the super-class method.
    **/
    public void configureHeaderModule()
    throws Exception
    {
       if (getControllerPrefs() != null)
       {
          // The configured class needs a public no-argument constructor. The cast fails if it is
          // not a WcmHeaderModuleInterface.
          WcmHeaderModuleInterface hm =
             (WcmHeaderModuleInterface)this.getControllerPrefs().
                getHeaderModuleClass().newInstance();
          this.registerModule(hm);
          hm.setBuildInfo( "per450.268",
             WcmBuildStamp.buildDate.toString( this.getClientLocale() ),
             WcmBuildStamp.companyCopyrightString.toString( this.getClientLocale() ));
       }
       else
       {
          super.configureHeaderModule();
       }
    }

    /**
    * Determine if the specified event is a pre-controller event. This means
    * that it must be processed before getting an attribute service or any
    * other objects which require authentication.
    *
    * Template developers can add pre-controller events during configuration.
    * Events must be pre-controller events if the framework and/or controller
    * needs to execute before authentication.
    **/
    public boolean isPreControllerEvent(String action)
    {
      // If a p8controller.xml has be specified and if event is specified in
      // the p8controller.xml file, return true
      if ((getControllerPrefs() != null) &&
          (getControllerPrefs().isPreControllerEvent(action)))
      {
         // Prefs events are checked first. A match there is enough, even if the event was never
         // registered.
         return true;
      }

      else
         // Otherwise, check the registered pre-controller events.
         return this.preControllerEvents.containsKey(action);
    }

    /**
    * Determine if the specified event is a controller event.
    *
    * Template developers can add controller events during configuration.
    **/
    public boolean isControllerEvent(String action)
    {
      // If a p8controller.xml has been specified and the event is specified in
      // the p8controller.xml, return true
      if ((getControllerPrefs() != null) &&
          (getControllerPrefs().isControllerEvent(action)))
      {
         return true;
      }

      else
         // Otherwise, check the registered controller events.
         return this.controllerEvents.containsKey(action);

    }

    /**
    * Determine whether a home keyword is a valid key in p8controller.xml. If
    * no p8controller.xml can be found, return false.
    **/
    public boolean isValidHome(String keyword)
    throws Exception
    {
       // Returns false when no controller prefs are found for controllerConfigName.
       return ((this.getControllerPrefs() != null) ?
          this.getControllerPrefs().isValidHome(this.isGuest(), keyword) : false);
    }

    /**
    * Get the sign-in class using reflection to create an instance of the
    * class.
    **/
    public WcmSignInPolicyInterface getSignInPolicy()
    throws Exception
    {
       // The policy is built once and then reused on later calls.
       if (signInPolicy == null)
       {
          /* If a p8controller.xml has NOT been specified, call the
           * super-class method and return. */
          if (this.getControllerPrefs() == null)
          {
             return super.getSignInPolicy();
          }


          /* Get the class and the class attributes. */
          String guestUser = null;
          WcmSSLInfo ssl = new WcmSSLInfo(this.bootstrap.getSSLInfo(),
             this.dataStore);
          Class policyClass = this.getControllerPrefs().getSignInPolicyClass();

          /* Get the guest user if it is allowed. */
          if (this.bootstrap.getAllowGuest())
          {
             guestUser = this.bootstrap.getGuestUser();
          }

          // before using newInstance, lets verify that this class is
          // an instance of the signInPolicyInterface
          Class testClass = WcmSignInPolicyInterface.class;
          // Checked before instantiating so a misconfigured class yields a localized WcmException
          // instead of a ClassCastException.
          if (!(testClass.isAssignableFrom(policyClass)))
          {
             // can't use the class they specified if it isn't the interface!
             Locale locale = getClientLocale();
             throw new WcmException( locale, "toolkit.WcmController.notSignInPolicyInterface",
                "The class named {0} does not implement WcmSignInPolicyInterface",
                policyClass.getName() );
          }
          else    // it implements the interface, so we can instantiate
          {
             // If the signInPolicy has a constructor that takes the
             // controller class instance, use it. Otherwise, create the
             // class instance using an empty constructor.
             Class paramList[] =
                { WcmController.class,
                  String.class,
                  String.class,
                  String.class,
                  Vector.class,
                  String.class
                };

             Constructor c = null;
             try
             {
                c = policyClass.getConstructor( paramList );
             }
             catch(NoSuchMethodException e)
             {
                // use the empty constructor below
             }
             if (c != null)
             {
                // Order and types must match paramList above: controller, protocol, decoded SSL
                // host, guest user (null unless guests are allowed), a null Vector, and the
                // bootstrap page or null.
                Object paramValues[] =
                {
                           this,
                           ssl.getProtocol(),
                           ssl.getSSLHostDecoded(),
                           guestUser,
                           null,
                           isBootstrapRequired() ? getBootstrapPage() : null
                };
                this.signInPolicy = (WcmSignInPolicyInterface)c.newInstance( paramValues );
             }
             else
             {
                this.signInPolicy =
                   (WcmSignInPolicyInterface)policyClass.newInstance();
             }
          }
       }

       return this.signInPolicy;
    }

    /**
    * Retrieve the static initializer.
    **/
    public StaticInitializerInterface getStaticInitializer()
    throws Exception
    {
       // If a p8controller.xml has NOT been specified, call the super-class
       // method and return.
       if (this.getControllerPrefs() == null)
       {
          // Only the no-prefs case defers to the super-class. With prefs but no initializer class
          // configured, this returns null.
          return super.getStaticInitializer();
       }

       // Otherwise, retrieve the class from p8controller.xml.
       Class initializerClass = null;
       initializerClass = this.getControllerPrefs().getStaticInitializerClass();

       // If the class exists, create a new instance and return.
       return (initializerClass != null) ?
          (StaticInitializerInterface)initializerClass.newInstance() :
          null;
    }

    /**
    * The getter-method to retrieve the configuration.
    *
    * If the configuration has NOT already been set, look it up in the
    * dataStore. If it is not found there, create it from the configured
    * class and store it in the dataStore.
    **/
    public WcmConfigurationInterface getConfiguration()
    throws Exception
    {
       // If no p8controller.xml has been specified, there is no configuration.
       if (this.getControllerPrefs() == null)
       {
          return (WcmConfigurationInterface)null;
       }
       else if (this.baseConfiguration == null)
       {
          // The configuration is shared through the data store, so every controller using the same
          // store gets the same instance once one has built it.
          this.baseConfiguration = (WcmConfigurationInterface)this.dataStore.getValue(BASE_CONFIGURATION_KEY);
          if( this.baseConfiguration == null )
          {
              Class cClass = this.getControllerPrefs().getConfigurationClass();
              Constructor constructor = null;
              try
              {
                  // Prefers the four-argument constructor that also takes the client locale
                  // (paramList35).
                  constructor = cClass.getConstructor(paramList35);
              }
              catch(NoSuchMethodException e)
              {
                  // try the V3.0 constructor
              }
              if(constructor != null )
              {
                  Object paramValues[] =
                  {
                      this.dataStore,
                      this.bootstrap.getPrefsObjectStoreName(),
                      this.bootstrap.getApplicationName(),
                      this.getClientLocale()
                  };

                  this.baseConfiguration =
                      (WcmConfigurationInterface)constructor.newInstance(paramValues);
              }
              else
              {
                  // Falls back to the three-argument constructor. If that is missing too,
                  // getConstructor throws NoSuchMethodException out of getConfiguration.
                  getConfigurationV30(cClass);
              }
              // Stored even when baseConfiguration is still null, so later lookups miss and retry
              // the construction.
              this.dataStore.setValue(BASE_CONFIGURATION_KEY, this.baseConfiguration);
          }
       }

       return this.baseConfiguration;
    }

    /**
     * Attempt to get the base configuration using the V3.0 constructor
     * @param cClass the configuration class
     */
    private void getConfigurationV30(Class cClass) throws Exception
    {
        Constructor constructor;
        Object paramValues[] =
        {
            null,
            null,
            null
        };
        constructor = cClass.getConstructor(paramList30);
        if( constructor != null )
        {
            // Values follow paramList30 order: data store, prefs object store name, application
            // name.
            paramValues[0] = this.dataStore;
            paramValues[1] = this.bootstrap.getPrefsObjectStoreName();
            paramValues[2] = this.bootstrap.getApplicationName();
            this.baseConfiguration =
                (WcmConfigurationInterface)constructor.newInstance(paramValues);
        }
    }

    /** Returns true if we need to prompt for the object store and application information.
     * By default this will return true if getBootstrapRequired is true and the object store is
     * not set on the bootstrap.
     * A controller may override this method to determine whether the object store and
     * application are needed  by other bootstrap parameters.
     *  @return boolean
     */
    public boolean isBootstrapRequired()
    {
        String prefsObjectStore = bootstrap.getPrefsObjectStoreName();
        // True only when no prefs object store is set. Prefs can then still turn the prompt off.
        boolean retVal = (prefsObjectStore == null || prefsObjectStore.length() == 0);
        if(this.getControllerPrefs() == null)
            return retVal;
        return retVal && this.getControllerPrefs().getBootstrapRequired();
    }
    /** The name of the page which will prompt for the prefs object store and application.
     */
    public String getBootstrapPage()
    {
        // The getters in this group return an empty string rather than null when no controller
        // prefs are available.
        return getControllerPrefs() != null ? getControllerPrefs().getBootstrapPage() : "";
    }
    /** The name of the page which controller events should return the user to.
     */
    public String getDefaultPage() throws Exception
    {
        return getControllerPrefs() != null ? getControllerPrefs().getDefaultPage() : "";
    }
    /** The name of the page to be used if an error occurs on the server. */
    public String getErrorPage() throws Exception
    {
        return getControllerPrefs() != null ? getControllerPrefs().getErrorPage() : "";
    }
    /** The name of the sign-in page. */
    public String getSignInPage()
    {
        return getControllerPrefs() != null ? getControllerPrefs().getSignInPage() : "";
    }
    
    /** 
    * The URL of the configured default Home Page
    * @return String page URL
    */
    public String getConfiguredHome() throws Exception
    {
        // check if we have them configured in ControllerPrefs
        if( getControllerPrefs() != null )
        {
            String defaultHomeKeyword = getControllerPrefs().getDefaultHomeKeyword();
            HomePagePrefs homePage = null;
            // Stops at the first key equal to the default keyword. With no match, the method
            // returns an empty string.
            for(Iterator i = getControllerPrefs().getHomePageKeys(); i.hasNext() && homePage == null;)
            {
                String key = (String)i.next();
                if( key.equals(defaultHomeKeyword) )
                {
                    homePage = getControllerPrefs().getHomePage(key);
                }
            }
            return homePage != null ? homePage.getURL() : "";
        }
        else
        {
            return "";
        }      
    }
    
    public Vector getRouters() throws Exception
    {
        // Stays null when there are no prefs, no default router, or getDefaultRouter throws.
        // Otherwise it holds exactly one router name.
        Vector routers = null;
        if( getControllerPrefs() != null )
        {
            try                
            {
                String router = getControllerPrefs().getDefaultRouter();    
                if( router != null )
                {
                    routers = new Vector();
                    routers.add(router);   
                }
            }
            catch(Exception e)
            {
                // Errors reading the router are swallowed and treated the same as having no router
                // configured.
                routers = null;
            }
        }
        return routers;
    }
    
    /** Determines if the current page is sticky.
	* 
    * @return boolean true if page is sticky false otherwise
    * @param page String page name
    */
    public boolean isStickyPage(String page)
    {
        return false;
    }
    /** Gets whether we need to be backwards compatible in generating windowIds, as configured
    * in the controller prefs.
    * @return boolean true if we should remove the userid from the window id
    */
    protected boolean getWindowIdCompatibility()
    {
        ControllerPrefs cp = getControllerPrefs();
        // Without controller prefs, the super-class decides the window id format.
        return(cp != null ? cp.getWindowIdCompatibility() : super.getWindowIdCompatibility());
    }
    /**
     * The order of these classes must match the paramValues arrays built in getConfiguration and
     * getConfigurationV30.
     */
    private static final Class paramList35[] =
    {
        WcmDataStore.class, String.class, String.class, Locale.class
    };
    private static final Class paramList30[] =
    {
        WcmDataStore.class, String.class, String.class
    };

}
