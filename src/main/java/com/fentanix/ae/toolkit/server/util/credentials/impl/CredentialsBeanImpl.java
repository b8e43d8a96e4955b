/*
 * Holds one request's credentials. getCredentialsBean keeps a single instance per request as a
 * request attribute. setCredentials fills it with either a plain user id and password or a token
 * built from them, and pulls an application id and three mode flags out of the supplied parameter
 * map. credentialsRequired reports whether credentials are still missing, and
 * setCredentialsRequired(true) clears whatever was stored.
 */
package com.fentanix.ae.toolkit.server.util.credentials.impl;

import com.fentanix.ae.toolkit.server.util.credentials.CredentialsBean;
import com.fentanix.ae.toolkit.server.util.credentials.UserTokenUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * Implementation of the CredentialsBean interface.
 */
public class CredentialsBeanImpl
implements CredentialsBean
{

	/**
	 * Starts true. setCredentials and copy set it false, so credentialsRequired() returns false
	 * after either call, even when every credential passed in was null.
	 */
	protected boolean credentialsRequired = true;
	protected boolean exclude = false;	//If true, don't require credentials.
	protected boolean authViaUserToken = false;
	protected String userId = null;
	protected String password = null;
	protected String userPrincipalName = null;
	protected String userToken = null;
	protected Map extraParameters = new HashMap();
	protected boolean perimeterChallengeMode = true;
	protected boolean containerJAASMode = false;
	protected boolean serverPluginMode = true;


	//Use this static to retrieve the CredentialsBeanImpl stored as a
	//request attribute; one is created and stored if none exists yet.
	public static CredentialsBeanImpl getCredentialsBean(ServletRequest request)
	{
		// Repeated calls within one request return the same instance, so values set by one caller
		// are seen by later ones.
		CredentialsBeanImpl credentialsBean = (CredentialsBeanImpl)request.getAttribute("aeToolkit.credentialsBean");
		if (credentialsBean == null) {
			credentialsBean = new CredentialsBeanImpl();
			request.setAttribute("aeToolkit.credentialsBean", credentialsBean);
		}
		return credentialsBean;
	}

	/**
	 * Removes the key from extraParameters, so the flag is no longer among the parameters that
	 * getExtraParameters returns. A missing key yields defaultValue, and callers pass the field's
	 * current value so an absent flag keeps its previous setting. The stored value must be a
	 * Boolean or the cast fails.
	 */
	private boolean getFlag(String flagKey, boolean defaultValue)
	{
		boolean returnValue = defaultValue;
		Boolean flag = (Boolean)extraParameters.remove(flagKey);
		if(flag != null) {
			returnValue = flag.booleanValue();
		}
		return returnValue;
	}
	public void setCredentials(String userId,
			  String password,
			  String userPrincipalName,
			  Map extraParameters,
			  boolean encrypt)
	throws IOException
	{
		String appId = null;
		Boolean flag = null;
		if (extraParameters == null) {
			extraParameters = new HashMap();
		}
		// The map is kept by reference, so the removals below also change the map the caller
		// passed in.
		this.extraParameters = extraParameters;
		appId = (String)extraParameters.remove("appId");
		perimeterChallengeMode = getFlag("e50aa123-3df2-4c56-949a-a6964560193c",perimeterChallengeMode);
		containerJAASMode = getFlag("a15e6584-cd9d-4125-8e49-95f4cee6a6a4",containerJAASMode);
		serverPluginMode = getFlag("4e927148-38b4-4bcd-b146-487834a22984",serverPluginMode);
		if (encrypt) {
			// With encrypt set, only userToken is assigned; userId and password keep whatever they
			// held before.
			userToken = UserTokenUtil.getUserToken(appId,
					   userId,
					   password);
		}
		else {
			this.userId = userId;
			this.password = password;
		}
		this.userPrincipalName = userPrincipalName;

		credentialsRequired = false;
	}

	public boolean credentialsRequired()
	{
		//Credentials are required only when not excluded and no
		//credentials have been set.
		return !exclude() &&
		(credentialsRequired &&
				userId == null &&
				password == null &&
				userToken == null &&
				userPrincipalName == null);
	}


	public void setExclude(boolean exclude)
	{
		this.exclude = exclude;
	}

	public void setAuthViaUserToken(boolean authViaUserToken)
	{
		this.authViaUserToken = authViaUserToken;
	}

	public boolean exclude()
	{
		return exclude;
	}

	public boolean authViaUserToken()
	{
		return authViaUserToken;
	}

	public void setCredentialsRequired(boolean credentialsRequired)
	{
		this.credentialsRequired = credentialsRequired;
		if (credentialsRequired) {
			userId = null;
			password = null;
			userPrincipalName = null;
			userToken = null;
		}
	}

	public String getUserId()
	{
		return userId;
	}

	public String getPassword()
	{
		return password;
	}

	public String getUserToken()
	{
		return userToken;
	}

	public String getUserPrincipalName()
	{
		return userPrincipalName;
	}

	public Map getExtraParameters()
	{
		return extraParameters;
	}

	public boolean isPerimeterChallengeMode()
	{
		return perimeterChallengeMode;
	}

	public boolean isContainerJAASMode()
	{
		return containerJAASMode;
	}

	public boolean isServerPluginMode()
	{
		return serverPluginMode;
	}

	/**
	 * Takes the credentials, the parameter map reference and the token flag from fromBean, but
	 * leaves exclude and the three mode flags of this bean unchanged.
	 */
	public void copy(CredentialsBeanImpl fromBean)
	{
		userId = fromBean.userId;
		password = fromBean.password;
		userPrincipalName = fromBean.userPrincipalName;
		userToken = fromBean.userToken;
		extraParameters = fromBean.extraParameters;
		authViaUserToken = fromBean.authViaUserToken;
		credentialsRequired = false;
	}

}
