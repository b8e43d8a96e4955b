/*
 * Builds servlet objects as java.lang.reflect proxies so page controllers run without a container.
 * One shared ServletContext serves files from src/main/webapp, with a temporary overlay directory
 * searched first. A Browser holds one session, and each Request parses its query into parameters
 * and captures what the page writes or where it redirects. Each proxy handler dispatches on the
 * method name and passes anything it does not match to unsupported. Tests make a Request from a
 * Browser, call configurePage (optionally signing in) and then drive the controller, while
 * forgetStaticSetup resets controller and configuration statics by reflection between test
 * classes.
 */
package com.fentanix.wcm.toolkit.server;

import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * Test scaffolding: the servlet context of the web application in src/main/webapp, a browser
 * session, and requests and responses as a page JSP receives them. Pages are driven the way the
 * JSPs do it: a Workplace controller, its data providers and modules, handleEvent, render.
 */
public final class WebTestSupport
{
    /**
     * Returned by getContextPath on both the context and the request, and placed before the page
     * path in getRequestURI and getRequestURL.
     */
    public static final String CONTEXT_PATH = "/Workplace";
    /**
     * Uses the same scheme, host and port that the request proxy reports through getScheme,
     * getServerName and getServerPort.
     */
    public static final String BASE_URL = "http://localhost:8080" + CONTEXT_PATH;
    /**
     * Resolved against the working directory, so tests must run from the project root for
     * getRealPath and the resource lookups to find the pages.
     */
    private static final File WEBAPP = new File(System.getProperty("user.dir"), "src/main/webapp");
    /**
     * Created on the first call to context() and then kept for the JVM. Every Browser, Request and
     * servlet config shares it, so attributes one test sets stay visible to later tests.
     */
    private static ServletContext context;
    /** Settings files of installed add-ons, laid over the web application's own. */
    private static File overlay;

    /**
     * Only the static members and the nested classes are used.
     */
    private WebTestSupport()
    {
    }

