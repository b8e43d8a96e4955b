// Part of the stand-in for the content repository server's client API: reads attributes from the
// manifest of a jar or classes directory on the classpath.
package com.fentanix.apiimpl.util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class JarManifest {

    private JarManifest() {
    }

    /**
     * The values of the main attributes, in the order asked, from the first manifest whose location
     * contains the given name; null when there is no such manifest or it cannot be read.
     */
    public static List getManifestAttributes(ClassLoader loader, String location, String[] names) {
        try {
            ClassLoader cl = loader != null ? loader : JarManifest.class.getClassLoader();
            for (Enumeration e = cl.getResources("META-INF/MANIFEST.MF"); e.hasMoreElements(); ) {
                URL url = (URL) e.nextElement();
                if (url.toString().indexOf(location) < 0) {
                    continue;
                }
                InputStream in = url.openStream();
                Manifest manifest = new Manifest(in);
                in.close();
                Attributes attributes = manifest.getMainAttributes();
                List values = new ArrayList();
                for (int i = 0; i < names.length; i++) {
                    values.add(attributes.getValue(names[i]));
                }
                return values;
            }
        } catch (Exception e) {
            // An unreadable manifest counts as none.
        }
        return null;
    }
}
