package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 *
 * The Session class is part of the WCM framework.
 * The Session object is used to access other objects.
 *
 *
 */
public interface Session extends Serializable
{

    /**
     * Defines a String constant used for login.
     */
    public static final String APPID = "appid";

    /**
     * Defines a String constant used for login.
     */
    public static final String PASSWORD = "password";

    /**
     * Defines a String constant used for login.
     */
    public static final String USERID = "userid";

    /**
     * Defines a String constant used for login.
     */
    public static final String DATETIME = "datetime";

    /**
     * Defines a String constant used for login.
     */
    public static final String LOCALE = "locale";

    /*
     * Defines a String constant which is used to specify the authentication token, using a 
     * name/value pair in the http header.
     * For example, X-authorization:[token]
     */    
    public static final String AUTHENTICATION_HEADER_NAME = "X-Authorization";

    /**
     * Defines a String constant which is used to specify the a clear (unencrypted) token
     */
    public static final String CLEAR = "Clear";
    
    /**
     * Defines a String constant which is used to specify a symmetrically encrypted token
     */
    public static final String SYMMETRIC = "Symmetric";
    
    /*
     * Defines a string constant which is used to specify the default encryption mechanism, which is whatever the underlying implementation provides.
     */
    public static final String DEFAULT = null;
    
    /**
     * Sets the user name for a session.
     * 
     * @param userid User ID for connection
     */
    public void setUserid(String userid);

    /**
     * Sets the password for a session.
     * 
     * @param password Password for connection
     */
    public void setPassword(String password);

    /**
     * Sets the locale for an existing session.
     * 
     * @param locale Specific locale for this session.
     */
    public void setLocale(java.util.Locale locale);

    /**
     * Returns a string containing a security token for this session.
     * 
     * @return String containing the authentication token.
     */
    public String getToken();

    /**
     * Returns a string containing a security token for this session.
     * 
     * @param encrypted Whether or not the token string should be encrypted.
     *                
     * @return String containing the authentication token (may be encrypted)
     */
    public String getToken(boolean encrypted);

    /**
     * Returns a hash table containing the parameters extracted from the session
     * token.
     * 
     * @param arToken authentication token string
     */
    public java.util.HashMap fromToken(String arToken)
                                                      throws com.fentanix.wcm.api.CannotDetokenizeException;

    /**
     * Returns a hash table containing the parameters extracted from the session
     * token, checking its age against maxAge.
     * 
     * @param encrpytedToken an encrypted authentication token string
     * @param maxAge the maximum age of the token
     */
    public java.util.HashMap fromToken(String encrpytedToken,
                                      long maxAge)
                                             throws com.fentanix.wcm.api.CannotDetokenizeException;

    /**
     * Confirm that the current session is valid on the server.
     * 
     * @return Class with information about User associated with the session.
     */
    public com.fentanix.wcm.api.User verify();

    /**
     * Set the URL used to communicate with the remote server.
     * 
     * @param server the URL of the server.
     */
    public void setRemoteServerUrl(String server);

    /**
     * Return the URL used for communicating with the remote server.
     */
    public String getRemoteServerUrl();

    /**
     * Set the upload servlet URL used to communicate with the remote server.
     * 
     * @param url the URL of the upload servlet
     */
    public void setRemoteServerUploadUrl(String url);

    /**
     * Return the URL of the upload servlet used for communicating with the remote server.
     */
    public String getRemoteServerUploadUrl();

    /**
     * Set the download servlet URL used to communicate with the remote server.
     * 
     * @param url the URL of the download servlet
     */
    public void setRemoteServerDownloadUrl(String url);

    /**
     * Return the URL of the download servlet used for communicating with the remote server.
     */
    public String getRemoteServerDownloadUrl();

    /**
     * Sets transport headers. The table contains header names and values.
     * 
     * @param headers A table of header names and header values.
     */
    public void setTransportHeaders(java.util.Hashtable headers);

    /**
     * Set the host name of a proxy server.
     */
    public void setProxyHost(String host);

    /**
     * Set the port of a proxy server.
     */
    public void setProxyPort(int port);


    /**
     * Return the host name of a proxy server.
     */
    public String getProxyHost();

    /**
     * Return the port of a proxy server.
     */
    public int getProxyPort();

    /**
     * Sets the connection configuration parameters.
     * 
     * @param configuration stream from which the configuration is read
     */
    public void setConfiguration(java.io.InputStream configuration);

    /**
     * Returns the credentials protection scheme configured for the 
     * application server for this session.    
     */
    public String getCredentialsProtectionScheme();
    
    /**
     * Starts batching mode. Calls made while batching are collected and
     * submitted together by executeBatch().
     * 
     * @param exceptionIfBatchDidNotExecute whether calls that did not execute
     *                are reported with an exception
     * @param discardReturnOption whether the results of the calls are discarded
     * @param createLabel whether the calls in the batch are labeled
     */
    public void startBatch(boolean exceptionIfBatchDidNotExecute,
                          boolean discardReturnOption, boolean createLabel);

    /**
     * Execute the batch and return its results.
     */
    public BatchResultItems executeBatch();

    /**
     * Reexecutes a specific batch.
     */
    public BatchResultItems reexecuteBatch(BatchResultItems batchResult);

    /**
     * Suspends the current batch.
     * 
     * @return the state of the suspended batch, which can be used for resumeBatch().
     */
    public Object suspendBatch();

    /**
     * Resumes a previously suspended batch.
     *
     * @param state the state returned by suspendBatch().
     */
    public void resumeBatch(Object state);

    /**
     * Returns whether the session is in batching mode.
     */
    public boolean isInBatch();

    /**
     * Returns the number of operations currently part of the batch.
     */
    public int getBatchItemCount();

    /**
     * Sets the label for the batch items of this session.
     */
    public void setBatchItemLabel(String label);

    /**
     * Configures whether the results of batch items are discarded.
     */
    public void setBatchItemDiscardResults(boolean wcomRequestOption);

    /**
     * Directly injects a request and writes the response.
     * 
     * @param uploadRequest stream containing the request.
     * @param downloadResponse stream receiving the response.
     * @param isHttpOnly whether only HTTP is used.
     */
    public void reInject(java.io.InputStream uploadRequest,
                        java.io.OutputStream downloadResponse,
                        boolean isHttpOnly);

    /**
     * Redeclaring equals here forces nothing, since Object already implements it. Any class that
     * overrides equals must also override hashCode to match, or sessions used as HashMap or
     * Hashtable keys will not be found again.
     */
    public boolean equals(Object o);
    
    /**
     * Must agree with equals: two equal sessions have to return the same hash code.
     */
    public int hashCode();    
}
