package com.fentanix.wcm.api.impl.bd;

import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Implementation of the method Meta/GetCommandList: the commands this server can run, i.e. the
 * method implementation classes found in this package (in its directory or its jar), as report
 * lines indented with a tab. A command for one object reads "Object/Method", one for any object
 * just "Method".
 * <p>
 * public String GetCommandList()
 */
public class ZMI_GetCommandList extends MethodImplementation
{
    private static final String PREFIX = "ZMI_";
    private static final String SUFFIX = ".class";

    public ZMI_GetCommandList(Logger logger)
    {
        super(logger);
    }

    protected String conversionAuthor()
    {
        return "";
    }

    protected int tripsPerCall()
    {
        return 0;
    }

    protected String tripsPerCallComment()
    {
        return "Reads the server's own classes, not an object store";
    }

    protected int tripsPerResultItem()
    {
        return 0;
    }

    protected String tripsPerResultItemComment()
    {
        return null;
    }

    protected boolean prefersRemoteVenue()
    {
        return true;
    }

    protected boolean stronglyPrefersRemoteVenue()
    {
        return true;
    }

    protected void execute(MiContext mctx)
    {
        TreeSet commands = new TreeSet();
        String dir = MethodImplementation.class.getName().replace('.', '/');
        dir = dir.substring(0, dir.lastIndexOf('/') + 1);
        try {
            URL url = MethodImplementation.class.getResource("MethodImplementation.class");
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration e = jar.entries(); e.hasMoreElements(); ) {
                    String entry = ((JarEntry) e.nextElement()).getName();
                    if (entry.startsWith(dir) && entry.indexOf('/', dir.length()) < 0) {
                        addCommand(commands, entry.substring(dir.length()));
                    }
                }
            } else {
                String[] files = new File(url.toURI()).getParentFile().list();
                for (int ii = 0; ii < files.length; ii++) {
                    addCommand(commands, files[ii]);
                }
            }
        } catch (Exception e) {
            BaseRuntimeException bre = new BaseRuntimeException(e.toString());
            ExceptionUtil.initCause(bre, e);
            throw bre;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\t+------------------------------\n");
        sb.append("\t|  Server commands (").append(commands.size()).append("):\n");
        sb.append("\t+------------------------------");
        for (Iterator it = commands.iterator(); it.hasNext(); ) {
            sb.append("\n\t").append(it.next());
        }
        mctx.setResponse(sb.toString());
    }

    /**
     * Adds the command a class file of this package names, "ZMI_Library_FetchObject.class" as
     * "Library/FetchObject"; other files and inner classes are skipped.
     */
    private static void addCommand(TreeSet commands, String fileName)
    {
        if (fileName.startsWith(PREFIX) && fileName.endsWith(SUFFIX) && fileName.indexOf('$') < 0) {
            String name = fileName.substring(PREFIX.length(), fileName.length() - SUFFIX.length());
            commands.add(name.replace('_', '/'));
        }
    }
}
