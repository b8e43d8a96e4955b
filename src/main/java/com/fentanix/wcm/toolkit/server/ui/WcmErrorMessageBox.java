/*
 * Builds the HTML for an error or warning box and logs the throwable it shows. The constructor
 * reads the request's locale, base path and Referer to pick the return and sign-out links. It
 * unwraps an InvocationTargetException and a popup WcmException to reach the throwable to show,
 * and stores it. The instance render then decides which links apply and hands off to the static
 * render overloads. Those overloads turn link URLs into WcmAnchor objects in a fixed order and
 * write a table whose hidden details row, holding message, class name and stack trace, is toggled
 * by an emitted toggleDetails script.
 */
package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import filenet.vw.api.VWException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders an error message box.
 */
public class WcmErrorMessageBox 
{
    /**
     * Shared by all instances; render writes each shown throwable to it, either as a warning or as
     * an exception.
     */
    private static final ApplicationLogger loggerImpl = new ApplicationLogger(WcmErrorMessageBox.class);

    /**
     * Headings of the error table and of its details section; each is resolved in the locale
     * passed to render.
     */
    private static final WcmString wsErrorMessage = new WcmString("toolkit.WcmErrorMessageBox.errorMessage", "Error Message");
    private static final WcmString wsExceptionClass = new WcmString("toolkit.WcmErrorMessageBox.exceptionClass", "Exception Class");
    private static final WcmString wsStackTrace = new WcmString("toolkit.WcmErrorMessageBox.stackTrace", "Stack Trace");
    
    /**
     * Label pair of the details link; both are placed in the toggleDetails script so the link text
     * can switch in the browser without a new request.
     */
    private static final WcmString wsShowDetails = new WcmString("toolkit.WcmErrorMessageBox.showDetails", "Show Details");
    private static final WcmString wsHideDetails = new WcmString("toolkit.WcmErrorMessageBox.hideDetails", "Hide Details");
    
    /**
     * Public labels for the four optional links; the static render uses them in the order help,
     * sign out, close window, return.
     */
    public static final WcmString wsHelp = new WcmString("toolkit.errorLinkLabel.help", "Help");
    public static final WcmString wsSignOut = new WcmString("toolkit.errorLinkLabel.signOut", "Sign Out");
    public static final WcmString wsCloseWindow = new WcmString("toolkit.errorLinkLabel.closeWindow", "Close Window");
    public static final WcmString wsReturn = new WcmString("toolkit.errorLinkLabel.return", "Return");

    /**
     * Shown instead of the raw text when a VWException reports an IDL version mismatch; see
     * getFriendlyErrorMessage.
     */
    private static final WcmString peNotConfigured = new WcmString("toolkit.WcmErrorMessageBox.peNotConfigured", "FileNet Process Engine (PE) client is either not installed or not up to date.");
    
    // Allowed back links: http or https URLs, also escaped ones and ones with a port number
	private final static String URL_REGULAR_EXPRESSION = "^(https?):((//)|(\\\\\\\\))+[\\w\\d:#@%/;$!()~_?\\+-=\\\\\\.&]*$";

    protected HttpServletRequest request;
    protected WcmDataStore dataStore;
    /**
     * Help link URL; it stays null, and so no help link appears, unless setHelpURL is called.
     */
    private String helpAnchor;
    private String signOutAnchor;
    /**
     * Starts as the Referer-based or home URL and is replaced by the return URL of a WcmException
     * when that URL is non-null.
     */
    private String returnAnchor;
    /**
     * Never set in this class, so it stays false and the instance render logs and shows an error,
     * not a warning.
     */
    private boolean isWarning;
    /**
     * The close link is off by default, while the return and sign-out links below are on; render
     * can still show the close link for a popup that is not signed in.
     */
    private boolean showCloseAnchor;
    private boolean showReturnAnchor = true;
    private boolean showSignOutAnchor = true;
    private String basePath;
    private String closeLinkURL = "javascript:window.close()";
    private Throwable thr;
    private Locale locale;
    
