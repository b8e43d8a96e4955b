package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.RemoteServerException;

import java.util.Locale;

/**
 * The XMLDecode is a simple class used to examine the leading bytes of a
 * specified byte buffer and return the XML encoding string.
 */

public class XMLDecode
{
	private static final String UTF8 = new String( "UTF-8" );
	private static final String UTF16 = new String( "UTF-16" );
	private static final String UTF16BE = new String( "UTF-16BE" );
	private static final String UTF16LE = new String( "UTF-16LE" );
	private static final String UCS2 = new String( "UCS-2" );
	private static final String UCS4 = new String( "UCS-4" );
	private static final String UNICODELITTLE = new String( "UnicodeLittle" );
	private static final String UNICODELITTLEUNMARKED = new String( "UnicodeLittleUnmarked" );
	private static final String UNICODEBIG = new String( "UnicodeBig" );
	private static final String UNICODEBIGUNMARKED = new String( "UnicodeBigUnmarked" );

	
	/**
	 * Method to get the XML encoding string from the specified bytes.
	 * 
	 * @param contentBytes buffer of at least 4 bytes
	 * @return String XML encoding name
	 * @throws RemoteServerException if the leading bytes match no known encoding
	 */
	public static final String getEncodingString( byte[] contentBytes )
	{
		// Match the byte order mark or the first characters of "<?xm"
		// in the first four bytes.

		String resultType = null;
		String contentString = null;

		// Only the first four bytes are read. A shorter array throws
		// ArrayIndexOutOfBoundsException, and a null one throws NullPointerException. High values
		// need the (byte) cast, since Java bytes are signed and 0xFF alone is 255, which no byte
		// ever equals. Partial matches leave the result null.
		if ( contentBytes[0] == (byte)0xFF )
		{
			if(contentBytes[1] == (byte)0xFE)
			{
				if(contentBytes[2] == 0x00 && contentBytes[3] == 0x00)
				{
					resultType = UCS4;
				}
				else
				{
					resultType = UNICODELITTLE;
				}            
			}
		}
		else if ( contentBytes[0] == (byte)0xFE )
		{
			if(contentBytes[1] == (byte)0xFF)
			{
				if(contentBytes[2] == 0x00 && contentBytes[3] == 0x00)
				{
					resultType = UCS4;
				}
				else
				{
					resultType = UNICODEBIG;
				}
			}
		}
		else if ( contentBytes[0] == (byte)0xEF )
		{
			if(contentBytes[1] == (byte)0xFF)
			{
				if(contentBytes[2] == 0x00 && contentBytes[3] == 0x00)
				{
					resultType = UCS4;
				}
				else
				{
					resultType = UNICODEBIG;
				}
			}
			else if (contentBytes[1] == (byte)0xBB && contentBytes[2] == (byte)0xBF)
			{
				resultType = UTF8;
			}
		}
		else if ( contentBytes[0] == 0x3C)
		{
			if(contentBytes[1] == 0x00)
			{
				if(contentBytes[2] == 0x00)
				{
					if(contentBytes[3] == 0x00)
					{
						resultType = UCS4;
					}
				}
				else if(contentBytes[2] == 0x3F && contentBytes[3] == 0x00)
				{
					resultType = UNICODELITTLEUNMARKED;
				}
			}
			else if (contentBytes[1] == 0x3F && contentBytes[2] == 0x78 && contentBytes[3] == 0x6D)
			{
				resultType = UTF8;
			}
		}
		else if ( contentBytes[0] == 0x00 )
		{
			if(contentBytes[1] == 0x00)
			{
				if (contentBytes[2] == (byte)0xFF && contentBytes[3] == (byte)0xFE )
				{
					resultType = UCS4;
				}
				else if (contentBytes[2] == (byte)0xFE && contentBytes[3] == (byte)0xFF )
				{
					resultType = UCS4;
				}
				else if (contentBytes[2] == 0x3C && contentBytes[3] == 0x00)
				{
					resultType = UCS4;
				}
				else if (contentBytes[2] == 0x00 && contentBytes[3] == 0x3C)
				{
					resultType = UCS4;
				}

			}
			else if (contentBytes[1] == 0x3C)
			{
				if (contentBytes[2] == 0x00 && contentBytes[3] == 0x3F )
				{
					resultType = UNICODEBIGUNMARKED;
				}
				else if (contentBytes[2] == 0x00 && contentBytes[3] == 0x00 )
				{
					resultType = UCS4;
				}

			}
	
		}
	
		// Leading bytes that matched no branch end here, so an unknown encoding fails instead of
		// falling back to a default.
		if (resultType == null)                    
		{
			/* No known encoding matched */
		    Locale locale = Locale.getDefault();
			// The message is localized for the JVM default locale through the string resources,
			// with the given text as fallback.
			throw new RemoteServerException( 
                WcmString.localize( locale, "api.SearchXMLParser.invalidXML",
                                    "Unable to decode xml " ) );
		}
		return resultType;
	}	
}
