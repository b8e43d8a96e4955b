package com.fentanix.wcm.toolkit.util;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * WcmXMLEncode implements processing to safely encode Unicode strings so they can be used
 *  in an XML document. It deals with both the XML requirement to replace certain characters
 *  with entities and quotes strings containing characters not allowed in XML so they can
 *  survive any plausible XML transport.
 */
public class WcmXMLEncode {
    /**
     *  An XmlDecodeException is thrown when a string passed to decodeFromXml cannot be decoded.
     */
    public static class XmlDecodeException extends Exception {
        /**
         * Creates XmlDecodeException with the given information. This constructor is package scoped
         *  because it's intended for use only by WcmXMLEncode.
         * @param message The string describing the error
         * @param decodeError The decode error code
         * @param inputString The input string that won't decode
         * @param errorLocation The position where the decoder found the problem
         */
        XmlDecodeException(String message, int decodeError,
                           String inputString, int errorLocation) {
            // errorLocation is 0 for a rejected encoding value, and otherwise the index of the
            // last input character the decoder read.
            super(message);
            this.decodeError = decodeError;
            this.inputString = inputString;
            this.errorLocation = errorLocation;
        } // end XmlDecodeException constructor

    // private constructor because client should always get one of these
    //  with a meaningful message, string and error location.
    private XmlDecodeException() {
    } // end private constructor XmlDecodeException

        /**
         * Gets the decode error code
         * @return The decode error code.
         * @pre Nothing in particular.
         * @post The decode error code is returned
         */
        public int getDecodeError() {
            return decodeError;
        } // end getDecodeError

        /**
         * Gets the input string that can't be decoded
         * @return Th input string that can't be decoded
         * @pre Nothing in particular.
         * @post The input string is returned
         */
        public String getInputString() {
            return inputString;
        } // end getInputString

        /**
         * Gets the position where the decoder found the problem
         * @return The position where the decoder found the problem
         * @pre Nothing in particular.
         * @post The position where the decoder found the problem is returned
         */
        public int getErrorLocation() {
            return errorLocation;
        } // end getErrorLocation

        private int decodeError;
        private String inputString;
        private int errorLocation;
    } // end class XmlDecodeException

    /**
     *  An XmlEncodeResult holds the result of a call to encodeForXml.
     */
    public static class XmlEncodeResult {
        /**
         * Constructs an XmlEncodeResult initialized with the given components
         * @param outString The string produced by encodeForXml
         * @param encoding The encoding applied to the string to make it safe for XML
         */
        public XmlEncodeResult(String outString, int encoding) {
            // encoding is expected to be ENCODING_NONE or ENCODING_BASE64. A result made with the
            // no-argument constructor reads as ENCODING_NONE with a null outString until it is
            // filled.
            this.outString = outString;
            this.encoding = encoding;
        } // end XmlEncodeResult constructor

        /**
         * Constructs an uninitialized XmlEncodeResult
         */
        public XmlEncodeResult() {
        }

        /** The string produced by encodeForXml   */
        public String outString;
        /** The encoding applied to the string to make it safe for XML */
        public int encoding;
    } // end class XmlEncodeResult

// Constants: Encoding types returned by encodeForXml and required by decodeFromXml

    /** Indicates that the input string only had XML-significant characters replaced by entities */
    static public final int ENCODING_NONE = 0;
    /** Indicates that the input string was UTF16 Base64 encoded */
    static public final int ENCODING_BASE64 = 1;

// Constants: Error code returned by decodeFromXml
    /** Invalid input character in input string */
    static public final int DECODEERROR_INVALIDCHAR = 1;
    /** Invalid length of input string */
    static public final int DECODEERROR_INVALIDLENGTH = 2;
    /** Invalid input string encoding value */
    static public final int DECODEERROR_INVALIDENCODING = 3;

