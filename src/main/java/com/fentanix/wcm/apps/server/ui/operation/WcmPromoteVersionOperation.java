/*
 * Builds the Promote Version operation page for the object held in the authoring state. During
 * initialize, a security-right check and a checkout check decide between two layouts: an error
 * message on the path view, or a security page, an Accept link and a one-step wizard tree. The
 * wsMessage field carries that outcome through initialize. The Accept link raises the Promote
 * event, and onPromote relies on the security module created only in the no-error layout.
 * onPromote finishes that module's panel, promotes the version, clears a stored window property
 * and redirects to the return URL read during initialize.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.ui.info.WcmSecurityInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This module allows a user to set permissions on an object before promoting it. The
 * user verifies, optionally modifies, and accepts the selected access roles and
 * permissions for the version.
 */
public class WcmPromoteVersionOperation extends WcmWorkplaceLayoutModule
{
    // static UI strings 
    private static final WcmString wsOperationTitle = new WcmString(
            "server.WcmPromoteVersionOperation.OperationTitle", "Promote Version");

    private static final WcmString wsAcceptText = new WcmString(
            "server.WcmPromoteVersionOperation.AcceptText",
            "To Promote Version as a new major version, click {0}Accept{1}");

    private static final WcmString wsCloseText = new WcmString(
            "server.WcmPromoteVersionOperation.CloseText",
            "To exit Promote Version, click {0}Close{1}");

    private static final WcmString wsSteps = new WcmString(
            "server.WcmPromoteVersionOperation.Steps", "Steps");

    private static final WcmString wsSelectFile = new WcmString(
            "server.WcmPromoteVersionOperation.SetSecurity", "1.  Set Security");

    // pathview text
    private static final WcmString wsPromoteVersion = new WcmString(
            "server.WcmPromoteVersionOperation.PromoteVersion", "Promote Version");

    // controls
    private WcmController controller;
    private WcmAuthoringDataProvider adp;
    private WcmAuthoringState authState;
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    private WcmOperationPathViewModule promoteVersionPathview = new WcmOperationPathViewModule();
    private WcmSecurityInfoPage securityModule;

    // method fields
    private String returnUrl;
    /**
     * Null means both checks passed; when set, it holds the error that replaces the security page
     * and the Accept link.
     */
    private WcmString wsMessage;

    @Override
    public void initialize() throws Exception
    {

        controller = getController();
        adp = (WcmAuthoringDataProvider) queryDataProvider(
                WcmAuthoringDataProvider.class.getName());
        authState = WcmAuthoringState.getInstance(adp, controller);
        // Kept so that onPromote can redirect after promoting; the Close link does not use it and
        // closes the window instead.
        returnUrl = controller.getPageParameter("returnUrl");

        // add the pathview module
        addModule(promoteVersionPathview, "promoteVersionPathview");

        // check whether the user has the required permission and if the document is checked out
        boolean canPromote = adp.getSecurityRight(authState.objectStoreName,
                authState.selectedID, authState.objectType,
                4L, "Permissions");
        // The permission failure wins: the checkout state is only queried when the right is
        // granted, so at most one message is set.
        if (!canPromote)
        {
            wsMessage = new WcmString(locale,
                    "server.WcmPromoteVersionOperation.errNoPermission",
                    "Promote Version failed with this error: User does not have permission to promote this version.");
        } else if (adp.isCheckedOut(authState.objectStoreName, authState.selectedID))
        {
            wsMessage = new WcmString(locale,
                    "server.WcmPromoteVersionOperation.errCheckout",
                    "Promote Version failed with this error: Document is currently checked out and cannot be promoted.");
        }

        promoteVersionPathview.setTitle(wsPromoteVersion.toString(locale));

        //get the string describing the version status
        String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
        // Version status is treated as 1-based, so status 1 reads versionStatus[0]; for version
        // 2.3 with status 1 the label becomes "(Version 2.3, <first lookup>)". A status of 0, or
        // one above the lookup count, throws ArrayIndexOutOfBoundsException.
        WcmString wsSelectedLabel = new WcmString(locale,
                "server.WcmPromoteVersionOperation.SelectedLabel", "(Version {0}.{1}, {2})",
                new Object[]
                { String.valueOf(authState.majorVersion),
                        String.valueOf(authState.minorVersion),
                        versionStatus[authState.versionStatus - 1] });

        // pathview display
        WcmAnchor pathAnchor = new WcmAnchor((String) null,
                WcmEncodingUtil.encodeHTML(authState.selectedLabel));
        // The anchor has no target and is disabled, so the HTML-encoded object label shows as
        // plain text in the path view.
        pathAnchor.setDisabled(true);

        promoteVersionPathview.addAnchor(pathAnchor);
        promoteVersionPathview.setLabelInfo(wsSelectedLabel);

        // attch the text link bar
        addChild(linksBar, "linksBar");
        // The security module exists only on this branch, and so does the Accept link whose
        // Promote event is the only caller of onPromote that dereferences it.
        if (wsMessage == null)
        {
            // populate the linksBar, since we do not have an error
            securityModule = new WcmSecurityInfoPage(12);
            addModule(securityModule, "securityModule");
            linksBar.addItem(wsAcceptText, getEventUrl("Promote"));

            // The left bar is turned on only when there is no error, matching the anchor tree
            // built after super.initialize.
            renderLeftBar = true;
        } else
        {
            // pathview error msg
            promoteVersionPathview.setMessage(wsMessage);
        }

        // add the close link to the link bar
        linksBar.addItem(wsCloseText, "javascript:window.close();");

        // add the linksBar
        addModule(linksBar);

        // tabbed window for pathview
        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle);

        // finish initialization
        super.initialize();

        // Same condition as above, so the wizard tree appears only alongside the security page.
        if (wsMessage == null)
        {
            setAnchorTree();
        }

    }

    public void onPromote(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // finish out the Security Module
        securityModule.panelFinish(request, response);

        // promote the version
        adp.promoteVersion(authState.objectStoreName, authState.selectedID);

        // clear the stored version window property of this document
        adp.setWindowProperty(
                "docVers" + authState.objectStoreName + authState.selectedID, null, true);

        //create the url for the return

        String eventName = controller.getPageParameter("selectEventName");
        String eventOp = controller.getPageParameter("selectEventCommand");

        WcmURLBuilder url = new WcmURLBuilder(returnUrl);
        // Both selection parameters must be present, though empty values still pass; without them
        // the redirect carries the return URL unchanged.
        if (eventName != null && eventOp != null)
        {
            url.addParameter("eventName", eventName);
            url.addParameter("op", eventOp);
            // Computed from the state read before promotion, so promoting version 2.3 reports
            // majorVersion 3 to the caller.
            url.addParameter("majorVersion", authState.majorVersion + 1);
        }

        // Redirect to the return url
        controller.sendRedirect(url.toString());
    }

    // ***************************************************************************************************
    // * NAVIGATION
    // ***************************************************************************************************

    private void setAnchorTree() throws Exception
    {
        WcmTreeView anchorTree = (WcmTreeView) getAnchorTree();

        WcmTreeNode rootNode = anchorTree.addRootNode(wsSteps);

        // The anchor has no URL, so the single step is a label rather than a link.
        WcmAnchor treeAnchor = new WcmAnchor((String) null, wsSelectFile, locale);
        WcmTreeNode treeNode = new WcmTreeNode(treeAnchor);
        rootNode.addChild(treeNode);

        // With only one step, selecting it and turning on wizard mode marks Set Security as the
        // current and only step.
        anchorTree.setSelectedNode(treeNode);
        anchorTree.setWizardMode(true);
    }

}
