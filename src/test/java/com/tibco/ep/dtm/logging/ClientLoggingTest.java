/*
 * Checks client logging, where no engine properties are set. By default INFO is dropped, WARN goes
 * to standard output and ERROR goes to standard error. When no console appender would show the
 * configuration lookup's status lines, those lines are echoed to standard error with their level.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLoggingTest extends LoggingTestSupport {

	/**
	 * Matches the line prefix: date, a time with six fraction digits (microseconds), a zone
	 * offset, then "[process:thread]" for the main thread.
	 */
	private static final String LINE_START = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{6}[-+]\\d{4} \\["
			+ ProcessConverter.PROCESS_ID + ":main\\] ";

	@Test
	public void clientLogsWarningsToOutputAndErrorsToErrorStream() {
		captureConsole();
		LoggingManager.initLogging();
		Logger logger = LoggerFactory.getLogger("com.example.app");
		logger.info("not shown");
		logger.warn("a warning {}", 42);
		logger.error("an error");

		// matches needs the whole captured text, so standard output must hold exactly this one
		// line.
		assertTrue(out(), out().matches(LINE_START + "WARN  com.example.app: a warning 42\\R"));
		assertTrue(err(), err().matches(LINE_START + "ERROR com.example.app: an error\\R"));

		LoggingManager.deinitLogging();
		assertNull(LoggingManager.getManager());
	}

	@Test
	public void statusLinesAreEchoedWithTheirLevelWhenNoConsoleAppenderReachesThem() throws Exception {
		captureConsole();
		// A folder is not a readable file, so lookup warns and moves on to the class path
		// logback.xml.
		System.setProperty(CONFIG_PROPERTY, tmp.newFolder().toString());
		write(classPathFolder().resolve("logback.xml"), fileConfig(tmp.getRoot().toPath().resolve("app.log"), ""));
		LoggingManager.initLogging();

		// (?s) lets ".*" cross line ends, so the WARN line must come before the INFO line.
		assertTrue(err(), err().matches("(?s)WARN: file .* from system property " + CONFIG_PROPERTY
				+ " is not a readable file\\R.*INFO: Using class path resource logback.xml \\(file:.*"));
		assertFalse(err(), err().contains("ERROR:"));
		assertEquals("", out());
	}
}
