/*
 * Extends the base logback state with engine defaults and keeps two loggers fixed. After the base
 * class merges its default configuration, third-party loggers that have no level get one, the
 * audit and deadlock loggers are given file appenders in the log directory, and root gets a
 * size-based rolling file when it has no file appender in that directory. setLogLevel refuses the
 * audit and deadlock loggers. After each configuration parse, console appenders are pointed at the
 * captured stdout and stderr streams, and hasConsoleAppender carries the result to the next parse
 * so the native console is switched only when console appenders appear or disappear.
 */
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.ConsoleTarget;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.tibco.ep.dtm.logging.LoggingCategories.DTM;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * LogbackState with defaults for engine and mutation prevention for audit and deadlock loggers.
 * These defaults are applied if there is nothing specified in the classpath logback.xml.
 */
class EngineLogbackState extends LogbackState {
	/**
	 * The rolling window runs from index 1 to 10, so up to ten archives (prefix-1.log to
	 * prefix-10.log) sit beside the active file.
	 */
	private static final int DEFAULT_MIN_WINDOW = 1;
	private static final int DEFAULT_MAX_WINDOW = 10;
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; the product is computed as an int and fits before being
	 * widened to long.
	 */
	private static final long DEFAULT_MAX_FILE_SIZE = 10 * 1024 * 1024;
	
