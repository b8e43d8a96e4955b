/*
 * Searches users or groups by a query string and returns the matches as XML. Each request gets a
 * fresh State, which holds the session from the server credentials plus the DOM document being
 * built, so concurrent requests on the shared servlet never share them. doSearch decodes and
 * checks the "query", "realm" and "type" parameters. findUsers or findGroups then look up the
 * optional realm, run the search with a result cap, and fill the document through createNodeNamed
 * and setNodeAttribute. toString serializes the document, and doSearch writes it, or a message, as
 * the body with an outcome code in the "XML Permissions" header.
 */
package com.fentanix.wcm.apps.client.servlet;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.apps.server.util.logger.ClbLog;
import com.fentanix.wcm.toolkit.client.ui.security.SecUserRealm;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This servlet returns a list of users or groups (XML) that
 * matches the input query parameters.
 */
public class WcmSearchUsersGroupsServlet extends HttpServlet 
{    
    private static final String XML_HEADER = "<?xml version=\"1.0\"?>\r\n";

    private static final String DISPLAY_NAME = "display_name";
    private static final String FALSE = "false";
    private static final String GROUP = "group";
    private static final String GROUPS = "groups";
    private static final String ID = "id";
    private static final String MORE_THAN_LIMIT = "moreThanLimit";
    private static final String NAME = "name";
    private static final String SIZE = "size";
    private static final String TRUE = "true";
    private static final String USER = "user";
    private static final String USER_GROUP_COLLECTION = "user_group_collection";
    private static final String USERS = "users";
    /**
     * Result cap; searches ask for one more than this so an overflow can be detected.
     */
    private static final int DEFAULT_BUFFER_SIZE = 500;

