package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WcmXSLUtil is a simple utility to perform XSL transformations.
 * <p>
 * Stylesheets are either loaded from the file system (absolute paths) or
 * through {@link ConfigurationUtil#getResourceFileInputStream(String)}
 * (relative paths).
 * <p>
 * This class caches compiled stylesheets and reloads file system stylesheets
 * when their modification time changes.
 */
public class WcmXSLUtil
{
    private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmXSLUtil.class);
    /**
     * Sets the minimum number of milliseconds between modification checks of file system
     * stylesheets. The field is static, so the value applies to every instance and every cached
     * stylesheet. A value of zero or less makes nearly every transform check the file.
     */
    public static void setRefreshInterval(long value)
    {
        checkInterval = value;
    }

    /**
     * Minimum time in milliseconds between checks of a stylesheet file for
     * modifications.
     */

    private static long checkInterval = 3000L;

    /**
     * Transformer factories for file system and relative (resource) stylesheets.
     */
    private static TransformerFactory absTransformerFactory = TransformerFactory.newInstance();
    /**
     * These factories are shared by all threads and instances. Compilation synchronizes on them in
     * processStylesheet.
     */
    private static TransformerFactory relTransformerFactory = TransformerFactory.newInstance();

    /**
     * Only resource stylesheets get ResourceResolver, so their xsl:include and xsl:import hrefs
     * are also looked up as resources. File system stylesheets keep the factory's default
     * resolution.
     */
    static
    {
        relTransformerFactory.setURIResolver(new ResourceResolver());
    }

    private static final WcmString XSL_IS_NULL_EXCEPTION = new WcmString("toolkit.WcmXSLUtil.XSLisNullException", "XSL is null");
    private static final WcmString XML_IS_NULL_EXCEPTION = new WcmString("toolkit.WcmXSLUtil.XMLisNullException", "Source XML is null");
    /**
     * Map which contains stylesheet objects once created.
     */
    private static Map styleSheetCache = new Hashtable();

    /**
     * When false, every transform compiles its stylesheet anew and nothing is stored.
     */
    private static boolean cacheEnabled = true;

    /**
     * Holds the parameter that will be used for this transformation.
     */
    private Map parameters = new HashMap();

    /**
     * Path to the location where the XSL Stylesheet is located.
     */
    private String pathToXSL;

    /**
     * Source XML based upon the type provided by the setter method. This can be
     * a <code>String</code>, a <code>Document</code>, a Java
     * <code>InputStream</code> or Reader.
     */
    private Object sourceXML;

    private Locale locale;
    /**
     * Decides the loader only when a path first enters the cache, because the cache is keyed by
     * path alone.
     */
    private boolean useRelative;

    /**
     * Constructs a default <code>WcmXSLUtil</code> object without a client
     * locale.
     * 
     */
    public WcmXSLUtil()
    {
        super();
    }

    /**
     * Constructs a <code>WcmXSLUtil</code> object using the specified
     * <code>Locale</code> as client locale.
     * <p>
     * 
     * @param locale
     *            the client locale.
     */
    public WcmXSLUtil(Locale locale)
    {
        super();
        setClientLocale(locale);
    }

    /**
     * Provides access to the source XML previously set.
     * 
     * @return <code>Object</code>
     */
    public final Object getXML()
    {
        return sourceXML;
    }

    /**
     * Defines the file system path of the XSL Stylesheet to be used for the
     * transformation.
     * 
     * @param xslFile
     *            String designating the XSL Stylesheet filename/location.
     */
    public final void setXSL(String xslFile) throws Exception
    {
        iaLogger.debug(DebugLevel.HIGH, "WcmXSLUtil.setXSL called with absolute file:  {0}.  useRelative = false.", xslFile);
        // Only the path and mode are stored. The file is not read until a transform runs.
        pathToXSL = xslFile;
        useRelative = false;
    }

    /**
     * Marks the path as a resource loaded through ConfigurationUtil. Backslashes are turned into
     * slashes when it is loaded, so xsl\page.xsl is looked up as xsl/page.xsl.
     */
    public final void setXSLRelative(String xslFile) throws Exception
    {
        iaLogger.debug(DebugLevel.HIGH, "WcmXSLUtil.setXSL called with relative file:  {0}.  useRelative = true.", xslFile);
        pathToXSL = xslFile;
        useRelative = true;
    }

    /**
     * Sets the source XML of the transformation to the XML provided in the
     * <code>String</code> object.
     * 
     * @param xml
     *            String that has the XML to be used in the transform.
     */
    public final void setXML(String xml)
    {
        sourceXML = xml;
    }

    /**
     * Sets the source XML of the transformation to the XML provided which is
     * based upon the <code>Document</code> class.
     * 
     * @param document
     *            a <code>Document</code> object to be used in the
     *            transformation.
     */
    public final void setXML(Document document)
    {
        sourceXML = document;
    }

    /**
     * Sets the source XML of the transformation to the data found in the
     * <code>InputStream</code> object.
     * 
     * @param inputStream
     *            InputStream that has the XML to be used in the transform.
     */
    public final void setXML(InputStream inputStream)
    {
        // A stream or reader is consumed by the first transform, so set it again before
        // transforming a second time.
        sourceXML = inputStream;
    }

    /**
     * Sets the source XML of the transformation to the data found in the
     * <code>Reader</code> object.
     * 
     * @param reader
     *            Reader object that has the XML to be used in the transform.
     */
    public final void setXML(Reader reader)
    {
        sourceXML = reader;
    }

    /**
     * Misspelled alias of {@link #transform(Writer)}.
     * 
     * @param w
     *            <code>Writer</code> receiving the result.
     * @throws Exception
     *             Standard catch all for Exceptions
     */
    public void tranform(Writer w) throws Exception
    {
        transform(w);
    }

    /**
     * Performs the XSL Transformation and returns the results within the
     * <code>Writer</code> provided. This can be a <code>FileWriter</code>,
     * <code>CharArrayWriter</code>, etc. The specific class depends upon the
     * needs.
     * 
     * @param w
     *            <code>Writer</code> receiving the result.
     * @throws Exception
     *             Standard catch all for Exceptions
     */
    public void transform(Writer w) throws Exception
    {
        // Fails with a localized NullPointerException before any stylesheet is loaded or compiled.
        verifyStylesheetAndSource(locale);

        // Each call gets a new Transformer from the shared compiled stylesheet, so parameters set
        // on it do not reach other transforms.
        Transformer transformer = getTransformer(pathToXSL, useRelative);
        // Parameters stay on this object, so every later transform of the same instance receives
        // them again.
        setParameters(transformer);

        Source in = getSource();
        Result out = new StreamResult(w);

        transformer.transform(in, out);
    }

    /**
     * Performs the XSL Transformation and returns the results as a
     * <code>Document</code>.
     * 
     * @return Document the resultant document from the transformation.
     * @throws Exception
     *             Standard catch all for Exceptions in transforming.
     */
    public Document transformToDom() throws Exception
    {

        verifyStylesheetAndSource(locale);

        // The result tree is written into a fresh empty Document that the caller owns.
        Document doc = WcmXMLUtil.getNewDocument();

        Transformer transformer = getTransformer(pathToXSL, useRelative);
        setParameters(transformer);

        Source in = getSource();
        Result out = new DOMResult(doc);

        transformer.transform(in, out);
        return doc;
    }

    /**
     * Performs the XSL Transformation and returns a <code>String</code> of the
     * results.
     * 
     * @return String of the results from the transformation
     * @throws Exception
     *             Standard catch all.
     */
    public String transformToString() throws Exception
    {
        // 2048 is only the starting buffer size; the writer grows as needed.
        StringWriter sw = new StringWriter(2048);
        transform(sw);
        return sw.toString();
    }

    /**
     * Sets a parameter to either a true or false value for use in an XSL
     * Stylesheet. A true or false can be used for simple look-up type of
     * conditions.
     * 
     * @param key
     *            String to the parameter Name.
     * @param value
     *            true or false boolean value to be placed in the parameter
     *            automatically transformed to xsl boolean value.
     */
    public final void setXSLParameter(String key, boolean value)
    {
        parameters.put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets a parameter to the specified value. Integers and floating point
     * numbers are converted between Java and XSLT using the rules specified by
     * JAXP.
     * 
     * @param key
     *            String identifying the parameter name.
     * @param value
     *            double value to be placed in the parameter value. Integers and
     *            floating point numbers are converted between Java and XSLT
     *            using the rules specified by JAXP.
     */
    public final void setXSLParameter(String key, double value)
    {
        parameters.put(key, new Double(value));
    }

    /**
     * Specifies a NodeList for the specified parameter.
     * <p>
     * One particular use for a NodeList is to set the values of a Multi-valued
     * Property to the specified values.
     * <p>
     * Use the {@link #convertToNodeList(String[])} method below to convert
     * arrays into a particular NodeList.
     * 
     * @param key
     *            String identifying the parameter name.
     * @param nodes
     *            NodeList to be placed in the parameter value.
     */
    public final void setXSLParameter(String key, NodeList nodes)
    {
        parameters.put(key, nodes);
    }

    /**
     * Sets a parameter to the specified node for a key specified.
     * 
     * @param key
     *            String identifying the parameter name.
     * @param node
     *            Node that will be placed in the parameter value.
     */
    public final void setXSLParameter(String key, Node node)
    {

        parameters.put(key, node);
    }

    /**
     * Sets a parameter to the specified <tt>Object</tt> for a key specified.
     * 
     * @param key
     *            String identifying the parameter name.
     * @param value
     *            <tt>Object</tt> that will be placed in the parameter value.
     *            Transformers may or may not handle these objects accordingly.
     */
    public final void setXSLParameter(String key, Object value)
    {
        parameters.put(key, value);

    }

    /**
     * Sets a parameter to the specified <code>String</code> value.
     * 
     * @param key
     *            String identifying the parameter name.
     * @param value
     *            a String value to be placed in the parameter value.
     */
    public final void setXSLParameter(String key, String value)
    {

        parameters.put(key, value);

    }

    /**
     * Returns the parameter value for the key specified. If the specified key
     * does not exist for the parameter, the return value will be null.
     * 
     * @param key
     *            String identifying the parameter name.
     * @return Object with the value of the parameter based upon it's type.
     */
    public final Object getXSLParameter(String key)
    {

        return parameters.get(key);

    }

    /**
     * Sets the client locale, used for error messages and passed to the
     * stylesheet as the <code>clientLocale</code> parameter.
     * <p>
     * 
     * @param clientLocale
     *            the client locale.
     */
    public final void setClientLocale(Locale clientLocale)
    {
        // A null locale stays in the parameter map, but setParameters skips null values, so the
        // stylesheet then gets no clientLocale value.
        this.locale = clientLocale;
        // Set a default XSL Parameter name with the clientLocale

        setXSLParameter("clientLocale", clientLocale);
    }

    /**
     * Converts a String array to a <code>NodeList</code> of text nodes allowing
     * it to be used in the XSL Transformation.
     * 
     * @param valuesArray
     *            String array containing the array of values to be placed in
     *            the NodeList.
     * @return <code>NodeList</code> object from the input value.
     */
    public final static NodeList convertToNodeList(String[] valuesArray)
    {
        // A null array gives an empty NodeList, never null.
        List list = (valuesArray == null) ? null : Arrays.asList(valuesArray);
        return convertToNodeList(list);
    }

    

    /**
     * Converts a List object with String members to a <code>NodeList</code>
     * of text nodes allowing it to be used in the XSL Transformation.
     * 
     * @param values
     *            List containing the values to be placed in the NodeList.
     * @return <code>NodeList</code> object from the input value.
     */
    public final static NodeList convertToNodeList(List values)
    {
        // All text nodes belong to one new Document. Members must be Strings; any other type fails
        // with a ClassCastException. If no Document can be created, the error is printed and the
        // empty set is returned.
        NodeSet nodes = new NodeSet();
        if (values != null)
        {
            try
            {
                Document d = WcmXMLUtil.getNewDocument();
                for (int i = 0; i < values.size(); i++)
                {
                    String value = (String) values.get(i);
                    Node node = d.createTextNode(value);
                    nodes.addNode(node);
                }
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }
        }
        return nodes;
    }

    /**
     * The cache key is the path only, so a cached entry is reused whatever useRelative now says. A
     * file system entry is checked for changes before each use.
     */
    private static Transformer getTransformer(String sPath, boolean useRelative) throws TransformerConfigurationException
    {
        WcmStylesheet stylesheet = (WcmStylesheet) styleSheetCache.get(sPath);

        if (stylesheet != null)
        {
            // check here if a reload is necessary
            stylesheet.reloadIfUpdated();
        }
        else
        {
            // Hashtable makes each get and put atomic, but two threads missing the same path can
            // both compile it. In that case the later put wins.
            stylesheet = new WcmStylesheet(sPath, useRelative);
            if (cacheEnabled)
            {
                styleSheetCache.put(sPath, stylesheet);
            }
        }
        return stylesheet.getTransformer();
    }

    /**
     * Null values are skipped because Transformer.setParameter rejects a null value with a
     * NullPointerException.
     */
    private void setParameters(Transformer transformer)
    {
        Set keys = parameters.entrySet();

        Iterator iter = keys.iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value != null)
            {
                transformer.setParameter(key, value);
            }
        }
    }

    /**
     * sourceXML only ever holds one of these four types, because the typed setters are its only
     * writers. A String is parsed as XML text, not as a path or URI.
     */
    private Source getSource()
    {
        Source in = null;
        if (sourceXML instanceof String)
        {
            in = new StreamSource(new StringReader((String) sourceXML));
        }
        else if (sourceXML instanceof Document)
        {
            in = new DOMSource((Document) sourceXML);
        }
        else if (sourceXML instanceof InputStream)
        {
            in = new StreamSource((InputStream) sourceXML);
        }
        else if (sourceXML instanceof Reader)
        {
            in = new StreamSource((Reader) sourceXML);
        }
        return in;
    }

    private void verifyStylesheetAndSource(Locale locale) throws Exception
    {
        if (pathToXSL == null)
        {
            // no use in continuing
            throw new java.lang.NullPointerException(XSL_IS_NULL_EXCEPTION.toString(locale));
        }
        if (sourceXML == null)
        {
            // no use in continuing
            throw new java.lang.NullPointerException(XML_IS_NULL_EXCEPTION.toString(locale));
        }
    }

    /**
     * Holds a compiled XSL Stylesheet.
     * <p>
     * For file system stylesheets, the modification time of the XSL file is
     * checked at most once per {@link WcmXSLUtil#checkInterval} milliseconds
     * and the stylesheet is recompiled when it has changed. Relative
     * stylesheets are never reloaded.
     */
    private static class WcmStylesheet
    {

        private File file;
        private long lastModified;
        private long lastChecked;
        private Templates templates;
        private boolean useRelative;
        private String path;

        private WcmStylesheet(String pathToXSL, boolean relative) throws TransformerConfigurationException
        {
            useRelative = relative;
            path = pathToXSL;
            if (!useRelative)
            {
                iaLogger.debug(DebugLevel.HIGH, "Opening XSL file at location: {0} - absolute.", pathToXSL);
                file = new File(pathToXSL);

                // The modification time is read before compiling, so an edit made during
                // compilation differs from it and is picked up at the next check.
                lastModified = file.lastModified();
                lastChecked = System.currentTimeMillis();
            }

            processStylesheet();
        }

        /**
         * With the default 3000 ms: after loading at t=0, a call at t=2000 does nothing, and a
         * call at t=3500 reads the file time. No further file check then happens until after
         * t=6500.
         */
        private void reloadIfUpdated() throws TransformerConfigurationException
        {
        	if(useRelative)
        		return;
            // first check if we should proceed according to the specified
            // checkInterval
            long currentTime = System.currentTimeMillis();
            long timeSinceLastChecked = currentTime - lastChecked;
            if (timeSinceLastChecked > checkInterval)
            {
                // lastChecked moves before the file is read, so a failed reload is retried only
                // after another interval.
                lastChecked = currentTime;

                // check underlying file for changes
                long lastMod = file.lastModified();

                // Any difference triggers a recompile, including an older time or the 0 returned
                // for a missing file.
                if (lastMod != lastModified)
                {
                    // time for a reload
                    processStylesheet();
                    // Updated only after a successful compile. If compiling throws, templates
                    // keeps the old stylesheet and the next check tries again.
                    lastModified = lastMod;
                }
            }
        }

        /**
         * Compiles path into templates with the factory that matches useRelative. Resource lookup
         * failures are logged and rethrown as TransformerConfigurationException.
         */
        private void processStylesheet() throws TransformerConfigurationException
        {
            Source in = null;
            InputStream is = null;
            TransformerFactory transformerFactory = absTransformerFactory;
            if (useRelative)
            {
                transformerFactory = relTransformerFactory;

                try
                {
                    String fixedPath = path.replace('\\', '/');
                    iaLogger.debug(DebugLevel.HIGH, "Calling ConfigurationUtil.getResourceFileInputStream with: {0} - relative.", fixedPath); 
                    is = ConfigurationUtil.getResourceFileInputStream(fixedPath);
                    in = new StreamSource(is);
                } catch (Exception e)
                {
                    iaLogger.debug(DebugLevel.MEDIUM, e);
                    throw new TransformerConfigurationException(e);
                }
            } else
            {
                in = new StreamSource(file);
            }

            // Compilation is serialized on the shared factory because a TransformerFactory may not
            // be used by several threads at once. The resulting Templates can be shared.
            synchronized (transformerFactory)
            {
                if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
                {
                    iaLogger.debug(DebugLevel.HIGH, "Using transformerFactory {0}, for XSL {1}", transformerFactory == relTransformerFactory ? "with relative pathing" : "with filesystem pathing", path);
                }
                try
                {
                    templates = transformerFactory.newTemplates(in);
                }
                finally
                {
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                            iaLogger.debug(DebugLevel.MEDIUM, e);
                        }
                    }
                }
            }
        }

        /**
         * A new Transformer is made per call, because one Transformer must not run two transforms
         * at the same time.
         */
        private Transformer getTransformer() throws TransformerConfigurationException
        {
            Transformer t = templates.newTransformer();
            return t;
        }
    }

    /**
     * Simple list based <code>NodeList</code> used to pass multi-valued
     * parameters to XSL transformations.
     */
    public static class NodeSet implements NodeList
    {
        /**
         * Nodes are kept in insertion order, and item(i) indexes straight into this list.
         */
        private List list;

        public NodeSet()
        {
            list = new ArrayList();
        }

        public int getLength()
        {
            return list.size();
        }

        public Node item(int i)
        {
            return (Node) list.get(i);
        }

        public void addNode(Node n)
        {
            list.add(n);
        }
    }
    
    private static class ResourceResolver implements URIResolver
    {


        /**
         * Every href, including those from xsl:include and xsl:import, is looked up as a resource
         * exactly as written; base is only logged. A lookup failure becomes a
         * TransformerException, so compilation stops.
         */
        public Source resolve(String href, String base) throws TransformerException
        {
            try
            {
                iaLogger.debug(DebugLevel.HIGH, "ResourceResolver.resolve called with href={0} and base={1}", href, base);
                InputStream is = ConfigurationUtil.getResourceFileInputStream(href);
                iaLogger.debug(DebugLevel.HIGH, "ConfigurationUtil.getReosurceFileInputStream called with {0} has returned.", href);
                return new StreamSource(is);
            } catch (Exception ex)
            {
                iaLogger.debug(DebugLevel.HIGH, "resolve href={0} and base={1} failed.", href, base);
                iaLogger.debug(DebugLevel.MEDIUM, ex);
                throw new TransformerException(ex);
            }
        }

    }
}
