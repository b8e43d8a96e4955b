/*
 * Collects what a page's head section needs, namely stylesheets, script files, inline script
 * blocks, preload images, title, charset and build info. render writes these in a fixed order:
 * base element, title, stylesheets, preload images, script files, inline scripts, charset meta,
 * then build meta. The add methods keep insertion order and skip duplicates, and inline scripts
 * are keyed, so adding under an existing key replaces that block's text. Relative paths are
 * resolved against getBasePath from WcmUiModule.
 */
package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.collections.map.ListOrderedMap;

public class WcmHeaderModule extends WcmUiModule 
    implements WcmHeaderModuleInterface
{
    /**
     * Prefix for preload variable names; with the default value the images become _preloadImage_1,
     * _preloadImage_2 and so on.
     */
    protected String preloadImagePrefix = "_preloadImage_";
    protected ArrayList cssFiles = new ArrayList();
    protected ArrayList jsFiles = new ArrayList();
    protected ArrayList preloadImages = new ArrayList();
    /**
     * A ListOrderedMap keeps a key's first insertion position, so re-adding a key changes its
     * script text but not its place in the output.
     */
    protected ListOrderedMap jsTags = new ListOrderedMap();
    protected String title = null;
    protected String buildVersion = null;
    protected String buildDate = null;
	protected String buildCopyright = null;
    /**
     * Used as the charset value in the Content-Type meta tag, not as a MIME type.
     */
    protected String contentType = "UTF-8";

	public static WcmHeaderModule getHeaderModule(WcmController controller)
	{
		// Return header module instance, if it exists
		WcmHeaderModuleInterface hmi = controller.getHeaderModule();
		// Returns null when the controller's header module is some other WcmHeaderModuleInterface
		// implementation, so callers must check the result before use.
		return (WcmHeaderModule) (hmi instanceof WcmHeaderModule ? hmi : null);
	}
    
    /** Sets the document title. **/
    public void setTitle(String titleValue)
    {
        title = titleValue;
    }
    /** Gets the document title. **/
    public String getTitle()
    {
        return title;
    }

    public void setBuildInfo(String version, String date, String copyright)
    {
    	buildVersion = version;
    	buildDate = date;
		buildCopyright = copyright;
    }

    public String getBuildVersion()
    {
		return buildVersion;
    }
    
	public String getBuildDate()
	{
		return buildDate;
	}

	public String getBuildCopyright()
	{
		return buildCopyright;
	}

    public void setContentType(String typeValue)
    {
        // A null argument is ignored and the current value is kept.
        if (typeValue != null)
            contentType = typeValue;
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
    /** Returns the stylesheet files. **/
    public Iterator getCssFiles()
    {
        return cssFiles.iterator();
    }
    
    /** Adds a stylesheet file to the collection. **/
    public void addCssFile(String cssFile)
    {
        // The duplicate check uses equals, so the same path added twice is written only once;
        // addJsFile and addPreloadImage follow the same rule.
        if (cssFiles.indexOf(cssFile) == -1)
            cssFiles.add(cssFile);
    }

    /** Returns the JavaScript files. **/
    public Iterator getJsFiles()
    {
        return jsFiles.iterator();
    }
    /** Adds a JavaScript file to the collection. **/
    public void addJsFile(String jsFile)
    {
        if (jsFiles.indexOf(jsFile) == -1)
            jsFiles.add(jsFile);
    }
    
    /** Adds a JavaScript tag to the collection. **/
    public void addJsTag(String key, String jsTagValue)
    {
        jsTags.put(key, jsTagValue);
    }
    
    /** Returns the preload images. **/
    public Iterator getPreloadImages()
    {
        return preloadImages.iterator();
    }
    /** Adds a preload image to the collection. **/
    public void addPreloadImage(String preloadImage)
    {
        if (preloadImages.indexOf(preloadImage) == -1)
            preloadImages.add(preloadImage);
    }

    /** Sets the prefix of the script variable names used for preloaded images. A running number is appended
        to the prefix to build a unique name. */
    public void setPreloadImagePrefix(String preloadImagePrefix)
    {
        this.preloadImagePrefix = preloadImagePrefix;
    }

    public void renderBasePath(Writer w) throws Exception
    {
        // The base href always ends with a slash, so relative links resolve under the base path.
        w.write("\n    <base href='"+getBasePath()+"/'>\n");
    }
    
    public void renderJsTags(Writer w) throws Exception
    {
        for (int i = 0; i < jsTags.size(); i++)
        {
            String value = (String)jsTags.getValue(i);
            w.write("    <script>\n");
            w.write(value);
            w.write("\n    </script>\n");
        }
    }
    
    public void renderTitle(Writer w) throws Exception
    {
        String titleValue = getTitle();
        // A null title gives an empty title element.
        w.write("    <title>"+(titleValue != null ? titleValue : "")+"</title>\n");
    }
    
    public void renderCssFiles(Writer w) throws Exception
    {
        for (Iterator e = getCssFiles(); e.hasNext(); )
        {
            String cssFile = (String)e.next();
            try
            {
            	// The result is only used to test whether the name parses as an absolute URL. A
            	// relative name such as css/main.css throws and becomes basePath/css/main.css,
            	// while an absolute one is written unchanged.
            	new URL(cssFile);
            }
            catch (Exception exc)
            {
            	// Only append base path to file if it's relative
                cssFile = getBasePath()+'/'+cssFile;
            }
            w.write("    <link rel='stylesheet' href='"+cssFile+"' type='text/css'>\n");
        }
    }

    public void renderPreloadImages(Writer w) throws Exception
    {
        Iterator iter = getPreloadImages();
        // No script block is written when no images were added.
        if (iter.hasNext())
        {
           int count = 0;
           w.write("    <script>\n");
           while (iter.hasNext())
           {
               String preloadImage = (String)iter.next();
               // Pre-increment makes the numbering start at 1.
               String variableName = preloadImagePrefix + (++count);
               w.write("        var "+variableName+" = new Image(); "+variableName+".src = \""+preloadImage+"\";\n");
           }
           w.write("    </script>\n");
        }
    }

    public void renderJsFiles(Writer w) throws Exception
    {
        w.write("    <script>\n");
        // baseURL is written before any script file is included, so those scripts can read it;
        // unlike stylesheets, every script file is prefixed with the base path.
        w.write("       var baseURL = \"" + getBasePath() + "\";\n");
        w.write("    </script>\n");
   
        for (Iterator e = getJsFiles(); e.hasNext(); )
        {
            String jsFile = (String)e.next();
            w.write("    <script src='"+getBasePath()+"/"+jsFile+"'></script>\n");
        }
    }
    
    public void renderContentType(Writer w) throws Exception
    {
        w.write("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset="+contentType+"\">\n");
    }

	public void renderVersionInfo(Writer w) throws Exception
	{
		if (buildVersion != null)
		{
			w.write("    <meta name='BuildName' content='"+buildVersion+"'>\n");
			w.write("    <meta name='BuildDate' content='"+buildDate+"'>\n");
			w.write("    <meta name='Copyright' content='"+buildCopyright+"'>\n");
		}
	}

    /** Renders the head section of the page. **/
    public void render(Writer w) throws Exception
    {
        renderBasePath(w);
        renderTitle(w);
        renderCssFiles(w);
        renderPreloadImages(w);
        renderJsFiles(w); 
        renderJsTags(w);
        renderContentType(w);
        renderVersionInfo(w);
    }    
}
