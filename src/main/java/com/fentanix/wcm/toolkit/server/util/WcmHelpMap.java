package com.fentanix.wcm.toolkit.server.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * Help key map loaded from help_map.properties in the WEB-INF directory.
 */

public class WcmHelpMap extends Properties
{
	public static final String HELP_ROOT_PATH_KEY = "helpRootPath";

	public static final String HELP_EXTENSION_KEY = "helpExtension";

	protected final static String HELP_DEFAULT_PATH = "help";

	private static WcmHelpMap scHelpMap = null;

	protected String helpExtension = "htm";

	/**
	 * Loads help_map.properties from the WEB-INF directory under the given
	 * base path.
	 *
	 */

	public WcmHelpMap(String basePath)
	{
		// basePath is joined without a separator, so it must already end with one.
		String propertiesPath = basePath + "WEB-INF" + File.separator + "help_map.properties";

		try
		{
			// On any failure the map stays empty, the failure is printed, and helpExtension keeps
			// its default.
			InputStream in = new BufferedInputStream(new FileInputStream(propertiesPath));

			initializeHelpMap(in);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public WcmHelpMap(InputStream in)
	{
		try
		{
			initializeHelpMap(in);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static WcmHelpMap getWcmHelpMap(ServletContext sc)
	{
		// Built once from the first context passed in. Later calls return the cached map whatever
		// context they pass.
		if (scHelpMap == null)
		{
			// A missing resource gives null. Loading then fails, and the failure is printed,
			// leaving an empty map.
			InputStream in = sc.getResourceAsStream("/WEB-INF/help_map.properties");

			scHelpMap = new WcmHelpMap(in);
		}
		return scHelpMap;
	}

	private void initializeHelpMap(InputStream in) throws Exception
	{
		/************** Loading Help Map Document ************/
		/** load the parameter map from the file *********/
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}

		helpExtension = (String) super.get(HELP_EXTENSION_KEY);

		if (helpExtension == null)
			helpExtension = "htm";

	}

	/**
	 * Get the value for the given key from the map.
	 *
	 */

	public Object get(Object key)
	{
		// Unknown keys map to themselves, so a missing entry still produces a URL built from the
		// key.
		Object value = super.get(key);

		if (value == null)
			value = key;

		return value;
	}

	/**
	 * Get the helpRootPath value
	 *
	 */

	public String getHelpRootPath()
	{
		String value = (String) super.get(HELP_ROOT_PATH_KEY);

		if (value == null)
			value = HELP_DEFAULT_PATH;

		return value;
	}

	/**
	 * Returns a fully qualified URL for the specified help key. The fully
	 * qualified URL includes the base URL, the help root path and<br>
	 * the help key. If the key has a bookmark appended, then the bookmark is
	 * appended to the URL.
	 *
	 */

	public String getQualifiedHelpURL(String helpKey, String helpBaseURL, String extension)
	{
		String key = (String) get(helpKey);

		String bookmark = null;

		StringBuffer url = new StringBuffer(helpBaseURL);

		url.append("/");
		url.append(getHelpRootPath());
		url.append("/");

		// "a/b#c" with base "B" gives "B/help/a/b.htm#c". Only the first two '#' segments are
		// used.
		if (key.indexOf("#") >= 0)
		{
			StringTokenizer st = new StringTokenizer(key, "#");
			key = st.hasMoreTokens() ? st.nextToken() : "";
			bookmark = st.hasMoreTokens() ? st.nextToken() : null;
		}

		url.append(key);
		url.append(".");
		url.append((extension != null) ? extension : helpExtension);

		if (bookmark != null)
		{
			url.append("#");
			url.append(bookmark);
		}

		return url.toString();
	}

	/**
	 * Calls getQualifiedHelpURL with null extension
	 *
	 */

	public String getQualifiedHelpURL(String helpKey, String helpBaseURL)
	{
		return getQualifiedHelpURL(helpKey, helpBaseURL, null);
	}

}
