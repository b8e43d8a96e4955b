/*
 * Extends the workplace sign-in policy so that being signed in means holding valid server
 * credentials in the data store under a token key. setCredentials builds those credentials from
 * the user, password and appId, stores them with a persist flag when they are valid, and otherwise
 * throws a localized exception wrapping the validation failure. isSignedIn reads the same key
 * back. Sign-in URLs are rebuilt to carry selected page parameters, and encodeTokenException adds
 * an error-page link and registers a GetTokenException when the controller reports a last token
 * exception.
 */
package com.fentanix.wcm.apps.server.controller;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WindowID;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

/**
 * GetTokenSignInPolicy provides Workplace specific login processing.
 * 
 */

public class GetTokenSignInPolicy extends WorkplaceSignInPolicy
{
	/**
	 * setCredentials writes this key and isSignedIn reads it, so both must use the same value.
	 */
	public static final String GET_TOKEN_CREDENTIALS_KEY = "global.getTokenCredentialsKey";
	/**
	 * Holds the persist flag as a string: the request value as given, or "false" when the request
	 * has none.
	 */
	public static final String PERSIST_TOKEN_CREDENTIALS_KEY = "global.persistTokenCredentialsKey";
	public static final String UI_JSP = "uiJSP";

	protected String uiJSP = "apps/WcmSignInModuleJSP.jsp";

	/**
	 * 
	 * Constructor for GetTokenSignInPolicy.
	 * @param controller The controller
	 * @param sslProtocolValue For redirects
	 * @param sslHostValue For redirects
	 * @param guestUserValue Guest user
	 * @param routerInfoValues Router information
	 * @param bootstrapPageValue Bootstrap page
	 * @throws Exception
	 */
	public GetTokenSignInPolicy(WcmController controller, String sslProtocolValue, String sslHostValue, String guestUserValue, Vector routerInfoValues, String bootstrapPageValue) throws Exception
	{
		super(controller, sslProtocolValue, sslHostValue, guestUserValue, routerInfoValues, bootstrapPageValue);
	}

	/**
	 * setCredentials uses WcmServerCredentials to hold the credentials and
	 * stores them in the data store when they are valid.
	 * @param user UserID
	 * @param password Password
	 * @param extraParameters Request parameters (appId, persist)
	 * @return String - return URL
	 * @throws Exception
	 */
	public String setCredentials(final String user, final String password, final WcmRequestMap extraParameters) throws Exception
	{
		// Either parameter may be null; appId goes to createServerCredentials unchanged.
		String appId = extraParameters.getParameter("appId");
		String persist = extraParameters.getParameter("persist");

		// Stays null on the valid path, so the throw below runs only after validation has failed.
		Exception result = null;
		WcmServerCredentials serverCredentials = createServerCredentials(dataStore, appId, user, password);

		if (serverCredentials.isValid())
		{
			dataStore.setValue(GET_TOKEN_CREDENTIALS_KEY, serverCredentials);
			// For example, a request without persist stores the string "false".
			dataStore.setValue(PERSIST_TOKEN_CREDENTIALS_KEY, (persist != null)? persist : String.valueOf(false));
			// Runs only for valid credentials, after both data store values are set.
			configureServerCredentials(serverCredentials, extraParameters);
		}
		else
		{
			result = serverCredentials.getValidationException();
		}

		if (result != null)
		{
			Locale locale = controller.getClientLocale();
			// The original exception is attached as the target, so its cause is kept behind a
			// message localized to the client.
			WcmException validationException = new WcmException(locale, "toolkit.WcmSignInPolicy.validationException", "Credentials Exception");
			validationException.setTargetException(result);
			throw validationException;
		}

		return controller.getDefaultPage();
	}

