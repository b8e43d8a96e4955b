package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModuleInterface;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.text.NumberFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static method utility class for manipulating common Toolkit user interface
 * capabilities.
 * 
 */
public class WcmUi {
    /**
     * The name of the session attribute for the last error that occured.
     */
    public static final String LAST_EXCEPTION = "global.WcmError.lastException";
    /**
     * The name of the session attribute for the last URL the error caused.
     */
    public static final String LAST_URL = "global.WcmError.lastUrl";
    /**
     * The browser type for Microsoft Internet Explorer.
     */
    public static final String MSIE = "MSIE";
    /**
     * The browser type for Netscape Communicator.
     */
    public static final String NETSCAPE = "Mozilla";
    /**
     * The browser type for FileNET Web Post.
     */
    public static final String FILENET_WEB_POST = "FileNET Web Post";
    /**
     * An unsupported browser type.
     */
    public static final String UNSUPPORTED_BROWSER = "UnsupportedBrowser";
    
    /**
     * This class should never be instantiated.
     */
    protected WcmUi()
    {
    }

    //--------------------------------------------------------------------------
    // Module rendering.
    
    /**
     * Render the provided module to the Servlet writer.
     * @param request Servlet request.
     * @param name Name of the module.
     * @param w The writer for output streaming.
     * @throws Exception
     */
    public static void render(HttpServletRequest request, String name, Writer w)
        throws Exception
    {
        // The module is looked up in the request attributes using the module
        // name as the index.
        Object o = request.getAttribute(name);
        // A missing attribute is null, which also fails instanceof, so an absent module or one of
        // another type gets the not-found message instead of an exception.
        if (o instanceof WcmUiModuleInterface) {
            WcmUiModuleInterface m = (WcmUiModuleInterface)o;
            render(m, w);
        }
        // If the object found does not implement the module interface return an
        // error instead of the module HTML.
        else {
            // The module name fills the {0} slot of the message, formatted for the client locale.
            w.write(wsModuleNotFound.toString(WcmStringResources.
                getClientLocale(request), name));
        }
    }
    /**
     * Render the provided module to the Servlet writer.
     * @param m Module UI object.
     * @param w The writer for output streaming.
     * @throws Exception
     */
    public static void render(WcmUiModuleInterface m, Writer w)
        throws Exception
    {
        m.renderJSP(w);
    }
    
    /**
     * Error HTML written to the servlet writer identifying that the
     * requested module was not found.
     */
    public static final WcmString wsModuleNotFound = new WcmString(
        "toolkit.WcmUi.moduleNotFound",
        "Module <b>{0}</b> was not found.<br>");
    
    // Module rendering.
    //--------------------------------------------------------------------------
    // Header Rendering


    /**
     * Renders the headers module stored in the request.
     * 
     * @param request Servlet request.
     * @param w The writer to use for output flushing.
     * @throws Exception
     */
    public static void renderHeaders(HttpServletRequest request, Writer w)
        throws Exception
    {
        // Needs a header module stored under "WcmHeaderModule"; without one getHeaderModule
        // returns null and this call throws NullPointerException.
        getHeaderModule(request).renderJSP(w);
    }
    /**
     * Returns the headers module stored in the request attribute
     * "WcmHeaderModule".
     * @return The headers object, or null if none is stored.
     */
    public static WcmHeaderModuleInterface getHeaderModule(HttpServletRequest request)
    {
        // Another type stored under this attribute makes the cast throw ClassCastException.
        return (WcmHeaderModuleInterface)request.getAttribute("WcmHeaderModule");
    }
    
    // Header Rendering
    //--------------------------------------------------------------------------
    // Encode/Decode Locale
    
    /**
     * Convert the <code>Locale</code> to a string.
     * @param locale the <code>Locale</code> to convert.
     * @return The string representation of the <code>Locale</code>.
     */
    public static String encodeLocale(Locale locale)
    {
        String sLanguage = locale.getLanguage();
        String sCountry = locale.getCountry();
        String sVariant = locale.getVariant();
        // Each part fills a two-character slot, with "##" standing for an empty part, so
        // decodeLocale can cut at fixed offsets 0, 2 and 4; Locale("en", "US") becomes "enUS##".
        StringBuffer sb = new StringBuffer(6);

        if (sLanguage != null && !sLanguage.equals(""))
            sb.append(sLanguage);
        else
            sb.append("##");
        if (sCountry != null && !sCountry.equals(""))
            sb.append(sCountry);
        else
            sb.append("##");
        if (sVariant != null && !sVariant.equals(""))
            sb.append(sVariant);
        else
            sb.append("##");
        return sb.toString();
    }
    
