package com.tibco.ep.dtm.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Shared set-up of the logging tests: temporary folders, console capture, and the clean-up that
 * the shared JVM needs (LoggingManager is a singleton, Logback's default context is global).
 */
public abstract class LoggingTestSupport {

	static final String CONFIG_PROPERTY = "logback.configurationFile";
	static final String LEGACY_LEVEL_PROPERTY = "streambase.log-level";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected final ByteArrayOutputStream out = new ByteArrayOutputStream();
	protected final ByteArrayOutputStream err = new ByteArrayOutputStream();
	protected Path logs;
	protected Path dataArea;

	private final PrintStream savedOut = System.out;
	private final PrintStream savedErr = System.err;
	private final ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();

	/**
	 * Routes System.out and System.err into the buffers out and err; Logback's closing of console
	 * streams is ignored so that later configurations can still write there.
	 */
	protected void captureConsole() {
		System.setOut(new PrintStream(out, true) { @Override public void close() { } });
		System.setErr(new PrintStream(err, true) { @Override public void close() { } });
	}

	/**
	 * Sets the engine system properties for a new node folder (with its logs folder) and data area.
	 */
	protected void engine(String name) throws IOException {
		Path node = tmp.newFolder().toPath();
		logs = Files.createDirectory(node.resolve("logs"));
		dataArea = tmp.newFolder().toPath();
		System.setProperty(LoggingManager.ENGINE_NAME_SYS_PROP, name);
		System.setProperty(LoggingManager.NODE_INSTALL_DIR_SYS_PROP, node.toString());
		System.setProperty(LoggingManager.ENGINE_DATA_AREA_SYS_PROP, dataArea.toString());
	}

	/**
	 * Starts engine logging for a new node folder and returns the manager.
	 */
	protected LoggingManager startEngine(String name) throws IOException {
		engine(name);
		LoggingManager.initLogging();
		return LoggingManager.getManager();
	}

	/**
	 * Class path resources of the named files, found through the thread's context class loader.
	 */
	protected Path classPathFolder() throws IOException {
		Path folder = tmp.newFolder().toPath();
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] {folder.toUri().toURL()}, savedLoader));
		return folder;
	}

	/**
	 * A configuration whose root logger, at INFO, writes "LEVEL logger: message" lines to file.
	 */
	protected static String fileConfig(Path file, String extra) {
		return "<configuration>" + extra
				+ "<appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\"><file>" + file
				+ "</file><encoder><pattern>%-5level %logger: %msg%n</pattern></encoder></appender>"
				+ "<root level=\"INFO\"><appender-ref ref=\"F\"/></root></configuration>";
	}

	/**
	 * Writes a configuration file into the temporary folder and names it in the configuration
	 * system property.
	 */
	protected Path useConfig(String fileName, String text) throws IOException {
		Path file = write(tmp.getRoot().toPath().resolve(fileName), text);
		System.setProperty(CONFIG_PROPERTY, file.toString());
		return file;
	}

	protected static Path write(Path file, String text) throws IOException {
		return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(Path file) throws IOException {
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}

	protected String out() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	protected String err() {
		return new String(err.toByteArray(), StandardCharsets.UTF_8);
	}

	@After
	public void cleanUp() {
		LoggingManager.deinitLogging();
		for (String property : new String[] {LoggingManager.ENGINE_NAME_SYS_PROP,
				LoggingManager.NODE_INSTALL_DIR_SYS_PROP, LoggingManager.ENGINE_DATA_AREA_SYS_PROP,
				LoggingManager.DEPLOY_TOOL_USED_SYS_PROP, CONFIG_PROPERTY, LEGACY_LEVEL_PROPERTY}) {
			System.clearProperty(property);
		}
		System.setOut(savedOut);
		System.setErr(savedErr);
		Thread.currentThread().setContextClassLoader(savedLoader);
	}
}
