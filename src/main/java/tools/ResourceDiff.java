package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ResourceDiff {

    public static void main(String args[])
    {
        try {
            // Three arguments are required: the new path, the old path and the base resource name.
            if (args.length < 3) {
                System.out.println("Usage: java tools.ResourceDiff <<path to new resources>> <<path to old resources>> <<resources name>>");
                System.out.println("Example: java tools.ResourceDiff C:\\temp\\new\\Resources C:\\temp\\old\\Resources WcmStringConfiguration");
                System.exit(1);
            }

            Properties prbNew = getResources(args[0], args[2]);
            Properties prbOld = getResources(args[1], args[2]);
            if (prbNew == null || prbOld == null) {
                System.out.println("No configuration file for " + args[2] + " found in " + (prbNew == null ? args[0] : args[1]));
                System.exit(1);
            }

            List changed = new ArrayList();
            List added = new ArrayList();
            List removed = new ArrayList();

            // Each old key matched here is removed from prbOld, so after this loop prbOld holds
            // only keys missing from the new resources. A key with an equal value in both lands in
            // no list.
            Iterator i = prbNew.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                String newValue = (String)entry.getValue();
                String oldValue = prbOld.getProperty(key);

                if (oldValue != null) {
                    if (!oldValue.equals(newValue)) {
                        changed.add(key + "=" + newValue);
                    }
                    prbOld.remove(key);
                }
                else {
                    added.add(key + "=" + newValue);
                }
            }

            i = prbOld.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();

                removed.add(key + "=" + value);
            }

            // Write the changes to a file.
            String filename = args[0] + File.separator + args[2] + ".changes.txt";
            FileWriter writer = new FileWriter(filename);

            displayList("CHANGED", changed, writer);
            displayList("ADDED", added, writer);
            displayList("REMOVED", removed, writer);

            writer.close();

            System.out.println("Changes written to: " + filename);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    private static void displayList(String title, List theList, Writer w)
        throws IOException
    {
        // An empty list writes nothing, not even its heading.
        if (theList.size() > 0) {
            // TreeSet sorts the "key=value" lines; duplicate lines would collapse into one.
            Set theSet = new TreeSet(theList);

            w.write("\n\n" + title + "\n-----\n");

            Iterator i = theSet.iterator();
            while (i.hasNext()) {
                w.write((String)i.next() + "\n");
            }
        }
    }

    private static Properties getResources(String path, String name)
        throws Exception
    {
        ResourcesLoader rpi = new ResourcesLoader(path, name);

        // Both sides always load Locale.US, so the names tried are name.en.US, name.en and then
        // name.en.US again.
        InputStream in = rpi.getConfigurationInputStream(Locale.US);
        Properties prb = rpi.loadResources(in, Locale.US);

        return prb;
    }


    static class ResourcesLoader {

        /**
         * The path to the resources directory.
         */
        protected String path;

        /**
         * The default portion of the resource names. The final name of the
         * resource file will have an additional suffix added to it.
         */
        protected String name;

        /**
         * The key for the optional String Resource locale control entry.
         */
        protected static final String LOCALE_KEY = "WcmStringResources.locale";

        /**
         * Static map for use with getResource.
         */
        protected static Map existsMap = Collections.synchronizedMap(new HashMap());

        /**
         * Default Ctor.
         */
        public
        ResourcesLoader(String path, String name)
        {
            initialize(path, name);
        }

        /**
         * Do common initialization.
         */
        protected void
        initialize(String path, String name)
        {
            this.path = path;
            this.name = name;
        }

        
        /**
         * Opens a file with no error reporting.
         *
         * @param filename the name of the file to open
         * @return the input stream for the file, or null
         */
        private InputStream
        getFileInputStream(String filename)
        {
            InputStream input = null;
            try {
                input = new FileInputStream( filename );
            }
            catch ( Exception e )
            {
                input = null;
            }
            return input;
        }

        /**
         * Gets a list of configuration file names at the specified locale.
         *
         * This does not check for the existence of the configuration files!
         *
         * @param locale the locale to get the list for
         * @param isSingleLang if true, the list will contain names in the order
         * <LI>name.lang.COUNTRY
         * <LI>name.lang
         * <LI>name.en.US </LI>
         * otherwise only the first two
         *
         * @return the list of names
         */
        protected List
        getConfigurationNames(Locale locale, boolean isSingleLang)
        {
            ArrayList names = new ArrayList();
            // With isSingleLang the en.US fallback is added even if it repeats the first name.
            final int max = isSingleLang? 3: 2;
            StringBuffer qName = new StringBuffer( name );
            qName.append( "." );
            final int qBase = qName.length();

            for (int i=0; i< max; i++ )
            {
                // Resets the buffer to "name." so each candidate starts from the base. A locale
                // with no country gives "name.en." for the first entry.
                qName.setLength( qBase );
                switch( i )
                {
                    case 0:
                        qName.append(locale.getLanguage());
                        qName.append(".");
                        qName.append(locale.getCountry());
                        break;
                    case 1:
                        qName.append(locale.getLanguage());
                        break;
                    case 2:
                        qName.append("en.US");
                        break;
                    default:
                        break;
                }
                names.add( qName.toString() );
            }
            return names;
        }

        /**
         * Find the first existing configuration file at the specified locale,
         * falling back to the language only and then to en.US.
         *
         * @param locale the locale to get the file for
         *
         * @return an input stream to the configuration object, or null
         */
        protected InputStream
        getConfigurationInputStream(Locale locale)
                throws IOException
        {
            InputStream input = null;
            List names = getConfigurationNames(locale, true);
            Iterator i = names.iterator();

            // The first name that opens wins; returns null if none opens.
            while(input == null && i.hasNext())
                input = getResourceInputStream((String)i.next());

            return input;
        }

        /**
         * Qualifies names with the path name. This is also the exists map key name.
         */
        protected String
        getResourceKey(String name)
        {
            // The path is part of the key so loaders on different paths do not share cache
            // entries. A null or empty path maps to "NoPath".
            StringBuffer key = new StringBuffer();
            key.append("NoClass::");
            key.append(path != null && path.length() > 0? path: "NoPath");
            key.append("::");
            key.append(name);
            return key.toString();
        }

        /**
         * Get the map mapped resource. Both the absence and existence of a
         * resource are cached.
         */
        protected Object
        getResource(String name)
        {
            // existsMap is static and never cleared, so a result, including absence, holds for the
            // rest of the run.
            String key = getResourceKey(name);
            Object obj = existsMap.get(key);
            if (obj == null) {
                // Only verify existence; the file is opened later.
                obj = new File(catPathParts(path, name, File.separator));
                if (!((File)obj).exists())
                    obj = Boolean.FALSE;
                existsMap.put(key, obj);
            }
            return obj instanceof Boolean? null: obj;
        }

        /**
         * Get the map mapped resource existence.
         */
        protected boolean
        resourceExists(String name)
        {
            return getResource(name) != null;
        }

        /**
         * Simply path cat.
         */
        protected String
        catPathParts(String part1, String part2, String separator)
        {
            // part1 must not be null. For example, "C:\temp" and "a.properties" with "\" give
            // "C:\temp\a.properties". No separator is added if either part already has one at the
            // join.
            StringBuffer buf = new StringBuffer(part1);
            if (!part1.endsWith(separator) && !part2.startsWith(separator))
                buf.append(separator);
            buf.append(part2);
            return buf.toString();
        }

        /*
         * Get the input stream of the mapped resource, or null.
         */
        protected InputStream
        getResourceInputStream(String name)
        {
            Object obj = getResource(name);
            InputStream input = null;
            try {
                if (obj instanceof URL)
                    input = ((URL)obj).openStream();
                else if (obj instanceof File)
                    input = new FileInputStream((File)obj);
            }
            catch(IOException ioe) {
                // A stream that fails to open is treated like a missing resource, so the caller
                // moves on to the next name.
                input = null;
            }
            return input;
        }

        /**
         * Loader that skips missing files and closes streams.
         */
        protected Properties
        loadResources(InputStream in, Locale locale)
                throws Exception
        {
            InputStream inStream = null;
            Properties thePrb = null;
            try {
                // Returns null when in is null. Otherwise the configuration lists one resource
                // file per line. Each existing file is loaded in order, so a later file overrides
                // earlier keys, and missing files are skipped.
                if (in != null)
                {
                    LineNumberReader r = new LineNumberReader(new InputStreamReader(in));
                    String line = null;
                    thePrb = new Properties();
                    while ((line = r.readLine()) != null) {
                        // Ignore blank and comment lines.
                        if (line.length() == 0 || line.charAt(0) == '#')
                            continue;
                        inStream = getResourceInputStream(line);
                        if (inStream != null) {
                            thePrb.load(inStream);
                            inStream.close();
                            // Cleared after closing so the finally block does not close it a
                            // second time.
                            inStream = null;
                        }
                    }
                }
            }
            finally
            {
                // Both streams are closed even if reading or loading throws.
                if (inStream != null)
                    inStream.close();
                if (in != null)
                    in.close();
            }
            return thePrb;
        }
    }
}