    /**
     * Takes an input string and makes a UTF16 safe for XML by applying the appropriate encoding.
     *  encodeForXml will apply exactly one of the following encodings.
     *
     *  1. ENCODING_NONE - String contains only characters allowed in XML.
     *
     *         Note - XML-significant characters are replaced by the appropriate entity (i.e. &#9; for tab).
     *
     *  2. ENCODING_BASE64 - String contains characters not allowed in XML. Implements UTF16 Base64
     *      encoding, so the string that is passed in is converted to a UTF16-encoded byte array
     *      which is then quoted in 64 ASCII characters (A-Z, a-z, 0-9, $ and /), with '=' for
     *      padding. The sequence CRLF is inserted once a line has more than 76 characters of
     *      output text.
     *
     * Arguments:
     *
     * @param inString The string to be XML safe.
     * @param result  The result of the XML safe call. If 'result' contains an non-null reference, the
     * result data will be placed in it. If null, a new XmlEncodeResult is allocated and returned.
     * @return The result holding the encoded string and the encoding that was applied.
     * @pre Nothing in particular
     * @post The string is encoded per the scope and the result contains the encoded string.
     */
    static public XmlEncodeResult encodeForXml(String inString, XmlEncodeResult result)
    {
        // A caller-supplied result is reused and both of its fields are overwritten.
        if (result == null) {
            result = new XmlEncodeResult();
        }
        // Only ENCODING_BASE64 output can be reversed by decodeFromXml; ENCODING_NONE text depends
        // on the XML reader to resolve the entities. A null inString throws NullPointerException
        // inside isAllValidXmlChars.
        if (isAllValidXmlChars(inString)) {
            result.encoding = ENCODING_NONE;
            result.outString = encodeEntities(inString);
        }
        else {
            result.encoding = ENCODING_BASE64;
            result.outString = encodeBase64(inString);
        }
        return result;
    } // end encodeForXml


    /**
     * DecodeFromXml takes a string previously encoded by encodeForXml and convert it to a Unicode
     *  string; Arguments:
     * @param locale The locale used to build the error message in the event of an error
     * @param howEncoded Encoding of input string; must match the encoding returned by encodeForXml.
     * Only ENCODING_BASE64 can be decoded.
     * @param inString  Input string to be decoded; must match the corresponding string returned by
     * encodeForXml.
     * @return Decoded string if the decode was successful.
     * @throws XmlDecodeException indicates that the string could not be decoded for the reason given
     * in the XmlDecodeException.
     * @pre Nothing in particular.
     * @post If possible, the input string is decoded into output string and returned.
     */
    static public String decodeFromXml(Locale locale, int howEncoded, String inString)
            throws XmlDecodeException {
        String outStr = null;
        // ENCODING_NONE is rejected like any unknown value, with DECODEERROR_INVALIDENCODING and
        // error location 0.
        switch (howEncoded)
        {
            case ENCODING_BASE64:
                outStr = decodeBase64(locale, inString);
                break;
            default:
                throw new XmlDecodeException(getDecodeErrorMessage(locale, DECODEERROR_INVALIDENCODING),
                        DECODEERROR_INVALIDENCODING, inString, 0);
        }
        return outStr;
    } // end decodeFromXml

    /**
     * DecodeFromXml takes a string previously encoded by encodeForXml and converts it to a Unicode
     *  string, using the default locale for error messages.
     *
     * @param howEncoded Encoding of input string; must match the encoding returned by encodeForXml.
     * Only ENCODING_BASE64 can be decoded.
     * @param inString  Input string to be decoded; must match the corresponding string returned by
     * encodeForXml.
     * @return Decoded string if the decode was successful.
     * @throws XmlDecodeException indicates that the string could not be decoded for the reason given
     * in the XmlDecodeException.
     * @pre Nothing in particular.
     * @post If possible, the input string is decoded into output string and returned.
     */
    static public String decodeFromXml(int howEncoded, String inString)
            throws XmlDecodeException {
        String outStr = null;
        // Same rule as the Locale overload: only ENCODING_BASE64 is decoded, and anything else
        // fails at location 0.
        switch (howEncoded)
        {
            case ENCODING_BASE64:
                outStr = decodeBase64(inString);
                break;
            default:
                throw new XmlDecodeException(getDecodeErrorMessage(DECODEERROR_INVALIDENCODING),
                        DECODEERROR_INVALIDENCODING, inString, 0);
        }
        return outStr;
    } // end decodeFromXml


