package com.tibco.ep.dtm.logging;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.tibco.ep.dtm.logging.LoggingCategories.DTM;

public class LoggingHelpers {

	private static final String AUDIT_LOGGER_CATEGORY = DTM.Audit.toString();
	private static final String INTERNAL_ERROR_LOGGER_CATEGORY = DTM.InternalError.toString();
	private static final String HOCON_EXCEPTION_CLASS ="com.typesafe.config.ConfigException";
	private static final String JAVA_EXCEPTION_PREFIX = "java.";
	private static final String JAVAX_EXCEPTION_PREFIX = "javax.";
	private static final String INLINE_SEPARATOR = ": ";
	
	/**
	 * The message chain is logged only when ERROR is enabled. The stack trace is added according
	 * to isLogStackTraceAllowed.
	 */
	public static void error(Logger logger, Throwable t) {
		if (logger.isErrorEnabled()) {
			String msg = throwableToString(t,true,null);
			if (isLogStackTraceAllowed(logger,t))
				logger.error(msg,t);
			else
				logger.error(msg);
		}
	}
	
	public static void warn(Logger logger, Throwable t) {
		if (logger.isWarnEnabled()) {
			String msg = throwableToString(t,true,null);
			if (isLogStackTraceAllowed(logger,t))
				logger.warn(msg,t);
			else
				logger.warn(msg);
		}
	}
	
	public static void debug(Logger logger, Throwable t) {
		if (logger.isDebugEnabled()) {
			String msg = throwableToString(t,true,null);
			if (isLogStackTraceAllowed(logger,t))
				logger.debug(msg,t);
			else
				logger.debug(msg);
		}
	}
	
	/**
	 * An indent of "" puts each throwable on its own line, and each cause is indented two more
	 * spaces.
	 */
	public static void toStandardError(Throwable t) {
		String msg = throwableToString(t,true,"");
		System.err.print(msg); // $NON-NLS$
		if (chainContainsFatalError(t))
			t.printStackTrace(System.err);
	}
	
	public static void audit(Throwable t) {
		error(LoggerFactory.getLogger(AUDIT_LOGGER_CATEGORY), t);
	}
	
	public static void audit(String s) {
		LoggerFactory.getLogger(AUDIT_LOGGER_CATEGORY).info(s);
	}
	
	public static void internalError(Throwable t) {
		Logger l = LoggerFactory.getLogger(INTERNAL_ERROR_LOGGER_CATEGORY);
		if (l.isErrorEnabled()) {
			String msg = LoggingMessageBundle.LOGGING_HELPERS_INTERNAL_ERROR+throwableToString(t, true, null);
			if (isLogStackTraceAllowed(l,t))
				l.error(msg,t);
			else
				l.error(msg);
		}
	}
	
	public static void internalError(String s) {
		LoggerFactory.getLogger(INTERNAL_ERROR_LOGGER_CATEGORY).error(LoggingMessageBundle.LOGGING_HELPERS_INTERNAL_ERROR+s);
	}
	
	/**
	 * The stack trace is shown when TRACE is enabled for the logger, or when the cause chain holds
	 * an Error or an unexpected RuntimeException. Otherwise only messages are logged.
	 */
	private static boolean isLogStackTraceAllowed(Logger logger,Throwable t) {
		return (logger.isTraceEnabled() || chainContainsFatalError(t));
	}

	private static boolean chainContainsFatalError(Throwable t) {
		Throwable previous = null;
		// The walk stops at the end of the chain, or when a cause refers back to the throwable
		// just checked.
		while (previous != t && t != null) {
			// Configuration errors are subclasses of the configuration library's exception class.
			Class<?> c = t.getClass();
			while (c != null && !c.getName().equals(HOCON_EXCEPTION_CLASS)) c = c.getSuperclass();
			if (
					((t instanceof RuntimeException) && c == null) || // Configuration errors is the only RuntimeException we like to see.
					(t instanceof Error)
			) return true;
			previous = t; t = t.getCause();
		}
		return false;
	}

