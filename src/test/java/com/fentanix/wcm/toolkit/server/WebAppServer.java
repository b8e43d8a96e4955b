package com.fentanix.wcm.toolkit.server;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.util.SSLSignInToken;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.rules.ExternalResource;

/**
 * The web application as it is deployed (src/main/webapp with its web.xml and pages) in an embedded
 * Jetty at /Workplace, reachable at two addresses (two ports of 127.0.0.1), as a server with a
 * separate secure sign-in address is; and browser-like clients that keep their session cookie.
 * A test class serves it as its {@code @ClassRule}: started before the class's tests, stopped after.
 */
public final class WebAppServer extends ExternalResource
{
    private final Server server = new Server();
    private final ServerConnector first = new ServerConnector(server);
    private final ServerConnector second = new ServerConnector(server);
    private final WebAppContext context = new WebAppContext("src/main/webapp", "/Workplace");
    private String contextXml;

    public WebAppServer()
    {
        first.setHost("127.0.0.1");
        second.setHost("127.0.0.1");
        server.addConnector(first);
        server.addConnector(second);
        // the project's classes and libraries come from the test class path
        context.setParentLoaderPriority(true);
        // the JSP engine, which the container would find on its own
        context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
        // beside it, as under jetty:run, each stand-in web application stubs/src/main/webapps/<name> at /<name>
        ContextHandlerCollection contexts = new ContextHandlerCollection(context);
        for (File standIn : new File("stubs/src/main/webapps").listFiles(File::isDirectory))
        {
            WebAppContext standInContext = new WebAppContext(standIn.getPath(), "/" + standIn.getName());
            standInContext.setParentLoaderPriority(true);
            standInContext.setAllowNullPathInfo(true);
            contexts.addHandler(standInContext);
        }
        server.setHandler(contexts);
    }

    /** The web application as the Jetty context file (e.g. src/main/jetty/container-sign-on.xml) sets it. */
    public WebAppServer(String contextXml)
    {
        this();
        this.contextXml = contextXml;
    }

    protected void before() throws Exception
    {
        // each test class serves its own web application to the same JVM
        WebTestSupport.forgetStaticSetup();
        // the configuration directory, as jetty:run sets it
        new XmlConfiguration(Resource.newResource("src/main/jetty/jetty-env.xml")).configure(context);
        if (contextXml != null)
            new XmlConfiguration(Resource.newResource(contextXml)).configure(context);
        server.start();
        // AccessRoles makes the first user to sign in the administrator of the access roles it
        // creates in OS1: as after installation, that is administrator, whichever class runs first
        if (!administratorSignedIn)
        {
            Client c = client();
            String token = c.get("/setCredentials?op=getUserToken&userId=administrator&password=admin123").body;
            c.follow(c.get("/Browse.jsp?ut=" + URLEncoder.encode(token, "UTF-8")));
            administratorSignedIn = true;
        }
    }

    private static boolean administratorSignedIn;

    protected void after()
    {
        try
        {
            server.stop();
            WebTestSupport.forgetStaticSetup();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The application's URL at the server's first address, e.g. http://127.0.0.1:40123/Workplace. */
    public String base()
    {
        return "http://127.0.0.1:" + first.getLocalPort() + "/Workplace";
    }

    /** The application's URL at the server's second address. */
    public String otherBase()
    {
        return "http://127.0.0.1:" + second.getLocalPort() + "/Workplace";
    }

    /** A new browser session at the first address. */
    public Client client()
    {
        return new Client(first);
    }

    /** A new browser session at the second address. */
    public Client otherClient()
    {
        return new Client(second);
    }

    /**
     * A browser session signed in as the sign-in page ends: its first page carries the user's
     * internal token. It signs in before its first request, so a test class may make it with its server.
     */
    public Client signedIn(String user, String password)
    {
        Client c = client();
        c.user = user;
        c.password = password;
        return c;
    }

    /** The parameter that signs the session in as the user on the request that carries it. */
    public static String token(String user, String password) throws Exception
    {
        return "iut=" + URLEncoder.encode(SSLSignInToken.getToken(user, password, new WcmRequestMap(), 300), "UTF-8");
    }

    /** The data store of the client's session, as the pages see it. */
    public WcmDataStore dataStore(Client client)
    {
        String id = context.getSessionHandler().getSessionIdManager().getId(client.cookie);
        final HttpSession session = context.getSessionHandler().getSession(id);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, m, a) -> m.getName().equals("getSession") ? session : null);
        return WcmDataStore.get(request);
    }

