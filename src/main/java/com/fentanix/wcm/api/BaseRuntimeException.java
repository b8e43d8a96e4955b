package com.fentanix.wcm.api;

import com.fentanix.wcm.api.impl.Logger;

/**
 * <p/>
 * Base class for all runtime exceptions thrown by the ECM Web Services API.
 */
public class BaseRuntimeException extends RuntimeException {
    /**
     * <p/>
     * Default constructor for BaseRuntimeException; also logs the error if configured to do so.
     */
    public BaseRuntimeException() {
        // Logging happens on every construction, thrown or not, and only if error logging is
        // enabled.
        super();
        logMe();
    }

    /**
     * Construct a BaseRuntimeException for the given reason; also logs the error if configured to do so.
     *
     * @param reason the reason for the error
     */
    public BaseRuntimeException(String reason) {
        super(reason);
        logMe();
    }

    /**
     * Construct a BaseRuntimeException for the given reason; also logs the error if configured to do so.
     *
     * @param reason    the reason for the error
     * @param faultCode the EngineRuntimeException fault code mirrored in the BaseRuntimeException
     */
    public BaseRuntimeException(String reason, int faultCode) {
        this(reason);
        // This is set only after this(reason) has logged, so the log entry never carries the fault
        // code.
        this.faultCode = faultCode;
    }

    /**
     * Construct a BaseRuntimeException for the given reason; also logs the error if configured to do so.
     *
     * @param reason    the reason for the error
     * @param faultCode the EngineRuntimeException fault code mirrored in the BaseRuntimeException
     */
    public BaseRuntimeException(String reason, Integer faultCode) {
        // A null faultCode throws NullPointerException on unboxing.
        this(reason, faultCode.intValue());
    }

    /**
     * Return the fault code of the BaseRuntimeException (0 by default).
     *
     * @return the error code defined in EngineRuntimeException
     */
    public int getFaultCode() {
        return this.faultCode;
    }

    /**
     * Set the fault code for this BaseRuntimeException.
     *
     * @param fc the fault code to be set
     */
    public void setFaultCode(int fc) {
        this.faultCode = fc;
    }

    /**
     * Return a string representation of the BaseRuntimeException; the fault code is not included.
     *
     * @return Formatted string of the exception
     */
    @Override
    public String toString() {
        // Unlike BaseException, this never appends the fault code; callers must read it through
        // getFaultCode.
        return super.toString();
    }

    /**
     * Zero is the default when no code is given; toString here ignores it either way.
     */
    private int faultCode = 0;

    /*
     * logMe() in the constructors will only log ECM Web Services API exceptions, not
     * user-defined exceptions
     */
    private static String packageName;
    static {
        Package pkg = BaseRuntimeException.class.getPackage();
        // getPackage can return null under some class loaders. The fallback literal must match
        // this file's package declaration.
        if (pkg != null) {
            packageName = pkg.getName();
        } else {
            packageName = "com.fentanix.wcm.api";
        }
    }

    private void logMe() {
        Class eClass = this.getClass();
        // This is a prefix test on the runtime class: subclasses declared in other packages are
        // not logged, while subpackages are.
        if (eClass.getName().startsWith(packageName)) {
            Logger logger = Logger.getLogger(eClass);
            if (logger.isErrorEnabled()) {
                // This runs during construction, so a subclass getMessage override sees its own
                // fields still unset.
                logger.error( BaseRuntimeException.class.getName() + ".", "[throw] " + this.getMessage(), this);
            }
        }
    }
}
