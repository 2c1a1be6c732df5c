/*
 * main sets the engine name and install folder properties before initLogging, so logging starts
 * for an engine that writes under the temporary folder's logs directory. The bridge is handed to
 * the manager only after initLogging has run. QueueBridge.read blocks until one event is queued,
 * then takes every other event already waiting and remembers how many it returned. eventsLogged
 * counts the latch down once for each of those events, so main's await ends once both events are
 * reported logged, or after ten seconds.
 */
import com.tibco.ep.dtm.logging.LoggingException;
import com.tibco.ep.dtm.logging.LoggingManager;
import com.tibco.ep.dtm.logging.NativeLogBridge;
import com.tibco.ep.dtm.logging.NativeLogEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the host's part: starts engine logging in a fresh node folder, logs through SLF4J, feeds
 * two native events through a queue-based NativeLogBridge and prints the engine's log.
 */
public class NativeLoggingExample {

	/** Plays the native runtime: hands out the events put on its queue. */
	static class QueueBridge implements NativeLogBridge {
		final BlockingQueue<NativeLogEvent> queue = new LinkedBlockingQueue<>();
		/**
		 * Two counts, one for each event that main puts on the queue.
		 */
		final CountDownLatch logged = new CountDownLatch(2);
		/**
		 * Set by read and used up by eventsLogged, so each eventsLogged call covers only the most
		 * recent batch.
		 */
		private int lastBatch;

		public void start() { }

		public NativeLogEvent[] read() throws LoggingException {
			List<NativeLogEvent> batch = new ArrayList<>();
			try {
				// take waits for an event, so read never returns an empty array.
				batch.add(queue.take());
			} catch (InterruptedException e) {
				// An interrupt while waiting is reported as a LoggingException.
				throw new LoggingException("bridge stopped", e);
			}
			// drainTo adds only what is already queued and does not wait, so a batch holds one or
			// more events.
			queue.drainTo(batch);
			lastBatch = batch.size();
			return batch.toArray(new NativeLogEvent[0]);
		}

		public void eventsLogged() {
			// For a batch of 2 this counts down twice and leaves lastBatch at 0, so a repeated
			// call counts nothing.
			for (; lastBatch > 0; lastBatch--) logged.countDown();
		}

		public void stop() { }

		public void onLevelChange(int categoryCode, int level) { }
	}

	public static void main(String[] args) throws Exception {
		Path node = Files.createTempDirectory("node");
		// Engine logging needs the logs folder to exist already.
		Files.createDirectory(node.resolve("logs"));
		System.setProperty("com.kabira.platform.engine.name", "example::engine");
		System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", node.toString());

		LoggingManager.initLogging();
		Logger logger = LoggerFactory.getLogger("com.example.app");
		logger.info("engine started in {}", node);
		logger.warn("a warning {}", 42);

		QueueBridge bridge = new QueueBridge();
		LoggingManager.getManager().initNativeLogging(bridge);
		long now = System.currentTimeMillis();
		bridge.queue.put(new NativeLogEvent(now, 123456, NativeLogEvent.LEVEL_INFO, NativeLogEvent.USER,
				"native-7", "4242", "a native message {}", "with an argument"));
		bridge.queue.put(new NativeLogEvent(true, now, 654321, NativeLogEvent.LEVEL_WARN, NativeLogEvent.ENGINE,
				"native-8", "4242", "com.tibco.ep.dtm.logging.LoggingMessageBundle.LOGBACK_STATE_READ_ONLY_LOGGER",
				"com.tibco.ep.dtm.audit"));
		// The result of await is ignored, so after a ten second timeout the program still goes on.
		bridge.logged.await(10, TimeUnit.SECONDS);

		// The null first argument targets the local engine.
		LoggingManager.getManager().setLogLevel(null, "com.example.app", "DEBUG");
		logger.debug("debug is on now");
		LoggingManager.deinitLogging();

		// The "::" in the engine name becomes "_" in the log file name.
		for (String line : Files.readAllLines(node.resolve("logs/example_engine.log"))) {
			System.out.println(line);
		}
	}
}
