package com.fentanix.wcm.apps.server.ui.filemanagement;

import com.fentanix.wcm.apps.server.util.filemanagement.FileManagementUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This is an abstract module that supports file tracking.
* <p>
* Classes derived from this class must provide implementations
* for the abstract methods.
*/
public abstract class FileManagementModule extends WcmUiModule {
    /**
     * This is the session key for the flag that onControlNotLoaded stores. Its presence alone
     * marks that a decision was recorded.
     */
    private static final String FILE_TRACKING_CONTROL_LOAD_STATUS_KEY_NAME = "FileTrackingControlLoadStatusKey";

    // public constants
    public static final String BODY_ONLOAD_FUNCTION_NAME = "onBodyLoadInitializeFileTracking";
    public static final String INIITIALIZE_PAGE_FUNCTION_NAME = "initializePage";
    public static final String ON_FINISHED_EVENT_NAME = "FinishedActiveX";

    private String commandXML;
    private String descriptorXML;
    private String displayXML;
    private String trackingXML;
    private String managementXML;
    private String finishUrl;

    protected WcmController controller;
    protected FileManagementUtil.FileControl fileControl;

    // determines whether or not file tracking is required
    public static boolean useFileTracking( WcmDataStore dataStore, WcmSitePrefs sitePrefs, WcmController controller ) throws Exception
    {
        // The session flag can only turn tracking off. A stored false skips all further checks and
        // returns false. A stored true, or no flag at all, still goes through the SSO, site
        // preference and ActiveX checks on every call. For example, on a first request with no
        // flag, site tracking enabled, an ActiveX browser and no SSO filter, the result is true.
        // After onControlNotLoaded stores false, the result is false for the rest of the session.
        UserAgent userAgent = controller.getUserAgent();

        // file tracking capability is stored with the user session
        boolean isEnabled = true;

        // If the file tracking attribute has been stored in the user session, it decides whether
        // file tracking may be used.  The SSO, site preference and platform checks are performed
        // each time and are not stored in the session.
        if (existsFileTrackingAttribute(dataStore) == true)
        {
            // file tracking flag has been previously stored in the user session
            isEnabled = getFileTrackingAttribute(dataStore);
        }
        // else this is the first time file tracking has been checked for this user session

        // need to check if file tracking is currently enabled
        if (isEnabled)
        {   
            // file tracking is enabled
            if (controller.isSSOFilterConfigured())
            {
                // file tracking does not support SSO authentication
                isEnabled = false;
            }
            else
            {
                // check the site preferences and browser support
                isEnabled = useFileTracking(sitePrefs, userAgent);
            }
		}        

        return isEnabled;
    }

    // determines whether file tracking is enabled for the site and supported by the browser
    private static boolean useFileTracking( WcmSitePrefs sitePrefs, UserAgent userAgent) throws Exception
    {
        // Both conditions must hold, and the browser check is skipped when the site preference is
        // off.
        return isEnabledSiteFileTracking(sitePrefs) && isSupportedFileTrackingPlatform(userAgent);
    }
    
    // determines whether file tracking is enabled in the workplace site preferences
    private static boolean isEnabledSiteFileTracking( WcmSitePrefs sitePrefs ) 
    { 
        return sitePrefs.getEnableFileTracking();
    }

    // determines whether the browser is supported for file tracking
    private static boolean isSupportedFileTrackingPlatform( UserAgent userAgent ) 
    {
        return userAgent.hasActiveXSupport();
    }

    // determines if the file tracking flag exists in the user session
    private static boolean existsFileTrackingAttribute(WcmDataStore dataStore) throws Exception
    {
        // Presence, not value, is tested here, so a stored false counts as existing.
        boolean bExists = (dataStore.getValue(FILE_TRACKING_CONTROL_LOAD_STATUS_KEY_NAME) != null);

        return bExists;
    }

