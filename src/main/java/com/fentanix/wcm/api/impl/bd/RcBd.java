/*
 * Runs one remote call: it picks the method implementation class for the target object and method,
 * builds a MiContext around a domain and connection, and executes it under a user context chosen
 * from the JAAS configuration name, returning whatever response the implementation left on the
 * context. Per-session state (SomeBdState, kept on the session's bdMemory) caches the JAAS Subject
 * and counts successful calls made with it. If an authentication-related engine error follows at
 * least one success, the cache is dropped and the call is repeated once. doRpc stores the RPC
 * context on the instance because the URL parsing reads it from there.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.UserContext;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.RcImplementation;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.WcmString;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.Vector;

import javax.security.auth.Subject;

public class RcBd extends RcImplementation {

    // Index of the server URI among the configured targets.
    private final static int TARGET_DAPHNE_URI = 0;
    
    public RcBd(Logger logger) {
        super(logger);
    }
    

    /**
     * Drops the context stored by the last doRpc.
     */
    @Override
    public void clearState() {
        this.rctx = null;
    }

    /**
     * Engine codes that trigger a transparent Subject refresh; they are compared to the thrown
     * code by reference.
     */
    private final static ExceptionCode [] AUTH_RELATED_CODES = 
        new ExceptionCode[]
            {
                ExceptionCode.E_NOT_AUTHENTICATED,
                ExceptionCode.SECURITY_ANONYMOUS_DISALLOWED,
                ExceptionCode.SECURITY_INVALID_CREDENTIALS,
                ExceptionCode.PASSWORD_IS_EMPTY_ERROR
            };
    
    /**
     * No surrounding batch, so the call gets its own connection.
     */
    @Override
    public Object doRpc(RpcContext rctx) {
        return doRpc(rctx, null);
    }
    
    /**
     * Performs the call through its method implementation class, either
     * inside the surrounding batch context or on a new connection.
     */
    public Object doRpc(RpcContext rctx, MiContext surround) {
        // Must be set before parseConfiguredTargets, which reads the URL from this field.
        this.rctx = rctx;
        
        // For example, "cemp:uriA uriB" becomes ["uriA", "uriB"]; only element 0 is used, as the
        // server URI.
        Vector targetStrings = parseConfiguredTargets();
        
        final Class implementingClass;
        try {
            // Lookup failure becomes an unchecked BaseRuntimeException keeping the original as
            // cause.
            implementingClass = MethodImplementation.findImplementingClass(
                    rctx.getTargetObject(), 
                    rctx.getTargetMethod());
        } catch (ClassNotFoundException e) {
            BaseRuntimeException bre = new BaseRuntimeException(e.toString());
            ExceptionUtil.initCause(bre, e);
            throw bre;
        }

        // We squirrel away some stuff on the client-side (in the session, in this case)
        SessionImpl sessionForCredentials = rctx.getSessionForCredentials();
        
        // Null on the first call for a session and after retryWithFreshSubject clears it.
        SomeBdState ss = (SomeBdState) sessionForCredentials.bdMemory;
        
        if (ss == null) {
            // Freshen it.
            ss = new SomeBdState();
            ss.freshenSession(sessionForCredentials);
            sessionForCredentials.bdMemory = ss;
        }
        
        // We use the object identity hash code to detect the object identity of the
        // session, and the tick to detect staleness of the session.
        if (System.identityHashCode(ss.getSession()) != System.identityHashCode(sessionForCredentials) ||
                ss.getTick() != sessionForCredentials.getTick()
        ) {
            // A different session object or a changed tick means the cached state is stale;
            // freshenSession also drops the cached Subject so a new one is created below.
            ss.freshenSession(sessionForCredentials);
        }
        
        try {
            final String uriString = (String) targetStrings.get(TARGET_DAPHNE_URI);
            final String jaasConfigName = getJaasConfigName(sessionForCredentials);
            
            // In a batch, the surrounding context's domain and its connection are reused;
            // otherwise a new connection is opened that does not join a transaction, and the
            // domain is fetched with a null name.
            final boolean isInBatch = surround != null;
            final Domain domain;
            final Connection con;
            
            if (isInBatch) {
                
                domain = surround.getDomain();
                con = domain.getConnection();
                
            } else {
                
                con = Factory.Connection.getConnection(uriString);
                con.setParameter(ConfigurationParameter.CONNECTION_PARTICIPATES_IN_TRANSACTION, Boolean.FALSE);
                
                domain = Factory.Domain.getInstance(con, null);
            }
        
            // Read from a system property once per class load and shared by every session; may be
            // null.
            String apn = ss.getAppIdPropertyName();
            
            MiContext mctx = new MiContext(rctx, domain, apn, this);
            
            // The user context is set up for the call and restored
            // afterwards, also when an exception is thrown.
 
            final UserContext origUC = UserContext.get();            
            // Saved so the explicit-subject branch can put the thread's locale back afterwards.
            final Locale origLocale = origUC.getLocale();
            final Locale rpcLocale = rctx.getSessionForCredentials().getLocale();
            
            /* ================================================================
             * This takes care of some degenerate cases
             ================================================================ */
            
            final boolean forceAmbientJaas = "!".equals(jaasConfigName);    
            // Mode by name: in a batch or with "!!", the current user context is used unchanged;
            // outside a batch, "!" installs a fresh UserContext; any other name, including null,
            // pushes the cached Subject.
            final boolean allowAmbientJaas = "!!".equals(jaasConfigName);
            final boolean explicitSubject = !isInBatch && !forceAmbientJaas && !allowAmbientJaas;
            
            /* ================================================================
             * If we're running inline or allowing the ambient JAAS context,
             * then the current user context is used as it is.
             ================================================================ */
            if (isInBatch || allowAmbientJaas) { // Inline
                
                return performMethodAndGetResponse(implementingClass, mctx);
                
            } else if (explicitSubject) { 
                
                Subject ssSubject = ss.getSubject();
                
                // Created lazily from the session's userid and password with the JAAS name, then
                // cached on the session state for later calls.
                if (ssSubject == null) {
                    // Create and cache
                    createAndCacheSubject(ss, jaasConfigName, con);
                    ssSubject = ss.getSubject();
                }
                
                try {                    
                    // Set thread locale to remote locale for method execution.
                    origUC.setLocale(rpcLocale);
                    // Locale is set before the push; the finally block pops the subject and
                    // restores the original locale whether or not the method throws.
                    origUC.pushSubject(ssSubject);
                    Object response = performMethodAndGetResponse(implementingClass, mctx);
                    // Counted only after the implementation returns normally; a nonzero count is
                    // what allows the auth retry below.
                    ss.anotherSuccess();
                    return response;
                } finally {              
                    // Remove our subject
                    origUC.popSubject();
                    origUC.setLocale(origLocale);
                }
                
            } else if (!forceAmbientJaas) { // Not explicit and not ambient JAAS...
                
                Locale locale =  rpcLocale;
                BaseRuntimeException xre = 
                    new BaseRuntimeException(
                            WcmString.localize(locale, "api.rcbd.authtype", 
                                    "Authentication ambiguity.  JAAS: ''{0}''")
                    );
                
                throw xre;
                
            } else { // Inline and ambient JAAS...
                UserContext rpcUC;
                rpcUC = new UserContext();
                // A new UserContext replaces the thread's one for the call, and the original is
                // reinstated in the finally block.
                UserContext.set(rpcUC);
                try {
                    // Set thread locale to remote locale for method execution.
                    rpcUC.setLocale(rpcLocale);
                    return performMethodAndGetResponse(implementingClass, mctx);
                } finally {
                    UserContext.set(origUC);                    
                }
            }
            
        } catch (EngineRuntimeException e) {
            
            // A subject that has worked before may have expired; retry once with a fresh one.
            if (ss != null && ss.getSubject() != null && ss.getSuccessCount() > 0) {
                // Retry only for a cached Subject that has already succeeded, so a first-time
                // credentials failure is reported rather than retried. The retried call starts
                // with a new Subject whose count is zero, so a second auth failure there goes
                // straight to the throw below.
                ExceptionCode thrownCode = e.getExceptionCode();
                for (int ii = 0; ii < AUTH_RELATED_CODES.length; ii++) {
                    ExceptionCode thisCode = AUTH_RELATED_CODES [ii];
                    if (thrownCode == thisCode) {
                        if (logger.isWarningEnabled()) {
                            logger.warn("Transparent Subject refresh"
                                    + ", user '" + ss.getSession().getKeyword("userid") 
                                    + "', ExceptionCode." + thrownCode.getKey());
                        }
                        return retryWithFreshSubject(rctx, surround, sessionForCredentials);
                    }
                }
            }

            // We can only get here if the original exception was not auth-
            // related or was otherwise resistant to recovery.
            throw maybeSpecificExceptionFor3xURI(rctx, sessionForCredentials, e);
        } catch (RuntimeException rex) {
            // Any other runtime exception is logged and rethrown unchanged.
            ExceptionUtil.logCatch(rex);
            throw rex;
        }
        
    }

    private Object retryWithFreshSubject(RpcContext rctx, 
            MiContext surround, 
            SessionImpl sessionForCredentials) {
        
        // Clearing the cache makes the nested doRpc build new session state and a new Subject,
        // with a success count of zero.
        sessionForCredentials.bdMemory = null;
        
        // This is now safe (non-recursive, one-level), since bdMemory has been cleared...
        
        return doRpc(rctx, surround);
    }

    private void createAndCacheSubject(SomeBdState ss, 
            String jaasConfigName, 
            Connection con) {
        
        SessionImpl ssSession = ss.getSession();
        
        String userid = ssSession.getKeyword("userid");
        String passwd = ssSession.getKeyword("password");
        
        final Subject subject;
        
        try {
            // Engine exceptions pass through unchanged; any other failure is wrapped in
            // IllegalStateException with the original as cause.
            subject = 
                UserContext.createSubject(con, 
                        userid,
                        passwd,
                        jaasConfigName);
        } catch (EngineRuntimeException ere) {
            throw ere;
        } catch (Exception e) {
            IllegalStateException ise = new IllegalStateException(e.toString());
            ExceptionUtil.initCause(ise, e);
            throw ise;
        }
        
        // setSubject also resets the success count to zero.
        ss.setSubject(subject);
                
    }

    /**
     * Returns null if the implementation never set a response.
     */
    private Object performMethodAndGetResponse(
            final Class implementingClass, 
            MiContext mctx) 
    {
        // Call conversion implementation of method
        
        MethodImplementation.createAndCall(implementingClass, logger, mctx);
        // void return, response is in the MiContext
        return mctx.getResponse();

    }

    /**
     * Logs the engine exception and converts it through FaultHelper. For an API_INVALID_URI code,
     * it checks the session's main, download and upload URLs in that order for "dll" and throws a
     * localized message naming the first lowercased match. Otherwise it returns the converted
     * exception for the caller to throw.
     */
    private RuntimeException maybeSpecificExceptionFor3xURI(
            RpcContext rctx, 
            SessionImpl sessionForCredentials, 
            EngineRuntimeException e) 
    {
        ExceptionUtil.logCatch(e);
        
        RuntimeException re = FaultHelper.convertDStack(rctx, e);
        
        ExceptionUtil.initCause(re, e);
        
        if (e.getExceptionCode().getKey().matches("API_INVALID_URI")) {
            // There might be a DLL... search for it...
            
            String invalidUrl = null;
            
            String lowerUrl = sessionForCredentials.getRemoteServerUrl().toLowerCase();
            String lowerDwnUrl = sessionForCredentials.getRemoteServerDownloadUrl().toLowerCase();
            String lowerUpUrl = sessionForCredentials.getRemoteServerUploadUrl().toLowerCase();
            
            if (lowerUrl.lastIndexOf("dll") > -1) {
                invalidUrl = lowerUrl;
            } else if (lowerDwnUrl.lastIndexOf("dll") > -1) {
                invalidUrl = lowerDwnUrl;
            } else if (lowerUpUrl.lastIndexOf("dll") > -1){
                invalidUrl = lowerUpUrl;            
            }
            
            if (invalidUrl != null) {
                Locale locale = rctx.getSessionForCredentials().getLocale();
                BaseRuntimeException xre = 
                    new BaseRuntimeException(
                            WcmString.localize(locale, "api.rcbd.doRPC", 
                                    "Attempting to connect to a CEMP 4.x system using an 3.x formatted ({0}) URL, use a CEMP formatted URL instead.  Exception: {1}", 
                                    invalidUrl, re)
                    );
                throw xre;
            }
            
        }
        return re;
    }

    
    /**
     * Reads the configuration item only when the test returns zero or more; any exception while
     * reading leaves the result null, which selects explicit-credential authentication.
     */
    private String getJaasConfigName(SessionImpl sess) {
        String jaasConfigName = null;
        int hasValue = sess.testConfigItemValue("JAASConfigurationName", null);
        try {
            if (hasValue >= 0) {
                jaasConfigName = sess.getConfigItemValue("JAASConfigurationName", null, null);
                logger.debug("JAASConfigurationName=" + jaasConfigName);
            }
        } catch (Exception e) {
            // Ignored; no configuration name is used.
        }
        
        // Can be null at this point, which implies the form of auth
        // using credentials.
        return jaasConfigName;
    }
    
    /**
     * Strips a case-insensitive "cemp:" prefix and splits on spaces, skipping repeated ones. A
     * trailing space yields an empty last target: "a b " gives "a", then tail "b " gives "b", then
     * tail "" is added, so the result is ["a", "b", ""].
     */
    private Vector parseConfiguredTargets() {
        
        String wholeThing = rctx.getUrlString();
        
        if (wholeThing.toLowerCase().startsWith("cemp:")) {
            wholeThing = wholeThing.substring("cemp:".length());
        }
        
        String tail = wholeThing;
        final Vector targets = new Vector();
        
        while (true) {
            
            // Skip leading spaces.
            while (tail.length() > 0 && tail.charAt(0) == ' ') {
                tail = tail.substring(1);
            }
            
            int firstSpaceAt = tail.indexOf(' ');
            
            if (firstSpaceAt < 0) {
                // Last target.
                targets.add(tail);
                break;
            }
            
            String target = tail.substring(0, firstSpaceAt);
            targets.add(target);
            tail = tail.substring(firstSpaceAt + 1);
        }
        
        return targets;
    }

    /**
     * Per-session Subject, tick and success count, next to static application-id fields shared by
     * all instances.
     */
    private static class SomeBdState {
        private void freshenSession(SessionImpl sessionForCredentials) {
            session = sessionForCredentials;
            tick = session.getTick();
            subject = null;
        }
        private static String appIdPropertyName;
        private static boolean lookedForAppIdThing;
        static {
            appIdPropertyName = null;
            lookedForAppIdThing = false;
        }
                
        // Session-specific fields
        private long tick;
        private Subject subject;
        private SessionImpl session;

        /**
         * Looks once per class load; the flag is set in finally, so a failing or null lookup is
         * not repeated and null is returned from then on.
         */
        private String getAppIdPropertyName() {
            
            // If we haven't looked at this thing before...
            
            if(!lookedForAppIdThing) {
                try {
                    appIdPropertyName = getPrivilegedAPN();
                } catch (Exception e) {
                    // Leave the property name unset.
                } finally {
                    lookedForAppIdThing = true;
                }
            }
            return appIdPropertyName;
        }
        private long getTick() {
            return tick;
        }
        private Subject getSubject() {
            return subject;
        }
        private void setSubject(Subject subject) {
            this.subject = subject;
            this.successCount = 0;
        }
        private SessionImpl getSession() {
            return session;
        }
        private int successCount = 0;
        private int getSuccessCount() {
            return successCount;
        }
        private void anotherSuccess() {
            ++successCount;
        }
        /**
         * Reads the property inside doPrivileged so the read is checked against this code's
         * permissions rather than its callers'.
         */
        private static final String getPrivilegedAPN()
        {            
            Object o = AccessController.doPrivileged (
                    new PrivilegedAction()  {
                        public Object run() {
                            return System.getProperty("FileNetP8.appid.propertyname");
                        }
                    }
            );                
            return (String)o;
        }

    }
}
