/*
 * Extends ResourcePathItem to resolve resources inside a web application, using a base URL
 * obtained from the ServletContext. When no context URL exists, lookup falls back to the parent
 * class, which searches the filesystem because the loader class is null. Hits and misses go into
 * the shared existsMap under a key prefixed with the base URL. The static helpers store and read a
 * chosen Locale as a request attribute under LOCALE_KEY.
 */
package com.fentanix.wcm.toolkit.util;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

class ResourcePathServletItem extends ResourcePathItem {

	protected URL pathURL = null;

	public ResourcePathServletItem(String path, String name, ServletContext application) throws MalformedURLException {
		initialize(path, name, null);

		// A path without a leading slash gets one prepended, so "config/res" is looked up as
		// "/config/res".
		if (application != null)
	        if (!path.startsWith("/"))
	            pathURL = application.getResource("/" + path);
	        else
	        	pathURL = application.getResource(path);
	}

	static Locale getCachedLocale(ServletRequest req) {
		return (Locale) req.getAttribute(LOCALE_KEY);
	}

	static void setCachedLocale(ServletRequest req, Locale locale) {
		req.setAttribute(LOCALE_KEY, locale);
	}

	private URL getWarResource(String filename) {
		URL url;
		try {
			url = new URL(filename);
			// Existence is probed by opening the stream; any failure, including a malformed URL,
			// counts as absent.
			InputStream is = url.openStream();
			if (is == null)
				url = null;
			else
				is.close();
		}
		catch (Exception e) {
			url = null;
		}

		return url;
	}

	protected String getResourceKey(String name) {
		StringBuffer key = new StringBuffer();

		key.append(pathURL != null ? pathURL.toString() : "NoPathURL");
		key.append("::");
		key.append(loaderClass != null ? loaderClass.getName() : "NoClass");
		key.append("::");
		key.append(path != null && path.length() > 0 ? path : "NoPath");
		key.append("::");
		key.append(name);

		return key.toString();
	}

	protected Object getResource(String name) {
		Object obj = null;

		if (pathURL != null) {
			String key = getResourceKey(name);
			obj = existsMap.get(key);

			if (obj == null) {
				// The cached value is the URL itself, which getResourceInputStream later opens.
				obj = getWarResource(catPathParts(pathURL.toString(), name, "/"));
				if (obj == null)
					obj = new Boolean(false);
		    	existsMap.put(key, obj);
			}

			obj = obj instanceof Boolean ? null : obj;
		}
		else
			obj = super.getResource(name);

		return obj;
	}
}
