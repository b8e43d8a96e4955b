package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Popup page that registers or edits one WcmSitePrefs.Palette held in the data store under "key".
 * The AddFile and RemoveFile events change its file list in place. Save stores the name and
 * version and redirects to "returnUrl".
 */
public class PrefEditPaletteOperation extends WcmWorkplaceLayoutModule 
{
	//
	//	String constants
	//
	private static final WcmString wsRegistredPalettes = new WcmString("server.PrefEditPaletteOperation.registredPaletteSettings", 
		"Palette Settings");
	private static final WcmString wsAddNewFile = new WcmString("server.PrefEditPaletteOperation.addNewFile",
		"Add new palette file");
	private static final WcmString wsRemoveFile = new WcmString("server.PrefEditPaletteOperation.remove",
		"remove");
	private static final WcmString wsNoFilesConfigured = new WcmString("server.PrefEditPaletteOperation.noFilesConfigured",
		"No files configurd");
	private static final WcmString wsAccept = new WcmString("server.PrefEditPaletteOperation.accept", "{0}Accept{1}");
	private static final WcmString wsClose = new WcmString("server.PrefEditPaletteOperation.close", "{0}Close{1}");
	private static final WcmString wsFileName = new WcmString("server.PrefEditPaletteOperation.fileName","File Name");
	private static final WcmString wsFileVersion = new WcmString("server.PrefEditPaletteOperation.jarFileVersion",
		"JAR File Version \n(e.g. 1.0.0.0, 3.0.4.56, etc.)");	
	private static final WcmString wsPageTitleModify = new WcmString("server.PrefEditPaletteOperation.modifyTitle","Modify Registered Palette");
	private static final WcmString wsPageTitleAddNew = new WcmString("server.PrefEditPaletteOperation.addNewTitle","Register Palette");
	private WcmSitePrefs.Palette itemState;
	
	
	/** 
	 *	initialize method for the palette add/edit page
	 */
	public void initialize() throws Exception
	{
		WcmController controller = getController();
		WcmDataStore ds = getDataStore();
		String key = controller.getPageParameter("key");
		
		// retrieve the palette being edited from the data store
		itemState = (WcmSitePrefs.Palette)ds.getValue(key);
		
		// create our external rendering objects
		WcmTextLinksBar buttons = new WcmTextLinksBar();

		// layout mode for the popup window
		setMode( OPERATION_MODE);
		// set the title dependent on whether working with a new or existing palette
		String add = controller.getPageParameter("add");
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
		registerAddedModules();

		// add dynamic links using the "add link" method
		String saveEvent = renderingModule.getFormSubmitUrl(renderingModule.getFormName(), "Save", null); 
		buttons.addItem( PrefEditPaletteOperation.wsAccept, saveEvent);
		buttons.addItem( PrefEditPaletteOperation.wsClose, "javascript: window.close();" );
		
		// call super call
		super.initialize();
	}
	
	
	/**	The RenderingModule is a nested class that renders the operation's form.	*/
	public class RenderingModule extends WcmUiModule
	{
		/**  render the HTML page */
		public void render( Writer w) throws Exception
		{
			w.write( this.getEventFormTag(null));
			
			WcmPreferenceSetting s = new WcmPreferenceSetting(locale);
			s.setRenderDefaultsColumn(false);
			
			s.renderSpacer(w); 
			// add new header for registered palettes
			s.renderMainHeader( w, PrefEditPaletteOperation.wsRegistredPalettes);
			s.renderStartTable(w);
			
			// A null value is replaced by "" on the stored palette, not only for display.
			if( itemState.getFileName() == null)
			{
				itemState.setFileName( "");
			}
			
			s.setDescriptionColumnText( PrefEditPaletteOperation.wsFileName);
			s.setTextBoxValue( itemState.getFileName());
			s.setInputFieldName( "fileName");
			s.render(w);
			
			if( itemState.getFileVersion() == null)
			{
				itemState.setFileVersion( "");
			}
			
			s.setDescriptionColumnText( PrefEditPaletteOperation.wsFileVersion);
			s.setTextBoxValue( itemState.getFileVersion());
			s.setInputFieldName( "fileVersion");
			s.render(w);
			
			// write out the row to add a new file			
			String selectURL = getEventUrl( "AddFile");
			
			// The popup receives the URL-encoded "AddFile" event URL as selectUrl. onAddFile reads
			// the added file from the hidden newFile field.
			WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/AddPalleteFile.jsp");
			url.addParameter( "selectUrl", WcmEncodingUtil.encodeURL(selectURL));
			url.addParameter( "windowIdMode", "CREATE_POPUP");
			
			String windowURL = url.toString();
			
			String sURL = "createNewWindow('" + windowURL + "', 'addFile', " +
				"'no', 'no', 'yes', 'yes', 500, 230, 'center', 'middle', 'yes')";
			
			// Write out the link that opens the add file popup
			w.write( "<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='25%'>");
			// Returning false stops the browser from following href '#'.
			w.write( "<a class='wcmFormLink' onclick=\"" + sURL + ";return false;\" " +
				"href='#'>" + PrefEditPaletteOperation.wsAddNewFile.toString(locale) +
				 "</a>");
			w.write( "</td>\n");
			//  List the configured files with remove links
			w.write( "<td colspan='2' class='wcmPrefsRow' width='50%'>");
			// A null list is stored back as an empty array. onAddFile and onRemoveFile pass
			// getFiles to Arrays.asList, which fails on a null array.
			String[] files = itemState.getFiles();
			if( files == null)
			{
				files = new String[0];
				itemState.setFiles(files);
			}	
			for( int i=0; i < files.length; i++)
			{
				String v = files[i];
				// Null entries are skipped but still count in i. Each remove link therefore
				// carries the entry's position in the full array, as onRemoveFile expects.
				if(v != null)
				{ 
					String evt = getFormSubmitUrl( getFormName(), "RemoveFile", "n="+i);
					// File names are written as raw HTML, so they are escaped first.
					w.write(escapeHtml(v));
					w.write( " <a href=\"" + evt + "\" class='wcmFormLink'>" + PrefEditPaletteOperation.wsRemoveFile.toString(locale) + "</a>");
					w.write("<br>\n ");
				}
			} 
			// Checks the length, not the printed entries. An array holding only nulls shows
			// neither files nor this message.
			if( files.length == 0)   
			{
				w.write(PrefEditPaletteOperation.wsNoFilesConfigured.toString(locale));          
			}     
			w.write("<input type='hidden' id='newFile' name='newFile'>");  
			w.write("</td>\n");  
			w.write("</tr>\n");     
			
			s.renderEndTable(w);
			w.write( "</form>\n"); 
		} // end of render method     


