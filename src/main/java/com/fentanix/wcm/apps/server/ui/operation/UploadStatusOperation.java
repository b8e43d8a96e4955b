/*
 * Builds a workplace page that shows file upload progress. initialize reads page parameters to
 * choose an operation title, a path label, a status message and a file name. It places them in a
 * path-view module registered as "uploadStatus", runs the parent initialization, and then turns on
 * the upload status image in the layout. onStartPage disables the banner links and image before
 * the parent's start-page handling.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.presentation.util.WorkplaceLayout;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadStatusOperation extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsUploadTitle = new WcmString("server.UploadStatusOperation.DefaultTitle", "File Upload");

	private WcmOperationPathViewModule statusModule = new WcmOperationPathViewModule();
	private WcmController controller;

	/**
	 * Values of the "mode" page parameter, compared as decimal strings; mode 3 lets the request
	 * supply its own title, path and status text.
	 */
	public static final int UPLOAD_STATUS_ADD_DOCUMENT = 0;
	public static final int UPLOAD_STATUS_CHECKIN = 1;
	public static final int UPLOAD_STATUS_ADD_VIA_TEMPLATE = 2;
	public static final int CUSTOMIZE_STATUS_MODE = 3;

	public UploadStatusOperation()
	{
		super();
	}

	public void initialize() throws Exception
	{
		// extract the query parameters from the request
		controller = this.getController();
		statusModule = new WcmOperationPathViewModule();

		WcmString title = null;
		WcmString path = new WcmString(locale, "server.UploadStatusOperation.path", "Uploading File");
		WcmString message = new WcmString(locale, "server.UploadStatusOperation.message", "Please wait while the file is uploaded.");
		// The file name is decoded from the "filePath" parameter and is shown in every mode.
		String fileName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("filePath"));

		String mode = controller.getPageParameter("mode");

		// Default status text, replaced only in mode 3 when a "status" parameter is present.
		String statusMessage = message.toString(locale);

		// The string comparison runs before any integer parsing, so mode "3" takes this branch;
		// for example, mode=3 with no title parameter still gets the default "File Upload" title.
		if (mode != null && mode.equals(String.valueOf(CUSTOMIZE_STATUS_MODE)))
		{
			String pageTitle = controller.getPageParameterString("title");
			if (pageTitle != null)
			{
				pageTitle = WcmEncodingUtil.decodeLabel(pageTitle);
				title = new WcmString(locale, "server.UploadStatusOperation.operationTitle", "{0}", pageTitle);
			}
			else
			{
				title = wsUploadTitle;
			}

			// Without a pathName parameter, path keeps its "Uploading File" default.
			String pathName = controller.getPageParameterString("pathName");
			if (pathName != null)
			{
				path = new WcmString(locale, "server.UploadStatusOperation.pathName", "{0}", WcmEncodingUtil.decodeLabel(pathName));
			}

			String status = controller.getPageParameterString("status");
			if (status != null)
			{
				statusMessage = WcmEncodingUtil.decodeLabel(status);
			}

		}
		else if (null == mode)
		{
			title = wsUploadTitle;
		}
		else
		{
			// Integer.valueOf throws NumberFormatException for a non-numeric mode, and any number
			// other than 0 to 2 matches no case and leaves title null.
			switch (Integer.valueOf(mode))
			{
			case UPLOAD_STATUS_ADD_DOCUMENT:
				title = new WcmString(locale, "server.UploadStatusOperation.ModeAddDocument", "Add Document");
				break;
			case UPLOAD_STATUS_CHECKIN:
				title = new WcmString(locale, "server.UploadStatusOperation.ModeCheckin", "Check In Document");
				break;
			case UPLOAD_STATUS_ADD_VIA_TEMPLATE:
				title = new WcmString(locale, "server.UploadStatusOperation.ModeAddViaTemplate", "Add Document");
				break;
			}
		}

		// Status text and file name are each wrapped in a "{0}" pattern so the module receives
		// WcmString values.
		statusModule.setMessage(new WcmString(locale, "server.UploadStatusOperation.WarningMessage", "{0}", statusMessage));
		statusModule.setLabelInfo(new WcmString(locale, "server.UploadStatusOperation.FileName", "{0}", fileName));
		statusModule.setTitle(path);

		this.addModule(statusModule, "uploadStatus");
		this.setOperationTitle(title);
		setMode(OPERATION_MODE);
		showFooterLinksBar = true;

		// The module and operation title are set before the parent initialization runs.
		super.initialize();

		// Turn on the rendering of the upload status image.
		((WorkplaceLayout)this.layout).setRenderUploadStatusImage(true);
	}

	/**
	 * Disables the banner links and image before the page starts.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		// disable the banner links on this operation
		bannerModule.setLinksDisabled(true);
		// Both banner changes are made before the parent start-page handling below.
		bannerModule.setRenderImage(false);

		// don't forget to call super
		super.onStartPage(request, response);

	}

}