    /**
     * Order matters here: the default return URL is computed first so that a WcmException's own
     * return URL, checked later, can override it.
     */
    public WcmErrorMessageBox(HttpServletRequest req, WcmDataStore ds, Throwable t)
    {
    	// Use the client's locale
    	locale = WcmStringResources.getClientLocale(req);
        request = req;
        dataStore = ds;
        basePath = WcmUi.getBasePath(request);

        // set return anchor
        if (returnAnchor == null)
            returnAnchor = findReturnURL(basePath);
        
        // Set sign out anchor
        signOutAnchor = WcmUi.encodeWindowId(req, basePath + "/setCredentials?op=" + "signOut");

        // Unwrap an InvocationTargetException so the user sees the real exception message.
        if (t instanceof InvocationTargetException)
        {
        	// Only one level is unwrapped; the target replaces t for all later checks.
        	InvocationTargetException ite = (InvocationTargetException)t;
            t = ite.getTargetException();
        }
          
        // For a WcmException, unwrap popup exceptions and take the return URL from it.
        if (t instanceof WcmException)
        {
            WcmException wcmException = (WcmException)t;

            // Read before t may be replaced by the nested target, so the return URL of the outer
            // popup exception still applies.
            String wcmReturnURL = wcmException.getReturnUrl();

            // Only a popup exception that has a target is unwrapped, and only by one level; any
            // other WcmException is shown as it is.
            if (wcmException.getKey().startsWith("toolkit.WcmController.popupException") && wcmException.getTargetException() != null)
                t = wcmException.getTargetException();

            // If alternate url is present, it takes precedence over default anchors.
            if (wcmReturnURL != null)
                returnAnchor = wcmReturnURL;
        }

        thr = t;
    }

    /**
     * Returns the main JavaScript method that toggles the error details section.
     *
     * @return the main JavaScript method that toggles the error details section
     */
    private static String getJavaScriptTag(Locale locale)
    {
        // The element ids 'details' and 'link' used here must match the ids written by the static
        // render; the localized labels go as given into double-quoted script strings.
        StringBuffer javaScriptTag = new StringBuffer();
        javaScriptTag.append("<script>\n");
        javaScriptTag.append("function toggleDetails()\n");
        javaScriptTag.append("{\n");
        javaScriptTag.append("   var details = document.getElementById('details');\n");
        javaScriptTag.append("   var link = document.getElementById('link');\n");
        javaScriptTag.append("   if (details.style.display == 'none')\n");
        javaScriptTag.append("   {\n");
        javaScriptTag.append("       details.style.display = '';\n");
        javaScriptTag.append("       link.innerHTML = \"" + wsHideDetails.toString(locale) +"\";\n");
        javaScriptTag.append("   }\n");
        javaScriptTag.append("   else\n");
        javaScriptTag.append("   {\n");
        javaScriptTag.append("       details.style.display = 'none';\n");
        javaScriptTag.append("       link.innerHTML = \"" + wsShowDetails.toString(locale) +"\";\n");
        javaScriptTag.append("   }\n");
        javaScriptTag.append("}\n");
        javaScriptTag.append("</script>\n");

        return javaScriptTag.toString();
    }

    /**
     * Returns the exception nested below the specified exception, or itself if no exception is nested.
     */
    protected Throwable getNestedException(WcmException exc)
    {
        // Follows target exceptions down a chain of WcmException objects and returns the first
        // target that is not a WcmException, or the last WcmException when it has no target. For
        // example, A wrapping B wrapping an IOException yields the IOException, and A with no
        // target yields A.
        Throwable nested = exc.getTargetException();
        Throwable result = exc;
        if (nested != null && nested instanceof WcmException)
            result = getNestedException((WcmException)nested);
        else if (nested != null)
            result = nested;
        return result;
    }

    public static String getStackTrace(Throwable t)
    {
        // The trace text is HTML-encoded first, so the span tags added afterwards are its only
        // markup; '(' becomes ' (' plus an opening wcmErrorDetailsFile span and ')' becomes a
        // closing span plus ')', which puts the file and line of a frame such as m(B.java:10)
        // inside the span.
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String trace = WcmEncodingUtil.translateHTML(WcmEncodingUtil.encodeHTML(sw.toString()));
        trace = WcmStringEditor.replace(trace, "(", " (<span class='wcmErrorDetailsFile'>", true);
        trace = WcmStringEditor.replace(trace, ")", "</span>)", true);
        return trace;
    }

