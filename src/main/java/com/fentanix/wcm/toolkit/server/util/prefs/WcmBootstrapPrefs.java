/*
 * Keeps bootstrap settings in a Properties map and copies them into typed string fields for the
 * getters and setters. Each constructor stores either a file path or a servlet context, and most
 * then call reload. reload reads "bootstrap.properties" from the path if one is set, otherwise
 * from a stream that ConfigurationUtil gets through the context. If reading fails, it fills the
 * map with defaults and then copies each key into its field, base64-decoding the guest
 * credentials. save writes to the same target through store, which first copies a subset of the
 * fields back into the map, encoding the guest credentials.
 */
package com.fentanix.wcm.toolkit.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * WcmBootstrapPrefs imports and exports the bootstrap.properties and enforces constraints
 * on the fields within the bootstrap.properties file.
 */

public class WcmBootstrapPrefs extends Properties {

    /**
     * Used only when configFilePath is null; both reload and save then get their streams from
     * ConfigurationUtil through this context.
     */
    private ServletContext context;    
    /**
     * When non-null this path takes precedence over the context for both reading and writing.
     */
    private String configFilePath = null;
    /**
     * Set by reload: true only when the whole load and close finished without an exception.
     */
    private boolean   bootstrapFileExists = false;
    private String  prefName;
    private String  objectStoreName;
    private String  sslInfo;
    private String  javaHttpPort;
    private String  guestUser;
    private String  guestPassword;
    private String  allowGuest;
    private String  bannerPath;
    private String  bannerWidth;
    private String  bannerHeight;
    private String  eProcess;
    private String  docServer;
    private String  israInterfaceServletURL;
    private String  installDir;
    private String  setContainmentNameOnAdd;
    private String  componentSortOrderOffset;
    /**
     * These initial values last only until reload runs, which replaces every field from the map
     * with its own default.
     */
    private String  generateTokens = String.valueOf(true);
    private String  acceptTokens = String.valueOf(true);
    private String  tokenTimeoutInterval = "5";
    private String  promptAddOnSend = "false";
    private String  showFolderInheritance = "false";
    private String  cvlDisplayRangeMax;
    private String  scvlMergeFileVersionId;
    private String  scvlMergeFileVersionSeriesId;
    private String  scvlMergeFileRefreshInterval;
    private String  scvlShowChoiceValue;  // Choice List properties
    private String  useEnhancedTimeZoneDetection = String.valueOf(false);
    private String  quotesRequiredForContentPhraseSearch = String.valueOf(true);
    private String  usePropertyTemplateChoices = String.valueOf(false);
    
    /**
     * reload is never called here, so fields without an initializer stay null until reload(...) is
     * called; getters that dereference them, such as getAllowGuest, need that call first.
     */
    public WcmBootstrapPrefs() {
        // do nothing
    }

    /**
     * The locale is passed through reload to the base64 decoding of the guest user and password.
     */
    public WcmBootstrapPrefs(Locale locale, String filePath) throws IOException {
        this.configFilePath = filePath;
        reload(locale);
    }

    /**
     * Same as the locale form but decodes with Locale.getDefault().
     */
    public WcmBootstrapPrefs(String filePath) throws IOException {
        this.configFilePath = filePath; 
        reload();
    }

    /**
     * Leaves configFilePath null, so reload reads through ConfigurationUtil with this context.
     */
    public WcmBootstrapPrefs(Locale locale, ServletContext aContext) throws IOException {
        this.context = aContext;
        reload(locale);
    }
    
    public WcmBootstrapPrefs(ServletContext aContext) throws IOException {
        this.context = aContext;
        reload();
    }
    
    /**
     * @return Returns the InstallDir.
     */
    public String getInstallDir() {
        return installDir;
    }   
    

    /**
     * @return Returns the generateTokens.
     */
    public boolean getGenerateTokens() {
        // Boolean.valueOf(String) is true only for "true" in any letter case; null or any other
        // text gives false.
        return Boolean.valueOf(generateTokens).booleanValue();
    }

    /**
     * @param generateTokens The generateTokens to set.
     */
    public void setGenerateTokens(boolean generateTokens) {
       this.generateTokens = String.valueOf(generateTokens);
    }

    /**
     * @return Returns the israInterfaceServletURL.
     */
    public String getIsraInterfaceServletURL() {
        return israInterfaceServletURL;
    }

