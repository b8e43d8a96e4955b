package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.impl.WcmException;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVMethodFactory;
import com.fentanix.wcm.apps.server.util.webdav.dp.WebDAVDataProvider;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.method.WebDAVMethod;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP servlet for handling WebDAV requests. This WebDAVServlet creates a
 * WebDAVMethod object and calls 'execute()' method to do the method specific
 * operation.
 */
public class WebDAVServlet extends HttpServlet
{
    public void init(ServletConfig config) throws ServletException
    {
        // The super.init(config) must stay at the beginning or we'll get an
        // nullPointerException w/ the getServletConfig() method
        super.init( config );
    }


    /**
     * The service method that handles all HTTP requests. This method will
     * initialize the WebDAVController and the relavent data providers to get
     * needed Content Engine information. The <code>WebDAVMethod</code> object
     * is created by the WebDAVMethodFactory following the HttpServletRequest
     * header information. The method specific execute method will be called to
     * finish the request.
     */
    public void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws ServletException,java.io.IOException
    {
        // Any exception from setup, method creation or execution ends in status 500 with only the
        // message logged. No body is written.
        try {
            // Initialize the WebDAVController
            WebDAVController controller = new WebDAVController();
            
            // The servlet context is shared by the whole application, so these values are
            // rewritten on every request and hold whatever the latest request carried.
            ServletContext servletContext = getServletConfig().getServletContext();
            servletContext.setAttribute("scheme", httpServletRequest.getScheme());
            servletContext.setAttribute("port", new Integer(httpServletRequest.getServerPort()));
            servletContext.setAttribute("server", httpServletRequest.getServerName());
            servletContext.setAttribute("root", getInitParameter("root"));
            servletContext.setAttribute("contextPath", httpServletRequest.getContextPath());
            
            // Create and register data providers with controller
            createDataProviders(controller, servletContext, httpServletRequest);
            // Create WebDAVMethod instance based on the HTTP servlet request
            // method header
            WebDAVMethod method = WebDAVMethodFactory.createMethod(httpServletRequest, httpServletResponse, controller);
            
            // The method is registered as the davMethod module before handleEvent runs, and
            // execute is called only when handleEvent returns true.
            controller.registerModule(method, "davMethod");

            if (controller.handleEvent(servletContext, httpServletRequest, httpServletResponse))
                method.execute();
                                
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("Exception caught in WebDAVServlet.service(): " + e.getMessage());
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Creates the data providers to be used by WebDAV methods
     */
    private void createDataProviders(WebDAVController controller, ServletContext servletContext,
        HttpServletRequest request) {
        // Create the data provider
        try {
            //  Build the data providers for this request
            WebDAVDataProvider webDAVDataProvider = new WebDAVDataProvider();
            webDAVDataProvider.setName("webDAVDataProvider");

            WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
            navigationDataProvider.setName("navigationDataProvider");

            WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
            authoringDataProvider.setName("authoringDataProvider");

            RecordsManageDataProvider recordsManageDataProvider = new RecordsManageDataProvider();
            recordsManageDataProvider.setName("recordsManageDataProvider");

            WcmEProcessDataProvider eProcessDataProvider = new WcmEProcessDataProvider();
            eProcessDataProvider.setName("eProcessDataProvider");

            // page configuration flags
            controller.configurePage(servletContext, request, 768L);
            // The page is configured with the 768L flags before any provider is attached. Each
            // provider is then added and registered as a module, in this order.
            controller.addDataProvider(webDAVDataProvider);
            controller.registerModule(webDAVDataProvider);
            controller.addDataProvider(authoringDataProvider);
            controller.registerModule(authoringDataProvider);
            controller.addDataProvider(navigationDataProvider);
            controller.registerModule(navigationDataProvider);
            controller.addDataProvider(recordsManageDataProvider);
            controller.registerModule(recordsManageDataProvider);
            controller.addDataProvider(eProcessDataProvider);
            controller.registerModule(eProcessDataProvider);

            // Initialization runs only after every provider has been registered with the
            // controller.
            webDAVDataProvider.initialize();
            navigationDataProvider.initialize();
            authoringDataProvider.initialize();
            recordsManageDataProvider.initialize();
        } catch (Exception e) {
            // Only a WcmException is logged, with a stack trace at error level or as one info line
            // otherwise. Any other exception is passed on to service, which ends the request
            // with status 500.
            if ( e instanceof WcmException ) {
                if (logger.isErrorEnabled()) {
                    logger.error("Error creating data providers.", e);
                } else {
                    logger.info("Error creating data providers.");
                }
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private static final WebDAVLogger logger =
        WebDAVLogger.getLogger(WebDAVServlet.class);
}
