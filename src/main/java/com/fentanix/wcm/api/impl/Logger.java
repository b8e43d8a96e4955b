package com.fentanix.wcm.api.impl;

import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.LogLog;

/**
 * A thin wrapper around a log4j <code>org.apache.log4j.Logger</code>.
 * 
 */
public class Logger {

	/**
	 * Every wrapper call delegates to this log4j logger, so level checks follow log4j
	 * configuration.
	 */
	private org.apache.log4j.Logger logger;

	// Fully qualified call name
	private static String FQCN = Logger.class.getName() + ".";
	
	/**
	 * Initialize the log4j logging maybe reset the logging default,
	 * which is set to DEBUG and needs to prevent printing anything out
	 * by default.
	 * @return true if the default level needed to be reset/corrected
	 */
	private static boolean initLogging() {
		if (checkForCrazyLog4jDefault()) {
			LogLog.warn("No log4j configuration information found.");
			LogLog.warn("Changed non-configured level from DEBUG to ERROR.");
			return true;
		} else {
			return false;
		}
	}
	
	static {
		// Runs once at class load, before any wrapper logger exists, so the default level is
		// corrected before the first message is logged.
		initLogging();
	}
	
	/**
	 * This method detects the situation where there is no configuration
	 * information for log4j and the level is DEBUG, so that a supportable
	 * default may be set.
	 * <p>
	 * N.B. This is a heuristic check. It may erroneously return true if
	 * log4j was explicitly programmed with debug and no appenders.
	 * <p>
	 * @return true if the default should be reset.
	 * 
	 */
	protected static boolean checkForCrazyLog4jDefault() {
		// go for the root
		org.apache.log4j.Logger rl = org.apache.log4j.Logger.getRootLogger();
		// If the root logger has appenders or a non-DEBUG level, log4j is treated as configured
		// and nothing is changed.
		if (!loggerIsThatCrazyWay(rl)) return false;	// root not crazy
		
    	// check all the loggers for crazy level with no appenders
		Enumeration allLoggers = LogManager.getCurrentLoggers();
		// A single logger with an appender or a non-DEBUG level stops the check. Root is raised to
		// ERROR only when every current logger is unconfigured.
		for (; allLoggers.hasMoreElements();) {
			org.apache.log4j.Logger lgr = (org.apache.log4j.Logger)allLoggers.nextElement();
			if (!loggerIsThatCrazyWay(lgr)) return false;
		}
		// every non-crazy thing we check bailed us out of there
		//		all loggers and root must be crazy
		rl.setLevel(Level.ERROR);
		return true;
	}

	/**
	 * Checks whether a logger has no appenders and a DEBUG (or no) effective level.
	 * @param lgr - the logger about which a question is being asked
	 * @return true if (a) there are no appenders and (b) the level is DEBUG or null
	 */
	private static boolean loggerIsThatCrazyWay(org.apache.log4j.Logger lgr) {
		Enumeration appenders = lgr.getAllAppenders();
		// Any appender counts as configuration, even if its level is DEBUG.
		if (appenders.hasMoreElements()) return false;	// got at least Appender, might do stuff
		//
		// but DEBUG defaults on, so no appenders doesn't mean the problem is gone...
		//
		Level lvl = lgr.getEffectiveLevel();
		// A null effective level is treated the same as DEBUG.
		if ((lvl == null) || lvl.equals(Level.DEBUG)) return true;
		return false;
	}

	/**
	 * Creates a Logger object (wrapped log4j org.apache.log4j.Logger)
	 * 
	 * @param name
	 *            The value passed to the wrapped org.apache.log4j.Logger;
	 *            null selects the root logger.
	 */
	public Logger(String name) {
		// Null selects the root logger instead of a named one.
		if (name == null) {
			logger = org.apache.log4j.Logger.getRootLogger();
		} else {
			logger = org.apache.log4j.Logger.getLogger(name);
		}
	}

	/**
	 * Creates and returns the Logger object.
	 * 
	 * @param name
	 *            The value passed to the wrapped
	 *            org.apache.log4j.Logger.getLogger(name).
	 * 
	 * @return Logger object
	 */
	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/**
	 * Creates and returns the Logger object using the name of the specified
	 * class.
	 * 
	 * @param clazz
	 *            The class whose name will be used.
	 * 
	 * @return Logger object
	 */
	public static Logger getLogger(Class clazz) {
		return new Logger(clazz.getName());
	}
	/**
	 * Creates and returns a Logger object wrapping the root logger.
	 * 
	 * @return Logger object for the root logger.
	 */
	public static Logger getRootLogger() { 
		return new Logger(null);
	}


	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isWarningEnabled() {
		// log4j has shortcut checks only for debug and info, so the other levels use isEnabledFor.
		return logger.isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() {
		return logger.isEnabledFor(Level.ERROR);
	}

	public boolean isFatalEnabled() {
		return logger.isEnabledFor(Level.FATAL);
	}
	
	public boolean isEnabledFor(Priority p) {
		return logger.isEnabledFor(p);
	}

    public void debug(String s) {
    	debug(s,null);
    }
    
    public void debug(String s,Throwable t){
        // FQCN tells log4j which stack frames belong to this wrapper, so location information
        // names the real caller.
        debug(FQCN , s, t);     
    }
	
    public void debug(String fqcn, String s, Throwable t){
        logger.log(fqcn, Level.DEBUG, s, t);     
    }
	
    public void info(String s){
    	info(s,null);
    }
	
    public void info(String s,Throwable t){
        info(FQCN , s, t);     
    }
	
    public void info(String fqcn, String s, Throwable t){
        logger.log(fqcn, Level.INFO, s, t);     
    }
	
    public void warn(String s){
    	warn(s,null);
    }
	
    public void warn(String s,Throwable t){
        warn(FQCN , s, t);     
    }
	
    public void warn(String fqcn, String s, Throwable t){
        logger.log(fqcn, Level.WARN, s, t);     
    }
	
    public void error(String s){
    	error(s,null);
    }
	
    public void error(String s,Throwable t){
        error(FQCN , s, t);     
    }
	
    public void error(String fqcn, String s, Throwable t){
        logger.log(fqcn, Level.ERROR, s, t);     
    }
	
    public void fatal(String s){
    	fatal(s,null);
    }
	
    public void fatal(String s,Throwable t){
        fatal(FQCN , s, t);     
    }
	
    public void fatal(String fqcn, String s, Throwable t) {
        logger.log(fqcn, Level.FATAL, s, t);     
    }

}
