/*
 * Lists the selected items with Accept and Close links and hands the cancel-checkout work to a
 * batch action page. initialize captures returnUrl into sReturnURL and builds both links as event
 * URLs of this module. onCancelCheckout redirects to operations/WcmBatchAction.jsp under the base
 * path, passing the encoded return URL and op set to 2. onCancel closes a popup or returns to
 * sReturnURL.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MultiCancelCheckoutOperation extends WcmWorkplaceLayoutModule {
    
    private static final WcmString wsOperationTitle =         new WcmString("server.MultiCancelCheckoutOperation.OperationTitle",                 "Cancel Checkout");
    private static final WcmString wsExitText =         new WcmString("server.MultiCancelCheckoutOperation.ExitTxt",                     "To exit Cancel Checkout, click {0}Close{1}");
    private static final WcmString wsCancelText =         new WcmString("server.MultiCancelCheckoutOperation.CancelTxt",                     "To cancel Cancel Checkout, click {0}Close{1}");
    private static final WcmString wsCancelItemsText =         new WcmString("server.MultiCancelCheckoutOperation.ActionItemsTxt",                 "To Cancel Checkout of these items, click {0}Accept{1}");

    private MultiSelectOperationListView selectedItemsList = new MultiSelectOperationListView();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();

    private WcmController controller;
    
    /**
     * Read once in initialize and reused by both event handlers, so initialize must run before
     * either handler.
     */
    private String sReturnURL;
    
    public MultiCancelCheckoutOperation() {
    }
    
    /**
     * Perform pre-render initalizations
     */
    public void initialize() throws Exception {
        controller = getController();
    
        sReturnURL = controller.getPageParameter("returnUrl");
         
        // Set up layout
        addModule(selectedItemsList, "selectedItemsList");
        // Set up the Links bar
        String cancelCheckoutUrl = getEventUrl("CancelCheckout");
        // The Accept link fires the CancelCheckout event, which runs onCancelCheckout.
        linksBar.addItem(wsCancelItemsText.toString(locale), cancelCheckoutUrl);
        String cancelUrl = getEventUrl("Cancel");
        // Popup and regular pages get different wording but the same Cancel event; onCancel
        // decides how to leave.
        if (controller.isPopup()){
            linksBar.addItem(wsCancelText.toString(locale), cancelUrl);
        }else{
            linksBar.addItem(wsExitText.toString(locale), cancelUrl);
        }
        addModule(linksBar, "linksBar");
        setMode(OPERATION_MODE); 
        setOperationTitle(wsOperationTitle);
        super.initialize();
    }
 
    public void onCancelCheckout(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Produces a URL like the base path, then /operations/WcmBatchAction.jsp?returnUrl=, the
        // encoded URL and &op=2; encoding the return URL keeps its own query string from mixing
        // into this one.
        String sCheckoutURL = this.getPageUrl(
                                new StringBuffer().append(
                                getBasePath())
                                    .append("/").append("operations/WcmBatchAction.jsp?").toString(),
                                new StringBuffer().append("returnUrl=").append(WcmEncodingUtil.encodeURL(sReturnURL))
                                    .append("&").append("op").append("=")
                                    .append(2)
                                    .toString());

        controller.sendRedirect(sCheckoutURL);
    }
    
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (controller.isPopup()){
            controller.closeWindow();
        }else{
            controller.sendRedirect(sReturnURL);
        }
    }
   
}
