package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A WcmException that also carries the symbolic and display name of the property the error
 * concerns.
 */
public class WorkplaceException extends WcmException
{
	private String propertySymName;
	private String propertyName;


	/**
	 * The WorkplaceException constructor with no arguments
	 * @param aKey
	 * @param engString
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(String aKey, String engString, String symName, String propName)
	{
		// Every constructor passes the message arguments to WcmException unchanged and stores both
		// property names as given; either may be null.
		super(aKey, engString);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException constructor with one optional argument
	 * @param aKey
	 * @param engString
	 * @param firstArg
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(String aKey, String engString, Object firstArg, String symName, String propName)
	{
		super(aKey, engString, firstArg);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException constructor with two optional arguments
	 * @param aKey
	 * @param engString
	 * @param firstArg
	 * @param secondArg
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(String aKey, String engString, Object firstArg, Object secondArg, String symName, String propName)
	{
		super(aKey, engString, firstArg, secondArg);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException constructor with three optional arguments
	 * @param aKey
	 * @param engString
	 * @param firstArg
	 * @param secondArg
	 * @param thirdArg
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(String aKey, String engString, Object firstArg, Object secondArg, Object thirdArg, String symName, String propName)
	{
		super(aKey, engString, firstArg, secondArg, thirdArg);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException constructor with an array of arguments
	 * @param aKey
	 * @param engString
	 * @param arguments
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(String aKey, String engString, Object[] arguments, String symName, String propName)
	{
		super(aKey, engString, arguments);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException with client locale constructor with no arguments
	 * @param locale
	 * @param aKey
	 * @param engString
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(Locale locale, String aKey, String engString, String symName, String propName)
	{
		super(locale, aKey, engString);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException with client locale constructor with one optional argument
	 * @param locale
	 * @param aKey
	 * @param engString
	 * @param firstArg
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(Locale locale, String aKey, String engString, Object firstArg, String symName, String propName)
	{
		super(locale, aKey, engString, firstArg);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException with client locale constructor with two optional arguments
	 * @param locale
	 * @param aKey
	 * @param engString
	 * @param firstArg
	 * @param secondArg
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(Locale locale, String aKey, String engString, Object firstArg, Object secondArg, String symName, String propName)
	{
		super(locale, aKey, engString, firstArg, secondArg);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException with client locale constructor with three optional arguments
	 * @param locale
	 * @param aKey
	 * @param engString
	 * @param firstArg
	 * @param secondArg
	 * @param thirdArg
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(Locale locale, String aKey, String engString, Object firstArg, Object secondArg, Object thirdArg, String symName, String propName)
	{
		super(locale, aKey, engString, firstArg, secondArg, thirdArg);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The WorkplaceException with client locale constructor with an array of arguments
	 * @param locale
	 * @param aKey
	 * @param engString
	 * @param arguments
	 * @param symName
	 * @param propName
	 */
	public WorkplaceException(Locale locale, String aKey, String engString, Object[] arguments, String symName, String propName)
	{
		super(locale, aKey, engString, arguments);
		propertySymName = symName;
		propertyName = propName;
	}

	/**
	 * The property names may be set or replaced after construction.
	 */
	public void setPropertySymName (String symName) { propertySymName = symName; }
	public String getPropertySymName () { return propertySymName; }

	public void setPropertyName(String propName) { propertyName = propName; }
	public String getPropertyName() { return propertyName; }


	/**
	 * Returns null, not an empty response, for a null or empty list.
	 */
	public static String getXML(List exceptions) throws Exception
	{
		if (exceptions == null || exceptions.size() == 0)
			return null;
		else
		{
			// 2048 is only a starting capacity; the writer grows as needed.
			StringWriter sw = new StringWriter(2048);
			sw.write("<?xml version='1.0' ?>");
			sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">");
			// The count is the list size, written before any error element.
			sw.write("<count>" + exceptions.size() + "</count>");
			sw.write("<errors>");
			for (Iterator iter = exceptions.iterator(); iter.hasNext(); )
			{
				try
				{
					// Each element must be a WorkplaceException. If an element throws, the
					// exception is caught and the loop goes on to the next one.
					WorkplaceException we = (WorkplaceException) iter.next();
					String symName = we.getPropertySymName();
					String message = we.getLocalizedMessage();
					sw.write("<error>");
						// String concatenation writes a null symName as the text "null". Only the
						// message goes through encodeLabel.
						sw.write("<symname>" + symName + "</symname>");
						sw.write("<message>" + WcmEncodingUtil.encodeLabel(message) + "</message>");
					sw.write("</error>");
				}
				catch (Exception e) {}
			}
			sw.write("</errors>");
			sw.write("</response>");
			return sw.toString();
		}
	}
}