    /**
     * @param israInterfaceServletURL The israInterfaceServletURL to set.
     */
    public void setIsraInterfaceServletURL(String israInterfaceServletURL) {
        this.israInterfaceServletURL = israInterfaceServletURL;
    }
    
    

    /**
     * Determines if enhanced time zone detection should be used.
     * @return Returns the useEnhancedTimeZoneDetection value.
     */
    public boolean getUseEnhancedTimeZoneDetection() {
        return Boolean.valueOf(useEnhancedTimeZoneDetection).booleanValue();
    }

    /**
     * Set the useEnhancedTimeZoneDetection state used to determine if enhanced time zone
     * detection should be used.
     * @param useEnhancedTimeZoneDetection true when enhanced time zone detection should be used
     */
    public void setUseEnhancedTimeZoneDetection(boolean useEnhancedTimeZoneDetection) {
        this.useEnhancedTimeZoneDetection = String.valueOf(useEnhancedTimeZoneDetection);
    }

    
    /**
     * @return Returns if quotes should be required for the content search phrase search.
     */
    public boolean getQuotesRequiredForContentPhraseSearch() {
        return Boolean.valueOf(quotesRequiredForContentPhraseSearch).booleanValue();
    }

    /**
     * @param quotesRequiredForContentPhraseSearch the state to set.
     */
    public void setQuotesRequiredForContentPhraseSearch(boolean quotesRequiredForContentPhraseSearch) {
        this.quotesRequiredForContentPhraseSearch = String.valueOf(quotesRequiredForContentPhraseSearch);
    }
    
    
    /**
     * @return Returns the acceptTokens.
     */
    public boolean getAcceptTokens() {
        return Boolean.valueOf(acceptTokens).booleanValue();
    }

    /**
     * @return Returns the promptAddOnSend.
     */
    public boolean getPromptAddOnSend() {
       return Boolean.valueOf(promptAddOnSend).booleanValue();
    }

    /**
     * @param promptAddOnSend The promptAddOnSend to set.
     */
    public void setPromptAddOnSend(boolean promptAddOnSend) {
        this.promptAddOnSend = String.valueOf(promptAddOnSend);
    }
    
    /**
     * @return Returns the showFolderInheritance.
     */
    public boolean getShowFolderInheritance() {
        return Boolean.valueOf(showFolderInheritance).booleanValue();
    }

    
    /**
     * @return Returns the componentSortOrderOffset.
     */
    public int getComponentSortOrderOffset() {
        // Starts at 0 so a value that fails to parse lands outside the accepted range below.
        int offSet = 0;
        
        // A value that is not a number falls back to the default.
        
        try {
            offSet = Integer.parseInt(componentSortOrderOffset);
        } catch (Exception e) {}
        
        // Only 1 to 999 is kept; anything else becomes 1000, e.g. "250" gives 250, "0" or "1000"
        // gives 1000, and "abc" leaves offSet 0 and gives 1000.
        if ( ((offSet > 0 ) && (offSet < 1000)) ) {
            return offSet;
        } else {
            return 1000;
        }
    }
    
    /**
     * @param acceptTokens The acceptTokens to set.
     */
    public void setAcceptTokens(boolean acceptTokens) {
        this.acceptTokens = String.valueOf(acceptTokens);
    }

    /**
     * @return Returns the tokenTimeoutInterval.
     */
    public int getTokenTimeoutInterval() {
        // Unlike getComponentSortOrderOffset there is no fallback, so a non-numeric value such as
        // "" throws NumberFormatException to the caller.
        return Integer.valueOf(tokenTimeoutInterval).intValue();
    }

    /**
     * @param tokenTimeoutInterval The tokenTimeoutInterval to set.
     */
    public void setTokenTimeoutInterval(int tokenTimeoutInterval) {
        this.tokenTimeoutInterval = String.valueOf(tokenTimeoutInterval);
    }

