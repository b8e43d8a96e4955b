package com.fentanix.wcm.apps.server.util.webdav.logger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Wrapper class aroung Log4j Logger. Used currently for tracing.
 *
 */
public class WebDAVLogger
{

	private Logger logger;
	/**
	 * Passed to Log4j as the caller class name, so the location Log4j reports is the code that
	 * called this wrapper rather than the wrapper itself.
	 */
	private static String FQCN = WebDAVLogger.class.getName();

	/**
	 * Each call builds a new wrapper, but Log4j hands back the same underlying logger for the same
	 * name.
	 */
	public WebDAVLogger(String loggerName)
	{
		// A null name selects the root logger; getRootLogger depends on this.
		if (loggerName == null)
		{
			logger = Logger.getRootLogger();
		}
		else
		{
			logger = Logger.getLogger(loggerName);
		}
	}

	/**
	 * Returns a wrapper around the Log4j logger with the given name.
	 * 
	 * @param loggerName
	 *            the name of the desired logger
	 */
	public static WebDAVLogger getLogger(String loggerName)
	{
		return new WebDAVLogger(loggerName);
	}

	/**
	 * Returns a wrapper around the Log4j logger for the given class.
	 * 
	 * @param className
	 *            this classes name is used to define the logger
	 */
	public static WebDAVLogger getLogger(Class className)
	{
		// A null class throws NullPointerException here.
		return new WebDAVLogger(className.getName());
	}

	/**
	 * Returns the root logger for Log4j.
	 */
	public static WebDAVLogger getRootLogger()
	{
		return new WebDAVLogger(null);
	}

	/**
	 * Checks to see if debug tracing is enabled
	 */
	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	/**
	 * Checks to see if info tracing is enabled
	 */
	public boolean isInfoEnabled()
	{
		return logger.isInfoEnabled();
	}

	/**
	 * Checks to see if warn tracing is enabled
	 */
	public boolean isWarningEnabled()
	{
		// Log4j's Logger has no isWarnEnabled or isErrorEnabled, so the remaining levels go
		// through isEnabledFor.
		return logger.isEnabledFor(Level.WARN);
	}

	/**
	 * Checks to see if error tracing is enabled
	 */
	public boolean isErrorEnabled()
	{
		return logger.isEnabledFor(Level.ERROR);
	}

	/**
	 * Checks to see if fatal tracing is enabled
	 */
	public boolean isFatalEnabled()
	{
		return logger.isEnabledFor(Level.FATAL);
	}
	
	/**
	 * Checks to see if tracing is enabled for the passed in priority
	 */
	public boolean isEnabledFor(Priority priority)
	{
		return logger.isEnabledFor(priority);
	}

	/**
	 * Send a debug trace message to the tracing mechanism
	 */
	public void debug(String msg)
	{
		// A null throwable logs the message without a stack trace.
		debug(msg, null);
	}

	/**
	 * Send a debug trace message to the tracing mechanism
	 */
	public void debug(String msg, Throwable t)
	{
		debug(FQCN, msg, t);
	}

	/**
	 * Send a debug trace message to the tracing mechanism
	 */
	public void debug(String fqcn, String msg, Throwable t)
	{
		// This overload lets another wrapper pass its own class name, so the reported location
		// skips that wrapper too.
		logger.log(fqcn, Level.DEBUG, msg, t);
	}

	/**
	 * Send a info trace message to the tracing mechanism
	 */
	public void info(String msg)
	{
		info(msg, null);
	}

	/**
	 * Send a info trace message to the tracing mechanism
	 */
	public void info(String msg, Throwable t)
	{
		info(FQCN, msg, t);
	}

	/**
	 * Send a info trace message to the tracing mechanism
	 */
	public void info(String fqcn, String msg, Throwable t)
	{
		logger.log(fqcn, Level.INFO, msg, t);
	}

	/**
	 * Send a warn trace message to the tracing mechanism
	 */
	public void warn(String msg)
	{
		warn(msg, null);
	}

	/**
	 * Send a warn trace message to the tracing mechanism
	 */
	public void warn(String msg, Throwable t)
	{
		warn(FQCN, msg, t);
	}

	/**
	 * Send a warn trace message to the tracing mechanism
	 */
	public void warn(String fqcn, String msg, Throwable t)
	{
		logger.log(fqcn, Level.WARN, msg, t);
	}

	/**
	 * Send an error trace message to the tracing mechanism
	 */
	public void error(String msg)
	{
		error(msg, null);
	}

	/**
	 * Send an error trace message to the tracing mechanism
	 */
	public void error(String msg, Throwable t)
	{
		error(FQCN, msg, t);
	}

	/**
	 * Send an error trace message to the tracing mechanism
	 */
	public void error(String fqcn, String msg, Throwable t)
	{
		logger.log(fqcn, Level.ERROR, msg, t);
	}

	/**
	 * Send a fatal trace message to the tracing mechanism
	 */
	public void fatal(String msg)
	{
		fatal(msg, null);
	}

	/**
	 * Send a fatal trace message to the tracing mechanism
	 */
	public void fatal(String msg, Throwable t)
	{
		fatal(FQCN, msg, t);
	}

	/**
	 * Send a fatal trace message to the tracing mechanism
	 */
	public void fatal(String fqcn, String msg, Throwable t)
	{
		logger.log(fqcn, Level.FATAL, msg, t);
	}
}
