package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.lang.management.ManagementFactory;

/**
 * Logback pattern converter for the following conversion words:
 * <ul>
 * <li>process</li>
 * </ul>
 */
public class ProcessConverter extends ClassicConverter {

	static final String CONVERSION_WORD = "process"; //$NON-NLS-1$

	/**
	 * Computed once when the class loads. The runtime name is cut at the first '@', e.g.
	 * 12345@host gives 12345. Without an '@' the unknown marker is used.
	 */
	static final String PROCESS_ID = getProcessID();

	@Override
	public String convert(ILoggingEvent event) {
		/*
		 * If we can obtain a process ID from the event (probably a native one)
		 * then use that. Otherwise we'll fall back to the process ID of the
		 * current process.
		 */
		String processID = null;
		if (event instanceof SBLoggingEvent)
			processID = ((SBLoggingEvent) event).getProcessID();

		if (processID != null)
			return processID;

		return PROCESS_ID;
	}

	private static String getProcessID() {

		String processDesc = ManagementFactory.getRuntimeMXBean().getName();

		int idx = processDesc.indexOf('@');
		if (idx == -1) {
			return "[" + LoggingMessageBundle.LOGGING_UNKNOWN + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		return processDesc.substring(0, idx);
	}
}
