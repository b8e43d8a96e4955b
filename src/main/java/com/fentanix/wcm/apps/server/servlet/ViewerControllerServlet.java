/*
 * Serves a client that posts one serialized Properties object and reads back one serialized
 * object. Only the "getFormUrl" command is handled. It finds a single background form document by
 * folder and by title or MIME type, and replies with a download URL or with a message that starts
 * with "many " or "none ". The ids found are kept in the data store under the form title, so later
 * requests skip the search. init sets the static context that doGet reads, and any failure reaches
 * the container as a ServletException.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewerControllerServlet extends HttpServlet {
	/**
	 * Static, so every instance shares it; each init call assigns it.
	 */
	protected static ServletContext application;

	public void init(ServletConfig config) throws ServletException {
		application = config.getServletContext();
		super.init(config);
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			WcmDataStore ds = WcmDataStore.get(application, request);
			WcmServerCredentials credentials = ds.getServerCredentials();
			Session session = credentials.getSession();
			String baseUrl = (String) ds.getValue("global.baseUrl");
			Locale locale= ds.getClientLocale();
			
			// resolveClass limits the stream to Properties, its superclass Hashtable, and String,
			// and throws InvalidClassException before any other class is loaded.
			ObjectInputStream inStream = new ObjectInputStream(request.getInputStream()) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals("java.util.Properties") && !name.equals("java.util.Hashtable")
							&& !name.equals("java.lang.String")) {
						throw new InvalidClassException(name, "Unexpected class in request");
					}
					return super.resolveClass(desc);
				}
			};
			java.util.Properties properties = (java.util.Properties) inStream.readObject();
			inStream.close();
			// A missing command makes equalsIgnoreCase throw, which is wrapped below; any other
			// command writes nothing to the response.
			String command = properties.getProperty("command");
			if (command.equalsIgnoreCase("getFormUrl")){
				String objectStoreId = WcmEncodingUtil.decodeLabel(properties.getProperty("objectStoreId"));
				String folderName = WcmEncodingUtil.decodeLabel(properties.getProperty("folderName"));
				String mimetype = properties.getProperty("mimetype");
				// A null folder becomes "", so the query's path becomes just '/'.
				if (folderName==null){
					folderName="";
				}
				// The form name is passed undecoded and serves as both the search title and the
				// cache key.
				String formName = properties.getProperty("formName");
				String fromUrl = this.getFormURL(ds, session, baseUrl, locale, objectStoreId, folderName, formName, mimetype);
				sendToApplet(response, fromUrl);
			}
		}catch (Exception e){
			throw new ServletException(e);
		}
	}
	private String getFormURL(WcmDataStore ds, Session session, String baseUrl, Locale locale, String objectStoreID, String folderName, String docTitle, String mimetype) throws Exception{
		WcmString wsMoreForm = new WcmString(locale, "server.WcmViewerControllServlet.moreForm","More than one background forms have been found, no form will be displayed.");
		WcmString wsNoneForm = new WcmString(locale, "server.WcmViewerControllServlet.noneForm","The background form is not found.");
		String formUrl="";
		String docID="";
		String vsID="";

		// The cache key is the title alone, so a hit ignores objectStoreID, folderName and
		// mimetype.
		Properties prop = (Properties)ds.getValue(docTitle);
		if (prop!=null){
			docID = prop.getProperty("docID");
			vsID = prop.getProperty("vsID");
		}else{
			Document resultsDoc = executeSearch(session, objectStoreID, folderName, docTitle, mimetype);
			// Each match is a "z:row" element whose Id and VersionSeries attributes hold the
			// document and series ids.
			NodeList rows = resultsDoc.getElementsByTagName("z:row");
			int size = rows.getLength();
			// Zero or several matches return a localized message prefixed "many " or "none " in
			// place of a URL, and nothing is cached.
			if (size>1){
				return "many " + wsMoreForm.toString();
			}
			if (size<=0){
				return "none " + wsNoneForm.toString();
			}
			
			Element row = (Element) rows.item(0);
			docID = row.getAttribute("Id");
			vsID = row.getAttribute("VersionSeries");
			
			java.util.Properties properties = new Properties();
			properties.put("docID", docID);
			properties.put("vsID", vsID);
			// Only a unique match is cached.
			ds.setValue(docTitle, properties);
		}
		// The object store id goes through encodeLabel, while vsID and docID are appended as they
		// stand.
		formUrl = baseUrl+"/getContent?"+
		            "objectStoreName"+"="+WcmEncodingUtil.encodeLabel(objectStoreID)+
		            "&"+
		            "vsId"+"="+vsID+
		            "&"+
		            "id"+"="+docID+
		            "&"+
		            "objectType=document"+
		            "&"+"&mode=download";
		return formUrl;
	}
	
	private Document executeSearch(Session session, String objectStoreID, String folderName, String docTitle, String mimetype)
			throws Exception {
		String sSQL = "";
		Search search = ObjectFactory.getSearch(session);
		// The query matches documents in the folder whose title equals docTitle or whose MIME type
		// equals mimetype, with at most 100 records. The store id is escaped with encodeForXML and
		// the other values with escapeQuotes.
		sSQL = new StringBuffer().append("<request> <objectstores mergeoption='union'> <objectstore id='")
		        .append(WcmXMLUtil.encodeForXML(objectStoreID)).append("'/> </objectstores> <querystatement tablealias='d'>").append(
		        "SELECT d.VersionSeries, d.[Id] FROM DOCUMENT d ")
		        .append(" WHERE (( d.This infolder '/").append(escapeQuotes(folderName))
		        .append("' ) and ((d.DocumentTitle='").append(escapeQuotes(docTitle))
		        .append("') or (d.MimeType='").append(escapeQuotes(mimetype)).append("')))")
		        .append("</querystatement><options maxrecords='100' objectasid='true' cursorlocation='server'/> </request>").toString();

		String results = search.executeXML(sSQL);
		Document resultsDocument = WcmXMLUtil.getDocumentFromString(results);
		return resultsDocument;
	}

	/* Double single quotes so a value stays inside its SQL string literal, and escape the
	 * characters that may not appear raw in the XML request */
	private static String escapeQuotes(String value) {
		// A null is returned and StringBuffer.append writes it as "null", so an absent mimetype
		// yields d.MimeType='null'.
		if (value == null) {
			return null;
		}
		// "O'Brien & <x>" becomes "O''Brien &amp; &lt;x>".
		return value.replaceAll("'", "''").replace("&", "&amp;").replace("<", "&lt;");
	}
	
	private void sendToApplet(HttpServletResponse response, Object obj)
			throws Exception {
		// The reply uses Java serialization, so the client must read it with an ObjectInputStream;
		// the stream is closed afterwards.
		ObjectOutputStream output = new ObjectOutputStream(response
				.getOutputStream());
		output.writeObject(obj);
		output.flush();
		output.close();
	}
}