    /**
     * Static structure that links a character with its standard XML entity.
     */
    private static class EntityMapEntry {
        /**
         * Constructor for EntityMapEntry
         * @param mappedChar The character that has been mapped.
         * @param entity The entity associated with the character.
         */
        EntityMapEntry(char mappedChar, String entity) {
            // entityLen stays 0 until encodeEntities first builds the table.
            this.mappedChar = mappedChar;
            this.entity = entity;
        } // end EntityMapEntry constructor
        /** The character that has been mapped */
        char mappedChar;
        /** The entity associated with the character */
        String entity;
        /** The length of the entity */
        int entityLen;
    } // end class EntityMapEntry

// Static data
    // table of characters which are mapped to entities for XML by encodeForXml
    private static EntityMapEntry[] entityMap = {
        new EntityMapEntry('&', "&amp;"),
        new EntityMapEntry('<', "&lt;"),
        new EntityMapEntry('>', "&gt;"),
        new EntityMapEntry('\"', "&quot;"),
        new EntityMapEntry('\'', "&apos;"),
        new EntityMapEntry('\t', "&#9;"),
        new EntityMapEntry('\n', "&#10;"),
        new EntityMapEntry('\r', "&#13;")
    };

    // list of mapped characters, built from entityMap
    static private String mappedChars;  //list of mapped characters
    /**
     * -1 marks the entity table as not yet built; encodeEntities sets it to the longest entity
     * length, 6 for "&quot;".
     */
    static private volatile int longestEntity = -1;

    // The Base64 alphabet; uses '$' in place of the usual '+'.
    private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$/";
    // Number of characters in a line after which CR&LF is inserted
    private static final int MAX_CHARS_IN_LINE = 76;

    /**
     * XML-encodes strings with entities.
     *
     * @param inString A string that needs to have entities replaced by codes.
     * @return The string with entities replaced.
     * @pre Nothing in particular.
     * @post The return string has entities replace by codes.
     */
    public static String encodeEntities(String inString)
    {
        String retVal = null;

        // context synchronize since result is static and won't be written multiple times
        if (longestEntity == -1) {
            // longestEntity doubles as the ready flag. It is written last, after mappedChars and
            // every entityLen, so any value other than -1 means the table is built.
            synchronized (entityMap) {
                // regenerate double-check for possible update from another thread
                if (longestEntity == -1) {
                    StringBuffer mappedCharsBuff = new StringBuffer();  // holds entity chars
                    int longestEntityAccum = 0; // holds longest entity string
                    for (int ii = 0; ii < entityMap.length; ii++) {
                        // mappedChars is built in entityMap order, so a character's index in
                        // mappedChars is its row in entityMap. The lookup below depends on that
                        // order, and each mapped character must appear only once.
                        mappedCharsBuff.append(entityMap[ii].mappedChar);
                        entityMap[ii].entityLen = entityMap[ii].entity.length();
                        if (entityMap[ii].entityLen > longestEntityAccum) {
                            longestEntityAccum = entityMap[ii].entityLen;
                        }
                    }
                    mappedChars = mappedCharsBuff.toString(); //list of mapped characters
                    longestEntity = longestEntityAccum;  // put within synchronize block
                }
            }
        }
        // An empty string is returned unchanged.
        int inLen = inString.length();
        if (inLen > 0) {
            // With returnDelims set to true, every mapped character comes back as its own
            // one-character token: "a<b" gives "a", "<", "b".
            StringTokenizer izer = new StringTokenizer(inString, mappedChars, true);
            // A single token longer than one character cannot contain a mapped character, so the
            // input is returned as is. A one-character input may itself be mapped, as "&" becomes
            // "&amp;".
            if (izer.countTokens() > 1 || (izer.countTokens() == 1 && inLen == 1)) {
                // only tokenize if there is more than one token, or the whole string is a single
                //  character that may be a mapped one; otherwise the string has no mapped characters.
                StringBuffer outStrBuff = new StringBuffer();   // build string here
                // allocate longest possible result; unlikely to re-allocate
                outStrBuff.ensureCapacity(longestEntity * inLen);
                String tok;  // token to process within loop
                int mappedCharPos;  // offset of mapped char and equivalent entity
                while (izer.hasMoreTokens()) {
                    tok = izer.nextToken();
                    // convert mapped single character tokens to equivalent entity; tokens
                    //  that aren't in the list appended unmodified
                    mappedCharPos = -1;
                    // Only one-character tokens are looked up. An unmapped one such as "a" misses
                    // in indexOf and is copied unchanged.
                    if (tok.length() == 1) {
                        mappedCharPos = mappedChars.indexOf(tok.charAt(0));
                    }
                    if (mappedCharPos >= 0) {
                        outStrBuff.append(entityMap[mappedCharPos].entity);
                    }
                    else {
                        outStrBuff.append(tok);
                    }
                }
                retVal = outStrBuff.toString();
            }
            else {
                // return input string unchanged
                retVal = inString;
            }
        }
        else {
            // return input string unchanged
            retVal = inString;
        }
        return retVal;
    } // end encodeEntities

