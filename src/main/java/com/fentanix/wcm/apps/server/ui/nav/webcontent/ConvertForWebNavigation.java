/*
 * Shows a path navigation over two fixed conversion options supplied to the constructor, backed by
 * the WcmNavigationState obtained from the navigation data provider. initialize caches the event
 * URL and the state, and only after super.initialize gives the path view its title. On every page,
 * onStartPage adds the Options anchor; with a non-empty selected id it adds an anchor for the
 * selection and hides the list, otherwise it renders both options from getContentXML. onSelect
 * stores the decoded id and label, onSelectRoot resets the state, and the getters read it.
 */
package com.fentanix.wcm.apps.server.ui.nav.webcontent;

import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Path navigation for the Convert For Web options.
 */
public class ConvertForWebNavigation extends WcmPathNavigation {
    /**
     * Given to the path view at the end of initialize, while the navigation itself is titled with
     * wsOption.
     */
    private static final WcmString wsTitle = new WcmString(
            "server.ConvertToWebNavigation.ConversionBehavior",
            "Convert For Web Behavior");
    /**
     * Serves both as the navigation title and as the text of the first path anchor, which always
     * fires SelectRoot.
     */
    private static final WcmString wsOption = new WcmString(
            "server.ConvertToWebNavigation.Options", "Options");

    private WcmAuthoringDataProvider adp = null;
    private WcmNavigationDataProvider ndp = null;
    /**
     * Shared selection: onSelect writes it, onSelectRoot resets it, and onStartPage and both
     * getters read it.
     */
    private WcmNavigationState navState = null;
    private WcmAuthoringState authState = null;
    /**
     * Cached by initialize and extended with query parameters by onStartPage, so initialize has to
     * run first.
     */
    private String sEventURL = null;
    /**
     * Option texts; in getContentXML each is encoded for the entry id and used unchanged for its
     * alias, name and label value.
     */
    private String label1 = null;
    private String label2 = null;

    /**
     * @param label1
     * @param label2
     */
    public ConvertForWebNavigation(String label1,String label2) {
        super();
        this.label1 = label1;
        this.label2 = label2;
    }

    public void initialize() throws Exception {
        setTitle(wsOption);

        sEventURL = getEventUrl();

        // this navigation requires access to the data providers
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Looked up by class name and cast; the navigation state below is obtained from it.
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        navState = WcmNavigationState.getInstance(ndp);
        authState = WcmAuthoringState.getGlobalInstance(adp);

        super.initialize();
        
        // Set after super.initialize, and passed as the WcmString itself rather than as a
        // locale-resolved string.
        getPathView().setTitle(wsTitle);

    }

    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        getPathView().addAnchor(
                sEventURL + "&eventName=SelectRoot", wsOption);

        // is there a selected object
        if (navState.selectedID != null && navState.selectedID.length() > 0) {
            // Rebuilds the Select event with the encoded id and label, so clicking the anchor
            // returns the same selection through onSelect.
            WcmAnchor objectStoreAnchor = new WcmAnchor(
                    sEventURL + "&" + "eventName" + "=" + "Select"
                            + "&" + "id" + "=" + WcmEncodingUtil.encodeLabel(navState.selectedID)
                            + "&" + "label" + "="
                            + WcmEncodingUtil.encodeLabel(navState.selectedLabel),
                    navState.selectedLabel);
            getPathView().addAnchor(objectStoreAnchor);
            
            
            // A selection is in place, so only the path is drawn and the option list is
            // suppressed.
            setRenderNavigation(false);
          
        } else {
            // otherwise show the list of options
            setXML(getContentXML());
            // Matches the select element that getContentXML wraps around each option.
            setXSLParameter("selectedObjects", "select");

            // use the label information for display
            setFolderNameProperty("label");

            setRenderNavigation(true);
        }
    }

    public void onSelect(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Values arrive encoded from a list entry or the path anchor; an empty decoded id sends
        // onStartPage back to the option list.
        navState.selectedID = WcmEncodingUtil.decodeLabel(request.getParameter("id"));
        navState.selectedLabel = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
    }

    public String getSelectedLabel() {
        return navState.selectedLabel;
    }

    public String getSelectedId() {
        return navState.selectedID;
    }

    /**
     * select the root
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSelectRoot(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Triggered by the Options anchor; whatever the reset leaves in the state decides the next
        // page.
        navState.clearData();
    }

    /**
     * returns the XML listing the two option labels
     * 
     * @return the XML listing the two option labels
     * @throws Exception
     */
    protected String getContentXML() throws Exception {
       // Fixed response: count 2, then one select element per label. With label2 = "PDF", the
       // second entry has id encodeLabel("PDF"), alias and name "PDF", and a single property whose
       // symname is "label" and whose value is "PDF", which setFolderNameProperty("label") uses
       // for display.
       String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset>"
                + "<"
                + "count"
                + ">"
                + 2
                + "</"
                + "count"
                + ">"
                + "<"
                + "select"
                + ">"
                + "<"
                + "id"
                + ">"
                + WcmEncodingUtil.encodeLabel(label1)
                + "</"
                + "id"
                + ">"
                + "<alias>"
                + label1
                + "</alias>"
                + "<"
                + "name"
                + ">"
                + label1
                + "</"
                + "name"
                + ">"
                + "<"
                + "properties"
                + ">"
                + "<"
                + "property"
                + ">"
                + "<"
                + "id"
                + ">"
                + WcmEncodingUtil.encodeLabel(label1)
                + "</"
                + "id"
                + ">"
                + "<"
                + "symname"
                + ">"
                + "label"
                + "</"
                + "symname"
                + ">"
                + "<"
                + "name"
                + ">"
                + label1
                + "</"
                + "name" + ">" + "<" + "value" + ">" + label1 + "</" + "value" + ">" + "</" + "property" + ">" + "</"
                + "properties" + ">" + "</" + "select" + ">" + "<" + "select" + ">" + "<" + "id" + ">"
                + WcmEncodingUtil.encodeLabel(label2) + "</" + "id" + ">" + "<alias>" + label2 + "</alias>" + "<"
                + "name" + ">" + label2 + "</" + "name" + ">" + "<" + "properties" + ">" + "<" + "property" + ">"
                + "<" + "id" + ">" + WcmEncodingUtil.encodeLabel(label2) + "</" + "id" + ">" + "<"
                + "symname" + ">" + "label" + "</" + "symname" + ">" + "<" + "name" + ">"
                + label2 + "</"
                + "name" + ">" + "<" + "value" + ">" + label2 + "</" + "value" + ">" + "</" + "property" + ">"
                + "</" + "properties" + ">" + "</" + "select" + ">" + "</" + "objectset" + ">" + "</"
                + "response" + ">";

        return XML;
    }

}