	// localized messages should not appear in the code
	private static final String DEFAULT_ROOT_APPENDER_FILE_NAME_TEMPLATE = "{0}/{1}.log"; // $NON-NLS$;
	/**
	 * {0} and {1} are filled by MessageFormat; %i is left for FixedWindowRollingPolicy to replace
	 * with the window index.
	 */
	private static final String DEFAULT_ROOT_APPENDER_FILE_NAME_ROLL_PATTERN = "{0}/{1}-%i.log"; // $NON-NLS$
	private static final String DEFAULT_AUDIT_APPENDER_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSSZ}: %msg%n"; // $NON-NLS$
	private static final String DEFAULT_DEADLOCK_APPENDER_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.}%usecs%d{Z} [%process:%thread]: %msg%n"; // $NON-NLS$
	/**
	 * Takes only the directory, so the audit file name does not depend on the prefix.
	 */
	private static final String DEFAULT_AUDIT_APPENDER_FILE_NAME_TEMPLATE = "{0}/audit.log"; // $NON-NLS$
	private static final String DEFAULT_DEADLOCK_APPENDER_FILE_NAME_TEMPLATE = "{0}/deadlock.log"; // $NON-NLS$
	
	/**
	 * Maps a logger name to the level it gets when configuration left that logger's level unset;
	 * filled once in the static block below.
	 */
	static final Map<String,Level> THIRD_PARTY_LOGGERS = new HashMap<String, Level>();
	
	/**
	 * Exact logger names for which setLogLevel throws instead of changing the level.
	 */
	static final Set<String> READ_ONLY_LOGGERS = new HashSet<String>();
	
	static {
		THIRD_PARTY_LOGGERS.put("org.apache.shiro", Level.WARN);
		// Child names are listed separately because each gets its own level when unset, so these
		// children stay at WARN even if configuration sets a different level on org.apache.shiro.
		THIRD_PARTY_LOGGERS.put("org.apache.shiro.realm.AuthorizingRealm", Level.WARN);
		THIRD_PARTY_LOGGERS.put("org.apache.shiro.session.mgt.AbstractValidatingSessionManager", Level.WARN);
		THIRD_PARTY_LOGGERS.put("org.atmosphere", Level.WARN);
		THIRD_PARTY_LOGGERS.put("org.eclipse.jetty", Level.WARN);
		THIRD_PARTY_LOGGERS.put("org.springframework", Level.WARN);
		// Stricter than its org.springframework parent, so only ERROR events from this class pass.
		THIRD_PARTY_LOGGERS.put("org.springframework.beans.factory.config.PropertyPlaceholderConfigurer", Level.ERROR);
	}
	static {
		// toString on a DTM constant returns its dotted logger name, which is the form setLogLevel
		// receives.
		READ_ONLY_LOGGERS.add(DTM.Audit.toString());
		READ_ONLY_LOGGERS.add(DTM.Deadlock.toString());
	}
	/**
	 * Streams captured by the caller, assigned to console appenders so output does not follow any
	 * later System.out or System.err redirection.
	 */
	private final PrintStream originalSystemOut;
	private final PrintStream originalSystemErr;
	/**
	 * May be null; then patchConsoleAppenders never restores or redirects the native console.
	 */
	private final NativeConsoleController nativeConsoleController;
	/**
	 * Whether the previous parse found any console appender; starts false.
	 */
	private boolean hasConsoleAppender;
	
	EngineLogbackState(LoggerContext logbackContext, Path logDirectory,
			String uniqueNamePrefix, Path logbackConfigFolder, ClassLoader classLoader,
			PrintStream originalSystemOut, PrintStream originalSystemErr, NativeConsoleController nativeConsoleController) {
		super(logbackContext, logDirectory, uniqueNamePrefix, logbackConfigFolder, classLoader);
		assert originalSystemOut != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,"originalSystemOut"); // $NON-NLS$
		assert originalSystemErr != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,"originalSystemErr"); // $NON-NLS$

		this.originalSystemOut = originalSystemOut;
		this.originalSystemErr = originalSystemErr;
		this.nativeConsoleController = nativeConsoleController;
	}

	/**
	 * Match is exact, so a child such as com.tibco.ep.dtm.audit.x is not blocked; the audit and
	 * deadlock levels stay as configureAuditLogger and configureDeadlockLogger left them.
	 */
	@Override
	String setLogLevel(String loggerName, String levelStr)	throws LoggingException {
		assert loggerName != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,"loggerName"); // $NON-NLS$
		assert levelStr != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,"levelStr"); // $NON-NLS$
		
		if (READ_ONLY_LOGGERS.contains(loggerName))
			throw new LoggingException(MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_READ_ONLY_LOGGER, loggerName));
		return super.setLogLevel(loggerName, levelStr);
	}

	@Override
	protected void mergeWithDefaultConfig() {
		// Runs first so the checks below see loggers and appenders the base merge added.
		super.mergeWithDefaultConfig();
		// If we don't get configuration for these other loggers, then set some useful defaults
		for (Map.Entry<String, Level> ent: THIRD_PARTY_LOGGERS.entrySet()) {
			Logger thirdPartyLogger = getLogbackContext().getLogger(ent.getKey());
			// A null level means the logger inherits, so only loggers without an explicit level
			// get the default and explicit configuration wins.
			if (thirdPartyLogger.getLevel() == null) {
				getLogbackContext().getLogger(ent.getKey()).setLevel(ent.getValue());
			}
		}
		// ensure audit appender
		configureAuditLogger();
		
		// ensure deadlock appender
		configureDeadlockLogger();
		
		// ensure default root appender
		if (!hasLogDirectoryFileAppender(getRootLogger())) {
			// A file appender outside the log directory does not count, so root can end up with
			// both it and this default.
			getRootLogger().addAppender(createDefaultAppender());
		}
	}

	private void configureAuditLogger() {
		// getLogger creates the logger if it does not exist yet.
		Logger auditLogger = getLogbackContext().getLogger(DTM.Audit.toString());
		// the default audit administration logger should always be at INFO
		// and it doesn't accept additive configuration.
		if (!hasLogDirectoryFileAppender(auditLogger)) {
			auditLogger.addAppender(createAuditAppender());
			// Additivity is turned off only when the default appender is added, so audit events do
			// not also reach root's appenders; a configured appender keeps the configured
			// additivity.
			auditLogger.setAdditive(false);
		}
		// Set on every merge whether or not an appender was configured, so configuration cannot
		// change the audit level.
		auditLogger.setLevel(Level.INFO);
	}
	
	private void configureDeadlockLogger() {
		Logger deadlockLogger = getLogbackContext().getLogger(DTM.Deadlock.toString());
		if (!hasLogDirectoryFileAppender(deadlockLogger)) {
			deadlockLogger.addAppender(createDeadlockAppender());
			deadlockLogger.setAdditive(false);
		}
		// Fixed at WARN on every merge, the same way the audit level is fixed.
		deadlockLogger.setLevel(Level.WARN);
	}
	
	/**
	 * Returns true only if some FileAppender, RollingFileAppender included, writes a file whose
	 * absolute, normalized parent path equals getLogDirectory(); Path equality means the
	 * directories must be spelled alike. For example, logs/../logs/a.log resolves to <cwd>/logs.
	 */
	private boolean hasLogDirectoryFileAppender(Logger logger) {
		for (Iterator<Appender<ILoggingEvent>> i=logger.iteratorForAppenders(); i.hasNext();) {
			Appender<ILoggingEvent> appender = i.next();
			if (appender instanceof FileAppender<?>) {
				@SuppressWarnings("unchecked")
				FileAppender<ILoggingEvent> fa = (FileAppender<ILoggingEvent>)appender;
				assert fa.getFile() != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,"fileAppender.getFile()"); // $NON-NLS$
				Path fileDir = Paths.get(fa.getFile()).toAbsolutePath().normalize().getParent();
				if (fileDir.equals(getLogDirectory()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Encoder and policies are started before the appender, and the appender starts last once both
	 * policies are attached.
	 */
	private Appender<ILoggingEvent> createDefaultAppender() {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(getLogbackContext());
		encoder.setPattern(DEFAULT_ROOT_APPENDER_PATTERN);
		encoder.start();

		RollingFileAppender<ILoggingEvent> rfa = new RollingFileAppender<ILoggingEvent>();
		// With directory /var/log/node and prefix engine this gives /var/log/node/engine.log.
		rfa.setFile(MessageFormat.format(DEFAULT_ROOT_APPENDER_FILE_NAME_TEMPLATE, getLogDirectory(), getLogFileNamePrefix()));
		rfa.setEncoder(encoder);
		rfa.setContext(getLogbackContext());

		FixedWindowRollingPolicy rp = new FixedWindowRollingPolicy();
		// Same example: archives become /var/log/node/engine-1.log through engine-10.log.
		rp.setFileNamePattern(MessageFormat.format(DEFAULT_ROOT_APPENDER_FILE_NAME_ROLL_PATTERN, getLogDirectory(), getLogFileNamePrefix()));
		rp.setMinIndex(DEFAULT_MIN_WINDOW);
		rp.setMaxIndex(DEFAULT_MAX_WINDOW);
		rp.setContext(getLogbackContext());
		// The policy needs its parent appender set before start so it can find the active file.
		rp.setParent(rfa);
		rp.start();

		SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		// A roll happens once the active file grows past 10 MiB.
		triggerPolicy.setMaxFileSize(new FileSize(DEFAULT_MAX_FILE_SIZE));
		triggerPolicy.setContext(getLogbackContext());
		triggerPolicy.start();

		rfa.setRollingPolicy(rp);
		rfa.setTriggeringPolicy(triggerPolicy);
		rfa.start();
		
		return rfa;
	}
	
	private Appender<ILoggingEvent> createAuditAppender() {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(getLogbackContext());
		encoder.setPattern(DEFAULT_AUDIT_APPENDER_PATTERN);
		encoder.start();

		FileAppender<ILoggingEvent> fa = new FileAppender<ILoggingEvent>();
		fa.setFile(MessageFormat.format(DEFAULT_AUDIT_APPENDER_FILE_NAME_TEMPLATE, getLogDirectory()));
		fa.setEncoder(encoder);
		fa.setContext(getLogbackContext());
		// Prudent mode makes logback lock the file around each write so several writers can append
		// to it.
		fa.setPrudent(true);
		fa.start();
		
		return fa;
	}
	
	private Appender<ILoggingEvent> createDeadlockAppender() {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(getLogbackContext());
		encoder.setPattern(DEFAULT_DEADLOCK_APPENDER_PATTERN);
		encoder.start();

		FileAppender<ILoggingEvent> fa = new FileAppender<ILoggingEvent>();
		fa.setFile(MessageFormat.format(DEFAULT_DEADLOCK_APPENDER_FILE_NAME_TEMPLATE, getLogDirectory()));
		fa.setEncoder(encoder);
		fa.setContext(getLogbackContext());
		// Same prudent setup as the audit appender, with the deadlock pattern.
		fa.setPrudent(true);
		fa.start();
		
		return fa;
	}
	
	@Override
	protected void parseInputStream(LoggerContext logbackContext, InputStream is, String configType, URL configURL) {
		// The base parse runs first, so every load or reload of the configuration is followed by
		// the console patch.
		super.parseInputStream(logbackContext, is, configType, configURL);
		patchConsoleAppenders();
	}

	/**
	 * Assign the original console output streams to the console appenders of all loggers.
	 * The original console streams are passed into this class so that we do not depend on System.out, which may
	 * already have been redirected by the time we get here.
	 * Here we also restore/redirect the native console output to respect the existence (or lack thereof) of console appenders
	 * that may have been modified during the reload of the logback configuration.
	 */
	private void patchConsoleAppenders() {
		boolean foundConsoleAppender = false;
		for (Logger logger : getLogbackContext().getLoggerList()) {
			for (ConsoleAppender<ILoggingEvent> appender : getLoggerConsoleAppenders(logger)) {
				// Only a target equal to System.err's name gets the error stream; any other target
				// gets the original stdout.
				if (appender.getTarget().equals(ConsoleTarget.SystemErr.getName())) {
					appender.setOutputStream(originalSystemErr);
				} else {
					appender.setOutputStream(originalSystemOut);
				}
				foundConsoleAppender = true;
			}
		}
		if (null != nativeConsoleController) {
			// if the configuration now has console appenders and previously had none,
			// bring back the native console
			if (foundConsoleAppender && !hasConsoleAppender) {
				nativeConsoleController.restoreConsoleOutput();
				addInfoStatus(getLogbackContext(), LoggingMessageBundle.LOGBACK_STATE_OUTPUT_REDIRECT_DISABLED);
			}
			// the converse: there are no console appenders now but there previously were,
			// so redirect the native console again
			else if (!foundConsoleAppender && hasConsoleAppender) {
				nativeConsoleController.redirectConsoleOutput();
			}
		}
		// Stored for the next parse, so the controller acts only on a change.
		hasConsoleAppender = foundConsoleAppender;
	}
	
}
