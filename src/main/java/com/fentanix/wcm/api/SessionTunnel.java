package com.fentanix.wcm.api;

/**
 *
 * SessionTunnel to be used to retrieve data from WCM servers.
 * The mode of data transfer is done via 2 streams, where the data is uploaded to the server
 * via the request stream, and the result is retrieved from the response stream.
 *
 */
public interface SessionTunnel
{
    /**
     * This is an instance method that returns another tunnel, so one tunnel must already exist
     * before getInstance can be called.
     */
    public SessionTunnel getInstance(String abTunnelRequestKey);

    public java.io.OutputStream getSink();
    public java.io.InputStream getResponse();

}
