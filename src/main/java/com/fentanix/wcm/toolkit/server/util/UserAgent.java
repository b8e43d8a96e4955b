package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.LRUMap;

/**
 * Class for storing UserAgent attributes. Static methods are provided for creating an instance of the UserAgent class.
 */
public class UserAgent {
    /**
     * Field  USER_AGENT         The HTTP request header for user agent information.
     */
    public static final String USER_AGENT = "User-Agent";

    /**
     * Field agentCache         Caches instances of UserAgent for various user agent HTTP request header information.
     */
    protected static Map agentCache = Collections.synchronizedMap(new LRUMap(100));

    /**
     * Field recognizedBrowsers         Contains user agent strings for supported browsers.
     */
    protected static Set recognizedBrowsers;

    /**
     * Field rfc2231Map         Contains user agent strings and version of user agent as key-value pairs.
     */
    protected static Map rfc2231Map;

    /**
     * Field encodedFilenameMap         Contains user agent strings and version of user agent as key-value pairs.
     */
    protected static Map encodedFilenameMap;

    /**
     * Field addsExtraLinefeedsMap         Contains user agent strings and version of user agent as key-value pairs.
     */
    protected static Map addsExtraLinefeedsMap;

    /**
     * Field inputTypeFileMap         Contains user agent strings and version of user agent as key-value pairs.
     */
    protected static Map inputTypeFileMap;

    /**
     * Field calendarWorkaroundMap         Contains user agent strings and version of user agent as key-value pairs.
     */
    protected static Map calendarWorkaroundMap;

    /**
     * Field useAttachmentMap         Contains user agent strings and version of user agent as key-value pairs.
     */
    protected static Map useAttachmentMap;
    /**
     * ActiveX support needs both maps to match: the operating system in activeXOSMap and the
     * browser in activeXBrowserMap. The keys of activeXOSMap are also the substrings searched for
     * in comment sections to detect the operating system.
     */
    protected static Map activeXBrowserMap;
    protected static Map activeXOSMap;

    /**
     * Holds only the tokens that parsed without error, in header order.
     */
    protected List tokens;
    protected String name;
    protected String version;
    /**
     * Holds the last token whose name is in recognizedBrowsers. Once parsing ends, it overrides
     * name and version.
     */
    protected String rName;
    protected String rVersion;
    /**
     * Taken from the first product token that has a comment section. It is "unknown" with version
     * "0" when no activeXOSMap key appears there, and null when no token has comments.
     */
    protected String osName;
    protected String osVersion;
    protected boolean supportsRFC2231 = false;
    protected boolean supportsEncodedFilename = false;
    protected boolean addsExtraLinefeeds = false;
    protected boolean supportsInputTypeFile = false;
    protected boolean calendarWorkaroundIE = false;
    protected boolean supportsActiveX = false;
    protected boolean useAttachmentHeader = false;
    private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(UserAgent.class);

    static {
        // Names in this set win over unrecognized product tokens. For "Mozilla/5.0 (X11)
        // Firefox/3.6" both names are recognized, and the later one, Firefox 3.6, is kept.
        recognizedBrowsers = new HashSet();
        recognizedBrowsers.add("Netscape");
        recognizedBrowsers.add("Firefox");
        recognizedBrowsers.add("Mozilla");
        recognizedBrowsers.add("MSIE");
        recognizedBrowsers.add("Safari");

        // Each map below gives, per browser name, the lowest version from which its flag is set. A
        // name absent from a map never gets that flag.
        rfc2231Map = new HashMap();
        rfc2231Map.put("Netscape", "7.2");
        rfc2231Map.put("Firefox", "1.0");
        rfc2231Map.put("Mozilla", "5.0");
        rfc2231Map.put("Safari", "3.0");

        encodedFilenameMap = new HashMap();
        encodedFilenameMap.put("MSIE", "5.0");
        encodedFilenameMap.put("Safari", "3.0");

        addsExtraLinefeedsMap = new HashMap();
        addsExtraLinefeedsMap.put("MSIE", "4.0");

        inputTypeFileMap = new HashMap();
        inputTypeFileMap.put("MSIE", "4.0");

        calendarWorkaroundMap = new HashMap();
        calendarWorkaroundMap.put("MSIE", "4.0");

        activeXBrowserMap = new HashMap();
        activeXBrowserMap.put("MSIE", "5.0");

        activeXOSMap = new HashMap();
        activeXOSMap.put("Windows NT", "5.0");

        useAttachmentMap = new HashMap();
        useAttachmentMap.put("MSIE", "6.0");
    }

