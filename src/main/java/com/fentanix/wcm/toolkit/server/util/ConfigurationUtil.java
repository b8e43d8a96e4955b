package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class for retrieval of application configuration files.
 */
public class ConfigurationUtil 
{
	/**
	 * Initializes a new instance of the <code>ConfigurationUtil</code> class. 
	 */
	private ConfigurationUtil()
	{
		// no instances
	}
	
	// internal variable holds the path to configuration folder
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger( ConfigurationUtil.class );	
	private static String     configurationDirPath = null;
	private static String     bootstrapFile = null;
	private static Map        configFolderMap = Collections.synchronizedMap(new HashMap());
	private static Map        urlResourceMap = new HashMap();
	private static boolean    initialized = false;
	private static NodeList   contextParamList = null;
	private static List       initLogMessages = new ArrayList();
	
	/** Initialize ConfigurationUtil
	 * @param application ServletContext
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static void initialize( ServletContext application ) 
		throws MalformedURLException, IOException, SAXException,
			   ParserConfigurationException
	{
		// Only the first call loads anything. The flag is set last, so if any step throws, the
		// next call starts the whole load again.
		if (!initialized) {
			initLogMessages.add("Load /WEB-INF/ url resources");
			// Only files directly in /WEB-INF/ are taken here. The xml and xsl subtrees below are
			// walked recursively.
			loadUrlResources(application, "/WEB-INF/", false);
			initLogMessages.add("Load /WEB-INF/xml url resources");
			loadUrlResources(application, "/WEB-INF/xml/", true);
			initLogMessages.add("Load /WEB-INF/xsl url resources");
			loadUrlResources(application, "/WEB-INF/xsl/", true);
			initLogMessages.add("Finished loading URL Resources.");
			// These assignments always overwrite whatever getConfigDirPath or
			// getBootstrapFileValue cached earlier. The result is null when web.xml lacks the
			// parameter.
			configurationDirPath = application.getInitParameter("configurationDirectory");
			bootstrapFile        = application.getInitParameter("bootstrapFile");
			initialized = true;
		}
	}
	
	/**
	 * Fills urlResourceMap keyed by full resource path, e.g. "/WEB-INF/xml/a.xml". A trailing "/"
	 * marks a directory in getResourcePaths output.
	 */
	private static void loadUrlResources(ServletContext sc, String basePath, boolean recurse) throws MalformedURLException {
		Set paths = sc.getResourcePaths(basePath);
		if (paths != null) {
			for (Iterator i = paths.iterator(); i.hasNext();) {
				String path = (String) i.next();
				if (path.endsWith("/")) {
					if (recurse){
						loadUrlResources(sc, path, true);
					}
				} else {
					URL resource = sc.getResource(path);
					// Path and URL pairs go in as Object[] so dumpInitLog can tell them from plain
					// String messages. A null URL is stored too and is logged as NOT FOUND.
					initLogMessages.add(new Object[] {path, resource});
					urlResourceMap.put(path, resource);
				}
			}
		}
	}
	
	/**
	 * Method to get the configuration directory for this web application from the
	 * web.xml.
	 * @param webInfFolder Path to the WEB-INF folder containing the web.xml file.
	 * @return The value specifed for the configurationDirectory context param.
	 * @throws Exception
	 */
	public static String getConfigDirPath(String webInfFolder) throws Exception
	{
		// This is the fallback when initialize has not supplied a value. A null result is not
		// cached, so later calls look it up again, from the already parsed context-param list.
		if( configurationDirPath == null ){
			configurationDirPath = getInitParam(webInfFolder, "configurationDirectory");
		}
		return configurationDirPath;
	}

	/**
	 * Method to get the bootstrap property file specifier for this application from the
	 * web.xml.
	 * @param webInfFolder Path to the WEB-INF folder containing the web.xml file.
	 * @return The value specified for the bootstrapFile context param.
	 * @throws Exception
	 */
	public static String getBootstrapFileValue(String webInfFolder) throws Exception
	{
		if( bootstrapFile == null )
		{
			bootstrapFile = getInitParam(webInfFolder, "bootstrapFile");
		}
		return bootstrapFile;
	}
	
	private static String getInitParam(String webInfFolder, String key) throws Exception {
		return readValueFromNodeList(getContextParamList(webInfFolder), key);
	}	
	
