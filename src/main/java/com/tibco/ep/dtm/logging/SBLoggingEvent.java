package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

/**
 * An extension of Logback's {@code LoggingEvent} that exists in order to allow
 * the Native Event Logger to override process ID and microsecond offset.
 * <p>
 * Logback events of this type report the process ID and microsecond offset of
 * events generated from Native logging, so that pattern converters can use
 * them.
 */
class SBLoggingEvent extends LoggingEvent {

	private final String processID;
	private final int microsecondOffset;

	SBLoggingEvent() {

		// Events built this way report a null process ID, so ProcessConverter falls back to the
		// current process.
		this.processID = null;
		this.microsecondOffset = 0;
	}

	/**
	 * Create {@code SBLoggingEvent} object
	 */
	SBLoggingEvent(String fqcn, Logger logger, Level logbackLevel, String processID, String threadID,
			long timeStampMilliseconds, int microsecondOffset, String message, Object[] messageArgs) {

		super(fqcn, logger, logbackLevel, message, null, messageArgs);

		this.processID = processID;
		this.microsecondOffset = microsecondOffset;

		// Overrides the timestamp set by super and fixes the thread name, so layouts show the
		// native time and the native thread ID rather than those of the reader thread.
		setTimeStamp(timeStampMilliseconds);
		setThreadName(threadID);
	}

	/**
	 * Get the custom process ID.
	 * 
	 * @return The custom process ID
	 */
	String getProcessID() {

		return processID;
	}

	/**
	 * Get the custom microsecond offset.
	 * 
	 * @return The custom microsecond offset
	 */
	int getMicrosecondOffset() {

		return microsecondOffset;
	}
}
