/*
 * Lets a user pick either a UNC file path or a web URL as an attachment, then hands the choice
 * back to the page that opened the window. initialize reads the return URL and select-event page
 * parameters, keeping the return URL in a module property so it survives later requests that lack
 * it, and builds the form module plus a link bar whose Assign link submits the form. onStartPage
 * records the browser's user agent, which both the form renderer and onAssign consult to choose
 * between a file upload field and a plain text field. onAssign normalizes the submitted path and
 * redirects through WcmCloseWindow.jsp with a refresh URL carrying type and path. onCancel, also
 * reached from the banner close event, either closes the window or redirects to the return URL.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmMimeFormParser;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmUploadInputStream;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Operation module used to select a file for attachment
 */
public class WcmSelectFileOperation extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsTitle = new WcmString("server.WcmSelectFileOperation.assignFile", "Assign File");
    protected static final WcmString wsType = new WcmString("server.WcmSelectFileOperation.type", "Type");
    protected static final WcmString wsFile = new WcmString("server.WcmSelectFileOperation.file", "File");
    protected static final WcmString wsUNCFile = new WcmString("server.WcmSelectFileOperation.uncFile", "UNC File:");
    protected static final WcmString wsUNCExample = new WcmString("server.WcmSelectFileOperation.uncExample", "(e.g. ''file:\\\\machinename\\share\\dir\\file'')");
    protected static final WcmString wsURLFile = new WcmString("server.WcmSelectFileOperation.urlFile", "URL File:");
    protected static final WcmString wsURLExample = new WcmString("server.WcmSelectFileOperation.urlExample", "(e.g. ''http://www.website.com'')");
	private static final WcmString wsAssignText = new WcmString("server.WcmSelectFileOperation.assignText", "To Assign an attachment, click {0}Assign{1}");
    private static final WcmString wsExitText = new WcmString("server.WcmSelectFileOperation.exitText", "To exit Assign File, click {0}Exit{1}");
    private static final WcmString wsCloseText = new WcmString("server.WcmSelectFileOperation.closeText", "To exit Assign File, click {0}Close{1}");
    
    /**
     * The Assign link's submit URL is built from this name, and the form module's render method
     * writes the same name literally, so the two must stay equal or the link will not submit the
     * form.
     */
    protected static final String FORM_NAME = "WcmFileSelectOperation";
    
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
	private WcmSelectFileModule selectFileModule = new WcmSelectFileModule();
	/**
	 * Taken from the page parameter, or from the stored module property when the parameter is
	 * absent; null means there is no return target, so Cancel closes the window.
	 */
	private String returnUrl;
	private String selectEventName;
	private String selectEventTarget;
	private String selectEventUrl;
	/**
	 * Set in onStartPage and again in onAssign; render reads it without a null check, so rendering
	 * depends on onStartPage having run first in the request.
	 */
	private UserAgent userAgent;

    
    public void initialize() throws Exception
    {
        WcmController controller = getController();
        
        // Subscribe to the closing of the banner
	    subscribeGlobalEvent("BannerClose");

        // check for returnUrl parameter
	    this.returnUrl = controller.getPageParameter("returnUrl");
        // An empty parameter counts as absent, so a blank returnUrl never overwrites the stored
        // one.
        if ( returnUrl != null && returnUrl.length() > 0 )
        {
            // store return url for later also in module 
            setModuleProperty("returnUrl", returnUrl, false);
        }
        else
        {
            // Can still be null if no request ever supplied a returnUrl.
            this.returnUrl = (String) getModuleProperty("returnUrl");
        }
        this.selectEventName = controller.getPageParameter("selectEventName");
        this.selectEventTarget = controller.getPageParameter("selectEventTarget");
        // The page parameter is named selectUrl; onAssign passes it through getPageUrl as the base
        // of the refresh URL.
        this.selectEventUrl = controller.getPageParameter("selectUrl");
        
        // view module
        addModule(this.selectFileModule, "selectFileModule");
        
        // Add the assign text links to the assign document link bar
        String assignUrl = getFormSubmitUrl(FORM_NAME, "Assign", null);
        // The link submits the form with the Assign event, which onAssign handles.
        this.linksBar.addItem(wsAssignText.toString(locale), assignUrl);
        
        // Only the link text differs: Exit when a return URL is known, Close otherwise; both fire
        // Cancel, and onCancel may still close the window if the return URL is not same-site.
        if (returnUrl != null ) 
        {
            this.linksBar.addItem(wsExitText.toString(locale), getEventUrl("Cancel"));
        } 
        else 
        {
            this.linksBar.addItem(wsCloseText.toString(locale), getEventUrl("Cancel"));
        }
        addModule(this.linksBar, "textLinksBar");
        
        
        // Set the initializing mode and the title
        setMode ( 1 );        
        setOperationTitle ( wsTitle );
        
        super.initialize ();
    }
	
    public void onStartPage ( HttpServletRequest request, HttpServletResponse response ) 
		throws Exception
    {
        // Stored per request so the form and onAssign agree on whether the UNC field is an upload
        // field or a text field.
        this.userAgent = UserAgent.getUserAgent(request);
        super.onStartPage(request, response);
        
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);        
    }
    
    /**
     * The Assign link has been clicked.  Assign the selected file and redirect to
     * the WcmCloseWindow.jsp page, which refreshes the selecting page.
     */
    public void onAssign(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        WcmMimeFormParser mfp = new WcmMimeFormParser(request);
    	// The form is posted as multipart/form-data, so parameters come from the MIME parser;
    	// upload fields arrive as WcmUploadInputStream and text fields as String, as the casts
    	// below expect.
    	Map requestParams = mfp.getMimeEncodedParameters(getDataStore());    	
        // Any value other than UNC or URL, including null, leaves filePath null, so the method
        // ends without redirecting.
        String fileType = (String)requestParams.get("inputType");
        String filePath = null;
        
        if ("UNC".equals(fileType))
        {
            userAgent = UserAgent.getUserAgent(request);
            
            // with file input support the field holds an upload stream, otherwise plain text
            if (userAgent.hasInputTypeFileSupport()) 
            {                
                // Only the client-supplied file name is kept and the stream is closed; if the
                // upload is not valid, filePath stays null and the check below throws.
                WcmUploadInputStream uploader = (WcmUploadInputStream) requestParams.get("fileName");
                            
                if (uploader.isValid())
                {
                    filePath = uploader.getFilename();
                    uploader.close();
                }
                
            }
            else
                filePath = (String) requestParams.get("fileName");                

            if (filePath == null || filePath.length() == 0)
                throw new WcmException(locale, "server.WcmFileSelectOperation.specifyUnc", "Please specify a unc file name");       
            
            // Example: the input \\server\share\a.doc becomes file:\\server\share\a.doc, and
            // server\share\a.doc gets the full file:\\ prefix to give the same result; input
            // already starting with file: is kept as is.
            if (!filePath.startsWith("file:"))
            {
                // if the form data has file:\\ now prefix with file: otherwise add file:\\
                
                if (filePath.startsWith("\\")) 
                    filePath = "file:" + filePath;
                else
                    filePath = "file:\\\\" + filePath;
            }
        } 
        else if( "URL".equals(fileType)) 
        {
            filePath = (String) requestParams.get("fileUrl");            
                    
            if ( filePath == null ||  filePath.length() == 0 )
                throw new WcmException(locale, "server.WcmFileSelectOperation.specifyUrl", "Please specify a url address");
            
            if (!filePath.startsWith("http:") && !filePath.startsWith("https:"))
            {
                 // if the form data has http:// now prefix with http: otherwise add http://
                if (filePath.startsWith("//")) 
                    filePath = "http:" + filePath;
                else
                    filePath = "http://" + filePath;
            }
        }                    
       
        // Both are non-null only for the UNC or URL type with a non-empty path, since empty paths
        // have already thrown.
        if ( fileType != null && filePath != null) 
        {
            WcmURLBuilder refreshUrl = new WcmURLBuilder(getPageUrl(this.selectEventUrl, null));
            refreshUrl.addParameter("type", fileType);
            refreshUrl.addParameter("path", WcmEncodingUtil.encodeLabel(filePath));

            if (this.selectEventName != null)
                refreshUrl.addParameter("eventName", this.selectEventName);
            if (this.selectEventTarget != null)
                refreshUrl.addParameter("eventTarget", this.selectEventTarget);
            
            // The close-window page is addressed with the controller's window id encoded into its
            // path.
            WcmURLBuilder url = new WcmURLBuilder(
            		WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
            // The whole refresh URL is URL-encoded into a single parameter so its own query string
            // stays intact inside the outer URL.
            url.addParameter("refreshUrl", URLEncoder.encode(refreshUrl.toString()));

            getController().sendRedirect(url.toString());
        }
    }
    
    /**
     * The Exit link or Close link has been clicked.  
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        // Only relative URLs or http/https URLs naming this request's server are followed;
        // anything else, or a null return URL, closes the window instead.
        if ( returnUrl == null || !isSameSiteUrl(returnUrl, request))
            getController().closeWindow(response);
        else
            getController().sendRedirect(returnUrl);        
    }

    private static boolean isSameSiteUrl(String url, HttpServletRequest request)
    {
        try
        {
            URI uri = new URI(url.trim());
            // No scheme and no authority means a relative reference on the current site.
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return true;
            String scheme = uri.getScheme();
            if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
                return false;
            // A null request or a URL without a host yields false.
            return request != null && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(request.getServerName());
        }
        catch (URISyntaxException ex)
        {
            return false;
        }
    }
	
    /**
     * Handles the BannerClose event by setting the active state to false.
     * @param e close event
     */
    public void onBannerClose(GlobalEvent e ) throws Exception
    {
        // Close the window or go back to the return url
        onCancel(e.request, e.response);
        // onCancel runs first so its close or redirect happens before the module is deactivated.
        setActive(false);
    }
    

    /**
     * Renders the file selection form
     */
    private class WcmSelectFileModule extends WcmUiModule
    {
        /**
         * Radio values UNC and URL and field names fileName and fileUrl are the exact keys and
         * values onAssign reads, so they must change together; UNC is checked by default.
         */
        public void render ( Writer w ) throws Exception	
        {        	
            //==============//
            // render radio 
            //==============//
            w.write("<br>"); 
            w.write("<table align='center' border='0' cellSpacing='1' cellPadding='3' width='100%' >");
            
            w.write("<form enctype='multipart/form-data' name='WcmFileSelectOperation' method='POST' action='" );
            
            // use the action property if set, otherwise the base url
            String url = (String) getModuleProperty("action");
            // An empty action property falls back to the base URL, just as a missing one does.
            if (url != null && !url.equals(""))
            	w.write( url );
            else
            	w.write( getBaseUrl() );
            
            w.write( "'>" );
            // Written inside the form element so these fields are submitted along with the file
            // data.
            w.write(getEventFormFields());
                        
            w.write("<tr height='20'>\n");
            w.write("<th class='wcmFormMainHeader' align='left' width='0%'>&nbsp;</th>\n");
            w.write("<th class='wcmFormMainHeader' align='left' width='0%'>&nbsp;</th>\n");
            w.write("<th class='wcmFormMainHeader' align='left' width='20%'>" + wsType.toString(locale) + "</th>\n");
            w.write("<th class='wcmFormMainHeader' align='left' width='80%'>" + wsFile.toString(locale)+ "</th>\n");
            w.write("</tr>\n");

            // UNC File
            w.write("<tr height='50' class='wcmFormRowOdd'>");            
            w.write("<td align='center'><input type='radio' checked name='inputType' value='UNC'/></td>");
            w.write("<td><img alt='' src='images/type/GenericDocument16.gif' width='16' height='16'></td>");
            w.write("<td>" + wsUNCFile.toString(locale) + "</td>");
            w.write("<td class='wcmFormText'>");
            // Must match the same test in onAssign, which casts the fileName value to an upload
            // stream or a String depending on it.
            if (userAgent.hasInputTypeFileSupport()) 
            	w.write("<input type='file' size='53' name='fileName'/>");
            else
            	w.write("<input type='text' size='53' name='fileName'/>");           
            w.write("<br>" + wsUNCExample.toString(locale) + "</td>");
            w.write("</tr>\n");
            
            // URL File
            w.write("<tr height='50' class='wcmFormRowEven'>\n");         
            w.write("<td align='center'><input type='radio' name='inputType' value='URL'/></td>\n");            
            w.write("<td><img alt='' src='images/type/ExternalReference16.gif' width='16' height='16'></td>\n");
            w.write("<td>" + wsURLFile.toString(locale) + "</td>");            
            w.write("<td class='wcmFormText'><input type='text' size='53' name='fileUrl'/><br>" + wsURLExample.toString(locale) + "</td>");
            w.write("</tr>\n");
            
            w.write("</form>");
            
            w.write("</table>");

            
            //====================//            
            // Render bottom table
            //====================//
            
            w.write ( "<table border='0' cellspacing='0' cellpadding='0' width='100%'>\n" );              
            w.write ( "<tr>\n" );                  
            w.write ( "<td class='wcmFormMainHeader'><img src='images/web/common/Spacer.gif' alt='' width='1' height='3'></td>\n" );
            w.write ( "</tr>\n" );
            w.write ( "</table>\n" );
        }
    }
}
