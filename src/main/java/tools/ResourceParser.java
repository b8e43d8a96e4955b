/*
 * Collects localizable key/value pairs from Java, JSP, XML and XSL sources and writes them into
 * per-prefix properties files under a target folder. The required call order is setTargetFolder,
 * then initialize, then parsing, then writeFiles, which is the order main follows. initialize
 * reloads the .en.US.prb files already in the folder and the saved duplicate data, so each run
 * adds to what earlier runs produced. parseList sends each source to a tokenizer-based or
 * DOM-based parser, and every parser passes each pair through valueCheck and addString. addString
 * groups pairs by the key's text before its first dot and records keys that carry differing
 * values. writeFiles saves all that shared state, and reportFinal turns the error count into the
 * exit status.
 */
package tools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceParser
{
    /**
     * These three strings become the header comment of every written resource file. FILE_EXTENSION
     * is both the suffix that initialize reads back and the suffix that writeFiles writes.
     */
    private static final String MESSAGE_FORMAT = " NLS_MESSAGEFORMAT_ALL";
    private static final String ENCODING = "# NLS_ENCODING=UNICODE";
    private static final String MARKUP = "# IBMNJDK1";
    private static final String FILE_EXTENSION = ".en.US.prb";
    /**
     * Only sources with these suffixes are parsed: ".xsl" and ".xml" have their own parsers, and
     * ".java" and ".jsp" both use the Java tokenizer.
     */
    private static final String[] fileExtensions = {".java", ".jsp", ".xml", ".xsl" };

    /**
     * Must end with a separator, which main ensures, because file paths are built by plain
     * concatenation, such as folder + "dupkeys".
     */
    private String targetFolder;
    /**
     * Maps a lower-cased map name such as "ces.strings" to its own Properties table, and each
     * table becomes one output file.
     */
    private Properties stringMaps = new Properties();
    /**
     * Collects the pairs that valueCheck flags, keyed by resource key.
     */
    private Properties invalidValues = new Properties();
    /**
     * Holds every value seen, including those reloaded from allvalues.txt, so that a value reused
     * under another key is detected across runs.
     */
    private Set allValues = new HashSet();
    private int errorCount = 0;
    private int warningCount = 0;
    /**
     * duplicateKeys maps a key to the set of values seen for it, and duplicateValues maps a value
     * to the set of its keys. Both stay null until initialize runs.
     */
    private DuplicateMap duplicateKeys;
    private DuplicateMap duplicateValues;

    /**
     * A HashMap from a String to a Set of Strings. It is persisted twice: through Java
     * serialization for reloading, and as a readable text report.
     */
    private static class DuplicateMap extends HashMap implements Serializable
    {
        /**
         * Returns the deserialized map if rootFile + ".dbin" exists, or an empty map otherwise.
         * Any stream or class error propagates to initialize's caller.
         */
        public static DuplicateMap load(String rootFile) throws FileNotFoundException, IOException, StreamCorruptedException,
                ClassNotFoundException
        {
            DuplicateMap theMap = null;
            
            File inputFile = new File(rootFile + ".dbin");
            if (inputFile.exists()) 
            {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(inputFile));
                theMap = (DuplicateMap) ois.readObject();
                ois.close();
            }
            else theMap = new DuplicateMap();
               
            return theMap;
        }
        
        /**
         * Overwrites both files on each call. The text report lists only entries whose set has
         * more than one member. For example, key "a.b" with values {"X","Y"} and type "values"
         * gives the line "a.b" values found:, followed by X and Y, each indented four spaces.
         */
        public void save(String rootFile, String type) throws FileNotFoundException, IOException
        {
            File binaryFile = new File(rootFile + ".dbin");
            File textFile = new File(rootFile + ".txt");
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(binaryFile));
            oos.writeObject(this);
            oos.close();
            
            FileWriter writer = new FileWriter(textFile);
            Iterator i = entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry)i.next();
                Set set = (Set)entry.getValue();
                if (set.size() > 1)
                {
                    writer.write("\"");
                    writer.write((String)entry.getKey());
                    writer.write("\"");
                    writer.write(" " + type + " found:\n");
                    
                    Iterator j = set.iterator();
                    while (j.hasNext())
                    {
                        writer.write("    ");
                        writer.write((String)j.next());
                        writer.write("\n");
                    }
                    writer.write("\n");
                }
            }
            writer.close();
        }
        
        /**
         * Reports whether the key would end up with more than one value. With set {"X"}, value "Y"
         * gives true and value "X" gives false. A set that already has two members always gives
         * true, and an unknown key gives false.
         */
        public boolean hasMultipleValues(String key, String value)
        {
            boolean bDifferentValue = false;
            Set set = (Set)get(key);
            if (set != null) bDifferentValue = set.size() > 1 || ((set.size() > 0) && !set.contains(value));
            return bDifferentValue;
        }
        
        /**
         * Creates the set on first use. The set ignores repeats, so adding the same value twice
         * leaves one member.
         */
        public void addValue(String key, String value)
        {
            Set set = (Set)get(key);
            if (set == null) set = new HashSet();
            if (!set.contains(value)) set.add(value);
            put(key, set);
        }
    }

    public void reportError(String message)
    {
        System.out.print("ERROR: ");
        System.out.println(message);
        errorCount++;
    }
    
    public void reportWarning(String message)
    {
        System.out.print("WARNING: ");
        System.out.println(message);
        warningCount++;
    }
    
    /**
     * Only errors affect the result: warnings alone still return 0. The output reads like "0
     * errors and 1 warning found."
     */
    public int reportFinal()
    {
        System.out.print("ResourceParser: " + errorCount);
        System.out.print(" error" + ((errorCount != 1) ? "s" : "") + " and " + warningCount);
        System.out.println(" warning" + ((warningCount != 1) ? "s" : "") + " found.");
        return (errorCount > 0) ? 1 : 0;
    }
    
    public void setTargetFolder(String folder)
    {
        targetFolder = folder;
    }
    
    /**
     * The name is lower-cased, so "CES.strings" and "ces.strings" share one table and one file. A
     * table is created empty on first request, and writeResources later skips it if it is still
     * empty.
     */
    public Properties getStringMap(String prefix)
    {
        prefix = prefix.toLowerCase();
        Properties m = (Properties)stringMaps.get(prefix);
        if (m == null)
        {
            m = new Properties();
            stringMaps.put(prefix, m);
        }
        return m;
    }
    
    /**
     * Adds one element per line. A missing file leaves the collection unchanged.
     */
    public static void readCollection(String fileName, Collection collection) throws IOException
    {
        File f = new File(fileName);
        if (f.exists())
        {
            LineNumberReader lnr = new LineNumberReader(new FileReader(f));
            String line;
            while ((line = lnr.readLine()) != null)
                collection.add(line);
            lnr.close();
        }
    }

    /**
     * Properties.load reads the file as ISO 8859-1 with escape sequences. "Reading" is printed
     * even when the file does not exist, and in that case the table is left unchanged.
     */
    public static void readResources(String fileName, Properties table) throws IOException
    {
        System.out.println("Reading " + fileName);
        File f = new File(fileName);
        if (f.exists())
        {
            FileInputStream in = new FileInputStream(f);
            table.load(in);
            in.close();
        }
    }
    
    /**
     * The scan of the target folder is not recursive. This method must run before any parser,
     * because addString relies on the duplicate maps it loads.
     */
    public void initialize() throws Exception
    {
        List files = new ArrayList();
        String[] extensions = {FILE_EXTENSION};
        addFilesToList(new File(targetFolder), files, extensions, false);

        for (int i = 0; i < files.size(); i++)
        {
            String fileName = (String)files.get(i);
            // pos is the index where the ".en.US.prb" suffix starts.
            int pos = fileName.length() - FILE_EXTENSION.length();
            // The map name is the file's name minus ".en.US.prb": "/out/ces.strings.en.US.prb"
            // gives "ces.strings".
            String mapName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, pos);
            Properties m = getStringMap(mapName);
            readResources(fileName, m);
        }

        // The duplicate maps come from dupkeys.dbin and dupvalues.dbin when those files exist.
        duplicateKeys = DuplicateMap.load(targetFolder + "dupkeys");
        duplicateValues = DuplicateMap.load(targetFolder + "dupvalues");
        readCollection(targetFolder + "allvalues.txt", allValues);
    }

    /**
     * Null or empty collections are skipped, so a file from an earlier run stays untouched when
     * there is nothing to write.
     */
    public static void writeCollection(String fileName, Collection collection) throws IOException
    {
        if (collection != null && collection.size() > 0)
        {
            PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
            Iterator iter = collection.iterator();
            while (iter.hasNext())
                w.println(iter.next());
            w.close();
            System.out.println("Wrote " + fileName);
        }
    }
    
    /**
     * Properties.store adds "#" to a comment line unless it already starts with "#" or "!". The
     * first header line therefore gains one, while the other two keep theirs. Store also writes a
     * timestamp comment line before the entries.
     */
    public static void writeResources(String fileName, Properties table) throws Exception
    {
        if (table != null && table.size() > 0)
        {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
            StringBuffer comment = new StringBuffer(MESSAGE_FORMAT);
            comment.append("\r\n");
            comment.append(ENCODING);
            comment.append("\r\n");
            comment.append(MARKUP);
            table.store(out, comment.toString());
            out.close();
            System.out.println("Wrote " + fileName);
        }
    }
    
    /**
     * Writes the table with no header comment and skips null or empty tables, as writeResources
     * does.
     */
    public static void writeDuplicates(String fileName, Properties table) throws Exception
    {
        if (table != null && table.size() > 0)
        {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
            table.store(out, null);
            out.close();
            System.out.println("Wrote " + fileName);
        }
    }
    
    /**
     * Every table is written to targetFolder + name + ".en.US.prb". The resulting file name, such
     * as "ces.strings.en.US.prb", is also listed in one of the two configuration files when the
     * name ends in "exceptions" or "strings".
     */
    public void writeFiles() throws Exception
    {
        List strings = new ArrayList();
        List exeptions = new ArrayList();
        
        Iterator iter = stringMaps.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            String fileName = targetFolder + key + FILE_EXTENSION;

            // A name is checked for "exceptions" before "strings", and a name matching neither is
            // still written but listed nowhere.
            if (key.endsWith("exceptions"))
                exeptions.add(key + FILE_EXTENSION);
            else if (key.endsWith("strings")) 
                strings.add(key + FILE_EXTENSION);
                
            Properties map = (Properties)entry.getValue();
            writeResources(fileName, map);
        }
        
        // The type word labels the report: dupkeys.txt lists the values found for each key, and
        // dupvalues.txt lists the keys found for each value.
        duplicateKeys.save(targetFolder + "dupkeys", "values");
        duplicateValues.save(targetFolder + "dupvalues", "keys");
        writeCollection(targetFolder + "allvalues.txt", allValues);
        writeCollection(targetFolder + "WcmStringConfiguration.en.US", strings);
        writeCollection(targetFolder + "WcmExceptionConfiguration.en.US", exeptions);
    }

    /**
     * Stores a pair in the given table while tracking duplicates. A key repeated with the same
     * value is silent. For example, with a.b=X stored, adding a.b=Y makes the set {X}, which does
     * not contain Y, so an error is raised and the set becomes {X,Y}. From then on, every further
     * a.b, even X, is reported.
     */
    public void addString(Properties table, String key, String value, int lineno)
    {
        if (table.containsKey(key))
        {
            // The value already in table is put into duplicateKeys first, so the first differing
            // repeat reports the error.
            duplicateKeys.addValue(key, (String)table.get(key));
            if (duplicateKeys.hasMultipleValues(key, value))
            {
                if (lineno > 0)
                    reportError("Duplicate key with multiple values found at line " + lineno + ": " + key + ".  See dupkeys.txt for details.");
                else
                    reportError("Duplicate key with multiple values found: " + key + ".  See dupkeys.txt for details.");
            }
            duplicateKeys.addValue(key, value);
        }
        // Any value seen before, under any key and including the same key, is recorded. A value
        // shared by two keys gets a two-member set and appears in dupvalues.txt.
        if (allValues.contains(value)) duplicateValues.addValue(value, key);
        allValues.add(value);
        // The later value replaces the earlier one in the table.
        table.put(key, value);
    }
    
    public void valueCheck(String key, String value)
    {
        valueCheck(key, value, -1);
    }
    
    /**
     * Flags a value that is only the placeholder "{0}" after trimming, such as " {0} ". This is a
     * warning only, and the caller still adds the pair.
     */
    public void valueCheck(String key, String value, int lineno)
    {
        if (value.trim().equals("{0}"))
        {
            reportWarning("Invalid value \"" + value + "\" found.");
            invalidValues.put(key, value);
        }
    }
    
    /**
     * Expects the tokenizer to sit on the call's first argument. A literal key has token type '"'.
     * Otherwise tokens are scanned for a word containing "locale", and the literal after its comma
     * becomes the key. Reaching ';' or end of file first reports a non-literal key. Any exception becomes a
     * warning, so one malformed call does not stop the file.
     */
    public void keyCheck(boolean bForExceptions, StreamTokenizer st)
    {
        try
        {
            // Handles a first argument that is the bare word locale: a comma is expected next, and
            // the token after the comma is taken as the key.
            if (st.sval != null)
            if (st.sval.equals("locale"))
            {
                st.nextToken();
                if ((char)st.ttype != ',')
                    reportWarning("Unexpected '" + (char)st.ttype + "' after 'locale' on line " + st.lineno() + " instead of ','.");
                st.nextToken();
            }
            // For a quoted literal, sval holds the text without its quotes.
            String key = st.sval;    
            // A key that is the word or literal null is skipped without any report.
            if (st.sval.equals("null"))
                return;
                    
            if ((char)st.ttype != '\"')
            {
                // stillGood becomes true once a word containing "locale" is found, which means the
                // key is the argument after that word.
                boolean stillGood = false;
                while (true)
                {
                    if ((st.sval != null) && (st.sval.toLowerCase().indexOf("locale") > -1))
                    {
                        stillGood = true;
                        // Skips to the comma that ends the locale argument. For example, in
                        // (ctx.getLocale(), "a.b", "Text"), the word ctx.getLocale leads to the
                        // literal "a.b" as key.
                        do
                        {
                            st.nextToken();
                        }
                        while ((char)st.ttype != ',' && st.ttype != StreamTokenizer.TT_EOF);
                        st.nextToken();
                        if ((char)st.ttype == '\"')
                        {
                            key = st.sval;
                            break;
                        }
                        else
                        {
                            reportWarning("Invalid non-literal key found at line " + st.lineno() + ": " + st.sval);
                            return;
                        }
                    }
                    else
                    {
                        st.nextToken();
                        if ((char)st.ttype == ';' || st.ttype == StreamTokenizer.TT_EOF) break;
                    }
                }
                
                if (!stillGood)
                {
                    reportWarning("Invalid non-literal key found at line " + st.lineno() + ": " + key);
                    return;
                }
            }
                    
            // Two steps move past the comma after the key and onto the value token, as in "a.b",
            // "Text".
            st.nextToken();
            st.nextToken();
            String value = st.sval;
            // A non-literal value is an error rather than a warning, so it counts toward a
            // non-zero exit status.
            if ((char)st.ttype != '\"')
                reportError("Invalid non-literal value found at line " + st.lineno() + ": " + value);
            else
            {
                int firstDotPos = key.indexOf('.');
                if (firstDotPos == -1)
                {
                    reportWarning("Invalid key found at line " + st.lineno() + ": " + key);
                }
                else
                {
                    // For example, key "ces.auth.title" gives prefix "ces.strings", or
                    // "ces.exceptions" when the call creates an exception.
                    String prefix = key.substring(0, firstDotPos) + (bForExceptions ? ".exceptions" : ".strings");
                    Properties strings = getStringMap(prefix);
                    valueCheck(key, value, st.lineno());
                    
                    // The value must be followed by ',' or ')'. For "Text" + x, the '+' is
                    // reported, but the literal part is still added.
                    st.nextToken();
                    if ((char)st.ttype != ',' && (char)st.ttype != ')')
                        reportError("Invalid expression in the value parameter found at line " + st.lineno() + ": ..." + (char)st.ttype + "...");

                    addString(strings, key, value, st.lineno());
                }
            }
        }
        catch (Exception e)
        {
            reportWarning("Exception in keyCheck function: " + e.getMessage());
        }
    }

    /**
     * The default StreamTokenizer treats both double and single quotes as quote characters. A
     * double-quoted attribute therefore arrives as one token that still holds its inner single
     * quotes.
     */
    public void parseXSLFile(File file) throws Exception
    {
        Reader r = new BufferedReader(new FileReader(file));
        try
        {
        StreamTokenizer st = new StreamTokenizer(r);
        while (st.nextToken() != StreamTokenizer.TT_EOF)
        {
            if (st.ttype == '\"')
            {
                String str = st.sval;
                // Only quoted tokens that contain the qualified call are examined, and the text
                // before the call is dropped.
                int i = str.indexOf("java:com.fentanix.wcm.toolkit.util.WcmString");
                if (i != -1)
                {
                    str = str.substring(i);
                    // The key lies between the first "'" and the next "',". The value lies between
                    // the next "'" and the last "'". For ('ces.x.y', 'Hello'), the remainder after
                    // the key is " 'Hello')", which gives the value Hello.
                    int keyPos1 = str.indexOf("'");
                    int keyPos2 = str.indexOf("',", keyPos1);
                    if (keyPos2 > keyPos1)
                    {
                        String key = str.substring(keyPos1+1, keyPos2);
                        str = str.substring(keyPos2+2);
                        
                        int valPos1 = str.indexOf("'");
                        // lastIndexOf keeps apostrophes that appear inside the value.
                        int valPos2 = str.lastIndexOf("'");
                        if (valPos2 > valPos1)
                        {
                            String value = str.substring(valPos1+1, valPos2);
                            int firstDotPos = key.indexOf('.');
                            if (firstDotPos == -1)
                            {
                                reportWarning("Invalid key found at line " + st.lineno() + ": " + key);
                                continue;
                            }
                            // Keys from XSL always go to a ".strings" table.
                            String prefix = key.substring(0, firstDotPos) + ".strings";
                            Properties strings = getStringMap(prefix);
                            valueCheck(key, value);
                            addString(strings, key, value, st.lineno());
                        }
                        else
                        {
                            reportError("Invalid string value at line " + st.lineno() + ": " + str);
                        }
                    }
                    else
                    {
                        reportWarning("Invalid non-literal key found at line " + st.lineno() + ": " + str);
                    }
                }
            }
        }
        }
        finally
        {
            // The reader is closed even when tokenizing or reporting throws.
            r.close();
        }
    }
    
    /**
     * Works line by line and reads only trimmed lines that begin with <localized>. It assumes the
     * closing tag ends the same line.
     */
    private void parseXMLFileOld(File file) throws Exception
    {
        LineNumberReader r = new LineNumberReader(new FileReader(file));
        String line;
        while ((line = r.readLine()) != null)
        {
            line = line.trim();
            if (line.startsWith("<localized>"))
            {
                // <localized>"ces.auth.events.title"="Authentication Events"</localized>
                String str = line.substring(11, line.length() - 12);
                // 11 and 12 are the lengths of "<localized>" and "</localized>". In the example,
                // the remaining text is "ces.auth.events.title"="Authentication Events" with its
                // quotes. The key drops one quote on each side of the '=', and the value skips the
                // '=' and its opening quote and drops the final quote.
                int pos = str.indexOf('=');
                String key = str.substring(1, pos-1);
                String value = str.substring(pos+2, str.length()-1);
                int firstDotPos = key.indexOf('.');
                if (firstDotPos == -1)
                {
                    reportWarning("Invalid key found at line " + r.getLineNumber() + ": " + key);
                    continue;
                }
                String prefix = key.substring(0, firstDotPos) + ".strings";
                Properties strings = getStringMap(prefix);
                valueCheck(key, value);
                addString(strings, key, value, r.getLineNumber());
            }
        }
        r.close();
    }
    
    /**
     * Documents whose root element is object are read as a DOM tree. Any other root falls back to
     * the line-based reader.
     */
    public void parseXMLFile(File file) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs are fetched while parsing
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder b = f.newDocumentBuilder();
        Document doc = b.parse(file);
        
        Element documentElement = doc.getDocumentElement();
        
        if (documentElement.getNodeName().equals("object"))
        {
            NodeList settingElements = doc.getElementsByTagName("setting");
            NodeList valueElements = doc.getElementsByTagName("value");
            
            // Settings and values are added before labels, so a label's text replaces theirs for
            // the same key, and any conflict is reported at the label.
            processSettingAndValueNodes(settingElements);
            processSettingAndValueNodes(valueElements);
            
            NodeList labelElements = doc.getElementsByTagName("label");
            processLabelNodes(labelElements);
        }
        else
        {
            parseXMLFileOld(file);
        }
    }

    /**
     * For each label that has a localizationKey, the text of the first nested resource without a
     * locale attribute is used. DOM getAttribute returns "" for a missing attribute, so the length
     * test skips such labels, and labels without a default resource are skipped silently.
     */
    private void processLabelNodes(NodeList nodes)
    {
        int size = nodes.getLength();
        Element defaultResource = null;
        
        for (int i=0; i<size; i++)
        {
            Element labelElement = (Element) nodes.item(i);
            String key = labelElement.getAttribute("localizationKey");
            
            if (key != null && key.length() != 0)
            {
                // The reset for each label stops a previous label's default resource from being
                // reused.
                defaultResource = null;
                NodeList resourceElements = labelElement.getElementsByTagName("resource");
                int size2 = resourceElements.getLength();
    
                for (int j=0; j<size2; j++)
                {
                    Element resource = (Element) resourceElements.item(j);
                    String locale = resource.getAttribute("locale");
                    if (locale == null || locale.length() == 0)
                    {
                        defaultResource = resource;
                        break;
                    }
                }

                if (defaultResource != null)
                {
                    String value = getElementText(defaultResource);
                    if (value == null)
                    {
                        reportError("Missing text value for key: " + key);
                        continue;
                    }
                    int firstDotPos = key.indexOf('.');
                    if (firstDotPos == -1)
                    {
                        reportWarning("Invalid key found: " + key);
                        continue;
                    }
                    String prefix = key.substring(0, firstDotPos) + ".strings";
                    Properties strings = getStringMap(prefix);
                    valueCheck(key, value);
                    // Line number 0 makes addString use its error message without a line number.
                    addString(strings, key, value, 0);
        
                }
            }
        }
    }
    
    /**
     * Same steps as the label handling, but the value is the element's own text rather than a
     * nested resource's text.
     */
    private void processSettingAndValueNodes(NodeList nodes)
    {
        int size = nodes.getLength();
        for (int i=0; i<size; i++)
        {
            Element element = (Element) nodes.item(i);
            String key = element.getAttribute("localizationKey");
            if (key != null && key.length() != 0)
            {
                String value = getElementText(element);
                if (value == null)
                {
                    reportError("Missing text value for key: " + key);
                    continue;
                }
                int firstDotPos = key.indexOf('.');
                if (firstDotPos == -1)
                {
                    reportWarning("Invalid key found: " + key);
                    continue;
                }
                String prefix = key.substring(0, firstDotPos) + ".strings";
                Properties strings = getStringMap(prefix);
                valueCheck(key, value);
                addString(strings, key, value, 0);
            }
        }
    }
    
    /**
     * Returns the first child only when it is a text node, so an empty element, or one starting
     * with a comment or child element, gives null. For <value>A<b/>B</value> the result is "A".
     */
    public static String getElementText(Element element)
    {
        if (element != null)
        {
            Node oChildNode = element.getFirstChild();
            if (oChildNode != null && oChildNode.getNodeType() == Node.TEXT_NODE)
            {
                return oChildNode.getNodeValue();
            }    
        }
        return null;
    }
    
    /**
     * Recognizes new WcmString(...), new WcmException(...), new WorkplaceException(...) and
     * WcmString.localize(...). In each case it moves onto the first argument and hands the
     * tokenizer to keyCheck, which advances it further.
     */
    public void parseJavaFile(File file) throws Exception
    {
        Reader r = new BufferedReader(new FileReader(file));
        StreamTokenizer st = new StreamTokenizer(r);
        st.quoteChar('\"');
        while (st.nextToken() != StreamTokenizer.TT_EOF)
        {
            if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("new"))
            {
                st.nextToken();
                if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("WcmString"))
                {
                    st.nextToken();
                    // A '[' after WcmString marks array creation, which has no key. Otherwise the
                    // '(' is stepped over.
                    if ((char)st.ttype != '[')
                    {
                        st.nextToken();
                        keyCheck(false, st);
                    }
                }
                else if (st.ttype == StreamTokenizer.TT_WORD && (st.sval.equals("WcmException") || st.sval.equals("WorkplaceException")))
                {
                    // Steps past the name's following token, normally '(', without checking it.
                    st.nextToken();
                    st.nextToken();
                    keyCheck(true, st);
                }
            }
            else if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("WcmString.localize"))
            {
                st.nextToken();
                st.nextToken();
                keyCheck(false, st);
            }
        }
        r.close();
    }

    /**
     * Parses one file, or every matching file under a folder recursively. It exits with 1 on bad
     * usage, a missing input or any exception, and otherwise with reportFinal's result.
     */
    public static void main(String[] args)
    {
        long start = System.currentTimeMillis();
        int returnStatus = 0;
        try
        {
            if (args.length < 2)
            {
                System.out.println("Usage: java tools.ResourceParser File TargetPath");
                System.out.println("Example: java tools.ResourceParser Test.java C:\\Test\\Resources");
                System.out.println("File: name of .java .xml .xsl .jsp extension to be parsed for localization");
                System.out.println("TargetPath: refers to the build path where resource files will be created");
                System.exit(1);
            }

            String fileName = args[0];
            String targetFolder = args[1];
            
            // Needed because every output path is built by appending a file name to targetFolder.
            if (!targetFolder.endsWith(File.separator))
                targetFolder = targetFolder + File.separator;
            
            ResourceParser parser = new ResourceParser();
            parser.setTargetFolder(targetFolder);
            // initialize runs before the input check, so existing resources are already loaded by
            // the time the input is validated.
            parser.initialize();
            
            File file = new File(fileName).getAbsoluteFile();
            if (!file.exists())
            {
                System.out.println("File " + file  + " does not exist!");
                System.exit(1);
            }    

            List files = new ArrayList();

            // A single file is added as typed. parseList still skips it unless its suffix is in
            // fileExtensions.
            if (file.isDirectory())
                addFilesToList(file, files, fileExtensions, true);
            else
                files.add(fileName);
                
            parser.parseList(files);
            parser.writeFiles();
            returnStatus = parser.reportFinal();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            returnStatus = 1;
        }
        // Prints the elapsed time in milliseconds.
        System.out.println("Time taken: " + (System.currentTimeMillis() - start));
        System.exit(returnStatus);
    }
    
    /**
     * An exception in one file is printed and parsing moves on to the next. Such failures and
     * missing files are not counted as errors, so they do not change the exit status.
     */
    public void parseList (List files)
    {
        for (int i=0; i<files.size(); i++)
        {
            String fileName = (String)files.get(i);
            File file = new File(fileName);
            if (file.exists())
            {
                if (isValidExtension(fileExtensions, fileName))
                {
                    try
                    {
                        System.out.println("Parsing " + fileName);
                        
                        if (fileName.endsWith(".xsl"))
                            parseXSLFile(file);
                        else if (fileName.endsWith(".xml"))
                            parseXMLFile(file);
                        else
                            parseJavaFile(file);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                System.out.println("File " + fileName  + " does not exist!");
            }
        }
    }
    
    /**
     * When recursive is false, a subfolder is not descended into and is instead matched by its
     * name like a file.
     */
    public static void addFilesToList(File folder, List fileList, String[] extensions, boolean recursive)
    {
        File[] files = folder.listFiles();
        for (int i=0; i<files.length; i++)
        {
            File f = files[i];
            if (f.isDirectory() && recursive)
                addFilesToList(f, fileList, extensions, recursive);
            else
            {
                String path = f.getAbsolutePath();
                if (isValidExtension(extensions, path))
                    fileList.add(path);
            }
        }    
    }
    
    /**
     * Matching is a case-sensitive suffix test, so "A.JAVA" does not match ".java".
     */
    public static boolean isValidExtension(String[] extensions, String fileName)
    {
        for (int i=0; i<extensions.length; i++)
            if (fileName.endsWith(extensions[i])) return true;
        return false;
    }
}