    /**
     * Convert the <code>encoded</code> string to a <code>Locale</code>.
     * @param encoded the string to convert.
     * @return The corresponding <code>Locale</code>.
     */
    public static Locale decodeLocale(String encoded)
    {
        // Expects at least six characters in the layout encodeLocale writes; a shorter string
        // makes substring throw StringIndexOutOfBoundsException, and only the first six characters
        // are read.
        String sLanguage = encoded.substring(0, 2);
        if (sLanguage.equals("##"))
            sLanguage = "";

        String sCountry = encoded.substring(2, 4);
        if (sCountry.equals("##"))
            sCountry = "";

        String sVariant = encoded.substring(4, 6);
        if (sVariant.equals("##"))
            sVariant = "";

        // "enUS##" decodes to Locale("en", "US", ""), reversing encodeLocale.
        return new Locale(sLanguage, sCountry, sVariant);
    }
    
    // Encode/Decode Locale
    //--------------------------------------------------------------------------
    // Format Content Size
    
    /**
     * Return string format of the form <b>[size] kb</b>.  This size value is
     * rounded to the nearest whole integer.
     */
    public static final WcmString wsContentSize = new WcmString(
        "toolkit.WcmUi.contentSize",
        "{0}KB");
    /**
     * Convert the byte count to appropriate KB units and display an integber.
     * @see java.lang.Double
     * @param size content size in bytes
     * @return kb formatted content size
     */
    public static String formatContentSize(double size, String encodedLocale) {
        // Sizes are in bytes, so 1536 bytes is 1.5 KB here.
        double kb = size / 1024.0;
        long displayKb = 0;
        // A null encoded locale falls back to the JVM default locale, not the client's.
        Locale locale = encodedLocale == null
            ? Locale.getDefault()
            : decodeLocale(encodedLocale);
        
        // Any positive size below 1 KB shows as 1KB, so a non-empty file never reads as 0KB; 100
        // bytes gives 1KB and 1536 bytes rounds 1.5 up to 2KB. Zero, negative and NaN sizes fail
        // this test and show 0KB.
        if (kb > 0.0) {
            if (kb < 1.0) {
                displayKb = 1;
            } else {
                displayKb = Math.round(kb);
            }
        }
        return wsContentSize.toString(locale, String.valueOf(displayKb));
    }

    /**
     * @see #formatContentSize(double size).
     */
    public static String formatContentSize(double size) {
        return formatContentSize(size, null);
    }

    /**
     * @see #formatContentSize(double size).
     */
    public static String formatContentSize(String contentSizeAsString,
        String encodedLocale) {
        Double contentSizeAsDouble;
        try {
            // Null or unparseable text falls back to 0, so the result is "0KB" rather than an
            // exception.
            contentSizeAsDouble = new Double(contentSizeAsString);
        } catch ( Exception e ) {
            contentSizeAsDouble = new Double(0.0);
        }
        return formatContentSize(contentSizeAsDouble.doubleValue(), encodedLocale);
    }
    
    /**
     * @see #formatContentSize(double size).
     */
    public static String formatContentSize(String contentSizeAsString) {
        return formatContentSize(contentSizeAsString, null);
    }

    // Format Content Size
    //--------------------------------------------------------------------------
    // Format Double

    /**
     * @return a double with the given locale
     */
    public static String formatDouble(double d, String encodedLocale) {
        // Unlike formatContentSize, a null encoded locale is not mapped to the default here;
        // decodeLocale dereferences it.
        Locale locale = decodeLocale(encodedLocale);
        return formatDouble(d, locale);
    }
    
    /**
     * @return a String encoding a double with the given locale
     */
    public static String formatDouble(String d, String encodedLocale) {
        Locale locale = decodeLocale(encodedLocale);
        return formatDouble(d, locale);
    }

