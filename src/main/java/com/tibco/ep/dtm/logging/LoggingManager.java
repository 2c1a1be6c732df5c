package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements the common logging interface used by Fabric classes
 * as well as running engines.
 *
 */
public class LoggingManager
{
	public static void initLogging(final NativeConsoleController nativeConsoleController)
	{
		initLogging(Thread.currentThread().getContextClassLoader(),nativeConsoleController);
	}
	
	public static void initLogging()
	{
		initLogging(Thread.currentThread().getContextClassLoader(),null);
	}
	/**
	 * Must be called during engine initialization.  Initializes the Fabric logging
	 * subsystem.
	 */
	static void initLogging(final ClassLoader classLoader, final NativeConsoleController nativeConsoleController)
	{
        // Tear down any earlier manager first so its replacement streams are put back before this
        // call captures System.out and System.err as the originals.
        if (loggingManager != null) {
        	loggingManager.deinit();
        }
        
        LogbackState localLogbackState;
        LoggingOutputStream replacementSystemOut;
        LoggingOutputStream replacementSystemErr;

        final String engineName = System.getProperty(LoggingManager.ENGINE_NAME_SYS_PROP);
        // Absolute, normalized working directory. It is the client log directory and the fallback
        // node install directory.
        final Path cwd = Paths.get(".").toAbsolutePath().normalize();

        // No engine name property means client mode: logging goes to the client context and the
        // console streams are left in place.
        if (engineName == null) {
            localLogbackState = new ClientLogbackState(
                    LogbackState.getDefaultLogbackContext(cwd,LoggingManager.CLIENT_CONTEXT_NAME),
                    cwd, LoggingManager.CLIENT_CONTEXT_NAME,
            		classLoader);
            replacementSystemOut = null;
            replacementSystemErr = null;
        } else {
            // Engine logging setup - we are in an engine

            final String nodeInstallDirectoryStr = System.getProperty(NODE_INSTALL_DIR_SYS_PROP, cwd.toString());

            // Determine directory we are to use for logs
            final Path logDirectory = Paths.get(nodeInstallDirectoryStr, LoggingManager.DEFAULT_LOG_DIRECTORY);

            // The sanitized name is the prefix for log files and the context, so "::" never
            // reaches a path.
            final String uniqueNamePrefix = sanitizeEngineName(
                    System.getProperty(LoggingManager.ENGINE_NAME_SYS_PROP));

            final LoggerContext logbackContext = LogbackState.getDefaultLogbackContext(
                    logDirectory, uniqueNamePrefix);

            // Where can we look for Logback config?
            final String engineDataAreaStr = System.getProperty(ENGINE_DATA_AREA_SYS_PROP);

            // Stays null when the data area property is unset.
            final Path logbackConfigFolder = (engineDataAreaStr == null) ? null : Paths.get(engineDataAreaStr);

            final NativeConsoleController ctl = new LoggingManager.LogbackStateNativeConsoleController(uniqueNamePrefix);

            // The property is off when absent, and only "true" in any case turns it on.
            if (Boolean.parseBoolean(
                    System.getProperty(DEPLOY_TOOL_USED_SYS_PROP, Boolean.FALSE.toString()))) {

                localLogbackState = new DeployEngineLogbackState(
                        logbackContext,
                        logDirectory, uniqueNamePrefix, logDirectory, uniqueNamePrefix,
                        logbackConfigFolder, classLoader, System.out, System.err, ctl);
            } else {
                localLogbackState = new EngineLogbackState(
                        logbackContext,
                        logDirectory, uniqueNamePrefix,
                        logbackConfigFolder, classLoader, System.out, System.err, ctl);
            }

            // If there is any output to System.out or System.err we want it to go to logback
            replacementSystemOut = new LoggingOutputStream(
                    logbackContext.getLogger(LoggingCategories.DTM.SystemOut.toString()), Level.INFO);
            replacementSystemErr = new LoggingOutputStream(
                    logbackContext.getLogger(LoggingCategories.DTM.SystemErr.toString()), Level.ERROR);
        }

        // The singleton is assigned before init(). Console controller callbacks reach the manager
        // through getManager(), so anything fired during init finds this instance.
        loggingManager = new LoggingManager(localLogbackState,
                replacementSystemOut, replacementSystemErr, nativeConsoleController);

        loggingManager.init();
	}
	
	/** 
	 * Must be called during engine deinitialization.  Deinitializes the Fabric logging
	 * subsystem.
	 */
	public static void deinitLogging()
	{
		if (loggingManager != null)
		{
			loggingManager.deinit();
			loggingManager = null;
		}
	}