    /** The object store OS1, as the test user sees it through the client API. */
    public static ObjectStore objectStore() throws Exception
    {
        return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "author", "author123"));
    }

    /** OS1 as the lists name it in their links. */
    public static String encodedObjectStoreName() throws Exception
    {
        return WcmEncodingUtil.encodeLabel(objectStore().getName());
    }

    /** A checked-in document of the test user in OS1 with the file as its content, one element per text. */
    public static Document document(String title, String filename, String mimeType, String... elements) throws Exception
    {
        ObjectStore os = objectStore();
        Document doc = (Document) os.createObject("Document", WebTestSupport.titled(title), null);
        for (int i = 0; i < elements.length; i++)
        {
            TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(elements[i].getBytes("UTF-8")));
            content.setFilename(filename);
            content.setMimeType(mimeType);
            content.setContentElement(i + 1);
            doc.setContent(content, false, false);
        }
        doc.checkin(false, true);
        return (Document) os.getObject(1, doc.getId());
    }

    /** A browser session: one session cookie; redirects are not followed. */
    public final class Client
    {
        private final ServerConnector connector;
        private String cookie;
        private String user;
        private String password;
        private String authorization;

        Client(ServerConnector connector)
        {
            this.connector = connector;
        }

        /** The session id the cookie carries, e.g. node01abc.node0. */
        public String sessionCookie() throws Exception
        {
            signInFirst();
            return cookie;
        }

        /** A GET of a path of the application (or of a whole URL). */
        public Response get(String url) throws Exception
        {
            return send(url, null, null);
        }

        /** A POST with the given body. */
        public Response post(String url, String contentType, String body) throws Exception
        {
            return send(url, contentType, body.getBytes("UTF-8"));
        }

        public Response post(String url, String contentType, byte[] body) throws Exception
        {
            return send(url, contentType, body);
        }

        /** Signs the session in as the sign-in page ends: a request to the path carries the user's internal token. */
        public Response signIn(String path, String user, String password) throws Exception
        {
            return get(path + (path.indexOf('?') < 0 ? "?" : "&") + token(user, password));
        }

        /** From now on the requests carry the user's credentials for the container (HTTP Basic), as a browser's do once its user has answered the container's challenge. */
        public void signOn(String user, String password) throws Exception
        {
            authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
        }

        /** Follows the redirects from the response, as a browser does. */
        public Response follow(Response r) throws Exception
        {
            while (r.location != null)
                r = get(r.location);
            return r;
        }

        /** The page of a paged list (a folder's list) that shows the label, paged to as other tests' objects may push it past the first. */
        public Response paged(Response list, String label) throws Exception
        {
            for (int page = 1; page < 100 && !Pattern.compile(">\\s*" + Pattern.quote(label) + "\\s*<").matcher(list.body).find(); page++)
            {
                Matcher link = Pattern.compile("href=\"([^\"]*eventName=PageChange&amp;page=" + page + ")\"").matcher(list.body);
                if (link.find())
                    list = follow(get(link.group(1).replace("&amp;", "&")));
            }
            return list;
        }

        private void signInFirst() throws Exception
        {
            if (user == null)
                return;
            String u = user;
            user = null;
            signIn("/WcmDefault.jsp", u, password);
        }

        private Response send(String url, String contentType, byte[] body) throws Exception
        {
            signInFirst();
            String base = "http://127.0.0.1:" + connector.getLocalPort() + "/Workplace";
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (cookie != null)
                c.setRequestProperty("Cookie", "JSESSIONID=" + cookie);
            if (authorization != null)
                c.setRequestProperty("Authorization", authorization);
            if (body != null)
            {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            Response r = new Response(c);
            String setCookie = c.getHeaderField("Set-Cookie");
            if (setCookie != null && setCookie.startsWith("JSESSIONID="))
                cookie = setCookie.substring("JSESSIONID=".length(), setCookie.indexOf(';') < 0 ? setCookie.length() : setCookie.indexOf(';'));
            return r;
        }
    }

    /** A response: status, headers and body, as bytes and as text. */
    public static final class Response
    {
        public final int status;
        /** The URL that was asked for. */
        public final String url;
        public final String location;
        public final byte[] bytes;
        public final String body;
        private final HttpURLConnection connection;

        Response(HttpURLConnection c) throws Exception
        {
            connection = c;
            url = c.getURL().toString();
            status = c.getResponseCode();
            location = c.getHeaderField("Location");
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null)
            {
                in.transferTo(out);
                in.close();
            }
            bytes = out.toByteArray();
            body = new String(bytes, "UTF-8");
        }

        public String header(String name)
        {
            return connection.getHeaderField(name);
        }
    }
}
