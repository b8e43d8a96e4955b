package com.fentanix.wcm.api.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A resource base path item and associated class loader.
 * This class contains a resource base path item, but without
 * a locale qualification.  The locale qualifications can be
 * obtained by the <code>getConfigurationNames</code> method.
 * Optionally, this class can provide an associated class
 * loader for jar/zip file utilization of class loading.
 */

class ResourcePathItem {
	protected String path;
	protected String name;
	protected Class loaderClass = null;
	protected final static String LOCALE_KEY = "WcmStringResources.locale";
	
	/**
	 * No-Argument constructor for extension
	 */
	protected ResourcePathItem () {}
	
	/**
	 * Creates a ResourcePathItem object initialized with
	 * specified path and resource name information.
	 * @param path base resource path
	 * @param name base resource name (non-qualified)
	 */
	public ResourcePathItem( String path , String name ) {
		initialize( path , name , null );
	}
	
	/**
	 * Creates a ResourcePathItem object initialized with 
	 * specified path, resource name information, and loader 
	 * class for use with jar/zip loader.
	 * @param path base resource path
	 * @param name base resource name (non-qualified)
	 * @param loaderClass a class whose loader can retrieve
	 * resources from jar/zip files.
	 */
	public ResourcePathItem( String path , String name , Class loaderClass ) {
		initialize( path , name , loaderClass );
	}
	
	/**
	 * Initialize object with specified data
	 * @param path base resource path
	 * @param name base resource name (non-qualified)
	 * @param loaderClass loader class for use with jar/zip loader
	 */
	protected void initialize( String path , String name , Class loaderClass ) {
		this.path = path;
		this.name = name;
		this.loaderClass = loaderClass;
	}
	
	/**
	 * Get InputStream embodied by specified filename (full path)
	 * using a FileInputStream via doPrivileged call.  The doPrivileged
	 * method is needed so that the JRE will permit such resource
	 * loading via the defined security policy.
	 * @return opened InputStream else null if not found
	 * @param filename file name to load
	 */ 
	private InputStream getFileInputStream(final String filename) {
		// Any failure to open the file, whether the file is missing or access is denied, is turned
		// into a null return. The caller owns and must close a returned stream.
		Object stream = AccessController.doPrivileged(
				new PrivilegedAction() {
						public Object run() {
							InputStream input = null;
							try {
								input = new FileInputStream (filename);
							} catch (Exception e) {
								input = null;
							}
							return input;
						}
					}
				);
		return (InputStream) stream;
	}
	
	/**
	 * Get InputStream embodied by specified filename (full path)
	 * contained in an associated jar or zip file via the loader
	 * class specified for this instance.
	 * @return opened InputStream else null if not found
	 * @param filename file name (or full path) to load
	 */ 
	private InputStream getJarInputStream (String filename) {
		InputStream input = null;
		// Only reached when loaderClass is non-null. A name without a leading '/' is resolved
		// relative to the loader class's package.
		input = this.loaderClass.getResourceAsStream(filename);
		return input;
	}
	
	/**
	 * Get fully qualified names for supported string configuration
	 * resources.  By default there is an implied <code>en.US</code>
	 * suffix.  In the event that this is not the desired state then the
	 * <code>includeDefaultLocale</code> parameter may be specified as false.
	 * @return List containing all supported qualified names
	 * @param locale Locale to qualify resource name within path locations.
	 * @param includeDefaultLocale boolean flag to indicate whether implied
	 * <code>en.US</code> default is desired.
	 */
	protected List getConfigurationNames (Locale locale , boolean includeDefaultLocale) {
		// Value to return
		ArrayList names = new ArrayList ();
		// Control flag to return default name
		int max = (includeDefaultLocale ? 3 : 2);
		// Create initial configuration file name StringBuffer
		StringBuffer qName = new StringBuffer(this.name);
		// Append period ('.') to base name
		qName.append(".");
		// Remember the current qualified name length
		int qBase = qName.length ();
		// Names are built in preference order. For name "msgs" and locale fr_CA the list is
		// "msgs.fr.CA", "msgs.fr", then "msgs.en.US" if the default is included. A locale with no
		// country gives "msgs.fr." first.
		for (int suffix = 0 ; suffix < max ; ++suffix) {
			// Reset the qualified name to the base name
			qName.setLength(qBase);
			// Qualify the name represented by the current suffix
			switch (suffix) {
			case 0:
				qName.append (locale.getLanguage());
				qName.append (".");
				qName.append (locale.getCountry());
				break;
			case 1:
				qName.append (locale.getLanguage());
				break;
			case 2:
				qName.append ("en.US");
				break;
			}
			// Append qualified name to list
			names.add (qName.toString());
		}
		// Return qualified names list
		return names;
	}
	
	/**
	 * Find the input stream for configuration resources, by
	 * testing the names supported by their locale.  This is 
	 * a convenience method for use with the 
	 * <code>loadResources</code> method.
	 * @return InputStream found for resources else null
	 * @param locale Locale within which to search for
	 * supported configuration names.
	 */
	protected InputStream getConfigurationInputStream (Locale locale) {
		// Value to return
		InputStream input = null;
		// Get all supported names for the locale
		List names = getConfigurationNames (locale , true);
		// Process all names in preferred locale order
		Iterator i = names.iterator();
		// Stops at the first name that opens, so later names are never opened. Returns null if
		// none of the three resolves.
		while (input == null && i.hasNext()) {
			// Determine if this name can be resolved
			input = getResourceInputStream ((String) i.next());
		}
		// Return supported configuration input stream
		return input;
	}
	
