package com.fentanix.wcm.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Encodes text for the places the pages put it: HTML, URLs, labels and paths carried in URL
 * parameters, and Base64 for stored settings. Every method returns null for null.
 */
public class WcmEncodingUtil
{
    private static final SecureRandom random = new SecureRandom();

    /** Escape character of the label and path encodings, followed by four hex digits. */
    private static final char ESCAPE = '~';

    /** Characters that encodeUTF8URL leaves as they are; all others become %xx. */
    private static final String URL_SAFE = "-_.!~*'()";

    /**
     * Replaces the characters with a meaning in HTML (&amp; &lt; &gt; " ') by entities, so the
     * text can go into element content or a quoted attribute.
     */
    public static String encodeHTML(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns entity references (named ones of HTML and XML, and &amp;#n; / &amp;#xn;) back into
     * characters. An unknown or unterminated reference is kept as it is.
     */
    public static String decodeHTML(String s)
    {
        if (s == null || s.indexOf('&') < 0)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = (c == '&') ? s.indexOf(';', i) : -1;
            if (end > i + 1) {
                String ref = s.substring(i + 1, end);
                int ch = -1;
                try {
                    if (ref.startsWith("#x") || ref.startsWith("#X"))
                        ch = Integer.parseInt(ref.substring(2), 16);
                    else if (ref.startsWith("#"))
                        ch = Integer.parseInt(ref.substring(1));
                } catch (NumberFormatException e) {
                    ch = -1;
                }
                if (ref.equals("amp")) ch = '&';
                else if (ref.equals("lt")) ch = '<';
                else if (ref.equals("gt")) ch = '>';
                else if (ref.equals("quot")) ch = '"';
                else if (ref.equals("apos")) ch = '\'';
                else if (ref.equals("nbsp")) ch = '\u00a0';
                if (ch >= 0 && Character.isValidCodePoint(ch)) {
                    sb.appendCodePoint(ch);
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Shows already HTML-encoded plain text as it was laid out: line breaks become &lt;br&gt; and
     * tabs four non-breaking spaces.
     */
    public static String translateHTML(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length() + 32);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '\n')
                    i++;
                sb.append("<br>");
            } else if (c == '\n') {
                sb.append("<br>");
            } else if (c == '\t') {
                sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Encodes a URL parameter value (application/x-www-form-urlencoded, UTF-8).
     */
    public static String encodeURL(String s)
    {
        if (s == null)
            return null;
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Percent-encodes the UTF-8 bytes of every character except letters, digits and -_.!~*'(),
     * with lower-case hex digits (a space becomes %20, a slash %2f). Used for path segments and
     * file names.
     */
    public static String encodeUTF8URL(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length() + 16);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || URL_SAFE.indexOf(b) >= 0) {
                sb.append((char) b);
            } else {
                sb.append('%');
                sb.append(Character.forDigit(b >> 4, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
        }
        return sb.toString();
    }

    /**
     * Decodes %xx sequences as UTF-8 bytes. A '+' stays a '+', and a '%' that is not followed by
     * two hex digits is kept, so text that was never encoded comes back unchanged.
     */
    public static String decodeUTF8URL(String s)
    {
        if (s == null || s.indexOf('%') < 0)
            return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && hexValue(s, i + 1) >= 0 && hexValue(s, i + 2) >= 0) {
                bytes.write(hexValue(s, i + 1) * 16 + hexValue(s, i + 2));
                i += 3;
            } else {
                if (bytes.size() > 0) {
                    sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    bytes.reset();
                }
                sb.append(c);
                i++;
            }
        }
        if (bytes.size() > 0)
            sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    /**
     * Encodes a label (a name or title) so that it can travel unchanged as a URL parameter value,
     * in an XML attribute or element and in JavaScript strings: letters, digits, '-' and '.' stay,
     * every other character becomes '~' and its four hex digits. Because the result holds no '%'
     * or '+', decoding it as a URL parameter changes nothing, and decodeLabel works on the value
     * whether or not it was URL-decoded before.
     */
    public static String encodeLabel(String s)
    {
        return encode(s, "-.");
    }

    /**
     * Reverses encodeLabel. A '~' that is not followed by four hex digits is kept as it is.
     */
    public static String decodeLabel(String s)
    {
        return decode(s);
    }

    /**
     * Encodes a path or URL the way encodeLabel does, but keeps '/' and ':' so that a path stays
     * a path. The result fits in a URL path and, as a whole URL, in one parameter value.
     */
    public static String encodePath(String s)
    {
        return encode(s, "-./:");
    }

    /**
     * Reverses encodePath.
     */
    public static String decodePath(String s)
    {
        return decode(s);
    }

    public static String encodeBase64(String s)
    {
        if (s == null)
            return null;
        return WcmXMLEncode.encodeBase64(s);
    }

    public static String decodeBase64(String s) throws WcmXMLEncode.XmlDecodeException
    {
        if (s == null)
            return null;
        return WcmXMLEncode.decodeBase64(s);
    }

    /**
     * Decodes, with error messages in the given locale.
     */
    public static String decodeBase64(Locale locale, String s) throws WcmXMLEncode.XmlDecodeException
    {
        if (s == null)
            return null;
        return WcmXMLEncode.decodeBase64(locale, s);
    }

    /**
     * A random non-negative number as text, used for unique browser window names.
     */
    public static String getRandomNumber()
    {
        return String.valueOf(random.nextInt() & Integer.MAX_VALUE);
    }

    private static String encode(String s, String keep)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || keep.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(ESCAPE);
                String hex = Integer.toHexString(c);
                for (int n = hex.length(); n < 4; n++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    private static String decode(String s)
    {
        if (s == null || s.indexOf(ESCAPE) < 0)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ESCAPE && hexValue(s, i + 1) >= 0 && hexValue(s, i + 2) >= 0
                    && hexValue(s, i + 3) >= 0 && hexValue(s, i + 4) >= 0) {
                sb.append((char) (hexValue(s, i + 1) << 12 | hexValue(s, i + 2) << 8
                        | hexValue(s, i + 3) << 4 | hexValue(s, i + 4)));
                i += 5;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * The value of the ASCII hex digit at index, or -1 when there is none.
     */
    private static int hexValue(String s, int index)
    {
        if (index >= s.length())
            return -1;
        char c = s.charAt(index);
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        return -1;
    }
}
