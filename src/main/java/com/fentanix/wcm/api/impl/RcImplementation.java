package com.fentanix.wcm.api.impl;

/**
 * This class is the superclass for all classes which implement the various
 * details of communicating between the client and server in WCM.
 */
public abstract class RcImplementation
{
    /**
     * Aways set logger in the constructor, do not inherit it from superclass,
     * this allows logger to be specific to the implementation, rather than
     * generic to rc
     */
    public RcImplementation(Logger logger)
    {
        // Each subclass passes its own logger, so messages are attributed to that implementation.
        this.logger = logger;
    }

    public abstract void clearState();

    /**
     * The context holds the state of one call. clearState lets an implementation drop whatever it
     * kept between calls.
     */
    public abstract Object doRpc(RpcContext rctx);

    /** Each implementation may log to a different logger. */
    protected final Logger logger;

    // protocol prefixes shared by all RcImplementations.
    protected static final String PROTOCOL_TUNNEL = "tunnel:";
    /**
     * Addresses with these prefixes select the transport protocol.
     */
    protected static final String PROTOCOL_CEMP = "cemp:";
    
    // the RpcContext, for keeping state information about the Rpc
    protected RpcContext rctx;
    
}
