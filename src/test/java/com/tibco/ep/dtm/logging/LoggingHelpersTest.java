/*
 * Tests LoggingHelpers. Its logging methods flatten a cause chain into one message and attach the
 * stack trace only at TRACE or for unexpected failures. throwableToString and toStandardError
 * write chains as text. The i18n assertions match "{n}" placeholders against text. events attaches
 * a ListAppender to the root logger, so every event the helpers log can be checked in order.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.tibco.ep.dtm.logging.LoggingCategories.DTM;

public class LoggingHelpersTest extends LoggingTestSupport {

	private static final String SEP = System.lineSeparator();

	/**
	 * A LoggingException with an IOException cause, shared by the tests.
	 */
	private final LoggingException failure = new LoggingException("load failed", new IOException("disk"));

	private List<ILoggingEvent> events() {
		LoggingManager.initLogging();
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
		// The appender's live list, which fills as events are logged.
		return appender.list;
	}

	@Test
	public void helpersLogTheCauseChainToTheirLoggers() {
		List<ILoggingEvent> events = events();
		LoggingHelpers.error(LoggerFactory.getLogger("com.example.app"), failure);
		LoggingHelpers.audit(failure);
		LoggingHelpers.internalError("broken");

		// The cause is folded into the message and no throwable is attached.
		assertEquals("load failed: java.io.IOException: disk", events.get(0).getFormattedMessage());
		assertNull(events.get(0).getThrowableProxy());
		assertEquals(DTM.Audit.toString(), events.get(1).getLoggerName());
		assertEquals(DTM.InternalError.toString(), events.get(2).getLoggerName());
		assertEquals("Internal error: broken", events.get(2).getFormattedMessage());
		// With true, each cause goes on its own line, indented two spaces after "Caused by", and
		// every line ends with the separator; with false, only the top message is given.
		assertEquals("load failed" + SEP + "  Caused by: java.io.IOException: disk" + SEP,
				LoggingHelpers.throwableToString(failure, true, ""));
		assertEquals("load failed", LoggingHelpers.throwableToString(failure, false, null));
	}

	@Test
	public void stackTracesGoWithTraceLevelOrUnexpectedFailures() {
		List<ILoggingEvent> events = events();
		org.slf4j.Logger logger = LoggerFactory.getLogger("com.example.app");
		// An unexpected cause (IllegalStateException) attaches the stack trace even at WARN.
		LoggingHelpers.warn(logger, new LoggingException("wrapped", new IllegalStateException("bug")));
		LoggingHelpers.internalError(new AssertionError("fatal"));
		// The first debug is below the logger's level and adds no event; once the logger is at
		// TRACE, the second debug logs with its stack trace, giving 3 events.
		LoggingHelpers.debug(logger, failure);
		((Logger) logger).setLevel(Level.TRACE);
		LoggingHelpers.debug(logger, failure);

		assertEquals(3, events.size());
		assertEquals("wrapped: java.lang.IllegalStateException: bug", events.get(0).getFormattedMessage());
		for (ILoggingEvent event : events) {
			assertNotNull(event.getFormattedMessage(), event.getThrowableProxy());
		}
	}

	@Test
	public void standardErrorGetsIndentedChainAndStackTraceOfFatalErrors() {
		captureConsole();
		// A LoggingException prints as an indented chain, while an IllegalStateException prints
		// its full stack trace with "\tat" frames.
		LoggingHelpers.toStandardError(failure);
		assertEquals("load failed" + SEP + "  Caused by: java.io.IOException: disk" + SEP, err());
		LoggingHelpers.toStandardError(new IllegalStateException("bug"));
		assertTrue(err(), err().contains("\tat " + getClass().getName()));
	}

	@Test
	public void i18nAssertionsMatchPlaceholders() {
		// Each placeholder matches any text, even empty, but the literal quotes must be there.
		// assertMatches needs the whole text, while assertContains allows text around it.
		String message = "Logger \"{0}\" has level {1}";
		LoggingHelpers.assertMatchesI18NMessage(message, "Logger \"\" has level INFO");
		LoggingHelpers.assertContainsI18NMessage(message, "before Logger \"a.b\" has level INFO after");
		try {
			LoggingHelpers.assertMatchesI18NMessage(message, "before Logger \"a.b\" has level INFO");
			fail("partial match accepted");
		} catch (AssertionError expected) {
			assertTrue(expected.getMessage().startsWith("wrong message text"));
		}
		try {
			LoggingHelpers.assertContainsI18NMessage(message, "Logger a.b has level INFO");
			fail("missing quotes accepted");
		} catch (AssertionError expected) {
			assertTrue(expected.getMessage().startsWith("wrong message text"));
		}
	}
}
