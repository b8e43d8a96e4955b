package com.fentanix.wcm.appint.server;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmMimeFormParser;
import com.fentanix.wcm.toolkit.server.util.WcmUploadInputStream;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import com.fentanix.wcm.api.BaseObject;

public class WcmUpload extends HttpServlet implements SingleThreadModel {
	private static final String CONTENT_TYPE = "text/xml";
	HttpServletRequest m_request; // Temporary place for request (copy)
	HttpServletResponse m_response; // Temporary place for response (copy).

	// error codes
	private final static long E_NOTIMPL = -2147467263L;
	private final static long E_FAIL = -2147467259L;
	private final static long E_BADPARAMS = -2147352572L;
	private final static long E_NOTLOGGEDIN = -2147352571L;

	// parameter names
	private static final String CLASSID = "classid";
	private static final String DOCID = "documentid";
	private static final String LIBID = "objectstoreid";
	private static final String FOLDID = "folderid";
	private static final String FOLDNAME = "foldername";
	private static final String OBJTYPE = "objecttype";
	private static final String OBJID = "objectid";
	private static final String DEPTH = "depth";
	private static final String SEARCHID = "searchid";
	private static final String PROPXML = "propxml";
	private static final String SECXML = "permissionsxml";
	private static final String FILENAME = "filename";
	private static final String ACCMASK = "accessmask";
	private static final String REALM = "realm";
	private static final String TYPE = "preftype";
	private static final String MINOR = "isminorversion";

	private static final String OBJ_PERMS = "objPerms";
	private static final String OBJSET = "objectset";
	private static final String FILEDATA = "filedata";

	private long m_HR = 0; // final result for return data
	private String m_ErrDesc = "Not initialized";
	private String m_XMLfromProv = "Not initialized"; // Data from Provider
	private boolean m_bAdd = false;

	// Following XMLs are only used with Document check-in
	private Document m_docPerm; // Permission XML
	private Document m_docProp; // Property XML Document

	PrintWriter out;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPut(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPut(request, response);
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		m_request = request;
		m_response = response;

		response.setContentType(CONTENT_TYPE);
		out = response.getWriter();

		m_HR = 0;
		String sMethod = null;
		m_ErrDesc = "Unknown Error";
		m_XMLfromProv = "";

		try {

			// Get the Controller (logic) and DataProvider (data)
			WcmWorkplaceController controller = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext context = getServletConfig().getServletContext();

			// Prepare the objects based on configuration and user credentials
			prepObjects(controller, dp, context);

			// Mime Parser class encapsulates the state of the Mime parser
			Hashtable params;
			WcmMimeFormParser mfp;

			// Extract all of the mime parameters into a hash table
			mfp = new WcmMimeFormParser(request);
			params = mfp.getMimeEncodedParameters(controller.getDataStore());

			// Get XML request document from the hash table as a string
			String xmlrequest = params.get("XML").toString();

			// Get the method name from the XML document
			sMethod = getValue(xmlrequest, "method");

			// Since multiple method support required, WcmUpload performs additional work
			// involving the management of separate XML props and security sub documents.
			// After managing the XML and possibly parsing the uploaded file data, the 
			// data provider is called to perform the actual checkin, save, or add document
			doAddDocument(controller, dp, context, xmlrequest, (WcmUploadInputStream) params.get("file"));
		}

		// the user does not have a Workplace session active and can not do anything.
		// The response XML will include the Workplace login page XML to allow
		// the user to log in with a valid Workplace credentials.
		catch (WcmNotLoggedIn nl) {
			m_XMLfromProv = nl.m_XML;// signal client the Workplace user is not logged in
			m_ErrDesc = "Not Logged In";
			m_HR = E_NOTLOGGEDIN;
		}
		catch (Exception e) { // general error handler
			e.printStackTrace();
			m_ErrDesc = e.toString();
			m_HR = E_FAIL;
		}

		// Send an appintresponse to the client for all requests and errors
		String sRetXML = "<?xml version=\"1.0\"?>\n" + "<appintresponse " + "xmlns=\"http://fentanix.com/namespaces/wcm/apps/integration/1.0\">\n" + "<method>" + WcmXMLUtil.encodeForXML(sMethod) + "</method>\n" + "<code>" + m_HR + "</code>\n" + "<description>" + m_ErrDesc + "</description>\n" + "<result>\n" + m_XMLfromProv + "\n</result>\n" + "</appintresponse>";
		out.println(sRetXML);
	}