    // used to store the file tracking attribute in the user session
    private static void setFileTrackingAttribute(WcmDataStore dataStore, boolean bEnable) throws Exception
    {
        // store the file tracking attribute
        Boolean newValue = bEnable ? Boolean.TRUE : Boolean.FALSE;
        Boolean previousValue = (Boolean) dataStore.setValue(FILE_TRACKING_CONTROL_LOAD_STATUS_KEY_NAME, newValue);
    }

    // returns the file tracking attribute for the user session
    private static boolean getFileTrackingAttribute(WcmDataStore dataStore) throws Exception
    {
        // get the file tracking attribute
        Boolean value = (Boolean) dataStore.getValue(FILE_TRACKING_CONTROL_LOAD_STATUS_KEY_NAME, Boolean.FALSE);

        // This falls back to false when the key is absent, although useFileTracking reads it only
        // after existsFileTrackingAttribute has found it.
        return value.booleanValue();
    }

    /**
    * Performs module initialization.
    * @throws Exception on error
    */
    public void initialize() throws Exception {
        // The controller is cached after the base initialize. Subclasses must call this before
        // reading page parameters through controller.
        super.initialize();

        // save a reference to the controller
        controller = getController();

        // add the javascript file
        WcmHeaderModuleInterface hmi = controller.getHeaderModule();
        hmi.addJsFile("js/FileManagement.js");
    }

    /**
    * Performs "on start page" post processing.
    * @param request the servlet request
    * @param response the servlet response
    * @throws Exception on error
    */
    public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception {
        // Base start-page handling runs first. The file control must be built before
        // getDisplayXML, which receives it. The command XML is built as secured when the request
        // scheme is "https", compared case-insensitively.
        super.onStartPage( request, response );

        // initialize the file control
        fileControl = initializeFileControl();

        // get the descriptor XML
        descriptorXML = getDescriptorXML();

        // initialize the command XML
        commandXML = getCommandXML(request.getScheme().equalsIgnoreCase("https"));

        // initialize the tracking XML
        trackingXML = getFileTrackingXML();

        // initialize the management XML
        managementXML = getFileManagementXML();

        // initialize the displayXML
        displayXML = getDisplayXML(fileControl);
    }

    /**
    * Generates output specific to this module.
    * @param w the writer to which content is added
    * @throws Exception on error
    */
    public void render( Writer w ) throws Exception {
        // render the control table
        if (fileControl != null) {
            // With no file control the button table is left out, but the tracker object below is
            // still written.
            w.write(fileControl.getHTML());
        }

        w.write("<br>");

        // render the ActiveX object tags
        w.write( "<object id=\"WorkplaceFileTracker\" classid=\"clsid:32B1A927-13B4-4853-8243-5235E8131BDB\" standby=\"Loading Workplace File Tracker...\" VIEWASTEXT>");
        w.write( "<param AutoSize VALUE=\"0\">" );
        // Each XML value sits inside a double-quoted attribute, which is why it is HTML-encoded. A
        // null XML leaves the attribute empty.
        w.write( "<param name=\"ModeDescriptorXml\" value=\"" );
        if( descriptorXML != null )
            w.write( WcmEncodingUtil.encodeHTML( descriptorXML ) );
        w.write( "\"/>" );
        w.write( "<param name=\"CommandPropertiesXml\" value=\"" );
        if( commandXML != null )
            w.write( WcmEncodingUtil.encodeHTML( commandXML ) );
        w.write( "\"/>" );
        w.write( "<param name=\"DisplayPropertiesXml\" value=\"" );
        if( displayXML != null )
            w.write( WcmEncodingUtil.encodeHTML( displayXML ) );
        w.write( "\"/>" );
        w.write( "<param name=\"FileTrackingPropertiesXml\" value=\"" );
        if( trackingXML != null )
           w.write( WcmEncodingUtil.encodeHTML( trackingXML ) );
        w.write( "\"/>" );
        w.write( "<param name=\"FileManagementPropertiesXml\" value=\"" );
        if( managementXML != null )
            w.write( WcmEncodingUtil.encodeHTML( managementXML ) );

        w.write( "\"/>" );
        w.write( "</object>" );

        w.write( "<script language=\"JavaScript\">" );
        // This exposes the ControlNotLoaded event URL to page script as gControlNotLoadedUrl.
        w.write( "var gControlNotLoadedUrl = \"" + getControlNotLoadedUrl() + "\";" );
        w.write( "</script>" );
    }

