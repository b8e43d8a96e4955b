package com.fentanix.wcm.toolkit.client.util;

import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

/**
 * A class with a few XML utility methods.
 *
 */

public class WcmXmlUtil {
    /** The input string was already has acceptable XML characters,
     *  no encoding was required.
     */
    public static final int ENCODING_NONE = 0;

    /** the input string was non XML-compliant and has been base64 encoded */
    public static final int ENCODING_BASE64 = 1;

    /**
     * Decoding error value. The input string contains an invalid character.
     */
    public static final int DECODEERROR_INVALIDCHAR = 1;

    /**
     * Decoding error value. The length of the input string is invalid.
     */
    public static final int DECODEERROR_INVALIDLENGTH = 2;

    /**
     * Decoding error value. Unknown the encoding
     */
    public static final int DECODEERROR_INVALIDENCODING = 3;

    /**
     * Wraps the WcmXMLEncode exception so callers of this class see only this type. Every getter
     * delegates to the wrapped exception.
     */
    public static class XmlDecodeException extends java.lang.Exception {
        private WcmXMLEncode.XmlDecodeException ex;

        XmlDecodeException(WcmXMLEncode.XmlDecodeException ex) {
            super(ex.getMessage() );
            this.ex = ex;
        }

        /**
         * This leaves ex null, so every getter on an instance built this way throws
         * NullPointerException.
         */
        private XmlDecodeException() {
        }

        public int getDecodeError() {
            return ex.getDecodeError();
        }

        public String getInputString() {
            return ex.getInputString();
        }

        public int getErrorLocation() {
            return ex.getErrorLocation();
        }
    }

    /**
     * Public mutable holder. encodeForXml fills in an existing instance or creates a new one.
     */
    public static class XmlEncodeResult {
       /** The converted string */
        public String outString;

        /** Indication of how the inString was encoded, ENCODING_NONE or ENCODING_BASE64 */
        public int encoding;

        public XmlEncodeResult(String outString, int encoding) {
            this.outString = outString;
            this.encoding = encoding;
        }

        public XmlEncodeResult() {}
    }

    /**
     * Encodes a string to ensure it has no non-well-formed
     * characters. If it does, it will be base 64 encoded.
     *
     * @param inString The string to determine if it, in its raw form,
     * can be inserted into an XML document.
     *
     * @param result Container for the converted string and the encoding
     * used. A new container is created if it is null.
     *
     * @return The container holding the converted string and its encoding
     */
    public static XmlEncodeResult encodeForXml(String inString,
                                           XmlEncodeResult result)
    {
        if (result == null)
            result = new XmlEncodeResult();
        // The caller's container is never passed down. A new WcmXMLEncode result is produced and
        // copied field by field into the caller's object, which is then returned.
        WcmXMLEncode.XmlEncodeResult result2 = WcmXMLEncode.encodeForXml(inString, null);

        result.outString = result2.outString;
        // The encoding int is copied unchanged so it can be passed straight back to decodeFromXml
        // as howEncoded.
        result.encoding = result2.encoding;

        return result;
    }

    /**
     * Decodes a string encoded by encodeForXml(), return
     * the decoded string.
     *
     * @param howEncoded Encoding method used to decode <C>inString</C>.
     * @param inString Encoded string.
     * @return decoded string.
     * @throws WcmXmlUtil.XmlDecodeException if an decode error is encountered
     */
    public static String decodeFromXml(int howEncoded, String inString) throws XmlDecodeException
    {
        try {
            // howEncoded and inString pass through untouched. A failure is rethrown as this
            // class's exception with the same message, error code and location.
            return WcmXMLEncode.decodeFromXml(howEncoded, inString);
        }
        catch (WcmXMLEncode.XmlDecodeException ex) {
            throw new XmlDecodeException(ex);
        }
    }

    /**
     * Return the original string with certain sensitive characters replaced
     * with their equivalent entities for XML processing.
     *
     * @param inString Input character string.
     * @return <SC>inString</SC> with sensitive characters
     * converted to their XML entity string definitions.
     */
    public static String encodeEntities(String inString)
    {
        return WcmXMLEncode.encodeEntities(inString);
    }

    /** Check entire string, see if all chars would be valid
     * within an external XML document.
     *
     * @param inString String to be checked.
     * @return true if it is safe to put this as-is into an xml doc. false otherwise
     */
    public static boolean isAllValidXmlChars(String inString)
    {
        return WcmXMLEncode.isAllValidXmlChars(inString);
    }

    /** returns a Base64 representation of the input string */
    public static String encodeBase64(String inStr) {
        return WcmXMLEncode.encodeBase64(inStr);
    }

    /**Decode a string previously encoded with base-64 */
    public static String decodeBase64(String inStr) throws XmlDecodeException {
        try {
            return WcmXMLEncode.decodeBase64(inStr);
        }
        catch (WcmXMLEncode.XmlDecodeException ex) {
            // Base64 decode failures are wrapped the same way as in decodeFromXml.
            throw new XmlDecodeException(ex);

        }
    }

}
