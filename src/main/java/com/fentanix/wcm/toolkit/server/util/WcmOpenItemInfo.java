package com.fentanix.wcm.toolkit.server.util;

/**
 * This class encapsulates the open item configuration information for an LSP or
 * SP object type.
 */
public class WcmOpenItemInfo {
    /**
     * Type codes for isValid: TYPE_LSP checks the LSP template, and any other value checks the SP
     * template.
     */
    public static final int TYPE_LSP = 0;

    public static final int TYPE_SP = 1;

    private static final String PROTOCOL_HTTP = "http://";

    private static final String PROTOCOL_HTTPS = "https://";

    // processor type
    private static final int PROCESSOR_LAUNCH_DEFAULT = 1;

    private static final int PROCESSOR_STEP_DEFAULT = 2;

    /**
     * Value 3 sets both default bits, and processorTypeToString reports it as "Launch".
     */
    private static final int PROCESSOR_DEFAULT = PROCESSOR_LAUNCH_DEFAULT | PROCESSOR_STEP_DEFAULT;

    private static final int PROCESSOR_LAUNCH = 4;

    private static final int PROCESSOR_STEP = 8;

    // application type
    private static final int APP_TYPE_URL = 32;

    private static final int APP_TYPE_JAVA = 64;

    // fields
    private String baseURL = null;  // e.g. http://targethost:9080

    private String lspUrlTemplate = null; // e.g. contentviewer/lspcontent.jsp?sid=$WEB_SITE_ID

    private String spUrlTemplate = null; // e.g. contentviewer/spcontent.jsp?sid=$WEB_SITE_ID

    private int webAppId = -1;  // a quantum context web application id defined on the WCM server

    public WcmOpenItemInfo(int webAppId) {
        this.webAppId = webAppId;
    }

    /**
     * Get the WCM Processor server base url
     * @return baseURL string
     */
    public String getBaseURL() {
        return this.baseURL;
    }

    /**
     * Set the WCM Processor server base url
     * @param baseURL
     */
    public void setBaseURL(String baseURL) {
        if ((baseURL != null) && (baseURL.length() > 0)) {
            this.baseURL = baseURL.trim();
            if (!(this.baseURL.startsWith(PROTOCOL_HTTP)) && !(this.baseURL.startsWith(PROTOCOL_HTTPS))) {
                this.baseURL = PROTOCOL_HTTP + this.baseURL;
            }
            // remove the trailing quote if it exists
            if (this.baseURL.endsWith("\"")) {
                // Only one trailing quote is removed, and only after the scheme prefix has been
                // added.
                this.baseURL = this.baseURL.substring(0, this.baseURL.length() - 1);
            }
        }
    }

    /**
     * Get the WCM Processor LSP URL template
     * @return the WCM Processor LSP URL Template
     */
    public String getLspUrlTemplate() {
        return this.lspUrlTemplate;
    }

    /**
     * Set the WCM Processor LSP URL template
     * @param urlTemplate the WCM Processor LSP URL Template
     */
    public void setLspUrlTemplate(String urlTemplate) {
        // The argument must not be null, since trim is called on it.
        this.lspUrlTemplate = urlTemplate.trim();
    }

    /**
     * Get the WCM Processor SP URL Template
     * @return the WCM Processor SP URL Template
     */
    public String getSpUrlTemplate() {
        return this.spUrlTemplate;
    }

    /**
     * Set the WCM Processor SP URL Template
     * @param urlTemplate the WCM Processor SP URL Template
     */
    public void setSpUrlTemplate(String urlTemplate) {
        // The argument must not be null, since trim is called on it.
        this.spUrlTemplate = urlTemplate.trim();
    }

    /**
     * A quantum context web application ID defined on the WCM server.
     * @return an integer id of the quantum web application
     */
    public int getWebAppId() {
        return this.webAppId;
    }

    /**
     * Returns true if all fields are valid, otherwise false.
     * @return true if all fields are valid, otherwise false.
     */
    public boolean isValid(int type) {
        if ((this.baseURL == null) || (this.baseURL.length() <= PROTOCOL_HTTP.length())) {
            return false;
        }
        if (type == TYPE_LSP) {
            if ((this.lspUrlTemplate == null) || (this.lspUrlTemplate.length() == 0)) {
                return false;
            }
        }
        else {
            if ((this.spUrlTemplate == null) || (this.spUrlTemplate.length() == 0)) {
                return false;
            }
        }
        // The web application id must lie in 0..999; a negative id such as -1 fails.
        if ((this.webAppId < 0) || (this.webAppId > 999)) {
            return false;
        }
        return true;
    }

    /**
     * Return the string equivalent of a processor type, one of "Launch" or
     * "Step", or an empty string if neither applies.
     * @return String the processor type as a string, one of "Launch", "Step" or ""
     */
    public static String processorTypeToString(int processorType) {
        String retVal = null;
        // Launch is tested first, so a value carrying both launch and step bits gives "Launch": 3
        // or 12 give "Launch", 2 or 8 give "Step", and 16 gives "".
        if (((processorType & PROCESSOR_LAUNCH) == PROCESSOR_LAUNCH) || ((processorType & PROCESSOR_LAUNCH_DEFAULT) == PROCESSOR_LAUNCH_DEFAULT)) {
            retVal = "Launch";
        }
        else if (((processorType & PROCESSOR_STEP) == PROCESSOR_STEP) || ((processorType & PROCESSOR_STEP_DEFAULT) == PROCESSOR_STEP_DEFAULT)) {
            retVal = "Step";
        }
        else {
            retVal = "";
        }
        return retVal;
    }

    /**
     * Return the string equivalent of an application type, one of "HTML" or
     * "Java", or an empty string if neither applies.
     * @return String the application type as a string, one of "HTML", "Java" or ""
     */
    public static String appTypeToString(int appType) {
        String retVal = null;
        // URL is tested before Java, so 96 (both bits set) gives "HTML".
        if ((appType & APP_TYPE_URL) == APP_TYPE_URL) {
            retVal = "HTML";
        }
        else if ((appType & APP_TYPE_JAVA) == APP_TYPE_JAVA) {
            retVal = "Java";
        }
        else {
            retVal = "";
        }
        return retVal;
    }

}
