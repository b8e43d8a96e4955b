/*
 * Lets the user pick a workflow subscription on a selection wizard page and delete it, with links
 * to accept or leave. initialize looks up the authoring and navigation data providers, fails if
 * either is missing, registers the selection page and a links bar, keeps returnUrl only when it is
 * a local target, and after the layout's initialize trims the banner and footer. onStartPage
 * offers Accept only when the navigation state holds a selected id. onDelete deletes that
 * subscription through the authoring provider and then redirects to returnUrl or closes the
 * window.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmSubscriptionSelectionWizardPage;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Workplace Delete Subscription Operation.
 */

public class WcmDeleteSubscriptionOperation extends WcmWorkplaceLayoutModule
{
    /**
     * Operation title label
     */
    private final static WcmString wsOperationTitle = new WcmString("server.WcmDeleteSubscriptionOperation.OperationTitle", "Delete Subscription");

    /**
     * Exit action message
     */
    private final static WcmString wsExitMessage = new WcmString("server.WcmDeleteSubscriptionOperation.ExitTxt", "To exit Delete Subscription, click {0}Exit{1}");

    /**
     * Close action message
     */
    private final static WcmString wsCloseMessage = new WcmString("server.WcmDeleteSubscriptionOperation.CancelTxt",
            "To close Delete Subscription, click {0}Close{1}");

    /**
     * Delete action message
     */
    private final static WcmString wsDeleteMessage = new WcmString("server.WcmDeleteSubscriptionOperation.DeleteTxt",
            "To Delete Subscription, click {0}Accept{1}");

    private WcmAuthoringDataProvider authoringDataProvider;

    private WcmNavigationDataProvider navigationDataProvider;

    /**
     * Created with the operation; initialize registers it both as a child and as a module and
     * gives it both providers.
     */
    private WcmSubscriptionSelectionWizardPage subSelect = new WcmSubscriptionSelectionWizardPage(2);

    /**
     * Navigation state that supplies the object store and the selected subscription id.
     */
    private WcmNavigationState navState;

    private WcmTextLinksBar linksBar;

    private WcmController controller;

    /** Url to redirect to when the operation ends */
    private String returnUrl;

    /**
     * Default constructor
     */
    public WcmDeleteSubscriptionOperation() throws Exception
    {
    }

    public WcmSubscriptionSelectionWizardPage getSubscriptionSelectionWizardPage()
    {
        return subSelect;
    }

    public void initialize() throws Exception
    {
        this.authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        this.navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        // Both providers are required; the exception carries this operation's name.
        if (authoringDataProvider == null || navigationDataProvider == null)
            throw new WcmException(locale, "server.WcmDeleteSubscriptionOperation.NoDataProvider", "No data provider", getName());

        navState = WcmNavigationState.getInstance(navigationDataProvider);
        controller = getController();

        // The page is registered with addChild and again with addModule under a different name.
        addChild(subSelect, "SubscriptionSelection");
        subSelect.addDataProvider(authoringDataProvider);
        subSelect.addDataProvider(navigationDataProvider);
        addModule(subSelect, "deleteSubscriptionOperation");

        returnUrl = getController().getPageParameter("returnUrl");
        // A non-local return target is dropped, so the leave link falls back to closing the window
        // and onDelete closes it as well.
        if (returnUrl != null && !getController().isLocalTarget(returnUrl))
            returnUrl = null;

        linksBar = new WcmTextLinksBar();
        addModule(linksBar, "LinksBar");

        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle);

        super.initialize();
        // The banner and footer are adjusted after the layout's initialize: the banner image is
        // hidden and the five link flags leave only the first and last visible.
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
        // Hides the footer links bar's left anchors.
        footerLinksBarModule.setHideLeftAnchors(true);
    }

    /**
     * Handle the delete action
     */
    public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Deletes the subscription selected in the navigation state; the redirect or close follows
        // only if that call returns normally.
        authoringDataProvider.deleteWorkflowSubscription(navState.objectStoreName, navState.selectedID);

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
            subSelect.panelInit();

        // The Accept link appears only when an id is selected, and an empty string counts as no
        // selection.
        if (navState.selectedID != null && !navState.selectedID.equals(""))
            linksBar.addItem(wsDeleteMessage, getEventUrl("Delete"));

        // cancel action
        String linkaction = "javascript: window.close();";
        // Without a local returnUrl, the leave link runs a script that closes the browser window.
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
