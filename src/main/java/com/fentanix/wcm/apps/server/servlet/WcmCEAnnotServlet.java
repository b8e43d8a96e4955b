package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.Annotation;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.apps.server.util.annotations.WcmAnnotXSLModule;
import com.fentanix.wcm.apps.server.util.annotations.WcmAnnotation;
import com.fentanix.wcm.apps.server.util.logger.ClbLog;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WcmCEAnnotServlet extends WcmAnnotationServlet
{
	  static private final ApplicationLogger logger = new ApplicationLogger(WcmCEAnnotServlet.class);
	  static private final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmCEAnnotServlet.class);

	  static private final WcmString SESSION_TIMEOUT = new WcmString("Server.WcmCEAnnotServlet.sessionTimeout", "Your login session has expired. Any unsaved changes have been lost. Close all viewer windows and log in again.");
      static private final WcmString USER_WITH_NO_PERMISSION = new WcmString("Server.WcmCEAnnotServlet.userWithoutPermission", "The user does not have sufficient permission to perform the operation");
      static private final WcmString OBJECT_NOT_FOUND = new WcmString("Server.WcmCEAnnotServlet.objectNotFound", "The object or document does not exist.");

	//
	// Get method
	//
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		try {
			WcmDataStore ds = WcmDataStore.get(application, request);
			WcmServerCredentials credentials= ds.getServerCredentials();

			WcmCEAnnotServlet.State state= new WcmCEAnnotServlet.State();
			state.read(credentials,request, response);

		} catch (Exception e) {
			logger.exception("Exception when getting annotations: " + e.getMessage(), e);
			System.out.println("Exception when getting annotations: " + e);
			throw new ServletException(e.getMessage());
		}

	}

	//
	// Post method
	//
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		try {
      		//
	  		// Get the credentials
	  		//
		  	WcmDataStore wcmDataStore= WcmDataStore.get(application, request);
		  	WcmServerCredentials credentials= wcmDataStore.getServerCredentials();

		  	WcmCEAnnotServlet.State state= new WcmCEAnnotServlet.State();
		  	state.save(credentials,request,response);

		}catch (Exception e) {
			logger.exception("Exception when saving annotations: " + e.getMessage(), e);
			System.out.println("Exception when saving annotations: " + e);
			throw new ServletException(e.getMessage());
		}
	}

	//
	// State
	//
	private static class State {
		private WcmAnnotXSLModule parser = null;
		private ObjectStore objectStore = null;	
		  
		public State()
		{
			parser = new WcmAnnotXSLModule();

		}
		
		private String getAnnotationClassName(WcmServerCredentials cred,
				HttpServletRequest request,
				String id) throws Exception
		{   
			String className = null;
			
			Session session = cred.getSession();

			String objectStoreName = request.getParameter("objectStoreName");
			
			if (objectStoreName==null) {
				objectStoreName = request.getParameter("objectStoreId");
			}
			
			String sObjectStoreID = WcmEncodingUtil.decodeLabel(objectStoreName);
			objectStore = ObjectFactory.getObjectStore(sObjectStoreID, session);

			// 25 = class description
			ClassDescription cd  = (ClassDescription)objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION,id);
			className = cd.getName();
			return className;
		}


		protected void read(WcmServerCredentials cred,
				HttpServletRequest request,
				HttpServletResponse response)  throws Exception
				{
			ClbLog.debug("===> Reading CE annotations...");
			try {

				// Setup
				Document doc = getDocument(cred, request);
				Session session = cred.getSession();
                User userObject = cred.getUserObject();

				Search search = ObjectFactory.getSearch(session);

				String objectStoreName = request.getParameter("objectStoreName");
				if (objectStoreName==null)
					objectStoreName = request.getParameter("objectStoreId");
				//
                // This string is encoded in a special way, so we have to handle the decoding
                //
                objectStoreName = WcmEncodingUtil.decodeLabel(objectStoreName);

				// Get the Object Store.
				ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, session);

                //
                // Check if we need the annotations only
                // for the non-default stream.
                //
                String contentElement = request.getParameter("annotatedContentElement");

				// Query for the IDs of the annotations on this document.
				String sql = getSQL(objectStoreName, doc.getId(), contentElement);

				String xmlResults = search.executeXML(sql);

				org.w3c.dom.Document resultsDoc = WcmXMLUtil.getDocumentFromString(xmlResults);
				NodeList rows = resultsDoc.getElementsByTagName("z:row");
				int size = rows.getLength();
				List annotations= new ArrayList(size);

				if (size==0) {
					// If there are no annotations, we still need to return an empty
					// INI file.
				}else {
					List apiAnnotationList= new ArrayList(size);

					for (int i = 0; i < size; i++) {
						Element row = (Element) rows.item(i);
						String id = row.getAttribute("Id");
						// 3 = annotation
						Annotation an = (Annotation) os.getObject(BaseObject.TYPE_ANNOTATION, id);
						apiAnnotationList.add(an);
					}

					//Now build the batch
					// - a request to get the accessMask (privilages) and
					// - a request to get the content for the annotation

					//Start a batch
					session.startBatch(false,false,false);

					//Build the batch
					for (int i = 0; i < size; i++) {
						Annotation annotation= (Annotation)apiAnnotationList.get(i);

						//Request the content for this annotation
						annotation.getContent();

						//Request the access mask for this annotation
						annotation.getAccessMask();
					}

					//Execute the batch
					BatchResultItems items= session.executeBatch();

					//Process the results
					int resultSize= items.size();

					//Process the results - 2 result items for every annotation
					for (int i = 0; i < resultSize; i+=2) {
						BatchResultItem contentItem = (BatchResultItem)items.get(i);
						BatchResultItem accessMaskItem = (BatchResultItem)items.get(i+1);

						if (contentItem.isException() || accessMaskItem.isException())
							continue;

						TransportInputStream in= (TransportInputStream)contentItem.getResult();
						Integer mask= (Integer)accessMaskItem.getResult();
						int maskInt = mask  ;

						//Get the annotation content and create the WcmAnnotation
						org.w3c.dom.Document content = WcmXMLUtil.getDocumentFromInputStream(in);
						NodeList propDescs=content.getElementsByTagName("PropDesc");
						Element row = (Element)propDescs.item(0);
						String annotId= row.getAttribute("F_ANNOTATEDID");
                        Annotation annot= (Annotation)os.getObject(BaseObject.TYPE_ANNOTATION, annotId);

                        boolean isCFSDocument=false;

                        String annotClassID = null;

                        try{
                        	annotClassID = annot.getClassId();
                        }catch (Exception e){
                        	iaLogger.debug(DebugLevel.MEDIUM, e);
                        }

                        if (annotClassID != null){

                        	String className= getAnnotationClassName(cred,request,annotClassID);

                        	if (className.equalsIgnoreCase("ISAnnotation") ) { //$NON-NLS-1$
                        		isCFSDocument= true;
                        	}
                        }

						WcmAnnotation an= new WcmAnnotation(content, maskInt, userObject, isCFSDocument);

						annotations.add(an);
					}
				}

				parser.setAnnotations(annotations);
				String resp= parser.getAnnotationINI(false, application);

				if (size!=0) {
					int firstIndex = 0;


					for (int i=0 ; i < size ; i++) {
						firstIndex = resp.indexOf("FNEDITSECURITY = 0");
	
						if (firstIndex > 0) {
							int lastIndex = firstIndex + 18;
							StringBuffer temp = new StringBuffer(resp);
							temp.replace(firstIndex,lastIndex,"FNEDITSECURITY = 1");
							resp = temp.toString();
						}
					}
				}

				ClbLog.debug("===================="); //$NON-NLS-1$
				ClbLog.debug("INI being sent to Image Viewer: "); //$NON-NLS-1$
				ClbLog.debug(resp);
				ClbLog.debug("===================="); //$NON-NLS-1$

				//now write the ini format file to the response output
				response.setContentType("application/octet-stream");

				byte[] bytes = resp.getBytes("UTF-8");
				response.setContentLength(bytes.length);
				OutputStream out = response.getOutputStream();
				out.write(bytes);
				out.close();
			} catch (Exception e) {
				logger.exception(e.getMessage(), e);

				List annotations= new ArrayList(0); //$NON-NLS-1$
				parser.setAnnotations(annotations);
				String resp= parser.getAnnotationINI(false, application);

				response.setContentType("application/octet-stream");

				byte[] bytes = resp.getBytes("UTF-8");
				response.setContentLength(bytes.length);
				OutputStream out = response.getOutputStream();
				out.write(bytes);
				out.close();
			}
		}
		private static String getSQL(String objectStoreName, String docId, String contentElement) {
			String extraCondition;
			if (contentElement != null && contentElement.length() != 0) {
				// The content element index is numeric; parsing keeps request text out of the query.
				extraCondition = " and o.AnnotatedContentElement=" + Integer.parseInt(contentElement) + " "; //$NON-NLS-1$ //$NON-NLS-2$
			}else{
				extraCondition = ""; //$NON-NLS-1$
			}

			StringBuffer sb = new StringBuffer(400);
			sb.append("<request>\n");
			sb.append("<objectstores>\n");
			sb.append("<objectstore id='"+WcmXMLUtil.encodeForXML(objectStoreName)+"'/>\n");
			sb.append("</objectstores>\n");
			sb.append("<querystatement tablealias='o'> select o.Id from Annotation o where o.AnnotatedObject = Object(" //$NON-NLS-1$
					+ docId + ")"+ extraCondition+"</querystatement>\n");
			sb.append("<options objectasid='true'/>\n");
			sb.append("</request>\n");

			return sb.toString();
		}

		//
		// Save
		//
		protected void save(WcmServerCredentials cred,
				HttpServletRequest request,
				HttpServletResponse response)  throws Exception
		{
			String annotData= null;
			String annotData1 = null; 

			try{

				// Step 1. - Create a DOM tree out of the incoming XML
				annotData = getAnnotationData(request);

				if (annotData.indexOf("<accesslevel>") > 0) {//$NON-NLS-1$
					int tagIndex = annotData.indexOf("<accesslevel>");//$NON-NLS-1$
					annotData1  = annotData.substring(0,tagIndex-1)+"\n"+annotData.substring(tagIndex+31);
				} else if (annotData.indexOf("<docaccesslevel>") > 0) {//$NON-NLS-1$
					int tagIndex = annotData.indexOf("<docaccesslevel>");//$NON-NLS-1$
					annotData1  = annotData.substring(0,tagIndex-1)+"\n"+annotData.substring(tagIndex+37);
				} else
					annotData1 = annotData;
				
				if (annotData.indexOf("<isclassname>ISAnnotation</isclassname>") > 0) //$NON-NLS-1$
					annotData1 = annotData1.replaceAll("<isclassname>ISAnnotation</isclassname>", ""); //$NON-NLS-1$ //$NON-NLS-2$
				
				ClbLog.debug("Annotations read from the Image Viewer: "); //$NON-NLS-1$
				ClbLog.debug(annotData);

				// Get the document object.
				Document doc= getDocument(cred, request);

				// Create an XML document from the incoming request.
				org.w3c.dom.Document annotationsDoc= WcmXMLUtil.getDocumentFromString(annotData1);

                //BuildAnnotationDoc. This is specifically to add "deny" node to the security model
                BuildAnnotationDoc(annotationsDoc);

				// Apply the annotations to the document (from the client side).
				//
                // Determine the client locale for translations
                //
                Locale clientLocale= WcmStringResources.getClientLocale(request);
                
                parser.setCEUser(cred.getUserId());
                parser.setUserDistinguishedName(cred.getUserDistinguishedName());
				parser.setAnnotations(clientLocale, annotationsDoc,false);

				// Save the annotations off to the content engine.
				Properties newAnnotations= parser.saveAnnotationListToCE(doc, objectStore);

				// Step 4: Build an INI String indicating what the new annotation ID's are
				//in this form:"RESPONSE\n ID=934\nID=6COD\n" and return it to the client
				StringBuffer sb = new StringBuffer();
				Set entries = newAnnotations.entrySet();

				if (entries.size() != 0) {

					sb.append("RESPONSE\n");//$NON-NLS-1$
					Iterator iterator = entries.iterator();

					while (iterator.hasNext()) {

						Map.Entry entry = (Map.Entry) iterator.next();
						String key = (String) entry.getKey();
						String value = (String) entry.getValue();

						sb.append(key+"="+value+"\n");//$NON-NLS-1$
						
					}

				} else {

					sb.append("OK\n");//$NON-NLS-1$
				
				}

				String responseText= sb.toString();
				
				byte[] bytes = responseText.getBytes("UTF-8");
				response.setContentLength(bytes.length);
				OutputStream out = response.getOutputStream();
				out.write(bytes);
				out.close();

			} catch(Exception e) {

				// Log the exception to the log and show a warning dialog.
	            logger.exception(e.getMessage(), e);
	            Locale clientLocale = request.getLocale();

                //
                // If we got an exception, we need to return a "NOT OK:" response back to the client,
                // with specific error messages, so that Java viewer can display nice messages.
                //
                String message = e.getMessage();
                String responseText = null;


                if (cred == null) {
                    //
	                // In case we don't receive a Credentials object, this is likely to be a
                    // session timeout issue.
	                //
	                responseText= "NOT OK: <dialog> " + SESSION_TIMEOUT.toString(clientLocale) + "\n";
                    
	            } else if ((annotData != null && annotData.indexOf("<docaccesslevel>view</docaccesslevel>") > 0) ||
	            		(message != null && ((message.indexOf("E_ACCESS_DENIED") >= 0) || (message.indexOf("insufficient access rights") >= 0)))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                
	            	//
	                // In case docaccesslevel was defined as view, it's a security-related issue
	                //
	                responseText = "NOT OK: <dialog>" + USER_WITH_NO_PERMISSION.toString(clientLocale) + "\n";
	            } else if (message != null && message.indexOf("E_OBJECT_NOT_FOUND") > 0) {
	            	//
	            	// In case the exception message is "E_OBJECT_NOT_FOUND", document has been deleted from
	            	// CE or doesn't exist anymore.
	            	//
	            	responseText = "NOT OK: <dialog>" + OBJECT_NOT_FOUND.toString(clientLocale) + "\n";
	            } else {
	            	responseText = "NOT OK: <dialog>" + e.getMessage() + "\n";
	            }

				byte[] bytes = responseText.getBytes();
				response.setContentLength(bytes.length);
				OutputStream out = response.getOutputStream();
				out.write(bytes);
				out.close();

			}
		}
		
		private void BuildAnnotationDoc(org.w3c.dom.Document annotationsDoc) throws Exception
		{
			
			try
			{
				NodeList nodeList= annotationsDoc.getElementsByTagName("permissions");
				int nodeListCount= nodeList.getLength();

				for (int j=0; j < nodeListCount; j++){
					Element permissions= (Element)nodeList.item(j);
					List permissionList= WcmXMLUtil.getChildElements(permissions);
					int size = permissionList.size();
					for (int i=0; i < size; i++){
						Element permission= (Element)permissionList.get(i);
						String owner_ctrl= WcmXMLUtil.getChildElementText(permission,"owner_ctrl");
						String mod_content= WcmXMLUtil.getChildElementText(permission,"mod_content");
						String view_content= WcmXMLUtil.getChildElementText(permission,"view_content");
						String accesstype= WcmXMLUtil.getChildElementText(permission,"accesstype");
						if (owner_ctrl.equalsIgnoreCase("deny") && mod_content.equalsIgnoreCase("deny") && view_content.equalsIgnoreCase("deny") && !accesstype.equalsIgnoreCase("2")){
							Element acctype= WcmXMLUtil.getChildElement(permission,"accesstype");
							// 2 = deny access type
							WcmXMLUtil.setElementText(acctype, Integer.toString(2));
						}
						else if ((owner_ctrl.equalsIgnoreCase("deny") || mod_content.equalsIgnoreCase("deny") || view_content.equalsIgnoreCase("deny")) && !accesstype.equalsIgnoreCase("2")){
							Node node = null;
							String name= WcmXMLUtil.getChildElementText(permission,"name");
							String display_name= WcmXMLUtil.getChildElementText(permission,"display_name");
							String type= WcmXMLUtil.getChildElementText(permission,"type");
							String realm = WcmXMLUtil.getChildElementText(permission,"realm");
							Element perm = createElement(permissions, "permission"); //$NON-NLS-1$
		
							node = createElement(perm,"name"); //$NON-NLS-1$
							addLiteralVal(name, node);
							
							node = createElement(perm,"display_name"); //$NON-NLS-1$
							addLiteralVal(display_name, node);
																			
							node = createElement(perm,"type"); //$NON-NLS-1$
							addLiteralVal(type, node);
															
							node = createElement(perm,"accesstype"); //$NON-NLS-1$
							addLiteralVal(Integer.toString(2), node);
														
							if (realm != null){
								node = createElement(perm,"realm"); //$NON-NLS-1$
								addLiteralVal(realm, node);
							}
							
							node = createElement(perm,"owner_ctrl"); //$NON-NLS-1$
							if (owner_ctrl.equalsIgnoreCase("deny"))
								addLiteralVal("deny", node);
							else
								addLiteralVal("none", node);
						
							node = createElement(perm,"mod_content");
							if (mod_content.equalsIgnoreCase("deny"))
								addLiteralVal("deny", node);
							else
								addLiteralVal("none", node);
							
							node = createElement(perm,"view_content");
							if (view_content.equalsIgnoreCase("deny"))
								addLiteralVal("deny", node);
							else
								addLiteralVal("none", node);
						}
					}
				}
			}catch(Exception e){
				iaLogger.debug(DebugLevel.MEDIUM, e);
			}
		}
		private Element createElement(Node parentNode, String name)
		{
			org.w3c.dom.Document ownerDocument = parentNode.getOwnerDocument();
			Element newNode = ownerDocument.createElement(name);
			parentNode.appendChild(newNode);
			parentNode.appendChild(ownerDocument.createTextNode("\n"));
			return newNode;
		}
		
		private static void addLiteralVal(String valStr, Node node)
	    {
	        org.w3c.dom.Document ownerDocument = node.getOwnerDocument();
	        Text textNode = ownerDocument.createTextNode(valStr);
	        node.appendChild(textNode);
	       
	    }
		//
		// Get the document this request is for.
		// The 'id' parameter controls which version is displayed in the Image Viewer.
		//
		private Document getDocument(WcmServerCredentials cred, HttpServletRequest request) throws Exception {
			Session session = cred.getSession();

			String sVSID = request.getParameter("vsId");
			String sID= request.getParameter("id");

			Document doc = null;

			String objectStoreName = request.getParameter("objectStoreName");
			if (objectStoreName==null) {
				objectStoreName = request.getParameter("objectStoreId");
			}
			String sObjectStoreID = WcmEncodingUtil.decodeLabel(objectStoreName);
			objectStore = ObjectFactory.getObjectStore(sObjectStoreID, session);

			// 1140 = version series, 1 = document
			if (sID!=null && sID.length()>0) {
				if (WcmString.compareIgnoreCase(sID, "current")==0) {
					VersionSeries vs= (VersionSeries)objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, sVSID);
					return vs.getCurrentVersion();
				}else if (WcmString.compareIgnoreCase(sID, "release")==0) {
					VersionSeries vs= (VersionSeries)objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, sVSID);
					doc = vs.getReleasedVersion();
					if (doc == null)
						throw new WcmException("server.WcmCEAnnotServlet.noReleaseVersion", "This document has no released version.");
				}else{
							
					doc= (Document)objectStore.getObject(BaseObject.TYPE_DOCUMENT,sID); 
				}

				return doc;
				
			}else{
				VersionSeries vs= (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES, sVSID);

				//
				// First let's try to retrieve a release version of a document. If this method
				// returns 'null', the document hasn't been released; in this case we retrieve the
				// current version.
				//
				doc= vs.getReleasedVersion();

				if (doc==null)
					doc= vs.getCurrentVersion();
			}

			return doc;

		}

	}

}
