/*
 * Proxies content download GET requests. Each call builds a new reverse proxy from the servlet
 * context and the request, then passes the "downloadProxy" label, that proxy and its content
 * download URL to the inherited doProxy.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.util.proxy.WcmHttpReverseProxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WcmContentDownloadServlet is responsible for proxying
 * content download requests.
 */
public class WcmContentDownloadServlet
	extends WcmGenericProxyServlet
{
	public void doGet(
		HttpServletRequest req,
		HttpServletResponse res
	
	) throws ServletException, IOException
	{
		WcmHttpReverseProxy proxy		= null;

		proxy = new WcmHttpReverseProxy(getServletContext(), req);
		doProxy(req,res,"downloadProxy", proxy , proxy.getContentDownloadUrl());

	}

}
