/*
 * Holds the logging package's message texts as public static String fields, one per key, all
 * filled by the MessageBundle initialization in the static block. Callers such as LoggingManager
 * use these fields as MessageFormat patterns and supply arguments such as a parameter name or an
 * engine name.
 */
package com.tibco.ep.dtm.logging;

public class LoggingMessageBundle extends MessageBundle
{
    /**
     * Java runs this block once, when the class is first initialized, so the first read of any
     * field below runs it before the value is returned. The fields have no initializers and are
     * not final, so any value they hold comes from this call.
     */
    static
    {
        MessageBundle.initializeMessages(LoggingMessageBundle.class);
    }
    
    public static String DEPLOY_LOG_EVENT_INVALID_INPUT;
    public static String DOCKER_CONSOLE_APPENDER_INVALID_TARGET;
    public static String INVERSE_THRESHOLD_FILTER_INVALID_LEVEL;
    public static String LOGGING_NONE;
    /**
     * Used as the message of the null-check assertions across the package, with the checked
     * parameter's name, such as "loggerName", as its only argument.
     */
    public static String LOGGING_NULL_VALUE;
    public static String LOGGING_UNKNOWN;

    public static String LOGGING_HELPERS_EXCEPTION_CAUSED_BY;
    public static String LOGGING_HELPERS_INTERNAL_ERROR;

    public static String LOGBACK_STATE_ADMIN_CONFIG_FILE_DESC;
    public static String LOGBACK_STATE_ADMIN_CONFIG_FILE_READ_ERROR;
    public static String LOGBACK_STATE_ADMIN_CONFIG_FILE_REMOVE_ERROR;
    public static String LOGBACK_STATE_ADMIN_CONFIG_FILE_WRITE_ERROR;
    public static String LOGBACK_STATE_CLASSPATH_RESOURCE_DESC;
    public static String LOGBACK_STATE_FAILED_USING_DEFAULT_CONFIG;
    public static String LOGBACK_STATE_GROOVY_UNAVAILABLE;
    public static String LOGBACK_STATE_INTERNAL_CONFIG_FILE_DESC;
    public static String LOGBACK_STATE_INVALID_CONFIG_FILE;
    public static String LOGBACK_STATE_INVALID_CONFIG_TYPE;
    public static String LOGBACK_STATE_INVALID_FOLDER;
    public static String LOGBACK_STATE_INVALID_LEGACY_LEVEL_PROPERTY;
    public static String LOGBACK_STATE_INVALID_LOG_LEVEL;
    public static String LOGBACK_STATE_LISTENING_FOR_CHANGES;
    public static String LOGBACK_STATE_NO_LOGBACK_BINDING;
    public static String LOGBACK_STATE_NO_USER_DEFINED_CONFIG;
    public static String LOGBACK_STATE_OUTPUT_REDIRECT_DISABLED;
    public static String LOGBACK_STATE_READ_ONLY_LOGGER;
    public static String LOGBACK_STATE_RELOADED_ON_CHANGE;
    public static String LOGBACK_STATE_RESET;
    public static String LOGBACK_STATE_RESETTING_LOG_LEVEL;
    public static String LOGBACK_STATE_SET;
    public static String LOGBACK_STATE_SETTING_LOG_LEVEL;
    public static String LOGBACK_STATE_SYSTEM_PROPERTY_CLASSPATH_RESOURCE_DESC;
    public static String LOGBACK_STATE_SYSTEM_PROPERTY_FILE_DESC;
    public static String LOGBACK_STATE_SYSTEM_PROPERTY_URL_DESC;
    public static String LOGBACK_STATE_TEST_ERROR;
    public static String LOGBACK_STATE_URL_OPEN_ERROR;
    public static String LOGBACK_STATE_USING_USER_DEFINED_CONFIG;

    /**
     * Formatted with "System.out" or "System.err" when LoggingManager.init finds that stream is
     * already a LoggingOutputStream before it swaps in a replacement.
     */
    public static String LOGGING_MANAGER_BAD_CONSOLE_STREAM;
	/**
	 * Formatted with the engine name that getLogbackStateForEngine could not match to the local
	 * engine or to any entry in its engine map.
	 */
	public static String LOGGING_MANAGER_NO_SUCH_ENGINE;

    public static String MESSAGE_BUNDLE_DUPLICATE_CODES;
    public static String MESSAGE_BUNDLE_ILLEGAL_ACCESS;
    public static String MESSAGE_BUNDLE_INVALID_CLASS;
    public static String MESSAGE_BUNDLE_INVALID_CODES;
    public static String MESSAGE_BUNDLE_INVALID_KEY;
    public static String MESSAGE_BUNDLE_INVALID_RANGE_PATTERN;
    public static String MESSAGE_BUNDLE_MISSING_BUNDLE;
    public static String MESSAGE_BUNDLE_MISSING_CAUSES;
    public static String MESSAGE_BUNDLE_MISSING_CODE_META_DATA;
    public static String MESSAGE_BUNDLE_MISSING_KEYS;
    public static String MESSAGE_BUNDLE_MISSING_MEMBERS;
    public static String MESSAGE_BUNDLE_MISSING_REMEDIATIONS;

    public static String NATIVE_EVENT_LOGGER_INVALID_FIELD_NAME;

    public static String SB_DUPLICATE_FILTER_INVALID_COUNT;
    public static String SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES;
}