    /**
     * Checks whether a UTF16 string contains only valid XML characters.
     * @param inString The string to check for valid XML characters.
     * @return By inspection, will decide if its cool to return the string or to Base64 encode
     * it. Just checks for low control and Unicode codes found in XML. Follows description in
     * section 2.2 of the XML specification: "[2.2 Characters]  Definition: A parsed entity
     * contains text, a sequence of characters, which may represent markup or character data.
     * Definition: A character is an atomic unit of text as specified by ISO/IEC 10646 [ISO/IEC
     * 10646].Legal characters are tab, carriage return, line feed, and the legal characters of
     * Unicode and ISO/IEC 10646. The versions of these standards cited in A.1 Normative References
     * were current at the time this document was prepared. New characters may be added to these
     * standards by amendments or new editions. Consequently, XML processors must accept any character
     * in the range specified for each entity. ... [Definition: The mechanism for encoding character
     * entities at the code unit level is defined by ISO/IEC 10646, using the UTF- 16 encoding.]"
     */
    public static boolean isAllValidXmlChars(String inString)
    {
        boolean retVal = true;  // assume true, test for false
        int strLen = inString.length(); // get length once
        // This works on UTF-16 code units, so any surrogate (0xD800-0xDFFF) fails. Text with
        // characters above U+FFFF always goes to Base64. The empty string passes.
        for (int i = 0; i < strLen; i++) {
            int c = inString.charAt(i);
            if (c <= 0xd7ff) {  // range [#x0000-#xd7ff]
                if (c < 0x20 && !(c == 0x09 || c == 0x0a || c == 0x0d)) {
                    // outside allowed XML range (not [#x9|#xA|#xD] or [#x20-#xD7FF])
                    retVal = false;  // return false as soon as bad char found
                    break;
                }
            }
            else {  // only [#xE000-#xFFFD] is allowed above 0xd7ff
                // 0xFFFE and 0xFFFF are rejected here along with the surrogates.
                if (c < 0xe000 || c > 0xfffd) { // out side of legal range (0xffff is illegal)
                    retVal = false;  // return false as soon as bad char found
                    break;
                }
            }
        }
        return retVal;
    } // end isAllValidXmlChars

