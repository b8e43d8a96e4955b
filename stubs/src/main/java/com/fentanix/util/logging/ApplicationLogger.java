/*
 * Stand-in for the maker's logging library (com.fentanix.util.logging), which cannot be had.
 * The logger for messages meant for administrators, handed on to log4j 1.2.
 */
package com.fentanix.util.logging;

import org.apache.log4j.Level;

public class ApplicationLogger extends BaseLogger
{
    private static final String FQCN = ApplicationLogger.class.getName();

    public ApplicationLogger(Class loggingClass)
    {
        super(loggingClass);
    }

    public void info(String message)
    {
        logger.log(FQCN, Level.INFO, message, null);
    }

    public void error(String message)
    {
        logger.log(FQCN, Level.ERROR, message, null);
    }

    /**
     * Logs an exception with its stack trace at ERROR.
     */
    public void exception(Throwable t)
    {
        logger.log(FQCN, Level.ERROR, String.valueOf(t), t);
    }

    public void exception(String message, Throwable t)
    {
        logger.log(FQCN, Level.ERROR, message, t);
    }

    /**
     * Logs an exception that the user was only warned about, with its stack trace at WARN.
     */
    public void warningException(String message, Throwable t)
    {
        logger.log(FQCN, Level.WARN, message, t);
    }
}
