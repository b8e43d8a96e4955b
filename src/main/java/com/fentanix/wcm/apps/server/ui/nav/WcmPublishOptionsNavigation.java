/*
 * Presents a path navigation over two fixed options whose labels come from the constructor.
 * initialize caches the event URL and obtains the shared WcmNavigationState through the navigation
 * data provider, and onStartPage reads that state on every page. When the state holds a non-empty
 * selected id, the path shows the Options anchor plus one anchor for the selection, and the list
 * is hidden; otherwise both options are rendered from getContentXML. onSelect writes the decoded
 * id and label into the state, onSelectRoot resets it, and the two getters read it back.
 */
package com.fentanix.wcm.apps.server.ui.nav;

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
 * Path navigation for the publish behavior options.
 */
public class WcmPublishOptionsNavigation extends WcmPathNavigation {
    /**
     * Used in initialize for the navigation title and, resolved for the current locale, for the
     * path view title.
     */
    private static final WcmString wsTitle = new WcmString(
            "server.WcmPublishOptionsNavigation.PublishBehavior",
            "Publish Behavior");
    /**
     * Text of the first path anchor, which onStartPage always adds and which fires SelectRoot to
     * lead back to the option list.
     */
    private static final WcmString wsOption = new WcmString(
            "server.WcmPublishOptionsNavigation.Options", "Options");

    private WcmAuthoringDataProvider adp = null;
    private WcmNavigationDataProvider ndp = null;
    /**
     * Selection store: onSelect writes it, onSelectRoot resets it, and onStartPage and both
     * getters read it.
     */
    private WcmNavigationState navState = null;
    private WcmAuthoringState authState = null;
    /**
     * Base event URL cached by initialize; onStartPage appends query parameters to it, so
     * initialize must run before onStartPage.
     */
    private String sEventURL = null;
    /**
     * Option texts; each becomes one select entry in getContentXML, encoded as its id and used
     * unchanged as its alias, name and label value.
     */
    private String label1 = null;
    private String label2 = null;

    /**
     * @param label1
     * @param label2
     */
    public WcmPublishOptionsNavigation(String label1,String label2) {
        super();
        this.label1 = label1;
        this.label2 = label2;
    }

    public void initialize() throws Exception {
        setTitle(wsTitle);
        getPathView().setTitle(wsTitle.toString(locale));

        sEventURL = getEventUrl();

        // this navigation requires access to the data providers
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Looked up by class name and cast; the navigation state below is obtained from this
        // provider.
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        navState = WcmNavigationState.getInstance(ndp);
        authState = WcmAuthoringState.getGlobalInstance(adp);

        super.initialize();
    }

    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        getPathView().addAnchor(
                sEventURL + "&eventName=SelectRoot", wsOption);

        // is there a selected object
        if (navState.selectedID != null && navState.selectedID.length() > 0) {
            // The anchor repeats the Select event with the encoded id and label, so clicking it
            // sends the same values back through onSelect, which decodes them.
            WcmAnchor objectStoreAnchor = new WcmAnchor(
                    sEventURL + "&" + "eventName" + "=" + "Select"
                            + "&" + "id" + "=" + WcmEncodingUtil.encodeLabel(navState.selectedID)
                            + "&" + "label" + "="
                            + WcmEncodingUtil.encodeLabel(navState.selectedLabel),
                    navState.selectedLabel);
            getPathView().addAnchor(objectStoreAnchor);
            
            
            // With a selection, only the path is shown and the option list is not rendered.
            setRenderNavigation(false);
          
        } else {
            // otherwise show the list of options
            setXML(getContentXML());
            // Names the element that wraps each entry, matching the select elements built in
            // getContentXML.
            setXSLParameter("selectedObjects", "select");

            // use the label information for display
            setFolderNameProperty("label");

            setRenderNavigation(true);
        }
    }

    public void onSelect(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Both values come from the Select URL of a list entry or of the path anchor; an empty
        // decoded id makes onStartPage show the list again.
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
        // Reached through the Options anchor's SelectRoot event; the reset state decides what the
        // next onStartPage shows.
        navState.clearData();
    }

    /**
     * returns the XML listing the two option labels
     * 
     * @return the XML listing the two option labels
     * @throws Exception
     */
    protected String getContentXML() throws Exception {
       // Builds a fixed response with count 2 and one select element per label. For label1 =
       // "Publish", the entry gets id encodeLabel("Publish"), alias and name "Publish", and one
       // property with symname "label" and value "Publish"; that property is the one
       // setFolderNameProperty("label") displays.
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
