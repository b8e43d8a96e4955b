package com.fentanix.wcm.api.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

/**
 * This exception supports multiple locales
 *
 */
public class WcmException extends Exception implements Serializable {
	/**
	 * The locale of this header is fixed when the class is initialized, not taken from each
	 * exception.
	 */
	public static final WcmString rootException = new WcmString(Locale.getDefault(), "WcmException.rootException", "\n\nRoot Exception:\n");

	public static final int STATUS_ERROR   = 0;
	public static final int STATUS_WARNING = 1;

	/**
	 * Create the object
	 *
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 */
	public WcmException(String aKey, String engString) {
		// engString becomes the superclass message, which toString(Locale) passes to the resource
		// lookup along with the key.
		super(engString);
		configureException(null, aKey, null);
	}

	/**
	 * Create the object
	 *
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arg0        First argument to substitute
	 */
	public WcmException(String aKey, String engString, Object arg0) {
		super(engString);
		configureException(null, aKey, new Object [] {arg0});
	}

	/**
	 * Create the object
	 *
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arg0        First argument to substitute
	 * @param  arg1        Second argument to substitute
	 */
	public WcmException(String aKey, String engString, Object arg0, Object arg1) {
		super(engString);
		configureException(null, aKey, new Object [] {arg0, arg1});
	}

	/**
	 * Create the object
	 *
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arg0        First argument to substitute
	 * @param  arg1        Second argument to substitute
	 * @param  arg2        Third argument to substitute
	 */
	public WcmException(String aKey, String engString, Object arg0, Object arg1, Object arg2) {
		super(engString);
		configureException(null, aKey, new Object [] {arg0, arg1, arg2});
	}

	/**
	 * Create the object
	 *
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arguments   Array of args to substitute
	 */
	public WcmException(String aKey, String engString, Object [] arguments) {
		super(engString);
		configureException(null, aKey, arguments);
	}

	/**
	 * Create the object
	 *
	 * @param  locale      The default locale
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 */
	public WcmException(Locale locale, String aKey, String engString) {
		super(engString);
		configureException(locale, aKey, null);
	}

	/**
	 * Create the object
	 *
	 * @param  locale      The default locale
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arg0        First argument to substitute
	 */
	public WcmException(Locale locale, String aKey, String engString, Object arg0) {
		super(engString);
		configureException(locale, aKey, new Object [] {arg0});
	}

	/**
	 * Create the object
	 *
	 * @param  locale      The default locale
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arg0        First argument to substitute
	 * @param  arg1        Second argument to substitute
	 */
	public WcmException(Locale locale, String aKey, String engString, Object arg0, Object arg1) {
		super(engString);
		configureException(locale, aKey, new Object [] {arg0, arg1});
	}

	/**
	 * Create the object
	 *
	 * @param  locale      The default locale
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arg0        First argument to substitute
	 * @param  arg1        Second argument to substitute
	 * @param  arg2        Third argument to substitute
	 */
	public WcmException(Locale locale, String aKey, String engString, Object arg0, Object arg1, Object arg2) {
		super(engString);
		configureException(locale, aKey, new Object [] {arg0, arg1, arg2});
	}

	/**
	 * Create the object
	 *
	 * @param  locale      The default locale
	 * @param  aKey        The resource key
	 * @param  engString   English string
	 * @param  arguments   Array of args to substitute
	 */
	public WcmException(Locale locale, String aKey, String engString, Object [] arguments) {
		super(engString);
		configureException(locale, aKey, arguments);
	}

	/**
	 * Configure the exception
	 *
	 * @param  locale     The Locale for messages
	 * @param  aKey       The resource key
	 * @param  arguments  The arguments for the resoure string
	 */
	private void configureException(Locale locale, String aKey, Object [] arguments) {
		this.defaultLocale = locale;
		this.key           = aKey;
		this.args          = arguments;
	}

	/**
	 * Class method to inspect the passed parameter to see if it is a WcmException
	 * and call the appropriate set of functionality. Hides the need for implementation
	 * classes to know if its a Wcm or other Exception
	 */
	public static String getLocalizedMessage(Locale locale, Throwable wcmE) {
		// is this a WcmException.
		return wcmE instanceof WcmException ? ((WcmException) wcmE).toString(locale)
											: wcmE.getLocalizedMessage();
	}