    /**
     *
     * @param request request getting user agent.
     * @return UserAgent class instance.
     */
    public static UserAgent getUserAgent(HttpServletRequest request) {
        return getUserAgent(request.getHeader("User-Agent"));
    }

    /**
     *
     * @param userAgentHeader user agent string from HTTP header.
     * @return UserAgent class instance.
     */
    public static UserAgent getUserAgent(String userAgentHeader) {
        // The cache is keyed by the raw header, holds at most 100 entries and evicts the least
        // recently used. Two threads may both build an instance for one header; the later put
        // replaces the earlier, and both were built from the same text.
        UserAgent userAgent = (UserAgent) agentCache.get(userAgentHeader);

        if (userAgent == null) {
            userAgent = new UserAgent(userAgentHeader);
            agentCache.put(userAgentHeader, userAgent);
        }

        return userAgent;
    }

    private UserAgent() {
        this.tokens = new ArrayList();
    }

    private UserAgent(String userAgentHeader) {
        this.tokens = new ArrayList();
        initialize(userAgentHeader);
    }

    /**
     * Get browser name of this user agent.
     *
     * @return Name of user agent's browser.
     */
    public String getName() {
        return this.name;
    }

    /**
     *
     * @return String
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Check to see if user agent supports RFC 2231 HTTP filename encoding.
     *
     * @return Code indicating if user agent supports RFC 2231 HTTP filename encoding.
     */
    public boolean hasRFC2231Support() {
        return this.supportsRFC2231;
    }

    /**
     * Check if user agent supports UNICODE URL HTTP filename encoding.
     *
     * @return Code indicating if user agent supports UNICODE URL HTTP filename encoding.
     */
    public boolean hasEncodedFilenameSupport() {
        return this.supportsEncodedFilename;
    }

    /**
     * Check if user agent supports HTML TYPE="FILE" usage.
     *
     * @return Code indicating if user agent supports HTML TYPE="FILE" usage.
     */
    public boolean hasInputTypeFileSupport() {
        return this.supportsInputTypeFile;
    }

    /**
     * Check if user agent needs tab bug workaround.
     *
     * @return Code indicating if user agent needs tab bug workaround.
     */
    public boolean needsCalendarTabWorkaround() {
        return this.calendarWorkaroundIE;
    }

    /**
     * Check if user agent HTTP content header has extra line feeds.
     *
     * @return Code indicating if user agent HTTP content header has extra line feeds.
     */
    public boolean addsExtraLinefeeds() {
        return this.addsExtraLinefeeds;
    }

    /**
     * Check if user agent supports ActiveX.
     *
     * @return Code indicating if user agent supports ActiveX.
     */
    public boolean hasActiveXSupport() {
        return this.supportsActiveX;
    }

    /**
     *
     * @return boolean
     */
    public boolean useAttachmentHeader() {
        return this.useAttachmentHeader;
    }

    /**
     * Initialize UserAgent attributes.
     *
     * @param userAgent String representing user agent from HTTP header.
     */
    protected void initialize(String userAgent) {
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "initialize(): user agent string: {0}", userAgent);

        // Each token is a product such as "Mozilla/4.0", optionally followed by a space and its
        // parenthesized comment.
        UserAgent.UserAgentTokenizer uat = new UserAgent.UserAgentTokenizer(userAgent);

        for (String token = uat.getNextToken(); token != null; token = uat.getNextToken()) {
            try {
                // A token with no "/" makes the substring call throw. The catch below drops that
                // token and parsing continues with the next one.
                UserAgent.UserAgentToken lastToken = new UserAgent.UserAgentToken(token);

                // Every parsed token overwrites name and version, so without a recognized browser
                // the last product in the header wins.
                this.name = lastToken.name;
                this.version = lastToken.version;

                if (recognizedBrowsers.contains(this.name)) {
                    this.rName = this.name;
                    this.rVersion = this.version;
                }

                this.tokens.add(lastToken);
            } catch (Throwable t) {
                // The "Unknown" fallback applies only if no earlier token parsed; otherwise the
                // earlier name stays. A header yielding no tokens leaves name and version null and
                // every flag false.
                if (this.name == null) {
                    this.name = "Unknown";
                    this.version = "0";
                }
            }
        }

