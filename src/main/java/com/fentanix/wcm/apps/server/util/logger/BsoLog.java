package com.fentanix.wcm.apps.server.util.logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 *  <p>An abstraction for the configured logging framework used by the application.
 *  This utility class provides a set of logging methods a client can invoke in order to
 *  generate a message to the application logger (or writer). This implementation contains all the 
 *  levels of logging plus support for an assert method. All the logging methods are 
 *  overloaded allowing for flexibility within the implementation. This logger is based on 
 *  Log4j and the levels are consistent with that framework. The framework provides a default
 *  logger which is used by the methods that take no logger name.</p>
 *   
 *	<p>In addition to the static logging methods this class exposes the log levels as well as
 *  the default logger name property to be set. This facilitates messages being logged at 
 *  certain levels as well as an override of the default named logger used. The framework 
 *  default logger is also statically exposed for using directly.</p> 
 *  
 */
public class BsoLog 
{

    /**
     * The level to turn on all logging.
     */   
	public static final int LEVEL_ALL   = java.lang.Integer.MIN_VALUE;   
	 
    /**
     * The level for debug logging.
     */    
    public static final int LEVEL_DEBUG = 10000;
    
    /**
     * The level for information logging.
     */
    public static final int LEVEL_INFO  = 20000;
    
    /**
     * The level for warning logging.
     */
    public static final int LEVEL_WARN  = 30000;

    /**
     * The level for error logging.
     */
    public static final int LEVEL_ERROR = 40000;
    
    /**
     * The level for fatal logging.
     */
    public static final int LEVEL_FATAL = 50000;
    
    /**
     * The level to turn off all logging.
     */    
    public static final int LEVEL_OFF   = java.lang.Integer.MAX_VALUE;
   
    /**
     * The system property to set to override the default logger name (i.e. defaultLogger).
     */    
    public static final String DEFAULT_LOGGER_PROPERTY = "BsoLog.defaultLogger";
    
    /**
     * The logger used by default to log messages.
     */    
    protected static Logger logger = null;   
   
    /**
     * Runs once, when the class is first used, so the BsoLog.defaultLogger property must be set
     * before then; changing it later has no effect. With -DBsoLog.defaultLogger=audit every
     * default-logger method writes to "audit", and without it to "defaultLogger". The root logger
     * is used only if the lookup yields null.
     */
    static
    {
        // Capture
        String defaultLoggerName = System.getProperty(DEFAULT_LOGGER_PROPERTY, 
                "defaultLogger");
        
        // Set
        logger = (LogManager.getLogger(defaultLoggerName) != null) ? 
                LogManager.getLogger(defaultLoggerName) : LogManager.getRootLogger();
    }
    
    /**
     * Dispatch a message to be logged for the specific logger specified. Nothing is logged
     * if the logger is not found.
     * 
     * @param message the message to log
     * @param loggerName the name of the logger to use
     * @param level the level to log the message at
     */
    protected static void dispatch(Object message, String loggerName, int level)
    {
        // Get the specified logger
        Logger dlogger = LogManager.getLogger(loggerName);
        
        // If we found it then log the message a the chosen level
        if (dlogger != null)
            dlogger.log(Priority.toPriority(level), message);         
    }
    
    /**
     * Dispatch a message to be logged for the specific logger specified. Nothing is logged
     * if the logger is not found.
     * 
     * @param message the message to log
     * @param throwable the exception causing the message to be logged 
     * @param loggerName the name of the logger to use
     * @param level the level to log the message at
     */
    protected static void dispatch(Object message, Throwable throwable, String loggerName, 
    		int level)
    {
        // Get the specified logger
        Logger dlogger = LogManager.getLogger(loggerName);
        
        // If we found it then log the message a the chosen level
        if (dlogger != null)
            dlogger.log(Priority.toPriority(level), message, throwable);         
    }   

    /**
     * Logs a message at the DEBUG level.
     * 
     * @param message the message to be logged
     */
    public static void debug(Object message)
    {
        // All single-logger methods write to the logger chosen in the static block, not to a
        // logger picked per call.
        logger.debug(message);
    }
    
    /**
     * Logs a message with an exception at the DEBUG level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged 
     */
    public static void debug(Object message, Throwable throwable)
    {
        logger.debug(message, throwable);
    }     

    /**
     * Logs a message at the DEBUG level to the named logger.
     * 
     * @param message the message to be logged
     * @param loggerName the name of the logger to use
     */
    public static void debug(Object message, String loggerName)
    {
        // The second String is a logger name, not extra text: debug("x", "perf") logs "x" to the
        // logger "perf". A literal null second argument does not compile, since it fits both this
        // and the Throwable overload.
        dispatch(message, loggerName, LEVEL_DEBUG);
    }
    
    /**
     * Logs a message with an exception at the DEBUG level to the named logger.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged 
     * @param loggerName the name of the logger to use
     */
    public static void debug(Object message, Throwable throwable, String loggerName)
    {
        dispatch(message, throwable, loggerName, LEVEL_DEBUG);
    }    