    public void render(Writer w) throws Exception
    {
        // Sign-out is offered only when it is enabled, SSO is not configured, and the page is
        // either not a popup or a signed-in popup. The close link follows the reverse case: with
        // showCloseAnchor false it still appears for a popup that is not signed in, since isPopup
        // true and isPopupSignedIn false give !false && (false || false) = false, so closeLinkURL
        // is passed.
        boolean isPopup = WcmController.isPopup(request);
        boolean isPopupSignedIn = WcmController.isPopupSignedIn(request, dataStore);
		boolean isSSOConfigured = WcmController.isSSOConfigured(request);

		// Hide the sign out anchor when SSO authentication is in use
        WcmErrorMessageBox.render(w,
                          thr,
                          isWarning,
                          helpAnchor,
                          (showSignOutAnchor && !isSSOConfigured && (!isPopup || isPopupSignedIn) ? signOutAnchor : null),
                          (!showCloseAnchor && (!isPopup || isPopupSignedIn) ? null : closeLinkURL),
                          (!showReturnAnchor ? null : returnAnchor),
                          locale);
    }
    
    /**
     * Overloads without a locale use the JVM default locale for both labels and message, not the
     * client's locale.
     */
    public static void render(Writer w, Throwable thr, boolean isWarning,
            String help, String signOut, String close, String back)throws IOException
    {
    	// Use the default locale
    	render(w, thr, isWarning, help, signOut, close, back, Locale.getDefault());
    }
    
    public static void render(Writer w, Throwable thr, boolean isWarning,
            String help, String signOut, String close, String back,
            Locale locale)throws IOException
    {
    	// Each non-null URL becomes one anchor, so the links appear in the order help, sign out,
    	// close, return; a null URL simply drops its link.
    	ArrayList anchors = new ArrayList();
		if (help != null)
	    	anchors.add(new WcmAnchor(help, wsHelp.toString(locale)));
		if (signOut != null)
	    	anchors.add(new WcmAnchor(signOut, wsSignOut.toString(locale)));
		if (close != null)
	    	anchors.add(new WcmAnchor(close, wsCloseWindow.toString(locale)));
		if (back != null)
	    	anchors.add(new WcmAnchor(back, wsReturn.toString(locale)));

		render(w, thr, isWarning, anchors, locale);
    }
        
    public static void render(Writer w, Throwable thr, boolean isWarning, List anchors)throws IOException
    {
    	// Use the default locale
    	render(w, thr, isWarning, anchors, Locale.getDefault());
    }
    
    /**
     * The PE mismatch text is chosen only for a VWException whose message contains Mismatch IDL
     * Versions; every other throwable, including a VWException with a null message, goes through
     * WcmException.getLocalizedMessage.
     */
    private static String getFriendlyErrorMessage(Locale locale, Throwable thr)
    {
    	// Test for PE mismatched OS client version
        String rawErrorMessage = thr.getMessage();
        String errorMessage = rawErrorMessage;

    	if (thr instanceof VWException && 
    			rawErrorMessage != null &&
    			rawErrorMessage.indexOf("Mismatch IDL Versions") >= 0)
    	{
    		errorMessage = peNotConfigured.toString(locale);
    	}
    	else
    	{
        	errorMessage = WcmException.getLocalizedMessage(locale, thr);
    	}
    	
    	return errorMessage;
    }
    
