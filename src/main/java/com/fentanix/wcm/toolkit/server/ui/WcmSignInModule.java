/*
 * Renders an HTML sign-in form and handles its SignIn, GuestSignIn and Reset events by passing
 * credentials to a WcmSignInProcessor built from origin and target request parameters. initialize
 * reads controller settings and any token error carried in new page parameters, and onStartPage
 * then builds the processor and caches whether the session is local. The processor and the
 * signInParameters map are each created lazily once and reused. getMaxErrorLength, getTargetBase,
 * getTargetUrl and getHiddenFields read them directly, so getSignInProcessor must have run first.
 * The last user, error message, error page and token-exception flag are kept as module properties,
 * which render reads back.
 */
package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.base.ControllerUtilities;
import com.fentanix.wcm.toolkit.server.base.InternalTokenPolicy;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.servlet.WcmCredentialsServlet;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmSignInProcessor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>guestAllowed</b>
 *
 * True/false
 *
 * Description:
 *   enables/disables guest sign-in
 *   This turns on a Guest Sign-in link on the sign-in form.
 *
 * <b>guestUserName</b>
 *
 * String
 *
 * Description:
 *   Name used for guest sign-in
 *
 * <b>guestPassword</b>
 *
 * String
 *
 * Description:
 *   Password for guest users
 *   This is the password for the guestUserName
 */
