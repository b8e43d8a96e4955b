package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.util.Locale;

import javax.servlet.ServletContext;

/**
  * A utility class for uploading and downloading files. 
  */

public class UploadDownloadFileUtil {
    //used for download and upload
    private static final String TEMP_FILE_PREFIX_DL = "WcmDownload";
    private static final String TEMP_FILE_PREFIX_UL = "WcmUpload";
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    
    public static File initUploadCacheFile( Locale locale, ServletContext application, String prefix, String suffix) throws WcmException {
       String configDownloadDir = application.getInitParameter("uploadDir");
        
       if (prefix == null)
          prefix = TEMP_FILE_PREFIX_UL;
        if (suffix == null)
          suffix = TEMP_FILE_SUFFIX;

       return(initCacheFile(configDownloadDir, locale, prefix, suffix, false));
    }
    
    
    public static File initUploadFile(WcmController controller, String filename) throws WcmException 
    {
       String configDownloadDir = controller.getInitParameter("uploadDir");
       return(initCacheFile(configDownloadDir, controller.getClientLocale(), filename, false));
    }

    public static boolean isInUploadFolder(WcmController controller, String path) throws java.io.IOException
    {
       return isInFolder(new File(controller.getInitParameter("uploadDir")), new File(path));
    }

   public static File initUploadCacheFile( WcmController controller, String prefix, String suffix) throws WcmException {
      String configDownloadDir = controller.getInitParameter("uploadDir");
        
      if (prefix == null)
         prefix = TEMP_FILE_PREFIX_UL;
      if (suffix == null)
         suffix = TEMP_FILE_SUFFIX;

      return(initCacheFile(configDownloadDir, controller.getClientLocale(), prefix, suffix, false));
   }

    
       
    public static File initDownloadCacheFile(WcmController controller) throws WcmException {
       String configDownloadDir = controller.getInitParameter("downloadDir");
        return(initCacheFile(configDownloadDir, controller.getClientLocale(), TEMP_FILE_PREFIX_DL, TEMP_FILE_SUFFIX, true));
    }

    /**
     * Prepares a temporary file for the content of a property.
     * @param controller The parent controller.
     * @param prefix The prefix to assign to the temporary file; if null,
     * a default prefix is used.
     * @param suffix The suffix to assign to the temporary file; if null,
     * ".tmp" is used.
     * @return The temporary file for the content of a property.
     * @exception WcmException For any general error.
     */
    public static File initDownloadCacheFile(WcmController controller, String prefix, String suffix)
      throws WcmException {
       String configDownloadDir = controller.getInitParameter("downloadDir");
		
        if (prefix == null)
          prefix = TEMP_FILE_PREFIX_DL;
        if (suffix == null)
          suffix = TEMP_FILE_SUFFIX;
		
       return(initCacheFile(configDownloadDir, controller.getClientLocale(), prefix, suffix, true));
    }
    
    /**
    * Prepare a temporary file for the content of a property. This method allows
    * the caller to use the download directory of the servlet context in the event
    * there is no interaction with a WcmController.
    * @param locale Used for all WcmException messages.
    * @param application The servlet context holding the download directory setting.
    * @param prefix The prefix to assign to the temporary file; if null,
    * a default prefix is used.
    * @param suffix The suffix to assign to the temporary file; if null,
    * ".tmp" is used.
    * @return The temporary file for the content of a property.
    * @exception WcmException For any general error.
    */
   public static File initDownloadCacheFile(Locale locale, ServletContext application,
       String prefix, String suffix)
      throws WcmException {
      String configDownloadDir = application.getInitParameter("downloadDir");

      if (prefix == null)
         prefix = TEMP_FILE_PREFIX_DL;
      if (suffix == null)
         suffix = TEMP_FILE_SUFFIX;
      return(initCacheFile(configDownloadDir, locale, prefix, suffix, true));
   }
   
    /**
     * Prepares a temporary file for the content of a property.
     * @param configDownloadDir The directory for storing the content of a property.
     * It is created if it does not exist. If not specified, a WcmException is thrown.
     * @param locale Used for all WcmException messages.
     * @param prefix The prefix to assign to the temporary file.
     * @param suffix The suffix to assign to the temporary file.
     * @param isDownload true is this is for download to the browser
     * @return The temporary file for the content of a property.
     * @exception WcmException For any general error.
     */
    private static File initCacheFile(String configDownloadDir, Locale locale, String prefix, String suffix, boolean isDownload)
      throws WcmException {
        File f = null;
        String tempFolderPath = null;
        if (configDownloadDir != null && configDownloadDir.length() > 0){
             tempFolderPath = configDownloadDir;
         }

        try{
            File tempFolder = new File(tempFolderPath);
            if (!tempFolder.exists())
                tempFolder.mkdirs();
            f = File.createTempFile(prefix, suffix, tempFolder);
            f.deleteOnExit();
        }catch (Exception e){
            if (isDownload){
                // site admin must set these in web.xml
                throw new WcmException(locale,
                    "toolkit.UploadDownloadFileUtil.invalidDownloadDirectory",
                    "Site Administrator must set valid ''downloadDir'' in web.xml");
            }else{
                throw new WcmException(locale,
                    "toolkit.UploadDownloadFileUtil.invalidUploadDirectory",
                    "Site Administrator must set valid ''uploadDir'' in web.xml");
            }
        }
        
        return f;
    }

    private static File initCacheFile(String configDownloadDir, Locale locale, String filename, boolean isDownload)
    throws WcmException {
      File f = null;
      String tempFolderPath = null;
      if (configDownloadDir != null && configDownloadDir.length() > 0){
          tempFolderPath = configDownloadDir;
      }


      try{
          File tempFolder = new File(tempFolderPath);
          if (!tempFolder.exists())
              tempFolder.mkdirs();
          f = new File(tempFolder, filename);
          if (!isInFolder(tempFolder, f))
              throw new IllegalArgumentException(filename);
          f.deleteOnExit();
      }catch (Exception e){
          if (isDownload){
              throw new WcmException(locale,
                  "toolkit.UploadDownloadFileUtil.invalidDownloadDirectory",
                  "Site Administrator must set valid ''downloadDir'' in web.xml");
          }else{
              throw new WcmException(locale,
                  "toolkit.UploadDownloadFileUtil.invalidUploadDirectory",
                  "Site Administrator must set valid ''uploadDir'' in web.xml");
          }
      }

      return f;
  }

    private static boolean isInFolder(File folder, File file) throws java.io.IOException {
      String base = folder.getCanonicalPath();
      if (!base.endsWith(File.separator))
          base = base + File.separator;
      return file.getCanonicalPath().startsWith(base);
  }
    
}
