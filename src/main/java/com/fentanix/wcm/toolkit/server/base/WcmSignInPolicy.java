/*
 * Default sign-in flow. The constructor captures SSL settings, guest user, router list, local
 * address and an optional bootstrap page. doSignIn remembers the requested page and redirects to
 * the sign-in page over http or https, with target, origin and session parameters, and any pending
 * token error is passed to the sign-in page and to the controller. setCredentials refuses a second
 * sign-in, creates and verifies server credentials, stores the valid ones under
 * "global.userCredentials", configures them, and returns the page to continue with: the bootstrap
 * page, the remembered page, or the configured home.
 */
package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

public class WcmSignInPolicy implements WcmSignInPolicyInterface {

  public static final String USER_TOKEN_APPID = "UserToken";
  /**
   * Written by getSignInURL and read by getDestinationPage to return the user to the page first
   * asked for.
   */
  protected static final String FIRST_PAGE_KEY = "global.WcmSignInPolicy.firstPage";
  private String sslProtocol;
  private String sslHost;
  private String localIP;
  private String localPort;
  private String guestUser;
  /**
   * May be null; configureServerCredentials then fills it from the controller's routers.
   */
  private Vector routerInfo;
  protected WcmController controller;
  protected WcmDataStore dataStore;
  protected String bootstrapPage;
  /**
   * When true, getDestinationPage always returns bootstrapPage.
   */
  protected boolean bootstrapRequired;
  protected Boolean isTokenEnabled;
  /**
   * When true, the sign-in URLs omit sessionId and encodedSessionId.
   */
  protected boolean removeSessionId = false;
  protected WcmBootstrapPrefs bootstrap;
  /**
   * Set from the "useJAAS" parameter on each setCredentials call and read when credentials are
   * created.
   */
  private boolean containerJAASMode = false;
  
  // Blank constructor is provided to allow subclass override specifically outside a controller context
  protected WcmSignInPolicy() {}

  /**
   * provide implementation of a default sign in processor.
   * it takes sslProtocol, controller, sslHost and guest user and set the member variables.
   * @param c
   * @param sslProtocolValue
   * @param sslHostValue
   * @param guestUserValue
   * @param routerInfoValues
   * @param bootstrapPageValue
   * @throws Exception
   */
  public WcmSignInPolicy(WcmController c,
                          String sslProtocolValue,
                          String sslHostValue,
                          String guestUserValue,
                          Vector routerInfoValues,
                          String bootstrapPageValue) throws Exception 
  {
    controller = c;
    // The controller must be non-null; the data store, local IP and local port are read from it
    // once, here.
    dataStore = controller.getDataStore();
    sslProtocol = sslProtocolValue;
    sslHost = sslHostValue;
    guestUser = guestUserValue;
    localIP = controller.getSystemInfo().getLocalIP();
    localPort = controller.getSystemInfo().getLocalPort();
    routerInfo = routerInfoValues;
    bootstrapPage = bootstrapPageValue;
    bootstrapRequired = bootstrapPage != null && bootstrapPage.length() > 0;
    // Session ids are dropped from URLs only when the controller asks for it and token support is
    // enabled.
    removeSessionId = ControllerUtilities.getRemoveSessionId(c)
        && InternalTokenPolicy.isTokenEnabled(c, true);
    try {  
      bootstrap = WcmConfiguration.getBootstrapPrefs();
    }
    // Use blank catch to avoid any failure to process exceptions that may be thrown 
    // if the bootstrap config does not exist.
    catch (Throwable t) {
      // Any Throwable while loading the bootstrap preferences leaves bootstrap null rather than
      // failing construction.
      bootstrap = null;
    }
  }

  public String getLocalIP() {
    return localIP;
  }

  public String getLocalPort() {
    return localPort;
  }

  public WcmDataStore getDataStore() {
    return dataStore;
  }

  /*
   * default implementation to determine the user logged in status
   * if there is a userCredentials object in global datastore and it is valid.
   * @see com.fentanix.wcm.toolkit.server.base.WcmSignInPolicyInterface#isSignedIn()
   */
  public boolean isSignedIn() throws Exception {
    WcmServerCredentials sc =
      WcmServerCredentials.getCurrent(dataStore);
    // Signed in means current credentials exist in the data store and report themselves valid.
    return sc != null && sc.isValid();
  }

  protected String getEncodedSessionId() {
    return controller.getEncodedSessionId();
  }