    /** The one servlet context of the web application (the controller sets itself up once a JVM). */
    public static synchronized ServletContext context()
    {
        // Being synchronized, this check runs the setup at most once even across threads, and
        // later calls return the same proxy.
        if (context == null)
        {
            // Hashtable's keys() gives the Enumeration that getAttributeNames and
            // getInitParameterNames must return. It also rejects null values, which is why
            // setAttribute with null removes the entry instead.
            final Hashtable attributes = new Hashtable();
            final Hashtable initParameters = new Hashtable();
            try
            {
                // file() looks in this directory before the web application, so the
                // wcmclient.properties written below shadows any file of the same name under
                // src/main/webapp.
                overlay = java.nio.file.Files.createTempDirectory("webapp").toFile();
                new File(overlay, "WEB-INF").mkdirs();
                // The web content client settings, shipped where the web content server is installed.
                java.io.FileWriter w = new java.io.FileWriter(new File(overlay, "WEB-INF/wcmclient.properties"));
                w.write("SitesFolder=/Sites\n");
                w.close();
            }
            catch (java.io.IOException e)
            {
                // The exception leaves context null, so the next call to context() runs the whole
                // setup again.
                throw new IllegalStateException(e);
            }
            // Read by the controllers through getInitParameter; the value is a path relative to
            // the web application.
            initParameters.put("uiRoot", "WEB-INF");
            // The preferences are kept locally (the web application's own settings keep them in
            // the object store).
            try
            {
                // createTempFile gives a fresh name on each run, and deleteOnExit removes the file
                // when the JVM ends; its path becomes the bootstrapFile init parameter.
                File bootstrap = File.createTempFile("bootstrap", ".properties");
                bootstrap.deleteOnExit();
                java.io.FileWriter w = new java.io.FileWriter(bootstrap);
                w.write("objectStoreId=skip\neProcess=skip\n");
                w.close();
                initParameters.put("bootstrapFile", bootstrap.getPath());
            }
            catch (java.io.IOException e)
            {
                throw new IllegalStateException(e);
            }
            // Unmatched methods go to unsupported, so controller code that needs more of the
            // container fails at once, naming the interface and method.
            context = (ServletContext) proxy(ServletContext.class, new InvocationHandler()
            {
                public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable
                {
                    String n = m.getName();
                    if (n.equals("getInitParameter"))
                        return initParameters.get(a[0]);
                    if (n.equals("getInitParameterNames"))
                        return initParameters.keys();
                    if (n.equals("getRealPath"))
                        return new File(WEBAPP, (String) a[0]).getPath();
                    if (n.equals("getResource"))
                    {
                        // An exists check, so a directory still yields a URL; a missing path gives
                        // null as a container would.
                        File f = file((String) a[0]);
                        return f.exists() ? f.toURI().toURL() : null;
                    }
                    if (n.equals("getResourceAsStream"))
                    {
                        File f = file((String) a[0]);
                        // isFile rather than exists, so asking for a directory as a stream gives
                        // null.
                        return f.isFile() ? new FileInputStream(f) : null;
                    }
                    if (n.equals("getResourcePaths"))
                    {
                        Set paths = new HashSet();
                        // Example: "/WEB-INF" becomes base "/WEB-INF/", and both the webapp and
                        // overlay directories are listed into one set. That yields
                        // "/WEB-INF/wcmclient.properties" plus the webapp's entries, with
                        // subdirectories ending in "/" and duplicates merged.
                        String base = ((String) a[0]).endsWith("/") ? (String) a[0] : a[0] + "/";
                        File[] dirs = { new File(WEBAPP, (String) a[0]), new File(overlay, (String) a[0]) };
                        for (int d = 0; d < dirs.length; d++)
                        {
                            File[] files = dirs[d].listFiles();
                            for (int i = 0; files != null && i < files.length; i++)
                                paths.add(base + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
                        }
                        // No entries in either directory gives null rather than an empty set.
                        return paths.isEmpty() ? null : paths;
                    }
                    if (n.equals("getAttribute"))
                        return attributes.get(a[0]);
                    if (n.equals("setAttribute"))
                        return a[1] == null ? attributes.remove(a[0]) : attributes.put(a[0], a[1]);
                    if (n.equals("removeAttribute"))
                        return attributes.remove(a[0]);
                    if (n.equals("getAttributeNames"))
                        return attributes.keys();
                    if (n.equals("getContextPath"))
                        return CONTEXT_PATH;
                    if (n.equals("getServerInfo"))
                        return "test";
                    // Together with getMinorVersion, this reports Servlet API version 3.1.
                    if (n.equals("getMajorVersion"))
                        return Integer.valueOf(3);
                    if (n.equals("getMinorVersion"))
                        return Integer.valueOf(1);
                    // No MIME types are known, and log messages are discarded.
                    if (n.equals("getMimeType"))
                        return null;
                    if (n.equals("log"))
                        return null;
                    return unsupported(p, m, a);
                }
            });
        }
        return context;
    }

    /** A browser: one session, cookies kept, requests made one after the other. */
    public static class Browser
    {
        /**
         * Lives as long as the Browser. Every Request from this Browser reaches the same session,
         * so sign-in state and controller data carry from one request to the next.
         */
        private final Hashtable sessionAttributes = new Hashtable();
        /**
         * Taken from System.nanoTime so Browsers created at different moments get different ids.
         */
        private final String sessionId = "S" + System.nanoTime();
        private final HttpSession session = (HttpSession) proxy(HttpSession.class, new InvocationHandler()
        {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable
            {
                String n = m.getName();
                if (n.equals("getId"))
                    return sessionId;
                // getValue, putValue and removeValue are the older names for the attribute methods
                // and map to the same table.
                if (n.equals("getAttribute") || n.equals("getValue"))
                    return sessionAttributes.get(a[0]);
                if (n.equals("setAttribute") || n.equals("putValue"))
                    return a[1] == null ? sessionAttributes.remove(a[0]) : sessionAttributes.put(a[0], a[1]);
                if (n.equals("removeAttribute") || n.equals("removeValue"))
                    return sessionAttributes.remove(a[0]);
                if (n.equals("getAttributeNames"))
                    return sessionAttributes.keys();
                if (n.equals("getServletContext"))
                    return context();
                // The session always reports itself as established.
                if (n.equals("isNew"))
                    return Boolean.FALSE;
                // Both times report the current moment on every call.
                if (n.equals("getCreationTime") || n.equals("getLastAccessedTime"))
                    return Long.valueOf(System.currentTimeMillis());
                if (n.equals("getMaxInactiveInterval"))
                    return Integer.valueOf(1800);
                // invalidate does nothing, so the attributes stay after it.
                if (n.equals("setMaxInactiveInterval") || n.equals("invalidate"))
                    return null;
                return unsupported(p, m, a);
            }
        });

        /** A request for a page of the web application, e.g. ("GET", "/properties/DocumentForm.jsp", "id=1"). */
        public Request request(String method, String page, String query)
        {
            // The Request constructor is package-private, so code outside this package gets
            // requests only through this method.
            return new Request(this, method, page, query);
        }
    }

    /** A request and its response. */
    public static class Request
    {
        /**
         * Handed to controller code as the request and response; both are proxies over the fields
         * below.
         */
        public final HttpServletRequest request;
        public final HttpServletResponse response;
        /**
         * Receives everything written through the response's writer.
         */
        public final StringWriter body = new StringWriter();
        /**
         * Null until sendRedirect is called; isCommitted reports whether it is set.
         */
        public String redirect;
        /**
         * LinkedHashMap keeps getParameterNames in query order. Values are String arrays that grow
         * when a name repeats.
         */
        private final Map parameters = new LinkedHashMap();
        private final Hashtable attributes = new Hashtable();
        /**
         * Keys are stored lower-case, and getHeader lower-cases its argument, so header lookup
         * ignores case.
         */
        private final Map headers = new HashMap();

        Request(final Browser browser, final String method, final String page, final String query)
        {
            // Example: "id=1&x=a%20b&flag" gives id=["1"] and x=["a b"]. "flag" has no '=' and
            // "=v" has an empty name, so both are skipped. The query is parsed for POST too,
            // though getQueryString returns it only for GET.
            if (query != null)
            {
                String[] pairs = query.split("&");
                for (int i = 0; i < pairs.length; i++)
                {
                    int eq = pairs[i].indexOf('=');
                    if (eq > 0)
                        addParameter(decode(pairs[i].substring(0, eq)), decode(pairs[i].substring(eq + 1)));
                }
            }
            // The one writer that getWriter hands out. A PrintWriter over a Writer writes straight
            // through, so output() sees the text without a flush.
            final PrintWriter writer = new PrintWriter(body);
            request = (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler()
            {
                public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable
                {
                    String n = m.getName();
                    if (n.equals("getParameter"))
                    {
                        // Only the first of several values for a name is returned, as in a
                        // container.
                        String[] v = (String[]) parameters.get(a[0]);
                        return v == null ? null : v[0];
                    }
                    if (n.equals("getParameterValues"))
                        return parameters.get(a[0]);
                    // The map itself is read-only, but its value arrays are the live ones.
                    if (n.equals("getParameterMap"))
                        return Collections.unmodifiableMap(parameters);
                    if (n.equals("getParameterNames"))
                        return Collections.enumeration(parameters.keySet());
                    if (n.equals("getQueryString"))
                        return method.equals("GET") ? query : null;
                    if (n.equals("getMethod"))
                        return method;
                    // The same session is returned whatever the create argument is.
                    if (n.equals("getSession"))
                        return browser.session;
                    if (n.equals("getRequestedSessionId"))
                        return browser.sessionId;
                    if (n.equals("isRequestedSessionIdValid") || n.equals("isRequestedSessionIdFromCookie"))
                        return Boolean.TRUE;
                    if (n.equals("isRequestedSessionIdFromURL") || n.equals("isRequestedSessionIdFromUrl") || n.equals("isSecure"))
                        return Boolean.FALSE;
                    if (n.equals("getAttribute"))
                        return attributes.get(a[0]);
                    if (n.equals("setAttribute"))
                        return a[1] == null ? attributes.remove(a[0]) : attributes.put(a[0], a[1]);
                    if (n.equals("removeAttribute"))
                        return attributes.remove(a[0]);
                    if (n.equals("getAttributeNames"))
                        return attributes.keys();
                    if (n.equals("getServletPath"))
                        return page;
                    // The request has no path info, cookies, signed-in user, content type or
                    // encoding.
                    if (n.equals("getPathInfo") || n.equals("getPathTranslated") || n.equals("getCookies")
                            || n.equals("getRemoteUser") || n.equals("getUserPrincipal") || n.equals("getAuthType")
                            || n.equals("getContentType") || n.equals("getCharacterEncoding"))
                        return null;
                    if (n.equals("getContextPath"))
                        return CONTEXT_PATH;
                    if (n.equals("getRequestURI"))
                        return CONTEXT_PATH + page;
                    // A new StringBuffer on each call, because callers may append to it.
                    if (n.equals("getRequestURL"))
                        return new StringBuffer("http://localhost:8080" + CONTEXT_PATH + page);
                    if (n.equals("getScheme"))
                        return "http";
                    if (n.equals("getProtocol"))
                        return "HTTP/1.1";
                    if (n.equals("getServerName") || n.equals("getRemoteHost") || n.equals("getLocalName"))
                        return "localhost";
                    if (n.equals("getServerPort") || n.equals("getLocalPort"))
                        return Integer.valueOf(8080);
                    if (n.equals("getRemotePort"))
                        return Integer.valueOf(50000);
                    if (n.equals("getRemoteAddr") || n.equals("getLocalAddr"))
                        return "127.0.0.1";
                    if (n.equals("getHeader"))
                        return headers.get(((String) a[0]).toLowerCase());
                    if (n.equals("getHeaders"))
                    {
                        String h = (String) headers.get(((String) a[0]).toLowerCase());
                        return Collections.enumeration(h == null ? Collections.EMPTY_LIST : Collections.singletonList(h));
                    }
                    if (n.equals("getHeaderNames"))
                        return Collections.enumeration(headers.keySet());
                    // Any name gives -1, the value for an absent header; getDateHeader does the
                    // same.
                    if (n.equals("getIntHeader"))
                        return Integer.valueOf(-1);
                    if (n.equals("getDateHeader"))
                        return Long.valueOf(-1);
                    if (n.equals("getLocale"))
                        return Locale.US;
                    if (n.equals("getLocales"))
                        return Collections.enumeration(Collections.singleton(Locale.US));
                    if (n.equals("setCharacterEncoding"))
                        return null;
                    if (n.equals("getContentLength"))
                        return Integer.valueOf(-1);
                    if (n.equals("getServletContext"))
                        return context();
                    if (n.equals("isUserInRole"))
                        return Boolean.FALSE;
                    return unsupported(p, m, a);
                }
            });
            // Set after the proxy is built; the handler reads headers at call time, so getHeader
            // still sees it.
            headers.put("user-agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
            response = (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler()
            {
                public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable
                {
                    String n = m.getName();
                    if (n.equals("getWriter"))
                        return writer;
                    if (n.equals("sendRedirect"))
                    {
                        // Only the location is recorded; nothing is written to body.
                        redirect = (String) a[0];
                        return null;
                    }
                    // URLs come back unchanged, so no session id is added to links or redirects.
                    if (n.equals("encodeURL") || n.equals("encodeRedirectURL") || n.equals("encodeUrl") || n.equals("encodeRedirectUrl"))
                        return a[0];
                    // The response counts as committed only after a redirect, never because output
                    // was written.
                    if (n.equals("isCommitted"))
                        return Boolean.valueOf(redirect != null);
                    if (n.equals("getCharacterEncoding"))
                        return "UTF-8";
                    if (n.equals("getContentType"))
                        return "text/html";
                    if (n.equals("getLocale"))
                        return Locale.US;
                    // Checked after the specific names above. It accepts and drops every setter,
                    // adder and buffer call, such as status codes, headers, cookies and content
                    // type.
                    if (n.startsWith("set") || n.startsWith("add") || n.equals("flushBuffer") || n.equals("reset") || n.equals("resetBuffer"))
                        return null;
                    if (n.equals("containsHeader"))
                        return Boolean.FALSE;
                    return unsupported(p, m, a);
                }
            });
        }

        /**
         * Copies into an array one longer. For example, adding "id"="1" and then "id"="2" stores
         * ["1","2"], and getParameter returns "1". Returns this so calls can be chained before the
         * page runs.
         */
        public Request addParameter(String name, String value)
        {
            String[] old = (String[]) parameters.get(name);
            String[] v = old == null ? new String[1] : new String[old.length + 1];
            if (old != null)
                System.arraycopy(old, 0, v, 0, old.length);
            v[v.length - 1] = value;
            parameters.put(name, v);
            return this;
        }

        /** What the page wrote. */
        public String output()
        {
            return body.toString();
        }
    }

    /**
     * Lets the next page set the controllers' one-time configuration up again from the servlet
     * context it is given: every test class starts and ends with this, as each serves its own web
     * application to the same JVM.
     */
    public static void forgetStaticSetup() throws Exception
    {
        // Fields are looked up by name, so renaming them in those classes makes this throw
        // NoSuchFieldException. The maps are cleared in place, so other code keeps its references
        // to the same instances.
        setStatic(com.fentanix.wcm.toolkit.server.base.WcmController.class, "staticsInitialized", Boolean.FALSE);
        setStatic(com.fentanix.wcm.toolkit.server.base.WcmController.class, "windowIdCompatibilityLoaded", Boolean.FALSE);
        setStatic(com.fentanix.wcm.toolkit.server.util.ConfigurationUtil.class, "initialized", Boolean.FALSE);
        ((Map) getStatic(com.fentanix.wcm.toolkit.server.util.ConfigurationUtil.class, "urlResourceMap")).clear();
        ((Map) getStatic(com.fentanix.wcm.toolkit.server.util.ConfigurationUtil.class, "configFolderMap")).clear();
    }

    /** The class rule of a test class that serves its own web application: forgets the static setup before and after. */
    public static TestRule webApp()
    {
        // after() cannot throw checked exceptions, so a failure there is wrapped in
        // IllegalStateException.
        return new ExternalResource()
        {
            protected void before() throws Exception
            {
                forgetStaticSetup();
            }

            protected void after()
            {
                try
                {
                    forgetStaticSetup();
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /**
     * A null target sets the static value, and setAccessible reaches private fields.
     */
    private static void setStatic(Class type, String name, Object value) throws Exception
    {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getStatic(Class type, String name) throws Exception
    {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The configuration of a servlet of the web application. */
    public static javax.servlet.ServletConfig servletConfig(final String name)
    {
        // The servlet has no init parameters: getInitParameter gives null for every name, and the
        // name enumeration is empty.
        return (javax.servlet.ServletConfig) proxy(javax.servlet.ServletConfig.class, new InvocationHandler()
        {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable
            {
                String n = m.getName();
                if (n.equals("getServletContext"))
                    return context();
                if (n.equals("getServletName"))
                    return name;
                if (n.equals("getInitParameter"))
                    return null;
                if (n.equals("getInitParameterNames"))
                    return Collections.enumeration(Collections.EMPTY_LIST);
                return unsupported(p, m, a);
            }
        });
    }

    /** Configures a Workplace controller for the request, as the first lines of every page JSP do. */
    public static WcmWorkplaceController configurePage(Request r) throws Exception
    {
        // A new controller is made for each request, configured against the one shared context and
        // this request's proxy.
        WcmWorkplaceController controller = new WcmWorkplaceController();
        controller.configurePage(context(), r.request);
        return controller;
    }

    /** Signs the browser in as the sign-in page does, with the controller's sign-in policy. */
    public static void signIn(WcmController controller, String user, String password) throws Exception
    {
        // Skipped when the session is already signed in, so repeated calls from the same Browser
        // set credentials only once; an empty WcmRequestMap is passed.
        if (!controller.getSignInPolicy().isSignedIn())
            controller.getSignInPolicy().setCredentials(user, password, new WcmRequestMap());
    }

    /** Configures the page's controller and signs the browser in. */
    public static WcmWorkplaceController configurePage(Request r, String user, String password) throws Exception
    {
        WcmWorkplaceController controller = configurePage(r);
        signIn(controller, user, password);
        return controller;
    }

    /** The object store OS1 in the controller's session. */
    public static ObjectStore objectStore(WcmController controller)
    {
        // The store is opened through the session held by the controller's data store, so the
        // controller must be configured and signed in first.
        return ObjectFactory.getObjectStore("OS1", controller.getDataStore().getServerCredentials().getSession());
    }

    /** New properties that give a document its title. */
    public static Properties titled(String title)
    {
        // The returned Properties holds a single DocumentTitle property.
        Properties props = ObjectFactory.getProperties();
        Property p = ObjectFactory.getProperty("DocumentTitle");
        p.setValue(title);
        props.add(p);
        return props;
    }

    /** The folder at the path, made when it is not there yet. */
    public static Folder folder(ObjectStore os, String path)
    {
        try
        {
            // getId runs inside the try, so a failure there also leads to the creation branch.
            Folder f = (Folder) os.getObject(2, path);
            f.getId();
            return f;
        }
        catch (RuntimeException notThere)
        {
            // Any RuntimeException counts as absent. Example: with "/a" and "/a/b" both missing,
            // slash is 2 and folder(os, "/a") recurses. There slash is 0, so "a" is made under the
            // root folder, and then "b" is made under it. Paths must start with "/".
            int slash = path.lastIndexOf('/');
            Folder parent = slash == 0 ? os.getRootFolder() : folder(os, path.substring(0, slash));
            return parent.addSubFolder(path.substring(slash + 1), ObjectFactory.getProperties(), null);
        }
    }

    private static File file(String path)
    {
        // The overlay wins when it has the path; otherwise the web application's file is used,
        // whether or not it exists.
        File f = new File(overlay, path);
        return f.exists() ? f : new File(WEBAPP, path);
    }

    private static String decode(String s)
    {
        try
        {
            // URLDecoder turns '+' into a space and decodes %XX sequences as UTF-8.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Object proxy(Class type, InvocationHandler handler)
    {
        // Each proxy implements exactly one interface and is defined with this class's loader.
        return Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(), new Class[] { type }, handler);
    }

    private static Object unsupported(Object p, java.lang.reflect.Method m, Object[] a)
    {
        // Object's own methods also reach the handlers. hashCode and equals use identity, so
        // proxies work as map keys, and toString gives the declaring class's simple name.
        if (m.getDeclaringClass() == Object.class)
        {
            if (m.getName().equals("hashCode"))
                return Integer.valueOf(System.identityHashCode(p));
            if (m.getName().equals("equals"))
                return Boolean.valueOf(p == a[0]);
            if (m.getName().equals("toString"))
                return m.getDeclaringClass().getSimpleName();
        }
        // The message names the interface and method, which shows what the test scaffolding needs
        // to support next.
        throw new UnsupportedOperationException(m.getDeclaringClass().getSimpleName() + "." + m.getName());
    }
}
