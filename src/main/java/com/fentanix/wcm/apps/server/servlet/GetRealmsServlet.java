package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Realms;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.SecurityRealmUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servlet used to return the list of security realms as a String
 * representation of an XML document with the format: 
 *  <?xml version="1.0"?>
 *     <realms>
 *        <realm name="..."/>
 *     </realms>
 */
public class GetRealmsServlet extends HttpServlet
{
    protected static ServletContext application;

    private static final String XML_HEADER = "<?xml version=\"1.0\"?>\r\n";
    private static final String NAME = "name";
    private static final String REALM = "realm";
    private static final String REALMS = "realms";

    private static final String REALMS_KEY = "_realmList";

    /**
     *  Save the supplied configuration. 
     * 
     *  @param servletConfig The container configuration object.
     */
    public void init(ServletConfig servletConfig) throws ServletException
    {
        // The field is static, so the context is shared by all instances of this servlet.
        application = servletConfig.getServletContext();
    }

    /**
     *  Returns the realm list of the current session to the client.
     * 
     *  @param request The servlet request object.
     *  @param response The servlet response object.
     *  @throws ServletException
     *  @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String resp = null;

        // Get the data store for the request
        WcmDataStore ds = WcmDataStore.get(application, request);

        try
        {
            WcmServerCredentials cred = ds.getServerCredentials();
            if (cred != null)
            {
                Session session = cred.getSession();
                if (session != null)
                {
                    resp = getRealmList(session, ds);
                    // A custom header carries 200, 401 or 500. The HTTP status of the response itself
                    // is left unchanged.
                    response.setIntHeader("XML Permissions", 200);
                }
                else
                {
                    resp = "No session available";
                    response.setIntHeader("XML Permissions", 401);
                }
            }
            else
            {
                resp = "No credentials";
                response.setIntHeader("XML Permissions", 401);
            }
        }
        catch (Exception e)
        {
            // The exception's message becomes the body, sent with the same content type as the
            // XML and 500 in the header. When the message is null, nothing is written.
            resp = e.getMessage();
            response.setIntHeader("XML Permissions", 500);
        }

        try
        {
            if (resp != null)
            {
                // getBytes uses UTF-8, the encoding assumed for the XML. The content length is taken from
                // these same bytes, so it matches what is written.
                byte[] respBytes = resp.getBytes("UTF-8");
                response.setContentType("application/octet-stream");
                response.setContentLength(respBytes.length);

                OutputStream out = response.getOutputStream();
                out.write(respBytes);
                out.close();
            }
        }
        catch (Exception e)
        {
            // Reached only when writing the body fails. If getOutputStream was already called,
            // getWriter throws and the catch in renderException absorbs it.
            renderException(response, e);
        }
    }


    /** 
     *  Handled the same way as {@link #doGet}.
     *
     *  @param request The servlet request object.
     *  @param response The servlet response object.
     *  @throws ServletException
     *  @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        this.doGet(request, response);
    }

    private static String getRealmList(Session session, WcmDataStore ds)
    {
        // The XML is built once per data store and kept under REALMS_KEY. Later calls return the
        // stored string without querying realms again, so realms added afterwards are not seen by
        // that data store.
        String resultValue = (String) ds.getValue(REALMS_KEY);
        
        if ( (resultValue == null) )
        {
            try
            {
                // Allocate XML document
                Document doc = WcmXMLUtil.getNewDocument();
                // Allocate root node and write to document
                Element rootNode = doc.createElement(REALMS);
                doc.appendChild(rootNode);
                // Single-newline text nodes put each child of the root on its own line in the
                // written XML.
                rootNode.appendChild(doc.createTextNode("\n"));

                Realms verRealms = SecurityRealmUtil.getRealms(session);

                for (Iterator it = verRealms.iterator(); it.hasNext();)
                {
                    Realm realm = (Realm) it.next();
                    // Null entries are skipped, so no realm element without a name is written.
                    if (realm == null)
                        continue;

                    Element newNode = doc.createElement(REALM);
                    rootNode.appendChild(newNode);
                    rootNode.appendChild(doc.createTextNode("\n"));
                    
                    Element realmNode = newNode;
                    realmNode.setAttribute(NAME, realm.getName());                                                               
                }
                
                StringWriter xmlStringWriter = new StringWriter();
                // Add XML header
                xmlStringWriter.write(XML_HEADER);
                // Write root node to string
                WcmXMLUtil.writeXML(xmlStringWriter, rootNode);
                resultValue = xmlStringWriter.toString();

                ds.setValue(REALMS_KEY, resultValue);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Nothing is stored on failure, so the next call tries again. The failure is passed
                // on to doGet.
                throw new RuntimeException(e);
            }
        }
        return resultValue;
    }

    /**
     *  Render the given exception in a response stream, part of an HTML page.
     *  @param response The servlet response object.
     *  @param e The <code>Exception</code> to render.
     */
    private static void renderException(HttpServletResponse response, Exception e)
    {
        try
        {
            response.setHeader("SecurityServlet-Error", e.getLocalizedMessage());
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println("<html>\n");
            out.println("<head><title>Error Page</title></head>\n");
            out.println("<body>\n");

            out.println("<h2>Error Page</h2>\n");
            out.println(e.getLocalizedMessage());
            out.println("</body>\n");
            out.println("</html>");
        }
        catch (Exception xe)
        {
            // if we can't render any more, we have no hope of reasonable handling, so just drop it on the floor.
            xe.printStackTrace();
        }
    }
}