  /*
   * targetUrl is expected to be URL-encoded already.
   */
  protected String getHttpUrl(String baseUrl,
                              String signInPage,
                              String targetUrl,
                              String sessionId,
                              String localIP,
                              String localPort) throws Exception {
	  // targetUrl is set as given, since it is already encoded, while the base URL and session id
	  // are encoded here.
	  WcmURLBuilder ub = new WcmURLBuilder(baseUrl + "/" + signInPage);
    ub.setParameter("targetUrl", targetUrl);
    ub.setParameter("targetBase",
    		WcmEncodingUtil.encodeURL(baseUrl));
    ub.setParameter("originIp", localIP);
    ub.setParameter("originPort", localPort);
    if (!removeSessionId) {
        ub.setParameter("sessionId",
        		WcmEncodingUtil.encodeURL(sessionId));
    } 
    return ub.toString();
  }


  /**
    * targetUrl is expected to be URL-encoded already.
    */
  protected String getHttpsUrl(String baseUrl,
                               String sslHost,
                               String urlRoot,
                               String signInPage,
                               String targetUrl,
                               String sessionId,
                               String localIP,
                               String localPort) throws Exception {

    String initUrl = null;
    if ((urlRoot==null) || 
        (urlRoot.length()==0) || 
        (urlRoot.equals("/"))) {
    	initUrl = "https://" + sslHost + "/" + signInPage;
    } else {
    	initUrl = "https://" + sslHost + "/" + urlRoot + "/" + signInPage;
    }
    WcmURLBuilder ub = new WcmURLBuilder(initUrl);
    ub.setParameter("targetUrl", targetUrl);
    ub.setParameter("targetBase",
    		WcmEncodingUtil.encodeURL(baseUrl));
    ub.setParameter("originIp", localIP);
    ub.setParameter("originPort", localPort);
    if (!removeSessionId) {
        ub.setParameter("sessionId",
        		WcmEncodingUtil.encodeURL(sessionId));
        // Only the https URL also carries the encoded session id, and only when the controller
        // supplies one.
        String encodedSessionId = controller.getEncodedSessionId();
        if (encodedSessionId != null) {
        	ub.setParameter("encodedSessionId",
        			WcmEncodingUtil.encodeURL(encodedSessionId));
        }    
    }
    return ub.toString();
  }


  /*
   * default implementation to resolve the sign in info with original requested
   * page and send the client redirect to sign in page to do the login process.
   */
  public boolean doSignIn(HttpServletResponse response, String requestedPage)
                          throws Exception {
    // No-cache headers are set before the redirect; the method returns true in every case that
    // does not throw.
    WcmUi.setNoCache(response);
    response.sendRedirect(getSignInURL(requestedPage));
    return true;
  }
  
  protected String getSignInURL(String requestedPage) throws Exception {
    // A non-null requested page is remembered for after sign-in. With null, the current page
    // becomes the target and any remembered page is cleared, so the destination falls back to the
    // defaults.
    String baseUrl = (String) dataStore.getValue("global.baseUrl");
    String sessionId = controller.getSessionId();
    // Attempt to set requested page
    if (requestedPage != null) {
      dataStore.setValue(FIRST_PAGE_KEY, requestedPage);
    } 
    else {  
      requestedPage = controller.getPageName();
      dataStore.remove(FIRST_PAGE_KEY);
    }
    String url;
    // Only the exact value "http" selects the plain URL; any other value builds an https URL to
    // sslHost.
    if (sslProtocol.equals("http"))
      url = getHttpUrl(
        baseUrl,
        controller.getSignInPage(),
        WcmEncodingUtil.encodeURL(requestedPage),
        sessionId,
        localIP,
        localPort);
    else { 
        url = getHttpsUrl(
          baseUrl,
          sslHost,
          (String) dataStore.getValue("global.urlRoot"),
          controller.getSignInPage(),
          WcmEncodingUtil.encodeURL(requestedPage),
          sessionId,
          localIP,
          localPort);
    }
    return encodeTokenException(url);
  }

  /* Passes the last token error to the sign in page */
  protected String encodeTokenException(String url) throws Exception
  {
	// With a pending token error, the URL gains a userTokenException parameter pointing to the
	// error page, and the controller receives a wrapped exception with that URL as its return URL.
	String baseUrl = (String) dataStore.getValue("global.baseUrl");  
    Exception lastTokenException = controller.getLastTokenException();
    if (lastTokenException != null)
    {
      // Force exception through signin page on failed token
      Locale locale = controller.getClientLocale();
      WcmException wrapper =
        new WcmException(locale,
                         "toolkit.WcmSignInPolicy.tokenException", 
                         "Credentials Exception");
      WcmURLBuilder ub = new WcmURLBuilder(url);
      ub.setParameter("userTokenException",
    		  (baseUrl + "/" + controller.getErrorPage()));
      url = ub.toString();
      wrapper.setTargetException(lastTokenException);
      wrapper.setReturnUrl(url);
      controller.setException(wrapper, false);
    }
    return url;
  }
  
