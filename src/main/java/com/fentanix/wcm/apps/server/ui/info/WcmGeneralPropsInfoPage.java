/*
 * Renders the general properties of the selected document, folder, stored search or object store
 * through an XSL stylesheet, and lets the user pick a lifecycle action for documents. initialize
 * must run first because it sets the data provider, authoring state and config that every other
 * method reads; it also decides whether Apply or alias editing is shown. onStartPage then feeds
 * the stylesheet with lifecycle choices, expanded-property documents, the properties document,
 * class descriptions and version-status text. Expanded properties and a pending lifecycle choice
 * live in module properties, so they survive between requests. panelSave records the choice, and
 * panelFinish applies it, refreshes the cached properties and calls cleanup.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The WcmGeneralPropsInfoPage class is a viewer for
 * the general properties of an Object.
 */
public class WcmGeneralPropsInfoPage extends WcmXSLModule
        implements WcmViewPanelInterface {

    /**
     * Bit mask passed to getSecurityRight in initialize to ask whether the user may change the
     * document's lifecycle state; the answer gates every lifecycle action.
     */
    private static final long MASK_CHANGE_STATE = 0x00000002L;
    /**
     * Fault code compared with RemoteServerException.getFaultCode in panelFinish; a match is
     * reported to the user as missing access rights rather than as an illegal operation.
     */
    private static final int IMPROPER_PARAM     = 0x80070057;

    private static final String FORM_NAME = "genPropForm";

    /**
     * Each XPath selects a text node under any object element in the response's objectset;
     * getXPathString evaluates them with the WCM namespace and returns null when nothing matches.
     */
    private static final String sDocClassXPath = "/wcm:response/wcm:objectset/*/wcm:classdesc/wcm:id/text()";
    private static final String sStateXPath = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='CurrentState']/wcm:value/text()";
    private static final String sExceptionXPath = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='IsInExceptionState']/wcm:value/text()";
    private static final String sMimeTypeXPath = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='MimeType']/wcm:value/text()";


    /**
     * Localized suffix appended to the previous state's name to label the demote choice; the
     * second constructor argument is the default text for the resource key.
     */
    private static final WcmString wsDemote =
            new WcmString("server.WcmGeneralPropsInfoPage.demote",
                          " (demote)");

    private static final WcmString wsException =
            new WcmString("server.WcmGeneralPropsInfoPage.exception", "exception (no change)");

    private static final WcmString wsNoChange =
            new WcmString("server.WcmGeneralPropsInfoPage.noChange",
                          " (no change)");

    private static final WcmString wsPromote =
            new WcmString("server.WcmGeneralPropsInfoPage.promote",
                          " (promote)");

    private static final WcmString wsReset =
            new WcmString("server.WcmGeneralPropsInfoPage.reset", "reset");

    private static final WcmString wsSetException =
            new WcmString("server.WcmGeneralPropsInfoPage.setException", "set exception");

    /**
     * Set in initialize and also reassigned by getXPathString, so both always point at the same
     * provider instance for this window.
     */
    private WcmAuthoringDataProvider adp;
    private WcmController controller;
    private WcmWorkplaceConfig config;
    private WcmAuthoringState authorState;
    /**
     * Both flags start false and are set in initialize and onStartPage; isApplyButtonRequired
     * returns true if either is set.
     */
    private boolean bShowAlias = false;
    private boolean bShowApply = false;
    private String sFormBaseURL;
    private String sFormAliasName;
    private String sLifecycleState;
    /**
     * Mirrors the "lifeCycleStatus" module property: restored in initialize, updated in panelSave,
     * cleared in cleanup; a non-null value makes isModified return true.
     */
    private String savedLifeCycleStatus;
    private boolean bCanSetState;
    private WcmShortcut userShortcut;

    /**
     * Expanded-property documents are cached here and reloaded from module properties only when
     * null, so onCollapse must clear both the fields and the module properties.
     */
    private Document xmlProperties;
    private Document xmlPropdescs;
    private Locale locale;

    public void initialize() throws Exception {
        locale = getController().getClientLocale();
        sFormBaseURL = getBaseUrl();
        // Stylesheet path is built with File.separator, so it follows the host's path syntax.
        setXSL("info" +File.separator+ "WcmGeneralPropsInfoPage.xsl");

        setXSLParameter("baseUrl", sFormBaseURL);
        setXSLParameter("eventURL", getEventUrl());
        setXSLParameter("formName", FORM_NAME);

        // The provider is looked up by its fully qualified class name; the cast fails if a
        // different provider is registered under that name.
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit" +
                ".server.dp.WcmAuthoringDataProvider");
        authorState = WcmAuthoringState.getInstance(adp);
        controller = getController();
        config = WcmWorkplaceConfig.getInstance(controller);

        DateControlUtil.setXSLParameters(controller, this, null);

        WcmObjectStorePrefs osp =
                config.getObjectStorePrefs(authorState.objectStoreName);

        setXSLParameter("folderNameProperty", osp.getFolderNameProperty());
        setXSLParameter("documentNameProperty",
                        osp.getDocumentNameProperty());
        setXSLParameter("customObjectNameProperty",
                        osp.getCustomObjectNameProperty());

        String selId = authorState.selectedID;

        // Object stores are addressed by their store name instead of the selected ID.
        if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE) {
            selId = authorState.objectStoreName;
        }

        // Cache key concatenates store name and selectedID, even when selId was replaced by the
        // store name; the same key is used in onStartPage, getXPathString and panelFinish, so it
        // must stay identical in all four places.
        String propCacheKey = "OutputXML" + authorState.objectStoreName + authorState.selectedID;
        Document propertiesDoc = (Document)adp.getWindowProperty(propCacheKey);
        // Properties are fetched only when no document is cached under the key.
        if (propertiesDoc == null) {
            adp.getProperties(authorState.objectStoreName, selId,
                              authorState.objectType, null, false);
        }

        if (authorState.objectType == BaseObject.TYPE_DOCUMENT) {

            sLifecycleState = getLifecycleState();

            bCanSetState = adp.getSecurityRight(authorState.objectStoreName,
                                                authorState.selectedID,
                                                authorState.objectType,
                                                MASK_CHANGE_STATE, false);

            // Apply is offered only when the document actually has a lifecycle state and the user
            // holds the change-state right.
            if (sLifecycleState != null && sLifecycleState.length() > 0 &&
                bCanSetState) {
                bShowApply = true;
            }

            // Restores a lifecycle choice saved by panelSave on an earlier request, so isModified
            // and currentValue reflect it.
            savedLifeCycleStatus =
                (String)getModuleProperty("lifeCycleStatus", null);


        } else if (authorState.objectType == BaseObject.TYPE_FOLDER ||
                   authorState.objectType == BaseObject.TYPE_STORED_SEARCH) {
            WcmUserPrefs userPrefs = config.getUserPrefs();
            String key =
                WcmShortcut.getKey(authorState.objectStoreName, authorState.selectedID,
                                   null, "browse");
            userShortcut = userPrefs.getShortcut(key);

            // A saved browse shortcut for this folder or stored search switches the panel to alias
            // editing and hides the lifecycle Apply button.
            if (userShortcut != null) {
                bShowAlias = true;
                bShowApply = false;
                sFormAliasName = userShortcut.getAlias();
            }
        }

    }

    public void onStartPage(HttpServletRequest request,
                            HttpServletResponse response) throws Exception {

        // Lifecycle state is re-read on every render because panelFinish may have changed it and
        // refreshed the cached properties.
        if (authorState.objectType == BaseObject.TYPE_DOCUMENT) {

            String sMimeType = getMimeType();
            sLifecycleState = getLifecycleState();

            // Only documents whose MIME type equals the external-content type, ignoring case, get
            // a document URL, and only if the provider returns a non-empty one.
            if (sMimeType != null && sMimeType.length() > 0 &&
                sMimeType.compareToIgnoreCase("application/x-filenet-external") ==
                0) {

                String sDocURL =
                    adp.getDocumentURL(authorState.objectStoreName, authorState.selectedID);

                if (sDocURL != null && sDocURL.length() > 0) {
                    setXSLParameter("showDocURL", true);
                    setXSLParameter("docURL", sDocURL);
                }
            }

            if (sLifecycleState != null && sLifecycleState.length() > 0) {
                setXSLParameter("showLifecycle", true);
                boolean bInExceptionState;
                String Exception = getExceptionState();

                // Only "1" (case-insensitive) counts as the exception state; null or any other
                // value shows "No".
                if ("1".equalsIgnoreCase(Exception)) {
                    bInExceptionState = true;
                    setXSLParameter("exceptionState", "Yes");
                } else {
                    bInExceptionState = false;
                    setXSLParameter("exceptionState", "No");
                }

                setXSLParameter("lifecycleState", sLifecycleState);

                // Without the change-state right the state is shown read-only: no action values
                // are offered and Apply stays as initialize left it.
                if (bCanSetState) {
                    bShowApply = true;

                    String[] states =
                        adp.getLifecycleStates(authorState.objectStoreName, authorState.selectedID);

                    // getLifecycleStates must not return null, since its length is read directly.
                    int len = states.length;
                    String demoteValue = null;
                    // In the exception state the current-state label is replaced and only the
                    // clear-exception action is offered; promote, demote and reset are not.
                    if (bInExceptionState) {
                        setXSLParameter("lifecycleState", wsException.toString(locale));
                        setXSLParameter("clearExceptionString",
                                        "clear exception");
                        setXSLParameter("clearExceptionValue",
                                        4194304.0);

                    } else {
                        // demoteValue trails one entry behind i, so at a match it holds the
                        // previous state. Example: states {Draft, Review, Approved} and current
                        // "Review": at i=1 demoteValue is "Draft", giving "Draft (demote)" and
                        // reset, and i+1=2<3 gives "Approved (promote)". For "Draft" no demote or
                        // reset appears; for "Approved" no promote. A state not in the list gets
                        // neither.
                        for (int i = 0; i < len; i++) {
                            if (sLifecycleState.equalsIgnoreCase(states[i])) {

                                if (demoteValue != null) {
                                    setXSLParameter("demoteString",
                                                    demoteValue + wsDemote.toString(locale));
                                    setXSLParameter("demoteValue",
                                                    2097152.0);
                                    setXSLParameter("resetString",
                                                    wsReset.toString(locale));
                                    setXSLParameter("resetValue",
                                                    5242880.0);
                                }

                                if (i + 1 < len) {
                                    setXSLParameter("promoteString",
                                                    states[i + 1] + wsPromote.toString(locale));
                                    setXSLParameter("promoteValue",
                                                    1048576.0);
                                }
                            }
                            // Assigned after the match test, so the comparison at i sees
                            // states[i-1].
                            demoteValue = states[i];
                        }
                        // "0" is the default selection and matches the value panelSave ignores
                        // until a real choice was saved.
                        setXSLParameter("currentValue",
                                        (savedLifeCycleStatus ==
                                         null ? "0" : savedLifeCycleStatus));
                        setXSLParameter("lifecycleState",
                                        sLifecycleState +
                                        wsNoChange.toString(locale));
                        setXSLParameter("setExceptionString",
                                        wsSetException.toString(locale));
                        setXSLParameter("setExceptionValue",
                                        3145728.0);
                    }

                }

                setXSLParameter("showApply", bShowApply);
            }


        } else if (authorState.objectType == BaseObject.TYPE_FOLDER ||
                   authorState.objectType == BaseObject.TYPE_STORED_SEARCH) {

            if (userShortcut != null) {
                bShowAlias = true;
                bShowApply = false;
                sFormAliasName = userShortcut.getAlias();
            }
        }

        String propID = (String)adp.getModuleProperty("expandedPropID");
        setXSLParameter("expandedPropID", propID);

        // Once loaded, expanded documents stay in the fields across renders until onCollapse nulls
        // them; onExpand sets xmlProperties directly.
        if (xmlProperties == null)
            xmlProperties =
                    (Document)adp.getModuleProperty("expandedProperties");
        if (xmlPropdescs == null)
            xmlPropdescs =
                    (Document)adp.getModuleProperty("expandedPropdescs");

        setXSLParameter("expandedProperties", xmlProperties);
        setXSLParameter("expandedPropdescs", xmlPropdescs);

        setXSLParameter("showAlias", bShowAlias);
        setXSLParameter("showApply", bShowApply);

        if (bShowAlias) {
            // When the shortcut has no alias, the object's label from the workplace config fills
            // the field.
            if (sFormAliasName == null) {
                sFormAliasName =
                        config.getObjectLabel(authorState.objectStoreName, authorState.selectedID,
                                              authorState.objectType);
            }
            setXSLParameter("aliasName", sFormAliasName);
        }


        String selId = authorState.selectedID;
        if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE) {
            selId = authorState.objectStoreName;
        }

        String propCacheKey = "OutputXML" + authorState.objectStoreName + authorState.selectedID;
        Document docProperties = (Document)adp.getWindowProperty(propCacheKey);

        // Repeats initialize's cache check, so a document cached by panelFinish after a lifecycle
        // change is shown without another fetch.
        if (docProperties == null) {
            docProperties =
                    adp.getProperties(authorState.objectStoreName, selId, authorState.objectType,
                                      null, false);
        }
        if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE) {
            String objStore = authorState.objectStoreName;
            String objType =
                WcmParameter.getObjectTypeString(authorState.objectType);

            // A store without its own filter list falls back to the "default" list of property
            // names.
            if (!SystemPropertiesFilterUtil.isObjectExist(objStore,
                                                          objType)) {
                objStore = "default";
            }

            String[] arrNames =
                SystemPropertiesFilterUtil.getPropDescsList(objStore,
                                                            objType);
            // Filtering runs on a deep copy so the document held in the window cache keeps all its
            // properties.
            Document tmpDomCopy = (Document)docProperties.cloneNode(true);
            SystemPropertiesFilterUtil.filterPropertiesBySymbolicName(tmpDomCopy,
                                                                      arrNames,
                                                                      locale);
            setXML(tmpDomCopy);
            setXSLParameter("output", tmpDomCopy);
        } else {
            setXML(docProperties);
            setXSLParameter("output", docProperties);
        }

        String classDescId = getClassDescId();

        // Property descriptions are requested only when the response carries a class description
        // ID, and passed on only if the provider returns a document.
        if (classDescId != null) {
            Document docPropertyDescriptions =
                adp.getClassProperties(authorState.objectStoreName, classDescId, false);

            if (docPropertyDescriptions != null) {
                setXSLParameter("propsXML", docPropertyDescriptions);
            }

        }


        // Indexes 0 to 3 are read, so the lookup must return at least four entries or an
        // ArrayIndexOutOfBoundsException follows.
        String[] versionStatusText =
            adp.getVersionStatusLookups(authorState.objectStoreName);

        setXSLParameter("releaseText", versionStatusText[0]);
        setXSLParameter("inProcessText", versionStatusText[1]);
        setXSLParameter("reservationText", versionStatusText[2]);
        setXSLParameter("supercededText", versionStatusText[3]);
    }

    /**
     * Redirects to the controller's GetInfo event in read-only mode with buttons hidden, passing
     * the request's object parameters through and this page's URL as the return target.
     */
    public void onGetInfo(HttpServletRequest request,
                          HttpServletResponse response) throws Exception {

        String sReturnUrl = getPageUrl(true);
        String sObjectStoreName = request.getParameter("objectStoreName");
        String sId = request.getParameter("id");
        String sObjectType = request.getParameter("objectType");
        String sSelectedLabel = request.getParameter("label");
        String mimeType = request.getParameter("mimeType");

        WcmURLBuilder url =
            new WcmURLBuilder(getEventUrl("WcmController", "GetInfo", null));
        url.addParameter("returnUrl",
                         WcmEncodingUtil.encodeURL(sReturnUrl));

        url.addParameter("objectStoreName", sObjectStoreName);
        url.addParameter("id", sId);
        url.addParameter("objectType", sObjectType);
        url.addParameter("label", sSelectedLabel);
        // Only mimeType is decoded with decodeLabel before being added; the other values are
        // passed as received.
        url.addParameter("mimeType", WcmEncodingUtil.decodeLabel(mimeType));

        url.addParameter("hideButtons", true);
        url.addParameter("mode", "readonly");

        url.addParameter("windowId", controller.getWindowId());

        String redirectURL = url.toString();
        response.sendRedirect(redirectURL);
    }

    public void onCollapse(HttpServletRequest request,
                           HttpServletResponse response) throws Exception {
        // Clears the provider's module properties as well as the fields; clearing only the fields
        // would let onStartPage reload the old expanded documents.
        adp.setModuleProperty("expandedPropID", null);
        adp.setModuleProperty("expandedProperties", null);
        adp.setModuleProperty("expandedPropdescs", null);
        xmlProperties = null;
        xmlPropdescs = null;
    }

    public void onExpand(HttpServletRequest request,
                         HttpServletResponse response) throws Exception {
        // The store name arrives label-encoded and is decoded before use; the selected ID and type
        // come from the authoring state, not the request.
        String sOSName =
            WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));

        String sPropID = request.getParameter("propertySymname");
        // Requests just the one property named by propertySymname, with the last flag set to true,
        // unlike the page's full fetch.
        String[] props = new String[1]; props[0] = sPropID;

        try {
            xmlProperties =
                    adp.getProperties(sOSName, authorState.selectedID, authorState.objectType, props,
                                      true);

        } catch (Exception e) {
            // Any failure fetching the property is reported as one localized "cannot access"
            // error.
            throw new WcmException(locale, "server.WcmGeneralPropsInfoPage.cannotgetproperties",
                                     "Error: Cannot access this object");
        }

        // Stored in module properties so onStartPage can pass the expanded property and its ID to
        // the stylesheet on later renders.
        adp.setModuleProperty("expandedProperties", xmlProperties);
        adp.setModuleProperty("expandedPropID", sPropID);
    }

    public String getFormName() {
        return FORM_NAME;
    }

    // Evaluates an XPath against the current object's properties and returns the matched node's value.
    private String getXPathString(String sXPathString) throws Exception {

        // Re-queries the provider and authoring state itself instead of relying on initialize, and
        // overwrites both fields with the results.
        adp =
                (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        authorState = WcmAuthoringState.getInstance(adp);
        String selId = authorState.selectedID;
        if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE) {
            selId = authorState.objectStoreName;
        }
        // Throws a localized error when no ID is available, rather than building a cache key or
        // query with null.
        if (selId == null) {
            throw new WcmException(locale, "server.WcmGeneralPropsInfoPage.undefinedId", "Unable to get current object id");
        }

        String propCacheKey = "OutputXML" + authorState.objectStoreName + authorState.selectedID;
        Document doc = (Document)adp.getWindowProperty(propCacheKey);
        if (doc == null) {
            doc =
                    adp.getProperties(authorState.objectStoreName, selId, authorState.objectType, null,
                                      false);
        }

        // Returns the value of the first matching node, or null when the XPath matches nothing.
        Node labelNode =
            XPathUtil.selectSingleNode(doc, sXPathString, XPathUtil.WCM_NS);

        String sLabel =
            labelNode == null ? null : labelNode.getNodeValue();

        return sLabel;
    }


    private String getClassDescId() throws Exception {
        return getXPathString(sDocClassXPath);
    }

    private String getLifecycleState() throws Exception {
        return getXPathString(sStateXPath);
    }

    private String getExceptionState() throws Exception {
        return getXPathString(sExceptionXPath);
    }

    private String getMimeType() throws Exception {
        return getXPathString(sMimeTypeXPath);
    }

    /**
     * Records the posted lifecycle choice only when it is non-empty and is either not "0" or
     * replaces an earlier saved choice, so an untouched default never marks the panel modified but
     * a user can switch back to "0".
     */
    public void panelSave(HttpServletRequest request,
                          HttpServletResponse response) throws Exception {

        if (authorState.objectType == BaseObject.TYPE_DOCUMENT) {

            String lifecycle = request.getParameter("lifeCycleStatus");
            if (lifecycle != null && lifecycle.length() > 0 &&
                (savedLifeCycleStatus != null ||
                 !lifecycle.equalsIgnoreCase("0"))) {
                savedLifeCycleStatus = lifecycle;
                setModuleProperty("lifeCycleStatus", lifecycle);
            }
        }
    }

    public void panelFinish(HttpServletRequest request,
                            HttpServletResponse response) throws Exception {
        if (authorState.objectType == BaseObject.TYPE_DOCUMENT) {

            // Defaults to the empty string, so a missing choice skips the lifecycle branch; a
            // non-numeric value makes Integer.parseInt throw NumberFormatException.
            String lifecycle = (String)getModuleProperty("lifeCycleStatus", "");
            if (lifecycle != null && lifecycle.length() > 0) {
                int lifecycleState = Integer.parseInt(lifecycle);
                // Only the five values this page offers as promote, demote, clear-exception,
                // set-exception and reset are sent to the server; "0" and any other number are
                // ignored.
                if (lifecycleState ==
                    1048576 ||
                    lifecycleState ==
                    2097152 ||
                    lifecycleState ==
                    4194304 ||
                    lifecycleState ==
                    3145728 ||
                    lifecycleState ==
                    5242880) {

                    try {

                        adp.setLifecycleState(authorState.objectStoreName, authorState.selectedID,
                                              lifecycleState);
                    } catch (RemoteServerException e) {
                        // A fault matching IMPROPER_PARAM is reported as missing rights; every
                        // other remote fault and every other exception becomes the generic
                        // illegal-operation error, and the cache is then not refreshed.
                        if (e.getFaultCode() == IMPROPER_PARAM) {
                            throw new WcmException(locale, "server.WcmGeneralPropsInfoPage.accessRights",
                                    "You do not have rights to complete this operation.");
                        }
                        throw new WcmException(locale, "server.WcmGeneralPropsInfoPage.illegalOperation",
                                "Cannot complete operation on this object.");
                    } catch (Exception e) {
                        throw new WcmException(locale, "server.WcmGeneralPropsInfoPage.illegalOperation",
                                "Cannot complete operation on this object.");
                    }
                    String selId = authorState.selectedID;

                    if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE) {
                        selId = authorState.objectStoreName;
                    }

                    // Refetches the properties with the last flag true and stores them under the
                    // shared cache key, so the next render and getXPathString read the new
                    // lifecycle state.
                    Document docOutput =
                        adp.getProperties(authorState.objectStoreName, selId,
                                          authorState.objectType,
                                          null, true);

                    String propCacheKey = "OutputXML" + authorState.objectStoreName + authorState.selectedID;
                    adp.setWindowProperty(propCacheKey, docOutput, true);

                }
            }
        } else {
            String newAlias = request.getParameter("alias");
            if (newAlias != null && newAlias.length() != 0) {
            }
        }

        // Runs on every path that does not throw, so the pending choice is cleared after both
        // documents and other types.
        cleanup();
    }

    public boolean isModified() throws Exception {
        return savedLifeCycleStatus != null;
    }

    public boolean isApplyButtonRequired() throws Exception {
        return bShowApply || bShowAlias;
    }

    /**
     * Clears both the field and the module property; clearing only one would let initialize
     * restore a stale choice or leave isModified true.
     */
    public void cleanup() throws Exception {
        savedLifeCycleStatus = null;
        setModuleProperty("lifeCycleStatus", null);
    }
}