	/**
	 * web.xml is parsed only on the first call. The webInfFolder passed on later calls is ignored.
	 */
	private static NodeList getContextParamList(String webInfFolder) throws Exception{
		// read web.xml file and collect its context-param elements
		if( contextParamList == null ){
			String bootstrapValue    = null;
			String webXMLFilePath	= webInfFolder+ File.separator + "web.xml";
			// get document DOM from the input stream
			Document document = WcmXMLUtil.getDocumentFromInputStream(new FileInputStream( webXMLFilePath ));
			contextParamList = document.getElementsByTagName("context-param");
		}
		return contextParamList;
	}
	
	/**
	 * The name match ignores case. The loop does not stop at a match, so the last matching
	 * context-param wins. A param-value with no child node leaves the result null.
	 */
	private static String readValueFromNodeList(NodeList contextParamList, String paramName){
		String paramValue = null;
		// parse through each context parameter
		for (int i=0; i < contextParamList.getLength(); i++)
		{
			// get the current context-param node
			Element contextParamNode = (Element) contextParamList.item(i);
			
			NodeList paramNameNodeList = contextParamNode.getElementsByTagName("param-name");
			// there should be only one param-name element
			Element paramNameNode = (Element) paramNameNodeList.item(0);
			// get its contents
			NodeList children = paramNameNode.getChildNodes();
			// get param name contents
			Node firstChild   = children.item(0);
			String paramNameText  = firstChild.getNodeValue();
			if( paramNameText.compareToIgnoreCase( paramName )==0 )
			{
				NodeList paramValueNodeList = contextParamNode.getElementsByTagName("param-value");
				// there should be only one param-value element
				Element paramValueNode = (Element) paramValueNodeList.item(0);
				// get its contents
				NodeList children2 = paramValueNode.getChildNodes();
				// get param value contents
				Node firstChild2   = children2.item(0);
				// it is possible that the value is optional... and not present
				// if so NPE will occur
				if( firstChild2 != null )
				{
					String paramValueText = firstChild2.getNodeValue();
					
					paramValue = paramValueText;
				}
			}
		}
		
		return paramValue;
	}
	
	/**
	 * Method to get an InputStream to read the specified file in the
	 * configuration directory.
	 * <P>
	 * The servlet context is not used; the lookup is the same as
	 * {@link #getConfigFileInputStream(String)}.
	 * 
	 * @param  configFileName Name of configuration file.
	 * @param  servletContext Not used.
	 * @return The returned <code>InputStream</code>.
	 * <P> The caller should call InputStream.close() when finished.
	 * @throws Exception if the file cannot be found or read.
	 */
	public static InputStream getConfigFileInputStream(String configFileName, ServletContext servletContext) throws Exception{
		
		return getConfigFileInputStream( configFileName );
	}

	/**
	 * Method to get the full path of the configuration file passed in.
	 */	
	public static String getCofigFileFullPath(String configFileName) throws Exception{
		// Returns null when the file is absent from the configuration directory, or when the
		// cached entry is a URL rather than a folder. A hit caches the folder, so later calls skip
		// the existence check.
		String fullPath = null;
		
		if( configFolderMap.containsKey( configFileName ) )
		{
			Object object = configFolderMap.get( configFileName );
			if( object instanceof String )
			{
				String folderPath = (String) object;
				fullPath = folderPath + File.separator + configFileName;
			}
		}
		else
		{
			// Check the file system
			File fileConfig = new File( getConfigurationDirPath(), configFileName );
			if( getConfigurationDirPath() != null && fileConfig.exists() )
			{
				configFolderMap.put( configFileName, getConfigurationDirPath() );
				fullPath = getConfigurationDirPath() + File.separator + configFileName;
			}
		}
		return fullPath;
	}
	
