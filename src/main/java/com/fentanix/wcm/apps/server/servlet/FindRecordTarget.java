/*
 * Finds the documents listed in one property of a requested document and redirects the browser to
 * download them. doGet configures a new Workplace controller with an authoring data provider,
 * turns a version keyword into a real document id if needed, reads the property values as XML and
 * collects an object store name and a document id from each value. One hit goes to the getContent
 * download URL; several hits are loaded into the multi-select state and sent to getMultiContent.
 * The data store field set in doGet is read by both redirect helpers, so they only work after it.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FindRecordTarget extends HttpServlet {

  WcmAuthoringDataProvider adp;
  WcmDataStore ds;
  public void initialize ( ) throws Exception {
    
  }

  public void doPost (HttpServletRequest request, HttpServletResponse response) {
     doGet(request, response);
  }

  /**
   * Synchronized because the data store field is shared by all requests on this servlet instance,
   * and each call sets it and then reads it in a redirect helper.
   */
  public synchronized void doGet (HttpServletRequest request, HttpServletResponse response) {

     try {
       WcmWorkplaceController c = new WcmWorkplaceController( );
       WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
	   ServletContext app = getServletConfig().getServletContext();
       dp.setName("dp");
	   c.configurePage(app, request);
       c.registerModule(dp);
       c.setLoginEnabled (true);
       // A non-null result means initialization did not complete; if the token policy reports
       // tokens enabled it is tried once more, and a second non-null result ends the request with
       // no output.
       String st = c.initializeModules (app, request, response, false, false);
       if (st != null) {
         UserTokenPolicyInterface utp = c.getUserTokenPolicy ( );
         if (utp.isTokenEnabled(true))
           st = c.initializeModules (app, request, response, false, false);
         if (st != null)
           return; // a failed sign-in is not reported here
       } 
       ds =  WcmDataStore.get (getServletContext(), request, true);
       

       // The id parameter may be a document id or one of the keywords current, release or
       // reservation, in which case vsId names the version series to resolve.
       String objst = WcmEncodingUtil.decodeLabel (request.getParameter("objectStoreName"));
       String docid = request.getParameter("id");
       String vsid = request.getParameter("vsId");
       String prop = "{b4bf9bc1-8562-4e4f-8ffa-241800487ce0}";
       // Only this single property is read, and its values are expected to hold objectstore and id
       // children.
       String[] plist = new String[1];
       plist[0]=prop;
       WcmServerCredentials cred = c.getDataStore().getServerCredentials();
       if ((docid.equalsIgnoreCase("current")) ||
    		   (docid.equalsIgnoreCase("release")) ||
    		   (docid.equalsIgnoreCase("reservation"))) {
     	  Document doc = getDocumentFromVersionSeries(cred.getSession(), objst, docid, vsid);
     	  docid = doc.getId();
       }
       org.w3c.dom.Document d = dp.getProperties(objst,docid,BaseObject.TYPE_DOCUMENT, plist, false);
       
       
       List documentids = new ArrayList();
       List objstores = new ArrayList();
       d.getDocumentElement();  
       int count=0;
       // Store names and ids are appended in document order, so equal list positions describe the
       // same target document.
       NodeList values = d.getElementsByTagName("value");
       for (int i = 0; i < values.getLength(); ++i) {
            String osid = "";
            String did = "";
            Node value = values.item(i);
            Node n = value.getFirstChild();
			while (n !=null) {
			  if (n.getNodeName().equalsIgnoreCase("objectstore")) {
			     Node chld = n.getFirstChild();
			     while (chld!=null) {
					if (chld.getNodeName().equalsIgnoreCase("name")) { 
						Node val = chld.getFirstChild(); 
						osid = val.getNodeValue();
						objstores.add(osid);
					}
					chld = chld.getNextSibling();
				 }
			  }
			  if (n.getNodeName().equalsIgnoreCase("id"))
			  {
				Node val = n.getFirstChild(); 
				did = val.getNodeValue();        	  
			    documentids.add(did);
			    count++;
			    System.out.print(did);
              }
			  n=n.getNextSibling();
          }
		  
       }
       // A single id is downloaded directly; from two ids on, the multi-select zip download is
       // used.
       if (count < 2) 
    	   redirectToGetContent(response, (String)objstores.get(0), (String)documentids.get(0));
       else
    	   redirectToMulti(response, objstores, documentids);
     } catch (Exception e) {
    	 System.out.print("");
    	 // sendError is only attempted while nothing has been committed, since a committed
    	 // response can no longer change its status.
    	 try {
    	   if (!response.isCommitted())
    	     response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	 } catch (IOException ioe) {
    	 }
     }
  }
  
  
  /**
   * Replaces the multi-select contents with the collected pairs, which must be aligned by index,
   * then redirects to getMultiContent under global.baseUrl.
   */
  public void redirectToMulti(HttpServletResponse resp, List os, List ids) {
	 try {
     MultiSelectState mss = MultiSelectState.getInstance(ds);
     mss.clear();
     for (int i=0; i< ids.size();i++) {
    	mss.addItem((String)os.get(i), (String)ids.get(i), "Document");
     }
     String url = (String)ds.getValue("global.baseUrl");
     url = new StringBuffer().append(url)
       .append("/getMultiContent").toString();

     resp.sendRedirect(url);
	 } catch (Exception e)
	     {
		  System.out.print("foo");
	     }
  }

  /**
   * Builds base/getContent?mode=download&objectStoreName=OS&objectType=Document&id=ID, where only
   * the store name is label-encoded.
   */
  public void redirectToGetContent(HttpServletResponse resp, String os, String id) {
	  String url = (String)ds.getValue("global.baseUrl");
	  // redirect to getcontent mode=download
	                url = new StringBuffer().append(url)
	            .append("/getContent?mode=download&objectStoreName=") // $NON-NLS-1$
	            .append (WcmEncodingUtil.encodeLabel(os)).toString(); 

		        url = new StringBuffer().append(url)
				    .append("&objectType=Document").toString();
		        url = new StringBuffer().append(url).append("&id=").append(id).toString();    
	  try {
	  resp.sendRedirect(url);
	       } catch (Exception e)
	       {
			  System.out.print("foo");
	       }

	    
	      
   }
   
    /**
     * Maps current, release and reservation to that version of series sVSID, raising a
     * WcmException when no released version or reservation exists; any other value is fetched as a
     * plain document id.
     */
    private Document getDocumentFromVersionSeries (
        Session sess,
        String sObjectStoreID, 
        String sObjectID, 
        String sVSID) 
        throws Exception
    {
      ObjectStore objectStore = ObjectFactory.getObjectStore (sObjectStoreID, sess);
      Document doc;
      if (sObjectID.equalsIgnoreCase("current")) {
       VersionSeries vs = (VersionSeries)objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, sVSID);
       doc = vs.getCurrentVersion();
      }
      else if (sObjectID.equalsIgnoreCase("release")) {
        VersionSeries vs = (VersionSeries)objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, sVSID);    
        doc = vs.getReleasedVersion();    
        if (doc == null)
          throw new WcmException("server.WcmGetContentServlet.noReleaseVersion",
            "This document has no released version.");
      }
      else if (sObjectID.equalsIgnoreCase("reservation")) {
        VersionSeries vs = (VersionSeries)objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, sVSID);
        doc = vs.getReservation();
        if (doc == null)
          throw new WcmException("server.WcmGetContentServlet.noReservation",
            "This document has no reservation.");
      }

      else {
        doc = (Document)objectStore.getObject (BaseObject.TYPE_DOCUMENT, sObjectID);
      }
      return (doc);
   }
}
