package remoteapi;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.InvalidCredentialsException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.NameTypeValue;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SessionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.soap.server.http.RPCRouterServlet;

/**
 * Stands in for the remote API server that the client API's HTTP transports reach at the settings'
 * RemoteServerUrl, RemoteServerUploadUrl and RemoteServerDownloadUrl. Every request carries the
 * caller's credentials token in X-Authorization. A POST with a SOAPAction header is a SOAP call as
 * RcAs sends it: Apache SOAP's RPC router reads it and hands it to {@link ApiService}. Any other
 * POST is a content upload as ContentSave sends it, a GET a content download as ContentRetrieval
 * asks for it; both run the API's own SetContent and GetContent methods on the in-memory repository.
 * Errors are answered with the HTTP status and the X-Status-Detail codes the content classes read.
 */
public class RemoteApiServlet extends RPCRouterServlet
{
    /** The request attribute holding the caller's session. */
    static final String SESSION = "remoteapi.session";

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        SessionImpl session = caller(req, res);
        if (session == null)
            return;
        if (req.getHeader("SOAPAction") != null)
        {
            req.setAttribute(SESSION, session);
            super.doPost(req, res);
            return;
        }
        // X-Parameters: "elem=2; checkin; autoclassify; appId=..."
        String elem = "1", appId = null;
        boolean checkin = false, classify = false;
        String params = req.getHeader("X-Parameters");
        for (String p : (params == null ? "" : params).split(";"))
        {
            p = p.trim();
            if (p.startsWith("elem="))
                elem = p.substring(5);
            else if (p.startsWith("appId="))
                appId = p.substring(6);
            checkin |= p.equals("checkin");
            classify |= p.equals("autoclassify");
        }
        String disposition = req.getHeader("Content-Disposition");
        int at = disposition == null ? -1 : disposition.indexOf("filename=");
        TransportInputStream content = new TransportInputStream(req.getInputStream(), TransportInputStream.CONTENT_SIZE_UNKNOWN,
            Integer.parseInt(elem), req.getContentType(), at < 0 ? null : URLDecoder.decode(disposition.substring(at + 9).trim(), "UTF-8"));
        Vector elements = new Vector(1);
        elements.add(content);
        Object result = run(session, appId, "Document", "SetContent", target(req, session), new NameTypeValue("contentElements", Vector.class, elements),
            new NameTypeValue("doCheckin", Boolean.class, Boolean.valueOf(checkin)), new NameTypeValue("AutoClassify", Boolean.class, Boolean.valueOf(classify)));
        if (result instanceof Throwable)
            fail(res, (Throwable) result);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        SessionImpl session = caller(req, res);
        if (session == null)
            return;
        Vector elements = new Vector(1);
        elements.add(Integer.valueOf(req.getParameter("elem") == null ? "1" : req.getParameter("elem")));
        Object result = run(session, null, "Document", "GetContent", target(req, session), new NameTypeValue("contentElements", Vector.class, elements));
        if (result instanceof Throwable)
        {
            fail(res, (Throwable) result);
            return;
        }
        TransportInputStream content = (TransportInputStream) ((Vector) result).get(0);
        if (content.getMimeType() != null)
            res.setHeader("Content-Type", URLEncoder.encode(content.getMimeType(), "UTF-8").replace("%2F", "/"));
        if (content.getFilename() != null)
            res.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(content.getFilename(), "UTF-8"));
        res.setHeader("Element-Sequence-Number", String.valueOf(content.getElementSequenceNumber()));
        if (content.getContentSize() >= 0)
            res.setContentLengthLong(content.getContentSize());
        try (InputStream in = content; OutputStream out = res.getOutputStream())
        {
            in.transferTo(out);
        }
    }

    /** The session of the user whose credentials token the request carries; null after answering 400 when it has none. */
    private static SessionImpl caller(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        try
        {
            HashMap token = ObjectFactory.getSession("RemoteApiServer").fromToken(req.getHeader("X-Authorization"));
            return (SessionImpl) ObjectFactory.getSession((String) token.get("appid"), null, (String) token.get("userid"), (String) token.get("password"));
        }
        catch (Exception e)
        {
            res.setHeader("X-Status-Detail", "114 Missing or invalid X-Authorization token");
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
    }

    /** The document, version series or annotation the content request names. */
    private static BaseObjectImpl target(HttpServletRequest req, SessionImpl session)
    {
        String id = req.getParameter("docid");
        int type = BaseObject.TYPE_DOCUMENT;
        if (req.getParameter("vsid") != null)
        {
            id = req.getParameter("vsid");
            type = BaseObject.TYPE_VERSIONSERIES;
        }
        else if (req.getParameter("annoid") != null)
        {
            id = req.getParameter("annoid");
            type = BaseObject.TYPE_ANNOTATION;
        }
        return new BaseObjectImpl(id, null, type, ObjectFactory.getObjectStore(req.getParameter("obsid"), session), null, null);
    }

    /**
     * Runs the API method of the object (e.g. "Document", "GetContent") as the client API runs it in
     * process, through the session's server-side methods (RcBd and its ZMI_* classes); the target is
     * the "objRef" parameter. Returns the result, or the Throwable it raised.
     */
    static Object run(SessionImpl session, String appId, String object, String method, Vector params)
    {
        BaseObjectImpl target = null;
        for (Object p : params)
            if (((NameTypeValue) p).getName().equals("objRef"))
                target = (BaseObjectImpl) ((NameTypeValue) p).getValue();
        return session.reInject(new RpcContext(appId == null ? session.getKeyword("appid") : appId, 0, object, method, target, null,
            params, session, session, session, false), true);
    }

    private static Object run(SessionImpl session, String appId, String object, String method, BaseObjectImpl target, NameTypeValue... params)
    {
        Vector ntvs = new Vector();
        ntvs.add(new NameTypeValue("objRef", BaseObjectImpl.class, target));
        for (NameTypeValue p : params)
            ntvs.add(p);
        return run(session, appId, object, method, ntvs);
    }

    /** Answers a failed content request with the status and X-Status-Detail code the content classes map back to the exception. */
    private static void fail(HttpServletResponse res, Throwable t) throws IOException
    {
        String message = String.valueOf(t.getMessage()).replace('\r', ' ').replace('\n', ' ');
        if (t instanceof BadReferenceException)
            res.setHeader("X-Status-Detail", "109 " + message);
        else if (t instanceof InvalidCredentialsException)
            res.setHeader("X-Status-Detail", "115 " + message);
        else if (t instanceof InsufficientPermissionException)
            res.setHeader("X-Status-Detail", "108 " + message);
        else
            res.setHeader("X-Status-Detail", "123 " + message);
        res.sendError(t instanceof BadReferenceException ? 404 : t instanceof InsufficientPermissionException || t instanceof InvalidCredentialsException ? 403 : 500);
    }
}
