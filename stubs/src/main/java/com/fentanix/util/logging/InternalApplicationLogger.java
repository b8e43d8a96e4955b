/*
 * Stand-in for the maker's logging library (com.fentanix.util.logging), which cannot be had.
 * The debug logger for developers and support, handed on to log4j 1.2.
 */
package com.fentanix.util.logging;

import java.text.MessageFormat;

public class InternalApplicationLogger extends BaseLogger
{
    private static final String FQCN = InternalApplicationLogger.class.getName();

    public InternalApplicationLogger(Class loggingClass)
    {
        super(loggingClass);
    }

    public boolean isEnabledDebug(DebugLevel level)
    {
        return logger.isEnabledFor(level.getLevel());
    }

    /**
     * Logs a message, or a Throwable with its stack trace.
     */
    public void debug(DebugLevel level, Object message)
    {
        if (!isEnabledDebug(level))
            return;
        if (message instanceof Throwable)
            logger.log(FQCN, level.getLevel(), message.toString(), (Throwable) message);
        else
            logger.log(FQCN, level.getLevel(), String.valueOf(message), null);
    }

    /**
     * Logs a MessageFormat pattern filled with the arguments ({0}, {1}, ...). The message is only
     * built when the level is enabled.
     */
    public void debug(DebugLevel level, String pattern, Object... arguments)
    {
        if (!isEnabledDebug(level))
            return;
        logger.log(FQCN, level.getLevel(), MessageFormat.format(pattern, arguments), null);
    }
}