	/**
	 * Retrieves the logging manager.
	 *
	 * @return The active logging manager, null if logging is not initialized
	 */
	public static LoggingManager getManager()
	{
		return loggingManager;
	}
	
	private LoggingManager(LogbackState localLogbackState,
			LoggingOutputStream replacementSystemOut,
			LoggingOutputStream replacementSystemErr,
			NativeConsoleController nativeConsoleController)
    {
    	this.localLogbackState = localLogbackState;
    	// Captured here, before init() swaps the streams, so deinit() restores the real console
    	// and not a logging stream.
    	originalSystemOut = System.out;
    	this.replacementSystemOut = replacementSystemOut;
    	originalSystemErr = System.err;
    	this.replacementSystemErr = replacementSystemErr;
    	this.nativeConsoleController = nativeConsoleController;
    	localEngineName = System.getProperty(ENGINE_NAME_SYS_PROP);
    }
    
    /* 
     * One time global Fabric initialization.
     */
    private void init()
	{
		if (replacementSystemOut!=null)
		{
			// A stream that is already a logging stream is refused. Capturing it as the original
			// would make deinit() restore a logging stream instead of the console.
			if (System.out instanceof LoggingOutputStream) {
				throw new InternalErrorException(MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_BAD_CONSOLE_STREAM, "System.out"));
			}
			System.setOut(replacementSystemOut);
		}
		
