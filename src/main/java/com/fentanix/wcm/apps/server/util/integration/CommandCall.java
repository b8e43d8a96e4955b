/*
 * Carries one integration command: its numeric id, its parameter map, and display options such as
 * window title, dismiss label, response URL, custom CSS and the banner, footer and action removal
 * flags. It is built either from an XML command document, using the root's "command" and
 * "clientrequestinfo" children, or from an HTTP request whose parameters are merged with any
 * multipart form fields. Both paths run the map through
 * CommandHandler.putAdditionalCommandParameters for the command id and then read the
 * underscore-prefixed control values out of it. The title and dismiss-label getters fall back to
 * localized defaults. getURLParameters and getCommandRequestMap pass the parameters on to the
 * target page.
 */
package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmMimeFormParser;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to hold integration run-time information to help construct the webpage
 * title bars and return urls.
 * 
 */
public class CommandCall {

    /**
     * Set only by the XML constructor; the request-based constructors leave it null.
     */
    ClientRequestInfo clientRequestInfo;
    protected String name;
    protected String version;
    /**
     * CommandHandler reads this field directly from the same package and uses its decimal string,
     * from Integer.toString, as the registry key.
     */
    protected int id;
    /**
     * Values are Strings or String arrays. Request parameters arrive as String arrays from the
     * servlet API, and getURLParameters accepts either.
     */
    private Map parameters;
    private String queryString;

    /**
     * Holds the response URL behind setResponseURL and getResponseURL.
     */
    private String targetURL = null;
    private String windowTitle = null;
    private String dismissLabel = null;
    /**
     * windowId, dismissUrl and returnUrl are filled only through their setters; no constructor
     * sets them.
     */
    private String windowId = null;
    private String dismissUrl = null;
    private String returnUrl = null;
    private String autoConfirm = null;
    private String customCss = null;
    private String removeBanner = null;
    private String removeFooter = null;
    private String removeAction = null;

    /**
     * Page name that getPageUrl appends to the application base when a request carries no
     * _responseURL.
     */
    private static final String DEFAULT_RESPONSE_PAGE = "WcmCloseWindow.jsp";

    /**
     * Localized default that getWindowTitle returns while no title is set; the second argument is
     * the fallback text.
     */
    private static final WcmString wsWindowTitle =
            new WcmString("server.CommandCall.defaultWindowTitle",
                    "Workplace: ");

    private static final WcmString wsDismissLabel =
            new WcmString("server.CommandCall.defaultDismissLabel", "Close");

    /**
     * Leaves every field at its default, so parameters stays null until setParameters is called.
     */
    public CommandCall() {
    }

    /*
     * Parse an incoming command description document
     */
    public CommandCall(final Document commandCall) {
        // Expects the root to hold a "command" element with id, name, version and parameters
        // children, plus a "clientrequestinfo" element.
        Element root = commandCall.getDocumentElement();
        Element commandElement = WcmXMLUtil.getChildElement(root, "command");
        Element clientRequestInfoElement =
                WcmXMLUtil.getChildElement(root, "clientrequestinfo");
        clientRequestInfo = new ClientRequestInfo(clientRequestInfoElement);
        String commandId =
                WcmXMLUtil.getChildElementText(commandElement, "id");
        name =
                WcmXMLUtil.getChildElementText(commandElement, "name");
        // Integer.parseInt throws NumberFormatException when the id text is missing or not a
        // decimal integer, so construction fails.
        id = Integer.parseInt(commandId);
        version =
                WcmXMLUtil.getChildElementText(commandElement, "version");
        Element parametersElement =
                WcmXMLUtil.getChildElement(commandElement, "parameters");
        // The parsed map already includes the fixed additions for this id; it is null if parsing
        // throws.
        parameters = CommandHandler.getCommandParameters(id,
                parametersElement);

        String windowTitle =
                IntegrationUtil.getSingleParameter(parameters, "_windowTitle",
                        true);
        String dismissLabel =
                IntegrationUtil.getSingleParameter(parameters, "_dismissLabel",
                        true);
        // Unlike the request-based path, the title and label are stored as read, without
        // decodeLabel.
        setWindowTitle(windowTitle);
        setDismissLabel(dismissLabel);
    }

