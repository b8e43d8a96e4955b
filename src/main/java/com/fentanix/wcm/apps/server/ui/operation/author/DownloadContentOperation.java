/*
 * Shows a download page for one document version whose details arrive as page parameters, hosts a
 * download file-management module, and returns the user once the download finishes. initialize
 * builds the layout and points the file-management module's finish URL at this module's Complete
 * event. It also takes the title from the title parameter when one is given. onStartPage fills the
 * path view from the objectStoreName, label, version and path parameters and adds a Close link.
 * The Close link and onComplete both use getReturnURL, which adds selection event parameters to
 * returnUrl.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.filemanagement.DownloadFileManagement;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadContentOperation extends WcmWorkplaceLayoutModule {

    private static final WcmString wsOperationTitle =         new WcmString("server.DownloadContentOperation.OperationTitle",                 "Download Document");
    private static final WcmString wsUndefined = new WcmString("server.DownloadContentOperation.Undefined name", "undefined name");
    private static final WcmString wsDownLoadDocument =         new WcmString("server.DownloadContentOperation.DownLoadDocument",                     "Download");
    private static final WcmString wsCloseText =         new WcmString("server.DownloadContentOperation.CloseText",                     "To exit Download Document, click {0}Close{1}");

    private WcmController controller;
    private WcmAuthoringDataProvider adp;

    
    private WcmOperationPathViewModule downloadPathview = new WcmOperationPathViewModule();
	
	boolean useActiveXControl = false;

	private WcmTextLinksBar linkText;
 	
    /**
     * Perform pre-render initalizations
     */
    public void initialize() throws Exception {
        controller = getController();
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Set up layout
     
        addModule(downloadPathview, "downloadPathview");

        DownloadFileManagement fileManagementModule = new DownloadFileManagement();
        addModule(fileManagementModule, "fileTracking");

        // When the file-management module finishes, it goes to the Complete event, which runs
        // onComplete.
        fileManagementModule.setFinishUrl(getEventUrl("Complete"));
        

		linkText = new WcmTextLinksBar();
		addModule(linkText, "linkText");

		// A supplied title is decoded and shown as given through a bare {0} pattern; without one
		// the fixed Download Document title is used.
		String operationTitle = controller.getPageParameterString("title");
                if (operationTitle != null) {
                   setOperationTitle(new WcmString(locale, "server.DownloadContentOperation.customTitle", "{0}", WcmEncodingUtil.decodeLabel(operationTitle)));
                } else {
                   setOperationTitle(wsOperationTitle);
                }

        setMode(OPERATION_MODE);
        super.initialize();
        // These calls come after super.initialize and adjust the banner and footer: no banner
        // image, only the first and last of the five banner link flags on, and no left footer
        // anchors.
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true,false,false,false,true);
        
        footerLinksBarModule.setHideLeftAnchors(true);
    }
		
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Document details come only from page parameters, not from shared authoring state;
		// objectStoreName and label are decoded, while the version fields are used as given.
		String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
		String label = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("label"));
		String majorVersion = controller.getPageParameterString("majorVersion");
		String minorVersion = controller.getPageParameterString("minorVersion");
		String versionStatus = controller.getPageParameterString("versionStatus");
		String path = controller.getPageParameterString("path");
        
		if (path != null) {
                   downloadPathview.setTitle(new WcmString(locale, "server.DownloadContentOperation.customPathName", "{0}", WcmEncodingUtil.decodeLabel(path)));
		} else {
                   downloadPathview.setTitle(wsDownLoadDocument);
		}
			
        String [] versionStatusLookups = adp.getVersionStatusLookups(objectStoreName);
        // versionStatus is parsed as an integer and used one-based, so "1" selects the first
        // lookup entry; a missing or non-numeric parameter makes parseInt throw
        // NumberFormatException.
        WcmString wsSelectedLabel = new WcmString(locale, 
                "server.DownloadContentOperation.SelectedLabel", 
                "(Version {0}.{1}, {2})",
                new Object [] {
					majorVersion,					// majorVersion
					minorVersion,					// minorVersion
					versionStatusLookups[Integer.parseInt(versionStatus)-1]	// versionStatus
                } );
                
        // A missing label falls back to the localized undefined name, and a present one is
        // HTML-encoded; the anchor is disabled so it renders as text.
        WcmAnchor pathAnchor = new WcmAnchor("",  label == null ? wsUndefined.toString(locale) : WcmEncodingUtil.encodeHTML(label));
        pathAnchor.setDisabled(true);
        downloadPathview.addAnchor(pathAnchor);
        downloadPathview.setLabelInfo(wsSelectedLabel);  
		
		// getReturnURL hands back an empty returnUrl unchanged rather than as null, so only a
		// missing parameter selects the window-close link.
		String returnURL = getReturnURL();
		if (returnURL != null) {
			linkText.addItem(wsCloseText, returnURL);
		}
		else {
			linkText.addItem(wsCloseText, "javascript:window.close()");
		}
	}
	
   public void onComplete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String returnURL = controller.getPageParameterString("returnUrl");
        
        // Tests the raw parameter, then redirects to the URL with selection event parameters
        // added; with no returnUrl the window is closed instead.
        if (returnURL != null) {
          controller.sendRedirect(getReturnURL());
        }
        else {
          controller.closeWindow();
        }
    }
	
    // Returns the returnUrl page parameter with any selection event parameters added
    private String getReturnURL() throws Exception {
        // Null or empty input is returned as is; otherwise eventName and op are appended only when
        // both selectEventName and selectEventCommand are present, and when either is missing the
        // URL comes back unchanged.
        String returnURL = controller.getPageParameterString("returnUrl");
        if ((returnURL != null) && (returnURL.length() > 0)) {
            WcmURLBuilder url = new WcmURLBuilder(returnURL);
            String eventName = controller.getPageParameter("selectEventName");
            String eventOp = controller.getPageParameter("selectEventCommand");
            if ((eventName != null) && (eventOp != null)) {
                url.addParameter("eventName", eventName);
                url.addParameter("op", eventOp);
                returnURL = url.toString();
            }
        }
        return returnURL;
    }
	
	
}
