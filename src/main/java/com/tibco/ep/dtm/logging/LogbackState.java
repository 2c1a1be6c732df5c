package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.joran.ReloadListener;
import ch.qos.logback.classic.joran.ReloadTaskWrapper;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.classic.turbo.DuplicateMessageFilter;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.joran.GenericConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.NopStatusListener;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.WarnStatus;
import ch.qos.logback.core.util.StatusListenerConfigHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * This class loads and configures the logging system using the
 * <a href="http://logback.qos.ch/">logback framework</a>.
 * <p>
 * A configuration file can either be written using
 * <a href="http://logback.qos.ch/manual/configuration.html">Logback configuration file syntax</a>
 * or it can be written in
 * <a href="http://docs.groovy-lang.org/latest/html/documentation/">Groovy syntax</a>
 * with extensions specific to Logback.
 * <p>
 * The user-defined configuration is searched for in the following order:
 * <ul>
 * <li> the <i>admin</i> configuration file <i>prefix</i><b>-logback.groovy</b> in the logging configuration folder;
 * <li> the <i>admin</i> configuration file <i>prefix</i><b>-logback.xml</b> in the logging configuration folder;
 * <li> the value of the {@code logback.configurationFile} system property as a URL, classpath resource or file path;
 * <li> the {@code logback-test.xml}, {@code logback.groovy} and {@code logback.xml} classpath resources.
 * </ul>
 * If parsing the user-defined configuration produces warnings or errors, the context is reset
 * and the default configuration is used.
 * <p>
 * If a usable user-defined configuration is found, its content is copied to
 * <i>prefix</i><b>-logback-current.groovy</b> or <i>prefix</i><b>-logback-current.xml</b>
 * (depending on the configuration file type) in the logging configuration folder;
 * otherwise the admin and current configuration files are removed from that folder.
 * <p>
 * The root logger level is taken from the {@code streambase.log-level} system property if defined,
 * otherwise from {@link #getDefaultRootLogLevel()}; a configuration file may override it.
 */
public abstract class LogbackState {

	/**
	 * Set by white-box unit tests to ignore class-path resources.
	 */
	static boolean whiteBoxTestingIgnoreClassPathResources = false;

	private final LoggerContext logbackContext;
	private final ClassLoader classLoader;
	private final LogbackContextListener logbackContextListener;
	private final Logger rootLogger;

	private final Path logDirectory;
	private final String uniqueNamePrefix;
	/**
	 * May be null, which disables the admin files and the current-file copy.
	 */
	private final Path logbackConfigFolder;

	/**
	 * %process and %usecs only resolve because onReset registers their converters in the pattern
	 * rule registry.
	 */
	protected static final String DEFAULT_ROOT_APPENDER_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.}%usecs%d{Z} [%process:%thread] %-5level %logger: %msg%n";

	/**
	 * Logback "test" configuration file.
	 */
	protected static final String LOGBACK_CONFIG_TEST_XML_RESOURCE = "logback-test.xml";

	/**
	 * Logback Groovy configuration file i.e. '.groovy'.
	 */
	protected static final String LOGBACK_CONFIG_GROOVY_RESOURCE = "logback.groovy";

	/**
	 * Logback configuration file i.e. '.xml'.
	 */
	protected static final String LOGBACK_CONFIG_XML_RESOURCE = "logback.xml";

	/**
	 * Groovy configuration format name.
	 */
	protected static final String FORMAT_GROOVY = "groovy";

	/**
	 * XML configuration format name.
	 */
	protected static final String FORMAT_XML = "xml";

	/**
	 * System variable that controls the directory where log files go.
	 */
	static final String LOG_DIRECTORY_SVAR = "com.tibco.ep.dtm.logging.logDirectory";

	/**
	 * System variable that controls the name prefix for log files.
	 */
	static final String LOG_FILE_NAME_PREFIX_SVAR = "com.tibco.ep.dtm.logging.logFileNamePrefix";

	/**
	 * Number of repetitions allowed by the duplicate message filter.
	 */
	private static final int DUPLICATE_REPETITION_COUNT = 9;

	private static final String LOGBACK_CONFIG_SYS_PROP = "logback.configurationFile";

	/**
	 * Marks statuses added by this class. filterStatus keeps their INFO messages and strips this
	 * prefix before logging.
	 */
	private static final String LOGBACK_STATE_STATUS_PREFIX = "LogbackStateMessage: ";

	private static final String ADMIN_LOGBACK_FILE_SUFFIX = "-logback";

	private static final String CURRENT_LOGBACK_FILE_SUFFIX = "-logback-current";

	private static final String LOGGING_CONTEXT_NAME_TEMPLATE = "Logging for {0}";

	/**
	 * System property that controls the root logging level (for backwards compatibility).
	 */
	private static final String LEGACY_SB_LOG_LEVEL_SYS_PROP = "streambase.log-level";

	/**
	 * Status message generated by logback if no appenders configured.
	 */
	private static final String MISSING_APPENDER_WARNING = "No appenders present in context";

	/**
	 * Gets the default Logback context from the SLF4J binding.
	 * <p>
	 * The log directory and file name prefix are exposed as system properties while
	 * the binding initializes, and the previous values are restored afterwards.
	 */
	static LoggerContext getDefaultLogbackContext(Path logDirectory, String uniqueNamePrefix) {
		String originalStatusListener = System.getProperty("logback.statusListenerClass");
		String userSetLogDirectory = null;
		String userSetLogFileNamePrefix = null;

		// System.err is swapped only for the binder call. The finally block restores it, and the
		// three properties, even if initialization throws.
		PrintStream originalStdErr = System.err;

		// capture user-setting before they get overwritten by system properties
		userSetLogDirectory = System.getProperty(LOG_DIRECTORY_SVAR);
		userSetLogFileNamePrefix = System.getProperty(LOG_FILE_NAME_PREFIX_SVAR);

		ILoggerFactory factory;
		try {
			// expose log directory and prefix to the configuration read during initialization
			System.setProperty(LOG_DIRECTORY_SVAR, logDirectory.toString());
			System.setProperty(LOG_FILE_NAME_PREFIX_SVAR, uniqueNamePrefix);

			// suppress logback status output during initialization
			System.setProperty("logback.statusListenerClass", NopStatusListener.class.getName());

			// some errors are printed to System.err anyway, so discard them
			System.setErr(new PrintStream(new ByteArrayOutputStream()));

			// The first use of the binder initializes logback, which reads the system properties
			// set above. On later calls initialization has already happened, so those properties
			// have no effect then.
			factory = StaticLoggerBinder.getSingleton().getLoggerFactory();
		} finally {
			// set things back the way they were
			if (originalStatusListener == null) {
				System.clearProperty("logback.statusListenerClass");
			} else {
				System.setProperty("logback.statusListenerClass", originalStatusListener);
			}
			System.setErr(originalStdErr);

			if (userSetLogDirectory != null) {
				System.setProperty(LOG_DIRECTORY_SVAR, userSetLogDirectory);
			} else {
				System.clearProperty(LOG_DIRECTORY_SVAR);
			}
			if (userSetLogFileNamePrefix != null) {
				System.setProperty(LOG_FILE_NAME_PREFIX_SVAR, userSetLogFileNamePrefix);
			} else {
				System.clearProperty(LOG_FILE_NAME_PREFIX_SVAR);
			}
		}
		// Any SLF4J binding other than logback's is rejected, because everything in this class
		// drives a LoggerContext.
		if (!(factory instanceof LoggerContext)) {
			throw new InternalErrorException(
					MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_NO_LOGBACK_BINDING,
							factory.getClass().getName()));
		}
		return (LoggerContext)factory;
	}

	/**
	 * Constructor...
	 *
	 * @param logbackContext
	 * @param logDirectory
	 * @param uniqueNamePrefix
	 * @param logbackConfigFolder
	 * @param classLoader
	 */
	LogbackState(LoggerContext logbackContext, Path logDirectory, String uniqueNamePrefix, Path logbackConfigFolder,
			ClassLoader classLoader) {
		assert logbackContext != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackContext");
		assert logDirectory != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logDirectory");
		assert uniqueNamePrefix != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,
				"uniqueNamePrefix");
		assert classLoader != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "classLoader");
		// The config folder is optional, but when given it must be a writable directory, because
		// init writes and deletes files there.
		assert logbackConfigFolder == null || (Files.isDirectory(logbackConfigFolder)
				&& Files.isWritable(logbackConfigFolder)) : MessageFormat
						.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_FOLDER, logbackConfigFolder);
		assert Files.isDirectory(logDirectory) && Files.isWritable(
				logDirectory) : MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_FOLDER, logDirectory);
		this.logbackContext = logbackContext;
		// The normalized path is the one exposed to configurations through the context property.
		this.logDirectory = logDirectory.normalize();
		this.uniqueNamePrefix = uniqueNamePrefix;
		this.logbackConfigFolder = logbackConfigFolder;
		this.classLoader = classLoader;
		this.rootLogger = this.logbackContext.getLogger(Logger.ROOT_LOGGER_NAME);
		this.logbackContextListener = new LogbackContextListener(this.logbackContext);
	}

	LoggerContext getLogbackContext() {
		return logbackContext;
	}

	Path getLogDirectory() {
		return logDirectory;
	}

	protected String getLogFileNamePrefix() {
		return uniqueNamePrefix;
	}

	protected Logger getRootLogger() {
		return rootLogger;
	}

	/**
	 * Initialize the logging subsystem and start logging into the logback logging framework.
	 */
	void init() {
		String name = logbackContext.getName();

		// A name set elsewhere is kept. Only an unset name or the logback default is replaced.
		if (name == null || name.equals("default")) {
			logbackContext.setName(MessageFormat.format(LOGGING_CONTEXT_NAME_TEMPLATE, uniqueNamePrefix));
		}

		// Cleared so that the status checks and status logging cover only this initialization.
		logbackContext.getStatusManager().clear();

		// must add context listener before the call to reset below otherwise onReset() not called
		logbackContext.removeListener(logbackContextListener);
		// Removing the listener first keeps repeated init calls from registering it twice. Each
		// reset then triggers onReset exactly once.
		logbackContext.addListener(logbackContextListener);

		logbackContext.reset();

		StatusListenerConfigHelper.installIfAsked(logbackContext);

		// configure logback...
		UserLogbackConfigDesc userLogbackConfigDesc = getUserLogbackConfig();
		if (userLogbackConfigDesc != null) {
			addInfoStatus(logbackContext, MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_USING_USER_DEFINED_CONFIG,
							userLogbackConfigDesc.getDesc()));
			// Taken after the INFO status above, so only statuses produced by opening and parsing
			// the configuration are judged. Warnings from the search, such as an unreadable admin
			// file, were added earlier and do not cause a fallback.
			int priorStatusLineCount = getCurrentStatusCount();
			try {
				URLConnection conn = userLogbackConfigDesc.getURL().openConnection();
				conn.setUseCaches(false);
				try (final InputStream is = conn.getInputStream()) {
					parseInputStream(logbackContext, is, getFileType(userLogbackConfigDesc.getURL().toString()),
							userLogbackConfigDesc.getURL());
				}
			} catch (IOException e) {
				LoggingException wrapper = new LoggingException(
						MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_URL_OPEN_ERROR,
								userLogbackConfigDesc.getURL()), e);
				addWarnStatus(logbackContext, LoggingHelpers.throwableToString(wrapper, true, null));
			}
			// Any WARN or ERROR raised while opening or parsing the user configuration discards it
			// completely. The reset drops whatever the failed configuration set up, and it also
			// drops status listeners, so the listener requested by system property is installed
			// again.
			if (addedErrorOrWarnMessages(priorStatusLineCount)) {
				logbackContext.reset();
				StatusListenerConfigHelper.installIfAsked(logbackContext);
				addWarnStatus(logbackContext,
						MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_FAILED_USING_DEFAULT_CONFIG,
								userLogbackConfigDesc.getDesc()));
				// Clearing the descriptor makes the folder step below remove the admin and current
				// files instead of copying a configuration that just failed.
				userLogbackConfigDesc = null;
			}
		} else {
			addInfoStatus(logbackContext, LoggingMessageBundle.LOGBACK_STATE_NO_USER_DEFINED_CONFIG);
		}
		// With no config folder, no admin or current files are ever written or removed.
		if (logbackConfigFolder != null) {
			if (userLogbackConfigDesc == null) {
				try {
					resetAdminLogbackConfig(logbackConfigFolder, uniqueNamePrefix);
				} catch (LoggingException e) {
					addWarnStatus(logbackContext, LoggingHelpers.throwableToString(e, true, null));
				}
			} else {
				try {
					String fileType = getFileType(userLogbackConfigDesc.getURL().toString());
					assert fileType != null : MessageFormat
							.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "fileType");
					Path currentConfigFile;
					if (fileType.equalsIgnoreCase(FORMAT_GROOVY)) {
						currentConfigFile = getCurrentGroovyLogbackConfigFile(logbackConfigFolder, uniqueNamePrefix);
					} else if (fileType.equalsIgnoreCase(FORMAT_XML)) {
						currentConfigFile = getCurrentXMLLogbackConfigFile(logbackConfigFolder, uniqueNamePrefix);
					} else {
						assert false : MessageFormat
								.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_CONFIG_TYPE, fileType);
						currentConfigFile = null;
					}
					// The URL is opened a second time, with caching off, so the copy reflects the
					// source's current content rather than a cached connection.
					URLConnection conn = userLogbackConfigDesc.getURL().openConnection();
					conn.setUseCaches(false);
					try (final InputStream is = conn.getInputStream()) {
						try (final OutputStream os = Files.newOutputStream(currentConfigFile)) {
							byte[] buf = new byte[8192];
							int n;
							// read returns -1 at end of stream, which ends the copy.
							while ((n = is.read(buf, 0, buf.length)) > 0) {
								os.write(buf, 0, n);
							}
						}
					}
				} catch (IOException e) {
					LoggingException wrapper = new LoggingException(
							MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_URL_OPEN_ERROR,
									userLogbackConfigDesc.getURL()), e);
					addWarnStatus(logbackContext, LoggingHelpers.throwableToString(wrapper, true, null));
				}
			}
		}
		loadPostProcessing();
	}

	private UserLogbackConfigDesc getUserLogbackConfig() {
		// process search order for a user-defined config

		// admin file takes precedence
		UserLogbackConfigDesc logbackConfigDesc;
		if ((logbackConfigDesc = verifyAdminGroovyLogbackConfigFile()) != null) {
			return logbackConfigDesc;
		}
		if ((logbackConfigDesc = verifyAdminXMLLogbackConfigFile()) != null) {
			return logbackConfigDesc;
		}

		if ((logbackConfigDesc = getUserLogbackConfigSystemProperty()) != null) {
			return logbackConfigDesc;
		}

		if ((logbackConfigDesc = getPublicClassPathResource(LOGBACK_CONFIG_TEST_XML_RESOURCE)) != null) {
			return logbackConfigDesc;
		}
		if ((logbackConfigDesc = getPublicClassPathResource(LOGBACK_CONFIG_GROOVY_RESOURCE)) != null) {
			return logbackConfigDesc;
		}
		if ((logbackConfigDesc = getPublicClassPathResource(LOGBACK_CONFIG_XML_RESOURCE)) != null) {
			return logbackConfigDesc;
		}
		return null;
	}

	private UserLogbackConfigDesc verifyAdminGroovyLogbackConfigFile() {
		if (logbackConfigFolder == null) {
			return null;
		}
		Path groovyFile = getAdminGroovyLogbackConfigFile(logbackConfigFolder, uniqueNamePrefix);
		return verifyFile(groovyFile,
				MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_DESC, groovyFile));
	}

	private UserLogbackConfigDesc verifyAdminXMLLogbackConfigFile() {
		if (logbackConfigFolder == null) {
			return null;
		}
		Path xmlFile = getAdminXMLLogbackConfigFile(logbackConfigFolder, uniqueNamePrefix);
		return verifyFile(xmlFile,
				MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_DESC, xmlFile));
	}

	private UserLogbackConfigDesc getPublicClassPathResource(String resourceStr) {
		// When set, classpath resources are never used, so only admin files and the system
		// property are considered.
		if (whiteBoxTestingIgnoreClassPathResources) {
			return null;
		}
		URL resourceURL = classLoader.getResource(resourceStr);
		if (resourceURL == null) {
			return null;
		}
		return new UserLogbackConfigDesc(resourceURL, MessageFormat
				.format(LoggingMessageBundle.LOGBACK_STATE_CLASSPATH_RESOURCE_DESC, resourceStr, resourceURL));
	}

	private UserLogbackConfigDesc getUserLogbackConfigSystemProperty() {
		String logbackConfigStr = System.getProperty(LOGBACK_CONFIG_SYS_PROP);
		if (logbackConfigStr == null) {
			return null;
		}

		// first check URL
		try {
			// The value is tried first as a URL. A plain path such as "conf/logback.xml" has no
			// protocol, so it goes on to be tried as a classpath resource and then as a file.
			return new UserLogbackConfigDesc(
					new URL(logbackConfigStr),
					MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_SYSTEM_PROPERTY_URL_DESC,
							LOGBACK_CONFIG_SYS_PROP, logbackConfigStr));
		} catch (MalformedURLException e) {
			// try as resource
			URL resourceURL = classLoader.getResource(logbackConfigStr);
			if (resourceURL != null) {
				return new UserLogbackConfigDesc(resourceURL, MessageFormat
						.format(LoggingMessageBundle.LOGBACK_STATE_SYSTEM_PROPERTY_CLASSPATH_RESOURCE_DESC,
								LOGBACK_CONFIG_SYS_PROP, logbackConfigStr, resourceURL));
			}

			// try as file
			UserLogbackConfigDesc desc;
			if ((desc = verifyFile(Paths.get(logbackConfigStr), MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_SYSTEM_PROPERTY_FILE_DESC,
							LOGBACK_CONFIG_SYS_PROP, logbackConfigStr))) != null) {
				return desc;
			}

			return null;
		}
	}

	/**
	 * A missing file yields null without any status, so the search moves on quietly. A file that
	 * exists but is not a readable regular file adds a WARN status and is skipped.
	 */
	private UserLogbackConfigDesc verifyFile(Path p, String fileDesc) {
		if (!Files.exists(p)) {
			return null;
		}

		if (!Files.isRegularFile(p) || !Files.isReadable(p)) {
			addWarnStatus(logbackContext,
					MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_CONFIG_FILE, fileDesc));
			return null;
		}

		try {
			return new UserLogbackConfigDesc(p.toUri().toURL(), fileDesc);
		} catch (MalformedURLException e) {
			assert false : e.toString();
			return null;
		}
	}

	/**
	 * Extract the file extension from configPath.
	 *
	 * @param configPath
	 * @return file extension, or null if configPath contains no '.'
	 */
	private String getFileType(String configPath) {
		// Example: "file:/cfg/n-logback.xml" gives "xml". Case is preserved, and null is returned
		// when there is no dot.
		int idx = configPath.lastIndexOf('.');
		return (idx == -1 ? null : configPath.substring(idx + 1));
	}

	private int getCurrentStatusCount() {
		return logbackContext.getStatusManager().getCopyOfStatusList().size();
	}

	/**
	 * Scan low-level logging system status list for any non-INFO statuses returned after
	 * priorStatusLineCount status lines.
	 *
	 * @param priorStatusLineCount
	 * @return true if any status returned after prior status line count is a WARN or ERROR status
	 */
	protected boolean addedErrorOrWarnMessages(int priorStatusLineCount) {
		List<Status> statusList = logbackContext.getStatusManager().getCopyOfStatusList();
		// Statuses are matched by index, which relies on the list only growing between the count
		// and this check. Clearing the status manager in between would hide new warnings.
		if (statusList.size() > priorStatusLineCount) {
			for (int i = priorStatusLineCount; i < statusList.size(); i++) {
				Status s = statusList.get(i);
				if (s.getLevel() > Status.INFO) {
					if (s.getLevel() == Status.WARN && s.getMessage().contains(MISSING_APPENDER_WARNING)) {
						// a configuration without appenders is not treated as a failure
						continue;
					}
					return true;
				}
			}
		}
		return false;
	}

	private void loadPostProcessing() {
		mergeWithDefaultConfig();

		// The reconfigure task exists only when the configuration turned on change scanning. A
		// listener bound to this state is attached to that task.
		Object changeTask = logbackContext.getObject(CoreConstants.RECONFIGURE_ON_CHANGE_TASK);
		if (changeTask != null) {
			ReloadTaskWrapper reloadTaskWrapper = new ReloadTaskWrapper(changeTask);
			reloadTaskWrapper.addListener(new ReloadListener(this));
			addInfoStatus(logbackContext, LoggingMessageBundle.LOGBACK_STATE_LISTENING_FOR_CHANGES);
		}

		// dump logback status messages to indicate where logging is going...
		logStatusList();

		// clear status messages
		logbackContext.getStatusManager().clear();
	}

	public void reloadPostProcessing() {
		addInfoStatus(logbackContext, LoggingMessageBundle.LOGBACK_STATE_RELOADED_ON_CHANGE);
		loadPostProcessing();
	}

	protected void mergeWithDefaultConfig() {
		// Runs after every load and reload. A duplicate filter already present, whether configured
		// or added earlier, is kept, so filters never stack.
		for (final TurboFilter filter : logbackContext.getTurboFilterList()) {
			if (filter instanceof SBDuplicateMessageFilter || filter instanceof DuplicateMessageFilter) {
				return;
			}
		}
		final SBDuplicateMessageFilter filter = new SBDuplicateMessageFilter();
		filter.setAllowedRepetitions(DUPLICATE_REPETITION_COUNT);
		filter.setContext(logbackContext);
		filter.start();
		logbackContext.addTurboFilter(filter);
	}

	/**
	 * Log all status messages received during the logging initialization process into
	 * the lifecycle logger at the level matching each status message.
	 */
	protected void logStatusList() {
		Logger statusLogger = logbackContext.getLogger(LoggingCategories.DTM.Lifecycle.toString());
		for (Status status : logbackContext.getStatusManager().getCopyOfStatusList()) {
			String message = filterStatus(status);
			if (message != null) {
				// The effective level includes nested statuses, so an INFO status that carries an
				// error is logged as an error.
				switch (status.getEffectiveLevel()) {
					case Status.INFO:
						statusLogger.info(message);
						break;
					case Status.WARN:
						statusLogger.warn(message);
						break;
					case Status.ERROR:
						statusLogger.error(message);
						break;
				}
			}
		}
	}

	private String statusListToStringIfErrorOrWarn(LoggerContext logbackContext) {
		StringBuilder sb = new StringBuilder();
		for (Status status : logbackContext.getStatusManager().getCopyOfStatusList()) {
			String message = filterStatus(status);
			if (message != null) {
				// include filtered messages that are not INFO (0) level
				if (status.getLevel() > Status.INFO) { // WARN > INFO
					sb.append(message);
					sb.append(", ");
				}
			}
		}
		if (sb.length() > 0) {
			// remove last ", " separator
			sb.setLength(sb.length() - 2);
			return sb.toString();
		}
		return null;
	}

	/**
	 * Filter logback Status messages to go out along normal log message output.
	 * Warnings and errors pass through; INFO messages are dropped
	 * unless they start with {@value LOGBACK_STATE_STATUS_PREFIX}.
	 * The prefix is stripped from messages that carry it.
	 * <p/>
	 * Subclasses may override policy here.
	 *
	 * @param status logback generated status message
	 * @return normalized log message or null if message should be elided.
	 */
	protected String filterStatus(Status status) {
		String message = status.getMessage();
		if (message.startsWith(LOGBACK_STATE_STATUS_PREFIX) || status.getLevel() > Status.INFO) {
			if (message.startsWith(LOGBACK_STATE_STATUS_PREFIX)) {
				// strip prefix
				message = message.substring(LOGBACK_STATE_STATUS_PREFIX.length());
			}
		} else {
			message = null;
		}
		return message;
	}

	protected void parseInputStream(LoggerContext logbackContext, InputStream is, String configFormat, URL configURL) {
		if (configFormat == null) {
			addWarnStatus(logbackContext, MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_CONFIG_TYPE,
							"[" + LoggingMessageBundle.LOGGING_NONE + "]"));
		} else if (configFormat.equalsIgnoreCase(FORMAT_XML)) {
			parseXMLConfiguration(logbackContext, is, configURL);
		} else if (configFormat.equalsIgnoreCase(FORMAT_GROOVY)) {
			parseGroovyConfiguration(logbackContext, is, configURL);
		} else {
			addWarnStatus(logbackContext,
					MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_CONFIG_TYPE, configFormat));
		}
	}

	/**
	 * Parse failures are not thrown. Joran reports them in the status list, where init and
	 * validateAdminLogbackConfig look for them.
	 */
	private void parseXMLConfiguration(LoggerContext logbackContext, InputStream is, URL configURL) {
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(logbackContext);
		// Records the URL as the configuration source on the context; change scanning uses this to
		// decide what to watch.
		GenericConfigurator.informContextOfURLUsedForConfiguration(logbackContext, configURL);
		try {
			configurator.doConfigure(is);
		} catch (JoranException e) {
			// errors are reported in the status list
		}
	}

	private void parseGroovyConfiguration(LoggerContext logbackContext, InputStream is, URL configURL) {
		// the Groovy configurator is optional, so it is loaded reflectively
		Method runMethod;
		Object gafferConfigurator;
		try {
			Class<?> gafferClazz = Class.forName("ch.qos.logback.classic.gaffer.GafferConfigurator");
			runMethod = gafferClazz.getDeclaredMethod("run", String.class);
			gafferConfigurator = gafferClazz.getConstructor(LoggerContext.class)
					.newInstance(logbackContext);
		} catch (NoClassDefFoundError | ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| IllegalArgumentException | InstantiationException | InvocationTargetException e) {
			// A missing Groovy configurator becomes a WARN status, which makes init fall back to
			// the default configuration.
			LoggingException wrapper = new LoggingException(LoggingMessageBundle.LOGBACK_STATE_GROOVY_UNAVAILABLE, e);
			addWarnStatus(logbackContext, LoggingHelpers.throwableToString(wrapper, true, null));
			return;
		}

		try {
			try (StringWriter sw = new StringWriter()) {
				// Groovy text is decoded as UTF-8 regardless of the platform default charset.
				try (final InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"))) {
					char[] buf = new char[8192];
					int n;
					while ((n = isr.read(buf, 0, buf.length)) > 0) {
						sw.write(buf, 0, n);
					}
					GenericConfigurator.informContextOfURLUsedForConfiguration(logbackContext, configURL);
					// The whole script is read before it is run. A failure inside it arrives as an
					// InvocationTargetException and is turned into a WARN status below.
					runMethod.invoke(gafferConfigurator, sw.toString());
				}
			}
		} catch (Exception e) {
			addWarnStatus(logbackContext, LoggingHelpers.throwableToString(e, true, null));
		}
	}

	protected void addInfoStatus(LoggerContext logbackContext, String message) {
		logbackContext.getStatusManager()
				.add(new InfoStatus(LOGBACK_STATE_STATUS_PREFIX + message, logbackContext));
	}

	protected void addWarnStatus(LoggerContext logbackContext, String message) {
		logbackContext.getStatusManager()
				.add(new WarnStatus(LOGBACK_STATE_STATUS_PREFIX + message, logbackContext));
	}

	/**
	 * Check whether a ConsoleAppender exists for a logger or any of its parent loggers.
	 *
	 * @param logger the logger to check. If the "root" logger, only the root logger is checked.
	 * @return true if a ConsoleAppender exists for logger or any of its parent loggers,
	 * otherwise false.
	 */
	@SuppressWarnings("unchecked")
	protected boolean loggerOrParentHasConsoleAppender(Logger logger) {
		// The root logger is checked on its own. Other loggers are checked by walking their dotted
		// names: for example, "a.b.c" checks "a.b.c", then "a.b", then "a", then root.
		if (logger == rootLogger) {
			return getLoggerConsoleAppenders(rootLogger).size() > 0;
		}
		if (getLoggerConsoleAppenders(logger).size() > 0) {
			return true;
		}
		String loggerName = logger.getName();
		int idx;
		while ((idx = loggerName.lastIndexOf('.')) != -1) {
			loggerName = loggerName.substring(0, idx);
			if (getLoggerConsoleAppenders(logbackContext.getLogger(loggerName)).size() > 0) {
				return true;
			}
		}
		return getLoggerConsoleAppenders(rootLogger).size() > 0;
	}

	/**
	 * Get all ConsoleAppenders for a logger.
	 *
	 * @param logger
	 * @return collection of ConsoleAppenders
	 */
	@SuppressWarnings("unchecked")
	protected Collection<ConsoleAppender<ILoggingEvent>> getLoggerConsoleAppenders(Logger logger) {
		Collection<ConsoleAppender<ILoggingEvent>> appenders = new ArrayList<ConsoleAppender<ILoggingEvent>>();
		Iterator<Appender<ILoggingEvent>> i = logger.iteratorForAppenders();
		while (i.hasNext()) {
			Appender<ILoggingEvent> appender = i.next();
			if (appender instanceof ConsoleAppender) {
				appenders.add((ConsoleAppender<ILoggingEvent>)appender);
			}
		}
		return appenders;
	}

	void deinit() {
		logbackContext.stop();
	}

	/**
	 * Attempt to validate candidate logging configuration
	 * and return configuration errors if present.
	 *
	 * @param config candidate logging configuration
	 * @return null upon successful validation otherwise text describing configuration errors.
	 */
	String validateAdminLogbackConfig(String config, String configFormat) {
		assert config != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "config");

		if (configFormat == null) {
			configFormat = FORMAT_XML;
		}

		// A throwaway context is used, so validation never touches the live configuration. It gets
		// its own listener, whose onReset (triggered by the reset below) supplies the same
		// properties and converters, so patterns using %process or %usecs parse as they would for
		// real.
		LoggerContext testContext = new LoggerContext();
		testContext.addListener(new LogbackContextListener(testContext));
		testContext.reset();
		try {
			try (final InputStream is = new ByteArrayInputStream(config.getBytes())) {
				// No URL is passed, so no configuration source is recorded on the test context. A
				// null format was mapped to XML above.
				parseInputStream(testContext, is, configFormat, null);
				String result = statusListToStringIfErrorOrWarn(testContext);
				if (result != null) {
					return LoggingMessageBundle.LOGBACK_STATE_TEST_ERROR + ": " + result;
				}
				return null;
			}
		} catch (IOException e) {
			throw new InternalErrorException(LoggingMessageBundle.LOGBACK_STATE_TEST_ERROR, e);
		} finally {
			// Stopped in every case, so appenders started by the candidate configuration are shut
			// down again.
			testContext.stop();
		}
	}

	void reinitAfterAdminSet() {
		// The marker is logged once under the old configuration and once under the new one, so
		// both outputs record the change.
		Logger oldStatusLogger = getLogbackContext().getLogger(LoggingCategories.DTM.Lifecycle.toString());
		oldStatusLogger.info(LoggingMessageBundle.LOGBACK_STATE_SET);
		init();
		Logger newStatusLogger = getLogbackContext().getLogger(LoggingCategories.DTM.Lifecycle.toString());
		newStatusLogger.info(LoggingMessageBundle.LOGBACK_STATE_SET);
	}

	void reinitAfterAdminReset() {
		Logger oldStatusLogger = getLogbackContext().getLogger(LoggingCategories.DTM.Lifecycle.toString());
		oldStatusLogger.info(LoggingMessageBundle.LOGBACK_STATE_RESET);
		init();
		Logger newStatusLogger = getLogbackContext().getLogger(LoggingCategories.DTM.Lifecycle.toString());
		newStatusLogger.info(LoggingMessageBundle.LOGBACK_STATE_RESET);
	}

	void testLogging(String loggerName, String message, String levelStr) throws LoggingException {
		assert loggerName != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "loggerName");
		assert message != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "message");
		assert levelStr != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "levelStr");
		Logger logger = logbackContext.getLogger(loggerName);
		// Unknown text maps to DEBUG. OFF and ALL match no case here, so nothing is logged for
		// them.
		switch (Level.toLevel(levelStr).toInt()) {
			case Level.TRACE_INT:
				logger.trace(message);
				break;
			case Level.DEBUG_INT:
				logger.debug(message);
				break;
			case Level.INFO_INT:
				logger.info(message);
				break;
			case Level.WARN_INT:
				logger.warn(message);
				break;
			case Level.ERROR_INT:
				logger.error(message);
				break;
		}
	}

	Map<String, String> getLogLevel(String loggerName) {
		Map<String, String> levels = new TreeMap<String, String>();
		if (loggerName != null) {
			final Logger logger = logbackContext.getLogger(loggerName);
			// A named logger reports its effective level. Passing null lists only loggers with an
			// explicit level, sorted by name.
			levels.put(loggerName, logger.getEffectiveLevel().toString());
		} else {
			for (final Logger logger : logbackContext.getLoggerList()) {
				if (logger.getLevel() != null) {
					levels.put(logger.getName(), logger.getLevel().toString());
				}
			}
		}
		return levels;
	}

	/**
	 * Set logging level.
	 *
	 * @param loggerName
	 * @param levelStr
	 * @return current log level (before update)
	 * @throws LoggingException
	 */
	String setLogLevel(String loggerName, String levelStr) throws LoggingException {
		assert loggerName != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "loggerName");
		assert levelStr != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "levelStr");
		Logger logger = logbackContext.getLogger(loggerName);
		// The effective level is returned, which may be inherited from an ancestor rather than set
		// on this logger.
		Level currentLevel = logger.getEffectiveLevel();
		Level desiredLevel = stringToLevel(levelStr);
		// Logged on the target logger before the change, so whether this message appears depends
		// on the old level.
		logger.info(MessageFormat
				.format(LoggingMessageBundle.LOGBACK_STATE_SETTING_LOG_LEVEL, logger.getName(),
						currentLevel.toString(), desiredLevel.toString()));
		logger.setLevel(desiredLevel);
		return currentLevel.toString();
	}

	/**
	 * Reset log level back to level inherited from closest ancestor
	 * by setting it to null. The root logger is reset to INFO instead.
	 *
	 * @param loggerName
	 * @return array containing the former effective logging level and new effective logging level.
	 */
	String[] resetLogLevel(String loggerName) {
		assert loggerName != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "loggerName");
		Logger logger = logbackContext.getLogger(loggerName);
		Level formerLevel = logger.getLevel();
		Level formerEffectiveLevel = logger.getEffectiveLevel();
		// A logger with no explicit level is left unchanged, and both returned values are then
		// equal.
		if (formerLevel != null) {
			// Logback refuses a null level on the root logger, so root is reset to INFO instead of
			// being cleared.
			if (logger.getName().equals(Logger.ROOT_LOGGER_NAME)) {
				logger.setLevel(Level.INFO);
			} else {
				logger.setLevel(null);
			}
			logger.info(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_RESETTING_LOG_LEVEL, logger.getName(), formerLevel,
							logger.getEffectiveLevel().toString()));
		}
		return new String[] {formerEffectiveLevel.toString(), logger.getEffectiveLevel().toString()};
	}

	/**
	 * Get currently active user-defined logging configuration for engine.
	 *
	 * @return current logback configuration (empty string if no configuration)
	 */
	static String getCurrentLogbackConfig(Path logbackConfigFolder, String fileNamePrefix) throws LoggingException {
		assert logbackConfigFolder != null : MessageFormat
				.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackConfigFolder");
		assert fileNamePrefix != null : MessageFormat
				.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "fileNamePrefix");

		Path groovyFile = getCurrentGroovyLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
		Path xmlFile = getCurrentXMLLogbackConfigFile(logbackConfigFolder, fileNamePrefix);

		Path readFile;
		// If both current files exist, the Groovy one wins. setAdminLogbackConfig removes the
		// other format, so normally only one of them exists.
		if (Files.exists(groovyFile)) {
			readFile = groovyFile;
		} else if (Files.exists(xmlFile)) {
			readFile = xmlFile;
		} else {
			// An empty string means no user-defined configuration is currently active.
			return "";
		}

		try {
			try (Reader r = Files.newBufferedReader(readFile);
					StringWriter sw = new StringWriter()) {
				int n = 0;
				char[] buf = new char[8192];
				while ((n = r.read(buf, 0, buf.length)) > 0) {
					sw.write(buf, 0, n);
				}
				sw.flush();
				return sw.toString();
			}
		} catch (IOException e) {
			throw new LoggingException(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_READ_ERROR,
							MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INTERNAL_CONFIG_FILE_DESC,
									readFile)), e);
		}
	}

	/**
	 * Reset user-defined logging configuration for engine.
	 *
	 * @throws LoggingException if fails to reset user-defined logging configuration for engine
	 */
	static void resetAdminLogbackConfig(Path logbackConfigFolder, String fileNamePrefix) throws LoggingException {
		assert logbackConfigFolder != null : MessageFormat
				.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackConfigFolder");
		assert fileNamePrefix != null : MessageFormat
				.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "fileNamePrefix");

		Path adminGroovyFile = getAdminGroovyLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
		try {
			Files.deleteIfExists(adminGroovyFile);
		} catch (IOException e) {
			throw new LoggingException(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR,
							MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_DESC,
									adminGroovyFile)), e);
		}
		Path adminXMLFile = getAdminXMLLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
		try {
			Files.deleteIfExists(adminXMLFile);
		} catch (IOException e) {
			throw new LoggingException(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR,
							MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_DESC,
									adminXMLFile)), e);
		}
		Path currentGroovyFile = getCurrentGroovyLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
		try {
			Files.deleteIfExists(currentGroovyFile);
		} catch (IOException e) {
			Exception e2 = new LoggingException(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR,
							MessageFormat
									.format(LoggingMessageBundle.LOGBACK_STATE_INTERNAL_CONFIG_FILE_DESC,
											currentGroovyFile)), e);
			// Failing to remove a current file is only reported. Failing to remove an admin file
			// is thrown, since a stale admin file would be picked up again by the next init.
			LoggingHelpers.internalError(LoggingHelpers.throwableToString(e2, true, null));
		}
		Path currentXMLFile = getCurrentXMLLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
		try {
			Files.deleteIfExists(currentXMLFile);
		} catch (IOException e) {
			Exception e2 = new LoggingException(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR,
							MessageFormat
									.format(LoggingMessageBundle.LOGBACK_STATE_INTERNAL_CONFIG_FILE_DESC, currentXMLFile)),
					e);
			LoggingHelpers.internalError(LoggingHelpers.throwableToString(e2, true, null));
		}
	}

	/**
	 * Sets admin-defined logging configuration for engine, ovewrites user-defined logback configuration file.
	 *
	 * @param fileNamePrefix
	 * @param adminConfigStr
	 * @throws LoggingException if fails to set admin-defined logging configuration for engine
	 */
	static void setAdminLogbackConfig(Path logbackConfigFolder, String fileNamePrefix,
			String adminConfigStr, String configFormat) throws
			LoggingException {
		assert logbackConfigFolder != null : MessageFormat
				.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackConfigFolder");
		assert fileNamePrefix != null : MessageFormat
				.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "fileNamePrefix");
		assert adminConfigStr != null : MessageFormat
				.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "adminConfigStr");

		Path adminLogbackConfigFile;
		Path currentLogbackConfigFile;

		// files of the other format, removed once the new configuration is in place
		Path removeAdminLogbackConfigFile;
		Path removeCurrentLogbackConfigFile;

		if (configFormat == null || configFormat.equalsIgnoreCase(FORMAT_XML)) {
			adminLogbackConfigFile = getAdminXMLLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
			currentLogbackConfigFile = getCurrentXMLLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
			removeAdminLogbackConfigFile = getAdminGroovyLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
			removeCurrentLogbackConfigFile = getCurrentGroovyLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
		} else if (configFormat.equalsIgnoreCase(FORMAT_GROOVY)) {
			adminLogbackConfigFile = getAdminGroovyLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
			currentLogbackConfigFile = getCurrentGroovyLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
			removeAdminLogbackConfigFile = getAdminXMLLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
			removeCurrentLogbackConfigFile = getCurrentXMLLogbackConfigFile(logbackConfigFolder, fileNamePrefix);
		} else {
			throw new LoggingException(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_CONFIG_TYPE, configFormat));
		}

		Path tempConfigFile = null;
		try {
			// The temp file is created in the target folder so the move below stays on one file
			// system and can be atomic.
			tempConfigFile = Files.createTempFile(logbackConfigFolder, null, null);

			byte[] configBytes = adminConfigStr.getBytes(Charset.forName("UTF-8"));

			try (final OutputStream os = Files.newOutputStream(tempConfigFile)) {
				os.write(configBytes);
			}
			// try to move file atomically first
			try {
				// If the atomic move fails for any reason, the fallback replaces the target
				// without atomicity.
				Files.move(tempConfigFile, adminLogbackConfigFile, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException ignore) {
				Files.move(tempConfigFile, adminLogbackConfigFile, StandardCopyOption.REPLACE_EXISTING);
			}

			// The current copy is refreshed right away, so getCurrentLogbackConfig reflects the
			// new configuration before any reinit.
			Files.copy(adminLogbackConfigFile, currentLogbackConfigFile,
					StandardCopyOption.REPLACE_EXISTING);

			// cleanup files not in use
			try {
				// The files of the other format are removed only after the new one is in place. A
				// removal failure is reported but does not fail the call.
				Files.deleteIfExists(removeAdminLogbackConfigFile);
			} catch (IOException e) {
				Exception e2 = new LoggingException(MessageFormat
						.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR,
								MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_DESC,
										removeAdminLogbackConfigFile)), e);
				LoggingHelpers.internalError(LoggingHelpers.throwableToString(e2, true, null));
			}
			try {
				Files.deleteIfExists(removeCurrentLogbackConfigFile);
			} catch (IOException e) {
				Exception e2 = new LoggingException(MessageFormat
						.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR,
								MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INTERNAL_CONFIG_FILE_DESC,
										removeCurrentLogbackConfigFile)), e);
				LoggingHelpers.internalError(LoggingHelpers.throwableToString(e2, true, null));
			}
		} catch (IOException e) {
			// The temp file is removed on any failure. If the move already succeeded,
			// deleteIfExists finds nothing to delete.
			if (tempConfigFile != null) {
				try {
					Files.deleteIfExists(tempConfigFile);
				} catch (IOException e2) {
					Exception e3 = new LoggingException(MessageFormat
							.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR,
									MessageFormat.
											format(LoggingMessageBundle.LOGBACK_STATE_INTERNAL_CONFIG_FILE_DESC,
													tempConfigFile)), e2);
					LoggingHelpers.internalError(LoggingHelpers.throwableToString(e3, true, null));
				}
			}
			throw new LoggingException(MessageFormat
					.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_WRITE_ERROR,
							MessageFormat
									.format(LoggingMessageBundle.LOGBACK_STATE_ADMIN_CONFIG_FILE_DESC,
											adminLogbackConfigFile)), e);
		}
	}

	private static Path getAdminGroovyLogbackConfigFile(Path logbackConfigFolder, String fileNamePrefix) {
		return logbackConfigFolder.resolve(fileNamePrefix + ADMIN_LOGBACK_FILE_SUFFIX + ".groovy");
	}

	private static Path getAdminXMLLogbackConfigFile(Path logbackConfigFolder, String fileNamePrefix) {
		return logbackConfigFolder.resolve(fileNamePrefix + ADMIN_LOGBACK_FILE_SUFFIX + ".xml");
	}

	private static Path getCurrentGroovyLogbackConfigFile(Path logbackConfigFolder, String fileNamePrefix) {
		return logbackConfigFolder.resolve(fileNamePrefix + CURRENT_LOGBACK_FILE_SUFFIX + ".groovy");
	}

	private static Path getCurrentXMLLogbackConfigFile(Path logbackConfigFolder, String fileNamePrefix) {
		return logbackConfigFolder.resolve(fileNamePrefix + CURRENT_LOGBACK_FILE_SUFFIX + ".xml");
	}

	/**
	 * Convert String representation of desired logging level (a logback level name
	 * or a legacy numeric level from -2 to 3) into a logback level.
	 *
	 * @param levelStr
	 * @return logback level
	 * @throws LoggingException upon bad logging level supplied
	 */
	private Level stringToLevel(String levelStr) throws LoggingException {
		Level level;
		Level logbackLevel = Level.toLevel(levelStr);
		// Level.toLevel returns DEBUG for text it does not recognize, so DEBUG without a "DEBUG"
		// input, in any case, means the legacy numbers are tried. For example, "3" gives TRACE, "1"
		// and "2" both give DEBUG, and "7" or "abc" throw.
		if (logbackLevel.equals(Level.DEBUG) && !(levelStr.equalsIgnoreCase(Level.DEBUG.toString()))) {
			// Level.toLevel returns DEBUG for unknown input, so try the legacy numeric levels
			try {
				int val = Integer.parseInt(levelStr);
				switch (val) {
					case -2:
						level = Level.ERROR;
						break;
					case -1:
						level = Level.WARN;
						break;
					case 0:
						level = Level.INFO;
						break;
					case 1:
						level = Level.DEBUG;
						break;
					case 2:
						level = Level.DEBUG;
						break;
					case 3:
						level = Level.TRACE;
						break;
					default:
						throw new LoggingException(
								MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_LOG_LEVEL, levelStr));
				}
			} catch (NumberFormatException ex) {
				throw new LoggingException(
						MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_LOG_LEVEL, levelStr));
			}
		} else {
			level = logbackLevel;
		}
		return level;
	}

	/**
	 * The default root log level is INFO so that only logging levels of INFO and above make it through
	 * the root logger.
	 *
	 * @return default root log level.
	 */
	protected Level getDefaultRootLogLevel() {
		return Level.INFO;
	}

	private class LogbackContextListener implements LoggerContextListener {

		private final LoggerContext logbackContext;

		LogbackContextListener(LoggerContext logbackContext) {
			this.logbackContext = logbackContext;
		}

		@Override
		public boolean isResetResistant() {
			// Being reset resistant keeps this listener registered across logbackContext.reset().
			// That way onReset can reapply the root level, the context properties and the pattern
			// converters after every reset.
			return true;
		}

		@Override
		public void onStart(LoggerContext context) {
			// nothing to do
		}

		@Override
		public void onReset(LoggerContext context) {
			// Runs on every reset, including reloads, and happens before any configuration is
			// parsed. The root level set here is therefore only a starting value that a
			// configuration file may replace.
			logbackContext.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(getLegacyRootLogLevel());
			// Stored on the context so that ${...} references in a configuration still resolve to
			// these values. This matters because getDefaultLogbackContext restores the system
			// properties after initialization.
			context.putProperty(LOG_DIRECTORY_SVAR, logDirectory.toString());
			context.putProperty(LOG_FILE_NAME_PREFIX_SVAR, uniqueNamePrefix);

			// register our pattern converters alongside any existing ones
			@SuppressWarnings("unchecked") Map<String, String> ruleRegistry =
					(Map<String, String>)context.getObject(CoreConstants.PATTERN_RULE_REGISTRY);
			// The registry may be missing after a reset. Entries already present are kept; the
			// three converters below are added or overwritten.
			if (ruleRegistry == null) {
				ruleRegistry = new HashMap<String, String>();
				context.putObject(CoreConstants.PATTERN_RULE_REGISTRY, ruleRegistry);
			}

			ruleRegistry.put(TransactionConverter.CONVERSION_WORD, TransactionConverter.class.getName());
			ruleRegistry.put(ProcessConverter.CONVERSION_WORD, ProcessConverter.class.getName());
			ruleRegistry.put(MicrosecondsConverter.CONVERSION_WORD, MicrosecondsConverter.class.getName());
		}

		@Override
		public void onStop(LoggerContext context) {
			// nothing to do
		}

		@Override
		public void onLevelChange(Logger logger, Level newLevel) {
			// nothing to do
		}

		/**
		 * Root logger log level:
		 * - if LEGACY_SB_LOG_LEVEL_SYS_PROP is set then use that (INFO if it is invalid)
		 * - otherwise use getDefaultRootLogLevel()
		 */
		private Level getLegacyRootLogLevel() {
			String streamBaseLogLevelStr = System.getProperty(LEGACY_SB_LOG_LEVEL_SYS_PROP);
			if (streamBaseLogLevelStr == null) {
				return getDefaultRootLogLevel();
			}
			try {
				return stringToLevel(streamBaseLogLevelStr);
			} catch (LoggingException e) {
				addWarnStatus(logbackContext, MessageFormat
						.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_LEGACY_LEVEL_PROPERTY,
								LEGACY_SB_LOG_LEVEL_SYS_PROP, streamBaseLogLevelStr));
				// An invalid legacy property falls back to INFO, not to getDefaultRootLogLevel().
				return Level.INFO;
			}
		}
	}

	/**
	 * Pairs a configuration URL with the human-readable description used in status messages.
	 */
	private class UserLogbackConfigDesc {

		private final URL url;
		private final String desc;

		private UserLogbackConfigDesc(URL url, String desc) {
			this.url = url;
			this.desc = desc;
		}

		private String getDesc() {return desc;}

		private URL getURL() {return url;}
	}
}
