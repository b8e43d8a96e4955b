/*
 * Saves a GET or form-urlencoded POST request's method, query string, parameters and URI in the
 * HTTP session so a later request can replay them. pushRequest stores one snapshot per session
 * under a single attribute, replacing any earlier one. popRequest, called on a later request,
 * removes the snapshot and wraps that request so the saved method, query string and parameters are
 * seen, but only when the later request has the same URI. All other request data comes from the
 * current request.
 */
package com.fentanix.ae.toolkit.server.util.credentials.impl;

import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class RequestBeanImpl
{

	private static final String REQUEST_BEAN_KEY = "aeToolkit.pushedRequestBeanImpl";
	protected String requestURI;
	protected WcmRequestMap parameterMap;
	protected String queryString;
	protected String method;


	protected RequestBeanImpl(HttpServletRequest request, String method)
	{
		this.method = method;
		queryString = request.getQueryString();
		parameterMap = new WcmRequestMap(request.getParameterMap());
		requestURI = request.getRequestURI();
	}

	public static boolean pushRequest(HttpServletRequest request)
	{
		boolean succeeded = false;

		if (request != null) {
			HttpSession session = request.getSession();
			if (session != null) {
				String method = request.getMethod();
				//If it is a GET or a POST with form urlencoded data, save any
				//raw parameter data in the session so that when we go back to
				//the original URL (where the parameters were posted originally)
				//we can re-create the request.
				if (method.equalsIgnoreCase("GET") ||
						(method.equalsIgnoreCase("POST") &&
								request.getContentType() != null &&
								request.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
					// Other content types, such as multipart POSTs, are not saved, and pushRequest
					// returns false.
					RequestBeanImpl rbi = new RequestBeanImpl(request, method);
					session.setAttribute(REQUEST_BEAN_KEY, rbi);
					succeeded = true;
				}
			}
		}

		return succeeded;
	}

	public static ServletRequest popRequest(HttpServletRequest request)
	{
		ServletRequest poppedRequest = request;

		HttpSession session = request.getSession();
		if (session != null) {
			RequestBeanImpl rbi = (RequestBeanImpl)session.getAttribute(REQUEST_BEAN_KEY);
			// For example, a snapshot pushed from /app/form is not used when /app/login is popped.
			// The current request is returned and the snapshot stays in the session for a later
			// request to /app/form.
			if (rbi != null && rbi.requestURI.equals(request.getRequestURI())) {
				// Removing it first makes the replay happen once; a second request to the same URI
				// gets its own parameters.
				session.removeAttribute(REQUEST_BEAN_KEY);
				poppedRequest = new PoppedHttpServletRequest(request, rbi);
			}
		}

		return poppedRequest;

	}

	/**
	 * Only the method, query string and parameter accessors read the snapshot. getRequestURI,
	 * headers, the session and everything else pass through to the wrapped current request.
	 */
	@SuppressWarnings("unchecked")
	private static class PoppedHttpServletRequest
	extends HttpServletRequestWrapper
	{

		RequestBeanImpl requestBean;

		public PoppedHttpServletRequest(HttpServletRequest request, RequestBeanImpl requestBean)
		{
			super(request);
			this.requestBean = requestBean;
		}

		// @see javax.servlet.http.HttpServletRequestWrapper#getAuthType()
		public String getAuthType()
		{
			return super.getAuthType();
		}

		// @see javax.servlet.http.HttpServletRequestWrapper#getMethod()
		public String getMethod()
		{
			return requestBean.method;
		}

		// @see javax.servlet.http.HttpServletRequestWrapper#getQueryString()
		public String getQueryString()
		{
			return requestBean.queryString;
		}

		// @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
		public String getParameter(String name)
		{
			return requestBean.parameterMap.getParameter(name);
		}

		// @see javax.servlet.ServletRequestWrapper#getParameterMap()
		public Map getParameterMap()
		{
			// Returns a clone of the saved map rather than the saved map itself.
			return (Map)requestBean.parameterMap.clone();
		}

		// @see javax.servlet.ServletRequestWrapper#getParameterNames()
		public Enumeration getParameterNames()
		{
			Vector names = new Vector(requestBean.parameterMap.keySet());
			return names.elements();
		}

		// @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
		public String[] getParameterValues(String key)
		{
			return (String[])requestBean.parameterMap.get(key);
		}
	}


}