    public String getSSLInfo()                      {return sslInfo;}
    public void setDocumentationServer(String url)  {docServer = url;}
    public String getDocumentationServer()          {return docServer;}
    public String getApplicationName()              {return prefName;}
    public void setApplicationName(String appName)  {prefName = appName;}
    public void setSSLInfo(String newSSLInfo)       {sslInfo = newSSLInfo;}
    public void setJavaHTTPPort(String port)        {javaHttpPort = port;}
    public String getJavaHTTPPort()                 {return javaHttpPort;}
    public String getGuestUser()                    {return guestUser;}
    public void setGuestUser(String guestUserID)    {guestUser = guestUserID;}
    public String getGuestPassword()                {return guestPassword;}
    public void setGuestPassword(String password)   {guestPassword = password;}
    /**
     * Case-sensitive, unlike the Boolean.valueOf getters: "TRUE" gives false here although
     * getGenerateTokens would read it as true.
     */
    public boolean getAllowGuest()                  {return allowGuest.equals("true");}
    /**
     * True for any value except null or "skip" in any case; the default "run" counts as
     * configured.
     */
    public boolean isEProcessConfigured()           {return eProcess != null && !eProcess.equalsIgnoreCase("skip");}
    public String getPrefsObjectStoreName()         {return objectStoreName;}
    /** @exclude */
    public void setPrefsObjectStoreName(String newObjectStoreName) {
       objectStoreName = newObjectStoreName;     
    }

    /**
     * Stores lowercase text so the case-sensitive check in getAllowGuest matches what this setter
     * writes.
     */
    public void setAllowGuest(boolean allow)        {allowGuest = allow ? "true" : "false";}

    public String getBannerImagePath()              {return bannerPath;} 
    
    
    public boolean getUsePropertyTemplateChoices()   {return Boolean.valueOf(usePropertyTemplateChoices).booleanValue();}
    public void setBannerImagePath(String imagePath) {bannerPath = imagePath;}
    public String getBannerImageWidth()              {return bannerWidth;}
    /**
     * Kept as decimal text because the field is written straight into the map by store.
     */
    public void setBannerImageWidth(int width)       {bannerWidth = Integer.toString(width);}
    public String getBannerImageHeight()             {return bannerHeight;}
    public void setBannerImageHeight(int height)     {bannerHeight = Integer.toString(height);}

    /**
     * @return Returns the scvlMergeFileVersionId.
     */
    public String getMergeFileVersionId() {
        return scvlMergeFileVersionId;
    }
    
    
    /**
     * @return Returns the scvlMergeFileVersionSeriesId.
     */
    public String getMergeFileVersionSeriesId() {
        return scvlMergeFileVersionSeriesId;
    }
    
    
    /**
     * @return Returns the scvlMergeFileRefreshInterval.
     */
    public int getMergeFileRefreshInterval() {
        // Parses on every call with no fallback; the default "20" from reload gives 20, while a
        // non-numeric value throws NumberFormatException.
        return Integer.valueOf(scvlMergeFileRefreshInterval).intValue();
    }
      
    /**
     * @return Returns the scvlShowChoiceValue.
     */
    public boolean getShowChoiceValue() {
        return Boolean.valueOf(scvlShowChoiceValue).booleanValue();
    }
        
    /**
     * @return Returns if Containment Name is set on add.
     */
    public boolean getSetContainmentNameOnAdd() {
        // Exact, case-sensitive match with "true"; the field is null until reload runs.
        return ((setContainmentNameOnAdd.equals("true")) ? true : false);  
    }

    /**
     * @return Returns the cvlDisplayRangeMax.
     */
    public String getCvlDisplayRangeMax() {
        
        // Only an empty value falls back to "5000"; other text is returned as is without checking
        // that it is a number.
        if ( cvlDisplayRangeMax.length() > 0)
            return cvlDisplayRangeMax;
        else
            return "5000";
    }
    
    
    public String getConfigFilePath() {
        // Returns null regardless of which path the object was built with.
        return null;
    }

    /**
     * @return Returns true if Bootstrap Preferences file already exist.
     */
    public boolean isBootstrapFileExisting() {
        return bootstrapFileExists;
    }
    
    public boolean isUsingLocalPreferences() {
        // A missing, empty or "skip" (any case) object store id means preferences are kept
        // locally.
        if (objectStoreName == null ||
           objectStoreName.length() == 0 ||
           objectStoreName.equalsIgnoreCase("skip")) {
           	return true;
        }
        return false;
    }

