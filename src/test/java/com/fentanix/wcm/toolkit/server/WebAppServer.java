package com.fentanix.wcm.toolkit.server;

import com.fentanix.wcm.toolkit.server.util.SSLSignInToken;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as it is deployed (src/main/webapp with its web.xml and pages) in an embedded
 * Jetty at /Workplace, reachable at two addresses (two ports of 127.0.0.1), as a server with a
 * separate secure sign-in address is; and browser-like clients that keep their session cookie.
 */
public final class WebAppServer
{
    private final Server server = new Server();
    private final ServerConnector first = new ServerConnector(server);
    private final ServerConnector second = new ServerConnector(server);

    public WebAppServer() throws Exception
    {
        // each test class serves its own web application to the same JVM
        WebTestSupport.forgetStaticSetup();
        first.setHost("127.0.0.1");
        second.setHost("127.0.0.1");
        server.addConnector(first);
        server.addConnector(second);
        WebAppContext context = new WebAppContext("src/main/webapp", "/Workplace");
        // the project's classes and libraries come from the test class path
        context.setParentLoaderPriority(true);
        // the JSP engine, which the container would find on its own
        context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception
    {
        server.stop();
        WebTestSupport.forgetStaticSetup();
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
        return new Client(base());
    }

    /** A new browser session at the second address. */
    public Client otherClient()
    {
        return new Client(otherBase());
    }

    /** A browser session, signed in as the sign-in page ends: its first page carries the user's internal token. */
    public Client signedIn(String user, String password) throws Exception
    {
        Client c = client();
        String token = SSLSignInToken.getToken(user, password, new WcmRequestMap(), 300);
        c.get("/WcmDefault.jsp?iut=" + URLEncoder.encode(token, "UTF-8"));
        return c;
    }

    /** A browser session: one session cookie; redirects are not followed. */
    public static final class Client
    {
        private final String base;
        private String cookie;

        Client(String base)
        {
            this.base = base;
        }

        /** The session id the cookie carries, e.g. node01abc.node0. */
        public String sessionCookie()
        {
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
            return send(url, contentType, body);
        }

        /** Follows the redirects from the response, as a browser does. */
        public Response follow(Response r) throws Exception
        {
            while (r.location != null)
                r = get(r.location);
            return r;
        }

        private Response send(String url, String contentType, String body) throws Exception
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (cookie != null)
                c.setRequestProperty("Cookie", "JSESSIONID=" + cookie);
            if (body != null)
            {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            Response r = new Response(c);
            String setCookie = c.getHeaderField("Set-Cookie");
            if (setCookie != null && setCookie.startsWith("JSESSIONID="))
                cookie = setCookie.substring("JSESSIONID=".length(), setCookie.indexOf(';') < 0 ? setCookie.length() : setCookie.indexOf(';'));
            return r;
        }
    }

    /** A response: status, headers and body as text. */
    public static final class Response
    {
        public final int status;
        public final String location;
        public final String body;
        private final HttpURLConnection connection;

        Response(HttpURLConnection c) throws Exception
        {
            connection = c;
            status = c.getResponseCode();
            location = c.getHeaderField("Location");
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null)
            {
                in.transferTo(bytes);
                in.close();
            }
            body = bytes.toString("UTF-8");
        }

        public String header(String name)
        {
            return connection.getHeaderField(name);
        }
    }
}
