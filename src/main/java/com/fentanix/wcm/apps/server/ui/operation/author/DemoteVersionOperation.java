/*
 * Shows a page that lets the user demote the selected document version, then performs the demotion
 * and redirects back. initialize resolves the controller, the authoring data provider and the
 * shared authoring state, and it must run before onStartPage or onDemote. Both handlers read the
 * object store, selected ID and version numbers from that authoring state. onStartPage checks
 * rights, whether the version is current and whether it is checked out, and keeps the first
 * failure in wsMessage. It then offers either the Demote event link or that message, plus an exit
 * link, and the Demote event runs onDemote, which redirects to the returnUrl page parameter.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DemoteVersionOperation extends WcmWorkplaceLayoutModule {
    
    /**
     * Localized strings keyed by resource ID with English defaults; the Pop variants are used when
     * the controller reports a popup window, the others on a regular page.
     */
    private static final WcmString wsOperationTitle =         new WcmString("server.DemoteVersionOperation.OperationTitle",                 "Demote Version");
    private static final WcmString wsDemotePopText =             new WcmString("server.DemoteVersionOperation.DemotePopText",                          "To Demote Version to the previous major version, click {0}Accept{1}");
    private static final WcmString wsDemoteText =             new WcmString("server.DemoteVersionOperation.DemoteText",                          "To Demote Version to the previous major version, click {0}Apply{1}");
    private static final WcmString wsExitPopText =             new WcmString("server.DemoteVersionOperation.CancelPopText",                     "To close Demote Version, click {0}Close{1}");
    private static final WcmString wsExitText =             new WcmString("server.DemoteVersionOperation.CancelText",                     "To exit Demote Version, click {0}Exit{1}");
    private static final WcmString wsDemoteVersion =             new WcmString("server.DemoteVersionOperation.DemoteVersion",                     "Demote Version");
    
    private WcmController controller;
    private WcmAuthoringDataProvider adp;
    private WcmAuthoringState authState;
    
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    private WcmOperationPathViewModule demoteVersionPathview = new WcmOperationPathViewModule();
    /**
     * Stays null while every check in onStartPage passes; once one check sets it, the later checks
     * are skipped and the Demote link is withheld.
     */
    private WcmString wsMessage;
    
    public DemoteVersionOperation() {
    }
    
    /**
     * Perform pre-render initalizations
     */
    public void initialize() throws Exception {
        controller = getController();
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Both event handlers read the fields of this state object directly, so it has to be
        // resolved here before either runs.
        authState = WcmAuthoringState.getInstance(adp, controller);
        // Set up layout
        addModule(demoteVersionPathview, "demoteVersionPathview");
        addModule(linksBar, "linksBar");
        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle);
        super.initialize();
    }
    
    // Demote is only offered for the current, not checked out version the user has rights on
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Asks the data provider whether the user holds the right given by 4L and the Permissions
        // name on the selected object; a false result skips the currency and checkout checks
        // below.
        boolean canDemote = adp.getSecurityRight(authState.objectStoreName, authState.selectedID, authState.objectType, 4L, "Permissions");
        if (!canDemote){
                wsMessage = new WcmString(locale, "server.DemoteVersionOperation.errNoPermission",
            	    "Demote Version failed with this error: User does not have permission to demote this version.");
		} else {
        	String currentID=  adp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID);
            // Comparison ignores case, so IDs that differ only in letter case still count as the
            // current version.
            if (!currentID.equalsIgnoreCase(authState.selectedID)) {
        	    wsMessage = new WcmString(locale, "server.DemoteVersionOperation.errNotCurrentVersion",
        	    	"Demote Version failed with this error: Document is not the latest version.");
            }
            // The null test on wsMessage keeps a not-current error from being replaced by the
            // checkout error, so only the first failure is reported.
            if (wsMessage == null && adp.isCheckedOut(authState.objectStoreName, authState.selectedID)) {
                wsMessage = new WcmString(locale, "server.DemoteVersionOperation.errCheckout",
                	"Demote Version failed with this error: Document is currently checked out and cannot be demoted.");
            }
        }

        // Set header/title
        demoteVersionPathview.setTitle(wsDemoteVersion);
        // Display path does not include major.minor version. Let's format it out
        String [] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
        // versionStatus is a one-based index into the lookup array, so a status of 2 reads element
        // 1; with major 3 and minor 1 the label reads Version 3.1 followed by that status text.
        WcmString wsSelectedLabel = new WcmString(locale, 
                "server.DemoteVersionOperation.SelectedLabel", 
                "(Version {0}.{1}, {2})",
                new Object [] {
                    String.valueOf(authState.majorVersion),
                    String.valueOf(authState.minorVersion),
                    versionStatus[authState.versionStatus - 1]
                } );
        // The label is HTML-encoded and the anchor is disabled below, so the path shows as plain
        // text with no link.
        WcmAnchor pathAnchor = new WcmAnchor((String) null,
                WcmEncodingUtil.encodeHTML(authState.selectedLabel));
        pathAnchor.setDisabled(true);
        demoteVersionPathview.addAnchor(pathAnchor);
        demoteVersionPathview.setLabelInfo(wsSelectedLabel);            
        // The Demote event link is added only when no check failed; otherwise the stored error
        // goes into the path view in its place.
        if (wsMessage == null) {
            // Set Demote Version command
            if (controller.isPopup()){
                linksBar.addItem(wsDemotePopText, getEventUrl("Demote"));
            }else{
            linksBar.addItem(wsDemoteText, getEventUrl("Demote"));
            }
        }else{
            demoteVersionPathview.setMessage(wsMessage);
        }
        // Set Link Bar
        if (controller.isPopup()){
            linksBar.addItem(wsExitPopText, "javascript:window.close();");
        }else{
            String returnUrl = controller.getPageParameter("returnUrl");
            linksBar.addItem(wsExitText, returnUrl);
        }
    }

    public void onDemote(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Demotes first, then clears the cached window property keyed by docVers plus store name
        // plus selected ID, so this document's version data is not reused.
        adp.demoteVersion(authState.objectStoreName, authState.selectedID);
        // Clear the window property for this document's versions
        adp.setWindowProperty("docVers"+authState.objectStoreName+authState.selectedID, null, true);
        
        String eventName = controller.getPageParameter("selectEventName");
        String eventOp = controller.getPageParameter("selectEventCommand");
        String returnUrl = controller.getPageParameter("returnUrl");        
        WcmURLBuilder url = new WcmURLBuilder(returnUrl);
        // Selection event parameters are forwarded only when both are present, and majorVersion is
        // then sent one lower, so a current major of 3 is passed as 2.
        if ((eventName != null) && (eventOp != null)) {
            url.addParameter("eventName", eventName);
            url.addParameter("op", eventOp);
            url.addParameter("majorVersion", authState.majorVersion - 1);// Decrement the majorVersion
        }
        controller.sendRedirect(url.toString());
    }
}
