/*
 * Tests logging inside an engine, set up by the engine and startEngine helpers. Each engine writes
 * its own log file named after it, and the Audit and Deadlock categories get separate files.
 * System.out and System.err are routed into loggers while logging is up and restored by
 * deinitLogging. The deploy tool property splits bootstrap output by level. testLogging accepts
 * only the local engine. Admin console configurations drive the native console callbacks.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.tibco.ep.dtm.logging.LoggingCategories.DTM;

public class EngineLoggingTest extends LoggingTestSupport {

	@Test
	public void engineWritesItsLogFilesAndRoutesTheConsole() throws Exception {
		engine("mod::eng");
		// Kept so the test can check that deinitLogging restores the original stream.
		PrintStream console = System.out;
		LoggingManager.initLogging();
		LoggerFactory.getLogger("com.example.app").info("engine line");
		LoggerFactory.getLogger(DTM.Audit.toString()).info("audited");
		// Below WARN, so it must not reach the deadlock file.
		LoggerFactory.getLogger(DTM.Deadlock.toString()).info("below WARN");
		LoggerFactory.getLogger(DTM.Deadlock.toString()).warn("deadlocked");
		// Printed text is logged under DTM.SystemOut at INFO, and standard error under
		// DTM.SystemErr at ERROR.
		System.out.println("printed");
		System.err.println("failed");
		LoggingManager.deinitLogging();

		String log = read(logs.resolve("mod_eng.log"));
		assertTrue(log, log.contains("INFO  com.example.app: engine line"));
		assertTrue(log, log.contains("INFO  " + DTM.SystemOut + ": printed"));
		assertTrue(log, log.contains("ERROR " + DTM.SystemErr + ": failed"));
		// Audit and deadlock events go only to their own files, not to the engine log.
		assertFalse(log, log.contains("audited") || log.contains("deadlocked"));
		assertTrue(read(logs.resolve("audit.log")).endsWith(": audited" + System.lineSeparator()));
		String deadlocks = read(logs.resolve("deadlock.log"));
		assertTrue(deadlocks, deadlocks.endsWith(": deadlocked" + System.lineSeparator()) && !deadlocks.contains("below"));
		assertSame(console, System.out);
	}

	@Test
	public void engineDefaultsAndRestart() throws Exception {
		engine("eng");
		PrintStream console = System.out;
		LoggingManager.initLogging();
		LoggingManager first = LoggingManager.getManager();
		// In an engine, org.eclipse.jetty starts at WARN.
		assertEquals(Collections.singletonMap("org.eclipse.jetty", "WARN"), first.getLogLevel(null, "org.eclipse.jetty"));
		assertTrue(System.out instanceof LoggingOutputStream);

		// A second initLogging without deinit creates a new manager and keeps the console
		// redirected.
		LoggingManager.initLogging();
		assertNotSame(first, LoggingManager.getManager());
		assertTrue(System.out instanceof LoggingOutputStream);
		LoggingManager.deinitLogging();
		assertSame(console, System.out);

		engine("eng");
		// Without the logs folder, initLogging fails with an AssertionError that names the path.
		Files.delete(logs);
		try {
			LoggingManager.initLogging();
			fail("missing logs folder accepted");
		} catch (AssertionError expected) {
			assertTrue(expected.getMessage().contains(logs.toString()));
		}
	}

	@Test
	public void deployToolSplitsBootstrapOutputAndSuppressesCategories() throws Exception {
		engine("eng");
		// With the deploy tool property, INFO goes to bootstrap/eng.out and ERROR to
		// bootstrap/eng.err. DTM.Runtime itself is left out there, but its children are kept and
		// the engine log still gets everything.
		System.setProperty(LoggingManager.DEPLOY_TOOL_USED_SYS_PROP, "true");
		LoggingManager.initLogging();
		LoggerFactory.getLogger("com.example.app").info("informed");
		LoggerFactory.getLogger("com.example.app").error("failed");
		LoggerFactory.getLogger(DTM.Runtime.toString()).error("suppressed");
		LoggerFactory.getLogger(DTM.Runtime.withChildren("child")).error("child kept");
		LoggingManager.deinitLogging();

		String output = read(logs.resolve("bootstrap/eng.out"));
		String errors = read(logs.resolve("bootstrap/eng.err"));
		assertTrue(output, output.contains("INFO  com.example.app: informed") && !output.contains("failed"));
		assertTrue(errors, errors.contains("ERROR com.example.app: failed") && !errors.contains("informed"));
		assertFalse(errors, errors.contains("suppressed"));
		assertTrue(errors, errors.contains("child kept"));
		assertTrue(read(logs.resolve("eng.log")).contains("suppressed"));
	}

	@Test
	public void testLoggingTargetsTheLocalEngineOnly() throws Exception {
		LoggingManager manager = startEngine("eng");
		// A null engine means the local one. A message below the logger's level ("too fine" at
		// DEBUG) is dropped, and any other engine name throws.
		manager.testLogging(null, "com.example.app", "by default", "WARN");
		manager.testLogging("eng", "com.example.app", "by name", "ERROR");
		manager.testLogging("eng", "com.example.app", "too fine", "DEBUG");
		try {
			manager.testLogging("other", "com.example.app", "lost", "INFO");
			fail("unknown engine accepted");
		} catch (LoggingException expected) {
			assertTrue(expected.getMessage().contains("other"));
		}

		String log = read(logs.resolve("eng.log"));
		assertTrue(log, log.contains("WARN  com.example.app: by default"));
		assertTrue(log, log.contains("ERROR com.example.app: by name"));
		assertFalse(log, log.contains("too fine"));
	}

	@Test
	public void consoleAppendersRestoreAndRedirectTheNativeConsole() throws Exception {
		captureConsole();
		engine("eng");
		final List<String> calls = new ArrayList<>();
		// Records the order of the native console callbacks.
		LoggingManager.initLogging(new NativeConsoleController() {
			@Override public void redirectConsoleOutput() { calls.add("redirect"); }
			@Override public void restoreConsoleOutput() { calls.add("restore"); }
		});
		LoggingManager manager = LoggingManager.getManager();
		String console = "<configuration><appender name=\"C\" class=\"ch.qos.logback.core.ConsoleAppender\">"
				+ "<encoder><pattern>%msg%n</pattern></encoder></appender><root level=\"INFO\"><appender-ref ref=\"C\"/></root></configuration>";
		String file = fileConfig(tmp.getRoot().toPath().resolve("file.log"), "");

		// A console-appender configuration brings back the native console (restore), and a
		// file-only one redirects it, giving restore, redirect, restore.
		for (String config : new String[] {console, file, console}) {
			manager.setAdminLogbackConfig(dataArea, "eng", config, "xml");
			manager.reinitLoggingAfterAdminSet(null);
		}
		assertEquals(Arrays.asList("restore", "redirect", "restore"), calls);
		String shown = out();
		// The redirect-disabled message must show up at least twice, once for each console
		// configuration.
		assertTrue(shown, shown.indexOf(LoggingMessageBundle.LOGBACK_STATE_OUTPUT_REDIRECT_DISABLED)
				< shown.lastIndexOf(LoggingMessageBundle.LOGBACK_STATE_OUTPUT_REDIRECT_DISABLED));
	}
}
