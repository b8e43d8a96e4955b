/*
 * Dispatches servlet requests to a view, edit or help handler chosen by the portletMode request
 * parameter, and treats GET exactly like POST. Subclasses override the handlers they support; a
 * handler left as inherited throws. A missing or unrecognised mode calls no handler and leaves the
 * response empty.
 */
package com.fentanix.wcm.toolkit.jsr168.portlet.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractPortlet extends HttpServlet 
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException
	{
		String portletMode = request.getParameter("portletMode");

		try
		{
			// The comparisons are case-sensitive, so a mode of "View" calls no handler.
			if("view".equals(portletMode))
				this.doView(request, response);

			else if("edit".equals(portletMode))
				this.doEdit(request, response);

			else if("help".equals(portletMode))
				this.doHelp(request, response);
		}
		catch(Exception x)
		{
			// IOException and ServletException are rethrown unchanged so the container sees their
			// own types; anything else, such as the plain Exception from a default handler, is
			// wrapped in a ServletException.
			if(x instanceof IOException)
				throw (IOException)x;
			else if(x instanceof ServletException)
				throw (ServletException)x;
			else
				throw new ServletException(x);
		}
	}

	public void init()
	{
	}

	protected void doView(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		throw new Exception("doView method not implemented");
	}

	protected void doEdit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		throw new Exception("doEdit method not implemented");
	}

	protected void doHelp(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		throw new Exception("doHelp method not implemented");
	}
}
