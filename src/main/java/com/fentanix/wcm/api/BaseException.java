package com.fentanix.wcm.api;

import com.fentanix.wcm.api.impl.Logger;

/**
 * <p/>
 * Base class for all checked exceptions thrown by the ECM Web Services API.
 */
public class BaseException extends Exception {
    /**
     * <p/>
     * Default constructor for BaseException; also logs the error if configured to do so.
     */
    public BaseException() {
        super();
        // Logging runs after super(reason), so getMessage already returns the reason. It happens
        // on every construction, whether or not the exception is thrown.
        logMe();
    }

    /**
     * Construct a BaseException for the given reason; also logs the error if configured to do so.
     *
     * @param reason the reason for the error
     */
    public BaseException(String reason) {
        super(reason);
        logMe();
    }

    /**
     * Construct a BaseException for the given reason; also logs the error if configured to do so.
     *
     * @param reason    the reason for the error
     * @param faultCode the EngineRuntimeException fault code mirrored in the BaseException
     */
    public BaseException(String reason, int faultCode) {
        this(reason);
        // This is set only after this(reason) has logged, so the log entry never carries the fault
        // code.
        this.faultCode = faultCode;
    }

    /**
     * Construct a BaseException for the given reason; also logs the error if configured to do so.
     *
     * @param reason    the reason for the error
     * @param faultCode the EngineRuntimeException fault code mirrored in the BaseException
     */
    public BaseException(String reason, Integer faultCode) {
        // A null faultCode throws NullPointerException on unboxing.
        this(reason, faultCode.intValue());
    }

    /**
     * Return the fault code of the BaseException (0 by default).
     *
     * @return the error code defined in EngineRuntimeException
     */
    public int getFaultCode() {
        return this.faultCode;
    }

    /**
     * Set the fault code for this BaseException.
     *
     * @param fc the fault code to be set
     */
    public void setFaultCode(int fc) {
        this.faultCode = fc;
    }

    /**
     * Return a formatted string of the BaseException with fault code information.
     *
     * @return Formatted string of the exception
     */
    @Override
    public String toString() {
        String s = super.toString();
        // Zero means "no code" and appends nothing. For example, 418 appears as " [Code=1a2]" and
        // -1 as " [Code=ffffffff]".
        if (faultCode != 0) {
            s += " [Code=" + Integer.toHexString(faultCode) + "]";
        }
        return s;
    }

    /**
     * Zero is the value that toString treats as "no fault code".
     */
    private int faultCode = 0;

    /*
     * logMe() in the constructors will only log ECM Web Services API exceptions, not
     * user-defined exceptions
     */
    private static String packageName;
    static {
        Package pkg = BaseException.class.getPackage();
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
        // This is a prefix test on the runtime class, so subclasses declared in other packages are
        // skipped, while subpackages such as impl are logged.
        if (eClass.getName().startsWith(packageName)) {
            Logger logger = Logger.getLogger(eClass);
            if (logger.isErrorEnabled()) {
                // This runs inside the constructor, so a subclass that overrides getMessage sees
                // its own fields still unset.
                logger.error(BaseException.class.getName() + ".", "[throw] " + this.getMessage(), this);
            }
        }
    }
}
