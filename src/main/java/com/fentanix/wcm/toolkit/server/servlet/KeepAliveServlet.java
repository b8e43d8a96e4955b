package com.fentanix.wcm.toolkit.server.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet detects when there is no session but does no
 * session keepalive operations.
 */
public class KeepAliveServlet extends HttpServlet
{
    /**
     * Default constructor.
     */
    public KeepAliveServlet()
    {
    }

    /**
     * Handle a GET request.
     *
     * @param request                The HTTP request.
     * @param response               The HTTP response.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // check the request to prime the session object
        request.getSession(false);

	    // set the response code to make sure there is a response
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
