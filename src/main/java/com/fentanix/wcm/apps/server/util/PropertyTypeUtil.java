package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class that maps eProcess parameter types to their localized labels.
 */
public class PropertyTypeUtil
{
	/**
	 * These keys are case-sensitive, so "String" or "INT" finds no label and the method returns
	 * null.
	 */
	public static final String PARAMETER_TYPE_STRING = "string";
	public static final String PARAMETER_TYPE_FLOAT = "float";
	public static final String PARAMETER_TYPE_BOOLEAN = "boolean";
	public static final String PARAMETER_TYPE_INT = "int";
	public static final String PARAMETER_TYPE_TIME = "time";

	private static final WcmString wsStringLabel = new WcmString("server.PropertyTypeUtil.stringLabel", "String");
	private static final WcmString wsFloatLabel = new WcmString("server.PropertyTypeUtil.floatLabel", "Float");
	private static final WcmString wsBooleanLabel = new WcmString("server.PropertyTypeUtil.booleanLabel", "Boolean");
	private static final WcmString wsIntLabel = new WcmString("server.PropertyTypeUtil.intLabel", "Integer");
	private static final WcmString wsTimeLabel = new WcmString("server.PropertyTypeUtil.timeLabel", "Time");

	/**
	 * Filled once by the static block and only read after that. Hashtable does not allow null
	 * keys, so a null type passed to getParameterTypeLabel throws NullPointerException instead of
	 * returning null.
	 */
	private static final Map eprocessParameterTypeMap = new Hashtable();

	static
	{
		eprocessParameterTypeMap.put(PARAMETER_TYPE_STRING, wsStringLabel);
		eprocessParameterTypeMap.put(PARAMETER_TYPE_FLOAT, wsFloatLabel);
		eprocessParameterTypeMap.put(PARAMETER_TYPE_BOOLEAN, wsBooleanLabel);
		eprocessParameterTypeMap.put(PARAMETER_TYPE_INT, wsIntLabel);
		eprocessParameterTypeMap.put(PARAMETER_TYPE_TIME, wsTimeLabel);
	}

	/**
	 * Returns the label associated with a ParameterType.
	 * 
	 * @param locale The current Locale.
	 * @param type The ParameterType.
	 * @return The ParameterType label, or null if the type is unknown.
	 * @throws Exception
	 */
	public static String getParameterTypeLabel(Locale locale, String type) throws Exception
	{
		String typeLabel = null;
		// Any type not among the five constants gives null rather than a fallback label.
		WcmString wsValue = (WcmString) eprocessParameterTypeMap.get(type);
		if (wsValue != null)
			typeLabel = wsValue.toString(locale);
		return typeLabel;
	}
}
