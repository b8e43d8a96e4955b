package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class deals with Session Tunneling.   A subclass could override
 * getSession to return the appropriate session.
 */

public class SessionTunnelServlet extends HttpServlet {

	/**
	 * By default the flag testMode is FALSE. If it is specified as an 'init-param'
	 * of the web.xml description file for this servlet then a session will be
	 * picked up based on a test authentication.
	 * To execute in the test mode, please set the param value like:
	 * <pre>
	 * 	<init-param>
	 * 		<param-name>testMode</param-name>
	 * 		<param-value>true</param-value>		
	 * 	</init-param>
	 * </pre>
	 */
	private static boolean testMode=false;

	/**
	 * The user name to be used in the test mode. It is specified as an 'init-param'
	 * of the web.xml description file for this servlet like:
	 *<pre>
	 * 	<init-param>
	 * 		<param-name>testUser</param-name>
	 * 		<param-value>*username*</param-value>		
	 * 	</init-param>
	 * </pre>
	 *
	 */
	private static String testUser="";

	/**
	 * The password for the user in the test mode. It is specified as an 'init-param'
	 * of the web.xml description file for this servlet like:
	 *<pre>
	 * 	<init-param>
	 * 		<param-name>testPassword</param-name>
	 * 		<param-value>*password*</param-value>
	 * 	</init-param>
	 * </pre>
	 * 
	 */
	private static String testPassword="";

	/**
	 * The init parameters overwrite static fields, so the values are shared by every instance of
	 * this class. A missing parameter leaves the previous value. Boolean.valueOf gives true only
	 * for "true", ignoring case.
	 */
	public void init() throws ServletException {
		String testMode = getInitParameter("testMode");
		String testUser = getInitParameter("testUser");
		String testPassword = getInitParameter("testPassword");
		if (testMode != null) SessionTunnelServlet.testMode = Boolean.valueOf(testMode).booleanValue();
		if (testUser != null) SessionTunnelServlet.testUser = testUser;
		if (testPassword != null) SessionTunnelServlet.testPassword = testPassword;
	}
	
  /** Handle "POST" method request from the client */
    protected void doPost( HttpServletRequest httpServletRequest,
                           HttpServletResponse httpServletResponse )
                throws ServletException, IOException {
        // POST and GET are handled identically.
        doGet(httpServletRequest,httpServletResponse);
    }


    /** Return the session of the current server credentials, if any. */
    protected Session getSession(WcmDataStore dataStore) {
        
        // Returns null when there are no current credentials. Outside test mode, failures are
        // rethrown as RuntimeException carrying only the message. In test mode they are dropped
        // and null is returned, so the caller can fall back.
        Session targetSession = null;
        
        try
        {
            WcmServerCredentials serverCredentials = WcmServerCredentials.getCurrent(dataStore);
            if (serverCredentials != null) {
                targetSession = serverCredentials.getSession();
            }
            
        } catch(RuntimeException rte)
        {
            if(!testMode)
            {
            	throw rte;
            }
        } catch(Exception exc)
        {
            if(!testMode)
	        {
	            throw new RuntimeException(exc.getMessage());
	        }
        }
        return targetSession;
	}


    protected Session getTestModeSession(HttpServletRequest httpServletRequest, WcmDataStore dataStore ) {
        
        Session targetSession = null;
        try
        {
            // The new test credentials become the current credentials in dataStore, so later
            // getSession calls find them. Any failure becomes a RuntimeException with only the
            // message.
            final WcmServerCredentials sc = new WcmServerCredentials(WcmDataStore.get(getServletContext(), httpServletRequest), testUser, testPassword,true);
            WcmServerCredentials.setCurrent(dataStore,sc);
            targetSession = sc.getSession();
        } catch(Exception exc)
        {
            throw new RuntimeException(exc.getMessage());
        }
        return targetSession;
    }
    
	protected void doGet(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws ServletException,
			IOException {
		PushbackInputStream istr;
		OutputStream ostr;

		istr = new PushbackInputStream(httpServletRequest.getInputStream());
		ostr = httpServletResponse.getOutputStream();
        
		WcmDataStore dataStore = WcmDataStore.get(getServletContext(), httpServletRequest);

		Session targetSession = getSession( dataStore);
		// The test-mode session is used only when no regular session was found.
		if(targetSession == null && testMode)
		{
		    targetSession = getTestModeSession(httpServletRequest, dataStore);
		}
		// One byte is read and pushed back to detect an empty body. With no body, reInject is
		// never called and nothing is written.
		int firstByte = istr.read();
		if (firstByte > -1) {
			if (targetSession == null) {
				httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			istr.unread(firstByte);
			targetSession.reInject(istr, ostr, false);
			ostr.flush();
		}
	}
    	
}
