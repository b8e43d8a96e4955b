// Stand-in for the forms product's platform configuration: set up once at start with the
// application's configuration folder.
package com.fentanix.eforms.api;

public class Configuration
{
    private static String configurationDirectory;

    public static void initialize(String directory)
    {
        configurationDirectory = directory;
    }
}
