/*
 * Builds the XML strings, and a form's HTML, that describe six file commands: delete local file,
 * download, cancel checkout, save, check-in and add. Each command has public methods for five
 * documents: a mode descriptor, command properties with server and authentication data, display
 * properties listing controls and localized error messages, file management properties, and file
 * tracking properties. Every document is made the same way: getXMLHeader opens a root object,
 * addSetting appends setting elements, the object is closed, and insertSetting can then add a flag
 * just before that closing tag. The nested FileControl class collects rows of form controls and
 * HTML buttons. Its getHTML renders the rows as a table, while getDisplayPropertiesXML walks the
 * same controls to emit their ids and control names.
 */
package com.fentanix.wcm.apps.server.util.filemanagement;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Static-only helper. The public getters are grouped by command, and each one passes its command's
 * fixed id and name pair to one of the shared private builders.
 */
public class FileManagementUtil {
	
   /**
    * An event name such as these, given to ButtonControl.setEventName, is written verbatim as the
    * HTML attribute that calls javascript:submitEvent(this).
    */
   public static String ONCLICK_EVENT = "onClick";
   public static String ONCHANGE_EVENT = "onChange";

   // Action names
   public static String ACTION_OPEN = "Open";
   public static String ACTION_SAVE = "Save";
   public static String ACTION_SAVE_AS = "SaveAs";
   public static String ACTION_ACCEPT = "Accept";
   public static String ACTION_CANCEL = "Cancel";
   public static String ACTION_DELETE_LOCAL_FILE = "DeleteLocalFile";
   /**
    * These two values are the same strings as ACTION_SELECT_LOCAL_PATH and
    * ACTION_SELECT_EXTERNAL_PATH, so a string comparison against either constant of a pair matches
    * both.
    */
   public static String ACTION_SET_LOCAL_PATH = "LocalPath";
   public static String ACTION_SET_EXTERNAL_PATH = "ExternalPath";
   public static String ACTION_BROWSE = "Browse";
   public static String ACTION_FINISH = "Finish";
   
   // Select names
   public static String ACTION_SELECT_LOCAL_PATH = "LocalPath";
   public static String ACTION_SELECT_EXTERNAL_PATH = "ExternalPath";
   public static String ACTION_SELECT_NONE = "None";
   public static String ACTION_SELECT_SAVED_CONTENT = "SavedContent";
   
   /**
    * Each of these becomes the key attribute of a document's root object element, and that key
    * tells the five document kinds apart.
    */
   private static String FILE_MANAGEMENT_PROPERTIES = "fileManagementProperties";
   private static String FILE_TRACKING_PROPERTIES = "fileTrackingProperties";
   private static String COMMAND_PROPERTIES = "commandProperties";
   private static String DISPLAY_PROPERTIES = "displayProperties";
   private static String MODE_DESCRIPTOR = "modeDescriptor";
   
   /**
    * Command ids, paired one-to-one with the command names below. The id and name go into the root
    * element's attributes, or, for descriptors, into setting elements.
    */
   private static String DOWNLOAD_COMMAND_ID = "5001";
   private static String CANCEL_CHECKOUT_COMMAND_ID = "5002";
   private static String SAVE_COMMAND_ID = "5003";
   private static String CHECKIN_COMMAND_ID = "5004";
   private static String ADD_COMMAND_ID = "5005";
   private static String DELETE_LOCAL_FILE_COMMAND_ID = "5006";
   
   private static String DELETE_LOCAL_FILE_COMMAND_NAME = "deleteLocalFile";
   private static String DOWNLOAD_COMMAND_NAME = "download";
   private static String CANCEL_CHECKOUT_COMMAND_NAME = "cancelCheckout";
   private static String SAVE_COMMAND_NAME = "save";
   private static String CHECKIN_COMMAND_NAME = "checkin";
   private static String ADD_COMMAND_NAME = "add";
   
   /**
    * Setting keys that are not part of the base builders. They are added afterwards through
    * insertSetting by the command methods that take the matching boolean flag.
    */
   private static String CREATE_TRACKING_RECORD = "createTrackingRecord";
   private static String DELETE_LOCAL_FILE = "deleteLocalFile";
   private static String DELETE_LOCAL_FILE_READONLY = "deleteLocalFileReadOnly";
      
   private static String DELETE_TRACKING_RECORD = "deleteTrackingRecord";
   
   /**
    * Codes written as the "code" setting of each entry in the errorMessages list that
    * addErrorMessageSection builds.
    */
   private static int ERROR_CODE_INVALID_PATH_OPEN = 1001;
   private static int ERROR_CODE_INVALID_PATH_SAVE = 1002;
   private static int ERROR_CODE_NOT_FOUND = 1003;
   private static int ERROR_CODE_NOT_TRACKED = 1004;
   private static int ERROR_CODE_NOT_RESERVATION = 1005;
   
   /**
    * Used only when the data store has no global.urlPort value or an empty one. The choice between
    * the two depends on isSecured.
    */
   private static final String DEFAULT_HTTP_PORT_NUMBER = "80";
   private static final String DEFAULT_HTTPS_PORT_NUMBER = "443";
   
   /**
    * Written as the version attribute of every root object produced by getXMLHeader.
    */
   private static String VERSION = "1.0";
   
   /**
    * Resolved for the caller's locale on each display-properties build, not once at class load.
    */
   private static final WcmString wsErrorDialogTitle =
      new WcmString("server.FileManagementUtil.ErrorDialogTitle","Workplace: Error");
   
   /**
    * Private so the class is used only through its static methods.
    */
   private FileManagementUtil(){
      //constructor - prevent instantiation at runtime
   }
   
   /**
    * Descriptor for the delete-local-file command: a modeDescriptor root with the id, name and
    * version carried as settings, not as attributes.
    */
   public static String getDeleteLocalFileDescriptorXML() {
      return getDescriptorXML(DELETE_LOCAL_FILE_COMMAND_ID, DELETE_LOCAL_FILE_COMMAND_NAME);
   }
   
   /**
    * Command properties for delete-local-file. The controller supplies the server host, port,
    * root, user token and window id, and any exception from those calls propagates to the caller.
    */
   public static String getDeleteLocalFileCommandXML(WcmController controller, boolean isSecured,
                                                     String callbackUrl, String objectStoreName,
                                                     String id, String versionSeriesId) throws Exception {
      return getFileCommandPropertiesXML(DELETE_LOCAL_FILE_COMMAND_ID, DELETE_LOCAL_FILE_COMMAND_NAME, 
                                         controller, isSecured, callbackUrl, objectStoreName, id, versionSeriesId);
   }