	/**
	 * Determine if the specified configuration resource
	 * can be loaded (ensure that at least one byte can be
	 * received).
	 * @return boolean TRUE if resource exists
	 * @param name resource name to search
	 */
	protected boolean resourceExists(String name) {
		// Value to return
	    boolean exists = false;
		// Get InputStream for named resource
		InputStream input = getResourceInputStream(name);
		// Test stream for resource
		try {
			if (input != null) {
				// A resource that opens but reports no available bytes counts as absent. The
				// stream is always closed here, so nothing leaks from a probe.
				exists = input.available () > 0;
				input.close();
			}
		} catch (IOException ioe) {
			exists = false;
		}
		// Return boolean result
		return exists;
	}
	
	/**
	 * Find the best suited locale within the enumeration provided.
	 * The best suited is the first locale contained within the 
	 * Enumeration (of Locales) that can be matched against
	 * in the known set of supported Locales.  In the event
	 * that no such match is found then the specified <code>defaultLocale</code>
	 * is returned.
	 * @return the best suited locale found within the enumeration
	 * @param locales Enumeration of Locales
	 * @param defaultLocale the default locale to use in no match situation
	 */
	protected Locale findLocale (Enumeration locales , Locale defaultLocale) {
		// Value to return
		Locale locale = null;
		// Test all locales in the enumeration
		Enumeration e = locales;
		// Only the language+country and language names are probed, without the en.US fallback.
		// Otherwise every locale would match as soon as the en.US resource existed. The first
		// enumerated locale with a match wins, else defaultLocale.
		while (locale == null && e.hasMoreElements())
		{
			// Get next locale
			Locale testLocale = (Locale) e.nextElement();
			// Get all supported names for the test locale
			List names = getConfigurationNames (testLocale , false);
			// Test all configuration names for current locale
			Iterator i = names.iterator();
			while (locale == null && i.hasNext())
			{
				// Determine if this name can be resolved with the test locale
				if (resourceExists ((String) i.next())) {
					locale = testLocale;
				}
			}
		}
		// Return actual or default locale
		return (locale != null ? locale : defaultLocale);
	}
	
	/**
	 * Find the resource suggested by the resource name, according
	 * to the defined object creation parameters (i.e. File Path or
	 * jar/zip Path).
	 * @return opened InputStream if found else null
	 * @param name resource name to find
	 */
	protected InputStream getResourceInputStream(String name) {
		InputStream input = null;
		// Jar lookup adds "/" only for a non-empty path. Path "res" with name "a.properties" gives
		// "res/a.properties", while an empty or null path gives just "a.properties".
		if (this.loaderClass != null) {
			String prefix = this.path;
			if (prefix != null && prefix.length() > 0) {
				prefix = prefix + "/";
			} else if (prefix == null) {
				prefix = "";
			}
			// Get InputStream from within jar/zip file
			input = getJarInputStream (prefix + name);
		} else {
			// Get InputStream from within data file
			input = getFileInputStream (this.path + File.separator + name);
		}
		return input;
	}

	/**
	 * Load the resources listed in the given stream.  The stream
	 * contains a collection of input resource file names to load.
	 * A package cacheable Properties object is returned.
	 * @return Properties object of loaded resources else null if
	 * no stream was given
	 * @param in InputStream from which to access resource file (list)
	 * @param locale Locale of input resources to load
	 */
	protected Properties loadResources(InputStream in , Locale locale)
			throws Exception {
		InputStream inStream = null;
		Properties thePrb = null;
		try {
			// if there is a stream, load the properties
			if (in != null) {
				LineNumberReader r = new LineNumberReader(
						new InputStreamReader(in, CharsetsClone.CHARSET_UTF_8));
				String line = null;
				thePrb = new Properties();

				// Each non-comment line is used untrimmed as a resource name, resolved like any
				// other name. Listed resources that are not found are skipped silently. Later
				// files overwrite keys already loaded from earlier ones.
				while ((line = r.readLine()) != null) {
					// Skip empty lines and lines starting with a pound ('#') sign
					if (line.length() != 0 && line.charAt(0) != '#') { 
						// Get properties file input stream 
						inStream = getResourceInputStream(line);
						// Load properties from the resource if found
						if (inStream != null) {
							// The list file is read as UTF-8, but Properties.load(InputStream)
							// reads each listed file as ISO 8859-1.
							thePrb.load(inStream);
							inStream.close();
							// Cleared so the finally block does not close an already closed
							// stream.
							inStream = null;
						}
					}
				}
			}
		} finally {
			// preserve cleanup
			if (inStream != null) inStream.close();
			// The caller's stream is closed here too, even on failure, so it cannot be reused
			// afterwards.
			if (in != null) in.close();
		}
		// Null only when no list stream was given. Otherwise a Properties object is returned,
		// possibly empty.
		return thePrb;
	}
	
} // end class ResourcePathItem
