/*
 * Finds localized resource files on the classpath relative to loaderClass, or as files under path
 * when no class is given, and loads them into Properties. Candidate names are
 * name.language.COUNTRY, then name.language, then optionally name.en.US. getResource turns a name
 * into a URL or File and records the outcome, misses included, in the static existsMap shared by
 * every instance. Entries are keyed by getResourceKey. findLocale and getConfigurationInputStream
 * walk the candidate names, and loadResources treats each line of a list stream as another
 * resource to merge.
 */
package com.fentanix.wcm.toolkit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

class ResourcePathItem implements ResourceBundle {
	protected String	path;
	protected String	name;
	protected Class		loaderClass = null;

	protected static final String		LOCALE_KEY = "WcmStringResources" + ".locale";
	/**
	 * Nothing in this class removes entries, so a resource that was missing on first lookup stays
	 * reported as missing.
	 */
	protected static Map existsMap = Collections.synchronizedMap(new HashMap());

	protected ResourcePathItem() { }

	public ResourcePathItem(String path, String name) {
		// A null loaderClass selects filesystem lookup in getResource.
		initialize(path, name, null);
	}

	public ResourcePathItem(String path, String name, Class loaderClass) {
		initialize(path, name, loaderClass);
	}

	protected void initialize(String path, String name, Class loaderClass) {
		this.path = path;
		this.name = name;
		this.loaderClass = loaderClass;
	}

	private InputStream getFileInputStream(String filename) {
    	InputStream input;
    	try {
    		input = new FileInputStream(filename);
    	}
		catch (Exception e) {
    		input = null;
    	}

		return input;
	}

	private InputStream getJarInputStream(String filename) {
		InputStream input = loaderClass.getResourceAsStream(filename);

    	return input;
	}

	protected List getConfigurationNames(Locale locale, boolean includeDefaultLocale) {
		List	list	= new ArrayList();
		// For locale fr_CA and name "msgs" the list is msgs.fr.CA, msgs.fr, msgs.en.US; a locale
		// without a country gives a first entry ending in a dot, such as msgs.fr.
		int		max		= includeDefaultLocale ? 3 : 2;
		StringBuffer qName = new StringBuffer(name);
		qName.append(".");
		int qBase = qName.length();

		for (int suffix = 0; suffix < max; suffix ++) {
			// Truncating to the saved length resets the buffer to "name." on every pass.
			qName.setLength(qBase);

			switch (suffix) {
				case 0:
					qName.append(locale.getLanguage());
					qName.append(".");
					qName.append(locale.getCountry());
					break;
				case 1:
					qName.append(locale.getLanguage());
					break;
				case 2:
					qName.append("en.US");
					break;
			}
			list.add(qName.toString());
		}

		return list;
	}

	protected InputStream getConfigurationInputStream(Locale locale) throws IOException {
		InputStream result = null;

		List list = getConfigurationNames(locale, true);
		// The loop stops at the first candidate that opens, so a specific locale wins over its
		// language and over the en.US fallback.
		for (Iterator i = list.iterator(); result == null && i.hasNext(); )
			result = getResourceInputStream((String) i.next());

		return result;
	}

	protected String getResourceKey(String name) {
		StringBuffer key = new StringBuffer();

		// The loader class and path are part of the key so instances with different roots do not
		// share cache entries for the same name.
		key.append(loaderClass != null ? loaderClass.getName() : "NoClass");
		key.append("::");
		key.append(path != null && path.length() > 0 ? path : "NoPath");
		key.append("::");
		key.append(name);

		return key.toString();
	}

	protected Object getResource(String name) {
		String key = getResourceKey(name);
		Object obj = existsMap.get(key);

		if (obj == null) {
	    	if (loaderClass != null) {
	    		String filename;
				if (path != null && path.length() > 0)
					filename = catPathParts(path, name, "/");
				else
	    			filename = name;
				obj = loaderClass.getResource(filename);
				// Boolean false caches a miss so the lookup is not repeated; the return statement
				// maps it back to null.
				if (obj == null)
					obj = new Boolean(false);
	    	}
	    	else {
		        // Without a loader class, path must be non-null because catPathParts builds its
		        // buffer from it.
		        obj = new File(catPathParts(path, name, File.separator));
				if (!((File) obj).exists())
					obj = new Boolean(false);
	    	}
		    existsMap.put(key, obj);
		}

		return obj instanceof Boolean ? null : obj;
	}

	protected boolean resourceExists(String name) {
		return getResource(name) != null;
	}

	public Locale findLocale(Enumeration availableLocales, Locale defaultLocale) {
		Locale result = null;

		// Locales are tried in enumeration order; the en.US fallback is left out so it cannot make
		// every locale match.
		for (Enumeration e = availableLocales; result == null && e.hasMoreElements(); ) {
			Locale testLocale = (Locale) e.nextElement();
			List list = getConfigurationNames(testLocale, false);
			for (Iterator i = list.iterator(); result == null && i.hasNext(); ) {
				if (resourceExists((String) i.next()))
					result = testLocale;
			}
		}

		return result != null ? result : defaultLocale;
	}

	protected String catPathParts(String part1, String part2, String separator) {
		StringBuffer buf = new StringBuffer(part1);

		// catPathParts("res", "a.prb", "/") gives "res/a.prb", and "res/" with "a.prb" also gives
		// "res/a.prb".
		if (!part1.endsWith(separator) && !part2.startsWith(separator))
	    	buf.append(separator);

		buf.append(part2);

		return buf.toString();
	}

	protected InputStream getResourceInputStream(String name) {
		Object obj = getResource(name);
		InputStream input = null;

		try {
	    	// A URL comes from a class-loader or servlet lookup and a File from the filesystem; a
	    	// null result leaves input null.
	    	if (obj instanceof URL)
	    		input = ((URL) obj).openStream();
	    	else if (obj instanceof File)
	    		input = new FileInputStream((File) obj);
		}
		catch (IOException ioe) {
			input = null;
		}

		return input;
	}

	protected Properties loadResources(InputStream in, Locale locale) throws Exception {
		InputStream   inStream = null;
		Properties	thePrb = null;

		try {
			if (in != null) {
				LineNumberReader r = new LineNumberReader(new InputStreamReader(in));
				String line = null;
				thePrb = new Properties();
				while ((line = r.readLine()) != null) {
					// Blank lines and lines beginning with # are skipped, and every other line
					// names a resource under the same root. Missing resources are skipped
					// silently, and a key loaded later overrides an earlier one.
					if (line.length() == 0 || line.charAt(0) == '#')
	                    continue;
	                inStream = getResourceInputStream(line);
	                if (inStream != null) {
	                    thePrb.load(inStream);
	                    inStream.close();
	                    // Clearing the reference keeps the finally block from closing the stream a
	                    // second time.
	                    inStream = null;
	                }
	            }
	        }
		}
	    finally {
	    	// Both streams are closed even if loading throws, so the caller's stream is consumed
	    	// by this method.
	    	if (inStream != null)
	    		inStream.close();
	        if (in != null)
	        	in.close();
	    }
	    // Null when in was null, otherwise the merged properties, which may be empty.
	    return thePrb;
	}
}