   /**
    * Display properties for delete-local-file. A null fileControl yields a document with only the
    * error messages and the dialog title.
    */
   public static String getDeleteLocalFilelDisplayXML(Locale locale, FileControl fileControl) {
      return getDisplayPropertiesXML(locale, DELETE_LOCAL_FILE_COMMAND_ID, DELETE_LOCAL_FILE_COMMAND_NAME, fileControl);
   }
   
   /**
    * Only this command's variant runs fileName and pathName through WcmEncodingUtil.decodeLabel
    * before getFileManagementPropertiesXML XML-escapes them. The other commands pass the names
    * straight to the escaping step.
    */
   public static String getDeleteLocalFileFileManagementXML(String fileName, String pathType, String pathName) {
      fileName = WcmEncodingUtil.decodeLabel(fileName);
      pathName = WcmEncodingUtil.decodeLabel(pathName);
      
      return getFileManagementPropertiesXML(DELETE_LOCAL_FILE_COMMAND_ID, DELETE_LOCAL_FILE_COMMAND_NAME, 
                                           fileName, pathType, pathName).toString();
   }
   
   /**
    * Tracking properties with no extra flag. The id argument is written under the reservationId
    * key.
    */
   public static String getDeleteLocalFileFileTrackingXML(String objectStoreName, String id, String versionSeriesId) {
      return getFileTrackingPropertiesXML(DELETE_LOCAL_FILE_COMMAND_ID, DELETE_LOCAL_FILE_COMMAND_NAME,
                                         objectStoreName, id, versionSeriesId).toString();
   }
   
   /**
    * Descriptor for the download command, built exactly as for the other commands but with the
    * download id and name.
    */
   public static String getDownloadDescriptorXML() {
      return getDescriptorXML(DOWNLOAD_COMMAND_ID, DOWNLOAD_COMMAND_NAME);
   }
   
   /**
    * Command properties for download. This returns the same structure as every other command; only
    * the id and name attributes differ.
    */
   public static String getDownloadCommandXML(WcmController controller, boolean isSecured,
                                              String callbackUrl, String objectStoreName,
                                              String id, String versionSeriesId) throws Exception {
      return getFileCommandPropertiesXML(DOWNLOAD_COMMAND_ID, DOWNLOAD_COMMAND_NAME, 
                                         controller, isSecured, callbackUrl, objectStoreName, id, versionSeriesId);
   }
   
   /**
    * Display properties for download, built from the caller's FileControl layout.
    */
   public static String getDownloadDisplayXML(Locale locale, FileControl fileControl) {
      return getDisplayPropertiesXML(locale, DOWNLOAD_COMMAND_ID, DOWNLOAD_COMMAND_NAME, fileControl);
   }
   
   /**
    * Unlike the delete variant, fileName and pathName are not decoded here, only XML-escaped by
    * the builder.
    */
   public static String getDownloadFileManagementXML(String fileName, String pathType, String pathName) {
      return getFileManagementPropertiesXML(DOWNLOAD_COMMAND_ID, DOWNLOAD_COMMAND_NAME, 
                                           fileName, pathType, pathName).toString();
   }
   
   /**
    * Adds a createTrackingRecord flag to the common tracking document.
    */
   public static String getDownloadFileTrackingXML(String objectStoreName, String id, String versionSeriesId,
                                                   boolean createTrackingRecord) {
      StringBuffer strBuf = getFileTrackingPropertiesXML(DOWNLOAD_COMMAND_ID, DOWNLOAD_COMMAND_NAME,
                                                       objectStoreName, id, versionSeriesId);
      // 9 is the length of "</object>", and the base builder ends with exactly that tag. The
      // setting therefore lands inside the root object, just before it closes, as its last child.
      insertSetting(strBuf, (strBuf.length()-9), CREATE_TRACKING_RECORD, (createTrackingRecord ? "true" : "false") );
      return strBuf.toString();
   }
   
   /**
    * Descriptor for the cancel-checkout command.
    */
   public static String getCancelCheckoutDescriptorXML() {
      return getDescriptorXML(CANCEL_CHECKOUT_COMMAND_ID, CANCEL_CHECKOUT_COMMAND_NAME);
   }
   
   /**
    * Command properties for cancel-checkout, including a fresh user token from the controller.
    */
   public static String getCancelCheckoutCommandXML(WcmController controller, boolean isSecured,
                                                    String callbackUrl, String objectStoreName,
                                                    String id, String versionSeriesId) throws Exception {
      return getFileCommandPropertiesXML(CANCEL_CHECKOUT_COMMAND_ID, CANCEL_CHECKOUT_COMMAND_NAME, 
                                         controller, isSecured, callbackUrl, objectStoreName, id, versionSeriesId);
   }

   /**
    * Display properties for cancel-checkout.
    */
   public static String getCancelCheckoutDisplayXML(Locale locale, FileControl fileControl) {
      return getDisplayPropertiesXML(locale, CANCEL_CHECKOUT_COMMAND_ID, CANCEL_CHECKOUT_COMMAND_NAME, fileControl);
   }
   
