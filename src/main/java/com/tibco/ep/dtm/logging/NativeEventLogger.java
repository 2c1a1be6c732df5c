package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.spi.FilterReply;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the native logging bridge. Reads native log messages from the
 * {@link NativeLogBridge} and writes them to the correct Logback loggers.
 */
public class NativeEventLogger implements Runnable {

	/**
	 * Passed as the caller boundary of every event the bridge creates, and also names the bridge's
	 * own debug logger.
	 */
	private static final String FQCN = NativeEventLogger.class.getName();

	private static final String READER_THREAD_NAME = "native log bridge reader";

	private final LoggerContext logbackContext;
	private final NativeLogBridge nativeLogBridge;
	private final Thread readerThread;
	/**
	 * Held in a field so the same instance registered in init is the one removed in deinit.
	 */
	private final LevelChangeListener levelChangeListener = new LevelChangeListener();
	/**
	 * Filled only in init, before the reader thread starts. Thread.start makes the entries visible
	 * to that thread, and nothing writes the map afterwards. Several category codes share one
	 * Logback logger.
	 */
	private final Map<Integer, Logger> nativeLoggerMap = new HashMap<Integer, Logger>();
	private Logger debugLogger;
	private Logger defaultNativeLogger;
	/**
	 * Set only at the end of init, so an init that throws leaves deinit doing nothing.
	 */
	private boolean initialized;