    /**
     * Logs a message at the ERROR level.
     * 
     * @param message the message to be logged
     */
    public static void error(Object message)
    {
        // ERROR, FATAL and WARN have no logger-name overloads. To reach a named logger at those
        // levels, use log(int, Object, String) with LEVEL_ERROR, LEVEL_FATAL or LEVEL_WARN.
        logger.error(message);
    }

    /**
     * Logs a message with an exception at the ERROR level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void error(Object message, Throwable throwable)
    {
        logger.error(message, throwable);
    }

    /**
     * Logs a message at the FATAL level.
     * 
     * @param message the message to be logged
     */
    public static void fatal(Object message)
    {
        logger.fatal(message);
    }

    /**
     * Logs a message with an exception at the FATAL level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void fatal(Object message, Throwable throwable)
    {
        logger.fatal(message, throwable);
    }

    /**
     * Logs a message at the INFO level.
     * 
     * @param message the message to be logged
     */
    public static void info(Object message)
    {
        logger.info(message);
    }

    /**
     * Logs a message at the INFO level to the named logger.
     * 
     * @param message the message to be logged
     * @param loggerName the name of the logger to use
     */
    public static void info(Object message, String loggerName)
    {
        // As with debug, the String names the logger: info("x", "perf") sends "x" to "perf" at
        // LEVEL_INFO.
        dispatch(message, loggerName, LEVEL_INFO);
    }

    /**
     * Logs a message with an exception at the INFO level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void info(Object message, Throwable throwable)
    {
        logger.info(message, throwable);
    }

    /**
     * Logs a message at the WARN level.
     * 
     * @param message the message to be logged
     */
    public static void warn(Object message)
    {
        logger.warn(message);
    }

    /**
     * Logs a message with an exception at the WARN level.
     * 
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     */
    public static void warn(Object message, Throwable throwable)
    {
        logger.warn(message, throwable);
    }

    /**
     * Logs the message if and only if assertion is false.
     * 
     * @param assertion the assertion to fail on
     * @param msg the message to be logged
     */
    public static void assertLog(boolean assertion, String msg)
    {
        // Log4j writes msg at ERROR only when assertion is false; a true assertion logs nothing.
        logger.assertLog(assertion, msg);
    }

    /**
     * Logs the message at the specified level to the default logger.
     * 
     * @param priority the level to log at
     * @param message the message to be logged
     */
    public static void log(int priority, Object message)
    {
        // priority should be one of the LEVEL_ constants, whose values equal Log4j's own level
        // numbers (LEVEL_INFO 20000 is INFO). A number that matches no Log4j level falls back to
        // DEBUG in Priority.toPriority.
        logger.log(Priority.toPriority(priority), message);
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
        logger.log(Priority.toPriority(priority), message, throwable);
    }
    
    /**
     * Logs the message at the specified level to the named logger as specified.
     * 
     * @param priority the level to log at
     * @param message the message to be logged
     * @param loggerName the name of the logger to use
     */
    public static void log(int priority, Object message, String loggerName)
    {
        // The arguments are passed in dispatch's order (message, logger name, level), which
        // differs from this method's order.
        dispatch(message, loggerName, priority);
    }

    /**
     * Logs the message and the exception cause at the specified level to the named logger 
     * specified
     * 
     * @param priority the level to log at
     * @param message the message to be logged
     * @param throwable the exception causing the message to be logged
     * @param loggerName the name of the logger to use
     */
    public static void log(int priority, Object message, Throwable throwable, String loggerName) 
    {
        dispatch(message, throwable, loggerName, priority);
    }    

    /**
     * Returns the level of the current configured log.
     * 
     * @return the log level
     */
    public static int getLevel() 
    {
        return logger.getEffectiveLevel().toInt();
    }

    /**
     * Tells if the current log is set to log the specified level.
     * 
     * @param priority the level to check
     * @return true if the current logger is set for the specified level, false otherwise
     */
    public static boolean isEnabledFor(int priority) 
    {
        // Callers can test this before building a costly message. The check uses the logger's
        // effective level, including a level inherited from a parent logger.
        return logger.isEnabledFor(Priority.toPriority(priority)); 
    }   
    
    /**
     * Gets the level of the named logger specified.
     * 
     * @return the log level of the specified logger or int maximum if not found
     */
    public static int getLevel(String loggerName) 
    {
        // First let's retrieve the named logger
        Logger dlogger = LogManager.getLogger(loggerName);  
        
        // Return the level if found and if not return max integer
        return (dlogger != null) ? dlogger.getEffectiveLevel().toInt() : java.lang.Integer.MAX_VALUE;
    }

    /**
     * Tells if the named logger specified is set to log the specified level.
     * 
     * @param priority the level to check
     * @return true if the named logger is set for the specified level, false otherwise
     */
    public static boolean isEnabledFor(int priority, String loggerName) 
    {
        // First let's retrieve the named logger
        Logger dlogger = LogManager.getLogger(loggerName);  
        
        // Return if the logger is logging the specified level if the logger is found or false
        return (dlogger != null) ? dlogger.isEnabledFor(Priority.toPriority(priority)) : false;         
    }  
}
