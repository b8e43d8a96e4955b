/*
 * Drives a form whose data is stored as a document. initialize must run first: it reads the
 * template reference, the optional data document reference, the instance type and the mode from
 * window properties. Unless the mode is test, it then loads the document policy named by the
 * template's FormPolicies property and caches it in the form state. onStartPage and finishPage
 * prepare the template source, entry template, title, initial data, field mapping and a checkout
 * of an existing data document. render adds the toolbar and draws the form, and panelFinish
 * rebuilds the form from posted XML and maps it back to properties.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.forms.api.notifications.Notification;
import com.fentanix.forms.api.parameters.HtmlFormParameters;
import com.fentanix.forms.api.postback.PostbackParameters;
import com.fentanix.forms.api.sources.InlineToolbarSource;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DocumentFormProcessor extends FormProcessor
{
private static final String	name = "DocumentFormProcessor";
/**
 * Stays null in test mode, or when the template has no FormPolicies entry or an empty one; a null
 * policy makes onStartPage and finishPage only set the title.
 */
private DocumentPolicy		documentPolicy = null;
/**
 * Points to the form template document; "objectStoreName.objectId" is the key under which its
 * FormTemplate is looked up in the form state.
 */
private ObjectRef			formRef = null;
/**
 * Null means the form creates a new document; otherwise it names the existing data document, which
 * is mapped and checked out.
 */
private ObjectRef			dataRef = null;
/**
 * Only "new", in any case, has an effect: the initial data is taken from the form manifest.
 */
private String				dataInstType;

