/*
 * Shows a wait page while a local file copy of a document is deleted, and attaches a
 * file-management module that produces the XML driving that deletion. initialize reads the object
 * store, id, version series id, file name and path from page parameters. It then sets up a path
 * view with the message and the file name and adds the inner DeleteLocalFileManagement module. The
 * inner class reads the outer fields to build its descriptor, command, tracking and
 * file-management XML through FileManagementUtil, so initialize must run before those builders.
 * render writes the page and then a script that sets pageSubmitUrl to the escaped returnUrl.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.presentation.util.WorkplaceLayout;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.filemanagement.FileManagementModule;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.filemanagement.FileManagementUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to generate the DeleteLocalFile operation page.
 */
public class DeleteLocalFileOperation extends WcmWorkplaceLayoutModule {
	
	private static final WcmString wsUploadTitle = new WcmString("server.DeleteLocalCopyOperation.DefaultTitle","Delete Local File");
	
	private WcmOperationPathViewModule deleteLocalFileModule = new WcmOperationPathViewModule();
	private WcmController controller;
	
	/**
	 * Filled in initialize and read by the inner module's XML builders through
	 * DeleteLocalFileOperation.this.
	 */
	private String objectStoreName;
    private String objectId;
    private String verSerID;
	private String fileName;
	private String filePath;

	public void initialize () throws Exception {
		
        controller = getController();

        objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectstore"));
        objectId = controller.getPageParameterString("id");
        verSerID = controller.getPageParameterString("vsId");
		fileName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("fileName"));
		filePath = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("filePath"));

		// This replaces the instance created at the field declaration, so the module added below
		// is this new one.
		deleteLocalFileModule = new WcmOperationPathViewModule();

		WcmString title = wsUploadTitle;
		WcmString path = new WcmString(locale,"server.DeleteLocalCopyOperation.path","Deleting File");
		WcmString message = new WcmString(locale, "server.DeleteLocalCopyOperation.message", 
			"Please wait while the file is deleted.");
        // Format the message
        String formatedMessage = message.toString(locale);
        
        // The message is resolved to plain text first and then inserted as the single {0} argument
        // of the warning string.
        deleteLocalFileModule.setMessage(new WcmString (locale, "server.DeleteLocalCopyOperation.WarningMessage",
                "{0}", formatedMessage));
        deleteLocalFileModule.setLabelInfo(new WcmString (locale, "server.DeleteLocalCopyOperation.FileName",
                "{0}", fileName));
        deleteLocalFileModule.setTitle(path);
        addModule(deleteLocalFileModule, "deleteLocalFileModule");
		
		DeleteLocalFileManagement deleteLocalFileManagement = new DeleteLocalFileManagement();
        addModule (deleteLocalFileManagement, "deleteLocalFileManagement");

        setOperationTitle(title);
		setMode (1);
        
        showFooterLinksBar = true;

        // The cast to WorkplaceLayout runs after base initialization and requires layout to be
        // that type.
        super.initialize();
        
        ((WorkplaceLayout)layout).setRenderUploadStatusImage(true);
	}
	
	public void render(Writer writer_) throws Exception
	{
		// The script is written after the base page output, so it comes after the rendered page
		// content.
		super.render(writer_);
		String returnUrl = controller.getPageParameterString("returnUrl");
		writer_.write("<script>pageSubmitUrl=\""+escapeJsString(returnUrl)+"\";</script>");
	}

	// Escapes a value for use inside a double-quoted script string literal.
	private static String escapeJsString(String value)
	{
		// A null value is returned as null.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
			.replace("\r", "\\r").replace("\n", "\\n");
	}
	
	public void onStartPage(HttpServletRequest request_, HttpServletResponse response_)
	throws Exception
	{

		// Banner links are disabled and the banner image is turned off before the base start-page
		// handling runs.
		this.bannerModule.setLinksDisabled(true);
		this.bannerModule.setRenderImage(false);
		super.onStartPage(request_, response_);
	}

	public class DeleteLocalFileManagement extends FileManagementModule
	{
		protected String getDescriptorXML()
		{
			return FileManagementUtil.getDeleteLocalFileDescriptorXML();
		}

		protected String getCommandXML(boolean applyCommand_) throws Exception
		{
			return FileManagementUtil.getDeleteLocalFileCommandXML(controller, applyCommand_,
				getCallBackUrl(), DeleteLocalFileOperation.this.objectStoreName,
				DeleteLocalFileOperation.this.objectId, DeleteLocalFileOperation.this.verSerID);
		}
		
		protected String getFileTrackingXML()  throws Exception
		{
			return FileManagementUtil.getDeleteLocalFileFileTrackingXML(
				DeleteLocalFileOperation.this.objectStoreName, DeleteLocalFileOperation.this.objectId,
				DeleteLocalFileOperation.this.verSerID);
		}

		protected String getFileManagementXML() throws Exception
		{
			// The file is addressed by the "EXACTPATH" mode with the filePath given in the page
			// parameters.
			return FileManagementUtil.getDeleteLocalFileFileManagementXML(DeleteLocalFileOperation.this.fileName,
				"EXACTPATH", DeleteLocalFileOperation.this.filePath);
		}
		protected String getDisplayXML(FileManagementUtil.FileControl fileControl_)
		{
			return FileManagementUtil.getSaveDisplayXML(locale, fileControl_);			
		}
		/**
		 * The inner module supplies neither a status URL nor an initial file control.
		 */
		protected String getStatusUrl(String callBackUrl_) throws Exception 
		{
			return null;
		}
		protected FileManagementUtil.FileControl initializeFileControl()
		{
			return null;
		}
	}
}
