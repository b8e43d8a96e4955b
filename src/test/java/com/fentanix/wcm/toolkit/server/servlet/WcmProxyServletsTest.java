/*
 * Sends the client API's own SOAP calls, content uploads and content downloads through the web
 * application's proxy servlets, and checks the answers. remoteServer points the shared API
 * settings at the /contentengine path of the same server, or at a port where nothing listens.
 * apiSession builds a session whose three URLs are the proxy servlets and whose requests carry the
 * browser's session cookie. call builds the RpcContext each API call takes. The settings are
 * static, so each test sets them before it calls. The first value of each key is kept in ORIGINAL,
 * and restoreSettings writes it back after the class.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.NameTypeValue;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.content.ContentRetrieval;
import com.fentanix.wcm.api.impl.content.ContentSave;
import com.fentanix.wcm.api.impl.soapenc.RcAs;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.server.util.WcmApiConfig;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The API and content proxies of a signed-in browser session forward the client API's SOAP calls,
 * content uploads and downloads to the remote API server its settings name: here the stand-in served
 * beside the web application at /contentengine. The client API's own HTTP transports send them.
 */
public class WcmProxyServletsTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer();
    /**
     * The field is an instance field, so each test signs in a new browser, and its cookie is the
     * one apiSession sends.
     */
    private final Client browser = server.signedIn("author", "author123");
    private static final Logger logger = Logger.getLogger(WcmProxyServletsTest.class);
    /**
     * Holds, for each overridden key, the value it had before the first override. Only
     * remoteServer fills it.
     */
    private static final Properties ORIGINAL = new Properties();

    @Test
    public void apiProxyAnswersTheObjectStoresAndFaultsForAMissingFolder() throws Exception
    {
        // The base's /Workplace part is replaced by /contentengine, giving the path served beside
        // the web application.
        remoteServer(server.base().replace("/Workplace", "/contentengine"));
        SessionImpl session = apiSession();
        // The first of the network's domains is the target of GetLibraries.
        BaseObjectImpl domain = (BaseObjectImpl) ObjectFactory.getEntireNetwork(session).getDomains().get(0);
        // The answer is a Vector of object stores. Its first entry must be the server's store,
        // under its display name.
        Vector stores = (Vector) new RcAs(logger).doRpc(call(session, "Domain", "GetLibraries", domain));
        ObjectStore os1 = (ObjectStore) stores.get(0);
        assertEquals(WebAppServer.objectStore().getId(), os1.getId());
        assertEquals("Object Store One", ((BaseObjectImpl) os1).getPropertyStringValue("DisplayName"));

        try
        {
            // Fetching a path that no folder has must end in BadReferenceException, with the
            // message naming the /Library/FetchObject call.
            new RcAs(logger).doRpc(call(session, "Library", "FetchObject", (BaseObjectImpl) WebAppServer.objectStore(),
                new NameTypeValue("objectPath", String.class, "/No such folder")));
            fail("a missing folder is fetched");
        }
        catch (BadReferenceException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("/Library/FetchObject"));
        }
    }

    @Test
    public void contentSavedThroughTheUploadProxyIsReadBackThroughTheDownloadProxy() throws Exception
    {
        remoteServer(server.base().replace("/Workplace", "/contentengine"));
        // The document is checked out, and the new content is saved on its reservation.
        BaseObjectImpl reservation = (BaseObjectImpl) WebAppServer.document("Scan", "scan.txt", "text/plain", "page 1").checkout();
        // The bytes run as (byte)(i * 7) and wrap past 127. For example, i = 20 gives 140, which
        // becomes -116, so the body is not plain text.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        Vector elements = new Vector();
        // The stream is given the array's length, a mime type and a file name. The download must
        // return the mime type and file name unchanged.
        elements.add(new TransportInputStream(new ByteArrayInputStream(bytes), bytes.length, 2, "image/x-scan", "page 2.scan"));
        SessionImpl session = apiSession();
        // ContentSave sends SetContent through the upload URL, without checking in and without
        // auto-classifying.
        new ContentSave().saveContent(call(session, "Document", "SetContent", reservation, new NameTypeValue("contentElements", Vector.class, elements),
            new NameTypeValue("doCheckin", Boolean.class, Boolean.FALSE), new NameTypeValue("AutoClassify", Boolean.class, Boolean.FALSE)));

        Vector second = new Vector();
        // GetContent asks for element 2, the same number the stream was built with above.
        second.add(Integer.valueOf(2));
        TransportInputStream read = new ContentRetrieval(logger).getContent(call(session, "Document", "GetContent", reservation,
            new NameTypeValue("contentElements", Vector.class, second)));
        assertArrayEquals(bytes, read.readAllBytes());
        assertEquals("page 2.scan", read.getFilename());
        assertEquals("image/x-scan", read.getMimeType());
    }

    @Test
    public void documentFetchedThroughTheApiProxyHasItsContentRead() throws Exception
    {
        remoteServer(server.base().replace("/Workplace", "/contentengine"));
        // file() returns the name the memo is filed under in the folder. The path built from that
        // name is fetched through the API proxy.
        String name = WebAppServer.document("Memo", "memo.txt", "text/plain", "memo text").file(WebTestSupport.folder(WebAppServer.objectStore(), "/Proxy memos"), true);
        SessionImpl session = apiSession();
        BaseObjectImpl memo = (BaseObjectImpl) new RcAs(logger).doRpc(call(session, "Library", "FetchObject", (BaseObjectImpl) WebAppServer.objectStore(),
            new NameTypeValue("objectPath", String.class, "/Proxy memos/" + name)));
        Vector first = new Vector();
        first.add(Integer.valueOf(1));
        // Element 1 of the fetched memo must come back as the UTF-8 text it was made with.
        TransportInputStream read = new ContentRetrieval(logger).getContent(call(session, "Document", "GetContent", memo,
            new NameTypeValue("contentElements", Vector.class, first)));
        assertEquals("memo text", new String(read.readAllBytes(), "UTF-8"));
    }

    @Test
    public void proxiesAnswerTheirErrorWhenNoRemoteServerAnswers() throws Exception
    {
        // the settings name a port where nothing listens, as when the stand-in is stopped
        int port;
        // Port 0 takes a free port. Closing the socket at the end of the try block leaves that
        // port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0))
        {
            port = closed.getLocalPort();
        }
        remoteServer("http://127.0.0.1:" + port + "/contentengine");
        // The API proxy answers with a SOAP fault coded Server.apiProxy.0, not with an HTTP error.
        Response api = browser.post("/WcmApiServlet", "text/xml", "<SOAP-ENV:Envelope/>");
        assertTrue(api.body, api.body.contains("<faultcode>SOAP-ENV:Server.apiProxy.0</faultcode>"));
        // The download and upload proxies both answer 500, with an X-Status-Detail header that
        // names the connection step of their proxy.
        Response download = browser.get("/WcmContentDownloadServlet?obsid=OS1&docid=x");
        assertEquals(500, download.status);
        assertTrue(download.header("X-Status-Detail"), download.header("X-Status-Detail").startsWith("602 WebProxy downloadProxy.initHttpConnection"));
        Response upload = browser.post("/WcmContentUploadServlet?obsid=OS1&docid=x", "text/plain", "page");
        assertEquals(500, upload.status);
        assertTrue(upload.header("X-Status-Detail"), upload.header("X-Status-Detail").startsWith("602 WebProxy uploadProxy.initHttpConnection"));
    }

    /**
     * Points the client API settings, which the web application reads once a JVM and hands to each
     * session it signs in, at the URL: the settings file names port 8080 of this machine.
     */
    private static void remoteServer(String url) throws Exception
    {
        // The settings are loaded first, so the static properties exist before reflection reads
        // them.
        WcmApiConfig.initializeWcmApiConfig(Locale.getDefault(), WebTestSupport.context());
        // The field is private and static, hence setAccessible and get(null).
        Field settings = WcmApiConfig.class.getDeclaredField("wcmApiConfigProperties");
        settings.setAccessible(true);
        // setProperty returns the previous value. putIfAbsent keeps the first value recorded, so
        // later calls never replace the value that is to be restored.
        for (String key : new String[] { "RemoteServerUrl", "RemoteServerUploadUrl", "RemoteServerDownloadUrl" })
            ORIGINAL.putIfAbsent(key, ((Properties) settings.get(null)).setProperty(key, url));
    }

    @AfterClass
    public static void restoreSettings() throws Exception
    {
        Field settings = WcmApiConfig.class.getDeclaredField("wcmApiConfigProperties");
        settings.setAccessible(true);
        ((Properties) settings.get(null)).putAll(ORIGINAL);
    }

    /** The client API session of a client in the browser session: its requests go to the proxies and carry the session cookie. */
    private SessionImpl apiSession() throws Exception
    {
        // A plain API session for author, whose three remote URLs are then set to this server's
        // proxy servlets.
        SessionImpl session = (SessionImpl) ObjectFactory.getSession("test", null, "author", "author123");
        session.setRemoteServerUrl(server.base() + "/WcmApiServlet");
        session.setRemoteServerUploadUrl(server.base() + "/WcmContentUploadServlet");
        session.setRemoteServerDownloadUrl(server.base() + "/WcmContentDownloadServlet");
        Hashtable headers = new Hashtable();
        // The Cookie header makes the API's requests part of the browser's signed-in session.
        headers.put("Cookie", "JSESSIONID=" + browser.sessionCookie());
        session.setTransportHeaders(headers);
        return session;
    }

    /** An API call as the client API builds it: the target, the method's parameters and the application id. */
    private static RpcContext call(SessionImpl session, String object, String method, BaseObjectImpl target, NameTypeValue... params)
    {
        // The parameters are ordered with objRef first, then the given ones, then appId last.
        Vector ntvs = new Vector();
        ntvs.add(new NameTypeValue("objRef", BaseObjectImpl.class, target.asSimplifiedJavaType()));
        for (NameTypeValue p : params)
            ntvs.add(p);
        ntvs.add(new NameTypeValue("appId", String.class, "test"));
        return new RpcContext("test", 0, object, method, target, null, ntvs, session, session, session, false);
    }
}