    /**
     * @return a double with the given locale
     */
    public static String formatDouble(double d, Locale locale) {
        NumberFormat nf = NumberFormat.getInstance(locale);
        // Grouping is off and at least one fraction digit is shown: 1234 formats as "1234.0" for
        // Locale.US and "1234,0" for Locale.GERMANY. Up to 20 fraction digits keep the value's
        // precision.
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(20);
        String sResult = nf.format(d);
        return sResult;
    }
    
    /**
     * @return a String encoding a double with the given locale
     */
    public static String formatDouble(String d, Locale locale) {
        try {
            Double dub = new Double(d);
            return formatDouble(dub.doubleValue(), locale);
        } catch (Exception e) {
            // Text that does not parse, including null, is returned unchanged rather than
            // formatted.
            return d;
        }
    }

    // Format Double
    //--------------------------------------------------------------------------
    // URL Helpers

    /**
     * Return a url with the windowId parameter set to the given value, unless the
     * url already names a window. If the windowId value is null or mainWindow then
     * the windowId parameter is removed from the URL if it exists.
     * @param windowId Window Id.
     * @param url URL string.
     * @return URL string with the windowId parameter encoded.
     */
    public static String encodeWindowId(String windowId, String url) {
        String result = url;
        // A null URL is returned as null without touching windowId.
        if (url != null) {
            WcmURLBuilder ub = new WcmURLBuilder(url);
            // The main window is identified by having no windowId at all, so "mainWindow" and null
            // both strip the parameter.
            if (windowId == null || windowId.equals("mainWindow")) {
                ub.removeParameter("windowId");
            } else if (!ub.containsParameter("windowId")) {
                ub.setParameter("windowId", windowId);
            }
            // These parameters should never be part of the bare URL.
            ub.removeParameter("windowIdMode");
            ub.removeParameter("setWindowId");
            result = ub.toString();
        }
        return result;
    }

    /**
     * Return a url rebuilt to append the windowId parameter found in the query
     * string.
     */
    public static String encodeWindowId(HttpServletRequest request, 
        String url)
    {
        // A request without a windowId parameter yields null, which strips windowId from the URL.
        String windowId = request.getParameter("windowId");
        return encodeWindowId(windowId, url);
    }
    
    // end encodeWindowId

    /**
     * Get the base servlet URL path portion for the specified request.
     * <ul>
     * <li>scheme</li>
     * <li>://</li>
     * <li>host name</li>
     * <li>if scheme="http" then ":" port</li>
     * <li>or if scheme="https" then then ":" port</li>
     * <li>context path</li>
     * </ul>
     * @param request The servlet request object.
     * @return String.
     */
    public static String getBasePath
        (
        HttpServletRequest request
        )
    {
        // Create the URL buffer.
        StringBuffer url = new StringBuffer();

        // Append the scheme.
        String scheme = request.getScheme();
        // The port is read up front because the scheme decides below whether it appears in the
        // URL.
        int port = request.getServerPort();
        url.append(scheme);
        
        // Append the default delimiter.
        url.append("://");
       
        // Append the server name.
        url.append(request.getServerName());
        
        // Append the default delimitter and port.
        if ((scheme.equals("http") && port != 80) ||
            (scheme.equals("https") && port != 443))
        {
            url.append(':');
            url.append(port);
        }
        
        // Append the context path.
        url.append(request.getContextPath());
        
        // Get the String value.
        String urlValue = url.toString();
        
        // Return the URL value.
        return urlValue;
    }
    
    // end getBasePath
    
    /**
     * Returns the parent key for the given key.
     *
     * @param childKey    The child's navigation key.
     * @return            The parent's navigation key.
     */
    public static String getParentKey(String childKey) {
        // Keys are separated by '!': "a!b!c" gives "a!b", and a key without '!' gives "" as its
        // parent.
        int n = childKey.lastIndexOf("!");
        return n == -1 ? "" : childKey.substring(0, n);
    } // end getParentKey(String)
    
    // URL Helpers
    //--------------------------------------------------------------------------
    // Browser Type
    // read the useragent attribute to determine what browser is being used
    
