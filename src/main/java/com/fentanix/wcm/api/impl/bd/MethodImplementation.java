package com.fentanix.wcm.api.impl.bd;

import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.WcmString;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for the per-method implementations. Subclasses are looked up by name in this package
 * and must have a public constructor taking a single Logger. Only a public constructor is found by
 * getConstructor.
 */
public abstract class MethodImplementation {

    /**
     * Introspection method naming the author of this method conversion.
     * It applies to the method itself, not to an invocation of the method.
     */
    protected abstract String conversionAuthor();

    /**
     * This method provides an estimate for the number of trips to an object store
     * that a single call to this method might be expected to incur.
     * <p>This is introspection method, but note that its value <i>might</i>
     * vary from invocation to invocation, so the value returned should be 
     * treated as an estimate.
     */
    protected abstract int tripsPerCall();
    
    /**
     * This method provides a text comment qualifying the number of trips for the 
     * method.  A null or zero-length return value means "no comment".
     */
    protected abstract String tripsPerCallComment();

    /**
     * This method provides an estimate for the number of trips to an object store
     * that a single call to this method might be expected to incur <i>per
     * result item</i>.
     * <p>This is introspection method, but note that its value <i>might</i>
     * vary from invocation to invocation, so the value returned should be 
     * treated as an estimate.
     */
    protected abstract int tripsPerResultItem();

    /**
     * This method provides a text comment qualifying the number of trips for 
     * any results for the method.  A null or zero-length return value means 
     * "no comment".
     */
    protected abstract String tripsPerResultItemComment();

    /**
     * This method indicates whether the method prefers remote venue, supposing the 
     * question were posed as part of a 50/50 tie.
     */
    protected abstract boolean prefersRemoteVenue();
    
    /**
     * This method indicates whether the method <i><b>strongly</b></i> prefers 
     * remote venue, such that -- if asked -- such an object will <i><b>always</b></i> return true. 
     * <p>Note that if a given method does <i><b>not</b></i> strongly prefer remote venue,
     * then it does not necessarily mean that it strongly prefers <i>local</i> venue --
     * it might also be one of those methods that doesn't care one way or the other.
     */
    protected abstract boolean stronglyPrefersRemoteVenue();

    /**
     * Performs the method, leaving any response on the context.
     * @param mctx the context of the call
     */
    protected abstract void execute(MiContext mctx);

    
    
    
    /**
     * Caches resolved classes under the full name "ZMI_<object>_<method>". Entries are never
     * removed, and failed lookups are not stored.
     */
    private final static Map miMap = Collections.synchronizedMap(new HashMap());
    protected final Logger logger;
    protected MethodImplementation(Logger logger) {
        this.logger = logger;
    }

    private static String packageName;
    
    /**
     * This is the constructor signature every implementation class must declare. createAndCall
     * passes exactly one argument to match it.
     */
    private static Class[] consTypes;

    static {
        Package pkg = MethodImplementation.class.getPackage();
        if (pkg != null) {
            packageName = pkg.getName();
        } else {
            // Should never happen, but if it does...
            packageName = "com.fentanix.wcm.api.impl.bd";
        }
        
        // Logger
        consTypes = new Class[] { Logger.class };
    }
    
    /**
     * The specific class is tried first, then one shared by all objects. For object "Document" and
     * method "getContent", it tries ZMI_Document_getContent and then ZMI_getContent. If neither
     * exists, the exception for the specific name is thrown.
     */
    public final static Class findImplementingClass (String object, String method) 
        throws ClassNotFoundException
    {
        final String fullName = "ZMI_" + object + "_" + method;
        final String wildName = "ZMI_" + method;
        
        // See if we've already got it.
        Class theClass = (Class) miMap.get(fullName);
        
        if (theClass != null) {
            // yup
            return theClass;
        }
        
        try {
            theClass = Class.forName(packageName + "." + fullName);
        } catch (ClassNotFoundException efull) {
            try {
                theClass = Class.forName(packageName + "." + wildName);
            } catch (ClassNotFoundException ewild) {
                // Neither name was found; report the failure for the full name.
                throw (ClassNotFoundException) 
                      (ExceptionUtil.logMe(efull));
            }
        }
        
        // The class is stored under the full name even when the wildcard class was found. Later
        // calls for the same object and method then skip both forName lookups.
        miMap.put(fullName, theClass);
        return theClass;
        
    }

    /**
     * A new instance is built for every call, and instances are never reused. Constructor failures
     * become an IllegalStateException with a localized message and the original cause. Exceptions
     * thrown by execute propagate unwrapped.
     */
    protected static void createAndCall (Class miClass, Logger logger, MiContext mctx) {
        Constructor cons = null;
        
        // Get constructor
        try {
            cons = miClass.getConstructor(consTypes);
        } catch (NoSuchMethodException e) {
            Locale locale = mctx.rctx.getSessionForCredentials().getLocale();
            String miClassName = miClass.getName();
            IllegalStateException ie = new IllegalStateException(
                    WcmString.localize(locale, "api.MethodImplementation.createAndCall1", 
                            "No constructor: {0}", miClassName));
            ExceptionUtil.initCause(ie, e);
            throw ie;
        }
        
        Object[] consParms = new Object [] 
                { 
                            logger,        //  1. Logger  
                };

        // Construct an instance of the method implementation class
        MethodImplementation miInstance = null;
        try {
           // Catching Exception also covers an exception thrown inside the constructor itself,
           // which arrives wrapped by newInstance.
           miInstance = (MethodImplementation) cons.newInstance(consParms);
        } catch (Exception e) {
            Locale locale = mctx.rctx.getSessionForCredentials().getLocale();
            String miClassName = miClass.getName();
            IllegalStateException ie = new IllegalStateException(
                    WcmString.localize(locale, "api.MethodImplementation.createAndCall2", 
                            "Couldn't instantiate: {0}", miClassName));
            ExceptionUtil.initCause(ie, e);
            throw ie;
        } 

        // Do the work of the call, allowing the implementation to create a response available later.
        // (The MI instance has access to the RPC object, which includes state for the session, the
        // parameters, etc.)
        miInstance.execute(mctx);
        
        // Return is void; the response is picked up from the context later.
    }




    
}
