package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.AppletSessionTunnel;

import filenet.vw.toolkit.utils.VWSessionInfo;

import java.awt.Frame;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class WcmAuthCore extends JComponent
{

	protected Frame m_parentFrame = null;			// Parent frame for login dialog

	protected String m_userName = null;				// Holder of user name

	protected String m_sessErrText = new String();	// String to show error/success
	
	/**
	 * Connects through the tunnel URL from sessionInfo and sends sessionId as the only cookie when
	 * it is present. On any failure it shows the message, stores it in m_sessErrText and returns
	 * null.
	 */
	protected Session getSession(
			VWSessionInfo sessionInfo,
			String appId,
			String token)
	{
		Session session = null;

		try 
		{
			// Get the tunnel url
			String sessionTunnelURL = sessionInfo.getProperty("sessionTunnelURL");
			
			// Try to get the session id
			String sessionHeader = sessionInfo.getProperty("sessionId");
			String[] cookies = null;
			if(sessionHeader != null && sessionHeader.length() > 0)
			{
				cookies = new String[1];
				cookies[0] = sessionHeader;
			}
			else if(token == null)
			{
				// With no session id and no token, only the error text is set, and session
				// creation is still attempted.
				m_sessErrText = WcmResourceString.s_noSess;
			}
			
			// Create the session tunnel
			AppletSessionTunnel cest = new AppletSessionTunnel(sessionTunnelURL, cookies);
			// Create a new session, connecting through the session tunnel
			session = cest.createSourceSession(appId, token);
			session.setLocale(Locale.getDefault());
			User user = session.verify();
			// m_userName keeps its previous value when verify returns no user.
			if(user != null)
				m_userName = user.getPropertyStringValue("ShortName");
			
			return session;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_parentFrame, ex.getMessage());
			m_sessErrText = ex.getMessage();
			return null;
		}
	}
}
