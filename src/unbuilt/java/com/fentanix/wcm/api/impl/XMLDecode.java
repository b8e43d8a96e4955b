package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.RemoteServerException;

import java.util.Locale;

/**
 * Picks a charset name for XML content from its first four bytes, either by byte order mark or by
 * how "<" or "<?" is laid out. Bytes are signed, so -1 is 0xFF, -2 is 0xFE, -17 is 0xEF, -69 is
 * 0xBB and -65 is 0xBF.
 */
public class XMLDecode
{
	/**
	 * This value is the XML encoding value for UTF-8 encoding.
	 */
	private static final String UTF8 = "UTF-8";
	/**
	 * This value is the XML encoding value for UCS-2 encoding.
	 */
	private static final String UCS2 = "UCS-2";
	/**
	 * This value is the XML encoding value for UCS-4 encoding.
	 */
	private static final String UCS4 = "UCS-4";
	/**
	 * This value is the XML encoding value for Unicode (little endian) encoding.
	 */
	private static final String UNICODELITTLE = "UnicodeLittle";
	/**
	 * This value is the XML encoding value for Unicode (little endian) encoding without a Byte Order Mark.
	 */
	private static final String UNICODELITTLEUNMARKED = "UnicodeLittleUnmarked";
	/**
	 * This value is the XML encoding value for Unicode (big endian) encoding.
	 */
	private static final String UNICODEBIG = "UnicodeBig";
	/**
	 * This value is the XML encoding value for Unicode (big endian) encoding without a Byte Order Mark.
	 */
	private static final String UNICODEBIGUNMARKED = "UnicodeBigUnmarked";
	/**
	 * Decode the encoding for content.
	 *
	 * @param contentBytes array of byte read from the xml.
	 * @return string containing XML encoding.
	 */
	public static final String getEncodingString(byte[] contentBytes)
	{
		// Up to four bytes are read, so an array shorter than four can throw
		// ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
		String resultType = null;

// we do a series of explicit tests on the first four bytes, so that
// e.g. FEFF0000 would not match as UTF-16, and the tests stay obvious.

		if (contentBytes[0] == -1)
		{
			if (contentBytes[1] == -2)
			{
				if (contentBytes[2] == 0 && contentBytes[3] == 0)
				{	// FFFE0000 : UTF-32 little endian
					resultType = UCS4;
				}
				else
				{	// FFFExxxx : UTF-16 little endian
					resultType = UNICODELITTLE;
				}
			}
		}
		else
		if (contentBytes[0] == -2)
		{
			if (contentBytes[1] == -1)
			{	
				if (contentBytes[2] == 0 && contentBytes[3] == 0)
				{	// FEFF 00 00 : UTF-32 big endian
					resultType = UCS4;
				}
				else
				{	// FEFF xx xx : UTF-16 big endian
					resultType = UNICODEBIG;
				}
			}
		}
		else
		if (contentBytes[0] == -17)
		{	// EF
			if (contentBytes[1] == -1)
			{	// EF FF : badly malformed UTF-16 Big Endian
				if (contentBytes[2] == 0 && contentBytes[3] == 0)
				{	// EF FF 00 00 : corrupt UTF-32 big endian
					resultType = UCS4;
				}
				else
				{	// EF FF xx xx : garbled UTF-16 big endian
					resultType = UNICODEBIG;
				}
			}
			else
			if (contentBytes[1] == -69)
			{	// EF BB
				if (contentBytes[2] == -65)
				{ // EF BB BF "UTF-8 mark"
					resultType = UTF8;
				}
			}
		}
		else
		if (contentBytes[0] == 60)
		{	// 3C "<"
			if (contentBytes[1] == 0)
			{
				if (contentBytes[2] == 0)
				{	// 3C 00 00 ....
					if (contentBytes[3] == 0)
					{ // 3C000000 = "<" UCS-4, little endian
						resultType = UCS4;
					}
				}
				else
				{
					if (contentBytes[2] == 63 && contentBytes[3] == 0)
					{	// 3C 00 3F 00 : unicode little without byte-order
						resultType = UNICODELITTLEUNMARKED;
					}
				}
			}
			else
			{	// 3C xx something : basic UTF* story begins with simple ascii chars 
				// Only "<?xm" selects UTF-8 here; content starting with "<" followed by any other
				// ASCII text matches nothing and throws below.
				if (contentBytes[1] == 63
				&& contentBytes[2] == 120
				&& contentBytes[3] == 109)
				{ // 3C 3F 78 6D = "<?xm"
					resultType = UTF8;
				}
			}
		}
		else
		if (contentBytes[0] == 0)
		{
			if (contentBytes[1] == 0)
			{	// 00 00 something ...
				if (contentBytes[2] == -1 && contentBytes[3] == -2)
				{
					resultType = UCS4;
				}
				else
				if (contentBytes[2] == -2 && contentBytes[3] == -1)
				{	// 00 00 FE FF : UTF-32 big endian mark
					resultType = UCS4;
				}
				else
				if (contentBytes[2] == 60 && contentBytes[3] == 0)
				{
					resultType = UCS4;
				}
				else
				if (contentBytes[2] == 0 && contentBytes[3] == 60)
				{
					resultType = UCS4;
				}
			}
			else
			{	// 00 nonzero : odd pattern
				if (contentBytes[1] == 60)
				{	// 00 3C something...
					if (contentBytes[2] == 0 && contentBytes[3] == 63)
					{	// 00 3C 00 3F = "<?" in two-byte big endian
						resultType = UNICODEBIGUNMARKED;
					}
					else
					{
						if (contentBytes[2] == 0 && contentBytes[3] == 0)
						{ // 00 3C 00 00
							resultType = UCS4;
						}
					}
				}
			}
		}

		// Every unmatched prefix ends here, including EF BB not followed by BF, so the method
		// never returns null.
		if (resultType == null)	// no known byte pattern matched
		{
			Locale locale = Locale.getDefault();
			throw new RemoteServerException(
				WcmString.localize(
				locale,
				"api.SearchXMLParser.invalidXML",
				"Unable to decode xml "));
		}

		return resultType;
	}
}
