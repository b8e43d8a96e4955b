package com.fentanix.wcm.toolkit.server;

import static org.junit.Assert.assertTrue;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private static final String FORM = "application/x-www-form-urlencoded";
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

    // ---- what a browser reads in a page

    /** The first group of the expression's first match in the text. */
    public static String match(String text, String regex)
    {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** The text with the entities the pages write in attributes and scripts (&amp; &#39; &quot;) undone. */
    public static String unescape(String html)
    {
        return html.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"");
    }

    /** The page from the text on. */
    public static String after(String body, String text)
    {
        assertTrue(body, body.contains(text));
        return body.substring(body.indexOf(text));
    }

    /** The page's text without its tags. */
    public static String text(String html)
    {
        return html.replaceAll("<[^>]*>", "");
    }

    /** The addresses of the page's links with the text, in the page's order. */
    public static List<String> links(String body, String text)
    {
        Matcher m = Pattern.compile("href=(['\"])([^'\"]+)\\1[^>]*>\\s*" + Pattern.quote(text) + "\\s*<").matcher(body);
        List<String> found = new ArrayList<String>();
        while (m.find())
            found.add(m.group(2).replace("&amp;", "&"));
        assertTrue(body, !found.isEmpty());
        return found;
    }

    /** The address of the page's first link with the text. */
    public static String link(String body, String text)
    {
        return links(body, text).get(0);
    }

    /** The address of the first link or button (window.location) that holds the part. */
    public static String href(String body, String part)
    {
        return match(unescape(body), "(?:href=[\"']|window\\.location=')([^\"']*" + Pattern.quote(part) + "[^\"']*)[\"']");
    }

    /** The address of the first pop-up window the page opens (createWindowEx, createNewWindow) that holds the part. */
    public static String popup(String body, String part)
    {
        return match(unescape(body), "create(?:WindowEx|NewWindow)\\('([^']*" + Pattern.quote(part) + "[^']*)'");
    }

    /** The string a script of the page gives after the text, its escapes undone. */
    public static String script(String body, String before)
    {
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(match(unescape(body), Pattern.quote(before) + "((?:[^'\\\\]|\\\\.)*)'"));
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : m.group(2)));
        return m.appendTail(sb).toString();
    }

    /** The address a closing pop-up sends its opener to. */
    public static String opener(String body)
    {
        return script(body, "window.opener.location = '");
    }

    /** The hidden fields of the page (or form) as a form posts them: name=value&... */
    public static String hidden(String html) throws Exception
    {
        StringBuilder body = new StringBuilder();
        Matcher m = Pattern.compile("<input type='hidden' name='([^']*)'\\s+value='([^']*)'>").matcher(html);
        while (m.find())
            body.append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2).replace("&amp;", "&"), "UTF-8")).append('&');
        return body.toString();
    }

    /**
     * The values a browser sends for the page's named form, in its order: inputs (boxes and radio
     * buttons when checked; no files or submit buttons), text areas, and selects (not a multiple
     * one) with their selected option, else their first.
     */
    public static Map<String, String> fields(String body, String form)
    {
        Matcher f = form(body, form);
        Map<String, String> values = new LinkedHashMap<String, String>();
        Matcher in = Pattern.compile("<input([^>]*)>|<textarea([^>]*)>(.*?)</textarea>|<select([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(f.group(2));
        while (in.find())
        {
            String tag = in.group(1) != null ? in.group(1) : in.group(2) != null ? in.group(2) : in.group(4);
            String name = attribute(tag, "name");
            String type = String.valueOf(attribute(tag, "type")).toLowerCase();
            if (name == null)
                continue;
            if (in.group(2) != null)
                values.put(name, unescape(in.group(3)));
            else if (in.group(4) != null && !tag.contains("multiple"))
            {
                Matcher option = Pattern.compile("<option([^>]*value=[^>]*)>").matcher(in.group(5));
                while (option.find())
                    if (!values.containsKey(name) || option.group(1).contains("selected"))
                        values.put(name, attribute(option.group(1), "value"));
            }
            else if (in.group(1) != null && !type.equals("file") && !type.equals("submit")
                && (!type.equals("checkbox") && !type.equals("radio") || tag.contains("checked")))
                values.put(name, attribute(tag, "value") == null ? "" : attribute(tag, "value"));
        }
        return values;
    }

    /** A file for a file field of a multipart form: its name, type and content. */
    public static String file(String name, String type, String content)
    {
        return name + "\u0000" + type + "\u0000" + content;
    }

    /** The page's named form: its tag's attributes (1) and its content (2). */
    private static Matcher form(String body, String name)
    {
        Matcher f = Pattern.compile("<form([^>]*name=['\"]" + name + "['\"][^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(body);
        assertTrue(body, f.find());
        return f;
    }

    /** The tag's attribute, its entities undone. */
    public static String attribute(String tag, String name)
    {
        Matcher m = Pattern.compile("(?<![\\w-])" + name + "=(['\"])(.*?)\\1", Pattern.DOTALL).matcher(tag);
        return m.find() ? unescape(m.group(2)) : null;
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
                r = get(r.location.replace(" ", "%20")); // a browser sends the spaces of an address percent-encoded
            return r;
        }

        /**
         * Opens the address as a browser does when a script of the page sends a window there (a closing pop-up its
         * opener): the request, and each redirect after it, carries the page's address as its Referer.
         */
        public Response openFrom(Response page, String url) throws Exception
        {
            Response r = null;
            for (String next = url; next != null; next = r.location == null ? null : r.location.replace(" ", "%20"))
            {
                HttpURLConnection c = (HttpURLConnection) new URL(next).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("Cookie", "JSESSIONID=" + sessionCookie());
                c.setRequestProperty("Referer", page.url);
                r = new Response(c);
            }
            return r;
        }

        /** The page of a paged list (a folder's list) that links the object with the label, paged to as other tests' objects may push it past the first (a link to no object, such as the banner's, does not count). */
        public Response paged(Response list, String label) throws Exception
        {
            Pattern listed = Pattern.compile("href=\"[^\"]*objectType=[^\"]*\"[^>]*>\\s*" + Pattern.quote(label) + "\\s*<");
            for (int page = 1; page < 100 && !listed.matcher(list.body).find(); page++)
            {
                Matcher link = Pattern.compile("href=\"([^\"]*eventName=PageChange&amp;page=" + page + ")\"").matcher(list.body);
                if (link.find())
                    list = follow(get(link.group(1).replace("&amp;", "&")));
            }
            return list;
        }

        /** Opens the address (a relative one as the pages' base, the application's root, resolves it); redirects are followed. */
        public Response open(String url) throws Exception
        {
            return follow(get(url.startsWith("/") || url.startsWith("http") ? url : "/" + url));
        }

        /** The site preferences of OS1: the Object Stores panel with OS1 selected in it (as it stays once selected). */
        public Response openStorePreferences() throws Exception
        {
            Response stores = go(get("/WcmSitePreferences.jsp"), "SelectPanel&page=2");
            if (stores.body.contains("/operations/SelectRoles.jsp"))
                return stores;
            return get(href(stores.body, "objectType=objectstore&objectStoreName=Object~0020Store~0020One"));
        }

        /** OS1's list in Browse, opened through its link. */
        public Response openStore() throws Exception
        {
            return open(link(open("/Browse.jsp").body, "Object Store One"));
        }

        /** The folder of OS1's root with the label, opened from OS1's list in Browse. */
        public Response openFolder(String label) throws Exception
        {
            return open(link(paged(openStore(), label).body, label));
        }

        /** The address of the page the object's Actions menu opens for the action, made as the menu's script makes it: the menu of the object's row with the label, else of the object the page's path ends with. */
        public String action(Response page, String label, String actionId) throws Exception
        {
            String body = page.body.replace("&#39;", "'");
            Matcher menu = Pattern.compile(">" + Pattern.quote(label) + "(?:</a>)? <a class=\"wcmActionsMenu\"[^>]*showContextMenu\\(event, this, \\{([^>]*?)\\}\\s*, \\[\\[([^\\]]*)\\]").matcher(body);
            boolean found = menu.find();
            if (!found)
            {
                menu = Pattern.compile("showContextMenu\\(event, this, \\{([^>]*?)\\}\\s*, \\[\\[([^\\]]*)\\][^>]*>" + Pattern.quote(label) + "</a>").matcher(body);
                found = menu.find();
            }
            assertTrue(body, found && menu.group(2).contains("'" + actionId + "'"));
            String url = match(body, "<tr id='action_" + actionId + "'\\s+url='([^']*)'").replace("&amp;", "&");
            Matcher value = Pattern.compile("'(\\{[A-Z_]+\\})' : '([^']*)'").matcher(menu.group(1));
            while (value.find())
                url = url.replace(value.group(1), value.group(2).equals("null") ? "" : URLEncoder.encode(value.group(2), "UTF-8").replace("%7E", "~"));
            String back = URLEncoder.encode(base() + "/Browse.jsp", "UTF-8");
            return "/" + url.replace("{RETURN_URL}", back).replace("{TARGET_URL}", back).replace("{FOLDER_ID}", "");
        }

        /** Checks the rows of the list with the titles and picks the multi-select action: the page it opens. */
        public Response multiSelect(Response list, String actionId, String... titles) throws Exception
        {
            StringBuilder checked = new StringBuilder("multiSelectAction=" + actionId);
            for (String title : titles)
                checked.append("&selectCheckBox=").append(URLEncoder.encode(match(list.body,
                    "<input [^>]*value=\"([^\"]*)\" name=\"selectCheckBox\" type=\"checkbox\"></td><td><a [^>]*>" + Pattern.quote(title) + "<"), "UTF-8"));
            return follow(post(match(list.body, "<form id='actionForm'[^>]* action='([^']*)'"), FORM, checked.toString()));
        }

        /** Clicks the page's button with the name, see {@link #run}. */
        public Response click(Response page, String button, String... changes) throws Exception
        {
            return run(page, match(page.body, "<button[^>]*\\sname=\"" + button + "\"[^>]*onClick=\"([^\"]*)\""), changes);
        }

        /** Clicks the page's first button or link for the module event, see {@link #run}. */
        public Response go(Response page, String event, String... changes) throws Exception
        {
            return run(page, match(unescape(page.body), "((?:document\\.forms\\.\\w+\\.action|window\\.location)='[^']*eventName="
                + Pattern.quote(event) + "(?:&[^']*)?')"), changes);
        }

        /** The same, with the changes given as a map (e.g. a form's earlier {@link WebAppServer#fields}). */
        public Response go(Response page, String event, Map<String, String> changes) throws Exception
        {
            List<String> given = new ArrayList<String>();
            for (Map.Entry<String, String> e : changes.entrySet())
                given.add(e.getKey() + "=" + e.getValue());
            return go(page, event, given.toArray(new String[0]));
        }

        /** Does what the script of a button or link does: goes to the address it sets, or posts the page's form to the address it sets as the form's action. */
        public Response run(Response page, String script, String... changes) throws Exception
        {
            script = unescape(script);
            Matcher go = Pattern.compile("window.location='([^']*)'").matcher(script);
            if (go.find())
                return open(go.group(1));
            Matcher submit = Pattern.compile("document.forms.(\\w+).action='([^']*)'").matcher(script);
            assertTrue(script, submit.find());
            return submit(page, submit.group(1), submit.group(2), changes);
        }

        /**
         * Posts the page's named form to the address (null: the form's own): its {@link #fields}
         * with the changes ("name=value"; a name given again adds a value) in place; a multipart
         * form sends a value made by {@link WebAppServer#file} as that file. Redirects are followed.
         */
        public Response submit(Response page, String form, String url, String... changes) throws Exception
        {
            String tag = form(page.body, form).group(1);
            Map<String, String> values = fields(page.body, form);
            List<String[]> more = new ArrayList<String[]>();
            Set<String> changed = new HashSet<String>();
            for (String change : changes)
            {
                String name = change.substring(0, change.indexOf('=')), value = change.substring(change.indexOf('=') + 1);
                if (changed.add(name))
                    values.put(name, value);
                else
                    more.add(new String[] { name, value });
            }
            List<String[]> sent = new ArrayList<String[]>();
            for (Map.Entry<String, String> e : values.entrySet())
                sent.add(new String[] { e.getKey(), e.getValue() });
            sent.addAll(more);
            boolean multipart = tag.contains("multipart/form-data");
            StringBuilder body = new StringBuilder();
            for (String[] field : sent)
            {
                String[] file = field[1].split("\u0000");
                if (!multipart)
                    body.append(URLEncoder.encode(field[0], "UTF-8")).append('=').append(URLEncoder.encode(field[1], "UTF-8")).append('&');
                else if (file.length == 3)
                    body.append("--B\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"; filename=\"").append(file[0])
                        .append("\"\r\nContent-Type: ").append(file[1]).append("\r\n\r\n").append(file[2]).append("\r\n");
                else
                    body.append("--B\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
            }
            if (multipart)
                body.append("--B--\r\n");
            return follow(post(url != null ? url : attribute(tag, "action"), multipart ? "multipart/form-data; boundary=B" : FORM, body.toString()));
        }

        /** Fills in the sign-in form (loginForm) of the page with the user and password and posts it; redirects are followed. */
        public Response submitSignIn(Response page, String user, String password) throws Exception
        {
            return follow(post(match(page.body, "<form name='loginForm'[^>]* action='([^']*)'"), FORM, hidden(page.body)
                + "userId=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")));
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
