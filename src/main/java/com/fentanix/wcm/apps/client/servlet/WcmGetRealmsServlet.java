/*
 * Answers GET and POST alike with the names of the realms visible to the caller's session, as XML
 * text. init keeps the servlet context in a static field, and doGet uses it to fetch the
 * per-request data store, whose server credentials supply the session. getRealmList builds the XML
 * once and caches it in that data store, so later requests reuse the cached text. The outcome code
 * goes in a response header named "XML Permissions", not in the HTTP status, and the body is the
 * XML or a short message.
 */
package com.fentanix.wcm.apps.client.servlet;

import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.ui.security.SecUserRealm;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This servlet returns a list of realms (XML) from the server
 * as a response to a HttpServletRequest
 */
public class WcmGetRealmsServlet extends HttpServlet 
{
	/**
	 * Static, so every instance shares one context; init sets it, and it must be set before doGet
	 * runs.
	 */
	protected static ServletContext application;
	
	private static final String XML_HEADER = "<?xml version=\"1.0\"?>\r\n";
	private static final String NAME = "name";
	private static final String REALM = "realm";
	private static final String REALMS = "realms";
	/**
	 * Data store key under which the serialized realm XML is cached.
	 */
	private static final String REALMS_KEY = "_realmList";
	
	public void init(ServletConfig config) throws ServletException 
	{
		application = config.getServletContext();
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		String output = null;
		WcmDataStore dataStore = WcmDataStore.get(application, req);
		
		try 
		{
			WcmServerCredentials creds = dataStore.getServerCredentials();
			if (creds != null)
			{
				Session session = creds.getSession();
				if (session != null) 
				{ 
					output = getRealmList(session, dataStore);
					res.setIntHeader("XML Permissions", HttpServletResponse.SC_OK);
				} 
				else 
				{
					output = "No session available";
					res.setIntHeader("XML Permissions", HttpServletResponse.SC_UNAUTHORIZED);
				}
			} 
			else 
			{
				output = "No credentials";
				res.setIntHeader("XML Permissions", HttpServletResponse.SC_UNAUTHORIZED);
			}
		} 
		catch (Exception e) 
		{
			// Exception text becomes the response body, with 500 in the status header; when the
			// message is null nothing is written at all.
			output = e.getMessage();
			res.setIntHeader("XML Permissions", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
		
		try 
		{
			if (output != null) 
			{
				String mimeType = "application/octet-stream"; 
				// Length is taken from the UTF-8 bytes rather than the string so Content-Length
				// matches what is written; for example "é" is one char but two bytes.
				byte[] response = output.getBytes("UTF-8");
				
				res.setContentType(mimeType);
				res.setContentLength(response.length);
				OutputStream out = res.getOutputStream();
				out.write(response);
				out.close();
			}
		} 
		catch (Exception e) 
		{
			// Reached when encoding or writing fails; if getOutputStream was already called,
			// getWriter in renderException throws IllegalStateException, which its own catch only
			// prints.
			renderException(res, e);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		// POST is handled exactly as GET; no request parameters are read.
		doGet(req, res);
	}
	
	/**
	 * Builds the realm list once per data store and caches the serialized XML under REALMS_KEY, so
	 * later calls skip the session query. On failure it throws and caches nothing, so the
	 * next call retries.
	 */
	private static String getRealmList(Session session, WcmDataStore dataStore) 
	{
		String result = (String)dataStore.getValue(REALMS_KEY);
		if (result == null) 
		{
			try 
			{
				Document doc = WcmXMLUtil.getNewDocument();
				Node root = doc.createElement(REALMS);
				
				doc.appendChild(root);
				// The root gets a leading newline text node, and each realm element is followed by
				// another, so the serialized text puts each realm on its own line.
				root.appendChild(doc.createTextNode("\n"));
				
				List realms = SecUserRealm.getRealms(session);
				for (Iterator i = realms.iterator(); i.hasNext();) 
				{
					Realm r = (Realm)i.next();
					// Null entries in the returned list are skipped and produce no element.
					if (r == null) 
						continue;		
										
					Node realm = doc.createElement(REALM);
					root.appendChild(realm);
					root.appendChild(doc.createTextNode("\n"));
					
					((Element)realm).setAttribute(NAME, r.getName());
				}
				
				// Serialize the xml into a string and cache it in the data store
				StringWriter out = new StringWriter();
				out.write(XML_HEADER);
				WcmXMLUtil.writeXML(out, root);
				result = out.toString();
				dataStore.setValue(REALMS_KEY, result);
			} 
			catch (Exception e) 
			{
				// The wrapper's message is the cause's toString(), so doGet's catch gets a
				// non-null message and sends it with the 500 code.
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		
		return result;
	}
	
	private static void renderException(HttpServletResponse resp, Exception e) 
	{
		try 
		{
			// The message goes both into this header and into a minimal HTML error page.
			resp.setHeader("SecurityServlet-Error", e.getLocalizedMessage());
	        resp.setContentType("text/html");
	        PrintWriter out = resp.getWriter();
	        out.println("<html>\n");
	        out.println("<head><title>Error Page</title></head>\n");
	        out.println("<body>\n");
	        out.println("<h2>Error Page</h2>\n");
	        out.println(e.getLocalizedMessage());
	        out.println("</body>\n");
	        out.println("</html>");

       
    	} 
    	catch (Exception exp) 
    	{
    		exp.printStackTrace();
    	}
    }
}