	/**
	 * Construct a {@code NativeEventLogger} object.
	 * 
	 * @param logbackContext
	 *            The Logback {@code LoggerContext} object
	 * @param nativeLogBridge
	 *            The native logging bridge object to retrieve native log
	 *            messages from
	 */
	NativeEventLogger(LoggerContext logbackContext, NativeLogBridge nativeLogBridge) {

		assert logbackContext != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,
				"logbackContext"); //$NON-NLS-1$
		assert nativeLogBridge != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,
				"nativeLogBridge"); //$NON-NLS-1$

		this.logbackContext = logbackContext;
		this.nativeLogBridge = nativeLogBridge;
		// The thread is only started in init, and a Thread can be started once, so a second init
		// call throws IllegalThreadStateException.
		this.readerThread = new Thread(this, READER_THREAD_NAME);
	}

	/**
	 * Initialize the native event logging bridge.
	 * 
	 * @throws LoggingException
	 *             Thrown when failed to initialize
	 */
	void init() throws LoggingException {

		/*
		 * The logger for this class is named after this FQCN and is used for
		 * the bridge's own diagnostic output.
		 */
		debugLogger = logbackContext.getLogger(FQCN);

		/*
		 * Resolve the native category codes into Logback logger objects for
		 * efficient access.
		 */
		defaultNativeLogger = logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString());

		// Each native category code maps to the Logback logger of its DTM category. Codes left out
		// here fall back to defaultNativeLogger when an event is logged.
		nativeLoggerMap.put(NativeLogEvent.SYSTEM_SERVICES, logbackContext.getLogger(LoggingCategories.DTM.Runtime
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.EVENT_DISTRIBUTION_BUS, logbackContext
				.getLogger(LoggingCategories.DTM.CommunicationEngine.toString()));
		nativeLoggerMap.put(NativeLogEvent.OBJECT_SERVICES, logbackContext.getLogger(LoggingCategories.DTM.Runtime
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.SYSTEM_MANAGEMENT, defaultNativeLogger);
		nativeLoggerMap.put(NativeLogEvent.FLUSHER, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
		nativeLoggerMap.put(NativeLogEvent.DEPLOY, logbackContext.getLogger(LoggingCategories.DTM.Deploy.toString()));
		nativeLoggerMap.put(NativeLogEvent.TIMER, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
		nativeLoggerMap.put(NativeLogEvent.PERSISTENCE, defaultNativeLogger);
		nativeLoggerMap.put(NativeLogEvent.DISTRIBUTION, logbackContext
				.getLogger(LoggingCategories.DTM.HighAvailabilityDistribution.toString()));
		nativeLoggerMap.put(NativeLogEvent.CODE_GENERATION, logbackContext.getLogger(LoggingCategories.DTM.Runtime
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.EXCEPTIONS, logbackContext.getLogger(LoggingCategories.DTM.Runtime
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.KTVMMGR, logbackContext.getLogger(LoggingCategories.DTM.JavaRuntime
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.STORE, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
		nativeLoggerMap.put(NativeLogEvent.BREAKPOINT, logbackContext.getLogger(LoggingCategories.DTM.Debugger
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.JAVA, logbackContext.getLogger(LoggingCategories.DTM.JavaRuntime.toString()));
		nativeLoggerMap.put(NativeLogEvent.SYSTEM_COORDINATOR, logbackContext.getLogger(LoggingCategories.DTM.Runtime
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.ENGINE, logbackContext.getLogger(LoggingCategories.DTM.Engine.toString()));
		nativeLoggerMap
				.put(NativeLogEvent.ALLOCATOR, logbackContext.getLogger(LoggingCategories.DTM.SharedMemory.toString()));
		nativeLoggerMap.put(NativeLogEvent.THREAD_KEY, logbackContext.getLogger(LoggingCategories.DTM.Runtime
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.DISCOVERY, logbackContext.getLogger(LoggingCategories.DTM.CommunicationDiscovery
				.toString()));
		nativeLoggerMap.put(NativeLogEvent.DISTRIBUTION_DISC,
				logbackContext.getLogger(LoggingCategories.DTM.CommunicationDiscovery.toString()));
		nativeLoggerMap.put(NativeLogEvent.DISTRIBUTION_PDU,
				logbackContext.getLogger(LoggingCategories.DTM.CommunicationDistribution.toString()));
		nativeLoggerMap.put(NativeLogEvent.USER, defaultNativeLogger);
		nativeLoggerMap.put(NativeLogEvent.DEADLOCK, logbackContext.getLogger(LoggingCategories.DTM.Deadlock.toString()));
		nativeLoggerMap.put(NativeLogEvent.SECURITY, logbackContext.getLogger(LoggingCategories.DTM.Security.toString()));
		nativeLoggerMap.put(NativeLogEvent.DESIGN_CENTER, defaultNativeLogger);
		nativeLoggerMap.put(NativeLogEvent.AUDIT, logbackContext.getLogger(LoggingCategories.DTM.Audit.toString()));

		/*
		 * Add the level change listener to be notified whenever the Logback
		 * level of any logger is changed. This allows us to propagate level
		 * changes from Java logging to native sublogging.
		 */
		logbackContext.addListener(levelChangeListener);

		/*
		 * Initialize the native logging bridge.
		 */
		debugLogger.debug("native logging is initializing"); //$NON-NLS-1$

		// The listener is registered above before the current levels are pushed. A level changed
		// before registration is read here, and one changed after it is propagated, so none is
		// missed. Every category level reaches the bridge before it starts capturing.
		this.initializeNativeLevels();
		this.nativeLogBridge.start();

		// A daemon reader never keeps the JVM alive, even if deinit is never called.
		this.readerThread.setDaemon(true);
		this.readerThread.start();

		debugLogger.debug("native logging has initialized"); //$NON-NLS-1$
		initialized = true;
	}

	/**
	 * Deinitialize the native event logging bridge.
	 */
	void deinit() {

		if (initialized) {
			debugLogger.debug("native logging is deinitializing"); //$NON-NLS-1$

			// The listener is removed first so later Logback level changes stop reaching the
			// bridge once it is stopped.
			logbackContext.removeListener(levelChangeListener);
			nativeLogBridge.stop();

			// The join below has no timeout, so deinit waits until the reader finishes its current
			// batch and sees the failed read.
			readerThread.interrupt();
			try {
				/*
				 * The reader thread ends once the stopped bridge fails its
				 * blocking read.
				 */
				readerThread.join();
			} catch (InterruptedException e) {
				debugLogger.trace(
						MessageFormat.format("native logging deinitialize interrupted waiting for {0} thread", //$NON-NLS-1$
								readerThread.getName()), e);
			}

			debugLogger.debug("native logging has deinitialized"); //$NON-NLS-1$

			initialized = false;
		}
	}

	/**
	 * Get the parent {@code LoggerContext} object.
	 * 
	 * @return The parent {@code LoggerContext} object
	 */
	LoggerContext getLogbackContext() {

		return logbackContext;
	}

	@Override
	public void run() {

		debugLogger.debug("native log bridge reader thread is starting"); //$NON-NLS-1$

		try {
			// The loop ends only through an exception. Each batch, including an empty one, is
			// acknowledged with eventsLogged only after all its events are logged.
			for (;;) {

				final NativeLogEvent[] events = nativeLogBridge.read();
				for (NativeLogEvent event : events) {
					logNativeEvent(event);
				}
				nativeLogBridge.eventsLogged();
			}
		} catch (LoggingException e) {
			/*
			 * If the bridge read fails with LoggingException, it's likely the
			 * native logging bridge has been shutdown, so there's nothing more
			 * we can do, therefore we just swallow the initiating exception,
			 * its stack trace only shown at debug level. Any other error is
			 * passed to the internal error handler.
			 */
			debugLogger.debug("native log bridge has stopped", e); //$NON-NLS-1$
		} catch (Throwable t) {

			// The reader thread then ends, so no further native events are logged.
			LoggingHelpers.internalError(t);
		} finally {
			debugLogger.debug("native log bridge reader thread has ended"); //$NON-NLS-1$
		}
	}

	/**
	 * Convert a native log event to Logback and propagates the resulting
	 * Logback logging event.
	 * 
	 * @param nativeLogEvent
	 *            The native log event object
	 */
	private void logNativeEvent(NativeLogEvent nativeLogEvent) {

		/*
		 * Determine the category.
		 */
		Logger logger = nativeLoggerMap.get(nativeLogEvent.getCategoryCode());
		// Any code not registered in init falls to the default logger, including a value with more
		// than one category bit set.
		if (logger == null) {
			debugLogger.debug("unknown logger for native category code {}, using default logger", //$NON-NLS-1$
					nativeLogEvent.getCategoryCode());
			logger = defaultNativeLogger;
		}

		/*
		 * Translate the level from native to Logback level.
		 */
		Level level = nativeLevelToLogbackLevel(nativeLogEvent.getLevel());

		/*
		 * Resolve the message and arguments.
		 */
		String message;
		Object[] messageArgs;
		String fieldName = nativeLogEvent.getMessageFieldName();
		// Bundle messages are formatted here with MessageFormat and their arguments dropped, so
		// Logback does not apply its {} substitution to the result. Plain messages keep their
		// arguments for Logback to format.
		if (fieldName != null) { // message bundle field
			message = formatMessageBundleField(fieldName, nativeLogEvent.getMessageArgs());
			messageArgs = null;
		} else { // plain message with arguments
			message = nativeLogEvent.getMessage();
			messageArgs = nativeLogEvent.getMessageArgs();
		}

		/*
		 * Apply turbo filters.
		 */
		FilterReply answer = logbackContext.getTurboFilterList().getTurboFilterChainDecision(null, logger, level,
				message, messageArgs, null);

		/*
		 * If neutral, check the actual level of the logger and propagate.
		 */
		if (answer == FilterReply.NEUTRAL && logger.getEffectiveLevel().toInt() <= level.toInt()) {
			// callAppenders skips Logback's own turbo filter and level checks, so both are done
			// above. For example, a logger at INFO (20000) drops a DEBUG event (10000). Bundle
			// events reach the turbo filters already formatted, so a duplicate filter compares
			// their full text.
			logger.callAppenders(new SBLoggingEvent(FQCN, logger, level, nativeLogEvent.getProcessID(),
					nativeLogEvent.getThreadID(), nativeLogEvent.getTimeStampMilliseconds(), nativeLogEvent
							.getMicrosecondOffset(), message, messageArgs));
		}
	}

	/**
	 * Format the specified message bundle field using the specified
	 * arguments, and return the resulting formatted string.
	 * 
	 * @param fqFieldName
	 *            The fully qualified field name of the message bundle, i.e.
	 *            the class name followed by '.' and the field name
	 * @param fieldArgs
	 *            The field arguments
	 * @return The resulting formatted string, or an error indicator string
	 *         when an invalid field name is specified.
	 */
	private String formatMessageBundleField(String fqFieldName, Object[] fieldArgs) {

		/*
		 * Parse the fully qualified field name to get the class and non
		 * qualified field name.
		 */
		int idx = fqFieldName.lastIndexOf('.');
		// A name without a dot yields the invalid-field text rather than an exception.
		if (idx == -1) {
			return MessageFormat.format(LoggingMessageBundle.NATIVE_EVENT_LOGGER_INVALID_FIELD_NAME, fqFieldName);
		}

		// For example, a.b.Msgs.FOO splits at the last dot into class a.b.Msgs and field FOO.
		String className = fqFieldName.substring(0, idx);
		String fieldName = fqFieldName.substring(idx + 1);

		/*
		 * Attempt to load the class and field, and format the resulting message
		 * string and its arguments.
		 */
		try {
			// The class is resolved through this class's loader. A missing class, a missing or
			// non-public field, or a non-String value yields the invalid-field text.
			Class<?> messageBundleClass = Class.forName(className);
			Field f = messageBundleClass.getField(fieldName);

			// A null or short argument array leaves the unmatched placeholders as written, e.g.
			// {0}.
			return new MessageFormat((String) f.get(null)).format(fieldArgs, new StringBuffer(), null).toString();
		} catch (ClassCastException ignore) {
		} catch (ClassNotFoundException ignore) {
		} catch (NoSuchFieldException ignore) {
		} catch (IllegalAccessException ignore) {
		}

		return MessageFormat.format(LoggingMessageBundle.NATIVE_EVENT_LOGGER_INVALID_FIELD_NAME, fqFieldName);
	}

	/**
	 * Query the native levels from the logging framework.
	 */
	private void initializeNativeLevels() {

		debugLogger.debug("initializing native log levels from Logback"); //$NON-NLS-1$

		/*
		 * Query the Logback levels which are the source of truth, and set them
		 * on bridge as well.
		 */
		for (Map.Entry<Integer, Logger> ent : new TreeMap<Integer, Logger>(nativeLoggerMap).entrySet()) {
			// The TreeMap copy visits codes in ascending order, so trace output and bridge calls
			// come in a fixed order. Codes that share a logger each get their own call.
			int nativeLogLevel = logbackLevelToNativeLevel(ent.getValue().getEffectiveLevel());
			// The number pattern prints codes without grouping separators, e.g. 67108864 rather
			// than 67,108,864.
			debugLogger.trace(MessageFormat.format(
					"Logback logger {0} native category code {1,number,############} is at native level {2}", //$NON-NLS-1$
					ent.getValue().getName(), ent.getKey(), nativeLogLevel));
			nativeLogBridge.onLevelChange(ent.getKey(), nativeLogLevel);
		}
	}

	/**
	 * Propagates level changes from Logback to the native logging framework to
	 * enable sublogging.
	 * 
	 * @param logger
	 *            The Logback logger object
	 */
	private void propagateLevelChanges(Logger logger) {

		String loggerName = logger.getName();

		/*
		 * All loggers starting with the name of the specified logger will be
		 * affected. Note that the native framework may ultimately adjust level
		 * and/or disable logging.
		 */
		for (Map.Entry<Integer, Logger> ent : new TreeMap<Integer, Logger>(nativeLoggerMap).entrySet()) {

			// This is a prefix match on logger names, and a change on the root logger reaches all.
			// Every code mapped to such a logger gets that logger's effective level, so a child with
			// its own level keeps it.
			if (loggerName.equals(Logger.ROOT_LOGGER_NAME) || ent.getValue().getName().startsWith(loggerName)) {
				nativeLogBridge.onLevelChange(ent.getKey(), logbackLevelToNativeLevel(ent.getValue().getEffectiveLevel()));
			}
		}
	}

	/**
	 * Translate a native level to the corresponding Logback level.
	 * 
	 * @param nativeLevel
	 *            The native level
	 * @return The Logback level, DEBUG when the native level is unknown
	 */
	private Level nativeLevelToLogbackLevel(int nativeLevel) {

		// LEVEL_OFF and any unlisted value reach the default branch, so such events are logged at
		// DEBUG.
		switch (nativeLevel) {
		case NativeLogEvent.LEVEL_DEBUG:
			return Level.DEBUG;
		case NativeLogEvent.LEVEL_INFO:
			return Level.INFO;
		case NativeLogEvent.LEVEL_WARN:
			return Level.WARN;
		case NativeLogEvent.LEVEL_FATAL:
			return Level.ERROR;
		default:
			debugLogger.debug("unknown Logback level for native level {}, treating as Logback level DEBUG", //$NON-NLS-1$
					nativeLevel);
			return Level.DEBUG;
		}
	}

	/**
	 * Translate a Logback level to the corresponding native level. Logback
	 * TRACE maps to native DEBUG, and Logback DEBUG to native INFO.
	 * 
	 * @param logbackLevel
	 *            The Logback level
	 * @return The native level, native DEBUG when the Logback level is unknown
	 */
	private int logbackLevelToNativeLevel(Level logbackLevel) {

		// This mapping is one step coarser than the reverse one. A Logback logger at DEBUG sets
		// native INFO, so native DEBUG events arrive only when the logger is at TRACE. They are
		// then logged as Logback DEBUG and pass. ALL and other unlisted values map to native
		// DEBUG.
		switch (logbackLevel.toInt()) {
		case Level.TRACE_INT:
			return NativeLogEvent.LEVEL_DEBUG;
		case Level.DEBUG_INT:
			return NativeLogEvent.LEVEL_INFO;
		case Level.INFO_INT:
			return NativeLogEvent.LEVEL_INFO;
		case Level.WARN_INT:
			return NativeLogEvent.LEVEL_WARN;
		case Level.ERROR_INT:
			return NativeLogEvent.LEVEL_FATAL;
		case Level.OFF_INT:
			return NativeLogEvent.LEVEL_OFF;
		default:
			debugLogger.debug("unknown native level for Logback level {}, treating as native level DEBUG", //$NON-NLS-1$
					logbackLevel);
			return NativeLogEvent.LEVEL_DEBUG;
		}
	}

	/**
	 * Listens for Logback level changes and propagates them to the native
	 * logging framework.
	 */
	private class LevelChangeListener implements LoggerContextListener {

		@Override
		public boolean isResetResistant() {

			// Being reset resistant keeps the listener registered across a LoggerContext reset, so
			// level propagation survives reconfiguration.
			return true;
		}

		@Override
		public void onStart(LoggerContext context) {
		}

		@Override
		public void onReset(LoggerContext context) {
		}

		@Override
		public void onStop(LoggerContext context) {
		}

		@Override
		public void onLevelChange(Logger logger, Level newLevel) {

			// Runs on whichever thread changed the level. It only reads nativeLoggerMap, which is
			// fixed after init.
			NativeEventLogger.this.propagateLevelChanges(logger);
		}
	}
}
