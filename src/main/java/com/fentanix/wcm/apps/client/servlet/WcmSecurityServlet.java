/*
 * Answers an HTTP request with XML describing the permission entries of an annotation, or the
 * default annotation permissions derived from a document. Each entry is reported with its grantee
 * name, display name, grantee type and six allow/deny rights. GET and POST both run getSecurity,
 * which takes the session from the stored credentials, resolves the target object from request
 * parameters, obtains a Permissions set and hands it to createResponseXML. That method walks the
 * entries, resolves display names through a cache in DisplayNameUtil, and maps each access value
 * to the highest level whose bit mask is fully set. The XML, or an error text, is written back as
 * UTF-8 bytes, with a status number carried in a custom header.
 */
package com.fentanix.wcm.apps.client.servlet;

import com.fentanix.wcm.api.Annotation;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class WcmSecurityServlet extends HttpServlet
{   
   /**
    * Element names for the reply; every permission element gets its six rights children in the
    * fixed order owner_ctrl, promote_ver, mod_content, mod_props, view_content, view_props.
    */
   private static final String DISPLAY_NAME = "display_name";
   private static final String NAME = "name";
   private static final String MOD_CONTENT = "mod_content";
   private static final String MOD_PROPS = "mod_props";
   private static final String OWNER_CTRL = "owner_ctrl";
   private static final String PROMOTE_VER = "promote_ver";
   private static final String VIEW_CONTENT = "view_content";
   private static final String VIEW_PROPS = "view_props";
   /**
    * Grantee name that getDisplayName returns as its own display name, without any grantee lookup.
    */
   private static final String AUTHENTICATED_USERS = "#AUTHENTICATED-USERS";
   private static final String PERMISSION = "permission";
   private static final String PERMISSIONS = "permissions";
   /**
    * A denied right gets the attribute system_notes="Implicit Deny" and the text system_deny,
    * while an allowed one gets only the text allow.
    */
   private static final String SYSTEM_NOTES = "system_notes";
   private static final String SYSTEM_DENY = "system_deny";
   private static final String IMPLICIT_DENY = "Implicit Deny";
   private static final String ALLOW = "allow";
   private static final String TYPE = "type";
   
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {     
      // The credentials may be null here; getSecurity answers that case with an error text rather
      // than failing.
      WcmDataStore ds = WcmDataStore.get(getServletContext(),  request);
      WcmServerCredentials credentials = ds.getServerCredentials();
      getSecurity(credentials, request, response);
   }

   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {   
      // POST is handled exactly like GET, so parameters are read the same way from either request
      // kind.
      doGet(request, response);
   }

   private static void getSecurity(WcmServerCredentials credentials, HttpServletRequest request, HttpServletResponse response)
   {
      // Holds whatever text becomes the reply body; it stays null only when a caught exception has
      // no message, and then nothing is written.
      String response_msg = null;
      
      try
      {
         //Build requested permissions here
         if (credentials != null)
         {
            Session session = credentials.getSession();
            if (session != null)
            {
               String objectStoreName = request.getParameter("objectStoreName");
               // The objectStoreId parameter is used only when objectStoreName is absent
               // altogether; an empty objectStoreName is kept and then rejected below.
               if (objectStoreName==null)
                  objectStoreName = request.getParameter("objectStoreId");
               String annotationId = request.getParameter("annotationId");
               String vsId = request.getParameter("vsId");
               // The id parameter selects the version: "current" or "release" (case-insensitive),
               // or otherwise a document id fetched directly.
               String versionType = request.getParameter("id");
               ObjectStore store = null;
               Permissions annotPermissions = null;
               // annotationId wins over vsId; if neither is given, annotPermissions stays null,
               // createResponseXML throws, and the caught exception's message becomes the reply.
               if (objectStoreName != null && objectStoreName.length() != 0)
               {
                  store = ObjectFactory.getObjectStore(WcmEncodingUtil.decodeLabel(objectStoreName), session);
                  if (annotationId != null && annotationId.length() > 0)
                  {
                     // object type 3: annotation
                     Annotation ann = (Annotation)store.getObject(BaseObject.TYPE_ANNOTATION, annotationId);
                     // Unlike the document path, the annotation's own stored permissions are
                     // returned unchanged.
                     annotPermissions = ann.getPermissions("Permissions");
                  }
                  else if (vsId != null && vsId.length() > 0)
                  {
                     Document doc = null;
                     if (versionType != null && versionType.length() > 0)
                     {
                        if (WcmString.compareIgnoreCase(versionType, "current") == 0)
                        {
                           // object type 1140: version series
                           VersionSeries vs = (VersionSeries)store.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
                           doc = vs.getCurrentVersion();
                        }
                        else if (WcmString.compareIgnoreCase(versionType, "release") == 0)
                        {
                           VersionSeries vs = (VersionSeries)store.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
                           doc = vs.getReleasedVersion();
                           // Throwing here skips the XML step; the catch below sends this
                           // exception's message as the body.
                           if (doc == null)
                              throw new WcmException("server.WcmCEAnnotServlet.noReleaseVersion", "This document has no released version.");
                        }
                        else
                        {
                           // object type 1: document
                           doc = (Document)store.getObject(BaseObject.TYPE_DOCUMENT, versionType);
                        }
                     }
                     else
                     {
                        // With no id parameter the current version is used, the same as
                        // id=current.
                        VersionSeries vs = (VersionSeries)store.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);
                        doc = vs.getCurrentVersion();
                     }
                     // The user named by the credentials is the one given full annotation control
                     // in the returned set.
                     annotPermissions = getDefaultAnnotationPermissions(credentials.getUser(), doc);
                   }
	            response_msg = createResponseXML(annotPermissions, session);
	            // setIntHeader only adds a header named "XML Permissions" holding the number 200;
	            // the HTTP status line itself is not set here.
	            response.setIntHeader("XML Permissions", HttpServletResponse.SC_OK);
               }
               else
               {
                  response_msg = "Missing object store name";
                  // An empty or absent store name yields 206 in the custom header, with a plain
                  // text message instead of XML.
                  response.setIntHeader("XML Permissions", HttpServletResponse.SC_PARTIAL_CONTENT);
               }
            }
            else
            {
               response_msg = "No session available";
               response.setIntHeader("XML Permissions", HttpServletResponse.SC_UNAUTHORIZED);
            }
         }
         else
         {
            response_msg = "No credentials";
            response.setIntHeader("XML Permissions", HttpServletResponse.SC_UNAUTHORIZED);
         }
      }
      catch (Exception e)
      {
    	 // Any failure above, including object lookups, replaces the body with the exception
    	 // message; the custom header is left as it was, possibly unset.
    	 response_msg = e.getMessage();
      }
      
      try
      {
         if (response_msg != null)
         {       
        	// Content-Length is taken from the UTF-8 byte count, not the character count, so
        	// non-ASCII text is measured correctly.
        	byte[] fileBytes = response_msg.getBytes("UTF-8");
            response.setContentType("application/octet-stream");
            response.setContentLength(fileBytes.length);
            OutputStream out = response.getOutputStream();
            out.write(fileBytes);
            out.flush();
            out.close();
         }
      }
      catch (Exception e)
      {
    	 // Once getOutputStream has been called, the Servlet API makes getWriter throw
    	 // IllegalStateException, which ends in the inner catch.
    	 try
     	 {
     		 response.setHeader("SecurityServlet-Error", e.getLocalizedMessage());
     		 PrintWriter writer = response.getWriter();
     		 writer.println(e.getLocalizedMessage());
     		 writer.close();
     	 }
     	 catch (Exception ee)
     	 {
     		 ee.printStackTrace();
     	 }         
      }
   }
   
	// Get a default Annotation permission set for a Document:
	// the document's permissions with the user's entries replaced by a full annotation grant
	public static Permissions getDefaultAnnotationPermissions(String user, Document doc)
	{
		// Entries whose grantee name equals the user exactly (case-sensitive) are removed through
		// the iterator, which avoids modifying the collection while looping over it.
		Permissions docPermissions = ((ReadableSecurityObject)doc).getPermissions();
		Iterator permissionIterator = docPermissions.iterator();
		while (permissionIterator.hasNext())
		{
			Permission permission = (Permission) permissionIterator.next();
			if (permission.getGranteeName().equals(user))
				permissionIterator.remove();
		}
		// After the removals the user holds exactly one entry, an allow at full annotation level;
		// for example, a user with a read entry and #AUTHENTICATED-USERS ends with the group entry
		// unchanged plus this one grant.
		docPermissions.add(ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_ANNOTATION,
		                                               Permission.TYPE_ALLOW,
		                                               user, BaseObject.TYPE_USER));
		
		return docPermissions;
	}
   

   private static String getDisplayName(String name, int type, Session session)
   {
	   String display_name = null;
      // This group is answered directly, so no grantee lookup or cache entry happens for it.
      if (name.equals(AUTHENTICATED_USERS))
         return AUTHENTICATED_USERS;
      try
      {
         // The grantee is obtained before the cache check, so this call runs on every lookup, hits
         // included.
         ReadableMetadataObject temp = (ReadableMetadataObject)ObjectFactory.getGrantee(name, type, session);
         // The cache key is the name followed by the type digits, e.g. name "editors" with type
         // 2001 gives "editors2001".
         String id = new StringBuffer().append(name).append(type).toString();   
         display_name = DisplayNameUtil.lookupDisplayNameSimple(id);
         if (display_name == null)
        	 {
         	// On a cache miss the DisplayName property is read and stored, even when it is null.
         	display_name = temp.getPropertyStringValue("DisplayName");
        	    DisplayNameUtil.addDisplayName(id, display_name);           	 
        	 }  
      }
      catch (Exception e)
      {
    	  // Any failure in the lookup falls back to the raw grantee name.
    	  display_name = name;
    	  System.out.println("error in getDisplayName");
      }
      return display_name;
   }
   
   /**
    * Builds one permission element per entry, in iteration order. Throws if anything fails.
    */
   private static String createResponseXML(Permissions permissions, Session session)
   {
      String result = null;
	  try
	  {
		  org.w3c.dom.Document document = WcmXMLUtil.getNewDocument();
		  // The root is named permissions, and newline text nodes between elements lay out one
		  // element per line.
		  org.w3c.dom.Element rootElement = document.createElement(PERMISSIONS);
		  document.appendChild(rootElement);
		  rootElement.appendChild(document.createTextNode("\n"));
		  //set root element
		  for (Iterator iterator = permissions.iterator() ; iterator.hasNext();)
		  {
			  Permission permission = (Permission) iterator.next();
			  Element permissionElement = createElement(rootElement,PERMISSION);
			  String name = permission.getGranteeName();
			  Element permNameElement = createElement(permissionElement,NAME);
			  addLiteralVal(name, permNameElement);
			  int type = permission.getGranteeType();
              String display_name = getDisplayName(name, type, session);
              // A null or empty display name is replaced by the raw grantee name, so display_name
              // is never empty unless the name is.
              if (display_name == null || display_name.length() <= 0)
            	  display_name = name;
			  Element permDisplayName = createElement(permissionElement,DISPLAY_NAME);
			  addLiteralVal(display_name, permDisplayName);
			  Element typeElement = createElement(permissionElement, TYPE);
			  addLiteralVal(Integer.toString(type), typeElement);
			  		  
			  int access = permission.getAccess();

			  // each level requires all bits of its access mask
			  boolean allRights_access = ((access & 0xF3FF7) == 0xF3FF7);
			  if (!allRights_access)
				  allRights_access = ((access & 0x80000) == 0x80000);
			  boolean ownerCtrl_access = ((access & 0x205D7) == 0x205D7);
			  boolean promoteVer_access = ((access & 0x205D3) == 0x205D3);
			  boolean modContent_access = ((access & 0x20593) == 0x20593);
			  boolean propMod_access = ((access & 0x20081) == 0x20081);
					  
			  // Each branch ends with continue so that lower branches do not append a second set
			  // of rights elements to the same entry.
			  if (allRights_access)
			  {
				  allow(createElement(permissionElement, OWNER_CTRL));
				  allow(createElement(permissionElement, PROMOTE_VER));
				  allow(createElement(permissionElement, MOD_CONTENT));
				  allow(createElement(permissionElement, MOD_PROPS));
				  allow(createElement(permissionElement, VIEW_CONTENT));
				  allow(createElement(permissionElement, VIEW_PROPS));
				  continue;
			  }
			  if (ownerCtrl_access)
			  {
			      deny(createElement(permissionElement, OWNER_CTRL));
			      allow(createElement(permissionElement, PROMOTE_VER));
	              allow(createElement(permissionElement, MOD_CONTENT));
	              allow(createElement(permissionElement, MOD_PROPS));
	              allow(createElement(permissionElement, VIEW_CONTENT));
	              allow(createElement(permissionElement, VIEW_PROPS));
	              continue;
			  }
			  if (promoteVer_access)
			  {
			      deny(createElement(permissionElement, OWNER_CTRL));
                  deny(createElement(permissionElement, PROMOTE_VER));
                  allow(createElement(permissionElement, MOD_CONTENT));
                  allow(createElement(permissionElement, MOD_PROPS));
                  allow(createElement(permissionElement, VIEW_CONTENT));
                  allow(createElement(permissionElement, VIEW_PROPS));
                  continue;
			  }
			  
			  if (modContent_access)
			  {
                  deny(createElement(permissionElement, OWNER_CTRL));
                  deny(createElement(permissionElement, PROMOTE_VER));
                  deny(createElement(permissionElement, MOD_CONTENT));
                  allow(createElement(permissionElement, MOD_PROPS));
                  allow(createElement(permissionElement, VIEW_CONTENT));
                  allow(createElement(permissionElement, VIEW_PROPS));
                  continue;
			  }
			  
			  if (propMod_access)
			  {
                  deny(createElement(permissionElement, OWNER_CTRL));
                  deny(createElement(permissionElement, PROMOTE_VER));
                  deny(createElement(permissionElement, MOD_CONTENT));
                  deny(createElement(permissionElement, MOD_PROPS));
                  allow(createElement(permissionElement, VIEW_CONTENT));
                  allow(createElement(permissionElement, VIEW_PROPS));
                  continue;
			  }
			  
			  // No mask matched, e.g. an access of 0, so only view_props is allowed.
			  deny(createElement(permissionElement, OWNER_CTRL));
              deny(createElement(permissionElement, PROMOTE_VER));
              deny(createElement(permissionElement, MOD_CONTENT));
              deny(createElement(permissionElement, MOD_PROPS));
              deny(createElement(permissionElement, VIEW_CONTENT));
              allow(createElement(permissionElement, VIEW_PROPS));
		  }
		  result = WcmXMLUtil.saveToString(document);
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
		  // Any failure is rethrown unchecked; getSecurity catches it and sends its message, which
		  // for this wrapper is the cause's toString.
		  throw new RuntimeException(e);
	  }	  
      return result;
   }
   
   private static void deny(Element element)
   {
       // The attribute is set before the text, and both are on the same element so clients can
       // tell an implicit denial from an allow.
       element.setAttribute(SYSTEM_NOTES, IMPLICIT_DENY);
       addLiteralVal(SYSTEM_DENY, element);  
   }
   
   private static void allow(Element element)
   {
       addLiteralVal(ALLOW, element);
   }
   
   /**
    * A newline text node is appended after each new child, so siblings appear one per line in the
    * serialized XML.
    */
   private static Element createElement(Node parent, String name)
   {
	   org.w3c.dom.Document document = parent.getOwnerDocument();
	   Element element = document.createElement(name);
	   parent.appendChild(element);
	   parent.appendChild(document.createTextNode("\n"));
	   return element;
   }
   
   /**
    * The text is appended, not set, so calling this twice on one node concatenates both values.
    */
   private static void addLiteralVal(String value, Node node)
   {
	   org.w3c.dom.Document document = node.getOwnerDocument();
	   Text text = document.createTextNode(value);
	   node.appendChild(text);
   }
}
