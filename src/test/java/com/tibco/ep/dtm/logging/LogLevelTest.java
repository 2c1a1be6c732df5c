/*
 * Tests reading, setting and resetting logger levels through the manager. Legacy numbers map to
 * level names and invalid values are refused. Audit and Deadlock are read-only in an engine. The
 * deprecated SetLogLevel and the legacy level property set levels too, falling back to INFO on
 * invalid input. A null engine argument targets the local engine.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.tibco.ep.dtm.logging.LoggingCategories.DTM;

public class LogLevelTest extends LoggingTestSupport {

	@Test
	public void levelsAreSetReadAndReset() throws Exception {
		LoggingManager.initLogging();
		LoggingManager manager = LoggingManager.getManager();

		// setLogLevel returns the previous effective level; in a client, com.example inherits WARN
		// from ROOT.
		assertEquals("WARN", manager.setLogLevel(null, "com.example", "DEBUG"));
		assertEquals("DEBUG", manager.getLogLevel(null, "com.example.app").get("com.example.app"));
		// With a null name, only explicitly set levels are listed, so com.example.app, which only
		// inherits, is absent.
		Map<String, String> explicit = manager.getLogLevel(null, null);
		assertEquals("DEBUG", explicit.get("com.example"));
		assertEquals("WARN", explicit.get("ROOT"));
		assertFalse(explicit.containsKey("com.example.app"));

		// resetLogLevel returns the old and new level: com.example goes from DEBUG to the
		// inherited WARN, and ROOT goes from WARN to INFO.
		assertArrayEquals(new String[] {"DEBUG", "WARN"}, manager.resetLogLevel(null, "com.example"));
		assertArrayEquals(new String[] {"WARN", "INFO"}, manager.resetLogLevel(null, "ROOT"));
	}

	@Test
	public void legacyNumbersAreMappedAndOtherValuesRefused() throws Exception {
		LoggingManager.initLogging();
		LoggingManager manager = LoggingManager.getManager();
		// Numbers -2 to 3 map to levels, with 1 and 2 both giving DEBUG; level names are matched
		// case-insensitively.
		String[][] mapped = {{"-2", "ERROR"}, {"-1", "WARN"}, {"0", "INFO"}, {"1", "DEBUG"}, {"2", "DEBUG"}, {"3", "TRACE"}, {"OFF", "OFF"}, {"debug", "DEBUG"}};
		for (String[] pair : mapped) {
			manager.setLogLevel(null, "com.example", pair[0]);
			assertEquals(pair[0], pair[1], manager.getLogLevel(null, "com.example").get("com.example"));
		}
		// Both values are refused with a message that names them.
		for (String refused : new String[] {"4", "LOUD"}) {
			try {
				manager.setLogLevel(null, "com.example", refused);
				fail(refused + " accepted");
			} catch (LoggingException expected) {
				assertTrue(expected.getMessage().contains(refused));
			}
		}
	}

	@Test
	public void auditAndDeadlockLoggersAreReadOnlyInAnEngine() throws Exception {
		LoggingManager manager = startEngine("eng");
		// Setting the level of Audit or Deadlock fails in an engine.
		for (DTM category : new DTM[] {DTM.Audit, DTM.Deadlock}) {
			try {
				manager.setLogLevel(null, category.toString(), "ERROR");
				fail(category + " changed");
			} catch (LoggingException expected) {
				assertTrue(expected.getMessage().contains(category.toString()));
			}
		}
		// A child of Audit can still be changed, which returns its previous INFO and leaves Audit
		// itself at INFO.
		assertEquals("INFO", manager.setLogLevel(null, DTM.Audit.withChildren("child"), "ERROR"));
		assertEquals("INFO", manager.getLogLevel(null, DTM.Audit.toString()).get(DTM.Audit.toString()));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void deprecatedSetLogLevelFallsBackToInfo() throws Exception {
		LoggingManager.initLogging();
		// An invalid name sets INFO instead of failing.
		SetLogLevel.setLogLevel("com.example", "LOUD");
		assertEquals("INFO", LoggingManager.getManager().getLogLevel(null, "com.example").get("com.example"));
		SetLogLevel.setLogLevel("com.example", "ERROR");
		assertEquals("ERROR", LoggingManager.getManager().getLogLevel(null, "com.example").get("com.example"));
	}

	@Test
	public void legacyPropertySetsTheStartingRootLevel() throws Exception {
		// The legacy value 3 starts ROOT at TRACE. An invalid value starts it at INFO and prints a
		// lifecycle warning.
		System.setProperty(LEGACY_LEVEL_PROPERTY, "3");
		LoggingManager.initLogging();
		assertEquals("TRACE", LoggingManager.getManager().getLogLevel(null, "ROOT").get("ROOT"));

		captureConsole();
		System.setProperty(LEGACY_LEVEL_PROPERTY, "LOUD");
		LoggingManager.initLogging();
		assertEquals("INFO", LoggingManager.getManager().getLogLevel(null, "ROOT").get("ROOT"));
		assertTrue(out(), out().contains("WARN  com.tibco.ep.dtm.lifecycle: System property " + LEGACY_LEVEL_PROPERTY + " has the invalid level LOUD"));
	}
}