public class WcmSignInModule extends WcmUiModule {
   /**
    * In the shown code this logger is used only by setDefaultUser, to record the exception before
    * it is rethrown.
    */
   private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmSignInModule.class);

   public static final String TYPE_GUEST = "Guest";

   /**
    * Labels written by render, each resolved for the client locale with toString(locale).
    */
   public static final WcmString
      SUBMIT_LABEL = new WcmString("toolkit.WcmSignInModule.signInLabel", "Sign In"),
      RESET_LABEL = new WcmString("toolkit.WcmSignInModule.resetLabel", "Reset"),
      GUEST_LABEL = new WcmString("toolkit.WcmSignInModule.guestSigninLabel", "Guest Sigin In"),
      HELP_LABEL = new WcmString("toolkit.WcmSignInModule.helpLabel", "Help"),
      USER_LABEL = new WcmString("toolkit.WcmSignInModule.userLabel", "User:"),
      PASSWORD_LABEL = new WcmString("toolkit.WcmSignInModule.passwordLabel", "Password"),
      ERR_LABEL = new WcmString("toolkit.WcmSignInModule.errLabel", "ERROR:"),
      CREDENTIALS_EXCEPTION = new WcmString("toolkit.WcmSignInModule.credentialsException", "Credentials Exception");

   /**
    * Set to false by getGuestConfiguration; isGuestAllowed also requires a non-empty guestUserName
    * before the guest link is shown.
    */
   protected boolean guestAllowed;
   protected String guestUserName;
   protected String guestPassword;
   protected String targetHelpUrl;
   /**
    * Null until getSignInProcessor first runs, then reused for the life of the module.
    */
   protected WcmSignInProcessor signInProcessor;
   /**
    * Null means isSessionLocal(request) has not run yet, in which case isSessionLocal() answers
    * false.
    */
   protected Boolean  isLocal;
   protected WcmController controller;
   /**
    * Filled once by getSignInParameters and later written out as hidden form fields.
    */
   protected HashMap signInParameters;
   protected boolean isClientTimeZoneDefined = false;
   /**
    * When true, a missing sessionId is accepted as an empty string instead of causing a redirect.
    */
   private boolean removeSessionId = false;

   public void initialize() throws Exception {
      controller = getController();
      // Both the controller setting and the internal token policy must be on.
      removeSessionId = ControllerUtilities.getRemoveSessionId(controller) &&
                        InternalTokenPolicy.isTokenEnabled(controller, true);
      getGuestConfiguration();
      targetHelpUrl = getControllerEventUrl("Help", null);
      if (controller.peekNewPageParameters()) {
         String userTokenException = controller.getPageParameter("userTokenException");
         if (userTokenException != null) {
            // New page parameters carry a userTokenException: show the credentials error
            Locale locale = controller.getClientLocale();
            // setErrorMessage clears the error page and token flag, so those two must be set after
            // it, as they are here.
            setErrorMessage(CREDENTIALS_EXCEPTION.toString(locale));
            setErrorPage(userTokenException);
            setTokenException(true);
         }
      }
      // When the data store already has a client time zone, getHiddenFields leaves out the
      // time-zone fields.
      isClientTimeZoneDefined = ClientTimeZoneUtil.isClientTimeZoneDefined(getDataStore());
   }


   /**
    * Builds the processor if needed and refreshes the cached local-session flag before the page is
    * rendered.
    */
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Running getSignInProcessor(request) to force evaluation on every new start-page
      getSignInProcessor(request);
      // Running isSessionLocal(request) to force evaluation on every new start-page
      isSessionLocal(request);
   }


   /**
    * Returns the value last computed by isSessionLocal(request), or false
    * if it has not been computed yet.
    */
   public boolean isSessionLocal() {
      if(isLocal!=null)
         return isLocal.booleanValue();
      else
         return false;
   }

   /**
    * Asks the sign-in processor whether the session is local and caches
    * the result for isSessionLocal().
    */
   public boolean isSessionLocal(HttpServletRequest request) throws Exception {
      // Recomputed on every call and stored, so isSessionLocal() reflects the most recent request.
      isLocal=new Boolean(getSignInProcessor(request).isSessionLocal(request));
      return isLocal.booleanValue();
   }


   public String getFormName() {
      return "loginForm";
   }

   public int getMaxErrorLength() {
      // Requires the processor to exist already.
      return signInProcessor.getMaxErrorLength();
   }

   /**
    * Writes one hidden input per stored parameter so the next form post carries them back. Values
    * are HTML-encoded, so a targetUrl of "a&b" is written as "a&amp;b"; keys are written as they
    * are.
    */
   public String getHiddenFields() {
      StringBuffer buf = new StringBuffer();
      HashMap map = signInParameters;
      Iterator keyIterator = map.keySet().iterator();
      while (keyIterator.hasNext()) {
         String key = (String) keyIterator.next();
         buf.append("<input type='hidden' name='");
         buf.append(key);
         buf.append("' value='");
         buf.append(WcmEncodingUtil.encodeHTML((String) map.get(key)));
         buf.append("'>\n");
      }
      if(!isClientTimeZoneDefined) {
         buf.append(ClientTimeZoneUtil.getTimeZoneHiddenFields(getFormName(), null));
      }
      return buf.toString();
   }

   protected void getGuestConfiguration() throws Exception {
      // Guest sign-in is disabled
      guestAllowed = false;
   }

   /**
    * A request parameter takes precedence over a page parameter of the same name; the page
    * parameter is used only when the request has none.
    */
   private static String getOneParameter(WcmController controller, HttpServletRequest request, String key) {
      String value = request.getParameter(key);
      return (value != null) ? value : controller.getPageParameter(key);
   }


   /**
    * Only the first call reads the request; later calls return the cached map even if the request
    * differs. The six origin and target keys are always stored, possibly with null values, while
    * the optional display keys are stored only when present.
    */
   public HashMap getSignInParameters(HttpServletRequest request) {
      if (signInParameters==null) {
         signInParameters= new HashMap();
         signInParameters.put("sessionId", getOneParameter(controller, request, "sessionId"));
         signInParameters.put("originIp", getOneParameter(controller, request, "originIp"));
         signInParameters.put("originPort", getOneParameter(controller, request, "originPort"));
         signInParameters.put("targetBase", getOneParameter(controller, request, "targetBase"));
         signInParameters.put("targetUrl", getOneParameter(controller, request, "targetUrl"));
         signInParameters.put("encodedSessionId", getOneParameter(controller, request, "encodedSessionId"));

         // userId is taken only from page parameters and goes to the last-user property rather
         // than into the map.
         String userId = controller.getPageParameter("userId");
         if (userId != null) {
            setDefaultUser(userId);
         }

         String showPersist = getOneParameter(controller, request, "showPersist");
         if (showPersist != null) {
            signInParameters.put("showPersist", showPersist);
         }

         String showBanner = getOneParameter(controller, request, "showBanner");
         if (showBanner != null) {
            signInParameters.put("showBanner", showBanner);
         }

         String showHelp = getOneParameter(controller, request, "showHelp");
         if (showHelp != null) {
            signInParameters.put("showHelp", showHelp);
         }
         String mode = getOneParameter(controller, request, "mode");
         if (mode != null) {
            signInParameters.put("mode", mode);
         }
      }
      return signInParameters;
   }


   /**
    * On first use, reads origin and target values from the parameter map and constructs the
    * processor; later calls return the same instance.
    */
   protected WcmSignInProcessor getSignInProcessor(HttpServletRequest request) throws Exception {
      if (signInProcessor == null) {
         getSignInParameters(request);
         String originSessionId = (String)signInParameters.get("sessionId");
         String originIP = (String)signInParameters.get("originIp");
         String originPort = (String)signInParameters.get("originPort");
         String targetBase = (String)signInParameters.get("targetBase");
         String targetUrl = (String)signInParameters.get("targetUrl");
         String encodedSessionId = (String)signInParameters.get("encodedSessionId");
         // For example, with no sessionId and removeSessionId true, the id becomes "" and the
         // check below no longer counts it as missing.
         if (originSessionId == null && removeSessionId) {
            originSessionId = "";
         }
         if(originSessionId == null || originIP == null || originPort == null || targetBase == null) {
            // Sends the client to the default page when any origin value or the target base is
            // absent.
            controller.sendRedirect(controller.getDefaultPage());
         }

         signInProcessor = new WcmSignInProcessor(controller, originIP, originPort, originSessionId, targetBase, targetUrl, encodedSessionId);
      }
      return signInProcessor;
   }

   /**
    * Static check of the same required values: sessionId may be absent when the internal token is
    * enabled, but originIp, originPort and targetBase must always be found in the request or page
    * parameters.
    */
   public static boolean areRequiredParametersPresent(WcmController controller, HttpServletRequest request) {
      boolean internalTokenEnabled = InternalTokenPolicy.isTokenEnabled(controller, true);

      return (
         (internalTokenEnabled || getOneParameter(controller, request, "sessionId") != null) &&
         getOneParameter(controller, request, "originIp") != null &&
         getOneParameter(controller, request, "originPort") != null &&
         getOneParameter(controller, request, "targetBase") != null);
   }


   public boolean isGuestAllowed() {
      return guestAllowed && guestUserName != null && guestUserName.length() > 0;
   }

   public String getTargetBase() {
      return signInProcessor.getTargetBase();
   }

   public String getTargetUrl() {
      return signInProcessor.getTargetUrl();
   }


   /**
    * Forwards the remaining request parameters to the processor with userId and password removed
    * and an isGuest flag added. On success the error state is cleared and the client is
    * redirected. On failure the processor's user id, error message and exception are stored for
    * the next render.
    */
   private void doSignInWork(String userId, String password, HttpServletRequest request, HttpServletResponse response, boolean asGuest) throws Exception {
      WcmRequestMap extraParameters = new WcmRequestMap();
      extraParameters.putAll(WcmCredentialsServlet.getRequestParameterMap(request));
      extraParameters.remove("userId");
      extraParameters.remove("password");
      extraParameters.put("isGuest", String.valueOf(asGuest));


      boolean ok = getSignInProcessor(request).doSignInWork(userId, password, extraParameters, request, response);
      if (ok) {
         // Passing null also clears the error page and token flag.
         setErrorMessage(null);
         returnToPage();
      } else {
         setLastUser(signInProcessor.getUserID());
         setErrorMessage(signInProcessor.getErrorMessage());
         getController().setException(signInProcessor.getException(), false);
      }
   }


   /*
    * Redirects to the target URL under the target base,
    * or to the default page when no target URL is given.
    */
   protected void returnToPage() throws Exception {
      String destination = getTargetBase();
      String targetUrl = getTargetUrl();
      if (targetUrl != null && !targetUrl.equals("")) {
         destination = destination + "/" + targetUrl;
      } else {
         destination = destination + "/" + getController().getDefaultPage();
      }
      getController().sendRedirect(destination);
   }

   public void onSignIn(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // A null userId means no credentials were posted, and nothing is done; a missing password is
      // sent as an empty string. The trimmed id is saved first so the form is refilled with it.
      String userId = request.getParameter("userId");
      String password = request.getParameter("password");
      if (userId != null) {
         userId = userId.trim();
         if (password == null) {
            password = "";
         }
         setLastUser(userId);
         doSignInWork(userId, password, request, response, false);
      }
   }

   public void onGuestSignIn(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Checks only guestAllowed; the guest name and password are passed as configured.
      if (guestAllowed) {
         doSignInWork(guestUserName, guestPassword, request, response, true);
      }
   }

   public void onReset(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Clears the processor status, then copies its user id and error message back into the
      // module properties.
      getSignInProcessor(request).clearStatus();
      setLastUser(signInProcessor.getUserID());
      setErrorMessage(signInProcessor.getErrorMessage());
   }

   public String getLastUser() throws Exception {
      // Defaults to an empty string so the user field renders empty.
      return (String) getModuleProperty("lastUser", "");
   }
   protected void setLastUser(String value) throws Exception {
      setModuleProperty("lastUser", value);
   }

   /**
    * Wraps the checked exception in a RuntimeException so getSignInParameters, which declares no
    * exceptions, can call it.
    */
   protected void setDefaultUser(String value) {
      try {
         setLastUser(value);
      } catch (Exception exc) {
         iaLogger.debug(DebugLevel.MEDIUM, exc);
         throw new RuntimeException(exc);
      }
   }

   public String getErrorMessage() throws Exception {
      return (String) getModuleProperty("errorMessage");
   }
   /**
    * Every new message resets the error page and token flag, so callers that need them must set
    * them afterwards.
    */
   protected void setErrorMessage(String value) throws Exception {
      setModuleProperty("errorMessage", value);
      setErrorPage(null);
      setTokenException(false);
   }

   public String getErrorPage() throws Exception {
      // Falls back to the controller's error page when no module value is stored.
      return (String) getModuleProperty("errorPage", getController().getErrorPage(), false);
   }

   protected void setErrorPage(String value) throws Exception {
      setModuleProperty("errorPage", value);
   }

   /**
    * True exactly when the property is non-null, which setTokenException ensures only for true.
    */
   public boolean isTokenException() throws Exception {
      Object value = getModuleProperty("tokenException");
      return (value == null) ? false : true;
   }
   protected void setTokenException(boolean value) throws Exception {
      // false is stored as null rather than Boolean.FALSE, because isTokenException tests only for
      // null.
      Object objectValue = (value) ? Boolean.TRUE : (Object)null;
      setModuleProperty("tokenException", objectValue);
   }

   /**
    * Writes the form with the user field prefilled from the last user and links that submit the
    * form as SignIn or GuestSignIn, plus a Reset event link. An error block follows when an error
    * message is set.
    */
   public void render(Writer w) throws Exception {
      Locale locale = controller.getClientLocale();
      w.write("<table align=\"center\" width=\"85%\" border=\"0\"><tr><td>\n");
      w.write("<h2>Sign In</h2>\n");
      w.write(getEventFormTag("POST") + "\n");
      w.write(getHiddenFields() + "\n");
      w.write("<table border=\"0\">\n");
      w.write("<tr>");
      w.write("<td align=\"right\">" + USER_LABEL.toString(locale) + "&nbsp;</td>");
      w.write("<td><input name=\"userId\" type=\"text\" value=\"" + WcmEncodingUtil.encodeHTML(getLastUser()) + "\" size=\"32\"></td>\n");
      w.write("</tr>\n");
      w.write("<tr>");
      w.write("<td align=\"right\">" + PASSWORD_LABEL.toString(locale) + "&nbsp;</td>");
      w.write("<td><input name=\"password\" type=\"password\" size=\"32\"></td>\n");
      w.write("</tr>\n");
      w.write("</table>\n");
      w.write("<br>\n");
      w.write("<a href=\"" + getFormSubmitUrl(getFormName(), "SignIn", null) + "\">" + SUBMIT_LABEL.toString(locale) + "</a>&nbsp;&nbsp;");
      if (isGuestAllowed()) {
         w.write("<a href=\"" + getFormSubmitUrl(getFormName(), "GuestSignIn", null) + "\">" + GUEST_LABEL.toString(locale) + "</a>&nbsp;&nbsp;");
      }
      w.write("<a href=\"" + this.getEventUrl("Reset", null) + "\">" + RESET_LABEL.toString(locale) + "</a>&nbsp;&nbsp;");
      w.write("\n</form>\n");
      String errorMessage = getErrorMessage();
      if (errorMessage != null) {
         w.write("<table border=\"0\" width=\"100%\"><tr><td bgcolor=\"#ffcccc\">\n");
         w.write(ERR_LABEL.toString(locale));
         w.write("</td></tr>\n");
         w.write("<tr><td>\n");
         w.write(errorMessage);
         w.write("</td></tr>\n");
         // isSessionLocal() reads the value cached in onStartPage; it does not evaluate the
         // request again.
         if (isTokenException() || isSessionLocal()) {
            w.write("<tr><td>\n");
            w.write("<a href=\"" + WcmEncodingUtil.encodeHTML(getErrorPage()) + "\">Click here</a> for details.\n");
            w.write("</td></tr>\n");
         }
         w.write("</table>\n");
      }
      w.write("</td></tr></table>\n");
   }
}
