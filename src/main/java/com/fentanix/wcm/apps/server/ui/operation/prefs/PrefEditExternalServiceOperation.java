/*
 * Builds a popup form for adding or editing one external reference service object kept in the data
 * store, and writes the submitted values back into that object. initialize looks up the object
 * under the "key" page parameter, picks the title from the "add" parameter, and registers the
 * nested rendering module together with an Accept/Close link bar. Accept submits the form to the
 * module's Save event. render reads the shared itemState to fill text boxes, list boxes and four
 * parameter label/hint rows, turning null strings into "" first. onSave reads the fields back,
 * copies them onto itemState, and redirects to the "returnUrl" page parameter once it is checked
 * to name this server.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmReferenceService;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefEditExternalServiceOperation extends WcmWorkplaceLayoutModule 
{
	//
	//	String constants
	//
	private static final WcmString wsYes = new WcmString("server.PrefEditExternalServiceOperation.yes","Yes");
	private static final WcmString wsNo = new WcmString("server.PrefEditExternalServiceOperation.no","No");
	private static final WcmString wsServiceName = new WcmString("server.PrefEditExternalServiceOperation.refServiceName","Service Display Name");
	private static final WcmString wsReferenceMimeType = new WcmString("server.PrefEditExternalServiceOperation.refMimeType",
		"Referenced Content Type\n(e.g. application/x-filenet-external-abc)");
	private static final WcmString wsParamURL = new WcmString("server.PrefEditExternalServiceOperation.paramURL","Parameterized URI (?<query>)");
	private static final WcmString wsParamURLExample = new WcmString("server.PrefEditExternalServiceOperation.paramURLexample", "(e.g. ?libraryName={0})");
	private static final WcmString wsVisible = new WcmString("server.PrefEditExternalServiceOperation.visible","Show on Select File page");
	private static final WcmString wsShow = new WcmString("server.PrefEditExternalServiceOperation.show", "Show");
	private static final WcmString wsHide = new WcmString("server.PrefEditExternalServiceOperation.hide", "Hide");
	private static final WcmString wsLocation = new WcmString("server.PrefEditExternalServiceOperation.location","Service Location for Redirect");
	private static final WcmString wsParamLabel = new WcmString("server.PrefEditExternalServiceOperation.paramLabel", "Parameter '{'{0}'}' display name");
	private static final WcmString wsParamHint = new WcmString("server.PrefEditExternalServiceOperation.paramHint", "Optional format hint for '{'{0}'}'");
	private static final WcmString wsRefServiceSettings = new WcmString("server.PrefEditExternalServiceOperation.settings", 
		"External Reference Service Settings");
	private static final WcmString wsGeneralInformation = new WcmString("server.PrefEditExternalServiceOperation.generalInformation", 
		"General Information");
	private static final WcmString wsURIInformation = new WcmString("server.PrefEditExternalServiceOperation.uriInformation", 
		"URI Information (RFC 2396 - e.g. <scheme>:<abs_paths>?<query>)");
	private static final WcmString wsURIScheme = new WcmString("server.PrefEditExternalServiceOperation.uriScheme",
		"URI <scheme>:<abs_path>\n(e.g. filenet:/is)");	
	private static final WcmString wsParamLabelExample = new WcmString("server.PrefEditExternalServiceOperation.paramLabelExample",
		"\n(e.g. Library Name)");	
	private static final WcmString wsParamHintExample = new WcmString("server.PrefEditExternalServiceOperation.paramHintExample",
	"\nExample: e.g. atlas");
	private static final WcmString wsUseToken = new WcmString("server.PrefEditExternalServiceOperation.useToken",
		"Requires Token");
	private static final WcmString wsAccept = new WcmString("server.PrefEditExternalServiceOperation.accept", "{0}Accept{1}");
	private static final WcmString wsClose = new WcmString("server.PrefEditExternalServiceOperation.close", "{0}Close{1}");
	private static final WcmString wsPageTitleModify = new WcmString("server.PrefEditExternalServiceOperation.modifyTitle","Modify External Service");
	private static final WcmString wsPageTitleAddNew = new WcmString("server.PrefEditExternalServiceOperation.addNewTitle","Add External Service");
	private static final WcmString wsIncludeRedirectFlag = new WcmString("server.PrefEditExternalServiceOperation.includeRedirectFlag",
		"Include Redirect Flag");
	/**
	 * The service being edited, shared by initialize and the nested module: render reads it and
	 * may replace null fields with "", and onSave writes the submitted values into this same
	 * reference.
	 */
	private WcmReferenceService itemState;
	
	
	/** 
	 *	initialize method for the external service add/edit page
	 */
	public void initialize() throws Exception
	{
		WcmController controller = getController();
		WcmDataStore ds = getDataStore();
		// The data store value under this key must be a WcmReferenceService, or the cast on the
		// next step fails.
		String key = controller.getPageParameter("key");
		
		// retrieve the service being edited from the data store
		itemState = (WcmReferenceService)ds.getValue(key);
		
		// create our external rendering objects
		WcmTextLinksBar buttons = new WcmTextLinksBar();

		// layout mode for the popup window
		setMode( OPERATION_MODE);
		// set the title dependent on whether working with a new or existing service
		String add = controller.getPageParameter("add");
		// Only the exact text "true" selects the add title; any other value, such as "false",
		// gives the modify title. The parameter must be present, since equals is called on it.
		if( add.equals("true")) {
				// set this text throughout the operation
			setOperationTitle(wsPageTitleAddNew);
		} else {
				// set this different text throughout the operation
			setOperationTitle(wsPageTitleModify);
		}

		// create our internally defined objects
		RenderingModule renderingModule = new RenderingModule();
		// add all the modules to our page
		addModule( renderingModule, "renderingModule");
		addModule( buttons, "buttons");
		// Both modules are added before registration, and registration comes before the Save URL
		// is built from the rendering module below.
		registerAddedModules();

		// add dynamic links using the "add link" method
		String saveEvent = renderingModule.getFormSubmitUrl(renderingModule.getFormName(), "Save", null); 
		// Accept submits the rendering module's form with the event "Save", which onSave handles.
		buttons.addItem( PrefEditExternalServiceOperation.wsAccept, saveEvent);
		// Close only closes the popup window; nothing is submitted, so itemState receives no form
		// values.
		buttons.addItem( PrefEditExternalServiceOperation.wsClose, "javascript: window.close();" );
		
		// call super call
		super.initialize();
	}
	
	/** The RenderingModule is a nested class that renders the operation's form.	*/
	public class RenderingModule extends WcmUiModule
	{	
		/**  render the HTML page */
		public void render( Writer w) throws Exception
		{
			// Opens the form that every row below belongs to; the literal closing tag at the end
			// of render closes it, and each input posts as a request parameter.
			w.write( this.getEventFormTag(null));
			
			// A single setting object draws every row; the description, value and field name are
			// set again before each render call.
			WcmPreferenceSetting s = new WcmPreferenceSetting(locale);
			s.setRenderDefaultsColumn(false);
			
			s.renderMainHeader( w, wsRefServiceSettings);		
			s.renderStartTable(w);
			s.renderSubHeader( w, PrefEditExternalServiceOperation.wsGeneralInformation);			
			
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsServiceName);
			// The name is a localized label; only the text for the current locale is shown, and
			// onSave replaces only that locale's entry.
			s.setTextBoxValue( itemState.getName().getResource(locale));
			s.setInputFieldName( "name");
			s.render(w);
			
			// Null is replaced on the shared object itself, not just for display, so the empty
			// string stays on itemState even if the popup is closed without saving.
			if( itemState.getLocation() == null)
			{
				itemState.setLocation( "");
			}
			
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsLocation);
			s.setTextBoxValue( itemState.getLocation());
			s.setInputFieldName( "location");
			s.render(w);
			
			if( itemState.getMimeType() == null)
			{
				itemState.setMimeType( "");
			}
			
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsReferenceMimeType); 
			s.setTextBoxValue( itemState.getMimeType());
			s.setInputFieldName( "mimeType");
			s.render(w);
			
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsVisible);
			// The option values "true" and "false" are the exact strings onSave compares against
			// when it rebuilds the boolean.
			s.addListBoxItem( PrefEditExternalServiceOperation.wsShow, "true");
			s.addListBoxItem( PrefEditExternalServiceOperation.wsHide, "false"); 
			s.setSelectedListBoxItem( itemState.isVisible());
			s.setInputFieldName( "visible");
			s.render(w);
			
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsUseToken);
			s.addListBoxItem( PrefEditExternalServiceOperation.wsYes, "true");
			s.addListBoxItem( PrefEditExternalServiceOperation.wsNo, "false"); 
			s.setSelectedListBoxItem( itemState.getUseToken());
			s.setInputFieldName( "useToken");
			s.render(w);					
			
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsIncludeRedirectFlag);
			s.addListBoxItem( PrefEditExternalServiceOperation.wsYes, "true");
			s.addListBoxItem( PrefEditExternalServiceOperation.wsNo, "false"); 
			s.setSelectedListBoxItem( itemState.getIncludeRedirectFlag());
			s.setInputFieldName( "includeRedirectFlag");
			s.render(w);								
			
			s.renderSubHeader( w, PrefEditExternalServiceOperation.wsURIInformation);					
			
			if( itemState.getURI() == null)
			{
				itemState.setURI( "");
			}
			
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsURIScheme);
			s.setTextBoxValue( itemState.getURI());
			s.setInputFieldName( "uri");
			s.render(w);			
			
			if( itemState.getURLFormatString() == null)
			{
				itemState.setURLFormatString( "");
			}
			
			// The description joins the label and its example with a newline, giving for instance
			// "Parameterized URI (?<query>)" on one line and "(e.g. ?libraryName={0})" under it.
			s.setDescriptionColumnText( PrefEditExternalServiceOperation.wsParamURL.toString( locale) +
				"\n" + PrefEditExternalServiceOperation.wsParamURLExample.toString(locale));
			s.setTextBoxValue( itemState.getURLFormatString());
			s.setRenderTextArea(true); 
			s.setInputFieldName( "url");
			s.render(w);		
			
			// Labels and hints for up to four parameters
			PrefsLabel[] params = itemState.getParameterLabels();
			PrefsLabel[] hints = itemState.getParameterHints();
			// Exactly four rows are drawn, so both arrays must hold at least four entries; a null
			// entry shows as a blank box through a temporary PrefsLabel.
			for( int i=0; i < 4; i++)
			{
				String currentNumber = Integer.toString(i);
				// Label for param i 
				String sText = PrefEditExternalServiceOperation.wsParamLabel.toString( locale, currentNumber) + 
				  ((i == 0) ? PrefEditExternalServiceOperation.wsParamLabelExample.toString( locale) : "");
				s.setDescriptionColumnText( sText);
				PrefsLabel value = params[i];
				if( value == null)
				{
				  // The placeholder is used only for display and is not put back into the array.
				  value = new PrefsLabel();
				}
				String paramLabel = value.getResource( locale);
				if( paramLabel == null)
				{
				  paramLabel = "";
				}
				s.setTextBoxValue( paramLabel);
				// Field names run from param0 to param3 (and hint0 to hint3 below), the same names
				// onSave's loops read back.
				s.setInputFieldName( "param" + i);
				s.render(w);
				// Hint for param i
				sText = PrefEditExternalServiceOperation.wsParamHint.toString( locale, currentNumber) + 
				  ((i == 0) ? PrefEditExternalServiceOperation.wsParamHintExample.toString( locale) : "");
				s.setDescriptionColumnText( sText);
				value = hints[i];
				if( value == null)
				{
				  value = new PrefsLabel();
				}
				String paramHint = value.getResource( locale);
				if( paramHint == null)
				{
				  paramHint = "";
				}
				s.setTextBoxValue( paramHint);
				s.setInputFieldName( "hint" + i);
				s.render(w);
			} 
			// end of loop through parameter labels and hints   
				
			s.renderEndTable(w);
			w.write( "</form>\n");
		} // end of render method        


                 
		/** return the name of our form, used for building URLs to submit to this form */
		public String getFormName() { return "contentServicesForm"; }
		
		/** event handler for the "Accept" button */
		public void onSave( HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			// All five text fields are read before anything is written, so a missing field throws
			// and leaves itemState unchanged. An empty string still counts as present.
			String sName = getRequiredParameter( request, "name", PrefEditExternalServiceOperation.wsServiceName);
			String sLocation = getRequiredParameter( request, "location", PrefEditExternalServiceOperation.wsLocation);
			String sParamURL = getRequiredParameter( request, "url", PrefEditExternalServiceOperation.wsParamURL);
			String sMimeType = getRequiredParameter( request, "mimeType", PrefEditExternalServiceOperation.wsReferenceMimeType);
			String sURI = getRequiredParameter( request, "uri", PrefEditExternalServiceOperation.wsURIScheme);
			// The list boxes are not required: a missing value, or anything other than "true",
			// gives false.
			String sVisible = request.getParameter( "visible");
			boolean bVisible = (sVisible != null) && sVisible.equals( "true");
			String sUseToken = request.getParameter( "useToken");
			boolean bUseToken = (sUseToken != null) && sUseToken.equals( "true");			
			String sIncludeRedirectFlag = request.getParameter( "includeRedirectFlag");
			boolean bIncludeRedirectFlag = (sIncludeRedirectFlag != null) && sIncludeRedirectFlag.equals( "true");			
			
			PrefsLabel nameLabel = itemState.getName();
			PrefsLabel[] params = itemState.getParameterLabels();
			PrefsLabel[] hints = itemState.getParameterHints();  
			// Writes into the existing PrefsLabel objects held by itemState, for the current
			// locale only; a missing param field sets that entry to "".
			for( int i=0; i < 4; i++)
			{   
			  String value = request.getParameter( "param" + i);
			  if( value == null)
			  {
			  	value = "";
			  }
			  params[i].setResource( locale, value);
			}   
			for( int i=0; i < 4; i++)
			{
			  String value = request.getParameter( "hint" + i);
			  if( value == null)
			  {
			  	value = "";
			  }
			  hints[i].setResource( locale, value);
			} 
			// Only the current locale's text of the name label is replaced; texts for other
			// locales stay as they were.
			nameLabel.setResource( locale, sName);
			itemState.setVisible(bVisible);
			itemState.setUseToken(bUseToken);
			itemState.setIncludeRedirectFlag(bIncludeRedirectFlag);
			itemState.setLocation( sLocation);
			itemState.setURLFormatString( sParamURL);
			itemState.setMimeType( sMimeType);   
			itemState.setURI( sURI);
		       
			// redirect to return URL
			WcmController controller = getController();
			// The redirect target comes from the page parameters, and checkReturnUrl throws rather
			// than redirect to another host.
			String returnURL = controller.getPageParameter("returnUrl");
			controller.sendRedirect(checkReturnUrl( request, returnURL));
		}
		
		// the return URL must point to this server
		private String checkReturnUrl( HttpServletRequest request, String url) throws Exception
		{
			// A null URL passes through unchanged. A relative URL with no authority passes, such
			// as "page.jsp" or "/app/x", unless it starts with "//", which is rejected.
			// A URL that has a scheme or an authority must name a host
			// equal, ignoring case, to request.getServerName(). For example, "//otherhost/x" is
			// rejected, and "javascript:x" is rejected because its host is null. The port is not
			// compared. Only the parsed copy is trimmed; the untrimmed string is returned. A
			// malformed URL throws URISyntaxException.
			if( url != null)
			{
				URI uri = new URI( url.trim());
				String host = uri.getHost();
				if( (uri.isAbsolute() || uri.getRawAuthority() != null ||
					url.trim().startsWith( "//")) &&
					(host == null || !host.equalsIgnoreCase( request.getServerName())))
				{
					throw new WcmException( locale, "server.PrefEditExternalServiceOperation.invalidReturnUrl",
						"The return URL {0} is not valid.", url);
				}
			}
			return url;
		}
		
		// form data required that the form return all information required
		private String getRequiredParameter( HttpServletRequest request, String key,
			WcmString parameterName) throws Exception
		{  
			// Only a missing parameter (null) fails here, with a message naming the field's
			// localized label; a blank value is returned as it is.
			String value = request.getParameter(key);
			if( value == null)
			{
				throw new WcmException( locale, "server.WcmPrefContentServicesInfoPage.missingParameter",
					"Field {0} is required.", parameterName.toString(locale));
			}
			return (value);
		}
	}     
}