    /**
     * This method returns the browser type.
     * @return the browser type.
     */
    public static String getBrowserType(HttpServletRequest request) 
    {
        // A missing or empty User-Agent header reports UNSUPPORTED_BROWSER.
        String header = request.getHeader("User-Agent");
        if (header != null && header.length() > 0) 
        {
            // MSIE is tested before Mozilla because Internet Explorer user agents also contain
            // "Mozilla"; reversing the tests would report them as NETSCAPE.
            if (header.indexOf(MSIE) > -1) 
            {
                return MSIE;
            } 
            else 
            {
                if (header.indexOf(NETSCAPE) > -1)
                {
                    return NETSCAPE;
                }
                else 
                {
                    if (header.indexOf(FILENET_WEB_POST) > -1)
                    {
                        return FILENET_WEB_POST;
                    }        
                }              
            } 
        } 
        return UNSUPPORTED_BROWSER;
    }
    
    /**
     * This method returns the browser version.
     * @return the browser version.
     */
    public static String getBrowserVersion(HttpServletRequest request) 
    {
        // Stays empty when there is no User-Agent header.
        String version = "";
        String header = request.getHeader("User-Agent");
        if (header != null && header.length() > 0) 
        {
            if (header.indexOf(MSIE) > -1) 
            {
                // Adding 5 skips "MSIE " (four letters and a space), so "MSIE 6.0; Windows" yields
                // "6.0".
                int start = header.indexOf(MSIE) + 5;
                String str = header.substring(start);
                version = str.substring(0, str.indexOf(";"));
            }
            else
            {
                // FileNET Web Post agents always get an empty version.
                if (header.indexOf(FILENET_WEB_POST) == -1)
                {
                    int start = header.indexOf("/") + 1;
                    int end = header.indexOf(" ", start);
                    if (end == -1)
                        end = header.length();
                    if (start > -1 && end > -1)
                    {
                        version = header.substring(start, end).trim();
                    }
                }
            }
        } 
        return version;
    }


    // Browser Type
    //--------------------------------------------------------------------------
    // Set Reponse no-cache parameters
    
    /**
     * This method sets the response cache parameters to no-cache.
     * @param response the HttpServletResponse whose 
     * parameters will be set to no-cache.
     */
    public static void setNoCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");     
    }
    
    // Set Reponse no-cache parameters
    //--------------------------------------------------------------------------
    // Calendar Control
    
    private static void addParameter(StringBuffer buf, String key, String value) {
        // A null value writes the attribute name alone, as boolean attributes such as disabled
        // need.
        buf.append(" ");
        buf.append(key);
        if (value != null) {
            buf.append("=\"");
            // The value goes inside double quotes, so it is HTML-escaped before being written.
            buf.append(escapeHtml(value));
            buf.append("\"");
        }
    }

    /**
     * Escapes both quote characters, so the result cannot end either a double- or single-quoted
     * attribute. The string must not be null.
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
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

    private static String escapeJavaScript(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public static final WcmString wsDateFormat = new WcmString(
        "toolkit.WcmUi.dateFormat",
        "(mm/dd/yyyy)");

    public static String getCalendarControlHTML(String elementName, String formattedValue, String inputClass, boolean readOnly) {
        StringBuffer result = new StringBuffer();

        // A maxlength of 10 matches the "mm/dd/yyyy" entry shown beside the field.
        result.append("<input size=\"10\" maxlength=\"10\" type=\"text\"");
        addParameter(result, "name", elementName);
        addParameter(result, "id", elementName);
        if (formattedValue != null) {
            addParameter(result, "value", formattedValue);
        }
        if (inputClass != null) {
            addParameter(result, "class", inputClass);
        }
        if (readOnly) {
            // Browsers do not submit disabled fields, so a read-only date is left out of the form
            // data.
            addParameter(result, "disabled", null);
        }
        result.append("/>&#160;");

        result.append("<a href=\"#\"");
        // The name is JavaScript-escaped for the string literal, and addParameter then
        // HTML-escapes the whole handler. The browser undoes the HTML layer before the script
        // runs.
        addParameter(result, "onclick", "javascript:return showCalendar('" + escapeJavaScript(elementName) + "', 'mm/dd/y');");
        result.append(">");
        result.append("<img src=\"images/application/Calendar16.gif\" border=\"0\" align=\"absmiddle\" />");
        result.append("</a>&#160;");
        result.append(wsDateFormat.toString());

        return result.toString();
    }

    // Calendar Control
    //--------------------------------------------------------------------------
}