    /**
     * Returns a URL to The ControlNotLoaded event.
     */
    public String getControlNotLoadedUrl() throws Exception {
        String controlNotLoadedUrl = getEventUrl("ControlNotLoaded");
        return controlNotLoadedUrl;
    }

    /**
     * Returns a URL for performing dynamic callbacks.
     */
    public String getCallBackUrl() throws Exception {
        // strip the base path from the event url
        String callbackUrl = getEventUrl("CallBack");
        String basePath = getBasePath();
        // This removes as many leading characters as the base path has, so the event URL is
        // expected to begin with the base path. For example, base path "/Workplace" and event URL
        // "/Workplace/x.jsp?e=1" give "/x.jsp?e=1".
        return callbackUrl.substring(basePath.length());
    }

    /**
    * Sets the URL to redirect to after download is complete.
    * @param url to redirect to
    */
    public void setFinishUrl( String url ) {
        // This must be set before a finish callback arrives, because onCallBack builds the finish
        // redirect from this value.
        finishUrl = url;
    }

    /**
    * Performs "onControlNotLoaded" processing.
    * @param request the servlet request
    * @param response the servlet response
    * @throws Exception on error
    */
    public void onControlNotLoaded( HttpServletRequest request, HttpServletResponse response ) throws Exception 
    {
        // indicate that the control did not load
        FileManagementModule.setFileTrackingAttribute(getDataStore(), false);

        // perform redirection
        String redirectUrl = getControlNotLoadedRedirectUrl();
        // By this point tracking is switched off for the whole session, so later calls to
        // useFileTracking return false. Entry wizard pages redirect through the raw servlet
        // response; all other pages redirect through the controller.
        if (controller.getPageName().indexOf("wizards/WcmEntryWizard") != -1)
            response.sendRedirect(redirectUrl);
        else
            getController().sendRedirect(redirectUrl);
    }

    /**
     * Returns the url to redirect to from control not loaded.
     */
    protected String getControlNotLoadedRedirectUrl() throws Exception {
        return getPageUrl();
    }

    /**
    * Performs "OnCallBack" post processing.
    * @param request the servlet request
    * @param response the servlet response
    * @throws Exception on error
    */
    public void onCallBack( HttpServletRequest request, HttpServletResponse response ) throws Exception {
        String url = null;

        // get operation parameter
        String command = request.getParameter( "op" );

        // The op parameter is required, and its value selects the reply. Any op other than
        // showStatus or finish leaves url null.
        if( command.equals( "showStatus" ) ) {
            // filePath arrives label-encoded and is decoded before being placed in the status URL.
            String filePath = WcmEncodingUtil.decodeLabel(request.getParameter( "filePath" ));
            url = getStatusUrl( filePath );
        }
        else if( command.equals( "finish" ) ) {
            // create a url based on the base url passed in through setFinishUrl(),
            // and pass the file type back as a parameter
            WcmURLBuilder finishUrl = new WcmURLBuilder( this.finishUrl );

            // determine the file type
            String fileType = request.getParameter( "fileType" );
            // Without fileType, the finish URL carries only what setFinishUrl supplied. An
            // external file adds externalPath. A local file adds localPath, fileName and
            // deleteLocalCopy. Any other type adds only fileType.
            if (fileType != null) {
                // add the file type
                finishUrl.addParameter("fileType", fileType);
        
                // handle file coordination for an external file
                if (fileType.equals("external"))
                    // add an external file path
                    finishUrl.addParameter("externalPath", request.getParameter("externalPath"));
                else if (fileType.equals("local"))
                {
                    // handle local file coordination
                    String localPath = request.getParameter("localPath");
                    String fileName = request.getParameter("fileName");
                    // add a local path
                    finishUrl.addParameter("localPath", localPath);
                    finishUrl.addParameter("fileName", fileName);
                    finishUrl.addParameter("deleteLocalCopy", request.getParameter("deleteLocalCopy"));
                }   
            }

            // convert the URLBuilder to a string
            url = finishUrl.toString();
        }

        // Write response 
        Writer w = controller.getWriterAndStop();
        // The reply body is "op:url", for example "finish:" followed by the finish URL, and when
        // url is null the body is empty. A failed write does not prevent the flush and close
        // below.
        if( url != null ) {
            try {
                w.write(command);
                w.write(":");
                w.write(url);
            }
            catch( Exception ex ) {}
        }
        w.flush();
        w.close();
    }