	/**
	 * Method to get an InputStream to read the specified file in the
	 * configuration directory.
	 * <P>
	 * If the requested file isn't found there, then it will get an input
	 * stream from the /WEB-INF/ url resources of the web application.
	 * <P>
	 * Otherwise, an exception is thrown.
	 * 
	 * @param  configFileName  Name of configuration file.
	 * @return The returned <code>InputStream</code>.
	 * <P> The caller should call InputStream.close() when finished.
	 * @throws Exception if the file cannot be found or read.
	 */
	public static InputStream getConfigFileInputStream(String configFileName) throws Exception{
		// Lookup order is the cache, then the configuration directory, then the /WEB-INF/ URL
		// resources. A name with a subfolder, such as "xml/a.xml", also matches entries loaded
		// recursively.
		InputStream inputStream = null;
		String fullPath = null;
		
		// check if this configFileName has been discovered before; for performance reasons
		if( configFolderMap.containsKey( configFileName ) )
		{
			Object object = configFolderMap.get( configFileName );
			if( object instanceof String )
			{
				String folderPath = (String) object;
				fullPath = folderPath + File.separator + configFileName;
				inputStream = new BufferedInputStream( new FileInputStream( fullPath ) );
			}
			else if ( object instanceof URL ) {
				URL url = (URL) object;
				fullPath = url.toString();
				inputStream = url.openStream();
			}
		}
		else
		{
			// Check the file system
			File fileConfig = new File( getConfigurationDirPath(), configFileName );
			// This is set before the existence check so the not-found error names the
			// configuration-directory path. When the directory is null, File resolves the name on
			// its own and the string reads "null" plus separator plus name.
			fullPath = getConfigurationDirPath() + File.separator + configFileName;
			if( getConfigurationDirPath() != null && fileConfig.exists() )
			{
				configFolderMap.put( configFileName, getConfigurationDirPath() );
				inputStream = 
						new BufferedInputStream ( new FileInputStream ( getConfigurationDirPath() + 
								File.separator + configFileName ));
			} else {
			// Check for file on the exploded web url resources
				URL url = (URL) urlResourceMap.get("/WEB-INF/"+configFileName);
				if( url != null )
				{
					// A resource hit replaces the path in any error message with the URL.
					fullPath = url.toString();
					inputStream = url.openStream();
					if (inputStream != null) {
						configFolderMap.put( configFileName, url );
					}
				}
			}
		}
		// This guarantees the error message always names something.
		if (fullPath == null){
			fullPath = configFileName;
		}
		return validateInputStream(fullPath, inputStream);
	}

	/**
	 * Helper method to make sure the input stream is good
	 * @param displayFullPath  The path to the file that was looked for, used in error messages
	 * @param inputStream  The InputStream for the configuration file
	 * @throws WcmException if the stream is missing or cannot be read
	 */
	private static InputStream validateInputStream(String displayFullPath, InputStream inputStream) throws Exception
	{
		// Reads one byte to expose access errors now instead of at the caller's first read. mark
		// and reset put that byte back, so the caller still sees the whole content.
		WcmException caught = null;
		
		if( inputStream != null )
		{
			if (!inputStream.markSupported())
			{
				// mark and reset need a stream that supports them, so one that does not is wrapped
				// in a buffer.
				inputStream = new BufferedInputStream(inputStream);
			}
			try
			{
				// The read limit of 5 covers the single byte read before reset.
				inputStream.mark(5);
				inputStream.read();
			}
			catch( Exception exc )
			{
				// The Java literal "\\\\" is two backslashes, so a doubled separator such as
				// "C:\\cfg" is shown as "C:\cfg".
				displayFullPath = WcmStringEditor.replace(displayFullPath, "\\\\", "\\", true);
				caught = new WcmException("toolkit.ConfigurationUtil.configFileError", //$NON-NLS-1$
						"Unable to access {0}", //$NON-NLS-1$
						displayFullPath);
				caught.setTargetException(exc);
				try { inputStream.close(); } catch( IOException closeExc ) { }
			}
			finally
			{
				if( caught == null )
					inputStream.reset();
			}
		}
		else
		{
			displayFullPath = WcmStringEditor.replace(displayFullPath, "\\\\", "\\", true);
			caught = new WcmException("toolkit.ConfigurationUtil.configFileNotFoundError", //$NON-NLS-1$
								"Unable to obtain an InputStream for {0}.", //$NON-NLS-1$
								displayFullPath );
		}
		
		if( caught != null )
			throw caught;

		return inputStream;		
	}	
	