    /**
     * Base64 encodes Unicode strings
     * @param inStr The string to base64 encode.
     * @return The base64 encoded string (encoded to ASCII)
     * @pre Nothing in particular.
     * @post The string is base64 encoded.
     */
    public static String encodeBase64(String inStr)
    {
        // Here we take a Unicode string and put it into little endian UTF16 bytes
        //  without a byte order mark.
        byte[] inBytes = null;
        try {
            // JDK name for little-endian UTF-16 without a byte order mark, so the decoder needs
            // none. The standard "UTF-16LE" name is tried next, and if neither exists the input is
            // treated as empty.
            inBytes = inStr.getBytes("UnicodeLittleUnmarked");
        }
        catch (java.io.UnsupportedEncodingException ex) {
            System.out.println("encodeBase64: Unexpected couldn't get bytes in UnicodeLittleUnmarked format!");
        }
        if (inBytes == null) {
            try {
                inBytes = inStr.getBytes("UTF-16LE");
            }
            catch (java.io.UnsupportedEncodingException ex) {
                System.out.println("encodeBase64: Last chance, couldn't get bytes in UTF-16LE format!");
                inBytes = new byte[0];
            }
        }
        int inLenBytes = inBytes.length;    // get length once
        StringBuffer outBuff = new StringBuffer();   // result goes here
        int chInLine = 0;  // number of characters currently built for this line
        int inOffset;   // byte offset input array
        // The loop runs only while three whole bytes remain, so on exit inOffset is the first
        // unconsumed byte and 0, 1 or 2 bytes are left for the padded tail. UTF-16 always gives an
        // even count: 4 bytes leave 1, 2 bytes leave 2, 6 bytes leave none.
        for (inOffset = 0; inOffset < inLenBytes-2; inOffset += 3) {
            // The break is tested before each group, so a line takes its 20th group (76 to 80
            // characters) before the CRLF is written; full lines are therefore 80 characters long.
            if (chInLine > MAX_CHARS_IN_LINE) {
                // insert CRLF line break
                outBuff.append("\r\n");
                chInLine = 0;
            }
            // out 6 bits
            int outCh = (((int)inBytes[inOffset]) >>> 2) & 0x3f;
            outBuff.append(alphabet.charAt(outCh));
            // 2 bits from current byte added to 4 bits from next byte
            outCh = ((inBytes[inOffset] & 3) << 4) | ((inBytes[inOffset+1] >>> 4) & 0x0f);
            outBuff.append(alphabet.charAt(outCh));
            // 4 bits from next byte added to 2 bits from next-next byte
            outCh = ((inBytes[inOffset+1] & 0x0f) << 2) | ((inBytes[inOffset+2] >>> 6) & 0x03);
            outBuff.append(alphabet.charAt(outCh));
            // 6 bits from next byte
            outCh = inBytes[inOffset+2] & 0x3f;
            outBuff.append(alphabet.charAt(outCh));
            chInLine += 4;  // added 4 characters to line
        }
        if (inOffset > inLenBytes) {
            // backup 3 chars to remove over-fetch
            inOffset -= 3;
        }
        // The same break rule is applied once before the padded tail; chInLine needs no reset
        // because this group is the last output.
        if (inLenBytes - inOffset > 0) {
            // insert pending line break before the final group
            if (chInLine > MAX_CHARS_IN_LINE) {
                // insert CRLF line break
                outBuff.append("\r\n");
            }
            // values 1 and 2 only as only 1 or 2 characters should be left to process
            switch (inLenBytes - inOffset) {
                // One leftover byte gives two characters plus "==": its top 6 bits, then its low 2
                // bits moved to the top of a 6-bit value with zeros below.
                case 1: {
                    // out 6 bits
                    int outCh = (((int)inBytes[inOffset]) >>> 2) & 0x3f;
                    outBuff.append(alphabet.charAt(outCh));
                    // last 2 bits of the byte, padded with zeros
                    outCh = (((int)inBytes[inOffset]) & 3) << 4;
                    outBuff.append(alphabet.charAt(outCh));
                    outBuff.append('=');
                    outBuff.append('=');
                    break;
                }
                // Two leftover bytes give three characters plus "=". For "A" the bytes 0x41 0x00
                // give indexes 16, 16, 0, so the output is "QQA=".
                case 2: {
                    // out 6 bits
                    int outCh = (((int)inBytes[inOffset]) >>> 2) & 0x3f;
                    outBuff.append(alphabet.charAt(outCh));
                    outCh = ((inBytes[inOffset] & 0x03) << 4) | ((inBytes[inOffset+1] >>> 4) & 0x0f);
                    outBuff.append(alphabet.charAt(outCh));
                    outCh = (inBytes[inOffset+1] & 0x0f) << 2;
                    outBuff.append(alphabet.charAt(outCh));
                    outBuff.append('=');
                    break;
                }
                default: {
                    System.out.println("encodeBase64: Unexpected (inLenBytes - inOffset) not 1 or 2!");
                    break;
                }
            }
        }
        else if ((inLenBytes % 3) != 0){
            System.out.println("encodeBase64: Unexpected inLenBytes not modulo 3!");
        }

        return outBuff.toString();
    } // end encodeBase64