		if (replacementSystemErr!=null)
		{
			if (System.err instanceof LoggingOutputStream) {
				throw new InternalErrorException(MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_BAD_CONSOLE_STREAM, "System.err"));
			}
			System.setErr(replacementSystemErr);
		}
		
		// Initialize Logback for the Fabric engine
		localLogbackState.init();
    }

    /*
     * One time global Fabric deinitialization.
     */
    private void deinit()
    {
    	// Native event loggers stop first because they feed events into the contexts deinitialized
    	// below. Streams are restored last.
    	for (NativeEventLogger nel : nativeEventLoggers)
    	{
    		nel.deinit();
    	}

		// Remote engine states are deinitialized, but the map is not cleared.
		for (LogbackState logbackState : logbackStateMap.values()) {
			logbackState.deinit();
		}

		localLogbackState.deinit();
		
		if (replacementSystemOut!=null)
		{
			// Flush and close, then put the original stream back
			replacementSystemOut.close();
			System.setOut(originalSystemOut);
		}
		
		if (replacementSystemErr!=null)
		{
			replacementSystemErr.close();
			System.setErr(originalSystemErr);
		}
    }

    /**
	 * Returns the logging manager log directory 
	 * @return The log directory of the local engine or client
	 */
	public Path getLogDirectory()
	{
		return localLogbackState.getLogDirectory();
	}
	
    /**
	 * Reinitialize logging after an admin set call occurs.
	 * 
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @throws LoggingException
	 */
	public void reinitLoggingAfterAdminSet(String engineName) throws LoggingException
	{
        // A null engine name or the local name selects the local state. Any other unregistered
        // name throws LoggingException.
        getLogbackStateForEngine(engineName).reinitAfterAdminSet();
	}
	
	/**
	 * Reinitialize logging after a set to default call occurs.
	 * 
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @throws LoggingException
	 */
	public void reinitLoggingAfterAdminReset(String engineName) throws LoggingException
	{
        getLogbackStateForEngine(engineName).reinitAfterAdminReset();
	}
	
	/**
	 * Reinitialize logging on the cached engine state.  The engine name was used when creating the
	 * manager so no need to pass it in.
	 */
	public void reinitCachedEngineLogging()
    {
        // Runs init() on the existing local state again; there is no deinit() first.
        localLogbackState.init();
	}
	
	/**
	 * Emits a Logback test message on behalf of the caller.
	 * 
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @param loggerName Name of the logger to test
	 * @param message Message to log
	 * @param levelStr String representation of the log level
	 * 
	 * @throws LoggingException
	 */
	public void testLogging(String engineName, String loggerName, String message, String levelStr) throws LoggingException
	{
		assert (loggerName != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "loggerName");
		assert (message != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "message");
		assert (levelStr != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "levelStr");

		getLogbackStateForEngine(engineName).testLogging(loggerName,
                message, levelStr);
	}
	
	/**
	 * Sets the log level for the specified logger.
	 * 
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @param loggerName Name of the logger to set
	 * @param levelStr String representation of the log level to set
	 * 
	 * @return The old log level string.
	 * 
	 * @throws LoggingException If the log level name is invalid.
	 */
	public String setLogLevel(String engineName, String loggerName, String levelStr) throws LoggingException
	{
		assert (levelStr != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "levelStr");

		return getLogbackStateForEngine(engineName).setLogLevel(loggerName,
                levelStr);
	}
	
	/**
	 * Resets the log level for the specified logger.
	 * 
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @param loggerName Name of the logger to reset
	 * 
	 * @return A 2-element array containing the old log level and the effective (new) log level.
	 * 
	 * @throws LoggingException
	 */
	public String[] resetLogLevel(String engineName, String loggerName) throws LoggingException
	{
		assert (loggerName != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "loggerName");

		return getLogbackStateForEngine(engineName).resetLogLevel(loggerName);
	}
	
	/**
	 * Gets all the Log Levels for the specified logger.
	 * 
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @param loggerName Name of the logger to get the Log Level
	 * 
	 * @return A map containing the different log level classifications and the associated log levels.
	 * 
	 * @throws LoggingException
	 */
	public Map<String,String> getLogLevel(String engineName, String loggerName) throws LoggingException
	{
		return getLogbackStateForEngine(engineName).getLogLevel(loggerName);
	}
	
	/**
	 * Validates a logback configuration for the specified engine.  No changes are applied, this query
	 * is only concerned with validating the contents of the configuration.
	 * 
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @param config Configuration to validate
	 * @param configFormat The format of the provided configuration
	 * 
	 * @return A message indicating results of the validation if any
	 * 
	 * @throws LoggingException
	 */
	public String validateAdminLogbackConfig(String engineName, String config,
                                             String configFormat) throws LoggingException
	{
		assert (config != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "config");

		return getLogbackStateForEngine(engineName).validateAdminLogbackConfig(config,
                configFormat);
	}
	
	/**
	 * Set the admin-defined logback configuration for the specified engine.
	 * 
	 * @param logbackConfigFolder The folder where the default logback configuration files are.
	 * @param engineName Name of the engine we are targeting
	 * @param adminConfigXML The admin-defined configuration text
	 * @param configFormat The format of the provided configuration
	 * 
	 * @throws LoggingException
	 */
	public void setAdminLogbackConfig(Path logbackConfigFolder, String engineName, String adminConfigXML,
                                      String configFormat) throws LoggingException
	{
		assert (logbackConfigFolder != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackConfigFolder");
		assert (engineName != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "engineName");
		assert (adminConfigXML != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "adminConfigXML");
		
		// Admin config is addressed by the sanitized name, while state lookups use the raw name.
		LogbackState.setAdminLogbackConfig(logbackConfigFolder,
                sanitizeEngineName(engineName), adminConfigXML, configFormat);
	}
	
	/**
	 * Remove the admin-defined logback configuration for the specified engine.
	 * 
	 * @param logbackConfigFolder The folder where the default logback configuration files are.
	 * @param engineName Name of the engine we are targeting
	 * 
	 * @throws LoggingException
	 */
	public void resetAdminLogbackConfig(Path logbackConfigFolder, String engineName) throws LoggingException
	{
		assert (logbackConfigFolder != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackConfigFolder");
		assert (engineName != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "engineName");

		LogbackState.resetAdminLogbackConfig(logbackConfigFolder,
                sanitizeEngineName(engineName));
	}
	
	/**
	 * Return the engine's current logback configuration as a string.
	 * 
	 * @param logbackConfigFolder The folder where the default logback configuration files are.
	 * @param engineName Name of the engine we are targeting
	 * 
	 * @return The engine's current logback configuration as a string
	 * @throws LoggingException
	 */
	public String getCurrentLogbackConfig(Path logbackConfigFolder, String engineName)
		throws LoggingException
	{
		assert (logbackConfigFolder != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackConfigFolder");
		assert (engineName != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "engineName");
		
		return LogbackState.getCurrentLogbackConfig(logbackConfigFolder,
                sanitizeEngineName(engineName));
	}

	/**
	 * Look-up the LogbackState for the engine, provided the engine is recognized.
	 * Engine name null means the local engine.
	 *
	 * @param engineName Name of the engine we are targeting, null means current engine
	 * @return The log back state associated with the engine name.
	 * @throws LoggingException If the engine is not known
	 */
	private LogbackState getLogbackStateForEngine(final String engineName) throws LoggingException {
		// In a client the local engine name is null, so only a null argument counts as local.
		if (isLocalEngine(engineName)) {
			return localLogbackState;
		} else {
			final LogbackState logbackState = logbackStateMap.get(engineName);
			if (logbackState == null) {
				throw new LoggingException(MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_NO_SUCH_ENGINE, engineName));
			}
			return logbackState;
		}
	}
	
	/**
	 * Called whenever a console appender is restored or removed from a LoggerContext
	 * of a logback state.  Native console output is restored once any logback state
	 * has restored its console appender, and redirected again once none have.
	 * 
	 * @param logbackStateName Name of the logback state
	 * @param consoleRestored true if console restored else false to remove
	 */
	private void consoleAppenderStateChange(final String logbackStateName, boolean consoleRestored)
	{
		// Update if necessary
		consoleAppenderStatus.put(logbackStateName, consoleRestored);
		
		// How many have their console restored
		int restoreCount = 0;
		// The count is taken over every owner seen so far, not just the one being updated.
		for (boolean cr : consoleAppenderStatus.values())
		{
			if (cr)
			{
				restoreCount++;
			}
		}

		if (nativeConsoleController!=null)
		{
			// Only transitions reach the controller. Counts 0 to 1 restore output, 1 to 0 redirect
			// it, and 2 to 1 changes nothing.
			if (currentConsoleRestoreCount==0 && restoreCount>0)
			{
				// None were restored and now at least one is
				nativeConsoleController.restoreConsoleOutput();
			}
			else if (currentConsoleRestoreCount>0 && restoreCount==0)
			{
				// Some were restored and now none are
				nativeConsoleController.redirectConsoleOutput();
			}
		}
		
		// The count is kept even with no controller, so later transitions compare against the real
		// state.
		currentConsoleRestoreCount = restoreCount;
	}

	/**
	 * Checks if provided engine is the local engine.
	 *
	 * @param engineName Name of the engine, null is considered local
	 * @return true if the target engine is local
	 */
	private boolean isLocalEngine(final String engineName) {
		// The name is compared raw against the engine name system property, without sanitizing.
		return (engineName == null) || engineName.equals(localEngineName);
	}

	/**
	 * Used to initialize native logging in the local engine.<br>
	 * Prefer the call which specifies the engine name.
	 * @param nativeLogBridge - Bridge from the C++ logging to Java
	 * @throws LoggingException
	 */
	public void initNativeLogging(final NativeLogBridge nativeLogBridge) throws LoggingException
	{
		assert nativeLogBridge != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "nativeLogBridge");
		initNativeLogging(null, null, nativeLogBridge);
	}

	/**
	 * Initialize remote or local logging for native logging.<br>
	 * null or local engine name are treated the same.  For any other engine a new logback state is
	 * created, replacing and deinitializing any previous one for that engine.
	 *
	 * @param engineName The name of the engine being targeted, null if the local engine
	 * @param engineAdminLogbackConfigFolder Where to look for engine admin for engine initialization, not applicable to null/local engine
	 * @param nativeLogBridge - Bridge from the C++ logging to Java
	 * @throws LoggingException
	 */
	public void initNativeLogging(final String engineName, final Path engineAdminLogbackConfigFolder,
                                  final NativeLogBridge nativeLogBridge) throws LoggingException {

		assert nativeLogBridge != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "nativeLogBridge");
		assert isLocalEngine(engineName) || (engineAdminLogbackConfigFolder != null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "nativeLogBridge");

		final LogbackState engineLogbackState;
		if (isLocalEngine(engineName)) {
			engineLogbackState = localLogbackState;
		} else {
			// Sanitizing makes "mod::eng" give the prefix "mod_eng".
			final String uniqueNamePrefix = sanitizeEngineName(engineName);
			final NativeConsoleController nativeConsoleController = new LoggingManager.LogbackStateNativeConsoleController(uniqueNamePrefix);
			// Each remote engine gets its own fresh context but shares the local log directory. It
			// writes console output to the streams captured before replacement, not to the logging
			// streams.
			engineLogbackState = new EngineLogbackState(
					new LoggerContext(),
					localLogbackState.getLogDirectory(),
					uniqueNamePrefix,
					engineAdminLogbackConfigFolder,
					Thread.currentThread().getContextClassLoader(),
					originalSystemOut, originalSystemErr,
					nativeConsoleController);
			// The map is keyed by the raw engine name. The new state is stored before the old one
			// is deinitialized, so lookups never find an empty slot.
			final LogbackState oldLogbackState = logbackStateMap.put(engineName, engineLogbackState);
			if (oldLogbackState != null) {
				// The old state's native event logger stops first, and is no longer listed.
				for (Iterator<NativeEventLogger> it = nativeEventLoggers.iterator(); it.hasNext();) {
					NativeEventLogger nel = it.next();
					if (nel.getLogbackContext() == oldLogbackState.getLogbackContext()) {
						nel.deinit();
						it.remove();
					}
				}
				oldLogbackState.deinit();
			}
			// Only remote states are initialized here; the local one was already initialized by
			// init().
			engineLogbackState.init();
		}

		// After this call we can expect native events to trickle into our event logger
		final NativeEventLogger nativeEventLogger = new NativeEventLogger(engineLogbackState.getLogbackContext(), nativeLogBridge);
		// Added before init() so deinit() stops it even if native events start arriving right
		// away.
		nativeEventLoggers.add(nativeEventLogger);
		nativeEventLogger.init();
	}

	/**
	 * Return a folder safe variant of the engine name. <br>
	 * Engine names often contain module names in which :: separates a module and simple name.  These
	 * characters are not suited for use in folders, so each :: is replaced by an underscore.  The same
	 * engine name always sanitizes to the same value.
	 *
	 * @param engineName the name of the engine, may be module qualified, must not be null
	 * @return sanitized version of engine name, safe for folders
	 */
	public static String sanitizeEngineName(final String engineName) {
		assert engineName != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "engineName");
		// Occurrences are replaced left to right without overlap: "a:::b" gives "a_:b". Distinct
		// names such as "a::b" and "a_b" sanitize to the same value.
		return engineName.replace("::", "_");
	}

	/**
	 * Name of the context to use for client logging
	 */
	private static final String CLIENT_CONTEXT_NAME = "client";
	
	/**
	 * Name of the folder where logs will be written (under the node install directory)
	 */
	private static final String DEFAULT_LOG_DIRECTORY = "logs";

	/**
	 * Name of the system property which indicates we are running under the deploy tool
	 */
	static final String DEPLOY_TOOL_USED_SYS_PROP = "com.tibco.ep.dtm.deploy.tool.used";
	
	/**
	 * Name of the system property which defines the engine data area root directory the engine is running under
	 */
	static final String ENGINE_DATA_AREA_SYS_PROP = "com.tibco.ep.dtm.engine.data.area";

	/**
	 * Name of the system property which defines engine name the running engine is running under
	 */
	static final String ENGINE_NAME_SYS_PROP = "com.kabira.platform.engine.name";
	
	/**
	 * Name of the system property which defines the directory a node was installed from
	 */
	static final String NODE_INSTALL_DIR_SYS_PROP = "com.tibco.ep.dtm.nodeInstallDirectory";

	/**
	 * Singleton initialized during Fabric level initialization
	 */
	private static LoggingManager loggingManager;

	/**
	 * Name of the local engine, null if not running in an engine
	 */
	private final String localEngineName;

	/**
	 * Holds the default logback state for the engine, set with engine logger name if an engine, otherwise client logger
	 * name
	 */
	private final LogbackState localLogbackState;

	/**
	 * Holds the logback state for remote engines
	 * Maps engine name to its logback state
	 */
	private final Map<String,LogbackState> logbackStateMap = new HashMap<>();

	/**
	 * List of "Event loggers" to replay C++ events into Logback
	 */
	private final List<NativeEventLogger> nativeEventLoggers = new ArrayList<>();

	private final NativeConsoleController nativeConsoleController;
	// How many logback states currently have their console output restored
	private int currentConsoleRestoreCount = 0;
	// Updated as each console appender either restores or removes itself
	private final Map<String,Boolean> consoleAppenderStatus = new HashMap<>();
	
	// Original System.out at time of setting replacement
	private final PrintStream originalSystemOut;
	
	// Replacement for System.out that writes to the Fabric logs
	private final LoggingOutputStream replacementSystemOut;
	
	// Original System.err at time of setting replacement
	private final PrintStream originalSystemErr;
	
	// Replacement for System.err that writes to the Fabric logs
	private final LoggingOutputStream replacementSystemErr;

	/**
	 * Controller by which Logback can restore native console output of a node/engine
	 */
	private static class LogbackStateNativeConsoleController implements NativeConsoleController {

		private final String owner;
		private boolean nativeConsoleRestored = false;

		LogbackStateNativeConsoleController(final String owner) {
			this.owner = owner;
		}

		@Override
		public void redirectConsoleOutput() {
			// The flag turns repeated calls into no-ops, so the manager only hears about real
			// changes of this owner's state.
			if (nativeConsoleRestored) {
				nativeConsoleRestored = false;
				getManager().consoleAppenderStateChange(owner, nativeConsoleRestored);
			}
		}

		@Override
		public void restoreConsoleOutput() {
			if (!nativeConsoleRestored) {
				nativeConsoleRestored = true;
				// The manager is reached through the singleton. This is the same map entry for
				// every controller built with the same owner name.
				getManager().consoleAppenderStateChange(owner, nativeConsoleRestored);
			}
		}
	}

}
