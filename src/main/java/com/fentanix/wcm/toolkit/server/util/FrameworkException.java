package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides additional status that will allow a page to render the
 * error message box without an active WcmController. That can happen if there
 * is a multi-context page like the System Administration which has global area
 * but parts of the page may be greyed out. FrameworkException also "cracks"
 * exceptions to obtain meaningful human readable information for problems that
 * occur in a module even when no such object exists.
 */
public class FrameworkException extends Exception {

  protected boolean isWarning = false;

  /**
   * Cracked exception, ensures that InvocationTargetException and other intermediate
   * wrappers don't prevent getting access to LocBaseException/WcmException/ServletException
   */
  protected Throwable cause;
  
  protected Map extraParameters;
  
  protected String weReturnURL;
  
  protected List anchorLinks = new ArrayList();
  protected WcmAnchor signOutAnchor = null;
  /**
   * Stays null for the isWarning and custom-link constructors; the first constructor passes the
   * JVM default.
   */
  private Locale locale = null;

  /**
   * @param cause The exception originally caught and reported
   * @param baseURL The baseURL of the pages
   * @param pageName The pageName or null
   * @param wid The windowID that requested the operation
   * @param windowSignedIn If the user is actively signed in
   */
  public FrameworkException(Throwable cause, String baseURL, String pageName, WindowID wid, boolean windowSignedIn) {
    initialize(cause, baseURL, pageName, wid, windowSignedIn, false, true, null, Locale.getDefault());
  }
  
  /**
   * @param cause The exception originally caught and reported
   * @param baseURL The baseURL of the pages
   * @param pageName The pageName or null
   * @param wid The windowID that requested the operation
   * @param windowSignedIn If the user is actively signed in
   * @param locale The locale of the message box texts
   */
  public FrameworkException(Throwable cause, String baseURL, String pageName, WindowID wid, 
      boolean windowSignedIn, Locale locale) {
    initialize(cause, baseURL, pageName, wid, windowSignedIn, false, true, null, locale);
  }

  /**
   * @param cause The exception originally caught and reported
   * @param baseURL The baseURL of the pages
   * @param pageName The pageName or null
   * @param wid The windowID that requested the operation
   * @param windowSignedIn If the user is actively signed in
   * @param isWarning If the message is a warning instead of an error
   */
  public FrameworkException(Throwable cause, String baseURL, String pageName, WindowID wid, 
    boolean windowSignedIn, boolean isWarning) {
    initialize(cause, baseURL, pageName, wid, windowSignedIn, isWarning, true, null, null);
  }

  /**
   * @param cause The exception originally caught and reported
   * @param baseURL The baseURL of the pages
   * @param isWarning Whether a warning or error
   * @param showHelpLink Configure the help link
   * @param anchorLinks The custom link set
   */
  public FrameworkException(Throwable cause, String baseURL, boolean isWarning, boolean showHelpLink, List anchorLinks) {
    initialize(cause, baseURL, null, null, false, isWarning, showHelpLink, anchorLinks, null);
  }
 
  /**
   * Center initialization point for all constructors
   * @param cause The exception originally caught and reported
   * @param baseURL The baseURL of the pages
   * @param pageName The pageName or null
   * @param wid The windowID that requested the operation
   * @param windowSignedIn If the user is actively signed in
   * @param isWarning If the message is a warning, not error
   * @param showHelpLink Configure the help link
   * @param customLinks The set of custom links or null 
   * @param locale The locale of the message box texts or null
   */
  private void initialize(Throwable cause, String baseURL, String pageName, WindowID wid, boolean windowSignedIn, 
      boolean isWarning, boolean showHelpLink, List customLinks, Locale locale) {
    // baseURL must not be null; a trailing slash is ensured so page names append cleanly, e.g.
    // "/wcm" becomes "/wcm/".
    if (!baseURL.endsWith("/")) {
      baseURL = baseURL + "/";
    }

    if (locale !=null) {
      this.locale = locale;
    }

    this.isWarning = isWarning;
    
    // This must run before the links are configured, because it sets weReturnURL, which
    // configureReturnURL reads.
    crackException(cause);

    if (showHelpLink) {
      configureHelpURL(baseURL);
    }

    // Custom links replace the sign-out, close and return links entirely; those are added only
    // when both pageName and wid are given.
    if (customLinks != null) {
      anchorLinks.addAll(customLinks);
    }
    else if ((pageName != null) && (wid != null)) {
      configureSignoutURL(windowSignedIn, wid.isMainWindow(), baseURL);
      configureCloseURL(windowSignedIn, wid.getFlag("popup"));
      configureReturnURL(baseURL, pageName, weReturnURL, wid);
    }
  }

  /**
   * Add help link to links set
   * @param baseURL The baseURL of the pages
   */
  protected void configureHelpURL(String baseURL) {
    String helpURL = WcmController.getHelpURL(baseURL, "WcmError", null);

    if (helpURL != null) {
      StringBuffer urlBuf = new StringBuffer();
      urlBuf.append("javascript:openHelpWindow('");
      urlBuf.append(helpURL);
      urlBuf.append("')");

      anchorLinks.add(new WcmAnchor(urlBuf.toString(),
          WcmErrorMessageBox.wsHelp.toString(locale)));
    }
  }