public DocumentFormProcessor() throws Exception
{
	setName( name );
}
/// getProcessorType
///////////////////////////////////////////////////////////////////////////////////////////////////
public String getProcessorType() throws Exception
{
	return "document";
}
/// initialize
///////////////////////////////////////////////////////////////////////////////////////////////////
public void initialize() throws Exception
{
	super.initialize();

	formRef = (ObjectRef) adp.getWindowProperty( "documentForm.formRef" );
	dataRef = (ObjectRef) adp.getWindowProperty( "documentForm.dataRef" );
	dataInstType = (String) adp.getWindowProperty( "documentForm.instanceType" );
	//check params
	String modeString = (String) adp.getWindowProperty( "documentForm.mode" );
	// In test mode the method returns before any policy lookup, so documentPolicy stays null.
	if( modeString != null && modeString.equalsIgnoreCase("test") == true )
	{
		return;
	}
	// A policy cached in the form state by an earlier call is reused, which skips reading and
	// parsing the policy document again.
	documentPolicy = formState.getDocumentPolicy();
	if( documentPolicy == null )
	{
		Hashtable formProperties = adp.getPropertyValue( formRef.objectStoreName,
															formRef.objectId,
															BaseObject.TYPE_DOCUMENT,
															new String[] { "FormPolicies" } );

		// If the key is absent, no policy is set and no error is raised.
		if( formProperties.containsKey("FormPolicies") )
		{
			Object prop = formProperties.get( "FormPolicies" );
			if( prop == null )
			{
				throw new WcmException( "server.DocumentFormProcessor.NoPolicy",
							"No Form Policy associated with template" );
			}
			Values replyList = (Values)prop;
			// Exactly one policy is loaded, an empty list leaves the policy null, and two or more
			// cannot be resolved and throw.
			if( replyList.size() == 1 )
			{
				Value value = (Value) replyList.get(0);
				Document policyDoc = (Document) value.getValue();
				String formType = ((ReadableMetadataObject)policyDoc).getPropertyStringValue("FormType");
				// The policy's FormType must be exactly "Document", case-sensitive; null or any
				// other value throws with that value filling {0}.
				if( formType == null || formType.equals("Document") == false )
				{
					throw new WcmException( "server.DocumentFormProcessor.invalidPolicyType",
								"Invalid Form Policy Type: {0}",
								formType );
				}
				documentPolicy = new DocumentPolicy();
				// The policy is parsed from the document content and cached so that later calls
				// take the reuse path above.
				documentPolicy.doLoadFromStream( policyDoc.getContent() );
				formState.setDocumentPolicy( documentPolicy );
			}
			else if( replyList.size() > 1 )
			{
				throw new WcmException( "server.DocumentFormProcessor.multiplePolicies",
								"Multiple Polices associated, can not resolve template" );
			}
		}
	}
}
/// onStartPage
///
/// This method is invoked before the jsp page is rendered, here we
/// will load the Form Template object and map its properties into
/// the newly created form.
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public void onStartPage( HttpServletRequest req, HttpServletResponse res ) throws Exception
{
	super.onStartPage( req, res );
	createLocalTemplateSource( formRef.objectStoreName, formRef.objectId );
	// Full setup needs a policy and no inline data source; otherwise only the template's
	// DocumentTitle becomes the form title.
	if( documentPolicy != null && getInlineDataSource() == null )
	{
		// An entry template already held in the form state wins; only when there is none is it
		// resolved from the policy, and with no entry template data in the policy it stays null.
		WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
		if( entryTemplate == null )
		{
			ObjectRef tmpRef = documentPolicy.getEntryTemplateData();
			if( tmpRef != null )
			{
				// The policy may name the entry template as "release" or "current" instead of a
				// document id. That word is replaced by the id of the current major version or the
				// current version of the series in versionId, and the resolved id is written back
				// into tmpRef. Any other value is used as the id as it stands.
				if( tmpRef.objectId.equalsIgnoreCase("release") == true )
				{
					tmpRef.objectId = adp.getCurrentMajorVersionDocID(
								tmpRef.objectStoreName,
								tmpRef.versionId );
				}
				else if( tmpRef.objectId.equalsIgnoreCase("current") == true )
				{
					tmpRef.objectId = adp.getCurrentVersionDocID(
								tmpRef.objectStoreName,
								tmpRef.versionId );
				}
				entryTemplate = loadEntryTemplate( tmpRef );
			}
		}

		// The modifier list is made only once and kept, so render can add read-only modifications
		// to the same list.
		if( modifiers == null )
			modifiers = ((AbstractForm) formState.getForm()).getParameterFactory().createModifierList();

		ObjectRef tmpRef = documentPolicy.getFormTemplateData();
		// The policy is expected to carry form template data; its label, when set, replaces the
		// form title.
		if( tmpRef.objectLabel != null )
		{
			((AbstractForm) formState.getForm()).setTitle( tmpRef.objectLabel );
		}

		//check for a "new" dataRef
		if( dataInstType != null && dataInstType.equalsIgnoreCase("new") == true )
		{
			org.w3c.dom.Document domDoc = formState.getFormManifest().getFormDataContent();
			if( domDoc != null )
			{
				String xmlString = WcmXMLUtil.saveToString( domDoc );

				FormData tmpFormData = new FormData( formState.getForm() );
				tmpFormData.createDataSource( xmlString );
				formState.setFormData( tmpFormData );
			}
		}

		// Without a data document, fields are mapped from the policy and entry template only; with
		// one, its content becomes the data source and its properties are mapped too.
		if( dataRef == null )
		{
			//this is a new document, so map initial props
			doMapFormFields( documentPolicy, entryTemplate );
		}
		else
		{
			createLocalDataSource( dataRef.objectStoreName, dataRef.objectId );
			doMapFormFields( documentPolicy, entryTemplate, dataRef.objectStoreName, dataRef.objectId );
			// Checkout is attempted only in the "normal" state. A VersioningException is checked
			// further: if the current user already holds the checkout, that reservation is reused.
			if( formState.state.equals("normal") )
			{
				String reservationId = null;
				try
				{
					reservationId = adp.doCheckoutDocument( dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT );
				}
				catch( VersioningException ve )
				{
					//check if already checkedout by this user.
					if( adp.isCheckedOutByCurrenUser( dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT ) == true )
					{
						reservationId = adp.getReservationID( dataRef.objectStoreName, dataRef.objectId );
					}
					else
					{
						// Another user holds the document, so render will show the form read-only
						// without a save button, and reservationId stays null.
						formState.state = "checkedout";
					}
				}

				// Stored even when null, as happens when the document is held by another user.
				adp.setWindowProperty( "documentForm.formData.reservationId", reservationId, false );
			}
		}
	}
	else
	{
		//just set the title.
		Hashtable formProperties = adp.getPropertyValue( formRef.objectStoreName,
														formRef.objectId,
														BaseObject.TYPE_DOCUMENT,
														new String[] { "DocumentTitle" } );

		if( formProperties.containsKey("DocumentTitle") )
		{
			String docTitle = (String) formProperties.get("DocumentTitle");
			((AbstractForm) formState.getForm()).setTitle( docTitle );
		}
	}
}
/// startPage
///////////////////////////////////////////////////////////////////////////////////////////////////
public boolean startPage( HttpServletRequest req, HttpServletResponse res ) throws Exception
{
	// Calls the base onStartPage rather than a base startPage, then decides region rendering only
	// from the global form state's policy.
	super.onStartPage( req, res );
	FormState globalFormState = FormState.getGlobalInstance( adp );
	DocumentPolicy globalDocumentPolicy = globalFormState.getDocumentPolicy();
	// Reset on every call, so a missing policy or region type gives false.
	regionRendering = false;
	if( globalDocumentPolicy != null )
	{
		String regionType = globalDocumentPolicy.getRegionType();
		if( regionType != null )
		{
			// The match ignores case, so "Custom" turns region rendering on, while "none" or any
			// other value leaves it off.
			if( regionType.equalsIgnoreCase("default") == true ||
				regionType.equalsIgnoreCase("custom") == true )
			{
				regionRendering = true;
			}
		}
	}
	return regionRendering;
}
/// finishPage
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public void finishPage( HttpServletRequest req, HttpServletResponse res ) throws Exception
{
	// Same sequence as onStartPage, but a missing entry-template reference is tolerated, refused
	// checkout access is handled, and URL parameters are applied last.
	// the template source kept went with the form of the request that made it: make one for this form
	formState.setFormTemplate( formRef.objectStoreName + "." + formRef.objectId, null );
	createLocalTemplateSource( formRef.objectStoreName, formRef.objectId );
	// As in onStartPage, full setup needs a policy and no inline data source, and test mode, which
	// leaves the policy null, only gets the title.
	if( documentPolicy != null && getInlineDataSource() == null )
	{
		WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
		if( entryTemplate == null )
		{
			ObjectRef tmpRef = documentPolicy.getEntryTemplateData();
			if( tmpRef != null )
			{
				if( tmpRef.objectId.equalsIgnoreCase("release") == true )
				{
					tmpRef.objectId = adp.getCurrentMajorVersionDocID(
								tmpRef.objectStoreName,
								tmpRef.versionId );
				}
				else if( tmpRef.objectId.equalsIgnoreCase("current") == true )
				{
					tmpRef.objectId = adp.getCurrentVersionDocID(
								tmpRef.objectStoreName,
								tmpRef.versionId );
				}
				entryTemplate = loadEntryTemplate( tmpRef );
			}
		}

		if( modifiers == null )
			modifiers = ((AbstractForm) formState.getForm()).getParameterFactory().createModifierList();

		ObjectRef tmpRef = documentPolicy.getFormTemplateData();
		if( tmpRef.objectLabel != null )
		{
			((AbstractForm) formState.getForm()).setTitle( tmpRef.objectLabel );
		}

		//check for a "new" dataRef
		if( dataInstType != null && dataInstType.equalsIgnoreCase("new") == true )
		{
			org.w3c.dom.Document domDoc = formState.getFormManifest().getFormDataContent();
			if( domDoc != null )
			{
				String xmlString = WcmXMLUtil.saveToString( domDoc );

				FormData tmpFormData = new FormData( formState.getForm() );
				tmpFormData.createDataSource( xmlString );
				formState.setFormData( tmpFormData );
			}
		}

		if( dataRef == null )
		{
			//this is a new document, so map initial props, unless the form holds the values posted in it
			if( formState.getFormData() == null )
				doMapFormFields( documentPolicy, entryTemplate );
		}
		else
		{
			createLocalDataSource( dataRef.objectStoreName, dataRef.objectId );
			doMapFormFields( documentPolicy, entryTemplate, dataRef.objectStoreName, dataRef.objectId );
			// Beyond the VersioningException path of onStartPage, a refused checkout is checked
			// against the user's access to the data document.
			if( formState.state.equals("normal") )
			{
				String reservationId = null;
				try
				{
					reservationId = adp.doCheckoutDocument( dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT );
				}
				catch( VersioningException ve )
				{
					//check if already checkedout by this user.
					if( adp.isCheckedOutByCurrenUser( dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT ) == true )
					{
						reservationId = adp.getReservationID( dataRef.objectStoreName, dataRef.objectId );
					}
					else
					{
						formState.state = "checkedout";
					}
				}
				catch( InsufficientPermissionException ipe )
				{
					int currentUserAccess = adp.getUserAccess( dataRef.objectStoreName,
																dataRef.objectId,
																BaseObject.TYPE_DOCUMENT,
																true );
					// Both mask bits must be set: an access value of 0x81 gives the "permissions"
					// state, while 0x80 or 0x01 alone throws.
					if( (currentUserAccess & 0x80) == 0x80
						&& (currentUserAccess & 1) == 1)
					{
						// The form still renders, read-only, and reservationId stays null.
						formState.state = "permissions";
					}
					else
					{
						// The original exception is kept as the target, and the return URL closes
						// the window.
						WcmException we = new WcmException("toolkit.DocumentFormProcessor.insufficientPermissions",
															"You do not have access rights to view form data.");

						we.setTargetException( ipe );
						we.setReturnUrl( "javascript:window.close()" );
                        throw we;
					}
				}

				adp.setWindowProperty( "documentForm.formData.reservationId", reservationId, false );
			}
		}
		// Runs only in the full-setup branch, after the data source and field mapping are in
		// place.
		checkUrlParametersForInitialData( req, res );
	}
	else
	{
		//just set the title.
		Hashtable formProperties = adp.getPropertyValue( formRef.objectStoreName,
														formRef.objectId,
														BaseObject.TYPE_DOCUMENT,
														new String[] { "DocumentTitle" } );

		if( formProperties.containsKey("DocumentTitle") )
		{
			String docTitle = (String) formProperties.get("DocumentTitle");
			((AbstractForm) formState.getForm()).setTitle( docTitle );
		}
	}
}
/// render
///
/// This method will render the Form to the page.
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public void render( Writer writer ) throws Exception
{
	// The base render runs before this form's toolbar is built.
	super.render( writer );

	Form			aForm		= formState.getForm();
	InlineToolbarSource source	= null;

	// A new toolbar source is built on each render and attached to the form before it is drawn.
	source = ((AbstractForm) aForm).getSourceFactory().createInlineToolbarSource();

	//configure application buttons
	configureApplicationButtons( source );

	// In "normal" state a save button appears only if one is configured and marked for display.
	if( formState.state.equals("normal") )
	{
		ToolbarButton saveButton = (ToolbarButton) toolbarButtons.get("save");

		if( saveButton != null && saveButton.display == true )
		{
			createToolbarButton( source,
								"save",
								saveButton.label.toString(locale),
								saveButton.tooltip,
								saveButton.icon,
								saveButton.url,
								true,
								null );
		}
	}
	else if( formState.state.equals("test") == false  )
	{
		if( modifiers == null )
			modifiers = ((AbstractForm) aForm).getParameterFactory().createModifierList();

		modifiers.modifyTemplateReadOnly( true );
	}

	Notification notice = createFormNotification( aForm, formState.state );
	HtmlFormParameters params = null;

	// Parameters carry the modifiers only when a list exists, so nothing changes the template in
	// test mode without setup.
	if( modifiers != null )
		params = ((AbstractForm) aForm).getParameterFactory().createHtmlFormParameters( modifiers,
																			notice,
																			resizeWindow );
	else
		params = ((AbstractForm) aForm).getParameterFactory().createHtmlFormParameters( notice,
																			resizeWindow );

	// Add the close button
	ToolbarButton closeButton = (ToolbarButton) toolbarButtons.get("close");

	createToolbarButton( source, "close",
						closeButton.label.toString(locale),
						closeButton.tooltip,
						closeButton.icon,
						closeButton.url,
						false,
						null );

	// Without a policy the toolbar keeps its default location.
	if( documentPolicy != null )
		setToolbarLocation( source, documentPolicy.getToolbarLocation() );

	((AbstractForm) aForm).appendCustomToolbarSource( source );

	if( params != null )
		((AbstractForm) aForm).render( params );
	else
		((AbstractForm) aForm).render();

	source = null;
	// The form is cleared after drawing, so a later request must build a new one, as panelFinish
	// does.
	formState.setForm( null );
}
/// panelSave
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public void panelSave( HttpServletRequest req, HttpServletResponse res) throws Exception
{
	super.panelSave( req, res );
}
/// panelValidate
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public boolean panelValidate() throws Exception
{
	// Returns true whatever the base validation reports.
	super.panelValidate();
	return true;
}
/// panelFinish
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public void panelFinish( HttpServletRequest req, HttpServletResponse res) throws Exception
{
	// Cleared first so the check at the end only sees errors raised while mapping this post.
	exceptions.clear();

	super.panelFinish( req, res );

	// Falls back to the global form state when none is set.
	if( formState == null )
		formState = FormState.getGlobalInstance( adp );

	PostbackParameters pbParams = new PostbackParameters(
												req.getParameter("params") );

	// The posted "params" value carries the form data as an XML string under "data".
	String xmlString = pbParams.getRequiredString("data");
	Form newForm = FormFactory.createForm( req, res, getController() );
	formState.setForm( newForm );

	// The posted XML becomes the data source of a newly created form, which replaces the form in
	// the form state.
	FormData tmpFormData = new FormData( newForm );
	tmpFormData.createDataSource( xmlString );
	formState.setFormData( tmpFormData );

	// The cached template is rebound to the new form and its source rebuilt from the object store
	// id and the template id.
	FormTemplate formTemplate = formState.getFormTemplate( formRef.objectStoreName + "." + formRef.objectId );
	formTemplate.setForm( newForm );
	formTemplate.createTemplateSource( adp.getObjectStoreId( formRef.objectStoreName ), formRef.objectId );

	WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
	// Posted values are mapped back to properties using the cached policy and entry template.
	doMapProperties( formState.getDocumentPolicy(), entryTemplate, tmpFormData );

	// System properties are set only when mapping recorded no exceptions.
	if( exceptions.size() <= 0 )
	{
		setFormDataSystemProperties( formState.getDocumentPolicy(), entryTemplate, null );
	}
}
/// getPageSize
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public PageSize getPageSize() throws Exception
{
	// Null when no template is cached under the "objectStoreName.objectId" key.
	PageSize size = null;
	FormTemplate formTemplate = formState.getFormTemplate( formRef.objectStoreName + "." + formRef.objectId );
	if( formTemplate != null )
	{
		size = formTemplate.getPageSize();
	}
	return size;
}
}//end class DocumentFormProcessor
