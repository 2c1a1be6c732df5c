/*
 * Tests how the logging manager finds and applies a logback configuration. Lookup tries the admin
 * file in the data area first, then the file named by CONFIG_PROPERTY, then class path
 * logback-test.xml, then logback.xml. Configurations with errors fall back to defaults with a
 * lifecycle warning, and a Groovy file needs Groovy on the class path. Admin configurations are
 * validated, stored per engine, applied and reset. A scanned file is reloaded when it changes.
 * LoggingTestSupport provides the helpers that write these files and set the properties.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ConfigurationTest extends LoggingTestSupport {

	@Test
	public void userConfigurationFromSystemPropertyIsApplied() throws Exception {
		Path log = tmp.getRoot().toPath().resolve("app.log");
		// useConfig writes the file and points CONFIG_PROPERTY at it.
		useConfig("conf.xml", fileConfig(log, ""));
		LoggingManager.initLogging();
		LoggerFactory.getLogger("com.example.app").info("configured");

		// The lifecycle logger reports which file was used, and that report lands in the
		// configured file itself.
		assertTrue(read(log), read(log).contains("INFO  com.tibco.ep.dtm.lifecycle: Using file "));
		assertTrue(read(log), read(log).contains("INFO  com.example.app: configured"));
	}

	@Test
	public void upperCaseExtensionIsCopiedToTheCurrentFile() throws Exception {
		engine("eng");
		Path log = tmp.getRoot().toPath().resolve("app.log");
		Path conf = useConfig("conf.XML", fileConfig(log, ""));
		LoggingManager.initLogging();
		LoggerFactory.getLogger("com.example.app").info("configured");

		assertTrue(read(log), read(log).contains("INFO  com.example.app: configured"));
		// An upper-case .XML extension is still treated as XML, and the file is copied unchanged
		// to "<engine>-logback-current.xml" in the data area.
		assertEquals(read(conf), read(dataArea.resolve("eng-logback-current.xml")));
	}

	@Test
	public void searchOrderIsAdminFilePropertyThenClassPathResources() throws Exception {
		engine("eng");
		Path root = tmp.getRoot().toPath();
		Path classPath = classPathFolder();
		write(classPath.resolve("logback.xml"), fileConfig(root.resolve("xml.log"), ""));
		write(classPath.resolve("logback-test.xml"), fileConfig(root.resolve("test.log"), ""));
		useConfig("conf.xml", fileConfig(root.resolve("property.log"), ""));
		write(dataArea.resolve("eng-logback.xml"), fileConfig(root.resolve("admin.log"), ""));
		LoggingManager.initLogging();
		LoggingManager manager = LoggingManager.getManager();

		// Expected order of use, highest priority first.
		String[] expected = {"admin.log", "property.log", "test.log", "xml.log"};
		for (String name : expected) {
			LoggerFactory.getLogger("com.example.app").info("to " + name);
			for (String other : expected) {
				// Each message must reach only the file of the configuration now in force; for
				// example "to admin.log" is in admin.log but not in property.log.
				assertEquals(name + " " + other, name.equals(other), read(root.resolve(other)).contains("to " + name));
			}
			// take away the configuration just used and search again
			if (name.equals("admin.log")) {
				manager.resetAdminLogbackConfig(dataArea, "eng");
			} else if (name.equals("property.log")) {
				System.clearProperty(CONFIG_PROPERTY);
			} else if (name.equals("test.log")) {
				Files.delete(classPath.resolve("logback-test.xml"));
			}
			// Reinitializing after each removal makes the next lookup fall through to the next
			// source. After xml.log nothing is removed.
			manager.reinitCachedEngineLogging();
		}
	}

	@Test
	public void configurationWithWarningsFallsBackToDefaults() throws Exception {
		captureConsole();
		Path log = tmp.getRoot().toPath().resolve("app.log");
		// An appender whose class does not exist makes the configuration fail with warnings.
		String broken = fileConfig(log, "<appender name=\"X\" class=\"com.example.NoSuchAppender\"/>");
		useConfig("conf.xml", broken);
		LoggingManager.initLogging();
		LoggerFactory.getLogger("com.example.app").warn("to the console");

		assertTrue(out(), out().contains("WARN  com.tibco.ep.dtm.lifecycle: The file " + System.getProperty(CONFIG_PROPERTY)
				+ " from system property " + CONFIG_PROPERTY + " has errors, using the default configuration"));
		assertTrue(out(), out().contains("WARN  com.example.app: to the console"));
		// The broken configuration's file appender never receives the event.
		assertEquals("", read(log));
	}

	@Test
	public void groovyConfigurationIsAppliedWhenGroovyIsPresent() throws Exception {
		Path log = tmp.getRoot().toPath().resolve("groovy.log");
		useConfig("conf.groovy", groovyConfig(log));
		LoggingManager.initLogging();
		LoggerFactory.getLogger("com.example.app").info("from groovy");

		// The Groovy pattern has one space after the level, unlike the padded level in the XML
		// configurations.
		assertTrue(read(log), read(log).contains("INFO com.example.app: from groovy"));
	}

	@Test
	public void groovyConfigurationWithoutGroovyFallsBackToDefaults() throws Exception {
		captureConsole();
		Path log = tmp.getRoot().toPath().resolve("groovy.log");
		useConfig("conf.groovy", groovyConfig(log));
		// the library and logback alone, in a loader of their own
		List<URL> urls = new ArrayList<>();
		// Rebuilds the class path without entries whose file names start with "groovy".
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!new File(entry).getName().startsWith("groovy")) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		// The parent is the system loader's parent, so this loader defines its own copy of
		// LoggingManager and logback, which cannot see Groovy. The methods are called by
		// reflection because that class is not the test's LoggingManager.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
			Class<?> manager = loader.loadClass(LoggingManager.class.getName());
			manager.getMethod("initLogging").invoke(null);
			// Shuts down logging in the separate loader before the loader is closed.
			manager.getMethod("deinitLogging").invoke(null);
		}

		assertTrue(out(), out().contains("WARN  com.tibco.ep.dtm.lifecycle: Groovy configurations need Groovy on the class path"));
		assertTrue(out(), out().contains("has errors, using the default configuration"));
		assertEquals("", read(log));
	}

	@Test
	public void adminConfigurationIsValidatedStoredAndApplied() throws Exception {
		LoggingManager manager = startEngine("mod::eng");
		Path log = tmp.getRoot().toPath().resolve("admin.log");
		String xml = fileConfig(log, "");

		// null means the configuration is valid; the format may be "xml", "groovy" or null.
		assertNull(manager.validateAdminLogbackConfig(null, xml, "xml"));
		assertNull(manager.validateAdminLogbackConfig(null, groovyConfig(log), "groovy"));
		// Errors come back as text that starts with LOGBACK_STATE_TEST_ERROR.
		String errors = manager.validateAdminLogbackConfig(null, "<configuration><appender/></configuration>", null);
		assertTrue(errors, errors.startsWith(LoggingMessageBundle.LOGBACK_STATE_TEST_ERROR + ": "));

		manager.setAdminLogbackConfig(dataArea, "mod::eng", groovyConfig(log), "groovy");
		// The format name is matched case-insensitively. Storing XML after Groovy removes both
		// Groovy files, and "mod::eng" becomes the "mod_eng" file prefix.
		manager.setAdminLogbackConfig(dataArea, "mod::eng", xml, "XML");
		assertFalse(Files.exists(dataArea.resolve("mod_eng-logback.groovy")));
		assertFalse(Files.exists(dataArea.resolve("mod_eng-logback-current.groovy")));
		assertEquals(xml, read(dataArea.resolve("mod_eng-logback.xml")));
		assertEquals(xml, manager.getCurrentLogbackConfig(dataArea, "mod::eng"));
		try {
			// An unknown format is refused with a LoggingException that names it.
			manager.setAdminLogbackConfig(dataArea, "mod::eng", xml, "yaml");
			fail("unknown format accepted");
		} catch (LoggingException expected) {
			assertTrue(expected.getMessage().contains("yaml"));
		}

		manager.reinitLoggingAfterAdminSet(null);
		// After the set, the lifecycle message is written through the new configuration into its
		// file.
		assertTrue(read(log), read(log).contains("INFO  com.tibco.ep.dtm.lifecycle: " + LoggingMessageBundle.LOGBACK_STATE_SET));

		manager.resetAdminLogbackConfig(dataArea, "mod::eng");
		// After the reset the stored configuration reads as an empty string. The reset message is
		// the last line written to the admin file and also appears in the default engine log.
		manager.reinitLoggingAfterAdminReset(null);
		assertEquals("", manager.getCurrentLogbackConfig(dataArea, "mod::eng"));
		assertTrue(read(logs.resolve("mod_eng.log")).contains("lifecycle: " + LoggingMessageBundle.LOGBACK_STATE_RESET));
		String adminLog = read(log);
		assertTrue(adminLog, adminLog.endsWith(LoggingMessageBundle.LOGBACK_STATE_RESET + System.lineSeparator()));
	}

	@Test
	public void changedConfigurationIsReloadedAndWatchedAgain() throws Exception {
		Path root = tmp.getRoot().toPath();
		// Scans the file every 50 ms.
		String scan = "<configuration scan=\"true\" scanPeriod=\"50 milliseconds\">";
		Path conf = useConfig("conf.xml", fileConfig(root.resolve("first.log"), "").replace("<configuration>", scan));
		LoggingManager.initLogging();
		assertTrue(read(root.resolve("first.log")).contains(LoggingMessageBundle.LOGBACK_STATE_LISTENING_FOR_CHANGES));

		for (String name : new String[] {"second.log", "third.log"}) {
			Path log = root.resolve(name);
			write(conf, fileConfig(log, "").replace("<configuration>", scan));
			// Moves the modification time ahead so the scan sees a change; for "second.log" (10
			// characters) that is 20,000 ms.
			conf.toFile().setLastModified(System.currentTimeMillis() + 2000 * name.length());
			// Polls up to 200 times 25 ms, about 5 seconds, for the reloaded configuration to
			// report that it is listening again.
			for (int i = 0; i < 200 && !read(log).contains(LoggingMessageBundle.LOGBACK_STATE_LISTENING_FOR_CHANGES); i++) {
				Thread.sleep(25);
			}
			assertTrue(name + ": " + read(log), read(log).contains(LoggingMessageBundle.LOGBACK_STATE_RELOADED_ON_CHANGE));
			assertTrue(read(log).contains(LoggingMessageBundle.LOGBACK_STATE_LISTENING_FOR_CHANGES));
		}
	}

	/**
	 * Builds a Groovy configuration with one FileAppender "F" writing "%level %logger: %msg" to
	 * the given path, and root at INFO.
	 */
	private static String groovyConfig(Path log) {
		return "import ch.qos.logback.classic.encoder.PatternLayoutEncoder\n"
				+ "import ch.qos.logback.core.FileAppender\n"
				+ "import static ch.qos.logback.classic.Level.INFO\n"
				+ "appender('F', FileAppender) {\n  file = '" + log + "'\n"
				+ "  encoder(PatternLayoutEncoder) { pattern = '%level %logger: %msg%n' }\n}\n"
				+ "root(INFO, ['F'])\n";
	}
}