  /**
   * Add signout link to links set
   */
  protected void configureSignoutURL(boolean windowSignedIn, boolean isMainWindow, String baseURL) {
    // Sign-out is offered to a signed-in window or to the main window.
    if (windowSignedIn || isMainWindow) {
      StringBuffer urlBuf = new StringBuffer();
      urlBuf.append(baseURL);
      urlBuf.append("setCredentials?");
      urlBuf.append("op");
      urlBuf.append("=");
      urlBuf.append("signOut");

      signOutAnchor = new WcmAnchor(urlBuf.toString(), WcmErrorMessageBox.wsSignOut.toString(locale));

      anchorLinks.add(signOutAnchor);
    }
  }

  /**
   * Add close link to links set
   */
  protected void configureCloseURL(boolean windowSignedIn, boolean isPopup) {
    // A close link appears only for a popup that is not signed in.
    if (!windowSignedIn && isPopup) {
      anchorLinks.add(new WcmAnchor("javascript:window.close()", 
          WcmErrorMessageBox.wsCloseWindow.toString(locale)));
    }
  }

  /**
   * Add return link to links set
   */
  protected void configureReturnURL(String baseURL, String pageName, String weReturnURL, WindowID wid) {
    // The slash is checked again because this protected method can be called without going through
    // initialize.
    if (!baseURL.endsWith("/")) {
      baseURL = baseURL + "/";
    }
    
    // Recover gracefully if the originator has specified a return URL
    // via a Wcm exception, otherwise just return back to the same page
    if (weReturnURL != null) {
      anchorLinks.add(new WcmAnchor(weReturnURL, WcmErrorMessageBox.wsReturn.toString(locale)));
    }
    else {
      WcmURLBuilder ub = new WcmURLBuilder(baseURL + pageName);

      // Main-window URLs carry no windowId parameter.
      if (!wid.isMainWindow()) {
        ub.setParameter("windowId", wid.toString());
      }

      anchorLinks.add(new WcmAnchor(ub.toString(), WcmErrorMessageBox.wsReturn.toString(locale)));
    }
  }

  /**
   * Get access to and verify any chained exceptions
   * @param t Incoming exception
   */
  private void crackException(Throwable t) {
    // If the incoming exception is InvocationTargetException
    // then pull out target exception, otherwise just use
    // the exception thrown directly
    if (t instanceof InvocationTargetException) {
      InvocationTargetException ite = (InvocationTargetException)t;
      // Only one level of InvocationTargetException is unwrapped.
      t = ite.getTargetException();
    }

    if (t instanceof WcmException) {
      WcmException wcmException = (WcmException)t;

      // Save the return URL and flag if the caller wants to change
      // the return URL
      String wcmReturnURL = wcmException.getReturnUrl();

      // For popup-exception keys the box shows the wrapped target, while the return URL is still
      // taken from the outer WcmException.
      if (wcmException.getKey().startsWith("toolkit.WcmController.popupException") && wcmException.getTargetException() != null) {
        t = wcmException.getTargetException();
      }

      if (wcmReturnURL != null) {
        weReturnURL = wcmReturnURL;
      }
    }

    cause = t;
  }

  public Throwable getCauseException() {
    return cause;
  }

  /**
   * Display an error message box with proper formatting
   * @param w Where to write the HTML
   */
  public void renderErrorMessageBox(Writer w) throws IOException {
    WcmErrorMessageBox.render(w, cause, isWarning, anchorLinks, locale);
  }
  
  /**
   * Display an error message bo with proper formatting
   * @param request The servlet request including optional SSO-access pattern
   * @param w Where to write the HTML
   */
  public void renderErrorMessageBox(HttpServletRequest request, Writer w) throws IOException {
    // Decide if the signout hrefs should be included in the anchors list - in SSO mode signout makes no sense.
    if (WcmController.isSSOConfigured(request) && (signOutAnchor != null) && anchorLinks.contains(signOutAnchor)) {
      // The sign-out anchor is removed from the list itself, so any later render also lacks it.
      anchorLinks.remove(signOutAnchor);
    }

    WcmErrorMessageBox.render(w, cause, isWarning, anchorLinks, locale);  
  }

  /**
   * The exception returns the localized text message of the cause exception
   * @return String The localized text message
   */
  public String getLocalizedMessage() {
    // This and the methods below delegate to cause, so the wrapper itself never appears in
    // messages, strings or stack traces.
    return cause.getLocalizedMessage();
  }

  /**
   * The exception returns the text message of the cause exception
   * @return String The text message
   */
  public String getMessage() {
    return cause.getMessage();
  }

  /**
   * The exception stack trace routes to the cause exception
   */
  public void printStackTrace() {
    cause.printStackTrace();
  }

  /**
   * The exception stack trace routes to the cause exception
   */
  public void printStackTrace(PrintStream printStream) {
    cause.printStackTrace(printStream);
  }

  /**
   * The exception stack trace routes to the cause exception
   */
  public void printStackTrace(PrintWriter printWriter) {
    cause.printStackTrace(printWriter);
  }

  /**
   * Returns the name of the class of the cause exception followed
   * by the message from the cause exception
   */
  public String toString() {
    return cause.toString();
  }
  
  /**
   * Helper method if the caller wants the stack trace available
   * as a String
   * @return String The stack trace from the cause exception
   */
  public String extractStackTrace() {
    // Captures the cause's stack trace, not this wrapper's.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    
    cause.printStackTrace(pw);
    return sw.toString();
  }
}