	/**
	 * isSignedIn checks whether we're signed in. In this impl, we are signed in if valid
	 * credentials are stored under the token credentials key in the data store.
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isSignedIn() throws Exception
	{
		WcmServerCredentials sc = (WcmServerCredentials)dataStore.getValue(GET_TOKEN_CREDENTIALS_KEY);

		// Nothing is stored before a successful setCredentials, so a null value means not signed
		// in; validity is checked again on every call.
		boolean loginGood = sc != null && sc.isValid();

		return loginGood;
	}

	/**
	 * Copies only the showPersist page parameter onto the given URL; when it is absent, the URL is
	 * returned as rebuilt by WcmURLBuilder.
	 */
	protected String encodeShowPersist(String url)
	{
		WcmURLBuilder ub = new WcmURLBuilder(url);

		final String showPersist = controller.getPageParameter("showPersist");

		if (showPersist != null)
			ub.setParameter("showPersist", showPersist);

		return ub.toString();
	}

	/**
	 * Adds each of five page parameters only when present, changes ub in place and also returns it
	 * as a string. Only userId is URL-encoded as UTF-8, so "a b" becomes "a+b"; the others are
	 * copied as they are.
	 */
	private String encodeSignInParameters(WcmURLBuilder ub) throws UnsupportedEncodingException
	{
		final String userId = controller.getPageParameter("userId");

		if (userId != null)
			ub.setParameter("userId", URLEncoder.encode(userId, "UTF-8"));

		final String showPersist = controller.getPageParameter("showPersist");

		if (showPersist != null)
			ub.setParameter("showPersist", showPersist);

		final String showBanner = controller.getPageParameter("showBanner");

		if (showBanner != null)
			ub.setParameter("showBanner", showBanner);

		final String showHelp = controller.getPageParameter("showHelp");

		if (showHelp != null)
			ub.setParameter("showHelp", showHelp);

		final String mode = controller.getPageParameter("mode");

		if (mode != null)
			ub.setParameter("mode", mode);

		return ub.toString();
	}

	protected String getSignInURL(String requestedPage) throws Exception
	{
		// Takes the base policy's sign-in URL and adds the current page parameters to it.
		return encodeSignInParameters(new WcmURLBuilder(super.getSignInURL(requestedPage)));
	}

	protected FrameworkException wrapTokenException(Locale locale, Exception tokenException, String baseURL, String returnURL)
	{
    	// The page name is read from the controller at the moment the exception is wrapped.
    	return new GetTokenException(tokenException, baseURL, returnURL, controller.getPageName(), locale);
	}

	protected String encodeTokenException(String url) throws Exception
	{
		String baseUrl = (String)dataStore.getValue("global.baseUrl");

		Exception lastTokenException = controller.getLastTokenException();
		if (lastTokenException != null)
		{
			Locale locale = controller.getClientLocale();
			WcmURLBuilder ub = new WcmURLBuilder(url);
	        // The return value is ignored; the call is made for its changes to ub.
	        encodeSignInParameters(ub);
    	    ub.setParameter("userTokenException", baseUrl + "/" + controller.getErrorPage());
			url = ub.toString();
        	// The rebuilt URL serves both as the exception's return link and as this method's
        	// result.
        	controller.setException(wrapTokenException(locale, lastTokenException, baseUrl, url), false);
		}

    	return url;
	}

	
	/**
	 * Adds one anchor that leads back to returnURL, labelled with the localized wsReturn text. The
	 * two configure hooks are left empty here, so they add no sign-out or return URLs.
	 */
	private static class GetTokenException extends FrameworkException
	{
		String gtReturnURL;

	    public GetTokenException(Throwable cause, String baseURL, String returnURL, String pageName, Locale locale)
	    {
	    	super(cause, baseURL, pageName, new WindowID(null), false, locale);
			anchorLinks.add(new WcmAnchor(returnURL, WcmErrorMessageBox.wsReturn.toString(locale)));
	    }

	   	protected void configureSignoutURL(boolean windowSignedIn, boolean isMainWindow, String baseURL) {}
		protected void configureReturnURL(String baseURL, String pageName, String weReturnURL, WindowID wid) {}
	}
}
