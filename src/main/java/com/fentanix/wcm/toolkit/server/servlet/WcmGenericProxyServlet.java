package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.util.proxy.WcmHttpReverseProxy;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a simple reverse proxy servlet.  It forwards a request
 * to a URL on the server and returns the response to the browser.
 */
class WcmGenericProxyServlet extends HttpServlet
{
    /**
     * Perform a very simple reverse proxy to take a GET|POST request
     * made here to the browser source URL on the server and proxy
     * this request there, then return the response to the browser.
     */
    protected
    void doProxy( HttpServletRequest request, HttpServletResponse response,
                  String module,
                  WcmHttpReverseProxy proxy,
                  String url )
        throws ServletException, IOException
    {
        // func records the stage that is running, so the reported location reads like
        // "module.forwardProxyRequest".
        String func = "??";
        try
        {
                func = "credCheck";
                // A stored proxy failure is raised before any connection is opened.
                if( proxy.getFailure() != null )
                {
                    throw new IOException( proxy.getFailure() );
                }
                
                // The stages run in a fixed order: connect, forward the request, then return the
                // response.
                func = "initHttpConnection";
                proxy.initHttpConnection( url, request );
                
                func = "forwardProxyRequest";
                proxy.forwardProxyRequest( request );
                
                func = "returnProxyResponse";
                proxy.returnProxyResponse( response );
                
        }

        catch (Exception e)
        {
            reportException( e, request, response, proxy,
                             new StringBuffer().append(module).
                             append(".").
                             append(func).
                             toString() );
        }

        finally
        {
            // The proxy is closed after both success and failure.
            if (proxy != null) proxy.close();
        }
    }

    protected
    void reportException( Exception e,
                          HttpServletRequest request,
                          HttpServletResponse response,
                          WcmHttpReverseProxy proxy,
                          String where )
    throws ServletException, IOException
    {
        // Once the response is committed, status and headers can no longer change, so the fault is
        // only logged.
        if (response.isCommitted())
        {
            //  Response already committed. Just log the fault to the servlet context log file.
            getServletContext().log( new StringBuffer().append("Caught ").append(where).
                                     append(" exception in response.").toString(), e);
        }
        else
        {
            // reset clears any buffered body and headers before the error response is built.
            response.reset();
            getServletContext().log( new StringBuffer().append("Caught ").append(where).
                                     append(" exception in response.").toString(), e);
            
            response.setContentType("text/html");
            
            Locale locale = WcmStringResources.getClientLocale(request);
            String message = WcmException.getLocalizedMessage(locale, e);
            // use different string based on where this error occurred
            String fault;
            // A stored proxy failure selects the 601 message. Every other error uses 602 with the
            // stage name.
            if (proxy != null && proxy.getFailure() != null)
            {
                fault = WcmString.localize
                ( locale,
                  "server.WcmGenericProxyServlet.badCredentials",
                  "601 WebProxy cannot re-establish server session, perhaps due to a sign out: {0}",
                  message );
            }
            else
            {
                fault = WcmString.localize(locale,
                                           "server.WcmGenericProxyServlet.unexpectedException",
                                           "602 WebProxy {0} unexpected exception: {1}",
                                           where, message );
            }

            // The localized detail is sent only in this header, and sendError sets status 500.
            response.setHeader( "X-Status-Detail", fault );
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