    public CommandCall(final HttpServletRequest request) {
        initializeWebBased(request, null);
    }

    public CommandCall(final WcmController controller,
            final HttpServletRequest request) throws Exception {
        // Stays null unless the body is multipart, in which case initializeWebBased merges it in
        // first.
        Map mimeFormData = null;
        String contentType = request.getContentType();
        // Lower-casing lets "Multipart/Form-Data" match too. A content type with a boundary suffix
        // still matches because only the prefix is tested.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {

            WcmMimeFormParser mfp = new WcmMimeFormParser(request);
            mimeFormData = mfp.getMimeEncodedParameters(controller.getDataStore());
        }
        initializeWebBased(request, mimeFormData);
    }

    /*
     * Parse an incoming command description from a MIME post.
     */
    private void initializeWebBased(final HttpServletRequest request, final Map mimeFormData) {
        // A fresh map is needed because putAdditionalCommandParameters writes into it, and the
        // servlet API's parameter map is unmodifiable.
        parameters = new HashMap();
        if (mimeFormData != null) {
            parameters.putAll(mimeFormData);
        }

        // Request parameters are added after the multipart fields, so a name present in both keeps
        // the request value.
        parameters.putAll(request.getParameterMap());
        queryString = request.getQueryString();

        String commandId = request.getParameter("_commandId");
        // A missing or non-numeric _commandId throws NumberFormatException here, before any
        // display option is set.
        this.setId(commandId);

        // Runs after the request values are merged, so a fixed parameter for the id replaces a
        // request value with the same name. For example, id 1030 always ends with
        // op=UsePageParams.
        CommandHandler.putAdditionalCommandParameters(Integer.parseInt(commandId),
                parameters);

        String responseURL =
            IntegrationUtil.getSingleParameter(parameters, "_responseURL",
                    false);
        String windowTitle =
                IntegrationUtil.getSingleParameter(parameters, "_windowTitle",
                        true);
        String dismissLabel =
                IntegrationUtil.getSingleParameter(parameters, "_dismissLabel",
                        true);
        String autoConfirm =
            IntegrationUtil.getSingleParameter(parameters, "_autoConfirm",
                    true);
        // This value and the three removal flags below are stored exactly as received, with no
        // decoding.
        String customCss = IntegrationUtil.getSingleParameter(parameters, "_customCss", false);
        String removeBanner =
            IntegrationUtil.getSingleParameter(parameters, "_removeBanner", false);
        String removeFooter =
            IntegrationUtil.getSingleParameter(parameters, "_removeFooter", false);
        String removeAciton =
            IntegrationUtil.getSingleParameter(parameters, "_removeAction", false);

        if (responseURL == null) {
            // Without a response URL, fall back to the close-window page
            responseURL = getPageUrl(request, DEFAULT_RESPONSE_PAGE);
        }
        // The stored URL is either the caller's _responseURL or the default close-window page on
        // this server.
        setResponseURL(responseURL);
        // Window titles and labels are encoded text, we need to decode them
        setWindowTitle(WcmEncodingUtil.decodeLabel(windowTitle));
        setDismissLabel(WcmEncodingUtil.decodeLabel(dismissLabel));
        setAutoConfirm(autoConfirm);
        setCustomCss(customCss);
        setRemoveBanner(removeBanner);
        setRemoveFooter(removeFooter);
        setRemoveAction(removeAciton);
    }

    /**
     * Dumps out all the request parameters as a string so we can pass them to
     * the targeted Workplace page.
     * 
     * @return String parameters as name0=value0&name1=value1...
     */
    public String getURLParameters() throws Exception {
        // Keys and values are URL-encoded (UTF-8), and only the first element of a String[] is
        // used. Order follows the map's iteration order, which a HashMap leaves unspecified. For
        // example, {a="1 2", b=["x","y"]} gives "a=1+2&b=x" or "b=x&a=1+2".
        StringBuffer sb = new StringBuffer();
        String key = null;
        String value = null;

        Iterator iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            key = (String) entry.getKey();

            Object v = entry.getValue();
            if (v instanceof String) {
                value = (String) v;
            } else if (v instanceof String[]) {
                String[] values = (String[]) v;
                // We only use the first argument.
                value = values[0];
            }

            // Each key and value goes through encodeURL, so reserved characters in either cannot
            // break the name=value&... layout.
            sb.append(WcmEncodingUtil.encodeURL(key));
            sb.append("=");
            sb.append(WcmEncodingUtil.encodeURL(value));
            // No trailing "&" after the last parameter.
            if (iter.hasNext()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    private String getPageUrl(final HttpServletRequest request,
            final String pageName) {
        StringBuffer url = request.getRequestURL();
        // lastIndexOf makes the cut at the final match, so an identical substring earlier in the
        // host or context path is ignored.
        url.setLength(url.toString().lastIndexOf(request.getServletPath()));
        if (!url.toString().endsWith("/")) {
            url.append("/");
        }
        url.append(pageName);
        return url.toString();
    }

    public ClientRequestInfo getClientRequestInfo() {
        return clientRequestInfo;
    }

    public int getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = Integer.parseInt(id);
    }

    public String getName() {
        return name;
    }

    public Map getParameters() {
        return parameters;
    }

    public void setParameters(final Map parameters) {
        this.parameters = parameters;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(final String queryString) {
        this.queryString = queryString;
    }

    /**
     * Drops the underscore control parameters so the command sees only its own inputs. Fixed
     * parameters added by putAdditionalCommandParameters, such as op, stay in.
     */
    public WcmRequestMap getCommandRequestMap() {
        WcmRequestMap commandRequestMap = new WcmRequestMap(this.parameters);

        // Remove all integration parameters
        commandRequestMap.remove("_responseURL");
        commandRequestMap.remove("_commandId");
        commandRequestMap.remove("_windowTitle");
        commandRequestMap.remove("_dismissLabel");
        commandRequestMap.remove("_autoConfirm");
        commandRequestMap.remove("_customCss");
        commandRequestMap.remove("_removeBanner");
        commandRequestMap.remove("_removeFooter");
        commandRequestMap.remove("_removeAction");
        return commandRequestMap;
    }

    public String getVersion() {
        return version;
    }

    public void setResponseURL(final String targetURL) {
        this.targetURL = targetURL;
    }

    public String getResponseURL() {
        return targetURL;
    }

    public void setWindowTitle(final String windowTitle) {
        this.windowTitle = windowTitle;
    }

    /**
     * Only null triggers the default; an empty title set by a caller is returned as is.
     */
    public String getWindowTitle(final java.util.Locale locale) {
        return (windowTitle != null) ? windowTitle
                : wsWindowTitle.toString(locale);
    }

    public void setDismissLabel(final String dismissLabel) {
        this.dismissLabel = dismissLabel;
    }

    public void setLaunchedWindowId(final String windowId) {
        this.windowId = windowId;
    }

    public void setDismissUrl(final String url) {
        dismissUrl = url;
    }

    public void setReturnUrl(final String url) {
        returnUrl = url;
    }

    public void setAutoConfirm(final String autoConfirm) {
        this.autoConfirm = autoConfirm;
    }

    public String getAutoConfirm() {
        return autoConfirm;
    }

    public String getLaunchedWindowId() {
        return windowId;
    }

    /**
     * Follows the same null-only fallback as getWindowTitle, using the localized "Close" default.
     */
    public String getDismissLabel(final java.util.Locale locale) {
        return dismissLabel != null ? dismissLabel : wsDismissLabel
                .toString(locale);
    }

    public String getDismissUrl() {
        return dismissUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setCustomCss(final String customCss) {
        this.customCss = customCss;
    }

    public String getCustomCss() {
        return customCss;
    }

    public void setRemoveBanner(final String removeBanner) {
        this.removeBanner = removeBanner;
    }

    public String getRemoveBanner() {
        return removeBanner;
    }

    public void setRemoveFooter(final String removeFooter) {
        this.removeFooter = removeFooter;
    }

    public String getRemoveFooter() {
        return removeFooter;
    }

    public void setRemoveAction(final String removeAction) {
        this.removeAction = removeAction;
    }

    public String getRemoveAction() {
        return removeAction;
    }
}