        if (this.rName != null) {
            this.name = this.rName;
            this.version = this.rVersion;
        }

        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "initialize(): " + "UserAgent parameters set by " + "parsing user agent string " + "frrom HTTP request:");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "Browser name - {0}, Browser version - {1}", this.name, this.version);
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "Operating system name - {0}, " + "operating system version - {1}", this.osName, this.osVersion);

        setFlags();
    }

    /**
     * Set flags within UserAgent.
     */
    protected void setFlags() {
        this.supportsRFC2231 = supportFound(rfc2231Map, this.name, this.version);
        this.supportsEncodedFilename = supportFound(encodedFilenameMap, this.name, this.version);
        this.addsExtraLinefeeds = supportFound(addsExtraLinefeedsMap, this.name, this.version);
        this.supportsInputTypeFile = supportFound(inputTypeFileMap, this.name, this.version);
        this.calendarWorkaroundIE = supportFound(calendarWorkaroundMap, this.name, this.version);
        // Both the operating system and the browser must reach their minimums. For "Windows NT
        // 5.1" with MSIE 6.0, both lookups succeed.
        this.supportsActiveX = (supportFound(activeXOSMap, this.osName, this.osVersion) & supportFound(activeXBrowserMap, this.name, this.version));
        this.useAttachmentHeader = supportFound(useAttachmentMap, this.name, this.version);

        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "setFlags(): " + "UserAgent attributes:");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "supportsRFC2231: {0}", this.supportsRFC2231 ? "True" : "False");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "supportsEncodedFilename: {0}", this.supportsEncodedFilename ? "True" : "False");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "addsExtraLinefeeds: {0}", this.addsExtraLinefeeds ? "True" : "False");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "supportsInputTypeFile: {0}", this.supportsInputTypeFile ? "True" : "False");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "calendarWorkaroundIE: {0}", this.calendarWorkaroundIE ? "True" : "False");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "supportsActiveX: {0}", this.supportsActiveX ? "True" : "False");
        iaLogger.debug(com.fentanix.util.logging.DebugLevel.HIGH, "useAttachmentHeader: {0}", this.useAttachmentHeader ? "True" : "False");
    }

    /**
     * A null or unlisted name finds no entry and returns false before any version comparison. For
     * example, Firefox requires "1.0"; an agent at "3.6" compares as -1, so the flag is set.
     */
    private boolean supportFound(Map supportMap, String name, String version) {
        String mapVersion = (String) supportMap.get(name);

        return (mapVersion != null) && (compareVersions(mapVersion, version) <= 0);
    }

    /**
     * Compare two version numbers, returns -1 if version1 < version2, 0 if version1 == version2, 1 if version1 > version2. Assumes each version number consists of any mumber of . delimited
     * segments. Each iterative segment is compared as a number if possible, otherwise as a string.
     *
     * @param version1 String
     * @param version2 String
     * @return int
     */
    protected int compareVersions(String version1, String version2) {
        // Missing trailing segments count as "0", so "5" equals "5.0". A segment that is not an
        // integer falls back to String.compareTo, whose result can be any negative or positive
        // number, not just -1 or 1. Callers only test the sign.
        StringTokenizer tokenizer1 = new StringTokenizer(version1, ".");
        StringTokenizer tokenizer2 = new StringTokenizer(version2, ".");
        int returnValue = 0;

        while ((returnValue == 0) && ((tokenizer1.hasMoreTokens()) || (tokenizer2.hasMoreTokens()))) {
            String token1 = tokenizer1.hasMoreTokens() ? tokenizer1.nextToken() : "0";
            String token2 = tokenizer2.hasMoreTokens() ? tokenizer2.nextToken() : "0";

            try {
                int iToken1 = Integer.valueOf(token1).intValue();
                int iToken2 = Integer.valueOf(token2).intValue();

                if (iToken1 > iToken2) {
                    returnValue = 1;
                } else if (iToken1 < iToken2) {
                    returnValue = -1;
                }
            } catch (Throwable t) {
                // For "5.0" against "5.0b2", the second segments "0" and "0b2" compare as strings,
                // which gives a negative result.
                returnValue = token1.compareTo(token2);
            }

        }

        return returnValue;
    }

    private class UserAgentTokenizer {
        String userAgent;

        private UserAgentTokenizer(String userAgent) {
            this.userAgent = userAgent == null ? "" : userAgent;
        }

        /**
         * Returns the next product with its comment, or null once the header is used up. A
         * bracketed section at the front is skipped, and an unclosed "[" discards the rest of the
         * header.
         */
        public String getNextToken() {
            StringBuffer nextToken = new StringBuffer();
            boolean finished = false;
            boolean atcomments = false;

            while ((this.userAgent.length() > 0) && (!finished)) {
                if (this.userAgent.charAt(0) == '[') {
                    int end = this.userAgent.indexOf("]");
                    if (end > 0)
                        this.userAgent = this.userAgent.substring(end + 1).trim();
                    else
                        this.userAgent = "";
                }

                if (this.userAgent.length() > 0) {
                    if (this.userAgent.charAt(0) == '(') {
                        // lastIndexOf takes everything up to the final ")" left in the header, so
                        // any later products between parentheses become part of this comment. An
                        // unclosed "(" discards the rest, leaving only the product already read.
                        int end = this.userAgent.lastIndexOf(")");
                        if (end > 0) {
                            // This leading space is what UserAgentToken skips with beginComment -
                            // 1 when it extracts the version.
                            nextToken.append(" ");
                            nextToken.append(this.userAgent.substring(0, end + 1));
                            this.userAgent = this.userAgent.substring(end + 1).trim();
                            finished = true;
                        } else {
                            this.userAgent = "";
                            finished = true;
                        }
                    } else if (atcomments) {
                        finished = true;
                    } else {
                        int end = this.userAgent.indexOf(" ");
                        if (end < 0)
                            end = this.userAgent.length();
                        nextToken.append(this.userAgent.substring(0, end));
                        this.userAgent = this.userAgent.substring(end).trim();
                        atcomments = true;
                    }
                }
            }
            return nextToken.length() > 0 ? nextToken.toString() : null;
        }
    }

    /**
     * For example, "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)" gives name MSIE and
     * version 6.0. It also sets the outer osName to "Windows NT" and osVersion to "5.1".
     */
    private class UserAgentToken {
        String name;
        String version;
        List comments;

        private UserAgentToken(String token) {
            this.comments = new ArrayList();
            int slash = token.indexOf("/");
            int beginComment = token.indexOf("(");
            this.name = token.substring(0, slash);
            if (beginComment >= 0) {
                // The version ends just before the space that precedes "(", so "Mozilla/4.0 (x)"
                // gives "4.0".
                this.version = token.substring(slash + 1, beginComment - 1);
                StringTokenizer st = new StringTokenizer(token.substring(beginComment + 1, token.length() - 1), ";");
                while (st.hasMoreTokens()) {
                    String nextToken = st.nextToken().trim();
                    this.comments.add(nextToken);
                    // An MSIE comment entry replaces the product's name and version with its own,
                    // for example "MSIE 6.0".
                    if (nextToken.startsWith("MSIE")) {
                        StringTokenizer st2 = new StringTokenizer(nextToken);
                        this.name = st2.nextToken();
                        this.version = st2.nextToken();
                    }else if ((UserAgent.this.osName == null || UserAgent.this.osName.length() == 0) && UserAgent.activeXOSMap != null)
                    {
                        // Stops at the first activeXOSMap key found, and searches only while
                        // osName is still unset.
                        for (Iterator osNames = UserAgent.activeXOSMap.keySet().iterator(); osNames.hasNext() && UserAgent.this.osName == null;)
                        {
                            String supportedOsName = (String)osNames.next();
                            int osNamePos = nextToken.indexOf(supportedOsName);
                            if (osNamePos > -1)
                            {
                                UserAgent.this.osName = supportedOsName;
                                // Skips the key plus one separator character, so "Windows NT 5.1"
                                // yields "5.1".
                                UserAgent.this.osVersion = nextToken.substring(Math.min(osNamePos + supportedOsName.length() + 1, nextToken.length()));
                            }
                        }
                    }
                }
                // Setting "unknown" makes osName non-empty, so later tokens never search for the
                // operating system again.
                if ((UserAgent.this.osName == null) || (UserAgent.this.osName.length() == 0))
                {
                    UserAgent.this.osName = "unknown";
                    UserAgent.this.osVersion = "0";
                }
            } else {
                this.version = token.substring(slash + 1);
            }
        }
    }
}