	/**
	 * With a null indent the chain is inline: a custom "load failed" caused by IOException("disk")
	 * gives "load failed: java.io.IOException: disk". With a non-null indent each message ends its
	 * own line, and causes are indented with the caused-by prefix.
	 */
	public static String throwableToString(Throwable t,boolean includeCauses,String indentLevel) {

		StringBuilder sb = new StringBuilder();
		return appendThrowableMessage(sb,t,includeCauses,indentLevel,false).toString();

	}

	private static StringBuilder appendThrowableMessage(StringBuilder sb, Throwable t,boolean includeCauses, String indentLevel, boolean isCause) {

		String msg = t.getLocalizedMessage();
		/*
		 * If we didn't get a meaningful message, or the exception comes from
		 * the Java platform, use the standard toString().
		 */
		if (msg == null || t.getClass().getName().startsWith(JAVA_EXCEPTION_PREFIX) || t.getClass().getName().startsWith(JAVAX_EXCEPTION_PREFIX)) {
			msg = t.toString();
		}

		String newIndentLevel;

		// An empty message adds nothing, and its cause keeps the same indent.
		if (msg.length() > 0) {
			if (indentLevel != null) {
				sb.append(indentLevel);
				if (isCause)
					sb.append(LoggingMessageBundle.LOGGING_HELPERS_EXCEPTION_CAUSED_BY);
			} else {
				// The separator is added only after earlier text, so the first message has no
				// leading ": ".
				if (sb.length() > 0)
					sb.append(INLINE_SEPARATOR);
			}
			sb.append(msg);
			if (indentLevel != null) {
				sb.append(String.format("%n")); // $NON-NLS$
				newIndentLevel = indentLevel + "  "; // $NON-NLS$
			}
			else
				newIndentLevel = indentLevel;
		} else {
			newIndentLevel = indentLevel;
		}

		if (includeCauses) {
			Throwable cause = t.getCause();
			if (cause != null && cause != t) {
				appendThrowableMessage(sb,cause,includeCauses,newIndentLevel,true);
			}
		}
		return sb;

	}

	/**
	 * This method asserts that a string matches a message
	 * if and only if the text in the message matches the whole
	 * of the given string.  Substitutable parameters in the message
	 * should appear wherever patterns appear in the string.
	 */
	public static void assertMatchesI18NMessage(String message, String haveString) {
		// A quoted run of placeholders becomes ".*", which may be empty, and a bare {1} or
		// {0,number} becomes ".+". 'Logger "{0}" has {1}' becomes 'Logger ".*" has .+'. Other
		// regex characters in the message are not escaped.
		String regexp = message.replaceAll("\"(\\{\\d+(,.+)?\\})+\"", "\".*\"").replaceAll("(\\{\\d+(,.+)?\\})+", ".+");
		if (!Pattern.compile(regexp).matcher(haveString).matches()) {
			throw new AssertionError(MessageFormat.format("wrong message text, \"{0}\" does not match desired \"{1}\"", regexp, haveString));
		}
	}
	
	/**
	 * This method asserts that a string contains a message
	 * if and only if the text in the message matches
	 * some of the given string.  Substitutable parameters in the message
	 * should appear wherever patterns appear in the string.
	 */
	public static void assertContainsI18NMessage(String message, String haveString) {
		String regexp = message.replaceAll("\"(\\{\\d+(,.+)?\\})+\"", "\".*\"").replaceAll("(\\{\\d+(,.+)?\\})+", ".+");
		// find() succeeds on a match anywhere in haveString, where the method above needs the
		// whole string to match.
		if (!Pattern.compile(regexp).matcher(haveString).find()) {
			throw new AssertionError(MessageFormat.format("wrong message text, \"{0}\" does not contain desired \"{1}\"", regexp, haveString));
		}
	}
	
	private LoggingHelpers() { }
}
