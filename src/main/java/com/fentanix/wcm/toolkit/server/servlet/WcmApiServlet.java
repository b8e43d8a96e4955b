package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.util.proxy.WcmHttpReverseProxy;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WcmApiServlet is responsible for proxying
 * API requests
 *
 */
public class WcmApiServlet
	extends WcmGenericProxyServlet
{

	/*
	 * Answers with status 200, so that it can be
	 * verified that the servlet is loaded ok.
	 */
	public void doGet(
		HttpServletRequest req,
		HttpServletResponse res
		
	) throws ServletException, IOException
	{
		/* 
		 * Looks up the current session without creating a new one.
		 */
		req.getSession(false);
		// A bare 200 with no body, which only shows the servlet is loaded. API traffic goes
		// through doPost.
		res.setStatus(HttpServletResponse.SC_OK);
	
	}

	public void doPost(
		HttpServletRequest req,
		HttpServletResponse res

	) throws ServletException, IOException
	{
		WcmHttpReverseProxy proxy	= null;
	
		proxy = new WcmHttpReverseProxy(getServletContext(), req);

		// Every API call is forwarded to the proxy's remote server URL. "apiProxy" names this
		// servlet type.
		doProxy(req,res,"apiProxy", proxy , proxy.getRemoteServerUrl());
	}

	/**
	 * Reports the error as a SOAP fault, so API clients receive XML rather than a container error
	 * page.
	 */
	protected void reportException(
		Exception e,
		HttpServletRequest req,
		HttpServletResponse res,
		WcmHttpReverseProxy proxy,
		String servletType
	
	) throws ServletException,
			 IOException
	{
		/* 
		 * if exception occurred while writting content
		 * to the client, then we wontbe able to report
		 * any reasonable fault back to the client.
		 */
		if(res.isCommitted())
		{
			getServletContext().log("Caught " + servletType
					+ " exception in response.", e);
			// Only logged here, because the status and headers have already gone to the client.
			return;
		}

		// Drains any request body the proxy did not consume before the fault is written.
		if(proxy == null || proxy.getRequestBodyNotRead())
			discardRequestBody(req);

		// Clears headers and buffered output so the fault is the only body. This is valid only
		// because the response is not yet committed.
		res.reset();

		Locale locale		    = WcmStringResources.getClientLocale(req);
		String errorCode		= "SOAP-ENV:Server.apiProxy.0";
		String errorMsg			= null;
		
		// A failure recorded by the proxy is reported as a lost session instead of a generic
		// error.
		if(proxy != null && proxy.getFailure() != null)
		{
			errorMsg = WcmString.localize(locale, 
						"server.WcmApiServlet.badCredentials",
						"Cannot re-establish server session, possibly "+
						"due to sign out");
		}
		else
			errorMsg = WcmString.localize(locale,
						"server.WcmApiServlet.unexpectedException",
						"Unexpected apiProxy exception");
	
		getServletContext().log("Caught " + servletType + " exception.",e);
		res.setContentType("text/xml");

		PrintWriter writer = res.getWriter();

		writer.println("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		writer.println("<SOAP-ENV:Body>\n<SOAP-ENV:Fault>");
		writer.println("<faultcode>" + errorCode + "</faultcode>");
		// The message and the exception text are escaped so they cannot break the fault markup.
		writer.println("<faultstring>" + escapeXml(errorMsg) + "</faultstring>");
		writer.println("<details>\n<message>" + escapeXml(e) + "</message>");
		writer.println("</details>\n</SOAP-ENV:Fault>\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>");
	}

	/*
	 * Escapes the characters that would break the XML fault markup.
	 */
	private static String escapeXml(Object value)
	{
		// A null value becomes the text "null".
		String text = String.valueOf(value);
		// Ampersand is replaced first, or the entities made by the later replacements would be
		// escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void discardRequestBody(
		HttpServletRequest req
			
		)
	{
		try
		{
			InputStream is      = req.getInputStream();
			// This is -1 when the length is unknown.
			long contentLength  = req.getContentLength();

			if(contentLength == 0)
				return;

			int bufferSize   = 4096;
			int bytesRead    = bufferSize;

			// Bodies under 4096 bytes get an exact-size buffer. For example, 100 bytes is one read
			// into a 100-byte buffer, while 10000 bytes takes reads of at most 4096.
			if((contentLength < bufferSize) && (contentLength > 0))
			{
				bufferSize = (int)contentLength;
				bytesRead  = (int)contentLength;		
			}

			byte[] buff      = new byte[bufferSize];

			long bytesRequiredToRead = contentLength;
			int bytesJustRead        = 0; // 0 just to signal we now are going to loop

			// With an unknown length the counter starts at -1 and only moves further below zero,
			// so the loop then stops only at end of stream.
			while(bytesRequiredToRead != 0)
			{
				bytesJustRead = is.read(buff, 0 ,bytesRead);

				if(bytesJustRead == -1)
					break; // stop it right here!

				bytesRequiredToRead -= bytesJustRead;
			}
		
		}catch(IOException e)
		{	//so what, you should not care
		}
	}
}
