package com.fentanix.wcm.toolkit.client.util;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.SessionTunnel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

 /**
  * SessionTunnel implementation for WCM tunneling over HTTP.
  * Reflection is used by ObjectFactory to instantiate this class.
  */
 public class AppletSessionTunnel implements SessionTunnel
 {
 	/**
 	 * Static: every tunnel instance in the JVM reads and writes this one cookie store, and later
 	 * responses overwrite earlier values by name.
 	 */
 	private static Map cookieMap = new HashMap();
     private static int reportCount = 1;
     private static boolean DEBUG_TRACE = false;

 	private String opaqueParameter = null;
 	private String sessionTunnelURL = null;
 	private ByteArrayOutputStream baos = null;

    /**
     * Session tunnel constructor.
     *
     * @param sessionTunnelURL the tunnel servlet URL.
     * @param cookies current browser HTTP cookies.
     */
 	public AppletSessionTunnel(String sessionTunnelURL, String[] cookies)
 	{
 		if(cookies != null)
 			for (int i = 0; i < cookies.length; i++)
 				this.setCookie(cookies[i]);

 		// Only JSESSIONID goes into the opaque parameter when that cookie is present; without it,
 		// every stored cookie is joined instead.
 		String cookieString = getCookieString(true);
 		this.sessionTunnelURL = sessionTunnelURL;
 		this.opaqueParameter = sessionTunnelURL;
 		// Example: cookie "JSESSIONID=abc; Path=/" gives "<tunnel url>?JSESSIONID=abc".
 		if (cookieString.length() > 0)
 			this.opaqueParameter += "?" +cookieString;
 	}

    /**
     * Session tunnel constructor (reflection use only).
     *
     * @param opaqueParameter the url?cookie string.
     */
 	protected AppletSessionTunnel(String opaqueParameter)
 	{
 		// The URL is the text before the first '?'; an empty parameter makes nextToken throw
 		// NoSuchElementException.
 		StringTokenizer st = new StringTokenizer (opaqueParameter, "?");
 		this.opaqueParameter = opaqueParameter;
 		sessionTunnelURL = st.nextToken();
 	}

    /**
     * Session tunnel constructor.
     */
     public AppletSessionTunnel() {
        super();
     }

    /**
     * Utility to reduce a HTTP Set-Cookie header value
     * to its name and value and store them in the cookie map.
     */
 	private void setCookie(String cookie)
 	{
 	    if(cookie != null && cookie.length() > 0) {
 	        // Attributes after the first ';' (Path, Expires and so on) are dropped; only
 	        // name=value is kept.
 	        int semi = cookie.indexOf(";");
 	        if(semi >= 0)
 	            cookie = cookie.substring(0, cookie.indexOf(";"));
 	        // A non-empty cookie must contain '=', otherwise substring throws.
 	        String cookieName = cookie.substring(0,cookie.indexOf("="));
  			String cookieValue = cookie.substring(cookie.indexOf("=") + 1, cookie.length());
 	        cookieMap.put(cookieName.trim(),cookieValue.trim());
 	    }
 	}

    /**
     * Utility to convert a set of HTTP cookies from a
     * HTTP response into a HTTP cookie request header.
     *
     * @param bJSessionIdOnly flag to include all cookies
     * in the map or just the JSESSIONID cookie.
     * @return the HTTP request cookies.
     */
 	private String getCookieString(boolean bJSessionIdOnly) {
 		StringBuffer cookieString = new StringBuffer();
 		// With the flag set and no JSESSIONID stored, this falls through and returns all cookies.
 		if (bJSessionIdOnly && cookieMap.containsKey("JSESSIONID")){
 			String jsessionId = (String) cookieMap.get("JSESSIONID");
 			cookieString.append("JSESSIONID=").append(jsessionId);
 		}
         else {
             Iterator i = cookieMap.entrySet().iterator();
             while(i.hasNext()) {
                 Map.Entry entry = (Map.Entry) i.next();
                 if(cookieString.length() > 0) {
                     cookieString.append("; ");
                 }
                 cookieString.append(entry.getKey())
                             .append("=")
                             .append(entry.getValue());
             }
 	    }
 		return cookieString.toString();
 	}

    /**
     * Utility to dump current set of cookies.
     */
     private synchronized void reportCookies() {
         if(DEBUG_TRACE) {
             System.out.println("********** BEGIN COOKIES DUMP #" + reportCount + "**********");
             Iterator i = cookieMap.entrySet().iterator();
             while(i.hasNext()) {
                 Map.Entry entry = (Map.Entry) i.next();
                 System.out.println("COOKIE DUMP #" + reportCount + " Cookie: " + entry.getKey() + " -> " + entry.getValue());
             }
             System.out.println("********** END COOKIES DUMP #" + reportCount + "**********");
             reportCount++;
         }
    }

 	/**
     * Returns an instance of this tunnel.
     *
     * @param opaqueParameter the url?cookie string.
     */
 	public SessionTunnel getInstance(String opaqueParameter)
 	{
 		return new AppletSessionTunnel(opaqueParameter);
 	}

    /**
     * Envelope WCM API config.
     *
     * @param tunnelUrl the tunnel URL.
     * @return the configuration (wcmapi.jar/wcmapi.properties) properties.
     */
     private InputStream getWcmApiConfig(String tunnelUrl)
     {
         StringBuffer sBuf = new StringBuffer();
         // Upload, download and the main remote URL all point at the same tunnel URL.
         sBuf.append("RemoteServerUrl=").append(tunnelUrl).append("\n");
         sBuf.append("RemoteServerUploadUrl=").append(tunnelUrl).append("\n");
         sBuf.append("RemoteServerDownloadUrl=").append(tunnelUrl).append("\n\n");
         sBuf.append("CredentialsProtection=Clear\n");
         sBuf.append("CryptoKeyFile=CryptoKeyFile.properties\n");
         // getBytes() uses the platform default charset.
         return new ByteArrayInputStream(sBuf.toString().getBytes());
    }

 
    public Session createSourceSession(String sessionID, String tunnel) throws java.net.MalformedURLException
     {
         String tunnelClassName = this.getClass().getName();
         // Example: "tunnel:" + this class name + "/<url>?JSESSIONID=abc"; getInstance later
         // receives the part after the class name.
         String tunnelUrl = "tunnel:" + tunnelClassName + "/" + opaqueParameter;
         Session sourceSession;
         if(tunnel != null) {
             sourceSession = ObjectFactory.getSession(sessionID, "Clear", tunnel, null);
         }
         else {
             sourceSession = ObjectFactory.getSession(sessionID, "Clear");
         }
         sourceSession.setConfiguration(getWcmApiConfig(tunnelUrl));
         return sourceSession;
    }

    public java.io.OutputStream getSink()
 	{
 		// The request body is only buffered here; nothing is sent until getResponse.
 		try {
 	    	return createRequestWriter();
         } catch (RuntimeException re) {
             throw re;
 		} catch (Exception e) {
 	        // OutputStream getters cannot throw checked exceptions, so they are wrapped unchecked.
 	        throw new RuntimeException (e.getMessage());
 		}
 	}

 	
    public java.io.InputStream getResponse()
 	{
 		try {
 	    	// Redirect count starts at 0.
 	    	return createResponseReader(sessionTunnelURL, 0);
         } catch (RuntimeException re) {
             re.printStackTrace(System.out);
             System.out.flush();
             throw re;
 		} catch (Exception e) {
             e.printStackTrace(System.out);
             System.out.flush();
 	        throw new RuntimeException (e.getMessage());
 		}
 	}

    /**
     * Sends HTTP request to server.
     *
     * @param url the tunnel servlet URL.
     * @return the HTTP connection.
     */
 	private HttpURLConnection getHttpConnection (String url)
     throws java.net.UnknownHostException, java.net.MalformedURLException, java.io.IOException
 	{
 		// The whole buffered body is written on every call, so a redirect resends the same request
 		// body to the new location.
 		HttpURLConnection connection = sendRequest(new URL(url), getCookieString(false));
 		OutputStream os = connection.getOutputStream();
 		os.write(baos.toByteArray()); 
 		return connection; 
 	}
 	
    /**
     * Creates the output stream to write the XML to send
     * to the servlet tunnel servlet.
     *
     * @return the XML output stream.
     */
 	private OutputStream createRequestWriter()
     throws java.net.UnknownHostException, java.io.IOException
 	{
 		// The buffer is created once and reused, so every getSink call on one instance appends to
 		// the same body.
 		if(baos == null) {
 			baos = new ByteArrayOutputStream();
 		}
 		return baos;
 	}
 	
    /**
     * Processes the current response cookies.
     *
     * @param connection the HTTP response connection.
     */
 	private void captureCookies(HttpURLConnection connection) {
         if(DEBUG_TRACE) System.out.println("RESPONSE BEGIN Set-Cookie(s):");
 		// Index 0 is the status line, whose key is null, so the scan starts at 1 and stops at the
 		// first null key.
 		for(int i = 1; true; i++) {
 			String headerName = connection.getHeaderFieldKey(i);
 		    if(headerName == null)
                 break;
 		    if(headerName.equals("Set-Cookie")) {
 		        String cookie = connection.getHeaderField(i);
 		        setCookie(cookie);
                 if(DEBUG_TRACE) System.out.println("RESPONSE Set-Cookie: " + cookie);
 		    }
 		}
         if(DEBUG_TRACE) {
             System.out.println("RESPONSE END Set-Cookie(s):");
             System.out.flush();
         }
 	}
 	
    /**
     * Creates the response stream reader.
     *
     * @param url the response URL.
     * @param count redirect count.
     * @return the response stream.
     */
 	private InputStream createResponseReader (String url, int count)
     throws java.io.IOException
 	{
 		HttpURLConnection connection = getHttpConnection(url);
 		int responseCode = connection.getResponseCode();
     	if(DEBUG_TRACE) System.out.println("RESPONSE CODE: " + responseCode + " " + connection.getResponseMessage());

         switch(responseCode)
         {
     		// The server error body is printed before an IOException is thrown with only the
     		// status message.
     		case HttpURLConnection.HTTP_INTERNAL_ERROR:
 		    	String message = connection.getResponseMessage();
 		    	InputStream errorStream = connection.getErrorStream();
 		    	try {
 		    	    if(errorStream != null) {
 		    	        java.io.InputStreamReader reader = new java.io.InputStreamReader(errorStream);
 		    	        try {
 		                StringBuffer buf = new StringBuffer();
 		                char bucket[] = new char[4096];
 		                int nRead = reader.read(bucket, 0, 4095);
 		                while(nRead >= 0){
 		                	buf.append(bucket, 0, nRead);
 		                	nRead = reader.read(bucket, 0, 4095);
 		                } 
 		                System.out.println(buf.toString());
                         System.out.flush();
 		    	        } finally {
 		    	            reader.close();
 		    	        }
 		    	    }
 		    	} finally {
 		    	    connection.disconnect();
 		    	}
 		        throw new java.io.IOException(message);

 	        case HttpURLConnection.HTTP_MOVED_TEMP:
 	        case HttpURLConnection.HTTP_MOVED_PERM:
         		// count runs 0..20 while redirects are followed, so at most 21 redirects are
         		// followed and the next one throws.
         		if(count > 20)
 	                throw new java.io.IOException("Too many redirects");
 	            // Cookies from the redirect response are stored first so the follow-up request
 	            // carries them.
 	            captureCookies(connection);
         		url = connection.getHeaderField("Location");
         		connection.disconnect();
 	            if(DEBUG_TRACE) System.out.println("RESPONSE REDIRECTING TO: " + url);
         		++count;
 	            return createResponseReader(url, count);
 	            
             default:
         		captureCookies(connection);
         		return connection.getInputStream();
         }        
 	}
 	
    /**
     * Sends a HTTP request to the tunnel URL.
     *
     * @param oUrl the tunnel servlet URL.
     * @param cookieString the cookies to be included in request.
     * @return the HTTP connection.
     */
 	private HttpURLConnection sendRequest(URL oUrl, String cookieString)
     throws java.net.MalformedURLException, java.io.IOException
 	{
 		HttpURLConnection httpURLConnection = null;
 		if(oUrl != null) {
     		httpURLConnection = (HttpURLConnection) oUrl.openConnection();
             // Redirects are handled in createResponseReader so that cookies can be captured and
             // the body resent.
             httpURLConnection.setInstanceFollowRedirects(false);
     		httpURLConnection.setDoInput(true);
     		httpURLConnection.setDoOutput(true);
     		httpURLConnection.setUseCaches(false);
     		httpURLConnection.setRequestProperty("Content-Type", "text/xml");
             if(cookieString != null && cookieString.length() > 0) {
                 if(DEBUG_TRACE) {
                     System.out.println("TUNNEL SEND REQUEST: " + cookieString);
                     reportCookies();
                 }
                 // All stored cookies are sent, not only JSESSIONID.
                 httpURLConnection.setRequestProperty("Cookie", cookieString);
             }
           }
 		  return httpURLConnection;
 	}
 }