	/**
	 * Returns the localized representation of the exception. The locale is the default
	 * locale specified when created.
	 */
	public String toString () {
		// Call an internal method to do the work.
		return toString(null);
	}

	/**
	 * Returns the localized representation of the exception. The locale passed in will
	 * be the one used, if it is null the default will be used.
	 */
	public String toString (Locale locale) {
		// Null locale means default locale.
		locale = locale == null ? defaultLocale : locale;

		// We want to utilize a string resource bundle, so look up the message
		String result = WcmStringResources.getExceptionResource (locale, key, super.getMessage ());

		// Substitute in the arguments if any
		return MessageFormat.format(result, args);
	}

	/**
	 * Returns the localized representation of the exception. The locale is the default
	 * locale specified when created.
	 */
	public String getMessage () {
		// Call to string, since thats exactly what we're doing.
		return toString();
	}

	/**
	 * Returns the localized representation of the exception. The locale is the default
	 * locale specified when created.
	 */
	public String getLocalizedMessage () {
		// Call to string, since thats exactly what we're doing.
		return toString();
	}

	/**
	 * Returns the key for lookup of this message in the string resources.
	 *
	 * @return  the key
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * getMessage and getLocalizedMessage both return toString(), so toString(Locale) must read the
	 * raw text through super.getMessage() to avoid endless recursion.
	 */
	protected String    key           = null;
	/**
	 * Substituted by MessageFormat, which formats the resource text even when this is null. A
	 * literal apostrophe must therefore be doubled, and a {0} with no argument is printed as is.
	 * The elements must be Serializable for the exception to serialize.
	 */
	protected Object [] args          = null;
	/**
	 * Null unless a Locale constructor was used; toString(null) then passes this null to the
	 * resource lookup.
	 */
	protected Locale    defaultLocale = null;

	/**
	 * setStatus stores any int; only STATUS_ERROR and STATUS_WARNING are defined here.
	 */
	protected int status = WcmException.STATUS_ERROR;
	protected String returnUrl = null;
	/**
	 * Kept apart from Throwable's cause, so the superclass trace does not show it; the
	 * printStackTrace overrides print it after this exception's own trace.
	 */
	protected Throwable targetException = null;


	/**
	 * Returns the status of the exception, either STATUS_WARNING or STATUS_ERROR
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Sets the status of the exception, either STATUS_WARNING or STATUS_ERROR
	 */
	public void setStatus(int value) {
		this.status = value;
	}

	/**
	 * Returns the target exception if available
	 */
	public Throwable getTargetException() {
		return this.targetException;
	}

	public void setTargetException(Throwable value) {
		this.targetException = value;
	}

	/**
	 * Returns the return url if available
	 */
	public String getReturnUrl() {
		return this.returnUrl;
	}

	/**
	 * Sets the return url for the exception
	 */
	public void setReturnUrl(String value) {
		this.returnUrl = value;
	}

	public void printStackTrace() {
		// The first line printed is toString(), meaning the localized message without the class
		// name that Throwable.toString would add.
		super.printStackTrace(System.err);
		// If chained exeception then print out that stack trace
		if(targetException != null) {
			// Written to System.err, the same stream that super.printStackTrace() uses.
			System.err.print(rootException.toString());
			targetException.printStackTrace();
		}
	}

	public void printStackTrace(PrintStream printStream) {
		super.printStackTrace(printStream);
		// If chained exeception then print out that stack trace
		if(targetException != null) {
			printStream.print(rootException.toString());
			targetException.printStackTrace(printStream);
		}
	}

	public void printStackTrace(PrintWriter printWriter) {
		super.printStackTrace(printWriter);
		// If chained exeception then print out that stack trace
		if(targetException != null) {
			printWriter.print(rootException.toString());
			targetException.printStackTrace(printWriter);
		}
	}

	/**
	 * Appends a property resource bundle to the string resources.
	 *
	 * @param  in         The input stream to the property resource bundle
	 * @exception IOException
	 *
	 */
	public static void loadResource(InputStream in) throws IOException {
		// Static, so the loaded entries are not tied to any one exception.
		WcmStringResources.addLegacyPRB(true, in);
	}

	/**
	 * Appends a map of key/values to the string resources.
	 *
	 * @param  m          The map of key/values
	 *
	 */
	public static void loadResource(Map m) {
		WcmStringResources.addLegacyPRB(true, m);
	}

}