    /**
     * Writes defaults into the map, not the fields; reload calls it only after a failed load and
     * then copies these keys into the fields. Keys not set here, such as showFolderInheritance,
     * get their values from the defaults passed to getProperty in reload.
     */
    protected void loadDefaults() {

        setProperty("prefName", "Workplace");
        setProperty("objectStoreId", "");
        setProperty("sslInfo", "");
        setProperty("javaHttpPort", "");
        setProperty("guestUser", "");
        setProperty("guestPassword", "");
        setProperty("allowGuest", "false");
        setProperty("bannerPath", "images/web/common/Banner.gif");
        setProperty("bannerWidth", "264");
        setProperty("bannerHeight", "35");
        setProperty("eProcess", "run");
        setProperty("documentationServer", "");        
        setProperty("generateTokens", String.valueOf(true));
        setProperty("acceptTokens", String.valueOf(true));
        setProperty("tokenTimeoutInterval", "5");        
        setProperty("promptaddonsend", "false");
        setProperty("israInterfaceServletURL", "");
        setProperty("installDir", "");
        setProperty("setContainmentNameOnAdd", String.valueOf(true));   
        setProperty("componentSortOrderOffset", "1000");
        setProperty("cvlDisplayRangeMax", "5000");
        
        // Choice List properties
        setProperty("scvlMergeFileVersionId", "");
        setProperty("scvlMergeFileVersionSeriesId", "");
        setProperty("scvlMergeFileRefreshInterval", "20");

        // Set default value for scvlShowChoiceValue to a string representation 
        // of a boolean, as required by setProperty()
        setProperty("scvlShowChoiceValue", String.valueOf(false));

        setProperty("timeZoneDetectionMethod", "");   
        
        // Property template choice list override 
        setProperty("usePropertyTemplateChoices", "false");   
        
    }

    public void reload(Locale locale) throws IOException {
        // load adds to the existing map without clearing it, so keys from an earlier load stay
        // when a later file omits them.
        try {
            // A set file path wins; the context branch is taken only when no path was given.
            if (configFilePath != null) {
                FileInputStream in = new FileInputStream(configFilePath);
                try {
                    load(in);
                } finally {
                    // Closing in finally releases the stream even when load throws; that exception
                    // still reaches the catch below.
                    in.close();
                }
            } else {
                InputStream in = ConfigurationUtil.getConfigFileInputStream( "bootstrap.properties", context);
                try {
                    load(in);
                } finally {
                    in.close();
                }
            }
            // Reached only after load and close both succeeded.
            bootstrapFileExists = true;
        } catch (Exception e) {
            bootstrapFileExists = false;
            loadDefaults();
        }
        
        // The second argument is used only when the key is absent from the map, so a present but
        // empty value stays empty.
        prefName = getProperty("prefName", "Workplace");
        objectStoreName = getProperty("objectStoreId", "");
        sslInfo = getProperty("sslInfo", "");
        javaHttpPort = getProperty("javaHttpPort", "");
        // decode returns null when decoding fails, so guestUser and guestPassword can end up null.
        guestUser = decode(locale, getProperty("guestUser", ""));
        guestPassword = decode(locale, getProperty("guestPassword", ""));
        allowGuest = getProperty("allowGuest", "false");
        bannerPath = getProperty("bannerPath", "images/web/common/Banner.gif");
        bannerWidth = getProperty("bannerWidth", "264");
        bannerHeight = getProperty("bannerHeight", "35");
        eProcess = getProperty("eProcess", "run");
        docServer = getProperty("documentationServer", "");
        generateTokens = getProperty("generateTokens", String.valueOf(true));
        acceptTokens = getProperty("acceptTokens", String.valueOf(true));
        // The key is all lowercase, unlike the field and the other camel-case keys; store uses the
        // same key.
        promptAddOnSend = getProperty("promptaddonsend", "false");
        showFolderInheritance = getProperty("showFolderInheritance", "false");
        componentSortOrderOffset = getProperty("componentSortOrderOffset", "1000");
        tokenTimeoutInterval = getProperty("tokenTimeoutInterval", "5");
        israInterfaceServletURL = getProperty("israInterfaceServletURL", "");
        installDir = getProperty("installDir", "");
        setContainmentNameOnAdd  = getProperty("setContainmentNameOnAdd", String.valueOf(true));        
        cvlDisplayRangeMax  = getProperty("cvlDisplayRangeMax", "5000");
        
        // Choice List properties
        scvlMergeFileVersionId = getProperty("scvlMergeFileVersionId", "");
        scvlMergeFileVersionSeriesId = getProperty("scvlMergeFileVersionSeriesId", "");
        scvlMergeFileRefreshInterval = getProperty("scvlMergeFileRefreshInterval", "20");
        scvlShowChoiceValue = getProperty("scvlShowChoiceValue", String.valueOf(false));

        useEnhancedTimeZoneDetection = getProperty("useEnhancedTimeZoneDetection", String.valueOf(false));
        quotesRequiredForContentPhraseSearch = getProperty("quotesRequiredForContentPhraseSearch", String.valueOf(true));
        // Property template choice list override
        usePropertyTemplateChoices = getProperty("usePropertyTemplateChoices", "false");

    }

