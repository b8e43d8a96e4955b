package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Realms;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.apps.server.util.SecurityRealmUtil;
import com.fentanix.wcm.apps.server.util.logger.ClbLog;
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

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * SearchUsersGroupsServlet searches for users or groups on behalf of a logged in user and returns
 * the result as an xml document.  See this class's doGet method for more details.
 **/
public class SearchUsersGroupsServlet extends HttpServlet 
{
	private static final String	XML_HEADER				= "<?xml version=\"1.0\"?>\r\n";
	private static final String	DISPLAY_NAME			= "display_name";
	private static final String	FALSE					= "false";
	private static final String	GROUP					= "group";
	private static final String	GROUPS					= "groups";
	private static final String	ID						= "id";
	private static final String	MORE_THAN_LIMIT			= "moreThanLimit";
	private static final String	NAME					= "name";
	private static final String	SIZE					= "size";
	private static final String	TRUE					= "true";
	private static final String	USER					= "user";
	private static final String	USER_GROUP_COLLECTION	= "user_group_collection";
	private static final String	USERS					= "users";
	
	private static final int DEFAULT_BUFFER_SIZE = 500; // 500 users, or groups

	/**
	 * Handle a GET request. The actual work is done in the State class, since
	 * that needs to maintain significant state while and after the doSearch
	 * method is executed.
	 * 
	 * The request carries the parameters "query", "type" (users or groups) and optionally "realm".
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 *  
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		ServletContext servletContext = getServletContext();
		WcmDataStore ds = WcmDataStore.get(servletContext, request);
		WcmServerCredentials credentials = ds.getServerCredentials();
		State state = new State();
		state.doSearch(credentials, request, response);
	}

	/**
	 * For completeness, we handle a POST request the same as GET.
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 **/
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doGet(request, response);
	}
	
	/**
	* The State class helps manage the processing of the request,
	* by using member data rather than passing arguments through each
	* method of the "pipeline".
	**/
	private static class State
	{
		/**
		 * The session object used for queries.
		 **/
		private Session session = null;
		/**
		 * The document structure that will hold the resulting user or group objects.
		 **/
		private Document doc = null;
		/**
		 * The root node, representing the collection of users or groups, depending on this search..
		 **/
		private Node rootNode = null;

		/**
		 * Initialize the xml document.
		 **/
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
		 * Execute the search described by the request and write the result to the response.
		 * @param cred the user's server credentials.
		 * @param request the request holding the search parameters.
		 * @param response the response the result is written to.
		 * @return the response when the result was written, null otherwise.
		 **/
		private HttpServletResponse doSearch(WcmServerCredentials cred, HttpServletRequest request, HttpServletResponse response) 
		{
			/* This is the String that will be returned to the caller */
			String resp;

			/* The realm string is used if available */
			String sRealmStr = null;
			try 
			{
				if (cred != null) 
				{
					session = cred.getSession();
					if (session != null) 
					{
						initXML();
						String queryStr = request.getParameter("query");
						String sQueryStr = WcmEncodingUtil.decodeLabel(queryStr);
						ClbLog.debug(new StringBuffer().append("Query string: ").append(sQueryStr).toString());

						/* If a realm name was specified get it from the request */
						String realmStr = request.getParameter("realm");
						if (realmStr != null && realmStr.length() > 0)
						{
							sRealmStr = WcmEncodingUtil.decodeLabel(realmStr);
							sRealmStr = removeLeadingSpace(sRealmStr);
							ClbLog.debug(new StringBuffer().append("Realm: ").append(sRealmStr).toString());
						}
						
						sQueryStr = removeLeadingSpace(sQueryStr);
						if (sQueryStr.length() != 0) 
						{
							String type = request.getParameter("type");
							String sType = WcmEncodingUtil.decodeLabel(type);
							ClbLog.debug(new StringBuffer().append("Type: ").append(sType).toString());
							
							if (WcmString.compareIgnoreCase(sType,USERS) == 0) 
							{
								resp = findUsers(sQueryStr, sRealmStr);
								response.setIntHeader("XML Permissions", 200);
							} 
							else if (WcmString.compareIgnoreCase(sType,GROUPS) == 0) 
							{
								resp = findGroups(sQueryStr, sRealmStr);
								response.setIntHeader("XML Permissions", 200);
							} 
							else 
							{
								resp = new StringBuffer().append("Incorrect type: ").append(sType).toString();
								response.setIntHeader("XML Permissions", 400);
							}
						} 
						else 
						{
							resp = new StringBuffer().append("Incorrect query string: ").append(sQueryStr).toString();
							response.setIntHeader("XML Permissions", 400);
						}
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
			} catch (Exception e) 
			{
				resp = e.getMessage();
				response.setIntHeader("XML Permissions", 500);
			}

			/* Write the response */
			try 
			{
				if (resp == null) { resp = "Search failed"; response.setIntHeader("XML Permissions", 500); }
				ClbLog.debug("===========Response:================");
				ClbLog.debug(resp);
				ClbLog.debug("====================================");
			    byte[] bytes = resp.getBytes("UTF-8");
			    response.setContentType("application/octet-stream");
			    response.setContentLength(bytes.length);
				
				OutputStream out = response.getOutputStream();
				out.write(bytes);
				out.close();
			} 
			catch (Exception e) 
			{
				renderException(response, e);
				return null;
			}
			return response;
		}
		
		/**
		 * Find a realm given a string or return null
		 */
		private Realm lookupRealm(String realmStr)
		{
			try
			{
				if(realmStr != null && realmStr.length() > 0)
				{
	    	    	EntireNetwork net = ObjectFactory.getEntireNetwork(session);
	    	    	Realms list = net.getRealms();
	    	    	Iterator it = list.iterator();
	    	    	for( ; it.hasNext(); )	
	    	    	{
	    	    		Realm item = (Realm)it.next();
	    	    		String currentName = item.getName();
		    			if (WcmString.compareIgnoreCase(currentName,realmStr) == 0) { return item; }
		        	}				
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		/**
		 * Execute the search for a particular user query string. Parse the names of the users into an
		 * xml document, and return the document structure in string form.
		 * @param queryStr the string to search for.
		 * @param realmStr the realm to limit the search to, if any.
		 * @return An xml formatted string result, where the root node is called "user_group_collection", with 
		 * children nodes called "user", with attributes "name", "display_name", and id, which represent the 
		 * user's actual user name, their display name, and their id.
		 **/
		private String findUsers(String queryStr, String realmStr) 
		{
			try 
			{
				/* Check to see there is a realm to limit the query to */
				Realm item = lookupRealm(realmStr);
				
				/* Call the appropriate function; one more than the limit is requested to detect overflow */
				Users users;
				if(item != null)
					users = SecurityRealmUtil.findUsers(item, queryStr, 2, DEFAULT_BUFFER_SIZE+1);
				else
					users = SecurityRealmUtil.findUsers(session, queryStr, 2, DEFAULT_BUFFER_SIZE+1);
				
				int nSize = users.size();
				boolean isResultSetMoreThanLimit = nSize == DEFAULT_BUFFER_SIZE+1 ? true : false;
				
				setNodeAttribute(rootNode, SIZE, Integer.valueOf(nSize).toString());
				setNodeAttribute(rootNode, MORE_THAN_LIMIT, isResultSetMoreThanLimit ? TRUE : FALSE);
				
				Iterator it = users.iterator();
				while (it.hasNext()) 
				{
	                        User user = (User)it.next();
	                        if (user == null) {continue;}
	                        
	                        Node userNode = createNodeNamed(rootNode, USER);
	                        setNodeAttribute(userNode, NAME, user.getName());
	                        setNodeAttribute(userNode, DISPLAY_NAME, user.getPropertyStringValue("DisplayName"));
	                        setNodeAttribute(userNode, ID, user.getId());
				}
				return toString();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Execute the search for a particular group query string. Parse the names of the groups into an
		 * xml document, and return the document structure in string form.
		 * @param queryStr the string to search for.
		 * @param realmStr the realm to limit the search to, if any.
		 * @return An xml formatted string result, where the root node is called "user_group_collection", with 
		 * children nodes called "group", with attributes "name", "display_name", and "id".
		 **/
		private String findGroups(String queryStr, String realmStr) 
		{
			try 
			{
				/* Check to see there is a realm to limit the query to */
				Realm item = lookupRealm(realmStr);
				
				/* Call the appropriate function; one more than the limit is requested to detect overflow */
				Groups groups;
				if(item != null)
					groups = SecurityRealmUtil.findGroups(item, queryStr, 2, DEFAULT_BUFFER_SIZE+1);
				else
					groups = SecurityRealmUtil.findGroups(session, queryStr, 2, DEFAULT_BUFFER_SIZE+1);
				
				int nSize = groups.size();
				boolean isResultSetMoreThanLimit = nSize == DEFAULT_BUFFER_SIZE+1 ? true : false;
				
				setNodeAttribute(rootNode, SIZE, Integer.valueOf(nSize).toString());
				setNodeAttribute(rootNode, MORE_THAN_LIMIT, isResultSetMoreThanLimit ? TRUE : FALSE);
				
				Iterator it = groups.iterator();
				while (it.hasNext()) 
				{
				    Group group = (Group)it.next();
					if (group == null) {continue;}
					
					Node groupNode = createNodeNamed(rootNode, GROUP);
					setNodeAttribute(groupNode, NAME, group.getName());
	                setNodeAttribute(groupNode, DISPLAY_NAME, group.getPropertyStringValue("DisplayName"));
					setNodeAttribute(groupNode, ID, group.getId());
				}
				return toString();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * This function removed the leading spaces
		 */
		private String removeLeadingSpace(String strSrc)
		{
			StringBuffer sb = new StringBuffer(strSrc);
			int i=0;
			for(; i<sb.length(); i++) {if(sb.charAt(i) != ' ') break;}
			
			if(i == sb.length()) return "";
			String retStr = sb.substring(i);
			return retStr;
		}

		/* Create a child node of a given parent node. */
		private Node createNodeNamed(Node parentNode, String name) {
			Node newNode = doc.createElement(name);
			parentNode.appendChild(newNode);
			parentNode.appendChild(doc.createTextNode("\n"));
			return newNode;
		}

		/* Set a node's attribute using values given */
		private void setNodeAttribute(Node node, String attrName, String attrValue) {
			NamedNodeMap al = node.getAttributes();
	        if (al != null) {
	            Node attrNode = doc.createAttribute(attrName);
	            attrNode.setNodeValue(attrValue);
	            al.setNamedItem(attrNode);
	        }
		}

		/**
		 * Return the xml object as a string, so that the caller can write it out to
		 * the response's output stream.
		 **/
		public String toString() 
		{
			try {
				StringWriter xmlStringWriter = new StringWriter();
				xmlStringWriter.write(XML_HEADER);
				WcmXMLUtil.writeXML(xmlStringWriter, doc);
				return xmlStringWriter.toString();
			} catch (Exception e) {
				return null;
			}
		}
		
	    /**
	     * Render the exception to the HTTP response as an error page.
	     * @param e The exception
	     */
	    private void renderException(HttpServletResponse response, Exception e)	
	    {
	    	try {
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
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
	    }
	}
}