    /**
     * Decodes a Unicode string from a base64 ASCII string.
     * @param locale The locale in which to built localized messages
     * @param inStr The base64 encoded string to decode.
     * @return The decoded string
     * @throws XmlDecodeException indicates that the string could not be decoded for the reason given
     * in the XmlDecodeException.
     * @pre The string had been previously encoded by encodeBase64.
     * @post The string is decoded.
     */
    public static String decodeBase64(Locale locale, String inStr)
        throws XmlDecodeException
    {
        String retVal = null;
        int errNum = 0;  // 0-3 used to signal decode failure, 0 means success
        int inLen = inStr.length(); // get length once to save time
        // chomp trailing whitespace, because they shouldn't be there
        while (inLen > 0 && Character.isWhitespace(inStr.charAt(inLen - 1))) {
            --inLen;
        }
        // allocate enough space for decoded result, which is always less than encoded size
        // Bytes out is always <= 3/4 bytes in as long as CRLF in counted in inLen
        int outBytes = (inLen / 4) * 3 + 2 /* 2 for hard zeros */;
        byte[] outBuff = new byte[outBytes];    // room for 2 hard zeros after the decoded bytes
         int inOffset = 0;   // offset in input into which most recent byte is read
        int outOffset = 0;  // offset into output where new bytes are stored in little endian order
        byte outVal = 0;    // assembly buffer in which new byte is built
        int chReadInCycle = 0;  // counts 0-3; wraps to 0 after every fourth character
        while (inOffset < inLen && errNum == 0) {
            char inCh = inStr.charAt(inOffset++);
            // figure out number 0-63 from input character by looking in alphabet
            byte val = (byte)alphabet.indexOf(inCh);
            if (val >= 0) {
                // is member of alphabet
                switch (chReadInCycle) {
                    // Each character supplies 6 bits, and a byte is written after the 2nd, 3rd and
                    // 4th character of a group, so 4 characters give 3 bytes. For "QQA=" the bytes
                    // are 0x41 and 0x00.
                    case 0: {
                        // first character yields 6 bits
                        outVal = (byte)(val << 2 & 0xff);
                        chReadInCycle = 1;
                        break;
                    }
                    // The top 2 of the 6 bits complete the first byte; the low 4 start the second.
                    case 1: {
                        // second character yields 2 bits
                        outVal = (byte)(outVal | ((val >>> 4) & 0xf));
                        outBuff[outOffset++] = outVal;
                        // 4 bits left in the next byte
                        outVal = (byte)((val << 4) & 0xff);
                        chReadInCycle = 2;
                        break;
                    }
                    // The top 4 bits complete the second byte; the low 2 become the top of the
                    // third.
                    case 2: {
                        // third character yields 4 bits
                        outVal = (byte)(outVal | ((val >>> 2) & 0x3f));
                        outBuff[outOffset++] = outVal;
                        // 2 bits left in the next byte
                        outVal = (byte)((val << 6) & 0xff);
                        chReadInCycle = 3;
                        break;
                    }
                    // outVal holds only bits 6-7 and val is 0..63, so the OR joins them without
                    // overlap.
                    case 3: {
                        // fourth character yields last 6 bits
                        outVal = (byte)((int)outVal | ((int)val));
                        outBuff[outOffset++] = outVal;
                        chReadInCycle = 0;
                        break;
                    }
                    default: {
                        // error: chReadInCycle not in valid range
                        System.out.println("WcmXMLEncode.decodeBase64: Unexpected chReadInCycle value " + chReadInCycle + "!");
                        break;
                    }
                } // end switch (chReadInCycle)
            }
            else if (inCh == '\r' || inCh == '\n') {
                // CR/LF are scatted through the input string and have to be skipped
                continue;
            }
            else if (inCh == '=') {
                // has to be the last value(s) depending on chReadInCycle value:
                switch (chReadInCycle) {
                    // inOffset already points past this '='. A first '=' after two data characters
                    // is accepted only when exactly one character follows it, and state 3 then
                    // handles that last character.
                    case 2: {
                        if (inOffset == inLen - 1) {
                            // valid case where double == was found
                            chReadInCycle = 3;
                        }
                        else {
                            errNum = DECODEERROR_INVALIDCHAR;
                        }
                        break;
                    }
                    // A '=' in state 3 is accepted only as the very last character. It closes the
                    // group without writing a byte, so its bits are never used.
                    case 3: {
                        if (inOffset == inLen) {
                            // valid case where one = was found
                            chReadInCycle = 0;
                        }
                        else {
                            errNum = DECODEERROR_INVALIDCHAR;
                        }
                        break;
                    }
                    // A '=' after zero or one data character of a group is never accepted.
                    default: {
                        errNum = DECODEERROR_INVALIDCHAR;
                        break;
                    }
                }
            }
            else {
                // char not used in encoding, so it's illegal
                errNum = DECODEERROR_INVALIDCHAR;
            }
        } // end while
        // decoded size not exact multiple of 4 when chReadInCycle isn't 0
        if (chReadInCycle != 0) {
            // Input that stops mid-group, such as three data characters with no '=', ends with a
            // non-zero cycle and is a length error. Empty or all-whitespace input ends in state 0
            // and decodes to an empty string.
            errNum = DECODEERROR_INVALIDLENGTH;
        }
        if (errNum == 0) {
            // hard zero 2 bytes after actual ending zero to assist conversion
            outBuff[outOffset] = 0;
            outBuff[outOffset+1] = 0;
            // little endian format
            try {
                // creates string out of little-endian bytes
                retVal = new String(outBuff, 0, outOffset, "UnicodeLittleUnmarked");
            }
            catch (java.io.UnsupportedEncodingException ex) {
                System.out.println("WcmXMLEncode.decodeBase64: Can't decode UnicodeLittle");
                retVal = null;
            }
            if (retVal == null) {
                try {
                    // creates string out of little-endian bytes
                    retVal = new String(outBuff, 0, outOffset, "UTF-16LE");
                }
                catch (java.io.UnsupportedEncodingException ex) {
                    System.out.println("WcmXMLEncode.decodeBase64: Last chance, can't decode UTF-16LE");
                    errNum = DECODEERROR_INVALIDENCODING;
                    retVal = null;
                }
            } // end if can't even decode first try
        } // end if (errNum == 0)
        if (errNum != 0) {
            //throw an XML-specific exception
            retVal = null;
            // inOffset - 1 is the index of the last character read. For a character error that is
            // the offending character; for a length error it is the last character before the
            // trimmed end.
            throw new XmlDecodeException(getDecodeErrorMessage(locale, errNum), errNum, inStr, inOffset - 1);
        }
        return retVal;
    } // end decodeBase64

