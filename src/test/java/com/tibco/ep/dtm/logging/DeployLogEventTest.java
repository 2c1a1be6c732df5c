/*
 * Tests DeployLogEvent, which parses a log line into time, microsecond offset, process, thread,
 * level, logger and message, and writes it back with toString. Lines whose fraction, level or
 * logger name do not fit the expected form are refused with IllegalArgumentException naming the
 * line.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DeployLogEventTest {

	@Test
	public void logLineIsParsedAndFormattedBack() throws Exception {
		String line = "2026-12-16 10:20:30.000123+0100 [4242:main] WARN  com.example.app: disk: full";
		DeployLogEvent event = new DeployLogEvent(line);

		// 10:20:30 at +0100 is 09:20:30 UTC, compared in whole seconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse("2026-12-16 09:20:30+0000").getTime() / 1000,
				event.getTimeStampSeconds());
		// ".000123" gives 123 microseconds past the second.
		assertEquals(123, event.getTimeStampMicrosecondOffset());
		assertEquals("4242", event.getProcessID());
		assertEquals("main", event.getThreadID());
		assertTrue(event.isWarnLevel());
		assertEquals("com.example.app", event.getLoggerName());
		// Only the colon after the logger splits the line, so the message keeps its own ": ".
		assertEquals("disk: full", event.getMessage());

		DeployLogEvent again = new DeployLogEvent(event.toString());
		assertEquals(event.getTimeStampSeconds(), again.getTimeStampSeconds());
		assertEquals(event.toString(), again.toString());
		// The written zone may differ, so only the fraction and the text after it are fixed.
		assertTrue(event.toString(), event.toString().matches(".*\\.000123[-+]\\d{4} \\[4242:main\\] WARN  com.example.app: disk: full"));
	}

	@Test
	public void linesOutsideThePatternAreRefused() {
		// "[1:2:3]" gives process "1:2": the thread is taken after the last colon.
		assertEquals("1:2", new DeployLogEvent("2026-12-16 10:20:30.000123+0000 [1:2:3] INFO x: m").getProcessID());
		// Refused in turn: three fraction digits, the level NOTICE, and a hyphen in the logger
		// name.
		String[] refused = {"2026-12-16 10:20:30.123+0000 [1:2] INFO x: m", "2026-12-16 10:20:30.000123+0000 [1:2] NOTICE x: m",
				"2026-12-16 10:20:30.000123+0000 [1:2] INFO a-b: m"};
		for (String line : refused) {
			try {
				new DeployLogEvent(line);
				fail(line);
			} catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage().contains(line));
			}
		}
	}
}
