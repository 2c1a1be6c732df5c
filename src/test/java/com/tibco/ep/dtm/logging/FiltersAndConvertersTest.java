/*
 * Tests the duplicate-message filter, InverseThresholdFilter and the process, microsecond and
 * transaction converters inside real configurations. It also checks directly how the filters
 * handle invalid settings. configure writes a file configuration with extra XML, starts logging
 * and returns the logger whose output is read back from log.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;

public class FiltersAndConvertersTest extends LoggingTestSupport {

	private Path log;

	private Logger configure(String extra) throws Exception {
		log = tmp.getRoot().toPath().resolve("app.log");
		useConfig("conf.xml", fileConfig(log, extra));
		LoggingManager.initLogging();
		return LoggerFactory.getLogger("com.example.app");
	}

	/**
	 * With limit -1, split keeps trailing empty parts, so the piece count minus one is the number
	 * of occurrences; "a x a" split on "a" gives 3 pieces, so 2.
	 */
	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void duplicatesAreSuppressedAndSummarizedAtTheirLevel() throws Exception {
		Logger logger = configure("");
		// Fifteen calls share the format "same {}" and count as duplicates even though their
		// arguments differ.
		for (int i = 0; i < 15; i++) {
			logger.warn("same {}", i);
		}
		logger.info("different");

		String text = read(log);
		assertEquals(text, 10, count(text, "WARN  com.example.app: same "));
		// Ten lines pass. The summary of the other 5 comes when a different message arrives, at
		// the duplicates' level, quoting the first one's text "same 0".
		assertTrue(text, text.endsWith("WARN  com.example.app: Suppressed 5 repetitions after 10 of: same 0"
				+ System.lineSeparator() + "INFO  com.example.app: different" + System.lineSeparator()));
	}

	@Test
	public void configuredDuplicateFilterReplacesTheDefaultAndLowCountsAreRefused() throws Exception {
		// The configured filter takes the default's place. With 3 allowed repetitions, six calls
		// give the first line plus three repeats, so 4 lines, and 2 are summarized.
		Logger logger = configure("<turboFilter class=\"" + SBDuplicateMessageFilter.class.getName()
				+ "\"><allowedRepetitions>3</allowedRepetitions></turboFilter>");
		for (int i = 0; i < 6; i++) {
			logger.info("again");
		}
		logger.info("next");
		assertEquals(read(log), 4, count(read(log), "app: again"));
		assertTrue(read(log), read(log).contains("Suppressed 2 repetitions after 4 of: again"));

		SBDuplicateMessageFilter filter = new SBDuplicateMessageFilter();
		LoggerContext context = new LoggerContext();
		filter.setContext(context);
		// A count of 2 is refused: the filter reports 5 and a WARN status names the 2.
		filter.setAllowedRepetitions(2);
		assertEquals(5, filter.getAllowedRepetitions());
		Status warning = context.getStatusManager().getCopyOfStatusList().get(0);
		assertEquals(Status.WARN, warning.getLevel());
		assertTrue(warning.getMessage(), warning.getMessage().contains("2"));
	}

	@Test
	public void inverseThresholdFilterAndConvertersWorkInAConfiguration() throws Exception {
		// Appender G keeps only events below WARN, and its pattern uses the process, usecs and
		// transaction converters.
		String filtered = "<appender name=\"G\" class=\"ch.qos.logback.core.FileAppender\"><file>"
				+ tmp.getRoot().toPath().resolve("low.log") + "</file><filter class=\"" + InverseThresholdFilter.class.getName()
				+ "\"><level>WARN</level></filter><encoder><pattern>%process|%usecs|%transaction %msg%n</pattern></encoder></appender>"
				+ "<logger name=\"com.example\"><appender-ref ref=\"G\"/></logger>";
		Logger logger = configure(filtered);
		logger.info("low");
		logger.warn("high");
		// White-box mode makes the converter print whiteBoxTXID. The finally block switches it off
		// so later tests see real values.
		TransactionConverter.setWhiteBoxTesting(true);
		try {
			TransactionConverter.whiteBoxTXID = "tx-7";
			logger.info("in a transaction");
		} finally {
			TransactionConverter.whiteBoxTXID = null;
			TransactionConverter.setWhiteBoxTesting(false);
		}

		String low = read(tmp.getRoot().toPath().resolve("low.log"));
		// The six-digit microsecond field ends in 000 for these events.
		String lineStart = ProcessConverter.PROCESS_ID + "\\|\\d{3}000\\|";
		// Outside a transaction the converter prints "none", and the WARN event is filtered out.
		assertTrue(low, low.matches(lineStart + "none low\\R" + lineStart + "tx-7 in a transaction\\R"));
		// A bare SBLoggingEvent gives "unavailable".
		assertEquals("unavailable", new TransactionConverter().convert(new SBLoggingEvent()));
	}

	@Test
	public void inverseThresholdFilterKeepsItsLevelOnInvalidNames() {
		InverseThresholdFilter filter = new InverseThresholdFilter();
		LoggerContext context = new LoggerContext();
		filter.setContext(context);
		filter.setLevel("INFO");
		// An invalid level name leaves the earlier INFO in place and adds exactly one WARN status.
		filter.setLevel("loud");
		assertEquals(Level.INFO, filter.getLevel());
		assertEquals(1, context.getStatusManager().getCount());
		assertEquals(Status.WARN, context.getStatusManager().getCopyOfStatusList().get(0).getLevel());
	}
}
