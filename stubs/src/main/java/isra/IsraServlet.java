/*
 * Loads the settings once, in init, into static maps that every servlet instance shares; init
 * returns early when libraries is already filled, so a second instance reuses the first load, and
 * a missing or unreadable file fails the init with an IllegalStateException. doGet finds the
 * library and the caller before it looks at op: Connect reports the refusal as plain text, while
 * any other command is refused with status 401. The remaining commands run under a lock on
 * libraries, so reads never see a save that is only partly applied. Annotations are keyed by the
 * F_ID of their first PropDesc, so a saved annotation with a known F_ID replaces the stored one.
 * Errors inside an answer are text that begins with "!", and text that begins with "<" is sent as
 * XML.
 */
package isra;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stands in for the image server's ISRA interface servlet, which ISRAWrapper (the Image Services
 * servlets and sign-in) reaches at the bootstrap setting israInterfaceServletURL. Each request
 * names a command (op), the library (serverName: domain or domain_organization) and the caller, by
 * userId and password or by a user token (ut, read with the web application's keys). The
 * libraries, users, groups, documents with their pages and annotations come from
 * image-services.properties and are kept in memory; saved annotations replace or join them.
 */
public class IsraServlet extends HttpServlet
{
    /** Library name -> document number -> document. */
    private static final Map<String, Map<String, IsDocument>> libraries = new HashMap<>();
    /** The settings: the users with their passwords and groups, the groups' names. */
    private static final Properties settings = new Properties();

    private static final class IsDocument
    {
        String mimeType;
        String docType;
        final List<String> pages = new ArrayList<>();
        /** F_ID -> FnAnno element. */
        final Map<String, Element> annotations = new LinkedHashMap<>();
    }

    public void init()
    {
        synchronized (libraries)
        {
            if (!libraries.isEmpty())
                return;
            Properties p = settings;
            try (InputStream in = IsraServlet.class.getResourceAsStream("/image-services.properties"))
            {
                p.load(in);
                for (String lib : list(p, "libraries"))
                {
                    Map<String, IsDocument> docs = new LinkedHashMap<>();
                    for (String id : list(p, lib + ".documents"))
                    {
                        String key = lib + "." + id + ".";
                        IsDocument d = new IsDocument();
                        d.mimeType = p.getProperty(key + "mimeType", "");
                        d.docType = p.getProperty(key + "docType", "0");
                        for (int n = 1; p.getProperty(key + "page." + n) != null; n++)
                            d.pages.add(p.getProperty(key + "page." + n));
                        for (int n = 1; p.getProperty(key + "annotation." + n) != null; n++)
                            keep(d, parse(p.getProperty(key + "annotation." + n)));
                        docs.put(id, d);
                    }
                    libraries.put(lib, docs);
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException("image-services.properties cannot be read: " + e, e);
            }
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        String op = req.getParameter("op");
        Map<String, IsDocument> library = libraries.get(req.getParameter("serverName"));
        String user = null, refusal;
        if (library == null)
            refusal = "Unknown library: " + req.getParameter("serverName");
        else if ((user = caller(req)) == null)
            refusal = "Invalid user name or password.";
        else
            refusal = null;
        if ("Connect".equals(op))
        {
            text(res, refusal == null ? "success" : refusal);
            return;
        }
        if (refusal != null)
        {
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED, refusal);
            return;
        }
        synchronized (libraries)
        {
            IsDocument doc = library.get(req.getParameter("id"));
            if ("GetDocumentProperties".equals(op))
                text(res, doc == null ? "!Document " + req.getParameter("id") + " does not exist."
                    : "<document id=\"" + req.getParameter("id") + "\" mimeType=\"" + doc.mimeType + "\" docType=\"" + doc.docType
                        + "\" totalPages=\"" + doc.pages.size() + "\"/>");
            else if ("GetDocumentContent".equals(op))
                content(res, doc, req.getParameter("id"), req.getParameter("pageNumber"));
            else if ("GetSecurityInfo".equals(op))
                text(res, "<security>" + groupElements(list(settings, "groups")) + "</security>");
            else if ("GetUserSecurityInfo".equals(op))
                text(res, "<security user=\"" + user + "\">" + groupElements(list(settings, "user." + user + ".groups")) + "</security>");
            else if ("GetAnnotations".equals(op))
                annotations(res, doc, req.getParameter("serverName"), req.getParameter("id"), req.getParameter("pageNumber"));
            else if ("SaveAnnotations".equals(op))
                text(res, save(library, req.getParameter("xml")));
            else
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown command: " + op);
        }
    }

    /** The user whose password or token the request carries, null when it is none of the users'. */
    private static String caller(HttpServletRequest req)
    {
        String user = req.getParameter("userId"), password = req.getParameter("password");
        if (req.getParameter("ut") != null)
        {
            try
            {
                HashMap token = ObjectFactory.getSession("ISRA").fromToken(req.getParameter("ut"));
                user = (String) token.get("userid");
                password = (String) token.get("password");
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return list(settings, "users").contains(user) && password != null && password.equals(settings.getProperty("user." + user + ".password")) ? user : null;
    }

    private static void content(HttpServletResponse res, IsDocument doc, String id, String pageNumber) throws IOException
    {
        int page = Integer.parseInt(pageNumber);
        if (doc == null || page < 1 || page > doc.pages.size())
        {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Document " + id + " has no page " + pageNumber + ".");
            return;
        }
        byte[] bytes = doc.pages.get(page - 1).getBytes(StandardCharsets.UTF_8);
        res.setContentType(doc.mimeType);
        res.setHeader("filename", id + "-" + page);
        res.setContentLength(bytes.length);
        res.getOutputStream().write(bytes);
    }

    /** The document's annotations on the page (all of them for page -1), as the viewer saved them. */
    private static void annotations(HttpServletResponse res, IsDocument doc, String library, String id, String pageNumber) throws IOException
    {
        if (doc == null)
        {
            text(res, "!Document " + id + " does not exist.");
            return;
        }
        StringBuilder xml = new StringBuilder("<FnDocAnnoList LibName=\"" + library + "\" DocID=\"" + id + "\"><FnPageAnnoList>");
        for (Element anno : doc.annotations.values())
            if (pageNumber.equals("-1") || pageNumber.equals(propDesc(anno).getAttribute("F_PAGENUMBER")))
                xml.append(write(anno));
        text(res, xml.append("</FnPageAnnoList></FnDocAnnoList>").toString());
    }

    /** Keeps the annotations of the posted FnDocAnnoList (its DocID's) by their F_ID; STATE="remove" removes one. */
    private static String save(Map<String, IsDocument> library, String encoded)
    {
        try
        {
            Element list = parse(WcmEncodingUtil.decodeLabel(encoded));
            IsDocument doc = library.get(list.getAttribute("DocID"));
            if (doc == null)
                return "!Document " + list.getAttribute("DocID") + " does not exist.";
            NodeList annos = list.getElementsByTagName("FnAnno");
            for (int i = 0; i < annos.getLength(); i++)
            {
                Element anno = (Element) annos.item(i);
                if ("remove".equals(anno.getAttribute("STATE")))
                    doc.annotations.remove(propDesc(anno).getAttribute("F_ID"));
                else
                    keep(doc, anno);
            }
            return "success";
        }
        catch (Exception e)
        {
            return "!Annotations cannot be read: " + e.getMessage();
        }
    }

    private static void keep(IsDocument doc, Element anno)
    {
        anno.removeAttribute("STATE");
        doc.annotations.put(propDesc(anno).getAttribute("F_ID"), anno);
    }

    private static Element propDesc(Element anno)
    {
        return (Element) anno.getElementsByTagName("PropDesc").item(0);
    }

    private static String groupElements(Iterable<String> ids)
    {
        StringBuilder xml = new StringBuilder();
        for (String g : ids)
            xml.append("<group id=\"").append(g).append("\" name=\"").append(settings.getProperty("group." + g)).append("\"/>");
        return xml.toString();
    }

    private static List<String> list(Properties p, String key)
    {
        List<String> values = new ArrayList<>();
        for (String v : p.getProperty(key, "").split(","))
            if (!v.trim().isEmpty())
                values.add(v.trim());
        return values;
    }

    private static Element parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static String write(Element e)
    {
        try
        {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(e), new StreamResult(out));
            return out.toString();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static void text(HttpServletResponse res, String text) throws IOException
    {
        res.setContentType((text.startsWith("<") ? "text/xml" : "text/plain") + "; charset=UTF-8");
        res.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
    }
}