  /*
   * default implementation to config ed server creadentials with parameters.
   */
  protected void configureServerCredentials(WcmServerCredentials sc)
                                             throws Exception {
    configureServerCredentials(sc, null);
  }


  protected void configureServerCredentials(WcmServerCredentials sc,
                                            WcmRequestMap extraParameters)
                                             throws Exception {
    // isGuest is true only when the parameter is "true", ignoring case; the guest user is set only
    // when configured.
    sc.setIsSSOServerPluginMode(controller.isSSOServerPluginMode());
    if (guestUser != null)
      sc.setGuestUser(guestUser);
    if (extraParameters != null) {
      String isGuest = extraParameters.getParameter("isGuest");
      sc.setIsGuest(isGuest != null && Boolean.valueOf(isGuest).booleanValue());
    }
    if (routerInfo == null)
      routerInfo = controller.getRouters();
    if (routerInfo != null) {
      Enumeration e = routerInfo.elements();
      while (e.hasMoreElements()) {
        sc.addRouter((String) e.nextElement());
      }
    }
  }


  protected WcmServerCredentials createServerCredentials(WcmDataStore ds,
                                                         String appId,
                                                         String user,
                                                         String password,
                                                         String domain)
                                                          throws Exception {
    // Delegates with verify set to true, using the policy's own data store.
    return createServerCredentials(dataStore, appId, user, password, true);
  }

  protected WcmServerCredentials createServerCredentials(WcmDataStore ds,
    String appId, String user, String password) 
  throws Exception {
    return createServerCredentials(dataStore, appId, user, password, true);
  }

  protected WcmServerCredentials createServerCredentials(WcmDataStore ds,
    String appId, String user, String password, boolean verify) 
  throws Exception {
    return new WcmServerCredentials(dataStore, appId, user, password, verify,
      containerJAASMode);
  }


  /*
   * default implementation of set crenential
   */
  public String setCredentials(String user, String password,
                               WcmRequestMap extraParameters) throws Exception {
    // Verification defaults to on; only a present value other than "true" (ignoring case) turns it
    // off. extraParameters must be non-null.
    String sVerify = extraParameters.getParameter("verify");
    boolean verify = (sVerify == null || Boolean.valueOf(sVerify).booleanValue());

    String containerFlag = extraParameters.getParameter("useJAAS");
    String appId = extraParameters.getParameter("appId");
    WcmServerCredentials serverCredentials = null;
    Exception result = null;
    // check if there is already a signed in user.
    // if yes, fail; if no, proceed.  
    serverCredentials =
      (WcmServerCredentials) dataStore.getValue("global.userCredentials");
    // A valid existing credential blocks a new sign-in until the user signs out.
    if (serverCredentials != null && serverCredentials.isValid()) { 
    	Locale locale = controller.getClientLocale();
	      throw new WcmException(locale,
	                              "toolkit.WcmWorkplaceController.alreadySignedIn",
	                              "You are already signed in as {0}.  Please sign out first.", serverCredentials.getUserId());
    }
    // assign the value of containerJAASMode parameter. 
    containerJAASMode = (containerFlag != null) ? Boolean.valueOf(containerFlag).booleanValue() : false;
    // default implementation
    serverCredentials =
      createServerCredentials(dataStore, appId, user, password, verify);
    if (serverCredentials.isValid()) {
      // Stored before configuration, so the stored object is the one that receives the guest and
      // router settings.
      dataStore.setValue("global.userCredentials", serverCredentials);
      // this is the place to set extra parameters into this new cred cursor object.
      configureServerCredentials(serverCredentials, extraParameters);
    }
    else {
      result = serverCredentials.getValidationException();
    }
    if (result != null) {
      Locale locale = controller.getClientLocale();
      // The credential's own validation exception is kept as the target of a localized wrapper.
      WcmException validationException =
        new WcmException(locale,
                         "toolkit.WcmSignInPolicy.validationException",
                         "Credentials Exception");
      validationException.setTargetException(result);
      throw validationException;
    }
    return getDestinationPage();
  }

  public String getLoginRoutingInfo() throws Exception {
    return controller.getLoginRoutingInfo();
  }
  

  protected String getDestinationPage() throws Exception {
    
    // A remembered page equal to the default page is ignored. The bootstrap page overrides
    // everything; otherwise the configured home is used when nothing is remembered. For example, a
    // remembered "/default" that matches the default page, with no bootstrap page, gives the
    // configured home.
    String firstPage = (String) dataStore.getValue(FIRST_PAGE_KEY);
    if (firstPage != null && firstPage.equals(controller.getDefaultPage()))
      firstPage = null;
    if (bootstrapRequired)
      firstPage = bootstrapPage;
    else if (firstPage == null) {
      firstPage = controller.getConfiguredHome();
    } 
    return firstPage;
  }
}