	public void destroy() {
	}

	// Make sure the controller is initialized and registers a data provider module
	private void prepObjects(WcmWorkplaceController controller, WcmAuthoringDataProvider dp, ServletContext context) throws WcmNotLoggedIn, Exception {
		String errorXML;

		dp.setName("dp");
		controller.configurePage(context, m_request);
		controller.registerModule(dp);
		controller.setLoginEnabled(true); // REQUIRED: Enable Workplace login support

		errorXML = controller.initializeModules(context, m_request, m_response, false, false);
		if (errorXML != null) {
			// Try to retrieve tracing information which is only set
			// if the user logged into Workplace, if this parameter
			// is not available then the user has not logged into
			// Workplace
			if (controller.getDataStore().getValue("global.baseUrl") == null) {
				// the user has not yet logged into Workplace so
				// we will need to wait until they do before we
				// can proceed.
			}
			WcmNotLoggedIn exp = new WcmNotLoggedIn();
			exp.m_XML = errorXML; // Set the parameter of exception with XML which we need the user to login
			throw exp;
		}
	}

	boolean isTrue(String sParam) {

		if (sParam.compareToIgnoreCase("true") == 0) {
			return true;
		}
		else if (sParam.compareTo("1") == 0) {
			return true;
		}
		return false;
	}

	// This method handles all of the check-in write operations
	// If there is no error, then a valid XML containing checked-in document
	// object is stored in m_XMLfromProv.
	void doAddDocument(WcmWorkplaceController controller, WcmAuthoringDataProvider dp, ServletContext context, String xmlrequest, WcmUploadInputStream wuis) {

		String sFolderId = "";
		String sClassId = "";
		String sDocId = "";
		boolean bAdd = true;
		boolean bisMinorVersion = true;
		int dLibId = 0;
		String method;
		String sLibId;
		boolean bisSavePossible;

		try {
			sLibId = getValue(xmlrequest, LIBID);
			method = getValue(xmlrequest, "method");

			// AddDocument/Checkin/SaveDocument use the following and share
			// much of the same service provider code.
			bisSavePossible = method.compareToIgnoreCase("savecontent") == 0;
			if (!bisSavePossible) {

				bisMinorVersion = isTrue(getValue(xmlrequest, MINOR));
				m_bAdd = (method.compareToIgnoreCase("CheckinDocument") != 0);

				if (method.compareToIgnoreCase("CheckinDocument") == 0) {
					sDocId = getValue(xmlrequest, DOCID);
					sClassId = getValue(xmlrequest, CLASSID);
					bAdd = false;
				}
				else {
					sFolderId = getValue(xmlrequest, FOLDID);
					sClassId = getValue(xmlrequest, CLASSID);
					getValue(xmlrequest, FILENAME);
				}
			}
			else {
				sDocId = getValue(xmlrequest, DOCID);
			}
		}

		catch (WcmParserProblem pNot) {
			m_HR = E_FAIL;
			m_ErrDesc = pNot.toString();
			return;
		}

		String sRet = "";

		// Setup XMLs which are used for check-in operation
		if (bisSavePossible == false) {

			doDocProps(xmlrequest, dp); // Setup the Document Property object
			if (m_HR != 0) {
				return;
			}

			try {
				String sSec = getValue(xmlrequest, SECXML); // Permission Windows object

				// In add mode the permissions XML is registered as a window property,
				// otherwise it is parsed and the class id is compared with the
				// class of the reserved document
				if (bAdd) {
					getXMLDocument(sSec, OBJ_PERMS + sLibId + sClassId, dp);
				}
				else {
					m_docPerm = getDoc(sSec);

					String id = dp.getReservationID(sLibId, sDocId);
					Document doc = dp.getProperties(sLibId, id, BaseObject.TYPE_DOCUMENT, null, true); // 1 = document object type
					String xml = getXMLfromDoc(doc);
					String cid = getValue(getValue(xml, "classdesc"), "id");

					if (sClassId.compareToIgnoreCase(cid) == 0) {
						sClassId = null;
					}
				}
				if (bAdd == false) {
					dp.setObjectPermissions(sLibId, sDocId, BaseObject.TYPE_DOCUMENT);
				}
			}
			catch (Exception e) {
				if (!bAdd) {
					m_HR = E_FAIL;
					m_ErrDesc = e.toString();
					return;
				}
			}
		}

		try {
			String sXML = "";
			m_HR = 0; // Assume the result is o.k

			if (method.compareToIgnoreCase("AddDocument") == 0) {
				sXML = dp.addDocument(sLibId, sFolderId, sClassId, wuis, null, false, bisMinorVersion);
			}
			else if (method.compareToIgnoreCase("CheckinDocument") == 0) {
				String iReservId = dp.getReservationID(sLibId, sDocId);
				if (iReservId == null) {
					m_ErrDesc = "No reservation object exists";
					m_HR = E_FAIL;
					return;
				}
				else {
					sXML = dp.doCheckinDocument(sLibId, iReservId, BaseObject.TYPE_DOCUMENT, m_docProp, m_docPerm, wuis, sClassId, null, false, bisMinorVersion);
				}
			}
			else {
				dp.saveDocument(sLibId, dp.getReservationID(sLibId, sDocId), BaseObject.TYPE_DOCUMENT, wuis, null);
				sXML = " ";
			}

			sRet = "<response>" + sXML + "</response>";

			if (sXML.length() != 0) {
				m_ErrDesc = "Success";
			}
			else {
				m_ErrDesc = "Failure";
				m_HR = E_FAIL;
			}
		}
		catch (Exception e) {
			m_ErrDesc = e.toString();
			e.printStackTrace(System.err);
			m_HR = E_FAIL;
		}
		m_XMLfromProv = sRet;
	}

