/*
 * Lets the user pick a security policy on a selection wizard page and delete it, with links to
 * accept or leave. initialize looks up the authoring and navigation data providers, fails if
 * either is missing, and registers the selection page and a links bar. onStartPage adds the links
 * on each request and offers Accept only once the authoring state holds a selected id. onDelete
 * removes that id from the state's object store as a security policy, then redirects to returnUrl
 * or, when there is none, closes the window.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmSecurityPolicySelectionWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Workplace Delete Security Policy Operation.
 */

public class WcmDeleteSecurityPolicyOperation extends WcmWorkplaceLayoutModule
{
    /**
     * Operation title label
     */
    private final static WcmString wsOperationTitle = new WcmString("server.WcmDeleteSecurityPolicyOperation.OperationTitle", "Delete Security Policy");

    /**
     * Exit action message
     */
    private final static WcmString wsExitMessage = new WcmString("server.WcmDeleteSecurityPolicyOperation.ExitTxt", "To exit Delete Security Policy, click {0}Exit{1}");

    /**
     * Close action message
     */
    private final static WcmString wsCloseMessage = new WcmString("server.WcmDeleteSecurityPolicyOperation.CancelTxt",
            "To close Delete Security Policy, click {0}Close{1}");

    /**
     * Delete action message
     */
    private final static WcmString wsDeleteMessage = new WcmString("server.WcmDeleteSecurityPolicyOperation.DeleteTxt",
            "To Delete Security Policy, click {0}Accept{1}");

    private WcmAuthoringDataProvider authoringDataProvider;

    private WcmNavigationDataProvider navigationDataProvider;

    /**
     * Selection page created with the operation; initialize gives it both data providers and
     * registers it.
     */
    private WcmSecurityPolicySelectionWizardPage policySelect = new WcmSecurityPolicySelectionWizardPage(14);

    /**
     * Shared authoring state that supplies the objectStoreName and selectedID used by onStartPage
     * and onDelete.
     */
    private WcmAuthoringState aState;

    private WcmTextLinksBar linksBar;

    private WcmController controller;

    /** Url to redirect to when the operation ends */
    protected String returnUrl;

    /**
     * Default constructor
     */
    public WcmDeleteSecurityPolicyOperation() throws Exception
    {
    }

    /**
     * Returns the security policy selection page created with the operation.
     */
    public WcmSecurityPolicySelectionWizardPage getSubscriptionSelectionWizardPage()
    {
        return policySelect;
    }

    public void initialize() throws Exception
    {
        this.authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        this.navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        // Both providers are required; the exception carries this operation's name.
        if (authoringDataProvider == null || navigationDataProvider == null)
            throw new WcmException(locale, "server.WcmDeleteSecurityPolicyOperation.NoDataProvider", "No data provider", getName());

        aState = WcmAuthoringState.getInstance(authoringDataProvider);
        controller = getController();

        // The page receives both providers before it is registered as a module.
        policySelect.addDataProvider(authoringDataProvider);
        policySelect.addDataProvider(navigationDataProvider);
        addModule(policySelect, "DeleteSecurityPolicyOperation");

        // Read once at initialize time and then used by the leave link and by onDelete.
        returnUrl = getController().getPageParameter("returnUrl");

        linksBar = new WcmTextLinksBar();
        addModule(linksBar, "LinksBar");

        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle);

        super.initialize();
    }

    /**
     * Handle the delete action
     */
    public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Uses the object store and the selected id that the authoring state holds when Accept is
        // clicked.
        authoringDataProvider.deleteObject(aState.objectStoreName, aState.selectedID, BaseObject.TYPE_SECURITY_POLICY);
        if (returnUrl != null)
        {
            response.sendRedirect(returnUrl);
        }
        else
        {
        getController().closeWindow();
    }
        
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String sOp = request.getParameter("op");
        // The op parameter DeleteWizard makes the selection page run panelInit before the links
        // are built.
        if (sOp != null && sOp.equals("DeleteWizard"))
            policySelect.panelInit();

        // The Accept link appears only when an id is selected, and an empty string counts as no
        // selection.
        if (aState.selectedID != null && !aState.selectedID.equals(""))
            linksBar.addItem(wsDeleteMessage, getEventUrl("Delete"));

        // cancel action
        String linkaction = "javascript: window.close();";
        // Without returnUrl, the leave link runs a script that closes the browser window; with
        // one, it goes there.
        if (returnUrl != null)
        {
            linkaction = returnUrl;
        }

        // Popup windows get the Close text and all others the Exit text; both use the same link
        // action.
        if (controller.isPopup())
        {
            linksBar.addItem(wsCloseMessage, linkaction);
        }
        else
        {
            linksBar.addItem(wsExitMessage, linkaction);
        }

        // Links are added before the layout's own onStartPage runs.
        super.onStartPage(request, response);
    }
}
