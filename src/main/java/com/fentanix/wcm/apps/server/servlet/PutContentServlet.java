/*
 * Takes uploaded content for one element of a document over GET, POST or PUT, and either stores
 * the upload stream as a window property or saves it straight to the document's reservation. The
 * result is a small XML reply. doGet and doPost hand off to doPut. doPut reads the request
 * parameters, sets up a controller with an authoring data provider, checks the sign-in, and only
 * then opens the upload stream. The same XML goes into the "ResultXml" header and the body, and
 * escapeXml prepares the message text for both.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUploadInputStream;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.fentanix.wcm.api.BaseObject;

public class PutContentServlet extends HttpServlet
{
	private static final String CONTENT_TYPE = "text/xml";

	/**
	* Initialize the servlet
	*/
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
	}

	/**
	* Process the HTTP Get request
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doPut(request, response);
	}

	/**
	* Process the HTTP Post request
	*/
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doPut(request, response);
	}
	
	/**
	* Process the HTTP Put request
	*/
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		boolean bHasWindowID = true;
		int iElement = 1;
		// A missing or non-numeric "element" makes parseInt throw, and the empty catch keeps the
		// default 1: "element=abc" saves element 1.
		try{iElement = Integer.parseInt(request.getParameter("element"));}catch(Exception ex){}
		
		String strWindowID = null;
		try{strWindowID = request.getParameter("windowId");}catch(Exception ex){bHasWindowID = false;}
		// This line decides the flag on its own, whatever the catch did, so an empty "windowId"
		// counts as no window.
		bHasWindowID = (strWindowID != null && strWindowID.length()!=0);
		
		String vsID = "";
		try{vsID = request.getParameter("vsId");}catch(Exception ex){}
		
		String libID = "";
		try
		{
			// If decoding throws, the trace is printed and libID stays "", which the check in the
			// no-window branch reports as error 1.
			libID = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		}
		catch(Exception ex){ex.printStackTrace();}

		String errStr = "Success";
		int errNo = 0;

		try
		{
			WcmWorkplaceController c = new WcmWorkplaceController();
			WcmAuthoringDataProvider dp = new WcmAuthoringDataProvider();
			ServletContext app = getServletConfig().getServletContext();
         
			dp.setName("dp");
			c.configurePage(app, request);
			c.registerModule(dp);
			c.setLoginEnabled(true);
			// A non-null result means the modules did not initialize; null means success.
			String st = c.initializeModules(app, request, response, false, false);

		    if (st != null) 
			{
			    UserTokenPolicyInterface utp = c.getUserTokenPolicy();
			    // Only when the token policy is enabled is initialization tried a second time,
			    // which may pick up a token-based sign-in.
			    if (utp.isTokenEnabled(true)) 
				{
				    st = c.initializeModules(app, request, response, false, false);
			    }
			    // if the init still fails, report that the user is not logged in
			    if (st != null && (!st.equalsIgnoreCase("REDIRECT") || !c.getSignInPolicy().isSignedIn())) 
				{
					errStr = "Not logged in.";
					errNo = 4;
			    }
			}

			if(errNo == 0)
			{
				WcmDataStore ds = c.getDataStore();
				WcmUploadInputStream uis = WcmUploadInputStream.getInstance(ds, request, "file");

				if(bHasWindowID)
				{
				    // The stream is stored under "putContent#" plus the window id (window "w7"
				    // gives "putContent#w7") and nothing is saved to the repository in this
				    // request.
				    String sKey = new StringBuffer().append("putContent#").append(strWindowID).toString();
					c.setWindowProperty(sKey, uis);
				}
				else
				{
					if(libID == null || libID.length() == 0)
					{
						errStr = "Missing ObjectStore ID.";
						errNo = 1;
					}

					// The checks run in order and each overwrites the one before, so with both ids
					// missing the reply is error 2, "Missing Version Series ID.".
					if(vsID == null || vsID.length() == 0)
					{
						errStr = "Missing Version Series ID.";
						errNo = 2;
					}

					String strResID = null;
					if(errNo == 0)
					{
						// The series' current version document is found first, then its
						// reservation; the content goes to the reservation, not the current
						// version.
						strResID = dp.getReservationID(libID, dp.getCurrentVersionDocID(libID, vsID));
						if(strResID == null || strResID.length() == 0)
						{
							errStr = "Cannot find reservation object.";
							errNo = 3;
						}
					}
					
					if(errNo == 0) dp.saveDocumentElement(libID, strResID, BaseObject.TYPE_DOCUMENT, iElement, uis, null);
				}
			}
		}
		catch(Exception ex){ex.printStackTrace(); errStr = ex.getMessage(); errNo = 100;}

		// Codes: 0 success, 1 no object store, 2 no version series, 3 no reservation, 4 not logged
		// in, 100 exception. An exception with no message leaves errStr null, which escapeXml
		// turns into "".
		String XML = new StringBuffer().append("<?xml version=\"1.0\"?><response><errorcode>").append(errNo).
					append("</errorcode><description>").append(escapeXml(errStr)).append("</description></response>").toString();

		response.setContentType(CONTENT_TYPE);
		// The header gets the escaped text, so carriage returns and line feeds appear as character
		// references and the header value stays on one line.
		response.setHeader("ResultXml", XML);

		PrintWriter out = response.getWriter();
		out.println(XML);
	}

	/**
	 * Replaces & < > " with entities and CR and LF with numeric references; null gives "": "a<b\n"
	 * becomes "a&lt;b&#10;".
	 */
	private static String escapeXml(String s)
	{
		if (s == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\n': sb.append("&#10;"); break;
				// XML 1.0 does not allow control characters below 0x20 other than tab, CR and LF,
				// so the rest become spaces.
				default: sb.append((ch < 0x20 && ch != '\t') ? ' ' : ch);
			}
		}
		return sb.toString();
	}

	public void destroy() 
	{
	}
}
