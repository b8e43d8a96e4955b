/*
 * Answers an OPTIONS request with headers only: it advertises WebDAV class 1 and 2 support, the
 * methods the server accepts, no byte-range support and private caching.
 */
package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP OPTIONS method. Advertises the supported WebDAV methods.
 */
public class OptionsMethod extends WebDAVMethod {

    // Constructor
    public OptionsMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller) {
        
        super(uri, req, res, controller);
        
        if (logger.isInfoEnabled())
            traceRequestHeaders(this.getClass().getName(), logger);        
    }

    /**
     * Does not call super.execute(); only sets the response headers.
     */
    public void execute() {
        // The authentication check that other methods get from the superclass execute never runs
        // here, so these headers are sent without it.
        _res.addHeader(WebDAVHeader.HEADER_MS_AUTHOR_VIA, WebDAVHeader.HEADER_DAV);
        _res.addHeader(WebDAVHeader.HEADER_DAV, WebDAVHeader.HEADER_DAV_1 + ", " +
                WebDAVHeader.HEADER_DAV_2);
        // Public and Allow name the same fourteen methods, only in a different order.
        _res.addHeader(WebDAVHeader.HEADER_PUBLIC, "OPTIONS, TRACE, GET, HEAD, DELETE, PUT, POST, COPY, MOVE, MKCOL, PROPFIND, PROPPATCH, LOCK, UNLOCK");
        
        _res.addHeader(WebDAVHeader.HEADER_ALLOW, "OPTIONS, TRACE, GET, HEAD, DELETE, PUT, POST, COPY, MOVE, PROPFIND, PROPPATCH, MKCOL, LOCK, UNLOCK");
        
        // The value "none" tells clients not to send Range requests.
        _res.addHeader(WebDAVHeader.HEADER_ACCEPT_RANGES, "none");
        // The value "private" keeps shared caches from storing this response.
        _res.addHeader(WebDAVHeader.HEADER_CACHE_CONTROL, "private");

        if (logger.isInfoEnabled())
            traceResponseXML(this.getClass().getName(), logger);
    }


    private static final WebDAVLogger logger = WebDAVLogger.getLogger(OptionsMethod.class);
}
