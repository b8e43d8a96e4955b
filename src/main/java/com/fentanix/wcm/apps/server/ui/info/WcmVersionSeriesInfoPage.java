/*
 * Shows the versions of one document as a sortable, paged list and can add links under it to
 * download the current or the released version. initialize must run first: it caches the data
 * store, controller, authoring provider and state, the object store preferences, and whether a
 * "SelectPanel" event is pending for the parent module. onStartPage sets up columns and labels,
 * loads the version XML into resultsDoc, corrects stored search MIME types, and then passes
 * resultsDoc to the base list view. sort reorders that same resultsDoc in place. render writes the
 * base list and then the optional link row.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WcmVersionSeriesInfoPage extends WcmItemsListView {
    /**
     * Text of the current-version link, which render localizes with the page locale.
     */
    private static final WcmString wsDownloadCurrentMessage 
                               = new WcmString("server.WcmVersionSeriesInfoPage.ClickCurrentMessage",
                                               "View Current");
    private static final WcmString wsDownloadReleaseMessage 
                               = new WcmString("server.WcmVersionSeriesInfoPage.ClickReleaseMessage",
                                               "View Release");

    /**
     * Version XML loaded in onStartPage; sort rearranges this same document and
     * getLatestVersionXML returns it, so it is null until onStartPage has run.
     */
    protected Document resultsDoc;
    protected WcmWorkplaceConfig config;
    protected WcmObjectStorePrefs objectStorePrefs;
    protected WcmAuthoringDataProvider dp;
    protected WcmAuthoringState authorState;
    protected WcmController controller;

    /**
     * Set in initialize when a SelectPanel event is queued for the parent module; onStartPage then
     * reloads with refresh and clears the sort column.
     */
    protected boolean newPage;
    /**
     * Chooses whether getVersionSeriesXML queries by authorState.verSerID or by
     * authorState.selectedID, so it must be set before onStartPage.
     */
    protected boolean useVersionSeriesId;
    /**
     * render writes the link row only when showReleaseLink or showCurrentLink is set.
     */
    protected boolean showReleaseLink;
    protected boolean showCurrentLink;

    protected WcmDataStore ds;

    //
    // Override initialize to do page specific initialization
    //
    /**
     * @exception Exception
     */
    public void initialize() throws Exception {
        super.initialize();

        ds = getDataStore();
        controller = getController();
        dp = (WcmAuthoringDataProvider)queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        authorState = WcmAuthoringState.getInstance(dp);
        config = WcmWorkplaceConfig.getInstance(controller);
        objectStorePrefs = config.getObjectStorePrefs(authorState.objectStoreName);
        // A pending SelectPanel event marks this as a fresh visit to the page rather than a return
        // to it, such as after a sort.
        newPage = controller.peekEvent((WcmUiModule)getParent(), "SelectPanel");
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) 
                            throws Exception {
        // Thick client windows and sub-windows pass false for the addItemLinkUrl XSL parameter.
        if (IntegrationUtil.isThickClientWindow(getController())
          || IntegrationUtil.isThickSubWindow(getController())) {
          setXSLParameter("addItemLinkUrl", false);
        }
        setVersionSeriesMode(true);
        setEnableSorting(true);

        setPageSize(config.getCommonPrefs().getDetailedPageSize());

        String[] versionProps = objectStorePrefs.getVersionProps();
        setDisplayedProperties(versionProps);
        // Column labels are looked up from the same version property list that sets the displayed
        // columns, in the current object store.
        String[] labels = WcmPropertyNameUtil.lookupPropertyNames(versionProps, 
                                                                  ds, 
                                                                  authorState.objectStoreName);
        setColumnLabels(labels);
        setVersionStatusLabels(
                dp.getVersionStatusLookups(authorState.objectStoreName));
        setDocumentNameProperty(objectStorePrefs.getDocumentNameProperty());
        if (authorState.mode != null) {
            setMode(authorState.mode);
        }
        String sHideActions = controller.getPageParameter("hideButtons");
        // Buttons are hidden whenever hideButtons is present, whatever its value, including an
        // empty one.
        setHideButtonsInInfo(sHideActions != null);

        // A fresh visit reloads with refresh and has no sort column. A return visit reuses the
        // provider's data, and if no column is set it sorts by "!", which sort treats as the name
        // sort.
        if (newPage) {
            resultsDoc = getVersionSeriesXML(true);
            setSortColumn(null);
            setSortOrder(true);
        } else {
            resultsDoc = getVersionSeriesXML(false);
            if (getSortColumn() == null) {
                setSortColumn("!");
                setSortOrder(true);
            }
        }
        
        // The stored search MIME fix edits resultsDoc before super.onStartPage runs and before
        // setXML hands it to the base view.
        if (isStoredSearchOrSearchTemplateXML()) {
            modifyStoreSearchMimeTypeXML();
        }
        
        configureDisplayNameUtil();
        super.onStartPage(request, response);

        setXML(resultsDoc);
    }

    /**
     * @param w Writer
     * @exception Exception
     */
    public void render(Writer w) throws Exception {
        super.render(w);

        if (showCurrentLink || showReleaseLink) {
            // write download links at the bottom of the page
            // if the user is previewing the document in a client
            // window, do NOT show the current link.
            String separator = "";
            w.write(
                    "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" >\n");
            w.write("<tr class=\"wcmFormText\" >\n");
            w.write("<td>&nbsp;</td>\n");
            w.write("</tr>\n");
            w.write("<tr class=\"wcmFormText\" >\n");
            w.write("<td align=\"right\" >\n");
            // The current link is left out inside client windows and client sub-windows, even when
            // showCurrentLink is set.
            if (showCurrentLink
                    && !IntegrationUtil.isClientWindow(controller)
                    && !IntegrationUtil.isClientSubWindow(controller)) {
                w.write("<a class=\"wcmFormLink\" target=\"_blank\" href=\"" +
                        getDownloadUrl("current") + "\">\n");
                w.write(wsDownloadCurrentMessage.toString(locale));
                w.write("</a>\n");
                separator = "&nbsp;|&nbsp;";
            }
            if (showReleaseLink) {
                // A null URL means no released version was found. The release link is then
                // skipped, and the row may be left with an empty cell.
                String url = getDownloadUrl("release");
                if (url != null) {
                    // but only show this link if there's a document
                    // to download!
                    w.write(separator);
                    w.write("<a class=\"wcmFormLink\" target=\"_blank\" href=\"" +
                            url + "\">\n");
                    w.write(wsDownloadReleaseMessage.toString(locale));
                    w.write("</a>\n");
                }
            }
            w.write("</td>\n");
            w.write("<td><img alt='' src='images/web/common/Spacer.gif' width='2'></td>\n");
            w.write("</tr>\n");
            w.write("</table>\n");
        }
    }

    /**
     * @param sortProperty String
     * @param order boolean
     */
    public void sort(String sortProperty, boolean order) {
        // sort resultsDoc by the specified sortProperty
        WcmXMLSorter sorter = new WcmXMLSorter();
        // A null sort property or "!" chooses the name sort, using the custom object, folder and
        // document name properties. Any other value sorts on that property.
        if (sortProperty != null && !sortProperty.equals("!")) {
            // need to set meaningful status labels from
            // the values stored in resultsDoc
            // get localized values from version status lookup array
            try {
                sorter.setVersionStatusLabels(
                        dp.getVersionStatusLookups(authorState.objectStoreName));
            } catch (Exception ex2) {
            }
            sorter.setKeyProperty(sortProperty);
        } else {
            // use custom sort for names
            sorter.setCustomObjectNameProperty(objectStorePrefs.getCustomObjectNameProperty());
            sorter.setFolderNameProperty(objectStorePrefs.getFolderNameProperty());
            sorter.setDocumentNameProperty(objectStorePrefs.getDocumentNameProperty());
        }
        sorter.setSortOrder(order);
        // The sort runs on resultsDoc itself, so the page shows the new order without another
        // query.
        sorter.sortXML(resultsDoc);
    }

    /**
     * @param yes boolean
     */
    public void setUseVersionSeriesId(boolean yes) {
        useVersionSeriesId = yes;
    }

    /**
     * @param refresh boolean
     * @exception Exception
     * @return Document
     */
    protected Document getVersionSeriesXML(boolean refresh) throws Exception {
        // add compound document state to the array:
        String[] versionQueryProps = objectStorePrefs.getVersionQueryProps();
        // The array is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size. For example, with three query props the list grows to four, so toArray cannot
        // reuse the old array and returns a new String[4] with CompoundDocumentState last. If the
        // name is already in the prefs, it appears twice.
        List props = new ArrayList(Arrays.asList(versionQueryProps));
        props.add("CompoundDocumentState");
        versionQueryProps = (String[])props.toArray(versionQueryProps);

        // The two modes differ both in the ID passed (version series ID or selected document ID)
        // and in the numeric argument. refresh is passed through unchanged in both.
        if (useVersionSeriesId) {
            return dp.getDocumentVersions(authorState.objectStoreName,
                                          authorState.verSerID, 1140,
                                          versionQueryProps, refresh);
        } else {
            return dp.getDocumentVersions(authorState.objectStoreName,
                                          authorState.selectedID, 1,
                                          versionQueryProps, refresh);
        }
    }

    /**
     * @return Document
     */
    public Document getLatestVersionXML() {
        return resultsDoc;
    }

    /**
     * @param yes boolean
     */
    public void setShowReleaseLink(boolean yes) {
        showReleaseLink = yes;
    }

    /**
     * @param yes boolean
     */
    public void setShowCurrentLink(boolean yes) {
        showCurrentLink = yes;
    }

    /**
     * @param selectedID String
     * @exception Exception
     * @return String
     */
    private String getDownloadUrl(String selectedID) throws Exception {
        // Only "release" (in any case) gets the check below; any other value, such as "current",
        // builds a URL directly. The keyword itself becomes the id parameter.
        if (selectedID.equalsIgnoreCase("release")) {
            // make sure there is a release document before showing
            // the link!
            boolean addReleaseLink = false;
            // Status 1 always gets a release link. Statuses 2 and 4 get one only if the provider
            // returns a current major version document ID for the series. Every other status gets
            // null.
            switch (authorState.versionStatus) {
                case  1:
                    addReleaseLink = true;
                    break;
                case  2:
                case  4:
                    // this could cause an additional call to the
                    // object model, but it's better than showing
                    // a broken download link 
                    String id = dp.getCurrentMajorVersionDocID(authorState
                            .objectStoreName, authorState.verSerID);
                    addReleaseLink = (id != null);
                    break;
            }

            if (!addReleaseLink) {
                return null;
            }
        }

        // Example: getDownloadUrl("current") builds a getContent page URL with
        // id=current&vsId=<verSerID>&objectStoreName=<encoded>&objectType=<encoded>. Only the
        // store name and object type go through encodeLabel; vsId is appended as it is.
        return getPageUrl("getContent", "id="+selectedID+
            "&"+"vsId"+"="+authorState.verSerID+
                "&"+"objectStoreName"+"="+
                WcmEncodingUtil.encodeLabel(authorState.objectStoreName)+
                "&"+"objectType"+"="+
                WcmEncodingUtil.encodeLabel(controller.getPageParameterString("objectType")));
    }
    
    /**
     * Returns true when response/objectset has at least one storedsearch child.
     */
    private boolean isStoredSearchOrSearchTemplateXML() throws Exception {
    	Document root = resultsDoc;
		Element objectSet = (Element)XMLNodeUtil.getSelectNode(root,
				"response/objectset");
		
		ArrayList documents = XMLNodeUtil
				.getChildList(objectSet, "storedsearch");

		// any storedsearch entry marks a stored search / search template
		if (documents.size() > 0) {
			return true;
		}
		return false;
    }
    
    /**
     * Finds the first storedsearch with a missing or empty mimetype and the first one whose
     * iscurver is "1". The current version's MIME type is copied into the empty one only if it is
     * one of the two search MIME types. If there is no empty entry or no current entry, nothing
     * changes.
     */
    private void modifyStoreSearchMimeTypeXML() throws Exception {
    	Document root = resultsDoc;
		Element objectSet = (Element)XMLNodeUtil.getSelectNode(root,
				"response/objectset");

		ArrayList storedSearches = XMLNodeUtil
				.getChildList(objectSet, "storedsearch");
		Element reservationElement = null;
		Element currentVersionElement = null;
		for (int i = 0; i < storedSearches.size(); i++) {
			Element document = (Element)storedSearches.get(i);

			if (XMLNodeUtil.getChildNodeText(document, "mimetype") == null
					|| XMLNodeUtil.getChildNodeText(document, "mimetype")
							.equals(""))
            {
                // Only the first entry with an empty MIME type is updated; any later empty ones
                // are left as they are.
                reservationElement = document;
				break;
			}
		}
		if (reservationElement != null) {
			for (int i = 0; i < storedSearches.size(); i++) {
				Element document = (Element) storedSearches.get(i);
				if (XMLNodeUtil.getChildNodeText(document, "iscurver")
						.equals("1")) {
                    currentVersionElement = document;
					break;
				}
			}
			if(currentVersionElement != null) {
				Element reservationMimeTypeElement =  (Element)XMLNodeUtil.getChildNode(reservationElement, "mimetype");
				String currentMimeType = XMLNodeUtil.getChildNodeText(currentVersionElement, "mimetype");
				if(currentMimeType.equals("application/x-filenet-search")  ||
				   currentMimeType.equals("application/x-filenet-searchtemplate"))
                {
                    XMLNodeUtil.setNodeText(reservationMimeTypeElement, currentMimeType);
                } else {
                    // Any other current MIME type leaves the empty entry untouched.
                    return;
                }
            }
		}
    
    }
    
}
