/*
 * Static validators that check user-entered text and either return a usable value or throw a
 * WcmException carrying a message key, a default message and the offending input; the host and IP
 * checks return booleans instead. Doubles take one of two paths: English locales use Java's Double
 * parsing, and other locales first scan characters against DecimalFormatSymbols and then parse
 * with NumberFormat. validateDoubleNoFormat builds on validateDoubleUseLocale, using
 * parsesUseLocale to decide whether to retry. isGUID and parsesUseLocale turn the exceptions of
 * other validators into booleans.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

public class WcmValidate
{
	/**
	* Validate a GUID string value.
	* Accept GUIDs in one of the following formats:
	* - {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}
	* - xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
	* Return GUID in the first format if its' validated.
	*/
	
	public static String validateGUID(String strIn) throws Exception {
		return validateGUID(strIn, null);
	}

	public static String validateGUID(String strIn, Locale locale) throws Exception
	{
		// Built once and reused so every rejection path reports the same key and input; a null
		// strIn fails with NullPointerException on the next line instead.
		WcmException guidException = new WcmException(locale, "server.WcmValidate.ValidateGUID", "Invalid GUID value entered: {0}", strIn);
		int len = strIn.length();
		String strOut;
		// 36 is 32 hex digits (8+4+4+4+12) plus four hyphens, and 38 adds the braces; after
		// wrapping, both forms share the braced layout checked below.
		if( len == 36 )
		{
			// Possible GUID without {}s - add them
			strOut = new StringBuffer().append("{").append(strIn).append("}").toString();
		}
		else if( len == 38 )
		{
			// Possible GUID with {}s -- validate them
			if(
					(strIn.charAt(0) != '{')
				||  (strIn.charAt(37) != '}')
			)
			{
				throw guidException;
			}
			strOut = strIn;
		}
		else
		{
			throw guidException;
		}
	
		// In the braced form '{' is at 0, the groups start at 1, 10, 15, 20 and 25, the hyphens
		// sit at 9, 14, 19 and 24, and '}' is at 37.
		if(
				(strOut.charAt(9)  != '-')
			||  (strOut.charAt(14) != '-')
			||  (strOut.charAt(19) != '-')
			||  (strOut.charAt(24) != '-')
		)
		{
			throw guidException;
		}
		else
		{
			try
			{
				// Each group is checked by parsing it as hexadecimal once sign characters are ruled
				// out; the widest group has 12 digits (48 bits), which fits in a long. Letter case
				// is kept as entered.
				if (strOut.indexOf('+') != -1 || strOut.replace("-", "").length() != 34)
				{
					throw guidException;
				}
				Long.parseLong(strOut.substring(1,9), 16);        // xxxxxxxx
				Long.parseLong(strOut.substring(10,14), 16);      // xxxx
				Long.parseLong(strOut.substring(15,19), 16);      // xxxx
				Long.parseLong(strOut.substring(20,24), 16);      // xxxx
				Long.parseLong(strOut.substring(25,37), 16);      // xxxxxxxxxxxx
				return strOut;
			}
			catch(Exception e)
			{
				throw guidException;
			}
		}
	}

	public static String validateDouble(String value, String min, String max, Locale locale) throws Exception
	{
		WcmException invalid = new WcmException(locale, "server.WcmValidate.ValidateDouble", "Invalid Double value entered: {0}", value);

		Double dDouble;

		String validDouble;
		// Only the language is compared, so en_US and en_GB both take the Double path; a null
		// locale throws NullPointerException here.
		if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			try {
				dDouble = new Double(value);
				validDouble = WcmUi.formatDouble(dDouble.doubleValue(), locale);
			}
			catch (Exception e)
			{
				throw invalid;
			}
		} else {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
			char decimal = symbols.getDecimalSeparator();
			char grouping = symbols.getGroupingSeparator();
			char minus = symbols.getMinusSign();
			char zero = symbols.getZeroDigit();
			
			boolean bOneDecimal = false;
			for (int i=0; i<value.length(); i++) {
				char testchar = value.charAt(i);
				if (testchar==decimal) {
					if (bOneDecimal) {
						throw invalid;
					} else {
						bOneDecimal = true;
					}
				} else if (!Character.isDigit(testchar) && testchar != grouping && (testchar != minus || i != 0) && testchar != zero) {
					throw invalid;
				}
			}
			
			try 
			{
					NumberFormat nf = NumberFormat.getNumberInstance(locale);
					nf.setMinimumFractionDigits(1);
					nf.setMaximumFractionDigits(20);
					// An empty value passes the scan above, but parse then throws a
					// ParseException, which becomes the invalid exception.
					Number n = nf.parse(value);
					dDouble = new Double(n.doubleValue());
					// Double.toString always uses '.', so "1.234,5" in that locale returns
					// "1234.5", whereas the English path returns WcmUi's formatting.
					validDouble = dDouble.toString();

			}
			catch (Exception e)
			{
				throw invalid;
			}
		}
		
		// A null or empty bound is skipped. Bounds are parsed in Java's locale-independent format,
		// and a malformed bound throws NumberFormatException rather than WcmException.
		if( min != null && !min.equals("") )
		{
			Double minDouble = new Double(min);
			// Double.compareTo places NaN above every number, so an English "NaN" passes a minimum
			// check but fails any maximum.
			if( dDouble.compareTo(minDouble) < 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.DoubleMinimum", "Double value entered: {0} is below the minimum acceptable value: {1}", value, min);
			}
		}

		if( max != null && !max.equals("") )
		{
			Double maxDouble = new Double(max);
			if( dDouble.compareTo(maxDouble) > 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.DoubleMaximum", "Double value entered: {0} exceeds the maximum acceptable value: {1}", value, max);
			}
		}
		return validDouble;
	}

	// Validates a double with the locale; for non-English locales retries with '.' replaced by the locale's decimal separator
	public static String validateDoubleNoFormat(String value, String min, String max, Locale locale) throws Exception
	{
		String validDouble = null;
		try {
			validDouble = validateDoubleUseLocale(value, min, max, locale);
		} catch (Exception e) {
			// If the value parses with no bounds, the first failure was a bound violation and is
			// rethrown as is; English locales never retry.
			if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) || parsesUseLocale(value, locale)) {
				throw e;
			} else {
				// try using the canonical locale separator
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
				char decimal = symbols.getDecimalSeparator();
				// The regex escape makes '.' literal. For example, with ',' as decimal and a
				// grouping separator other than '.', "3.5" fails the scan, becomes "3,5" here, and
				// any failure of this retry propagates.
				value = value.replaceAll("\\.", String.valueOf(decimal));
				validDouble = validateDoubleUseLocale(value, min, max, locale);
			}
		}
		return validDouble;
	}	
	
	public static String validateDoubleUseLocale(String value, String min, String max, Locale locale) throws Exception {
		return validateDoubleUseLocale(value, min, max, locale, null);
	}

	private static boolean parsesUseLocale(String value, Locale locale) {
		try {
			// The bounds are passed as null, so this tests only whether the value is well formed.
			validateDoubleUseLocale(value, null, null, locale);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static String validateDoubleUseLocale(String value, String min, String max, Locale locale, Boolean useGrouping) throws Exception
	{
		WcmException invalid = new WcmException(locale, "server.WcmValidate.ValidateDouble", "Invalid Double value entered: {0}", value);

		Double dDouble;

		String validDouble;
		
		// This matches any locale whose string form contains "es", such as es_MX. Values
		// containing 'E', like "1.5E3", then go through Double parsing, where '.' is the decimal
		// point.
		if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())  || (locale.toString().indexOf("es") != -1 && value.indexOf("E")!=-1)) {
	
			try {
	
				dDouble = new Double(value);
				validDouble = WcmUi.formatDouble(dDouble.doubleValue(), locale);
			}
			catch (Exception e)
			{
				throw invalid;
			}
		} else {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
			char decimal = symbols.getDecimalSeparator();
			char grouping = symbols.getGroupingSeparator();
			char minus = symbols.getMinusSign();
			char zero = symbols.getZeroDigit();
			
			boolean bOneDecimal = false;
			for (int i=0; i<value.length(); i++) {
				char testchar = value.charAt(i);
				if (testchar==decimal) {
					if (bOneDecimal) {
						throw invalid;
					} else {
						bOneDecimal = true;
					}
				} else if (!Character.isDigit(testchar) && testchar != grouping && (testchar != minus || i != 0) && testchar != zero) {
					throw invalid;
				}
			}


			
			try 
			{
				NumberFormat nf = NumberFormat.getNumberInstance(locale);
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(20);
				if (useGrouping!=null) {
					// When useGrouping is null, the locale's default grouping is kept.
					nf.setGroupingUsed(useGrouping.booleanValue());
				}
				Number n = nf.parse(value);
				dDouble = new Double(n.doubleValue());
				// The result is reformatted in the locale's style with at least one fraction
				// digit; with ',' as decimal and default grouping, "7" returns "7,0" and "1234,5"
				// returns "1.234,5".
				validDouble = nf.format(n.doubleValue());
			}
			catch (Exception e)
			{
				throw invalid;
			}
		}
		
		if( min != null && !min.equals("") )
		{
			NumberFormat nf = NumberFormat.getNumberInstance(locale);
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(20);
			// Unlike validateDouble, the bounds here are read in the locale's format. They are not
			// pre-scanned, and a ParseException propagates unwrapped.
			Number n = nf.parse(min);
			Double minDouble = new Double(n.doubleValue());

			if( dDouble.compareTo(minDouble) < 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.DoubleMinimum", "Double value entered: {0} is below the minimum acceptable value: {1}", value, min);
			}
		}

		if( max != null && !max.equals("") )
		{
			NumberFormat nf = NumberFormat.getNumberInstance(locale);
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(20);
			Number n = nf.parse(max);
			Double maxDouble = new Double(n.doubleValue());

			if( dDouble.compareTo(maxDouble) > 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.DoubleMaximum", "Double value entered: {0} exceeds the maximum acceptable value: {1}", value, max);
			}
		}
		return validDouble;
	}	
	
	public static String validateLong(String value, String min, String max) throws Exception { 
		return validateLong(value, min, max, null);
	}
	
	public static String validateLong(String value, String min, String max, Locale locale) throws Exception
	{
		Long lLong;
		try
		{
			// This accepts an optional sign and decimal digits; values outside the long range
			// throw and become the invalid exception.
			lLong = new Long(value);
		}
		catch (Exception e)
		{
			throw new WcmException(locale, "server.WcmValidate.ValidateLong", "Invalid Long value entered: {0}", value);
		}
			
		if( min != null && !min.equals("") )
		{
			Long minLong = new Long(min);
			if( lLong.compareTo(minLong) < 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.LongMinimum", "Long value entered: {0} is below the minimum acceptable value: {1}", value, min);
			}
		}

		if( max != null && !max.equals("") )
		{
			Long maxLong = new Long(max);
			if( lLong.compareTo(maxLong) > 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.LongMaximum", "Long value entered: {0} exceeds the maximum acceptable value: {1}", value, max);
			}
		}
		// The original string is returned, not a normalized form, so "+5" comes back as "+5".
		return value;
	}
	
	public static String validateInteger(String value, String min, String max) throws Exception { 
		return validateInteger(value, min, max, null);
	}
	
	public static String validateInteger(String value, String min, String max, Locale locale) throws Exception
	{
		Integer nInt;
		try
		{
			// Anything outside the int range, such as "3000000000", is rejected here.
			nInt = new Integer(value);
		}
		catch (Exception e)
		{
			throw new WcmException(locale, "server.WcmValidate.ValidateInteger", "Invalid Integer value entered: {0}", value);
		}
			
		if( min != null && !min.equals("") )
		{
			Integer minInt = new Integer(min);
			if( nInt.compareTo(minInt) < 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.IntegerMinimum", "Integer value entered: {0} is below the minimum acceptable value: {1}", value, min);
			}
		}

		if( max != null && !max.equals("") )
		{
			Integer maxInt = new Integer(max);
			if( nInt.compareTo(maxInt) > 0 )
			{
				throw new WcmException(locale, "server.WcmValidate.IntegerMaximum", "Integer value entered: {0} exceeds the maximum acceptable value: {1}", value, max);
			}
		}
		return value;
	}
	
	public static String validateString(String value, String max, Locale locale) throws Exception
	{
		// max is a maximum length, not a value. A null value always passes, and a non-numeric max
		// throws NumberFormatException.
		if( max != null && !max.equals("") )
		{
			int maxLength = Integer.parseInt(max);
			if( value != null && value.length() > maxLength )
			{
				throw new WcmException(locale, "server.WcmValidate.StringMaximum", "String value entered: {0} exceeds the maximum acceptable value: {1}", value, max);
			}
		}
		return value;
	}


	/**
	 * Validate a configuration router host setting. A valid value must not be "Localhost".
	 * @return true if valid, false otherwise
	 */
	public static boolean validateRouterHost(String routerHost) {
        // Lowercasing with Locale.ENGLISH keeps the comparison independent of the default locale.
        // Only "localhost" followed by ':' or '/' is rejected, so a bare "localhost" returns true.
        String lcRouterHost = routerHost.toLowerCase(Locale.ENGLISH);
		if (lcRouterHost.startsWith("localhost:") || lcRouterHost.startsWith("localhost/") ){
			return false;
		}

		return true;
	}

	/**
	 * Validate a host name. A valid hostname must not be either "localhost" or
	 * an IP address.
	 * @param hostName	host name to validate
	 * @return true if valid, false otherwise
	 */
	public static boolean validateHostName(String hostName) {
        if (hostName.equalsIgnoreCase("localhost")) {
			return false;
		}
		if ( validateIP(hostName) ) {
			return false;
		}

		return true;
	}

	/**
	 * Validate a dotted four-part IP address.
	 * @param ipAddress IP address to validate
	 * @return          true if valid, else false
	 */
	public static boolean validateIP(String ipAddress) {

		boolean isValid = false;

		// StringTokenizer collapses consecutive dots and ignores dots at either end, so "1..2.3.4"
		// and "1.2.3.4." both yield four tokens.
		StringTokenizer st = new StringTokenizer(ipAddress, ".");
		int count = st.countTokens();
		if (count == 4) {
			isValid = true;

			String partAsString;
			// The loop stops at the first octet that fails.
			while (isValid && st.hasMoreTokens()) {
				partAsString = st.nextToken();
				isValid = validateUnsignedByte(partAsString);
			}
		}
		return isValid;
	}

	/**
	 * Validate a string as an unsigned byte. This routine allows for formats:
	 *       nnn
	 * @param value     the string to validate
	 * @return          true if valid, else false
	 */
	public static boolean validateUnsignedByte(String value) {
		boolean isValid = false;

		try
		{
			int numberPart = Integer.parseInt(value);
			// Masking keeps the value only when it lies in 0..255: 256 & 0xff is 0 and -1 & 0xff
			// is 255, so both fail. parseInt accepts leading zeros and '+', so "007" passes.
			isValid = (numberPart == (numberPart & 0x000000ff));
		} catch (Exception e) {
			isValid = false;
		}

		return isValid;
	}


	public static boolean isGUID(String strIn) {
		// Every Exception is caught, including the NullPointerException from a null input, so the
		// result is false rather than an exception.
		try {
			validateGUID(strIn);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
