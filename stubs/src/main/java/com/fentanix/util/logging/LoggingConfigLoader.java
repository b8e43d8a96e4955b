/*
 * Stand-in for the maker's logging library (com.fentanix.util.logging), which cannot be had.
 * Loads the log4j 1.2 configuration of the application.
 */
package com.fentanix.util.logging;

import org.apache.log4j.PropertyConfigurator;

public class LoggingConfigLoader
{
    /**
     * Configures log4j from the log4j.properties file at the given path. With a null path (no
     * such file in the configuration directory) log4j keeps its default initialization.
     */
    public static void loadConfig(String log4jPropertiesPath)
    {
        if (log4jPropertiesPath != null)
            PropertyConfigurator.configure(log4jPropertiesPath);
    }
}
