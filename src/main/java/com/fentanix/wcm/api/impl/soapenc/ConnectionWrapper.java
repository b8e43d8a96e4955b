package com.fentanix.wcm.api.impl.soapenc;

import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.transport.http.SOAPHTTPConnection;

import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SessionImpl;

import java.net.URL;
import java.util.Hashtable;

/**
 * SOAP HTTP connection that adds the session's transport headers and the X-Authorization token to every request.
 */
public final class ConnectionWrapper extends SOAPHTTPConnection
{
    private RpcContext rctx;
    private Logger logger;
    
    private SOAPMappingRegistry buzzSMR = null;
    
    public void setBuzzSmr(SOAPMappingRegistry buzzsmr) 
    {
        buzzSMR = buzzsmr;
    }
    
    
    public void setRpcContext(RpcContext rctx) 
    {
        this.rctx = rctx;
    }


    public ConnectionWrapper(RpcContext ctx, Logger logger)
    {
        this.rctx = ctx;
        this.logger = logger;
    }


    /**
     * 
     * @param targetURL
     *            Target URL
     * @param SOAPAction
     *            Target SOAPAction if any, "" if none.
     * @param headers
     *            Extra HTTP headers to be sent in the request
     * @param msgEnv
     *            SOAP Envelope
     * @param smr
     *            Serialization information
     * @param sc
     *            Additional parameters to be set in SOAPContext when SOAP invocation by client. They can be retrieved
     *            from SOAPContext passed to service.
     * @throws SOAPException
     *             if something goes wrong.
     */
    public void send(URL targetURL, String SOAPAction, Hashtable headers, Envelope msgEnv, SOAPMappingRegistry smr,
        SOAPContext sc) throws SOAPException
    {
        String methodName = "ConnectionWrapper.send";
        String m = rctx.getObjectSlashMethod();
        
        // Make sure we set something!
        if (headers == null)
            headers = new Hashtable();
        // If setBuzzSmr was never called, smr is still null and is passed on as null.
        if (smr == null)
            smr = buzzSMR;
        
        // The session is looked up on every send, so a later setRpcContext takes effect on the
        // next request.
        SessionImpl sess = rctx.getSessionForCredentials();
        // The caller's Hashtable is modified in place. Transport headers replace caller entries
        // with the same name.
        headers.putAll(sess.getTransportHeaders());
        // Put after the transport headers so the token replaces any X-Authorization among them.
        // Hashtable rejects null values, so a null token throws NullPointerException.
        headers.put("X-Authorization", sess.getToken());

        if (logger.isWarningEnabled()) logger.warn(m + " " + methodName +" send.before");

        super.send(targetURL, SOAPAction, headers, msgEnv, smr, sc);

        if (logger.isWarningEnabled()) logger.warn(m + " " + methodName +" send.after");
    }
 }