    public void reload() throws IOException {
        reload(Locale.getDefault());
    }
    
    /**
     * Writes to the same target reload reads from: the file path if set, otherwise the context
     * stream.
     */
    public void save() throws IOException {
	    try {
	        if (configFilePath != null) {	            
	            FileOutputStream out = new FileOutputStream(configFilePath);
	            try {
	                // Calls this class's store override, so the fields are copied into the map
	                // before writing.
	                store(out, "bootstrap.properties");
	            } finally {
	                out.close();
	            }
	        } else {
                OutputStream out = ConfigurationUtil.getConfigFileOutputStream("bootstrap.properties", context);
	            try {
	                store(out, "bootstrap.properties");
	            } finally {
	                out.close();
	            }
	        }
	    } catch (Exception e) {
	        // Any failure, including an IOException, is rethrown as a new IOException with only
	        // the message, so the original cause and type are lost.
	        throw new IOException(e.getMessage());
	    }
    }

    /**
     * Copies only the listed fields into the map. Keys such as installDir,
     * componentSortOrderOffset, cvlDisplayRangeMax, showFolderInheritance,
     * usePropertyTemplateChoices and the scvl keys are written with whatever the map already holds
     * from the last load or loadDefaults.
     */
    public void store(OutputStream out, String header) throws IOException {
       setPropertyValue("prefName", prefName);
       setPropertyValue("objectStoreId", objectStoreName);
       setPropertyValue("sslInfo", sslInfo);
       setPropertyValue("javaHttpPort", javaHttpPort);
       // If encoding fails, encode returns null and setPropertyValue skips the key, so the map
       // keeps its earlier value.
       setPropertyValue("guestUser", encode(guestUser));
       setPropertyValue("guestPassword", encode(guestPassword));
       setPropertyValue("allowGuest", allowGuest);
       setPropertyValue("bannerPath", bannerPath);
       setPropertyValue("bannerWidth", bannerWidth);
       setPropertyValue("bannerHeight", bannerHeight);
       setPropertyValue("eProcess", eProcess);
       setPropertyValue("documentationServer", docServer);
       setPropertyValue("generateTokens", generateTokens);
       setPropertyValue("acceptTokens", acceptTokens);
       setPropertyValue("tokenTimeoutInterval", tokenTimeoutInterval);
       setPropertyValue("promptaddonsend", promptAddOnSend);
       setPropertyValue("israInterfaceServletURL", israInterfaceServletURL);
       setPropertyValue("setContainmentNameOnAdd", setContainmentNameOnAdd);
       setPropertyValue("useEnhancedTimeZoneDetection", useEnhancedTimeZoneDetection);
       setPropertyValue("quotesRequiredForContentPhraseSearch", quotesRequiredForContentPhraseSearch);
       // Writes the whole map, including keys that no field mirrors.
       super.store(out, header);
    }
    
    private void setPropertyValue(String key, String val) {
        // Skipping nulls avoids the NullPointerException that Properties.setProperty throws for a
        // null value, and leaves the existing entry unchanged.
        if (key != null && val != null) {
            setProperty(key, val);
        }
    } 
    
    /**
     * Any exception from encoding becomes a null return, which store treats as no value to write.
     */
    private static String encode(String str) {
        try {
            return WcmEncodingUtil.encodeBase64(str);
        } catch (Exception e) {
            return null;
        }   
    }
    
    /**
     * Any exception from decoding becomes a null return, which reload stores in the guest fields.
     */
    private static String decode(Locale locale, String str) {
        try {
            return WcmEncodingUtil.decodeBase64(locale, str);
        } catch (Exception e) {
            return null;
        } 
    }
}
