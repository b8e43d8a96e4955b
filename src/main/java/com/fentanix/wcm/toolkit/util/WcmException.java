package com.fentanix.wcm.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

/**
 * The message is looked up by key whenever it is shown and then formatted with args. The English
 * text given to the constructor is the fallback when no resource is found.
 */
public class WcmException extends Exception implements Serializable
{
    public static final WcmString rootException = new WcmString("toolkit.WcmException.rootException", 
                                                                "\n\nRoot Exception:\n");

    /** Status used when creating a WcmException that should be displayed as an error. */
    public static final int STATUS_ERROR   = 0;
    /** Status used when creating a WcmException that should be displayed as a warning. */
    public static final int STATUS_WARNING = 1;
    
    
    protected String key = null;
    protected Object[] args = null;
    protected Locale defaultLocale = null;
    /**
     * New exceptions are errors unless setStatus changes this. Any int is accepted.
     */
    protected int  status  = STATUS_ERROR;
    protected String returnUrl = null;          // Optional URL to return to for immediate processing of this problem.
    protected Throwable targetException = null;        // Optional.

    /**
     * When given a resource key and an English string,
     * this creates a new WcmException. The
     * parameters that the string needs
     * are stored in args. If there are none then args
     * is null as well.
     * <p>
     * If args is non-null, then it is evaluated in toString
     * as a MessageFormat and it replaces some tokens inside of
     * the looked-up string.
     */
    public WcmException(String aKey, String engString) {
    	// The English text is kept as the Throwable message. toString reads it through
    	// super.getMessage(), because getMessage is overridden.
    	super(engString);
    	configureException(null, aKey, null);
	}

    public WcmException(String aKey, String engString, Object arg0) {
    	super(engString);
    	configureException(null, aKey, new Object[] {arg0});
	}

    public WcmException(String aKey, String engString, Object arg0, Object arg1) {
    	super(engString);
    	configureException(null, aKey, new Object[] {arg0, arg1});
	}

    public WcmException(String aKey, String engString, Object arg0, Object arg1, Object arg2) {
    	super(engString);
    	configureException(null, aKey, new Object[] {arg0, arg1, arg2});
    }

    public WcmException(String aKey, String engString, Object[] arguments) {
    	super(engString);
    	configureException(null, aKey, arguments);
    }

    public WcmException(Locale locale, String aKey, String engString) {
    	super(engString);
    	configureException(locale, aKey, null);
	}

    public WcmException(Locale locale, String aKey, String engString, Object arg0) {
    	super(engString);
    	configureException(locale, aKey, new Object [] {arg0});
    }

    public WcmException(Locale locale, String aKey, String engString, Object arg0, Object arg1) {
    	super(engString);
    	configureException(locale, aKey, new Object [] {arg0, arg1});
    }

    public WcmException(Locale locale, String aKey, String engString, Object arg0, Object arg1, Object arg2) {
    	super(engString);
    	configureException(locale, aKey, new Object [] {arg0, arg1, arg2});
    }

    public WcmException(Locale locale, String aKey, String engString, Object[] arguments) {
    	super(engString);
    	configureException(locale, aKey, arguments);
    }

    /**
     * Several constructors call this common block of code.
     * Both the key and args are retained for later
     * lookup inside toString.
     * @param locale default locale for the message, may be null
     * @param aKey exceptionResource key into a hash table
     * @param arguments null or some set of parameters
     */
    private void configureException (Locale locale, String aKey, Object [] arguments) {
        defaultLocale = locale;
        key = aKey;
        args = arguments;
    }
    
    public static String getLocalizedMessage(Locale locale, Throwable t)
    {
        // For other throwables the locale is ignored, and their own localized message is returned.
        return (t instanceof WcmException) ? ((WcmException)t).toString(locale) : t.getLocalizedMessage();
    }

    /**
     * This returns the summary of the exception including
     * parameters. It is the same as getMessage.
     * It also looks up the exception in
     * a resource bundle for translation.
     */
    public String toString()
    {
    	return toString(null);
    }

    public String toString(Locale locale)
    {
        // An explicit locale wins. Otherwise the locale given at construction is used, which may
        // be null.
        locale = locale == null ? defaultLocale : locale;
    	String result = WcmStringResources.getExceptionResource(locale, key, super.getMessage());
    	// Formatting runs even when args is null. Then placeholders such as {0} stay as written,
    	// and a single quote must be doubled to appear.
    	result = MessageFormat.format(result, args);

    	return result;
    }

    /**
     * This returns the summary of the exception including
     * paramameters.
     * For WcmException toString and getMessage are the
     * same.
     */
    public String getMessage() {
    	// Returns the localized, formatted text rather than the raw English. This is why
    	// toString(Locale) must not call getMessage.
    	return toString();
	}

    /**
     * This returns the summary of the exception including
     * paramameters.
     * For WcmException getLocalizedMessage is the same as getMessage which is the same as toString.
     */
    public String getLocalizedMessage() {
        return toString();
    }
    
    /**
     * Return the key used in a lookup of the exception
     * summary in the resource bundle.
     */
    public String getKey() {
        return key;
    }

    /**
     * Return the status of the exception.  One of 
     * WcmException::STATUS_ERROR or WcmException::STATUS_WARNING, or 
     * some non-standard value.
     */
    public int getStatus() {
        return  status;
    }

    /**
     * Set the status of the exception.  Use this to categorize the 
     * exception for later use.  Currently, the standard values are
     * WcmException::STATUS_ERROR and WcmException::STATUS_WARNING, but may 
     * be any integer value.
     */
    public void setStatus(int value) {
        status = value;
    }

    /**
     * Return the underlying Throwable that was wrapped by this exception.  
     * May be <code>null</code>.
     */
    public Throwable getTargetException() {
        return targetException;
    }

    /**
     * Set the underlying Throwable that was wrapped by this exception.  
     */
    public void setTargetException(Throwable value) {
        targetException = value;
    }
    
    /**
     * Return the "return URL" for this exception.  Used to 
     * return to some page to process this exception.  May be 
     * <code>null</code>.
     */
    public String getReturnUrl() {
        return returnUrl;
    }

    /**
     * Set the "return URL" for this exception.  Used to 
     * return to some page to process this exception.
     */
    public void setReturnUrl(String value) {
        returnUrl = value;
    }

    /**
     * Prints out a summary of this exception
     */
    public void printStackTrace() {
        // The wrapped exception's trace follows this one, separated by the rootException text. It
        // is set only through setTargetException.
        super.printStackTrace(System.err);
        if (targetException != null) {
            System.err.print(rootException.toString());
            targetException.printStackTrace();
        }
    }

    /**
     * Prints out a summary of this exception
     */
    public void printStackTrace(PrintStream printStream) {
        super.printStackTrace(printStream);
        if (targetException != null) {
            printStream.print(rootException.toString());
            targetException.printStackTrace(printStream);
        }
    }

    /**
     * Prints out a summary of this exception
     */
    public void printStackTrace(PrintWriter printWriter) {
        super.printStackTrace(printWriter);
        if (targetException != null) {
            printWriter.print(rootException.toString());
            targetException.printStackTrace(printWriter);
        }
    }

    /**
     * This static method is used to load resources from this or
     * any other package.
     * The resource must be .prb's (properties file).
     * @param in stream of the resource to load
     */
    public static void loadResource(InputStream in) throws IOException {
        WcmStringResources.addLegacyPRB(true, in);
    }
    public static void loadResource(Map m) {
        WcmStringResources.addLegacyPRB(true, m);
    }
}
