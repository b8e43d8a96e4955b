/*
 * Proxies content upload POST requests. Each call builds a new reverse proxy from the servlet
 * context and the request, then passes the "uploadProxy" label, that proxy and its content upload
 * URL to the inherited doProxy.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.util.proxy.WcmHttpReverseProxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WcmContentUploadServlet is responsible for proxying
 * content upload requests.
 */
public class WcmContentUploadServlet
	extends WcmGenericProxyServlet
{
	public void doPost(
		HttpServletRequest req,
		HttpServletResponse res

	) throws ServletException, IOException
	{
		WcmHttpReverseProxy proxy		= null;
		
		proxy = new WcmHttpReverseProxy(getServletContext(), req);
		
		doProxy(req,res,"uploadProxy", proxy , proxy.getContentUploadUrl());

	}
}
