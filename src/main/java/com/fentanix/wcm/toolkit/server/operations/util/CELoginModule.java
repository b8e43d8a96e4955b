/*
 * Authenticates a user against the content engine as a JAAS login module and, on commit, adds a
 * CEPrincipal wrapping the verified session to the Subject's private credentials. initialize
 * stores the subject, callback handler, shared state and options. login reads the options, takes
 * credentials from shared state or prompts for them, then opens and verifies a session. commit,
 * abort and logout use the session and principal that login and commit leave in the fields, so
 * initialize must run first and login must run before the others.
 */
package com.fentanix.wcm.toolkit.server.operations.util;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The <code>CELoginModule Class</code> implements the Java Authentication and Authorization Service Provider interface
 */

public class CELoginModule implements LoginModule
{
    /**
     * Used as the app id when the options map has no appId entry.
     */
    public final static String UNDEFINED_APP = "undefinedApp";
    public final static String PARAM_DEBUG = "debug";
    public final static String PARAM_APP_ID = "appId";
    public final static String PARAM_DOMAIN = "domain";
    public final static String PARAM_CRED_TAG = "credTag";    
    
    // all of these initializations will be set in the initialize() method
    private Subject m_subject;
    private CallbackHandler m_callbackHandler;
    private Map m_sharedState;
    private Map m_options;

    private CEPrincipal m_principal = null;
    private Session m_session = null;
    private String m_username = null;
    private String m_appId = null;    
    private String m_domain = null;    
    private String m_credTag = null;    

    
    public CELoginModule()
    {
    }

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
    	m_subject = subject;
    	m_callbackHandler = callbackHandler;
    	m_sharedState = sharedState;
    	m_options = options;
    }
    
    public boolean login() throws LoginException
    {	

    	// Needs initialize to have stored a non-null options map, or this throws
    	// NullPointerException.
    	m_appId = (String)m_options.get(PARAM_APP_ID);
    	m_domain = (String)m_options.get(PARAM_DOMAIN);
    	m_credTag = (String)m_options.get(PARAM_CRED_TAG);
    	
    	if (m_appId == null)
    	{
    		m_appId = UNDEFINED_APP;
    	}

    	if (m_credTag == null)
    	{
    		// Default credential tag passed to getSession when the options give none.
    		m_credTag = "Clear";
    	}

    	// The handler is required even when shared state already holds the credentials, because
    	// this check runs before shared state is read.
    	if (m_callbackHandler == null)
        {
    		throw new LoginException (WcmString.localize("operations.CELoginModule.noCallBack","Error: no CallbackHandler available to get authentication information"));
        }

            String password =  null;
            
            // get the username from the shared state table
            m_username = (String)m_sharedState.get("javax.security.auth.login.name");
            // Credentials may already be in shared state from an earlier module in the same stack.
            // Only a missing name triggers the prompt, so a stored name with no password goes on
            // with a null password.
            password = (String)m_sharedState.get("javax.security.auth.login.password");
            
            // if shared state was empty, prompt the user
            if (m_username == null) {
            	Callback callbacks[] = null;

            	callbacks = new Callback[3];

            	// The informational text comes first; the name and password are read back from
            	// indexes 1 and 2, so this order must match those casts.
            	callbacks[0] = new TextOutputCallback
            	(0, WcmString.localize("operations.CELoginModule.textInformation", "FileNET Content Engine Authentication"));
            	callbacks [1] = new NameCallback(WcmString.localize("operations.CELoginModule.userLoginPrompt","user name:"));
	            // false turns off echo while the password is typed.
	            callbacks [2] = new PasswordCallback(WcmString.localize("operations.CELoginModule.userPasswordPrompt","password:"), false);
            
	            // interact with the user
	            try 
	            {
	                m_callbackHandler.handle(callbacks);
	                m_username = ((NameCallback)callbacks[1]).getName();
	                char[] tmpPassword = ((PasswordCallback)callbacks[2]).getPassword();
	                // Copies the chars into a String before clearPassword wipes the callback's
	                // array; a null reply stays null.
	                if (tmpPassword != null)
	                    password = new String(tmpPassword);
                	else
                		password = null;

                	((PasswordCallback)callbacks[2]).clearPassword();           

	                // set the username and password in the shared state table
	                m_sharedState.put("javax.security.auth.login.name", m_username);
	                // Saves what the user typed so later modules in the stack can reuse it without
	                // prompting again. The shared state map must accept writes.
	                m_sharedState.put("javax.security.auth.login.password", password);
	            }
	            catch (IOException ioe)
	            {
                	throw new LoginException(ioe.toString());
	            }
	            catch (UnsupportedCallbackException uce)
	            {
                	// An unsupported callback is reported with the same message as a missing
                	// handler.
                	throw new LoginException(WcmString.localize("operations.CELoginModule.noCallBack", "Error: no CallbackHandler available to get authentication information"));
	            }
            }
            
            // now perform the login
            try 
            {
                // Obtain session object from ObjectFactory and verify it
                m_session = ObjectFactory.getSession(m_appId, m_credTag, m_username, password);
                // Failures from either getSession or verify land in the catch below.
                m_session.verify();
            } 
            catch (Exception e) 
            {
                /* If the login fails, supply the auth exception for the user to debug */
                m_session = null;
            	// Clearing the session first makes a later commit or abort for this attempt return
            	// false.
            	throw new LoginException (e.toString());
            }

            // verify succeeded here, so m_session is set and this returns true.
            return (m_session != null);
    }

    public boolean commit() throws LoginException
    {	
    	// No session means login failed or never ran, so this module takes no part in the commit.
    	if (m_session == null)
    		return false;

        // Construct a principal based on the content engine
        m_principal = new CEPrincipal (m_session, m_username);
        
        // contains uses CEPrincipal.equals, which compares sessions, so a principal for an equal
        // session is not added twice.
        if (!m_subject.getPrivateCredentials().contains (m_principal))
        {
	        // assign the principal object to the subject
       		m_subject.getPrivateCredentials().add (m_principal);
        }

        return true;
    }

    public boolean abort() throws LoginException
    {
    	// Returns false when there is no session to undo.
    	if (m_session == null)
    		return false;
    		
    	if (m_principal != null)
    		m_subject.getPrivateCredentials().remove(m_principal);
    	m_username = null;
    	m_principal = null;
    	m_session = null;
    	return true;
    }

	public boolean logout() throws LoginException
	{
 		  // Runs with no check, so it returns true even when commit never added a principal.
 		  m_subject.getPrivateCredentials().remove(m_principal);
        m_username = null;
    	  m_principal = null;
        m_session = null;
        return true;
	}
}