	// Make sure correct variables are setup based on property object is just being added or is
	// being checked-in.
	private void doDocProps(String xmlrequest, WcmAuthoringDataProvider dp) {
		try {
			String sProp = getValue(xmlrequest, PROPXML); // Document Property XML
			if (m_bAdd) {
				getXMLDocument(sProp, "OutputXML", dp);
			}
			else {
				m_docProp = getDoc(sProp);
			}
		}
		catch (Exception e) {
			m_HR = E_FAIL;
			m_ErrDesc = e.toString();
		}
	} // End doDocProps

	// Will extract the fragment of between an open and close parameter block
	// then return the value between those blocks. An empty self-closing
	// block returns "", otherwise a missing block throws WcmParserProblem.
	//
	// XML fragment:
	//
	// <parameter1></parameter1>
	// <parameter2>value2</parameter2>
	//
	// Example:
	//
	// String myvalue = getValue( xmlInputBar, "parameter1" );
	//
	// Should result in the myvalue = ""
	//
	// Example:
	//
	// String myvalue = getValue( xmlInputBar, "parameter2" );
	//
	// Should result in the myvalue = "value2"
	//
	String getValue(String xmlstring, String param) throws WcmParserProblem {
		String openbar = "<" + param + ">";
		String closebar = "</" + param + ">";

		String selfclose = "<" + param + "/>";

		int where = xmlstring.indexOf(openbar) + openbar.length();
		int endat = xmlstring.indexOf(closebar);

		if ((endat != -1) && (xmlstring.indexOf(openbar) != -1))
			return xmlstring.substring(where, endat);
		if (xmlstring.indexOf(selfclose) != -1)
			return "";

		throw new WcmParserProblem("Parameter " + param + " not found.");
	}

	protected Document getDoc(String xmlDoc) throws Exception {
		Document doc = null;
		if (xmlDoc != null) {
			DOMParser parser = new DOMParser();
			// Do not resolve external entities or DTDs from client supplied XML
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(xmlDoc)));
			doc = parser.getDocument();
		}
		return doc;
	}

	protected Document getXMLDocument(String xmlDoc, String route, WcmAuthoringDataProvider dp) throws Exception {

		Document doc = null;

		if (xmlDoc != null) {
			DOMParser parser = new DOMParser();
			// Do not resolve external entities or DTDs from client supplied XML
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			parser.parse(new InputSource(new StringReader(xmlDoc)));
			doc = parser.getDocument();

			if (route.length() != 0) {
				try {
					dp.setWindowProperty(route, doc, false);
				}
				catch (Exception ex) {
					ex.printStackTrace(System.err);
				}
			}
		}
		return doc;
	}

	private static String getXMLfromDoc(Document p_doc) {

		// Performs an inverse parsing operation to convert a Document
		// into a String containing the document XML representation.
		StringWriter swriter = new StringWriter();
		XMLSerializer serializer = new XMLSerializer();
		try {
			serializer.setOutputCharStream(swriter);
			serializer.serialize(p_doc);
		}
		catch (Exception e) {
			return null;
		}
		return swriter.toString();
	}

} // [WcmUpload]
