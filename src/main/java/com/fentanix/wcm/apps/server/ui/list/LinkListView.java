/*
 * Renders a magazine-style list of link items for the object currently selected in the authoring
 * state, using the LinkListView.xsl template. initialize looks up the authoring data provider and
 * the shared authoring state; onStartPage reads that state for the reference object's id and type.
 * onStartPage also takes paging and property settings from the workplace configuration and object
 * store preferences and passes them, with fixed flags, to the template as XSL parameters.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LinkListView extends WcmItemsListView {
    private static final String sName = "LinkListView";
    /**
     * Localized pattern with three placeholders, resolved against the view's locale in onStartPage
     * and handed to the template as the magazine format string.
     */
    private static final WcmString formatString = new WcmString("server.LinkListView.linkFormatString", "Link created by {0} and last modified by {1} on {2}");
    public static final WcmString allLinksStringLabel = new WcmString("server.LinkListView.allLinksString", "All Links");
    // DO NOT CHANGE THIS STRING VALUE!!!
    public static final String allLinksString = new String("All Links");
    private WcmAuthoringDataProvider authoringDataProvider;
    private WcmAuthoringState authorState;
    /**
     * Object store whose preferences onStartPage reads; the constructor leaves it null and nothing
     * in this class assigns it.
     */
    private String sObjectStoreName;

    public LinkListView() throws Exception {
        authoringDataProvider = null;
        authorState = null;
        sObjectStoreName = null;
    }

    public void initialize() throws Exception {
        super.initialize();
        // The authoring state obtained here is what onStartPage reads for the reference object's
        // id and type, so initialize has to run before the first page start.
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        authorState = WcmAuthoringState.getInstance(authoringDataProvider);
        setXSL((new StringBuffer()).append("list").append(File.separator).append("LinkListView.xsl").toString());
    }

    /**
     * Passes the filter class to the template and turns its showClasses flag off in the same call.
     */
    public void setClass(String filterClass) throws Exception {
        setXSLParameter("filterClass", filterClass);
        setXSLParameter("showClasses", false);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(sObjectStoreName);
        config.getSitePrefs();
        // Forces the magazine layout, so the page size and displayed properties come from the
        // magazine settings rather than the detailed ones.
        setDetailedView(false);
        setPageSize(config.getCommonPrefs().getMagazinePageSize());
        setDisplayedProperties(osp.getMagazineProps());
        setMagazineViewFormatString(formatString.toString(locale));
        setSelectedObjects("document");
        setShowItemsFound(true);
        setDocumentNameProperty(osp.getDocumentNameProperty());
        setHideButtonsInInfo(true);
        setShowSelectReleasedVersionLink(false);
        setXSLParameter("showNoVersionsLabel", false);
        setXSLParameter("versionSeriesMode", true);
        setXSLParameter("formName", "LinkListView");
        // The template gets the fixed, untranslated value; the localized label is kept separately
        // in allLinksStringLabel.
        setXSLParameter("allLinksString", allLinksString);
        setXSLParameter("referenceObjectId", authorState.selectedID);
        setXSLParameter("referenceObjectType", WcmParameter.getObjectTypeString(authorState.objectType));
        setXSLParameter("baseURL", getBaseUrl());
        // After the SelectTransferred event this URL returns to the view's base URL; only the
        // version link gets it, while both plain select link URLs are set to null.
        String sSelectUrl = getEventUrl("SelectTransferred", (new StringBuffer()).append("returnUrl=").append(getBaseUrl()).toString());
        setSelectLinkEventURL(null);
        setSelectLinkURL(null);
        setSelectVersionLinkURL(sSelectUrl);
        // When there are no results yet, an empty object set with a count of 0 is supplied so the
        // template still has XML to transform.
        if(getXML() == null)
            setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><count>0</count></objectset></response>");
    }
}