	public void doGet(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{
	    // Uses the inherited context instead of a static field; the credentials may be null, and
	    // doSearch handles that case.
	    WcmDataStore dataStore = WcmDataStore.get(getServletContext(), req);
	    WcmServerCredentials cred = dataStore.getServerCredentials();
       	State state = new State();
		state.doSearch(cred, req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{
		doGet(req, res);
	} 

	//
    // State holds the session and the XML document built for a single request.
    //
    private static class State
    {
        /**
         * doSearch and initXML fill these, and every helper reads them, so initXML must run before
         * findUsers or findGroups.
         */
        private Node rootNode = null;
        private Session session = null;
        private Document doc = null;

        private State() 
        {
        }
        
        /**
         * If creation fails the error is only printed and doc and rootNode stay null, so the later
         * setNodeAttribute call throws inside findUsers or findGroups, which return null, and
         * doSearch reports "Search failed".
         */
        private void initXML()
        {
            try
            {
                doc = WcmXMLUtil.getNewDocument();
               	rootNode = doc.createElement(USER_GROUP_COLLECTION);
               	doc.appendChild(rootNode);
               	rootNode.appendChild(doc.createTextNode("\n"));
               	
            }
            catch (Exception e) 
            { 
                e.printStackTrace();
            }
        }
        
        /**
         * Missing credentials or session give 401, a blank query or unknown type gives 400. If the
         * "query" parameter is absent or the search fails, 500 is sent with a message. Returns res
         * only when a body was written.
         */
        private HttpServletResponse doSearch(WcmServerCredentials creds, HttpServletRequest req, HttpServletResponse res) 
        {
            String output = null;
            String realm = null;
            
            try 
            {
        		if (creds != null) 
        		{
        			this.session = creds.getSession();
        			if (this.session != null) 
        			{
        			    // The document is built only once a session exists, so the 401 paths never
        			    // touch it.
        			    initXML();					    
        			    String queryStr = req.getParameter("query");
        			    queryStr = WcmEncodingUtil.decodeLabel(queryStr);
        			    ClbLog.debug("Query string: " + queryStr);

        			    String realmName = req.getParameter("realm");
        			    // An empty or missing realm leaves realm null, so findUsers and findGroups
        			    // fall back to the session overload of the search.
        			    if (realmName != null && realmName.length() > 0)
        			    {
        			        realm = WcmEncodingUtil.decodeLabel(realmName);
        			        // Example: a decoded realm of "  Corp" becomes "Corp" before the
        			        // case-insensitive lookup.
        			        realm = removeLeadingSpace(realm);
        			        ClbLog.debug("Realm: " + realm);
        			    }

        				if (queryStr != null)
        				{
        				    // Strip leading spaces from the query before searching.
        				    queryStr = removeLeadingSpace(queryStr);
        				    // Example: a query of "   " strips to "", so the 400 message shows
        				    // nothing after the colon.
        				    if (queryStr.length() == 0)
        				    {
        				        output = "Incorrect query string: " + queryStr;
        				        res.setIntHeader("XML Permissions", HttpServletResponse.SC_BAD_REQUEST);
        				    }
        				    else
        					{
           						String type = WcmEncodingUtil.decodeLabel(req.getParameter("type"));
           						ClbLog.debug("Type: "+type);
           						// The type match ignores case, so "Users" and "USERS" both select
           						// the user search.
           						if (WcmString.compareIgnoreCase(type, "users") == 0)
           						{
               						// call method on SecUserRealm to execute UserRealm search
           						    output = findUsers(queryStr, realm);
           						    // If findUsers returned null, this 200 code is replaced below:
           						    // output is null, so "Search failed" is sent and setIntHeader
           						    // overwrites the header with 500.
           						    res.setIntHeader("XML Permissions", HttpServletResponse.SC_OK);
           						}
           						else if (WcmString.compareIgnoreCase(type, "groups") == 0)
           						{
               						// call method on SecUserRealm to execute UserRealm search
           						    output = findGroups(queryStr, realm);
           						    res.setIntHeader("XML Permissions", HttpServletResponse.SC_OK);
           						}
           						else
           						{
           						    output = "Incorrect type: " + type;   
           						    res.setIntHeader("XML Permissions", HttpServletResponse.SC_BAD_REQUEST);
           						}
        					}
        				}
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
            	// If an exception was thrown, just set the output
            	// to the exception message.
                output = e.getMessage();
                res.setIntHeader("XML Permissions", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } 
            
            try 
            {
            	// Also reached when queryStr was null or a search helper returned null; the
            	// fallback message means a body is always written on this path.
            	if (output == null) { output = "Search failed"; res.setIntHeader("XML Permissions", HttpServletResponse.SC_INTERNAL_SERVER_ERROR); }
            	if (output != null) 
            	{
                    String mime = "application/octet-stream";
                    byte[] baXML = output.getBytes("UTF-8");

				    ClbLog.debug("===========Response:================");
				    ClbLog.debug(output);
				    ClbLog.debug("====================================");
				    
				    res.setContentType(mime);
				    res.setContentLength(baXML.length);
				    OutputStream os = res.getOutputStream();
				    os.write(baXML);
				    os.close();
				    return res;
            	}
            } 
            catch (Exception e) 
            {
                // If getOutputStream was already obtained, getWriter throws IllegalStateException
                // and renderException only prints it.
                renderException(res, e);
            }           
            return null;
        }
        
        /**
         * Fetches every realm of the network reachable from the session and returns the first
         * whose name matches ignoring case. It returns null for a null or empty name, when nothing
         * matches, and when the lookup throws, and callers treat null as a search without a realm.
         */
        private Realm lookupRealm(String realmName)
        {
            try
            {
                if (realmName != null && realmName.length() > 0)
                {
                    Iterator i = ((List) ObjectFactory.getEntireNetwork(this.session).getRealms()).iterator();
                    while (i.hasNext())
                    {
                        Realm r = (Realm)i.next();
                        if (WcmString.compareIgnoreCase(r.getName(), realmName) == 0)
                        {
                            return r;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        private String findUsers(String filterStr, String realmName)
        {
            try 
            {
                List usersFound;
                Realm r = lookupRealm(realmName);
                if (r != null)
                {
                    // The 2 is passed through unchanged; the last argument asks for
                    // DEFAULT_BUFFER_SIZE + 1 = 501 results.
                    usersFound = SecUserRealm.findUsers(r, filterStr, 2, 1 + DEFAULT_BUFFER_SIZE);                
                }
                else
                {
        	        usersFound = SecUserRealm.findUsers(this.session, filterStr, 2, 1 + DEFAULT_BUFFER_SIZE);
                }
            	
                int size = usersFound.size();
                // One extra result is requested to detect that the limit was exceeded
                boolean moreThanLimit = (size == 1 + DEFAULT_BUFFER_SIZE);
                
                // size counts every list entry, including nulls skipped below; example: 501
                // entries give size="501" and moreThanLimit="true", 37 give "37" and "false".
                setNodeAttribute(rootNode, SIZE, new Integer(size).toString());
                setNodeAttribute(rootNode, MORE_THAN_LIMIT, moreThanLimit ? TRUE : FALSE);
            	
                Iterator it = usersFound.iterator();
	            while (it.hasNext()) 
	            {
	                User u = (User)it.next();
	                if (u == null)
	                {
	                    continue;
	                }
           	
	                Node n = createNodeNamed(rootNode, USER);
	                setNodeAttribute(n, NAME, u.getName());
	                setNodeAttribute(n, DISPLAY_NAME, u.getPropertyStringValue("DisplayName"));
	                setNodeAttribute(n, ID, u.getId());
	            }
	            
	            // Serializes the whole document with its header; a null from toString flows back
	            // through doSearch as "Search failed".
	            String result = toString();
	            return result;
	        } 
	        catch (Exception e) 
	        {
	            // Any failure, such as a null list from the search, is printed and turned into a
	            // null result.
	            e.printStackTrace();
	        }
	        return null;
        }

        private String findGroups(String filterStr, String realmName)
        {
			List groupsFound;

            try
            {
                // Same flow as findUsers, but creates group elements; the same 501-result cap sets
                // size and moreThanLimit.
                Realm r = lookupRealm(realmName);
                if (r != null)
                {
                    groupsFound = SecUserRealm.findGroups(r, filterStr, 2, 1 + DEFAULT_BUFFER_SIZE);                
                }
                else
                {
        	        groupsFound = SecUserRealm.findGroups(this.session, filterStr, 2, 1 + DEFAULT_BUFFER_SIZE);
                }
                
                
		        int size = groupsFound.size();
		        boolean moreThanLimit = (size == 1 + DEFAULT_BUFFER_SIZE);

		        setNodeAttribute(rootNode, SIZE, new Integer(size).toString());
		        setNodeAttribute(rootNode, MORE_THAN_LIMIT, moreThanLimit ? TRUE : FALSE);
		        
		        // Add a node for each group found
		        Iterator it = groupsFound.iterator();
		        while (it.hasNext()) 
		        {
		            Group g = (Group)it.next();
		            if (g == null)
		            {
		                continue;
		            }
		            
		            Node n = createNodeNamed(rootNode, GROUP);
		            setNodeAttribute(n, NAME, g.getName());
		            setNodeAttribute(n, DISPLAY_NAME, g.getPropertyStringValue("DisplayName"));
		            setNodeAttribute(n, ID, g.getId());
		        }	            

	            String result = toString();
	            return result;
	        } 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	        return null;
        }

        /**
         * Removes only leading ' ' characters; tabs and other whitespace stay. Example: "  bob
         * smith" gives "bob smith", and "   " gives "". A null argument makes the StringBuffer
         * constructor throw NullPointerException.
         */
        private String removeLeadingSpace(String query)
        {
            StringBuffer buf = new StringBuffer(query);

            int i = 0;
            while (i < buf.length() && buf.charAt(i) == ' ')
            {
                i += 1;
            }
            
            // i equal to the length means the text was empty or all spaces, so the empty string is
            // returned directly.
            if (i == buf.length())
                return "";
            else
            	return buf.substring(i);
        }
        
        /**
         * Appends a new element to parent and then a newline text node, so each child sits on its
         * own line in the output; returns the element so attributes can be set on it.
         */
        private Node createNodeNamed(Node parent, String name)
        {
            Node n = doc.createElement(name);
            parent.appendChild(n);
            parent.appendChild(doc.createTextNode("\n"));
            return n;
        }
        
        private void setNodeAttribute(Node n, String name, String value)
        {
            // DOM gives null attributes for nodes that are not elements, so those are left
            // unchanged; setNamedItem replaces an attribute of the same name, so a repeated name
            // keeps the last value.
            NamedNodeMap attributes = n.getAttributes();
            if (attributes != null)
            {
                Node a = doc.createAttribute(name);
                a.setNodeValue(value);
                attributes.setNamedItem(a);
            }
        }
        /**
         * Overrides Object.toString to give the serialized document with XML_HEADER in front, or
         * null if writing fails; findUsers and findGroups use it as their result.
         */
        public String toString()
        {            
            try
            {
                StringWriter out = new StringWriter();

                out.write(XML_HEADER);      
                WcmXMLUtil.writeXML(out, doc);
                
    			return out.toString();
    		}
    		catch (Exception e) 
    		{
    			return null;
    		}
        }

        /**
         * Writes the localized message as an error header and into a minimal HTML page; failures
         * here are only printed.
         */
        private void renderException(HttpServletResponse resp, Exception e) 
        {
        	try 
        	{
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
}
