/*
 * Builds the handler object for one incoming WebDAV request. createMethod reads the HTTP method,
 * request URI and User-Agent header, then asks the configuration for a plugin class tied to that
 * agent and method. If one is configured, createPluginMethod builds it by reflection through a
 * public constructor matching paramList, passing the agent and method name as extra arguments.
 * Otherwise an if-chain picks one of twelve standard method classes, each built with the URI,
 * request, response and controller. An unrecognised method gets status 501 on the response and a
 * null result, so callers must check for null before using the handler.
 */
package com.fentanix.wcm.apps.server.util.webdav;

import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.prefs.WebDAVConfiguration;
import com.fentanix.wcm.apps.server.util.webdav.method.CopyMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.DeleteMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.GetMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.HeadMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.LockMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.MkcolMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.MoveMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.OptionsMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.PropFindMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.PropPatchMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.PutMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.UnlockMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.WebDAVMethod;
import com.fentanix.wcm.apps.server.util.webdav.method.WebDAVPluginMethod;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * This class provides a factory to instantiate WebDAV methods
 */
public class WebDAVMethodFactory {

	/** Types used to get constructor using reflection */
	private static final Class[] paramList = new Class[] { String.class, HttpServletRequest.class,
		HttpServletResponse.class, WebDAVController.class,
		String.class, String.class };

	/**
	 * Factory method for creating a WebDAVMethod
	 * 
	 * @param req
	 * @param resp
	 * @param controller
	 * @return the Method, or null if methodName is not a supported WebDAV method.
	 * @throws Exception
	 */
	public static WebDAVMethod createMethod(HttpServletRequest req, HttpServletResponse resp, WebDAVController controller) throws Exception {
		// The name is compared ignoring case below, so "get" and "GET" select the same class.
		String methodName = req.getMethod();
		String url = req.getRequestURI();
		// This is null when the client sends no User-Agent header; it goes unchanged to the plugin
		// lookup and plugin constructor.
		String userAgent = req.getHeader("User-Agent");

		// The plugin lookup runs before the standard chain, so a configured plugin replaces even a
		// standard method such as GET for matching agents.
		Class pluginClass = WebDAVConfiguration.getPluginMethodClass(userAgent, methodName);

		if (pluginClass != null) {
			return createPluginMethod(pluginClass, url, req, resp, controller, userAgent, methodName);
		}

		WebDAVMethod standardMethod = null;
		if (methodName.equalsIgnoreCase("GET")) {
			standardMethod = new GetMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("PUT")) {
			standardMethod = new PutMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("MKCOL")) {
			standardMethod = new MkcolMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("OPTIONS")) {
			standardMethod = new OptionsMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("HEAD")) {
			standardMethod = new HeadMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("COPY")) {
			standardMethod = new CopyMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("MOVE")) {
			standardMethod = new MoveMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("DELETE")) {
			standardMethod = new DeleteMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("PROPFIND")) {
			standardMethod = new PropFindMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("PROPPATCH")) {
			standardMethod = new PropPatchMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("LOCK")) {
			standardMethod = new LockMethod(url, req, resp, controller);
		} else if (methodName.equalsIgnoreCase("UNLOCK")) {
			standardMethod = new UnlockMethod(url, req, resp, controller);
		} else {
			// Only the status is set and nothing is written; the null returned below tells the
			// caller that no handler exists.
			resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}

		return standardMethod;
	}

	/**
	 * @param pluginClass
	 * @param url
	 * @param req
	 * @param resp
	 * @param controller
	 * @param userAgent
	 * @param methodName
	 * @return create a instance of a plugin method
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private static WebDAVPluginMethod createPluginMethod(Class pluginClass, String url, HttpServletRequest req, HttpServletResponse resp,
		WebDAVController controller, String userAgent, String methodName) throws NoSuchMethodException, InstantiationException,
		IllegalAccessException, InvocationTargetException {
		// getConstructor only finds a public constructor whose parameter types match paramList
		// exactly; otherwise NoSuchMethodException propagates out through createMethod.
		Constructor ctor = pluginClass.getConstructor(paramList);
		// The argument order must match paramList: url, request, response, controller, user agent,
		// method name.
		Object ragsToCtor[] = new Object[] { url, req, resp, controller, userAgent, methodName };
		// The cast throws ClassCastException if the configured class is not a WebDAVPluginMethod,
		// and exceptions thrown inside the constructor arrive wrapped in
		// InvocationTargetException.
		return (WebDAVPluginMethod) ctor.newInstance(ragsToCtor);
	}
}