    /**
     * thr must not be null, because its message, class and stack trace are all read before
     * anything is written.
     */
    public static void render(Writer w, Throwable thr, boolean isWarning, List anchors, Locale locale)throws IOException
    {
        // The message is built twice: HTML-encoded in the caller's locale for the page, and in the
        // default locale for the log, so the logged text does not vary with the client.
        String encodedErrorMessage = WcmEncodingUtil.encodeHTML(getFriendlyErrorMessage(locale, thr));
        String logErrorMessage = getFriendlyErrorMessage(Locale.getDefault(), thr);
        String stackTrace = getStackTrace(thr);
        String exceptionClass = thr.getClass().getName();
        

        // Log warnings as warnings, everything else as exceptions.
        if (isWarning)
        	loggerImpl.warningException(logErrorMessage, thr);
        else
        	loggerImpl.exception(logErrorMessage, thr);


        // Logging happens before any output, so the throwable is logged even if writing to w
        // fails.
        w.write(getJavaScriptTag(locale));
        w.write("<table class='wcmErrorTable' align='center' border='0' cellspacing='0' cellpadding='0'>\n");
        w.write("<tr>\n");
        w.write("<td align='center' class='wcmErrorHeader'>\n");
        w.write("<b>"+(wsErrorMessage.toString(locale))+"</b>\n");
        w.write("</td>\n");
        w.write("</tr>\n");
        w.write("<tr>\n");
        w.write("<td align='center' class='wcmErrorMessage'>"+encodedErrorMessage+"</td>\n");
        w.write("</tr>\n");
        w.write("<tr>\n");
        w.write("<td align='center' class='wcmErrorHeader'>\n");
        w.write("<table align='center' border='0' cellspacing='0' cellpadding='0'>\n");
        w.write("<tr>\n");
        // Warnings get no details link, so their details row, which is still written below as
        // hidden, stays hidden.
        if (!isWarning)
        {
        	w.write("<td>&nbsp;");
        	w.write("<a id='link' href='javascript:toggleDetails();'>"+(wsShowDetails.toString(locale))+"</a>");
        	w.write("&nbsp;</td>\n");
        }
        // The list must hold only WcmAnchor objects; each is written through its own getHTML in
        // its own cell, after the details link.
        for (Iterator i = anchors.iterator(); i.hasNext(); )
        {
            WcmAnchor anchor = (WcmAnchor)i.next();
            w.write("<td>&nbsp;"); w.write(anchor.getHTML()); w.write("&nbsp;</td>\n");
        }
        w.write("</tr>\n");
        w.write("</table>\n");
        w.write("</td>\n");
        w.write("</tr>\n");
        // Hidden at first; toggleDetails switches this row's display between 'none' and ''.
        w.write("<tr id='details' style='display: none;'>\n");
        w.write("<td class='wcmErrorDetailsCell'>\n");
        w.write("<div class='wcmErrorDetails'>\n");
        w.write("<b>"+(wsErrorMessage.toString(locale))+":</b><br>\n");
        w.write(""+encodedErrorMessage+"<br>\n");
        w.write("<br>\n");
        w.write("<b>"+(wsExceptionClass.toString(locale))+":</b><br>\n");
        w.write(""+exceptionClass+"<br>\n");
        w.write("<br>\n");
        w.write("<b>"+(wsStackTrace.toString(locale))+":</b><br>\n");
        w.write(stackTrace);
        w.write("</div>\n");
        w.write("</td>\n");
        w.write("</tr>\n");
        w.write("</table>\n");
    }

    /**
     * This method determines the returnAnchor value, using the following rules:
     * a) If referrer cannot be found, set return URL to the home operation.
     * b) If referrer contains eventTarget and eventName parameters, will remove the URL parameters
     * c) If referrer does not match the allowed URL pattern, set return URL to the home operation.
     * @return the full return URL
     */
    private String findReturnURL(String basePath)
    {
        // The client may omit the Referer header, which is the null case handled at the end.
        String backUrl = request.getHeader("Referer");
        if (backUrl != null) 
        { 
        	// The query is cut only when both eventTarget and eventName appear anywhere in the
        	// URL; for example page?eventTarget=x&eventName=y becomes page, while page?id=5 keeps
        	// its query.
        	int pos = backUrl.indexOf("?");
		    // Find part of referrer starting the first '?'
		    if (pos >= 0 && backUrl.indexOf("eventTarget") >= 0 && backUrl.indexOf("eventName") >= 0)
		            backUrl = backUrl.substring(0, pos);
		        
	        // Add the window id to the back link
		    backUrl = WcmUi.encodeWindowId(request, backUrl);

	        // The check runs on the URL after the window id has been added and ignores case, so
	        // HTTPS: passes as well as https:; a URL that does not start with http: or https:
	        // falls back to home.
	        Pattern p = Pattern.compile(URL_REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(backUrl);
			
			//See if we found a match
			if (!m.find())
			{
			    // back-link does not match the allowed pattern, fall back to the home page
		        backUrl = null;						        
			}
        }

        // No usable referer. Set return URL to home.
        if (backUrl == null)
            backUrl = WcmUi.encodeWindowId(request, basePath + "/setCredentials?op=" + "home");

        return backUrl;
    }
    
    /**
     * A non-null URL makes the instance render put a Help link first in the link row.
     */
    public void setHelpURL(String url)
    {
    	helpAnchor = url;
    }

    public void setShowCloseAnchor(boolean on)
    {
        showCloseAnchor = on;
    }
    
    public void setShowSignOutAnchor(boolean on)
    {
        showSignOutAnchor = on;
    }
    
    /**
     * Turning this off hides the return link even when a WcmException supplied a return URL.
     */
    public void setShowReturnAnchor(boolean on)
    {
        showReturnAnchor = on;
    }
}