    /**
     * Decodes a Unicode string from a base64 ASCII string.
     * @param inStr The base64 encoded string to decode.
     * @return The decoded string
     * @throws XmlDecodeException indicates that the string could not be decoded for the reason given
     * in the XmlDecodeException.
     * @pre The string had been previously encoded by encodeBase64.
     * @post The string is decoded.
     */
    public static String decodeBase64(String inStr)
        throws XmlDecodeException
    {
        // This body mirrors decodeBase64(Locale, String) step for step and differs only in the
        // message lookup, so a change to one must be made to both.
        String retVal = null;
        int errNum = 0;  // 0-3 used to signal decode failure, 0 means success
        int inLen = inStr.length(); // get length once to save time
        // chomp trailing whitespace, because they shouldn't be there
        while (inLen > 0 && Character.isWhitespace(inStr.charAt(inLen - 1))) {
            --inLen;
        }
        // allocate enough space for decoded result, which is always less than encoded size
        // Bytes out is always <= 3/4 bytes in as long as CRLF in counted in inLen
        int outBytes = (inLen / 4) * 3 + 2 /* 2 for hard zeros */;
        byte[] outBuff = new byte[outBytes];    // room for 2 hard zeros after the decoded bytes
         int inOffset = 0;   // offset in input into which most recent byte is read
        int outOffset = 0;  // offset into output where new bytes are stored in little endian order
        byte outVal = 0;    // assembly buffer in which new byte is built
        int chReadInCycle = 0;  // counts 0-3; wraps to 0 after every fourth character
        while (inOffset < inLen && errNum == 0) {
            char inCh = inStr.charAt(inOffset++);
            // figure out number 0-63 from input character by looking in alphabet
            byte val = (byte)alphabet.indexOf(inCh);
            if (val >= 0) {
                // is member of alphabet
                switch (chReadInCycle) {
                    case 0: {
                        // first character yields 6 bits
                        outVal = (byte)(val << 2 & 0xff);
                        chReadInCycle = 1;
                        break;
                    }
                    case 1: {
                        // second character yields 2 bits
                        outVal = (byte)(outVal | ((val >>> 4) & 0xf));
                        outBuff[outOffset++] = outVal;
                        // 4 bits left in the next byte
                        outVal = (byte)((val << 4) & 0xff);
                        chReadInCycle = 2;
                        break;
                    }
                    case 2: {
                        // third character yields 4 bits
                        outVal = (byte)(outVal | ((val >>> 2) & 0x3f));
                        outBuff[outOffset++] = outVal;
                        // 2 bits left in the next byte
                        outVal = (byte)((val << 6) & 0xff);
                        chReadInCycle = 3;
                        break;
                    }
                    case 3: {
                        // fourth character yields last 6 bits
                        outVal = (byte)((int)outVal | ((int)val));
                        outBuff[outOffset++] = outVal;
                        chReadInCycle = 0;
                        break;
                    }
                    default: {
                        // error: chReadInCycle not in valid range
                        System.out.println("WcmXMLEncode.decodeBase64: Unexpected chReadInCycle value " + chReadInCycle + "!");
                        break;
                    }
                } // end switch (chReadInCycle)
            }
            else if (inCh == '\r' || inCh == '\n') {
                // CR/LF are scatted through the input string and have to be skipped
                continue;
            }
            else if (inCh == '=') {
                // has to be the last value(s) depending on chReadInCycle value:
                switch (chReadInCycle) {
                    case 2: {
                        if (inOffset == inLen - 1) {
                            // valid case where double == was found
                            chReadInCycle = 3;
                        }
                        else {
                            errNum = DECODEERROR_INVALIDCHAR;
                        }
                        break;
                    }
                    case 3: {
                        if (inOffset == inLen) {
                            // valid case where one = was found
                            chReadInCycle = 0;
                        }
                        else {
                            errNum = DECODEERROR_INVALIDCHAR;
                        }
                        break;
                    }
                    default: {
                        errNum = DECODEERROR_INVALIDCHAR;
                        break;
                    }
                }
            }
            else {
                // char not used in encoding, so it's illegal
                errNum = DECODEERROR_INVALIDCHAR;
            }
        } // end while
        // decoded size not exact multiple of 4 when chReadInCycle isn't 0
        if (chReadInCycle != 0) {
            errNum = DECODEERROR_INVALIDLENGTH;
        }
        if (errNum == 0) {
            // hard zero 2 bytes after actual ending zero to assist conversion
            outBuff[outOffset] = 0;
            outBuff[outOffset+1] = 0;
            // little endian format
            try {
                // creates string out of little-endian bytes
                retVal = new String(outBuff, 0, outOffset, "UnicodeLittleUnmarked");
            }
            catch (java.io.UnsupportedEncodingException ex) {
                System.out.println("WcmXMLEncode.decodeBase64: Can't decode UnicodeLittle");
                retVal = null;
            }
            if (retVal == null) {
                try {
                    // creates string out of little-endian bytes
                    retVal = new String(outBuff, 0, outOffset, "UTF-16LE");
                }
                catch (java.io.UnsupportedEncodingException ex) {
                    System.out.println("WcmXMLEncode.decodeBase64: Last chance, can't decode UTF-16LE");
                    errNum = DECODEERROR_INVALIDENCODING;
                    retVal = null;
                }
            } // end if can't even decode first try
        } // end if (errNum == 0)
        if (errNum != 0) {
            //throw an XML-specific exception
            retVal = null;
            throw new XmlDecodeException(getDecodeErrorMessage(errNum), errNum, inStr, inOffset - 1);
        }
        return retVal;
    } // end decodeBase64