		// escape text for safe output as HTML content
		private String escapeHtml( String text)
		{
			StringBuffer sb = new StringBuffer();
			// Replaces the five HTML-special characters; for example "a<b" becomes "a&lt;b". A
			// null text throws.
			for( int i=0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				switch( c)
				{
					case '<': sb.append( "&lt;"); break;
					case '>': sb.append( "&gt;"); break;
					case '&': sb.append( "&amp;"); break;
					case '"': sb.append( "&quot;"); break;
					case '\'': sb.append( "&#39;"); break;
					default: sb.append( c);
				}
			}
			return sb.toString();
		}


		/**
		 * getFormData runs first, so name and version edits survive the event. A missing required
		 * field throws before the list changes. An absent newFile appends a null entry, which
		 * render skips.
		 */
		public void onAddFile( HttpServletRequest request, HttpServletResponse responce) throws Exception
		{	
		    // store the current form fields in the item state
			getFormData(request);
			// hidden field contains info to add to Files array
			List currentFiles = new ArrayList( Arrays.asList( itemState.getFiles()));
			String added = request.getParameter( "newFile");
			currentFiles.add( added);
			String[] files = new String[currentFiles.size()];
			currentFiles.toArray( files);
			itemState.setFiles( files);
		} 


		public void onRemoveFile( HttpServletRequest request, HttpServletResponse responce) throws Exception
		{  
		    // store the current form fields in the item state
			getFormData(request);
			List currentFiles = new ArrayList( Arrays.asList( itemState.getFiles()));
			// "n" is the index from the remove link. A missing or non-numeric value throws
			// NumberFormatException. An out-of-range value throws IndexOutOfBoundsException.
			int removed = Integer.parseInt( request.getParameter("n")); 
			// removed is an int, so this removes by position, not by value.
			currentFiles.remove( removed);
			String[] files = new String[currentFiles.size()];
			currentFiles.toArray( files);
			itemState.setFiles( files);
		}


		/** return the name of our form, used for building URLs to submit to this form */
		public String getFormName() { return "processDesignerPalletsForm"; }
		
		
		/**	event handler for the "Accept" button */
		public void onSave( HttpServletRequest request, HttpServletResponse response) throws Exception
		{  
			// Only the name and version are copied here; the file list was already updated by the
			// AddFile and RemoveFile events.
			getFormData(request);  
			
			// redirect to the return URL
			WcmController controller = getController();
			String returnURL = controller.getPageParameter("returnUrl");
			controller.sendRedirect(checkReturnUrl( request, returnURL));
		}
		
		// the return URL must point to this server
		private String checkReturnUrl( HttpServletRequest request, String url) throws Exception
		{
			if( url != null)
			{
				URI uri = new URI( url.trim());
				String host = uri.getHost();
				if( (uri.isAbsolute() || uri.getRawAuthority() != null ||
					url.trim().startsWith( "//")) &&
					(host == null || !host.equalsIgnoreCase( request.getServerName())))
				{
					throw new WcmException( locale, "server.PrefEditPaletteOperation.invalidReturnUrl",
						"The return URL {0} is not valid.", url);
				}
			}
			return url;
		}

		
		/**
		 * Both fields are read before either is stored, so a missing one leaves the palette
		 * unchanged.
		 */
		private void getFormData( HttpServletRequest request) throws Exception
		{	
			String sFileName = getRequiredParameter( request, "fileName", PrefEditPaletteOperation.wsFileName);
			String sFileVersion = getRequiredParameter( request, "fileVersion", PrefEditPaletteOperation.wsFileVersion);
			itemState.setFileName( sFileName);
			itemState.setFileVersion( sFileVersion);
		}  
		
		// form data required that the form return all information required  
		private String getRequiredParameter( HttpServletRequest request, String key,
			WcmString parameterName) throws Exception
		{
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