	/**
	 * Prints the messages buffered during initialize once, then drops the list so later calls do
	 * nothing. It is synchronized so concurrent first lookups do not print the log twice.
	 */
	private static synchronized void dumpInitLog() {
			if (initLogMessages != null) {
				for (Iterator i = initLogMessages.iterator(); i.hasNext();) {
					Object obj = i.next();
					if (obj instanceof String) {
						iaLogger.debug(DebugLevel.MEDIUM, (String)obj);
					} else {
						Object[] objs = (Object[]) obj;
						iaLogger.debug(DebugLevel.HIGH, "Loading resource at path {0}.  ServletContext.getResource(path) reutrned: {1}", //$NON-NLS-1$
								             objs[0], (objs[1] != null ? objs[1].toString() : "NOT FOUND")); //$NON-NLS-1$
					}
				}
				initLogMessages = null;
			}
	}
	
	/**
	 * Method to get an InputStream to read the specified file in the
	 * exploded .war file resources.
	 * 
	 * @param  relFilePath  Relative Path of the file to load.
	 * @return The returned <code>InputStream</code> or null if it cannot be found.
	 * @throws Exception
	 */
	public static InputStream getResourceFileInputStream(String relFilePath) throws Exception{
		// Buffered init messages are printed only once MEDIUM debug is enabled and a resource
		// lookup happens.
		if (iaLogger.isEnabledDebug(DebugLevel.MEDIUM)) {
			dumpInitLog();
		}		
		iaLogger.debug(DebugLevel.HIGH, "getResourceFileInputStream is looking up {0}", relFilePath); //$NON-NLS-1$
		InputStream inputStream = null;
		// The key must be the exact resource path, e.g. "/WEB-INF/xsl/a.xsl". Only files under
		// /WEB-INF/ and the xml and xsl subtrees were loaded. The method returns null when the
		// path is not found.
		URL url = (URL) urlResourceMap.get( relFilePath );
		if( url != null )
		{
			iaLogger.debug(DebugLevel.HIGH, "urlResourceMap lookup for {0} returned URL {1}.", relFilePath, url.toString()); //$NON-NLS-1$
			inputStream = url.openStream();
		}
		else {
			iaLogger.debug(DebugLevel.HIGH, "urlResourceMap lookup for {0} returned null.", relFilePath); //$NON-NLS-1$
		}
		return inputStream;
	}
	
	/**
	 * Method to get an OutputStream to write the specified file in
	 * the configuration directory.
	 * <P> Make sure to call close() when finished.
	 * @param  configFileName Name of configuration file.
	 * @param  servletContext Not used.
	 * @return OutputStream Stream for writing.
	 * @throws Exception
	 */
	public static OutputStream getConfigFileOutputStream( String configFileName, ServletContext servletContext ) throws Exception
	{
		return getConfigFileOutputStream( configFileName );
	}
	
	/**
	 * Method to get an OutputStream to write the specified file in
	 * the configuration directory.
	 * <P> Make sure to call close() when finished.
	 * @param  configFileName Name of configuration file.
	 * @return OutputStream Stream for writing.
	 * @throws Exception
	 */
	public static OutputStream getConfigFileOutputStream(String configFileName) throws Exception{
		// This never creates a file. It returns null if the file is absent from the configuration
		// directory or was cached as a URL resource.
		OutputStream outputStream = null;
		
		// check if this configFileName has been discovered before; for performance reasons
		if( configFolderMap.containsKey( configFileName ) )
		{
			Object object = configFolderMap.get( configFileName );
			if( object instanceof String )
			{
				String folderPath = (String) object;
				outputStream = new BufferedOutputStream( new FileOutputStream( folderPath +
						File.separator + configFileName ) );
			}
		}
		else
		{
			// Check the file system
			File fileConfig = new File( getConfigurationDirPath(), configFileName );
			if( getConfigurationDirPath() != null && fileConfig.exists() )
			{
				configFolderMap.put( configFileName, getConfigurationDirPath() );
				outputStream = 
						new BufferedOutputStream ( new FileOutputStream ( getConfigurationDirPath() + 
							File.separator + configFileName ));
			}
		}
		return outputStream;
	}

	/**
	 * Get the path to the configuration directory.
	 * @return The configuration directory path.
	 *
	 */
	public static String getConfigurationDirPath()
	{
		// Null until initialize or getConfigDirPath has supplied a value.
		return configurationDirPath;
	}
}