    /**
     * Maps a decode error code to its localized detail and wraps it in the Base64 error message.
     * Any other code passes a null detail.
     */
    private static String getDecodeErrorMessage(Locale locale, int errNum) {
        String errType = null;

        switch (errNum) {
            case DECODEERROR_INVALIDCHAR: {
                errType = WcmString.localize(locale, "client.WcmXMLEncode.invalidCharError", "Invalid character");
                break;
            }
            case DECODEERROR_INVALIDLENGTH: {
                errType = WcmString.localize(locale, "client.WcmXMLEncode.invalidLengthError", "Invalid length");
                break;
            }
            case DECODEERROR_INVALIDENCODING: {
                errType = WcmString.localize(locale, "client.WcmXMLEncode.invalidEncodingError", "Invalid encoding");
                break;
            }
            default : {
                break;
            }
        }

        return WcmString.localize(locale, "client.WcmXMLEncode.base64DecodeError", "Base 64 decode error: {0}", errType);
    }

    /**
     * Default-locale twin of the method above; the keys and default texts must stay identical in
     * both.
     */
    private static String getDecodeErrorMessage(int errNum) {
        String errType = null;

        switch (errNum) {
            case DECODEERROR_INVALIDCHAR: {
                errType = WcmString.localize("client.WcmXMLEncode.invalidCharError", "Invalid character");
                break;
            }
            case DECODEERROR_INVALIDLENGTH: {
                errType = WcmString.localize("client.WcmXMLEncode.invalidLengthError", "Invalid length");
                break;
            }
            case DECODEERROR_INVALIDENCODING: {
                errType = WcmString.localize("client.WcmXMLEncode.invalidEncodingError", "Invalid encoding");
                break;
            }
            default : {
                break;
            }
        }

        return WcmString.localize("client.WcmXMLEncode.base64DecodeError", "Base 64 decode error: {0}", errType);
    }

} // end class WcmXMLEncode
