/*
 * Switches the selected document between compound and standard. initialize caches the document's
 * compound state in a window property, loading it from the document properties on first use. It
 * then checks whether the change is allowed: without the security right it sets a permission
 * message, and for a non-"0" state it sets one when child relationships exist. With no message, a
 * link firing "Accept" is added; otherwise the path view shows a warning. onStartPage fills in the
 * path view title, name and version label. onAccept converts according to the cached state and
 * redirects to returnUrl, and cleanup clears the window property.
 */
package com.fentanix.wcm.apps.server.ui.operation.compounddocument;

import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class ChangeCompoundDocumentOperation extends StretchedLayoutModule
{
	private static final WcmString wsOperationTitle =
		new WcmString("server.ChangeCompoundDocumentOperation.OperationTitle",
		"Change Compound Document");

	private static final WcmString wsAcceptText =
		new WcmString("server.ChangeCompoundDocumentOperation.AcceptText",
		"To change Compound Document on this document, click {0}Accept{1}");

	private static final WcmString wsApplyText =
		new WcmString("server.ChangeCompoundDocumentOperation.ApplyText",
		"To change Compound Document on this document, click {0}Apply{1}");

	private static final WcmString wsExitText =
		new WcmString("server.ChangeCompoundDocumentOperation.ExitText",
		"To exit Change Compound Document, click {0}Exit{1}");

	private static final WcmString wsCloseText =
		new WcmString("server.ChangeCompoundDocumentOperation.CloseText",
		"To close Make Compound Document, click {0}Close{1}");

	private static final WcmString wsToCompound =
		new WcmString("server.ChangeCompoundDocumentOperation.ChangeToCompound",
		"Change to Compound Document");

	private static final WcmString wsFromCompound =
		new WcmString("server.ChangeCompoundDocumentOperation.ChangeFromCompound",
		"Change from Compound Document");

	/**
	 * Read by the overridable getApplyButtonText as well as by initialize and onAccept.
	 */
	protected WcmController controller;

	protected WcmAuthoringState authorState;

	private WcmAuthoringDataProvider adp;

	private CompoundDocumentDataProvider cddp;

	private WcmOperationPathViewModule changeCompoundPathview = new WcmOperationPathViewModule();

	/**
	 * Stays null while the change is allowed; a non-null value suppresses the Accept link and
	 * becomes the warning text.
	 */
	private WcmString wsMessage;

	/**
	 * Compared as a string with "0" in initialize and with "1" in onStartPage and onAccept.
	 */
	private String compoundDocumentState;

	public void initialize () throws Exception
	{
		controller = getController();

		cddp = (CompoundDocumentDataProvider) queryDataProvider(CompoundDocumentDataProvider.class.getName());

		adp = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
		authorState = WcmAuthoringState.getInstance(adp,controller);

		//----------------------------------------------------------------------
		// Obtain document state
		//----------------------------------------------------------------------

        compoundDocumentState = (String) getWindowProperty("compoundDocumentState");
		// Only the first initialize for a window reads the document properties; later requests
		// reuse the cached value until cleanup clears it.
		if (compoundDocumentState == null)
		{
			Document properties = adp.getProperties(authorState.objectStoreName,authorState.selectedID,
				authorState.objectType,null,false);
			compoundDocumentState = WcmPropertiesUtil.getCompoundDocumentState(properties);
			setWindowProperty("compoundDocumentState",compoundDocumentState,false);
		}

		//----------------------------------------------------------------------
		// Check for permissions to enable or disable compound document
		//----------------------------------------------------------------------

		boolean canEnableCompound = adp.getSecurityRight(authorState.objectStoreName,authorState.selectedID,
			authorState.objectType,2L,"Permissions");
		// Without the right, the message wording follows the state: "0" gets the enable text, and
		// any other value gets the disable text.
		if (!canEnableCompound)
		{
			if (compoundDocumentState.equals("0"))
				wsMessage= new WcmString(locale,"server.ChangeCompoundDocumentOperation.InsufficientSecurityToEnableCompoundDocument",
				"User does not have the permission to enable compound document on this document.");
			else
				wsMessage= new WcmString(locale,"server.ChangeCompoundDocumentOperation.InsufficientSecurityToDisableCompoundDocument",
				"User does not have the permission to disable compound document on this document.");
		}

		//----------------------------------------------------------------------
		// Check for children
		//----------------------------------------------------------------------

		else if (!compoundDocumentState.equals("0"))
		{
			// Checked only when the right is granted and the state is not "0". For example, with
			// state "1" and children present, the message is set and no Accept link is added.
			boolean hasChildren = cddp.hasChildRelationships(authorState.objectStoreName,authorState.selectedID);

			if (hasChildren)
			{
				// The configured labels fill {1} and {2}, and the HTML-encoded document name fills
				// {0}.
				String childLabel = LabelConfiguration.getConfiguredLabelResource("Child",locale);
				String childrenLabel = LabelConfiguration.getConfiguredLabelResource("Children",locale);

				wsMessage = new WcmString(locale,"server.ChangeCompoundDocumentOperation.hasChildrenError",
					"{0} has {1} documents.  You must first remove all {2} before the document can be changed from a compound document.",
					WcmEncodingUtil.encodeHTML(authorState.selectedLabel), childLabel, childrenLabel);
			}
		}

		// Added on both branches; the title, name and version label are set later in onStartPage.
		addModule(changeCompoundPathview,"changeCompoundPathview");

		//----------------------------------------------------------------------
		// Set Apply links
		//----------------------------------------------------------------------

		if (wsMessage == null)
		{
			// Popup windows get the Accept wording and others the Apply wording; both fire the
			// same Accept event.
			WcmString applyButtonText = getApplyButtonText();
			linksBar.addItem(applyButtonText.toString(locale),getEventUrl("Accept"));
		}
		else
		{
			// The message path gets the warning icon together with the text chosen above.
			changeCompoundPathview.setWarningIcon("images/state/Warning16.gif");
			changeCompoundPathview.setMessage(wsMessage);
		}

		//----------------------------------------------------------------------
		// Set Exit links
		//----------------------------------------------------------------------

		String returnURL = controller.getPageParameter("returnUrl");

		// close() only supported in popup mode
		if (controller.isPopup())
			linksBar.addItem(wsCloseText.toString(locale),"javascript:window.close();");
		else
			linksBar.addItem(wsExitText.toString(locale),returnURL);

		// The title is set, like the links, before super.initialize.
		setOperationTitle(wsOperationTitle);

		super.initialize();
    }

	public void onStartPage(HttpServletRequest request, HttpServletResponse
			    response) throws Exception {
		// The parent start-page work runs before the path view is filled in.
		super.onStartPage(request, response);

		// Set compound document state
		//
		changeCompoundPathview.setTopJustify(true);

		// Only "1" gets the from-compound title; every other value, including "0", gets the
		// to-compound title.
		if (compoundDocumentState.equals("1"))
			changeCompoundPathview.setTitle( wsFromCompound );
		else
			changeCompoundPathview.setTitle( wsToCompound );

		// Set doc name
		//
		WcmAnchor pathAnchor = new WcmAnchor((String) null, WcmEncodingUtil.encodeHTML(authorState.selectedLabel));
		// Disabled with a null URL, so the encoded document name appears as plain text.
		pathAnchor.setDisabled(true);
		changeCompoundPathview.addAnchor(pathAnchor);

		String versionStatus[] = adp.getVersionStatusLookups(authorState.objectStoreName);
		// Uses the same lookup rule as the unfile page: the array entry at the status minus one,
		// after the major and minor numbers.
		WcmString wsSelectedLabel = new WcmString(locale, "server.ChangeCompoundDocumentOperation.SelectedLabel", "(Version {0}.{1}, {2})",
			new Object[]{ String.valueOf(authorState.majorVersion), String.valueOf(authorState.minorVersion), versionStatus[authorState.versionStatus-1]});

		changeCompoundPathview.setLabelInfo(wsSelectedLabel);
	}


	protected WcmString getApplyButtonText()
	{
		// Called only from initialize, on the branch where no message was set.
		if (controller.isPopup()) return wsAcceptText;
		else return wsApplyText;
	}


	public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		//----------------------------------------------------------------------
		// Change compound document state
		//----------------------------------------------------------------------

		if (compoundDocumentState.equals("1"))
			cddp.convertToStandardDocument(authorState.objectStoreName,authorState.selectedID);
		else
			cddp.convertToCompoundDocument(authorState.objectStoreName,authorState.selectedID);


		//----------------------------------------------------------------------
		// Return Processing
		//----------------------------------------------------------------------

        WcmURLBuilder retUrl = new WcmURLBuilder( controller.getPageParameter("returnUrl") );

        String eventName = controller.getPageParameter("selectEventName");
        String eventOp   = controller.getPageParameter("selectEventCommand");
        // Both parameters must be present; then the event name, command and selected document ID
        // are appended to the return URL.
        if (eventName != null && eventOp != null)
        {
            retUrl.addParameter("eventName", eventName);
            retUrl.addParameter("op",        eventOp);
            retUrl.addParameter("id",        authorState.selectedID);
        }

        //---------------------------------------------------------------------------
        // Finish processing
        //---------------------------------------------------------------------------
        controller.sendRedirect(retUrl.toString());
    }

	public void cleanup() throws Exception
	{
		// Clearing the cached state makes the next initialize in this window reload it from the
		// document properties; this happens before the parent cleanup.
		setWindowProperty("compoundDocumentState",null,false);
		super.cleanup();
	}
}
