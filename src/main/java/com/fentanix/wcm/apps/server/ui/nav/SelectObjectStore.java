package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Object store navigation used to pick an object store.
 * The selected object store is passed on to the response URL.
 */
public class SelectObjectStore extends WcmObjectStoreNavigation
{
	// label of the close link
	private static final WcmString closeLabel =
			new WcmString("server.SelectObjectStore.applyText", "{0}Close{1}");

	// close link
	private WcmTextLinksBar lowerRightButtons = new WcmTextLinksBar();

	/** return url where to transmit the select object store*/
	private String responseUrl;
	
	/**
	 * initialization
	 */
	public void initialize() throws Exception
	{
		super.initialize();
		// The response URL is read once, when the module is initialised. onSelect later redirects
		// to this value.
		responseUrl = getController().getPageParameter("responseUrl");
		String closeUrl = new StringBuffer().append(getBasePath()).append('/').append("WcmCloseWindow.jsp").toString();
		addChild(lowerRightButtons, "linksBar");
		lowerRightButtons.addItem(closeLabel, closeUrl);
	}

	/**
	 * onSelect handler.
	 * @param request the current request
	 * @param response the current response
	 * @throws Exception if something goes wrong
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Get the selected object store
		String objectStore = request.getParameter("objectStoreName");
		objectStore = WcmEncodingUtil.decodeLabel(objectStore);
		// The redirect target is checked before use. An unparsable URL, or one naming another
		// host, raises IllegalArgumentException and no redirect is sent.
		if (!isLocalUrl(responseUrl, request))
		{
			throw new IllegalArgumentException("Invalid response URL");
		}
		WcmURLBuilder url = new WcmURLBuilder(responseUrl);
		url.addParameter("objectStore",objectStore);
		response.sendRedirect(url.toString());
	}

	/**
	 * our own render method : renders the navigation, then the
	 * close link
	 * @param w the writer where to write the HTML
	 * @throws Exception if something goes wrong
	 */
	public void render(Writer w) throws Exception
	{
		// The close link is written after the navigation, so it appears below it.
		super.render(w);
		lowerRightButtons.render(w);
	}

	/**
	 * Checks that the URL is relative or points to the host of the current request.
	 */
	private boolean isLocalUrl(String url, HttpServletRequest request)
	{
		if (url == null)
		{
			// A missing responseUrl counts as local.
			return true;
		}
		try
		{
			URI uri = new URI(url);
			// A URL with no scheme and no authority, such as "/app/page.jsp", is relative and
			// accepted.
			if (uri.getScheme() == null && uri.getRawAuthority() == null)
			{
				return true;
			}
			String host = uri.getHost();
			// "//other.host/x" has an authority, so it reaches this check. The comparison ignores
			// case and port.
			return host != null && host.equalsIgnoreCase(request.getServerName());
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

	
}
