package com.fentanix.ae.toolkit.server.servlet.filter;

import com.fentanix.ae.toolkit.server.util.credentials.AuthenticationUtil;
import com.fentanix.api.util.UserContext;
import com.fentanix.util.logging.BaseLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This class implements a servlet filter that helps with the cleanup of thread local
 * storage in the J2EE application/web containers.  It makes sure the FileNet
 * UserContext of the current thread is reset at the start and end of the outermost
 * request, since web containers may pool/reuse threads for different sessions.
 */
public class ThreadLocalCleanupFilter implements Filter
{
    public void destroy() { }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,ServletException
    {
        // Make sure POSTs get correctly interpreted as UTF-8
        // (i.e. to handle correctly any non-ASCII characters, like German umlauts).
        servletRequest.setCharacterEncoding("UTF-8");
        // Level 0 marks the outermost pass of this filter for this request. Nested dispatches of
        // the same request see 1, 2 and so on.
        Integer level = incrementLevel(servletRequest);
        if (level.intValue() == 0) {
            HttpServletRequest httpReq = AuthenticationUtil.getHttpServletRequest(servletRequest);
            // getSession() creates a session if the request has none.
            BaseLogger.threadValueSet("SessionID",httpReq.getSession().getId());
            // Keeps the part of the request URL before the URI, that is the scheme, host and port.
            BaseLogger.threadValueSet("Deployment",httpReq.getRequestURL().substring(0,httpReq.getRequestURL().lastIndexOf(httpReq.getRequestURI())));
            // Clears the UserContext before the chain runs, so a pooled thread does not carry over
            // a previous request's user.
            doThreadLocalCleanup();
        }                
        try {
            filterChain.doFilter(servletRequest,servletResponse);
        }
        finally {
            // Runs even when the chain throws. Only the outermost pass clears the UserContext
            // again.
            if (decrementLevel(level,servletRequest)) {
                doThreadLocalCleanup();
            }
        }
    }

    public void doThreadLocalCleanup()
    {
        UserContext.set(null);
    }

    public void init(FilterConfig filterConfig) throws ServletException { }

    /**
     * The first entry stores 0 rather than 1.
     */
    private Integer incrementLevel(ServletRequest req)
    {
        Integer level = (Integer) req.getAttribute(levelKey);
        if (level != null)
            level = new Integer(level.intValue()+1);
        else
            level = new Integer(0);
        req.setAttribute(levelKey,level);
        return level;
    }

    /**
     * Works from the level this pass saw, not from the attribute's current value. Returns true
     * only for the outermost pass, which removes the key.
     */
    private boolean decrementLevel(Integer level,ServletRequest req)
    {
        boolean removed = false;
        if (level.intValue() == 0) {
            req.removeAttribute(levelKey);
            removed = true;
        }
        else {
            level = new Integer(level.intValue()-1);
            req.setAttribute(levelKey,level);
        }
        return removed;
    }

    private static final String levelKey = "__RequestNestingLevelKey__";
}
