package com.fentanix.wcm.apps.server.util.logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * <p>The custom logger used by the application for logging messages.</p>
 * <p>This abstraction extends the BsoLog class and provides the logging of message at the
 *	various message levels. A logger (tcmLogger, or the root logger) is initialized so that
 * the logging methods always have a logger to write to. The implementation currently is based
 * on Log4j.</p> 
 * <p>This class also provides performance logging methods that allow a client to specify
 * exactly when logging occurs for this data.</p>
 *  
 */
public class ClbLog extends BsoLog
{
    
    /**
     * The default name of the application logger.
     */
    public static final String TCM_LOGGER_NAME = "tcmLogger";
    
    /**
     * The name of the logger used for performance messages.
     */
    public static final String PERF_LOGGER_NAME = "perf";
    
    /**
     * The logger used by default to log messages.
     */
    protected static Logger tcmlogger = 
        (LogManager.getLogger(TCM_LOGGER_NAME) != null) ? 
                LogManager.getLogger(TCM_LOGGER_NAME) : LogManager.getRootLogger();

    /**
     * Logs a message at the DEBUG level.
     * 
     * @param message the message to be logged
     */
    public static void debug(Object message)
    {
        // These static methods hide the BsoLog ones rather than override them. ClbLog.debug writes
        // to tcmLogger while BsoLog.debug still writes to the default logger, so the class named
        // at the call site decides which one runs.
        tcmlogger.debug(message);
    }
    
    /**
     * Logs a message with an exception at the DEBUG level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged 
     */
    public static void debug(Object message, Throwable throwable)
    {
        tcmlogger.debug(message, throwable);
    }       

    /**
     * Logs a message at the ERROR level.
     * 
     * @param message the message to be logged
     */
    public static void error(Object message)
    {
        tcmlogger.error(message);
    }

    /**
     * Logs a message with an exception at the ERROR level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void error(Object message, Throwable throwable)
    {
        tcmlogger.error(message, throwable);
    }

    /**
     * Logs a message at the FATAL level.
     * 
     * @param message the message to be logged
     */
    public static void fatal(Object message)
    {
        tcmlogger.fatal(message);
    }

    /**
     * Logs a message with an exception at the FATAL level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void fatal(Object message, Throwable throwable)
    {
        tcmlogger.fatal(message, throwable);
    }

    /**
     * Logs a message at the INFO level.
     * 
     * @param message the message to be logged
     */
    public static void info(Object message)
    {
        tcmlogger.info(message);
    }

    /**
     * Logs a message with an exception at the INFO level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void info(Object message, Throwable throwable)
    {
        tcmlogger.info(message, throwable);
    }

    /**
     * Logs a message at the WARN level.
     * 
     * @param message the message to be logged
     */
    public static void warn(Object message)
    {
        tcmlogger.warn(message);
    }

    /**
     * Logs a message with an exception at the WARN level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void warn(Object message, Throwable throwable)
    {
        tcmlogger.warn(message, throwable);
    }

    /**
     * Logs the message if and only if assertion is false.
     * 
     * @param assertion the assertion to fail on
     * @param msg the message to be logged
     */
    public static void assertLog(boolean assertion, String msg)
    {
        tcmlogger.assertLog(assertion, msg);
    }

    /**
     * Logs the message at the specified level to the current configured log.
     * 
     * @param priority the level to log at
     * @param message the message to be logged
     */
    public static void log(int priority, Object message)
    {
        // The logger-name overloads, getLevel(String) and isEnabledFor(int, String) come from
        // BsoLog unchanged. Every other call through ClbLog uses tcmlogger.
        tcmlogger.log(Priority.toPriority(priority), message);
    }

    /**
     * Logs the message and the exception cause at the specified level to the current configured 
     * log.
     * 
     * @param priority the level to log at
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void log(int priority, Object message, Throwable throwable) 
    {
        tcmlogger.log(Priority.toPriority(priority), message, throwable);
    }

    /**
     * Returns the level of the current configured log.
     * 
     * @return the log level
     */
    public static int getLevel() 
    {
        return tcmlogger.getEffectiveLevel().toInt();
    }

    /**
     * Tells if the current log is set to log the specified level.
     * 
     * @param priority the level to check
     * @return true if the current logger is set for the specified level, false otherwise
     */
    public static boolean isEnabledFor(int priority) 
    {
        // This checks tcmLogger only. The perf methods use the inherited two-argument form to
        // check the perf logger instead.
        return tcmlogger.isEnabledFor(Priority.toPriority(priority)); 
    }
    
    /**
     * Logs a message that uses the specified logger name (i.e. perf) to log the message to. The
     * implementation of this method defers the processing and logging of the perf output only
     * if the perf logger is currently turned on (i.e. set to LEVEL_INFO). This keeps any 
     * overhead at a minimum.
     *  
     * @param msg the performance message to log
     * 
     * @return the long system time in milliseconds
     */
    public static long perfStart(String msg)
    {
        // Let's capture and log the start time first
        long startTime = System.currentTimeMillis();
                
        // The check comes first so the message string is built only when the perf logger accepts
        // INFO. The start time is captured either way.
        if (ClbLog.isEnabledFor(BsoLog.LEVEL_INFO, PERF_LOGGER_NAME))
            ClbLog.dispatch("START " + startTime  + " " + msg, PERF_LOGGER_NAME, BsoLog.LEVEL_INFO);
        
        // The time is returned even when nothing is logged, so it can always be handed to
        // perfStop.
        return startTime;
    }
    
    /**
     * Logs a message that uses the specified logger name (i.e. perf) to log the message to. This
     * implementation then logs a message that calculates the delta between a stop and start
     * time. Again the logging is processed only if the perf logger set (i.e. LEVEL_INFO).
     * 
     * @param msg the descriptive text to log in order to differentiate this message
     * @param startTime the start time as captured by perfStart
     */ 
    public static void perfStop(String msg, long startTime)
    {
        // Define a stop time long
        long stopTime;
        
        // The check is repeated here on its own. If perf is enabled between the two calls, a STOP
        // line appears with no matching START.
        if (ClbLog.isEnabledFor(BsoLog.LEVEL_INFO, PERF_LOGGER_NAME))
        {        
	        stopTime = System.currentTimeMillis();
	        // Example: startTime 1000 and a stop at 1250 log "STOP 1250 DURATION 250 <msg>"; the
	        // duration is in milliseconds.
	        ClbLog.dispatch("STOP " + stopTime + " DURATION " + (stopTime - startTime) +
	                " " + msg, PERF_LOGGER_NAME, BsoLog.LEVEL_INFO);
        }
    }
}
