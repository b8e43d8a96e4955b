/*
 * Returns the IS server's security information for the library named by the "libraryName"
 * parameter. Each request builds a WcmISServer from that name, the per-request data store and the
 * request locale, then asks it for credentials that supply the wrapper making the call. GET is
 * routed to doPost, and any failure becomes an HTML error page.
 */
package com.fentanix.wcm.apps.client.servlet;

import com.fentanix.wcm.apps.server.util.WcmISServer;
import com.fentanix.wcm.apps.server.util.WcmISServerCredentials;
import com.fentanix.wcm.apps.server.util.integration.ISRAWrapper;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet returns security info from the IS server 
 * as a response to a HttpServletRequest
 */
public class WcmISSecurityServlet extends HttpServlet
{
	/**
	 * Set in init and shared by all instances; getConnection reads it to look up the data store.
	 */
	protected static ServletContext application;

	public void init(ServletConfig config) throws ServletException
	{
		application = config.getServletContext();
		// super.init stores the config so inherited GenericServlet accessors such as
		// getServletConfig keep working.
		super.init(config);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		doPost(req,res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try
		{
			ISRAWrapper raWrapper = getConnection(req);

			// Null means no credentials were obtained; this message body is sent without any "XML
			// Permissions" header.
			if (raWrapper == null) {

		        String output = "NOT OK: Couldn't connect to IS server";
		        String mime = "application/octet-stream";
		        // Uses the platform default charset, and the length comes from the same bytes so
		        // Content-Length matches the body.
		        byte[] baData = output.getBytes();

		        res.setContentType(mime);
		        res.setContentLength(baData.length);
		        OutputStream os = res.getOutputStream();
		        os.write(baData);
		        os.close();
			}
			else {
				String out = raWrapper.getSecurityInfo();

				// The 200 code is set before the null check, so a null result yields that code
				// with no body.
				res.setIntHeader("XML Permissions", HttpServletResponse.SC_OK);

				if (out != null) {
					String mime = "application/octet-stream";
			        byte[] baXML = out.getBytes("UTF-8");

			        res.setContentType(mime);
			        res.setContentLength(baXML.length);
			        OutputStream os = res.getOutputStream();
			        os.write(baXML);
			        os.close();
				}
			}
		}
		catch (Exception e)
		{
	   		e.printStackTrace();
	   		renderException(res, e);
		}
		return;
	}

    private ISRAWrapper getConnection(HttpServletRequest req) throws Exception {

		Locale locale = req.getLocale();
	    WcmDataStore dataStore = WcmDataStore.get(application, req);
	    String libName = req.getParameter("libraryName");
		// A new server object is built on every request, and the libraryName parameter is passed
		// on as is, even when absent.
		WcmISServer iss = new WcmISServer(libName, dataStore, locale);
		WcmISServerCredentials creds = iss.getCredentials(locale);
	    if (creds != null) {
	    	return creds.getISRAWrapper();
	    }
	    else {
	    	return null;
	    }
	}


    private void renderException(HttpServletResponse resp, Exception e)
    {
        try
        {
	        resp.setHeader("SecurityServlet-Error", e.getLocalizedMessage());
	        resp.setContentType("text/html");
	        PrintWriter out = resp.getWriter();
	        out.println("<html>\n");
	        out.println("<head><title>Error Page</title></head>\n");
	        out.println("<body>\n");
	        out.println("<h2>Error Page</h2>\n");
	        out.println(e.getLocalizedMessage());
	        out.println("</body>\n");
	        out.println("</html>");
    	}
    	catch (Exception exp)
    	{
    		exp.printStackTrace();
    	}
    }
}