   /**
    * Two flags are appended to the common file-management document. Each insert is placed before
    * the closing tag that is current at that moment, so deleteLocalFile ends up ahead of
    * deleteLocalFileReadOnly.
    */
   public static String getCancelCheckoutFileManagementXML(String fileName, String pathType,
                                                           String pathName, boolean deleteLocalFile,
                                                           boolean isReadOnly) {
      StringBuffer strBuf = getFileManagementPropertiesXML(CANCEL_CHECKOUT_COMMAND_ID, CANCEL_CHECKOUT_COMMAND_NAME, 
                                                          fileName, pathType, pathName);
      // For example, "...<setting key=\"pathName\">p</setting></object>" becomes
      // "...p</setting><setting key=\"deleteLocalFile\">true</setting></object>".
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE, (deleteLocalFile ? "true" : "false") );
      // The buffer length is read again after the first insert, so this index still points at the
      // closing tag and not into the newly inserted setting.
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE_READONLY, (isReadOnly ? "true" : "false") );
      return strBuf.toString();
   }
   
   /**
    * Adds a deleteTrackingRecord flag before the root's closing tag.
    */
   public static String getCancelCheckoutFileTrackingXML(String objectStoreName, String id, String versionSeriesId,
                                                         boolean deleteTrackingRecord) {
      StringBuffer strBuf = getFileTrackingPropertiesXML(CANCEL_CHECKOUT_COMMAND_ID, CANCEL_CHECKOUT_COMMAND_NAME,
                                                       objectStoreName, id, versionSeriesId);
      insertSetting(strBuf, (strBuf.length()-9), DELETE_TRACKING_RECORD, (deleteTrackingRecord ? "true" : "false") );
      return strBuf.toString();
   }
   
   /**
    * Descriptor for the save command.
    */
   public static String getSaveDescriptorXML() {
      return getDescriptorXML(SAVE_COMMAND_ID, SAVE_COMMAND_NAME);
   }
   
   /**
    * Command properties for save.
    */
   public static String getSaveCommandXML(WcmController controller, boolean isSecured,
                                          String callbackUrl, String objectStoreName,
                                          String id, String versionSeriesId) throws Exception {
      return getFileCommandPropertiesXML(SAVE_COMMAND_ID, SAVE_COMMAND_NAME, controller, isSecured, 
                                         callbackUrl, objectStoreName, id, versionSeriesId);
   }
   
   /**
    * Display properties for save.
    */
   public static String getSaveDisplayXML(Locale locale, FileControl fileControl) {
      return getDisplayPropertiesXML(locale, SAVE_COMMAND_ID, SAVE_COMMAND_NAME, fileControl);
   }

   /**
    * Same two-flag layout as cancel-checkout, check-in and add: deleteLocalFile followed by
    * deleteLocalFileReadOnly.
    */
   public static String getSaveFileManagementXML(String fileName, String pathType,
                                                 String pathName, boolean deleteLocalFile,
                                                 boolean isReadOnly) {
      StringBuffer strBuf = getFileManagementPropertiesXML(SAVE_COMMAND_ID, SAVE_COMMAND_NAME, fileName,
                                                          pathType, pathName);
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE, (deleteLocalFile ? "true" : "false") );
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE_READONLY, (isReadOnly ? "true" : "false") );
      return strBuf.toString();
   }

   /**
    * Save tracking carries a createTrackingRecord flag, as download does.
    */
   public static String getSaveFileTrackingXML(String objectStoreName, String id,
                                               String versionSeriesId, boolean createTrackingRecord) {
      StringBuffer strBuf = getFileTrackingPropertiesXML(SAVE_COMMAND_ID, SAVE_COMMAND_NAME,
                                                       objectStoreName, id, versionSeriesId);
      insertSetting(strBuf, (strBuf.length()-9), CREATE_TRACKING_RECORD, (createTrackingRecord ? "true" : "false") );
      return strBuf.toString();
   }
   
   /**
    * Descriptor for the check-in command.
    */
   public static String getCheckinDescriptorXML() {
      return getDescriptorXML(CHECKIN_COMMAND_ID, CHECKIN_COMMAND_NAME);
   }
   
   /**
    * Command properties for check-in.
    */
   public static String getCheckinCommandXML(WcmController controller, boolean isSecured,
                                             String callbackUrl, String objectStoreName,
                                             String id, String versionSeriesId) throws Exception {
      return getFileCommandPropertiesXML(CHECKIN_COMMAND_ID, CHECKIN_COMMAND_NAME, controller,
                                         isSecured, callbackUrl, objectStoreName, id, versionSeriesId);
   }
   
   /**
    * Display properties for check-in.
    */
   public static String getCheckinDisplayXML(Locale locale, FileControl fileControl) {
      return getDisplayPropertiesXML(locale, CHECKIN_COMMAND_ID, CHECKIN_COMMAND_NAME, fileControl);
   }
   
   /**
    * Check-in file management with the deleteLocalFile and deleteLocalFileReadOnly flags appended
    * in that order.
    */
   public static String getCheckinFileManagementXML(String fileName, String pathType, String pathName,
                                                    boolean deleteLocalFile, boolean isReadOnly) {
      StringBuffer strBuf = getFileManagementPropertiesXML(CHECKIN_COMMAND_ID, CHECKIN_COMMAND_NAME, fileName,
                                                          pathType, pathName);
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE, (deleteLocalFile ? "true" : "false") );
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE_READONLY, (isReadOnly ? "true" : "false") );
      return strBuf.toString();
   }
   
   /**
    * Check-in tracking has no extra flag.
    */
   public static String getCheckinFileTrackingXML(String objectStoreName, String id, String versionSeriesId) {
      return getFileTrackingPropertiesXML(CHECKIN_COMMAND_ID, CHECKIN_COMMAND_NAME, 
                                         objectStoreName, id, versionSeriesId).toString();
   }
   
   /**
    * Descriptor for the add command.
    */
   public static String getAddDescriptorXML() {
      return getDescriptorXML(ADD_COMMAND_ID, ADD_COMMAND_NAME);
   }
   
   /**
    * Command properties for add.
    */
   public static String getAddCommandXML(WcmController controller, boolean isSecured,
                                         String callbackUrl, String objectStoreName,
                                         String id, String versionSeriesId) throws Exception {
      return getFileCommandPropertiesXML(ADD_COMMAND_ID, ADD_COMMAND_NAME, controller,
                                         isSecured, callbackUrl, objectStoreName, id, versionSeriesId);
   }
   
   /**
    * Display properties for add.
    */
   public static String getAddDisplayXML(Locale locale, FileControl fileControl) {
      return getDisplayPropertiesXML(locale, ADD_COMMAND_ID, ADD_COMMAND_NAME, fileControl);
   }
   
   /**
    * Add file management with the same two trailing flags as save and check-in.
    */
   public static String getAddFileManagementXML(String fileName, String pathType, String pathName,
                                                boolean deleteLocalFile, boolean isReadOnly) {
      StringBuffer strBuf = getFileManagementPropertiesXML(ADD_COMMAND_ID, ADD_COMMAND_NAME, fileName,
                                                          pathType, pathName);
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE, (deleteLocalFile ? "true" : "false") );
      insertSetting(strBuf, (strBuf.length()-9), DELETE_LOCAL_FILE_READONLY, (isReadOnly ? "true" : "false") );
      return strBuf.toString();
   }   
   

   /**
    * Add tracking has no extra flag.
    */
   public static String getAddFileTrackingXML(String objectStoreName, String id, String versionSeriesId) {
      return getFileTrackingPropertiesXML(ADD_COMMAND_ID, ADD_COMMAND_NAME, 
                                         objectStoreName, id, versionSeriesId).toString();
   }
   
   /**
    * Returns an open buffer that every builder must close with "</object>". For example, key
    * "modeDescriptor" with null id and name gives "<?xml version=\"1.0\" encoding=\"utf-8\"
    * ?><object key=\"modeDescriptor\" version=\"1.0\">".
    */
   private static StringBuffer getXMLHeader(String key, String commandId, String commandName, String version) {
      StringBuffer strBuf = new StringBuffer();
   
      strBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
      strBuf.append("<object key=\"");
      strBuf.append(key);
      strBuf.append("\"");
      // Null id and name leave out the attribute entirely, which is how getDescriptorXML builds a
      // root without them.
      if( commandId != null ){
         strBuf.append(" id=\"");
         strBuf.append(commandId);
         strBuf.append("\"");
      }
      if( commandName != null ){
         strBuf.append(" name=\"");
         strBuf.append(commandName);
         strBuf.append("\"");
      }
      strBuf.append(" version=\"");
      strBuf.append(version);
      strBuf.append("\">");
   
      return strBuf;
   }   
      
   /**
    * Writes the command identity as child settings. The version here is a literal "1.0", separate
    * from the VERSION field used in the header.
    */
   private static void setCommandHeader(StringBuffer strBuf, 
                                        String commandId, 
                                        String commandName) {
   
      // Add XML settings for the command.
      addSetting(strBuf, "id", commandId);
      addSetting(strBuf, "name", commandName);
      addSetting(strBuf, "version", "1.0");
   }

   /**
    * Descriptor roots carry no id or name attributes; setCommandHeader supplies both as settings
    * instead.
    */
   private static String getDescriptorXML(String commandId, String commandName) {
      StringBuffer strBuf = getXMLHeader(MODE_DESCRIPTOR, null, null, VERSION);     
      setCommandHeader(strBuf, commandId, commandName);
      strBuf.append("</object>");
      
      return strBuf.toString();
   }

   /**
    * Returns the buffer still open for insertSetting, already closed with "</object>". Only the
    * file and path names are XML-escaped; pathType goes in as given.
    */
   private static StringBuffer getFileManagementPropertiesXML(String commandId,
                                                              String commandName, 
                                                              String fileName, 
                                                              String pathType, 
                                                              String pathName) {
      StringBuffer strBuf = getXMLHeader(FILE_MANAGEMENT_PROPERTIES, commandId, commandName, VERSION);     
      addSetting(strBuf, "fileName", StringEscapeUtils.escapeXml(fileName));
      addSetting(strBuf, "localPathType", pathType);
      addSetting(strBuf, "pathName", StringEscapeUtils.escapeXml(pathName));
      strBuf.append("</object>");

      return strBuf;
   }

   /**
    * Tracking document. objectType is always "document", and the reservationId parameter receives
    * the id the public getters are given.
    */
   private static StringBuffer getFileTrackingPropertiesXML(String commandId,
                                                            String commandName, 
                                                            String objectStoreName, 
                                                            String reservationId, 
                                                            String versionSeriesId) {
      StringBuffer strBuf = getXMLHeader(FILE_TRACKING_PROPERTIES, commandId, commandName, VERSION);     
      addSetting(strBuf, "objectType", "document");
      addSetting(strBuf, "objectStoreName", objectStoreName);
      addSetting(strBuf, "reservationId", reservationId);
      addSetting(strBuf, "versionSeriesId", versionSeriesId);
      strBuf.append("</object>");

      return strBuf;
   }

   /**
    * Builds the command root with a nested authentication object, then the document identity
    * settings and the callback URL. The nested object is closed before those settings are added.
    */
   private static String getFileCommandPropertiesXML(String commandId, String commandName, 
                                                     WcmController controller, boolean isSecured,
                                                     String callbackUrl, String objectStoreName, 
                                                     String id, String versionSeriesId) throws Exception {
      StringBuffer strBuf = getXMLHeader(COMMAND_PROPERTIES, commandId, commandName, VERSION);   

      WcmDataStore ds = controller.getDataStore();
      // Reads three global values from the controller's data store and casts each to String. A
      // missing host or root is then written as an empty setting by addSetting.
      String serverName = (String)ds.getValue("global.urlHostName");
      String port = (String)ds.getValue("global.urlPort");
      String appName = (String)ds.getValue("global.urlRoot");
      
      // Default port numbers for HTTP and HTTPS
      if( port == null || port.length() == 0 ){
         // For example, an empty urlPort with isSecured true gives "443", and with isSecured false
         // it gives "80".
         port = (isSecured ? DEFAULT_HTTPS_PORT_NUMBER : DEFAULT_HTTP_PORT_NUMBER);
      }
      
      // Authentication information
      strBuf.append("<object key=\"authentication\">");
      // The authentication object holds the host, port, root, security flag, user token and window
      // id the receiving side needs to call back into the server.
      addSetting(strBuf, "serverName", serverName);
      addSetting(strBuf, "portName", port);
      addSetting(strBuf, "appName", appName);
      addSetting(strBuf, "isSecure", (isSecured)?"true":"false");
      // The controller generates a new token on every call, so each command document carries its
      // own token.
      addSetting(strBuf, "token", controller.generateUserToken());
      addSetting(strBuf, "windowId", controller.getWindowId());
      strBuf.append("</object>");
      
      // Add XML settings for properties.
      addSetting(strBuf, "objectType", "document");
      addSetting(strBuf, "objectStoreName", objectStoreName);
      addSetting(strBuf, "versionId", id);
      addSetting(strBuf, "versionSeriesId", versionSeriesId);
      // The callback URL is HTML-encoded through WcmEncodingUtil, while the other values in this
      // document are appended as given.
      addSetting(strBuf, "callbackUrl", WcmEncodingUtil.encodeHTML(callbackUrl));
      
      // Closes the commandProperties root that getXMLHeader opened.
      strBuf.append("</object>");

      return strBuf.toString();
   }
   
   /**
    * Get the display properties XML for file management.  This includes all of
    * the controls as well as the error dialog title and messages.
    * 
    * @param locale 
    *       The locale to display the messages in.
    * @param commandId
    *       The command id of this display properties XML
    * @param commandName
    *       The command name of this display properties XML
    * @param fileControl 
    *       The file controls.
    * @return 
    *       Returns the display properties XML string.
    */
   private static String getDisplayPropertiesXML(Locale locale, String commandId,
                                                 String commandName, FileControl fileControl) {
      // The document always holds the errorMessages list and errorDialogTitle object; the controls
      // list is included only when fileControl is present.
      StringBuffer strBuf = getXMLHeader(DISPLAY_PROPERTIES, commandId, commandName, VERSION);     

      // With a null fileControl no controls list is emitted, not even an empty one.
      if( fileControl != null ){

         // Static controls
         strBuf.append("<list key=\"controls\">");
            
         // Every HTML button is listed, in insertion order, before any row control.
         for( int i=0; i<fileControl.htmlButtonArray.size(); i++ ){
            FileControl.StaticControl control = (FileControl.StaticControl)fileControl.htmlButtonArray.get(i);
            addControlSettings( strBuf, control );
         }
   
         for( int i=0; i<fileControl.rowList.size(); i++ ){
            FileControl.ControlRow controlRow = (FileControl.ControlRow)fileControl.rowList.get(i);
            for( int j=0; j<controlRow.controlList.size(); j++ ){
               FileControl.StaticControl control = (FileControl.StaticControl)controlRow.controlList.get(j);
               
               // Controls whose type is "Static" are left out. This covers spacers, static text
               // and CustomHtmlControl, which inherits that type. Image, button, text, radio and
               // checkbox controls are listed.
               if( !control.getType().equals("Static") ){
                  addControlSettings( strBuf, control );
               }
            }
         }
         
         // Control list
         strBuf.append("</list>");
      }
      
      // Error message section
      addErrorMessageSection(locale, strBuf);
         
      // Error dialog title
      strBuf.append("<object key=\"errorDialogTitle\">");
      // Looks up the dialog title for this locale through the shared WcmString.
      addSetting(strBuf, "text", wsErrorDialogTitle.toString(locale));
      strBuf.append("</object>");
      
      // Close the main "displayProperties" object.
      strBuf.append("</object>");
      
      return strBuf.toString();
   }
   
   /**
    * Emits one control entry from the control's id field and its getControlName, such as
    * "Control.Radio.Select0_1" with "Control.Radio.LocalPath".
    */
   private static void addControlSettings(StringBuffer strBuf, 
                                          FileControl.StaticControl control){
      strBuf.append("<object key=\"control\">");
      addSetting(strBuf, "id", control.id);
      addSetting(strBuf, "controlName", control.getControlName());
      strBuf.append("</object>");
   }
   

   /**
    * Emits five entries in a fixed order, codes 1001 to 1005. Each combines a code, two strings
    * looked up through WcmString.localize with the locale, a resource key and an English string,
    * and a literal "Error.File.*" identifier. The %s placeholders in the texts are left unfilled
    * here.
    */
   private static void addErrorMessageSection(Locale locale, StringBuffer strBuf) {
      // Start the "errorMessages" list.
      strBuf.append("<list key=\"errorMessages\">");
      
      // Invalid path error
      addErrorMessageSettings(strBuf, ERROR_CODE_INVALID_PATH_OPEN,
                              WcmString.localize(locale,
                                 "server.FileManagementUtil.invalidPathOpenDescription",
                                 "Localized File Invalid Path Open Error Message"), 
                                 "Error.File.InvalidPathOpen", 
                                 WcmString.localize(locale,
                                    "server.FileManagementUtil.invalidPathOpenText",
                                    "Specified path is invalid: %s, Please use Browse to locate file")); 
      // The save-path entry mirrors the open-path entry but points the user at Save As instead of
      // Browse.
      addErrorMessageSettings(strBuf, ERROR_CODE_INVALID_PATH_SAVE,  
                              WcmString.localize(locale,
                                 "server.FileManagementUtil.invalidPathSaveDescription",
                                 "Localized File Invalid Path Save Error Message"), 
                                 "Error.File.InvalidPathSave", 
                                 WcmString.localize(locale,
                                    "server.FileManagementUtil.invalidPathSaveText",
                                    "Specified path is invalid: %s, Please use Save As to locate file")); 
      // File not found error
      addErrorMessageSettings(strBuf, ERROR_CODE_NOT_FOUND, 
                              WcmString.localize(locale,
                                 "server.FileManagementUtil.fileNotFoundDescription",
                                 "Localized File Not Found Error Message"),
                                 "Error.File.NotFound", 
                                 WcmString.localize(locale,
                                    "server.FileManagementUtil.fileNotFoundText",
                                    "File not found in specified path: %s, Please use Browse to locate file"));
      // File not tracked error
      addErrorMessageSettings(strBuf, ERROR_CODE_NOT_TRACKED, 
                              WcmString.localize(locale,
                                 "server.FileManagementUtil.fileNotTrackDescription",
                                 "Localized File Not Tracked Error Message"),
                                 "Error.File.NotTracked", 
                                 WcmString.localize(locale,
                                    "server.FileManagementUtil.fileNotTrackText",
                                    "The file specified below is not tracked as checked out, please verify that this is the correct file"));
      // File not checked out error
      addErrorMessageSettings(strBuf, ERROR_CODE_NOT_RESERVATION, 
                              WcmString.localize(locale,
                                 "server.FileManagementUtil.notCheckedOutDescription",
                                 "Localized File Not Reservation Error Message"),
                                 "Error.File.NotReservation", 
                                 WcmString.localize(locale,
                                    "server.FileManagementUtil.notCheckedOutText",
                                    "Specified file is tracking a different object store item"));
      // End the "errorMessages" list.
      strBuf.append("</list>");
   }
   
   /**
    * Writes the four arguments positionally as code, name, description and text settings, in that
    * order, inside one errorMessage object.
    */
   private static void addErrorMessageSettings(StringBuffer strBuf,
                                               int errorCode, 
                                               String errorName, 
                                               String errorDescription, 
                                               String errorText) {
      // Start the object describing the error message settings.
      strBuf.append("<object key=\"errorMessage\">");
      addSetting(strBuf, "code", Integer.toString(errorCode));
      addSetting(strBuf, "name", errorName);
      addSetting(strBuf, "description", errorDescription);
      addSetting(strBuf, "text", errorText);
      
      // Close the object describing the error message settings.
      strBuf.append("</object>");
   }
      
   /**
    * Renders the setting into a scratch buffer, then splices it in at index. Callers compute the
    * index as length minus 9 so that it sits in front of the trailing "</object>".
    */
   private static void insertSetting(StringBuffer strBuf, int index, String key, String value) {
      StringBuffer tempBuf = new StringBuffer();
      addSetting(tempBuf, key, value);
      strBuf.insert(index, tempBuf.toString());
   }   
   
   /**
    * Shorthand for a setting without an event attribute.
    */
   private static void addSetting(StringBuffer strBuf, String key, String value) {
      addSetting(strBuf, key, null, value);
   }
   /**
    * Appends a setting node to a specified StringBuffer object of the specified key
    * that has a specified event set.  The value is put between the open and closing setting
    * tags for the node.
    * @param strBuf
    *       The StringBuffer object to add the setting to.
    * @param key
    *       The key name of the setting.
    * @param event
    *       The event name of the setting. (i.e onClick)
    * @param value
    *       The value of the setting.
    */
   private static void addSetting(StringBuffer strBuf, String key, String event, String value){
      // Values and keys are appended without escaping, so any value that may contain markup
      // characters must be escaped by the caller, as is done for file and path names.
      strBuf.append("<setting key=\"");
      strBuf.append(key);
      // With an event, for example key "id" and event "onClick", the tag becomes <setting key="id"
      // event="onClick">, because the closing quote of the key is emitted only after the event is
      // appended.
      if( event != null ){
         strBuf.append("\" event=\"");
         strBuf.append(event);
      }
      strBuf.append("\">");
      // A null value produces an empty element such as <setting key="token"></setting>.
      if( value != null )
         strBuf.append(value);
      strBuf.append("</setting>");
   }
   
   
   /**
    * Collects the form model. HTML buttons live in their own list and are not rendered by getHTML,
    * while rows of controls are. Control ids come from the order in which rows and controls are
    * added.
    */
   public static class FileControl {
      /**
       * Raw lists; every element is cast back to StaticControl, ButtonControl or ControlRow when
       * read.
       */
      private List htmlButtonArray = new ArrayList();
      private List rowList = new ArrayList();
   
      /**
       * The new row's index is taken in its constructor before it is added, so the first row gets
       * index 0, the second 1, and so on.
       */
      public ControlRow addRow() {
         ControlRow controlRow = new ControlRow();
         rowList.add(controlRow);
         return controlRow;
      }
      
      /**
       * Ids count up with the list size: External.Button.Action0, External.Button.Action1, and so
       * on. No name is set, so getControlName uses the action, or a null name if no action is
       * given.
       */
      public ButtonControl addHTMLButton(){
         ButtonControl actionButton = new ButtonControl();
         actionButton.id =
            new StringBuffer("External.Button.Action").append(htmlButtonArray.size()).toString();
         htmlButtonArray.add(actionButton);
         return actionButton;
      }
      
      /**
       * A plain list lookup, so an index outside the buttons added so far throws.
       */
      public ButtonControl getHTMLButton(int index){
         return (ButtonControl)htmlButtonArray.get(index);
      }
      
      /**
       * Get the HTML for all of the rows of controls.
       * @return The HTML for all of the control rows.
       */
      public String getHTML(){
         StringBuffer strBuf = new StringBuffer();
   
         // Starts with a hidden error block whose errDiv and errMsg ids give page script an
         // element to fill and show; the placeholder text is meant to be replaced.
         strBuf.append("<div id=\"errDiv\" style=\"display:none\">\n");
         strBuf.append("<table border=\"0\" cellSpacing=\"1\" cellPadding=\"3\" width=\"100%\">\n");
         strBuf.append("<tr class=\"wcmFormText\">\n");
         strBuf.append("<td><img alt src=\"images/state/Warning16.gif\" height=\"16\" width=\"16\" /></td>");
         strBuf.append("<td width=\"100%\"><div id=\"errMsg\">This is a test</div></td>");
         strBuf.append("</tr>");
         strBuf.append("</table>");
         strBuf.append("</br>");
         strBuf.append("</div>");
            
         strBuf.append("<table  border=\"0\" cellSpacing=\"1\" cellPadding=\"3\" width=\"100%\">\n");
         // Rows and their controls are emitted in insertion order, each control in its own cell.
         int rowCount = rowList.size();
         
         for (int i=0; i<rowCount; i++){
            ControlRow controlRow = (ControlRow)rowList.get(i);
            String rowClass = controlRow.getRowClass();
               
            // The row class is always wcmFormRowEven or wcmFormRowOdd, because setRowClass never
            // stores anything else.
            strBuf.append(new StringBuffer("<tr class='").append(rowClass).append("'>").toString());
      
            int controlCount = controlRow.controlList.size();
            for (int j=0; j<controlCount; j++){
               StaticControl control = (StaticControl)controlRow.controlList.get(j);
               strBuf.append("<td>");
               // Dispatches to each control type's getHTML; a CustomHtmlControl puts its stored
               // markup in the cell unchanged.
               strBuf.append(control.getHTML());
               strBuf.append("</td>");
            }
      
            strBuf.append("</tr>\n");
         }
      
         strBuf.append("</table>\n");
      
         return strBuf.toString();
      }
      /**
       * Per row of controls.  Each row may have its own CSS class, which 
       * defaults to "wcmFormRowEven".
       *
       */
      public class ControlRow {
         /**
          * Zero-based position of this row in the owning FileControl, used as the first number in
          * every control id the row generates.
          */
         private int index;
         private String rowClass;
         /**
          * Control positions in this list give the second number of each id, including positions
          * used by spacers and custom HTML that get no id of their own.
          */
         private List controlList = new ArrayList();
         
         public ControlRow() {
            // Reads the outer instance's row count, which is why ControlRow is an inner class.
            // Building a row outside addRow gives it the index of the next row without adding it.
            index = FileControl.this.rowList.size();
            this.rowClass = "wcmFormRowEven";
         }
         public String getRowClass() {
            return this.rowClass;
         }
         /**
          * Only "wcmFormRowOdd", in any letter case, selects the odd style. Null or any other
          * value falls back to even.
          */
         public void setRowClass(String rowClassOddEven) {
            if( rowClassOddEven != null 
                  && rowClassOddEven.equalsIgnoreCase("wcmFormRowOdd") ){
               this.rowClass = "wcmFormRowOdd";
            } else {
               this.rowClass = "wcmFormRowEven";
            }
         }
         /**
          * A StaticControl with a non-breaking space label and no id. It still takes a position,
          * so after a spacer in row 0 the next control's id ends in _1.
          */
         public void addSpacer() {
            StaticControl spacerControl = new StaticControl();
            spacerControl.setLabel("&nbsp;");
            controlList.add(spacerControl);
         }
         /**
          * For example, in row 2 with two controls already present, the id is
          * Control.Static.Image2_2.
          */
         public ImageControl addImageControl(){
            ImageControl imageControl = new ImageControl();
            imageControl.id = 
               new StringBuffer("Control.Static.Image").append(index).append("_").append(controlList.size()).toString();
            controlList.add(imageControl);
            return imageControl;
         }
         /**
          * Static text gets an id but no name, and its "Static" type keeps it out of the
          * display-properties controls list.
          */
         public StaticControl addStaticTextControl(){
            StaticControl staticTextControl = new StaticControl();
            staticTextControl.id =
               new StringBuffer("Control.Static.Select").append(index).append("_").append(controlList.size()).toString();
            controlList.add(staticTextControl);
            return staticTextControl;
         }
         /**
          * The name is set to the id so the field has a form name, and so getControlName has a
          * name when no action is set.
          */
         public TextControl addEditTextControl() {
            TextControl editTextControl = new TextControl();
            editTextControl.id = 
               new StringBuffer("Control.Edit.Select").append(index).append("_").append(controlList.size()).toString();
            editTextControl.name = editTextControl.id;
            controlList.add(editTextControl);
            return editTextControl;
         }         
         /**
          * The same id and name scheme as the edit field, under the Control.Button.Action prefix.
          */
         public ButtonControl addActionButton(){
            ButtonControl selectButton = new ButtonControl();
            selectButton.id = 
               new StringBuffer("Control.Button.Action").append(index).append("_").append(controlList.size()).toString();
            selectButton.name = selectButton.id;
            controlList.add(selectButton);
            return selectButton;
         }
         /**
          * For example, in row 0 after a spacer, the id and name are both Control.Radio.Select0_1.
          */
         public RadioControl addRadioControl(){
            RadioControl radioControl = new RadioControl();
            radioControl.id = 
               new StringBuffer("Control.Radio.Select").append(index).append("_").append(controlList.size()).toString();
            radioControl.name = radioControl.id;
            controlList.add(radioControl);
            return radioControl;
         }
         /**
          * Checkboxes use their own prefix, but otherwise behave as radios because CheckboxControl
          * extends RadioControl.
          */
         public CheckboxControl addCheckboxButton(){
            CheckboxControl checkBoxControl = new CheckboxControl();
            checkBoxControl.id = 
               new StringBuffer("Control.Checkbox.Select").append(index).append("_").append(controlList.size()).toString();
            checkBoxControl.name = checkBoxControl.id;
            controlList.add(checkBoxControl);
            return checkBoxControl;
         }
         /**
          * No id is assigned, and its inherited "Static" type keeps it out of the
          * display-properties list.
          */
         public CustomHtmlControl addCustomHtmlControl(){
            CustomHtmlControl customControl = new CustomHtmlControl();
            controlList.add(customControl);
            return customControl;
         }
      }      
      /**
       * Holds pre-built markup that replaces the normal tag rendering entirely.
       */
      public static class CustomHtmlControl extends StaticControl {
         protected String tableHTML;
         public void setHTML(String isTable) {
            this.tableHTML = isTable;
         }
         /**
          * Skips the open tag, label, close tag and postCloseTagHtml of StaticControl.getHTML. An
          * unset value returns null, which the table builder's StringBuffer appends as "null".
          */
         public String getHTML(){
            return this.tableHTML;
         }                       
      }
   
      /**
       * The control for specifying checkbox html. Extends the radio button
       * control type.
       * 
       */
      public static class CheckboxControl extends RadioControl {
         /**
          * The inherited radio rendering handles the checked state and the label element; only the
          * input type and the default size of 70 differ.
          */
         public CheckboxControl() {
            setSize(70);
         }
   
         public String getType(){
            return "Checkbox";
         }
      }   
   
      /**
       * The control for specifying text box html. Extends general button html
       * control type.
       * 
       */
      public static class TextControl extends ButtonControl {
         protected boolean readOnly;
         /**
          * The default size of 75 is written as the input's size attribute, because ButtonControl
          * emits size whenever it is non-zero.
          */
         public TextControl() {
            setSize(75);
         }
         public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
         }
         public String getHTML(){
            // extraAttributes is recomputed on every render from readOnly, so an earlier value
            // never carries over. A read-only field renders with " readonly" after the space
            // ButtonControl adds.
            extraAttributes = "";
            if( readOnly ){
               extraAttributes += " readonly";
            }
            return super.getHTML();
         }
         public String getType(){
            return "Text";
         }
      }   
   
      /**
       * The control for specifying radio button html. Extends general button html
       * control type.
       */
      public static class RadioControl extends ButtonControl
      {
         /**
          * Set through setChecked and used only while rendering.
          */
         private boolean checked;
         public void setChecked( boolean checked ){
            this.checked = checked;
         }
         /**
          * Stores "checked" as the extra attribute before delegating. For example, a checked radio
          * renders as <input type="Radio" id="Control.Radio.Select0_1"
          * name="Control.Radio.Select0_1" checked> followed by its label and </input>.
          */
         public String getHTML(){
            if( checked ){
               extraAttributes = "checked";
            }

            return super.getHTML();
         }
         /**
          * Wraps the label in a label element bound to this control's id, with an optional title
          * and a leading non-breaking space. StaticControl.getHTML places it between the input's
          * open and close tags.
          */
         protected String getLabelHTML(){
            if( label != null ){
               StringBuffer strBuf = new StringBuffer();
               strBuf.append("<label for=\"");
               strBuf.append(id);
               strBuf.append("\"");
               if( toolTip != null ){
                  strBuf.append(" title=\"");
                  strBuf.append(toolTip);
                  strBuf.append("\"");
               }
               strBuf.append(">");
               strBuf.append("&nbsp;");
               strBuf.append(label);
               strBuf.append("</label>");
               
               return strBuf.toString();
            }
            
            // Without a label this defers to ButtonControl, which renders no label text.
            return super.getLabelHTML();
         }
         public String getType(){
            return "Radio";
         }
      }
      
      /**
       * The control for specifying button html.
       * Extends general HTML control type.
       * 
       */
      public static class ButtonControl extends StaticControl {
         
         /**
          * State for input rendering: value, tooltip, disabled and extraAttributes feed the input
          * attributes, and action, when set, replaces the name in getControlName.
          */
         protected boolean disabled;
         protected String value;
         protected String action;
         protected String eventName;
         /**
          * Zero means no size attribute is written.
          */
         protected int size = 0;
   
         public void setDisabled(boolean disabled) {
            this.disabled = disabled;
         }
               
         public void setValue(String value){
            this.value = value;
         }
                     
         public void setAction(String action) {
            this.action = action;
         }
         
         public void setEventName(String eventName){
            this.eventName = eventName;
         }
         
         public void setSize(int size){
            this.size = size;
         }
         
         /**
          * For example, a radio with action "LocalPath" is named Control.Radio.LocalPath; without
          * an action, Control.Radio.Select0_1 taken from its name.
          */
         public String getControlName(){
            if( action == null ){
               return new StringBuffer("Control.").append(getType()).append(".").append(name).toString();
            } else {
               return new StringBuffer("Control.").append(getType()).append(".").append(action).toString();
            }
         }
   
         /**
          * The input type is the control's getType value (Button, Text, Radio or Checkbox), and
          * the parameter is the extraAttributes value that StaticControl.getHTML passes in.
          */
         protected String getOpenTagHTML(String extraAttributes){
   
            StringBuffer strBuf = new StringBuffer();
                     
            strBuf.append("<input type=\"");
            strBuf.append(getType());
            strBuf.append("\" id=\"");
            strBuf.append(id);
            strBuf.append("\" name=\"");
            strBuf.append(name);
            strBuf.append("\"");
                     
            if( value != null ){
               strBuf.append(" value=\"");
               strBuf.append(value);
               strBuf.append("\"");
            }
                                
            if( toolTip != null ){
               strBuf.append(" title=\"");
               strBuf.append(toolTip);
               strBuf.append("\"");
            }
            
            if( disabled ){
               strBuf.append(" disabled");
            }
            
            // A space is added before the extra attributes, so subclasses store them without one.
            if( extraAttributes != null) {
               strBuf.append(" ");
               strBuf.append(extraAttributes);
            }
            
            // For example, event name "onClick" adds onClick="javascript:submitEvent(this)", so
            // the page script receives the input element itself.
            if( eventName != null ){
               strBuf.append(" ");
               strBuf.append(eventName);
               strBuf.append("=\"");
               strBuf.append("javascript:submitEvent(this)");
               strBuf.append("\"");
            }
            
            if( size != 0 ){
               strBuf.append(" size=\"").append(size).append("\"");
            }
            
            strBuf.append(">");
   
            return strBuf.toString();
         }
         
         protected String getLabelHTML(){
            return "";
         }
   
         /**
          * Closes the input element after the label text from getLabelHTML.
          */
         protected String getCloseTagHTML(){
                  return "</input>";
         }               
         
         public String getType() {
            return "Button";
         }      
      }   
      
      /**
       * The control for specifying image html.
       * Extends general HTML control type.
       * 
       */
      public static class ImageControl extends StaticControl
      {
         /**
          * Images render src, alt and optional dimensions; zero width or height leaves that
          * attribute out.
          */
         protected String src;
         protected String alt;
         protected int width = 0;
         protected int height = 0;
         
         public void setSrc(String src){
            this.src = src;
         }
         
         public void setAlt(String alt){
            this.alt = alt;
         }
         
         public void setWidth(int width){
            this.width = width;
         }
         
         public void setHeight(int height){
            this.height = height;
         }
         
         /**
          * Ignores the extra-attributes argument and any tooltip. Only alt, src and non-zero
          * dimensions are written.
          */
         protected String getOpenTagHTML(String extraAttributes){
            StringBuffer strBuf = new StringBuffer();
            
            strBuf.append("<img");
            // alt and src are always present, and become empty strings when not set.
            strBuf.append(" alt=\"").append((alt!=null) ? alt : "").append("\"");
            strBuf.append(" src=\"").append((src!=null) ? src : "").append("\"");
               
            if( width != 0 ){
               strBuf.append(" width=\"").append(width).append("\"");
            }
            
            if( height != 0 ){
               strBuf.append(" height=\"").append(height).append("\"");
            }
   
            strBuf.append(">");
            
            return strBuf.toString();
         }
         
         protected String getLabelHTML(){
            return "";
         }
         
         protected String getCloseTagHTML(){
            return "</img>";
         }
         
         /**
          * Always built from name, even though addImageControl sets only the id.
          */
         public String getControlName(){
            return new StringBuffer("Control.").append(getType()).append(".").append(name).toString();
         }
         
         public String getType() {
            return "Image";
         }
      }
      
      /**
       * The control for specifying static html.
       */
      public static class StaticControl {
         
         /**
          * Shared rendering state. Subclasses read these fields directly and replace the open tag,
          * label, close tag and type hooks.
          */
         protected String id;
         protected String name;
         protected String label;
         protected String toolTip;
         protected String postCloseTagHtml;
         protected String extraAttributes;
   
         public void setId(String id){
            this.id = id;
         }
   
         public String getId(){
            return id;
         }
      
         public void setName(String name){
            this.name = name;
         }
         
         public void setLabel(String label){
            this.label = label;
         }
         
         public void setPostCloseTagHtml(String html){
            this.postCloseTagHtml = html;
         }
         
         public void setToolTip(String toolTip){
            this.toolTip = toolTip;
         }
         
         /**
          * Static controls are named Control.Static. followed by their name, whatever their label.
          */
         public String getControlName(){
            return new StringBuffer("Control.Static.").append(name).toString();
         }
         
         /**
          * A template method that concatenates the open tag, label, close tag and optional
          * trailing HTML in that order. TextControl and RadioControl adjust extraAttributes before
          * calling it.
          */
         public String getHTML(){
         
            StringBuffer strBuf = new StringBuffer();
            
            strBuf.append(getOpenTagHTML(extraAttributes));
            strBuf.append(getLabelHTML());
            strBuf.append(getCloseTagHTML());
            
            if( postCloseTagHtml != null)
               strBuf.append(postCloseTagHtml);
            
            return strBuf.toString();
         }
   
         /**
          * Renders a span with the wcmFormText class and an optional title.
          */
         protected String getOpenTagHTML(String extraAttributes){
            
            StringBuffer strBuf = new StringBuffer();
            
            strBuf.append("<span class=\"wcmFormText\"");
            
            if( toolTip != null ){
               strBuf.append(" title=\"");
               strBuf.append(toolTip);
               strBuf.append("\"");
            }
            
            // Extra attributes are appended right after the previous attribute with no space, so a
            // value set here must start with its own leading space.
            if( extraAttributes != null )
               strBuf.append(extraAttributes);
            
            strBuf.append(">");
            
            return strBuf.toString();
         }
         
         /**
          * The label is returned raw and must be set before rendering, because StringBuffer.append
          * writes a null String as the text "null".
          */
         protected String getLabelHTML(){
            return label;
         }
         
         protected String getCloseTagHTML(){
            return "</span>";
         }
         public String getType() {
            return "Static";
         }
      }
   }   
}