    // intended for allowing child classes to override the initial setting of the Save As button
    protected abstract FileManagementUtil.FileControl initializeFileControl();

    // intended for allowing child classes to override the Descriptor XML
    protected abstract String getDescriptorXML();

    // intended for allowing child classes to override the command XML
    protected abstract String getCommandXML(boolean isSecured) throws Exception;

    // intended for allowing child classes to override the FileTracking XML
    protected abstract String getFileTrackingXML() throws Exception;

    // intended for allowing child classes to override the FileManagement XML
    protected abstract String getFileManagementXML() throws Exception;

    // intended for allowing child classes to override the Display XML
    protected abstract String getDisplayXML(FileManagementUtil.FileControl fileControl);

    // ***** API for subclasses
    
    // abstract method intended for allowing child classes to override the Status Url
    protected abstract String getStatusUrl( String filePath ) throws Exception;
    
    // method to get upload status Url 
    protected String getUploadStatusUrl( String filePath ) throws Exception {
        // The upload and download helpers differ only in their localized texts. Both open
        // UploadStatus.jsp in mode 3 and add the texts without label encoding.
        WcmURLBuilder statusUrl = new WcmURLBuilder( WcmUi.encodeWindowId(this.controller.getWindowId(), getBasePath() + "/operations/UploadStatus.jsp") );

        // add mode
        statusUrl.addParameter( "mode", 3 );

        // add title and status
        statusUrl.addParameter( "title", WcmString.localize( this.locale, "server.FileManagementModule.uploadTitle", "Uploading File" ) );
        statusUrl.addParameter( "status", WcmString.localize( this.locale, "server.FileManagementModule.uploadStatus", "Please wait while the file is uploaded." ) );


        // add pathName variable
        statusUrl.addParameter( "pathName", WcmString.localize( this.locale, "server.FileManagementModule.uploadPathName", "Upload Document" ) );

        // add filePath variable
        statusUrl.addParameter( "filePath", filePath );

        // return status url
        return statusUrl.toString();
    }
    
    // method to get download status Url
    protected String getDownloadStatusUrl( String filePath ) throws Exception {
        WcmURLBuilder statusUrl = new WcmURLBuilder( WcmUi.encodeWindowId(this.controller.getWindowId(), getBasePath() + "/operations/UploadStatus.jsp") );

        // add mode
        statusUrl.addParameter( "mode", 3 );

        // add title and status
        statusUrl.addParameter( "title", WcmString.localize( this.locale, "server.FileManagementModule.downloadTitle", "Downloading File" ) );
        statusUrl.addParameter( "status", WcmString.localize( this.locale, "server.FileManagementModule.downloadStatus", "Please wait while the file is downloaded." ) );

        // add pathName variable
        statusUrl.addParameter( "pathName", WcmString.localize( this.locale, "server.FileManagementModule.downloadPathName", "Download Document" ) );

        // add filePath variable
        statusUrl.addParameter( "filePath", filePath );

        // return status url
        return statusUrl.toString();
    }
}
