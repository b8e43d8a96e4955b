/*
 * Lists the content elements of the selected document for opening or downloading, and turns a
 * checkbox selection into a redirect to a content servlet. initialize takes the selected id from
 * the authoring state, checks read permission and multi-download role access, and records any
 * failure as a warning message. It then sets up the element list view, whose title, label and
 * checkbox column depend on the mode parameter and the site preferences. onStartPage either shows
 * that warning or, in download mode, adds an Accept link that submits the list form to onDownload.
 * onDownload redirects to getContent for one checked element, or to downloadMultiTransferElement
 * with a comma-joined list for several.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.MultiTransferElementInfo;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiTransferElementUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MultiTransferElementDownloadOperation extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsDownloadOperationTitle = new WcmString("server.MultiTransferElementDownloadOperation.DownloadOperationTitle", "Download Content");
	private static final WcmString wsOpenOperationTitle     = new WcmString("server.MultiTransferElementDownloadOperation.OpenOperationTitle",
			"Open");

	private static final WcmString wsApply                  = new WcmString("server.MultiTransferElementDownloadOperation.FinishDeleteApplyText",
			"To Download selection(s), click {0}Apply{1}");

	private static final WcmString wsAccept                 = new WcmString("server.MultiTransferElementDownloadOperation.FinishDeleteAcceptText",
			"To Download selection(s), click {0}Accept{1}");

	private static final WcmString wsExitText               = new WcmString("server.MultiTransferElementDownloadOperation.ExitText",
			"To exit without Download, click {0}Exit{1}");

	private static final WcmString wsCloseText              = new WcmString("server.MultiTransferElementDownloadOperation.CloseText",
			"To close without Download, click {0}Close{1}");

	private static final WcmString wsDownloadListViewLabel  = new WcmString("server.MultiTransferElementDownloadOperation.DownloadListViewLabel",
			"Download Content:");

	private static final WcmString wsOpenListViewLabel      = new WcmString("server.MultiTransferElementDownloadOperation.OpenListViewLabel",
			"Open Content:");

	private static final WcmString wsDocumentTitle          = new WcmString("server.MultiTransferElementDownloadOperation.Document", "Document");

	private WcmController           controller;

	private WcmAuthoringDataProvider        adp;
	private WcmAuthoringState        authState;

	private AccessRoles             accessRoles;

	private MultiTransferElementUtil        mteUtil;
	private MultiTransferElementInfo        mteInfo;

	private String resvID;

	/**
	 * Set true only when showMultiSelectOperations finds both role access and content; it decides
	 * whether the list stays in multi-transfer mode and whether onDownload adds the element
	 * parameter.
	 */
	private boolean multiTransfer = false;
	/**
	 * The value download, in any letter case, selects download behaviour; any other value, or no
	 * value, gives the Open variant.
	 */
	private String  mode;

	private WcmTextLinksBar linksBar = new WcmTextLinksBar();

	/**
	 * Stays null unless initialize recorded an error; when set, onStartPage shows it as a warning
	 * instead of building the download link.
	 */
	private WcmString wsMessage;

	private WcmSitePrefs sitePrefs;

	private String sReturnURL;

	public void initialize() throws Exception
	{
		controller = this.getController();
		sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();

		accessRoles = AccessRoles.getInstance(this.getDataStore());

		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authState = WcmAuthoringState.getInstance(adp, controller);

		sReturnURL      = controller.getPageParameter("returnUrl");

		mode        = controller.getPageParameter("mode");

		// When new page parameters are pending, cleanup runs before the selection and checks below
		// are read again.
		if (controller.peekNewPageParameters())
			this.cleanup();

		try
		{
			// 1. Get the selected document id
			resvID = authState.selectedID; // get selected item id
			// A null or empty id skips the permission and role checks, which leaves multiTransfer
			// false.
			if ( resvID == null || resvID.length() == 0 )
			{
				wsMessage = new WcmString(locale, "server.MultiTransferElementDownloadOperation.errDocumentID",
						"Download multi-transfer content failed with this error: No target object Id.");
			}
			else
			{
			// 2. Check that the user may read the document
			boolean canRead = adp.getSecurityRight(authState.objectStoreName, resvID, authState.objectType, 1L, "Permissions");

			if ( !canRead )
			{
				wsMessage = new WcmString(locale, "server.MultiTransferElementDownloadOperation.errNoPermission",
					"Download multi-transfer content failed with this error: User does not have permission to read.");
			}

			// Throws when the user has role access but the document has no content; the catch
			// below turns that into the warning message.
			multiTransfer = showMultiSelectOperations();
			}
		}
		catch (WcmException e)
		{
			// Every WcmException raised by the checks, including the zero-content one, becomes the
			// message, with the exception's localized text filling {0}.
			wsMessage = new WcmString(locale, "server.MultiTransferElementDownloadOperation.errNotCheckedOut",
				"Download content failed with this error: {0}", e.getLocalizedMessage());
		}

		// The info module is built even after an error, because onStartPage needs it to display
		// the warning.
		mteInfo = new MultiTransferElementInfo();

		mteInfo.getOperationPathView().setTitle(wsDocumentTitle);
		mteInfo.setDocumentId(resvID);

		if ( mode != null && mode.equalsIgnoreCase("download") )
		{
			// The checkbox column appears only when zipped multi-content download is enabled, and
			// onStartPage applies the same preference to the Accept link.
			if ( sitePrefs.getMultiContentDownloadZip() )
				mteInfo.getListView().setXSLParameter("showCheckboxColumn", true);
			else
				mteInfo.getListView().setXSLParameter("showCheckboxColumn", false);

			mteInfo.getListView().setXSLParameter("listViewLabel", wsDownloadListViewLabel.toString(locale));

			this.setOperationTitle(wsDownloadOperationTitle);
		}
		else
		{
			this.setOperationTitle(wsOpenOperationTitle);
			mteInfo.getListView().setXSLParameter("listViewLabel", wsOpenListViewLabel.toString(locale));
		}

		mteInfo.getListView().setXSLParameter("showInfoLink", false);

		this.addModule(mteInfo, "mteInfo");
		this.addModule(linksBar, "linksBar");
		this.setMode(OPERATION_MODE);
		super.initialize();
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The parent's start-page handling runs before any links are added.
		super.onStartPage(request, response);

		if ( wsMessage == null )
		{
			mteUtil = new MultiTransferElementUtil(adp, locale);

			// Multi-transfer mode is turned off whenever role access was denied or never checked.
			if ( multiTransfer == false )
				mteInfo.setMultiTransferMode(false);

			String downloadUrl = null;

			if ( mode != null && mode.equalsIgnoreCase("download") )
			{
				// Submits the list form to the Download event so that the checked boxes reach
				// onDownload as request parameters.
				downloadUrl = this.getFormSubmitUrl(mteInfo.getFormName(), "Download", null);

				// Accept link only when zipped multi-content download is enabled
				if ( sitePrefs.getMultiContentDownloadZip() )
					linksBar.addItem(wsAccept, downloadUrl);
			}
		}
		else
		{
			mteInfo.setWarningMessage(wsMessage);
		}

		// Add Close link
		String returnURL = controller.getPageParameter("returnUrl");
		// A missing or non-local return URL is replaced by a script URL that closes the window.
		if (returnURL == null || !controller.isLocalTarget(returnURL))
			returnURL = "javascript:window.close();";
		linksBar.addItem(wsCloseText, returnURL);
	}

	protected boolean showMultiSelectOperations() throws Exception
	{
		// Returns true when checkRoleAccess passes for the configured multi-download roles and the
		// document has content; it returns false without role access, and throws when the user has
		// role access but there is no content.
		Set msRoles = sitePrefs.getMultiDownloadAccessRoles();

		if ( accessRoles.checkRoleAccess(msRoles) )
		{
			// Check the zero content
			boolean blResult = adp.documentHasContent(authState.objectStoreName, resvID);

			if ( blResult )
				return true;
			else
			{
				throw new WcmException(locale, "server.MultiTransferElementDownloadOperation.zeroContent",
					"There is no content to download.");
			}
		}
		else
			return false;
	}

	public void onDownload(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A null selection or an empty one matches neither branch, so no redirect is sent.
		String[] selected = MultiTransferElementUtil.getParameterValues(request, "selectCheckBox");

		if ( selected != null && selected.length == 1)
		{
			// With one selection, redirects to getContent with the encoded object store, document
			// id, object type string and mode=download; the element parameter is added only in
			// multi-transfer mode.
			String downloadUrl = new StringBuffer().append(getBasePath()).append("/").append("getContent?")
						.append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authState.objectStoreName)).append("&")
						.append("id").append("=").append(resvID).append("&")
						.append("objectType").append("=").append(WcmParameter.getObjectTypeString(authState.objectType)).append("&")
						.append(multiTransfer ? new StringBuffer().append("element=").append(selected[0]).append("&").toString() : "").append("&")
						.append("mode").append("=").append("download").toString();
			response.sendRedirect(downloadUrl);
		}
		else if ( selected != null && selected.length > 1 )
		{
			// Several selections: download them together through downloadMultiTransferElement
			String ids = null;
			// Joins the checked values with commas; for A, B and C the loop yields "A,B,C".
			for(int i = 0 ; i < selected.length ; i++ )
			{
				if ( i == 0 ){
					ids = selected[i];
				}else{
					ids = new StringBuffer().append(ids).append(",").append(selected[i]).toString();
				}
			}

			// With several selections, redirects to downloadMultiTransferElement with the document
			// id and the joined list as documentIDs.
			String downloadUrl = new StringBuffer().append(getBasePath()).append("/").append("downloadMultiTransferElement?")
						.append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authState.objectStoreName)).append("&")
						.append("id").append("=").append(resvID).append("&")
						.append("documentIDs").append("=").append(ids).toString();
			// This redirect goes through the controller, whereas the single-selection case calls
			// sendRedirect on the servlet response directly.
			this.getController().sendRedirect(downloadUrl);
		}
	}
}
