/*
 * Drives the engine's native logging through RecordingBridge, a NativeLogBridge whose read() hands
 * out batches queued by the test and whose eventsLogged() reports each batch's size back. The
 * manager starts the bridge, pushes a native level for each category code through onLevelChange,
 * logs each event under a DTM logger with the event's own process, thread and time, and stops the
 * bridge on deinit. The tests check the level and category mapping, message bundle field lookup,
 * and a second engine that writes its own log file.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.tibco.ep.dtm.logging.LoggingCategories.DTM;

public class NativeEventLoggerTest extends LoggingTestSupport {

	/**
	 * The caller's side of the bridge: events put on a queue, levels recorded per category code.
	 */
	static class RecordingBridge implements NativeLogBridge {
		/**
		 * Filled by feed on the test thread and drained by read(), which blocks in take() until a
		 * batch arrives.
		 */
		final BlockingQueue<NativeLogEvent[]> batches = new LinkedBlockingQueue<>();
		final BlockingQueue<Integer> logged = new LinkedBlockingQueue<>();
		final Map<Integer, Integer> levels = new ConcurrentHashMap<>();
		volatile boolean started;
		volatile boolean stopped;
		/**
		 * Holds the length of the batch last returned by read(), so eventsLogged can acknowledge
		 * exactly that many events.
		 */
		private int pending;

		@Override public void start() { started = true; }

		@Override public NativeLogEvent[] read() throws LoggingException {
			try {
				NativeLogEvent[] batch = batches.take();
				pending = batch.length;
				return batch;
			} catch (InterruptedException e) {
				throw new LoggingException(e);
			}
		}

		@Override public void eventsLogged() { logged.add(pending); }

		@Override public void stop() { stopped = true; }

		@Override public void onLevelChange(int categoryCode, int level) { levels.put(categoryCode, level); }

		/**
		 * Blocks until the manager has acknowledged a batch of this size, failing after ten
		 * seconds, so the events are in the log before the test reads it.
		 */
		void feed(NativeLogEvent... events) throws InterruptedException {
			batches.add(events);
			assertEquals(Integer.valueOf(events.length), logged.poll(10, TimeUnit.SECONDS));
		}
	}

	private final RecordingBridge bridge = new RecordingBridge();

	/**
	 * The millisecond time ends in whole seconds :40, and the second value gives the six
	 * fractional digits, so 123456 prints as .123456 and 42 as .000042; the day depends on the
	 * time zone, which is why the expected pattern allows two.
	 */
	private static NativeLogEvent plain(int level, int category, String message, Object... args) {
		return new NativeLogEvent(1000000000123L, 123456, level, category, "native-7", "4242", message, args);
	}

	/**
	 * The leading true marks the message as a "Class.FIELD" name to be looked up in that message
	 * bundle, with args filling its placeholders; such events are WARN in the ENGINE category.
	 */
	private static NativeLogEvent field(String fieldName, Object... args) {
		return new NativeLogEvent(true, 1000000000123L, 42, NativeLogEvent.LEVEL_WARN, NativeLogEvent.ENGINE, "native-8", "4242", fieldName, args);
	}

	@Test
	public void nativeEventsAreLoggedWithTheirOwnProcessThreadAndTime() throws Exception {
		startEngine("eng").initNativeLogging(bridge);
		assertTrue(bridge.started);
		// USER follows DTM.Runtime, so setting Runtime to WARN below changes the level sent for
		// USER.
		assertEquals(Integer.valueOf(NativeLogEvent.LEVEL_INFO), bridge.levels.get(NativeLogEvent.USER));

		bridge.feed(plain(NativeLogEvent.LEVEL_INFO, NativeLogEvent.USER, "plain {}", "argument"),
				field(LoggingMessageBundle.class.getName() + ".LOGBACK_STATE_READ_ONLY_LOGGER", "x.y"));
		LoggingManager.getManager().setLogLevel(null, DTM.Runtime.toString(), "WARN");
		assertEquals(Integer.valueOf(NativeLogEvent.LEVEL_WARN), bridge.levels.get(NativeLogEvent.USER));
		LoggingManager.deinitLogging();
		assertTrue(bridge.stopped);

		String log = read(logs.resolve("eng.log"));
		assertTrue(log, log.matches("(?s).*2001-09-0[89] \\d\\d:\\d\\d:40\\.123456[-+]\\d{4} \\[4242:native-7\\] INFO  " + DTM.Runtime + ": plain argument.*"));
		assertTrue(log, log.matches("(?s).*\\.000042[-+]\\d{4} \\[4242:native-8\\] WARN  " + DTM.Engine + ": Logger x.y is read-only.*"));
	}

	@Test
	public void categoriesLevelsAndFieldNamesAreMapped() throws Exception {
		LoggingManager manager = startEngine("eng");
		manager.initNativeLogging(bridge);

		// Native level codes expected per logger level: DEBUG and INFO both give 2, and OFF gives
		// 0.
		String[][] levels = {{"TRACE", "1"}, {"DEBUG", "2"}, {"INFO", "2"}, {"WARN", "3"}, {"ERROR", "4"}, {"OFF", "0"}};
		for (String[] pair : levels) {
			manager.setLogLevel(null, DTM.Security.toString(), pair[0]);
			assertEquals(pair[0], Integer.valueOf(pair[1]), bridge.levels.get(NativeLogEvent.SECURITY));
		}
		// An explicit ERROR on HighAvailabilityDistribution stays in force for DISTRIBUTION after
		// its parent is set to DEBUG, and ERROR is sent as LEVEL_FATAL.
		manager.setLogLevel(null, DTM.HighAvailabilityDistribution.toString(), "ERROR");
		manager.setLogLevel(null, DTM.HighAvailability.toString(), "DEBUG");
		assertEquals(Integer.valueOf(NativeLogEvent.LEVEL_FATAL), bridge.levels.get(NativeLogEvent.DISTRIBUTION));
		manager.setLogLevel(null, DTM.Runtime.toString(), "DEBUG");
		// An unknown category is logged under DTM.Runtime, FATAL as ERROR and OFF as DEBUG, a
		// DEBUG discovery event is dropped, DISTRIBUTION_PDU goes to CommunicationDistribution,
		// and both bad field names give a warning.
		bridge.feed(plain(NativeLogEvent.LEVEL_FATAL, 1 << 30, "unknown category"),
				plain(NativeLogEvent.LEVEL_OFF, NativeLogEvent.SYSTEM_SERVICES, "off is debug"),
				plain(NativeLogEvent.LEVEL_DEBUG, NativeLogEvent.DISCOVERY, "filtered by level"),
				plain(NativeLogEvent.LEVEL_INFO, NativeLogEvent.DISTRIBUTION_PDU, "distributed"),
				field("NoDot"), field(LoggingMessageBundle.class.getName() + ".NO_SUCH_FIELD"));

		String log = read(logs.resolve("eng.log"));
		assertTrue(log, log.contains("ERROR " + DTM.Runtime + ": unknown category"));
		assertTrue(log, log.contains("DEBUG " + DTM.Runtime + ": off is debug"));
		assertFalse(log, log.contains("filtered by level"));
		assertTrue(log, log.contains("INFO  " + DTM.CommunicationDistribution + ": distributed"));
		assertTrue(log, log.contains("WARN  " + DTM.Engine + ": Invalid message bundle field name NoDot"));
		assertTrue(log, log.contains("Invalid message bundle field name " + LoggingMessageBundle.class.getName() + ".NO_SUCH_FIELD"));
		// A root level change also reaches categories with no level of their own, such as
		// DISCOVERY.
		manager.setLogLevel(null, "ROOT", "ERROR");
		assertEquals(Integer.valueOf(NativeLogEvent.LEVEL_FATAL), bridge.levels.get(NativeLogEvent.DISCOVERY));
	}

	@Test
	public void remoteEngineGetsItsOwnLog() throws Exception {
		LoggingManager manager = startEngine("eng");
		// The "::" in the engine name becomes "_" in the file name, giving mod_other.log in this
		// node's logs folder, and testLogging with that name writes there too, not to eng.log.
		manager.initNativeLogging("mod::other", tmp.newFolder().toPath(), bridge);
		bridge.feed(plain(NativeLogEvent.LEVEL_WARN, NativeLogEvent.USER, "remote"));
		manager.testLogging("mod::other", "com.example.app", "tested remotely", "INFO");

		String remote = read(logs.resolve("mod_other.log"));
		assertTrue(remote, remote.contains("WARN  " + DTM.Runtime + ": remote"));
		assertTrue(remote, remote.contains("INFO  com.example.app: tested remotely"));
		assertFalse(read(logs.resolve("eng.log")).contains("remote"));
	}
}
