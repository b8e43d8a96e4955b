package com.fentanix.wcm.toolkit.server.base;

import java.io.Writer;
import java.util.Iterator;

/**
 * This interface provides methods to access the header module
 */
public interface WcmHeaderModuleInterface extends WcmUiModuleInterface {
	

    /**
     * Method that adds a CSS filename to the list of CSS files.
     * @param cssFile
     */
    void addCssFile(String cssFile);
    
    /**
     * Method that adds a JavaScript file name to the list of JavaScript files.
     * @param jsFile
     */
    void addJsFile(String jsFile);
    
    /**
     * Method that sets the content type attribute for the HEADER tag.
     * @param contentType
     */
    public void setContentType(String contentType);
    
    /**
     * Method that sets up the HEADER module's build tags.
     * @param buildVersion
     * @param buildDate
     * @param buildCopyright
     */
    public void setBuildInfo(String buildVersion, String buildDate, String buildCopyright);
    
    /**
     * Method that returns the HEADER module's content type.
     * @return WcmHeaderModule's content type.
     */
    public String getContentType();
    
    /**
     * Method that returns the build version tag value.
     * @return Build version tag value.
     */
    public String getBuildVersion();
    
    /**
     * Method that returns the build date tag value.
     * @return Build date tag value.
     */
    public String getBuildDate();
    
    /**
     * Method that returns the build copyright tag value.
     * @return Build copyright tag value.
     */
    public String getBuildCopyright();
    
    /**
     * Method that returns the page's title.
     * @return Page title.
     */
    public String getTitle();
    
    /**
     * Method that returns an iterator of all the CSS files to be included.
     * @return An iterator of all the CSS files to be included.
     */
    public Iterator getCssFiles();
    
    /**
     * Method that returns an iterator of all the JavaScript files to be included.
     * @return An iterator of all the JavaScript files to be included.
     */
    public Iterator getJsFiles();
    
    /**
     * Method that renders the CSS file tags.
     * @param out Where to write the CSS file tags.
     * @throws Exception
     */
    public void renderCssFiles(Writer out) throws Exception;
    
    /**
     * Method that renders the JavaScript file tags.
     * @param out Where to write the JavaScript file tags.
     * @throws Exception
     */
    public void renderJsFiles(Writer out) throws Exception;
    
    
    /**
     * Method that adds custom tagName/value to be placed within the <head> element of
     * the HTML page.
     * @param tagName The name of the tag to add.
     * @param value Value of the tag.
     */
    public void addJsTag(String tagName, String value);
    
    /**
     * Method that sets this page's title.
     * @param title Page title.
     */
    public void setTitle(String title);
}
