/*
 * Stand-in for the workflow engine's build information helper: reads the version of a client jar
 * from its manifest (Implementation-Version, else Specification-Version), provided the jar holds
 * the given build stamp class.
 */
package util;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class VWBuildInfoHelper
{
    public VWBuildInfoHelper()
    {
    }

    /** The jar's version, or null when the jar, the class or a version is missing. */
    public String getJarVersion(String className, String jarFilePath)
    {
        File file = new File(jarFilePath);
        if (!file.isFile())
            return null;
        try
        {
            JarFile jar = new JarFile(file);
            try
            {
                if (className != null && jar.getEntry(className.replace('.', '/') + ".class") == null)
                    return null;
                Manifest manifest = jar.getManifest();
                if (manifest == null)
                    return null;
                Attributes a = manifest.getMainAttributes();
                String version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                return version != null ? version : a.getValue(Attributes.Name.SPECIFICATION_VERSION);
            }
            finally
            {
                jar.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
