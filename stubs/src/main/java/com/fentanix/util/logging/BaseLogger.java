/*
 * Stand-in for the maker's logging library (com.fentanix.util.logging), which cannot be had.
 * Common part of the application loggers, handed on to log4j 1.2.
 */
package com.fentanix.util.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Holds the log4j logger named after the class that logs.
 */
public abstract class BaseLogger
{
    protected final Logger logger;

    protected BaseLogger(Class loggingClass)
    {
        logger = Logger.getLogger(loggingClass);
    }

    /**
     * Keeps a value for the current thread, e.g. the session id of the request it serves. The
     * value is put in the log4j mapped diagnostic context, so a layout shows it with %X{key}.
     */
    public static void threadValueSet(String key, String value)
    {
        if (value == null)
            MDC.remove(key);
        else
            MDC.put(key, value);
    }
}
