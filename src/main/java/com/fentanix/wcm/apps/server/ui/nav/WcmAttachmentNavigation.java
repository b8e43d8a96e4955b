package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmNavigationListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmAttachmentNavigation extends WcmNavigationListView 
{
    /***********  Labels *************/

	private static final WcmString wsAttachment=new WcmString("server.WcmAttachmentNavigation.Attachment", "Attachment");
	
	private static final WcmString wsAllAttachments=new WcmString("server.WcmAttachmentNavigation.AllAttachments", "All Attachments");

	private static final WcmString wsAttachments=new WcmString("server.WcmAttachmentNavigation.Attachments", "Attachments:");
	
	private static final WcmString wsAttachmentPages=new WcmString("server.WcmAttachmentNavigation.AttachmentPages", "Attachment Pages:");

	/** The EProcess data provider */
	private WcmEProcessDataProvider eProcessDataProvider = null;
	
	private EProcessMultilingualUtil eProcessMultilingualUtil = null;

	private WcmStepElementState stepElementState = null;

	/** The link path to this attachment */
	private PathView pathView = null;

	/** Holds the name of the current selected attachment. */
	private String attachmentName;
	
	private int processorType;

	/**
	 * Create all components used by this class.
	 * 
     * @throws Exception This method throws all exceptions.
	 */
    public WcmAttachmentNavigation(int processorType) throws Exception
    {
		super();

		// Create the path view
		pathView = new PathView();
		
		this.processorType = processorType;
    }

    /**
     * Associate all components used by this class. This method throws all
     * exceptions.
     */
    public void initialize() throws Exception 
    {
		eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

		// Needs the data provider, so this must follow the query above.
		stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        // Add the pathview to our list of child components.
		pathView.setName("WcmAttachmentPath");
        // Added before super.initialize so the path view is a child when the base view
        // initializes.
        addChild(pathView);

		setTitle(wsAttachments);

		setPagingLabel(wsAttachmentPages);

		super.initialize();

		// Built after the base initialization, using the provider and locale.
		eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);

        setXSL("nav" + File.separator + "WcmAttachmentNavigation.xsl");
    }

    /**
     * Prepares the path view and the attachment list data.
     *
     * @param request The HTTP request object.
     * @param response The HTTP response object.
     * @throws Exception All exceptions are allowed to be thrown.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
		String sEventURL = getEventUrl();
        // this will be set if an attachment was selected.
		attachmentName = (String)stepElementState.getValue("attachmentName");
		pathView.setTitle(wsAttachment);
		// The "All Attachments" anchor is always first. Its event clears the selection.
		pathView.addAnchor(sEventURL+"&eventName=SelectAllAttachments", wsAllAttachments);

		// The list data is built even when an attachment is selected, although render then skips
		// the list.
		Document documentXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);

		if (attachmentName != null) 
		{
			// Encode the attachment name.
			String sEncodedAttachmentName = WcmEncodingUtil.encodeLabel(attachmentName);
			// Encoded with encodeLabel so that onSelect can restore the name with decodeLabel.
			WcmAnchor attachmentAnchor = new WcmAnchor(sEventURL +"&eventName=Select&"
										+ "attachmentName" + "=" + sEncodedAttachmentName, attachmentName);
			pathView.addAnchor(attachmentAnchor);	
		}
		setXML(documentXML);
    }

    /**
     * Renders this component as an HTML widget.
     *
     * @param w The writer to output the HTML on.
     * @throws Exception This method throws all exceptions.
     */
    public void render(Writer w) throws Exception 
    {
		/** Render the path view */
		pathView.render(w);

		// if an attachment is selected then don't render the list view.
		if(attachmentName == null) 
		{
			/** Render the list. */
			super.render(w);
		}
    }

    /**
     * Setting the name to null makes render show the full list again.
     */
    public void onSelectAllAttachments(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
		// clear the last attachment name
		stepElementState.setValue("attachmentName", null);
    }

    /**
     * Handle the Select event to select an attachment.
     *
     * @param request The request from the browser.
     * @param response The destination to write the response.
     * @throws Exception This method throws all exceptions.
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
		String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
		
		if (attachmentName == null) 
		{
			// An empty string still counts as a selection, so the list stays hidden.
			attachmentName = "";
		}
		else 
		{
			// if the same attachment is selected again, reset its attachment list
			String lastAttachmentName = (String)stepElementState.getValue("attachmentName");
			
			// Selecting the current attachment again resets its stored attachment list.
			if (attachmentName.equals(lastAttachmentName)) 
			{
				// reset the attachment list
				stepElementState.setAttachmentList(attachmentName, null);
			}
		}
		stepElementState.setValue("attachmentName", attachmentName);
    }

	/**
	 * Returns the pathview of this navigation object.
	 *
	 * @returns PathView The navigation object's PathView.
	 */
	public PathView getPathView() 
	{
		return pathView;
	}
}
