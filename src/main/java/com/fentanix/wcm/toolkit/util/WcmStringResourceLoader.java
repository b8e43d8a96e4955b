package com.fentanix.wcm.toolkit.util;

import java.util.Locale;

/**
 * Provides a way for a class to load string resources outside the normal
 * initialization of the WCM library.  An application's initialization
 * class can perform the following:
 * <code><pre>
 *      try {
 *          WcmStringResourceLoader.load(locale, resourcePath, resourceName, 
 *                                       WcmString.class);
 *      }
 *      catch(Exception e) {
 *              // Unrecoverble error here.
 *      }
 * </pre></code>
 * EACH application (e.g. web application in a J2EE container)
 * must make this call as the resource path is only
 * added to the application in which the call is done.  Thereafter, all
 * objects created in the application will be automatically configured to
 * use the specific resources.
 */
public class WcmStringResourceLoader {


	/**
	 * Loads additional string resources for the application in which this call
	 * is issued.
	 * 
	 * @param path The path for the resources, relative to the classpath.
	 * @param name Name for the configuration - resources are loaded from files in the named form.  Files
	 * are loaded from a filed called name.properties, and name_xx_YY.properties where xx is the locale language
	 * (de for German, en for English) and YY is the locale location (DE for Germany, US for United States).
	 * @param aclass One of the standard resource classes, <code>WcmString.class</code> or
	 * <code>WcmException.class</code>.  Note that only these two objects are understood and others will cause
	 * an exception.
	 * @return true
	 * @throws Exception If the resource class is not recognized.
	 */
	public static boolean load(String path, String name, Class aclass)
		throws Exception {

		// This is an identity comparison, so a subclass of WcmString or WcmException is not
		// accepted.
		if (aclass == WcmString.class)
		{
    		WcmStringResources.addStringBundleToPath(
    			path,
    			name);
		}
		else
		{
			// Any other class throws before any resource path is changed.
			if (aclass != WcmException.class)
				throw new WcmException(
					"toolkit.WcmStringResourceLoader.classUnknown",
					"The String class {0} is unrecognized.",
					aclass.getName()); // ** String resources not loaded
    		WcmStringResources.addExceptionBundleToPath(
    			path,
    			name);
		}
		// This never returns false; failure is reported only by the exception.
		return true;
	}
	
	/**
     * Loads additional string resources for the application in which this call is issued.
     * 
     * @param locale    The locale to use for this resource load
     * @param path      The path for the resources, relative to the classpath.
     * @param name      Name for the configuration - resources are loaded from files in the named form.  Files
     * are loaded from a filed called name.properties, and name_xx_YY.properties where xx is the locale language
     * (de for German, en for English) and YY is the locale location (DE for Germany, US for United States).
     * @param aclass    One of the standard resource classes, <code>WcmString.class</code> or
     * <code>WcmException.class</code>.  Note that only these two objects are understood and others will cause an exception.
     * @return True
     * @throws Exception If the resource class is not recognized.
     */
    public static boolean load(Locale locale, String path, String name, Class aclass)
	    throws Exception {

	    // The locale is used only to localize the error message. The bundle itself is added for
	    // every locale.
	    if (aclass == WcmString.class)
	    { 
		WcmStringResources.addStringBundleToPath( 
			path, 
			name);
	    }
	    else
	    {
		    if (aclass != WcmException.class)
			    throw new WcmException( 
				    locale,
				    "toolkit.WcmStringResourceLoader.classUnknown",
				    "The String class {0} is unrecognized.",
				    aclass.getName()); // ** String resources not loaded
		WcmStringResources.addExceptionBundleToPath( 
			path, 
			name); 
	    }
	    return true;
    }
}
