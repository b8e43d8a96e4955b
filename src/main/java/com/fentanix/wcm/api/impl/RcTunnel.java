/*
 * Carries a remote call through a pluggable in-process channel rather than a network connection.
 * doRpc reads a tunnel class name and an optional parameter from the context's URL. It gets a
 * per-class factory from a static cache and asks it for a tunnel instance. It then Java-serializes
 * the RpcContext into the tunnel's sink and deserializes one object from the tunnel's response.
 * NullTunnel is one such channel: it buffers the request bytes and hands them to a Session found
 * by application id, which writes its reply into another buffer. Failures while creating the
 * tunnel, writing or reading become a BaseRuntimeException with a localized message and the
 * original cause.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.SessionTunnel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RcTunnel extends RcImplementation {

    public RcTunnel (Logger lgr) {
        super(lgr);
    }

    /**
     * The class serves as its own factory: doRpc creates one instance through the public no-arg
     * constructor and caches it, and getInstance returns a fresh instance bound to an application
     * id. Callers must call getSink and write the request before calling getResponse, which reads
     * the bytes collected since the latest getSink.
     */
    public static class NullTunnel implements SessionTunnel {
        private String appId;
        private ByteArrayOutputStream fromCaller;
        public SessionTunnel getInstance (String parameter) {
            if (parameter == null || parameter.length() == 0) {
                Locale locale = Locale.getDefault();
                WcmString errMsg = new WcmString (locale,"api.rctunnel.nulltunnel1","NullTunnel doesn't accept an empty or null constructor parameter.");
                throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException(errMsg.toString()));
            }
            NullTunnel instance = new NullTunnel();
            instance.appId = parameter;
            return instance;
        }
        public OutputStream getSink() {
            // Each call replaces the buffer, so only bytes written after the most recent getSink
            // reach getResponse.
            this.fromCaller = new ByteArrayOutputStream();
            return this.fromCaller;
        }
        /**
         * Shared by all NullTunnel instances and threads; keys are lower-cased application ids and
         * values are the Session created for them.
         */
        private static Map sessionsByAppId = Collections.synchronizedMap(new HashMap());
        private static Session getSession (String appId) {
            // The key is lower-cased but ObjectFactory receives the id as given, so "App" and
            // "app" share the Session created for whichever of them arrives first.
            String appIdLower = appId.toLowerCase(); // Make lookup appId case-insensitive.
            Session s = (Session)sessionsByAppId.get(appIdLower);
            if (s == null) {
                s = ObjectFactory.getSession(appId);
                sessionsByAppId.put(appIdLower,s);
            }
            return s;
        }
        public InputStream getResponse() {
            Session tunnelSession = getSession(appId);
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            ByteArrayInputStream source = new ByteArrayInputStream(this.fromCaller.toByteArray());
            // The whole serialized request is replayed into the session, and its complete reply is
            // buffered before the caller starts reading.
            tunnelSession.reInject(source,sink,true);
            ByteArrayInputStream toCaller = new ByteArrayInputStream(sink.toByteArray());
            return toCaller;
        }
    }

    public void clearState() {
        // Drops the context reference that doRpc stores at the start of each call.
        this.rctx = null;
    }

    /**
     * One factory instance per tunnel class, shared across calls and threads; entries are never
     * removed here.
     */
    private static Map tunnelFactories = Collections.synchronizedMap(new HashMap());

    public Object doRpc (RpcContext rctx) {
        this.rctx = rctx;
        // For example, a URL "tunnel:pkg.NullTunnel/app1" leaves "pkg.NullTunnel/app1", which the
        // split below turns into class "pkg.NullTunnel" and parameter "app1".
        String classAndParam = rctx.getUrlString().substring("tunnel:".length());
        if (logger.isWarningEnabled()) logger.warn(rctx.getObjectSlashMethod() + " ST(c) impl: " + classAndParam);
        int slashAt = classAndParam.indexOf('/');
        String className = classAndParam; // If there's no slash, use classname as-is with null parameter.
        String parameter = null;
        // A slash at index 0 is not taken as a separator, so the whole string is used as the class
        // name with a null parameter.
        if (slashAt > 0) { // <classname>/<parameter>
            className = classAndParam.substring(0,slashAt);
            parameter = classAndParam.substring(slashAt+1);
        }
        SessionTunnel tunnel;
        try {
            Class tunnelClass = Class.forName(className);
            SessionTunnel tunnelFactory = (SessionTunnel)tunnelFactories.get(tunnelClass);
            if (tunnelFactory == null) {
                // Requires a public no-argument constructor. A missing constructor, a class that
                // is not a SessionTunnel, or an exception from getInstance all end in the catch
                // below.
                Constructor constructor = tunnelClass.getConstructor(null);
                tunnelFactory = (SessionTunnel)(constructor.newInstance(null));
                tunnelFactories.put(tunnelClass,tunnelFactory);
            }
            tunnel = tunnelFactory.getInstance(parameter);
        } catch (Exception e) {
            ExceptionUtil.logCatch(e);
            Locale locale = rctx.getSessionForCredentials().getLocale();
            WcmString errMsg = new WcmString (locale,"api.rctunnel.dorpc1","There was a problem instantiating or calling Session tunnel class {0}; exception was {1}",className,e.toString());
            BaseRuntimeException bre = new BaseRuntimeException(errMsg.toString());
            ExceptionUtil.initCause(bre,e);
            throw bre;
        }
        long sourceT1 = 0, sourceT2 = 0, sinkT1 = 0, sinkT2 = 0;
        // The counting wrapper only feeds the write and byte totals logged in the finally block.
        CountingOutputStream sink = new CountingOutputStream(tunnel.getSink());
        try {
            ObjectOutputStream oos = new ObjectOutputStream(sink);
            sinkT1 = System.currentTimeMillis();
            oos.writeObject(rctx);
            // Flushing pushes the object stream's buffered data into the sink before getResponse
            // reads it; without it the tunnel could see a truncated request.
            oos.flush();
            sinkT2 = System.currentTimeMillis();
        } catch (IOException e) {
            ExceptionUtil.logCatch(e);
            Locale locale = rctx.getSessionForCredentials().getLocale();
            WcmString errMsg = new WcmString (locale,"api.rctunnel.dorpc2","There was a problem while writing to the Session tunnel {0}; exception was {1}",className,e.toString());
            BaseRuntimeException bre = new BaseRuntimeException(errMsg.toString());
            ExceptionUtil.initCause(bre,e);
            throw bre;
        } finally {
            // Runs on both success and failure, so counts are logged even for a request that
            // failed partway.
            if (logger.isWarningEnabled()) {
                long time = sinkT2 - sinkT1;
                String s = rctx.getObjectSlashMethod() + " ST(c) Req Writes: " + sink.getWriteCount() + ", Bytes " + sink.getByteCount() + ", Time " + time;
                logger.warn(s);
            }
        }
        // getResponse is called outside the try, so anything it throws reaches the caller
        // unwrapped.
        CountingInputStream source = new CountingInputStream(tunnel.getResponse());
        Object response;
        try {
            ObjectInputStream ois = new ObjectInputStream(source);
            sourceT1 = System.currentTimeMillis();
            response = ois.readObject();
            sourceT2 = System.currentTimeMillis();
        } catch (IOException e) {
            ExceptionUtil.logCatch(e);
            Locale locale = rctx.getSessionForCredentials().getLocale();
            WcmString errMsg = new WcmString (locale,"api.rctunnel.dorpc3","There was a problem while reading from the Session tunnel {0}; exception was {1}",className,e.toString());
            BaseRuntimeException bre = new BaseRuntimeException(errMsg.toString());
            ExceptionUtil.initCause(bre,e);
            throw bre;
        } catch (ClassNotFoundException e) {
            ExceptionUtil.logCatch(e);
            Locale locale = rctx.getSessionForCredentials().getLocale();
            WcmString errMsg = new WcmString (locale,"api.rctunnel.dorpc4","There was an internal problem while reading from the Session tunnel {0}; exception was {1}",className,e.toString());
            BaseRuntimeException bre = new BaseRuntimeException(errMsg.toString());
            ExceptionUtil.initCause(bre,e);
            throw bre;
        } finally {
            if (logger.isWarningEnabled()) {
                long time = sourceT2 - sourceT1;
                String s = rctx.getObjectSlashMethod() + " ST(c) Resp Reads: " + source.getReadCount() + ", Bytes " + source.getByteCount() + ", Time " + time;
                logger.warn(s);
            }
        }
        // A RuntimeException produced on the far side is rethrown unchanged, so callers see the
        // same type they would see locally.
        if (response instanceof RuntimeException) {
            ExceptionUtil.logCatch((RuntimeException)response);
            throw (RuntimeException)response;
        }
        // Any other Throwable, including a checked exception, is wrapped with itself as the cause,
        // because doRpc declares no checked exceptions.
        if (response instanceof Throwable) {
            Throwable t = (Throwable)response;
            ExceptionUtil.logCatch(t);
            Locale locale = rctx.getSessionForCredentials().getLocale();
            WcmString errMsg = new WcmString (locale,"api.rctunnel.dorpc5","There was an internal problem while performing action using a Session tunnel {0}; exception was {1}",className,t.toString());
            BaseRuntimeException bre = new BaseRuntimeException(errMsg.toString());
            ExceptionUtil.initCause(bre,t);
            throw bre;
        }
        // Any non-Throwable object, including null, is the call's result.
        return response;
    }
}
